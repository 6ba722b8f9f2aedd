/*
 * Finds the registration list files kept in Session.AppDirectory and describes each one by its
 * device code and its year*10000+month*100+day number, both taken from a name of the form
 * I_<code>_<day>.xml. GetListes scans these files and sorts them newest first, and the per-code
 * overload filters that result. Clean uses the filter for each profile to delete old I_ files
 * together with their matching F_ files. INameHelper and FNameHelper build both names from the
 * same code and day, and ExisteListe counts a list as present only when both files exist.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.FileHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

public class ListeInscrits {
	public Vector<TTabletInscrit> Inscriptions;
	public Vector<TTabletTransport> Transports;
	public Vector<TTabletUniteExcl> UnitesExcl;
	public Vector<TTabletPersonne> Fiches;
	public Vector<TTabletMotif> Motifs;
	public String Name;
	public String CodPeriph;
	public int DatJour;
	
	/**
	 * Leaves every field at its default value, so all collections are null until assigned.
	 */
	public ListeInscrits() {
		;
	}
	
	/**
	 * Starts four of the five collections empty; Fiches is not created here.
	 */
	public ListeInscrits(String name, String codPeriph, int datJour) {
		CodPeriph = codPeriph;
		DatJour = datJour;
		Name = name;
		Inscriptions = new Vector<TTabletInscrit>();
		Transports = new Vector<TTabletTransport>();
		UnitesExcl = new Vector<TTabletUniteExcl>();
		Motifs = new Vector<TTabletMotif>();
	}
	
	public TTabletLibelle GetLibelleFromId(String type, int id) {
		// Looks up the static TTabletInscrit.Libelles, so the result does not depend on this
		// list's own data.
		return TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, type, id);
	}
	
	/**
	 * Scans every I_*.xml file and takes the device code and date from its name. The result is
	 * sorted newest first. A file whose name holds no numeric date after the code is skipped.
	 */
	public static Vector <ListeInscrits> GetListes() {
		String st;
		Vector<ListeInscrits> result=new Vector<ListeInscrits>();
		String codPeriph;
		int datJour;
		int datUndersc;
		String name;
		
		try {
			Vector<String> files = FileHelper.ListFiles(Session.AppDirectory, "I_", ".xml");
			for (int i = 0; i < files.size(); i++) {
				st = files.get(i);
				// Drops the four-character .xml suffix that the listing was filtered on.
				st = st.substring(0, st.length() - 4);
				// A demo file name carries no day, so today's day number is appended and a demo
				// list always reads as current.
				if (st.startsWith("I_demo"))
					st = st + "_" + DateHelper.GetCurrentDateAsInt();
				// Searching from index 2 skips the I_ prefix: for I_T1_7 the underscore is at 4,
				// so the code is T1 and the day is 7. A code holding an underscore fails the digit
				// test below and is skipped.
				datUndersc = st.indexOf("_", 2);
				// At most nine digits keeps parseInt within int range.
				if (datUndersc == -1 || !st.substring(datUndersc + 1).matches("\\d{1,9}"))
					continue;
				codPeriph = st.substring(2, datUndersc);
				name = st;
				datJour = Integer.parseInt(st.substring(datUndersc + 1, st.length()));
				result.add(new ListeInscrits(name, codPeriph, datJour));
			}
			
			Collections.sort(result, new ListeInscritsComparator());
		} catch (Exception e) {
			// Any failure ends the scan and returns the entries gathered so far, possibly
			// unsorted.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The code must match exactly, and each call lists the directory again.
	 */
	public static Vector <ListeInscrits> GetListes(String codPeriph) {
		Vector<ListeInscrits> result=new Vector<ListeInscrits>();
		Vector<ListeInscrits> listes=GetListes();

		for (int i=0; i<listes.size(); i++) {
			if (listes.get(i).CodPeriph.equals(codPeriph)) {
				result.add(listes.get(i));
			}
		}

		return result;
	}
	
	public static boolean ExisteListe(String codPeriph, int date) {
		String iFileName = INameHelper(codPeriph, date);
		String fFileName = FNameHelper(codPeriph, date);
		return FileHelper.FileExists(Session.AppDirectory, iFileName) && FileHelper.FileExists(Session.AppDirectory, fFileName);
	}

	public static void Clean(Context context, int days) {
		File root=Environment.getExternalStorageDirectory();

		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DATE, -days);
		// The cutoff uses the same number form as DatJour, so a plain int comparison orders by
		// calendar day.
		int date=cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DATE);

		Vector<Profil> profiles=Profil.ReadFromXML(context, false);
		for (int i=0; i<profiles.size(); i++) {
			Profil profile=profiles.get(i);

			Vector<ListeInscrits> listes = ListeInscrits.GetListes(profile.CodPeriph);
			Collections.sort(listes, new ListeInscritsComparator());
			for (int j=0; j<listes.size(); j++) {
				ListeInscrits liste=listes.get(j);
				// Only lists strictly older than the cutoff are deleted; a list from exactly that
				// many days ago is kept.
				if (liste.DatJour<date) {
					String iFileName = ListeInscrits.INameHelper(profile.CodPeriph, liste.DatJour);
					String fFileName = ListeInscrits.FNameHelper(profile.CodPeriph, liste.DatJour);

					(new File(root.getAbsolutePath()+Session.AppDirectory+"/"+iFileName)).delete();
					(new File(root.getAbsolutePath()+Session.AppDirectory+"/"+fFileName)).delete();
				}
			}
		}
	}

	public static String INameHelper(String codPeriph, int date) {
		// A zero date drops the day suffix: code T1 gives I_T1.xml, and day 7 gives I_T1_7.xml.
		return "I_"+codPeriph+(date==0?"":"_"+String.valueOf(date))+".xml";
	}

	public static String FNameHelper(String codPeriph, int date) {
		return "F_"+codPeriph+(date==0?"":"_"+String.valueOf(date))+".xml";
	}
}
