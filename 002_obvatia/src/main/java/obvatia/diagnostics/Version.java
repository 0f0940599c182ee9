package obvatia.diagnostics;

/**
 * How the client program runs.
 */
public final class Version {

	/** system property set when the client runs stand-alone on a mobile scanner */
	public static final String MOBILE_STAND_ALONE_PROPERTY = "obvatia.mobileStandAlone";

	private Version() {
	}

	/** Whether the client runs stand-alone on a mobile scanner (its scans are kept offline). */
	public static boolean isMobileStandAlone() {
		return Boolean.getBoolean(MOBILE_STAND_ALONE_PROPERTY);
	}
}
