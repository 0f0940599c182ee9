package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {
    /**
     * Used to load inventories, count non-pool unique items and check whether all standard
     * products have been added for each employment.
     */
    private IPDWearerInventory pdWearerInventory;

    private IPDWearerEmpPrice pdWearerEmpPrice;


    /**
     * Loads the wearer that owns the given employment, with its customer details, then all of that
     * wearer's employments ordered by sequence number. Each employment carries its inventories and
     * prices.
     */
    @Override
    public Wearer loadWearerAndEmployments(Transaction trans, long wearerEmpID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /* employments of the wearer */
        ArrayList al = null;
        Wearer we = new Wearer();
        try {
            String sqlStatement = "SELECT W.WEARER_ID,\n" +
                    "       W.CUSTOMER_ID,\n" +
                    "       W.WEARERNUMBER,\n" +
                    "       W.FULLNAME,\n" +
                    "       W.SEARCHNAME,\n" +
                    "       W.EMBLEMNAME,\n" +
                    "       W.CUSTOMEREMPLOYEENUMBER,\n" +
                    "       W.SEX,\n" +
                    "       W.DUMMYFORPOOL,\n" +
                    "       W.DATEACTIVE,\n" +
                    "       W.DATEINACTIVE,\n" +
                    "       W.REMARK,\n" +
                    "       W.FLAG_ID,\n" +
                    "       (select code from flag where flag.flag_id = W.FLAG_ID), " +
                    PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID", "FLAG", "?") + ", " +
                    "       (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID), " +
                    "       W.FLAGSTARTDATE,\n" +
                    "       W.SYSTEMUSER_ID,\n" +
                    "       W.TIMESTAMP,\n" +
                    "       W.FIRSTNAME,\n" +
                    "       W.webwearer,\n" +
                    "       W.emailaddress,\n" +
                    "       W.password,\n" +
                    "       W.convertedpassword,\n" +
                    "       W.language_id,\n" +
                    "       W.alloworderingviaweb,\n" +
                    "       W.emailstatus,\n" +
                    "       W.emblemnameoption,\n" +
                    "       C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.USESGARMENTDISPENSER,\n" +
                    "       C.LOCKERMANAGEMENT,\n" +
                    "       C.GARMENTRENTSPECIFICATION,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n" +
                    "       CLM.USELOCKEROBLIGATED\n,"+
                    "       C.CURRENCY_ID\n, CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE," +
                    "       C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO, " +
                    " \t\t\tC.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE," +
                    "       C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID, " +
                    "       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE " +
                    "  FROM WEARER W, CUSTOMER C \n" +
                    "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    "  LEFT OUTER JOIN  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID " +
                    "  LEFT OUTER JOIN  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID " +
                    "  LEFT OUTER JOIN  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID," +
                    "  CURRENCY CC " +
                    " WHERE \n" +
                    " W.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                    " AND C.CURRENCY_ID = CC.CURRENCY_ID\n" +
                    " " +
                    " AND  WEARER_ID = " +
                    "(SELECT WE.WEARER_ID FROM WEAREREMPLOYMENT WE WHERE WE.WEAREREMPLOYMENT_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            // The first placeholder belongs to the description subselect built by
            // getCFsDescriptionSubSelect, so the language ID must be bound before the employment
            // ID, matching the order of the "?" marks in the SQL.
            stmt.setLong(1, this.getSession().getCurrentLanguage().getID());
            stmt.setLong(2, wearerEmpID);
            rs = stmt.executeQuery();
            int i = 1;
            // The wearer is found through one of its employments, so at most one row is expected.
            // If no row matches, the returned Wearer stays empty with ID 0, and the employment
            // query below then looks for WEARER_ID 0.
            if (rs.next()) {
                we.setID(rs.getLong(i++));
                we.setCustomer(new Customer(rs.getLong(i++)));
                we.setWearerNumber(rs.getLong(i++));
                we.setFullName(rs.getString(i++));
                we.setSearchName(rs.getString(i++));
                we.setEmblemName(rs.getString(i++));
                we.setCustomerEmployeeNumber(rs.getString(i++));
                // SEX and DUMMYFORPOOL are dereferenced directly, so a null in either column
                // raises a NullPointerException instead of an SQLException. The same holds for
                // webwearer below.
                we.setSex(rs.getString(i++).charAt(0));
                we.setDummyForPool(rs.getString(i++).equals("Y"));
                // Keeps the loaded value so a later change to the pool setting can be compared
                // against what was read from the database.
                we.setPrevDummyForPool(we.isDummyForPool());
                we.setDateActive(rs.getDate(i++));
                we.setDateInactive(rs.getDate(i++));
                we.setRemark(rs.getString(i++));
                long idflag = rs.getLong(i++);
                if (rs.wasNull()) {
                    we.setFlag(null);
                    // Skips the flag code, description and automatic-flag columns so the running
                    // index stays aligned with the select list; these three reads happen only when
                    // a flag is present.
                    i += 3;
                }
                else{
                    we.setFlag(new Flag(idflag));
                    we.getFlag().setCode(rs.getString(i++));
                    we.getFlag().addDescription(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(i++)));
                    // The value of the automatic-flag subselect is read only so wasNull can report
                    // whether an automaticflag row exists for this flag; any non-null result marks
                    // the flag as automatic.
                    rs.getString(i++);
                    we.getFlag().setAutoFlag(!rs.wasNull());
                }
                Date date = rs.getDate(i++);
                if (rs.wasNull()) {
                    we.setFlagStartDate(null);
                }
                else {
                    we.setFlagStartDate(date);
                }
                we.setSystemUserID(rs.getLong(i++));
                we.setTimestamp(rs.getTimestamp(i++));
                we.setFirstName(rs.getString(i++));
                we.setWebWearer(rs.getString(i++).equals("Y"));
                we.setEmailAddress(rs.getString(i++));
                we.setPassword(rs.getString(i++));
                we.setConvertedPassword(rs.getString(i++));
                we.setLanguageID(rs.getLong(i++));
                we.setAllowOrderingViaWeb(rs.getLong(i++));
                we.setEmailStatus(rs.getLong(i++));
                we.setEmblemNameOption(rs.getInt(i++));
                /*extra fields from table CUSTOMER */
                we.getCustomer().setNumber(rs.getLong(i++));
                we.getCustomer().setName(rs.getString(i++));
                we.getCustomer().setSearchName(rs.getString(i++));
                we.getCustomer().setUsesGarmentDispenser("Y".equals(rs.getString(i++)));
                we.getCustomer().setLockerManagement("Y".equals(rs.getString(i++)));
                we.getCustomer().setGarmentRentSpecification(rs.getInt(i++));
                we.getCustomer().setActive("Y".equals(rs.getString(i++)));
                we.getCustomer().setDateActive(rs.getDate(i++));
                we.getCustomer().setDateInactive(rs.getDate(i++));
                // Columns are read strictly by position, so this setter and the next ones consume
                // the CGD and CLM joined columns in select-list order, whatever their setter names
                // suggest. Adding or moving a column in the query shifts every later read.
                we.getCustomer().setBulkDelivery("Y".equals(rs.getString(i++)));
                we.getCustomer().setChargeRepairs(rs.getInt(i++));
                // A null in this position is stored as -1, keeping it apart from a real zero; this
                // happens when the customer has no CUSTOMERGARMENTDISPENSER row, because the outer
                // join yields null.
                if(rs.wasNull()){
                    we.getCustomer().setChargeRepairs(-1);
                }
                we.getCustomer().setDaysNoPrepCharge(rs.getShort(i++));
                we.getCustomer().setAllowOtherContracts("Y".equals(rs.getString(i++)));
                we.getCustomer().setCurrency(new Currency(rs.getLong(i++)));
                we.getCustomer().getCurrency().setDecimals(rs.getInt(i++));
                we.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(i++));
                we.getCustomer().getCurrency().setCode(rs.getString(i++));
                long idOrderingStock = rs.getLong(i++);
                if (!rs.wasNull())
                    we.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
                long idDefaultBU = rs.getLong(i++);
                if (!rs.wasNull())
                    we.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
                we.getCustomer().setChargeLossCharge("Y".equals(rs.getString(i++)));
                we.getCustomer().setPhasedDeliveryWO(rs.getInt(i++));
                long idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setQualityGrade(new QualityGrade(idQG));
                    we.getCustomer().getQualityGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getQualityGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setQualityGrade(null);
                    // Without a quality grade the priority and code columns are still in the row,
                    // so the index moves past both to keep later reads aligned.
                    i++;
                    i++;
                }
                // get the first issue grade
                idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
                    we.getCustomer().getFirstIssueGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getFirstIssueGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setFirstIssueGrade(null);
                    i++;
                    i++;
                }

                long id = rs.getLong(i++);
                if (!rs.wasNull()){
                    we.getCustomer().setSortCustomer(new Customer(id));
                }

                // get the first days grade
                idQG = rs.getLong(i++);
                if (!rs.wasNull()) {
                    we.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
                    we.getCustomer().getFirstDaysGrade().setPriority(rs.getInt(i++));
                    we.getCustomer().getFirstDaysGrade().setCode(rs.getString(i++));
                } else {
                    we.getCustomer().setFirstDaysGrade(null);
                    i++;
                    i++;
                }
                // get days special grade
                we.getCustomer().setDaysSpecialGrade(rs.getShort(i++));
            }
            // close
            rs.close();
            stmt.close();

            /* retrieve the wearer's employments */
            sqlStatement = "SELECT WEMP.WEAREREMPLOYMENT_ID,\n" +
                           "       WEMP.WEARER_ID,\n" +
                           "       WEMP.SEQUENCENUMBER,\n" +
                           "       WEMP.DISTRIBUTIONPOINT_ID,\n" +
                           "       WEMP.WEARERFUNCTION_ID,\n" +
                           "       WEMP.FLAG_ID,\n" +
                           "       WEMP.DELIVERYPOINT_ID,\n" +
                           "       WEMP.LOCKER_ID,\n" +
                           "       WEMP.GARMENTDISPENSER_ID,\n" +
                           "       WEMP.DISPENSECREDIT,\n" +
                           "       WEMP.FLAGSTARTDATE,\n" +
                           "       WEMP.SYSTEMUSER_ID,\n" +
                           "       WEMP.TIMESTAMP,\n" +
                           "       WEMP.CARDNUMBER,\n" +
                           "       WEMP.GARMENTSBUDGETCHANGEDATE,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE1,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE2,\n" +
                           "       WEMP.EMBROIDERYLETTERINGLINE3,\n" +
                           "       DP.DISTRIBUTIONPOINTNUMBER,\n" +
                           "       DP.DESCRIPTION,\n" +
                           "\t\t\t DP.ACTIVE, " +
                           "       DT.DEPARTMENT_ID,\n" +
                           "       DT.DEPARTMENTNUMBER, DT.ONLYRENTORSALESITEMS,\n" +
                           "       DT.DESCRIPTION,\n" +
                           "\t\t\t DT.ACTIVE, " +
                           "       CC.COSTCENTER_ID,\n" +
                           "       CC.CODE,\n" +
                           "       CC.DESCRIPTION,\n" +
                           "       CC2.COSTCENTER_ID, \n" +
                           "       CC2.CODE, \n" +
                           "       CC2.DESCRIPTION,         " +
                           "F.FLAGTYPE, F.CODE,\n" +
                           "       DEP.CODE, DEP.ACTIVE,\n" +
                           "       WF.CODE, WF.DESCRIPTION,\n" +
                           "       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID," +
                           "\t\t\t DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n" +
                           "       LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n" +
                           "       DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,  " +
                           "\t\t\t QG.QUALITYGRADE_ID, QG.PRIORITY, WEMP.EXTERNALLOCKER_ID," +
                           " (select l.bank from locker l where l.locker_id = WEMP.EXTERNALLOCKER_ID ) " +
                           " , (select l.locker from locker l where l.locker_id =  WEMP.EXTERNALLOCKER_ID) " +
                           " FROM WEAREREMPLOYMENT " +
                           " WEMP LEFT OUTER JOIN FLAG F ON F.FLAG_ID = WEMP.FLAG_ID\n" +
                           "       LEFT OUTER JOIN DELIVERYPOINT DEP ON DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n" +
                           "        LEFT OUTER JOIN                     " +
                           "(WEARERFUNCTION WF LEFT OUTER JOIN QUALITYGRADE QG                               " +
                           "ON WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID )                 " +
                           "ON WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID        " +      // there may be no wearerfunction
                           "LEFT OUTER JOIN  " +
                           "\t\t\t\t\t\t\t\t\t\t(GARMENTDISPENSER GD JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID) " +
                           "ON GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n" +
                           "       LEFT OUTER JOIN\n" +
                           "            (LOCKER LL JOIN DELIVERYPOINT DEP2 ON DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) " +
                           "ON LL.LOCKER_ID = WEMP.LOCKER_ID,\n" +
                           "       DISTRIBUTIONPOINT DP,\n" +
                           "       DEPARTMENT        DT,\n" +
                           "       COSTCENTER        CC, costcenter cc2\n" +
                           " WHERE WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
                           "   AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" +
                           "   AND DT.COSTCENTER_ID = CC.COSTCENTER_ID\n" +
                           "   and cc2.costcenter_id = dp.costcenter_id \n" +
                           "   AND WEMP.WEARER_ID = ?\n" +
                           " ORDER BY SEQUENCENUMBER\n " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, we.getID());
            rs = stmt.executeQuery();
            // The fetch size is only a driver hint used as the initial capacity; the list grows as
            // rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                WearerEmployment weareremployment = new WearerEmployment(id);
                // 'X' is the database-state marker given to every employment loaded here.
                weareremployment.setDbFlag('X');
                weareremployment.setWearer(new Wearer(we.getID()));
                weareremployment.setSequenceNumber(rs.getShort(3));
                weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));
                // getLong returns 0 for SQL NULL, so zero is treated as no reference for these
                // optional foreign keys. This assumes no real row uses ID 0.
                if (rs.getLong(5) == 0) {
                    weareremployment.setWearerFunction( null );
                }
                else {
                    weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
                }
                if (rs.getLong(6) == 0) {
                    weareremployment.setFlag(null);
                }
                else{
                    weareremployment.setFlag(new Flag(rs.getLong(6)));
                }
                if (rs.getLong(7) == 0) {
                    weareremployment.setDeliveryPoint( null );
                }
                else {
                    weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
                }
                if (rs.getLong(8) == 0) {
                    weareremployment.setLocker( null );
                }
                else {
                    weareremployment.setLocker(new Locker(rs.getLong(8)));
                }
                if (rs.getLong(9) == 0) {
                    weareremployment.setGarmentDispenser(null);
                }
                else {
                    weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
                    // A second instance is stored as the previous dispenser, so later edits to the
                    // current one can be told apart from the value that was loaded.
                    weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
                }
                weareremployment.setDispenseCredit(rs.getInt(10));
                Date date = rs.getDate(11);
                if (rs.wasNull()) {
                    weareremployment.setFlagStartDate(null);
                }
                else {
                    weareremployment.setFlagStartDate(date);
                }
                weareremployment.setSystemUserID(rs.getLong(12));
                weareremployment.setTimestamp(rs.getTimestamp(13));
                weareremployment.setCardNumber(rs.getString(14));
                // The card number is kept twice for the same reason, so a changed card number can
                // be detected later.
                weareremployment.setPrevCardNumber(rs.getString(14));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(18));
                // Columns 1 to 18 are read by fixed index above. From column 19 on, the running
                // index is used because the optional blocks below either read their columns or
                // skip them.
                i = 19;
                // distribution point
                weareremployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(i++));
                weareremployment.getDistributionPoint().setDescription(rs.getString(i++));
				weareremployment.getDistributionPoint().setActive("Y".equals(rs.getString(i++)));
                // department
                weareremployment.getDistributionPoint().setDepartment(new Department(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(i++));
                weareremployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(i++));
                weareremployment.getDistributionPoint().getDepartment().setDescription(rs.getString(i++));
				weareremployment.getDistributionPoint().getDepartment().setActive("Y".equals(rs.getString(i++)));
                // Cost center department
                weareremployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setCode(rs.getString(i++));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(rs.getString(i++));
                // Cost center distribution
                weareremployment.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(i++)));
                weareremployment.getDistributionPoint().getCostCenter().setCode(rs.getString(i++));
                weareremployment.getDistributionPoint().getCostCenter().setDescription(rs.getString(i++));
                // flag
                if (weareremployment.getFlag() != null) {
                    weareremployment.getFlag().setFlagType(rs.getShort(i++));
                    weareremployment.getFlag().setCode(rs.getString(i++));
                }
                else {
                    i++;
                    i++;
                }

                // delivery point
                if (weareremployment.getDeliveryPoint() != null) {
                    weareremployment.getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                }
                else {
                    i++;
                    i++;
                }
                // wearer function
                if (weareremployment.getWearerFunction() != null) {
                    weareremployment.getWearerFunction().setCode(rs.getString(i++));
                    weareremployment.getWearerFunction().setDescription(rs.getString(i++));
                }
                else {
                    i++;
                    i++;
                }
                // garment dispenser
                if (weareremployment.getGarmentDispenser() != null) {
                    weareremployment.getGarmentDispenser().setCode(rs.getString(i++));
                    weareremployment.getGarmentDispenser().setDescription(rs.getString(i++));
                    weareremployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
                    weareremployment.getGarmentDispenser().getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getGarmentDispenser().getDeliveryPoint().setDescription(rs.getString(i++));
					weareremployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                    // for a pool wearer, flag whether unique non-pool items exist for this employment
                    if (we.isDummyForPool())
                        weareremployment.setExistUniqueItemNonPool((pdWearerInventory.getquantityCOG(trans, weareremployment.getID(), false) > 0));
                }
                else {
                    i++;
                    i++;
					i++;
                    i++;
                    i++;
					i++;
                }
                // locker
                if (weareremployment.getLocker() != null) {
                    weareremployment.getLocker().setLocker(rs.getString(i++));
                    weareremployment.getLocker().setBank(rs.getString(i++));
                    weareremployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(i++)));
                    weareremployment.getLocker().getDeliveryPoint().setCode(rs.getString(i++));
                    weareremployment.getLocker().getDeliveryPoint().setDescription(rs.getString(i++));
					weareremployment.getLocker().getDeliveryPoint().setActive("Y".equals(rs.getString(i++)));
                }
                else {
                    i++;
                    i++;
                    i++;
                    i++;
                    i++;
					i++;
                }
                // Get the wearer inventories for this employment
                weareremployment.setWearerInventories(pdWearerInventory.getInfoCollection2(trans , weareremployment.getID(), we.getCustomer().getID(), false));
                // get the actual price
                weareremployment.setActualPrice( pdWearerEmpPrice.getActualPrice( trans, weareremployment.getID() ) );
                // all the default prices
                weareremployment.setDefaultPrices( pdWearerEmpPrice.loadAll( trans, weareremployment.getID() ) );
                // set allStdProductsAdded flag
                if ( weareremployment.getWearerFunction() != null ) {
                    // True only when getNoOfNotAddedProducts reports zero products still to add
                    // for this function and sequence number.
                    weareremployment.setAllStdProductsAdded((pdWearerInventory.getNoOfNotAddedProducts( trans, weareremployment.getWearerFunction().getID(), we.getID(), weareremployment.getSequenceNumber() ) == 0));
                    // Special minimum grade of the wearer function
                    long idq = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        weareremployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
                        weareremployment.getWearerFunction().getSpecialMinimumGrade().setPriority(rs.getInt(i++));
                    }
                    else {
                        // The function exists but has no special grade, so only the priority
                        // column is skipped; the ID column was already consumed.
                        i++;
                    }
                }
                else {
                    // With no wearer function, both quality-grade columns are skipped.
                    i++;
                    i++;
                }
                // get external locker
                id = rs.getLong(i++);
                if ( !rs.wasNull() ) {
                    weareremployment.setExternalLocker( new Locker( id ) );
                    weareremployment.getExternalLocker().setBank(rs.getString( i++ ));
                    weareremployment.getExternalLocker().setLocker(rs.getString( i++ ));
                }
                else {
                    i++;
                    i++;
                }
                // The main customer delivery point is looked up only when the customer has a sort
                // customer. Otherwise it stays at whatever the WearerEmployment constructor sets.
                if ( we.getCustomer().getSortCustomer() != null ) {
                    // try to get the main customer delivery point of the employment for this sort customer
                    long mainCustDelPoint = getMainCustomerDeliveryPointID( trans, weareremployment.getID() );
                    // Values of zero or below mean no main delivery point was found.
                    if ( mainCustDelPoint > 0 ) {
                        weareremployment.setMainCustDeliveryPoint( new DeliveryPoint( mainCustDelPoint ) );
                    } else {
                        weareremployment.setMainCustDeliveryPoint( null );
                    }
                }
                al.add(weareremployment);
            }
            we.setWearerEmployments(al);
        } catch (SQLException e) {
            // SQL errors go to the server exception handler. Whether the partly filled Wearer is
            // then returned depends on whether that handler throws.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes whichever statement and result set are current. The ones from the wearer
            // query were already closed explicitly, and the connection belongs to the transaction
            // and stays open.
            DbUtils.close(rs, stmt);
        }
        return we;
    }


}
