package com.meldelix.toybox.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class CurrentDevice {
    private static final String LOG_TAG = "CurrentDevice";

    /**
     * Get a set of relevant app details that can be reported in logging, bug reports, crash
     * details, etc.
     */
    public static String getFullAppDetails(Context context, String tag) {
        StringBuilder b = new StringBuilder();
        if (tag != null) {
            b.append(tag).append(" ");
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        // StringBuilder writes "null" for a null className or version name. The result reads
        // "<tag> <className> v<version> on <manufacturer> <model>-<release> at <epoch millis>".
        b.append(appInfo.className);
        b.append(" v");
        b.append(getPackageVersionName(context));
        b.append(" on ");
        b.append(getManufacturer());
        b.append(" ");
        b.append(getModelAndVersion());
        b.append(" at ");
        b.append(String.valueOf(System.currentTimeMillis()));

        return b.toString();
    }

    /**
     * Get the android id, default to "unknown".
     *
     * @param context
     * @return the android id, default to "unknown" if not retrievable.
     */
    public static String getAndroidId(Context context) {
        return getAndroidId(context, "unknown");
    }

    /**
     * Get the android id, with a given default value.
     *
     * @param context
     * @return the android id, default to the given default value if not retrievable.
     */
    public static String getAndroidId(Context context, String defaultValue) {
        ContentResolver resolver = context.getContentResolver();
        // Falls back to the default when there is no resolver or no id is stored.
        String value = resolver == null ? null : Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        return value == null ? defaultValue : value;
    }

    /**
     * Get the device id, default to "unknown".
     *
     * @param context
     * @return the device id, default to "unknown" if not retrievable.
     */
    public static String getDeviceId(Context context) {
        return getDeviceId(context, "unknown");
    }

    /**
     * Get the device id, with a given default value.
     *
     * @param context
     * @return the device id, default to the given default value if not retrievable.
     */
    public static String getDeviceId(Context context, String defaultValue) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to the default when there is no telephony service or it reports no id.
        String value = telephonyManager == null ? null : telephonyManager.getDeviceId();
        return value == null ? defaultValue : value;
    }

    public static String getHashedTelephonyDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String udid = telephonyManager == null ? null : telephonyManager.getDeviceId();
            if (udid != null) {
                // Lowercased before hashing, so ids that differ only in letter case give the same
                // hash.
                deviceId = CryptoUtils.sha1HexHash(udid.toLowerCase());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "could not generated a telephony device id", e);
            deviceId = "";
        }
        // Null when there is no telephony service or no id, and "" when any exception was thrown,
        // for example a missing permission.
        return deviceId;
    }

    /**
     * Get the relevant operating system identifier.
     */
    public static String getOperatingSystem() {
        return "Android";
    }


    /**
     * Get the version of the operating system.
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get the SDK version
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Get the phone model.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Get the phone manufacturer.
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceProductName() {
        return Build.PRODUCT;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Get the model and OS version.
     */
    public static String getModelAndVersion() {
        return Build.MODEL + "-" + Build.VERSION.RELEASE;
    }

    /**
     * Get the package version name.
     */
    public static String getPackageVersionName(Context context) {
        String versionName = null;
        PackageInfo appVer = null;
        try {
            // Null for a null context or when the package can't be found.
            appVer = context == null ? null : context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);

            if (appVer != null) {
                versionName = appVer.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return versionName;
    }

    public static int getPackageVersionCode(Context context) {
        // Stays 0 for a null context or when the package can't be found.
        int versionCode = 0;
        try {
            PackageInfo pinfo = context == null ? null : context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0);

            if (pinfo != null) {
                versionCode = pinfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        return versionCode;
    }

    /**
     * Get device pixel density, or -1 if it can't be determined.
     */
    public static int getDevicePixelDensity(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // -1 is returned only when there is no window manager.
        int pixelDensity = -1;

        if (windowManager == null) {
            return pixelDensity;
        }

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        pixelDensity = displayMetrics.densityDpi;

        return pixelDensity;
    }

    /**
     * This method gets screenLayout to use to get device info. Helps us detect whether device is XLarge or just large.
     *
     * @param context
     * @return the screenLayout of the current configuration.
     */
    public static int getDeviceScreenLayout(Context context) {
        // This is the raw bit field. Mask it with SCREENLAYOUT_SIZE_MASK to get the size class.
        return context.getResources().getConfiguration().screenLayout;
    }

    /**
     * This method tells us whether device is a tablet or a phone.
     * <p/>
     * method makes the call based on physical screen size of the device (7 inches diagonal or more).
     *
     * @param context
     * @return whether the device is a tablet.
     */
    public static boolean isTablet(Context context) {
        return isScreenSizeEqualOrGreater(context, 7.0);
    }

    /**
     * Tells if a screen is equal to or greater than the given number of inches diagonal.
     *
     * @param context
     * @param inches
     * @return whether the screen diagonal is at least the given size.
     */
    public static boolean isScreenSizeEqualOrGreater(Context context, double inches) {
        // Compute screen size
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            float screenWidth = display.getWidth() / displayMetrics.xdpi;
            float screenHeight = display.getHeight() / displayMetrics.ydpi;
            // Diagonal in inches from pixels over dots per inch. For example, 1080x1920 at 440 dpi
            // gives 2.45 by 4.36 inches, a diagonal of about 5.0, which is under the 7.0 used by
            // isTablet.
            double diagonalSize = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);

            return diagonalSize >= inches;
        }
        return false;
    }

    /**
     * This method tells us whether device is an XLarge tablet or just Large.
     *
     * @param context
     * @return whether the screen size class is larger than large.
     */
    public static boolean isDeviceXLarge(Context context) {
        boolean isXLarge = false;
        Configuration config = context.getResources().getConfiguration();
        // The low bits hold the size class, ordered small (1), normal (2), large (3) and xlarge
        // (4). Anything above large counts as xlarge, and undefined (0) never does.
        if (config != null) {
            int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            isXLarge = screenLayout > Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        return isXLarge;
    }

    /**
     * Helper method that returns number of pixels for a given number of points.
     *
     * @param context
     * @param points
     * @return the number of pixels.
     */
    public static int getPixelsForPoints(Context context, int points) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Treats 72 points as one inch, scaled by the vertical dpi. For example, 12 points at 320
        // ydpi gives 320 * 12 / 72 = 53.33, which is truncated to 53.
        return (int) ((metrics.ydpi * points) / 72f);
    }

    /**
     * Whether this device has an active network connection.
     *
     * @param context
     * @return whether this device has an active network connection.
     */
    public static boolean hasActiveNetwork(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Returns whether the current device Android API version is Honeycomb (API 11) or higher.
     *
     * @return whether the current device is on Honeycomb or higher.
     */
    public static boolean isHoneycombOrHigher() {
        return getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isFroyoOrHigher() {
        // Froyo is the first level with getExternalFilesDir.
        return getSDKVersion() >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Write string data to a file stored in the app's default cache file location.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @param data     the data to write.
     * @return true if the data was written.
     * @throws IOException if an error occurs.
     */
    public static boolean writeCacheData(Context context, String filename, String data) throws IOException {
        boolean success = true;

        boolean useInternal = false;
        // Two passes. The first asks for the default location, which is external storage when
        // mounted and otherwise internal. The second asks for internal storage, so on a device
        // without external storage the same file may be tried twice.
        for (int i = 0; i < 2; i++) {
            // First, try the primary location.
            File f = getCacheFile(context, filename, useInternal);
            // This is toggled before the checks so that a failed first pass always moves on to the
            // internal location.
            useInternal = !useInternal;
            if (f != null && ((f.getParentFile().exists()) || f.getParentFile().mkdirs()) && (f.exists()
                    || f.createNewFile()) && f.canWrite()) {
                OutputStream outputStream = new FileOutputStream(f);
                try {
                    outputStream.write(data.getBytes("UTF-8"));
                }
                finally {
                    outputStream.close();
                }
                // Returns on the first location that could be created and is writable. The string
                // is always stored as UTF-8 bytes, which matches the UTF-8 decoding in
                // readCacheData.
                return success;
            }
        }

        return false;
    }

    /**
     * Read data from a file in the app's default cache file location.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the data read from the file. Null if the file doesn't exist.
     * @throws IOException if an error occurs.
     */
    public static String readCacheData(Context context, String filename) throws IOException {
        File file = null;
        file = getCacheFile(context, filename);
        // If the default location has no such file, try internal storage. Returns null when
        // neither exists or the found file can't be read.
        if (file != null && !file.exists()) {
            file = getCacheFile(context, filename, true);
        }

        InputStream inputStream = null;
        String data = null;
        if (file != null && file.exists()) {
            if (file.canRead()) {
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                    // The length is cast to int and used only as the buffer presize.
                    data = readDataAsString(inputStream, (int) file.length());
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (Throwable throwable) {
                            // Ignore.
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Delete a file stored in the app's default cache file location.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return true unless an existing file could not be deleted.
     */
    public static boolean deleteCacheData(Context context, String filename) {
        boolean fileDeleted = true;
        File dataFileLocation = getCacheFile(context, filename);
        if (dataFileLocation.exists()) {
            // && short-circuits, so once one delete has failed, later deletes in this method are
            // not attempted.
            fileDeleted = fileDeleted && dataFileLocation.delete();
        }

        // Clean up in case second location has some old data.
        dataFileLocation = getCacheFile(context, filename, true);
        if (dataFileLocation.exists()) {
            fileDeleted = fileDeleted && dataFileLocation.delete();
        }

        return fileDeleted;
    }

    /**
     * Read a data file included in the apk under res/raw.
     *
     * @param context         the application context.
     * @param rawResourceFile the resource file identifier (i.e., R.raw.abc).
     * @return the data read from the resource file.
     * @throws IOException if an error occurs.
     */
    public static String readResourceFile(Context context, int rawResourceFile) throws IOException {
        // A size of 0 from a failed descriptor open still reads the whole resource, because the
        // size only presizes the buffer.
        int fileSize = (int) getResourceFileSize(context, rawResourceFile);

        InputStream is = null;
        try {
            is = context.getResources().openRawResource(rawResourceFile);
            return readDataAsString(is, fileSize);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable throwable) {
                    // Ignore any error.
                }
            }
        }
    }

    public static File getCacheFile(Context context, String path) {
        return getCacheFile(context, path, false);
    }

    public static boolean doesCacheFileExist(Context context, String filePath) {
        boolean exists = false;

        // Try the default storage location.
        String path = getSpecificDefaultStorageLocation(context, false);
        // This checks external storage and internal storage explicitly, not the default location
        // with its own fallback.
        File file = path == null ? null : new File(path, filePath);
        if (file != null && file.exists()) {
            exists = true;
        }
        else {
            // Fallback on the secondary storage location.
            path = getSpecificDefaultStorageLocation(context, true);
            if (path != null) {
                exists = new File(path, filePath).exists();
            }
        }
        return exists;
    }

    public static boolean doesAssetFileExist(Context context, String filePath) {
        boolean exists = false;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(filePath);
            exists = true;
        }
        catch (IOException e) {
            // file doesn't exist.
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    // Do nothing.
                }
            }
        }

        return exists;
    }

    public static boolean doesAssetOrCacheFileExist(Context context, String filePath) {
        return doesAssetFileExist(context, filePath) || doesCacheFileExist(context, filePath);
    }

    public static boolean doesAssetOrCacheFileExist(Context context, String assetPrefix, String filePath) {
        // The prefix applies only to the asset path. Cache files are looked up by filePath alone.
        return doesAssetFileExist(context, assetPrefix + filePath) || doesCacheFileExist(context, filePath);
    }

    public static File getExistingCacheFile(Context context, String filePath, long minViableFileSize) {
        File dataFileLocation = null;

        // Try the default storage location.
        String path = getSpecificDefaultStorageLocation(context, false);
        File dataFile = path == null ? null : new File(path, filePath);
        // A file shorter than minViableFileSize is treated as absent, so a truncated external copy
        // falls back to the internal one. Returns null when neither qualifies.
        if (dataFile != null && dataFile.exists() && dataFile.length() >= minViableFileSize) {
            dataFileLocation = dataFile;
        }
        else {
            path = getSpecificDefaultStorageLocation(context, true);
            dataFile = path == null ? null : new File(path, filePath);
            if (dataFile != null && dataFile.exists() && dataFile.length() >= minViableFileSize) {
                dataFileLocation = dataFile;
            }
        }

        return dataFileLocation;
    }

    /**
     * Return the data file stored on the device based on the given name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the file on the device.
     */
    protected static File getCacheFile(Context context, String filename, boolean useInternal) {
        String location = getDefaultStorageLocation(context, useInternal);
        // This never returns null. When the location is null (null context), File(String, String)
        // falls back to the bare filename as a relative path, so the null checks done by callers
        // never fire.
        return new File(location, filename);
    }

    /**
     * Get the size, in bytes, of a file stored in the app's cache directory.
     *
     * @param context  the application context.
     * @param filename the name of the file to get the size of.
     * @return the file size in bytes. 0 if the file does not exist or can't be read.
     */
    public static long getCacheFileSize(Context context, String filename) {
        File file = getCacheFile(context, filename);
        // File.length() returns 0 for a missing file. Only the default location is measured, never
        // the internal fallback.
        return file == null ? 0 : file.length();
    }

    public static String getSpecificDefaultStorageLocation(Context context, boolean useInternal) {
        String locationPath = null;

        // A null context always gives null, whichever location is asked for.
        if (context == null) {
            return locationPath;
        }

        if (!useInternal) {
            // Prefer the external location if available.
            String state = Environment.getExternalStorageState();
            // External storage is used only while mounted. Otherwise null is returned, and
            // getDefaultStorageLocation switches to internal.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can use the external location.
                if (CurrentDevice.isFroyoOrHigher()) {
                    //Use API 8 getExternalFilesDir method to bypass hard coded path.
                    File data = context.getExternalFilesDir(null);
                    if (data != null) {
                        locationPath = data.getAbsolutePath();
                    }
                    else {
                        // Hand-built path used when no app-specific external dir is reported, for
                        // example "<external root>/data/<package>/files/". The trailing slash is
                        // harmless when used as a File parent.
                        locationPath = Environment.getExternalStorageDirectory().toString() + "/data/" + context
                                .getPackageName() + "/files/";
                    }
                }
                else {
                    locationPath = Environment.getExternalStorageDirectory().toString() + "/data/" + context
                            .getPackageName() + "/files/";
                }
            }
        }
        else {
            if (CurrentDevice.isFroyoOrHigher()) {
                // Use the getFilesDir method to bypass hard coded path.
                File data = context.getFilesDir();
                if (data != null) {
                    locationPath = data.getAbsolutePath();
                }
                else {
                    locationPath = Environment.getDataDirectory().toString() + "/" + context.getPackageName() +
                            "/files/";
                }
            }
            else {
                locationPath = Environment.getDataDirectory().toString() + "/" + context.getPackageName() + "/files/";
            }
        }

        return locationPath;
    }

    public static String getDefaultStorageLocation(Context context, boolean useInternal) {
        String locationPath = null;

        if (useInternal) {
            locationPath = getSpecificDefaultStorageLocation(context, true);
        }
        else {
            locationPath = getSpecificDefaultStorageLocation(context, false);
            // External storage is unavailable, so internal storage is used and the result is
            // non-null whenever the context is non-null.
            if (locationPath == null) {
                locationPath = getSpecificDefaultStorageLocation(context, true);
            }
        }

        return locationPath;
    }

    /**
     * Delete a file and any files or subdirectories it contains.
     *
     * @param file the file/directory to delete.
     * @return true if the file/directory and its contents were successfully deleted.
     */
    public static boolean deleteFile(File file) {
        boolean fileDeleted = true;

        if (!file.isDirectory()) {
            // If it's a file, we can delete it directly.
            if (!file.delete()) {
                Log.w(LOG_TAG, "Failed to delete file: " + file);
                return false;
            }

            return fileDeleted;
        }

        // Delete each file and subdirectory and then delete this directory.
        File[] files = file.listFiles();
        // Children go first because a directory can only be deleted once it is empty. A failed
        // child does not stop the rest, but it makes the result false.
        for (int childIndex = files.length - 1; childIndex >= 0; childIndex--) {
            // Delete this child and any of its children.
            if (!deleteFile(files[childIndex])) {
                fileDeleted = false;
            }
        }

        // Delete this (now empty) directory.
        if (!file.delete()) {
            Log.w(LOG_TAG, "Failed to delete directory: " + file);
            return false;
        }

        return fileDeleted;
    }

    /**
     * Delete all files in a directory with a given file extension.
     *
     * @param dir       the directory to delete files under. A null or non-directory parameter will result in no action taken.
     * @param extension the name of the file extension, ie: "txt" or "jpg".
     * @return true if all files were successfully deleted.
     */
    public static boolean deleteFilesWithExtension(File dir, String extension) {
        boolean success = false;
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                success = true;
                for (int index = files.length - 1; index >= 0; index--) {
                    String name = files[index].getName();
                    int suffixIndex = name.lastIndexOf(".");
                    // The match is case-sensitive, compares the text after the last dot, and is
                    // given without a dot. "a.tar.gz" matches "gz", but "b.JPG" does not match
                    // "jpg". A matching directory is deleted with all its contents.
                    if (name != null && suffixIndex != -1 && name.substring(suffixIndex + 1).equals(extension)) {
                        boolean fileDeleted = deleteFile(files[index]);
                        if (!fileDeleted) {
                            success = false;
                        }
                    }
                }
            }
        }
        // False when dir is null, not a directory, or can't be listed. An empty directory gives
        // true.
        return success;
    }

    /**
     * Move files from one directory to another.
     *
     * @param fromDir the directory to copy from.
     * @param toDir   the directory to copy to.
     * @return true if the files were successfully moved.
     */
    public static boolean moveFiles(File fromDir, File toDir) {
        boolean fileMoved = false;

        if (!fromDir.isDirectory()) {
            return fileMoved;
        }

        fileMoved = true;
        File[] files = fromDir.listFiles();
        for (int childIndex = files.length - 1; childIndex >= 0; childIndex--) {
            // Copy the file.
            if (files[childIndex].isFile()) {
                // Stops at the first failed copy, leaving that file and any not yet visited in
                // fromDir.
                if (!copyFile(files[childIndex], toDir)) {
                    return false;
                }
            }
            else if (files[childIndex].isDirectory() && !moveFiles(files[childIndex], new File(toDir, files[childIndex].getName()))) {
                return false;
            }

            // Delete the source copy.
            fileMoved = fileMoved && deleteFile(files[childIndex]);
        }

        return fileMoved;
    }

    /**
     * Copy a file from one location to another.
     *
     * @param fromFile the file to copy.
     * @param toDir    the directory to copy the file to.
     * @return true if the file was successfully copied.
     */
    public static boolean copyFile(File fromFile, File toDir) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fromFile));
            // Creates toDir if needed. A null stream makes the write below throw, which the catch
            // turns into false.
            out = getCacheFileOutputStream(new File(toDir, fromFile.getName()));

            // Transfer bytes from in to out
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        catch (Throwable throwable) {
            // There was a problem with this file. Fail the whole copy.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Throwable closeError) {
                    return false;
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (Throwable closeError) {
                    // Nothing to do here.
                }
            }
            return false;
        }

        // A failure to close either stream fails the copy.
        if (in != null) {
            try {
                in.close();
            }
            catch (Throwable throwable) {
                return false;
            }
        }
        if (out != null) {
            try {
                out.close();
            }
            catch (Throwable throwable) {
                return false;
            }
        }

        return true;
    }

    // Helper method to read data from an input stream and return it as a string.
    private static String readDataAsString(InputStream is, int fileSize) throws IOException, UnsupportedEncodingException {
        // Read the string data from the stream.
        ByteArrayOutputStream dataRecieved = new ByteArrayOutputStream(fileSize);
        byte[] buffer = new byte[1024];
        int count;
        while ((count = is.read(buffer)) >= 0) {
            dataRecieved.write(buffer, 0, count);
        }

        // Convert the bytes to a string.
        return dataRecieved.toString("UTF-8");
    }

    // Helper method to read data from an input stream and return it as a byte array.
    public static byte[] readDataAsBytes(InputStream is, int fileSize) throws IOException {
        // Read the data from the stream.
        int internalBufferSize = 8192;
        // The read buffer is capped at 8192 bytes and shrunk for small inputs. For example, 500
        // gives a 500-byte buffer and capacity, 100000 gives an 8192-byte buffer with capacity
        // 100000, 0 (empty or unknown size) gives an 8192-byte buffer with capacity 0, and -1
        // (unknown size) gives 8192 for both.
        if (fileSize > 0 && fileSize <= internalBufferSize) {
            internalBufferSize = fileSize;
        }
        ByteArrayOutputStream dataRecieved = new ByteArrayOutputStream(fileSize < 0 ? internalBufferSize : fileSize);
        byte[] buffer = new byte[internalBufferSize];
        int count;
        while ((count = is.read(buffer)) >= 0) {
            dataRecieved.write(buffer, 0, count);
        }

        return dataRecieved.toByteArray();
    }

    /**
     * Open and return a data file stream stored on the device based on the given name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the data file stream. Null if the file doesn't exist.
     * @throws IOException if an error occurs.
     */
    public static InputStream getCacheFileInputStream(Context context, String filename) throws IOException {
        File file = null;
        file = getCacheFile(context, filename, false);
        if (file != null && !file.exists()) {
            file = getCacheFile(context, filename, true);
        }

        InputStream inputStream = null;
        // Null when the file exists in neither location or can't be read. The caller owns and must
        // close the returned stream.
        if (file != null && file.exists()) {
            if (file.canRead()) {
                inputStream = new BufferedInputStream(new FileInputStream(file), 8192);
            }
        }

        return inputStream;
    }

    /**
     * Open and return a cached file output stream based on a given file name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the data file output stream. Null if the file can't be opened.
     * @throws IOException if an error occurs.
     */
    public static OutputStream getCacheFileOutputStream(Context context, String filename) throws IOException {
        File file = getCacheFile(context, filename, false);

        OutputStream fileOutputStream = getCacheFileOutputStream(file);
        if (fileOutputStream == null) {
            // Falls back to internal storage when the default location can't give a writable
            // stream.
            fileOutputStream = getCacheFileOutputStream(getCacheFile(context, filename, true));
        }

        return fileOutputStream;
    }

    public static OutputStream getCacheFileOutputStream(File file) throws IOException {
        OutputStream fileOutputStream = null;
        if (file != null) {
            // Create the file path if it doesn't exist already.
            File parent = file.getParentFile();
            // A null parent means a bare relative name, which needs no directory.
            if (parent == null || parent.exists() || file.getParentFile().mkdirs()) {
                // Create the file if it doesn't exist.
                if (file.exists() || file.createNewFile()) {
                    // Null unless the file exists or was created and is writable.
                    if (file.canWrite()) {
                        fileOutputStream = new FileOutputStream(file);
                    }
                }
            }
        }

        return fileOutputStream;
    }

    /**
     * Helper function to read an assets file based on the given name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the string data read from the asset file.
     * @throws IOException if an error occurs.
     */
    public static String readAssetFile(Context context, String filename) throws IOException {
        // The asset size only presizes the buffer, and it is 0 when the descriptor can't be
        // opened.
        int fileSize = (int) getAssetFileSize(context, filename);
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            return readDataAsString(is, fileSize);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable throwable) {
                    // Ignore any error.
                }
            }
        }
    }

    public static byte[] readAssetDataAsBytesSafely(Context context, String filename) {
        byte[] data = null;
        try {
            // IOException becomes null, so callers can't tell a missing asset from a read error.
            data = readAssetDataAsBytes(context, filename);
        }
        catch (IOException ignore) {
            // Return null on failure.
        }
        return data;
    }

    public static byte[] readAssetDataAsBytes(Context context, String filename) throws IOException {
        int fileSize = (int) getAssetFileSize(context, filename);
        InputStream is = null;
        try {
            is = new BufferedInputStream(context.getAssets().open(filename));
            return readDataAsBytes(is, fileSize);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Throwable throwable) {
                    // Ignore any error.
                }
            }
        }
    }

    public static long getAssetFileSize(Context context, String filename) {
        long length = 0;
        AssetFileDescriptor fd = null;
        try {
            fd = context.getAssets().openFd(filename);
            length = fd.getLength();
        }
        catch (IOException throwable) {
            // Ignore any error.
        }
        finally {
            if (fd != null) {
                try {
                    fd.close();
                }
                catch (Throwable throwable1) {
                    // Ignore any error.
                }
            }
        }

        return length;
    }

    public static long getResourceFileSize(Context context, int resourceId) {
        long length = 0;
        AssetFileDescriptor fd = null;
        try {
            fd = context.getResources().openRawResourceFd(resourceId);
            // 0 when the descriptor can't be opened, for example a compressed resource, since any
            // exception is swallowed.
            length = fd.getLength();
        }
        catch (Exception throwable) {
            // Ignore any error.
        }
        finally {
            if (fd != null) {
                try {
                    fd.close();
                }
                catch (Throwable throwable1) {
                    // Ignore any error.
                }
            }
        }

        return length;
    }

    public static byte[] readCacheDataAsBytesSafely(Context context, String filename) {
        byte[] data = null;
        try {
            data = readCacheDataAsBytes(context, filename);
        }
        catch (IOException ignore) {
            // Return null on failure.
        }
        return data;
    }

    public static byte[] readCacheDataAsBytes(Context context, String filename) throws IOException {
        File file = null;
        file = getCacheFile(context, filename, false);
        // Same lookup order as readCacheData: the default location first, then internal storage.
        if (file != null && !file.exists()) {
            file = getCacheFile(context, filename, true);
        }

        InputStream inputStream = null;
        byte[] data = null;
        if (file != null && file.exists()) {
            if (file.canRead()) {
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                    data = readDataAsBytes(inputStream, (int) file.length());
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (Throwable throwable) {
                            // Ignore any error.
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Open and return a cached file writer based on a given file name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the data file writer. Null if the file can't be opened.
     * @throws IOException if an error occurs.
     */
    public static BufferedWriter getCacheFileWriter(Context context, String filename) throws IOException {
        BufferedWriter writer = null;
        boolean useInternal = false;
        for (int i = 0; i < 2; i++) {
            // First, try the primary location.
            File f = getCacheFile(context, filename, useInternal);
            useInternal = !useInternal;
            if (f != null) {
                // Give up if the directory or file can't be created.
                if (!((f.getParentFile().exists()) || f.getParentFile().mkdirs()) || !(f.exists() || f.createNewFile())) {
                    // Returns null as soon as the directory or the file can't be created at a
                    // location. Only an existing but non-writable file moves the search on to the
                    // internal location.
                    return writer;
                }
                if (f.canWrite()) {
                    writer = new BufferedWriter(new FileWriter(f));
                    return writer;
                }
            }
        }
        return writer;
    }

    /**
     * Open and return a cached file reader based on a given file name.
     *
     * @param context  the application context.
     * @param filename the filename.
     * @return the data file reader. Null if the file can't be opened.
     * @throws IOException if an error occurs.
     */
    public static BufferedReader getCacheFileReader(Context context, String filename) throws IOException {
        File file = getCacheFile(context, filename);
        if (file != null && !file.exists()) {
            file = getCacheFile(context, filename, true);
        }
        // Null when the file exists in neither location or can't be read.
        if (file != null && file.exists()) {
            if (file.canRead()) {
                return new BufferedReader(new FileReader(file));
            }
        }
        return null;
    }

    /**
     * Save the data bytes under a file name inside an application specific cache folder.
     *
     * @param context  The {@link Context} object.
     * @param filename The name of the file under root to write the data.
     * @param data     The byte array containing the data to be saved.
     * @return Whether saving successful.
     * @throws IOException If an error occurs while writing.
     */
    public static boolean writeCacheDataAsBytes(Context context, String filename, byte[] data) throws IOException {
        OutputStream outputStream = null;

        try {
            outputStream = getCacheFileOutputStream(context, filename);
            if (outputStream != null) {
                outputStream.write(data);
            }
            else {
                // False only when no stream could be opened. Write errors propagate as
                // IOException, and close errors are ignored.
                return false;
            }
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (Throwable throwable1) {
                    // Ignore any error.
                }
            }
        }

        return true;
    }

}
