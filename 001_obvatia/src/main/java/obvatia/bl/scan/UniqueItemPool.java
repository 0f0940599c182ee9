/*
 * Models a pool unique item, tied to a distribution point instead of a wearer. The department and
 * distribution point ID derive from that point. Everything else is stored as given: the last
 * distribution point link, the residual value scheme, code-description DTOs, the
 * debtOrMasterAccntRelatedCust ID and number, and the oos and scanned-correction flags. No method
 * here computes one field from another.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dto.DTOCodeDesc;

public class UniqueItemPool extends UniqueItem
{
	private static final long serialVersionUID = 1L;

	private long activeStockDeliveryID;
	/**
	 * Code-and-description pairs held apart from the product and size objects of the superclass;
	 * nothing here keeps them in step.
	 */
	private DTOCodeDesc dtofm;
	private DTOCodeDesc dtoProd;
	private DTOCodeDesc dtoSize;
	private long debtOrMasterAccntRelatedCustID;
	/**
	 * Drives getDepartment and getDistributionPointID; null gives null and -1 respectively.
	 */
	private DistributionPoint distributionPoint;
	/**
	 * Stored on its own; setDistributionPoint does not update it.
	 */
	private DistributionPointLink lastDistributionPointLink;
	private ResidualValueScheme residualValueScheme;
	private long debtOrMasterAccntRelatedCustNumber;
	private boolean oos;
	private boolean scannedCorrection;

	public UniqueItemPool()
	{
		super();
	}

	public UniqueItemPool(long id)
	{
		super(id);
	}

	public long getActiveStockDeliveryID()
	{
		return activeStockDeliveryID;
	}

	public void setActiveStockDeliveryID(long activeStockDeliveryID)
	{
		this.activeStockDeliveryID = activeStockDeliveryID;
	}

	public DTOCodeDesc getDTOFM()
	{
		return dtofm;
	}

	public DTOCodeDesc getDTOProd()
	{
		return dtoProd;
	}

	public void setDTOProd(DTOCodeDesc dtoProd)
	{
		this.dtoProd = dtoProd;
	}

	public DTOCodeDesc getDTOSize()
	{
		return dtoSize;
	}

	public void setDTOSize(DTOCodeDesc dtoSize)
	{
		this.dtoSize = dtoSize;
	}

	public long getDebtOrMasterAccntRelatedCustID()
	{
		return debtOrMasterAccntRelatedCustID;
	}

	public void setDebtOrMasterAccntRelatedCustID(long debtOrMasterAccntRelatedCustID)
	{
		this.debtOrMasterAccntRelatedCustID = debtOrMasterAccntRelatedCustID;
	}

	/**
	 * The department of the item's distribution point.
	 */
	public Department getDepartment()
	{
		// Example: a point whose department is D gives D, and no point gives null rather than an
		// exception.
		return distributionPoint == null ? null : distributionPoint.getDepartment();
	}

	public long getDistributionPointID()
	{
		// -1 stands for no distribution point, the same value the non-pool item uses.
		return distributionPoint == null ? -1L : distributionPoint.getID();
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public DistributionPointLink getLastDistributionPointLink()
	{
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(DistributionPointLink lastDistributionPointLink)
	{
		this.lastDistributionPointLink = lastDistributionPointLink;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public void setDebtOrMasterAccntRelatedCustNumber(long debtOrMasterAccntRelatedCustNumber)
	{
		this.debtOrMasterAccntRelatedCustNumber = debtOrMasterAccntRelatedCustNumber;
	}

	public void setOOS(boolean oos)
	{
		this.oos = oos;
	}

	public void setScannedCorrection(boolean scannedCorrection)
	{
		this.scannedCorrection = scannedCorrection;
	}

	public void setDTOFM(DTOCodeDesc dtofm)
	{
		this.dtofm = dtofm;
	}
}
