/*
 * Pairs each part with its jar file name and a marker class; Version loads the marker class to
 * find that jar and read its manifest.
 */
package obvatia.bl;

/**
 * The parts of the product whose versions are compared at start and login: each is shipped as a
 * library (jar) of its own, which holds the class whose presence tells that the library is on the
 * class path. A patch of a library is shipped as "x_patch.jar" beside "x.jar".
 */
public enum VersionEnum
{
	SERVER_IMPL("server.jar", "obvatia.bl.session.AppServer"),
	SERVER_API("server-api.jar", "obvatia.api.ManifestApiDummy"),
	SERVER_COMMON("server-common.jar", "obvatia.common.ManifestCommonDummy"),
	CLIENT("client.jar", "obvatia.forms.MainFrame"),
	TS("ts.jar", "obvatia.ABSTSApplication");

	private final String libraryName;
	private final String classToInstantiate;

	VersionEnum(String libraryName, String classToInstantiate)
	{
		this.libraryName = libraryName;
		this.classToInstantiate = classToInstantiate;
	}

	public String getLibraryName()
	{
		return libraryName;
	}

	public String getPatchJarName()
	{
		// Drops the last four characters and appends _patch.jar, so server.jar becomes
		// server_patch.jar; every name listed here ends in .jar.
		return libraryName.substring(0, libraryName.length() - ".jar".length()) + "_patch.jar";
	}

	public String getClassToInstantiate()
	{
		return classToInstantiate;
	}
}
