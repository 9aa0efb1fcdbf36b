/*
 * Counts frames in two-second windows and turns the count into frames per second, drawn as white
 * text in the top-left corner. The paint and its measured bounds are static and shared by every
 * instance.
 */
package com.BradeDex.PrismLight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.DecimalFormat;

/**
 * An FPS counter.
 *
 */
public final class FpsCounter {
	private static Paint textPaint;
	private static RectF fpsBounds;
	
	private long windowMillis;
	private long frameCount;
	private long windowStart;
	
    /**
     * Reads textPaint, which only draw creates, so draw must have run first; the bounds are then
     * cached. They are shifted down by the text size because draw puts the baseline at y =
     * textSize.
     */
    public static RectF getFpsBounds() {
    	if (fpsBounds == null) {
    		Rect fpsRect = new Rect();
            textPaint.getTextBounds("000.0 fps", 0, 9, fpsRect);
            fpsBounds = new RectF(fpsRect);
            fpsBounds.offset(0.0f, textPaint.getTextSize());
        }
    	
    	return fpsBounds;
    }
    
    public FpsCounter() {
    	windowMillis = 2000;
    }
    
    public void tick() {
        frameCount++;
        
        // windowStart begins at 0, so the first tick always resets; after that the count restarts
        // once more than 2000 ms have passed.
        if (windowMillis > 0 && windowMillis < (System.currentTimeMillis() - windowStart)) {
        	frameCount = 0;
        	windowStart = System.currentTimeMillis();
        }
    }
    
    public void draw(Canvas canvas) {
    	if (textPaint == null) {
    		Paint newPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		newPaint.setColor(Color.WHITE);
    		newPaint.setTextSize(32);
    		textPaint = newPaint;
    	}
    	
    	canvas.drawText(toString() + " fps", 0, textPaint.getTextSize(), textPaint);
    }
    
    public float getFps() {
        // Frames are divided by elapsed milliseconds and multiplied by 1000, so 30 frames after
        // 500 ms gives 60.0; the equality check avoids dividing by zero.
        return System.currentTimeMillis() == windowStart 
        				? 0F 
        				: ((frameCount / (float) (System.currentTimeMillis() - windowStart)) * 1000F);
    }
    
    @Override
    public String toString() {
        DecimalFormat myFormatter = new DecimalFormat("##0.0");
        return myFormatter.format(getFps());
    }
}
