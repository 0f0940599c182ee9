/*
 * Background thread that gives one supplier to a list of purchase requisitions. It shows a
 * progress dialog and starts a CallbackThread that feeds that dialog from a shared CallbackObject.
 * It then asks the stock room manager to make the change, passing the same callback. Whether the
 * call succeeds or fails, the form is hidden on the event thread.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.JGenerationProgress;
import obvatia.util.ExceptionHandler;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Gives the purchase requisitions chosen the alternative supplier (the stock room manager
 * stores them), away from the event thread; the selection window closes when done.
 */
public class SelectAlternativeSupplierThread extends Thread {

	private final SelectPurchaseRequisitionAlternativeSupplierForm form;
	private final List<PurchaseRequisition> purchaseRequisitions;
	private final Supplier supplier;

	public SelectAlternativeSupplierThread(SelectPurchaseRequisitionAlternativeSupplierForm form,
			List<PurchaseRequisition> purchaseRequisitions, Supplier supplier) {
		this.form = form;
		this.purchaseRequisitions = purchaseRequisitions;
		this.supplier = supplier;
	}

	public void run() {
		try {
			// With no requisitions or no supplier nothing is sent, but the form still closes in
			// finally.
			if (purchaseRequisitions != null && supplier != null) {
				JGenerationProgress progressDlg = new JGenerationProgress(form.getTitle());
				progressDlg.setSize(600, 300);
				progressDlg.setVisible(true);
				// The callback object is named after this thread's hash code.
				CallbackObject callbackObj = new CallbackObject(hashCode() + "");
				progressDlg.setCallbackObject(callbackObj);
				new CallbackThread(progressDlg, callbackObj).start();
				ProxyAppServer.getInstance().getStockRoomMgr().selectPurchaseRequisitionAlternativeSupplier(callbackObj,
						purchaseRequisitions, supplier);
				// The local requisition objects get the supplier only after the server call
				// returns without an exception.
				for (PurchaseRequisition pr : purchaseRequisitions) {
					pr.setSupplier(supplier);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		} finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					form.setVisible(false);
				}
			});
		}
	}
}
