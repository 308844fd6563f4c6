/*
 * A FrameLayout that scrolls its content vertically under the finger and takes its scroll limits
 * from the first child's height. A drag may run past either end by an overshoot distance, and on
 * release it posts a snap back into range. It also builds a header CheckBox from its styled
 * attributes, which a host can place elsewhere through getCheckBox. onInterceptTouchEvent decides
 * when a drag starts and stops any running animation. onTouchEvent moves scrollOffset and, on
 * release, sets targetOffset or flingVelocity and posts snapRunnable or flingRunnable to handler;
 * those runnables share the package-visible snapping, flinging and offset fields.
 */
package com.bravalia.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;

public class Tab extends FrameLayout {
	
	/**
	 * Both runnables are built with this view and posted to handler; they work on the
	 * package-visible fields declared below.
	 */
	private final Runnable snapRunnable = new SettleRunnable(this);
	private final Runnable flingRunnable = new FlingRunnable(this);
	
	/**
	 * True while a snap posted through snapRunnable is pending; a new touch clears it and removes
	 * the callback.
	 */
	boolean snapping;
	boolean flinging;
	/**
	 * Fling speed computed on release from the vertical velocity; its sign chooses a targetOffset
	 * of maxScrollOffset or 0.
	 */
	int flingVelocity;
	int targetOffset;
	/**
	 * Current vertical scroll in pixels, applied with scrollTo; during a drag it may range from
	 * -overshootDistance to maxScrollOffset + overshootDistance.
	 */
	int scrollOffset;
	
	private final CheckBox checkBox;
	
	/**
	 * Set once the finger has moved beyond touchSlop, or when a touch lands during an animation;
	 * moves scroll only while it is set.
	 */
	private boolean dragging;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	
	/**
	 * Overshoot as a percentage of the view height; onLayout turns it into overshootDistance.
	 */
	private int overshoot;
	private int overshootDistance;
	/**
	 * Largest in-range scroll, recomputed in each layout from the first child's height.
	 */
	private int maxScrollOffset;
	/**
	 * Extra pixels kept visible above and below a child that scrollToChild brings into view.
	 */
	private final int visibleMargin;
	
	private final float touchSlop;
	private final float maxFlingVelocity;
	private final float minFlingVelocity;

	/**
	 * Assigned in onAttachedToWindow; every post and removeCallbacks goes through it, so those
	 * paths need the view attached to a window.
	 */
	Handler handler;

	public Tab(Context context) {
		this(context, null);
	}
	
	public Tab(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * Reads the Tab attributes: overshoot defaults to 25 percent and the scroll padding to 140 px,
	 * and the remaining attributes style the header check box.
	 */
	public Tab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Getting style
		TypedArray a = context.obtainStyledAttributes(attrs, R$styleable.Tab, defStyle, 0);
		
		overshoot = a.getInt(R$styleable.Tab_tabOvershootPercent, 25);
		visibleMargin = a.getDimensionPixelSize(R$styleable.Tab_scrollPadding, 140);
		
		// Creating and style
		String tabText = a.getString(R$styleable.Tab_headerText);
		checkBox = new CheckBox(context);
		checkBox.setText(tabText);
		ColorStateList stateList = a.getColorStateList(R$styleable.Tab_headerTextColor);
		// Without a headerTextColor attribute, the header falls back to the platform tab indicator
		// colours.
		if (stateList == null) {
			checkBox.setTextColor(context.getResources().getColorStateList(android.R.color.tab_indicator_text));
		} else{
			checkBox.setTextColor(stateList);
		}
		
		checkBox.setGravity(a.getInt(R$styleable.Tab_headerGravity, Gravity.CENTER));
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(R$styleable.Tab_headerTextSize, 22));
		
		// Index 1, 2 and 3 pick sans serif, serif and monospace; 0 or any other value gives the
		// default typeface.
		int typefaceIndex = a.getInt(R$styleable.Tab_headerTypeface, 0);

		Typeface tf;
		
		if(typefaceIndex == 1) {
			tf = Typeface.SANS_SERIF;
		} else if(typefaceIndex == 2) {
			tf = Typeface.SERIF;
		} else if(typefaceIndex == 3) {
			tf = Typeface.MONOSPACE;
		} else {
			tf = Typeface.DEFAULT;
		}
		
		checkBox.setTypeface(tf, a.getInt(R$styleable.Tab_headerTextStyle, Typeface.NORMAL));
		checkBox.setButtonDrawable(a.getDrawable(R$styleable.Tab_headerButton));
		checkBox.setBackgroundDrawable(a.getDrawable(R$styleable.Tab_headerBackground));
		checkBox.setFocusable(true);
				
		a.recycle();
		
		// Touch slop and the fling velocity bounds are scaled for the density of this context.
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}
	
	/**
	 * Stops ancestors from taking the rest of the gesture once this view starts scrolling.
	 */
	private void disallowParentIntercept() {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}
	
	public final CheckBox getCheckBox() {
		return checkBox;
	}
	
	/**
	 * Starts a snap that brings child, padded by visibleMargin on both sides, into the visible
	 * area, and returns true only when a scroll was started. The child's position is taken from
	 * global visible rectangles relative to this view's top, then shifted by scrollY into content
	 * coordinates. Example: scrollY 0, a child 500 px below the top with height 100 and a margin
	 * of 140 gives the rectangle 360 to 740; in a 600 px view with no fading edge, delta is 740 -
	 * 600 = 140, capped by the distance to the first child's bottom.
	 */
	public final boolean scrollToChild(View child) {
		Rect mTempRect = new Rect();
		
        getGlobalVisibleRect(mTempRect);
        final int compareTop = mTempRect.top;

        final int scrollYDelta;
        final int scrollY = getScrollY();
        child.getGlobalVisibleRect(mTempRect);
        final int top = mTempRect.top - compareTop;
        final int height = child.getHeight();
        mTempRect.set(0,
        		scrollY + top - visibleMargin,
        		1,
        		scrollY + top + height + visibleMargin
        		);
		
		 // With no content child there is nothing to scroll, so the delta stays 0.
		 if (getChildCount() == 0) {
			 scrollYDelta = 0;
	     } else {
	         final int viewHeight = getHeight();
	         int screenTop = getScrollY();
	         int screenBottom = screenTop + viewHeight;
	         int fadingEdge = getVerticalFadingEdgeLength();
	
	         // leave room for top fading edge as long as rect isn't at very top
	         if (mTempRect.top > 0) {
	             screenTop += fadingEdge;
	         }
	
	         // leave room for bottom fading edge as long as rect isn't at very bottom
	         if (mTempRect.bottom < getChildAt(0).getHeight()) {
	             screenBottom -= fadingEdge;
	         }
	
	         int delta = 0;
	
	         if (mTempRect.bottom > screenBottom && mTempRect.top > screenTop) {
	             // need to move down to get it in view: move down just enough so
	             // that the entire rectangle is in view (or at least the first
	             // screen size chunk).
	
	             if (mTempRect.height() > viewHeight) {
	                 // just enough to get screen size chunk on
	                 delta += (mTempRect.top - screenTop);
	             } else {
	                 // get entire rect at bottom of screen
	                 delta += (mTempRect.bottom - screenBottom);
	             }
	
	             // make sure we aren't scrolling beyond the end of our content
	             int bottom = getChildAt(0).getBottom();
	             int distanceToBottom = bottom - screenBottom;
	             delta = Math.min(delta, distanceToBottom);
	
	         } else if (mTempRect.top < screenTop && mTempRect.bottom < screenBottom) {
	             // need to move up to get it in view: move up just enough so that
	             // entire rectangle is in view (or at least the first screen
	             // size chunk of it).
	
	             if (mTempRect.height() > viewHeight) {
	                 // screen size chunk
	                 delta -= (screenBottom - mTempRect.bottom);
	             } else {
	                 // entire rect at top
	                 delta -= (screenTop - mTempRect.top);
	             }
	
	             // make sure we aren't scrolling any further than the top our content
	             delta = Math.max(delta, -getScrollY());
	         }
	        	scrollYDelta = delta;
	     }
		
		// A running fling is cancelled first so it does not compete with the snap; the target is
		// scrollOffset plus the delta, not getScrollY plus the delta.
		if(scrollYDelta != 0) {
			
			if(flinging) {
				flinging = false;
				handler.removeCallbacks(flingRunnable);
			}
			
			targetOffset = scrollOffset + scrollYDelta;
			snapping = true;
        	handler.post(snapRunnable);
		}
		return scrollYDelta != 0;
	}
	
	/**
	 * Called on release. When the drag left scrollOffset below 0 or beyond maxScrollOffset, it
	 * sets snapping and posts a snap to the nearer bound. Inside the range it does nothing, which
	 * onTouchEvent reads as leave to fling.
	 */
	final void springBack() {
		if(scrollOffset < 0) {
			targetOffset = 0;
			snapping = true;
        	handler.post(snapRunnable);
		} else if(scrollOffset > maxScrollOffset) {
			targetOffset = maxScrollOffset;
			snapping = true;
        	handler.post(snapRunnable);
		}
	}
	
	/**
	 * The child is measured with an unspecified height so it can be taller than this view, which
	 * is what makes maxScrollOffset positive; only the width is bound by the parent spec and
	 * padding.
	 */
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
	    final ViewGroup.LayoutParams lp = child.getLayoutParams();
	
	    final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
	            getPaddingLeft() + getPaddingRight(), lp.width);
	    final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	
	    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	/**
	 * Like measureChild, but horizontal margins and widthUsed are also subtracted; the height
	 * stays unspecified, so the margin sum passed as its size does not limit the child.
	 */
	@Override
	protected void measureChildWithMargins(View child,
	        int parentWidthMeasureSpec, int widthUsed,
	        int parentHeightMeasureSpec, int heightUsed) {
	    final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
	
	    final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
	            getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
	                    + widthUsed, lp.width);
	    final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED);
	
	    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	/**
	 * Captures the window handler that every snap and fling post relies on.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler = getHandler();
	}
	
	/**
	 * Decides whether this view takes the gesture from its children; once it returns true, the
	 * rest of the gesture goes to onTouchEvent. Actions other than down and move return false and
	 * leave dragging unchanged.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Initialising velocity tracker if needed
		if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
		velocityTracker.addMovement(ev);
		
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = ev.getY();
			
			// A touch that lands while a snap or fling is running stops it and counts as a drag at
			// once, so the finger catches the moving content.
			dragging = snapping || flinging;
			
			if(dragging) {
				snapping = false;
				handler.removeCallbacks(snapRunnable);
				flinging = false;
				handler.removeCallbacks(flingRunnable);
				disallowParentIntercept();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only vertical distance counts, and movement beyond touchSlop in either direction
			// starts a drag.
			if (Math.abs(ev.getY() - lastTouchY) > touchSlop) {
            	dragging = true;
            	disallowParentIntercept();
            }
			break;
		default:
			return false;
		}
		return dragging;
	}

	/**
	 * Recomputes the scroll limits after the frame layout. Example: a 1500 px first child in a 600
	 * px view with no padding gives maxScrollOffset 900; with overshoot 25, overshootDistance is
	 * 600 * 25 / 100 = 150, so a drag ranges from -150 to 1050.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		maxScrollOffset = getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - getHeight() - getPaddingBottom() - getPaddingTop()) : 0;
		overshootDistance = (bottom - top) * overshoot / 100;
	}
	
	/**
	 * Down is always accepted so the later moves and the release arrive here; the velocity tracker
	 * is recycled only on up and cancel.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
		velocityTracker.addMovement(event);
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			// Slop is checked here too, for gestures that reach this view without passing through
			// a true intercept.
			if (Math.abs(y - lastTouchY) > touchSlop) {
	        	dragging = true;
	        	disallowParentIntercept();
	        }
			if(dragging) {
				// Moving the finger up makes lastTouchY - y positive and scrolls the content down;
				// lastTouchY advances only while dragging, so before that the slop is measured
				// from the touch-down point.
				scrollOffset += Math.round(lastTouchY - y);
				// The clamp allows the overshoot band on both sides; springBack later pulls the
				// offset back into 0 to maxScrollOffset.
				scrollOffset = Math.max(-overshootDistance, Math.min(maxScrollOffset + overshootDistance, scrollOffset));
				scrollTo(0, scrollOffset);
				lastTouchY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if(dragging) {
				springBack();
				dragging = false;
				// A fling is considered only when springBack has not just set snapping, that is,
				// when the release happened inside the normal range.
				if(! snapping) {
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
		    		int xVelocity = (int)velocityTracker.getYVelocity();
	    			// Velocity is in pixels per second and capped at maxFlingVelocity; a speed not
	    			// above minFlingVelocity ends the gesture with no further motion.
	    			flinging = Math.abs(xVelocity) > minFlingVelocity;
	    			if(flinging) {
	    				// The sign is flipped so an upward swipe gives a positive speed toward
	    				// maxScrollOffset. With integer steps, a velocity of -2000 on an 800 px
	    				// view gives 2000 / 100 = 20, 20 * 800 = 16000, and 16000 / 400 = 40.
	    				flingVelocity = -xVelocity / 100 * getHeight() / 400;
	    				targetOffset = flingVelocity > 0 ? maxScrollOffset : 0;
						handler.post(flingRunnable);
	    			}	
				}
			}
			break;
		// Cancel only falls through to recycling the tracker; dragging keeps its value.
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			return true;
		}
		if(velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		return true;
	}
	
	/**
	 * overshootDistance depends on the layout height, so a layout pass is requested to recompute
	 * it.
	 */
	public void setOvershoot(int overshoot) {
		this.overshoot = overshoot;
		requestLayout();
	}

	/**
	 * Keeps the header check box shown or hidden together with the tab.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		checkBox.setVisibility(visibility);
	}
}
