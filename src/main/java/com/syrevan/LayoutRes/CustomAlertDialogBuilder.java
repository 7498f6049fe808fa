/*
 * Alert dialog builder that applies the CustomAlertDialog style to every dialog it builds.
 */
package com.syrevan.LayoutRes;

import android.app.AlertDialog;
import android.content.Context;

import com.syrevan.Academia20.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context, R.style.CustomAlertDialog);
    }
}
