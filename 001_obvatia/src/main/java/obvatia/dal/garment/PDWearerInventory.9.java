package obvatia.dal.garment;

import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerInventory extends PDPOChild<WearerInventory> implements IPDWearerInventory {

	@Override
	public ArrayList getOldWearerInvOrWithReplacedItemsToInvoice(Transaction trans, long pCustomerID, Date pInvoiceDate, int pWeeksNoWarnLoss, boolean checkCirculationInventory, ArrayList alActivities) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// An empty or null activity list means no activity filter, and no activity placeholders
		// are bound.
		boolean invoicePerActivity = alActivities != null && alActivities.size() > 0;
		int chargeLossForDecreaseMax = 0;
		try {
			// If the setting cannot be read, the value stays 0, so the extra decrease-inventory
			// columns are left out of both query parts and are not read back.
			chargeLossForDecreaseMax = AppServer.getIntSettingValue("CHARGELOSSFORDECREASEMAX");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGELOSSFORDECREASEMAX");
		}
		try {
			// The plant ID falls back to -1 when there is no session, business unit or plant. Both
			// flags must be found, otherwise only the first query part runs.
			Flag flagRep = AppServer.getInstance().getAutoFlag( trans, 4,getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1 );
			Flag flagRepDec = AppServer.getInstance().getAutoFlag( trans, 7,getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1 );
			
			// Counts unique items in circulation that carry one of the two flags on or before the
			// invoice date and are not yet charged for loss. It is reused with its own
			// placeholders (status, flag, flag, date) wherever it appears.
			String sqlSubSelectUI = "FROM UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFLAG UIF, STAY S, uniqueitemfixedinfo uifi " +
	    	"WHERE UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID " +
				"AND UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
				"AND UI.STAY_ID = S.STAY_ID \n" +
				"AND S.STAYTYPE = 1\n" +
				"AND S.STAYNR IN ( 20, 22, 23, 24, 25, 26, 29 )\n" +
				"AND UI.STATUS_ID = ? " +
				"AND  UI.customerowned = 'N' " +
				"AND UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID " +
				"AND UIF.FLAG_ID in ( ?, ? ) AND UIF.STARTDATE <= ? " +
		    	"AND UINP.CHARGEDFORLOSS = 'N' and uifi.uniqueitem_id = ui.uniqueitem_id\n     and nvl (uifi.losschargeinvoiceline_id, 0) = 0 ";
			// Non-unique counterpart of the sub-select above, with placeholders flag, flag, date.
			String sqlSubSelectNUI = "FROM NONUNIQUEITEM A " + 
				"WHERE A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
				"AND A.FLAG_ID in ( ?, ? ) AND A.FLAGSTARTDATE <= ? " +
				"AND A.CHARGEDFORLOSS = 'N' ";  
			
			String sqlStatementWIColumns = "select /*+index (wemp XIF683WEAREREMPLOYMENT)*/ WINV.WEARERINVENTORY_ID, WINV.WEAREREMPLOYMENT_ID, WINV.PRODUCT_ID, WINV.SIZEDEFINITION_ID, WINV.FINISHINGMETHOD_ID, WINV.CHANGESPERWEEK, ";
			String sqlStatementWIColumns2 = "WEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, WEARER.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, WEARER.CUSTOMEREMPLOYEENUMBER, WEARER.DATEACTIVE, WEARER.DATEINACTIVE, WEMP.SEQUENCENUMBER, WINV.SWINGSUITSTATUS, WINV.DATEACTIVE, WINV.DATEINACTIVE,  ";
			String sqlStatementWITableAndWhere = "from WEARERINVENTORY WINV ";
			sqlStatementWITableAndWhere += invoicePerActivity ? " , PRODUCT P, PRODUCTGROUP PG " : " ";
			sqlStatementWITableAndWhere += ", WEARER, DISTRIBUTIONPOINT DIP, COSTCENTER CC, FINISHINGMETHOD FM " +
										   ", WEAREREMPLOYMENT WEMP left outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID " +
										   "where WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and " +
										   "WEMP.WEARER_ID = WEARER.WEARER_ID and " +
				   						   "WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
										   "FM.FINISHINGMETHOD_ID = WINV.FINISHINGMETHOD_ID and " +
				   						   "DIP.COSTCENTER_ID = CC.COSTCENTER_ID and " +
										   "WEARER.CUSTOMER_ID = ? and ";
			
			// One placeholder per activity, bound in list order after the customer ID.
			sqlStatementWITableAndWhere += invoicePerActivity ? " WINV.PRODUCT_ID = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and\n PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(alActivities.size()) + " and " : " ";
			String sqlSubSelectCOGItems = " , 0 ";
	
		    // This expression becomes column 7 (circInv). When CHARGELOSSFORDECREASEMAX is 1, a
		    // constant 0 follows it as the decrease column, so the column layout matches the union
		    // part below.
		    String sqlCircInvExceptCog = 
				"( select count(u1.uniqueitem_id) " +
				    "    from uniqueitemnonpool u1, uniqueitem u2, stay s, uniqueitemfixedinfo uifi\n" + 
				   "   where u1.uniqueitem_id = u2.uniqueitem_id\n" +
				     "     and u2.status_id = ?\n" +
				     "     and u2.customerowned = 'N'\n" + 
				     "     and uifi.uniqueitem_id = u2.uniqueitem_id\n" +
	       			"     and nvl (uifi.losschargeinvoiceline_id, 0) = 0\n" +
				     "     and u1.chargedforloss = 'N'\n" +
				     "     and u2.stay_id = s.stay_id\n" + 
				     "     and s.staytype = 1\n" +
				     "     and s.staynr in ( 20, 22, 23, 24, 25, 26, 29 )\n" +
				     "     and u1.freeextragarment = 'N' \n" +
					"and u1.wearerinventory_id = winv.wearerinventory_id ) + " +
					"( SELECT COUNT(A.NONUNIQUEITEM_ID) " +
					   "   FROM NONUNIQUEITEM A\n" +
                   "   WHERE A.chargedforloss = 'N'\n" +
                   "   AND A.freeitem = 'N' AND A.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID ) cirInv, " +
                   (chargeLossForDecreaseMax == 1 ?  " 0 ," : " ");
	    // The first part selects wearers or inventory lines that are inactive by the invoice date.
	    // The two flag-date columns are filled with WINV.DATEACTIVE, and the decrease-date columns
	    // with nulls, to keep the layout the reader expects.
	    String sqlStatement = sqlStatementWIColumns + sqlCircInvExceptCog +
							 sqlStatementWIColumns2 +
							 " 0 /*WINV.RETURNEDQTY*/, " +
							 "WINV.MAXINVENTORY, " +
							 "WINV.DATEACTIVE, " +
							 "WINV.DATEACTIVE, " +
							 (chargeLossForDecreaseMax == 1 ? " null, null, " : "") +
							 "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null " + 
							 sqlSubSelectCOGItems +
							 sqlStatementWITableAndWhere +
							 "(WEARER.DATEINACTIVE <= ? or WINV.DATEINACTIVE <= ?) and " +
							 (checkCirculationInventory ? "WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 and " : "") +
							 "WINV.CIRCINVENTORY != 0 ";
	    // The union part selects still-active lines that have flagged items. MAXINVENTORY is -1
	    // there, and the flag-date columns hold the earliest flag start dates.
	    if ( flagRep != null && flagRepDec != null ) {
			sqlStatement += " union all " +
			sqlStatementWIColumns + "(SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + "), "
			+ (chargeLossForDecreaseMax == 1 ? "(SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + "), " : "") +
			sqlStatementWIColumns2 + 
			" 0 /*WINV.RETURNEDQTY*/, -1, " + 
			"(SELECT MIN(UIF.STARTDATE) " + sqlSubSelectUI + "), " +
			"(SELECT MIN(A.FLAGSTARTDATE) " + sqlSubSelectNUI + "), "
			+ (chargeLossForDecreaseMax == 1 ? "(SELECT MIN(UIF.STARTDATE) " + sqlSubSelectUI + "), " +
					"(SELECT MIN(A.FLAGSTARTDATE) " + sqlSubSelectNUI + "), " : "")			
			+ "WEMP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, CC.CODE, FM.PRICEFACTOR, null, 0 " +
			sqlStatementWITableAndWhere +
			" WEARER.DATEINACTIVE > ? and WINV.DATEINACTIVE > ? and " +
			(checkCirculationInventory ? "WINV.CIRCINVENTORY - WINV.RETURNEDQTY > 0 and " : "") +
			"((SELECT COUNT(UI.UNIQUEITEM_ID) " + sqlSubSelectUI + ") + " +
			"(SELECT COUNT(A.NONUNIQUEITEM_ID) " + sqlSubSelectNUI + ") > 0 ) ";
			}
			// Sorting by WEAREREMPLOYMENT_ID keeps rows of one employment together. getWInvFromRS
			// reuses the employment object only across consecutive rows.
			sqlStatement += "order by 2 ";

			// Placeholders are bound strictly in the textual order of the concatenated SQL. Any
			// change to the string order must be mirrored below.
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;  
			// This binds the status for the circInv sub-select, which comes before the FROM
			// clause.
			stmt.setLong(i++, getStatusInCircID());
			stmt.setLong(i++, pCustomerID);
			if ( invoicePerActivity ) {
				for( Iterator cua = alActivities.iterator(); cua.hasNext();)
						stmt.setLong(i++, ((CustomerActivities) cua.next()).getActivity().getID());
			}
			stmt.setDate(i++, pInvoiceDate);
			stmt.setDate(i++, pInvoiceDate);
	        // Union part, in column order: the circInv count (unique items, then non-unique
	        // items), the optional decrease count, the two MIN date sub-selects, the optional
	        // decrease MIN dates, and then the WHERE clause.
	        if ( flagRep != null && flagRepDec != null ) {
	        	stmt.setLong(i++, getStatusInCircID());
	        	stmt.setLong(i++, flagRep.getID());
	        	// -1 fills the unused slot of IN (?, ?), so only the replacement flag is counted
	        	// here.
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	if ( chargeLossForDecreaseMax == 1 ) {
		        	stmt.setLong(i++, getStatusInCircID());
		        	// For the decrease columns the slots are swapped: -1 comes first and the
		        	// decrease flag second.
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
	        	}
	        	stmt.setLong(i++, getStatusInCircID());
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	stmt.setLong(i++, flagRep.getID());
	        	stmt.setLong(i++, -1);
	        	stmt.setDate(i++, pInvoiceDate);
	        	if ( chargeLossForDecreaseMax == 1 ) {
		        	stmt.setLong(i++, getStatusInCircID());
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        	stmt.setLong(i++, -1);
		        	stmt.setLong(i++, flagRepDec.getID());
		        	stmt.setDate(i++, pInvoiceDate);
		        }
		        // These bindings belong to the WHERE clause of the union part: the customer, the
		        // activities, and the two dates.
		        stmt.setLong(i++, pCustomerID);
				if ( invoicePerActivity ) {
					for( Iterator cua = alActivities.iterator(); cua.hasNext();)
						stmt.setLong(i++, ((CustomerActivities) cua.next()).getActivity().getID());
				}
				stmt.setDate(i++, pInvoiceDate);
				stmt.setDate(i++, pInvoiceDate);
				// The final count filter accepts both flags only when CHARGELOSSFORDECREASEMAX is
				// 1.
				stmt.setLong(i++, getStatusInCircID());
				stmt.setLong(i++, flagRep.getID());
				if ( chargeLossForDecreaseMax == 1 )
					stmt.setLong(i++, flagRepDec.getID());
				else
					stmt.setLong(i++,-1);
				stmt.setDate(i++, pInvoiceDate);
				stmt.setLong(i++, flagRep.getID());
				if ( chargeLossForDecreaseMax == 1 )
					stmt.setLong(i++, flagRepDec.getID());
				else
					stmt.setLong(i++,-1);
				stmt.setDate(i++, pInvoiceDate);
	        }
			rs = stmt.executeQuery();
			// The last argument must match whether the decrease columns were emitted. If it does
			// not, every later column index shifts.
			return getWInvFromRS(trans, rs, pInvoiceDate, true, false, true, false, false, (chargeLossForDecreaseMax == 1 ? true : false) );
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// The handler is called and null is returned, not an empty list.
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * This overload reads neither replacement info nor the decrease columns.
	 */
	private ArrayList getWInvFromRS(Transaction trans, ResultSet rs, Date pInvoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop) throws SQLException, ServerArchipelException {
		return getWInvFromRS(trans, rs, pInvoiceDate, selectAlsoReplacedItems, selectDeliveredQtyPerInventory, selectCOGUniqueItems, selectTempRentStop, false, false);
	}

	/**
	 * Reads rows positionally. Columns 1 and 2 are the inventory and employment IDs, so reading
	 * starts at 3. Every optional column the query emits must be either read or skipped here, or
	 * the indexes drift.
	 */
	private ArrayList getWInvFromRS(Transaction trans, ResultSet rs, Date pInvoiceDate, boolean selectAlsoReplacedItems, boolean selectDeliveredQtyPerInventory, boolean selectCOGUniqueItems, boolean selectTempRentStop, boolean replacementInfo, boolean selectDecreaseInventory) throws SQLException, ServerArchipelException {
		ArrayList al = new ArrayList();
		int idx = 3;
		long lastWEmpID = -1;
		WearerEmployment wEmp = null;
		WearerInventory wInv = null;
		while ( rs.next()) {
			// The index is reset for each row.
			idx = 3;
			wInv = new WearerInventory(rs.getLong(1));
			wInv.setProduct(new Product(rs.getLong(idx++)));
			wInv.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			wInv.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
			wInv.setChangesPerWeek(rs.getInt(idx++));
			wInv.setCircInventory(rs.getInt(idx++));
			if (selectDecreaseInventory)
				wInv.setDecreaseInventory(rs.getInt(idx++));
			long wEmpID = rs.getLong(2);
			// The employment is built only when the ID changes from the previous row. This depends
			// on the query being ordered by employment ID.
			if ( lastWEmpID != wEmpID ) {
				lastWEmpID = wEmpID;
				wEmp = new WearerEmployment(wEmpID);
				// With the left outer join, a missing locker gives a null ID. getLong returns 0
				// for it.
				wEmp.setLocker(new Locker(rs.getLong(idx++)));
				wEmp.getLocker().setBank(rs.getString(idx++));
				wEmp.getLocker().setLocker(rs.getString(idx++));
				wEmp.setWearer(new Wearer(rs.getLong(idx++)));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
				wEmp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				wEmp.getWearer().setDateActive(rs.getDate(idx++));
				wEmp.getWearer().setDateInactive(rs.getDate(idx++));
				wEmp.setSequenceNumber(rs.getShort(idx++));
				// price stuff
				wEmp.setActualPrice(pdWearerEmpPrice.getActualPrice(trans, wEmp.getID(), pInvoiceDate));
			}
			else {
				// same employment as the previous row: skip its columns
				idx++;
				// Ten skipped columns match the ten employment columns read in the branch above.
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
				idx++;
			}
			wInv.setSwingSuitStatus(rs.getShort(idx++));
			wInv.setDateActive(rs.getDate(idx++));
			wInv.setDateInActive(rs.getDate(idx++));
			wInv.setReturnedQty(rs.getInt(idx++));
			wInv.setMaxInventory(rs.getInt(idx++));
			wInv.setWearerEmployment(wEmp);
			wInv.setActualPrice(pdWearerInvPrice.getActualPrice(trans, wInv.getID(), pInvoiceDate));
			// Rows from the replacement query carry flag dates in place of delivered-quantity and
			// rent-stop columns.
			if (selectAlsoReplacedItems) {
				Date minFlagU = rs.getDate(idx++);
				if ( rs.wasNull() )
					minFlagU = null;
				Date minFlagNU = rs.getDate(idx++);
				if ( rs.wasNull() )
					minFlagNU = null;
				Date minDate = null;
				if ( minFlagU == null ) {
					minDate = minFlagNU;
				}
				else if ( minFlagNU == null )
					minDate = minFlagU;
				else {
					// The earlier of the two dates wins. For example, 2024-03-01 and 2024-02-15
					// give 2024-02-15. On equal dates the unique-item date is taken.
					minDate = ( ABSUtil.compareSQLDates( minFlagU, minFlagNU ) <= 0 ? minFlagU : minFlagNU );
				}
				// When neither date is present, the maximum date stands in, so such lines sort or
				// compare as never flagged.
				wInv.setDummyFlagStartDate( minDate != null ? minDate : ABSUtil.getABSMaxDate() );
				if (selectDecreaseInventory) {
					Date minDecreaseFlagU = rs.getDate(idx++);
					if ( rs.wasNull() )
						minDecreaseFlagU = null;
					Date minDecreaseFlagNU = rs.getDate(idx++);
					if ( rs.wasNull() )
						minDecreaseFlagNU = null;
					Date minDecreaseDate = null;
					if ( minDecreaseFlagU == null ) {
						minDecreaseDate = minDecreaseFlagNU;
					}
					else if ( minDecreaseFlagNU == null )
						minDecreaseDate = minDecreaseFlagU;
					else {
						minDecreaseDate = ( ABSUtil.compareSQLDates( minDecreaseFlagU, minDecreaseFlagNU ) <= 0 ? minDecreaseFlagU : minDecreaseFlagNU );
					}
					// The same rule applies here: the earlier decrease date is taken, with the
					// maximum date when none is present.
					wInv.setDummyFlagDecreaseStartDate( minDecreaseDate != null ? minDecreaseDate : ABSUtil.getABSMaxDate() );
				}
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
				wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				// Skips the constant null column that follows PRICEFACTOR.
				idx++;
				// In the query above this is the constant 0 column (sqlSubSelectCOGItems or
				// literal 0).
				if ( selectCOGUniqueItems ) {
					wInv.setCircInvCOG(rs.getInt(idx++));
				}
			}
			else {
				wInv.getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(idx++)));
				wInv.getWearerEmployment().getDistributionPoint().getCostCenter().setCode(rs.getString(idx++));
				wInv.getFinishingMethod().setPriceFactor(rs.getInt(idx++));
				if ( selectDeliveredQtyPerInventory )
					wInv.setDeliveredQtyPerInventory(rs.getInt(idx++));
				else
					idx++;
				if ( selectCOGUniqueItems )
					wInv.setCircInvCOG(rs.getInt(idx++));
				else 
					idx++;
				if (selectTempRentStop) {
					wInv.setTemporaryRentStopStartDate(rs.getDate(idx++));
					wInv.setTemporaryRentStopEndDate(rs.getDate(idx++));
					// Despite its name, this first ID is used for the purchase order itself.
					// wasNull keeps the reference unset when the column is null.
					long contractPOLineID = rs.getLong(idx++);
					if (!rs.wasNull())
						wInv.setContractPurchaseOrder(new ContractPurchaseOrder (contractPOLineID));
					contractPOLineID = rs.getLong(idx++);
					if (!rs.wasNull())
						wInv.setContractPurchaseOrderLine(new ContractPurchaseOrderLine (contractPOLineID));
				}
				else {
					// Four skipped columns match the two dates and two IDs read above.
					idx++;
					idx++;
					idx++;
					idx++;
				}
				if (replacementInfo) {
					wInv.setOldMaxInventory(rs.getInt(idx++));
					wInv.setOldChangesPerWeek(rs.getInt(idx++));
					wInv.setReplStillToBeCharged(rs.getString(idx++));
				}
				else {
					idx++;
					idx++;
					idx++;
				}
			}
			al.add(wInv);
		}
		return al;
	}

	private IPDWearerInvPrice pdWearerInvPrice;
	private IPDWearerEmpPrice pdWearerEmpPrice;


}
