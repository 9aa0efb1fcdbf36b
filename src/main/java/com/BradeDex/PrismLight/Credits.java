/*
 * Shows a fixed series of credit slides, one at a time. Each new slide slides in from the bottom
 * while the previous one slides out the top. Two text views share the work: the second carries the
 * incoming text during the slide-in, and when that animation ends the first takes over the text
 * and the second is hidden again. Each slide except the last posts a delayed message to a handler
 * built with this activity.
 */
package com.BradeDex.PrismLight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class Credits extends Activity implements Animation.AnimationListener {
	
	/**
	 * Slide text in display order; slideIndex picks the one shown, from 0 to length - 1.
	 */
	private static final String[] slides = {
		"Programming By\nRobin Hale\nusing Eclipse",
		"Graphics By\nRobin Hale\nusing The GIMP",
		"All programming done\nwhile deployed in combat",
		"In Kandahar, Afghanistan",
		"In support of OEF\n(Operation Enduring Freedom)",
		"A shout out\nto all my fellow\ndeployed service members:",
		"Keep your heads low\ncheck six\nand come home safe...",
		"Thanks for playing!\n\n--Lanternworks"
	};
	
	private Animation slideOutAnimation;
	private Animation slideInAnimation;
	
	private TextView primaryText;
	private TextView secondaryText;
	
	int slideIndex;
	
	private Handler handler = new CreditsHandler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.credits);
		
		super.onCreate(savedInstanceState);
		
		primaryText = (TextView) findViewById(R.id.text1);
		secondaryText = (TextView) findViewById(R.id.text2);
		
		slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideInAnimation.setAnimationListener(this);
		
		slideIndex = 0;
		showSlide();
	}
	
	final void showSlide() {
		secondaryText.setText(slides[slideIndex]);
		primaryText.setVisibility(View.GONE);		
		secondaryText.setVisibility(View.VISIBLE);
		primaryText.startAnimation(slideOutAnimation);
		secondaryText.startAnimation(slideInAnimation);
		// With 8 slides, a message is posted 6000 ms later for indices 0 to 6. At index 7 none is
		// posted, so the last slide stays on screen.
		if (slideIndex < (slides.length - 1)) handler.sendEmptyMessageDelayed(0, 6000);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		primaryText.setText(slides[slideIndex]);
		primaryText.setVisibility(View.VISIBLE);
		secondaryText.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
