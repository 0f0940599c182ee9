/*
 * Edits one contract purchase order in a Swing form, inside a contract customer form that itself
 * sits inside a contract form. initialize creates the widgets and their listeners, and jbInit
 * calls it before laying out a grid of fields above three tabs: order lines, invoice line types
 * and linked customers. mapObjectToScreen fills the widgets from a ContractPurchaseOrder, derives
 * the invoiced and open figures and their colours, and enables or locks controls by mode;
 * mapScreenToObject copies the widgets back into the object. validateObject checks the dates
 * against the parent contract. create and store then either only set a database flag, when the
 * parent form is in mode 1, or call the contract manager on the application server. The current
 * object, isReplacePONumber and oldContractPurchaseOrderID are shared across these steps.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The current object is a ContractPurchaseOrder. The casts in validateObject and create expect the
 * parent presentation object to be a JContractCustomer whose own parent is a JContract.
 */
public class JContractPurchaseOrder extends JABSPresentationObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Set in initialize from the Contract_Res bundle; every label, tab title and error message in
	 * this form is looked up from it by key.
	 */
	private ABSResourceBundle res;

	// from here panel with fields
	protected JLabel				lblContract;
	protected JABSRedisplayField	txtContract;

	protected JLabel				lblContractOwner;
	protected JABSRedisplayField	txtContractOwner;

	/**
	 * Laid out across ten grid columns as a banner above the date fields.
	 */
	protected JABSFaddingLabel			flContractPONumber;

	protected JLabel				lblStartDate;
	protected JABSDateField			dfStartDate;

	protected JLabel				lblExpirationDate;
	protected JABSDateField			dfExpirationDate;

	protected JLabel				lblPONumber;
	protected JABSStringTextField	txtPONumber;

	protected JLabel				lblValue;
	protected JABSRealTextField		txtValue;
	/**
	 * This label and the other two currency labels are set together in mapObjectToScreen from one
	 * currency, so all three amounts always show the same code.
	 */
	protected JLabel				lblCurrencyCodeValue;

	protected JLabel				lblWarnWhen;
	protected JABSRealTextField		txtWarnPercentage;

	protected JLabel				lblWarnPercentage;

	protected JABSNumberTextField	txtWarnDays;
	protected JLabel				lblWarnDays;

	protected JLabel				lblInvoicedAmount;
	protected JABSRealTextField		txtInvoicedAmount;
	/**
	 * This field and txtPercOpen are derived on display, disabled, and never copied back into the
	 * object.
	 */
	protected JABSRealTextField		txtPercInvoicedAmount;
	protected JLabel				lblCurrencyCodeInvAm;

	protected JLabel				lblOpen;
	protected JABSRealTextField		txtOpen;
	protected JABSRealTextField		txtPercOpen;
	protected JLabel				lblCurrencyCodeOpen;

	protected JLabel				lblWhenValue;
	/**
	 * Holds the option values 0, 1 and 2 from WhenValueIsReachedRBBtnGroup; the selected value
	 * becomes the order's close action.
	 */
	protected ABSRBBtnGroup			btnGroupWhenValueIsReached;
	/**
	 * Editable only while option 2 is selected; otherwise the change listener resets it to 100,
	 * which keeps it inside the range that validateObject accepts.
	 */
	protected JABSRealTextField		txtMaxPercentage;

	protected JABSCheckBox			cbOnlyBusinessUnit;
	protected BusinessUnitComboBox	cmbBusinessUnit;

	protected JABSCheckBox 					cbSingleCustomerPO;
	protected ContractCustomerComboBox 		cmbSingleCustomerPO;

	protected JTabbedPane		tabbedPane;

	protected JPanel						tabInvoiceLineTypes;
	protected JPanel						tabCustomers;
	
	protected ContractPOInvoiceLineTypesTable	contractPOInvoiceLineTypesTable;
	protected JABSCheckBox							cbOnlyUseThisPOForInvLineTypesSelected;

	protected ContractPOCustomersTable contractPOCustomersTable;

	/**
	 * Set from outside through setReplacePONumber and copied into the object on every
	 * mapScreenToObject.
	 */
	private boolean isReplacePONumber = false;
	/**
	 * Captured as the last step of mapObjectToScreen, so it holds the ID of the order most
	 * recently shown.
	 */
	private long oldContractPurchaseOrderID = -1;

	/**
	 * Added to the currency's decimals to size the value field; with 2 decimals the field takes 9
	 * + 2 = 11 characters.
	 */
	public static final int NUMBER_OF_DIGITS_AT_LEFT = 9;

	protected ContractPurchaseOrderLinesTable contractPurchaseOrderLinesTable;

	/**
	 * Seeds an empty ContractPurchaseOrder, so getCurrentObject returns an object of the right
	 * type before anything is loaded.
	 */
	public JContractPurchaseOrder() {
		ContractPurchaseOrder cpo = new ContractPurchaseOrder();
		super.setCurrentObject(cpo);
	}

	public JContractPurchaseOrder(DataEntryFormIC dataEntryFormIC) {
		super(dataEntryFormIC);
		ContractPurchaseOrder cpo = new ContractPurchaseOrder();
		super.setCurrentObject(cpo);
	}

	/**
	 * Runs the base checks first, then each rule below in order; the first failing rule shows an
	 * error dialog and returns false, so later rules are not checked.
	 */
	protected boolean validateObject() {
		boolean bOk = super.validateObject();
		if (!bOk) {
			return false;
		}

		if (txtValue.getValue() < 0.00) {
			JOptionPane.showMessageDialog(this, res.getString("invalidValue"), res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The start date is compared with the grandparent contract's sign date. A result below
		// zero means the order starts before signing; the same day is allowed.
		if (ABSUtil.compareSQLDates(dfStartDate.getSQLDate(),
				((JContract) ((JContractCustomer) getParentPresObj()).getParentPresObj()).getContractSignDate()) < 0) {
			JOptionPane.showMessageDialog(this, res.getString("invalidContractPOStartDate"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Uses <= 0, so an expiration date equal to the start date is rejected; it must be at
		// least one day later.
		if (ABSUtil.compareSQLDates(dfExpirationDate.getSQLDate(), dfStartDate.getSQLDate()) <= 0) {
			JOptionPane.showMessageDialog(this, res.getString("invalidContractPOExpirationDate"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The expiration date may equal the contract end date but not fall after it.
		if (ABSUtil.compareSQLDates(dfExpirationDate.getSQLDate(),
				((JContract) ((JContractCustomer) getParentPresObj()).getParentPresObj()).getContractEndDate()) > 0) {
			JOptionPane.showMessageDialog(this, res.getString("invalidContractPOExpirationDate1"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (cbOnlyUseThisPOForInvLineTypesSelected.isSelected()) {
			// An empty invoice line type list is rejected only while the table's add button is
			// enabled. With the add button disabled, an empty list passes.
			if (contractPOInvoiceLineTypesTable.getAddButton().isEnabled()
					&& contractPOInvoiceLineTypesTable.getTableModel().getDataArray().size() == 0) {
				JOptionPane.showMessageDialog(this, res.getString("addAtLeastOneInvLineType"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Accepts values from 100 to 900 inclusive: 100 and 900 pass, 99.5 and 950 fail.
		if (txtMaxPercentage.getValue() < 100.00 || txtMaxPercentage.getValue() > 900.00) {
			JOptionPane.showMessageDialog(this, res.getString("invalidMaxPercentage"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return bOk;
	}

	/**
	 * When the parent form is in mode 1, this only sets the db flag to 'I' and makes no server
	 * call. Otherwise it attaches the contract from the grandparent form, adds the order through
	 * the contract manager and stores the returned ID on the object.
	 */
	public void create() throws Exception {
		ContractPurchaseOrder po = (ContractPurchaseOrder) getCurrentObject();

		if (this.getParentPresObj() != null && this.getParentPresObj().getMode() == 1) {
			po.setDbFlag('I');
		} else {
			po.setContract((Contract) ((JContract) ((JContractCustomer) getParentPresObj()).getParentPresObj()).getObject());
			po.setID(ProxyAppServer.getInstance().getContractMgr().addContractPurchaseOrder(po));
		}

	}

	/**
	 * Fetches the order by ID from the contract manager; whatever the server returns is handed
	 * straight back.
	 */
	public PersistentObject load(long id) throws Exception {
		PersistentObject po = null;
		po = ProxyAppServer.getInstance().getContractMgr().getContractPurchaseOrder(id);
		return po;
	}

	/**
	 * Mirrors create: it sets the db flag to 'U' when the parent form is in mode 1, and otherwise
	 * sends the update to the contract manager.
	 */
	public void store() throws Exception {
		ContractPurchaseOrder cpo = (ContractPurchaseOrder) this.getCurrentObject();
		if (this.getParentPresObj() != null && this.getParentPresObj().getMode() == 1) {
			cpo.setDbFlag('U');
		} else {
			ProxyAppServer.getInstance().getContractMgr().updateContractPurchaseOrder(cpo);
		}

	}

	/**
	 * Copies every widget into the object. The business unit is null when the combo was cleared,
	 * and the three tables pass their data arrays as they are.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		ContractPurchaseOrder cpo = (ContractPurchaseOrder) po;
		cpo.setStartDate(dfStartDate.getSQLDate());
		cpo.setExpirationDate(dfExpirationDate.getSQLDate());
		cpo.setPurchaseOrderNumber(txtPONumber.getText());
		cpo.setValue(txtValue.getValue());
		cpo.setWarnPercentage(txtWarnPercentage.getValue());
		cpo.setInvoicedAmount(txtInvoicedAmount.getValue());
		// The number field's value is cast to int, so any fractional part is dropped.
		cpo.setWarnDays((int) txtWarnDays.getValue());
		cpo.setCloseAction(btnGroupWhenValueIsReached.getSelectedValue());
		cpo.setMaxPercentage(txtMaxPercentage.getValue());
		cpo.setBusinessUnit((BusinessUnit) cmbBusinessUnit.getSelectedItem());
		cpo.setInvoiceLineTypesPerPo(cbOnlyUseThisPOForInvLineTypesSelected.isSelected());
		cpo.setContractPOInvoiceLineTypes(contractPOInvoiceLineTypesTable.getTableModel().getDataArray());
		cpo.setContractPOCustomers(contractPOCustomersTable.getTableModel().getDataArray());

		cpo.setContractPurchaseOrderLines(contractPurchaseOrderLinesTable.getTableModel().getDataArray());
		cpo.setReplacePONumber(isReplacePONumber);
		cpo.setSingleCustomerPO(cbSingleCustomerPO.isSelected());
	}

	/**
	 * A null object returns at once and leaves every widget as it was.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		if (po == null) {
			return;
		}
		ContractPurchaseOrder cpo = (ContractPurchaseOrder) po;

		Currency currency = null;
		// In mode 1 with a parent data entry form, the contract comes from that form's parent
		// object and is attached to the order. Otherwise the order's contract is reloaded from the
		// server by ID; a failed reload is only logged, and the contract already on the order is
		// shown instead.
		if (getMode() == 1 && getParentDataEntryForm() != null) {
			Contract co = (Contract) getParentDataEntryForm().getParentObject();
			if (co != null) {
				txtContract.setText(co.getCode(), co.getDescription());
				// The currency comes from the contract's customer. A contract without a customer
				// shows its owner text and leaves the currency null.
				if (co.getCustomer() != null) {
					txtContractOwner.setText(String.valueOf(co.getCustomer().getNumber()), co.getCustomer().getName());
					currency = co.getCustomer().getCurrency();
				} else {
					txtContractOwner.setText(co.getOwner());
				}

				cpo.setContract(co);
			} else {
				txtContract.clearField();
			}
		} else {
			if (cpo.getContract() != null) {
				try {
					cpo.setContract((Contract) ProxyAppServer.getInstance().getContractMgr()
							.getContract(cpo.getContract().getID()));
				} catch (Exception e) {
					ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				}
				txtContract.setText(cpo.getContract().getCode(), cpo.getContract().getDescription());
				if (cpo.getContract().getCustomer() != null) {
					txtContractOwner.setText(String.valueOf(cpo.getContract().getCustomer().getNumber()),
							cpo.getContract().getCustomer().getName());
					currency = cpo.getContract().getCustomer().getCurrency();
				} else {
					txtContractOwner.setText(cpo.getContract().getOwner());
				}
			}
		}
		if (currency == null) {
			// Falls back to the default currency of the country of the current business unit's
			// plant.
			currency = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getDefaultCurrency();
		}
		lblCurrencyCodeValue.setText(currency.getCode());
		lblCurrencyCodeInvAm.setText(currency.getCode());
		lblCurrencyCodeOpen.setText(currency.getCode());

		dfStartDate.setDate(cpo.getStartDate());
		dfExpirationDate.setDate(cpo.getExpirationDate());
		txtPONumber.setText(cpo.getPurchaseOrderNumber());
		// The value field's decimals follow the currency's decimals. The invoiced and open texts
		// use the currency's invoice amount decimals, with the minimum set equal to the maximum;
		// with 2 invoice decimals, 1234.5 is shown with exactly two decimals.
		txtValue.setFractionDigits(currency.getDecimals());
		txtValue.setNoOfChars(NUMBER_OF_DIGITS_AT_LEFT + currency.getDecimals());
		txtValue.setValue(cpo.getValue());
		txtWarnPercentage.setValue(cpo.getWarnPercentage());
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(currency.getInvoiceAmountDecimals());
		numberFormat.setMinimumFractionDigits(currency.getInvoiceAmountDecimals());
		txtInvoicedAmount.setText(numberFormat.format(cpo.getInvoicedAmount()));
		// Reads both amounts back from the fields, so the displayed values are used: a value of
		// 1000 and 250 invoiced give 25. The digit count is set after the value.
		txtPercInvoicedAmount.setValue((txtInvoicedAmount.getValue() / txtValue.getValue()) * 100);
		txtPercInvoicedAmount.setFractionDigits(2);
		txtWarnDays.setValue(cpo.getWarnDays());

		// The open amount can go negative, but its percentage is floored at 0. For example, 1200
		// invoiced on a value of 1000 gives open -200, 120 percent invoiced and 0 percent open.
		txtOpen.setText(numberFormat.format(txtValue.getValue() - txtInvoicedAmount.getValue()));
		double percOpen = (100 - txtPercInvoicedAmount.getValue());
		txtPercOpen.setValue((percOpen >= 0) ? percOpen : 0);
		txtPercOpen.setFractionDigits(2);

		txtInvoicedAmount.setEnabled(false);
		txtPercInvoicedAmount.setEnabled(false);
		txtOpen.setEnabled(false);
		txtPercOpen.setEnabled(false);

		btnGroupWhenValueIsReached.setSelectedValue(cpo.getCloseAction());
		txtMaxPercentage.setValue(cpo.getMaxPercentage());

		// The checkbox is set before the combo selection. When its state changes, the item
		// listener first fills or clears the combo through businessUnitCheckboxChanged.
		cbOnlyBusinessUnit.setSelected(cpo.getBusinessUnit() != null);
		cmbBusinessUnit.setSelectedItem(cpo.getBusinessUnit());

		cbOnlyUseThisPOForInvLineTypesSelected.setSelected(cpo.isInvoiceLineTypesPerPo());
		
		//Checkbox is selected based on db value and disabled or enabled based on related contract is in one company only
		if (getParentPresObj() != null && getParentPresObj().getMode() == 1) {
			cbSingleCustomerPO.setSelected(false);
			cbSingleCustomerPO.setEnabled(true);
			cmbSingleCustomerPO.clearField();
		} else if (getMode() == 1) {
			cbSingleCustomerPO.setSelected(false);
			cbSingleCustomerPO.setEnabled(true);
			cmbSingleCustomerPO.setSelectedItem(cpo.getContract().getCustomer());
		} else if (getMode() == 2) {
			cbSingleCustomerPO.setSelected(cpo.isSingleCustomerPO());
			if(cpo.getContractPOCustomers() != null && cpo.getContractPOCustomers().size() > 1) {
				cbSingleCustomerPO.setEnabled(false);
				cmbSingleCustomerPO.clearField();
			} else if(cpo.getContractPOCustomers() != null && cpo.getContractPOCustomers().size() == 1) {
				cmbSingleCustomerPO.setSelectedItem(((ContractCustomer) cpo.getContractPOCustomers().get(0)).getCustomer());
			}

			if (cpo.getInvoicedAmount() != 0 ) {
				cbSingleCustomerPO.setEnabled(false);
				cmbSingleCustomerPO.setEnabled(false);
			}
		}
		
		// Runs after the fields were filled. It empties all three tables, whitens the status
		// backgrounds, forces close action 1 over the stored one and disables the business unit
		// combo.
		if (getMode() == 1) {
			clear();
			dfExpirationDate.setBackground(Color.WHITE);
			txtOpen.setBackground(Color.WHITE);
			txtPercOpen.setBackground(Color.WHITE);
			btnGroupWhenValueIsReached.setSelectedValue(1);
			cmbBusinessUnit.setEnabled(false);
		}

		// In mode 2, the business unit choice is locked when the order's unit is not among those
		// the server returns for the system user. The loop keeps scanning after a match, which
		// does not change the result.
		if (getMode() == 2) {
			if (cmbBusinessUnit.getSelectedItem() != null) {
				long businessUnitID = ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
	
				boolean isBusinessUnitInList = false;
	
				try {
					ArrayList dataArray = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser();
	
					for (Iterator it = dataArray.iterator(); it.hasNext();) {
						BusinessUnit bu = (BusinessUnit) it.next();
						if (businessUnitID == bu.getID()) {
							isBusinessUnitInList = true;
						}
					}
	
					if (!isBusinessUnitInList) {
						cbOnlyBusinessUnit.setEnabled(false);
						cmbBusinessUnit.setEnabled(false);
					}
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		}

		if (getMode() == 2) {
			try {
				// The business unit choice is also locked when the server reports customers linked
				// to this order whose default business units differ. Errors here are shown through
				// ExceptionHandler.handle rather than only logged.
				boolean existDifferentDefBU = ProxyAppServer.getInstance().getContractMgr().existDifferentDefBUForCustLinkedToPO(cpo.getID());
				if (existDifferentDefBU) {
					cbOnlyBusinessUnit.setEnabled(false);
					cmbBusinessUnit.setEnabled(false);
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}

		// Only mode 2 gets the coloured open status; mode 1 keeps the white set above.
		if (getMode() == 2) {
			setOpenBackground();
		}

		// Each table is populated only when its list is non-null; in mode 1 they were just emptied
		// by clear.
		if (cpo.getContractPOInvoiceLineTypes() != null) {
			this.contractPOInvoiceLineTypesTable.populate(cpo.getContractPOInvoiceLineTypes());
		}
		if (cpo.getContractPOCustomers() != null) {
			this.contractPOCustomersTable.populate(cpo.getContractPOCustomers());
		}

		if (cpo.getContractPurchaseOrderLines() != null) {
			this.contractPurchaseOrderLinesTable.populate(cpo.getContractPurchaseOrderLines());
		}

		// Reapplies the table button state directly, whether or not setting the checkbox earlier
		// fired its change listener.
		onlyUseThisPOForInvLineTypesSelectedCheckboxChanged(cbOnlyUseThisPOForInvLineTypesSelected.isSelected());
		
		// Once line types are restricted to this order, the checkbox is locked. The test is that
		// the table's data array is non-null, not that it has rows.
		if (contractPOInvoiceLineTypesTable.getTableModel().getDataArray() != null
				&& cbOnlyUseThisPOForInvLineTypesSelected.isSelected()) {
			cbOnlyUseThisPOForInvLineTypesSelected.setEnabled(false);
		}

		// Remembers the displayed order's ID and also stores it on the object as its old ID.
		oldContractPurchaseOrderID = cpo.getID();
		cpo.setOldContractPurchaseOrderID(oldContractPurchaseOrderID);
		
	}

	/**
	 * Creates every widget and listener; jbInit calls this before placing anything, so the layout
	 * finds no unset fields.
	 */
	protected void initialize() {

		res = ABSResourceBundle.getBundle("Contract_Res");
		tabInvoiceLineTypes = new JPanel(new BorderLayout());
		tabCustomers = new JPanel(new BorderLayout());

		// Panel with fields
		lblContract = new JLabel();
		lblContract.setText(res.getString("lblContract"));
		txtContract = new JABSRedisplayField();
		txtContract.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblContractOwner = new JLabel();
		lblContractOwner.setText(res.getString("lblContractOwner"));
		txtContractOwner = new JABSRedisplayField();
		txtContractOwner.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		flContractPONumber = new JABSFaddingLabel();
		flContractPONumber.setText(res.getString("flContractPONumber"));

		lblStartDate = new JLabel();
		lblStartDate.setText(res.getString("lblStartDate"));
		dfStartDate = new JABSDateField();
		dfStartDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblStartDate.setLabelFor(dfStartDate);

		lblExpirationDate = new JLabel();
		lblExpirationDate.setText(res.getString("colExpirationDate"));
		dfExpirationDate = new JABSDateField();
		dfExpirationDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblExpirationDate.setLabelFor(dfExpirationDate);
		// Recolours the expiration field through setExpirationDateBackground whenever its
		// selectedItem property changes.
		dfExpirationDate.addPropertyChangeListener(new dateChangeListener());

		lblPONumber = new JLabel();
		lblPONumber.setText(res.getString("colPONumber"));
		txtPONumber = new JABSStringTextField();
		txtPONumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtPONumber.setNotNull(true);
		lblPONumber.setLabelFor(txtPONumber);

		lblValue = new JLabel();
		lblValue.setText(res.getString("lblValue"));
		txtValue = new JABSRealTextField();
		txtValue.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblValue.setLabelFor(txtValue);
		txtValue.setNotNull(true);

		lblCurrencyCodeValue = new JLabel();
		lblCurrencyCodeInvAm = new JLabel();
		lblCurrencyCodeOpen = new JLabel();

		lblWarnWhen = new JLabel();
		lblWarnWhen.setText(res.getString("lblWarnWhen"));
		txtWarnPercentage = new JABSRealTextField();
		txtWarnPercentage.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// Limits the warning threshold to between 0 and 100 percent.
		txtWarnPercentage.setMaxValue(100.00);
		txtWarnPercentage.setMinValue(0.00);

		lblWarnPercentage = new JLabel();
		lblWarnPercentage.setText(res.getString("lblWarnPercentage"));

		lblInvoicedAmount = new JLabel();
		lblInvoicedAmount.setText(res.getString("colInvoicedAmount"));
		txtInvoicedAmount = new JABSRealTextField();
		txtInvoicedAmount.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtPercInvoicedAmount = new JABSRealTextField();
		txtPercInvoicedAmount.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		txtWarnDays = new JABSNumberTextField();
		txtWarnDays.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtWarnDays.setNoOfChars(4);
		lblWarnDays = new JLabel();
		lblWarnDays.setText(res.getString("lblWarnDays"));

		lblOpen = new JLabel();
		lblOpen.setText(res.getString("lblOpen"));
		txtOpen = new JABSRealTextField();
		txtOpen.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtPercOpen = new JABSRealTextField();
		txtPercOpen.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblWhenValue = new JLabel();
		lblWhenValue.setText(res.getString("lblWhenValue"));

		// The listener on option 2 reads txtMaxPercentage only when it fires; the field is
		// assigned a few lines below.
		btnGroupWhenValueIsReached = (new WhenValueIsReachedRBBtnGroup()).createABSRBBtnGroup();
		
		btnGroupWhenValueIsReached.getRBButton(2).addChangeListener(new ChangeListener() { 
			public void stateChanged(ChangeEvent changEvent) {				
				if (btnGroupWhenValueIsReached.getRBButton(2).isSelected()) {
					txtMaxPercentage.setEnabled(true);
				} else {
					txtMaxPercentage.setEnabled(false);
					// Resetting to 100 whenever option 2 is left keeps the hidden value inside the
					// 100 to 900 range that validateObject requires.
					txtMaxPercentage.setValue(100.00);
				}
			}			   
		});
		
		txtMaxPercentage = new JABSRealTextField();
		txtMaxPercentage.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		cbOnlyBusinessUnit = new JABSCheckBox(res.getString("cbOnlyBusinessUnit"));
		cbOnlyBusinessUnit.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				businessUnitCheckboxChanged(cbOnlyBusinessUnit.isSelected());
			}
		});

		cmbBusinessUnit = new BusinessUnitComboBox();
		cmbBusinessUnit.getAccessibleContext().setAccessibleName(res.getString("lblBusinessUnit"));
		cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		cbSingleCustomerPO = new JABSCheckBox(res.getString("cbSingleCustomerPO"));
		cbSingleCustomerPO.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				singleCustomerPOCheckboxChanged(cbSingleCustomerPO.isSelected());
			}
		});

		cmbSingleCustomerPO = new ContractCustomerComboBox();
		cmbSingleCustomerPO.getAccessibleContext().setAccessibleName(res.getString("lblSingleCustomerPO"));
		cmbSingleCustomerPO.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		cbOnlyUseThisPOForInvLineTypesSelected = new JABSCheckBox(res.getString("cbOnlyUseThisPOForInvLineTypesSelected"));
		// A button's ChangeListener fires on every model change, such as rollover or press, not
		// only on selection. The handler just sets the same three button states, so repeated calls
		// have no further effect.
		cbOnlyUseThisPOForInvLineTypesSelected.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onlyUseThisPOForInvLineTypesSelectedCheckboxChanged(cbOnlyUseThisPOForInvLineTypesSelected.isSelected());
            }
        });

		// Each table is given this form, so it can call back into methods such as
		// setOnlyInvLineTypeBellowChecked.
		contractPOInvoiceLineTypesTable = new ContractPOInvoiceLineTypesTable(this);
		contractPOCustomersTable = new ContractPOCustomersTable(this);
		contractPurchaseOrderLinesTable = new ContractPurchaseOrderLinesTable(this);
	}

	protected void jbInit() {

		initialize();

		// Panel with fields
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();

		// A byte row counter for the grid; each line++ starts a new row. Columns 1 to 5 hold the
		// order fields, and columns 6 to 8 hold the warning and close action controls.
		byte line = 1;
		gridBagPanel.addComponent(lblContract, line, 1);
		gridBagPanel.addComponent(txtContract, line, 3, 3, 1);
		line++;
		gridBagPanel.addComponent(lblContractOwner, line, 1);
		gridBagPanel.addComponent(txtContractOwner, line, 3, 3, 1);
		line++;
		gridBagPanel.addFilledComponent(flContractPONumber, line, 1, 10, 1, 2);
		line++;
		gridBagPanel.addComponent(lblStartDate, line, 1);
		gridBagPanel.addComponent(dfStartDate, line, 3, 3, 1);
		gridBagPanel.addComponent(lblExpirationDate, line, 6);
		gridBagPanel.addComponent(dfExpirationDate, line, 7, 2, 1);
		line++;
		gridBagPanel.addComponent(lblPONumber, line, 1);
		gridBagPanel.addComponent(txtPONumber, line, 3, 3, 1);
		line++;
		gridBagPanel.addComponent(lblValue, line, 1);
		gridBagPanel.addComponent(lblCurrencyCodeValue, line, 2);
		gridBagPanel.addComponent(txtValue, line, 3);
		gridBagPanel.addComponent(lblWarnWhen, line, 6);
		gridBagPanel.addComponent(txtWarnPercentage, line, 7);
		gridBagPanel.addComponent(lblWarnPercentage, line, 8);
		line++;
		gridBagPanel.addComponent(lblInvoicedAmount, line, 1);
		gridBagPanel.addComponent(lblCurrencyCodeInvAm, line, 2);
		gridBagPanel.addComponent(txtInvoicedAmount, line, 3);
		gridBagPanel.addComponent(txtPercInvoicedAmount, line, 4);
		gridBagPanel.addComponent(new JLabel(res.getString("lblPercentage")), line, 5);
		gridBagPanel.addComponent(txtWarnDays, line, 7);
		gridBagPanel.addComponent(lblWarnDays, line, 8);
		line++;
		gridBagPanel.addComponent(lblOpen, line, 1);
		gridBagPanel.addComponent(lblCurrencyCodeOpen, line, 2);
		gridBagPanel.addComponent(txtOpen, line, 3);
		gridBagPanel.addComponent(txtPercOpen, line, 4);
		gridBagPanel.addComponent(new JLabel(res.getString("lblPercentage")), line, 5);
		gridBagPanel.addComponent(lblWhenValue, line, 6);
		// Options 0 and 1 sit in column 7 on consecutive rows. Option 2 and its maximum percentage
		// share a nested panel on the business unit row.
		gridBagPanel.addComponent(btnGroupWhenValueIsReached.getRBButton(0), line, 7, 2, 1);
		line++;
		gridBagPanel.addComponent(btnGroupWhenValueIsReached.getRBButton(1), line, 7, 2, 1);
		line++;
		gridBagPanel.addComponent(cbOnlyBusinessUnit, line, 1);
		gridBagPanel.addComponent(cmbBusinessUnit, line, 3, 3, 1);

		ABSGridBagPanel gridBag3rdValue = new ABSGridBagPanel();
		gridBag3rdValue.addComponent(btnGroupWhenValueIsReached.getRBButton(2), 1, 1);
		gridBag3rdValue.addComponent(txtMaxPercentage, 1, 2);
		gridBag3rdValue.addComponent(new JLabel(res.getString("lblPercentage")), 1, 3);
		gridBagPanel.addComponent(gridBag3rdValue, line, 7, 2, 1);
		line++;
		gridBagPanel.addComponent(cbSingleCustomerPO, line, 1);
		gridBagPanel.addComponent(cmbSingleCustomerPO, line, 3, 3, 1);

		// Panel with line type list
		line = 1;
		ABSGridBagPanel tIlt = new ABSGridBagPanel();
		tabInvoiceLineTypes.add(tIlt, BorderLayout.CENTER);
		tIlt.addComponent(cbOnlyUseThisPOForInvLineTypesSelected, line, 1);
		line++;
		tIlt.addFilledComponent(contractPOInvoiceLineTypesTable, line, 1, 5, 2, 1);
		line++;

		// The tabs appear in this order: order lines, invoice line types, then linked customers.
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab(res.getString("tabContractPurchaseOrderLines"), contractPurchaseOrderLinesTable);
		tabbedPane.addTab(res.getString("tabInvoiceLineTypes"), tabInvoiceLineTypes);
		tabbedPane.addTab(res.getString("ContractInUseBy"), contractPOCustomersTable);

		// The field grid is wrapped in NORTH positions so it keeps its preferred height, while the
		// tabbed pane in CENTER takes the remaining space.
		JPanel panelDummy = new JPanel();
		panelDummy.setLayout(new BorderLayout());
		panelDummy.add(gridBagPanel, BorderLayout.NORTH);

		this.setLayout(new BorderLayout());
		this.add(panelDummy, BorderLayout.NORTH);
		this.add(tabbedPane, BorderLayout.CENTER);
	}

	/**
	 * In modes 1 and 2, the combo is enabled and required only while checked. Checking fills it
	 * with the system user's business units; unchecking clears it, so mapScreenToObject then saves
	 * a null business unit.
	 */
	private void businessUnitCheckboxChanged(boolean selected) {
		if (getMode() == 1 || getMode() == 2) {
			cmbBusinessUnit.setEnabled(selected);
			cmbBusinessUnit.setNotNull(selected);
		}
		if (selected) {
			cmbBusinessUnit.populateWithBusinessUnitsPerSystemUser();
		} else {
			cmbBusinessUnit.clearField();
		}
	}

	/**
	 * The customer list is built from the dates stored on the current object, not from the date
	 * fields, so dates edited but not yet mapped do not change it. Both dates must be present, or
	 * the combo is cleared.
	 */
	private void singleCustomerPOCheckboxChanged(boolean selected) {
		if (getMode() == 1 || getMode() == 2) {
			cmbSingleCustomerPO.setEnabled(selected);
			cmbSingleCustomerPO.setNotNull(selected);
		}
		if (selected) {
			if (((ContractPurchaseOrder)currentObject).getStartDate() != null && ((ContractPurchaseOrder)currentObject).getExpirationDate() != null) {
				cmbSingleCustomerPO.refreshForActiveContractCustomerForCPOID(currentObject.getID(), ABSUtil.fromDateToLong(((ContractPurchaseOrder)currentObject).getStartDate()), ABSUtil.fromDateToLong(((ContractPurchaseOrder)currentObject).getExpirationDate()));
			} else {
				cmbSingleCustomerPO.clearField();
			}
		} else {
			cmbSingleCustomerPO.clearField();
		}
	}

	/**
	 * Each option's value equals its index: 0, 1 and 2. The button group's selected value can
	 * therefore be stored directly as the close action.
	 */
	private class WhenValueIsReachedRBBtnGroup extends ABSRBBtnGroupModel {
		WhenValueIsReachedRBBtnGroup() {
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[0] = 0;
			optionText[0] = res.getString("lbl1Close_PO");
			optionValues[1] = 1;
			optionText[1] = res.getString("lbl2Continue_until_expired");
			optionValues[2] = 2;
			optionText[2] = res.getString("lbl3Continue_until_expired_or_maximum");
		}
	}

	/**
	 * Removes every row from the invoice line type, customer and order line tables.
	 */
	private void clear() {
		contractPOInvoiceLineTypesTable.getTableModel().removeAllRows();
		contractPOCustomersTable.getTableModel().removeAllRows();
		contractPurchaseOrderLinesTable.getTableModel().removeAllRows();
	}

	/**
	 * A past expiration date is red. A date within the warning days is yellow: with 30 warning
	 * days and expiry in 20 days, the expiry minus 30 falls 10 days before today. Any later date
	 * is green. An expiration of today is not below today, so it falls through to the yellow test.
	 */
	private void setExpirationDateBackground() {
		java.sql.Date today = new Date(System.currentTimeMillis());

		if (ABSUtil.compareSQLDates(dfExpirationDate.getSQLDate(), today) < 0) {
			dfExpirationDate.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		} else if (ABSUtil.compareSQLDates(
				ABSUtil.getDatePlusDays(dfExpirationDate.getSQLDate(), -(int) txtWarnDays.getValue()), today) <= 0) {
			dfExpirationDate.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		} else {
			dfExpirationDate.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
		}
	}

	/**
	 * 
	 * set background of Open amount field in dependence has been reached/exceeded the invoiced amount
	 */

	private void setOpenBackground() {
		// With a warning at 80, invoicing 85 percent turns both fields yellow, and 100 percent or
		// more turns them red. The 100 test comes first, so red wins even when the warning
		// threshold is higher.
		if (txtPercInvoicedAmount.getValue() >= 100) {
			txtOpen.setBackground(ABSStyleProperties.NEW_RED_COLOR);
			txtPercOpen.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		} else if (txtPercInvoicedAmount.getValue() >= txtWarnPercentage.getValue()) {
			txtOpen.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
			txtPercOpen.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
		} else {
			txtOpen.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
			txtPercOpen.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
		}
	}

	/**
	 * Add, delete and show-columns are always switched together, following the restriction
	 * checkbox.
	 */
	private void onlyUseThisPOForInvLineTypesSelectedCheckboxChanged(boolean isSelected) {
		if (!isSelected) {
			contractPOInvoiceLineTypesTable.getAddButton().setEnabled(false);
			contractPOInvoiceLineTypesTable.getDeleteButton().setEnabled(false);
			contractPOInvoiceLineTypesTable.getShowColumnsButton().setEnabled(false);
		} else {
			contractPOInvoiceLineTypesTable.getAddButton().setEnabled(true);
			contractPOInvoiceLineTypesTable.getDeleteButton().setEnabled(true);
			contractPOInvoiceLineTypesTable.getShowColumnsButton().setEnabled(true);
		}
	}

	/**
	 * Ignores events from other sources and properties other than selectedItem.
	 */
	private class dateChangeListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent e) {

			if (e.getSource() == dfExpirationDate && e.getPropertyName().equals("selectedItem")) {
				setExpirationDateBackground();
			}
		}
	}

	/**
	 * Lets the invoice line types table lock or unlock the restriction checkbox.
	 */
	public void setEnableOnlyUseThisPOForInvLineTypesSelected(boolean enabled) {
		this.cbOnlyUseThisPOForInvLineTypesSelected.setEnabled(enabled);
	}

	/**
	 * Only stores the flag; it reaches the object at the next mapScreenToObject.
	 */
	public void setReplacePONumber(boolean replacePONumber) {
		this.isReplacePONumber = replacePONumber;
	}

	/**
	 * Acts only when passed true: it locks the restriction checkbox while the line type table has
	 * rows and unlocks it when the table is empty. Passing false changes nothing.
	 */
	public void setOnlyInvLineTypeBellowChecked(boolean onlyInvLineTypeBellowChecked) {
		if (onlyInvLineTypeBellowChecked) {
			if (contractPOInvoiceLineTypesTable.getTableModel().getRowCount() > 0) {
				setEnableOnlyUseThisPOForInvLineTypesSelected(false);
			} else {
				setEnableOnlyUseThisPOForInvLineTypesSelected(true);
			}
		}
	}

}
