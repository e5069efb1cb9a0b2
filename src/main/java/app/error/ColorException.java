/*
 * Checked exception that only carries a message, passed straight to the base constructor.
 */
package app.error;

public final class ColorException extends Exception{
	public ColorException(String message) {
		super(message);
	}
}
