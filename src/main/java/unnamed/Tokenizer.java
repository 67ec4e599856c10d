package unnamed;

/**
 * This is a simpler version of java.util.StringTokenizer.<br>
 * It does NOT accept multiple delimiters.
 * 
 */

public final class Tokenizer {

	public String remaining;

	private char delimiter;

	/**
	 * Creates a tokenizer for the given string with a delimiter. Leading
	 * delimiters are skipped.
	 * 
	 * @param s
	 *            the string to tokenize
	 * @param d
	 *            the delimiter used to separate tokens
	 */
	public Tokenizer(String s, char d) {
		// A string that is empty or made only of delimiters has no tokens.
		delimiter = d;
		int i = 0;
		while (i < s.length() && s.charAt(i) == delimiter)
			i++;
		remaining = (i < s.length()) ? s.substring(i) : null;
	}
	
	/**
	 * Tells whether the tokenizer has more tokens. O(1)
	 */
	public final boolean hasMore() {
		// remaining becomes null after the last token, and any later nextToken call throws.
		return (remaining != null);
	}
	
	/**
	 * Returns the next token. 
	 * 
	 * @return the token
	 */
	public final String nextToken() {
		int i = remaining.indexOf(delimiter);
		String s;
		if (i != -1) {
			s = remaining.substring(0, i);
			remaining = remaining.substring(i + 1);
		} else {
			s = remaining;
			remaining = null;
		}
		return s;
	}
	
	/**
	 * Tells how many tokens are left in the tokenizer. O(n)
	 */
	public final int countTokens() {
		// Counts delimiters plus one, so "a:b:" gives 3, including the trailing empty token.
		if (remaining == null)
			return 0;
		int count = 1;
		
		for (int i = 0; i < remaining.length(); i++) {
			if (remaining.charAt(i) == delimiter) {
				count++;
			}
		}
		return count;
	}
}
