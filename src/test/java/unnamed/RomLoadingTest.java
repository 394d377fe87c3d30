/*
 * Loads images through Bus.loadRom and checks the mapping chosen: LoROM behind a copier header,
 * HiROM found by its header at 0xFFC0, a large image read from a jar entry, and a missing
 * resource.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class RomLoadingTest {

	@Test
	public void loRomWithCopierHeaderMapsBanksAndSram() throws Exception {
		TestRom rom = new TestRom().at(0x8000, 0xA5).at(0xFFD8, 0x01).at(0xFFD9, 0x02);
		// The 512-byte header is skipped: reset lands at 0x8000, and 80:8000 reads image byte 0,
		// 0xA5.
		Emulator emulator = TestRom.boot(rom.install("copier.smc", 512));
		Bus bus = emulator.bus;

		assertTrue(bus.cart instanceof LoRomMapper);
		assertEquals(0x8000, emulator.cpu.programCounter);
		assertEquals(0xA5, bus.readByte(0x808000));
		// 2 KiB of SRAM, mirrored through banks 70-7D.
		bus.writeByte(0x700001, 0x3C);
		// 0x700001 and 0x700801 lie 2048 bytes apart, so these reads show the 2 KiB wrapping.
		assertEquals(0x3C, bus.readByte(0x700801));
		assertEquals(0x3C, bus.readByte(0xF00001));
		assertEquals(0x10, bus.readByte(0x213F));
	}

	@Test
	public void hiRomIsToldApartByItsHeader() throws Exception {
		TestRom rom = new TestRom(0x20000, 0xFFC0, 0x21);
		rom.image[0xFFD8] = 0x03;
		// Offset 0x10000 starts the second 64 KiB, read at 41:0000 and C1:0000.
		rom.image[0x10000] = 0x5A;
		Emulator emulator = TestRom.boot(rom.install("hirom.smc", 0));
		Bus bus = emulator.bus;

		assertTrue(bus.cart instanceof HiRomMapper);
		assertEquals(0x5A, bus.readByte(0x410000));
		assertEquals(0x5A, bus.readByte(0xC10000));
		assertEquals(0x00, bus.readByte(0x213F));
		// 8 KiB of SRAM at 6000-7FFF in banks 20-3F.
		bus.writeByte(0x206000, 0x77);
		assertEquals(0x77, bus.readByte(0xA06000));
		assertEquals(0x77, bus.readByte(0x3F6000));
	}

	/** A jar's compressed resource may come in more than one read. */
	@Test
	public void romPackedInAJarIsReadWhole() throws Exception {
		TestRom rom = new TestRom(0x80000, 0x7FC0, 0x20);
		byte[] noise = new byte[0x78000];
		new Random(1).nextBytes(noise);
		System.arraycopy(noise, 0, rom.image, 0x8000, noise.length);
		// LoROM offset 0x7FFFF is bank 0x7FFFF / 0x8000 = 0x0F at 0x8000 + 0x7FFF = 0xFFFF, hence
		// 0x0FFFFF.
		rom.image[0x7FFFF] = 0x5A;
		File jar = File.createTempFile("rom", ".jar");
		jar.deleteOnExit();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("game.smc"));
		out.write(rom.image);
		out.close();

		// Bus and Ppu from a loader that finds game.smc in the jar.
		URL classes = Bus.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, resources come only from the jar and the class directory. The loaded
		// types differ from the test's own, so they are called by reflection.
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), classes}, null);
		Class<?> ppu = loader.loadClass("unnamed.Ppu"), bus = loader.loadClass("unnamed.Bus");
		Object loaded = bus.getConstructor(ppu).newInstance(ppu.newInstance());
		assertEquals(true, bus.getMethod("loadRom", String.class).invoke(loaded, "/game.smc"));
		assertEquals(0x5A, bus.getMethod("readByte", int.class).invoke(loaded, 0x0FFFFF));
	}

	@Test
	public void missingRomIsReportedAsNotLoaded() {
		TestRom.host();
		assertFalse(new Emulator().bus.loadRom("/missing.smc"));
	}
}
