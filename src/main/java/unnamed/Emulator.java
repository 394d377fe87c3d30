package unnamed;

/**
 * SNES machine: wires the PPU, bus, CPU and APU ports together and runs frames.
 */
public final class Emulator {
	public boolean running = false;
	public Ppu ppu = null;
	public Bus bus = null;
	public Cpu65816 cpu = null;
	public Screen screen = null;
	public ApuPorts apuPorts = null;
	public EmulatorThread thread = null;

	/**
	 * Runs after every ROM load, even a failed one.
	 */
	private void reset() {
		cpu.reset();
		ppu.reset();
		bus.reset();
	}

	public Emulator() {
		super();

		ppu = new Ppu();
		bus = new Bus(ppu);
		cpu = new Cpu65816(bus);
		apuPorts = new ApuPorts(cpu);

		ppu.apuPorts = apuPorts;
		ppu.bus = bus;
	}

	public final void runScanlines(boolean render) {
		// 262 lines per frame. Lines 0-224 can be drawn, VBlank starts at 224 and the flag is
		// cleared after the loop.
		for(int scanline = 0; scanline < 262; scanline++) {
			ppu.scanline = scanline;

			cpu.execute(100);

			// The HBlank flag is set only while the 20-unit run executes. Reads during
			// the first 100 units never see it.
			ppu.setHBlank();

			cpu.execute(20);

			ppu.clearHBlank();

			if(ppu.isIrqPending()) {
				cpu.requestIrq();
			}

			bus.dma.updateHdma(scanline);

			// Render visible scanlines only
			if((scanline < 225) && render) {
				// With the display on the full row is drawn. In forced blank only the backdrop is
				// filled.
				if(ppu.displayEnabled == true) {
					ppu.renderScanline(scanline);
				} else {
					ppu.fillBackdropRow(scanline);
				}
			}

			if(scanline == 224) { // VBLANK start
				ppu.setVBlank();
				if(render) screen.refresh();
				if(ppu.nmiEnabled) cpu.requestNmi();
			} else if(scanline == 227) {	// joypad read done

				ppu.clearJoypadBusy();
			}
		}

		// Frame end
		ppu.clearVBlank();
	}

	public final boolean loadRom(String romFile) {
		boolean result = bus.loadRom(romFile);
		reset();
		return result;
	}

	/**
	 * Creates a new thread unless the last one still runs. stop and halt only clear running, which
	 * the thread checks between batches, so a thread stopped just before carries on.
	 */
	public final synchronized void start() {
		running = true;
		if (thread == null || !thread.isAlive()) {
			thread = new EmulatorThread(this);
			thread.start();
		}
	}

	public final synchronized void stop() {
		running = false;
	}

	public final synchronized void halt() {
		running = false;
	}

	public final void setScreen(Screen screen) {
		this.screen = screen;
		ppu.setFramebuffer(screen);
	}
}
