/*
 * Summary panel for the active filters. setLibelleFiltre copies three filter labels from the
 * session configuration into text views and hides any that are empty. Tapping the title or the
 * data area asks the parent activity to open the filter screen. The expand bar toggles the data
 * area with a roll animation; isExpanded, the icon and the separator change together on each
 * toggle. setParent has to be called before the first tap on the title or data area.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalveno.commun.animation.RollAnimation;
import com.jalveno.concerto.mobilite.BaseActivity;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;

public class UIBlocFiltre extends LinearLayout {
    LinearLayout llTitre;
    LinearLayout llData;
    LinearLayout llExpand;
    TextView txtActUni;
    TextView txtNivClg;
    TextView txtAvancee;
    View separatorHorizon;
    /**
     * Starts collapsed, matching the expand icon set in getUI; each tap on llExpand flips it.
     */
    boolean isExpanded = false;
    ImageView imgExpand;
    /**
     * Stays null until setParent; the title and data listeners call it directly.
     */
    BaseActivity parent;
    Context context;

    public UIBlocFiltre(Context context) {
        super(context);
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_filtre, this, true);

        getUI();
    }

    public UIBlocFiltre(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_filtre, this, true);

        getUI();
    }

    public void setParent(BaseActivity parent) {
        this.parent = parent;
    }

    /**
     * The labels are copied once per call, so the panel shows the filters as they stood at the
     * last call.
     */
    public void setLibelleFiltre() {
        String s = Session.Config.CurrentFiltres.GetLibelleFiltreActUni();
        // An empty label hides its line with GONE so it takes no space; a non-empty one makes it
        // visible again and sets its text.
        if (s.isEmpty()) {
            txtActUni.setVisibility(View.GONE);
        } else {
            txtActUni.setVisibility(View.VISIBLE);
            txtActUni.setText(s);
        }

        s = Session.Config.CurrentFiltres.GetLibelleFiltreNivClg();
        if (s.isEmpty()) {
            txtNivClg.setVisibility(View.GONE);
        } else {
            txtNivClg.setVisibility(View.VISIBLE);
            txtNivClg.setText(s);
        }

        s = Session.Config.CurrentFiltres.GetLibelleFiltreAvancee();
        if (s.isEmpty()) {
            txtAvancee.setVisibility(View.GONE);
        } else {
            txtAvancee.setVisibility(View.VISIBLE);
            txtAvancee.setText(s);
        }
    }

    private void getUI()
    {
        separatorHorizon = findViewById(R.id.separatorHorizon);
        llTitre = (LinearLayout) findViewById(R.id.llTitre);
        llData = (LinearLayout) findViewById(R.id.llData);
        llExpand = (LinearLayout) findViewById(R.id.llExpand);

        imgExpand = (ImageView) findViewById(R.id.imgExpand);

        txtActUni = (TextView) findViewById(R.id.txtActUni);
        txtNivClg = (TextView) findViewById(R.id.txtNivClg);
        txtAvancee = (TextView) findViewById(R.id.txtAvancee);

        // On ouvre les filtres
        llTitre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.openFiltres();
            }
        });

        llData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.openFiltres();
            }
        });

        imgExpand.setBackgroundResource(R.drawable.expand);
        llExpand.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On rétracte
                if (isExpanded) {
                    // Collapsing starts the roll animation on llData without changing its
                    // visibility here, then resets the icon to "expand" and hides the separator.
                    final RollAnimation a = new RollAnimation(1, 1, 1, 0, 200, llData, true);
                    llData.startAnimation(a);
                    isExpanded = false;
                    imgExpand.setBackgroundResource(R.drawable.expand);
                    separatorHorizon.setVisibility(View.GONE);
                }
                // On dérétracte
                else
                {
                    // llData is made visible before the opening animation starts, since a GONE
                    // view is not drawn.
                    llData.setVisibility(View.VISIBLE);

                    final RollAnimation a = new RollAnimation(1, 1, 0, 1, 200, llData, false);
                    llData.startAnimation(a);

                    isExpanded = true;
                    imgExpand.setBackgroundResource(R.drawable.collapse);
                    separatorHorizon.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
