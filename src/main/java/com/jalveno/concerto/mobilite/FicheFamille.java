/*
 * Shows one person's family record as swipeable pages under a row of tabs. onCreate fetches a
 * TTabletPersonne for the UIPersonne passed in the intent and builds the page list. It skips the
 * representatives and contacts pages when they have nothing to show, and keeps pers and personne
 * as public fields that the page fragments read. Swiping highlights the matching tab, and tapping
 * a tab moves the pager; both work by fragment class. When the contact editor returns a new phone
 * number, onActivityResult writes it into pers and into the session's list of fiches, refreshes
 * the representatives and contacts pages and saves that list to XML.
 */
package com.jalveno.concerto.mobilite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalveno.commun.usercontrols.UIBarreTitre;
import com.jalveno.concerto.objects.EditionContactData.EditedField;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.TTabletContact;
import com.jalveno.concerto.objects.TTabletPersonne;
import com.jalveno.concerto.objects.UIPersonne;

import java.util.List;
import java.util.Vector;

public class FicheFamille extends FragmentActivity {

    /**
     * Holds the pager's pages in display order. A hidden tab has no entry here, so a page's
     * position can differ from its tab's tag.
     */
    private List<Fragment> fragments;
    private PagerAdapter mPagerAdapter;
    private ViewPager pager;
    /**
     * The page fragments read these two fields when they build their views, so both must be set
     * before the adapter is attached in onCreate.
     */
    public TTabletPersonne pers;
    public UIPersonne personne;
    private LinearLayout layoutOnglets;
    private LinearLayout ongletRepresentants;
    private LinearLayout ongletContacts;
    private LinearLayout ongletSante;
    private TextView tvInscrit;
    private TextView tvRepresentants;
    private TextView tvContacts;
    private TextView tvSante;
    /**
     * Name of the screen that opened this one, passed as the extra "From". It only chooses the
     * closing animation.
     */
    private String From;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fiche_famille_pager);

        From = (String) getIntent().getSerializableExtra("From");
        LinearLayout layoutColonne = (LinearLayout) findViewById(R.id.container);
        UIBarreTitre uiBarreTitre = new UIBarreTitre(this);
        // The title bar goes in at index 0, above the rest of the container.
        layoutColonne.addView(uiBarreTitre, 0);

        // With no fiche list loaded, the screen keeps only its empty title bar: no record is
        // fetched and no pages are built.
        if (Session.Liste.Fiches == null)
            return;

        personne = (UIPersonne) getIntent().getSerializableExtra("UIPersonne");

        pers = ConnectionManager.ProcessFicheFamille(getApplicationContext(), personne.idPer, personne.idFam);
        // A record that cannot be loaded closes the screen straight away.
        if (pers == null) {
            finish();
            return;
        }

        uiBarreTitre.setTitle(pers.LibNomUsuelPer + " " + pers.LibPrenomUsuelPer);
        layoutOnglets = (LinearLayout) findViewById(R.id.layoutOnglets);
        ongletRepresentants = (LinearLayout) findViewById(R.id.ongletRepresentants);
        ongletContacts = (LinearLayout) findViewById(R.id.ongletContacts);
        ongletSante = (LinearLayout) findViewById(R.id.ongletSante);

        tvInscrit = (TextView) findViewById(R.id.tvInscrit);
        tvRepresentants = (TextView) findViewById(R.id.tvRepresentants);
        tvContacts = (TextView) findViewById(R.id.tvContacts);
        tvSante = (TextView) findViewById(R.id.tvSante);

        this.fragments = new Vector<Fragment>();
        // L'ordre d'ajout correspond à l'ordre d'affichage
        this.fragments.add(Fragment.instantiate(this, InscritFragment.class.getName()));

        // The representatives page exists when at least one of the two representatives is set.
        // Otherwise its tab is hidden with GONE, which also gives up its space in the row.
        if (pers.Representant1 != null || pers.Representant2 != null) {
            this.fragments.add(Fragment.instantiate(this, RepresentantsFragment.class.getName()));
        } else {
            ongletRepresentants.setVisibility(View.GONE);
        }

        // Contacts must be non-null here. An empty list hides the contacts tab.
        if (pers.Contacts.size() > 0) {
            this.fragments.add(Fragment.instantiate(this, ContactsFragment.class.getName()));
        } else {
            ongletContacts.setVisibility(View.GONE);
        }

        // The first and last pages are always present, so the pager has between two and four
        // pages.
        this.fragments.add(Fragment.instantiate(this, SanteFragment.class.getName()));

        // The weight sum equals the page count, for example 3 when one tab is hidden and 2 when
        // both optional tabs are.
        layoutOnglets.setWeightSum(this.fragments.size());
        this.mPagerAdapter = new FragmentAdapter(super.getSupportFragmentManager(), this.fragments);
        this.pager = (ViewPager) super.findViewById(R.id.fiche_famille_pager);
        this.pager.setAdapter(this.mPagerAdapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tab highlighting follows the selected page, whether it was reached by a swipe or
                // through goToOnglet.
                changeOnglet(position);
            }
        });
    }

    /**
     * The tab's tag (0 to 3) names its fragment class; the page is found by class, as in
     * changeOnglet, because hidden tabs shift the positions of the later pages.
     */
    public void goToOnglet(View view) throws Exception {
        Class<?> c = new Class<?>[] { InscritFragment.class, RepresentantsFragment.class, ContactsFragment.class, SanteFragment.class }[Integer.parseInt(view.getTag().toString())];
        for (int i = 0; i < fragments.size(); i++) if (fragments.get(i).getClass() == c) pager.setCurrentItem(i);
    }

    /**
     * Highlights exactly one tab, the one whose fragment class matches the page at position, and
     * unhighlights the other three. For example, with no representatives the pages are Inscrit,
     * Contacts and Sante, so position 1 highlights tvContacts.
     */
    private void changeOnglet(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment.getClass() == InscritFragment.class) {
            tvInscrit.setBackgroundResource(R.drawable.tab_pressed);
        } else {
            tvInscrit.setBackgroundResource(R.drawable.tab_unpressed);
        }
        if (fragment.getClass() == RepresentantsFragment.class) {
            tvRepresentants.setBackgroundResource(R.drawable.tab_pressed);
        } else {
            tvRepresentants.setBackgroundResource(R.drawable.tab_unpressed);
        }
        if (fragment.getClass() == ContactsFragment.class) {
            tvContacts.setBackgroundResource(R.drawable.tab_pressed);
        } else {
            tvContacts.setBackgroundResource(R.drawable.tab_unpressed);
        }
        if (fragment.getClass() == SanteFragment.class) {
            tvSante.setBackgroundResource(R.drawable.tab_pressed);
        } else {
            tvSante.setBackgroundResource(R.drawable.tab_unpressed);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Going back to FichePointage slides vertically; any other origin slides horizontally.
        if (From.equals("FichePointage")) {
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Handles the result of EditionContact, which supplies newValue, idPer and the field's
        // number as Champ. requestCode is not read.
        if (resultCode == RESULT_OK) {
            String newValue = data.getStringExtra("newValue");
            // A missing idPer reads as -1.
            int idPer = data.getIntExtra("idPer", -1);
            int champ = data.getIntExtra("Champ", 0);

            // Champ values 0 to 5 map to the six phone fields, for example 4 to NumTel2Pro. Any
            // other number falls back to NumTel1Dom.
            EditedField field = EditedField.NumTel1Dom;
            switch (champ) {
                case 0:
                    field = EditedField.NumTel1Dom;
                    break;
                case 1:
                    field = EditedField.NumTel2Dom;
                    break;
                case 2:
                    field = EditedField.NumMobDom;
                    break;
                case 3:
                    field = EditedField.NumTel1Pro;
                    break;
                case 4:
                    field = EditedField.NumTel2Pro;
                    break;
                case 5:
                    field = EditedField.NumMobPro;
                    break;
            }
            // The edited person is matched by IdPer, and each representative is checked
            // separately, so both are updated if both match.
            if (pers.Representant1 != null) {
                if (pers.Representant1.IdPer == idPer)
                    pers.Representant1 = updateContact(pers.Representant1, field, newValue);
            }
            if (pers.Representant2 != null) {
                if (pers.Representant2.IdPer == idPer)
                    pers.Representant2 = updateContact(pers.Representant2, field, newValue);
            }

            // Only the first contact with that IdPer is changed. updateContact changes the object
            // in place and returns it, so the list entry is updated even though the result is only
            // assigned to the local variable.
            for (int i = 0; i < pers.Contacts.size(); i++) {
                TTabletContact contact = pers.Contacts.get(i);
                if (contact.IdPer == idPer) {
                    contact = updateContact(contact, field, newValue);
                    break;
                }
            }

            // Only the representatives and contacts pages are refilled, with the refresh flag set
            // to true.
            for (Fragment frag : fragments) {
                if (frag instanceof RepresentantsFragment) {
                    ((RepresentantsFragment) frag).RemplitFiche(true);
                } else if (frag instanceof ContactsFragment) {
                    ((ContactsFragment) frag).RemplitFiche(true);
                }
            }

            // The session copy is updated as well so the saved file matches the screen: in each
            // fiche of the person, either representative and the first matching contact.
            for (int i = 0; i < Session.Liste.Fiches.size(); i++) {
                // Fiches are matched on the displayed person's idPer, not on the edited idPer; the
                // edited idPer is then looked up inside each matching fiche.
                if (Session.Liste.Fiches.get(i).IdPer == personne.idPer) {
                    if (Session.Liste.Fiches.get(i).Representant1 != null) {
                        if (Session.Liste.Fiches.get(i).Representant1.IdPer == idPer) {
                            Session.Liste.Fiches.get(i).Representant1 = updateContact(Session.Liste.Fiches.get(i).Representant1, field, newValue);
                        }
                    }
                    if (Session.Liste.Fiches.get(i).Representant2 != null) {
                        if (Session.Liste.Fiches.get(i).Representant2.IdPer == idPer) {
                            Session.Liste.Fiches.get(i).Representant2 = updateContact(Session.Liste.Fiches.get(i).Representant2, field, newValue);
                        }
                    }

                    for (int j = 0; j < Session.Liste.Fiches.get(i).Contacts.size(); j++) {
                        TTabletContact contact = Session.Liste.Fiches.get(i).Contacts.get(j);
                        if (contact.IdPer == idPer) {
                            contact = updateContact(contact, field, newValue);
                            break;
                        }
                    }
                }
            }

            // The whole fiche list is written back, to the file whose name is built from the
            // device code and the list's day.
            TTabletPersonne.SaveToXML(this, ListeInscrits.FNameHelper(Session.Config.CodPeriph, Session.Liste.DatJour), Session.Liste.Fiches);

        }
    }

    /**
     * Sets the one phone field chosen by field to newValue on the given object and returns that
     * same object. No copy is made.
     */
    private TTabletContact updateContact(TTabletContact contact, EditedField field, String newValue) {
        switch (field) {
            case NumTel1Dom:
                contact.LibNumTel1Dom = newValue;
                break;
            case NumTel2Dom:
                contact.LibNumTel2Dom = newValue;
                break;
            case NumMobDom:
                contact.LibNumMobDom = newValue;
                break;
            case NumTel1Pro:
                contact.LibNumTel1Pro = newValue;
                break;
            case NumTel2Pro:
                contact.LibNumTel2Pro = newValue;
                break;
            case NumMobPro:
                contact.LibNumMobPro = newValue;
                break;
        }
        return contact;
    }
}
