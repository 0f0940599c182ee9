/*
 * Records one delivery scan of an item: when and where it was scanned, the customer, department,
 * delivery point and distribution point it belongs to, the product, size and finishing method, the
 * route stop, route control and packing note it is tied to, and counts and flags for delivery and
 * charging. Most values pass straight through getters and setters. The logic lies in
 * addRouteControl, which builds the route control list on first use, and in equalProductTo with
 * its helper sameID, which compare two scans by the IDs of their product, size and finishing
 * references rather than by object identity.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

public class DeliveryScan extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList with no element type; addRouteControl only ever adds RouteControl values, but
	 * getAllRouteControls hands out the live list and callers must cast each element. It stays
	 * null until the first addRouteControl call, so a scan with no route controls returns null,
	 * not an empty list.
	 */
	private ArrayList allRouteControls;
	private BusinessUnit businessUnit;
	/**
	 * Kept beside plannedDeliveryDate with its own setter, and neither date is derived from the
	 * other here; multipleCalculatedPlannedDeliveryDate is a separate flag that only the caller
	 * sets.
	 */
	private Date calculatedPlannedDeliveryDate;
	private CustomerLink customerLink;
	private DeliveryPointLink deliveryPointLink;
	private long deliveryVariationId;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private FinishingMethod finishingMethod;
	private BusinessUnit internalProcessingBU;
	private Locker locker;
	private int numberOfDispatchCards;
	/**
	 * An int rather than a boolean, so callers may store any count or code; nothing here restricts
	 * it.
	 */
	private int outScanNoDelivery;
	private PackingNote packingNote;
	private Date plannedDeliveryDate;
	private PlantDepartment plantDepartment;
	private Stay previousStay;
	private ProductLink productLink;
	private ReasonCode reasonCode;
	/**
	 * Single route control, separate from allRouteControls: setRouteControl does not add to the
	 * list and addRouteControl does not change this field, so only the caller keeps the two in
	 * step.
	 */
	private RouteControl routeControl;
	private RouteStop routeStop;
	private String scanStation;
	private Timestamp scanTimeStamp;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * These counts are stored as given; nothing here checks that totalNotDelivered or
	 * totalNotDeliveredCOG stay within totalNumberOfPieces, or that any of them is non-negative.
	 */
	private int totalNotDelivered;
	private int totalNotDeliveredCOG;
	private int totalNumberOfPieces;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;
	private boolean chargeWashing;
	private boolean deliveryvariationForLoan;
	private boolean fromStock;
	/**
	 * The batch number is a String here while BatchJob keeps it as a long; it is read back through
	 * getBathcnumber.
	 */
	private String batchnumber;
	/**
	 * An int field that getDelNoteAdjustment widens to long on the way out; for example, a stored
	 * 5 comes back as 5L.
	 */
	private int delNotAdjustment;
	private boolean multipleCalculatedPlannedDeliveryDate;
	private int origin;
	private String transportArticleCode;
	private String transportArticleDesc;

	public DeliveryScan()
	{
		super();
	}

	public DeliveryScan(long id)
	{
		super(id);
	}

	public ArrayList getAllRouteControls()
	{
		return allRouteControls;
	}

	/**
	 * Returns the value stored by setBatchnumber, or null until that is called.
	 */
	public String getBathcnumber()
	{
		return batchnumber;
	}

	public BusinessUnit getBusinessUnit()
	{
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit)
	{
		this.businessUnit = businessUnit;
	}

	public Date getCalculatedPlannedDeliveryDate()
	{
		return calculatedPlannedDeliveryDate;
	}

	public void setCalculatedPlannedDeliveryDate(Date calculatedPlannedDeliveryDate)
	{
		this.calculatedPlannedDeliveryDate = calculatedPlannedDeliveryDate;
	}

	public CustomerLink getCustomerLink()
	{
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink)
	{
		this.customerLink = customerLink;
	}

	/** What setDelNotAdjustment set (-1 for a variation's or a count's row, which is not counted as a scan). */
	public long getDelNoteAdjustment()
	{
		return delNotAdjustment;
	}

	public DeliveryPointLink getDeliveryPointLink()
	{
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink)
	{
		this.deliveryPointLink = deliveryPointLink;
	}

	public long getDeliveryVariationId()
	{
		return deliveryVariationId;
	}

	public void setDeliveryVariationId(long deliveryVariationId)
	{
		this.deliveryVariationId = deliveryVariationId;
	}

	public DepartmentLink getDepartmentLink()
	{
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink)
	{
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink()
	{
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink)
	{
		this.distributionPointLink = distributionPointLink;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public BusinessUnit getInternalProcessingBU()
	{
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU)
	{
		this.internalProcessingBU = internalProcessingBU;
	}

	public Locker getLocker()
	{
		return locker;
	}

	public void setLocker(Locker locker)
	{
		this.locker = locker;
	}

	public int getNumberOfDispatchCards()
	{
		return numberOfDispatchCards;
	}

	public void setNumberOfDispatchCards(int numberOfDispatchCards)
	{
		this.numberOfDispatchCards = numberOfDispatchCards;
	}

	public int getOutScanNoDelivery()
	{
		return outScanNoDelivery;
	}

	public void setOutScanNoDelivery(int outScanNoDelivery)
	{
		this.outScanNoDelivery = outScanNoDelivery;
	}

	public PackingNote getPackingNote()
	{
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote)
	{
		this.packingNote = packingNote;
	}

	public Date getPlannedDeliveryDate()
	{
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate)
	{
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public Stay getPreviousStay()
	{
		return previousStay;
	}

	public void setPreviousStay(Stay previousStay)
	{
		this.previousStay = previousStay;
	}

	public ProductLink getProductLink()
	{
		return productLink;
	}

	public void setProductLink(ProductLink productLink)
	{
		this.productLink = productLink;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl()
	{
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl)
	{
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop()
	{
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop)
	{
		this.routeStop = routeStop;
	}

	public String getScanStation()
	{
		return scanStation;
	}

	public void setScanStation(String scanStation)
	{
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimeStamp()
	{
		return scanTimeStamp;
	}

	public void setScanTimeStamp(Timestamp scanTimeStamp)
	{
		this.scanTimeStamp = scanTimeStamp;
	}

	public SizeDefinitionLink getSizeDefinitionLink()
	{
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink)
	{
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public int getTotalNotDelivered()
	{
		return totalNotDelivered;
	}

	public void setTotalNotDelivered(int totalNotDelivered)
	{
		this.totalNotDelivered = totalNotDelivered;
	}

	public int getTotalNotDeliveredCOG()
	{
		return totalNotDeliveredCOG;
	}

	public void setTotalNotDeliveredCOG(int totalNotDeliveredCOG)
	{
		this.totalNotDeliveredCOG = totalNotDeliveredCOG;
	}

	public int getTotalNumberOfPieces()
	{
		return totalNumberOfPieces;
	}

	public void setTotalNumberOfPieces(int totalNumberOfPieces)
	{
		this.totalNumberOfPieces = totalNumberOfPieces;
	}

	public UniqueItemLink getUniqueItemLink()
	{
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink)
	{
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink()
	{
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink)
	{
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public boolean isChargeWashing()
	{
		return chargeWashing;
	}

	public void setChargeWashing(boolean chargeWashing)
	{
		this.chargeWashing = chargeWashing;
	}

	public boolean isDeliveryvariationForLoan()
	{
		return deliveryvariationForLoan;
	}

	public void setDeliveryvariationForLoan(boolean deliveryvariationForLoan)
	{
		this.deliveryvariationForLoan = deliveryvariationForLoan;
	}

	public boolean isFromStock()
	{
		return fromStock;
	}

	public void setFromStock(boolean fromStock)
	{
		this.fromStock = fromStock;
	}

	public void setBatchnumber(String batchnumber)
	{
		this.batchnumber = batchnumber;
	}

	public void setDelNotAdjustment(int delNotAdjustment)
	{
		this.delNotAdjustment = delNotAdjustment;
	}

	public void setMultipleCalculatedPlannedDeliveryDate(boolean multipleCalculatedPlannedDeliveryDate)
	{
		this.multipleCalculatedPlannedDeliveryDate = multipleCalculatedPlannedDeliveryDate;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public void setTransportArticleCode(String transportArticleCode)
	{
		this.transportArticleCode = transportArticleCode;
	}

	public void setTransportArticleDesc(String transportArticleDesc)
	{
		this.transportArticleDesc = transportArticleDesc;
	}

	/**
	 * Appends to allRouteControls, creating the list on the first call. Duplicates and null are
	 * appended as given, because ArrayList accepts both, so adding the same RouteControl twice
	 * lists it twice. The single routeControl field is left untouched.
	 */
	public void addRouteControl(RouteControl routeControl)
	{
		if (allRouteControls == null)
			allRouteControls = new ArrayList();
		allRouteControls.add(routeControl);
	}

	/**
	 * True when the other scan is of the same product, size and finishing method.
	 */
	public boolean equalProductTo(DeliveryScan other)
	{
		// Returns false at once on a null other, then stops at the first mismatch. Two scans that
		// both lack a size (null on each side) still match, while a null on one side only does
		// not. For example, product IDs 7 and 7, sizes null and null, and finishing IDs 3 and 3
		// give true.
		return other != null
			&& sameID(productLink, other.productLink)
			&& sameID(sizeDefinitionLink, other.sizeDefinitionLink)
			&& sameID(finishingMethod, other.finishingMethod);
	}

	/**
	 * Compares two persisted references by getID rather than by identity, so two separately loaded
	 * objects for the same record count as equal.
	 */
	private static boolean sameID(PersistentObject a, PersistentObject b)
	{
		// Both null counts as equal and exactly one null as unequal; returning here also keeps
		// getID from being called on null.
		if (a == null || b == null)
			return a == b;
		// With both references present only the IDs decide; no other fields of the two objects are
		// compared.
		return a.getID() == b.getID();
	}
}
