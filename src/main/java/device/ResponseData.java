package device;

/**
 * The licence server's response text, which the gates check.
 */
public final class ResponseData {
	/**
	 * Stays NOT_LICENSED until a response replaces it.
	 */
	public String value = "NOT_LICENSED";
}
