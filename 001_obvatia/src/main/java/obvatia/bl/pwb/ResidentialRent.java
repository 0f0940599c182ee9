package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class ResidentialRent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ResidentialRent() {
		super();
	}

	public ResidentialRent(long id) {
		this();
		setID(id);
	}

	private Customer customer;
	private Product product;
	private SizeDefinition sizedefinition;
	private FinishingMethod finishingMethod;
	private Date startDate;
	private Date endDate;
	private int autoAddQuantity;
	private BusinessUnit businessUnit;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizedefinition() {
		return sizedefinition;
	}

	public void setSizedefinition(SizeDefinition sizedefinition) {
		this.sizedefinition = sizedefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getAutoAddQuantity() {
		return autoAddQuantity;
	}

	public void setAutoAddQuantity(int autoAddQuantity) {
		this.autoAddQuantity = autoAddQuantity;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

}
