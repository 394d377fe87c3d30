/*
 * Displays a 256x225 frame buffer of RGB ints and feeds keypad input to the emulator. Other code
 * fills frameBuffer and the counters, then calls refresh to repaint synchronously. paint draws the
 * buffer at the top-left and overlays fps and the frame count in white. Each keypad press or
 * release maps to a matching method on emulator.ppu, so emulator must be set before key events
 * arrive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Screen extends Canvas {

	/**
	 * Row-major with 256 pixels per row, so pixel (x, y) is at y * 256 + x; alpha is ignored when
	 * drawn.
	 */
	public int[] frameBuffer;
	public int fps = 0;
	public int frameCount = 0;

	public Emulator emulator;

	public Screen() {
		frameBuffer = new int[256*225];
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		g.drawRGB(frameBuffer, 0, 256, 0, 0, 256, 225, false);
		g.setColor(0xFFFFFF);
		g.drawString(fps + " FPS - " + frameCount + " FRAMES", 1, 1, 0);
	}

	public final void refresh() {
		this.repaint();
		// serviceRepaints blocks until the pending paint has run, so the buffer is on screen when
		// this returns.
		this.serviceRepaints();
	}

	public final void clearFrame() {
		for (int i = 0; i < frameBuffer.length; ++i) {
			frameBuffer[i] = 0;
		}
	}

	public final void keyPressed(int key) {
		// Keys other than the twelve handled here are ignored.
		switch(key) {
			case KEY_NUM0:
				emulator.ppu.pressKey0();
				break;

			case KEY_NUM1:
				emulator.ppu.pressKey1();
				break;

			case KEY_NUM2:
				emulator.ppu.pressKey2();
				break;

			case KEY_NUM3:
				emulator.ppu.pressKey3();
				break;

			case KEY_NUM4:
				emulator.ppu.pressKey4();
				break;

			case KEY_NUM5:
				emulator.ppu.pressKey5();
				break;

			case KEY_NUM6:
				emulator.ppu.pressKey6();
				break;

			case KEY_NUM7:
				emulator.ppu.pressKey7();
				break;

			case KEY_NUM8:
				emulator.ppu.pressKey8();
				break;

			case KEY_NUM9:
				emulator.ppu.pressKey9();
				break;

			case KEY_STAR:
				emulator.ppu.pressStar();
				break;

			case KEY_POUND:
				emulator.ppu.pressPound();
				break;
		}
	}

	public final void keyReleased(int key) {
		switch(key) {
			case KEY_NUM0:
				emulator.ppu.releaseKey0();
				break;

			case KEY_NUM1:
				emulator.ppu.releaseKey1();
				break;

			case KEY_NUM2:
				emulator.ppu.releaseKey2();
				break;

			case KEY_NUM3:
				emulator.ppu.releaseKey3();
				break;

			case KEY_NUM4:
				emulator.ppu.releaseKey4();
				break;

			case KEY_NUM5:
				emulator.ppu.releaseKey5();
				break;

			case KEY_NUM6:
				emulator.ppu.releaseKey6();
				break;

			case KEY_NUM7:
				emulator.ppu.releaseKey7();
				break;

			case KEY_NUM8:
				emulator.ppu.releaseKey8();
				break;

			case KEY_NUM9:
				emulator.ppu.releaseKey9();
				break;

			case KEY_STAR:
				emulator.ppu.releaseStar();
				break;

			case KEY_POUND:
				emulator.ppu.releasePound();
				break;
		}
	}
}
