/*
 * Shows every active rag reason in a three-column table with a tick for those linked to one
 * customer, and saves the ticked set back for that customer. mapObjectToScreen fetches two lists
 * from the scan manager: all active reasons, and the reasons of the customer. The IDs of the
 * second list become the tick set. The inner table model owns both the rows and that tick set.
 * Clicking a tick changes the set and marks the form changed. store() then sends the ticked IDs of
 * the shown rows to the scan manager and clears the changed flag.
 */
package obvatia.forms.scan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.RagReason;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The rag reasons a customer allows: all active rag reasons, those of the customer ticked; the
 * ticks are stored for the customer.
 */
public class JCustomerRagReason extends JABSPresentationObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Loaded in jbInit; the table model reads its column headings from it, so jbInit must run
	 * before the table is built.
	 */
	private transient ABSResourceBundle res;

	/**
	 * Set by setCustomer or by mapObjectToScreen; while it is null the table is empty and store()
	 * sends nothing.
	 */
	private Customer customer;

	private JABSRedisplayField txtCustomer;
	private RagReasonSelectionModel selectionModel;
	private JTable tblRagReasons;

	public JCustomerRagReason() {
		super();
		// The whole layout is built here in the constructor: the customer field on top and the
		// scrolling table below.
		jbInit();
	}

	protected void jbInit() {
		res = ABSResourceBundle.getBundle("RagReason_Res");
		setLayout(new BorderLayout());

		ABSGridBagPanel header = new ABSGridBagPanel();
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		header.addComponent(new JLabel(res.getString("colCustomerName")), 1, 1);
		header.addComponent(txtCustomer, 1, 2);

		selectionModel = new RagReasonSelectionModel();
		tblRagReasons = new JTable(selectionModel);
		// The indexes 0 to 2 match the three columns of RagReasonSelectionModel, so the model must
		// exist before the widths are set.
		tblRagReasons.getColumnModel().getColumn(0).setPreferredWidth(60);
		tblRagReasons.getColumnModel().getColumn(1).setPreferredWidth(120);
		tblRagReasons.getColumnModel().getColumn(2).setPreferredWidth(300);
		JScrollPane scrollPane = new JScrollPane(tblRagReasons);
		scrollPane.setPreferredSize(new Dimension(500, 350));

		add(header, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** The customer whose rag reasons are shown (set before the dialog opens). */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public PersistentObject load(long oID) throws Exception {
		return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(oID, Customer.class);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		// Any other object, or null, leaves the customer from setCustomer in place.
		if (po instanceof Customer) {
			customer = (Customer) po;
		}
		if (customer == null) {
			txtCustomer.setText("");
			// With no customer, an empty list and an empty tick set clear the table.
			selectionModel.setRagReasons(new ArrayList(), new HashSet<Long>());
			return;
		}
		txtCustomer.setText(String.valueOf(customer.getNumber()), customer.getName());
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("active", 1, "Y", 9);
			ArrayList all = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class);

			SelectionCriteria scCustomer = new SelectionCriteria();
			// Asks the scan manager for only the reasons linked to this customer's ID.
			scCustomer.addCondition("filterForCustomerRagReason", 1, Long.valueOf(customer.getID()), 9);
			ArrayList ofCustomer = ProxyAppServer.getInstance().getScanMgr().genericGetAll(scCustomer, RagReason.class);
			// Ticks are matched by ID because the two lists come from separate server calls.
			Set<Long> selected = new HashSet<Long>();
			if (ofCustomer != null) {
				for (Object o : ofCustomer) {
					selected.add(Long.valueOf(((RagReason) o).getID()));
				}
			}
			// A null list from the server is shown as an empty table rather than passed on.
			selectionModel.setRagReasons(all == null ? new ArrayList() : all, selected);
		} catch (Exception e) {
			// On a server error the table keeps whatever it showed before.
			obvatia.util.ExceptionHandler.handle(e);
		}
	}

	public void store() throws Exception {
		if (customer == null) {
			return;
		}
		// A tick still being edited is committed first, so it is in the tick set before the IDs
		// are read.
		if (tblRagReasons.isEditing()) {
			tblRagReasons.getCellEditor().stopCellEditing();
		}
		ProxyAppServer.getInstance().getScanMgr().storeRagReasonsForCustomer(customer.getID(), selectionModel.getSelectedIDs());
		// Reached only if the store call did not throw, so a failed save leaves the form marked as
		// changed.
		setSomethingChanged(false);
	}

	/**
	 * The active rag reasons with a tick for those the customer allows.
	 */
	private class RagReasonSelectionModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private List ragReasons = new ArrayList();
		private Set<Long> selected = new HashSet<Long>();

		/**
		 * The model keeps the given set itself, so setValueAt changes that same set.
		 */
		void setRagReasons(List ragReasons, Set<Long> selected) {
			this.ragReasons = ragReasons;
			this.selected = selected;
			fireTableDataChanged();
		}

		/**
		 * Walks the shown rows and keeps those whose ID is ticked. A ticked ID with no shown row,
		 * such as a linked reason that is not active, is left out. Example: ticks {5, 7} with only
		 * 5 listed give [5].
		 */
		List<Long> getSelectedIDs() {
			List<Long> ids = new ArrayList<Long>();
			for (Object o : ragReasons) {
				Long id = Long.valueOf(((RagReason) o).getID());
				if (selected.contains(id)) {
					ids.add(id);
				}
			}
			return ids;
		}

		public int getRowCount() {
			return ragReasons.size();
		}

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return res.getString("colAllowed");
			case 1:
				return res.getString("colCode");
			default:
				return res.getString("colDescription");
			}
		}

		public Class getColumnClass(int column) {
			// Boolean makes JTable draw column 0 as a checkbox.
			return column == 0 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column) {
			// Only the tick column can change, and not in inquiry mode.
			return column == 0 && !isInquiryMode();
		}

		public Object getValueAt(int row, int column) {
			RagReason rr = (RagReason) ragReasons.get(row);
			switch (column) {
			case 0:
				return Boolean.valueOf(selected.contains(Long.valueOf(rr.getID())));
			case 1:
				return rr.getCode();
			default:
				// Null when the reason has no description in the current language.
				return rr.getDescription(ABSSettings.getCurrentLanguage()) != null
						? rr.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			if (column != 0) {
				return;
			}
			Long id = Long.valueOf(((RagReason) ragReasons.get(row)).getID());
			if (Boolean.TRUE.equals(value)) {
				selected.add(id);
			} else {
				selected.remove(id);
			}
			// Marks the form changed so that it can be stored.
			setSomethingChanged(true);
			fireTableCellUpdated(row, column);
		}
	}
}
