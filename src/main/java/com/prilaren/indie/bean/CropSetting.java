/*
 * Stores the last crop choices: an aspect ratio defaulting to 1, flip and rotate toggles, video
 * format and vertex matrices, a text colour and a blur value.
 */
package com.prilaren.indie.bean;

public class CropSetting {
    public float lastRatio = 1f;
    public boolean horizontalFlipSelected;
    public boolean verticalFlipSelected;
    public boolean rotateSelected;
    public float[] lastVideoFormatMatrix;
    public float[] lastVideoVertexMatrix;
    public AnimTextColor lastColor;
    public int lastBlurProgress;

}
