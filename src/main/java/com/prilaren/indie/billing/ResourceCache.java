/*
 * Maps effect images, videos, fonts, filters, music and text fonts to local files under the
 * ConfigManager folders and to CDN URLs, pairing a check method with a download method for each
 * kind of resource. Each check walks a resource's files in a fixed order and returns SUCCESS only
 * if every file exists; at the first missing file it returns the DownloadManager state for that
 * file's URL. Each download method asks the shared DownloadManager to fetch missing files and
 * passes the caller's listener to every request. One instance is shared through getInstance.
 */
package com.prilaren.indie.billing;

import com.prilaren.cdn.CdnManager;
import com.prilaren.indie.App;
import com.prilaren.indie.bean.AnimTextFont;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StellarEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.util.download.DownloadManager;
import com.prilaren.indie.util.download.DownloadState;

import java.io.File;
import java.util.List;

public class ResourceCache {

    /**
     * The holder class is initialized on the first getInstance call, and JVM class initialization
     * ensures the instance is built only once even with concurrent callers.
     */
    private static final class SingletonHolder {
        private static final ResourceCache INSTANCE = new ResourceCache();
    }

    public static ResourceCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private DownloadManager downloader = DownloadManager.getInstance();
    /**
     * These hold the File references ConfigManager had when this class loaded; if ConfigManager
     * reassigns its fields later, this class keeps the old folders.
     */
    private static File effectVideoDir = ConfigManager.videoEffectsDir;
    private static File effectImageDir = ConfigManager.imagesEffectsDir;
    public File filesDir;

    /**
     * Needs App.appContext to be set before the first getInstance call.
     */
    private ResourceCache() {
        filesDir = App.appContext.getFilesDir();
    }

    /**
     * Cover names are resolved under the covers_v2 path on the CDN; no local file is kept for them
     * here.
     */
    public String getCoverUrl(String fileName) {
        String coverUrl = CdnManager.getInstance().resolveResourceUrl(false, "covers_v2/" + fileName);
        return coverUrl;
    }

    public File getVideoFile(String fileName) {
        return new File(effectVideoDir, fileName);
    }

    public String getVideoUrl(String fileName) {
        String url = CdnManager.getInstance().resolveResourceUrl(false, "effect_video_v2/" + fileName);
        return url;
    }

    /**
     * A missing video part counts as SUCCESS. Order is main file, then blend images, then the view
     * effect; for example, if the main file exists but the second blend image is missing, the
     * state for that image's URL is returned and the view effect is never checked. A video
     * effect's blend images live in the video folder, unlike a view effect's, which live in the
     * image folder.
     */
    public DownloadState checkVideoEffect(Effect effect) {
        if (effect.videoEffect == null) return DownloadState.SUCCESS;

        File destFile = getVideoFile(effect.videoEffect.fileName);
        String url = getVideoUrl(effect.videoEffect.fileName);
        if (!destFile.exists()) {
            return downloader.getState(url);
        }
        if (effect.videoEffect.blendImages != null) {
            for (BlendImage blendImage : effect.videoEffect.blendImages) {
                File file = getVideoFile(blendImage.imageName);
                String url1 = getVideoUrl(blendImage.imageName);
                if (!file.exists()) {
                    return downloader.getState(url1);
                }
            }
        }

        if (effect.videoEffect.viewEffect != null) {
            DownloadState viewEffectState = checkViewEffect(effect.videoEffect.viewEffect);
            return viewEffectState;
        }
        return DownloadState.SUCCESS;
    }

    /**
     * Every missing video file and blend image gets a download request whatever its current
     * DownloadManager state, while the nested view effect only requests files whose state is FAIL.
     */
    public void downloadVideoEffect(Effect effect, DownloadManager.DownloadListener listener) {
        if (effect.videoEffect == null) return;

        File file = getVideoFile(effect.videoEffect.fileName);
        if (!file.exists()) {
            String url = getVideoUrl(effect.videoEffect.fileName);
            downloader.download(effect.videoEffect.fileName, url, file, listener);
        }

        if (effect.videoEffect.blendImages != null) {
            for (BlendImage blendImage : effect.videoEffect.blendImages) {
                file = getVideoFile(blendImage.imageName);
                if (!file.exists()) {
                    String url = getVideoUrl(blendImage.imageName);
                    downloader.download(blendImage.imageName, url, file, listener);
                }
            }
        }
        if (effect.videoEffect.viewEffect != null) {
            downloadViewEffect(effect.videoEffect.viewEffect, listener);
        }
    }

    /**
     * A null view effect yields FAIL here, whereas the video and prism checks treat a null part as
     * SUCCESS. Blend images with no name are skipped, and each decor counts only when both the
     * decor and its imageName are set.
     */
    public DownloadState checkViewEffect(ViewEffect viewEffect) {
        if (viewEffect == null) return DownloadState.FAIL;

        if (viewEffect.blendImages != null) {
            for (BlendImage blendImage : viewEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                File srcFile = getImageFile(blendImage.imageName);
                if (!srcFile.exists()) {
                    return DownloadManager.getInstance().getState(getImageUrl(blendImage.imageName));
                }
            }
        }
        if (viewEffect.topDecor != null && viewEffect.topDecor.imageName != null) {
            File file = getImageFile(viewEffect.topDecor.imageName);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getImageUrl(viewEffect.topDecor.imageName));
            }
        }

        if (viewEffect.bottomDecor != null && viewEffect.bottomDecor.imageName != null) {
            File file = getImageFile(viewEffect.bottomDecor.imageName);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getImageUrl(viewEffect.bottomDecor.imageName));
            }
        }

        if (viewEffect.fullScreenDecor != null && viewEffect.fullScreenDecor.imageName != null) {
            File file = getImageFile(viewEffect.fullScreenDecor.imageName);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getImageUrl(viewEffect.fullScreenDecor.imageName));
            }
        }

        // Effect fonts resolve to effectFontDir and the effect_font CDN path, separate from the
        // text fonts further down.
        if (viewEffect.fonts != null) {
            for (String font : viewEffect.fonts) {
                File file = getEffectFontFile(font);
                if (!file.exists()) {
                    String url = getFontUrl(font);
                    return DownloadManager.getInstance().getState(url);
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    /**
     * Null yields FAIL; blend images with no name are skipped, and the rest resolve in the image
     * folder.
     */
    public DownloadState checkPrequelEffect(PrequelEffect prequelEffect) {
        if (prequelEffect == null) return DownloadState.FAIL;

        if (prequelEffect.blendImages != null) {
            for (BlendImage blendImage : prequelEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                File file = getImageFile(blendImage.imageName);
                if (!file.exists()) {
                    return DownloadManager.getInstance().getState(getImageUrl(blendImage.imageName));
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    public void downloadPrequelEffect(PrequelEffect prequelEffect, DownloadManager.DownloadListener listener) {
        if (prequelEffect == null) return;

        if (prequelEffect.blendImages != null) {
            for (BlendImage blendImage : prequelEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                String url = getImageUrl(blendImage.imageName);
                File file = getImageFile(blendImage.imageName);
                if (!file.exists()) {
                    // A request is made only when DownloadManager reports FAIL for the URL; any
                    // other state leaves that file alone.
                    if (downloader.getState(url) == DownloadState.FAIL) {
                        downloader.download(blendImage.imageName, url, file, listener);
                    }
                }
            }
        }
    }

    public File getEffectFontFile(String fontName) {
        return new File(ConfigManager.effectFontDir, fontName);
    }

    public String getFontUrl(String fontName) {
        String url = CdnManager.getInstance().resolveResourceUrl(false, "effect_font/" + fontName);
        return url;
    }

    public File getImageFile(String imageName) {
        return new File(effectImageDir, imageName);
    }

    public String getImageUrl(String imageName) {
        String local_dirname = "effect_image_v2";
        String url = CdnManager.getInstance().resolveResourceUrl(false, local_dirname + "/" + imageName);
        return url;
    }

    /**
     * viewEffect must be non-null, since it is read without a check. Files are visited in the same
     * order as checkViewEffect, and each missing file is requested only while its URL state is
     * FAIL, so a file already in another state is not requested again.
     */
    public void downloadViewEffect(ViewEffect viewEffect, DownloadManager.DownloadListener listener) {
        if (viewEffect.blendImages != null) {
            for (BlendImage blendImage : viewEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                String url = getImageUrl(blendImage.imageName);
                File file = getImageFile(blendImage.imageName);
                if (!file.exists()) {
                    if (downloader.getState(url) == DownloadState.FAIL) {
                        downloader.download(blendImage.imageName, url, file, listener);
                    }
                }
            }
        }
        if (viewEffect.topDecor != null && viewEffect.topDecor.imageName != null) {
            File file = getImageFile(viewEffect.topDecor.imageName);
            String url = getImageUrl(viewEffect.topDecor.imageName);
            if (!file.exists()) {
                if (downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(viewEffect.topDecor.imageName, url, file, listener);
                }
            }
        }
        if (viewEffect.bottomDecor != null && viewEffect.bottomDecor.imageName != null) {
            File file = getImageFile(viewEffect.bottomDecor.imageName);
            String url = getImageUrl(viewEffect.bottomDecor.imageName);
            if (!file.exists()) {
                if (downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(viewEffect.bottomDecor.imageName, url, file, listener);
                }
            }
        }
        if (viewEffect.fullScreenDecor != null && viewEffect.fullScreenDecor.imageName != null) {
            File file = getImageFile(viewEffect.fullScreenDecor.imageName);
            String url = getImageUrl(viewEffect.fullScreenDecor.imageName);
            if (!file.exists()) {
                if (downloader.getState(url) == DownloadState.FAIL) {
                    downloader.download(viewEffect.fullScreenDecor.imageName, url, file, listener);
                }
            }
        }
        if (viewEffect.fonts != null) {
            for (String font : viewEffect.fonts) {
                File file = getEffectFontFile(font);
                String url = getFontUrl(font);
                if (!file.exists()) {
                    if (downloader.getState(url) == DownloadState.FAIL) {
                        downloader.download(font, url, file, listener);
                    }
                }
            }
        }
    }

    /**
     * FAIL when neither a star nor a kira part is present. The star image comes only from
     * starEffect, and the LUT list comes from starEffect when set, otherwise from kiraEffect; only
     * its first entry is checked. The kira view-effect result is returned only when it is not
     * SUCCESS.
     */
    public DownloadState checkStarEffect(Effect effect) {
        if (effect == null) return DownloadState.FAIL;
        if (effect.starEffect == null && effect.kiraEffect == null) return DownloadState.FAIL;

        //star
        String starImage = effect.starEffect != null ? effect.starEffect.starImage : null;
        if (starImage != null) {
            File file = getImageFile(starImage);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getImageUrl(starImage));
            }
        }
        // star filter
        List<BlendImage> filterImages = effect.starEffect != null ? effect.starEffect.getLutBlendImages() : effect.kiraEffect.getLutBlendImages();
        if (filterImages != null && filterImages.size() > 0) {
            File file = getImageFile(filterImages.get(0).imageName);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getImageUrl(filterImages.get(0).imageName));
            }
        }
        if (effect.kiraEffect != null && effect.kiraEffect.viewEffect != null) {
            DownloadState state = checkViewEffect(effect.kiraEffect.viewEffect);
            if (state != DownloadState.SUCCESS) {
                return state;
            }
        }

        return DownloadState.SUCCESS;
    }

    public void downloadStarEffect(Effect effect, DownloadManager.DownloadListener listener) {
        if (effect == null) return;
        if (effect.starEffect == null && effect.kiraEffect == null) return;

        //star
        String starImage = effect.starEffect != null ? effect.starEffect.starImage : null;
        if (starImage != null) {
            String url = getImageUrl(starImage);
            File file = getImageFile(starImage);
            if (!file.exists()) {
                // Star and LUT downloads use the URL itself as the download id, while video
                // downloads use the file name.
                downloader.download(url, url, file, listener);
            }
        }
        // star filter
        List<BlendImage> filterImages = effect.starEffect != null ? effect.starEffect.getLutBlendImages() : effect.kiraEffect.getLutBlendImages();
        if (filterImages != null && filterImages.size() > 0) {
            String filterUrl = getImageUrl(filterImages.get(0).imageName);
            File filterFile = getImageFile(filterImages.get(0).imageName);
            if (!filterFile.exists()) {
                downloader.download(filterUrl, filterUrl, filterFile, listener);
            }
        }

        if (effect.kiraEffect != null && effect.kiraEffect.viewEffect != null) {
            downloadViewEffect(effect.kiraEffect.viewEffect, listener);
        }
    }

    public File getStickerFrameFile(String srcDir, String frameName) {
        // Sticker frames sit in a subfolder named by srcDir under the image folder, while LUT
        // images sit at the folder's root.
        return new File(effectImageDir.getPath() + "/" + srcDir, frameName);
    }

    public String getStickerFrameUrl(String srcDir, String frameName) {
        String local_dirname = "effect_image_v2";
        String url = CdnManager.getInstance().resolveResourceUrl(false, local_dirname + "//" + srcDir + "/" + frameName);
        return url;
    }

    public File getRootImageFile(String blendImageName) {
        return new File(effectImageDir.getPath(), blendImageName);
    }

    public String getRootImageUrl(String imageName) {
        String local_dirname = "effect_image_v2";
        String url = CdnManager.getInstance().resolveResourceUrl(false, local_dirname + "//" + imageName);
        return url;
    }

    /**
     * Unlike the star check, every LUT image is checked, each at the image root; then every frame
     * in srcDir. The first missing file decides the returned state.
     */
    public DownloadState checkStickerEffect(StickerEffect stickerEffect) {
        if (stickerEffect == null) return DownloadState.FAIL;

        List<BlendImage> filterImages = stickerEffect.getLutBlendImages();
        if (filterImages != null && filterImages.size() > 0) {
            for (BlendImage blendImage : filterImages) {
                File file = getRootImageFile(blendImage.imageName);
                if (!file.exists()) {
                    return DownloadManager.getInstance().getState(getRootImageUrl(blendImage.imageName));
                }
            }
        }

        List<String> frameNameList = stickerEffect.getStickerFrameNames();
        if (frameNameList != null) {
            for (String frameName : frameNameList) {
                File file = getStickerFrameFile(stickerEffect.srcDir, frameName);
                if (!file.exists()) {
                    return DownloadManager.getInstance().getState(getStickerFrameUrl(stickerEffect.srcDir, frameName));
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    public void downloadStickerEffect(StickerEffect stickerEffect, DownloadManager.DownloadListener listener) {
        if (stickerEffect == null) return;

        // The srcDir folder is created before any frame download targets it, so frame files have
        // an existing parent folder.
        File assetsDir = new File(effectImageDir.getPath() + "/" + stickerEffect.srcDir);
        if (!assetsDir.exists()) {
            assetsDir.mkdirs();
        }

        List<BlendImage> filterImages = stickerEffect.getLutBlendImages();
        if (filterImages != null && filterImages.size() > 0) {
            for (BlendImage blendImage : filterImages) {
                File file = getRootImageFile(blendImage.imageName);
                String url = getRootImageUrl(blendImage.imageName);
                if (!file.exists()) {
                    downloader.download(url, url, file, listener);
                }
            }
        }
        List<String> frameNameList = stickerEffect.getStickerFrameNames();
        if (frameNameList != null) {
            for (String frameName : frameNameList) {
                File file = getStickerFrameFile(stickerEffect.srcDir, frameName);
                String url = getStickerFrameUrl(stickerEffect.srcDir, frameName);
                if (!file.exists()) {
                    downloader.download(url, url, file, listener);
                }
            }
        }
    }

    /**
     * FAIL for a null effect or a missing stellar part; blend images with no name are skipped.
     */
    public DownloadState checkStellarEffect(Effect effect) {
        if (effect == null) return DownloadState.FAIL;
        if (effect.stellarEffect == null) return DownloadState.FAIL;

        StellarEffect stellarEffect = effect.stellarEffect;
        if (stellarEffect.blendImages != null) {
            for (BlendImage blendImage : stellarEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                File file = getImageFile(blendImage.imageName);
                if (!file.exists()) {
                    return DownloadManager.getInstance().getState(getImageUrl(blendImage.imageName));
                }
            }
        }
        return DownloadState.SUCCESS;
    }

    public DownloadState downloadStellarEffect(Effect effect, DownloadManager.DownloadListener listener) {
        if (effect == null) return DownloadState.FAIL;
        if (effect.stellarEffect == null) return DownloadState.FAIL;

        StellarEffect stellarEffect = effect.stellarEffect;
        if (stellarEffect.blendImages != null) {
            for (BlendImage blendImage : stellarEffect.blendImages) {
                if (blendImage.imageName == null) continue;

                File file = getImageFile(blendImage.imageName);
                String url = getImageUrl(blendImage.imageName);
                // Every named blend image is requested with an empty id, whether or not its file
                // already exists. The SUCCESS returned below only means the requests were made,
                // not that they have finished.
                DownloadManager.getInstance().download("", url, file, listener);
            }
        }
        return DownloadState.SUCCESS;
    }

    public File getFilterFile(String lutImage) {
        return new File(ConfigManager.filtersDir, lutImage);
    }

    public String getFilterUrl(String fileName) {
        String url = CdnManager.getInstance().resolveResourceUrl(false, "filter_v2/" + fileName);
        return url;
    }

    /**
     * A filter with no lutImage needs no file and counts as SUCCESS.
     */
    public DownloadState checkFilter(Filter filter) {
        if (filter == null) return DownloadState.FAIL;

        if (filter.lutImage != null) {
            File file = getFilterFile(filter.lutImage);
            if (!file.exists()) {
                return DownloadManager.getInstance().getState(getFilterUrl(filter.lutImage));
            }
        }
        return DownloadState.SUCCESS;
    }

    /**
     * filter must be non-null, since lutImage is read without a check.
     */
    public void downloadFilter(Filter filter, DownloadManager.DownloadListener listener) {
        if (filter.lutImage != null) {
            String url = getFilterUrl(filter.lutImage);
            File file = getFilterFile(filter.lutImage);
            if (!file.exists()) {
                downloader.download(url, url, file, listener);
            }
        }
    }

    /**
     * A null prism effect counts as SUCCESS. Background video, foreground video, then blend images
     * are checked, all in the video folder, and the first missing one decides the state.
     */
    public DownloadState checkPrismEffect(PrismEffect prismEffect) {
        if (prismEffect == null) return DownloadState.SUCCESS;

        if (prismEffect.bgVideo != null) {
            File destFile = getVideoFile(prismEffect.bgVideo.videoName);
            String url = getVideoUrl(prismEffect.bgVideo.videoName);
            if (!destFile.exists()) {
                return downloader.getState(url);
            }
        }

        if (prismEffect.fgVideo != null) {
            File destFile = getVideoFile(prismEffect.fgVideo.videoName);
            String url = getVideoUrl(prismEffect.fgVideo.videoName);
            if (!destFile.exists()) {
                return downloader.getState(url);
            }
        }

        if (prismEffect.blendImages != null) {
            for (BlendImage elem : prismEffect.blendImages) {
                File destFile = getVideoFile(elem.imageName);
                String url = getVideoUrl(elem.imageName);
                if (!destFile.exists()) {
                    return downloader.getState(url);
                }
            }
        }

        return DownloadState.SUCCESS;
    }

    /**
     * Mirrors checkPrismEffect's order; each missing file is requested under its own name as the
     * id, whatever its current download state.
     */
    public void downloadPrismEffect(PrismEffect prismEffect, DownloadManager.DownloadListener listener) {
        if (prismEffect == null) return;

        if (prismEffect.bgVideo != null) {
            File file = getVideoFile(prismEffect.bgVideo.videoName);
            String url = getVideoUrl(prismEffect.bgVideo.videoName);
            if (!file.exists()) {
                downloader.download(prismEffect.bgVideo.videoName, url, file, listener);
            }
        }

        if (prismEffect.fgVideo != null) {
            File file = getVideoFile(prismEffect.fgVideo.videoName);
            String url = getVideoUrl(prismEffect.fgVideo.videoName);
            if (!file.exists()) {
                downloader.download(prismEffect.fgVideo.videoName, url, file, listener);
            }
        }

        if (prismEffect.blendImages != null) {
            for (BlendImage blendImage : prismEffect.blendImages) {
                File file = getVideoFile(blendImage.imageName);
                if (!file.exists()) {
                    String url = getVideoUrl(blendImage.imageName);
                    downloader.download(blendImage.imageName, url, file, listener);
                }
            }
        }
    }

    public String getPurchasePreviewUrl(String fileName) {
        // Preview names are given without an extension; .jpg is appended and the path is resolved
        // through getUrlAndLoad rather than resolveResourceUrl.
        String filepath = "purchase/preview/" + fileName + ".jpg";
        String url = CdnManager.getInstance().getUrlAndLoad("intromaker", filepath, false);
        return url;
    }

    /**
     * Music names are stored without an extension; .m4a is added to both the local file and the
     * URL, so name "x" maps to x.m4a in each.
     */
    public File getMusicFile(String musicName) {
        return new File(ConfigManager.musicsDir, musicName + ".m4a");
    }

    public String getMusicUrl(String musicName) {
        return CdnManager.getInstance().getUrl("intromaker", "purchase/sound_c/" + musicName + ".m4a");
    }

    public DownloadState checkMusic(String musicName) {
        File musicFile = getMusicFile(musicName);
        if (musicFile.exists()) return DownloadState.SUCCESS;

        String url = getMusicUrl(musicName);
        return downloader.getState(url);
    }

    /**
     * Starts the download even if the file already exists; resId is the id the DownloadManager
     * sees, not the file name.
     */
    public void downloadMusic(String resId, LibMusic musicInfo, DownloadManager.DownloadListener listener) {
        String url = getMusicUrl(musicInfo.filename);
        File dst = getMusicFile(musicInfo.filename);
        downloader.download(resId, url, dst, listener);
    }

    public String getTextCoverUrl(String coverName) {
        return CdnManager.getInstance().resolveResourceUrl(false, "text/covers/" + coverName);
    }

    public File getTextFontFile(String fontName) {
        return new File(ConfigManager.textFontsDir, fontName);
    }

    public String getTextFontUrl(String fontName) {
        return CdnManager.getInstance().resolveResourceUrl(false, "text/fonts/" + fontName);
    }

    /**
     * An existing file counts as SUCCESS; otherwise the DownloadManager state for the text-font
     * URL is returned.
     */
    public DownloadState checkTextFont(String fontName) {
        File file = getTextFontFile(fontName);
        if (file.exists()) return DownloadState.SUCCESS;

        return downloader.getState(getTextFontUrl(fontName));
    }

    public void downloadTextFont(AnimTextFont e, DownloadManager.DownloadListener listener) {
        File dst = getTextFontFile(e.fontName);
        String url = getTextFontUrl(e.fontName);
        // The download is always requested, with an empty id and whether or not the file exists;
        // checkTextFont can be used first to skip fonts already present.
        downloader.download("", url, dst, listener);
    }


}
