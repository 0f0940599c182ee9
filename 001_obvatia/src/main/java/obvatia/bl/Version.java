/*
 * Finds each product part's version by loading a marker class, locating the jar it came from and
 * reading that jar's manifest. The Implementation and Patch attributes become a VersionDto list,
 * with the base at index 0 and any patch at index 1. The single shared instance keeps the client,
 * resources, remote server and hand-given versions between calls. fillClientGeneralVersion must
 * run before checkVersion or the getters, which otherwise skip the check or return empty strings.
 * Static helpers compare such lists, and the database setters split version text into a VersionDto
 * the caller supplies.
 */
package obvatia.bl;

import obvatia.exceptions.JarNotFoundException;
import obvatia.proxy.IAppServerMgr;
import obvatia.util.MessageQueueThread;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the versions of the parts of the product from the manifests of their jars
 * (Implementation-Version "major.minor.micro.release", Implementation-Build the hash; a patch jar
 * adds Patch-Version and Patch-Build) and compares them. Parts built into the same jar carry the
 * same version. The database carries its version in the column names of ABSSOLUTEDBVERSION
 * ("V<major>_<minor>_<micro>", "R<release>", "H<hash>").
 */
public class Version
{
	/**
	 * Created eagerly when the class loads, so the version fields below are shared by every caller
	 * of getInstance.
	 */
	private static final Version instance = new Version();

	/** Jars named by the index the callers use. */
	private static final String[] JARS = { null, null, null, null, null, "ts.jar", "ABSDevices.jar", null, null, null, null, "ABSCommAPI.jar", "icons.jar",
			"ABSSnmpAgent.jar", "ABSFaxAPI.jar", "ABSMailAPI.jar", "ABSTools.jar" };

	private VersionDto manualVersion = null;
	/**
	 * clientVersion, resourcesVersion and remoteServerVersion stay null until
	 * fillClientGeneralVersion runs, and the string getters return an empty string until then.
	 */
	private VersionDto clientVersion = null;
	private VersionDto resourcesVersion = null;
	private VersionDto remoteServerVersion = null;

	private Version()
	{
	}

	public static Version getInstance()
	{
		return instance;
	}

	// ------------------------------------------------------------------------------------------
	// reading

	private static String markerClass(VersionEnum part)
	{
		return part.getClassToInstantiate();
	}

	/**
	 * The manifest of the jar or class folder holding the class, or null.
	 */
	private static Manifest manifestOf(String className)
	{
		try
		{
			// Resolves the class's own .class file, e.g. obvatia.bl.session.AppServer becomes
			// obvatia/bl/session/AppServer.class, so the URL shows where the class was loaded
			// from.
			URL url = Version.class.getClassLoader().getResource(className.replace('.', '/') + ".class");
			if (url == null)
				return null;
			String s = url.toString();
			// Only a jar URL leads to a manifest; a class folder URL starting with file: falls
			// through to null.
			if (s.startsWith("jar:"))
			{
				// Cuts out the path between the jar:file: prefix and the !/ separator:
				// jar:file:/opt/app/server.jar!/obvatia/... gives /opt/app/server.jar.
				String jar = s.substring("jar:file:".length(), s.indexOf("!/"));
				try (JarFile jf = new JarFile(new File(new java.net.URI("file:" + jar))))
				{
					return jf.getManifest();
				}
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The manifest of the jar of that name on the class path, or null.
	 */
	private static Manifest manifestOfJar(String jarName)
	{
		// Only the file name of each class path entry is compared, ignoring case. The first match
		// wins, and if that jar cannot be opened the search ends with null instead of trying later
		// entries.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
		{
			if (new File(entry).getName().equalsIgnoreCase(jarName))
			{
				try (JarFile jf = new JarFile(entry))
				{
					return jf.getManifest();
				}
				catch (Exception e)
				{
					return null;
				}
			}
		}
		return null;
	}

	private static VersionDto parse(String version, String hash)
	{
		VersionDto v = new VersionDto();
		// Hyphens count as dots, so 2.5.1-3 splits into 2, 5, 1 and 3; a null version gives no
		// parts and so the defaults 1.0.0.0.
		String[] p = (version == null) ? new String[0] : version.replace('-', '.').split("\\.");
		v.setMajor(p.length > 0 ? p[0] : "1");
		v.setMinor(p.length > 1 ? p[1] : "0");
		// Micro and release must be all digits or they become 0, so 2.5.x gives micro 0; major and
		// minor are taken as they are.
		v.setMicro(p.length > 2 && p[2].matches("\\d+") ? p[2] : "0");
		v.setRelease(p.length > 3 && p[3].matches("\\d+") ? p[3] : "0");
		v.setHash(hash);
		return v;
	}

	/**
	 * Base version first, then the patch version when the manifest names one. A part run from
	 * class folders (no manifest) takes the version of the project's build, 1.0.0.0.
	 */
	private static ArrayList<VersionDto> fromManifest(Manifest mf)
	{
		ArrayList<VersionDto> result = new ArrayList<VersionDto>();
		Attributes a = (mf == null) ? null : mf.getMainAttributes();
		String version = (a == null) ? null : a.getValue("Implementation-Version");
		String hash = (a == null) ? null : a.getValue("Implementation-Build");
		result.add(parse(version, hash));
		String patch = (a == null) ? null : a.getValue("Patch-Version");
		if (patch != null)
		{
			VersionDto p = parse(patch, a.getValue("Patch-Build"));
			// The patch's build hash is also copied into hashOfPatch, which VersionDto's display
			// prefers over the base hash.
			p.setHashOfPatch(p.getHash());
			result.add(p);
		}
		return result;
	}

	public ArrayList<VersionDto> fillServerVersion(MessageQueueThread log, VersionEnum part) throws JarNotFoundException
	{
		try
		{
			// Loading the marker class is the presence test: if it cannot be found, the caller
			// gets JarNotFoundException instead of a default version.
			Class.forName(markerClass(part));
		}
		catch (ClassNotFoundException e)
		{
			throw new JarNotFoundException("Jar of " + part + " not found");
		}
		ArrayList<VersionDto> v = fromManifest(manifestOf(markerClass(part)));
		// Only the base version is logged; a null log reads silently, as getServerVersion does.
		if (log != null)
			log.add("Version of " + part + ": " + v.get(0));
		return v;
	}

	/**
	 * The versions of the jar with the given index; a jar that is not on the class path ships
	 * inside the product's own jar and has its version.
	 */
	public ArrayList<VersionDto> fillVersion(MessageQueueThread log, int jarIndex) throws JarNotFoundException
	{
		// An index outside the table, or one whose entry is null, names no jar and goes straight
		// to the fallback.
		String jar = (jarIndex >= 0 && jarIndex < JARS.length) ? JARS[jarIndex] : null;
		Manifest mf = (jar == null) ? null : manifestOfJar(jar);
		// A named jar that is not on the class path, or has no manifest, also falls back to the
		// manifest of SERVER_IMPL's jar.
		if (mf == null)
			mf = manifestOf(markerClass(VersionEnum.SERVER_IMPL));
		ArrayList<VersionDto> v = fromManifest(mf);
		if (log != null)
			log.add("Version of " + ((jar == null) ? "jar " + jarIndex : jar) + ": " + v.get(0));
		return v;
	}

	/**
	 * The version of the resource bundles (they ship with the server's classes).
	 */
	public VersionDto fillResourcesVersion(MessageQueueThread log) throws JarNotFoundException
	{
		// The result is also stored, so getResourcesVersion reflects the last read.
		resourcesVersion = fillServerVersion(log, VersionEnum.SERVER_COMMON).get(0);
		return resourcesVersion;
	}

	/**
	 * The client's version, checked against the server's.
	 */
	public void fillClientGeneralVersion(IAppServerMgr appServerMgr, MessageQueueThread log, String manualVersion, VersionEnum part) throws JarNotFoundException
	{
		// A non-null argument replaces any manual version set earlier; null keeps the earlier one,
		// which may have come from the VersionDto overload.
		if (manualVersion != null)
			setManualVersionArgument(manualVersion);
		// The manual version must be set before this line so that it wins over the manifest of the
		// given part.
		clientVersion = (this.manualVersion != null) ? this.manualVersion : fillServerVersion(log, part).get(0);
		resourcesVersion = fillResourcesVersion(log);
		remoteServerVersion = appServerMgr.getServerVer();
	}

	/**
	 * Whether the client's parts agree with each other (index 0 the client) and with the server.
	 */
	public void checkVersion(int part, boolean noRevision) throws obvatia.exceptions.InvalidVersionException
	{
		// Before fillClientGeneralVersion has run, the check passes silently.
		if (clientVersion == null || remoteServerVersion == null)
			return;
		// Fails when major, minor or micro differ. With noRevision false it also fails when the
		// client has a hash that differs from the server's or faces a null one, e.g. 2.5.1 with
		// hash abc against 2.5.1 with hash abd.
		if (!clientVersion.isVersionCompatibleTo(remoteServerVersion)
				|| (!noRevision && clientVersion.getHash() != null && !clientVersion.getHash().equals(remoteServerVersion.getHash())))
			throw new obvatia.exceptions.InvalidVersionException("Client version " + clientVersion + " does not match server version " + remoteServerVersion);
	}

	// ------------------------------------------------------------------------------------------
	// comparing

	/**
	 * A patch (index 1) must be compatible with its base (index 0).
	 */
	public static boolean compareBaseAndPatchVersions(ArrayList<VersionDto> versions)
	{
		// A null or empty list has no base and counts as a mismatch; a list holding only the base
		// has no patch to check and passes.
		if (versions == null || versions.isEmpty())
			return false;
		return versions.size() < 2 || versions.get(1).isVersionCompatibleTo(versions.get(0));
	}

	/**
	 * Two parts agree when their bases are compatible (and, unless noRevision, of one build), and
	 * so are their patches when both have one.
	 */
	public static boolean compareVersions(ArrayList<VersionDto> first, ArrayList<VersionDto> second, boolean noRevision)
	{
		if (first == null || second == null || first.isEmpty() || second.isEmpty())
			return false;
		if (!first.get(0).isVersionCompatibleTo(second.get(0)))
			return false;
		// Hashes are compared only when both bases carry one, so a part without a build hash never
		// fails on the hash.
		if (!noRevision && first.get(0).getHash() != null && second.get(0).getHash() != null && !first.get(0).getHash().equals(second.get(0).getHash()))
			return false;
		// When only one side has a patch, patches are not compared and the result is true.
		if (first.size() > 1 && second.size() > 1)
			return first.get(1).isVersionCompatibleTo(second.get(1));
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// database

	/**
	 * Reads the database version from the column names of ABSSOLUTEDBVERSION.
	 */
	public void setDBVersion(VersionDto dto, String versionColumn, String releaseColumn, String hashColumn)
	{
		// Prefix letters are stripped ignoring case, so V2_5_1, R3 and Habc give 2, 5, 1, release
		// 3 and hash abc. Missing parts become null, not 0. versionColumn and releaseColumn must
		// be non-null; a null hashColumn leaves the hash untouched.
		String v = versionColumn.toUpperCase().startsWith("V") ? versionColumn.substring(1) : versionColumn;
		String[] p = v.split("_");
		dto.setMajor(p.length > 0 ? p[0] : null);
		dto.setMinor(p.length > 1 ? p[1] : null);
		dto.setMicro(p.length > 2 ? p[2] : null);
		dto.setRelease(releaseColumn.toUpperCase().startsWith("R") ? releaseColumn.substring(1) : releaseColumn);
		if (hashColumn != null)
			dto.setHash(hashColumn.toUpperCase().startsWith("H") ? hashColumn.substring(1) : hashColumn);
	}

	/**
	 * Reads "19.0.0.0.0" style database server versions.
	 */
	public void setOracleVersion(VersionDto dto, String version)
	{
		// 19.3.0.0.0 gives major 19, minor 3, micro 0 and release 0, and the fifth part is
		// dropped. Fewer parts leave the rest null, and the hash is not touched.
		String[] p = version.split("\\.");
		dto.setMajor(p.length > 0 ? p[0] : null);
		dto.setMinor(p.length > 1 ? p[1] : null);
		dto.setMicro(p.length > 2 ? p[2] : null);
		dto.setRelease(p.length > 3 ? p[3] : null);
	}

	// ------------------------------------------------------------------------------------------
	// given by hand (start argument)

	public VersionDto getVersionManualArgument()
	{
		return manualVersion;
	}

	public void setManualVersionArgument(String version)
	{
		// Going through parse gives the same defaults as a manifest and no hash; null clears the
		// manual version.
		manualVersion = (version == null) ? null : parse(version, null);
	}

	/** The version given on the command line, already split into its parts. */
	public void setManualVersionArgument(VersionDto version)
	{
		manualVersion = version;
	}

	public String getClientVersion()
	{
		return (clientVersion == null) ? "" : clientVersion.toString();
	}

	/**
	 * The client's version, with its patch and hash as asked.
	 */
	public String getClientVersion(boolean checkPatch, boolean addHash, boolean shortHash)
	{
		if (clientVersion == null)
			return "";
		// Always the four-part form. A wanted and present hash follows after a space, cut to its
		// first 7 characters when shortHash is set, so abcdef123 becomes abcdef1.
		String s = clientVersion.getFullAbsVersion();
		if (addHash && clientVersion.getHash() != null)
			s += " " + (shortHash && clientVersion.getHash().length() > 7 ? clientVersion.getHash().substring(0, 7) : clientVersion.getHash());
		return s;
	}

	public String getServerVersion()
	{
		try
		{
			// Not cached: the manifest of SERVER_IMPL's jar is read again on every call, and a
			// missing marker class gives an empty string.
			return fillServerVersion(null, VersionEnum.SERVER_IMPL).get(0).toString();
		}
		catch (JarNotFoundException e)
		{
			return "";
		}
	}

	public String getResourcesVersion()
	{
		return (resourcesVersion == null) ? "" : resourcesVersion.toString();
	}

	public String getRemoteServerVersion()
	{
		return (remoteServerVersion == null) ? "" : remoteServerVersion.toString();
	}
}
