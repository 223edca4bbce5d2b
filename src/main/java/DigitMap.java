final class DigitMap {

	private int[] digitValues;

	public DigitMap(final TextInput in) {
		this.digitValues = new int[10];
		this.digitValues[1] = 1;
		this.digitValues[2] = 2;
		this.digitValues[3] = 3;
		this.digitValues[4] = 4;
		this.digitValues[5] = 5;
		this.digitValues[6] = 6;
		this.digitValues[7] = 7;
		this.digitValues[8] = 8;
		this.digitValues[9] = 9;
	}

	/**
	 * Maps the character code of '0'..'9' to its digit value.
	 *
	 * @param n the character code
	 * @return the digit value, or -1 for any other code
	 */
	public final int mapDigit(final int n) {
		int n2 = -1;
		if (n >= 48 && n <= 57) {
			n2 = this.digitValues[n - 48];
		}
		return n2;
	}
}
