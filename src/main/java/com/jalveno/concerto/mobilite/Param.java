/*
 * Settings screen that loads the shared Config, either from Session or from storage, and mirrors
 * it into checkboxes, spinners, a seek bar and a date button spread over three tabs. When the user
 * confirms, it writes the widget states back. A ViewFlipper moves between a main menu, a password
 * entry and an administration view that manages the device codes held in Session.profils and
 * stored as XML. Confirming on the main menu saves the configuration and fetches the list for the
 * chosen code and date on a worker thread. The worker reports back through a Handler, which closes
 * the activity on success, while checkbox listeners keep several groups of options consistent with
 * each other.
 */
package com.jalveno.concerto.mobilite;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalveno.commun.DateHelper;
import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.SoapHelper;
import com.jalveno.commun.usercontrols.UIBarreTitre;
import com.jalveno.concerto.objects.Config;
import com.jalveno.concerto.objects.ListeInscrits;
import com.jalveno.concerto.objects.ListePointages;
import com.jalveno.concerto.objects.Profil;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Param extends TabActivity {
	
	/**
	 * Device codes shown by spinCode, rebuilt from Session.profils in RemplitCodes.
	 */
	private String[] array_spinCode;
	/**
	 * Trimmed list names shown by spinListesInscr for the current device code, rebuilt in
	 * RemplitListes.
	 */
	private String[] array_spinListes;
	/**
	 * Pointing date. mMonth is zero-based as in Calendar, so every conversion to the packed
	 * integer adds one: year * 10000 + (month + 1) * 100 + day.
	 */
	int mYear;
    int mMonth;
    int mDay;
	
	/**
	 * Suppresses the data-usage toast for the first change of chkEnvoiDirectPtg, which comes from
	 * restoring the saved value in onCreate rather than from the user.
	 */
	boolean flagFirstCheck;
	
	ViewFlipper vfMain;
	/**
	 * Index of the child shown by vfMain: MAIN_MENU, ENTERING_PASSWD or STRUC_ADMIN. FlipViewTo
	 * compares the target against it to choose the slide direction.
	 */
	Integer mCurrentLayoutState;
	Spinner spinCode;
	Spinner spinListesInscr;
	SeekBar sbMode;
	Button btnDatePointage;
	CheckBox chkFiltrePrevus;
	CheckBox chkTriPrenom;
	CheckBox chkClasseScol;
	CheckBox chkTriParClasses;
	CheckBox chkLieuScol;
	CheckBox chkLieuInscr;
	CheckBox chkCodeAct;
	CheckBox chkIgnorerFichePointage;
	CheckBox chkAffiner;
	CheckBox chkInterdirePtgToutesAct;
	CheckBox chkInterdirePtgToutesUni;
	CheckBox chkInterrogerPtg;
	CheckBox chkEnvoiDirectPtg;
	LinearLayout layoutTriParClasses;
	ArrayAdapter<String> adapterCode;
	ArrayAdapter<String> adapterListes;
	EditText editPasswd;
	ListView lstCodes;
	EditText edtCode;
	EditText edtURL;
	
	CheckBox chkAutSaisiPrev;
	CheckBox chkAutSaisiReal;
	CheckBox chkAutSaisiAbs;
	CheckBox chkPointTransports;
	CheckBox chkPrevUniIndivCheck;
	CheckBox chkRealUniIndivCheck;
	CheckBox chkRealHorIndivCheck;
	CheckBox chkPrevUniMultiCheck;
	CheckBox chkRealUniMultiCheck;
	CheckBox chkRealHorMultiCheck;
	CheckBox chkPrevQrCodeCheck;
	CheckBox chkRealQrCodeCheck;
	
	Context context;
	Config config;
	
	/**
	 * Single builder reused for every alert shown by this activity.
	 */
	Builder builder;
    
	TabHost mTabHost;

    FrameLayout mTabContent;
    
    /**
     * Outcome flags written by the worker thread in getListe and read by its Handler on the UI
     * thread once the work is done.
     */
    boolean compression_ok;
    boolean resetFiltre;
    boolean liste_ok;
    boolean licence_ok;
    /**
     * Passed on to ConnectionManager.ProcessGetListe. It is set by the reload prompt in
     * onClickbtnOK (Yes gives true, No gives false) and is true for every direct fetch.
     */
    boolean reload;
    
    /**
     * Progress dialog shared by getListe and onClickbtnTest, dismissed by each one's Handler.
     */
    ProgressDialog dialog;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.param);
		context = getApplicationContext();
		// Reuse the configuration already held in memory when another screen loaded it; otherwise
		// read it from storage.
		if(Session.Config != null)
			config = Session.Config;
		else {
			config = Config.LireConfig(getApplicationContext());
		}
		UIBarreTitre barreTitre = new UIBarreTitre(this);
		LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		if(llMain != null)
			llMain.addView(barreTitre, 0);
		// The title shows the package version name; if the lookup throws, the plain title is used
		// instead.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    String version = pInfo.versionName;
		    barreTitre.setTitle("Paramètres - v" + version);
		}
		catch(Exception e) {
			barreTitre.setTitle("Paramètres");
		}
		
		vfMain = (ViewFlipper)findViewById(R.id.vfMain);
		spinCode = (Spinner) findViewById(R.id.spCode);
		spinListesInscr = (Spinner) findViewById(R.id.spListesInscr);
		sbMode = (SeekBar) findViewById(R.id.sbMode);
		btnDatePointage = (Button) findViewById(R.id.btnDatePointage);
		chkFiltrePrevus = (CheckBox) findViewById(R.id.chkFiltrePrevus);
		chkTriPrenom = (CheckBox) findViewById(R.id.chkTriPrenom);
		chkClasseScol = (CheckBox) findViewById(R.id.chkClasseScol);
		chkTriParClasses = (CheckBox) findViewById(R.id.chkTriParClasses);
		chkLieuScol = (CheckBox) findViewById(R.id.chkLieuScol);
		chkLieuInscr = (CheckBox) findViewById(R.id.chkLieuInscr);
		chkCodeAct = (CheckBox) findViewById(R.id.chkCodeAct);
		chkAffiner = (CheckBox) findViewById(R.id.chkAffiner);
		chkIgnorerFichePointage = (CheckBox) findViewById(R.id.chkIgnoreFichePointage);
		chkInterdirePtgToutesAct = (CheckBox) findViewById(R.id.chkInterdirePtgToutesAct);
		chkInterdirePtgToutesUni = (CheckBox) findViewById(R.id.chkInterdirePtgToutesUni);
		chkInterrogerPtg = (CheckBox) findViewById(R.id.chkInterrogerPtg);
		chkEnvoiDirectPtg = (CheckBox) findViewById(R.id.chkEnvoiDirectPtg);
		layoutTriParClasses = (LinearLayout) findViewById(R.id.layoutTriParClasses);
		// Choosing a device code rebuilds the list spinner for that code. It then preselects the
		// list already stored for the chosen date if one exists, or the first entry otherwise.
		// Exceptions are only printed, leaving the spinner as RemplitListes left it.
		spinCode.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
		    public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
		        try {
		        	RemplitListes(spinCode.getSelectedItem().toString());
		        	if(spinListesInscr.getCount() > 0) {
		        		String selectedItem = spinCode.getSelectedItem().toString();
		        		// Packs the date as an integer, so with mMonth 2 and mDay 5 the last four
		        		// digits are 0305.
		        		int dateInt = mYear * 10000 + (mMonth + 1) * 100 + mDay;
		        		if(ListeInscrits.ExisteListe(selectedItem, dateInt)) {
		        			String iname = ListeInscrits.INameHelper(selectedItem, dateInt);
		        			// The name from INameHelper carries four trailing characters that are
		        			// cut off before looking up its position in adapterListes.
		        			iname = iname.substring(0, iname.length()-4);
		        			int pos = adapterListes.getPosition(iname);
		        			spinListesInscr.setSelection(pos, true);
		        		}
		        		else {
			        		spinListesInscr.setSelection(0, true);
		        		}
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }

		});
		// Besides the exclusivity rule in onClasseScolaireCheck, the sort-by-class row is tied to
		// this box. Checking it shows the row; unchecking clears chkTriParClasses and hides the
		// row.
		chkClasseScol.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onClasseScolaireCheck(isChecked);
				if(isChecked) {
					layoutTriParClasses.setVisibility(View.VISIBLE);
				}
				else {
					chkTriParClasses.setChecked(false);
					layoutTriParClasses.setVisibility(View.GONE);
				}
			}
		});
		chkLieuScol.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onLieuScolaireCheck(isChecked);
			}
		});
		chkLieuInscr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onLieuInscrCheck(isChecked);
			}
		});
		// Querying other pointings forces direct sending: the send box is checked and locked while
		// this one is checked. Unchecking only unlocks the send box and leaves its state as it
		// was.
		chkInterrogerPtg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					chkEnvoiDirectPtg.setChecked(true);
					chkEnvoiDirectPtg.setEnabled(false);
				}
				else {
					chkEnvoiDirectPtg.setEnabled(true);
				}
			}
		});
		// When the saved send flag is true, restoring it at the end of onCreate checks the box and
		// fires this listener once. The flag is true at that moment, so no toast appears, and it
		// is then cleared for real user changes. When the saved flag is false, the box stays
		// unchecked and no change fires.
		flagFirstCheck = (config.EnvoiAutoPointages == null) ? false : config.EnvoiAutoPointages;
		chkEnvoiDirectPtg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!flagFirstCheck)
					printOnInterrogerPtgMessage(isChecked);
				flagFirstCheck = false;
			}
		});
		
		editPasswd = (EditText) findViewById(R.id.edtPasswd);
		// Pressing Done on the soft keyboard submits the password as the OK button would. Any
		// exception from the check is ignored, and the event is always reported as handled.
		OnEditorActionListener clavierListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	try {
						onClickbtnOKCode(editPasswd);
					}
					catch (Exception e) { }
                }
                return true;
            }
        };
        editPasswd.setOnEditorActionListener(clavierListener);
        
		lstCodes = (ListView) findViewById(R.id.lstCodes);
		edtCode = (EditText) findViewById(R.id.edtCode);
		edtURL = (EditText) findViewById(R.id.edtURL);
		
		chkAutSaisiPrev = (CheckBox) findViewById(R.id.chkAutSaisiPrev);
		chkAutSaisiReal = (CheckBox) findViewById(R.id.chkAutSaisiReal);
		chkAutSaisiAbs = (CheckBox) findViewById(R.id.chkAutSaisiAbs);
		chkPointTransports = (CheckBox) findViewById(R.id.chkPointTransports);
		
		chkPrevUniIndivCheck = (CheckBox) findViewById(R.id.chkPrevUniIndivCheck);
		chkRealUniIndivCheck = (CheckBox) findViewById(R.id.chkRealUniIndivCheck);
		chkRealHorIndivCheck = (CheckBox) findViewById(R.id.chkRealHorIndivCheck);
		chkPrevUniMultiCheck = (CheckBox) findViewById(R.id.chkPrevUniMultiCheck);
		chkRealUniMultiCheck = (CheckBox) findViewById(R.id.chkRealUniMultiCheck);
		chkRealHorMultiCheck = (CheckBox) findViewById(R.id.chkRealHorMultiCheck);
		chkPrevQrCodeCheck = (CheckBox) findViewById(R.id.chkPrevQrCodeCheck);
		chkRealQrCodeCheck = (CheckBox) findViewById(R.id.chkRealQrCodeCheck);
		builder = new AlertDialog.Builder(this);
		
		// Each Prev/Real pair below follows one rule, applied in onIndivCheck, onMultiCheck and
		// onQrCodeCheck.
		chkPrevUniIndivCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onIndivCheck(buttonView, isChecked);
			}
		});
		chkRealUniIndivCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onIndivCheck(buttonView, isChecked);
			}
		});
		chkPrevUniMultiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onMultiCheck(buttonView, isChecked);
			}
		});
		chkRealUniMultiCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onMultiCheck(buttonView, isChecked);
			}
		});
		chkPrevQrCodeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onQrCodeCheck(buttonView, isChecked);
			}
		});
		chkRealQrCodeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onQrCodeCheck(buttonView, isChecked);
			}
		});
		// The two restriction boxes are linked so that the units option cannot stay on without the
		// activities option.
		chkInterdirePtgToutesAct.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onInterdirePtgToutesActCheck(buttonView, isChecked);
			}
		});
		chkInterdirePtgToutesUni.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onInterdirePtgToutesUniCheck(buttonView, isChecked);
			}
		});
		
		// Three tabs, each with a custom indicator from createTabView and its content taken from a
		// child of the layout.
		mTabHost = getTabHost();
        mTabContent = mTabHost.getTabContentView();
        
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        mTabHost.addTab(mTabHost.newTabSpec("tab1")
        	.setIndicator(createTabView(mTabHost.getContext(), "Réseau"))
        	.setContent(R.id.ongletReseau)
        );
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
        	.setIndicator(createTabView(mTabHost.getContext(), "Périphériques"))
        	.setContent(R.id.ongletPeriphs)
        );
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
    		.setIndicator(createTabView(mTabHost.getContext(), "Préférences"))
    		.setContent(R.id.ongletPreferences)
    	);
        
        // Done on the code field adds the typed device code, as the add button does.
        OnEditorActionListener edtCodeListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	try {
						onClickbtnAjouter(edtCode);
					}
					catch (Exception e) { }
                }
                return true;
            }
        };
        edtCode.setOnEditorActionListener(edtCodeListener);
        
        
        // After a configuration change, the previous instance hands back its flipper position.
        // mCurrentLayoutState is assigned before flipping because FlipViewTo reads it to pick the
        // animation. A fresh start shows the main menu.
        Integer layoutState = (Integer) getLastNonConfigurationInstance();
        if(layoutState != null) {
			mCurrentLayoutState = layoutState;
			FlipViewTo(layoutState);
		}
        else {
        	mCurrentLayoutState = MAIN_MENU;
        }
        
        // Fills spinCode from the profiles read from XML.
        RemplitCodes();        
        
        // get the current date
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // display the current date
        btnDatePointage.setText(DateHelper.YMDToString(mYear, mMonth + 1, mDay));
        
        // Rereads the profiles and passes every code through AddCode, which skips codes already
        // present, then binds lstCodes to Session.profils. Errors are swallowed, leaving the list
        // unbound.
        try {
        	// Lecture de la table de profils
    		Session.profils = Profil.ReadFromXML(getApplicationContext(), false);
    		for(int i=0; i<Session.profils.size(); i++) {
    			AddCode(Session.profils.get(i).CodPeriph);
    		}
    		UpdateListe();
        }
        catch (Exception e) {
        }
        
        
        
        // Everything in this block shares one catch, so the first exception silently skips all
        // remaining widget restores.
        try {
        	// Coche le périphérique selon le paramétrage
        	int iCodePeriph = adapterCode.getPosition(config.CodPeriph);
        	spinCode.setSelection(iCodePeriph, true);
        	
        	// Lecture du paramétrage
            sbMode.setProgress(config.ModeReseau);
            chkFiltrePrevus.setChecked(config.OnlyPrev);
            
            chkTriPrenom.setChecked(config.TriPrenom);
            chkClasseScol.setChecked(config.ClasseScol);
            chkTriParClasses.setChecked(config.TriParClasses);
            chkLieuScol.setChecked(config.LieuScol);
            chkLieuInscr.setChecked(config.LieuInscr);
            chkCodeAct.setChecked(config.CodeAct);
            chkAffiner.setChecked(config.AffinerPointageHeure);
            chkIgnorerFichePointage.setChecked(config.IgnorerFichePointage);
            
            edtURL.setText(config.UrlWS);
            
            // Missing (null) settings fall back to defaults. The four input and transport
            // permissions and the individual Real unit and hour options start checked; every other
            // option starts unchecked.
            chkAutSaisiPrev.setChecked((config.AutoriserSaisiePrev == null) ? true : config.AutoriserSaisiePrev);
            chkAutSaisiReal.setChecked((config.AutoriserSaisieReal == null) ? true : config.AutoriserSaisieReal);
            chkAutSaisiAbs.setChecked((config.AutoriserSaisieAbs == null) ? true : config.AutoriserSaisieAbs);
            chkPointTransports.setChecked((config.PointerTransports == null) ? true : config.PointerTransports);
            chkPrevUniIndivCheck.setChecked((config.PrevUniIndivCochee == null) ? false : config.PrevUniIndivCochee);
            chkRealUniIndivCheck.setChecked((config.RealUniIndivCochee == null) ? true : config.RealUniIndivCochee);
            chkRealHorIndivCheck.setChecked((config.RealHorIndivCochee == null) ? true : config.RealHorIndivCochee);
            chkPrevUniMultiCheck.setChecked((config.PrevUniMultiCochee == null) ? false : config.PrevUniMultiCochee);
        	chkRealUniMultiCheck.setChecked((config.RealUniMultiCochee == null) ? false : config.RealUniMultiCochee);
        	chkRealHorMultiCheck.setChecked((config.RealHorMultiCochee == null) ? false : config.RealHorMultiCochee);
        	chkPrevQrCodeCheck.setChecked((config.PrevQrCodeCochee == null) ? false : config.PrevQrCodeCochee);
        	chkRealQrCodeCheck.setChecked((config.RealQrCodeCochee == null) ? false : config.RealQrCodeCochee);
        	chkInterdirePtgToutesAct.setChecked((config.InterdirePointageToutesActivites == null) ? false : config.InterdirePointageToutesActivites);
        	chkInterdirePtgToutesUni.setChecked((config.InterdirePointageToutesUnites == null) ? false : config.InterdirePointageToutesUnites);
        	// Restored before chkEnvoiDirectPtg, so when this box is checked its listener forces
        	// and locks the send box first.
        	chkInterrogerPtg.setChecked((config.InterrogerAutresPointages == null) ? false : config.InterrogerAutresPointages);
        	chkEnvoiDirectPtg.setChecked((config.EnvoiAutoPointages == null) ? false : config.EnvoiAutoPointages);
            
            // Date de pointage
            if(Session.DatePointage > 0) {
            	mYear = Session.DatePointage / 10000;
                mMonth = ((Session.DatePointage / 100) - (mYear * 100)) - 1;
                mDay = Session.DatePointage - (mYear * 10000) - ((mMonth + 1) * 100);
                btnDatePointage.setText(DateHelper.YMDToString(mYear, mMonth + 1, mDay));
            }
            
            // Reselects the list currently held in Session when it has a name.
            if(Session.Liste.Name.length() > 0) {
            	int iListe = adapterListes.getPosition(Session.Liste.Name);
            	spinListesInscr.setSelection(iListe, true);
            }
            
        }
        catch(Exception e) {
        }
        

	}
	
	/**
	 * The three display options (class, school place, enrolment place) exclude each other:
	 * checking one clears the other two. Clearing fires their listeners with false, which does
	 * nothing, so there is no loop.
	 */
	private void onClasseScolaireCheck(boolean isChecked) {
		if(isChecked) {
			chkLieuScol.setChecked(false);
			chkLieuInscr.setChecked(false);
		}
	}
	
	private void onLieuScolaireCheck(boolean isChecked) {
		if(isChecked) {
			chkClasseScol.setChecked(false);
			chkLieuInscr.setChecked(false);
		}
	}
	
	private void onLieuInscrCheck(boolean isChecked) {
		if(isChecked) {
			chkClasseScol.setChecked(false);
			chkLieuScol.setChecked(false);
		}
	}
	
	/**
	 * Warns about data usage only when the option is switched on.
	 */
	private void printOnInterrogerPtgMessage(boolean isChecked) {
		if(isChecked) {
			Toast toast = Toast.makeText(Param.this, "Attention, cela implique de la consommation de données.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * The individual Prev and Real boxes may not both be checked: the box just changed wins and
	 * the other is cleared. Clearing re-enters this method, but by then the condition is false.
	 */
	private void onIndivCheck(CompoundButton buttonView, boolean isChecked) {
		if(chkPrevUniIndivCheck.isChecked() && chkRealUniIndivCheck.isChecked()) {
			if(buttonView == chkPrevUniIndivCheck)
				chkRealUniIndivCheck.setChecked(false);
			else
				chkPrevUniIndivCheck.setChecked(false);
		}
	}
	
	/**
	 * Same rule for the multiple Prev and Real boxes: the box just changed keeps its state.
	 */
	private void onMultiCheck(CompoundButton buttonView, boolean isChecked) {
		if(chkPrevUniMultiCheck.isChecked() && chkRealUniMultiCheck.isChecked()) {
			if(buttonView == chkPrevUniMultiCheck)
				chkRealUniMultiCheck.setChecked(false);
			else
				chkPrevUniMultiCheck.setChecked(false);
		}
	}
	
	/**
	 * Same rule for the QR code Prev and Real boxes.
	 */
	private void onQrCodeCheck(CompoundButton buttonView, boolean isChecked) {
		if(chkPrevQrCodeCheck.isChecked() && chkRealQrCodeCheck.isChecked()) {
			if(buttonView == chkPrevQrCodeCheck)
				chkRealQrCodeCheck.setChecked(false);
			else
				chkPrevQrCodeCheck.setChecked(false);
		}
	}
	
	/**
	 * Turning off the activities restriction also turns off the units restriction.
	 */
	private void onInterdirePtgToutesActCheck(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked) {
			chkInterdirePtgToutesUni.setChecked(false);
		}
	}
	
	/**
	 * Turning on the units restriction turns on the activities restriction. Together with the rule
	 * above, Uni checked always implies Act checked.
	 */
	private void onInterdirePtgToutesUniCheck(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			chkInterdirePtgToutesAct.setChecked(true);
		}
	}

	/**
	 * Builds a tab indicator from the tabs_bg_admin layout with the given label.
	 */
	private static View createTabView(final Context context, final String text) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg_admin, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
	
	/**
	 * From the password or administration view, Back returns to the main menu. Only from the main
	 * menu does it leave the activity.
	 */
	@Override
	public void onBackPressed() {
		if (mCurrentLayoutState == STRUC_ADMIN) {
			FlipViewTo(MAIN_MENU);
		}
		else if(mCurrentLayoutState == ENTERING_PASSWD) {
			FlipViewTo(MAIN_MENU);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Keeps the flipper position across a configuration change; onCreate reads it back with
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	   return mCurrentLayoutState;
	}
	
	/**
	 * Whatever the id, this builds a date picker seeded with the current mYear, mMonth and mDay;
	 * the only id this class passes is 0.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_DARK, mDateSetListener, mYear, mMonth, mDay);
	}
	
	/**
	 * Stores the picked date (the picker's month is already zero-based) and shows it on the
	 * button. It is packed and saved only when OK is confirmed.
	 */
	DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            btnDatePointage.setText(DateHelper.YMDToString(mYear, mMonth + 1, mDay));
	        }
	    };
	
	public void onClickbtnDatePointage(View view) throws Exception {
		showDialog(0);
	}
	
	/**
	 * Leaves without saving anything. Errors from setResult are ignored, and finish always runs.
	 */
	public void onClickbtnAnnuler(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		try {
			setResult(RESULT_CANCELED, null);
		}
		catch (Exception e) {}
		finally {
			finish();
		}
	}	
	
	/**
	 * Picks the device code and decides whether to offer a reload; saving and fetching are
	 * delegated to getListe.
	 */
	public void onClickbtnOK(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		
		int dateInt = mYear * 10000 + (mMonth + 1) * 100 + mDay;
		int modeReseau = sbMode.getProgress();
		String selectedItem;
		// Without a spinner selection, the code saved in Session.Config is used. If reading it
		// throws, the options are saved with an empty device code and the screen closes with
		// RESULT_OK without fetching any list.
		if(spinCode.getSelectedItem() != null)
			selectedItem = spinCode.getSelectedItem().toString();
		else {
			try {
				selectedItem = Session.Config.CodPeriph;
			}
			catch(Exception e) {
				
				config.CodPeriph = "";
				config.OnlyPrev = chkFiltrePrevus.isChecked();
	            config.TriPrenom = chkTriPrenom.isChecked();
	            config.ClasseScol = chkClasseScol.isChecked();
	            config.TriParClasses = chkTriParClasses.isChecked();
	            config.LieuScol = chkLieuScol.isChecked();
	            config.LieuInscr = chkLieuInscr.isChecked();
	            config.CodeAct = chkCodeAct.isChecked();
	            config.AffinerPointageHeure = chkAffiner.isChecked();
	            config.IgnorerFichePointage = chkIgnorerFichePointage.isChecked();
	            config.InterdirePointageToutesActivites = chkInterdirePtgToutesAct.isChecked();
	            config.InterdirePointageToutesUnites = chkInterdirePtgToutesUni.isChecked();
	            config.InterrogerAutresPointages = chkInterrogerPtg.isChecked();
	            config.EnvoiAutoPointages = chkEnvoiDirectPtg.isChecked();
	            config.ModeReseau = sbMode.getProgress();
	            
	            Config.SauverConfig(Param.this, config);
	            Toast toast = Toast.makeText(Param.this, "Paramétrage sauvegardé.", Toast.LENGTH_LONG);
	            toast.setGravity(Gravity.CENTER, 0, 0);
	            toast.show();
	            setResult(RESULT_OK, null);
				Param.this.finish();
				
				return;
			}
		}
		// reload defaults to true for the direct getListe calls. liste_ok and licence_ok are reset
		// so that a previous attempt's result does not carry over.
		reload = true;
		liste_ok = false;
		licence_ok = false;
		
		// The reload prompt appears only when three conditions hold: mode is 1, the date is not
		// earlier than DateHelper.GetCurrentDateAsInt, and a list for this code and date already
		// exists. Both answers fetch; they differ only in the reload flag passed on.
		if(modeReseau == 1 && dateInt >= DateHelper.GetCurrentDateAsInt()) {
			if(ListeInscrits.ExisteListe(selectedItem, dateInt)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							reload = true;
							getListe();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							reload = false;
							getListe();
							break;
						}
					}
					
				};
				String message = "Une liste d'inscrits a déjà été obtenue pour le "+DateHelper.IntDateToString(dateInt)+".\nSouhaitez-vous la récupérer à nouveau ?\nAttention, cela implique de la consommation de données.";
				builder.setMessage(message).setPositiveButton("Oui", dialogClickListener)
				.setNegativeButton("Non", dialogClickListener).show();
			}
			else
				getListe();
		}
		else {
			getListe();
		}
	}
	
	/**
	 * Runs on the UI thread up to the thread start. The worker saves the settings, updates Session
	 * and fetches the list, and the nested Handler reports the outcome, finishing the activity on
	 * success.
	 */
	private void getListe() {
		
		resetFiltre = false;
		dialog = ProgressDialog.show(Param.this, "", "Chargement de la liste...", true);
		
		new Thread() {
			
            public void run() {
        		// Each change check below compares a widget with the value still held in config,
        		// so it must run before the block that copies widgets into config.
        		compression_ok = true;
        		
        		// A changed "only planned" option is pushed straight into the current filters.
        		if(config.OnlyPrev != chkFiltrePrevus.isChecked()) {
        			config.CurrentFiltres.OnlyPrevus = chkFiltrePrevus.isChecked();
        		}
        		
        		if(spinCode.getSelectedItem() != null) {
        			String selectedItem = spinCode.getSelectedItem().toString();
        			// A different device code clears the login and the session profile and forces
        			// a filter reset. Keeping the same code marks the session as logged in.
        			if(!selectedItem.equals(config.CodPeriph)) {
                		resetFiltre = true;
    					config.CodPeriph = selectedItem;
    					
    					Session.logged = false;
    					Session.profil = new Profil(context);
                	}
        			else {
        				Session.logged = true;
        			}
        		}
        		
        		// Si les filtres ont été changés, on met à jour la liste déjà présente
    			if(config.ClasseScol != chkClasseScol.isChecked()
    					|| config.LieuScol != chkLieuScol.isChecked()
    					|| config.LieuInscr != chkLieuInscr.isChecked()) {
    				resetFiltre = true;
    			}
        		config.OnlyPrev = chkFiltrePrevus.isChecked();
        		config.TriPrenom = chkTriPrenom.isChecked();
        		config.ClasseScol = chkClasseScol.isChecked();
        		config.TriParClasses = chkTriParClasses.isChecked();
        		config.LieuScol = chkLieuScol.isChecked();
        		config.LieuInscr = chkLieuInscr.isChecked();
        		config.CodeAct = chkCodeAct.isChecked();
        		config.AffinerPointageHeure = chkAffiner.isChecked();
        		config.IgnorerFichePointage = chkIgnorerFichePointage.isChecked();
        		config.InterdirePointageToutesActivites = chkInterdirePtgToutesAct.isChecked();
        		config.InterdirePointageToutesUnites = chkInterdirePtgToutesUni.isChecked();
        		config.InterrogerAutresPointages = chkInterrogerPtg.isChecked();
        		config.EnvoiAutoPointages = chkEnvoiDirectPtg.isChecked();
        		config.ModeReseau = sbMode.getProgress();
        		
        		// Sauve la configuration
    			Config.SauverConfig(Param.this, config);
    			Session.Config = config;
    			
            	if(Session.Liste != null)
    				Session.Liste.CodPeriph = config.CodPeriph;        	
            	
        		// A new date also resets the filters; the packed date is compared with the session
        		// date before that date is replaced.
        		int dateInt = mYear * 10000 + (mMonth + 1) * 100 + mDay;
        		
        		if(dateInt != Session.DatePointage) {
        			resetFiltre = true;
        		}
            	Session.DatePointage = dateInt;
            	Session.Pointages = ListePointages.GetListe(Param.this);
        		
        		// Démo
        		if(config.CodPeriph != null && (config.CodPeriph.equals("demoCreche")
        				|| config.CodPeriph.equals("demoResto")
        				|| config.CodPeriph.equals("demoCom"))) {
        			licence_ok = true;
        			liste_ok = ConnectionManager.ProcessGetListeDemo(Param.this, Session.DatePointage);
        		}
        		else{
        				
        			// Mode 0 needs no licence. In any other mode, a failed licence test posts the
        			// message at once and skips the fetch, and the Handler shows the licence text.
        			if(Session.Config.ModeReseau == 0) {
        				licence_ok = true;
        			}
        			else {
        				licence_ok = Session.WS_TestLicence(Param.this);
	        			if(!licence_ok) {
	        				handler.sendEmptyMessage(0);
	        				return;
	        			}
        			}

    				// The chosen list name is null when the list spinner has no selection. An
    				// UnsupportedEncodingException from the fetch is reported as missing
    				// compression, and liste_ok keeps the false set in onClickbtnOK.
    				String selectedItem = spinListesInscr.getSelectedItem() == null ? null : spinListesInscr.getSelectedItem().toString();
    				try {
    					liste_ok = ConnectionManager.ProcessGetListe(Param.this, Session.DatePointage, selectedItem, reload);
    				}
    				catch(UnsupportedEncodingException e) {
    					compression_ok = false;
    				}
        		}
        		
        		handler.sendEmptyMessage(0);
        	}
        	
            // Created as a field of the anonymous Thread, so it is built in getListe on the UI
            // thread and handles messages there, where dialogs and finish can be used.
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    
                	dialog.dismiss();
            		
                	// Checks run in order: licence, then compression, then list. Only a fetched
                	// list initialises the filters (resetFiltre decides whether they are reset)
                	// and closes the screen.
                	if(!licence_ok) {
                		String message = "Paramétrage sauvegardé.\nLe nombre de licences Concerto Mobilité Opus est insuffisant ou " +
            					"le code periphérique '"+Session.Config.CodPeriph+"' est déjà utilisé.";
                		showCustomToastMessage(message);
                		return;
                	}
                	if(!compression_ok) {
                		String message = "La compression du contenu dynamique du web service n'est pas activée";
                		showCustomToastMessage(message);
        				return;
        			}
        			if(liste_ok) {
        				Session.Config.CurrentFiltres.Init(Param.this, resetFiltre);
        				setResult(RESULT_OK, null);
        				Param.this.finish();
        			}
        			else {
        				String message = "Paramétrage sauvegardé. Impossible de récupérer la liste !";
        				showCustomToastMessage(message);
        			}

                }
            };
            
	    }.start();
	}
	
	/**
	 * Long toast at the bottom centre using the custom_toast layout; getListe's Handler uses it
	 * for its failure messages.
	 */
	public void showCustomToastMessage(String message) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,null);

		TextView text = (TextView) layout.findViewById(R.id.textCustomToast);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Opens the password view with an empty, focused field and the soft keyboard shown.
	 */
	public void onClickbtnParamAvances(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		FlipViewTo(ENTERING_PASSWD);
		editPasswd.setText("");
		editPasswd.requestFocus();
		AfficherClavier(editPasswd, true);
	}
	
	/**
	 * Rebuilds spinCode from the profile file, replacing Session.profils with what is stored. On
	 * any error the previous adapter stays in place.
	 */
	public void RemplitCodes() {
		try {
			Context context = getApplicationContext();
			Session.profils = Profil.ReadFromXML(context, false);
			array_spinCode = new String[Session.profils.size()];
			for(int i=0; i<Session.profils.size(); i++) {
				array_spinCode[i] = Session.profils.get(i).CodPeriph;
			}
			adapterCode = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_spinCode);
			spinCode.setAdapter(adapterCode);
			adapterCode.notifyDataSetChanged();
		}
		catch (Exception e) {
        }
	}
	
	// Remplit le Spinner avec les listes pour le codeperiph spécifié
	public void RemplitListes(String codePeriph) {
		
		// Each entry is the list name trimmed; no lists for the code give an empty spinner.
		Vector<ListeInscrits> vectListes = ListeInscrits.GetListes(codePeriph);
		array_spinListes = new String[vectListes.size()];
		
		try {
			for(int i=0; i<vectListes.size(); i++) {
				ListeInscrits currentListe = vectListes.get(i);
				String currentName = currentListe.Name;
				array_spinListes[i] = currentName.trim();
			}
			adapterListes = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_spinListes);
			spinListesInscr.setAdapter(adapterListes);
		}
		catch (Exception e) {
        }
	}
	
	/**
	 * Hides the keyboard before leaving the password view.
	 */
	public void onClickbtnAnnulerCode(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		AfficherClavier(editPasswd, false);
		FlipViewTo(MAIN_MENU);
	}
	
	/**
	 * Checks the typed password against the profile of the selected device code, falling back to
	 * the factory value when no profile matches.
	 */
	public void onClickbtnOKCode(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		AfficherClavier(editPasswd, false);
		String password = editPasswd.getText().toString();
		
		// Mot de passe d'usine, pris dans la configuration du périphérique (MdpAdmin), utilisé aussi quand aucun profil ne correspond
		String mdpUsine = config.MdpAdmin;
		
		String trueHash_password = mdpUsine;

		// On recherche le mot de passe correspondant au code périphérique instance
		for (int i=0; i< Session.profils.size(); i++) {
			if( Session.profils.get(i).CodPeriph.equals(spinCode.getSelectedItem().toString()) ) {
				trueHash_password = Session.profils.get(i).Password;
				break;
			}
		}
		
		// Access is granted in three cases: the expected value is null and the factory value is
		// typed; the stored value equals the factory value and that value is typed as is; or the
		// MD5 of the typed text equals the stored value. A wrong entry clears the field and stays
		// on the password view.
		if((trueHash_password == null && password.equals(mdpUsine))   ||
		   (trueHash_password != null && trueHash_password.equals(mdpUsine) && password.equals(mdpUsine)) ||
		   (trueHash_password != null && MiscHelper.MD5(password).equals(trueHash_password))
		  ) {
			FlipViewTo(STRUC_ADMIN);
		} else {
			Toast.makeText(getApplicationContext(), "Mot de passe incorrect", Toast.LENGTH_SHORT).show();
			editPasswd.setText("");
		}
	}
	
	/**
	 * Returns to the main menu without writing the profile file. Codes added or removed in
	 * Session.profils stay in memory.
	 */
	public void onClickbtnAnnulerAdmin(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		FlipViewTo(MAIN_MENU);
	}
	
	/**
	 * Saves the profile list first, so the RemplitCodes call below reads back what was just
	 * written. The admin options are only copied into config here; this method does not call
	 * Config.SauverConfig, so they are stored when the main OK path saves config.
	 */
	public void onClickbtnOKAdmin(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		Profil.SaveToXML(getApplicationContext(),Session.profils);
		
		config.UrlWS = edtURL.getText().toString();
		config.AutoriserSaisiePrev = chkAutSaisiPrev.isChecked();
		config.AutoriserSaisieReal = chkAutSaisiReal.isChecked();
		config.AutoriserSaisieAbs = chkAutSaisiAbs.isChecked();
		config.PointerTransports = chkPointTransports.isChecked();
		config.PrevUniIndivCochee = chkPrevUniIndivCheck.isChecked();
		config.RealUniIndivCochee = chkRealUniIndivCheck.isChecked();
		config.RealHorIndivCochee = chkRealHorIndivCheck.isChecked();
		config.PrevUniMultiCochee = chkPrevUniMultiCheck.isChecked();
		config.RealUniMultiCochee = chkRealUniMultiCheck.isChecked();
		config.RealHorMultiCochee = chkRealHorMultiCheck.isChecked();
		config.PrevQrCodeCochee = chkPrevQrCodeCheck.isChecked();
		config.RealQrCodeCochee = chkRealQrCodeCheck.isChecked();
		
		
		RemplitCodes();
		
		try {
			// On coche le code périph de la config venant d'être modifiée
			int pos = adapterCode.getPosition(config.CodPeriph);
			if(pos != -1)
				spinCode.setSelection(pos, true);
			else if(Session.profils.size()>0)
				spinCode.setSelection(0, true);
		}
		catch(Exception e) {
		}

		FlipViewTo(MAIN_MENU);
	}
	
	/**
	 * Calls WS_Test on the typed URL on a worker thread and shows the reply or the error in a
	 * dialog.
	 */
	public void onClickbtnTest(View view) throws Exception {
		MiscHelper.VibrateShort(this);
		
		dialog = ProgressDialog.show(Param.this, "", "Test de la connexion...", true);
		
		new Thread() {
            private String result = "Retour du WebService OK :\n";

            public void run() {
				if(edtURL.getText().toString().startsWith("http://") || edtURL.getText().toString().startsWith("https://")) {
					
		            try {
						Map<String, Object> propertyInfos = new HashMap<String, Object>();
						
		            	Object response = SoapHelper.RequestStringWebService("WS_Test", edtURL.getText().toString(), propertyInfos);
			            
						result += response.toString();
						

		            } catch (UnsupportedEncodingException e1) {
		            	result = "Erreur lors de l'appel du WebService :\n";
		            	result += e1.getMessage();
		            } catch (Exception e) {
		            	result = "Erreur lors de l'appel du WebService :";
		            	result += e.getMessage();
					}
				} else {
					result = "Erreur : l'URL doit commencer par 'http://' ou 'https://'";
				}
				handler.sendEmptyMessage(0);
            }
            
            // Built together with the thread object on the UI thread, so the result dialog is
            // shown there.
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    
                	dialog.dismiss();
                	
                	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
						
					};
					builder.setMessage(result).setPositiveButton("OK", dialogClickListener).show();
                }
            };
            
	    }.start();
	}
	
	/**
	 * Rejects codes that contain any of the characters listed below or are made only of spaces.
	 * Otherwise it adds the code to Session.profils (duplicates are ignored) and refreshes the
	 * list. Nothing is written to XML until onClickbtnOKAdmin.
	 */
	public void onClickbtnAjouter(View view) throws Exception {
		String codePeriphToAdd = edtCode.getText().toString();
		
		String[] forbiddenChar = {"_", ",", ".", "-" };
		String forbiddenCharMsg = "";
		for(int i=0; i<forbiddenChar.length; i++) {
			if(codePeriphToAdd.contains(forbiddenChar[i])) {
				// Builds a quoted, comma-separated list of the offending characters; for example,
				// "A_B.C" yields '_', '.'.
				forbiddenCharMsg += (forbiddenCharMsg.equals("") ? "" : ", ")+"'"+forbiddenChar[i]+"'";
			}
		}
		
		String message = null;
		
		if(!forbiddenCharMsg.equals("")) {
			
			
			message = "Le code périphérique contient un ou plusieurs caractères interdits : " + forbiddenCharMsg +
					"\nVeuillez le modifier avant de l'ajouter";
			builder.setTitle("Ajout impossible")
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.cancel();
			    }
			 }).show();
			return;
		}
		else if(codePeriphToAdd.replace(" ", "").equals("")) {
			
			// Only spaces are stripped before the emptiness test, so a code made of spaces alone
			// is refused.
			message = "Le code périphérique n'est pas valide\nVeuillez le modifier avant de l'ajouter";
			builder.setTitle("Ajout impossible")
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	dialog.cancel();
			    }
			 }).show();
			return;
		}
		
		
		AddCode(codePeriphToAdd);
		UpdateListe();
		edtCode.setText("");
	}
	
	/**
	 * After confirmation, keeps the profiles whose row in lstCodes is not checked and rebinds the
	 * list.
	 */
	public void onClickbtnSupprimer(View view) throws Exception {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					SparseBooleanArray sba = lstCodes.getCheckedItemPositions();
					Vector<Profil> profils = new Vector<Profil>();
					for(int i=0; i<Session.profils.size(); i++) {
						// SparseBooleanArray.get returns false for positions never checked, so
						// those rows are kept.
						if(!sba.get(i)) {
							profils.add(Session.profils.get(i));
						}
					}
					Session.profils = profils;
					UpdateListe();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
			
		};
		
		
		builder.setMessage("Supprimer la sélection ?").setPositiveButton("Oui", dialogClickListener)
		.setNegativeButton("Annuler", dialogClickListener).show();
	}
	
	/**
	 * Compares exactly and case-sensitively, so a code already present is not added again. New
	 * profiles carry only the device code.
	 */
	public void AddCode(String codePeriphToAdd) {
		boolean codePeriphExists = false;
		for (int i=0; i<Session.profils.size(); i++) {
			if (Session.profils.get(i).CodPeriph.equals(codePeriphToAdd) ) {
				codePeriphExists = true;
				break;
			}
		}
		if(!codePeriphExists) {
			Profil profil = new Profil();
			profil.CodPeriph = codePeriphToAdd;
			Session.profils.add(profil);
		}
	}
	
	/**
	 * Binds lstCodes to Session.profils through ProfilAdapter; it is called after each change to
	 * the profile list.
	 */
	public void UpdateListe() {
		ProfilAdapter adapterProfils = new ProfilAdapter(this, R.layout.row_cod_periph, Session.profils);
		lstCodes.setAdapter(adapterProfils);
	}
	
	/**
	 * Shows the soft keyboard for the view, or hides it using the view's window token.
	 */
	private void AfficherClavier(View view, boolean afficher) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(afficher) {
           imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
           imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
     }
	
	/**
	 * Child indices of vfMain and the values of mCurrentLayoutState; their order drives the slide
	 * direction in FlipViewTo.
	 */
	private static final int MAIN_MENU = 0;
	private static final int ENTERING_PASSWD = 1;
	private static final int STRUC_ADMIN = 2;
	
	/**
	 * Moving to a lower index, such as from STRUC_ADMIN (2) back to MAIN_MENU (0), slides in from
	 * the left. Moving to the same or a higher index slides in from the right.
	 */
	public void FlipViewTo(int layout) {

		if(mCurrentLayoutState > layout) {
			vfMain.setInAnimation(getApplicationContext(),R.anim.slide_in_left); 
			vfMain.setOutAnimation(getApplicationContext(),R.anim.slide_out_right);
		}
		else {
			vfMain.setInAnimation(getApplicationContext(),R.anim.slide_in_right); 
			vfMain.setOutAnimation(getApplicationContext(),R.anim.slide_out_left);
		}
		vfMain.setDisplayedChild(layout);
		mCurrentLayoutState = layout;
		
	}
}
