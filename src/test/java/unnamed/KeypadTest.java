/*
 * Checks that Screen key presses set joypad bits at 0x4218 and 0x4219 and that releases clear
 * them. It also checks that, after 1 is written to 0x4016, each read there returns one button bit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeypadTest {

	@Test
	public void keypadKeysSetAndClearTheJoypadBits() throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		Screen screen = emulator.screen;
		// Key, then the bits it sets at 0x4218 and 0x4219.
		int[][] keys = {
			{Canvas.KEY_NUM2, 0x00, 0x08}, {Canvas.KEY_NUM8, 0x00, 0x04}, {Canvas.KEY_NUM4, 0x00, 0x02},
			{Canvas.KEY_NUM6, 0x00, 0x01}, {Canvas.KEY_NUM0, 0x00, 0x80}, {Canvas.KEY_NUM7, 0x00, 0x40},
			{Canvas.KEY_STAR, 0x00, 0x20}, {Canvas.KEY_POUND, 0x00, 0x10}, {Canvas.KEY_NUM5, 0x80, 0x00},
			{Canvas.KEY_NUM9, 0x40, 0x00}, {Canvas.KEY_NUM1, 0x20, 0x00}, {Canvas.KEY_NUM3, 0x10, 0x00}};
		for (int i = 0; i < keys.length; i++) {
			// Each key alone sets only its own bit, and releasing it leaves both bytes 0.
			screen.keyPressed(keys[i][0]);
			assertEquals("key " + keys[i][0], keys[i][1], emulator.bus.readByte(0x4218));
			assertEquals("key " + keys[i][0], keys[i][2], emulator.bus.readByte(0x4219));
			screen.keyReleased(keys[i][0]);
			assertEquals(0, emulator.bus.readByte(0x4218) | emulator.bus.readByte(0x4219));
		}
	}

	@Test
	public void serialPortReportsButtonsInOrderAfterAWrite() throws Exception {
		Emulator emulator = new TestRom().code(0x80, 0xFE).boot();
		emulator.screen.keyPressed(Canvas.KEY_NUM0);
		// KEY_NUM0 sets 0x80 of 0x4219, read first (B), and KEY_NUM3 sets 0x10 of 0x4218, read
		// twelfth (R). The bits of 0x4219 come out high to low, then those of 0x4218.
		emulator.screen.keyPressed(Canvas.KEY_NUM3);
		emulator.bus.readByte(0x4016);
		emulator.bus.writeByte(0x4016, 1);
		StringBuffer bits = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			bits.append(emulator.bus.readByte(0x4016));
		}
		// B Y Select Start Up Down Left Right A X L R, then four zeros.
		assertEquals("1000000000010000", bits.toString());
	}
}
