/*
 * Shows one summary row for a pointage, either an inscription or a transport one, with a delete
 * icon whose look depends on whether the pointage has been sent. setPointage stores the pointage
 * and fills the text, and setParent links the UIBlocResume that is told when the row is removed.
 * Tapping the icon refuses to delete a sent pointage. Otherwise it asks for confirmation, then
 * removes the pointage from Session.Pointages.Data, rewrites the session XML file, hides the row
 * and notifies the parent. A setPointage overload and setParent must be called before a delete is
 * confirmed, since the handler reads both fields.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.commun.DateHelper;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.TTabletInscrunite;
import com.jalveno.concerto.objects.TTabletTransport;
import com.jalveno.concerto.objects.TabletPointage;
import com.jalveno.concerto.objects.TransportData;

public class UILigneResume extends LinearLayout {

	Context context;
	TabletPointage pointage;
	UIBlocResume parent;
	
	TextView txtPointage;
	TextView txtPointage2;
	ImageView imgSuppr;
	LinearLayout llMain;
	
	/**
	 * Both constructors inflate ui_ligne_resume into this view and then look up its children; this
	 * two-argument form is the one Android uses when the row is declared in XML.
	 */
	public UILigneResume(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_ligne_resume, this);
        
        getUI();
	}
	
	public UILigneResume(Context context) {
		super(context);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ui_ligne_resume, this);
       
        getUI();
	}

	private void getUI()
	{
		llMain = (LinearLayout) findViewById(R.id.llMain);
		imgSuppr = (ImageView) findViewById(R.id.imgSuppr);
		txtPointage = (TextView) findViewById(R.id.txtPointage);
		txtPointage2 = (TextView) findViewById(R.id.txtPointage2);
        
		// The listener reads pointage at click time, so it acts on the last pointage passed to
		// setPointage.
		imgSuppr.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(pointage.SentToWS)
				{
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					};
					
					new AlertDialog.Builder(context)
					.setMessage("Ce pointage a été envoyé.\nIl n'est pas possible de le supprimer !")
					.setPositiveButton("OK",dialogListener)
					.show();
				}else
				{
					DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The negative "Annuler" button uses the same listener, and only
							// BUTTON_POSITIVE deletes.
							if(which == AlertDialog.BUTTON_POSITIVE)
							{
								// The pointage is removed from the shared session list before the
								// save, so the rewritten file no longer holds it. Hiding llMain
								// hides the row's contents while this view stays attached to its
								// parent.
								Session.Pointages.Data.remove(pointage);
								TabletPointage.SaveToXML(context, Session.Pointages.Name + ".xml", Session.Pointages.Data);
								
								llMain.setVisibility(View.GONE);
								parent.OnRowDeleted();
							}
						}
					};
					
					// -1 marks an unset id. Inscription pointages show activity / unit [/
					// college] (place); transport ones show text only when a boarding or
					// alighting stop is set. Otherwise the message has a blank line.
					String txtPointage = "";
					
					if(pointage.IdIns != -1)
					{
						String activite = Session.Liste.GetLibelleFromId("ACT", pointage.IdAct).LibRec;
						String unite = Session.Liste.GetLibelleFromId("UNI", pointage.IdUni).LibRec;
						String lieu = Session.Liste.GetLibelleFromId("LIE", pointage.IdLie).LibRec;
						
						txtPointage = activite.toUpperCase() + " / " + unite.toUpperCase();
						
						if(pointage.IdClg != -1)
						{
							String college = Session.Liste.GetLibelleFromId("CLG", pointage.IdClg).LibRec;
							txtPointage += " / " + college;
						}
						
						txtPointage += " ("+ lieu +")";
					}else if(pointage.IdTjs != -1){	
						if(pointage.IdPasMontee != -1 || pointage.IdPasDescente != -1)
						{
							txtPointage = TransportData.GetLibellePointage(pointage);
						}
					}
					
					new AlertDialog.Builder(context)
					.setMessage("Supprimer le pointage suivant ?" + "\n"
								+ txtPointage + "\n"
								+ "Cette action est irréversible !")
					.setPositiveButton("Oui",dialogListener)
					.setNegativeButton("Annuler", dialogListener)
					.show();
				}
			}
		});
	}
	
	public void setParent(UIBlocResume parent)
	{
		this.parent = parent;
	}
	
	/**
	 * This is the inscription variant. IdUni -1 marks a unit-less pointage: it shows the activity
	 * with the single time HeuPsoTap if set, otherwise the start time plus the end time when
	 * present, and a count of 1 for R, A and J. With a unit, the text is activity / unit (place),
	 * and realized or planned counts come from NbConsoTap cast to int, which drops any fraction;
	 * for example, 2.5 shows " 2 réal.".
	 */
	public void setPointage(TabletPointage pointage, TTabletInscrunite uni)
	{
		this.pointage = pointage;
		
		String activite = Session.Liste.GetLibelleFromId("ACT", uni.Inscription.IdAct).LibRec;
		String unite = Session.Liste.GetLibelleFromId("UNI", uni.IdUni).LibRec;
		String lieu = Session.Liste.GetLibelleFromId("LIE", uni.Inscription.IdLie).LibRec;
		String txtPointage = "";
		
		if(uni.IdUni == -1){
			if(pointage.HeuPsoTap != null && !pointage.HeuPsoTap.equals(""))
			{
				txtPointage = activite +" : "+ DateHelper.FormatDBTime(pointage.HeuPsoTap);
			}else{
				txtPointage = activite +" : "+ DateHelper.FormatDBTime(pointage.HeuDebTap);
				
				if(pointage.HeuFinTap != null && !pointage.HeuFinTap.equals("")){
					txtPointage += " - "+ DateHelper.FormatDBTime(pointage.HeuFinTap);
				}
			}
			
			// TypConsoTap must be non-null, since a switch on a null String throws. A code with no
			// case leaves txtPointage2 with its previous text.
			switch(pointage.TypConsoTap){
			case "R":
				txtPointage2.setText(" 1 réal.");
				break;
			case "A":
				txtPointage2.setText(" 1 abs.");
				break;
			case "J":
				txtPointage2.setText(" 1 absJ.");
				break;
			}
		}else{
			txtPointage = activite + " / " + unite + " (" + lieu + ")";
			
			switch(pointage.TypConsoTap){
			case "R":
				txtPointage2.setText(" "+(int)pointage.NbConsoTap+" réal.");
				break;
			case "A":
				txtPointage2.setText(" 1 abs.");
				break;
			case "J":
				txtPointage2.setText(" 1 abs j.");
				break;
			case "P":
				txtPointage2.setText(" "+(int)pointage.NbConsoTap+" prev.");
				break;
			}
		}
		
		// The local txtPointage string shadows the TextView field, so the field is reached through
		// this.
		this.txtPointage.setText(txtPointage);
		
		// The icon background shows the sent state, matching the click handler's refusal to delete
		// sent pointages.
		if(pointage.SentToWS)
			imgSuppr.setBackgroundResource(R.drawable.suppr_pointage_sent);
		else
			imgSuppr.setBackgroundResource(R.drawable.suppr_pointage_unsent);
	}

	/**
	 * This is the transport variant: the text comes entirely from
	 * TransportData.GetLibellePointage, txtPointage2 is left untouched, and the transport argument
	 * is not read.
	 */
	public void setPointage(TabletPointage pointage, TTabletTransport transport)
	{
		this.pointage = pointage;
		
		String txtPointage = TransportData.GetLibellePointage(pointage);
		this.txtPointage.setText(txtPointage);
		
		if(pointage.SentToWS)
			imgSuppr.setBackgroundResource(R.drawable.suppr_pointage_sent);
		else
			imgSuppr.setBackgroundResource(R.drawable.suppr_pointage_unsent);
	}
	
	public TabletPointage getPointage() {
		return pointage;
	}
	
	
}
