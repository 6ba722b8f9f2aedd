package com.jalveno.concerto.mobilite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalveno.concerto.objects.Profil;

import java.util.Vector;

/**
 * Rows of Param's device-code list: one checkable row (a CheckedTextView) per Profil, showing its
 * CodPeriph.
 */
public class ProfilAdapter extends ArrayAdapter<Profil>
{
	public ProfilAdapter(Context context, int textViewResourceId, Vector<Profil> items) {
		super(context, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView)super.getView(position, convertView, parent);
		tv.setText(getItem(position).CodPeriph);
		return tv;
	}
}
