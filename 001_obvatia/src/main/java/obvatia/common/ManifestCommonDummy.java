package obvatia.common;

/**
 * Stands in the package whose manifest entries give the version of the server common library;
 * making one loads the package so that its version can be read (see Version).
 */
public class ManifestCommonDummy {

	public ManifestCommonDummy() {
	}
}
