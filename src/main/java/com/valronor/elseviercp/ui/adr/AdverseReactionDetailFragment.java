/*
 * Presents one adverse reaction as the drug name and term, a table of severity, incidence and
 * onset rows, and an HTML description, with a button that opens the related monograph. Every query
 * is keyed by the same three fields of the reaction: cpNum, monographType and gsTermId.
 * ReactionInfoLoader runs its own joined query and fills the table. The description query and the
 * monograph query go through DatabaseQueryTask, which returns cursors to onQueryResult. The table
 * load starts in onCreateView and is cancelled in onDestroyView, while the two query tasks are
 * cancelled in onPause.
 */
package com.valronor.elseviercp.ui.adr;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.devspark.robototextview.widget.RobotoTextView;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.adr.AdverseReaction;
import com.valronor.elseviercp.pojo.adr.ReactionInfo;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one adverse reaction. The name and term come from the arguments, the
 * severity/incidence/onset table loads in the background, and the description loads on resume.
 * Query results return through onQueryResult, keyed by request id.
 */
public class AdverseReactionDetailFragment extends BaseFragment implements DatabaseQueryTask.DatabaseQueryCallback {
    /**
     * AdverseReactionDetailFragment_ViewBinding assigns these four views when onCreateView binds
     * and sets them back to null on unbind in onDestroyView. They are only usable between those
     * two calls.
     */
    TextView mMonographTextView;

    TableLayout mTableLayout;

    TextView mReactionTextView;

    TextView mDescriptionTextView;

    /**
     * These references are kept so onPause can cancel a query that is still running; onPause sets
     * each one to null after cancelling it.
     */
    private DatabaseQueryTask mDescriptionTask;
    private DatabaseQueryTask mMonographTask;

    /**
     * Set from the arguments in onCreateView. ReactionInfoLoader and onViewMonographClicked both
     * read this field, so they depend on onCreateView having run first.
     */
    private AdverseReaction mReaction;
    private ReactionInfoLoader mReactionInfoTask;
    private Unbinder mUnbinder;

    /**
     * Lives on the fragment rather than the view, so it survives view recreation. Once set,
     * onResume skips the description query.
     */
    private String mDescription;

    public static final String CLASS_NAME = AdverseReactionDetailFragment.class.getName();

    /**
     * Handles the result of request id 0. A null or empty cursor, or one without a Description
     * column, leaves any earlier description in place. The cursor is closed only when a row is
     * read.
     */
    private void showDescription(Cursor descriptionCursor){

        if(descriptionCursor != null){
            if(descriptionCursor.getCount() > 0){
                int descriptionColumnIndex = descriptionCursor.getColumnIndex("Description");

                if(descriptionColumnIndex >= 0){
                    descriptionCursor.moveToFirst();
                    mDescription = descriptionCursor.getString(descriptionCursor.getColumnIndex("Description"));
                    descriptionCursor.close();
                }
            }
        }

        // This branch runs even when the cursor yielded nothing, so a description cached from an
        // earlier load is shown again on a rebuilt view.
        if(mDescription != null){
            // Render superscripts in a smaller font
            Pattern p1, p2;
            // The tags are replaced literally. For example, "x<sup>2</sup>" becomes
            // "x<sup><small><small>2</small></small></sup>". A sup tag carrying attributes would
            // not match.
            p1 = Pattern.compile("<sup>");
            Matcher m1 = p1.matcher(mDescription);
            String txt = m1.replaceAll("<sup><small><small>");

            p2 = Pattern.compile("</sup>");
            Matcher m2 = p2.matcher(txt);
            txt = m2.replaceAll("</small></small></sup>");

            this.mDescriptionTextView.setText(Html.fromHtml(txt));
        }
    }

    /**
     * Precondition: the fragment's arguments hold a Serializable AdverseReaction under
     * "KEY_REACTION".
     */
    private AdverseReaction getReaction() {
        return (AdverseReaction) getArguments().getSerializable("KEY_REACTION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply the view; the adr layout is inflated here only when it returns
        // null.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.adr_detail_fragment, container, false);
        }

        // Binding has to come first, because it is what fills the view fields that the next lines
        // write to.
        mUnbinder = ButterKnife.bind(this, view);
        mReaction = getReaction();
        mMonographTextView.setText(mReaction.mName);
        mReactionTextView.setText(mReaction.mTerm);

        mReactionInfoTask = new ReactionInfoLoader();
        // Running on the thread pool lets this load proceed alongside the description query
        // instead of queuing behind it on AsyncTask's serial executor.
        mReactionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mReaction);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView starts the loader again; its table must not reach the unbound views.
        mReactionInfoTask.cancel(true);
        mUnbinder.unbind();
    }

    @Override
    public void onPause() {
        // Only unfinished tasks are cancelled and cleared. A finished task keeps its reference.
        if (mDescriptionTask != null && mDescriptionTask.getStatus() != AsyncTask.Status.FINISHED) {
            mDescriptionTask.cancel(true);
            mDescriptionTask = null;
        }

        if (mMonographTask != null && mMonographTask.getStatus() != AsyncTask.Status.FINISHED) {
            mMonographTask.cancel(true);
            mMonographTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After one successful load, returning to the fragment reuses the cached text instead of
        // querying again.
        if(mDescription == null){
            if (mDescriptionTask != null && mDescriptionTask.getStatus() != AsyncTask.Status.FINISHED) {
                mDescriptionTask.cancel(true);
            }

            AdverseReaction adr = this.getReaction();

            // Request id 0 routes the result to showDescription through onQueryResult.
            mDescriptionTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
            // Only the first row of the result is read, in showDescription.
            String query = "SELECT Description FROM MonographAdverseReaction where cpNum = " + adr.mCpNum + " and gsTermId = " +
                adr.mGsTermId + " and monographType = " + adr.mMonographType + ";";
            mDescriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        }
    }

    /**
     * Runs the table query off the main thread, then hands the rows to showReactionInfos on the UI
     * thread. doInBackground ignores its parameter and reads mReaction and getActivity instead, so
     * the fragment must still be attached when the task starts.
     */
    private class ReactionInfoLoader extends AsyncTask<AdverseReaction, Void, ReactionInfo[]> {
        @Override
        protected ReactionInfo[] doInBackground(AdverseReaction... params) {
            final SQLiteDatabase db = DatabaseManager.getDatabase(getActivity(), "MainDB.db");
            final String query = "SELECT ai.severity AS severity, " +
                                        "ai.incidenceTag AS incidenceTag, " +
                                        "gsta.onset AS onset " +
                                    "FROM GsTermAdve gsta " +
                                    "INNER JOIN AdveIncidence ai " +
                                    "ON gsta.cpNum = ai.cpNum " +
                                    "AND gsta.monographType = ai.monographType " +
                                    "AND gsta.gsTermId = ai.gsTermId " +
                                    "WHERE gsta.cpNum = ? AND gsta.monographType = ? AND gsta.gsTermId = ? ORDER BY ai.severity DESC";
            // These values bind to the three placeholders in order: cpNum, monographType, then
            // gsTermId.
            final String[] queryArgs = { mReaction.mCpNum, mReaction.mMonographType, mReaction.mGsTermId };
            Cursor cursor = db.rawQuery(query, queryArgs);
            // The array is sized from the row count up front, and each row fills the next slot. A
            // query with no rows gives an empty array, which leaves the table with only its
            // header.
            ReactionInfo[] infos = new ReactionInfo[cursor.getCount()];

            int i = 0;
            while(cursor.moveToNext()) {
                // Columns are looked up by the aliases given in the SELECT.
                infos[i] = new ReactionInfo(cursor.getString(cursor.getColumnIndex("severity")),
                                            cursor.getString(cursor.getColumnIndex("incidenceTag")),
                                            cursor.getString(cursor.getColumnIndex("onset"))
                );
                i++;
            }

            cursor.close();
            return infos;
        }

        @Override
        protected void onPostExecute(ReactionInfo[] reactionInfos) {
            // AsyncTask skips onPostExecute for a cancelled task.
            showReactionInfos(reactionInfos);
        }
    }

    /**
     * Request id 1 routes the result to showMonograph, which opens the monograph index of the
     * reaction's own type (adult or pediatric).
     */
    void onViewMonographClicked() {
        mMonographTask = new DatabaseQueryTask(getActivity(), 1, "MainDB.db", this);
        // Fetches the whole Monograph row so that showMonograph can construct a Monograph from it.
        String query = "SELECT * from Monograph WHERE CpNum=" + this.mReaction.mCpNum + " AND MonographType=" + this.mReaction.mMonographType;
        mMonographTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    protected void configureActionBar(ActionBar bar){
        super.configureActionBar(bar);

        ActionBarStyler.setTitleResource(bar, R.string.adverse_reaction_report_title);
    }

    private void showReactionInfos(ReactionInfo... reactionInfos) {
        // Gives each row 8dp above and below, converted to pixels for the screen density. At
        // density 2.0, for example, that is 16 px.
        final TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        rowParams.setMargins(0, margin, 0, margin);
        // Width 0 with weight 1 splits the row equally among its three cells.
        final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        // Keep only the header row before adding the reaction rows
        final View tableHeaderView = mTableLayout.getChildAt(0);

        // removeAllViewsInLayout also drops the header, which is why the header is held first.
        // Rows from any previous call are removed as well.
        mTableLayout.removeAllViewsInLayout();
        mTableLayout.addView(tableHeaderView);

        for(ReactionInfo info : reactionInfos) {
            TableRow row = new TableRow(getActivity());

            TextView cell = new RobotoTextView(getActivity());
            cell.setGravity(Gravity.CENTER);
            cell.setText(info.severity);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

            // The color depends on the severity text, compared ignoring case. "severe" maps to
            // interaction_severe, "moderate" to interaction_major and "mild" to
            // interaction_moderate. Anything else, including null, stays dark_gray3.
            int colorId = R.color.dark_gray3;
            if("Severe".equalsIgnoreCase(info.severity)) {
                colorId = R.color.interaction_severe;
            } else if("Moderate".equalsIgnoreCase(info.severity)) {
                colorId = R.color.interaction_major;
            } else if("Mild".equalsIgnoreCase(info.severity)) {
                colorId = R.color.interaction_moderate;
            }


            // Cells are added in the order severity, incidence, onset.
            row.addView(createCell(info.severity, colorId), cellParams);
            row.addView(createCell(info.incidence, R.color.dark_gray3), cellParams);
            row.addView(createCell(info.onset, R.color.dark_gray3), cellParams);

            mTableLayout.addView(row, rowParams);
        }
    }

    private TextView createCell(String text, int colorId) {
        RobotoTextView cell = new RobotoTextView(getActivity());
        cell.setGravity(Gravity.CENTER);
        cell.setText(text);
        // colorId must be a color resource id, because it is resolved through Resources.getColor.
        cell.setTextColor(getResources().getColor(colorId));
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        return cell;
    }

    @Override
    public boolean isStale() {
        // The fragment counts as stale from onDestroyView until the next onCreateView, while
        // getView returns null.
        return this.getView() == null;
    }

    /**
     * requestId is the id given to DatabaseQueryTask: 0 is the description and 1 is the monograph.
     * Other values are ignored.
     */
    @Override
    public void onQueryResult(int requestId, Cursor cursor) {
        if(requestId == 0){
            this.showDescription(cursor);
        } else if(requestId == 1){
            showMonograph(cursor);
        }
    }

    private void showMonograph(Cursor cursor){
        // A null or empty cursor does nothing, so no navigation happens when no monograph row
        // matches.
        if(cursor != null && cursor.getCount() != 0){
            cursor.moveToFirst();

            // Only the first row is used, and the cursor is closed before navigating.
            Monograph monograph = new Monograph(cursor);
            cursor.close();


            Bundle args = new Bundle();
            args.putSerializable("MonographKey", monograph);

            // The Monograph is passed to the index fragment under "MonographKey" through the base
            // fragment's navigator.
            this.navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, args);
            // Records the view-monograph event with the monograph name as the label and a value of
            // 0.
            AnalyticsTracker.trackEvent(
                getActivity(),
                getString(R.string.ga_category_adr),
                getString(R.string.ga_adr_viewMonograph),
                monograph.Name,
                0L
            );
        }
    }
}
