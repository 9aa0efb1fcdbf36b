/*
 * The title screen of the game. In onCreate it wires every button to one click handler and runs
 * first-run setup, and on a fresh launch it may start a performance upload and a rating sync.
 * Clicks and the back key slide two button groups past each other, and the shared
 * puzzleButtonsShowing flag records which group is up; updateButtonVisibility applies that flag
 * when a top animation starts. onResume decodes the background and icons for the current screen
 * size, and onPause releases the background. A twelve-swipe touch sequence reveals a hidden
 * settings button.
 */
package com.BradeDex.PrismLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class PrismLight extends Activity
		implements View.OnClickListener, Animation.AnimationListener
{
	/**
	 * True while the puzzle group (normal, online, my and recent puzzles) is shown in place of the
	 * main menu group. onClick and the back key flip it, and updateButtonVisibility reads it.
	 */
	private boolean puzzleButtonsShowing;
	Handler uiHandler;
	
	private Bitmap backgroundBitmap;
	private ImageView backgroundView;
	private Bitmap weakSauceIcon;
	ImageView weakSauceView;
	private Bitmap buyIcon;
	
	Button startGameButton;
	Button settingsButton;
	private Button secretSettingsButton;
	Button levelEditorButton;
	Button creditsButton;
	
	private Button normalPuzzlesButton;
	private Button onlinePuzzlesButton;
	private Button myPuzzlesButton;
	private Button recentPuzzlesButton;
	
	Animation slideInTopAnimation;
	private Animation slideOutTopAnimation;
	private Animation slideInBottomAnimation;
	private Animation slideOutBottomAnimation;
	
	/**
	 * The hidden swipe sequence, matched one swipe at a time; all twelve entries must be matched
	 * in order to reveal the secret settings button.
	 */
	private Direction[] gestureDirections = new Direction[]{Direction.NORTH, Direction.NORTH_EAST, Direction.EAST, Direction.SOUTH_EAST,
											  Direction.SOUTH, Direction.SOUTH_WEST, Direction.WEST, Direction.NORTH_WEST,
											  Direction.WEST, Direction.EAST, Direction.WEST, Direction.EAST};
	/**
	 * Position of the next expected swipe in gestureDirections; it goes back to 0 on any mismatch
	 * and after a full match.
	 */
	private int gestureIndex = 0;
	/**
	 * Where the current touch went down and where it came up; the vector between the two gives the
	 * swipe angle.
	 */
	private PointF touchStart = new PointF();
	private PointF touchEnd = new PointF();
	
	/**
	 * Gives each button the visibility its group needs under puzzleButtonsShowing: one group
	 * VISIBLE, the other GONE so it takes no layout space. The weak_sauce preference is read again
	 * on each call, so the icon follows its latest value.
	 */
	private void updateButtonVisibility() {
		if (puzzleButtonsShowing) {
			startGameButton.setVisibility(View.GONE);
			creditsButton.setVisibility(View.GONE);
			levelEditorButton.setVisibility(View.GONE);
			settingsButton.setVisibility(View.GONE);
			
			normalPuzzlesButton.setVisibility(View.VISIBLE);
			onlinePuzzlesButton.setVisibility(View.VISIBLE);
			myPuzzlesButton.setVisibility(View.VISIBLE);
			recentPuzzlesButton.setVisibility(View.VISIBLE);
		} else {
			startGameButton.setVisibility(View.VISIBLE);
			creditsButton.setVisibility(View.VISIBLE);
			levelEditorButton.setVisibility(View.VISIBLE);
			settingsButton.setVisibility(View.VISIBLE);
			
			normalPuzzlesButton.setVisibility(View.GONE);
			onlinePuzzlesButton.setVisibility(View.GONE);
			myPuzzlesButton.setVisibility(View.GONE);
			recentPuzzlesButton.setVisibility(View.GONE);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean weakSauceVisible = prefs.getBoolean("weak_sauce", false);
		weakSauceView.setVisibility(weakSauceVisible ? View.VISIBLE : View.GONE);
	}

	public void onAnimationEnd(Animation animation) { }
	public void onAnimationRepeat(Animation animation) { }
	/**
	 * Only the two top animations carry this listener. Their start callback comes once drawing
	 * begins, after onClick or onKeyDown has already flipped puzzleButtonsShowing, so the swap
	 * shows the new state. Repeat calls from four buttons sharing one animation just set the same
	 * visibilities again.
	 */
	public void onAnimationStart(Animation animation) { updateButtonVisibility(); }
	
	/**
	 * The buttons are told apart by identity, since this activity listens to all of them. Level
	 * editor, online puzzles and my puzzles only open the buy dialog (id 2); the other buttons
	 * start activities or the weak-sauce dialog (id 1).
	 */
	public void onClick(View v) {
		if (v == startGameButton) {
			// The hidden settings button is hidden again whenever the puzzle group is opened.
			secretSettingsButton.setVisibility(View.GONE);
			creditsButton.startAnimation(slideOutTopAnimation);
			levelEditorButton.startAnimation(slideOutTopAnimation);
			settingsButton.startAnimation(slideOutTopAnimation);
			startGameButton.startAnimation(slideOutTopAnimation);
			
			recentPuzzlesButton.startAnimation(slideInBottomAnimation);
			myPuzzlesButton.startAnimation(slideInBottomAnimation);
			onlinePuzzlesButton.startAnimation(slideInBottomAnimation);
			normalPuzzlesButton.startAnimation(slideInBottomAnimation);
			
			// Set after the animations are started; the visibility change itself waits for
			// onAnimationStart.
			puzzleButtonsShowing = true;
		} else if (v == weakSauceView) {
			showDialog(1); // weak sauce
		} else if (v == settingsButton) {
			Intent i = new Intent(getApplicationContext(), Settings.class);
			startActivity(i);
		} else if (v == secretSettingsButton) {
			Intent i = new Intent(getApplicationContext(), SecretSettings.class);
			startActivity(i);
		} else if (v == levelEditorButton) {
			showDialog(2); // buy
		} else if (v == creditsButton) {
			Intent i = new Intent(getApplicationContext(), Credits.class);
			startActivity(i);
		} else if (v == normalPuzzlesButton) {
			Intent i = new Intent(getApplicationContext(), StagePicker.class);
			startActivity(i);
		} else if (v == onlinePuzzlesButton) {
			showDialog(2); // buy
		} else if (v == myPuzzlesButton) {
			showDialog(2); // buy
		} else if (v == recentPuzzlesButton) {
			Intent i = new Intent(getApplicationContext(), RecentPuzzles.class);
			startActivity(i);
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature and fullscreen flags come before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.title_screen);
		super.onCreate(savedInstanceState);
		
		backgroundView = (ImageView)findViewById(R.id.background);
		startGameButton = (Button)findViewById(R.id.start_game);
		settingsButton = (Button)findViewById(R.id.settings);
		secretSettingsButton = (Button)findViewById(R.id.secret_settings);
		levelEditorButton = (Button)findViewById(R.id.level_editor);
		creditsButton = (Button)findViewById(R.id.credits);
		normalPuzzlesButton = (Button)findViewById(R.id.normal_puzzles);
		onlinePuzzlesButton = (Button)findViewById(R.id.online_puzzles);
		myPuzzlesButton = (Button)findViewById(R.id.my_puzzles);
		recentPuzzlesButton = (Button)findViewById(R.id.recent_puzzles);
		weakSauceView = (ImageView)findViewById(R.id.weak_sauce);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		uiHandler = new Handler();
		startGameButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		secretSettingsButton.setOnClickListener(this);
		levelEditorButton.setOnClickListener(this);
		creditsButton.setOnClickListener(this);
		normalPuzzlesButton.setOnClickListener(this);
		onlinePuzzlesButton.setOnClickListener(this);
		myPuzzlesButton.setOnClickListener(this);
		recentPuzzlesButton.setOnClickListener(this);
		weakSauceView.setOnClickListener(this);
		
		slideInTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		slideOutTopAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		slideInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		slideOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		
		// Only the top animations report their start. They run on the main group in both
		// directions, so this one listener covers both opening and closing the puzzle group.
		slideOutTopAnimation.setAnimationListener(this);
		slideInTopAnimation.setAnimationListener(this);
		
		// A failed first-run import leaves this flag set. In that case the activity only shows the
		// retry dialog, with no first-run setup or sync; a successful retry finds the buttons ready.
		if (prefs.getBoolean("initial_import_error", false)) {
			showDialog(0); // try again?
		} else {
			setupFirstRun(false);
			
			Settings.validateStoredCredentials(this);
			if (savedInstanceState == null) { // a fresh launch, not a restore
				// The performance upload runs only with the altruism preference on (default true),
				// and only once a playing fps value has been stored.
				if (prefs.getBoolean("altruism", true)) {
					Context context = getApplicationContext();
					if (context != null) {
						SharedPreferences perfPrefs = PreferenceManager.getDefaultSharedPreferences(context);
						if (perfPrefs.contains("PerformanceData_playing_fps")) {
							String username = Settings.getValidatedUsername(context);
							
							// A missing validated username still uploads, under a fixed
							// placeholder name.
							if (username == null) {
								username = "No Username (Light Version)";
							}
							
							boolean syncOverride = perfPrefs.getBoolean("sync_freq_override", false);
							long lastUpdate = perfPrefs.getLong("performance_data_last_update", 0);
							long updateDiff = System.currentTimeMillis() - lastUpdate;
							// Uploads when forced or after at least a week: 1000*60*60*24*7 =
							// 604,800,000 ms, which fits in an int. A timestamp that was never
							// stored reads as 0, so the difference is huge and the upload runs. A
							// negative difference, from a clock set back, blocks the upload unless
							// the override is set.
							if (syncOverride || ((updateDiff >= 1000 * 60 * 60 * 24 * 7) && (updateDiff >= 0))) {
								// The last-update value is read again with -1 as its default, so
								// the task receives -1 rather than 0 when none was stored.
								new PerformanceUploadTask(context, username,
														  perfPrefs.getFloat("PerformanceData_playing_fps", 0),
														  perfPrefs.getFloat("PerformanceData_solving_fps", 0),
														  perfPrefs.getInt("PerformanceData_games_played", 0),
														  context.getResources().getDisplayMetrics().widthPixels,
														  context.getResources().getDisplayMetrics().heightPixels,
														  Build.MANUFACTURER + " " + Build.MODEL,
														  Build.VERSION.SDK_INT,
														  perfPrefs.getLong("performance_data_last_update", -1),
														  perfPrefs.getBoolean("weak_sauce", false),
														  Integer.parseInt(perfPrefs.getString("control_mode", "0")),
														  Integer.parseInt(perfPrefs.getString("tool_columns", "2")),
														  perfPrefs.getBoolean("main_levels_completed", false)).execute();
							}
						}
					}
				}
				
				// The rating sync needs the download preference (default true) and a completed
				// first run. The stored username and password are passed only when upload is
				// enabled; otherwise sync gets nulls.
				if (prefs.getBoolean("download", true)) {
					SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					if (!settingsPrefs.getBoolean("first_time_starting", true)) {
						String username = settingsPrefs.getString("username", "");
						String password = settingsPrefs.getString("password", "");
						if (settingsPrefs.getBoolean("upload", false)) {
							RatingUtils.sync(getApplicationContext(), username, password);
						} else {
							RatingUtils.sync(getApplicationContext(), null, null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a managed dialog for each id: 0 is the import retry prompt, 1 the weak-sauce notice,
	 * 2 the buy prompt, and any other id goes to the superclass. Icons are set in onPrepareDialog
	 * rather than here, because onResume decodes the icon bitmaps again each time.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0: // initial import error
			builder.setTitle("Initial Import Error!")
			.setMessage(R.string.initial_import_error)
			.setPositiveButton("Try to Fix", new RetryListener(this))
			.setNegativeButton("Cancel", new CancelListener(this));
			return builder.create();
			
		case 1: // weak sauce
			View view = getLayoutInflater().inflate(R.layout.icon_notification,null);
			((TextView)view.findViewById(R.id.text)).setText(
					"WEAK SAUCE CONFIRMED!\n\nSave yourself the shame! What has been done " +
					"can now be undone!\n\nClick \"Pride\" below to give your ego a boost.");
			builder.setView(view)
			.setPositiveButton("Weak Sauce", new WeakSauceReconfirmListener(this, this))
			.setNegativeButton("Pride", new WeakSauceAvertedListener(this, this));
			return builder.create();

		case 2: // buy
			// view was declared in case 1; all cases of a switch share one scope, so here it is
			// only reassigned.
			view = getLayoutInflater().inflate(R.layout.icon_notification,null);
			((TextView)view.findViewById(R.id.text)).setText(R.string.buy_message);
			return builder.setTitle("Buy Full Version!")
			.setView(view)
			.setPositiveButton("Take A Look", new BuyListener(this))
			.setNegativeButton("Cancel", null).create();
			
		default: return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Back reverses the puzzle-group slide when that group is showing, and otherwise finishes with
	 * RESULT_OK. Returning true in both cases keeps the default back handling from running as
	 * well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (puzzleButtonsShowing) {
				creditsButton.startAnimation(slideInTopAnimation);
				levelEditorButton.startAnimation(slideInTopAnimation);
				settingsButton.startAnimation(slideInTopAnimation);
				startGameButton.startAnimation(slideInTopAnimation);
				
				recentPuzzlesButton.startAnimation(slideOutBottomAnimation);
				myPuzzlesButton.startAnimation(slideOutBottomAnimation);
				onlinePuzzlesButton.startAnimation(slideOutBottomAnimation);
				normalPuzzlesButton.startAnimation(slideOutBottomAnimation);
				
				puzzleButtonsShowing = false;
			} else {
				setResult(RESULT_OK);
				finish();
			}
			return true;
			
		default: return super.onKeyDown(keyCode, event);
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// The bitmap is detached from the view before it is recycled, so the view does not draw it
		// afterwards; onResume decodes a fresh one.
		backgroundView.setImageBitmap(null);
		if (backgroundView != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Android builds a managed dialog's views before this call, Robolectric's showDialog does
		// not; without them the icon's view is not found.
		dialog.create();
		// Dialogs 1 and 2 inflate icon_notification, which holds the icon view; the bitmap decoded
		// at the latest resume is set on each showing.
		switch (id) {
		case 1: // weak sauce
			((ImageView)dialog.findViewById(R.id.icon)).setImageBitmap(weakSauceIcon);
			break;
			
		case 2: // buy
			((ImageView)dialog.findViewById(R.id.icon)).setImageBitmap(buyIcon);
			break;
			
		default: super.onPrepareDialog(id, dialog);
		}
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the key written by onSaveInstanceState, with false when the key is absent.
		puzzleButtonsShowing = savedInstanceState.getBoolean("Laser_showing_puzzle_buttons", false);
	}
	
	protected void onResume() {
		super.onResume();
		
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		int t;
		
		// Dimensions are put in portrait order so the image choice depends on the long side
		// whatever the rotation. An 854x480 landscape display becomes width 480, height 854, which
		// picks the large image.
		if (width >= height) { // make sure h > w
			t = height;
			height = width;
			width = t;
		}
		
		// Thresholds on the long side: 800 and up gives large, 480 to 799 medium, and below 480
		// small.
		t = R.drawable.title_screen_small;
		if (height >= 800) {
			t = R.drawable.title_screen_large;
		} else if (height >= 480) {
			t = R.drawable.title_screen_medium;
		}
		// The background is decoded without an alpha channel (RGB_565); the icons below keep one
		// (ARGB_8888).
		backgroundBitmap = BitmapUtils.decodeResourceScaled(getResources(), t, Bitmap.Config.RGB_565, new Float(height), new Float(width));
		// The matrix fits the decoded bitmap to the portrait-ordered screen size computed above.
		backgroundView.setImageMatrix(BitmapUtils.createFitMatrix(backgroundBitmap.getHeight(), backgroundBitmap.getWidth(), width, height, true));
		backgroundView.setImageBitmap(backgroundBitmap);
		weakSauceIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.weak_sauce, Bitmap.Config.ARGB_8888, null, null);
		weakSauceView.setImageBitmap(weakSauceIcon);
		buyIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.buy_icon, Bitmap.Config.ARGB_8888, null, null);
		
		// Every resume starts on the main button group.
		puzzleButtonsShowing = false;
		updateButtonVisibility();
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("Laser_showing_puzzle_buttons", puzzleButtonsShowing);
	}
	
	/**
	 * Runs on the first start, or whenever force is true. first_time_starting is cleared even if
	 * the import fails; initial_import_error then takes over on the next launch, until a run
	 * succeeds and clears it.
	 */
	public final void setupFirstRun(boolean force) {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (force || prefs.getBoolean("first_time_starting", true)) {
			boolean errorOccurred = false;
			SharedPreferences.Editor ed = prefs.edit();
			
			// Two tool columns when the display is wider than 1.65:1, otherwise one. 800x480 gives
			// 1.67 and so 2, while a portrait 480x800 gives 0.6 and so 1; the orientation at the
			// time of the call decides.
			if ((float)getWindowManager().getDefaultDisplay().getWidth() / 
				(float)getWindowManager().getDefaultDisplay().getHeight() > 1.65) {
				ed.putString("tool_columns", "2");
			} else {
				ed.putString("tool_columns", "1");
			}
			
			// Any exception from the store, the initial sync or PerformanceStats counts as a
			// failure, and so does populateStaticPuzzles returning false. The |= keeps an earlier
			// failure from being cleared.
			try {
				PuzzleStore store = new PuzzleStore(context);
				errorOccurred |= !store.populateStaticPuzzles();
				RatingUtils.initialSync(context, null, null);
				new PerformanceStats(context);
			} catch (Exception ex) {
				errorOccurred = true;
			}
			// tool_columns, the error flag and the cleared first_time_starting flag are all saved
			// by the one commit below, which runs after the error dialog is requested.
			ed.putBoolean("initial_import_error", errorOccurred);
			if (errorOccurred) {
				showDialog(0); // initial import error
			}
			ed.putBoolean("first_time_starting", false);
			ed.commit();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Only down and up are consumed. A swipe is the vector from the down point to the up
		// point; moves in between are not tracked.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart.x = event.getX();
			touchStart.y = event.getY();
			return true;

		case MotionEvent.ACTION_UP:
			touchEnd.x = event.getX();
			touchEnd.y = event.getY();

			Direction target = gestureDirections[gestureIndex];
			Direction touch;
			// A touch that ends where it began is a tap and becomes INVALID, which never matches
			// and so resets the sequence.
			if (touchStart != null && touchEnd != null && !touchStart.equals(touchEnd.x, touchEnd.y)) {
				// With y growing downward, atan2 gives angles from -180 to 180. Adding 112.5 and
				// dividing by 45 gives sector indexes: upward -90 becomes 270, then 382.5 mod 360
				// = 22.5, index 0; rightward 0 gives 112.5, index 2; downward 90 gives 202.5,
				// index 4; leftward 180 gives 292.5, index 6.
				double angle = Math.toDegrees(Math.atan2(touchEnd.y - touchStart.y, touchEnd.x - touchStart.x));
				// map the swipe angle onto one of eight 45-degree sectors
				touch = DirectionUtils.fromIndex((int)(((angle < 0.0 ? angle + 360.0 : angle) + 112.5) % 360.0 / 45.0));
			} else {
				touch = Direction.INVALID;
			}
			// A match advances the index. Completing all twelve posts ShowViewsRunnable to the UI
			// handler, reveals the secret button and starts over. A mismatch starts over from the
			// first entry, even when the swipe equals that first entry, and hides the button
			// again.
			if (target == touch) {
				if (++gestureIndex == gestureDirections.length) {
					uiHandler.post(new ShowViewsRunnable(this));
					secretSettingsButton.setVisibility(View.VISIBLE);
					gestureIndex = 0;
				}
			} else {
				gestureIndex = 0;
				secretSettingsButton.setVisibility(View.GONE);
			}
			return true;

		default: return super.onTouchEvent(event);
		}
	}
}
