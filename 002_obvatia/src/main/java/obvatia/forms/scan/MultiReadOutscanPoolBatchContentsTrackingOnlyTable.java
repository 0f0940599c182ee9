/*
 * The same pool outscan table, but the rows come from the tracking-only query of the scan manager.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The pool outscan multi-read when the outscan only tracks the items (system setting
 * UHFOUTSCANTRACKINGONLY).
 */
public class MultiReadOutscanPoolBatchContentsTrackingOnlyTable extends MultiReadOutscanPoolBatchContentsTable {

	public MultiReadOutscanPoolBatchContentsTrackingOnlyTable(Frame f, int currentConfig) {
		super(f, currentConfig);
	}

	/**
	 * Called only through the parent's getCollection, after it has checked that the batch ID is
	 * above 0.
	 */
	protected ArrayList readContents() throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForOutscanPoolTrackingOnly(multiReadScanBatchID);
	}
}
