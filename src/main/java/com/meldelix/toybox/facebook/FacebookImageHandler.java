/*
 * Serves Facebook profile pictures from three layers: the current user's bitmap, an in-memory map
 * keyed by id, and one file per id in the app cache directory. fetchFriendImage checks them in
 * that order. On a miss it starts a background thread whose download fills both the file and the
 * map before calling the listener. clearCache empties the map and can also wipe the files, and a
 * lazily built grey default image is shared by all callers.
 */
package com.meldelix.toybox.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile pictures by Facebook id: kept in memory, in a cache file each, and downloaded from the
 * Graph picture URL when neither has one.
 */
public class FacebookImageHandler {
    private static final String LOG_TAG = "FacebookImageHandler";

    /**
     * Synchronized because download threads write to it while callers read it from other threads.
     */
    private final Map<Long, Bitmap> mImages = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    /**
     * Built once by getDefaultImage; the same Bitmap goes to every caller.
     */
    private Bitmap mDefaultImage;

    /**
     * As the full form, answering the default image while there is none yet.
     */
    public Bitmap fetchFriendImage(Context context, long fbid, boolean findFile, boolean noDownload, FacebookFriendImageListener listener, FacebookUser currentUser) {
        return fetchFriendImage(context, fbid, findFile, noDownload, listener, currentUser, true);
    }

    /**
     * The picture at once if the current user's, the memory or (with findFile) the cache file holds
     * it. Otherwise a download starts unless noDownload; it saves the cache file and tells the
     * listener on its own thread. Meanwhile the default image is returned, or null without
     * defaultReturn.
     */
    public Bitmap fetchFriendImage(final Context context, final long fbid, boolean findFile, boolean noDownload, final FacebookFriendImageListener listener, FacebookUser currentUser, boolean defaultReturn) {
        // The current user's picture is answered from FacebookUser and is never put into mImages.
        if (currentUser != null && currentUser.getId() == fbid && currentUser.getBitmap() != null) {
            return currentUser.getBitmap();
        }

        Bitmap image = mImages.get(fbid);
        // A memory hit skips both the file and the network.
        if (image != null) return image;

        if (findFile) {
            File file = getCacheFile(context, fbid);
            if (file.exists()) {
                // If decoding gives null, the code falls through to a download, which overwrites
                // the file.
                image = BitmapFactory.decodeFile(file.getPath());
                if (image != null) {
                    mImages.put(fbid, image);
                    return image;
                }
            }
        }

        // The thread is started and this call returns at once; it never waits for the network.
        if (!noDownload) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(context, fbid, listener);
                }
            }).start();
        }

        // Example: a miss with noDownload true and defaultReturn false returns null, and the
        // listener will never be called.
        return defaultReturn ? getDefaultImage() : null;
    }

    /**
     * Forgets the pictures in memory; a full reset also deletes the cache files.
     */
    public void clearCache(Context context, boolean fullReset) {
        // Only memory is cleared unless fullReset, so a later fetch with findFile reloads the
        // pictures from their files.
        mImages.clear();

        if (fullReset) {
            File[] files = getCacheDir(context).listFiles();
            // listFiles gives null when the directory does not exist yet.
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    private void download(Context context, long fbid, FacebookFriendImageListener listener) {
        try {
            // The whole response is buffered in memory so that the same bytes can be decoded and
            // also written to the file.
            InputStream in = new URL("http://graph.facebook.com/" + fbid + "/picture").openConnection().getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads up to 4096 bytes at a time until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            in.close();

            Bitmap image = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
            // Data that won't decode is neither cached nor reported; the listener is not called.
            if (image == null) return;

            // Creates the directory on the first download; later calls find it already there.
            getCacheDir(context).mkdirs();
            FileOutputStream out = new FileOutputStream(getCacheFile(context, fbid));
            // The raw downloaded bytes are written, not a re-encoded bitmap, so the file decodes
            // to the same picture.
            bytes.writeTo(out);
            out.close();

            // Stored before the listener runs, so a fetch made from the listener finds the picture
            // in memory.
            mImages.put(fbid, image);
            if (listener != null) listener.onFriendImageLoaded(fbid, image);
        } catch (Exception e) {
            // Any failure ends the download; the listener never hears of it. DEBUG_MODE only
            // chooses where the message is logged.
            if (ToyboxConstants.DEBUG_MODE)
                Log.w(LOG_TAG, "Error downloading facebook image " + fbid, e);
            else
                Toybox.getLogManager().add("Error downloading facebook image (Exception): " + e.getLocalizedMessage());
        }
    }

    /**
     * Synchronized so that two threads can't each create a default image.
     */
    private synchronized Bitmap getDefaultImage() {
        if (mDefaultImage == null) {
            // A plain grey square the size of a Facebook profile picture.
            mDefaultImage = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            mDefaultImage.eraseColor(Color.LTGRAY);
        }
        return mDefaultImage;
    }

    private static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "facebook_images");
    }

    private static File getCacheFile(Context context, long fbid) {
        // Named by the decimal id, e.g. id 1234 gives facebook_images/1234.
        return new File(getCacheDir(context), String.valueOf(fbid));
    }
}
