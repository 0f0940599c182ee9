/*
 * Lists the business units linked to a user group. The unit IDs are read from
 * BUSINESSUNITSPERUSERGROUP in ID order, and each unit is then filled through the business unit
 * delegate within the same transaction.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The business units that the users of a user group may work in (BUSINESSUNITSPERUSERGROUP).
 */
@Repository
public class PDBusinessUnitPerUserGroup extends PersistenceDelegate<PersistentObject> implements IPDBusinessUnitPerUserGroup {

	private static final String BU_PER_USERGROUP = "select BUG.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BUG where BUG.USERGROUP_ID = ? order by BUG.BUSINESSUNIT_ID";

	private IPDBusinessUnit pdBusinessUnit;

	public PDBusinessUnitPerUserGroup() {
		TABLENAME = "BUSINESSUNITSPERUSERGROUP";
		TABLENAME_ID = "BUSINESSUNITSPERUSERGROUP_ID";
	}

	public ArrayList<BusinessUnit> getAllBusinessUnitPerUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException {
		ArrayList<BusinessUnit> businessUnits = new ArrayList<BusinessUnit>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(BU_PER_USERGROUP);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				businessUnits.add(new BusinessUnit(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The units are loaded only after the ID query's result set and statement are closed, so
		// one statement of this method is open at a time. Each unit costs one more load, and when
		// no row matches, the list is empty and nothing is loaded.
		for (BusinessUnit bu : businessUnits) {
			pdBusinessUnit.loadInfo(trans, bu);
		}
		return businessUnits;
	}

}
