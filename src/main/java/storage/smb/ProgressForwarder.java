/*
 * Adapts the copy helper's progress callback to FileSystem.ProgressListener, passing each value
 * through unchanged; downloadFile creates one per call.
 */
package storage.smb;

import app.util.IoUtils;

import filesystem.FileSystem;

public final class ProgressForwarder implements IoUtils.ProgressListener {
    final FileSystem.ProgressListener listener;

    ProgressForwarder(FileSystem.ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(long l) {
        this.listener.onProgress(l);
    }
}
