/*
 * Carries one reading to a DeviceListener. BarCodeReader puts the comport number in port and
 * leaves status null; RFIDReader puts the antenna there and the peak RSSI as text in status; the
 * two-argument constructor sets 0 and null.
 */
package obvatia.comm;

import java.util.EventObject;

/**
 * What a device read: the text (code or tag), the port (antenna or input) it came from and the status
 * message of the device.
 */
public class DeviceEvent extends EventObject {

	protected String string;

	protected int port;

	protected String status;

	public DeviceEvent(Object source, String string) {
		this(source, string, 0, null);
	}

	public DeviceEvent(Object source, String string, int port, String status) {
		super(source);
		this.string = string;
		this.port = port;
		this.status = status;
	}

	public String getString() {
		return this.string;
	}

	public int getPort() {
		return this.port;
	}

	public String getStatus() {
		return this.status;
	}
}
