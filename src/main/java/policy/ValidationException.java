package policy;

/**
 * Thrown when obfuscated text can't be read back.
 */
public final class ValidationException extends Exception {
	public ValidationException(String message) {
		// The message may be null when the cause carried none.
		super(message);
	}
}
