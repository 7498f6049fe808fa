/*
 * Shows one piece of media full screen, chosen by the launching intent's extras: either a web link
 * in a WebView, or a local image, video or PDF whose path is built from a media name, a type code
 * and a folder under external storage. onCreate inflates the layout, wires the views through
 * importAssets, then picks one mode and calls the matching loader. A missing bundle, missing keys
 * or an unknown type ends the activity at once. Closing by button or back returns the video's
 * current position with result code 8001, and both finishView and onDestroy reset a shared flag in
 * ConstantsNew.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.github.barteksc.pdfviewer.PDFView;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.MyMediaController;
import com.squareup.picasso.Picasso;

import java.io.File;

public class MediaFullScreen extends CustomAppCompatActivity {

    /**
     * Playback start offset in milliseconds, taken from the startPosition extra; stays 0 when the
     * extra is absent and is read only once the video is prepared.
     */
    int startPosition = 0;

    private VideoView videoView;
    private ImageView imageView;
    private PDFView pdfView;
    private TextView textViewSub;

    private LinearLayout linearLayoutMoreOptions;
    private LinearLayout linearLayoutContainer;

    private RelativeLayout relativeLayoutWebView;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Created only in loadVideo, just before configControls runs, so the touch handlers there can
     * rely on it being set.
     */
    MyMediaController mediaController;


    /**
     * Must run after setContentView, since every lookup reads the inflated layout; it configures
     * the WebView in every mode, so its clients are in place before any link is loaded.
     */
    public void importAssets(){
        textViewSub = (TextView) findViewById(R.id.textViewSub);
        videoView = (VideoView) findViewById(R.id.videoView);
        imageView = (ImageView) findViewById(R.id.imageView);
        pdfView = (PDFView)findViewById(R.id.pdfView);

        linearLayoutMoreOptions = (LinearLayout)findViewById(R.id.linearLayoutMoreOptions);
        linearLayoutContainer = (LinearLayout)findViewById(R.id.linearLayoutContainer);

        findViewById(R.id.imageButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishView();
            }
        });

        //This is for webviews
        relativeLayoutWebView = (RelativeLayout)findViewById(R.id.relativeLayoutWebView);
        webView = (WebView)findViewById(R.id.webView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Alpha 0 makes the WebView background fully transparent.
        webView.setBackgroundColor(Color.argb(0, 70, 70, 70));

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                try{
                    // Page scripts signal the app through console messages of the form
                    // "code##payload". Only code 100 is acted on, and its payload is treated as a
                    // video URI handed to the VLC package, or to any video player when VLC is
                    // missing. Any other message, or a parse failure,
                    // is dropped without notice.
                    String[] messageSplit = cm.message().split("##");
                    if (messageSplit.length == 2) {
                        String message = messageSplit[1];
                        if (Integer.parseInt(messageSplit[0]) == 100) {
                            int vlcRequestCode = 42;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // setDataAndTypeAndNormalize needs API 16
                                Uri videoUri = Uri.parse(message);
                                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                                vlcIntent.setPackage("org.videolan.vlc");
                                vlcIntent.setDataAndTypeAndNormalize(videoUri, "video/*");
                                try {
                                    startActivityForResult(vlcIntent, vlcRequestCode);
                                } catch (ActivityNotFoundException e) {
                                    vlcIntent.setPackage(null);
                                    try {
                                        startActivityForResult(vlcIntent, vlcRequestCode);
                                    } catch (ActivityNotFoundException e2) {
                                        Toast.makeText(MediaFullScreen.this, R.string.MediaFullScreen_1, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){}

                // Returning true marks every console message as handled, so none reach the default
                // log output.
                return true;
            }

        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Keeps every navigation inside this WebView instead of handing it to a browser
                // app; returning true tells the framework the load was already started here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Swaps the progress bar for the page once loading ends; later navigations fire
                // this again with the same effect.
                progressBar.setVisibility(View.GONE);

                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_full_screen);

        // Without an extras bundle there is nothing to show, so the activity closes before
        // touching any view.
        Bundle b = getIntent().getExtras();
        if(b==null){
            finish();
        }else {
            importAssets();
            if(b.containsKey("webViewDirectLink")){
                textViewSub.setVisibility(View.GONE);

                final String finalLink = b.getString("webViewDirectLink");
                final Integer webViewDirectLinkType = b.getInt("webViewDirectLinkType");
                // Posting defers the load to the UI thread's queue, so it runs after onCreate
                // returns, with the container made visible first.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        relativeLayoutWebView.setVisibility(View.VISIBLE);
                        webView.loadUrl(finalLink);
                    }
                });
            }else if (b.containsKey("media") && b.containsKey("type")) {
                Integer type = b.getInt("type");
                String media = b.getString("media");
                String folder = b.getString("folder");

                if (b.containsKey("startPosition")) {
                    startPosition = b.getInt("startPosition");
                }

                if (b.containsKey("sub"))
                    textViewSub.setText(b.getString("sub"));
                else
                    textViewSub.setVisibility(View.GONE);

                String fileName = null;
                // Type codes are 1 image (.jpg), 2 video (.mp4) and 3 PDF (.pdf), and each reveals
                // only its own view; for example, media "squat" with type 2 gives "squat.mp4" in
                // the video view.
                if (type == 1) {
                    fileName = media + ".jpg";
                    imageView.setVisibility(View.VISIBLE);
                } else if (type == 2) {
                    fileName = media + ".mp4";
                    videoView.setVisibility(View.VISIBLE);
                } else if (type == 3) {
                    fileName = media + ".pdf";
                    pdfView.setVisibility(View.VISIBLE);
                } else {
                    // The return stops the code below from building a file path with a null name.
                    finish();
                    return;
                }

                // The folder extra is appended directly to a fixed directory name, so it must
                // carry its own leading separator; for example, folder "/legs" yields <external
                // storage>/FitnessApp - Gym/legs/squat.mp4.
                File check = new File(Environment.getExternalStorageDirectory(), "FitnessApp - Gym" + folder);
                File f = new File(check, fileName);

                if (type == 1) {
                    loadImage(f);
                } else if (type == 2) {
                    loadVideo(f);
                } else if (type == 3) {
                    loadPdf(f);
                }

            } else {
                finish();
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is reset here as well as in finishView, so it is cleared however the activity
        // ends and another full-screen view can open later.
        ConstantsNew.canMediaFullScreenOpen = true;
        if(webView!=null){
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        finishView();
    }

    /**
     * Shared by the close button and the back key; the seekTo extra lets the caller resume at the
     * same point, and 8001 is a custom result code rather than RESULT_OK.
     */
    public void finishView() {
        ConstantsNew.canMediaFullScreenOpen = true;
        Intent returnIntent = new Intent();
        int seekTo = videoView.getCurrentPosition();
        returnIntent.putExtra("seekTo", seekTo);
        setResult(8001, returnIntent);
        finish();
    }

    // ---------------------------------------------------------------------------------------------
    // VIDEO AND IMAGE
    public void loadImage(File f){
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight without
        // allocating pixels; if decoding fails, both are -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        int w = options.outWidth;
        int h = options.outHeight;

        // A 1920x1080 image locks landscape, while a square image or an undecodable file (both
        // sides -1) falls to portrait.
        if(w>h){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Picasso.get().load(f).into(imageView);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void loadVideo(File f){
        videoView.setVideoURI(Uri.fromFile(f));

        mediaController = new MyMediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Playback waits for preparation, seeks, and starts only once the seek completes, so the
        // first frame is at startPosition; for example, 15000 resumes 15 seconds in.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
         @Override
         public void onPrepared(MediaPlayer mp) {
             mp.seekTo(startPosition);
             mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                 @Override
                 public void onSeekComplete(MediaPlayer mp) {
                        mp.start();
                 }
             });
         }
     });
      // Must follow the controller's creation above, since the touch handler shows and hides it.
      configControls();
    }

    public void loadPdf(File f){
        pdfView.fromFile(f).load();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configControls(){
        // Created on the UI thread, so the handler posts to the main looper; the runnable hides
        // the options row and the controller together.
        final Handler handler = new Handler();
        final Runnable hideVideoController = new Runnable() {
            @Override
            public void run() {
                linearLayoutMoreOptions.setVisibility(View.GONE);
                mediaController.hide();
            }
        };

        linearLayoutContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch toggles; moves and releases are still consumed by
                // returning true, which keeps the rest of the gesture coming to this listener.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // Cancels any pending auto-hide first, so a stale timer from an earlier tap
                    // cannot hide freshly shown controls early.
                    handler.removeCallbacks(hideVideoController);

                    if(linearLayoutMoreOptions.getVisibility() == View.GONE) {
                        // show(0) keeps the controller up with no built-in timeout; the posted
                        // runnable hides it after 2000 ms instead.
                        handler.postDelayed(hideVideoController, 2 * 1000);
                        linearLayoutMoreOptions.setVisibility(View.VISIBLE);
                        mediaController.show(0);
                    }else{
                        linearLayoutMoreOptions.setVisibility(View.GONE);
                        mediaController.hide();
                    }
                }

                return true;
            }
        });
    }
    // ---------------------------------------------------------------------------------------------
}
