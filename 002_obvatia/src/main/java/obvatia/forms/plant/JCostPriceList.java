/*
 * Edits a cost price list in a data entry form: jbInit builds the header fields above a
 * CostPriceListDetailTable, and the currency and price-type combos pass every change down to that
 * table so its rows follow the header. mapObjectToScreen fills the header and resets a new list to
 * merchandise prices with no rows. It then lets the table reload, and locks currency and kind when
 * an internally calculated list already has stored prices. create stores the list first and then
 * the price rows entered before it had an ID; store and remove act on the list only.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.CostPriceList;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.forms.customer.CurrencyComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * A cost price list: code, description, currency and the kind of prices it holds (1 merchandise
 * cost prices, 2 processing cost prices, 3 internally calculated prices), with its prices per
 * product below. Currency and kind of an internally calculated list can only change while it has
 * no prices.
 */
public class JCostPriceList extends JABSPresentationObject {

	/**
	 * None of these fields may get an initializer: jbInit assigns them from the base constructor,
	 * and an initializer would run afterwards and overwrite what jbInit set.
	 */
	private transient ABSResourceBundle res;
	private JABSStringTextField txtCode;
	private JABSStringTextField txtDescription;
	private CurrencyComboBox cmbCurrency;
	private JABSOptionsComboBox cmbPriceType;
	private CostPriceListDetailTable detailTable;

	public JCostPriceList(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
		setCurrentObject(new CostPriceList());
	}

	/** Runs from the base constructor, before the field initializers of this class. */
	protected void jbInit() {
		res = ABSResourceBundle.getBundle("CostPriceList_Res");
		txtCode = new JABSStringTextField(20);
		txtCode.setNotNull(true);
		txtCode.setUppercase(true);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		txtDescription = new JABSStringTextField(60);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbCurrency = CurrencyComboBox.createComboBox(true);
		cmbCurrency.setNotNull(true);
		cmbCurrency.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Every currency choice goes straight to the detail table; the lambda reads detailTable
		// only when fired, so the table can be created further down this method.
		cmbCurrency.addActionListener(e -> detailTable.setCurrency((Currency) cmbCurrency.getSelectedItem()));
		cmbPriceType = new PriceTypeRBBtnGroup(res).createComboBox(false);
		cmbPriceType.setSelectedOption(1);
		cmbPriceType.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
		// Price type is passed before currency, the same order mapObjectToScreen uses, so the
		// table gets the currency after it knows the kind of prices.
		cmbPriceType.addActionListener(e -> {
			detailTable.setPriceType(getPriceType());
			detailTable.setCurrency((Currency) cmbCurrency.getSelectedItem());
		});
		detailTable = new CostPriceListDetailTable(this, 1);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int row = 1;
		panel.addComponent(new JLabel(res.getString("Code")), row, 1);
		// row++ after the field keeps each label and its field on one row and then moves down; the
		// last pair keeps its row.
		panel.addComponent(txtCode, row++, 2);
		panel.addComponent(new JLabel(res.getString("Description")), row, 1);
		panel.addComponent(txtDescription, row++, 2);
		panel.addComponent(new JLabel(res.getString("colCurrency")), row, 1);
		panel.addComponent(cmbCurrency, row++, 2);
		panel.addComponent(new JLabel(res.getString("lblPriceType")), row, 1);
		panel.addComponent(cmbPriceType, row, 2);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(detailTable, BorderLayout.CENTER);
	}

	/** The kind of prices: 1 merchandise, 2 processing, 3 internally calculated. */
	public int getPriceType() {
		return cmbPriceType.getSelectedOption();
	}

	public boolean isCurrencySelected() {
		return cmbCurrency.getSelectedItem() != null;
	}

	/** Lets the currency and the kind of prices be changed (or not). */
	public void enableFields(boolean enable) {
		boolean canEdit = enable && getMode() != 3 && getAccessLevel() == 0;
		cmbCurrency.setEnabled(canEdit);
		cmbPriceType.setEnabled(canEdit);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		CostPriceList cpl = (CostPriceList) po;
		if (cpl == null) {
			cpl = new CostPriceList();
			setCurrentObject(cpl);
		}
		txtCode.setText(cpl.getCode());
		// The code can be typed only in modes 1 and 4; in any other mode it is shown read-only.
		txtCode.setEnabled(getMode() == 1 || getMode() == 4);
		txtDescription.setText(cpl.getDescription());
		cmbCurrency.setSelectedItem(cpl.getCurrency());
		// a new list starts with merchandise prices and no price lines (the dialog keeps its fields from the list shown before)
		if (getMode() == 1) {
			cmbPriceType.setSelectedOption(1);
			detailTable.populateRows(null);
		}
		detailTable.setPriceType(getPriceType());
		detailTable.setCurrency(cpl.getCurrency());
		detailTable.populate();
		boolean hasDetails = false;
		try {
			// Only a stored list (ID above 0) is asked about on the server; if the call fails the
			// error is reported and the list counts as having no prices, so the fields stay
			// editable.
			hasDetails = cpl.getID() > 0 && ProxyAppServer.getInstance().getPlantMgr().existsCostPriceListDetail(cpl.getID());
		} catch (Exception ex) {
			obvatia.util.ExceptionHandler.handle(ex);
		}
		// Example: kind 3 with stored prices gives enableFields(false); kind 1 or 2 with prices,
		// or kind 3 without, gives true.
		enableFields(getPriceType() != 3 || !hasDetails);
	}

	protected void mapScreenToObject(PersistentObject po) {
		CostPriceList cpl = (CostPriceList) po;
		cpl.setCode(txtCode.getText());
		cpl.setDescription(txtDescription.getText());
		cpl.setCurrency((Currency) cmbCurrency.getSelectedItem());
	}

	/** Code and currency must be filled. */
	protected boolean validateObject() {
		// A code of only blanks, such as "  ", trims to empty and is rejected like a missing one.
		if (txtCode.getText() == null || txtCode.getText().trim().length() == 0 || !isCurrencySelected()) {
			JOptionPane.showMessageDialog(this, res.getString("msgCodeAndCurrencyMandatory"), res.getString("Title"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return true;
	}

	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getPlantMgr().genericLoad(id, CostPriceList.class);
	}

	/** Stores the new list, then the prices entered while it was new (kept in its table until now). */
	public void create() throws Exception {
		CostPriceList cpl = (CostPriceList) getCurrentObject();
		// The list is stored first so its new ID exists before the detail rows point to it.
		cpl.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(cpl));
		for (Object o : detailTable.getTableModel().getDataArray()) {
			CostPriceListDetail d = (CostPriceListDetail) o;
			// Rows with an ID of 0 or less were never stored, and rows already stored are skipped.
			// If one create throws, the list and the rows before it stay stored and the rest are
			// not sent.
			if (d.getID() <= 0) {
				d.setCostPriceList(cpl);
				d.setID(ProxyAppServer.getInstance().getPlantMgr().genericCreate(d));
			}
		}
	}

	public void store() throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericUpdate(getCurrentObject());
	}

	public void remove() throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(getCurrentObject().getID(), CostPriceList.class);
	}

	/** The kinds of prices of a cost price list. */
	static class PriceTypeRBBtnGroup extends ABSRBBtnGroupModel {
		PriceTypeRBBtnGroup(ABSResourceBundle res) {
			// Values and texts pair by position: option 1 gets the first text, option 3 the last.
			optionValues = new int[] {1, 2, 3};
			optionText = new String[] {res.getString("merchCostPrice"), res.getString("proceCostPrice"), res.getString("internalCalcCostPrice")};
		}
	}
}
