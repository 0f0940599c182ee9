package obvatia.dal.garment;

import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of emblem template price.
 */
public interface IPDEmblemTemplatePrice extends IPersistenceDelegate<EmblemTemplatePrice> {

}
