package com.valronor.elseviercp.service;

import android.app.IntentService;
import android.content.Intent;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.StorageUtils;
import com.valronor.elseviercp.pojo.event.FilesMovedEvent;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * IntentService handles one intent at a time on a worker thread, so two move runs never overlap.
 */
public class MoveFilesService extends IntentService {

    private static final String TAG = MoveFilesService.class.getSimpleName();

    public MoveFilesService() {
        super(TAG);
    }

    /**
     * Obtain the total size of an array of {@link File}s.
     *
     * @param files the array of files
     * @return the total size of the files
     */
    private long getTotalSize(File[] files) {
        // Sums length() of the top-level entries only. For a directory, File.length() is not the
        // size of its contents.
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        return total;
    }

    /**
     * Handle the start of an IntentService, in this case, doing the file move operation.
     *
     * @param intent the intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // handle move needed
        if (PreferenceHelper.isFilesMoveNeeded(this)) {

            Timber.d("Starting file move process...");
            long start = System.currentTimeMillis();

            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir != null && externalFilesDir.exists()) {
                File[] files = externalFilesDir.listFiles();
                Timber.d("External files before move: %s", Arrays.asList(files));

                // check we have the space to move files
                long size = getTotalSize(files);
                long availableSpace = StorageUtils.getFreeSpace(this);
                // Nothing is moved and the move-needed flag stays set, so a later start tries
                // again. FilesMovedEvent is not sent on this path.
                if(size > availableSpace){
                    return;
                }

                for (File file : files) {
                    // The target keeps the source name directly under the storage path. A
                    // directory is recreated there with its contents moved into it.
                    File newFile = new File(StorageUtils.getDataDir(this) + "/" + file.getName());
                    Timber.d("Attempting to move %s to %s", file, newFile.getAbsolutePath());
                    try {
                        // createNewFile returns false when the target already exists, so an
                        // existing file is never overwritten and its source stays put. The &&
                        // order means createNewFile is tried only for regular files.
                        if (file.isFile() && newFile.createNewFile() && file.length() < newFile.getUsableSpace()) {
                            Timber.d("Moving %s", file.getAbsolutePath());
                            StorageUtils.moveFile(file, newFile);
                            Timber.d("File moved to %s", newFile.getAbsolutePath());
                        } else if (file.isDirectory()) {
                            Timber.d("Making directory: %s", newFile.getAbsolutePath());
                            StorageUtils.moveFile(file, newFile);
                        }
                    } catch (IOException e) {
                        // An IO failure skips only this entry; the loop continues with the rest.
                        Timber.d(e);
                    }
                }

            }

            long finish = System.currentTimeMillis();
            Timber.d("Finished file move process [%sms]", (finish - start));

            // Runs even when the external directory was missing or null. Clearing the flag makes
            // the move run only once.
            DatabaseManager.clearDatabases();
            PreferenceHelper.setFilesMoveNeeded(this, false);

        }

        // finished moving files
        EventBus.getDefault().postSticky(new FilesMovedEvent());

    }

}
