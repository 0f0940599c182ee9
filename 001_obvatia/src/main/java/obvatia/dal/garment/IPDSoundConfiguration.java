/*
 * Declares SoundConfiguration persistence plus one lookup of the configuration for an event. The
 * event is named by both a category and a name string, and the lookup runs inside the caller's
 * Transaction.
 */
package obvatia.dal.garment;

import obvatia.dal.Transaction;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sound configuration.
 */
public interface IPDSoundConfiguration extends IPersistenceDelegate<SoundConfiguration> {

	SoundConfiguration getSoundConfigurationForEvent(Transaction trans, String eventCategory, String eventName) throws ServerArchipelException;
}
