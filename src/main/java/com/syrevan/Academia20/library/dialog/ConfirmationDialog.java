/*
 * Shows a full-screen dialog with a title, a message, a "don't ask again" checkbox and one confirm
 * button, and reports a confirmation through a callback that gets back the numSocio and obs
 * strings. When the box is ticked at confirm time, a true flag is stored in SharedPreferences
 * under a key built from the title and the message. From then on, showDialog reads that flag,
 * skips the UI and calls the callback directly. Closing through the close text or the back key
 * dismisses the dialog without calling the callback.
 */
package com.syrevan.Academia20.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrevan.Academia20.R;

public class ConfirmationDialog {

    String numSocio;
    String obs;
    SharedPreferences prefs;
    String code;
    ConfirmationDialogInterface confirmationDialogInterface;
    Dialog customDialog;
    CheckBox checkboxConfirm;

    public ConfirmationDialog(String numSocio, String obs, Context context, LayoutInflater inflater, String title, String message, String checkBoxMessage, ConfirmationDialogInterface confirmationDialogInterface, SharedPreferences prefs) {
        this.numSocio = numSocio;
        this.obs = obs;
        this.prefs = prefs;
        this.confirmationDialogInterface = confirmationDialogInterface;

        // Preference key remembering that this dialog should be skipped
        code = "confirmation_dialog_" + title + message;

        // Cancelable, so the back key dismisses the dialog the same way the close text does,
        // without any callback.
        customDialog = new Dialog(context, R.style.full_screen_dialog_3);
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.confirmation_dialog);

        TextView textViewClose = (TextView) customDialog.findViewById(R.id.textViewClose);
        textViewClose.setVisibility(View.VISIBLE);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        TextView textViewTitle = (TextView) customDialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);

        TextView textViewMessage = (TextView) customDialog.findViewById(R.id.textViewMessage);
        textViewMessage.setText(message);

        textViewMessage.setTextColor(Color.parseColor("#ffffff"));

        LinearLayout linearLayoutAllButtons = (LinearLayout) customDialog.findViewById(R.id.linearLayoutAllButtons);
        // The layout's button area is emptied so that the confirm button inflated below is the
        // only button in it.
        linearLayoutAllButtons.removeAllViews();

        View confirmView = inflater.inflate(R.layout.custom_dialog_button, null);
        TextView textViewButton_confirmView = (TextView) confirmView.findViewById(R.id.textView);
        LinearLayout linearLayoutBackGround_confirmView = (LinearLayout) confirmView.findViewById(R.id.linearLayoutBackGround);

        textViewButton_confirmView.setText(R.string.confirm);
        linearLayoutBackGround_confirmView.setBackgroundResource(R.drawable.dialog_button_white_background);
        textViewButton_confirmView.setTextColor(Color.parseColor("#121212"));

        linearLayoutBackGround_confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkboxConfirm is only assigned at the end of the constructor, which is fine
                // because a click can only happen after the dialog is shown.
                if (checkboxConfirm.isChecked()) {
                    prefs.edit().putBoolean(code, true).apply();
                }

                // Confirmed is always true here; no path in this class reports false.
                confirmationDialogInterface.confirm(numSocio, obs, true);
                customDialog.dismiss();
            }
        });

        linearLayoutAllButtons.addView(confirmView);

        checkboxConfirm = (CheckBox) customDialog.findViewById(R.id.checkboxConfirm);
        checkboxConfirm.setText(checkBoxMessage);
    }

    public void showDialog() {
        // The flag defaults to false, so the dialog appears until a confirm with the box ticked
        // has stored true under this exact title+message key.
        if (prefs.getBoolean(code, false)) {
            confirmationDialogInterface.confirm(numSocio, obs, true);
        } else {
            customDialog.show();
        }
    }

    public interface ConfirmationDialogInterface {
        void confirm(String numSocio, String obs, Boolean confirmed);
    }
}
