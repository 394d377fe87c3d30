/*
 * Emulates a tile-based video chip together with the I/O registers around it. readRegister and
 * writeRegister decode bus addresses into VRAM, OAM and palette memory, scroll and layer settings,
 * multiply and divide units, work-RAM access through the Bus, the APU ports and a joypad. The
 * caller renders one line at a time: renderScanline fills the row with palette entry 0, then draws
 * background layers through renderLayer, sprites through renderSprites, or the rotated layer
 * through renderAffine, writing packed RGB ints into the array that setFramebuffer takes from a
 * Screen. setFramebuffer must come before any rendering, and bus and apuPorts must be set before
 * the registers that use them are accessed. The caller also drives blank status and the horizontal
 * counter through setVBlank, clearVBlank, setHBlank and clearHBlank, and polls isIrqPending, which
 * compares scanline with the line written to 0x4209 and 0x420A.
 */
package unnamed;

public final class Ppu {

    /**
     * VRAM byte index saved by 0x2116 and 0x2117; remapped writes to 0x2118 and 0x2119 are placed
     * relative to it, not relative to vramPointer.
     */
    private int remapBase;
    /**
     * Position 0 to 31 in the serial joypad read of 0x4016.
     */
    private int joypadReadIndex;
    private int remapIndex;

    private int remapLowMask;
    private int remapHighMask;
    private int remapShift;

    /**
     * Indexed by the remap mode from bits 2 and 3 of 0x2115: mode 1 uses high mask 0xff00 and
     * shift 5, mode 2 uses 0xfe00 and 6, and mode 3 uses 0xfc00 and 7.
     */
    private int[] remapLengths = new int[] {0, 32, 64, 128};
    private int[] remapHighMasks = new int[] {0, 65280, 65024, 64512};
    private int[] remapShifts = new int[] {0, 5, 6, 7};

    private boolean remapping;

    public Bus bus;

    /**
     * Read back through 0x213c. setHBlank sets it to 0x100, clearHBlank sets it to 0, and each
     * read of 0x213c adds 1.
     */
    private int horizontalCounter;

    private int matrixA;
    private int matrixB;
    private int matrixC;
    private int matrixD;

    private int centerX;
    private int centerY;

    public int palRegion;

    private boolean spritesEnabled;

    /**
     * The three product bytes returned by 0x2134 to 0x2136. They keep these starting values until
     * the first write to 0x211c.
     */
    private int productHigh = 100;
    private int productMid = 100;
    private int productLow = 85;

    private boolean horizontalCounterLatch;
    private boolean verticalCounterLatch;

    private int wramAddressLow;
    private int wramAddressMid;
    private int wramAddressHigh;

    /**
     * Offset from 0x7e0000 for 0x2180 accesses. It is 17 bits wide when set through 0x2181 to
     * 0x2183, and it rises by 1 after each read or write of 0x2180.
     */
    private int wramAddress;

    private int irqLineHigh;
    private int irqLineLow;
    private int irqLine;

    /**
     * Set to 128 by isIrqPending and returned once by a read of 0x4211, which clears it.
     */
    private int irqStatus;

    public ApuPorts apuPorts = null;

    private int spriteSizeSelect;
    private int nameTableBase;
    /**
     * Current line for rendering and for the IRQ compare. renderScanline and fillBackdropRow set
     * it.
     */
    public int scanline;
    /**
     * First sprite number of the rotation. renderSprites draws sprite (oamIndex + i) & 127 for i
     * from 127 down to 0, so the sprite at oamIndex is drawn last and ends up in front.
     */
    public int oamIndex;

    /**
     * 256 ints per line, with pixel x of line y at (y << 8) + x. It is null until setFramebuffer
     * is called.
     */
    private int[] framebuffer;

    private int dividend;

    /**
     * One byte per entry. A word at word address w covers indices 2w and 2w + 1. 0x2119 writes the
     * even index, which renderLayer reads as the map attribute byte, and 0x2118 writes the odd
     * index, which it reads as the low tile number.
     */
    public int[] vram = new int[65536];
    /**
     * Two bytes per colour for 256 colours, filled through 0x2121 and 0x2122.
     */
    public int[] paletteRam = new int[256 * 2];
    /**
     * 128 sprites of 4 bytes each (X, Y, tile, attributes), followed by 32 bytes that hold 2 extra
     * bits per sprite.
     */
    public int[] oam = new int[128 * 4 + 32];

    public BgLayer bg0 = new BgLayer(0);
    public BgLayer bg1 = new BgLayer(1);
    public BgLayer bg2 = new BgLayer(2);
    public BgLayer bg3 = new BgLayer(3);

    /**
     * Packed 0xRRGGBB for each colour index. Writes to 0x2100 rebuild it with brightness applied;
     * a completed 0x2122 pair writes one entry at full level.
     */
    private int[] palette = new int[256];

    /**
     * Full-brightness 0 to 255 levels per colour index, decoded from paletteRam through
     * levelTable.
     */
    private int[] redLevels = new int[256];
    private int[] greenLevels = new int[256];
    private int[] blueLevels = new int[256];

    /**
     * Selects one sprite's 2-bit field in an extra OAM byte: sprite n uses mask attrMasks[n & 3].
     */
    private final int[] attrMasks;
    /**
     * Byte steps for the two low bits of 0x2115. Because vramPointer is a byte index, one word is
     * 2.
     */
    private final int[] vramIncrementTable;
    /**
     * Row chosen by bits 5 to 7 of 0x2101, column by a sprite's size bit; the result is the
     * sprite's width and height in pixels.
     */
    private final int[][] spriteSizeTable;
    private final int[][] bgShiftTable;

    /**
     * Bits per pixel of bg0 to bg3 for each mode 0 to 7. A 0 entry belongs to a layer that the
     * mode does not use.
     */
    private final int[][] bgDepthTable;

    /**
     * Maps a 5-bit colour component to 0..255, e.g. 0 to 0, 16 to 132 and 31 to 255.
     */
    private final int[] levelTable;

    /**
     * Cleared when bit 7 of a 0x2100 write is set.
     */
    public boolean displayEnabled;
    /**
     * Low four bits of 0x2100. Palette levels are scaled by brightness / 15.
     */
    private int brightness;
    private int lastControl;
    private int nameTableAlt;
    /**
     * Byte index into oam, equal to the 9-bit word address times 2.
     */
    private int oamAddressLow, oamAddressHigh;
    private int oamAddress;
    /**
     * Bit 7 of 0x2103. When it is 1, oamIndex follows the OAM address; otherwise it is 0.
     */
    private int oamPriorityRotation;

    private int bgMode;

    private int irqFlags;
    public boolean nmiEnabled;
    private boolean irqEnabled;

    /**
     * Byte index into paletteRam. paletteLatch is true when the next 0x2122 write is the first
     * byte of a colour.
     */
    private int paletteIndex;
    private boolean paletteLatch;

    private int addrLowWrite, addrHighWrite;
    /**
     * Byte index into vram, i.e. the word address times 2. It is masked to 16 bits when set
     * through 0x2116 and 0x2117, but not as it increments.
     */
    private int vramPointer;
    /**
     * Last byte written to each of the eight scroll registers. It becomes the low byte when the
     * second write of a pair arrives.
     */
    private int latchA, latchB, latchC, latchD, latchE, latchF, latchG, latchH;

    /**
     * One shared pair state for all eight scroll registers. It holds the register whose first byte
     * was just written, so a write to a different register in between starts a new pair.
     */
    private int pendingWriteReg;

    /**
     * Bit 7 of 0x2115. When set, the address advances after 0x2119 writes and 0x213a reads; when
     * clear, after 0x2118 writes and 0x2139 reads.
     */
    private boolean incrementHigh;
    private int vramIncrement;

    /**
     * Returned and cleared by a read of 0x4210. setVBlank sets it to 0x80 and clearVBlank sets it
     * to 0.
     */
    private int nmiStatus;
    /**
     * Bit 7 is VBlank, bit 6 HBlank and bit 0 joypad busy. 0x4212 reads it without clearing it.
     */
    private int blankStatus;

    /**
     * Key bits set by the press and release methods. 0x4219 and 0x4218 return them directly, and
     * 0x4016 returns them bit by bit.
     */
    private int joypadHigh;
    private int joypadLow;

    /**
     * Operands and results of the divider. remainderLow and remainderHigh also receive the 8 by 8
     * product from 0x4203.
     */
    private int dividendLow;
    private int dividendHigh;
    private int quotientLow;
    private int quotientHigh;
    private int remainderLow;
    private int remainderHigh;
    private int factorLow;
    private int factorHigh;

    /**
     * Bit-plane rows of the tile renderLayer is drawing. With 16-pixel tiles, two 8-bit rows are
     * joined so that bit 15 is the leftmost pixel.
     */
    private int tilePlane0;
    private int tilePlane1;
    private int tilePlane2;
    private int tilePlane3;
    private int tilePlane4;
    private int tilePlane5;
    private int tilePlane6;
    private int tilePlane7;

    /**
     * Builds the lookup tables, then runs reset, which clears the memories and the BgLayer state.
     * The BgLayer fields are created by their initialisers before this body runs.
     */
    public Ppu() {
        attrMasks = new int[] {3, 12, 48, 192};
        vramIncrementTable = new int[] {2, 64, 128, 256};
        spriteSizeTable = new int[][] {{8, 16}, {8, 32}, {8, 64}, {16, 32}, {16, 64}, {32, 64}, {16, 32}, {16, 32}};
        bgShiftTable = new int[][] {{4, 4, 4, 4}, {16, 16, 4, 0}, {16, 16, 0, 0}, {256, 16, 0, 0}, {256, 4, 0, 0}, {16, 4, 0, 0}, {16, 0, 0, 0}, {256, 0, 0, 0}};
        bgDepthTable = new int[][] {{2, 2, 2, 2}, {4, 4, 2, 0}, {4, 4, 0, 0}, {8, 4, 0, 0}, {8, 2, 0, 0}, {4, 2, 0, 0}, {4, 0, 0, 0}, {8, 0, 0, 0}};
        levelTable = new int[] {0, 8, 16, 25, 33, 41, 49, 58, 66, 74, 82, 90, 99, 107, 115, 123, 132, 140, 148, 156, 165, 173, 181, 189, 197, 206, 214, 222, 230, 239, 247, 255};
        nmiStatus = 0;
        blankStatus = 0;
        joypadHigh = 0;
        joypadLow = 0;
        reset();
    }

    /**
     * Returns 0 for any address without a case. Several reads have side effects: counters,
     * pointers and latches advance, and status bytes clear.
     */
    public final int readRegister(int address) {
        int result = 0;
        switch (address) {
            case 0x2134:
                result = productLow;
                break;
            case 0x2135:
                result = productMid;
                break;
            case 0x2136:
                result = productHigh;
                break;
            case 0x2137:
                // Makes the next reads of 0x213c and 0x213d return the low byte first.
                verticalCounterLatch = horizontalCounterLatch = true;
                break;
            case 0x2139:
                // vramPointer can grow past the array after many increments, so out-of-range reads
                // return 0. 0x2139 reads the odd byte, 0x213a the even one.
                if (vramPointer + 1 < vram.length) {
                    result = vram[vramPointer + 1];
                }
                if (!incrementHigh) {
                    vramPointer += vramIncrement;
                }
                break;
            case 0x213a:
                if (vramPointer < vram.length) {
                    result = vram[vramPointer];
                }
                if (incrementHigh) {
                    vramPointer += vramIncrement;
                }
                break;
            // Reads alternate between the low 8 bits and bit 8 of the counter. For counter 0x105
            // with the latch set, the reads give 0x05 and then 1, though the counter itself also
            // steps on each read.
            case 0x213c:
                if (horizontalCounterLatch) {
                    result = horizontalCounter & 255;
                } else {
                    result = (horizontalCounter & 256) >> 8;
                }
                horizontalCounterLatch = !horizontalCounterLatch;
                horizontalCounter++;
                break;
            case 0x213d:
                if (verticalCounterLatch) {
                    result = scanline & 255;
                } else {
                    result = (scanline & 256) >> 8;
                }
                verticalCounterLatch = !verticalCounterLatch;
                break;
            case 0x213e:
                result = 0x1;
                break;
            // palRegion appears in bit 4, so 1 reads as 0x10.
            case 0x213f:
                result = palRegion << 4;
                break;
            // Delegates to apuPorts, which must be set before these ports are read.
            case 0x2140:
            case 0x2141:
            case 0x2142:
            case 0x2143:
                result = apuPorts.readPort(address);
                break;
            // Reads the byte at 0x7e0000 plus wramAddress from the Bus, then moves to the next
            // byte.
            case 0x2180:
                result = bus.readByte(0x7e0000 + wramAddress);
                ++wramAddress;
                break;
            case 0x2181:
                result = wramAddress & 255;
                break;
            case 0x2182:
                result = (wramAddress & 65280) >> 8;
                break;
            case 0x2183:
                result = (wramAddress & 16711680) >> 16;
                break;
            case 0x21c2:
                result = 32;
                break;
            case 0x21c3:
                result = 32;
                break;
            case 0x4016:
                // Returns one bit per read, highest first: joypadHigh for reads 0 to 7,
                // joypadLow for 8 to 15, then zeros, wrapping at 32. Writing 0x4016 restarts
                // at 0.
                if (joypadReadIndex < 8) {
                    result = (joypadHigh & (128 >> joypadReadIndex)) >> (7 - joypadReadIndex);
                } else if (joypadReadIndex < 0x10) {
                    result = (joypadLow & (128 >> (joypadReadIndex & 7))) >> (7 - (joypadReadIndex & 7));
                } else {
                    result = 0;
                }
                joypadReadIndex = joypadReadIndex + 1 & 31;
                break;
            // Sets bit 7 of irqFlags, then returns nmiStatus once and clears it.
            case 0x4210:
                irqFlags |= 128;
                result = nmiStatus;
                nmiStatus = 0;
                break;
            case 0x4211:
                result = irqStatus;
                irqStatus = 0;
                break;
            case 0x4212:
                result = blankStatus;
                break;
            case 0x4214:
                result = quotientLow;
                break;
            case 0x4215:
                result = quotientHigh;
                break;
            case 0x4216:
                result = remainderLow;
                break;
            case 0x4217:
                result = remainderHigh;
                break;
            case 0x4218:
                result = joypadLow;
                break;
            case 0x4219:
                result = joypadHigh;
                break;
        }
        return result;
    }

    /**
     * Always returns -1. Addresses with no case are ignored.
     */
    public final int writeRegister(int address, int value) {
        switch (address) {
            case 0x2100:
                displayEnabled = (value & 128) == 0;
                brightness = value & 0xf;
                // Rebuilds every palette entry at the new brightness using integer division. Level
                // 255 at brightness 7 gives 255 * 7 / 15 = 119, and brightness 0 gives black.
                for (int index = 0; index < 256; index++) {
                    palette[index] =
                        (redLevels[index] * brightness / 0xf << 16 | greenLevels[index] * brightness / 0xf << 8 | blueLevels[index] * brightness / 0xf);
                }
                break;
            case 0x2101:
                if (value != lastControl) {
                    // Logs each value that differs from the previous 0x2101 write.
                    System.out.println("$2101: " + Integer.toHexString(value));
                }
                lastControl = value;
                // Bits 0 and 1 pick the sprite tile base in 16384-byte steps. Bits 3 and 4 add
                // 8192-byte steps for sprites whose tile number exceeds 255: for value 0x09 the
                // base is 16384 and the alternate base is 24576.
                nameTableBase = (value & 0x3) << 14;
                nameTableAlt = ((value & 0x18) << 10) + nameTableBase;
                spriteSizeSelect = (value & 224) >> 5;
                break;
            case 0x2102:
                oamAddressLow = value;
                // Word address times 2. Low byte 6 with high bit 0 gives byte 12, and with
                // rotation on, oamIndex 3.
                oamAddress = (((oamAddressHigh & 1) << 8 | oamAddressLow) << 1);
                if (oamPriorityRotation == 1) {
                    oamIndex = oamAddress >> 2;
                } else {
                    oamIndex = 0;
                }
                break;
            case 0x2103:
                oamAddressHigh = value;
                oamAddress = (((oamAddressHigh & 1) << 8 | oamAddressLow) << 1);
                oamPriorityRotation = (value & 0x80) >> 7;
                if (oamPriorityRotation == 1) {
                    oamIndex = oamAddress >> 2;
                } else {
                    oamIndex = 0;
                }
                break;
            case 0x2104:
                // Addresses past the 544 OAM bytes reach the last 32 again; the index wraps
                // after the last of the 544 OAM bytes, or after such a mirrored byte.
                oam[oamAddress < oam.length ? oamAddress : 512 | (oamAddress & 0x1f)] = value;
                if (++oamAddress >= oam.length) {
                    oamAddress = 0;
                }
                break;
            // Bits 4 to 7 set the 8 or 16 pixel tile size of bg0 to bg3, and the low 3 bits index
            // bgDepthTable.
            case 0x2105:
                bg3.setTileSize((value & 0x80) >> 7);
                bg2.setTileSize((value & 0x40) >> 6);
                bg1.setTileSize((value & 0x20) >> 5);
                bg0.setTileSize((value & 0x10) >> 4);
                bgMode = value & 0x7;

                bg0.colorDepth = bgDepthTable[bgMode][0];
                bg1.colorDepth = bgDepthTable[bgMode][1];
                bg2.colorDepth = bgDepthTable[bgMode][2];
                bg3.colorDepth = bgDepthTable[bgMode][3];
                // Mode 7 sets bg0 to a 65536-pixel square so that its own pixel sizes are not
                // limited by the screen size.
                if (bgMode == 7) {
                    bg0.heightPixels = (bg0.widthPixels = 0x10000);
                }
                // bgMode keeps bit 3 as well, so 0x09 uses the depths of mode 1 but the separate
                // draw order of case 9 in renderScanline. Values 8 and 10 to 15 match no case
                // there and draw only the backdrop.
                bgMode = value & 0xf;
                break;
            case 0x2106:
                break;
            case 0x2107:
                // Bits 2 to 6 give the map base in 2048-byte steps, e.g. 0x04 gives 2048. Bits 0
                // and 1 go to setScreenSize.
                bg0.mapBase = (value & 0x7c) << 9;
                bg0.setScreenSize(value & 0x3);
                break;
            case 0x2108:
                bg1.mapBase = (value & 0x7c) << 9;
                bg1.setScreenSize(value & 0x3);
                break;
            case 0x2109:
                bg2.mapBase = (value & 0x7c) << 9;
                bg2.setScreenSize(value & 0x3);
                break;
            case 0x210a:
                bg3.mapBase = (value & 0x7c) << 9;
                bg3.setScreenSize(value & 0x3);
                break;
            case 0x210b:
                // Each nibble gives a tile data base in 8192-byte steps: low nibble for the first
                // layer, high nibble for the second.
                bg0.tileBase = (value & 0xf) << 13;
                bg1.tileBase = (value & 0xf0) << 9;
                break;
            case 0x210c:
                bg2.tileBase = (value & 0xf) << 13;
                bg3.tileBase = (value & 0xf0) << 9;
                break;
            // Takes two writes, with the first used alone and then as the low byte: 0x34 followed
            // by 0x01 gives 0x134. bg0 keeps the whole high byte, while bg1 to bg3 keep only its
            // low 3 bits.
            case 0x210d:
                if (pendingWriteReg == 0x210d) {
                    bg0.setHorizontalScroll(value << 8 | latchA);
                    pendingWriteReg = 0;
                } else {
                    bg0.setHorizontalScroll(value);
                    pendingWriteReg = 0x210d;
                }
                latchA = value;
                break;
            case 0x210e:
                if (pendingWriteReg == 0x210e) {
                    // The even registers set the vertical scroll that renderLayer adds to the
                    // scanline. The odd registers go through setHorizontalScroll.
                    bg0.verticalScroll = value << 8 | latchB;
                    pendingWriteReg = 0;
                } else {
                    bg0.verticalScroll = value;
                    pendingWriteReg = 0x210e;
                }
                latchB = value;
                break;
            case 0x210f:
                if (pendingWriteReg == 0x210f) {
                    bg1.setHorizontalScroll((value & 0x7) << 8 | latchC);
                    pendingWriteReg = 0;
                } else {
                    bg1.setHorizontalScroll(value);
                    pendingWriteReg = 0x210f;
                }
                latchC = value;
                break;
            case 0x2110:
                if (pendingWriteReg == 0x2110) {
                    bg1.verticalScroll = (value & 0x7) << 8 | latchD;
                    pendingWriteReg = 0;
                } else {
                    bg1.verticalScroll = value;
                    pendingWriteReg = 0x2110;
                }
                latchD = value;
                break;
            case 0x2111:
                if (pendingWriteReg == 0x2111) {
                    bg2.setHorizontalScroll((value & 0x7) << 8 | latchE);
                    pendingWriteReg = 0;
                } else {
                    bg2.setHorizontalScroll(value);
                    pendingWriteReg = 0x2111;
                }
                latchE = value;
                break;
            case 0x2112:
                if (pendingWriteReg == 0x2112) {
                    bg2.verticalScroll = (value & 0x7) << 8 | latchF;
                    pendingWriteReg = 0;
                } else {
                    bg2.verticalScroll = value;
                    pendingWriteReg = 0x2112;
                }
                latchF = value;
                break;
            case 0x2113:
                if (pendingWriteReg == 0x2113) {
                    bg3.setHorizontalScroll((value & 0x7) << 8 | latchG);
                    pendingWriteReg = 0;
                } else {
                    bg3.setHorizontalScroll(value);
                    pendingWriteReg = 0x2113;
                }
                latchG = value;
                break;
            case 0x2114:
                if (pendingWriteReg == 0x2114) {
                    bg3.verticalScroll = (value & 0x7) << 8 | latchH;
                    pendingWriteReg = 0;
                } else {
                    bg3.verticalScroll = value;
                    pendingWriteReg = 0x2114;
                }
                latchH = value;
                break;
            case 0x2115:
                incrementHigh = (value & 0x80) == 128;
                // A mode of 0 in bits 2 and 3 writes linearly. Any other mode turns on remapping
                // with the masks of that mode.
                if (((value & 0xc) >> 2) == 0) {
                    remapping = false;
                    vramIncrement = vramIncrementTable[value & 3];
                } else {
                    remapping = true;
                    int mode = (value & 0xc) >> 2;
                    // remapLengths gives 31, 63 or 127 for modes 1 to 3. Index 0 of these three
                    // tables is never read, since mode 0 takes the other branch.
                    remapLowMask = remapLengths[mode] - 1;
                    remapHighMask = remapHighMasks[mode];
                    remapShift = remapShifts[mode];
                    // remapIndex restarts only here and in reset(); writing 0x2116 or 0x2117 moves
                    // remapBase but keeps the running remapIndex.
                    remapIndex = 0;
                    // Logs the low mask each time remapping is switched on.
                    System.out.println("Fullg " + remapLowMask);
                }
                vramIncrement = vramIncrementTable[value & 3];
                break;
            case 0x2116:
                addrLowWrite = value;
                // Word address to byte index: high 0x12 and low 0x34 give 0x1234 << 1 = 0x2468.
                vramPointer = ((addrHighWrite << 8 | addrLowWrite) << 1) & 0xffff;
                remapBase = vramPointer;
                break;
            case 0x2117:
                addrHighWrite = value;
                vramPointer = ((addrHighWrite << 8 | addrLowWrite) << 1) & 0xffff;
                remapBase = vramPointer;
                break;
            case 0x2118:
                // Linear writes mask the index to 16 bits, so they wrap inside vram even when
                // vramPointer has gone past it.
                if (!remapping) {
                    vram[(vramPointer + 1) & 0xffff] = value;
                    if (!incrementHigh) {
                        vramPointer += vramIncrement;
                    }
                } else {
                    // Swizzled target byte. Mode 1 example (mask 31, shift 5, high mask 0xff00):
                    // remapIndex 1 lands 16 bytes past remapBase+1, 32 lands 2 bytes past, and 33
                    // lands 18 bytes past.
                    vram[(remapBase + 1 + ((remapIndex & remapLowMask) << 4) + ((remapIndex >> remapShift) << 1) + ((remapIndex & remapHighMask) << 1) - ((remapIndex & remapHighMask) >> 4)) & 0xffff] =
                            value;
                    // The address advances only on the byte chosen by incrementHigh. vramPointer
                    // moves by 2 only so that reads stay in step; the target comes from remapBase
                    // and remapIndex.
                    if (!incrementHigh) {
                        remapIndex++;
                        vramPointer += 2;
                    }
                }
                break;
            case 0x2119:
                // Same scheme as 0x2118, but for the even byte of the word, with no +1 offset.
                if (!remapping) {
                    vram[vramPointer & 0xffff] = value;
                    if (incrementHigh) {
                        vramPointer += vramIncrement;
                    }
                } else {
                    vram[(remapBase + ((remapIndex & remapLowMask) << 4) + ((remapIndex >> remapShift) << 1) + ((remapIndex & remapHighMask) << 1) - ((remapIndex & remapHighMask) >> 4)) & 0xffff] =
                            value;
                    if (incrementHigh) {
                        remapIndex++;
                        vramPointer += 2;
                    }
                }
                break;
            // Each write shifts the older byte down, so the last two writes form a 16-bit value,
            // low byte first: 0x00 then 0x01 gives 0x0100.
            case 0x211b:
                matrixA = matrixA >> 8 | value << 8;
                break;
            case 0x211c:
                matrixB = matrixB >> 8 | value << 8;
                // Multiplies the signed 16-bit matrixA by the last byte written here, read as
                // signed. 0x0100 times 0xff (-1) gives -256, so the low, mid and high bytes are
                // 0x00, 0xff and 0xff.
                int product = (short) matrixA * (byte) (matrixB >> 8);
                productLow = product & 0xff;
                productMid = (product & 0xff00) >> 8;
                productHigh = (product & 0xff0000) >> 16;
                break;
            case 0x211d:
                matrixC = matrixC >> 8 | value << 8;
                break;
            case 0x211e:
                matrixD = matrixD >> 8 | value << 8;
                break;
            case 0x211f:
                centerX = centerX >> 8 | value << 8;
                break;
            case 0x2120:
                centerY = centerY >> 8 | value << 8;
                break;
            case 0x2121:
                // Colour number to byte index. The latch makes the next 0x2122 write the first
                // byte of the pair.
                paletteIndex = value << 1;
                paletteLatch = true;
                break;
            case 0x2122:
                paletteRam[paletteIndex] = value;
                if (!paletteLatch) {
                    final int index = paletteIndex >> 1;
                    // Decoded when the second byte of a pair arrives: red is bits 0 to 4 of the
                    // first byte, green is its bits 5 to 7 joined with bits 0 and 1 of the second,
                    // and blue is bits 2 to 6 of the second. Bytes 0x1f, 0x00 give pure red at
                    // level 255.
                    redLevels[index] = levelTable[paletteRam[paletteIndex - 1] & 31];
                    blueLevels[index] = levelTable[(paletteRam[paletteIndex] & 124) >> 2];
                    greenLevels[index] = levelTable[((paletteRam[paletteIndex] & 3) << 3) | ((paletteRam[paletteIndex - 1] & 0xe0) >> 5)];
                    // This entry is stored at full brightness. The brightness is applied to it only
                    // on the next write to 0x2100.
                    palette[index] = redLevels[index] << 16 | greenLevels[index] << 8 | blueLevels[index];
                }
                paletteLatch = !paletteLatch;
                // Wraps to colour 0 after the last byte of colour 255.
                if (++paletteIndex == paletteRam.length) {
                    paletteIndex = 0;
                }
                break;
            case 0x212c:
                bg3.enabled = (value & 8) == 8;
                bg2.enabled = (value & 4) == 4;
                bg1.enabled = (value & 2) == 2;
                bg0.enabled = (value & 1) == 1;
                spritesEnabled = (value & 0x10) == 0x10;
                break;
            case 0x212d:
                // Adds layers only: a bit can turn a flag on but never off, so the result is
                // 0x212c OR 0x212d until the next 0x212c write replaces it.
                if (!spritesEnabled) {
                    spritesEnabled = (value & 0x10) == 0x10;
                }
                if (!bg3.enabled) {
                    bg3.enabled = (value & 8) == 8;
                }
                if (!bg2.enabled) {
                    bg2.enabled = (value & 4) == 4;
                }
                if (!bg1.enabled) {
                    bg1.enabled = (value & 2) == 2;
                }
                if (!bg0.enabled) {
                    bg0.enabled = (value & 1) == 1;
                }
                break;
            case 0x2140:
            case 0x2141:
            case 0x2142:
            case 0x2143:
                // Writes go only to apuPorts.resetPhase; the written value is not passed on.
                apuPorts.resetPhase(address);
                break;
            case 0x2180:
                bus.writeByte(0x7e0000 + wramAddress, value);
                ++wramAddress;
                break;
            case 0x2181:
                // Each byte is kept, and the address is rebuilt from all three; 0x2183 keeps only
                // bit 0, so the highest value is 0x1ffff.
                wramAddress = (wramAddressHigh << 16 | wramAddressMid << 8 | (wramAddressLow = value));
                break;
            case 0x2182:
                wramAddress = (wramAddressHigh << 16 | (wramAddressMid = value) << 8 | wramAddressLow);
                break;
            case 0x2183:
                wramAddress = ((wramAddressHigh = value & 1) << 16 | wramAddressMid << 8 | wramAddressLow);
                break;
            case 0x4016:
                joypadReadIndex = 0;
                break;
            case 0x4200:
                // Bit 7 enables NMI and bit 5 enables the line IRQ checked by isIrqPending.
                irqFlags = value;
                nmiEnabled = (value & 128) == 128;
                irqEnabled = (value & 32) == 32;
                break;
            case 0x4202:
                factorLow = value;
                break;
            case 0x4203:
                factorHigh = value;
                // Unsigned 8 by 8 product into the remainder bytes: 0x12 * 0x10 = 0x120 gives low
                // 0x20 and high 0x01.
                int prod = factorHigh * factorLow;
                remainderLow = prod & 0xff;
                remainderHigh = (prod & 0xff00) >> 8;
                break;
            case 0x4204:
                dividendLow = value;
                dividend = dividendHigh << 8 | dividendLow;
                break;
            case 0x4205:
                dividendHigh = value;
                dividend = dividendHigh << 8 | dividendLow;
                break;
            case 0x4206:
                // A divisor of 0 leaves the previous quotient and remainder as they were.
                if (value != 0) {
                    // 1000 / 7 gives quotient 142 (0x8e) and remainder 6.
                    final int quotient = dividend / value;
                    quotientLow = quotient & 0xff;
                    quotientHigh = (quotient & 0xff00) >> 8;
                    final int rem = dividend % value;
                    remainderLow = rem & 0xff;
                    remainderHigh = (rem & 0xff00) >> 8;
                }
                break;
            case 0x4209:
                irqLineLow = value;
                // Line compared with scanline by isIrqPending.
                irqLine = irqLineHigh << 8 | irqLineLow;
                break;
            case 0x420A:
                irqLineHigh = value;
                irqLine = irqLineHigh << 8 | irqLineLow;
                break;
            case 0x4210:
                nmiStatus = value;
                break;

        }
        return -1;
    }

    /**
     * Marks the start of vertical blank: 0x4212 then shows bits 7 and 0, and 0x4210 returns 0x80
     * once.
     */
    public final void setVBlank() {
        // Sets bits 0 (joypad read busy) and 7 (VBlank). clearJoypadBusy clears only bit 0.
        blankStatus |= 0x1 | 0x80;
        nmiStatus = 0x80;
    }

    public final void clearVBlank() {
        blankStatus &= ~0x80;
        nmiStatus = 0;
    }

    /**
     * Sets bit 6 of blankStatus and moves horizontalCounter to 0x100; clearHBlank undoes both.
     */
    public final void setHBlank() {
        blankStatus |= 0x40;
        horizontalCounter = 0x100;
    }

    public final void clearHBlank() {
        blankStatus &= ~0x40;
        horizontalCounter = 0;
    }

    public final void clearJoypadBusy() {
        blankStatus &= ~0x1;
    }

    /**
     * Each press sets and each release clears one bit. joypadHigh holds keys 6, 4, 8, 2, pound,
     * star, 7 and 0 in bits 0 to 7; joypadLow holds 3, 1, 9 and 5 in bits 4 to 7. Key 0 is
     * therefore the first bit read through 0x4016.
     */
    public final void pressKey6() {
        joypadHigh |= 0x1;
    }

    public final void releaseKey6() {
        joypadHigh &= ~0x1;
    }

    public final void pressKey4() {
        joypadHigh |= 0x2;
    }

    public final void releaseKey4() {
        joypadHigh &= ~0x2;
    }

    public final void pressKey2() {
        // Bit 3 is key 2 (up) and bit 2 is key 8 (down). 0x4016 and 0x4219 report these bits.
        joypadHigh |= 0x8;
    }

    public final void releaseKey2() {
        joypadHigh &= ~0x8;
    }

    public final void pressKey8() {
        joypadHigh |= 0x4;
    }

    public final void releaseKey8() {
        joypadHigh &= ~0x4;
    }

    public final void pressPound() {
        joypadHigh |= 0x10;
    }

    public final void releasePound() {
        joypadHigh &= ~0x10;
    }

    public final void pressKey7() {
        joypadHigh |= 0x40;
    }

    public final void releaseKey7() {
        joypadHigh &= ~0x40;
    }

    public final void releaseKey0() {
        joypadHigh &= ~0x80;
    }

    public final void pressKey0() {
        joypadHigh |= 0x80;
    }

    public final void pressKey9() {
        joypadLow |= 0x40;
    }

    public final void releaseKey9() {
        joypadLow &= ~0x40;
    }

    public final void pressKey5() {
        joypadLow |= 0x80;
    }

    public final void releaseKey5() {
        joypadLow &= ~0x80;
    }

    public final void pressKey1() {
        joypadLow |= 0x20;
    }

    public final void releaseKey1() {
        joypadLow &= ~0x20;
    }

    public final void pressKey3() {
        joypadLow |= 0x10;
    }

    public final void releaseKey3() {
        joypadLow &= ~0x10;
    }

    public final void pressStar() {
        joypadHigh |= 0x20;
    }

    public final void releaseStar() {
        joypadHigh &= ~0x20;
    }

    /**
     * Draws back to front, so a later call covers earlier pixels wherever its pixel value is not
     * 0. In modes 0 to 6, high-priority bg1 and bg0 and sprite priority 3 end up in front. Case 9
     * draws high-priority bg2 last, in front of everything.
     */
    public final void renderScanline(int line) {
        scanline = line;
        final int rowBase = line << 8;
        for (int x = 0; x < 256; x++) {
            framebuffer[rowBase + x] = palette[0];
        }
        switch (bgMode) {
            case 0x0:
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
                renderLayer(bg3, 0);
                renderLayer(bg2, 0);
                renderSprites(0);
                renderLayer(bg3, 1);
                renderLayer(bg2, 1);
                renderSprites(1);
                renderLayer(bg1, 0);
                renderLayer(bg0, 0);
                renderSprites(2);
                renderLayer(bg1, 1);
                renderLayer(bg0, 1);
                renderSprites(3);
                break;

            case 0x7:
                // renderAffine fills all 256 pixels, so sprites are the only thing drawn over it.
                renderAffine();
                renderSprites(0);
                renderSprites(1);
                renderSprites(2);
                renderSprites(3);
                break;

            case 0x9:
                renderLayer(bg3, 0);
                renderLayer(bg2, 0);
                renderSprites(0);
                renderLayer(bg3, 1);
                renderSprites(1);
                renderLayer(bg1, 0);
                renderLayer(bg0, 0);
                renderSprites(2);
                renderLayer(bg1, 1);
                renderLayer(bg0, 1);
                renderSprites(3);
                renderLayer(bg2, 1);
                break;
        }
    }

    /**
     * Draws one priority pass of one layer across the line. It uses the start column, pixel masks
     * and pixel offset prepared in BgLayer, and outX tracks the screen column being written.
     */
    private void renderLayer(BgLayer layer, int priority) {
        if (layer.enabled) {
            int pixelMask;
            final int rowBase = scanline << 8;
            final int tileSize = layer.tileSize;
            final int tileShift = layer.tileShift;
            int subTileStart = layer.subTileX;
            final int widthPixels = layer.widthPixels;
            int tileColumn = layer.tileColumn;
            int startPixelMask = layer.startPixelMask;
            final int leftPixelMask = layer.leftPixelMask;
            int edgeOffset = 0;
            final int tileBase = layer.tileBase;
            int outX = 0;
            final int xShift = (tileSize == 8 ? 8 : 9);
            final int yShift = (tileSize == 8 ? 8 : 9);
            // The mask acts as a modulo when heightPixels is a power of two: scanline 10 with
            // scroll 250 and height 256 gives row 4.
            final int wrappedY = ((scanline + layer.verticalScroll) & (layer.heightPixels - 1));
            // Map entries are 2 bytes, 32 per row, so a row is 64 bytes. The terms add the tile
            // row, the column and a 2048-byte step for each vertical screen.
            int mapAddr = layer.mapBase + ((wrappedY >> tileShift) << 6) + ((tileColumn & 0x1ff) << 1) + ((wrappedY >> yShift) << 11);
            // When pixelX lies in the second horizontal screen (bit 8, or bit 9 with 16-pixel
            // tiles), the address moves 0x7c0 bytes further.
            if ((layer.pixelX >> xShift) == 1) {
                mapAddr += 0x7c0;
            }
            final int tileY = (wrappedY & (tileSize - 1));
            final int colorDepth = layer.colorDepth;
            for (int col = tileColumn; col < layer.tileEnd; col++) {
                // Attribute byte: bit 5 priority, bits 2 to 4 palette, bits 0 and 1 high tile
                // bits, bit 6 horizontal flip, bit 7 vertical flip.
                if (priority == ((vram[mapAddr] & 0x20) >> 5)) {
                    int attr;
                    // Palette start is the palette number shifted by the depth, so palette 3 gives
                    // 48 at 4 bits and 12 at 2 bits. Mode 0 adds 32 per layer, so bg2 palette 3
                    // starts at 76.
                    int paletteBase = (((attr = ((vram[mapAddr] & 0x1c) >> 2)) << colorDepth) & 0xff);
                    if (bgMode == 0) {
                        paletteBase += (layer.layerIndex << 5);
                    }
                    final int tileNum = vram[mapAddr + 1] | ((vram[mapAddr] & 0x3) << 8);
                    final boolean flipV = (vram[mapAddr] & 0x80) == 128;
                    final boolean flipH = (vram[mapAddr] & 0x40) == 64;

                    int pixelInTile;
                    // flipV (bit 0x80) mirrors the row inside the tile. flipH (bit 0x40) makes the
                    // pixel loop run right to left.
                    if (!flipV) {
                        pixelInTile = tileY;
                    } else {
                        pixelInTile = tileSize - 1 - tileY;
                    }

                    // Flipped tiles start at their right end and are drawn leftward. If that end
                    // passes 255, outX is clamped and the mask drops the hidden pixels. In the
                    // first column, edgeOffset stops the loop before the pixels scrolled off the
                    // left edge.
                    if (flipH) {
                        if ((outX += (tileSize - 1 - subTileStart)) > 255) {
                            outX = 255;
                            startPixelMask >>= (tileSize - layer.subTileX);
                        } else if (col == tileColumn) {
                            edgeOffset = leftPixelMask >> (tileSize - layer.subTileX);
                            startPixelMask = leftPixelMask;
                        }
                    }

                    final int planeAddr;
                    // The last byte read for the row lies tileSize * colorDepth - 15 bytes on.
                    if ((planeAddr =
                            (tileBase + (tileNum << (16 + colorDepth >> 2)) + ((pixelInTile & 0x7) << 1) + ((pixelInTile >> 3) << (32 + colorDepth >> 2)))) + tileSize * colorDepth - 15 < vram.length) {
                        // Planes come in byte pairs 16 bytes apart. With 16-pixel tiles, the next
                        // tile (16, 32 or 64 bytes on) supplies the right-hand 8 pixels.
                        switch (colorDepth) {
                            case 2:
                                tilePlane0 = vram[planeAddr];
                                tilePlane1 = vram[planeAddr + 1];
                                if (tileSize == 16) {
                                    tilePlane0 = tilePlane0 << 8 | vram[planeAddr + 16];
                                    tilePlane1 = tilePlane1 << 8 | vram[planeAddr + 17];
                                }
                                break;
                            case 4:
                                tilePlane0 = vram[planeAddr];
                                tilePlane1 = vram[planeAddr + 1];
                                tilePlane2 = vram[planeAddr + 16];
                                tilePlane3 = vram[planeAddr + 17];
                                if (tileSize == 16) {
                                    tilePlane0 = tilePlane0 << 8 | vram[planeAddr + 32];
                                    tilePlane1 = tilePlane1 << 8 | vram[planeAddr + 33];
                                    tilePlane2 = tilePlane2 << 8 | vram[planeAddr + 48];
                                    tilePlane3 = tilePlane3 << 8 | vram[planeAddr + 49];
                                }
                                break;
                            case 8:
                                tilePlane0 = vram[planeAddr];
                                tilePlane1 = vram[planeAddr + 1];
                                tilePlane2 = vram[planeAddr + 16];
                                tilePlane3 = vram[planeAddr + 17];
                                tilePlane4 = vram[planeAddr + 32];
                                tilePlane5 = vram[planeAddr + 33];
                                tilePlane6 = vram[planeAddr + 48];
                                tilePlane7 = vram[planeAddr + 49];
                                if (tileSize == 16) {
                                    tilePlane0 = tilePlane0 << 8 | vram[planeAddr + 64];
                                    tilePlane1 = tilePlane1 << 8 | vram[planeAddr + 65];
                                    tilePlane2 = tilePlane2 << 8 | vram[planeAddr + 80];
                                    tilePlane3 = tilePlane3 << 8 | vram[planeAddr + 81];
                                    tilePlane4 = tilePlane4 << 8 | vram[planeAddr + 96];
                                    tilePlane5 = tilePlane5 << 8 | vram[planeAddr + 97];
                                    tilePlane6 = tilePlane6 << 8 | vram[planeAddr + 112];
                                    tilePlane7 = tilePlane7 << 8 | vram[planeAddr + 113];
                                }
                                break;
                        }
                        pixelMask = startPixelMask;
                        // pixelMask walks a single bit rightward through the packed planes. A
                        // pixel value of 0 is transparent and leaves the pixel below.
                        while (pixelMask > edgeOffset && outX <= 255) {
                            int pixelValue = 0;
                            // Higher colour depths fall through to add the lower bit planes
                            switch (colorDepth) {
                                case 8:
                                    if ((tilePlane4 & pixelMask) != 0) {
                                        pixelValue = 32;
                                    }
                                    if ((tilePlane5 & pixelMask) != 0) {
                                        pixelValue |= 16;
                                    }
                                    if ((tilePlane6 & pixelMask) != 0) {
                                        pixelValue |= 128;
                                    }
                                    if ((tilePlane7 & pixelMask) != 0) {
                                        pixelValue |= 64;
                                    }

                                case 4:
                                    if ((tilePlane2 & pixelMask) != 0) {
                                        pixelValue |= 8;
                                    }
                                    if ((tilePlane3 & pixelMask) != 0) {
                                        pixelValue |= 4;
                                    }

                                case 2:
                                    if ((tilePlane0 & pixelMask) != 0) {
                                        pixelValue |= 2;
                                    }
                                    if ((tilePlane1 & pixelMask) != 0) {
                                        pixelValue |= 1;
                                    }
                                    break;
                            }
                            if (pixelValue != 0) {
                                framebuffer[rowBase + outX] = palette[paletteBase + pixelValue];
                            }
                            outX += (flipH ? -1 : 1);
                            pixelMask >>= 1;
                        }
                        // Moves outX from one left of the tile to the next tile's start: an
                        // 8-pixel tile drawn from 7 down to 0 ends at -1, and adding 9 gives 8.
                        if (flipH) {
                            outX += (tileSize + 1 - subTileStart);
                            edgeOffset = 0;
                        }
                    }
                } else {
                    // Entries of the other priority draw nothing, but they still take up their
                    // visible width.
                    outX += (tileSize - subTileStart);
                }
                // After column 31 the address either moves into the right-hand screen's map (62 +
                // 0x7c0 + 2 lands on the same row 2048 bytes on) or goes back 64 bytes to column
                // 0. After column 63 it returns to the first screen's row.
                if (col == 31) {
                    if ((widthPixels > 256 && tileSize == 8) || widthPixels > 512) {
                        mapAddr += 0x7c0;
                    } else {
                        mapAddr -= 64;
                    }
                }
                if (col == 63) {
                    mapAddr -= 2112;
                }
                mapAddr += 2;
                // Only the first column can start part-way through a tile. Every later tile starts
                // at its left edge.
                startPixelMask = leftPixelMask;
                subTileStart = 0;
            }
        }
    }

    /**
     * Draws the sprites of one priority that cross the current scanline, as 4-bit tiles with
     * palettes in the upper 128 colours.
     */
    private void renderSprites(int priority) {

        if (spritesEnabled) {
            boolean stop = false;
            for (int spriteIndex = 127; spriteIndex >= 0; spriteIndex--) {
                final int oamBase = (((oamIndex + spriteIndex) & 127) << 2);
                // Bits 4 and 5 of the attribute byte give the sprite priority.
                if (((oam[oamBase + 3] & 0x30) >> 4) == priority) {
                    // The 8-bit wrap lets sprites near the bottom continue from the top: Y 250 on
                    // scanline 3 gives row 9.
                    int rowOffset = (scanline - oam[oamBase + 1]) & 0xff;
                    final int spriteNum = oamBase >> 2;
                    // Sprite n reads bits 2*(n & 3) and the bit above from byte 512 + n / 4, e.g.
                    // sprite 6 uses byte 513 with mask 48. Bit 0 is X bit 8 and bit 1 picks the
                    // size.
                    final int hiBits = (oam[512 + (spriteNum >> 2)] & attrMasks[spriteNum & 3]) >> ((spriteNum & 3) << 1);
                    final int spriteSize = spriteSizeTable[spriteSizeSelect][(hiBits & 0x2) >> 1];
                    int spriteX;
                    // 9-bit X position, sign-extended
                    spriteX = (((((hiBits & 0x1) << 8) | oam[oamBase]) << 23) >> 23);
                    // Draws only when the line falls inside the sprite and part of it can land in
                    // columns 0 to 255.
                    if (rowOffset >= 0 && rowOffset < spriteSize && spriteX + spriteSize >= 0 && spriteX <= 255) {
                        final int lineBase = scanline << 8;
                        final int nameBase;
                        // Tile numbers above 255, from bit 0 of the attribute byte, use the
                        // alternate base.
                        if ((((oam[oamBase + 3] & 0x1) << 8) | oam[oamBase + 2]) > 255) {
                            nameBase = nameTableAlt;
                        } else {
                            nameBase = nameTableBase;
                        }
                        final int tileWord = (((oam[oamBase + 3] & 0x1) << 8) | oam[oamBase + 2]);
                        final int flipV = (oam[oamBase + 3] & 0x80);
                        final int flipH = (oam[oamBase + 3] & 0x40);
                        // Bits 1 to 3 pick one of eight 16-colour palettes from colour 128 on:
                        // attribute 0x04 gives 160.
                        final int palBase = ((oam[oamBase + 3] & 0xe) << 3) | 0x80;
                        if (flipV == 128) {
                            rowOffset = spriteSize - rowOffset - 1;
                        }
                        if (flipH == 64) {
                            // Flipped sprites start at their right column and step leftward.
                            spriteX += spriteSize - 1;
                        }
                        // 32 bytes per tile and 16 tiles per row, so each 8 rows move 512 bytes
                        // down. Adding 32 per loop step moves one tile right.
                        int planeAddr = nameBase + (tileWord << 5) + ((rowOffset & 0x7) << 1) + ((rowOffset >> 3) << 9);
                        // spriteSize / 8 tiles across, e.g. 2 for a 16-pixel sprite.
                        for (int tileIndex = 0; tileIndex < (spriteSize >> 3); tileIndex++) {
                            if (planeAddr < vram.length) {
                                final int bp0 = vram[planeAddr];
                                final int bp1 = vram[planeAddr + 1];
                                final int bp2 = vram[planeAddr + 16];
                                final int bp3 = vram[planeAddr + 17];
                                for (int bit = 0x80; bit > 0; bit >>= 1) {
                                    int pixel = 0;
                                    if ((bp0 & bit) != 0) {
                                        pixel = 2;
                                    }
                                    if ((bp1 & bit) != 0) {
                                        pixel |= 1;
                                    }
                                    if ((bp2 & bit) != 0) {
                                        pixel |= 8;
                                    }
                                    if ((bp3 & bit) != 0) {
                                        pixel |= 4;
                                    }
                                    if (pixel != 0) {
                                        if (spriteX >= 0 && spriteX < 256) {
                                            framebuffer[lineBase + spriteX] = palette[palBase + pixel];
                                        }
                                    }
                                    // Only non-flipped sprites stop at the right edge. Flipped
                                    // ones keep stepping left, and the bounds test skips pixels
                                    // off screen.
                                    if (flipH == 64) {
                                        spriteX--;
                                    } else if ((++spriteX) > 255) {
                                        stop = true;
                                        break;
                                    }
                                }
                                if (stop) {
                                    break;
                                }
                                planeAddr += 32;
                            }
                        }
                    }
                }
                // The stop flag applies to a single sprite only.
                stop = false;
            }
        }
    }

    /**
     * Draws the rotated and scaled bg0 line from matrixA to matrixD and the centre, using 8.8
     * fixed-point steps over a 1024-pixel square plane.
     */
    private void renderAffine() {

        if (bg0.enabled) {
            int lineBase = scanline << 8;
            // Scroll and centre values are sign-extended from 13 bits
            final int scrollX = ((bg0.horizontalScroll << (32 - 13)) >> (32 - 13));
            final int scrollY = ((bg0.verticalScroll << (32 - 13)) >> (32 - 13));
            final int originX = ((centerX << (32 - 13)) >> (32 - 13));
            final int originY = ((centerY << (32 - 13)) >> (32 - 13));
            // Horizontal and vertical distances from the centre, wrapped through wrapCoordinate;
            // dy also adds the scanline.
            final int dx = wrapCoordinate(scrollX - originX);
            final int dy = ((scanline + wrapCoordinate(scrollY - originY)));
            // Per-line start in 8.8 fixed point: B*dy or D*dy plus the centre shifted by 8. xAcc
            // and yAcc then add A and C once per pixel.
            final int baseX = ((short) matrixB * dy + (originX << 8));
            final int baseY = ((short) matrixD * dy + (originY << 8));
            int xAcc = ((short) matrixA * dx);
            int yAcc = ((short) matrixC * dx);
            int tileWord;
            int tx, ty;
            int idx;
            for (int pixel = 0; pixel < 256; pixel++) {
                // Drops the 8 fraction bits and wraps the result to the 1024-pixel plane.
                tx = ((((xAcc + baseX) >> 8) & 0x3ff));
                ty = ((((yAcc + baseY) >> 8) & 0x3ff));
                // The map has 128 entries per row with 2 bytes each, and the tile number is the
                // odd byte.
                tileWord = vram[((tx >> 3) << 1) + ((ty >> 3) << 8) + 1];
                // Each tile takes 128 bytes, with pixels 2 bytes apart and rows 16 bytes apart, so
                // a pixel's colour index is the even byte.
                idx = (tileWord << 7) + ((tx & 7) << 1) + ((ty & 7) << 4);
                // Every pixel is written, including colour 0, so the backdrop does not show
                // through.
                framebuffer[lineBase++] = palette[vram[idx]];
                xAcc += (short) matrixA;
                yAcc += (short) matrixC;
            }
        }
    }

    // Low 10 bits, minus 1024 when bit 13 is set
    private static int wrapCoordinate(int value) {
        // 0x0005 stays 5, while 0x2005 keeps low bits 5 and subtracts 1024, giving -1019.
        return ((value & 0x3ff) + (((((value & 0x2000) ^ 0x2000) - 0x2000)) >> 3));
    }

    /**
     * Keeps the Screen's array, so every later render writes straight into it.
     */
    public final void setFramebuffer(Screen screen) {
        framebuffer = screen.frameBuffer;
    }

    /**
     * Reports true on each call made while scanline equals irqLine and the IRQ is enabled. Each
     * such call also sets irqStatus for 0x4211.
     */
    public final boolean isIrqPending() {
        if (irqEnabled) {
            if (scanline == irqLine) {
                irqStatus = 128;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the three memories, the counters, latches and remap state, and resets all four
     * layers. Brightness, the matrix, the multiply and divide results and the built palette keep
     * their values.
     */
    public final void reset() {
        nmiEnabled = false;
        horizontalCounterLatch = verticalCounterLatch = false;
        horizontalCounter = 0;
        remapIndex = 0;
        remapping = false;
        joypadReadIndex = 0;
        scanline = 0;
        dividend = 0;
        for (int i = 0; i < vram.length; i++) {
            vram[i] = 0;
        }
        for (int i = 0; i < oam.length; i++) {
            oam[i] = 0;
        }
        for (int i = 0; i < paletteRam.length; i++) {
            paletteRam[i] = 0;
        }
        displayEnabled = false;
        // The next 0x2122 write then counts as the first byte of a colour.
        paletteLatch = true;
        pendingWriteReg = 0;
        oamIndex = 0;
        bg0.reset();
        bg1.reset();
        bg2.reset();
        bg3.reset();
    }

    /**
     * Same backdrop fill as the start of renderScanline, without drawing any layer or sprite.
     */
    public final void fillBackdropRow(int line) {

        scanline = line;
        final int rowBase = line << 8;
        for (int x = 0; x < 256; x++) {
            framebuffer[rowBase + x] = palette[0];
        }
    }
}
