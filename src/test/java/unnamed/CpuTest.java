package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CpuTest {

	/** Boots the code at 00:8000 and runs it for the given number of cycles. */
	static Emulator run(int cycles, TestRom rom) throws Exception {
		Emulator emulator = rom.boot();
		emulator.cpu.execute(cycles);
		return emulator;
	}

	static int wram(Emulator emulator, int offset) {
		return emulator.bus.readByte(0x7E0000 + offset);
	}

	@Test
	public void programRunsWithSixteenBitRegistersAndStoresItsResults() throws Exception {
		Emulator emulator = run(400, new TestRom().code(
				0x18, 0xFB,             // CLC; XCE: native mode
				0xC2, 0x30,             // REP #$30
				0xA9, 0x34, 0x12,       // LDA #$1234
				0x8D, 0x00, 0x00,       // STA $0000
				0xA2, 0x05, 0x00,       // LDX #5
				0x18,                   // 800D: CLC
				0x69, 0x01, 0x00,       // ADC #1
				0xCA,                   // DEX
				0xD0, 0xF9,             // BNE $800D
				0x9D, 0x10, 0x00,       // STA $0010,X
				0xE2, 0x20,             // SEP #$20
				0xEB,                   // XBA
				0x85, 0x20,             // STA $20
				0x80, 0xFE));           // BRA *

		assertEquals(0x34, wram(emulator, 0x00));
		assertEquals(0x12, wram(emulator, 0x01));
		assertEquals(0x39, wram(emulator, 0x10));
		assertEquals(0x12, wram(emulator, 0x11));
		assertEquals(0x12, wram(emulator, 0x20));
		assertEquals(0x55, wram(emulator, 0x21));
		assertEquals(0x3912, emulator.cpu.accumulator.getValue());
		assertEquals(0, emulator.cpu.indexX.value);
		assertEquals(0x801C, emulator.cpu.programCounter);
	}

	@Test
	public void operandWidthsFollowRepSepAndPlp() throws Exception {
		Emulator emulator = run(200, new TestRom().code(
				0x18, 0xFB,             // CLC; XCE
				0xC2, 0x30,             // REP #$30
				0x08,                   // PHP
				0xA2, 0x34, 0x12,       // LDX #$1234
				0xE2, 0x30,             // SEP #$30: X keeps its low byte
				0xA9, 0x01,             // LDA #1 (one operand byte)
				0x28,                   // PLP: 16-bit again
				0x18,                   // CLC
				0x69, 0x00, 0x01,       // ADC #$0100 (two operand bytes)
				0x80, 0xFE));           // 8011: BRA *

		assertEquals(0x34, emulator.cpu.indexX.value);
		assertEquals(0x0101, emulator.cpu.accumulator.getValue());
		assertEquals(0x8011, emulator.cpu.programCounter);
		assertEquals(0x01FF, emulator.cpu.stackPointer);
	}

	@Test
	public void xceIntoEmulationModeNarrowsTheRegisters() throws Exception {
		Emulator emulator = run(100, new TestRom().code(
				0x18, 0xFB,             // CLC; XCE
				0xC2, 0x30,             // REP #$30
				0xA9, 0x34, 0x12,       // LDA #$1234
				0xA2, 0x34, 0x12,       // LDX #$1234
				0x38, 0xFB,             // SEC; XCE: 8-bit registers
				0xA9, 0xFF,             // LDA #$FF (one operand byte)
				0x80, 0xFE));

		assertEquals(0x12FF, emulator.cpu.accumulator.getValue());
		assertEquals(0x34, emulator.cpu.indexX.getValue());
	}

	@Test
	public void decimalModeAddsAndSubtractsDigits() throws Exception {
		Emulator emulator = run(100, new TestRom().code(
				0xF8, 0x18,             // SED; CLC
				0xA9, 0x58,             // LDA #$58
				0x69, 0x46,             // ADC #$46: 104
				0x85, 0x00,             // STA $00
				0x2A,                   // ROL A: the carry into bit 0
				0x85, 0x02,             // STA $02
				0x38,                   // SEC
				0xA9, 0x12,             // LDA #$12
				0xE9, 0x21,             // SBC #$21: borrow, 91
				0x85, 0x01,             // STA $01
				0x80, 0xFE));

		assertEquals(0x04, wram(emulator, 0x00));
		assertEquals(0x09, wram(emulator, 0x02));
		assertEquals(0x91, wram(emulator, 0x01));
	}

	@Test
	public void subroutinesReturnPastTheirCalls() throws Exception {
		Emulator emulator = run(100, new TestRom()
				.code(
					0x20, 0x10, 0x80,       // JSR $8010
					0x22, 0x20, 0x80, 0x00, // JSL $008020
					0x90, 0x02,             // BCC +2, not taken: carry is set
					0x80, 0xFE,             // 8009: BRA *
					0xE6, 0x02)             // INC $02, skipped if the branch is taken
				.at(0x8010, 0xE6, 0x00, 0x38, 0x60)   // INC $00; SEC; RTS
				.at(0x8020, 0xE6, 0x01, 0x6B));       // INC $01; RTL

		assertEquals(0x56, wram(emulator, 0x00));
		assertEquals(0x56, wram(emulator, 0x01));
		assertEquals(0x55, wram(emulator, 0x02));
		assertEquals(0x8009, emulator.cpu.programCounter);
		assertEquals(0x01FF, emulator.cpu.stackPointer);
	}

	/** VBlank NMI and the scanline IRQ, each counted in WRAM by its handler, which returns by RTI. */
	private static Emulator frameWithInterrupts(int irqFlag) throws Exception {
		Emulator emulator = new TestRom()
				.code(
					0x18, 0xFB,             // CLC; XCE
					0xA9, 0xA0,             // LDA #$A0: NMI and scanline IRQ on
					0x8D, 0x00, 0x42,       // STA $4200
					0xA9, 0x64,             // LDA #100
					0x8D, 0x09, 0x42,       // STA $4209
					irqFlag,                // CLI or SEI
					0xCB,                   // 800D: WAI
					0x80, 0xFD)             // BRA $800D
				.at(0x9000, 0xE6, 0x00, 0x40)                    // NMI: INC $00; RTI
				.at(0x9100, 0xE6, 0x01, 0xAD, 0x11, 0x42, 0x40)  // IRQ: INC $01; LDA $4211; RTI
				.vector(0xFFEA, 0x9000)
				.vector(0xFFEE, 0x9100)
				.boot();
		emulator.runScanlines(false);
		return emulator;
	}

	@Test
	public void interruptsEnterTheirHandlersAndReturn() throws Exception {
		Emulator emulator = frameWithInterrupts(0x58);
		assertEquals(0x56, wram(emulator, 0x00));
		assertEquals(0x56, wram(emulator, 0x01));
		assertEquals(0x01FF, emulator.cpu.stackPointer);

		// With the I flag set only the NMI gets through.
		emulator = frameWithInterrupts(0x78);
		assertEquals(0x56, wram(emulator, 0x00));
		assertEquals(0x55, wram(emulator, 0x01));
	}

	@Test
	public void blockMoveCopiesAccumulatorPlusOneBytes() throws Exception {
		TestRom rom = new TestRom().code(
				0x18, 0xFB,             // CLC; XCE
				0xC2, 0x30,             // REP #$30
				0xA2, 0x00, 0x01,       // LDX #$0100
				0xA0, 0x00, 0x02,       // LDY #$0200
				0xA9, 0x02, 0x00,       // LDA #2
				0x54, 0x7E, 0x7E,       // MVN $7E,$7E
				0x80, 0xFE);
		Emulator emulator = rom.boot();
		for (int i = 0; i < 3; i++) {
			emulator.bus.writeByte(0x7E0100 + i, i + 1);
		}
		emulator.cpu.execute(100);

		assertEquals(1, wram(emulator, 0x200));
		assertEquals(2, wram(emulator, 0x201));
		assertEquals(3, wram(emulator, 0x202));
		assertEquals(0x55, wram(emulator, 0x203));
		assertEquals(0x0103, emulator.cpu.indexX.value);
		assertEquals(0x0203, emulator.cpu.indexY.value);
		assertEquals(0xFFFF, emulator.cpu.accumulator.getValue());
	}
}
