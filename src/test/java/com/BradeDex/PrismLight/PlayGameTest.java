package com.BradeDex.PrismLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PlayGameTest {
	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Centre of inner cell (row, col) of the 7x7 board, as [x, y]. */
	private static float[] cell(View board, int row, int col) {
		int w = Math.min(board.getWidth(), board.getHeight());
		float offX = board.getWidth() > board.getHeight() ? (board.getWidth() - board.getHeight()) / 2f : 0;
		float offY = board.getWidth() > board.getHeight() ? 0 : (board.getHeight() - board.getWidth()) / 2f;
		int cw = (w - 8) / 7;
		int r = row + 1, c = col + 1;
		return new float[] { offX + c + cw * (c - 0.5f), offY + r + cw * (r - 0.5f) };
	}

	private static void place(View board, int row, int col, int sector) {
		float[] p = cell(board, row, col);
		tap(board, p[0], p[1]);
		float cx = board.getWidth() / 2f, cy = board.getHeight() / 2f;
		float d = Math.min(board.getWidth(), board.getHeight()) / 4f;
		double a = Math.toRadians(sector * 45);
		tap(board, cx + (float) (d * Math.sin(a)), cy - (float) (d * Math.cos(a)));
	}

	@Test
	public void solvesLevelOne() {
		PuzzleStore store = new PuzzleStore(RuntimeEnvironment.getApplication());
		assertTrue(store.populateStaticPuzzles());
		Puzzle level = store.getPuzzle(store.findIdByGlobalId(1));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayGame.class)
				.putExtra("PlayGame_puzzle", level.toString());
		ActivityController<PlayGame> controller = Robolectric.buildActivity(PlayGame.class, intent).setup();
		PlayGame game = controller.get();
		View tools = game.findViewById(R.id.tools);
		BoardView board = (BoardView) game.findViewById(R.id.board);
		System.out.println("board " + board.getWidth() + "x" + board.getHeight() + " tools " + tools.getWidth() + "x" + tools.getHeight());
		// first tool cell: tools view geometry
		int w = tools.getWidth(), h = tools.getHeight(), cols = 2;
		int excess = (h - 6) * cols / 5 - (w - (cols + 1));
		int cwid, x = 0, y = 0;
		if (excess > 0) { cwid = (w - (cols + 1)) / cols; y = excess * 5 / (cols * 2); }
		else if (excess < 0) { cwid = (h - 6) / 5; x = -excess / 2; }
		else cwid = (w - (cols + 1)) / cols;
		tap(tools, x + 1 + cwid / 2f, y + 2 + cwid + cwid / 2f);
		place(board, 3, 1, 1);
		place(board, 2, 1, 1);
		game.findViewById(R.id.button_2).performClick();
		Bitmap bmp = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		for (int i = 0; i < 500 && !game.isFinishing(); i++) {
			board.draw(canvas);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		Puzzle done = Puzzle.fromString(shadowOf(game).getResultIntent().getStringExtra("PrePostGame_completed_puzzle"));
		System.out.println(done);
		assertEquals(2, done.localScore.cost);
		assertEquals(1000, done.localScore.bonus);
	}
}
