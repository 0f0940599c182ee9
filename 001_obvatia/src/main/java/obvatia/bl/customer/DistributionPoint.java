/*
 * A distribution point of a department: its number, delivery point, cost center, flags, driver
 * instruction, label settings and several remarks, each remark paired with an end date. The dated
 * remark getters hide a remark once the given date is past its end date, while the plain getters
 * always return the stored text. compareDistributionPointAndDeliveryPoint matches this point
 * against a list by ID and delivery point ID. makeDistributionPointLink builds a
 * DistributionPointLink that also carries a DepartmentLink made from the department.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class DistributionPoint extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private Department department;
	private DeliveryPoint deliveryPoint;
	private long distributionPointNumber;
	/**
	 * Packing-note remark; getRemarkOnPackingNote(Date) suppresses it after packRemarkEndDate.
	 */
	private String remarkOnPackingNote;
	private Date packRemarkEndDate;
	/**
	 * Delivery-note remark; getRemarkOnDeliveryNote(Date) suppresses it after
	 * deliverRemarkEndDate.
	 */
	private String remarkOnDeliveryNote;
	private Date deliverRemarkEndDate;
	private CostCenter costCenter;
	private boolean counted;
	private boolean active;
	private String legacyDistributionPointNumber;
	private String proofOfVisitBarcode;
	private String driverInstruction;
	private String labelColor;
	private String internalRemarkForTranspLabel;
	private Date transLabInternalRemarkEndDate;
	private String externalRemarkForTranspLabel;
	private Date transLabExternalRemarkEndDate;
	private int noOfTransportLabels;
	private long standardDeliveryID;
	private int combinedTransportationNr;
	/**
	 * Held separately from department; makeDistributionPointLink builds the link's department link
	 * from department, not from this field.
	 */
	private DepartmentLink departmentLink;
	private long transferId;

	public DistributionPoint()
	{
	}

	public DistributionPoint(long id)
	{
		super(id);
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public long getDistributionPointNumber()
	{
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber)
	{
		this.distributionPointNumber = distributionPointNumber;
	}

	public void setRemarkOnPackingNote(String remarkOnPackingNote)
	{
		this.remarkOnPackingNote = remarkOnPackingNote;
	}

	public Date getPackRemarkEndDate()
	{
		return packRemarkEndDate;
	}

	public void setPackRemarkEndDate(Date packRemarkEndDate)
	{
		this.packRemarkEndDate = packRemarkEndDate;
	}

	public void setRemarkOnDeliveryNote(String remarkOnDeliveryNote)
	{
		this.remarkOnDeliveryNote = remarkOnDeliveryNote;
	}

	public Date getDeliverRemarkEndDate()
	{
		return deliverRemarkEndDate;
	}

	public void setDeliverRemarkEndDate(Date deliverRemarkEndDate)
	{
		this.deliverRemarkEndDate = deliverRemarkEndDate;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public void setCounted(boolean counted)
	{
		this.counted = counted;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getLegacyDistributionPointNumber()
	{
		return legacyDistributionPointNumber;
	}

	public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber)
	{
		this.legacyDistributionPointNumber = legacyDistributionPointNumber;
	}

	public String getProofOfVisitBarcode()
	{
		return proofOfVisitBarcode;
	}

	public void setProofOfVisitBarcode(String proofOfVisitBarcode)
	{
		this.proofOfVisitBarcode = proofOfVisitBarcode;
	}

	public String getDriverInstruction()
	{
		return driverInstruction;
	}

	public void setDriverInstruction(String driverInstruction)
	{
		this.driverInstruction = driverInstruction;
	}

	public String getLabelColor()
	{
		return labelColor;
	}

	public void setLabelColor(String labelColor)
	{
		this.labelColor = labelColor;
	}

	public String getInternalRemarkForTranspLabel()
	{
		return internalRemarkForTranspLabel;
	}

	public void setInternalRemarkForTranspLabel(String internalRemarkForTranspLabel)
	{
		this.internalRemarkForTranspLabel = internalRemarkForTranspLabel;
	}

	public Date getTransLabInternalRemarkEndDate()
	{
		return transLabInternalRemarkEndDate;
	}

	public void setTransLabInternalRemarkEndDate(Date transLabInternalRemarkEndDate)
	{
		this.transLabInternalRemarkEndDate = transLabInternalRemarkEndDate;
	}

	public String getExternalRemarkForTranspLabel()
	{
		return externalRemarkForTranspLabel;
	}

	public void setExternalRemarkForTranspLabel(String externalRemarkForTranspLabel)
	{
		this.externalRemarkForTranspLabel = externalRemarkForTranspLabel;
	}

	public Date getTransLabExternalRemarkEndDate()
	{
		return transLabExternalRemarkEndDate;
	}

	public void setTransLabExternalRemarkEndDate(Date transLabExternalRemarkEndDate)
	{
		this.transLabExternalRemarkEndDate = transLabExternalRemarkEndDate;
	}

	public int getNoOfTransportLabels()
	{
		return noOfTransportLabels;
	}

	public void setNoOfTransportLabels(int noOfTransportLabels)
	{
		this.noOfTransportLabels = noOfTransportLabels;
	}

	public long getStandardDeliveryID()
	{
		return standardDeliveryID;
	}

	public void setStandardDeliveryID(long standardDeliveryID)
	{
		this.standardDeliveryID = standardDeliveryID;
	}

	public int getCombinedTransportationNr()
	{
		return combinedTransportationNr;
	}

	public void setCombinedTransportationNr(int combinedTransportationNr)
	{
		this.combinedTransportationNr = combinedTransportationNr;
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public long getTransferId()
	{
		return transferId;
	}

	/**
	 * True when the list already holds a distribution point with this key and delivery point.
	 */
	public boolean compareDistributionPointAndDeliveryPoint(ArrayList<DistributionPoint> distributionPoints)
	{
		// A null list holds nothing, so there is no match.
		if (distributionPoints == null)
			return false;
		// A missing delivery point counts as ID 0, so two points without one match each other, and
		// a point without one also matches a point whose delivery point has ID 0.
		long dlp = (deliveryPoint == null) ? 0 : deliveryPoint.getID();
		// Elements must not be null; a null element would throw a NullPointerException at
		// getDeliveryPoint.
		for (DistributionPoint dp : distributionPoints)
		{
			long other = (dp.getDeliveryPoint() == null) ? 0 : dp.getDeliveryPoint().getID();
			// Matching is by ID, not by object identity, so a list that holds this same point, or
			// another object loaded for the same record, gives true when the delivery points
			// agree.
			if (dp.getID() == getID() && other == dlp)
				return true;
		}
		return false;
	}

	public String getRemarkOnDeliveryNote()
	{
		return remarkOnDeliveryNote;
	}

	public String getRemarkOnPackingNote()
	{
		return remarkOnPackingNote;
	}

	/**
	 * The remark for delivery notes, while its end date has not passed.
	 */
	public String getRemarkOnDeliveryNote(Date date)
	{
		// The check is strict: on the end date itself the remark is still returned, and from the
		// next day on an empty string is returned. With no end date or no date given, the remark
		// is returned.
		if (deliverRemarkEndDate != null && date != null && date.after(deliverRemarkEndDate))
			return "";
		return remarkOnDeliveryNote;
	}

	/**
	 * The remark for packing notes, while its end date has not passed.
	 */
	public String getRemarkOnPackingNote(Date date)
	{
		// Same rule as getRemarkOnDeliveryNote(Date), against packRemarkEndDate.
		if (packRemarkEndDate != null && date != null && date.after(packRemarkEndDate))
			return "";
		return remarkOnPackingNote;
	}

	public DistributionPointLink makeDistributionPointLink()
	{
		// The link takes this point's ID and keeps a reference to this very object, not a copy.
		DistributionPointLink link = new DistributionPointLink(getID());
		link.setDistributionPoint(this);
		link.setDistributionPointNumber(distributionPointNumber);
		link.setLegacyDistributionPointNumber(legacyDistributionPointNumber);
		link.setDescription(getDescription());
		// The same DeliveryPoint object is shared by the point and the link.
		link.setDeliveryPoint(deliveryPoint);
		// Without a department the link's department link stays unset; with one,
		// Department.makeDepartmentLink builds a new one on each call.
		if (department != null)
			link.setDepartmentLink(department.makeDepartmentLink());
		// Per-language descriptions go over too, beside the single description set above.
		link.setAllDescriptions(getAllDescriptions());
		return link;
	}
}
