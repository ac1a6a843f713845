package dornemex.script;

public final class RecordList {
	private int size;
	private Record[] items;
	private byte cursor;

	public final void setSize(int size) {
		this.size = size;
	}

	public final int getSize() {
		return size;
	}

	public final void allocateItems(byte count) {
		items = new Record[count];
	}

	public final void add(Record item) {
		// Slots fill in call order; adding beyond the allocated count throws
		// ArrayIndexOutOfBoundsException.
		items[cursor++] = item;
	}

	public final Record get(int index) {
		return items[index];
	}
}
