package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionCommission;
import obvatia.bl.billing.CommissionDetail;
import obvatia.bl.billing.EmployeeTurnoverGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransactionCommission;
import obvatia.dal.billing.IPDCommissionDetail;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class StatusQuoScheduledProcess
	extends MethodObject {

    ABSResourceBundle res = null;
    private Session session;
    private IPDCommissionDetail pdCommissionDetail;
    private IPDARTransactionCommission pdARTransactionCommission;
    private boolean checkInvoicedBU = true;
    private IPDEmployeeTurnoverGroup pdEmployeeTurnoverGroup;

    /*
     * gets the EmployeeTurnOverGroup from database
     */
    private EmployeeTurnoverGroup getEmployeeTurnoverGrup (Transaction trans, long employeeID, long turnoverGroupID) throws ServerArchipelException{

	// Only the first match is used when several rows exist for the employee and turnover group;
	// returns null when the list is null or empty.
	ArrayList emplTG = pdEmployeeTurnoverGroup.getEmployeeForTurnoverGroup(trans, employeeID, turnoverGroupID);
	EmployeeTurnoverGroup empTG = null;
	if (emplTG != null &&  emplTG.size() > 0){
	    empTG = (EmployeeTurnoverGroup) emplTG.get(0);
	}
	return empTG;
    }
    /*
     * checks if commission detaillines exist
     */
    private boolean existsCommissionDetail(Transaction trans, CommissionDetail cd) throws ServerArchipelException{

	boolean exists = false;
	// A detail line is identified by invoice line, employee and commission role together, so the
	// same employee can hold several roles on one line.
	exists = pdCommissionDetail.existsCommissionDetail(trans, cd.getInvoiceLine().getID(), cd.getEmployee().getID(), cd.getCommissionRole());

	return exists;
    }
    /**
     * create AR Commission based on the ARTransaction and turnovergroup
     * @param trans
     * @param arTrans
     * @param tgr
     * @param driver
     * @param sales
     * @param manager
     * @param plantCommission
     * @param driverCommission
     * @param salesCommission
     * @param managerCommission
     * @throws ServerArchipelException
     */
    private boolean createARCommissions(Transaction trans,ARTransaction arTrans, TurnoverGroup tgr, Employee driver, Employee sales, Employee manager,
	    double plantCommission, double driverCommission, double salesCommission, double managerCommission) throws ServerArchipelException{

	//DistributionPoint
	ARTransactionCommission arCommDrv = null;
	ARTransactionCommission arCommSls = null;
	ARTransactionCommission arCommMng = null;
	//Distribution point driver avail
	if (driver != null){
	    arCommDrv = new ARTransactionCommission();
	    arCommDrv.setArtransaction(arTrans);
	    arCommDrv.setTurnoverGroup(tgr);
	    arCommDrv.setEmployee(driver);
	    // Each role's percentage is the plant share plus that role's own share, e.g. plant 2 and
	    // driver 3 gives 5.
	    arCommDrv.setCommissionPercentage(plantCommission+driverCommission);
	    arCommDrv.setDriver(true);
	}

	//	Customer saleperson
	if (sales != null){
	    arCommSls = new ARTransactionCommission();
	    arCommSls.setArtransaction(arTrans);
	    arCommSls.setTurnoverGroup(tgr);
	    arCommSls.setEmployee(sales);
	    arCommSls.setCommissionPercentage(plantCommission + salesCommission);
	    arCommSls.setSalesPerson(true);
	}

	//Customer accoutmanager
	if (manager != null){
	    arCommMng = new ARTransactionCommission();
	    arCommMng.setArtransaction(arTrans);
	    arCommMng.setTurnoverGroup(tgr);
	    arCommMng.setEmployee(manager);
	    arCommMng.setCommissionPercentage(plantCommission + managerCommission);
	    arCommMng.setAccountManager(true);
	}

	//checking
	//	is driver == salespersond
	if ((arCommDrv != null && arCommSls != null && arCommDrv.getEmployee().getID() == arCommSls.getEmployee().getID())){
	    arCommDrv.setSalesPerson(true);
	    arCommSls = null;
	}

	//is driver == accountmanager
	if ((arCommDrv != null && arCommMng != null && arCommDrv.getEmployee().getID() == arCommMng.getEmployee().getID()) ){
	    arCommDrv.setAccountManager(true);
	    arCommMng = null;
	}

	//is salesps == accountman.
	if ((arCommSls != null && arCommMng != null && arCommSls.getEmployee().getID() == arCommMng.getEmployee().getID() ) ){
	    arCommSls.setAccountManager(true);
	    arCommMng = null;
	}

	//create;
	try {
	    // All rows are written in the caller's transaction. A failure on the second or third row
	    // leaves the earlier ones, which the catch block removes.
	    if (arCommDrv != null) pdARTransactionCommission.create(trans, arCommDrv);
	    if (arCommSls != null) pdARTransactionCommission.create(trans, arCommSls);
	    if (arCommMng != null) pdARTransactionCommission.create(trans, arCommMng);
	    return true;
	}
	catch (Exception ex1){
	    ExceptionHandlerServer.handleWithLogOnly(ex1,
		    "Error when create record ARTransactionCommission  : TransGrpID = " +
		    tgr.getID() + " ARTransactionID = " + arTrans.getID());
	    //delete all lines
	    try {
		// Removes every row built above, including ones not yet created when the failure happened.
		if (arCommDrv != null) pdARTransactionCommission.remove(trans, arCommDrv);
		if (arCommSls != null) pdARTransactionCommission.remove(trans, arCommSls);
		if (arCommMng != null) pdARTransactionCommission.remove(trans, arCommMng);
		return false;
	    }
	    catch (Exception e){
		return true;
	    }
	}
    }

    private boolean createSQMaxItemsInCirculation(Transaction trans,
	    StatusQuoHeader sqHeader,
	    ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {

	Connection conn = trans.getConnection();

	java.sql.Date sysDate = new java.sql.Date(System.currentTimeMillis());

	CallableStatement stmt = null;

	boolean returnValue = true;
	try{
	    // The procedure returns the new status quo header id in out parameter 1, which is stored
	    // on the header after execution.
	    stmt = conn.prepareCall("{call PACK_SQMaxItemInCirculation.createSQMaxItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?)}");

	    stmt.registerOutParameter(1, java.sql.Types.INTEGER);
	    stmt.setLong(2,sqHeader.getProcessBusinessUnit().getID());
	    // Parameter 3 and the flag in parameter 8 both follow checkInvoicedBU, so checkInvoiceBu
	    // must run before this call.
	    if (!checkInvoicedBU){
		/*
		 * if the invoice BU is not checked, the process BU is passed as invoice BU
		 */
		stmt.setLong(3,sqHeader.getProcessBusinessUnit().getID());
	    }
	    else {
		stmt.setLong(3,sqHeader.getInvoiceBusinessUnit().getID());
	    }
	    stmt.setDate(4,sqHeader.getStatusQuoDate());
	    stmt.setInt(5,sqHeader.getYear());
	    stmt.setInt(6,sqHeader.getWeek());
	    stmt.setLong(7,trans.getSysUserID());
	    stmt.setInt(8,(checkInvoicedBU)?1:0);

	    stmt.execute();
	    sqHeader.setID(stmt.getLong(1));
	}
	catch (Exception ex){
	    returnValue = false;
	    //exception Error when process MaxItemsInCirculation
	    logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
	    logFailed.addMessageLinePlusNewLine(ex.getMessage(), 3);
	    ExceptionHandlerServer.handle(ex);
	}
	finally {
	    DbUtils.close( stmt );
	}

	return returnValue;
    }

    /**
     * writes the total quantities of the max items in circulation
     * for the plant, status quo type and date to the log
     * @param trans
     * @param plantID
     * @param sqType
     * @param sqDate
     * @param logOk
     */
    private void writeLogSQMaxItemsInCirculation(
	    Transaction trans, long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk)
    throws ServerArchipelException{

	Connection conn = trans.getConnection();

	PreparedStatement stmt = null;
	ResultSet rs = null;

	try{
	    stmt = conn.prepareStatement(
		    "select sum(qtyrentedperpiece), sum(qtyplusadjust)" +
		    " from statusquoheader a, sqmaxitemincirculation b, businessunit c " +
		    " where a.statusquoheader_id = b.statusquoheader_id and " +
		    " a.processbusinessunit_id = c.businessunit_id and " +
		    " c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");

	    stmt.setLong(1,plantID);
	    stmt.setInt(2, sqType);
	    stmt.setDate(3,sqDate);
	    rs = stmt.executeQuery();
	    // An aggregate query without GROUP BY always returns exactly one row, so next() is not
	    // tested. When no rows match, the sums are SQL NULL and getLong returns 0.
	    rs.next();

	    //totalqty
	    logOk.addLineSQ(this.res.getString("msgSQ_5"),
		    String.valueOf(rs.getLong(1)),
		    "");
	    logOk.addLineSQ(this.res.getString("msgSQ_52"),
		    String.valueOf(rs.getLong(2)),
		    "");
	}
	catch (Exception ex){
	    //exception Error when process MaxItemsInCirculation
	    ExceptionHandlerServer.handle(ex);
	}
	finally {
	    try { DbUtils.close( rs, stmt ); } catch( Exception e1 ) {}
	}
    }

    /**
     * check if the businessunit needs to be checked in the SQMaxItemInCirculation
     */
    private boolean checkInvoiceBu(Plant pl) throws ServerArchipelException{
	try {
	    // Stores the result in a field because the SQL text built in the prepare methods depends
	    // on it. The setting must be read before those statements are prepared, or the text and
	    // the bind count will not match.
	    checkInvoicedBU = AppServer.getInstance().getBooleanSettingValue(pl, "CHECKINVOICEBUSINESSUNIT");
	}
	catch (Exception ex){
	    ExceptionHandlerServer.handle(ex, "", res.getString("Error_getting") + " " + "CHECKINVOICEBUSINESSUNIT" + " " + res.getString("systemsetting_"), false, true, session,null);
	    //failed to get the setting: always check the invoice BU
	    checkInvoicedBU = true;
	}
	return checkInvoicedBU;
    }

    /**
     * prepares the statement for rentin circullation
     * @param conn
     * @return the prepared statement
     * @throws Exception
     */
    private PreparedStatement prepareSQItemInCircOnUniqueItemPool(Connection conn) throws Exception{

	// Counts distinct unique pool items per department, distribution point, product, size and
	// finishing method, and subtracts rent stops from the count. Bind order in the text: week stop
	// (week, week, week, week, week, year, week), date stop overlap dates twice, the week stop
	// exclusion again, then process BU, two status ids, stay id, special size id, process BU and,
	// only when checkInvoicedBU is set, the invoice BU. Any binds in the getsqitemincirculation
	// subquery come before all of these.
	String sqlStatement = new StringBuilder()
	.append("select --+INDEX(Dt XAK3DEPARTMENT) \n ")
	.append("count (distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, ")
	.append("        p.product_id, ")
	.append("sz.sizedefinition_id, ")
	.append("ui.finishingmethod_id, ")
	.append("         dt.customer_id, c.customernumber, p.code, sz.code, fm.code ,")
	.append("(")
	.append(getsqitemincirculation("dip.distributionpoint_id", "null", "p.product_id", "sz.sizedefinition_id", "ui.finishingmethod_id"))
	.append(") ")
	.append("      , sum(coalesce( ")
	//check if rentstop
	.append("\n")
	/*
	 * if a customer department has a rentstop these qtys / items need to be substracted.
	 * first check the rentstop by weekperiod count the qtys
	 * if no stops for a weekperiod found, check the stop per date lifespan and it's not in a weekstop, count the qtys
	 */
	.append("             (select 1 from standarddeliveryline y, productlistperdistribpoint plpdp")
	.append("             where y.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and ")
	.append("       plpdp.distributionpoint_id = dip.distributionpoint_id and ")
	.append("       y.productlistpercustomer_id = plpc.productlistpercustomer_id and ")
	.append("       plpdp.product_id = p.product_id and ")
	.append("                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds ")
	.append("                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append("                                     ((tds.tempstoprentforweek = 'Y' and  ")
	.append("                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n")
	//handling a rentstop over the new year. non operational periods over a new year
	//the rentstopendweek is in a a new year, so the endstopweek < startstopweek 
	.append("                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or ")
	.append("                                      (tds.tempstoprentforyearweek = 'Y' and  ")
	.append("                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  ")
	.append("                                                               ?, ?,  ")
	.append("\n")
	.append("                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) ")
	.append("              ) ")
	.append("       , 0)) + ")
	/*same but for datestops*/
	.append("       sum(coalesce( ")
	.append("\n")
	.append("            (select 1 * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7 ")
	.append("             from standarddeliveryline y, temporarydeliverystop tds, productlistperdistribpoint plpdp ")
	.append("             where y.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and ")
	.append("       plpdp.distributionpoint_id = dip.distributionpoint_id and ")
	.append("       y.productlistpercustomer_id = plpc.productlistpercustomer_id and ")
	.append("       plpdp.product_id = p.product_id and ")
	.append(" tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append(" tds.tempstoprentfordate = 'Y' and  ")
	.append(" F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 ")
	.append("              and ")
	//only fill in qtystoprent if rentatdate in NOT in a weekperiod
	.append("                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds ")
	.append("                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and ")
	.append("                                     ((tds.tempstoprentforweek = 'Y' and  ")
	.append("                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or ")
	//handling a rentstop over the new year. non operational periods over a new year		
	.append("              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or ")
	//end handling
	.append("                                      (tds.tempstoprentforyearweek = 'Y' and  ")
	.append("                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  ")
	.append("                                                               ?, ?,  ")
	.append("\n")
	.append("                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) ")
	.append("              ) ")
	.append("       , 0)) rentStop ")

	.append("  FROM UNIQUEITEM             UI,\n")
	.append("       PRODUCT                P,\n")
	.append("       PRODUCTGROUP           PG,\n")
	.append("       DISTRIBUTIONPOINT      DIP,\n")
	.append("       DEPARTMENT             Dt,\n")
	.append("       CUSTOMER               C,\n")
	.append("       PRODUCTLISTPERCUSTOMER PLPC,\n")
	.append("       SIZEDEFINITION         SZ, \n")
	.append("       customeractivities     ca,")
	.append("    finishingmethod fm      \n")
	.append(" \n")
	.append(" WHERE nvl(ui.substituteforproduct_id, ui.product_id) = P.PRODUCT_ID\n")
	.append("   and sz.sizedefinition_id =\n")
	.append("       nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id)\n")
	.append("   AND FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n")
	.append("   AND UI.BUSINESSUNIT_ID = ? \n") //? = pProcessBUID
	.append("   and ui.status_id in (?, ?)\n") //pUniqueItemStatusIDInUseFinished, pUniqueItemStatusIDInUseFinishedUnSyncedPerma
	.append("   and ui.stay_id = ?\n") //pUniqueItemStayIDWithCustomer
	.append("   and ui.poolitem =  ").append(1)
	.append("   and p.uniquepoolitem = 'Y'\n")
	.append("   AND P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n")
	.append("   AND UI.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n")
	.append("   AND DIP.DEPARTMENT_ID = Dt.DEPARTMENT_ID\n")
	.append("   AND Dt.CUSTOMER_ID = C.CUSTOMER_ID\n")
	.append("   AND PLPC.PRODUCT_ID = UI.PRODUCT_ID\n")
	.append("   AND (PLPC.SIZEDEFINITION_ID =\n")
	.append("        nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) OR\n")
	.append("        PLPC.SIZEDEFINITION_ID = ? )")					//pSizeDefinitionIDSPECIAL
	.append("   AND PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID\n")
	.append("   AND PLPC.CUSTOMER_ID = Dt.CUSTOMER_ID\n")
	.append("   and     plpc.billingmethod =  ").append(3)
	.append("   and     plpc.inventorybillingtype =  ").append(4)
	.append("   and plpc.chargerentnoreturnpoolafterwks > 0\n")
	.append("   and trunc(ui.lastoutscandate) <\n")
	.append("       trunc(sysdate) - plpc.chargerentnoreturnpoolafterwks * 7\n")
	.append("   AND CA.CUSTOMER_ID = Dt.CUSTOMER_ID\n")
	.append("   AND CA.ACTIVITY_ID = PG.ACTIVITY_ID\n")
	.append("   AND ca.processbusinessunit_id = ? \n") //?= pProcessBUID
	.append(checkInvoicedBU?" and ca.invoicebusinessunit_id = ?  ":"") //invoice business unit
	.append( "    and    plpc.dateactive < sysdate ")
	.append("   group by dt.customer_id,\n")
	.append("          dt.department_id,\n")
	.append("          dip.distributionpoint_id,\n")
	.append("          p.product_id,\n")
	.append("          sz.sizedefinition_id,\n")
	.append("          ui.finishingmethod_id,\n")
	.append("          c.customernumber,\n")
	.append("          p.code,\n")
	.append("          sz.code, fm.code\n")
	.toString();
	return conn.prepareStatement(sqlStatement);
    }

    /**
     * prepares the statement for the pool items of the dummy pool wearers (dummyforpool)
     * with the qty of customer rentstops
     * @param conn
     * @return the prepared statement
     * @throws Exception
     */
    private PreparedStatement prepareSQItemInCircOnUniqueItemPoolDummy(Connection conn) throws Exception{

	// Counts pool items held by dummy pool wearers per wearer employment, with the number of
	// customer-level garment rent stops for the given year and week. Bind order: stop year and
	// week, process BU, special size id, two status ids, stay id, process BU and, only when
	// checkInvoicedBU is set, the invoice BU, after any binds of the getsqitemincirculation
	// subquery.
	String sqlStatement = new StringBuilder()
	.append("select --+INDEX(Dt XAK3DEPARTMENT)\n        ")
	.append("count (distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, we.weareremployment_id, ")
	.append("       p.product_id, ")
	.append("sz.sizedefinition_id, ")
	.append("ui.finishingmethod_id, ")
	.append("         dt.customer_id, c.customernumber, p.code, sz.code, fm.code ,")
	.append("(")
	.append(getsqitemincirculation("dip.distributionpoint_id", "null", "p.product_id", "sz.sizedefinition_id", "ui.finishingmethod_id"))
	.append(") ")
	.append("   , sum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t ")
	.append("            where t.customer_id = c.customer_id and ")
	.append("                  f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)) qtyCustRentStop ")
	.append("  from  uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w, distributionpoint dip, department dt, ")
	.append("        product p, productgroup pg, customeractivities ca, customer c, sizedefinition sz, finishingmethod fm,")
	.append("        productlistpercustomer plpc ")
	.append("  where ui.uniqueitem_id=uinp.uniqueitem_id  ")
	.append("     and ui.businessunit_id = ?") //? = pProcessBUID
	.append("     and uinp.weareremployment_id=we.weareremployment_id and we.wearer_id=w.wearer_id and w.dummyforpool='Y' and ")
	.append("        we.distributionpoint_id = dip.distributionpoint_id and ")
	.append("        dip.department_id = dt.department_id and ")
	.append("        p.product_id = nvl(ui.substituteforproduct_id, ui.product_id) and ")
	.append("        p.productgroup_id = pg.productgroup_id and ")
	.append("        ").append("pg.activity_id").append(" = ").append("ca.activity_id").append(" and ")
	.append("        dt.customer_id = ca.customer_id and ")
	.append("        dt.customer_id = c.customer_id and ")
	.append("        sz.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) and ")
	.append("        ui.finishingmethod_id = fm.finishingmethod_id and ")
	.append("        plpc.finishingmethod_id = ui.finishingmethod_id and ")
	.append("          (PLPC.SIZEDEFINITION_ID =  nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) OR PLPC.SIZEDEFINITION_ID = ? ) ")			//pSizeDefinitionIDSPECIAL
	.append("        and plpc.product_id = ui.product_id and ")
	.append("        plpc.customer_id = dt.customer_id and ")
	.append("        plpc.billingmethod =  ").append(3).append(" and ")
	.append("        plpc.inventorybillingtype =  ").append(4).append(" and ")
	.append("        plpc.chargerentnoreturnpoolafterwks > 0 and ")
	.append("        ui.status_id in (?, ?) and ") 		//pUniqueItemStatusIDInUseFinished, pUniqueItemStatusIDInUseFinishedUnSyncedPerma
	.append("        ui.stay_id = ? and ") 			//pUniqueItemStayIDWithCustomer
	.append("        ca.processbusinessunit_id = ? and ")
	.append(checkInvoicedBU?"   ca.invoicebusinessunit_id = ? and ":"")
	.append("        ui.lastoutscandate < sysdate - plpc.chargerentnoreturnpoolafterwks * 7 and ")
	.append("        ui.poolitem =  ").append(2).append(" and ")
	.append("        p.uniquepoolitem = 'Y' and").append("        plpc.dateactive < sysdate ")
	.append("  group by dt.customer_id, ")
	.append("  dt.department_id, dip.distributionpoint_id, we.weareremployment_id,")
	.append("  p.product_id, ")
	.append("  sz.sizedefinition_id, ui.finishingmethod_id, c.customernumber, p.code, sz.code, fm.code ")
	.toString();
	return conn.prepareStatement(sqlStatement);
    }
}
