package com.BradeDex.PrismLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayGameTest {
	/**
	 * Events come from MotionEvent's pool, so each is recycled once dispatched. Both timestamps
	 * are "now", so every event reads as a new gesture.
	 */
	static void touch(View v, int action, float[] p) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, p[0], p[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float[] p) {
		touch(v, MotionEvent.ACTION_DOWN, p);
		touch(v, MotionEvent.ACTION_UP, p);
	}

	/** Centre of inner cell (row, col) of the 7x7 board, a square centred in the view. */
	static float[] cell(View board, int row, int col) {
		int w = board.getWidth(), h = board.getHeight(), side = Math.min(w, h);
		int cw = (side - 8) / 7, r = row + 1, c = col + 1;
		return new float[] { (w - side) / 2f + c + cw * (c - 0.5f), (h - side) / 2f + r + cw * (r - 0.5f) };
	}

	/** A point of the direction control for sector 0 (north) to 7 (north-west); -1 is the centre. */
	static float[] facing(View board, int sector) {
		float d = sector < 0 ? 0 : Math.min(board.getWidth(), board.getHeight()) / 4f;
		double a = Math.toRadians(sector * 45);
		return new float[] { board.getWidth() / 2f + (float) (d * Math.sin(a)), board.getHeight() / 2f - (float) (d * Math.cos(a)) };
	}

	/** Control mode "0": touch the cell, then the direction (or the centre to remove). */
	static void place(View board, int row, int col, int sector) {
		tap(board, cell(board, row, col));
		tap(board, facing(board, sector));
	}

	/** Touches slot 0..5 of the tool bin page (2 columns), or 6 for the down arrow. */
	static void pickTool(View tools, int slot) {
		int w = tools.getWidth(), h = tools.getHeight(), excess = (h - 6) * 2 / 5 - (w - 3);
		int cw = excess > 0 ? (w - 3) / 2 : (h - 6) / 5;
		float x = excess > 0 ? 0 : -excess / 2, y = excess > 0 ? excess * 5 / 4 : 0;
		// Tool rows start one cell below the top. The down arrow sits in the bottom row, centred
		// across both columns.
		tap(tools, slot == 6 ? new float[] { x + cw, h - y - 1 - cw / 2f }
				: new float[] { x + 1 + (slot % 2) * (cw + 1) + cw / 2f, y + 2 + (slot / 2 + 1) * (cw + 1) + cw / 2f });
	}

	static ActivityController<PlayGame> play(Puzzle puzzle) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGame.class)
				.putExtra("PlayGame_puzzle", puzzle.toString());
		// setup() runs the activity through to resumed and visible, so the board and bin have the
		// sizes the touch helpers read.
		return Robolectric.buildActivity(PlayGame.class, intent).setup();
	}

	static PlayGame start(Puzzle puzzle) {
		return play(puzzle).get();
	}

	/** A puzzle on a 7x7 level given as "rc" + piece code, e.g. "30l27"; other cells are empty. */
	static PlayGame start(String tools, String... pieces) {
		// Unlisted cells stay "n0?". Row and column are single digits, so only 0..6 fit. The cell
		// index is row * 7 + col.
		String[] cells = new String[49];
		Arrays.fill(cells, "n0?");
		for (String p : pieces)
			cells[(p.charAt(0) - '0') * 7 + p.charAt(1) - '0'] = p.substring(2);
		Puzzle puzzle = new Puzzle();
		// Same layout as stored levels: "77;" then 49 cells, each followed by ";".
		puzzle.puzzleData = "77;" + String.join(";", cells) + ";";
		puzzle.tools = tools;
		return start(puzzle);
	}

	static Puzzle levelOne() {
		PuzzleStore store = new PuzzleStore(RuntimeEnvironment.getApplication());
		assertTrue(store.populateStaticPuzzles());
		return store.getPuzzle(store.findIdByGlobalId(1));
	}

	static PlayGame startLevelOne() {
		return start(levelOne());
	}

	static BoardView board(PlayGame game) {
		return (BoardView) game.findViewById(R.id.board);
	}

	/** Presses "Fire!", draws the board until the beams stop, then waits out the win check. */
	static void fire(PlayGame game) {
		game.findViewById(R.id.button_2).performClick();
		BoardView board = board(game);
		Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
		// Each draw advances the beams. The cap stops a hang if they never settle, and the assert
		// then fails.
		for (int i = 0; i < 1000 && board.isSolving(); i++)
			board.draw(canvas);
		assertFalse(board.isSolving());
		// The win or fail check runs on the main looper after the beams stop, so it needs time to
		// pass.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	/** Places level one's two mirrors right with the picked mirror, fires, and returns the puzzle handed back. */
	static Puzzle winLevelOne(PlayGame game) {
		// Sector 1 faces north-east; these are the cells and facing of the "m1?" tiles asserted
		// below.
		place(board(game), 3, 1, 1);
		place(board(game), 2, 1, 1);
		fire(game);
		assertTrue(game.isFinishing());
		return Puzzle.fromString(shadowOf(game).getResultIntent().getStringExtra("PrePostGame_completed_puzzle"));
	}

	@Test
	public void solvesLevelOne() {
		PlayGame game = startLevelOne();
		pickTool(game.findViewById(R.id.tools), 0);
		Puzzle done = winLevelOne(game);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		assertEquals(2, done.localScore.cost);
		assertEquals(1000, done.localScore.bonus);
		assertTrue(done.puzzleData.contains("g37;m1?;"));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(game).getInt("PerformanceData_games_played", 0));
	}

	/** Level one with every cell a bonus tile, won after the given number of failed fires. */
	private static int bonusAfterFailedFires(int fails) {
		PlayGame game = startLevelOne();
		BoardView board = board(game);
		// Every tile is set as a bonus so the result does not depend on a random layout. The array
		// is replaced using the board's own row and column count.
		for (boolean[] row : board.bonusTiles = new boolean[board.rows][board.cols])
			Arrays.fill(row, true);
		pickTool(game.findViewById(R.id.tools), 0);
		for (int i = 0; i < fails; i++) {
			// Facing north, the beam misses the goal, so this fire fails.
			place(board, 3, 1, 0);
			fire(game);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After a failed fire, a touch is needed before the board accepts placing again.
			tap(board, cell(board, 0, 0)); // touched to go on
		}
		return winLevelOne(game).localScore.bonus;
	}

	@Test
	public void failedFiresAddNothingToTheBonus() {
		int firstFire = bonusAfterFailedFires(0);
		// Crossing bonus tiles adds to the 1000 of a plain win.
		assertTrue(firstFire > 1000);
		assertEquals(firstFire, bonusAfterFailedFires(2));
	}

	@Test
	public void failShowsDialogUntilDontShow() {
		// The controller is kept so the activity can be paused and resumed while the dialog shows.
		ActivityController<PlayGame> controller = play(levelOne());
		PlayGame game = controller.get();
		pickTool(game.findViewById(R.id.tools), 0);
		place(board(game), 3, 1, 0);
		fire(game);
		assertFalse(game.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().startsWith("EPIC FAIL"));
		// A pause while it shows leaves its icon drawable.
		controller.pause().resume();
		assertFalse(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.icon)).getDrawable()).getBitmap().isRecycled());
		// The negative button is "don't show again". The second failed fire must then show nothing
		// and store show_fail as false.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		fire(game);
		assertFalse(dialog.isShowing());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean("show_fail", true));
	}

	@Test
	public void toolBinPagesAndBoardKeepsItsRules() {
		PlayGame game = start("m0?;p0?;f04;b0?;o0?;s0?;a0?;", "30l27", "36g27");
		BoardView board = board(game);
		// Snapshot used to check that rejected moves change nothing.
		String level = board.getConfiguration();
		// A polarized mirror's slot is empty on page 2: paging there leaves nothing to place.
		pickTool(game.findViewById(R.id.tools), 4);
		pickTool(game.findViewById(R.id.tools), 6);
		place(board, 2, 2, 2);
		assertEquals(level, board.getConfiguration());
		// The seventh tool, a gate, is on page 2; it may face only the four straight ways.
		pickTool(game.findViewById(R.id.tools), 0);
		place(board, 2, 2, 1);
		assertEquals(level, board.getConfiguration());
		// Touching the fixed edge or the level's laser opens nothing.
		tap(board, cell(board, 0, 3));
		tap(board, cell(board, 3, 0));
		// The gate still lands on this later cell, so neither tap before left a cell selected.
		place(board, 2, 2, 2);
		assertTrue(board.tiles[3][3] instanceof GateDevice);
		assertEquals(Direction.EAST, board.tiles[3][3].getRotation());
		assertTrue(board.tiles[1][4] instanceof EmptyDevice);
		assertTrue(board.tiles[4][1] instanceof LaserPiece);
		place(board, 2, 2, -1); // released on the centre: removed
		assertTrue(board.tiles[3][3] instanceof EmptyDevice);
		place(board, 4, 4, 4);
		assertTrue(board.tiles[5][5] instanceof GateDevice);
		// button_1 puts back the level as first loaded.
		game.findViewById(R.id.button_1).performClick();
		assertEquals(level, board.getConfiguration());
	}

	@Test
	public void placingOverATeleporterOrARotatedWormholeKeepsTheOtherTiles() {
		PlayGame game = start("t0?;w0?;m0?;", "30l27", "36g27");
		BoardView board = board(game);
		View tools = game.findViewById(R.id.tools);
		// A mirror over the teleporter: the next teleporter leaves the mirror alone.
		pickTool(tools, 0);
		place(board, 2, 2, 0);
		// Slot 2 is the mirror, placed on the teleporter's own cell.
		pickTool(tools, 2);
		place(board, 2, 2, 1);
		pickTool(tools, 0);
		place(board, 4, 4, 0);
		assertTrue(board.tiles[3][3] instanceof MirrorPiece);
		assertTrue(board.tiles[5][5] instanceof TeleporterInDevice);
		// A wormhole turned on its own cell is still one wormhole: a second one keeps it.
		pickTool(tools, 1);
		place(board, 2, 4, 0);
		place(board, 2, 4, 2);
		place(board, 4, 2, 0);
		assertTrue(board.tiles[3][5] instanceof Wormhole);
		assertTrue(board.tiles[5][3] instanceof Wormhole);
	}

	@Test
	public void restoredBoardLoadsALevelOfAnotherSizeAndBonusTilesFitIt() {
		// A board with no locked tiles, as the screens before and after a game show.
		BoardView board = new BoardView(RuntimeEnvironment.getApplication(), null);
		board.loadLevel(levelOne().puzzleData);
		// A save and restore round trip first, so the size change below goes through restored
		// state.
		board.restoreState(board.saveState());
		// A 3x3 level: "33;" then nine cells.
		String small = "33;l27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g27;";
		assertTrue(board.loadLevel(small));
		assertEquals(small, board.getConfiguration());
		// Five cells of the 3x3 board are not corners: two are asked for, two are given.
		board.randomizeBonusTiles(2);
		assertEquals(2, bonusCount(board));
		// More than the 45 free cells of a 7x7 board gives all of them.
		board.loadLevel(levelOne().puzzleData);
		board.randomizeBonusTiles(50);
		assertEquals(45, bonusCount(board));
	}

	private static int bonusCount(BoardView board) {
		int count = 0;
		for (boolean bonus : board.getBonusTiles())
			count += bonus ? 1 : 0;
		return count;
	}

	private static void assertFinishedWith(String toast, Activity screen) {
		assertTrue(screen.isFinishing());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingOrBadPuzzleShowsAToastAndFinishes() {
		// finish() in onCreate goes straight on to onDestroy, as on Android.
		Intent bad = new Intent(RuntimeEnvironment.getApplication(), PlayGame.class).putExtra("PlayGame_puzzle", "junk");
		assertFinishedWith("Ooops, no level information was given.",
				Robolectric.buildActivity(PlayGame.class).create().get());
		assertFinishedWith("Ooops, bad level information was given.",
				Robolectric.buildActivity(PlayGame.class, bad).create().get());
		assertFinishedWith("An error occurred which shouldn't have. No puzzle found.",
				Robolectric.buildActivity(PrePostGame.class).create().get());
	}

	@Test
	public void oneTouchPlacingAndTouchAfterFireClearsBeams() {
		// commit() writes at once, so the game started next reads mode "1".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("control_mode", "1").commit();
		PlayGame game = start("m0?;", "30l27", "02g27", "36g24");
		BoardView board = board(game);
		pickTool(game.findViewById(R.id.tools), 0);
		// In one-touch mode, down on the cell, drag to the direction and lift places the piece;
		// sector 3 is south-east.
		touch(board, MotionEvent.ACTION_DOWN, cell(board, 3, 2));
		touch(board, MotionEvent.ACTION_MOVE, facing(board, 3));
		touch(board, MotionEvent.ACTION_UP, facing(board, 3));
		assertTrue(board.tiles[4][3] instanceof MirrorPiece);
		assertEquals(Direction.SOUTH_EAST, board.tiles[4][3].getRotation());
		fire(game);
		assertTrue(board.tiles[1][3].isPowered());
		// After a fire, the first touch clears the beams and places nothing. That is why tile
		// [2][2] stays empty.
		tap(board, cell(board, 1, 1));
		assertFalse(board.tiles[1][3].isPowered());
		assertTrue(board.tiles[2][2] instanceof EmptyDevice);
	}
}
