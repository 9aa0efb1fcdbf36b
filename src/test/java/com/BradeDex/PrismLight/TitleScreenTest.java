/*
 * Robolectric tests that drive the launcher activity PrismLight the way a player would: they start
 * it, click its buttons, send back keys and touch swipes, and press dialog buttons. They then
 * check the visible buttons, started intents, toasts, stored preferences and the puzzle store.
 * Before each test a fresh in-memory PuzzleServer starts on a free local port and the JVM HTTP
 * proxy properties point at it; after each test it stops and the properties are cleared. Each
 * helper that acts on the screen then runs the paused main looper, until idle or one second on, so
 * posted work and animations finish before anything is asserted.
 */
package com.BradeDex.PrismLight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import puzzleserver.PuzzleServer;

/** The title screen (PrismLight, the launcher activity), its menus, dialogs and secret gesture. */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
	/**
	 * The main menu in on-screen order; shownButtons lists buttons in view-tree order and
	 * assertEquals compares the lists position by position, so this order must match the layout.
	 */
	private static final List<String> MAIN_MENU = Arrays.asList("Start Game", "Level Editor", "Settings", "Credits");
	private PuzzleServer server;
	private SharedPreferences prefs;

	@Before
	public void startServer() throws Exception {
		// The account map is empty, so no username and password pair can log in, and every page
		// that needs a player answers with an error status.
		server = new PuzzleServer(Collections.<String, String>emptyMap());
		// The port is known only once start() has the server listening; plain HTTP URLs the app
		// opens then reach this local server without being changed.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start()));
		// The background syncs run at once against the stand-in, so none outlives its test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Tests seed this same default preference file before start() so the activity reads the
		// seeded values, and read it afterwards to see what the activity wrote.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so later code in the same JVM does not send HTTP through a port that is no
		// longer listening.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static PrismLight start() {
		// setup() carries the activity through creation to a resumed, visible state; the idle that
		// follows runs whatever startup posted to the main looper before the test looks at the
		// screen.
		PrismLight title = Robolectric.buildActivity(PrismLight.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return title;
	}

	/**
	 * Lists the text of each shown Button under the activity's decor view, depth first in child
	 * order; dialogs sit in their own windows, so their buttons never appear here.
	 */
	private static List<String> shownButtons(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false when the view or any ancestor is hidden, so a menu swapped out by
		// hiding its container drops out of the list; a matched Button is not searched further.
		if (view instanceof Button && view.isShown()) {
			texts.add(((Button) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Clicks a button of the title screen and lets its animations run. */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// One second of looper time runs any delayed callbacks and animations the click started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private static String started(Activity activity) {
		// Each call removes the oldest started intent from the shadow's queue, so tests check it
		// straight after the click that caused it; with nothing queued this line fails with a
		// NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void back(Activity activity) {
		// A full press, down then up, as a real back key sends it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private static AlertDialog dialog() {
		// The latest dialog may be one dismissed earlier, so it must still be showing to be the
		// one just opened.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * A swipe over the empty top-left corner of the screen, dx/dy in -1..1 (screen y grows down),
	 * turned 14 degrees off its line to one side or the other, as a finger would.
	 */
	private static void swipe(Activity activity, int dx, int dy, int side) {
		// Worked example: dx=1, dy=0, side=1 starts at (60,55) and ends at (100,65), a 40-pixel
		// move with a 10-pixel sideways offset, about 14 degrees; side 0 gives a straight line and
		// dx=dy=0 a tap at one point.
		touch(activity, MotionEvent.ACTION_DOWN, 60, 55);
		touch(activity, MotionEvent.ACTION_UP, 60 + 40 * dx - 10 * side * dy, 55 + 40 * dy + 10 * side * dx);
	}

	private static void gesture(Activity activity, int count) {
		for (int i = 0; i < count; i++) {
			// The sideways tilt alternates, one way on even steps and the other on odd ones, so
			// the recognizer has to accept both.
			swipe(activity, GESTURE[i][0], GESTURE[i][1], i % 2 == 0 ? 1 : -1);
		}
	}

	private static void touch(Activity activity, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp and meta state 0; the event is recycled because obtain
		// takes it from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** north, north-east, east, south-east, south, south-west, west, north-west, west, east, west, east */
	private static final int[][] GESTURE = { { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 },
			{ -1, 0 }, { -1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 0 }, { 1, 0 } };

	@Test
	public void firstStartImportsPuzzlesAndShowsMainMenu() {
		// The preferences start empty here, so this counts as a first start and the import runs
		// during start().
		PrismLight title = start();
		assertEquals(MAIN_MENU, shownButtons(title));
		assertFalse(prefs.getBoolean("first_time_starting", true));
		assertFalse(prefs.getBoolean("initial_import_error", true));
		assertEquals("1", prefs.getString("tool_columns", null)); // 320x470 is narrow
		assertTrue(prefs.contains("PerformanceData_playing_fps"));
		assertTrue(prefs.contains("ratings_last_update")); // the first rating sync ran
		PuzzleStore store = new PuzzleStore(title);
		// The store maps the server's global id 1 to its own local id before the puzzle is read.
		Puzzle first = store.getPuzzle(store.findIdByGlobalId(1));
		assertEquals("Reflection", first.title);
		assertEquals("Lanternworks", first.author);
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp")
	public void firstStartOnAWideScreenGivesTwoToolColumns() {
		start();
		assertEquals("2", prefs.getString("tool_columns", null));
	}

	@Test
	public void menusSwapAndOpenTheirScreensAndBackLeaves() {
		PrismLight title = start();
		// Start Game hides the main menu buttons and shows the puzzle menu in their place.
		click(title, R.id.start_game);
		assertEquals(Arrays.asList("Normal Puzzles", "Online Puzzles", "My Puzzles", "Recent Puzzles"),
				shownButtons(title));
		click(title, R.id.normal_puzzles);
		assertEquals(StagePicker.class.getName(), started(title));
		// Robolectric only records started activities, so the title screen stays on top and its
		// buttons can still be clicked after each start.
		click(title, R.id.recent_puzzles);
		assertEquals(RecentPuzzles.class.getName(), started(title));
		// Back from the puzzle menu returns to the main menu without leaving; a second back from
		// the main menu finishes the activity.
		back(title);
		assertEquals(MAIN_MENU, shownButtons(title));
		assertFalse(title.isFinishing());
		click(title, R.id.credits);
		assertEquals(Credits.class.getName(), started(title));
		click(title, R.id.settings);
		assertEquals(Settings.class.getName(), started(title));
		back(title);
		assertTrue(title.isFinishing());
	}

	@Test
	public void fullVersionFeaturesShowBuyPromptEvenWithAllLevels() {
		// first_time_starting false skips the import, and all_levels true shows that the buy
		// prompt does not depend on that flag.
		prefs.edit().putBoolean("all_levels", true).putBoolean("first_time_starting", false).commit();
		PrismLight title = start();
		click(title, R.id.level_editor);
		AlertDialog buy = dialog();
		assertEquals("Buy Full Version!", shadowOf(buy).getTitle().toString());
		assertEquals(title.getString(R.string.buy_message),
				((TextView) buy.findViewById(R.id.text)).getText().toString());
		assertNotNull(((ImageView) buy.findViewById(R.id.icon)).getDrawable());
		// The negative button closes the prompt and starts nothing; the positive one opens an
		// ACTION_VIEW intent with a data URI.
		press(buy, DialogInterface.BUTTON_NEGATIVE);
		click(title, R.id.start_game);
		click(title, R.id.online_puzzles);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// Proves that neither the online puzzles click nor its dismissed prompt queued an intent.
		assertNull(shadowOf(title).getNextStartedActivity());
		click(title, R.id.my_puzzles);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(title).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertNotNull(store.getData());
	}

	@Test
	public void secretGestureShowsSecretSettingsAndAWrongSwipeStartsOver() {
		PrismLight title = start();
		View secret = title.findViewById(R.id.secret_settings);
		// Eleven correct swipes leave the sequence one step from done.
		gesture(title, 11);
		swipe(title, 0, -1, 0); // wrong: the count starts again, so the right last swipe does nothing
		// The twelfth expected direction, sent straight, after the count has been reset.
		swipe(title, GESTURE[11][0], GESTURE[11][1], 0);
		assertEquals(View.GONE, secret.getVisibility());
		gesture(title, 12);
		assertEquals(View.VISIBLE, secret.getVisibility());
		swipe(title, 0, 0, 0); // a tap hides it
		assertEquals(View.GONE, secret.getVisibility());
		gesture(title, 12);
		assertTrue(shownButtons(title).contains("Secret Settings"));
		click(title, R.id.secret_settings);
		Intent intent = shadowOf(title).getNextStartedActivity();
		assertEquals(SecretSettings.class.getName(), intent.getComponent().getClassName());
		// The captured intent starts the real SecretSettings activity so that its screen can be
		// checked.
		assertScreen(Robolectric.buildActivity(SecretSettings.class, intent).setup().get(), SECRET_DEFAULTS);
	}

	/** The preferences, as the code reads them: key, type and default. */
	private static final Object[] SETTINGS_DEFAULTS = { "username", "", "password", "", "upload", false,
			"download", true, "update_frequency", "86400000", "altruism", true, "control_mode", "0",
			"tool_columns", "2", "tutorials", "1", "show_fail", true, "vibrate", true, "weak_sauce", false };
	/**
	 * Pairs of key and default, keys at even indices; each value's Java type, Boolean or String,
	 * must match what setDefaultValues stores. For example update_frequency "86400000" is a
	 * String, 24 hours in milliseconds.
	 */
	private static final Object[] SECRET_DEFAULTS = { "all_levels", false, "sync_freq_override", false,
			"fps", false, "fps_cap", true, "fps_limit", "60", "bonus_tiles", false,
			"player_tile_color", "ffffffff", "edge_tile_color", "ffff00ff" };

	/** A fullscreen, untitled preference screen that holds each of the keys. */
	private static void assertScreen(PreferenceActivity screen, Object[] defaults) {
		assertTrue(screen.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Steps by two to visit only the keys; the key is the assertion message, so a failure
		// names the missing preference.
		for (int i = 0; i < defaults.length; i += 2) {
			assertNotNull((String) defaults[i], screen.findPreference((String) defaults[i]));
		}
	}

	@Test
	public void settingsOpenWithEveryPreferenceAndBothScreensHoldTheCodesDefaults() {
		PrismLight title = start();
		click(title, R.id.settings);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(title).getNextStartedActivity())
				.setup().get();
		assertScreen(settings, SETTINGS_DEFAULTS);
		assertTrue(settings.findPreference("username") instanceof EditTextPreference);
		assertTrue(settings.findPreference("password") instanceof EditTextPreference);
		assertArrayEquals(new CharSequence[] { "0", "1" },
				((ListPreference) settings.findPreference("control_mode")).getEntryValues());
		assertArrayEquals(new CharSequence[] { "0", "1", "2", "3" },
				((ListPreference) settings.findPreference("tutorials")).getEntryValues());
		// Each offered sync period is at least one hour, 60*60*1000 = 3,600,000 ms.
		for (CharSequence ms : ((ListPreference) settings.findPreference("update_frequency")).getEntryValues()) {
			assertTrue(Long.parseLong(ms.toString()) >= 60 * 60 * 1000);
		}

		Context app = RuntimeEnvironment.getApplication();
		// The defaults go into a separate file named "defaults", leaving the default preferences
		// alone; readAgain true applies them even if defaults were set before.
		PreferenceManager.setDefaultValues(app, "defaults", Context.MODE_PRIVATE, R.xml.settings, true);
		PreferenceManager.setDefaultValues(app, "defaults", Context.MODE_PRIVATE, R.xml.secret_settings, true);
		Map<String, Object> expected = new HashMap<String, Object>();
		for (Object[] defaults : new Object[][] { SETTINGS_DEFAULTS, SECRET_DEFAULTS }) {
			for (int i = 0; i < defaults.length; i += 2) {
				expected.put((String) defaults[i], defaults[i + 1]);
			}
		}
		// The maps must be equal, so a defaulted key missing from the arrays, or a default of the
		// wrong type, fails here.
		assertEquals(expected, app.getSharedPreferences("defaults", Context.MODE_PRIVATE).getAll());
	}

	@Test
	public void creditsAdvanceEverySixSecondsAndTheLastStays() {
		PrismLight title = start();
		click(title, R.id.credits);
		// The looper clock stands still between idles, so this is the moment the credits start,
		// and each checkpoint below is measured from it.
		long opened = SystemClock.uptimeMillis();
		Credits credits = Robolectric.buildActivity(Credits.class, shadowOf(title).getNextStartedActivity())
				.setup().get();
		assertTrue(slide(credits).startsWith("Programming By"));
		// Slide k appears at 6000*k ms: at 5.5 s the first is still on, at 6.5 s the second.
		idleUntil(opened + 5500);
		assertTrue(slide(credits).startsWith("Programming By"));
		idleUntil(opened + 6500);
		assertTrue(slide(credits).startsWith("Graphics By"));
		// 7*6000+500 = 42500 ms is just past the seventh advance, when the test expects the eighth
		// slide, the last one.
		idleUntil(opened + 7 * 6000 + 500);
		assertTrue(slide(credits).startsWith("Thanks for playing!"));
		// At 120 s, long after further advances would have come, the last slide is still on, so
		// the slides do not wrap around.
		idleUntil(opened + 20 * 6000);
		assertTrue(slide(credits).startsWith("Thanks for playing!"));
	}

	/** The text of the slide on show. */
	private static String slide(Credits credits) {
		TextView incoming = (TextView) credits.findViewById(R.id.text2);
		// The two text views take turns; the second counts only while visible, otherwise the first
		// holds the slide on show.
		TextView shown = incoming.getVisibility() == View.VISIBLE ? incoming : (TextView) credits.findViewById(R.id.text1);
		return shown.getText().toString();
	}

	private static void idleUntil(long uptime) {
		// Runs the looper up to an absolute uptime rather than for a fixed span, so each
		// checkpoint stays relative to when the credits opened.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
	}

	@Test
	public void weakSauceIconConfirmsAndPrideTurnsItOff() {
		// With weak_sauce already on, the title screen shows its icon at startup.
		prefs.edit().putBoolean("weak_sauce", true).commit();
		PrismLight title = start();
		View icon = title.findViewById(R.id.weak_sauce);
		assertEquals(View.VISIBLE, icon.getVisibility());
		click(title, R.id.weak_sauce);
		AlertDialog confirm = dialog();
		assertTrue(((TextView) confirm.findViewById(R.id.text)).getText().toString()
				.startsWith("WEAK SAUCE CONFIRMED!"));
		assertNotNull(((ImageView) confirm.findViewById(R.id.icon)).getDrawable());
		press(confirm, DialogInterface.BUTTON_POSITIVE); // "Weak Sauce"
		assertEquals("WEAK SAUCE RECONFIRMED!!!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, icon.getVisibility());
		click(title, R.id.weak_sauce);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE); // "Pride"
		assertEquals(View.GONE, icon.getVisibility());
		// The default passed is true, so false here proves the activity wrote the flag off.
		assertFalse(prefs.getBoolean("weak_sauce", true));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("averted"));
	}

	@Test
	public void importErrorRetryReimportsAndCancelFinishes() {
		// Not a first start but a recorded import error, so the error dialog opens during start().
		prefs.edit().putBoolean("first_time_starting", false).putBoolean("initial_import_error", true).commit();
		PrismLight title = start();
		AlertDialog error = dialog();
		assertEquals("Initial Import Error!", shadowOf(error).getTitle().toString());
		press(error, DialogInterface.BUTTON_POSITIVE); // "Try to Fix"
		// "Try to Fix" clears the flag and imports again, so the puzzle with global id 1 is back
		// in the store.
		assertFalse(prefs.getBoolean("initial_import_error", true));
		PuzzleStore store = new PuzzleStore(title);
		assertEquals("Reflection", store.getPuzzle(store.findIdByGlobalId(1)).title);
		click(title, R.id.start_game); // the same screen works after the fix
		assertTrue(shownButtons(title).contains("Normal Puzzles"));

		// A later start with the flag cleared opens no dialog; getShownDialogs still lists the
		// dismissed ones, hence the isShowing check.
		PrismLight later = start();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
		click(later, R.id.start_game);
		assertTrue(shownButtons(later).contains("Normal Puzzles"));

		prefs.edit().putBoolean("initial_import_error", true).commit();
		PrismLight failed = start();
		// Cancelling the error dialog finishes the activity.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(failed.isFinishing());
	}
}
