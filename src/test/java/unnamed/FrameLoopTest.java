/*
 * Uses a ROM whose NMI handler adds one to 00:0000 at each VBlank. Single frames run in the
 * caller's thread, with or without drawing. The emulator thread runs frames in slices of five and
 * stays single across a stop followed at once by a start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameLoopTest {

	/** Counts VBlank NMIs at 00:0000, with a red backdrop on display. */
	private static Emulator counting() throws Exception {
		Emulator emulator = new TestRom()
				.code(
					0x18, 0xFB,             // CLC; XCE
					0xA9, 0x80,             // LDA #$80
					0x8D, 0x00, 0x42,       // STA $4200: NMI on
					0xCB,                   // 8007: WAI
					0x80, 0xFD)             // BRA $8007
				.at(0x9000, 0xEE, 0x00, 0x00, 0x40)  // INC $0000; RTI
				.vector(0xFFEA, 0x9000)
				.boot();
		emulator.bus.writeByte(0x0000, 0);
		PictureTest.color(emulator, 0, 0x001F);
		emulator.bus.writeByte(0x2100, 0x0F);
		return emulator;
	}

	@Test
	public void eachFrameIsOneVBlankAndOnlyRenderedFramesDraw() throws Exception {
		Emulator emulator = counting();
		emulator.runScanlines(false);
		// One NMI per frame; the undrawn frame leaves the buffer at 0.
		assertEquals(1, emulator.bus.wram[0]);
		assertEquals(0, emulator.screen.frameBuffer[0]);
		emulator.runScanlines(true);
		assertEquals(2, emulator.bus.wram[0]);
		assertEquals(0xFF0000, emulator.screen.frameBuffer[224 * 256]);
	}

	@Test
	public void threadRunsFramesInSlicesOfFiveAndKeepsCounts() throws Exception {
		Emulator emulator = counting();
		emulator.start();
		for (int i = 0; i < 500 && emulator.screen.fps == 0; i++) {
			Thread.sleep(10);
		}
		emulator.stop();
		// Waits at most five seconds so the counts below are final.
		emulator.thread.join(5000);

		int frames = emulator.screen.frameCount;
		assertTrue(emulator.screen.fps > 0);
		assertEquals(0, frames % 5);
		// The counter is one byte, so only the low 8 bits are compared: one NMI per frame.
		assertEquals(frames & 0xFF, emulator.bus.wram[0] & 0xFF);
	}

	@Test
	public void startingRightAfterStopKeepsOneThread() throws Exception {
		Emulator emulator = counting();
		emulator.start();
		// Waits, with no limit, until the thread has drawn a frame.
		while (emulator.screen.frameCount == 0) {
			Thread.sleep(1);
		}
		emulator.stop();
		emulator.start();
		int threads = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof EmulatorThread && ((EmulatorThread)thread).emulator == emulator && thread.isAlive()) {
				threads++;
			}
		}
		// Stops the thread before asserting, so a failure still ends it.
		emulator.stop();
		emulator.thread.join(5000);
		assertEquals(1, threads);
	}
}
