/*
 * Checks off the calling thread whether a URL answers a HEAD request with status 200 and an image
 * content type, then reports the result through a callback. The static entry point starts an
 * AsyncTask. Its background step makes the request, and its completion step hands the boolean to
 * the listener on the main thread. The result therefore arrives later and is never a return value.
 */
package com.syrevan.Academia20.library;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUrlValidator {

    // Interface para callback
    public interface ImageUrlValidationListener {
        void onImageUrlValidationResult(boolean isValid);
    }

    // Método principal para iniciar a validação assíncrona
    public static void isValidImageUrlAsync(String imageUrl, ImageUrlValidationListener listener) {
        new ImageUrlValidationTask(listener).execute(imageUrl);
    }

    // AsyncTask para executar a validação em segundo plano
    private static class ImageUrlValidationTask extends AsyncTask<String, Void, Boolean> {
        private final ImageUrlValidationListener listener;

        ImageUrlValidationTask(ImageUrlValidationListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String imageUrl = params[0];
            HttpURLConnection connection = null;
            boolean isValid = false;

            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();
                // HEAD asks only for headers, so the status and content type are read without
                // downloading the image body.
                connection.setRequestMethod("HEAD");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String contentType = connection.getContentType();
                    isValid = contentType != null && contentType.startsWith("image/");
                }
            } catch (IOException e) {
                // Any I/O failure, including a malformed URL, leaves the result false.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return isValid;
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            // A null listener is allowed, and the result is then dropped.
            if (listener != null) {
                listener.onImageUrlValidationResult(isValid);
            }
        }
    }
}
