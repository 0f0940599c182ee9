/*
 * Binds the generic persistence delegate to TreatmentCheckScheme and adds no methods.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.IPersistenceDelegate;

public interface IPDTreatmentCheckScheme extends IPersistenceDelegate<TreatmentCheckScheme> {

}
