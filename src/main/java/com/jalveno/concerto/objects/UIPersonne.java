/*
 * Turns registrations, transports, person records and clock-in records into one display row per
 * person, and tells from time slots whether that person is present. GetFromListeInscrits gathers
 * distinct person/family pairs from the registrations, optionally keeps only those with a
 * transport, and builds each row. Rows take labels from the registrations, then transports and
 * next-trip labels, then person details. On request it also builds time slots and sorts matching
 * clock-in records into them through AddPointage. A second pass sets the forecast text from the
 * session filters. IsPresent and IsMontee later read those slots or the session records.
 */
package com.jalveno.concerto.objects;

import android.content.Context;
import android.util.Pair;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.Session;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class UIPersonne implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String Activite;
	public String Unite;
	public String Classe;
	public String Niveau;
	public String Nom;
	public String Prenom;
	public String Sexe;
	public Age Age;
	public String TrajetSequence;
	public String Arret;
	public boolean HasPrevisions;
	public boolean HasPrevisionsFiltre;
	public String Previsions;
	public boolean HasAllergie;
	public boolean HasContreIndic;
	public boolean HasRegime;
	public boolean HasHandicap;
	public boolean HasPAI;
	public boolean HasVaccins;
	public boolean HasSante;
	public boolean HasGardeAlternee;
	public boolean Selected;
	public int IdTja;
	public int idPer;
	public int idFam;
	public String LibBadge;
	public Vector<TTabletInscrit> Inscriptions;
	public Vector<TTabletTransport> Transports;
	/**
	 * Null until GetFromListeInscrits builds slots, which happens only when it checks current
	 * records and a registration has an hourly activity; every reader treats null as having no
	 * slots.
	 */
	public Vector<CreneauPointage> CreneauxPointage;
	/**
	 * Set when a matched clock-in record carries a unit id other than -1.
	 */
	public boolean HasPointagesUnitaires = false;

	public void AddPointages(Vector<TabletPointage> pointages)
	{
		for (int i = 0; i < pointages.size(); i++)
		{
			AddPointage(pointages.get(i));
		}
	}

	/**
	 * The hour comes from HeuDebTap, or from HeuPsoTap when HeuDebTap is null or empty. A
	 * non-numeric value throws NumberFormatException. A record with neither hour, or whose hour
	 * falls in no slot, is dropped. For example, HeuDebTap "" and HeuPsoTap "830" give 830.
	 */
	public void AddPointage(TabletPointage pointage)
	{
		Integer heureMin;
		if (pointage.HeuDebTap != null && !pointage.HeuDebTap.isEmpty())
		{
			heureMin = Integer.parseInt(pointage.HeuDebTap);
		}
		else if (pointage.HeuPsoTap != null && !pointage.HeuPsoTap.isEmpty())
		{
			heureMin = Integer.parseInt(pointage.HeuPsoTap);
		}
		else
		{
			heureMin = null;
		}

		if (heureMin != null)
		{
			CreneauPointage creneau = GetCreneauParHeure(heureMin);
			if (creneau != null)
			{
				creneau.Pointages.add(pointage);
			}
		}
	}

	/**
	 * Returns the first slot, in list order, whose range holds the hour, so overlapping slots
	 * favour the earlier one; returns null when no slots exist.
	 */
	private CreneauPointage GetCreneauParHeure(int heure)
	{
		if (CreneauxPointage != null)
		{
			for (int i = 0; i < CreneauxPointage.size(); i++)
			{
				CreneauPointage creneau = CreneauxPointage.get(i);
				if (creneau.IsHeureInCreneau(heure))
					return creneau;
			}
		}

		return null;
	}

	/**
	 * True if a unit-level record was matched or any slot holds at least one record.
	 */
	public boolean HasPointage()
	{
		return HasPointagesUnitaires || HasPointageHoraire();
	}

	public boolean HasPointageHoraire()
	{
		if (CreneauxPointage == null)
			return false;

		for (int i = 0; i < CreneauxPointage.size(); i++)
		{
			if (CreneauxPointage.get(i).NbPointage() > 0)
				return true;
		}

		return false;
	}

	/**
	 * Scans every session record, not this person's slots. A passage id of -1 means that passage is
	 * absent, so boarded-but-not-alighted means true.
	 */
	public boolean IsMontee()
	{
		for (int i = 0; i < Session.Pointages.Data.size(); i++)
		{
			TabletPointage pointage = Session.Pointages.Data.get(i);
			if (idPer == pointage.IdPer
					&& pointage.IdPasMontee != -1
					&& pointage.IdPasDescente == -1)
				return true;
		}

		return false;
	}

	/**
	 * Walks the slots in order, letting each non-empty slot add its counts of records before the
	 * hour into a shared map. Slots flagged IsBorneFin that end before the hour have odd counts
	 * rounded up, closing open entries. Any odd count left means present. With heure null the
	 * current time is used.
	 */
	public boolean IsPresent(Integer heure)
	{
		if (CreneauxPointage == null)
			return false;

		Map<Integer, Integer> nbPointages = new HashMap<>();

		int currentHour;
		if(heure != null)
		{
			currentHour = heure;
		}
		else
		{
			currentHour = DateHelper.GetCurrentTimeAsInt();
		}

		for (int i = 0; i < CreneauxPointage.size(); i++)
		{
			CreneauPointage creneau = CreneauxPointage.get(i);

			if (!creneau.Pointages.isEmpty())
				creneau.NbPointageBefore(nbPointages, currentHour);

			// Stops before the IsBorneFin rounding, so the slot that holds the hour stays open. A
			// count of 1 there gives present; the same count in an earlier end-bounded slot
			// becomes 2, giving absent.
			if(creneau.IsHeureInCreneau(currentHour))
				break;

			if (creneau.IsBorneFin)
			{
				for (Map.Entry<Integer, Integer> entry : nbPointages.entrySet())
				{
					int nbPointage = entry.getValue();

					if (nbPointage % 2 != 0)
					{
						int idAct = entry.getKey();
						nbPointages.put(idAct, nbPointage + 1);
					}
				}
			}
		}

		// Si le pointage n'est pas complet on considère la personne comme présente.
		boolean isPresent = false;
		for (Map.Entry<Integer, Integer> entry : nbPointages.entrySet())
		{
			// Once true it stays true, so the result is whether any count is odd.
			if (isPresent || entry.getValue() % 2 != 0)
				isPresent = true;
		}
		return isPresent;
	}

	/**
	 * The Boolean in the result is true only when fetching records from the web service was
	 * attempted and returned null, so session records were used instead.
	 */
	public static Pair<Vector<UIPersonne>, Boolean> GetFromListeInscrits(
			Context ctx,
			Vector<TTabletInscrit> inscrits,
			Vector<TTabletTransport> allTransports,
			Vector<TTabletPersonne> personnes,
			boolean checkPointageActuel,
			boolean doFilter)
	{
		boolean isPointageActuel;

		// On construit la liste des personnes/famille
		Vector<PerFam> pamList = new Vector<PerFam>();
		for (int idx = 0; idx < inscrits.size(); idx++)
		{
			PerFam perfam = new PerFam(inscrits.get(idx).IdPer, inscrits.get(idx).IdFam);
			// Duplicates are removed through PerFam.contains, so a person registered twice in the
			// same family gives one row.
			if (!pamList.contains(perfam))
				pamList.add(perfam);
		}

		// Si on est en mode filtre, on n'integre que les eleves transportes
		if (doFilter)
		{
			Vector<PerFam> pamFilteredList = new Vector<PerFam>();
			// Filtered rows follow transport order, not registration order, and people with no
			// transport are dropped.
			for (int i = 0; i < allTransports.size(); i++)
			{
				TTabletTransport transport = allTransports.get(i);
				int newIdPer = transport.IdPer;
				boolean isInList = false;
				for (int j = 0; j < pamList.size(); j++)
				{
					if (newIdPer == pamList.get(j).idPer)
					{
						isInList = true;
						break;
					}
				}

				if (isInList)
				{
					// The family id is set to 0 here. It is filled in later from the first person
					// record with the same person id. A person is listed once, whatever the number
					// of transports.
					PerFam perfam = new PerFam(newIdPer, 0);
					if (!pamFilteredList.contains(perfam))
						pamFilteredList.add(perfam);
				}
			}

			pamList = pamFilteredList;
		}

		// On interroge les pointage si besoin
		Vector<TabletPointage> pointages = Session.Pointages.Data;
		// The web service is queried only when the caller asks for current records and the config
		// allows querying other records; otherwise session records are used.
		if (checkPointageActuel && Session.Config.InterrogerAutresPointages)
		{
			isPointageActuel = false;

			Vector<Integer> idInsList = new Vector<Integer>();
			for (TTabletInscrit inscrit : inscrits)
			{
				idInsList.add(inscrit.IdIns);
			}

			pointages = TabletPointage.WS_GetPointages(ctx, idInsList);
			if (pointages == null)
			{
				isPointageActuel = true;
				pointages = Session.Pointages.Data;
			}
		}
		else
			isPointageActuel = false;

        // On parcourt la liste des eleves et on ajoute les informations et les inscriptions/transports

		Vector<UIPersonne> personnes_return = new Vector<UIPersonne>();

		for (int idx = 0; idx < pamList.size(); idx++)
		{
			PerFam perfam = pamList.get(idx);

			UIPersonne personne = new UIPersonne();
			personne.idPer = perfam.idPer;
			personne.idFam = perfam.idFam;
			personne.Activite = "";
			personne.Unite = "";
			personne.Classe = "";
			personne.Niveau = "";
			personne.TrajetSequence = "";
			personne.Arret = "";
			personne.HasPrevisions = false;
			personne.Previsions = "";
			personne.HasSante = false;
			personne.HasHandicap = false;
			personne.HasAllergie = false;
			personne.HasContreIndic = false;
			personne.HasRegime = false;
			personne.HasPAI = false;
			personne.HasVaccins = false;
			personne.HasGardeAlternee = false;
            personne.Selected = false;
			personne.Inscriptions = new Vector<TTabletInscrit>();
			personne.Transports = new Vector<TTabletTransport>();
			personne.Sexe = "";
			personne.Age = new com.jalveno.concerto.objects.Age(-1);

			// The row is added before it is filled; the steps below change it in place.
			personnes_return.add(personne);

            // Infos des inscriptions
			for (int iins = 0; iins < inscrits.size(); iins++)
			{
				TTabletInscrit inscrit = inscrits.get(iins);

				if (inscrit.IdPer == personne.idPer
						&& inscrit.IdFam == personne.idFam)
				{
					personne.Inscriptions.add(inscrit);

					// Each lookup dereferences its result, so every id must resolve in Libelles
					// for its record type.
					String codAct = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "ACT", inscrit.IdAct).CodRec;
					String libAct = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "ACT", inscrit.IdAct).LibRec;
					String libClg = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "CLG", inscrit.IdClg).LibRec;
					String libClgScol = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "CLG", inscrit.IdClgScol).LibRec;
					String libLie = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "LIE", inscrit.IdLie).LibRec;
					String libLieScol = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "LIE", inscrit.IdLieScol).LibRec;
					String libNiv = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "NIV", inscrit.IdNiv).LibRec;

					// The first registration sets the activity. Any later one that differs,
					// ignoring case, turns it into "Multi-Act". For example, "Judo" then "judo"
					// stays "Judo", while "Judo" then "Danse" becomes "Multi-Act" and stays so.
					String displayAct = (Session.Config.CodeAct ? codAct : libAct);

					if (personne.Activite.equals(""))
					{
						if (Session.Config.CodeAct)
							personne.Activite = codAct;
						else
							personne.Activite = libAct;
					}
					if (!displayAct.equalsIgnoreCase(personne.Activite))
						personne.Activite = "Multi-Act";

					for (int iinsuni = 0; iinsuni < inscrit.Inscrunites.size(); iinsuni++)
					{
						TTabletInscrunite inscrunite = inscrit.Inscrunites.get(iinsuni);
						if (inscrunite.ToBeDisplayed)
						{
							// A unit with id -1 gives an empty label, which leaves Unite empty so
							// the next displayed unit can set it.
							String libUni = (inscrunite.IdUni != -1 ? TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "UNI", inscrunite.IdUni).LibRec : "");
							if (personne.Unite.equals(""))
								personne.Unite = libUni;

							if (!libUni.equalsIgnoreCase(personne.Unite))
								personne.Unite = "Multi-Uni";
						}
					}

					// One class source is used, in this order of precedence: school class, school
					// place, registration place, then plain class. The final condition is always
					// true when reached.
					if (Session.Config.ClasseScol)
					{
						if (personne.Classe.equals(""))
							personne.Classe = libClgScol;

						if (!libClgScol.equalsIgnoreCase(personne.Classe))
							personne.Classe = "Multi-Classes";
					}
					else if (Session.Config.LieuScol)
					{
						if (personne.Classe.equals(""))
							personne.Classe = libLieScol;

						if (!libLieScol.equalsIgnoreCase(personne.Classe))
							personne.Classe = "Multi-Lieux Scolaires";
					}
					else if (Session.Config.LieuInscr)
					{
						if (personne.Classe.equals(""))
							personne.Classe = libLie;

						if (!libLie.equalsIgnoreCase(personne.Classe))
							personne.Classe = "Multi-Lieux Inscriptions";
					}
					else if (!Session.Config.ClasseScol && !Session.Config.LieuScol && !Session.Config.LieuInscr)
					{
						if (personne.Classe.equals(""))
							personne.Classe = libClg;

						if (!libClg.equalsIgnoreCase(personne.Classe))
							personne.Classe = "Multi-Clg";
					}

					if (personne.Niveau.equals(""))
						personne.Niveau = libNiv;

					if (!libNiv.equalsIgnoreCase(personne.Niveau))
						personne.Niveau = "Multi-Niveaux";

					// Both forecast flags only ever turn on, so any registration with forecasts
					// sets them.
					if (!personne.HasPrevisions)
					{
						if (inscrit.HasPrevisions(false))
							personne.HasPrevisions = true;
					}
                    if (!personne.HasPrevisionsFiltre)
                    {
                        if (inscrit.HasPrevisions(true))
                            personne.HasPrevisionsFiltre = true;
                    }

					// Later matching registrations overwrite this, so the last one's badge wins.
					personne.LibBadge = inscrit.LibBadgeTti;
				}
			}

			// These defaults apply only to rows with a known family id.
			if (personne.Unite.equals("") && personne.idFam != 0) personne.Unite = "Arrivée-Départ";
			if (personne.Niveau.equals("") && personne.idFam != 0) personne.Niveau = "Pas de niveau";

            // Transports

			for (int i = 0; i < allTransports.size(); i++)
			{
				TTabletTransport transport = allTransports.get(i);
                if (transport.IdPer == personne.idPer)
				{
					personne.Transports.add(transport);
				}
			}

			if (personne.Transports.size() > 0)
			{
				Vector<String> trajetLibelles = TransportData.GetLibellesProchainTrajet(personne.Transports);

				// Labels are used only when exactly two come back: the trip sequence first, then
				// the stop.
				if (trajetLibelles.size() == 2)
				{
					personne.TrajetSequence = trajetLibelles.get(0);
					personne.Arret = trajetLibelles.get(1);
				}
			}

			// Infos extra

			for (int i = 0; i < personnes.size(); i++)
			{
				TTabletPersonne tperfam = personnes.get(i);

				// An exact pair match is tested first. Once the family id is adopted below it is
				// no longer 0, so later records must match the full pair.
				if (tperfam.IdPer == personne.idPer && tperfam.IdFam == personne.idFam)
				{
					personne.Nom = tperfam.LibNomUsuelPer;
					personne.Prenom = tperfam.LibPrenomUsuelPer;

					// Calling length() requires the allergy, contraindication and diet strings to
					// be non-null.
					personne.HasAllergie = tperfam.LibAllergies.length() > 0;
					personne.HasContreIndic = tperfam.LibContreIndic.length() > 0;
					personne.HasRegime = tperfam.LibRegimes.length() > 0;
					personne.HasSante = personne.HasAllergie || personne.HasContreIndic || personne.HasRegime;
					personne.HasHandicap = tperfam.OnHandicapSan.equals("O");
					personne.HasPAI = tperfam.OnPaiSan.equals("O");
					personne.HasVaccins = tperfam.OnVaccinsSan.equals("O");
					personne.HasGardeAlternee = tperfam.Residence != null;

					personne.Sexe = tperfam.TypSexePer;
					personne.Age = new com.jalveno.concerto.objects.Age(tperfam.DatNaissancePer);
				}
				else if (tperfam.IdPer == personne.idPer && personne.idFam == 0)
				{
					personne.idFam = tperfam.IdFam;
					personne.Nom = tperfam.LibNomUsuelPer;
					personne.Prenom = tperfam.LibPrenomUsuelPer;

					personne.HasAllergie = tperfam.LibAllergies.length() > 0;
					personne.HasContreIndic = tperfam.LibContreIndic.length() > 0;
					personne.HasRegime = tperfam.LibRegimes.length() > 0;
					personne.HasSante = personne.HasAllergie || personne.HasContreIndic || personne.HasRegime;
					personne.HasHandicap = tperfam.OnHandicapSan.equals("O");
					personne.HasPAI = tperfam.OnPaiSan.equals("O");
					personne.HasVaccins = tperfam.OnVaccinsSan.equals("O");
					personne.HasGardeAlternee = tperfam.Residence != null;
					personne.Sexe = tperfam.TypSexePer;
					personne.Age = new com.jalveno.concerto.objects.Age(tperfam.DatNaissancePer);
				}
			}

			// Slots are built from the first registration with an hourly activity; later
			// registrations add their records to those same slots.
			if (checkPointageActuel && personne.Inscriptions.size() > 0)
			{
				for (TTabletInscrit inscrit : personne.Inscriptions)
				{
					if(personne.CreneauxPointage == null && inscrit.ContainsActiviteHoraire())
					{
						personne.CreneauxPointage = CreneauPointage.BuildCreneaux(inscrit.Capacites);
					}

					for (int i = 0; i < pointages.size(); i++)
					{
						TabletPointage pointage = pointages.get(i);

						if (pointage.IdIns == inscrit.IdIns)
						{
							for (int iinsuni = 0, insunisize = inscrit.Inscrunites.size(); iinsuni < insunisize; iinsuni++)
							{
								TTabletInscrunite inscrunite = inscrit.Inscrunites.get(iinsuni);
								// A record is added once for each displayed unit with its unit id,
								// so duplicated units would add it more than once.
								if (pointage.IdUni == inscrunite.IdUni && inscrunite.ToBeDisplayed)
								{
									if(pointage.IdUni != -1)
										personne.HasPointagesUnitaires = true;
									personne.AddPointage(pointage);
								}
							}
						}
					}
				}
			}
		}

		// Runs after every row is built, because it needs each row's full registration list and
		// forecast flag.
		for (int i = 0; i < personnes_return.size(); i++)
		{
			UIPersonne p = personnes_return.get(i);

			if (p.Inscriptions.size() > 1)
			{
				// When the filter spans all activities and units, a generic message replaces
				// details; with no forecasts, Previsions keeps its empty default.
				if (Session.Config.CurrentFiltres.ContainsToutesActUni())
				{
					if (p.HasPrevisions)
						p.Previsions = "Prévisions présentes";
				}
				else if (Session.Config.CurrentFiltres.ContainsActivite(true, null))
				{
					for (TTabletInscrit inscrit : p.Inscriptions)
					{
						if (Session.Config.CurrentFiltres.ContainsActivite(inscrit.IdAct))
						{
							// Each matching registration overwrites the text, so the last match
							// wins.
							p.Previsions = inscrit.GetLibPrevisions();
						}
					}
				}
				else
				{
					for (TTabletInscrit inscrit : p.Inscriptions)
					{
						if (Session.Config.CurrentFiltres.ContainsActivite(inscrit.IdAct))
						{
							for (TTabletInscrunite inscrunite : inscrit.Inscrunites)
							{
								if (Session.Config.CurrentFiltres.ContainsActUnite(inscrit.IdAct, inscrunite.IdUni))
								{
									// Assignment overwrites, so the last matching unit decides the
									// text, which may be null.
									p.Previsions = GetPrevUnitaire(inscrunite, inscrit.Previsions);
								}
							}
						}
					}
				}
			}
			else if (p.Inscriptions.size() == 1 && p.Inscriptions.get(0).Inscrunites.size() > 1)
			{
				TTabletInscrit inscrit = p.Inscriptions.get(0);

				if (Session.Config.CurrentFiltres.ContainsToutesActUni())
				{
					if (p.HasPrevisions)
						p.Previsions = "Prévisions présentes";
				}
				else
				{
					if (Session.Config.CurrentFiltres.ContainsActivite(true, null))
					{
						if (Session.Config.CurrentFiltres.ContainsActivite(inscrit.IdAct))
						{
							p.Previsions = inscrit.GetLibPrevisions();
						}
					}
					else
					{
						if (Session.Config.CurrentFiltres.ContainsActivite(inscrit.IdAct))
						{
							for (TTabletInscrunite inscrunite : inscrit.Inscrunites)
							{
								if (Session.Config.CurrentFiltres.ContainsActUnite(inscrit.IdAct, inscrunite.IdUni))
								{
									p.Previsions = GetPrevUnitaire(inscrunite, inscrit.Previsions);
								}
							}
						}
					}
				}
			}
			else if (p.Inscriptions.size() == 1)
			{
				TTabletInscrit inscrit = p.Inscriptions.get(0);

				// With zero units Previsions stays empty.
				if (inscrit.Inscrunites.size() == 1)
				{
					p.Previsions = GetPrevUnitaire(inscrit.Inscrunites.get(0), inscrit.Previsions);
				}
			}
		}

		return new Pair<>(personnes_return, isPointageActuel);
	}

	/**
	 * A unit with an id and a forecast count gives "Prév : <count> <label>", for example a count
	 * of 2.0 gives "Prév : 2.0" followed by the label. A unit without an id falls back to the
	 * registration-level forecasts. Anything else returns null, which callers store as is.
	 */
	private static String GetPrevUnitaire(TTabletInscrunite inscrunite, Vector<TTabletPrev> previsions)
	{
		if (inscrunite.IdUni != -1)
		{
			if (inscrunite.NbPrevCoj != -1.0)
			{
				String libUni = TTabletLibelle.GetFromIdRec(TTabletInscrit.Libelles, "UNI", inscrunite.IdUni).LibRec;

				return "Prév : " + inscrunite.NbPrevCoj + " " + libUni;
			}
		}
		else if (previsions.size() > 0)
		{
			return TTabletPrev.GetLibPrevisions(previsions);
		}

		return null;
	}

}
