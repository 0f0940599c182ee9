/*
 * Holds one residential delivery note line as a persistent object. It records who the line goes to
 * (customer, distribution point, delivery point, department) and which business units process,
 * handle internally and invoice it. It also records how the line travels (packing note, route,
 * stop number, route control, stop, delivery date) and what is delivered (product, finishing
 * method, size definition, quantity out). Each property is a plain field with a getter and setter
 * and no logic, so callers must keep related fields consistent, such as a route and its stop.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.billing.Stop;

import obvatia.bl.billing.RouteControl;

import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import obvatia.bl.PersistentObject;

public class ResidentialDeliveryNoteLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ResidentialDeliveryNoteLine() {
		super();
	}

	/**
	 * Same pattern as the no-argument form: empty construction first, then the key through the
	 * inherited setID.
	 */
	public ResidentialDeliveryNoteLine(long id) {
		this();
		setID(id);
	}

	private Customer customer;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	/**
	 * The three business unit references are independent, and setting one never changes the
	 * others. A line can therefore be processed, handled and invoiced by three different units, or
	 * by one unit in all three roles.
	 */
	private BusinessUnit processBU;
	private BusinessUnit internalBU;
	private PackingNote packingNote;
	private Date deliveryDate;
	private Department department;
	private BusinessUnit invoiceBU;
	private Route route;
	/**
	 * Boxed so a line without a stop number can hold null. By contrast, qtyOut is a primitive and
	 * reads 0 when never set.
	 */
	private Integer stopNumber;
	private RouteControl routeControl;
	private Stop stop;
	private Product product;
	private FinishingMethod finishingMethod;
	/**
	 * Stored exactly as given with no range check, so zero or negative quantities pass through
	 * unchanged.
	 */
	private int qtyOut;
	private SizeDefinition sizeDefinition;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInternalBU() {
		return internalBU;
	}

	public void setInternalBU(BusinessUnit internalBU) {
		this.internalBU = internalBU;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Integer getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(Integer stopNumber) {
		this.stopNumber = stopNumber;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getQtyOut() {
		return qtyOut;
	}

	public void setQtyOut(int qtyOut) {
		this.qtyOut = qtyOut;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

}
