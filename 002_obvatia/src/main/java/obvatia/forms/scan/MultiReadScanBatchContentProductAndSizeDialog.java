/*
 * Shows one row of a multi-read batch table in a read-only detail dialog: product code and
 * description, size and quantity. The dialog takes its rows from the table model it is given. On
 * each navigation it hands the model row to its presentation, which fills three display fields.
 * Rows are used as they stand, with no fetch from the server.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * One row of a multi-read batch: the product and size read, and how many.
 */
public class MultiReadScanBatchContentProductAndSizeDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadScan_Res");

	public MultiReadScanBatchContentProductAndSizeDialog(JABSTablePanel parentTable, int accessLevel, IABSTableModel tableModel) {
		super(accessLevel, tableModel, true);
		this.tablePanel = parentTable;
		setTitleForm(res.getString("titleProductAndSize"));
	}

	protected JABSPresentationObject createPresentationObject() {
		return new ProductAndSizePresentation();
	}

	/**
	 * The rows are no stored objects: the row of the table is shown as it is.
	 */
	protected void updatePresentationObject(int modelRow) throws Exception {
		((ProductAndSizePresentation) absPresentationObject).showRow((MultiReadInscanBatchContents) tableModel.getObjectAt(modelRow));
		// Once the row is shown, the navigation buttons are brought in line with the new position.
		updateNavigationButtons();
	}

	/**
	 * The product, size and quantity of the row.
	 */
	private static class ProductAndSizePresentation extends JABSPresentationObject {

		private JABSRedisplayField txtProduct;
		private JABSRedisplayField txtSize;
		private JABSRedisplayField txtQuantity;

		protected void jbInit() {
			// As a static nested class it cannot reach the dialog's res, so it loads the same
			// bundle itself.
			ABSResourceBundle r = ABSResourceBundle.getBundle("MultiReadScan_Res");
			txtProduct = new JABSRedisplayField();
			txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtSize = new JABSRedisplayField();
			txtSize.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtQuantity = new JABSRedisplayField();
			txtQuantity.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			ABSGridBagPanel panel = new ABSGridBagPanel();
			panel.addComponent(new JLabel(r.getString("colProduct")), 1, 1);
			panel.addComponent(txtProduct, 1, 2);
			panel.addComponent(new JLabel(r.getString("colSize")), 2, 1);
			panel.addComponent(txtSize, 2, 2);
			panel.addComponent(new JLabel(r.getString("colQuantity")), 3, 1);
			panel.addComponent(txtQuantity, 3, 2);
			// The grid sits in CENTER and fills the whole presentation.
			setLayout(new BorderLayout());
			add(panel, BorderLayout.CENTER);
		}

		void showRow(MultiReadInscanBatchContents row) {
			// A null row clears all three fields instead of failing.
			if (row == null) {
				txtProduct.setText("");
				txtSize.setText("");
				txtQuantity.setText("");
				return;
			}
			// Product code and description go into one field through the two-argument setText.
			txtProduct.setText(row.getProductCode(), row.getProductDescription());
			txtSize.setText(row.getSizeDescription());
			txtQuantity.setText(String.valueOf(row.getQuantity()));
		}
	}
}
