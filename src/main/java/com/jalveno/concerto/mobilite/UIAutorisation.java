/*
 * Compound view that inflates ui_autorisation into itself and shows an allowed or forbidden icon
 * next to a text. Both constructors inflate the same layout and look up the two children, so
 * setAutorisation works right after the view is built from code or from XML.
 */
package com.jalveno.concerto.mobilite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UIAutorisation extends LinearLayout
{
  TextView txtAut;
  ImageView imgAut;

  public UIAutorisation(Context context)
  {
    super(context);

    LayoutInflater layoutinflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as root attaches the inflated views as children of this LinearLayout, which is
    // what getUI searches.
    layoutinflator.inflate(R.layout.ui_autorisation, this);

    this.getUI();
  }

  public UIAutorisation(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    LayoutInflater layoutinflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutinflator.inflate(R.layout.ui_autorisation, this);

    this.getUI();
  }

  private void getUI()
  {
    this.imgAut = (ImageView) this.findViewById(R.id.imgAut);
    this.txtAut = (TextView) this.findViewById(R.id.txtAut);
  }

  /**
   * Shows the allowed or forbidden icon depending on droit, with txt beside it.
   */
  public void setAutorisation(boolean droit, String txt)
  {
    if (droit)
      this.imgAut.setBackgroundResource(R.drawable.autorise);
    else
      this.imgAut.setBackgroundResource(R.drawable.interdit);

    this.txtAut.setText(txt);
  }

}
