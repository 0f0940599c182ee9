/*
 * Declares a single-rule lookup that returns DTOSupplyChainRules, and bulk storage of
 * SupplyChainRules under one id.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOSupplyChainRules;
import java.util.ArrayList;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of supply chain rules.
 */
public interface IPDSupplyChainRules extends IPersistenceDelegate<SupplyChainRules> {

	/**
	 * Keyed by sdiID plus two int codes, definitionLevel and gradeCategory. Returns the DTO form,
	 * not the persistent SupplyChainRules.
	 */
	DTOSupplyChainRules getSupplyChainRule(Transaction trans, long sdiID, int definitionLevel, int gradeCategory) throws ServerArchipelException;

	/**
	 * Unlike most storeAll methods in this package, the list here is typed as
	 * ArrayList<SupplyChainRules>.
	 */
	void storeAll(Transaction trans, long id, ArrayList<SupplyChainRules> rules) throws ServerArchipelException;
}
