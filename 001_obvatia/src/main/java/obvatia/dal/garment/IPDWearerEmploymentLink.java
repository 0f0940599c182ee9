/*
 * Adds two related-info loaders to the WearerEmploymentLink delegate: one for a single link and
 * one for a whole employment.
 */
package obvatia.dal.garment;

import java.sql.Connection;

import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.Transaction;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of wearer employment link.
 */
public interface IPDWearerEmploymentLink extends IPersistenceDelegate<WearerEmploymentLink> {

	/**
	 * Takes a raw Connection and a link, whereas loadRelatedInfoForInvoice takes a Transaction and
	 * a WearerEmployment.
	 */
	void loadRelatedInfo(Connection connection, WearerEmploymentLink wlink) throws ServerArchipelException;

	void loadRelatedInfoForInvoice(Transaction trans, WearerEmployment wearerEmployment) throws ServerArchipelException;
}
