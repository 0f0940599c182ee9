package obvatia.forms.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.Supplier;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Gives the purchase requisitions chosen the alternative supplier (and stores them), away from
 * the event thread; the selection window closes when done.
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
			if (purchaseRequisitions != null && supplier != null) {
				for (PurchaseRequisition pr : purchaseRequisitions) {
					PurchaseRequisition stored = (PurchaseRequisition) ProxyAppServer.getInstance().getGarmentMgr()
							.getDetailedPurchaseRequisition(pr.getID());
					if (stored == null) {
						continue;
					}
					stored.setSupplier(supplier);
					ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(stored);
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
