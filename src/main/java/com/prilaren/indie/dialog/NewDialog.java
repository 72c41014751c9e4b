/*
 * Presents a pager of new-resource items, each page showing an image or video preview fitted to
 * its media ratio, with dot indicators and a title and description that follow the selected page.
 * setItems and setListener must be called before showing. onCreate only finds views and sets click
 * handlers, and onStart builds the dots, page sizes and pager from the items. Selecting a page
 * logs an analytics user property. When a collection (MULTI) item's video finishes on the current
 * page, the pager advances.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.bean.NewResource;
import com.prilaren.indie.billing.AnalyticsHelper;
import com.prilaren.indie.billing.BillingManager;
import com.prilaren.indie.billing.NewResources;
import com.prilaren.indie.util.ScreenUtil;
import com.prilaren.indie.view.VideoTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NewDialog extends BaseDialog {
    /**
     * The list is held by reference, and a null or empty list makes onStart and both buttons do
     * nothing beyond dismissing.
     */
    private List<NewResource.NewResourceItem> items;

    private TextView titleView;
    private TextView tipView;
    private TextView doneView;
    private LinearLayout pointerLayout;
    private ViewPager pager;

    private Listener listener;

    /**
     * This is the bounding box in pixels for each preview. showItems sets it before any page is
     * built, because the ResourcePage constructors read it.
     */
    private int pageWidth;
    private int pageHeight;

    public NewDialog(@NonNull Context context) {
        this(context, 0);
    }

    public NewDialog(@NonNull Context context, int themeResId) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new);
        setupViews();
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_title);
        tipView = findViewById(R.id.tv_tip);
        doneView = findViewById(R.id.tv_done);
        pointerLayout = findViewById(R.id.ll_pointer);
        pager = findViewById(R.id.vp_show);

        // The label is chosen from the subscription state when the dialog is created.
        doneView.setText(getContext().getString(BillingManager.subscribed ? R.string.new_try_it : R.string.new_free_width_pro));

        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClick);
        findViewById(R.id.tv_done).setOnClickListener(this::onDoneClick);
    }

    private void onCloseClick(View v) {
        dismiss();

        // The dialog is dismissed before this check, so an empty list closes the dialog without
        // any callback.
        if (items == null || items.size() == 0) return;

        if (listener != null) {
            listener.onClose(items.get(pager.getCurrentItem()));
        }
    }

    private void onDoneClick(View v) {
        dismiss();
        if (items == null || items.size() == 0) return;

        // first non-collection item from the current page onwards
        NewResource.NewResourceItem target = null;
        // The scan starts at the current page. With items [MULTI, A, MULTI], page 0 yields A,
        // while page 2 finds nothing and onDone receives null.
        for (int i = pager.getCurrentItem(); i < items.size(); i++) {
            NewResource.NewResourceItem item = items.get(i);
            if (item.type != NewResource.NewResourceItem.ResourceType.MULTI) {
                target = item;
                break;
            }
        }

        if (listener != null) {
            listener.onDone(target);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showItems();
    }

    private void showItems() {
        if (items == null || items.size() == 0) return;

        // The first item's texts are shown initially to match page 0, and onPageSelected updates
        // them afterwards.
        titleView.setText(items.get(0).getShowTitleByLanguage());
        if (!TextUtils.isEmpty(items.get(0).getDescribeByLanguage())) {
            tipView.setText(items.get(0).getDescribeByLanguage());
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.GONE);
        }

        // The dots are cleared so a repeated onStart does not append a second set.
        pointerLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ImageView pointView = new ImageView(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dp2px(6f), ScreenUtil.dp2px(6f));
            lp.leftMargin = ScreenUtil.dp2px(8f);
            lp.rightMargin = ScreenUtil.dp2px(8f);
            pointView.setLayoutParams(lp);
            pointView.setBackgroundResource(R.drawable.selector_new_pointer);
            pointerLayout.addView(pointView);
            // The first dot is pre-selected to match the first page shown.
            if (i == 0) pointView.setSelected(true);
        }
        // INVISIBLE rather than GONE keeps the dot row's space when there is only one item.
        pointerLayout.setVisibility(items.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        // These are set before setupPager because each page's constructor sizes its container from
        // them.
        pageWidth = ScreenUtil.dp2px(250f);
        pageHeight = ScreenUtil.dp2px(320f);

        setupPager();
    }

    private void setupPager() {
        // All pages are built at once, and each one loads its media in its constructor.
        ResourcePagerAdapter adapter = new ResourcePagerAdapter(getContext(), items);
        pager.setAdapter(adapter);
        pager.setOffscreenPageLimit(0);
        // The old listeners are cleared so that repeated onStart calls do not stack listeners that
        // would log each selection more than once.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot ends up selected, the one whose index equals the new position.
                for (int i = 0; i < pointerLayout.getChildCount(); i++) {
                    View pointView = pointerLayout.getChildAt(i);
                    if (pointView != null) {
                        pointView.setSelected(position == i);
                    }
                }

                NewResource.NewResourceItem item = items.get(position);
                titleView.setText(item.getShowTitleByLanguage());
                if (!TextUtils.isEmpty(item.getDescribeByLanguage())) {
                    tipView.setText(item.getDescribeByLanguage());
                    tipView.setVisibility(View.VISIBLE);
                } else {
                    tipView.setVisibility(View.GONE);
                }


                // The property name fills two slots. The first is a fixed prefix plus
                // getResourceName() for MULTI items, or the item's resName otherwise. The second
                // is "PRO" for subscribers and empty otherwise.
                String tag = BillingManager.subscribed ? "PRO" : "";
                AnalyticsHelper.logUserProperty(String.format("上新_%s_%s出现", item.type == NewResource.NewResourceItem.ResourceType.MULTI ? "合集_" + getResourceName() : item.resName, tag), "2.4.0");
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * This returns the resName of the first non-MULTI item anywhere in the list, or an empty
     * string if there is none.
     */
    public String getResourceName() {
        if (items == null || items.size() == 0) return "";

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type != NewResource.NewResourceItem.ResourceType.MULTI) {
                return items.get(i).resName;
            }
        }

        return "";
    }

    private class ResourcePagerAdapter extends PagerAdapter {
        private List<ResourcePage> pages;

        public ResourcePagerAdapter(Context context, List<NewResource.NewResourceItem> items) {
            // One page is created per item, and the page keeps its position so video completion
            // can check it.
            this.pages = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                ResourcePage page = new ResourcePage(context, items.get(i), i);
                pages.add(page);
            }
        }

        @Override
        public int getCount() {
            return pages != null ? pages.size() : 0;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A page is added only when its root has no parent, since pages are kept and reused
            // rather than recreated. Index 0 inserts it at the front of the container.
            if (pages.get(position).root != null && pages.get(position).root.getParent() == null) {
                container.addView(pages.get(position).root, 0);
            }
            // The root view itself serves as the page key, which is why isViewFromObject compares
            // by identity.
            return pages.get(position).root;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Video playback is released before the page's root leaves the container; the page
            // object stays in the list.
            pages.get(position).release();
            container.removeView(pages.get(position).root);
        }

        public class ResourcePage {
            public FrameLayout root;
            private VideoTextureView video;
            private FrameLayout container;

            public ResourcePage(Context context, NewResource.NewResourceItem item, int index) {
                root = new FrameLayout(context);

                final ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
                root.setLayoutParams(
                        lp
                );

                // The preview is fitted to the box by width first, with the height derived as
                // width / ratio. When that exceeds pageHeight, the height is clamped and the width
                // recomputed. With a 750×960 box, ratio 1.5 gives 750×500, while ratio 0.5 gives a
                // height of 1500, clamped to 960, and a width of 480.
                int width = pageWidth;
                int height = (int) (width * 1f / item.showMediaRatio);
                if (height > pageHeight) {
                    height = pageHeight;
                    width = (int) (height * item.showMediaRatio);
                }
                container = new FrameLayout(context);
                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(width, height);
                llp.gravity = Gravity.CENTER;
                container.setLayoutParams(llp);
                root.addView(container);

                loadMedia(context, item, index);
            }

            private void loadMedia(Context context, NewResource.NewResourceItem item, int index) {
                File f = NewResources.getItemFile(item);
                // Without a local file the page keeps an empty, sized container.
                if (!f.exists()) return;
                String path = f.getPath();
                // Image items load through Glide and are cropped to fill, video items get a
                // VideoTextureView, and any other type leaves the container empty.
                if (item.showMediaType == NewResource.NewResourceItem.ShowMediaType.IMAGE) {
                    ImageView iv = new ImageView(context);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.setLayoutParams(
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                            )
                    );
                    container.addView(iv);
                    Glide.with(context)
                            .load(path)
                            .into(iv);
                } else if (item.showMediaType == NewResource.NewResourceItem.ShowMediaType.VIDEO) {
                    video = new VideoTextureView(context);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    video.setLayoutParams(lp);

                    video.setVideoPath(path);
                    video.setOnPreparedListener(this::onVideoPrepared);
                    // The lambda captures the item and page index that the completion handler
                    // checks.
                    video.setOnCompletionListener(mp -> onVideoCompleted(item, index, mp));
                    video.setOnErrorListener(NewDialog.ResourcePagerAdapter.ResourcePage::onVideoError);
                    container.addView(video);
                }
            }

            private void onVideoPrepared(MediaPlayer mp) {
                // Scaling fills the container while keeping the video's aspect ratio and crops any
                // overflow.
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                try {
                    video.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            private void onVideoCompleted(NewResource.NewResourceItem item, int index, MediaPlayer mp) {
                // Only MULTI items react to completion, and only while their page is current,
                // because neighbouring pages may also be playing. Looping is then enabled, which
                // stops further completion callbacks for this video, and playback restarts.
                if (item.type == NewResource.NewResourceItem.ResourceType.MULTI) {
                    if (pager.getCurrentItem() != index) return;
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    mp.setLooping(true);
                    try {
                        video.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            public void release() {
                // Image pages have no video, so there is nothing to release.
                if (video != null) {
                    try {
                        video.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Returning true marks the error as handled, so MediaPlayer does not then call the
             * completion listener.
             */
            private static boolean onVideoError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        }
    }

    public NewDialog setItems(List<NewResource.NewResourceItem> items) {
        this.items = items;
        return this;
    }

    public NewDialog setListener(Listener l) {
        listener = l;
        return this;
    }

    /**
     * onDone may receive null when no non-MULTI item exists from the current page onwards, and
     * onClose receives the item on the current page.
     */
    public interface Listener {
        void onDone(NewResource.NewResourceItem item);

        void onClose(NewResource.NewResourceItem item);
    }
}
