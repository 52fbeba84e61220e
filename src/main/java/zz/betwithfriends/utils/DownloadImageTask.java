package zz.betwithfriends.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the image at an address in an ImageView. A copy is kept in the app's cache folder under
 * the given name, and that copy is shown instead when there is one. When no image can be had,
 * the ImageView keeps what it shows.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView;
    File cachedFile;

    /**
     * name is the cache file name, so two images given the same name share one file.
     */
    public DownloadImageTask(ImageView imageView, Context context, String name) {
        this.imageView = imageView;
        cachedFile = new File(context.getCacheDir(), name);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // An existing cached file is used without any download, even if the image at the address
        // has changed. If the file cannot be decoded, the view keeps its current image.
        if (cachedFile.exists()) return BitmapFactory.decodeFile(cachedFile.getPath());
        try {
            // Only the first address is used.
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // Only an image that decodes is cached, as PNG; PNG is lossless, so the quality value
            // of 100 has no effect.
            if (bitmap != null) {
                FileOutputStream out = new FileOutputStream(cachedFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread, where the view can be changed.
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
