/*
 * Edits the advanced options held in Session.Config.CurrentFiltres: limiting the list to expected
 * children or to present children, either now or at a later time typed into txtHeure. onCreateView
 * copies the stored values into the widgets and then wires the listeners. From then on the widgets
 * hold the state until SaveFiltre writes them back. The time click listener must be handed in
 * through SetTimeClickListener before the view is created, because onCreateView attaches it only
 * once.
 */
package com.jalveno.concerto.mobilite.filtres;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;

import java.util.Vector;

public class OptionsAvanceesFragment extends FiltreFragment {
    CheckBox cbAfficherPrevus;
    CheckBox cbAfficherPresents;
    LinearLayout llHeure;
    RadioButton rbHeureActuelle;
    RadioButton rbHeureDifferee;
    TextView txtHeure;
    OnClickListener onClickListener;

    /**
     * Set once the view exists. SaveFiltre reads the widgets only when this is true, so a save
     * before onCreateView leaves the stored filter untouched.
     */
    boolean isLoaded = false;
    /**
     * Mirrors the radio pair: true for the current time, false for the time shown in txtHeure.
     */
    boolean isHeureActuelle = true;

    @Override
    public String GetNomFragment() {
        return "Options avancées";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isLoaded = true;
        View v = inflater.inflate(R.layout.filtre_avance_fragment,container,false);

        cbAfficherPrevus = (CheckBox)v.findViewById(R.id.cbAfficherPrevus);
        cbAfficherPresents = (CheckBox)v.findViewById(R.id.cbAfficherPresents);
        llHeure = (LinearLayout)v.findViewById(R.id.llHeure);
        rbHeureActuelle = (RadioButton)v.findViewById(R.id.rbHeureActuelle);
        rbHeureDifferee = (RadioButton)v.findViewById(R.id.rbHeureDifferee);
        txtHeure= (TextView)v.findViewById(R.id.txtHeure);

        cbAfficherPrevus.setChecked(Session.Config.CurrentFiltres.OnlyPrevus);
        cbAfficherPresents.setChecked(Session.Config.CurrentFiltres.OnlyPresents);

        setLayoutVisibility();
        isHeureActuelle = !Session.Config.CurrentFiltres.IsHeureDifferee;
        // Runs before the radio listeners are attached at the end of this method, so this sync
        // fires no handler. With isLoad true, the saved time is shown instead of opening time
        // entry.
        setHeure(true);


        // Clicking one checkbox clears the other, so at most one restriction is on, though both
        // may be off. The time row is visible only while one of them is checked.
        cbAfficherPrevus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cbAfficherPresents.isChecked())
                    cbAfficherPresents.setChecked(false);
                setLayoutVisibility();
            }
        });

        cbAfficherPresents.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cbAfficherPrevus.isChecked())
                    cbAfficherPrevus.setChecked(false);
                setLayoutVisibility();
            }
        });

        // Uses the field's value at this moment, so a listener passed to SetTimeClickListener
        // later is never attached. performClick in setHeure relies on this listener to open time
        // entry.
        txtHeure.setOnClickListener(onClickListener);

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                switch (compoundButton.getId()){
                    case R.id.rbHeureActuelle:
                        if (b)
                            isHeureActuelle = true;
                        else
                            isHeureActuelle = false;
                        break;
                    case R.id.rbHeureDifferee:
                        if (b)
                            isHeureActuelle = false;
                        else
                            isHeureActuelle = true;
                        break;
                }
                // The radio that gets checked calls setHeure(false) with the new state. That re-syncs
                // both radios (the other one fires here unchecked) and, for a later time, opens time
                // entry through txtHeure once.
                if (b)
                    setHeure(false);
            }
        };

        rbHeureActuelle.setOnCheckedChangeListener(checkedChangeListener);
        rbHeureDifferee.setOnCheckedChangeListener(checkedChangeListener);
        return v;
    }

    private void setLayoutVisibility() {
        int visibility = cbAfficherPrevus.isChecked() || cbAfficherPresents.isChecked() ? View.VISIBLE : View.INVISIBLE;
        llHeure.setVisibility(visibility);
    }

    /**
     * @param isLoad : au chargement, reprend l'heure sauvegardée ; sinon déclenche la saisie de l'heure
     */
    private void setHeure(boolean isLoad) {
        // Both radios are set from isHeureActuelle so they agree even when only the field changed.
        // When called from the radio listener, these calls re-enter it.
        rbHeureActuelle.setChecked(isHeureActuelle);
        rbHeureDifferee.setChecked(!isHeureActuelle);
        if (isHeureActuelle){
            txtHeure.setEnabled(false);
            txtHeure.setText("__:__");
        }
        else{
            txtHeure.setEnabled(true);
            if (isLoad)
                txtHeure.setText(Session.Config.CurrentFiltres.HeureDifferee);
            else
                txtHeure.performClick();
        }
    }

    public void SetTimeClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public Vector<View> GetAllViews() {
        return null;
    }

    @Override
    public String GetLibelle(int codeActUni, String libActUni, int codeNivClg, String libNivClg) {
        return null;
    }

    @Override
    public void CheckedCbLiee(View check, int id) {
    }

    @Override
    public int GetId(int g, int c) {
        return 0;
    }

    @Override
    public void SaveFiltre() {
        if (isLoaded){
            Session.Config.CurrentFiltres.OnlyPrevus = cbAfficherPrevus.isChecked();
            Session.Config.CurrentFiltres.OnlyPresents = cbAfficherPresents.isChecked();
            Session.Config.CurrentFiltres.IsHeureDifferee = !isHeureActuelle;
            // The text of txtHeure is stored as it is, so whatever the time listener wrote there
            // goes into the filter. In current-time mode the stored time is cleared to null.
            Session.Config.CurrentFiltres.HeureDifferee = isHeureActuelle? null : txtHeure.getText().toString();
        }
    }
}
