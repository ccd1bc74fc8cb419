/*
 * Shows the shared sort and filter options in a full-screen, transparent, title-less dialog. Its
 * list comes from a SortFilterAdapter built on SortFilter.getInstance, with every group expanded.
 * Each change the adapter reports reaches onChanged, which asks the target fragment to log filter
 * analytics only when that target is an AdrReportFragment. A tap on the overlay background closes
 * the dialog.
 */
package com.valronor.elseviercp.ui.adr;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.SortFilterAdapter;
import com.valronor.elseviercp.pojo.adr.SortFilter;

public class ReportFiltersFragment extends DialogFragment
        implements SortFilterAdapter.SortFilterListener {

    @Override
    public void onChanged() {
        // A target of any other type, or no target at all, gets no call.
        if (getTargetFragment() != null && getTargetFragment() instanceof AdrReportFragment) {
            ((AdrReportFragment) this.getTargetFragment()).trackFilterAnalytics();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // hack to set fullscreen
        RelativeLayout contentView = new RelativeLayout(getActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog d = new Dialog(getActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(contentView);
        // The transparent background, plus a MATCH_PARENT window layout set after the content
        // view, lets the dialog fill the screen.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the superclass's view when it returns one, otherwise inflates the filters layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.adr_report_filters_fragment, container, false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView expView = (ExpandableListView) view.findViewById(R.id.sort_filters_listview);
        // The adapter reports changes back to this dialog, and is told whether filters are
        // currently set.
        SortFilterAdapter adapter = new SortFilterAdapter(getActivity(), this, SortFilter.getInstance(getActivity())
                .hasFilters());
        expView.setAdapter(adapter);
        expView.setOnChildClickListener(adapter);
        expView.setOnGroupClickListener(adapter);
        // Expands every group so that all options show without tapping the headers.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expView.expandGroup(i);
        }
        view.findViewById(R.id.adr_report_filters_overlay_background_view).setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
