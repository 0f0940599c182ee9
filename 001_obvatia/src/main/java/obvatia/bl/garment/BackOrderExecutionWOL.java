/*
 * A back-order execution for the WOL side. It extends BackOrderExecution with a link to its
 * BackOrderWOL, a replenishment purchase-order line detail and a requested delivery date. Each is
 * a plain field that callers may fill in any order, and no method checks for null.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.dto.garment.DTOReplenishmentPurchaseOrderLineDetail;

/**
 * Back Order Execution WOL, a persistent object of the garment area.
 */
public class BackOrderExecutionWOL extends BackOrderExecution {

	private static final long serialVersionUID = 1L;

	private BackOrderWOL backOrderWOL;
	private DTOReplenishmentPurchaseOrderLineDetail replenishmentPurchaseOrder;
	/**
	 * Typed java.sql.Date, the JDBC DATE type, so it maps straight to a date column.
	 */
	private Date requestedDeliveryDate;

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

	public DTOReplenishmentPurchaseOrderLineDetail getReplenishmentPurchaseOrder() {
		return replenishmentPurchaseOrder;
	}

	public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
		this.requestedDeliveryDate = requestedDeliveryDate;
	}

	public void setReplenishmentPurchaseOrder(DTOReplenishmentPurchaseOrderLineDetail replenishmentPurchaseOrder) {
		this.replenishmentPurchaseOrder = replenishmentPurchaseOrder;
	}
}
