package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * The sorting methods of the LTX sorter (LTXSORTINGMETHOD): code, description and sort type. They
 * are read only here; the customer's residential settings refer to one (LTXSORTINGMETHOD_ID).
 */
@Repository
public class PDLTXSortingMethod extends PersistenceDelegate<LTXSortingMethod> implements IPDLTXSortingMethod {

	public PDLTXSortingMethod() {
		TABLENAME = "LTXSORTINGMETHOD";
		TABLENAME_ID = "LTXSORTINGMETHOD_ID";
		LOAD = "select CODE, DESCRIPTION, SORTTYPE from LTXSORTINGMETHOD where LTXSORTINGMETHOD_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LTXSortingMethod obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setCode(rs.getString(1));
			obj.setDescription(rs.getString(2));
			obj.setSortType(rs.getInt(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		String p = property.toLowerCase();
		if (p.equals("sorttype"))
			return "SORTTYPE";
		if (p.equals("code"))
			return "CODE";
		return property;
	}
}
