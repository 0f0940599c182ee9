/*
 * Records how the back order of one work order line is executed. The constructor fetches the
 * line's BackOrderWOL by the line ID, loads it by its own ID, starts a new BackOrderExecutionWOL
 * and fills the header fields from the line and the work order. actionSupplier sets supplier,
 * aggsps and aggsp from a supplier row the user chooses. validateObject checks the back order, the
 * supplier and the other stock room before store copies the screen values into the execution and
 * creates it on the server. load always returns the current, unsaved execution.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The execution of the back order of one work order line (opened from JWorkOrderLine): the
 * line's back ordered quantity is ordered from the supplier chosen, shipped to the stock room,
 * another stock room or the customer's delivery point and billed to the company or the customer
 * (BackOrderExecutionWOL of the line's BackOrderWOL).
 */
public class JBackOrderWOL extends JBackOrderExecution {

	private Frame parentFrame;
	private JWorkOrderLine parentLine;
	private WorkOrder wo;
	private BackOrderWOL backOrder;

	public JBackOrderWOL(Frame parentFrame, JWorkOrderLine parentLine, WorkOrder wo) {
		super(true);
		this.parentFrame = parentFrame;
		this.parentLine = parentLine;
		this.wo = wo;
		setParentPresentationObject(parentLine);
		WorkOrderLine line = (WorkOrderLine) parentLine.getCurrentObject();
		try {
			// Without a current line, or when a server call fails, backOrder stays null, and
			// validateObject then refuses to store.
			backOrder = line != null ? ProxyAppServer.getInstance().getGarmentMgr().getBackOrderWOL(line.getID()) : null;
			if (backOrder != null) {
				// The BackOrderWOL found by the line ID is replaced by the one loaded through
				// genericLoad with its own ID.
				backOrder = (BackOrderWOL) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(backOrder.getID(), BackOrderWOL.class);
			}
		} catch (Exception e) {
			obvatia.util.ExceptionHandler.handle(e);
		}
		setCurrentObject(new BackOrderExecutionWOL());
		mapObjectToScreen(getCurrentObject());
	}

	protected void mapObjectToScreen(PersistentObject po) {
		WorkOrderLine line = (WorkOrderLine) parentLine.getCurrentObject();
		txtWorkOrderNumber.setText(wo != null ? String.valueOf(wo.getWorkOrderNumber()) : "");
		if (line != null) {
			txtProduct.setText(line.getProduct() != null ? line.getProduct().getCode() : "");
			txtSize.setText(line.getSizeDefinition() != null ? line.getSizeDefinition().getCode() : "");
			// productID is -1 when the line has no product. This value and sizeDefinition are what
			// actionSupplier searches with.
			productID = line.getProduct() != null ? line.getProduct().getID() : -1;
			sizeDefinition = line.getSizeDefinition();
		}
		// Shows "0" when the line has no back order.
		txtTotalQty.setText(backOrder != null ? String.valueOf(backOrder.getQuantity()) : "0");
		dfRequestedDeliveryDate.setDate(wo != null ? wo.getNeededDate() : null);
	}

	/**
	 * The id is ignored and the new execution built in the constructor is returned.
	 */
	public PersistentObject load(long id) throws Exception {
		return getCurrentObject();
	}

	public boolean validateObject() {
		if (backOrder == null || backOrder.getQuantity() <= 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoBackOrder"));
			return false;
		}
		if (supplier == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoSupplier"));
			return false;
		}
		// Ship-to value 1 means another stock room, which must be chosen. Value 2, a delivery
		// point, is not checked here.
		if (rbShipTo.getSelectedValue() == 1 && cmbOtherStockRoom.getSelectedItem() == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoStockroom"));
			return false;
		}
		return true;
	}

	/** Stores the execution of the back order. */
	public void store() throws Exception {
		BackOrderExecutionWOL execution = (BackOrderExecutionWOL) getCurrentObject();
		execution.setBackOrderWOL(backOrder);
		// The whole back ordered quantity is always ordered. There is no partial quantity.
		execution.setQuantityOrdered(backOrder.getQuantity());
		execution.setRequestedDeliveryDate(dfRequestedDeliveryDate.getSQLDate());
		execution.setBillToCompany(rbBillToCompany.getSelectedValue());
		execution.setSupplier(supplier);
		execution.setShipTo(rbShipTo.getSelectedValue());
		// Ship-to 1 uses the other stock room and 2 the customer's delivery point. Any other value
		// ships to the work order's processing stock room, or to null without a work order.
		if (rbShipTo.getSelectedValue() == 1) {
			execution.setShipToStockroom((StockRoom) cmbOtherStockRoom.getSelectedItem());
		} else if (rbShipTo.getSelectedValue() == 2) {
			execution.setDeliveryPoint((DeliveryPoint) cmbDeliveryPoint.getSelectedItem());
		} else {
			execution.setShipToStockroom(wo != null ? wo.getProcessingStockRoom() : null);
		}
		execution.setAggSupplierProductSize(aggsps);
		// genericCreate returns the new ID, which is stored on the execution.
		execution.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(execution));
		setSomethingChanged(false);
	}

	/**
	 * The supplier product size the back order is ordered as, chosen among the active ones of the
	 * line's product and size (the rows the suppliers window of a product size lists).
	 */
	protected void actionSupplier() {
		try {
			// Suppliers are searched for today's date. The size ID is -1 when the line has no size
			// definition.
			ArrayList<DTOSupplierPerProductSizes> rows = ProxyAppServer.getInstance().getProductMgr().getAllAggSupplierProductsForProductSize(productID,
					sizeDefinition != null ? sizeDefinition.getID() : -1, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())), true, -1L);
			if (rows == null || rows.isEmpty()) {
				JOptionPane.showMessageDialog(this, ABSResourceBundle.getBundle("PurchaseOrder_Res").getString("msgNoSupplierFound"));
				return;
			}
			String[] choices = new String[rows.size()];
			for (int i = 0; i < choices.length; i++) {
				DTOSupplierPerProductSizes row = rows.get(i);
				// A choice reads like "1. 123 Name | code | size". The leading number keeps two
				// rows with the same text distinct, so indexOf below finds the row that was
				// actually chosen.
				choices[i] = (i + 1) + ". " + row.getSupplierNumber() + " " + row.getSupplierName() + " | " + row.getSupplierProductCode() + " | " + row.getSupplierSizeCode();
			}
			Object chosen = JOptionPane.showInputDialog(this, res.getString("lblSupplier"), res.getString("btnSupplier"), JOptionPane.PLAIN_MESSAGE, null, choices, choices[0]);
			if (chosen == null) {
				return;
			}
			// Maps the chosen string back to its row by position in the choices array.
			dtoSupplierPerProductSizes = rows.get(java.util.Arrays.asList(choices).indexOf(chosen));
			aggsps = (AggSupplierProductSize) ProxyAppServer.getInstance().getProductMgr().genericLoad(dtoSupplierPerProductSizes.getId(), AggSupplierProductSize.class);
			// The supplier comes from the loaded aggsp, not from the DTO row.
			aggsp = (AggSupplierProduct) ProxyAppServer.getInstance().getProductMgr().genericLoad(aggsps.getAggSupplierProduct().getID(), AggSupplierProduct.class);
			supplier = aggsp.getSupplier();
			txtSupplier.setText(dtoSupplierPerProductSizes.getSupplierNumber(), dtoSupplierPerProductSizes.getSupplierName());
			txtSupplierProduct.setText(dtoSupplierPerProductSizes.getSupplierProductCode(), dtoSupplierPerProductSizes.getSupplierProductDescription());
			txtSupplierSize.setText(dtoSupplierPerProductSizes.getSupplierSizeCode(), dtoSupplierPerProductSizes.getSupplierSizeDescription());
			setSomethingChanged(true);
		} catch (Exception e) {
			obvatia.util.ExceptionHandler.handle(e);
		}
	}

	public Frame getParentFrame() {
		// Falls back to the inherited frame when none was passed to the constructor.
		return parentFrame != null ? parentFrame : super.getParentFrame();
	}
}
