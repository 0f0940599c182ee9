/*
 * A market segment record: a code plus the description fields of PersistentObjectDesc, and a list
 * of residual value schemes.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class MarketSegment extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A raw list whose element type is not checked; getter and setter pass the same list object in
	 * and out without copying.
	 */
	private ArrayList allResidualValueSchemes;

	public MarketSegment()
	{
	}

	public MarketSegment(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public ArrayList getAllResidualValueSchemes()
	{
		return allResidualValueSchemes;
	}

	public void setAllResidualValueSchemes(ArrayList allResidualValueSchemes)
	{
		this.allResidualValueSchemes = allResidualValueSchemes;
	}
}
