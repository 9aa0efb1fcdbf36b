/*
 * Robolectric tests of the recent-puzzles list. Scores are written straight into a PuzzleStore,
 * RecentPuzzles is built, and its rows are read back through their views and adapter items. The
 * main looper is idled a second between scores so the list has a definite newest entry. Opening a
 * row is checked through the intent it starts for a result and through the list shown after that
 * result returns.
 */
package com.BradeDex.PrismLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecentPuzzlesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Cost counts the tools used and penalty the seconds taken, which the row shows as minutes and
	 * seconds, so 125 becomes 02:05.
	 */
	private static GameResult score(String name, int tools, int seconds, int bonus) {
		GameResult r = new GameResult();
		r.playerName = name;
		r.cost = tools;
		r.penalty = seconds;
		r.bonus = bonus;
		return r;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the drawable resource the completion icon's bitmap was decoded from, or 0 when the
	 * drawable holds no bitmap, so a row without an icon matches no resource id.
	 */
	private static int iconRes(View row) {
		Bitmap b = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.completion_status)).getDrawable()).getBitmap();
		return b == null ? 0 : shadowOf(b).getCreatedFromResId();
	}

	@Test
	public void listsPlayedPuzzlesNewestFirstAndOpensOne() {
		PuzzleStore store = new PuzzleStore(ctx);
		assertTrue(store.populateStaticPuzzles());
		store.setGlobalScore(3, score("alice", 1, 30, 0));
		store.setGlobalRating(3, 2.6f);
		store.setLocalScore(3, score(null, 2, 125, 500));
		// Advances the looper's clock a second before level one's score, so level one's score is
		// the later one and heads the list.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		store.setLocalScore(1, score(null, 2, 75, 1000));

		ActivityController<RecentPuzzles> c = Robolectric.buildActivity(RecentPuzzles.class).setup();
		ListView list = c.get().getListView();
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		assertEquals("Reflection", text(newest, R.id.title));
		assertEquals(R.drawable.completion_status_top_player, iconRes(newest));
		assertEquals("Top Player: You!", text(newest, R.id.top_name));

		assertEquals("Prism Intro", text(older, R.id.title));
		assertEquals("2", text(older, R.id.score_tools_player));
		assertEquals("02:05", text(older, R.id.score_time_player));
		assertEquals("00:30", text(older, R.id.score_time_online));
		assertEquals("Top Player: alice", text(older, R.id.top_name));
		assertEquals("Downloads: 0", text(older, R.id.downloads));
		assertEquals(4, ((RatingView) older.findViewById(R.id.rating_online)).getRating());
		assertEquals(R.drawable.completion_status_finished, iconRes(older));

		// The screen is paused and resumed before the click, so the click is handled after a pause
		// and resume.
		c.pause().resume();
		list.performItemClick(older, 1, list.getItemIdAtPosition(1));
		ShadowActivity.IntentForResult opened = shadowOf(c.get()).getNextStartedActivityForResult();
		assertTrue(opened.requestCode >= 0); // Android hands a result back only then
		Intent started = opened.intent;
		assertEquals(PrePostGame.class.getName(), started.getComponent().getClassName());
		assertEquals(3, Puzzle.fromString(started.getStringExtra("PrePostGame_puzzle")).globalId);

		// The older puzzle is won again; back on the list it comes first with its new score.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Another second later, level three's new one-tool score is the newest. Receiving the
		// result reloads the list, whose adapter items are maps keyed by field name.
		store.setLocalScore(3, score(null, 1, 40, 0));
		shadowOf(c.get()).receiveResult(started, Activity.RESULT_OK, null);
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("Prism Intro", first.get("title"));
		assertEquals("1", first.get("score_tools_player"));
	}

	@Test
	public void emptyWhenNothingWasPlayed() {
		assertTrue(new PuzzleStore(ctx).populateStaticPuzzles());
		ActivityController<RecentPuzzles> c = Robolectric.buildActivity(RecentPuzzles.class).setup();
		// With nothing played the screen sets no adapter at all; the pause and resume that follow
		// must still run.
		assertNull(c.get().getListAdapter());
		c.pause().resume();
	}
}
