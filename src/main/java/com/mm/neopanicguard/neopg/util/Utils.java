/*
 * Stateless helpers used across the app, each working only on its own arguments. The file helpers
 * share the emergency folder on external storage, which imageFolder creates when it is first
 * needed and later writes fill.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.receiver.StartAlertReceiver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Utils {

    private static final String TAG = "Utils";

    /** Folder on external storage for the avatar and other pictures of the app. */
    private static final String IMAGE_FOLDER = "/emergency";

    /** Starts an alert from any context: StartAlertReceiver opens the screen for the app state. */
    public static void startAlert(Context context) {
        // The Intent is explicit, so only StartAlertReceiver gets the broadcast.
        context.sendBroadcast(new Intent(context, StartAlertReceiver.class));
    }

    public static void showErrorDialog(ActionBarActivity activity, String message) {
        ShowErrorFragment.newInstance(message).show(activity.getSupportFragmentManager(), "");
    }

    /** A new id for a tracking or alert session. */
    public static String getEventId() {
        // A random version 4 UUID of 36 characters, so ids from separate calls practically never
        // collide.
        return UUID.randomUUID().toString();
    }

    /** Device local time as "yyyy-MM-dd HH:mm:ss". */
    public static String getLocalTimeSqlformap() {
        return Const.LOCATION_DATE_FORMAT.format(new Date());
    }

    /** The string resource of that name, or null when there is none. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, and passing 0 to getString would throw,
        // hence the check.
        return id == 0 ? null : context.getString(id);
    }

    /** Keeps digits and "+", dropping separators and a type label such as "(Mobile)". */
    public static String clearPhone(String phone) {
        // For example, "+1 (555) 010-9999 (Mobile)" gives "+15550109999".
        return phone.replaceAll("[^0-9+]", "");
    }

    public static String clearPhoneClearPlus(String phone) {
        // Works like clearPhone but also drops "+", so "+1 555" gives "1555".
        return phone.replaceAll("[^0-9]", "");
    }

    /** Ray casting; the polygon's last point joins the first. */
    public static boolean isPointInPolygon(LatLng point, List<LatLng> polygon) {
        boolean inside = false;
        // j trails i, so the first pair is the last point and the first point; an empty list gives
        // false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            // An edge counts only when its two ends lie on opposite sides of the point's
            // longitude, which also keeps the division from dividing by zero. The fraction then
            // gives the edge's latitude at the point's longitude, and each such edge above the
            // point flips inside. For the square (0,0),(0,2),(2,2),(2,0) and the point (1,1), two
            // edges straddle longitude 1, at latitudes 0 and 2. Only the one at 2 lies above, so
            // there is one flip and the result is true.
            if ((a.longitude > point.longitude) != (b.longitude > point.longitude)
                    && point.latitude < (b.latitude - a.latitude) * (point.longitude - a.longitude)
                    / (b.longitude - a.longitude) + a.latitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Draws the drawable (with its colour filter as it is now) into a marker icon. */
    public static BitmapDescriptor convertToBitmap(Drawable drawable) {
        // getIntrinsicWidth and getIntrinsicHeight are -1 for drawables with no size of their own,
        // and createBitmap throws for sizes below 1, so both are clamped to 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /** The stored avatar picture, or null when there is none. */
    public static Drawable getAvatarDrawable(Context context) {
        String path = Storage.getInstance(context).getAvatarPath();
        // Returns null both when no path is stored and when the file at that path has since been
        // removed.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return Drawable.createFromPath(path);
    }

    public static void playBeep(Context context) {
        MediaPlayer player = MediaPlayer.create(context, R.raw.beep);
        // MediaPlayer.create gives null when the player cannot be made, so the beep is skipped.
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // No reference to the player is kept, so it frees itself once the sound ends.
                mp.release();
            }
        });
        player.start();
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getRealPathFromURI(Uri uri, Context context) {
        return FetchPath.getPath(context, uri);
    }

    public static String ConvertImageToBase64(String path) throws IOException {
        // Reads the whole file into memory; NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(FileUtils.readFileToByteArray(new File(path)), Base64.NO_WRAP);
    }

    /** Saves the picture as a JPEG on external storage and returns its path, or null. */
    public static String saveBitmapSdCard(Bitmap bitmap) {
        // The millisecond timestamp gives each save its own file name.
        File file = new File(imageFolder(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closing in finally releases the file even if compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapSdCard", e);
            return null;
        }
    }

    /** Downloads the file on external storage and returns its path, or null on any failure. */
    public static String DownloadFromUrlAndSaveOnSD(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, redirects included, returns null before any file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String name = Uri.parse(url).getLastPathSegment();
            // The name comes from the URL's last path segment, so downloading the same URL again
            // overwrites the earlier file.
            File file = new File(imageFolder(), "dl_" + (name == null ? "file" : name));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "DownloadFromUrlAndSaveOnSD " + url, e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnects on every path, including the early return of null.
                connection.disconnect();
            }
        }
    }

    private static File imageFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(), IMAGE_FOLDER);
        // mkdirs does nothing when the folder already exists. If the folder cannot be made,
        // opening a file in it throws, and saveBitmapSdCard and DownloadFromUrlAndSaveOnSD catch
        // that and return null.
        dir.mkdirs();
        return dir;
    }
}
