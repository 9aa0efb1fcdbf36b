/*
 * Turns a game device into a short text code, and parses a semicolon-separated list of such codes
 * back into devices. Each code is one type letter, then the rotation index from
 * DirectionUtils.toIndex, then either a color mask from ColorHelper or '?' for types that carry no
 * color. decode reverses each step with fromIndex and fromMask. encode builds one code at a time,
 * so joining codes with ';' is left to the caller.
 */
package com.BradeDex.PrismLight;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides utility methods for encoding and decoding Game Device.
 *
 */
public final class PieceCodec {
	/**
	 * Returns null for a null piece or for a type that no branch recognizes; a MirrorPiece rotated
	 * SOUTH (index 4), for example, becomes "m4?".
	 */
	public static String encode(GameDevice piece) {
		String encodedDevice = null;
		
		if (piece != null) {
			if (piece instanceof EmptyDevice) {
				encodedDevice = "n" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof LaserPiece) {
				LaserPiece lPiece = (LaserPiece) piece;
				encodedDevice = "l" + DirectionUtils.toIndex(piece.getRotation())
						+ ColorHelper.toMask(lPiece.lightState);
			}
			else if (piece instanceof GoalDevice) {
				GoalDevice gPiece = (GoalDevice) piece;
				encodedDevice = "g" + DirectionUtils.toIndex(piece.getRotation()) + ColorHelper.toMask(gPiece.getColor());
			}
			else if (piece instanceof MirrorPiece) {
				encodedDevice = "m" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof BlackHoleDevice) {
				encodedDevice = "b" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof BrokenDevice) {
				encodedDevice = "x" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof FilterDevice) {
				FilterDevice fPiece = (FilterDevice) piece;
				encodedDevice = "f" + DirectionUtils.toIndex(piece.getRotation()) + ColorHelper.toMask(fPiece.getColor());
			}
			else if (piece instanceof PrismPiece) {
				encodedDevice = "p" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
            else if (piece instanceof PolarizedPiece) {
				encodedDevice = "o" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof SplitterPiece) {
				encodedDevice = "s" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof GateDevice) {
				encodedDevice = "a" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
			else if (piece instanceof TeleporterInDevice) {
				encodedDevice = "t" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
            else if (piece instanceof TeleporterOutDevice) {
                encodedDevice = "y" + DirectionUtils.toIndex(piece.getRotation()) + "?";
            }
            else if (piece instanceof Wormhole) {
				encodedDevice = "w" + DirectionUtils.toIndex(piece.getRotation()) + "?";
			}
		}
		
		return encodedDevice;
	}

	public static GameDevice[] decode(Context context, String boardData) {
		GameDevice[] gameDevices = null;

		// A null context, or null or empty data, yields null rather than an empty array.
		if (context != null && boardData != null && !boardData.equals("")) {
			List<GameDevice> devices = new ArrayList<GameDevice>();

			// String.split drops trailing empty strings, so a final ';' adds no entry.
			String[] gamePieces = boardData.split(";");
			for (String piece : gamePieces) {
				// Each entry needs at least three characters. A non-digit gives -1 from
				// Character.digit, which fromIndex turns into INVALID. Only one character is read
				// for the rotation and one for the color, so both must be single digits to decode
				// as written.
				int direction = Character.digit(piece.charAt(1), 10);
				// The '?' written for colorless types is read back as mask 0.
				int color = piece.charAt(2) == '?' ? 0 : Character.digit(piece.charAt(2), 10);

				// A letter with no case is skipped without error, so "m4?;z0?" yields only one
				// MirrorPiece.
				switch (piece.charAt(0)) {
				case 'm':
					devices.add(new MirrorPiece(context, DirectionUtils.fromIndex(direction)));
					break;

				case 'n':
					devices.add(new EmptyDevice(context, DirectionUtils.fromIndex(direction)));
					break;

				case 'b':
					devices.add(new BlackHoleDevice(context, DirectionUtils.fromIndex(direction)));
					break;

				case 'x':
					devices.add(new BrokenDevice(context, DirectionUtils.fromIndex(direction)));
					break;

				case 'f':
					devices.add(new FilterDevice(context, DirectionUtils.fromIndex(direction), ColorHelper
							.fromMask(color)));
					break;

				case 'p':
					devices.add(new PrismPiece(context, DirectionUtils.fromIndex(direction)));
					break;

                case 'o':
                    devices.add(new PolarizedPiece(context, DirectionUtils.fromIndex(direction)));
                    break;

				case 's':
					devices.add(new SplitterPiece(context, DirectionUtils.fromIndex(direction)));
					break;

				case 'g':
					devices.add(new GoalDevice(context, DirectionUtils.fromIndex(direction), ColorHelper.fromMask(color)));
					break;

				case 'l':
					devices.add(new LaserPiece(context, DirectionUtils.fromIndex(direction), ColorHelper.fromMask(color)));
					break;

				case 'a':
					devices.add(new GateDevice(context, DirectionUtils.fromIndex(direction)));
					break;

				case 't':
					devices.add(new TeleporterInDevice(context, DirectionUtils.fromIndex(direction)));
					break;

                case 'y':
                    devices.add(new TeleporterOutDevice(context, DirectionUtils.fromIndex(direction)));
                    break;

                case 'w':
					devices.add(new Wormhole(context, DirectionUtils.fromIndex(direction)));
					break;
				}
			}

			// If no entry matched a case, null is returned instead of an empty array.
			if (devices.size() > 0) {
				gameDevices = devices.toArray(new GameDevice[] {});
			}
		}

		return gameDevices;
	}
}
