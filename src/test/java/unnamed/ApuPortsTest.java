package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApuPortsTest {

	@Test
	public void portsAnswerTheScriptedSequenceAndWritesRewindIt() throws Exception {
		Emulator emulator = CpuTest.run(50, new TestRom().code(
				0x18, 0xFB,             // CLC; XCE
				0xC2, 0x30,             // REP #$30
				0xA9, 0x34, 0x12,       // LDA #$1234
				0xA2, 0x78, 0x56,       // LDX #$5678
				0xA0, 0xBC, 0x9A,       // LDY #$9ABC
				0x80, 0xFE));
		Bus bus = emulator.bus;

		StringBuffer pairs = new StringBuffer();
		for (int i = 0; i < 7; i++) {
			pairs.append(Integer.toHexString(bus.readByte(0x2140))).append('/');
			pairs.append(Integer.toHexString(bus.readByte(0x2141))).append(' ');
		}
		assertEquals("34/12 78/56 34/34 bc/9a aa/bb aa/aa 0/0 ", pairs.toString());
		// The counter steps on each pass.
		for (int i = 0; i < 6; i++) {
			bus.readByte(0x2140);
		}
		assertEquals(1, bus.readByte(0x2140));

		// 0x2142 goes on from where 0x2140 stands, until a write rewinds it.
		assertEquals(0x34, bus.readByte(0x2142));
		bus.writeByte(0x2142, 0);
		assertEquals(0x34, bus.readByte(0x2142));
		assertEquals(0x12, bus.readByte(0x2143));
	}
}
