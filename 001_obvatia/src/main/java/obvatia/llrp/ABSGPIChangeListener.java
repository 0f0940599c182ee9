/*
 * A single callback, which receives the event with the input's port, new state and time.
 */
package obvatia.llrp;

/** Told when a general purpose input (a sensor) of an RFID or barcode reader changes its state. */
public interface ABSGPIChangeListener
{
	public void stateGPIChanged(ABSGPIChangeEvent event);
}
