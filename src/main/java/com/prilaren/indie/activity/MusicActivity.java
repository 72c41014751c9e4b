/*
 * Lets the user pick a music track and returns it to the caller as an activity result. Categories
 * load on a background thread, with favourites inserted at index 0. The UI thread then shows them
 * in a category strip and in a ViewPager with one page per category, and the category select
 * listener and onPageSelected keep the two in step. The last selected page is kept in
 * AppState.musicCategoryPage. A library track or one imported through PhoneSoundActivity ends the
 * activity through returnSelectedMusic; on finishing, the player is released and favourites are
 * saved in the background.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.AppState;
import com.prilaren.indie.adapter.CategoryAdapter2;
import com.prilaren.indie.adapter.MusicPagerAdapter;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.ConfigManager;
import com.prilaren.indie.billing.ResourceCache;
import com.prilaren.indie.bean.LibMusic;
import com.prilaren.indie.bean.LibMusicCategory;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.util.ThreadUtil;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.view.SmoothLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class MusicActivity extends BaseActivity {

    @BindView(R.id.tv_title)
    TextView titleTv;
    @BindView(R.id.rv_categories)
    SmartRecyclerView categoriesRv;
    @BindView(R.id.vp_musics)
    ViewPager musicVp;
    @BindView(R.id.rl_no_favorites)
    RelativeLayout noFavoritesPanel;
    @BindView(R.id.tv_import)
    TextView importTv;

    private CategoryAdapter2 categoryAdapter;
    private MusicPagerAdapter musicAdapter;

    /**
     * Written by loadCategories on a background thread and read by UI callbacks, which check it
     * for null because they can run before loading completes.
     */
    private LibMusicCategory favoriteCategory;

    private boolean cachedConfigFlag = false;
    /**
     * Set by the first returnSelectedMusic call so that a later selection sets no second result.
     */
    private boolean resultSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        getWindow().setBackgroundDrawable(null);
        // Binding must come before initViews, which uses every bound view.
        ButterKnife.bind(this);
        reserved();
        initViews();
    }

    private void initViews() {
        categoryAdapter = new CategoryAdapter2();
        categoriesRv.setAdapter(categoryAdapter);
        categoriesRv.setLayoutManager(new SmoothLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        // Polling starts before any categories are loaded. releaseAdapter is where it stops.
        musicAdapter = new MusicPagerAdapter(null);
        musicAdapter.startPolling();
        // ViewPager treats a limit below 1 as 1, so one page on each side of the current page is
        // still kept.
        musicVp.setOffscreenPageLimit(0);

        // The strip stays hidden until revealCategories has scrolled it to the saved page.
        categoriesRv.setVisibility(View.INVISIBLE);
        // Compared in onResume to refresh the current page when it changes
        cachedConfigFlag = BillingManager.vipUnlocked;
        ThreadUtil.runInBackground(this::loadCategories);

        setupCategoryClick();
        setupMusicListener();
        setupPageListener();
    }

    /**
     * Runs on a background thread. If no favourites are stored, it builds an empty category with
     * capacity 5. It fills a missing Chinese name and marks the category as favourite before
     * passing the list to the UI thread.
     */
    private void loadCategories() {
        favoriteCategory = ConfigManager.getInstance().getFavoriteMusics();
        if (favoriteCategory == null) {
            favoriteCategory = new LibMusicCategory();
            favoriteCategory.category = "Favorite";
            favoriteCategory.categoryZh = "收藏";
            favoriteCategory.musics = new ArrayList<>(5);
        }
        if (favoriteCategory.categoryZh == null) {
            favoriteCategory.categoryZh = "收藏";
        }
        favoriteCategory.favorite = true;

        // The returned list must be modifiable. Inserting favourites shifts each library category
        // up one page, so category index n becomes page n+1.
        List<LibMusicCategory> categories = ConfigManager.getInstance().getLibMusicCategories();
        // Favorites always occupy the first page
        categories.add(0, favoriteCategory);
        // Skips the UI update if the activity ended during loading, so showCategories never
        // touches released views.
        if (isFinishingOrDestroyed()) {
            return;
        }
        runOnUiThread(() -> showCategories(categories));
    }

    /**
     * Strip and pager receive the same list, so a strip index is also a pager page index. The
     * pager gets its adapter only after the adapter holds the data.
     */
    private void showCategories(List<LibMusicCategory> categories) {
        categoryAdapter.setCategories(categories);
        categoryAdapter.notifyDataSetChanged();
        musicAdapter.loadCategories(this, categories, favoriteCategory.musics);
        musicVp.setAdapter(musicAdapter);

        scheduleCategoryScroll();
    }

    /**
     * Two 20 ms posts run in sequence. The first selects and scrolls to the saved page; the second
     * centres the strip and makes it visible.
     */
    private void scheduleCategoryScroll() {
        categoriesRv.postDelayed(this::scrollToSelectedCategory, 20);
    }

    /**
     * A delayed post can fire after the user has left, so each step checks first.
     */
    private void scrollToSelectedCategory() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        // AppState.musicCategoryPage holds the last selected page, written in onPageSelected, so a
        // later open starts on it.
        categoryAdapter.selectCategory(AppState.musicCategoryPage);
        categoriesRv.scrollToPosition(AppState.musicCategoryPage);

        categoriesRv.postDelayed(this::revealCategories, 20);
    }

    private void revealCategories() {
        if (isFinishingOrDestroyed()) {
            return;
        }

        categoriesRv.scrollToCenter(AppState.musicCategoryPage);
        categoriesRv.setVisibility(View.VISIBLE);
    }

    private void setupPageListener() {
        musicVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                if (categoryAdapter == null) {
                    return;
                }
                // Example: on page 0 with a null or empty favourites list, the panel shows. Any
                // page above 0 hides it.
                boolean noFavorites = (position == 0 && (favoriteCategory == null || favoriteCategory.musics == null || favoriteCategory.musics.size() <= 0));
                noFavoritesPanel.setVisibility(noFavorites ? View.VISIBLE : View.GONE);
                categoryAdapter.setSelectedSilently(position);
                categoriesRv.scrollToCenter(position);

                // Saved so that the next time this screen opens, it starts on this page.
                AppState.musicCategoryPage = position;

                musicAdapter.refreshPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void setupCategoryClick() {
        // A strip tap moves the pager to the same index, and onPageSelected then updates the strip
        // and the saved page.
        categoryAdapter.setOnSelectListener(this::selectPage);
    }

    private void selectPage(int pageIndex, LibMusicCategory category) {
        musicVp.setCurrentItem(pageIndex);
    }

    private void setupMusicListener() {
        musicAdapter.setListener(new MusicPagerAdapter.SimpleMusicListener() {
            @Override
            public void onSelectionChanged(LibMusic music, boolean batchMode) {
                if (noFavoritesPanel == null) {
                    return;
                }
                if (batchMode) {
                    // The panel is re-checked only for a change made in the favourites' batch
                    // mode.
                    noFavoritesPanel.setVisibility(favoriteCategory == null || favoriteCategory.musics == null || favoriteCategory.musics.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onUseClick(LibMusic music) {
                if (music == null) {
                    return;
                }
                // Builds the result from the library entry: the cached file path for its filename,
                // its free flag, its original category and its display name.
                Music selection = new Music();
                selection.path = ResourceCache.getInstance().getMusicFile(music.filename).getPath();
                selection.free = music.free;
                selection.libMusicCategory = music.originalCategory;
                selection.libMusicName = music.showName;
                returnSelectedMusic(selection);
            }

            @Override
            public void onLockedClick(LibMusic music) {
                // A locked track opens the VIP screen and logs the event instead of returning a
                // result.
                VipActivity.start(MusicActivity.this, 6);
                AnalyticsHelper.logEvent("内购_编辑页音乐进入");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Compares against the value read in initViews, which is never updated. Once the VIP state
        // has changed, every later resume refreshes the visible page.
        boolean vipUnlocked = BillingManager.vipUnlocked;
        if (cachedConfigFlag != vipUnlocked && musicAdapter != null && musicVp != null) {
            musicAdapter.refreshPage(musicVp.getCurrentItem());
        }
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        if (isFinishingOrDestroyed()) {
            return;
        }
        onBackPressed();
    }

    @OnClick(R.id.ll_import_music)
    void clickImportMusic() {
        // onActivityResult does not check this request code. Any RESULT_OK result carrying a
        // "music" extra is returned as the selection.
        startActivityForResult(new Intent(this, PhoneSoundActivity.class), 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Relies on data being non-null whenever the result is RESULT_OK.
        Music music = data.getParcelableExtra("music");
        if (music != null) {
            returnSelectedMusic(music);
        }
    }

    private void reserved() {
    }

    /**
     * The first call wins. The intent only carries result data and does not start EditActivity.
     */
    private void returnSelectedMusic(Music selected) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("music", selected);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called only from onStop when finishing. It creates an empty favourites holder if loading
     * never ran, then saves on a background thread.
     */
    private void ensureFavoriteCategory() {
        if (favoriteCategory == null) {
            favoriteCategory = new LibMusicCategory();
            favoriteCategory.category = "Favorite";
            favoriteCategory.categoryZh = "收藏";
            favoriteCategory.musics = new ArrayList<>(1);
        }
        ThreadUtil.runInBackground(this::saveFavoriteCategory);
    }

    private void saveFavoriteCategory() {
        ConfigManager.getInstance().saveFavoriteMusics(favoriteCategory);
    }

    /**
     * Nulling musicAdapter makes a second call do nothing, so onStop and onDestroy can both call
     * this.
     */
    private void releaseAdapter() {
        if (musicAdapter != null) {
            musicAdapter.stopPolling();
            musicAdapter.releasePlayer();
            musicAdapter = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses on every stop, while the adapter is released and favourites saved only
        // when the activity is finishing.
        if (musicAdapter != null) {
            musicAdapter.pause();
        }

        if (isFinishing()) {
            releaseAdapter();
            ensureFavoriteCategory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAdapter();
    }
}
