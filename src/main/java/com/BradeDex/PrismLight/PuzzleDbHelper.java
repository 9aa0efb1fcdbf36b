package com.BradeDex.PrismLight;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A helper that keeps track of locally-stored puzzles.
 */
public final class PuzzleDbHelper extends SQLiteOpenHelper {

	/**
	 * Constructs a database helper.
	 * 
	 * @param context
	 *            context used to open the database
	 */

	public PuzzleDbHelper(Context context) {
		// Version 1 with a default cursor factory; raising the version calls onUpgrade, which
		// leaves the existing table unchanged.
		super(context, "Laser_local_puzzle_storage", null, 1);
	}

	/**
	 * Initializes the storage.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Every column is NOT NULL with a default, so an insert may give only the columns it
		// knows. Ratings and global_id use -1 to mean unset, and last_played -1 means never
		// played.
		db.execSQL("CREATE TABLE puzzles ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "global_id INTEGER NOT NULL DEFAULT -1, "
				+ "creator TEXT NOT NULL DEFAULT '', "
				+ "title TEXT NOT NULL DEFAULT '', "
				+ "downloads INTEGER NOT NULL DEFAULT 0, "
				+ "puzzle TEXT NOT NULL DEFAULT '', "
				+ "tools TEXT NOT NULL DEFAULT '', "
				+ "local_rating FLOAT NOT NULL DEFAULT -1.0, "
				+ "global_rating FLOAT NOT NULL DEFAULT -1.0, "
				+ "local_score TEXT NOT NULL DEFAULT '', "
				+ "global_score TEXT NOT NULL DEFAULT '', "
				+ "last_played INTEGER NOT NULL DEFAULT -1, "
				+ "puzzle_uploaded BOOLEAN NOT NULL DEFAULT FALSE, "
				+ "score_uploaded BOOLEAN NOT NULL DEFAULT FALSE, "
				+ "rating_uploaded BOOLEAN NOT NULL DEFAULT FALSE, "
				+ "attempted BOOLEAN NOT NULL DEFAULT FALSE" + ");");
	}

	/**
	 * Does nothing; there is only one schema version.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

	}
}
