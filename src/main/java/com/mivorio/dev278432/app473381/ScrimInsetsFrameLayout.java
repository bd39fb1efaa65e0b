package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a scrim drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * The scrim drawable for the insets
	 */
	private Drawable scrimDrawable;

	/**
	 * The calculation result used to draw the insets scrim
	 */
	private Rect scrimBounds = new Rect();

	/**
	 * The result of the fitSystemWindows method
	 */
	private Rect insetRect;

	/**
	 * A callback set by the user of this class.
	 */
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Reads the scrim drawable from the XML attributes.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(
				attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(0);
		a.recycle();

		// Drawing starts off disabled; fitSystemWindows turns it on only when a scrim drawable is
		// set.
		setWillNotDraw(true);
	}


	/**
	 * Stores the window insets and consumes them; drawing is enabled only
	 * when there is a scrim drawable.
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied, because the caller's Rect may be reused after this returns.
		insetRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so children do not receive them as well.
		return true;
	}

	/**
	 * Draws the scrim drawable over the top, bottom, left and right insets.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		if (insetRect != null && scrimDrawable != null) {
			final int sc = canvas.save();

			// Offset the canvas by the current scroll position
			canvas.translate(getScrollX(), getScrollY());

			// The top and bottom bands span the full width. The side bands lie between them, so
			// the corners are drawn only once. Example: width 1080, height 1920, top 75, bottom
			// 144 gives a bottom band from y=1776 to 1920.
			scrimBounds.set(0, 0, width, insetRect.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, height - insetRect.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			scrimBounds.set(0, insetRect.top, insetRect.left, height - insetRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			scrimBounds.set(width - insetRect.right, insetRect.top, width, height - insetRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Registering this view as the callback lets an animated or changing drawable ask for
			// a redraw; the callback is cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetCb) {
		this.insetsCallback = insetCb;
	}


	public static interface OnInsetsCallback {
	}
}
