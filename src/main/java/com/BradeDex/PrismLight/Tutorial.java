/*
 * Runs a full-screen, step-by-step tutorial for one puzzle. A static table maps puzzle IDs to
 * ordered lists of screens, each with an optional overlay image resource and a line of text.
 * onCreate builds the views, decodes a background bitmap scaled to the display and works out how
 * much of the display that background leaves empty. It then takes the puzzle ID and screen index
 * from saved state or the launching intent and calls showScreen. The Previous and Next buttons
 * step the index through the list in onClick, and Next on the last screen ends the activity with
 * RESULT_OK. showScreen decodes an overlay only when the image resource changes, and onDestroy
 * recycles the decoded bitmaps.
 */
package com.BradeDex.PrismLight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for managing the tutorial screens which pop up for key
 * puzzles. The tutorial screens are simply images over top of a
 * background. Also, included in each tutorial screen is text
 * describing the scene. Note that only the tutorial screens for the first 50 puzzles
 * exist in this version.
 */
public class Tutorial extends Activity implements View.OnClickListener {
	/** The puzzle ID associated with the puzzle who's tutorial to show */
	private long puzzleId;
	/** The screen number within the tutorial to show */
	private int screenNumber;
	/** The last screen shown in the tutorial (so that it isn't loaded again unless needed) */
	private int lastScreenShown;
	/** The space left on the screen (height, width) around the scaled background image */
	private int[] letterboxOffset;
	
	/**
	 * Mapping from each puzzle to its associated tutorial (if any).
	 */
	private static final Map<Long, List<TutorialScreen>> puzzleScreens;
	static {
		// The table is filled in a plain HashMap and wrapped as unmodifiable only at the end, so
		// nothing can change it after class initialisation. Each key is a puzzle ID, and the list
		// order is the display order: a list index is exactly the screenNumber used by onClick and
		// showScreen. Arrays.asList gives fixed-size lists, so screens can't be added at run time
		// either.
		Map<Long, List<TutorialScreen>> puzzleScreensTemp = new HashMap<Long, List<TutorialScreen>>();
		// An image resource ID of -1 marks a text-only screen: showScreen clears the overlay and
		// decodes nothing for it. Neighbouring screens that share a drawable, such as the two
		// tutorial_level_1_screen_6 entries, reuse the bitmap that is already loaded.
		puzzleScreensTemp.put(1L, Arrays.asList(
				new TutorialScreen(-1, "Hello! My name is Dr. Optik, and this is my magic chalkboard.  Press \"Next\" to see what I'm talking about!"),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_1, "Poof! And a drawing appears... Magic, no?"),
				new TutorialScreen(-1, "Now, down to business... I have 100 puzzles which need your direct attention. The first couple are not too hard."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_2, "Each puzzle has at least 1 laser and 1 goal. Your job is to make sure a laser beam with the goal's color gets to the goal! That's all!"),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_3, "Lasers travel in a straight line most of the time, so what do we do when the goal isn't in front of the laser?"),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_4, "That's right! Put a mirror in the way and reflect the laser beam onto the goal. The beginning puzzles are just that easy."),
				new TutorialScreen(-1, "Now, you need a quick overview of how to go about solving a puzzle. You will have 3 main areas on your screen to interact with..."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_5, "From right to left: the Tool Bin, the Game Board, and the Control buttons (\"Reset\" & \"Fire!\")."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_6, "The Tool Bin contains the tools you're allowed to use to solve the puzzle. To pick a tool, just touch it (a yellow border shows which tool is selected)."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_6, "You can use any tool as many times as you want to solve the puzzle, however the high score goes to the player who can use as few tools, with the largest bonus, and in the shortest time possible."),
				new TutorialScreen(-1, "Now, let's move on to the Game Board. The size of the game board is 7 squares by 7 squares..."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_7, "Here's a depiction of the Game Board. The outer edges (noted by the red X's) can not be changed (ie. you can not place or remove tools)."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_7, "You can only put tools, like mirrors, on the middle of the game board. Any tools which exist at the beginning of the puzzle can not be changed or removed."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_8, "Placing a tool on the board is a two step process. First, touch the screen and slide your finger around to find the tile you want."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_8, "Notice that the tile you're currently touching is bigger than the rest. Once you've found the tile you want, release your finger from the screen."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_9, "The directions that the tool is allowed to face are now showing on top of the game board."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_10, "Step 2 to placing a tool is picking that direction. Again, touch the screen and slide your finger over the direction you want."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_10, "Release your finger to place the tool on the game board."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_11, "As you slide your finger over the different directions, you'll notice 4 \"demos\" of what your tool will look like when placed."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_11, "If you don't want to place the tool on the board anymore, then slide your finger to one of these corners (or until the \"demo\" disappears) then release your finger."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_11, "To delete a tool on the game board, slide your finger over the trash can (in the center) and release."),
				new TutorialScreen(R.drawable.tutorial_level_1_screen_12, "When you think you have the solution to the puzzle, press the \"Fire!\" button to fire the lasers. If you want to start over, then press the \"Reset\" button."),
				new TutorialScreen(-1, "Got it? Let's give it a try on the easiest puzzle I could find... Press Next to continue on to the first level.")
		));
		// Puzzle 2 has four screens, so valid screen numbers run from 0 to 3, and pressing Next on
		// index 3 finishes the activity.
		puzzleScreensTemp.put(2L, Arrays.asList(
				new TutorialScreen(-1, "Well, I hope that first puzzle was easy enough -- but, while you were solving it, I've gone and done something careless..."),
				new TutorialScreen(-1, "I was on my way back with a new batch a puzzles, and slipped on the floor. No, no -- I'm okay. However, the puzzles went flying and ... well needless to say, some of them are damaged."),
				new TutorialScreen(R.drawable.tutorial_level_2_screen_1, "So, if you see a tile on the game board which has a spiderweb of cracks through it ... well, you can blame my clumsiness."),
				new TutorialScreen(R.drawable.tutorial_level_2_screen_1, "Sadly you can't put any tools on broken tiles, but the laser light will pass over them. If anything, it should make the puzzles more challenging, right???")
		));
		puzzleScreensTemp.put(3L, Arrays.asList(
				new TutorialScreen(-1, "These early puzzles have been really easy, mainly because you're only working with a white laser and a white goal. However, now it's time to introduce some color!"),
				new TutorialScreen(R.drawable.tutorial_level_3_screen_1, "I've drawn a color chart to show you how colors of light mix together. Light is 'additive' in nature, which means that when you combine red, green, and blue, you get white!"),
				new TutorialScreen(R.drawable.tutorial_level_3_screen_2, "Now let me show you the crown jewel of these puzzles: the prism! These are specially crafted prisms which can split white light into its red, green and blue components."),
				new TutorialScreen(R.drawable.tutorial_level_3_screen_3, "If you guide white light into the bottom of the prism, it will split. On the other hand if you guide red, green and blue light into the sides, then the light is combined into a white laser!"),
				new TutorialScreen(R.drawable.tutorial_level_3_screen_4, "To help you remember which sides of the prism will correspond to red, green, blue, and white, I've added a little tinting to each side."),
				new TutorialScreen(R.drawable.tutorial_level_3_screen_4, "Here, try you hand at your first puzzle working with a prism.")
		));
		puzzleScreensTemp.put(4L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "Hey, have you noticed the row of 5 brains before and after each level? They indicate the difficulty of each puzzle."),
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "Before you play a puzzle the rating that you see is an average from all the players around the world. I'll keep the worldwide ratings and scores up to date if you have Download Sync enabled in the Settings."),
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "After you finish a puzzle, you have the chance to rate it yourself. However, your rating will only be shared with the world if you have Upload Sync enabled in the Settings."),
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "Your Download Sync is enabled by default, so if you have a good connection to the internet you should see other players' ratings and scores."),
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "However your Upload Sync is disabled by default because you need to get a login before sharing your puzzles, scores, and ratings with the world."),
				new TutorialScreen(R.drawable.tutorial_level_4_screen_1, "To get your username & password, just go to puzzlesite.example to register. You'll only have to do it once!")
		));
		puzzleScreensTemp.put(5L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_5_screen_1, "Are you starting to wonder what those emblems are that sit behind the scores before and after a game?"),
				new TutorialScreen(R.drawable.tutorial_level_5_screen_1, "They indicate your \"completion\" of that level. If there's no emblem, then you haven't even tried to play it yet."),
				new TutorialScreen(R.drawable.tutorial_level_5_screen_1, "If you've finished a level, then you get the brain with the mortarboard (graduation cap)."),
				new TutorialScreen(R.drawable.tutorial_level_5_screen_1, "If you've only attempted a level, but never finished it, then you get the brain with the lightning bolts surrounding it."),
				new TutorialScreen(R.drawable.tutorial_level_5_screen_1, "And, if you've beaten the level with the fewest tools, the highest bonus, and in the shortest time possible, you get the crown because you're the top player in the world!")
		));
		puzzleScreensTemp.put(6L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_6_screen_1, "Something to note: the mirrors work on both sides... so if you ever have to \"block\" light from reaching a goal while reflecting another light, a mirror is a good option."),
				new TutorialScreen(R.drawable.tutorial_level_6_screen_1, "Remember, a goal will only trigger if the exact color of light hits it - no more, no less.")
		));
		// The keys are not consecutive. Puzzles with no entry, such as 7 or 22, make hasPuzzle
		// return false.
		puzzleScreensTemp.put(21L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_21_screen_1, "A quick refresher on the additive colors of light is probably in order. These next puzzles deal with combining 2 colors at a time."),
				new TutorialScreen(R.drawable.tutorial_level_21_screen_2, "A prism adds only the colors which enter into it. So, if you only guide red and green light into a prism, then yellow light is emitted."),
				new TutorialScreen(R.drawable.tutorial_level_21_screen_2, "Conversely, if you guide yellow light into the base of the prism, then it will be split into red and green.")
		));
		puzzleScreensTemp.put(25L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_25_screen_1, "Did you know that there are two control schemes that you can pick from in the Settings?"),
				new TutorialScreen(R.drawable.tutorial_level_25_screen_1, "The default is \"Slow and Sure\" which requires two touches to place a tool on the game board."),
				new TutorialScreen(R.drawable.tutorial_level_25_screen_1, "\"Quick and Confident\" allows you to place a tool on the game board with only one touch."),
				new TutorialScreen(R.drawable.tutorial_level_25_screen_1, "Why should you care? Remember, the high score first depends on the number of tools and bonuses, but tie-breakers go to the lowest overall time...")
		));
		puzzleScreensTemp.put(31L, Arrays.asList(
				new TutorialScreen(-1, "Welcome to Stage 4! Finally, you're moving up in the world. The puzzles are now going to get harder because I'm adding more tools."),
				new TutorialScreen(R.drawable.tutorial_level_31_screen_1, "I'll start by adding a basic tool: the color filter. On the board you'll notice I've drawn a mirror and a color filter."),
				new TutorialScreen(R.drawable.tutorial_level_31_screen_1, "They look very similar, except that the filter is a little bit thicker in the middle."),
				new TutorialScreen(R.drawable.tutorial_level_31_screen_2, "Each filter also has a color associated with it. This one is red. It only allows red light to pass through it."),
				new TutorialScreen(R.drawable.tutorial_level_31_screen_2, "In this case it effectively removes the green and the blue components from the white laser."),
				new TutorialScreen(R.drawable.tutorial_level_31_screen_3, "You can place filters in the same 8 directions as a mirror. Notice that multiple beams of light can pass through a single filter a certain angles.")
		));
		puzzleScreensTemp.put(32L, Arrays.asList(
				new TutorialScreen(-1, "Alright, well it seems you have the basics down. Now, here's a little something to stimulate your cranium..."),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_1, "Here is a yellow filter. If you put white light into the filter, obviously yellow would emerge. But what about a magenta light?"),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_1, "To figure the answer, it's best to think about what colors the filter DOESN'T let through."),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_1, "In this case a yellow filter lets red and green pass through, but removes any blue component of the light."),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_1, "So, again, if a magenta light passes through a yellow filter, what do you get?"),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_2, "Correct! You are left with only the red component."),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_2, "This is because magenta is made up of red and blue, but the blue is \"blocked\" by the yellow filter."),
				new TutorialScreen(R.drawable.tutorial_level_32_screen_2, "Memorizing this simple color chart will definitely come in handy! Enjoy your next puzzle!")
		));
		puzzleScreensTemp.put(33L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "Now, a word about my special prisms. The tinting on the sides acts as a filter as well."),
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "Yes, I know, I know... a powerful little device. So what does that mean to you?"),
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "That's right, you can use a prism to filter only the red, green, or blue components from any light."),
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "In this case, the red component of the magenta light is removed, leaving only blue."),
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "And, since there are no other \"inputs\" to the prism, only blue light is emitted at the base of the prism."),
				new TutorialScreen(R.drawable.tutorial_level_33_screen_1, "There are several other special ways to put this functionality to use... but I'll leave that for you to discover...")
		));
		puzzleScreensTemp.put(41L, Arrays.asList(
				new TutorialScreen(-1, "I really think you're going to love this stage... I'm giving you access to my next favorite tools besides the prism..."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_1, "What's this, you ask? It's a black hole! Well, I guess on the board here it's really a \"white\" hole, but I don't have any black chalk."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_1, "Whatever you do, don't tell those folks over at CERN and the LHC what I've stumbled upon... I don't want to steal their thunder."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_1, "These are really miniature black holes, and I promise you, they're perfectly safe. Now, how to use them in my puzzles:"),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_2, "When placed on the game board, black holes are surrounded by 8 tiles."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_3, "The black hole's gravity which can affect light is shown by the red circle."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_3, "This means that light can only be affected by the black hole is it passes over one of the 4 tiles shown in white."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_4, "Here, a laser is sent next to a black hole and is \"caught\" in its gravitational field. It will orbit around indefinitely unless we do something..."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_5, "One of the only ways to force a laser away from a black hole is by using a mirror in one of the 4 tiles where the light will pass."),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_5, "The mirror reflects the light directly away from the black hole, so it can continue on its way!"),
				new TutorialScreen(R.drawable.tutorial_level_41_screen_5, "Easy enough, right? Here, try solving your first puzzle with a black hole...")
		));
		puzzleScreensTemp.put(44L, Arrays.asList(
				new TutorialScreen(-1, "How are you liking working with black holes? Pretty fun, right? Well, if you think about it, there's a lot more you can do with them..."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_1, "Have you ever thought about what happens when you place black holes close to each other?"),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_2, "Remember what the \"gravity ring\" looks like around the black holes that affect the light? I've outlined it again in red."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_2, "Take a close look directly in between the black holes at the red dot. That is where the gravity of each black hole cancels the other out."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_2, "How does this affect you at all? Well, take a look at this example..."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_3, "Let's say I have a blue and red laser passing on either side of these black holes. How will the light travel when it continues?"),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_4, "Yes! Each light will bend around until it reaches a point where the gravity from each black hole is the same."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_4, "At that point, the light continues to travel on in a straight direction because each black hole's gravity cancels the other out!"),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_4, "You may also notice that where the lasers overlap, the colors mix. Hmm... that seems like something you could put to good use..."),
				new TutorialScreen(R.drawable.tutorial_level_44_screen_4, "There are other interesting configurations with black holes and other devices... but I'll leave those for you to discover.")
		));
		puzzleScreensTemp.put(45L, Arrays.asList(
				new TutorialScreen(R.drawable.tutorial_level_45_screen_1, "Ever wonder how your Bonus is calculated at the end of each level?"),
				new TutorialScreen(R.drawable.tutorial_level_45_screen_2, "Bonuses are handed out for completing a puzzle on your first attempt, and even for your first time solving it."),
				new TutorialScreen(R.drawable.tutorial_level_45_screen_2, "Oh yeah, and if you can finish a puzzle without using a mirror -- you get a little bonus too."),
				new TutorialScreen(R.drawable.tutorial_level_45_screen_2, "What should you use instead of mirrors? Well, black holes for one ... and several others too, but you'll have to discover those on your own."),
				new TutorialScreen(R.drawable.tutorial_level_45_screen_2, "There are other ways to gain bonuses by using other tools in interesting ways... but, I can't give away all my secrets, can I?"),
				new TutorialScreen(R.drawable.tutorial_level_45_screen_2, "Remember, if players are tied in the number of tools, then the high score goes to the player with the highest bonus.")
		));
		// Key 0 holds the finale screens. When the activity is started with no extras at all,
		// puzzleId keeps its field default of 0, so this list is the one shown.
		puzzleScreensTemp.put(0L, Arrays.asList(
				new TutorialScreen(-1, "Congratulations! You've finished 50 of my puzzles! But, more puzzles await you in the full version of Prism..."),
				new TutorialScreen(R.drawable.tutorial_finale_screen_1, "In the full version, you get all 100 puzzles, which include Splitters, Wormholes, Polarized Mirrors, and more -- oh my!"),
				new TutorialScreen(R.drawable.tutorial_finale_screen_2, "Also, in the full version, your scores can be uploaded to compete on the world-wide leaderboards. But wait, there's more! ..."),
				new TutorialScreen(R.drawable.tutorial_finale_screen_2, "Not only can you create and upload your own levels in the full version, but you'll have access to the virtually limitless supply of puzzles made by people from all over the world!"),
				new TutorialScreen(R.drawable.tutorial_finale_screen_2, "I hope to see you back here soon!")
		));
		
		// Reads from this map happen in hasPuzzle, onClick and showScreen. All of them rely on the
		// key set fixed here.
		puzzleScreens = Collections.unmodifiableMap(puzzleScreensTemp);
	}

	/**
	 * The background view where the background image should be set
	 */
	private ImageView backgroundView;
	/**
	 * The buttons to move to the previous and next tutorial screens
	 */
	private Button previousButton, nextButton;
	/**
	 * The image viewer to show images with a transparent background on top of the background
	 */
	private ImageView screenView;
	/**
	 * The text view to update with the text associated with each screen
	 */
	private TextView textView;
	/**
	 * The background bitmap image to display in the background
	 */
	private Bitmap backgroundBitmap;
	/**
	 * The screen bitmap image to display on top of the background
	 */
	private Bitmap screenBitmap;
	
	/**
	 * Determine if a tutorial exists for a given puzzle ID
	 * @param puzzleId The puzzle in question
	 * @return true if a tutorial exists for that puzzle, false if not
	 */
	public static boolean hasPuzzle(long puzzleId) {
		// Only the key set is checked. An entry whose list was empty would still count as a
		// tutorial, although every entry built above has at least two screens.
		if(puzzleScreens.containsKey(puzzleId)) {
			return true;
		} else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The view is compared by reference with the two buttons registered in onCreate. Clicks
		// from any other view fall through and do nothing.
		if(v == previousButton) {
			// This guard keeps screenNumber from going below 0. showScreen checks only the upper
			// bound, and a negative index would fail in List.get.
			if(screenNumber > 0) {
				screenNumber--;
				showScreen(puzzleId, screenNumber);
			}
		} else if(v == nextButton) {
			// The last valid index is size - 1. For puzzle 1's 23 screens, Next steps from 0 up to
			// 22 and on 22 takes the finish branch instead.
			if(screenNumber < puzzleScreens.get(puzzleId).size() - 1) {
				screenNumber++;
				showScreen(puzzleId, screenNumber);
			} else {
				// Only this path sets RESULT_OK. Leaving by the back key keeps the Activity
				// default of RESULT_CANCELED, so a caller that asked for a result can tell whether
				// the tutorial was read through to the end.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Display the tutorial screen for the given puzzle ID and tutorial screen number
	 * @param puzzleId The puzzle ID associated with the tutorial screen
	 * @param screenNumber The tutorial screen number in the sequence of tutorial images
	 */
	private void showScreen(long puzzleId, int screenNumber) {
		// The || short-circuits, so puzzleScreens.get is reached only for a known ID and never
		// returns null here. An unknown ID, such as the -1 default read in onCreate when the extra
		// is absent, shows the toast and closes the activity. The return stops the code below from
		// touching the missing list.
		if(!hasPuzzle(puzzleId) || screenNumber >= puzzleScreens.get(puzzleId).size()) {
			Toast.makeText(this, "Bad puzzle ID passed!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Previous is disabled on the first screen to match the lower-bound guard in onClick. Next
		// is never disabled because on the last screen it acts as the finish button.
		previousButton.setEnabled(screenNumber == 0 ? false : true);
		TutorialScreen tutorialScreen = (TutorialScreen)puzzleScreens.get(puzzleId).get(screenNumber);
		// Also reload when the bitmap is gone (e.g. after the activity was recreated)
		if(tutorialScreen.imageResId != lastScreenShown || screenBitmap == null) {
			// The view is unbound before the old bitmap is recycled, so it is never left drawing a
			// recycled bitmap.
			screenView.setImageBitmap(null);
			if(screenBitmap != null) {
				screenBitmap.recycle();
				screenBitmap = null;
			}
			// For a text-only screen (-1) nothing is decoded, so the overlay stays empty and
			// screenBitmap stays null. Because of that null, the next call reloads even if its
			// resource ID is also -1, which only clears the already empty view again.
			if(tutorialScreen.imageResId != -1) {
				// ARGB_8888 keeps the alpha channel, so the transparent parts of the overlay let
				// the background show through. Unlike the background decode, no target width or
				// height is passed.
				screenBitmap = BitmapUtils.decodeResourceScaled(getResources(), tutorialScreen.imageResId,
						Bitmap.Config.ARGB_8888, null, null);
				// The overlay is fitted to the display minus the letterbox offsets, which is the
				// area the scaled background actually covers. For example, on an 800x480 display
				// with an 80-pixel width offset, the fit target is 480 high by 720 wide, so the
				// drawing lines up with the background.
				screenView.setImageMatrix(BitmapUtils.createFitMatrix(screenBitmap.getHeight(), screenBitmap.getWidth(),
						getWindowManager().getDefaultDisplay().getHeight() - letterboxOffset[0],
						getWindowManager().getDefaultDisplay().getWidth() - letterboxOffset[1], false));
				screenView.setImageBitmap(screenBitmap);
			}
			// lastScreenShown holds the resource ID last loaded, not a screen index, and -1 means
			// no overlay. The comparison above therefore skips decoding when consecutive screens
			// use the same drawable.
			lastScreenShown = tutorialScreen.imageResId;
		}
		// The text changes on every call, even when the overlay bitmap is reused.
		textView.setText(tutorialScreen.text);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or Android throws. That is why the
		// title bar is removed and fullscreen is set before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.tutorial);
		
		backgroundView = (ImageView)findViewById(R.id.background);
		screenView = (ImageView)findViewById(R.id.screen);
		previousButton = (Button)findViewById(R.id.previous);
		nextButton = (Button)findViewById(R.id.next);
		textView = (TextView)findViewById(R.id.text);
		// This activity listens to both buttons, and onClick tells them apart by reference.
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		// The display size is read here to act as the decode target for the background.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth(),
			screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// RGB_565 uses two bytes per pixel instead of four and has no alpha channel, which suits
		// the opaque background layer at the bottom of the stack.
		backgroundBitmap = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.background,
				Bitmap.Config.RGB_565, 
				new Float(screenWidth), 
				new Float(screenHeight));
		
		// The fit matrix is built from the decoded bitmap's real size against the full display,
		// because the decode may not produce exactly the requested dimensions.
		backgroundView.setImageMatrix(BitmapUtils.createFitMatrix(backgroundBitmap.getHeight(),
				backgroundBitmap.getWidth(),
				getWindowManager().getDefaultDisplay().getHeight(),
				getWindowManager().getDefaultDisplay().getWidth(),
				false));
		backgroundView.setImageBitmap(backgroundBitmap);
		
		// Work out how much of the screen height or width the scaled background leaves free
		letterboxOffset = new int[2];
		// These rectangles compare the decoded background with the display to find the scale the
		// fit uses and the space it leaves free.
		Display display = getWindowManager().getDefaultDisplay();
		Rect imageRect = new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		Rect screenRect = new Rect(0, 0, display.getWidth(), display.getHeight());
		if(letterboxOffset != null && letterboxOffset.length >= 2) {
			// The smaller of the two ratios is the one that lets the whole image fit, and the free
			// space lies along the other axis.
			float heightScale = (float)screenRect.height() / imageRect.height();
			float widthScale = (float)screenRect.width() / imageRect.width();
			letterboxOffset[0] = 0;
			letterboxOffset[1] = 0;
			// Example: a 600 wide by 400 high image on an 800x480 display gives heightScale 1.2
			// and widthScale 1.333. Height limits the fit, so the width offset is 800 - 1.2*600 =
			// 80 and the height offset stays 0.
			if(heightScale < widthScale) {
				letterboxOffset[1] = (int)(screenRect.width() - heightScale * imageRect.width());
			} else if(heightScale > widthScale) {
				letterboxOffset[0] = (int)(screenRect.height() - imageRect.height() * widthScale);
			}
		}
		
		// A saved bundle means the activity is being recreated, for example after a rotation.
		// Progress is restored from the keys written in onSaveInstanceState, and those key strings
		// must stay identical in both methods.
		if(savedInstanceState != null) {
			puzzleId = savedInstanceState.getLong("Tutorial_puzzle_id", -1);
			screenNumber = savedInstanceState.getInt("Tutorial_screen_number", 0);
			lastScreenShown = savedInstanceState.getInt("Tutorial_last_screen_shown", -1);
		} else {
			// A fresh start reads the puzzle ID from the intent. If the extras exist but lack the
			// key, puzzleId becomes -1 and showScreen rejects it. If there are no extras, puzzleId
			// keeps its default of 0.
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				puzzleId = extras.getLong("Tutorial_puzzle_id", -1);
			}
			screenNumber = 0;
			// -1 here means no overlay has been loaded yet, so the first showScreen call takes the
			// reload path.
			lastScreenShown = -1;
		}
		// This call must come after the views, the background and letterboxOffset are set up,
		// because showScreen uses all of them and validates the puzzle ID itself.
		showScreen(puzzleId, screenNumber);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The bitmaps are decoded in onCreate only, so they are released when the activity is
		// destroyed and not each time it leaves the foreground.
		super.onDestroy();
		
		// Unbind the bitmaps from the image views and free their memory
		backgroundView.setImageBitmap(null);
		// Recycling frees the pixel memory right away instead of waiting for garbage collection.
		// Setting the field to null keeps a recycled bitmap from being used again.
		if(backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		screenView.setImageBitmap(null);
		// screenBitmap is null while a text-only screen is shown, so the guard is needed on that
		// path.
		if(screenBitmap != null) {
			screenBitmap.recycle();
			screenBitmap = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// lastScreenShown is saved along with the position. The recreated activity still starts
		// with no overlay bitmap, so its first showScreen call decodes the image again.
		outState.putLong("Tutorial_puzzle_id", puzzleId);
		outState.putInt("Tutorial_screen_number", screenNumber);
		outState.putInt("Tutorial_last_screen_shown", lastScreenShown);
	}
}
