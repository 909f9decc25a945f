/*
 * Loads the panic report categories from the server and shows them as a three-column grid; tapping
 * one opens ReportActivity_ with that Report under "report_extra". Once the views are bound,
 * initViews builds the adapter over the reports list, shows a progress dialog and calls
 * getReports. getReports runs on a background thread, calls the REST API for Session.EVENT_ID and
 * hands the result to updateAdapter on the UI thread. The error handler is attached to the REST
 * client after injection, before any request is made.
 */
package com.mm.neopanicguard.neopg.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.ReportActivity_;
import com.mm.neopanicguard.neopg.adapter.ReportsAdapter;
import com.mm.neopanicguard.neopg.api.ServerApiAction;
import com.mm.neopanicguard.neopg.api.ServerApiErrorHandler;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.ShowErrorFragment;
import com.mm.neopanicguard.neopg.objects.Categories;
import com.mm.neopanicguard.neopg.objects.Report;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.rest.RestService;

/**
 * Fragment that show the panic report categories to the user.
 */
@EFragment(R.layout.fragment_reports)
public class ReportsFragment extends Fragment {

    @RestService
    ServerApiAction apiAction;

    @Bean
    ServerApiErrorHandler myErrorHandler;

    @ViewById(R.id.reports_list)
    RecyclerView reportsList;

    /**
     * Handed to the adapter at setup and refilled in place by updateAdapter before
     * notifyDataSetChanged.
     */
    private List<Report> reports = new ArrayList<Report>();

    private ReportsAdapter reportsAdapter;

    private ProgressDialog progressDialog;

    /**
     * The Report is put into the intent, so it must be a type that Intent.putExtra accepts,
     * Serializable or Parcelable.
     */
    private ReportsAdapter.OnReportClickListener clickListener= new ReportsAdapter.OnReportClickListener() {
        @Override
        public void onReportClick(Report report) {
            Intent intent = new Intent(getActivity(), ReportActivity_.class);
            intent.putExtra("report_extra", report);
            startActivity(intent);
        }
    };

    @AfterInject
    void setExceptionHandler() {
        // @AfterInject runs once the REST client is injected, before the views and so before
        // getReports, so each request goes through this error handler.
        apiAction.setRestErrorHandler(myErrorHandler);
    }

    @AfterViews
    void initViews() {
        // Declares that item changes do not change the list's own size, so RecyclerView can skip a
        // full relayout on updates.
        reportsList.setHasFixedSize(true);
        reportsList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        reportsAdapter = new ReportsAdapter(reports, clickListener);
        reportsList.setAdapter(reportsAdapter);
        // Indeterminate; it is dismissed once the request is answered, or with this view.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading),
                getString(R.string.please_wait), true);
        getReports();
    }

    @Background
    void getReports() {
        // Blocking network call, run off the main thread by @Background; the result, null or not,
        // is passed on to the UI thread.
        final Categories data = apiAction.getReports(Session.EVENT_ID);
        updateAdapter(data);
    }

    @UiThread
    void updateAdapter(Categories data){
        if (data == null) {
            // Null means no usable response: the dialog closes and, while the screen is shown, the
            // lost-connection error tells so. Opening the tab again asks again.
            hideProgressDialog();
            if (isResumed())
                ShowErrorFragment.newInstance(getString(R.string.lost_data_connection)).show(getFragmentManager(), "");
        } else {
            // Clearing first makes a repeated load replace the items rather than add to them.
            reports.clear();
            reports.addAll(data.report);
            // The icon base URL is set before notifyDataSetChanged so that rebound items use it.
            reportsAdapter.setBaseUrl(data.iconbaseURL);
            reportsAdapter.notifyDataSetChanged();
            hideProgressDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog goes with the view; initViews shows it again for a new view.
        hideProgressDialog();
    }

    protected void hideProgressDialog() {
        // Dismisses only a showing dialog and then forgets it, so later calls from updateAdapter
        // or onDestroyView do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
