/*
 * Robolectric tests of the pointing sheet, on a tall screen so the list lays out every row as a
 * child view, which row relies on. list writes the pointing mode and any other settings to Config
 * before launch, then clears the password dialog. sheet taps a child in Single and waits for the
 * sheet to fill. click, unit, views and pickTime drive the sheet by its texts and time pickers,
 * and saved reads back the day's pointage file, so each assertion checks what Valider stored.
 * Several tests edit Session data (capacities, units, exclusions, sent flags) between list and
 * sheet, so the next sheet is built from it.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneDebut;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneDouble;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHBorneFin;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocHClassic;
import com.jalveno.concerto.mobilite.usercontrols.UIBlocUnitaire;
import com.jalveno.concerto.mobilite.usercontrols.UILigneResume;
import com.jalveno.concerto.objects.TTabletCapacite;
import com.jalveno.concerto.objects.TTabletInscrit;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletLibelle;
import com.jalveno.concerto.objects.TTabletUniteExcl;
import com.jalveno.concerto.objects.TabletPointage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** Job 7: the pointing sheet, opened from Single (one child) or Multiple (several), on the demo lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class FichePointageTest extends WithStandIn {
	/** One child: exclusive meals warn, then Valider stores the meal, the hour and the boarding in the day's P_ file. */
	@Test
	public void oneChildSheetSavesPointagesToDayFile() {
		// Louise's sheet in Single mode on demoCom, with the settings left as read.
		FichePointage f = sheet(list("demoCom", 0, c -> {}), "MOREAU Louise");
		String shown = AppHost.texts(f.llMain);
		assertTrue(shown, shown.contains("Aucun pointage"));
		assertTrue(shown, shown.contains("Ligne 1 - Matin"));
		// Two unit blocks, and opening the sheet has already warned that they are exclusive.
		List<UIBlocUnitaire> unites = views(f.llMain, UIBlocUnitaire.class);
		assertEquals(2, unites.size());
		assertEquals("Attention, ces unités sont exclusives.", ShadowToast.getTextOfLatestToast());
		click(f, "Valider");
		// Valider first shows a confirmation dialog for the exclusive units, and its negative
		// button keeps the sheet open.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		button(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Toggling the real box of the meat-free lunch lets the next Valider save without the
		// dialog.
		unit(f, "DÉJEUNER SANS VIANDE").findViewById(R.id.chkReal).performClick();
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		assertEquals("Pointages enregistrés", ShadowToast.getTextOfLatestToast());
		Vector<TabletPointage> p = saved();
		// Three records are stored: unit 11 as a real meal ("R"), an entry with IdUni -1 for
		// inscription 2202, and the trip 1 boarding at stop 1.
		assertEquals(3, p.size());
		assertEquals(11, p.get(0).IdUni);
		assertEquals("R", p.get(0).TypConsoTap);
		assertEquals(-1, p.get(1).IdUni);
		assertEquals(2202, p.get(1).IdIns);
		assertEquals(1, p.get(2).IdTjs);
		assertEquals(1, p.get(2).IdPasMontee);
	}

	/** Several children (Multiple): one block per activity/unit/place; an unticked unit is stored for nobody. */
	@Test
	public void severalChildrenShareOneBlockPerUnit() {
		Multiple m = (Multiple) list("demoCom", 1, c -> {});
		for (String nom : new String[] { "MOREAU Arthur", "MOREAU Louise" })
			row(m, nom).findViewById(R.id.CHKPOINTAGE).performClick();
		click(m, "Pointer");
		FichePointage f = (FichePointage) AppHost.next(m, 10000);
		assertTrue(AppHost.texts(f.getWindow().getDecorView()).contains("Sélection multiple (2 pers)"));
		assertEquals(2, views(f.llMain, UIBlocUnitaire.class).size());
		// The lunch block's real box is toggled, so the meal is saved for neither child.
		unit(f, "DÉJEUNER /").findViewById(R.id.chkReal).performClick();
		f.findViewById(R.id.chkMontee).performClick();
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		// Records are counted over both children: none for unit 11 and one trip 1 record each,
		// giving 0 and 2.
		int repas = 0, transports = 0;
		for (TabletPointage p : saved()) {
			if (p.IdUni == 11) repas++;
			if (p.IdTjs == 1) transports++;
		}
		assertEquals(0, repas);
		assertEquals(2, transports);
	}

	/** The messages for nothing entered (a time cleared by a long press) and for a start not before the end (time picker). */
	@Test
	public void validerRefusesEmptyAndReversedTimes() {
		FichePointage f = sheet(list("demoCreche", 0, c -> {}), "DUBOIS Jade");
		UIBlocHClassic b = views(f.llMain, UIBlocHClassic.class).get(0);
		TextView arrivee = b.findViewById(R.id.txtArrivee);
		// A long press clears the arrival to "__:__", so Valider finds nothing to send.
		arrivee.performLongClick();
		assertEquals("__:__", arrivee.getText().toString());
		click(f, "Valider");
		assertEquals("Aucun pointage à envoyer.", ShadowToast.getTextOfLatestToast());
		pickTime(arrivee, 10, 15);
		assertEquals("10:15", arrivee.getText().toString());
		// Once txtArrDep is tapped, a 9:00 departure after a 10:15 arrival is refused and the
		// sheet stays open.
		b.findViewById(R.id.txtArrDep).performClick();
		pickTime(b.findViewById(R.id.txtDepart), 9, 0);
		click(f, "Valider");
		assertEquals("Veuillez vérifier votre saisie.", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		pickTime(b.findViewById(R.id.txtDepart), 17, 30);
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		// Times are stored as HHMM without the colon: 10:15 becomes "1015" and 17:30 becomes
		// "1730".
		assertEquals("1015", saved().get(0).HeuDebTap);
		assertEquals("1730", saved().get(0).HeuFinTap);
	}

	/** The capacity around the current time chooses the hour block; its picked time becomes the pointage's time. */
	@Test
	public void hourBlockKindFollowsCapacity() {
		// Hour refining is switched on before launch; the same Single activity then serves all
		// four rounds.
		Activity single = list("demoCreche", 0, c -> c.AffinerPointageHeure = true);
		// Each pair gives OnBornedebCct and OnBornefinCct for the round of the same index in
		// kinds: N/N classic, O/N start bound, N/O end bound, O/O both.
		String[][] bornes = { { "N", "N" }, { "O", "N" }, { "N", "O" }, { "O", "O" } };
		Class<?>[] kinds = { UIBlocHClassic.class, UIBlocHBorneDebut.class, UIBlocHBorneFin.class, UIBlocHBorneDouble.class };
		for (int k = 0; k < 4; k++) {
			// Only Jade's first capacity is kept, stretched over 0000 to 2359, so it covers the
			// current time whatever the clock says.
			TTabletCapacite c = jade().Capacites.get(0);
			jade().Capacites.setSize(1);
			c.HeuDebutCct = "0000";
			c.HeuFinCct = "2359";
			c.OnBornedebCct = bornes[k][0];
			c.OnBornefinCct = bornes[k][1];
			FichePointage f = sheet(single, "DUBOIS Jade");
			View bloc = views(f.llMain, View.class).stream().filter(kinds[k]::isInstance).findFirst().get();
			// The classic block takes its time in txtArrivee and the others in txtPointage. Minute
			// 1+k differs per round: k=2 picks 10:03 and expects "1003".
			pickTime(bloc.findViewById(k == 0 ? R.id.txtArrivee : R.id.txtPointage), 10, 1 + k);
			click(f, "Valider");
			assertTrue(AppHost.until(f::isFinishing, 10000));
			// Earlier rounds' records stay in the file, so this round's record is the last one.
			TabletPointage p = saved().lastElement();
			// The classic block fills HeuDebTap, and the bounded blocks fill HeuPsoTap.
			assertEquals("100" + (1 + k), k == 0 ? p.HeuDebTap : p.HeuPsoTap);
		}
	}

	/** Absence goes through the motif dialog: a motif gives J with its id. */
	@Test
	public void absenceTakesMotif() {
		// Absence entry is enabled, so the absence box opens the motif dialog.
		FichePointage f = sheet(list("demoCreche", 0, c -> c.AutoriserSaisieAbs = true), "DUBOIS Jade");
		views(f.llMain, UIBlocHClassic.class).get(0).findViewById(R.id.chkAbs).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView motifs = d.getListView();
		assertEquals("Aucun motif", motifs.getAdapter().getItem(0));
		assertEquals("Maladie", motifs.getAdapter().getItem(1));
		// Position 1, "Maladie", is picked and then confirmed.
		motifs.performItemClick(null, 1, 1);
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition never holds, so this waits the full 300 ms for the dialog's result to
		// reach the sheet.
		AppHost.until(() -> false, 300);
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		assertEquals("J", saved().get(0).TypConsoTap);
		// The chosen motif is stored as IdMot 2 on an absence record of type "J".
		assertEquals(2, saved().get(0).IdMot);
	}

	/** "Basculer prévisions" turns each forecast into a realised pointage (hours fitted to the bounded capacities);
	 *  the summary then lists them, deletes an unsent one (file and exclusive group freed) and keeps a sent one. */
	@Test
	public void basculerThenSummaryDeletesUnsentOnly() {
		Activity single = list("demoCom", 0, c -> {});
		FichePointage f = sheet(single, "MOREAU Louise");
		click(f, "Basculer les prévisions en réalisé");
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(f::isFinishing, 10000));
		Vector<TabletPointage> p = saved();
		// Each forecast becomes one record: the meal with one consumption, and two hours fitted to
		// the bounded capacities, 0730 and 1800.
		assertEquals(3, p.size());
		assertEquals(11, p.get(0).IdUni);
		assertEquals(1.0, p.get(0).NbConsoTap, 0);
		assertEquals("0730", p.get(1).HeuPsoTap);
		assertEquals("1800", p.get(2).HeuPsoTap);
		// The second record is marked sent in Session before the sheet is reopened, so the summary
		// treats it as sent.
		Session.Pointages.Data.get(1).SentToWS = true;
		FichePointage f2 = sheet(single, "MOREAU Louise");
		List<UILigneResume> lignes = views(f2.llMain, UILigneResume.class);
		assertEquals(3, lignes.size());
		// While the lunch record exists, the exclusive meat-free unit's forecast box is disabled.
		assertFalse(unit(f2, "DÉJEUNER SANS VIANDE").findViewById(R.id.chkPrev).isEnabled());
		lignes.get(1).findViewById(R.id.imgSuppr).performClick();
		// Deleting the sent record only shows a message that begins "Ce pointage a été envoyé",
		// and nothing is removed.
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Ce pointage a été envoyé"));
		// The first line is unsent; confirming deletes it from the file and frees the exclusive
		// group, which re-enables the box.
		lignes.get(0).findViewById(R.id.imgSuppr).performClick();
		button(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.until(() -> unit(f2, "DÉJEUNER SANS VIANDE").findViewById(R.id.chkPrev).isEnabled(), 5000));
		assertEquals(2, saved().size());
		// Two records remain, and the first is now the IdUni -1 entry.
		assertEquals(-1, saved().get(0).IdUni);
	}

	/** Three units of one exclusive group beside a unit outside it: each unit shows once, and the group still asks for
	 *  confirmation at Valider after a second real box is ticked again. */
	@Test
	public void exclusiveGroupOfThreeBesideAnIndividualUnit() {
		Activity single = list("demoCom", 0, c -> {});
		String[] libelles = { "Déjeuner froid", "Déjeuner bio" };
		// Units 13 and 14 are added to inscription 2201 with one consumption at most, each with a
		// "UNI" label so its block has a title.
		for (int k = 0; k < 2; k++) {
			TTabletInscrunite u = new TTabletInscrunite();
			u.Inscription = louise();
			u.IdUni = 13 + k;
			u.NbMaxconsoUna = 1;
			louise().Inscrunites.add(u);
			TTabletLibelle l = new TTabletLibelle();
			l.TypTable = "UNI";
			l.IdRec = u.IdUni;
			l.LibRec = libelles[k];
			TTabletInscrit.Libelles.add(l);
		}
		// Registered in Session.Liste.UnitesExcl before the sheet opens, so the sheet builds its
		// exclusive groups with this entry.
		Session.Liste.UnitesExcl.add(new TTabletUniteExcl(1, 1, 13));
		FichePointage f = sheet(single, "MOREAU Louise");
		// Four blocks: the two demo units plus 13 and 14, none repeated.
		assertEquals(4, views(f.llMain, UIBlocUnitaire.class).size());
		View sansViande = unit(f, "DÉJEUNER SANS VIANDE").findViewById(R.id.chkReal);
		// Two clicks leave the box as it was, and the exclusive group must still ask at Valider.
		sansViande.performClick();
		sansViande.performClick();
		click(f, "Valider");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Back from a child's sheet while the list shows one activity only (so the sheet looks the day's pointages up
	 *  again): the list is told to refresh. */
	@Test
	public void backWithFiltersReturnsOk() {
		FichePointage f = sheet(list("demoCreche", 0, c -> {}), "DUBOIS Jade");
		// Going back from a sheet opened while the list shows one activity ends it with RESULT_OK.
		f.onBackPressed();
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
	}

	/** One child's transport: a second boarding is refused; alighting further on completes the trip. */
	@Test
	public void transportRefusesSecondBoardingThenCompletesTrip() {
		// Realised entry is switched off, so Valider stores only the transport.
		Activity single = list("demoCom", 0, c -> { c.AutoriserSaisieReal = false; });
		FichePointage f = sheet(single, "MOREAU Louise");
		click(f, "Valider");
		assertTrue(AppHost.until(f::isFinishing, 10000));
		FichePointage f2 = sheet(single, "MOREAU Louise");
		click(f2, "Valider");
		// The second sheet's Valider would board again, and it is refused with this toast.
		assertEquals("La personne est déjà montée sans descendre.", ShadowToast.getTextOfLatestToast());
		android.widget.Spinner arrets = f2.findViewById(R.id.spArrets);
		// Stop position 2 is chosen; the wait gives the alighting box time to tick itself.
		arrets.setSelection(2);
		AppHost.until(() -> ((CheckBox) f2.findViewById(R.id.chkDescente)).isChecked(), 5000);
		click(f2, "Valider");
		assertTrue(AppHost.until(f2::isFinishing, 10000));
		// The trip stays one record: boarding at stop 1, alighting at stop 3, stored with type
		// "P".
		assertEquals(1, saved().size());
		assertEquals(1, saved().get(0).IdPasMontee);
		assertEquals(3, saved().get(0).IdPasDescente);
		assertEquals("P", saved().get(0).TypRealprevTap);
	}

	// --- the app as a user drives it

	/** Starts the app on a demo code in this mode of pointing (0 Single, 1 Multiple), past the main password. */
	Activity list(String code, int modePointage, Consumer<com.jalveno.concerto.objects.Config> settings) {
		AppHost.setUp(code, 0, s.url());
		// The config is read, changed and saved before launch, so the first activity starts with
		// these settings.
		com.jalveno.concerto.objects.Config c = com.jalveno.concerto.objects.Config.LireConfig(AppHost.app());
		c.ModePointage = modePointage;
		settings.accept(c);
		com.jalveno.concerto.objects.Config.SauverConfig(AppHost.app(), c);
		Activity a = AppHost.launch(20000);
		// The password dialog is pressed only when the session is not yet logged in.
		if (!Session.logged) button(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView lv = a.findViewById(R.id.lvMain);
		// The wait passes once the list has laid out at least one row.
		assertTrue(AppHost.until(() -> lv.getChildCount() > 0, 10000));
		return a;
	}

	/** Taps the child's name in Single and returns the sheet it opens. */
	static FichePointage sheet(Activity single, String nom) {
		((View) row(single, nom).findViewById(R.id.NAME_CELL).getParent().getParent()).performClick();
		// The tap goes to the grandparent of NAME_CELL rather than to the cell itself.
		FichePointage f = (FichePointage) AppHost.next(single, 10000);
		// The wait ends once the sheet has built blocks, and the fixed 300 ms that follows lets
		// posted work such as toasts run.
		AppHost.until(() -> f.llMain.getChildCount() > 0, 5000);
		AppHost.until(() -> false, 300);
		return f;
	}

	/**
	 * Looks only at laid-out children, after waiting up to 5 s for the name to appear anywhere in
	 * the list; on failure the message shows the whole list text.
	 */
	static View row(Activity a, String nom) {
		ListView lv = a.findViewById(R.id.lvMain);
		AppHost.until(() -> AppHost.texts(lv).contains(nom), 5000);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (AppHost.texts(lv.getChildAt(i)).contains(nom)) return lv.getChildAt(i);
		throw new AssertionError(nom + " not in " + AppHost.texts(lv));
	}

	/**
	 * Matches when the block's activity text contains the label, so a prefix such as "DÉJEUNER /"
	 * is enough; the first match in tree order wins.
	 */
	static UIBlocUnitaire unit(FichePointage f, String libelle) {
		for (UIBlocUnitaire u : views(f.llMain, UIBlocUnitaire.class))
			if (((TextView) u.findViewById(R.id.txtActivite)).getText().toString().contains(libelle)) return u;
		throw new AssertionError(libelle);
	}

	/**
	 * Louise is found by inscription id 2201; the result is null if she is absent.
	 */
	static TTabletInscrit louise() {
		for (TTabletInscrit i : Session.Liste.Inscriptions) if (i.IdIns == 2201) return i;
		return null;
	}

	/**
	 * Jade is found by person id 1101, which returns her first inscription.
	 */
	static TTabletInscrit jade() {
		for (TTabletInscrit i : Session.Liste.Inscriptions) if (i.IdPer == 1101) return i;
		return null;
	}

	/**
	 * Clicks the first TextView, buttons included, whose text equals texte exactly, then waits 100
	 * ms.
	 */
	static void click(Activity a, String texte) {
		for (TextView v : views(a.getWindow().getDecorView(), TextView.class))
			if (texte.equals(v.getText().toString())) { v.performClick(); AppHost.until(() -> false, 100); return; }
		throw new AssertionError(texte);
	}

	static View button(int which) {
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
	}

	/**
	 * Opens the field's time picker, sets the time and confirms; the field then shows it as HH:MM.
	 */
	static void pickTime(View champ, int h, int m) {
		champ.performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static Vector<TabletPointage> saved() {
		// The file is named after Session.Pointages.Name, so it is the same day file that the
		// sheet writes.
		return TabletPointage.ReadFromXML(AppHost.app(), Session.Pointages.Name + ".xml");
	}

	/**
	 * Depth-first and includes v itself, so index 0 is the first match in layout order.
	 */
	static <T extends View> List<T> views(View v, Class<T> c) {
		List<T> l = new ArrayList<T>();
		if (c.isInstance(v)) l.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(views(((ViewGroup) v).getChildAt(i), c));
		return l;
	}
}
