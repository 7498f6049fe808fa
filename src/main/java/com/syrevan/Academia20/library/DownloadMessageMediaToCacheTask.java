/*
 * An AsyncTask that downloads a message's media (jpg image, mp4 video, pdf, or a jpg thumbnail)
 * into a folder on external storage, and skips the network when the final file already exists.
 * Bytes are written to a part file named without an extension. An earlier partial download is
 * resumed with an HTTP Range request from the part file's length, and the part file is then
 * renamed to the final name. setThumbnail and setImageViewStartDownload must be called before
 * execute, because doInBackground and onPostExecute read those fields. On the UI thread, a
 * thumbnail is loaded into the ImageView with Picasso; other media hide the progress bar and show
 * a play icon.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymNotificationDetails;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMessageMediaToCacheTask extends AsyncTask<Void, Void, Void> {

    /**
     * partFile collects the incoming bytes, while finalFile is the path that is checked for a
     * cache hit and later loaded by onPostExecute.
     */
    File partFile = null;
    File finalFile = null;
    Context context;
    /**
     * Copied from item.mediaType: 1 selects .jpg, 2 selects .mp4 and 3 selects .pdf.
     */
    Integer type;
    ImageView itemImageViewMensagem;
    Boolean thumbnail = false;
    VirtualGymNotificationDetails.NotificationDetails item;
    ProgressBar progressBar;
    Integer position;
    ImageButton imageViewStartDownload;

    public DownloadMessageMediaToCacheTask(Integer position, ProgressBar progressBar, ImageView itemImageViewMensagem, VirtualGymNotificationDetails.NotificationDetails item, Context context) {
        this.itemImageViewMensagem = itemImageViewMensagem;
        this.type = item.mediaType;
        this.item = item;
        this.context = context;
        this.progressBar = progressBar;
        this.position = position;
    }

    public void setThumbnail(Boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setImageViewStartDownload(ImageButton imageViewStartDownload) {
        this.imageViewStartDownload = imageViewStartDownload;
    }

    @Override
    protected Void doInBackground(Void... v) {

        if (!thumbnail) {
            Log.d("TESTE2", "Comecei download da menssagem " + item.mensagem);
        }

        StringBuilder resultData = new StringBuilder("");
        URL url;

        // A thumbnail always comes from the thumbnail path as .jpg; other media use the messages
        // base URL with an extension chosen by type, and any other type leaves only the base URL
        // plus nothing.
        if (thumbnail) {
            resultData.append("https://media.fitness-app.example/Tests/Media/Thumb/");
            resultData.append(item.media);
            resultData.append(".jpg");
        } else {
            resultData.append(ConstantsNew.AMAZON_USER_IMAGES_URL_MESSAGEES);

            if (type == 1) {
                resultData.append(item.media);
                resultData.append(".jpg");
            } else if (type == 2) {
                resultData.append(item.media);
                resultData.append(".mp4");
            } else if (type == 3) {
                resultData.append(item.media);
                resultData.append(".pdf");
            }
        }

        FileOutputStream fos = null;
        String fileName = item.media;
        // Defaults to .mp4. Images and thumbnails switch to .jpg, and type 3 switches to .pdf.
        String fileNameFinal = item.media + ".mp4";

        if (type == 1 || thumbnail) {
            fileName = item.media;
            fileNameFinal = item.media + ".jpg";
        } else if (type == 3) {
            fileName = item.media;
            fileNameFinal = item.media + ".pdf";
        }

        File root = new File(Environment.getExternalStorageDirectory(), "FitnessApp - Gym/MessageMedia");
        if (thumbnail)
            root = new File(Environment.getExternalStorageDirectory(), "FitnessApp - Gym/MessageMedia/Thumbs");

        finalFile = new File(root, fileNameFinal);
        // An existing final file counts as already downloaded, so no connection is opened and
        // onPostExecute uses it as is.
        if (!finalFile.exists()) {
            partFile = new File(root, fileName);

            InputStream is = null;
            try {

                URLConnection con;
                url = new URL(String.valueOf(resultData));
                con = url.openConnection();
                // This first connection is used only to read the length, which feeds the progress
                // value and the thumbnail fallback check below.
                final int contentLength = con.getContentLength();
                // A thumbnail whose reported length is zero is fetched instead from a fixed
                // fallback thumbnail address.
                if (con.getContentLength() == 0 && thumbnail) {
                    resultData = new StringBuilder("");
                    resultData.append("https://media.fitness-app.example/Tests/Media/Thumb/");
                    resultData.append(0);
                    resultData.append(".jpg");
                }
                // A new connection is opened because getRemote must set the Range header before
                // connecting.
                con = new URL(resultData.toString()).openConnection();


                is = getRemote(con, partFile.length());
                if (is == null) {
                    throw new IOException("Could not open media stream");
                }

                // Open a stream to download the file
                if (partFile.length() > 0 && con.getHeaderField("Content-Range") != null) {
                    fos = new FileOutputStream(partFile, true);
                } else {
                    fos = new FileOutputStream(partFile);
                }

                // Data buffer
                byte[] buffer = new byte[1024];
                int readBytes = 0;
                // Read bytes (and store them) until there is nothing more to read
                if (is != null) {
                    // A null stream has already raised an IOException above, so the partial
                    // file is not renamed in that case.
                    while ((readBytes = is.read(buffer)) > 0) {

                        fos.write(buffer, 0, readBytes);
                        // Download progress
                        double progress = ((double) partFile.length()) / ((double) contentLength) * 100.0;
                    }
                }
                fos.close();
                finalFile = new File(root, fileNameFinal);
                // The rename happens only after the whole body is written. If an exception occurs
                // earlier, the part file stays on disk and the next run resumes from its length.
                Boolean ok = partFile.renameTo(finalFile);
            } catch (MalformedURLException e) {
                Log.d("TESTE2", "Acabei a meio o download da menssagem " + item.mensagem);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("TESTE2", "Acabei a meio o download da menssagem " + item.mensagem);
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (thumbnail) {


            Picasso.get().load(finalFile)
                    .into(itemImageViewMensagem);
        } else {

            if (imageViewStartDownload != null) {
                imageViewStartDownload.setImageResource(R.drawable.play);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // position only decides whether the completion message is logged.
            if (position != null)
                Log.d("TESTE2", "Acabei download da menssagem " + item.mensagem);
        }

    }

    // Opens the connection asking for the bytes from the given offset on, so a partial download can be resumed
    private InputStream getRemote(URLConnection con, long bytes) {

        // in call to this method, bytes -- file size of partial file
        try {

            // setting the byte range for header
            con.setRequestProperty("Range", "bytes=" + bytes + "-");
            // Sends "bytes=N-", where N is the part file's size: with 2048 bytes saved, the server
            // is asked for everything from byte 2048, and with 0 it is asked for the whole file.
            con.connect();

            return con.getInputStream();
        } catch (final MalformedURLException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // Null means the connection or stream failed; the caller turns it into an IOException.
        return null;
    }
}
