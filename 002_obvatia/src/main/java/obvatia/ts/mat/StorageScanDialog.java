/*
 * Modal dialog that runs the storage scan through a nested StorageScanPanel. The constructor
 * builds the panel for scan type 14 and opens its serial ports. Each scanned item is checked
 * against the current business unit, then sent to the scan manager with the stock location the
 * manager determines, and its details are written to the message area. Every way of closing goes
 * through actionClose: the window close box, the F10 button, or a direct call. The panel's
 * actionDestroy can refuse there, and the dialog then stays open.
 */
package obvatia.ts.mat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * The storage scan of the mat storage station: each scanned mat is stored (scan type 14; the
 * server puts it in its storage location) and shown in the message area.
 */
public class StorageScanDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** scan type of the storage scan */
	public static final int DIALOG_TYPE_STORAGE_SCAN = 14;

	/**
	 * Built in the constructor and owned by this dialog; actionClose and the window listener both
	 * work on it.
	 */
	private final StorageScanPanel scanPanel;
	/**
	 * Only kept here and handed out by getActiveStockLocation.
	 */
	private final ActiveStockLocation activeStockLocation;

	public StorageScanDialog(Frame owner, ActiveStockLocation activeStockLocation) throws Exception {
		// The final true makes the dialog modal, so setVisible blocks its caller until the dialog
		// is disposed.
		super(owner, ABSResourceBundle.getBundle("TSMatStorage_Res").getString("titleStorageScan"), true);
		this.activeStockLocation = activeStockLocation;
		scanPanel = new StorageScanPanel(owner, this);
		// The default close is switched off so that the close box cannot bypass actionClose and
		// its refusal check.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scanPanel, BorderLayout.CENTER);
		// The preferred size is set before pack so that pack sizes the window to 1024 x 600.
		setPreferredSize(new Dimension(1024, 600));
		pack();
		setLocationRelativeTo(owner);
		try {
			// A failure to open the ports is only reported, so the dialog is still built and can
			// be shown without them.
			scanPanel.openComports();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	/** Closes the window when the scan allows it. */
	public boolean actionClose() {
		// The ports are closed before the panel is asked. If actionDestroy refuses, false is
		// returned and the dialog stays open without being disposed.
		scanPanel.closeComports();
		if (!scanPanel.actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}

	/** Scan panel of the storage scan. */
	private static class StorageScanPanel extends JGenericScanPanel {

		private static final long serialVersionUID = 1L;

		private final ABSResourceBundle res = ABSResourceBundle.getBundle("TSMatStorage_Res");

		/**
		 * Kept as a field so that disableBottomToolBar can switch it back on after the base class
		 * switched the tool bar off.
		 */
		private final JScanButton btnClose;

		StorageScanPanel(Frame owner, final StorageScanDialog dialog) throws Exception {
			super(owner, DIALOG_TYPE_STORAGE_SCAN);
			setTitle(res.getString("titleStorageScan"));
			// F10 and the button run the same actionClose as the close box.
			btnClose = new JScanButton(KeyEvent.VK_F10, res.getString("btnClose"), new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dialog.actionClose();
				}
			});
			addToToolBar(btnClose);
		}

		/** A scan refused leaves the window closable. */
		protected void disableBottomToolBar() {
			super.disableBottomToolBar();
			btnClose.setEnabled(true);
		}

		/**
		 * Builds the line "message: primaryID productCode" and appends the description when it is
		 * not null. The part " - customerNumber customerName" is appended only when the customer
		 * name is not null. A null name therefore hides the customer number as well.
		 */
		protected void actionIDCodeScanned(UniqueItemScanInfo uisi) throws Exception {
			txtMessageArea.setText(res.getString("msgStoredItem") + ": " + uisi.getPrimaryID() + " " + uisi.getProductCode() + " "
					+ (uisi.getProductDescription() == null ? "" : uisi.getProductDescription())
					+ (uisi.getCustomerName() == null ? "" : " - " + uisi.getCustomerNumber() + " " + uisi.getCustomerName()));
		}

		/**
		 * The scan (type 14) keeps the mat at the server, which finds it its free location and stores
		 * it there (determineActiveStockLocation, processStorageScan).
		 */
		protected void processScan() throws Exception {
			// The base class processing runs first. The storage call below uses its
			// uniqueItemScanInfo and confirmFlagPane.
			super.processScan();
			IScanMgr scanMgr = ProxyAppServer.getInstance().getScanMgr();
			// Java evaluates the arguments first, so determineActiveStockLocation is asked for the
			// item's location before processStorageScan is called with the item id, the confirm
			// flags and that location.
			scanMgr.processStorageScan(uniqueItemScanInfo.getId(), confirmFlagPane.getScanFlags(),
					scanMgr.determineActiveStockLocation(uniqueItemScanInfo.getId()));
		}

		protected boolean validateUniqueItem(UniqueItemScanInfo uisi) throws Exception {
			// The result is always true. The only check is validateCurrentBusinessUnit; if it
			// throws, the exception leaves this method instead of a result.
			validateCurrentBusinessUnit(uisi);
			return true;
		}

		protected void scanStart() {
			// Clears the message of the previous item when a new scan starts.
			txtMessageArea.setText("");
		}

		protected void scanEnd() {
		}
	}
}
