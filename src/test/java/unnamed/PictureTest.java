package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PictureTest {
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

	/** Register writes as the game makes them: address, value, address, value... */
	static void write(Emulator emulator, int... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			emulator.bus.writeByte(pairs[i], pairs[i + 1]);
		}
	}

	/** Palette entry through 0x2121/0x2122, as 15-bit BGR. */
	static void color(Emulator emulator, int index, int bgr) {
		write(emulator, 0x2121, index, 0x2122, bgr & 0xFF, 0x2122, bgr >> 8);
	}

	/** VRAM word through 0x2116-0x2119, stepping one word after the high byte. */
	static void vram(Emulator emulator, int word, int value) {
		write(emulator, 0x2115, 0x80, 0x2116, word & 0xFF, 0x2117, word >> 8, 0x2118, value & 0xFF, 0x2119, value >> 8);
	}

	/**
	 * Mode 0 with BG1 on: its map at word 0x400 holds 2bpp tile 1 in the top-left corner, whose
	 * row 0 is colour 1 in its left half and colour 2 in its right half. Backdrop red, colour 1
	 * green, colour 2 blue.
	 */
	private static Emulator scene() throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		color(emulator, 0, 0x001F);
		color(emulator, 1, 0x03E0);
		color(emulator, 2, 0x7C00);
		vram(emulator, 8, 0x0FF0);
		vram(emulator, 0x400, 0x0001);
		write(emulator, 0x2105, 0x00, 0x2107, 0x04, 0x210B, 0x00, 0x212C, 0x01, 0x2100, 0x0F);
		return emulator;
	}

	private static int[] frame(Emulator emulator) {
		emulator.runScanlines(true);
		return emulator.screen.frameBuffer;
	}

	@Test
	public void backgroundTileIsDrawnOverTheBackdrop() throws Exception {
		int[] frame = frame(scene());
		assertEquals(GREEN, frame[0]);
		assertEquals(GREEN, frame[3]);
		assertEquals(BLUE, frame[4]);
		assertEquals(RED, frame[8]);
		assertEquals(RED, frame[256]);
	}

	@Test
	public void scrollAndFlipMoveTheTilePixels() throws Exception {
		Emulator emulator = scene();
		write(emulator, 0x210D, 0x02, 0x210D, 0x00);
		int[] frame = frame(emulator);
		assertEquals(GREEN, frame[1]);
		assertEquals(BLUE, frame[2]);
		assertEquals(RED, frame[6]);

		emulator = scene();
		vram(emulator, 0x400, 0x4001);
		frame = frame(emulator);
		assertEquals(BLUE, frame[0]);
		assertEquals(GREEN, frame[7]);
	}

	@Test
	public void sixteenPixelTilesJoinFourTilesOfFourBitsPerPixel() throws Exception {
		Emulator emulator = scene();
		color(emulator, 0x11, 0x03E0);
		color(emulator, 0x1F, 0x7C00);
		// Mode 1, BG1 of 16-pixel tiles; its tile 2 is colour 1, tile 3 on its right colour 15, and
		// tile 18 below it colour 1, each in its top row. The scroll write refreshes the layer.
		vram(emulator, 8, 0x0000);
		vram(emulator, 2 * 16, 0x00FF);
		vram(emulator, 3 * 16, 0xFFFF);
		vram(emulator, 3 * 16 + 8, 0xFFFF);
		vram(emulator, 18 * 16, 0x00FF);
		vram(emulator, 0x400, 0x0402);
		write(emulator, 0x2105, 0x11, 0x210D, 0x00, 0x210D, 0x00);
		int[] frame = frame(emulator);
		assertEquals(GREEN, frame[0]);
		assertEquals(BLUE, frame[15]);
		assertEquals(RED, frame[16]);
		assertEquals(RED, frame[256]);
		assertEquals(GREEN, frame[8 * 256]);

		// Tile 255 from word 0x7000 on: its right half would lie past the end of VRAM.
		vram(emulator, 0x7FF0, 0x00FF);
		vram(emulator, 0x400, 0x04FF);
		write(emulator, 0x210B, 0x07);
		assertEquals(RED, frame(emulator)[0]);
	}

	@Test
	public void modeOneDrawsBg3OnTopOnlyWithItsPriorityBit() throws Exception {
		Emulator emulator = scene();
		color(emulator, 0x11, 0x7C00);
		// BG3: 2bpp tile 1 at word 0x1000, priority 1, colour 1. BG1: 4bpp tile 1 in palette 1.
		vram(emulator, 0x1000 + 8, 0x00FF);
		vram(emulator, 0x400, 0x2001);
		vram(emulator, 16, 0x00FF);
		vram(emulator, 0x800, 0x2401);
		write(emulator, 0x2107, 0x08, 0x2109, 0x04, 0x210C, 0x01, 0x212C, 0x05, 0x2105, 0x09);
		assertEquals(GREEN, frame(emulator)[0]);

		write(emulator, 0x2105, 0x01);
		assertEquals(BLUE, frame(emulator)[0]);
	}

	@Test
	public void spritesDrawByPriority() throws Exception {
		Emulator emulator = scene();
		color(emulator, 0x81, 0x7FFF);
		// 4bpp sprite tile 2 at word 32: row 0 has colour 1 at its leftmost pixel.
		vram(emulator, 32, 0x0080);
		// Sprite 0 at (0, 0), tile 2, priority 3; the other sprites are moved off the top rows.
		write(emulator, 0x2101, 0x00, 0x2102, 0x00, 0x2103, 0x00, 0x2104, 0x00, 0x2104, 0x00, 0x2104, 0x02, 0x2104, 0x30);
		for (int i = 1; i < 128; i++) {
			write(emulator, 0x2104, 0x00, 0x2104, 0xF0, 0x2104, 0x00, 0x2104, 0x00);
		}
		write(emulator, 0x212C, 0x11);
		assertEquals(0xFFFFFF, frame(emulator)[0]);
		// Size settings 6 and 7 too.
		write(emulator, 0x2101, 0xE0);
		assertEquals(0xFFFFFF, frame(emulator)[0]);

		// At priority 0 the background covers it.
		write(emulator, 0x2102, 0x01, 0x2103, 0x00, 0x2104, 0x02, 0x2104, 0x00);
		assertEquals(GREEN, frame(emulator)[0]);
	}

	@Test
	public void brightnessScalesColoursAndForcedBlankShowsOnlyTheBackdrop() throws Exception {
		Emulator emulator = scene();
		write(emulator, 0x2100, 0x05);
		int[] frame = frame(emulator);
		assertEquals(0x005500, frame[0]);
		assertEquals(0x550000, frame[8]);

		write(emulator, 0x2100, 0x8F);
		frame = frame(emulator);
		assertEquals(RED, frame[0]);
		assertEquals(RED, frame[224 * 256 + 255]);
	}

	@Test
	public void modeSevenScrollsSideways() throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		color(emulator, 1, 0x03E0);
		// Map entry (0, 0) is tile 1; tile 1's pixel (3, 0) is colour 1.
		vram(emulator, 0, 0x0001);
		vram(emulator, 64 + 3, 0x0100);
		// Identity matrix, BG1 on, full brightness.
		write(emulator, 0x2105, 0x07, 0x211B, 0x00, 0x211B, 0x01, 0x211E, 0x00, 0x211E, 0x01, 0x212C, 0x01, 0x2100, 0x0F);
		int[] frame = frame(emulator);
		assertEquals(GREEN, frame[3]);
		assertEquals(0, frame[0]);

		write(emulator, 0x210D, 0x03, 0x210D, 0x00);
		frame = frame(emulator);
		assertEquals(GREEN, frame[0]);
		assertEquals(0, frame[3]);
	}
}
