/*
 * Shows, in a non-modal window, the unique garments the scan manager returns for one wearer,
 * employment sequence number and optional inventory line. The constructor builds the title from
 * the inventory choice, the wearer's name and the customer's name. It then creates the table, lays
 * out the window and loads the rows last. GarmentsTable fetches the UniqueItem list, and
 * GarmentsTableModel turns each item into nine columns, reading descriptions in the current
 * language.
 */
package obvatia.forms.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The unique garments a wearer has in circulation for one employment (the one selected in the
 * wearer screen): all of them, or only those of one line of the wearer's inventory.
 */
public class WearerGarmentsDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	private final Customer customer;
	private final WearerEmployment wearerEmployment;
	private final WearerInventory wearerInventory;
	private final JWearer parentForm;
	/** the sequence number of the employment shown (the index of its tab plus one) */
	private final short employmentSequenceNumber;

	private final GarmentsTable garmentsTable;

	/**
	 * @param wearerInventory the inventory line whose garments are shown; null: all garments of
	 *        the employment
	 * @param selectedEmployment the index of the employment tab of the wearer screen
	 */
	public WearerGarmentsDialog(Frame frame, Customer customer, WearerEmployment wearerEmployment, WearerInventory wearerInventory,
			JWearer parentForm, int selectedEmployment) {
		super(frame, false);
		this.customer = customer;
		this.wearerEmployment = wearerEmployment;
		this.wearerInventory = wearerInventory;
		this.parentForm = parentForm;
		// The tab index counts from zero and the sequence number from one: tab 0 gives 1, tab 2
		// gives 3.
		this.employmentSequenceNumber = (short) (selectedEmployment + 1);

		// The title grows only from the parts that are present: the base text, then " - " and the
		// wearer's full name, then the customer's name in parentheses.
		String title = wearerInventory == null ? res.getString("btnShowAllGarments_Text") : res.getString("btnShowGarments_Text");
		if (wearerEmployment != null && wearerEmployment.getWearer() != null && wearerEmployment.getWearer().getFullName() != null) {
			title += " - " + wearerEmployment.getWearer().getFullName();
		}
		if (customer != null && customer.getName() != null) {
			title += " (" + customer.getName() + ")";
		}
		setTitle(title);

		// Created only after setTitle, because GarmentsTable copies the dialog's title as its own
		// in its constructor.
		garmentsTable = new GarmentsTable();
		JABSExitButton btnExit = new JABSExitButton();
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionDestroy();
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnExit);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(garmentsTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(850, 400));
		pack();
		setLocationRelativeTo(parentForm != null ? parentForm : frame);
		// Rows are loaded only after the window is built and placed.
		garmentsTable.populate();
	}

	public void actionDestroy() {
		garmentsTable.actionDestroy();
	}

	/**
	 * The garments of the wearer.
	 */
	private class GarmentsTable extends JABSTablePanel {

		GarmentsTable() {
			super(false, 0);
			setNoToolBar();
			setTitle(WearerGarmentsDialog.this.getTitle());
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// An employment with no wearer, or with a wearer whose ID is 0 or less, shows no rows
			// and the server is not asked. A null answer from the server is also turned into an
			// empty list.
			if (wearerEmployment == null || wearerEmployment.getWearer() == null || wearerEmployment.getWearer().getID() <= 0) {
				return new ArrayList();
			}
			ArrayList garments = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWearer(
					wearerEmployment.getWearer().getID(), employmentSequenceNumber, wearerInventory);
			return garments != null ? garments : new ArrayList();
		}

		protected IABSTableModel initTableModel() {
			return new GarmentsTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Nine widths in model order, matching columnKeys; column 2, the description, is the
			// widest.
			int[] widths = {110, 90, 200, 60, 140, 140, 90, 90, 60};
			for (int i = 0; i < widths.length; i++) {
				tcm.addColumn(new TableColumn(i, widths[i]));
			}
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}

	/**
	 * A garment: its ID code, product, size, status, stay, last scans and washes.
	 */
	private class GarmentsTableModel extends ABSPOTableModel {

		/**
		 * columnKeys and columnClasses are parallel: index i gives the resource key and the class
		 * of column i. Both must keep the same length and order as the cases of getValueAt.
		 */
		private final String[] columnKeys = {"colPrimaryID", "colProduct", "colDescription", "colSize", "colStatus", "colStay",
				"colLastInScanDate", "colLastOutScanDate", "colWashes"};

		private final Class[] columnClasses = {String.class, String.class, String.class, String.class, String.class, String.class,
				java.util.Date.class, java.util.Date.class, Integer.class};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			return res.getString(columnKeys[column]);
		}

		public Class getColumnClass(int column) {
			return columnClasses[column];
		}

		public Object getValueAt(int row, int column) {
			UniqueItem ui = (UniqueItem) getObjectAt(row);
			if (ui == null) {
				return null;
			}
			switch (column) {
			case 0:
				return ui.getPrimaryID();
			case 1:
				return ui.getProduct() != null ? ui.getProduct().getCode() : null;
			case 2:
				return ui.getProduct() != null ? description(ui.getProduct()) : null;
			case 3:
				return ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null;
			case 4:
				// Status shows its code and description joined by a space, and stay its number and
				// description. Either column is empty when the item has no status or stay.
				return ui.getStatus() != null ? ui.getStatus().getCode() + " " + description(ui.getStatus()) : null;
			case 5:
				return ui.getStay() != null ? ui.getStay().getStayNr() + " " + description(ui.getStay()) : null;
			case 6:
				return ui.getLastInScanDate();
			case 7:
				return ui.getLastOutScanDate();
			case 8:
				// Boxed to match Integer.class in columnClasses.
				return Integer.valueOf(ui.getWashesTotal());
			default:
				return null;
			}
		}

		/** The description the server read in the user's language (PDUniqueItem gives no other). */
		private String description(PersistentObjectDesc object) {
			// Gives null when no description exists for the current language.
			DescriptionObject description = object.getDescription(ABSSettings.getCurrentLanguage());
			return description != null ? description.getDescription() : null;
		}
	}
}
