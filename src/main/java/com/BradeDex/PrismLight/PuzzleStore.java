/*
 * Keeps the game's puzzles in a local SQLite table named puzzles and converts between its rows and
 * Puzzle objects. Writes go through savePuzzles, which uses toContentValues to write only the
 * fields a Puzzle actually sets, so callers can build a Puzzle holding just a local id plus one
 * value and update that single column. Reads go through queryPuzzles, usually with a WHERE clause
 * from buildWhereClause, which always limits results to rows whose puzzle data is not empty. Every
 * database method opens its own handle, closes it before returning, and runs inside a monitor on
 * one static object shared by all instances. populateStaticPuzzles wipes the table and reloads the
 * built-in puzzles so they get local ids 1 to N in array order.
 */
package com.BradeDex.PrismLight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PuzzleStore {
	
	/**
	 * Built-in puzzles, one comma-separated string each, read by populateStaticPuzzles as global
	 * id, title, author, puzzle data and tools. An entry's position in the array plus one becomes
	 * its local id after a reset, so reordering or removing entries changes which ids
	 * markPuzzlesUploaded receives there.
	 */
	private static String[] presetPuzzles = {
		"1,Reflection,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g37;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;",
		
		"2,Broken Tiles,Lanternworks,77;n0?;n0?;n0?;n0?;g47;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;l07;n0?;n0?;n0?;,m0?;",
		
		"3,Prism Intro,Lanternworks,77;n0?;n0?;n0?;l42;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l24;n0?;n0?;n0?;n0?;n0?;l61;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g17;n0?;n0?;n0?;,p0?;",
		
		"4,Offset,Lanternworks,77;n0?;n0?;n0?;l47;n0?;n0?;n0?;n0?;n0?;n0?;x3?;n0?;n0?;n0?;n0?;n0?;n0?;x3?;n0?;n0?;g14;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g11;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g12;n0?;n0?;,m0?;p0?;",
		
		"5,The Long Way Around,Lanternworks,77;n0?;n0?;g34;n0?;n0?;n0?;n0?;n0?;n0?;x3?;n0?;n0?;n0?;n0?;l27;n0?;n0?;p6?;n0?;n0?;g22;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;g11;n0?;n0?;,m0?;p0?;",
		
		"6,Blocking,Lanternworks,77;n0?;n0?;n0?;g32;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;p2?;x1?;x1?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"7,Recombining,Lanternworks,77;n0?;n0?;n0?;l41;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l22;n0?;n0?;n0?;n0?;n0?;g57;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;l04;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"8,2 Sides To Every Mirror,Lanternworks,77;n0?;n0?;n0?;l41;n0?;n0?;n0?;n0?;x3?;x3?;x3?;x3?;x3?;n0?;n0?;x3?;n0?;n0?;n0?;x5?;n0?;g17;x1?;n0?;n0?;n0?;x5?;l62;n0?;x1?;n0?;n0?;n0?;x5?;n0?;n0?;x1?;x1?;x1?;x1?;x7?;n0?;n0?;n0?;n0?;l04;n0?;n0?;n0?;,m0?;p0?;",
		
		"9,Cramped Spaces,Lanternworks,77;n0?;n0?;n0?;l44;n0?;n0?;n0?;n0?;x3?;x3?;x3?;x3?;x1?;n0?;n0?;x3?;n0?;m1?;n0?;x1?;n0?;g14;x1?;x1?;n0?;x7?;x2?;g61;n0?;x1?;n0?;m5?;n0?;x2?;n0?;n0?;x0?;x1?;x1?;x2?;x2?;n0?;n0?;n0?;n0?;l01;n0?;n0?;n0?;,m0?;p0?;",
		
		"10,Graduation,Lanternworks,77;n0?;g37;n0?;l41;n0?;n0?;n0?;n0?;x3?;n0?;x5?;n0?;n0?;n0?;n0?;x3?;n0?;n0?;n0?;n0?;n0?;n0?;x3?;n0?;n0?;n0?;n0?;l64;n0?;x3?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l02;n0?;n0?;n0?;,m0?;p0?;",
		
		"11,Minefield,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g11;x0?;n0?;x1?;n0?;x0?;n0?;g14;n0?;x1?;n0?;x1?;n0?;l67;g12;x1?;n0?;x0?;n0?;x0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"12,Gooooooal!,Lanternworks,77;n0?;l47;n0?;g41;n0?;l47;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g14;g12;g11;g12;g14;n0?;,m0?;p0?;",
		
		"13,Defense,Lanternworks,77;n0?;g22;n0?;l47;n0?;g51;n0?;g01;n0?;n0?;n0?;n0?;n0?;g52;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g12;n0?;n0?;n0?;n0?;n0?;g11;n0?;g11;n0?;l07;n0?;g12;n0?;,m0?;p0?;",
		
		"14,Behind you!,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l67;g14;g11;g12;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"15,Corner Pocket,Lanternworks,77;n0?;l41;g17;n0?;n0?;n0?;n0?;l24;n0?;n0?;n0?;x1?;x1?;n0?;l22;n0?;n0?;n0?;x1?;x1?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"16,Obstacles,Lanternworks,77;n0?;n0?;n0?;g17;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l22;m3?;n0?;n0?;m5?;m3?;n0?;l24;n0?;n0?;n0?;n0?;n0?;n0?;l21;m1?;n0?;n0?;m3?;m1?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"17,Blocked,Lanternworks,77;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g02;m7?;n0?;x2?;x2?;x2?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;,m0?;p0?;",
		
		"18,Two's a Crowd,Lanternworks,77;n0?;l42;l42;n0?;g67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l61;n0?;n0?;n0?;n0?;n0?;n0?;l64;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l01;l04;n0?;,m0?;p0?;",
		
		"19,Double Up to Catch Up,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g22;n0?;n0?;n0?;n0?;n0?;g41;g22;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g24;n0?;g24;n0?;n0?;,m0?;p0?;",
		
		"20,White + Green = Not Simple,Lanternworks,77;n0?;l42;n0?;n0?;n0?;n0?;n0?;l22;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l21;n0?;n0?;n0?;n0?;n0?;l64;n0?;g07;n0?;n0?;n0?;g22;n0?;,m0?;p0?;",
		
		"21,Who You Callin' Yellow?,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"22,Putting Back The Pieces,Lanternworks,77;n0?;n0?;n0?;l41;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g43;n0?;l07;n0?;g25;n0?;,m0?;p0?;",
		
		"23,Lots O Prisms,Lanternworks,77;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;,m0?;p0?;",
		
		"24,Three Kings,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;n0?;n0?;n0?;n0?;g23;g25;n0?;n0?;n0?;n0?;n0?;l67;l27;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;p0?;",
		
		"25,Letting Blue Through,Lanternworks,77;n0?;n0?;n0?;l41;n0?;n0?;n0?;l22;n0?;n0?;n0?;n0?;n0?;l64;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l24;n0?;n0?;n0?;n0?;n0?;l62;n0?;n0?;n0?;g21;n0?;n0?;n0?;,m0?;p0?;",
		
		"26,Decomposition,Lanternworks,77;n0?;g22;n0?;n0?;n0?;n0?;n0?;g04;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l23;n0?;n0?;n0?;n0?;n0?;l66;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g22;n0?;n0?;n0?;n0?;n0?;g21;n0?;,m0?;p0?;",
		
		"27,Across The Way,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;l41;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g25;n0?;n0?;n0?;n0?;n0?;l64;g24;n0?;n0?;n0?;n0?;n0?;l64;g25;n0?;n0?;n0?;n0?;n0?;l64;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l01;n0?;,m0?;p0?;",
		
		"28,Monster In The Closet,Lanternworks,77;n0?;n0?;g04;g22;g21;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l21;n0?;n0?;n0?;n0?;n0?;n0?;l22;n0?;n0?;n0?;n0?;n0?;g27;l24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l02;l01;l04;n0?;n0?;,m0?;p0?;",
		
		"29,Sick And Twisted,Lanternworks,77;n0?;n0?;n0?;l43;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;x2?;n0?;n0?;n0?;g26;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;l05;n0?;n0?;n0?;,m0?;p0?;",
		
		"30,For Serious? Come On!,Lanternworks,77;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;x2?;x2?;n0?;x2?;x4?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;,m0?;p0?;",
		
		"31,Filters - Easy As 1 2 3,Lanternworks,77;n0?;n0?;n0?;g41;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l25;n0?;n0?;n0?;n0?;n0?;l66;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g22;n0?;n0?;n0?;,m0?;f02;f01;",
		
		"32,A Common Color,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l27;n0?;x2?;x2?;x2?;x2?;g24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;f06;f05;",
		
		"33,Don't Be Fooled,Lanternworks,77;n0?;n0?;n0?;g27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l23;n0?;n0?;n0?;n0?;n0?;l65;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l06;n0?;n0?;n0?;,m0?;p0?;f06;f03;f05;",
		
		"34,Crossing Over,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;g22;n0?;l25;n0?;x2?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l26;n0?;x2?;n0?;x2?;n0?;g41;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l23;n0?;x2?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g24;n0?;,m0?;f06;f03;f05;",
		
		"35,Light Work,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;l43;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l66;n0?;x2?;n0?;n0?;n0?;n0?;l65;n0?;x2?;x2?;n0?;n0?;n0?;n0?;n0?;x2?;x2?;n0?;n0?;n0?;n0?;g21;n0?;n0?;x2?;x2?;n0?;n0?;n0?;g22;g24;n0?;n0?;n0?;n0?;,m0?;f06;f03;f05;",
		
		"36,Around & Back Again,Lanternworks,77;n0?;l47;g21;n0?;n0?;n0?;n0?;l27;x2?;x0?;n0?;n0?;n0?;n0?;g22;x0?;x0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;,m0?;f06;f03;f05;",
		
		"37,Mixed Feelings,Lanternworks,77;n0?;n0?;n0?;l45;n0?;n0?;n0?;l26;x2?;n0?;n0?;n0?;x4?;l63;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;x2?;n0?;n0?;g21;n0?;g22;n0?;g24;n0?;,m0?;f06;f03;f05;",
		
		"38,Lone Wolf,Lanternworks,77;n0?;g21;g22;g24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;f33;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l07;l07;l07;n0?;n0?;n0?;,m0?;f06;f03;f05;",
		
		"39,Symmetry,Lanternworks,77;n0?;n0?;n0?;n0?;g21;l47;n0?;n0?;n0?;n0?;n0?;n0?;x2?;l67;n0?;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;x2?;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;n0?;l27;x2?;n0?;n0?;n0?;n0?;n0?;n0?;l07;g24;n0?;n0?;n0?;n0?;,m0?;f06;f03;f05;",
		
		"40,No Vacancy,Lanternworks,77;n0?;l47;g25;n0?;g21;l47;n0?;l27;n0?;n0?;n0?;n0?;n0?;l67;g24;n0?;n0?;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;g21;l27;n0?;n0?;n0?;n0?;n0?;l67;n0?;l07;g24;n0?;g25;l07;n0?;,m0?;f06;f03;f05;",
		
		"41,Light Bending 101,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;x6?;n0?;n0?;n0?;n0?;n0?;n0?;x6?;n0?;n0?;n0?;g67;n0?;n0?;x6?;n0?;n0?;n0?;n0?;n0?;n0?;x6?;n0?;n0?;n0?;n0?;n0?;n0?;x6?;n0?;n0?;n0?;n0?;n0?;n0?;l07;n0?;n0?;n0?;,m0?;b0?;",
		
		"42,Shaping Your Destiny,Lanternworks,77;n0?;l47;n0?;n0?;n0?;n0?;n0?;l27;n0?;x4?;x4?;x4?;x4?;n0?;n0?;x4?;n0?;n0?;n0?;n0?;n0?;n0?;x4?;n0?;n0?;n0?;n0?;n0?;n0?;x4?;n0?;n0?;n0?;n0?;n0?;n0?;x4?;n0?;n0?;n0?;b2?;g27;n0?;n0?;n0?;n0?;n0?;g27;n0?;,m0?;b0?;",
		
		"43,Living On The Edge,Lanternworks,77;l22;n0?;n0?;n0?;n0?;n0?;l61;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;g26;b6?;n0?;n0?;n0?;n0?;n0?;b2?;g22;n0?;n0?;n0?;n0?;n0?;g21;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l24;n0?;n0?;n0?;n0?;n0?;l66;,m0?;b0?;",
		
		"44,Striking A Balance,Lanternworks,77;n0?;n0?;l22;g22;n0?;n0?;n0?;n0?;n0?;b2?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;b2?;n0?;n0?;n0?;n0?;n0?;g27;l67;n0?;n0?;,m0?;b0?;",
		
		"45,Separate Yet Equal,Lanternworks,77;n0?;n0?;n0?;n0?;l47;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g26;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l07;n0?;n0?;n0?;n0?;,m0?;p0?;b0?;",
		
		"46,A New Way To Combine,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;l42;n0?;l24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l61;n0?;g27;n0?;n0?;n0?;n0?;n0?;,m0?;b0?;",
		
		"47,Doubled Over,Lanternworks,77;n0?;n0?;g25;n0?;g42;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;x2?;n0?;n0?;n0?;n0?;n0?;n0?;l07;n0?;n0?;n0?;,m0?;p0?;b0?;",
		
		"48,A Blast From The Past,Lanternworks,77;n0?;l47;n0?;n0?;n0?;l47;n0?;l27;n0?;n0?;n0?;n0?;n0?;l67;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;g24;n0?;g21;n0?;n0?;n0?;g22;n0?;,m0?;b0?;f06;f03;f05;",
		
		"49,Curveball,Lanternworks,77;n0?;n0?;n0?;n0?;n0?;n0?;l47;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;n0?;g23;n0?;n0?;n0?;n0?;n0?;n0?;g22;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l07;,m0?;p0?;b0?;f06;f03;f05;",
		
		"50,Quadroceritops Rex,Lanternworks,77;n0?;l64;n0?;g21;n0?;l27;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;g27;n0?;n0?;n0?;n0?;n0?;g24;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;n0?;l61;n0?;g22;n0?;l22;n0?;,m0?;p0?;b0?;"
	};
	
	/**
	 * Static, so every PuzzleStore instance synchronizes on the same object and database access is
	 * serialized across instances.
	 */
	private static Boolean lock;
	private PuzzleDbHelper dbHelper;
	/**
	 * Shown as the author of rows with an empty creator and as the player on a loaded local score;
	 * never null after construction.
	 */
	private String playerName;
	
	/**
	 * Takes the name from Settings.getValidatedUsername and stores an empty string when that
	 * returns null.
	 */
	public PuzzleStore(Context context) {
		dbHelper = new PuzzleDbHelper(context);
		playerName = Settings.getValidatedUsername(context);
		if (playerName == null) playerName = "";
		// Created only by the first instance; later instances reuse it so they all share one
		// monitor.
		if (lock == null) lock = new Boolean(false);
	}
	
	// Saves a puzzle to the database. If the puzzle is already in the database, it
	// is merged with the current data.
	private boolean savePuzzles(Puzzle[] puzzles) {
		// Each Puzzle is looked up by its local id or global id. A match is updated in place, and
		// anything else is inserted, with the new row id written back into p.localId. The result
		// is false if any single write fails, but the loop still tries the remaining puzzles.
		synchronized (lock) {
			if (puzzles == null)
				return false;
			
			// No database available; report success
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A missing database is treated as success, so callers get true even though nothing
			// was stored.
			if (db == null)
				return true;
			
			boolean success = true;
			
			// Create or update each puzzle
			for (Puzzle p : puzzles) {
				// Look for either the local id or global id
				String hasClauses = "";
				// Example: localId 5 and globalId 12 give "`_id`=5 OR `global_id`=12"; with only
				// globalId 12 set the clause is just "`global_id`=12".
				if (p.localId != -1)
					hasClauses += "`_id`=" + p.localId;
				if (p.globalId != -1)
					hasClauses += (hasClauses.equals("") ? "" : " OR ") + "`global_id`=" + p.globalId;
				
				// Does the record exist already?
				boolean exists = false;
				// When both ids are -1 no lookup runs, exists stays false and the puzzle is
				// inserted as a new row.
				if (!hasClauses.equals("")) {
					Cursor cursor = db.query(
						"puzzles",																	// FROM
						new String[] { "_id" },											// SELECT
						hasClauses,																	// WHERE
						null,																				// GROUP BY
						null,																				// HAVING
						null,																				// ORDER BY
						null																				// LIMIT
					);
					if (cursor != null) {
						exists = cursor.moveToFirst();
						cursor.close();
					}
				}
				
				// The row is found by either id, but the update targets `_id` equal to p.localId,
				// so it changes a row only when the local id matches one.
				if (exists) {
					// If it exists, simply update the record
					if (db.update("puzzles", toContentValues(p), "`_id`=" + p.localId, null) <= 0)
						success = false;
				}
				else {
					// If it doesn't exist, create a new record
					p.localId = (int) db.insert("puzzles", null, toContentValues(p));
					// SQLiteDatabase.insert returns -1 on failure, which is also the value the id
					// checks treat as unset.
					if (p.localId == -1)
						success = false;
				}
			}
			
			// Runs only after every puzzle in the array has been processed, so all writes share
			// one handle.
			db.close();
			
			return success;
		}
	}
	
	// Converts a puzzle into a ContentValues object for inserting into the database
	private static ContentValues toContentValues(Puzzle p) {
		// Fields left at their unset values (-1 for ids and ratings, null for strings and scores)
		// are not written, which is what lets partial Puzzles update single columns. Example: a
		// Puzzle with only userRating 4 yields {local_rating: 4, rating_uploaded: false}. The
		// local id is never put here; savePuzzles chooses the row.
		ContentValues values = new ContentValues();
		
		if (p != null) {
			if (p.globalId != -1)
				values.put("global_id", p.globalId);
			if (p.author != null)
				values.put("creator", p.author);
			if (p.puzzleData != null) {
				values.put("puzzle", p.puzzleData);
				// Any change to puzzle data, tools or title clears puzzle_uploaded, so
				// getPuzzlesNotUploaded picks the puzzle up again.
				values.put("puzzle_uploaded", false);
			}
			if (p.tools != null) {
				values.put("tools", p.tools);
				values.put("puzzle_uploaded", false);
			}
			if (p.title != null) {
				values.put("title", p.title);
				values.put("puzzle_uploaded", false);
			}
			if (p.localScore != null) {
				values.put("local_score", p.localScore.toString());
				// The score is stored as GameResult's string form and read back with
				// GameResult.fromString; clearing score_uploaded queues it for
				// getPuzzlesScorePending.
				values.put("score_uploaded", false);
			}
			if (p.userRating != -1) {
				values.put("local_rating", p.userRating);
				// Clearing rating_uploaded makes the puzzle show up in getPuzzlesRatingsPending.
				values.put("rating_uploaded", false);
			}
			// Global score and rating are written without touching any *_uploaded flag.
			if (p.globalScore != null)
				values.put("global_score", p.globalScore.toString());
			if (p.averageRating != -1)
				values.put("global_rating", p.averageRating);
			// A new Puzzle has 0 downloads, so a partial update leaves the downloads as they are.
			if (p.downloads != 0)
				values.put("downloads", p.downloads);
		}
		
		return values;
	}
	
	// Private function for creating a WHERE clause using an array of IDs and additional SQL.
	private static String buildWhereClause(long[] puzzleIds, String baseClause) {
		// Note: We only grab puzzles with data!
		String clause = "`puzzle` != ''";
		
		// Example: ids {3, 7} with baseClause "`local_score` != ''" give "`puzzle` != '' AND
		// (`_id` = 3 OR `_id` = 7) AND `local_score` != ''". Null or empty ids add no id filter,
		// so the clause then covers every row with puzzle data.
		if (puzzleIds != null && puzzleIds.length > 0) {
			clause += " AND " + "(";
			for (int i = 0; i < puzzleIds.length; i++) {
				if (i != 0) clause += " OR ";
				clause += "`_id` = " + puzzleIds[i];
			}
			clause += ")";
		}
		
		// baseClause is appended as raw SQL, and the id list is wrapped in parentheses so its OR
		// terms don't bind with this AND.
		if (baseClause != null) clause += " AND " + baseClause;
		
		return clause;
	}
	
	// Returns an array of Puzzles that match a SQL filter clause and order.
	private Puzzle[] queryPuzzles(String withClause, String orderBy, Integer limit) {
		// Reads every column of each matching row into a new Puzzle. A column absent from the
		// result leaves that field at the Puzzle default. Callers get an empty array rather than
		// null when nothing matches or the database can't be opened.
		synchronized (lock) {
			List<Puzzle> puzzles = new ArrayList<Puzzle>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			
			// Return an empty array if the database could not be opened
			if (db == null)
				return puzzles.toArray(new Puzzle[0]);
			
			// A null column list selects all columns. A null limit means no LIMIT, and otherwise
			// the number is passed as its string form.
			Cursor cursor = db.query(
				"puzzles",																							// FROM
				null,																										// SELECT
				withClause,																							// WHERE
				null,																										// WHERE arguments
				null,																										// GROUP BY
				null,																										// HAVING
				orderBy,																								// ORDER BY
				(limit == null) ? null : limit.toString()																							// LIMIT
			);
			
			// Populate the puzzle objects with cursor data
			if (cursor != null) {
				// Make sure we found some rows!
				if (cursor.moveToFirst()) {
					do {
						Puzzle next = new Puzzle();
						
						if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
							// Local ID
							int colIdx = cursor.getColumnIndex("_id");
							if (colIdx != -1)
								next.localId = cursor.getInt(colIdx);
							
							// Global ID
							colIdx = cursor.getColumnIndex("global_id");
							if (colIdx != -1)
								next.globalId = cursor.getInt(colIdx);

							// Creator
							colIdx = cursor.getColumnIndex("creator");
							if (colIdx != -1) {
								// An empty creator is replaced with the local player's name when
								// the row is loaded.
								next.author = cursor.getString(colIdx);
								// Is it me?
								if (next.author.equals("") && playerName != null)
									next.author = playerName;
							}

							// Title
							colIdx = cursor.getColumnIndex("title");
							if (colIdx != -1)
								next.title = cursor.getString(colIdx);
							
							// Puzzle data
							colIdx = cursor.getColumnIndex("puzzle");
							if (colIdx != -1)
								next.puzzleData = cursor.getString(colIdx);

							// Tools
							colIdx = cursor.getColumnIndex("tools");
							if (colIdx != -1)
								next.tools = cursor.getString(colIdx);
							
							// Local rating
							colIdx = cursor.getColumnIndex("local_rating");
							if (colIdx != -1)
								next.userRating = cursor.getFloat(colIdx);

							// Local score
							colIdx = cursor.getColumnIndex("local_score");
							if (colIdx != -1) {
								// The stored string is parsed back into a GameResult. When that
								// yields a score it is attributed to the local player and the
								// puzzle counts as finished.
								next.localScore = GameResult.fromString(cursor.getString(colIdx));
								if (next.localScore != null)
									next.localScore.playerName = playerName;
								// If it has a local_score, then it is a finished puzzle
								next.finished = (next.localScore != null);
							}
							
							// Global rating
							colIdx = cursor.getColumnIndex("global_rating");
							if (colIdx != -1)
								next.averageRating = cursor.getFloat(colIdx);

							// Global score
							colIdx = cursor.getColumnIndex("global_score");
							if (colIdx != -1) {
								next.globalScore = GameResult.fromString(cursor.getString(colIdx));
								// Only a global score whose player name is empty is given the
								// local player's name; a named global score keeps its owner.
								if (next.globalScore != null && next.globalScore.playerName.equals("") && playerName != null)
									next.globalScore.playerName = playerName;
							}
							
							// Attempted
							colIdx = cursor.getColumnIndex("attempted");
							if (colIdx != -1) {
								// Finished puzzles are always attempted. Otherwise the attempted
								// flag decides, and only the value 1 counts.
								next.attempted = next.finished ? true : (cursor.getInt(colIdx) == 1);
							}
						}
						
						// Added even if the cursor check above fails, in which case the entry
						// holds only Puzzle defaults.
						puzzles.add(next);
						
					} while (cursor.moveToNext());
				}
				
				cursor.close();
			}
			
			db.close();
			// Entries follow the cursor order, so the orderBy argument decides the array order.
			return puzzles.toArray(new Puzzle[0]);
		}
	}
	
	// Looks for a puzzle with a local ID, global ID, or both. Returns true if
	// found, false if not.
	private boolean puzzleExists(long localId, long globalId) {
		// Matches a row by either id, with -1 meaning "ignore this id". Example: puzzleExists(4,
		// -1) checks only `_id`=4.
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db == null) return false;
		
			// Build the WHERE clause
			String hasClauses = "";
			if (localId != -1)
				hasClauses += "`_id`=" + localId;
			if (globalId != -1)
				hasClauses += (hasClauses.equals("") ? "" : " OR ") + "`global_id`=" + globalId;
			
			// With both ids at -1 there is nothing to match, so the method reports not found
			// without querying.
			if (!hasClauses.equals("")) {
				Cursor cursor = db.query(
					"puzzles",													// FROM
					new String[] { "_id" },							// SELECT
					hasClauses,													// WHERE
					null,																// GROUP BY
					null,																// HAVING
					null,																// ORDER BY
					null																// LIMIT
				);
			
				if (cursor != null) {
					boolean hasRecords = cursor.moveToFirst();
					cursor.close();
				
					if (hasRecords)
						return true;
				}
			}
		
			return false;
		}
	}
	
	// Sets the last_played field for a puzzle id.
	private boolean updateLastPlayed(long puzzleId) {
		// Stores the current time in epoch milliseconds. getRecentPuzzles sorts on this value and
		// skips rows whose last_played is -1.
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			if (db == null) return false;
			
			ContentValues values = new ContentValues();
			values.put("last_played", System.currentTimeMillis());
			
			// Returns false when no row has this id, as well as when the database is unavailable.
			int rowsAffected = db.update("puzzles", values, "`_id` = " + puzzleId, null);
			db.close();
			
			return (rowsAffected>0);
		}
	}

	public final boolean markAttempted(long puzzleId) {
		synchronized (lock) {
			// Ids of zero or below are rejected before the database is opened.
			if (puzzleId <= 0) return false;
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
		
			if (db == null) return false;
		
			ContentValues values = new ContentValues();
			// A Java true is stored as 1, which is the only value queryPuzzles reads as attempted.
			values.put("attempted", true);
		
			int rowsAffected = db.update("puzzles", values, "`_id`=" + puzzleId, null);
			db.close();
		
			return (rowsAffected>0);
		}
	}

	// Finds the local id associated with a global id. Returns -1 if not found.
	public final long findIdByGlobalId(long globalId) {
		synchronized (lock) {
			// Zero and negative global ids return -1 without a query.
			if (globalId <= 0) return -1;
			
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			if (db == null) return -1;
			
			Cursor cursor = db.query(
				"puzzles",																			// FROM
				new String[] { "_id" },											// SELECT
				"`global_id`=" + globalId,												// WHERE
				null,																				// GROUP BY
				null,																				// HAVING
				null,																				// ORDER BY
				null																				// LIMIT
			);
			
			long localId = -1;
			
			if (cursor != null) {
				// If several rows share the global id, the first row the cursor returns wins.
				if (cursor.moveToFirst())
					localId = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.close();
			}
			
			db.close();
			return localId;
		}
	}
	
	public final boolean populateStaticPuzzles() {
		synchronized (lock) {
			// Deletes every puzzle row, resets the table's autoincrement counter, reinserts the
			// presets, checks the row count and marks ids 1 to N as uploaded. Any failed step
			// makes the result false, but later steps still run.
			boolean success = true;
			
			// Delete all puzzles
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db == null)
				return false;
			// Deletes all rows, including any player-made or downloaded puzzles and their scores.
			db.delete("puzzles", null, null);
			// Restarts the ids, so the preset puzzles get local ids 1 to 50 again as the stages expect.
			db.delete("sqlite_sequence", "name = ?", new String[] { "puzzles" });
			db.close();
			
			// If we're just starting up (no puzzles), then add the static ones
			db = dbHelper.getWritableDatabase();
			// The table was just emptied, so the count check below normally finds zero rows and
			// loads the presets.
			if (db != null) {
				Cursor cursor = db.query(
					"puzzles",																		// FROM
					new String[] { "_id" },												// SELECT
					null,																					// WHERE
					null,																					// GROUP BY
					null,																					// HAVING
					null,																					// ORDER BY
					null																					// LIMIT
				);
				if (cursor != null) {
					if (cursor.getCount() == 0) {
						List<Puzzle> puzzles = new ArrayList<Puzzle>();
					
						// Create puzzles from the static data
						for (String p : presetPuzzles) {
							// Populate the Puzzle
							Puzzle puzzle = new Puzzle();
							// Splits on commas, so a title containing a comma would shift the
							// fields; entries with fewer than five fields are skipped.
							String[] fields = p.split(",");
							if (fields.length >= 5) {
								puzzle.globalId = Long.parseLong(fields[0]);
								puzzle.title = fields[1];
								puzzle.author = fields[2];
								puzzle.puzzleData = fields[3];
								puzzle.tools = fields[4];
								puzzles.add(puzzle);
							}
						}
				
						// Insert those puzzles in the database
						if (!savePuzzles(puzzles.toArray(new Puzzle[0]))) {
							success = false;
							Log.e("Laser", "Error saving static puzzles.");
						}
					} else success = false;
					cursor.close();
					
					// Verify that the database was populated correctly
					db = dbHelper.getReadableDatabase();
					cursor = db.query(
						"puzzles",																			// FROM
						new String[] { "_id" },											// SELECT
						null,																				// WHERE
						null,																				// GROUP BY
						null,																				// HAVING
						null,																// ORDER BY
						null																				// LIMIT
					);
					
					// Fewer rows than preset entries means at least one preset failed to load.
					if (cursor == null || cursor.getCount() < presetPuzzles.length)
						success = false;
						
					if (cursor != null) cursor.close();
				} else success = false;
				db.close();
			} else success = false;
		
			// Mark the static puzzles as uploaded
			long[] puzzleIds = new long[presetPuzzles.length];
			// Assumes the reinsertion produced local ids 1 to presetPuzzles.length in array order.
			// Example: 50 presets give ids 1 through 50.
			for (int i = 0; i < presetPuzzles.length; i++)
				puzzleIds[i] = i + 1;
			if (!markPuzzlesUploaded(puzzleIds))
				success = false;
		
			return success;
		}
	}
	
	public final boolean setLocalRating(long puzzleId, float rating) {
		// A rating of -1 is rejected because toContentValues treats -1 as "not set" and would
		// write nothing.
		if (puzzleExists(puzzleId, -1) && rating != -1) {
			Puzzle p = new Puzzle();
			p.localId = puzzleId;
			p.userRating = rating;
			return savePuzzles(new Puzzle[] { p });
		}
		return false;
	}
	
	public final boolean setGlobalId(long localId, long globalId) {
		// Passes if either id already exists. The write then updates the row whose `_id` is
		// localId and sets its global_id.
		if (!puzzleExists(localId, globalId))
			return false;
		
		Puzzle p = new Puzzle();
		p.localId = localId;
		p.globalId = globalId;
		return savePuzzles(new Puzzle[] { p });
	}
	
	public final boolean setLocalScore(long puzzleId, GameResult score) {
		// Loads the current puzzle and records a play time even when the new score is no better.
		// It then keeps the better of the old and new local and global scores.
		Puzzle p = getPuzzle(puzzleId);
		
		if (p == null)
			return false;
		
		if (score == null)
			return false;
		
		updateLastPlayed(puzzleId);
		
		boolean managed = true;
		// A score is better when its cost is lower; on equal cost, when its bonus is higher; and
		// when both tie, when its penalty is lower. Example: an old score with cost 10, bonus 2
		// loses to a new one with cost 10, bonus 3.
		boolean changed = false;
		
		// Save the score, if it's a better score
		if (p.localScore == null ||
			score.cost<p.localScore.cost ||
			(score.cost==p.localScore.cost && score.bonus>p.localScore.bonus) || 
			(score.cost==p.localScore.cost && score.bonus==p.localScore.bonus && score.penalty<p.localScore.penalty)) {
			p.localScore = score;
			changed = true;
		}
			
		// If it's a better global score, set this
		if (p.globalScore == null ||
			score.cost<p.globalScore.cost ||
			(score.cost==p.globalScore.cost && score.bonus>p.globalScore.bonus) || 
			(score.cost==p.globalScore.cost && score.bonus==p.globalScore.bonus && score.penalty<p.globalScore.penalty))
			p.globalScore = score;
		
		// A fresh Puzzle is saved so that only the score columns are written.
		Puzzle updated = new Puzzle();
		updated.localId = p.localId;
		updated.localScore = p.localScore;
		updated.globalScore = p.globalScore;
		
		// The database is written only when the local score improved, so a better global score
		// with no local improvement is not saved here; in that case the method returns true.
		if (changed)
			managed = savePuzzles(new Puzzle[] { updated });
			
		return managed;
	}

	// Marks a group of puzzles as uploaded.
	public final boolean markPuzzlesUploaded(long[] puzzleIds) {
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			if (db == null) return false;
				
			ContentValues updateValues = new ContentValues();
			// buildWhereClause limits the update to rows with puzzle data, so ids of empty rows
			// are not counted.
			updateValues.put("puzzle_uploaded", true);
				
			// Null or empty puzzleIds updates every row with puzzle data.
			int rowsAffected = db.update("puzzles", updateValues, buildWhereClause(puzzleIds, null), null);
			db.close();
				
			return (rowsAffected > 0);
		}
	}

	// Returns an array of most recently played puzzles, sorted by date descending.
	public final Puzzle[] getRecentPuzzles(Integer limit) {
		// Empty results are turned into null, unlike queryPuzzles, so callers must check for null.
		Puzzle[] puzzles = queryPuzzles(buildWhereClause(null, "`last_played` != -1"), "`last_played` DESC", limit);
		if (puzzles.length==0)
			puzzles = null;
		return puzzles;
	}

	// Finds a puzzle with the given id. Returns NULL if no match is found.
	public final Puzzle getPuzzle(long localId) {
		// The id goes through buildWhereClause, so a row with empty puzzle data is reported as not
		// found.
		Puzzle[] puzzles = queryPuzzles(buildWhereClause(new long[] { localId }, null), null, 1);
		return (puzzles.length == 0) ? null : puzzles[0];
	}
	
	// Sets the global rating
	public final boolean setGlobalRating(long puzzleId, float rating) {
		// -1 is rejected for the same reason as in setLocalRating: it is the unset value for
		// averageRating.
		if (puzzleExists(puzzleId, -1) && rating != -1) {
			Puzzle p = new Puzzle();
			p.localId = puzzleId;
			p.averageRating = rating;
			return savePuzzles(new Puzzle[] { p });
		}
		return false;
	}
	
	// Sets the global title
	public final boolean setGlobalTitle(long puzzleId, String title) {
		// A null title would be skipped by toContentValues. A non-null title also clears
		// puzzle_uploaded.
		if (puzzleExists(puzzleId, -1) && title != null) {
			Puzzle p = new Puzzle();
			p.localId = puzzleId;
			p.title = title;
			return savePuzzles(new Puzzle[] { p });
		}
		return false;
	}
	
	// Sets the global score
	public final boolean setGlobalScore(long puzzleId, GameResult score) {
		// Unlike setLocalScore, this neither records a play time nor touches the local score.
		Puzzle p = getPuzzle(puzzleId);
		
		if (p == null)
			return false;
		
		if (score == null)
			return false;
		
		boolean managed = true;
		
		// If it's a better global score, set this
		if (p.globalScore == null ||
			score.cost<p.globalScore.cost ||
			(score.cost==p.globalScore.cost && score.bonus>p.globalScore.bonus) || 
			(score.cost==p.globalScore.cost && score.bonus==p.globalScore.bonus && score.penalty<p.globalScore.penalty))
			p.globalScore = score;
			
		// Only the global score is carried over, so no other column is written.
		Puzzle updated = new Puzzle();
		updated.localId = p.localId;
		updated.globalScore = p.globalScore;
			
		// Saved whether or not the score improved, so the stored global score is rewritten with
		// its current value when it did not.
		managed = savePuzzles(new Puzzle[] { updated });
			
		return managed;
	}
	
	// Marks a group of local puzzle ratings as uploaded.
	public final boolean markRatingsUploaded(long[] puzzleIds) {
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			boolean success = true;
			
			if (db != null) {
				ContentValues updateValues = new ContentValues();
				updateValues.put("rating_uploaded", true);
				
				// Uses the same id filter as markPuzzlesUploaded, so null ids mark every row with
				// puzzle data.
				int rowsAffected = db.update("puzzles", updateValues, buildWhereClause(puzzleIds, null), null);
				db.close();
				
				// Zero affected rows counts as failure even when the database opened.
				if (!(rowsAffected > 0))
					success = false;
			} else success = false;
						
			return success;
		}
	}

	// Returns all puzzles in the database, or null if there are none.
	public final Puzzle[] getAllPuzzles() {
		// No WHERE clause is passed, so rows with empty puzzle data are included here, unlike the
		// buildWhereClause-based queries.
		Puzzle[] puzzles = queryPuzzles(null, null, null);
		if (puzzles.length==0)
			puzzles = null;
		return puzzles;
	}

	// Marks a group of local puzzle scores as uploaded.
	public final boolean markScoresUploaded(long[] puzzleIds) {
		synchronized (lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			if (db == null) return false;
			
			ContentValues updateValues = new ContentValues();
			updateValues.put("score_uploaded", true);
			
			int rowsAffected = db.update("puzzles", updateValues, buildWhereClause(puzzleIds, null), null);
			db.close();
			
			return (rowsAffected > 0);
		}
	}

	// Returns an array of puzzles where the original puzzle has not
	// been uploaded yet.
	public final Puzzle[] getPuzzlesNotUploaded() {
		// Matches rows whose puzzle_uploaded flag is 0, which toContentValues sets whenever puzzle
		// data, tools or title change.
		Puzzle[] puzzles = queryPuzzles(buildWhereClause(null,"`puzzle_uploaded`=0"), null, null);
		if (puzzles.length <= 0)
			puzzles = null;
		return puzzles;
	}
	
	// Returns True if all puzzles in the given list have local scores
	public final boolean allScoresSaved(long[] puzzleIds) {
		// Counts the listed ids that have non-empty puzzle data and a non-empty local_score.
		Puzzle[] pendingPuzzles = queryPuzzles(buildWhereClause(puzzleIds, "`local_score` != ''"), null, null);
		// Example: ids {1, 2, 3} where only 1 and 3 are scored give 2 matches, so the result is
		// false. A repeated id matches only one row, so a list with duplicates also gives false.
		return (pendingPuzzles.length == puzzleIds.length);
	}

	// Returns an array of puzzles where the local rating has not
	// been uploaded.
	public final Puzzle[] getPuzzlesRatingsPending() {
		// The -1.0 test excludes rows whose rating was never set, since -1 is the unset value.
		Puzzle[] puzzles = queryPuzzles(buildWhereClause(null,"`rating_uploaded`=0 AND `local_rating` != -1.0 AND `_id` != -1"), null, null);
		if (puzzles.length <= 0)
			puzzles = null;
		return puzzles;
	}

	// Returns the puzzles in the list that have local scores
	public final Set<Long> getPuzzleIdsWithScores(long[] puzzleIds) {
		Set<Long> scores = new HashSet<Long>();
		if (puzzleIds != null) {
			// Null ids return an empty set here, whereas buildWhereClause alone would match every
			// row. The set also drops duplicate ids.
			Puzzle[] pendingPuzzles = queryPuzzles(buildWhereClause(puzzleIds, "`local_score` != ''"), null, null);
			if (pendingPuzzles != null) {
				for (Puzzle p : pendingPuzzles) {
					scores.add(p.localId);
				}
			}
		}
		return scores;
	}
	
	// Returns an array of puzzles where the local score has not
	// been uploaded.
	public final Puzzle[] getPuzzlesScorePending() {
		// Returns puzzles with a stored local score whose score_uploaded flag is 0, which
		// toContentValues sets whenever a new local score is written.
		Puzzle[] puzzles = queryPuzzles(buildWhereClause(null,"`score_uploaded`=0 AND `local_score` != '' AND `_id` != -1"), null, null);
		if (puzzles.length <= 0)
			puzzles = null;
		return puzzles;
	}
	
}
