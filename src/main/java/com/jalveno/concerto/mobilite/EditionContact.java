/*
 * Lets the user replace one phone number of a contact: the old value is shown, the new one is
 * typed, checked and sent on a worker thread. onCreate reads an EditionContactData from the intent
 * extra "Contact", and its Champ picks the number that RemplitData shows and that is later
 * written. onClickbtnOK starts the send, hands newValue, idPer and Champ back as the activity
 * result and closes the screen at once, without waiting for the send to end. The worker's outcome
 * arrives later as a toast through a Handler.
 */
package com.jalveno.concerto.mobilite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jalveno.commun.MenuActivity;
import com.jalveno.commun.MiscHelper;
import com.jalveno.concerto.objects.EditionContactData;

public class EditionContact extends MenuActivity {
    EditionContactData data;
    TextView txtOldValue;
    EditText edtNewValue;
    int retour;
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.edition_contact);
        super.onCreate(savedInstanceState);
        txtOldValue = (TextView) findViewById(R.id.txtOldValue);
        edtNewValue = (EditText) findViewById(R.id.edtNewValue);
        data = (EditionContactData) getIntent().getSerializableExtra("Contact");
        // uibt is inherited from MenuActivity. The title is the contact's surname, then one space,
        // then the first name.
        uibt.setTitle(data.Contact.LibNomUsuelPer + " " + data.Contact.LibPrenomUsuelPer);
        RemplitData(data);

        // Lets the keyboard's done or enter key submit the same way as the OK button.
        OnEditorActionListener exampleListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is read only when actionId is neither IME_ACTION_DONE nor IME_NULL,
                // because the || stops at the first match. Other actions (next, go...) may come
                // with no event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        // Any exception from onClickbtnOK is dropped here, and the listener still
                        // returns true.
                        onClickbtnOK(edtNewValue);
                    } catch (Exception e) {
                    }
                }
                // Returning true marks every editor action as handled, including actions that did
                // not submit.
                return true;
            }
        };
        edtNewValue.setOnEditorActionListener(exampleListener);
        // The field starts empty, so the old value appears only in txtOldValue.
        edtNewValue.setText("");
        edtNewValue.requestFocus();
    }

    /**
     * Shows the formatted current value of the field named by Champ. A value outside the six cases
     * leaves txtOldValue as the layout set it.
     */
    private void RemplitData(EditionContactData data) {
        switch (data.Champ) {
            case NumTel1Dom:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumTel1Dom));
                break;
            case NumTel2Dom:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumTel2Dom));
                break;
            case NumMobDom:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumMobDom));
                break;
            case NumTel1Pro:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumTel1Pro));
                break;
            case NumTel2Pro:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumTel2Pro));
                break;
            case NumMobPro:
                txtOldValue.setText(MiscHelper.FormatNumTel(data.Contact.LibNumMobPro));
                break;
        }
    }

    public void onClickbtnAnnuler(View view) throws Exception {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    public void onClickbtnOK(View view) throws Exception {
        // newValue keeps the text as typed, untrimmed; only the stripped copy below is checked.
        data.newValue = edtNewValue.getText().toString();
        String saisie = data.newValue.trim();
        saisie = saisie.replace(".", "");
        saisie = saisie.replace(" ", "");
        saisie = saisie.replace("-", "");
        saisie = saisie.replace("#", "");
        saisie = saisie.replace("*", "");
        saisie = saisie.replace("/", "");
        saisie = saisie.replace("(", "");
        saisie = saisie.replace(")", "");
        saisie = saisie.replace("+", "");

        // At least two characters must remain after trimming and removing the separators. For
        // example "+3" becomes "3", length 1, so it is refused, while "(01)" becomes "01" and
        // passes. A refusal leaves the screen open.
        if (saisie.length() < 2) {
            Toast toast = Toast.makeText(this, "Saisie invalide", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Orientation stays locked until handleMessage turns it back on after the send.
        MiscHelper.DisableScreenOrientation(this);
        dialog = ProgressDialog.show(this, "", "Mise à jour...", true);

        Thread thread = new Thread() {
            public void run() {
                // retour is written on the worker thread before the message is sent, so
                // handleMessage reads the finished value.
                retour = ConnectionManager.ProcessSetContactData(EditionContact.this, data);
                handler.sendEmptyMessage(0);
            }

            // This field is set while the Thread object is built, which happens on the calling UI
            // thread. The Handler is therefore tied to that thread's looper, and handleMessage
            // runs there.
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    dialog.dismiss();
                    MiscHelper.EnableScreenOrientation(EditionContact.this);
                    String message = "";
                    // A retour outside 0 to 3 leaves message empty, and an empty toast is still
                    // shown.
                    switch (retour) {
                        case 0:
                            message = "Mise à jour effectuée";
                            break;
                        case 1:
                            message = "Envoi impossible, modification sauvegardée";
                            break;
                        case 2:
                            message = "Mise à jour sauvegardée";
                            break;
                        case 3:
                            message = "Problème lors de la mise à jour du contact";
                    }
                    Toast toast = Toast.makeText(EditionContact.this, message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            };
        };
        thread.start();

        // The result is set right after the thread starts, so the caller gets the typed value
        // whatever the send later reports.
        Intent intent = new Intent();
        intent.putExtra("newValue", data.newValue);
        intent.putExtra("idPer", data.idPer);
        intent.putExtra("Champ", data.Champ.getValue());
        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * The screen closes before the update ends: its progress dialog goes with it, and the later
     * dismiss in handleMessage then does nothing.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }
}
