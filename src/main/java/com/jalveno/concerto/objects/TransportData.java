/*
 * Turns the transport data held in Session.TransportData (sequences, stops and passages) into
 * labels and lists for a tablet screen, and checks a person's boarding and alighting against
 * Session.Pointages. Every static method reads the session's single TransportData object and never
 * the instance it is called on, so that object's three lists must be filled before any call.
 * Private helpers do linear id lookups that return the first match or null. The public methods
 * build on them to choose the nearest passage, group transports into sequences and stops, filter
 * transports, and decide from the last matching pointage whether someone may board or alight.
 */
package com.jalveno.concerto.objects;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.Session;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TransportData {
	/**
	 * Scanned by GetTrajetSequenceById to map IdTjs to a sequence name; only the instance stored
	 * in Session.TransportData is ever read.
	 */
	public Vector<TTabletTrajetSequence> TrajetsSequence;
	/**
	 * Scanned by GetTrajetArretById; each stop's NumOrdreTja gives its order on the route and
	 * drives sorting and the PeutDescendre check.
	 */
	public Vector<TTabletTrajetArret> TrajetsArret;
	/**
	 * Passages link a sequence (IdTjs) to a stop (IdTja) at a time HeuDepartPas, which is compared
	 * against 24 * 60, so it appears to hold minutes of the day.
	 */
	public Vector<TTabletPassage> Passages;
	
	/**
	 * Returns the sequence name, if found, followed by a "departure → arrival" line for one
	 * transport: the only one when there is a single transport, otherwise the one whose boarding
	 * or alighting passage is nearest to now.
	 */
	public static Vector<String> GetLibellesProchainTrajet(Vector<TTabletTransport> dataTransports) {
		int heure = DateHelper.GetCurrentTimeAsInt();
		Vector<String> list = new Vector<String>();
		int idTjs = 0;
		int idTjaDep = 0;
		int idTjaArr = 0;
		// With an empty vector the else branch runs, its loop does nothing, and every later lookup
		// uses id 0.
		if (dataTransports.size() == 1) {
			idTjs = dataTransports.get(0).IdTjs;
			int idPasDep = dataTransports.get(0).IdPasMontee;
			TTabletPassage pasDep = GetPassageById(idPasDep);
			idTjaDep = pasDep != null ? pasDep.IdTja : -1;
			int idPasArr = dataTransports.get(0).IdPasDescente;
			TTabletPassage pasArr = GetPassageById(idPasArr);
			idTjaArr = pasArr != null ? pasArr.IdTja : -1;
		}
		else {
			// Keep the transport whose passage is closest to the current time
			int diffHeureMin = 24 * 60;
			// The comparison is strict, so on a tie the earlier transport, or the boarding passage
			// over the alighting one, is kept. For example, at 8:00, a passage at 8:10 replaces
			// one at 8:30, but a second passage at 8:10 does not replace the first.
			for (int i = 0; i < dataTransports.size(); i++) {
				TTabletTransport transport = dataTransports.get(i);
				TTabletPassage pasDep = GetPassageById(transport.IdPasMontee);
				TTabletPassage pasArr = GetPassageById(transport.IdPasDescente);
				if (pasDep != null) {
					if (DateHelper.GetDiffTimeMin(pasDep.HeuDepartPas, heure) < diffHeureMin) {
						diffHeureMin = DateHelper.GetDiffTimeMin(pasDep.HeuDepartPas, heure);
						idTjs = transport.IdTjs;
						idTjaDep = pasDep.IdTja;
						idTjaArr = pasArr != null ? pasArr.IdTja : -1;
					}
				}
				if (pasArr != null) {
					if (DateHelper.GetDiffTimeMin(pasArr.HeuDepartPas, heure) < diffHeureMin) {
						diffHeureMin = DateHelper.GetDiffTimeMin(pasArr.HeuDepartPas, heure);
						idTjs = transport.IdTjs;
						idTjaDep = pasDep != null ? pasDep.IdTja : -1;
						idTjaArr = pasArr.IdTja;
					}
				}
			}
		}
		TTabletTrajetSequence seq = GetTrajetSequenceById(idTjs);
		if (seq != null)
			list.add(seq.LibNomTjs);
		
		// The default keeps the arrow visible when the departure stop is unknown; a missing
		// arrival just leaves nothing after the arrow.
		String s = "   → ";
		TTabletTrajetArret lib = GetTrajetArretById(idTjaDep);
		if (lib != null)
			s = lib.LibNomArr + " → ";
		lib = GetTrajetArretById(idTjaArr);
		if (lib != null)
			s += lib.LibNomArr;
		list.add(s);
		
		return list;
	}
	
	/**
	 * Builds one text block per transport: sequence name, boarding stop and time, and an alighting
	 * line only when IdPasDescente is not -1. Each block ends with a blank line. The lookups are
	 * chained without null checks, so every id must resolve.
	 */
	public static String GetLibellesTousTrajets(Vector<TTabletTransport> dataTransports) {
		String txt = "";

		for (TTabletTransport transport : dataTransports) {
			txt += GetTrajetSequenceById(transport.IdTjs).LibNomTjs + " : \n"
				+  "- Montée : " + GetTrajetArretByIdPas(transport.IdPasMontee).LibNomArr + " à " + DateHelper.FormatDBTime(String.valueOf(GetPassageById(transport.IdPasMontee).HeuDepartPas)) + "\n";
			if (transport.IdPasDescente != -1)
				txt += "- Descente : " + GetTrajetArretByIdPas(transport.IdPasDescente).LibNomArr + " à " + DateHelper.FormatDBTime(String.valueOf(GetPassageById(transport.IdPasDescente).HeuDepartPas)) + "\n";			

			txt += "\n";
		}
		
		return txt;
	}

	/**
	 * Formats a pointage as "sequence : boarding → alighting", leaving out either stop whose
	 * passage id is -1.
	 */
	public static String GetLibellePointage(TabletPointage ptg) {
		String txt = GetTrajetSequenceById(ptg.IdTjs).LibNomTjs + " : ";
		if (ptg.IdPasMontee != -1)
			txt +=  GetTrajetArretByIdPas(ptg.IdPasMontee).LibNomArr + " → ";
		if (ptg.IdPasDescente != -1)
			txt +=  GetTrajetArretByIdPas(ptg.IdPasDescente).LibNomArr;
		return txt;
	}

	
	/**
	 * Returns the first sequence with this id, or null.
	 */
	private static TTabletTrajetSequence GetTrajetSequenceById(int idTjs) {
		for (TTabletTrajetSequence tjs : Session.TransportData.TrajetsSequence) {
			if (tjs.IdTjs == idTjs)
				return tjs;
		}
		return null;
	}
	
	/**
	 * The empty string is how the Extract methods recognise an unknown sequence: they skip it
	 * through their length() > 0 test.
	 */
	private static String GetLibelleTrajetSequence(int idTjs) {
		TTabletTrajetSequence tjs = GetTrajetSequenceById(idTjs);
		return tjs != null ? tjs.LibNomTjs : "";
	}
	
	/**
	 * Finds the passage nearest to now across all sequences and wraps it in a TrajetSequence
	 * holding only that passage's stop. Returns null when no difference is below 24 * 60.
	 */
	public static TrajetSequence FindTrajetSequence() {		
		int heure = DateHelper.GetCurrentTimeAsInt();
		TTabletPassage pasToFind = null;
		int diffHeureMin = 24 * 60;
		TrajetSequence tjs = null;
		
		for (TTabletPassage pas : Session.TransportData.Passages) {
			int diff = DateHelper.GetDiffTimeMin(pas.HeuDepartPas, heure);
			if (diff < diffHeureMin) {
				diffHeureMin = diff;
				pasToFind = pas;		
			}
		}
		
		if (pasToFind != null) {
			tjs = new TrajetSequence();
			tjs.IdTjs = pasToFind.IdTjs;
			tjs.LibNomTjs = GetTrajetSequenceById(pasToFind.IdTjs).LibNomTjs;
			tjs.HeuDepart = pasToFind.HeuDepartPas;
			TTabletTrajetArret arret = GetTrajetArretById(pasToFind.IdTja);
			TrajetArret arr = new TrajetArret();
			arr.IdTja = arret.IdTja;
			arr.LibNomArr = arret.LibNomArr;
			arr.NumOrdreTja = arret.NumOrdreTja;
			tjs.TrajetsArret.add(arr);
		}
		
		return tjs;
	}
	
	/**
	 * Maps each passage of the sequence to its stop in passage order, keeping duplicates and
	 * adding null for a stop id that is not found.
	 */
	private static Vector<TTabletTrajetArret> GetTrajetArretsByIdTjs(int idTjs) {
		Vector<Integer> idTjaList = new Vector<Integer>();
		Vector<TTabletTrajetArret> trajtArrList = new Vector<TTabletTrajetArret>();
		for (TTabletPassage pasToFind : Session.TransportData.Passages) {
			if (pasToFind.IdTjs == idTjs) {				
				idTjaList.add(pasToFind.IdTja);
			}
		}
		
		for (Integer id : idTjaList) {
			TTabletTrajetArret trajtArr = GetTrajetArretById(id);
			trajtArrList.add(trajtArr);
		}
		
		return trajtArrList;
	}
	
	/**
	 * Passage ids are resolved here for all labels and checks; -1 or any unknown id gives null.
	 */
	private static TTabletPassage GetPassageById(int idPas) {
		for (TTabletPassage pas : Session.TransportData.Passages) {
			if (pas.IdPas == idPas)
				return pas;
		}
		return null;
	}
	
	private static Vector<TTabletPassage> GetPassagesByIdTjs(int idTjs) {
		Vector<TTabletPassage> pasList = new Vector<TTabletPassage>();
		
		for (TTabletPassage pas : Session.TransportData.Passages) {
			if (pas.IdTjs == idTjs)
				pasList.add(pas);
		}		
		return pasList;
	}
	
	/**
	 * Earliest departure among the sequence's passages, used as the sort key for sequences. For
	 * example, passages at 480 and 455 give 455. It stays 24 * 60 when the sequence has no
	 * passage, which sorts it last.
	 */
	private static int GetHeureDepartByIdTjs(int idTjs) {
		int heureDep = 24 * 60;
		for (TTabletPassage pas : Session.TransportData.Passages) {
			if (pas.IdTjs == idTjs && pas.HeuDepartPas < heureDep) {
				heureDep = pas.HeuDepartPas;
			}
		}		
		return heureDep;
	}
	
	private static TTabletTrajetArret GetTrajetArretById(int idTja) {
		for (TTabletTrajetArret arret : Session.TransportData.TrajetsArret) {
			if (arret.IdTja == idTja)
				return arret;
		}
		return null;
	}
	
	/**
	 * Two-step lookup, passage then its stop. It gives null if either step fails, which callers
	 * such as ExtractSequences and FiltrerSeqArr check for.
	 */
	public static TTabletTrajetArret GetTrajetArretByIdPas(int idPas) {
		TTabletPassage pas = GetPassageById(idPas);
		if (pas != null) {
			return GetTrajetArretById(pas.IdTja);
		}
		else
			return null;
	}
	
	/**
	 * Only the last pointage in Session.Pointages.Data for the same sequence and person counts:
	 * boarding is allowed if that pointage already has an alighting passage, or if there is none.
	 */
	public static boolean PeutMonter(TabletPointage ptg) {
		boolean monter = true;
		for (int i = 0; i < Session.Pointages.Data.size(); i++) {
			TabletPointage p = Session.Pointages.Data.get(i);
			if (p.IdTjs == ptg.IdTjs && p.IdPer == ptg.IdPer) {
				monter = p.IdPasDescente != -1;
			}
		}
		return monter;
	}
	
	/**
	 * Also decided by the last matching pointage. If the person is still on board (IdPasDescente
	 * -1), alighting is allowed only at a stop further along the route: boarding at order 2 and
	 * alighting at order 5 gives true, while alighting at order 2 gives false. With no match it
	 * returns false.
	 */
	public static boolean PeutDescendre(TabletPointage ptg) {
		TTabletTrajetArret arrPtg = GetTrajetArretByIdPas(ptg.IdPasDescente);
		boolean descendre = false;
		for (int i = 0; i < Session.Pointages.Data.size(); i++) {
			TabletPointage p = Session.Pointages.Data.get(i);
			if (p.IdTjs == ptg.IdTjs && p.IdPer == ptg.IdPer) {
				if (p.IdPasDescente == -1) {
					TTabletTrajetArret arr = GetTrajetArretByIdPas(p.IdPasMontee);
					descendre = arrPtg.NumOrdreTja > arr.NumOrdreTja;
				}
				else
					descendre = false;
			}
		}
		return descendre;
		
	}

	
	/**
	 * The last pointage of this person on any sequence (IdTjs not -1) decides; it is true only
	 * while that pointage has no alighting passage.
	 */
	public static boolean EstMontee(int idPer) {
		boolean montee = false;
		for (int i = 0; i < Session.Pointages.Data.size(); i++) {
			TabletPointage p = Session.Pointages.Data.get(i);
			if (p.IdTjs != -1 && p.IdPer == idPer)
				montee = p.IdPasDescente == -1;
		}
		return montee;
	}
	
	
	/**
	 * Groups transports by sequence and gathers each sequence's boarding and alighting stops,
	 * ordered along the route, then orders the sequences by earliest departure. Duplicates are
	 * detected with contains and indexOf, so they follow the equals methods of TrajetSequence and
	 * TrajetArret.
	 */
	public static Vector<TrajetSequence> ExtractSequences(Vector<TTabletTransport> dataTransports) {
		Vector<TrajetSequence> list = new Vector<TrajetSequence>();

		for (int i = 0; i < dataTransports.size(); i++) {
			TTabletTransport transport = dataTransports.get(i);
			TrajetSequence tjs = new TrajetSequence();
			tjs.IdTjs = transport.IdTjs;
			tjs.LibNomTjs = GetLibelleTrajetSequence(transport.IdTjs);
			tjs.HeuDepart = GetHeureDepartByIdTjs(transport.IdTjs);
			
			if (!list.contains(tjs) && tjs.LibNomTjs.length() > 0)
				list.add(tjs);
			else {
				// On a repeated sequence, stops are added to the entry already in the list rather
				// than to the new object.
				int ind = list.indexOf(tjs, 0);
				if (ind != -1)
					tjs = list.get(ind);
			}				
			
			if (tjs != null) {

				TTabletTrajetArret arretDep = GetTrajetArretByIdPas(transport.IdPasMontee);
				if (arretDep != null) {
					TrajetArret arretDepAdd = new TrajetArret();
					arretDepAdd.IdTja = arretDep.IdTja;
					arretDepAdd.LibNomArr = arretDep.LibNomArr;
					arretDepAdd.NumOrdreTja = arretDep.NumOrdreTja;
					if (!tjs.TrajetsArret.contains(arretDepAdd))
						tjs.TrajetsArret.add(arretDepAdd);
				}
				
				TTabletTrajetArret arretArr = GetTrajetArretByIdPas(transport.IdPasDescente);
				if (arretArr != null) {
					TrajetArret arretArrAdd = new TrajetArret();
					arretArrAdd.IdTja = arretArr.IdTja;
					arretArrAdd.LibNomArr = arretArr.LibNomArr;
					arretArrAdd.NumOrdreTja = arretArr.NumOrdreTja;
					if (!tjs.TrajetsArret.contains(arretArrAdd))
						tjs.TrajetsArret.add(arretArrAdd);
				}
				
				// Sorting after every transport keeps each sequence's stops in route order as new
				// stops arrive.
				Collections.sort(tjs.TrajetsArret, new Comparator<TrajetArret>() {
					@Override
					public int compare(TrajetArret t1, TrajetArret t2) {
			            return t1.NumOrdreTja > t2.NumOrdreTja ? 1 : (t1.NumOrdreTja < t2.NumOrdreTja ? -1 : 0);
					}
				});

			}
		}
		
		Collections.sort(list, new Comparator<TrajetSequence>() {
			@Override
			public int compare(TrajetSequence t1, TrajetSequence t2) {
	            return t1.HeuDepart > t2.HeuDepart ? 1 : (t1.HeuDepart < t2.HeuDepart ? -1 : 0);
			}
		});
		
		return list;
	}
	
	/**
	 * Like ExtractSequences, but gives every stop of the sequence's passages, with IdPas set. It
	 * flags the stops where this transport boards (IsMontee) and alights (IsDescente).
	 */
	public static Vector<TrajetSequence> ExtractSequencesPrev(Vector<TTabletTransport> dataTransports) {
		Vector<TrajetSequence> list = new Vector<TrajetSequence>();

		for (int i = 0; i < dataTransports.size(); i++) {
			TTabletTransport transport = dataTransports.get(i);
			TrajetSequence tjs = new TrajetSequence();
			tjs.IdTjs = transport.IdTjs;
			tjs.LibNomTjs = GetLibelleTrajetSequence(transport.IdTjs);
			tjs.HeuDepart = GetHeureDepartByIdTjs(transport.IdTjs);
			
			if (!list.contains(tjs) && tjs.LibNomTjs.length() > 0)
				list.add(tjs);
			else {
				int ind = list.indexOf(tjs, 0);
				if (ind != -1)
					tjs = list.get(ind);
			}				
			
			if (tjs != null) {
				// Passages are fetched by the transport's IdTjs. Stop lookups here are not
				// null-checked, so each passage's IdTja must exist in TrajetsArret.
				Vector<TTabletPassage> passages = GetPassagesByIdTjs(transport.IdTjs);
				for (TTabletPassage pas : passages) {
					TTabletTrajetArret arret = GetTrajetArretById(pas.IdTja);
					TrajetArret a = new TrajetArret();
					a.IdTja = arret.IdTja;
					a.LibNomArr = arret.LibNomArr;
					a.NumOrdreTja = arret.NumOrdreTja;
					a.IdPas = pas.IdPas;
					a.IsMontee = pas.IdPas == transport.IdPasMontee;
					a.IsDescente = pas.IdPas == transport.IdPasDescente;
					if (!tjs.TrajetsArret.contains(a))
						tjs.TrajetsArret.add(a);
				}

				Collections.sort(tjs.TrajetsArret, new Comparator<TrajetArret>() {
					@Override
					public int compare(TrajetArret t1, TrajetArret t2) {
			            return t1.NumOrdreTja > t2.NumOrdreTja ? 1 : (t1.NumOrdreTja < t2.NumOrdreTja ? -1 : 0);
					}
				});
			}			
		}
		
		Collections.sort(list, new Comparator<TrajetSequence>() {
			@Override
			public int compare(TrajetSequence t1, TrajetSequence t2) {
	            return t1.HeuDepart > t2.HeuDepart ? 1 : (t1.HeuDepart < t2.HeuDepart ? -1 : 0);
			}
		});
		
		return list;
	}

	/**
	 * Gives only the distinct, named sequences, sorted by earliest departure and without stops; it
	 * suits a sequence picker.
	 */
	public static Vector<TrajetSequence> ExtractTrajets(Vector<TTabletTransport> dataTransports) {
		Vector<TrajetSequence> list = new Vector<TrajetSequence>();

		for (int i = 0; i < dataTransports.size(); i++) {
			TTabletTransport transport = dataTransports.get(i);
			TrajetSequence tjs = new TrajetSequence();
			tjs.IdTjs = transport.IdTjs;
			tjs.LibNomTjs = GetLibelleTrajetSequence(transport.IdTjs);
			tjs.HeuDepart = GetHeureDepartByIdTjs(transport.IdTjs);
			if (!list.contains(tjs) && tjs.LibNomTjs.length() > 0)
				list.add(tjs);
		}
		
		Collections.sort(list, new Comparator<TrajetSequence>() {
			@Override
			public int compare(TrajetSequence t1, TrajetSequence t2) {
	            return t1.HeuDepart > t2.HeuDepart ? 1 : (t1.HeuDepart < t2.HeuDepart ? -1 : 0);
			}
		});
		
		return list;
	}

	/**
	 * Collects the distinct non-empty boarding and alighting stop names. String.compareTo orders
	 * them by character code, so uppercase sorts before lowercase.
	 */
	public static Vector<String> ExtractArrets(Vector<TTabletTransport> dataTransports) {
		Vector<String> list = new Vector<String>();

		for (int i = 0; i < dataTransports.size(); i++) {
			TTabletTransport transport = dataTransports.get(i);
			TTabletTrajetArret arretDep = GetTrajetArretByIdPas(transport.IdPasMontee);				
			if (arretDep != null && !list.contains(arretDep.LibNomArr) && arretDep.LibNomArr.length() > 0) {
				list.add(arretDep.LibNomArr);				
			}
			
			TTabletTrajetArret arretArr = GetTrajetArretByIdPas(transport.IdPasDescente);
			if (arretArr != null && !list.contains(arretArr.LibNomArr) && arretArr.LibNomArr.length() > 0) {
				list.add(arretArr.LibNomArr);
			}
		}
		
		Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String firstObj, String secondObj) {
                return firstObj.compareTo(secondObj);
            }
        });
		
		return list;
	}
	
	/**
	 * Keeps the transports of one sequence that board or alight at one stop. The first pass
	 * filters on the sequence and the second on the stop; -1 for idArr disables the stop filter.
	 */
	public static Vector<TTabletTransport> FiltrerSeqArr(Vector<TTabletTransport> dataTransports, int idTjs, int idArr) {
		Vector<TTabletTransport> tmpTransports = new Vector<TTabletTransport>();
		
		for (int i = 0; i < dataTransports.size(); i++) {
			TTabletTransport transport = dataTransports.get(i);
			// An idTjs of -1 keeps every transport for the stop filter below.
			if (transport.IdTjs == idTjs || idTjs == -1) {
				tmpTransports.add(transport);
			}
		}
		
		Vector<TTabletTransport> transports = new Vector<TTabletTransport>();
		for (int i = 0; i < tmpTransports.size(); i++) {
			TTabletTransport transport = tmpTransports.get(i);
			TTabletTrajetArret arretDep = GetTrajetArretByIdPas(transport.IdPasMontee);
			TTabletTrajetArret arretArr = GetTrajetArretByIdPas(transport.IdPasDescente);
			// A transport matches when either end is the chosen stop, and a missing stop on one
			// end does not exclude it.
			if (idArr == -1 || (arretDep != null && arretDep.IdTja == idArr ) || (arretArr != null && arretArr.IdTja == idArr))
				transports.add(transport);
		}
		
		return transports;
	}
}
