/*
 * A non-modal window listing the containers of one customer that are still out. load finds every
 * distribution point of the customer and reads the containers of each through the delivery
 * manager. It keeps those that are active, have been scanned out and have not been scanned in
 * after their last out-scan. The Close button clears the rows and disposes the window.
 */
package obvatia.forms.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The containers still at the customer for the completeness check of a delivery note: those
 * scanned out to one of its consumption points and not scanned back in since.
 */
public class CompletnessContainer extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	private ContainersTableModel tableModel = new ContainersTableModel();

	public CompletnessContainer(Frame owner, JDeliveryNote deliveryNoteScreen, long customerID) {
		super(owner, false);
		setTitle(res.getString("titleContainersAtCustomer"));
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> {
			actionDestroy();
			dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(new JABSTable(tableModel)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 400);
		// Placed over the delivery note screen that opened it; that screen is not kept.
		setLocationRelativeTo(deliveryNoteScreen);
		load(customerID);
	}

	private void load(long customerID) {
		ArrayList containers = new ArrayList();
		try {
			SelectionCriteria scDP = new SelectionCriteria();
			// Selecting by customer ID makes every distribution point of the customer count.
			scDP.addCondition("customer", 1, Long.valueOf(customerID), 9);
			for (DistributionPoint dp : ProxyAppServer.getInstance().getDeliveryMgr().getCollectionForDistributionPointSearchField(scDP)) {
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("DISTRIBUTIONPOINT_ID", 1, Long.valueOf(dp.getID()), 9);
				for (Object o : ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, Container.class)) {
					Container c = (Container) o;
					// Kept when there is no inactive date, an out-scan exists, and there is either
					// no in-scan or one not later than the out-scan. An out-scan at time 10 with
					// an in-scan at 8 keeps the container; an in-scan at 12 drops it. An in-scan
					// at exactly 10 still counts as out.
					if (c.getDateInactive() == null && c.getLastOutScanDate() != null
							&& (c.getLastInScanDate() == null || !c.getLastInScanDate().after(c.getLastOutScanDate()))) {
						containers.add(c);
					}
				}
			}
		} catch (Exception ex) {
			// After a failure, the containers found so far are still listed.
			ExceptionHandler.handle(ex);
		}
		tableModel.setDataArray(containers);
	}

	public void actionDestroy() {
		tableModel.removeAllRows();
	}

	/** Rows: container, container type, consumption point and when it was scanned out. */
	static class ContainersTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryNote_Res");
		private static final String[] COLUMN_KEYS = {"colContainer", "colContainerType", "colConsumptionPoint", "colLastOutScan"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Object getValueAt(int row, int column) {
			Container c = (Container) getObjectAt(row);
			if (c == null) {
				return null;
			}
			switch (column) {
			case 0:
				return c.getPrimaryID();
			case 1:
				return c.getContainerType() == null ? null : c.getContainerType().getCode();
			case 2:
				// The consumption point column shows only the distribution point number, as a
				// Long.
				return c.getDistributionPoint() == null ? null : Long.valueOf(c.getDistributionPoint().getDistributionPointNumber());
			default:
				return c.getLastOutScanDate();
			}
		}
	}
}
