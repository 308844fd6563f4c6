/*
 * A horizontal slider view with one to four thumbs over a track drawable, each thumb holding an
 * integer value from 0 to maxValue. Touch and arrow-key input flow through moveThumbTo or
 * onKeyDown into updateValue with fromUser true, while setValue, setValues and setMax pass false.
 * Any change runs notifyValuesChanged: it turns values into 0..1 positions, sets the ClipDrawable
 * levels that colour the track between thumbs, moves the thumbs horizontally, redraws and calls
 * the listener. onSizeChanged fixes the vertical bounds that later horizontal layouts keep. The
 * arrays for values, positions, thumbs and offsets are all sized from numValues, so setNumValues
 * must run before the drawables are built.
 */
package com.bravalia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class RangeBar extends View 
{
    /**
     * Empty placeholder used whenever a thumb or range drawable is null; thumbs equal to it are
     * skipped when moveThumbTo picks the nearest thumb.
     */
    private final Drawable defaultThumb;
    private Drawable[] thumbs;
    /**
     * Pixel amount each thumb may overhang the track ends; layoutThumb widens the travel by twice
     * this and onDraw shifts the thumb left by it.
     */
    private int[] thumbOffsets;

    private Drawable rangeDrawable;
    /**
     * Layer 0 is drawn unclipped; every other layer is a ClipDrawable whose level
     * notifyValuesChanged sets from the thumb positions.
     */
    private Drawable[] rangeLayers;
    /** The drawables given for the range and the thumbs */
    private Drawable rangeSource;
    /**
     * Kept with rangeSource so setNumValues can rebuild the range layers and thumbs for a new
     * count.
     */
    private Drawable thumbSource;
	/**
	 * Pixels a touch that did not start on a thumb must travel horizontally before it begins
	 * dragging.
	 */
	private final float touchSlop;


    /**
     * minWidth/maxWidth and minHeight/maxHeight clamp the range drawable's intrinsic size in
     * onMeasure; maxHeight also caps the track height in onSizeChanged.
     */
    private int minWidth;
    private int maxWidth;

    private int minHeight;
    private int maxHeight;

    /**
     * Clamped to 1..4 by setNumValues.
     */
    private int numValues;
    private int[] values;
    /**
     * Drawn on the thumbs with matching indexes; may hold fewer entries than there are thumbs.
     */
    private String[] captions;
    
    /**
     * Kept within 0..10000 by setMax and is 0 until setMax first changes it.
     */
    private int maxValue;

    /** Normalized values of the thumbs */
	private float[] positions;

    /**
     * Set on ACTION_DOWN inside a thumb, or once a move passes touchSlop; MOVE, UP and CANCEL only
     * move a thumb while it is true.
     */
    private boolean dragging;
	/**
	 * The constructor forces this true unless there are exactly two values; it chooses both the
	 * range layer layout and whether user input may pass neighbouring thumbs.
	 */
	private boolean constrained = false;
    /**
     * When false, onTouchEvent ignores every event and returns false.
     */
    private boolean touchable = true;

    /** Array index of the thumb being dragged. */
    private int activeThumb;

    /** The touched x position where the user started the touch event. */
    private float touchDownX;

    /** Paint used to draw the values */
    private final TextPaint captionPaint;
    private final int captionOffset;

	private RangeBarListener listener;

    private int keyProgressIncrement = 1;

	/**
	 * While true, postInvalidate does nothing, so setters called during construction do not post
	 * redraws.
	 */
	private boolean initializing;

    public RangeBar(Context context) 
    {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) 
    {
        // Default style resource of the application.
        this(context, attrs, 2131099648);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        defaultThumb = new ShapeDrawable();
		initializing = true;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R$styleable.RangeBar, defStyle, 0);

        // Horizontal range.
        minWidth = a.getDimensionPixelSize(R$styleable.RangeBar_android_minWidth, 24);
        maxWidth = a.getDimensionPixelSize(R$styleable.RangeBar_android_maxWidth, 48);

        // Vertical range.
        minHeight = a.getDimensionPixelSize(R$styleable.RangeBar_android_minHeight, 24);
        maxHeight = a.getDimensionPixelSize(R$styleable.RangeBar_android_maxHeight, 48);
		// Runs before the drawables are created because setRangeDrawable and setThumbs size their
		// arrays from numValues; thumbs is still null here, so this call does not rebuild
		// anything.
		setNumValues(a.getInteger(R$styleable.RangeBar_numValues, 2));
		// Must be set before setRangeDrawable, which builds a different set of layers for each
		// mode.
		constrained = a.getBoolean(R$styleable.RangeBar_isConstrained, true) || (numValues != 2);
        setRangeDrawable(a.getDrawable(R$styleable.RangeBar_android_progressDrawable));
        setThumbs(a.getDrawable(R$styleable.RangeBar_android_thumb));
        // The default is the half-width offset setThumb just stored; indexes beyond numValues are
        // ignored by both calls, so thumb 2 is skipped for a two-value bar.
        setThumbOffset(0, a.getDimensionPixelOffset(R$styleable.RangeBar_thumb1Offset, getThumbOffset(0)));
        setThumbOffset(1, a.getDimensionPixelOffset(R$styleable.RangeBar_thumb2Offset, getThumbOffset(1)));
        setThumbOffset(2, a.getDimensionPixelOffset(R$styleable.RangeBar_thumb3Offset, getThumbOffset(2)));
        final int textSize = a.getDimensionPixelSize(R$styleable.RangeBar_android_textSize, 24);
        int textColor = a.getColor(R$styleable.RangeBar_android_textColor, 0xFFFFFFFF);

        captionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setColor(textColor);        
        captionPaint.setTextSize(textSize);
        captionPaint.setTypeface(Typeface.SANS_SERIF);
        // Integer arithmetic, e.g. textSize 24 gives 2280 / 200 = 11 pixels added to the caption
        // baseline.
        captionOffset = textSize * 95 / 200;
        // Must follow setThumbs, because an empty caption replaces that thumb with defaultThumb.
        setCaptions(a.getString(R$styleable.RangeBar_captions));

        // Cleared before setMax so its setValues call can post a redraw; maxValue is still 0, so
        // any max above 0 counts as a change.
        initializing = false;
        
        setMax(a.getInt(R$styleable.RangeBar_android_max, 10));

        // fromUser is false, so these values are only clamped to 0..maxValue and not checked
        // against neighbouring thumbs.
        updateValue(0, a.getInt(R$styleable.RangeBar_android_progress, 0), false);
        updateValue(1, a.getInt(R$styleable.RangeBar_android_secondaryProgress, 0), false);
        updateValue(2, a.getInt(R$styleable.RangeBar_value3, 0), false);
        
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

	private int getThumbOffset(int thumb)
	{
		// Lets the constructor ask for a default offset for a thumb index that does not exist.
		if (thumb >= numValues)
			return 0;
		return thumbOffsets[thumb];
	}

	private void updatePositions()
	{
		for (int i = 0; i < numValues; i++)
		{
			// For example value 3 with maxValue 10 gives position 0.3.
			positions[i] = (float) values[i] / maxValue;
		}
	}
	
	private void updateValue(int thumb, int value, boolean fromUser)
	{
		if (thumb >= numValues)
			return;
		// Constrained user input is also held between its neighbours: with values {2, 6}, dragging
		// thumb 0 to 8 leaves it at 6.
		value = Math.max(0, Math.min(maxValue, value));
		if (fromUser && constrained)
		{
			// Check preceding thumb
			if (thumb > 0)
				value = Math.max(values[thumb - 1], value);
			// Check following thumb
			if (thumb < numValues - 1)
				value = Math.min(values[thumb + 1], value);
		}
		// The listener and redraw run only when the stored value actually changes.
		if (values[thumb] != value)
		{
			values[thumb] = value;
			notifyValuesChanged(fromUser);
		}
	}

    /**
     * Lays out a thumb given its position ratio and layout parameters.
     */
    private void layoutThumb(int width, Drawable thumb,int offset,
            float positionRatio, int top) 
    {
        // Despite its name this is the padded content width; bounds are in content coordinates.
        final int leftBound = width - getPaddingLeft() - getPaddingRight();
        final int w = thumb.getIntrinsicWidth();
        final int h = thumb.getIntrinsicHeight();

        // For content width 200, thumb width 40 and offset 20, the travel is 200, so ratio 0.5
        // gives left 100; onDraw then shifts by -20, spanning 80..120 and centring the thumb at
        // 100.
        final int left = (int) (positionRatio * (leftBound - w + (offset << 1)));
        final int bottom;

        // Integer.MIN_VALUE means keep the current vertical bounds, which notifyValuesChanged
        // relies on so that only the horizontal position changes.
        if (top == Integer.MIN_VALUE) 
        {
            final Rect bounds = thumb.getBounds();
            top = bounds.top;
            bottom = bounds.bottom;
        } 
        else 
        {
            bottom = top + h;
        }

        thumb.setBounds(left, top, left + w, bottom);
    }

    /**
     * Adds the state to or removes it from the drawable's state set.
     */
    private static void setStateBit(Drawable drawable, int state, boolean enabled) 
    {
        final int[] states = drawable.getState();

        // Determine if state currently exists or not.
        boolean exists = false;
        for (int s : states) 
        {
            if (state == s) 
            {
                exists = true;
                break;
            }
        }

        // The state array is rebuilt and reapplied only when the bit's presence must change.
        if (enabled != exists) 
        {
            final int[] newStates;
            if (enabled) 
            {
                newStates = new int[states.length + 1];
                for (int i = 0; i < states.length; i++) 
                    newStates[i] = states[i];
                
                newStates[states.length] = state;
            } 
            else 
            {
                newStates = new int[states.length - 1];
                int n = states.length;
                for (int s = 0, i = 0; i < n; i++) 
                {
                    final int curState = states[i];
                    if (curState != state) 
                        newStates[s++] = curState;
                }
            }

            drawable.setState(newStates);
        }
    }
    private void moveThumbTo(MotionEvent event, boolean fromClick)
    {
        final int x = (int) event.getX();
        final float progress;
        
        final int w = getWidth();
        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        // For width 220 with padding 10 on each side, travel is 200 and x = 110 gives progress
        // 0.5.
        final int travel = w - left - right;

        if (x < left) 
            progress = 0f;
        else if (x > w - right) 
            progress = 1f;
        else
            progress = (float)(x - left) / travel;
        
		// On a new touch, the nearest selectable thumb becomes active; delta starts at 2, above
		// any possible distance, so the first eligible thumb is always taken.
		if (fromClick)
		{
			float delta = 2.f;
			for (int i = 0; i < numValues; i++)
			{
				float tDelta = progress - positions[i];
				float absTDelta = Math.abs(tDelta);
				// In constrained mode, when two thumbs tie and the touch lies to their right, the
				// higher index wins, so stacked thumbs can be pulled right instead of being
				// clamped by their upper neighbour.
				if ((thumbs[i] != defaultThumb) && ((absTDelta < delta) || ((constrained) && (tDelta > 0) && (absTDelta == delta))))
				{
					delta = absTDelta;
					activeThumb = i;
				}
			}			
		}
        
        // Scale the progress to the maxValue.
		updateValue(activeThumb, (int) (0.f + (progress * maxValue)), true);
    }

	private void notifyValuesChanged(boolean fromUser) {
		updatePositions();
		if (!constrained)
		{
			// Levels use the ClipDrawable scale of 0..10000; with positions 0.2 and 0.7 the track
			// shows secondary up to 2000, primary up to 7000, then secondary.
			int leftLevel = (int) (10000 * positions[0]);
			int rightLevel = (int)(10000 * positions[1]);
			if (leftLevel < rightLevel)
			{
				rangeLayers[1].setLevel(rightLevel);
				rangeLayers[2].setLevel(leftLevel);
				rangeLayers[3].setLevel(1);
			} else {
				// When the thumbs cross (0.7 and 0.2), primary shows up to 2001, secondary up to
				// 7000, then primary again; a level of 1 clips a layer to almost nothing.
				rangeLayers[1].setLevel(10000);
				rangeLayers[2].setLevel(leftLevel);
				rangeLayers[3].setLevel(rightLevel + 1);				
			}
			rangeLayers[4].setLevel(1);
		} else {
			for (int i = 0; i < numValues; i++)
			{
				// Thumb i sets layer numValues - i, so later, lower-positioned layers draw on top
				// and the segment ending at thumb i shows drawable i, while the area beyond the
				// last thumb shows layer 0.
				rangeLayers[numValues - i].setLevel((int) (10000 * positions[i]));
			}
		}

        for (int i = 0; i < numValues; i++)
        {
			layoutThumb(getWidth(), thumbs[i], thumbOffsets[i], positions[i], Integer.MIN_VALUE);
        }
		postInvalidate();
        if (listener != null) 
        {
			listener.onValuesChanged(this, values, fromUser);
        }
    }

    private static Drawable[] createThumbDrawables(Drawable base, int num)
    {
    	Drawable[] result = new Drawable[num];
    	// Each layer of a LayerDrawable feeds one thumb in order; from the last layer's index
    	// onward every slot, including that one, gets a fresh instance of the last layer.
    	if (base instanceof LayerDrawable)
    	{
    		LayerDrawable layers = (LayerDrawable) base;
    		int layerCount = layers.getNumberOfLayers();
    		for (int i = 0; i < Math.min(layerCount, num); i++)
    		{
    			result[i] = layers.getDrawable(i);
    		}
    		for (int i = layerCount - 1; i < num; i++)
    		{
    			result[i] = layers.getDrawable(layerCount-1).getConstantState().newDrawable();
    		}
    	} else {
    		for (int i = 0; i < num; i++)
    		{
    			// Each call to newDrawable gives a separate instance, so each thumb keeps its own
    			// bounds, state and level.
    			result[i] = base.getConstantState().newDrawable();
    		}
    	}
    	
    	return result;
    }

	private void requestParentNoIntercept()
	{
		final ViewParent parent = getParent();
		// Stops scrolling parents from taking over the gesture once a thumb is being dragged.
		if (parent != null)
			parent.requestDisallowInterceptTouchEvent(true);
	}

    /**
     * Sets thumb to be pressed (if true) or not pressed.
     */
    private void setThumbPressed(boolean pressed) 
    {
        // Only the active thumb's pressed and focused bits are toggled, through setStateBit.
        setStateBit(thumbs[activeThumb], android.R.attr.state_pressed, pressed);
    }

    /**
     * Sets thumb to be focused (if true) or not focused.
     */
    private void setThumbFocused(boolean focused) 
    {
        setStateBit(thumbs[activeThumb], android.R.attr.state_focused, focused);
    }

    @Override
    protected void drawableStateChanged() 
    {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        
        for (Drawable thumb : thumbs)
        {
            // Pass the view state to the thumb without the pressed and focused states.
            int[] filtered = new int[state.length];
            int s = 0;

            for (int stateValue : state) 
            {
                // The pressed and focused bits are stripped so each thumb gets them only through
                // setThumbPressed and setThumbFocused.
                if (stateValue != android.R.attr.state_pressed && stateValue != android.R.attr.state_focused)
                {
                    filtered[s++] = stateValue;
                }
            }

            final int[] newState = new int[s];
            for (int i = 0; i < s; i++)
            {
                newState[i] = filtered[i];
            }

            thumb.setState(newState);
        }        
        if ((rangeDrawable != null) && rangeDrawable.isStateful()) 
            rangeDrawable.setState(state);
        
    }

    @Override
    public void invalidateDrawable(Drawable drawable) 
    {
        if (verifyDrawable(drawable)) 
        {
            // Drawable bounds are relative to the padded content, so padding and scroll are added
            // to get view coordinates.
            final Rect dirty = drawable.getBounds();
            final int scrollX = getScrollX() + getPaddingLeft();
            final int scrollY = getScrollY() + getPaddingTop();

            invalidate(dirty.left + scrollX, dirty.top + scrollY,
                    dirty.right + scrollX, dirty.bottom + scrollY);
        } 
        else 
        {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        if (rangeDrawable != null)
        {
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            rangeDrawable.draw(canvas);
            canvas.restore();        
        }
        
        for (int i = 0; i < numValues; i++)
        {
            canvas.save();
            // Shifting left by the offset makes the thumb's centre, not its left edge, sit at the
            // computed position.
            canvas.translate(getPaddingLeft() - thumbOffsets[i], getPaddingTop());
            thumbs[i].draw(canvas);
            Rect bounds = thumbs[i].getBounds();
            
            // Caption centred on the thumb; for bounds 0..40 and captionOffset 11, the baseline is
            // at y 31.
            if (i < captions.length)
                canvas.drawText(captions[i], bounds.left + (bounds.right - bounds.left) / 2, captionOffset + bounds.top + (bounds.bottom - bounds.top) / 2, captionPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event)
    {
        int progress;        
        
        if (!isEnabled()) 
            return super.onKeyDown(keyCode, event);
        
        progress = values[activeThumb];

        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
				progress += keyProgressIncrement;
				// Constrained bars stop at maxValue; unconstrained ones wrap, e.g. maxValue 10 and
				// value 10 becomes 11 % 11 = 0.
				if ((constrained) && (progress > maxValue))
					progress = maxValue;
				progress %= (maxValue + 1);
				updateValue(activeThumb, progress, true);
				return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
				progress -= keyProgressIncrement;
				if ((constrained) && (progress < 0))
					progress = 0;
				// Adding maxValue + 1 keeps the modulo non-negative: -1 becomes 10 when maxValue
				// is 10.
				progress = (progress + maxValue + 1) % (maxValue + 1);
				updateValue(activeThumb, progress, true);
				return true;
            case KeyEvent.KEYCODE_DPAD_UP:
				// Focus is cleared before the bounds check, so at the first or last thumb the bit
				// stays cleared and the key goes to super.
				setThumbFocused(false);
				if (activeThumb != 0)
				{
					activeThumb--;
					setThumbFocused(true);
					return true;
				}
				break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
				setThumbFocused(false);
				if (activeThumb != numValues - 1)
				{
					activeThumb++;
					setThumbFocused(true);
					return true;
				}
				break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int dw = 0;
        int dh = 0;
        int trackHeight = 0;
        for (Drawable d : thumbs)
        {
        	dh = Math.max(dh, d.getIntrinsicHeight());
        }
        
        if (rangeDrawable != null) 
        {
            // Desired width is the range drawable's intrinsic width clamped into
            // minWidth..maxWidth; height is the taller of the tallest thumb and the clamped track
            // height.
            dw = Math.max(minWidth, Math.min(maxWidth, rangeDrawable.getIntrinsicWidth()));
            trackHeight = Math.max(minHeight, Math.min(maxHeight, rangeDrawable.getIntrinsicHeight()));
        }

        dh = Math.max(dh, trackHeight);

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        int maxThumbHeight = 0;
        for (Drawable thumb : thumbs)
        {
        	maxThumbHeight = Math.max(maxThumbHeight, thumb.getIntrinsicHeight());
        }

        // Example: thumbs 40 high over a track capped at 20 give offsetY 10, so thumbs sit at top
        // 0 and the track is inset 10 pixels above and below.
        final int trackHeight = Math.min(maxHeight, h - getPaddingTop() - getPaddingBottom());

        updatePositions();

        if (maxThumbHeight > trackHeight) 
        {
        	for (int i = 0; i < numValues; i++)
			{
				layoutThumb(w, thumbs[i], thumbOffsets[i], positions[i], 0);        		
			}
            final int offsetY = (maxThumbHeight - trackHeight) / 2;

            if (rangeDrawable != null)
                rangeDrawable.setBounds(0, offsetY, w - getPaddingRight() - getPaddingLeft(),  h - getPaddingBottom() - offsetY - getPaddingTop());
            
        }
        else
        {
            if (rangeDrawable != null)
                rangeDrawable.setBounds(0, 0, w - getPaddingRight() - getPaddingLeft(),  h - getPaddingBottom() - getPaddingTop());
            
            // Otherwise the track fills the content height and the thumbs are centred vertically
            // within it.
            final int offsetY = (trackHeight - maxThumbHeight) / 2;
        	for (int i = 0; i < numValues; i++)
			{
				layoutThumb(w, thumbs[i], thumbOffsets[i], positions[i], offsetY);
			}        	
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        if (!touchable || !isEnabled()) 
            return false;

		switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();

                final int x = (int) touchDownX;
                final int y = (int) event.getY();

                dragging = false;

                // Check Thumbs.
                for (Drawable thumb : thumbs)
                {
                    Rect bounds = thumb.getBounds();
                    // Dragging only starts here when the touch falls inside some thumb's bounds;
                    // otherwise MOVE starts it once the slop is passed.
                    if (bounds.contains(x, y))
                    {
                        dragging = true;
                        break;
                    }                
                }
                if (dragging)
                {
					// Clears focus on the old active thumb before moveThumbTo picks the new one,
					// then sets it on the new one.
					setThumbFocused(false);
                    moveThumbTo(event, true);
                    setPressed(true);
                    setThumbPressed(true);
					setThumbFocused(true);
					requestParentNoIntercept();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging)
                {
                    moveThumbTo(event, false);                
                } 
                else if (Math.abs(event.getX() - touchDownX) > touchSlop) 
                {
                    dragging = true;
					setThumbFocused(false);
                    moveThumbTo(event, true);
                    setPressed(true);
                    setThumbPressed(true);
					setThumbFocused(true);
					requestParentNoIntercept();
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                {
                    // The thumb moves to the release point before onStopTracking, so the listener
                    // sees the final value first.
                    moveThumbTo(event, false);

                    if (listener != null) 
                        listener.onStopTracking(this);
                    
                    setPressed(false);
                    setThumbPressed(false);
                    invalidate();
                }

                break;
            default:
                break;
        }

        // Returning true even when no thumb was hit keeps the rest of the gesture coming here, so
        // the slop check in MOVE can start a drag.
        return true;
    }

	@Override public void postInvalidate()
	{
		if (!initializing)
			super.postInvalidate();
	}

	public void setCaptions(String captionsCsv) {
		if (captionsCsv != null)
			captions = captionsCsv.split("\\:");
		else
			captions  = new String[0];
		for (int i = 0; i < captions.length; i++)
		{
			if (captions[i].length() <= 0)
			{
				// An empty caption turns its thumb into defaultThumb, which moveThumbTo never
				// selects.
				setThumb(i, null);
			}
		}
		postInvalidate();
	}

    /**
     * Sets the increment value for this RangeBar. A user can change the active
     * thumb using arrow keys. The view has to be focusable in order to respond to
     * the arrow keys.
     *
     * @param increment Value to change the active thumb's value by for each arrow key user interaction.
     */
    public void setKeyProgressIncrement(int increment) 
    {
        keyProgressIncrement = increment < 0 ? -increment : increment;
    }

    /**
     * Sets the maximum value of this RangeBar, limited to the range 0 to 10000.
     *
     * @param max The maximum value of this RangeBar.
     */
    public void setMax(int max) 
    {
        synchronized (this) 
        {
            if (max < 0)
            	max = 0;
            if (max > 10000)
            	max = 10000;
            if (max != (maxValue))
            {
            	maxValue = max;
                // Resets the step to about a twentieth of the range when it is 0 or would take
                // more than 20 presses: maxValue 100 gives 5.
                if ((keyProgressIncrement == 0) || (maxValue / keyProgressIncrement > 20) )
                        setKeyProgressIncrement(Math.max(1, Math.round((float) maxValue / 20)));
                // Passes the existing array to clamp the current values to the new maximum and
                // notify.
                setValues(values);
            }
        }
    }

    public void setNumValues(int num) 
    {
        // Values reset to zero and the first thumb becomes active.
        numValues = Math.min(4, Math.max(1, num));
        values = new int[numValues];
        positions = new float[numValues];
        activeThumb = 0;
        // after construction the thumbs and the range layers follow the new count
        if (thumbs != null)
        {
            setRangeDrawable(rangeSource);
            setThumbs(thumbSource);
        }
        postInvalidate();
    }

	public void setOnRangeBarChangeListener(RangeBarListener listener) 
    {
		this.listener = listener;
    }

    public void setRangeDrawable(Drawable drawable) 
    {
        rangeSource = drawable;
        if (drawable == null)
        	drawable = defaultThumb;
        if (constrained)
        {
        	// Constrained mode uses numValues + 1 layers: an unclipped base plus one clipped layer
        	// per thumb.
        	rangeLayers = new Drawable[numValues + 1];
        	Drawable[] drawables = createThumbDrawables(drawable, numValues);
        	rangeLayers[0] = drawables[0];
        	for (int i = 1; i < numValues; i++)
        	{
	        	rangeLayers[numValues - i] = new ClipDrawable( drawables[i] , Gravity.LEFT, ClipDrawable.HORIZONTAL);        		
        	}
        	rangeLayers[numValues] = new ClipDrawable( drawables[0] , Gravity.LEFT, ClipDrawable.HORIZONTAL);
        } 
        else 
        {
        	Drawable[] drawables = createThumbDrawables(drawable, 2);
        	// Unconstrained mode always builds five layers from two drawables, which
        	// notifyValuesChanged levels from positions 0 and 1.
        	rangeLayers = new Drawable[5];
        	Drawable secondaryLayer = drawables[0];
    		Drawable primaryLayer = drawables[1];
        	rangeLayers[0] = secondaryLayer;
    		rangeLayers[1] = new ClipDrawable( primaryLayer , Gravity.LEFT, ClipDrawable.HORIZONTAL);
    		rangeLayers[2] = new ClipDrawable( secondaryLayer , Gravity.LEFT, ClipDrawable.HORIZONTAL);
    		rangeLayers[3] = new ClipDrawable( primaryLayer , Gravity.LEFT, ClipDrawable.HORIZONTAL);
    		rangeLayers[4] = new ClipDrawable( secondaryLayer , Gravity.LEFT, ClipDrawable.HORIZONTAL);
        	        	
        }
        rangeDrawable = new LayerDrawable(rangeLayers);
                
        final int drawableHeight = rangeDrawable.getMinimumHeight();
        // Raises maxHeight to the drawable's minimum height so onSizeChanged does not cap the
        // track below it, and remeasures.
        if (maxHeight < drawableHeight) 
        {
            maxHeight = drawableHeight;
            requestLayout();
        }

        postInvalidate();
    }

    public void setThumb( int index, Drawable drawable)
    {
    	if (index >= numValues)
    		return;
    	if (drawable == null)
    		drawable = defaultThumb;

        // The callback routes the drawable's invalidations to invalidateDrawable.
        drawable.setCallback(this);

        // Assume the absolute image size specifies the thumb touchable region.
        thumbOffsets[index] = drawable.getIntrinsicWidth() / 2;

        thumbs[index] = drawable;
        postInvalidate();
    }

    public void setThumbOffset(int index, int offset)
    {
    	if (index >= numValues)
    		return;
    	thumbOffsets[index] = offset;
    	postInvalidate();
    }

    public void setThumbOffsets(int offset)
    {
    	for (int i = 0; i < numValues; i++)
    	{
    		setThumbOffset(i, offset);
    	}
    }

    public void setThumbs( Drawable drawable)
    {
    	thumbSource = drawable;
    	// Reallocated for the current numValues; offsets come from setThumb's half-width default.
    	thumbs = new Drawable[numValues];
    	thumbOffsets = new int[numValues];
    	if (drawable == null)
        	drawable = defaultThumb;
    	Drawable[] drawables = createThumbDrawables(drawable, numValues);
    	for (int i = 0; i < numValues; i++)
    	{
    		setThumb(i, drawables[i]);
    	}
    }

    public void setValue(int index, int value) {
		// fromUser is false, so neighbouring thumbs do not limit the value.
		updateValue(index, value, false);
	}

	public void setValues(int[] newValues) {
        // Extra entries are ignored and missing ones leave earlier values in place; the listener
        // is always called, even when nothing changed.
        for (int i = 0; i < Math.min(newValues.length, numValues); i++){
        	int v = newValues[i];
			if (v < 0)
				v = 0;
			if (v > maxValue)
				v = maxValue;
			if (values[i] != v) {
				values[i] = v;
			}
		}
        notifyValuesChanged(false);
	}

	@Override
    protected boolean verifyDrawable(Drawable who) 
    {
        boolean isThumb = false;

        // Thumbs and the combined range drawable count as this view's own, so their invalidations
        // and animations are handled here.
        for (Drawable thumb : thumbs)
        {
			isThumb |= (who == thumb);
        }

        if (!isThumb && (who != rangeDrawable)) 
            return super.verifyDrawable(who);

        return true;
    }

}
