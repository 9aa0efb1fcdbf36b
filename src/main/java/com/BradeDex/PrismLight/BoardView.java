package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoardView extends View implements BeamHandler {
	/** The current tool being placed on the board. */
	private GameDevice currentTool = new EmptyDevice( getContext().getApplicationContext(),
	        Direction.NORTH );
	/** The current configuration. */
	private String configuration = "";
	/** The last configuration given to loadLevel(). */
	private String lastKnownConfiguration = "";

	/** Whether tools may be placed on the outer ring of the board. */
	private boolean edgeEdit;
	private boolean noInput;
	private boolean solving;
	private boolean solved;
	private boolean frozen;
	private boolean showFps;

	private Handler winHandler = new ScoreHandler( this );

	private Paint edgePaint;
	private Paint playerPaint;

	/** The largest FPS to draw animations and updates at. */
	private Float fpsLimit;
	/** The matrix used for positioning scaled tiles. */
	private Matrix scaleMatrix;
	/** The width of each cell. */
	private float cellWidth;
	/** The height of each cell. */
	private float cellHeight;
	/** The neighbouring cell centers and blockers around each cell, used to deflect beams. */
	private CellCorners[][] cells;
	/** Whether devices are locked on the board. */
	boolean[][] locked;
	/** The total number of columns in the board, including the border. */
	int cols;
	/** The total number of rows in the board, including the border. */
	int rows;
	/** The width of this view in pixels. */
	private int viewWidth;
	/** The height of this view in pixels. */
	private int viewHeight;
	/** The amount to offset the board rectangle in the X direction. */
	private float offsetX;
	/** The amount to offset the board rectangle in the Y direction. */
	private float offsetY;
	/** The bounds of the board. */
	private RectF boardRect;
	/** The bounds of every cell including the border. */
	private RectF[][] cellRects;
	/** Whether bonus tiles are at each location. */
	boolean[][] bonusTiles;
	/** The maximum drawing area of all the elements of this view in one frame. */
	RectF dirtyRect;
	/** Whether each of the eight rotation buttons is enabled. */
	private boolean[] toolEnabled;
	/** The four corner rectangles for drawing a tool at a corner. */
	private RectF[] cornerRects;
	/** The grid of tiles, including the border. */
	GameDevice[][] tiles;
	private BeamManager animator;
	/** The downsampling factor of the background image. */
	private int tileScale;
	/** Reused to hold the row and column of the cell a beam is in. */
	private int[] cellIndex = new int[2];
	/** If the path is using the radial control style. */
	private boolean radialControl;
	/** The shadow + tile drawn behind the board. */
	private Bitmap backgroundBitmap;
	/** The tile drawn on the board. */
	private Bitmap tileBitmap;
	/** The tile shadow drawn on the board. */
	private Bitmap tileShadowBitmap;
	/** The bonus tile drawn on the board. */
	private Bitmap bonusTileBitmap;
	/** The bonus tile shadow drawn on the board. */
	private Bitmap bonusTileShadowBitmap;
	/** The matrices positioning the eight rotation buttons. */
	private Matrix[] rotationMatrices;
	/** The scaling and centering matrix for the remove button. */
	private Matrix removeMatrix;
	/** The center of the board. */
	private PointF boardCenter;
	long solveTime;
	private long solveTimeStart;
	long playTime;
	private long playStart;
	int solveFrames;
	int playFrames;
	private Handler redrawHandler = new RedrawHandler( this );
	/** Optional callback to be notified when the board is solved. */
	GameCallback solvedListener;
	/** Contains information about the current touch. */
	private TouchState touchState = new TouchState();
	/** The outer radius of the tool control. */
	private float outerRadius;
	/** The inner radius of the tool control. This defines the center button. */
	private float innerRadius;
	/** Used for counting frames per second (FPS). */
	private FpsCounter fpsCounter = new FpsCounter();
	/** The teleporter A position. -1 means it isn't placed. */
	private Point teleporterA;
	/** The teleporter B position. -1 means it isn't placed. */
	private Point teleporterB;
	private MoveListener moveListener;
	private Vibrator vibrator;
	private Point wormholeA;
	private Point wormholeB;
	private static Bitmap arrowUpBitmap;
	private static Bitmap arrowDownBitmap;
	private static Bitmap arrowDisabledBitmap;
	private static Bitmap removeBitmap;
	private static Bitmap removeSelectedBitmap;
	private long solveStart;
	private long solveElapsed;
	private Integer[] lockedDevices;

	/**
	 * Creates a new board view.
	 */
	public BoardView(Context context, AttributeSet attrs) {
		super( context, attrs );
		initView();
	}

	/**
	 * Creates a new board view.
	 */
	public BoardView(Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs, defStyle );
		initView();
	}

	/**
	 * Helper method for finding out which sector a point lies in.
	 * 
	 * @param x X position in screen coordinates.
	 * @param y Y position in screen coordinates.
	 * @return The sector from 0-7 or -1 if unknown.
	 */
	private int sectorAt(float x, float y) {
		// If the point lies inside the inner radius or outside the outer
		// radius then return -1.
		double distance = Math.hypot( x - boardCenter.x, y - boardCenter.y );
		if ( distance < innerRadius || distance > outerRadius ) return -1;

		// The arguments are passed as (dx, dy), not (dy, dx), so the angle is measured from the
		// downward Y axis. The sector formula below relies on this order.
		double angle = Math.atan2( x - boardCenter.x, y - boardCenter.y );
		if ( angle == Double.NaN ) return -1;
		angle = Math.toDegrees( angle );
		if ( angle < 0 ) {
			angle = 360 + angle;
		}

		// Offset the angle by half a sector plus 180 degrees to make it fall
		// in the correct sector and switch the ordering around to make the
		// more CW sectors count up.
		return (8 - ((int)((angle + 202.5) % 360 / 45))) % 8;
	}

	/**
	 * Sets the board size to the specified rows and columns. The rows and
	 * columns will be incremented by 2 to account for the border. Zero gives
	 * a single row or column without a border.
	 * 
	 * @param rows The number of rows to create.
	 * @param cols The number of columns to create.
	 */
	private void setBoardSize(int rows, int cols) {
		// A size of 0 maps to a single cell with no border, and any other size n maps to n + 2
		// cells. For example, 5 columns gives 7.
		this.rows = rows == 0 ? 1 : rows + 2;
		this.cols = cols == 0 ? 1 : cols + 2;

		// Calculate the viewable area, and the cell sizes.
		cellRects = new RectF[this.rows][this.cols];
		layoutCells( viewWidth, viewHeight, this.rows, this.cols );
	}

	private void layoutCells(int w, int h, int rows, int cols) {
		// Use the smallest dimension (usually the height) and then offset in
		// the other direction to make it centered.
		if ( w > h ) {
			offsetX = (w - h) / 2.0f;
			offsetY = 0;
			w = h;
		} else {
			offsetX = 0;
			offsetY = (h - w) / 2.0f;
			h = w;
		}

		boardRect = new RectF( 0, 0, w, h );
		boardRect.offset( offsetX, offsetY );
		boardCenter = new PointF( boardRect.centerX(), boardRect.centerY() );
		// This is integer division because w, h, rows and cols are ints, so the fraction is
		// dropped before the value is stored in the float. One pixel is reserved for each gap
		// between cells. Example: w = 700 and cols = 7 gives (700 - 6) / 5 = 138.
		cellWidth = (w - (cols - 1)) / (cols - 2);
		cellHeight = (h - (rows - 1)) / (rows - 2);

		// The loop starts at -1 so the invisible border cell at index 0 sits one cell width to the
		// left of and above the board rectangle. Each cell also gets a 1px gap added per index.
		for ( int row = -1; row < rows - 1; row++ ) {
			for ( int col = -1; col < cols - 1; col++ ) {
				cellRects[row + 1][col + 1] = new RectF( col + 1 + cellWidth * col, row + 1 + cellHeight
				        * row, col + 1 + cellWidth * (col + 1), row + 1 + cellHeight * (row + 1) );
				cellRects[row + 1][col + 1].offset( offsetX, offsetY );
			}
		}

		// The number of cells for the corner devices are less than the
		// number of cell rectangles because there is an outer border of
		// invisible cells.
		cells = new CellCorners[rows - 1][cols - 1];
		for ( int row = 0; row < rows - 1; row++ ) {
			for ( int col = 0; col < cols - 1; col++ ) {
				if ( row == 0 || col == 0 ) {
					continue;
				}
				cells[row][col] = new CellCorners();
				cells[row][col].north = new PointF( cellRects[row - 1][col].centerX(),
				        cellRects[row - 1][col].centerY() );
				cells[row][col].northEast = new PointF( cellRects[row - 1][col + 1].centerX(),
				        cellRects[row - 1][col + 1].centerY() );
				cells[row][col].east = new PointF( cellRects[row][col + 1].centerX(),
				        cellRects[row][col + 1].centerY() );
				cells[row][col].southEast = new PointF( cellRects[row + 1][col + 1].centerX(),
				        cellRects[row + 1][col + 1].centerY() );
				cells[row][col].south = new PointF( cellRects[row + 1][col].centerX(),
				        cellRects[row + 1][col].centerY() );
				cells[row][col].southWest = new PointF( cellRects[row + 1][col - 1].centerX(),
				        cellRects[row + 1][col - 1].centerY() );
				cells[row][col].west = new PointF( cellRects[row][col - 1].centerX(),
				        cellRects[row][col - 1].centerY() );
				cells[row][col].northWest = new PointF( cellRects[row - 1][col - 1].centerX(),
				        cellRects[row - 1][col - 1].centerY() );
			}
		}

		animator = new BeamManager( cellWidth / 10.0f );
		animator.setListener( this );

		// Pre-calculate the rotation matrices for placing tools. There's 8
		// outer tool buttons for the 8 different possible rotations
		// and 1 in the middle for the remove button.
		toolEnabled = new boolean[] { true, true, true, true, true, true, true, true };

		// The control bitmaps are static and shared by all instances, and saveState recycles them
		// and sets them to null. This check reloads them before their sizes are used below.
		if ( arrowUpBitmap == null ) loadBitmaps();

		rotationMatrices = new Matrix[8];
		float halfHeight = arrowUpBitmap.getHeight() / 2.0f;
		float halfWidth = arrowUpBitmap.getWidth() / 2.0f;
		// This scales each arrow button so it is one twelfth of the board height. Each button is
		// placed a quarter of the board height above the center and then rotated in 45 degree
		// steps.
		float scale = h / 12.0f / arrowUpBitmap.getHeight();
		for ( int i = 0; i < 8; i++ ) {
			rotationMatrices[i] = new Matrix();
			rotationMatrices[i].setTranslate( boardCenter.x - halfWidth, boardCenter.y - h / 4
			        - halfHeight );
			rotationMatrices[i].preScale( scale, scale, halfWidth, halfHeight );
			rotationMatrices[i].postRotate( i * 45, boardCenter.x, boardCenter.y );
		}

		// Setup the remove tool.
		removeMatrix = new Matrix();
		scale = h / 4.0f / removeBitmap.getHeight();
		removeMatrix.setTranslate( boardCenter.x - removeBitmap.getWidth() / 2.0f, boardCenter.y
		        - removeBitmap.getHeight() / 2.0f );
		removeMatrix.preScale( scale, scale, removeBitmap.getWidth() / 2.0f,
		        removeBitmap.getHeight() / 2.0f );

		// The outerRadius to a circle that's circumscribing all the
		// available cells.
		outerRadius = w / 2.0f;
		innerRadius = w / 14.0f;

		cornerRects = new RectF[4];
		float cornerWidth = w / 6.0f;
		float cornerHeight = h / 6.0f;
		cornerRects[0] = new RectF( 0, 0, cornerWidth, cornerHeight );
		cornerRects[1] = new RectF( w - cornerWidth, 0, w, cornerHeight );
		cornerRects[2] = new RectF( 0, h - cornerHeight, cornerWidth, h );
		cornerRects[3] = new RectF( w - cornerWidth, h - cornerHeight, w, h );
		for ( int i = 0; i < 4; i++ ) {
			cornerRects[i].offset( offsetX, offsetY );
		}

		tiles = new GameDevice[rows][cols];
		locked = new boolean[rows][cols];
		resetBoard();

		// If a configuration was given then load up that configuration
		// otherwise if a last known configuration was preserved then load
		// that instead.
		if ( configuration.equals( "" ) || configuration.equals( "11;n0?;" ) ) {
			if ( !lastKnownConfiguration.equals( "" ) ) {
				loadLevel( lastKnownConfiguration );
			}
		} else {
			loadConfiguration( configuration );
		}

		// Mark the devices as locked so they can't be removed.
		markLocked( lockedDevices );

		backgroundBitmap = buildBackground( w, h );
	}

	/**
	 * Helper method for placing the current tool at the specified position
	 * with the specified rotation. The onlyRemove flag will tell it to remove
	 * only the tool from the exact specified position. Onlyremove is used when
	 * the remove tool was selected.
	 */
	private void placeTool(int row, int col, Direction rotation, boolean onlyRemove) {
		if ( onlyRemove ) {
			if ( tiles[row][col] instanceof TeleporterInDevice ) {
				// When removing, the tile type decides which tracked position gets cleared.
				// TeleporterInDevice maps to teleporter A and TeleporterOutDevice maps to teleporter B.
				teleporterA.set( -1, -1 );
			} else if ( tiles[row][col] instanceof TeleporterOutDevice ) {
				teleporterB.set( -1, -1 );
			} else if ( tiles[row][col] instanceof Wormhole ) {
				// If A is the one being removed, B is moved into slot A, so slot A stays filled
				// whenever any wormhole remains.
				if ( wormholeA.equals( row, col ) ) {
					wormholeA.set( wormholeB.x, wormholeB.y );
				}
				wormholeB.set( -1, -1 );
			}
			tiles[row][col] = new EmptyDevice( getContext().getApplicationContext(), Direction.NORTH );
		}

		// Locked teleporters can't be moved. Show a warning if the user
		// drops one here.
		else if ( currentTool instanceof TeleporterInDevice && !teleporterA.equals( -1, -1 )
		        && locked[teleporterA.x][teleporterA.y] || currentTool instanceof TeleporterOutDevice
		        && !teleporterB.equals( -1, -1 ) && locked[teleporterB.x][teleporterB.y] ) {
			Toast.makeText( getContext(), "The teleporter can't be moved!", Toast.LENGTH_LONG )
			        .show();
		}

		// Wormholes have some special rules. We can only move one pair of
		// them and if a wormhole is locked only one of that wormhole can
		// be moved.
		else if ( currentTool instanceof Wormhole && !wormholeA.equals( -1, -1 )
		        && locked[wormholeA.x][wormholeA.y] && !wormholeB.equals( -1, -1 )
		        && locked[wormholeB.x][wormholeB.y] ) {
			Toast.makeText( getContext(), "The wormhole can't be moved!", Toast.LENGTH_LONG ).show();
		} else {
			// The tile on this cell is replaced, so a teleporter or wormhole tracked here is gone.
			if ( teleporterA.equals( row, col ) ) teleporterA.set( -1, -1 );
			if ( teleporterB.equals( row, col ) ) teleporterB.set( -1, -1 );
			if ( wormholeA.equals( row, col ) ) {
				wormholeA.set( wormholeB.x, wormholeB.y );
				wormholeB.set( -1, -1 );
			} else if ( wormholeB.equals( row, col ) ) {
				wormholeB.set( -1, -1 );
			}
			tiles[row][col] = currentTool.copy();
			tiles[row][col].setRotation( rotation );

			// Perform some bookkeeping on the teleporters.
			if ( currentTool instanceof TeleporterInDevice ) {
				// Only one teleporter of each kind can exist at a time. Placing another one clears
				// the earlier position, unless the new one goes onto the same cell.
				if ( !teleporterA.equals( -1, -1 ) && !teleporterA.equals( row, col ) ) {
					tiles[teleporterA.x][teleporterA.y] = new EmptyDevice( getContext()
					        .getApplicationContext(), Direction.NORTH );
				}
				teleporterA.set( row, col );
			} else if ( currentTool instanceof TeleporterOutDevice ) {
				if ( !teleporterB.equals( -1, -1 ) && !teleporterB.equals( row, col ) ) {
					tiles[teleporterB.x][teleporterB.y] = new EmptyDevice( getContext()
					        .getApplicationContext(), Direction.NORTH );
				}
				teleporterB.set( row, col );
			} else if ( currentTool instanceof Wormhole ) {
				// We have room for two tiles. A and B. B is usually
				// the most recent, but if A is locked it will bump
				// out the B tile.
				if ( wormholeA.equals( -1, -1 ) ) {
					wormholeA.set( row, col );
				} else {
					if ( !wormholeB.equals( -1, -1 ) ) {
						// Locked A stays in place and the placement replaces B. If A is not
						// locked, the older A is cleared, B moves into slot A, and the new tile
						// becomes B.
						if ( locked[wormholeA.x][wormholeA.y] ) {
							if ( wormholeB.x != row || wormholeB.y != col ) {
								tiles[wormholeB.x][wormholeB.y] = new EmptyDevice( getContext()
								        .getApplicationContext(), Direction.NORTH );
							}
						} else {
							if ( wormholeA.x != row || wormholeA.y != col ) {
								tiles[wormholeA.x][wormholeA.y] = new EmptyDevice( getContext()
								        .getApplicationContext(), Direction.NORTH );
							}
							wormholeA.set( wormholeB.x, wormholeB.y );
						}
					}
					wormholeB.set( row, col );
				}
			}
		}
	}

	/**
	 * Helper method for tracking down wormholes. When stuff like undo/redo
	 * happen the underlying wormhole data must be recalculated to find out
	 * where they've moved. It returns -1 in the x, y coordinate if they don't
	 * exist.
	 */
	private void findWormholes(Point outA, Point outB) {
		boolean foundA = false;
		boolean foundB = false;
		// The break only leaves the inner loop, so the outer loop keeps scanning and any later
		// wormhole overwrites outB. The result is the first wormhole in A and the last one in B.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( tiles[row][col] instanceof Wormhole ) {
					if ( foundA ) {
						outB.set( row, col );
						foundB = true;
						break;
					} else {
						outA.set( row, col );
						foundA = true;
					}
				}
			}
		}
		if ( !foundA ) outA.set( -1, -1 );
		if ( !foundB ) outB.set( -1, -1 );
	}

	/**
	 * Handles deflecting the specified beam based on the specified cell
	 * position. The cell position has already been verified to exist so it is
	 * not checked. Finished beams are left alone.
	 */
	private void deflectBeam(Prism beam, int row, int col) {
		// A null beam or a finished beam is ignored, so callers can pass in child beams without
		// checking them first.
		if ( beam == null || beam.isFinished() ) {
			return;
		}

		Direction direction = beam.getDirection();

		// Update the direction for counter-clockwise beam types.
		if ( direction == Direction.CLOCKWISE || direction == Direction.COUNTER_CLOCKWISE ) {
			direction = beam.getResolvedDirection();
		}

		switch ( direction ) {
			case NORTH:
				// If the cell is blocking entirely then go straight.
				if ( cells[row][col].blockedNorth
				        || (cells[row][col].blockedWest && cells[row][col].blockedEast) ) {
					beam.setDirection( Direction.NORTH );
					beam.addCorner( cells[row][col].north.x, cells[row][col].north.y );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedEast ) {
					beam.setDirection( Direction.CLOCKWISE );
					beam.addSegment( cells[row][col].northEast.x, cells[row][col].northEast.y, true );
					beam.setEndPoint( new PointF( cells[row][col].east.x, cells[row][col].east.y ) );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedWest ) {
					beam.setDirection( Direction.COUNTER_CLOCKWISE );
					beam.addSegment( cells[row][col].northWest.x, cells[row][col].northWest.y, false );
					beam.setEndPoint( new PointF( cells[row][col].west.x, cells[row][col].west.y ) );
				}
				// We didn't hit a blocker. Exit like normal.
				else {
					beam.setDirection( Direction.NORTH );
					beam.addCorner( cells[row][col].north.x, cells[row][col].north.y );
				}
				break;
			case EAST:
				// If the cell is blocking entirely then go straight.
				if ( cells[row][col].blockedEast
				        || (cells[row][col].blockedNorth && cells[row][col].blockedSouth) ) {
					beam.setDirection( Direction.EAST );
					beam.addCorner( cells[row][col].east.x, cells[row][col].east.y );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedSouth ) {
					beam.setDirection( Direction.CLOCKWISE );
					beam.addSegment( cells[row][col].southEast.x, cells[row][col].southEast.y, true );
					beam.setEndPoint( new PointF( cells[row][col].south.x, cells[row][col].south.y ) );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedNorth ) {
					beam.setDirection( Direction.COUNTER_CLOCKWISE );
					beam.addSegment( cells[row][col].northEast.x, cells[row][col].northEast.y, false );
					beam.setEndPoint( new PointF( cells[row][col].north.x, cells[row][col].north.y ) );
				}
				// We didn't hit a blocker. Exit like normal.
				else {
					beam.setDirection( Direction.EAST );
					beam.addCorner( cells[row][col].east.x, cells[row][col].east.y );
				}
				break;
			case SOUTH:
				// If the cell is blocking entirely then go straight.
				if ( cells[row][col].blockedSouth
				        || (cells[row][col].blockedWest && cells[row][col].blockedEast) ) {
					beam.setDirection( Direction.SOUTH );
					beam.addCorner( cells[row][col].south.x, cells[row][col].south.y );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedWest ) {
					beam.setDirection( Direction.CLOCKWISE );
					beam.addSegment( cells[row][col].southWest.x, cells[row][col].southWest.y, true );
					beam.setEndPoint( new PointF( cells[row][col].west.x, cells[row][col].west.y ) );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedEast ) {
					beam.setDirection( Direction.COUNTER_CLOCKWISE );
					beam.addSegment( cells[row][col].southEast.x, cells[row][col].southEast.y, false );
					beam.setEndPoint( new PointF( cells[row][col].east.x, cells[row][col].east.y ) );
				}
				// We didn't hit a blocker. Exit like normal.
				else {
					beam.setDirection( Direction.SOUTH );
					beam.addCorner( cells[row][col].south.x, cells[row][col].south.y );
				}
				break;
			case WEST:
				// If the cell is blocking entirely then go straight.
				if ( cells[row][col].blockedWest
				        || (cells[row][col].blockedNorth && cells[row][col].blockedSouth) ) {
					beam.setDirection( Direction.WEST );
					beam.addCorner( cells[row][col].west.x, cells[row][col].west.y );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedNorth ) {
					beam.setDirection( Direction.CLOCKWISE );
					beam.addSegment( cells[row][col].northWest.x, cells[row][col].northWest.y, true );
					beam.setEndPoint( new PointF( cells[row][col].north.x, cells[row][col].north.y ) );
				}
				// If it's partially blocking then only deflect halfway.
				else if ( cells[row][col].blockedSouth ) {
					beam.setDirection( Direction.COUNTER_CLOCKWISE );
					beam.addSegment( cells[row][col].southWest.x, cells[row][col].southWest.y, false );
					beam.setEndPoint( new PointF( cells[row][col].south.x, cells[row][col].south.y ) );
				}
				// We didn't hit a blocker. Exit like normal.
				else {
					beam.setDirection( Direction.WEST );
					beam.addCorner( cells[row][col].west.x, cells[row][col].west.y );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Marks the cells indicated by locked true.
	 * 
	 * @param locked The flat indexes of the cells to mark as locked.
	 */
	private void markLocked(Integer[] locked) {
		if ( locked != null ) {
			for ( Integer index : locked ) {
				// The indexes are flattened row-major with the full width including the border:
				// index = col + row * cols. For example, with cols = 7, index 15 is row 2, column
				// 1.
				this.locked[index / cols][index % cols] = true;
			}
		}
	}

	/**
	 * Returns the cell located under the specified coordinate.
	 * 
	 * @param dest This must be reference to an int of size 2 that the row will
	 *            be stored in [0] and the column will be stored in [1].
	 * @return True if there was a cell at the specified pixel location and false
	 *         otherwise.
	 */
	private boolean cellAt(float x, float y, int[] dest) {
		boolean result = false;
		if ( boardRect.contains( x, y ) ) {
			// The + 1 converts the position inside the board rectangle into an index that includes
			// the border. The check below rejects the far border row and column.
			dest[0] = (int)((y - boardRect.top) / cellHeight) + 1;
			dest[1] = (int)((x - boardRect.left) / cellWidth) + 1;
			result = (dest[0] < rows - 1 && dest[1] < cols - 1);
		}
		return result;
	}

	/**
	 * Creates the background image for the board using the specified available
	 * width and height.
	 * 
	 * @param w The width in pixels.
	 * @param h The height in pixels.
	 * @return The background image, or null if the size is empty.
	 */
	private Bitmap buildBackground(int w, int h) {
		Bitmap result = null;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		// The colors are stored as hex ARGB strings. They are parsed as a long and then narrowed
		// to an int so that values like ffffffff, which are above Integer.MAX_VALUE, don't fail to
		// parse.
		PorterDuffColorFilter playerFilter = new PorterDuffColorFilter( (int)Long.parseLong(
		        prefs.getString( "player_tile_color", "ffffffff" ), 16 ), PorterDuff.Mode.MULTIPLY );
		playerPaint = new Paint();
		playerPaint.setColorFilter( playerFilter );
		PorterDuffColorFilter edgeFilter = new PorterDuffColorFilter( (int)Long.parseLong(
		        prefs.getString( "edge_tile_color", "ffff00ff" ), 16 ), PorterDuff.Mode.MULTIPLY );
		edgePaint = new Paint();
		edgePaint.setColorFilter( edgeFilter );

		if ( w > 0 && h > 0 ) {
			int[] scale = new int[1];
			// The bitmap may be downsampled to fit in memory, and the factor comes back through
			// scale[0]. The cell rectangles are divided by it here, and onDraw scales the bitmap
			// back up by the same factor.
			result = BitmapUtils.createBitmapWithDownsample( (int)offsetX + w, (int)offsetY + h,
			        Bitmap.Config.RGB_565, scale );
			tileScale = scale[0];

			if ( result == null ) {
				throw new RuntimeException(
				        "Memory allocation error while trying to create background image." );
			}

			tileBitmap = BitmapUtils.decodeResourceScaled( getResources(), R.drawable.tile,
			        Bitmap.Config.ARGB_8888, null, null );
			tileShadowBitmap = BitmapUtils.decodeResourceScaled( getResources(),
			        R.drawable.tile_shadow, Bitmap.Config.ARGB_8888, null, null );
			bonusTileBitmap = BitmapUtils.decodeResourceScaled( getResources(), R.drawable.bonus_tile,
			        Bitmap.Config.ARGB_8888, null, null );
			bonusTileShadowBitmap = BitmapUtils.decodeResourceScaled( getResources(),
			        R.drawable.bonus_tile_shadow, Bitmap.Config.ARGB_8888, null, null );
			Canvas bufferCanvas = new Canvas( result );
			for ( int row = 1; row < rows - 1; row++ ) {
				for ( int col = 1; col < cols - 1; col++ ) {
					RectF dstRect = new RectF( cellRects[row][col].left / tileScale,
					        cellRects[row][col].top / tileScale, cellRects[row][col].right / tileScale,
					        cellRects[row][col].bottom / tileScale );

					if ( bonusTiles != null && bonusTiles[row][col] ) {
						bufferCanvas.drawBitmap( bonusTileShadowBitmap, null, dstRect, null );
						// Cells on the outer ring of the playable area use the edge tint, and the
						// other cells use the player tint.
						bufferCanvas.drawBitmap( bonusTileBitmap, null, dstRect, row == 1 || row == rows - 2
						        || col == 1 || col == cols - 2 ? edgePaint : playerPaint );
					} else {
						bufferCanvas.drawBitmap( tileShadowBitmap, null, dstRect, null );
						bufferCanvas.drawBitmap( tileBitmap, null, dstRect, row == 1 || row == rows - 2
						        || col == 1 || col == cols - 2 ? edgePaint : playerPaint );
					}
				}
			}
			scaleMatrix = new Matrix();
		}
		return result;
	}

	/**
	 * Helper method for tracking down teleporters. When stuff like undo happen
	 * the underlying teleporter data must be recalculated to find out where
	 * they've moved.
	 */
	private void findTeleporters(Point outA, Point outB) {
		boolean foundA = false;
		boolean foundB = false;
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( !foundA && tiles[row][col] instanceof TeleporterInDevice ) {
					outA.set( row, col );
					foundA = true;
				} else if ( !foundB && tiles[row][col] instanceof TeleporterOutDevice ) {
					outB.set( row, col );
					foundB = true;
				}
			}
		}
		if ( !foundA ) outA.set( -1, -1 );
		if ( !foundB ) outB.set( -1, -1 );
	}

	/**
	 * Helper method, returns whether the specified point is in the 'center' of
	 * the widget which is defined by the inner radius.
	 */
	private boolean isInCenter(float x, float y) {
		return Math.hypot( x - boardCenter.x, y - boardCenter.y ) <= innerRadius;
	}

	/**
	 * Loads the tiles of the specified configuration into the board, which
	 * must already have the matching size.
	 * 
	 * @param configuration The new configuration to load.
	 * @return True on success, false if the configuration was null or empty.
	 */
	private boolean loadConfiguration(String configuration) {
		boolean success = false;
		if ( configuration != null && !configuration.equals( "" ) ) {
			success = true;

			// The text before the first ';' holds the size, and the rest is handed to the decoder.
			// The decoded tiles are laid out row-major over the inner area only.
			String[] parts = configuration.split( ";", 2 );
			GameDevice[] newTiles = PieceCodec.decode( getContext().getApplicationContext(), parts[1] );

			for ( int row = 1; row < rows - 1; row++ ) {
				for ( int col = 1; col < cols - 1; col++ ) {
					// Example: on a 3x3 inner board (cols = 5), cell row 2, col 3 maps to index
					// (1)(3) + 2 = 5.
					int index = (row - 1) * (cols - 2) + (col - 1);
					tiles[row][col] = newTiles[index];
				}
			}

			findTeleporters( teleporterA, teleporterB );
			findWormholes( wormholeA, wormholeB );

			invalidate();
		}
		return success;
	}

	/**
	 * Initializes this board for play.
	 */
	private void initView() {
		// the smallest playable board is a 1x1 board (3x3 with the border).
		setBoardSize( 1, 1 );

		setKeepScreenOn( true );
		dirtyRect = new RectF();
		teleporterA = new Point( -1, -1 );
		teleporterB = new Point( -1, -1 );
		wormholeA = new Point( -1, -1 );
		wormholeB = new Point( -1, -1 );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
		// If the cap is off, fpsLimit stays null, and onDraw then redraws without a delay.
		if ( prefs.getBoolean( "fps_cap", true ) ) {
			fpsLimit = Float.parseFloat( prefs.getString( "fps_limit", "60" ) );
		}

		switch ( Integer.parseInt( prefs.getString( "control_mode", "0" ) ) ) {
			case 0:
				radialControl = false;
				break;
			case 1:
				radialControl = true;
				break;
		}

		playFrames = 0;
		playTime = 0;
		playStart = System.currentTimeMillis();

		solveFrames = 0;
		solveTime = 0;
	}

	/**
	 * Removes all tiles except for the border. It resets the wormhole and
	 * teleporter references.
	 */
	private void resetBoard() {
		// Move everything out to make a border.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				// The outer ring of cells is always border tiles, and everything inside it starts
				// empty.
				if ( row == 0 || col == 0 || row == rows - 1 || col == cols - 1 ) {
					tiles[row][col] = new SinkDevice( getContext().getApplicationContext(),
					        Direction.NORTH );
				} else {
					tiles[row][col] = new EmptyDevice( getContext().getApplicationContext(),
					        Direction.NORTH );
				}
			}
		}

		// These checks are needed because resetBoard runs from layoutCells during construction,
		// before initView has created the points.
		if ( teleporterA != null ) teleporterA.set( -1, -1 );
		if ( teleporterB != null ) teleporterB.set( -1, -1 );
		if ( wormholeA != null ) wormholeA.set( -1, -1 );
		if ( wormholeB != null ) wormholeB.set( -1, -1 );

		invalidate();
	}

	/**
	 * Helper method for pointing each of the two wormholes at the other one.
	 * It returns true if they're properly set.
	 */
	private boolean swapWormholes() {
		boolean result = false;
		if ( !wormholeA.equals( -1, -1 ) && !wormholeB.equals( -1, -1 ) ) {
			try {
				((Wormhole)tiles[wormholeA.x][wormholeA.y]).setExitPoint( new PointF(
				        cellRects[wormholeB.x][wormholeB.y].centerX(),
				        cellRects[wormholeB.x][wormholeB.y].centerY() ) );
				((Wormhole)tiles[wormholeB.x][wormholeB.y]).setExitPoint( new PointF(
				        cellRects[wormholeA.x][wormholeA.y].centerX(),
				        cellRects[wormholeA.x][wormholeA.y].centerY() ) );
				result = true;
			} catch ( ClassCastException x ) {
				// The tiles weren't wormholes; leave them as they are.
			}
		}
		return result;
	}

	/**
	 * Helper method for giving teleporter A the position and rotation of
	 * teleporter B. It returns true if they're properly set.
	 */
	private boolean swapTeleporters() {
		boolean result = false;

		if ( !teleporterA.equals( -1, -1 ) && !teleporterB.equals( -1, -1 ) ) {
			try {
				((TeleporterInDevice)tiles[teleporterA.x][teleporterA.y]).setPosition( new PointF(
				        cellRects[teleporterB.x][teleporterB.y].centerX(),
				        cellRects[teleporterB.x][teleporterB.y].centerY() ),
				        tiles[teleporterB.x][teleporterB.y].getRotation() );
				result = true;
			} catch ( ClassCastException x ) {
				// The tile wasn't a teleporter; leave it as it is.
			}
		}
		return result;
	}

	/**
	 * Loads the control bitmaps with an ARGB_8888 color format.
	 */
	private void loadBitmaps() {
		arrowUpBitmap = BitmapUtils.decodeResourceScaled( getResources(), R.drawable.crystal_arrow_up,
		        Bitmap.Config.ARGB_8888, null, null );
		arrowDownBitmap = BitmapUtils.decodeResourceScaled( getResources(),
		        R.drawable.crystal_arrow_down, Bitmap.Config.ARGB_8888, null, null );
		arrowDisabledBitmap = BitmapUtils.decodeResourceScaled( getResources(),
		        R.drawable.crystal_arrow_disabled, Bitmap.Config.ARGB_8888, null, null );
		removeBitmap = BitmapUtils.decodeResourceScaled( getResources(), R.drawable.remove,
		        Bitmap.Config.ARGB_8888, null, null );
		removeSelectedBitmap = BitmapUtils.decodeResourceScaled( getResources(),
		        R.drawable.remove_selected, Bitmap.Config.ARGB_8888, null, null );
	}

	/**
	 * Stops the user from placing tools on the outer ring of the board.
	 */
	public final void disableEdgeEdit() {
		edgeEdit = false;
	}

	/**
	 * Marks randomly chosen tiles, other than the four corners, as bonus
	 * tiles. The bonusTiles[row][col] property will be set once this runs.
	 * 
	 * @param bonusCount The number of bonus tiles to set.
	 */
	public final void randomizeBonusTiles(int bonusCount) {
		// The count is limited to the number of non-corner inner cells so that points.get(i) can't
		// go past the end of the list.
		if ( bonusCount > (rows - 2) * (cols - 2) - 4 ) {
			bonusCount = (rows - 2) * (cols - 2) - 4;
		}

		List<Point> points = new ArrayList<Point>();
		for ( int row = 1; row < rows - 1; row++ ) {
			for ( int col = 1; col < cols - 1; col++ ) {
				// Don't put bonus tiles in a corner.
				if ( (row == 1 || row == rows - 2) && (col == 1 || col == cols - 2) ) {
					continue;
				} else {
					points.add( new Point( row, col ) );
				}
			}
		}

		Collections.shuffle( points );
		bonusTiles = new boolean[rows][cols];
		for ( int i = 0; i < bonusCount; i++ ) {
			Point point = points.get( i );
			bonusTiles[point.x][point.y] = true;
		}
	}

	/**
	 * Call this to load the state of the widget. If savedInstanceState is null
	 * then will have no effect.
	 */
	public final void restoreState(Bundle savedInstanceState) {
		if ( savedInstanceState != null ) {
			// The configuration is loaded first so the board is resized to match. The locked and
			// bonus arrays that are rebuilt later depend on the new rows and cols.
			configuration = savedInstanceState.getString( "BoardView_configuration" );
			loadLevel( configuration );
			lastKnownConfiguration = savedInstanceState.getString( "BoardView_last_known_configuration" );
			edgeEdit = savedInstanceState.getBoolean( "BoardView_edge_edit" );
			noInput = savedInstanceState.getBoolean( "BoardView_no_input" );
			solving = savedInstanceState.getBoolean( "BoardView_solving" );
			solved = savedInstanceState.getBoolean( "BoardView_solved" );
			frozen = savedInstanceState.getBoolean( "BoardView_frozen" );
			showFps = savedInstanceState.getBoolean( "BoardView_show_fps" );
			solveTime = savedInstanceState.getLong( "BoardView_solving_time" );
			solveFrames = savedInstanceState.getInt( "BoardView_solving_frames_rendered" );
			playTime = savedInstanceState.getLong( "BoardView_playing_time" );
			playFrames = savedInstanceState.getInt( "BoardView_playing_frames_rendered" );
			
			if ( solving || solved ) {
				solveTimeStart = System.currentTimeMillis();
			} else {
				playStart = System.currentTimeMillis();
			}
		
			if ( savedInstanceState.getBoolean( "BoardView_vibrate", false ) ) {
				setVibrate( true );
			}

			solveElapsed = savedInstanceState.getLong( "BoardView_solve_time" );
			solveStart = System.currentTimeMillis();
			
			// Convert the saved list into an array.
			ArrayList<Integer> lockedList = savedInstanceState.getIntegerArrayList( "BoardView_locked_devices" );
			// This throws if the bundle has no locked list. saveState always stores one.
			lockedDevices = lockedList.toArray(new Integer[0]);
			markLocked(lockedDevices);
			setBonusTiles( savedInstanceState.getBooleanArray( "BoardView_bonus_tiles" ) );

			// The background is rebuilt after the bonus tiles are restored so those tiles show up
			// in it. The control bitmaps are reloaded because saveState recycled them.
			backgroundBitmap = buildBackground( (int)boardRect.width(), (int)boardRect.height() );
			loadBitmaps();
		}
	}

	/**
	 * Sets up a callback listener to know when the board has been solved.
	 */
	public final void setSolvedListener(GameCallback solvedListener) {
		this.solvedListener = solvedListener;
	}
	
	/**
	 * Sets the tool to use for placing tiles.
	 */
	public final void setTool(GameDevice tool) {
		currentTool = tool;
		for ( int i = 0; i < 8; i++ ) {
			// Only mirrors, polarized mirrors and filters can be placed diagonally.
			if ( i % 2 != 0 && !(tool instanceof MirrorPiece) && !(tool instanceof PolarizedPiece)
			        && !(tool instanceof FilterDevice) ) {
				toolEnabled[i] = false;
			} else {
				toolEnabled[i] = true;
			}
		}
	}

	/**
	 * Turns on / off the FPS counter.
	 */
	public final void setShowFps(boolean showFps) {
		this.showFps = showFps;
	}
	
	/**
	 * Call this at the beginning of a new level with the bonus tiles. The array
	 * should contain an array of size rows * cols such that if the tile is a
	 * bonus-tile then the flag at that position is set.
	 */
	public final void setBonusTiles(boolean[] bonusTiles) {
		if ( bonusTiles == null ) {
			return;
		}
		this.bonusTiles = new boolean[rows][cols];
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				// The flat layout is row-major over the full grid, border included, which is the
				// same layout getBonusTiles produces.
				this.bonusTiles[row][col] = bonusTiles[col + row * cols];
			}
		}
	}
	
	/**
	 * Loads the specified level, resizing the board first if needed.
	 * @param level The level string to load. Will just load the configuration if the board size already matches.
	 * @return Whether or not the level was successfully loaded.
	 */
	public final boolean loadLevel(String level) {
		boolean result = false;
		if ( level != null && !level.equals( "" ) ) {
			lastKnownConfiguration = level;
			configuration = lastKnownConfiguration;
		
			// The rows and cols are read as single digits from the first two characters, so each
			// dimension has to be 0 to 9.
			String[] parts = level.split(";", 1 );
			int rows = Integer.parseInt(parts[0].substring(0, 1));
			int cols = Integer.parseInt(parts[0].substring(1, 2));
		
			// A size change rebuilds the layout, and layoutCells then reloads the
			// configuration. That is why it is stored before this point.
			if ( this.rows-2 != rows || this.cols-2 != cols ) {
				setBoardSize( rows, cols );
			} else {
				loadConfiguration( level );
			}
			result = true;
		}
		return result;
	}

	/**
	 * Handles placing a beam onto the board. If the beam lies in a cell the
	 * tile there receives it and the beam and any new beams are deflected.
	 * Returns null if the beam isn't inside a cell.
	 */
	@Override
	public final Prism[] handleBeam(Prism newBeam) {
		Prism[] result = null;

		if ( cellAt( newBeam.getOrigin().x, newBeam.getOrigin().y, cellIndex ) ) {
			result = tiles[cellIndex[0]][cellIndex[1]].receive( newBeam );

			// If the beam wasn't absorbed then deflect it. If the
			// beam was absorbed then there's no point to determine a
			// deflection from this point on.
			if ( !newBeam.isFinished() ) {
				deflectBeam( newBeam, cellIndex[0], cellIndex[1] );
			}

			// If we have a beam we have to process that too.
			if ( result != null ) {
				for ( Prism b : result ) {
					// The child-beam might be using a teleporter
					// or wormhole so check for that.
					if ( tiles[cellIndex[0]][cellIndex[1]] instanceof TeleporterInDevice
					        || tiles[cellIndex[0]][cellIndex[1]] instanceof Wormhole ) {
						int[] destCell = new int[2];
						cellAt( b.getOrigin().x, b.getOrigin().y, destCell );
						deflectBeam( b, destCell[0], destCell[1] );
					} else {
						deflectBeam( b, cellIndex[0], cellIndex[1] );
					}
				}
			}

			invalidate( (int)cellRects[cellIndex[0]][cellIndex[1]].left,
			        (int)cellRects[cellIndex[0]][cellIndex[1]].top,
			        (int)cellRects[cellIndex[0]][cellIndex[1]].right,
			        (int)cellRects[cellIndex[0]][cellIndex[1]].bottom );
		}

		return result;
	}

	/**
	 * Call this to turn on and turn off vibrating the device as you drag the
	 * tools around on the board.
	 */
	public final void setVibrate(boolean vibrate) {
		if ( vibrate ) {
			vibrator = (Vibrator)getContext().getSystemService( Context.VIBRATOR_SERVICE );
		} else {
			vibrator = null;
		}
	}

	/**
	 * Returns whether or not this board is currently solving.
	 */
	public final boolean isSolving() {
		return solving;
	}

	/**
	 * Starts the board solving.
	 */
	public final void startSolving() {
		solveTimeStart = System.currentTimeMillis();
		playTime += System.currentTimeMillis() - playStart;
		animator.clear();
		solving = true;
		solved = false;

		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				tiles[row][col].reset();
			}
		}

		for ( int row = 0; row < rows - 1; row++ ) {
			for ( int col = 0; col < cols - 1; col++ ) {
				if ( row == 0 || col == 0 ) {
					continue;
				}
				// Blocker flags have to be recomputed from the current tiles before any beam is
				// deflected.
				cells[row][col].blockedNorth = (tiles[row - 1][col] != null && tiles[row - 1][col] instanceof BlackHoleDevice);
				cells[row][col].blockedEast = (tiles[row][col + 1] != null && tiles[row][col + 1] instanceof BlackHoleDevice);
				cells[row][col].blockedSouth = (tiles[row + 1][col] != null && tiles[row + 1][col] instanceof BlackHoleDevice);
				cells[row][col].blockedWest = (tiles[row][col - 1] != null && tiles[row][col - 1] instanceof BlackHoleDevice);
			}
		}

		// Now that we're solving we have to update the teleporters and
		// wormholes and link up their positions.
		findTeleporters( teleporterA, teleporterB );
		swapTeleporters();
		findWormholes( wormholeA, wormholeB );
		swapWormholes();

		// Now we go and collect all the emitters and start their beams.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( tiles[row][col] instanceof LaserPiece ) {
					((LaserPiece)(tiles[row][col])).markDirty();
					Prism outputBeam = ((LaserPiece)(tiles[row][col])).createOutputBeam();
					if ( outputBeam != null ) {
						// Every emitter beam starts at its cell's center and is deflected once
						// before animation begins.
						outputBeam.setOrigin( new PointF( cellRects[row][col].centerX(),
						        cellRects[row][col].centerY() ) );
						outputBeam.addPoint( cellRects[row][col].centerX(),
						        cellRects[row][col].centerY() );
						deflectBeam( outputBeam, row, col );
						animator.addBeam( outputBeam );
					}
				}
			}
		}

		invalidate();
	}

	/**
	 * Tells the board to stop accepting input from the user.
	 */
	public final void disableInput() {
		noInput = true;
	}

	/**
	 * Locks every cell that isn't empty and remembers the locked cells.
	 */
	public final void captureLocked() {
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				locked[row][col] = !(tiles[row][col] instanceof EmptyDevice);
			}
		}
		ArrayList<Integer> list = new ArrayList<Integer>();
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( locked[row][col] ) {
					// Indexes use the same row-major, full-width layout that markLocked expects.
					list.add(col + row * cols);
				}
			}
		}
		lockedDevices = list.toArray(new Integer[0]);
	}
	
	/**
	 * Reverts the board to its state before the solver was started. The
	 * locked cells are still preserved.
	 */
	public final void resetSolve() {
		if ( lastKnownConfiguration != null ) {
			if ( solving || solved ) {
				// The time since solving started is added to the solve total, and the play clock
				// restarts from now.
				solveTime += System.currentTimeMillis() - solveTimeStart;
				playStart = System.currentTimeMillis();
			}
			loadConfiguration( lastKnownConfiguration );

			solving = false;
			solved = false;

			for ( int row = 0; row < rows; row++ ) {
				for ( int col = 0; col < cols; col++ ) {
					tiles[row][col].reset();
				}
			}
		}
		invalidate();
	}

	/**
	 * Returns an encoded string representation of the board. This value can
	 * be loaded again through loadLevel.
	 * 
	 * @return The number of rows and columns followed by a semicolon and the
	 *         encoded inner tiles, each followed by a semicolon.
	 */
	public final String getConfiguration() {
		String result = "";
		result = result + (rows - 2);
		result = result + (cols - 2);
		result = result + ";";
		for ( int row = 1; row < rows - 1; row++ ) {
			for ( int col = 1; col < cols - 1; col++ ) {
				// Every inner tile is followed by ';'. loadConfiguration splits at the first ';'
				// only, and the decoder is given the rest.
				result = result + PieceCodec.encode( tiles[row][col] ) + ";";
			}
		}
		return result;
	}

	/** Returns the bonus tiles as a flat array of size rows * cols. */
	public final boolean[] getBonusTiles() {
		boolean[] result = bonusTiles == null ? null : new boolean[rows * cols];
		if ( bonusTiles != null ) {
			for ( int row = 0; row < rows; row++ ) {
				for ( int col = 0; col < cols; col++ ) {
					result[col + row * cols] = bonusTiles[row][col];
				}
			}
		}
		return result;
	}

	/**
	 * Calculates and returns the number of seconds that has elapsed during the
	 * level.
	 */
	public final int getSolveSeconds() {
		return (int)((solveElapsed + (System.currentTimeMillis() - solveStart)) / 1000);
	}
	
	/**
	 * Saves the state of this board to a bundle and releases its resources.
	 * The saved instance can be given to restoreState(Bundle).
	 */
	public final Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putString( "BoardView_configuration", getConfiguration() );
		bundle.putString( "BoardView_last_known_configuration", lastKnownConfiguration );
		bundle.putBoolean( "BoardView_edge_edit", edgeEdit );
		bundle.putBoolean( "BoardView_no_input", noInput );
		bundle.putBoolean( "BoardView_solving", solving );
		bundle.putBoolean( "BoardView_solved", solved );
		bundle.putBoolean( "BoardView_frozen", frozen );
		bundle.putBoolean( "BoardView_show_fps", showFps );
		bundle.putBoolean( "BoardView_vibrate", vibrator != null );

		// Save how much time was spent solving or playing.
		if ( solving || solved ) {
			solveTime += System.currentTimeMillis() - solveTimeStart;
		} else {
			playTime += System.currentTimeMillis() - playStart;
		}
		bundle.putInt( "BoardView_playing_frames_rendered", playFrames );
		bundle.putLong( "BoardView_playing_time", playTime );
		bundle.putInt( "BoardView_solving_frames_rendered", solveFrames );
		bundle.putLong( "BoardView_solving_time", solveTime );

		// Remember how long it's spent solving. When we restore we have to
		// reset the reference solveStart to represent right now.
		solveElapsed = solveElapsed + System.currentTimeMillis() - solveStart;
		bundle.putLong( "BoardView_solve_time", solveElapsed );

		ArrayList<Integer> list = new ArrayList<Integer>();
		// Every cell is saved, in the same layout that captureLocked and markLocked use.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( locked[row][col] ) {
					list.add(col + row * cols);
				}
			}
		}
		bundle.putIntegerArrayList( "BoardView_locked_devices", list );
		if ( bonusTiles != null ) {
			bundle.putBooleanArray( "BoardView_bonus_tiles", getBonusTiles() );
		}
				
		// After this runs, tiles and shared bitmaps are released. The view must get restoreState
		// or a new layout before it draws again.
		currentTool.release();
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				tiles[row][col].release();
			}
		}
		if ( backgroundBitmap != null ) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		if ( arrowUpBitmap != null ) {
			arrowUpBitmap.recycle();
			arrowUpBitmap = null;
			arrowDownBitmap.recycle();
			arrowDownBitmap = null;
			arrowDisabledBitmap.recycle();
			arrowDisabledBitmap = null;
			removeBitmap.recycle();
			removeBitmap = null;
			removeSelectedBitmap.recycle();
			removeSelectedBitmap = null;
		}
		vibrator = null;
		
		return bundle;
	}

	/**
	 * Resets the solve-time and starts timer back from 0.
	 */
	public final void resetSolveTimer() {
		solveElapsed = 0;
		solveStart = System.currentTimeMillis();
	}

	/**
	 * Draws the board, the beams and the tool selection.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		dirtyRect.setEmpty();

		if ( backgroundBitmap != null ) {
			// A downsampled background is scaled back up by the same factor that was used to
			// shrink it.
			if ( tileScale == 1 ) {
				canvas.drawBitmap( backgroundBitmap, 0, 0, null );
			} else {
				Matrix matrix = new Matrix();
				matrix.setScale( tileScale, tileScale, 0, 0 );
				canvas.drawBitmap( backgroundBitmap, matrix, null );
			}
		}

		// Draw each cells overlay. Overlays are always underneath the
		// default.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				// The touched cell is skipped here and drawn enlarged on top later.
				if ( touchState.active && touchState.row == row && touchState.col == col ) {
					// If this cell is being sized up ignore
					// it.
				} else {
					tiles[row][col].drawOverlay( canvas, cellRects[row][col] );
				}
			}
		}

		// Step the beam animation while solving and add its bounds to the
		// dirty area.
		if ( solving || solved ) {
			// When the animator reports no more steps, the board switches from solving to solved
			// once. The win message is posted after 2 seconds.
			if ( !animator.step( canvas ) && !solved ) {
				solving = false;
				solved = true;
				solveTime += System.currentTimeMillis() - solveTimeStart;
				// The period just added is counted once; the time spent solved counts from now.
				solveTimeStart = System.currentTimeMillis();
				winHandler.sendEmptyMessageDelayed( 0, 2000 );
			}
			dirtyRect.union( animator.getDirtyRect() );
		}

		// Draw the non-overlay sections of the cells.
		for ( int row = 0; row < rows; row++ ) {
			for ( int col = 0; col < cols; col++ ) {
				if ( touchState.active && touchState.row == row && touchState.col == col ) {
					// If this cell is being sized up
					// ignore it.
				} else if ( tiles[row][col].draw( canvas, cellRects[row][col] ) ) {
					dirtyRect.union( cellRects[row][col] );
				}
			}
		}

		// Draw the cell being sized up again and mark its area dirty. Draw
		// the bonus tile that is under the cell.
		if ( touchState.active ) {
			RectF dstRect = new RectF();
			// The touched cell is drawn at 2.5 times its size around its own center, with its tile
			// background redrawn underneath.
			scaleMatrix.setScale( 2.5f, 2.5f, cellRects[touchState.row][touchState.col].centerX(),
			        cellRects[touchState.row][touchState.col].centerY() );
			scaleMatrix.mapRect( dstRect, cellRects[touchState.row][touchState.col] );
			if ( bonusTiles != null && bonusTiles[touchState.row][touchState.col] ) {
				canvas.drawBitmap( bonusTileShadowBitmap, null, dstRect, null );
				canvas.drawBitmap( bonusTileBitmap, null, dstRect, touchState.row == 1
				        || touchState.row == rows - 2 || touchState.col == 1 || touchState.col == cols - 2
				        ? edgePaint : playerPaint );
			} else {
				canvas.drawBitmap( tileShadowBitmap, null, dstRect, null );
				canvas.drawBitmap( tileBitmap, null, dstRect, touchState.row == 1
				        || touchState.row == rows - 2 || touchState.col == 1 || touchState.col == cols - 2
				        ? edgePaint : playerPaint );
			}
			tiles[touchState.row][touchState.col].drawOverlay( canvas, dstRect );
			tiles[touchState.row][touchState.col].draw( canvas, dstRect );
			dirtyRect.union( dstRect );

			// Draw the tool selection circle over the board.
			if ( touchState.toolsShown ) {
				canvas.drawColor( 0x88000000 );
				for ( int i = 0; i < 8; i++ ) {
					if ( toolEnabled[i] ) {
						canvas.drawBitmap( touchState.sector == i ? arrowDownBitmap : arrowUpBitmap,
						        rotationMatrices[i], null );
					}
				}
				canvas.drawBitmap( touchState.removeSelected ? removeSelectedBitmap : removeBitmap, removeMatrix,
				        null );

				if ( !touchState.removeSelected ) {
					GameDevice previewTile = currentTool.copy();
					previewTile.setRotation( DirectionUtils.fromIndex( touchState.sector ) );
					for ( int i = 0; i < 4; i++ ) {
						previewTile.drawOverlay( canvas, cornerRects[i] );
						previewTile.draw( canvas, cornerRects[i] );
					}
				}

				dirtyRect.union( boardRect );
			}
		}

		// Count and draw the FPS.
		fpsCounter.tick();
		if ( showFps ) {
			fpsCounter.draw( canvas );
			dirtyRect.union( FpsCounter.getFpsBounds() );
		}
		
		if ( solving || solved )
			{
			solveFrames++;
			} else {
			playFrames++;
			}

		if ( !frozen ) {
			// Above the cap, redraws are scheduled through the handler, with only one pending at a
			// time. Otherwise only the dirty area is invalidated again right away.
			if ( fpsLimit != null && !(fpsCounter.getFps() <= fpsLimit) ) {
				if ( !redrawHandler.hasMessages(0) ) {
					redrawHandler.sendEmptyMessageDelayed( 0, (long)(1000 / fpsLimit) );
				}
			} else {
				invalidate( (int)dirtyRect.left, (int)dirtyRect.top, (int)dirtyRect.right,
				        (int)dirtyRect.bottom );
			}
		}
	}

	/**
	 * Sets the board to the dimensions of the smaller parent dimension unless
	 * a dimension is given exactly.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize( widthMeasureSpec );
		int parentHeight = MeasureSpec.getSize( heightMeasureSpec );
		int parentMode = MeasureSpec.getMode( widthMeasureSpec );
		// Unless a size is exact, each dimension is clamped to the smaller one so the view stays
		// square.
		if ( parentMode != MeasureSpec.EXACTLY && parentWidth > parentHeight ) {
			parentWidth = parentHeight;
		}
		parentMode = MeasureSpec.getMode( heightMeasureSpec );
		if ( parentMode != MeasureSpec.EXACTLY && parentHeight > parentWidth ) {
			parentHeight = parentWidth;
		}
		setMeasuredDimension( parentWidth, parentHeight );
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged( w, h, oldw, oldh );
		viewWidth = w;
		viewHeight = h;
		layoutCells( w, h, rows, cols );
	}

	/**
	 * Handles all the dragging and dropping of tiles for building the board.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		if ( currentTool != null && !solving && !noInput ) {
			int action = event.getAction();

			if ( currentTool instanceof EmptyDevice ) {
				if ( action == MotionEvent.ACTION_DOWN ) {
					Toast.makeText( getContext(), "Please select a tool to place!",
					        Toast.LENGTH_SHORT ).show();
				}
				result = true;
			} else if ( solved ) {
				if ( action == MotionEvent.ACTION_UP ) {
					solved = false;

					for ( int row = 0; row < rows; row++ ) {
						for ( int col = 0; col < cols; col++ ) {
							tiles[row][col].reset();
						}
					}
					playStart = System.currentTimeMillis();
					solveTime += System.currentTimeMillis() - solveTimeStart;
					invalidate();
				}
				result = true;
			} else {
				float x = event.getX();
				float y = event.getY();

				switch ( action ) {
					case MotionEvent.ACTION_DOWN:
						if ( !touchState.toolsShown ) {
							// With edge edit off, the outer playable ring is skipped as well as
							// the border.
							for ( int row = edgeEdit ? 1 : 2; row < rows - (edgeEdit ? 1 : 2); row++ ) {
								for ( int col = edgeEdit ? 1 : 2; col < cols - (edgeEdit ? 1 : 2); col++ ) {
									if ( cellRects[row][col].contains( x, y ) && !locked[row][col] ) {
										touchState.row = row;
										touchState.col = col;
										touchState.active = true;
										if ( radialControl ) {
											touchState.toolsShown = true;
											touchState.sector = sectorAt( x, y );
										} else {
											touchState.toolsShown = false;
											touchState.sector = 0;
										}
										break;
									}
								}
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if ( radialControl || touchState.toolsShown ) {
							// Find the nearest sector to draw
							if ( touchState.active ) {
								if ( isInCenter( x, y ) ) {
									if ( !touchState.removeSelected && vibrator != null ) {
										// The pattern vibrates only when the selection enters the
										// center, not on every move while it stays there.
										vibrator.vibrate( new long[] { 0, 25, 25, 25 }, -1 );
									}
									touchState.removeSelected = true;
									touchState.sector = -1;
								} else {
									int newSector = sectorAt( x, y );
									if ( newSector != -1 && toolEnabled[newSector] ) {
										if ( newSector != touchState.sector && vibrator != null ) {
											vibrator.vibrate( 25 );
										}
										touchState.sector = newSector;
										touchState.removeSelected = false;
									} else {
										touchState.sector = -1;
										touchState.removeSelected = false;
									}
								}
							}
						} else {
							for ( int row = edgeEdit ? 1 : 2; row < rows - (edgeEdit ? 1 : 2); row++ ) {
								for ( int col = edgeEdit ? 1 : 2; col < cols - (edgeEdit ? 1 : 2); col++ ) {
									if ( cellRects[row][col].contains( x, y ) && !locked[row][col] ) {
										touchState.row = row;
										touchState.col = col;
										touchState.active = true;
										touchState.toolsShown = false;
									}
								}
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						if ( touchState.active ) {
							// In tap mode, the first release only opens the radial tool selector.
							// The second release places the tool or removes it.
							if ( !radialControl && !touchState.toolsShown ) {
								touchState.toolsShown = true;
							} else {
								if ( isInCenter( x, y ) ) {
									placeTool( touchState.row, touchState.col, Direction.INVALID, true );
								} else {
									int newSector = sectorAt( x, y );
									if ( newSector != -1 && toolEnabled[newSector] ) {
										placeTool( touchState.row, touchState.col,
										        DirectionUtils.fromIndex( newSector ), false );
									}
								}
								touchState.toolsShown = false;
								touchState.active = false;
								touchState.row = -1;
								touchState.col = -1;
							}
						}
						break;
					default:
						return super.onTouchEvent( event );
				}

				if ( !frozen ) {
					invalidate();
				}
				result = true;
			}
		} else {
			result = super.onTouchEvent( event );
		}

		return result;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged( visibility );
		switch ( visibility ) {
			case View.VISIBLE:
				// The background is rebuilt every time the window becomes visible, picking up any
				// changed tile colors.
				backgroundBitmap = buildBackground( (int)boardRect.width(), (int)boardRect.height() );
				break;
		}
	}
}
