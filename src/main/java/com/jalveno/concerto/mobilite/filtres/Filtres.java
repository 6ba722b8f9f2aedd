/*
 * Hosts the three filter tabs in a ViewPager, with one tab icon each and a title bar. When the
 * page changes, the filters of the page being left are saved with SaveFiltre, then the icons and
 * title are updated. Pressing back saves the visible page and finishes with RESULT_OK. The time
 * fields of the advanced tab open a TimePickerDialog through showDialog(0). The field that was
 * clicked is kept in the static clickedTimeField, read to fill the picker in onPrepareDialog, and
 * written back as HH:MM.
 */
package com.jalveno.concerto.mobilite.filtres;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalveno.commun.MiscHelper;
import com.jalveno.commun.usercontrols.UIBarreTitre;
import com.jalveno.concerto.mobilite.FragmentAdapter;
import com.jalveno.concerto.mobilite.R;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

public class Filtres extends FragmentActivity {
	
	// Référence principal au ViewPager
	private ViewPager pager;
	// Référence à l'UIBarreTitre
	private UIBarreTitre uibt;
	// Adapteur
	private PagerAdapter mPagerAdapter;
	// Fragments
	private List<Fragment> fragments;
	//Fragment actuel
	private FiltreFragment currentFragment;
	//Index fragment actuel
	private int currentIndex;
	//Onglets
	private LinearLayout layoutOnglets;
	private ImageView ivActUni;
	private ImageView ivNivClg;
	private ImageView ivAvancee;

    protected void onCreate(Bundle aInstanceStateBundle) 
    {
    	super.onCreate(aInstanceStateBundle);
        super.setContentView(R.layout.filtres_pager); 
        
        //Utilisation de l'UIBarreTitre
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        uibt = new UIBarreTitre(this); 
        container.addView(uibt,0);
        
        layoutOnglets = (LinearLayout)findViewById(R.id.layoutOnglets);

		//Récupérations des imageviews d'onglets
		ivActUni = (ImageView)findViewById(R.id.ivActUni);
		ivNivClg = (ImageView)findViewById(R.id.ivNivClg);
		ivAvancee = (ImageView)findViewById(R.id.ivAvancee);
		
		//Définition du premier onglet comme onglet actuel
		ivActUni.setSelected(true);
    	
    	//Ajout des fragments à la liste
    	fragments = new Vector<Fragment>();
		fragments.add(Fragment.instantiate(this, ActivitesUnitesFragment.class.getName()));
		fragments.add(Fragment.instantiate(this, NiveauxClgFragment.class.getName()));
		OptionsAvanceesFragment t2 = (OptionsAvanceesFragment)Fragment.instantiate(this, OptionsAvanceesFragment.class.getName());
		// Clicking a time field in the advanced tab records that field and opens the time picker.
		t2.SetTimeClickListener(mClickListener);
		fragments.add(t2);
		
		//Ajout du poids aux onglets en fonction du nombre de fragments
		layoutOnglets.setWeightSum(fragments.size());
		
		// Must match the first page, because onBackPressed and setTitleBarre read currentFragment
		// before any page change.
		currentFragment = (FiltreFragment)fragments.get(0);
		//Initialisation de l'adapter
		this.mPagerAdapter = new FragmentAdapter(super.getSupportFragmentManager(), fragments);

		this.pager = (ViewPager)super.findViewById(R.id.fiche_usager_pager);
        this.pager.setAdapter(this.mPagerAdapter);
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{}

			@Override
			public void onPageSelected(int arg0)
			{
				// Called before currentIndex is updated, so changeOnglet still saves the fragment
				// of the page being left.
				changeOnglet(true, arg0);
				currentIndex = arg0;
			}
        });
        
        currentIndex = 0;
        // save is false because no page has been left yet; this only sets the icons and the title.
        changeOnglet(false, currentIndex);
    }
    
    
    /**
	 * Récupère le texte (HH:MM) saisi dans le TimePicker et l'affecte à l'élément qui a créé le picker (TextView)
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			try
			{
				((TextView)clickedTimeField).setText(new StringBuilder()
				.append((hourOfDay < 10)?"0":"").append(hourOfDay).append(":")
				.append((minute < 10)?"0":"").append(minute));
			}
			catch(Exception ex)
			{}
		}
	};
	/**
	 * Lance le TimePanel une fois que l'on clique sur l'horaire permettant d'affiner les filtres
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			// Stored before showDialog, because onPrepareDialog and the time listener read the
			// field from here.
			clickedTimeField = arg0;
			// The activity calls onCreateDialog only the first time for id 0, and onPrepareDialog
			// every time the dialog is shown.
			showDialog(0);
		}
	};
	
	
	/**
	 * Static, so it is shared by all instances of this activity.
	 */
	static View clickedTimeField;
	
	
	/**
	 * Affiche le Picker pour permettre à l'utilisateur de saisir une horaire
	 */
	protected Dialog onCreateDialog(int id)
	{
		//Récupère le texte (HH:MM) saisi dans le TimePicker et l'affecte à l'élément qui a créé le picker (TextView)
		final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
		{
			// Each part is padded to two digits, for example 9 and 5 give "09:05". Any failure,
			// such as a field that is not a TextView, is ignored.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				try
				{
					((TextView)clickedTimeField).setText(new StringBuilder()
					.append((hourOfDay < 10)?"0":"").append(hourOfDay).append(":")
					.append((minute < 10)?"0":"").append(minute));
				}
				catch(Exception ex)
				{}
			}
		};
		
		//Picker qui va afficher l'horaire actuel (ou remplir d'un horaire par défault si non saisie actuellement)
		TimePickerDialog dialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_DARK, mTimeSetListener, 0, 0, true);
		// Cancelling does not leave the field unchanged: it is filled with the current time.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				Calendar c = Calendar.getInstance();
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				((TextView)clickedTimeField).setText(new StringBuilder()
				.append((hours < 10)?"0":"").append(hours).append(":")
				.append((minutes < 10)?"0":"").append(minutes));
			}
		});
		return dialog;
	}
	
	/**
	 * Recupère l'horaire déja rentré et renseigne le Picker si besoin
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		try
		{
			// Any failure here, including a null field or unparsable text, falls to the catch and
			// sets the picker to 00:00.
			TextView v = (TextView)clickedTimeField;
			
			Calendar c = Calendar.getInstance();
			int hours = c.get(Calendar.HOUR_OF_DAY);
			int minutes = c.get(Calendar.MINUTE);
			
			String time = v.getText().toString();
			// "__:__" marks an empty field, so the picker keeps the current time.
			if(!time.equals("__:__"))
			{
				// Assumes HH:MM, reading characters 0-1 and 3-4. For example, "14:30" gives 14 and
				// 30.
				hours = Integer.parseInt(time.substring(0, 2));
				minutes = Integer.parseInt(time.substring(3, 5));
			}
			
			((TimePickerDialog)dialog).updateTime(hours, minutes);
		}
		catch(Exception ex)
		{
			((TimePickerDialog)dialog).updateTime(0,0);
		}
	}

	private void setTitleBarre()
	{
		uibt.setTitle(this.currentFragment.GetNomFragment());
	}
	
	/**
	 * The view's tag must be the page index as text. setCurrentItem triggers onPageSelected, so
	 * the page being left is saved.
	 */
	public void goToOnglet(View v) throws Exception
	{
		String tag = v.getTag().toString();
		int index = Integer.parseInt(tag);
		pager.setCurrentItem(index);
	}
    
    private void changeOnglet(boolean save, int i)
    {
    	if(save)
    		((FiltreFragment)fragments.get(currentIndex)).SaveFiltre();
    	
    	//Si Onglet Activité-Unité
    	currentFragment = (FiltreFragment)fragments.get(i);
    	// Classes are compared exactly, so a subclass of a tab fragment would not match.
    	if(currentFragment.getClass() == ActivitesUnitesFragment.class)
		{
			// The current tab gets the pressed background and its icon in full colour; each other
			// tab is unpressed and grayed out.
			ivActUni.setBackgroundResource(R.drawable.tab_pressed);
			setImageButtonEnabled(true, ivActUni, getResources().getDrawable(R.drawable.filtre_actuni));
		}
		else
		{
			ivActUni.setBackgroundResource(R.drawable.tab_unpressed);
			setImageButtonEnabled(false, ivActUni, getResources().getDrawable(R.drawable.filtre_actuni));
		}
		
		//Si Onglet Niveaux-Classes
		if(currentFragment.getClass() == NiveauxClgFragment.class)
		{
			ivNivClg.setBackgroundResource(R.drawable.tab_pressed);
			setImageButtonEnabled(true, ivNivClg, getResources().getDrawable(R.drawable.filtre_nivclg));
		}
		else
		{
			ivNivClg.setBackgroundResource(R.drawable.tab_unpressed);
			setImageButtonEnabled(false, ivNivClg, getResources().getDrawable(R.drawable.filtre_nivclg));
		}

		//Si Onglet Avancé
		if(currentFragment.getClass() == OptionsAvanceesFragment.class)
		{
			ivAvancee.setBackgroundResource(R.drawable.tab_pressed);
			setImageButtonEnabled(true, ivAvancee, getResources().getDrawable(R.drawable.filtre_avancee));
		}
		else
		{
			ivAvancee.setBackgroundResource(R.drawable.tab_unpressed);
			setImageButtonEnabled(false, ivAvancee, getResources().getDrawable(R.drawable.filtre_avancee));
		}

		setTitleBarre();
    }
    
    public static void setImageButtonEnabled(boolean enabled, ImageView item, Drawable icon)
    {
		// mutate gives this icon its own state, so the colour filter does not change other uses of
		// the same drawable.
		Drawable originalIcon = icon.mutate();
	    if(enabled)
	    	originalIcon.setColorFilter(null);
	    else
	    	originalIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
	    item.setImageDrawable(originalIcon);
	}
    
    
    public void onBackPressed()
    {
    	// Only the visible fragment is saved here, because the other tabs were saved when they
    	// were left.
    	currentFragment.SaveFiltre();
    	MiscHelper.VibrateShort(this);
    	setResult(Activity.RESULT_OK, null);
        this.finish();
    }
}
