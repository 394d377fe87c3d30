/*
 * Checks the multiply, divide and signed multiply registers by writing operands through the bus
 * and reading the results back at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.PictureTest.write;

import org.junit.Test;

public class ArithmeticTest {

	@Test
	public void multiplyDivideAndSignedMultiplyRegisters() throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		Bus bus = emulator.bus;

		// 200 × 10 = 2000 = 0x07D0, read as 0xD0 then 0x07.
		write(emulator, 0x4202, 200, 0x4203, 10);
		assertEquals(0xD0, bus.readByte(0x4216));
		assertEquals(0x07, bus.readByte(0x4217));

		// 0x03E8 = 1000 divided by 7 gives 142, remainder 6.
		write(emulator, 0x4204, 0xE8, 0x4205, 0x03, 0x4206, 7);
		assertEquals(142, bus.readByte(0x4214));
		assertEquals(0, bus.readByte(0x4215));
		assertEquals(6, bus.readByte(0x4216));

		// 0x0100 times -1
		write(emulator, 0x211B, 0x00, 0x211B, 0x01, 0x211C, 0xFF);
		// −256 is 0xFFFF00 in 24 bits, low byte first.
		assertEquals(0x00, bus.readByte(0x2134));
		assertEquals(0xFF, bus.readByte(0x2135));
		assertEquals(0xFF, bus.readByte(0x2136));
	}
}
