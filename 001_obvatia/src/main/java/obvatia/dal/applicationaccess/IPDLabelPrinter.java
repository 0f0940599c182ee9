package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLabelPrinter extends IPersistenceDelegate<LabelPrinter> {

}
