/*
 * Continuous rewash multi-read: the continuous inscan table with only the server query changed.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;

import java.util.ArrayList;

/**
 * The tags read one by one in a continuous rewash multi-read.
 */
public class MultiReadRewashContinuousBatchContentsTable extends MultiReadInscanContinuousBatchContentsTable {

	public MultiReadRewashContinuousBatchContentsTable() {
		super();
	}

	/**
	 * Reached only after the parent has checked that a batch is saved.
	 */
	protected ArrayList readContents() throws Exception {
		return ProxyAppServer.getInstance().getScanMgr().getAllContentsForRewashContinuousBatch(multiReadScanBatchID);
	}
}
