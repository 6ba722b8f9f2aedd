/*
 * Shows one UIBlocContact per contact of the person held by the hosting FicheFamille activity,
 * added to a LinearLayout. RemplitFiche can rebuild the blocks after that person's contacts
 * change.
 */
package com.jalveno.concerto.mobilite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.jalveno.concerto.mobilite.usercontrols.UIBlocContact;
import com.jalveno.concerto.objects.TTabletPersonne;

import java.util.Vector;

public class ContactsFragment extends Fragment {


    private Vector<UIBlocContact> blocsContact;
    private LinearLayout layoutContacts;
    private TTabletPersonne pers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_fragment, container, false);

        layoutContacts = (LinearLayout)v.findViewById(R.id.layoutContacts);
        blocsContact = new Vector<UIBlocContact>();
        // The host must be a FicheFamille, or this cast throws ClassCastException. The reference
        // is copied once, so a later reassignment of the activity's field is not seen here.
        pers = ((FicheFamille)getActivity()).pers;
        RemplitFiche(false);

        return v;
    }

    public void RemplitFiche(boolean bActualise) {

        // Without this clearing, a refresh would append a second block for every contact after the
        // old ones.
        if (bActualise) {
            layoutContacts.removeAllViewsInLayout();
            blocsContact = new Vector<UIBlocContact>();
        }
        UIBlocContact cont;
        for (int ii=0; ii<pers.Contacts.size(); ii++) {
            cont = new UIBlocContact(getActivity());
            cont.setContact(pers.Contacts.get(ii), pers.IdPer);
            blocsContact.add(cont);
            layoutContacts.addView(cont);
        }
    }

}
