/*
 * Describes the pointage files kept as P_<code>_<day>.xml in Session.AppDirectory. GetListe builds
 * the list for the session's device code and pointage day, reading its records when the file
 * exists. GetListes scans all such files newest first, and its overload keeps one code. Clean
 * deletes files older than a cutoff unless they still hold unsent records; files with a demo
 * prefix are deleted either way.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.os.Environment;

import com.jalveno.commun.FileHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

public class ListePointages {
	public Vector <TabletPointage> Data;
	public String Name;
	public String CodPeriph;
	public int DatJour;

	public ListePointages() {
		;
	}

	/**
	 * Leaves Data null; GetListe is what fills it.
	 */
	public ListePointages(String name, String codPeriph, int datJour) {
		CodPeriph = codPeriph;
		DatJour = datJour;
		Name = name;
	}
	
	public static ListePointages GetListe(Context context) {
		String st;
		
		st=NameHelper(Session.Config.CodPeriph, Session.DatePointage);
		// Name keeps no .xml suffix, and the suffix is added back when the file is read.
		st=st.substring(0, st.length()-4);
		ListePointages result = new ListePointages(st, Session.Config.CodPeriph, Session.DatePointage);
		// Data is set on both branches: records from the file, or an empty vector when no file
		// exists.
		if (ExisteListe(Session.Config.CodPeriph, Session.DatePointage))
			result.Data=TabletPointage.ReadFromXML(context, result.Name+".xml");
		else
			result.Data=new Vector<TabletPointage>();
		
		return result;
	}

	/**
	 * Same name parsing as the registration lists, except that no demo date is added. A file whose
	 * name holds no numeric date after the code is skipped.
	 */
	public static Vector <ListePointages> GetListes() {
		String st;
		Vector<ListePointages> result=new Vector<ListePointages>();
		String codPeriph;
		int datJour;
		int datUndersc;
		String name;
	
		// Any exception ends the scan silently and returns what was gathered so far, possibly
		// unsorted.
		try {
			Vector<String> files = FileHelper.ListFiles(Session.AppDirectory, "P_", ".xml");
			for (int i = 0; i < files.size(); i++) {
				st = files.get(i);
				st = st.substring(0, st.length() - 4);
				// Same split as the registration scan: for P_T1_7 the code is T1 and the day is 7.
				datUndersc = st.indexOf("_", 2);
				if (datUndersc == -1 || !st.substring(datUndersc + 1).matches("\\d{1,9}"))
					continue;
				codPeriph = st.substring(2, datUndersc);
				name = st;
				datJour = Integer.parseInt(st.substring(datUndersc + 1, st.length()));
				result.add(new ListePointages(name, codPeriph, datJour));
			}
	
			Collections.sort(result, new ListePointagesComparator());
		} catch (Exception e) {
		}
	
		return result;
	}

	public static Vector <ListePointages> GetListes(String codPeriph) {
		Vector<ListePointages> result=new Vector<ListePointages>();
		Vector<ListePointages> listes=GetListes();
	
		for (int i=0; i<listes.size(); i++) {
			if (listes.get(i).CodPeriph.equals(codPeriph)) {
				result.add(listes.get(i));
			}
		}
	
		return result;
	}

	public static void Clean(Context context, int days) {
		String st;
		File root=Environment.getExternalStorageDirectory();
		// Works from raw file names rather than GetListes, so every P_ file is considered,
		// whatever its code.
		Vector<String> files=FileHelper.ListFiles(Session.AppDirectory, "P_", ".xml");

		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DATE, -days);
		int date=cal.get(Calendar.YEAR)*10000+(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DATE);

		for (int i=0; i<files.size(); i++) {
			st = files.get(i);
			// For P_T1_7.xml, pos is 5 and the day parsed between it and .xml is 7.
			int pos = st.indexOf("_", 2) + 1;
			int latestdate = Integer.parseInt(st.substring(pos, st.length() - 4));
			if (latestdate<date) {
				// The file is read only for old entries. It is deleted when every record has been
				// sent, or when its name has one of the three demo prefixes even if records are
				// unsent.
				if (!HasPointagesNonEnvoyes(context, st) ||
					st.startsWith("P_demoCreche") || st.startsWith("P_demoResto") || st.startsWith("P_demoCom"))
					(new File(root.getAbsolutePath()+Session.AppDirectory+"/"+st)).delete();
			}
		}
	}

	private static boolean HasPointagesNonEnvoyes(Context context, String fileName) {
		// Stops at the first record whose SentToWS is false; an empty file counts as fully sent.
		Vector<TabletPointage> pointages=TabletPointage.ReadFromXML(context, fileName);
		for (int i=0; i<pointages.size(); i++)
			if (!pointages.get(i).SentToWS)
				return true;
		return false;
	}

	public static boolean ExisteListe(String codPeriph, int date) {
		String fileName = NameHelper(codPeriph, date);
		return FileHelper.FileExists(Session.AppDirectory, fileName);
	}

	public static String NameHelper(String codPeriph, int date) {
		// Unlike the registration helpers, this one always appends the day, even zero: P_T1_0.xml.
		return "P_"+codPeriph+"_"+String.valueOf(date)+".xml";
	}
}
