/*
 * A list screen of recently played puzzles, showing the player's score and the online best for
 * each. createAdapter turns the puzzles from PuzzleStore into string maps for a SimpleAdapter, and
 * the completion column goes through completionViewBinder. Tapping a row opens PrePostGame with
 * that puzzle, and the list is rebuilt when it returns. The completion icons are static bitmaps
 * decoded in onResume and recycled in onPause.
 */
package com.BradeDex.PrismLight;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentPuzzles extends ListActivity {
	private Puzzle[] puzzles;
	
	/**
	 * Static and package-visible. They hold decoded bitmaps only between onResume and onPause and
	 * are null after onPause.
	 */
	static Bitmap attemptedIcon;
	static Bitmap finishedIcon;
	static Bitmap topPlayerIcon;
	
	private static SimpleAdapter.ViewBinder completionViewBinder = new CompletionViewBinder();
	
	/**
	 * Minutes and seconds, each padded to two digits, with no hours: 125 gives "02:05" and 3725
	 * gives "62:05".
	 */
	private static String formatTime(int timeInSeconds) {
		int m = timeInSeconds / 60;
		int s = timeInSeconds % 60;
		
		return  "" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}
	
	private ListAdapter createAdapter() {
		ListAdapter adapter = null;
		
		PuzzleStore store = new PuzzleStore(this);
		// The array is kept in a field because onListItemClick indexes it by row. A null result
		// leaves the list without an adapter.
		puzzles = store.getRecentPuzzles(25);
		if (puzzles == null) {
			adapter = null;
		} else {
			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			// Groups thousands: 1234567 downloads show as "1,234,567".
			DecimalFormat nf = new DecimalFormat("###,###,###");
			for (Puzzle p : puzzles) {
				Map<String, Object> line = new HashMap<String, Object>();
				line.put("title", p.title);
				line.put("score_tools_player", p.localScore != null ? ("" + p.localScore.cost) : "--");
				line.put("score_bonus_player", p.localScore != null ? ("" + p.localScore.bonus) : "--");
				line.put("score_time_player", p.localScore != null ? ("" + formatTime(p.localScore.penalty)) : "--:--");
				line.put("score_tools_online", p.globalScore != null ? ("" + p.globalScore.cost) : "--");
				line.put("score_bonus_online", p.globalScore != null ? ("" + p.globalScore.bonus) : "--");
				line.put("score_time_online", p.globalScore != null ? ("" + formatTime(p.globalScore.penalty)) : "--:--");
				line.put("rating_online", p.averageRating);
				// An empty player name on the global score is shown as "You!".
				line.put("top_name", "Top Player: " + (p.globalScore != null ? (p.globalScore.playerName.equals("") ? "You!" : p.globalScore.playerName) : "--"));
				line.put("downloads", "Downloads: " + nf.format(p.downloads));
				// Completion codes used by the binder: 3 means the local score holder is the
				// global top player, 2 means finished, 1 means attempted, and 0 means none of these.
				if (p.localScore != null && p.globalScore != null && p.localScore.playerName.equals(p.globalScore.playerName)) {
					line.put("completion", "3");
				} else {
					line.put("completion", p.finished ? "2" : (p.attempted ? "1" : "0"));
				}
				data.add(line);
			}
			// The key array and the view id array are matched by position, so both must keep the
			// same order and length (eleven entries).
			adapter = new SimpleAdapter(this, data, R.layout.puzzle_info_row, new String[]{"title", "score_tools_player", "score_bonus_player", "score_time_player", "score_tools_online", "score_bonus_online", "score_time_online", "downloads", "top_name", "rating_online", "completion"}, new int[]{R.id.title, R.id.score_tools_player, R.id.score_bonus_player, R.id.score_time_player, R.id.score_tools_online, R.id.score_bonus_online, R.id.score_time_online, R.id.downloads, R.id.top_name, R.id.rating_online, R.id.completion_status});
			((SimpleAdapter)adapter).setViewBinder(completionViewBinder);
		}
		return adapter;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Rebuilt after any return from PrePostGame, whatever the result, so new scores show.
		setListAdapter(createAdapter());
	}

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_puzzles);
		setListAdapter(createAdapter());
		registerForContextMenu(getListView());
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Bundle b = new Bundle();
		// SimpleAdapter reports a row's position as its id, so id indexes the same puzzles array
		// the rows came from. The puzzle is passed in its toString form.
		b.putString("PrePostGame_puzzle", puzzles[(int)id].toString());
		Intent i = new Intent(this, PrePostGame.class).putExtras(b);
		startActivityForResult(i, 0);
	}
	
	protected void onPause() {
		super.onPause();
		
		ListView lv = getListView();
		// Visible rows drop their completion images before the bitmaps are recycled, so no row
		// draws a recycled bitmap.
		for (int x = 0, n = lv.getChildCount(); x < n; x++) {
			View listItem = lv.getChildAt(x);
			((ImageView)listItem.findViewById(R.id.completion_status)).setImageBitmap(null);
		}
		
		attemptedIcon.recycle();
		attemptedIcon = null;
		finishedIcon.recycle();
		finishedIcon = null;
		topPlayerIcon.recycle();
		topPlayerIcon = null;
	}
	
	protected void onResume() {
		super.onResume();
		
		attemptedIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_attempted, Bitmap.Config.ARGB_8888, null, null);
		finishedIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_finished, Bitmap.Config.ARGB_8888, null, null);
		topPlayerIcon = BitmapUtils.decodeResourceScaled(getResources(), R.drawable.completion_status_top_player, Bitmap.Config.ARGB_8888, null, null);
		
		// Rows are rebound so they pick up the newly decoded icons.
		getListView().invalidateViews();
	}
}
