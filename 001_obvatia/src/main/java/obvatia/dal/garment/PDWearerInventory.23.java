package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Data access for wearer inventories.
 */
@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory>
	implements IPDWearerInventory {

	private IPDSizeDefinition pdSizeDefinition;

	private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;

	private IPDResidualValueScheme pdResidualValueScheme;

	@Override
	public ArrayList getWearerInventoryToInvoiceDepreciationLoss(Transaction trans, ArrayList wInvLines,Date invoiceEndDate,
			long depreciationSchemeID,ProductListPerCustomer plpc)
	throws ServerArchipelException {

		// A null input list yields null, not an empty list.
		if (wInvLines == null) {
			return null;
		}

		ResidualValueScheme depreciationScheme = null;
		depreciationScheme = new ResidualValueScheme(depreciationSchemeID);


		String sqlCircInvExceptCog = " select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal " +
		"    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n " +
		"  where u1.uniqueitem_id = u2.uniqueitem_id\n " +
		"    and u2.status_id = ?\n "+
		"    and u2.customerowned = 'N'\n " +
		"    and uifi.uniqueitem_id = u2.uniqueitem_id\n "+
		"    and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n "+
		"    and u1.chargedforloss = 'N'\n " +
		"    and u2.stay_id = s.stay_id\n "+
		"    and s.staytype = 1\n "+
		"    and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n "+
		"    and u1.freeextragarment = 'N' \n"+
		"and u1.wearerinventory_id = ? " ;


		String sqlCircInvExceptCogNui = "SELECT A.ISSUEDATE  "+
		"  FROM NONUNIQUEITEM A\n " +
		"  WHERE A.chargedforloss = 'N'\n "+
		"  AND A.freeitem = 'N' " +
		"AND A.WEARERINVENTORY_ID = ? ";

		String sqlSubSelectUI = "FROM UNIQUEITEMNONPOOL UINP, "+
		"UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, uniqueitemfixedinfo uifi WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "+
		" AND UI.STAY_ID = S.STAY_ID \n"+
		"AND S.STAYTYPE = 1\n"+
		"AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n"+
		"AND UI.STATUS_ID = ? AND  UI.customerowned = 'N' AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID AND UIF.FLAG_ID = ? AND UIF.STARTDATE <= ? AND UINP.CHARGEDFORLOSS = 'N'"+
		" and uifi.uniqueitem_id = ui.uniqueitem_id\n"+
		"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0"+
		" AND UINP.WEARERINVENTORY_ID = ?";

		String sqlSubSelectNUI = "FROM NONUNIQUEITEM A "+
		"WHERE  A.FLAG_ID = ? AND A.FLAGSTARTDATE <= ? AND A.CHARGEDFORLOSS = 'N' AND A.WEARERINVENTORY_ID = ? ";


		String sqlReplacement = "SELECT uifi.daysincircprevissue,uifi.lastissuedate, ui.washestotal " + sqlSubSelectUI;

		String sqlReplacementNui = "SELECT A.ISSUEDATE " + sqlSubSelectNUI;
		try {
			// Plant ID -1 is used when there is no session, business unit or plant.
			Flag autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans,
					4,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)?
									getSession().getCurrentBusinessUnit().getPlant().getID():-1);

			Flag autoDecreaseMaxInventoryFlag = AppServer.getInstance().getAutoFlag(trans,
					7,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)?
									getSession().getCurrentBusinessUnit().getPlant().getID():-1);

			Iterator it = wInvLines.iterator();
			ArrayList result = new ArrayList();
			while (it.hasNext()) {
				Hashtable hashInactiveW = new Hashtable();
				Hashtable hashReplacement = new Hashtable();
				Hashtable hashDecrease = new Hashtable();
				WearerInventory wInv  = (WearerInventory) it.next();
				// A size-star plan line matches every size of the product, so only the product and
				// finishing method must then agree.
				if (wInv.getProduct().getID()==plpc.getProduct().getID()
						&& (wInv.getSizeDefinition().getID()==plpc.getSizeDefinition().getID()
								|| plpc.getSizeDefinition().getID() == pdSizeDefinition.getSizeStarID() )
								&& wInv.getFinishingMethod().getID()==plpc.getFinishingMethod().getID()) {
					// Active branch: both the inventory and its wearer are inactive no earlier
					// than the invoice end date. A missing employment or wearer counts as an
					// active wearer. Otherwise the line is billed as an inactive wearer.
					if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceEndDate)>=0 &&
							( wInv.getWearerEmployment() == null || wInv.getWearerEmployment().getWearer() == null || (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(),invoiceEndDate)>=0))) {
						// add the number of percentages from  depreciation table per WearerInventoryLine
						if (wInv.getDummyFlagStartDate() != null) {
							// The unique and non-unique queries fill the same hash, so the
							// quantities of both item kinds add up per percentage.
							calculatePercentage(trans,hashReplacement ,sqlReplacement, wInv.getID(), depreciationScheme, invoiceEndDate, true, autoReplacementFlag.getID(), -1);
							calculatePercentage(trans,hashReplacement ,sqlReplacementNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, autoReplacementFlag.getID(), -1);
							if (hashReplacement.size() > 0){
								wInv.setHashLossReplacement(hashReplacement);
							}
						} else if (wInv.getDummyFlagDecreaseStartDate() != null){
							calculatePercentage(trans,hashDecrease ,sqlReplacement, wInv.getID(), depreciationScheme, invoiceEndDate, true, -1, autoDecreaseMaxInventoryFlag.getID());
							calculatePercentage(trans,hashDecrease ,sqlReplacementNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, -1, autoDecreaseMaxInventoryFlag.getID());
							if (hashDecrease.size() > 0){
								wInv.setHashLossDecreaseInv(hashDecrease);
							}
						}
					} else {
						calculatePercentage(trans,hashInactiveW ,sqlCircInvExceptCog, wInv.getID(), depreciationScheme, invoiceEndDate, true, -1, -1);
						calculatePercentage(trans,hashInactiveW ,sqlCircInvExceptCogNui, wInv.getID(), depreciationScheme, invoiceEndDate, false, -1, -1);
						if (hashInactiveW.size() > 0){
							wInv.setHashLossInactiveWearer(hashInactiveW);
						}
					}
					// Only lines matching the plan product, size and finishing method are
					// returned. The loss hashes are attached only when at least one item was
					// counted.
					result.add(wInv);
				}
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any error the error is handled and null is returned instead of a partial list.
			return null;

		}
	}

	/**
	 * Counts the items of the wearer inventory found by the given query per residual value
	 * percentage into hash (percentage -> quantity).
	 */
	private void calculatePercentage(Transaction trans, Hashtable hash, String sql,
			long wInvID,ResidualValueScheme depreciationScheme,Date invoiceEndDate, boolean uniqueItem,long replacementFlagID, long decreaseFlagID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The scheme is loaded again on every call, so each inventory line triggers one load
			// per query.
			pdResidualValueScheme.load(trans, depreciationScheme);

			stmt = con.prepareStatement(sql);
			int index = 1;

			// Binds must follow the placeholder order: status (unique queries only), then flag and
			// date, then the inventory ID. At most one of the two flag IDs may be positive.
			// Otherwise the statement gets more binds than placeholders.
			if (uniqueItem) {
				stmt.setLong(index++, getStatusInCircID());
			}
			// A flag ID of -1 means the query has no flag and date placeholders.
			if (replacementFlagID > 0){
				stmt.setLong(index++, replacementFlagID);
				stmt.setDate(index++,invoiceEndDate);
			}
			if (decreaseFlagID > 0){
				stmt.setLong(index++, decreaseFlagID);
				stmt.setDate(index++,invoiceEndDate);
			}
			stmt.setLong(index++, wInvID);

			rs = stmt.executeQuery();
			index = 1;
			int daysIncircPrevIssue = 0;
			Date lastIssueDate = null;
			int washesTotal = 0;

			while (rs.next()){
				index = 1;
				if (uniqueItem) {
					daysIncircPrevIssue = rs.getInt(index++);
					lastIssueDate  = rs.getDate(index++);
					washesTotal = rs.getInt(index++);
				} else {
					lastIssueDate  = rs.getDate(index++);
				}
				// Non-unique items carry no circulation days or wash count, so 0 is passed for
				// both. Element 1 of the result holds the residual value percentage.
				ArrayList ret = depreciationScheme.determineResidualValue(invoiceEndDate, uniqueItem?daysIncircPrevIssue:0, lastIssueDate , uniqueItem?washesTotal:0);
				double calculatedPercentage = ((Double)ret.get(1)).doubleValue();
				// Items with an equal percentage share one key. For example, three items at 40 and
				// one at 60 give {40=3, 60=1}.
				Integer qty = (Integer)hash.get(calculatedPercentage);
				if (qty == null){
					qty = 1;
					hash.put(calculatedPercentage, qty);
				}else {
					qty = qty.intValue() + 1;
					hash.put(calculatedPercentage, qty);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

	}

	@Override
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(Transaction trans, ArrayList wInvLines,Date invoiceDate,
			long depreciationSchemeID,long productID)
	throws ServerArchipelException {

		try{
			if (wInvLines == null) {
				return null;
			}

			ResidualValueScheme depreciationScheme = null;
			depreciationScheme = new ResidualValueScheme(depreciationSchemeID);


			String sqlU = "select uifi.daysincircprevissue,uifi.lastissuedate, u2.washestotal\n" +
			"    from uniqueitemnonpool u1, uniqueitem u2, uniqueitemfixedinfo uifi\n " +
			"  where  u1.uniqueitem_id = u2.uniqueitem_id\n" +
			"     and u2.status_id = ?\n" +
			"     and u2.customerowned = 'N'\n" +
			"     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
			"     and u1.wearerinventory_id = ?";


			String sqlNui = "SELECT A.ISSUEDATE\n" +
			"    FROM NONUNIQUEITEM A\n" +
			"   WHERE A.chargedforloss = 'N'\n" +
			"     AND A.freeitem = 'N'\n" +
			"     AND A.WEARERINVENTORY_ID = ?";

			Iterator it = wInvLines.iterator();
			Hashtable hash = null;
			ArrayList result = new ArrayList();
			WearerInventory wInv = null;
			while (it.hasNext()) {
				hash = new Hashtable();

				wInv  = (WearerInventory) it.next();
				if (wInv.getProduct().getID() == productID) {
					// The unique query has no flag or stay conditions. Every item in circulation
					// status of the inventory is counted here.
					calculatePercentage(trans, hash ,sqlU, wInv.getID(), depreciationScheme, invoiceDate, true, -1, -1);
					calculatePercentage(trans, hash ,sqlNui, wInv.getID(), depreciationScheme, invoiceDate, false, -1, -1);
					if (hash.size() > 0){
						wInv.setHashLossInactivePLPC(hash);
					}
				}
				// Unlike the plan-matched variant, every line is returned. Only lines of the given
				// product get the inactive-plan hash.
				result.add(wInv);
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;

		}
	}

	/**
	 * Attaches the automatic decrease flag with the current date to at most qty nonuniqueitem
	 * records of the WearerInventory that don't carry that flag yet.
	 * @param trans Transaction
	 * @param wInvID long the WearerInventory ID to search for
	 * @param qty int the max number of records that should be updated
	 */
	@Override
	public void attachDecreaseFlagNonUniqueItem(Transaction trans,long wInvID,int qty) throws ServerArchipelException{
		Flag flagManualReturnToStock = null;
		try {
			flagManualReturnToStock = AppServer.getInstance().getAutoFlag(trans,
					7,
					(getSession()!=null && getSession().getCurrentBusinessUnit()!=null
							&& getSession().getCurrentBusinessUnit().getPlant()!=null)
							?getSession().getCurrentBusinessUnit().getPlant().getID():-1);

		} catch (Exception sae) {
			ExceptionHandlerServer.handleWithLogOnly(sae, "");
		}

		// If the automatic flag cannot be obtained, nothing is updated.
		if (flagManualReturnToStock == null)
			return;

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The rownum limit caps the update at qty rows, and which rows are picked is not
			// ordered. The nvl makes rows with no flag count as not yet flagged, so repeated calls
			// skip rows that already carry the flag.
			stmt = conn.prepareStatement("update nonuniqueitem nu\n" +
					"set nu.flag_id = ?, nu.flagstartdate = ?\n" +
					"where nu.wearerinventory_id = ? and  nvl(nu.flag_id, 0) <> ? and rownum <= ? ");

			int idx = 1;
			stmt.setLong(idx++,flagManualReturnToStock.getID());
			// The flag start date is the current server date, not the invoice date.
			java.sql.Date currentdate = new Date(System.currentTimeMillis());
			stmt.setDate(idx++, currentdate);
			stmt.setLong(idx++, wInvID);
			stmt.setLong(idx++, flagManualReturnToStock.getID());
			stmt.setInt(idx++, qty);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public WearerInventory getWearerInventoryForGD(Transaction trans, long customerNumber, Object personalNumber,
			String productCode, String sizeCode, long finishingMethodID,
			int useWearerIDField)
	throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerInventory wi = null;
		String query = null;

		try {
			query = "SELECT "+
			"WI.WEARERINVENTORY_ID\n" +
			"  FROM WEARERINVENTORY  WI,\n" +
			"       WEAREREMPLOYMENT WE,\n" +
			"       WEARER           W,\n" +
			"       CUSTOMER         C,\n" +
			"       PRODUCT          P,\n" +
			"       SIZEDEFINITION   SD\n" +
			" WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID\n" +
			"   AND W.WEARER_ID = WE.WEARER_ID\n" +
			"   AND P.PRODUCT_ID = WI.PRODUCT_ID\n" +
			"   AND SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID\n" +
			"   AND C.CUSTOMER_ID = W.CUSTOMER_ID\n" +
			"   AND C.CUSTOMERNUMBER = ?\n" +
			(useWearerIDField == 0?"   AND W.WEARERNUMBER = ?\n":"   AND W.CUSTOMEREMPLOYEENUMBER = ?\n")+
			"   AND nvl(P.LEGACYPRODUCTCODE, P.Code) = ?\n" +
			"   AND nvl(SD.LEGACYSIZECODE, SD.Code) = ?" +
			"   AND WI.FINISHINGMETHOD_ID = ?";

			stmt = con.prepareStatement(query);
			stmt.setLong(1, customerNumber);
			// The personal number must be a Long or a String. Any other type fails the cast.
			if (personalNumber instanceof Long) {
				stmt.setLong(2, ((Long)personalNumber).longValue());
			}
			else {
				stmt.setString(2, (String)personalNumber);
			}
			stmt.setString(3, productCode);
			stmt.setString(4, sizeCode);
			stmt.setLong(5, finishingMethodID);

			rs = stmt.executeQuery();

			// Only the first matching inventory is taken. The result is null when none matches.
			if (rs.next()){
				wi = new WearerInventory(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return wi;
	}

	@Override
	public void updateWearerInventoryForGD(Transaction trans,
			long wearerInventoryID, long dispenseCredit,
			String personalizedGarment) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String query = "UPDATE WEARERINVENTORY WI SET WI.DISPENSECREDIT = ?,\n" +
					" WI.PERSONALIZEDGARMENT = ?\n"+
					" WHERE WI.WEARERINVENTORY_ID = ?";

			stmt = con.prepareStatement(query);
			stmt.setLong(1, dispenseCredit);
			stmt.setString(2, personalizedGarment);
			stmt.setLong(3, wearerInventoryID);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateWearerInventoriesDateInactiveInSettlement(Transaction trans,
			ArrayList inventories)
	throws ServerArchipelException {

		if (inventories == null || inventories.size()==0)
			return;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = null;
			String inClause = "";

			StringBuilder inClauseStringBuilder = new StringBuilder();
			Iterator it = inventories.iterator();
			boolean first = true;

			while (it.hasNext()) {
				// Each element must be a Long. The IDs are joined as text into the IN list, for
				// example "12, 15, 20".
				ABSUtil.concatenateStringsToStringBuilder ( inClauseStringBuilder, new String[]{first ? "" : ", ", ((Long)it.next()).toString()});
				if (first)
					first=false;
			}

			inClause = inClauseStringBuilder.toString();

			// Each inventory takes the inactive date of its own wearer through the employment. A
			// missing wearer row sets the date to null.
			sqlStatement = " update WEARERINVENTORY set WEARERINVENTORY.DATEINACTIVE = (select w.dateinactive\n" +
			"  from wearer w, weareremployment we, wearerinventory wi\n" +
			" where wi.weareremployment_id = we.weareremployment_id\n" +
			"   and we.wearer_id = w.wearer_id\n" +
			"   and wi.wearerinventory_id = WEARERINVENTORY.wearerinventory_id  \n" +
			"), SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY.WEARERINVENTORY_ID in ("+inClause+")";

			stmt = con.prepareStatement(sqlStatement);
			int i=1;

			stmt.setLong(i++, trans.getSysUserID());
			stmt.setTimestamp(i++,new Timestamp(System.currentTimeMillis()));

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long addWearerInventoryWithProductConversion (Transaction trans, WearerInventory wi,  PersistentObject wiWithProductConversion, boolean createPhaseInWi)
	throws ServerArchipelException {
		try {
			try {
				create(trans, wi);
				DTOPhaseOutWearerInventory dtoPowi = (DTOPhaseOutWearerInventory)wiWithProductConversion;
				WearerInventory phaseInWi = dtoPowi.getPhaseInWearerInventory();
				// Only on the SMG database is the phase-in inventory activated with today's date.
				if ("SMG".equals(AppServer.getInstance().getDatabaseCode())) {
					phaseInWi.setDateActive(new Date(System.currentTimeMillis()));
				}

				// When no phase-in inventory is created here, phaseInWi must already be persisted,
				// because the phase-out record links to its ID.
				if (createPhaseInWi) {
					create(trans, phaseInWi);
				}
				// The phase-out record reuses the new inventory's ID, so create must have assigned
				// it first.
				PhaseOutWearerInventory phaseOutWearerInventory = new PhaseOutWearerInventory(wi.getID());
				phaseOutWearerInventory.setPhaseInWearerInventory(phaseInWi);
				phaseOutWearerInventory.setProductConversionSize(dtoPowi.getProductConversionSize());
				pdPhaseOutWearerInventory.create(trans, phaseOutWearerInventory);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// A return of -1 signals that creation failed after the error was handled.
				return -1;
			}
		} catch (Throwable e) {
			throw e;
		}

		return wi.getID();
	}

	@Override
	public long getProcessingBUForWI(Transaction trans, long productID, long customerID) throws ServerArchipelException {

		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Stays -1 when the customer has no activity for the product's group.
		long bu = -1;
		try {
			// The internal processing business unit takes precedence over the process business
			// unit.
			String sqlStatement
			= " SELECT NVL(CA.INTERNALPROCESSINGBU_ID, CA.PROCESSBUSINESSUNIT_ID) "
			+ " FROM PRODUCT P, PRODUCTGROUP PG, ACTIVITY A, CUSTOMERACTIVITIES CA "
			+ " WHERE P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
			+ " AND PG.ACTIVITY_ID = A.ACTIVITY_ID "
			+ " AND A.ACTIVITY_ID = CA.ACTIVITY_ID "
			+ " AND P.PRODUCT_ID = ? "
			+ " AND CA.CUSTOMER_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	@Override
	public void removeAllOtherSimilarPhaseout(Transaction trans,
			long phaseinWearerInventoryID, long phaseoutWearerInventoryID) throws ServerArchipelException {
		Connection conn = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Removes other phase-out inventories that point to the same phase-in inventory. The
			// given phase-out inventory and any with circulation inventory are kept.
			stmt = conn.prepareStatement("delete from WEARERINVENTORY wi\n" +
					"where  exists (\n" +
					"           select powi.PHASEOUTWEARERINVENTORY_ID\n" +
					"           from   PHASEOUTWEARERINVENTORY powi\n" +
					"           where  powi.PHASEOUTWEARERINVENTORY_ID = wi.WEARERINVENTORY_ID\n" +
					"           and    powi.PHASEINWEARERINVENTORY_ID = ?)\n" +
					"and    wi.WEARERINVENTORY_ID <> ?\n" +
					"and    wi.CIRCINVENTORY = 0");

			int idx = 1;
			stmt.setLong(idx++,phaseinWearerInventoryID);
			stmt.setLong(idx++,phaseoutWearerInventoryID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
}
