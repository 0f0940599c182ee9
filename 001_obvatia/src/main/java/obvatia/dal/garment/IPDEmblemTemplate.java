/*
 * Declares storage for EmblemTemplate records with two list queries, one over a list of customers
 * and one for a single product, both returning untyped ArrayLists.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.Transaction;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of emblem template.
 */
public interface IPDEmblemTemplate extends IPersistenceDelegate<EmblemTemplate> {

	/**
	 * The input is a typed List<Customer>, but the result is untyped, so callers must know its
	 * element type.
	 */
	ArrayList getAllEmblemTemplatesForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException;

	ArrayList getEmblemTemplatesForProduct(Transaction trans, long productID) throws ServerArchipelException;
}
