/*
 * Looks up serial devices in a workstation's comport configurations by device type, and by brand
 * for the cabinet, and wraps the match in the matching reader class without opening its port.
 * getAllDevicesOfType returns every match; the search methods use the first match that
 * searchComportConfiguration finds.
 */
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
		// Builds a new, unopened BarCodeReader per matching configuration, so two "BAR"
		// configurations give two readers. A null workstation or configuration list gives an empty
		// list. A null type throws NullPointerException as soon as a configuration with a device
		// is checked.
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

	/**
	 * The weighing scale (device type "WGH") of the workstation.
	 *
	 * @throws Exception when the workstation has none
	 */
	public WeighingScale searchWeighingScale(Workstation ws) throws Exception {
		ComportConfiguration cc = searchComportConfiguration(ws, "WGH", null);
		if (cc == null) {
			// A null workstation also ends here, with an empty code in the message.
			throw new Exception("No weighing scale defined for workstation " + (ws == null ? "" : ws.getCode()));
		}
		return new WeighingScale(cc);
	}

	/**
	 * The paternoster sorting cabinet (device type "SRT" of brand PNTechnico) of the workstation.
	 *
	 * @throws Exception when the workstation has none
	 */
	public PaterNosterSortingCabinet searchPaterNosterSortingCabinet(Workstation ws) throws Exception {
		// Both the type and the brand must match, so a sorting device of another brand is not
		// found.
		ComportConfiguration cc = searchComportConfiguration(ws, "SRT", "PNTechnico");
		if (cc == null) {
			throw new Exception("No paternoster sorting cabinet defined for workstation " + (ws == null ? "" : ws.getCode()));
		}
		return new PaterNosterSortingCabinet(cc);
	}

	/**
	 * The command port of the sort device (device type "SDC") of the workstation.
	 *
	 * @throws Exception when the workstation has none
	 */
	public SortDeviceCommandPort searchSortDeviceCommandPort(Workstation ws) throws Exception {
		ComportConfiguration cc = searchComportConfiguration(ws, "SDC", null);
		if (cc == null) {
			throw new Exception("No sort device defined for workstation " + (ws == null ? "" : ws.getCode()));
		}
		return new SortDeviceCommandPort(cc);
	}

	/**
	 * The Positek LED bar (device type "LED") of the workstation; null when it has none.
	 */
	public PositekLED searchPositekLED(Workstation ws) {
		ComportConfiguration cc = searchComportConfiguration(ws, "LED", null);
		// Unlike the other searches, a missing LED bar gives null rather than an exception, so
		// callers must check for it.
		return cc == null ? null : new PositekLED(cc);
	}

	/**
	 * The first comport configuration of the workstation whose device has the type (and brand, if given).
	 */
	private ComportConfiguration searchComportConfiguration(Workstation ws, String type, String brand) {
		if (ws == null || ws.getComportConfigurations() == null) {
			return null;
		}
		for (Iterator it = ((java.util.Collection) ws.getComportConfigurations()).iterator(); it.hasNext();) {
			ComportConfiguration cc = (ComportConfiguration) it.next();
			// Configurations without a serial device are skipped, a null brand accepts any brand,
			// and the first match in the collection's iteration order wins.
			if (cc.getSerialDevice() != null && type.equals(cc.getSerialDevice().getDevicetype())
					&& (brand == null || brand.equals(cc.getSerialDevice().getBrandtype()))) {
				return cc;
			}
		}
		return null;
	}
}
