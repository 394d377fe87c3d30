package unnamed;

/**
 * Processor flags plus the emulation-mode bit. emulationMode has no bit in the byte form, so
 * loadFlags and toByte never touch it.
 */
public final class StatusRegister {
	public boolean emulationMode;
	public boolean carry;
	public boolean zero;
	public boolean irqDisabled;
	public boolean decimal;
	public boolean indexNarrow;
	public boolean memoryNarrow;
	public boolean overflow;
	public boolean negative;

	public StatusRegister() {
		reset();
	}

	/**
	 * Power-on state is emulation mode with I, X and M set and all other flags clear, so toByte()
	 * returns 0x34.
	 */
	public final void reset() {
		emulationMode = true;

		carry = false;
		zero = false;
		irqDisabled = true;
		decimal = false;
		indexNarrow = true;
		memoryNarrow = true;
		overflow = false;
		negative = false;
	}

	/**
	 * Load PSW flags from a byte
	 * @param status N V M X D  I Z C
	 *               7 6 5 4 3  2 1 0
	 */
	public final void loadFlags(int status) {
		// Only bits 0-7 are tested. Higher bits of status are ignored.
		negative = (status & 0x80) == 0x80;
		overflow = (status & 0x40) == 0x40;
		memoryNarrow = (status & 0x20) == 0x20;
		indexNarrow = (status & 0x10) == 0x10;
		decimal = (status & 0x08) == 0x08;
		irqDisabled = (status & 0x04) == 0x04;
		zero = (status & 0x02) == 0x02;
		carry = (status & 0x01) == 0x01;
	}

	/**
	 * Save PSW flags to a byte
	 * @return flags N V M X D  I Z C
	 *               7 6 5 4 3  2 1 0
	 */
	public final int toByte() {
		return (negative ? 0x80 : 0x00) |
			(overflow ? 0x40 : 0x00) |
			(memoryNarrow ? 0x20 : 0x00) |
			(indexNarrow ? 0x10 : 0x00) |
			(decimal ? 0x08 : 0x00) |
			(irqDisabled ? 0x04 : 0x00) |
			(zero ? 0x02 : 0x00) |
			(carry ? 0x01 : 0x00);
	}

	/**
	 * Set bits in the PSW flags
	 *
	 * @param bits mask of bits to set
	 */
	public final void setBits(int bits) {
		// Only flags whose mask bit is 1 change; the rest keep their value. For example,
		// setBits(0x30) sets M and X.
		if((bits & 0x01) == 0x01) carry = true;
		if((bits & 0x02) == 0x02) zero = true;
		if((bits & 0x04) == 0x04) irqDisabled = true;
		if((bits & 0x08) == 0x08) decimal = true;
		if((bits & 0x10) == 0x10) indexNarrow = true;
		if((bits & 0x20) == 0x20) memoryNarrow = true;
		if((bits & 0x40) == 0x40) overflow = true;
		if((bits & 0x80) == 0x80) negative = true;
	}

	/**
	 * Clears bits in the PSW flags
	 *
	 * @param bits mask of bits to clear
	 */
	public final void clearBits(int bits) {
		if((bits & 0x01) == 0x01) carry = false;
		if((bits & 0x02) == 0x02) zero = false;
		if((bits & 0x04) == 0x04) irqDisabled = false;
		if((bits & 0x08) == 0x08) decimal = false;
		if((bits & 0x10) == 0x10) indexNarrow = false;
		if((bits & 0x20) == 0x20) memoryNarrow = false;
		if((bits & 0x40) == 0x40) overflow = false;
		if((bits & 0x80) == 0x80) negative = false;
	}

	/**
	 * Uppercase means set, with emulation mode first. After reset this gives "EnvMXdIzc".
	 */
	public final String toString() {
		StringBuffer string = new StringBuffer();

		string.append(emulationMode ? "E" : "e");
		string.append(negative ? "N" : "n");
		string.append(overflow ? "V" : "v");
		string.append(memoryNarrow ? "M" : "m");
		string.append(indexNarrow ? "X" : "x");
		string.append(decimal ? "D" : "d");
		string.append(irqDisabled ? "I" : "i");
		string.append(zero ? "Z" : "z");
		string.append(carry ? "C" : "c");

		return string.toString();
	}
}
