/*
 * A TextView whose isFocused always answers true. Focus-loss events for the view and its window
 * never reach the superclass, so the view stays in its focused state.
 */
package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
// Always reports focus so that marquee text keeps scrolling.
	
	public ScrollingTextView(Context context) { 
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() { 
		return true;
	}
	
  @Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only a gain of focus is passed on. A loss is dropped.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
