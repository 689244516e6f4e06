/*
 * Loads an image on a worker thread, shows it in a crop view, builds a crop overlay sized to a
 * chosen aspect ratio, and cuts out the selected region on a background job. A load decodes with a
 * power-of-two sample size, then hands the bitmap, sample size and EXIF rotation to the handler
 * thread, which stores them and marks the image ready. applyDefaultCrop needs that ready state
 * before it can build an overlay, and crop needs an overlay. A crop tries a region decode first
 * and falls back to a subsampled full decode, writes the result to a temporary file that later
 * crops read from, and displays it. rotateAndSave writes the final output and finishes the
 * activity.
 */
package com.torsavia.screenrecorder.edit.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.torsavia.screenrecorder.activities.PhotoEditActivity;

import analytics2.EventLogger;

import app.photoedit.PhotoEditFiles;

import app.util.MediaStoreHelper;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import image.BitmapUtils;
import image.ImageSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Holds the crop state shared by the loader thread, the background crop job and the handler
 * thread.
 */
public class CropController {

    /**
     * Set by crop and cleared by showBitmap, cancelCrop and reset; while true, crop returns at
     * once, so a second crop cannot start during a running one.
     */
    public boolean isProcessing;
    /**
     * Toggled by applyDefaultCrop; together with rectApplied it decides whether scheduleApply
     * rebuilds the overlay or reuses the existing one.
     */
    public boolean resetPending;
    private Context context;
    private CropImageView cropView;
    private ImageSource imageSource;
    /**
     * Filled by setViewSize, which the overlay builders call with the aspect values, so these hold
     * the ratio and not pixel sizes.
     */
    private int viewWidth, viewHeight;
    /**
     * 0,0 means a free crop, -1,-1 the whole image, and 1,1 a square; any other pair is a fixed
     * ratio.
     */
    private int aspectX, aspectY;
    private int retryCount = 0;
    private int pollCount = 0;

    /**
     * Stays null until an overlay is built or adopted, and reset sets it back to null; crop does
     * nothing while it is null.
     */
    private CropOverlay cropOverlay;
    /**
     * Bitmap shown in the view with its rotation; after a crop, replaceImage swaps in the cropped
     * result and recycles the old one.
     */
    private RotatedBitmap currentImage;
    private int exifRotation;
    /**
     * Power of two chosen at load; crop rectangles are scaled by it, and crop forces it to 1 once
     * a temp file exists.
     */
    private int sampleSize;
    /**
     * Rotation added by the user, in 90 degree steps, kept in 0 to 270.
     */
    private int userRotation;

    private String outputPath;
    /**
     * Null until the first crop is saved; from then on both decode paths read this file in place
     * of the source.
     */
    private String tempFilePath;
    private boolean usePng;
    /**
     * Set by onImageLoaded; applyDefaultCrop does nothing until it is true.
     */
    private boolean imageReady;
    private boolean loadFailed;
    /**
     * Set when applyRestoredCrop has built an overlay, so that later calls do not build a second
     * one.
     */
    private boolean rectApplied;
    private CropListener listener;
    private CropRectApplier rectUpdater;
    /**
     * Created in the constructor, so its posted work runs on the thread that built the controller.
     */
    private Handler handler;
    /**
     * Upper bound on either side of the decoded preview: 2048 below Android O and 4096 from O on.
     */
    private static final int MAX_DECODE_SIZE = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 2048 : 4096;

    /**
     * The context is cast to PhotoEditActivity here and in several methods, so it must be one.
     * With a null source no loader starts and imageReady stays false, which keeps applyDefaultCrop
     * from doing anything.
     */
    public CropController(Context context, CropImageView cropImageView, ImageSource imageSource,
                          CropListener listener) {
        this.context = context;
        cropView = cropImageView;
        this.imageSource = imageSource;
        this.listener = listener;
        cropImageView.setCropImage(this);
        handler = new ActivityHandler((PhotoEditActivity) this.context);
        if (this.imageSource != null) {
            new BitmapLoaderThread(this).start();
        }
    }

    // Crop and save
    private void cropAndSave(final Rect cropRect) {
        // Clears the view and asks for a collection before the large decode, to give it memory.
        collectMemory();
        // The decode and save run as a background job with a progress string, using the
        // controller's handler.
        CropUtils.startBackgroundJob((PhotoEditActivity) context, null,
                context.getResources().getString(R.string.ru), new Runnable() {
                    @Override
                    public void run() {
                        Bitmap result = null;

                        try {
                            // Region decode first; if it throws or yields null, the subsampled
                            // full decode below tries again.
                            result = decodeRegion(cropRect);
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                        //No bitmap
                        if (result == null) {
                            try {
                                result = decodeFallback(cropRect);
                            } catch (Exception | OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                        //Clear OverlayView
                        if (result != null) {
                            // The overlays are dropped only when there is a bitmap to show in
                            // their place.
                            cropView.highlightViews.clear();
                        }
                        // A null result makes saveBitmap return without writing and makes
                        // showBitmap finish the activity.
                        saveBitmap(result, true);
                        showBitmap(result);
                    }
                }, handler);
    }

    /**
     * Reads only the image bounds, then doubles the sample size until both sides fit under the
     * limit. Example with the 4096 limit: a 6000x4000 image gives 6000 > 4096, so 2, and 3000
     * fits, so the result is 2; with 2048 the same image needs 4 (1500x1000). A failed bounds
     * decode leaves the sizes at -1, so the loop ends at 1.
     */
    private static int computeSampleSize(Context context, ImageSource source) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = source.openStream(context);
            BitmapFactory.decodeStream(is, null, opts);
        } finally {
            CropUtils.closeSilently(is);
        }
        int maxDecodeSize = getMaxDecodeSize();
        int sampleSize = 1;
        while ((opts.outHeight / sampleSize) > maxDecodeSize ||
                (opts.outWidth / sampleSize) > maxDecodeSize) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    private static int getMaxDecodeSize() {
        return MAX_DECODE_SIZE;
    }

    /**
     * Drops the view's current content before calling System.gc.
     */
    private void collectMemory() {
        cropView.clear();
        System.gc();
    }

    /**
     * Only moves edges that are past the bitmap bounds; a rectangle inside them is left as it is.
     */
    private static void clampRect(Rect r, int width, int height) {
        if (r.left < 0) {
            r.left = 0;
        }
        if (r.top < 0) {
            r.top = 0;
        }
        if (r.right > width) {
            r.right = width;
        }
        if (r.bottom > height) {
            r.bottom = height;
        }
    }

    /**
     * Works on a copy so the caller's rectangle is never changed.
     */
    private Bitmap decodeRegion(Rect cropRect) throws IOException {
        cropRect = new Rect(cropRect);
        InputStream is = null;
        Bitmap result = null;
        try {
            if (tempFilePath != null) {
                is = new FileInputStream(tempFilePath);
            } else {
                is = imageSource.openStream(context);
            }
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
            final int width = decoder.getWidth();
            final int height = decoder.getHeight();

            // The rectangle is in rotated display coordinates; rotating by the negative rotation
            // brings it back to the stored orientation, and negative coordinates are shifted by
            // the stored size. Example: a stored 400x300 image at 90, with rect (0,0,100,50), maps
            // to (0,-100,50,0), and the negative top is offset by 300 to give (0,200,50,300).
            final int rotation = getTotalRotation();
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(-rotation);
                RectF r = new RectF();
                matrix.mapRect(r, new RectF(cropRect));
                r.offset(r.left < 0 ? width : 0, r.top < 0 ? height : 0);
                cropRect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
            }

            // The field is still 0 before a load completes, so this keeps the sample size at least
            // 1.
            int sampleSize = Math.max(this.sampleSize, 1);
            try {
                while (true) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = sampleSize;
                        result = decoder.decodeRegion(cropRect, opts);
                        break;
                    } catch (OutOfMemoryError e) {
                        if (sampleSize > 64) {
                            cropRect.set(cropRect.left / sampleSize, cropRect.top / sampleSize,
                                    cropRect.right / sampleSize, cropRect.bottom / sampleSize);
                            break;
                        }
                        sampleSize *= 4;
                    }
                }
            } catch (IllegalArgumentException e) {
                EventLogger.recordException(new IllegalArgumentException("Rectangle " + cropRect +
                        " is outside of the image (" + width + "," + height + "," + exifRotation + ")",
                        e));
            }
        } finally {
            CropUtils.closeSilently(is);
        }
        return result;
    }

    /**
     * Decodes the whole image at a sample size and then cuts the rectangle out of that smaller
     * bitmap.
     */
    private Bitmap decodeFallback(Rect cropRect) throws FileNotFoundException {
        InputStream is = null;
        Bitmap result = null;
        try {
            if (tempFilePath != null) {
                is = new FileInputStream(tempFilePath);
            } else {
                is = imageSource.openStream(context);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            // Sizes of -1 mean the bounds decode failed, so null is returned.
            if (width == -1 || height == -1) {
                result = null;
            } else {
                int rotation = getTotalRotation();
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(-rotation);
                    RectF r = new RectF();
                    matrix.mapRect(r, new RectF(cropRect));
                    r.offset(r.left < 0 ? width : 0, r.top < 0 ? height : 0);
                    cropRect = new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                }
                // Same scaling and rotation mapping as decodeRegion, but here the rectangle is
                // divided to match the subsampled bitmap, e.g. (400,200,1200,1000) at sample size
                // 2 becomes (200,100,600,500).
                int sampleSize = Math.max(this.sampleSize, 1);
                Rect subsampledRect = new Rect(cropRect);
                while (true) {
                    try {
                        subsampledRect.set(
                                cropRect.left / sampleSize,
                                cropRect.top / sampleSize,
                                cropRect.right / sampleSize,
                                cropRect.bottom / sampleSize);
                        // The stream is reopened on every try because the bounds pass and any
                        // failed decode have used it up.
                        CropUtils.closeSilently(is);
                        if (tempFilePath != null) {
                            is = new FileInputStream(tempFilePath);
                        } else {
                            is = imageSource.openStream(context);
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = sampleSize;
                        Bitmap subsampled = BitmapFactory.decodeStream(is, null, options);
                        // A failed decode ends the loop with a null result
                        if (subsampled != null) {
                            // Integer division and the decoder's rounding can leave the scaled
                            // rectangle past the bitmap edge, so it is clamped first.
                            clampRect(subsampledRect, subsampled.getWidth(), subsampled.getHeight());
                            result = Bitmap.createBitmap(subsampled,
                                    subsampledRect.left, subsampledRect.top,
                                    subsampledRect.width(), subsampledRect.height());
                        }
                        break;
                    } catch (OutOfMemoryError e) {
                        // Here the sample size doubles on each out-of-memory error: 1, 2, 4 up to
                        // 128, and the loop stops after a failure at 128.
                        if (sampleSize > 64) {
                            break;
                        }
                        sampleSize *= 2;
                    }
                }
            }
        } finally {
            CropUtils.closeSilently(is);
        }
        return result;
    }

    private void finishActivity() {
        if (context != null) {
            ((PhotoEditActivity) context).finish();
        }
    }

    /**
     * Builds a time-stamped JPEG file name in the edit directory and creates the directory; if
     * that throws, the error is logged and an empty path is returned.
     */
    private String createTempPath() {
        String tempPath = "";
        try {
            String outImg = PhotoEditFiles.getEditDirectory();
            new File(outImg).mkdirs();
            tempPath = new File(outImg, "tmp" + System.currentTimeMillis() + ".jpg").toString();
        } catch (Exception e) {
            EventLogger.recordException(e);
        }
        return tempPath;
    }

    /**
     * Sum of the user and EXIF rotations, folded into 0 to 359, e.g. 270 + 180 = 450 gives 90.
     */
    private int getTotalRotation() {
        return (userRotation + exifRotation) % 360;
    }

    private boolean isActivityAlive() {
        return context != null && !((PhotoEditActivity) context).isFinishing();
    }

    /**
     * Runs on the handler thread after the loader delivers. It centers the image only when the
     * view scale is still 1.0, then marks the image ready and notifies the listener.
     */
    private void onImageLoaded() {
        if (!isActivityAlive()) {
            return;
        }
        if (loadFailed) {
            return;
        }
        cropView.setRotatedBitmap(currentImage, true);
        if (cropView.getScale() == 1.0F) {
            cropView.center(true, true);
        }
        imageReady = true;
        listener.onImageReady();
    }

    /**
     * Runs on the background job. tmp picks the temp file (a new path each time) or the source's
     * output path. The bitmap is written as PNG or JPEG at quality 90, and then the source's EXIF
     * rotation is copied onto the written file.
     */
    private void saveBitmap(Bitmap bitmap, final boolean tmp) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        FileOutputStream fos = null;
        try {
            if (tmp) {
                tempFilePath = createTempPath();
                fos = new FileOutputStream(tempFilePath);
            } else {
                outputPath = imageSource.getOutputPath();
                fos = new FileOutputStream(outputPath);
            }
            bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
        } catch (IOException e) {
            reportError(e);
        } catch (Exception e) {
            reportError(e);
        } finally {
            CropUtils.closeSilently(fos);
        }
        // Listener callbacks are posted to the handler so they run on its thread and not on the
        // background job's thread.
        if (tmp) {
            CropUtils.copyExifRotation(imageSource.openStream(context), tempFilePath);
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTempImageSaved(tempFilePath);
                    }
                });
            }
        } else if (outputPath != null) {
            CropUtils.copyExifRotation(imageSource.openStream(context), outputPath);
            // A final save notifies the listener, finishes the activity, recycles the bitmap and
            // asks the media store to scan the new file, in that order, on the handler thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifySaved(outputPath);
                    finishActivity();
                    cropView.clear();
                    bitmap.recycle();
                    MediaStoreHelper.sendScanBroadcast(MyApplication.requireApp(), outputPath);
                }
            });
        }
    }

    private void reportError(Throwable t) {
        if (listener != null) {
            listener.onError(t);
        }
    }

    private void notifySaved(String path) {
        if (listener != null) {
            listener.onImageSaved(path);
        }
    }

    /**
     * The old bitmap is recycled only when a different object replaces it, so passing the current
     * image keeps it alive.
     */
    private void replaceImage(RotatedBitmap image) {
        if (currentImage != image) {
            currentImage.recycle();
            currentImage = image;
        }
    }

    /**
     * Rebuilds the overlay for a new ratio. It returns when there is no overlay or no usable
     * bitmap, and also when the ratio equals the current one, except when x is 0 or y is -1.
     */
    public void applyAspectRatio(int x, int y) {
        if (cropOverlay == null || currentImage == null || currentImage.getBitmap() == null ||
                currentImage.getBitmap().isRecycled()) {
            return;
        }
        if (x != 0 && y != -1 &&
                (x * 1.0) / y == (aspectX * 1.0) / aspectY) {
            return;
        }
        aspectX = x;
        aspectY = y;
        final int width = currentImage.getWidth();
        final int height = currentImage.getHeight();
        Rect imgRect = new Rect(0, 0, width, height);
        int orgWidth = Math.min(width, height);
        int orgHeight = orgWidth;
        Matrix matrix = cropView.getImageMatrix();
        cropView.applyMatrix(matrix);

        // The longer ratio side spans the image and the other side is derived from it, shrinking
        // if it would not fit. Example on 1000x600 at 16:9: height 1000*9/16 = 562, which fits,
        // giving 1000x562 and a top of 19. At 3:4: width 600*3/4 = 450, giving a left of 275.
        if (aspectX != 0 && aspectY != 0) {
            if (aspectX > aspectY) {
                orgHeight = width * aspectY / aspectX;
                orgWidth = width;
                if (orgHeight > height) {
                    orgHeight = height;
                    orgWidth = orgHeight * aspectX / aspectY;
                }
            } else {
                orgWidth = height * aspectX / aspectY;
                orgHeight = height;
                if (orgWidth > width) {
                    orgWidth = width;
                    orgHeight = orgWidth * aspectY / aspectX;
                }
            }
        }
        // The full-image and free modes both start from the whole bitmap.
        if ((aspectX == -1 && aspectY == -1) || (aspectX == 0 && aspectY == 0)) {
            orgWidth = width;
            orgHeight = height;
        }
        // If it is 1:1
        if (aspectX == 1 && aspectY == 1) {
            orgHeight = Math.min(orgHeight, orgWidth);
            orgWidth = orgHeight;
        }

        // Centers the rectangle in bitmap coordinates.
        int left = (width - (orgWidth)) / 2;
        int top = (height - (orgHeight)) / 2;
        RectF cropRect = new RectF(left, top, left + orgWidth, top + orgHeight);

        Matrix m = cropView.getUnrotatedMatrix();
        cropOverlay.setAspectFree(x == 0 && y == 0);

        // The last argument fixes the ratio only when both values are nonzero.
        cropOverlay.setup(m, imgRect, cropRect, false, aspectX != 0 && aspectY != 0);
        cropView.invalidate();
        cropOverlay.refresh();
        cropOverlay.setFocused(true);
    }

    /**
     * Drops the overlay and clears rectApplied, so the next applyDefaultCrop builds a fresh one
     * through applyRestoredCrop.
     */
    public void reset() {
        resetPending = false;
        cropView.highlightViews.clear();
        cropOverlay = null;
        cropView.invalidate();
        isProcessing = false;
        rectApplied = false;
    }

    /**
     * Adds a quarter turn (270 goes to 0), applies the new total rotation to the bitmap and
     * recenters it.
     */
    public void rotate() {
        if (cropView != null && currentImage != null) {
            userRotation = (userRotation + 90) % 360;
            currentImage.setRotation(getTotalRotation());
            cropView.setRotatedBitmap(currentImage, true);
            cropView.center(true, true);
        }
    }

    public void toggleResetFlag() {
        resetPending = !resetPending;
    }

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    /**
     * Returns an empty rectangle before a load. Otherwise left and top work out to zero, so the
     * whole bitmap is mapped through the view's unrotated matrix and rounded into view pixels.
     */
    public Rect getImageBounds() {
        if (currentImage == null) {
            return new Rect(0, 0, 0, 0);
        }
        final int width = currentImage.getWidth();
        final int height = currentImage.getHeight();
        int left = (width - width) / 2;
        int top = (height - height) / 2;
        RectF rectF = new RectF(left, top, left + width, top + height);
        Matrix transform = new Matrix(cropView.getUnrotatedMatrix());
        RectF mappedRect = new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom);
        transform.mapRect(mappedRect);
        return new Rect(Math.round(mappedRect.left), Math.round(mappedRect.top),
                Math.round(mappedRect.right), Math.round(mappedRect.bottom));
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public RotatedBitmap getCurrentImage() {
        return currentImage;
    }

    public int getUserRotation() {
        return userRotation;
    }

    /**
     * Holds the controller only through a weak reference and uses the application context, so the
     * running decode does not keep the controller or the activity alive.
     */
    private static class BitmapLoaderThread extends Thread {

        // Reference object to avoid memory leaks
        private final WeakReference<CropController> controllerRef;
        private final Context appContext;
        private final ImageSource imageSource;
        BitmapLoaderThread(CropController controller) {
            controllerRef = new WeakReference<>(controller);
            appContext = controller.context.getApplicationContext();
            imageSource = controller.imageSource;
        }

        @Override
        public void run() {
            // EXIF rotation is read from its own stream before the decode stream is opened.
            int exifOrientation = CropUtils.getExifRotation(imageSource.openStream(appContext));
            InputStream stream = null;
            Throwable error = null;
            int sampleSize = 0;
            RotatedBitmap image = null;
            try {
                // A bounds-only pass chooses the sample size, and then a fresh stream is used for
                // the real decode.
                sampleSize = computeSampleSize(appContext, imageSource);
                stream = imageSource.openStream(appContext);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap decoded = BitmapFactory.decodeStream(stream, null, options);
                if (decoded != null) {
                    image = new RotatedBitmap(decoded, exifOrientation);
                }
            } catch (OutOfMemoryError | Exception e) {
                error = e;
            } finally {
                CropUtils.closeSilently(stream);
            }
            // If the controller has been collected, the result is dropped.
            CropController controller = controllerRef.get();
            if (controller == null) {
                return;
            }
            final Throwable finalError = error;
            final int finalSampleSize = sampleSize;
            final RotatedBitmap finalImage = image;
            // Controller fields are written only from inside this posted call, on the handler
            // thread.
            controller.handler.post(() -> {
                deliverResult(finalError, exifOrientation, finalSampleSize, finalImage);
            });
        }

        /**
         * Checks again, because the activity may have finished while the message waited. An error
         * is reported, yet the values are still stored; a null image sets loadFailed, which makes
         * onImageLoaded return early.
         */
        private void deliverResult(Throwable error, int exifRotation,
                                    int sampleSize, RotatedBitmap image) {
            CropController controller = controllerRef.get();
            if (controller == null || !controller.isActivityAlive()) {
                return;
            }
            if (error != null) {
                controller.reportError(error);
            }
            controller.exifRotation = exifRotation;
            controller.sampleSize = sampleSize;
            controller.currentImage = image;
            if (controller.currentImage == null) {
                controller.loadFailed = true;
            }
            controller.onImageLoaded();
        }
    }

    /**
     * Keeps only a weak reference to the activity.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<Activity> activityRef;

        ActivityHandler(PhotoEditActivity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() != null) {
                activityRef.get().isFinishing();
            }
        }
    }

    /**
     * Runs 100 ms later on the handler thread: wraps the cropped bitmap with the total rotation,
     * swaps it in, recenters it and clears the flags so another crop can start. A null bitmap
     * finishes the activity.
     */
    public void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (context != null && !((Activity) context).isFinishing()) {
                        RotatedBitmap tmp = new RotatedBitmap(bitmap, getTotalRotation());
                        replaceImage(tmp);
                        cropView.setRotatedBitmap(tmp, true);
                        cropView.center(true, true);
                        resetPending = false;
                        isProcessing = false;
                    }
                }
            }, 100);
        } else {
            finishActivity();
        }
    }

    /**
     * Unfocuses and removes the overlays and clears isProcessing, but keeps cropOverlay.
     */
    public void cancelCrop() {
        resetPending = false;
        if (cropOverlay != null) {
            cropOverlay.setFocused(false);
        }
        cropView.highlightViews.clear();
        cropView.invalidate();
        isProcessing = false;
    }

    /**
     * Builds the crop rectangle from the overlay at the current sample size and starts the
     * background crop. Only exceptions thrown while the job is being started reach this catch;
     * failures inside the job are caught there.
     */
    public void crop(boolean needSave) {
        if (cropOverlay == null || isProcessing) {
            return;
        }
        isProcessing = true;
        // Once a cropped temp file exists, it is decoded without subsampling
        if (tempFilePath != null) {
            // The temp file holds the cropped bitmap at the size it was decoded, so its
            // coordinates need no scaling.
            sampleSize = 1;
        }
        Rect cropRect = cropOverlay.getCropRect(sampleSize);
        try {
            cropAndSave(cropRect);
        } catch (IllegalArgumentException e) {
            reportError(e);
            finishActivity();
        }
    }

    /**
     * Captures the user rotation when called, rotates on a background job only when it is nonzero,
     * and saves through saveBitmap. A null bitmap finishes the activity.
     */
    public void rotateAndSave(Bitmap bitmap, final boolean isTemp) {
        if (bitmap != null) {
            final int rotation = userRotation;
            CropUtils.startBackgroundJob((PhotoEditActivity) context, null,
                    context.getResources().getString(R.string.ru),
                    new Runnable() {
                        @Override
                        public void run() {
                            Bitmap newBm = rotation != 0 ? BitmapUtils.rotate(bitmap, rotation)
                                    : bitmap;
                            saveBitmap(newBm, isTemp);
                        }
                    }, handler);

        } else {
            finishActivity();
        }
    }

    /**
     * Stores the ratio without touching the overlay; the next overlay build reads it.
     */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
    }

    /**
     * Each call flips resetPending before scheduling. First call: flag true, no overlay yet, so
     * applyRestoredCrop builds one. Second call: flag false, so the built overlay is adopted
     * again. Third call: flag true with rectApplied set, so applyFullCrop rebuilds it from
     * scratch.
     */
    public void applyDefaultCrop() {
        if (!imageReady || loadFailed) {
            return;
        }
        if (rectUpdater == null) {
            rectUpdater = new CropRectApplier();
        }
        toggleResetFlag();
        rectUpdater.scheduleApply();
    }

    // Builds the crop overlay for the current image and aspect ratio
    private class CropRectApplier {

        private Matrix savedMatrix;

        /**
         * Replaces any overlays with a new one centered for the current ratio and stores it as
         * cropOverlay. Example: 4:3 on 800x800 gives a height of 3*800/4 = 600, which fits, so
         * 800x600 at top 100.
         */
        private void applyFullCrop() {
            if (currentImage == null) {
                return;
            }
            final CropOverlay shade = new CropOverlay(cropView);
            final int width = currentImage.getWidth();
            final int height = currentImage.getHeight();
            Rect imageRect = new Rect(0, 0, width, height);
            int finalWidth = Math.min(width, height);
            int finalHeight = finalWidth;
            if (aspectX != 0 && aspectY != 0) {
                if (aspectX > aspectY) {
                    int newHeight = aspectY * width / aspectX;
                    if (newHeight > height) {
                        finalHeight = height;
                        finalWidth = finalHeight * aspectX / aspectY;
                    } else {
                        finalHeight = newHeight;
                        finalWidth = width;
                    }

                } else {
                    int newWidth = aspectX * height / aspectY;
                    if (newWidth > width) {
                        finalWidth = width;
                        finalHeight = finalWidth * aspectY / aspectX;
                    } else {
                        finalWidth = newWidth;
                        finalHeight = height;
                    }
                }
            }
            if ((aspectX == -1 && aspectY == -1) || (aspectX == 0 && aspectY == 0)) {
                finalWidth = width;
                finalHeight = height;
            }
            //If it is 1:1
            if (aspectX == 1 && aspectY == 1) {
                finalHeight = Math.min(finalHeight, finalWidth);
                finalWidth = finalHeight;
            }
            int left = (width - (finalWidth)) / 2;
            int top = (height - (finalHeight)) / 2;
            // The aspect values, not pixel sizes, are passed on here.
            setViewSize(aspectX, aspectY);
            RectF initialRect = new RectF(left, top, left + finalWidth, top + finalHeight);
            // Existing overlays are removed first so the view holds only the new one.
            cropView.highlightViews.clear();

            shade.setAspectFree(aspectX == 0 && aspectY == 0);
            shade.setup(
                    cropView.getUnrotatedMatrix(),
                    imageRect,
                    initialRect,
                    false,
                    aspectX != 0 && aspectY != 0);
            cropView.addOverlay(shade);
            cropOverlay = shade;
        }

        /**
         * Does the same sizing as applyFullCrop but only once per rectApplied cycle. It does not
         * clear the view's overlays or set cropOverlay; scheduleApply adopts the overlay from the
         * view.
         */
        private void applyRestoredCrop() {
            if (currentImage != null && !rectApplied) {
                final CropOverlay shade = new CropOverlay(cropView);
                final int width = currentImage.getWidth();
                final int height = currentImage.getHeight();
                Rect imageRect = new Rect(0, 0, width, height);
                int finalWidth = Math.min(width, height);
                int finalHeight = finalWidth;
                if (aspectX != 0 && aspectY != 0) {
                    if (aspectX > aspectY) {
                        int newHeight = aspectY * width / aspectX;
                        if (newHeight > height) {
                            finalHeight = height;
                            finalWidth = finalHeight * aspectX / aspectY;
                        } else {
                            finalHeight = newHeight;
                            finalWidth = width;
                        }
                    } else {
                        int newWidth = aspectX * height / aspectY;
                        if (newWidth > width) {
                            finalWidth = width;
                            finalHeight = finalWidth * aspectY / aspectX;
                        } else {
                            finalWidth = newWidth;
                            finalHeight = height;
                        }
                    }
                }
                if ((aspectX == -1 && aspectY == -1) || (aspectX == 0 && aspectY == 0)) {
                    finalWidth = width;
                    finalHeight = height;
                }
                //If it is 1:1
                if (aspectX == 1 && aspectY == 1) {
                    finalHeight = Math.min(finalHeight, finalWidth);
                    finalWidth = finalHeight;
                }
                int left = (width - (finalWidth)) / 2;
                int top = (height - (finalHeight)) / 2;
                setViewSize(aspectX, aspectY);
                RectF initialRect = new RectF(left, top, left + finalWidth, top + finalHeight);
                // Keeps a copy of the view's unrotated matrix at the time the overlay was built.
                savedMatrix = new Matrix();
                savedMatrix.set(cropView.getUnrotatedMatrix());
                shade.setup(
                        cropView.getUnrotatedMatrix(),
                        imageRect,
                        initialRect,
                        false,
                        aspectX != 0 && aspectY != 0);
                cropView.addOverlay(shade);
                rectApplied = true;
            }
        }

        /**
         * Posted to the handler so the build runs on its thread after the work already queued
         * there.
         */
        public void scheduleApply() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (resetPending && rectApplied) {
                        applyFullCrop();
                        cropView.invalidate();
                        cropOverlay.setFocused(true);
                    } else {
                        applyRestoredCrop();
                        cropView.invalidate();
                        // An overlay is adopted only when exactly one is present, so with none or
                        // several cropOverlay keeps its old value.
                        if (cropView.highlightViews.size() == 1) {
                            cropOverlay = cropView.highlightViews.get(0);
                            cropOverlay.setFocused(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only stores the values; nothing is redrawn here.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }
}
