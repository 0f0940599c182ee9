/*
 * Holds a supplier's master data: name and codes, currency, shipment type, supplying stock room,
 * activity dates, default delivery days and contact persons, plus several integer settings and two
 * flags. The accessors store and return values as given, with no checks. Some setters are grouped
 * at the end of the class, apart from their getters. SupplierProduct and SupplierModel both point
 * back to a Supplier.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;

public class Supplier extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A raw list; the setter keeps the caller's list itself, so later changes to it show here.
	 */
	private ArrayList allContactPersons;
	private String buyerCode;
	private Currency currency;
	/**
	 * java.sql.Date values that may be null until set; nothing here compares them with each other
	 * or with today.
	 */
	private Date dateactive;
	private Date dateinactive;
	/**
	 * The supplier-wide default; each SupplierProduct holds its own deliveryDays, and nothing here
	 * copies one into the other.
	 */
	private int defaultDeliveryDays;
	private String eMail;
	/**
	 * These int settings are stored unchecked and start at 0 on a new object.
	 */
	private int fileLayout;
	private long modificationsBySupplier;
	private String name;
	private String orderFormRemark;
	private String paymentTerms;
	private int sendPurchaseOrder;
	private ShipmentType shipmentType;
	private int supplierNumber;
	private int supplierType;
	private StockRoom supplyingStockroom;
	/**
	 * Both flags start false on a new object until set.
	 */
	private boolean displayInactive;
	private boolean supplierDefined;

	public Supplier()
	{
		super();
	}

	public Supplier(long id)
	{
		super(id);
	}

	public ArrayList getAllContactPersons()
	{
		return allContactPersons;
	}

	public void setAllContactPersons(ArrayList allContactPersons)
	{
		this.allContactPersons = allContactPersons;
	}

	public String getBuyerCode()
	{
		return buyerCode;
	}

	public void setBuyerCode(String buyerCode)
	{
		this.buyerCode = buyerCode;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public Date getDateactive()
	{
		return dateactive;
	}

	public void setDateactive(Date dateactive)
	{
		this.dateactive = dateactive;
	}

	public Date getDateinactive()
	{
		return dateinactive;
	}

	public void setDateinactive(Date dateinactive)
	{
		this.dateinactive = dateinactive;
	}

	public int getDefaultDeliveryDays()
	{
		return defaultDeliveryDays;
	}

	public String getEMail()
	{
		return eMail;
	}

	public int getFileLayout()
	{
		return fileLayout;
	}

	public void setFileLayout(int fileLayout)
	{
		this.fileLayout = fileLayout;
	}

	public long getModificationsBySupplier()
	{
		return modificationsBySupplier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOrderFormRemark()
	{
		return orderFormRemark;
	}

	public void setOrderFormRemark(String orderFormRemark)
	{
		this.orderFormRemark = orderFormRemark;
	}

	public String getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(String paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public int getSendPurchaseOrder()
	{
		return sendPurchaseOrder;
	}

	public void setSendPurchaseOrder(int sendPurchaseOrder)
	{
		this.sendPurchaseOrder = sendPurchaseOrder;
	}

	public ShipmentType getShipmentType()
	{
		return shipmentType;
	}

	public void setShipmentType(ShipmentType shipmentType)
	{
		this.shipmentType = shipmentType;
	}

	public int getSupplierNumber()
	{
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber)
	{
		this.supplierNumber = supplierNumber;
	}

	public int getSupplierType()
	{
		return supplierType;
	}

	public void setSupplierType(int supplierType)
	{
		this.supplierType = supplierType;
	}

	public StockRoom getSupplyingStockroom()
	{
		return supplyingStockroom;
	}

	public void setSupplyingStockroom(StockRoom supplyingStockroom)
	{
		this.supplyingStockroom = supplyingStockroom;
	}

	public boolean isDisplayInactive()
	{
		return displayInactive;
	}

	public void setSupplierDefined(boolean supplierDefined)
	{
		this.supplierDefined = supplierDefined;
	}


	/**
	 * Stored unchecked, so zero or negative days pass through unchanged.
	 */
	public void setDefaultDeliveryDays(int defaultDeliveryDays)
	{
		this.defaultDeliveryDays = defaultDeliveryDays;
	}

	public void setEMail(String eMail)
	{
		this.eMail = eMail;
	}

	/**
	 * A long, unlike the int settings above; a new object starts at 0.
	 */
	public void setModificationsBySupplier(long modificationsBySupplier)
	{
		this.modificationsBySupplier = modificationsBySupplier;
	}
}
