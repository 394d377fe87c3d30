package unnamed;

import java.io.File;
import java.io.FileOutputStream;

import org.microemu.app.Headless;

/**
 * Test helper: builds a small LoROM image whose code starts at 00:8000, puts it on the class path
 * where Bus.loadRom finds it, and boots an Emulator on it. The MIDP host (MicroEmulator, headless)
 * is started once, with the Application MIDlet waiting behind its start-up alert.
 */
public final class TestRom {
	public final byte[] image;
	private int position = 0;

	/** 32 KiB of LoROM that starts at 00:8000. */
	public TestRom() {
		this(0x8000, 0x7FC0, 0x20);
		vector(0xFFFC, 0x8000);
	}

	/** Title, map mode and a checksum pair whose XOR is 0xFFFF, at the given header offset. */
	public TestRom(int size, int offset, int mapMode) {
		image = new byte[size];
		System.arraycopy("TEST ROM".getBytes(), 0, image, offset, 8);
		image[offset + 0x15] = (byte)mapMode;
		image[offset + 0x1C] = (byte)0x34;
		image[offset + 0x1D] = (byte)0x12;
		image[offset + 0x1E] = (byte)0xCB;
		image[offset + 0x1F] = (byte)0xED;
	}

	/** Appends code bytes, starting at 00:8000. */
	public TestRom code(int... bytes) {
		position = put(position, bytes);
		return this;
	}

	/** Writes bytes at a bank-0 address from 0x8000 up. */
	public TestRom at(int address, int... bytes) {
		put(address - 0x8000, bytes);
		return this;
	}

	public TestRom vector(int address, int target) {
		return at(address, target & 0xFF, target >> 8);
	}

	private int put(int offset, int[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			image[offset++] = (byte)bytes[i];
		}
		return offset;
	}

	/** Writes the image, after a copier header of the given size, as a class-path resource. */
	public String install(String name, int copierHeader) throws Exception {
		File file = new File(new File(TestRom.class.getResource("/").toURI()), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[copierHeader]);
		out.write(image);
		out.close();
		return "/" + name;
	}

	/** A fresh Emulator, drawing on its own Screen, with this image loaded and reset. */
	public Emulator boot() throws Exception {
		return boot(install("test.smc", 0));
	}

	/** Joins an Emulator and a Screen as Application does, then loads the resource. */
	public static Emulator boot(String resource) {
		host();
		Emulator emulator = new Emulator();
		Screen screen = new Screen();
		emulator.setScreen(screen);
		screen.emulator = emulator;
		emulator.loadRom(resource);
		return emulator;
	}

	private static boolean hostStarted = false;

	public static synchronized void host() {
		if (!hostStarted) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "256", "225", "org.eltara.snes.gui.Application"});
			hostStarted = true;
		}
	}
}
