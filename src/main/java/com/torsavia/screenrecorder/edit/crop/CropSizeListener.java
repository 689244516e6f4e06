/*
 * Callback that receives a new width and height pair.
 */
package com.torsavia.screenrecorder.edit.crop;

public interface CropSizeListener {

  void onSizeChanged(int width, int height);
}
