/*
 * Loads the list of registrants, person records and transport data for one date into the shared
 * Session state, and sends attendance entries (pointages) and contact edits. Behaviour depends on
 * Session.Config.ModeReseau: 0 works only from local files, 1 mixes local files and the web
 * service, and 2 goes to the web service first. Lists come either through LireFListe, which reads
 * the XML files saved for a device and date, or through LireWSListe, which fetches from the web
 * service and writes those same files, so a later offline read finds what an online read stored.
 * Entries and edits that cannot be sent are kept in XML queues, which ProcessSynchro replays
 * before it reloads lists. Session.Config must be filled before any call, and Session.Pointages
 * must be filled before pointages are handled.
 */
package com.jalveno.concerto.mobilite;

import android.content.Context;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.FileHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.EditionContactData;
import com.jalveno.concerto.objects.InscrData;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.TTabletContact;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TransportData;
import com.jalveno.concerto.objects.UIPersonne;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class ConnectionManager
{
    /**
     * Values of Session.Config.ModeReseau: disconnected, connected and real time. Any other value
     * makes both ProcessGetListe overloads return false.
     */
    private static final int DECONNECTE = 0;
    private static final int CONNECTE = 1;
    private static final int TEMPSREEL = 2;

    /**
     * Loads the list for datJour into Session.Liste and returns false when no usable source
     * worked.
     */
    public static boolean ProcessGetListe(Context context, int datJour) throws UnsupportedEncodingException
    {
        boolean bResult=true;

        switch (Session.Config.ModeReseau) {
            case DECONNECTE:
                // Offline, the web service is never called: a saved list is read, or else an empty
                // list with empty vectors is created, so later code finds non-null Inscriptions,
                // Fiches and Transports.
                if (ListeInscrits.ExisteListe(Session.Config.CodPeriph, datJour))
                {
                    try
                    {
                        LireFListe(context, datJour);
                    }catch (Exception e2){
                        bResult = false;
                    }
                }
                else
                {
                    String inameDefault=ListeInscrits.INameHelper(Session.Config.CodPeriph, datJour);
                    // Drops the last four characters of the file name to form the list name, as
                    // LireFListe does.
                    inameDefault=inameDefault.substring(0,inameDefault.length()-4);
                    Session.Liste = new ListeInscrits(inameDefault,Session.Config.CodPeriph,datJour);
                    Session.Liste.Inscriptions = new Vector<TTabletInscrit>();
                    Session.Liste.Fiches = new Vector<TTabletPersonne>();
                    Session.Liste.Transports = new Vector<TTabletTransport>();
                }
                break;
            case CONNECTE:
                // A list already saved for this device and date takes precedence over the web
                // service, which is asked only when no file exists.
                if (ListeInscrits.ExisteListe(Session.Config.CodPeriph, datJour))
                {
                    try
                    {
                        LireFListe(context, datJour);
                    }catch (Exception e2){
                        bResult = false;
                    }
                }
                else
                {
                    try{
                        LireWSListe(context, datJour, true);
                    }catch (UnsupportedEncodingException e){
                        throw e;
                    }catch (Exception e){
                        bResult = false;
                    }
                }
                break;
            case TEMPSREEL:
                // The web service is tried twice, and the saved file is used only after the second
                // failure. An encoding error is absorbed here like any other error.
                try
                {
                    LireWSListe(context, datJour, true);
                }catch (Exception e){
                    try{
                        LireWSListe(context, datJour, true);
                    }catch (Exception e1){
                        if (ListeInscrits.ExisteListe(Session.Config.CodPeriph, datJour))
                        {
                            try{
                                LireFListe(context, datJour);
                            }catch (Exception e2){
                                bResult = false;
                            }

                        }else{
                            // With no source at all, Session.Liste is still replaced, by the
                            // no-argument constructor rather than with name, device and date as in
                            // the offline branch.
                            Session.Liste = new ListeInscrits();
                            bResult = false;
                        }
                    }
                }
                break;

            default:
                bResult = false;
                break;
        }
        return bResult;
    }

    /**
     * Copies the device's demo assets into the app directory, then loads Session.Liste and
     * Session.TransportData from those copies. Returns false if either asset is missing or if
     * reading fails.
     */
    public static boolean ProcessGetListeDemo(Context context, int date)
    {
        String nomInscrits = SaveDemo(context,"I",date);
        String nomFamilles = SaveDemo(context,"F",date);
        boolean bResult=true;
        if(nomInscrits==null || nomFamilles==null)
            bResult=false;
        else
        {
            try
            {
                String inameDefault= nomInscrits;
                // SaveDemo returns a name ending in ".xml", so removing four characters leaves the
                // list name.
                inameDefault= inameDefault.substring(0,inameDefault.length()-4);
                Session.Liste = new ListeInscrits(inameDefault,Session.Config.CodPeriph,date);

                InscrData demoData = TTabletInscrit.ReadFromXML(context, nomInscrits);

                // Person records are read even when the inscription file yields null. In that case
                // the new list keeps its constructor defaults and Session.TransportData is left as
                // it was.
                Session.Liste.Fiches = TTabletPersonne.ReadFromXML(context, nomFamilles);

                if (demoData!=null) {
                    Session.Liste.Inscriptions = demoData.Inscriptions;
                    Session.Liste.Transports = demoData.Transports;
                    Session.Liste.UnitesExcl = demoData.UnitesExcl;
                    Session.Liste.Motifs = demoData.Motifs;
                    Session.TransportData = new TransportData();
                    Session.TransportData.TrajetsSequence = demoData.TrajetsSequence;
                    Session.TransportData.Passages = demoData.Passages;
                    Session.TransportData.TrajetsArret = demoData.TrajetsArret;
                }

                // The saved flag persists demo mode, which ProcessSetPointages and ProcessSynchro
                // check in order to skip the web service.
                Session.Config.ModeDemo = true;
                Config.SauverConfig(context, Session.Config);
            }
            catch(Exception e)
            {
                bResult=false;
            }
        }
        return bResult;
    }

    //formatLibelle = "I" pour inscrits ou "F" pour fiches
    private static String SaveDemo(Context context, String formatLibelle, int date)
    {
        // Copies the demo asset of kind formatLibelle into Session.AppDirectory under the asset's
        // own name and returns that name. Returns null when the assets cannot be listed or the
        // file cannot be read.
        try
        {
            // Fichier de démo propre à la date demandée
            String demoFilename = String.format("%s_%s_%d.xml",formatLibelle, Session.Config.CodPeriph, date);
            // Si ce fichier n'existe pas, on charge "formatLibelle_codPeriph.xml"
            if (!Arrays.asList(context.getAssets().list("")).contains(demoFilename)){
                // Example: with formatLibelle "F" and date 5, the per-date name is
                // F_<CodPeriph>_5.xml. If the assets root lacks it, F_<CodPeriph>.xml is opened
                // instead, and if that is missing too, the IOException makes the method return
                // null.
                demoFilename = String.format("%s_%s.xml",formatLibelle, Session.Config.CodPeriph);
            }
            InputStream is = context.getAssets().open(demoFilename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String line;
            // readLine strips each line terminator and one '\n' is appended back, so the copy uses
            // only '\n' line ends and ends with one. An empty asset gives an empty string.
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append('\n');
            }
            reader.close();
            // The copy keeps the asset's name, which is the name the caller later passes to
            // ReadFromXML.
            FileHelper.WriteFile(context,out.toString(), Session.AppDirectory,demoFilename);
            return demoFilename;

        }
        catch(IOException e){}
        // Reached only after an IOException, which the catch discards. Callers treat null as a
        // failed demo load.
        return null;
    }

    /**
     * Loads the list for Session.DatePointage, or the saved list named by listeAlire. bEnligne
     * matters only in connected mode, where it chooses the web service over the local file.
     */
    public static boolean ProcessGetListe(Context context, int datprev, String listeAlire, boolean bEnligne) throws UnsupportedEncodingException
    {

        boolean bResult=true;
        int datJour=0;

        switch (Session.Config.ModeReseau) {
            case TEMPSREEL:
                datJour= DateHelper.GetCurrentDateAsInt();

                // A pointing date of today or later is fetched from the web service; if that call
                // fails the result is false, with no file fallback. An earlier date can only come
                // from listeAlire.
                if(Session.DatePointage>=datJour) {
                    try
                    {
                        LireWSListe(context, Session.DatePointage, true);

                    }catch (Exception e2){
                        bResult = false;
                    }

                } else if(listeAlire!= null)
                    try
                    {
                        // The last eight characters of listeAlire are parsed as the date of the
                        // saved list. A name shorter than eight characters, or one with a
                        // non-numeric tail, throws, and the catch turns that into false.
                        LireFListe(context,Integer.parseInt(listeAlire.substring(listeAlire.length()-8, listeAlire.length())));
                    }catch (Exception e2) {bResult = false;}
                else
                    bResult=false;
                break;

            case CONNECTE:

                datJour= DateHelper.GetCurrentDateAsInt();
                boolean bCharge=false;
                // For a current or future date, bEnligne chooses the web service, otherwise the
                // saved file. Any failure other than an encoding error leaves bCharge false and
                // falls through to listeAlire.
                if(Session.DatePointage>=datJour){
                    try
                    {
                        if(!bEnligne) {
                            LireFListe(context, Session.DatePointage);
                            bCharge = true;
                        }
                        else {
                            LireWSListe(context, Session.DatePointage, true);
                            bCharge = true;
                        }
                    }catch (UnsupportedEncodingException e2)
                    {
                        throw e2;
                    }catch (Exception e2)
                    {
                        bCharge = false;
                    }
                }

                // Also reached for past dates, where only listeAlire can supply a list.
                if(!bCharge){
                    if(listeAlire!= null)
                    {
                        try
                        {
                            LireFListe(context,Integer.parseInt(listeAlire.substring(listeAlire.length()-8, listeAlire.length())));
                            bCharge = true;
                        }catch (Exception e2) {bResult = false;}
                    }
                    else
                        bResult=false;
                }
                break;

            case DECONNECTE:

                // Offline, listeAlire selects a saved list; without it, an empty list is created
                // for Session.DatePointage.
                if (listeAlire != null)
                {
                    try
                    {
                        LireFListe(context,Integer.parseInt(listeAlire.substring(listeAlire.length()-8, listeAlire.length())));

                    }catch (Exception e2) {bResult = false;}
                }
                else
                {
                    String listeName=ListeInscrits.INameHelper(Session.Config.CodPeriph, Session.DatePointage);
                    listeName=listeName.substring(0,listeName.length()-4);
                    Session.Liste = new ListeInscrits(listeName,Session.Config.CodPeriph,Session.DatePointage);
                    Session.Liste.Inscriptions = new Vector<TTabletInscrit>();
                    Session.Liste.Fiches = new Vector<TTabletPersonne>();
                    Session.Liste.Transports = new Vector<TTabletTransport>();
                }
                break;

            default:
                bResult = false;
                break;
        }
        return bResult;
    }


    /**
     * Rebuilds Session.Liste from the two XML files saved for this device and datliste. The
     * inscription file supplies inscriptions, transports, UnitesExcl, Motifs and transport
     * routing; the person file supplies the records. Demo mode is then cleared in the saved config
     * and both names are logged, and any exception from the readers reaches the caller.
     */
    private static void LireFListe(Context context, int datliste) {
        String iname=ListeInscrits.INameHelper(Session.Config.CodPeriph, datliste);
        String fname=ListeInscrits.FNameHelper(Session.Config.CodPeriph, datliste);
        Session.Liste = new ListeInscrits(iname.substring(0,iname.length()-4),Session.Config.CodPeriph,datliste);

        InscrData data = TTabletInscrit.ReadFromXML(context, iname);
        // A null read leaves these fields at the new list's defaults and keeps the previous
        // Session.TransportData.
        if (data!=null) {
            Session.Liste.Inscriptions = data.Inscriptions;
            Session.Liste.Transports = data.Transports;
            Session.Liste.UnitesExcl = data.UnitesExcl;
            Session.Liste.Motifs = data.Motifs;
            Session.TransportData = new TransportData();
            Session.TransportData.TrajetsSequence = data.TrajetsSequence;
            Session.TransportData.Passages = data.Passages;
            Session.TransportData.TrajetsArret = data.TrajetsArret;
        }

        Session.Liste.Fiches  = TTabletPersonne.ReadFromXML(context, fname);
        Session.Config.ModeDemo = false;
        Config.SauverConfig(context, Session.Config);
        LogHelper.Log(context,Session.AppDirectory,"Ouverture fichier "+iname);
        LogHelper.Log(context,Session.AppDirectory,"Ouverture fichier "+fname);
    }


    /**
     * Fetches the pointable list and person records for datliste in one web-service call and
     * writes them to the files LireFListe reads. With listeinscrits true it also replaces
     * Session.Liste, Session.TransportData and the static TTabletInscrit.Libelles. With false only
     * the files are written, which is how ProcessSynchro stores other days. Every exception
     * propagates.
     */
    private static void LireWSListe(Context context, int datliste, boolean listeinscrits) throws  Exception{
        String iname=ListeInscrits.INameHelper(Session.Config.CodPeriph, datliste);
        String fname=ListeInscrits.FNameHelper(Session.Config.CodPeriph, datliste);

        InscrData data = InscrData.WS_GetPointableEtFiche(context,datliste);
        //sauvegarde le libellé des états d'inscription
        if (listeinscrits) {
            TTabletInscrit.Libelles = data.Libelles;
            Session.Liste = new ListeInscrits(iname.substring(0,iname.length()-4),Session.Config.CodPeriph,datliste);
            Session.Liste.Inscriptions = data.Inscriptions;
            Session.Liste.Fiches  = data.Personnes;
            Session.Liste.Transports = data.Transports;
            Session.Liste.UnitesExcl = data.UnitesExcl;
            Session.Liste.Motifs = data.Motifs;
            Session.TransportData = new TransportData();
            Session.TransportData.TrajetsSequence = data.TrajetsSequence;
            Session.TransportData.Passages = data.Passages;
            Session.TransportData.TrajetsArret = data.TrajetsArret;
            // Files are written only for non-empty data, so an empty answer leaves any earlier
            // saved file in place and creates none.
            if((Session.Liste.Inscriptions.size()>0)||(Session.Liste.Transports.size()>0))
                TTabletInscrit.SaveToXML(context,iname, Session.Liste.Inscriptions, Session.Liste.Transports);
            if (Session.Liste.Fiches.size()>0)
                TTabletPersonne.SaveToXML(context, fname, Session.Liste.Fiches);
        }
        else {
            // This SaveToXML overload takes the whole InscrData rather than the two vectors.
            if((data.Inscriptions.size()>0)||(data.Transports.size()>0))
                TTabletInscrit.SaveToXML(context,iname, data);
            if(data.Personnes.size()>0)
                TTabletPersonne.SaveToXML(context,fname, data.Personnes);
        }
        // Reached in both branches, so even a files-only load clears demo mode in the saved
        // config.
        Session.Config.ModeDemo = false;
        Config.SauverConfig(context, Session.Config);
    }


    /**
     * Sends one contact edit, or queues it in the EditionContactData XML file when it cannot be
     * sent now. Returns 0 when the web service accepted it, 1 when the service refused it and it
     * was queued, 2 when it was queued because the mode is not real time, and 3 when reading or
     * writing the queue failed.
     */
    public static int ProcessSetContactData(Context context, EditionContactData editData) {
        int retVal=0; //Succès
        boolean result;
        Vector<EditionContactData> ContactsData;
        if (Session.Config.ModeReseau == TEMPSREEL) {
            result = TTabletContact.WS_SetContactData(context, editData.idPer, editData.Champ.getValue(), editData.newValue);
            LogHelper.Log(context, Session.AppDirectory,
                    "WS_SetContactData(codPeriph="+Session.Config.CodPeriph+",idPer="+editData.idPer+",champ="+editData.Champ.getValue()+",newValue="+editData.newValue+") valeur retour="+Boolean.toString(result));

            if (!result) { //"Position en attente"
                try {
                    // The queue is rewritten whole (read, append, save). An earlier edit of the
                    // same field stays in the queue, so both are replayed in index order.
                    ContactsData = EditionContactData.ReadFromXML(context);
                    ContactsData.add(editData);
                    EditionContactData.SaveToXML(context,ContactsData);
                    retVal=1;
                } catch (Exception e) {
                    retVal=3; // Echec
                }
            }
        }
        else {
            try {
                ContactsData= EditionContactData.ReadFromXML(context);
                ContactsData.add(editData);
                EditionContactData.SaveToXML(context,ContactsData);
                retVal=2; //Mode Non Connecté
            } catch (Exception e) {
                retVal=3; // Echec
            }
        }
        return retVal;
    }

    public static int ProcessSetPointages(Context context, Vector<TabletPointage> pointages) {
        // Renvoi automatique des pointages en mode tps réel.
        int mode_reseau = Session.Config.ModeReseau;

        // Si ModeConnecté mais option de renvoi des pointages activée.
        if ((mode_reseau == CONNECTE) && (Session.Config.EnvoiAutoPointages))
            mode_reseau = TEMPSREEL;

        if (pointages.size()==0) return 3; //Echec dans le cas où il n'y aurait pas de pointage à sauvegarder

        // The copy serves AjoutPointage's duplicate test; it adds and merges into Session.Pointages.Data, which is saved.
        Vector<TabletPointage> donneesPointage = (Vector<TabletPointage>)Session.Pointages.Data.clone();
        // In demo mode nothing is sent: the batch is merged with a null mode and the file is
        // saved.
        if (Session.Config.ModeDemo) {
            TabletPointage.AjoutPointages(pointages, donneesPointage, null);
            TabletPointage.SaveToXML(context, Session.Pointages.Name+".xml", Session.Pointages.Data);
            return 2;
        } else if (mode_reseau==TEMPSREEL) {
            // The connected mode with EnvoiAutoPointages set also arrives here, because
            // mode_reseau was promoted to TEMPSREEL above.
            return EnvoiPointages(context, pointages, mode_reseau);
        } else {
            //Ajout de la liste à sauvegarder dans le vecteur à sauvegarder
            boolean result = TabletPointage.AjoutPointages(pointages, donneesPointage, mode_reseau);

            //Sauvegarde
            TabletPointage.SaveToXML(context, Session.Pointages.Name+".xml", Session.Pointages.Data);

            if (result == true) return 2;
            else return 4; //Position en attente
        }
    }

    /**
     * Appends to the given vector every stored entry not yet sent that carries a non-empty
     * CodPeriphTap, and returns that same vector, so the caller's vector is modified.
     */
    public static Vector<TabletPointage> addPointagesNotSent(Vector<TabletPointage> pointages)
    {
        for (int i=0; i<Session.Pointages.Data.size(); i++) {
            // Entries without a CodPeriphTap are left out here and stay only in local storage.
            if ((Session.Pointages.Data.get(i).SentToWS==false) &&
                    (Session.Pointages.Data.get(i).CodPeriphTap!=null) &&
                    (!Session.Pointages.Data.get(i).CodPeriphTap.isEmpty()))
                pointages.add(Session.Pointages.Data.get(i));
        }
        return pointages;
    }

    /**
     * Sends the new entries together with the stored unsent ones, and marks all of them SentToWS
     * on success. In real-time mode it merges the new entries into storage, and it saves the
     * pointage file whether or not the call worked. Returns 0 only when the web service accepted
     * the batch, otherwise 1.
     */
    public static int EnvoiPointages(Context context, Vector<TabletPointage> pointages, int mode_reseau) {
        boolean result = false;
        int retval = 0; //Succés
        // Only stored entries with a non-empty CodPeriphTap form the comparison set handed to
        // AjoutPointages.
        Vector<TabletPointage> donneesPointage = new Vector<TabletPointage>();
        for (int i=0; i<Session.Pointages.Data.size(); i++)
            if ((Session.Pointages.Data.get(i).CodPeriphTap!=null)&&
                    (!Session.Pointages.Data.get(i).CodPeriphTap.isEmpty()))
                donneesPointage.add(Session.Pointages.Data.get(i));
        // Only these are merged below: the unsent ones added to the batch are already stored.
        Vector<TabletPointage> nouveaux = new Vector<TabletPointage>(pointages);
        try {
            //Envoi sur le WebService
            pointages = addPointagesNotSent(pointages);
            result = TabletPointage.WS_SetPointages(context, pointages);
            // Stored entries in the batch are the same objects as in Session.Pointages.Data, so
            // setting SentToWS here also updates storage before the save.
            if (result==true)
                for (int i=0; i<pointages.size(); i++) pointages.get(i).SentToWS=true;
            //Ajout de la liste à sauvegarder dans le vecteur à sauvegarder
            if (mode_reseau == TEMPSREEL) {
                TabletPointage.AjoutPointages(nouveaux, donneesPointage, mode_reseau);
            }
            //Sauvegarde
            TabletPointage.SaveToXML(context, Session.Pointages.Name+".xml", Session.Pointages.Data);
            LogHelper.Log(context, Session.AppDirectory,
                    "WS_SetPointages(codPeriph="+Session.Config.CodPeriph+",nb de pointages="+Integer.toString(pointages.size())+")");
        } catch (Exception e) {
            // On an exception the new entries are still merged and saved as unsent, so
            // ProcessSynchro can retry them. A failure during that save is dropped.
            result=false;
            try
            {
                if (mode_reseau == TEMPSREEL) {
                    TabletPointage.AjoutPointages(nouveaux, donneesPointage, mode_reseau);
                }
                TabletPointage.SaveToXML(context,Session.Pointages.Name+".xml", Session.Pointages.Data);
            }
            catch (Exception e2) { }
        }
        if (result==true) retval=0; //Succés
        else retval=1; //Echec
        return retval;
    }

    /**
     * Builds the tabs shown for one person. In real time it fetches that person's pointable
     * entries, filters them with FiltreActUniNivClg, and turns them into tabs that each carry the
     * viewed person's IdTja. On any error, or outside real time, the result is a one-element
     * vector holding personne.
     */
    public static Vector<UIPersonne> ProcessFichePointage(Context context, int idPer, UIPersonne personne) {
        Vector<UIPersonne> onglets;
        Vector<TTabletInscrit> tinscrits;
        Vector<TTabletInscrit> ptinscrits;
        if (Session.Config.ModeReseau==TEMPSREEL)
        {
            try {
                tinscrits = TTabletInscrit.WS_GetPointablePersonne(context,idPer);

                ptinscrits = TTabletInscrit.FiltreActUniNivClg(tinscrits);
                // Takes the first member of the result; transports come from the viewed person and
                // records from Session.Liste.Fiches.
                onglets = UIPersonne.GetFromListeInscrits(context,ptinscrits, personne.Transports, Session.Liste.Fiches, false, false).first;
                for (UIPersonne o : onglets) o.IdTja = personne.IdTja;
                LogHelper.Log(context, Session.AppDirectory,"WS_GetPointablePersonne(codPeriph="+Session.Config.CodPeriph+",idPer="+idPer+")");
                return onglets;
            }
            catch (Exception e)
            {
                //on retourne le seul onglet de la personne dont on a visualisé la fiche
                onglets = new Vector<UIPersonne>();
                onglets.add(personne);
                return onglets;
            }
        }
        else {
            //on retourne le seul onglet de la personne dont on a visualisé la fiche
            onglets = new Vector<UIPersonne>();
            onglets.add(personne);
            return onglets;
        }
    }

    /**
     * Returns the person record for idPer. In real time the web service is asked first; if that
     * throws, the first loaded record with the same IdPer in any family is used. Otherwise, or
     * when that finds nothing, a loaded record must match both idPer and idFam, and the result is
     * null when none does.
     */
    public static TTabletPersonne ProcessFicheFamille(Context context, int idPer, int idFam) {

        if(Session.Config.ModeReseau==TEMPSREEL)
        {
            try
            {
                TTabletPersonne fiche = TTabletPersonne.WS_GetFichePersonne(context,idPer);
                LogHelper.Log(context, Session.AppDirectory,"WS_GetFichePersonne(codPeriph="+Session.Config.CodPeriph+",idPer="+idPer+")");

                // The web-service result is returned as is, without consulting the loaded records.
                return fiche;
            }
            catch(Exception e)
            {
            }
            //on retourne la fiche de la personne dont on a visualisé la fiche dans la liste d'inscription
            for (int i=0;i<Session.Liste.Fiches.size();i++ ) {
                if(Session.Liste.Fiches.get(i).IdPer==idPer) {
                    return Session.Liste.Fiches.get(i);
                }
            }
        }
        //on retourne la fiche de la famille contenant la personne dont on visualise la fiche dans la liste d'inscription
        for (int i=0;i<Session.Liste.Fiches.size();i++ ) {
            if(Session.Liste.Fiches.get(i).IdPer==idPer && Session.Liste.Fiches.get(i).IdFam==idFam)
                return Session.Liste.Fiches.get(i);
        }
        return null;
    }

    /**
     * Synchronises and returns a six-letter status, one O or N per step: licence, version, a third
     * letter, pointages sent, contact edits sent, and lists reloaded. Once licence and version
     * pass, the third letter is N only when an encoding error aborts the run. Example: valid
     * licence and version, all pointages sent, one contact edit refused and lists loaded give
     * "OOOONO".
     */
    public static String ProcessSynchro(Context context, boolean aujourdhui, boolean demain)
    {

        String bytes="";
        boolean bResult=false;
        boolean bRetourPointages=true;
        boolean bRetourContact=true;
        // Demo mode contacts no server. Every saved list of this device that still has unsent
        // entries gets all its entries flagged as sent and is saved again; the current file is
        // then reloaded and full success is reported.
        if(Session.Config.ModeDemo){
            //Synchro DEMO : met à jour la variable "Pointages" avec ce qu'il y a dans le fichier "xxxxxxx.xml"
            Vector<ListePointages> listes = ListePointages.GetListes(Session.Config.CodPeriph);

            for (int ii=0;ii <listes.size(); ii++) {

                Vector<TabletPointage> pointages =TabletPointage.ReadFromXML(context,listes.get(ii).Name+".xml");
                Vector<TabletPointage> nonEnvoyes = new Vector<TabletPointage>();
                for (int jj = 0; jj < pointages.size(); jj++) {
                    if (!pointages.get(jj).SentToWS)
                        nonEnvoyes.add(pointages.get(jj));
                }
                try {
                    if (nonEnvoyes.size() > 0) {
                        //On met à jour la liste pointable
                        for (int jj = 0; jj < pointages.size(); jj++) {
                            pointages.get(jj).SentToWS = true;
                        }
                        TabletPointage.SaveToXML(context, listes.get(ii).Name + ".xml", pointages);
                    }

                } catch (Exception e) {
                }


            }
            Session.Pointages.Data = TabletPointage.ReadFromXML(context,Session.Pointages.Name+".xml");
            bytes="OOOOOO"; //code status=succés
        }else {

            // The mode is read once, before the web-service checks, and it drives the list reload
            // at the end.
            int modecour = Session.Config.ModeReseau;
            //Salut Webservice
            boolean licenceBonne = Session.WS_TestLicence(context);
            // Both checks are called before either result is used, so the version is checked even
            // when the licence is bad.
            boolean versionBonne = Session.WS_TestVersion(context);
            if (!licenceBonne) bytes = "NNNNNN";
            else if (!versionBonne) bytes = "ONNNNN";
            else {
                //Synchro pointages
                Vector<ListePointages> listes = ListePointages.GetListes();

                // Each saved list file is read and its unsent entries that have a CodPeriphTap are
                // sent in one call. The file is rewritten only after that call succeeds.
                for (int ii = 0; ii < listes.size(); ii++) {
                    Vector<TabletPointage> pointages = TabletPointage.ReadFromXML(context, listes.get(ii).Name + ".xml");
                    Vector<TabletPointage> nonEnvoyes = new Vector<TabletPointage>();
                    for (int jj = 0; jj < pointages.size(); jj++) {
                        if (!pointages.get(jj).SentToWS && pointages.get(jj).CodPeriphTap != null && !pointages.get(jj).CodPeriphTap.isEmpty())
                            nonEnvoyes.add(pointages.get(jj));
                    }
                    try {
                        if (nonEnvoyes.size() > 0) {

                            // A refused batch stops the walk at this list, so later lists wait for
                            // the next synchronisation.
                            if (!TabletPointage.WS_SetPointages(context, nonEnvoyes)) {
                                bRetourPointages = false;
                                break;
                            }
                            //On met à jour la liste pointable
                            for (int jj = 0; jj < pointages.size(); jj++) {
                                // Every entry of the list is flagged, including those without a
                                // CodPeriphTap that were not part of the batch.
                                pointages.get(jj).SentToWS = true;
                            }

                            TabletPointage.SaveToXML(context, listes.get(ii).Name + ".xml", pointages);
                            LogHelper.Log(context, Session.AppDirectory,
                                    "WS_SetPointages[Synchro](Name="+listes.get(ii).Name+")");
                        }

                    } catch (UnsupportedEncodingException e)
                    {
                        // An encoding error aborts at once, before the contact queue, the list
                        // reload and the reread of Session.Pointages.Data.
                        return "OONNNN";

                    } catch (Exception e) {
                        // Other errors mark the step as failed but move on to the next list.
                        e.printStackTrace();
                        bRetourPointages = false;
                    }
                }

                // Reread because the loop changed flags only in the copies it read from disk.
                Session.Pointages.Data = TabletPointage.ReadFromXML(context, Session.Pointages.Name + ".xml");
                Vector<EditionContactData> ContactsData = EditionContactData.ReadFromXML(context);

                try {
                    for (int ii = 0; ii < ContactsData.size(); ii++) {
                        // An edit that the web service did not accept stays in the queue for the
                        // next synchronisation.
                        boolean bEnvoye = TTabletContact.WS_SetContactData(context, ContactsData.get(ii).idPer, ContactsData.get(ii).Champ.getValue(), ContactsData.get(ii).newValue);
                        LogHelper.Log(context, Session.AppDirectory,
                                "WS_SetContactData[Synchro](codPeriph="+Session.Config.CodPeriph+",idPer="+ContactsData.get(ii).idPer+",champ="+ContactsData.get(ii).Champ.getValue()+",newValue="+ContactsData.get(ii).newValue+") valeur retour="+Boolean.toString(bEnvoye));
                        // ii-- keeps the index on the element that slid into the removed slot.
                        // Example: with three edits where the first is accepted, the second moves
                        // to index 0, and ii-- then ii++ revisits index 0, so no edit is skipped.
                        if (bEnvoye) ContactsData.remove(ii--);
                    }

                    EditionContactData.SaveToXML(context, ContactsData);
                    // The fifth letter is O only when the queue ends empty, which includes a queue
                    // that was empty from the start.
                    bRetourContact = ContactsData.isEmpty();

                } catch (Exception e) {
                    bRetourContact = false;
                }

                // Un échec du chargement de la liste du lendemain n'empêche pas celui du jour
                boolean bDemainCharge = true;
                try {
                    switch (modecour) {
                        // Real time reloads only today's list into the session.
                        case TEMPSREEL:
                            LireWSListe(context, DateHelper.GetCurrentDateAsInt(), true);
                            break;
                        case CONNECTE:
                            // Tomorrow's list is written to files only, and its failure is
                            // recorded in bDemainCharge. Today's list is still loaded afterwards,
                            // from the server if aujourdhui is set and from the saved file
                            // otherwise.
                            if (demain) {
                                try {
                                    LireWSListe(context, DateHelper.GetTomorrowDateAsInt(), false);
                                } catch (Exception e) {
                                    bDemainCharge = false;
                                }
                            }
                            if (aujourdhui)
                                LireWSListe(context, DateHelper.GetCurrentDateAsInt(), true);
                            else
                                LireFListe(context, DateHelper.GetCurrentDateAsInt());
                            break;
                        case DECONNECTE:

                            int today = DateHelper.GetCurrentDateAsInt();
                            // Today's data replaces the session only when the session already
                            // holds today's list; otherwise it is only saved to file.
                            if (Session.Liste.DatJour == today)
                                LireWSListe(context, today, true);
                            else
                                LireWSListe(context, today, false);

                            //Charge les listes des pointables des 7 prochains jours
                            int jourInt = 0;
                            for (int j = 1; j < 8; j++) {
                                Calendar c = Calendar.getInstance();
                                c.add(Calendar.DAY_OF_YEAR, j);
                                // Packs the date as year*10000 + month*100 + day, with +1 because
                                // Calendar months start at zero. Example: the 9th of the 12th
                                // month of year Y gives Y*10000 + 1209.
                                jourInt = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
                                // Same rule as for today: a day goes into the session only if it
                                // is the day already loaded.
                                if (Session.Liste.DatJour == jourInt)
                                    LireWSListe(context, jourInt, true);
                                else
                                    LireWSListe(context, jourInt, false);
                            }
                            break;

                        default:
                            break;
                    }
                    // Reached only if no load above threw. Any exception, including one partway
                    // through the seven-day loop, leaves bResult false and skips the remaining
                    // days; the default case ends with true.
                    bResult = bDemainCharge;
                } catch (Exception e) {
                }

                // The third letter is always O on this path.
                bytes = "OOO";
                bytes = bytes + ((bRetourPointages) ? "O" : "N");
                bytes = bytes + ((bRetourContact) ? "O" : "N");
                bytes = bytes + ((bResult) ? "O" : "N");
            }
        }

        return bytes;
    }
}
