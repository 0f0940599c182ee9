/*
 * Holds one rent agreement for a customer: a product with its size definition and finishing
 * method, a business unit, a period between a start and an end date and an int quantity, plus rent
 * prices kept per integer price type. As an IPriceParent it reports its start date as the date it
 * becomes active. It also keeps two independent maps keyed by price type, one holding the list of
 * all prices and one holding the single current price, and both are filled only through their
 * setters.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.IPriceParent;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class ResidentialRent extends PersistentObject implements IPriceParent {

	private static final long serialVersionUID = 1L;

	public ResidentialRent() {
		super();
	}

	/**
	 * Runs the no-argument constructor first so the superclass setup is done before the ID is
	 * assigned.
	 */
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

	// the rent prices per price type (106 residential rent), all and the one valid now
	@SuppressWarnings("rawtypes")
	private HashMap<Integer, ArrayList> allPricesPerType = new HashMap<Integer, ArrayList>();
	private HashMap<Integer, GenericPrice> currentPricePerType = new HashMap<Integer, GenericPrice>();

	/**
	 * The rent applies from its start date on.
	 */
	public Date getDateActive() {
		// The start date is returned unchanged, so a rent whose start date was never set reports
		// null here.
		return startDate;
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getAllPrices(int type) {
		// The int is boxed to match the keys stored by setAllPrices, and a type that was never
		// stored gives null rather than an empty list.
		return allPricesPerType.get(Integer.valueOf(type));
	}

	@SuppressWarnings("rawtypes")
	public void setAllPrices(int type, ArrayList allPrices) {
		// A second call for the same type replaces the earlier list. The list is stored by
		// reference, so later changes the caller makes to it show through here.
		allPricesPerType.put(Integer.valueOf(type), allPrices);
	}

	public GenericPrice getCurrentPrice(int type) {
		// Gives null when no current price was set for the type. The current-price map is separate
		// from the list map, so the current price need not be an element of getAllPrices for the
		// same type.
		return currentPricePerType.get(Integer.valueOf(type));
	}

	public void setCurrentPrice(int type, GenericPrice price) {
		currentPricePerType.put(Integer.valueOf(type), price);
	}

}
