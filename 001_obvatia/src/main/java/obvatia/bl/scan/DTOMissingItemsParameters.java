/*
 * Serializable bundle of query bounds: paired minimum and maximum values for chain code, customer
 * number, department number, fin code, product code, size code, stay code and wearer number, plus
 * a not-scanned-after date and a status code. Every field is independent and the class never
 * checks that a minimum is at most its maximum, so a caller can pass an empty or inverted range.
 * maxFlagCode stands alone, with no matching minimum.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

public class DTOMissingItemsParameters implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String maxChainCode;
	/**
	 * Numeric bounds default to 0 and string bounds to null, so an unset maximum reads as 0, not
	 * unbounded; whoever consumes these must decide what 0 and null mean.
	 */
	private long maxCustomerNo;
	private long maxDepartmentNo;
	private String maxFinCode;
	private String maxProductCode;
	private String maxSizeCode;
	private String maxStayCode;
	private long maxWearerNo;
	/**
	 * The codes are Strings, so a range over them is only as ordered as the comparison the reader
	 * uses; under String.compareTo, "10" comes before "9".
	 */
	private String minChainCode;
	private long minCustomerNo;
	private long minDepartmentNo;
	private String minFinCode;
	private String minProductCode;
	private String minSizeCode;
	private String minStayCode;
	private long minWearerNo;
	/**
	 * A java.sql.Date, which by its contract stands for a day without a time of day; null until
	 * set.
	 */
	private Date notScannedAfter;
	private String statusCode;
	/**
	 * The only bound with no minimum counterpart.
	 */
	private String maxFlagCode;

	public DTOMissingItemsParameters()
	{
	}

	public String getMaxChainCode()
	{
		return maxChainCode;
	}

	public void setMaxChainCode(String maxChainCode)
	{
		this.maxChainCode = maxChainCode;
	}

	public long getMaxCustomerNo()
	{
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo)
	{
		this.maxCustomerNo = maxCustomerNo;
	}

	public long getMaxDepartmentNo()
	{
		return maxDepartmentNo;
	}

	public void setMaxDepartmentNo(long maxDepartmentNo)
	{
		this.maxDepartmentNo = maxDepartmentNo;
	}

	public String getMaxFinCode()
	{
		return maxFinCode;
	}

	public void setMaxFinCode(String maxFinCode)
	{
		this.maxFinCode = maxFinCode;
	}

	public String getMaxProductCode()
	{
		return maxProductCode;
	}

	public void setMaxProductCode(String maxProductCode)
	{
		this.maxProductCode = maxProductCode;
	}

	public String getMaxSizeCode()
	{
		return maxSizeCode;
	}

	public void setMaxSizeCode(String maxSizeCode)
	{
		this.maxSizeCode = maxSizeCode;
	}

	public String getMaxStayCode()
	{
		return maxStayCode;
	}

	public void setMaxStayCode(String maxStayCode)
	{
		this.maxStayCode = maxStayCode;
	}

	public long getMaxWearerNo()
	{
		return maxWearerNo;
	}

	public void setMaxWearerNo(long maxWearerNo)
	{
		this.maxWearerNo = maxWearerNo;
	}

	public String getMinChainCode()
	{
		return minChainCode;
	}

	public void setMinChainCode(String minChainCode)
	{
		this.minChainCode = minChainCode;
	}

	public long getMinCustomerNo()
	{
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo)
	{
		this.minCustomerNo = minCustomerNo;
	}

	public long getMinDepartmentNo()
	{
		return minDepartmentNo;
	}

	public void setMinDepartmentNo(long minDepartmentNo)
	{
		this.minDepartmentNo = minDepartmentNo;
	}

	public String getMinFinCode()
	{
		return minFinCode;
	}

	public void setMinFinCode(String minFinCode)
	{
		this.minFinCode = minFinCode;
	}

	public String getMinProductCode()
	{
		return minProductCode;
	}

	public void setMinProductCode(String minProductCode)
	{
		this.minProductCode = minProductCode;
	}

	public String getMinSizeCode()
	{
		return minSizeCode;
	}

	public void setMinSizeCode(String minSizeCode)
	{
		this.minSizeCode = minSizeCode;
	}

	public String getMinStayCode()
	{
		return minStayCode;
	}

	public void setMinStayCode(String minStayCode)
	{
		this.minStayCode = minStayCode;
	}

	public long getMinWearerNo()
	{
		return minWearerNo;
	}

	public void setMinWearerNo(long minWearerNo)
	{
		this.minWearerNo = minWearerNo;
	}

	public Date getNotScannedAfter()
	{
		return notScannedAfter;
	}

	public void setNotScannedAfter(Date notScannedAfter)
	{
		this.notScannedAfter = notScannedAfter;
	}

	public String getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(String statusCode)
	{
		this.statusCode = statusCode;
	}

	public String getMaxFlagCode()
	{
		return maxFlagCode;
	}

	public void setMaxFlagCode(String maxFlagCode)
	{
		this.maxFlagCode = maxFlagCode;
	}
}
