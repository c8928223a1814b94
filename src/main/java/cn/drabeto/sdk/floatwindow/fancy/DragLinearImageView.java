/*
 * A LinearLayout that the user can drag around inside its parent and that slides to the nearer
 * side edge on release, while still reporting short taps as clicks. onTouchEvent moves the view by
 * the raw-coordinate change between touch events and keeps it fully inside the parent. Both a
 * tap-timeout Runnable and a 10-pixel movement step clear the click flag, and on release the
 * listener is called only if the flag is still set. onInterceptTouchEvent stops ancestors from
 * taking over the gesture.
 */
package cn.drabeto.sdk.floatwindow.fancy;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public class DragLinearImageView extends LinearLayout {

  public DragLinearImageView(Context context) {
    this(context, null);
  }

  public DragLinearImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DragLinearImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
      // 设置悬浮窗可拖动，松手后贴边：超过父布局一半贴右边，否则贴左边
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:  // 按下时记录位置，在点击超时前松手视为点击
        lastX = event.getRawX();
        lastY = event.getRawY();
        isClickDrag = true;
        // The posted checkClick clears isClickDrag once the tap timeout passes, so a press held
        // longer than that is not a click even if the finger never moves.
        postDelayed(checkClick, ViewConfiguration.getTapTimeout());
        // Returning true on down claims the gesture, so the following MOVE and UP events are
        // delivered here.
        return true;

      case MotionEvent.ACTION_MOVE:
        // dx and dy are the previous position minus the current one, so subtracting them moves the
        // view with the finger. Example: lastX 100 and raw x 130 give dx -30, so x grows by 30.
        float dx = lastX - event.getRawX();
        float dy = lastY - event.getRawY();
        // This is measured between consecutive move events because lastX and lastY are reset
        // below, so the 10 px limit applies to each step and not to the total travel.
        double distance = Math.sqrt(Math.abs(dx * dx) + Math.abs(dy * dy));
          // 移动超过一定距离就不再视为点击
        if (distance > 10) {
          isClickDrag = false;
        }

        float y = getY() - dy;
        float x = getX() - dx;
        // Clamp so the whole view stays inside the parent; for example, a parent height of 1000
        // and a view height of 100 limit y to 0..900.
        if (y < 0) {
          y = 0;
        } else if (y > getParentHeight() - getHeight()) {
          y = getParentHeight() - getHeight();
        }
        if (x < 0) {
          x = 0;
        } else if (x > getParentWidth() - getWidth()) {
          x = getParentWidth() - getWidth();
        }
        setX(x);
        setY(y);

        // Rebase on the current point so the next move applies only the new change.
        lastX = event.getRawX();
        lastY = event.getRawY();
        break;

      case MotionEvent.ACTION_UP:
        // A click fires only if neither a large move step nor the tap timeout cleared the flag.
        if (isClickDrag && dragImageListener != null) {
          dragImageListener.onClick();
        }
        // The pending checkClick is removed on every release, so it cannot clear the flag of a
        // later tap.
        removeCallbacks(checkClick);
        isClickDrag = false;
        float endX = 0;
        // The view goes to the left edge (0) unless its left x is past half the parent width.
        // Example: parent 1080, view 200 and x 600 give endX 880, while x 400 gives 0.
        if (getX() > getParentWidth() / 2) {
          endX = getParentWidth() - getWidth();
        }
        // Animates the "x" property from the current position to endX over 100 ms, slowing toward
        // the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "x", getX(), endX);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(100);
        animator.start();
        break;
      default:
        break;
    }
    return false;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (getParent() != null) {
      // Asking the parent not to intercept keeps scrolling ancestors from taking the drag away
      // from this view.
      getParent().requestDisallowInterceptTouchEvent(true);
    }
    return super.onInterceptTouchEvent(ev);
  }

  /**
   * A single Runnable instance, so removeCallbacks on release cancels the same one that was posted
   * on press.
   */
  private DragLinearImageView.CheckClick checkClick = new DragLinearImageView.CheckClick();

  private class CheckClick implements Runnable {
    @Override public void run() {
      isClickDrag = false;
    }
  }

  /**
   * Set on press, then cleared by the tap timeout, by a move step over 10 px, or by release.
   */
  private boolean isClickDrag = false;
  private float lastX;
  private float lastY;

  /**
   * Returns 0 when the view is detached; the cast assumes the parent is a View.
   */
  private int getParentWidth() {
    if (getParent() != null) {
      return ((View) getParent()).getWidth();
    }
    return 0;
  }

  private int getParentHeight() {
    if (getParent() != null) {
      return ((View) getParent()).getHeight();
    }
    return 0;
  }

  public interface DragImageClickListener {
    void onClick();
  }

  private DragImageClickListener dragImageListener;

  public DragImageClickListener getDragImageListener() {
    return dragImageListener;
  }

  public void setDragImageListener(DragImageClickListener dragImageListener) {
    this.dragImageListener = dragImageListener;
  }
}
