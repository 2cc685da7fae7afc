package org.calladex.messenger2.utils;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calladex.messenger2.config.Constants;

/**
 * Static helpers shared by the screens: toasts, clipboard, preferences, media URLs, local files
 * and bitmaps, and the remote config defaults.
 */
public class AppUtils {

    private static final String TAG = "calladex/fhchat";
    private static final String FILE_PROVIDER_AUTHORITY = "org.calladex.messenger2.provider";

    /**
     * Matches the usual YouTube link forms (watch?v=, youtu.be/, embed/, shorts/, v/) and captures
     * the 11 character video id.
     */
    private static final Pattern YT_ID_PATTERN = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|v/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    public static void showToast(Context context, String message, boolean isLong) {
        if (context == null) return;
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void saveToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.trim().isEmpty();
    }

    /* Default preferences (the file "<package>_preferences") */

    public static void saveToPreferences(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getFromDefaultPreferences(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void deleteInPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    /* Named preference files */

    public static void saveToCustomStringPreferences(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getFromCustomStringPreferences(Context context, String prefsName, String key, String defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveToCustomIntPreferences(Context context, String prefsName, String key, int value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getFromCustomIntPreferences(Context context, String prefsName, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    /**
     * Sets the in-app defaults of the remote config keys the share code reads, then fetches and
     * activates the server values in the background. Without network the defaults stay in use.
     */
    public static void createRemoteConfig() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build());

        Map<String, Object> defaults = new HashMap<>();
        defaults.put("twitterTxtLimitNew", "280");
        defaults.put("linkedInTxtLimitNew", "700");
        // The app names are the ones CustomShareSheetFragment's listeners switch on.
        defaults.put("shareAppsList", "{\"apps\":["
                + "{\"name\":\"WhatsApp\",\"package_name\":\"com.whatsapp\",\"icon\":\"\"},"
                + "{\"name\":\"Telegram\",\"package_name\":\"org.telegram.messenger\",\"icon\":\"\"},"
                + "{\"name\":\"Twitter\",\"package_name\":\"com.twitter.android\",\"icon\":\"\"},"
                + "{\"name\":\"Instagram\",\"package_name\":\"com.instagram.android\",\"icon\":\"\"},"
                + "{\"name\":\"LinkedIn\",\"package_name\":\"com.linkedin.android\",\"icon\":\"\"},"
                + "{\"name\":\"Facebook\",\"package_name\":\"com.facebook.katana\",\"icon\":\"\"},"
                + "{\"name\":\"Pinterest\",\"package_name\":\"com.pinterest\",\"icon\":\"\"},"
                + "{\"name\":\"More\",\"package_name\":\"\",\"icon\":\"\"}]}");
        remoteConfig.setDefaultsAsync(defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "createRemoteConfig: fetched, updated " + task.getResult());
            } else {
                Log.e(TAG, "createRemoteConfig: fetch failed, using defaults", task.getException());
            }
        });
    }

    /* Media URLs */

    public static String getFileUri(String mediaObjectId) {
        return Constants.MEDIA_URI.replaceAll("<mediaObjectId>", mediaObjectId);
    }

    /**
     * dimens is written width x height, for example "100x100".
     */
    public static String getThumbnailUri(String mediaObjectId, String dimens) {
        return Constants.THUMBNAIL_MEDIA_URI
                .replaceAll("<mediaObjectId>", mediaObjectId)
                .replaceAll("<dimens>", dimens);
    }

    /**
     * Returns the YouTube video id of the link, or "error" when the link is not a YouTube video.
     */
    public static String getIdFromYTLink(String link) {
        if (link == null) return "error";
        Matcher matcher = YT_ID_PATTERN.matcher(link);
        return matcher.find() ? matcher.group(1) : "error";
    }

    /**
     * All web links in the text, in order of appearance.
     */
    public static ArrayList<String> getLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * Preview text for a message that has only media.
     */
    public static String getMessageIconByMediaType(String mediaType) {
        switch (mediaType) {
            case "photo":
                return "\uD83D\uDCF7 Photo";
            case "video":
                return "\uD83C\uDFA5 Video";
            case "audio":
                return "\uD83C\uDFB5 Audio";
            case "document":
                return "\uD83D\uDCC4 Document";
            case "link":
                return "\uD83D\uDD17 Link";
            default:
                return Constants.MESSAGE_DEFAULT_PREVIEW;
        }
    }

    /**
     * The symbol of an ISO 4217 currency code ("INR" gives "₹"); an unknown code is returned as is.
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (Exception e) {
            return currencyCode;
        }
    }

    /* Bitmaps */

    /**
     * Downloads and decodes an image. Blocking, so it must not run on the main thread. Returns
     * null on any failure.
     */
    public static Bitmap getBitmapFromURL(String src) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(src).openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            Log.e(TAG, "getBitmapFromURL: " + e.toString());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Crops the bitmap to a centred circle (for notification large icons). Null stays null.
     */
    public static Bitmap convertBitmapToCircular(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap generateVideoPreview(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Writes the bitmap to a PNG in the app's files directory and returns a FileProvider content
     * Uri for it, so other apps can be granted read access. Returns null when writing fails.
     */
    public static Uri getLocalBitmapUri(Bitmap bitmap, Context context) {
        File file = new File(getLocalFilesDir(context), "share_image_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "getLocalBitmapUri: " + e.toString());
            return null;
        }
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    /* Files */

    /**
     * Copies the content behind a Uri that has no readable file path (picker or share content
     * Uris) into a local file, named after the content's display name, and returns that file. It
     * goes to a folder of the cache directory, which MainActivity does not empty at start (a shared
     * file is copied there before the share screen's activity starts) and which holds no picked file.
     */
    public static File handleNotExistsFile(Context context, Uri uri) throws IOException {
        String fileName = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleNotExistsFile: no display name for " + uri);
        }
        if (fileName == null || fileName.isEmpty()) {
            fileName = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file_" + System.currentTimeMillis();
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            if (extension != null && !fileName.endsWith("." + extension)) {
                fileName = fileName + "." + extension;
            }
        }
        File dir = new File(context.getCacheDir(), "copies");
        dir.mkdirs();
        File file = new File(dir, fileName.replace('/', '_'));

        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /**
     * Queues the file with the system DownloadManager into the public Downloads folder under the
     * given name; a notification shows the progress and the finished download.
     */
    public static void downloadFile(Context context, String fileName, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    public static void writeFileOnInternalStorage(Context context, String fileName, String body) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), fileName))) {
            writer.write(body);
        } catch (IOException e) {
            Log.e(TAG, "writeFileOnInternalStorage: " + e.toString());
        }
    }

    /**
     * The app's external files directory (emptied by MainActivity at start), or the cache
     * directory when external storage is unavailable. Both are FileProvider paths.
     */
    private static File getLocalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getCacheDir();
    }
}
