/*
 * Declares CostPriceListDetail persistence plus a criteria search, an existence check per cost
 * price list and a single-detail lookup.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.CostPriceListDetail;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence of CostPriceListDetail (table COSTPRICELISTDETAIL).
 */
public interface IPDCostPriceListDetail extends IPersistenceDelegate<CostPriceListDetail>
{
	public ArrayList<CostPriceListDetail> getCostPriceListDetails(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Checks by cost price list id and answers only yes or no.
	 */
	public boolean existsCostPriceListDetail(Transaction trans, long costPriceListID) throws ServerArchipelException;

	/**
	 * Keyed by plant, product, size definition, finishing method, a java.sql.Date and an int price
	 * type; returns one detail.
	 */
	public CostPriceListDetail getCostPriceListDetail(Transaction trans, long plantID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, int priceType) throws ServerArchipelException;
}
