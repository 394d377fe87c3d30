/*
 * Fills WRAM from 7E:0100 and programs DMA channel 0 or HDMA channel 1 through the bus. Results
 * are then read back from WRAM or from the rendered frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CpuTest.wram;
import static unnamed.PictureTest.color;
import static unnamed.PictureTest.write;

import org.junit.Test;

public class DmaTest {

	private static Emulator withWram(int... bytes) throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		for (int i = 0; i < bytes.length; i++) {
			emulator.bus.writeByte(0x7E0100 + i, bytes[i]);
		}
		return emulator;
	}

	/** Channel 0 from 7E:address, count bytes, started through 0x420B. */
	private static void dma(Emulator emulator, int control, int port, int address, int count) {
		// 0x4306 is 0, so the count must fit in one byte. Writing bit 0 of 0x420B last starts the
		// transfer.
		write(emulator, 0x4300, control, 0x4301, port, 0x4302, address & 0xFF, 0x4303, address >> 8,
				0x4304, 0x7E, 0x4305, count, 0x4306, 0x00, 0x420B, 0x01);
	}

	@Test
	public void dmaCopiesToVramAndBack() throws Exception {
		Emulator emulator = withWram(1, 2, 3, 4);
		write(emulator, 0x2115, 0x80, 0x2116, 0x00, 0x2117, 0x00);
		dma(emulator, 0x01, 0x18, 0x0100, 4);
		assertEquals(0, emulator.bus.readByte(0x4305));

		write(emulator, 0x2116, 0x00);
		// Bit 7 reverses the direction, so port 0x39 is read into 7E:0200.
		dma(emulator, 0x81, 0x39, 0x0200, 4);
		assertEquals(1, wram(emulator, 0x200));
		assertEquals(2, wram(emulator, 0x201));
		assertEquals(3, wram(emulator, 0x202));
		assertEquals(4, wram(emulator, 0x203));
		// The byte past the count keeps 0x55, the value untouched WRAM reads in these tests.
		assertEquals(0x55, wram(emulator, 0x204));
	}

	@Test
	public void dmaAddressIsFixedOrCountsDown() throws Exception {
		Emulator emulator = withWram(1, 2, 3);
		// WRAM port address 00:0300, written low, middle, high.
		write(emulator, 0x2181, 0x00, 0x2182, 0x03, 0x2183, 0x00);
		// 0x08 holds the source, so the value 1 is written three times. 0x10 then reads 0x0102
		// down to 0x0100 and writes 3, 2, 1 from 0x303, where the port address stopped.
		dma(emulator, 0x08, 0x80, 0x0100, 3);
		dma(emulator, 0x10, 0x80, 0x0102, 3);
		int[] expected = {1, 1, 1, 3, 2, 1};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], wram(emulator, 0x300 + i));
		}
	}

	/** Channel 1 writes 0x2100 from the table at 00:0100; each row of the frame shows its brightness. */
	private static int[] brightnessRows(int control, int... table) throws Exception {
		Emulator emulator = withWram(table);
		color(emulator, 0, 0x001F);
		// Port 0x00 targets 0x2100, 0x4317 gives the bank for indirect data, and bit 1 of 0x420C
		// enables channel 1.
		write(emulator, 0x4310, control, 0x4311, 0x00, 0x4312, 0x00, 0x4313, 0x01, 0x4314, 0x00, 0x4317, 0x7E, 0x420C, 0x02);
		emulator.runScanlines(true);
		int[] rows = new int[5];
		for (int i = 0; i < rows.length; i++) {
			// Red of column 0: brightness b gives 255 × b / 15, so 15, 10 and 5 become 255, 170
			// and 85.
			rows[i] = emulator.screen.frameBuffer[i * 256] >> 16;
		}
		return rows;
	}

	@Test
	public void hdmaWritesOnTheLinesItsTableNames() throws Exception {
		// Two lines at 15, then two lines with a value each, then the end of the table.
		int[] rows = brightnessRows(0x00, 0x02, 0x0F, 0x82, 0x0A, 0x05, 0x00);
		assertEquals("[255, 255, 170, 85, 85]", java.util.Arrays.toString(rows));
	}

	@Test
	public void indirectHdmaReadsThroughTheTableAddresses() throws Exception {
		// Entries point at 7E:0110 (15) and, repeated, at 7E:0112 (10, 5).
		int[] table = new int[0x14];
		int[] entries = {0x02, 0x10, 0x01, 0x82, 0x12, 0x01, 0x00};
		System.arraycopy(entries, 0, table, 0, entries.length);
		table[0x10] = 0x0F;
		table[0x12] = 0x0A;
		table[0x13] = 0x05;
		assertEquals("[255, 255, 170, 85, 85]", java.util.Arrays.toString(brightnessRows(0x40, table)));
	}
}
