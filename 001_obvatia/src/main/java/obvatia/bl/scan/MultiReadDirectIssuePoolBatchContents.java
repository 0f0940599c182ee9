/*
 * Carries the result of validating one read id code: the code, whether validation passed, and an
 * error message. All three are plain mutable properties with no checks, so the caller must keep
 * validatedOK and errorMessage consistent.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class MultiReadDirectIssuePoolBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String errorMessage;
	private String idCode;
	/**
	 * Defaults to false, so a row counts as not validated until setValidatedOK(true) is called.
	 */
	private boolean validatedOK;

	public MultiReadDirectIssuePoolBatchContents()
	{
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getIDCode()
	{
		return idCode;
	}

	public void setIDCode(String idCode)
	{
		this.idCode = idCode;
	}

	public boolean isValidatedOK()
	{
		return validatedOK;
	}

	public void setValidatedOK(boolean validatedOK)
	{
		this.validatedOK = validatedOK;
	}
}
