/*
 * Keeps a TextView marquee scrolling by always reporting the view as focused and passing only
 * focus gains to the base class.
 */
package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Always do the scrolling effect
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(final Context context) {
		super(context);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		// TextView runs its marquee only while it counts as focused, so returning true lets it
		// scroll without real focus.
		return true;
	}


	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		// Focus losses are dropped; only gains reach the base class.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean focused) {
		// Losing window focus is likewise ignored.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
}
