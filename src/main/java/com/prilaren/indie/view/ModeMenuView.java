/*
 * A horizontal RecyclerView that shows two mode labels, video and photo, between blank spacers,
 * and settles at one end to pick a mode. The adapter builds one row per menuItems entry: positions
 * 0 and 3 are spacers about half the parent width, and 1 and 2 are labels styled from
 * selectedMode, the two colors and shadowRadius. A scroll listener passes the label at whichever
 * end is reached to ClickMenuItemListener. If scrolling stops midway, it scrolls back to the end
 * that matches selectedMode. selectVideoMode and selectPhotoMode set selectedMode and post a full
 * adapter refresh, so the labels rebind with the new styling.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cerdillac.storyeffecteditor.R;
import com.prilaren.indie.util.ScreenUtil;

public class ModeMenuView  extends RecyclerView  {

    /**
     * Field initializers run after the super constructor, so getResources() is usable here. The
     * empty first and last entries are the spacer slots, and the indices of the two labels are the
     * values that selectedMode takes.
     */
    public String[] menuItems = {"",getResources().getString(R.string.menue_video),getResources().getString(R.string.menue_photo),""};
    private int unselectedColor = Color.parseColor("#CAC5CB");
    private int selectedColor = Color.parseColor("#ffffff");
    private MenuAdapter menuAdapter;
    /**
     * Holds the adapter position of the selected label: 1 for video, 2 for photo. bind and
     * onItemClick compare it directly with a position.
     */
    private int selectedMode = 1;//默认视频

    /**
     * Read only when a label is bound, so a change from setShadow shows after the next rebind.
     */
    private float shadowRadius = 2;

    private Paint textPaint;
    private boolean responseEnabled = true;

    public ModeMenuView(Context context) {
        this(context, null);
    }

    public ModeMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ModeMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The framework neither saves nor restores this view's instance state, so the scroll
        // position is not brought back after recreation.
        setSaveEnabled(false);
        initView();
    }

    private void initView() {
        LinearLayoutManager layoutManager = new SmoothLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        menuAdapter = new MenuAdapter();
        setAdapter(menuAdapter);

        textPaint = new Paint();
        textPaint.setTextSize(20);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        setupScrollListener();
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Both velocities are halved, so a flick travels about half as far: 4000 px/s becomes
        // 2000.
        int offset = (int) (velocityX * 0.5f);
        return super.fling(offset, (int) (velocityY * 0.5f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // While responses are off, touches are declined so the strip cannot be dragged. onItemClick
      // checks the same flag to block taps.
      if (!responseEnabled){
          return false;
      }
        return super.onTouchEvent(event);
    }

    public void setResponse(boolean responseEnable) {
        this.responseEnabled = responseEnable;
    }

    public interface ClickMenuItemListener {
        void clickMenuItem(String pos);
    }

    private ClickMenuItemListener clickListener;

    /**
     * 是否是video
     */
    public boolean isVideoItem(String currentSel) {
        return menuItems[1].equals(currentSel);
    }

    /**
     * 是否是photo
     */
    public boolean isPhotoItem(String currentSel) {
        return menuItems[2].equals(currentSel);
    }

    public void selectVideoMode() {
        // Position 0 is the left spacer. Once it is fully visible, onScrolled reports the video
        // label.
        smoothScrollToPosition(0);
        selectedMode = 1;
        // Posting defers the refresh to a later pass of the message queue instead of running it
        // inside this call.
        post(this::notifyVideoSelected);
    }

    private void notifyVideoSelected(){
        if(menuAdapter != null){
            menuAdapter.notifyDataSetChanged();

        }
    }

    public void selectPhotoMode() {
        // Position 3 is the right spacer, which makes onScrolled report the photo label.
        smoothScrollToPosition(3);
        selectedMode = 2;
        post(this::notifyPhotoSelected);

    }
    private void notifyPhotoSelected(){
        if(this.menuAdapter != null){
            this.menuAdapter.notifyDataSetChanged();
        }
    }

    //设置死颜色
    public void setColors(String selectedColor, String unselectedColor) {
        // parseColor throws on a bad string. If only the second string is bad, the first color is
        // already stored.
        this.selectedColor = Color.parseColor(selectedColor);
        this.unselectedColor = Color.parseColor(unselectedColor);
        post(this::notifyColorsChanged);
    }

    private void notifyColorsChanged(){
        if (menuAdapter == null){
            return;
        }
        menuAdapter.notifyDataSetChanged();
    }

    public void setShadow(boolean enable) {
        this.shadowRadius = enable ? 2 : 0;
    }


    public void setClickMenuItemListener(ClickMenuItemListener listener) {
        clickListener = listener;
    }

    private void setupScrollListener() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                // Both methods return -1 when no item is completely visible, which matches neither
                // end check.
                int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                // Runs on every scroll step, so the listener can get the same label many times
                // while an end spacer stays fully visible.
                if (firstItemPosition == 0 && clickListener != null) {
                    clickListener.clickMenuItem(menuItems[1]);
                } else if (lastItemPosition == 3 && clickListener != null) {
                    clickListener.clickMenuItem(menuItems[2]);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // 0 is the idle state, meaning scrolling has fully stopped.
                if (newState == 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    int lastItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // Neither spacer is fully visible, so the strip stopped between the ends. For
                    // example, with selectedMode 2 it scrolls to position 3.
                    if (firstItemPosition != 0 && lastItemPosition != 3) {
                        int position = selectedMode == 1 ? 0 : 3;
                        smoothScrollToPosition(position);
                    }
                }
            }
        });
    }

    private class MenuAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType returns the position, so the view type identifies the row. Types 0
            // and 3 get spacers.
            if(viewType==0 || viewType==menuItems.length -1){
                //撑开两边
                View view = new View(getContext());
                // Each spacer is half the parent's measured width less 27 dp, pushing each label
                // toward the center when the strip sits at an end.
                int width = (int) (parent.getMeasuredWidth()/2f- ScreenUtil.dp2px(54/2f));
                view.setLayoutParams(new LayoutParams(width,parent.getMeasuredHeight()));
                return new SpacerViewHolder(view);
            }else{
                LinearLayout linearLayout = new LinearLayout(getContext());
                return new MenuItemViewHolder(linearLayout);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Holders are marked not recyclable, so the pool does not hand them to another
            // position.
            holder.setIsRecyclable(false);
            if(holder instanceof MenuItemViewHolder){
                ((MenuItemViewHolder)holder).bind(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position gives every row its own type, which is what
            // onCreateViewHolder switches on.
            return position;
        }

        @Override
        public int getItemCount() {
            return menuItems != null ? menuItems.length : 0;
        }
    }

    private class MenuItemViewHolder extends ViewHolder {
        private TextView label;

        public MenuItemViewHolder(@NonNull LinearLayout itemView) {
            super(itemView);
        }

        public void bind(int position) {
            // Every call creates a new TextView and adds it to the holder's LinearLayout.
            label = new TextView(itemView.getContext());
            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
           ((LinearLayout) itemView).addView(label, labelParams);

            // Each label cell is 50 dp square. Position 1 gets a 2 dp left margin and position 2
            // gets 3 dp. The right margin is 2 dp except at position 2, where it is 0.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtil.dp2px(25*2),ScreenUtil.dp2px(25*2));
            lp.leftMargin = position==1 ? ScreenUtil.dp2px(2):ScreenUtil.dp2px(3);
            lp.rightMargin = position==2 ? 0 : ScreenUtil.dp2px(2);
            lp.gravity = Gravity.CENTER;

            itemView.setLayoutParams(lp);
            ((LinearLayout) itemView).setGravity(Gravity.CENTER);

            label.setText(menuItems[position]);
            label.setTextSize(12);
            label.setPadding(1,1,1,1);
            try {
                // The label matching selectedMode is bold and uses selectedColor. The other label
                // is regular and uses unselectedColor.
                label.setTypeface(selectedMode == position ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.DEFAULT);
                label.setTextColor(selectedMode == position ? selectedColor : unselectedColor);
                label.setShadowLayer(shadowRadius, 1, 1, Color.parseColor("#373737"));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

            itemView.setOnClickListener(v -> onItemClick(position, v));
        }

        private void onItemClick(int position, View v) {
            // A tap on the selected label, or any tap while responses are off, is dropped.
            // selectedMode is not changed here; only selectVideoMode and selectPhotoMode change
            // it.
            if (selectedMode == position || !responseEnabled) {
                return;
            }
            if (clickListener != null) {
                clickListener.clickMenuItem(menuItems[position]);
            }
        }

    }

    private class SpacerViewHolder extends ViewHolder{
        public SpacerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
