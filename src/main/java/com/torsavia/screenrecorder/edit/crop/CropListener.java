package com.torsavia.screenrecorder.edit.crop;

/**
 * What CropController tells its host: the picture is shown, a crop was kept in a temporary file,
 * the edited copy was written, or something failed.
 */
public interface CropListener {

    void onImageReady();

    void onTempImageSaved(String path);

    void onImageSaved(String path);

    void onError(Throwable t);
}
