/*
 * Binds ClientDelNoteLineDelayed to the generic persistence delegate without adding any
 * operations.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientDelNoteLineDelayed extends IPersistenceDelegate<ClientDelNoteLineDelayed> {

}
