import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the classpath resources the game reads: the resource files /0 .. /61 (259 entries in
 * all) and /terrain.mda. Usage: java src/build/GenerateResources.java OUTPUT_FOLDER (pom.xml
 * runs it at generate-resources, into target/classes).
 *
 * Layout read by GameCanvas.finishLoad/readEntry: per entry a packed length (big-endian 7-bit
 * groups, high bit = more follow) counting the type byte plus the payload, the type byte, then
 * the payload. Type 3 is a string table (packed count, then per string a packed length and its
 * bytes), type 4 a PNG image, any other type raw bytes (here always type 0).
 *
 * Everything here is a placeholder: strings name their entry ("230.8"), sprites are single-colour
 * blocks, images single-colour PNGs, sounds a silent WAV or a quiet one-note MIDI, tables hold
 * plain values in the ranges their readers need.
 */
public class GenerateResources {
	/** Entries per resource file, as GameCanvas.initAssets sets them; they sum to 259. */
	static final int[] FILE_ENTRIES = new int[62];
	static {
		// Every file not overridden below holds one entry: 58 files of 1 plus 49 + 62 + 61 + 29
		// make the 259 slots.
		java.util.Arrays.fill(FILE_ENTRIES, 1);
		// Slot ranges follow from the running sum: files 0-49 hold slots 0-49, so file 50 starts
		// at slot 50, file 51 holds 99, and so on.
		FILE_ENTRIES[50] = 49; // slots 50-98
		FILE_ENTRIES[55] = 62; // slots 103-164
		FILE_ENTRIES[56] = 61; // slots 165-225
		FILE_ENTRIES[58] = 29; // slots 227-255
	}

	/**
	 * Must equal the sum of FILE_ENTRIES: the write loop walks slots 0 .. SLOTS - 1 through the
	 * files, and a larger sum overruns entries.
	 */
	static final int SLOTS = 259;
	static final int TEAMS = 30;
	/** Glyph modules of a font: one per printable character from '!' to '~' (see charMap). */
	static final int GLYPHS = 94;

	// ---- sprites (Sprite.load format) -----------------------------------------------------
	// Each sprite: `modules` modules of width x height (one colour, pixel format 0), `frames`
	// frames (frame f shows module f % modules at its origin), `anims` animations of
	// `perAnim` frames each (frame i of every animation is frame i, 1 tick), `palettes`
	// one-colour palettes. Counts cover the highest module/frame/animation index the code uses.
	// Team-palette sprites (loadLayer: 7, 11, 16, 22, 29, 34, 36, 46, 99, 100) get their
	// palettes replaced by the two team palettes after loading, so they need only 1 here.
	static final int[][] SPRITES = {
		// slot, modules, width, height, frames, anims, perAnim, palettes
		{0, 1, 176, 25, 1, 1, 1, 1},     // animations[23], intro bottom bar: drawFrame 0
		{1, 6, 14, 14, 1, 1, 1, 1},      // animations[6], markers: modules 0-3 off-screen markers (sizes read),
		                                 // 0/4 unit marker, 5 the 7x7 corner, 0
		{2, 1, 90, 12, 9, 1, 1, 1},      // crowdAnim, panel rails: drawFrame 0-8 (drawTopRail.. drawGauge), loaded
		                                 // with slots 8-10 at start-up (GameCanvas.loadResources)
		{3, 1, 120, 30, 1, 1, 1, 1},     // refereeAnim, banner: drawFrame 0
		{4, 1, 176, 220, 2, 1, 1, 2},    // keeperAnim, menu background: drawFrame 1, palettes 0 and 1
		{5, 1, 176, 220, 2, 1, 1, 1},    // keeperAnim, guide background: frame 1 when drawn
		{6, 1, 176, 220, 2, 1, 1, 1},    // keeperAnim, help background
		{7, 1, 24, 40, 24, 8, 24, 1},    // animations[1], batter, team palette: leadObject anims 0-7; guide page 243
		                                 // reads its frame up to 22 and above
		{8, 1, 10, 10, 18, 1, 1, 1},     // flagAnim: module 0 the panel corner (sizes read), mode titles 2-8 and 14,
		                                 // hud frames 10-13, 16, 17
		{9, 11, 6, 6, 4, 1, 1, 1},       // animations[7], icons: drawModule 0-2, 7 the bottom bar, 10 the arrow;
		                                 // cameraPath, the minimap runner: drawFrame 0-3
		{10, 1, 44, 44, 58, 4, 22, 1},   // animations[21], pitch meters: frames 0, 1, 56, 57; pathX/pathY anims 0-3,
		                                 // power frame 17 tested
		{12, 1, 6, 6, 4, 8, 4, 1},       // animations[5], the ball (Sprite2 kind 0): anims 0-7 = action / pitch type, 3 in
		                                 // the air (drawBallShadow)
		{11, 1, 24, 40, 24, 8, 24, 1},   // animations[18], batter overlay (reloadSprite): drawn with layer 1's
		                                 // animation and frame (drawAnim), so the same shape as slot 7
		{13, 1, 20, 12, 2, 1, 1, 1},     // cursorAnim, field markers: drawFrame 0-1 (drawFieldMarkers)
		{14, 1, 100, 20, 4, 4, 4, 1},    // animations[10], cameraXPath: showMessage anims 0-3, frame 2 tested
		{15, 1, 40, 60, 2, 1, 1, 3},     // shadowAnim, sky sides: drawFrame 0-1, palette = theme 0-2 (drawSkyLayer)
		{16, 1, 40, 40, 4, 5, 4, 1},     // animations[36], objectOrder hud inset, team palette: poses 0-4
		{17, 1, 30, 12, 1, 1, 1, 1},     // markerAnim, the sky mover at anchorX: drawFrame 0 (drawSkyLayer)
		{18, 1, 176, 30, 2, 1, 1, 1},    // arrowAnim, drawFrame 1 (drawSkyLayer)
		{19, 1, 176, 30, 1, 1, 1, 1},    // iconAnim, drawFrame 0 (drawSkyLayer)
		{20, 1, 16, 16, 1, 1, 1, 1},     // goalAnim: only loaded and prepared
		{21, 1, 24, 24, 4, 18, 4, 1},    // animations[8], scrollOffsets buttons: drawFrame 0-2, anims 0-3, the safe/out
		                                 // calls 2-17 (showBaseCall)
		{22, 1, 16, 28, 8, 82, 8, 1},    // animations[3], fielders, team palette: anims up to 81 (80/81, drawAnimFrame 78/79,
		                                 // 9/11/15), frame 4 set
		{23, 1, 30, 30, 10, 1, 10, 3},   // animations[17], hudPrevious/hudColors: anim 0, frame 8 set, palettes 0-2
		{24, GLYPHS, 7, 10, 4, 4, 4, 4}, // animations[2], font (loadFont): glyph modules (charMap), 65 and 66
		                                 // for '$' '&', palettes 0-3; messageLines jumbotron anims 0-3
		{25, GLYPHS, 8, 12, 1, 1, 1, 4}, // animations[19], second font (loadMenu): glyphs, palettes 0-2 used
		{26, 1, 28, 22, 6, 1, 1, 2},     // glowAnim, name boxes: drawFrame 0-5, palette = side 0-1
		{27, 1, 40, 40, 4, 1, 4, 1},     // animations[37], pathZ: anim 0
		{28, 1, 30, 30, 8, 2, 8, 1},     // animations[11], cameraYPath landing: anims 0-1, frame <= 5 tested
		{29, 1, 40, 20, 4, 1, 4, 1},     // animations[16], hudValues, team palette: anim 0
		{30, 1, 60, 12, 6, 1, 1, 1},     // selectionAnim, score boxes: drawFrame 0-1, 4-5
		{31, 3, 10, 10, 5, 1, 1, 2},     // animations[22], ball trail: modules 0-2 by size (10, 8, 6), ghost frames 0-4,
		                                 // palette 1 for a perfect pitch (drawSprites)
		{32, 1, 8, 8, 4, 1, 4, 1},       // animations[20], crowd banners (tacticTables): anim 0 (drawBanners)
		{34, 1, 24, 12, 2, 1, 1, 1},     // cameraAnim, team box, team palette: drawFrame 0-1
		{36, 1, 32, 32, 2, 1, 1, 1},     // whistleAnim, team logo, team palette: drawFrame 1
		{37, 1, 70, 25, 4, 1, 4, 1},     // animations[32], jumbotron effect: anim 0
		{38, 1, 70, 25, 4, 1, 4, 1},     // animations[29], jumbotron effect: anim 0
		{39, 1, 40, 40, 4, 1, 4, 1},     // animations[27], statValues: anim 0
		{40, 1, 70, 25, 1, 1, 1, 4},     // statAnim: drawFrame 0, paletteIndex = batter stat 16, 0-3
		{41, 1, 40, 40, 4, 1, 4, 1},     // animations[27], statValues: anim 0
		{42, 1, 40, 40, 4, 1, 4, 1},     // animations[28], statOrder: anim 0
		{43, 1, 12, 12, 2, 1, 2, 1},     // animations[9], replayFrames landing marker: frames 0-1
		{44, 4, 176, 150, 2, 1, 1, 1},   // cardAnim, menu box: drawFrame 0-1, drawModule 3 = 8x8 marker
		{46, 1, 24, 40, 8, 6, 8, 1},     // animations[0], pitcher, team palette: anims 1, 3, 4, 5; frame 5 tested
		{49, 3, 176, 21, 1, 1, 1, 1},    // fadeAnim, replay header: drawModule 0 176x21 bar, 1 progress line, 2 mark
		{99, 1, 16, 28, 8, 31, 8, 1},    // animations[4], runners, team palette: anims 0-3, 20, 22 (radarX/Y),
		                                 // 23, 24, 29, 30 (placeSprite, after a home run)
		{100, 1, 60, 60, 4, 2, 4, 1},    // animations[14], team model on the uniform screen, team palette: anims 0-1
		{102, 1, 48, 20, 4, 1, 1, 1},    // popupAnim, theme 2 corners: drawFrame 0-3
		{226, 2, 176, 40, 2, 1, 1, 1},   // animations[25], intro: drawFrame 0-1, drawModule 1 slid in (79x60)
		{257, 1, 40, 40, 1, 1, 1, 1},    // popupAnim, derby result: drawFrame 0
		{258, 1, 100, 30, 4, 2, 4, 1},   // animations[13], pathTime map layer: anims 0-1 (createResultBanner)
	};
	/** Modules whose size differs from their sprite's default: slot, module, width, height. */
	static final int[][] MODULE_SIZES = {
		{1, 5, 7, 7},      // the 7x7 corner piece (drawFrame)
		{9, 7, 174, 12},   // the bottom bar, drawn at 219 - its height
		{44, 3, 8, 8},     // the blinking row marker
		{31, 1, 8, 8},     // the ball trail squares by size
		{31, 2, 6, 6},
		{49, 1, 128, 2},   // progress line, clipped to at most 130 px from x 38
		{49, 2, 8, 8},
		{226, 1, 79, 60},  // slid from x -79 to -1 at y 44 and 104
	};

	// ---- images (type 4): slot, width, height, colour. Sizes are chosen freely where the
	// code only positions the image; slot 77 is cropped to 25x50 and slot 74 cut in 12x12 tiles.
	static final int[][] IMAGES = {
		{73, 176, 105, 0x6080a0}, // intro picture at (0, 40) between the bars at 37 and 145
		{74, 12, 12, 0x2f7f2f},   // field tile sheet: one 12x12 tile; terrain.mda ids are all 0 (loadTileSheet)
		{77, 25, 50, 0x808080},   // drawn, then its 25x50 region mirrored beside it
		{79, 46, 48, 0x808080},   // pitch position menu at (10|121, 124)
		{81, 140, 24, 0xc0a000},  // score banner
		{82, 120, 60, 0x4060c0},  // batter intro / derby banner
		{83, 120, 60, 0xc04040},  // pitcher intro
		{84, 176, 160, 0x204060}, // detail screen picture centred at (88, 110)
		{85, 176, 160, 0x406020}, // its highlighted form
	};

	// ---- string tables (type 3): slot, entry count (highest id used + 1). Ids are
	// slot << 16 | entry; slots 103-132 (player names, 20 per team) are added in main.
	static final int[][] STRINGS = {
		{133, 60}, // team names: 8716288 + team 0-29, 8716318 + team (= entry 30 + team)
		{227, 8},  // about pages 14876672..14876679
		{228, 28}, // 14942208..14942235
		{229, 7},  // 15007744..15007750
		{230, 28}, // 15073281..15073307; entries 9-12 are parsed, see PARSED
		{231, 47}, // 15138816..15138862; 15138827 + 0..7, 15138840 + 0..9
		{232, 76}, // 15204354..15204427; 15204374 + 0..7, 15204389 + 1..3
		{233, 11}, // 15269889..15269898
		{234, 8},  // showTextDialog 15335424 and 15335425 + 0..6
		{235, 52}, // 15400961..15401011
		{236, 40}, // 15466496..15466534, 15466535 + kickY (kickY is never set: 0)
		{237, 13}, // 15532032..15532044
		{238, 3},  // footer 15597568..15597570
		{239, 63}, // 15663105..15663166; entries 6-7 (15663110, 15663111) are parsed, see PARSED
		{240, 20}, // 15728640..15728659
		{241, 14}, // help pages 15794176..15794189
		// Tip boxes (offerTip(slot, flag, first id, last id); drawTipBox
		// draws every line of the table; guide pages 242 + 0..12)
		{242, 12}, {243, 12}, {244, 11}, {245, 8}, {246, 8}, {247, 14}, {248, 9},
		{249, 12}, {250, 4}, {251, 4}, {252, 11}, {253, 11}, {254, 8},
	};
	/** Entries whose text a reader parses; the text still names the entry after the parsed part. */
	static final Map<String, String> PARSED = new HashMap<String, String>();
	static {
		// Innings option: Integer.parseInt(value.substring(0, 1)) is the number of
		// innings, and the simulated match expects 1, 3, 6 or 9. selectInningsOption puts 1, 3 and 6 on rows 1 to 3 and
		// leaves 9 on row 0; setupOption gives row 1 (230.10) the one-inning suffix.
		PARSED.put("230.9", "9 230.9");
		// Row order is 9, 1, 3, 6 by entry number; selectInningsOption relies on 230.9 being row
		// 0.
		PARSED.put("230.10", "1 230.10");
		PARSED.put("230.11", "3 230.11");
		PARSED.put("230.12", "6 230.12");
		// Season length option: Integer.parseInt(value) is squadSize, and the option
		// is preselected as value 1 when squadSize is 58. 29 (one game against each other team)
		// is an assumption.
		PARSED.put("239.6", "29");
		PARSED.put("239.7", "58");
	}

	/** Sounds: GameCanvas.typeToSlot, type 0..30; types 13 and up play as MIDI, lower as WAV. */
	static final int[] TYPE_TO_SLOT = { 86, 95, 96, 93, 94, 87, 88, 89, 97, 98, 90, 92, 91, 69, 70, 68, 56, 61, 58, 59, 50,
			51, 52, 53, 54, 55, -1, -1, 60, 62, 71 };

	/**
	 * Indexed by slot; a null entry is written as an empty raw entry, so each slot's position in
	 * its file stays fixed.
	 */
	static final byte[][] entries = new byte[SLOTS][];

	public static void main(String[] args) throws IOException {
		// Lets BufferedImage and ImageIO run on a build machine with no display.
		System.setProperty("java.awt.headless", "true");
		File out = new File(args.length > 0 ? args[0] : "target/classes");
		out.mkdirs();

		for (int[] s : SPRITES) {
			// Sprites are raw entries (type 0) that Sprite.load parses itself.
			put(s[0], 0, sprite(s));
		}
		for (int[] i : IMAGES) {
			put(i[0], 4, png(i[1], i[2], i[3]));
		}
		for (int team = 0; team < TEAMS; team++) {
			// Player names take slots 103-132 and rosters 134-163, with slot 133 (team names) in
			// between from STRINGS.
			put(103 + team, 3, strings(103 + team, 20)); // player names, entry = player 0-19
			put(134 + team, 0, teamData());              // team roster and stats
		}
		for (int[] s : STRINGS) {
			put(s[0], 3, strings(s[0], s[1]));
		}
		// 30 teams * 5 ratings = 150 bytes, all 50, for 20 px bars.
		put(164, 0, filled(TEAMS * 5, 50)); // team ratings: 30 records of 5 bytes, shown as numbers and bars of value / 5 * 2 px
		for (int uniform = 0; uniform < 2 * TEAMS; uniform++) {
			// Uniform u goes to slot 165 + u, so the 60 uniforms fill 165-224.
			put(165 + uniform, 0, teamPalette(uniform)); // uniform palettes: 66 big-endian ARGB ints (loadPalette)
		}
		put(225, 0, teamUniforms()); // team -> base uniform id
		put(255, 0, charMap());      // character -> font glyph module (loadFont, drawTextLine)
		for (int type = 0; type < TYPE_TO_SLOT.length; type++) {
			if (TYPE_TO_SLOT[type] >= 0) {
				// Types 26 and 27 map to -1 and get no sound entry.
				put(TYPE_TO_SLOT[type], 0, type >= 13 ? midi(): wav()); // loadPlayer / createPlayerFor
			}
		}
		// Everything else is read by no code (or only released with loadHint, like 63): an empty
		// raw entry keeps the later entries of its file in place.

		int slot = 0;
		// slot keeps counting across files: file n's first slot is the sum of the entry counts
		// before it.
		for (int file = 0; file < FILE_ENTRIES.length; file++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i < FILE_ENTRIES[file]; i++, slot++) {
				// A one-byte entry: type 0 and no payload, written with packed length 1.
				byte[] entry = entries[slot] != null ? entries[slot] : new byte[] { 0 };
				// The length counts the type byte too, since put stored it as the entry's first
				// byte.
				writePacked(bytes, entry.length);
				bytes.write(entry);
			}
			write(new File(out, Integer.toString(file)), bytes.toByteArray());
		}
		// Field tiles: 47 rows of 53 columns of tile ids into slot 74's sheet (drawTile).
		write(new File(out, "terrain.mda"), new byte[2491]);
	}

	static void put(int slot, int type, byte[] payload) {
		// Each slot is filled by exactly one definition; a clash between tables stops the build.
		if (entries[slot] != null) {
			throw new IllegalStateException("slot " + slot + " defined twice");
		}
		// The type byte goes first, then the payload, as readEntry reads it.
		byte[] entry = new byte[payload.length + 1];
		entry[0] = (byte) type;
		System.arraycopy(payload, 0, entry, 1, payload.length);
		entries[slot] = entry;
	}

	static byte[] sprite(int[] s) throws IOException {
		int slot = s[0], modules = s[1], frames = s[4], anims = s[5], perAnim = s[6], palettes = s[7];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Sizes and counts are written as u8/u16; widths and heights above 255 or counts above 255
		// for palettes and perAnim would be cut to their low 8 bits.
		out.writeShort(modules);
		for (int m = 0; m < modules; m++) {
			int w = s[2], h = s[3];
			for (int[] size : MODULE_SIZES) {
				if (size[0] == slot && size[1] == m) {
					w = size[2];
					h = size[3];
				}
			}
			out.writeByte(w);
			out.writeByte(h);
		}
		out.writeByte(palettes);
		out.writeShort(1); // one colour per palette
		for (int p = 0; p < palettes; p++) {
			// Seeds slot * 7 + p * 3 give each palette of a sprite its own colour, e.g. slot 4
			// palettes 0 and 1 use seeds 28 and 31.
			out.writeInt(colour(slot * 7 + p * 3));
		}
		out.writeByte(0); // pixel format 0: every pixel is colour 0
		out.writeShort(frames);
		for (int f = 0; f < frames; f++) {
			out.writeByte(1); // one part: module, x, y, flags
			// Frames past the module count wrap: with 1 module every frame shows module 0.
			out.writeShort(f % modules);
			out.writeShort(0);
			out.writeShort(0);
			out.writeByte(0);
		}
		out.writeShort(anims);
		for (int a = 0; a < anims; a++) {
			out.writeByte(perAnim); // frames: frame, duration, x, y, flags
			for (int i = 0; i < perAnim; i++) {
				// Frame i of each animation is frame i % frames, so perAnim may exceed frames.
				out.writeShort(i % frames);
				out.writeByte(1);
				out.writeShort(0);
				out.writeShort(0);
				out.writeByte(0);
			}
		}
		return bytes.toByteArray();
	}

	/** An opaque colour that differs from seed to seed. */
	static int colour(int seed) {
		// Each channel stays within 40..239; seed 1 gives R 137, G 97, B 71 (0xff896147).
		return 0xff000000 | (seed * 97 % 200 + 40) << 16 | (seed * 57 % 200 + 40) << 8 | (seed * 31 % 200 + 40);
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static byte[] strings(int slot, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		writePacked(bytes, count);
		for (int e = 0; e < count; e++) {
			String name = slot + "." + e;
			// Entry names are digits and a dot, and the parsed values digits and spaces, so ASCII
			// encodes them one byte per character.
			byte[] text = (PARSED.containsKey(name) ? PARSED.get(name) : name).getBytes("US-ASCII");
			writePacked(bytes, text.length);
			bytes.write(text);
		}
		return bytes.toByteArray();
	}

	/**
	 * One team (loadRoster, unpackPlayerRecord, loadScreenData): 20 player
	 * records of 12 bytes; each of players 11-19 (the pitchers) has 13 more bytes right after
	 * its own record. loadScreenData reads player 3's record at offset 36 (player 1's at 12).
	 */
	static byte[] teamData() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// A team is 11 * 12 + 9 * 25 = 357 bytes: players 0-10 take 12 bytes, pitchers 11-19 take
		// 25.
		for (int player = 0; player < 20; player++) {
			// Fielding position (stat 10, 4 bits): players 0-7 play 2-9 (catcher .. right field,
			// all distinct: Sprite2 looks each position up), bench players 8-10 also 2-4,
			// pitchers 1. initDefaultLineup puts the pitcher (slot 8) at position 1 itself.
			int position = player < 11 ? 2 + player % 8 : 1;
			// word 1: stat 15 (1 bit, side) 0; stats 11, 12, 14, 13 (5 bits each, ratings shown as
			// value * 5 and bars of value * 2 px) 10; stat 10 position; stat 0 (7 bits) 4.
			out.writeInt(0 << 31 | 10 << 26 | 10 << 21 | 10 << 16 | 10 << 11 | position << 7 | 4);
			// word 2: stat 4 (7 bits) 10; stat 5 (6 bits) 0; stat 2 (10 bits) 100 and stat 6
			// (9 bits) 30, both nonzero divisors. The simulated match
			// rolls 0..1023 against 1000 * stat 6 / stat 2, raised up to twice for a tired
			// pitcher: it must stay well under 512, or no batter is ever out.
			out.writeInt(10 << 25 | 0 << 19 | 100 << 9 | 30);
			out.writeByte(5 << 2 | 0); // stat 8 (6 bits) 5, stat 16 (2 bits, icon / palette 0-3) 0
			out.writeByte(1);          // stat 9; stat 7 = 6 - 8 - 9 - 0 = 20 stays positive
			out.writeByte(0);           // stat 1
			out.writeByte(5);           // stat 3
			// Players 0-10 end after their 12 bytes; only pitchers get the 13 extra.
			if (player < 11) {
				continue;
			}
			// word 0: fields 0 (7 bits) 0, 1 (8 bits) 0, 2 and 3 (5 bits, wins - losses) 5, 4 (7 bits) 30.
			out.writeInt(0 << 25 | 0 << 17 | 5 << 12 | 5 << 7 | 30);
			// word 1: field 6 (stamina, 5 bits) 20: a divisor; pitch fields 7-10
			// (5 bits) 10, so four pitches; bit 0 (field 15) 0.
			out.writeInt(20 << 21 | 10 << 16 | 10 << 11 | 10 << 6 | 10 << 1 | 0);
			out.writeInt(0); // word 2: pitch fields 11-14 zero (no more pitches)
			out.writeByte(0); // field 5
		}
		return bytes.toByteArray();
	}

	/** Uniform palette: 66 ARGB ints of one colour (loadPalette swaps entries 34-38 while building). */
	static byte[] teamPalette(int uniform) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int c = 0; c < 66; c++) {
			// All 66 entries are the same colour, so swapping entries while building changes
			// nothing.
			out.writeInt(colour(1000 + uniform));
		}
		return bytes.toByteArray();
	}

	/**
	 * Team t's base uniform id: even, and the code adds 1 for the other kit, so 2t keeps both
	 * within the 60 palettes 165-224.
	 */
	static byte[] teamUniforms() {
		byte[] uniforms = new byte[TEAMS];
		for (int t = 0; t < TEAMS; t++) {
			// The highest id is 2 * 29 + 1 = 59, the last of the 60 uniforms.
			uniforms[t] = (byte) (2 * t);
		}
		return uniforms;
	}

	/**
	 * Indexed by character - 32 for ' ' to '~': the glyph module, or 99 for no glyph (advances
	 * by the space width). '!' .. '~' get modules 0 .. 93.
	 */
	static byte[] charMap() {
		byte[] map = new byte[95];
		// Entry 0 is ' ', which has no glyph.
		map[0] = 99;
		for (int c = 1; c < map.length; c++) {
			// '!' (entry 1) gets module 0 and '~' (entry 94) module 93, the last of the GLYPHS
			// modules.
			map[c] = (byte) (c - 1);
		}
		return map;
	}

	static byte[] filled(int length, int value) {
		byte[] bytes = new byte[length];
		java.util.Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	/** A format 0 MIDI file: one track with one very quiet short note. */
	static byte[] midi() {
		int[] track = { 0x00, 0xC0, 0x00, 0x00, 0x90, 0x3C, 0x01, 0x60, 0x80, 0x3C, 0x00, 0x00, 0xFF, 0x2F, 0x00 };
		// The last byte is the low byte of the track's big-endian 4-byte length, enough while the
		// track is under 256 bytes.
		int[] head = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, track.length };
		byte[] bytes = new byte[head.length + track.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i < head.length ? head[i] : track[i - head.length]);
		}
		return bytes;
	}

	/** A PCM WAV file: 8 kHz, 8-bit mono, 80 samples of silence. */
	static byte[] wav() throws IOException {
		int samples = 80;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write("RIFF".getBytes("US-ASCII"));
		// RIFF size is everything after this field: 4 for "WAVE", 24 for the fmt chunk, 8 for the
		// data header, plus samples: 36 + 80 = 116.
		writeLE(bytes, 36 + samples, 4);
		bytes.write("WAVEfmt ".getBytes("US-ASCII"));
		writeLE(bytes, 16, 4);    // fmt chunk size
		writeLE(bytes, 1, 2);     // PCM
		writeLE(bytes, 1, 2);     // mono
		writeLE(bytes, 8000, 4);  // sample rate
		writeLE(bytes, 8000, 4);  // bytes per second
		writeLE(bytes, 1, 2);     // block align
		writeLE(bytes, 8, 2);     // bits per sample
		bytes.write("data".getBytes("US-ASCII"));
		writeLE(bytes, samples, 4);
		// 8-bit PCM is unsigned, so 0x80 is the zero level.
		bytes.write(filled(samples, 0x80));
		return bytes.toByteArray();
	}

	static void writeLE(OutputStream out, int value, int length) throws IOException {
		for (int i = 0; i < length; i++) {
			// OutputStream.write keeps only the low 8 bits, so each pass emits one byte, lowest
			// first.
			out.write(value >> 8 * i);
		}
	}

	/** Big-endian 7-bit groups, high bit set on every byte but the last (readPackedInt). */
	static void writePacked(OutputStream out, int value) throws IOException {
		// A 32-bit value needs at most five 7-bit groups, starting at bit 28; 300 gives 0x82 0x2C.
		int shift = 28;
		// Leading zero groups are skipped, but the last group is always written, so 0 becomes the
		// single byte 0.
		while (shift > 0 && (value >>> shift) == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | (value >>> shift) & 0x7f);
		}
		out.write(value & 0x7f);
	}

	static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			// Closed even when the write fails.
			out.close();
		}
	}
}
