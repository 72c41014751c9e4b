/*
 * Animated sticker effect read by Jackson: a numbered PNG frame sequence under srcDir, plus pixel
 * sizes and margins measured against a container. The frame and ratio helpers turn these into file
 * paths and container-relative fractions. generateFxSticker then packs them into an FxStickerData.
 * Size and margin fields default to -1 when the JSON omits them, and opacity defaults to 1.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.media.fxsticker.FxStickerData;

import java.util.ArrayList;
import java.util.List;

public class StickerEffect extends BaseEffect {
    @JsonProperty("srcDir")
    public String srcDir;
    @JsonProperty("startNum")
    public int startNum;
    @JsonProperty("endNum")
    public int endNum;
    @JsonProperty("completeFrameNum")
    public int completeFrameNum;
    @JsonProperty("imagesPrefix")
    public String imagesPrefix;

    @JsonProperty("duration")
    public float duration;
    @JsonProperty("opacity")
    public float opacity = 1.0f;

    /**
     * These keep -1 if the JSON omits them; with both container fields at -1, the container ratio
     * computes to 1.0.
     */
    @JsonProperty("containerWidth")
    public int containerWidth = -1;
    @JsonProperty("containerHeight")
    public int containerHeight = -1;
    @JsonProperty("width")
    public int width = -1;
    @JsonProperty("height")
    public int height = -1;

    @JsonProperty("marginLeft")
    public int marginLeft = -1;
    @JsonProperty("marginTop")
    public int marginTop = -1;
    @JsonProperty("marginRight")
    public int marginRight = -1;
    @JsonProperty("marginBottom")
    public int marginBottom = -1;

    @JsonProperty("fullScreen")
    public boolean fullScreen;


    @Override
    @JsonIgnore
    public boolean hasCanAdjustTexture() {
        return false;
    }

    @JsonIgnore
    public List<String> getStickerFrames() {
        List<String> stickerFrames = new ArrayList<>();
        // Frames run from startNum to endNum inclusive: startNum 1, endNum 3, srcDir "s" and
        // imagesPrefix "f" give <dir>/s/f1.png through <dir>/s/f3.png. An endNum below startNum
        // yields an empty list.
        for (int i = startNum; i <= endNum; i++) {
            stickerFrames.add(ConfigManager.imagesEffectsDir.getPath() + "/" + srcDir + "/" + imagesPrefix + i + ".png");
        }
        return stickerFrames;
    }

    @JsonIgnore
    public List<String> getStickerFrameNames() {
        List<String> stickerFrames = new ArrayList<>();
        // Same numbering as getStickerFrames but only bare file names, so the two lists line up
        // index by index.
        for (int i = startNum; i <= endNum; i++) {
            stickerFrames.add(imagesPrefix + i + ".png");
        }
        return stickerFrames;
    }

    @Override
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        return super.getLutBlendImages(ConfigManager.imagesEffectsDir);
    }

    @JsonIgnore
    public int getCompleteFrameIndex() {
        // Gives an index into the frame list, not a frame number: completeFrameNum 12 with
        // startNum 10 gives 2.
        return completeFrameNum - startNum;
    }

    @JsonIgnore
    public float getRatioContainer() {
        // Float division, so 1080 by 1920 gives 0.5625 rather than 0.
        return containerWidth * 1f / containerHeight;
    }

    @JsonIgnore
    public float getRatioSticker() {
        return width * 1f / height;
    }

    @JsonIgnore
    public float getStickerRatioWidth() {
        return width * 1f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioHeight() {
        return height * 1f / containerWidth;
    }

    // -1 means the margin is not set
    @JsonIgnore
    public float getStickerRatioLeft() {
        // Margins become container fractions: marginLeft 54 with containerWidth 1080 gives 0.05.
        // Horizontal margins divide by width and vertical ones by height.
        return marginLeft == -1 ? -1f : marginLeft * 1f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioTop() {
        return marginTop == -1 ? -1f : marginTop * 1f / containerHeight;
    }

    @JsonIgnore
    public float getStickerRatioRight() {
        return marginRight == -1 ? -1f : marginRight * 1f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioBottom() {
        return marginBottom == -1 ? -1f : marginBottom * 1f / containerHeight;
    }

    @JsonIgnore
    public FxStickerData generateFxSticker(int stickerId) {
        // Each call builds a fresh FxStickerData and recomputes the frame list and all ratios from
        // the current fields.
        FxStickerData stickerData = new FxStickerData();
        stickerData.id = stickerId;

        stickerData.duration = duration;
        stickerData.framePaths = getStickerFrames();
        stickerData.startIndex = getCompleteFrameIndex();
        stickerData.aspectRatio = getRatioContainer();
        stickerData.stickerRatio = getRatioSticker();
        stickerData.widthScale = getStickerRatioWidth();
        stickerData.heightRatio = getStickerRatioHeight();

        stickerData.marginLeft = getStickerRatioLeft();
        stickerData.marginTop = getStickerRatioTop();
        stickerData.marginRight = getStickerRatioRight();
        stickerData.marginBottom = getStickerRatioBottom();
        stickerData.alpha = opacity;

        stickerData.fitScreen = fullScreen;
        return stickerData;
    }

}
