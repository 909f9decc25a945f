/*
 * Uploads recorded videos from the emergency_video folder on external storage. Each start runs
 * uploadVideos on a background thread, which picks the request factory by API level and builds a
 * URL-encoded handset string. It then uploads every file whose name starts with "V", in
 * case-insensitive name order, and deletes each one the server accepts. The pass ends by
 * broadcasting VIDEO_UPLOADED and stopping the service. uploadEvidenceVideo separately uploads one
 * file with the user's id, location and current time, and needs a logged-in Session and a known
 * location.
 */
package com.mm.neopanicguard.neopg.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.api.DocumentUploadType;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@EService
public class UploadVideoService extends Service {


    @RestService
    ServerApiAction apiAction;

    /**
     * Action of the broadcast sent after every upload pass, whatever its results.
     */
    public static final String VIDEO_UPLOADED = "com.mm.neopanicguard.neopg.service.VIDEO_UPLOADED";

    @Bean
    ServerApiErrorHandler myErrorHandler;

    /**
     * Runs after apiAction and myErrorHandler are injected, so REST errors reach the handler from
     * the first call.
     */
    @AfterInject
    void setExceptionHandler () {
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        uploadVideos();
        // START_STICKY: if the process is killed, the system recreates the service and calls this
        // again, which restarts the whole pass.
        return START_STICKY;
    }


    @Background
    public void uploadEvidenceVideo(String videoFile, String title, String description) {

        // Sent as the multipart part named "image". The user id and coordinates come from Session,
        // so a missing login or location fails before any request.
        MultiValueMap<String, Object> file = new LinkedMultiValueMap<>();
        file.add("image", new FileSystemResource(new File(videoFile)));
        String customerId = Session.getInstance().getLoginResponse().userdetails.id;
        String latitude = String.valueOf(Session.myCurrentLocation.latLng.latitude);
        String longitude = String.valueOf(Session.myCurrentLocation.latLng.longitude);
        Date c = new Date(Calendar.getInstance().getTimeInMillis());
        try {
            // Any exception from the request is printed and dropped, so the caller learns nothing
            // of the outcome.
            apiAction.uploadDocument(title, description, DocumentUploadType.EVIDENCE.toString(), customerId, Const.LOCATION_DATE_FORMAT.format(c), latitude, longitude, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Background
    void uploadVideos() {

        // Only API 16 to 18 get the HttpComponents request factory; other levels keep the
        // template's default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                apiAction.getRestTemplate().setRequestFactory(new HttpComponentsClientHttpRequestFactory());
            }
        }


        // Joins platform, SDK level, manufacturer, model, device and product with underscores
        // before encoding.
        String info = "android" +
                "_" + android.os.Build.VERSION.SDK_INT + "_" + android.os.Build.MANUFACTURER + "_"
                + android.os.Build.MODEL + "_" + android.os.Build.DEVICE + "_"
                + android.os.Build.PRODUCT;
        String handsetInfo = "";
        // Java always supports UTF-8, so in practice the empty fallback is never kept.
        try {
            // Encode the handset information
            handsetInfo = URLEncoder.encode(info, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        File filesDir = new File(Environment.getExternalStorageDirectory(),
                "/emergency_video/");
        String[] listToUpload = filesDir.list();
        // list() gives null when the folder is missing or unreadable; an empty array lets the pass
        // fall through.
        if (listToUpload == null) {
            listToUpload = new String[0];
        }
        File toUpload;
        // stopSelf does not end this method, so with no files it still reaches uploaded(), which
        // broadcasts and stops again.
        if (listToUpload.length == 0) {
            stopSelf();
        }
        // Sort list for upload
        Arrays.sort(listToUpload, new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                return object1.compareToIgnoreCase(object2);
            }
        });
        for (String aListToUpload : listToUpload) {

            Log.d(this.getClass().getSimpleName(), "aListToUpload = " + aListToUpload);
            // Only names starting with an upper-case "V" are sent; other files are skipped and
            // left in place.
            if (aListToUpload.startsWith("V")) {
                toUpload = new File(filesDir, aListToUpload);
                Log.d(this.getClass().getSimpleName(), toUpload.getName());
                Log.d(this.getClass().getSimpleName(), toUpload.getPath());
                MultiValueMap<String, Object> values = new LinkedMultiValueMap<>();
                values.add("uploadedfile", new FileSystemResource(toUpload));
                boolean isDelete = false;
                // up to five upload attempts; a file not accepted stays for the not-sent videos screen
                for (int j = 0; j < 5; j++) {
                    try {
                        // Upload video record
                        DefaultXMLResponse response = this.apiAction.uploadVideoFile(values, handsetInfo, String.valueOf(Session.getInstance().getLoginResponse().userdetails.id), String.valueOf(toUpload.length()));
                        Log.d(this.getClass().getSimpleName(), "response " + response.result);


                        // On "success" the file is deleted and the retries end; any other result
                        // falls through to the next attempt.
                        if (response.result.equals("success")) {
                            isDelete = toUpload.delete();
                            break;
                        }
                    } catch (Exception e) {
                        // stopSelf only requests a stop; the remaining attempts and files still
                        // run on this background thread.
                        stopSelf();
                    }
                }
            }


        }

        uploaded();
    }

    /**
     * Runs after every pass, so a listener cannot tell from this broadcast whether any file was
     * sent.
     */
    private void uploaded() {
        sendBroadcast(new Intent(VIDEO_UPLOADED));
        stopSelf();
    }
}
