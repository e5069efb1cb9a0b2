package app.ui;

/**
 * Stack trace of the current thread.
 */
public final class CallerTrace {

	public static StackTraceElement[] currentStackTrace() {
		return Thread.currentThread().getStackTrace();
	}
}
