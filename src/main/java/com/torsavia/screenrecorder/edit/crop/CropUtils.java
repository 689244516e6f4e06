package com.torsavia.screenrecorder.edit.crop;

import android.app.Activity;
import android.os.Handler;

import androidx.exifinterface.media.ExifInterface;

import app.dialog.DelayedProgressDialog;

import java.io.Closeable;
import java.io.InputStream;

public class CropUtils {

    public static void closeSilently(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The clockwise angle the picture's EXIF orientation asks for; 0 without one. Closes the
     * stream.
     */
    public static int getExifRotation(InputStream in) {
        if (in == null) {
            return 0;
        }
        try {
            return new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            return 0;
        } finally {
            closeSilently(in);
        }
    }

    /**
     * Writes the source's EXIF orientation into the JPEG file at destPath, so the copy shows the
     * same way up. Closes the stream.
     */
    public static void copyExifRotation(InputStream source, String destPath) {
        if (source == null) {
            return;
        }
        try {
            String orientation = new ExifInterface(source).getAttribute(ExifInterface.TAG_ORIENTATION);
            if (orientation != null) {
                ExifInterface dest = new ExifInterface(destPath);
                dest.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                dest.saveAttributes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeSilently(source);
        }
    }

    /**
     * Runs the job on its own thread behind a progress dialog with the message, and takes the
     * dialog down through the handler once the job has ended.
     */
    public static void startBackgroundJob(Activity activity, String title, String message,
                                          Runnable job, Handler handler) {
        final DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.scheduleShow();
        new Thread(() -> {
            try {
                job.run();
            } finally {
                handler.post(dialog::hideWhenReady);
            }
        }).start();
    }
}
