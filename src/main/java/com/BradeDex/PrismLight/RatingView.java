/*
 * A five-zone rating bar shown through the level of its background drawable: level 0 means no
 * rating and levels 1 to 5 a rating. It stays read-only until enableInput. After that, a press in
 * one of five equal-width zones sets the level and reports the zero-based zone to the listener.
 */
package com.BradeDex.PrismLight;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RatingView
		extends View
{
	private PostGameListener ratingListener;
	private RectF[] ratingBounds;
	private boolean readOnly;
	
	public RatingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	private void initView() {
		setBackgroundResource(R.drawable.brain_rating);
		getBackground().setLevel(0);
		ratingBounds = new RectF[5];
		readOnly = true;
		ratingListener = null;
	}
	
	public final int getRating() {
		return getBackground().getLevel();
	}
	
	/**
	 * Stores rating + 1 as the level and maps negatives to 0. getRating returns the level itself,
	 * so setRating(2) reads back as 3.
	 */
	public final void setRating(int rating) {
		getBackground().setLevel(rating < 0 ? 0 : rating + 1);
		invalidate();
	}
	
	public final void setOnRatingListener(PostGameListener ratingListener) {
		this.ratingListener = ratingListener;
	}
	
	public final void enableInput() {
		readOnly = false;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A width of 250 gives zones 50 wide, and each zone spans the full height.
		float zoneWidth = w / 5.0f;
		
		for (int x = 0; x < 5; x++) {
			ratingBounds[x] = new RectF(x * zoneWidth, 0, (x + 1) * zoneWidth, h);
		}
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press counts, and every event is consumed even when read-only.
		if (readOnly || event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		
		float touchX = event.getX();
		float touchY = event.getY();
		
		// A touch at x=120 in a 250-wide view hits zone 2: the level becomes 3 and the listener
		// gets 2.
		for (int x = 0; x < 5; x++) {
			if (ratingBounds[x].contains(touchX, touchY)) {
				getBackground().setLevel(x + 1);
				if (ratingListener != null) {
					ratingListener.setRating(x);
				}
				break;
			}
		}
		
		invalidate();
		return true;
	}
}
