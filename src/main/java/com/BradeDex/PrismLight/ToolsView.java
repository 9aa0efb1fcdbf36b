package com.BradeDex.PrismLight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

/**
 * Paged grid of tool tiles. The column count comes from preferences, each page has three rows, and
 * arrow rows sit above and below. The page, the selection and an optional multi-select set survive
 * state saves.
 */
public class ToolsView extends View
{		
	private Paint paint;
	
	private GameDevice[] tiles;
	private RectF[] cellRects;
	private RectF upArrowRect;
	private RectF downArrowRect;
	private Matrix upArrowMatrix;
	private Matrix downArrowMatrix;
	private int selectedIndex = -1;
	private boolean[] selectedFlags;
	
	private boolean multiSelect;
	
	/**
	 * Static, so decoded once and shared by every instance.
	 */
	private static Bitmap arrowUpBitmap;
	private static Bitmap arrowDownBitmap;
	private static Bitmap arrowDisabledBitmap;
	private static Bitmap tilesBitmap;
	
	private boolean showFps;
	private int columns;
	private int tilesPerPage;
	private int page;
	
	TouchState touchState = new TouchState();
	
	private FpsCounter fpsCounter = new FpsCounter();
	
	public ToolsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		loadBitmaps(context);
	}
	
	public ToolsView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		loadBitmaps(context);
	}
	
	private void loadBitmaps(Context context)
	{
		if (arrowUpBitmap == null)
		{
			arrowUpBitmap = BitmapFactory.decodeResource(context.getResources(),
														 R.drawable.crystal_arrow_up);
			arrowDownBitmap = BitmapFactory.decodeResource(context.getResources(),
														   R.drawable.crystal_arrow_down);
			arrowDisabledBitmap = BitmapFactory.decodeResource(context.getResources(),
															   R.drawable.crystal_arrow_disabled);
		}
   
		SharedPreferences pref = 
			PreferenceManager.getDefaultSharedPreferences(getContext()); 
		// Stored as a string preference, so a non-numeric value makes parseInt throw. With the
		// default of 2 columns a page holds 6 tiles.
		columns = Integer.parseInt(pref.getString("tool_columns", "2"));
		tilesPerPage = columns * 3;
	}
	
	/**
	 * Returns the data and state required to hold all items for this view.
	 */
	public final Bundle saveState()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("ToolsView_selected_device", selectedIndex);
		bundle.putInt("ToolsView_page", page);
		bundle.putBoolean("ToolsView_multi_select", multiSelect);
		bundle.putBoolean("ToolsView_show_fps", showFps);
		// Must run before the tiles are released below. After saveState the tiles have to be
		// reloaded through restoreState or loadTools before they are used again.
		bundle.putString("ToolsView_tools", serializeTools());
		
		if (multiSelect)
			bundle.putBooleanArray("ToolsView_multi_selected_devices", selectedFlags);
		
		// Clean up memory after the serialization.
		for (int i = 0; i < tiles.length; ++i)
			tiles[i].release();
		
		return bundle;
	}
	
	/**
	 * When the Activity's state gets restored from a pause, we reload the data
	 * for the view. Must include the tools for the view.
	 *
	 * @param bundle the Bundle object containing all the state for the View.
	 */
	public final void restoreState(Bundle bundle)
	{
		if (bundle != null)
		{
			// Load the tools first, since that resets the selection and page.
			loadTools(bundle.getString("ToolsView_tools"));
			// -1 means no tile is selected.
			selectedIndex = bundle.getInt("ToolsView_selected_device", -1);
			page = bundle.getInt("ToolsView_page", 0);
			multiSelect = bundle.getBoolean("ToolsView_multi_select", false);
			showFps = bundle.getBoolean("ToolsView_show_fps", false);
			
			// Now that we know the tools, we can get the selected items.
			if (multiSelect)
				selectedFlags = bundle.getBooleanArray("ToolsView_multi_selected_devices");
			
			// Only notify the listener if we know the tiles.
			if (listener != null && tiles != null && selectedIndex != -1)
				listener.onTileSelected(tiles[selectedIndex]);
		}
	}
	
	OnPuzzleFinishedListener listener;
	
	public final void setListener(OnPuzzleFinishedListener listener)
	{
		this.listener = listener;
	}
	
	public final void loadTools(String tools)
	{
		// A null decode falls back to a single empty tile, so tiles is never null after this.
		tiles = PieceCodec.decode(getContext().getApplicationContext(), tools);
		
		if (tiles == null)
			tiles = new GameDevice[] {
				new EmptyDevice(getContext().getApplicationContext(), Direction.NORTH)
			};
		
		// For each block in the list of tiles, stop spinning.
		if (tiles != null)
			for (GameDevice tile : tiles)
			{
				// Tools sitting in the palette are shown still, not animated.
				if (tile instanceof BlackHoleDevice)
					((BlackHoleDevice)tile).stopSpinning();
				else if (tile instanceof GateDevice)
					((GateDevice)tile).stopAnimating();
			}
		
		// The old selection and page refer to the previous tiles, so both are reset. The listener
		// gets an empty tile to mean nothing is selected.
		selectedIndex = -1;
		
		// Unselected piece.
		if (listener != null)
			listener.onTileSelected(new EmptyDevice(getContext().
												  getApplicationContext(), 
											   Direction.NORTH));
		
		// Scroll back to the top.
		page = 0;
		
		invalidate();
	}
	
	public final void setShowFps(boolean showFps)
	{
		this.showFps = showFps;
	}
	
	public final String serializeTools()
	{
		// Encode all of the tools into the outState as a string.
		String serialized = "";
		for (GameDevice tile : tiles)
		{
			String toolData = PieceCodec.encode(tile);
			if (toolData != null)
				serialized += toolData + ";";
		}
		
		// Each encoded tile is followed by ';'. Tiles that encode to null are dropped, and null is
		// returned when none encode.
		return serialized.equals("") ? null : serialized;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(255, 128, 128, 0);
	
		// Draw the background.
		canvas.drawBitmap(tilesBitmap, 0, 0, null);
		
		// Now draw the arrows and all visible tiles.
		canvas.drawBitmap(page == 0 ? arrowDisabledBitmap : 
				(touchState.upArrow ? arrowDownBitmap : arrowUpBitmap), 
				upArrowMatrix, null);
		// The last page index is (tiles.length - 1) / tilesPerPage; with 7 tiles and 6 per page
		// that is 1, so the down arrow is live only on page 0. arrowDownBitmap is the pressed
		// image for either arrow. The down arrow points down only through the rotation in
		// downArrowMatrix.
		canvas.drawBitmap(((tiles.length - 1) / tilesPerPage > page) ?
				(touchState.downArrow ? arrowDownBitmap : arrowUpBitmap) : 
				arrowDisabledBitmap, downArrowMatrix, 
				null);
		
		for (int i = 0; i < tilesPerPage; ++i)
		{
			if (tiles != null && page * tilesPerPage + i < tiles.length)
			{
				// The overlay is drawn before the tile, into the cell for its slot on the current
				// page.
				tiles[page * tilesPerPage + i].drawOverlay(canvas, 
														   cellRects[i]);
				tiles[page * tilesPerPage + i].draw(canvas, cellRects[i]);
			}
		}
		
		// Draw the highlighted tile.
		if (!multiSelect)
		{
			if (selectedIndex != -1)
			{
				paint.setStyle(Paint.Style.STROKE);
				paint.setARGB(255, 255, 255, 0);
				paint.setStrokeWidth(3f);
				// Paging keeps selectedIndex on the current page, so its remainder by tilesPerPage
				// picks the cell to outline.
				canvas.drawRoundRect(
						new RectF(cellRects[selectedIndex % tilesPerPage]),
						5, 5, paint);
			}
		}
		// Multi-select.
		else
		{
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(255, 0, 255, 0);
			paint.setStrokeWidth(3f);
			for (int i = 0; i < tilesPerPage; ++i)
			{
				// Confirm that the item is in view.
				if (page * tilesPerPage + i < tiles.length &&
					selectedFlags[page * tilesPerPage + i])
				{
					canvas.drawRoundRect(new RectF(cellRects[i]), 5, 5, 
										 paint);
				}
			}
		}
		if (showFps)
		{
			fpsCounter.draw(canvas);
			fpsCounter.tick();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int preferredWidth;
		if (widthMode == MeasureSpec.EXACTLY)
			preferredWidth = widthSize;
		// Otherwise, use the ratio of columns / rows to determine width.
		else
		{
			// The height holds five square cell rows (arrow, three tile rows, arrow) plus 6 px of
			// 1 px gaps, and columns + 1 gaps run across. For example, height 306 with 2 columns
			// gives ceil(0.4 * 300 + 3) = 123.
			float heightWithoutArrows = heightSize - 6;
			float ratio = (float)columns / 5;
			
			// We have a bit of leeway on the width.
			preferredWidth = (int)FloatMath.ceil(ratio * heightWithoutArrows +
												 (columns + 1));
		}
		
		setMeasuredDimension(preferredWidth, heightSize);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);
		
		// Calculate the width and offsets.
		int x, y;
		int cellCols = columns;
		int dWidth = w - (cellCols + 1);
		// Difference between the width the cells need when sized to the
		// height and the width that is available.
		int excess = (h - 6) * cellCols / 5 - dWidth;
		int height;
		int width;
		
		// Positive excess means the view is too narrow. The cells are sized from the width and the
		// block is centred vertically, with half of the spare height, 5 * excess / cellCols, above
		// it. Negative excess means the view is too wide, so the cells are sized from the height
		// and centred horizontally. For example, w 130, h 306 and 2 columns give excess -7, cells
		// of 60 and x = 3.
		if (excess > 0)
		{
			width = (w - (cellCols + 1)) / cellCols;
			x = 0;
			y = excess * 5 / (cellCols * 2);
			height = width;
		}
		else if (excess < 0)
		{
			height = (h - 6) / 5;
			width = height;
			x = -excess / 2;
			y = 0;
		}
		else
		{
			width = (w - (cellCols + 1)) / cellCols;
			x = 0;
			y = 0;
			height = width;
		}
		
		// The arrow rects span the full width of the cell columns.
		upArrowRect = new RectF(1, 1, 1 + width * cellCols + 1, 1 + height);
		downArrowRect = new RectF(1, h - height - 1, 
								  1 + width * cellCols + 1, h - 1);
		
		upArrowRect.offset(x, y);
		// Mirrors the top offset so both arrows stay inside the centred block.
		downArrowRect.offset(x, -y);
		
		// Define each cell rect.
		cellRects = new RectF[tilesPerPage];
		// cellRects.length / cellCols is always three rows. Row i sits one cell row below the up
		// arrow, with 1 px gaps. With height 60, row 0 spans y 62 to 122 before the offset.
		for (int i = 0; i < cellRects.length / cellCols; ++i)
		{
			for (int j = 0; j < cellCols; ++j)
			{
				cellRects[i * cellCols + j] = 
					new RectF(1 + j + j * width,
							  (i + 2) + (i + 1) * height,
							  (j + 1) * (1 + width),
							  (i + 2) * (1 + height));
				cellRects[i * cellCols + j].offset(x, y);
			}
		}
		
		upArrowMatrix = new Matrix();
		// The scale maps the bitmap onto the arrow rect. It is computed from arrowUpBitmap, so the
		// other arrow bitmaps fill the rect only if they share its size.
		float upScaleFactorX = upArrowRect.width() / arrowUpBitmap.getWidth();
		float upScaleFactorY = upArrowRect.height() / arrowUpBitmap.getHeight();
		upArrowMatrix.setScale(upScaleFactorX, upScaleFactorY);
		upArrowMatrix.postTranslate(upArrowRect.left, upArrowRect.top);
		
		downArrowMatrix = new Matrix();
		float downScaleFactorX = downArrowRect.width() / arrowUpBitmap.getWidth();
		float downScaleFactorY = downArrowRect.height() / arrowUpBitmap.getHeight();
		downArrowMatrix.setScale(downScaleFactorX, downScaleFactorY);
		// The rotation is about the bitmap's centre in its own coordinates and is applied before
		// scaling, so the flipped image still lands inside the rect after translation.
		downArrowMatrix.preRotate(180, arrowUpBitmap.getWidth() / 2f, 
								  arrowUpBitmap.getHeight() / 2f);
		downArrowMatrix.postTranslate(downArrowRect.left, downArrowRect.top);
		
		// Now, construct the background image with the empty cells.
		Bitmap tile = BitmapFactory.decodeResource(getResources(), R.drawable.tile);
		Bitmap tileShadow = BitmapFactory.decodeResource(getResources(), 
													     R.drawable.tile_shadow);	
		
		// One opaque background holding the empty cells, rebuilt on every size change and drawn
		// first in onDraw. Each cell's shadow goes under its tile.
		tilesBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		
		Canvas background = new Canvas(tilesBitmap);
		
		// Draw each cell loaded with the basic Tile background.
		for (int i = 0; i < tilesPerPage; ++i)
		{
			background.drawBitmap(tileShadow, null, cellRects[i], null);
			background.drawBitmap(tile, null, cellRects[i], null);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled;
		
		// Cancel if there are no tiles.
		if (tiles == null)
			handled = super.onTouchEvent(event);
		else
		{
			// Invalidate to assure that we get everything.
			invalidate();
			
			float x = event.getX();
			float y = event.getY();
			
			// A press picks a target, sliding off it cancels, and only a release that is still on
			// it acts.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// The up arrow counts only when there is a previous page, the down arrow only
					// when there is a later one, and a cell only when it holds a tile on this
					// page.
					if (upArrowRect.contains(x, y) && page > 0)
					{
						touchState.active = true;
						touchState.upArrow = true;
					}
					else if (downArrowRect.contains(x, y) && 
						((tiles.length - 1) / tilesPerPage) > page)
					{
						touchState.active = true;
						touchState.downArrow = true;
					}
					else
					{
						boolean cellHit = false;
						for (int i = 0; i < tilesPerPage; ++i)
						{
							if (cellRects[i].contains(x, y) && 
								(page * tilesPerPage + i < tiles.length))
							{
								touchState.active = true;
								touchState.cellIndex = i;
								cellHit = true;
								break;
							}
						}
						if (!cellHit)
							touchState.reset();
					}
					handled = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// We are still waiting for some action.
					if (touchState.active)
					{
						// Staying on the pressed target keeps it active; sliding off resets it so
						// the release does nothing.
						if (touchState.upArrow && upArrowRect.contains(x, y))
							handled = true;
						else if (touchState.downArrow && downArrowRect.contains(x, y))
							handled = true;
						else if (touchState.cellIndex != -1 && 
							cellRects[touchState.cellIndex].contains(x, y))
							handled = true;
						else
							touchState.reset();
					}
					handled = true;
					break;
					
				case MotionEvent.ACTION_UP:
					if (touchState.active)
					{
						if (touchState.upArrow)
						{
							// The selection keeps its cell position on the new page, or is cleared
							// if that cell is empty. With 6 per page and selectedIndex 4, moving
							// to page 1 gives 10, or -1 when there are fewer than 11 tiles.
							page--;
							// Did we strand selectedIndex?
							if (selectedIndex != -1)
							{
								selectedIndex = (page * tilesPerPage + selectedIndex % tilesPerPage) < tiles.length
									? page * tilesPerPage + selectedIndex % tilesPerPage : -1;
								
								// An emptied selection is told as an empty tile, as loadTools does.
								if (listener != null)
									listener.onTileSelected(selectedIndex != -1 ? tiles[selectedIndex]
										: new EmptyDevice(getContext().getApplicationContext(), Direction.NORTH));
							}
						}
						else if (touchState.downArrow)
						{
							page++;
							// Did we strand selectedIndex?
							if (selectedIndex != -1)
							{
								selectedIndex = (page * tilesPerPage + selectedIndex % tilesPerPage) < tiles.length
									? page * tilesPerPage + selectedIndex % tilesPerPage : -1;
									
								// An emptied selection is told as an empty tile, as loadTools does.
								if (listener != null)
									listener.onTileSelected(selectedIndex != -1 ? tiles[selectedIndex]
										: new EmptyDevice(getContext().getApplicationContext(), Direction.NORTH));
							}
						}
						else if (touchState.cellIndex != -1)
						{
							selectedIndex = page * tilesPerPage + touchState.cellIndex;
							// In multi-select mode a tap toggles the tile's flag, and
							// selectedIndex still records the last tapped tile.
							if (multiSelect)
								selectedFlags[selectedIndex] = !selectedFlags[selectedIndex];
							if (listener != null)
								listener.onTileSelected(tiles[selectedIndex]);
						}
					}
					touchState.reset();
					handled = true;
					break;
					
				default:
					handled = super.onTouchEvent(event);
			}
		}
		
		return handled;
	}
}
