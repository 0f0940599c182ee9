/*
 * Records a rent adjustment for one client article, identified by product, size definition and
 * finishing method, with a start date, a quantity, a price and a reason code. Fields are stored
 * and returned unchanged. Unlike ClientRentAdjustmentView it holds the client and the reason code,
 * and nothing here checks that the quantity or the price is positive.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ClientRentAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Client client;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Only a start date is held, with no end date, and this class never compares it with other
	 * dates.
	 */
	private java.sql.Date startDate;
	/**
	 * The quantity and the price are primitives that default to 0 and are not combined into a
	 * total here.
	 */
	private int quantity;
	private double price;
	private ReasonCode reasonCode;

	public ClientRentAdjustment() {
		super();
	}

	public ClientRentAdjustment(long id) {
		this();
		setID(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public java.sql.Date getStartDate() {
		return startDate;
	}

	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}
}
