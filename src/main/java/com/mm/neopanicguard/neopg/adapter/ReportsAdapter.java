package com.mm.neopanicguard.neopg.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.api.ApiRootUrl;
import com.mm.neopanicguard.neopg.objects.Report;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReportsAdapter extends RecyclerView.Adapter<ReportsAdapter.ViewHolder> {

    private List<Report> reports;
    private OnReportClickListener onReportClickListener;
    /**
     * An empty baseUrl means it has not been set. Rows are not filled until setBaseUrl gives a
     * non-empty value.
     */
    private String baseUrl = "";

    public interface OnReportClickListener {
        void onReportClick(Report report);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageReport;
        TextView textReport;

        ViewHolder(View v) {
            super(v);
            imageReport = (ImageView) v.findViewById(R.id.report_image);
            // The tint is applied once per holder and then reused for every report bound to it.
            imageReport.setColorFilter(v.getContext().getResources().getColor(R.color.reports_color));
            textReport = (TextView) v.findViewById(R.id.report_text);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the report matches the row's current binding.
            onReportClickListener.onReportClick(reports.get(getPosition()));
        }
    }

    public ReportsAdapter(List<Report> reports, OnReportClickListener clickListener) {
        this.reports = reports;
        this.onReportClickListener = clickListener;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReportsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_report, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ReportsAdapter.ViewHolder holder, int position) {
        if (!"".equalsIgnoreCase(baseUrl)) {
            final Report item = reports.get(position);
            // The image URL is "https:" + baseUrl + "/" + icon, so baseUrl must already start with
            // the two slashes that follow the scheme. With neopg.gateway.url set (a stand-in gateway),
            // its scheme and host replace the icon URL's, as for the gateway calls.
            Picasso.with(holder.imageReport.getContext()).load(ApiRootUrl.of(ApiRootUrl.GATEWAY, "https:" + baseUrl + "/" + item.icon)).into(holder.imageReport);
            holder.textReport.setText(item.title);
        }
    }

    // Return the size of reports (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return reports.size();
    }

}
