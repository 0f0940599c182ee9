/*
 * Separate callback for RFID reads, delivered with the same ScanEvent type.
 */
package obvatia.scan;

/**
 * Told when an RFID tag was read, besides the scans of the ID code field.
 */
public interface IScanRFIDListener extends java.util.EventListener {

	public void scanRFIDPerformed(ScanEvent event);
}
