/*
 * Robolectric tests of the online features, run against a local PuzzleServer that setUp starts
 * with two accounts. Setting the standard http.proxyHost and http.proxyPort properties to its port
 * sends the app's HTTP requests to it. AsyncTasks are queued on a paused executor and run only
 * when settle() drains them, so each test fixes when background work and its onPostExecute happen.
 * Tests seed the store and preferences, start the title screen or Settings, or call OnlineService
 * directly, then check both the server's records and the local store and preferences.
 */
package com.BradeDex.PrismLight;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.net.ServerSocket;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import puzzleserver.PuzzleServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every queued AsyncTask until runAll, instead of running it on its own thread.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private PuzzleServer server;
	private SharedPreferences prefs;
	private PuzzleStore store;

	/**
	 * The proxy and executor are set before any activity is built, so the first startup tasks
	 * already reach this server and wait on the paused executor.
	 */
	@Before
	public void setUp() throws Exception {
		Map<String, String> accounts = new HashMap<String, String>();
		accounts.put("player", "secret");
		accounts.put("other", "pw");
		server = new PuzzleServer(accounts);
		proxy(server.start());
		ShadowPausedAsyncTask.overrideExecutor(background);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		store = new PuzzleStore(app);
	}

	/**
	 * Clears the proxy so no later test in the same JVM sends its requests to this stopped server.
	 */
	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	private static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the queued background tasks and then their onPostExecute. */
	private void settle() {
		// Idling the main looper runs onPostExecute and startup code that can queue further tasks,
		// so the loop repeats until none are left.
		do {
			background.runAll();
			ShadowLooper.idleMainLooper();
		} while (background.hasQueuedTasks());
	}

	private void startTitleScreen() {
		// setup() runs the activity through create, start and resume, and settle() then finishes
		// the sync and login tasks that startup queued.
		Robolectric.buildActivity(PrismLight.class).setup();
		settle();
	}

	/** Opens the preference's dialog from the Settings list, types the value and presses OK. */
	private void enter(Settings settings, String key, String value) {
		// Finds the preference's position in the screen's adapter and clicks that row, which opens
		// its edit dialog.
		ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == settings.findPreference(key)) {
				settings.getListView().performItemClick(null, i, i);
			}
		}
		((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Delivers the change that OK saved before settle() runs the validation task it starts.
		ShadowLooper.idleMainLooper();
		settle();
	}

	/** The built-in puzzles, a rating of level 1 and a score of level 2 waiting for upload. */
	private void seedStore(String password) {
		assertTrue(store.populateStaticPuzzles());
		assertTrue(store.setLocalRating(store.findIdByGlobalId(1), 4));
		GameResult score = new GameResult();
		score.cost = 3;
		score.penalty = 20;
		score.bonus = 1;
		assertTrue(store.setLocalScore(store.findIdByGlobalId(2), score));
		// Marks the first run as done and stores the credentials with upload on, which the startup
		// sync then reads; the password argument lets a test seed a failing login.
		prefs.edit().putBoolean("first_time_starting", false).putString("username", "player")
				.putString("password", password).putBoolean("upload", true).commit();
	}

	private Puzzle puzzle(long globalId) {
		return store.getPuzzle(store.findIdByGlobalId(globalId));
	}

	@Test
	public void settingsChecksCredentials() {
		// The password is stored first, so typing the username alone gives a full login as
		// player/secret.
		prefs.edit().putString("password", "secret").commit();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		enter(settings, "username", "player");
		assertEquals("player", Settings.getValidatedUsername(app));
		assertEquals("Logged in as player.", ShadowToast.getTextOfLatestToast());

		// A failed login removes the validated name, and the toast carries the server's message.
		enter(settings, "password", "wrong");
		assertNull(Settings.getValidatedUsername(app));
		assertEquals("Login failed: Invalid username or password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedCredentialsAreCheckedOnceAtStartUp() {
		prefs.edit().putString("username", "player").putString("password", "secret").commit();
		startTitleScreen();
		assertEquals("player", Settings.getValidatedUsername(app));
		// The startup check passes notify as false, so no toast is shown.
		assertEquals(0, ShadowToast.shownToastCount());

		prefs.edit().putString("password", "wrong").commit();
		startTitleScreen();
		// Even with a wrong password stored, the name validated earlier is kept, so the second
		// startup does not log in again.
		assertEquals("player", Settings.getValidatedUsername(app));
	}

	@Test
	public void startUpSyncUploadsAndFetches() {
		seedStore("secret");
		Credentials other = new Credentials("other", "pw");
		Puzzle three = puzzle(3);
		three.userRating = 2;
		assertTrue(OnlineService.ratePuzzles(new Puzzle[] { three }, other).success);
		Puzzle five = puzzle(5);
		five.title = "Renamed";
		assertTrue(OnlineService.uploadPuzzle(five, other).success);
		// Stores the global id the upload assigned, so the fetched title "Renamed" can be matched
		// to this local puzzle.
		assertTrue(store.setGlobalId(five.localId, five.globalId));
		// The other player's better score of level 1 and a score of level 4 are fetched as top scores.
		Puzzle one = puzzle(1);
		one.localScore = GameResult.fromString(",1,9,1500");
		Puzzle four = puzzle(4);
		four.localScore = GameResult.fromString(",2,30,0");
		assertTrue(OnlineService.submitScores(new Puzzle[] { one, four }, other).success);
		// The player's own 2-tool score loses to the other player's 1-tool score, because fewer
		// tools ranks first, so the top score fetched for level 1 stays the other player's.
		assertTrue(store.setLocalScore(one.localId, GameResult.fromString(",2,5,0")));

		startTitleScreen();
		assertEquals("other,1,9,1500", puzzle(1).globalScore.toString());
		assertEquals("other,2,30,0", puzzle(4).globalScore.toString());
		// The seeded rating of 4 for level 1 and the 3,20,1 score for level 2 reached the server,
		// and both pending lists are now empty.
		assertEquals(4, server.rating(1), 0);
		assertEquals("player,3,20,1", server.topScore(2));
		assertNull(store.getPuzzlesRatingsPending());
		assertNull(store.getPuzzlesScorePending());
		// Level 1's average is just the player's 4; level 3's is the other player's 2.
		assertEquals(4, puzzle(1).averageRating, 0);
		assertEquals(2, puzzle(3).averageRating, 0);
		assertEquals("Renamed", store.getPuzzle(five.localId).title);
		assertTrue(prefs.getLong("ratings_last_update", 0) > 0);
		assertTrue(prefs.getLong("scores_last_update", 0) > 0);
	}

	@Test
	public void syncOnlyFetchesWithUploadOffAndWaitsForItsFrequency() {
		seedStore("secret");
		// With upload off, the sync only fetches: level 3's average arrives, but level 1's rating
		// stays pending and the server has none (-1).
		prefs.edit().putBoolean("upload", false).commit();
		Puzzle three = puzzle(3);
		three.userRating = 2;
		assertTrue(OnlineService.ratePuzzles(new Puzzle[] { three }, new Credentials("other", "pw")).success);
		startTitleScreen();
		assertEquals(-1, server.rating(1), 0);
		assertNull(server.topScore(2));
		assertEquals(2, puzzle(3).averageRating, 0);
		assertNotNull(store.getPuzzlesRatingsPending());

		// Synced a moment ago: not again within update_frequency (a day by default)...
		prefs.edit().putBoolean("upload", true).commit();
		startTitleScreen();
		assertEquals(-1, server.rating(1), 0);
		assertNull(server.topScore(2));

		// ...unless the override is on.
		prefs.edit().putBoolean("sync_freq_override", true).commit();
		startTitleScreen();
		assertEquals(4, server.rating(1), 0);
		assertNotNull(server.topScore(2));
	}

	@Test
	public void performanceUploadAtStartUp() {
		prefs.edit().putBoolean("first_time_starting", false).commit();
		FpsSample sample = new FpsSample();
		sample.playingFps = 60;
		sample.solvingFps = 30;
		new PerformanceStats(app).recordSample(sample);
		startTitleScreen();
		List<Map<String, String>> rows = server.performanceRows();
		assertEquals(1, rows.size());
		// fps x10, games played, screen, device, SDK, weak sauce, control mode, tool columns,
		// main levels completed, last upload
		assertEquals("600,300,1,320,470," + Build.MANUFACTURER + " " + Build.MODEL + ","
				+ Build.VERSION.SDK_INT + ",0,0,2,0,-1", rows.get(0).get("data"));
		// With no username stored, this fixed name is sent in its place.
		assertEquals("No Username (Light Version)", rows.get(0).get("username"));
		assertTrue(prefs.getLong("performance_data_last_update", 0) > 0);
		// After a successful upload the stored counters are reset to zero.
		assertEquals(0, prefs.getFloat("PerformanceData_playing_fps", -1), 0);
		assertEquals(0, prefs.getInt("PerformanceData_games_played", -1));
	}

	@Test
	public void performanceUploadWaitsAWeekUnlessOverridden() {
		// The last upload was one day ago, so the startup check skips it until the override is on;
		// with altruism off, no row is sent even with the override.
		prefs.edit().putBoolean("first_time_starting", false)
				.putLong("performance_data_last_update", System.currentTimeMillis() - 86400000L).commit();
		new PerformanceStats(app).recordSample(new FpsSample());
		startTitleScreen();
		assertEquals(0, server.performanceRows().size());
		prefs.edit().putBoolean("sync_freq_override", true).commit();
		startTitleScreen();
		assertEquals(1, server.performanceRows().size());
		prefs.edit().putBoolean("altruism", false).commit();
		startTitleScreen();
		assertEquals(1, server.performanceRows().size());
	}

	@Test
	public void uploadRenameAndDownload() {
		Credentials player = new Credentials("player", "secret");
		assertTrue(store.populateStaticPuzzles());
		Puzzle puzzle = puzzle(7);
		puzzle.title = "Mine";
		assertTrue(OnlineService.uploadPuzzle(puzzle, player).success);
		assertEquals("Mine", server.title(puzzle.globalId));
		puzzle.title = "Yours";
		assertTrue(OnlineService.renamePuzzle(puzzle, player).success);
		assertEquals("Yours", server.title(puzzle.globalId));

		// A puzzle opened from online counts a download when played.
		Intent intent = new Intent(app, PrePostGame.class).putExtra("PrePostGame_puzzle", puzzle.toString())
				.putExtra("PrePostGame_from_online", true);
		PrePostGame game = Robolectric.buildActivity(PrePostGame.class, intent).setup().get();
		game.findViewById(R.id.play).performClick();
		settle();
		assertEquals(1, server.downloads(puzzle.globalId));
		assertTrue(OnlineService.downloadPuzzle(puzzle.globalId).success);
	}

	@Test
	public void errorAnswersAreReportedAndMarkNothing() {
		// With a wrong password every upload fails, so the pending ratings and scores stay queued
		// and no last-update time is written.
		seedStore("wrong");
		startTitleScreen();
		assertNotNull(store.getPuzzlesRatingsPending());
		assertNotNull(store.getPuzzlesScorePending());
		assertFalse(prefs.contains("ratings_last_update"));
		assertFalse(prefs.contains("scores_last_update"));

		Credentials wrong = new Credentials("player", "wrong");
		Result upload = OnlineService.uploadPuzzle(puzzle(1), wrong);
		assertEquals("Invalid username or password.", upload.message);
		Puzzle mine = puzzle(2);
		assertTrue(OnlineService.uploadPuzzle(mine, new Credentials("other", "pw")).success);
		// The player is logged in correctly but did not upload level 2, so the server refuses the
		// rename.
		Result rename = OnlineService.renamePuzzle(mine, new Credentials("player", "secret"));
		assertFalse(rename.success);
		assertEquals("Only the puzzle's author may rename it.", rename.message);
		assertEquals("No such puzzle.", OnlineService.downloadPuzzle(9999).message);
	}

	@Test
	public void unreachableServerMarksNothing() throws Exception {
		seedStore("secret");
		new PerformanceStats(app).recordSample(new FpsSample());
		// Binding port 0 takes a free port and closing it leaves nothing listening there, so each
		// request through the proxy fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		startTitleScreen();
		assertNotNull(store.getPuzzlesRatingsPending());
		assertNotNull(store.getPuzzlesScorePending());
		assertFalse(prefs.contains("ratings_last_update"));
		assertFalse(prefs.contains("scores_last_update"));
		assertFalse(prefs.contains("performance_data_last_update"));
		// The sample recorded above is kept for the next upload, since the failed one reset
		// nothing.
		assertEquals(1, prefs.getInt("PerformanceData_games_played", 0));
		assertFalse(OnlineService.uploadPuzzle(puzzle(1), new Credentials("player", "secret")).success);
	}
}
