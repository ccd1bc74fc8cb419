/*
 * Hosts a monograph's sections: a right-hand drawer lists menu entries, and the chosen section is
 * shown as a child fragment in the subfragment container. Creating the view starts a background
 * query for every Monograph row sharing the argument monograph's CpNum. Its callback stores those
 * rows, builds the drawer menu through setupMenu, then opens either the requested menu entry or a
 * product detail. Menu clicks, tab changes and findMonographByType all go through openMenuEntry,
 * replaceFragment and the adapter's selection, so the highlighted row follows the shown section.
 * The drawer, list and menu adapter are shared fields that exist only after the load callback has
 * run setupMenu.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MonographContainerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * List adapter for the drawer that tracks one selected entry by its id and colors that row.
     * Being an inner class, it reads the fragment's current monograph when it is built.
     */
    public class SideMenuAdapter extends ArrayAdapter<MonoMenuEntry> {

        Context context;
        /**
         * Id of the highlighted entry, or null when none is highlighted. setupMenu reads it from
         * the old adapter to carry the selection over to a rebuilt one.
         */
        public String selectedItemId;
        String monographType;

        /**
         * ArrayAdapter shows the list it is given, so removing from entries in the callback
         * removes the row itself. The query runs once per adapter, so every setupMenu call repeats
         * it.
         */
        public SideMenuAdapter(Context context, int textViewResourceID, final List<MonoMenuEntry> entries, String monographType) {
            super(context, textViewResourceID, entries);
            this.context = context;
            this.monographType = monographType;

            // drop the IV compatibility entry when the monograph has no agents
            IvCompatibilityAgentsFragment.CompatibilityQueryTask statementTask = new IvCompatibilityAgentsFragment.CompatibilityQueryTask(getActivity(), 0,
                    "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
                @Override
                public void onQueryResult(int queryId, Cursor c) {
                    // With no rows, the first entry with id 16 is dropped; 16 is the id
                    // openMenuEntry opens as IvCompatibilityAgentsFragment. Entry ids must be
                    // numeric, or Integer.valueOf throws.
                    if (c.getCount() == 0) {
                        for (final Iterator<MonoMenuEntry> iterator = entries.iterator(); iterator.hasNext();) {
                            MonoMenuEntry entry = iterator.next();
                            if (16 == Integer.valueOf(entry.menuItemId)) {
                                iterator.remove();
                                break;
                            }
                        }
                        // Refreshes the list so the drawer stops showing the removed row.
                        notifyDataSetChanged();
                    }
                }
                @Override
                public boolean isStale() {
                    // it's not - if we hit this case, then we're good.
                    return false;
                }
            });
            statementTask.setSkipProgress(true);
            // Queries with the CpNum of the fragment's monograph as it is when this adapter is
            // built.
            statementTask.runQuery(monograph.CpNum);
        }

        /**
         * Linear search comparing ids without case. It returns -1 when nothing matches, including
         * when selectedItemId is null, since equalsIgnoreCase(null) is false; onItemClick then
         * treats any click as a new choice.
         */
        public int getSelectedPosition() {
            for (int i = 0; i < getCount(); i ++) {
                MonoMenuEntry entry = getItem(i);
                if (entry.menuItemId.equalsIgnoreCase(selectedItemId)) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Stores the id rather than the position, so the highlight stays on the same entry if rows
         * are removed later, e.g. after the id 16 row is dropped.
         */
        public void setSelectedPosition(int position) {
            MonoMenuEntry entry = getItem(position);
            selectedItemId = entry.menuItemId;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.monograph_side_menu_item, null);

            MonoMenuEntry entry = getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.monograph_side_menu_item_text);
            textView.setText(entry.menuItemDescription);

            View border = view.findViewById(R.id.monograph_side_menu_item_selected_border);

            if (entry.menuItemId.equalsIgnoreCase(selectedItemId)) {
                if (monographType.equals("0")) {
                    textView.setTextColor(context.getResources().getColor(R.color.els_orange));
                    border.setBackgroundColor(context.getResources().getColor(R.color.els_orange));

                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.els_blue));
                    border.setBackgroundColor(context.getResources().getColor(R.color.els_blue));
                }
            }
            else {
                textView.setTextColor(context.getResources().getColor(R.color.side_menu_unselected_text));
                border.setBackgroundColor(context.getResources().getColor(R.color.side_menu_background));
            }

            return view;
        }

        /**
         * Selects the first entry whose numeric id equals menuItemType; e.g. 4 selects the row
         * with id "4", and -1 selects the overview. With no match, the previous selection stays.
         */
        public void selectByType(int menuItemType) {
            for (int i = 0; i < getCount(); i ++) {
                MonoMenuEntry entry = getItem(i);
                int typeForItem = Integer.parseInt(entry.menuItemId);

                if (menuItemType == typeForItem) {
                    setSelectedPosition(i);
                    return;
                }
            }
        }
    }

    /**
     * Fully qualified class name, usable as a fragment tag.
     */
    public static final String TAG = MonographContainerFragment.class.getName();

    /**
     * Looked up in setupMenu, so it stays null until the first load callback runs it.
     */
    private DrawerLayout drawerLayout;
    private ListView menuListView;
    /**
     * Kept so onPause can cancel the query while it runs.
     */
    private DatabaseQueryTask loadTask;

    /**
     * Menu entries for all monograph types, taken from the arguments; setupMenu filters them for
     * the current type.
     */
    private ArrayList<MonoMenuEntry> menuItems;
    /**
     * The monograph being shown; findMonographByType can switch it to another loaded row.
     */
    private Monograph monograph;
    /**
     * Rows sharing the shown monograph's CpNum. It stays null until the load callback fills it,
     * and onCreateView uses that to decide whether to load.
     */
    private ArrayList<Monograph> monographs;

    /**
     * Reads the arguments and starts the monograph query. MONOGRAPH_KEY must be present, since
     * building the SQL reads monograph.CpNum. A missing MENU_ITEMS_KEY gives an empty list,
     * leaving a menu with only the overview entry.
     */
    private void loadData() {
        Bundle args = getArguments();

        if (args != null && args.containsKey("MENU_ITEMS_KEY")) {
            menuItems = (ArrayList<MonoMenuEntry>)args.getSerializable("MENU_ITEMS_KEY");
        } else {
            menuItems = new ArrayList<>();
        }

        if (args != null && args.containsKey("MONOGRAPH_KEY")) {
            monograph = (Monograph) args.getSerializable("MONOGRAPH_KEY");
        }
        MonoMenuEntry menuEntry = null;
        if (args != null && args.containsKey("SELECTED_MENU_ITEM_KEY")) {
            menuEntry = (MonoMenuEntry) args.getSerializable("SELECTED_MENU_ITEM_KEY");
        }

        String sql = "SELECT * FROM Monograph WHERE CpNum = " + monograph.CpNum;
        // Copied to a final local so the anonymous callback can read it after this method returns.
        final MonoMenuEntry selectedMenuEntry = menuEntry;

        loadTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
            @Override
            public void onQueryResult(int queryId, Cursor c) {
                // A new list replaces any earlier one, so a repeated load does not duplicate rows.
                monographs = new ArrayList<>();

                while (c.moveToNext()) {
                    Monograph loadedMonograph = new Monograph(c);
                    monographs.add(loadedMonograph);
                }

                // setup the menu.
                setupMenu(getView());

                Bundle args = getArguments();

                // load the selected menu item
                if (selectedMenuEntry != null && !args.containsKey("SELECTED_PRODUCT_DETAIL_KEY")) {
                    // The selected entry opens with no back stack entry, so it becomes the base
                    // section. A product detail in the arguments takes precedence over it.
                    openMenuEntry(selectedMenuEntry, false);
                } else if (args != null && args.containsKey("SELECTED_PRODUCT_DETAIL_KEY")){
                    // On the product detail path, the title bar and action bar take dark orange
                    // for type "0" and dark blue otherwise. The subtitle indexes
                    // monographTypeToString by the parsed type, e.g. "1" gives index 1.
                    View titleBar = getView().findViewById(R.id.monograph_title_bar);

                    if (titleBar != null) {
                        titleBar.setBackgroundColor(monograph.MonographType.equals("0") ? getActivity().getResources().getColor(R.color.els_orange_dark) : getActivity().getResources().getColor(R.color.els_blue_dark));
                        TextView monographTitle = (TextView) titleBar.findViewById(R.id.monograph_title_bar_monograph_name);
                        monographTitle.setText(MonographContainerFragment.this.monograph.Name);
                        TextView monographSubTitle = (TextView) titleBar.findViewById(R.id.monograph_title_bar_monograph_type);
                        monographSubTitle.setText(Monograph.monographTypeToString[Integer.parseInt(MonographContainerFragment.this.monograph.MonographType)]);

                        getActionBar().setBackgroundDrawable(new ColorDrawable(monograph.MonographType.equals("0") ? getActivity().getResources().getColor(R.color.els_orange_dark) : getActivity().getResources().getColor(R.color.els_blue_dark)));
                    }

                    Product product = (Product)args.getSerializable("SELECTED_PRODUCT_DETAIL_KEY");

                    FragmentManager fm = getChildFragmentManager();
                    // A detail fragment found by tag is reused with its own arguments; only a
                    // newly instantiated one gets the product under "ProductKey".
                    // ProductDetailFragment.TAG is passed to instantiate as the class name.
                    Fragment detail = fm.findFragmentByTag(ProductDetailFragment.TAG);

                    if (detail == null) {
                        detail = Fragment.instantiate(getActivity(), ProductDetailFragment.TAG);

                        Bundle detailBundle = new Bundle();
                        detailBundle.putSerializable("ProductKey", product);
                        detail.setArguments(detailBundle);
                    }

                    // The detail is removed in one transaction, then placed in the container by
                    // replace in another; neither adds a back stack entry.
                    removeFragment(fm, detail);
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.subfragment_container, detail, ProductDetailFragment.TAG);
                    transaction.commit();
                }
            }

            @Override
            public boolean isStale() {
                return getView() == null;
            }
        });

        // Runs on the shared thread pool, so it need not wait behind other AsyncTasks on the
        // serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sql);
    }

    /**
     * Returns the current monograph at once when its type matches. Otherwise it switches to the
     * first loaded row of that type, or keeps the current one if none matches or nothing is loaded
     * yet. It then rebuilds the menu so its entries and colors follow the result.
     */
    public Monograph findMonographByType(String monographType) {
        // check current monograph
        if (this.monograph.MonographType.equals(monographType)) {
            return this.monograph;
        }

        if (this.monographs != null) {
            for (Monograph monograph: this.monographs) {
                if (monograph.MonographType.equals(monographType)) {
                    this.monograph = monograph;
                    break;
                }
            }
        }

        setupMenu(getView());

        return this.monograph;
    }

    @Override
    public void onBackPressed() {
        // check to see if there's content to go back to.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().getFragments();

            getChildFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Requires setupMenu to have run, since menuListView is null before that.
     */
    public SideMenuAdapter getMenuAdapter() {
        return (SideMenuAdapter) menuListView.getAdapter();
    }

    @Override
    protected void configureActionBar(ActionBar actionBar) {

    }

    /**
     * True only after the load has returned two or more rows for the CpNum.
     */
    public boolean hasMultipleMonographs() {
        return this.monographs != null && this.monographs.size() > 1;
    }

    public Monograph getMonograph() {
        return this.monograph;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.monograph_container_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        getChildFragmentManager().getFragments();

        if (v == null) {
            v = inflater.inflate(R.layout.monograph_subsections_container_fragment, container, false);
        }

        // load data. A view rebuilt on return keeps the sections of the child manager, so the
        // data is loaded again only when no load has finished yet.
        if (monographs == null) {
            loadData();
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SideMenuAdapter adapter = (SideMenuAdapter) parent.getAdapter();

        // check to see if we've selected the same item here.
        if (adapter.getSelectedPosition() != position) {
            FragmentManager fm = getChildFragmentManager();

            // check current fragments
            fm.getFragments();
            fm.popBackStackImmediate("innerFragmenTransactionTag", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            MonoMenuEntry menuItem = adapter.getItem(position);

            openMenuEntry(menuItem, false);
            fm.getFragments();
        }

        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer exists once setupMenu has run on the loaded monograph rows.
        if (drawerLayout == null) {
            return super.onOptionsItemSelected(item);
        }
        item.getItemId();
        // The show-menu item toggles the right drawer, logs an open or close event with the
        // monograph type and CpNum, and consumes the item.
        if (R.id.action_show_menu == item.getItemId()) {

            if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
                eventBuilder.setCategory(getString(R.string.ga_category_monographs))
                        .setAction(getString(R.string.ga_action_toggleTOC))
                        .setLabel(getString(R.string.ga_label_close))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), this.monograph.MonographType)
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), this.monograph.CpNum);

                AnalyticsTracker.sendEvent(getActivity(), eventBuilder);

                drawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
                eventBuilder.setCategory(getString(R.string.ga_category_monographs))
                        .setAction(getString(R.string.ga_action_toggleTOC))
                        .setLabel(getString(R.string.ga_label_open))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), this.monograph.MonographType)
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), this.monograph.CpNum);

                AnalyticsTracker.sendEvent(getActivity(), eventBuilder);


                drawerLayout.openDrawer(Gravity.RIGHT);
            }

            return true;
        } else {
            // Any other item logs a close event and closes the drawer before the default handling.
            HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
            eventBuilder.setCategory(getString(R.string.ga_category_monographs))
                    .setAction(getString(R.string.ga_action_toggleTOC))
                    .setLabel(getString(R.string.ga_label_close))
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), this.monograph.MonographType)
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), this.monograph.CpNum);

            AnalyticsTracker.sendEvent(getActivity(), eventBuilder);

            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // attempt to cancel pending data task here.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        setHasOptionsMenu(true);

        super.onResume();
    }

    /**
     * tabPosition is matched against menu entry ids, not list indexes.
     */
    public void selectAdapterPosition(int tabPosition) {
        // select the appropriate position in the menu for this tab
        getMenuAdapter().selectByType(tabPosition);
    }

    /**
     * Removes the fragment in its own transaction, without a back stack entry.
     */
    private void removeFragment(FragmentManager fragmentManager, Fragment f) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(f);
        ft.commit();
    }

    /**
     * Sends a section-selected event, then picks the section fragment from the numeric entry id.
     * An unknown id leaves frag null, so the event is sent but nothing is shown. Some sections get
     * the monograph under MONOGRAPH_KEY; the rest get an empty bundle.
     */
    public void openMenuEntry(MonoMenuEntry menuEntry, boolean allowBackNavigation) {
        if (this.monograph == null || menuEntry == null) {
            return;
        }

        HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
        eventBuilder.setCategory(getString(R.string.ga_category_monographs))
                .setAction(getString(R.string.ga_action_selectTOCMenu))
                .setLabel(menuEntry.menuItemDescription)
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographType), this.monograph.MonographType)
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), this.monograph.CpNum);

        AnalyticsTracker.sendEvent(getActivity(), eventBuilder);

        MonographTypeFragment frag = null;
        Bundle args = new Bundle();

        switch (Integer.valueOf(menuEntry.menuItemId)) {
            case -1:
                frag = new MonographOverviewFragment();
                break;
            case 3:
                frag = new PharmacokineticsListFragment();
                break;
            case 4:
                frag = new DosingGuidelinesFragment();
                break;
            case 5:
                frag = new AdministrationListFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 24:
                frag = new HowSuppliedListFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 6:
                frag = new ContraindicationsFragment();
                break;
            case 8:
                frag = new MonographInteractionsFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 9:
                frag = new MonographAdverseReactionsFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 2:
                frag = new MonographMechanismFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 7:
                frag = new PregnancyBreastfeedingFragment();
                args.putSerializable("MONOGRAPH_KEY", this.monograph);
                break;
            case 16:
                frag = new IvCompatibilityAgentsFragment();
                // Tells the IV section whether it is the base section, that is, opened without
                // back navigation.
                args.putBoolean("IS_FIRST_SECTION_KEY", !allowBackNavigation);
                break;
        }

        replaceFragment(frag, args, allowBackNavigation);
    }

    /**
     * Arguments are set before the transaction. With allowBackNavigation, the replace is stacked
     * under the inner tag so back returns to the previous section; otherwise the previous section
     * is discarded.
     */
    public void replaceFragment(Fragment frag, Bundle args, boolean allowBackNavigation){
        if (frag == null) {
            return;
        }

        // The section lives in this fragment's child manager and finds this fragment as its parent.
        if (args != null) {
            frag.setArguments(args);
        }

        FragmentManager fm = getChildFragmentManager();
        fm.getFragments();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.subfragment_container, frag);
        if (allowBackNavigation) {
            ft.addToBackStack("innerFragmenTransactionTag");
        }

        // set menu selection
        if (frag instanceof MonographFragment) {
            selectAdapterPosition(((MonographFragment) frag).getTabPosition());
        }

        ft.commit();

        fm.getFragments();
    }

    /**
     * Does nothing without a view. The list starts with the overview entry (id -1), then the
     * argument entries for the current type, each placed in the slot menuOrder gives its id. List
     * order therefore follows menuOrder, not argument order: entries in slots 2 and 0 appear as
     * slot 0 then slot 2, and empty slots are skipped.
     */
    private void setupMenu(View v) {
        if (v == null) {
            return;
        }

        drawerLayout = (DrawerLayout) v.findViewById(R.id.monograph_container_drawer_layout);
        menuListView = (ListView) v.findViewById(R.id.monograph_menu_listview);

        View rightDrawer = getView().findViewById(R.id.monograph_container_right_drawer);
        View rightDrawerSideBorder = getView().findViewById(R.id.monograph_side_menu_side_border);
        // The drawer and its side border take orange for type "0" and blue otherwise.
        int colorId = monograph.MonographType.equals("0") ?getActivity().getResources().getColor(R.color.els_orange) : getActivity().getResources().getColor(R.color.els_blue);
        rightDrawer.setBackgroundColor(colorId);
        rightDrawerSideBorder.setBackgroundColor(colorId);

        ArrayList<MonoMenuEntry> entries = new ArrayList<>();

        // construct overview entry manually so there's no NULL.
        MonoMenuEntry overview = new MonoMenuEntry();
        overview.menuItemId = Integer.toString(-1);
        overview.menuItemDescription = getString(R.string.monograph_overview_label);
        entries.add(overview);

        // Every kept entry's id must have a slot in menuOrder; two entries sharing a slot leave
        // only the later one.
        MonoMenuEntry[] orderedEntries = new MonoMenuEntry[MonoMenuEntry.menuOrder.size()];
        for (final Iterator<MonoMenuEntry> iterator = menuItems.iterator(); iterator.hasNext();) {
            MonoMenuEntry entry = iterator.next();

            // only add entries that belong to this monograph type.
            if (this.monograph.MonographType.equals(entry.monographType)) {
                // do not add pregnancy or Breastfeeding if this is not a drug monograph
                if ((Integer.parseInt(entry.menuItemId) != 7) || this.monograph.MonographType.equals("0")) {
                    orderedEntries[MonoMenuEntry.menuOrder.get(entry.menuItemId)] = entry;
                }
            }
        }

        for (MonoMenuEntry orderedEntry : orderedEntries) {
            if (orderedEntry != null) {
                entries.add(orderedEntry);
            }
        }

        View titleContainer = v.findViewById(R.id.monograph_menu_titleview);

        if (monograph != null) {
            TextView monographName = (TextView) titleContainer.findViewById(R.id.monograph_menu_header_title_text);
            monographName.setText(monograph.Name);
            TextView monographSubTitle = (TextView) titleContainer.findViewById(R.id.monograph_menu_header_subtitle_text);
            // The subtitle joins the type label from monographTypeToString with the monograph
            // suffix.
            int monographType = Integer.parseInt(monograph.MonographType);
            monographSubTitle.setText(Monograph.monographTypeToString[monographType] + getString(R.string.monograph_monograph_suffix));
        }

        // The new adapter starts with no selection. The old adapter's selected id, when set, is
        // selected again in it, so a rebuild keeps the highlighted section.
        SideMenuAdapter adapter = new SideMenuAdapter(getActivity(), 0, entries, this.monograph.MonographType);

        ListAdapter currentAdapter = menuListView.getAdapter();
        if (currentAdapter != null && currentAdapter instanceof SideMenuAdapter) {
            String selectedItemId = ((SideMenuAdapter)currentAdapter).selectedItemId;
            if (selectedItemId != null) {
                adapter.selectByType(Integer.parseInt(selectedItemId));
            }
        }

        menuListView.setAdapter(adapter);
        // Clicks on menu rows go to this fragment's onItemClick.
        menuListView.setOnItemClickListener(this);
    }
}
