/*
 * Lists the video files stored in the emergency_video folder on external storage and lets the user
 * play, delete or upload each one from a long-press context menu. getDataFromFolder rebuilds
 * videoItems from the folder's file names, and the adapter draws one row per name, tagging each
 * row view with its index so onContextItemSelected can map the pressed row back to a list entry. A
 * local delete and a successful upload both end in showVideos, which rereads the folder and gives
 * the fresh list to the same adapter. Uploads run on a background thread through the apiAction
 * inherited from the base activity.
 */
package com.mm.neopanicguard.neopg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DefaultXMLResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@EActivity(R.layout.activity_not_sent_videos)
public class NotSentVideoActivity extends BaseActivity{
	
	@ViewById(R.id.listViewVideos) ListView listViewVideos;
	VideoAdapter videoAdapter;
	ArrayList<VideoItem> videoItems;
	File fileDir;
	
	/**
	 * Runs after the layout's views are injected, so listViewVideos is set here; the list is
	 * filled first because the adapter keeps a reference to that same ArrayList.
	 */
	@AfterViews void loadVideosFromFolder(){
		getDataFromFolder();
		videoAdapter = new VideoAdapter(videoItems);
		listViewVideos.setAdapter(videoAdapter);
		registerForContextMenu(listViewVideos);
	}
	
	void getDataFromFolder(){
		videoItems = new ArrayList<VideoItem>();
		// Kept as a field because play, delete and upload all resolve a stored name against this
		// folder with new File(fileDir, name).
		fileDir = new File(Environment.getExternalStorageDirectory(),"/emergency_video/");
		// File.list returns null when nothing was ever recorded (no folder): nothing to list.
		String[] names = fileDir.list();
		for(String path : names == null ? new String[0] : names){
			// Only the file name is stored; the length text is empty and there is no bitmap, so
			// each row shows just the name.
			videoItems.add(new VideoItem(path, "", null));
		};
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0, 1 and 2 are the cases matched in onContextItemSelected, so renumbering one
		// means changing the switch too.
		menu.add(0, 0, 0, "Play");
		menu.add(0, 1, 0, "Delete");
		menu.add(0, 2, 0, "Send");
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The index comes from the tag set in getView, which is the row's position in videoItems
		// when it was drawn.
		int postion = (Integer)info.targetView.getTag();
		VideoItem videoItem = videoItems.get(postion);
		switch (item.getItemId()) {
			case 0:
				File videoFile = new File(fileDir,videoItem.path);
				Intent videoIntent = new Intent(Intent.ACTION_VIEW,Uri.fromFile(videoFile));
				videoIntent.setDataAndType(Uri.fromFile(videoFile),"video/*");
				startActivity(videoIntent);
				break;
			case 1:
				File file = new File(fileDir,videoItem.path);
				// The list is rebuilt from the folder afterwards, so the row disappears only if
				// the file is really gone.
				file.delete();
				showVideos();
				break;
			case 2:
				// Returns at once; the upload itself runs on a background thread.
				uploadVideos(videoItem.path);
				break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Background
	void uploadVideos(String path){
		// Only on API levels 16 to 18 (Jelly Bean up to, not including, KitKat) is the REST
		// template switched to the Apache HttpComponents request factory before uploading.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

			apiAction
					.getRestTemplate()
					.setRequestFactory(
							new HttpComponentsClientHttpRequestFactory());
		}
		// Builds a device string such as "android_17_<maker>_<model>_<device>_<product>", which is
		// URL-encoded and sent as the handset info.
		String info = "android_" + android.os.Build.VERSION.SDK_INT + "_"
				+ android.os.Build.MANUFACTURER + "_"
				+ android.os.Build.MODEL + "_"
				+ android.os.Build.DEVICE + "_"
				+ android.os.Build.PRODUCT;

		String handsetInfo = "";
		try {
			// UTF-8 is always supported, so in practice the catch does not run; if it did,
			// handsetInfo would stay empty.
			handsetInfo = URLEncoder.encode(info, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	
		File toUpload = new File(fileDir,path);
		Log.d(getClass().getSimpleName(),toUpload.getName());
		Log.d(getClass().getSimpleName(),toUpload.getPath());
		MultiValueMap<String, Object> values = new LinkedMultiValueMap<String, Object>();
		// The file goes as one multipart part named "uploadedfile".
		values.add("uploadedfile", new FileSystemResource(toUpload));
		boolean isDelete = false;
		// up to five attempts; the file is removed once the server accepts it
		for(int i = 0;i < 5;++i){
			try{
				// Also sends the logged-in user's id from the Session login response and the file
				// size in bytes as text, so a login response must exist.
				DefaultXMLResponse response = apiAction.uploadVideoFile(values, handsetInfo,String.valueOf(Session.getInstance().getLoginResponse().userdetails.id),String.valueOf(toUpload.length()));
				// Only the exact result "success" deletes the file; any other result, or any
				// exception, leads to the next attempt, and after five failures the method ends
				// quietly with the file still listed.
				if(response.result.equals("success")){
					isDelete = toUpload.delete();
					// showVideos is a @UiThread method, so calling it from this background thread
					// runs the refresh on the UI thread.
					showVideos();
					return;
				}
			}catch (Exception e) {
				continue;
			}
		}
	}
	
	/** Reads the folder again into the list's one adapter. */
	@UiThread
	void showVideos(){
		getDataFromFolder();
		// getDataFromFolder made a new ArrayList, so the adapter's reference must be swapped or it
		// would keep drawing the old list.
		videoAdapter.videoItems = videoItems;
		videoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Inflates a new row for every getView call, without reusing convertView.
	 */
	private class VideoAdapter extends BaseAdapter{
		
		ArrayList<VideoItem> videoItems;
		
		public VideoAdapter(ArrayList<VideoItem> videoItems){
			this.videoItems = videoItems;
		}

		@Override
		public int getCount() {
			return videoItems.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(NotSentVideoActivity.this);
			VideoItem videoItem = videoItems.get(position);
			View view = layoutInflater.inflate(R.layout.item_video, null);
			ImageView imageView = (ImageView)view.findViewById(R.id.videoImage);
			TextView textViewPaht = (TextView)view.findViewById(R.id.path);
			TextView textViewLenght = (TextView)view.findViewById(R.id.lenght);
			imageView.setImageURI(Uri.parse(new File(videoItem.path).getPath()));
			textViewLenght.setText(videoItem.lenght);
			textViewPaht.setText(videoItem.path);
			// The tag is read back in onContextItemSelected to find which item the menu was opened
			// on.
			view.setTag(position);
			return view;
		}
	}
	
	public static class VideoItem{
		private String path;
		private String lenght;
		@SuppressWarnings("unused")
		private Bitmap bitmap;
		public VideoItem(String path,String lenght,Bitmap bitmap){
			this.path = path;
			this.lenght = lenght;
			this.bitmap = bitmap;
		}
	}
}
