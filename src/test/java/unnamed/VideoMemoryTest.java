/*
 * Tests the emulator's video and memory ports: VRAM words written through 0x2118/0x2119 and read
 * back through 0x2139/0x213A, address remapping, the OAM and WRAM data ports with their stepping
 * addresses, counter latching, and the VBlank and NMI status bits. Each test boots a ROM, drives
 * registers with PictureTest.write, and checks the results through the bus or the ppu and wram
 * arrays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PictureTest.write;

import org.junit.Test;

public class VideoMemoryTest {

	/**
	 * 0x80 0xFE is a branch to itself, so the CPU idles while the test drives the bus directly.
	 */
	private static Emulator spinning() throws Exception {
		return new TestRom().code(0x80, 0xFE).boot();
	}

	/** Reads a register the number of times given, as the game does. */
	private static int[] read(Emulator emulator, int address, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			// Every call goes through the bus, so a port that steps its address on read advances
			// once per value.
			values[i] = emulator.bus.readByte(address);
		}
		return values;
	}

	private static void assertValues(int[] expected, int[] actual) {
		// Comparing the string forms makes a failure show both whole arrays.
		assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}

	@Test
	public void vramWordsWrittenThroughThePortsReadBack() throws Exception {
		Emulator emulator = spinning();
		// The address is 0x1000, and stepping after the high byte puts 0x2211 at word 0x1000 and
		// 0x4433 at word 0x1001.
		write(emulator, 0x2115, 0x80, 0x2116, 0x00, 0x2117, 0x10,
				0x2118, 0x11, 0x2119, 0x22, 0x2118, 0x33, 0x2119, 0x44);
		// Stepping after the low byte, by 32 words.
		write(emulator, 0x2115, 0x01, 0x2116, 0x02, 0x2118, 0x55, 0x2118, 0x66);

		// The address is written again before reading, because the writes above moved it.
		write(emulator, 0x2115, 0x80, 0x2116, 0x00, 0x2117, 0x10);
		assertValues(new int[] {0x11, 0x22, 0x33, 0x44},
				new int[] {emulator.bus.readByte(0x2139), emulator.bus.readByte(0x213A), emulator.bus.readByte(0x2139), emulator.bus.readByte(0x213A)});
		write(emulator, 0x2116, 0x02);
		assertEquals(0x55, emulator.bus.readByte(0x2139));
		// Word 0x1022 is 0x1002 plus 32, where the second low-byte write landed.
		write(emulator, 0x2116, 0x22);
		assertEquals(0x66, emulator.bus.readByte(0x2139));
	}

	@Test
	public void remappedWritesLandOnTheRotatedAddress() throws Exception {
		Emulator emulator = spinning();
		// Remapping mode 1: the second word written goes to word 8.
		write(emulator, 0x2115, 0x84, 0x2116, 0x00, 0x2117, 0x00,
				0x2118, 0xAA, 0x2119, 0xBB, 0x2118, 0xCC, 0x2119, 0xDD);
		write(emulator, 0x2115, 0x80, 0x2116, 0x00);
		// Word 1 reads zero, which shows the second word did not land next to the first.
		assertValues(new int[] {0xAA, 0xBB, 0x00, 0x00}, new int[] {emulator.bus.readByte(0x2139), emulator.bus.readByte(0x213A),
				emulator.bus.readByte(0x2139), emulator.bus.readByte(0x213A)});
		write(emulator, 0x2116, 0x08);
		assertValues(new int[] {0xCC, 0xDD}, new int[] {emulator.bus.readByte(0x2139), emulator.bus.readByte(0x213A)});
	}

	@Test
	public void oamAndWramPortsStepThroughMemory() throws Exception {
		Emulator emulator = spinning();
		// OAM address 1 is byte 2, so the two data writes fill bytes 2 and 3.
		write(emulator, 0x2102, 0x01, 0x2103, 0x00, 0x2104, 0x12, 0x2104, 0x34);
		assertEquals(0x12, emulator.ppu.oam[2]);
		assertEquals(0x34, emulator.ppu.oam[3]);
		// Addresses past the 544 bytes reach the last 32.
		write(emulator, 0x2102, 0x10, 0x2103, 0x01, 0x2104, 0x56);
		// Address 0x110 is byte 0x220, which is 544, and it lands on byte 512.
		assertEquals(0x56, emulator.ppu.oam[512]);

		// WRAM address 0x010100 maps to bus address 0x7F0100.
		write(emulator, 0x2181, 0x00, 0x2182, 0x01, 0x2183, 0x01, 0x2180, 0x42, 0x2180, 0x43);
		assertEquals(0x42, emulator.bus.readByte(0x7F0100));
		assertEquals(0x43, emulator.bus.readByte(0x7F0101));
		// Two data writes moved the address from 0x010100 to 0x010102.
		assertValues(new int[] {0x02, 0x01, 0x01}, new int[] {emulator.bus.readByte(0x2181), emulator.bus.readByte(0x2182), emulator.bus.readByte(0x2183)});
		write(emulator, 0x2181, 0x00);
		assertValues(new int[] {0x42, 0x43}, read(emulator, 0x2180, 2));
	}

	@Test
	public void countersLatchLowByteFirst() throws Exception {
		Emulator emulator = spinning();
		emulator.ppu.scanline = 0x105;
		emulator.bus.readByte(0x2137);
		// The 0x2137 read latches scanline 0x105, and the reads alternate between the low byte
		// 0x05 and the high byte 0x01.
		assertValues(new int[] {0x05, 0x01, 0x05}, read(emulator, 0x213D, 3));
	}

	@Test
	public void statusRegistersReportVBlank() throws Exception {
		Emulator emulator = new TestRom().code(
				0xAD, 0x12, 0x42,       // LDA $4212
				0x10, 0xFB,             // BPL: wait for VBlank
				0x8D, 0x00, 0x00,       // STA $0000
				0xAD, 0x10, 0x42,       // LDA $4210: NMI flag, cleared by the read
				0x8D, 0x01, 0x00,       // STA $0001
				0xAD, 0x10, 0x42,       // LDA $4210
				0x8D, 0x02, 0x00,       // STA $0002
				0x80, 0xFE).boot();
		emulator.runScanlines(false);
		// The first 0x4210 read returns 0x80 and clears the flag, so the second read returns 0x00.
		assertValues(new int[] {0x81, 0x80, 0x00}, new int[] {emulator.bus.wram[0] & 0xFF, emulator.bus.wram[1] & 0xFF, emulator.bus.wram[2] & 0xFF});
		// The VBlank bit is clear again once runScanlines returns.
		assertEquals(0, emulator.bus.readByte(0x4212) & 0x80);
	}
}
