/*
 * Adds, above the outscan of its parent dialog, a grid of pool products for one distribution
 * point, with a button that reads them again. The parent constructor builds the outscan and opens
 * its ports before this part is added. refreshPoolProducts makes the caller's product grid reload
 * and then shows the caller's filtered rows. If there is no caller, or the reload fails, the rows
 * shown stay as they were.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.models.scan.ProductScansAndCountsTableModel;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The outscan of the pool items of one customer (distribution point), opened from the products
 * of the completeness check scans and counts: above the outscan, the pool products of the
 * distribution point with what is still to be scanned out; they are read again on request and
 * when the window closes the caller reads its products again.
 */
public class OutscanPoolDialog extends OutscanDialog {

	protected transient ABSResourceBundle resCC = ABSResourceBundle.getBundle("ComplenenessCheckScansAndCounts_Res");

	/** The row of the distribution point (and customer) the pool items are scanned out for. */
	private ScanAndCount scanAndCount;

	/** The products of the caller that are unique pool items. */
	private ArrayList<ScanAndCount> poolProducts;

	private ProductScansAndCountsTable callerTable;

	private ProductScansAndCountsTableModel poolModel;

	private JLabel lblCustomer;

	public OutscanPoolDialog(Frame owner, ScanAndCount scanAndCount, ArrayList<ScanAndCount> poolProducts,
			ProductScansAndCountsTable callerTable) throws Exception {
		// The parent builds the outscan with no cleanroom batch and opens its ports before the
		// pool part is added.
		super(owner);
		this.scanAndCount = scanAndCount;
		// A null list becomes an empty one, so the grid and the getter never see null.
		this.poolProducts = poolProducts == null ? new ArrayList<ScanAndCount>() : poolProducts;
		this.callerTable = callerTable;
		jbInitPool();
	}

	private void jbInitPool() {
		setTitle(resCC.getString("btnOutscanPool") + " - " + getTitle());

		lblCustomer = new JLabel(describeScanAndCount());

		poolModel = new ProductScansAndCountsTableModel();
		// The model gets its own copy of the list.
		poolModel.setDataArray(new ArrayList(poolProducts));
		JTable table = new JTable(poolModel);
		// Sorting by a header click only changes the order shown, not the model.
		table.setAutoCreateRowSorter(true);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(900, 140));

		JButton btnRefresh = new JButton(resCC.getString("btnLoadProducts"));
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshPoolProducts();
			}
		});
		JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT));
		header.add(lblCustomer);
		header.add(btnRefresh);

		JPanel north = new JPanel(new BorderLayout());
		north.setBorder(BorderFactory.createTitledBorder(resCC.getString("titleProducts")));
		north.add(header, BorderLayout.NORTH);
		north.add(scroll, BorderLayout.CENTER);
		// The pool part goes on top; the outscan form stays in the centre, where the parent put
		// it.
		getContentPane().add(north, BorderLayout.NORTH);
		// Taller than the plain outscan (1024 by 880 against 1024 by 740), to make room for the
		// pool grid; pack applies the new size.
		setPreferredSize(new Dimension(1024, 880));
		pack();
	}

	/** Customer and distribution point the pool items are scanned out for. */
	private String describeScanAndCount() {
		// Without a row, the label is empty.
		if (scanAndCount == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		if (scanAndCount.getCustomer() != null) {
			sb.append(resCC.getString("txtCustomer")).append(": ").append(scanAndCount.getCustomer().getName());
		}
		DistributionPoint dp = scanAndCount.getDistributionPoint();
		if (dp != null) {
			// Puts a separator between customer and distribution point only when both are shown.
			if (sb.length() > 0) {
				sb.append("   ");
			}
			sb.append(resCC.getString("lblDistributionPoint_Text")).append(": ").append(dp.getDistributionPointNumber());
			if (dp.getDescription(ABSSettings.getCurrentLanguage()) != null) {
				sb.append(" ").append(dp.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			}
		}
		return sb.toString();
	}

	/** The caller reads its products again (with the scans out done here) and the pool products shown follow. */
	public void refreshPoolProducts() {
		// Without a caller there is nothing to read again.
		if (callerTable == null) {
			return;
		}
		try {
			// The caller reloads first, so its filtered rows include the scans out done here.
			callerTable.loadProductsGrid();
			poolProducts = callerTable.getFilteredScansAndCounts();
			poolModel.setDataArray(new ArrayList(poolProducts));
		} catch (Exception e) {
			// If the reload fails, the error is reported and the rows shown stay as they were.
			ExceptionHandler.handle(e);
		}
	}

	public ScanAndCount getScanAndCount() {
		return scanAndCount;
	}

	public ArrayList<ScanAndCount> getPoolProducts() {
		return poolProducts;
	}

	public ProductScansAndCountsTable getCallerTable() {
		return callerTable;
	}
}
