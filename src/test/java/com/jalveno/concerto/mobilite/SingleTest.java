/*
 * Drives the Single list screen on the demoCom demo list. ouvrir saves a config with the chosen
 * pointing mode and options, launches from Splash, answers the password dialog and waits for the
 * list loaders to finish. lignes forces a layout of the ListView so its rows exist as child views.
 * The tests read names, counts, icons and backgrounds from those rows, tap the photo or the text
 * of a row, and change the transport choice. QRCodeTest reuses ouvrir for its own mode.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TTabletPassage;
import com.jalveno.concerto.objects.UIPersonne;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

/** Single mode list (issue 11 job 4) on demoCom: Louise (two registrations), Arthur MOREAU, Manon FOURNIER, Noah LAMBERT. */
@RunWith(RobolectricTestRunner.class)
public class SingleTest {

	@Before
	public void setUp() {
		AppHost.reset();
	}

	/** demoCom set up earlier on Param, in this pointing mode (0 Single, 1 Multiple, 2 QR) with these options, started from Splash; the main password (any, in demo) is given. */
	static Activity ouvrir(int mode, Consumer<Config> options) {
		AppHost.install();
		// The URL points at port 1 on localhost; the demo code makes no licence or version call
		// anyway.
		AppHost.setUp("demoCom", 1, "http://localhost:1/ws");
		// The config is read, changed and saved before launch, so Splash starts from these
		// options. The callback can also write files first, as the sorting test does.
		Config c = Config.LireConfig(AppHost.app());
		c.ModePointage = mode;
		options.accept(c);
		Config.SauverConfig(AppHost.app(), c);
		Activity a = AppHost.launch(10000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		attendreListe();
		return a;
	}

	static void attendreListe() {
		// Waits while either list loader's static running flag is set. It is also used after a
		// trip change, which reloads the list.
		AppHost.until(() -> !Single.isAlreadyRunning && !Multiple.isAlreadyRunning, 10000);
	}

	/** The list's rows as laid out on screen. */
	static List<View> lignes(Activity a) {
		ListView lv = a.findViewById(R.id.lvMain);
		// The ListView creates child rows only once it is measured and laid out. A 5000 px height
		// leaves room for every row of the four-person list.
		lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 1000, 5000);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) l.add(lv.getChildAt(i));
		return l;
	}

	static String noms(Activity a) {
		StringBuilder b = new StringBuilder();
		// Each name is followed by ';', so one row gives "LAMBERT Noah;" and the whole order can
		// be compared as one string.
		for (View r : lignes(a)) b.append(((TextView) r.findViewById(R.id.NAME_CELL)).getText()).append(';');
		return b.toString();
	}

	static String texte(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listeLigneOuvreFichePointageEtPhotoFicheFamille() {
		Activity a = ouvrir(0, c -> {});
		assertEquals(Single.class, a.getClass());
		assertTrue(AppHost.texts(a.getWindow().getDecorView()).contains("demoCom - " + DateHelper.IntDateToString(Session.DatePointage)));
		assertEquals("4 personnes", texte(a, R.id.btnNbElements));
		assertEquals("Toutes Activités et Unités", texte(a, R.id.txtActUni));
		assertEquals("Tous Trajets", texte(a, R.id.btnSeqArr));
		// sorted by name, then first name
		assertEquals("FOURNIER Manon;LAMBERT Noah;MOREAU Arthur;MOREAU Louise;", noms(a));
		List<View> l = lignes(a);
		String manon = AppHost.texts(l.get(0));
		// The forecast part of the text depends on the current time; prevManon picks it.
		assertTrue(manon, manon.contains("Accueil périscolaire / Arrivée-Départ\nÉlémentaire / CE2\n" + prevManon()));
		assertTrue(AppHost.texts(l.get(2)).contains("Restauration scolaire / Déjeuner\nMaternelle / Grande section\nPrév : 1.0 Déjeuner"));
		assertTrue(AppHost.texts(l.get(3)).contains("Multi-Act / Multi-Uni"));
		// icons: Manon a girl on a diet in shared custody, Louise a contra-indication, Noah a boy with none
		assertEquals(R.drawable.list_fille, shadowOf(l.get(0).findViewById(R.id.imageEnfant).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, l.get(0).findViewById(R.id.pictoRegime).getVisibility());
		assertEquals(View.VISIBLE, l.get(0).findViewById(R.id.pictoGarde).getVisibility());
		assertEquals(View.INVISIBLE, l.get(0).findViewById(R.id.pictoContreIndic).getVisibility());
		assertEquals(View.VISIBLE, l.get(3).findViewById(R.id.pictoContreIndic).getVisibility());
		assertEquals(R.drawable.list_garcon, shadowOf(l.get(1).findViewById(R.id.imageEnfant).getBackground()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, l.get(1).findViewById(R.id.pictoRegime).getVisibility());

		// the text of Arthur's row opens his pointing sheet
		((ViewGroup) l.get(2)).getChildAt(1).performClick();
		Activity fiche = AppHost.next(a, 10000);
		assertEquals(FichePointage.class, fiche.getClass());
		assertTrue(AppHost.texts(fiche.getWindow().getDecorView()).contains("MOREAU Arthur - "));
		// his photo opens his family card
		((ViewGroup) l.get(2)).getChildAt(0).performClick();
		Activity famille = AppHost.next(a, 10000);
		assertEquals(FicheFamille.class, famille.getClass());
		// 1202 is the idPer that Arthur's pointages carry in the sorting test.
		assertEquals(1202, ((UIPersonne) famille.getIntent().getSerializableExtra("UIPersonne")).idPer);
		assertTrue(AppHost.texts(famille.getWindow().getDecorView()).contains("Arthur"));
	}

	/** A stored list whose forecast hours came as "07:30" (TTabletPrev.HasPrevisions reads them so): Manon's row tells the forecast of this hour, or that she has some. */
	@Test
	public void previsionsAuxHeuresAvecDeuxPoints() throws Exception {
		AppHost.install();
		// TAB1 uses files stored for today; the URL is not reached because the list is read from
		// these files.
		AppHost.setUp("TAB1", 0, "http://localhost:1/ws");
		File dossier = new File(Environment.getExternalStorageDirectory(), Session.AppDirectory);
		String jour = "_" + DateHelper.GetCurrentDateAsInt() + ".xml";
		String liste = new String(Files.readAllBytes(Paths.get("src/main/assets/I_demoCom.xml")), StandardCharsets.UTF_8);
		// The regex inserts a colon in four-digit hours after "Drs>". For example, "Drs>0730<"
		// matches with $1 = "Drs>07" and $2 = "30<", giving "Drs>07:30<".
		Files.write(new File(dossier, "I_TAB1" + jour).toPath(), liste.replaceAll("(Drs>\\d\\d)(\\d\\d<)", "$1:$2").getBytes(StandardCharsets.UTF_8));
		// The family file is copied unchanged under TAB1's name for today.
		Files.copy(Paths.get("src/main/assets/F_demoCom.xml"), new File(dossier, "F_TAB1" + jour).toPath());
		Activity a = AppHost.launch(10000);
		attendreListe();
		String manon = AppHost.texts(lignes(a).get(0));
		assertTrue(manon, manon.contains("FOURNIER Manon") && manon.contains("CE2\n" + prevManon()));
	}

	/** Manon's row: her demoCom forecast of this hour (7:30-8:50, 16:30-18:00), or that she has some. */
	static String prevManon() {
		int h = DateHelper.GetCurrentTimeAsInt();
		// Times are HHMM ints. At 16:45, h = 1645 falls in 1630..1800 and gives "Prév :
		// 16:30-18:00". At 12:00 neither range holds, so the result is "Prévisions présentes".
		return h >= 730 && h <= 850 ? "Prév : 7:30-8:50" : h >= 1630 && h <= 1800 ? "Prév : 16:30-18:00" : "Prévisions présentes";
	}

	@Test
	public void choixTrajetArretEtProchain() {
		Activity a = ouvrir(0, c -> {});
		// Ligne 1 - Matin, stop Le Bourg: only Noah boards there
		a.findViewById(R.id.btnSeqArr).performClick();
		AlertDialog choix = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 3 of the choice list is the indented stop Le Bourg under its trip.
		assertEquals("    - Le Bourg", choix.getListView().getAdapter().getItem(3).toString());
		shadowOf(choix).clickOnItem(3);
		attendreListe();
		assertEquals("Ligne 1 - Matin/Le Bourg", texte(a, R.id.btnSeqArr));
		assertEquals("LAMBERT Noah;", noms(a));
		assertTrue(AppHost.texts(lignes(a).get(0)).contains("Ligne 1 - Matin\nLe Bourg → École Jules Ferry"));
		// Choosing the stop also sets the trip id in the session config.
		assertEquals(2, Session.Config.CurrentIdTja);

		// Prochain: the passage leaving now (Ligne 1 - Soir from École Jules Ferry, where all three board)
		for (TTabletPassage p : Session.TransportData.Passages)
			if (p.IdPas == 4) p.HeuDepartPas = DateHelper.GetCurrentTimeAsInt();
		((ViewGroup) a.findViewById(R.id.conteneur_transport)).getChildAt(2).performClick();
		// A condition that is never true, so this simply waits 300 ms before checking for the
		// reload.
		AppHost.until(() -> false, 300);
		attendreListe();
		assertEquals("Ligne 1 - Soir/École Jules Ferry", texte(a, R.id.btnSeqArr));
		assertEquals("LAMBERT Noah;MOREAU Arthur;MOREAU Louise;", noms(a));
	}

	/**
	 * Builds a pointage for today on demoCom with TypConsoTap R and TypRealprevTap P; callers then
	 * set the count or the transport fields.
	 */
	static TabletPointage pointage(int idPer, int idIns, int idUni) {
		TabletPointage p = new TabletPointage();
		p.CodPeriphTap = "demoCom";
		p.DatConsoTap = DateHelper.GetCurrentDateAsInt();
		p.IdPer = idPer;
		p.IdIns = idIns;
		p.IdUni = idUni;
		p.TypConsoTap = "R";
		p.TypRealprevTap = "P";
		return p;
	}

	@Test
	public void triParClassePuisPrenomEtLignesPointeesGrisees() {
		Activity a = ouvrir(0, c -> {
			c.TriParClasses = true;
			c.TriPrenom = true;
			// stored earlier today: Arthur's lunch, and Noah boarded the bus (not yet off)
			Vector<TabletPointage> p = new Vector<TabletPointage>();
			p.add(pointage(1202, 2203, 11));
			p.get(0).NbConsoTap = 1;
			p.add(pointage(1204, -1, -1));
			p.get(1).IdTjs = 1;
			p.get(1).IdPasMontee = 2;
			// Saved under today's pointages name inside the config callback, before launch, so the
			// list finds it when it loads.
			TabletPointage.SaveToXML(AppHost.app(), ListePointages.NameHelper("demoCom", DateHelper.GetCurrentDateAsInt()), p);
		});
		// With both sorts on, rows go by class and show the first name first.
		assertEquals("Louise MOREAU;Manon FOURNIER;Noah LAMBERT;Arthur MOREAU;", noms(a));
		assertEquals("4 personnes (1 pointés)", texte(a, R.id.btnNbElements));
		List<View> l = lignes(a);
		assertEquals(R.drawable.list_fiche, shadowOf(l.get(0).getBackground()).getCreatedFromResId());
		// Rows 2 and 3 are Noah and Arthur, the two persons with stored pointages; Louise's row
		// keeps the plain background.
		assertEquals(R.drawable.list_fichep, shadowOf(l.get(2).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.list_fichep, shadowOf(l.get(3).getBackground()).getCreatedFromResId());
	}

	@Test
	public void pointageInterditSansActiviteNiUniteChoisie() {
		Activity a = ouvrir(0, c -> {
			c.InterdirePointageToutesActivites = true;
			c.InterdirePointageToutesUnites = true;
		});
		((ViewGroup) lignes(a).get(0)).getChildAt(1).performClick();
		assertEquals("Veuillez choisir une activité et une unité pour pouvoir pointer", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
