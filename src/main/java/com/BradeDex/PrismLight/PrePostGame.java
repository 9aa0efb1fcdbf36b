/*
 * Hosts two screens and switches between them with showingPreGame: a pre-game screen that previews
 * a puzzle with its top score and rating, and a completion screen that replays the solved board
 * beside the player's and the top scores. Play, replay and next level go through launchGame, which
 * starts Tutorial with request 1 or PlayGame with request 0. onActivityResult chains a finished
 * tutorial into the game and turns a game result into a stored score and the completion screen.
 * Board states are saved and status bitmaps recycled in onPause, then restored and decoded again
 * in onResume.
 */
package com.BradeDex.PrismLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class PrePostGame extends Activity implements View.OnClickListener, PostGameListener, GameCallback {
	
	private BoardView preGameBoard;
	private BoardView completedBoard;
	
	private Puzzle puzzle;
	private Puzzle completedPuzzle;
	
	/**
	 * Set from the launch intent; when true, each game launch also starts a DownloadPuzzleTask for
	 * the puzzle's global id.
	 */
	private boolean fromOnline;
	private boolean allLevelsUnlocked;
	private boolean weakSauceMode;
	
	private String userName;
	
	private Bundle boardState;
	private Bundle completedBoardState;
	
	/**
	 * True while the pre-game layout is shown. It decides what onResume rebuilds, what Back does
	 * and whether onPuzzleFinished replays the board.
	 */
	private boolean showingPreGame;
	
	private RelativeLayout preGameLayout;
	private RelativeLayout completeLayout;
	
	private Button previousButton;
	private Button nextButton;
	private Button playButton;
	private Button replayButton;
	private Button menuButton;
	private Button nextLevelButton;
	
	private TextView levelNameView;
	private TextView titleView;
	
	private TextView timeView;
	private TextView piecesView;
	private TextView bonusView;
	
	private TextView topTimeView;
	private TextView topPiecesView;
	private TextView topBonusView;
	private TextView topNameView;
	
	private RatingView puzzleRating;
	private RatingView playerRating;
	
	private ImageView preGameStatusIcon;
	private ImageView postGameStatusIcon;
	
	private Bitmap finishedIcon;
	private Bitmap topPlayerIcon;
	private Bitmap attemptedIcon;
	private Bitmap lockIcon;
	
	private void updatePreGameView() {
		
		// Global ids 1 to 50 are the built-in levels, ten per world, named world-level; e.g. id 23
		// gives (22 / 10 + 1)-(22 % 10 + 1) = 3-3, and id 30 gives 3-10. Previous is off on a
		// world's first level (id % 10 == 1) and Next on its last (id % 10 == 0), so stepping
		// never crosses a world. Ids of -1 or above 50 show as Custom with both buttons off.
		if (puzzle.globalId <= 50 && puzzle.globalId != -1) {
			previousButton.setEnabled(!(puzzle.globalId % 10 == 1));
			nextButton.setEnabled(!(puzzle.globalId % 10 == 0));
			levelNameView.setText(((puzzle.globalId - 1) / 10 + 1) + "-" + ((puzzle.globalId - 1) % 10 + 1));
			
		} else {
			previousButton.setEnabled(false);
			nextButton.setEnabled(false);
			levelNameView.setText("Custom");
		}
		
		preGameBoard.loadLevel(puzzle.puzzleData);
		titleView.setText(puzzle.title);
		
		// set the completion status icon
		if (puzzle.globalScore != null && puzzle.globalScore.playerName != null &&
				(puzzle.globalScore.playerName.equals(userName) || puzzle.globalScore.playerName.equals(""))) {
			// The top-player icon wins when the global score holder is this user or has an empty
			// name. Otherwise finished beats attempted, and a puzzle that is neither shows no
			// icon.
			preGameStatusIcon.setImageBitmap(topPlayerIcon);
		} else if (puzzle.finished) {
			preGameStatusIcon.setImageBitmap(finishedIcon);
		} else if (puzzle.attempted) {
			preGameStatusIcon.setImageBitmap(attemptedIcon);
		} else {
			preGameStatusIcon.setImageBitmap(null);
		}
		
		// set the global top score
		String timeText = null;
		// -1 marks a value with no global score; the texts below show "--" for it.
		int timeSeconds = -1;
		int tools = -1;
		int bonusScore = -1;
		int minutes = -1;
		int seconds = -1;
		String name = null;
		if (puzzle.globalScore != null) {
			timeSeconds = puzzle.globalScore.penalty;
			// penalty is read as seconds, e.g. 75 gives 1 and 15, shown as 01:15. Zero or less
			// leaves timeText null, which shows as --:--.
			if (timeSeconds > 0) {
				minutes = (timeSeconds / 60);
				seconds = (timeSeconds % 60);
				timeText = "" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
			}
			tools = puzzle.globalScore.cost;
			bonusScore = puzzle.globalScore.bonus;
			name = puzzle.globalScore.playerName;
		}
		((TextView) preGameLayout.findViewById(R.id.top_time)).setText("Time: " + (timeText == null ? "--:--" : timeText));
		((TextView) preGameLayout.findViewById(R.id.top_pieces)).setText("Tools: " + (tools == -1 ? "--" : tools));
		((TextView) preGameLayout.findViewById(R.id.top_bonus)).setText("Bonus: " + (bonusScore == -1 ? "--" : bonusScore));
		((TextView) preGameLayout.findViewById(R.id.top_name)).setText(name == null ? "" : (name.equals("") ? "You!" : name));
		
		// An averageRating of -1.0f means no average is known, so the player's own rating is shown
		// instead, rounded to the nearest whole value.
		puzzleRating.setRating(puzzle.averageRating == -1.0f ? Math.round(puzzle.userRating) : Math.round(puzzle.averageRating));
	}
	
	/**
	 * Saves last_played, then starts Tutorial (request 1) when this puzzle has one and
	 * tutorialAllowed is true. Otherwise it starts PlayGame (request 0) with the puzzle as a
	 * string. Both results return to onActivityResult. A null puzzle does nothing.
	 */
	private void launchGame(Puzzle puzzle, boolean tutorialAllowed) {

		if (puzzle == null) return;
		
		if (puzzle.globalId <= 100) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// Stored negated when play starts, e.g. -23 for id 23; onActivityResult writes +23
			// after a completed game, so the sign tells whether the last launched puzzle was
			// completed. Only ids up to 100 are recorded.
			editor.putInt("last_played", -(int) puzzle.globalId);
			editor.commit();
		}
		
		if (Tutorial.hasPuzzle(this.puzzle.globalId) && tutorialAllowed) {
			Bundle tutorialBundle = new Bundle();
			tutorialBundle.putLong("Tutorial_puzzle_id", this.puzzle.globalId);
			Intent tutorialIntent = new Intent(PrePostGame.this, Tutorial.class);
			tutorialIntent.putExtras(tutorialBundle);
			startActivityForResult(tutorialIntent, 1);
		} else {
			if (fromOnline)
				new DownloadPuzzleTask(puzzle.globalId).execute((Void) null);
			// Only a never attempted puzzle is marked; attempted then stays set.
			if (!puzzle.attempted)
				new PuzzleStore(this).markAttempted(puzzle.localId);
			Bundle nextLevelBundle = new Bundle();
			nextLevelBundle.putString("PlayGame_puzzle", puzzle.toString());
			Intent gameIntent = new Intent(PrePostGame.this, PlayGame.class);
			gameIntent.putExtras(nextLevelBundle);
			startActivityForResult(gameIntent, 0);
		}
	}
	
	/**
	 * Formats seconds as zero-padded mm:ss, e.g. 605 gives 10:05. Minutes are not wrapped into
	 * hours, so 3725 gives 62:05, and 0 or less gives --:--.
	 */
	private static String formatTime(int time) {
		String timeText;
		
		if (time <= 0) {
			timeText = "--:--";
		} else {
			int minutes = time / 60;
			int seconds = time % 60;
			timeText = "";
			timeText += minutes < 10 ? "0" : "";
			timeText += minutes;
			timeText += ":";
			timeText += seconds < 10 ? "0" : "";
			timeText += seconds;
		}
		
		return timeText;
	}
	
	/**
	 * Fills both score columns, sets the icon, starts the replay on completedBoard and switches to
	 * the completion layout. A null local or global score leaves that column's views as they were.
	 */
	private void updateCompletionView() {
		
		if (puzzle.localScore != null) {
			timeView.setText(formatTime(puzzle.localScore.penalty));
			piecesView.setText("" + puzzle.localScore.cost);
			bonusView.setText("" + puzzle.localScore.bonus);
		}
		
		if (puzzle.globalScore != null) {
			topTimeView.setText(formatTime(puzzle.globalScore.penalty));
			topPiecesView.setText("" + puzzle.globalScore.cost);
			topBonusView.setText("" + puzzle.globalScore.bonus);
			// As in updatePreGameView, a score without a player name shows no name.
			topNameView.setText(puzzle.globalScore.playerName == null ? "" : (puzzle.globalScore.playerName.equals("") ? "You!" : puzzle.globalScore.playerName));
		}
		
		// set the completion status icon
		if (puzzle.globalScore != null && puzzle.globalScore.playerName != null &&
				(puzzle.globalScore.playerName.equals(userName) || puzzle.globalScore.playerName.equals(""))) {
			postGameStatusIcon.setImageBitmap(topPlayerIcon);
		} else if (puzzle.finished) {
			postGameStatusIcon.setImageBitmap(finishedIcon);
		} else if (puzzle.attempted) {
			postGameStatusIcon.setImageBitmap(attemptedIcon);
		} else {
			postGameStatusIcon.setImageBitmap(null);
		}
		
		// onPuzzleFinished resets and restarts this replay each time it ends, so it loops while
		// this layout is shown.
		completedBoard.startSolving();
		// Only built in levels 1 to 49 have a next level; 50 is the last, and -1 is a custom puzzle.
		if (puzzle.globalId < 50 && puzzle.globalId != -1)
			nextLevelButton.setEnabled(true);
		else
			nextLevelButton.setEnabled(false);
		
		showingPreGame = false;
		preGameLayout.setVisibility(View.GONE);
		completeLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * attemptedIcon stands for all four bitmaps: onPause recycles and clears it, so the next call
	 * decodes the whole set again. The lock icon keeps an alpha channel (ARGB_8888), while the
	 * status icons use RGB_565.
	 */
	private void loadStatusIcons() {
		
		if (attemptedIcon == null) {
			attemptedIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_attempted, Bitmap.Config.RGB_565, null, null);
			finishedIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_finished, Bitmap.Config.RGB_565, null, null);
			topPlayerIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_top_player, Bitmap.Config.RGB_565, null, null);
			lockIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.lock, Bitmap.Config.ARGB_8888, null, null);
		}
	}
	
	/**
	 * Maps the tutorials preference, stored as a string: 0 never, 1 only while the puzzle was
	 * never attempted, 2 only until it is finished, and 3 or any other number always. A value that
	 * is not a number makes parseInt throw.
	 */
	private boolean shouldShowTutorial() {
		boolean tutorialAllowed;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String tutorialSetting = settings.getString("tutorials", "1");
		switch(Integer.parseInt(tutorialSetting)) {
		case 0:
			tutorialAllowed = false;
			break;
		case 1:
			tutorialAllowed = !puzzle.attempted;
			break;
		case 2:
			tutorialAllowed = !puzzle.finished;
			break;
		case 3:
			tutorialAllowed = true;
			break;
		default:
			tutorialAllowed = true;
		}
		
		return tutorialAllowed;
	}
	
	@Override
	public final void setRating(int value) {
		// Stores the rating, then reloads the puzzle so the in-memory copy matches what the store
		// now holds.
		PuzzleStore db = new PuzzleStore(this);
		db.setLocalRating(puzzle.localId, value);
		puzzle = db.getPuzzle(puzzle.localId);
	}
	
	@Override
	public final void onPuzzleFinished(GameResult gameResult, FpsSample fpsSample) {
		// Only completedBoard has this listener; while the pre-game screen is up the finished
		// replay is left alone.
		if (!showingPreGame) {
			completedBoard.resetSolve();
			completedBoard.startSolving();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled tutorial or game. On the pre-game screen the puzzle is marked attempted in
		// memory, matching what launchGame stored, so the next updatePreGameView shows the
		// attempted state. On the completion screen the puzzle is reloaded from the store by the
		// completed puzzle's id.
		if (resultCode != RESULT_OK) {
			
			if (showingPreGame) {
				puzzle.attempted = true;
				
			} else if (completedPuzzle != null) {
				PuzzleStore db = new PuzzleStore(this);
				puzzle = db.getPuzzle(completedPuzzle.localId);
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Bundle returnBundle = data != null ? data.getExtras() : null;
			
			switch (requestCode) {
			case 1:
				// The tutorial ended normally, so the game starts with tutorials suppressed for
				// this launch.
				launchGame(puzzle, false);
				break;
			case 0:
				
				if (puzzle.globalId <= 100) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("last_played", (int) puzzle.globalId);
					editor.commit();
				}
				
				// PlayGame put the solved puzzle and bonus tiles under these keys. The completed
				// board is loaded from them, and completedBoardState now holds this run for
				// onPause and onSaveInstanceState.
				completedPuzzle = Puzzle.fromString(returnBundle.getString("PrePostGame_completed_puzzle"));
				completedBoard.loadLevel(completedPuzzle.puzzleData);
				completedBoard.setBonusTiles(returnBundle.getBooleanArray("PrePostGame_bonus_tiles"));
				completedBoardState = completedBoard.saveState();
				completedBoard.restoreState(completedBoardState);
				
				loadStatusIcons();
				
				PuzzleStore db = new PuzzleStore(PrePostGame.this);
				puzzle.localScore = completedPuzzle.localScore;
				playerRating.setRating(Math.round(puzzle.userRating));
				// The score is stored first, then the puzzle is reloaded so flags such as finished
				// reflect it. localScore is set again afterwards so the view shows this run's
				// score whatever the store returns for it.
				db.setLocalScore(puzzle.localId, puzzle.localScore);
				puzzle = db.getPuzzle(puzzle.localId);
				puzzle.localScore = completedPuzzle.localScore;
				updateCompletionView();
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (!settings.getBoolean("main_levels_completed", false)) {
					// Runs once: when every main level id 1 to 50 has a saved score, the flag is
					// set and the Tutorial with puzzle id 0 opens with request 2, whose result
					// falls to the default branch.
					long[] ids = new long[50];
					for (int i = 0; i < ids.length; i++)
						ids[i] = i + 1;
					if (db.allScoresSaved(ids)) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("main_levels_completed", true);
						editor.commit();
						
						Bundle secretBundle = new Bundle();
						secretBundle.putLong("Tutorial_puzzle_id", 0);
						Intent secretIntent = new Intent(PrePostGame.this, Tutorial.class);
						secretIntent.putExtras(secretBundle);
						startActivityForResult(secretIntent, 2);
					}
				}
				
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == previousButton) {
			// Same rule as the button states: no stepping back from a world's first level or
			// forward past its tenth.
			if (puzzle.globalId % 10 != 1) {
				PuzzleStore db = new PuzzleStore(this);
				puzzle = db.getPuzzle(db.findIdByGlobalId(puzzle.globalId - 1));
				updatePreGameView();
			}
		} else if (v == nextButton) {
			if (puzzle.globalId % 10 != 0) {
				PuzzleStore db = new PuzzleStore(this);
				puzzle = db.getPuzzle(db.findIdByGlobalId(puzzle.globalId + 1));
				updatePreGameView();
			}
		} else if (v == playButton) {
			launchGame(puzzle, shouldShowTutorial());
		} else if (v == replayButton) {
			launchGame(puzzle, false);
		} else if (v == nextLevelButton) {
			PuzzleStore db = new PuzzleStore(this);
			long nextId = puzzle.globalId + 1;
			// entering a new world: check the scores of the previous 10 puzzles first
			if ((nextId - 1) % 10 <= 0 && !allLevelsUnlocked) {
				long[] ids = new long[10];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = db.findIdByGlobalId(nextId - (i + 1));
				}
				if (!db.allScoresSaved(ids) && (!weakSauceMode || db.getPuzzleIdsWithScores(ids).size() < 5)) {
					showDialog(0);
				} else {
					puzzle = db.getPuzzle(db.findIdByGlobalId(nextId));
					launchGame(puzzle, shouldShowTutorial());
				}
			} else {
				puzzle = db.getPuzzle(db.findIdByGlobalId(nextId));
				launchGame(puzzle, shouldShowTutorial());
			}
		} else if (v == menuButton) {
			// Back to the pre-game screen for the same puzzle, as Back does in onKeyDown.
			showingPreGame = true;
			completeLayout.setVisibility(View.GONE);
			preGameLayout.setVisibility(View.VISIBLE);
			updatePreGameView();
		} else if (v == playerRating) {
			Toast.makeText(PrePostGame.this, "Rated: " + playerRating.getRating(), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.pre_post_game);
		
		super.onCreate(savedInstanceState);
		
		Bundle startupBundle = getIntent().getExtras();
		// finish() does not return, so the check ends onCreate itself.
		if (startupBundle == null || !startupBundle.containsKey("PrePostGame_puzzle")) {
			Toast.makeText(this, "An error occurred which shouldn't have. No puzzle found.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		puzzle = Puzzle.fromString(startupBundle.getString("PrePostGame_puzzle"));
		fromOnline = startupBundle.getBoolean("PrePostGame_from_online", false);
		
		preGameLayout = (RelativeLayout) findViewById(R.id.level);
		completeLayout = (RelativeLayout) findViewById(R.id.level_complete);
		
		previousButton = (Button) findViewById(R.id.previous);
		nextButton = (Button) findViewById(R.id.next);
		playButton = (Button) findViewById(R.id.play);
		preGameBoard = (BoardView) findViewById(R.id.board);
		levelNameView = (TextView) findViewById(R.id.level_name);
		titleView = (TextView) findViewById(R.id.title);
		puzzleRating = (RatingView) findViewById(R.id.puzzle_rating);
		preGameStatusIcon = (ImageView) findViewById(R.id.pre_game_completion_status);
		
		replayButton = (Button) completeLayout.findViewById(R.id.replay);
		menuButton = (Button) completeLayout.findViewById(R.id.menu);
		nextLevelButton = (Button) completeLayout.findViewById(R.id.next_level);
		playerRating = (RatingView) completeLayout.findViewById(R.id.player_rating);
		timeView = (TextView) completeLayout.findViewById(R.id.time);
		piecesView = (TextView) completeLayout.findViewById(R.id.pieces);
		bonusView = (TextView) completeLayout.findViewById(R.id.bonus);
		completedBoard = (BoardView) completeLayout.findViewById(R.id.board_complete);
		topTimeView = (TextView) completeLayout.findViewById(R.id.top_time);
		topPiecesView = (TextView) completeLayout.findViewById(R.id.top_pieces);
		topBonusView = (TextView) completeLayout.findViewById(R.id.top_bonus);
		topNameView = (TextView) completeLayout.findViewById(R.id.top_name);
		postGameStatusIcon = (ImageView) completeLayout.findViewById(R.id.post_game_completion_status);
		
		// Both boards only display; the completed one replays and reports each finished run to
		// onPuzzleFinished.
		preGameBoard.disableInput();
		completedBoard.disableInput();
		
		preGameBoard.setShowFps(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fps", false));
		completedBoard.setShowFps(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fps", false));
		
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		replayButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		nextLevelButton.setOnClickListener(this);
		playerRating.setOnClickListener(this);
		
		completedBoard.setSolvedListener(this);
		
		playerRating.setOnRatingListener(this);
		playerRating.enableInput();
		
		// An empty name stands in when none is validated; the views already treat an empty score
		// name as the user's.
		userName = Settings.getValidatedUsername(this);
		if (userName == null)
			userName = "";
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		allLevelsUnlocked = settings.getBoolean("all_levels", false);
		weakSauceMode = settings.getBoolean("weak_sauce", false);
		
		// A fresh start shows the pre-game screen; onRestoreInstanceState may set this again from
		// the saved flag.
		showingPreGame = true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 0 is the locked-world notice shown from onClick; it takes lockIcon when first
		// built.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case 0:
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.icon_notification, null);
			TextView tv = (TextView) layout.findViewById(R.id.text);
			tv.setText(R.string.locked_stage);
			ImageView iv = (ImageView) layout.findViewById(R.id.icon);
			iv.setImageBitmap(lockIcon);
			
			dialog = builder.setView(layout)
				.setPositiveButton("Ok", null)
				.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// if we're showing the pre-game screen, the back key should exit the activity
			// otherwise it should show the pre-game screen.
			if (showingPreGame) {
				setResult(RESULT_OK);
				finish();
			} else {
				showingPreGame = true;
				completeLayout.setVisibility(View.GONE);
				preGameLayout.setVisibility(View.VISIBLE);
				updatePreGameView();
			}
			consumed = true;
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving frees the bitmaps that every board shares, so it is done here, before the next
		// screen (PlayGame) loads its board, and not after that screen is showing.
		boardState = preGameBoard.saveState();
		completedBoardState = completedBoard.saveState();
		
		// dereference any existing status icons (completion status etc.)
		preGameStatusIcon.setImageBitmap(null);
		postGameStatusIcon.setImageBitmap(null);
		
		// finishedIcon stands for the three status icons, which are recycled only after the image
		// views above have let go of them; lockIcon is left in place.
		if (finishedIcon != null) {
			finishedIcon.recycle();
			finishedIcon = null;
			attemptedIcon.recycle();
			attemptedIcon = null;
			topPlayerIcon.recycle();
			topPlayerIcon = null;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			boardState = savedInstanceState.getBundle("PrePostGame_board_view");
			completedBoardState = savedInstanceState.getBundle("PrePostGame_completed_board_view");
			// Defaults to the pre-game screen when the flag is absent. The puzzle is rebuilt from
			// its string, and the completed puzzle only if one was saved.
			showingPreGame = savedInstanceState.getBoolean("PrePostGame_showing_pre_game", true);
			String puzzleCompleteString = savedInstanceState.getString("PrePostGame_completed_puzzle");
			if (puzzleCompleteString != null)
				completedPuzzle = Puzzle.fromString(puzzleCompleteString);
			puzzle = Puzzle.fromString(savedInstanceState.getString("PrePostGame_puzzle"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Icons are decoded before either view update below, since both set them on the image
		// views.
		loadStatusIcons();
		
		// These states come from onPause, onActivityResult or onRestoreInstanceState.
		preGameBoard.restoreState(boardState);
		completedBoard.restoreState(completedBoardState);
		
		if (showingPreGame) {
			// on resume: update the layout to reflect the current puzzle
			preGameLayout.setVisibility(View.VISIBLE);
			completeLayout.setVisibility(View.GONE);
			updatePreGameView();
		} else {
			updateCompletionView();
			completedBoard.startSolving();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The board states written here are the ones captured in onPause or onActivityResult, not
		// read from the boards now.
		outState.putBundle("PrePostGame_board_view", boardState);
		outState.putBundle("PrePostGame_completed_board_view", completedBoardState);
		outState.putBoolean("PrePostGame_showing_pre_game", showingPreGame);
		
		if (completedPuzzle != null) {
			outState.putString("PrePostGame_completed_puzzle", completedPuzzle.toString());
		}
		
		// Rebuilt with Puzzle.fromString in onRestoreInstanceState.
		outState.putString("PrePostGame_puzzle", puzzle.toString());
	}
}
