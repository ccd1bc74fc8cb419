package com.valronor.elseviercp.util;

import android.content.Context;
import timber.log.Timber;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;

public final class StorageUtils {

    /**
     * A zero-byte file counts as no database.
     */
    public static boolean hasMainDatabase(Context context) {

        File mainDatabaseFile = getMainDbFile(context);

        return mainDatabaseFile != null && mainDatabaseFile.exists() && mainDatabaseFile.length() > 0;

    }

    private static File getExternalDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getDataDir(Context context) {
        return getInternalFilesDir(context);
    }

    private static File getInternalFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getMainDbFile(Context context) {
        return resolveDbFile(context, "/MainDB.db");
    }

    public static File getSecondaryDbFile(Context context) {
        return resolveDbFile(context, "/SecondaryDB.db");
    }

    public static File getTempDir(Context context) {
        return new File(getDataDir(context) + "/temp");
    }

    public static long getFreeSpace(Context context) {
        return getDataDir(context).getUsableSpace();
    }

    /**
     * Moves src to dst: copy, then delete src. A directory gets dst created and each entry in it
     * moved the same way; the emptied src directory is kept and the result is true. If the
     * channels can't be opened or the copy fails it returns false and src stays.
     */
    public static boolean moveFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        boolean copied = false;

        if(src.isDirectory()) {
            dst.mkdir();
            for (File file : src.listFiles()) {
                moveFile(file, new File(dst, file.getName()));
            }
            return true;
        }

        try {

            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

        }  catch (FileNotFoundException e) {
            Timber.d("inChannel/outChannel FileNotFoundException");
            e.printStackTrace();
            return false;
        }

        try {

            // Copy in chunks of at most 256 MB until nothing more is transferred.
            long chunkSize = Math.min(268435456L, inChannel.size());
            long position = 0;
            long transferred;
            // A 10 MB file copies in one call, and the next call at 10 MB returns 0. An empty file
            // makes chunkSize 0, so the loop exits at once, copied is true and dst is empty. A call
            // may move fewer bytes than asked, so the position advances by what was moved.
            while ((transferred = inChannel.transferTo(position, chunkSize, outChannel)) > 0) {
                position += transferred;
            }
            copied = true;

        } catch (IllegalArgumentException e) {
            Timber.d("TransferTo IllegalArgumentException");
            e.printStackTrace();
        } catch (NonReadableChannelException e) {
            Timber.d("TransferTo NonReadableChannelException");
            e.printStackTrace();
        } catch (NonWritableChannelException e) {
            Timber.d("TransferTo NonWritableChannelException");
            e.printStackTrace();
        } catch (ClosedByInterruptException e) {
            Timber.d("TransferTo ClosedByInterruptException");
            e.printStackTrace();
        } catch (AsynchronousCloseException e) {
            Timber.d("TransferTo AsynchronousCloseException");
            e.printStackTrace();
        } catch (ClosedChannelException e) {
            Timber.d("TransferTo ClosedChannelException");
            e.printStackTrace();
        } catch (IOException e) {
            Timber.d("TransferTo IOException");
            e.printStackTrace();
        } finally {

            if(inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A failed copy keeps the source and removes the partial dst.
        if(!copied) {
            dst.delete();
            return false;
        }

        if(!src.delete()) {
            // If src can't be deleted, dst is deleted too before throwing. If dst also can't be
            // deleted, that error is thrown instead.
            if(!dst.delete()) {
                throw new IOException("Unable to delete " + dst);
            }
            throw new IOException("Unable to delete " + src);
        }

        return copied;
    }

    /**
     * Prefers the internal files directory, then the external one. It returns the internal path
     * even when neither exists, so callers must check exists().
     */
    private static File resolveDbFile(Context context, String dbFileName) {

        // Paths are joined as strings, so dbFileName must start with "/".
        File internalFile = new File(getDataDir(context) + dbFileName);
        if (internalFile.exists()) {
            return internalFile;
        }

        File externalFile = new File(getExternalDir(context) + dbFileName);
        if (externalFile.exists()) {
            Timber.w("Could not find file in internal files directory. Resorting to external files directory.");
            return externalFile;
        }

        // Default to the internal file, even if it doesn't exist.
        return internalFile;
    }

}
