/*
 * Answers reads of the ports 0x2140–0x2143 with a repeating sequence of values and does not store
 * anything written to them. Ports 0x2140 and 0x2142 each step through seven phases (0–6),
 * returning CPU register bytes, fixed bytes and then a running counter. Each read sets the partner
 * port's phase (phase1 or phase3), so the next read of 0x2141 or 0x2143 returns the matching high
 * byte or carry. A read of 0x2140 also copies its new phase into phase2, keeping the second pair
 * in step with the first.
 */
package unnamed;

public final class ApuPorts {
	public Cpu65816 cpu;
	public int phase0 = 0;
	public int phase1 = 0;
	public int phase2 = 0;
	public int phase3 = 0;
	public int counter0 = 0;
	public int carry0 = 0;
	public int counter2 = 0;
	public int carry2 = 0;

	public ApuPorts(Cpu65816 cpu) {
		super();
		this.cpu = cpu;
	}

	public final int readPort(int port) {
		// Stays -1 for any port other than 0x2140–0x2143.
		int data = -1;

		switch (port) {
		// Counters 0 and 1
		case 0x2140:
			switch(phase0) {
			case 0:
				data = cpu.getAccumulatorLow();
				phase1 = 0;
				break;
			case 1:
				data = cpu.getXLow();
				phase1 = 1;
				break;
			case 2:
				data = cpu.getAccumulatorLow();
				phase1 = 2;
				break;
			case 3:
				data = cpu.getYLow();
				phase1 = 3;
				break;
			case 4:
				data = 0xaa;
				phase1 = 4;
				break;
			// Phase 5 leaves phase1 untouched, so 0x2141 keeps the phase it last advanced to.
			case 5:
				data = 0xaa;
				break;
			case 6:
				data = counter0;
				// With a 16-bit accumulator the carry advances only when the counter wraps. For
				// example, counter0 0xff returns 0xff, carry0 rises by one and counter0 becomes 0.
				if((!cpu.isAccumulatorNarrow()) && (counter0 == 0xff)) carry0 = (carry0 + 1) & 0xff;
				counter0 = (counter0 + 1) & 0xff;
				break;
			default:
				break;
			}
			phase0++;
			if(phase0 == 7) phase0 = 0;
			// Makes the next read of 0x2142 begin at the same step as 0x2140.
			phase2 = phase0;
			
			break;
		case 0x2141:
			switch(phase1) {
			case 0:
				data = cpu.getAccumulatorHigh();
				break;
			case 1:
				data = cpu.getXHigh();
				break;
			case 2:
				data = cpu.getAccumulatorLow();
				break;
			case 3:
				data = cpu.getYHigh();
				break;
			case 4:
				data = 0xbb;
				break;
			case 5:
				data = 0xaa;
				break;
			case 6:
				// With an 8-bit accumulator, carry0 instead advances on every phase-6 read of this
				// port.
				if(cpu.isAccumulatorNarrow()) carry0 = (carry0 + 1) & 0xff;
				data = carry0;
				break;
			default:
				break;
			}
			phase1++;
			if(phase1 == 7) phase1 = 0;
			phase3 = phase1;
			break;

		// Counters 2 and 3
		case 0x2142:
			switch(phase2) {
			case 0:
				data = cpu.getAccumulatorLow();
				phase3 = 0;
				break;
			case 1:
				data = cpu.getXLow();
				phase3 = 1;
				break;
			case 2:
				data = cpu.getAccumulatorLow();
				phase3 = 2;
				break;
			case 3:
				data = cpu.getYLow();
				phase3 = 3;
				break;
			case 4:
				data = 0xaa;
				phase3 = 4;
				break;
			case 5:
				data = 0xaa;
				break;
			case 6:
				data = counter2;
				if((!cpu.isAccumulatorNarrow()) && (counter2 == 0xff)) carry2 = (carry2 + 1) & 0xff;
				counter2 = (counter2 + 1) & 0xff;
				break;
			default:
				break;
			}
			phase2++;
			if(phase2 == 7) phase2 = 0;
			break;
		case 0x2143:
			switch(phase3) {
			case 0:
				data = cpu.getAccumulatorHigh();
				break;
			case 1:
				data = cpu.getXHigh();
				break;
			case 2:
				data = cpu.getAccumulatorLow();
				break;
			case 3:
				data = cpu.getYHigh();
				break;
			case 4:
				data = 0xbb;
				break;
			case 5:
				data = 0xaa;
				break;
			case 6:
				if(cpu.isAccumulatorNarrow()) carry2 = (carry2 + 1) & 0xff;
				data = carry2;
				break;
			default:
				break;
			}
			phase3++;
			if(phase3 == 7) phase3 = 0;
			break;
		}

		return data;
	}

	public final void resetPhase(int port) {
		switch (port) {
		// Counters 0 and 1 are left as they are
		case 0x2140:
			return;
		case 0x2141:
			return;
		// Counters 2 and 3
		case 0x2142:
			// Only 0x2142 restarts its pair; the other ports change nothing.
			phase2 = phase3 = 0;
			break;
		}
	}
}
