/*
 * Fills the first page of the family record: the picture chosen by sex, the birth date with age,
 * the card number, the NIV labels, the address, the family number and the alternating-residence
 * row. It then adds one-off blocks for authorisations, for each registration and for transport.
 * The data comes from the pers and personne fields of the hosting FicheFamille, read in
 * onCreateView. The fragment therefore works only inside that activity, and only after the
 * activity has set them.
 */
package com.jalveno.concerto.mobilite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocActivite;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocAutorisations;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocTransport;
import com.jalveno.concerto.objects.Age;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.UIPersonne;

import java.util.Vector;

public class InscritFragment extends Fragment {
    private TextView txtDateNaissance;
    private TextView txtNumCarte;
    private TextView txtNiveau;
    private TextView txtAdresse;
    private TextView txtMatriculeFam;
    private TableRow trGardeAlternee;
    private TextView txtGardeAlternee;
    private TTabletPersonne pers;
    private ImageView imgFicheGarcon;
    private ImageView imgFicheFille;
    private LinearLayout layoutInscrit;
    private UIBlocTransport blocTransport;
    private UIPersonne personne;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inscrit_fragment, container, false);
        layoutInscrit = (LinearLayout) v.findViewById(R.id.layoutInscrit);
        imgFicheGarcon = (ImageView) v.findViewById(R.id.imgFicheGarcon);
        imgFicheFille = (ImageView) v.findViewById(R.id.imgFicheFille);
        txtDateNaissance = (TextView) v.findViewById(R.id.txtDateNaissance);
        txtNumCarte = (TextView) v.findViewById(R.id.txtNumCarte);
        txtNiveau = (TextView) v.findViewById(R.id.txtNiveau);
        txtAdresse = (TextView) v.findViewById(R.id.txtAdresse);
        txtMatriculeFam = (TextView) v.findViewById(R.id.txtMatriculeFam);
        trGardeAlternee = (TableRow) v.findViewById(R.id.trGardeAlternee);
        txtGardeAlternee = (TextView) v.findViewById(R.id.txtGardeAlternee);

        // The host must be a FicheFamille, or this cast throws ClassCastException.
        this.personne = ((FicheFamille) getActivity()).personne;
        this.pers = ((FicheFamille) getActivity()).pers;

        RemplitFiche(false);
        return v;
    }

    /**
     * false means the first fill, which also adds the authorisation, activity and transport
     * blocks. true means a refresh, which skips them so they are not added twice.
     */
    public void RemplitFiche(boolean bActualise) {
        // Only "F" hides the boy image; any other value, including an empty one, hides the girl
        // image.
        if (pers.TypSexePer.equals("F"))
            imgFicheGarcon.setVisibility(View.GONE);
        else
            imgFicheFille.setVisibility(View.GONE);

        // Both -1 and 0 mean no birth date, and the field then keeps its layout text.
        if (pers.DatNaissancePer != -1 && pers.DatNaissancePer != 0) {
            String strdate = DateHelper.IntDateToString(pers.DatNaissancePer);
            Age age = new Age(pers.DatNaissancePer);
            txtDateNaissance.setText(strdate + " (" + age.toString() + ")");
        }

        // The card number comes from the first registration only. A value of -1 there, or no
        // registration at all, gives an empty field.
        if (personne.Inscriptions.size() > 0 && personne.Inscriptions.get(0).NumCarteCab != -1)
            txtNumCarte.setText(Integer.toString(personne.Inscriptions.get(0).NumCarteCab));
        else
            txtNumCarte.setText("");

        // Each label from the "NIV" list appears once, in first-seen order, and each is followed
        // by a newline. For example, registrations with labels A, B, A give the text "A\nB\n".
        Vector<String> libellesNiveaux = new Vector<String>();
        for (int i = 0; i < personne.Inscriptions.size(); i++) {
            TTabletInscrit ins = personne.Inscriptions.get(i);
            String niv = Session.Liste.GetLibelleFromId("NIV", ins.IdNiv).LibRec;
            if (!libellesNiveaux.contains(niv))
                libellesNiveaux.add(niv);
        }
        String libelles = "";
        for (int i = 0; i < libellesNiveaux.size(); i++) {
            libelles += libellesNiveaux.get(i) + "\n";
        }
        txtNiveau.setText(libelles);
        txtAdresse.setText(pers.LibAdresse);
        txtMatriculeFam.setText(pers.CodMatriculeFam);

        if (pers.Residence != null) {
            String garde = pers.Residence.LibNomUsuelPer.toUpperCase()
                    + " " + pers.Residence.LibPrenomUsuelPer;
            // The surname is in capitals, and the relation is added in parentheses only when it is
            // non-empty.
            if (!pers.Residence.LibLienTtc.equals(""))
                garde += " (" + pers.Residence.LibLienTtc + ")";
            txtGardeAlternee.setText(garde);
        } else {
            // Without a Residence, the whole row is hidden.
            trGardeAlternee.setVisibility(View.GONE);
        }


        if (!bActualise) {
            if (pers.Autorisations != null && pers.Autorisations.size() > 0) {
                UIBlocAutorisations uiBlocAutorisations = new UIBlocAutorisations(getActivity());
                uiBlocAutorisations.setAutorisations(pers.Autorisations);
                layoutInscrit.addView(uiBlocAutorisations);
            }

            // Adds one activity block per distinct IdIns, in registration order. contains compares
            // with equals, so a repeated IdIns value is skipped.
            Vector<Object> IdInscriptions = new Vector<Object>();
            for (int i = 0; i < personne.Inscriptions.size(); i++) {
                TTabletInscrit ins = personne.Inscriptions.get(i);
                if (!IdInscriptions.contains(ins.IdIns)) {
                    IdInscriptions.addElement(ins.IdIns);
                    UIBlocActivite activite = new UIBlocActivite(getActivity());
                    activite.setInscription(ins);
                    layoutInscrit.addView(activite);
                }
            }
        }

        // The transport block is added only on the first fill and only when there is at least one
        // transport. Transports must be non-null.
        if (!bActualise && !personne.Transports.isEmpty()) {
            blocTransport = new UIBlocTransport(getActivity());
            blocTransport.setPrevision(personne.Transports);
            layoutInscrit.addView(blocTransport);
        }

    }
}
