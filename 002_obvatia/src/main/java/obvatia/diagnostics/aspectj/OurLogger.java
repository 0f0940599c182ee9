package obvatia.diagnostics.aspectj;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the method calls logged during a diagnostics session to aspectj.log in the folder of
 * AspectUtils, while AspectUtils is enabled.
 */
public class OurLogger {

	private static PrintWriter out;

	private OurLogger() {
	}

	public static synchronized void log(String line) {
		if (!AspectUtils.isEnabled()) {
			return;
		}
		try {
			if (out == null) {
				out = new PrintWriter(new FileWriter(AspectUtils.getLogFolder() + "aspectj.log", true));
			}
			out.println(System.currentTimeMillis() + " [" + Thread.currentThread().getName() + "] " + line);
			out.flush();
		} catch (IOException e) {
			// the session goes on without this log
		}
	}

	/**
	 * Closes aspectj.log, so that it can be archived.
	 */
	public static synchronized void reset() {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
