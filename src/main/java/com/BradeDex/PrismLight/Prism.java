package com.BradeDex.PrismLight;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * A colored prism, represented internally as independent Red, Green and Blue
 * channels, each with an active flag and a dash side. A colored prism can be
 * split into its channels, split into its left and right dashed parts, and
 * merged with other prisms again.
 */

public final class Prism {

	/**
	 * Sets the piece size shared by all prisms and rebuilds this prism's
	 * paint and the shared dash paths.
	 * 
	 * @param size
	 *            in pixels
	 */
	public final void setPieceSize(float size) {
		// These fields are static, so this changes the size for every prism, while only this
		// prism's paint is rebuilt; other prisms keep their old stroke width.
		pieceSize = size;
		// recompute
		dashSpacing = pieceSize * 3 / 2;
		// rebuild the prototype
		paint = Prism.createPaint(size);
		// rebuild the dash path
		buildDashPaths(size);
	}

	private static Float pieceSize = 12.0f; // starting point
	private static Float dashSpacing = pieceSize * 3 / 2; // this is a computed value
	private static Float dashOffset = 0.0f;
	/**
	 * Read only when a Prism is constructed, so changing it affects only later prisms.
	 */
	private static Integer cacheSize; // path cache size; 4 when unset
	private static Path rightDashPath; // dash shapes for one-sided prisms
	private static Path leftDashPath;

	private static Paint createPaint(float pieceSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(pieceSize);

		return paint;
	}

	public static void setCacheSize(int size) {
		cacheSize = size;
	}

	/**
	 * <p>
	 * Create a duplicate of an existing prism and returns it.
	 */
	public static Prism duplicate(Prism original) {
		// Channel states are copied field by field so the copy never shares ChannelState objects
		// with the original.
		Prism prism = new Prism();

		// channel states
		prism.redChannel = new ChannelState();
		prism.redChannel.active = original.redChannel.active;
		prism.redChannel.side = original.redChannel.side;
		prism.greenChannel = new ChannelState();
		prism.greenChannel.active = original.greenChannel.active;
		prism.greenChannel.side = original.greenChannel.side;
		prism.blueChannel = new ChannelState();
		prism.blueChannel.active = original.blueChannel.active;
		prism.blueChannel.side = original.blueChannel.side;

		// other members
		prism.setOrigin(original.origin);
		prism.setEndPoint(original.endPoint);
		prism.direction = original.direction;
		// The copy's path starts fresh at the origin; points already traced by the original are
		// not copied.
		prism.lightPath.addPoint(prism.origin.x, prism.origin.y);
		return prism;
	}

	/**
	 * <p>
	 * Create a red prism based on the red channel of an existing prism.
	 */
	public static Prism extractRed(Prism original) {
		// does not make logical sense to get a red prism when there isn't one
		if (!original.redChannel.active)
			return null;

		Prism prism = new Prism();
		prism.setOrigin(original.origin);
		prism.lightPath.addPoint(prism.origin.x, prism.origin.y);
		prism.direction = original.direction;
		prism.setEndPoint(original.endPoint);
		// The side array is indexed red, green, blue, so only index 0 matters for a red prism.
		prism.setColor(BeamColor.RED, new Side[] { original.redChannel.side,
				Side.NONE, Side.NONE });
		// the rest of the data members are N/A
		return prism;
	}

	/**
	 * Builds the dash shapes drawn along prisms that show only their left or
	 * only their right side.
	 */
	private static void buildDashPaths(float pieceSize) {
		// A parallelogram one piece tall, slanted so its top leans left; with size 12 its corners
		// span x from -8 to 8 and y from -6 to 6.
		rightDashPath = new Path();
		rightDashPath.moveTo(-2.0f * pieceSize / 3.0f, -pieceSize / 2.0f);
		rightDashPath.lineTo(pieceSize / 3.0f, pieceSize / 2.0f);
		rightDashPath.lineTo(2.0f * pieceSize / 3.0f, pieceSize / 2.0f);
		rightDashPath.lineTo(-pieceSize / 3.0f, -pieceSize / 2.0f);
		rightDashPath.lineTo(-2.0f * pieceSize / 3.0f, -pieceSize / 2.0f);

		// Mirror image of the right dash across the vertical axis.
		leftDashPath = new Path();
		leftDashPath.moveTo(2.0f * pieceSize / 3.0f, -pieceSize / 2.0f);
		leftDashPath.lineTo(-pieceSize / 3.0f, pieceSize / 2.0f);
		leftDashPath.lineTo(-2.0f * pieceSize / 3.0f, pieceSize / 2.0f);
		leftDashPath.lineTo(pieceSize / 3.0f, -pieceSize / 2.0f);
		leftDashPath.lineTo(2.0f * pieceSize / 3.0f, -pieceSize / 2.0f);
	}

	/**
	 * <p>
	 * Create a green prism based on the green channel of an existing prism.
	 */
	public static Prism extractGreen(Prism original) {
		// does not make logical sense to get a green prism when there isn't one
		if (!original.greenChannel.active)
			return null;

		Prism prism = new Prism();
		prism.setOrigin(original.origin);
		prism.lightPath.addPoint(prism.origin.x, prism.origin.y);
		prism.direction = original.direction;
		prism.setEndPoint(original.endPoint);
		prism.setColor(BeamColor.GREEN, new Side[] { Side.NONE,
				original.greenChannel.side, Side.NONE });
		// the rest of the data members are N/A
		return prism;
	}

	/**
	 * <p>
	 * Create a blue prism based on the blue channel of an existing prism.
	 */
	public static Prism extractBlue(Prism original) {
		// does not make logical sense to get a blue prism when there isn't one
		if (!original.blueChannel.active)
			return null;

		Prism prism = new Prism();
		prism.setOrigin(original.origin);
		prism.lightPath.addPoint(prism.origin.x, prism.origin.y);
		prism.direction = original.direction;
		prism.setEndPoint(original.endPoint);
		prism.setColor(BeamColor.BLUE, new Side[] { Side.NONE, Side.NONE,
				original.blueChannel.side });
		// the rest of the data members are N/A
		return prism;
	}

	/**
	 * True when at least one channel is LEFT and none is RIGHT or BOTH; NONE channels are ignored,
	 * so an all-NONE prism is neither left-only nor right-only.
	 */
	private static boolean hasLeftOnly(Prism prism) {
		return (prism.redChannel.side == Side.LEFT
				|| prism.greenChannel.side == Side.LEFT || prism.blueChannel.side == Side.LEFT)
				&& prism.redChannel.side != Side.RIGHT
				&& prism.greenChannel.side != Side.RIGHT
				&& prism.blueChannel.side != Side.RIGHT
				&& prism.redChannel.side != Side.BOTH
				&& prism.greenChannel.side != Side.BOTH
				&& prism.blueChannel.side != Side.BOTH;
	}

	private static boolean hasRightOnly(Prism prism) {
		return (prism.redChannel.side == Side.RIGHT
				|| prism.greenChannel.side == Side.RIGHT || prism.blueChannel.side == Side.RIGHT)
				&& prism.redChannel.side != Side.LEFT
				&& prism.greenChannel.side != Side.LEFT
				&& prism.blueChannel.side != Side.LEFT
				&& prism.redChannel.side != Side.BOTH
				&& prism.greenChannel.side != Side.BOTH
				&& prism.blueChannel.side != Side.BOTH;
	}

	public final BeamColor getColor() {
		BeamColor color = BeamColor.NONE;
		// RED
		if (redChannel.active) {
			// Channels are combined by OR-ing masks, so the result covers any mix such as red plus
			// blue.
			color = ColorHelper.fromMask(ColorHelper.toMask(color)
					| ColorHelper.toMask(BeamColor.RED));
		}
		// GREEN
		if (greenChannel.active) {
			color = ColorHelper.fromMask(ColorHelper.toMask(color)
					| ColorHelper.toMask(BeamColor.GREEN));
		}
		// BLUE
		if (blueChannel.active) {
			color = ColorHelper.fromMask(ColorHelper.toMask(color)
					| ColorHelper.toMask(BeamColor.BLUE));
		}

		return color;
	}

	public ChannelState redChannel = new ChannelState();
	public ChannelState greenChannel = new ChannelState();
	public ChannelState blueChannel = new ChannelState();

	private Paint paint;

	/**
	 * Scratch path and bounds used to measure prisms drawn with dashes.
	 */
	private Path boundsPath = new Path();
	private RectF bounds = new RectF();

	/**
	 * The path is sized when the field initializer runs, before either constructor body.
	 */
	private LightPath lightPath = new LightPath(cacheSize == null ? 4
			: cacheSize.intValue());

	private PointF origin;
	private Direction direction;

	private PointF endPoint;
	private boolean finished = false;

	/**
	 * Flag if we are scrolling.
	 */
	private boolean scrolling;

	/**
	 * Creates a colorless prism at (0, 0) pointing north.
	 */
	public Prism() {
		setColor(BeamColor.NONE, new Side[] { Side.NONE, Side.NONE, Side.NONE });
		direction = Direction.NORTH;
		setOrigin(new PointF(0.0f, 0.0f));
		setEndPoint(null);
		buildDashPaths(pieceSize);
		paint = Prism.createPaint(pieceSize);
	}

	/**
	 * Constructs a colored prism.
	 * 
	 * @param color
	 *            Prism color.
	 * @param sides
	 *            Dash side of each of the red, green and blue channels.
	 * @param direction
	 *            Direction the prism is pointing.
	 */
	public Prism(BeamColor color, Side[] sides, Direction direction) {
		setColor(color, sides);
		// This constructor leaves origin null, so the origin must be set before draw() or before
		// splitting and duplicating, which read origin.x.
		setOrigin(null);
		this.direction = direction;
		setEndPoint(null);
		buildDashPaths(pieceSize);
		paint = Prism.createPaint(pieceSize);
	}

	public final void addPoint(float x, float y) {
		lightPath.addPoint(x, y);
	}

	/**
	 * Fits a quarter-arc segment ending at (x, y) in the bouncing path.
	 */
	public final void addSegment(float x, float y, boolean clockwise) {
		RectF oval = new RectF();
		float[] angle = new float[2];

		PointF start = lightPath.getLastPoint(), end = new PointF(x, y);

		if (start.x < end.x) {
			oval.left = start.x;
			oval.right = end.x;
		} else {
			oval.left = end.x;
			oval.right = start.x;
		}

		if (start.y < end.y) {
			oval.top = start.y;
			oval.bottom = end.y;
		} else {
			oval.top = end.y;
			oval.bottom = start.y;
		}

		// The start angle is picked from which quadrant (x, y) lies in relative to the last point;
		// clockwise sweeps +90, counter-clockwise -90.
		if (clockwise) {
			angle[1] = 90;

			if (start.x < end.x) {
				if (start.y < end.y) {
					angle[0] = 270;
					// A clockwise quarter arc: the box is grown to the full ellipse so the start
					// point and (x, y) both sit on it. Example: from (0,0) to (10,10) the box
					// becomes (-10,0)-(10,20), centred on (0,10), and the arc sweeps 90 degrees
					// from 270.
					oval.union(start.x, end.y + (end.y - start.y));
					oval.union(start.x - (end.x - start.x), end.y);
				} else {
					angle[0] = 180;
					oval.union(end.x + (end.x - start.x), start.y);
					oval.union(end.x, start.y - end.y + start.y);
				}
			} else {
				if (start.y < end.y) {
					angle[0] = 0;
					oval.union(end.x - (start.x - end.x), start.y);
					oval.union(end.x, start.y - (end.y - start.y));
				} else {
					angle[0] = 90;
					oval.union(start.x, end.y - (start.y - end.y));
					oval.union(start.x - end.x + start.x, end.y);
				}
			}
		} else {
			// Counter-clockwise mirrors the cases above with a -90 sweep, so each quadrant gets a
			// different start angle and box extension.
			angle[1] = -90;
			if (start.x < end.x) {
				if (start.y < end.y) {
					angle[0] = 180;
					oval.union(end.x + (end.x - start.x), start.y);
					oval.union(end.x, start.y - (end.y - start.y));
				} else {
					angle[0] = 90;
					oval.union(start.x, end.y - (start.y - end.y));
					oval.union(start.x - (end.x - start.x), end.y);
				}
			} else {
				if (start.y < end.y) {
					angle[0] = 270;
					oval.union(start.x, end.y + (end.y - start.y));
					oval.union(start.x - end.x + start.x, end.y);
				} else {
					angle[0] = 0;
					oval.union(end.x - (start.x - end.x), start.y);
					oval.union(end.x, start.y - end.y + start.y);
				}
			}
		}

		lightPath.addArc(oval, angle[0], angle[1], end);
	}

	/**
	 * @param color
	 *            Prism color.
	 * @param side
	 *            Side(s) of the prism to draw dashes on.
	 */
	public final void setColor(BeamColor color, Side[] side) {
		// the red, green, and blue channels add individually according to
		// these semantics
		if (ColorHelper.hasRed(color)) {
			this.redChannel.active = true;
			// A null side array gives BOTH to every active channel; otherwise it must have three
			// entries in red, green, blue order.
			this.redChannel.side = (side == null ? Side.BOTH : side[0]);
		} else {
			this.redChannel.active = false;
			this.redChannel.side = Side.NONE;
		}
		if (ColorHelper.hasGreen(color)) {
			this.greenChannel.active = true;
			this.greenChannel.side = (side == null ? Side.BOTH : side[1]);
		} else {
			this.greenChannel.active = false;
			this.greenChannel.side = Side.NONE;
		}
		if (ColorHelper.hasBlue(color)) {
			this.blueChannel.active = true;
			this.blueChannel.side = (side == null ? Side.BOTH : side[2]);
		} else {
			this.blueChannel.active = false;
			this.blueChannel.side = Side.NONE;
		}
	}

	/**
	 * @param origin
	 *            Position of prism center.
	 */
	public final void setOrigin(PointF origin) {
		if (origin != null) {
			this.origin = new PointF(origin.x, origin.y);
		} else {
			this.origin = null;
		}

	}

	/**
	 * @param direction
	 *            Direction prism is pointing.
	 */
	public final void setDirection(Direction direction) {
		this.direction = direction;
	}

	/**
	 * Merges this prism with another prism. Only the active flags and the dash
	 * sides of the color component channels are modified.
	 * 
	 * @param prism
	 *            The other prism to merge to this prism.
	 */
	public final void mergeWith(Prism prism) {

		// OR the active flags for the three channels
		this.redChannel.active |= prism.redChannel.active;
		this.greenChannel.active |= prism.greenChannel.active;
		this.blueChannel.active |= prism.blueChannel.active;

		// Red channel
		if ((this.redChannel.side == Side.LEFT && prism.redChannel.side == Side.RIGHT)
				|| (this.redChannel.side == Side.RIGHT && prism.redChannel.side == Side.LEFT)
				|| prism.redChannel.side == Side.BOTH)
			this.redChannel.side = Side.BOTH;
		else if (this.redChannel.side == Side.NONE)
			this.redChannel.side = prism.redChannel.side;

		// Green channel
		if ((this.greenChannel.side == Side.LEFT && prism.greenChannel.side == Side.RIGHT)
				|| (this.greenChannel.side == Side.RIGHT && prism.greenChannel.side == Side.LEFT)
				|| prism.greenChannel.side == Side.BOTH)
			this.greenChannel.side = Side.BOTH;
		else if (this.greenChannel.side == Side.NONE)
			this.greenChannel.side = prism.greenChannel.side;

		// Blue channel
		if ((this.blueChannel.side == Side.LEFT && prism.blueChannel.side == Side.RIGHT)
				|| (this.blueChannel.side == Side.RIGHT && prism.blueChannel.side == Side.LEFT)
				|| prism.blueChannel.side == Side.BOTH)
			this.blueChannel.side = Side.BOTH;
		else if (this.blueChannel.side == Side.NONE)
			this.blueChannel.side = prism.blueChannel.side;
	}

	/**
	 * Splits this prism into a left-dashed and a right-dashed piece.
	 */
	public final void splitInTwo(Prism left, Prism right) {

		// set the origin, endpoint, and direction of both
		left.setOrigin(this.origin);
		left.setEndPoint(this.endPoint);
		left.lightPath.addPoint(left.origin.x, left.origin.y);
		left.direction = this.direction;
		right.setOrigin(this.origin);
		right.setEndPoint(this.endPoint);
		right.lightPath.addPoint(right.origin.x, right.origin.y);
		right.direction = this.direction;

		// default both to NONE active and NONE side
		left.redChannel.active = false;
		left.redChannel.side = Side.NONE;
		left.greenChannel.active = false;
		left.greenChannel.side = Side.NONE;
		left.blueChannel.active = false;
		left.blueChannel.side = Side.NONE;

		// default both to NONE active and NONE side
		right.redChannel.active = false;
		right.redChannel.side = Side.NONE;
		right.greenChannel.active = false;
		right.greenChannel.side = Side.NONE;
		right.blueChannel.active = false;
		right.blueChannel.side = Side.NONE;

		// only split if we have colors to split...
		if (this.redChannel.active) {
			if (this.redChannel.side == Side.LEFT
					|| this.redChannel.side == Side.BOTH) {
				left.redChannel.active = true;
				left.redChannel.side = Side.LEFT;
			}
			if (this.redChannel.side == Side.RIGHT
					|| this.redChannel.side == Side.BOTH) {
				right.redChannel.active = true;
				right.redChannel.side = Side.RIGHT;
			}
		}
		// only split if we have colors to split...
		if (this.greenChannel.active) {
			if (this.greenChannel.side == Side.LEFT
					|| this.greenChannel.side == Side.BOTH) {
				left.greenChannel.active = true;
				left.greenChannel.side = Side.LEFT;
			}
			if (this.greenChannel.side == Side.RIGHT
					|| this.greenChannel.side == Side.BOTH) {
				right.greenChannel.active = true;
				right.greenChannel.side = Side.RIGHT;
			}
		}
		// only split if we have colors to split...
		if (this.blueChannel.active) {
			if (this.blueChannel.side == Side.LEFT
					|| this.blueChannel.side == Side.BOTH) {
				left.blueChannel.active = true;
				left.blueChannel.side = Side.LEFT;
			}
			if (this.blueChannel.side == Side.RIGHT
					|| this.blueChannel.side == Side.BOTH) {
				right.blueChannel.active = true;
				right.blueChannel.side = Side.RIGHT;
			}
		}
	}

	/**
	 * Draws the visible part of the bouncing path.
	 * 
	 * @return the result of tracing the visible path; when false, the origin
	 *         moves to the last point of the path.
	 */
	public final boolean draw(Canvas canvas) {
		paint.setColor(ColorHelper.toArgb(getColor()));
		// Only a prism dashed purely on one side gets a dash effect; mixed or BOTH sides draw a
		// plain stroke.
		if (hasLeftOnly(this)) {
			paint.setPathEffect(new PathDashPathEffect(leftDashPath,
					dashSpacing, dashOffset, PathDashPathEffect.Style.ROTATE));
		} else if (hasRightOnly(this)) {
			paint.setPathEffect(new PathDashPathEffect(rightDashPath,
					dashSpacing, dashOffset, PathDashPathEffect.Style.ROTATE));
		} else {
			paint.setPathEffect(null);
		}

		// move the dashes along while scrolling
		if (scrolling) {
			// dashOffset is static, so every scrolling prism drawn in a frame shifts the shared
			// offset by one more pixel.
			dashOffset = dashOffset - 1.0f;
		}

		Path path = new Path();
		boolean tracing = lightPath.buildVisiblePath(path);
		canvas.drawPath(path, paint);
		// When tracing ends, the origin jumps to the last path point; origin must be non-null here
		// or this throws.
		if (!tracing) {
			origin.set(lightPath.getLastPoint());
		}
		return tracing;
	}

	/**
	 * Splits this prism into its overlapping red, green, and blue components.
	 * 
	 * @return If any channel of this prism was active.
	 */
	public final boolean splitIntoChannels(Prism red, Prism green, Prism blue) {
		boolean didSplit = false;

		// red channel, if active add it, otherwise blank
		if (this.redChannel.active) {
			red.setOrigin(this.origin);
			red.lightPath.addPoint(red.origin.x, red.origin.y);
			red.setColor(BeamColor.RED, new Side[] { this.redChannel.side,
					Side.NONE, Side.NONE });
			// Only color, origin and a start point are set; direction and end point of the targets
			// are not changed.
			didSplit = true;
		} else
			red.setColor(BeamColor.NONE, new Side[] { Side.NONE, Side.NONE,
					Side.NONE });

		// green channel, if active add it, otherwise blank
		if (this.greenChannel.active) {
			green.setOrigin(this.origin);
			green.lightPath.addPoint(green.origin.x, green.origin.y);
			green.setColor(BeamColor.GREEN, new Side[] { Side.NONE,
					this.greenChannel.side, Side.NONE });
			didSplit = true;
		} else
			green.setColor(BeamColor.NONE, new Side[] { Side.NONE, Side.NONE,
					Side.NONE });

		// blue channel, if active add it, otherwise blank
		if (this.blueChannel.active) {
			blue.setOrigin(this.origin);
			blue.lightPath.addPoint(blue.origin.x, blue.origin.y);
			blue.setColor(BeamColor.BLUE, new Side[] { Side.NONE, Side.NONE,
					this.blueChannel.side });
			didSplit = true;
		} else
			blue.setColor(BeamColor.NONE, new Side[] { Side.NONE, Side.NONE,
					Side.NONE });

		return didSplit;
	}
	
	/**
	 * @return Position of prism center.
	 */
	public final PointF getOrigin() {
		return origin;
	}

	/**
	 * Adds a corner to the bouncing path.
	 */
	public final void addCorner(float x, float y) {
		lightPath.addCorner(x, y);
	}

	public final void setEndPoint(PointF endPoint) {
		this.endPoint = (endPoint != null ? new PointF(endPoint.x, endPoint.y)
				: null);
	}

	/**
	 * @return Direction prism is pointing.
	 */
	public final Direction getDirection() {
		return direction;
	}

	public final PointF getEndPoint() {
		return endPoint;
	}

	public final Direction getResolvedDirection() {
		return DirectionUtils.deflect(direction, origin, endPoint);
	}

	public final boolean isComplete() {
		return lightPath.isComplete();
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void finish() {
		lightPath.finish();
		finished = true;
	}

	/**
	 * Flips all colored components, left to right and vice versa.
	 */
	public final void flipSides() {
		// flip the dash sides for the red, green and blue components
		if (redChannel.side == Side.LEFT)
			redChannel.side = Side.RIGHT;
		else if (redChannel.side == Side.RIGHT)
			redChannel.side = Side.LEFT;

		if (greenChannel.side == Side.LEFT)
			greenChannel.side = Side.RIGHT;
		else if (greenChannel.side == Side.RIGHT)
			greenChannel.side = Side.LEFT;

		if (blueChannel.side == Side.LEFT)
			blueChannel.side = Side.RIGHT;
		else if (blueChannel.side == Side.RIGHT)
			blueChannel.side = Side.LEFT;
	}

	public final void startScrolling() {
		scrolling = true;
	}

	/**
	 * Returns the bounding box of the prism, including its dashes, padded by
	 * the piece size when not empty.
	 */
	public final RectF getBounds() {
		RectF box = lightPath.getBounds();

		if (hasLeftOnly(this) || hasRightOnly(this)) {
			lightPath.buildFullPath(boundsPath);
			boundsPath.computeBounds(this.bounds, true);

			// A straight path has zero width or height and isEmpty() is true, which would make
			// union() ignore it; padding by 0.01 keeps it in the box.
			if (bounds.isEmpty()) {
				bounds.left -= 0.01;
				bounds.top -= 0.01;
				bounds.right += 0.01;
				bounds.bottom += 0.01;
			}

			box.union(bounds);
		}

		// An empty box is returned unpadded so a prism with no path does not claim a piece-sized
		// area.
		if (!box.isEmpty()) {
			box.left -= pieceSize;
			box.top -= pieceSize;
			box.right += pieceSize;
			box.bottom += pieceSize;
		}

		return box;
	}
}
