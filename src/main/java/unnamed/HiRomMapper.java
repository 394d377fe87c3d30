/*
 * Copies a HiROM image into 64 KiB banks, each mirrored at four bank numbers, and adds save RAM
 * sized from a header byte.
 */
package unnamed;

public final class HiRomMapper implements MemoryMap {
	public int sramSize = 0;

	private byte[][] banks = new byte[256][];
	private byte[] sram;

	public HiRomMapper() {
		super();
	}
	
	public final void write(int bank, int offset, int data) {
		// The save RAM window is offsets below 0x8000 in banks 0x20–0x3F and 0xA0–0xBF. With 2048
		// bytes, offset 0x6801 gives 0x0801 & 0x7FF = 1.
		if((sramSize > 0) && (offset < 0x8000) && (((bank > 0x1F) && (bank < 0x40)) || ((bank > 0x9F) && (bank < 0xC0)))) {
			sram[(offset - 0x6000) & (sramSize - 1)] = (byte)data;
		} else {
			System.out.println("[ERROR] Writing to HiROM address $" + Integer.toHexString(bank) + ":" + Integer.toHexString(offset) + " <- " + Integer.toHexString(data));
		}
	}

	public final int read(int bank, int offset) {
		if((offset < 0x8000) && (((bank > 0x1F) && (bank < 0x40)) || ((bank > 0x9F) && (bank < 0xC0)))) {
			if(sramSize > 0) {
				return 0xFF & sram[(offset - 0x6000) & (sramSize - 1)];
			} else {
				// Without save RAM, the window reads as 0.
				return 0;
			}
		} else {
			return 0xFF & banks[bank][offset];
		}
	}

	public final void loadRom(byte[] rom) {
		byte[] bank = new byte[0x10000];

		banks[0x80] = banks[0x40] = banks[0xC0] = banks[0] = bank;
		
		int bankNum = 0;
		int offset = 0;

		for(int i = 0; i < rom.length;) {
			if(offset > 0xFFFF) {
				offset = 0;
				
				bankNum++;
				
				bank = new byte[0x10000];
				// Chunk n is placed at banks n, 0x40+n, 0x80+n and 0xC0+n.
				banks[0x80 + bankNum] = banks[0x40 + bankNum] = banks[0xC0 + bankNum] = banks[bankNum] = bank;
			}
			
			bank[offset++] = rom[i++];
		}

		// A byte of 3 gives 1024 << 3 = 8192 bytes (64 Kbits); zero or negative means no save RAM.
		byte sramSizeEnc = banks[0][0xFFD8];
		if(sramSizeEnc > 0) {
			sramSize = (1024 << sramSizeEnc);

			System.out.println("SRAM size: " + (sramSize / 128) + "Kbits");
			sram = new byte[sramSize];
		}
	}
}
