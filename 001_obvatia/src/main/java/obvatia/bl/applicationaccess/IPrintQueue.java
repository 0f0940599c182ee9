/*
 * What PrintQueue and PrintQueueResidentialItem share: their printer, text buffer, station and
 * business unit.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;

public interface IPrintQueue {

	public LabelPrinter getLabelPrinter();
	public StringBuffer getStringBufferToPrint();
	public String getStationNumber();
	public BusinessUnit getBusinessUnit();

}
