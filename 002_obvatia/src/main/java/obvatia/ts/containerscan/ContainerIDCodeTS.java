/*
 * ID-code field that, for each processed text, asks the server's scan manager for the container
 * with that code and keeps the result for getContainerScanInfo. A ScanException's message is shown
 * in the message area, and other errors go to ExceptionHandler. Every outcome ends with
 * fireStateChanged so that listeners can read the container again.
 */
package obvatia.ts.containerscan;

import obvatia.bl.scan.ContainerScanInfo;
import obvatia.bl.scan.ScanException;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.IDCodeFieldTS;
import obvatia.util.ExceptionHandler;

/**
 * The container (cart) scanned: its scan information is read from the server; an unknown or inactive
 * container shows the server's message and leaves no container.
 */
public class ContainerIDCodeTS extends IDCodeFieldTS {

	private ContainerScanInfo containerScanInfo;

	/**
	 * @param messageRows
	 *            the rows of the message area
	 * @param serialDeviceTypes
	 *            the serial scanners read
	 */
	public ContainerIDCodeTS(int messageRows, String[] serialDeviceTypes) {
		super(serialDeviceTypes, messageRows);
		// the ID code ranges of containers (package type 3), of every business unit
		try {
			// A failure to load the ranges is reported but does not stop construction.
			getIDCodeField().setUniqueIdConfigurations(ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(-1L, 3));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	protected void processText(String text) {
		// The previous container and message are cleared first, so blank text or a failed lookup
		// leaves null.
		containerScanInfo = null;
		showMessage("");
		if (text != null && text.trim().length() > 0) {
			try {
				containerScanInfo = ProxyAppServer.getInstance().getScanMgr().getContainerInfoForScan(text.trim());
			} catch (ScanException ex) {
				showMessage(ex.getMessage());
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		fireStateChanged();
	}

	public ContainerScanInfo getContainerScanInfo() {
		return containerScanInfo;
	}

	public void clear() {
		super.clear();
		// Drops the stored container as well as the field's content.
		containerScanInfo = null;
	}
}
