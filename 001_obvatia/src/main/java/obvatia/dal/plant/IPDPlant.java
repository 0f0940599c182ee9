/*
 * Declares Plant persistence with creation from a license, lookups by code, by id, by system user
 * and by business unit, and access to the plant image.
 */
package obvatia.dal.plant;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

/**
 * Persistence of the plants.
 */
public interface IPDPlant extends IPersistenceDelegate<Plant>
{
	/**
	 * Takes the plant and the SysUserProfile together and returns a long.
	 */
	public long createPlantFromLicense(Transaction trans, Plant plant, SysUserProfile sysUserProfile) throws ServerArchipelException;

	/**
	 * The result is typed only as Object.
	 */
	public Object creditSqueezeTGOfBU(Transaction trans, long businessUnitID) throws ServerArchipelException;

	public Plant getFirstPlantForSystemUser(Transaction trans, long sysUserID) throws ServerArchipelException;

	public InternalImage getImage(Transaction trans, long plantID) throws ServerArchipelException;

	public Plant getPlantByCode(Transaction trans, String plantCode) throws ServerArchipelException;

	/**
	 * Takes a boxed Long, unlike the other id lookups here.
	 */
	public DTOCode getPlantCodeAndNameByID(Transaction trans, Long plantID) throws ServerArchipelException;

	public String getPlantCodeByID(Transaction trans, long plantID) throws ServerArchipelException;

	/**
	 * The code and the id of a business unit's plant come from two separate calls, this one and
	 * the one below.
	 */
	public String getPlantCodeForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException;

	public long getPlantForBusinessUnit(Transaction trans, long businessUnitID) throws ServerArchipelException;
}
