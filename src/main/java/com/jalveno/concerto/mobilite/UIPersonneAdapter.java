/*
 * Binds UIPersonne items to rows for two screens, chosen by the row layout id; row_multiple rows
 * also get a checkbox that forwards clicks to the Multiple activity. getView reuses rows through
 * ViewHolder and sets the card background, the child icon, five pictogram visibilities and the
 * texts, including the name in Session.Config.TriPrenom order. As a SectionIndexer it offers
 * sections A to Z to the fast-scroll thumb. Each letter maps to the first item whose sort name
 * begins with it, or to the nearest earlier letter that has one.
 */
package com.jalveno.concerto.mobilite;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalveno.concerto.objects.UIPersonne;

import java.util.Vector;

public class UIPersonneAdapter extends ArrayAdapter<UIPersonne> implements SectionIndexer
{

  /**
   * The same vector given to ArrayAdapter; rows are read from it directly.
   */
  private Vector<UIPersonne> items;
  private String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  LayoutInflater layoutinflator;
  int resId;
  /**
   * Set only for row_multiple, so that layout must be used with a Multiple activity, or the cast
   * throws.
   */
  Multiple instance;

  public UIPersonneAdapter(Activity a, int id, Vector<UIPersonne> objects)
  {
    super(a, id, objects);
    this.resId = id;
    this.items = objects;

    if (id == R.layout.row_multiple)
      this.instance = (Multiple) a;

    this.layoutinflator = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {

    ViewHolder holder = null;

    // With false, the row gets the parent's layout params without being attached; the ListView
    // attaches the returned view itself.
    if (convertView == null)
    {
      convertView = this.layoutinflator.inflate(this.resId, parent, false);

      holder = new ViewHolder();

      holder.name = (TextView) convertView.findViewById(R.id.NAME_CELL);
      holder.layoutFiche = (LinearLayout) convertView.findViewById(R.id.imgFiche);
      holder.imageEnfant = (ImageView) convertView.findViewById(R.id.imageEnfant);
      holder.pictoGarde = (ImageView) convertView.findViewById(R.id.pictoGarde);
      holder.pictoAllergie = (ImageView) convertView.findViewById(R.id.pictoAllergie);
      holder.pictoContreIndic = (ImageView) convertView.findViewById(R.id.pictoContreIndic);
      holder.pictoRegime = (ImageView) convertView.findViewById(R.id.pictoRegime);
      holder.pictoPAI = (ImageView) convertView.findViewById(R.id.pictoPAI);
      holder.idPer = (TextView) convertView.findViewById(R.id.IDPER_CELL);
      holder.previsions = (TextView) convertView.findViewById(R.id.PREV_CELL);
      holder.age = (TextView) convertView.findViewById(R.id.AGE_CELL);
      holder.actuni = (TextView) convertView.findViewById(R.id.ACTUNI_CELL);
      holder.nivclg = (TextView) convertView.findViewById(R.id.NIVCLG_CELL);

      convertView.setTag(holder);
    }
    else
      holder = (ViewHolder) convertView.getTag();

    // Set the data to be displayed in the ListView
    UIPersonne u = this.items.get(position);
    if (u != null)
    {
      // Grise la fiche si la personne est presente
      // ou si on l'a pointe;
      if (u.IsPresent(null) || u.HasPointagesUnitaires || u.IsMontee())
        holder.layoutFiche.setBackgroundResource(R.drawable.list_fichep);
      else
        holder.layoutFiche.setBackgroundResource(R.drawable.list_fiche);

      // Image Enfant
      if (!u.Sexe.equals("F"))
        holder.imageEnfant.setBackgroundResource(R.drawable.list_garcon);
      else
        holder.imageEnfant.setBackgroundResource(R.drawable.list_fille);

      // Garde alternee
      if (u.HasGardeAlternee)
        holder.pictoGarde.setVisibility(View.VISIBLE);
      else
        holder.pictoGarde.setVisibility(View.INVISIBLE);

      // Allergies
      if (u.HasAllergie)
        holder.pictoAllergie.setVisibility(View.VISIBLE);
      else
        holder.pictoAllergie.setVisibility(View.INVISIBLE);

      // Contre indication
      if (u.HasContreIndic)
        holder.pictoContreIndic.setVisibility(View.VISIBLE);
      else
        holder.pictoContreIndic.setVisibility(View.INVISIBLE);

      // Regime
      if (u.HasRegime)
        holder.pictoRegime.setVisibility(View.VISIBLE);
      else
        holder.pictoRegime.setVisibility(View.INVISIBLE);

      // PAI
      if (u.HasPAI)
        holder.pictoPAI.setVisibility(View.VISIBLE);
      else
        holder.pictoPAI.setVisibility(View.INVISIBLE);

      // id personne
      holder.idPer.setText(String.valueOf(u.idPer));
      // The UIPersonne tag lets row click handlers get the item from the id TextView.
      holder.idPer.setTag(u);

      // previsions
      try
      {
        holder.previsions.setText(u.Previsions);
      }
      catch (Exception ex)
      {
      }

      // nom
      if (!Session.Config.TriPrenom)
        holder.name.setText(u.Nom + " " + u.Prenom);
      else
        holder.name.setText(u.Prenom + " " + u.Nom);

      // age
      String ageTxt = u.Age.toString();
      // An empty age shows nothing rather than "()".
      if (ageTxt.length() > 0)
        holder.age.setText("(" + ageTxt + ")");
      else
        holder.age.setText("");

      // action/unite
      if (u.Activite.equals("") && u.Unite.equals(""))
        holder.actuni.setText(u.TrajetSequence);
      else
        holder.actuni.setText(u.Activite + " / " + u.Unite);

      // niveau/classe
      if (u.Niveau.equals("") && u.Classe.equals(""))
        holder.nivclg.setText(u.Arret);
      else
        holder.nivclg.setText(u.Niveau + " / " + u.Classe);

      // Affiche la case a cocher
      if (this.resId == R.layout.row_multiple)
      {
        // Looked up on each bind instead of through the holder. The tag and listener are reset
        // every time, because recycled rows may belong to another person.
        CheckBox chk = (CheckBox) convertView.findViewById(R.id.CHKPOINTAGE);
        chk.setChecked(u.Selected);
        chk.setTag(u);
        chk.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            try
            {
              // The checkbox is passed on, so Multiple can read the person from its tag.
              UIPersonneAdapter.this.instance.onClickSelectionPersonne(v);
            }
            catch (Exception ex)
            {
            }
          }
        });
      }
    }

    // the view must be returned to our activity
    return convertView;
  }

  /**
   * Remember that these have to be static, postion=1 should always return the same Character that is.
   */
  @Override
  public int getPositionForSection(int section)
  {
    // Iterate over the named sections rather than all the contacts
    for (int i = section; i >= 0; i--)
    {
      // Example: for section 3 ("D") with no D names, the scan moves to "C" and returns the first
      // item whose name begins with C. If no letter down to "A" matches, the result is 0. Every
      // sort name must be non-empty, because its first character is read.
      for (int j = 0; j < this.getCount(); j++)
      {
        String letra;
        if (Session.Config.TriPrenom)
          letra = String.valueOf(this.getItem(j).Prenom.charAt(0));
        else
          letra = String.valueOf(this.getItem(j).Nom.charAt(0));

        // The comparison is case-sensitive and exact, so a lowercase or accented initial such as
        // "É" matches no section.
        if (this.match(letra, String.valueOf(this.mSections.charAt(i))))
        {
          return j;
        }
      }
    }
    return 0;
  }

  @Override
  public Object[] getSections()
  {
    // Gives the 26 one-letter strings A to Z in order, the same indexes getPositionForSection
    // receives.
    String[] sections = new String[this.mSections.length()];
    for (int i = 0; i < this.mSections.length(); i++)
      sections[i] = String.valueOf(this.mSections.charAt(i));
    return sections;
  }

  /**
   * Reports whether keyword occurs in value as a run of consecutive characters. Here both strings
   * are one character long, so it is a plain equality check: ("C","C") is true, ("É","E") is
   * false.
   */
  private boolean match(String value, String keyword)
  {
    if ((value == null) || (keyword == null))
    {
      return false;
    }
    if (keyword.length() > value.length())
    {
      return false;
    }
    int i = 0;
    int j = 0;
    do
    {
      if (keyword.charAt(j) != value.charAt(i))
      {
        if (j > 0)
          break;
        i++;
      }
      else
      {
        i++;
        j++;
      }
    } while ((i < value.length()) && (j < keyword.length()));

    return (j == keyword.length()) ? true : false;
  }

  @Override
  public int getSectionForPosition(int arg0)
  {
    // Every position reports section 0, "A".
    return 0;
  }

  /**
   * The ViewHolder classe enables us to reduce the number of times to use the findViewById method.
   */
  static class ViewHolder
  {
    public TextView name;
    public LinearLayout layoutFiche;
    public ImageView imageEnfant;
    public ImageView pictoGarde;
    public ImageView pictoAllergie;
    public ImageView pictoContreIndic;
    public ImageView pictoRegime;
    public ImageView pictoPAI;
    public TextView idPer;
    public TextView previsions;
    public TextView actuni;
    public TextView nivclg;
    public TextView age;
  }

}
