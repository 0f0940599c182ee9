package obvatia.comm;

import java.util.EventListener;

/**
 * Receives what a device (bar code reader, RFID reader, weighing scale) reads.
 */
public interface DeviceListener extends EventListener {

	/**
	 * A code or message was read.
	 */
	public void receiveMessage(DeviceEvent event);

	/**
	 * An RFID tag was read.
	 */
	public void receiveMessageRFID(DeviceEvent event);
}
