package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of emblem template line.
 */
public interface IPDEmblemTemplateLine extends IPersistenceDelegate<EmblemTemplateLine> {

}
