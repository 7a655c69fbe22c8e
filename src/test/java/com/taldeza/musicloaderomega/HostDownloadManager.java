/*
 * Each enqueued request starts as pending with an unknown size. Its fetch thread moves it to
 * running once the response headers arrive, then to successful, or to failed on any I/O error.
 * query builds a new cursor from the fields as they stand at that moment. One lock guards all
 * those fields, so a query never sees a status or byte count mid-update.
 */
package com.taldeza.musicloaderomega;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's download service for the tests. Robolectric's DownloadManager shadow downloads
 * nothing and its cursor has no getFloat, so this one fetches each enqueued request's URI into its
 * destination on a thread of its own, as the platform's service does, and answers queries with a
 * real cursor. It counts the queries and keeps the cursors, so a test can see polling stop and
 * every cursor closed.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    private static final Object LOCK = new Object();
    /**
     * The app's polling threads increment it under LOCK; volatile lets the test thread read the
     * latest count.
     */
    public static volatile int queries;
    /**
     * A copy-on-write list, since polling threads add to it while a test iterates it.
     */
    public static final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        synchronized (LOCK) {
            long id = super.enqueue(request);
            ShadowRequest shadow = Shadow.extract(request);
            shadow.setStatus(DownloadManager.STATUS_PENDING);
            // -1 marks a size not yet known; fetch replaces it with the response's Content-Length,
            // itself -1 when the server sends none.
            shadow.setTotalSize(-1);
            new Thread(() -> fetch(shadow)).start();
            return id;
        }
    }

    private static void fetch(ShadowRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // The input stream is opened first. On a 404, getInputStream throws, so the
            // destination file is never created and the status goes to failed.
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
                synchronized (LOCK) {
                    request.setTotalSize(connection.getContentLengthLong());
                    request.setStatus(DownloadManager.STATUS_RUNNING);
                }
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the byte count
                // grows only after each chunk is written.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    synchronized (LOCK) {
                        request.setBytesSoFar(request.getBytesSoFar() + n);
                    }
                }
            }
            synchronized (LOCK) {
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
        } catch (IOException e) {
            synchronized (LOCK) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        ShadowQuery shadowQuery = Shadow.extract(query);
        synchronized (LOCK) {
            queries++;
            for (long id : shadowQuery.getIds()) {
                DownloadManager.Request enqueued = getRequest(id);
                // An id that getRequest no longer finds, as after a removal, adds no row, so the
                // caller gets no status for it.
                if (enqueued == null) {
                    continue;
                }
                ShadowRequest request = Shadow.extract(enqueued);
                cursor.addRow(new Object[] {id, request.getStatus(), request.getBytesSoFar(), request.getTotalSize()});
            }
        }
        cursors.add(cursor);
        return cursor;
    }
}
