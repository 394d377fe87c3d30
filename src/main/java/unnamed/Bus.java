package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Bus {
	/**
	 * 128 KiB of WRAM. The first 8 KiB also appears at offsets below 0x2000 in banks 00-3F and
	 * 80-BF.
	 */
	public byte[] wram = new byte[0x20000];
	public MemoryMap cart = null;
	public Ppu ppu;
	public DmaController dma = new DmaController(this);

	public Bus(Ppu ppu) {
		super();

		this.ppu = ppu;

		reset();
	}

	public final void reset() {
		dma.reset();

		for(int i = 0; i < wram.length; i++)
			wram[i] = 0x55;
	}

	public final boolean loadRom(String romName) {
		boolean result = false;
		InputStream istream = null;
		int size = 0;

		try {
			istream = getClass().getResourceAsStream(romName);

			size = istream.available();
			// A size that is not a multiple of 32 KiB is taken to mean a 512-byte header, which is
			// skipped. For example, 0x80200 bytes become 0x80000.
			if((size & 0x00007fff) != 0) {
				istream.skip(512L);
				size -= 512;
				System.out.println("Skip");
			}

			System.out.println("Romsize: " + (size >> 10) + "k");

			final byte[] rom = new byte[size];
			// One read may return only part of a resource packed in a jar; readFully reads on.
			new DataInputStream(istream).readFully(rom);

			istream.close();

			// Detection reads up to 0x7FDF, so images shorter than 32 KiB throw and loadRom
			// returns false.
			final boolean isLoROM = isLoRom(rom);
			System.out.println(isLoROM?"LoROM":"HiROM");

			cart = isLoROM?new LoRomMapper():new HiRomMapper();
			cart.loadRom(rom);

			// The header byte at 00:FFD9 selects ppu.palRegion: 0 if it is below 2,
			// otherwise 1.
			if(cart.read(0, 0xFFD9) < 0x02) {
				ppu.palRegion = 0;
			} else {
				ppu.palRegion = 1;
			}
			result = true;
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Error loading ROM " + romName + " : ");
			System.out.println(e.getMessage());
		}

		return result;
	}

	/**
	 * Detect whether the ROM is LoROM or HiROM
	 *
	 * @param rom byte array containing the rom data
	 *
	 * @return boolean, true if LoROM
	 */
	private boolean isLoRom(byte[] rom) {
		// Scores both header locations. Each gets a point for a checksum pair whose XOR is 0xFFFF,
		// a printable title, and a map-mode low nibble (0 for LoROM, 1 for HiROM). Ties, and
		// images of 64 KiB or less, count as LoROM.
		int loROM, hiROM, checksum, checksum_c;

		loROM = hiROM = 0;

		checksum = ((0xFF & rom[0x7FDD]) << 8) | (0xFF & rom[0x7FDC]);
		checksum_c = ((0xFF & rom[0x7FDF]) << 8) | (0xFF & rom[0x7FDE]);
		// For example, checksum 0x1234 with complement 0xEDCB gives 0xFFFF.
		if((checksum ^ checksum_c) == 0xFFFF)
			loROM++;

		if(isPrintableAt(rom, 0x7FC0)) loROM++;
		System.out.println(Integer.toHexString(checksum) + " " + Integer.toHexString(checksum_c) + " lorom: " + loROM);

		if((rom[0x7FD5] & 0x0F) == 0) loROM++;
		System.out.println(" lorom: " + loROM);

		// HiROM header can only be checked on images larger than 64k
		if(rom.length > 0x00FFFF) {
			checksum = ((0xFF & rom[0x00FFDD]) << 8) | (0xFF & rom[0x00FFDC]);
			checksum_c = ((0xFF & rom[0x00FFDF]) << 8) | (0xFF & rom[0x00FFDE]);
			if((checksum ^ checksum_c) == 0xFFFF)
				hiROM++;

			System.out.println(Integer.toHexString(checksum) + " " + Integer.toHexString(checksum_c) + " hirom: " + hiROM);

			if((rom[0x00FFD5] & 0x0F) == 0x01) hiROM++;
			System.out.println(" hirom: " + hiROM);

			if(isPrintableAt(rom, 0x00FFC0)) hiROM++;
		}

		return(loROM >= hiROM);
	}

	/**
	 * Check if bytes at an offset within an array are printable
	 * @param rom byte array
	 * @param offset offset to check for
	 * @return true if the six bytes given are printable
	 */
	private static boolean isPrintableAt(byte[] rom, int offset) {
		// Only the first six bytes are tested, and each must lie in 0x20-0x7D inclusive.
		for (int i = 0; i < 6; i++)
			if (((0xFF & rom[offset+i]) < 0x20) || ((0xFF & rom[offset+i]) > 0x7D)) return false;
		return true;
	}

	/**
	 * Retrieves a byte from the cart/wram/apu etc
	 * @param bank memory bank/page
	 * @param offset offset of the memory inside bank
	 * @return the byte read
	 */
	public final int readByteBank(int bank, int offset) {
		// Masking with 0x7F makes banks 80-BF decode like 00-3F.
		if((bank & 0x7F) < 0x40) {
			if(offset < 0x2000) {
				// WRAM, first 8k
				return 0xFF & wram[offset];
			} else if(offset < 0x6000) {
				// IO regs
				if((offset == 0x420B) || (offset == 0x420C) || ((offset & 0xFF00) == 0x4300)) {
					return dma.readRegister(offset);
				} else {
					return ppu.readRegister(offset);
				}
			} else {
				return cart.read(bank, offset);
			}
		} else if((bank == 0x7E) || (bank == 0x7F)) {
			// Bank 7E maps to wram[offset] and bank 7F to wram[0x10000 + offset].
			return 0xFF & wram[offset - 0x7E0000 + (bank << 16)];
		} else {
			return cart.read(bank, offset);
		}
	}

	/**
	 * Write a byte to the cart/wram/apu etc
	 * @param bank	page number of operation
	 * @param offset offset inside page
	 */
	public final void writeByteBank(int bank, int offset, int data) {
		if((bank & 0x7F) < 0x40) {
			if(offset < 0x2000) {
				// WRAM, first 8k
				wram[offset] = (byte)data;
			} else if(offset < 0x6000) {
				// IO regs
				if((offset == 0x420B) || (offset == 0x420C) || ((offset & 0xFF00) == 0x4300)) {
					dma.writeRegister(offset, data);
				} else {
					ppu.writeRegister(offset, data);
				}
			} else {
				cart.write(bank, offset, data);
			}
		} else if((bank == 0x7E) || (bank == 0x7F)) {
			wram[offset - 0x7E0000 + (bank << 16)] = (byte)data;
		} else {
			cart.write(bank, offset, data);
		}
	}

	/**
	 * Little-endian: the low byte is written at offset and the high byte at offset + 1, in the
	 * same bank.
	 */
	public final void writeWordBank(int bank, int offset, int value) {
		writeByteBank(bank, offset, value & 0xFF);
		writeByteBank(bank, offset + 1, value >> 8);
	}

	public final int readWordBank(int bank, int offset) {
		return readByteBank(bank, offset) | (readByteBank(bank, offset + 1) << 8);
	}

	public final int readLongBank(int bank, int offset) {
		return	readByteBank(bank, offset) |
			(readByteBank(bank, offset + 1) << 8) |
			(readByteBank(bank, offset + 2) << 16);
	}

	/**
	 * Read 16bit address of reset routine
	 * @return 16bit address
	 */
	public final int resetVector() {
		return readWordBank(0, 0xFFFC);
	}

	/**
	 * All native vectors are read from bank 0 of the cartridge region.
	 */
	public final int nativeNmiVector() {
		return readWordBank(0, 0xFFEA);
	}

	public final int nativeIrqVector() {
		return readWordBank(0, 0xFFEE);
	}

	public final int nativeBrkVector() {
		return readWordBank(0, 0xFFE6);
	}

	public final int nativeCopVector() {
		return readWordBank(0, 0xFFE4);
	}

	public final int readByte(int address) {
		// address >> 16 gives the bank, and the char cast keeps the low 16 bits as the offset.
		return readByteBank(address >> 16, (char)address);
	}

	public final void writeByte(int address, int data) {
		writeByteBank(address >> 16, (char)address, data);
	}

	public final int readWord(int address) {
		// address + 1 may carry into the next bank. For example, 0x00FFFF reads its high byte from
		// 01:0000.
		return readByte(address) | (readByte(address + 1) << 8);
	}

	public final void writeWord(int address, int data) {
		writeByte(address, data & 0xFF);
		writeByte(address + 1, data >> 8);
	}
}
