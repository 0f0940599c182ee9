/*
 * Shows a dialog that approves one or more purchase orders, checking either a stock room password
 * or an employee pincode depending on the integer setting POAPPROVALRULE. setPurchaseOrderHeader
 * condenses the list into one supplier, amount and currency display. initializeMainPanel lays out
 * both groups of fields and then shows only the group that matches the rule. actionOk checks the
 * entry and approves each order through the garment manager. The parent purchasing or requisition
 * form is called back to print each approved order, and to re-enable its controls after approval,
 * failure or cancel.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseOrderApproval;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.plant.PlantCompany;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.plant.PlantCompanyComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * 
 * Class to approve purchase orders, either through stockroom password
 * verification or through employee pincode authorization, depending on the
 * POAPPROVALRULE setting.
 * 
 * This class get as parameter an arraylist containing the purchase order headers
 * to be approved.<br>
 * Tasks to accomplish:
 * <ul>
 * <li>1. Initialize Parameters</li>
 * <ul>
 * <li>In this moment the fields necessary to approve purchase orders are
 * loaded</li>
 * </ul>
 * <li>2. Required Fields</li>
 * <ul>
 * <li>User should inform the correct passord to approve the purchase order or
 * a bad password alert will be fired.</li>
 * </ul>
 * </ul>
 * 
 * @see JPurchasing
 * @see JPurchaseRequisition
 */
public class ApproveOrderHeaderForm extends ABSSelectionDialog {
	
	// GUI VARIABLES
	ABSResourceBundle res;
	/**
	 * Field widgets are created in initialize and initializeForAuthRules. They must exist before
	 * setPurchaseOrderHeader or jbInit writes to them.
	 */
	private JLabel lblSupplier;
	private JABSRedisplayField txtSupplier;
	private JLabel lblAmount;
	private JABSRealRedisplayField txtAmount;
	private JABSRedisplayField txtCurrencyCode;
	private JABSFaddingLabel lblEnterPassword;
	private JLabel lblPassword;
	private JABSPasswordField txtPassword;
	private JLabel lblPlantCompany;
	private PlantCompanyComboBox cmbPlantCompany;
	
	/**
	 * Fields for the pincode rule (setting value 1): the order priority, its category and the
	 * authorising employee.
	 */
	private JLabel lblPOPriority;
	private JABSRedisplayField txtPOPriority;
	private JLabel lblPriorityCategory;
	private JABSRedisplayField txtPriorityCategory;
	private JABSFaddingLabel titleAuthorization;
	private JLabel lblEmployeeNumber;
	private JABSTextField txtEmployeeNumber;
	private JABSRedisplayField txtEmployeeName;
	private JLabel lblEnterPincode;
	private JABSPasswordField txtPincode;
	
	
	// Purchase Order Header
	private PurchaseOrderHeader purchaseOrderHeader;
	/**
	 * Holds the result of the most recent lookup in updateEmployeeName. Under the pincode rule,
	 * actionOk reads its pincode, ID and function from here.
	 */
	private Employee employee;
	/**
	 * Raw list of PurchaseOrderHeader objects. Its first element is also kept in
	 * purchaseOrderHeader for display, the stock room password and the employee lookup.
	 */
	ArrayList purchaseOrderHeaderList;
	
	// Parent form and approval rule setting
	private JABSPresentationObject parentPresObj;
	/**
	 * 0 selects stock room password approval. In actionOk any other value selects pincode
	 * approval, but only 1 makes the pincode fields visible. It stays 0 until
	 * setComponentVisibleForAuthRules loads it.
	 */
	int settingPOApprovalRule;
	private long plantID;
	
	/**
	 * Constructs the approval window without purchase orders
	 * 
	 * @param f
	 *          is the <code>frame</code>called for this form
	 * 
	 */
	public ApproveOrderHeaderForm(Frame f) throws Exception {
		// With a null list, setPurchaseOrderHeader returns at once, leaving purchaseOrderHeader
		// null and the display fields empty.
		this(f, null, null);
	}
	
	
	/**
	 * Constructs a <code>ApproveOrderHeaderForm</code>
	 * 
	 * @param f
	 *          is the <code>frame</code>called for this form
	 * @param parentPresObj
	 *          is a JPurchasing or JPurchaseRequisition - used to print the
	 *          approved orders and to re-enable its controls
	 * @param purchaseOrderHeaderList
	 *          is the list of purchase order headers to approve
	 */
	public ApproveOrderHeaderForm(Frame f, JABSPresentationObject parentPresObj,
			ArrayList purchaseOrderHeaderList) throws Exception {
		super(f);
		this.setTitle(res.getString("titleApproveOrder"));
		setPurchaseOrderHeader(purchaseOrderHeaderList);
		this.parentPresObj = parentPresObj;
		// Closing the window only hides it, so the dialog object and its field values survive.
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
	}
	
	/**
	 * Initialize the components and the layout of the main panel
	 */
	public void initializeMainPanel() throws Exception {
		// Widgets are created first, then placed row by row, and only then hidden or shown. The
		// visibility step needs every widget of both rules to exist already.
		initialize();
		initializeForAuthRules();
		int line = jbInit();
		// The pincode rows continue from the first free row that jbInit returns, so both groups
		// share one grid.
		line = jbInitForAuthRules(line);
		setComponentVisibleForAuthRules();
	}
	
	public void initialize() {
		res = ABSResourceBundle.getBundle("Purchasing_Res");
		lblSupplier = new JLabel();
		lblSupplier.setText(res.getString("lblSupplier"));
		txtSupplier = new JABSRedisplayField();
		txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblAmount = new JLabel();
		lblAmount.setText(res.getString("lblOrderAmount"));
		// Up to 10 digits with 2 decimals by default. setPurchaseOrderHeader may change the
		// decimals to the currency's invoice setting.
		txtAmount = new JABSRealRedisplayField(10, 2);
		txtAmount.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtAmount.setEnabled(false);
		
		txtCurrencyCode = new JABSRedisplayField();
		txtCurrencyCode.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		
		// plant company
		lblPlantCompany = new JLabel();
		lblPlantCompany.setText(res.getString("lblPlantCompany"));
		cmbPlantCompany = new PlantCompanyComboBox();
		cmbPlantCompany.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblPlantCompany.setLabelFor(cmbPlantCompany);
		
		lblEnterPassword = new JABSFaddingLabel();
		lblEnterPassword.setText(res.getString("titleEnterPassword"));
		
		lblPassword = new JLabel();
		lblPassword.setText(res.getString("lblPassword_Text"));
		txtPassword = new JABSPasswordField();
		txtPassword.setNoOfChars(20);
		txtPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblPassword.setLabelFor(txtPassword);
		// Pressing Enter in the password field clicks the OK button, which runs the same path as a
		// mouse click.
		txtPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// pressing enter in the password field confirms the dialog
				btnOk.doClick();
			}
		});
	}
	
	public void initializeForAuthRules() {
		res = ABSResourceBundle.getBundle("Purchasing_Res");
		lblPOPriority = new JLabel();
		lblPOPriority.setText(res.getString("lblPOPriority"));
		txtPOPriority = new JABSRedisplayField();
		txtPOPriority.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblPriorityCategory = new JLabel();
		lblPriorityCategory.setText(res.getString("lblPriorityCategory"));
		txtPriorityCategory = new JABSRedisplayField();
		txtPriorityCategory.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		titleAuthorization = new JABSFaddingLabel();
		titleAuthorization.setText(res.getString("titleAuthorization"));
		
		lblEmployeeNumber = new JLabel();
		lblEmployeeNumber.setText(res.getString("lblEmployeeNumber"));
		txtEmployeeNumber = new JABSTextField();
		txtEmployeeNumber.setMargin(new Insets(0, 3, 0, 0));
		txtEmployeeNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// The employee is looked up both on Enter and on focus loss. Pressing Enter and then
		// tabbing away runs the lookup twice.
		txtEmployeeNumber.addActionListener(av -> {
                    updateEmployeeName();
                });
                
		txtEmployeeNumber.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent arg0) {
				// if employee number focus was lost - get employee info
				updateEmployeeName();
			}
			
			public void focusGained(FocusEvent arg0) {
			}
		});
		
		txtEmployeeName = new JABSRedisplayField();
		txtEmployeeName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		lblEnterPincode = new JLabel();
		lblEnterPincode.setText(res.getString("lblEnterPincode"));
		
		txtPincode = new JABSPasswordField();
		
		txtPincode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
	}
	
	public int jbInit() {
		// line is the grid row counter. Each post-increment moves to the next row once a row's
		// last component is placed.
		int line = 1;
		// define main panel as a grid bag
		mainPanel = new ABSGridBagPanel();
		
		// Supplier
		mainPanel.addComponent(lblSupplier, line, 1);
		mainPanel.addFilledComponent(txtSupplier, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		
		// Currency
		mainPanel.addComponent(lblAmount, line, 1, 1, 1);
		mainPanel.addComponent(txtAmount, line, 2, 1, 1);
		mainPanel.addFilledComponent(txtCurrencyCode, line++, 3, 1, 1,
				GridBagConstraints.HORIZONTAL);
		// The plant company row is added only when the combo has entries. actionOk uses the same
		// size test to decide whether a selection is required.
		if (cmbPlantCompany.getModel().getSize() > 0) {
			mainPanel.addComponent(lblPlantCompany, line, 1, 1, 1);
			mainPanel.addFilledComponent(cmbPlantCompany, line++, 2, 2, 1,
					GridBagConstraints.HORIZONTAL);
		}
		
		// password
		mainPanel.addFilledComponent(lblEnterPassword, line++, 1, 3, 1,
				GridBagConstraints.HORIZONTAL);
		
		mainPanel.addComponent(lblPassword, line, 1, 1, 1);
		mainPanel.addFilledComponent(txtPassword, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		// Returns the next free row, for example 6 when the plant company row is present: supplier
		// 1, amount 2, company 3, title 4, password 5.
		return line;
	}
	
	public int jbInitForAuthRules(int line) {
		mainPanel.addComponent(lblPOPriority, line, 1, 1, 1);
		mainPanel.addFilledComponent(txtPOPriority, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		mainPanel.addComponent(lblPriorityCategory, line, 1, 1, 1);
		mainPanel.addFilledComponent(txtPriorityCategory, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		mainPanel.addFilledComponent(titleAuthorization, line++, 1, 3, 1,
				GridBagConstraints.HORIZONTAL);
		mainPanel.addComponent(lblEmployeeNumber, line, 1, 1, 1);
		mainPanel.addFilledComponent(txtEmployeeNumber, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		mainPanel.addFilledComponent(txtEmployeeName, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		mainPanel.addComponent(lblEnterPincode, line, 1, 1, 1);
		mainPanel.addFilledComponent(txtPincode, line++, 2, 2, 1,
				GridBagConstraints.HORIZONTAL);
		return line;
	}
	
	public void setComponentVisibleForAuthRules() {
		try {
			// If reading the setting fails, the exception is only reported and the rule keeps its
			// previous value, 0 on first use, so password mode is shown.
			settingPOApprovalRule = ProxyAppServer.getInstance().getIntegerSettingValue(
					"POAPPROVALRULE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// Exactly one group is visible for 0 or 1. Any other value hides both groups.
		lblEnterPassword.setVisible(settingPOApprovalRule == 0);
		lblPassword.setVisible(settingPOApprovalRule == 0);
		txtPassword.setVisible(settingPOApprovalRule == 0);
		
		lblPOPriority.setVisible(settingPOApprovalRule == 1);
		txtPOPriority.setVisible(settingPOApprovalRule == 1);
		lblPriorityCategory.setVisible(settingPOApprovalRule == 1);
		txtPriorityCategory.setVisible(settingPOApprovalRule == 1);
		titleAuthorization.setVisible(settingPOApprovalRule == 1);
		lblEmployeeNumber.setVisible(settingPOApprovalRule == 1);
		txtEmployeeNumber.setVisible(settingPOApprovalRule == 1);
		txtEmployeeName.setVisible(settingPOApprovalRule == 1);
		lblEnterPincode.setVisible(settingPOApprovalRule == 1);
		txtPincode.setVisible(settingPOApprovalRule == 1);
		
	}
	
	/**
	 * Set the purchase order arraylist to approve. It can be 1 or many purchase
	 * orders
	 * 
	 * @param purchaseOrderHeaderList
	 */
	public void setPurchaseOrderHeader(ArrayList purchaseOrderHeaderList) {
		this.purchaseOrderHeaderList = purchaseOrderHeaderList;
		// A null list leaves the previous purchaseOrderHeader in place and changes no display
		// field.
		if (purchaseOrderHeaderList == null) {
			return;
		}
		Iterator iter = purchaseOrderHeaderList.iterator();
		// Takes the first order as the reference. An empty list would make next() throw
		// NoSuchElementException.
		purchaseOrderHeader = (PurchaseOrderHeader) iter.next();
		double amount = purchaseOrderHeader.getOrderAmount();
		boolean diffCurrency = false;
		boolean diffSupplier = false;
		while (iter.hasNext()) {
			PurchaseOrderHeader poh = (PurchaseOrderHeader) iter.next();
			// Supplier names are compared case-insensitively with the first order. At the first
			// mismatch the field gets the generic txtSupplier_Text and no further suppliers are
			// compared.
			if (!diffSupplier) {
				if (purchaseOrderHeader.getSupplier().getName().compareToIgnoreCase(
						poh.getSupplier().getName()) != 0) {
					txtSupplier.setText(res.getString("txtSupplier_Text"));
					diffSupplier = true;
				} else {
					diffSupplier = false;
				}
			}
			// Sums amounts while every currency code matches the first order's. Example: 100 USD,
			// 50 USD, 20 EUR gives 150 and then resets to 0 at the EUR order; later orders are not
			// checked once diffCurrency is set.
			if (!diffCurrency) {
				if (purchaseOrderHeader.getCurrency().getCode()
						.compareToIgnoreCase(poh.getCurrency().getCode()) == 0) {
					amount += poh.getOrderAmount();
					diffCurrency = false;
				} else {
					amount = 0;
					diffCurrency = true;
				}
			}
		}
		if (purchaseOrderHeader.getSupplier() != null) {
			if (!diffSupplier) {
				txtSupplier.setText(String.valueOf(purchaseOrderHeader.getSupplier()
						.getSupplierNumber()), purchaseOrderHeader.getSupplier().getName());
			}
			// Decimals follow the first order's currency only when a total will be shown. Without
			// a supplier they reset to 2.
			if (amount != 0.0) {
				txtAmount.setFractionDigits(purchaseOrderHeader.getCurrency()
						.getInvoiceAmountDecimals());
			}
		} else {
			txtSupplier.setText("");
			txtAmount.setFractionDigits(2);
		}
		// A total of exactly 0, whether mixed currencies or a real zero sum, blanks the amount and
		// leaves the currency code unchanged.
		if (amount != 0) {
			txtAmount.setValue(amount);
			txtCurrencyCode.setText(purchaseOrderHeader.getCurrency().getCode());
		} else
			txtAmount.setText("");
		
		// Priority and employee defaults are filled only if the rule was already loaded as 1 when
		// this method runs. The priority description falls back to empty when none exists for the
		// current language.
		if (settingPOApprovalRule == 1){
			txtPOPriority.setText(purchaseOrderHeader.getOrderPriority().getCode(),purchaseOrderHeader.getOrderPriority().getDescription(ABSSettings.getCurrentLanguage())!=null?purchaseOrderHeader.getOrderPriority().getDescription(ABSSettings.getCurrentLanguage()).getDescription():"");
			txtPriorityCategory.setText(getCategoryDescription(purchaseOrderHeader.getOrderPriority().getPurchaseCategory()));
			Employee defaultEmployee = null;
			try {
				// Pre-fills the employee number of the logged-in system user. The name is filled
				// only when updateEmployeeName later runs on Enter or focus loss.
				defaultEmployee = ProxyAppServer.getInstance().getPlantMgr().getEmployeeForSystemUser(ProxyAppServer.getInstance().getCurrentSysUserID());
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);
			}
			if (defaultEmployee!=null)
				txtEmployeeNumber.setText(String.valueOf(defaultEmployee.getEmployeeNumber()));
		}
			
	}
	
	/**
	 * Approves the purchase orders after the password or pincode has been
	 * verified, then prints them through the parent form
	 */
	public boolean actionOk() {
		// Kept as the authorisation if the server lookup below throws, since the catch only
		// reports the exception.
		EmployeeFunctionAuth employeeFunctionAuth = new EmployeeFunctionAuth();
		// A missing company selection blocks approval only when the combo offers companies. With
		// an empty combo the orders get a null plant company.
		if ((cmbPlantCompany.getSelectedItem() == null)
				&& (cmbPlantCompany.getModel().getSize() > 0)) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoComp"));
			return false;
		}
		if (settingPOApprovalRule == 0) {
			// The password comes from the first order's stock room only, and is checked once for
			// the whole list.
			String stockRoomPasword = purchaseOrderHeader.getStockRoom()
					.getPasswordApprovePo();
			// Without a stock room password only an empty entry is accepted. With one, the entry
			// must match exactly and case-sensitively.
			boolean acceptPassword = true;
			if (stockRoomPasword == null)
				if ((txtPassword.getText() != null)
						&& (!"".equals(txtPassword.getText())))
					acceptPassword = false;
			if (acceptPassword && stockRoomPasword != null)
				if ((txtPassword.getText() == null)
						|| (!stockRoomPasword.equals(txtPassword.getText())))
					acceptPassword = false;
			if (!acceptPassword) {
				JOptionPane.showMessageDialog(this, res.getString("msgWrongPass"));
				return false;
			}
		} else {
			// The same accept rules apply to the pincode of the employee found by
			// updateEmployeeName: null requires an empty entry, and a value requires an exact
			// match.
			String employeePincode = employee.getPoApprovalPincode();
			boolean acceptPincode = true;
			if (employeePincode == null){
				if ((txtPincode.getText() != null)
						&& (!"".equals(txtPincode.getText())))
					acceptPincode = false;
			}
			if (acceptPincode && employeePincode != null){
				if ((txtPincode.getText() == null)
						|| (!employeePincode.equals(txtPincode.getText())))
					acceptPincode = false;
			}
			if (!acceptPincode) {
				JOptionPane.showMessageDialog(this, res.getString("msgWrongPincode"));
				return false;
			}
			
			try {
				employeeFunctionAuth = ProxyAppServer.getInstance().getGarmentMgr().getAuthPerEmplOrderType(employee.getID(), 1);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);
			}
			// An authorisation level of 0 blocks approval for all orders. A null result from the
			// server lets the check pass.
			if ((employeeFunctionAuth!=null)&&(employeeFunctionAuth.getAuthorizationLevel()==0)){
				JOptionPane.showMessageDialog(this, res.getString("msgPOAuthNotAllowed"));
				return false;
			}
		}

		// Orders are approved one by one. Any exception shows a dialog and returns false, which
		// stops the remaining orders while those already processed stay approved.
		Iterator iter = purchaseOrderHeaderList.iterator();
		boolean showedMessage = false;
		while (iter.hasNext()) {
			boolean approved = true;
			boolean printMessage = false;
			try {
				PurchaseOrderHeader purchaseOrderHeader = (PurchaseOrderHeader) iter
						.next();
				// Every order in the list receives the same combo selection, which may be null.
				purchaseOrderHeader.setPlantCompany((PlantCompany)cmbPlantCompany.getSelectedItem());
				if (settingPOApprovalRule == 0){
					ProxyAppServer.getInstance().getGarmentMgr().approvePurchaseOrder(
							purchaseOrderHeader);
				} else{
					// The returned message decides the outcome. Non-empty marks the order
					// unapproved and shows it. Empty records a PurchaseOrderApproval. Null records
					// nothing but still counts as approved.
					String errorMessage = ProxyAppServer.getInstance().getGarmentMgr().approvePurchaseOrder(
							purchaseOrderHeader, employee, employeeFunctionAuth);
					if ((errorMessage != null)&&(!"".equals(errorMessage))){
						approved = false;
						JOptionPane.showMessageDialog(this, errorMessage, res.getString("msgError"),JOptionPane.ERROR_MESSAGE);
					}
					if ((errorMessage != null)&&("".equals(errorMessage))){
						PurchaseOrderApproval purchaseOrderApproval = new PurchaseOrderApproval();
						// The approval refers to the order through a new header built from the ID
						// alone. It is stamped with the current time, the employee, the employee's
						// function and the logged-in system user.
						purchaseOrderApproval.setPurchaseOrderHeader(new PurchaseOrderHeader(purchaseOrderHeader.getID()));
						purchaseOrderApproval.setApprovalTimestamp(new Date(System.currentTimeMillis()));
						purchaseOrderApproval.setEmployeeID(employee.getID());
						purchaseOrderApproval.setEmployeeFunctionID(employee.getEmployeeFunction().getID());
						purchaseOrderApproval.setApprovalUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
						long poaID = ProxyAppServer.getInstance().getProductMgr().genericCreate(purchaseOrderApproval);
						purchaseOrderApproval.setID(poaID);					
					}
				}
				if (approved){
					// The confirmation dialog appears only for the first approved order. Later
					// orders pass printMessage true to the parent's print action instead.
					if (!showedMessage) {
						JOptionPane.showMessageDialog(this, res
								.getString("msgApprovedOrder"));
						showedMessage = true;
					} else {
						printMessage = true;
					}
					if (parentPresObj instanceof JPurchasing) {
						((JPurchasing) parentPresObj).actionPrintPurchaseOrder(
								purchaseOrderHeader, printMessage);
						((JPurchasing) parentPresObj).processFinished();
					}
					
					if (parentPresObj instanceof JPurchaseRequisition) {
						((JPurchaseRequisition) parentPresObj).actionPrintPurchaseOrder(
								purchaseOrderHeader, printMessage);
						((JPurchaseRequisition) parentPresObj).processFinished();
					}
				}
			} catch (NoDataFoundException ndf) {
				// No data Found - Show Error and release fields
				ExceptionHandler.handleWithDialog(ndf, res
						.getString("msgErrorApproveAmt")
						+ "\n" + res.getString("msgRecordDeleted"));
				// A deleted order aborts the batch. The finally block still re-enables the
				// parent's controls.
				return false;
			} catch (RecordChangedException rce) {
				// The dialog names the system user and timestamp from the RecordChangedException's
				// update info.
				ExceptionHandler.handleWithDialog(rce, res
						.getString("msgErrorApproveAmt")
						+ "\n"
						+ res.getString("msgRecord_changed_by")
						+ " "
						+ ProxyAppServer.getInstance().getSysUserName(
								rce.getPOUpdateInfo().getSystemUserID())
						+ " "
						+ res.getString("at")
						+ " "
						+ rce.getPOUpdateInfo().getTimestamp());
				return false;
			} catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, res
						.getString("msgErrorApproveAmt"));
				return false;
			} finally {
				// Runs after every order and on every early return, so the parent is re-enabled
				// even when approval fails partway.
				if (parentPresObj instanceof JPurchasing) {
					((JPurchasing) parentPresObj).enableControlsWhenReturnToForm();
				} else if (parentPresObj instanceof JPurchaseRequisition) {
					((JPurchaseRequisition) parentPresObj).enableDisableControls(true);
					
				}
			}
		}
		return true;
	}
	
	/**
	 * It is used to re-enable the parent form when the orders are not
	 * approved
	 */
	@Override
	public void actionCancel() {
		// Cancelling re-enables the parent form the same way as the finally block in actionOk,
		// before the base class handles the cancel.
		if (parentPresObj instanceof JPurchasing) {
			((JPurchasing) parentPresObj).enableControlsWhenReturnToForm();
		} else if (parentPresObj instanceof JPurchaseRequisition) {
			((JPurchaseRequisition) parentPresObj).enableDisableControls(true);
		}
		super.actionCancel();
	}
	
	private void doGenerate() throws Exception {
	}

	private void updateEmployeeName(){
		try {
			// Looks up the employee by number within the business unit that manages the first
			// order's stock room. The result replaces the employee field, even when it is null.
			employee = ProxyAppServer.getInstance().getStockRoomMgr()
			.getEmployeeForNumberAndPlantOfBU(
					Long.parseLong(txtEmployeeNumber.getText()),
					purchaseOrderHeader.getStockRoom().getManagedByBU().getID(),true);
			// if employee was not found, show an error message.

			if (employee == null) {
				// On a failed lookup both the name and the entered number are cleared, so the user
				// must enter the number again.
				txtEmployeeName.setText("");
				JOptionPane.showMessageDialog(ApproveOrderHeaderForm.this,
						res.getString("msgEmployeeNotFound"), res
								.getString("msgError"),JOptionPane.ERROR_MESSAGE);
				// reset employee code
				txtEmployeeNumber.setText("");
			} else {
				txtEmployeeName.setText(employee.getName());
			}
		} catch (ServerArchipelException e1) {
			ExceptionHandler.handle(e1);
		}		
	}
	
	/**
	 * Maps category codes 1 to 5 to texts from the OrderPriority_Res bundle. Any other code
	 * returns null, which is passed straight to the category field.
	 */
	private String getCategoryDescription(int categoryCode){
		ABSResourceBundle res2 = ABSResourceBundle.getBundle("OrderPriority_Res"); 
		switch (categoryCode){
		case 1:
			return res2.getString("categoryAll_text"); 
		case 2:
			return res2.getString("categoryNewContract"); 
		case 3:
			return res2.getString("categoryRenewal"); 
		case 4:
			return res2.getString("categoryReplacement"); 
		case 5:
			return res2.getString("categoryIncreaseStockLevel"); 
		default:
			return null;
		}
	}

}
