/*
 * Shows one web page in a VideoWebView whose layout becomes the fragment's view. newInstance
 * passes the URL through the arguments bundle, and onCreateView reads it back. The host activity
 * must implement OnErrorListener, since onAttach casts it and hands it to the web view.
 * ShowErrorFragment offers a lost-connection dialog that either sends the user home through that
 * listener or reloads the page.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.view.VideoWebView;

public class WebPageFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the URL and onCreateView reads it.
     */
    private static final String URL_ARG = "url";

    private String webPageUrl;
    private boolean errorLoadWebPage = false;
    private OnErrorListener onErrorListener;
    private VideoWebView mWebView;
    private ProgressDialog progressDialog;

    /**
     * Arguments are used instead of a constructor so the URL survives when the system recreates
     * the fragment.
     */
    public static Fragment newInstance(String url) {
        Fragment fragment = new WebPageFragment();
        Bundle b = new Bundle(1);
        b.putString(URL_ARG, url);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // onAttach runs before this point, so onErrorListener is already set when the web view is
        // created here.
        webPageUrl = getArguments().getString(URL_ARG);
        mWebView = new VideoWebView(getActivity(), onErrorListener);
        if(savedInstanceState!=null){
            // On recreation the saved history and page are restored instead of loading the URL
            // afresh.
            mWebView.restoreState(savedInstanceState);
        }else {
            mWebView.loadUrl(webPageUrl);
        }
        return mWebView.getLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved for onCreateView to restore when the fragment is recreated.
        if (mWebView != null)
            mWebView.saveState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement OnErrorListener.
        onErrorListener = (OnErrorListener) activity;
    }

    public interface OnErrorListener {
        public void goToHome();
    }

    /**
     * Non-static so it can reach mWebView and onErrorListener of the enclosing fragment; the
     * annotation silences lint's check on such fragment classes.
     */
    @SuppressLint("ValidFragment")
    public class ShowErrorFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.stat_notify_error)
                    .setMessage(R.string.lost_data_connection)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getDialog().dismiss();
                            // The dialog is closed first, then the host is asked to return to its
                            // home screen.
                            onErrorListener.goToHome();
                        }
                    })
                    .setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reloads the current page in the same web view and leaves the user on
                            // this fragment.
                            mWebView.reload();
                            getDialog().dismiss();
                        }
                    })
                    .setCancelable(false)
                    .create();
            // Both back and outside touches are blocked, so only the two buttons can close the
            // dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
