/*
 * Lets the user attach a photo as evidence. Both buttons start another activity for a result, and
 * onActivityResult turns the answer into a file path kept in photoPath. A details dialog then
 * collects the title and description. uploadEvidence sends the file on a background thread, and
 * showUploadResult reports back on the UI thread. photoPath is saved with the instance state, so
 * it outlives the activity being recreated while the camera runs.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.mm.neopanicguard.neopg.Const;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.DocumentUploadType;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.EvidenceDetailsFragment;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.util.FetchPath;

import java.io.File;
import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Evidence from the drawer: a picture is picked from the gallery or taken with the camera, the
 * user gives it a title and description, and it is uploaded as an EVIDENCE document with the
 * current time and location.
 */
@EActivity(R.layout.activity_evidence)
public class EvidenceActivity extends BaseActivity implements EvidenceDetailsFragment.EvidenceConfirmationDelegate {

    /**
     * Request codes tell onActivityResult which picker answered; only the gallery answer needs its
     * Uri turned into a file path.
     */
    private static final int REQUEST_IMAGE_PICK = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    /**
     * The camera app can run long enough for this activity to be destroyed, so the path set in
     * takePhoto is saved and restored to be present when the capture result arrives.
     */
    @InstanceState
    String photoPath;

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer belongs to the main screen, so the menu button has nothing to open here.
        getSupportActionBar().getCustomView().findViewById(R.id.menu_button).setVisibility(View.GONE);
    }

    @Click(R.id.evidence_choose_photo)
    void choosePhoto() {
        // The chooser has an empty title; the picked content Uri comes back in the result Intent
        // and is resolved in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, ""), REQUEST_IMAGE_PICK);
    }

    @Click(R.id.evidence_take_photo)
    void takePhoto() {
        // The file is named after the current time in milliseconds plus ".jpg", in the root of
        // external storage. The path is stored before the camera starts because onActivityResult
        // never reads the result Intent for a capture.
        File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        photoPath = file.getPath();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(i, REQUEST_IMAGE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves photoPath as it was, and no dialog opens.
        if (resultCode != Activity.RESULT_OK)
            return;
        // For a camera result photoPath already holds the path from takePhoto; a gallery result
        // replaces it with the path FetchPath derives from the Uri, which can be null.
        if (requestCode == REQUEST_IMAGE_PICK)
            photoPath = FetchPath.getPath(this, data.getData());
        // A null path shows an error toast instead of the details dialog.
        if (photoPath == null) {
            Toast.makeText(this, R.string.msg_error, Toast.LENGTH_SHORT).show();
        } else {
            EvidenceDetailsFragment.newInstance(this).show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Called by the details dialog; the progress dialog stays up until showUploadResult hides it.
     */
    @Override
    public void onEvidenceConfirmed(String title, String description) {
        showProgressDialog();
        uploadEvidence(photoPath, title, description);
    }

    @Override
    public void onEvidenceCanceled() {
        // Dropping the path discards the chosen photo; the next pick or capture sets it again.
        photoPath = null;
    }

    /**
     * Runs on a background thread. The file goes as the multipart part "image" together with the
     * user id from the login session, the current local time formatted by LOCATION_DATE_FORMAT,
     * and the last known latitude and longitude. Any exception, including a missing session or
     * location, counts as failure, as does a null or unsuccessful response.
     */
    @Background
    void uploadEvidence(String path, String title, String description) {
        boolean success = false;
        try {
            MultiValueMap<String, Object> file = new LinkedMultiValueMap<String, Object>();
            file.add("image", new FileSystemResource(new File(path)));
            DefaultXMLResponse response = apiAction.uploadDocument(title, description, DocumentUploadType.EVIDENCE.toString(),
                    Session.getInstance().getLoginResponse().userdetails.id, Const.LOCATION_DATE_FORMAT.format(new Date()),
                    String.valueOf(Session.myCurrentLocation.latLng.latitude), String.valueOf(Session.myCurrentLocation.latLng.longitude), file);
            success = response != null && response.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showUploadResult(success);
    }

    /**
     * Back on the UI thread. On success a toast and finish() return the user to the previous
     * screen; on failure an error dialog shows, and the activity stays open with photoPath still
     * set.
     */
    @UiThread
    void showUploadResult(boolean success) {
        hideProgressDialog();
        if (success) {
            Toast.makeText(this, R.string.evidence_uploaded, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            showErrorDialog(getString(R.string.setrver_error));
        }
    }
}
