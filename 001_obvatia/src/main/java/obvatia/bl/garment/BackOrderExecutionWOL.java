package obvatia.bl.garment;

import java.sql.Date;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOReplenishmentPurchaseOrderLineDetail;

/**
 * Back Order Execution WOL, a persistent object of the garment area.
 */
public class BackOrderExecutionWOL extends BackOrderExecution {

	private static final long serialVersionUID = 1L;

	private BackOrderWOL backOrderWOL;
	private int billToCompany;
	private int errorCode;
	private int executionType;
	private int quantityFilled;
	private int quantityOrdered;
	private DTOReplenishmentPurchaseOrderLineDetail replenishmentPurchaseOrder;
	private Date requestedDeliveryDate;
	private int sequenceNumber;
	private DTOPurchaseOrderPriorityInfo linkedPurchaseOrder;

	public BackOrderExecutionWOL() {
		super();
	}

	public BackOrderExecutionWOL(long id) {
		super(id);
	}

	public BackOrderWOL getBackOrderWOL() {
		return backOrderWOL;
	}

	public void setBackOrderWOL(BackOrderWOL backOrderWOL) {
		this.backOrderWOL = backOrderWOL;
	}

	public void setBillToCompany(int billToCompany) {
		this.billToCompany = billToCompany;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getExecutionType() {
		return executionType;
	}

	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public DTOReplenishmentPurchaseOrderLineDetail getReplenishmentPurchaseOrder() {
		return replenishmentPurchaseOrder;
	}

	public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
		this.requestedDeliveryDate = requestedDeliveryDate;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getBillToCompany() {
		return billToCompany;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public DTOPurchaseOrderPriorityInfo getLinkedPurchaseOrder() {
		return linkedPurchaseOrder;
	}

	public void setLinkedPurchaseOrder(DTOPurchaseOrderPriorityInfo linkedPurchaseOrder) {
		this.linkedPurchaseOrder = linkedPurchaseOrder;
	}

	public void setReplenishmentPurchaseOrder(DTOReplenishmentPurchaseOrderLineDetail replenishmentPurchaseOrder) {
		this.replenishmentPurchaseOrder = replenishmentPurchaseOrder;
	}
}
