package unnamed;

/**
 * Per-opcode decode data for Cpu65816, each array indexed by the opcode byte.
 */
public final class Tables {
	/**
	 * Base cycle count of each opcode with 8-bit registers, from the 65816 data sheet. Cpu65816
	 * adds its own extras, such as a taken branch, on top.
	 */
	public static final int[] cycles = {
		7, 6, 7, 4, 5, 3, 5, 6, 3, 2, 2, 4, 6, 4, 6, 5, // 0x00
		2, 5, 5, 7, 5, 4, 6, 6, 2, 4, 2, 2, 6, 4, 7, 5, // 0x10
		6, 6, 8, 4, 3, 3, 5, 6, 4, 2, 2, 5, 4, 4, 6, 5, // 0x20
		2, 5, 5, 7, 4, 4, 6, 6, 2, 4, 2, 2, 4, 4, 7, 5, // 0x30
		6, 6, 2, 4, 7, 3, 5, 6, 3, 2, 2, 3, 3, 4, 6, 5, // 0x40
		2, 5, 5, 7, 7, 4, 6, 6, 2, 4, 3, 2, 4, 4, 7, 5, // 0x50
		6, 6, 6, 4, 3, 3, 5, 6, 4, 2, 2, 6, 5, 4, 6, 5, // 0x60
		2, 5, 5, 7, 4, 4, 6, 6, 2, 4, 4, 2, 6, 4, 7, 5, // 0x70
		3, 6, 4, 4, 3, 3, 3, 6, 2, 2, 2, 3, 4, 4, 4, 5, // 0x80
		2, 6, 5, 7, 4, 4, 4, 6, 2, 5, 2, 2, 4, 5, 5, 5, // 0x90
		2, 6, 2, 4, 3, 3, 3, 6, 2, 2, 2, 4, 4, 4, 4, 5, // 0xA0
		2, 5, 5, 7, 4, 4, 4, 6, 2, 4, 2, 2, 4, 4, 4, 5, // 0xB0
		2, 6, 3, 4, 3, 3, 5, 6, 2, 2, 2, 3, 4, 4, 6, 5, // 0xC0
		2, 5, 5, 7, 6, 4, 6, 6, 2, 4, 3, 3, 6, 4, 7, 5, // 0xD0
		2, 6, 3, 4, 3, 3, 5, 6, 2, 2, 2, 3, 4, 4, 6, 5, // 0xE0
		2, 5, 5, 7, 5, 4, 6, 6, 2, 4, 4, 2, 8, 4, 7, 5 // 0xF0
	};

	/**
	 * Addressing mode that Cpu65816.resolveAddress switches on: 0 implied, 1 accumulator, 2
	 * immediate byte, 3 block move, 4 abs, 5 (a,x), 6 a,x, 7 a,y, 8 (a), 9 long, 10 long,x, 11 dp,
	 * 12 dp,y, 13 dp,x, 14 (dp), 15 [dp], 16 (dp,x), 17 (dp),y, 18 [dp],y, 19 8-bit branch, 20 BRL,
	 * 21 stack, 22 stack relative, 23 (sr),y, 25 [a], 26 immediate sized by the accumulator flag,
	 * 27 immediate sized by the index flag. Modes 0, 1, 3 and 21 read no operand: BRK, COP, MVN
	 * and MVP read or skip their own bytes.
	 */
	public static final int[] modes = {
		21, 16, 21, 22, 11, 11, 11, 15, 21, 26, 1, 21, 4, 4, 4, 9, // 0x00
		19, 17, 14, 23, 11, 13, 13, 18, 0, 7, 1, 0, 4, 6, 6, 10, // 0x10
		4, 16, 9, 22, 11, 11, 11, 15, 21, 26, 1, 21, 4, 4, 4, 9, // 0x20
		19, 17, 14, 23, 13, 13, 13, 18, 0, 7, 1, 0, 6, 6, 6, 10, // 0x30
		21, 16, 2, 22, 3, 11, 11, 15, 21, 26, 1, 21, 4, 4, 4, 9, // 0x40
		19, 17, 14, 23, 3, 13, 13, 18, 0, 7, 21, 0, 9, 6, 6, 10, // 0x50
		21, 16, 4, 22, 11, 11, 11, 15, 21, 26, 1, 21, 8, 4, 4, 9, // 0x60
		19, 17, 14, 23, 13, 13, 13, 18, 0, 7, 21, 0, 5, 6, 6, 10, // 0x70
		19, 16, 20, 22, 11, 11, 11, 15, 0, 26, 0, 21, 4, 4, 4, 9, // 0x80
		19, 17, 14, 23, 13, 13, 12, 18, 0, 7, 0, 0, 4, 6, 6, 10, // 0x90
		27, 16, 27, 22, 11, 11, 11, 15, 0, 26, 0, 21, 4, 4, 4, 9, // 0xA0
		19, 17, 14, 23, 13, 13, 12, 18, 0, 7, 0, 0, 6, 6, 7, 10, // 0xB0
		27, 16, 2, 22, 11, 11, 11, 15, 0, 26, 0, 0, 4, 4, 4, 9, // 0xC0
		19, 17, 14, 23, 14, 13, 13, 18, 0, 7, 21, 0, 25, 6, 6, 10, // 0xD0
		27, 16, 2, 22, 11, 11, 11, 15, 0, 26, 0, 0, 4, 4, 4, 9, // 0xE0
		19, 17, 14, 23, 4, 13, 13, 18, 0, 7, 21, 0, 5, 6, 6, 10 // 0xF0
	};

	public static final String[] mnemonics = {
		"BRK", "ORA", "COP", "ORA", "TSB", "ORA", "ASL", "ORA", "PHP", "ORA", "ASL", "PHD", "TSB", "ORA", "ASL", "ORA", // 0x00
		"BPL", "ORA", "ORA", "ORA", "TRB", "ORA", "ASL", "ORA", "CLC", "ORA", "INC", "TCS", "TRB", "ORA", "ASL", "ORA", // 0x10
		"JSR", "AND", "JSL", "AND", "BIT", "AND", "ROL", "AND", "PLP", "AND", "ROL", "PLD", "BIT", "AND", "ROL", "AND", // 0x20
		"BMI", "AND", "AND", "AND", "BIT", "AND", "ROL", "AND", "SEC", "AND", "DEC", "TSC", "BIT", "AND", "ROL", "AND", // 0x30
		"RTI", "EOR", "WDM", "EOR", "MVP", "EOR", "LSR", "EOR", "PHA", "EOR", "LSR", "PHK", "JMP", "EOR", "LSR", "EOR", // 0x40
		"BVC", "EOR", "EOR", "EOR", "MVN", "EOR", "LSR", "EOR", "CLI", "EOR", "PHY", "TCD", "JML", "EOR", "LSR", "EOR", // 0x50
		"RTS", "ADC", "PER", "ADC", "STZ", "ADC", "ROR", "ADC", "PLA", "ADC", "ROR", "RTL", "JMP", "ADC", "ROR", "ADC", // 0x60
		"BVS", "ADC", "ADC", "ADC", "STZ", "ADC", "ROR", "ADC", "SEI", "ADC", "PLY", "TDC", "JMP", "ADC", "ROR", "ADC", // 0x70
		"BRA", "STA", "BRL", "STA", "STY", "STA", "STX", "STA", "DEY", "BIT", "TXA", "PHB", "STY", "STA", "STX", "STA", // 0x80
		"BCC", "STA", "STA", "STA", "STY", "STA", "STX", "STA", "TYA", "STA", "TXS", "TXY", "STZ", "STA", "STZ", "STA", // 0x90
		"LDY", "LDA", "LDX", "LDA", "LDY", "LDA", "LDX", "LDA", "TAY", "LDA", "TAX", "PLB", "LDY", "LDA", "LDX", "LDA", // 0xA0
		"BCS", "LDA", "LDA", "LDA", "LDY", "LDA", "LDX", "LDA", "CLV", "LDA", "TSX", "TYX", "LDY", "LDA", "LDX", "LDA", // 0xB0
		"CPY", "CMP", "REP", "CMP", "CPY", "CMP", "DEC", "CMP", "INY", "CMP", "DEX", "WAI", "CPY", "CMP", "DEC", "CMP", // 0xC0
		"BNE", "CMP", "CMP", "CMP", "PEI", "CMP", "DEC", "CMP", "CLD", "CMP", "PHX", "STP", "JML", "CMP", "DEC", "CMP", // 0xD0
		"CPX", "SBC", "SEP", "SBC", "CPX", "SBC", "INC", "SBC", "INX", "SBC", "NOP", "XBA", "CPX", "SBC", "INC", "SBC", // 0xE0
		"BEQ", "SBC", "SBC", "SBC", "PEA", "SBC", "INC", "SBC", "SED", "SBC", "PLX", "XCE", "JSR", "SBC", "INC", "SBC" // 0xF0
	};
}
