/*
 * Keeps the shared sort and filter choices for a list screen in one lazily created instance, with
 * option titles read from string resources. The sort list holds five choices and starts on
 * frequency. There are three filter groups: incidence, severity and onset. Each group begins with
 * a header row, then an "All" row that is selected by default, then value rows that carry query
 * parameters. FilterAllOptions joins the three groups into one flat index space, and its
 * getSelected reports only real filters. Resetting replaces the lists with new objects, so
 * references held elsewhere keep pointing at the old selections.
 */
package com.valronor.elseviercp.pojo.adr;

import android.content.Context;

import com.valronor.elseviercp.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SortFilter implements Serializable {

    // Child rows are selectable values and header rows are group titles; isFilter only ever counts
    // child rows.
    public static final int FILTER_VIEW_TYPE_CHILD = 0;
    public static final int FILTER_VIEW_TYPE_HEADER = 1;

    // Created on the first getInstance call and kept for the life of the process.
    private static SortFilter sortFilter;

    public SortOptions sortOptions;
    public FilterAllOptions allFilterOptions;

    // Private, so getInstance is the only way to get an instance; reset builds every list at once.
    private SortFilter(Context context) {
        reset(context);
    }

    // Only the first caller's Context is used to build titles; later Contexts are ignored until
    // reset, resetSort or resetFilters is called with a new one.
    public static SortFilter getInstance(Context context) {
        if (sortFilter == null) {
            sortFilter = new SortFilter(context);
        }
        return sortFilter;
    }

    // Freshly reset groups all sit on "All", so this is false; selecting "Moderate" in severity
    // makes the list hold one element and this becomes true.
    public boolean hasFilters() {
        return allFilterOptions.getSelected().size() > 0;
    }

    // Sort and filters are independent, so the order of these two calls does not matter.
    public void reset(Context context) {
        resetSort(context);
        resetFilters(context);
    }

    // Group order here (incidence, severity, onset) fixes the flat index order used by
    // FilterAllOptions.get.
    public void resetFilters(Context context) {
        allFilterOptions = new FilterAllOptions();
        allFilterOptions.setFilterOptions(
                new FilterIncidenceOptions(context),
                new FilterSeverityOptions(context),
                new FilterOnsetOptions(context)
        );
    }

    // Builds a new list with frequency preselected, dropping the previous sort choice.
    public void resetSort(Context context) {
        sortOptions = new SortOptions(context);
    }

    // Non-static inner class, so each option holds an implicit reference to its SortFilter, and
    // serializing an option also serializes that outer instance.
    public class BaseSortFilterOption implements Serializable {
        /**
         * The "All" row is recognised by this exact title string, not by its position or a flag.
         */
        public static final String ALL_CHILD_TITLE = "All";

        private String mTitle;
        private String mQueryParameter;
        private boolean mSelected;
        private int mViewType = FILTER_VIEW_TYPE_CHILD;

        /**
         * The query parameter defaults to the title, so options built with only a title send their
         * visible text as the parameter.
         */
        public BaseSortFilterOption(String title) {
            mTitle = title;
            mQueryParameter = title;
            mSelected = false;
        }

        /**
         * Chains to the one-argument constructor first, then replaces the title-based default
         * parameter.
         */
        public BaseSortFilterOption(String title, String queryParameter) {
            this(title);
            mQueryParameter = queryParameter;
        }

        public String getQueryParameter() {
            return mQueryParameter;
        }

        public String getTitle() {
            return mTitle;
        }

        public int getViewType() {
            return mViewType;
        }

        /**
         * A selected "Rare" child gives true. A selected "All" row or a header row gives false, so
         * neither counts as a filter.
         */
        public boolean isFilter() {
            return mViewType == FILTER_VIEW_TYPE_CHILD && isSelected() &&
                    !ALL_CHILD_TITLE.equals(getTitle());
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public void setViewType(int viewType) {
            mViewType = viewType;
        }

    }

    // Adds a short title for compact display next to the full sort title.
    public class SortSortFilterOption extends BaseSortFilterOption implements Serializable {

        private String mShortTitle;

        public SortSortFilterOption(String title, String shortTitle) {
            super(title);
            mShortTitle = shortTitle;
        }

        public String getShortTitle() {
            return mShortTitle;
        }
    }

    // The five choices are added in this order: frequency, name, severity, incidence, onset.
    // setSelected indexes follow this order.
    public class SortOptions extends ArrayList<SortSortFilterOption> implements Serializable {

        public SortOptions(Context context) {
            SortSortFilterOption freq = new SortSortFilterOption(
                    context.getString(R.string.adr_sort_frequency),
                    context.getString(R.string.adr_sort_frequency_short));
            freq.setSelected(true);
            add(freq);
            add(new SortSortFilterOption(
                    context.getString(R.string.adr_sort_name),
                    context.getString(R.string.adr_sort_name_short)));
            add(new SortSortFilterOption(
                    context.getString(R.string.adr_sort_severity),
                    context.getString(R.string.adr_sort_severity_short)));
            add(new SortSortFilterOption(
                    context.getString(R.string.adr_sort_incidence),
                    context.getString(R.string.adr_sort_incidence_short)));
            add(new SortSortFilterOption(
                    context.getString(R.string.adr_sort_onset),
                    context.getString(R.string.adr_sort_onset_short)));
        }

        /**
         * If nothing is selected, the first option is marked selected as a side effect and
         * returned. Null is returned only for an empty list.
         */
        public SortSortFilterOption getSelected() {
            for (SortSortFilterOption option : this) {
                if (option.isSelected()) {
                    return option;
                }
            }
            if (size() > 0) {
                SortSortFilterOption option = get(0);
                option.setSelected(true);
                return option;
            }
            return null;
        }

        /**
         * Leaves only the option at index selected and clears every other. An index past the end
         * clears all options and returns false.
         */
        public boolean setSelected(int index) {
            for (SortSortFilterOption option : this) {
                option.setSelected(indexOf(option) == index);
            }
            return size() > index;
        }

    }

    // One incidence value row, or that group's header or "All" row.
    public class FilterIncidenceSortFilterOption extends
            BaseSortFilterOption implements Serializable {

        public FilterIncidenceSortFilterOption(String title) {
            super(title);
        }

        public FilterIncidenceSortFilterOption(String title, String queryParameter) {
            super(title, queryParameter);
        }

    }

    public class FilterIncidenceOptions extends
            ArrayList<FilterIncidenceSortFilterOption> implements Serializable {

        /**
         * The resulting layout is: index 0 header, 1 "All", 2 to 5 Common, Infrequent, Rare and
         * Unknown, each with a fixed query parameter.
         */
        public FilterIncidenceOptions(Context context) {
            // Header
            FilterIncidenceSortFilterOption header = new FilterIncidenceSortFilterOption(
                    context.getString(R.string.adr_filter_incidence));
            // The header view type keeps this row out of isFilter even if it gets selected.
            header.setViewType(FILTER_VIEW_TYPE_HEADER);
            add(header);

            // All (no filter)
            FilterIncidenceSortFilterOption all = new FilterIncidenceSortFilterOption(
                    FilterIncidenceSortFilterOption.ALL_CHILD_TITLE);
            // Starting on "All" means the group adds no filter until the user picks a value.
            all.setSelected(true);
            add(all);

            // Items
            add(new FilterIncidenceSortFilterOption(
                    context.getString(R.string.adr_filter_incidence_common_title),
                    "Common"));
            add(new FilterIncidenceSortFilterOption(
                    context.getString(R.string.adr_filter_incidence_infrequent_title),
                    "Infrequent"));
            add(new FilterIncidenceSortFilterOption(
                    context.getString(R.string.adr_filter_incidence_rare_title),
                    "Rare"));
            add(new FilterIncidenceSortFilterOption(
                    context.getString(R.string.adr_filter_incidence_unknown_title),
                    "Unknown"));
        }

        /**
         * In this group index 0 is the header, so the fallback marks the header selected, which
         * isFilter still rejects.
         */
        public FilterIncidenceSortFilterOption getSelected() {
            for (FilterIncidenceSortFilterOption option : this) {
                if (option.isSelected()) {
                    return option;
                }
            }
            if (size() > 0) {
                FilterIncidenceSortFilterOption option = get(0);
                option.setSelected(true);
                return option;
            }
            return null;
        }

        /**
         * The index counts the header and "All" rows, so choosing "Common" means passing 2.
         */
        public boolean setSelected(int index) {
            for (FilterIncidenceSortFilterOption option : this) {
                option.setSelected(indexOf(option) == index);
            }
            return size() > index;
        }

    }

    public class FilterSeveritySortFilterOption extends
            BaseSortFilterOption implements Serializable {

        public FilterSeveritySortFilterOption(String title) {
            super(title);
        }

        public FilterSeveritySortFilterOption(String title, String queryParameter) {
            super(title, queryParameter);
        }

    }

    // Severity group, laid out like the incidence group but with three value rows.
    public class FilterSeverityOptions extends
            ArrayList<FilterSeveritySortFilterOption> implements Serializable {

        /**
         * Severe, moderate and mild send the query parameters "3", "2" and "1".
         */
        public FilterSeverityOptions(Context context) {
            // Header
            FilterSeveritySortFilterOption header = new FilterSeveritySortFilterOption(
                    context.getString(R.string.adr_filter_severity));
            header.setViewType(FILTER_VIEW_TYPE_HEADER);
            add(header);

            // All (no filter)
            FilterSeveritySortFilterOption all = new FilterSeveritySortFilterOption(
                    FilterSeveritySortFilterOption.ALL_CHILD_TITLE);
            all.setSelected(true);
            add(all);

            // Items
            add(new FilterSeveritySortFilterOption(
                    context.getString(R.string.adr_filter_severity_severe),
                    "3"));
            add(new FilterSeveritySortFilterOption(
                    context.getString(R.string.adr_filter_severity_moderate),
                    "2"));
            add(new FilterSeveritySortFilterOption(
                    context.getString(R.string.adr_filter_severity_mild),
                    "1"));
        }

        /**
         * Same fallback as the other groups: the header at index 0 is selected when nothing else
         * is.
         */
        public FilterSeveritySortFilterOption getSelected() {
            for (FilterSeveritySortFilterOption option : this) {
                if (option.isSelected()) {
                    return option;
                }
            }
            if (size() > 0) {
                FilterSeveritySortFilterOption option = get(0);
                option.setSelected(true);
                return option;
            }
            return null;
        }

        /**
         * Index 2 is "Severe"; index 1 returns the group to "All".
         */
        public boolean setSelected(int index) {
            for (FilterSeveritySortFilterOption option : this) {
                option.setSelected(indexOf(option) == index);
            }
            return size() > index;
        }

    }

    // Offers only the title constructor, so the query parameter always equals the localized title.
    public class FilterOnsetSortFilterOption extends BaseSortFilterOption implements Serializable {

        public FilterOnsetSortFilterOption(String title) {
            super(title);
        }

    }

    public class FilterOnsetOptions extends
            ArrayList<FilterOnsetSortFilterOption> implements Serializable {

        /**
         * Layout: header, "All", then rapid, early and delayed, whose query parameters are their
         * resource texts.
         */
        public FilterOnsetOptions(Context context) {
            // Header
            FilterOnsetSortFilterOption header = new FilterOnsetSortFilterOption(
                    context.getString(R.string.adr_filter_onset));
            header.setViewType(FILTER_VIEW_TYPE_HEADER);
            add(header);

            // All (no filter)
            FilterOnsetSortFilterOption all = new FilterOnsetSortFilterOption(
                    FilterOnsetSortFilterOption.ALL_CHILD_TITLE);
            all.setSelected(true);
            add(all);

            // Items
            add(new FilterOnsetSortFilterOption(
                    context.getString(R.string.adr_filter_onset_rapid)));
            add(new FilterOnsetSortFilterOption(
                    context.getString(R.string.adr_filter_onset_early)));
            add(new FilterOnsetSortFilterOption(
                    context.getString(R.string.adr_filter_onset_delayed)));
        }

        /**
         * The fallback selects the header row, as in the other groups.
         */
        public FilterOnsetSortFilterOption getSelected() {
            for (FilterOnsetSortFilterOption option : this) {
                if (option.isSelected()) {
                    return option;
                }
            }
            if (size() > 0) {
                FilterOnsetSortFilterOption option = get(0);
                option.setSelected(true);
                return option;
            }
            return null;
        }

        /**
         * An index of 5 or more clears every row in this five-row group and returns false.
         */
        public boolean setSelected(int index) {
            for (FilterOnsetSortFilterOption option : this) {
                option.setSelected(indexOf(option) == index);
            }
            return size() > index;
        }

    }

    // Combines the three filter groups so they can be read as one sequence of header and child
    // rows.
    public class FilterAllOptions implements Serializable {

        public FilterIncidenceOptions filterIncidenceOptions;
        public FilterSeverityOptions filterSeverityOptions;
        public FilterOnsetOptions filterOnsetOptions;

        public void setFilterOptions(FilterIncidenceOptions incidenceOptions,
                                     FilterSeverityOptions severityOptions,
                                     FilterOnsetOptions onsetOptions) {
            filterIncidenceOptions = incidenceOptions;
            filterSeverityOptions = severityOptions;
            filterOnsetOptions = onsetOptions;
        }

        /**
         * Null groups count as zero. After resetFilters the total is 6 + 5 + 5 = 16.
         */
        public int size() {
            int size = 0;
            if (filterIncidenceOptions != null) {
                size += filterIncidenceOptions.size();
            }
            if (filterSeverityOptions != null) {
                size += filterSeverityOptions.size();
            }
            if (filterOnsetOptions != null) {
                size += filterOnsetOptions.size();
            }
            return size;
        }

        /**
         * Walks the groups in order, subtracting each size. For example, index 7 is not below 6,
         * so 7 − 6 = 1, which is severity's "All" row. Index 16 returns null. Unlike size, this
         * dereferences every group it reaches without a null check.
         */
        public BaseSortFilterOption get(int index) {
            if (index < filterIncidenceOptions.size()) {
                return filterIncidenceOptions.get(index);
            }
            index -= filterIncidenceOptions.size();
            if (index < filterSeverityOptions.size()) {
                return filterSeverityOptions.get(index);
            }
            index -= filterSeverityOptions.size();
            if (index < filterOnsetOptions.size()) {
                return filterOnsetOptions.get(index);
            }
            return null;
        }

        /**
         * Returns at most one option per group, in the order incidence, severity, onset, and skips
         * groups that are on "All".
         */
        public List<BaseSortFilterOption> getSelected() {
            List<BaseSortFilterOption> options = new ArrayList<>();
            BaseSortFilterOption option = getSelected(filterIncidenceOptions);
            if (option != null) {
                options.add(option);
            }
            option = getSelected(filterSeverityOptions);
            if (option != null) {
                options.add(option);
            }
            option = getSelected(filterOnsetOptions);
            if (option != null) {
                options.add(option);
            }
            return options;
        }

        /**
         * Will return null if none is selected
         *
         * @param baseSortFilterOptions The options (sub-classes of BaseSortFilterOption)
         *                                    Filter Values to check for isSelected
         * @return BaseSortFilterOption if selected
         * null if none are selected
         */
        private BaseSortFilterOption getSelected(List<? extends BaseSortFilterOption> baseSortFilterOptions) {
            // Returns the first matching row, so if several rows in a group were selected
            // directly, the earliest wins.
            for (BaseSortFilterOption option : baseSortFilterOptions) {
                if (option.isSelected() && option.isFilter()) {
                    return option;
                }
            }
            return null;
        }
    }

}
