/*
 * Emulates eight DMA channels, each with its own register set, plus per-scanline HDMA. Register
 * accesses pick the channel from bits 4-7 of the address and the register from bits 0-3. Writing
 * the start register (low nibble 0x0b) copies data at once through runDma for each set bit.
 * Writing 0x0c arms HDMA channels, which updateHdma then services once per scanline by walking
 * each channel's table in memory. Every copy goes through the shared Bus, and updateHdma records
 * the current scanline so later register writes can schedule relative to it.
 */
package unnamed;

public final class DmaController {
	/**
	 * Per-channel state indexed by channel 0-7; tableAddress and indirectAddress advance while
	 * HDMA walks a table.
	 */
	private int[] indirectAddress = new int[8];
	private int[] indirectBank = new int[8];
	private int[] tableAddress = new int[8];
	private boolean hdmaEnabled;
	private boolean[] hdmaActive = new boolean[8];
	private int[] lineCounter = new int[8];
	private int[] control = new int[8];
	private int[] destinationPort = new int[8];
	private int[] sourceAddress = new int[8];
	private int[] destinationBank = new int[8];
	private int[] sourceBank = new int[8];
	/**
	 * Last channel decoded by readRegister or writeRegister; runDma and updateHdma take their
	 * channel as an argument instead.
	 */
	private int channel;
	private int[] byteCount = new int[8];
	private int[] repeatCount = new int[8];
	
	/**
	 * Scanline last passed to updateHdma; register writes to 0x0a and 0x0c schedule relative to
	 * it.
	 */
	private int scanline = 0;
	
	public Bus bus;
	
	public DmaController(Bus bus) {
		this.bus = bus;
	}
	
	public final void reset() {
		hdmaEnabled = false;
		for (int i = 0; i < 8; i++) {
			indirectBank[i] = 0;
			tableAddress[i] = 0;
			hdmaActive[i] = false;
			lineCounter[i] = 0;
			control[i] = 0;
			destinationPort[i] = 0;
			sourceAddress[i] = 0;
			destinationBank[i] = 0;
			sourceBank[i] = 0;
			byteCount[i] = 0;
			repeatCount[i] = 0;
			indirectAddress[i] = 0;
		}
	}
	
	public final int readRegister(int addr) {
		int value = 0;
		
		// Addresses with channel 8-15 skip the switch and read 0.
		channel = (addr & 0xf0) >> 4;
		
		if (channel < 8) {
			switch (addr & 0x0f) {
				case 0x01:
					// The stored port is 0x2100 plus the written byte, so its low byte returns
					// that byte: 0x2118 reads back 0x18.
					value = destinationPort[channel] & 0xff;
					break;
				case 0x02:
					value = sourceAddress[channel] & 0xff;
					break;
				case 0x03:
					value = (sourceAddress[channel] & 0xff00) >> 8;
					break;
				case 0x04:
					value = sourceBank[channel];
					break;
				case 0x05:
					value = byteCount[channel] & 0xff;
					break;
				case 0x06:
					value = (byteCount[channel] & 0xff00) >> 8;
					break;
				case 0x07:
					value = indirectBank[channel];
					break;
				// Unmapped registers log the access and return 0.
				default:
					System.out.println("[DMA] Read " + Integer.toHexString(value) + " from " + Integer.toHexString(addr));
					break;
			}
		}
		
		return value;
	}
	
	public final int writeRegister(int addr, int value) {
		channel = (addr & 0xf0) >> 4;
		
		if (channel < 8) {
			switch (addr & 0x0f) {
				case 0x00:
					control[channel] = value;
					break;
				case 0x01:
					// The written byte is an offset into the 0x21xx register page, so 0x18 becomes
					// port 0x2118.
					destinationPort[channel] = 0x2100 + value;
					break;
				case 0x02:
					// Low and high halves of 16-bit fields are written separately, and each write
					// keeps the other half.
					sourceAddress[channel] &= 0xff00;
					sourceAddress[channel] |= value;
					break;
				case 0x03:
					sourceAddress[channel] &= 0x00ff;
					sourceAddress[channel] |= value << 8;
					break;
				case 0x04:
					sourceBank[channel] = value;
					// Writing the source bank also resets the destination bank, so forward
					// transfers write to ports in bank 0.
					destinationBank[channel] = 0;
					break;
				case 0x05:
					byteCount[channel] &= 0xff00;
					byteCount[channel] |= value;
					break;
				case 0x06:
					byteCount[channel] &= 0x00ff;
					byteCount[channel] |= value << 8;
					break;
				case 0x07:
					indirectBank[channel] = value;
					break;
				case 0x08:
					tableAddress[channel] &= 0xff00;
					tableAddress[channel] |= value;
					break;
				case 0x09:
					tableAddress[channel] &= 0x00ff;
					tableAddress[channel] |= value << 8;
					break;
				case 0x0a:
					lineCounter[channel] = scanline + value;
					break;
				case 0x0b:
					// Each set bit runs that channel's transfer to completion before the next,
					// lowest bit first.
					if ((value & 0x01) == 1) {
						runDma(0);
					}
					if ((value & 0x02) == 2) {
						runDma(1);
					}
					if ((value & 0x04) == 4) {
						runDma(2);
					}
					if ((value & 0x08) == 8) {
						runDma(3);
					}
					if ((value & 0x10) == 16) {
						runDma(4);
					}
					if ((value & 0x20) == 32) {
						runDma(5);
					}
					if ((value & 0x40) == 64) {
						runDma(6);
					}
					if ((value & 0x80) == 128) {
						runDma(7);
					}
					break;
				case 0x0c:
					if (value != 0) {
						hdmaEnabled = true;
					}
					else {
						hdmaEnabled = false;
					}
					// Each armed channel restarts its table at the source address and reads its
					// first entry on the next scanline.
					for (int i = 0; i < 8; i++) {
						hdmaActive[i] = ((value & (1 << i)) == (1 << i));
						if (hdmaActive[i]) {
							lineCounter[i] = scanline + 1;
							repeatCount[i] = 0;
							tableAddress[i] = sourceAddress[i] & 0xffff;
						}
					}
					break;
				default:
					System.out.println("[DMA] Write " + Integer.toHexString(value) + " to " + Integer.toHexString(addr));
					break;
			}
		}
		
		// Returns -1 for every write.
		return -1;
	}
	

	private void runDma(int chan) {
		// Bit 7 reverses direction by swapping addresses and banks, so the loops below always read
		// from source and write to destination; the swap is undone afterwards.
		if ((control[chan] & 0x80) == 0x80) {
			int temp = destinationPort[chan];
			destinationPort[chan] = sourceAddress[chan];
			sourceAddress[chan] = temp;
			
			destinationBank[chan] = sourceBank[chan];
			sourceBank[chan] = 0;
		}
		
		int i = 0;
		
		int incrementAmount = 1;
		
		// Bit 3 keeps the memory address fixed; otherwise bit 4 makes it count down, and if
		// neither is set it counts up.
		if ((control[chan] & 0x08) == 0x08) {
			incrementAmount = 0;
		}
		else if ((control[chan] & 0x10) == 0x10) {
			incrementAmount = -1;
		}
		
		// If byte count is 0, DMA transfer 64KiB
		if (byteCount[chan] == 0) {
			byteCount[chan] = 65536;
		}
		
		// Modes 0 and 2 copy single bytes and mode 1 alternates port and port+1. Other modes only
		// log, yet the count is still cleared afterwards.
		switch (control[chan] & 0x07) {
			case 0x00:
			case 0x02:
				// One byte at a time, only incrementing one address, and transferring to
				// the same address
				while (i < byteCount[chan]) {
					int data = bus.readByteBank(sourceBank[chan], sourceAddress[chan] & 0xffff);
					
					bus.writeByteBank(destinationBank[chan], destinationPort[chan] & 0xffff, data);
					// The port address never moves; only the memory address steps, and after a
					// reversing swap that is destinationPort.
					if ((control[chan] & 0x80) == 0x80) {
						destinationPort[chan] += incrementAmount;
					}
					else {
						sourceAddress[chan] += incrementAmount;
					}
					i++;
				}
				
				break;
			case 0x01:
				// Two registers, one byte each
				while (i < byteCount[chan]) {
					// Start with addressL
					int data = bus.readByteBank(sourceBank[chan], sourceAddress[chan] & 0xffff);
					
					bus.writeByteBank(destinationBank[chan], destinationPort[chan] & 0xffff, data);
					if ((control[chan] & 0x80) == 0x80) {
						destinationPort[chan] += incrementAmount;
					}
					else {
						sourceAddress[chan] += incrementAmount;
					}
					
					// Val B, through port + 1, which is the source side when reversed
					final int reversed = (control[chan] & 0x80) >> 7;
					// reversed is 1 or 0 and moves the +1 onto whichever side holds the port.
					data = bus.readByteBank(sourceBank[chan], (sourceAddress[chan] + reversed) & 0xffff);
					
					bus.writeByteBank(destinationBank[chan], (destinationPort[chan] + 1 - reversed) & 0xffff, data);
					if ((control[chan] & 0x80) == 0x80) {
						destinationPort[chan] += incrementAmount;
					}
					else {
						sourceAddress[chan] += incrementAmount;
					}
					
					// Counts two bytes per pass, so an odd count rounds up: a count of 3 copies 4
					// bytes. Forward example with port 0x2118 and memory 0x1000: 0x1000 goes to
					// 0x2118 and 0x1001 to 0x2119.
					i += 2;
				}
				
				break;
			default:
				System.out.println("DMA Transfer not implemented.");
				break;
		}
		
		// Zero byte count register
		byteCount[chan] = 0;
		
		// If DMA direction is set, swap sourceAddress and destinationPort and swap back banks
		if ((control[chan] & 0x80) == 0x80) {
			int temp = destinationPort[chan];
			destinationPort[chan] = sourceAddress[chan];
			sourceAddress[chan] = temp;
			
			sourceBank[chan] = destinationBank[chan];
			destinationBank[chan] = 0;
		}
	}
	
	// Runs the active HDMA channels for the given scanline
	public final void updateHdma(int scanline) {
		this.scanline = scanline;
		if (hdmaEnabled) {
			for (int i = 0; i < 8; i++) {
				// If active, check line counter
				if (hdmaActive[i]) {
					if (scanline == 0) {
						// Reset the channel at the start of the frame
						lineCounter[i] = 0;
						tableAddress[i] = sourceAddress[i] & 0xffff;
						repeatCount[i] = 0;
					}
					
					// When the line counter is reached, read the next table entry
					// (line count and, in indirect mode, the data address)
					if (scanline == lineCounter[i]) {
						int amount = -1;
						if (repeatCount[i] <= 0) {
							amount = bus.readByteBank(sourceBank[i], tableAddress[i]++);
							if (amount > 0x7f) {
								// Repeat flag set: transfer on each of the following lines
								repeatCount[i] = amount & 0x7f;
								if ((control[i] & 0x40) == 0x40) {
									// Indirect mode
									indirectAddress[i] = bus.readWordBank(sourceBank[i], tableAddress[i]);
									tableAddress[i] += 2;
								}
								
								// Repeat for one scanline
								amount = 1;
							}
						}
						else {
							amount = 1;
						}
						
						if (amount == 0) {
							// End of table, reset the channel
							lineCounter[i] = 0;
							tableAddress[i] = sourceAddress[i] & 0xffff;
							repeatCount[i] = 0;
						}
						else {
							lineCounter[i] += amount;
							// Kept within 0-255, so 250 + 10 becomes 4.
							lineCounter[i] &= 0xff;
							
							int addr = 0;
							int bank = 0;
							
							if ((control[i] & 0x40) == 0x40) {
								// Indirect mode
								if (repeatCount[i] > 0) {
									addr = indirectAddress[i];
								} else {
									addr = bus.readWordBank(sourceBank[i], tableAddress[i]);
									tableAddress[i] += 2;
								}
								bank = indirectBank[i];
							}
							else {
								// In direct mode the data sits in the table itself, directly after
								// the count byte.
								addr = tableAddress[i];
								bank = sourceBank[i];
							}
							
							int incrementAmount = 1;
							if ((control[i] & 0x08) == 0x08) {
								incrementAmount = 0;
							}
							else if ((control[i] & 0x10) == 0x10) {
								incrementAmount = -1;
							}
							
							//Perform read/writes
							
							switch (control[i] & 0x07) {
								case 0:
									// 1 reg, write once
									amount = bus.readByteBank(bank, addr);
									addr += incrementAmount;
									bus.writeByte(destinationPort[i], amount);
									break;
								case 1:
									// 2 regs, write once
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 1, amount);
									addr += incrementAmount;
									break;
								case 2:
									// 1 reg, write twice
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									break;
								case 3:
									// 2 reg, write twice
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 1, amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 1, amount);
									addr += incrementAmount;
									break;
								case 4:
									// Four registers, write once
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i], amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 1, amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 2, amount);
									addr += incrementAmount;
									
									amount = bus.readByteBank(bank, addr);
									bus.writeByte(destinationPort[i] + 3, amount);
									addr += incrementAmount;
									
									break;
								default:
									System.out.println("HDMA Transfer not implemented.");
									break;
							}
							
							// Store back incremented addresses
							if ((control[i] & 0x40) == 0x00) {
								tableAddress[i] = addr & 0xffff;
							}
							else {
								if (repeatCount[i] > 0) {
									indirectAddress[i] = addr & 0xffff;
								}
							}
							// Decrement repeat count
							if (repeatCount[i] > 0) {
								repeatCount[i]--;
							}
						}
					}
				}
			}
		}
	}
}
