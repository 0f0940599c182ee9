package obvatia.diagnostics.aspectj;

/**
 * Settings of the method-call logging of a diagnostics session: whether it is on, and the folder of
 * its file aspectj.log (written by OurLogger).
 */
public class AspectUtils {

	private static volatile boolean enabled = false;
	private static String logFolder = "";

	private AspectUtils() {
	}

	public static void setEnabled(boolean b) {
		enabled = b;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setLogFolder(String folder) {
		logFolder = folder;
	}

	public static String getLogFolder() {
		return logFolder;
	}
}
