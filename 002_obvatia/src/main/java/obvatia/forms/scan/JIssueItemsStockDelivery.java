/*
 * Lets the user pick a work order and lists its lines, through IssueItemsForSDOTable, for issuing
 * prepared items. Choosing a work order in the search field calls setWorkOrder. That reloads the
 * order from the garment manager and passes it to displayObject. mapObjectToScreen fills the
 * customer and status fields and fills the lines table with the work order ID as its condition. On
 * teardown, the table is destroyed before the panel.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WorkOrder;
import obvatia.forms.garment.JABSWorkOrderSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

/**
 * Issue of the items prepared (in check-in) for the lines of a stock delivery work order: the
 * work order is chosen, its lines show with what is prepared and still open, and the items of a
 * line are issued from there (IssueItemsForSDOTable).
 */
public class JIssueItemsStockDelivery extends JABSPresentationObject {

	/**
	 * Its label texts are shared with the pool item issue screen.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");

	private JABSWorkOrderSearchField srfWorkOrder;
	private JABSRedisplayField txtCustomer;
	private JABSRedisplayField txtStatus;
	private IssueItemsForSDOTable linesTable;

	public JIssueItemsStockDelivery(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
		srfWorkOrder = new JABSWorkOrderSearchField();
		srfWorkOrder.setFilterForGarments(1);
		srfWorkOrder.setFilterForNotSalesAndCreditNotes(true);
		srfWorkOrder.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		// Reacts only when the chosen work order is a different object from the one shown; picking
		// the same instance again does nothing.
		srfWorkOrder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WorkOrder wo = (WorkOrder) srfWorkOrder.getPersistentObject();
				if (wo != getObject()) {
					setWorkOrder(wo);
				}
			}
		});
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		linesTable = new IssueItemsForSDOTable(this);
		// Puts the lines table in back-order issue mode.
		linesTable.setCalledFor(IssueItemsForSDOTable.ISSUE_FOR_BACK_ORDERS);

		ABSGridBagPanel header = new ABSGridBagPanel();
		header.addComponent(new JLabel(res.getString("lblWorkOrder_Text")), 1, 1);
		header.addComponent(srfWorkOrder, 1, 2);
		header.addComponent(new JLabel(res.getString("lblCustomer_Text")), 2, 1);
		header.addComponent(txtCustomer, 2, 2);
		header.addComponent(new JLabel(res.getString("lblStatus_Text")), 3, 1);
		header.addComponent(txtStatus, 3, 2);
		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(linesTable, BorderLayout.CENTER);
	}

	/** Shows the work order (loaded again) and its lines. */
	public void setWorkOrder(WorkOrder wo) {
		try {
			if (wo != null) {
				// Reloaded by ID so the screen shows the order's current data. If the reload
				// fails, the passed object is shown as it is.
				wo = (WorkOrder) ProxyAppServer.getInstance().getGarmentMgr().genericLoad(wo.getID(), WorkOrder.class);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		displayObject(wo);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		WorkOrder wo = (WorkOrder) po;
		// Customer and status are shown as code and name joined by a space, or left empty without
		// a work order.
		txtCustomer.setText(wo != null && wo.getCustomer() != null ? wo.getCustomer().getNumber() + " " + wo.getCustomer().getName() : "");
		txtStatus.setText(wo != null && wo.getStatus() != null ? wo.getStatus().getCode() + " " + wo.getStatus().getDescription() : "");
		SelectionCriteria sc = new SelectionCriteria();
		// When there is no work order, -1 is used as the work order condition.
		sc.addCondition("WORKORDER", 1, Long.valueOf(wo != null ? wo.getID() : -1L), 9);
		// The panel's access level is passed on before populating, so the table follows the same
		// rights.
		linesTable.setAccessLevel(getAccessLevel());
		linesTable.populate(sc);
	}

	public void actionDestroy() {
		// The table is destroyed first, then the panel.
		linesTable.actionDestroy();
		super.actionDestroy();
	}
}
