/*
 * Reads and writes supply chain rules, each tied through STOCKROOM_ID to a record at some
 * definition level, and looks up one rule by record, level and grade category. The constructor
 * sets the SQL that the inherited create, store, load and remove use, and those calls come back
 * into create, store and loadInfo here to bind and read columns by position. getSupplyChainRule
 * reads only the supplier fields and the specific rule level into a DTOSupplyChainRules, apart
 * from the full object. storeAll walks a list and sends each rule to the inherited create, store
 * or remove according to its database flag, inside the caller's transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SupplyChainRules;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.garment.DTOSupplyChainRules;
import java.util.ArrayList;

/**
 * Persistence of supply chain rules (table SUPPLYCHAINRULES).
 */
@Repository
public final class PDSupplyChainRules extends PersistenceDelegate<SupplyChainRules> implements IPDSupplyChainRules {

	/**
	 * All four statements list the columns in the same order, which the positional binding and
	 * reading below depend on.
	 */
	public PDSupplyChainRules() {
		CREATE = "insert into SUPPLYCHAINRULES (SUPPLYCHAINRULES_ID, FIXEDEXTERNALSUPPLIER, FIXEDINTERNALSUPPLIER, GRADECATEGORY, PREFERREDEXTERNALSUPPLIER_ID, PREFERREDINTERNALSUPPLIER_ID, PURCHASINGSTOCKROOM, STOCKROOM_ID, DEFINITIONLEVEL, SPECIFICRULELEVEL, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SUPPLYCHAINRULES set FIXEDEXTERNALSUPPLIER = ?, FIXEDINTERNALSUPPLIER = ?, GRADECATEGORY = ?, PREFERREDEXTERNALSUPPLIER_ID = ?, PREFERREDINTERNALSUPPLIER_ID = ?, PURCHASINGSTOCKROOM = ?, STOCKROOM_ID = ?, DEFINITIONLEVEL = ?, SPECIFICRULELEVEL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLYCHAINRULES_ID = ?";
		LOAD = "select SUPPLYCHAINRULES_ID, FIXEDEXTERNALSUPPLIER, FIXEDINTERNALSUPPLIER, GRADECATEGORY, PREFERREDEXTERNALSUPPLIER_ID, PREFERREDINTERNALSUPPLIER_ID, PURCHASINGSTOCKROOM, STOCKROOM_ID, DEFINITIONLEVEL, SPECIFICRULELEVEL, SYSTEMUSER_ID, TIMESTAMP from SUPPLYCHAINRULES where SUPPLYCHAINRULES_ID = ?";
		REMOVE = "delete from SUPPLYCHAINRULES where SUPPLYCHAINRULES_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SupplyChainRules obj, long sysUserID) throws Exception {
		// The new key from getTableNextID is bound as column 1 and returned to the caller; the
		// remaining eleven parameters follow CREATE's column list.
		long id = getTableNextID(conn, "SUPPLYCHAINRULES");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getFixedExternalSupplier());
		stmt.setInt(col++, obj.getFixedInternalSupplier());
		stmt.setInt(col++, obj.getGradeCategory());
		// Preferred suppliers and the stock room are written as SQL NULL when absent; the integer
		// fields are always written, even when they are 0.
		if (obj.getPreferredExternalSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPreferredExternalSupplier().getID());
		}
		if (obj.getPreferredInternalSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPreferredInternalSupplier().getID());
		}
		stmt.setInt(col++, obj.getPurchasingStockroom());
		if (obj.getStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroom().getID());
		}
		stmt.setInt(col++, obj.getDefinitionLevel());
		stmt.setInt(col++, obj.getSpecificRuleLevel());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SupplyChainRules obj, long sysUserID) throws Exception {
		int col = 1;
		// STORE has no key in its set list, so binding starts with FIXEDEXTERNALSUPPLIER and the
		// key is bound last, as parameter 12, for the where clause.
		stmt.setInt(col++, obj.getFixedExternalSupplier());
		stmt.setInt(col++, obj.getFixedInternalSupplier());
		stmt.setInt(col++, obj.getGradeCategory());
		if (obj.getPreferredExternalSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPreferredExternalSupplier().getID());
		}
		if (obj.getPreferredInternalSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPreferredInternalSupplier().getID());
		}
		stmt.setInt(col++, obj.getPurchasingStockroom());
		if (obj.getStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroom().getID());
		}
		stmt.setInt(col++, obj.getDefinitionLevel());
		stmt.setInt(col++, obj.getSpecificRuleLevel());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID is gone; the SQLException with NO_DATA_FOUND passes that
		// case to the exception handler.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SupplyChainRules obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already has, so reading starts at column 2.
			int col = 2;
			obj.setFixedExternalSupplier(rs.getInt(col++));
			obj.setFixedInternalSupplier(rs.getInt(col++));
			obj.setGradeCategory(rs.getInt(col++));
			long preferredExternalSupplierID = rs.getLong(col++);
			// SQL NULL and ID 0 both give no supplier; the preferred internal supplier and the
			// stock room follow the same rule.
			obj.setPreferredExternalSupplier((rs.wasNull() || preferredExternalSupplierID == 0) ? null : new Supplier(preferredExternalSupplierID));
			long preferredInternalSupplierID = rs.getLong(col++);
			obj.setPreferredInternalSupplier((rs.wasNull() || preferredInternalSupplierID == 0) ? null : new Supplier(preferredInternalSupplierID));
			obj.setPurchasingStockroom(rs.getInt(col++));
			long stockroomID = rs.getLong(col++);
			obj.setStockroom((rs.wasNull() || stockroomID == 0) ? null : new StockRoom(stockroomID));
			obj.setDefinitionLevel(rs.getInt(col++));
			obj.setSpecificRuleLevel(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The rule defined at the level given (1 stock room, 2 stock room product, 3 stock definition
	 * per item; the key of that record is kept in the rule's STOCKROOM_ID) for the grade category
	 * (0 all grades, 1 new, 2 used); null when there is none.
	 */
	@Override
	public DTOSupplyChainRules getSupplyChainRule(Transaction trans, long id, int definitionLevel, int gradeCategory) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOSupplyChainRules rule = null;
		try {
			// The record key goes into STOCKROOM_ID for every definition level, so the level has
			// to be matched as well to pick the right kind of record.
			stmt = trans.getConnection().prepareStatement("select FIXEDEXTERNALSUPPLIER, FIXEDINTERNALSUPPLIER, PREFERREDEXTERNALSUPPLIER_ID, "
					+ "PREFERREDINTERNALSUPPLIER_ID, SPECIFICRULELEVEL from SUPPLYCHAINRULES where STOCKROOM_ID = ? and DEFINITIONLEVEL = ? and GRADECATEGORY = ?");
			stmt.setLong(1, id);
			stmt.setInt(2, definitionLevel);
			stmt.setInt(3, gradeCategory);
			rs = stmt.executeQuery();
			// Only the first row is used; when no row matches, rule stays null and null is
			// returned.
			if (rs.next()) {
				rule = new DTOSupplyChainRules();
				// The fixed supplier fields are read as longs here, while loadInfo reads the same
				// columns as ints.
				rule.setFixedExternalSupplier(rs.getLong(1));
				rule.setFixedInternalSupplier(rs.getLong(2));
				long supplierID = rs.getLong(3);
				// A NULL preferred supplier becomes -1 in the DTO, where loadInfo gives a null
				// Supplier instead.
				rule.setPreferredExternalSupplierID(rs.wasNull() ? -1 : supplierID);
				supplierID = rs.getLong(4);
				rule.setPreferredInternalSupplierID(rs.wasNull() ? -1 : supplierID);
				rule.setSpecificRuleLevel(rs.getInt(5));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rule;
	}

	/**
	 * Stores the rules of a stock room by their flag: I created, U updated, D removed, X left.
	 */
	@Override
	public void storeAll(Transaction trans, long stockroomID, ArrayList<SupplyChainRules> rules) throws ServerArchipelException {
		// A null list is treated as nothing to store.
		if (rules == null) {
			return;
		}
		for (SupplyChainRules rule : rules) {
			switch (rule.getDbFlag()) {
			case 'I':
				// A new rule with no stock room of its own takes the stockroomID passed in; a
				// stockroomID of 0 or less leaves it without one.
				if (stockroomID > 0 && rule.getStockroom() == null) {
					rule.setStockroom(new StockRoom(stockroomID));
				}
				create(trans, rule);
				break;
			case 'U':
				store(trans, rule);
				break;
			case 'D':
				remove(trans, rule);
				break;
			// Any other flag, X for example, leaves the rule untouched.
			default:
				break;
			}
		}
	}
}
