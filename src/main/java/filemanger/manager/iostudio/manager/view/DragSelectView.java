/*
 * A RecyclerView that selects a range of items as a finger drags across them once drag selection
 * is switched on. Touch down records the item under the finger, and while the drag is active each
 * move finds the item now under the finger, from which selectRange reports the items added or
 * removed as position ranges. Inside a ViewPager2 it also blocks paging during mostly vertical
 * moves and restores it on release.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.BaseListAdapter;

import filemanger.manager.iostudio.manager.MyApplication;

import app.util.DimenUtils;

public class DragSelectView extends RecyclerView {
  private float lastX = 0;
  private float lastY = 0;
  private boolean dragSelectActive;
  private int currentPosition = -1;
  private int startPosition = -1;
  /**
   * When no item is under the finger and the touch is below 70% of the screen height, the last
   * visible row becomes the target and the list scrolls by 100 pixels.
   */
  private final int autoScrollThreshold = (int)(DimenUtils.screenHeight(MyApplication.requireApp()) * 0.7);
  private OnDragSelectListener onDragSelectListener;

  private boolean inViewpager2;

  public DragSelectView(Context context, AttributeSet attrs) {
    this(context, attrs ,0);
  }
  public DragSelectView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
  }
  public interface OnDragSelectListener {
    /**
     * start and end are inclusive adapter positions; isSelected tells whether that range joined or
     * left the selection.
     */
    void onSelectionChanged(int start, int end, boolean isSelected);
  }
  public void startDragSelect(boolean active, int startItemPosition){
    this.dragSelectActive = active;
    this.currentPosition = startItemPosition;
  }
  /**
   * Trace with start and current both at 3: moving to 6 reports 3 to 6 selected, back to 4 reports
   * 5 to 6 cleared, to 3 reports 4 to 4 cleared, to 1 reports 1 to 3 selected, and then to 2
   * reports 1 to 1 cleared. A target of -1, meaning a view with no adapter position, is ignored.
   */
  private void selectRange(int targetPosition) {
    // If no item was under the first touch, the first position reached becomes the anchor.
    if (startPosition == -1) {
      startPosition = targetPosition;
    }
    if ((targetPosition != -1) && (targetPosition != currentPosition)) {
      if (targetPosition > startPosition) {//push down
        if (currentPosition<targetPosition) {
          onDragSelectListener.onSelectionChanged(currentPosition, targetPosition, true);
        } else {
          onDragSelectListener.onSelectionChanged(targetPosition+1, currentPosition, false);
        }
      } else if (targetPosition == startPosition) {
        if (targetPosition < currentPosition) {
          onDragSelectListener.onSelectionChanged(targetPosition + 1, currentPosition, false);
        } else {
          onDragSelectListener.onSelectionChanged(currentPosition, targetPosition - 1, false);
        }
      } else {
        if (targetPosition <= currentPosition) {//push up
          onDragSelectListener.onSelectionChanged(targetPosition, currentPosition, true);
        } else {
          onDragSelectListener.onSelectionChanged(currentPosition, targetPosition - 1, false);
        }
      }
      currentPosition = targetPosition;
    }
  }

  public void setOnDragSelectListener(OnDragSelectListener listener) {
    this.onDragSelectListener = listener;
  }
  private ViewPager2 findViewPager(ViewParent parent) {
    if (parent instanceof ViewPager2) {
      return (ViewPager2) parent;
    } else if (parent.getParent() != null) {
      return findViewPager(parent.getParent());
    } else {
      return null;
    }
  }

  public void setInViewpager2(boolean inViewpager2) {
    this.inViewpager2 = inViewpager2;
  }

  private void handleDragAt(float x, float y) {
    if (onDragSelectListener != null) {
      View underFinger = findChildViewUnder(x, y);
      if (underFinger != null) {
        selectRange(getChildAdapterPosition(underFinger));
      } else if (y > autoScrollThreshold) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
          LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
          selectRange(linearLayoutManager.findLastVisibleItemPosition());
        }
      }
    }
  }

  private boolean getAdapterSelectState(){
    RecyclerView.Adapter adapter = getAdapter();
    if (adapter instanceof BaseListAdapter){
      return !((BaseListAdapter)adapter).isSelectionMode();
    }else {
      return true;
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent e) {
    ViewPager2 viewPager2 = findViewPager(getParent());

    // inViewpager2 must be set and a ViewPager2 ancestor must exist for paging to be managed.
    if (inViewpager2 && viewPager2 != null ){
      switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:{
          lastX = e.getX();
          lastY = e.getY();
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          float x = e.getX();
          float y = e.getY();

          float dx = Math.abs(x - lastX);
          float dy = Math.abs(y - lastY);
          this.lastX = x;
          this.lastY = y;
          // Any single mostly vertical step disables paging until the gesture ends; on release it
          // comes back only if the adapter is not in selection mode.
          if (dy > dx) {
            viewPager2.setUserInputEnabled(false);
          }
          break;
        }
        case MotionEvent.ACTION_CANCEL: {
          viewPager2.setUserInputEnabled(getAdapterSelectState());

          break;
        }
        case MotionEvent.ACTION_UP:{
          viewPager2.setUserInputEnabled(getAdapterSelectState());
          break;
        }
      }
    }

    return super.dispatchTouchEvent(e);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    /* return true for blocking its children onTouchEvent */
    if (dragSelectActive){
      return true;
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:{
        // Each new gesture starts with drag selection off, so it must be switched on again during
        // the gesture.
        dragSelectActive = false;
        View underFinger = findChildViewUnder(e.getX(),
                e.getY());

        if (underFinger!=null) {
          startPosition = getChildAdapterPosition(underFinger);
        }
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        if (dragSelectActive) {
          float x = e.getX();
          float y = e.getY();
          handleDragAt(x, y);
//                    also scroll when move out of screen
          if (y > autoScrollThreshold)
            scrollBy(0, 100);
          // Returning without calling the superclass stops RecyclerView from scrolling the list by
          // finger while selecting.
          return false;
        }
        break;
      }
      case MotionEvent.ACTION_CANCEL: {
        startPosition = -1;
        currentPosition = -1;
        this.dragSelectActive = false;
        break;
      }
      case MotionEvent.ACTION_UP: {
        startPosition = -1;
        currentPosition = -1;
        this.dragSelectActive = false;
        break;
      }
      case MotionEvent.ACTION_OUTSIDE:
        if (dragSelectActive && e.getY() > autoScrollThreshold)
          scrollBy(0, 100);
        break;
    }
    return super.onTouchEvent(e);
  }

  public void setDragSelectActivated(boolean activated) {
    // Activation uses the position recorded at touch down as the current end, so the first
    // reported range begins at that item.
    startDragSelect(activated, startPosition);
  }


}
