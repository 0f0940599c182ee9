/*
 * Extends CustomerResidentialSettings persistence with lookups of a label layout for a residential
 * item and a customer for an invoice number. It also adds two boolean checks keyed by ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.garment.LabelLayout;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerResidentialSettings extends IPersistenceDelegate<CustomerResidentialSettings> {

	/**
	 * The nameLabel flag is passed alongside the item ID, and the result is a LabelLayout from the
	 * garment package.
	 */
	public LabelLayout getCodeLabelLayoutForResidentialItem(Transaction trans, long uniqueResidentialItemID, boolean nameLabel) throws ServerArchipelException;
	/**
	 * Returns a customer as a long ID, looked up from an invoice number.
	 */
	public long getCustomerForEndUserPriceListDefined(Transaction trans, long invoiceNumber) throws ServerArchipelException;

	public boolean clientHasPresortCustomer(Transaction trans, long id) throws ServerArchipelException;
	public boolean getCustomerPrintStickerAtPackingStation(Transaction trans, long id) throws ServerArchipelException;

}
