package com.BradeDex.PrismLight;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Manages the bookkeeping of beams in a single draw step.
 * 
 */
public final class BeamManager {
	private List<Prism> beams;
	private BeamHandler listener;
	private RectF dirtyRect;
	private int stepLimit;
	private float strokeWidth;

	/**
	 * Constructs a BeamManager.
	 * 
	 * @param pieceSize
	 *            The size of each piece in the game, in DIPs.
	 */
	public BeamManager(float pieceSize) {
		beams = new ArrayList<Prism>();
		stepLimit = 4;
		// A negative piece size falls back to a stroke width of 12.
		strokeWidth = pieceSize < 0 ? 12.0F : pieceSize;
		dirtyRect = new RectF();
	}

	public void clear() {
		beams.clear();
	}

	/**
	 * @param listener
	 *            The class which responds to beams.
	 */
	public void setListener(BeamHandler listener) {
		this.listener = listener;
	}

	/**
	 * @param beam
	 *            The beam to add.
	 */
	public void addBeam(Prism beam) {
		if (beam != null) {
			this.beams.add(beam);

			// Only the first beam added after a clear gets the size, starts scrolling and sets the
			// cache size.
			if (beams.size() == 1) {
				beam.setPieceSize(strokeWidth);
				beam.startScrolling();
				Prism.setCacheSize(stepLimit);
			}
		}
	}

	/**
	 * Draws or redraws the graphics.
	 * 
	 * @param canvas
	 *            A {@link Canvas} object that specifies what is to be drawn.
	 * @return True if still scrolling, false if complete.
	 */
	public boolean step(Canvas canvas) {
		boolean stillScrolling = false;
		dirtyRect.setEmpty();
		List<Prism> addedBeams = new ArrayList<Prism>();

		ListIterator<Prism> prismIt = beams.listIterator();
		while (prismIt.hasNext()) {
			Prism beam = prismIt.next();

			// Draw this beam.
			beam.draw(canvas);
			// Finished beams are still drawn and included in the dirty area but no longer handled.
			if (!beam.isFinished()) {
				// If beam has finished scrolling...
				if (beam.isComplete()) {
					// A listener must be set before stepping, or this throws once a beam
					// completes.
					Prism[] newBeams = listener.handleBeam(beam);

					// If this beam has reset itself, it is still scrolling.
					if (!beam.isComplete()) {
						stillScrolling = true;
					}

					if (newBeams != null) {
						for (Prism newBeam : newBeams) {
							addedBeams.add(newBeam);
						}

						stillScrolling = true;
					}
				}
				else {
					stillScrolling = true;
				}
			}

			dirtyRect.union(beam.getBounds());
		}

		// New beams are added after the loop so the iteration is not changed; they are first drawn
		// on the next step.
		this.beams.addAll(addedBeams);

		return stillScrolling;
	}

	/**
	 * @return The dirty rectangle from the latest draw operation.
	 */
	public RectF getDirtyRect() {
		return dirtyRect;
	}
}
