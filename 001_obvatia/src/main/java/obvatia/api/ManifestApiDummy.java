/*
 * Holds no state or behaviour; an instance exists only for its class's sake.
 */
package obvatia.api;

/**
 * Stands in the package whose manifest entries give the version of the server API library;
 * making one loads the package so that its version can be read (see Version).
 */
public class ManifestApiDummy {

	public ManifestApiDummy() {
	}
}
