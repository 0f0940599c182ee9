/*
 * Holds one part's version as strings, filled by Version from manifests, column names or
 * hand-given text, and compared through isVersionCompatibleTo.
 */
package obvatia.bl;

import java.io.Serializable;

/**
 * A version of a part of the product: major.minor.micro.release, and the build hash (of the
 * base build and of a patch).
 */
public class VersionDto implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String major;
	private String minor;
	private String micro;
	private String release;
	private String hash;
	/**
	 * Set only for a patch entry, to the patch's build hash; toString(full, addHash, shortHash)
	 * shows it in place of hash.
	 */
	private String hashOfPatch;

	public VersionDto()
	{
	}

	public String getMajor()
	{
		return major;
	}

	public void setMajor(String major)
	{
		this.major = major;
	}

	public String getMinor()
	{
		return minor;
	}

	public void setMinor(String minor)
	{
		this.minor = minor;
	}

	public String getMicro()
	{
		return micro;
	}

	public void setMicro(String micro)
	{
		this.micro = micro;
	}

	public String getRelease()
	{
		return release;
	}

	public void setRelease(String release)
	{
		this.release = release;
	}

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getHashOfPatch()
	{
		return hashOfPatch;
	}

	public void setHashOfPatch(String hashOfPatch)
	{
		this.hashOfPatch = hashOfPatch;
	}

	/**
	 * Two versions work together when major, minor and micro agree.
	 */
	public boolean isVersionCompatibleTo(VersionDto other)
	{
		if (other == null)
			return false;
		return eq(major, other.major) && eq(minor, other.minor) && eq(micro, other.micro);
	}

	private static boolean eq(String a, String b)
	{
		// Two nulls count as equal, so parts left unset on both sides still match.
		return (a == null) ? b == null : a.equals(b);
	}

	/**
	 * "major.minor.micro.release"
	 */
	public String getFullAbsVersion()
	{
		return major + "." + minor + "." + micro + "." + release;
	}

	/**
	 * The version as shown: with the release (full), and the build hash (short: its first 7
	 * characters) when asked.
	 */
	public String toString(boolean full, boolean addHash, boolean shortHash)
	{
		// Without full only major.minor is shown, e.g. 2.5.
		String s = full ? getFullAbsVersion() : major + "." + minor;
		String h = (hashOfPatch != null) ? hashOfPatch : hash;
		if (addHash && h != null)
			s += " (" + ((shortHash && h.length() > 7) ? h.substring(0, 7) : h) + ")";
		return s;
	}

	public String toString(boolean full, boolean addHash)
	{
		return toString(full, addHash, false);
	}

	@Override
	public String toString()
	{
		// Always shows the whole base hash, never hashOfPatch; parts that were never set print as
		// null.
		return getFullAbsVersion() + ((hash != null) ? " (" + hash + ")" : "");
	}
}
