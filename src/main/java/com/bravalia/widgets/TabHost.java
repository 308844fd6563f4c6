/*
 * Lays out a horizontal pager: a strip of header check boxes on top and, below it, a row of pages,
 * one per Tab added as a child, each as wide as the host. addView wraps each Tab in a FrameLayout
 * with two edge images, adds that page to contentContainer and moves the Tab's check box into
 * tabStrip, keeping the arrays tabs, tabLayouts, tabBoxes and tabWidths aligned by index. onLayout
 * sizes every page and hides the strip when fewer than two tabs are visible. Horizontal drags
 * scroll contentContainer by stripScroll and keep the strip aligned through scrollToCurrentTab. On
 * release, selectTab picks a page, notifies the OnTabChangeListener and posts stripScrollRunnable,
 * which shares targetScroll and scrollState with this host.
 */
package com.bravalia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Horizontally paged container of {@link Tab} children, with a strip of
 * tab check boxes above the content that scrolls along with the pages.
 */
public class TabHost extends LinearLayout {
	
	/**
	 * One click listener is shared by every header check box; stripScrollRunnable is posted by
	 * selectTab and removed when a drag starts, and both are built with this host.
	 */
	private final OnClickListener tabClickListener = new TabClickListener(this);
	private final Runnable stripScrollRunnable = new StripScrollRunnable(this);

	/**
	 * Parallel arrays indexed by tab position; addView grows each by one, and tabWidths is
	 * reallocated there and filled in onLayout.
	 */
	private Tab[] tabs;
	private FrameLayout[] tabLayouts;

	CheckBox[] tabBoxes;
	private int[] tabWidths;
	/**
	 * Row of header check boxes, laid out at least as wide as the host and scrolled by
	 * scrollToCurrentTab.
	 */
	private final LinearLayout tabStrip;
	/**
	 * Row of tab pages; its horizontal scroll equals stripScroll.
	 */
	final LinearLayout contentContainer;
	
	/**
	 * Set to 0 when a drag stops the animation and to 2 when selectTab posts the scroll; on
	 * touch-down, a value above 15 makes the touch a drag at once.
	 */
	int scrollState = 0;
	/**
	 * Horizontal scroll of the page row in pixels; a multiple of tabWidth puts one page exactly in
	 * view.
	 */
	int stripScroll;
	int targetScroll;

	int tabCount;
	/**
	 * Width of the host and of each page.
	 */
	int tabWidth;
	private int currentTab;
	private int visibleTabCount;
	private int contentWidth;
	private int contentHeight;

	private final int paddingLeft;
	private final int paddingRight;
	private final int paddingTop;
	private final int paddingBottom;
	/**
	 * Height of the top and bottom images added to every page.
	 */
	private final int arrowHeight;

	private int stripHeight;
	private final int minStripHeight;
	private VelocityTracker velocityTracker;
	private float lastTouchX;

	/**
	 * False until the first layout with tabs; until then selectTab only records currentTab.
	 */
	private boolean laidOut = false;
	private boolean dragging;
	/**
	 * Whether the current gesture began over the header strip; releases from there ignore fling
	 * velocity.
	 */
	private boolean touchInTabStrip;
	
	private int overshoot;
	private int overshootDistance;
	private int maxScroll;
	
	private final float touchSlop;
	private final float maxFlingVelocity;
	private final float minFlingVelocity;
	
	Handler handler;
    
    private OnTabChangeListener tabChangeListener;
    

    
    public TabHost(Context context){
	 	this(context, null);
	 }

    public TabHost(Context context, AttributeSet attrs) {
    	this(context, attrs, android.R.style.Widget_ScrollView);
    }

    /**
     * Builds the two fixed children and empty tab arrays. Slop and the minimum fling velocity are
     * doubled, so horizontal paging needs twice the platform movement to start a drag or count as
     * a fling.
     */
    public TabHost(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs);
    	
		TypedArray   a = context.obtainStyledAttributes(attrs, R$styleable.TabHost, defStyle, 0);
		
		overshoot = a.getInt(R$styleable.TabHost_overshootPercent, 25);
		setOrientation(VERTICAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tabStrip = new LinearLayout(context);
		tabStrip.setOrientation(HORIZONTAL);
		tabStrip.setBackgroundDrawable(a.getDrawable(R$styleable.TabHost_headerStripBackground));

		// headerPadding is the fallback for each of the four header paddings, which addView
		// applies to every check box.
		int padding = a.getDimensionPixelSize(R$styleable.TabHost_headerPadding, 0);
		
		arrowHeight = a.getDimensionPixelSize(R$styleable.TabHost_fadingEdgeLength, 0);
		paddingLeft = a.getDimensionPixelSize(R$styleable.TabHost_headerPaddingLeft, padding);
		paddingTop = a.getDimensionPixelSize(R$styleable.TabHost_headerPaddingTop, padding);
		paddingRight = a.getDimensionPixelSize(R$styleable.TabHost_headerPaddingRight, padding);
		paddingBottom = a.getDimensionPixelSize(R$styleable.TabHost_headerPaddingBottom, padding);
		
		minStripHeight = a.getDimensionPixelSize(R$styleable.TabHost_headerStripMinHeight, 22);
		stripHeight = minStripHeight;
		a.recycle();
		
		contentContainer = new LinearLayout(context);
		contentContainer.setOrientation(HORIZONTAL);
		contentContainer.setTag("g;");
		
		// super.addView skips the overridden addView, which accepts only Tab children.
		super.addView(tabStrip, layoutParams);
		super.addView(contentContainer, layoutParams);
		
		tabCount = 0;

		tabs       	 	= new Tab[tabCount];
		tabBoxes 		= new CheckBox[tabCount];
		tabWidths		= new int[tabCount];
		tabLayouts		= new FrameLayout[tabCount];

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop() << 1;
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() << 1;
		
		tabChangeListener = null;
    	// Kept nonzero before layout so that scrollToCurrentTab and onTouchEvent, which divide by
    	// tabWidth and by half of it, do not divide by zero.
    	tabWidth = 2;
    }
    
    /**
     * Measures a child with the parent's height and an unspecified width, so the header strip can
     * be wider than the host.
     */
    private void measureChildHeight(View child, int parentHeightMeasureSpec) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
		        getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED);
		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
    
    /**
     * Scrolls the header strip so it tracks stripScroll. Each half page of content scroll moves
     * the strip by half the width of the matching header, and subtracting half the host width
     * centres the current header in the host. Example: tabWidth 480, headers 100, 160 and 120, and
     * stripScroll 480 give fullTabs 2 and pos 50 + 50 + 80 = 180; minus 240, the strip scrolls to
     * -60, so header 1, centred at 180, sits in the middle.
     */
    final void scrollToCurrentTab() {
		int half = tabWidth / 2;

		int fullTabs = stripScroll / half;
		int partialTab = stripScroll % half;
		int pos = tabWidths[0] / 2;

		int tab;
		// Step k adds half of header k / 2, so two steps cover one header.
		for(tab = 1; tab <= fullTabs; tab++) {
			pos += tabWidths[tab / 2] / 2;
		}
		// The leftover partial half page is interpolated across half of the next header's width.
		pos += partialTab * (tabWidths[tab / 2] / 2) / half - half;
			
		tabStrip.scrollTo(pos, 0);
    }
    
    
    /**
     * Returns the index of the currently selected tab.
     */
    public final int getCurrentTab() {
        return currentTab;
    }
    
    /**
     * Sets the current tab.
     */
    public final void selectTab(int index) {
    	selectTab(index, false, false);
    }

    /**
     * Asks the tab at index, which must be a valid position, to snap view into its visible area.
     */
    public final void scrollTabToView(int index, View view) {
        (tabs[index]).scrollToChild(view);
    }
    
    /**
     * Sets the current tab.
     */
    public final void selectTab(int index, boolean force, boolean direction) {
    	// When direction is true, every box is unchecked and laidOut is cleared, so the requested
    	// layout reruns the selection from onLayout.
    	if(direction) {
    		requestLayout();
    		for(CheckBox tabBox : tabBoxes) {
        		tabBox.setChecked(false);
        	}
    		laidOut = false;
    	}
    	//Find a valid next tab
    	index = Math.max(0, Math.min(tabCount - 1, index));
    	// The search walks in the direction of the requested index relative to currentTab; if it
    	// runs past either end, the current tab is kept. Example: with four tabs, currentTab 1 and
    	// tab 3 hidden, a request for 3 steps to 4, which is out of range, so tab 1 stays.
    	int step = index > currentTab ? 1 : -1;
    	while(index >= 0 && index < tabCount && tabs[index].getVisibility() != View.VISIBLE) {
    		index += step;
    	}
    	if(index < 0 || index >= tabCount) {
    		index = currentTab;
    	}
    	
    	// Before the first layout the page width is unknown, so only currentTab is stored;
    	// onLayout calls this again with force once sizes exist.
    	if(laidOut) {
    		
	    	if(currentTab != index || force) {
	    		// Force lets the pages settle even when the tab is unchanged. The target counts
	    		// only visible tabs before index because hidden pages have zero width. Example:
	    		// with tabWidth 480 and tab 1 hidden, selecting tab 2 gives targetScroll 480.
	    		int start = 0;
	    		for(int i = 0; i < index; i++) {
	    			if(tabs[i].getVisibility() == View.VISIBLE) {
	    				start += tabWidth;
	    			}
	    		}
	    		targetScroll = start;
	    		scrollState = 2;
	    		handler.post(stripScrollRunnable);
	    	}
	    	if(currentTab != index) {
	    		// The listener sees currentTab already set to the new index.
	    		if(tabChangeListener != null) {
	    			currentTab = index;
	        		tabChangeListener.onTabSelected(index);
	        	}
	    		for(CheckBox tabBox : tabBoxes) {
	        		tabBox.setChecked(false);
	        	}
	    	}
	    	// The selected header is checked on every call, so it stays checked after a forced
	    	// reselect.
	    	tabBoxes[index].setChecked(true);
    	} 
    	
    	currentTab = index;
    }
    
    /** addView(child) and addView(child, index) add the tab as the last one, like the inflater's addView(child, params) */
    @Override
    public void addView(View child, int index) {
    	// The index is ignored and default params are passed on, which that overload does not use
    	// either.
    	addView(child, generateDefaultLayoutParams());
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
    	// Only Tab children are accepted. The Tab goes into a new FrameLayout page, with two
    	// images pinned to its top and bottom edges at arrowHeight, and its check box becomes a
    	// header in tabStrip; the given params are not used.
    	if(! (child instanceof Tab)) {
    		throw new RuntimeException("TabHost children must be Tab instances!");
    	}
    	
    	Tab tab = (Tab)child;
    	
    	FrameLayout tabLayout = new FrameLayout(getContext());
    	ImageView topArrow = new ImageView(getContext());
    	ImageView bottomArrow = new ImageView(getContext());
    	topArrow.setImageResource(R.drawable.ab_bottom_transparent_dark_holo);
    	bottomArrow.setImageResource(R.drawable.ab_bottom_transparent_light_holo);
        tabLayout.addView(tab, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        tabLayout.addView(topArrow, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, arrowHeight, Gravity.TOP | Gravity.FILL_HORIZONTAL));
        tabLayout.addView(bottomArrow, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, arrowHeight, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
        
        tabLayout.setTag("g;");
        
        // Each array is copied into one a slot longer with the new tab appended last, which keeps
        // all four aligned by index.
        tabCount++;
    	
    	Tab[] newTabs = new Tab[tabCount];
    	System.arraycopy(tabs, 0, newTabs, 0, tabs.length);
    	newTabs[tabCount - 1] = tab;
    	tabs = newTabs;
    	
    	FrameLayout[] newLayouts = new FrameLayout[tabCount];
    	System.arraycopy(tabLayouts, 0, newLayouts, 0, tabLayouts.length);
    	newLayouts[tabCount - 1] = tabLayout;
    	tabLayouts = newLayouts;
    	
    	CheckBox[] newBoxes = new CheckBox[tabCount];
    	System.arraycopy(tabBoxes, 0, newBoxes, 0, tabBoxes.length);
    	
    	CheckBox checkBox = tab.getCheckBox();
    	newBoxes[tabCount - 1] = checkBox;
    	tabBoxes = newBoxes;
    	
    	// Widths are left at zero here and filled from the measured check boxes in onLayout.
    	tabWidths = new int[tabCount];
    	
    	checkBox.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		checkBox.setOnClickListener(tabClickListener);
		
    	tabStrip.addView(checkBox, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	contentContainer.addView(tabLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	// The first tab added becomes current, and later additions leave the selection alone.
    	if(tabCount == 1) {
    		currentTab = 0;
    	}
    }

	/**
	 * Captures the window handler used to post and cancel stripScrollRunnable.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		handler = getHandler();
	}
    
	/**
	 * Takes the gesture from the pages once the horizontal movement passes the doubled slop; while
	 * it returns false, the Tab children keep receiving the events.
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
			lastTouchX = ev.getX();
			// Touches within the top stripHeight pixels count as over the header strip.
			touchInTabStrip = (ev.getY() < stripHeight);
			dragging = scrollState > 15;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance from the touch-down point counts, and it is rechecked on
			// every move until this method returns true.
			dragging = Math.abs(ev.getX() - lastTouchX) > touchSlop;
		default:
			break;
		}
		
		// Starting a drag cancels any strip animation, so only the finger changes stripScroll.
		if(dragging) {
			scrollState = 0;
			handler.removeCallbacks(stripScrollRunnable);
		}
		
		return dragging;
	}

	/**
	 * Lays the two children out by hand instead of calling super. Each page gets exactly the host
	 * width and the height below the strip, hidden pages and their headers get zero width, and the
	 * strip is hidden when fewer than two tabs are visible. Example: width 480, overshoot 25 and
	 * three visible tabs give overshootDistance 120 and maxScroll 960, so a drag ranges from -120
	 * to 1080.
	 */
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		tabWidth = r - l;
		if(tabWidth == 0) {
			tabWidth = 2;
		}
		overshootDistance = tabWidth * overshoot / 100;
		contentHeight = b - t;
		stripHeight = Math.max(minStripHeight, tabStrip.getMeasuredHeight());
		visibleTabCount = 0;
		boolean[] visible = new boolean[tabCount];
		for(int i = 0; i < tabCount; i++) {
			visible[i] = tabs[i].getVisibility() == View.VISIBLE;
		}
		for(boolean isVisible: visible) {
			if(isVisible) visibleTabCount++;
		}
		contentWidth = 0;
		for(int index = 0; index < tabCount; index++) {
			// Header widths come from the last measure pass; hidden tabs contribute 0, so they
			// take no room in scrollToCurrentTab.
			tabWidths[index] = tabBoxes[index].getMeasuredWidth();
			if(! visible[index]) {
				tabWidths[index] = 0;
			}
			contentWidth += tabWidths[index];
		}
		if(visibleTabCount < 2) {
			stripHeight = 0;
		}
		LayoutParams params = new LayoutParams(tabWidth, contentHeight - stripHeight);
		for(int i = 0; i < tabCount; i++) {
			tabLayouts[i].setLayoutParams(params);
			// Pages and the Tabs inside them are measured exactly at the page size, hidden ones at
			// zero width.
			tabLayouts[i].measure(MeasureSpec.makeMeasureSpec(visible[i] ? tabWidth : 0, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight - stripHeight, MeasureSpec.EXACTLY));
		}
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(tabWidth, contentHeight - stripHeight);
		for(int i = 0; i < tabCount; i++) {
			tabs[i].setLayoutParams(frameParams);
			tabs[i].measure(MeasureSpec.makeMeasureSpec(visible[i] ? tabWidth : 0, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(contentHeight - stripHeight, MeasureSpec.EXACTLY));
		}
		maxScroll = tabWidth * (visibleTabCount - 1);
		// The strip is laid out as wide as the host or the sum of the headers, whichever is
		// larger, and the page row as wide as all visible pages.
		tabStrip.layout(0, 0, Math.max(tabWidth, contentWidth), stripHeight);
		contentContainer.layout(0, stripHeight, tabWidth * visibleTabCount, contentHeight);
		
		// The first layout with tabs marks the host as laid out and forces a selection, which
		// checks the current header and scrolls to its page.
		if(! laidOut && tabCount > 0) {
			laidOut = true;
			selectTab(currentTab, true, false);
		}
    }
    
    /**
     * Both children are measured only for their heights, and the host takes exactly the sizes in
     * the parent specs.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	measureChildHeight(tabStrip, heightMeasureSpec);
		measureChildHeight(contentContainer, heightMeasureSpec);
    	
    	setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
    
    /**
     * With fewer than two visible tabs there is nothing to page, so events are left unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(visibleTabCount < 2) return false;
    	if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
		velocityTracker.addMovement(event);
    	
		switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		return true;
    	case MotionEvent.ACTION_MOVE:
    		if(dragging) {
    			float x = event.getX();
    			// A finger moving left makes lastTouchX - x positive and advances toward later
    			// pages; the clamp allows overshootDistance past either end.
    			stripScroll += Math.round(lastTouchX - x);
    			stripScroll = Math.max(-overshootDistance, Math.min(maxScroll + overshootDistance, stripScroll));
    			contentContainer.scrollTo(stripScroll, 0);
    			// The header strip is realigned on every move so it follows the pages.
    			scrollToCurrentTab();
    			lastTouchX = event.getX();
    		}
    		return true;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    		// Rounds to the nearest page. Example: tabWidth 480 and stripScroll 730 give 730 / 480
    		// = 1 with remainder 250, which is not below 240, so tab 2; a negative stripScroll
    		// such as -100 rounds to 0.
    		int tab = stripScroll / tabWidth + (stripScroll % tabWidth < tabWidth / 2 ? 0 : 1);
    		// A fast enough swipe outside the strip moves one tab from the current one instead; a
    		// negative velocity, from a leftward swipe, goes to the next tab.
    		if(! touchInTabStrip) {
    			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
	    		int xVelocity = (int)velocityTracker.getXVelocity();
    			if(Math.abs(xVelocity) > minFlingVelocity) {
    				tab = currentTab + (xVelocity < 0 ? 1 : -1);
    			}
    		}
    		// Forced so the pages settle back even when the release picks the tab already shown.
    		selectTab(tab, true, false);
    		dragging = false;
			if(velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			
    	// Up and cancel fall through to here after recycling the tracker, so every action reports
    	// the event as handled.
    	default:
    		return true;
    	}
    }
    
    /**
     * Specifies the {@link OnTabChangeListener} to invoke when the current
     * tab changes.
     *
     * @param l the tab change listener to attach.
     */
    public void setOnTabChangeListener(OnTabChangeListener l) {
        // The listener is called only from selectTab, and only when the resolved index differs
        // from currentTab.
        tabChangeListener = l;
    }
    
    /**
     * overshootDistance is derived from the width in onLayout, so a new layout pass applies the
     * change.
     */
    public void setOvershoot(int overshoot) {
		this.overshoot = overshoot;
		requestLayout();
    }
}
