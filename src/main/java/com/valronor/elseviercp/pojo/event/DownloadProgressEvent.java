/*
 * Immutable event reporting how much of a download has arrived against its total. Both values are
 * fixed at construction, and toString prints them for logging.
 */
package com.valronor.elseviercp.pojo.event;

/**
 * An event to report the progress of a download.
 */
public class DownloadProgressEvent {

    public final long downloaded;
    public final long total;

    public DownloadProgressEvent(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public String toString() {
        return "DownloadProgressEvent{" +
                "downloaded=" + downloaded +
                ", total=" + total +
                '}';
    }

}
