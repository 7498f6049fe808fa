/*
 * Wraps a full-screen spinner dialog that cannot be cancelled, with an optional message, and
 * tracks shown instances in a static list shared by all instances. Showing adds the instance to
 * allOpenDialogs and, by default, starts a ten-second timeout. Dismissing it, by hand or through
 * that timeout, removes the instance from the list, closes the dialog and cancels any pending
 * timeout.
 */
package com.syrevan.Academia20.library;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.syrevan.Academia20.R;

import java.util.ArrayList;

public class ProgressBuilder {

    private Dialog dialog;
    private Context activity;

    /**
     * Each show call adds an entry, and each dismiss call removes one.
     */
    public static ArrayList<ProgressBuilder> allOpenDialogs=new ArrayList<>();
    /**
     * Created with no Looper argument, so the timeout runs on the thread that constructed this
     * builder.
     */
    private Handler timeoutHandler = new Handler();

    private Runnable timeoutCallback = new Runnable() {
        @Override
        public void run()
        {

            dismissProgressDialog();


        }
    };


    public ProgressBuilder(Context thisActivity)
    {

        activity=thisActivity;
        dialog = new Dialog(thisActivity,R.style.full_screen_progress_dialog);


        // requestWindowFeature must come before setContentView; the other two constructors repeat
        // the same setup.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        dialog.setCancelable(false);

    }

    public ProgressBuilder(Context thisActivity,String message)
    {

        activity=thisActivity;
        dialog = new Dialog(thisActivity,R.style.full_screen_progress_dialog);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        dialog.setCancelable(false);
        setMessage(message);


    }

    public ProgressBuilder(Context thisActivity,Integer message)
    {

        activity=thisActivity;
        dialog = new Dialog(thisActivity,R.style.full_screen_progress_dialog);


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_spinner);
        dialog.setCancelable(false);
        setMessage(message);


    }



    public TextView getTextView()
    {
        TextView TextViewMessage=(TextView)dialog.findViewById(R.id.textView);
        return TextViewMessage;
    }

    public  void setMessage(String s)
    {
        this.getTextView().setText(s);
    }

    /**
     * The Integer is unboxed and treated as a string resource id by TextView.setText(int).
     */
    public  void setMessage(Integer s)
    {
        this.getTextView().setText(s);
    }


    public Dialog getDialog()
    {
        return dialog;
    }


    public void showProgressDialog()
    {
        showProgressDialog(true);
    }

    public void showProgressDialog(Boolean addTimeout)
    {
        allOpenDialogs.add(this);
        dialog.show();
        // The timeout is 10000 ms, so the dialog closes itself after ten seconds unless the timer
        // is reset or stopped first.
        if(addTimeout)resetDisconnectTimer();
    }

    public void showProgressDialogNoTimeOut()
    {
        allOpenDialogs.add(this);
        dialog.show();
    }


    public void dismissProgressDialog()
    {
        // Exceptions from removal or dismissal are ignored, so the timer below is still stopped.
        try {
            allOpenDialogs.remove(this);
            dialog.dismiss();

        }catch (Exception e){}

        stopDisconnectTimer();
    }

    public void resetDisconnectTimer()
    {

        // Removing the pending callback first restarts the countdown instead of adding a second
        // one.
        timeoutHandler.removeCallbacks(timeoutCallback);
        timeoutHandler.postDelayed(timeoutCallback, 10000);

    }

    public void stopDisconnectTimer()
    {

        timeoutHandler.removeCallbacks(timeoutCallback);




    }

}
