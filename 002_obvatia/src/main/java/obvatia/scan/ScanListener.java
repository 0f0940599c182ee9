/*
 * Filters scan events so that a subclass implements only performScan, which scanPerformed calls
 * for non-null events whose isScanOk is true.
 */
package obvatia.scan;

/**
 * Scan listener that handles only valid scans (performScan); invalid ones are left to the ID code
 * field, which shows their error.
 */
public abstract class ScanListener implements IScanListener {

	public void scanPerformed(ScanEvent se) {
		if (se != null && se.isScanOk()) {
			this.performScan(se);
		}
	}

	public abstract void performScan(ScanEvent event);
}
