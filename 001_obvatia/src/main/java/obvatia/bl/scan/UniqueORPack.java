/*
 * Describes one unique item of the UniqueORPack kind, with its full life cycle kept on top of what
 * UniqueItem holds. It links the item to its customer, product, size, finishing method, label
 * layout, status and stay. It also records who created, assembled, loaded, delivered, cancelled or
 * recalled it, and when. The class only stores and returns values; it has no logic of its own.
 * Every setter keeps the reference it is given, so a mutable Timestamp or Date changed later by
 * the caller also changes here.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;

public class UniqueORPack extends UniqueItem
{
	private static final long serialVersionUID = 1L;

	private PackingNoteLine assemblePackingNoteLine;
	private Employee creationEmployee;
	private Timestamp creationTimestamp;
	private Customer customer;
	private FinishingMethod finishingMethod;
	private LabelLayout labelLayout;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Status status;
	private Stay stay;
	/**
	 * The stock expiration is a java.util.Date, while the stage times below are java.sql.Timestamp
	 * values, so callers must pass the matching type to each setter.
	 */
	private java.util.Date stockExpirationDate;
	private TreatmentType treatmentType;
	/**
	 * The employee for assembly, cancel, delivery, load and recall is typed Object. The setters
	 * accept any value, and the getters hand back Object, so the caller must cast it. Only
	 * creationEmployee is typed as Employee.
	 */
	private Object assembleEmployee;
	private Timestamp assembleEndTimestamp;
	/**
	 * Stored separately from the assembly start and end timestamps and never worked out from them
	 * here, so it stays 0 until setAssembleSeconds is called.
	 */
	private int assembleSeconds;
	private Timestamp assembleTimestamp;
	private Object cancelEmployee;
	private Timestamp cancelTimestamp;
	private Object deliveryEmployee;
	private DeliveryPoint deliveryPoint;
	private Timestamp deliveryTimestamp;
	private Object loadEmployee;
	private Timestamp loadTimestamp;
	/**
	 * The spelling of this field and its accessors is used as it stands.
	 */
	private String reasoneCode;
	private Object recallEmployee;
	private Timestamp recallTimestamp;

	/**
	 * Leaves every field of this class null or 0 until the setters fill it.
	 */
	public UniqueORPack()
	{
		super();
	}

	/**
	 * Passes the id on to the UniqueItem constructor; the fields of this class stay null or 0 just
	 * as with the no-argument constructor.
	 */
	public UniqueORPack(long id)
	{
		super(id);
	}

	public PackingNoteLine getAssemblePackingNoteLine()
	{
		return assemblePackingNoteLine;
	}

	public void setAssemblePackingNoteLine(PackingNoteLine assemblePackingNoteLine)
	{
		this.assemblePackingNoteLine = assemblePackingNoteLine;
	}

	public Employee getCreationEmployee()
	{
		return creationEmployee;
	}

	public void setCreationEmployee(Employee creationEmployee)
	{
		this.creationEmployee = creationEmployee;
	}

	public Timestamp getCreationTimestamp()
	{
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public LabelLayout getLabelLayout()
	{
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout)
	{
		this.labelLayout = labelLayout;
	}

	public Product getProduct()
	{
		return product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public Status getStatus()
	{
		return status;
	}

	public Stay getStay()
	{
		return stay;
	}

	public java.util.Date getStockExpirationDate()
	{
		return stockExpirationDate;
	}

	public void setStockExpirationDate(java.util.Date stockExpirationDate)
	{
		this.stockExpirationDate = stockExpirationDate;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	/**
	 * The stage setters are independent, so nothing forces an order such as assembly before load
	 * or delivery. A timestamp can be set while its employee stays null.
	 */
	public void setAssembleEmployee(Object assembleEmployee)
	{
		this.assembleEmployee = assembleEmployee;
	}

	public void setAssembleEndTimestamp(Timestamp assembleEndTimestamp)
	{
		this.assembleEndTimestamp = assembleEndTimestamp;
	}

	public void setAssembleSeconds(int assembleSeconds)
	{
		this.assembleSeconds = assembleSeconds;
	}

	public void setAssembleTimestamp(Timestamp assembleTimestamp)
	{
		this.assembleTimestamp = assembleTimestamp;
	}

	public void setCancelEmployee(Object cancelEmployee)
	{
		this.cancelEmployee = cancelEmployee;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp)
	{
		this.cancelTimestamp = cancelTimestamp;
	}

	public void setDeliveryEmployee(Object deliveryEmployee)
	{
		this.deliveryEmployee = deliveryEmployee;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public void setDeliveryTimestamp(Timestamp deliveryTimestamp)
	{
		this.deliveryTimestamp = deliveryTimestamp;
	}

	public void setLoadEmployee(Object loadEmployee)
	{
		this.loadEmployee = loadEmployee;
	}

	public void setLoadTimestamp(Timestamp loadTimestamp)
	{
		this.loadTimestamp = loadTimestamp;
	}

	public void setReasoneCode(String reasoneCode)
	{
		this.reasoneCode = reasoneCode;
	}

	public void setRecallEmployee(Object recallEmployee)
	{
		this.recallEmployee = recallEmployee;
	}

	public void setRecallTimestamp(Timestamp recallTimestamp)
	{
		this.recallTimestamp = recallTimestamp;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStay(Stay stay)
	{
		this.stay = stay;
	}

	public Object getAssembleEmployee()
	{
		return assembleEmployee;
	}

	public Timestamp getAssembleEndTimestamp()
	{
		return assembleEndTimestamp;
	}

	public int getAssembleSeconds()
	{
		return assembleSeconds;
	}

	public Timestamp getAssembleTimestamp()
	{
		return assembleTimestamp;
	}

	public Object getCancelEmployee()
	{
		return cancelEmployee;
	}

	public Timestamp getCancelTimestamp()
	{
		return cancelTimestamp;
	}

	public Object getDeliveryEmployee()
	{
		return deliveryEmployee;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public Timestamp getDeliveryTimestamp()
	{
		return deliveryTimestamp;
	}

	public Object getLoadEmployee()
	{
		return loadEmployee;
	}

	public Timestamp getLoadTimestamp()
	{
		return loadTimestamp;
	}

	public String getReasoneCode()
	{
		return reasoneCode;
	}

	public Object getRecallEmployee()
	{
		return recallEmployee;
	}

	public Timestamp getRecallTimestamp()
	{
		return recallTimestamp;
	}
}
