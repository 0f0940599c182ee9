/*
 * Lists the ID codes the screen has validated for a pool direct issue, under a header showing the
 * order number, product and size, the quantity to do and the quantity accepted. The screen builds
 * the header through createHeaderPanel, fills it through fillHeaderInfo and updates the accepted
 * figure through refreshQuantities. Rows are never fetched: getCollection hands back what the
 * table model already holds. Approved and rejected counts both come from the validation flag of
 * each row.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.models.scan.MultiReadDirectIssuePoolBatchContentsTableModel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The ID codes read for the issue of a work order line by multi-read (the pool issue): the line
 * is shown in the header, with how many are to be issued and how many were accepted. The screen
 * adds the codes it validated to the rows.
 */
public class MultiReadDirectIssuePoolBatchContentsTable extends MultiReadBatchContentsTable {

	/**
	 * Set in createHeaderPanel rather than at declaration; being transient, it is left out when
	 * the panel is serialised.
	 */
	protected transient ABSResourceBundle res;

	/** What is issued (work order, line, product, grades, ...), given by the screen that opened the multi-read. */
	protected HashMap<HeaderInfoKeys, Object> headerInfo = new HashMap<HeaderInfoKeys, Object>();

	/**
	 * The four read-only header fields are created in createHeaderPanel, so fillHeaderInfo and
	 * refreshQuantities need that to have run first.
	 */
	protected JABSRedisplayField txtNumber;
	protected JABSRedisplayField txtProductSize;
	protected JABSRedisplayField txtToDoQty;
	protected JABSRedisplayField txtApprovedQty;

	public MultiReadDirectIssuePoolBatchContentsTable(Frame f) {
		super(f);
	}

	protected void createHeaderPanel() {
		res = ABSResourceBundle.getBundle("MultiReadScan_Res");
		txtNumber = new JABSRedisplayField();
		txtNumber.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		txtProductSize = new JABSRedisplayField();
		txtProductSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtToDoQty = new JABSRedisplayField();
		txtToDoQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtApprovedQty = new JABSRedisplayField();
		txtApprovedQty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// Two rows of label and field pairs: number and product-size on row 1, quantity to do and
		// quantity accepted on row 2.
		panel.addComponent(new JLabel(res.getString("lblNumber")), 1, 1);
		panel.addComponent(txtNumber, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblProductSize")), 1, 3);
		panel.addComponent(txtProductSize, 1, 4);
		panel.addComponent(new JLabel(res.getString("lblToDoQty")), 2, 1);
		panel.addComponent(txtToDoQty, 2, 2);
		panel.addComponent(new JLabel(res.getString("lblApprovedQty")), 2, 3);
		panel.addComponent(txtApprovedQty, 2, 4);
		// The grid sits at NORTH of a BorderLayout, so it keeps its preferred height instead of
		// stretching over the panel.
		headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(panel, BorderLayout.NORTH);
	}

	/**
	 * What is issued; the header shows the order, the product and size and the quantity to do.
	 */
	public void fillHeaderInfo(HashMap<HeaderInfoKeys, Object> info) {
		// The map is kept as given, not copied, and getHeaderInfo returns that same map.
		headerInfo = info;
		// A work order number wins; without one the purchase order number is shown, and with
		// neither the field is left empty.
		Object number = info.get(HeaderInfoKeys.WO_NUMBER) != null ? info.get(HeaderInfoKeys.WO_NUMBER) : info.get(HeaderInfoKeys.PO_NUMBER);
		txtNumber.setText(number != null ? String.valueOf(number) : "");
		txtProductSize.setText(info.get(HeaderInfoKeys.PRODUCT_SIZE_DESC) != null ? String.valueOf(info.get(HeaderInfoKeys.PRODUCT_SIZE_DESC)) : "");
		txtToDoQty.setText(info.get(HeaderInfoKeys.TO_DO_QTY) != null ? String.valueOf(info.get(HeaderInfoKeys.TO_DO_QTY)) : "");
		// New header info starts the accepted count again at 0.
		refreshQuantities(0);
	}

	public HashMap<HeaderInfoKeys, Object> getHeaderInfo() {
		return headerInfo;
	}

	/**
	 * Shows how many codes were accepted.
	 */
	public void refreshQuantities(long approved) {
		txtApprovedQty.setText(String.valueOf(approved));
	}

	/**
	 * The rows are the codes the screen validated; nothing is read from the server.
	 */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// Returns a copy of the rows already in the model, so a repopulate keeps what the screen
		// added instead of asking the server.
		return new ArrayList(getTableModel().getDataArray());
	}

	public long getNoOfApprovedItems() {
		return count(true);
	}

	public long getNoOfRejectedItems() {
		return count(false);
	}

	/**
	 * Counts the rows whose validation flag equals the argument. For example, three rows flagged
	 * true, true, false give 2 approved and 1 rejected. A missing data array counts as 0, and
	 * every row must be a MultiReadDirectIssuePoolBatchContents for the cast to hold.
	 */
	private long count(boolean validated) {
		long n = 0;
		if (getTableModel().getDataArray() != null) {
			for (Object row : getTableModel().getDataArray()) {
				if (((MultiReadDirectIssuePoolBatchContents) row).isValidatedOK() == validated) {
					n++;
				}
			}
		}
		return n;
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadDirectIssuePoolBatchContentsTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Three columns, with widths 200, 80 and 300 passed to getColumnSize for indexes 0 to 2.
		tcm.addColumn(new TableColumn(0, getColumnSize(0, 200)));
		tcm.addColumn(new TableColumn(1, getColumnSize(1, 80)));
		tcm.addColumn(new TableColumn(2, getColumnSize(2, 300)));
		return tcm;
	}
}
