/*
 * Callback that scan screens notify with a ScanEvent after each ID code scan.
 */
package obvatia.scan;

import java.util.EventListener;

/**
 * Told when an ID code was scanned (valid or not).
 */
public interface IScanListener extends EventListener {

	public void scanPerformed(ScanEvent se);
}
