package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows two of a member's body photos side by side, each chosen by its date, and opens
 * VirtualGymAddImages to add one. The photos are reloaded on every resume.
 */
public class VirtualGymCompareImages extends CustomAppCompatActivity {

    private Integer numSocio;
    private ProgressBuilder progressDialog;
    TextView textViewNoImages;
    Spinner spinnerLeft;
    Spinner spinnerRight;
    ImageView imageViewLeft;
    ImageView imageViewRight;
    TextView buttonAddImage;
    /**
     * Photo addresses in the order of the dates in both spinners.
     */
    private List<String> urls = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_images);

        textViewNoImages = (TextView) findViewById(R.id.textViewNoImages);
        spinnerLeft = (Spinner) findViewById(R.id.spinnerLeft);
        spinnerRight = (Spinner) findViewById(R.id.spinnerRight);
        imageViewLeft = (ImageView) findViewById(R.id.imageViewLeft);
        imageViewRight = (ImageView) findViewById(R.id.imageViewRight);
        buttonAddImage = (TextView) findViewById(R.id.buttonAddImage);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        numSocio = getIntent().getExtras().getInt("numSocio");

        spinnerLeft.setOnItemSelectedListener(new ImageSelectedListener(imageViewLeft));
        spinnerRight.setOnItemSelectedListener(new ImageSelectedListener(imageViewRight));

        buttonAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addImages = new Intent(VirtualGymCompareImages.this, VirtualGymAddImages.class);
                addImages.putExtra("numSocio", numSocio);
                startActivity(addImages);
            }
        });

        getSupportActionBar().setTitle(R.string.compare_images_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Reloads on every resume, so a photo added in VirtualGymAddImages shows on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        getEvaluationImages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            progressDialog.dismissProgressDialog();
        } catch (Exception e) {}
        super.onDestroy();
    }

    private void getEvaluationImages() {
        if (!isFinishing())
            progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getEvaluationImages", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    if (jsonResponse.getInt("successGetEvaluationImages") != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        return;
                    }
                    urls.clear();
                    List<String> dates = new ArrayList<>();
                    JSONArray images = jsonResponse.getJSONArray("getEvaluationImages");
                    for (int i = 0; i < images.length(); i++) {
                        urls.add(images.getJSONObject(i).getString("url"));
                        dates.add(images.getJSONObject(i).getString("dataRegisto"));
                    }
                    textViewNoImages.setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
                    spinnerLeft.setAdapter(new ArrayAdapter<>(VirtualGymCompareImages.this, R.layout.spinner_item, dates));
                    spinnerRight.setAdapter(new ArrayAdapter<>(VirtualGymCompareImages.this, R.layout.spinner_item, dates));
                    // The server sends the photos oldest first: the oldest starts on the left and
                    // the newest on the right.
                    if (!urls.isEmpty())
                        spinnerRight.setSelection(urls.size() - 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Shows in its image view the photo of the date chosen in a spinner.
     */
    private class ImageSelectedListener implements AdapterView.OnItemSelectedListener {
        ImageView imageView;

        ImageSelectedListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Picasso.get().load(urls.get(position)).placeholder(R.drawable.userphoto).into(imageView);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        if (!isFinishing())
            builder.create().show();
    }
}
