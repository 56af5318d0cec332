package logging;

import android.util.Log;

/**
 * Stand-in for the outside error-logging library LoginActivity reports to: writes the error to the
 * Android log. logError is static, so the caller's cast of null reaches it without an instance.
 */
public class ErrorLog {

	public static void logError(String tag, Throwable error) {
		Log.e(tag, "error", error);
	}
}
