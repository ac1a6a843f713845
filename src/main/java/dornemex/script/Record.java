package dornemex.script;

/**
 * Plain mutable holder: score and kind start at zero and label at null until set.
 */
public final class Record {
	private int score;
	private byte kind;
	private String label;

	public final byte getKind() {
		return kind;
	}

	public final int getScore() {
		return score;
	}

	public final String getLabel() {
		return label;
	}

	public final void setKind(byte kind) {
		this.kind = kind;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public final void setLabel(String label) {
		this.label = label;
	}
}
