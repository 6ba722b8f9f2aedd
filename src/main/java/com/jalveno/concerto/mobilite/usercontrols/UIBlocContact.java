/*
 * Displays one contact card with name, relation, up to six phone numbers and the authorisations
 * tied to a given enrolment, and lets the user act on a number. setContact fills and styles the
 * card and stores the contact. Tapping a number calls ProcessCall, which copies the shown number
 * into the shared number field and opens a dialog to dial, edit the contact or cancel. Dialling
 * goes through call, which on failure falls back to checkPermission for CALL_PHONE and shows a
 * toast if the retry also fails. The edit action and permission request cast the context to
 * FicheFamille.
 */
package com.jalveno.concerto.mobilite.usercontrols;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.mobilite.FicheFamille;
import com.jalveno.concerto.mobilite.R;
import com.jalveno.concerto.mobilite.Session;
import com.jalveno.concerto.objects.EditionContactData;
import com.jalveno.concerto.objects.TTabletAutorisation;
import com.jalveno.concerto.objects.TTabletContact;

import java.util.Vector;

public class UIBlocContact extends LinearLayout
{
    LinearLayout llMain;
    LinearLayout llTitle;
    LinearLayout llAutorisations;
    LinearLayout llInterdit;
    LinearLayout llAPrevenir;
    TextView tvContact;
    TextView tvAucun;
    TextView tvNumTel1Dom;
    TextView tvNumTel2Dom;
    TextView tvNumMobDom;
    TextView tvNumTel1Pro;
    TextView tvNumTel2Pro;
    TextView tvNumMobPro;
    TableRow trAutorisations;
    TableRow trNumTel1Dom;
    TableRow trNumTel2Dom;
    TableRow trNumMobDom;
    TableRow trNumTel1Pro;
    TableRow trNumTel2Pro;
    TableRow trNumMobPro;
    ImageView imgContact;
    /**
     * Set only by setContact; ProcessCall reads it, so a tap before setContact hits the caught
     * exception and shows no dialog.
     */
    TTabletContact contact;
    Context context;
    /**
     * Holds the number picked by the last ProcessCall; call dials whatever it holds, including
     * when called again from the permission path.
     */
    String number;

    public UIBlocContact(Context context)
    {
        super(context);
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_contact, this, true);

        getUI();
    }

    public UIBlocContact(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_bloc_contact, this, true);

        getUI();
    }

    /**
     * Views are looked up once after inflation and kept in fields for setContact and ProcessCall.
     */
    private void getUI()
    {
        llMain = (LinearLayout) findViewById(R.id.llMain);
        llTitle = (LinearLayout) findViewById(R.id.llTitle);
        llAutorisations = (LinearLayout) findViewById(R.id.llAutorisations);
        llInterdit = (LinearLayout) findViewById(R.id.llInterdit);
        llAPrevenir = (LinearLayout) findViewById(R.id.llAPrevenir);

        imgContact = (ImageView) findViewById(R.id.imgContact);

        tvContact = (TextView) findViewById(R.id.txtContact);
        tvAucun = (TextView) findViewById(R.id.txtAucun);

        trNumTel1Dom = (TableRow) findViewById(R.id.trNumTel1Dom);
        trNumTel2Dom = (TableRow) findViewById(R.id.trNumTel2Dom);
        trNumMobDom = (TableRow) findViewById(R.id.trNumMobDom);

        trNumTel1Pro = (TableRow) findViewById(R.id.trNumTel1Pro);
        trNumTel2Pro = (TableRow) findViewById(R.id.trNumTel2Pro);
        trNumMobPro = (TableRow) findViewById(R.id.trNumMobPro);

        trAutorisations = (TableRow) findViewById(R.id.trAutorisations);

        tvNumTel1Dom = (TextView) findViewById(R.id.txtNumTel1Dom);
        // Each of the six number views forwards its tap to ProcessCall with its matching field,
        // which is passed on to the edit screen when "Modifier" is chosen.
        tvNumTel1Dom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumTel1Dom);
            }
        });
        tvNumTel2Dom = (TextView) findViewById(R.id.txtNumTel2Dom);
        tvNumTel2Dom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumTel2Dom);
            }
        });
        tvNumMobDom = (TextView) findViewById(R.id.txtNumMobDom);
        tvNumMobDom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumMobDom);
            }
        });
        tvNumTel1Pro = (TextView) findViewById(R.id.txtNumTel1Pro);
        tvNumTel1Pro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumTel1Pro);
            }
        });
        tvNumTel2Pro = (TextView) findViewById(R.id.txtNumTel2Pro);
        tvNumTel2Pro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumTel2Pro);
            }
        });
        tvNumMobPro = (TextView) findViewById(R.id.txtNumMobPro);
        tvNumMobPro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ProcessCall(EditionContactData.EditedField.NumMobPro);
            }
        });
    }

    public void setContact(TTabletContact contact, int idxInscrit)
    {
        // Forbidden contacts ("O") get a red frame, a red title bar and white title text; this
        // styling is applied before the tvContact check below.
        if (contact.OnInterditTtc.equals("O"))
        {
            llMain.setBackgroundResource(R.drawable.bg_cadre_contact_interdit);
            llTitle.setBackgroundColor(Color.rgb(196, 92, 82));
            tvContact.setTextColor(Color.WHITE);
        }
        // The "no number" text is shown only when all six numbers are empty strings; equals is
        // called on each field, so none may be null.
        if (contact.LibNumTel1Dom.equals("")
                && contact.LibNumTel2Dom.equals("")
                && contact.LibNumMobDom.equals("")
                && contact.LibNumTel1Pro.equals("")
                && contact.LibNumTel2Pro.equals("")
                && contact.LibNumMobPro.equals(""))
        {
            tvAucun.setVisibility(View.VISIBLE);
        }

        if (tvContact != null)
        {
            this.contact = contact;
            String libContact = contact.LibNomUsuelPer.toUpperCase() + " " + contact.LibPrenomUsuelPer;

            // The relation is appended only when present, giving for example "NAME First
            // (relation)".
            if (!contact.LibLienTtc.equals(""))
            {
                libContact += " (" + contact.LibLienTtc + ")";
            }

            tvContact.setText(libContact);

            // The icon follows the same priority as the banners at the end: forbidden comes before
            // "à prévenir", and any other contact gets the default icon.
            if (contact.OnInterditTtc.equals("O"))
            {
                imgContact.setBackgroundResource(R.drawable.fiche_contact_interdit);
            }
            else if (contact.OnAPrevenirTtc.equals("O"))
            {
                imgContact.setBackgroundResource(R.drawable.fiche_prev_urgence);
            }
            else
            {
                imgContact.setBackgroundResource(R.drawable.fiche_pers);
            }

            // Each number row is only made visible here, never hidden, and its text is the
            // formatted number, underlined.
            if (!contact.LibNumTel1Dom.equals(""))
            {
                trNumTel1Dom.setVisibility(View.VISIBLE);
                tvNumTel1Dom.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumTel1Dom)));
            }

            if (!contact.LibNumTel2Dom.equals(""))
            {
                trNumTel2Dom.setVisibility(View.VISIBLE);
                tvNumTel2Dom.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumTel2Dom)));
            }

            if (!contact.LibNumMobDom.equals(""))
            {
                trNumMobDom.setVisibility(View.VISIBLE);
                tvNumMobDom.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumMobDom)));
            }

            if (!contact.LibNumTel1Pro.equals(""))
            {
                trNumTel1Pro.setVisibility(View.VISIBLE);
                tvNumTel1Pro.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumTel1Pro)));
            }

            if (!contact.LibNumTel2Pro.equals(""))
            {
                trNumTel2Pro.setVisibility(View.VISIBLE);
                tvNumTel2Pro.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumTel2Pro)));
            }

            if (!contact.LibNumMobPro.equals(""))
            {
                trNumMobPro.setVisibility(View.VISIBLE);
                tvNumMobPro.setText(makeUnderlinedText(MiscHelper.FormatNumTel(contact.LibNumMobPro)));
            }

            // Authorisations are those linked to the enrolment at idxInscrit; with none, the row
            // is left as laid out, otherwise the groups are appended to llAutorisations.
            Vector<TTabletAutorisation> autorisations = contact.GetAutorisationInscrit(idxInscrit);
            if (autorisations != null && autorisations.size() > 0)
            {
                trAutorisations.setVisibility(View.VISIBLE);
                Vector<UIGroupeAutorisations> groupes = UIGroupeAutorisations.GetGroupesAutorisations(context, autorisations);
                for (UIGroupeAutorisations groupe : groupes)
                {
                    llAutorisations.addView(groupe);
                }
            }

            // At most one banner is shown, forbidden taking precedence over "à prévenir".
            if (contact.OnInterditTtc.equals("O"))
            {
                llInterdit.setVisibility(View.VISIBLE);
            }
            else if (contact.OnAPrevenirTtc.equals("O"))
            {
                llAPrevenir.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The underline spans the whole string; ProcessCall later reads the text back with toString,
     * which drops the span but keeps the characters.
     */
    private SpannableString makeUnderlinedText(String text) {
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        return spanString;
    }

    /**
     * Builds a message from the contact's name and the labelled number, e.g. "Domicile (01 23 45
     * 67 89)" on the second line, then shows a three-button dialog whose single listener
     * dispatches on the button pressed.
     */
    public void ProcessCall(final EditionContactData.EditedField champ)
    {
        // Any exception while building the message or the dialog is caught and ignored, so a
        // failing tap simply shows nothing.
        try
        {
            String message = contact.LibNomUsuelPer + " " + contact.LibPrenomUsuelPer + "\n";

            switch (champ)
            {
                case NumTel1Dom:
                    number = tvNumTel1Dom.getText().toString();
                    message += "Domicile (" + number + ")";
                    break;
                case NumTel2Dom:
                    number = tvNumTel2Dom.getText().toString();
                    message += "Domicile (" + number + ")";
                    break;
                case NumMobDom:
                    number = tvNumMobDom.getText().toString();
                    message += "Mobile (" + number + ")";
                    break;
                case NumTel1Pro:
                    number = tvNumTel1Pro.getText().toString();
                    message += "Pro (" + number + ")";
                    break;
                case NumTel2Pro:
                    number = tvNumTel2Pro.getText().toString();
                    message += "Pro (" + number + ")";
                    break;
                case NumMobPro:
                    number = tvNumMobPro.getText().toString();
                    message += "Mobile pro (" + number + ")";
                    break;
                // A field outside the six cases leaves the number empty, so dialling would use a
                // bare "tel:".
                default:
                    number = "";
                    break;
            }

            // champ is final so this anonymous listener can capture it for the edit request.
            DialogInterface.OnClickListener clickAppel = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                call(true);
                                break;

                            // "Modifier" packs the contact, its person id and the tapped field
                            // into EditionContactData, then starts the EditionContact activity for
                            // a result with request code 0 through the FicheFamille context.
                            case DialogInterface.BUTTON_NEUTRAL:
                                EditionContactData data = new EditionContactData();
                                data.Contact = contact;
                                data.idPer = contact.IdPer;
                                data.Champ = champ;

                                // Lancement de la vue suivante
                                Intent intent = new Intent("com.jalveno.concerto.mobilite.EditionContact");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.putExtra("Contact", data);
                                ((FicheFamille)context).startActivityForResult(intent, 0);
                                ((FicheFamille)context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                break;
                            // "Annuler" does nothing here; the dialog dismisses itself when any of
                            // its buttons is pressed.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                    catch (Exception ex)
                    {}
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message).setPositiveButton("Appeler", clickAppel)
                    .setNegativeButton("Annuler", clickAppel).setNeutralButton("Modifier", clickAppel).show();
        }
        catch (Exception ex)
        {}
    }

    /**
     * tryToGetPermission marks the first attempt. A failure there, such as CALL_PHONE not being
     * granted, leads to a permission check. A failure on the retry from checkPermission shows a
     * toast instead, so the two methods cannot call each other in a loop.
     */
    private void call(boolean tryToGetPermission)
    {
        try
        {
            // Spaces are removed before building the URI, so "06 12 34 56 78" is dialled as
            // "tel:0612345678".
            context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replaceAll(" ",""))));
        }
        catch (Exception ex)
        {
            Log.e("UIBlocContact.call()", ex.getMessage());
            if (tryToGetPermission)
                checkPermission(Manifest.permission.CALL_PHONE, Session.CALL_PHONE_PERMISSION_CODE);
            else
            {
                Toast toast = Toast.makeText(context, "Vous devez accorder les droits pour pouvoir appeler", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * If the permission is denied, the request is sent to the FicheFamille activity with the given
     * code and no call is placed here. If it is already granted, call(false) retries once and
     * reports a further failure with a toast.
     */
    public void checkPermission(String permission, int requestCode)
    {
        if (ContextCompat.checkSelfPermission(context,
                permission) == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions((FicheFamille)context,
                    new String[]{permission},
                    requestCode);
        } else
        {
            call(false);
        }
    }
}
