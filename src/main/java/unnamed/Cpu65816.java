/*
 * Runs a 65816-style instruction loop over a Bus. execute fetches an opcode from
 * programBank:programCounter, resolveAddress decodes its operand into effectiveAddress using
 * Tables.modes, and a switch applies the instruction to the four Alu registers, the shared
 * StatusRegister and memory. After each instruction the cost from Tables.cycles is added, and an
 * interrupt raised by requestNmi or requestIrq pushes bank, counter and flags before jumping to
 * pendingVector. reset must run before execute, since only reset loads the vectors, the starting
 * counter and the stack pointer. The memoryNarrow and indexNarrow flags pick byte or word width
 * for reads, writes, immediates and stack transfers.
 */
package unnamed;

public final class Cpu65816 {
    /**
     * Raw operand that resolveAddress read for the current instruction, or -1 for modes with no
     * operand. Only PEA uses it directly; every other case works from effectiveAddress.
     */
    private int operand;
    private Bus bus;
   
    /**
     * Offset within programBank of the next byte to fetch. The opcode fetch and operand reads
     * post-increment it, so inside the switch it already points past the whole instruction.
     */
    public int programCounter;

    /**
     * A single instance passed to all four Alu constructors, so flag updates made by any register,
     * including scratch, land in the CPU's own status.
     */
    private StatusRegister flags = new StatusRegister();


    /**
     * Set by requestIrq and requestNmi. They are checked after each instruction in execute, and
     * both are cleared whenever either one is serviced.
     */
    public boolean irqPending = false,
                    nmiPending = false;

    /**
     * Last fetched opcode byte. It indexes Tables.modes, Tables.cycles and Tables.mnemonics.
     */
    public int opcode;
   
    /**
     * Source bank for MVP and MVN. It is taken from the second operand byte and moves by one when
     * X wraps past a bank edge.
     */
    public int srcBank;
   
    /**
     * Destination bank for MVP and MVN. It is taken from the first operand byte, copied into
     * dataBank, and moves by one when Y wraps.
     */
    public int destBank;
   
    /**
     * Set by resolveAddress for each instruction. Memory modes put a 24-bit address here with the
     * bank in bits 16-23. Immediate modes put the value itself here, branch modes the 16-bit
     * target, and no-operand modes -1.
     */
    public int effectiveAddress;
    /**
     * Loaded from the bus's reset and native vector accessors in reset; until then they are all
     * zero.
     */
    public int resetVector,
                   nmiVector,
                   irqVector,
                   brkVector,
                   copVector;
   
    /**
     * Vector for the next interrupt service. Each request overwrites it, so calling requestNmi and
     * then requestIrq before the next boundary leaves irqVector here while nmiPending is still
     * set.
     */
    public int pendingVector;
   
    /**
     * Arithmetic Logic Units
     */
    public Alu accumulator = new Alu(flags, 0),//Accumulator
                   scratch = new Alu(flags, 0),//Scratch register
                   indexX = new Alu(flags, 1),
                   indexY = new Alu(flags, 1);
   
    /**
     * stackPointer is always used with bank 0. cycleCount is zeroed by reset and bumped only by
     * word reads and writes in readEffective and writeEffective. execute keeps its budget in the
     * local cyclesRun, not in cycleCount.
     */
    public int directPage,
                   stackPointer,
                   programBank,
                   dataBank,
                   cycleCount;

    /**
     * Stores the bus and nothing else. Vectors, counter and stack stay zero until reset is called.
     */
    public Cpu65816(Bus bus) {
        this.bus = bus;
    }

    /**
     * Brings the CPU to its start state: vectors are read from the bus, execution starts at the
     * reset vector in bank 0, the stack sits at 0x01FF and pending interrupts are dropped. The Alu
     * objects are reset before the shared flags.
     */
    public final void reset() {
        resetVector = bus.resetVector();
        nmiVector = bus.nativeNmiVector();
        programCounter = resetVector;
        irqVector = bus.nativeIrqVector();
        brkVector = bus.nativeBrkVector();
        copVector = bus.nativeCopVector();
       
        irqPending = false;
        nmiPending = false;
       
        // Top of page 1 in bank 0. Pushes move downward from here.
        stackPointer = 0x01FF;
        programBank = 0;
        dataBank = 0;
        directPage = 0;
        cycleCount = 0;
       
        //Reset the ALUs
        accumulator.reset();
        scratch.reset();
        indexX.reset();
        indexY.reset();
       
        // -1 marks that no address has been resolved yet.
        effectiveAddress = -1;
        flags.reset();
    }

    /**
     * Writes at the current pointer and then decrements, so stackPointer always names the next
     * free byte. From 0x01FF the byte lands at 0x01FF and the pointer becomes 0x01FE.
     */
    private void pushByte(int value) {
        bus.writeByteBank(0, stackPointer--, value);
    }
   
    /**
     * Pre-increments to step back onto the last pushed byte, the exact inverse of pushByte.
     */
    private int pullByte() {
        return bus.readByteBank(0, ++stackPointer);
    }
   
    /**
     * The word occupies the two bytes starting at stackPointer - 1, and the pointer then drops by
     * two. From 0x01FF the word goes to 0x01FE-0x01FF and the pointer ends at 0x01FD.
     */
    private void pushWord(int value) {
        bus.writeWordBank(0, stackPointer - 1, value);
        stackPointer -= 2;
    }
   
    /**
     * Exact inverse of pushWord. From 0x01FD the pointer becomes 0x01FF and the word is read at
     * 0x01FE.
     */
    private int pullWord() {
        stackPointer += 2;
        return bus.readWordBank(0, stackPointer - 1);
    }

    //-------------------------------------------------------------------------
    // Run for at least the given number of cycles, returns the overshoot
    //-------------------------------------------------------------------------
    public final int execute(int cycles) {
        // Counts cycles for this call only. Taken branches, wide pushes and pulls, block moves and
        // the table cost after the switch all add to it.
        int cyclesRun = 0;
        while (cyclesRun < cycles) {
            opcode = bus.readByteBank(programBank, programCounter++);
            // Runs before the switch, so every operand byte is consumed and programCounter points
            // past the instruction. JSR, JSL and PER depend on that; jumps and branches then
            // overwrite it.
            resolveAddress(opcode);
            switch (opcode) {
                //------------------------------------------------------------
                // Break / coprocessor
                //------------------------------------------------------------
                case 0x00://BRK
                    // BRK and COP are delegated to service methods that push state and jump to
                    // their vectors without checking irqDisabled.
                    serviceBrk();
                    break;
                case 0x02://COP
                    serviceCop();
                    break;
                //------------------------------------------------------------
                // Bitwise OR with accumulator
                //------------------------------------------------------------
                case 0x01:
                case 0x03:
                case 0x05:
                case 0x07:
                case 0x0D:
                case 0x0F:
                case 0x11:
                case 0x12:
                case 0x13:
                case 0x15:
                case 0x17:
                case 0x19:
                case 0x1D:
                case 0x1F:
                    // Memory forms read a byte or a word depending on memoryNarrow. Immediate
                    // forms below use effectiveAddress as the value, because resolveAddress stores
                    // immediate operands there.
                    accumulator.or(readEffective(flags.memoryNarrow));
                    break;
                case 0x09://ORA I
                    accumulator.or(effectiveAddress);
                    break;
                //------------------------------------------------------------
                // Bitwise AND with accumulator
                //------------------------------------------------------------
                case 0x21:
                case 0x23:
                case 0x25:
                case 0x27:
                case 0x2D:
                case 0x2F:
                case 0x31:
                case 0x32:
                case 0x33:
                case 0x35:
                case 0x37:
                case 0x39:
                case 0x3D:
                case 0x3F:
                    accumulator.and(readEffective(flags.memoryNarrow));
                    break;
                case 0x29://AND I
                    accumulator.and(effectiveAddress);
                    break;
                //------------------------------------------------------------
                // XOR with accumulator
                //------------------------------------------------------------
                case 0x41:
                case 0x43:
                case 0x45:
                case 0x47:
                case 0x4D:
                case 0x4F:
                case 0x51:
                case 0x52:
                case 0x53:
                case 0x55:
                case 0x57:
                case 0x59:
                case 0x5D:
                case 0x5F:
                    accumulator.xor(readEffective(flags.memoryNarrow));
                    break;
                case 0x49://EOR I
                    accumulator.xor(effectiveAddress);
                    break;
                //------------------------------------------------------------
                // Add With Carry
                //------------------------------------------------------------
                case 0x61:
                case 0x63:
                case 0x65:
                case 0x67:
                case 0x6D:
                case 0x6F:
                case 0x71:
                case 0x72:
                case 0x73:
                case 0x75:
                case 0x77:
                case 0x79:
                case 0x7D:
                case 0x7F:
                    accumulator.add(readEffective(flags.memoryNarrow));
                    break;
                case 0x69://ADC I
                    accumulator.add(effectiveAddress);
                    break;
                //------------------------------------------------------------
                // Subtract with borrow
                //------------------------------------------------------------
                case 0xE1:
                case 0xE3:
                case 0xE5:
                case 0xE7:
                case 0xED:
                case 0xEF:
                case 0xF1:
                case 0xF2:
                case 0xF3:
                case 0xF5:
                case 0xF7:
                case 0xF9:
                case 0xFD:
                case 0xFF:
                    accumulator.subtract(readEffective(flags.memoryNarrow));
                    break;
                case 0xE9://SBC I
                    accumulator.subtract(effectiveAddress);
                    break;
                //------------------------------------------------------------
                // Compare
                //------------------------------------------------------------
                case 0xC1:
                case 0xC3:
                case 0xC5:
                case 0xC7:
                case 0xCD:
                case 0xCF:
                case 0xD1:
                case 0xD2:
                case 0xD3:
                case 0xD5:
                case 0xD7:
                case 0xD9:
                case 0xDD:
                case 0xDF:
                    accumulator.compare(readEffective(flags.memoryNarrow));
                    break;
                case 0xC9://CMP I
                    accumulator.compare(effectiveAddress);
                    break;
                case 0xE0://CPX I
                    indexX.compare(effectiveAddress);
                    break;
                case 0xE4://CPX DP
                case 0xEC://CPX A
                    // Index-register compares read memory at the width set by indexNarrow, not
                    // memoryNarrow.
                    indexX.compare(readEffective(flags.indexNarrow));
                    break;
                case 0xC0://CPY I
                    indexY.compare(effectiveAddress);
                    break;
                case 0xC4://CPY DP
                case 0xCC://CPY A
                    indexY.compare(readEffective(flags.indexNarrow));
                    break;
                //------------------------------------------------------------
                // Test and set/reset bits
                //------------------------------------------------------------
                case 0x04://TSB DP
                case 0x0C://TSB A
                    // Read-modify-write through scratch, which leaves the accumulator unchanged.
                    // Zero comes from memory before the OR. With A=0x0F and memory 0xF0, 0xFF is
                    // written and zero is set because no bits overlapped.
                    scratch.value = readEffective(flags.memoryNarrow);
                    writeEffective(scratch.value | accumulator.value, flags.memoryNarrow);
                    flags.zero = (accumulator.value & scratch.value) == 0;
                    break;
                case 0x14://TRB DP
                case 0x1C://TRB A
                    // Clears the accumulator's bits in memory. With A=0x0F and memory 0xFF, 0xF0
                    // is written and zero is clear because 0x0F & 0xFF is nonzero. Zero is tested
                    // against the original memory value.
                    scratch.value = readEffective(flags.memoryNarrow);
                    writeEffective(scratch.value & accumulator.complement(), flags.memoryNarrow);
                    flags.zero = (accumulator.value & scratch.value) == 0;
                    break;
                //------------------------------------------------------------
                // BIT Test
                //------------------------------------------------------------
                case 0x24://BIT (DP)
                case 0x2C://BIT (A)
                case 0x34://BIT (DP, X)
                case 0x3C://BIT (A, X)
                    // scratch.updateFlags runs first and zero is assigned afterwards, so zero
                    // always reflects the AND with the accumulator rather than the memory value
                    // alone.
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.updateFlags();
                    flags.zero = (accumulator.value & scratch.value)==0;
                    break;
                case 0x89://BIT (I)
                    // The immediate form changes only the zero flag.
                    flags.zero = (accumulator.value & effectiveAddress)==0;
                    break;
                //------------------------------------------------------------
                // Arithmetic Shift Left
                //------------------------------------------------------------
                case 0x06://ASL DP
                case 0x0E://ASL A
                case 0x16://ASL DP, X
                case 0x1E://ASL A, X
                    // Shifts, rotates, increments and decrements on memory share one pattern. Read
                    // into scratch, operate there so flag effects go through the shared flags,
                    // then write back at the same width and the same effectiveAddress.
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.shiftLeft();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x0A://ASL ACC
                    accumulator.shiftLeft();
                    break;
                //------------------------------------------------------------
                // Rotate Left
                //------------------------------------------------------------
                case 0x26://DP
                case 0x2E://A
                case 0x36://DP, X
                case 0x3E://A, X
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.rotateLeft();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x2A://ACC
                    accumulator.rotateLeft();
                    break;
                //------------------------------------------------------------
                // Shift right
                //------------------------------------------------------------
                case 0x46: //LSR (DP)
                case 0x4E: //LSR A
                case 0x56: //LSR DP, X
                case 0x5E: //LSR  A, X
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.shiftRight();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x4A://LSR ACC
                    accumulator.shiftRight();
                    break;
                //------------------------------------------------------------
                // Rotate right
                //------------------------------------------------------------
                case 0x66://ROR DP
                case 0x6E://ROR A
                case 0x76://ROR DP, X
                case 0x7E://ROR A, X
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.rotateRight();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x6A://ACC
                    accumulator.rotateRight();
                    break;
                //------------------------------------------------------------
                // Increment / decrement
                //------------------------------------------------------------
                case 0xC6: //DEC (DP)
                case 0xCE: //DEC (A)
                case 0xD6: //DEC (DP, X)
                case 0xDE: //DEC (A, X)
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.decrement();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x3A://DEC A
                    accumulator.decrement();
                    break;
                case 0xCA://DECREMENT X
                    indexX.decrement();
                    break;
                case 0x88://DECREMENT Y
                    indexY.decrement();
                    break;
                case 0xE6: //INC (DP)
                case 0xEE: //INC (A)
                case 0xF6: //INC (DP, X)
                case 0xFE: //INC (A, X)
                    scratch.value = readEffective(flags.memoryNarrow);
                    scratch.increment();
                    writeEffective(scratch.value, flags.memoryNarrow);
                    break;
                case 0x1A://INC A
                    accumulator.increment();
                    break;
                case 0xE8://INCREMENT X
                    indexX.increment();
                    break;
                case 0xC8://INCREMENT Y
                    indexY.increment();
                    break;
                //------------------------------------------------------------
                // BRANCHES
                //------------------------------------------------------------
                case 0x10: //BRANCH IF PLUS
                    // effectiveAddress already holds the 16-bit target computed by resolveAddress.
                    // A taken branch adds one cycle before the table cost; an untaken one leaves
                    // programCounter past the offset byte.
                    if (!flags.negative) {
                        //Extra cycle for a taken branch
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0x30: //BRANCH IF MINUS
                    if (flags.negative) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0x50: //BRANCH IF OVERFLOW CLEAR
                    if (!flags.overflow) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0x70: //BRANCH IF OVERFLOW SET
                    if (flags.overflow) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0x90: //BRANCH IF CARRY CLEAR
                    if (!flags.carry) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0xB0: //BRANCH IF CARRY SET (BCS)
                    if (flags.carry) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0xD0: //BRANCH IF NOT EQUAL (BNE)
                    if (!flags.zero) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0xF0: //BRANCH IF EQUAL (BEQ)
                    if (flags.zero) {
                        cyclesRun++;
                        programCounter = effectiveAddress;
                    }
                    break;
                case 0x80: //BRANCH ALWAYS
                case 0x82: //BRL
                    // Unconditional branches add no extra cycle here; only the table cost applies.
                    programCounter = effectiveAddress;
                    break;
                //------------------------------------------------------------
                // Jumps and returns
                //------------------------------------------------------------
                case 0x4C://JUMP (A)
                case 0x6C://JUMP (A) INDIRECT
                case 0x7C://JUMP (A, X)
                    // Absolute modes OR dataBank into bits 16-23. The mask drops those bits, so
                    // these jumps stay in the current programBank.
                    programCounter = effectiveAddress & 0xFFFF;
                    break;
                case 0x5C://JUMP LONG
                case 0xDC://JUMP LONG ADDRESS [A]
                    programCounter = effectiveAddress & 0xFFFF;
                    // Long forms take the new program bank from bits 16-23 of the resolved
                    // address.
                    programBank = (effectiveAddress & 0xFF0000) >> 16;
                    break;
                // With a three-byte JSR at 0x8000, programCounter is 0x8003 here. 0x8002 is pushed
                // and overwritten on the stack by nothing else, so RTS pulls 0x8002 and adds one
                // to resume at 0x8003.
                case 0x20: //JSR
                case 0xFC: //JSR (A, X)
                    //Return address points at the last operand byte
                    pushWord(--programCounter);
                    //Jump elsewhere
                    programCounter = effectiveAddress & 0xFFFF;
                    break;
                // The bank is pushed before the word, so RTL must pull the word first and the bank
                // second. A four-byte JSL at 02:8000 pushes bank 0x02 and then 0x8003; RTL resumes
                // at 02:8004.
                case 0x22://JSL
                    pushByte(programBank);
                    pushWord(--programCounter);
                    programCounter = effectiveAddress & 0xFFFF;
                    programBank = (effectiveAddress & 0xFF0000) >> 16;
                    break;
                case 0x40: //RTI
                    // Pulls in the reverse of the interrupt push order: flags, then the counter
                    // word, then the bank. The width flags may change here, so the Alu objects are
                    // resynced before anything else runs.
                    flags.loadFlags(pullByte());
                    //Get register bounds back in sync
                    indexY.setSplit(flags.indexNarrow);
                    indexX.setSplit(flags.indexNarrow);
                    accumulator.setSplit(flags.memoryNarrow);
                    scratch.setSplit(flags.memoryNarrow);
                    //pull the return address
                    programCounter = pullWord();
                    programBank = pullByte();
                    break;
                case 0x60: //RTS - Return from subroutine
                    // Undoes the decrement made by JSR.
                    programCounter = pullWord();
                    programCounter++;
                    break;
                case 0x6B: //RTL
                    programCounter = pullWord();
                    programCounter++;
                    programBank = pullByte();
                    break;
                //------------------------------------------------------------
                // Block move
                //------------------------------------------------------------
                case 0x44: {//MVP
                    // The first operand byte is the destination bank and also becomes dataBank;
                    // the second is the source bank. The loop copies backward, and X or Y stepping
                    // below 0x0000 wraps to 0xFFFF and moves its bank down by one.
                    dataBank = destBank = bus.readByteBank(programBank, programCounter++);
                    srcBank = bus.readByteBank(programBank, programCounter++);
                    // The loop runs count + 1 times, so an accumulator of 2 moves 3 bytes.
                    int count = accumulator.getValue();
                    while (count >= 0) {
                        //Copy one byte from bank srcBank at X to bank destBank at Y
                        bus.writeByteBank(destBank, indexY.value, bus.readByteBank(srcBank, indexX.value));
                        // The whole move finishes inside one execute pass, so a long move can push
                        // cyclesRun far beyond the requested cycles. The table cost is still added
                        // after the switch.
                        cyclesRun += 7;//7 cycles per pass
                        count--;
                        indexX.value--;
                        if (indexX.value < 0x0000) {
                            indexX.value = 0xFFFF;
                            srcBank--;
                        }
                        indexY.value--;
                        if (indexY.value < 0x0000) {
                            indexY.value = 0xFFFF;
                            destBank--;
                        }
                    }
                    // The accumulator is set through storeSplit to 0xFFFF, the value a count taken
                    // from A reaches after running down past zero.
                    accumulator.storeSplit(0xFFFF);
                    break;
                }
                // Same copy loop as MVP but ascending. X or Y stepping past 0xFFFF wraps to 0x0000
                // and moves its bank up by one.
                case 0x54: {//MVN
                    dataBank = destBank = bus.readByteBank(programBank, programCounter++);
                    srcBank = bus.readByteBank(programBank, programCounter++);
                    int count = accumulator.getValue();
                    while (count >= 0) {
                        //Copy one byte from bank srcBank at X to bank destBank at Y
                        bus.writeByteBank(destBank, indexY.value, bus.readByteBank(srcBank, indexX.value));
                        cyclesRun += 7;//7 cycles per pass
                        count--;
                        indexX.value++;
                        if (indexX.value > 0xFFFF) {
                            indexX.value = 0x0000;
                            srcBank++;
                        }
                        indexY.value++;
                        if (indexY.value > 0xFFFF) {
                            indexY.value = 0x0000;
                            destBank++;
                        }
                    }
                    accumulator.storeSplit(0xFFFF);
                    break;
                }
                //------------------------------------------------------------
                // Flags
                //------------------------------------------------------------
                case 0x18: //CLEAR CARRY
                    flags.carry = false;
                    break;
                case 0x38: //SET THE CARRY FLAG
                    flags.carry = true;
                    break;
                case 0x58://CLI
                    flags.irqDisabled = false;
                    break;
                case 0x78: //SET INTERRUPT DISABLE BIT
                    flags.irqDisabled = true;
                    break;
                case 0xB8: //CLEAR THE OVERFLOW FLAG
                    flags.overflow = false;
                    break;
                case 0xD8://CLD
                    flags.decimal = false;
                    break;
                case 0xF8: //SET THE DECIMAL FLAG
                    flags.decimal = true;
                    break;
                case 0xC2: //REP
                    // Clears the status bits named by the immediate mask. The Alu objects then
                    // take the new widths, or they would keep the old byte or word bounds.
                    flags.clearBits(effectiveAddress);
                    //Get register bounds back in sync
                    indexY.setSplit(flags.indexNarrow);
                    indexX.setSplit(flags.indexNarrow);
                    accumulator.setSplit(flags.memoryNarrow);
                    scratch.setSplit(flags.memoryNarrow);
                    break;
                case 0xE2: //SEP
                    // Sets the status bits named by the immediate mask, then resyncs the Alu
                    // widths as REP does.
                    flags.setBits(effectiveAddress);
                    //Get register bounds back in sync
                    indexY.setSplit(flags.indexNarrow);
                    indexX.setSplit(flags.indexNarrow);
                    accumulator.setSplit(flags.memoryNarrow);
                    scratch.setSplit(flags.memoryNarrow);
                    break;
                case 0xFB: {//XCE
                    // Swaps carry and emulation through a temporary. With carry set and emulation
                    // clear, emulation becomes set and carry clear. Both width flags are then
                    // forced narrow whichever way the swap went.
                    boolean oldEmulation = flags.emulationMode;
                    flags.emulationMode = flags.carry;
                    flags.carry = oldEmulation;
                    flags.memoryNarrow = flags.indexNarrow = true;
                    //Get register bounds back in sync
                    indexY.setSplit(flags.indexNarrow);
                    indexX.setSplit(flags.indexNarrow);
                    accumulator.setSplit(flags.memoryNarrow);
                    scratch.setSplit(flags.memoryNarrow);
                    System.out.println("XCE!!!!!");
                    break;
                }
                //------------------------------------------------------------
                // Misc
                //------------------------------------------------------------
                case 0xEA://NOP
                    break;//Do nothing
                case 0x42: //WDM
                    System.out.println("WDM!!!!!");
                    break;
                case 0xDB://STP
                    System.out.println("STP!!!!!");
                    break;
                case 0xCB://WAI
                    // Stepping back one byte makes the next fetch read WAI again, so it spins
                    // until an interrupt is serviced. The interrupt code then adds one before
                    // pushing, so the return resumes after WAI.
                    programCounter--;
                    break;
                case 0xEB: //BYTE SWAPPED
                    // All byte-order work is left to the accumulator's swapBytes.
                    accumulator.swapBytes();
                    break;
                //------------------------------------------------------------
                // Load
                //------------------------------------------------------------
                case 0xA1:
                case 0xA3:
                case 0xA5:
                case 0xA7:
                case 0xAD:
                case 0xAF:
                case 0xB1:
                case 0xB2:
                case 0xB3:
                case 0xB5:
                case 0xB7:
                case 0xB9:
                case 0xBD:
                case 0xBF:
                    // Memory loads into the accumulator use memoryNarrow for width; LDX and LDY
                    // below use indexNarrow.
                    accumulator.setValue(readEffective(flags.memoryNarrow));
                    break;
                case 0xA9://LDA I
                    accumulator.setValue(effectiveAddress);
                    break;
                case 0xA2://LDX I
                    indexX.setValue(effectiveAddress);
                    break;
                case 0xA6://LDX (DP)
                case 0xAE://LDX (A)
                case 0xB6://LDX (DP, Y)
                case 0xBE://LDX (A, Y)
                    indexX.setValue(readEffective(flags.indexNarrow));
                    break;
                case 0xA0://LDY I
                    indexY.setValue(effectiveAddress);
                    break;
                case 0xA4://LDY (DP)
                case 0xAC://LDY (A)
                case 0xB4://LDY (DP, X)
                case 0xBC://LDY (A, X)
                    indexY.setValue(readEffective(flags.indexNarrow));
                    break;
                //------------------------------------------------------------
                // Store
                //------------------------------------------------------------
                case 0x81:
                case 0x83:
                case 0x85:
                case 0x87:
                case 0x8D:
                case 0x8F:
                case 0x91:
                case 0x92:
                case 0x93:
                case 0x95:
                case 0x97:
                case 0x99:
                case 0x9D:
                case 0x9F:
                    // Stores write at the width of the source register's flag. STZ writes zero at
                    // accumulator width.
                    writeEffective(accumulator.value, flags.memoryNarrow);
                    break;
                case 0x86://STX (DP)
                case 0x8E://STX A
                case 0x96://STX (DP, Y)
                    writeEffective(indexX.value, flags.indexNarrow);
                    break;
                case 0x84://STY (DP)
                case 0x8C://STY A
                case 0x94://STY (DP, X)
                    writeEffective(indexY.value, flags.indexNarrow);
                    break;
                case 0x64://STZ (DP)
                case 0x74://STZ (DP, X)
                case 0x9C://STZ A
                case 0x9E://STZ A, X
                    writeEffective(0, flags.memoryNarrow);
                    break;
                //------------------------------------------------------------
                // Push/Pull
                //------------------------------------------------------------
                case 0x08://PUSH P
                    // Pushes one status byte built by flags.toByte.
                    pushByte(flags.toByte());
                    break;
                case 0x28://PULL P
                    // Pulled flags can change both width flags, so all four Alu objects are
                    // resynced right away.
                    flags.loadFlags(pullByte());
                    //Get register bounds back in sync
                    indexY.setSplit(flags.indexNarrow);
                    indexX.setSplit(flags.indexNarrow);
                    accumulator.setSplit(flags.memoryNarrow);
                    scratch.setSplit(flags.memoryNarrow);
                    break;
                case 0x0B: //PUSH D
                    pushWord(directPage);
                    break;
                case 0x2B: //PULL DIRECT PAGE INTO CPU
                    // Direct page is always 16 bits. Zero and negative come from the whole word
                    // and its bit 15.
                    directPage = pullWord();
                    flags.zero = directPage==0x0000;
                    flags.negative = ((directPage & 0x8000)==0x8000);
                    break;
                case 0x48: //PUSH A
                    // Accumulator push width follows memoryNarrow, and the word form adds a cycle.
                    // PLA below mirrors it, so a push and a pull must happen under the same width
                    // to balance the stack.
                    if (!flags.memoryNarrow) {
                        pushWord(accumulator.value);
                        cyclesRun++;
                    } else pushByte(accumulator.value);
                    break;
                case 0x68: //PLA
                    if (!flags.memoryNarrow) {
                        accumulator.setValue(pullWord());
                        cyclesRun++;
                    } else
                        accumulator.setValue(pullByte());
                    break;
                case 0xDA: //PUSH X
                    // X and Y push and pull width follows indexNarrow, adding a cycle for words
                    // just as the accumulator forms do.
                    if (!flags.indexNarrow) {
                        pushWord(indexX.value);
                        cyclesRun++;
                    } else pushByte(indexX.value);
                    break;
                case 0xFA: //PLX
                    if (!flags.indexNarrow) {
                        indexX.setValue(pullWord());
                        cyclesRun++;
                    } else
                        indexX.setValue(pullByte());
                    break;
                case 0x5A: //PUSH Y
                    if (!flags.indexNarrow) {
                        pushWord(indexY.value);
                        cyclesRun++;
                    } else pushByte(indexY.value);
                    break;
                case 0x7A: //PLY
                    if (!flags.indexNarrow) {
                        indexY.setValue(pullWord());
                        cyclesRun++;
                    } else
                        indexY.setValue(pullByte());
                    break;
                case 0x4B: //PUSH PROGRAM BANK
                    pushByte(programBank);
                    break;
                case 0x8B://PUSH DB
                    pushByte(dataBank);
                    break;
                case 0xAB: //PLB
                    // The data bank is one byte, so negative comes from bit 7 rather than bit 15.
                    dataBank = pullByte();
                    flags.zero = (dataBank)==0x00;
                    flags.negative = (dataBank & 0x80)==0x80;
                    break;
                case 0xD4: //PEI
                    // Pushes only the low 16 bits of effectiveAddress, dropping any bank bits
                    // resolveAddress placed above them.
                    pushWord(effectiveAddress & 0xFFFF);
                    break;
                case 0xF4: //PEA (U16)
                    // Pushes the raw operand rather than effectiveAddress.
                    pushWord(operand);
                    break;
                case 0x62: //PER U16
                    // In Java, + binds tighter than &, so the sum is masked. With programCounter
                    // 0x8003 and offset 0x0010, 0x8013 is pushed.
                    pushWord(programCounter + effectiveAddress & 0xFFFF);
                    break;
                //------------------------------------------------------------
                // Transfer
                //------------------------------------------------------------
                case 0x9B: //Y < - X
                    // Register-to-register transfers go through setValue, so the receiving Alu
                    // applies its own flag and width handling.
                    indexY.setValue(indexX.value);
                    break;
                case 0xBB: //X < -- Y
                    indexX.setValue(indexY.value);
                    break;
                case 0x98: //ACC < - Y
                    // With memoryNarrow set, or with only indexNarrow set, only the low byte of Y
                    // reaches the accumulator. The full value is copied only when both flags are
                    // clear.
                    if (flags.memoryNarrow)
                        accumulator.setValue(indexY.value & 0x00FF);
                    else if (flags.indexNarrow)
                        accumulator.setValue(indexY.value & 0x00FF);
                    else accumulator.setValue(indexY.value);
                    break;
                case 0x8A: //ACC <-- X
                    if (flags.memoryNarrow)
                        accumulator.setValue(indexX.value & 0x00FF);
                    else if (flags.indexNarrow)
                        accumulator.setValue(indexX.value & 0x00FF);
                    else accumulator.setValue(indexX.value);
                    break;
                case 0xAA: //X <-- ACC
                    // Each of the four width combinations takes its own branch. Both narrow copies
                    // value; narrow accumulator with wide index uses getValue(); wide accumulator
                    // with narrow index keeps the low byte; both wide copies value.
                    if (flags.memoryNarrow)
                        if (flags.indexNarrow)
                            indexX.setValue(accumulator.value);
                        else indexX.setValue(accumulator.getValue());
                    else if (flags.indexNarrow)
                        indexX.setValue(accumulator.value & 0x00FF);
                    else indexX.setValue(accumulator.value);
                    break;
                case 0xA8: //Y <-- ACC
                    // Same four-way width handling as TAX, feeding Y.
                    if (flags.memoryNarrow)
                        if (flags.indexNarrow)
                            indexY.setValue(accumulator.value);
                        else indexY.setValue(accumulator.getValue());
                    else if (flags.indexNarrow)
                        indexY.setValue(accumulator.value & 0x00FF);
                    else indexY.setValue(accumulator.value);
                    break;
                case 0xBA://X <-- STACK POINTER
                    // The whole 16-bit stack pointer is passed to setValue, so any truncation
                    // happens inside the index Alu.
                    indexX.setValue(stackPointer);
                    break;
                case 0x9A://STACK POINTER <-- X
                    // Zero and negative are set from the full 16-bit pointer.
                    stackPointer = indexX.value;
                    flags.zero = (stackPointer==0x0000);
                    flags.negative=((stackPointer & 0x8000)==0x8000);
                    break;
                case 0x1B: //TCS
                    // Takes the full accumulator through getValue and leaves the flags unchanged.
                    stackPointer = accumulator.getValue();
                    break;
                case 0x3B: //TSC
                    // storeSplit writes the pointer into the accumulator, and the flags are then
                    // taken from the full 16-bit pointer.
                    accumulator.storeSplit(stackPointer);
                    flags.zero = (stackPointer==0x0000);
                    flags.negative = ((stackPointer & 0x8000) == 0x8000);
                    break;
                case 0x5B: //TCD
                    // Zero and negative come from the new 16-bit direct page.
                    directPage = accumulator.getValue();
                    flags.zero = directPage==0x0000;
                    flags.negative = (directPage & 0x8000)==0x8000;
                    break;
                case 0x7B: //TDC
                    accumulator.storeSplit(directPage);
                    flags.zero = (directPage==0x0000);
                    flags.negative =((directPage & 0x8000) == 0x8000);
                    break;
                default:
                    // Prints the opcode in hex and ends the JVM with status 0.
                    System.out.println("Unknown opcode: " + Integer.toHexString(opcode));
                    System.exit(0);
                    break;
            }
            // The table cost is added for every opcode, on top of any taken-branch, wide-transfer
            // or block-move cycles counted inside the switch.
            cyclesRun += Tables.cycles[opcode];
           
            //Deal with interrupts
            if ((irqPending && !flags.irqDisabled) || nmiPending) {
                //Out with the old
                pushByte(programBank);
                // Matches a mnemonic string rather than the opcode. Paired with WAI's decrement,
                // this pushes the address after WAI.
                if (Tables.mnemonics[opcode].equals("WAI")) programCounter++;
                // The bank, counter and flags go on the stack in the reverse of RTI's pull order,
                // so RTI restores them exactly.
                pushWord(programCounter);
                pushByte(flags.toByte());
                //In with the new
                programBank = 0;
                // Service starts in bank 0 at whichever vector the last request stored. Both
                // pending flags are cleared, so an NMI and an IRQ raised together produce one
                // service.
                programCounter = pendingVector;
                irqPending = false;
                nmiPending = false;
                //Additional status changes after push occurs
                flags.irqDisabled = true;
                // These changes come after the flags byte is pushed, so the saved status keeps the
                // caller's interrupt and decimal settings.
                flags.decimal = false;
            }
        }
        // cyclesRun stops at the first instruction boundary at or past cycles, so the result is
        // the overshoot: asking for 100 and ending at 104 returns 4. With cycles zero or negative,
        // nothing runs and -cycles comes back.
        return cyclesRun - cycles;
    }
   
    //Decode the operand and effective address for the opcode's addressing mode
    private void resolveAddress(int op) {
        // Each mode number comes from Tables.modes for the opcode. Word and long operands are read
        // at the current counter, which is then advanced by the operand length minus one in a
        // separate step.
        switch(Tables.modes[op]) {
            case 0:
            case 1:
            case 3:
            case 21:
            case 24://No operand
                // -1 in both fields marks that there is no operand.
                operand = -1;
                effectiveAddress = -1;
                break;
            case 2://Immediate byte
                // One byte goes into both fields, so the switch uses effectiveAddress as the
                // literal value.
                effectiveAddress = operand = bus.readByteBank(programBank, programCounter++);
                break;
            case 4://abs
                operand = bus.readWordBank(programBank, programCounter++);
                // The data bank fills bits 16-23. With dataBank 0x7E and operand 0x1234 the
                // address is 0x7E1234.
                effectiveAddress = (dataBank << 16) | operand;
                programCounter++;
                break;
            case 5://(a, x)
                operand = bus.readWordBank(programBank, programCounter++);
                // The pointer is read from the program bank at operand + X, and the word found
                // there becomes the jump target.
                effectiveAddress = bus.readWordBank(programBank, operand + indexX.value);
                programCounter++;
                break;
            case 6://a, x
                operand = bus.readWordBank(programBank, programCounter++);
                programCounter++;
                // + binds tighter than << and |, so X is added to the operand before the bank is
                // ORed in. With dataBank 0x7E, operand 0x1000 and X 0x10 the result is 0x7E1010.
                effectiveAddress = dataBank << 16 | operand + indexX.value;
                break;
            case 7://a, y
                operand = bus.readWordBank(programBank, programCounter++);
                programCounter++;
                effectiveAddress = dataBank << 16 | operand + indexY.value;
                break;
            case 8://(a)
                operand = bus.readWordBank(programBank, programCounter++);
                // The pointer word is always read from bank 0.
                effectiveAddress = bus.readWordBank(0, operand);
                programCounter++;
                break;
            case 9://long
                // Three operand bytes: one by the post-increment and two more here. The full
                // 24-bit value is the address.
                effectiveAddress = operand = bus.readLongBank(programBank, programCounter++);
                programCounter += 2;
                break;
            case 10://long, x
                operand = bus.readLongBank(programBank, programCounter++);
                programCounter += 2;
                // X is added to the whole 24-bit value, so it can carry into the bank bits.
                effectiveAddress = operand + indexX.value;
                break;
            case 11://dp
                operand = bus.readByteBank(programBank, programCounter++);
                // No bank bits are set, so readEffective and writeEffective reach bank 0. With
                // D=0x0100 and operand 0x20 the address is 0x0120.
                effectiveAddress = directPage + operand;
                break;
            case 12://dp, y
                operand = bus.readByteBank(programBank, programCounter++);
                effectiveAddress = directPage + operand + indexY.value;
                break;
            case 13://dp, x
                operand = bus.readByteBank(programBank, programCounter++);
                effectiveAddress = directPage + operand + indexX.value;
                break;
            case 14://(dp)
                operand = bus.readByteBank(programBank, programCounter++);
                // The pointer is read from bank 0 at D + operand, and the data bank is ORed in
                // above it.
                effectiveAddress = dataBank << 16 | bus.readWordBank(0, directPage + operand);
                break;
            case 15://[dp]
                operand = bus.readByteBank(programBank, programCounter++);
                // Reads a full 24-bit pointer from bank 0, so the data bank is not used.
                effectiveAddress = bus.readLongBank(0, directPage + operand);
                break;
            case 16://(dp, x)
                operand = bus.readByteBank(programBank, programCounter++);
                effectiveAddress = dataBank << 16 | bus.readWordBank(0, directPage + operand + indexX.value);
                break;
            case 17://(dp), y
                operand = bus.readByteBank(programBank, programCounter++);
                // Y is added after the bank is merged, so it can carry into the bank. With
                // dataBank 0x7E, pointer 0xFFF0 and Y 0x20 the address is 0x7F0010.
                effectiveAddress = (dataBank << 16 | bus.readWordBank(0, directPage + operand)) + indexY.value;
                break;
            case 18://[dp], y
                operand = bus.readByteBank(programBank, programCounter++);
                effectiveAddress = bus.readLongBank(0, directPage + operand) + indexY.value;
                break;
            case 19://Branches use this...
                operand = bus.readByteBank(programBank, programCounter++);
                // The byte cast sign-extends the offset, which is added to the counter already
                // past it, and the sum is masked to 16 bits. With the counter at 0x8002 and offset
                // 0xFE (-2) the target is 0x8000.
                effectiveAddress = programCounter + (byte)operand & 0xFFFF;
                break;
            case 20://BRL
                operand = bus.readWordBank(programBank, programCounter++);
                // The counter was advanced only once, so it still points at the second offset
                // byte, and the +1 makes the offset relative to the end of the instruction. Opcode
                // at 0x8000 with offset 0x0010 gives 0x8013.
                effectiveAddress = programCounter + (short)operand + 1 & 0xFFFF;
                break;
            case 22://S, d
                operand = bus.readByteBank(programBank, programCounter++);
                // Stack-relative: the address is stackPointer + operand with no bank bits, so it
                // stays in bank 0.
                effectiveAddress = stackPointer + operand;
                break;
            case 23://(d, s), y
                operand = bus.readByteBank(programBank, programCounter++);
                // The pointer is fetched from the stack area in bank 0. The data bank is merged
                // in, and Y is added afterwards, as in (dp), y.
                effectiveAddress = (dataBank << 16 | bus.readWordBank(0, stackPointer + operand)) + indexY.value;
                break;
            case 25://[a]
                operand = bus.readWordBank(programBank, programCounter++);
                // Reads a 24-bit pointer from bank 0 at the absolute operand.
                effectiveAddress = bus.readLongBank(0, operand);
                programCounter++;
                break;
            case 26://Immediate, accumulator sized
                // The width is decided at decode time from memoryNarrow, so a REP or SEP takes
                // effect from the next instruction. When narrow, LDA #imm consumes one operand
                // byte; when wide, two.
                if (!flags.memoryNarrow) {
                    operand = bus.readWordBank(programBank, programCounter++);
                    programCounter++;
                } else {
                    operand = bus.readByteBank(programBank, programCounter++);
                }
                effectiveAddress = operand;
                break;
            case 27://Immediate, index sized
                // Same as the accumulator-sized case, but keyed on indexNarrow, for X and Y
                // immediates.
                if (!flags.indexNarrow) {
                    operand = bus.readWordBank(programBank, programCounter++);
                    programCounter++;
                } else {
                    operand = bus.readByteBank(programBank, programCounter++);
                }
                effectiveAddress = operand;
                break;
            default:
                // Unlisted modes leave operand and effectiveAddress as the previous instruction
                // set them.
                break;
        }
    }
   
    /**
     * The low byte comes straight from value; the high-byte getters below go through getValue.
     */
    public final int getAccumulatorLow() {
        return accumulator.value & 0x00FF;
    }

    public final int getAccumulatorHigh() {
        return (accumulator.getValue() & 0xFF00) >> 8;
    }

    public final int getXLow() {
        return indexX.value & 0x00FF;
    }

    public final int getXHigh() {
        return (indexX.getValue() & 0xFF00) >> 8;
    }

    public final int getYLow() {
        return indexY.value & 0x00FF;
    }

    public final int getYHigh() {
        return (indexY.getValue() & 0xFF00) >> 8;
    }
   
    /**
     * Callers pass memoryNarrow or indexNarrow here. A set flag reads one byte and a clear flag
     * reads a word at effectiveAddress, whose bits 16-23 carry the bank.
     */
    private int readEffective(boolean narrow) {
        // The extra cycle for a word goes to the cycleCount field, not to execute's local
        // cyclesRun.
        int result;
        if (narrow)
            result = bus.readByte(effectiveAddress);
        else {
            result = bus.readWord(effectiveAddress);
            cycleCount++;//Reading a word consumes an extra cycle
        }
        return result;
    }
   
    /**
     * Writes one byte or a word at effectiveAddress according to the passed flag; the early return
     * keeps the byte path from reaching the word write. Word writes add to cycleCount as word
     * reads do.
     */
    private void writeEffective(int value, boolean narrow) {
        if (narrow) {
            bus.writeByte(effectiveAddress, value);
            return;
        }
        bus.writeWord(effectiveAddress, value);
        cycleCount++;//Writing a word consumes an extra cycle
    }
   
    //-------------------------------------------------------------------------
    // Request NMI
    //-------------------------------------------------------------------------
    public final void requestNmi() {
        // Only marks the request. execute services it at the next instruction boundary whatever
        // irqDisabled holds.
        nmiPending = true;
        pendingVector = nmiVector;
    }

    //-------------------------------------------------------------------------
    // Request interrupt
    //-------------------------------------------------------------------------
    public final void requestIrq() {
        // Stays pending while irqDisabled is set, and it overwrites pendingVector even if an NMI
        // is already waiting.
        irqPending = true;
        pendingVector = irqVector;
    }
   
    //-------------------------------------------------------------------------
    // CPU vector handlers
    //-------------------------------------------------------------------------
    private void serviceCop() {
        //Out with the old
        pushByte(programBank);
        //Skip return address
        programCounter++;
        // The counter pushed is one past where resolveAddress left it, so RTI resumes one byte
        // further on. The push order, bank then word then flags, matches the interrupt path.
        pushWord(programCounter);
        pushByte(flags.toByte());
        // The handler runs in bank 0 at the vector loaded by reset.
        programBank = 0;
        programCounter = copVector;
        //Additional status changes after push occurs
        flags.decimal = false;
        flags.irqDisabled = true;
    }
   
    private void serviceBrk() {
        //Out with the old
        pushByte(programBank);
        //Skip return address
        programCounter++;
        // Same sequence as serviceCop, with brkVector as the target. Neither method looks at
        // irqDisabled or the pending flags.
        pushWord(programCounter);
        pushByte(flags.toByte());
        programBank = 0;
        programCounter = brkVector;
        //Additional status changes after push occurs
        flags.decimal = false;
        flags.irqDisabled = true;
    }

    /**
     * Reports the accumulator width flag so code outside this class can tell byte from word mode.
     */
    public final boolean isAccumulatorNarrow() {
        return flags.memoryNarrow;
    }
}
