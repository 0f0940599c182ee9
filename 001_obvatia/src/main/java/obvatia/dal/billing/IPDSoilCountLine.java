package obvatia.dal.billing;

import obvatia.bl.billing.SoilCountLine;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for SoilCountLine.
 */
public interface IPDSoilCountLine extends IPersistenceDelegate<SoilCountLine> {
}
