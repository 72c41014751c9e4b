/*
 * RecyclerView with scaled flings, an optional veto on touch interception, and helpers that place
 * an item at the start edge or the centre, either at once or with a glide. Placement needs a
 * LinearLayoutManager, and the helpers return silently for another manager or a negative index.
 * Glides go through smoothScrollTo, whose scroller aligns either starts or centres, while
 * scrollToCenter estimates an offset when the item is not laid out.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SmartRecyclerView extends RecyclerView {
  private float speed = 1f;

  public SmartRecyclerView(@NonNull Context context) {
    this(context, null);
  }

  public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Scroll position is not saved or restored with the instance state.
    setSaveEnabled(false);
  }

  /**
   * If the item is the first visible one (partly or fully), this glides to the item before it, and
   * if it is the last, to the item after it, so a neighbour comes into view; e.g. position 5 shown
   * first scrolls to 4. Items in between are left where they are.
   */
  public void smartShow(int position) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || position < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    int lastPos = layoutManager.findLastVisibleItemPosition();
    int lastCompPos = layoutManager.findLastCompletelyVisibleItemPosition();

    int firstPos = layoutManager.findFirstVisibleItemPosition();
    int firstCompPos = layoutManager.findFirstCompletelyVisibleItemPosition();

    if (firstPos == position || firstCompPos == position) {
      smoothScrollToPosition(Math.max(0, position - 1));
    } else if (lastPos == position || lastCompPos == position) {
      // Clamped to the last index so the target stays inside the adapter.
      smoothScrollToPosition(Math.min(layoutManager.getItemCount() - 1, position + 1));
    }
  }

  public void setSpeed(float speed) {
    this.speed = speed;
  }

  @Override
  public boolean fling(int velocityX, int velocityY) {
    // Velocities are scaled before the normal fling, so a speed of 0.5 halves the starting
    // velocity.
    return super.fling((int) (velocityX * speed), (int) (velocityY * speed));
  }

  private InterceptListener interceptListener;

  public void setInterceptListener(InterceptListener interceptListener) {
    this.interceptListener = interceptListener;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    // When the listener returns false, the list never takes over the gesture and leaves it to the
    // child that received it.
    if (interceptListener != null && !interceptListener.onIntercept()) {
      return false;
    }
    return super.onInterceptTouchEvent(e);
  }

  public void scrollToMiddle(final int index) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    // Only an item that is already laid out can be moved; otherwise nothing happens.
    View view = layoutManager.findViewByPosition(index);
    if (view == null) {
      return;
    }
    // 通过判断显示的方向 竖直/水平
    if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
      // Scrolls by the item's start minus the start it would have when centred: with width 1000
      // and an item 200 wide at left 600, the scroll is 600 - (500 - 100) = 200.
      scrollBy(view.getLeft() - (getWidth() / 2 - view.getWidth() / 2), 0);
    } else {
      scrollBy(0, view.getTop() - (getHeight() / 2 - view.getHeight() / 2));
    }
  }

  public void scrollToMiddleQuickly(final int index) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    View view = layoutManager.findViewByPosition(index);
    if (view == null) {
      return;
    }
    // The offset is computed from widths in either orientation and places the item's start at half
    // the list width minus half the item width.
    layoutManager.scrollToPositionWithOffset(index, getWidth() / 2 - view.getWidth() / 2);
  }

  public void smoothScrollToMiddle(final int index) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    View view = layoutManager.findViewByPosition(index);
    if (view == null) {
      return;
    }
    // Same placement as scrollToMiddleQuickly, applied at once.
    layoutManager.scrollToPositionWithOffset(index, getWidth() / 2 - view.getWidth() / 2);
  }
  public void scrollToLeft(final int index) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    // Offset 0 puts the item's start on the list's start edge.
    layoutManager.scrollToPositionWithOffset(index, 0);
  }

  /**
   * Centres the item at once. A laid-out item is moved by scrollToMiddle; one that is off screen
   * is brought in with an offset estimated from the size of the first visible child.
   */
  public void scrollToCenter(final int index) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0) {
      return;
    }
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    if (layoutManager.findViewByPosition(index) != null) {
      scrollToMiddle(index);
      return;
    }
    boolean horizontal = layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;
    View child = layoutManager.getChildCount() > 0 ? layoutManager.getChildAt(0) : null;
    // Example: a list 1000 wide with a first child 200 wide gives offset 400; with no children the
    // offset is half the box, which puts the item's start at the centre.
    int itemSize = child == null ? 0 : (horizontal ? child.getWidth() : child.getHeight());
    int boxSize = horizontal ? getWidth() : getHeight();
    layoutManager.scrollToPositionWithOffset(index, boxSize / 2 - itemSize / 2);
  }

  /**
   * Glides until the item's centre meets the list's centre, also for an item not yet laid out.
   */
  public void smoothScrollToCenter(final int index) {
    smoothScrollTo(index, true);
  }

  /**
   * Shows the item at the start edge at once, e.g. the first row of a newly opened group.
   */
  public void scrollToItem(final int index) {
    scrollToLeft(index);
  }

  /**
   * Glides until the group's first row sits at the start edge.
   */
  public void scrollToGroup(final int index) {
    smoothScrollTo(index, false);
  }

  /**
   * A chosen category is glided to the centre.
   */
  public void scrollToCategory(final int index) {
    smoothScrollToCenter(index);
  }

  /**
   * A tapped item is glided to the centre so its neighbours on both sides show.
   */
  public void scrollToClickedItem(final int index) {
    smoothScrollToCenter(index);
  }

  private void smoothScrollTo(final int index, final boolean center) {
    if (!(getLayoutManager() instanceof LinearLayoutManager) || index < 0
      || getAdapter() == null || index >= getAdapter().getItemCount()) {
      return;
    }
    // A new scroller is built for each call; SNAP_TO_START makes the non-centre path line up the
    // item's start with the list's start.
    LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
      @Override
      protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
      }

      @Override
      protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
      }

      @Override
      public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
        if (center) {
          // Moves the view's centre onto the box's centre: a box of 0..1000 and a view of 700..900
          // give 500 - 800 = -300.
          return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
        return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
      }
    };
    scroller.setTargetPosition(index);
    getLayoutManager().startSmoothScroll(scroller);
  }

  public interface InterceptListener {
    boolean onIntercept();
  }
}
