/*
 * Keeps the garment inventory rows of a wearer's employments in memory, shows the rows of one
 * employment, and lets the user add, change and view them without writing to the database. The
 * wearer screen hands each employment's row list to addInventory under its sequence, and the model
 * is filled from the list whose sequence is currentSequence. createDataEntryDialog builds a
 * WearerInventoryDialog, which uses JWearerInventoryLine to copy one WearerInventory into fields
 * and back, then appends or replaces the row in the shared table model. actionWizard copies the
 * parent JWearer's standard inventory into new rows, skipping any product and size pair the table
 * already holds.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOActiveChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.bl.IPOChild;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The garment inventory of the wearer's employment shown in the wearer screen. The rows of each
 * employment (by its sequence, 0 for the first) are kept here until the wearer is stored; a row
 * is added and changed in WearerInventoryDialog. The wizard button adds the standard inventory
 * of the employment's wearer function that the employment does not have yet.
 */
public class WearerInventoryTable extends JABSTablePanel {

	transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	public JABSButton btnWizard;

	private ABSProcessListener processListener;
	/**
	 * Row lists keyed by employment sequence. addInventory stores a null list as an empty one, so
	 * a sequence it was given never maps to null.
	 */
	private HashMap<Integer, ArrayList> inventories = new HashMap<Integer, ArrayList>();
	/**
	 * Sequence whose rows the model shows. addInventory repopulates only when its sequence equals
	 * this, and setting it does not repopulate by itself.
	 */
	private int currentSequence = 0;
	private int nrEmployments = 0;
	private Customer customer;
	private WearerEmployment wearerEmployment;
	private boolean showOnly = false;
	private boolean showWizardButton = false;
	private boolean calledFromUniqueItem = false;
	private long wearerFunctionID = -1;
	private int wearerMode = -1;

	public WearerInventoryTable(JABSPresentationObject parent, ABSProcessListener processListener) {
		super(false, 111);
		// Fetches the bundle again if the initializer left it null, because the title and button
		// texts below are read from it.
		if (res == null) {
			res = ABSResourceBundle.getBundle("Wearer_Res");
		}
		this.processListener = processListener;
		setParentPresentationObject(parent);
		// Rows are written together with the wearer and deleteRecord is empty, so deletion is
		// turned off for the database here.
		setDelFromDatabase(false);
		setTitle(res.getString("titleWearerInventory"));
		btnWizard = new JABSButton();
		btnWizard.setText(res.getString("btnWizard"));
		// Stays hidden until setShowWizardButton(true).
		btnWizard.setVisible(false);
		btnWizard.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionWizard();
			}
		});
		// The button goes in the base panel's tool panel when there is one; without it, the button
		// is placed above the table.
		if (addToolPanel != null) {
			addToolPanel.add(btnWizard);
		} else {
			add(btnWizard, java.awt.BorderLayout.NORTH);
		}
	}

	/** The rows of the employment with that sequence (0 for the first). */
	public void addInventory(int sequence, ArrayList list) {
		inventories.put(Integer.valueOf(sequence), list != null ? list : new ArrayList());
		// Rows for another employment are only stored here. They appear once that sequence becomes
		// current and the model is filled from them; for example, addInventory(1, list) while
		// showing 0 changes nothing on screen.
		if (sequence == currentSequence) {
			getTableModel().populate(inventories.get(Integer.valueOf(sequence)));
		}
	}

	/** Drops the rows of the employment at index; those of the later employments move down. */
	public void removeInventory(int index, int noOfEmployments) {
		inventories.remove(Integer.valueOf(index));
		// Closes the gap left by the removed employment. For example, removeInventory(1, 2)
		// removes key 1 and moves key 2 to key 1, and missing keys are skipped; the bound is
		// inclusive, so noOfEmployments must be the highest sequence that still needs moving.
		for (int i = index + 1; i <= noOfEmployments; i++) {
			ArrayList list = inventories.remove(Integer.valueOf(i));
			if (list != null) {
				inventories.put(Integer.valueOf(i - 1), list);
			}
		}
	}

	public void clearInventory() {
		// Drops the rows of every employment, not just the one shown, and empties the table.
		inventories.clear();
		clearTable();
	}

	/** Modify opens the rows only for viewing (true) or for changing (false). */
	public void changeModifyBtnTOViewBtn(boolean view) {
		// The label is changed only when the base panel has created a modify button.
		if (btnModify != null) {
			btnModify.setText(view ? res.getString("btnView") : res.getString("btnModify"));
		}
	}

	public void setCalledFromUniqueItem(boolean calledFromUniqueItem) {
		this.calledFromUniqueItem = calledFromUniqueItem;
	}

	public void setCurrentSequence(int currentSequence) {
		this.currentSequence = currentSequence;
	}

	public void setNrEmployments(int nrEmployments) {
		this.nrEmployments = nrEmployments;
	}

	/** The customer and employment whose inventory is shown (in the title of the table). */
	public void setRedisplayFields(Customer customer, WearerEmployment wearerEmployment) {
		this.customer = customer;
		this.wearerEmployment = wearerEmployment;
		// Builds the title, then appends " - " with the customer number and name, then " - " with
		// the wearer number and full name. A null full name adds nothing after the space, and a
		// missing customer or wearer leaves out its part.
		StringBuffer title = new StringBuffer(res.getString("titleWearerInventory"));
		if (customer != null) {
			title.append(" - ").append(customer.getNumber()).append(' ').append(customer.getName());
		}
		if (wearerEmployment != null && wearerEmployment.getWearer() != null) {
			title.append(" - ").append(wearerEmployment.getWearer().getWearerNumber()).append(' ')
					.append(wearerEmployment.getWearer().getFullName() == null ? "" : wearerEmployment.getWearer().getFullName());
		}
		setTitle(title.toString());
	}

	/**
	 * Set by the wearer screen (cleared in duplicate mode and for a new employment tab); the rows
	 * stay editable as the access level allows, the wearer screen sets that itself.
	 */
	public void setShowOnly(boolean showOnly) {
		this.showOnly = showOnly;
	}

	public void setShowWizardButton(boolean showWizardButton) {
		this.showWizardButton = showWizardButton;
		btnWizard.setVisible(showWizardButton);
	}

	public void setWearerFunctionID(long wearerFunctionID) {
		this.wearerFunctionID = wearerFunctionID;
	}

	/** The mode of the wearer screen (4 duplicate, -1 none). */
	public void setWearerMode(int wearerMode) {
		this.wearerMode = wearerMode;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	/**
	 * Adds a row for each standard inventory of the wearer function (see
	 * JWearer.getStandardInventoriesList) whose product and size the employment does not have yet.
	 */
	protected void actionWizard() {
		// The standard inventory is taken from the JWearer parent, and new rows need an employment
		// to belong to; otherwise the wizard does nothing.
		if (!(getParentPresentationObject() instanceof JWearer) || wearerEmployment == null) {
			return;
		}
		// The list may hold StandardInventory and WearerInventory items; any other kind is skipped
		// below.
		ArrayList standard = ((JWearer) getParentPresentationObject()).getStandardInventoriesList();
		if (standard == null) {
			return;
		}
		if (processListener != null) {
			processListener.processStarted();
		}
		// Starts from the current rows, and every row added below is appended, so an item listed
		// twice in the standard list is added only once.
		ArrayList rows = new ArrayList(getTableModel().getDataArray());
		Date today = new Date(System.currentTimeMillis());
		for (Iterator it = standard.iterator(); it.hasNext();) {
			Object o = it.next();
			WearerInventory wi = new WearerInventory();
			if (o instanceof StandardInventory) {
				StandardInventory si = (StandardInventory) o;
				// A standard inventory has no size, and its put-in-use count becomes both the
				// circulating and the maximum inventory; for example, 5 in use gives circ 5 and
				// max 5.
				wi.setProduct(si.getProduct());
				wi.setCircInventory(si.getPutInUse());
				wi.setMaxInventory(si.getPutInUse());
				wi.setDispenseCredit(si.getDispenseCredit());
			} else if (o instanceof WearerInventory) {
				// A WearerInventory template also carries its size and changes per week, but no
				// dispense credit.
				WearerInventory template = (WearerInventory) o;
				wi.setProduct(template.getProduct());
				wi.setSizeDefinition(template.getSizeDefinition());
				wi.setCircInventory(template.getCircInventory());
				wi.setMaxInventory(template.getMaxInventory());
				wi.setChangesPerWeek(template.getChangesPerWeek());
			} else {
				continue;
			}
			// Skipped when a row already has the same product ID and the same size (or both sizes
			// are null).
			if (contains(rows, wi)) {
				continue;
			}
			// The copy does not keep an ID. It is bound to the current employment and is stored
			// with the wearer.
			wi.setID(-1);
			wi.setWearerEmployment(wearerEmployment);
			// The row is personal to the wearer only when the employment has no garment dispenser.
			wi.setPersonalizedGarment(wearerEmployment.getGarmentDispenser() == null);
			// Active from today until the ABS maximum date, so checkAllActive counts it as active.
			wi.setDateActive(today);
			wi.setDateInActive(ABSUtil.getABSMaxDate());
			getTableModel().addObject(wi);
			rows.add(wi);
		}
		// The button is disabled after one run, even when every item was already present.
		btnWizard.setEnabled(false);
		if (processListener != null) {
			processListener.processFinished();
		}
	}

	/**
	 * Matches on product ID and on size ID, where two null sizes also count as equal. A row or
	 * candidate without a product never matches; for example, the same product with sizes M and
	 * null does not match.
	 */
	private static boolean contains(ArrayList rows, WearerInventory wi) {
		for (Iterator it = rows.iterator(); it.hasNext();) {
			WearerInventory row = (WearerInventory) it.next();
			if (row.getProduct() != null && wi.getProduct() != null && row.getProduct().getID() == wi.getProduct().getID()
					&& (row.getSizeDefinition() == null ? wi.getSizeDefinition() == null
							: wi.getSizeDefinition() != null && row.getSizeDefinition().getID() == wi.getSizeDefinition().getID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Nothing to delete in the database; removing the row from the model is enough until the
	 * wearer is stored.
	 */
	public void deleteRecord(long id) throws Exception {
		// the rows are stored with the wearer (JWearer)
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// Any non-zero access level of the panel is passed on as 1, and zero is passed on as 0.
		return new WearerInventoryDialog(getAccessLevel() != 0 ? 1 : 0, tableModel);
	}

	protected IABSTableModel initTableModel() {
		return new WearerInventoryTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// The eight model columns in their own order, each with its preferred width.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 90));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 60));
		tcm.addColumn(new TableColumn(4, 60));
		tcm.addColumn(new TableColumn(5, 60));
		tcm.addColumn(new TableColumn(6, 80));
		tcm.addColumn(new TableColumn(7, 80));
		return tcm;
	}

	/** The rows: active while not inactive before today. */
	class WearerInventoryTableModel extends ABSPOActiveChildTableModel {

		/** the model is made while the panel is built, before the fields of the panel are set */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

		/**
		 * Resource keys of the column headers, in the same order as the cases in getValueAtColumn.
		 */
		private final String[] keys = {"colProduct", "colDescription", "colSize", "colCircInventory", "colMaxInventory",
				"colChangesPerWeek", "colDateActive", "colDateInactive"};

		protected boolean checkAllActive(Object obj) {
			WearerInventory wi = (WearerInventory) obj;
			// A null inactive date counts as active; a date before the current moment does not.
			// For example, yesterday gives false and the ABS maximum date gives true.
			return wi.getDateInActive() == null || !wi.getDateInActive().before(new Date(System.currentTimeMillis()));
		}

		public int getColumnCount() {
			return keys.length;
		}

		public String getColumnName(int col) {
			return res.getString(keys[col]);
		}

		/**
		 * Columns 3 to 5 hold int counts boxed as Integer, and columns 6 and 7 hold dates, so the
		 * table can render and sort them by type.
		 */
		public Class getColumnClass(int col) {
			switch (col) {
			case 3:
			case 4:
			case 5:
				return Integer.class;
			case 6:
			case 7:
				return Date.class;
			default:
				return String.class;
			}
		}

		protected Object getValueAtColumn(IPOChild poChild, int col) {
			WearerInventory wi = (WearerInventory) poChild;
			switch (col) {
			case 0:
				// A row without a product shows empty product, description and size cells rather
				// than failing.
				return wi.getProduct() != null ? wi.getProduct().getCode() : null;
			case 1:
				// Looks up the description in the current language and falls back to null when the
				// product has none in that language.
				return wi.getProduct() != null && wi.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null
						? wi.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 2:
				return wi.getSizeDefinition() != null ? wi.getSizeDefinition().getCode() : null;
			case 3:
				return Integer.valueOf(wi.getCircInventory());
			case 4:
				return Integer.valueOf(wi.getMaxInventory());
			case 5:
				return Integer.valueOf(wi.getChangesPerWeek());
			case 6:
				return wi.getDateActive();
			default:
				// Column 7, and any index outside 0 to 6, shows the inactive date.
				return wi.getDateInActive();
			}
		}
	}

	/** Adds and changes one row of the inventory (kept in the table until the wearer is stored). */
	public class WearerInventoryDialog extends JDataEntryDialog {

		public WearerInventoryDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true);
			// Points the dialog at this panel so that updateTableModel can ask it for the selected
			// model row.
			this.tablePanel = WearerInventoryTable.this;
			setSize(600, 350);
			setTitleForm(res.getString("titleWearerInventory"));
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JWearerInventoryLine();
		}

		protected void updateTableModel(PersistentObject po) {
			// Modes 1 and 4 append the edited object as a new row. Any other mode replaces the
			// selected model row, and when no row is selected the edit is not written back to the
			// table.
			if (getMode() == 1 || getMode() == 4) {
				tableModel.addObject(po);
			} else {
				int row = getTablePanel().getSelectedModelRow();
				if (row >= 0) {
					((ABSPOActiveChildTableModel) tableModel).updateObject(row, po, true);
				}
			}
		}
	}

	/** The fields of one inventory row. */
	class JWearerInventoryLine extends JABSPresentationObject {

		JABSProductSearchField srfProduct;
		SizeDefinitionComboBox cmbSize;
		FinishingMethodComboBox cmbFinishingMethod;
		JABSNumberTextField txtCircInventory;
		JABSNumberTextField txtMaxInventory;
		JABSNumberTextField txtChangesPerWeek;
		JABSDateField dfDateActive;
		JABSDateField dfDateInactive;
		JABSRemarkExternalField txtRemark;

		protected void jbInit() {
			srfProduct = new JABSProductSearchField();
			srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			srfProduct.setNotNull(true);
			srfProduct.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Product p = srfProduct.getSelectedProduct();
					// Choosing a product reloads the sizes for that product, or clears them with
					// -1 when the field is empty.
					cmbSize.refresh(p != null ? p.getID() : -1);
				}
			});
			// The listener above reads cmbSize only when it fires, so the combo just has to exist
			// before the user picks a product.
			cmbSize = SizeDefinitionComboBox.createComboBox();
			cmbSize.setNotNull(true);
			// the finishing methods of the product and size in the customer's product list
			cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
			cmbFinishingMethod.setNotNull(true);
			// A size change reloads the finishing methods, which depend on both the product and
			// the size.
			cmbSize.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refreshFinishingMethods();
				}
			});
			txtCircInventory = new JABSNumberTextField();
			txtCircInventory.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtMaxInventory = new JABSNumberTextField();
			txtMaxInventory.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtChangesPerWeek = new JABSNumberTextField();
			txtChangesPerWeek.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			dfDateActive = new JABSDateField();
			dfDateActive.setNotNull(true);
			dfDateInactive = new JABSDateField();
			dfDateInactive.setEndDateField();
			txtRemark = new JABSRemarkExternalField(this);

			// Each field gets its label on the same grid row, from row 1 for the product to row 9
			// for the remark.
			ABSGridBagPanel p = new ABSGridBagPanel();
			addRow(p, 1, "colProduct", srfProduct);
			addRow(p, 2, "colSize", cmbSize);
			addRow(p, 3, "lblFinishingMethod_Text", cmbFinishingMethod);
			addRow(p, 4, "colCircInventory", txtCircInventory);
			addRow(p, 5, "colMaxInventory", txtMaxInventory);
			addRow(p, 6, "colChangesPerWeek", txtChangesPerWeek);
			addRow(p, 7, "colDateActive", dfDateActive);
			addRow(p, 8, "colDateInactive", dfDateInactive);
			addRow(p, 9, "colRemark", txtRemark);
			setLayout(new java.awt.BorderLayout());
			add(p, java.awt.BorderLayout.NORTH);
		}

		private void addRow(ABSGridBagPanel p, int row, String key, java.awt.Component field) {
			JLabel label = new JLabel(res.getString(key));
			// Links the label to its field, as Swing does for mnemonics and accessibility.
			label.setLabelFor(field);
			p.addFilledComponent(label, row, 1, 1, 1, 2);
			p.addFilledComponent(field, row, 2, 2, 1, 2);
		}

		/** The finishing methods of the product and size chosen, as the customer's product list has them. */
		private void refreshFinishingMethods() {
			Product product = srfProduct.getSelectedProduct();
			SizeDefinition size = (SizeDefinition) cmbSize.getSelectedItem();
			// The customer set through setRedisplayFields. Without a customer, product or size,
			// the list is refreshed with -1 IDs.
			Customer cust = WearerInventoryTable.this.customer;
			if (product == null || size == null || cust == null) {
				cmbFinishingMethod.refreshCheckSize(-1, -1, -1, false);
				return;
			}
			cmbFinishingMethod.refreshCheckSize(cust.getID(), product.getID(), size.getID(), false);
		}

		protected void mapObjectToScreen(PersistentObject po) {
			WearerInventory wi = (WearerInventory) po;
			// a new line (add mode) starts empty, from today
			if (wi == null || wi.getProduct() == null) {
				srfProduct.setPersistentObject(null);
				cmbSize.refresh(-1);
				txtCircInventory.setValue(0);
				txtMaxInventory.setValue(0);
				txtChangesPerWeek.setValue(0);
				dfDateActive.setDate(new Date(System.currentTimeMillis()));
				dfDateInactive.setDate(ABSUtil.getABSMaxDate());
				txtRemark.setText("");
				setCurrentObject(new WearerInventory());
				return;
			}
			srfProduct.setPersistentObject(wi.getProduct());
			// Order matters: the sizes are loaded for the product before one is selected, and the
			// finishing methods are loaded for that product and size before the row's method is
			// selected.
			cmbSize.refresh(wi.getProduct() != null ? wi.getProduct().getID() : -1);
			cmbSize.setSelectedItem(wi.getSizeDefinition());
			refreshFinishingMethods();
			cmbFinishingMethod.setSelectedItem(wi.getFinishingMethod());
			txtCircInventory.setValue(wi.getCircInventory());
			txtMaxInventory.setValue(wi.getMaxInventory());
			txtChangesPerWeek.setValue(wi.getChangesPerWeek());
			dfDateActive.setDate(wi.getDateActive());
			dfDateInactive.setDate(wi.getDateInActive());
			txtRemark.setText(wi.getRemark());
		}

		protected void mapScreenToObject(PersistentObject po) {
			WearerInventory wi = (WearerInventory) po;
			wi.setProduct(srfProduct.getSelectedProduct());
			wi.setSizeDefinition((SizeDefinition) cmbSize.getSelectedItem());
			wi.setFinishingMethod((FinishingMethod) cmbFinishingMethod.getSelectedItem());
			wi.setCircInventory((int) txtCircInventory.getValue());
			wi.setMaxInventory((int) txtMaxInventory.getValue());
			wi.setChangesPerWeek((int) txtChangesPerWeek.getValue());
			wi.setDateActive(dfDateActive.getSQLDate());
			wi.setDateInActive(dfDateInactive.getSQLDate());
			wi.setRemark(txtRemark.getText());
			// Only a new line is bound to the shown employment and given its personal flag; an
			// existing row keeps the employment and flag it has.
			if (wi.getWearerEmployment() == null) {
				wi.setWearerEmployment(wearerEmployment);
				// a new line holds the wearer's personal garments unless a garment dispenser serves the employment (as PDWearerEmployment
				// makes them personal once it is disconnected); the issue screens refuse a wearer (not a pool dummy) other lines
				wi.setPersonalizedGarment(wearerEmployment == null || wearerEmployment.getGarmentDispenser() == null);
			}
		}

		public PersistentObject load(long id) throws Exception {
			// Ignores id and returns the object of the selected table row, or null when nothing is
			// selected.
			int row = getSelectedModelRow();
			return row >= 0 ? (PersistentObject) getTableModel().getObjectAt(row) : null;
		}

		public void create() throws Exception {
			// the row is stored with the wearer
		}

		public void store() throws Exception {
			// the row is stored with the wearer
		}
	}
}
