/*
 * Robolectric tests of the stage picker, the pre- and post-game screen and the tutorial, run on
 * the static puzzles loaded before each test with tutorials turned off. Progress is faked by
 * writing local scores and preferences straight into the store; screens are then built, driven by
 * clicks, and the intents they start are read back through the shadow activity. No game is
 * actually played: finishGame answers the PlayGame intent with a result built from that intent's
 * own puzzle, in the lifecycle order Android uses around onActivityResult. Levels run ten to a
 * stage, and last_played holds a level id, negative when the level was only attempted.
 */
package com.BradeDex.PrismLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StagesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PuzzleStore store = new PuzzleStore(ctx);

	@Before
	public void setUp() {
		assertTrue(store.populateStaticPuzzles());
		// Setting "0" shows no tutorial for any level, so Play starts PlayGame directly unless a
		// test changes this.
		prefs().edit().putString("tutorials", "0").commit();
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Cost is the tools used and penalty the seconds taken; 125 seconds is shown as 02:05 and 75
	 * as 01:15.
	 */
	private static GameResult score(int tools, int seconds, int bonus) {
		GameResult r = new GameResult();
		r.cost = tools;
		r.penalty = seconds;
		r.bonus = bonus;
		return r;
	}

	private void scoreLevels(int from, int to) {
		for (int id = from; id <= to; id++)
			store.setLocalScore(id, score(3, 60, 0));
	}

	/**
	 * Looks the id up under the activity's content view.
	 */
	private static String text(Activity a, int id) {
		return text(a.findViewById(android.R.id.content), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Resource id the ImageView's bitmap was decoded from, or 0 when its BitmapDrawable holds no
	 * bitmap.
	 */
	private static int iconRes(View icon) {
		Bitmap b = ((BitmapDrawable) ((ImageView) icon).getDrawable()).getBitmap();
		return b == null ? 0 : shadowOf(b).getCreatedFromResId();
	}

	private ActivityController<StagePicker> stagePicker() {
		return Robolectric.buildActivity(StagePicker.class, new Intent(ctx, StagePicker.class)).setup();
	}

	/** Whether the stage picker's button is open on stage index {@code stage}. */
	private boolean stageOpen(int stage) {
		// A fresh picker on each call reads scores and preferences as they are now; stage index 0
		// is Stage 1, so stageOpen(1) asks about Stage 2.
		StagePicker picker = stagePicker().get();
		for (int i = 0; i < stage; i++)
			picker.findViewById(R.id.next).performClick();
		return picker.findViewById(R.id.stage).isEnabled();
	}

	private ActivityController<PrePostGame> prePost(Puzzle puzzle) {
		Intent intent = new Intent(ctx, PrePostGame.class).putExtra("PrePostGame_puzzle", puzzle.toString());
		return Robolectric.buildActivity(PrePostGame.class, intent).setup();
	}

	/**
	 * Returns the intent the click started, or null when it started none, which the tests use to
	 * see that a click was refused.
	 */
	private static Intent clickStarts(Activity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Answers the PlayGame intent as PlayGame does after a win; Android pauses and stops meanwhile. */
	private static void finishGame(ActivityController<PrePostGame> c, Intent game, String solution, GameResult result,
			boolean[] bonusTiles) {
		// The completed puzzle keeps the game intent's puzzle and its ids, with only the board and
		// the score replaced.
		Puzzle played = Puzzle.fromString(game.getStringExtra("PlayGame_puzzle"));
		played.puzzleData = solution;
		played.localScore = result;
		Intent data = new Intent().putExtra("PrePostGame_completed_puzzle", played.toString())
				.putExtra("PrePostGame_bonus_tiles", bonusTiles);
		// Android stops and saves this screen while the game runs, then restarts it and delivers
		// the result before onResume; following that order means the result reaches a restored
		// screen that is not yet resumed.
		c.pause().stop().saveInstanceState(new Bundle()).restart();
		shadowOf(c.get()).receiveResult(game, Activity.RESULT_OK, data);
		c.resume();
	}

	// Level 1 with its two mirrors placed.
	private String solutionOfLevelOne() {
		// substring(3) drops the "77;" size prefix. Cells are stored row by row, so index row*7 +
		// col makes 15 and 22 the cells (2,1) and (3,1).
		String[] tiles = store.getPuzzle(1).puzzleData.substring(3).split(";");
		tiles[15] = tiles[22] = "m1?";
		return "77;" + String.join(";", tiles) + ";";
	}

	@Test
	public void stagePickerShowsStagesAndOpensTheFirstPuzzle() {
		StagePicker picker = stagePicker().get();
		View lock = picker.findViewById(R.id.lock);
		assertEquals("Stage 1", text(picker, R.id.stage));
		assertTrue(picker.findViewById(R.id.stage).isEnabled());
		assertEquals(View.GONE, lock.getVisibility());
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.previous).getVisibility());

		// On a fresh store Stage 2 is locked: its button is disabled and the animated lock shows a
		// dialog when touched.
		picker.findViewById(R.id.next).performClick();
		assertEquals("Stage 2", text(picker, R.id.stage));
		assertFalse(picker.findViewById(R.id.stage).isEnabled());
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertNotNull(lock.getAnimation());
		lock.performClick();
		Dialog locked = ShadowDialog.getLatestDialog();
		assertTrue(locked.isShowing());
		assertEquals(R.drawable.lock, iconRes(locked.findViewById(R.id.icon)));
		locked.dismiss();

		// Three more steps reach Stage 5, the last, where next hides just as previous does on
		// Stage 1; four steps back return to Stage 1.
		for (int i = 0; i < 3; i++)
			picker.findViewById(R.id.next).performClick();
		assertEquals("Stage 5", text(picker, R.id.stage));
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.next).getVisibility());
		for (int i = 0; i < 4; i++)
			picker.findViewById(R.id.previous).performClick();

		Intent started = clickStarts(picker, R.id.stage);
		assertEquals(PrePostGame.class.getName(), started.getComponent().getClassName());
		assertEquals(1, Puzzle.fromString(started.getStringExtra("PrePostGame_puzzle")).globalId);
	}

	@Test
	public void laterStageOpensOnlyOneOfThreeWays() {
		// Stage 2 opens only once all ten levels of stage 1, ids 1 to 10, are scored; nine are not
		// enough.
		scoreLevels(1, 9);
		assertFalse(stageOpen(1));
		scoreLevels(10, 10);
		assertTrue(stageOpen(1));
		// only the stage right before counts
		assertFalse(stageOpen(2));
		// With weak_sauce set, five scored levels of stage 2 (ids 11 to 15) open Stage 3 where
		// four did not, while Stage 4 stays shut because stage 3 has no scores.
		scoreLevels(11, 14);
		prefs().edit().putBoolean("weak_sauce", true).commit();
		assertFalse(stageOpen(2));
		scoreLevels(15, 15);
		assertTrue(stageOpen(2));
		assertFalse(stageOpen(3));
		// With weak_sauce cleared, all_levels alone opens Stage 5 although stages 3 and 4 are
		// unplayed.
		prefs().edit().putBoolean("weak_sauce", false).putBoolean("all_levels", true).commit();
		assertTrue(stageOpen(4));
	}

	@Test
	public void lastPlayedTextFollowsThePreference() {
		ActivityController<StagePicker> c = stagePicker();
		assertEquals("", text(c.get(), R.id.last_played));
		// The sign tells attempted (negative) from completed, and the resume rereads it. At ten
		// levels a stage, 23 is Stage 3 Level 3 ((23-1)/10+1 = 3, (23-1)%10+1 = 3) and 41 is Stage
		// 5 Level 1.
		prefs().edit().putInt("last_played", -23).commit();
		c.pause().resume();
		assertEquals("You last attempted Stage 3 Level 3", text(c.get(), R.id.last_played));
		prefs().edit().putInt("last_played", 41).commit();
		c.pause().resume();
		assertEquals("You last completed Stage 5 Level 1", text(c.get(), R.id.last_played));
	}

	@Test
	public void importErrorDialogReimportsThePuzzles() {
		// The imported puzzles are lost (as a re-import whose inserts fail leaves them).
		android.database.sqlite.SQLiteDatabase db = new PuzzleDbHelper(ctx).getWritableDatabase();
		// With the table emptied the picker finds no puzzle to open, so its click starts nothing
		// and shows the error dialog; the positive button re-imports, after which level 1 opens.
		db.delete("puzzles", null, null);
		db.close();
		StagePicker picker = stagePicker().get();
		assertNull(clickStarts(picker, R.id.stage));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent started = clickStarts(picker, R.id.stage);
		assertEquals(1, Puzzle.fromString(started.getStringExtra("PrePostGame_puzzle")).globalId);
	}

	@Test
	public void preGameViewWalksTheStageAndPlaysAfterTheTutorial() {
		prefs().edit().putString("tutorials", "1").commit();
		// Only level 2 has a score, so level 1 shows dashes and no completion icon, while level 2
		// shows the player as top.
		store.setLocalScore(2, score(1, 125, 500));
		PrePostGame pre = prePost(store.getPuzzle(1)).get();
		assertEquals("1-1", text(pre, R.id.level_name));
		assertEquals("Reflection", text(pre, R.id.title));
		assertEquals("Tools: --", text(pre, R.id.top_pieces));
		assertEquals("Time: --:--", text(pre, R.id.top_time));
		assertEquals(0, iconRes(pre.findViewById(R.id.pre_game_completion_status)));
		assertFalse(pre.findViewById(R.id.previous).isEnabled());

		pre.findViewById(R.id.next).performClick();
		assertEquals("1-2", text(pre, R.id.level_name));
		assertEquals("Broken Tiles", text(pre, R.id.title));
		assertEquals(store.getPuzzle(2).puzzleData, ((BoardView) pre.findViewById(R.id.board)).getConfiguration());
		assertEquals("Tools: 1", text(pre, R.id.top_pieces));
		assertEquals("Time: 02:05", text(pre, R.id.top_time));
		assertEquals("You!", text(pre, R.id.top_name));
		assertEquals(R.drawable.completion_status_top_player,
				iconRes(pre.findViewById(R.id.pre_game_completion_status)));
		pre.findViewById(R.id.previous).performClick();
		assertEquals("1-1", text(pre, R.id.level_name));

		// Play: the level's tutorial comes first, then the game.
		Intent tutorialIntent = clickStarts(pre, R.id.play);
		// Setting "1" shows the tutorial for a level not yet attempted, as level 1 is here.
		assertEquals(Tutorial.class.getName(), tutorialIntent.getComponent().getClassName());
		ActivityController<Tutorial> tutorialController = Robolectric.buildActivity(Tutorial.class, tutorialIntent).setup();
		Tutorial tutorial = tutorialController.get();
		String first = text(tutorial, R.id.text);
		// Leaving it for a moment keeps its background.
		tutorialController.pause().resume();
		assertEquals(R.drawable.background, iconRes(tutorial.findViewById(R.id.background)));
		assertFalse(tutorial.findViewById(R.id.previous).isEnabled());
		tutorial.findViewById(R.id.next).performClick();
		assertNotEquals(first, text(tutorial, R.id.text));
		tutorial.findViewById(R.id.previous).performClick();
		assertEquals(first, text(tutorial, R.id.text));
		// Pages to the end, capped at 100 clicks so a tutorial that never finishes fails the
		// assert below instead of looping.
		for (int i = 0; i < 100 && !tutorial.isFinishing(); i++)
			tutorial.findViewById(R.id.next).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

		// The tutorial's OK result makes the pre-game screen start the game itself. Starting it
		// marks level 1 attempted and stores -1 as last played.
		shadowOf(pre).receiveResult(tutorialIntent, Activity.RESULT_OK, null);
		Intent game = shadowOf(pre).getNextStartedActivity();
		assertEquals(PlayGame.class.getName(), game.getComponent().getClassName());
		assertEquals(1, Puzzle.fromString(game.getStringExtra("PlayGame_puzzle")).globalId);
		assertEquals(-1, prefs().getInt("last_played", 0));
		assertTrue(store.getPuzzle(1).attempted);
	}

	/**
	 * A down and an up at one point, read as a tap by both the tool bin and the board.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void gameStartedFromThePreGameViewStillDraws() {
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(1));
		Intent game = clickStarts(c.get(), R.id.play);
		// Android pauses the old screen, shows the game, then stops and saves the old screen.
		c.pause();
		PlayGame play = Robolectric.buildActivity(PlayGame.class, game).setup().get();
		c.stop().saveInstanceState(new Bundle());
		View tools = play.findViewById(R.id.tools);
		BoardView board = (BoardView) play.findViewById(R.id.board);
		// The first tool of the two-column bin (as in PlayGameTest), then the board's centre cell.
		int w = tools.getWidth(), h = tools.getHeight(), excess = (h - 6) * 2 / 5 - (w - 3);
		// Two columns of square cells fit in w - 3 and five rows in h - 6, and excess compares the
		// height-limited pair with the width. When excess is not negative, the width sets cw and y
		// = excess*5/4 centres the grid vertically; otherwise the height sets cw and x = -excess/2
		// centres it across. For w = 203, h = 506: excess = 0 and cw = 100, so the tap lands at
		// (51, 152).
		int cw = excess >= 0 ? (w - 3) / 2 : (h - 6) / 5, x = excess < 0 ? -excess / 2 : 0, y = excess > 0 ? excess * 5 / 4 : 0;
		tap(tools, x + 1 + cw / 2f, y + 2 + cw * 1.5f);
		// The board's centre is its middle cell; touching a cell with the control mode left unset
		// should open the direction control, whose arrow the drawing must contain.
		tap(board, board.getWidth() / 2f, board.getHeight() / 2f);
		Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
		board.draw(canvas);
		// The shadow canvas records what was drawn, bitmap names included, so the board's images
		// are shown to still be there after the old screen stopped.
		String drawn = shadowOf(canvas).getDescription();
		assertTrue(drawn, drawn.contains("crystal_arrow_up"));
		assertTrue(drawn, drawn.contains("laser_device"));
	}

	@Test
	public void tutorialChoiceFollowsTheSetting() {
		// Three separate loads of level 1, so setting flags on one leaves the others fresh.
		Puzzle fresh = store.getPuzzle(1);
		Puzzle attempted = store.getPuzzle(1);
		attempted.attempted = true;
		Puzzle finished = store.getPuzzle(1);
		finished.attempted = finished.finished = true;
		// Per setting "0".."3": whether the new, attempted and finished level 1 show the tutorial.
		String[] expected = { "PPP", "TPP", "TTP", "TTT" };
		Puzzle[] states = { fresh, attempted, finished };
		for (int setting = 0; setting < 4; setting++) {
			prefs().edit().putString("tutorials", "" + setting).commit();
			String shown = "";
			for (Puzzle state : states)
				shown += clickStarts(prePost(state).get(), R.id.play).getComponent().getShortClassName().charAt(1);
			assertEquals("tutorials " + setting, expected[setting], shown);
		}
		// A level without a tutorial goes straight to the game.
		Intent started = clickStarts(prePost(store.getPuzzle(7)).get(), R.id.play);
		// The loop ends on setting "3", which shows every tutorial, so level 7 going straight to
		// the game means it has none.
		assertEquals(PlayGame.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void afterGameStoresTheScoreReplaysAndRates() {
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(1));
		PrePostGame a = c.get();
		String solution = solutionOfLevelOne();
		// One flag per tile of the 81-tile (9x9) board that holds the 7x7 level; index 20 is row
		// 2, column 2.
		boolean[] bonusTiles = new boolean[81];
		bonusTiles[20] = true;
		finishGame(c, clickStarts(a, R.id.play), solution, score(2, 75, 1000), bonusTiles);

		assertEquals(View.VISIBLE, a.findViewById(R.id.level_complete).getVisibility());
		assertEquals(2, store.getPuzzle(1).localScore.cost);
		// A positive 1 records level 1 as completed.
		assertEquals(1, prefs().getInt("last_played", 0));
		View done = a.findViewById(R.id.level_complete);
		assertEquals("01:15", text(done, R.id.time));
		assertEquals("2", text(done, R.id.pieces));
		assertEquals("1000", text(done, R.id.bonus));
		assertEquals("2", text(done, R.id.top_pieces));
		assertEquals("You!", text(done, R.id.top_name));
		assertEquals(R.drawable.completion_status_top_player,
				iconRes(a.findViewById(R.id.post_game_completion_status)));

		// The finished board replays the solution, also after the screen is recreated.
		a = c.recreate().get();
		// Idles the looper so work posted by the recreated screen runs before the board is read.
		ShadowLooper.idleMainLooper();
		BoardView board = (BoardView) a.findViewById(R.id.board_complete);
		assertEquals(solution, board.getConfiguration());
		assertArrayEquals(bonusTiles, board.getBonusTiles());
		assertTrue(board.isSolving());
		Canvas canvas = new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888));
		// 200 frames, with 50 ms of looper time after each, give the replay ten seconds to reach
		// the goal.
		for (int i = 0; i < 200; i++) {
			board.draw(canvas);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(shadowOf(canvas).getDescription().contains("goal_triggered"));

		// Touching the fourth brain rates the puzzle.
		RatingView rating = (RatingView) a.findViewById(R.id.player_rating);
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, and the rating is already in the store once it is handled.
		rating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rating.getWidth() * 0.7f, 5, 0));
		assertEquals(3f, store.getPuzzle(1).userRating, 0f);

		Intent replay = clickStarts(a, R.id.replay);
		assertEquals(1, Puzzle.fromString(replay.getStringExtra("PlayGame_puzzle")).globalId);
		Intent next = clickStarts(a, R.id.next_level);
		assertEquals(PlayGame.class.getName(), next.getComponent().getClassName());
		assertEquals(2, Puzzle.fromString(next.getStringExtra("PlayGame_puzzle")).globalId);
		// The menu returns to the pre-game view, which has already moved on to level 1-2.
		a.findViewById(R.id.menu).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.level).getVisibility());
		assertEquals("1-2", text(a, R.id.level_name));
	}

	@Test
	public void leavingAGameUnwonMarksTheLevelAttempted() {
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(2));
		Intent game = clickStarts(c.get(), R.id.play);
		c.pause().stop().saveInstanceState(new Bundle()).restart();
		// A cancelled game marks level 2 attempted, giving the attempted icon and -2 as last
		// played.
		shadowOf(c.get()).receiveResult(game, Activity.RESULT_CANCELED, null);
		c.resume();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.level).getVisibility());
		assertEquals(R.drawable.completion_status_attempted,
				iconRes(c.get().findViewById(R.id.pre_game_completion_status)));
		assertEquals(-2, prefs().getInt("last_played", 0));
	}

	@Test
	public void anotherPlayersTopScoreAndNextLevelAtAStageEnd() {
		// With ids 1 to 8 and 10 scored, stage 1 has nine of ten levels, so level 11 in stage 2
		// stays locked: next_level starts nothing and shows a dialog. Scoring 9 makes ten, and
		// next_level then opens 11.
		scoreLevels(1, 8);
		GameResult best = score(1, 10, 0);
		best.playerName = "alice";
		store.setGlobalScore(10, best);
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(10));
		finishGame(c, clickStarts(c.get(), R.id.play), store.getPuzzle(10).puzzleData, score(2, 75, 0), null);
		// Another player's top score: the player only "finished" the level.
		assertEquals("alice", text(c.get().findViewById(R.id.level_complete), R.id.top_name));
		assertEquals(R.drawable.completion_status_finished,
				iconRes(c.get().findViewById(R.id.post_game_completion_status)));
		assertNull(clickStarts(c.get(), R.id.next_level));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		scoreLevels(9, 9);
		Intent next = clickStarts(c.get(), R.id.next_level);
		assertEquals(11, Puzzle.fromString(next.getStringExtra("PlayGame_puzzle")).globalId);
	}

	@Test
	public void customPuzzleHasNoNextLevel() {
		android.database.sqlite.SQLiteDatabase db = new PuzzleDbHelper(ctx).getWritableDatabase();
		android.content.ContentValues custom = new android.content.ContentValues();
		custom.put("global_id", -1);
		// Sets global_id to -1 on row 5, making it a custom puzzle.
		db.update("puzzles", custom, "_id = ?", new String[] { "5" });
		db.close();
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(5));
		finishGame(c, clickStarts(c.get(), R.id.play), store.getPuzzle(5).puzzleData, score(2, 75, 0), null);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.level_complete).getVisibility());
		assertFalse(c.get().findViewById(R.id.next_level).isEnabled());
	}

	@Test
	public void closingTutorialShowsOnceAfterAllFifty() {
		// With the other 49 levels scored, winning level 50 completes them all. The closing
		// tutorial starts with puzzle id 0 and there is no next level; winning again through
		// replay starts nothing more.
		scoreLevels(1, 49);
		ActivityController<PrePostGame> c = prePost(store.getPuzzle(50));
		PrePostGame a = c.get();
		finishGame(c, clickStarts(a, R.id.play), store.getPuzzle(50).puzzleData, score(2, 75, 0), null);
		Intent closing = shadowOf(a).getNextStartedActivity();
		assertEquals(0, closing.getLongExtra("Tutorial_puzzle_id", -1));
		assertFalse(a.findViewById(R.id.next_level).isEnabled());
		finishGame(c, clickStarts(a, R.id.replay), store.getPuzzle(50).puzzleData, score(2, 75, 0), null);
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
