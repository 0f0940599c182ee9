/*
 * A persistent record of one emblem on a work order line: the product and size to use, the emblem
 * template line it comes from, how many were requested and issued, and the sales price. It holds
 * plain fields only, with getters and setters that store and return values as given, and it
 * reaches the work order line it belongs to through an object reference set by setWorkOrderLine.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Work Order Line Emblem, a persistent object of the garment area.
 */
public class WorkOrderLineEmblem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private EmblemTemplateLine emblemTemplateLine;
	private ArrayList garmentSalesHistoryIDs;
	private Product product;
	private int qtyIssued;
	private int qtyRequested;
	private double salesPrice;
	private SizeDefinition sizeDefinition;
	private WorkOrderLine workOrderLine;

	public WorkOrderLineEmblem() {
		super();
	}

	public WorkOrderLineEmblem(long id) {
		super(id);
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	/**
	 * Returns the list itself, not a copy, so changes a caller makes to it show up in this object;
	 * its elements are raw-typed.
	 */
	public ArrayList getGarmentSalesHistoryIDs() {
		return garmentSalesHistoryIDs;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQtyIssued() {
		return qtyIssued;
	}

	public void setQtyIssued(int qtyIssued) {
		this.qtyIssued = qtyIssued;
	}

	public int getQtyRequested() {
		return qtyRequested;
	}

	public void setQtyRequested(int qtyRequested) {
		this.qtyRequested = qtyRequested;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setEmblemTemplateLine(EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
