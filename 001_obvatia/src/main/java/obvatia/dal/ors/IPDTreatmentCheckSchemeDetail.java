/*
 * Binds the generic persistence delegate to TreatmentCheckSchemeDetail and adds no methods.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.dal.IPersistenceDelegate;

public interface IPDTreatmentCheckSchemeDetail extends IPersistenceDelegate<TreatmentCheckSchemeDetail> {

}
