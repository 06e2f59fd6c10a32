import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: rectangular modules of indexed pixels, one or more palettes, frames built from
 * placed modules, and animations made of timed frames. GameCanvas loads one per resource
 * (loadLayer) and keeps the animation state (current animation, frame, tick) in its own int[]
 * anim states; the sprite only answers their questions and draws.
 *
 * Resource format read by load(data, offset). All numbers are big-endian; u8 and u16 are
 * unsigned, s16 and s32 signed. Nothing comes before or after these fields:
 *
 *   u16 moduleCount
 *   moduleCount times:  u8 width, u8 height                 (pixels; 0 x 0 draws nothing)
 *   u8  paletteCount                                       (at least 1)
 *   u16 colorCount                                         (colours in each palette, 1..256)
 *   paletteCount * colorCount times:  s32 colour           (0xAARRGGBB; palette p colour c is
 *                                                           entry p * colorCount + c; alpha 0
 *                                                           is transparent)
 *   u8  pixelFormat                                        0: no pixel data, every pixel of
 *                                                          every module is colour index 0;
 *                                                          1: pixel data follows
 *   if pixelFormat is 1, for each module in order:  width * height times u8 colour index,
 *                                                    row by row from the top left
 *                                                    (an index >= colorCount is transparent)
 *   u16 frameCount
 *   frameCount times:   u8 partCount
 *                       partCount times:  u16 module, s16 x, s16 y, u8 flags
 *                                         (module's top left at (x, y) from the frame origin)
 *   u16 animCount
 *   animCount times:    u8 aframeCount
 *                       aframeCount times:  u16 frame, u8 duration, s16 x, s16 y, u8 flags
 *                                           (duration in game ticks, at least 1; the frame
 *                                           is drawn moved by (x, y) and with flags applied)
 *
 * Flags, for a module part, a drawModule call or (bits 1 and 2 only) a frame or animation
 * frame: 1 = flip horizontally, 2 = flip vertically, 4 = turn 90 degrees clockwise, 8 = turn
 * 90 degrees anticlockwise. Flips apply first, then the turn. Flipping a frame mirrors the
 * placement of its parts around the frame origin as well as the parts themselves.
 *
 * A sprite whose palettes must change at run time can be pointed at a shared colour array after
 * load: GameCanvas.loadLayer sets paletteCount, colorCount and palettes to the team palette
 * buffer for the team sprites; rebuildPalette then rebuilds the images with its new colours.
 */
public class Sprite {
	/** Flip and turn flags: index = code (mirrored * 4 + clockwise quarter turns), value = MIDP 2.0 transform. */
	private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 7, 1, 4 };

	/** The palette drawing uses; callers set it before drawing. */
	public int paletteIndex;
	/** Width of module m at [2 * m], height at [2 * m + 1]; read them with & 0xff. */
	public byte[] moduleSizes;
	public int paletteCount;
	public int colorCount;
	/** All palettes in one array: palette p colour c is at p * colorCount + c (ARGB). */
	public int[] palettes;
	/**
	 * When true, a module image that a draw has to build for the current palette is kept for
	 * later draws; when false, it is built, drawn and dropped. Images made by prepareModules or
	 * rebuildPalette are always kept.
	 */
	public boolean cacheImages;

	private int moduleCount;
	/** Colour indices of each module (null entry: all index 0); null once clearRawData ran. */
	private byte[][] pixels;
	/** Module images, [palette][module]. */
	private Image[][] images;
	/** Parts of frame f are frameParts[4 * i ..] for i from frameStart[f] to frameStart[f + 1] - 1: module, x, y, flags. */
	private int[] frameStart;
	private int[] frameParts;
	/** Frames of animation a are animFrames[5 * i ..] for i from animStart[a] to animStart[a + 1] - 1: frame, duration, x, y, flags. */
	private int[] animStart;
	private int[] animFrames;

	public void load(byte[] data, int offset) {
		try {
			// The stream is bounded by the array end, so bytes after the animations are ignored.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			moduleCount = in.readUnsignedShort();
			moduleSizes = new byte[moduleCount * 2];
			in.readFully(moduleSizes);
			paletteCount = in.readUnsignedByte();
			colorCount = in.readUnsignedShort();
			palettes = new int[paletteCount * colorCount];
			for (int i = 0; i < palettes.length; i++) {
				palettes[i] = in.readInt();
			}
			pixels = new byte[moduleCount][];
			// Any format other than 1 leaves every pixels entry null, which buildImage reads as
			// index 0.
			if (in.readUnsignedByte() == 1) {
				for (int m = 0; m < moduleCount; m++) {
					// Pixel counts come from moduleSizes, so the sizes must be read before the
					// pixel data.
					pixels[m] = new byte[getModuleWidth(m) * getModuleHeight(m)];
					in.readFully(pixels[m]);
				}
			}
			int count = in.readUnsignedShort();
			// One start per frame plus an end marker, so frame f's parts end at frameStart[f + 1].
			frameStart = new int[count + 1];
			frameParts = readLists(in, frameStart, 4);
			count = in.readUnsignedShort();
			animStart = new int[count + 1];
			animFrames = readLists(in, animStart, 5);
			// Drops images from a previous load so no stale module image is drawn.
			images = null;
			paletteIndex = 0;
		} catch (IOException e) {
			// Truncated data ends in EOFException and surfaces here; the cause is not kept.
			throw new IllegalArgumentException("bad sprite data");
		}
	}

	/** Reads start.length - 1 lists (u8 length, then entries: u16, then u8 duration if width is 5, s16, s16, u8). */
	private static int[] readLists(DataInputStream in, int[] start, int width) throws IOException {
		// Room for 64 entries to start, doubled whenever the next entry would not fit.
		int[] entries = new int[64 * width];
		int n = 0;
		for (int l = 0; l < start.length - 1; l++) {
			start[l] = n;
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++, n++) {
				if ((n + 1) * width > entries.length) {
					int[] bigger = new int[entries.length * 2];
					System.arraycopy(entries, 0, bigger, 0, entries.length);
					entries = bigger;
				}
				int k = n * width;
				entries[k++] = in.readUnsignedShort();
				if (width == 5) {
					entries[k++] = in.readUnsignedByte();
				}
				entries[k++] = in.readShort();
				entries[k++] = in.readShort();
				entries[k] = in.readUnsignedByte();
			}
		}
		// The end marker for the last list.
		start[start.length - 1] = n;
		return entries;
	}

	public int getModuleWidth(int module) {
		// Sizes are bytes, so & 0xff keeps widths 128-255 from turning negative.
		return moduleSizes[module << 1] & 0xff;
	}

	public int getModuleHeight(int module) {
		return moduleSizes[(module << 1) + 1] & 0xff;
	}

	/** The number of frames in animation anim. */
	public int getFrameCount(int anim) {
		return animStart[anim + 1] - animStart[anim];
	}

	/** How many ticks frame aframe of animation anim stays. */
	public int getFrameDuration(int anim, int aframe) {
		// Offset 1 in each 5-int animation frame is the duration.
		return animFrames[(animStart[anim] + aframe) * 5 + 1];
	}

	/** Builds the images of modules first..last (last -1: to the end) for palette, or shares those of palette copyFrom if it is 0 or more. */
	public void prepareModules(int palette, int first, int last, int copyFrom) {
		Image[] row = imageRow(palette);
		Image[] from = copyFrom >= 0 ? imageRow(copyFrom) : null;
		last = lastModule(last);
		for (int m = first; m <= last; m++) {
			// Shared rows hold the same Image objects as palette copyFrom.
			row[m] = from != null ? from[m] : buildImage(palette, m);
		}
	}

	/** With build, rebuilds the images of modules first..last for palette from its current colours (while the raw data is kept); without, drops them. */
	public void rebuildPalette(int palette, int first, int last, boolean build) {
		Image[] row = imageRow(palette);
		last = lastModule(last);
		for (int m = first; m <= last; m++) {
			if (!build) {
				row[m] = null;
			} else if (pixels != null) {
				row[m] = buildImage(palette, m);
			}
		}
	}

	/** Drops the raw pixel data: images not built by now can no longer be made. */
	public void clearRawData() {
		pixels = null;
	}

	public void drawModule(Graphics g, int module, int x, int y, int flags) {
		drawPart(g, module, x, y, flagsCode(flags));
	}

	/** Draws frame at (x, y) minus (hx, hy); flags 1 and 2 flip the whole frame. */
	public void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
		// Out-of-range frames draw nothing, so callers may pass -1 or a frame past the end.
		if (frame < 0 || frame >= frameStart.length - 1) {
			return;
		}
		x -= hx;
		y -= hy;
		for (int i = frameStart[frame]; i < frameStart[frame + 1]; i++) {
			int k = i * 4;
			int module = frameParts[k];
			int code = flagsCode(frameParts[k + 3]);
			// An odd number of quarter turns swaps the module's width and height on screen.
			boolean turned = (code & 1) != 0;
			int px = x + frameParts[k + 1];
			int py = y + frameParts[k + 2];
			if ((flags & 1) != 0) {
				// Mirrors the part around the frame origin: a part at x offset 3 and 10 wide moves
				// to -13, so it covers -13..-3.
				px = x - frameParts[k + 1] - (turned ? getModuleHeight(module) : getModuleWidth(module));
				code = mirrorX(code);
			}
			if ((flags & 2) != 0) {
				py = y - frameParts[k + 2] - (turned ? getModuleWidth(module) : getModuleHeight(module));
				code = mirrorY(code);
			}
			drawPart(g, module, px, py, code);
		}
	}

	/** Draws frame aframe of animation anim: its frame, moved by its offset, with its flags added to flags. */
	public void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
		if (anim < 0 || anim >= animStart.length - 1 || aframe < 0 || aframe >= getFrameCount(anim)) {
			return;
		}
		int k = (animStart[anim] + aframe) * 5;
		// The animation frame's offset is mirrored along with the flip it is drawn under.
		x += (flags & 1) != 0 ? -animFrames[k + 2] : animFrames[k + 2];
		y += (flags & 2) != 0 ? -animFrames[k + 3] : animFrames[k + 3];
		// Only flip bits 1 and 2 of the animation frame's flags are combined; turns are ignored
		// here.
		drawFrame(g, animFrames[k], x, y, flags ^ (animFrames[k + 4] & 3), hx, hy);
	}

	/** Code = mirrored * 4 + clockwise quarter turns, for flags (flips first, then turns). */
	private static int flagsCode(int flags) {
		int code = 0;
		if ((flags & 1) != 0) {
			code = mirrorX(code);
		}
		if ((flags & 2) != 0) {
			code = mirrorY(code);
		}
		// Flag 8 counts as three clockwise turns; 4 and 8 together cancel (4 turns = 0).
		int turns = ((flags & 4) != 0 ? 1 : 0) + ((flags & 8) != 0 ? 3 : 0);
		return (code & 4) | ((code + turns) & 3);
	}

	/** The code of a transform followed by a horizontal flip. */
	private static int mirrorX(int code) {
		// Example: code 1 (one turn) then a horizontal flip is code 7, mirror then three turns.
		return ((code & 4) ^ 4) | ((4 - code) & 3);
	}

	/** The code of a transform followed by a vertical flip. */
	private static int mirrorY(int code) {
		// A vertical flip is a horizontal flip plus a half turn: code 0 becomes 6.
		return ((code & 4) ^ 4) | ((2 - code) & 3);
	}

	private void drawPart(Graphics g, int module, int x, int y, int code) {
		if (module < 0 || module >= moduleCount) {
			return;
		}
		Image image = null;
		// The palette's row may not exist yet or may be shorter than paletteIndex; then the image
		// is built here.
		if (images != null && paletteIndex < images.length && images[paletteIndex] != null) {
			image = images[paletteIndex][module];
		}
		if (image == null) {
			image = buildImage(paletteIndex, module);
			// Without cacheImages the built image is used for this draw only, costing a rebuild on
			// every draw.
			if (image != null && cacheImages) {
				imageRow(paletteIndex)[module] = image;
			}
		}
		if (image != null) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[code], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** The image of module through palette, or null if it has no pixels or the raw data is gone. */
	private Image buildImage(int palette, int module) {
		int w = getModuleWidth(module);
		int h = getModuleHeight(module);
		if (pixels == null || w == 0 || h == 0) {
			return null;
		}
		byte[] indices = pixels[module];
		// Palette palette starts at palette * colorCount in the shared array.
		int base = palette * colorCount;
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++) {
			int c = indices == null ? 0 : indices[i] & 0xff;
			// Indices past colorCount and palettes beyond the array give 0, fully transparent.
			argb[i] = (c < colorCount && base + c < palettes.length) ? palettes[base + c] : 0;
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/** The image slots of palette, made (and the table grown) if needed. */
	private Image[] imageRow(int palette) {
		if (images == null || palette >= images.length) {
			// Grown to at least paletteCount rows so later palettes need no regrowth.
			Image[][] grown = new Image[Math.max(palette + 1, paletteCount)][];
			if (images != null) {
				System.arraycopy(images, 0, grown, 0, images.length);
			}
			images = grown;
		}
		if (images[palette] == null) {
			images[palette] = new Image[moduleCount];
		}
		return images[palette];
	}

	private int lastModule(int last) {
		// -1 or any index past the end means the last module.
		return (last < 0 || last >= moduleCount) ? moduleCount - 1 : last;
	}
}
