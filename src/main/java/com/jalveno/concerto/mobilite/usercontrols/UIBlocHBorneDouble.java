package com.jalveno.concerto.mobilite.usercontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.Calendar;
import java.util.Vector;

public class UIBlocHBorneDouble extends LinearLayout {
    /**
     * Holds the label chosen in the reason dialog. Annuler resets it to an empty string.
     */
    String motifAbsence = "";
    CheckBox chkAbs;
    CheckBox chkReal;
    TextView txtPointage;
    TextView txtAbsHoraires;
    LinearLayout layoutTxtAbsHoraires;
    TextView txtBorneDeb;
    TextView txtBorneFin;
    TTabletInscrunite inscription;
    Vector<TabletPointage> pointages;
    /**
     * The labels include a leading no-reason entry that has no id, so label position n maps to id
     * index n-1.
     */
    Vector<String> listMotifsAbsences;
    Vector<Integer> listIdsMotifsAbsences;
    /**
     * idMotAbsence is meaningful only while aucunMotifAbsence is false. GetPointages then emits
     * type J with it; otherwise it emits type A with no reason.
     */
    int idMotAbsence;
    boolean aucunMotifAbsence = false;
    Context context;

    /**
     * Unlike UIBlocHBorneDebut, this constructor takes the attribute set second and the id list
     * third. Both lists are stored before getUI, because the listeners wired there read them
     * later.
     */
    public UIBlocHBorneDouble(Context context, AttributeSet attrs, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
        super(context, attrs);
        this.context = context;
        this.listIdsMotifsAbsences = listIdsMotifsAbsences;
        this.listMotifsAbsences = listMotifsAbsences;
        // Inflating with this block as root attaches the layout's children to it, which lets getUI
        // find them with findViewById.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_bloc_h_borne_double, this);
        getUI();
    }

    public UIBlocHBorneDouble(Context context, Vector<Integer> listIdsMotifsAbsences, Vector<String> listMotifsAbsences) {
        super(context);
        this.context = context;
        this.listIdsMotifsAbsences = listIdsMotifsAbsences;
        this.listMotifsAbsences = listMotifsAbsences;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_bloc_h_borne_double, this);
        getUI();
    }

    /**
     * Récupère les composants de l'UI
     */
    private void getUI() {
        pointages = Session.Pointages.Data;
        txtBorneDeb = this.findViewById(R.id.txtBorneDeb);
        txtBorneFin = this.findViewById(R.id.txtBorneFin);
        txtPointage = this.findViewById(R.id.txtPointage);
        txtAbsHoraires = this.findViewById(R.id.txtAbsHoraires);
        chkReal = this.findViewById(R.id.chkReal);
        chkAbs = this.findViewById(R.id.chkAbs);
        layoutTxtAbsHoraires = this.findViewById(R.id.layoutTxtAbsHoraires);

        // Here the done box is always shown and always wired, whatever AutoriserSaisieReal says.
        // Checking it unchecks an absence, and that also clears the reason text through the
        // absence box's listener when one is registered.
        chkReal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    chkAbs.setChecked(false);
                    txtAbsHoraires.setText("");
                    layoutTxtAbsHoraires.setVisibility(INVISIBLE);
                }
            }
        });

        // When absences are not allowed, the box is removed with GONE and has no listener, so it
        // can only be checked from code.
        if(Session.Config.AutoriserSaisieAbs) {
            chkAbs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking hides the reason. This happens whether the user, the done box or
                    // the Annuler button clears the box.
                    if(isChecked){
                        choisirMotif();
                    }
                    else{
                        txtAbsHoraires.setText("");
                        layoutTxtAbsHoraires.setVisibility(INVISIBLE);
                    }
                }
            });
        }
        else{
            chkAbs.setVisibility(View.GONE);
        }
    }

    /**
     * Modifie l'inscription affichée
     */
    public void setInscription(TTabletInscrunite inscription, TTabletCapacite capacite) {
        this.inscription = inscription;

        // Both bounds are read as HHMM. For example, HeuDebutCct "0900" and HeuFinCct "1130" show
        // as "09:00" and "11:30". A value shorter than four characters makes substring throw.
        txtBorneDeb.setText(capacite.HeuDebutCct.substring(0, 2) + ":" + capacite.HeuDebutCct.substring(2, 4));
        txtBorneFin.setText(capacite.HeuFinCct.substring(0, 2) + ":" + capacite.HeuFinCct.substring(2, 4));

        // The time always starts as the current clock time, zero-padded. For example, 14:07 is
        // shown as "14:07" and 9:03 as "09:03". This class never disables or replaces it when an
        // absence is chosen.
        Calendar c = Calendar.getInstance();
        int heure = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        txtPointage.setText(((heure < 10) ? "0" : "") + heure + ":" + ((minute < 10) ? "0" : "") + minute);
    }

    /**
     * Dans le cas ou la config requiert un pointage du réalisé
     */
    public void setRealChecked() {
        //pose de la coche réalisé si applicable selon paramètres
        switch(Session.Config.ModePointage){
            // Modes 0 and 2 share the individual flag, and mode 1 uses the multi flag. Any other
            // mode leaves the box untouched. Checking it here fires the done listener and so
            // clears any absence.
            case 0 : //individuel
            case 2 :
                if(Session.Config.AutoriserSaisieReal && Session.Config.RealHorIndivCochee){
                    chkReal.setChecked(true);
                }
                break;
            case 1 : //multi
                if(Session.Config.AutoriserSaisieReal && Session.Config.RealHorMultiCochee){
                    chkReal.setChecked(true);
                }
        }
    }

    private void choisirMotif() {
        // With a single entry no dialog opens: the absence is recorded without a reason (type A)
        // and labelled with that entry.
        if(listMotifsAbsences.size() == 1){
            aucunMotifAbsence = true;
            txtAbsHoraires.setText(listMotifsAbsences.get(0));
            layoutTxtAbsHoraires.setVisibility(VISIBLE);
            chkReal.setChecked(false);
        }
        else {
            // Entry 0 is preselected, so OK always finds a checked row. Because the dialog is not
            // cancelable, only OK or Annuler close it, which keeps chkAbs consistent with the
            // stored reason. The empty item listener lets a tap just move the radio check; the
            // choice is read when OK is pressed.
            new AlertDialog.Builder(getRootView().getContext()).setTitle("Choisir le motif d'absence").setCancelable(false).setSingleChoiceItems(listMotifsAbsences.toArray(new String[listMotifsAbsences.size()]), 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog) dialog).getListView();
                    int selectedPos = lw.getCheckedItemPosition(); //position ds la liste affichée = index du motif + 1, la première entrée valant "aucun"
                    // Position 0 is the no-reason entry. Any other position is shifted by one into
                    // the id list; for example, position 3 reads listIdsMotifsAbsences.get(2).
                    if (selectedPos == 0) {
                        aucunMotifAbsence = true;
                    } else {
                        //le -1 est de rigueur
                        idMotAbsence = listIdsMotifsAbsences.get(selectedPos - 1);
                        aucunMotifAbsence = false;
                    }
                    // The label comes from the dialog's adapter, so the displayed reason is
                    // exactly the checked row, including the no-reason entry.
                    Object selectedItem = lw.getAdapter().getItem(selectedPos);
                    motifAbsence = selectedItem.toString();
                    txtAbsHoraires.setText(motifAbsence);
                    layoutTxtAbsHoraires.setVisibility(VISIBLE);
                    // Unchecking done has no side effect, because the done listener reacts only to
                    // checking.
                    chkReal.setChecked(false);
                    dialog.dismiss();
                }
            }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    motifAbsence = "";
                    layoutTxtAbsHoraires.setVisibility(INVISIBLE);
                    // Unchecking the absence box triggers its listener, which also clears the
                    // reason text.
                    chkAbs.setChecked(false);
                    dialog.dismiss();
                }
            }).show();
        }
    }

    /**
     * Retourne la liste des pointages associés au bloc horaire
     * @param inscrunite L'inscription crenau unite associée au bloc horaire
     * @return La liste des pointages
     */
    public Vector<TabletPointage> GetPointages(TTabletInscrunite inscrunite){
        Vector<TabletPointage> list = new Vector<TabletPointage>();

        // A time of "__:__" counts as not entered and yields an empty list. Done wins over
        // absence, although the listeners normally keep both from being checked. If neither box is
        // checked, the list is also empty.
        if(!txtPointage.getText().toString().equals("__:__")) {
            if (chkReal.isChecked()) {
                //Ajout d'un pointage réalisé
                list.add(GeneratePointage(inscrunite, "R", null, txtPointage.getText().toString().replace(":", "")));
            }
            else if (chkAbs.isChecked()) {
                //Ajout d'un pointage d'absence
                if(aucunMotifAbsence){
                    list.add(GeneratePointage(inscrunite, "A", null, txtPointage.getText().toString().replace(":", "")));
                }
                else{
                    // idMotAbsence was set by the last OK in the dialog that picked a real reason.
                    list.add(GeneratePointage(inscrunite, "J", idMotAbsence, txtPointage.getText().toString().replace(":", "")));
                }
            }
        }

        return list;
    }

    /**
     * Génère un pointage pour un bloc horaire
     * @param inscrunite L'inscrunite (bloc horaire) associé au pointage
     * @param typeConso Type de consommation (R / A / J)
     * @param idMotif Id du motif associé
     * @param heurePs Horaire du pointage (HHMM)
     * @return Un pointage
     */
    public static TabletPointage GeneratePointage(TTabletInscrunite inscrunite, String typeConso, Integer idMotif, String heurePs){
        // The record is built from the arguments plus Session.Config.CodPeriph and
        // Session.DatePointage. A null idMotif becomes IdMot -1, and IdUni is always -1. HeuPsoTap
        // is the displayed time, while HeuPointageTap is the moment the record is built. SentToWS
        // starts false.
        TabletPointage p = new TabletPointage();
        p.CodPeriphTap = Session.Config.CodPeriph;
        p.DatConsoTap = Session.DatePointage;
        p.IdAct = inscrunite.Inscription.IdAct;
        if(idMotif != null){
            p.IdMot = idMotif;
        }
        else{
            p.IdMot = -1;
        }
        p.IdIns = inscrunite.Inscription.IdIns;
        p.IdLie = inscrunite.Inscription.IdLie;
        p.IdUni = -1;
        p.IdNiv = inscrunite.Inscription.IdNiv;
        p.IdClg = inscrunite.Inscription.IdClg;
        p.IdClgrp = inscrunite.Inscription.IdClg;
        p.IdClgScol = inscrunite.Inscription.IdClgScol;
        p.NbConsoTap = 0;
        p.HeuPsoTap = heurePs;
        p.HeuPointageTap = DateHelper.GetCurrentTimeAsString();
        p.SentToWS = false;
        p.TypActionTap = "A";
        p.TypRealprevTap = "P";
        p.TypConsoTap = typeConso;
        return p;
    }

    /**
     * Lets the caller react to clicks on the time field. This block attaches no handler of its
     * own.
     */
    public void SetTimeClickListener(OnClickListener listener){
        txtPointage.setOnClickListener(listener);
    }

    public void SetTimeLongClickListener(OnLongClickListener listener){
        txtPointage.setOnLongClickListener(listener);
    }
}
