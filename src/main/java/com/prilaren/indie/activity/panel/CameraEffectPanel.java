/*
 * Drives the camera screen's effect and filter picker. The panel is inflated on first show,
 * category lists load from ConfigManager on a background thread, and a tap on an item becomes
 * CameraView calls chosen by the effect's type. Tapping the item that is already applied opens the
 * adjust panel, whose seek bars are built on demand, one per AdjustTypeEnum. Each bar writes its
 * progress into CameraView and into a per-item AdjustCache, so reapplying the item restores it.
 * currentEffect, currentFilter, currentCache and panelMode tie the click handlers, the seek bar
 * callback and Cancel/Done together, and the show methods must run first because they call
 * initViews.
 */
package com.prilaren.indie.activity.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.adapter.CategoryAdapter;
import com.prilaren.indie.adapter.EffectAdapter;
import com.prilaren.indie.adapter.FilterAdapter;
import com.prilaren.indie.adapter.SelectableAdapter;
import com.prilaren.indie.bean.AdjustCache;
import com.prilaren.indie.bean.AdjustTypeEnum;
import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.Category;
import com.prilaren.indie.bean.Effect;
import com.prilaren.indie.bean.Filter;
import com.prilaren.indie.bean.KiraEffect;
import com.prilaren.indie.bean.LayerShader;
import com.prilaren.indie.bean.PrequelEffect;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.StellarEffect;
import com.prilaren.indie.bean.StickerEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.media.effectview.EffectLayerView;
import com.prilaren.indie.media.effectview.EffectLayerViewFactory;
import com.prilaren.indie.media.fxsticker.FxStickerData;
import com.prilaren.indie.media.fxsticker.FxStickerView;
import com.prilaren.indie.media.shader.multipass.PrequelShader;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.util.ToastUtil;
import com.prilaren.indie.util.ViewAnimations;
import com.prilaren.indie.view.BaseSeekBar;
import com.prilaren.indie.view.ColorSeekBar;
import com.prilaren.indie.view.CustomSeekBar;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controls the effect/filter panel in the camera activity,
 * belongs to {@link MainActivity}.
 */
public class CameraEffectPanel {
    /**
     * Host activity: supplies the found views, strings and the VipActivity entry point, and is
     * checked for finishing before background or delayed work touches the UI.
     */
    private MainActivity activity;
    private CameraView cameraView;

    /**
     * Guards initViews. Once a ViewStub has inflated it removes itself from the hierarchy, so a
     * second lookup of the stub would not find it.
     */
    private boolean panelInflated; // if the panel is inflated yet
    /**
     * Converted once at construction. It is the target when showEffectList or showFilterList
     * expands a list and the start height when hidePanels animates it away; at a density of 3,
     * 88dp is 264px.
     */
    private final int listHeightPx = ScreenUtil.dp2px(88.0f);  // Height of the effect and filter lists
    /**
     * The animated hide collapses the category list to height 0, so attachCategoryAbove writes
     * this value back before the list is shown again.
     */
    private final int categoryHeightPx = ScreenUtil.dp2px(22.0f); // Height of category list
    /**
     * Filled by saveCategoryScrollTop 300ms after inflation and returned by getCategoryTop
     * whenever the category list is not shown. It stays 0 if the list was hidden at that moment.
     */
    private int scrollOffset = 0; // Last known top of the category list
    /**
     * Wall-clock milliseconds of the last accepted refreshEffectLayer call, used to allow at most
     * one refresh per 500ms.
     */
    private long lastRefreshTime = 0; // Used to limit multiple refresh
    /**
     * Snapshot of BillingManager.vipUnlocked taken in initEffectList. refreshVipItems compares it
     * with the live flag to decide whether the lists need rebinding.
     */
    private boolean vipUnlocked;     // VIP state when the lists were created


    // Stores a pool of adjust caches
    // adjust cache stores the adjust progress of the filter or effect
    private Map<String, AdjustCache> adjustCaches;


    private RelativeLayout overlayLayout;  // Overlay layout for image view effect and fx sticker
    private ImageView cancelButton;
    private ImageView doneButton;
    private LinearLayout seekBarsPanel; // Panel that holds seekbars
    // Stores the seek bar by the adjustment type
    private Map<AdjustTypeEnum, BaseSeekBar> seekBarMap;
    /**
     * Shown while a filter or effect is being adjusted and hidden by Cancel and Done.
     * isAdjustPanelShown reports its visibility.
     */
    private ConstraintLayout adjustPanel;
    // Upper category list
    private SmartRecyclerView categoryRecycler;
    // Lower effects list
    private SmartRecyclerView effectRecycler;
    /**
     * Occupies the same slot as effectRecycler. The show methods hide one before expanding the
     * other, so at most one of them is visible.
     */
    private SmartRecyclerView filterRecycler;
    /**
     * Only one category list view exists. This adapter and filterCategoryAdapter take turns on
     * categoryRecycler through setAdapter in the show methods.
     */
    private CategoryAdapter effectCategoryAdapter;
    private CategoryAdapter filterCategoryAdapter;
    private EffectAdapter effectAdapter;
    private FilterAdapter filterAdapter;
    public Filter currentFilter; // Current Selected filter
    public Effect currentEffect; // Current Selected effect
    public boolean recordedWithEffect;
    public boolean recordedWithFilter;

    /**
     * Cancel and Done read this value to decide which list to reopen. showFilterAdjust sets 0 and
     * enterAdjustMode sets 1.
     */
    private int panelMode;  // Current adjust mode, 0: filter, 1: effect
    /**
     * The overlay layer added by the most recent view or video effect. resetEffectView clears it,
     * and refreshEffectLayer does nothing while it is null.
     */
    private EffectLayerView effectLayerView;

    /**
     * The cache that the seek bar callbacks write into. It is the same object held in
     * adjustCaches, so every edit persists for that filter or effect.
     */
    private AdjustCache currentCache;
    /**
     * Taken through instanceCopy when adjusting starts, before any bar moves. Cancel passes it
     * back to the seek bars so they show the values from before the edit.
     */
    private AdjustCache originalCache;
    /**
     * Created lazily by recordEffectHistory. It holds only non-null effects and may contain the
     * same effect more than once.
     */
    private LinkedList<Effect> effectHistory;


    /**
     * Only stores the references; no view is looked up until initViews runs from showEffectList or
     * showFilterList.
     */
    public CameraEffectPanel(MainActivity activity, CameraView cameraView) {
        this.activity = activity;
        this.cameraView = cameraView;
    }


    /******************************** Seek Bar adjustment *********************************/

    /**
     * Create the filter seek bar and set its progress.
     *
     * @param useOriginCache The cache to take the progress from, or null to use the current filter's cache.
     */
    public BaseSeekBar createFilterSeekBar(@Nullable AdjustCache useOriginCache) {
        // getFilterCache never returns null (a null filter yields a default cache), so the
        // progress read below is always backed by an object.
        AdjustCache cache = useOriginCache != null ? useOriginCache : getFilterCache(currentFilter);
        // The FILTER bar is created once and reused, so Cancel and showFilterAdjust both operate
        // on the same view.
        BaseSeekBar seekBar = getOrCreateSeekBar(AdjustTypeEnum.FILTER, activity.getString(R.string.filter));
        // Progress is on a 0..100 scale: applyFilterProgress divides it by 100, so 75 reaches the
        // camera as 0.75.
        seekBar.setProgress(cache.filterProgress);
        return seekBar;
    }

    /**
     * Get filter adjust cache, return default cache data if current filter are not yet
     * adjusted before.
     */
    public AdjustCache getFilterCache(Filter filter) {
        // A null filter gets a fresh default that is not stored in the map, so nothing written to
        // it is kept.
        if (filter == null) {
            return AdjustCache.getFilterAdjustCache();
        }

        if (adjustCaches == null) {
            adjustCaches = new LinkedHashMap<>();
        }

        // Filter caches are keyed by lutImage and share one map with effect caches, which are
        // keyed by fileName. Two filters with the same lutImage therefore share one cache.
        AdjustCache cache = adjustCaches.get(filter.lutImage);
        if (cache == null) {
            cache = AdjustCache.getFilterAdjustCache();
        }
        // A new default is registered here so the next call returns this same object. That is what
        // lets edits made through currentCache survive reselection.
        adjustCaches.put(filter.lutImage, cache);

        return cache;
    }

    /**
     * Get the specific type of seek bar if already created, or create a brand new one.
     * Add the seek bar to the seekbar container.
     */
    private BaseSeekBar getOrCreateSeekBar(AdjustTypeEnum type, String name) {
        // Created lazily. LinkedHashMap keeps the bars in the order they were first requested.
        if (seekBarMap == null) {
            seekBarMap = new LinkedHashMap<>();
        }

        // At most one bar exists per type; a later request returns the existing one, whatever name
        // it is given.
        BaseSeekBar seekBar = seekBarMap.get(type);
        if (seekBar == null) {
            // Color SeekBar for stellar hue
            if (type == AdjustTypeEnum.STELLAR_HUE) {
                seekBar = new ColorSeekBar(activity);
            } else {
                seekBar = new CustomSeekBar(activity);
            }
            // The name is set only when the bar is created; later calls with a different label do
            // not rename it.
            seekBar.setBarName(name);
            seekBarMap.put(type, seekBar);
        }

        // Add the seek bar to the seekbar container
        if (seekBar.getParent() == null) {
            // -1 and -2 are LayoutParams MATCH_PARENT and WRAP_CONTENT: full panel width, natural
            // height, with 10dp above and below.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = ScreenUtil.dp2px(10.0f);
            params.topMargin = ScreenUtil.dp2px(10.0f);
            seekBarsPanel.addView(seekBar, params);

            // New bars start hidden. Callers decide visibility: showFilterAdjust shows the filter
            // bar, and createEffectSeekBars shows bars only when setVisible is true.
            seekBar.setVisibility(View.GONE);

            // Bound only when the bar is attached. Nothing here removes a bar from the panel, so
            // each bar gets exactly one listener.
            bindSeekBarListener(seekBar, type);
        }

        return seekBar;
    }

    /**
     * Hides rather than removes children, so the bars and their listeners stay in place for reuse.
     */
    private void hideSeekBars() {
        int seekBarCount = seekBarsPanel.getChildCount();
        View view;
        for (int i = 0; i < seekBarCount; i++) {
            view = seekBarsPanel.getChildAt(i);
            if (view == null) {
                continue;
            }
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The cache is fetched and copied before the bar is shown, so originalCache holds the pre-edit
     * values that Cancel needs.
     */
    private void showFilterAdjust() {
        currentCache = getFilterCache(currentFilter);
        originalCache = currentCache.instanceCopy();
        panelMode = 0;

        activity.setControlsVisible(false);
        // Hides the lists without animation so the adjust panel can take their place immediately.
        hidePanels(false);
        // Clears bars left visible by an earlier effect adjustment, so only the filter bar shows.
        hideSeekBars();
        adjustPanel.setVisibility(View.VISIBLE);
        // Passing currentCache makes the bar display the same object that applyFilterProgress
        // writes into.
        BaseSeekBar seekBar = createFilterSeekBar(currentCache);
        seekBar.setVisibility(View.VISIBLE);
        AnalyticsHelper.logEvent("照相机_滤镜调节");
    }


    /**
     * Never returns null: a missing cache is created with defaults and stored under the effect's
     * fileName.
     */
    public AdjustCache getEffectCache(Effect effect) {
        return findEffectCache(effect, false);
    }

    /**
     * @param canBeNull Whether the return value can be null when there's no existing cache for
     *                  this effect. If false, a new one will be generated and cached.
     */
    public AdjustCache findEffectCache(Effect effect, boolean canBeNull) {
        if (effect == null) {
            // With no effect there is nothing to key on. The caller gets either an unstored
            // default or null.
            return !canBeNull ? AdjustCache.getEffectAdjustCache() : null;
        }

        if (adjustCaches == null) {
            adjustCaches = new LinkedHashMap<>();
        }

        AdjustCache cache = adjustCaches.get(effect.fileName);
        // When canBeNull is true and there is no entry, the method returns null without storing
        // anything. applyStellarEffect uses this to tell a first application, which seeds the
        // cache from the effect's own params, from a later one.
        if (cache == null && canBeNull) {
            return null;
        }
        if (cache == null) {
            cache = AdjustCache.getEffectAdjustCache();
        }
        // Re-putting an existing cache changes nothing; putting a new one makes it the persistent
        // cache for this fileName.
        adjustCaches.put(effect.fileName, cache);
        return cache;
    }


    /**
     * 创建可调节的seek bar.
     * <p>
     * Seek bars are shown for filter, blend texture opacity, effect lut, star size, star quantity...
     *
     * @param adjustCache Currently applied cache, or use the stored cache of current effect
     */
    public void createEffectSeekBars(@Nullable AdjustCache adjustCache, Effect effect, boolean setVisible) {
        // A null effect creates no bars and leaves existing ones as they are.
        if (effect == null) {
            return;
        }
        AdjustCache cache = adjustCache;
        if (cache == null) {
            // Cancel passes originalCache here and showEffectAdjust passes currentCache; a null
            // argument falls back to the effect's stored cache.
            cache = getEffectCache(effect);
        }

        // Lut seek bar
        if (effect.canAdjustLut()) {
            // Each block runs only for capabilities the effect reports. Bars of other types keep
            // their old progress but stay hidden, because showEffectAdjust calls hideSeekBars
            // first.
            BaseSeekBar filterSeekBar = getOrCreateSeekBar(AdjustTypeEnum.EFFECT_LUT, activity.getString(R.string.filter));
            filterSeekBar.setProgress(cache.effectLutProgress);
            // Cancel passes false, so the bars get the snapshot's progress without being shown
            // again on a panel that is closing.
            if (setVisible) {
                filterSeekBar.setVisibility(View.VISIBLE);
            }
        }
        // Texture seek bar
        if (effect.canAdjustTexture()) {
            BaseSeekBar textureProgress = getOrCreateSeekBar(AdjustTypeEnum.TEXTURE_OPACITY, activity.getString(R.string.opacity));
            textureProgress.setProgress(cache.textureOpacityProgress);
            if (setVisible) {
                textureProgress.setVisibility(View.VISIBLE);
            }
        }
        // Haze seek bar
        if (effect.canAdjustHazy()) {
            BaseSeekBar hazeBar = getOrCreateSeekBar(AdjustTypeEnum.HAZY, activity.getString(R.string.hazy));
            hazeBar.setProgress(cache.hazyProgress);
            if (setVisible) {
                hazeBar.setVisibility(View.VISIBLE);
            }
        }
        // Star size seek bar
        if (effect.canAdjustStarSize()) {
            BaseSeekBar starSizeBar = getOrCreateSeekBar(AdjustTypeEnum.STAR_SIZE, activity.getString(R.string.size));
            starSizeBar.setProgress(cache.starSizeProgress);
            if (setVisible) {
                starSizeBar.setVisibility(View.VISIBLE);
            }
        }
        // Star quantity seek bar
        if (effect.canAdjustStarQuantity()) {
            BaseSeekBar starAmountBar = getOrCreateSeekBar(AdjustTypeEnum.STAR_QUANTITY, activity.getString(R.string.quantity));
            starAmountBar.setProgress(cache.starQuantityProgress);
            if (setVisible) {
                starAmountBar.setVisibility(View.VISIBLE);
            }
        }
        // Stellar seek bar
        if (effect.canAdjustStellar()) {
            // A stellar effect gets four bars. Density, intensity and scale are always shown; hue
            // is shown only when the effect allows it.
            BaseSeekBar stellarDensityBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_DENSITY, activity.getString(R.string.density));
            stellarDensityBar.setProgress(cache.stellarDensityProgress);
            if (setVisible) {
                stellarDensityBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar stellarIntensityBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_INTENSITY, activity.getString(R.string.intensity));
            stellarIntensityBar.setProgress(cache.stellarIntensityProgress);
            if (setVisible) {
                stellarIntensityBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar stellarScaleBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_SCALE, activity.getString(R.string.scale));
            stellarScaleBar.setProgress(cache.stellarScaleProgress);
            if (setVisible) {
                stellarScaleBar.setVisibility(View.VISIBLE);
            }

            BaseSeekBar stellarHueBar = getOrCreateSeekBar(AdjustTypeEnum.STELLAR_HUE, activity.getString(R.string.hue));
            // The hue bar's progress is set even when it stays hidden, so it is already correct if
            // it is shown later.
            stellarHueBar.setProgress(cache.stellarHueProgress);
            if (setVisible) {
                if (effect.stellarEffect != null && effect.stellarEffect.canAdjustHue()) {
                    stellarHueBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only hides the container; the seek bars inside keep their state.
     */
    private void hideAdjustPanel() {
        adjustPanel.setVisibility(View.GONE);
    }

    /**
     * 当有effect应用时, 显示调节效果的panel.
     * <p>
     * Display the effect adjust panel while there's effect applied.
     */
    private void showEffectAdjust(Effect effect) {
        // Uses the same snapshot pattern as showFilterAdjust. enterAdjustMode sets panelMode after
        // this call returns.
        currentCache = getEffectCache(effect);
        originalCache = currentCache.instanceCopy();

        hideSeekBars();

        // true makes each bar that fits this effect visible with the cache's progress.
        createEffectSeekBars(currentCache, effect, true);

        adjustPanel.setVisibility(View.VISIBLE);
    }

    private void bindSeekBarListener(BaseSeekBar seekBar, AdjustTypeEnum type) {
        // The lambda captures the type, so one callback can route every bar without inspecting
        // which bar changed.
        seekBar.setOnSeekBarChangeListener((changedBar, progress) -> onSeekBarChanged(type, changedBar, progress));
    }

    /**
     * Callback when seekbar progress changed, {@code type} is the seekbar type that report the changes,
     * {@code progress} is the current progress.
     */
    private void onSeekBarChanged(AdjustTypeEnum type, BaseSeekBar seekBar, int progress) {
        // Only FILTER takes the filter path; every other type, including STELLAR_HUE, goes to
        // applyEffectProgress.
        switch (type) {
            case FILTER:
                applyFilterProgress(progress);
                break;
            default:
                applyEffectProgress(type, progress);
                break;
        }
    }

    /**
     * 应用 filter 调节的 progress
     * <p>
     * Apply seekbar adjustment progress from `adjust filter` module.
     */
    private void applyFilterProgress(int progress) {
        // A missing cache only skips saving; the camera still receives the value, for example 60
        // becomes 0.6.
        if (currentCache != null) {
            currentCache.filterProgress = progress;
        }

        if (cameraView != null) {
            cameraView.setLutProgress(progress / 100f);
        }
    }

    /**
     * 应用 effect 调节的 progress
     * <p>
     * Apply seekbar adjust progress from `adjust effect` module.
     */
    private void applyEffectProgress(AdjustTypeEnum type, int progress) {
        // Without a cache, nothing is applied or stored for any effect bar.
        if (cameraView == null || currentCache == null) {
            return;
        }

        switch (type) {
            case EFFECT_LUT:
                // Extra opacity on the effect LUT, for example progress 25 becomes 0.25.
                cameraView.setEffectLutExtraOpacity(progress / 100f);
                currentCache.effectLutProgress = progress;
                break;
            case TEXTURE_OPACITY:
                // Star alpha runs backwards: (100 - progress) * 7 is an int before the float
                // division. Progress 100 gives 1.0, 50 gives 1 + 350/100 = 4.5, and 0 gives 8.0.
                if (currentEffect != null &&
                        currentEffect.type == Effect.TYPE_STAR) {
                    // Star effect alpha 范围: [1.0f, 8.0f]
                    cameraView.setStarAlpha(1f + (100 - progress) * 7 / 100f);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_IMG) {
                    cameraView.setBlendImagesExtraOpacity(progress / 100f);
                } else if (currentEffect != null &&
                        (currentEffect.type == Effect.TYPE_VIDEO || currentEffect.type == Effect.TYPE_MASHUP_S_V)) {
                    cameraView.setEffectVideoExtraOpacity(progress / 100f);
                } else if (currentEffect != null && currentEffect.type == Effect.TYPE_PRISM) {
                    cameraView.setPrismTexBlendStrength(progress / 100f);
                }
                // Saved for any effect type, even when no branch above matched, so the value is
                // there when the effect is reapplied.
                currentCache.textureOpacityProgress = progress;
                break;
            case HAZY:
                // The hazy params come from the current effect scaled by progress/100, for example
                // 30 becomes 0.3.
                cameraView.setHazyParams(currentEffect.getHazyHazyParams(progress / 100f));
                currentCache.hazyProgress = progress;
                break;
            case STAR_SIZE:
                // Star size takes the raw 0..100 progress without dividing by 100.
                cameraView.setStarSize(progress);
                currentCache.starSizeProgress = progress;
                break;
            case STAR_QUANTITY:
                // This bar has two uses: star count for star effects, and Kira intensity for Kira
                // effects (40 becomes 0.4). applyKiraEffect reads the same cache field.
                if (currentEffect != null &&
                        currentEffect.type == Effect.TYPE_STAR) {
                    cameraView.setStarQuantity(progress);
                } else if (currentEffect != null &&
                        currentEffect.type == Effect.TYPE_KIRA) {
                    cameraView.setKiraTensity(progress / 100f);
                }
                currentCache.starQuantityProgress = progress;
                break;
            case STELLAR_DENSITY:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    // resetStellarParams takes density, intensity, scale and hue in that order.
                    // Only the density slot gets the new value; the other three receive -1.
                    currentEffect.stellarEffect.resetStellarParams(
                            progress / 100f, -1, -1, -1
                    );
                    // adjustedParams is read after the reset so the camera gets the updated array.
                    cameraView.setStellarParams(currentEffect.stellarEffect.adjustedParams);
                }
                currentCache.stellarDensityProgress = progress;
                break;
            case STELLAR_INTENSITY:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(
                            -1, progress / 100f, -1, -1
                    );
                    cameraView.setStellarParams(currentEffect.stellarEffect.adjustedParams);
                }
                currentCache.stellarIntensityProgress = progress;
                break;
            case STELLAR_SCALE:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(
                            -1, -1, progress / 100f, -1
                    );
                    cameraView.setStellarParams(currentEffect.stellarEffect.adjustedParams);
                }
                currentCache.stellarScaleProgress = progress;
                break;
            case STELLAR_HUE:
                if (currentEffect != null && currentEffect.stellarEffect != null) {
                    currentEffect.stellarEffect.resetStellarParams(
                            -1, -1, -1, progress / 100f
                    );
                    cameraView.setStellarParams(currentEffect.stellarEffect.adjustedParams);
                }
                currentCache.stellarHueProgress = progress;
                break;
            default:
                break;
        }

    }


    /*************************************** Effect *******************************************/

    /**
     * Inflate the panel stub and set up the lists, only once.
     */
    private void initViews() {
        // Runs once per panel. It also posts saveCategoryScrollTop 300ms later, after the first
        // layout has placed the category list.
        if (panelInflated) return;
        panelInflated = true;

        ((ViewStub) activity.findViewById(R.id.stub_adjust)).inflate();

        // All of these ids live in the layout the stub just inflated, so they are looked up only
        // after inflate.
        overlayLayout = activity.findViewById(R.id.rl_overlayer);
        effectRecycler = activity.findViewById(R.id.rv_effects_list);
        filterRecycler = activity.findViewById(R.id.rv_filters_list);
        categoryRecycler = activity.findViewById(R.id.rv_categories);
        adjustPanel = activity.findViewById(R.id.cl_adjust_panel);
        cancelButton = activity.findViewById(R.id.iv_adjust_cancel);
        doneButton = activity.findViewById(R.id.iv_adjust_done);
        seekBarsPanel = activity.findViewById(R.id.ll_seekBars_panel);

        // All three lists scroll horizontally with the smooth layout manager. Their item animators
        // have change animations turned off so rebinding a selected item does not flash.
        effectRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        // Item changes do not resize the recycler, so it can skip re-measuring on updates.
        effectRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) effectRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        filterRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        filterRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) filterRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        categoryRecycler.setLayoutManager(new SmoothLinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        categoryRecycler.setHasFixedSize(true);
        ((SimpleItemAnimator) categoryRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        // The effect list is built first, so its category adapter is on categoryRecycler until a
        // show method swaps adapters.
        initEffectList();
        initFilterList();

        bindCancelClick();
        bindDoneClick();

        // Save the category list top with a delay of 300ms
        categoryRecycler.postDelayed(this::saveCategoryScrollTop, 300L);
    }

    /**
     * Remember the top position of the category list.
     */
    private void saveCategoryScrollTop() {
        // This runs from a delayed post that can outlive the activity, so it stops if the activity
        // is finishing.
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }
        // Records 0 when the list is not shown, which is also what getCategoryTop returns in that
        // case until the list appears.
        scrollOffset = categoryRecycler.isShown() ? categoryRecycler.getTop() : 0;
    }

    //========================== Effect ==========================/

    private void initEffectList() {
        // Snapshot taken when the items are first bound; refreshVipItems compares against it.
        vipUnlocked = BillingManager.vipUnlocked;
        effectAdapter = new EffectAdapter();
        effectCategoryAdapter = new CategoryAdapter<>();
        effectRecycler.setAdapter(effectAdapter);
        categoryRecycler.setAdapter(effectCategoryAdapter);

        // The config read runs off the main thread; only the adapter update is posted back to the
        // UI.
        ThreadUtil.runInBackground(this::loadEffectCategories);

        // Listeners are bound at once; the adapters exist before their data arrives from the
        // background load.
        bindEffectListeners();
    }

    /**
     * Load categories of effects in background thread.
     */
    private void loadEffectCategories() {
        // Runs on a background thread. The activity check comes after the load so that a screen
        // closed meanwhile receives nothing.
        List effectCategoryList = ConfigManager.getInstance().getEffectCategories();
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }
        // Adapter changes must happen on the UI thread, so the result is handed over through
        // runOnUiThread.
        activity.runOnUiThread(() -> populateEffectCategories(effectCategoryList));
    }

    /**
     * Populate the loaded effect categories and select the first one.
     */
    private void populateEffectCategories(List effectCategoryList) {
        effectCategoryAdapter.setCategories(effectCategoryList);
        // Starts on the first category so the effect list has a selected tab once the data is in.
        effectCategoryAdapter.selectCategory(0);
    }

    /**
     * Bind the click listener for category/groups/items in effect list.
     */
    private void bindEffectListeners() {
        // The cast fixes the listener's generic type to Category so the method reference matches
        // the lambda's signature.
        effectCategoryAdapter.setOnSelectListener(
                (SelectableAdapter.OnSelectListener<Category>) this::onEffectCategorySelected);
        // A group change in the effect adapter jumps the item list to the reported position.
        effectAdapter.setGroupListener(this::scrollToEffect);
        effectAdapter.setOnSelectListener(this::onEffectClicked);
    }

    private void onEffectCategorySelected(int newCategoryIndex, Category category) {
        categoryRecycler.scrollToCenter(newCategoryIndex);
        // Replaces the item list with the category's non-null items and centres the chosen tab.
        effectAdapter.setEffects(category.getNotNullItems());
    }

    private void scrollToEffect(int position) {
        effectRecycler.scrollToItem(position);
    }

    /**
     * A tap goes through these steps in order: clear on the none item, a VIP gate, adjust mode on
     * a second tap of the applied effect, and otherwise apply.
     */
    private void onEffectClicked(int position, @Nullable Effect effect) {
        effectRecycler.smoothScrollToCenter(position);

        // Menu `none` clicked, clear the applied effect
        if (effect == null) {
            // The none item clears the applied effect and its overlay, passing true to
            // resetEffects.
            resetEffectView(true);
            currentEffect = null;
            return;
        }

        // VIP effect selected yet user is not vip
        if (!effect.free && !BillingManager.vipUnlocked) {
            // A locked item opens the purchase screen, and the selection is put back so the locked
            // item does not appear applied.
            VipActivity.start(activity, 3);
            effectAdapter.restorePreviousSelection();
            AnalyticsHelper.logEvent("内购_照相机特效进入");
            return;
        }

        // Compared by reference: tapping the same Effect object a second time opens adjust mode
        // instead of reapplying it.
        if (currentEffect == effect) {
            enterAdjustMode(effect);
            return;
        }

        // A tap passes false for releaseFilters; reapplying after a surface change passes true.
        applyEffect(effect, false);
        AnalyticsHelper.logEventParams("资源中心", String.format("照相机_特效_%s_点击",
                effect.displayName));
        if (effect.tag.equals("Trending")) {
            AnalyticsHelper.logEventParams("资源中心", String.format("camera_effects_T_press_%s",
                    effect.displayName));
        }
    }

    /**
     * Applies one effect, replacing whatever was there. The effect's type picks which applyXxx
     * methods drive CameraView.
     */
    private void applyEffect(Effect effect, boolean releaseFilters) {
        // The reset comes first so the previous effect's overlay views and camera settings do not
        // stack with the new one.
        resetEffectView(releaseFilters);
        // Set after the reset, because resetEffectView sets currentEffect to null.
        currentEffect = effect;
        if (effect == null) {
            return;
        }

        // Without a camera view, currentEffect is still recorded, so a later onSurfaceChanged can
        // apply it.
        if (cameraView == null) {
            return;
        }
        // Set to true before any effect setup and back to false after it; the early returns above
        // happen before this call.
        cameraView.setOnlyDrawVideoFrame(true);

        // Types not listed leave the camera reset, with currentEffect set but nothing drawn.
        if (effect.type == Effect.TYPE_EFFECT
                || effect.type == Effect.TYPE_IEFFECT) {
            applySimpleEffect(effect);
        } else if (effect.type == Effect.TYPE_STAR) {
            applyStarEffect(effect);
        } else if (effect.type == Effect.TYPE_IMG) {
            applyViewEffect(effect);
        } else if (effect.type == Effect.TYPE_STICKER) {
            applyStickerEffect(effect);
        } else if (effect.type == Effect.TYPE_KIRA) {
            applyKiraEffect(effect);
        } else if (effect.type == Effect.TYPE_PRISM) {
            applyPrismEffect(effect);
        } else if (effect.type == Effect.TYPE_MASHUP_S_V) {
            // A mashup applies the sticker and then the video. Both may add views to
            // overlayLayout, because neither clears it.
            applyStickerEffect(effect);
            applyVideoEffect(effect);
        } else if (effect.type == Effect.TYPE_VIDEO) {
            applyVideoEffect(effect);
        } else if (effect.type == Effect.TYPE_PREQUEL) {
            applyPrequelEffect(effect);
        } else if (effect.type == Effect.TYPE_STELLAR) {
            applyStellarEffect(effect);
        }

        cameraView.setOnlyDrawVideoFrame(false);
    }

    /**
     * Clear the applied effect.
     */
    public void clearEffect() {
        // Clears overlays, the list selection and the camera, unlike resetEffectView, which leaves
        // the adapter's selection as it is.
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
        }
        if (effectAdapter != null) {
            effectAdapter.setSelectedEffect((Effect) null);
        }
        resetEffectView(true);
    }

    private void resetEffectView(boolean releaseFilters) {
        currentEffect = null;
        // Dropping the layer reference stops refreshEffectLayer from refreshing a view that is
        // about to be removed.
        effectLayerView = null;

        if (cameraView != null) {
            cameraView.resetEffects(releaseFilters);
        }

        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
        }
    }

    public boolean isAdjustPanelShown() {
        // False until initViews has run, because adjustPanel is null before that.
        return adjustPanel != null && adjustPanel.isShown();
    }

    public void selectNextEffect() {
        if (effectAdapter != null && cameraView != null) {
            // selectNext returns false when the last item is already selected; the user then gets
            // a tip instead of wrapping around.
            if (!effectAdapter.selectNext()) {
                ToastUtil.showShort(activity.getString(R.string.switched_last_tip));
            }
        }
    }

    public void selectPreviousEffect() {
        if (effectAdapter != null && cameraView != null) {
            if (!effectAdapter.selectPrevious()) {
                ToastUtil.showShort(activity.getString(R.string.switched_first_tip));
            }
        }
    }

    /**
     * Builds a view effect in stages: blend images, LUT, layer shader, overlay view, then shader
     * params. Each stage is skipped when its data is absent.
     */
    private void applyViewEffect(Effect effect) {
        ViewEffect viewEffect = effect.viewEffect;
        if (viewEffect == null) {
            return;
        }

        // Progress values saved for this effect are reapplied, so earlier adjustments survive
        // reselection.
        AdjustCache cache = getEffectCache(effect);

        // Apply the blend images
        List<BlendImage> blendImageList = viewEffect.getEffectBlendImages();
        // Only a non-empty list is applied, with extra opacity from texture progress (80 becomes
        // 0.8).
        if (blendImageList != null && blendImageList.size() > 0) {
            cameraView.setBlendImages(blendImageList);
            cameraView.setBlendImagesExtraOpacity(cache.textureOpacityProgress / 100f);
        }

        // Apply the lut images
        List<BlendImage> lutImageList = viewEffect.getLutBlendImages();
        if (lutImageList != null && lutImageList.size() > 0) {
            // Only the first LUT image is used for the effect LUT.
            cameraView.setEffectLutTexture(lutImageList.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutImageList.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }

        // Apply the layer shader
        LayerShader layerShader = viewEffect.layerShader;
        if (layerShader != null) {
            // Only layer shader types 3, 0 and 8 are handled, each with a different camera call;
            // any other type applies no shader.
            if (layerShader.type == 3) {
                cameraView.setIEffectFilter(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                cameraView.applyEffect(layerShader.shaderName, false);
            } else if (layerShader.type == 8) {
                List<BlendImage> multiLutImages = viewEffect.getMultiLutBlendImages();
                // Type 8 needs at least two multi-LUT images: the first gives the LUT opacity, and
                // both texture paths go to setEffectTextures.
                if (multiLutImages != null && multiLutImages.size() >= 2) {
                    cameraView.setEffectTextures(layerShader.shaderName,
                            multiLutImages.get(0).getImagePath(), multiLutImages.get(1).getImagePath());
                    cameraView.setEffectLutOpacity(multiLutImages.get(0).opacity);
                    cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
                }
            }
        }

        // Apply the view effect
        if (viewEffect.haveEffectView()) {
            EffectLayerView effectLayerView = EffectLayerViewFactory.create(activity, viewEffect);
            // The factory can return null, in which case no overlay is added and effectLayerView
            // stays null.
            if (effectLayerView != null) {
                // The layer is laid out for overlayLayout's current size. That is why
                // onSurfaceChanged reapplies the effect after a resize.
                effectLayerView.applyEffect(viewEffect,
                        overlayLayout.getWidth(), overlayLayout.getHeight());
                this.overlayLayout.addView(effectLayerView, effectLayerView.getMatchParentParams());
                cameraView.setOverlayView(overlayLayout, overlayLayout.getWidth(), overlayLayout.getHeight());
                cameraView.setAffectOverLayer(viewEffect.beAffected);
                // Kept so refreshEffectLayer can refresh this layer later.
                this.effectLayerView = effectLayerView;
            }
        }

        // Apply the effect params
        if (viewEffect.hasEffectParam()) {
            // Only the first non-null group in the order VHS, VHS2, radial blur, around blur, film
            // is applied; an effect with both VHS and film params gets only VHS.
            if (viewEffect.effectParams.VHSParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.VHS,
                        viewEffect.effectParams.getVHSParams());
            } else if (viewEffect.effectParams.VHS2Params != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.VHS2,
                        viewEffect.effectParams.getVHS2Params());
            } else if (viewEffect.effectParams.radialBlurParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.RADIAL_BLUR,
                        viewEffect.effectParams.getRadialBlurParams());
            } else if (viewEffect.effectParams.aroundBlurParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.AROUND_BLUR,
                        viewEffect.effectParams.getAroundBlurParams());
            } else if (viewEffect.effectParams.filmParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.FILM,
                        viewEffect.effectParams.getFilmParams());
            }
            // Fish-eye and grain are checked separately and can be combined with any of the shader
            // groups above.
            if (viewEffect.effectParams.fishEyeParams != null) {
                cameraView.setFishEyeParams(viewEffect.effectParams.getFishEyeParams());
            }
            if (viewEffect.effectParams.grainParams != null) {
                cameraView.setGrainParams(viewEffect.effectParams.getGrainParams());
            }
        }
    }

    private void applyPrequelEffect(Effect effect) {
        if (effect == null || effect.prequelEffect == null) {
            return;
        }
        PrequelEffect prequelEffect = effect.prequelEffect;

        AdjustCache cache = getEffectCache(effect);

        // Apply the lut images
        List<BlendImage> lutImageList = prequelEffect.getLutBlendImages();
        if (lutImageList != null && lutImageList.size() > 0) {
            cameraView.setEffectLutTexture(lutImageList.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutImageList.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
            // A second LUT texture is set only when there are at least two LUT images.
            if (lutImageList.size() > 1) {
                cameraView.setEffectLutTexture2(lutImageList.get(1).getImagePath());
            }
        }

        // Apply the hazy param
        if (prequelEffect.hasHazyParam()) {
            // The hazy strength follows the saved HAZY progress, for example 70 becomes 0.7.
            cameraView.setHazyParams(
                    prequelEffect.effectParams.getHazyParams(cache.hazyProgress / 100f));
        }
    }


    /**
     * Apply stellar effect
     */
    private void applyStellarEffect(Effect effect) {
        // A stellar effect with no params is skipped entirely, leaving the camera reset by
        // applyEffect.
        if (effect == null || effect.stellarEffect == null || effect.stellarEffect.effectParams == null) {
            return;
        }
        StellarEffect stellarEffect = effect.stellarEffect;

        // find if there's cache for this effect
        AdjustCache cache = findEffectCache(effect, true);

        // if there's no cache record for this stellar effect, then back up the params and
        // cache their default values
        if (cache == null) {
            // First application: the effect's params are backed up, and a cache is seeded from the
            // effect's current adjusted values instead of generic defaults.
            stellarEffect.backupParams();

            cache = new AdjustCache();
            // The indices of adjustedParams are [0] scale, [1] density, [2] intensity and [3] hue,
            // unlike the argument order of resetStellarParams. The int cast truncates, so 0.756
            // becomes 75.
            cache.stellarScaleProgress = (int) (100 * stellarEffect.adjustedParams[0]);
            cache.stellarDensityProgress = (int) (100 * stellarEffect.adjustedParams[1]);
            cache.stellarIntensityProgress = (int) (100 * stellarEffect.adjustedParams[2]);
            cache.stellarHueProgress = (int) (100 * stellarEffect.adjustedParams[3]);

            if (adjustCaches == null) {
                adjustCaches = new HashMap<>();
            }
            // Stored under fileName so the next findEffectCache call finds it and skips the
            // seeding.
            adjustCaches.put(effect.fileName, cache);
        }

        // Apply the lut images
        List<BlendImage> lutImageList = stellarEffect.getLutBlendImages();
        if (lutImageList != null && lutImageList.size() > 0) {
            cameraView.setEffectLutTexture(lutImageList.get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutImageList.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }

        if (stellarEffect.effectParams != null) {
            // apply the values from the cache
            stellarEffect.resetStellarParams(
                    cache.stellarDensityProgress / 100f,
                    cache.stellarIntensityProgress / 100f,
                    cache.stellarScaleProgress / 100f,
                    cache.stellarHueProgress / 100f
            );
            // On apply the whole array goes through setStellarEffect; the seek bar callback later
            // updates it through setStellarParams.
            cameraView.setStellarEffect(stellarEffect.adjustedParams);
        }
    }

    /**
     * Enter the adjust mode by clicking the effect which already applied with the
     * first click.
     */
    private void enterAdjustMode(Effect effect) {
        // For effects that report no adjustable values, a second tap does nothing.
        if (!effect.isCanAdjust()) {
            return;
        }

        // Close the panels and show adjust bars.
        hidePanels(false);
        activity.setControlsVisible(false);
        showEffectAdjust(effect);
        // Set after showEffectAdjust so Cancel and Done reopen the effect list.
        panelMode = 1;
    }

    /**
     *  应用视频Effect
     */
    private void applyVideoEffect(Effect effect) {
        // A video effect with missing data or files shows a toast and draws nothing, though
        // currentEffect is already set.
        if (effect == null || effect.videoEffect == null || !effect.videoEffect.isExist()) {
            ToastUtil.showShort("The effect is not exist");
            return;
        }

        AdjustCache cache = getEffectCache(effect);

        VideoEffect videoEffect = effect.videoEffect;
        cameraView.setEffectVideo(videoEffect);
        // Texture progress drives both the video opacity and the blend image opacity below.
        cameraView.setEffectVideoExtraOpacity(cache.textureOpacityProgress / 100f);

        List<BlendImage> effectLutImageList = videoEffect.getLutBlendImages();
        if (effectLutImageList != null && effectLutImageList.size() > 0) {
            cameraView.setEffectLutTexture(effectLutImageList.get(0).getImagePath());
            cameraView.setEffectLutOpacity(effectLutImageList.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
            // A second LUT texture is added when the list has two or more entries.
            if (effectLutImageList != null && effectLutImageList.size() > 1) {
                cameraView.setEffectLutTexture2(effectLutImageList.get(1).getImagePath());
            }
        }

        // Apply the blend images
        List<BlendImage> blendImageList = videoEffect.getEffectBlendImages();
        if (blendImageList != null && blendImageList.size() > 0) {
            cameraView.setBlendImages(blendImageList);
            cameraView.setBlendImagesExtraOpacity(cache.textureOpacityProgress / 100f);
        }

        if (videoEffect.hasEffectParam()) {
            if (videoEffect.effectParams.hazyParams != null) {
                // Hazy params are applied at full strength (1f) here, not from the saved HAZY
                // progress.
                cameraView.setHazyParams(videoEffect.effectParams.getHazyParams(1f));
            }
            if (videoEffect.effectParams.grainParams != null) {
                cameraView.setGrainParams(videoEffect.effectParams.getGrainParams());
            }
            // Only the first non-null group in the order VHS, VHS2, radial blur, around blur, film
            // is applied.
            if (videoEffect.effectParams.VHSParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.VHS,
                        videoEffect.effectParams.getVHSParams());
            } else if (videoEffect.effectParams.VHS2Params != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.VHS2,
                        videoEffect.effectParams.getVHS2Params());
            } else if (videoEffect.effectParams.radialBlurParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.RADIAL_BLUR,
                        videoEffect.effectParams.getRadialBlurParams());
            } else if (videoEffect.effectParams.aroundBlurParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.AROUND_BLUR,
                        videoEffect.effectParams.getAroundBlurParams());
            } else if (videoEffect.effectParams.filmParams != null) {
                cameraView.setShaderParams(PrequelShader.EffectType.FILM,
                        videoEffect.effectParams.getFilmParams());
            }
        }

        // Apply the view effect
        ViewEffect viewEffect = videoEffect.viewEffect;
        // A video effect can carry a view effect that supplies both an overlay layer and its own
        // layer shader.
        if (viewEffect != null) {
            // View effect in video effect
            if (viewEffect.haveEffectView()) {
                EffectLayerView viewEffectLayer = EffectLayerViewFactory.create(activity, viewEffect);
                if (viewEffectLayer != null) {
                    viewEffectLayer.applyEffect(viewEffect,
                            overlayLayout.getWidth(), overlayLayout.getHeight());
                    this.overlayLayout.addView(viewEffectLayer, viewEffectLayer.getMatchParentParams());
                    cameraView.setOverlayView(overlayLayout, overlayLayout.getWidth(), overlayLayout.getHeight());
                    cameraView.setAffectOverLayer(viewEffect.beAffected);
                    this.effectLayerView = viewEffectLayer;
                }
            }

            // Filter effects either in view effect or just in video effect
            LayerShader viewLayerShader = viewEffect.layerShader;
            if (viewLayerShader != null) {
                // The same type mapping as in applyViewEffect: 3, 0 and 8, with type 8 needing two
                // multi-LUT images.
                if (viewLayerShader.type == 3) {
                    cameraView.setIEffectFilter(viewLayerShader.shaderName);
                } else if (viewLayerShader.type == 0) {
                    cameraView.applyEffect(viewLayerShader.shaderName, false);
                } else if (viewLayerShader.type == 8) {
                    // Apply the multi lut images
                    List<BlendImage> multiLutImages = viewEffect.getMultiLutBlendImages();
                    if (multiLutImages != null && multiLutImages.size() >= 2) {
                        cameraView.setEffectTextures(viewLayerShader.shaderName,
                                multiLutImages.get(0).getImagePath(), multiLutImages.get(1).getImagePath());
                    }
                }
            }
        }
        // The video effect's own layer shader is applied after the nested view effect's shader,
        // using the same type mapping.
        LayerShader layerShader = videoEffect.layerShader;
        if (layerShader != null) {
            if (layerShader.type == 3) {
                cameraView.setIEffectFilter(layerShader.shaderName);
            } else if (layerShader.type == 0) {
                cameraView.applyEffect(layerShader.shaderName, false);
            } else if (layerShader.type == 8) {
                // Apply the multi lut images
                List<BlendImage> multiLutImages = videoEffect.getMultiLutBlendImages();
                if (multiLutImages != null && multiLutImages.size() >= 2) {
                    cameraView.setEffectTextures(layerShader.shaderName,
                            multiLutImages.get(0).getImagePath(), multiLutImages.get(1).getImagePath());
                }
            }
        }
    }

    /**
     *  应用VFX滤镜和普通滤镜特效
     */
    private void applySimpleEffect(Effect effect) {
        // IEFFECT types go through setIEffectFilter and all other simple effects through
        // setEffect. Both are keyed by the effect's fileName.
        if (effect.type == Effect.TYPE_IEFFECT) {
            cameraView.setIEffectFilter(effect.fileName);
        } else {
            cameraView.setEffect(effect.fileName);
        }
    }

    private void applyStarEffect(Effect effect) {
        if (effect == null || effect.starEffect == null) {
            return;
        }

        // Cached progress restores size, quantity, LUT opacity, star alpha and haze from earlier
        // adjustments.
        AdjustCache cache = getEffectCache(effect);

        // Star 图片
        cameraView.setStarTexture(effect.starEffect.getStarSDPath());

        // Lut 滤镜 1
        List<BlendImage> blendImages = effect.starEffect.getLutBlendImages();

        if (blendImages != null && blendImages.size() > 0) {
            cameraView.setEffectLutTexture(blendImages.get(0).getImagePath());
            // Same alpha formula as the TEXTURE_OPACITY seek bar, applied only when LUT images
            // exist; a saved progress of 20 gives 1 + 560/100 = 6.6.
            cameraView.setStarAlpha(1f + (100 - cache.textureOpacityProgress) * 7 / 100f);
            cameraView.setEffectLutOpacity(blendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }
        // Star 大小
        cameraView.setStarSize(cache.starSizeProgress);
        // Star 数量
        cameraView.setStarQuantity(cache.starQuantityProgress);

        // Haze strength comes from the saved HAZY progress, for example 50 becomes 0.5.
        if (effect.starEffect.hasEffectParam()) {
            cameraView.setHazyParams(effect.starEffect.effectParams.getHazyParams(cache.hazyProgress / 100f));
        }
    }

    /**
     * Kira colour and the colour flag are set before Kira is enabled, and intensity comes from the
     * starQuantityProgress field.
     */
    public void applyKiraEffect(Effect effect) {
        if (effect == null || effect.kiraEffect == null) {
            return;
        }
        AdjustCache cache = getEffectCache(effect);

        KiraEffect kiraEffect = effect.kiraEffect;
        cameraView.setKiraParams(kiraEffect.getFloatRGB(),kiraEffect.isColour());
        cameraView.enableKira();
        // Uses the STAR_QUANTITY cache field as Kira intensity, matching the seek bar callback.
        cameraView.setKiraTensity(cache.starQuantityProgress / 100f);

        List<BlendImage> blendImages = kiraEffect.getLutBlendImages();

        if (blendImages != null && blendImages.size() > 0) {
            cameraView.setEffectLutTexture(blendImages.get(0).getImagePath());
            cameraView.setEffectLutOpacity(blendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }
        // Haze is applied only when the effect has params and they include hazy values.
        if (kiraEffect.hasEffectParam()) {
            if (kiraEffect.effectParams.hazyParams != null) {
                cameraView.setHazyParams(kiraEffect.effectParams.getHazyParams(cache.hazyProgress / 100f));
            }
        }

        // Apply the blend images
        List<BlendImage> blendImageList = kiraEffect.getEffectBlendImages();
        if (blendImageList != null && blendImageList.size() > 0) {
            cameraView.setBlendImages(blendImageList);
            cameraView.setBlendImagesExtraOpacity(cache.textureOpacityProgress / 100f);
        }
    }

    /**
     * Reached only from applyEffect, which has already checked that the effect is non-null.
     */
    private void applyStickerEffect(Effect effect) {
        if (effect.stickerEffect == null) {
            return;
        }
        StickerEffect stickerEffect = effect.stickerEffect;
        AdjustCache cache = getEffectCache(effect);

        // Generate the fx sticker data.
        FxStickerData fxStickerData = stickerEffect.generateFxSticker(effect.id);

        // Create the sticker view.
        FxStickerView stickerView = new FxStickerView(overlayLayout.getContext());
        // The sticker is configured for overlayLayout's size at the moment it is applied.
        stickerView.setConfig(fxStickerData, overlayLayout.getWidth(), overlayLayout.getHeight());

        RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Add the sticker view to the overlayLayout.
        overlayLayout.addView(stickerView, stickerParams);
        // The camera is told about the overlay right away, while the sticker itself starts 100ms
        // later through startFxSticker.
        cameraView.setOverlayView(overlayLayout, overlayLayout.getWidth(), overlayLayout.getHeight());

        // Start the sticker after a short delay.
        overlayLayout.postDelayed(() -> startFxSticker(stickerView), 100);

        // Apply the lut images
        List<BlendImage> lutImageList = stickerEffect.getLutBlendImages();
        if (lutImageList != null && lutImageList.size() > 0) {
            cameraView.setEffectLutTexture(stickerEffect.getLutBlendImages().get(0).getImagePath());
            cameraView.setEffectLutOpacity(lutImageList.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }
    }

    /**
     * Static so the delayed runnable holds only the sticker view.
     */
    private static void startFxSticker(FxStickerView stickerView) {
        stickerView.start();
    }

    public void applyPrismEffect(Effect effect){
        if (effect == null || effect.prismEffect == null){
            return;
        }
        AdjustCache cache = getEffectCache(effect);
        PrismEffect prismEffect = effect.prismEffect;
        cameraView.setPrismEffect(prismEffect);
        // Texture progress drives both the prism blend strength here and the blend image opacity
        // below, matching TEXTURE_OPACITY in the seek bar callback.
        cameraView.setPrismTexBlendStrength(cache.textureOpacityProgress / 100f);

        List<BlendImage> blendImages = prismEffect.getLutBlendImages();

        if (blendImages != null && blendImages.size() > 0) {
            // Only the first LUT image is used.
            cameraView.setEffectLutTexture(prismEffect.getLutBlendImages().get(0).getImagePath());
            cameraView.setEffectLutOpacity(blendImages.get(0).opacity);
            cameraView.setEffectLutExtraOpacity(cache.effectLutProgress / 100f);
        }

        // Apply the blend images
        List<BlendImage> blendImageList = prismEffect.getEffectBlendImages();
        if (blendImageList != null && blendImageList.size() > 0) {
            cameraView.setBlendImages(blendImageList);
            cameraView.setBlendImagesExtraOpacity(cache.textureOpacityProgress / 100f);
        }
    }

    public void selectNextFilter() {
        if (filterAdapter != null && cameraView != null) {
            // Current selected item is the last one, so can't select next position.
            if (!filterAdapter.selectNext()) {
                ToastUtil.showShort(activity.getString(R.string.switched_last_tip));
            }
        }
    }

    public void selectPreviousFilter() {
        if (filterAdapter != null && cameraView != null) {
            // Current selected item is the first one, so can't select previous position.
            if (!filterAdapter.selectPrevious()) {
                ToastUtil.showShort(activity.getString(R.string.switched_first_tip));
            }
        }
    }

    //========================== Filter ==========================/

    private void initFilterList() {
        filterAdapter = new FilterAdapter();
        filterRecycler.setAdapter(filterAdapter);
        // The filter category adapter is not put on categoryRecycler here; showFilterList swaps it
        // in.
        filterCategoryAdapter = new CategoryAdapter<>();

        ThreadUtil.runInBackground(this::loadFilterCategories);

        bindFilterListeners();
    }

    /**
     * Load categories of filters in background thread.
     */
    private void loadFilterCategories() {
        // Background load. The activity check follows so results are not posted to a closed
        // screen.
        List filterList = ConfigManager.getInstance().getFilterCategories(true);
        // MainActivity destroyed
        if (activity == null || activity.isFinishingOrDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> populateFilterCategories(filterList));
    }

    /**
     * Populate the loaded filter categories and select the first one.
     */
    private void populateFilterCategories(List filterCategories) {
        // Starts on the first filter category.
        filterCategoryAdapter.setCategories(filterCategories);
        filterCategoryAdapter.selectCategory(0);
    }

    /**
     * Bind the click listener for category/groups/items in filter list.
     */
    private void bindFilterListeners() {
        filterCategoryAdapter.setOnSelectListener(
                (SelectableAdapter.OnSelectListener<Category>) this::onFilterCategorySelected);
        // Group changes jump the filter list to the reported position.
        filterAdapter.setGroupChangeListener(this::scrollToFilter);
        filterAdapter.setOnSelectListener(this::onFilterClicked);
    }

    private void onFilterCategorySelected(int newCategoryPosition, Category newCategory) {
        categoryRecycler.scrollToCenter(newCategoryPosition);
        // Replaces the filter list with the category's non-null items.
        filterAdapter.setFilters(newCategory.getNotNullItems());
    }

    private void scrollToFilter(int position) {
        filterRecycler.scrollToItem(position);
    }

    /**
     * Callback when filter item clicked.
     */
    private void onFilterClicked(int position, @Nullable Filter filter) {
        // The same sequence as for effects: clear, VIP gate, adjust on a second tap, then apply.
        filterRecycler.smoothScrollToCenter(position);
        if (filter == null) {
            // The none item removes the LUT, and currentFilter becomes null so a later adjustment
            // starts from defaults.
            cameraView.setLutTexture(null);
            currentFilter = null;
            return;
        }

        if (!filter.free && !BillingManager.vipUnlocked) {
            VipActivity.start(activity, 2);
            filterAdapter.restorePreviousSelection();
            AnalyticsHelper.logEvent("内购_照相机滤镜进入");
            return;
        }

        // Compared by reference: a second tap on the applied filter opens filter adjust.
        if (currentFilter == filter) {
            showFilterAdjust();
            return;
        }

        applyFilter(filter);
    }

    private void applyFilter(Filter filter) {
        // Set before the camera calls so showFilterAdjust and the seek bar work on this filter.
        currentFilter = filter;

        // A previously adjusted filter keeps its strength; a saved progress of 40 is applied as
        // 0.4.
        AdjustCache filterCache = getFilterCache(filter);

        cameraView.setLutTexture(filter.getLutImageSDPath());
        cameraView.setLutProgress(filterCache.filterProgress / 100f);

        AnalyticsHelper.logEventParams("资源中心", String.format("照相机_滤镜_%s_点击",
                filter.showName));
        if (filter.tag.equals("Trending")) {
            AnalyticsHelper.logEventParams("资源中心", String.format("camera_filters_T_press_%s",
                    filter.showName));
        }
    }

    /**
     * Show effect list and hide filter list.
     */
    public void showEffectList() {
        // Builds the panel on first use, since every view field is null until then.
        initViews();

        filterRecycler.setVisibility(View.GONE);
        // The list expands from 0 to listHeightPx, which is 88dp in pixels.
        ViewAnimations.expandHeight(effectRecycler, 0, listHeightPx);

        // Restores the category height and anchors it above the effect list before it becomes
        // visible.
        attachCategoryAbove(effectRecycler);

        // The shared category view switches to effect categories.
        categoryRecycler.setAdapter(effectCategoryAdapter);
        categoryRecycler.setVisibility(View.VISIBLE);
        // Posted so the scroll to the selected tab runs after the list has been laid out.
        categoryRecycler.post(this::scrollEffectCategoryIntoView);
    }

    private void scrollEffectCategoryIntoView() {
        categoryRecycler.scrollToItem(effectCategoryAdapter.getSelectedPosition());
    }

    /**
     * Show filter list and hide effect list.
     */
    public void showFilterList() {
        // Mirrors showEffectList for filters.
        initViews();

        effectRecycler.setVisibility(View.GONE);
        ViewAnimations.expandHeight(filterRecycler, 0, listHeightPx);

        attachCategoryAbove(filterRecycler);

        categoryRecycler.setAdapter(filterCategoryAdapter);
        categoryRecycler.setVisibility(View.VISIBLE);
        categoryRecycler.post(this::scrollFilterCategoryIntoView);
    }

    private void scrollFilterCategoryIntoView() {
        categoryRecycler.scrollToItem(filterCategoryAdapter.getSelectedPosition());
    }

    /**
     * 隐藏所有panel, 用于ui动画, 以及有adjust panel时
     */
    public void hidePanels(boolean withAnimation) {
        // Effect
        if (effectRecycler != null && effectRecycler.isShown()) {
            // Handles only the visible list, effect before filter. With animation the list's
            // height shrinks to 0 and it is hidden when the animation ends.
            if (withAnimation) {
                ViewAnimations.animateHeightAndHide(effectRecycler, listHeightPx, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        effectRecycler.clearAnimation();
                        effectRecycler.setVisibility(View.GONE);
                    }
                });

                // The category list is collapsed to height 0; attachCategoryAbove restores its
                // height on the next show.
                ViewAnimations.collapseHeight(categoryRecycler, categoryHeightPx, 0);
            } else {
                // Without animation both views are hidden at once, which the adjust panel needs
                // before it appears.
                categoryRecycler.setVisibility(View.GONE);
                effectRecycler.setVisibility(View.GONE);
            }
        } else if (filterRecycler != null && filterRecycler.isShown()) {
            if (withAnimation) {
                ViewAnimations.animateHeightAndHide(filterRecycler, listHeightPx, 0, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        filterRecycler.clearAnimation();
                        filterRecycler.setVisibility(View.GONE);
                    }
                });

                ViewAnimations.collapseHeight(categoryRecycler, categoryHeightPx, 0);
            } else {
                categoryRecycler.setVisibility(View.GONE);
                filterRecycler.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Place the category list above the given panel, so the category list can be displayed
     * while the panel also being displayed.
     *
     * @param panel The panel ViewGroup - effect panel / filter panel
     */
    private void attachCategoryAbove(View panel) {
        // sub panel(effect or filter) and category panel are in RelativeLayout
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryRecycler.getLayoutParams();

        // addRule replaces any earlier ABOVE anchor, so switching lists re-anchors the category
        // list instead of stacking rules.
        params.addRule(RelativeLayout.ABOVE, panel.getId());

        // Puts back the height that the animated hide collapsed to 0.
        params.height = categoryHeightPx;

        // Setting the params again makes the RelativeLayout apply the new rule and height.
        categoryRecycler.setLayoutParams(params);
    }

    /**
     * Refresh the lists when the user became VIP after they were created.
     */
    public void refreshVipItems() {
        // Only a change from non-VIP at creation to VIP now triggers a rebind. The snapshot is not
        // updated, so each later call rebinds again.
        if (!vipUnlocked && BillingManager.vipUnlocked) {
            if (filterAdapter != null) {
                filterAdapter.notifyDataSetChanged();
            }

            if (effectAdapter != null) {
                effectAdapter.notifyDataSetChanged();
            }
        }
    }

    /****************************** Common *************************************/


    private void bindCancelClick() {
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Cancel closes the adjust panel, reopens the list for the current mode, and moves the bars
     * back to the snapshot taken on entry.
     */
    private void onCancelClicked(View v) {
        if (panelMode == 0) {
            hideAdjustPanel();
            showFilterList();
            // The filter bar is reset from originalCache, which still holds the pre-adjust
            // progress.
            createFilterSeekBar(originalCache);
            activity.setControlsVisible(true);
        } else if (panelMode == 1) {
            hideAdjustPanel();
            showEffectList();
            // setVisible is false, so effect bars get the snapshot's progress without reappearing.
            createEffectSeekBars(originalCache, currentEffect, false);
            activity.setControlsVisible(true);
        }
    }

    private void bindDoneClick() {
        doneButton.setOnClickListener(this::onDoneClicked);
    }

    /**
     * Done keeps the edits that the seek bar callback has already written into currentCache and
     * only restores the list and controls.
     */
    private void onDoneClicked(View v) {
        if (panelMode == 0) {
            hideAdjustPanel();
            showFilterList();
            activity.setControlsVisible(true);
        } else if (panelMode == 1) {
            hideAdjustPanel();
            showEffectList();
            activity.setControlsVisible(true);
        }
    }

    /**
     * Top of the category list, or the last saved top when it is not shown.
     */
    public int getCategoryTop() {
        // The live top while the list is shown; otherwise the value saved after inflation.
        if (categoryRecycler != null && categoryRecycler.isShown()) {
            return categoryRecycler.getTop();
        }
        return scrollOffset;
    }

    /**
     * Overlay layers and stickers are laid out with overlayLayout's size, so a surface change
     * rebuilds the current effect.
     */
    public void onSurfaceChanged(int width, int height) {
        // Re-apply the current effect
        if (overlayLayout == null || currentEffect == null) {
            return;
        }
        // Posted so the rebuild runs after layout has given overlayLayout its new size.
        overlayLayout.post(this::reapplyCurrentEffect);
    }

    private void reapplyCurrentEffect() {
        // Reapplies with releaseFilters true, unlike a tap.
        applyEffect(currentEffect, true);
    }

    /**
     * @param record true 时记录当前 effect, false 时删除列表最末位
     */
    public void recordEffectHistory(boolean record) {
        if (effectHistory == null) {
            effectHistory = new LinkedList<>();
        }
        // With record true and no current effect, nothing is added and nothing is removed.
        if (record) {
            if (currentEffect != null) {
                effectHistory.add(currentEffect);
                return;
            }
        }
        // With record false, the most recent entry is dropped; an empty history is left as it is.
        if (!record && effectHistory.peekLast() != null) {
            effectHistory.removeLast();
        }
    }

    /**
     * Count the distinct effects in the history.
     */
    public int countDistinctHistory() {
        if (effectHistory == null || effectHistory.size() == 0) {
            return 0;
        }
        // Counts entries not seen before, by the set's equality; a history of A, B, A gives 2.
        Set<Effect> effectSet = new LinkedHashSet<>();
        int count = 0;
        for (Effect effect : effectHistory) {
            if (!effectSet.contains(effect)) {
                count++;
                effectSet.add(effect);
            }
        }
        return count;
    }

    //------- Update Effect View --------

    /**
     * 更新effect view
     */
    public void refreshEffectLayer() {
        long current = System.currentTimeMillis();
        // Throttled to one refresh per 500ms: calls at 1000ms and 1300ms refresh once, and one at
        // 1500ms refreshes again.
        if (effectLayerView != null && current - lastRefreshTime >= 500) {
            lastRefreshTime = current;
            // The refresh always runs on the main thread, whichever thread calls this.
            ThreadUtil.runOnMainThread(this::updateEffectLayer);
        }
    }

    private void updateEffectLayer() {
        // Checked again because the effect may have been reset between posting and running.
        if (effectLayerView != null) {
            effectLayerView.refresh();
        }
    }

    /**
     * Scroll to the effect with the given tag in the effect list.
     */
    public void scrollToEffectByName(String name) {
        if (effectAdapter != null) {
            // selectByTag returns the position to scroll to.
            int position = effectAdapter.selectByTag(name);
            effectRecycler.scrollToItem(position);
        }
    }

    /**
     * Scroll to the filter with the given tag in the filter list.
     */
    public void scrollToFilterByName(String name) {
        if (filterAdapter != null) {
            int position = filterAdapter.selectByTag(name);
            filterRecycler.scrollToItem(position);
        }
    }

    /**
     * Only featured decides the theme; both category adapters switch together.
     */
    public void updateCategoryTheme(boolean featured, boolean fullScreen) {
        if (effectCategoryAdapter != null) {
            // Both category lists use the light theme whenever featured is off.
            effectCategoryAdapter.setLightTheme(!featured);
        }
        if (filterCategoryAdapter != null) {
            filterCategoryAdapter.setLightTheme(!featured);
        }
    }

    public Effect getCurrentEffect() {
        return currentEffect;
    }

    public Filter getCurrentFilter() {
        return currentFilter;
    }

    public void release() {
    }
}
