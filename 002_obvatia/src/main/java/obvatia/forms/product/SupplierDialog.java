/*
 * Edits one supplier in a data-entry dialog opened from the supplier table. One tab holds the
 * supplier's fields and another holds its contact person table. An inner presentation object
 * builds both tabs, copies a supplier to the fields and back, and validates. It loads, creates,
 * updates and deletes suppliers through the product manager. The supplying stock room can be
 * edited only for supplier type 1 when the mode is not 3, and it is cleared on save for any other
 * type. On every save, the contact persons in the second tab are written back into the supplier's
 * list.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.forms.customer.CurrencyComboBox;
import obvatia.forms.garment.ShipmentTypeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Adds, changes and shows a supplier of the supplier list: number, name, buyer code, payment terms,
 * currency, delivery days, e-mail, the dates it is active, its type (external, or internal with the
 * stock room that supplies), how purchase orders reach it, and its contact persons.
 */
public class SupplierDialog extends JDataEntryDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Supplier_Res");

	private SupplierTable supplierTable;

	public SupplierDialog(SupplierTable supplierTable, int accessLevel, IABSTableModel tableModel) throws Exception {
		super(accessLevel, tableModel, true);
		this.supplierTable = supplierTable;
		if (res == null) {
			res = ABSResourceBundle.getBundle("Supplier_Res");
		}
		setSize(650, 560);
		setTitleForm(res.getString("titleSupplier"));
	}

	protected JABSPresentationObject createPresentationObject() {
		return new JSupplier(this);
	}

	/** The supplier types: 0 external, 1 internal (another stock room). */
	static class SupplierTypeRBBtnGroup extends ABSRBBtnGroupModel {
		SupplierTypeRBBtnGroup(ABSResourceBundle res) {
			// Values pair with the texts by index: option 0 shows the first text and option 1 the
			// second. The dialog treats 1 as internal throughout.
			optionValues = new int[] {0, 1};
			optionText = new String[] {res.getString("optSupplierType0"), res.getString("optSupplierType1")};
		}
	}

	/** The fields of one supplier. */
	class JSupplier extends JABSPresentationObject {

		/**
		 * No field below has an initializer, because one would run after jbInit and overwrite what
		 * it built.
		 */
		private transient ABSResourceBundle resSup;
		private JABSNumberTextField txtSupplierNumber;
		private JABSStringTextField txtName;
		private JABSStringTextField txtBuyerCode;
		private JABSStringTextField txtPaymentTerms;
		private CurrencyComboBox cmbCurrency;
		private JABSNumberTextField txtDefaultDeliveryDays;
		private JABSStringTextField txtEMail;
		private JABSDateField dfDateActive;
		private JABSDateField dfDateInactive;
		private JABSOptionsComboBox cmbSupplierType;
		private StockRoomComboBox cmbSupplyingStockroom;
		private ShipmentTypeComboBox cmbShipmentType;
		private JABSCheckBox cbSendPurchaseOrder;
		private JABSNumberTextField txtFileLayout;
		private JABSStringTextField txtOrderFormRemark;
		/**
		 * Built in jbInit with this presentation object as its parent. mapObjectToScreen fills it
		 * from the supplier, and mapScreenToObject reads its rows back.
		 */
		private SupplierContactPersonTable contactPersonTable;

		JSupplier(SupplierDialog dialog) {
			super(dialog);
			setCurrentObject(new Supplier());
		}

		/** Runs from the base constructor, before the field initializers of this class. */
		protected void jbInit() {
			resSup = ABSResourceBundle.getBundle("Supplier_Res");
			txtSupplierNumber = new JABSNumberTextField(8);
			txtSupplierNumber.setNotNull(true);
			txtName = new JABSStringTextField(60);
			txtName.setNotNull(true);
			txtBuyerCode = new JABSStringTextField(20);
			txtPaymentTerms = new JABSStringTextField(60);
			cmbCurrency = CurrencyComboBox.createComboBox(true);
			txtDefaultDeliveryDays = new JABSNumberTextField(3);
			txtEMail = new JABSStringTextField(80);
			dfDateActive = new JABSDateField();
			dfDateInactive = new JABSDateField();
			// Builds the type box from the two options of the group above.
			cmbSupplierType = new SupplierTypeRBBtnGroup(resSup).createComboBox(false);
			cmbSupplyingStockroom = StockRoomComboBox.createComboBox();
			// The stock room box is loaded once here, not per supplier shown.
			cmbSupplyingStockroom.refresh(null);
			cmbShipmentType = ShipmentTypeComboBox.createComboBox(true, false);
			cbSendPurchaseOrder = new JABSCheckBox(resSup.getString("cbSendPurchaseOrder"));
			txtFileLayout = new JABSNumberTextField(2);
			txtOrderFormRemark = new JABSStringTextField(200);
			txtSupplierNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtBuyerCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			txtPaymentTerms.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtDefaultDeliveryDays.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtEMail.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtFileLayout.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtOrderFormRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			// Changing the type re-checks the stock room box: it is enabled only for type 1 when
			// the mode is not 3. Switching to 0 greys it out but keeps its selection, which save
			// then drops.
			cmbSupplierType.addActionListener(e -> cmbSupplyingStockroom.setEnabled(getMode() != 3 && cmbSupplierType.getSelectedOption() == 1));

			ABSGridBagPanel panel = new ABSGridBagPanel();
			int row = 1;
			panel.addComponent(new JLabel(resSup.getString("colSupplierNumber")), row, 1);
			panel.addComponent(txtSupplierNumber, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colName")), row, 1);
			panel.addComponent(txtName, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colBuyerCode")), row, 1);
			panel.addComponent(txtBuyerCode, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colPaymentTerms")), row, 1);
			panel.addComponent(txtPaymentTerms, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colCurrency")), row, 1);
			panel.addComponent(cmbCurrency, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colDefaultDeliveryDays")), row, 1);
			panel.addComponent(txtDefaultDeliveryDays, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colEMail")), row, 1);
			panel.addComponent(txtEMail, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colDateActive")), row, 1);
			panel.addComponent(dfDateActive, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("colDateInactive")), row, 1);
			panel.addComponent(dfDateInactive, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("lblSupplierType")), row, 1);
			panel.addComponent(cmbSupplierType, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("lblSupplyingStockroom")), row, 1);
			panel.addComponent(cmbSupplyingStockroom, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("lblShipmentType")), row, 1);
			panel.addComponent(cmbShipmentType, row++, 2);
			panel.addComponent(cbSendPurchaseOrder, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("lblFileLayout")), row, 1);
			panel.addComponent(txtFileLayout, row++, 2);
			panel.addComponent(new JLabel(resSup.getString("lblOrderFormRemark")), row, 1);
			panel.addComponent(txtOrderFormRemark, row, 2);

			// The contact person table is created here so both tabs exist before the layout is
			// set.
			contactPersonTable = new SupplierContactPersonTable(this, resSup.getString("titleContactPersons"));

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(resSup.getString("titleSupplier"), panel);
			tabs.addTab(resSup.getString("titleContactPersons"), contactPersonTable);
			setLayout(new BorderLayout());
			add(tabs, BorderLayout.CENTER);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			Supplier s = (Supplier) po;
			if (s == null) {
				s = new Supplier();
				setCurrentObject(s);
			}
			txtSupplierNumber.setValue(s.getSupplierNumber());
			txtName.setText(s.getName());
			txtBuyerCode.setText(s.getBuyerCode());
			txtPaymentTerms.setText(s.getPaymentTerms());
			cmbCurrency.setSelectedItem(s.getCurrency());
			txtDefaultDeliveryDays.setValue(s.getDefaultDeliveryDays());
			txtEMail.setText(s.getEMail());
			dfDateActive.setDate(s.getDateactive());
			dfDateInactive.setDate(s.getDateinactive());
			cmbSupplierType.setSelectedOption(s.getSupplierType());
			// The stored stock room is selected whatever the type, so even a greyed-out box shows
			// it.
			cmbSupplyingStockroom.setSelectedItem(s.getSupplyingStockroom());
			// The same rule as the type listener, applied from the supplier's own type, so the box
			// is right as soon as a supplier is shown.
			cmbSupplyingStockroom.setEnabled(getMode() != 3 && s.getSupplierType() == 1);
			cmbShipmentType.setSelectedItem(s.getShipmentType());
			// The flag is stored as 1 or 0, and any value but 1 shows unchecked.
			cbSendPurchaseOrder.setSelected(s.getSendPurchaseOrder() == 1);
			txtFileLayout.setValue(s.getFileLayout());
			txtOrderFormRemark.setText(s.getOrderFormRemark());
			// the contact persons made on a new supplier are kept in its list and linked when it is saved
			if (s.getAllContactPersons() == null) {
				s.setAllContactPersons(new java.util.ArrayList());
			}
			// populate runs only after the list exists, so the table always gets a non-null list
			// to show and add to.
			contactPersonTable.populate(s);
		}

		protected void mapScreenToObject(PersistentObject po) {
			Supplier s = (Supplier) po;
			s.setSupplierNumber((int) txtSupplierNumber.getValue());
			s.setName(txtName.getText());
			s.setBuyerCode(txtBuyerCode.getText());
			s.setPaymentTerms(txtPaymentTerms.getText());
			// The selected items are cast to their types, and no selection is stored as null.
			s.setCurrency((Currency) cmbCurrency.getSelectedItem());
			s.setDefaultDeliveryDays((int) txtDefaultDeliveryDays.getValue());
			s.setEMail(txtEMail.getText());
			s.setDateactive(dfDateActive.getSQLDate());
			// an empty date inactive is none: the supplier stays active (the purchase order checks it against its dates)
			s.setDateinactive(dfDateInactive.getSQLDate() != null ? dfDateInactive.getSQLDate() : ABSUtil.getABSMaxDate());
			s.setSupplierType(cmbSupplierType.getSelectedOption());
			// An external supplier never keeps a stock room, even one still selected in the
			// greyed-out box.
			s.setSupplyingStockroom(s.getSupplierType() == 1 ? (StockRoom) cmbSupplyingStockroom.getSelectedItem() : null);
			s.setShipmentType((ShipmentType) cmbShipmentType.getSelectedItem());
			// Written as 1 or 0, the same form mapObjectToScreen reads back.
			s.setSendPurchaseOrder(cbSendPurchaseOrder.isSelected() ? 1 : 0);
			s.setFileLayout((int) txtFileLayout.getValue());
			s.setOrderFormRemark(txtOrderFormRemark.getText());
			// Replaces the supplier's list with the table's rows, including persons added through
			// the contact dialog.
			s.setAllContactPersons(contactPersonTable.getTableModel().getDataArray());
		}

		/** Number and name must be filled; an internal supplier needs its supplying stock room. */
		protected boolean validateObject() {
			// A whitespace-only name is refused and focus returns to the name field.
			if (txtName.getText() == null || txtName.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, resSup.getString("msgNameMandatory"), resSup.getString("titleSupplier"), JOptionPane.WARNING_MESSAGE);
				txtName.requestFocus();
				return false;
			}
			// Only type 1 needs a stock room. Unlike the name check, focus is not moved here.
			if (cmbSupplierType.getSelectedOption() == 1 && cmbSupplyingStockroom.getSelectedItem() == null) {
				JOptionPane.showMessageDialog(this, resSup.getString("msgSupplyingStockroomMandatory"), resSup.getString("titleSupplier"),
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
			return true;
		}

		public PersistentObject load(long id) throws Exception {
			return ProxyAppServer.getInstance().getProductMgr().genericLoad(id, Supplier.class);
		}

		public void create() throws Exception {
			Supplier s = (Supplier) getCurrentObject();
			// The returned ID is set on the supplier, so later updates and deletes refer to the
			// stored supplier.
			s.setID(ProxyAppServer.getInstance().getProductMgr().genericCreate(s));
		}

		public void store() throws Exception {
			ProxyAppServer.getInstance().getProductMgr().genericUpdate(getCurrentObject());
		}

		public void remove() throws Exception {
			// Deletes by the current supplier's ID and class rather than by passing the object.
			ProxyAppServer.getInstance().getProductMgr().genericDelete(getCurrentObject().getID(), Supplier.class);
		}
	}
}
