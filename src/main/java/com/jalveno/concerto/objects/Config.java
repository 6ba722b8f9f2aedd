/*
 * Holds the application settings and moves them between a Config object and an XML file in the
 * application directory using XStream. SauverConfig writes the object whole; LireConfig reads
 * config.xml, or config.dat when config.xml is absent, through a restricted type whitelist. If
 * reading fails, a fresh object receives fallback values; afterwards the current selections are
 * reset, a missing Uid is generated and each Boolean flag left null gets its default.
 */
package com.jalveno.concerto.objects;

import android.content.Context;

import com.jalveno.commun.FileHelper;
import com.jalveno.commun.LogHelper;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.mobilite.usercontrols.FiltresData;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Config contient la configuration de Concerto.
 */
public class Config
{
    /**
     * Web service address; InscrData passes it as the SOAP endpoint.
     */
    public String UrlWS;
    /**
     * Device identifier, generated by LireConfig when the file lacks one.
     */
    public UUID Uid;

    /**
     * These current selection fields are reset to -1 and empty names on every LireConfig, so saved
     * values never survive a reload.
     */
    public int CurrentIdTjs;
    public String CurrentLibNomTjs;
    public int CurrentIdTja;
    public String CurrentLibNomArr;
    public FiltresData CurrentFiltres;

    public String MdpAdmin;
    public int ModeReseau;
    public int ModePointage;

    /**
     * Boolean wrappers rather than primitives, so a null after reading shows that the element was
     * absent from the file and LireConfig can apply its default.
     */
    public Boolean TriPrenom;
    public Boolean ClasseScol;
    public Boolean TriParClasses;
    public Boolean LieuScol;
    public Boolean LieuInscr;

    public Boolean OnlyPrev;

    public Boolean PointerTransports;
    
    /** Avec Unite; saisie individuelle */
    public Boolean PrevUniIndivCochee;
    /** Avec Unite; saisie individuelle */
    public Boolean RealUniIndivCochee;
    /** Avec Horaires; saisie individuelle */
    public Boolean RealHorIndivCochee;
    
    /** Avec Unite; applicable a un pointage multi */
    public Boolean PrevUniMultiCochee;
    /** Avec Unite; applicable a un pointage multi */
    public Boolean RealUniMultiCochee;
    /** Avec Horaires; applicable a un pointage multi */
    public Boolean RealHorMultiCochee;
    
    /** Mode lecture QRCode: Prevu */
    public Boolean PrevQrCodeCochee;
    /** Mode lecture QRCode: Realise */
    public Boolean RealQrCodeCochee;
    
    /** Afficher le code de l'activite au lieu de son libelle */
    public Boolean CodeAct;
    public Boolean AffinerPointageHeure;
    public Boolean IgnorerFichePointage;
    
    public Boolean InterdirePointageToutesActivites;
    public Boolean InterdirePointageToutesUnites;
    public Boolean InterrogerAutresPointages;
    public Boolean EnvoiAutoPointages;
    public Boolean AutoriserSaisiePrev;
    public Boolean AutoriserSaisieReal;
    public Boolean AutoriserSaisieAbs;
    public Boolean ModeDemo;
    
    /**
     * Device code, appended to the web service timing log in InscrData.
     */
    public String CodPeriph;

    /**
     * Enregistrer la config dans un fichier XML
     */
    public static void SauverConfig(Context context, Config config)
    {
        // autodetectAnnotations makes XStream honour annotations such as XStreamOmitField on the
        // serialized types; the Config alias must match the one LireConfig registers, or the saved
        // file will not map back to this class.
        XStream xStream = new XStream(new DomDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("Config", Config.class);
        String xmlConfig = xStream.toXML(config);

        FileHelper.WriteFile(context, xmlConfig, Session.AppDirectory, "config.xml");
    }

    /**
     * Restreindre les types pouvant etre instancies a la lecture
     */
    private static void limiterTypes(XStream xStream)
    {
        // Starts from denying every type, then opens null, primitives, arrays, collections, maps,
        // String, UUID, Date and any type under the com.jalveno packages; a field of any other
        // type makes fromXML throw, which LireConfig handles as a read failure.
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.addPermission(ArrayTypePermission.ARRAYS);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypeHierarchy(Map.class);
        xStream.allowTypes(new Class[] { String.class, UUID.class, Date.class });
        xStream.allowTypesByWildcard(new String[] { "com.jalveno.**" });
    }

    /**
     * Lire la config depuis un fichier XML
     */
    public static Config LireConfig(Context context)
    {
        XStream xStream = new XStream(new DomDriver());
        limiterTypes(xStream);
        // Elements with no matching field are skipped instead of failing the whole read.
        xStream.ignoreUnknownElements();
        xStream.alias("Config", Config.class);
        // Created before the try so the catch block has an object to fill when parsing throws; on
        // success it is replaced by the parsed one.
        Config config = new Config();

        try
        {
            // Lire config.xml, sinon l'ancien fichier config.dat
            String configString = (FileHelper.FileExists(Session.AppDirectory, "config.xml"))
                    ? FileHelper.ReadFile(context, Session.AppDirectory, "config.xml")
                    : FileHelper.ReadFile(context, Session.AppDirectory, "config.dat");

            // A missing file, a refused type or malformed XML all land in the catch below.
            config = (Config)xStream.fromXML(configString);
        }
        catch (Exception ex)
        {
            // The failure is logged and not rethrown, so callers receive a usable object instead
            // of an exception.
            LogHelper.Log(context, Session.AppDirectory, "LireConfig - " + ex.getMessage());

            //anciennes valeurs de config par defaut

            config.MdpAdmin = "118"; // mot de passe de Concerto

            config.ModeReseau = 1;

            config.ModePointage = 0;

            config.AutoriserSaisiePrev = true;
            config.AutoriserSaisieReal = true;
            config.AutoriserSaisieAbs = false;
            config.PointerTransports = true;
            
            config.PrevUniIndivCochee = false;
            config.RealUniIndivCochee = true;
            config.RealHorIndivCochee = true;
            
            config.PrevUniMultiCochee = false;
            config.RealUniMultiCochee = true;
            config.RealHorMultiCochee = true;
            
            config.PrevQrCodeCochee = false;
            config.RealQrCodeCochee = true;
            
            config.ModeDemo = false;

            // OnlyPrev is still null on this fresh object, so the filters start with false.
            config.CurrentFiltres = new FiltresData(config.OnlyPrev != null ? config.OnlyPrev : false);
        }
        finally
        {
            // au cas où la configuration ne connaitrait encore cet attribut 
            if (config.CurrentFiltres == null) {
                // Covers files written before CurrentFiltres existed, using the OnlyPrev stored in
                // the file when present.
                config.CurrentFiltres = new FiltresData(config.OnlyPrev != null ? config.OnlyPrev : false);
            }

            config.CurrentIdTjs = -1; config.CurrentLibNomTjs = "";
            config.CurrentIdTja = -1; config.CurrentLibNomArr = "";

            // Generer un UUID s'il n'existe pas encore
            if (config.Uid == null) {
                // This method does not write the new value back; it reaches the file only if
                // SauverConfig is called later.
                config.Uid = UUID.randomUUID();
            }
        }

        // Valeurs par defaut
        if (config.OnlyPrev == null) {
            // Defaults for each flag still null, for example from an older file; where the catch
            // block also set a value, the default here is the same.
            config.OnlyPrev = false;
        }
        if (config.TriPrenom == null) {
            config.TriPrenom = false;
        }
        if (config.ClasseScol == null) {
            config.ClasseScol = false;
        }
        if (config.TriParClasses == null) {
            config.TriParClasses = false;
        }
        if (config.LieuScol == null) {
            config.LieuScol = false;
        }
        if (config.LieuInscr == null) {
            config.LieuInscr = false;
        }
        if (config.CodeAct == null) {
            config.CodeAct = false;
        }
        if (config.AffinerPointageHeure == null) {
            config.AffinerPointageHeure = false;
        }
        if (config.IgnorerFichePointage == null) {
            config.IgnorerFichePointage = false;
        }
        if (config.InterdirePointageToutesActivites == null) {
            config.InterdirePointageToutesActivites = false;
        }
        if (config.InterdirePointageToutesUnites == null) {
            config.InterdirePointageToutesUnites = false;
        }
        if (config.InterrogerAutresPointages == null) {
            config.InterrogerAutresPointages = false;
        }
        if (config.EnvoiAutoPointages == null) {
            config.EnvoiAutoPointages = false;
        }
        if (config.AutoriserSaisiePrev == null) {
            config.AutoriserSaisiePrev = true;
        }
        if (config.AutoriserSaisieReal == null) {
            config.AutoriserSaisieReal = true;
        }
        if (config.AutoriserSaisieAbs == null) {
            config.AutoriserSaisieAbs = false;
        }
        if (config.PointerTransports == null) {
        	config.PointerTransports = true;
        }

        if (config.PrevUniIndivCochee == null) {
            config.PrevUniIndivCochee = false;
        }
        if (config.RealUniIndivCochee == null) {
            config.RealUniIndivCochee = true;
        }
        if (config.RealHorIndivCochee == null) {
            config.RealHorIndivCochee = true;
        }
        
        if (config.PrevUniMultiCochee == null) {
            config.PrevUniMultiCochee = false;
        }
        if (config.RealUniMultiCochee == null) {
            config.RealUniMultiCochee = true;
        }
        if (config.RealHorMultiCochee == null) {
            config.RealHorMultiCochee = true;
        }
        
        if (config.PrevQrCodeCochee == null) {
            config.PrevQrCodeCochee = false;
        }
        if (config.RealQrCodeCochee == null) {
            config.RealQrCodeCochee = true;
        }
        
        if (config.ModeDemo == null) {
            config.ModeDemo = false;
        }

        return config;
    }
}
