/*
 * Describes one rag reason as a persistent description object: a code, an active flag, and several
 * flags and a number that other code reads. The class only stores and returns these values, and
 * none of its accessors consults another field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class RagReason extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held as an int, unlike the boolean flags below, so it can carry more than two values; a new
	 * reason starts at zero.
	 */
	private int chargeResidualInsurance;
	private String code;
	private boolean active;
	private boolean allowReIssue;
	private boolean chargeResidualValue;
	private boolean defaultReasonUndoReceivePO;
	private boolean orContentsItems;
	private boolean processLostItems;

	/**
	 * Starts with code null and every flag false, so a new reason reads as inactive until
	 * setActive(true) is called.
	 */
	public RagReason()
	{
		super();
	}

	public RagReason(long id)
	{
		super(id);
	}

	public int getChargeResidualInsurance()
	{
		return chargeResidualInsurance;
	}

	public void setChargeResidualInsurance(int chargeResidualInsurance)
	{
		this.chargeResidualInsurance = chargeResidualInsurance;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAllowReIssue()
	{
		return allowReIssue;
	}

	public void setAllowReIssue(boolean allowReIssue)
	{
		this.allowReIssue = allowReIssue;
	}

	public boolean isChargeResidualValue()
	{
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue)
	{
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isDefaultReasonUndoReceivePO()
	{
		return defaultReasonUndoReceivePO;
	}

	public void setDefaultReasonUndoReceivePO(boolean defaultReasonUndoReceivePO)
	{
		this.defaultReasonUndoReceivePO = defaultReasonUndoReceivePO;
	}

	public boolean isOrContentsItems()
	{
		return orContentsItems;
	}

	public void setOrContentsItems(boolean orContentsItems)
	{
		this.orContentsItems = orContentsItems;
	}

	public boolean isProcessLostItems()
	{
		return processLostItems;
	}

	public void setProcessLostItems(boolean processLostItems)
	{
		this.processLostItems = processLostItems;
	}
}
