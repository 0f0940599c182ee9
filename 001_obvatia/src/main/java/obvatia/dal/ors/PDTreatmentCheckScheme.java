/*
 * Maps treatment check schemes to the TREATMENTCHECKSCHEME table and keeps their detail rows in
 * step with them. loadDetails reads the details through the detail delegate and loads the
 * treatment type and flag of each. After a store, actionsAfterStorePO makes the stored details
 * match the scheme's list; before a remove, actionsBeforeRemovePO deletes the details so none
 * outlives its scheme. The ACTIVE column holds "Y" or "N", which getDBColumnByProperty exposes to
 * selection criteria as active_YN.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.stereotype.Repository;

/**
 * Treatment check schemes.
 */
@Repository
public class PDTreatmentCheckScheme extends PersistenceDelegate<TreatmentCheckScheme> implements IPDTreatmentCheckScheme {

	public PDTreatmentCheckScheme() {
		// Six parameters: the ID, description, code, active flag, system user and timestamp.
		CREATE = "insert into TREATMENTCHECKSCHEME (TREATMENTCHECKSCHEME_ID, DESCRIPTION, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select DESCRIPTION, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? ";
		STORE = "update TREATMENTCHECKSCHEME set DESCRIPTION = ?, CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTCHECKSCHEME_ID = ? ";
		REMOVE = "delete from TREATMENTCHECKSCHEME where TREATMENTCHECKSCHEME_ID = ? ";
		TABLENAME = "TREATMENTCHECKSCHEME";
		TABLENAME_ID = "TREATMENTCHECKSCHEME_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "TREATMENTCHECKSCHEME");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		// The flag is stored as "Y" or "N"; loadInfo reads anything but "Y" as inactive.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// No updated row means the scheme does not exist, raised as the no-data-found
		// SQLException.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, TreatmentCheckScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			obj.setCode(rs.getString(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Detail delegate that getDetails and actionsAfterStorePO use to read, create, store and
	 * remove the details.
	 */
	private IPDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;

	/**
	 * Loads the treatment type of each detail in loadDetails.
	 */
	private IPDTreatmentType pdTreatmentType;

	/**
	 * Loads the flag of each detail in loadDetails.
	 */
	private IPDFlag pdFlag;

	/** The details of the scheme with their treatment types and flags (JTreatmentCheckScheme shows them with it). */
	@Override
	public void loadDetails(Transaction trans, TreatmentCheckScheme obj) throws ServerArchipelException {
		// Each detail's treatment type and flag are loaded in place before the list is set on the
		// scheme, so callers get them filled.
		ArrayList details = getDetails(trans, obj.getID());
		for (Object o : details) {
			TreatmentCheckSchemeDetail detail = (TreatmentCheckSchemeDetail) o;
			if (detail.getTreatmentType() != null)
				pdTreatmentType.loadInfo(trans, detail.getTreatmentType());
			if (detail.getFlag() != null)
				pdFlag.loadInfo(trans, detail.getFlag());
		}
		obj.setCheckSchemeDetails(details);
	}

	private ArrayList getDetails(Transaction trans, long schemeID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Filters the details on TREATMENTCHECKSCHEME_ID equal to the scheme ID.
		sc.addCondition("TREATMENTCHECKSCHEME_ID", 1, Long.valueOf(schemeID), 9);
		return pdTreatmentCheckSchemeDetail.getCollection(trans, sc);
	}

	/**
	 * The details of the stored scheme as the screen's table holds them: new ones created, the others
	 * stored, the scheme's details no longer in the table removed.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, TreatmentCheckScheme obj) throws ServerArchipelException {
		// A null list leaves the stored details untouched; an empty list removes them all.
		if (obj.getCheckSchemeDetails() == null)
			return;
		// Example: with stored details 1, 2 and 3, and a list holding 2 and a new detail with ID
		// 0, details 1 and 3 are removed, 2 is stored and the new one is created.
		HashSet<Long> kept = new HashSet<Long>();
		for (Object o : obj.getCheckSchemeDetails())
			kept.add(((TreatmentCheckSchemeDetail) o).getID());
		// Removal runs before the creates and stores and reads the details as stored, so it never
		// sees the new ones.
		for (Object o : getDetails(trans, obj.getID())) {
			if (!kept.contains(((TreatmentCheckSchemeDetail) o).getID()))
				pdTreatmentCheckSchemeDetail.remove(trans, ((TreatmentCheckSchemeDetail) o).getID());
		}
		for (Object o : obj.getCheckSchemeDetails()) {
			TreatmentCheckSchemeDetail detail = (TreatmentCheckSchemeDetail) o;
			// Each detail is pointed at this scheme before saving, so it refers to this scheme
			// whether it is created or stored.
			detail.setTreatmentCheckScheme(obj);
			// An ID of 0 or below marks a detail not yet saved.
			if (detail.getID() <= 0)
				pdTreatmentCheckSchemeDetail.create(trans, detail);
			else
				pdTreatmentCheckSchemeDetail.store(trans, detail);
		}
	}

	/** A removed scheme takes its details with it. */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// Runs before the scheme row is deleted, so no detail row still references it.
		removeRecords(trans, "TREATMENTCHECKSCHEMEDETAIL", "TREATMENTCHECKSCHEME_ID", id);
	}

	/** The column of a property of the screens' selection criteria (the combo of the active schemes). */
	@Override
	public String getDBColumnByProperty(String property) {
		// ACTIVE holds "Y" or "N", so values given for active_YN must use those letters.
		if (property.equals("active_YN")) return "ACTIVE";
		return super.getDBColumnByProperty(property);
	}

}
