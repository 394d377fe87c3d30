/*
 * Performs arithmetic and logic on one register of 8 or 16 bits, writing the negative, zero, carry
 * and overflow results into a StatusRegister shared with its caller. The width is held in mask and
 * signBit. In split (8-bit) mode, value holds only the low byte and the upper byte is parked in
 * high, which getValue, storeSplit and swapBytes merge back in. add and subtract work in binary,
 * or digit by digit in BCD when the decimal flag is set.
 */
package unnamed;

public final class Alu {
	/**
	 * The operations keep this within mask, but setValue and storeSplit store what they are given
	 * without masking.
	 */
	public int value;
	
	private StatusRegister flags;
	/**
	 * high keeps the parked upper byte already shifted into bits 8-15; mask and signBit are
	 * 0xff/0x80 in 8-bit mode and 0xffff/0x8000 in 16-bit mode.
	 */
	private int high, mask, signBit;
	private boolean split;
	/**
	 * Only lane 0 keeps its upper byte when switching to 8-bit mode; other lanes lose it.
	 */
	private int lane;
	
	public Alu(StatusRegister reg, int lane) {
		// reset does not touch flags, so it can run before flags is assigned.
		reset();
		flags = reg;
		this.lane = lane;
	}
	
	public final void reset() {
		value = high = 0;
		mask = 0xff;
		signBit = 0x80;
		split = true;
	}
	
	/**
	 * Switching to 8-bit mode parks the upper byte in high (lane 0 only) and keeps the low byte.
	 * Switching back merges high in, so value 0x34 with high 0x1200 becomes 0x1234. A call with
	 * the current mode changes nothing.
	 */
	public final void setSplit(boolean enable) {
		if (enable != split) {
			split = enable;
			
			if (split) {
				if (lane == 0) {
					high = value & 0xff00;
				}
				else {
					high = 0;
				}
				
				value &= 0xff;
				mask = 0xff;
				signBit = 0x80;
			}
			else {
				value |= high;
				mask = 0xffff;
				signBit = 0x8000;
			}
		}
	}
	
	/**
	 * Adds other plus carry. Binary 8-bit example: 0xff + 0x01, carry clear, gives 0x00 with carry
	 * set.
	 */
	public final void add(int other) {
		int oldVal = value;
		
		if (flags.decimal == false) {
			value += (other + (flags.carry ? 1 : 0));
			flags.carry = value > mask;
			value &= mask;
		}
		else {
			//Handle BCD
			
			//Need to separate ranges into 4-bits each
			int v0,v1,v2,v3;
			int o0,o1,o2,o3;
			int sum;
			
			// Decimal example, 8-bit: 0x19 + 0x01 with carry clear gives a low digit of 10, which
			// becomes 0 and carries into the tens, which become 2: the result is 0x20 with carry
			// clear.
			v0 = value & 0x000f;
			v1 = (value >> 4) & 0x000f;
			
			o0 = other & 0x000f;
			o1 = (other >> 4) & 0x000f;
			
			if ((sum = v0 + (o0 + (flags.carry ? 1 : 0))) > 9) {
				v0 = sum - 10;
				v1++;
			} else {
				v0 = sum;
			}
			
			if ((sum = v1 + o1) > 9) {
				v1 = sum - 10;
				flags.carry = true;
			} else {
				flags.carry = false;
				v1 = sum;
			}
			
			// Decimal width follows flags.memoryNarrow rather than mask; in wide mode the carry
			// out of the low byte feeds the third digit.
			if (flags.memoryNarrow == true) {
				value = (v1 << 4) | v0;
			} else {
				v2 = (value >> 8) & 0x000f;
				v3 = (value >> 12) & 0x000f;
				
				o2 = (other >> 8) & 0x000f;
				o3 = (other >> 12) & 0x000f;
				
				if ((sum = v2 + (o2 + (flags.carry ? 1 : 0))) > 9) {
					v2 = sum - 10;
					v3++;
				} else {
					v2 = sum;
				}
	
				if ((sum = v3 + o3) > 9) {
					v3 = sum - 10;
					flags.carry = true;
				} else {
					flags.carry = false;
					v3 = sum;
				}
	
				value = (v3 << 12) | (v2 << 8) | (v1 << 4) | v0;
			}
		}
		
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
		// Overflow is calculated based on sign of operands and result
		// Overflow = 1 if both operands have the same sign, and it doesn't match the result's sign
		flags.overflow = (((oldVal ^ other) & signBit) != signBit) && (((oldVal ^ value) & signBit) == signBit);
	}
	
	public final void decrement() {
		value--;
		value &= mask;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void increment() {
		value++;
		value &= mask;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void xor(int num) {
		value ^= num;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void subtract(int other) {
		int oldVal = value;
		
		if (flags.decimal == false) {
			// Carry set means no borrow, so a clear carry subtracts one more. Example: 0x05 - 0x03
			// gives 0x02 with carry set when carry was set, and 0x01 when it was clear.
			other += flags.carry ? 0 : 1;
			value = (value - other) & mask;
			flags.carry = oldVal >= other;
		}
		else {
			//Handle BCD
			int v0,v1,v2,v3;
			int o0,o1,o2,o3;
			int diff;
			v0 = value & 0x000f;
			v1 = (value >> 4) & 0x000f; 
			
			o0 = other & 0x000f;
			o1 = (other >> 4) & 0x000f;
			
			// A digit that goes below zero borrows ten from the next digit; carry ends up set only
			// when the top digit did not borrow.
			if ((diff = (v0 - (o0 + (flags.carry ? 0 : 1)))) < 0) {
				v0 = diff + 10;
				v1--;
			} else {
				v0 = diff;
			}
			
			if ((diff = ((v1) - o1)) < 0) {
				v1 = diff + 10;
				flags.carry = false;
			} else {
				flags.carry = true;
				v1 = diff;
			}
			
			if (flags.memoryNarrow == true) {
				value = (v1 << 4) | v0;
			} else {
				v2 = (value >> 8) & 0x000f;
				v3 = (value >> 12) & 0x000f; 
				
				o2 = (other >> 8) & 0x000f;
				o3 = (other >> 12) & 0x000f;
				
				if ((diff = (v2 - (o2 + (flags.carry ? 0 : 1)))) < 0) {
					v2 = diff + 10;
					v3--;
				} else {
					v2 = diff;
				}
				
				if ((diff = ((v3) - o3)) < 0) {
					v3 = diff + 10;
					flags.carry = false;
				} else {
					flags.carry = true;
					v3 = diff;
				}
				
				value = (v3 << 12) | (v2 << 8) | (v1 << 4) | v0; 
			}
		}
		
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
		// Overflow is calculated based on sign of operands and result
		// Overflow = 1 if the operands have different signs and the result's sign differs from the original value's
		flags.overflow = (((oldVal ^ other) & signBit)  == signBit) && (((oldVal ^ value) & signBit) == signBit);
	}
	
	public final void and(int other) {
		value &= other;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void shiftLeft() {
		value <<= 1;
		flags.carry = value > mask;
		value &= mask;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void or(int other) {
		value |= other;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}

	public final void compare(int other) {
		int temp = (value - other) & mask;
		// Carry is set when no borrow occurs. Example: 8-bit 0x10 compared with 0x20 gives temp
		// 0xf0, carry clear and negative set, while value itself stays unchanged.
		flags.carry = value >= other;
		flags.negative = (temp & signBit) == signBit;
		flags.zero = temp ==0;
	}
	
	public final void rotateLeft() {
		int oldVal = value;
		value <<= 1;
		value |= flags.carry ? 1 : 0;
		value &= mask;
		// The bit shifted out at the top becomes the new carry, after the old carry has entered
		// bit 0.
		flags.carry = (oldVal & signBit) == signBit;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void rotateRight() {
		int oldVal = value;
		value >>= 1;
		// The old carry enters the top bit of the current width; no mask is needed because value
		// was already in range.
		value |= flags.carry ? signBit : 0;
		flags.carry = (oldVal & 1) == 1;
		flags.negative = (value & signBit) == signBit;
		flags.zero = value == 0;
	}
	
	public final void swapBytes() {
		// In 8-bit mode exchange with the stored high byte
		if (mask == 0x00ff) {
			// Example: value 0x12 with high 0x3400 gives value 0x34 and high 0x1200.
			int temp = value;
			value = (high >> 8);
			high = temp << 8;
		}
		else {
			value = ((value & 0x00ff) << 8) | ((value & 0xff00) >> 8);
		}
		// Flags always come from the low byte, whatever the width.
		flags.negative = (value & 0x80) == 0x80;
		flags.zero = (value & 0xff) == 0;
	}
	
	public final void shiftRight() {
		flags.carry = (value & 1) == 1;
		value >>= 1;
		// Bit 0 goes to carry and the top bit becomes zero, so negative is always clear.
		flags.negative = false;
		flags.zero = value == 0;
	}
	
	public final int complement() {
		// Returns the inverted value within the current width without changing value or flags.
		return (~value) & mask;
	}
	
	public final void setValue(int nValue) {
		// Neither masks nor splits the value; flags are computed on exactly what is given.
		value = nValue;
		flags.zero = value == 0;
		flags.negative = (value & signBit) == signBit;
	}
	
	public final int getValue() {
		int temp = value;
		// In split mode the parked upper byte is merged back, so 0x34 with high 0x1200 returns
		// 0x1234.
		if (split) {
			temp |= high;
		}
		
		return temp;
	}
	
	public final void updateFlags() {
		flags.negative = (value & signBit) == signBit;
		// Overflow copies the bit just below the sign: 0x40 in 8-bit mode and 0x4000 in 16-bit
		// mode. The zero flag is left alone.
		int signCheck = signBit >> 1;
		flags.overflow = (value & signCheck) == signCheck;
	}

	public final void storeSplit(int nValue) {
		// In split mode 0x1234 is stored as value 0x34 and high 0x1200; otherwise the whole value
		// is kept unmasked.
		if (split) {
			value = nValue & 0xff;
			high = nValue & 0xff00;
		}
		else {
			value = nValue;
		}
	}
}
