/*
 * Copies a LoROM image as 32 KiB chunks into the upper half of 64 KiB banks, each mirrored at
 * bank+0x80. Banks 0x70–0x7D and 0xF0–0xFF map to save RAM when the header gives it a size.
 */
package unnamed;

public final class LoRomMapper implements MemoryMap {
	public int sramSize = 0;

	private byte[][] banks = new byte[256][];
	private byte[] sram;

	public LoRomMapper() {
		super();
	}
	
	public final void write(int bank, int offset, int data) {
		if((sramSize > 0) && (((bank > 0x6F) && (bank < 0x7E)) || ((bank > 0xEF) && (bank < 0x100)))) {
			// The offset is masked without subtracting a base. With 2048 bytes, offset 0x0801 maps
			// to 1.
			sram[offset & (sramSize - 1)] = (byte)data;
		} else {
			System.out.println("[ERROR] Writing to LoROM address $" + Integer.toHexString(bank) + ":" + Integer.toHexString(offset) + " <- " + Integer.toHexString(data));
		}
	}

	public final int read(int bank, int offset) {
		if((sramSize > 0) && (((bank > 0x6F) && (bank < 0x7E)) || ((bank > 0xEF) && (bank < 0x100)))) {
			return 0xFF & sram[offset & (sramSize - 1)];
		} else {
			return 0xFF & banks[bank][offset];
		}
	}

	public final void loadRom(byte[] rom) {
		byte[] bank = new byte[0x10000];
		int bankNum = 0;
		int offset = 0;

		banks[0x80] = banks[0] = bank;

		for(int i = 0; i < rom.length; i++) {
			// Bank 1 holds image bytes 0x8000–0xFFFF at 0x8000 and up, and bytes 0x0000–0x7FFF
			// below that. Bank 0 holds its own chunk in both halves.
			banks[bankNum][offset + 0x8000] = rom[i];
			if(i >= 0x8000) banks[bankNum][offset] = rom[i - 0x8000];
			else banks[bankNum][offset] = rom[i];
			offset++;

			if(offset > 0x7FFF) {
				offset = 0;
				
				bankNum++;
				
				// Stops after 128 chunks, since banks 0x80 and above hold the mirrors.
				if(bankNum == 0x80) break;
				
				bank = new byte[0x10000];
				banks[(bankNum + 0x80)] = banks[bankNum] = bank;
			}
		}

		// The same header rule as HiROM applies: a byte of 3 gives 8192 bytes, and zero or
		// negative gives none.
		final byte sramSizeEnc = banks[0][0xFFD8];
		if(sramSizeEnc > 0) {
			sramSize = (1024 << sramSizeEnc);
			
			System.out.println("SRAM size: " + (sramSize / 128) + " Kbits");
			sram = new byte[sramSize];
		}
	}
}
