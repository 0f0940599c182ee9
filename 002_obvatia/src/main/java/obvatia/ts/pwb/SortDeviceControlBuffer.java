/*
 * Queues sort device locations so the device handles one at a time. current is the location last
 * sent to the device, and buffer holds the ones waiting behind it. A location goes out at once
 * only while current is null; processNextLocationFromBuffer clears current and sends the oldest
 * waiting one. Both public methods are synchronized, and send is called only from inside them, so
 * current and buffer always change under the same lock. Each send fetches the device's location
 * messages from the application server, fills them with the location's values and writes them to
 * the command port.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.comm.SortDeviceCommandPort;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The locations the sort device is to move to, in the order the items were scanned. The first goes to
 * the device at once; while the device is at a location the next ones wait until the operator moves on
 * (processNextLocationFromBuffer). The commands for a location are the location messages of the device
 * (message type 1) with the values of the location filled in for their place holders: &lt;ROW&gt;,
 * &lt;POSITION&gt;, &lt;CUSTOMERNUMBER&gt;, &lt;CUSTOMERNAME&gt;, &lt;CLIENTNUMBER&gt;, &lt;CLIENTNAME&gt;, &lt;DEPARTMENT&gt;,
 * &lt;ROOM&gt;, &lt;PRODUCT&gt; and &lt;QUANTITY&gt;.
 */
public class SortDeviceControlBuffer {

	/**
	 * Passed to getCommandsForDevice to ask only for the location messages of the device.
	 */
	public static final int MESSAGE_TYPE_LOCATION = 1;

	private SortDeviceCommandPort port;
	private final LinkedList<Location> buffer = new LinkedList<Location>();
	/**
	 * Null means the device is free. send sets it before anything can fail, so it stays set when
	 * there is no port or sending fails, and later locations keep queueing until
	 * processNextLocationFromBuffer.
	 */
	private Location current;

	public SortDeviceControlBuffer(SortDeviceCommandPort port) {
		this.port = port;
	}

	/**
	 * The device moves to the location now, or after the locations waiting before it.
	 */
	public synchronized void sendLocationToDevice(Location location) {
		if (current == null) {
			send(location);
		} else {
			buffer.add(location);
		}
	}

	/**
	 * The device moves to the next location waiting (none: it is free).
	 */
	public synchronized void processNextLocationFromBuffer() {
		// Clearing first means an empty buffer leaves the device marked free, and the next
		// sendLocationToDevice sends at once.
		current = null;
		if (!buffer.isEmpty()) {
			send(buffer.removeFirst());
		}
	}

	private void send(Location location) {
		current = location;
		// Without a port nothing is sent, but current is already set, so locations still queue as
		// usual.
		if (port == null) {
			return;
		}
		try {
			ArrayList messages = ProxyAppServer.getInstance().getPWBMgr().getCommandsForDevice(
					ABSSettings.getWorkstationSettings().getID(), MESSAGE_TYPE_LOCATION, null);
			// With no messages configured, the location counts as sent although no command went
			// out.
			if (messages == null) {
				return;
			}
			for (Iterator it = messages.iterator(); it.hasNext();) {
				LTXSortingDeviceMessage m = (LTXSortingDeviceMessage) it.next();
				// Messages are filled and sent in the order the server listed them, each with its
				// own delay time.
				port.sendCommand(location.fill(m.getMessage()), m.getDelayTime());
			}
		} catch (Exception ex) {
			// A failure is only logged, and the remaining messages of this location are not sent.
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
	}

	/**
	 * A location of the sort device and what goes there.
	 */
	public static class Location {

		private String rowCode;
		private String positionCode;
		private long customerNumber;
		private String customerName;
		private long clientNumber;
		private String clientName;
		private long departmentNo;
		private String roomNo;
		private String productCode;
		private int quantity;

		public Location(String rowCode, String positionCode, long customerNumber, String customerName,
				long clientNumber, String clientName, long departmentNo, String roomNo, String productCode, int quantity) {
			this.rowCode = rowCode;
			this.positionCode = positionCode;
			this.customerNumber = customerNumber;
			this.customerName = customerName;
			this.clientNumber = clientNumber;
			this.clientName = clientName;
			this.departmentNo = departmentNo;
			this.roomNo = roomNo;
			this.productCode = productCode;
			this.quantity = quantity;
		}

		/**
		 * The message with the values of the location in place of its place holders.
		 */
		String fill(String message) {
			if (message == null) {
				return null;
			}
			// Each place holder is replaced wherever it occurs. For example, with rowCode "A" and
			// positionCode "07", "<ROW>/<POSITION>" becomes "A/07"; null texts become empty, and
			// quantity 3 gives "3".
			return message.replace("<ROW>", text(rowCode)).replace("<POSITION>", text(positionCode))
					.replace("<CUSTOMERNUMBER>", String.valueOf(customerNumber)).replace("<CUSTOMERNAME>", text(customerName))
					.replace("<CLIENTNUMBER>", String.valueOf(clientNumber)).replace("<CLIENTNAME>", text(clientName))
					.replace("<DEPARTMENT>", String.valueOf(departmentNo)).replace("<ROOM>", text(roomNo))
					.replace("<PRODUCT>", text(productCode)).replace("<QUANTITY>", String.valueOf(quantity));
		}

		private static String text(String s) {
			return s == null ? "" : s;
		}
	}
}
