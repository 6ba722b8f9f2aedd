/*
 * Title bar view that inflates its own layout into itself, finds the title text and menu button,
 * and makes the button open the options menu of the activity passed in. getUI must run after
 * inflation, because the lookups return null before the layout is attached.
 */
package com.jalveno.commun.usercontrols;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalveno.commun.R;

public class UIBarreTitre extends RelativeLayout  {
    TextView tvTitre;
    Button btMenu;
    Activity activity;


    public UIBarreTitre(Activity _activity) {
        super(_activity);

        activity = _activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.title_bar, this);
        this.getUI();

        btMenu.setOnClickListener(mClickMenu);

    }

    private void getUI() {
        tvTitre = (TextView) this.findViewById(R.id.tvTitre);
        btMenu = (Button) this.findViewById(R.id.btnMenu);
    }

    //region Listeners
    private View.OnClickListener mClickMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu opened is that of the activity given to the constructor, not whichever
            // activity is in front.
            activity.openOptionsMenu();
        }
    };
    //endregion

    //region API
    public void setTitle(String titre) {
        // The title is only set when the layout supplied a view with id tvTitre.
        if( tvTitre!=null ) {
            tvTitre.setText(titre);
        }
    }

    public void hideMenu() {btMenu.setVisibility(GONE);}
    //endregion
}
