/*
 * Runs the Application MIDlet under the headless MIDP host. A start-up alert waits while the
 * emulator is stopped. Dismissing the alert runs game.smc until frames arrive, and the exit
 * command stops the emulator and removes the MIDlet's context.
 */
package org.eltara.snes.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.TestRom;

public class ApplicationTest {

	@Test
	public void dismissingTheAlertRunsGameSmcUntilExit() throws Exception {
		// A red backdrop, shown once 0x2100 ends forced blank.
		new TestRom().code(
				0xA9, 0x00, 0x8D, 0x21, 0x21,   // LDA #0; STA $2121
				0xA9, 0x1F, 0x8D, 0x22, 0x21,   // LDA #$1F; STA $2122
				0xA9, 0x00, 0x8D, 0x22, 0x21,   // LDA #0; STA $2122
				0xA9, 0x0F, 0x8D, 0x00, 0x21,   // LDA #$0F; STA $2100
				0x80, 0xFE).install("game.smc", 0);
		TestRom.host();
		Application application = (Application)MIDletBridge.getCurrentMIDlet();
		Displayable alert = Display.getDisplay(application).getCurrent();
		// Polls up to 500 × 10 ms, about five seconds, for the first displayable.
		for (int i = 0; i < 500 && alert == null; i++) {
			Thread.sleep(10);
			alert = Display.getDisplay(application).getCurrent();
		}
		assertTrue(alert instanceof Alert);
		assertFalse(application.emulator.running);
		assertNotNull(MIDletBridge.getMIDletContext(application));

		application.commandAction(Alert.DISMISS_COMMAND, alert);
		for (int i = 0; i < 500 && application.screen.fps == 0; i++) {
			Thread.sleep(10);
		}
		assertTrue(application.emulator.running);
		assertTrue(application.screen.fps > 0);
		// Pixel 0 must be the red backdrop.
		assertEquals(0xFF0000, application.screen.frameBuffer[0]);

		// get(null) below shows exitCommand is a static field.
		Field exit = Application.class.getDeclaredField("exitCommand");
		exit.setAccessible(true);
		application.commandAction((Command)exit.get(null), application.screen);
		assertFalse(application.emulator.running);
		// Two samples 200 ms apart must match, so no frame is drawn after exit.
		Thread.sleep(200);
		int frames = application.screen.frameCount;
		Thread.sleep(200);
		assertEquals(frames, application.screen.frameCount);
		assertNull(MIDletBridge.getMIDletContext(application));
	}
}
