/*
 * Collects an optional purchase category and an optional type of merchandise, then generates a
 * stock room's purchase requisitions on a worker thread, with a progress window.
 * initializeMainPanel builds two check box and combo pairs. The stock room must be given through
 * setStockRoom before OK. actionOk builds the selection criteria, shows the progress window and
 * starts the stock room manager's call. The opening screen is told about start and end through the
 * listener methods.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.product.MerchandiseTypeRBBtnGroupModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Generates the purchase requisitions of a stock room (for the work order lines and emblems that
 * wait for goods, and the stock replenishment), optionally only for one purchase category and
 * one type of merchandise; the stock room manager does the work, with a progress window. The
 * screen that opened the dialog is told when it is done.
 */
public class GeneratePurchaseRequisitionForm extends ABSSelectionDialog implements ABSProcessListener {

	/**
	 * Set in initializeMainPanel: the constructor body reads it for the title, so the bundle must
	 * exist by then.
	 */
	private transient ABSResourceBundle res;

	private JABSCheckBox cbPurchaseCategory;
	private JABSOptionsComboBox cmbPurchaseCategory;
	private JABSCheckBox cbTypeOfMerchandise;
	private JABSOptionsComboBox cmbTypeOfMerchandise;

	private ABSProcessListener parent;
	private StockRoom stockRoom;
	private JGenerationProgress progressDlg;

	public GeneratePurchaseRequisitionForm(Frame frame, ABSProcessListener parent) {
		super(frame, false, true, "");
		this.parent = parent;
		setTitle(res.getString("titleGeneratePurchaseRequisitions"));
		setLocationRelativeTo(frame);
	}

	public void initializeMainPanel() throws Exception {
		res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
		cbPurchaseCategory = new JABSCheckBox(res.getString("lblPurchaseCategory"));
		cmbPurchaseCategory = new PurchaseCategoryBtnGroup().createComboBox(false);
		// Each combo starts disabled and is enabled only while its check box is ticked. A filter
		// counts in actionOk only when its check box is ticked.
		cmbPurchaseCategory.setEnabled(false);
		cbPurchaseCategory.addActionListener(e -> cmbPurchaseCategory.setEnabled(cbPurchaseCategory.isSelected()));
		cbTypeOfMerchandise = new JABSCheckBox(res.getString("lblTypeOfMerchandise"));
		cmbTypeOfMerchandise = new MerchandiseTypeRBBtnGroupModel().createComboBox(false);
		cmbTypeOfMerchandise.setEnabled(false);
		cbTypeOfMerchandise.addActionListener(e -> cmbTypeOfMerchandise.setEnabled(cbTypeOfMerchandise.isSelected()));
		// Two rows, each with the check box in column 1 and its combo in column 2.
		mainPanel.addFilledComponent(cbPurchaseCategory, 1, 1, 1, 1, 2);
		mainPanel.addFilledComponent(cmbPurchaseCategory, 1, 2, 1, 1, 2);
		mainPanel.addFilledComponent(cbTypeOfMerchandise, 2, 1, 1, 1, 2);
		mainPanel.addFilledComponent(cmbTypeOfMerchandise, 2, 2, 1, 1, 2);
	}

	/** The stock room the requisitions are made for. */
	public void setStockRoom(StockRoom stockRoom) {
		// Must be called before OK. With no stock room, actionOk shows msgNoStockroom and keeps
		// the dialog open.
		this.stockRoom = stockRoom;
	}

	public boolean actionOk() {
		if (stockRoom == null) {
			JOptionPane.showMessageDialog(this, res.getString("msgNoStockroom"), getTitle(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The stock room condition is always added; each ticked filter adds one more. Example:
		// with only the purchase category ticked and option 3 chosen, the criteria hold the stock
		// room ID and purchaseCategory 3.
		final SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockRoom", 1, Long.valueOf(stockRoom.getID()), 9);
		if (cbPurchaseCategory.isSelected()) {
			sc.addCondition("purchaseCategory", 1, Integer.valueOf(cmbPurchaseCategory.getSelectedOption()), 9);
		}
		if (cbTypeOfMerchandise.isSelected()) {
			sc.addCondition("typeOfMerchandise", 1, Integer.valueOf(cmbTypeOfMerchandise.getSelectedOption()), 9);
		}
		// The same pattern as the other generation dialogs: the progress window is shown, this
		// dialog listens to it, and a named callback object is shared with a CallbackThread.
		progressDlg = new JGenerationProgress(getTitle());
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		progressDlg.addABSProcessListener(this);
		CallbackObject callbackObj = new CallbackObject(hashCode() + "");
		progressDlg.setCallbackObject(callbackObj);
		new CallbackThread(progressDlg, callbackObj).start();
		new Thread() {
			public void run() {
				try {
					// The criteria were completed on the event thread; the worker only passes them
					// on, so later changes to the check boxes do not affect this run.
					ProxyAppServer.getInstance().getStockRoomMgr().generatePurchaseRequisitions(progressDlg.getCallbackObject(), sc);
				} catch (Exception ex) {
					// On failure the progress window is closed and the error reported.
					progressDlg.dispose();
					ExceptionHandler.handle(ex);
				}
			}
		}.start();
		// Returns true once the worker has started; the requisitions are still being made.
		return true;
	}

	/**
	 * Passed on to the screen that opened the dialog, when one was given.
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

	/** The purchase categories: 1 all, 2 new contract, 3 renewal, 4 replacement, 5 increase of the stock level. */
	public static class PurchaseCategoryBtnGroup extends ABSRBBtnGroupModel {

		public PurchaseCategoryBtnGroup() {
			// The labels come from the order priority bundle. Values 1 to 5 pair index by index
			// with the five texts.
			ABSResourceBundle res = ABSResourceBundle.getBundle("OrderPriority_Res");
			optionValues = new int[] {1, 2, 3, 4, 5};
			optionText = new String[] {res.getString("categoryAll_text"), res.getString("categoryNewContract"),
					res.getString("categoryRenewal"), res.getString("categoryReplacement"), res.getString("categoryIncreaseStockLevel")};
		}
	}
}
