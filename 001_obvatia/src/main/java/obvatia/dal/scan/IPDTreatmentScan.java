package obvatia.dal.scan;

import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.IPersistenceDelegate;

public interface IPDTreatmentScan extends IPersistenceDelegate<TreatmentScan>
{
}
