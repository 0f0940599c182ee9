/*
 * Builds a Swing query screen with three tabs, for labels, packs and customers, under a shared
 * business-unit selection and a production- or delivery-date range, and fills each tab's table
 * only when its load button is pressed. jbInit reads the INTERNALCALC module flag and the integer
 * server settings first, because initialize and the layout both branch on them; initialize then
 * creates and wires the controls, and jbInit places them. initDefaults needs those controls: it
 * seeds the business-unit combos, restores saved choices through loadSelections and sets the
 * customer search filters, while saveSelections writes the choices back to a properties file in
 * the user config folder. Each load action validates the inputs, copies unit IDs, dates, date type
 * and search choices into its table and asks it to refresh, while getConditions turns the
 * packs-tab fields into a SelectionCriteria. F10, F11 and F12 switch between the tabs.
 */
package obvatia.forms.ors;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.models.customer.DeliveryPointComboModel;
import obvatia.models.plant.ORDeliverBusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSLoadButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The persistence hooks inherited from JABSPresentationObject (load, store, create, remove and the
 * two mapping methods) are empty here, so the panel only reads data. The three tables are given
 * this panel in their constructors, so they can reach its public getters such as getConditions,
 * getSterile and the business-unit IDs.
 */
public class JORPackStatusControl extends JABSPresentationObject {

	/**
	 * Tab selectors for actionShowTab and getTabIndex, which map them to tab indexes 0, 1 and 2,
	 * the order in which jbInit adds the tabs.
	 */
	public static final int TYPE_LABELS = 1;
	public static final int TYPE_PACKS = 2;
	public static final int TYPE_CUSTOMER = 3;

	/**
	 * Action-map keys; addKeyListeners binds F10, F11 and F12 to them, and actionShowTab rebinds
	 * them whenever the tab changes.
	 */
	private static final String IM_KEY_LABELS = "showLabelsTab";
	private static final String IM_KEY_PACKS = "showPacksTab";
	private static final String IM_KEY_CUSTOMER = "showCustomersTab";

	/**
	 * Name of the selections file, which getSaveSelFileName appends directly to the user config
	 * folder string, so that string has to carry its own trailing separator.
	 */
	private static final String OR_PACK_STATUS_CONTROL_FILE = "ORPackStatusControl.properties";
	/**
	 * Property keys; every value is stored as a decimal number string, and the selection column
	 * and operator keys hold combo indexes rather than option values.
	 */
	private static final String PROP_NAME_BUSINESSUNIT = "cmbBusinessUnitSavedValue";
	private static final String PROP_NAME_BUSINESSUNIT_INTERNAL = "cmbBusinessUnitInternalSavedValue";
	private static final String PROP_NAME_BU_ALL = "cbBUAll";
	private static final String PROP_NAME_FROM_DATE = "fromDate";
	/**
	 * Written by saveSelections with the same value as PROP_NAME_TAB_SELECTED; loadSelections
	 * restores the tab only from the latter key.
	 */
	private static final String PROP_NAME_TAB_INDEX = "mainTabbedPanelSelectedIndex";
	private static final String PROP_NAME_SELECTION_ISSELECT = "selectionIsSelect";
	private static final String PROP_NAME_SELECTION_COLUMN = "selectionColumn";
	private static final String PROP_NAME_SELECTION_OPERATOR = "selectionOperator";
	private static final String PROP_NAME_TAB_SELECTED = "tabSelected";

	private static final String PROP_NAME_SELECTION_ISSELECT_CUSTOMER_TAB = "selectionIsSelectCustomerTab";
	private static final String PROP_NAME_SELECTION_COLUMN_CUSTOMER_TAB = "selectionColumnCustomerTab";
	private static final String PROP_NAME_SELECTION_OPERATOR_CUSTOMER_TAB = "selectionOperatorCustomerTab";

	/**
	 * Option values placed in the search-field combo models and compared with getSelectedOption.
	 * Customer-number and master-account searches use the customer search field, the others use
	 * the free text field.
	 */
	public static final int SEARCH_CUSTOMER_NUMBER = 0;
	public static final int SEARCH_MASTERACC_NUMBER = 1;
	public static final int SEARCH_CLUSTER_CODE = 2;
	public static final int SEARCH_CHAIN_CODE = 3;

	/**
	 * Resource bundle for every label and message; the inner search combo models load it
	 * themselves if they are built while it is still null.
	 */
	private ABSResourceBundle res;

	private JTabbedPane tabbedPanel;

	/**
	 * Sterile filter for the Labels tab, with value 1 for all, 2 for sterile only and 3 for
	 * non-sterile only as defined by ScanRBBtnGroup; it is only read through getSterile.
	 */
	private ABSRBBtnGroup rbSterileLabels;
	private JLabel lblShowLabels;
	private JABSComboBox cmbShowLabels;
    private JLabel lblDeliveryPoint;
    private JLabel lblDeliveryPointCustomersTab ;
    private DeliveryPointComboBox cmbDeliveryPoint;
	private ORPackStatusControlLabelsTable labelsTable;

	private JLabel lblProduct;
	private JABSProductSearchField srfProduct;
	private JLabel lblChargeNumber;
	private JABSTextField txtChargeNumber;
	private JLabel lblStatus;
	private JABSComboBox cmbStatus;
	private JLabel lblLotNumber;
	private JABSTextField txtLotNumber;
	private JLabel lblSterilizer;
	private JABSComboBox cmbSterilizer;
	private JLabel lblPackingNoteNumber;
	private JABSTextField txtPackingNoteNumber;
	private JLabel lblCustomer;
	private JABSCustomerSearchField srfCustomer;
	private JLabel lblExpirationDateBefore;
	private JABSDateField dateExpirationDateBefore;
	private JLabel lblProductionDates;
	private JLabel lblLabelGenerated;
	private JABSDateField dateLabelGenerated;
	private JLabel lblPackAssembled;
	private JABSDateField datePackAssembled;
	private JLabel lblPackLoaded;
	private JABSDateField datePackLoaded;
	private JLabel lblPackSterilized;
	private JABSDateField datePackSterilized;
	private JLabel lblPackDelivered;
	private JABSDateField datePackDelivered;
	private JLabel lblInclude;
	/**
	 * Sterile filter for the Packs tab, using the same ScanRBBtnGroup values; getConditions turns
	 * 2 and 3 into an orPackSterile condition and adds none for 1.
	 */
	private ABSRBBtnGroup rbSterilePacks;
	private JABSLoadButton btnLoad;
	private ORPackStatusControlPacksTable packsTable;
	private JLabel lblExpirationDateAfter;
	private JABSDateField dateExpirationDateAfter;

	private JABSFaddingLabel titleBUSelection;
	/**
	 * True when the current plant has the INTERNALCALC module. When false, cmbBusinessUnit,
	 * cmbBusinessUnitInternal, cbAllBU and their labels are never created, so code touching them
	 * checks this flag or null first, or runs from listeners that are only added when the flag is
	 * set.
	 */
	private boolean hasInternalCalc;
	private JLabel lblProcessingBU;
	private JLabel lblInternalProcessingBU;
	private BusinessUnitComboBox cmbBusinessUnitInternal;
	/**
	 * Processing business units offered for the selected internal unit. A selected null item
	 * together with cbAllBU means no processing filter, which is passed to the tables and search
	 * fields as -1.
	 */
	private ORDeliverBusinessUnitComboBox cmbBusinessUnit;
	private JABSCheckBox cbAllBU;
	private JABSFaddingLabel titleDateSelection;
	private JLabel lblFromDate;
	private JLabel lblDateSelection;
	/**
	 * Chooses whether the date range applies to the production date (1) or the delivery date (2);
	 * its value is passed to every table as the date type.
	 */
	private ABSRBBtnGroup rbFromDate;
	private JABSDateField dfFromDate;
	private JABSDateField dfToDate;
	private JLabel lblTo;
	/**
	 * Enables the Labels tab search row; the search-field combo ignores the argument to its own
	 * setEnabled and follows this box instead.
	 */
	private JABSCheckBox cbSelect;
	private JABSOptionsComboBox cmbSearchField;
	private JABSOptionsComboBox cmbSearchOptionStr;
	private JABSStringTextField txtSearchValue;
	private JABSCustomerSearchField sfCustomer;
	private JABSCheckBox cbAllDeliveryPoints;

	private JABSLoadButton btnLoadLabels;
	
	private ORPackStatusControlCustomerTable customerTable;
	private ORPackStatusControlCustomerDetailsTable customerDetailsTable;

	private JABSCheckBox cbSelectCustomersTab;
	private JABSOptionsComboBox cmbSearchFieldCustomersTab;
	private JABSOptionsComboBox cmbSearchOptionStrCustomersTab;
	private JABSStringTextField txtSearchValueCustomersTab;
	private JABSCustomerSearchField sfCustomerCustomersTab;
	private JABSCheckBox cbAllDeliveryPointsCustomersTab;

	private JABSLoadButton btnLoadCustomers;
	private DeliveryPointComboBox cmbDeliveryPointCustomersTab;

	/**
	 * Processing unit chosen before the internal unit changes; actionInternalBU reselects it in
	 * the refreshed list when present, or falls back to all units.
	 */
	private ORDeliverBusinessUnit previousORBusinessUnit;
	
	/**
	 * Last processing and internal unit IDs, -1 meaning none; set by the processing combo
	 * listener, the load actions and actionInternalBU, and read through the public getters.
	 */
	private long processingBuID;
	private long internalBuID;
	
	/**
	 * Integer server settings read in readModulesAndSystemSettings. A settingPackLabelPrinting
	 * above zero hides the label-generated and loaded date filters, renames the Labels tab and
	 * drops one entry from the pack status list.
	 */
	private int settingPackLabelPrinting = 0;
	private int settingPNLOrderedQtyEditable = 0;

	public void actionsAfterInit() {
	}

	public void enableKeyFields() {
	}

	/**
	 * Adds a pair of conditions on field that bracket the whole day of date, from midnight to
	 * 23:59:59 with the millisecond field set to 99, both computed in the default time zone of
	 * Calendar.getInstance.
	 */
	public void setCondition(java.sql.Date date, String field, SelectionCriteria sc) {
		Calendar cal;
		Timestamp time;
		cal = Calendar.getInstance();
		// The timestamp from ABSUtil is only used for its calendar day; all time fields are
		// overwritten below to reach the day's bounds.
		Timestamp from = ABSUtil.getTimestampForDateWithSystemTime(date);
		cal.setTime(from);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		time = new Timestamp(cal.getTimeInMillis());

		// Operator code 4 goes with the start-of-day timestamp and 5 with the end-of-day one; the
		// same Calendar is reused, so only the time fields change between the two calls.
		sc.addCondition(field, 4, time, 9);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.MILLISECOND, 99);
		Timestamp to = new Timestamp(cal.getTimeInMillis());
		sc.addCondition(field, 5, to, 9);
	}

	/**
	 * One-sided variant: with before true it adds only the end-of-day bound with operator 5,
	 * otherwise only the start-of-day bound with operator 4. getConditions uses it for the two
	 * expiration-date fields, so setting both forms a range.
	 */
	public void setCondition(java.sql.Date date, String field, SelectionCriteria sc, boolean before) {
		Calendar cal;
		Timestamp time;
		cal = Calendar.getInstance();
		Timestamp from = ABSUtil.getTimestampForDateWithSystemTime(date);
		cal.setTime(from);
		if (!before) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.MILLISECOND, 0);
			time = new Timestamp(cal.getTimeInMillis());
			sc.addCondition(field, 4, time, 9);
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.MILLISECOND, 99);
			Timestamp to = new Timestamp(cal.getTimeInMillis());
			sc.addCondition(field, 5, to, 9);
		}
	}

	/**
	 * Builds the Packs tab filter from its fields. Each filled field adds one condition with
	 * operator code 1, each production date adds a whole-day pair through setCondition, and an
	 * empty form yields a SelectionCriteria with no conditions, which actionLoad treats as a case
	 * for a warning.
	 */
	public SelectionCriteria getConditions() {
		SelectionCriteria sc = new SelectionCriteria();

		// The setting is read again on every call, so the label-generated and loaded date checks
		// below follow the server value; on failure the error is reported and the previous value
		// kept.
		try {
			settingPackLabelPrinting = ProxyAppServer.getInstance().getIntegerSettingValue(
					"PACKLABELPRINTING");
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		if (srfProduct.getSelectedProduct() != null) {
			sc.addCondition("orPackProduct", 1, srfProduct.getSelectedProduct().getID(),
					9);
		}
		// Charge and lot numbers are passed as typed text; blank fields add nothing.
		if (!txtChargeNumber.getText().equals("") && txtChargeNumber.getText().length() > 0) {
			try {
				String chargeNumber = txtChargeNumber.getText();
				sc.addCondition("orPackChargeNumber", 1, chargeNumber,
						9);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		if (cmbStatus.getSelectedItem() != null) {
			sc.addCondition("orPackStatus", 1, 
					((Status) cmbStatus.getSelectedItem()).getID(), 9);
		}
		if (!txtLotNumber.getText().equals("") && txtLotNumber.getText().length() > 0) {
			sc.addCondition("orPackLotNumber", 1, txtLotNumber.getText(),
					9);
		}
		if (cmbSterilizer.getSelectedItem() != null) {
			sc.addCondition("orPackSterilizer", 1, 
					((Sterilizer) cmbSterilizer.getSelectedItem()).getID(), 9);
		}
		// The packing note number has to parse as a Long. For text such as 12A the
		// NumberFormatException goes to ExceptionHandler and no packing note condition is added,
		// while the other fields still apply.
		if (!txtPackingNoteNumber.getText().equals("") && txtPackingNoteNumber.getText().length() > 0) {
			try {
				Long pnNumber = Long.valueOf(txtPackingNoteNumber.getText());
				sc.addCondition("orPackNoteNumber", 1, pnNumber,
						9);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		if (srfCustomer.getSelectedCustomer() != null) {
			sc.addCondition("orPackCustomer", 1
					, srfCustomer.getSelectedCustomer().getID(), 9);
		}

		// The before date gives an upper bound and the after date a lower bound on
		// orPackExpirationDate; actionLoad rejects the pair when before is earlier than after.
		if (dateExpirationDateBefore.getSQLDate() != null) {
			setCondition(dateExpirationDateBefore.getSQLDate(), "orPackExpirationDate", sc, true);
		}

		if (dateExpirationDateAfter.getSQLDate() != null) {
			setCondition(dateExpirationDateAfter.getSQLDate(), "orPackExpirationDate", sc, false);
		}

		// These two date fields are only used when settingPackLabelPrinting is 0; otherwise jbInit
		// hides the label-generated field and does not add the loaded field, so any value left in
		// them is ignored.
		if (dateLabelGenerated.getSQLDate() != null && settingPackLabelPrinting == 0) {
			setCondition(dateLabelGenerated.getSQLDate(), "orPackLabelGeneratedDate", sc);
		}
		if (datePackAssembled.getSQLDate() != null) {
			setCondition(datePackAssembled.getSQLDate(), "orPackAssembledDate", sc);
		}

		if (datePackLoaded.getSQLDate() != null && settingPackLabelPrinting == 0) {
			setCondition(datePackLoaded.getSQLDate(), "orPackLoadedDate", sc);
		}
		if (datePackSterilized.getSQLDate() != null) {
			setCondition(datePackSterilized.getSQLDate(), "orPackSterilizedDate", sc);
		}
		if (datePackDelivered.getSQLDate() != null) {
			setCondition(datePackDelivered.getSQLDate(), "orPackDeliveredDate", sc);
		}
		// Value 2 (sterile only) filters orPackSterile on 1L and value 3 (non-sterile only) on 0L;
		// value 1 adds no condition.
		if (rbSterilePacks.getSelectedValue() == 2) {
			sc.addCondition("orPackSterile", 1, 1L, 9);
		}
		else if (rbSterilePacks.getSelectedValue() == 3) {
			sc.addCondition("orPackSterile", 1, 0L, 9);
		}
		return sc;
	}

	/**
	 * Sets starting values once the controls exist. With internal calculation it fills the
	 * internal units for the user, selects the current unit, refreshes the processing list for it
	 * and selects the current unit there too; because cbAllBU starts checked, the processing combo
	 * is then cleared to its null item. loadSelections may override these choices, and the
	 * customer search filters are set afterwards so they reflect the restored units.
	 */
	protected void initDefaults() {
		cmbShowLabels.setSelectedItemByID(0);
		if (hasInternalCalc) {
			cmbBusinessUnit.setEnabled(true);
			cbAllBU.setSelected(true);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("orservicingbu", 1, 1, 9);
			cmbBusinessUnitInternal.populateWithBusinessUnitsPerSystemUserCheckOR();
			cmbBusinessUnitInternal.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			cmbBusinessUnit.refresh(((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID());
			cmbBusinessUnit.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
			// Captured before the null item is selected, so actionInternalBU can later try to
			// restore the current unit even while all units are chosen.
			previousORBusinessUnit = (ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem();
			cmbBusinessUnit.setEnabled(!cbAllBU.isSelected());
			if (cbAllBU.isSelected()) {
				cmbBusinessUnit.setSelectedNullItem(); // null item selected
			}
		}
		// Restores saved choices; it returns false and changes nothing when the file is missing or
		// unreadable, leaving the defaults set above.
		loadSelections();
		if (hasInternalCalc) {
			sfCustomer.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? ((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem())
					.getID() : -1L);
			sfCustomerCustomersTab.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? ((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem())
					.getID() : -1L);
		}
		if (hasInternalCalc) {
			cmbBusinessUnit.setEnabled(!cbAllBU.isSelected());
		}
		// Delivery filter is the selected internal unit, falling back to the current unit; the
		// processing filter is the selected processing unit or -1 for none. Without internal
		// calculation only the current unit is used as the delivery filter.
		if (hasInternalCalc) {
			sfCustomer.setFilterForORDeliveryBU(cmbBusinessUnitInternal.getSelectedItem()!= null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID()
					: ABSSettings.getCurrentBusinessUnit().getID());
			sfCustomerCustomersTab.setFilterForORDeliveryBU(cmbBusinessUnitInternal.getSelectedItem()!= null ? ((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : 
				ABSSettings.getCurrentBusinessUnit().getID());
			sfCustomer.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? ((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem())
					.getID() : -1L);
			sfCustomerCustomersTab.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? ((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem())
					.getID() : -1L);
		}
		else {
			sfCustomer.setFilterForORDeliveryBU(ABSSettings.getCurrentBusinessUnit().getID());
			sfCustomerCustomersTab.setFilterForORDeliveryBU(ABSSettings.getCurrentBusinessUnit().getID());
		}
		cmbSearchOptionStr.setEnabled(false); // no options needed when searching for customer
	}

	/**
	 * Creates every control and wires its listeners. It runs after readModulesAndSystemSettings,
	 * because it creates the business-unit controls only when hasInternalCalc is set and titles
	 * the labels table from settingPackLabelPrinting. Several listeners refer to fields created
	 * further down, which works because they only run after construction has finished.
	 */
	protected void initialize() {

		res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");

		rbSterileLabels = new ScanRBBtnGroup().createABSRBBtnGroup();
		// The Labels sterile filter starts at its first button, value 1 for all labels.
		rbSterileLabels.getRBButton(1).setSelected(true);

		lblShowLabels = new JLabel(res.getString("lblShow"));
		cmbShowLabels = new JABSComboBox(getLabelStatusComboboxModel());
		cmbShowLabels.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		// Changing the label status choice repopulates the labels table at once through
		// populateLabelsTable, without the checks made by the load button.
		cmbShowLabels.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				populateLabelsTable();
			}
		});
		
		lblDeliveryPoint = new JLabel(res.getString("lblDeliveryPoint"));

		lblDeliveryPointCustomersTab = new JLabel(res.getString("lblDeliveryPoint"));
		// When its addNotify1 hook runs while the combo is enabled and no customer is chosen, the
		// delivery point list is refreshed with -1, meaning no customer.
		cmbDeliveryPoint = new DeliveryPointComboBox(new DeliveryPointComboModel()) {
			public void addNotify1() {
				if (isEnabled() && sfCustomer.getSelectedCustomer() == null) {
					cmbDeliveryPoint.refresh(-1);
				}
			}
        };
        cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        cmbDeliveryPoint.setHighlightUnavailableObject(true,false);
		
		// The title switches to the overview text when the label printing setting is above zero;
		// jbInit makes the same choice for the tab title.
		labelsTable = new ORPackStatusControlLabelsTable(this,
				settingPackLabelPrinting == 0 ? res.getString("labelsTableTitle") : res.getString("lblOverview"));

		lblProduct = new JLabel(res.getString("lblProduct"));
		srfProduct = new JABSProductSearchField();
		srfProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		srfProduct.setFilterForPackType(3);

		lblChargeNumber = new JLabel(res.getString("lblChargeNumber"));
		txtChargeNumber = new JABSTextField();
		txtChargeNumber.setNoOfChars(15);
		txtChargeNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		lblStatus = new JLabel(res.getString("lblStatus"));
		cmbStatus = new JABSComboBox(getORStatusComboboxModel());
		cmbStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblLotNumber = new JLabel(res.getString("lblLotNumber"));
		txtLotNumber = new JABSTextField();
		txtLotNumber.setNoOfChars(20);
		txtLotNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		lblSterilizer = new JLabel(res.getString("lblSterilizer"));
		cmbSterilizer = new JABSComboBox(getSterilizerComboboxModel());
		cmbSterilizer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblPackingNoteNumber = new JLabel(res.getString("lblPackingNoteNumber"));
		txtPackingNoteNumber = new JABSTextField();
		txtPackingNoteNumber.setNoOfChars(20);
		txtPackingNoteNumber.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer"));
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setFilterForExistsCustomerActivitiesDefinedinORDeliverBusinessUnit(true);
		srfCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblCustomer.setLabelFor(srfCustomer);

		lblExpirationDateBefore = new JLabel(res.getString("lblExpirationDateBefore"));
		dateExpirationDateBefore = new JABSDateField();
		lblExpirationDateAfter = new JLabel(res.getString("lblExpirationDateAfter"));
		dateExpirationDateAfter = new JABSDateField();

		lblProductionDates = new JLabel(res.getString("lblProductionDates"));

		lblLabelGenerated = new JLabel(res.getString("lblLabelGenerated"));
		dateLabelGenerated = new JABSDateField();

		lblPackAssembled = new JLabel(res.getString("lblPackAssembled"));
		datePackAssembled = new JABSDateField();

		lblPackLoaded = new JLabel(res.getString("lblPackLoaded"));
		datePackLoaded = new JABSDateField();

		lblPackSterilized = new JLabel(res.getString("lblPackSterilized"));
		datePackSterilized = new JABSDateField();

		lblPackDelivered = new JLabel(res.getString("lblPackDelivered"));
		datePackDelivered = new JABSDateField();
		
		titleBUSelection = new JABSFaddingLabel();
		titleBUSelection.setText(res.getString("titleBusinessUnitSelection"));
		titleDateSelection = new JABSFaddingLabel();
		titleDateSelection.setText(res.getString("titleDateSelection"));

		lblInclude = new JLabel(res.getString("lblInclude"));
		// The Packs sterile filter starts at 1, so getConditions adds no sterile condition by
		// default.
		rbSterilePacks = new ScanRBBtnGroup().createABSRBBtnGroup();
		rbSterilePacks.setSelectedValue(1);

		btnLoad = new JABSLoadButton();
		btnLoad.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/LoadAll.gif"));
		btnLoad.setPreferredSize(new Dimension(100, 60));
		btnLoad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLoad();
			}
		});
		btnLoad.setEnabled(true);

		if (hasInternalCalc) {
			lblProcessingBU = new JLabel();
			lblProcessingBU.setText(res.getString("lblProcessing_Text"));
			// When its addNotify1 hook runs while the combo is enabled, the processing list is
			// refreshed with -1.
			cmbBusinessUnit = new ORDeliverBusinessUnitComboBox() {
				public void addNotify1() {
					if (isEnabled()) {
						refresh(-1);
					}
				}
			};
			cmbBusinessUnit.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblProcessingBU.setLabelFor(cmbBusinessUnit);

			cbAllBU = new JABSCheckBox();
			cbAllBU.setText(res.getString("cbAll"));
			cbAllBU.setSelected(true);
			// Checking All disables the processing combo, selects its null item and resets both
			// customer search fields to no processing filter (-1). Unchecking only enables the
			// combo; the processing filters are set again when the internal unit changes.
			cbAllBU.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cmbBusinessUnit.setEnabled(!cbAllBU.isSelected());
					if (cbAllBU.isSelected()) {
						cmbBusinessUnit.setSelectedNullItem();
						sfCustomer.setFilterForORProcessingBU(-1);
						sfCustomerCustomersTab.setFilterForORProcessingBU(-1);
					}
				}
			});

			lblInternalProcessingBU = new JLabel();
			lblInternalProcessingBU.setText(res.getString("lblInternal_Text"));
			cmbBusinessUnitInternal = new BusinessUnitComboBox();
			cmbBusinessUnitInternal.setNotNull(true);
			cmbBusinessUnitInternal.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			// Every change of internal unit runs actionInternalBU, which refreshes the processing
			// list and both customer filters.
			cmbBusinessUnitInternal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionInternalBU();
				}
			});
			// Tracks the processing unit ID as soon as the selection changes; an empty selection
			// stores -1.
			cmbBusinessUnit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setProcessingBuID(cmbBusinessUnit.getSelectedItem() == null ? -1 : ((BusinessUnit)cmbBusinessUnit
							.getSelectedItem()).getID());
				}
			});
			lblInternalProcessingBU.setLabelFor(cmbBusinessUnitInternal);
		}
		
		// The date type starts at 1, the production-date option.
		rbFromDate = new FromDateRBBtnGroup().createABSRBBtnGroup();
		rbFromDate.setSelectedValue(1);
		// Both date fields override setDate so that, during a customer-number or master-account
		// search on the Labels tab, each new date at once updates the order-count interval on both
		// customer search fields, including the one on the Customers tab.
		dfFromDate = new JABSDateField(Calendar.getInstance()) {
			public void setDate(java.util.Date date) {
				super.setDate(date);
				if (isCustomerSearch()) {
					sfCustomer.setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()),
							ABSUtil.getTimestamp(dfToDate.getDate()));
					sfCustomerCustomersTab.setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()),
							ABSUtil.getTimestamp(dfToDate.getDate()));
				}
			}
		};
		dfToDate = new JABSDateField(Calendar.getInstance()) {
			public void setDate(java.util.Date date) {
				super.setDate(date);
				if (isCustomerSearch()) {
					sfCustomer.setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()),
							ABSUtil.getTimestamp(dfToDate.getDate()));
					sfCustomerCustomersTab.setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()),
							ABSUtil.getTimestamp(dfToDate.getDate()));
				}
			}
		};
		lblTo = new JLabel(res.getString("lblTo"));
		lblFromDate = new JLabel();
		lblFromDate.setText(res.getString("lblFrom"));
		lblDateSelection = new JLabel();
		lblDateSelection.setText(res.getString("lblDateSelection"));

		cbSelect = new JABSCheckBox(res.getString("cbSelect"));
		cbSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCbSelect();
			}
		});
		// Search-field combo; sorting is turned off so the option order stays customer number,
		// master account, chain code, and index 0 keeps meaning customer number.
		cmbSearchField = new SearchFieldComboModel().createComboBox();
		cmbSearchField.setSortingAllowed(false);
		
		// The setEnabled override from SearchFieldComboModel discards its argument, so these calls
		// only apply the current state of cbSelect.
		cmbSearchField.setEnabled(false);
		cmbSearchField.clearField();
		cmbSearchField.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		cmbSearchField.setSelectedIndex(0);
		cmbSearchField.setEnabled(cbSelect.isSelected());
		// Any change of search field goes to actionCmbSearchField, which swaps the customer field
		// and the text field and sets the operator.
		cmbSearchField.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				actionCmbSearchField();
			}
		});

		// Operator combo; its setEnabled override ANDs the argument with cbSelect, so it can never
		// be enabled while searching is off.
		cmbSearchOptionStr = new SearchOptionComboModel().createComboBox();
		cmbSearchOptionStr.setSortingAllowed(false);
		cmbSearchOptionStr.clearField();
		cmbSearchOptionStr.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSearchOptionStr.setEnabled(cbSelect.isSelected());

		// The input filter is chosen when the field becomes displayable: digits only for customer
		// number and chain code, the language's alphanumeric expression for master account,
		// case-sensitive alphanumeric otherwise. It reads the search field only at that moment.
		txtSearchValue = new JABSStringTextField() {
			public void addNotify() {
				super.addNotify();
				if (cmbSearchField.getSelectedOption() == SEARCH_CUSTOMER_NUMBER) {
					this.setFilter(StrFilter.NUMBER_FILTER);
				}
				else if (cmbSearchField.getSelectedOption() == SEARCH_MASTERACC_NUMBER) {
					this.setFilter(StrFilter.STRING_FILTER);
					this.setRegularExpression(ABSSettings.getCurrentLanguage().getRegularExpressionAlphaNumeric());
				}
				else if (cmbSearchField.getSelectedOption() == SEARCH_CHAIN_CODE) {
					this.setFilter(StrFilter.NUMBER_FILTER);
				}
				else {
					this.setFilter(StrFilter.ALPHANUM_FILTER_CASE_SENSITIVE);
				}
			}
		};
		txtSearchValue.setPreferredSize(new Dimension(130, 19));

		// Customer search field for the Labels tab; when it becomes displayable during a customer
		// search it receives the current date range for its order counts.
		sfCustomer = new JABSCustomerSearchField() {
			public void addNotify() {
				super.addNotify();
				if (isCustomerSearch()) {
					setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()), ABSUtil.getTimestamp(dfToDate
							.getDate()));
				}
			}
		};
		cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

		// Picking a customer recomputes the delivery point controls. The combo is enabled only
		// with searching on, a customer search, a chosen customer whose ID is above 0 and All
		// unchecked; an enabled combo is refreshed with that customer's ID, a disabled one with
		// -1, and the All box is enabled whenever such a customer is chosen.
		sfCustomer.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				
				cmbDeliveryPoint.setEnabled(cbSelect.isSelected() && isCustomerSearch()
						&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPoints.isSelected());
				if (!cmbDeliveryPoint.isEnabled()) {
					cmbDeliveryPoint.refresh(-1);
				}
				else if (sfCustomer.getSelectedCustomer() != null) {
					cmbDeliveryPoint.refresh(sfCustomer.getSelectedCustomer().getID());
				}
				cbAllDeliveryPoints.setEnabled(cbSelect.isSelected() && isCustomerSearch()
						&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0);

			}
		});

		// Checking All disables the delivery point combo and refreshes it with -1; unchecking
		// enables it under the search conditions alone and leaves its list as it was.
		cbAllDeliveryPoints = new JABSCheckBox(res.getString("cbAll"));
		cbAllDeliveryPoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cmbDeliveryPoint.setEnabled(cbSelect.isSelected() && isCustomerSearch() && ! cbAllDeliveryPoints.isSelected());
				if (!cmbDeliveryPoint.isEnabled()) {
					cmbDeliveryPoint.refresh(-1);
				}
			}
		});
		
		// Load button for the Labels tab, running actionLoadLabels.
		btnLoadLabels = new JABSLoadButton();
		btnLoadLabels.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/LoadAll.gif"));
		btnLoadLabels.setPreferredSize(new Dimension(100, 60));
		btnLoadLabels.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLoadLabels();
			}
		});
		btnLoad.setEnabled(true);

		packsTable = new ORPackStatusControlPacksTable(this, res.getString("packsTableTitle"));
		
		// The Customers tab repeats the Labels tab search row with its own controls, listeners and
		// saved keys; only the date range and the business units are shared between the tabs.
		cbSelectCustomersTab = new JABSCheckBox(res.getString("cbSelect"));
		cbSelectCustomersTab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCbSelectCustomersTab();
			}
		});
		cmbSearchFieldCustomersTab = new SearchFieldComboCustomersTabModel().createComboBox();
		cmbSearchFieldCustomersTab.setSortingAllowed(false);
		cmbSearchFieldCustomersTab.setEnabled(false);
		cmbSearchFieldCustomersTab.clearField();
		cmbSearchFieldCustomersTab.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		cmbSearchFieldCustomersTab.setSelectedIndex(0);
		cmbSearchFieldCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		cmbSearchFieldCustomersTab.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				actionCmbSearchFieldCustomersTab();
			}
		});
		cmbSearchOptionStrCustomersTab = new SearchOptionComboCustomersTabModel().createComboBox();
		cmbSearchOptionStrCustomersTab.clearField();
		cmbSearchOptionStrCustomersTab.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSearchOptionStrCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		// Unlike the Labels tab, changing the operator here also reruns the enabling logic through
		// actionCmbSearchOptionStrCustomersTab.
		cmbSearchOptionStrCustomersTab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCmbSearchOptionStrCustomersTab();
			}
		});
		txtSearchValueCustomersTab = new JABSStringTextField() {
			public void addNotify() {
				super.addNotify();
				if (cmbSearchFieldCustomersTab.getSelectedOption() == SEARCH_CUSTOMER_NUMBER) {
					this.setFilter(StrFilter.NUMBER_FILTER);
				}
				else if (cmbSearchFieldCustomersTab.getSelectedOption() == SEARCH_MASTERACC_NUMBER) {
					this.setFilter(StrFilter.STRING_FILTER);
					this.setRegularExpression(ABSSettings.getCurrentLanguage().getRegularExpressionAlphaNumeric());
				}
				else if (cmbSearchFieldCustomersTab.getSelectedOption() == SEARCH_CHAIN_CODE) {
					this.setFilter(StrFilter.NUMBER_FILTER);
				}
				else {
					this.setFilter(StrFilter.ALPHANUM_FILTER_CASE_SENSITIVE);
				}
			}
		};
		txtSearchValueCustomersTab.setPreferredSize(new Dimension(130, 19));
		
		// Decides from the Customers tab's search type, but takes the shared from and to dates for
		// the order-count interval.
		sfCustomerCustomersTab = new JABSCustomerSearchField() {
			public void addNotify() {
				super.addNotify();
				if (isCustomerSearchOnCustomersTab()) {
					setNumberOfOrdersInDateInterval(ABSUtil.getTimestamp(dfFromDate.getDate()), ABSUtil.getTimestamp(dfToDate
							.getDate()));
				}
			}
	    };

	    cmbDeliveryPointCustomersTab = new DeliveryPointComboBox(new DeliveryPointComboModel()) {
			public void addNotify1() {
				if (isEnabled() && sfCustomerCustomersTab.getSelectedCustomer() == null) {
					cmbDeliveryPointCustomersTab.refresh(-1);
				}
			}
	    };
	        cmbDeliveryPointCustomersTab.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
	        cmbDeliveryPointCustomersTab.setHighlightUnavailableObject(true,false);
		sfCustomerCustomersTab.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				
				cmbDeliveryPointCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
						&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPointsCustomersTab.isSelected());
				if (!cmbDeliveryPointCustomersTab.isEnabled()) {
					cmbDeliveryPointCustomersTab.refresh(-1);
				}
				else if (sfCustomerCustomersTab.getSelectedCustomer() != null) {
					cmbDeliveryPointCustomersTab.refresh(sfCustomerCustomersTab.getSelectedCustomer().getID());
				}
				cbAllDeliveryPointsCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
						&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0);

			}
		});

		cbAllDeliveryPointsCustomersTab = new JABSCheckBox(res.getString("cbAll"));
		cbAllDeliveryPointsCustomersTab.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				cmbDeliveryPointCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
						&& ! cbAllDeliveryPointsCustomersTab.isSelected());
				if (!cmbDeliveryPointCustomersTab.isEnabled()) {
					cmbDeliveryPointCustomersTab.refresh(-1);
				}
			}
		});

		btnLoadCustomers = new JABSLoadButton();
		btnLoadCustomers.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/LoadAll.gif"));
		btnLoadCustomers.setPreferredSize(new Dimension(100, 60));
		btnLoadCustomers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLoadCustomers();
			}
		});

		// The details table is linked to the customers table and starts with the unit IDs selected
		// at this point, -1 when a combo is absent or empty; actionInternalBU updates the internal
		// ID later.
		customerTable = new ORPackStatusControlCustomerTable(this);
		customerDetailsTable = new ORPackStatusControlCustomerDetailsTable(this);
		customerDetailsTable.setCustomersTable(customerTable);
		if(cmbBusinessUnit != null && cmbBusinessUnit.getSelectedItem() != null){
			customerDetailsTable.setProcessingBuID(
					((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID());
		} else{
			customerDetailsTable.setProcessingBuID(-1);
		}
		if(cmbBusinessUnitInternal != null && cmbBusinessUnitInternal.getSelectedItem() != null){
			customerDetailsTable.setInternalBuID(
					((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID());
		} else{
			customerDetailsTable.setInternalBuID(-1);
		}
		// Selecting a customers-table row shows that row's packing note in the details table;
		// clearing the selection sets packing note 0 and empties it.
		customerTable.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			public void valueChanged(ListSelectionEvent e) {
				if (customerTable.getSelectedObject() != null) {
					customerDetailsTable
							.setPackingNoteID(((DTOORPackStatusControlCustomer) customerTable.getSelectedObject())
									.getPackingNoteID());
					customerDetailsTable.populate();
				}
				else {
					customerDetailsTable.setPackingNoteID(0);
					customerDetailsTable.clearTable();
				}
			}

		});

	}

	/**
	 * True for customer-number and master-account searches, the two that use the customer search
	 * field instead of free text.
	 */
	private boolean isCustomerSearch() {
		return cmbSearchField.getSelectedOption() == SEARCH_CUSTOMER_NUMBER
				|| cmbSearchField.getSelectedOption() == SEARCH_MASTERACC_NUMBER;
	}

	private boolean isCustomerSearchOnCustomersTab() {
		return cmbSearchFieldCustomersTab.getSelectedOption() == SEARCH_CUSTOMER_NUMBER
				|| cmbSearchFieldCustomersTab.getSelectedOption() == SEARCH_MASTERACC_NUMBER;
	}

	/**
	 * Loads the Packs tab. It warns when getConditions finds no filter, stops on a reversed date
	 * range, a missing internal unit or reversed expiration dates, then passes units, dates and
	 * date type to the packs table and populates it.
	 */
	private void actionLoad() {

		int op = -1;
		if (getConditions().getConditions().size() == 0) {
			op = JOptionPane.showConfirmDialog(this, res.getString("msgNoSelectionMade"), res.getString("msgWarning"),
					JOptionPane.YES_NO_OPTION);
			// Only an explicit No stops; Yes, or closing the dialog, which returns CLOSED_OPTION,
			// continues with an unfiltered load.
			if (op == JOptionPane.NO_OPTION) {
				return;
			}
		}

		// A positive comparison means the from date lies after the to date.
		if (ABSUtil.compareSQLDates(dfFromDate.getDate(), dfToDate.getDate()) > 0) {
			JOptionPane.showMessageDialog(null, res.getString("msgCompareDates"));
			return;
		}
		
		if(hasInternalCalc && cmbBusinessUnitInternal.getSelectedItem() == null){
			JOptionPane.showMessageDialog(null, res.getString("msgInternalBUNull"));
			return;
		}
		
		// With both expiration dates set, before must not be earlier than after: with after on day
		// 1 and before on day 10 of one month the load goes on, while the reverse shows the
		// message.
		if(dateExpirationDateBefore.getDate() != null && dateExpirationDateAfter.getDate() != null){
			if(ABSUtil.compareSQLDates(dateExpirationDateBefore.getDate(), dateExpirationDateAfter.getDate()) < 0){
				JOptionPane.showMessageDialog(null, res.getString("msgTillShouldBeSmallerThenAfter"));
				return;
			}
		}

		if(hasInternalCalc){
			ORDeliverBusinessUnit bu = (ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem();
			BusinessUnit buInt = (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();
			// With All checked the processing unit is sent as -1 even if an item is still
			// selected.
			packsTable.setProcBusinessUnitID(bu == null || cbAllBU.isSelected() ? -1 : bu.getID());
			packsTable.setIntBusinessUnitID(buInt == null ? -1 : buInt.getID());
		}
		java.util.Date fromDate = dfFromDate.getDate();
		java.util.Date toDate = dfToDate.getDate();
		// A cleared date field falls back to today, so the table always receives both bounds.
		packsTable.setFromDate(fromDate != null ? new java.sql.Date(fromDate.getTime()) :  
				new java.sql.Date(System.currentTimeMillis()));
		packsTable.setToDate(toDate != null ? new java.sql.Date(toDate.getTime()) :  
			new java.sql.Date(System.currentTimeMillis()));
		packsTable.setDateType(rbFromDate.getSelectedValue());
		packsTable.populate();
	}

	/**
	 * Loads the Labels tab after checking that an active search has a customer or a non-blank
	 * value and that the date range is in order. It stores the unit IDs both on this panel and on
	 * the labels table, passes dates, search choice and delivery point, then refreshes the table.
	 */
	private void actionLoadLabels() {

		// Only the visible input is checked: sfCustomer for customer searches, txtSearchValue
		// otherwise, as arranged by actionCmbSearchField.
		if (cbSelect.isSelected() && sfCustomer.isVisible() && sfCustomer.getSelectedCustomer() == null) {
			JOptionPane.showMessageDialog(null, res.getString("msgFillCustomer"));
			return;
		}
		if (cbSelect.isSelected() && txtSearchValue.isVisible()
				&& (txtSearchValue.getText() == null || txtSearchValue.getText().trim().equals(""))) {
			JOptionPane.showMessageDialog(null, res.getString("msgSearchCriteria"));
			return;
		}
		if (ABSUtil.compareSQLDates(dfFromDate.getDate(), dfToDate.getDate()) > 0) {
			JOptionPane.showMessageDialog(null, res.getString("msgCompareDates"));
			return;
		}

		if(hasInternalCalc){
			ORDeliverBusinessUnit bu = (ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem();
			BusinessUnit buInt = (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();
			setProcessingBuID(bu == null || cbAllBU.isSelected() ? -1 : bu.getID());
			setInternalBuID(buInt == null ? -1 : buInt.getID());
			labelsTable.setProcBusinessUnitId(bu == null || cbAllBU.isSelected() ? -1 : bu.getID());
			labelsTable.setIntBusinessUnitId(buInt == null ? -1 : buInt.getID());
		}
		java.util.Date fromDate = dfFromDate.getDate();
		java.util.Date toDate = dfToDate.getDate();
		labelsTable.setDateFrom(fromDate != null ? new java.sql.Date(fromDate.getTime()) : 
			new java.sql.Date(System.currentTimeMillis()));
		labelsTable.setDateTo(toDate != null ? new java.sql.Date(toDate.getTime()) : 
			new java.sql.Date(System.currentTimeMillis()));
		
		// With searching on, the table gets the option values of the field and operator, not the
		// combo indexes; a customer search sends the chosen customer's ID as text, which the check
		// above ensures is present. Searching off sends -1, -1 and null.
		if (cbSelect.isSelected()) {
			labelsTable.setSelectionField(cmbSearchField.getSelectedOption());
			labelsTable.setOperator(cmbSearchOptionStr.getSelectedOption());
			if (sfCustomer.isVisible()) {
				labelsTable.setValue(String.valueOf(sfCustomer.getSelectedCustomer().getID()));
			}
			else {
				labelsTable.setValue(txtSearchValue.getText());
			}
		}
		else {
			labelsTable.setSelectionField(-1);
			labelsTable.setOperator(-1);
			labelsTable.setValue(null);
		}

		// Unless All is checked, the selected delivery point is passed, which is null when none is
		// chosen; with All checked null is sent.
		if (!cbAllDeliveryPoints.isSelected()) {
			DeliveryPoint dp = (DeliveryPoint)(cmbDeliveryPoint.getSelectedItem());
			labelsTable.setDeliverypoint(dp);
		}
		else {
			labelsTable.setDeliverypoint(null);
		}
		
		labelsTable.setDateType(rbFromDate.getSelectedValue());
		labelsTable.populateLastSelectionCriteria();
		labelsTable.actionRefresh();
	}

	/**
	 * Loads the Customers tab with the same checks as the Labels tab plus the internal-unit check,
	 * then refreshes the customers table and shows details for whichever row is selected
	 * afterwards.
	 */
	private void actionLoadCustomers() {

		if (cbSelectCustomersTab.isSelected() && sfCustomerCustomersTab.isVisible()
				&& sfCustomerCustomersTab.getSelectedCustomer() == null) {
			JOptionPane.showMessageDialog(null, res.getString("msgFillCustomer"));
			return;
		}
		if (cbSelectCustomersTab.isSelected() && txtSearchValueCustomersTab.isVisible()
				&& (txtSearchValueCustomersTab.getText() == null || txtSearchValueCustomersTab.getText().trim().equals(""))) {
			JOptionPane.showMessageDialog(null, res.getString("msgSearchCriteria"));
			return;
		}
		if (ABSUtil.compareSQLDates(dfFromDate.getDate(), dfToDate.getDate()) > 0) {
			JOptionPane.showMessageDialog(null, res.getString("msgCompareDates"));
			return;
		}

		if(hasInternalCalc && cmbBusinessUnitInternal.getSelectedItem() == null){
			JOptionPane.showMessageDialog(null, res.getString("msgInternalBUNull"));
			return;
		}
		
		if(hasInternalCalc){
			ORDeliverBusinessUnit bu = (ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem();
			BusinessUnit buInt = (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();
			setProcessingBuID(bu == null || cbAllBU.isSelected() ? -1 : bu.getID());
			setInternalBuID(buInt == null ? -1 : buInt.getID());
			customerTable.setProcBusinessUnitId(bu == null || cbAllBU.isSelected() ? -1 : bu.getID());
			customerTable.setIntBusinessUnitId(buInt == null ? -1 : buInt.getID());
		}
		java.util.Date fromDate = dfFromDate.getDate();
		java.util.Date toDate = dfToDate.getDate();
		customerTable.setDateFrom(fromDate != null ? new java.sql.Date(fromDate.getTime()) : 
			new java.sql.Date(System.currentTimeMillis()));
		customerTable.setDateTo(toDate != null ? new java.sql.Date(toDate.getTime()) : 
			new java.sql.Date(System.currentTimeMillis()));
		customerTable.setDateType(rbFromDate.getSelectedValue());

		if (cbSelectCustomersTab.isSelected()) {
			customerTable.setSelectionField(cmbSearchFieldCustomersTab.getSelectedOption());
			customerTable.setOperator(cmbSearchOptionStrCustomersTab.getSelectedOption());
			if (sfCustomerCustomersTab.isVisible()) {
				customerTable.setValue(String.valueOf(sfCustomerCustomersTab.getSelectedCustomer().getID()));
			}
			else {
				customerTable.setValue(txtSearchValueCustomersTab.getText());
			}
		}
		else {
			customerTable.setSelectionField(-1);
			customerTable.setOperator(-1);
			customerTable.setValue(null);
		}

		if (!cbAllDeliveryPointsCustomersTab.isSelected()) {
			DeliveryPoint dp = (DeliveryPoint)(cmbDeliveryPointCustomersTab.getSelectedItem());
			customerTable.setDeliverypoint(dp);
		}
		else {
			customerTable.setDeliverypoint(null);
		}
		
		// Details are cleared before the refresh so they do not keep lines from the previous load;
		// if a row is selected after the refresh, its packing note is loaded instead.
		customerDetailsTable.clearTable();
		customerTable.actionRefresh();
		
		if (customerTable.getSelectedObject() != null) {
			customerDetailsTable
					.setPackingNoteID(((DTOORPackStatusControlCustomer) customerTable.getSelectedObject())
							.getPackingNoteID());
			customerDetailsTable.populate();
		}
		else {
			customerDetailsTable.setPackingNoteID(0);
			customerDetailsTable.clearTable();
		}
	}

	public int getMode() {
		return 5;
	}

	/**
	 * Reads settings, builds the controls, then lays out three tabs below the unit and date
	 * selectors; the order matters because initialize and the layout both branch on
	 * hasInternalCalc and settingPackLabelPrinting.
	 */
	protected void jbInit() {
		readModulesAndSystemSettings();
		initialize();

		setLayout(new BorderLayout());

		ABSGridBagPanel mainPanel = new ABSGridBagPanel();

		tabbedPanel = new JTabbedPane();

		ABSGridBagPanel tabLabels = new ABSGridBagPanel();
		JPanel panelSearch = new JPanel(new FlowLayout(FlowLayout.LEFT));
		int rowT1 = 1;
		
		panelSearch.add(cbSelect);
		panelSearch.add(cmbSearchField);
		panelSearch.add(cmbSearchOptionStr);
		panelSearch.add(txtSearchValue);
		panelSearch.add(sfCustomer);
		panelSearch.add(lblDeliveryPoint);
		panelSearch.add(cmbDeliveryPoint);
		panelSearch.add(cbAllDeliveryPoints);

		tabLabels.addComponent(panelSearch, rowT1, 1, 7, 1);
		tabLabels.addComponent(btnLoadLabels, rowT1, 8, 1, 2);
		// The text field starts hidden because the search field is at index 0, a customer-number
		// search that shows sfCustomer instead; actionCmbSearchField toggles the two later.
		txtSearchValue.setVisible(false);
		rowT1++;

		tabLabels.addComponent(rbSterileLabels.getRBButton(1), rowT1, 1);
		tabLabels.addComponent(rbSterileLabels.getRBButton(2), rowT1, 2);
		tabLabels.addComponent(rbSterileLabels.getRBButton(3), rowT1, 3);
		tabLabels.addComponent(lblShowLabels, rowT1, 5);
		tabLabels.addComponent(cmbShowLabels, rowT1, 6);
		rowT1++;
		tabLabels.addFilledComponent(labelsTable, rowT1, 1, 10, 10, 1);

		// Tab titles carry the shortcut key bound in addKeyListeners.
		tabbedPanel.addTab("F10 "
				+ (settingPackLabelPrinting == 0 ? res.getString("labelsTableTitle") : res.getString("lblOverview")),
				tabLabels);

		ABSGridBagPanel tabPacks = new ABSGridBagPanel();
		tabPacks.addComponent(lblProduct, 1, 1);
		tabPacks.addComponent(srfProduct, 1, 2);
		tabPacks.addComponent(lblPackingNoteNumber, 1, 3);
		tabPacks.addComponent(txtPackingNoteNumber, 1, 4);
		tabPacks.addComponent(lblChargeNumber, 2, 1);
		tabPacks.addComponent(txtChargeNumber, 2, 2);
		tabPacks.addComponent(lblCustomer, 2, 3);
		tabPacks.addComponent(srfCustomer, 2, 4, 2, 1);
		tabPacks.addComponent(lblStatus, 3, 1);
		tabPacks.addComponent(cmbStatus, 3, 2);

		tabPacks.addComponent(lblExpirationDateBefore, 3, 3);
		tabPacks.addComponent(dateExpirationDateBefore, 3, 4);

		tabPacks.addComponent(lblExpirationDateAfter, 4, 3);
		tabPacks.addComponent(dateExpirationDateAfter, 4, 4);

		tabPacks.addComponent(lblLotNumber, 4, 1);
		tabPacks.addComponent(txtLotNumber, 4, 2);
		
		
		// j counts the rows of the production-date column so they close up when the loaded date is
		// left out. With setting 0 the rows are label generated 1, assembled 2, loaded 3,
		// sterilized 4, delivered 5; with a positive setting assembled, sterilized and delivered
		// take rows 2 to 4 and row 1 keeps only the hidden label-generated pair.
		int j = 1;
		tabPacks.addComponent(lblProductionDates, j, 6);
		tabPacks.addComponent(lblLabelGenerated, j, 7);
		tabPacks.addComponent(dateLabelGenerated, j++, 8);
		
		if( settingPackLabelPrinting > 0) {
			dateLabelGenerated.setVisible(false);
			lblLabelGenerated.setVisible(false);
		}
		
		tabPacks.addComponent(lblPackAssembled, j, 7);
		tabPacks.addComponent(datePackAssembled, j++, 8);
		if( settingPackLabelPrinting == 0) {
			tabPacks.addComponent(lblPackLoaded, j, 7);
			tabPacks.addComponent(datePackLoaded, j++, 8);
		}
		tabPacks.addComponent(lblPackSterilized, j, 7);
		tabPacks.addComponent(datePackSterilized, j++, 8);
		tabPacks.addComponent(lblPackDelivered, j, 7);
		tabPacks.addComponent(datePackDelivered, j, 8);

		tabPacks.addComponent(lblSterilizer, 5, 1);
		tabPacks.addComponent(cmbSterilizer, 5, 2);

		ABSGridBagPanel tabSterile = new ABSGridBagPanel();
		tabSterile.addComponent(rbSterilePacks.getRBButton(1), 1, 1);
		tabSterile.addComponent(rbSterilePacks.getRBButton(2), 1, 2);
		tabSterile.addComponent(rbSterilePacks.getRBButton(3), 1, 3);

		tabPacks.addComponent(lblInclude, 6, 1);
		tabPacks.addComponent(tabSterile, 6, 2, 2, 1);
		tabPacks.addComponent(btnLoad, 2, 10, 2, 3);
		tabPacks.addFilledComponent(packsTable, 7, 1, 12, 9, 1);

		tabbedPanel.addTab("F11 " + res.getString("packsTabTitle"), tabPacks);
		// Switching tabs shows the target table's counter. Moving to Packs also copies the product
		// of the selected label row into the product search field, building a Product from the
		// row's ID, code and description in the current language.
		tabbedPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (tabbedPanel.getSelectedIndex() == 0) {
					labelsTable.displayCounter();
				} 
				else if (tabbedPanel.getSelectedIndex() == 1) {
					packsTable.displayCounter();
					DTOORPackStatusControlLabels ORLabel = (DTOORPackStatusControlLabels) labelsTable.getSelectedObject();
					if (ORLabel != null) {
						Product product = new Product(ORLabel.getProductID());
						product.setCode(ORLabel.getProductCode());
						product.addDescription(new DescriptionObject(
								'U',
								ABSSettings.getCurrentLanguage(), 
								ORLabel.getProductDescription()));
						srfProduct.setPersistentObject(product);
					}
				}
			}
		});

		int customerTabRow = 1;
		ABSGridBagPanel tabCustomer = new ABSGridBagPanel();
		tabbedPanel.addTab("F12 " + res.getString("titleTabCustomer"), tabCustomer);

		
		JPanel panelSearchCustomersTab = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		panelSearchCustomersTab.add(cbSelectCustomersTab);
		panelSearchCustomersTab.add(cmbSearchFieldCustomersTab);
		panelSearchCustomersTab.add(cmbSearchOptionStrCustomersTab);
		panelSearchCustomersTab.add(txtSearchValueCustomersTab);
		panelSearchCustomersTab.add(sfCustomerCustomersTab);
		panelSearchCustomersTab.add(lblDeliveryPointCustomersTab);
		panelSearchCustomersTab.add(cmbDeliveryPointCustomersTab);
		panelSearchCustomersTab.add(cbAllDeliveryPointsCustomersTab);
		
		txtSearchValueCustomersTab.setVisible(false);

		tabCustomer.addComponent(panelSearchCustomersTab, customerTabRow, 1, 8, 1);
		tabCustomer.addComponent(btnLoadCustomers, customerTabRow, 9, 1, 1);
		// The row counter jumps by four, placing the customers table at row 5 and the details
		// table at row 9.
		customerTabRow += 4;
		
		tabCustomer.addFilledComponent(customerTable, customerTabRow, 1, 10, 4, 1);
		customerTabRow += 4;

		tabCustomer.addFilledComponent(customerDetailsTable, customerTabRow, 1, 10, 4, 1);

		int idx = 1;
		// The unit selection rows exist only with internal calculation; without them idx places
		// the date rows and the tabs two rows higher.
		if (hasInternalCalc) {
			mainPanel.addFilledComponent(titleBUSelection, idx++, 1, 9, 1, 1);
			JPanel businessUnitSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			businessUnitSelectionPanel.add(lblProcessingBU);
			businessUnitSelectionPanel.add(cmbBusinessUnit);
			businessUnitSelectionPanel.add(cbAllBU);
			businessUnitSelectionPanel.add(lblInternalProcessingBU);
			businessUnitSelectionPanel.add(cmbBusinessUnitInternal);
			mainPanel.addFilledComponent(businessUnitSelectionPanel, idx++, 1, 9, 1, 1);

		}
		mainPanel.addFilledComponent(titleDateSelection, idx++, 1, 9, 1, 1);
		JPanel dateSelectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		dateSelectionPanel.add(lblDateSelection);
		dateSelectionPanel.add(rbFromDate.getRBButton(1));
		dateSelectionPanel.add(rbFromDate.getRBButton(2));
		dateSelectionPanel.add(lblFromDate);
		dateSelectionPanel.add(dfFromDate);
		dateSelectionPanel.add(lblTo);
		dateSelectionPanel.add(dfToDate);

		mainPanel.addFilledComponent(dateSelectionPanel, idx++, 1, 9, 1, 1);
		mainPanel.addFilledComponent(tabbedPanel, idx++, 1, 9, 15, 1);
		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Each lookup has its own try, so a failure leaves only that value at its default (false or 0)
	 * and the other values are still read.
	 */
	private void readModulesAndSystemSettings() {
		try {
			hasInternalCalc = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"INTERNALCALC");
			}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			settingPackLabelPrinting = ProxyAppServer.getInstance().getIntegerSettingValue(
					"PACKLABELPRINTING");
			}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		try {
			settingPNLOrderedQtyEditable = ProxyAppServer.getInstance().getIntegerSettingValue(
					"PNLORDEREDQTYEDITABLE");
			}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}

	}

	/**
	 * Bindings fire on key release while the window has focus; each key selects its tab through
	 * actionShowTab.
	 */
	public void addKeyListeners() {
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true), IM_KEY_LABELS);
		getActionMap().put(IM_KEY_LABELS, new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				actionShowTab(TYPE_LABELS);
			}
		});
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true), IM_KEY_PACKS);
		getActionMap().put(IM_KEY_PACKS, new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				actionShowTab(TYPE_PACKS);
			}
		});
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true), IM_KEY_CUSTOMER);
		getActionMap().put(IM_KEY_CUSTOMER, new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				actionShowTab(TYPE_CUSTOMER);
			}
		});
	}

	/**
	 * Selects the tab, removes the key binding of that tab and restores the other two, so pressing
	 * the key of the tab already shown does nothing. The action-map entries stay in place
	 * throughout.
	 */
	protected void actionShowTab(int tableType) {
		tabbedPanel.setSelectedIndex(getTabIndex(tableType));
		switch (tableType) {
			case TYPE_LABELS:
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
						KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true), IM_KEY_PACKS);
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true), IM_KEY_CUSTOMER);
				break;
			case TYPE_PACKS:
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
						KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true));
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true), IM_KEY_LABELS);
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true), IM_KEY_CUSTOMER);
				break;
			case TYPE_CUSTOMER:
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
						KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true));
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true), IM_KEY_LABELS);
				getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0, true), IM_KEY_PACKS);
				break;
			default:
				assert (false);
		}
	}

	/**
	 * Maps a tab type to its index; for an unknown type the assertion fails when assertions are
	 * enabled, and otherwise index 0 is returned.
	 */
	private int getTabIndex(int tableType) {
		switch (tableType) {
			case TYPE_LABELS:
				return 0;
			case TYPE_PACKS:
				return 1;
			case TYPE_CUSTOMER:
				return 2;
			default:
				assert (false);
		}
		return 0;
	}

	/**
	 * Full path of the selections file inside the user config folder.
	 */
	private String getSaveSelFileName() {
		return MainFrame.getFolders().getUserConfigFolder() + OR_PACK_STATUS_CONTROL_FILE;
	}
	
	/**
	 * Loads properties for the panel from file.
	 */
	public boolean loadSelections() {
		File f = new File(getSaveSelFileName());

		// Returns false without touching any control when the path is not an existing regular
		// file.
		boolean exists = f.isFile() && f.exists();
		if (!exists){
			return false;
		}
		Properties props = new Properties();
		FileInputStream fio = null;
		try {
			fio = new FileInputStream(getSaveSelFileName());
			props.load(fio);
		}
		catch (Exception e) {
			// A read failure closes the stream and returns false; the finally block closes it
			// again only if it is still open, since fio is set to null after each close.
			try {
				if (fio != null) {
					fio.close();
				}
				fio = null;
			}
			catch (IOException e1) {}
			return false;
		}
		finally {
			try {
				if (fio != null) {
					fio.close();
				}
				fio = null;
			}
			catch (IOException e1) {}
		}

		long id = -1;

		// The saved processing unit defaults to the current selection, or -1 when empty; a
		// BusinessUnit built from the stored ID is passed to setSelectedItem, and the resulting
		// selection becomes the new previousORBusinessUnit.
		if (hasInternalCalc) {
			long comboId = -1;
			id = cmbBusinessUnit.getSelectedItem() != null ? 
					((BusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1;
			comboId = readLongProperty(props, PROP_NAME_BUSINESSUNIT, id);
			cmbBusinessUnit.setSelectedItem(new BusinessUnit(comboId));
			previousORBusinessUnit = (ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem();
			// The All flag is compared with 1, so only a stored 1 checks the box; when it is
			// checked the combo is set back to its null item after the restore.
			cbAllBU.setSelected(readLongProperty(props, PROP_NAME_BU_ALL, id) == 1);
			if(cmbBusinessUnit.getSelectedItem() == null && cmbBusinessUnit.getSelectedIndex() >= 0) {
				cmbBusinessUnit.setSelectedIndex(cmbBusinessUnit.getSelectedIndex());
			}
			if (cbAllBU.isSelected()) {
				cmbBusinessUnit.setSelectedNullItem(); // null item selected
			}

			id = cmbBusinessUnitInternal.getSelectedItem() != null ? 
					((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : ABSSettings.getCurrentBusinessUnit().getID();
			// The internal unit defaults to ID 1 when the key is absent or not a number.
			cmbBusinessUnitInternal.setSelectedItem(new BusinessUnit(readLongProperty(props, PROP_NAME_BUSINESSUNIT_INTERNAL, 1)));
		}

		// The date type defaults to 1 and selects that radio button directly.
		id = readLongProperty(props, PROP_NAME_FROM_DATE, 1);
		rbFromDate.getRBButton((int) id).setSelected(true);
		
		// selection for Labels tab and Packs tab
		id = readLongProperty(props, PROP_NAME_SELECTION_ISSELECT, 0);
		// Select checkbox, search field and operator are restored as indexes, defaulting to off
		// and index 0. setSelected fires no ActionEvent, so actionCbSelect does not run; when
		// searching is off the search inputs are cleared here instead, as actionCbSelect would do.
		cbSelect.setSelected(id == 1);
		id = readLongProperty(props, PROP_NAME_SELECTION_COLUMN, 0);
		cmbSearchField.setSelectedIndex((int) id);

		id = readLongProperty(props, PROP_NAME_SELECTION_OPERATOR, 0);
		cmbSearchOptionStr.setSelectedIndex((int) id);

		if (!cbSelect.isSelected()) {
			cmbSearchField.setSelectedNullItem();
			cmbSearchOptionStr.setSelectedNullItem();
			sfCustomer.setText(null);
			txtSearchValue.setText(null);
			cmbDeliveryPoint.setSelectedNullItem();
		}
		
		// selection for Customer tab
		id = readLongProperty(props, PROP_NAME_SELECTION_ISSELECT_CUSTOMER_TAB, 0);
		cbSelectCustomersTab.setSelected(id == 1);
		id = readLongProperty(props, PROP_NAME_SELECTION_COLUMN_CUSTOMER_TAB, 0);
		cmbSearchFieldCustomersTab.setSelectedIndex((int) id);
		id = readLongProperty(props, PROP_NAME_SELECTION_OPERATOR_CUSTOMER_TAB, 0);
		cmbSearchOptionStrCustomersTab.setSelectedIndex((int) id);
		// Restores the active tab index, defaulting to 0, the Labels tab.
		id = readLongProperty(props, PROP_NAME_TAB_SELECTED, 0);
		tabbedPanel.setSelectedIndex((int) id);
		if (!cbSelectCustomersTab.isSelected()) {
			cmbSearchFieldCustomersTab.setSelectedNullItem();
			cmbSearchOptionStrCustomersTab.setSelectedNullItem();
			sfCustomerCustomersTab.setText(null);
			txtSearchValueCustomersTab.setText(null);
		}

		return true;
	}
	
	/**
	 * Writes the current choices to the selections file, replacing its contents; unit IDs, the All
	 * flag and the date type are written only with internal calculation, and a write failure is
	 * only printed.
	 */
	public void saveSelections() {
		Properties props = new Properties();
		long id = -1;
		if (hasInternalCalc) {
			id = cmbBusinessUnit.getSelectedItem() == null ? -1 : 
				((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem()).getID();
			props.setProperty(PROP_NAME_BUSINESSUNIT, String.valueOf(id));
						
			id = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : 
				((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID();
			props.setProperty(PROP_NAME_BUSINESSUNIT_INTERNAL, String.valueOf(id));

			id = cbAllBU.isSelected() ? 1 : 0;
			props.setProperty(PROP_NAME_BU_ALL, String.valueOf(id));
			
			// Stored as 1 when the production-date button is selected, otherwise 2.
			id = rbFromDate.getRBButton(1).isSelected() ? 1 : 2;
			props.setProperty(PROP_NAME_FROM_DATE, String.valueOf(id));
		}
		props.setProperty(PROP_NAME_TAB_INDEX, String.valueOf(tabbedPanel.getSelectedIndex()));
		props.setProperty(PROP_NAME_SELECTION_ISSELECT, String.valueOf(cbSelect.isSelected() ? 1 : 0));
		// Indexes are saved, so a reordered option list would restore a different choice.
		props.setProperty(PROP_NAME_SELECTION_COLUMN, String.valueOf(cmbSearchField.getSelectedIndex()));
		props.setProperty(PROP_NAME_SELECTION_OPERATOR, String.valueOf(cmbSearchOptionStr.getSelectedIndex()));
		props.setProperty(PROP_NAME_SELECTION_ISSELECT_CUSTOMER_TAB, String.valueOf(cbSelectCustomersTab.isSelected() ? 1 : 0));
		props.setProperty(PROP_NAME_SELECTION_COLUMN_CUSTOMER_TAB, String.valueOf(cmbSearchFieldCustomersTab.getSelectedIndex()));
		props.setProperty(PROP_NAME_SELECTION_OPERATOR_CUSTOMER_TAB, String.valueOf(cmbSearchOptionStrCustomersTab.getSelectedIndex()));
		props.setProperty(PROP_NAME_TAB_SELECTED, String.valueOf(tabbedPanel.getSelectedIndex()));
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getSaveSelFileName());
			// The header comment holds the save time.
			props.store(fos, "" + new Timestamp(System.currentTimeMillis()));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (fos != null) {
					fos.close();
				}
				fos = null;
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Read a value from properties (stored in a string) and convert it to a long; if any exception occur,
	 * it will be returned defaultValue
	 */
	private long readLongProperty(Properties props, String propertyName, long defaultValue) {
		// For example "42" gives 42, while a missing key, a blank value such as " " or text like
		// "4x" gives defaultValue; blanks around digits also fail, because only the emptiness
		// check trims the value.
		String val = props.getProperty(propertyName);
		if(val == null || "".equalsIgnoreCase(val.trim())){
			return defaultValue;
		}
		long lVal = defaultValue;
		try{
			lVal = Long.parseLong(val);
		} catch(Exception e){
			// if exception then id remain the default value
			lVal = defaultValue;
		}
		return lVal;
	}

	/**
	 * Value of the Labels sterile filter: 1 all, 2 sterile only, 3 non-sterile only.
	 */
	public int getSterile() {
		return rbSterileLabels.getSelectedValue();
	}

	/**
	 * Called whenever the label status combo changes.
	 */
	private void populateLabelsTable() {
		labelsTable.populateLastSelectionCriteria();
	}

	public void setProcessingBuID(long processingBuID) {
		this.processingBuID = processingBuID;
	}

	public long getProcessingBuID() {
		return this.processingBuID;
	}

	public void setInternalBuID(long internalBuID) {
		this.internalBuID = internalBuID;
	}

	public long getInternalBuID() {
		return internalBuID;
	}

	/**
	 * Always null; the screen loads no single object by ID.
	 */
	public PersistentObject load(long oID) {
		return null;
	}

	protected void mapObjectToScreen(PersistentObject po) {
	}

	protected void mapScreenToObject(PersistentObject po) {
	}

	public void store() {
	}

	public void create() {
	}

	public void remove() {
	}

	/**
	 * Creates the combo model for labels table status
	 */
	private POCodeMLDescriptionTableModel getLabelStatusComboboxModel() {
		// Fixed status choices with IDs 0 to 4; initDefaults selects ID 0, the optAll entry. The
		// model returns the ID in column 0 and the text in column 1, and reports exactly two
		// columns.
		ArrayList statuses = new ArrayList();
		statuses.add(new Status(0, res.getString("optAll")));
		statuses.add(new Status(1, res.getString("optNeeded")));
		statuses.add(new Status(2, res.getString("optToBeAssembled")));
		statuses.add(new Status(3, res.getString("optToBeSterilized")));
		statuses.add(new Status(4, res.getString("optNotYetReady")));

		POCodeMLDescriptionTableModel myModel2 = new POCodeMLDescriptionTableModel(true) {
			public Object getValueAt(int row, int col) {
				Status status = (Status) getObjectAt(row);
				if (status == null) {
					return null;
				}
				switch (col) {
				case 0: // this is the ID
					return status.getID();
				case 1: // description
					return status.getFactoryDescription();
				}
				return null;
			}

			public int getColumnCount() {
				return 2;
			}
		};
		myModel2.setDataArray(statuses);
		return myModel2;
	}

	/**
	 * Creates the combo model for pack status
	 */
	private POCodeMLDescriptionTableModel getORStatusComboboxModel() {
		POCodeMLDescriptionTableModel myModel;
		ArrayList list = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Fetches statuses of type OR from the server. When label printing is active the entry
			// at index 2 of the returned list is dropped, so which status goes depends on the
			// server's order; with fewer than three entries the exception is handled and the full
			// list kept. A failed fetch leaves list null for setDataArray.
			sc.addCondition("type", 1, "OR", 9);
			list = ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, Status.class);
			if(settingPackLabelPrinting > 0) {
				list.remove(2);
			}
		}
		catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		// Unlike the label status model, column 0 shows the status code rather than the ID.
		myModel = new POCodeMLDescriptionTableModel(true) {
			public Object getValueAt(int row, int col) {
				Status status = (Status) getObjectAt(row);
				if (status == null) {
					return null;
				}
				switch (col) {
				case 0:
					return status.getCode();
				case 1:
					return status.getFactoryDescription();
				}
				return null;
			}
		};
		myModel.setDataArray(list);
		return myModel;
	}

	/**
	 * Creates the combo model for the sterilizers of the current plant
	 */
	private POCodeMLDescriptionTableModel getSterilizerComboboxModel() {
		POCodeMLDescriptionTableModel myModel;
		ArrayList list = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Sterilizers are limited to the plant of the current business unit.
			sc.addCondition("plant", 1, 
					ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 9);
			list = ProxyAppServer.getInstance().getOrsMgr().genericGetAll(sc, Sterilizer.class);
		}
		catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		myModel = new POCodeMLDescriptionTableModel(true) {
			public Object getValueAt(int row, int col) {
				Sterilizer sterilizer = (Sterilizer) getObjectAt(row);
				if (sterilizer == null) {
					return null;
				}
				switch (col) {
				case 0:
					return sterilizer.getCode();
				case 1:
					return sterilizer.getDescription();
				}
				return null;
			}
		};
		myModel.setDataArray(list);
		return myModel;
	}

	@SuppressWarnings("unchecked")
	private void actionInternalBU() {
		// Runs when the internal unit changes: refreshes the processing units for it, points the
		// processing filter of both customer fields at the new selection or -1, and restores the
		// previous processing unit when possible.
		cmbBusinessUnit.refresh(((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID());
		if (hasInternalCalc) {
			sfCustomer.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? 
					((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1L);
			sfCustomerCustomersTab.setFilterForORProcessingBU(cmbBusinessUnit.getSelectedItem() != null ? 
					((ORDeliverBusinessUnit)cmbBusinessUnit.getSelectedItem()).getID() : -1L);
		}

		// Skipped when All is checked or the refreshed list is empty. Otherwise the outer loop
		// runs at most once, ending at its final break, and the inner loop scans for an entry with
		// the ID of previousORBusinessUnit. Example: a previous ID 7 found in the new list selects
		// that entry and unchecks All; with no 7 present, All is checked and the combo is cleared
		// and disabled.
		if(!cbAllBU.isSelected() && cmbBusinessUnit.getCmbModel().getDataArray() != null 
				&& cmbBusinessUnit.getCmbModel().getDataArray().size() > 0){
			Iterator it = cmbBusinessUnit.getCmbModel().getDataArray().iterator();
			while (it.hasNext()){
				boolean found = false;
				while (it.hasNext()) {
					ORDeliverBusinessUnit orBU = (ORDeliverBusinessUnit) it.next();
					if (previousORBusinessUnit != null && orBU.getID() == previousORBusinessUnit.getID()) {
						cmbBusinessUnit.setSelectedItem(orBU);
						found = true;
						break;
					}
				}
				if (!found) {
					// setSelected on the checkbox fires no ActionEvent, so the filter reset in its
					// listener does not run here; the processing filter was already set above.
					cbAllBU.setSelected(true);
					cmbBusinessUnit.setSelectedNullItem();
					cmbBusinessUnit.setEnabled(false);
				}
				else {
					cbAllBU.setSelected(false);
				}
				break;
			}
		}

		if (hasInternalCalc) {
			sfCustomer.setFilterForORDeliveryBU(cmbBusinessUnitInternal.getSelectedItem() != null ? 
					((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : ABSSettings.getCurrentBusinessUnit().getID());
			sfCustomerCustomersTab.setFilterForORDeliveryBU(cmbBusinessUnitInternal.getSelectedItem() != null ? 
					((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID() : ABSSettings.getCurrentBusinessUnit().getID());
			// The new internal unit ID goes to the details table and to this panel's internalBuID;
			// with no selection only the details table gets -1.
			if(cmbBusinessUnitInternal.getSelectedItem() != null){
				customerDetailsTable.setInternalBuID(
						((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID());
				setInternalBuID(((BusinessUnit)cmbBusinessUnitInternal.getSelectedItem()).getID());
			} else{
				customerDetailsTable.setInternalBuID(-1);
			}
		}
		else {
			sfCustomer.setFilterForORDeliveryBU(ABSSettings.getCurrentBusinessUnit().getID());
			sfCustomerCustomersTab.setFilterForORDeliveryBU(ABSSettings.getCurrentBusinessUnit().getID());
		}
	}

	/**
	 * Applies the Labels tab select checkbox: enables the search field and resets it to customer
	 * number, sets the operator to index 2 for customer searches or 1 otherwise, and enables the
	 * inputs only while checked. Turning it off clears every search input.
	 */
	private void actionCbSelect() {
		cmbSearchField.setEnabled(cbSelect.isSelected());
		if (cbSelect.isSelected()) {
			cmbSearchField.setSelectedIndex(0);
		}
		cmbSearchOptionStr.setEnabled(cbSelect.isSelected() && ! isCustomerSearch());
		if (cbSelect.isSelected()) {
			cmbSearchOptionStr.setSelectedIndex(0);
		}
		// Index 2 is "equal to" and index 1 is "contains". A customer search on this tab gets
		// "equal to".
		if (isCustomerSearch()) {
			cmbSearchOptionStr.setSelectedIndex(2);
		}
		else {
			cmbSearchOptionStr.setSelectedIndex(1);
			// The operator combo's setEnabled override still ANDs with cbSelect, so this leaves it
			// disabled while searching is off.
			cmbSearchOptionStr.setEnabled(true);
		}
		txtSearchValue.setEnabled(cbSelect.isSelected());
		sfCustomer.setEnabled(cbSelect.isSelected());
		// Delivery point controls follow the same rule as in the customer field's listener.
		cmbDeliveryPoint.setEnabled(cbSelect.isSelected() && isCustomerSearch()
				&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPoints.isSelected());
		cbAllDeliveryPoints.setEnabled(cbSelect.isSelected() && isCustomerSearch()
				&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0);

		if (!cbSelect.isSelected()) {
			cmbSearchField.setSelectedNullItem();
			cmbSearchOptionStr.setSelectedNullItem();
			sfCustomer.setText(null);
			txtSearchValue.setText(null);
			cmbDeliveryPoint.setSelectedNullItem();
		}
	}

	/**
	 * Customers tab counterpart of actionCbSelect, taking the same steps in the same order on that
	 * tab's controls.
	 */
	private void actionCbSelectCustomersTab() {
		cmbSearchFieldCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		if (cbSelectCustomersTab.isSelected()) {
			cmbSearchFieldCustomersTab.setSelectedIndex(0);
		}

		// Enabling follows this tab's checkbox and search type.
		cmbSearchOptionStrCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && !isCustomerSearchOnCustomersTab());
		if (cbSelectCustomersTab.isSelected()) {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(0);
		}
		if (isCustomerSearchOnCustomersTab()) {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(2);
		}
		else {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(1);
			cmbSearchOptionStrCustomersTab.setEnabled(true);
		}
		txtSearchValueCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());

		sfCustomerCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		cmbDeliveryPointCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPointsCustomersTab.isSelected());
		cbAllDeliveryPointsCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0);
		
			if (!cbSelectCustomersTab.isSelected()) {
				cmbSearchFieldCustomersTab.setSelectedNullItem();
				cmbSearchOptionStrCustomersTab.setSelectedNullItem();
				sfCustomerCustomersTab.setText(null);
				txtSearchValueCustomersTab.setText(null);
				cmbDeliveryPointCustomersTab.setSelectedNullItem();
			}
	}

	/**
	 * Called on search-field changes. It recomputes the delivery point controls, shows the
	 * customer field for customer and master-account searches and the text field otherwise, then
	 * locks the operator to index 2 (value 1, lblEqualTo) for customer searches or resets it to
	 * index 0 (value 11, lblBeginsWith) and unlocks it.
	 */
	private void actionCmbSearchField() {
		cmbDeliveryPoint.setEnabled(cbSelect.isSelected() && isCustomerSearch()
				&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPoints.isSelected());
		if (!cmbDeliveryPoint.isEnabled()) {
			cmbDeliveryPoint.refresh(-1);
		}
		else if (sfCustomer.getSelectedCustomer() != null) {
			cmbDeliveryPoint.refresh(sfCustomer.getSelectedCustomer().getID());
		}
		cbAllDeliveryPoints.setEnabled(cbSelect.isSelected() && isCustomerSearch()
				&&	sfCustomer.getSelectedCustomer() != null && sfCustomer.getSelectedCustomer().getID() > 0);

		sfCustomer.setVisible(isCustomerSearch());
		txtSearchValue.setVisible(!isCustomerSearch());
		if (isCustomerSearch()) {
			cmbSearchOptionStr.setSelectedIndex(2);
			cmbSearchOptionStr.setEditable(false);
			cmbSearchOptionStr.setEnabled(false);
		}
		else {
			cmbSearchOptionStr.setSelectedIndex(0);
			cmbSearchOptionStr.setEditable(true);
			cmbSearchOptionStr.setEnabled(true);
		}
	}			

	/**
	 * Customers tab counterpart of actionCmbSearchField.
	 */
	private void actionCmbSearchFieldCustomersTab() {
		cmbDeliveryPointCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPointsCustomersTab.isSelected());
		if (!cmbDeliveryPointCustomersTab.isEnabled()) {
			cmbDeliveryPointCustomersTab.refresh(-1);
		}
		else if (sfCustomerCustomersTab.getSelectedCustomer() != null) {
			cmbDeliveryPointCustomersTab.refresh(sfCustomerCustomersTab.getSelectedCustomer().getID());
		}
		cbAllDeliveryPointsCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0);

		sfCustomerCustomersTab.setVisible(isCustomerSearchOnCustomersTab());
		txtSearchValueCustomersTab.setVisible(!isCustomerSearchOnCustomersTab());
		if (isCustomerSearchOnCustomersTab()) {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(2);
			cmbSearchOptionStrCustomersTab.setEditable(false);
			cmbSearchOptionStrCustomersTab.setEnabled(false);
		}
		else {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(0);
			cmbSearchOptionStrCustomersTab.setEditable(true);
			cmbSearchOptionStrCustomersTab.setEnabled(true);
		}
	}			

	/**
	 * Runs on each operator change on the Customers tab; it reapplies the enabling rules, forces
	 * index 2 for customer searches and clears the inputs when searching is off.
	 */
	private void actionCmbSearchOptionStrCustomersTab() {
		cmbSearchFieldCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		cmbSearchOptionStrCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && ! isCustomerSearchOnCustomersTab());
		if (isCustomerSearchOnCustomersTab()) {
			cmbSearchOptionStrCustomersTab.setSelectedIndex(2);
		}
		txtSearchValueCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		sfCustomerCustomersTab.setEnabled(cbSelectCustomersTab.isSelected());
		cmbDeliveryPointCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0 && ! cbAllDeliveryPointsCustomersTab.isSelected());
		if (!cmbDeliveryPointCustomersTab.isEnabled()) {
			cmbDeliveryPointCustomersTab.refresh(-1);
		}
		else if (sfCustomerCustomersTab.getSelectedCustomer() != null) {
			cmbDeliveryPointCustomersTab.refresh(sfCustomerCustomersTab.getSelectedCustomer().getID());
		}
		cbAllDeliveryPointsCustomersTab.setEnabled(cbSelectCustomersTab.isSelected() && isCustomerSearchOnCustomersTab()
				&&	sfCustomerCustomersTab.getSelectedCustomer() != null && sfCustomerCustomersTab.getSelectedCustomer().getID() > 0);

		if (!cbSelectCustomersTab.isSelected()) {
			cmbSearchFieldCustomersTab.setSelectedNullItem();
			cmbSearchOptionStrCustomersTab.setSelectedNullItem();
			sfCustomerCustomersTab.setText(null);
			txtSearchValueCustomersTab.setText(null);
			cmbDeliveryPointCustomersTab.setSelectedNullItem();
		}
	}

	/**
	 * Search-field options in index order customer number, master account, chain code;
	 * loadSelections and actionCbSelect rely on this order when they set indexes.
	 */
	public class SearchFieldComboModel extends ABSRBBtnGroupModel {

		public SearchFieldComboModel() {
			if (res == null) {
				res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
			}
			int noOfOptions = 3;
			optionValues = new int[noOfOptions];
			optionText = new String[noOfOptions];
			int idx = 0;

			optionValues[idx] = SEARCH_CUSTOMER_NUMBER;
			optionText[idx] = res.getString("sfCustNumber");
			idx++;

			optionValues[idx] = SEARCH_MASTERACC_NUMBER;
			optionText[idx] = res.getString("sfMasterAccountNumber");
			idx++;

			optionValues[idx] = SEARCH_CHAIN_CODE;
			optionText[idx] = res.getString("sfChainCode");
			idx++;
		}

		public JABSOptionsComboBox createComboBox() {
			// The returned combo ignores the setEnabled argument and follows cbSelect, so callers
			// can neither enable it while searching is off nor disable it while on.
			return new ABSRBBtnGroupModel.MyComboBox(this, new ABSRBBtnGroupModel.MyTableModel(this)) {
				public void setEnabled(boolean b) {
					super.setEnabled(cbSelect.isSelected());
				}
			};
		}
	}

	/**
	 * Same options as SearchFieldComboModel, but its combo follows cbSelectCustomersTab.
	 */
	public class SearchFieldComboCustomersTabModel extends ABSRBBtnGroupModel {

		public SearchFieldComboCustomersTabModel() {
			if (res == null) {
				res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
			}
			int noOfOptions = 3;
			optionValues = new int[noOfOptions];
			optionText = new String[noOfOptions];
			int idx = 0;

			optionValues[idx] = SEARCH_CUSTOMER_NUMBER;
			optionText[idx] = res.getString("sfCustNumber");
			idx++;

			optionValues[idx] = SEARCH_MASTERACC_NUMBER;
			optionText[idx] = res.getString("sfMasterAccountNumber");
			idx++;

			optionValues[idx] = SEARCH_CHAIN_CODE;
			optionText[idx] = res.getString("sfChainCode");
			idx++;
		}

		public JABSOptionsComboBox createComboBox() {
			return new ABSRBBtnGroupModel.MyComboBox(this, new ABSRBBtnGroupModel.MyTableModel(this)) {
				public void setEnabled(boolean b) {
					super.setEnabled(cbSelectCustomersTab.isSelected());
				}
			};
		}
	}

	/**
	 * Operator options: index 0 has value 11 with lblBeginsWith, index 1 value 12 with
	 * lblContains, index 2 value 1 with lblEqualTo; the load actions send the value, not the
	 * index, to the tables.
	 */
	public class SearchOptionComboModel extends ABSRBBtnGroupModel {

		public SearchOptionComboModel() {
			if (res == null) {
				res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
			}
			optionValues = new int[3];
			optionText = new String[3];

			optionValues[0] = 11;
			optionText[0] = res.getString("lblBeginsWith");
			optionValues[1] = 12;
			optionText[1] = res.getString("lblContains");
			optionValues[2] = 1;
			optionText[2] = res.getString("lblEqualTo");
		}

		public JABSOptionsComboBox createComboBox() {
			return new ABSRBBtnGroupModel.MyComboBox(this, new ABSRBBtnGroupModel.MyTableModel(this)) {
				// Enabled only when both the argument and cbSelect are true.
				public void setEnabled(boolean b) {
					super.setEnabled(cbSelect.isSelected() && b);
				}
			};
		}
	}

	/**
	 * Same operators for the Customers tab; its combo also requires cbSelectCustomersTab.
	 */
	public class SearchOptionComboCustomersTabModel extends ABSRBBtnGroupModel {

		public SearchOptionComboCustomersTabModel() {
			if (res == null) {
				res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");
			}
			optionValues = new int[3];
			optionText = new String[3];

			optionValues[0] = 11;
			optionText[0] = res.getString("lblBeginsWith");
			optionValues[1] = 12;
			optionText[1] = res.getString("lblContains");
			optionValues[2] = 1;
			optionText[2] = res.getString("lblEqualTo");
		}

		public JABSOptionsComboBox createComboBox() {
			return new ABSRBBtnGroupModel.MyComboBox(this, new ABSRBBtnGroupModel.MyTableModel(this)) {
				public void setEnabled(boolean b) {
					super.setEnabled(cbSelectCustomersTab.isSelected() && b);
				}
			};
		}
	}
	
	/**
	 * Date-type options: 1 production date, 2 delivery date. Unlike the search models it reads res
	 * without a null check, so it must be built after res is loaded, as initialize does.
	 */
	private class FromDateRBBtnGroup extends ABSRBBtnGroupModel {

		public FromDateRBBtnGroup() {
			optionValues = new int[2];
			optionText = new String[2];

			optionValues[0] = 1;
			optionText[0] = res.getString("rbProductionDate");

			optionValues[1] = 2;
			optionText[1] = res.getString("rbDeliveryDate");
		}

	}

	/**
	 * Sterile filter options 1 all, 2 sterile only, 3 non-sterile only, shared by the Labels and
	 * Packs tabs; it also needs res loaded first.
	 */
	private class ScanRBBtnGroup extends ABSRBBtnGroupModel {

		ScanRBBtnGroup() {
			optionValues = new int[3];
			optionText = new String[3];

			optionValues[0] = 1;
			optionText[0] = res.getString("rbAll");

			optionValues[1] = 2;
			optionText[1] = res.getString("rbSterileOnly");

			optionValues[2] = 3;
			optionText[2] = res.getString("rbNonSterileOnly");

		}

	}

}
