package com.BradeDex.PrismLight;

import static com.BradeDex.PrismLight.PlayGameTest.board;
import static com.BradeDex.PrismLight.PlayGameTest.fire;
import static com.BradeDex.PrismLight.PlayGameTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules a fire rests on, on levels given as "rc" + piece code (inner row, column). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BeamRulesTest {
	/**
	 * Solved means the game closes itself with RESULT_OK.
	 */
	private static void assertSolved(PlayGame game) {
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
	}

	@Test
	public void prismSplitsWhiteIntoThreeColoursAndJoinsThem() {
		// White enters the prism head-on: red turns right of its facing (north), green goes on, blue left.
		PlayGame game = start("m0?;", "30l27", "33p6?", "03g04", "36g02", "63g01");
		fire(game);
		assertSolved(game);
		// Level 3: red, green and blue enter three sides and all leave along its facing to white.
		game = start("m0?;", "03l42", "30l24", "36l61", "33p4?", "63g17");
		fire(game);
		assertSolved(game);
	}

	@Test
	public void filtersKeepOnlyTheirColours() {
		// White through magenta, then yellow, leaves red; a filter facing across the beam stops it.
		PlayGame game = start("m0?;", "10l27", "12f35", "14f26", "16g14", "30l27", "33f07", "36g37");
		fire(game);
		// tiles also counts the outer ring, so inner cell (1,6) is tiles[2][7].
		assertTrue(board(game).tiles[2][7].isPowered());
		assertFalse(board(game).tiles[4][7].isPowered());
	}

	@Test
	public void goalIsPoweredOnlyByItsExactColour() {
		PlayGame game = start("m0?;", "10l27", "16g64", "30l24", "36g65", "50l24", "53g05", "56l61");
		fire(game);
		assertFalse(board(game).tiles[2][7].isPowered()); // white on a red goal
		assertFalse(board(game).tiles[4][7].isPowered()); // red alone on a magenta goal
		assertTrue(board(game).tiles[6][4].isPowered()); // red and blue on a magenta goal
		assertFalse(game.isFinishing());
	}

	/** White from (3,0) waits behind the device, the front beam comes from (3,5). */
	private static void assertReleased(boolean released, String... pieces) {
		// The pieces are copied so the caller's array stays unchanged, and the white lamp always
		// goes last.
		String[] level = Arrays.copyOf(pieces, pieces.length + 1);
		level[pieces.length] = "30l27";
		PlayGame game = start("m0?;", level);
		fire(game);
		// The game is solved only if the device let the white beam on to its goals.
		assertEquals(released, game.isFinishing());
	}

	@Test
	public void splitterAndTeleporterReleaseOnlyOnTheirOwnColourInEitherOrder() {
		// In column 1 the white beam arrives first, in column 4 the front beam does.
		for (int col : new int[] { 1, 4 }) {
			// A splitter sends the white beam north and south, only when green powers it.
			assertReleased(false, "3" + col + "s2?", "35l64", "0" + col + "g07", "6" + col + "g07");
			assertReleased(true, "3" + col + "s2?", "35l62", "0" + col + "g07", "6" + col + "g07");
			// A teleporter sends it east from its exit, only when blue powers it.
			assertReleased(false, "3" + col + "t2?", "35l64", "53y2?", "56g07");
			assertReleased(true, "3" + col + "t2?", "35l61", "53y2?", "56g07");
		}
	}

	/** A beam of the colour at (0, 0), heading the given way, bending towards (10, 0) if it is a corner. */
	private static Prism beam(BeamColor color, Direction direction) {
		Prism beam = new Prism(color, null, direction);
		beam.setOrigin(new PointF(0, 0));
		beam.setEndPoint(new PointF(10, 0));
		return beam;
	}

	@Test
	public void aBendingBeamPassesACellOnlyOnce() {
		GameDevice cell = new EmptyDevice(RuntimeEnvironment.getApplication(), Direction.NORTH);
		Prism first = beam(BeamColor.RED, Direction.CLOCKWISE);
		// The first bending pass through the cell continues.
		cell.receive(first);
		assertFalse(first.isFinished());
		Prism again = beam(BeamColor.RED, Direction.CLOCKWISE);
		// The cell remembers the first pass, so the same bend again ends this beam instead of
		// going round again.
		cell.receive(again);
		assertTrue(again.isFinished());
	}

	@Test
	public void copiedDevicesKeepTheirOwnStoredBeams() {
		Application app = RuntimeEnvironment.getApplication();
		// A gate facing north stores red from its left side; its copy then stores blue there too.
		GateDevice gate = new GateDevice(app, Direction.NORTH);
		gate.receive(beam(BeamColor.RED, Direction.EAST));
		// If the copy shared storage with the original, this blue would replace the red stored
		// there.
		gate.copy().receive(beam(BeamColor.BLUE, Direction.EAST));
		// The release from the south must still carry red, the colour stored before the copy was
		// made.
		assertEquals(BeamColor.RED, gate.receive(beam(BeamColor.RED, Direction.SOUTH))[0].getColor());
		// A teleporter facing north holds red from behind; its copy then holds green too.
		TeleporterInDevice teleporter = new TeleporterInDevice(app, Direction.NORTH);
		teleporter.setPosition(new PointF(50, 50), Direction.EAST);
		teleporter.receive(beam(BeamColor.RED, Direction.NORTH));
		teleporter.copy().receive(beam(BeamColor.GREEN, Direction.NORTH));
		// Green went only into the copy, so the original still holds red.
		assertEquals(BeamColor.RED, teleporter.receive(beam(BeamColor.BLUE, Direction.SOUTH))[0].getColor());
	}

	@Test
	public void scoreStringReadsBack() {
		GameResult mine = new GameResult();
		mine.cost = 2;
		mine.penalty = 7;
		mine.bonus = 1500;
		GameResult best = GameResult.fromString("ann,1,3,500");
		Puzzle puzzle = new Puzzle();
		puzzle.localScore = mine;
		puzzle.globalScore = best;
		Puzzle read = Puzzle.fromString(puzzle.toString());
		assertEquals(mine.toString(), read.localScore.toString());
		assertEquals("ann,1,3,500", read.globalScore.toString());
		// A missing local score must read back as null, not as an empty score.
		puzzle.localScore = null;
		puzzle.title = "Red, Green, 100%";
		puzzle.author = "Ann, Bo";
		// The commas in the title and author must survive the round trip.
		read = Puzzle.fromString(puzzle.toString());
		assertNull(read.localScore);
		assertEquals("Red, Green, 100%", read.title);
		assertEquals("Ann, Bo", read.author);
		assertEquals("ann", read.globalScore.playerName);
		// An empty string is no score at all.
		assertNull(GameResult.fromString(""));
	}

	@Test
	public void setLocalScoreKeepsTheBetterScore() {
		PuzzleStore store = new PuzzleStore(RuntimeEnvironment.getApplication());
		// The store needs its built-in puzzles before a local score can be set.
		assertTrue(store.populateStaticPuzzles());
		long id = store.findIdByGlobalId(1);
		// Fewer tools first, then a bigger bonus, then fewer seconds.
		String[][] steps = { { ",3,50,0", ",3,50,0" }, { ",4,1,5000", ",3,50,0" },
				{ ",3,60,0", ",3,50,0" }, { ",3,40,0", ",3,40,0" }, { ",3,99,500", ",3,99,500" },
				{ ",3,1,0", ",3,99,500" }, { ",2,99,0", ",2,99,0" } };
		// Each pair is the score offered and then the score kept. setLocalScore returns true even
		// when it keeps the older score.
		for (String[] step : steps) {
			assertTrue(store.setLocalScore(id, GameResult.fromString(step[0])));
			assertEquals(step[1], store.getPuzzle(id).localScore.toString());
		}
	}
}
