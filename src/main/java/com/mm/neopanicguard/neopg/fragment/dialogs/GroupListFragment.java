/*
 * Lets the user tick any number of contact groups in a multi-choice dialog and reports the ticked
 * group ids to the hosting activity. The rows come straight from
 * Session.emergencyContactsResponseXML.groups. The initial ids arrive as a fragment argument and
 * pre-check their rows as those rows are first drawn. onStop turns the list's checked positions
 * back into ids through the same array, so row position and array index must refer to the same
 * group while the dialog is open.
 */
package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;

import java.util.ArrayList;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@EFragment
public class GroupListFragment extends DialogFragment {

    ListView listView;

    ListViewAdapter adapter;

    private static final String IDS = "ids";

    /**
     * Filled from the IDS argument by the generated subclass; getView removes ids from it, so it
     * shrinks as matching rows are first shown.
     */
    @FragmentArg(IDS)
    ArrayList<String> ids = new ArrayList<>();

    OnGroupsChecked onGroupsChecked;

    /**
     * Instantiates the generated GroupListFragment_ so that the IDS argument is injected into ids.
     */
    public static DialogFragment newInstance(ArrayList<String> ids) {
        DialogFragment list = new GroupListFragment_();
        Bundle args = new Bundle();
        args.putStringArrayList(IDS, ids);
        list.setArguments(args);
        return list;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement OnGroupsChecked.
        onGroupsChecked = (OnGroupsChecked) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_group_list, null);
        listView = (ListView) view.findViewById(R.id.groups_list);

        adapter = new ListViewAdapter();
        // Multiple choice makes the ListView track a checked state per position, which onStop
        // reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.stat_notify_error).setView(view)
                .setPositiveButton(getActivity().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                getDialog().dismiss();
                            }
                        }
                ).setCancelable(false)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after onCreateDialog; redrawing rebuilds the rows from the
        // current Session groups.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // The array holds every position whose state was ever set, with false for rows later
        // unchecked, hence the get check: check rows 0 and 2, then uncheck 2, and the keys are 0
        // and 2 but only row 0's id is added.
        SparseBooleanArray array = listView.getCheckedItemPositions();
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            if (array.get(array.keyAt(i))) {
                ids.add(Session.emergencyContactsResponseXML.groups[array.keyAt(i)].id);
            }
        }
        // onStop runs each time the fragment stops, including after OK dismisses the dialog, so
        // the listener gets the current selection on every stop.
        onGroupsChecked.groupsPickedUp(ids);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface OnGroupsChecked {
        void groupsPickedUp(ArrayList<String> ids);
    }

    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Session.emergencyContactsResponseXML.groups.length;
        }

        @Override
        public OneGroupResponseXML getItem(int position) {
            return Session.emergencyContactsResponseXML.groups[position];
        }

        @Override
        public long getItemId(int position) {
            // Parses the group id as a number; a non-numeric id throws NumberFormatException.
            return Long.valueOf(getItem(position).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.groups_list_item, parent, false);
            ((CheckedTextView) convertView).setText(getItem(position).name);

            // an initial id checks its row once; the list keeps the check from then on
            if (ids.remove(getItem(position).id)) {
                listView.setItemChecked(position, true);
            }

            return convertView;
        }
    }
}
