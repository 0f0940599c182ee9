/*
 * Holds one rental quantity adjustment as a persistent record: a quantity change for a
 * ProductListPerDistributionPoint with its dates, mounting details, sales details and the
 * employees involved. It only stores and returns values. No method checks or derives anything, so
 * every rule between fields, such as quantities, the order of dates or the sales flag against the
 * price, must be kept by whoever fills it. Fields start at Java defaults, that is null objects, 0
 * numbers and false flags, until the setters fill them.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;

public class RentalQuantityAdjustment extends PersistentObject
{
	/**
	 * Fixed at 1, so Java serialization keeps accepting older serialized instances after field
	 * changes; an incompatible change to the fields must raise it by hand.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by reference as given, so changes made to that ProductListPerDistributionPoint
	 * elsewhere show through the getter.
	 */
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private DeliveryVariations deliveryVariation;
	/**
	 * java.sql.Date is mutable and held by reference here, so a caller that changes a Date it
	 * passed in or got back also changes this record; the same holds for every Date and Timestamp
	 * field of the class.
	 */
	private Date adjustmentDate;
	private String remark;
	private int origin;
	private boolean sampleItem;
	/**
	 * Nothing ties quantity to quantityFirstDelivery: as far as this class goes, either may be
	 * negative or larger than the other.
	 */
	private int quantity;
	private int quantityFirstDelivery;
	private ReasonCode reasonCode;
	private Timestamp cancellationTimestamp;
	/**
	 * The two quit mat counts are independent ints with no bound between them in this class.
	 */
	private int quitMatsToBeFlagged;
	private int quitMatsFlagged;
	private Date desiredMountingDate;
	private Date actualMountingDate;
	private WorkOrder mountingOrder;
	private Date startRentDate;
	private Date endRentDate;
	private boolean salesItem;
	/**
	 * Boxed, unlike the other numbers, so it can be null; unboxing a null result into a double
	 * throws NullPointerException.
	 */
	private Double salesPrice;
	private QualityGrade qualityGrade;
	private boolean toBeMounted;
	private boolean startService;
	private Date expirationDate;
	private boolean autoBillOnExpirationDate;
	private boolean autoProcessed;
	/**
	 * Two separate Employee references; either may be null, and nothing here stops both from being
	 * the same employee.
	 */
	private Employee salesPerson;
	private Employee salesEmployee2;

	/**
	 * Leaves the identifier to PersistentObject's no-argument constructor; all fields keep their
	 * defaults.
	 */
	public RentalQuantityAdjustment()
	{
	}

	/**
	 * Passes the persistent identifier to PersistentObject; every other field still starts at its
	 * default.
	 */
	public RentalQuantityAdjustment(long id)
	{
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint()
	{
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint)
	{
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public DeliveryVariations getDeliveryVariation()
	{
		return deliveryVariation;
	}

	public void setDeliveryVariation(DeliveryVariations deliveryVariation)
	{
		this.deliveryVariation = deliveryVariation;
	}

	public Date getAdjustmentDate()
	{
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate)
	{
		this.adjustmentDate = adjustmentDate;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public int getOrigin()
	{
		return origin;
	}

	public void setOrigin(int origin)
	{
		this.origin = origin;
	}

	public boolean isSampleItem()
	{
		return sampleItem;
	}

	public void setSampleItem(boolean sampleItem)
	{
		this.sampleItem = sampleItem;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public int getQuantityFirstDelivery()
	{
		return quantityFirstDelivery;
	}

	public void setQuantityFirstDelivery(int quantityFirstDelivery)
	{
		this.quantityFirstDelivery = quantityFirstDelivery;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public Timestamp getCancellationTimestamp()
	{
		return cancellationTimestamp;
	}

	public void setCancellationTimestamp(Timestamp cancellationTimestamp)
	{
		this.cancellationTimestamp = cancellationTimestamp;
	}

	public int getQuitMatsToBeFlagged()
	{
		return quitMatsToBeFlagged;
	}

	public void setQuitMatsToBeFlagged(int quitMatsToBeFlagged)
	{
		this.quitMatsToBeFlagged = quitMatsToBeFlagged;
	}

	public int getQuitMatsFlagged()
	{
		return quitMatsFlagged;
	}

	public void setQuitMatsFlagged(int quitMatsFlagged)
	{
		this.quitMatsFlagged = quitMatsFlagged;
	}

	public Date getDesiredMountingDate()
	{
		return desiredMountingDate;
	}

	public void setDesiredMountingDate(Date desiredMountingDate)
	{
		this.desiredMountingDate = desiredMountingDate;
	}

	public Date getActualMountingDate()
	{
		return actualMountingDate;
	}

	public void setActualMountingDate(Date actualMountingDate)
	{
		this.actualMountingDate = actualMountingDate;
	}

	public WorkOrder getMountingOrder()
	{
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder)
	{
		this.mountingOrder = mountingOrder;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public Date getEndRentDate()
	{
		return endRentDate;
	}

	public void setEndRentDate(Date endRentDate)
	{
		this.endRentDate = endRentDate;
	}

	public boolean isSalesItem()
	{
		return salesItem;
	}

	public void setSalesItem(boolean salesItem)
	{
		this.salesItem = salesItem;
	}

	/**
	 * Can return null when no sales price was set, even while isSalesItem returns true.
	 */
	public Double getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(Double salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public boolean isToBeMounted()
	{
		return toBeMounted;
	}

	public void setToBeMounted(boolean toBeMounted)
	{
		this.toBeMounted = toBeMounted;
	}

	public boolean isStartService()
	{
		return startService;
	}

	public void setStartService(boolean startService)
	{
		this.startService = startService;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public boolean isAutoBillOnExpirationDate()
	{
		return autoBillOnExpirationDate;
	}

	public void setAutoBillOnExpirationDate(boolean autoBillOnExpirationDate)
	{
		this.autoBillOnExpirationDate = autoBillOnExpirationDate;
	}

	public boolean isAutoProcessed()
	{
		return autoProcessed;
	}

	public void setAutoProcessed(boolean autoProcessed)
	{
		this.autoProcessed = autoProcessed;
	}

	public Employee getSalesPerson()
	{
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson)
	{
		this.salesPerson = salesPerson;
	}

	public Employee getSalesEmployee2()
	{
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2)
	{
		this.salesEmployee2 = salesEmployee2;
	}
}
