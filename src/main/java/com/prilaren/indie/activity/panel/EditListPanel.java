/*
 * Drives the edit screen's bottom list of effects and filters, and the adjust panel of sliders for
 * whichever item is selected. The panels are inflated from view stubs on first show, and the
 * category lists load on a background thread before being posted back to the UI thread. Selecting
 * an effect clears the overlay layer, then applyEffect branches on the effect type to push
 * textures, shader parameters and overlay views into the shared VideoPreviewer; selecting a filter
 * sets a LUT and its strength. Slider values live in per-item AdjustCache objects held in an
 * in-memory map, so re-selecting an item restores its last settings. Playback callbacks keep
 * sticker and layer overlays in step with the preview time, and mediaInfo is read on those paths
 * and when effects are applied.
 */
package com.prilaren.indie.activity.panel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.CategoryAdapter;
import com.prilaren.indie.adapter.EffectAdapter;
import com.prilaren.indie.adapter.FilterAdapter;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.bean.AdjustCache;
import com.prilaren.indie.bean.AdjustTypeEnum;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Category;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.KiraEffect;
import com.prilaren.indie.bean.LayerShader;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StellarEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.media.MediaType2;
import com.prilaren.indie.media.effectview.EffectLayerView;
import com.prilaren.indie.media.effectview.EffectLayerViewFactory;
import com.prilaren.indie.media.fxsticker.FxStickerData;
import com.prilaren.indie.media.fxsticker.FxStickerView;
import com.prilaren.indie.media.render.VideoPreviewer;
import com.prilaren.indie.media.shader.multipass.PrequelShader;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.view.BaseSeekBar;
import com.prilaren.indie.view.ColorSeekBar;
import com.prilaren.indie.view.CustomSeekBar;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;
import com.prilaren.indie.view.WatermarkView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the effect and filter lists, the slider panel and the overlay container for one
 * EditActivity. Its views are bound only after the first showEffectPanel or showFilterPanel call.
 */
public class EditListPanel {
    /**
     * Host activity, used to find the view stubs, read strings, launch the VIP screen, toggle the
     * menu and create overlay and slider views.
     */
    private EditActivity activity;

    /**
     * Holds the slider panel, which is shown while an item is being adjusted and hidden again by
     * the cancel and done buttons.
     */
    @BindView(R.id.cl_adjust_panel)
    ConstraintLayout adjustPanel;
    /**
     * getOrCreateSeekBar adds bars here once and keeps them; afterwards bars are only shown or
     * hidden, never removed.
     */
    @BindView(R.id.ll_seekBars_panel)
    LinearLayout adjustSeekBarsPanel;

    /**
     * Also serves as the inflation flag: it stays null until ensurePanelInflated has bound the
     * views.
     */
    @BindView(R.id.cl_list)
    ConstraintLayout listPanel;
    /**
     * Shared by effects and filters; showEffectPanel and showFilterPanel swap in the matching item
     * adapter.
     */
    @BindView(R.id.rv_list)
    SmartRecyclerView listRv;
    /**
     * Shared the same way as listRv, with the category adapter swapped on each show call.
     */
    @BindView(R.id.rv_categories)
    SmartRecyclerView categoriesRv;

    /**
     * Snapshot of BillingManager.vipUnlocked taken at setup. refreshAdapters compares the live
     * flag against it so the lists redraw only once, on the change from locked to unlocked.
     */
    private boolean vipUnlocked;

    private CategoryAdapter<Effect> effectCategoryAdapter;
    private CategoryAdapter<Filter> filterCategoryAdapter;

    private EffectAdapter effectAdapter;
    private FilterAdapter filterAdapter;

    /**
     * The effect whose render state is applied. onEffectSelected compares by reference, so tapping
     * the same object again opens its adjust panel instead of re-applying it.
     */
    public Effect currentEffect;
    /**
     * Renderer that every apply method and slider callback writes into. It is assigned from
     * outside; applyEffect and applyFilter do nothing while it is null.
     */
    public VideoPreviewer effectRenderer;
    /**
     * Filter applied to the preview. Like currentEffect, it is compared by reference to detect a
     * second tap.
     */
    public Filter currentFilter;
    public MediaInfo mediaInfo;
    public WatermarkView watermarkView;

    /**
     * Overlay view added to overLayerPanel by the active effect. While it is non-null, playback
     * callbacks refresh it.
     */
    private EffectLayerView effectLayerView;
    /**
     * Assigned through a post after the sticker view is added, so it stays null until the view's
     * message queue runs. While it is non-null, playback callbacks drive its time.
     */
    private FxStickerView fxStickerView;

    /**
     * Container for overlay views. Its current width and height size each overlay, and the
     * renderer is handed this panel as its main overlay.
     */
    @BindView(R.id.rl_overlayer)
    RelativeLayout overLayerPanel;

    // cache现在没有持久存储机制，退出应用后将丢失

    private Map<String, AdjustCache> adjustCacheMap;

    /**
     * Cache being edited while the slider panel is open; seek bar callbacks write into it. Entries
     * come from adjustCacheMap, keyed by effect file name for effects and by LUT image for
     * filters.
     */
    private AdjustCache adjustCache;
    /**
     * Copy of adjustCache taken when the slider panel opens. Cancel passes it to the slider setup
     * methods so the bars show the values from before the edit.
     */
    private AdjustCache adjustCacheBackup;

    /**
     * One bar per adjust type, reused across every effect and filter. The insertion-ordered map is
     * created on first use.
     */
    private Map<AdjustTypeEnum, BaseSeekBar> seekBarMap;

    /**
     * Only openFilterAdjust and openEffectAdjust set it; until one of them runs it keeps its
     * default of 0.
     */
    private int adjustMode; // 当前调节 0：filter 1：effect

    /**
     * True for about one second after an effect switch; isNotSwitching reports the opposite.
     */
    private boolean switchPending = false;
    /**
     * Incremented on every switch. The delayed clear compares its saved value against this counter
     * so that only the newest switch clears the flag.
     */
    private int switchCounter = 0;

    /**
     * Only stores the activity; no view lookups happen until a panel is first shown.
     */
    public EditListPanel(EditActivity activity) {
        this.activity = activity;
    }

    private void ensurePanelInflated() {
        // A non-null listPanel means the stubs are inflated and bound already, so later calls
        // return at once.
        if (listPanel != null) {
            return;
        }
        ((ViewStub) activity.findViewById(R.id.stub_list_panel)).inflate();
        ((ViewStub) activity.findViewById(R.id.stub_effect_adjust)).inflate();
        // The BindView targets live inside both stubs, so both must be inflated first; ButterKnife
        // throws when a required binding is missing.
        ButterKnife.bind(this, activity);
        // Set up only after binding, because it dereferences the bound RecyclerViews.
        setupRecyclerViews();
    }

    private void setupRecyclerViews() {
        // Taken at setup time so refreshAdapters can tell when a purchase completes later.
        vipUnlocked = BillingManager.vipUnlocked;

        // Both lists scroll horizontally and use a smooth-scrolling layout manager, which backs
        // the scroll helpers used when an item or group is tapped.
        listRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        listRv.setHasFixedSize(true);
        ((SimpleItemAnimator) listRv.getItemAnimator()).setSupportsChangeAnimations(false);

        categoriesRv.setLayoutManager(new SmoothLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        categoriesRv.setHasFixedSize(true);
        ((SimpleItemAnimator) categoriesRv.getItemAnimator()).setSupportsChangeAnimations(false);

        // The adapters are created before the background load starts, because the load posts its
        // results into them.
        effectCategoryAdapter = new CategoryAdapter<>();
        filterCategoryAdapter = new CategoryAdapter<>();
        effectCategoryAdapter.setLightTheme(false);
        filterCategoryAdapter.setLightTheme(false);

        effectAdapter = new EffectAdapter();
        filterAdapter = new FilterAdapter();

        // Config lookup runs off the UI thread; the listeners below are attached right away,
        // before the data arrives.
        ThreadUtil.runInBackground(this::loadCategoryData);

        bindCategoryCallbacks();
        bindItemCallbacks();
        bindFilterCallbacks();
    }

    /**
     * Fetches both category lists on a background thread, then hands them to the UI thread.
     */
    private void loadCategoryData() {
        List<Category<Effect>> effectCategories = ConfigManager.getInstance().getEffectCategories();
        List<Category<Filter>> filterCategories = ConfigManager.getInstance().getFilterCategories(false);
        // The fetch can outlast the screen, so results are dropped once the activity is finishing
        // or destroyed rather than posted into dead views.
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }
        // Adapter updates must happen on the UI thread. The arguments are passed filter-first to
        // match the parameter order of updateCategoryLists.
        activity.runOnUiThread(() -> updateCategoryLists(filterCategories, effectCategories));
    }

    /**
     * Fills both category adapters and selects the first category of each list.
     */
    private void updateCategoryLists(List<Category<Filter>> filterCategories, List<Category<Effect>> effectCategories) {
        filterCategoryAdapter.setCategories(filterCategories);
        filterCategoryAdapter.selectCategory(0);
        effectCategoryAdapter.setCategories(effectCategories);
        effectCategoryAdapter.selectCategory(0);
    }

    /**
     * Binds the effect adapters into the shared lists, marks currentEffect as selected and scrolls
     * it near the left edge.
     */
    public void showEffectPanel() {
        ensurePanelInflated();
        listPanel.setVisibility(View.VISIBLE);

        categoriesRv.setAdapter(effectCategoryAdapter);
        listRv.setAdapter(effectAdapter);

        effectAdapter.setSelectedEffect(currentEffect);
        // The scroll target sits three positions before the selected item so that some neighbours
        // show to its left. For example, a selected effect at position 10 scrolls to position 7.
        listRv.scrollToPosition(effectAdapter.getSelectedEffectPosition() - 3);
        AnalyticsHelper.logEvent("功能完成_特效进入");
    }

    /**
     * Filter counterpart of showEffectPanel, with the same adapter swap and the same scroll offset
     * of three.
     */
    public void showFilterPanel() {
        ensurePanelInflated();
        listPanel.setVisibility(View.VISIBLE);

        categoriesRv.setAdapter(filterCategoryAdapter);
        listRv.setAdapter(filterAdapter);

        filterAdapter.setSelectedFilter(currentFilter);
        listRv.scrollToPosition(filterAdapter.getSelectedFilterIndex() - 3);
        AnalyticsHelper.logEvent("功能完成_滤镜进入");
    }

    /**
     * Does nothing before the first inflation, since listPanel is null until then.
     */
    public void setPanelVisible(boolean visible) {
        if (listPanel != null) {
            listPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 同步时间
    public void onPlaybackProgress(long positionUs, long durationUs, long startUs, long endUs) {
        // Called with playback progress. Work is posted to the main thread only while a sticker or
        // layer overlay exists; durationUs and endUs are not read.
        if (effectLayerView != null || fxStickerView != null) {
            ThreadUtil.runOnMainThread(() -> seekOverlaysDelayed(positionUs, startUs));
        }
    }

    private void seekOverlaysDelayed(long positionUs, long startUs) {
        // Image media has no timeline, so only the layer overlay is refreshed; the sticker time is
        // left alone.
        if (mediaInfo.mediaType != MediaType2.IMAGE) {
            if (fxStickerView != null) {
                // 获取原有的模板当前预览时间
                long currentPreviewUs = (positionUs - startUs) % fxStickerView.getDurationUs();
                // The preview position, measured from the clip start, wraps around the sticker's
                // own duration so the sticker loops. For example, start 2,000,000, position
                // 7,500,000 and a sticker duration of 3,000,000 give 5,500,000 % 3,000,000 =
                // 2,500,000 µs.
                fxStickerView.setCurrentTime(currentPreviewUs);
            }
        }

        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    /**
     * Seek counterpart of onPlaybackProgress, with the same overlay guard and main-thread posting.
     */
    public void onPlaybackSeek(long positionUs, long durationUs, long startUs, long endUs) {
        if (effectLayerView != null || fxStickerView != null) {
            ThreadUtil.runOnMainThread(() -> seekOverlays(positionUs, startUs));
        }
    }

    private void seekOverlays(long positionUs, long startUs) {
        // Same sticker wrap and layer refresh as seekOverlaysDelayed.
        if (mediaInfo.mediaType != MediaType2.IMAGE) {
            if (fxStickerView != null) {
                // 获取原有的模板当前预览时间
                long currentPreviewUs = (positionUs - startUs) % fxStickerView.getDurationUs();
                fxStickerView.setCurrentTime(currentPreviewUs);
            }
        }

        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    /**
     * Selecting a category replaces the item list with that category's items.
     */
    private void bindCategoryCallbacks() {
        effectCategoryAdapter.setOnSelectListener(this::onEffectCategorySelected);
        filterCategoryAdapter.setOnSelectListener(this::onFilterCategorySelected);
    }

    /**
     * Scrolls the category strip to the tapped category and loads its non-null effects into the
     * list.
     */
    private void onEffectCategorySelected(int position, Category<Effect> category) {
        categoriesRv.scrollToCategory(position);
        effectAdapter.setEffects(category.getNotNullItems());
    }

    /**
     * Same behaviour as onEffectCategorySelected, for filters.
     */
    private void onFilterCategorySelected(int position, Category<Filter> category) {
        categoriesRv.scrollToCategory(position);
        filterAdapter.setFilters(category.getNotNullItems());
    }

    /**
     * The group listener scrolls the item list to a group position reported by the adapter.
     */
    private void bindItemCallbacks() {
        effectAdapter.setOnSelectListener(this::onEffectSelected);
        effectAdapter.setGroupListener(this::scrollEffectListTo);
    }

    /**
     * A null effect is the "none" item and clears every overlay. A locked effect opens the VIP
     * screen and restorePreviousSelection reverts the list selection, leaving currentEffect unchanged.
     * Tapping the current effect again opens its adjust panel instead of re-applying it.
     */
    private void onEffectSelected(int position, Effect effect) {
        // The scroll happens before any branch, so even a locked or repeated tap brings the item
        // into view.
        listRv.scrollToClickedItem(position);

        if (effect == null) {
            // The none item clears the overlays and renderer state; the selection log separates
            // video from photo.
            clearOverlays();
            currentEffect = null;
            String effectType = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_旧特效_none", effectType));
            return;
        }
        // The lock is checked against the live billing flag, not the vipUnlocked snapshot.
        if (!effect.free && !BillingManager.vipUnlocked) {
            VipActivity.start(activity, 4);
            effectAdapter.restorePreviousSelection();
            AnalyticsHelper.logEvent("内购_编辑页特效进入");
            return;
        }
        if (currentEffect == effect) {
            openEffectAdjust(effect);
            return;
        }
        currentEffect = effect;
        // Overlays must be cleared before applying; otherwise views from the previous effect stay
        // in overLayerPanel together with the new ones.
        clearOverlays();
        // Starts the one-second switching window that isNotSwitching reports.
        markSwitchPending();
        applyEffect(effect);
        reportEffectPress(effect);
    }

    private void scrollEffectListTo(int position) {
        listRv.scrollToGroup(position);
    }

    /**
     * Logs the effect tap. Extra events are logged when the effect is tagged Trending, when the
     * activity carries a non-empty effectName, and when it was opened from the album.
     */
    private void reportEffectPress(Effect effect) {
        AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_特效_%s_点击", effect.displayName));
        if (effect.tag.equals("Trending")) {
            AnalyticsHelper.logEventParams("资源中心", String.format("editpage_effects_T_press_%s", effect.displayName));
        }
        if (activity != null && !TextUtils.isEmpty(activity.effectName)) {
            String effectType = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_%s_%s", effectType, activity.effectName, effect.displayName));
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_%s_旧特效_特效", effectType));
        }
        if (activity != null && activity.fromAlbum) {
            String mediaType = mediaInfo.mediaType == MediaType2.VIDEO ? "video" : "photo";
            AnalyticsHelper.logEventParams("资源中心", String.format("相册_%s_特效_%s_点击", mediaType, effect.displayName));
        }
    }

    /**
     * Rebuilds the current effect from scratch, for example after the renderer has been recreated.
     * With no current effect it only clears, because applyEffect returns on null.
     */
    public void reapplyCurrentEffect() {
        Effect effect = currentEffect;
        clearOverlays();
        applyEffect(effect);
    }

    /**
     * Picks the apply routine by effect.type. The mashup type applies the sticker first and then
     * the video part, so both an overlay view and a blend video are set. A type with no matching
     * branch only toggles direct output on and off.
     */
    public void applyEffect(Effect effect) {
        if (effect == null || effectRenderer == null) {
            return;
        }

        effectRenderer.setDirectOutput(true); // 应用特效期间直接输出

        // Both simple types go through one routine, which itself decides between the animation
        // path and the video-effect path.
        if (effect.type == Effect.TYPE_EFFECT || effect.type == Effect.TYPE_IEFFECT) {
            applySimpleEffect(effect);
        } else if (effect.type == Effect.TYPE_VIDEO) {
            applyVideoEffect(effect);
        } else if (effect.type == Effect.TYPE_STAR) {  // 星空
            applyStarEffect(effect);
        } else if (effect.type == Effect.TYPE_IMG) {
            applyViewEffect(effect);
        } else if (effect.type == Effect.TYPE_STICKER) { // 贴纸
            applyStickerEffect(effect);
        } else if (effect.type == Effect.TYPE_KIRA) {  // kira闪片
            applyKiraEffect(effect);
        } else if (effect.type == Effect.TYPE_PRISM) {  // prism棱镜
            applyPrismEffect(effect);
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {  // 贴纸 + lut
            applyStickerEffect(effect);
            applyVideoEffect(effect);
        } else if (effect.type == Effect.TYPE_PREQUEL) { // Prequel
            applyPrequelEffect(effect);
        } else if (effect.type == Effect.TYPE_STELLAR) { // Stellar
            applyStellarEffect(effect);
        }

        effectRenderer.setDirectOutput(false); // 预览时定时输出
    }

    /**
     * The IEFFECT type is set as an animation effect by file name. The other simple type becomes a
     * video effect whose second argument is true for anything that is not an image, with a fixed
     * 0.5f.
     */
    private void applySimpleEffect(Effect effect) {
        if (effect.type == Effect.TYPE_IEFFECT) {
            effectRenderer.setAnimationEffect(effect.fileName);
        } else {
            boolean nonImage = mediaInfo.mediaType != MediaType2.IMAGE;
            effectRenderer.setVideoEffect(effect.fileName, nonImage, 0.5f);
        }
    }

    // 将effect.videoEffect字段的数据 通过effectRenderer设置 并更新界面View
    private void applyVideoEffect(Effect effect) {
        // Loads effect.videoEffect into the renderer: a blend video, an optional LUT, spark
        // textures, one distortion, hazy and grain parameters, an optional overlay view and layer
        // shaders. A missing or absent video shows a toast and applies nothing. Reading the cache
        // also creates its entry in the map.
        if (effect == null || effect.videoEffect == null || !effect.videoEffect.isExist()) {
            ToastUtil.showShort("The effect is not exist");
            return;
        }
        // 使用缓存中的滤镜数据
        AdjustCache adjustCache = getEffectAdjustCache(effect);

        VideoEffect videoEffect = effect.videoEffect;
        // 普通lut素材设置
        if (mediaInfo.mediaType != MediaType2.IMAGE) {
            // Video media plays the effect video alongside it. An image instead gets a blend video
            // held at staticFrameTime.
            effectRenderer.setVideo(videoEffect);
        } else {
            // staticFrameTime is scaled by 1,000,000 to microseconds, while -1 is passed through
            // unchanged. For example, 1.5 becomes 1,500,000.
            long staticFrameTimeUs = videoEffect.staticFrameTime == -1 ? -1L : (long) (videoEffect.staticFrameTime * 1_000_000);
            effectRenderer.setBlendVideo(videoEffect, staticFrameTimeUs);
        }
        // Sliders run from 0 to 100 and the renderer takes 0 to 1, so a stored opacity of 80
        // becomes 0.8.
        effectRenderer.setBlendOpacity(adjustCache.textureOpacityProgress / 100f);

        // import本地lut蓝图
        List<BlendImage> lutBlendImages = videoEffect.getLutBlendImages();
        // Only the first LUT image is used. Its own opacity goes in as filter opacity, and the
        // cached lut slider becomes the intensity.
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            effectRenderer.setEffectTexture(lutBlendImages.get(0).getImagePath());
            effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);
        }

        // 是否包含 Spark 效果
        List<BlendImage> effectBlendImages = videoEffect.getEffectBlendImages();
        // Spark textures share the texture-opacity slider with the blend video as their alpha
        // scale.
        if (effectBlendImages != null && effectBlendImages.size() > 0) {
            effectRenderer.setBlendImages(effectBlendImages);
            effectRenderer.setAlphaScale((adjustCache.textureOpacityProgress) / 100f);
        }

        // Only the first non-null of the five distortion parameter sets is applied, in the order
        // VHS, VHS2, radial blur, around blur, film. Hazy and grain are checked on their own.
        if (videoEffect.hasEffectParam()) {
            if (videoEffect.effectParams.VHSParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.VHS, videoEffect.effectParams.getVHSParams());
            } else if (videoEffect.effectParams.VHS2Params != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.VHS2, videoEffect.effectParams.getVHS2Params());
            } else if (videoEffect.effectParams.radialBlurParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.RADIAL_BLUR, videoEffect.effectParams.getRadialBlurParams());
            } else if (videoEffect.effectParams.aroundBlurParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.AROUND_BLUR, videoEffect.effectParams.getAroundBlurParams());
            } else if (videoEffect.effectParams.filmParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.FILM, videoEffect.effectParams.getFilmParams());
            }

            if (videoEffect.effectParams.hazyParams != null) {
                // The hazy strength here is fixed at 1.0 rather than taken from the hazy slider.
                effectRenderer.setLookupParams(videoEffect.effectParams.getHazyParams(1.0f));
            }

            if (videoEffect.effectParams.grainParams != null) {     //提取lut模板的颗粒曲线参数来处理
                effectRenderer.setCurve(videoEffect.effectParams.getGrainParams());
            }
        }

        // Builds a layer view sized to the overlay panel's current size, adds it, and registers
        // the panel as the renderer's main overlay. beAffected decides whether the overlay is
        // drawn first. If the factory returns null, no overlay is added.
        if (videoEffect.viewEffect != null) {
            if (videoEffect.viewEffect.haveEffectView()) {
                EffectLayerView fg = EffectLayerViewFactory.create(activity, videoEffect.viewEffect);
                if (fg != null) {
                    fg.applyEffect(videoEffect.viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    overLayerPanel.addView(fg, fg.getMatchParentParams());
                    effectRenderer.setMainOverlay(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    effectRenderer.setMainOverlayDrawFirst(videoEffect.viewEffect.beAffected);
                    effectLayerView = fg;
                }
            }
            if (videoEffect.viewEffect.layerShader != null) {
                LayerShader shader = videoEffect.viewEffect.layerShader;
                // A layer shader of type 3 goes to the animation path; every other type becomes a
                // video effect with false and 0f.
                if (shader.type == 3) {
                    effectRenderer.setAnimationEffect(shader.shaderName);
                } else {
                    effectRenderer.setVideoEffect(shader.shaderName, false, 0f);
                }
            }
        }

        // Here only types 3, 0 and 8 act, and any other type is ignored. Type 8 needs at least two
        // multi-LUT images and passes the first two image paths as the custom filter's inputs.
        if (videoEffect.layerShader != null) { // 添加单张特效滤镜
            LayerShader shader = videoEffect.layerShader;
            if (shader.type == 3) {
                effectRenderer.setAnimationEffect(shader.shaderName);
            } else if (shader.type == 0) {
                effectRenderer.setVideoEffect(shader.shaderName, false,0f);
            } else if (shader.type == 8) {
                List<BlendImage> blendImages = videoEffect.getMultiLutBlendImages();
                if (blendImages != null && blendImages.size() >= 2) {
                    effectRenderer.setCustomFilter(shader.shaderName, blendImages.get(0).getImagePath(), blendImages.get(1).getImagePath());
                }
            }
        }
    }

    // 将effect.starEffect字段的数据 通过effectRenderer设置 并更新界面View
    private void applyStarEffect(Effect effect) {
        // Sets up a star effect: a LUT chosen for image or video, an optional effect texture whose
        // strength comes from the opacity slider, star size and grid size from their sliders, and
        // hazy parameters. Nothing happens when starEffect is missing.
        if (effect != null && effect.starEffect != null) {
            AdjustCache adjustCache = getEffectAdjustCache(effect);

            effectRenderer.setLut(effect.starEffect.getStarSDPath(), mediaInfo.mediaType == MediaType2.IMAGE);

            List<BlendImage> lutBlendImages = effect.starEffect.getLutBlendImages();
            if (lutBlendImages != null && lutBlendImages.size() > 0) {
                effectRenderer.setEffectTexture(lutBlendImages.get(0).getImagePath());
                // Opacity maps inversely onto a LUT strength from 1 to 8. (100 − p) × 7 is integer
                // arithmetic before the float division, so 100 gives 1.0, 60 gives 1 + 280/100 =
                // 3.8 and 0 gives 8.0. applyAdjustProgress uses the same formula.
                effectRenderer.setLutStrength(1f + ((100 - adjustCache.textureOpacityProgress) * 7 / 100f));
                effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
                effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);
            }

            // Star size and quantity are passed as raw 0 to 100 slider values, unlike most
            // parameters, which are scaled to 0 to 1.
            effectRenderer.setStarSize(adjustCache.starSizeProgress);

            effectRenderer.setGridSize(adjustCache.starQuantityProgress);

            if (effect.starEffect.hasEffectParam()) {
                // The hazy slider scales the effect's own hazy parameters, so a stored 50 passes
                // 0.5.
                effectRenderer.setLookupParams(
                        effect.starEffect.effectParams.getHazyParams(adjustCache.hazyProgress / 100f));
            }
        }
    }

    /**
     * True only while the applied effect is of the star type.
     */
    public boolean isStarEffectSelected() {
        return currentEffect != null && currentEffect.type == Effect.TYPE_STAR;
    }

    // 将effect.kiraEffect字段的数据 通过effectRenderer设置 并更新界面View
    public void applyKiraEffect(Effect effect) {
        // Sets up a kira effect: colour parameters, the kira pass enabled for non-image media,
        // strength, an optional LUT, hazy parameters and an optional overlay view. Nothing is
        // applied without kiraEffect.
        if (effect == null || effect.kiraEffect == null) {
            return;
        }

        AdjustCache adjustCache = getEffectAdjustCache(effect);

        KiraEffect kiraEffect = effect.kiraEffect;
        effectRenderer.setKiraParams(kiraEffect.getFloatRGB(), kiraEffect.isColour());
        effectRenderer.setKira(mediaInfo.mediaType != MediaType2.IMAGE);
        // Kira reuses the star-quantity slider as its strength, matching the type 6 branch of
        // STAR_QUANTITY.
        effectRenderer.setKiraStrength(adjustCache.starQuantityProgress / 100f);

        List<BlendImage> lutBlendImages = kiraEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            effectRenderer.setEffectTexture(lutBlendImages.get(0).getImagePath());
            effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);
        }

        // Unlike the star path, hazy is applied only when the hazy parameter set itself is
        // present.
        if (kiraEffect.hasEffectParam() && kiraEffect.effectParams.hazyParams != null) {
            effectRenderer.setLookupParams(
                    kiraEffect.effectParams.getHazyParams(adjustCache.hazyProgress / 100f));
        }

        // Adds the kira overlay the same way as the video path, except that draw order is left
        // unset.
        if (kiraEffect.viewEffect != null) {
            if (kiraEffect.viewEffect.haveEffectView()) {
                EffectLayerView fg = EffectLayerViewFactory.create(activity, kiraEffect.viewEffect);
                if (fg != null) {
                    fg.applyEffect(kiraEffect.viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    overLayerPanel.addView(fg, fg.getMatchParentParams());
                    effectRenderer.setMainOverlay(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                    effectLayerView = fg;
                }
            }
        }
    }

    // 将effect.viewEffect字段的数据 通过effectRenderer设置 并更新界面View
    private void applyViewEffect(Effect effect) {
        // Sets up an image-type effect: spark textures, an optional LUT, a layer shader, an
        // overlay view and distortion, fisheye, hazy and grain parameters. It returns early when
        // the effect, its viewEffect or the renderer is missing.
        if (effect == null || effect.viewEffect == null || effectRenderer == null) {
            return;
        }
        AdjustCache adjustCache = getEffectAdjustCache(effect);

        ViewEffect viewEffect = effect.viewEffect;

        List<BlendImage> textureBlendImages = viewEffect.getEffectBlendImages(); // Spark
        // Only a null list is skipped here, so an empty list is still passed to the renderer.
        if (textureBlendImages != null) {
            effectRenderer.setBlendImages(textureBlendImages);
            effectRenderer.setAlphaScale((adjustCache.textureOpacityProgress) / 100f);
        }

        List<BlendImage> lutBlendImages = viewEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            effectRenderer.setEffectTexture(lutBlendImages.get(0).getImagePath());
            effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f); // 滤镜强度
        }

        if (viewEffect.layerShader != null) {
            LayerShader shader = viewEffect.layerShader;
            // Same shader dispatch as the video path, except that type 0 passes 0.5f instead of
            // 0f.
            if (shader.type == 3) {
                effectRenderer.setAnimationEffect(shader.shaderName);
            } else if (shader.type == 0) {
                effectRenderer.setVideoEffect(shader.shaderName, false, 0.5f);
            } else if (shader.type == 8) {
                List<BlendImage> blendImages = viewEffect.getMultiLutBlendImages();
                if (blendImages != null && blendImages.size() >= 2) {
                    effectRenderer.setCustomFilter(shader.shaderName, blendImages.get(0).getImagePath(), blendImages.get(1).getImagePath());
                }
            }
        }

        // The overlay is built from the same ViewEffect; beAffected decides whether it is drawn
        // before the frame.
        if (viewEffect.haveEffectView()) {
            EffectLayerView fg = EffectLayerViewFactory.create(activity, viewEffect);
            if (fg != null) {
                fg.applyEffect(viewEffect, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                overLayerPanel.addView(fg, fg.getMatchParentParams());
                effectRenderer.setMainOverlay(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());
                effectRenderer.setMainOverlayDrawFirst(viewEffect.beAffected);
                effectLayerView = fg;
            }
        }

        // As in the video path, only the first present distortion is applied, while fisheye, hazy
        // and grain each apply on their own.
        if (viewEffect.hasEffectParam()) {
            if (viewEffect.effectParams.VHSParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.VHS, viewEffect.effectParams.getVHSParams());
            } else if (viewEffect.effectParams.VHS2Params != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.VHS2, viewEffect.effectParams.getVHS2Params());
            } else if (viewEffect.effectParams.radialBlurParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.RADIAL_BLUR, viewEffect.effectParams.getRadialBlurParams());
            } else if (viewEffect.effectParams.aroundBlurParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.AROUND_BLUR, viewEffect.effectParams.getAroundBlurParams());
            } else if (viewEffect.effectParams.filmParams != null) {
                effectRenderer.setDistortion(PrequelShader.EffectType.FILM, viewEffect.effectParams.getFilmParams());
            }

            if (viewEffect.effectParams.fishEyeParams != null) {
                effectRenderer.setFisheye(viewEffect.effectParams.getFishEyeParams());
            }

            if (viewEffect.effectParams.hazyParams != null) {
                // Called without an argument here, unlike the star and kira paths, which scale by
                // the hazy slider.
                effectRenderer.setLookupParams(viewEffect.effectParams.getHazyParams());
            }

            if (viewEffect.effectParams.grainParams != null) {
                effectRenderer.setCurve(viewEffect.effectParams.getGrainParams());
            }
        }

    }

    // 将effect.stickerEffect字段的数据 通过effectRenderer和fxStickerView设置 并更新界面View
    private void applyStickerEffect(Effect effect) {
        // Builds an animated sticker overlay from effect.stickerEffect, adds it to the overlay
        // panel and registers that panel with the renderer. Callers pass a non-null effect, since
        // applyEffect checks it first. The LUT is applied after the overlay.
        if (effect.stickerEffect == null || effectRenderer == null) {
            return;
        }

        StickerEffect stickerEffect = effect.stickerEffect;
        AdjustCache adjustCache = getEffectAdjustCache(effect);
        // The sticker data is generated from the effect's id, and the animation starts at the
        // overlay panel's current size.
        FxStickerData fxStickerData = stickerEffect.generateFxSticker(effect.id);
        FxStickerView fxStickerView = new FxStickerView(overLayerPanel.getContext());
        if (mediaInfo.mediaType == MediaType2.IMAGE) {
            fxStickerView.startAnimation(fxStickerData, overLayerPanel.getWidth(), overLayerPanel.getHeight());
        } else {
            fxStickerView.startAnimation(fxStickerData, overLayerPanel.getWidth(), overLayerPanel.getHeight());
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Match-parent params let the sticker cover the whole overlay panel.
        overLayerPanel.addView(fxStickerView, lp);
        effectRenderer.setMainOverlay(overLayerPanel, overLayerPanel.getWidth(), overLayerPanel.getHeight());

        // The field is set only after the view's queue runs, so playback callbacks do not touch
        // the sticker before it is attached.
        fxStickerView.post(() -> setFxStickerView(fxStickerView));

        List<BlendImage> lutBlendImages = stickerEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            effectRenderer.setEffectTexture(lutBlendImages.get(0).getImagePath());
            effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f); // 滤镜强度
        }
    }

    /**
     * Posted target that publishes the new sticker view to the playback sync code.
     */
    private void setFxStickerView(FxStickerView fxStickerView) {
        this.fxStickerView = fxStickerView;
    }

    // 将effect.prismEffect字段的数据 通过effectRenderer设置 并更新界面View
    public void applyPrismEffect(Effect effect) {
        // Sets up a prism effect for image or video, with opacity from the texture slider and an
        // optional LUT. Nothing happens without prismEffect.
        if (effect == null || effect.prismEffect == null) {
            return;
        }

        AdjustCache adjustCache = getEffectAdjustCache(effect);
        PrismEffect prismEffect = effect.prismEffect;
        effectRenderer.setPrism(prismEffect, mediaInfo.mediaType == MediaType2.IMAGE);
        effectRenderer.setPrismOpacity(adjustCache.textureOpacityProgress / 100f);

        List<BlendImage> lutBlendImages = prismEffect.getLutBlendImages();
        if (lutBlendImages != null && lutBlendImages.size() > 0) {
            effectRenderer.setEffectTexture(prismEffect.getLutBlendImages().get(0).getImagePath());
            effectRenderer.setFilterOpacity(lutBlendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);
        }
    }

    /**
     * Applies the first LUT image as the effect texture and a second one, if present, as the
     * lookup texture, then scales the hazy parameters by the hazy slider.
     */
    private void applyPrequelEffect(Effect effect) {
        if (effect != null && effect.prequelEffect != null) {
            PrequelEffect prequelEffect = effect.prequelEffect;
            AdjustCache adjustCache = getEffectAdjustCache(effect);

            List<BlendImage> blendImages = prequelEffect.getLutBlendImages();
            if (blendImages != null && blendImages.size() > 0) {
                effectRenderer.setEffectTexture(blendImages.get(0).getImagePath());
                effectRenderer.setFilterOpacity(blendImages.get(0).opacity);
                effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);

                if (blendImages.size() > 1) {
                    effectRenderer.setLookupTexture(blendImages.get(1).getImagePath());
                }
            }

            if (prequelEffect.hasHazyParam()) {
                effectRenderer.setLookupParams(
                        prequelEffect.effectParams.getHazyParams(adjustCache.hazyProgress / 100f));
            }
        }
    }

    // 将effect.stellarEffect字段的数据 通过effectRenderer设置 并更新界面View
    private void applyStellarEffect(Effect effect) {
        // Seeds or reads the stellar cache, applies an optional LUT, then pushes the four cached
        // stellar values into the mask. Without stellar parameters it does nothing.
        if (effect == null || effect.stellarEffect == null ||
                effect.stellarEffect.effectParams == null) return;

        StellarEffect stellarEffect = effect.stellarEffect;

        // canBeNull = true returns null instead of a generic default. A first use therefore seeds
        // the cache from the effect's own parameters.
        AdjustCache adjustCache = getAdjustCache(effect, true);
        // On first use the cache comes from the effect's adjusted parameters. Index 0 is scale, 1
        // density, 2 intensity and 3 hue, each multiplied by 100 and truncated, so 0.456 becomes
        // 45.
        if (adjustCache == null) {
            // 没有缓存时，用特效参数初始化缓存
            adjustCache = new AdjustCache();
            stellarEffect.backupParams();
            adjustCache.stellarScaleProgress = (int) (stellarEffect.adjustedParams[0] * 100);
            adjustCache.stellarDensityProgress = (int) (stellarEffect.adjustedParams[1] * 100);
            adjustCache.stellarIntensityProgress = (int) (stellarEffect.adjustedParams[2] * 100);
            adjustCache.stellarHueProgress = (int) (stellarEffect.adjustedParams[3] * 100);

            // The map is created here only if no other lookup has created it yet.
            if (adjustCacheMap == null) {
                adjustCacheMap = new HashMap<>();
            }
            // Stored under the file name, the same key getAdjustCache uses, so later lookups and
            // the sliders find this seeded entry.
            adjustCacheMap.put(effect.fileName, adjustCache);
        }

        List<BlendImage> blendImages = stellarEffect.getLutBlendImages();
        if (blendImages != null && blendImages.size() > 0) {
            effectRenderer.setEffectTexture(blendImages.get(0).getImagePath());
            effectRenderer.setFilterOpacity(blendImages.get(0).opacity);
            effectRenderer.setFilterIntensity(adjustCache.effectLutProgress / 100f);
        }

        if (stellarEffect.effectParams != null) {
            // The argument order is density, intensity, scale, hue, which differs from the index
            // order used for seeding above.
            stellarEffect.resetStellarParams(adjustCache.stellarDensityProgress / 100f,
                    adjustCache.stellarIntensityProgress / 100f,
                    adjustCache.stellarScaleProgress / 100f,
                    adjustCache.stellarHueProgress / 100f);
            effectRenderer.setMask(stellarEffect.adjustedParams);
        }
    }

    /**
     * References are dropped first so that playback callbacks stop touching the old views; then
     * the renderer state is released asynchronously and every overlay view is removed.
     * currentEffect is left unchanged.
     */
    public void clearOverlays() {
        fxStickerView = null;
        effectLayerView = null;
        if (effectRenderer != null) {
            effectRenderer.releaseAsync();
        }
        if (overLayerPanel != null) {
            overLayerPanel.removeAllViews();
        }
    }

    /**
     * Filter counterpart of the effect list callbacks.
     */
    private void bindFilterCallbacks() {
        filterAdapter.setOnSelectListener(this::onFilterSelected);
        filterAdapter.setGroupChangeListener(this::scrollFilterListTo);
    }

    /**
     * A null filter clears the LUT. A locked filter opens the VIP screen and reverts the
     * selection. A new filter is applied and logged, and a second tap on the current filter opens
     * its slider panel.
     */
    private void onFilterSelected(int position, Filter filter) {
        listRv.scrollToClickedItem(position);

        if (filter == null) {
            clearFilter();
            currentFilter = null;
            return;
        }
        if (!filter.free && !BillingManager.vipUnlocked) {
            VipActivity.start(activity, 5);
            filterAdapter.restorePreviousSelection();
            AnalyticsHelper.logEvent("内购_编辑页滤镜进入");
            return;
        }
        if (currentFilter != filter) {
            currentFilter = filter;
            applyFilter(filter);
            AnalyticsHelper.logEventParams("资源中心", String.format("编辑主页_滤镜_%s_点击", filter.showName));
            if (filter.tag.equals("Trending")) {
                AnalyticsHelper.logEventParams("资源中心", String.format("editpage_filters_T_press_%s", filter.showName));
            }
        } else {
            openFilterAdjust();
        }
    }

    private void scrollFilterListTo(int position) {
        listRv.scrollToGroup(position);
    }

    /**
     * The cast picks the String overload, and null removes the filter LUT.
     */
    public void clearFilter() {
        effectRenderer.setFilterEffect((String) null);
    }

    /**
     * Sets the filter LUT and its strength from the filter's cache. For example, a stored 75
     * becomes a strength of 0.75.
     */
    public void applyFilter(Filter filter) {
        if (filter == null || effectRenderer == null) {
            return;
        }
        AdjustCache adjustCache = getFilterAdjustCache(filter);
        effectRenderer.setFilterEffect(filter.getLutImageSDPath());
        effectRenderer.setFilterStrength(adjustCache.filterProgress / 100f);
    }

    /**
     * Redraws both lists only on the change from locked to unlocked, so that lock badges refresh
     * once after a purchase.
     */
    public void refreshAdapters() {
        if (BillingManager.vipUnlocked && !vipUnlocked) {
            vipUnlocked = true;
            if (filterAdapter != null) {
                filterAdapter.notifyDataSetChanged();
            }
            if (effectAdapter != null) {
                effectAdapter.notifyDataSetChanged();
            }
        }
    }

    @OnClick(R.id.tv_cancel_adjust)
    void clickAdjustCancel() {
        // Returns to the list and resets the bars to the backup values. For effects, show is
        // false, so bars only get their progress back and are not made visible.
        if (adjustMode == 0) { // filter
            hideAdjustPanel();
            showFilterPanel();
            // 进度条恢复为调节前的数值
            createFilterAdjustBar(adjustCacheBackup);
            // The menu disabled by the open methods is enabled again.
            activity.setMenuEnabled(true);
        } else if (adjustMode == 1) { // effect
            hideAdjustPanel();
            showEffectPanel();

            showEffectAdjustBars(adjustCacheBackup, currentEffect, false);
            activity.setMenuEnabled(true);
        }
    }

    @OnClick(R.id.tv_done_adjust)
    void clickAdjustDone() {
        // Returns to the list and keeps the values the sliders already wrote into the cache.
        if (adjustMode == 0) { // filter
            hideAdjustPanel();
            showFilterPanel();
            activity.setMenuEnabled(true);
        } else if (adjustMode == 1) { // effect
            hideAdjustPanel();
            showEffectPanel();
            activity.setMenuEnabled(true);
        }
    }

    /**
     * The captured adjustType lets one handler route every bar's changes by its type.
     */
    private void bindSeekBarListener(BaseSeekBar seekBar, AdjustTypeEnum adjustType) {
        seekBar.setOnSeekBarChangeListener((b, progress) ->
                onSeekBarChanged(adjustType, b, progress));
    }

    private void onSeekBarChanged(AdjustTypeEnum adjustType, BaseSeekBar seekBar, int progress) {
        // The filter bar goes to the filter routine, and every effect type goes to
        // applyAdjustProgress.
        switch (adjustType) {
            case FILTER:
                applyFilterProgress(progress);
                break;
            default:
                applyAdjustProgress(adjustType, progress);
                break;
        }
    }

    /**
     * Returns the single bar for an adjust type, creating it on first request. The hue bar is a
     * colour bar and all others are custom bars, and the label is set only at creation.
     */
    private BaseSeekBar getOrCreateSeekBar(AdjustTypeEnum adjustType, String labelName) {
        if (seekBarMap == null) {
            seekBarMap = new LinkedHashMap<>();
        }

        BaseSeekBar seekBar = seekBarMap.get(adjustType);
        if (seekBar == null) {
            if (adjustType == AdjustTypeEnum.STELLAR_HUE) {
                seekBar = new ColorSeekBar(activity, false);
            } else {
                seekBar = new CustomSeekBar(activity, false);
            }
            seekBar.setBarName(labelName);
            seekBarMap.put(adjustType, seekBar);
        }

        // A bar without a parent is added hidden and gets its listener at that point. Since bars
        // are never removed, this happens once per bar.
        if (seekBar.getParent() == null) {
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Spacing of 10 dp above and below each bar.
            barParams.bottomMargin = ScreenUtil.dp2px(10.0f);
            barParams.topMargin = ScreenUtil.dp2px(10.0f);
            adjustSeekBarsPanel.addView(seekBar, barParams);
            seekBar.setVisibility(View.GONE);
            bindSeekBarListener(seekBar, adjustType);
        }
        return seekBar;
    }

    private void hideAdjustPanel() {
        adjustPanel.setVisibility(View.GONE);
    }

    /**
     * Every bar is hidden first, so the open methods can show only those the current item
     * supports.
     */
    private void hideAllSeekBars() {
        int childCount = adjustSeekBarsPanel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = adjustSeekBarsPanel.getChildAt(i);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the filter's cache, creating and storing a default under filter.lutImage when
     * missing. A null filter gets a fresh default that is not stored. Filters that share a LUT
     * image share settings.
     */
    public AdjustCache getFilterAdjustCache(Filter filter) {
        if (filter == null) {
            return AdjustCache.getFilterAdjustCache();
        }
        if (adjustCacheMap == null) {
            adjustCacheMap = new LinkedHashMap<>();
        }
        AdjustCache adjustCache = adjustCacheMap.get(filter.lutImage);
        if (adjustCache == null) {
            adjustCache = AdjustCache.getFilterAdjustCache();
        }

        adjustCacheMap.put(filter.lutImage, adjustCache);

        return adjustCache;
    }

    /**
     * A null cache falls back to the current filter's cache. The bar's progress is set here, and
     * its visibility is left to the caller.
     */
    public BaseSeekBar createFilterAdjustBar(@Nullable AdjustCache cache) {
        if (cache == null) {
            cache = getFilterAdjustCache(this.currentFilter);
        }

        BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.FILTER, activity.getString(R.string.filter));
        seekBar.setProgress(cache.filterProgress);

        return seekBar;
    }

    /**
     * Order matters: the backup is copied before any edit, and the mode is set so that cancel and
     * done know which list to return to.
     */
    private void openFilterAdjust() {
        adjustCache = getFilterAdjustCache(currentFilter);
        adjustCacheBackup = adjustCache.instanceCopy();
        adjustMode = 0;

        activity.setMenuEnabled(false);
        hideAllSeekBars();
        createFilterAdjustBar(adjustCache).setVisibility(View.VISIBLE);
        adjustPanel.setVisibility(View.VISIBLE);
        AnalyticsHelper.logEvent("照相机_滤镜调节");
    }

    /**
     * Records the new value in the open cache and pushes it to the renderer, so 40 becomes a
     * filter strength of 0.4.
     */
    private void applyFilterProgress(int progress) {
        if (adjustCache != null) {
            adjustCache.filterProgress = progress;
        }
        // transform [0, 100] to [0, 1]
        if (effectRenderer != null) {
            effectRenderer.setFilterStrength(progress / 100f);
        }
    }

    // 条件追加获取缓存
    public AdjustCache getEffectAdjustCache(Effect effect) {
        // Never returns null; a missing entry is created under effect.fileName and kept.
        return getAdjustCache(effect, false);
    }

    /**
     * With canBeNull = false the result is never null, and a missing entry is created and stored.
     * With canBeNull = true a missing entry, or a null effect, yields null.
     */
    public AdjustCache getAdjustCache(Effect effect, boolean canBeNull) {
        // Entries are keyed by effect.fileName, so effects with the same file name share one
        // cache. The put re-stores the same object on a hit.
        if (effect == null) {
            return !canBeNull ? AdjustCache.getEffectAdjustCache() : null;
        }
        if (adjustCacheMap == null) {
            adjustCacheMap = new LinkedHashMap<>();
        }
        AdjustCache adjustCache = adjustCacheMap.get(effect.fileName);
        if (adjustCache == null) {
            if (canBeNull) {
                return null;
            }
            adjustCache = AdjustCache.getEffectAdjustCache();
        }

        adjustCacheMap.put(effect.fileName, adjustCache);

        return adjustCache;
    }

    private void openEffectAdjust(Effect effect) {
        // Effects that report no adjustable values never open the panel.
        if (!effect.isCanAdjust()) {
            return;
        }

        activity.setMenuEnabled(false);

        prepareEffectAdjust(effect);
        // The mode is set after the bars are prepared; cancel and done branch on it.
        adjustMode = 1;
    }

    // 进度条UI部分初始化
    private void prepareEffectAdjust(Effect effect) {
        // Copies the cache before editing so that cancel can restore the bar positions, then shows
        // only this effect's bars.
        adjustCache = getEffectAdjustCache(effect);
        adjustCacheBackup = adjustCache.instanceCopy();

        hideAllSeekBars();
        showEffectAdjustBars(adjustCache, effect, true);

        adjustPanel.setVisibility(View.VISIBLE);
    }

    // 调出进度条
    public void showEffectAdjustBars(@Nullable AdjustCache cache, Effect effect, boolean show) {
        // Gets or creates a bar for each value the effect can adjust and sets its progress from
        // the cache. Bars are made visible only when show is true. A null cache falls back to the
        // effect's own.
        if (effect == null) {
            return;
        }
        if (cache == null) {
            cache = getEffectAdjustCache(effect);
        }

        // 调整强度的滑杆
        if (effect.canAdjustLut()) {
            BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.EFFECT_LUT, activity.getString(R.string.filter));
            seekBar.setProgress(cache.effectLutProgress);
            if (show) {
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // 调整透明度
        if (effect.canAdjustTexture()) {
            BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.TEXTURE_OPACITY, activity.getString(R.string.opacity));
            seekBar.setProgress(cache.textureOpacityProgress);
            if (show) {
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // 调整Hazy
        if (effect.canAdjustHazy()) {
            BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.HAZY, activity.getString(R.string.hazy));
            seekBar.setProgress(cache.hazyProgress);
            if (show) {
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // 星轨大小
        if (effect.canAdjustStarSize()) {
            BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.STAR_SIZE, activity.getString(R.string.size));
            seekBar.setProgress(cache.starSizeProgress);
            if (show) {
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // 星轨数量
        if (effect.canAdjustStarQuantity()) {
            BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.STAR_QUANTITY, activity.getString(R.string.quantity));
            seekBar.setProgress(cache.starQuantityProgress);
            if (show) {
                seekBar.setVisibility(View.VISIBLE);
            }
        }

        // 初始化seekBar
        if (effect.canAdjustStellar()) {
            // The stellar type always gets four bars. The hue bar's progress is always set, but it
            // is shown only when the stellar effect allows hue.
            BaseSeekBar densitySeekBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_DENSITY, activity.getString(R.string.density));
            densitySeekBar.setProgress(cache.stellarDensityProgress);
            if (show) {
                densitySeekBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar intensitySeekBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_INTENSITY, activity.getString(R.string.intensity));
            intensitySeekBar.setProgress(cache.stellarIntensityProgress);
            if (show) {
                intensitySeekBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar scaleSeekBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_SCALE, activity.getString(R.string.scale));
            scaleSeekBar.setProgress(cache.stellarScaleProgress);
            if (show) {
                scaleSeekBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar hueSeekBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_HUE, activity.getString(R.string.hue));
            hueSeekBar.setProgress(cache.stellarHueProgress);
            if (show && effect.stellarEffect != null && effect.stellarEffect.canAdjustHue()) {
                hueSeekBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyAdjustProgress(AdjustTypeEnum adjustTypeEnum, int progress) {
        // Does nothing unless a renderer exists and an adjust session has set adjustCache.
        if (effectRenderer == null || adjustCache == null) {
            return;
        }

        switch (adjustTypeEnum) {
            case EFFECT_LUT:
                // Every case pushes the new value to the renderer and records it in the open
                // cache, so reopening the effect restores it.
                effectRenderer.setFilterIntensity(progress / 100f);
                adjustCache.effectLutProgress = progress;
                break;
            case TEXTURE_OPACITY:
                // The renderer call for opacity depends on the effect type: star uses the inverse
                // LUT-strength formula, the image type uses alpha scale, video and mashup use
                // blend opacity, and prism uses prism opacity. Any other type only records the
                // value.
                if (currentEffect != null && currentEffect.type == Effect.TYPE_STAR) {
                    effectRenderer.setLutStrength(1f + ((100 - progress) * 7 / 100f));
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_IMG) {
                    effectRenderer.setAlphaScale(progress / 100f);
                } else if (currentEffect != null && (currentEffect.type == Effect.TYPE_VIDEO || currentEffect.type == Effect.TYPE_MASHUP_S_V)) {
                    effectRenderer.setBlendOpacity(progress / 100f);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_PRISM) {
                    effectRenderer.setPrismOpacity(progress / 100f);
                }
                adjustCache.textureOpacityProgress = progress;
                break;
            case STAR_SIZE:
                // Passed raw, matching applyStarEffect.
                effectRenderer.setStarSize(progress);
                adjustCache.starSizeProgress = progress;
                break;
            case STAR_QUANTITY:
                // Star uses the value as grid size. Kira reads the same bar as its strength,
                // scaled to 0 to 1.
                if (currentEffect != null && currentEffect.type == Effect.TYPE_STAR) {
                    effectRenderer.setGridSize(progress);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_KIRA) {
                    effectRenderer.setKiraStrength(progress / 100f);
                }
                adjustCache.starQuantityProgress = progress;
                break;
            case HAZY:
                // The effect builds hazy parameters at the new strength, so 30 passes 0.3.
                effectRenderer.setLookupParams(currentEffect.getHazyHazyParams(progress / 100f));
                adjustCache.hazyProgress = progress;
                break;
            case STELLAR_DENSITY:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    // Only the density slot gets the new value. The updated adjusted parameters
                    // then go to setMaskParams, whereas applyStellarEffect uses setMask.
                    currentEffect.stellarEffect.resetStellarParams(progress / 100f, -1f, -1f, -1f);
                    effectRenderer.setMaskParams(currentEffect.stellarEffect.adjustedParams);
                }
                adjustCache.stellarDensityProgress = progress;
                break;
            case STELLAR_INTENSITY:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(-1f, progress / 100f, -1f, -1f);
                    effectRenderer.setMaskParams(currentEffect.stellarEffect.adjustedParams);
                }
                adjustCache.stellarIntensityProgress = progress;
                break;
            case STELLAR_SCALE:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(-1f, -1f, progress / 100f, -1f);
                    effectRenderer.setMaskParams(currentEffect.stellarEffect.adjustedParams);
                }
                adjustCache.stellarScaleProgress = progress;
                break;
            case STELLAR_HUE:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(-1f, -1f, -1f, progress / 100f);
                    effectRenderer.setMaskParams(currentEffect.stellarEffect.adjustedParams);
                }
                adjustCache.stellarHueProgress = progress;
                break;
            default:
                break;
        }
    }

    // 切换特效后1秒内标记为切换中，只有最后一次切换能清除标记
    private void markSwitchPending() {
        // Marks a switch and schedules a clear one second later. For example, switches at 0 s
        // (token 1) and 0.6 s (token 2) make the 1.0 s callback see counter 2 and return, and the
        // 1.6 s callback clears the flag.
        switchPending = true;
        int token = ++switchCounter;
        ThreadUtil.runOnMainThreadDelayed(() -> clearSwitchPending(token), 1000);
    }

    private void clearSwitchPending(int token) {
        // A clear from an earlier switch is ignored, so a quick second switch keeps the flag set
        // for its own full second.
        if (token != switchCounter) {
            return;
        }
        switchPending = false;
    }

    /**
     * False during the second after an effect switch, true otherwise.
     */
    public boolean isNotSwitching() {
        return !switchPending;
    }
}
