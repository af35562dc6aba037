/*
 * Loads a bitmap for an ImageView off the main thread, using a copy in the app's files directory
 * when it is fresh and otherwise downloading the URL given as the first execute argument.
 * doInBackground hands off to loadImage, which checks the cached file's age, reads it if it is
 * fresh, or else downloads, decodes and writes the result back as a PNG under the same name.
 * onPostExecute then passes the bitmap to showImage on the UI thread. Context and view are held
 * weakly: once the context is gone the file steps do nothing and only the download runs, and once
 * the view is gone the result is dropped.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {


    public static final String logTag = "belratiaCode" + ImageLoadTask.class.getCanonicalName();

    /**
     * Name of the cache file inside getFilesDir(); the staleness check, the read and the write all
     * use this same name.
     */
    private String fileName;

    /**
     * Weak references keep the task from holding the context and view in memory while it runs, so
     * each use first checks get() for null.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ImageView> imageViewRef;

    public ImageLoadTask(Context context, ImageView imageView, String fileName) {
        this.contextRef = new WeakReference<>(context);
        this.imageViewRef = new WeakReference<>(imageView);
        this.fileName = fileName;
    }

    /**
     * Writes the bitmap as a PNG at quality 100, replacing any existing file; PNG ignores the
     * quality value. Failures are printed and are not reported to the caller.
     */
    private void saveToStorage(Bitmap bmp, String fileName) {

        Log.d(logTag, "Saving image to storage " + fileName);

        Context context = contextRef.get();
        if (context == null) return;

        File dest = new File(context.getFilesDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d(logTag, "Image saved to storage " + fileName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Staleness is judged in whole seconds: a file last modified at 1000 s turns stale once the
     * current UTC seconds pass 1000 + SECONDS_PER_DAY. With no context it returns false, so
     * loadImage still tries the file, gets null back and falls through to the network.
     */
    private boolean isCacheStale(String fileName) {

        Context context = contextRef.get();
        if (context == null) return false;

        File file = new File(context.getFilesDir(), fileName);

        // the cached file is considered stale after one day
        boolean isStale =  file.exists() == false || file.lastModified()/1000 + TimeUtils.SECONDS_PER_DAY  < TimeUtils.currentUtcSeconds();

        return isStale;
    }

    /**
     * Returns null when the context is gone, the file is missing, or BitmapFactory cannot decode
     * it; only FileNotFoundException is caught here.
     */
    private Bitmap loadFromStorage(String fileName) {
        Log.d(logTag, "Loading image from storage " + fileName);
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            Context context = contextRef.get();
            if (context == null) return null;
            File f = new File(context.getFilesDir(), fileName);
            in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            Log.d(logTag, "File do not exists " + fileName);
        }
        return bitmap;
    }

    /**
     * param[0] must be the image URL. A fresh cached bitmap is returned at once; otherwise the URL
     * is opened and decoded, and a non-null result is cached before it is returned. Network or
     * decode failures are logged and give null, which showImage ignores.
     */
    protected Bitmap loadImage(String... param) {
        String url = param[0];
        Bitmap bitmap = null;

        if (isCacheStale(fileName) == false) {
            bitmap = loadFromStorage(fileName);
        }

        if (bitmap != null) {
            Log.d(logTag, "Loaded image from storage " + fileName);
            if (isCacheStale(fileName) == false) {
                return bitmap;
            }
        }

        Log.d(logTag, "Loading image from network " + fileName);

        InputStream in = null;
        try {
            in = new URL(url).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                saveToStorage(bitmap, fileName);
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Sets the bitmap only when both it and the view still exist, then tags the view with Boolean
     * true.
     */
    protected void showImage(Bitmap result) {
        ImageView imageView = imageViewRef.get();
        if (result != null && imageView != null) {
            imageView.setImageBitmap(result);
            imageView.setTag(true);
        }
    }

    /**
     * Runs on the worker thread, so no view is touched here.
     */
    @Override
    protected Bitmap doInBackground(String... param) {
        return loadImage(param);
    }

    /**
     * Runs on the UI thread, which is why the view update happens here rather than in
     * doInBackground.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        showImage(result);
    }
}
