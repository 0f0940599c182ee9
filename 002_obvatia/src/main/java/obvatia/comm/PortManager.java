package obvatia.comm;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.Workstation;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Finds the serial devices configured for a workstation (its comport configurations).
 */
public class PortManager {

	public PortManager() {
	}

	/**
	 * A reader for every comport of the workstation whose device has the type ("BAR" bar code reader,
	 * "CHP" chip reader, ...).
	 */
	public ArrayList<BarCodeReader> getAllDevicesOfType(Workstation ws, String type) throws Exception {
		ArrayList<BarCodeReader> readers = new ArrayList<BarCodeReader>();
		if (ws == null || ws.getComportConfigurations() == null) {
			return readers;
		}
		for (Iterator it = ((java.util.Collection) ws.getComportConfigurations()).iterator(); it.hasNext();) {
			ComportConfiguration cc = (ComportConfiguration) it.next();
			if (cc.getSerialDevice() != null && type.equals(cc.getSerialDevice().getDevicetype())) {
				readers.add(new BarCodeReader(cc));
			}
		}
		return readers;
	}
}
