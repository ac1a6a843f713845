package dornemex.script;

/**
 * Plain mutable holder: the int and byte values start at zero and the text at null until set.
 */
public final class Record {
	private int intValue;
	private byte byteValue;
	private String text;

	public final byte getByte() {
		return byteValue;
	}

	public final int getInt() {
		return intValue;
	}

	public final String getText() {
		return text;
	}

	public final void setByte(byte byteValue) {
		this.byteValue = byteValue;
	}

	public final void setInt(int intValue) {
		this.intValue = intValue;
	}

	public final void setText(String text) {
		this.text = text;
	}
}
