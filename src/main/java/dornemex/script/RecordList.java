/*
 * Stores an opcode and an array of Record arguments that allocateArgs sizes and add fills in
 * order.
 */
package dornemex.script;

public final class RecordList {
	private int opcode;
	private Record[] args;
	private byte argCount;

	public final void setOpcode(int opcode) {
		this.opcode = opcode;
	}

	public final int getOpcode() {
		return opcode;
	}

	public final void allocateArgs(byte count) {
		args = new Record[count];
	}

	public final void add(Record arg) {
		// allocateArgs must run first, or args is still null; argCount gives the next free slot.
		args[argCount++] = arg;
	}

	public final Record get(int index) {
		return args[index];
	}
}
