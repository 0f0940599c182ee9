/*
 * Compares two BarCodeReader objects by the COM port number of their configuration, in ascending
 * order; any other objects cause a ClassCastException.
 */
package obvatia.ts.weighing;

import obvatia.comm.BarCodeReader;

import java.util.Comparator;

/**
 * Orders the reader devices by their COM port number.
 */
public class MyDeviceComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		int port1 = ((BarCodeReader) o1).getComportConfiguration().getComport();
		int port2 = ((BarCodeReader) o2).getComportConfiguration().getComport();
		// For example, ports 3 and 5 give -1, and 5 and 5 give 0.
		return (port1 < port2) ? -1 : ((port1 == port2) ? 0 : 1);
	}
}
