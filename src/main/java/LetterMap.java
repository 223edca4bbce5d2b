final class LetterMap {

	/** Letters of keys '0' to '9', in the order repeated presses give them. */
	private String[] keyLetters = {"0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	/** Key of the letter typed last; 0 after reset. */
	public int lastKey;

	private int pressCount;

	public LetterMap(final TextInput in) {
	}

	/**
	 * Maps the character code of '0'..'9' to a letter of that key: the first one, or the next one
	 * when the key is lastKey, going round.
	 *
	 * @param n the character code
	 * @return the letter, or '!' for a key with no letters
	 */
	public final char letterFor(final int n) {
		if (n < 48 || n > 57) {
			return '!';
		}
		String letters = this.keyLetters[n - 48];
		if (n == this.lastKey) {
			this.pressCount = (this.pressCount + 1) % letters.length();
		} else {
			this.pressCount = 0;
		}
		return letters.charAt(this.pressCount);
	}

	/** Ends the current letter: the next press starts at a key's first letter. */
	public final void reset() {
		this.lastKey = 0;
		this.pressCount = 0;
	}
}
