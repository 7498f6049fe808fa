/*
 * Builds and shows a contact dialog for one client. It offers copy links for the email and phone,
 * a call button, an email button and a button that passes the client id to the
 * notification-sending screen. Each row and button is shown or hidden from its argument: an empty
 * email or phone string hides its controls, and hasAPP must equal "1" for the notification button
 * to show. The copy and permission prompts are built through LayoutUtilities as parallel lists of
 * label, background, text color and listener.
 */
package com.syrevan.Academia20.library;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymNotificationSendNew;

import java.util.ArrayList;

public class NotificationsUtilites {

    /**
     * Shortcut for the full form with the close link visible, the back menu hidden and style 0,
     * which selects the default full-screen style.
     */
    public static void chooseNotificationToSend(Context context, String email, String tel, String hasAPP, int idCliente) {
        chooseNotificationToSend(context, email, tel, hasAPP, idCliente,false,0);
    }

    /**
     * Wires every control of the layout before the final show, and each listener captures the
     * arguments passed in here. hideCloseAndShowBack swaps the close link for the top menu with
     * its back arrow, and a style of 0 falls back to the default theme.
     */
    public static void chooseNotificationToSend(Context context, String email, String tel, String hasAPP, int idCliente, boolean hideCloseAndShowBack,int style) {


        if(style==0) style=R.style.full_screen_dialog_2;

        final Dialog dialog = new Dialog(context,style);



        // Back press can also dismiss the dialog, alongside the close link and the back arrow.
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_notification_dialog_new);

        TextView textViewClose=(TextView)dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // INVISIBLE rather than GONE keeps the close link's space in the layout while it is
        // hidden.
        textViewClose.setVisibility(hideCloseAndShowBack ? View.INVISIBLE : View.VISIBLE);


       LinearLayout linearLayoutTopMenu=(LinearLayout)dialog.findViewById(R.id.linearLayoutTopMenu);
        linearLayoutTopMenu.setVisibility(hideCloseAndShowBack? View.VISIBLE:View.GONE );


        ImageView imageViewGoBack=(ImageView)dialog.findViewById(R.id.imageViewGoBack);
        imageViewGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });


        LinearLayout linearLayoutEmail=(LinearLayout)dialog.findViewById(R.id.linearLayoutEmail);
        // An empty email hides the email row; the send-email button further down uses the same
        // test.
        linearLayoutEmail.setVisibility(!email.equals("") ? View.VISIBLE:View.GONE );

        TextView textViewEmail=(TextView)dialog.findViewById(R.id.textViewEmail);
        textViewEmail.setText(email);

        TextView textViewCopyEmail=(TextView)dialog.findViewById(R.id.textViewCopyEmail);
        // The label is wrapped in <u> tags and parsed as HTML so the copy link shows underlined.
        textViewCopyEmail.setText(Html.fromHtml("<u>" + context.getString(R.string.copiar) + "</u>"));


        textViewCopyEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // Copy prompt: a message dialog with the email as its body and a single
                    // button. The four lists below must stay the same length and order, with one
                    // entry per button.
                    final Dialog dialogCustom = LayoutUtilities.getCustomDialog(context);

                    ArrayList<String> buttonsString = new ArrayList<>();
                    final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    final ArrayList<String> buttonsTextColor = new ArrayList<>();

                    final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();


                    buttonsString.add(context.getString(R.string.copiar_email));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        public void onClick(View v)
                        {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // The clip has an empty label, so only the email text goes to the
                            // clipboard; the dialog from getCustomDialog is then dismissed.
                            ClipData clip = ClipData.newPlainText("", email);
                            clipboard.setPrimaryClip(clip);
                            dialogCustom.dismiss();
                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(context);

                    LayoutUtilities.showMessageDialog(inflater, context.getString(R.string.email_na_app), email, "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                }
                catch (Exception e1){e1.printStackTrace();}


            }
        });






        LinearLayout linearLayoutPhone=(LinearLayout)dialog.findViewById(R.id.linearLayoutPhone);
        // An empty phone number hides both the phone row and the call button below.
        linearLayoutPhone.setVisibility(!tel.equals("") ? View.VISIBLE:View.GONE );


        TextView textViewPhone=(TextView)dialog.findViewById(R.id.textViewPhone);
        textViewPhone.setText(tel);

        TextView textViewCopyPhone=(TextView)dialog.findViewById(R.id.textViewCopyPhone);
        // Same underlined label as the email copy link.
        textViewCopyPhone.setText(Html.fromHtml("<u>" + context.getString(R.string.copiar) + "</u>"));

        textViewCopyPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // Same single-button prompt as for email, with the phone number as both the
                    // body and the copied text.
                    final Dialog dialogCustom = LayoutUtilities.getCustomDialog(context);

                    ArrayList<String> buttonsString = new ArrayList<>();
                    final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    final ArrayList<String> buttonsTextColor = new ArrayList<>();

                    final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();


                    buttonsString.add(context.getString(R.string.copiar_tel));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        public void onClick(View v)
                        {

                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("", tel);
                            clipboard.setPrimaryClip(clip);
                            dialogCustom.dismiss();


                        }
                    });

                    LayoutInflater inflater = LayoutInflater.from(context);

                    LayoutUtilities.showMessageDialog(inflater, context.getString(R.string.tel_na_app), tel, "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                }
                catch (Exception e1){e1.printStackTrace();}


            }
        });


        ImageView buttonSendNotification=(ImageView)dialog.findViewById(R.id.buttonSendNotification);
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {


                // Mode 0 is MODE_PRIVATE. The two keys pass the request type and the recipient
                // list to the next screen through preferences rather than intent extras.
                final SharedPreferences settingsAllGymMenager = context.getSharedPreferences("com.ovg_manager", 0);
                settingsAllGymMenager.edit().putString("TypeOfRequest", "CLIENT").apply();


                // The recipient list is a one-element JSON array, so an idCliente of 42 becomes
                // "[42]".
                String jsonText = "[" + idCliente + "]";
                settingsAllGymMenager.edit().putString("arrayOfClientOrEmployee", jsonText).apply();


                // Started after both apply calls. apply updates the in-memory preferences at once,
                // so the new screen reads the values even before they reach disk.
                Intent secondActivity = new Intent(context, VirtualGymNotificationSendNew.class);
                context.startActivity(secondActivity);


            }
        });

        // Only the exact string "1" shows the notification button; any other value, such as "0" or
        // "", hides it.
        buttonSendNotification.setVisibility(hasAPP.equals("1") ? View.VISIBLE:View.GONE );

        ImageView buttonCall=(ImageView)dialog.findViewById(R.id.buttonCall);

        buttonCall.setVisibility(!tel.equals("") ? View.VISIBLE:View.GONE );



        buttonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    // ACTION_CALL dials straight away and needs the CALL_PHONE permission checked
                    // next; a tel of "912345678" gives the URI tel:912345678.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));

                    // Without the permission, no call is placed and no permission request is made;
                    // a one-button message explains the permission instead.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    {


                        final Dialog dialogCustom = LayoutUtilities.getCustomDialog(context);

                        ArrayList<String> buttonsString = new ArrayList<>();
                        final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                        final ArrayList<String> buttonsTextColor = new ArrayList<>();

                        final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();


                        buttonsString.add(context.getString(R.string.fechar));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            public void onClick(View v)
                            {

                                dialogCustom.dismiss();

                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(context);

                        // The title is empty, the body is the permission message, and the only
                        // button closes the message.
                        LayoutUtilities.showMessageDialog(inflater, "", context.getString(R.string.phone_permission), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);







                    }
                    else context.startActivity(intent);

                } catch (Exception e) {Toast.makeText(context, R.string.NotificationsUtilites_7, Toast.LENGTH_LONG).show();}



            }
        });

        ImageView buttonSendEmail=(ImageView)dialog.findViewById(R.id.buttonSendEmail);

        buttonSendEmail.setVisibility(!email.equals("") ? View.VISIBLE:View.GONE );

        buttonSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Uri.fromParts builds the mailto URI from the raw address, and ACTION_SENDTO
                    // limits the chooser to apps that handle that scheme.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto",email, null));
                    // If starting the chooser throws, the catch shows a long toast instead.
                    context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } catch (Exception e) {Toast.makeText(context, R.string.NotificationsUtilites_6, Toast.LENGTH_LONG).show();}
            }
        });


        // Shown only after all views are wired, so every control already has its listener and
        // visibility when the dialog appears.
        dialog.show();
    }


}
