package com.jalveno.commun;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.jalveno.commun.usercontrols.UIBarreTitre;

/**
 * Activity with the title bar: the subclass sets its layout (a vertical LinearLayout root) before
 * calling super.onCreate, which puts uibt at the top of it. The bar's menu button is hidden when
 * the screen has no options menu.
 */
public class MenuActivity extends Activity {
	protected UIBarreTitre uibt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uibt = new UIBarreTitre(this);
		View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		if (root instanceof LinearLayout)
			((LinearLayout) root).addView(uibt, 0);

		Menu menu = new PopupMenu(this, uibt).getMenu();
		onCreateOptionsMenu(menu);
		if (menu.size() == 0)
			uibt.hideMenu();
	}
}
