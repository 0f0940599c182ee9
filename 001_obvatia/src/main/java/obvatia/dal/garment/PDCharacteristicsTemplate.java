/*
 * Loads CharacteristicsTemplate objects from CHARACTERISTICSTEMPLATE: only the LOAD statement is
 * set, and loadInfo reads the code, system user and timestamp by position.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/**
 * Persistence of characteristics template (table CHARACTERISTICSTEMPLATE); the screens only choose
 * templates (the treatment type's box), so they are loaded and not kept here.
 */
@Repository
public final class PDCharacteristicsTemplate extends PersistenceDelegate<CharacteristicsTemplate> implements IPDCharacteristicsTemplate {

	public PDCharacteristicsTemplate() {
		LOAD = "select CHARACTERISTICSTEMPLATE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from CHARACTERISTICSTEMPLATE where CHARACTERISTICSTEMPLATE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CharacteristicsTemplate obj) throws Exception {
		ResultSet rs = null;
		try {
			// The row comes from StatementPDHelper.queryRow with the object's key. Columns 2 to 4
			// follow LOAD, with column 1 being that key. Only the result set is closed here; the
			// statement passed in is left open.
			rs = obvatia.dal.customer.StatementPDHelper.queryRow(stmt, obj.getID());
			obj.setCode(rs.getString(2));
			obj.setSystemUserID(rs.getLong(3));
			obj.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}
}
