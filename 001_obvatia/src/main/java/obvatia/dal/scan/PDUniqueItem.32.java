package obvatia.dal.scan;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>  implements IPDUniqueItem{

	private IPDUniqueItemFlag pdUniqueItemFlag;

	/**
	 * Loads the unique items of the plant with the given status and passes each of them
	 * to the internal value calculation.
	 * @param logProcessing an OutputStreamWriter
	 * @param trans the Transaction
	 * @param status the status of the items to process
	 * @param plantID the plant
	 * @param priceLists the cost price lists per plant
	 * @param internalValueCalculationProcess the process handling each item
	 * @throws ServerArchipelException If a data access exception occurs
	 */
	@Override
	public void processAllUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Transaction trans, Status status, long plantID
														, ArrayList<CostPriceListPerPlant> priceLists, InternalValueCalculationProcess internalValueCalculationProcess) 
															throws ServerArchipelException{
		Connection conn = null;
		PreparedStatement stmtUI = null;
		ResultSet rsUI = null;
		try {
			Status statusInCirc = new Status(getStatusInCirculationID());
			Status statusStock = new Status(getStatusInStockID());
			conn = trans.getConnection();
			String sql = "select "+
							"UI.UNIQUEITEM_ID,"+
							"       UI.PRIMARYID,"+
							"       UI.POOLITEM,"+
							"       UINP_CUST.CUSTOMER_ID," +	//wearerinventory related customer, if item is in circulation
							"       W1.CUSTOMER_ID," +	//employers of the individual
							"       DEP2.CUSTOMER_ID," +	//employers of departments of the customers to which the item belongs (standard situation)
							"       DEP1.CUSTOMER_ID," +	//employers of departments of the customers that which the item belonged to (if it is today in stock for example)
							"       UI.RELATEDCUSTOMER_ID,"+ //customer to which the item really belongs if it is not in poolitems or in circulation
							"       UI.PRODUCT_ID,"+
							"       UI.SIZEDEFINITION_ID,"+
							"       UI.FINISHINGMETHOD_ID,"+
							"       UIFI.FIRSTISSUEDATE,"+
							"       UIFI.LASTONSTOCKDATE,"+
							"       UIFI.DAYSINCIRCPREVISSUE,"+
							"       UIFI.DAYSINSTOCKPREVIOUS,"+
							"       UIFI.QUALITYGRADE_ID,"+
							"       QG.INTERNALVALUEPERCENTAGE,"+ 
							"       QG.NEWGARMENT,"+
							"       P.CODE,"+ 
							"       S.CODE,"+ 
							"       UIFI.LASTISSUEDATE,"+
							"       UI.WASHESTOTAL,"+
							"       rvs.residualvaluescheme_id,"+
							"       rvs.CalculationBasis,"+
							"       rvs.InternalValueMaxWeeks,"+
							"      cust.customernumber," +	//customernumber of customer to which the item really belongs
							" cust.name "  +				// name of customer to which the item really belongs					
						" from UNIQUEITEM UI join status st on st.status_id=ui.status_id   "+
							//wearer for item in circulation
						"left outer join("+
							"WEAREREMPLOYMENT WEMP1 "+
							" left outer join WEARER W1 "+
							"   on WEMP1.WEARER_ID = W1.WEARER_ID) on UI.LASTWEAREREMPLOYMENT_LINK_ID = WEMP1.WEAREREMPLOYMENT_ID " +
							//department for items NOT in circulation (near distribution point)
						" left outer join("+
							"DISTRIBUTIONPOINT DIP1 "+ 
							" left outer join DEPARTMENT DEP1 "+
							"   on DIP1.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) on UI.LASTDISTRIBUTIONPOINT_LINK_ID = DIP1.DISTRIBUTIONPOINT_ID " +
							// department for items in stock
						" left outer join(" +
							"DISTRIBUTIONPOINT DIP2 "+
							" left outer join DEPARTMENT DEP2 "+
							"   on DIP2.DEPARTMENT_ID = DEP2.DEPARTMENT_ID) on UI.DISTRIBUTIONPOINT_ID = DIP2.DISTRIBUTIONPOINT_ID "+
						"left outer join ("+
							"select W.CUSTOMER_ID, UINP.UNIQUEITEM_ID\n" +
							"          from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WEMP, WEARER W\n" +
							"         where UINP.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID\n" +
							"           and WEMP.WEARER_ID = W.WEARER_ID) UINP_CUST on UINP_CUST.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\n" +
						"  left outer join  (PRODUCTLISTPERCUSTOMER plpc \n"+
						"                   join sizedefinition sdstar on sdstar.code='*'"+
						"                    join customer cust on cust.customer_id=plpc.customer_id"+		
						"    left outer join ResidualValueScheme rvs on plpc.residualvaluescheme_id=rvs.residualvaluescheme_id\n"+
						"   ) on  plpc.product_id=ui.product_id\n"+
						"   and plpc.CUSTOMER_ID = \n"+
						"   case"+
							" when UINP_CUST.CUSTOMER_ID is not null then UINP_CUST.CUSTOMER_ID--garment in circulation\n"+
							"        when W1.CUSTOMER_ID is not null then W1.CUSTOMER_ID"+
							"         when ui.poolitem=? and DEP2.CUSTOMER_ID is not null then DEP2.CUSTOMER_ID"+
							"         when ui.poolitem=? and DEP2.CUSTOMER_ID is null and st.statustype=? and UI.RELATEDCUSTOMER_ID is null  then DEP2.CUSTOMER_ID"+
							"         when ui.poolitem=? and DEP2.CUSTOMER_ID is null and  UI.RELATEDCUSTOMER_ID is not null  then UI.RELATEDCUSTOMER_ID"+
							"         when  st.statustype=? and W1.CUSTOMER_ID is null and UI.RELATEDCUSTOMER_ID is null and DEP1.CUSTOMER_ID is not null then DEP1.CUSTOMER_ID"+
							"         when  st.statustype=? and W1.CUSTOMER_ID is null and UI.RELATEDCUSTOMER_ID is not null and DEP1.CUSTOMER_ID is not null then UI.RELATEDCUSTOMER_ID"+
						"   end"+
						"   and plpc.PRODUCT_ID = ui.product_id\n"+
							"   and plpc.SIZEDEFINITION_ID in ( ui.sizedefinition_id, sdstar.sizedefinition_id )\n" +
							"   and plpc.FINISHINGMETHOD_ID = ui.finishingmethod_id\n"+ 
							"   and plpc.DATEACTIVE <= sysdate " +
							" and plpc.DATEINACTIVE >= sysdate  \n" +
						", UNIQUEITEMFIXEDINFO UIFI " +
						" left outer join QUALITYGRADE QG " +
						"   on UIFI.QUALITYGRADE_ID = QG.QUALITYGRADE_ID, PRODUCT P, SIZEDEFINITION S, "+
						" BUSINESSUNIT BU "+
						" where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID " +
						"   and UI.STATUS_ID = ? " +
						"   and UI.CUSTOMEROWNED = 'N' " +
						"   and nvl(UI.LEASEWEEKS, 0) = 0 " +
						"   and UI.PRODUCT_ID = P.PRODUCT_ID " +
						"   and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
						"   and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
						"   and BU.PLANT_ID = ? "+
						" order by "+
						"      UI.PRODUCT_ID,"+
						"       UI.SIZEDEFINITION_ID,"+
						"       UI.FINISHINGMETHOD_ID ";
			stmtUI = conn.prepareStatement(sql);
			int idxx = 1;
			// The eight placeholders are bound strictly in SQL text order: three poolitem=1 flags
			// and status type "20" for the pool branches of the CASE, two status type "10" values
			// for the stock branches, then the item status and the plant. Adding or moving a CASE
			// branch shifts every later index.
			stmtUI.setLong(idxx++, 1);	//poolitem=1
			
			stmtUI.setLong(idxx++, 1);	//poolitem=1
			stmtUI.setString(idxx++, "20");	//status type
			
			stmtUI.setLong(idxx++, 1);	//poolitem=1

			stmtUI.setString(idxx++, "10");	//status type
			stmtUI.setString(idxx++, "10");	//status type
		
			stmtUI.setLong(idxx++, status.getID());	//status
			stmtUI.setLong(idxx++, plantID);	//plant ID
			rsUI = stmtUI.executeQuery();
			while(rsUI.next()){
				UniqueItemPool ui = new UniqueItemPool(rsUI.getLong(1));
				ui.setPrimaryID(rsUI.getString(2));
				ui.setPoolItem(rsUI.getInt(3));
				long id = rsUI.getLong(4);
				// Each nullable customer column is mapped to -1 immediately after its getLong,
				// because wasNull only refers to the last column read; -1 is the "no customer"
				// marker that detCustomerForPLPC relies on.
				long cust1ID = rsUI.wasNull() ? -1 : id;
				id = rsUI.getLong(5);
				long cust2ID = rsUI.wasNull() ? -1 : id;
				id = rsUI.getLong(6);
				long cust3ID = rsUI.wasNull() ? -1 : id;
				id = rsUI.getLong(7);
				long cust4ID = rsUI.wasNull() ? -1 : id;
				id = rsUI.getLong(8);
				ui.setDTORelatedCustomer(rsUI.wasNull() ? null : new DTONumber(id));
				ui.setDTOProd(new DTOCodeDesc(rsUI.getLong(9), rsUI.getString(19)));
				ui.setDTOSize(new DTOCodeDesc(rsUI.getLong(10), rsUI.getString(20)));
				long id2 = rsUI.getLong(11);
				ui.setDTOFM(rsUI.wasNull() ? null : new DTOCodeDesc(id2,""));
				ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
				ui.getUniqueItemFixedInfo().setFirstIssueDate(rsUI.getDate(12));
				ui.getUniqueItemFixedInfo().setLastOnStockDate(rsUI.getDate(13));
				ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rsUI.getInt(14));
				ui.getUniqueItemFixedInfo().setDaysInStockPrevious(rsUI.getInt(15));
				long id3 = rsUI.getLong(16);
				ui.getUniqueItemFixedInfo().setQualityGrade(rsUI.wasNull() ? null : new QualityGrade(id3));
				if(ui.getUniqueItemFixedInfo().getQualityGrade() != null){
					ui.getUniqueItemFixedInfo().getQualityGrade().setInternalValuePercentage(rsUI.getDouble(17));
					ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rsUI.getString(18)));
				}
				ui.getUniqueItemFixedInfo().setLastIssueDate(rsUI.getDate(21));
				ui.setWashesTotal(rsUI.getInt(22));
				ui.setStatus(status);
				
				// determine the customer the item is related to
				try{
					// The customer is resolved in Java with the same precedence as the SQL CASE
					// used to join the product list per customer, so the price scheme read below
					// and this customer ID refer to the same customer.
					ui.setDebtOrMasterAccntRelatedCustID(detCustomerForPLPC(ui, cust1ID, cust2ID, cust3ID, cust4ID, statusInCirc.getID(), statusStock.getID()));
					ui.setBatchNumber(null);	//reset
				}catch(Exception ex){
					// An unresolvable item is not skipped: the exception text is stored in the
					// batch number and the item is still handed to the calculation process, which
					// can report it. The batch number is cleared on success so the field only
					// carries this message.
					ui.setBatchNumber(ex.getMessage());	//for error messaging
				}
				// Columns 23 to 25 are null when no product list per customer row matched or it
				// has no residual value scheme; the item then keeps no scheme.
				id = rsUI.getLong(23);
				if(!rsUI.wasNull()){
					ui.setResidualValueScheme(new ResidualValueScheme(id));
					ui.getResidualValueScheme().setCalculationBasis(rsUI.getInt(24));
					ui.getResidualValueScheme().setInternalValueMaxWeeks(rsUI.getInt(25));
				}
				// getLong returns 0 for a null customer number, so an item without a matched
				// product list gets customer number 0.
				ui.setDebtOrMasterAccntRelatedCustNumber(rsUI.getLong(26));
				internalValueCalculationProcess.processUniqueItem(logProcessing, trans, ui, priceLists);
			}
		} catch (SQLException | IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally{
			try {
				// Closing the statement also closes its result set under JDBC, so the order here
				// does not lose the second close. The connection belongs to the transaction and is
				// not closed.
				if(stmtUI != null)stmtUI.close();
				if(rsUI != null)rsUI.close();
			} catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Precedence mirrors the SQL CASE: wearer inventory customer, then wearer employer, then for
	 * pool items the current department customer or the related customer, then for stock items
	 * with a former department the related customer. Two situations deliberately yield -1 (no
	 * customer) instead of an error. Any other combination throws, and the caller turns that into
	 * an error message on the item.
	 */
	private long detCustomerForPLPC(UniqueItem ui, long custID1, long custID2, long custID3, long custID4, long statusInCircID, long statusStockID){
		if(custID1 != -1){
			return custID1;
		}else if(custID2 != -1){
			return custID2;
		}else if(ui.getPoolItem() == 1 && custID3 != -1){
			return custID3;
		}else if(ui.getPoolItem() == 1 && custID3 == -1 && ui.getStatus().getID() == statusInCircID && ui.getDTORelatedCustomer() == null){
			return -1;
		}else if(ui.getPoolItem() == 1 && custID3 == -1 && ui.getDTORelatedCustomer() != null){
			return ui.getDTORelatedCustomer().getID();
		}else if(ui.getStatus().getID() == statusStockID && custID2 == -1 && ui.getDTORelatedCustomer() == null && custID4 != -1){
			return -1;
		}else if(ui.getStatus().getID() == statusStockID && custID2 == -1 && ui.getDTORelatedCustomer() != null && custID4 != -1){
			return ui.getDTORelatedCustomer().getID();
		}
		throw new RuntimeException("Cannot determine any valid situation for "+ui.getPrimaryID());
	}

	/**
	 * Orders pool items by related customer (items without one first), product, size and finishing method.
	 */
	protected static class MyInternalValueComp implements Comparator {

		public int compare(Object o1, Object o2) {
			UniqueItemPool uip1 = (UniqueItemPool) o1;
			UniqueItemPool uip2 = (UniqueItemPool) o2;

			// Items without a customer (-1) sort first. Customer IDs are compared with < and >
			// instead of subtraction so large long values cannot overflow an int result.
			if(uip1.getDebtOrMasterAccntRelatedCustID() == -1 && uip2.getDebtOrMasterAccntRelatedCustID() != -1){
				return -1;
			}else if(uip1.getDebtOrMasterAccntRelatedCustID() != -1 && uip2.getDebtOrMasterAccntRelatedCustID() == -1){
				return 1;
			}else if(uip1.getDebtOrMasterAccntRelatedCustID() != -1 && uip2.getDebtOrMasterAccntRelatedCustID() != -1){
				if(uip1.getDebtOrMasterAccntRelatedCustID() < uip2.getDebtOrMasterAccntRelatedCustID()){
					return -1;
				}else if(uip1.getDebtOrMasterAccntRelatedCustID() > uip2.getDebtOrMasterAccntRelatedCustID()){
					return 1;
				}
			}

			if(uip1.getDTOProd().getID()<uip2.getDTOProd().getID()) return -1;
			else if(uip1.getDTOProd().getID()>uip2.getDTOProd().getID()) return 1;

			if(uip1.getDTOSize().getID()<uip2.getDTOSize().getID()) return -1;
			else if(uip1.getDTOSize().getID()>uip2.getDTOSize().getID()) return 1;

			// A missing finishing method sorts before any present one, matching the null handling
			// when the item is loaded.
			if(uip1.getDTOFM() == null && uip2.getDTOFM() != null) return -1;
			else if(uip1.getDTOFM() != null && uip2.getDTOFM() == null) return 1;
			else if(uip1.getDTOFM() != null && uip2.getDTOFM() != null){
				if(uip1.getDTOFM().getID()<uip2.getDTOFM().getID()) return -1;
				else if(uip1.getDTOFM().getID()>uip2.getDTOFM().getID()) return 1;
			}
			// Equal customer, product, size and finishing method compare as 0, so items of the
			// same price group stay adjacent.
			return 0;
		}
	}

	/**
	 * Temporary rent stop for wearer inventories: removes the automatic flag from the items of the plant
	 * whose wearer inventory is no longer in a temporary rent stop, and puts it on the items whose
	 * temporary rent stop period includes the current date.
	 * 
	 @param trans Transaction
	 @param plantprocess PlantProcess
	 @exception ServerArchipelException
     */
	@Override
	public void temporaryWearerInventoryRentStop(Transaction trans, PlantProcess plantprocess) throws obvatia.exceptions.ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;
		long plantID = plantprocess.getPlant().getID();
		int systemSettingEnableLogging = -1;

		try {
			int removed = 0;
			int put = 0;
			try{
				// If the setting cannot be read, logging continues with -1 rather than aborting
				// the rent stop run.
				systemSettingEnableLogging = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting LOGDESTINATION");
				systemSettingEnableLogging = -1;
			}
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 0, plantprocess.getAbsLogProcessJob().getID(), systemSettingEnableLogging);


			logOk.addMessageLine("");
				
				// Without the automatic flag there is nothing to put or remove; the message is
				// logged and the finally block still ends the log.
				Flag flag = this.getAutoFlag(trans, 15);
				if(flag == null){
					logOk.addMessageLine(this.getResourceBundle().getString("msgAutomaticFlagForTempWiRentStop"));
					return;
				}

						//remove not applicable flags
				String sqlStatement = "delete from uniqueitemflag where "
						+ "flag_id = ? "	//the flag that has to be removed if not more applicable
						+ "and uniqueitem_id in (select a.uniqueitem_id "
						+ "from uniqueitemnonpool a, wearerinventory b, uniqueitem c, businessunit d "
						+ "where a.wearerinventory_id = b.wearerinventory_id "
						+ "and a.uniqueitem_id = c.uniqueitem_id "
						+ "and c.businessunit_id = d.businessunit_id "
						+ "and d.plant_id = ? "						//plant
						+ "and ((nvl(b.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') "
						+ "and nvl(b.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) "
						+ "or (b.temporaryrentstopstartdate> ? or b.temporaryrentstopenddate< ?)))";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, flag.getID());
			stmt.setLong(2, plantID);
			// Both date bounds use the current date, so an item with an active period is never
			// removed here and is handled by the select below.
			stmt.setDate(3, new java.sql.Date((new java.util.GregorianCalendar()).getTimeInMillis()));
			stmt.setDate(4, new java.sql.Date((new java.util.GregorianCalendar()).getTimeInMillis()));			
			// Removal runs before the select so that items whose flag was just deleted are not
			// counted again as already flagged. Items within a current period are never deleted
			// here, so the two steps do not undo each other.
			removed = stmt.executeUpdate();
			stmt.close();


			sqlStatement = "select a.uniqueitem_id from uniqueitem a, uniqueitemnonpool b, wearerinventory c, businessunit d "
					+ "where a.businessunit_id = d.businessunit_id "
					+ "and d.plant_id = ? "
					+ "and a.uniqueitem_id = b.uniqueitem_id "
					+ "and b.wearerinventory_id = c.wearerinventory_id "
					+ "and c.temporaryrentstopstartdate <= ? "
					+ "and c.temporaryrentstopenddate >= ? "
					+ "and not exists (select * from uniqueitemflag e where e.uniqueitem_id = a.uniqueitem_id and e.flag_id = ?) ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setDate(2, new java.sql.Date((new java.util.GregorianCalendar()).getTimeInMillis()));
			stmt.setDate(3, new java.sql.Date((new java.util.GregorianCalendar()).getTimeInMillis()));

			stmt.setLong(4, flag.getID());
			rs = stmt.executeQuery();

			while(rs.next()){

					UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
					uif.setUniqueItemID(rs.getLong(1));
					uif.setStartDate(new java.sql.Date((new java.util.GregorianCalendar()).getTimeInMillis()));
					// Flags are created one by one through the flag persistence delegate within
					// the same transaction, so the put count equals the rows created.
					pdUniqueItemFlag.create(trans, uif);
					put++;
			}

				logOk.addMessageLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgNumberFlagsPut"), 50, ' ')+": "+put);
				logOk.addMessageLine(ABSUtil.rightPad(this.getResourceBundle().getString("msgNumberFlagsRemoved"), 50, ' ')+": "+removed);
		} catch (Exception e ) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The first statement was already closed after the delete; only the select's statement
			// and result set are still open here.
			DbUtils.close(rs, stmt);
			try{
				if (logOk!=null) logOk.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
}
