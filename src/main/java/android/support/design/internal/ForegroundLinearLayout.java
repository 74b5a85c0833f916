/*
 * Draws one drawable on top of a LinearLayoutCompat's children. The constructor reads the
 * foreground, its gravity and the padding flag from the style attributes. setForeground wires the
 * drawable's callback and state so it can animate and react to press and focus. Layout and size
 * changes only raise boundsChanged. draw then recomputes the drawable's bounds with Gravity.apply
 * inside either the full view or its padded area, reusing two Rect fields so no Rect is allocated
 * while drawing, and paints the drawable after the children.
 */
package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLinearLayout extends LinearLayoutCompat {
 /**
  * Container rect for Gravity.apply, refilled in draw whenever boundsChanged is set.
  */
 private final Rect bounds;
 private Drawable foreground;
 private int foregroundGravity;
 protected boolean foregroundInsidePadding;
 /**
  * Set by onLayout when the layout changed and by onSizeChanged, and cleared by draw after it
  * recomputes the foreground bounds; it is not private, so other classes in this package can also
  * read or set it.
  */
 boolean boundsChanged;
 /**
  * Output rect of Gravity.apply, and the bounds handed to the drawable.
  */
 private final Rect resolvedBounds;

 public ForegroundLinearLayout(Context context) {
  this(context, null);
 }

 public ForegroundLinearLayout(Context context, AttributeSet attrs) {
  this(context, attrs, 0);
 }

 public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
  super(context, attrs, defStyleAttr);
  this.bounds = new Rect();
  this.resolvedBounds = new Rect();
  // FILL stretches the foreground over the whole area unless the style sets another gravity.
  this.foregroundGravity = Gravity.FILL;
  this.foregroundInsidePadding = true;
  this.boundsChanged = false;
  // The style value for foregroundGravity is stored as is, without the START/TOP completion that
  // setForegroundGravity adds; a.recycle() below returns the TypedArray and has to come after the
  // last read.
  TypedArray a = context.obtainStyledAttributes(attrs, com.vallenia.photomontage.design.R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
  this.foregroundGravity = a.getInt(com.vallenia.photomontage.design.R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
  Drawable d = a.getDrawable(com.vallenia.photomontage.design.R.styleable.ForegroundLinearLayout_android_foreground);
  // setForeground runs while foregroundInsidePadding still holds its default; the flag is read
  // only afterwards, which works because it is consulted only in draw.
  if(d != null) {
    this.setForeground(d);
  }
  this.foregroundInsidePadding = a.getBoolean(com.vallenia.photomontage.design.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
  a.recycle();
 }

 @Override
 public int getForegroundGravity() {
  return this.foregroundGravity;
 }

 @Override
 public void setForegroundGravity(int foregroundGravity) {
  if(this.foregroundGravity != foregroundGravity) {
   // With no horizontal bits the gravity gets START, so Gravity.apply always has a horizontal
   // rule.
   if((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0) {
    foregroundGravity |= Gravity.START;
   }

   // With no vertical bits the gravity gets TOP; for example CENTER_HORIZONTAL becomes
   // CENTER_HORIZONTAL | TOP.
   if((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
    foregroundGravity |= Gravity.TOP;
   }

   this.foregroundGravity = foregroundGravity;
   if(this.foregroundGravity == Gravity.FILL && this.foreground != null) {
    Rect padding = new Rect();
    this.foreground.getPadding(padding);
   }

   this.requestLayout();
  }

 }

 @Override
 protected boolean verifyDrawable(Drawable who) {
  // Returning true for the foreground lets its invalidateSelf calls and scheduled animation frames
  // reach this view; without it they would be ignored.
  return super.verifyDrawable(who) || who == this.foreground;
 }

 @Override
 @TargetApi(Build.VERSION_CODES.HONEYCOMB)
 public void jumpDrawablesToCurrentState() {
  super.jumpDrawablesToCurrentState();
  if(this.foreground != null) {
   // Skips any running state transition of the foreground, as the base class does for its own
   // drawables.
   this.foreground.jumpToCurrentState();
  }

 }

 @Override
 protected void drawableStateChanged() {
  super.drawableStateChanged();
  // Copies this view's pressed, focused and other states into the foreground, so state-list
  // drawables show the matching look.
  if(this.foreground != null && this.foreground.isStateful()) {
   this.foreground.setState(this.getDrawableState());
  }

 }

 @Override
 public void setForeground(Drawable drawable) {
  if(this.foreground != drawable) {
   // The old drawable is detached and its scheduled callbacks are dropped, so it can no longer
   // invalidate or animate this view.
   if(this.foreground != null) {
    this.foreground.setCallback(null);
    this.unscheduleDrawable(this.foreground);
   }

   this.foreground = drawable;
   if(drawable != null) {
    // Layouts set willNotDraw by default; clearing it is needed for draw below to run and paint
    // the foreground.
    this.setWillNotDraw(false);
    drawable.setCallback(this);
    if(drawable.isStateful()) {
     drawable.setState(this.getDrawableState());
    }

    if(this.foregroundGravity == Gravity.FILL) {
     Rect padding = new Rect();
     drawable.getPadding(padding);
    }
   } else {
    // With no foreground there is nothing extra to paint, so the view goes back to not drawing
    // itself.
    this.setWillNotDraw(true);
   }

   this.requestLayout();
   this.invalidate();
  }

 }

 @Override
 public Drawable getForeground() {
  return this.foreground;
 }

 @Override
 protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
  super.onLayout(changed, left, top, right, bottom);
  // OR-ing keeps a pending recompute from an earlier pass that draw has not consumed yet.
  this.boundsChanged |= changed;
 }

 @Override
 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
  super.onSizeChanged(w, h, oldw, oldh);
  this.boundsChanged = true;
 }

 @Override
 public void draw(Canvas canvas) {
  // Children are drawn first so the foreground ends up on top of them.
  super.draw(canvas);
  if(this.foreground != null) {
   Drawable foreground = this.foreground;
   if(this.boundsChanged) {
    this.boundsChanged = false;
    Rect selfBounds = this.bounds;
    Rect overlayBounds = this.resolvedBounds;
    int w = this.getRight() - this.getLeft();
    int h = this.getBottom() - this.getTop();
    // When true the foreground spans the whole view including padding; when false it is inset by
    // the padding. Example: a 200x100 view with padding 10 and the flag false gives
    // (10,10,190,90), and CENTER gravity with a 40x20 drawable then yields (80,40,120,60).
    if(this.foregroundInsidePadding) {
     selfBounds.set(0, 0, w, h);
    } else {
     selfBounds.set(this.getPaddingLeft(), this.getPaddingTop(), w - this.getPaddingRight(), h - this.getPaddingBottom());
    }

    // With FILL the intrinsic size is ignored and the result equals the container.
    Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
    foreground.setBounds(overlayBounds);
   }

   foreground.draw(canvas);
  }

 }

 @Override
 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
 public void drawableHotspotChanged(float x, float y) {
  super.drawableHotspotChanged(x, y);
  if(this.foreground != null) {
   // Moves the hotspot, such as a ripple's origin, to the touch point; setHotspot exists from API
   // 21, matching the target annotation.
   this.foreground.setHotspot(x, y);
  }

 }
}
