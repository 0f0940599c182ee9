/*
 * Daemon thread that passes a copy of the purchase orders and the resend flag to the garment
 * manager, then, when asked, shows a confirmation on the event thread.
 */
package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Sends purchase orders in the background (GarmentMgr.sendPurchaseOrders): they are marked
 * sent with the export date and user. On resend only orders still new and not exported are
 * sent again; with showResult the user is told when the orders are sent.
 */
public class SendPurchaseOrdersThread extends Thread {

	private final ArrayList purchaseOrders;
	private final boolean isResend;
	private final boolean showResult;

	public SendPurchaseOrdersThread(ArrayList purchaseOrders, boolean isResend, boolean showResult) {
		super("SendPurchaseOrders");
		// The list is copied, and null becomes an empty list, so later changes by the caller do
		// not reach the thread.
		this.purchaseOrders = purchaseOrders == null ? new ArrayList() : new ArrayList(purchaseOrders);
		this.isResend = isResend;
		this.showResult = showResult;
		// As a daemon it does not keep the JVM running when the application exits.
		setDaemon(true);
	}

	public void run() {
		try {
			// The confirmation appears only when this call returns without an exception; failures
			// go to ExceptionHandler and show no message.
			ProxyAppServer.getInstance().getGarmentMgr().sendPurchaseOrders(purchaseOrders, isResend, null);
			if (showResult) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ABSResourceBundle res = ABSResourceBundle.getBundle("Purchasing_Res");
						JOptionPane.showMessageDialog(null, res.getString("msgPurchaseOrdersSent"));
					}
				});
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
	}
}
