/*
 * Banked memory contract: bank-and-address reads and writes, plus ROM image loading.
 */
package unnamed;

public interface MemoryMap {
	public void write(int bank, int addr, int value);
	public int read(int bank, int addr);
	public void loadRom(byte[] data);
}
