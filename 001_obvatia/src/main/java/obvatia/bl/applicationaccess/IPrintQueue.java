package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;

public interface IPrintQueue {

	public LabelPrinter getLabelPrinter();
	public Object getStringBufferToPrint();
	public int getStationNumber();
	public BusinessUnit getBusinessUnit();

}
