package com.prilaren.indie.media.fxsticker;

import java.util.List;

/**
 * What FxStickerView needs to place and play one frame-sequence sticker; built by
 * StickerEffect.generateFxSticker. Ratios and margins are fractions; a margin of -1 (or 0) means
 * unset.
 */
public class FxStickerData {
    public int id;
    /** Full paths of the frames, in playback order. */
    public List<String> framePaths;
    /** Frame shown first: the frame where the sticker is complete. */
    public int startIndex;
    /** Seconds for one pass through all frames. */
    public float duration;
    /** Width / height of the container the sticker was designed in. */
    public float aspectRatio;
    /** Width / height of the sticker. */
    public float stickerRatio;
    /** Sticker width as a fraction of the container width. */
    public float widthScale;
    /** Sticker height as a fraction of the container width. */
    public float heightRatio;
    public float marginLeft;
    public float marginTop;
    public float marginRight;
    public float marginBottom;
    public float alpha = 1f;
    /** Fit the container into the view and fill it, ignoring size and margins. */
    public boolean fitScreen;
}
