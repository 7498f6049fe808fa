package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syrevan.Academia20.R;

/**
 * Shown at login when the installed version is below the minimum the server asks for. The only way
 * out is the update button: it opens the app's store page and closes the login screen, so the app
 * is not entered.
 */
public class UpdateUtilities {

    private Activity activity;

    public UpdateUtilities(Activity activity) {
        this.activity = activity;
    }

    public void showUpdateMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.warning);
        builder.setMessage("Esta versão da aplicação já não é suportada.\nPor favor, atualiza a aplicação para continuar.");
        builder.setPositiveButton(R.string.update_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                dialog.dismiss();
                activity.finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
