/*
 * Shows an image given by a Uri and lets the user accept or decline it, reporting the choice with
 * that same Uri to the host activity. getInstance stores the Uri in the fragment arguments, so it
 * survives recreation. onCreate reads it back, and onCreateView loads it with Picasso. The host
 * must implement OnUserInteraction, which onAttach checks, and each button reports once and then
 * dismisses.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mm.neopanicguard.neopg.R;
import com.squareup.picasso.Picasso;

/**
 * Check photo popup dialog
 */
public class CheckPhotoResultDialog extends DialogFragment
{
	/**
	 * Bundle key for the image Uri, written by getInstance and read in onCreate.
	 */
	public static final String IMAGE_EXTRA = "report_image_extra_to_show";

	private Uri imageToShow;

	private OnUserInteraction onUserInteraction;

	/**
	 * Both methods receive the Uri that was shown, whichever button was pressed.
	 */
	public interface OnUserInteraction
	{
		void onAccept(Uri imageToSend);

		void onDecline(Uri imageToSend);
	}

	/**
	 * Default constructor
	 */
	public CheckPhotoResultDialog()
	{

	}

	/**
	 * Pass image as fragment arguments
	 *
	 * @param imageToShow -> {@link Uri} of selected image to check
	 * @return new dialog holding the image in its arguments
	 */
	public static CheckPhotoResultDialog getInstance(final Uri imageToShow) {
		final CheckPhotoResultDialog dialog = new CheckPhotoResultDialog();
		final Bundle bundle = new Bundle();
		bundle.putParcelable(IMAGE_EXTRA, imageToShow);

		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the interface is rethrown as a ClassCastException
			// naming the activity and the required interface.
			this.onUserInteraction = (OnUserInteraction) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnUserInteraction.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme);

		// Arguments exist only when the dialog is built through getInstance. With the bare
		// constructor, getArguments() is null and this line throws.
		imageToShow = getArguments().getParcelable(IMAGE_EXTRA);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_check_photo_result, container, false);

		final ImageButton ok = (ImageButton) view.findViewById(R.id.ok);
		final ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);

		// setColorFilter with a single colour uses SRC_ATOP, which turns both button icons white.
		cancel.setColorFilter(this.getResources().getColor(R.color.white));
		ok.setColorFilter(this.getResources().getColor(R.color.white));

		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onUserInteraction.onAccept(imageToShow);
				dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onUserInteraction.onDecline(imageToShow);
				dismiss();
			}
		});

		// Picasso loads the image asynchronously, so report_image fills in after this view has
		// been returned.
		Picasso.with(getContext()).load(imageToShow).into((ImageView) view.findViewById(R.id.report_image));

		return view;
	}
}
