package obvatia.bl.scan;

import java.io.Serializable;

public class IssueHistoryDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String costCenterCode;
	private String costCenterDesc;

	public IssueHistoryDTO()
	{
	}

	public void setCostCenterCode(String costCenterCode)
	{
		this.costCenterCode = costCenterCode;
	}

	public void setCostCenterDesc(String costCenterDesc)
	{
		this.costCenterDesc = costCenterDesc;
	}
}
