/*
 * Runs one puzzle: it loads the puzzle string passed in the intent into the board and tools views,
 * lets the player pick tools and fire, and reports the outcome. A failed solve may show a hint
 * dialog. A successful one adds a first-try bonus, packs the solved board, tools, score and bonus
 * tiles into the result intent, and finishes. Board and tools state go into the saved-instance
 * bundle and are put back in onResume. The fail icon is decoded in onResume and recycled in
 * onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PlayGame extends Activity implements View.OnClickListener, OnPuzzleFinishedListener, GameCallback {

	private BoardView boardView;
	private ToolsView toolsView;
	
	private Button fireButton;
	private Button resetButton;
	
	private Bundle puzzleBundle;
	private Bundle toolsBundle;
	
	boolean showFailHints;
	
	private Puzzle puzzle;
	
	private Bitmap failIcon;
	
	@Override
	public final void onPuzzleFinished(GameResult gameResult, FpsSample fpsSample) {
		// A null result is a failed solve; the board stays as it is so the player can edit and
		// fire again.
		if (gameResult == null) {
			if (showFailHints) showDialog(0);
		} else {
			// store a performance sample
			if (fpsSample != null) {
				PerformanceStats stats = new PerformanceStats(getApplicationContext());
				stats.recordSample(fpsSample);
			}
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			
			puzzle.puzzleData = boardView.getConfiguration();
			puzzle.tools = toolsView.serializeTools();
			puzzle.localScore = gameResult;
			// First-try bonus: a puzzle never attempted gets 1000, one attempted but never
			// finished gets 500, and a finished one gets none; e.g. a run bonus of 200 on a new
			// puzzle returns 1200. launchGame in PrePostGame marks the puzzle attempted only in
			// the store, by id, so a first play still arrives here with attempted false.
			if (!puzzle.attempted) puzzle.localScore.bonus += 1000;
			else if (!puzzle.finished) puzzle.localScore.bonus +=500;
			// PrePostGame reads this key and the bonus-tiles key back in onActivityResult for
			// request code 0.
			bundle.putString("PrePostGame_completed_puzzle", puzzle.toString());
			boolean[] bonusTiles = boardView.getBonusTiles();
			if (bonusTiles != null) {
				bundle.putBooleanArray("PrePostGame_bonus_tiles", bonusTiles);
			}
			
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public final void onTileSelected(GameDevice selectedTool) {
		boardView.setTool(selectedTool);
	}
	
	@Override
	public void onClick(View v) {
		if (v == fireButton) {
			// Ignored while a solve is already running, so repeated taps do not restart it.
			if (!boardView.isSolving())
				boardView.startSolving();
		} else if (v == resetButton) {
			boardView.resetSolve();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.play);
		
		boardView = (BoardView) findViewById(R.id.board);
		toolsView = (ToolsView) findViewById(R.id.tools);
		resetButton = (Button) findViewById(R.id.button_1);
		fireButton = (Button) findViewById(R.id.button_2);
		
		resetButton.setText("Reset");
		fireButton.setText("Fire!");
		
		Bundle savedBundle = getIntent().getExtras();
		// finish() does not return, so each check ends onCreate itself.
		if (savedBundle == null) {
			Toast.makeText(this, "Ooops, no level information was given.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// A null from Puzzle.fromString is treated as unreadable level data.
		puzzle = Puzzle.fromString(savedBundle.getString("PlayGame_puzzle"));
		if (puzzle == null) {
			Toast.makeText(this, "Ooops, bad level information was given.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		boardView.loadLevel(puzzle.puzzleData);	
		boardView.captureLocked();
		boardView.disableEdgeEdit();
		boardView.setSolvedListener(this);
		boardView.resetSolveTimer();
		
		boardView.setShowFps(settings.getBoolean("fps", false));
		boardView.setVibrate(settings.getBoolean("vibrate", true));
		
		if (settings.getBoolean("bonus_tiles", false)) {
			boardView.randomizeBonusTiles(20);
		}
		
		toolsView.loadTools(puzzle.tools);
		toolsView.setListener(this);
		toolsView.setShowFps(settings.getBoolean("fps", false));
		
		fireButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		
		// Read once per creation; onPuzzleFinished checks it on each failed solve.
		showFailHints = settings.getBoolean("show_fail", true);

	}
	
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			// A managed dialog is built once and reused. The icon is not set here but in
			// onPrepareDialog, which runs before each showing, so the dialog gets whatever bitmap
			// failIcon holds at that time.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    LayoutInflater inflater = getLayoutInflater();
		    View layout = inflater.inflate(R.layout.icon_notification, null);
		    TextView tv = (TextView) layout.findViewById(R.id.text);
		    tv.setText("EPIC FAIL!\n\nTo clear the entire board press \"Reset\", or to change what " +
					"you have just touch anywhere on the game board to continue solving.\n\n" +
					"Click \"Don't Show\" to stop showing this notification.");
			
			builder.setView(layout)
				.setPositiveButton("Ok", null)
				.setNegativeButton("Don't Show", new FailDialogListener(this, this));
			dialog = builder.create();
			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The fail dialog may still show the icon after a pause, so it is freed only here.
    	if (failIcon != null) {
    		failIcon.recycle();
    		failIcon = null;
    	}
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Android builds a managed dialog's views before this call, Robolectric's showDialog does
    	// not; without them the icon's view is not found.
    	dialog.create();
    	switch(id) {
    	case 0:
    		((ImageView) dialog.findViewById(R.id.icon)).setImageBitmap(failIcon);
    		break;
    	default:
    		super.onPrepareDialog(id, dialog);
    	}
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			// onRestoreInstanceState runs before onResume, so these bundles are only kept here and
			// onResume hands them to the board and tools views.
			puzzleBundle = savedInstanceState.getBundle("puzzle_bundle");
			toolsBundle = savedInstanceState.getBundle("tools_bundle");
		}
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// On a first start both bundles are still null.
		boardView.restoreState(puzzleBundle);
		toolsView.restoreState(toolsBundle);
		
		if (failIcon == null)
			failIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.icon_fail, Bitmap.Config.ARGB_8888, null, null);
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Kept in the fields as well, so a later onResume without a restore puts the same state
		// back.
		puzzleBundle = boardView.saveState();
		toolsBundle = toolsView.saveState();
		
		outState.putBundle("puzzle_bundle", puzzleBundle);
		outState.putBundle("tools_bundle", toolsBundle);
	}
}
