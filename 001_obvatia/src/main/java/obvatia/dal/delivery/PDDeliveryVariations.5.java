package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 *   Concrete persistence delegate responsible for the CRUD operations
 *   of the DeliveryVariations Value object.
 *
 */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations>
	implements IPDDeliveryVariations{


////////////////////////////////////
// Begin IPDDeliveryVariations implementation
////////////////////////////////////


	/**
	 * This method returns the IDs of the DeliveryVariations that match the
	 * given delivery date, creation date, customer, department, distribution point,
	 * status, quantity, type and origin filters.
	 * @param trans The transaction to use
	 * @return ArrayList of the matching IDs
	 */
	@Override
	public ArrayList getCleanUpCollection(Transaction trans,
									  	 Date fromDeliveryDate,
										 Date toDeliveryDate,
										 Date fromCreationDate,
										 Date toCreationDate,
										 long minCustomerNo,
										 long maxCustomerNo,
										 long minDepartmentCode,
										 long maxDepartmentCode,
										 long minDistributionPointNo,
										 long maxDistributionPointNo,
										 int status,
										 int quantity,
										 int type,
										 // origin filters
										 boolean origin1,
										 boolean origin2,
										 boolean origin3,
										 boolean origin4,
										 boolean origin5,
										 boolean origin6,
										 boolean origin7,
										 boolean origin8,
										 boolean origin9,
										 boolean origin10,
										 boolean onlyCurrentBUForDataHistory,
										 boolean onlyCurrentBUForCustomer)
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		ArrayList al = null;

		long pnid = 0;
		long cnid = 0;

		try {
			sqlStatement = new StringBuilder()
                    .append("SELECT A.DELIVERYVARIATIONS_ID, A.DISTRIBUTIONPOINT_ID, C.DEPARTMENTNUMBER ")
                    .append(" FROM DELIVERYVARIATIONS A ")
                    .append(isOracleServer() ? "" : " with (holdlock,rowlock) ")
                    .append(", DISTRIBUTIONPOINT B, DEPARTMENT C, CUSTOMER D ")
                    .append(onlyCurrentBUForDataHistory ? ", product p, productgroup pg, businessunitactivities bua" : "")
                     .append(" WHERE A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID AND ")
                     .append(" B.DEPARTMENT_ID = C.DEPARTMENT_ID AND C.CUSTOMER_ID = D.CUSTOMER_ID ")
                      .append(onlyCurrentBUForDataHistory ? " and a.product_id = p.product_id \n" +
                              "   and p.productgroup_id = pg.productgroup_id \n" +
                              "   and pg.activity_id = bua.activity_id \n" +
                              "   and bua.businessunit_id = ? " : "")
                     .append(onlyCurrentBUForCustomer ? " and (d.defaultbusinessunit_id = ? or\n" +
                             "        exists (select ca.customer_id from customeractivities ca \n" +
                             "                where d.customer_id = ca.customer_id and ca.processbusinessunit_id = ?)) " : "")
                     .append(isOracleServer() ? " AND A.DELIVERYDATE >= ? AND A.DELIVERYDATE <= ? AND " : " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.DELIVERYDATE))) >= ? AND  CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.DELIVERYDATE))) <= ? AND ")
                     .append(isOracleServer() ? " TO_DATE(A.TIMESTAMP) >= ? AND TO_DATE(A.TIMESTAMP) <= ? " : " CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.timestamp))) >= ? AND  CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,A.timestamp))) <= ? ")
                    .toString();
			String sqlWhere = "";

			// Status, quantity and type use 1 and 2 as the two filter values; any other value
			// leaves that filter out.
			if ( status == 1 )
				sqlWhere += " AND PROCESSED = 'N' ";
			else if ( status == 2 )
				sqlWhere += " AND PROCESSED = 'Y' ";

			if ( quantity == 1 )
				sqlWhere += " AND AMOUNT > 0 ";
			else if ( quantity == 2 )
				sqlWhere += " AND AMOUNT < 0 ";

			if ( type == 1 )
				sqlWhere += " AND FIXEDAMOUNT = 'Y' ";
			else if ( type == 2 )
				sqlWhere += " AND FIXEDAMOUNT = 'N' ";

			// -1 means "no bound" for each range limit; the numbers are concatenated into the SQL,
			// not bound, so they add no placeholders.
			if ( minDistributionPointNo != -1 )
				sqlWhere += " and B.DISTRIBUTIONPOINTNUMBER >= " + String.valueOf(minDistributionPointNo);

			if ( maxDistributionPointNo != -1 )
				sqlWhere += " and B.DISTRIBUTIONPOINTNUMBER <= " + String.valueOf(maxDistributionPointNo);

			if ( minCustomerNo != -1 )
				sqlWhere += " and D.CUSTOMERNUMBER >= " + String.valueOf(minCustomerNo);

			if ( maxCustomerNo != -1 )
				sqlWhere += " and D.CUSTOMERNUMBER <= " + String.valueOf(maxCustomerNo);

			// When no origin flag is set no origin clause is added at all, so every origin
			// matches; flags set together are OR-ed inside one parenthesised group.
			if (origin1 || origin2 || origin3 || origin4 || origin5 ||
							origin6 || origin7 || origin8 || origin9 || origin10 )
			{
				sqlWhere += " AND (";
				String additWhere = "";

				// Origin 1 is split by soil count subtype: flag 1 selects subtype 1, flag 9
				// subtype 2, flag 10 subtype 3.
				if (origin1)
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 1) ";

				if (origin2)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 2";
				}

				if (origin3)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 3";
				}

				if (origin4)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 4";
				}

				if (origin5)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 5";
				}

				if (origin6)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 6";
				}

				if (origin7)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 7";
				}

				if (origin8)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " ORIGIN = 8";
				}

				if (origin9)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 2)";
				}

				if (origin10)
				{
					if (!additWhere.equals(""))
						additWhere += " OR ";
					additWhere += " (ORIGIN = 1 AND SOILCOUNTSUBTYPE = 3)";
				}

				sqlWhere += (additWhere +")");

			}

			sqlStatement += sqlWhere;
			// On Oracle the rows are locked with FOR UPDATE; on other servers the holdlock,rowlock
			// hint after the table name does the locking, so both dialects lock the selected rows
			// inside the caller's transaction.
			sqlStatement += (isOracleServer() ? " FOR UPDATE OF A.DELIVERYVARIATIONS_ID " : "");
			stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in the order they appear in the SQL: business-unit ids first
            // (one for data history, two for customer), then the two delivery dates, then the two
            // creation dates. Changing the order of the appended clauses requires changing this
            // binding order too.
            int idx = 1;
            if (onlyCurrentBUForDataHistory)
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            if (onlyCurrentBUForCustomer) {
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx++,getSession().getCurrentBusinessUnit().getID());
            }
			stmt.setDate(idx++, fromDeliveryDate);
			stmt.setDate(idx++, toDeliveryDate);
			stmt.setDate(idx++, fromCreationDate);
			stmt.setDate(idx++, toCreationDate);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; the list grows as matches are
			// added.
			al = new ArrayList(rs.getFetchSize());

			int i =0;

			while (rs.next()) {
				long id = rs.getLong(1);
				long departmentNr = rs.getLong(3);
				// The department range is checked here in Java rather than in SQL, so both limits
				// always apply; -1 is not treated as "no bound" for departments the way it is for
				// customers and distribution points.
				if ( minDepartmentCode <= departmentNr && maxDepartmentCode >= departmentNr )
					al.add(id);
			}
		}catch (Exception e) {
			// On error the handler is called and whatever has been collected so far is returned,
			// which is null if the failure happened before the query ran.
			ExceptionHandlerServer.handle(e);
			return al;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * This method returns the total amount of the existing delivery variations
     * up to the delivery date of the given delivery variation.
     * @param trans      The transaction to use
     * @param po         The delivery variation the search criteria are taken from
     * @return           The summed amount (0 if none found)
     * @throws ServerArchipelException
     */
    @Override
    public int getExistenDeliveryVariationsTotalAmount(Transaction trans, PersistentObject po) throws ServerArchipelException {
		DeliveryVariations dv = (DeliveryVariations)po;
		int amount = 0;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=-1;

		try {
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";

			// A missing packing note matches rows whose PACKINGNOTE_ID is null or 0, and then has
			// no placeholder, so the bind below must be skipped for the same condition.
			if(dv.getPackingNote()==null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";

			sqlStatement += (	"PROCESSED = ? and " +
								"DELIVERYDATE <= ? ");

 			stmt = con.prepareStatement(sqlStatement);

 			int idx=1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if(dv.getPackingNote()!=null)
			stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed()?"Y":"N");
			stmt.setDate(idx++, dv.getDeliveryDate());

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Sums AMOUNT over all matching rows with DELIVERYDATE on or before the DV's date;
				// with no rows the result is 0, and an error also returns 0.
				amount += rs.getInt(4);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return amount;
	}

	/**
	 * This method gets the ID of an DeliveryVariation. The function loads (if DV already exist)
	 * the DVO with data from the database.
	 * @param trans The transaction to use
	 * @param po The DV which holds information of the DV (like distributionpoint etc..)
	 * @return The ID of the DV (-1 if not found)
	 * @throws ServerArchipelException
	 */
	@Override
	public long getUnique(Transaction trans, DeliveryVariations po)  throws ServerArchipelException
	{
		DeliveryVariations dv = po;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=-1;

		try {
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP, AMOUNT  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and ";

			// Each optional reference follows the same rule: when it is null the SQL matches null
			// or 0 and adds no placeholder; otherwise it adds "= ?", which must be bound in the
			// same order below.
			if(dv.getPackingNote()==null)
				sqlStatement += "nvl(PACKINGNOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "PACKINGNOTE_ID = ? and ";
			sqlStatement += (	"PROCESSED = ? and " +
								"DELIVERYDATE = ? and " +
								"ORIGIN = ? and ");
			if(dv.getCauseNote()==null)
				sqlStatement += "nvl(CAUSENOTE_ID, 0) = 0 and ";
			else
				sqlStatement += "CAUSENOTE_ID = ? and ";
			if(dv.getReasonCode()==null)
                sqlStatement += "nvl(REASONCODE_ID, 0) = 0 and ";
			else
                sqlStatement += "REASONCODE_ID = ? and ";
			if(dv.getAdjustmentReason()==null)
                sqlStatement += "nvl(ADJUSTMENTREASON_ID, 0) = 0 and ";
			else
                sqlStatement += "ADJUSTMENTREASON_ID = ? and ";
			if(dv.getWebOrderLine() ==null)
                sqlStatement += "nvl(WEBORDERLINE_ID, 0) = 0 and ";
			else
                sqlStatement += "WEBORDERLINE_ID = ? and ";
			// REFERENCE is compared case-insensitively and ignoring surrounding blanks; a null
			// reference matches only rows whose REFERENCE is null.
			if (dv.getReference() == null)
                sqlStatement +=  "REFERENCE is null and ";
            else
                sqlStatement +=  "lower(trim(REFERENCE)) = lower(trim(?)) and ";
            sqlStatement += "UPDATERENTQTY = ? and ";
            sqlStatement += "SOILCOUNTSUBTYPE = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int idx=1;
			stmt.setLong(idx++, dv.getDistributionPoint().getID());
			stmt.setLong(idx++, dv.getProduct().getID());
			stmt.setLong(idx++, dv.getSizeDefinition().getID());
			stmt.setLong(idx++, dv.getFinishingMethod().getID());
			if(dv.getPackingNote()!=null)
				stmt.setLong(idx++, dv.getPackingNote().getID());
			stmt.setString(idx++, dv.isProcessed()?"Y":"N");
			stmt.setDate(idx++, dv.getDeliveryDate());
			stmt.setInt(idx++, dv.getOrigin());
			if(dv.getCauseNote()!=null)
				stmt.setLong(idx++, dv.getCauseNote().getID());
            if(dv.getReasonCode()!=null)
                stmt.setLong(idx++, dv.getReasonCode().getID());
            if(dv.getAdjustmentReason()!=null)
                stmt.setLong(idx++, dv.getAdjustmentReason().getID());
            if(dv.getWebOrderLine()!=null)
                stmt.setLong(idx++, dv.getWebOrderLine().getID());
			if(dv.getReference()!=null)
                stmt.setString(idx++, dv.getReference());
			stmt.setString(idx++, dv.isUpdateRentQty()?"Y":"N");
            stmt.setInt(idx++, dv.getSoilCountSubType());

			rs = stmt.executeQuery();
			// Only the first matching row is used; if several rows match, which one is loaded
			// depends on the database's row order.
			if (rs.next()) {
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				dv.setAmount(rs.getInt(4));
				id = dv.getID();
			}
		}catch(Exception ex) {
				ExceptionHandlerServer.handle(ex);
			// Errors return -1, the same value as "not found", so callers cannot tell the two
			// apart.
			return -1;
		}finally {
			DbUtils.close(rs, stmt);
		}

		return id;
	}

    /**
     * This method gets the ID of an DeliveryVariation. The function loads (if DV already exist)
     * the DVO with data from the database.
     * @param trans The transaction to use
     * @param po The DV which holds information of the DV (like distributionpoint etc..)
     * @return The ID of the DV (0 if not found)
     * @throws ServerArchipelException
     */
    @Override
    public long getDeliveryVariationID(Transaction trans, PersistentObject po) throws ServerArchipelException
    {
        // -1 selects the fallback lookup: origin 2 with no soil count subtype condition.
        return getDeliveryVariationID(trans, po, -1);
    }

	/**
	 * Looks up an unprocessed DV without packing note. With origin -1 it searches
	 * for origin 2 and ignores the soil count subtype; otherwise it uses the DV's
	 * origin and soil count subtype.
	 */
	@Override
	public long getDeliveryVariationID(Transaction trans, PersistentObject po, long origin) throws ServerArchipelException
	{
		DeliveryVariations dv = (DeliveryVariations)po;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		long id=0;

		try {
			sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP  " +
				"from DELIVERYVARIATIONS where " +
				"DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and " +
				"nvl(PACKINGNOTE_ID, 0) = 0 and " +
				"PROCESSED = 'N' and " +
				"DELIVERYDATE = ? and " +
				"ORIGIN = ? and " +
						(dv.getCauseNote()!=null?"CAUSENOTE_ID = ? and ":"nvl(CAUSENOTE_ID, 0) = 0 and ")+
                        "UPDATERENTQTY = ? " +
                        " \n" +(origin!=-1 ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " ");
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, dv.getDistributionPoint().getID());
			stmt.setLong(index++, dv.getProduct().getID());
			stmt.setLong(index++, dv.getSizeDefinition().getID());
			stmt.setLong(index++, dv.getFinishingMethod().getID());
			stmt.setDate(index++, dv.getDeliveryDate());
			// With origin -1, origin 2 is searched instead of the DV's own origin; otherwise the
			// DV's origin is used, not the numeric value passed in.
			stmt.setInt(index++, origin!=-1 ? dv.getOrigin() : 2);
			if(dv.getCauseNote()!=null)
				stmt.setLong(index++, dv.getCauseNote().getID());

            stmt.setString(index++, dv.isUpdateRentQty()?"Y":"N");

            if (origin!=-1)
                stmt.setLong(index++, dv.getSoilCountSubType());

			rs = stmt.executeQuery();
			if (rs.next()) {
				dv.setID(rs.getLong(1));
				dv.setSystemUserID(rs.getLong(2));
				dv.setTimestamp(rs.getTimestamp(3));
				id = dv.getID();
			}
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		    // Errors return 0, the same value as "not found" for this method.
		    return 0;
		}finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * This method checks if this DV already exist in the DB by checking a few
	 * relevant fields.
	 * @param trans The transaction to use
	 * @param distrPointID long
	 * @param productID long
	 * @param sizeDefID long
	 * @param finMethID long
	 * @param packingNoteID long
	 * @param processed boolean
	 * @param deliveryDate Date
	 * @return long	The ID if found, -1 otherwise
	 * @throws ServerArchipelException
	 */
	@Override
	public long getDeliveryVariationID(Transaction trans,
										long distrPointID,
										long productID, long sizeDefID, long finMethID,
										long packingNoteID, boolean processed,
										Date deliveryDate, int origin, long causeNoteID,
		boolean updateRentQty, int soilCountSubType) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {
			sqlStatement = new StringBuilder()
                    .append("select DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS where ")
					.append("DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and ")
                    .append((( finMethID > 0 ) ? " FINISHINGMETHOD_ID = ? and " : ""))
					.append("nvl(PACKINGNOTE_ID, 0) = ? and ")
					.append("PROCESSED = ? and ")
					.append("DELIVERYDATE = ? and ")
					.append("ORIGIN = ? and ")
					.append("nvl(CAUSENOTE_ID, 0) = ? and ")
			        .append("UPDATERENTQTY = ? " +
                            " \n" + (origin!=-1 ? " and nvl(SOILCOUNTSUBTYPE, 0) = nvl(?, 0) " : " "))
					.toString();

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, distrPointID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefID);
            if ( finMethID > 0 )
                stmt.setLong(index++, finMethID);
			stmt.setLong(index++, packingNoteID);
			stmt.setString(index++, processed?"Y":"N");
			stmt.setDate(index++, deliveryDate);
			// With origin -1, origin 3 is searched and the soil count subtype condition is left
			// out.
			stmt.setInt(index++, origin != -1 ? origin : 3);
			stmt.setLong(index++, causeNoteID);

            stmt.setString(index++, updateRentQty?"Y":"N");

            if (origin!=-1)
                stmt.setLong(index++, soilCountSubType);

			rs = stmt.executeQuery();

			if (rs.next())
			return rs.getLong(1);
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
	    	return -1;
		}finally {
			DbUtils.close(rs, stmt);
		}
		// -1 is returned both when no row matches and after an error.
		return -1;
	}

    /**
     * This method looks up the processed stock count DV (origin 2) matching the
     * given DV and, if found, loads its ID, user and timestamp into the DV,
     * marks it processed and stores it.
     * @param trans The transaction to use
     * @param po The DV which holds the search criteria
     * @throws ServerArchipelException
     */
    public void updateProcessedStockCountDeliveryVariation(Transaction trans, PersistentObject po)
            throws ServerArchipelException {
        DeliveryVariations dvo = (DeliveryVariations)po;
        DeliveryVariations dv = dvo;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            sqlStatement = "select DELIVERYVARIATIONS_ID, SYSTEMUSER_ID, TIMESTAMP  " +
                "from DELIVERYVARIATIONS where " +
                "DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and  FINISHINGMETHOD_ID = ? and " +
                "nvl(PACKINGNOTE_ID, 0) = 0 and " +
                "PROCESSED = 'Y' and " +
                "DELIVERYDATE = ? and " +
                "ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 " +

                        "and UPDATERENTQTY = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty()?"Y":"N");




            rs = stmt.executeQuery();
            if (rs.next()) {
                // The DV passed in takes on the found row's identity, so the store below writes to
                // that existing row, not to a new one.
                dv.setID(rs.getLong(1));
                dv.setSystemUserID(rs.getLong(2));
                dv.setTimestamp(rs.getTimestamp(3));
                dv.setProcessed(true);
                // Nothing is stored when no row matches; errors are passed to the handler and the
                // method returns normally.
                store(trans, dv);
            }
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        }finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }

	///////////////////////////////////////
	// End  IPDDeliveryVariations implementation
	///////////////////////////////////////
}
