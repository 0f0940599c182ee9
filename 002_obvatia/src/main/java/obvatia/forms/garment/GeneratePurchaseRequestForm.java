/*
 * Collects the options for generating a stock room's purchase requests and starts the generation
 * on a worker thread, with a progress window. initializeMainPanel builds and lays out the fields.
 * The check boxes for direct work orders and for a product switch their dependent fields on and
 * off. actionOk checks the input, copies every value, opens the progress window and starts the
 * server call. The purchasing screen hears about start and end through this dialog's listener
 * methods; its controls are enabled again on cancel or on failure.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.SupplierComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSTextField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Generates the purchase requests of a stock room (purchasing screen): for the minimum stock
 * and/or for the work orders that wait for goods (of a customer, a range of work order numbers, a
 * reference, needed from a date, of the kinds chosen), optionally for one supplier, one product
 * and a kind of supplier (external or internal), or for the slow movers. The work is done on the
 * server with a progress window; the purchasing screen is told when it is done.
 */
public class GeneratePurchaseRequestForm extends ABSSelectionDialog implements ABSProcessListener {

	/**
	 * Set in initializeMainPanel: the constructor body already reads it, so it must exist before
	 * the body runs.
	 */
	private transient ABSResourceBundle res;

	/**
	 * Built in initializeMainPanel. None of these fields has an initializer, since an initializer
	 * would run after the super constructor and reset the component.
	 */
	private JABSCheckBox cbMinStock;
	private JABSCheckBox cbDirectWO;
	private JABSCustomerSearchField srfCustomer;
	private JABSNumberTextField txtFromWorkOrder;
	private JABSNumberTextField txtToWorkOrder;
	private JABSTextField txtReferenceNumber;
	private JABSDateField dfFromNeededDate;
	private JABSCheckBox cbWearerIndividualWO;
	private JABSCheckBox cbSalesWO;
	private JABSCheckBox cbPoolWO;
	private SupplierComboBox cmbSupplier;
	private JABSCheckBox cbProduct;
	private JABSProductSearchField srfProduct;
	private JABSOptionsComboBox cmbPurchaseType;
	private JABSCheckBox cbSlowMovers;

	private JPurchasing parent;
	private StockRoom stockRoom;
	private JGenerationProgress progressDlg;

	public GeneratePurchaseRequestForm(Frame frame, JPurchasing parent, StockRoom stockRoom) {
		super(frame, false, false, "");
		this.parent = parent;
		this.stockRoom = stockRoom;
		setTitle(res.getString("btnGeneratePurchaseRequests"));
		// Suppliers are loaded for the stock room only when there is one. With none, the combo
		// keeps what createComboBox gave it and actionOk refuses to run.
		if (stockRoom != null) {
			cmbSupplier.refreshForStockRoom(stockRoom.getID());
		}
		pack();
		setLocationRelativeTo(frame);
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("Purchasing_Res");
		cbMinStock = new JABSCheckBox(res.getString("lblBasedOnMinStock"));
		// Minimum stock is the only basis ticked at first. The three kinds of work order also
		// start ticked.
		cbMinStock.setSelected(true);
		cbDirectWO = new JABSCheckBox(res.getString("lblBasedOnDirectWO"));
		cbDirectWO.addActionListener(e -> enableWorkOrderFields());
		srfCustomer = new JABSCustomerSearchField();
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtFromWorkOrder = new JABSNumberTextField(10);
		txtToWorkOrder = new JABSNumberTextField(10);
		txtReferenceNumber = new JABSTextField();
		txtReferenceNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		dfFromNeededDate = new JABSDateField();
		cbWearerIndividualWO = new JABSCheckBox(res.getString("lblWearerIndividualWO"));
		cbWearerIndividualWO.setSelected(true);
		cbSalesWO = new JABSCheckBox(res.getString("lblSalesWO"));
		cbSalesWO.setSelected(true);
		cbPoolWO = new JABSCheckBox(res.getString("lblPoolWO"));
		cbPoolWO.setSelected(true);
		cmbSupplier = SupplierComboBox.createComboBox();
		cmbSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbProduct = new JABSCheckBox(res.getString("colProduct"));
		srfProduct = new JABSProductSearchField();
		srfProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfProduct.setEnabled(false);
		// The product field starts disabled and follows its check box from then on.
		cbProduct.addActionListener(e -> srfProduct.setEnabled(cbProduct.isSelected()));
		cmbPurchaseType = new PurchaseTypeBtnGroup().createComboBox(false);
		cbSlowMovers = new JABSCheckBox(res.getString("lblSlowMovers"));

		// Each row is placed on the current line and the counter then moves on. The product check
		// box sits in column 1 as the label of its own search field.
		int line = 1;
		mainPanel.addFilledComponent(cbMinStock, line++, 1, 2, 1, 2);
		mainPanel.addFilledComponent(cbDirectWO, line++, 1, 2, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("colCustomer")), line, 1);
		mainPanel.addFilledComponent(srfCustomer, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblFromWorkOrder")), line, 1);
		mainPanel.addFilledComponent(txtFromWorkOrder, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblToWorkOrder")), line, 1);
		mainPanel.addFilledComponent(txtToWorkOrder, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblReferenceNumber")), line, 1);
		mainPanel.addFilledComponent(txtReferenceNumber, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblFromNeededDate")), line, 1);
		mainPanel.addFilledComponent(dfFromNeededDate, line++, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbWearerIndividualWO, line++, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbSalesWO, line++, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbPoolWO, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblSupplier")), line, 1);
		mainPanel.addFilledComponent(cmbSupplier, line++, 2, 1, 1, 2);
		mainPanel.addComponent(cbProduct, line, 1);
		mainPanel.addFilledComponent(srfProduct, line++, 2, 1, 1, 2);
		mainPanel.addComponent(new JLabel(res.getString("lblPurchaseType")), line, 1);
		mainPanel.addFilledComponent(cmbPurchaseType, line++, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbSlowMovers, line++, 1, 2, 1, 2);
		// Run once at the end so the work order fields start disabled, matching the unticked
		// direct work order box.
		enableWorkOrderFields();
	}

	/** The fields of the work orders count only for requests based on direct work orders. */
	private void enableWorkOrderFields() {
		boolean directWO = cbDirectWO.isSelected();
		srfCustomer.setEnabled(directWO);
		txtFromWorkOrder.setEnabled(directWO);
		txtToWorkOrder.setEnabled(directWO);
		txtReferenceNumber.setEnabled(directWO);
		dfFromNeededDate.setEnabled(directWO);
		cbWearerIndividualWO.setEnabled(directWO);
		cbSalesWO.setEnabled(directWO);
		cbPoolWO.setEnabled(directWO);
	}

	public boolean actionOk() {
		if (stockRoom == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoStockroom"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// At least one basis must be ticked; any one of the three is enough.
		if (!cbMinStock.isSelected() && !cbDirectWO.isSelected() && !cbSlowMovers.isSelected()) {
			JOptionPane.showMessageDialog(this, res.getString("msgSelectBasis"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Every input is read here, on the event thread, into final locals. The worker thread uses
		// only these copies, so edits made after OK do not change the run.
		final boolean minStock = cbMinStock.isSelected();
		final boolean directWO = cbDirectWO.isSelected();
		Customer customer = directWO ? (Customer) srfCustomer.getPersistentObject() : null;
		final long customerID = customer != null ? customer.getID() : -1;
		// An empty field gives -1, and every work order field counts as -1 or null unless direct
		// work orders are ticked. Example: with direct work orders ticked, from "100" and to left
		// empty, the range is the from field's value and -1.
		final long fromWorkOrderNo = directWO && txtFromWorkOrder.getText().trim().length() > 0 ? txtFromWorkOrder.getValue() : -1;
		final long toWorkOrderNo = directWO && txtToWorkOrder.getText().trim().length() > 0 ? txtToWorkOrder.getValue() : -1;
		final String referenceNumber = directWO && txtReferenceNumber.getText().trim().length() > 0 ? txtReferenceNumber.getText().trim() : null;
		final java.sql.Date fromNeededDate = directWO ? dfFromNeededDate.getSQLDate() : null;
		final Supplier supplier = (Supplier) cmbSupplier.getSelectedItem();
		// A ticked product box with no product chosen gives null, so productCategory falls back to
		// 1.
		final Product product = cbProduct.isSelected() ? srfProduct.getSelectedProduct() : null;
		// 1: all products, 2: one product
		final int productCategory = product != null ? 2 : 1;
		// Read even while disabled. With direct work orders off, these still pass their ticks,
		// which are true unless the user changed them.
		final boolean wearerIndividualWO = cbWearerIndividualWO.isSelected();
		final boolean salesWO = cbSalesWO.isSelected();
		final boolean poolWO = cbPoolWO.isSelected();
		final int purchaseType = cmbPurchaseType.getSelectedOption();
		final boolean slowMovers = cbSlowMovers.isSelected();
		final StockRoom generateFor = stockRoom;

		// The progress window is shown and registered with this dialog as its listener before any
		// work starts.
		progressDlg = new JGenerationProgress(getTitle());
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		progressDlg.addABSProcessListener(this);
		// The callback object is named after this dialog's hash code. It is attached to the
		// progress window before the worker reads it back through getCallbackObject.
		CallbackObject callbackObj = new CallbackObject(hashCode() + "");
		progressDlg.setCallbackObject(callbackObj);
		// The CallbackThread gets the same progress window and callback object that the server
		// call receives.
		new CallbackThread(progressDlg, callbackObj).start();
		new Thread() {
			public void run() {
				try {
					ProxyAppServer.getInstance().getGarmentMgr().generatePurchaseRequests(progressDlg.getCallbackObject(), generateFor,
							minStock, directWO, customerID, fromWorkOrderNo, toWorkOrderNo, referenceNumber, fromNeededDate, supplier, null,
							productCategory, product, wearerIndividualWO, salesWO, poolWO, null, purchaseType, slowMovers);
				} catch (Exception ex) {
					// On failure the progress window is closed, the error is reported and the
					// purchasing screen's controls are enabled again. Success reaches the screen
					// only through processFinished.
					progressDlg.dispose();
					ExceptionHandler.handle(ex);
					if (parent != null) {
						parent.enableControlsWhenReturnToForm();
					}
				}
			}
		}.start();
		// Returns true as soon as the worker has started, not when the requests have been made.
		return true;
	}

	public void actionCancel() {
		// Cancelling also enables the purchasing screen's controls again, since no generation will
		// report back.
		super.actionCancel();
		if (parent != null) {
			parent.enableControlsWhenReturnToForm();
		}
	}

	/**
	 * This dialog is registered as listener on the progress window in actionOk. Both listener
	 * calls are passed on to the purchasing screen when there is one.
	 */
	public void processStarted() {
		if (parent != null) {
			parent.processStarted();
		}
	}

	public void processFinished() {
		if (parent != null) {
			parent.processFinished();
		}
	}

	/** The kind of supplier: -1 any, 0 external, 1 internal. */
	public static class PurchaseTypeBtnGroup extends ABSRBBtnGroupModel {

		public PurchaseTypeBtnGroup() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");
			// optionValues and optionText are parallel: entry i of the text labels value i, so
			// both arrays must keep the same length and order.
			optionValues = new int[] {-1, 0, 1};
			optionText = new String[] {res.getString("optPurchaseTypeAll"), res.getString("optPurchaseTypeExternal"),
					res.getString("optPurchaseTypeInternal")};
		}
	}
}
