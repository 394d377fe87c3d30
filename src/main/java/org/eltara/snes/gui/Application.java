/*
 * Runs the emulator as a MIDP application. The constructor links one Screen and one Emulator to
 * each other, and startApp shows a warning alert that stays up until dismissed. Dismissing it
 * switches the display to the screen, adds Exit, and loads and starts the bundled ROM. Exit goes
 * through destroyApp, which stops emulation, blanks the screen and ends the MIDlet.
 */
package org.eltara.snes.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Emulator;
import unnamed.Screen;

public class Application extends MIDlet implements CommandListener {

	private static final Command exitCommand = new Command("Exit", Command.EXIT, 0);
	/**
	 * True only after loadRom succeeded; it is cleared again when emulation stops.
	 */
	private boolean gameLoaded = false;

	public Emulator emulator;
	public Screen screen;

	private Alert alert = new Alert(null, "SNES emulator for J2ME, core testing version\n\n\n\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!\n\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u0441\u0430\u0439\u0442\u0430 www.emu-mobi.com \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e \u0432\u0441\u044f\u0447\u0435\u0441\u043a\u0438 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\u043f\u0440\u043e\u0434\u0443\u043a\u0442\u044b Northgate Studio, \u0432 \u0442\u043e\u043c \u0447\u0438\u0441\u043b\u0435 \u0438 \u0434\u0430\u043d\u043d\u044b\u0439 \u044d\u043c\u0443\u043b\u044f\u0442\u043e\u0440!\n\n\n(c) Northgate Studio 2008", null, AlertType.WARNING);

	public Application() {
		this.screen = new Screen();

		this.emulator = new Emulator();
		this.emulator.setScreen(this.screen);

		// The screen needs this back-reference to forward key events to the emulator, so it must
		// be set before the screen is shown.
		this.screen.emulator = this.emulator;
	}

	private void loadGame() {
		// Any running emulation is halted before loading; the emulator is started only when the
		// ROM resource loaded successfully, otherwise nothing is started.
		if (this.emulator.running) {
			this.emulator.halt();
		}
		gameLoaded = this.emulator.loadRom("/game.smc");
		if (gameLoaded) {
			this.emulator.start();
		}
	}

	private void stopEmulation() {
		// Does nothing unless the emulator reports running; otherwise it blanks the frame buffer
		// and repaints at once, so no stale frame remains.
		if (this.emulator.running) {
			this.emulator.stop();
			gameLoaded = false;

			screen.clearFrame();
			screen.refresh();
		}
	}

	public void startApp() {
		// The alert stays up until dismissed, and only that dismissal starts the game.
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(this);
		Display.getDisplay(this).setCurrent(alert);
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		stopEmulation();
		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s) {
		// Two sources reach here: the start-up alert, and after dismissal the screen with its Exit
		// command.
		if (s == alert) {
			if (c == Alert.DISMISS_COMMAND) {
				Display.getDisplay(this).setCurrent(screen);
				screen.addCommand(exitCommand);
				screen.setCommandListener(this);

				loadGame();
			}
		}
		else {
			if (c == exitCommand) {
				destroyApp(false);
			}
		}
	}
}
