package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a body photo to a member's evaluation photos: the photo is picked from the device and
 * uploaded, and the screen closes so VirtualGymCompareImages shows it.
 */
public class VirtualGymAddImages extends CustomAppCompatActivity {

    private static final int PICK_IMAGE = 1;
    private Integer numSocio;
    private ProgressBuilder progressDialog;
    ImageView imageViewPreview;
    TextView buttonChooseImage;
    TextView buttonSend;
    /**
     * The chosen photo, encoded as JPEG because the upload is sent as image/jpeg.
     */
    private byte[] image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_images);

        imageViewPreview = (ImageView) findViewById(R.id.imageViewPreview);
        buttonChooseImage = (TextView) findViewById(R.id.buttonChooseImage);
        buttonSend = (TextView) findViewById(R.id.buttonSend);
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        numSocio = getIntent().getExtras().getInt("numSocio");

        buttonChooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, PICK_IMAGE);
            }
        });

        // The send button is shown only once a photo is chosen.
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendImage();
            }
        });

        getSupportActionBar().setTitle(R.string.compare_images_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                if (bitmap == null) {
                    return;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                image = out.toByteArray();
                imageViewPreview.setImageBitmap(bitmap);
                buttonSend.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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

    private void sendImage() {
        progressDialog.showProgressDialog();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postImage(this, "apiPhysicalEvaluation.php?method=addEvaluationImage&numSocio=" + numSocio, new ByteArrayEntity(image), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    if (jsonResponse.getInt("successAddEvaluationImage") == 1) {
                        finish();
                    } else if (jsonResponse.has("message")) {
                        showAlertDialogMessage("Erro", jsonResponse.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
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
