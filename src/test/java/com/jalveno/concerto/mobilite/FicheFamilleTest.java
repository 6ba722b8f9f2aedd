/*
 * Robolectric tests that open a child's family card the way a user would. listeDemo starts the app
 * and clears the main password dialog, fiche taps the child's photo, onglet switches the card's
 * page, numero opens a number's dialog and bouton presses one of its buttons; each test calls them
 * in that order. The AppelProtege shadow is installed through @Config, so an ACTION_CALL started
 * without CALL_PHONE throws, as on a device, and the permission request path runs. Some tests
 * change Session.Liste.Fiches after the list loads and before the card opens, so the card is built
 * from the changed data.
 */
package com.jalveno.concerto.mobilite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import com.jalveno.concerto.objects.EditionContactData;
import com.jalveno.concerto.objects.TTabletPersonne;

import server.StandIn;

/** Job 9: the family card, opened from a Single row's photo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FicheFamilleTest.AppelProtege.class)
public class FicheFamilleTest extends WithStandIn {
	/** Android's rule that Robolectric leaves out: ACTION_CALL without CALL_PHONE throws a SecurityException. */
	@Implements(Instrumentation.class)
	public static class AppelProtege extends ShadowInstrumentation {
		/**
		 * Replaces Instrumentation's activity start for every start in these tests. Only an
		 * ACTION_CALL intent whose caller lacks CALL_PHONE is stopped; any other start goes on to
		 * ShadowInstrumentation, so getNextStartedActivity still records it.
		 */
		@Implementation
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
			// The check asks the calling Context, so granting CALL_PHONE on the application (as
			// the dialling test does) lets the next call through.
			if (Intent.ACTION_CALL.equals(intent.getAction()) && who.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("Permission Denial: CALL_PHONE");
			return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
		}
	}

	/** The demo code's list in Single, after the main password (any input in demo). */
	static Single listeDemo(StandIn s) {
		// The settings are written before launch, so the first activity already sees the demo code
		// and the server address.
		AppHost.setUp("demoCom", 1, s.url());
		// The cast holds only if the launched activity is Single, which fails the test otherwise.
		Single single = (Single) AppHost.launch(20000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView lv = single.findViewById(R.id.lvMain);
		// The wait lasts up to 10 s and succeeds only once the adapter is set and holds exactly
		// four rows, so a list still loading or with a different count fails here.
		assertTrue(AppHost.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4, 10000));
		return single;
	}

	/** Taps the photo of that child's row, as the list draws it, and returns the card it opens. */
	static FicheFamille fiche(Single single, String nom) {
		ListView lv = single.findViewById(R.id.lvMain);
		// Walks adapter positions rather than laid-out children, and getView with a null
		// convertView builds a fresh row, so a child whose row is off screen is still found.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (AppHost.texts(row).contains(nom)) {
				row.findViewById(R.id.imageEnfant).performClick();
				// AppHost.next gives the activity started from single within 10 s, expected to be
				// the card.
				return (FicheFamille) AppHost.next(single, 10000);
			}
		}
		// Reached only when no row's text contains the name.
		throw new AssertionError(nom + " absent de la liste");
	}

	/** Taps a tab and returns the page the card then shows. */
	static Fragment onglet(FicheFamille fiche, int idOnglet) {
		fiche.findViewById(idOnglet).performClick();
		// The condition is already true, so this only gives the main looper a turn, letting the
		// tab tap settle before the pager's current item is read.
		AppHost.until(() -> true, 0);
		ViewPager pager = fiche.findViewById(R.id.fiche_famille_pager);
		// The page is taken from the adapter at the pager's current position, so the returned
		// fragment is the one the tab selected.
		return ((FragmentAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
	}

	/** Taps a phone number of the page and returns the Appeler / Modifier / Annuler dialog. */
	static AlertDialog numero(Fragment page, int idNumero) {
		page.getView().findViewById(idNumero).performClick();
		// The cast takes whatever dialog was shown last, so a tap that opens no dialog yields an
		// earlier one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
	static void bouton(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppHost.until(() -> true, 0);
	}

	@Test
	public void lesQuatreOngletsMontrentLaFiche() {
		FicheFamille fiche = fiche(listeDemo(s), "MOREAU Louise");
		// The card's text must begin with the menu, the child's name, then the four tab labels in
		// this order.
		assertTrue(AppHost.texts(fiche.findViewById(R.id.container)).startsWith("Menu\nMOREAU Louise\nInscriptions\nReprésentants\nContacts\nSanté\n"));
		String inscrit = AppHost.texts(onglet(fiche, R.id.tvInscrit).getView());
		// Each expected piece is also the assertion message, so a failure names the missing text.
		for (String t : new String[] { "08/07/2017 (", "Élémentaire", "2 chemin des Vignes 69000 Lyon", "F301", "RESTAURATION SCOLAIRE", "I2201",
				"ACCUEIL PÉRISCOLAIRE", "I2202", "CE2", "Ligne 1 - Matin : \n- Montée : Mairie à 7:45\n- Descente : École Jules Ferry à 8:10" })
			assertTrue(t, inscrit.contains(t));
		Fragment page = onglet(fiche, R.id.tvRepresentants);
		assertTrue(page instanceof RepresentantsFragment);
		// Both representatives are compared in full, and only the second has a work number besides
		// the mobile.
		assertEquals("MOREAU Paul (Père)\nÀ prévenir en cas d'urgence\nMobile :\n06 39 98 02 01\n"
				+ "MOREAU Élise (Mère)\nÀ prévenir en cas d'urgence\nMobile :\n06 39 98 02 02\nTravail :\n01 99 00 02 02\n", AppHost.texts(page.getView()));
		page = onglet(fiche, R.id.tvContacts);
		assertTrue(page instanceof ContactsFragment);
		assertTrue(AppHost.texts(page.getView()).startsWith("MOREAU Jean (Grand-père)\nÀ prévenir en cas d'urgence\nDomicile :\n01 99 00 02 03\nAutorisations"));
		page = onglet(fiche, R.id.tvSante);
		assertTrue(page instanceof SanteFragment);
		String sante = AppHost.texts(page.getView());
		assertTrue(sante.contains("Pas d'activité sportive intense"));
		// The health page shows its note but must not contain the eating habits heading.
		assertFalse(sante.contains("Habitudes alimentaires"));
	}

	@Test
	public void unNumeroSeComposeApresLaPermissionOuSeModifie() {
		Single single = listeDemo(s);
		// Person 1201's second representative gets an international mobile before the card opens,
		// so the card and its dialog read the changed value.
		for (TTabletPersonne f : Session.Liste.Fiches)
			if (f.IdPer == 1201) f.Representant2.LibNumMobDom = "+33 6 39 98 02 02";
		FicheFamille fiche = fiche(single, "MOREAU Louise");
		Fragment page = onglet(fiche, R.id.tvRepresentants);
		AlertDialog d = numero(page, R.id.txtNumMobDom);
		// The dialog message is the representative's name, then the number's label with the number
		// as shown.
		assertEquals("MOREAU Paul\nMobile (06 39 98 02 01)", shadowOf(d).getMessage().toString());
		// first call: Android refuses it, the app asks for the permission; the user grants it and taps again
		bouton(d, AlertDialog.BUTTON_POSITIVE);
		ShadowActivity sf = shadowOf(fiche);
		// Robolectric records the permission request as a started activity with this action; the
		// request asks only for CALL_PHONE, with request code 103.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", sf.getNextStartedActivity().getAction());
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, sf.getLastRequestedPermission().requestedPermissions);
		assertEquals(103, sf.getLastRequestedPermission().requestCode);
		shadowOf(fiche.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The dialog is reopened and Appeler pressed again; this time the shadow lets the call
		// start.
		bouton(numero(page, R.id.txtNumMobDom), AlertDialog.BUTTON_POSITIVE);
		Intent appel = sf.getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, appel.getAction());
		// The dialled URI drops the spaces: "06 39 98 02 01" becomes "tel:0639980201".
		assertEquals("tel:0639980201", appel.getDataString());
		// an international number keeps its plus, shown and dialled
		View elise = ((ViewGroup) page.getView().findViewById(R.id.layoutRepresentants)).getChildAt(1);
		elise.findViewById(R.id.txtNumMobDom).performClick();
		bouton((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// "+33 6 39 98 02 02" is dialled as "tel:+33639980202", with the plus kept and the spaces
		// dropped.
		assertEquals("tel:+33639980202", sf.getNextStartedActivity().getDataString());
		// Modifier opens the contact editing for that number
		bouton(numero(page, R.id.txtNumMobDom), AlertDialog.BUTTON_NEUTRAL);
		Intent edition = sf.getNextStartedActivity();
		assertEquals("com.jalveno.concerto.mobilite.EditionContact", edition.getAction());
		EditionContactData data = (EditionContactData) edition.getSerializableExtra("Contact");
		// The editing intent carries idPer 3201 and marks NumMobDom as the field to edit.
		assertEquals(3201, data.idPer);
		assertEquals(EditionContactData.EditedField.NumMobDom, data.Champ);
	}

	@Test
	public void unOngletVideEstCacheEtChaqueOngletOuvreSaPage() {
		Single single = listeDemo(s);
		for (TTabletPersonne f : Session.Liste.Fiches)
			if (f.IdPer == 1201) f.Representant1 = f.Representant2 = null;
		FicheFamille fiche = fiche(single, "MOREAU Louise");
		assertEquals(View.GONE, fiche.findViewById(R.id.ongletRepresentants).getVisibility());
		// With that tab gone, each remaining tab still opens its own fragment, checked in an order
		// different from the tab order.
		assertTrue(onglet(fiche, R.id.tvContacts) instanceof ContactsFragment);
		assertTrue(onglet(fiche, R.id.tvSante) instanceof SanteFragment);
		assertTrue(onglet(fiche, R.id.tvInscrit) instanceof InscritFragment);
	}
}
