/*
 * Lets the user write a report for the report type passed in the intent, attach up to three images
 * picked from the gallery or taken with the camera, and send it with an anonymous flag. Each
 * picked or captured image is shown in CheckPhotoResultDialog, whose onAccept and onDecline
 * callbacks keep reportImages and the count badge in step. Sending shows a progress dialog, posts
 * the text and image files on a background thread, and reports the outcome back on the UI thread.
 * A captured photo's Uri is added to reportImages before the camera starts, so onActivityResult
 * either offers that last entry for confirmation or removes it.
 */
package com.mm.neopanicguard.neopg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.CheckPhotoResultDialog;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;
import com.mm.neopanicguard.neopg.objects.Report;
import com.mm.neopanicguard.neopg.util.FetchPath;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

/**
 * No layout is named here; onCreate sets it with setContentView.
 */
@EActivity
public class ReportActivity extends BaseActivity implements CheckPhotoResultDialog.OnUserInteraction {

	public static final String REPORT_EXTRA = "report_extra";
	private static final int REQUEST_IMAGE_PICK = 1;
	private static final int REQUEST_IMAGE_CAPTURE = 2;
	/**
	 * Limit checked in createImagePickDialog before any picker opens.
	 */
	private static final int MAX_IMAGES = 3;

	@ViewById(R.id.report_name) TextView reportName;
	@ViewById(R.id.report_edit) EditText reportEdit;

	ProgressDialog mProgressDialog;
	@ViewById(R.id.report_add_image)
	ImageButton reportAddImage;
	@ViewById(R.id.report_image_count)
	TextView reportImageCount;

	@ViewById(R.id.anonymous_tick)
	CheckBox isAnonymous;

	private Report report;

	/**
	 * Attached image Uris in the order added; a camera Uri is appended before the capture
	 * finishes.
	 */
	private ArrayList<Uri> reportImages = new ArrayList<Uri>();

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views are used right after this call, which relies on the generated subclass binding
		// the @ViewById fields when the content view is set.
		setContentView(R.layout.activity_report);
		// The caller must put a Report under REPORT_EXTRA; its title is shown as the screen
		// heading.
		report = getIntent().getParcelableExtra(REPORT_EXTRA);
		reportName.setText(report.title);
		reportAddImage.setColorFilter(getResources().getColor(R.color.report_image_btn));
		reportImageCount.setTextColor(getResources().getColor(R.color.report_image_btn_highlighted));
	}

	/**
	 * One handler serves the send button, the add-image button and the anonymous row.
	 */
	@Click({R.id.report_send, R.id.report_add_image,R.id.anonymous_ll}) void onClick(View button) {
		int id = button.getId();
		switch (id) {
			case R.id.report_send:
				if (isValid()) {
					if(progressDialog != null){
						mProgressDialog.show();
					}else{
						mProgressDialog = ProgressDialog.show(ReportActivity.this, getString(R.string.loading), getString(R.string.please_wait), true);
					}
					sendReport();
				} else {
					Toast.makeText(this, R.string.empty_report_error, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.report_add_image:
				createImagePickDialog();
				break;
			case R.id.anonymous_ll:
				// Tapping anywhere on the anonymous row flips the checkbox.
				isAnonymous.setChecked(!(isAnonymous.isChecked()));
				break;
		}
	}

	private boolean isValid() {
		// Valid when the text is non-empty or at least one image is attached; for example, empty
		// text with one image passes, and text of only spaces also passes because it is not equal
		// to "".
		return !reportEdit.getText().toString().equalsIgnoreCase("") || reportImages.size() != 0;
	}

	@Background void sendReport() {

		MultiValueMap<String, Object> file = new LinkedMultiValueMap<String, Object>();
		if(reportImages.size() != 0){
			for(Uri uri : reportImages){
				// Each Uri's path becomes a file part, all under the same repeated name
				// "report_medias[]".
				file.add("report_medias[]", new FileSystemResource(new File(uri.getPath())));
			}
		}
		// The anonymous flag is sent as 1 when checked and 0 otherwise.
		// A network failure counts as a failed send.
		DefaultXMLResponse response = null;
		try {
			// Sends the report id, the text, the Session event id, the images and the anonymous
			// flag.
			response = apiAction.sendReport(report.id, reportEdit.getText().toString(), Session.EVENT_ID,file,isAnonymous.isChecked() ? 1 : 0);
		} catch (RestClientException e) {
		}
		uploadReportShowResult(response != null && response.isSuccess());

	}

	/**
	 * This runs on the UI thread because it touches dialogs, and it is called from the background
	 * send. Once the screen is destroyed (onDestroy clears the progress dialog) nothing is shown.
	 */
	@UiThread
	public void uploadReportShowResult(boolean success){
		// Also guards the case where the request finishes after the screen is gone.
		if (mProgressDialog == null) return;
		// Hidden rather than dismissed, so the dialog object stays for onDestroy to dismiss.
		mProgressDialog.hide();
		if(success){

			Dialog dialog = new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(R.string.report_submited)
					.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dialogInterface.dismiss();
							// The screen closes only after the user confirms the success message.
							ReportActivity.this.finish();
						}
					}).create();

			dialog.show();

		}else{
			// A network exception and a non-success response both end here with the same server
			// error message.
			DialogFragment fragment = ShowErrorFragment.newInstance(getString(R.string.setrver_error));
			fragment.show(getSupportFragmentManager(), "");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void createImagePickDialog() {
		// With three images already attached, no picker is offered.
		if(reportImages.size() == MAX_IMAGES){
			Toast.makeText(this,R.string.report_max_images_error,Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.report_choose_photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, ""), REQUEST_IMAGE_PICK);
			}
		});
		builder.setNegativeButton(R.string.report_take_photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startPhotoIntent();

			}
		});
		builder.show();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_IMAGE_PICK) {
				// FetchPath turns the returned content Uri into a file path; a null path shows a
				// generic error and attaches nothing.
				String pathToPicture = FetchPath.getPath(this, data.getData());

				if (pathToPicture == null) {
					Toast.makeText(this, getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
				} else {
					showAreYouSureDialog(Uri.fromFile(new File(pathToPicture)));
				}
			} else {
				// Any other OK result is the camera capture, whose Uri is the last entry added by
				// startPhotoIntent; it goes to the same confirmation dialog, and declining removes
				// it.
				showAreYouSureDialog(reportImages.get(reportImages.size() - 1));
			}
		} else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_IMAGE_CAPTURE) {
			// A cancelled capture removes the last entry, the Uri added in startPhotoIntent. A
			// cancelled pick added nothing, so nothing is removed.
			if (reportImages.size() > 0) {
				reportImages.remove(reportImages.size() - 1);
			}

		}
	}

	private void startPhotoIntent() {
		Calendar cal = Calendar.getInstance();
		// The file is named from the current time in milliseconds, as in "<millis>.jpg", in the
		// external storage root.
		File file = new File(Environment.getExternalStorageDirectory(), cal.getTimeInMillis() + ".jpg");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// A same-named file is deleted and recreated empty so the camera writes into a fresh
			// file.
			file.delete();
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri u = Uri.fromFile(file);
		// Added before capture so onActivityResult can find it as the last entry; it counts toward
		// the three-image limit from this point.
		reportImages.add(u);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(i, REQUEST_IMAGE_CAPTURE);
	}

	private void showAreYouSureDialog(Uri uri) {
		CheckPhotoResultDialog dialog = CheckPhotoResultDialog.getInstance(uri);
		dialog.show(getSupportFragmentManager(), CheckPhotoResultDialog.class.getSimpleName());
	}

	@Override
	public void onAccept(Uri uri) {
		// The camera Uri is already in the list, so contains keeps it from being added twice.
		if (!reportImages.contains(uri))
			reportImages.add(uri);
		updateCount();
	}

	@Override
	public void onDecline(Uri uri) {
		// Removes by equality; nothing changes if the Uri is absent.
		reportImages.remove(uri);
		updateCount();
	}

	private void updateCount() {
		// The badge is empty at zero images and shows the count otherwise, with the button tint
		// switched to match.
		reportImageCount.setText(reportImages.size() == 0 ? "" : String.valueOf(reportImages.size()));
		reportAddImage.setColorFilter(getResources().getColor(
				reportImages.size() == 0 ? R.color.report_image_btn : R.color.report_image_btn_highlighted));
	}

	/**
	 * Copies the content behind a Uri into a file, overwriting it, in 1024-byte chunks; an
	 * IOException is printed, and both streams are closed in the finally block.
	 */
	void copyFile(Uri from, File to) {
		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(getContentResolver().openInputStream(from));
			output = new BufferedOutputStream(new FileOutputStream(to, false));
			byte[] in = new byte[1024];
			int count = input.read(in);
			while (count != -1) {
					output.write(in, 0, count);
					count = input.read(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
