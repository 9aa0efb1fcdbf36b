/*
 * A stage picker that pages through five stages, indexed 0 to 4, with previous and next buttons
 * and one stage button. showStage works out from the saved scores of the previous stage's puzzles
 * whether the shown stage is locked, and it updates the arrows and the label. The "all_levels" and
 * "weak_sauce" preferences loosen that lock. Clicking an unlocked stage opens PrePostGame with the
 * stage's first puzzle; a locked stage or the lock icon brings up dialog 1. currentStage is kept
 * across recreation, and onResume loads the lock bitmap that dialog 1 also uses.
 */
package com.BradeDex.PrismLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class StagePicker extends Activity implements View.OnClickListener
{
	private Button previousButton;
	private Button nextButton;
	private Button stageButton;
	private ImageView previousShadow;
	private ImageView nextShadow;
	private ImageView lockIcon;
	private Animation lockAnimation;
	
	/**
	 * Zero-based stage index, kept within 0 to 4 by the guards in onClick and restored in
	 * onCreate.
	 */
	private int currentStage;
	/**
	 * Set by showStage and read by onClick to choose between the locked dialog and starting the
	 * stage.
	 */
	private boolean stageLocked;
	private boolean allLevels;
	private boolean weakSauce;
	
	private Bitmap lockBitmap;
	
	private void showStage(int stageNumber)
	{
		stageButton.setEnabled(false);
		
		PuzzleStore puzzleStore = new PuzzleStore(this);
		
		// Stays null for stage 0, which the stageNumber == 0 test unlocks before allScoresSaved
		// would be reached.
		long[] prevStageIds = null;
		if (stageNumber > 0)
		{
			// Stage n holds puzzle ids n*10+1 to n*10+10, so for stageNumber 2 these are the
			// previous stage's ids 11 to 20.
			prevStageIds = new long[10];
			for (int i = 0; i < 10; ++i)
				prevStageIds[i] = ((stageNumber - 1) * 10) + i + 1;
		}
		
		// Unlocks if every preceding puzzle has a score or, with weak_sauce on, at least 5 of the
		// 10 do.
		if (allLevels || stageNumber == 0 || puzzleStore.allScoresSaved(prevStageIds) ||
			(weakSauce && puzzleStore.getPuzzleIdsWithScores(prevStageIds).size() >= 5))
		{
			stageLocked = false;
			stageButton.setEnabled(true);
			lockIcon.setVisibility(View.GONE);
		}
		else
		{
			stageLocked = true;
			lockIcon.setVisibility(View.VISIBLE);
			lockIcon.startAnimation(lockAnimation);
		}
		
		previousButton.setVisibility(stageNumber == 0 ? View.INVISIBLE : View.VISIBLE);
		previousShadow.setVisibility(stageNumber == 0 ? View.INVISIBLE : View.VISIBLE);
		
		// Stage index 4 is the last one, so the next arrow is hidden there.
		nextButton.setVisibility(stageNumber >= 4 ? View.INVISIBLE : View.VISIBLE);
		nextShadow.setVisibility(stageNumber >= 4 ? View.INVISIBLE : View.VISIBLE);
		
		// The label is one-based, so index 0 reads "Stage 1".
		stageButton.setText("Stage " + (stageNumber + 1));
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == previousButton)
		{
			if (currentStage > 0)
				showStage(--currentStage);
		}
		else if (v == nextButton)
		{
			if (currentStage < 4)
				showStage(++currentStage);
		}
		else if (v == lockIcon)
		{
			showDialog(1);
		}
		else if (v == stageButton)
		{
			if (stageLocked)
				showDialog(1);
			else
			{
				// Create a bundle and set the puzzle that's represented by the
				// stage button.
				// PrePostGame will get the correct puzzle and position to 
				// show based on that and the stored score data.
				Bundle extras = new Bundle();
				PuzzleStore puzzleStore = new PuzzleStore(this);
				// The stage's first puzzle id, e.g. index 1 gives id 11.
				Puzzle puzzle = puzzleStore.getPuzzle(currentStage * 10 + 1);
				// A missing puzzle shows the import error dialog instead of starting the game.
				if (puzzle == null) showDialog(0);
				else
				{
					extras.putString("PrePostGame_puzzle", puzzle.toString());
					Intent prePost = new Intent(this, PrePostGame.class);
					prePost.putExtras(extras);
					startActivity(prePost);
				}
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Window features are requested before setContentView, as the framework requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stage_picker);
		
		previousButton = (Button)findViewById(R.id.previous);
		nextButton = (Button)findViewById(R.id.next);
		stageButton = (Button)findViewById(R.id.stage);
		previousShadow = (ImageView)findViewById(R.id.previous_shadow);
		nextShadow = (ImageView)findViewById(R.id.next_shadow);
		lockIcon = (ImageView)findViewById(R.id.lock);
		
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		stageButton.setOnClickListener(this);
		lockIcon.setOnClickListener(this);
		
		lockAnimation = AnimationUtils.loadAnimation(this, 
													 R.anim.drop_in_spinning);
		
		SharedPreferences pref = PreferenceManager.
									getDefaultSharedPreferences(this);
		// Read only once here, so a preference change applies the next time the activity is
		// created.
		allLevels = pref.getBoolean("all_levels", false);
		weakSauce = pref.getBoolean("weak_sauce", false);
		
		// If we're resuming activity, show the last known stage.
		if (savedInstanceState != null)
			currentStage = savedInstanceState.getInt("StagePicker_current_stage",
													 0);
		else
			currentStage = 0;
		
		// Runs after the views are found, because showStage changes them.
		showStage(currentStage);
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{		
			case 0: 
			{
				final Context ctx = getApplicationContext();
				builder.setTitle("Initial Import Error!")
					.setMessage(R.string.initial_import_error)
					.setPositiveButton("Try to Fix", new ImportFixListener(this, ctx))
					.setNegativeButton("Cancel", null);
					
				dialog = builder.create();
				break;
			}
			// The stage is locked.
			case 1:
			{
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.icon_notification, 
											   null);
				 
				TextView text = (TextView)layout.findViewById(R.id.text);
				text.setText(R.string.locked_stage);
				
				ImageView image = (ImageView)layout.findViewById(R.id.icon);
				image.setImageBitmap(lockBitmap);
				
				builder.setView(layout)
						.setPositiveButton("Ok", null);
						
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean handled;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back always closes this screen and reports RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, msg);			
		}
		
		return handled;
	}

	@Override
	protected void onResume()
	{
		// Update the non-puzzle information.
		super.onResume();
		
		// Decoded only once, then reused on later resumes and by the locked-stage dialog.
		if (lockBitmap == null)
			lockBitmap = BitmapUtils.decodeResourceScaled(getResources(), 
								R.drawable.lock, Bitmap.Config.ARGB_8888,
								null, null);
		
		lockIcon.setImageBitmap(lockBitmap);
		
		SharedPreferences pref = PreferenceManager.
									getDefaultSharedPreferences(
												getApplicationContext());
		final int lastPlayed = pref.getInt("last_played", 0);
		String lastPlayedString = "";
		if (lastPlayed != 0)
		{
			// The sign of last_played gives the outcome (negative means attempted) and its size is
			// the puzzle id. For example, -23 gives Stage (22/10)+1 = 3, Level 3, and 20 gives
			// Stage 2, Level 10, because a remainder of 0 is shown as 10.
			lastPlayedString = "You last " +
				(lastPlayed < 0 ? "attempted" : "completed") + " Stage " +
				((Math.abs(lastPlayed) - 1) / 10 + 1) + " Level " +
				(Math.abs(lastPlayed) % 10 == 0 ? 
					10 : (Math.abs(lastPlayed) % 10));
		}
		TextView textView = (TextView)findViewById(R.id.last_played);
		textView.setText(lastPlayedString);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Uses the same key that onCreate reads back.
		outState.putInt("StagePicker_current_stage", currentStage);
	}
}
