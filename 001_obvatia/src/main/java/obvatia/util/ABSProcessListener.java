/*
 * Callback pair that a progress dialog calls when its process starts and when it ends.
 */
package obvatia.util;

/** Is told when the process shown in a progress dialog starts and when it has finished. */
public interface ABSProcessListener {

	void processStarted();

	void processFinished();
}
