/*
 * Holds a customer's locker settings: the charging options, a fixed bank number, two flags for use
 * and for the route list, and the lists of rent and service prices with the ones in force.
 * Accessors store and return values as given, and no setter checks a value against another field.
 * The two price lists are raw ArrayLists held by reference, so a caller's changes to a returned
 * list show here.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class CustomerLockerManagement extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A single char whose values this class does not interpret or limit.
	 */
	private char dBFlag;
	/**
	 * chargeRent, fixedNumberBank and chargeService are ints rather than booleans; their range is
	 * not limited here.
	 */
	private int chargeRent;
	private int fixedNumberBank;
	private int chargeService;
	private boolean useLockerObligated;
	private boolean showLockerOnRouteList;
	private ArrayList allRentPrices;
	private ArrayList allServicePrices;
	/** The rent and service prices in force (of the lists above). */
	private PersistentObject actualRentPrice;
	/**
	 * Typed as plain PersistentObject, so any persistent object can be set; nothing here checks
	 * that it is one of the listed prices.
	 */
	private PersistentObject actualServicePrice;

	public CustomerLockerManagement()
	{
	}

	public CustomerLockerManagement(long id)
	{
		super(id);
	}

	public char getDBFlag()
	{
		return dBFlag;
	}

	public void setDBFlag(char dBFlag)
	{
		this.dBFlag = dBFlag;
	}

	public int getChargeRent()
	{
		return chargeRent;
	}

	public void setChargeRent(int chargeRent)
	{
		this.chargeRent = chargeRent;
	}

	public int getFixedNumberBank()
	{
		return fixedNumberBank;
	}

	public void setFixedNumberBank(int fixedNumberBank)
	{
		this.fixedNumberBank = fixedNumberBank;
	}

	public int getChargeService()
	{
		return chargeService;
	}

	public void setChargeService(int chargeService)
	{
		this.chargeService = chargeService;
	}

	public boolean isUseLockerObligated()
	{
		return useLockerObligated;
	}

	public void setUseLockerObligated(boolean useLockerObligated)
	{
		this.useLockerObligated = useLockerObligated;
	}

	public boolean isShowLockerOnRouteList()
	{
		return showLockerOnRouteList;
	}

	public void setShowLockerOnRouteList(boolean showLockerOnRouteList)
	{
		this.showLockerOnRouteList = showLockerOnRouteList;
	}

	public ArrayList getAllRentPrices()
	{
		return allRentPrices;
	}

	public ArrayList getAllServicePrices()
	{
		return allServicePrices;
	}

	public void setAllRentPrices(ArrayList allRentPrices)
	{
		this.allRentPrices = allRentPrices;
	}

	public void setAllServicePrices(ArrayList allServicePrices)
	{
		this.allServicePrices = allServicePrices;
	}

	public void setActualRentPrice(PersistentObject actualRentPrice)
	{
		this.actualRentPrice = actualRentPrice;
	}

	public void setActualServicePrice(PersistentObject actualServicePrice)
	{
		this.actualServicePrice = actualServicePrice;
	}
}
