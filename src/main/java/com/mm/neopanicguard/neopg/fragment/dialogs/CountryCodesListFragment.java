/*
 * Lists country phone codes next to their country names from CountryCacheManager. Tapping a row
 * passes the code through Utils.clearPhone, hands the result to the host through OnCodeChecked and
 * dismisses. The adapter reads the cache arrays on every call instead of copying them, and
 * onResume refreshes the list so it shows the current cache. Codes and names are matched by index,
 * so the two arrays must have the same length and order.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.CountryCacheManager;
import com.mm.neopanicguard.neopg.util.Utils;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class CountryCodesListFragment extends DialogFragment {

    private static final String TAG = CountryCodesListFragment.class.getSimpleName();
    private static final String IDS = "ids";

    ListView listView;

    ListViewAdapter adapter;

    /**
     * Filled from the "ids" fragment argument by AndroidAnnotations. It stays an empty list when
     * no such argument is given.
     */
    @FragmentArg(IDS)
    ArrayList<String> ids = new ArrayList<String>();

    OnCodeChecked onCodeChecked;

    public static DialogFragment newInstance() {
        // Returns the subclass that AndroidAnnotations generates for @EFragment, which performs
        // the argument injection.
        return new CountryCodesListFragment_();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast, so a host without OnCodeChecked throws ClassCastException here.
        onCodeChecked = (OnCodeChecked) activity;
    }

    public interface OnCodeChecked {
        void phoneCodePickedUp(String phoneCode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View v = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_group_list, null);

        adapter = new ListViewAdapter();

        listView = (ListView) v.findViewById(R.id.groups_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);


        Dialog dialog = new AlertDialog.Builder(this.getActivity())
                .setIcon(android.R.drawable.stat_notify_error)
                .setView(v)
                .setPositiveButton(this.getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK only closes the dialog; a code is picked by tapping a row.
                        getDialog().dismiss();
                    }
                })
                .setCancelable(false).create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter stays null until onCreateDialog has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from the code array, and getView uses the same position to index
            // the name array.
            return CountryCacheManager.INSTANCE.getCountryCodes().length;
        }

        @Override
        public String getItem(int i) {
            return CountryCacheManager.INSTANCE.getCountryCodes()[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View v = view;

            // A recycled row view is reused, and only a missing one is inflated.
            if (v == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getActivity().getApplicationContext());
                v = vi.inflate(R.layout.country_code, viewGroup, false);

            }

            ((TextView) v.findViewById(R.id.countryCode)).setText(this.getItem(position));
            ((TextView) v.findViewById(R.id.countryName)).setText(CountryCacheManager.INSTANCE.getCountryNames()[position]);

            // The listener is reset on every bind, so a recycled row reports its current position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host receives the code after Utils.clearPhone, not the raw cached
                    // string.
                    onCodeChecked.phoneCodePickedUp(Utils.clearPhone(getItem(position)));
                    dismiss();
                }
            });

            return v;

        }

    }

}
