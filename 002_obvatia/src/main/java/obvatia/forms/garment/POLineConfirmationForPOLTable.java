/*
 * Edits the confirmations of a purchase order line (confirmed delivery date and quantity) in a
 * table panel. The tool panel holds a date field, a quantity field and Add, Remove and Save
 * buttons; Add and Remove change only the table model, marking rows with flag 'I' when new or 'D'
 * when a stored row is removed. Every change enables Save and marks the parent presentation object
 * as changed; Save only disables itself again. Whether the editing controls are enabled depends on
 * the confirmation mode and the access level. getCollection loads the rows and resets the changed
 * state.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.DTOPOLineConfimation;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The confirmations of a purchase order line (quantity confirmed, confirmed delivery date). In
 * confirmation mode confirmations are added, changed and removed; Save accepts the changes,
 * which are stored with the line.
 */
public class POLineConfirmationForPOLTable extends JABSTablePanel {

	/**
	 * createAddToolPanel and the constructor both load the bundle again when this field is still
	 * null.
	 */
	transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	/** Enabled while changes of the confirmations are not accepted yet. */
	public JABSButton btnSave;

	private boolean confirmationMode;
	private JABSDateField dfDeliveryDate;
	private JABSNumberTextField txtQuantity;
	private JABSButton btnAddConfirmation;
	private JABSButton btnRemoveConfirmation;

	public POLineConfirmationForPOLTable(JABSPresentationObjectGeneric parent) {
		super(false, 0);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		setParentPresentationObject(parent);
		setTitle(res.getString("titleConfirmations"));
	}

	protected void createAddToolPanel() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		addToolPanel = new JPanel();
		dfDeliveryDate = new JABSDateField();
		txtQuantity = new JABSNumberTextField();
		txtQuantity.setPositive(true);
		txtQuantity.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		btnAddConfirmation = new JABSButton();
		btnAddConfirmation.setText(res.getString("btnAddConfirmation"));
		btnAddConfirmation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAddConfirmation();
			}
		});
		btnRemoveConfirmation = new JABSButton();
		btnRemoveConfirmation.setText(res.getString("btnRemoveConfirmation"));
		btnRemoveConfirmation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRemoveConfirmation();
			}
		});
		btnSave = new JABSButton();
		btnSave.setText(res.getString("btnSaveConfirmations"));
		// Starts disabled; only setSomethingChanged(true) enables it.
		btnSave.setEnabled(false);
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Save writes nothing itself: it disables the button and leaves the parent's
				// changed flag as it is.
				setSomethingChanged(false);
			}
		});
		addToolPanel.add(new JLabel(res.getString("colConfirmedDate")));
		addToolPanel.add(dfDeliveryDate);
		addToolPanel.add(new JLabel(res.getString("colQtyConfirmed")));
		addToolPanel.add(txtQuantity);
		addToolPanel.add(btnAddConfirmation);
		addToolPanel.add(btnRemoveConfirmation);
		addToolPanel.add(btnSave);
	}

	/** Confirmations can be changed only in confirmation mode. */
	public void setConfirmationMode(boolean confirmationMode) {
		this.confirmationMode = confirmationMode;
		refreshToolbar();
	}

	public void refreshToolbar() {
		super.refreshToolbar();
		// Editing needs both confirmation mode and access level 0; with confirmation mode on and
		// access level 1, for example, all four controls stay disabled.
		boolean enabled = confirmationMode && getAccessLevel() == 0;
		// The controls are null until createAddToolPanel has built them, and nothing is enabled or
		// disabled before then.
		if (btnAddConfirmation != null) {
			btnAddConfirmation.setEnabled(enabled);
			btnRemoveConfirmation.setEnabled(enabled);
			dfDeliveryDate.setEnabled(enabled);
			txtQuantity.setEnabled(enabled);
		}
	}

	/** Unaccepted changes enable Save. */
	public void setSomethingChanged(boolean somethingChanged) {
		if (btnSave != null) {
			btnSave.setEnabled(somethingChanged);
		}
		// Only true is passed on to the parent, so a reload or Save never clears the parent's
		// unsaved state.
		if (somethingChanged && getParentPresentationObjectGeneric() != null) {
			getParentPresentationObjectGeneric().setSomethingChanged(true);
		}
	}

	private void actionAddConfirmation() {
		// Both a date and a quantity above zero are required; a quantity of 0 shows the message
		// and adds nothing.
		if (dfDeliveryDate.getSQLDate() == null || txtQuantity.getValue() <= 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgConfirmationIncomplete"));
			return;
		}
		DTOPOLineConfimation dto = new DTOPOLineConfimation();
		// The confirmation date is today by the client clock; the delivery date is the one the
		// user entered.
		dto.setConfirmationDate(new Date(System.currentTimeMillis()));
		dto.setConfirmedDeliveryDate(dfDeliveryDate.getSQLDate());
		dto.setQuantityConfirmed((int) txtQuantity.getValue());
		// Flag 'I' marks the row as new, so it is inserted when the line is stored.
		dto.setDbFlag('I');
		tableModel.addObject(dto);
		setSomethingChanged(true);
	}

	/** A stored confirmation is marked for deletion, a new one dropped. */
	private void actionRemoveConfirmation() {
		// Uses a model row index, so the row read below is the right one even when the view order
		// differs.
		int row = getSelectedModelRow();
		if (row < 0) {
			return;
		}
		DTOPOLineConfimation dto = (DTOPOLineConfimation) tableModel.getObjectAt(row);
		// A row with an ID above zero is stored: it stays in the model with flag 'D' so that its
		// deletion is stored later, and getValueAt shows it blank. A row that was never stored is
		// simply removed.
		if (dto.getPoLineConfirmationID() > 0) {
			dto.setDbFlag('D');
			((ABSPOTableModel) tableModel).updateObject(row, dto, true);
		} else {
			tableModel.removeRow(row);
		}
		setSomethingChanged(true);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		List<DTOPOLineConfimation> rows = ProxyAppServer.getInstance().getStockRoomMgr().getPOLineConfimationsCollectionForPO(sc);
		// A fresh load has nothing unaccepted, so Save is disabled.
		setSomethingChanged(false);
		return rows != null ? new ArrayList(rows) : new ArrayList();
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// There is no data entry dialog; rows change only through the tool panel.
		return null;
	}

	protected IABSTableModel initTableModel() {
		return new ConfirmationsModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Model columns 0 to 2: confirmation date, confirmed delivery date and quantity.
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 120));
		tcm.addColumn(new TableColumn(2, 80));
		return tcm;
	}

	class ConfirmationsModel extends ABSPOTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

		public int getColumnCount() {
			return 3;
		}

		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return res.getString("colConfirmationDate");
			case 1:
				return res.getString("colConfirmedDate");
			default:
				return res.getString("colQtyConfirmed");
			}
		}

		public Class getColumnClass(int col) {
			return col == 2 ? Integer.class : java.sql.Date.class;
		}

		public long getRowID(int row) {
			DTOPOLineConfimation dto = (DTOPOLineConfimation) getObjectAt(row);
			// A missing row gives -1; otherwise the stored confirmation ID, which is 0 or less for
			// rows added here.
			return dto == null ? -1 : dto.getPoLineConfirmationID();
		}

		public Object getValueAt(int row, int col) {
			DTOPOLineConfimation dto = (DTOPOLineConfimation) getObjectAt(row);
			// Rows flagged 'D' stay in the model so that their deletion is stored, but all their
			// cells are empty.
			if (dto == null || dto.getDbFlag() == 'D') {
				return null;
			}
			switch (col) {
			case 0:
				return dto.getConfirmationDate();
			case 1:
				return dto.getConfirmedDeliveryDate();
			default:
				return Integer.valueOf(dto.getQuantityConfirmed());
			}
		}
	}
}
