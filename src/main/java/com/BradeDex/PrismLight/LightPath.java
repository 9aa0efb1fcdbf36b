package com.BradeDex.PrismLight;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The path a beam's light travels: a start point, then straight corners and quarter arcs. Each
 * call to {@link #buildVisiblePath(Path)} lets the light travel a little further along it.
 */
final class LightPath {
	/**
	 * One piece of the path: a straight line to its end point, or an arc of its oval that ends
	 * there.
	 */
	private static final class Segment {
		PointF end;
		RectF oval;
		float startAngle;
		float sweepAngle;
	}

	/**
	 * Segment i starts at the end of segment i-1, and the first segment starts at start.
	 */
	private final List<Segment> segments = new ArrayList<Segment>();
	/** The frames the light takes to cross one segment. */
	private final int steps;
	private PointF start;
	/** The segments the light has crossed. */
	private int reached;
	/** The frames spent in the segment the light is crossing. */
	private int step;

	/**
	 * @param steps
	 *            The frames the light takes to cross each segment.
	 */
	LightPath(int steps) {
		// At least one frame per segment, so step / steps never divides by zero.
		this.steps = steps < 1 ? 1 : steps;
	}

	/**
	 * Starts the path at (x, y).
	 */
	void addPoint(float x, float y) {
		// Calling this again moves the start but keeps the segments.
		start = new PointF(x, y);
	}

	/**
	 * Goes straight on to (x, y).
	 */
	void addCorner(float x, float y) {
		Segment segment = new Segment();
		segment.end = new PointF(x, y);
		segments.add(segment);
	}

	/**
	 * Goes along the arc of the oval from the start angle through the sweep, which ends at the
	 * end point.
	 */
	void addArc(RectF oval, float startAngle, float sweepAngle, PointF endPoint) {
		Segment segment = new Segment();
		// The point and oval are copied so the caller can reuse its own objects.
		segment.end = new PointF(endPoint.x, endPoint.y);
		segment.oval = new RectF(oval);
		segment.startAngle = startAngle;
		segment.sweepAngle = sweepAngle;
		segments.add(segment);
	}

	/**
	 * @return A copy of the last point added, or null when none was.
	 */
	PointF getLastPoint() {
		// Returns a copy so callers cannot move a stored point.
		PointF last = segments.isEmpty() ? start : segments.get(segments.size() - 1).end;
		return last == null ? null : new PointF(last.x, last.y);
	}

	/**
	 * Lets the light travel one step further and fills the path with the part it has reached.
	 * 
	 * @return True while the light is still travelling, false once it has reached the last point.
	 */
	boolean buildVisiblePath(Path path) {
		// Once every segment is reached, step stops counting. With steps 4, every fourth call
		// completes a segment, and the three calls before it draw 1/4, 2/4 and 3/4 of that
		// segment.
		if (reached < segments.size() && ++step >= steps) {
			reached++;
			step = 0;
		}
		// A part of 0 draws only the whole segments.
		buildPath(path, reached, (float) step / steps);
		// The call that reaches the last point already returns false, and it draws the full path.
		return reached < segments.size();
	}

	/**
	 * Fills the path with every segment added so far.
	 */
	void buildFullPath(Path path) {
		buildPath(path, segments.size(), 0f);
	}

	/**
	 * @return True when the light has reached every point added so far.
	 */
	boolean isComplete() {
		return reached >= segments.size();
	}

	/**
	 * Stops the light where the path ends: everything added so far counts as reached.
	 */
	void finish() {
		// Segments added after this still get travelled, starting from the current end.
		reached = segments.size();
		step = 0;
	}

	/**
	 * @return A new rectangle around every point and arc added so far; empty with no segments.
	 */
	RectF getBounds() {
		RectF bounds = new RectF();
		if (start == null) {
			return bounds;
		}
		// Starts as a zero-size rectangle at the start point so the bounds do not stretch to (0,
		// 0).
		bounds.set(start.x, start.y, start.x, start.y);
		for (Segment segment : segments) {
			bounds.union(segment.end.x, segment.end.y);
			if (segment.oval != null) {
				// The whole oval is counted, so the bounds can be larger than the arc itself.
				bounds.union(segment.oval);
			}
		}
		return bounds;
	}

	/**
	 * Fills the path with the first whole segments and the given part of the one after them.
	 */
	private void buildPath(Path path, int whole, float part) {
		path.reset();
		if (start == null) {
			return;
		}
		path.moveTo(start.x, start.y);
		PointF from = start;
		for (int i = 0; i < segments.size() && i <= whole; i++) {
			Segment segment = segments.get(i);
			float fraction = i < whole ? 1f : part;
			// With a part of 0 the loop stops before the next segment, so no zero-length line or
			// arc is added.
			if (fraction <= 0f) {
				break;
			}
			if (segment.oval != null) {
				// arcTo first draws a line from the current point to the arc's start when the two
				// differ.
				path.arcTo(segment.oval, segment.startAngle, segment.sweepAngle * fraction);
			} else {
				// The line is interpolated from the previous end; with part 0.5 it stops halfway.
				path.lineTo(from.x + (segment.end.x - from.x) * fraction,
						from.y + (segment.end.y - from.y) * fraction);
			}
			// Arcs also move from to their stored end, so a following line starts there.
			from = segment.end;
		}
	}
}
