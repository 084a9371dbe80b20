package com.alsavio.fitnessfamily.Helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one image; the callback gets null when that fails.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    public interface OnImageDownloaded {
        void onImageDownloaded(Bitmap bitmap);
    }

    private final OnImageDownloaded mCallback;

    public DownloadImageTask(OnImageDownloaded callback) {
        mCallback = callback;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.i("image download failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mCallback.onImageDownloaded(bitmap);
    }
}
