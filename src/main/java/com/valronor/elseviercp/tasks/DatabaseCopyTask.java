/*
 * Rebuilds the monograph search index on a background thread while a progress indicator is shown.
 * The indicator appears in onPreExecute and is hidden by onPostExecute on completion or by
 * onCancelled on cancellation. On completion the sticky UpdateStatusEvent is also cleared and the
 * optional listener is told.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.event.UpdateStatusEvent;
import com.valronor.elseviercp.util.ProgressHelper;

import org.greenrobot.eventbus.EventBus;

public class DatabaseCopyTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final DatabaseCopyTask.CompletionListener listener;

    /**
     * The listener may be null, in which case completion is only reflected by the hidden progress
     * and the cleared sticky event.
     */
    public DatabaseCopyTask(Context context, @Nullable CompletionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread, so the rebuild never blocks the UI thread that
        // shows and hides the progress.
        DatabaseManager.rebuildMonographSearchIndex(context);
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        ProgressHelper.hideProgress(context, true);
        // The rebuild posted status 7 (optimizing); nothing was downloaded, so the update state is
        // unknown again and the Updates screen checks afresh.
        EventBus.getDefault().removeStickyEvent(UpdateStatusEvent.class);
        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ProgressHelper.showProgress(context, true);
    }

    /**
     * A cancelled task hides the progress but neither clears the sticky event nor calls the
     * listener.
     */
    @Override
    protected void onCancelled(Void param) {
        ProgressHelper.hideProgress(context, true);
        super.onCancelled(param);
    }

    public interface CompletionListener {
        void onComplete();
    }
}
