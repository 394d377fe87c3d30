/*
 * Runs frames on its own thread while emulator.running is true. It renders one frame after each
 * sliceCount unrendered ones and refreshes the screen's fps every 60 frames.
 */
package unnamed;

public final class EmulatorThread extends Thread {

	public Emulator emulator = null;

	/**
	 * Number of frames run without rendering before each rendered frame
	 */
	public int sliceCount = 4;

	public EmulatorThread(Emulator emulator) {
		super();
		this.emulator = emulator;
	}

	public final void run() {
		int elapsedTime;
		long fpsClockStart;
		int frameCnt = 0;

		fpsClockStart = System.currentTimeMillis();

		while(emulator.running) {
			// With sliceCount 4, each batch runs five frames, drawing only the last. running is
			// checked once per batch.
			for(int frameSlice = sliceCount; frameSlice >= 0; frameSlice--) {
				emulator.runScanlines((frameSlice == 0));

				emulator.screen.frameCount++;

				//// FPS calculation
				if(++frameCnt == 60) {
					elapsedTime = (int)(System.currentTimeMillis() - fpsClockStart);
					fpsClockStart = System.currentTimeMillis();
					// For example, 60 frames in 1200 ms give 60000 / 1200 = 50.
					emulator.screen.fps = 60000 / elapsedTime;
					frameCnt = 0;
				}
			}
		}
	}
}
