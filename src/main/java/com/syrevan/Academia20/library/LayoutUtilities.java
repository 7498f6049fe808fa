/*
 * Static helpers for Android screens: showing and dismissing dialogs, sizing compound drawables,
 * converting between dp and pixels, escaping text to ASCII and back, and building two composite
 * screens, a tabbed exercise-information dialog and a client header for history lists. The static
 * customDialog links getCustomDialog and showMessageDialog: the first creates and stores the
 * dialog, and the second fills and shows it, as the copy-code button in
 * parseUserDataForHistoryLists does. rotationChoosen keeps the orientation picked by the first
 * correctRotation call for later activities. getLocale turns RestClient.lang into the locale that
 * the exercise dialog applies to resources.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.support.annotation.DimenRes;
import android.support.v7.widget.AppCompatImageView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.MediaFullScreen;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymTrainingPlanHistoryActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutUtilities
{
    /**
     * Set by getCustomDialog and read by showMessageDialog; each getCustomDialog call replaces it,
     * so showMessageDialog fills the most recently created dialog and does nothing while this is
     * still null.
     */
    static Dialog customDialog;
    /**
     * Null until correctRotation first runs; after that the chosen orientation is reused, so the
     * screen-size check happens once while this class stays loaded.
     */
    public static Integer rotationChoosen = null;
    public static int languageProduction = 0;

    /**
     * Shows an alert at most once per distinct day, title and message combination, recorded in
     * private preferences with today's date as the value; records 30 or more days old are pruned
     * first.
     */
    public static void showAlertDialogMessageOneTime(final Activity activity, String day, String title, String message)
    {
        SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The same pattern writes the stored value further down and parses old values during
        // pruning, so the two must stay in the same format.
        SimpleDateFormat simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
        Date dateToday = new Date();
        String StringToday = simpleDateFormatDateDataBase.format(dateToday);
        // The key embeds every argument, so a repeat call with the same day, title and message
        // finds the existing entry and is suppressed, while a change in any one of them counts as
        // a new message.
        String code = "RESERVATION_MESSAGES_" + day + "_" + title + "_" + message;
        try
        {
            //Remove messages with more than 30 days
            Map<String, ?> allEntries = prefs.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet())
            {
                String prefKey = entry.getKey();
                // The current message's own entry is skipped, so pruning cannot remove the record
                // that the contains check below relies on.
                if (prefKey.contains("RESERVATION_MESSAGES_") && !prefKey.equals(code))
                {
                    Calendar aux = Calendar.getInstance();
                    // The cutoff is now minus 30 days, and a stored date parses to midnight of its
                    // day; so an entry written 30 days ago falls at or before the cutoff and is
                    // removed, while one written 29 days ago is kept.
                    aux.add(Calendar.DAY_OF_MONTH, -30);
                    // A value that cannot be parsed throws, and the catch abandons pruning for the
                    // remaining entries; the check and dialog below still run.
                    Date creationDate = simpleDateFormatDateDataBase.parse(prefs.getString(prefKey, ""));
                    if (creationDate != null && creationDate.getTime() <= aux.getTime().getTime())
                        prefs.edit().remove(prefKey).apply();
                }
            }
        } catch (Exception e){e.printStackTrace();}

        // The record is written before the dialog is built, so if showing throws inside the try
        // below, the message is still treated as shown on later calls.
        if (!prefs.contains(code))
        {
            prefs.edit().putString(code, StringToday).apply();
            try
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so back and outside touches do not close it; the Ok button's
                // empty listener leaves closing to the dialog's default button handling.
                builder.setCancelable(false);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            catch (Exception ignored) {}
        }
    }

    /**
     * Screens of large size class or bigger get landscape, the rest portrait; masking screenLayout
     * keeps only the size bits, and the comparison works because the size constants rise from
     * small to extra-large.
     */
    public static void correctRotation(final Activity activity)
    {
        if(rotationChoosen == null)
        {
            if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                rotationChoosen = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            else
                rotationChoosen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        // Applied on every call, so each activity that calls this gets the cached orientation even
        // though the size check ran only once.
        activity.setRequestedOrientation(rotationChoosen);
    }

    public static int getPixelsFromDimen(Context context, @DimenRes int id)
    {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Capitalises the first character and lowercases the rest, e.g. "hELLO" gives "Hello".
     * Strings of length 0 or 1 come back unchanged; a null argument throws.
     */
    public static String capitalize(String s)
    {
        if(s.length() > 1)
            return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
        return s;
    }

    /**
     * Returns null when the context is not a live Activity or when ProgressDialog.show throws, so
     * callers must cope with a null result; the dialog is shown with an empty title.
     */
    public static ProgressDialog createAndShowDialog(Context context, String title, String msg)
    {
        ProgressDialog dialog = null;
        try
        {
            // Showing only for an Activity that is not finishing avoids attaching a window to one
            // that is going away.
            if(context != null && context instanceof Activity && !((Activity) context).isFinishing())
                dialog = ProgressDialog.show(context, "", msg);
            return dialog;
        }
        catch(Exception ex){return dialog;}
    }

    /**
     * Re-shows a dialog returned by createAndShowDialog under the same live-Activity condition; a
     * null dialog is ignored.
     */
    public static void showDialog(Context context, ProgressDialog dialog)
    {
        if(dialog != null && context instanceof Activity && !((Activity) context).isFinishing())
            dialog.show();
    }

    /**
     * Accepts either a ProgressDialog or a ProgressBuilder so callers can pass whichever they
     * hold; any other object, including null, is ignored, and exceptions from dismissal are
     * swallowed.
     */
    public static void dismissDialog(Context context, Object dialog)
    {
        try
        {
            if(dialog instanceof ProgressDialog)
            {
                ProgressDialog aux = (ProgressDialog) dialog;
                // Skips dismissal when the dialog is not showing or the activity is finishing, so
                // a window whose activity is being torn down is left alone.
                if(dialog != null && aux.isShowing() && context instanceof Activity &&
                        !((Activity) context).isFinishing())
                    aux.dismiss();
            }
            else if(dialog instanceof ProgressBuilder)
                ((ProgressBuilder)dialog).dismissProgressDialog();
        }
        catch(Exception ignored){}
    }

    /**
     * The default 36 is raw pixels, not dp, so the icon's physical size varies with screen
     * density.
     */
    public static void setLeftDrawable(Context context, TextView tv, int drawableResource)
    {
        setLeftDrawable(context, tv, drawableResource, 36);
    }

    /**
     * ScaleDrawable.getDrawable hands back the wrapped drawable, so setBounds on it directly sets
     * the drawn square of size by size pixels.
     */
    public static void setLeftDrawable(Context context, TextView tv, int drawableResource, int size)
    {
        Resources r = context.getResources();
        @SuppressWarnings("deprecation") Drawable dr = r.getDrawable(drawableResource);
        Drawable d = new ScaleDrawable(dr, 0, size, size).getDrawable();
        d.setBounds(0, 0, size, size);
        // setCompoundDrawables uses the bounds already set on the drawable, which is why setBounds
        // must come first; the top, right and bottom slots are cleared.
        tv.setCompoundDrawables(d, null, null, null);
    }

    /**
     * Same steps as the TextView overload; Java picks this one when the argument's static type is
     * Button.
     */
    public static void setLeftDrawable(Context context, Button btn, int drawableResource, int size)
    {
        Resources r = context.getResources();
        @SuppressWarnings("deprecation") Drawable dr = r.getDrawable(drawableResource);
        Drawable d = new ScaleDrawable(dr, 0, size, size).getDrawable();
        d.setBounds(0, 0, size, size);
        btn.setCompoundDrawables(d, null, null, null);
    }

    /**
     * Puts the sized drawable in the right slot and clears the left, top and bottom ones.
     */
    public static void setRightDrawable(Context context, Button btn, int drawableResource, int size)
    {
        Resources r = context.getResources();
        @SuppressWarnings("deprecation") Drawable dr = r.getDrawable(drawableResource);
        Drawable d = new ScaleDrawable(dr, 0, size, size).getDrawable();
        d.setBounds(0, 0, size, size);
        btn.setCompoundDrawables(null, null, d, null);
    }

    public static void setRightDrawable(Context context, TextView tv, int drawableResource, int size)
    {
        Resources r = context.getResources();
        @SuppressWarnings("deprecation") Drawable dr = r.getDrawable(drawableResource);
        Drawable d = new ScaleDrawable(dr, 0, size, size).getDrawable();
        d.setBounds(0, 0, size, size);
        tv.setCompoundDrawables(null, null, d, null);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive values; e.g. 7 dp at
     * density 1.5 is 10.5, plus 0.5 gives 11.
     */
    public static int dp2px(Context context, int dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Inverse of dp2px with the same rounding; e.g. 11 px at density 1.5 is about 7.33, plus 0.5
     * truncates to 7.
     */
    public static int px2dp(Context context, int px)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Text that US-ASCII can encode comes back as the same object; otherwise chars below 0x100 are
     * copied unchanged and each higher char, including each half of a surrogate pair, becomes a
     * backslash-u escape with four lowercase hex digits.
     */
    public static String encodeToNonLossyAscii(String original) {
        // first, check if the input can encode to US-ASCII
        Charset asciiCharset = Charset.forName("US-ASCII");
        if (asciiCharset.newEncoder().canEncode(original))
            return original;
        // build our output buffer
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (c < 0x80) {
                // ascii character
                stringBuffer.append(c);
            } else if (c < 0x100) {
                // latin-1 character, kept as is
                stringBuffer.append(c);
            } else {
                // hex escape, padded to four digits
                String hex = Integer.toHexString(c);
                stringBuffer.append("\\u");
                // Pads to exactly four digits so the output matches UNICODE_HEX_PATTERN; e.g. char
                // 0x3A9 gives hex 3a9, written as backslash-u 03a9.
                for (int pad = hex.length(); pad < 4; pad++)
                    stringBuffer.append('0');
                stringBuffer.append(hex);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Runs two passes: first each backslash-u plus four hex digits becomes its char, then each
     * backslash plus three octal digits in that result becomes its char, so text produced by the
     * first pass is itself scanned by the second.
     */
    public static String decodeFromNonLossyAscii(String original) {
        // Create a matcher for this pattern. In this case there is no region to set,
        // although the regions feature is very neat.
        Matcher matcher = UNICODE_HEX_PATTERN.matcher(original);
        StringBuffer charBuffer = new StringBuffer(original.length());
        // decode all \\uXXXX
        while (matcher.find()) {
            // Four hex digits range up to 0xFFFF, which always fits in a char, so the cast loses
            // nothing.
            char unicodeChar = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(charBuffer, Character.toString(unicodeChar));
        }
        matcher.appendTail(charBuffer);
        String parsedUnicode = charBuffer.toString();
        matcher = UNICODE_OCT_PATTERN.matcher(parsedUnicode);
        StringBuffer charBuffer1 = new StringBuffer(parsedUnicode.length());
        // decode all octal \\ooo
        while (matcher.find()) {
            // Three octal digits give 0 to 511, so the cast is exact; e.g. octal 101 parses to 65,
            // the letter A.
            char unicodeChar = (char) Integer.parseInt(matcher.group(1), 8);
            matcher.appendReplacement(charBuffer1, Character.toString(unicodeChar));
        }
        matcher.appendTail(charBuffer1);
        return charBuffer1.toString();
    }

    /**
     * Static fields are initialised when the class loads, so their place after the methods that
     * use them does not matter; the doubled escaping makes the regex match a literal backslash,
     * with the digits captured in group 1.
     */
    private final static Pattern UNICODE_HEX_PATTERN = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
    private final static Pattern UNICODE_OCT_PATTERN = Pattern.compile("\\\\([0-7]{3})");

    /**
     * Adds one tab per content kind, in the order image, video, explanation and worked muscles,
     * skipping each whose argument is absent, then selects the tab whose tag equals active;
     * content visibility is switched by hand for the chosen tab.
     */
    public static void showExerciseInfoDialog(final Activity activity, String active, String image,
                                              final String[] videoOptions, String explicacao, String musculos)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int x = size.x;
        // Only the height is used below, to size the content area to 80 percent of the display.
        int height = size.y;

        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View mView = inflater.inflate(R.layout.exercise_info_dialog_new, null);
        mBuilder.setView(mView);
        final android.support.v7.app.AlertDialog dialog = mBuilder.create();
        // Window features must be requested before the dialog installs its content, which happens
        // on show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_event);
        // Shown before its views are filled; the code below changes them in place, and the window
        // is fetched after show so the dim settings apply to the created window.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // 0.9 makes the activity behind almost black, where 1.0 would hide it fully.
            window.setDimAmount(0.9f);
        }

        TextView textViewBack = (TextView)mView.findViewById(R.id.textViewBack);
        textViewBack.measure(0,0); //must call measure!
        RelativeLayout linearLayoutContainer = (RelativeLayout) mView.findViewById(R.id.linearLayoutContainer);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) linearLayoutContainer.getLayoutParams();
        // The cast needs the container's parent in the layout to be a LinearLayout; e.g. a
        // 1920-pixel-high display gives a 1536-pixel container.
        params2.height = (int) (0.8f*height);
        linearLayoutContainer.setLayoutParams(params2);


        final TabHost tabhost = (TabHost)mView.findViewById(R.id.tabHost);
        final TextView textViewTituloExerciseInfo = (TextView)mView.findViewById(R.id.textViewTituloExerciseInfo);
        textViewTituloExerciseInfo.setPaintFlags(textViewTituloExerciseInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // setup must run before any addTab, because a TabHost found by id, outside a TabActivity,
        // has to initialise its tab widget and content frame first.
        tabhost.setup();

        final ImageView imageViewZoom = (ImageView)mView.findViewById(R.id.imageViewZoom);
        final TextView textViewExp = (TextView)mView.findViewById(R.id.textViewExp);
        final ImageButton imageViewStartDownload = (ImageButton) mView.findViewById(R.id.imageViewStartDownload);
        final View viewOverlayVideo = mView.findViewById(R.id.viewOverlayVideo);
        final TextView textViewMuscAgonista = (TextView)mView.findViewById(R.id.textViewMuscAgonista);
        final TextView textViewMuscSinergista = (TextView)mView.findViewById(R.id.textViewMuscSinergista);
        final ImageView imageViewMusc = (ImageView)mView.findViewById(R.id.imageViewMusc);
        final ImageView imageViewThumb = (ImageView)mView.findViewById(R.id.imageViewThumb);

        TabHost.TabSpec ts;
        if(image != null)
        {
            ts = tabhost.newTabSpec("tabImage");
            ts.setContent(R.id.tabImage);
            ts.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_image));
            tabhost.addTab(ts);
            Picasso.get().load(image).into(imageViewZoom);
            imageViewZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Clearing the listener makes a tap on the image do nothing.
            imageViewZoom.setOnClickListener(null);
        }
        // videoOptions is read by index: element 0 is loaded as the thumbnail and element 1 is the
        // link opened in full screen, so the array needs at least two entries.
        if(videoOptions != null)
        {
            ts = tabhost.newTabSpec("tabVideo");
            ts.setContent(R.id.tabVideo);
            ts.setIndicator("", activity.getResources().getDrawable(R.drawable.icon_show_video));
            tabhost.addTab(ts);

            imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewStartDownload.setVisibility(View.VISIBLE);
            viewOverlayVideo.setVisibility(View.VISIBLE);
            // NO_CACHE skips Picasso's memory-cache lookup for the thumbnail, so it is not served
            // from memory when the dialog opens again.
            Picasso.get().load(videoOptions[0]).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageViewThumb);

            // One listener serves both the thumbnail and the play button, so both open the same
            // link.
            View.OnClickListener l = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent fullScreen = new Intent(activity.getApplicationContext(), MediaFullScreen.class);
                    fullScreen.putExtra("webViewDirectLink", videoOptions[1]);
                    fullScreen.putExtra("webViewDirectLinkType", 2);
                    activity.startActivity(fullScreen);
                    Log.d("RESTCLIENT", videoOptions[1]);
                }
            };

            imageViewThumb.setOnClickListener(l);
            imageViewStartDownload.setOnClickListener(l);
        }
        // Besides null and the empty string, the four-letter text null also leaves out the
        // explanation tab.
        if(explicacao != null && !explicacao.equals("null") && !explicacao.equals(""))
        {
            ts = tabhost.newTabSpec("tabExp");
            ts.setContent(R.id.tabExp);
            ts.setIndicator("", activity.getResources().getDrawable(R.drawable.text_icon));
            tabhost.addTab(ts);
            textViewExp.setText(explicacao);
        }
        if(musculos != null)
        {
            ts = tabhost.newTabSpec("tabWork");
            ts.setContent(R.id.tabWork);
            ts.setIndicator("", activity.getResources().getDrawable(R.drawable.physical_condiction_icon_goals));
            tabhost.addTab(ts);

            setLeftDrawable(activity, textViewMuscAgonista, R.drawable.red_point, 20);
            // res[0] is a string id for the synergist muscle and res[1] a drawable id, 0 meaning
            // none; musculos must equal one of the localized muscle strings exactly to get either.
            int[] res = getMusculoSinergistaAndImage(activity, musculos);
            textViewMuscAgonista.setText(musculos);
            if(res[0] != 0)
            {
                // setText with an int treats it as a string resource id, so the localized name is
                // shown.
                textViewMuscSinergista.setText(res[0]);
                setLeftDrawable(activity, textViewMuscSinergista, R.drawable.green_point, 20);
            }
            else
                textViewMuscSinergista.setVisibility(View.GONE);
            if(res[1] != 0)
                imageViewMusc.setImageResource(res[1]);
            else
                imageViewMusc.setVisibility(View.GONE);

        }

        float density = activity.getResources().getDisplayMetrics().density;
        // Icons are 40 dp square with 15 dp top padding, cut to whole pixels; e.g. density 2.0
        // gives 80 and 30 pixels.
        final int imageSize = (int) (40.0f * density), padding = (int) (15.0f * density);
        for (int i = 0; i < tabhost.getTabWidget().getChildCount(); i++)
        {
            tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.selector_tab_host_3);
            LinearLayout tab = (LinearLayout) tabhost.getTabWidget().getChildAt(i);
            // The casts depend on each tab indicator being a LinearLayout whose first child is an
            // AppCompatImageView; any other indicator layout throws ClassCastException here.
            AppCompatImageView iv = (AppCompatImageView) tab.getChildAt(0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageSize, imageSize);
            iv.setLayoutParams(lp);
            iv.setPadding(0, padding, 0, 0);
        }
        try
        {
            // Applies the app locale from getLocale to the activity resources and the default
            // locale; a null locale makes Locale.setDefault throw, so updateConfiguration is
            // skipped and the exception swallowed.
            Resources res = activity.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.setLocale(getLocale());
            Locale.setDefault(getLocale());
            res.updateConfiguration(conf, dm);
        }
        catch (Exception ignored) {}
        // Each change first hides every content view, then shows only those of the new tab and
        // sets its title; the video overlay stays hidden after any tab change.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                imageViewZoom.setVisibility(View.GONE);
                textViewExp.setVisibility(View.GONE);
                imageViewStartDownload.setVisibility(View.GONE);
                viewOverlayVideo.setVisibility(View.GONE);
                textViewMuscAgonista.setVisibility(View.GONE);
                textViewMuscSinergista.setVisibility(View.GONE);
                imageViewMusc.setVisibility(View.GONE);
                imageViewThumb.setVisibility(View.GONE);

                if(tabId.equals("tabImage"))
                {
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_2);
                    imageViewZoom.setVisibility(View.VISIBLE);
                }
                else if(tabId.equals("tabVideo"))
                {
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_3);
                    imageViewThumb.setVisibility(View.VISIBLE);
                    imageViewStartDownload.setVisibility(View.VISIBLE);
                }
                else if(tabId.equals("tabExp"))
                {
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_4);
                    textViewExp.setVisibility(View.VISIBLE);
                }
                else if(tabId.equals("tabWork"))
                {
                    textViewTituloExerciseInfo.setText(R.string.layout_utilities_5);
                    textViewMuscAgonista.setVisibility(View.VISIBLE);
                    textViewMuscSinergista.setVisibility(View.VISIBLE);
                    imageViewMusc.setVisibility(View.VISIBLE);
                }
            }
        });

        // Needed because the first added tab is already current, so setCurrentTabByTag on it fires
        // no change event and the listener would never set up that tab.
        imageViewZoom.setVisibility(View.VISIBLE);
        textViewExp.setVisibility(View.GONE);
        imageViewStartDownload.setVisibility(View.GONE);
        viewOverlayVideo.setVisibility(View.GONE);
        textViewMuscAgonista.setVisibility(View.GONE);
        textViewMuscSinergista.setVisibility(View.GONE);
        imageViewMusc.setVisibility(View.GONE);
        imageViewThumb.setVisibility(View.GONE);

        // active must not be null; an unknown tag matches no branch, leaving only the image view
        // visible and the title unchanged.
        if(active.equals("tabImage"))
        {
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_2);
            imageViewZoom.setVisibility(View.VISIBLE);
        }
        else if(active.equals("tabVideo"))
        {
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_3);
            imageViewThumb.setVisibility(View.VISIBLE);
            imageViewStartDownload.setVisibility(View.VISIBLE);
        }
        else if(active.equals("tabExp"))
        {
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_4);
            textViewExp.setVisibility(View.VISIBLE);
        }
        else if(active.equals("tabWork"))
        {
            textViewTituloExerciseInfo.setText(R.string.layout_utilities_5);
            textViewMuscAgonista.setVisibility(View.VISIBLE);
            textViewMuscSinergista.setVisibility(View.VISIBLE);
            imageViewMusc.setVisibility(View.VISIBLE);
        }
        // When active names a tab other than the current one, the listener runs now and redoes the
        // visibility set above.
        tabhost.setCurrentTabByTag(active);

        textViewBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Compares the name with localized strings in order and returns on the first match; e.g. the
     * R.string.peitoral text yields R.string.triceps and R.drawable.corpo_humano_peito, and a name
     * matching none yields {0, 0}.
     */
    private static int[] getMusculoSinergistaAndImage(Activity activity, String musculoAgonista)
    {
        int res[] = new int[]{0, 0};

        if(musculoAgonista.equals(activity.getString(R.string.peitoral)))
        {
            res[0] = R.string.triceps;
            res[1] = R.drawable.corpo_humano_peito;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.dorsal)))
        {
            res[0] = R.string.biceps;
            res[1] = R.drawable.corpo_humano_dorsal;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.lombares)))
        {
            res[1] = R.drawable.corpo_humano_lombares;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.ombros)))
        {
            res[1] = R.drawable.corpo_humano_deltoide;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.trapezios)))
        {
            res[1] = R.drawable.corpo_humano_trapezios;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.gemeos)))
        {
            res[0] = R.string.solear;
            res[1] = R.drawable.corpo_humano_gemeos;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.abdominais)))
        {
            res[1] = R.drawable.corpo_humano_abdominal_superior;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.triceps)))
        {
            res[1] = R.drawable.corpo_humano_triceps;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.biceps)))
        {
            res[1] = R.drawable.corpo_humano_biceps;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.quadriceps)))
        {
            res[1] = R.drawable.corpo_humano_quadriceps;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.adutores)))
        {
            res[1] = R.drawable.corpo_humano_adutores;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.abdutores)))
        {
            res[1] = R.drawable.corpo_humano_abdutores;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.biceps_fem)))
        {
            res[1] = R.drawable.corpo_humano_biceps_femurais;
        }
        else if(musculoAgonista.equals(activity.getString(R.string.gluteos)))
        {
            res[1] = R.drawable.corpo_humano_gluteos;
        }

        return res;
    }

    /**
     * Fills the client header from the JSON fields idStatusClientes, numSocio, nome, descStatus
     * and codRegisto, wires the copy-code and filter buttons, and installs a keyboard watcher that
     * swaps header and content for the search panel.
     */
    public static void parseUserDataForHistoryLists(final JSONObject userInfo, final Activity activity, final RelativeLayout relativeLayoutUserInfo,
                                                    TextView textViewNomeUtilizador, TextView textViewNSocio,
                                                    TextView textViewState, final TextView textViewRegCode, ImageView imageViewCopyRegCode,
                                                    final LinearLayout linearLayoutMain, final LinearLayout linearLayoutContent,
                                                    final RelativeLayout linearLayoutSearchClient, ImageView imageViewFilterClient,
                                                    final EditText editTextNumSocio, final LinearLayout linearLayoutAutoCorrect,
                                                    ImageView imageViewClientStatus, ImageView imageViewUser)
    {
        try {
            Integer fk_idStatusClientes = userInfo.getInt("idStatusClientes");
            // Status 1 and any unlisted value keep the active icon; 2 to 5 each select one of the
            // other four icons.
            int res = R.drawable.cliente_ativo_white;
            if (fk_idStatusClientes.equals(2)) {
                res = R.drawable.cliente_pendente_white;
            } else if (fk_idStatusClientes.equals(3)) {
                res = R.drawable.cliente_suspenso_white;
            } else if (fk_idStatusClientes.equals(4)) {
                res = R.drawable.cliente_sleeper_white;
            } else if (fk_idStatusClientes.equals(5)) {
                res = R.drawable.cliente_inativo_white;
            }
            imageViewClientStatus.setImageResource(res);

            String numSocio = userInfo.getString("numSocio");
            String nome = userInfo.getString("nome");
            String descStatus = userInfo.getString("descStatus");
            final String codRegisto = userInfo.getString("codRegisto");

            String image = "https://cdn.gymapp.example/images/Tests/users/" + numSocio + ".jpg";
            // The photo address is built from numSocio; the placeholder shows until the
            // circle-cropped photo loads.
            Picasso.get().load(image).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageViewUser);

            try {
                // Keeps only the first and last words, e.g. w1 w2 w3 becomes w1 w3; a doubled
                // space gives an empty word whose substring throws, and the catch keeps the full
                // name.
                String[] nomeSplit = nome.split(" ");
                if (nomeSplit.length > 1) {
                    String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                    String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);

                    nome = primeiroNome + " " + segundoNome;
                }
            } catch (Exception ignored) {
            }

            textViewNomeUtilizador.setText(nome);
            String textNum = activity.getString(R.string.client_number) + " " + numSocio;
            // A number longer than six characters is shown alone, without the label; the text is
            // then parsed as HTML.
            if (numSocio.length() > 6)
                textNum = numSocio;
            textViewNSocio.setText(Html.fromHtml(textNum));

            String auxDescStatus = descStatus;
            // Same capitalisation rule as capitalize, e.g. aTIVO becomes Ativo, applied inline.
            if (descStatus.length() > 1)
                auxDescStatus = descStatus.substring(0, 1).toUpperCase() + descStatus.substring(1).toLowerCase();
            textViewState.setText(auxDescStatus);

            textViewRegCode.setText(codRegisto);
            imageViewCopyRegCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getCustomDialog stores this new dialog in the static field that
                        // showMessageDialog fills, so it must be called first or nothing is shown.
                        final Dialog customDialog = getCustomDialog(activity);
                        ArrayList<String> buttonsString = new ArrayList<String>();
                        ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                        ArrayList<String> buttonsTextColor = new ArrayList<String>();
                        ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();
                        buttonsString.add(activity.getString(R.string.copiar_codigo));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                // The clip has an empty label and holds only the registration
                                // code; the dialog closes once it is copied.
                                ClipData clip = ClipData.newPlainText("", codRegisto);
                                clipboard.setPrimaryClip(clip);
                                customDialog.dismiss();
                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(activity);
                        // The four lists are parallel, and index 0 of each describes the single
                        // copy button.
                        LayoutUtilities.showMessageDialog(inflater, activity.getString(R.string.copy_cod_reg), codRegisto,
                                "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Toggling the soft keyboard lets the global-layout listener below notice it and swap
            // in the search panel, with the number field focused.
            imageViewFilterClient.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    editTextNumSocio.requestFocus();
                }
            });

            // The listener is kept in the layout's tag, so a repeated call on the same layout
            // replaces it instead of stacking another one.
            if (linearLayoutMain.getTag() instanceof ViewTreeObserver.OnGlobalLayoutListener)
                linearLayoutMain.getViewTreeObserver().removeGlobalOnLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) linearLayoutMain.getTag());
            // Treats the keyboard as open when the part of the root view below the visible frame
            // exceeds 15 percent of its height; e.g. a 2000-pixel root with a frame ending at 1200
            // leaves 800, above the 300 threshold.
            ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    Rect r = new Rect();
                    linearLayoutMain.getWindowVisibleDisplayFrame(r);
                    int screenHeight = linearLayoutMain.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;

                    if (keypadHeight > screenHeight * 0.15)
                    {
                        // keyboard is opened
                        relativeLayoutUserInfo.setVisibility(View.GONE);
                        linearLayoutContent.setVisibility(View.GONE);

                        linearLayoutSearchClient.setVisibility(View.VISIBLE);
                        // The shared keyboardOpen flag limits the menu rebuild to changes of
                        // state, since this listener runs on every layout pass.
                        if (!VirtualGymTrainingPlanHistoryActivity.keyboardOpen) activity.invalidateOptionsMenu();
                        VirtualGymTrainingPlanHistoryActivity.keyboardOpen = true;
                    }
                    else
                    {
                        // keyboard is closed
                        relativeLayoutUserInfo.setVisibility(View.VISIBLE);
                        linearLayoutContent.setVisibility(View.VISIBLE);

                        linearLayoutSearchClient.setVisibility(View.GONE);
                        linearLayoutAutoCorrect.setVisibility(View.GONE);

                        // Clearing the search text when the keyboard closes makes the next search
                        // start empty.
                        editTextNumSocio.setText("");
                        if (VirtualGymTrainingPlanHistoryActivity.keyboardOpen) activity.invalidateOptionsMenu();
                        VirtualGymTrainingPlanHistoryActivity.keyboardOpen = false;
                    }
                }
            };
            // Stored in the tag before registering, so the next call on this layout can find and
            // remove it.
            linearLayoutMain.setTag(keyboardListener);
            linearLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
            relativeLayoutUserInfo.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Any failure above, such as a missing JSON key, hides the header; listeners attached
            // before the failure stay in place.
            relativeLayoutUserInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full-screen viewer only when the asynchronous check reports a valid image URL; an
     * invalid one shows nothing.
     */
    public static void zoomPic(final Activity activity, final String url)
    {
        ImageUrlValidator.isValidImageUrlAsync(url, new ImageUrlValidator.ImageUrlValidationListener()
        {
            @Override
            public void onImageUrlValidationResult(boolean isValid)
            {
                if(isValid)
                {
                    final Dialog dialog = new Dialog(activity, R.style.full_screen_dialog_2);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.zoom_pic_dialog_new);

                    ImageView imageViewZoom = (ImageView)dialog.findViewById(R.id.imageViewZoom);
                    // The error drawable replaces the image if loading fails, and the progress
                    // animation shows while it loads.
                    Picasso.get().load(url).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);

                    TextView textViewClose = (TextView)dialog.findViewById(R.id.textViewClose);
                    textViewClose.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // dismiss removes the dialog's window so it is not left tied to the
                            // activity.
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });
    }

    /**
     * Posts the three values as a UTF-8 JSON body to the filters endpoint; both response handlers
     * are empty, so the caller learns nothing of the outcome.
     */
    public static void setPredefinedFilter(Context context, int fk_idAreas, int fk_idFiltros, String fk_numFuncionario) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fk_idAreas", fk_idAreas);
        jsonObject.put("fk_idFiltros", fk_idFiltros);
        jsonObject.put("fk_numFuncionario", fk_numFuncionario);

        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.postJson(context, Constants.BASE_URL,"apiDynamicFilters.php?method=updatePreDefinedFilterByArea", entity, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response){}

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable){}
        });
    }
    /**
     * Each call creates a new full-screen dialog and overwrites the static field; an earlier
     * dialog is not dismissed here.
     */
    public static Dialog getCustomDialog(Context context)
    {
        customDialog = new Dialog(context, R.style.full_screen_dialog_3);
        return customDialog;
    }
    /**
     * Leaves the buttons without left icons and hides the close label.
     */
    public static void showMessageDialog(LayoutInflater inflater, String title, String message, String messageColor,
                                         ArrayList<String> buttonsString, ArrayList<Integer> buttonsBackGround,
                                         ArrayList<String> buttonsTextColor, ArrayList<View.OnClickListener> buttonsListner){
        showMessageDialog(inflater, title, message, messageColor, buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, false);
    }
    /**
     * Does nothing until getCustomDialog has run. buttonsBackGround, buttonsTextColor and
     * buttonsListner are indexed with buttonsString and must be at least as long;
     * buttonsLeftDrawable may be null or shorter; showClose must not be null, since it is unboxed.
     */
    public static void showMessageDialog(LayoutInflater inflater, String title, String message, String messageColor,
                                         ArrayList<String> buttonsString, ArrayList<Integer> buttonsBackGround,
                                         ArrayList<String> buttonsTextColor, ArrayList<View.OnClickListener> buttonsListner,
                                         ArrayList<Integer> buttonsLeftDrawable, Boolean showClose){
        if (customDialog != null){
            customDialog.setCancelable(true);
            // setContentView replaces the content on each call, so a reused dialog starts from a
            // fresh layout.
            customDialog.setContentView(R.layout.custom_dialog);

            TextView textViewClose = customDialog.findViewById(R.id.textViewClose);
            textViewClose.setVisibility(showClose ? View.VISIBLE : View.GONE);
            textViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });
            TextView textViewTitle = customDialog.findViewById(R.id.textViewTitle);
            textViewTitle.setText(title);

            TextView textViewMessage = customDialog.findViewById(R.id.textViewMessage);
            textViewMessage.setText(message);

            // Null means white text; any other value must be a format Color.parseColor accepts,
            // such as #RRGGBB, or it throws.
            if (messageColor == null)
                textViewMessage.setTextColor(Color.parseColor("#ffffff"));
            else
                textViewMessage.setTextColor(Color.parseColor(messageColor));

            LinearLayout linearLayoutAllButtons = customDialog.findViewById(R.id.linearLayoutAllButtons);
            linearLayoutAllButtons.removeAllViews();
            for (int i = 0; i < buttonsString.size(); i++){
                String s = buttonsString.get(i);
                Integer d = buttonsBackGround.get(i);
                String c = buttonsTextColor.get(i);
                View.OnClickListener l = buttonsListner.get(i);

                Integer ld = null;
                // get on a null or short list throws; the catch leaves that button without an
                // icon.
                try {
                    ld = buttonsLeftDrawable.get(i);
                } catch (Exception ignored) {

                }

                View view = inflater.inflate(R.layout.custom_dialog_button, null);
                TextView textViewButton = view.findViewById(R.id.textView);
                LinearLayout linearLayoutBackGround = view.findViewById(R.id.linearLayoutBackGround);
                textViewButton.setText(s);
                linearLayoutBackGround.setBackgroundResource(d);
                textViewButton.setTextColor(Color.parseColor(c));
                linearLayoutBackGround.setOnClickListener(l);

                // Icons are 14 dp converted to pixels, e.g. 28 at density 2.0; ids of 0 or below
                // are skipped.
                if (ld != null && ld > 0)
                    LayoutUtilities.setLeftDrawable(customDialog.getContext(), textViewButton, ld,
                            LayoutUtilities.dp2px(customDialog.getContext(), 14));

                linearLayoutAllButtons.addView(view);
            }

            customDialog.show();
        }
    }

    /**
     * Splits RestClient.lang on underscores: two parts give language and country, e.g. pt_PT gives
     * language pt and country PT; any other count uses only the first part. A null lang throws
     * inside the try, so null is returned.
     */
    public static Locale getLocale(){
        Locale myLocale = null;

        try {
            String[] langSplit = RestClient.lang.split("_");
            if (langSplit.length == 2) {
                myLocale = new Locale(langSplit[0], langSplit[1]);
            } else {
                myLocale = new Locale(langSplit[0]);
            }
        } catch (Exception ignored) {}

        return myLocale;
    }
}
