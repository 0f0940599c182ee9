/*
 * Extends the unique residential item with what the item is: its product, size definition and
 * finishing method. It also holds an optional specific washing process and color, an assign date,
 * an image count, a client delivery note line scan, and an internal processing business unit typed
 * as a plain Object. makeScan turns the item into a ResidentialItemScan for a user session and a
 * transaction type.
 */
package obvatia.bl.pwb;

import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;
import obvatia.bl.product.Color;

import obvatia.bl.plant.BusinessUnit;

import obvatia.bl.product.WashingProcess;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;



public class UniqueResidentialItemProduct extends UniqueResidentialItem {

	private static final long serialVersionUID = 1L;

	public UniqueResidentialItemProduct() {
		super();
	}

	public UniqueResidentialItemProduct(long id) {
		// Chains to the no-argument constructor, which runs the UniqueResidentialItem setup,
		// before assigning the ID.
		this();
		setID(id);
	}

	/**
	 * Stays null unless a caller sets a washing process for this item in particular.
	 */
	private WashingProcess specificWashingProcess;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
	private Date assignDate;

	public WashingProcess getSpecificWashingProcess() {
		return specificWashingProcess;
	}

	public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
		this.specificWashingProcess = specificWashingProcess;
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

	public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
		this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
	}

	public void setAssignDate(Date assignDate) {
		this.assignDate = assignDate;
	}

	private int numberOfImages;

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	private Color specificColor;

	public Color getSpecificColor() {
		return specificColor;
	}

	public void setSpecificColor(Color specificColor) {
		this.specificColor = specificColor;
	}

	public Date getAssignDate() {
		return assignDate;
	}

	/**
	 * Typed as Object, so any value is accepted and a reader must know what was stored in order to
	 * cast it.
	 */
	private Object internalProcessingBusinessUnit;

	public void setInternalProcessingBusinessUnit(Object internalProcessingBusinessUnit) {
		this.internalProcessingBusinessUnit = internalProcessingBusinessUnit;
	}

	/**
	 * A scan of this item by the user session, of the transaction type.
	 */
	public ResidentialItemScan makeScan(UserSession userSession, TransactionType transactionType) {
		// Builds a new scan on every call, passing this item and null as the third argument;
		// nothing is cached or stored on the item.
		return new ResidentialItemScan(userSession, this, null, transactionType);
	}

}
