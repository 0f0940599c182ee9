package obvatia.bl.garment;

import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;

/**
 * Back Order Execution WOLE, a persistent object of the garment area.
 */
public class BackOrderExecutionWOLE extends BackOrderExecution {

	private static final long serialVersionUID = 1L;

	private BackOrderWOLE backOrderWOLE;
	private int billToCompany;
	private int errorCode;
	private int executionType;
	private DTOPurchaseOrderPriorityInfo linkedPurchaseOrder;
	private int quantityFilled;
	private int quantityOrdered;
	private int sequenceNumber;

	public BackOrderExecutionWOLE() {
		super();
	}

	public BackOrderExecutionWOLE(long id) {
		super(id);
	}

	public BackOrderWOLE getBackOrderWOLE() {
		return backOrderWOLE;
	}

	public void setBackOrderWOLE(BackOrderWOLE backOrderWOLE) {
		this.backOrderWOLE = backOrderWOLE;
	}

	public int getBillToCompany() {
		return billToCompany;
	}

	public void setBillToCompany(int billToCompany) {
		this.billToCompany = billToCompany;
	}

	public int getErrorCode() {
		return errorCode;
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

	public DTOPurchaseOrderPriorityInfo getLinkedPurchaseOrder() {
		return linkedPurchaseOrder;
	}

	public void setLinkedPurchaseOrder(DTOPurchaseOrderPriorityInfo linkedPurchaseOrder) {
		this.linkedPurchaseOrder = linkedPurchaseOrder;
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

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

}
