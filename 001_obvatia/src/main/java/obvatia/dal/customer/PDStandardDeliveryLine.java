/*
 * Maps standard delivery lines between the STANDARDDELIVERYLINE table and StandardDeliveryLine
 * objects, together with their per-day amounts, amount details, temporary delivery and rent stops,
 * seasons, delivery schemes and renewal links. The insert, update and delete SQL handed to the
 * PDPOChild base is filled by createOrStore, whose bind order must follow the column lists built
 * in the constructor. The main reader, loadAll, runs one wide query and then fills the children
 * with follow-up queries keyed by a shared sub-select, matching rows back to lines by ID. The
 * other methods are narrower queries, bulk date updates and deletes, most of which pass SQL errors
 * to ExceptionHandlerServer instead of throwing.
 */
package obvatia.dal.customer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.PersistentObject;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.product.Activity;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.LifeSpanException;
import java.sql.Types;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.FileWriter;
import java.io.IOException;
import obvatia.bl.customer.TransportArticle;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;

/**
 * <p>Description: Data mediator for obvatia.bl.customer.StandardDeliveryLine </p>
 */

@Repository public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine
{

  /**
   * Mediators for the related tables. The loaders and writers below call them for delivery days,
   * seasons, stops, amount details, plan entries, rental adjustments and transitions.
   */
  private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
  private IPDDeliveryScheme pdDeliveryScheme;
  private IPDSeason pdSeason;
  private IPDSeasonType pdSeasonType;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDDepartment pdDepartment;
  private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
  private IPDTemporaryRentStop pdTemporaryRentStop;
  private IPDStockCountScheduleDist pdStockCountScheduleDist;
  private IPDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
  private IPDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;
  private IPDCPLTransition pdCPLTransition;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

  /**
   * Whole-number formatter for the renewal log: no fraction digits and no grouping, so a customer
   * number 1234567 prints as 1234567 without separators. It is configured once in the constructor
   * and is used only by processRenewal.
   */
  private final NumberFormat nf0;

  /**
   * Day-month-year pattern for the two date columns of each renewal log row in processRenewal.
   */
  private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");

  /**
   * Gives the base class its insert, update and delete SQL, then sets the load, row-lock and
   * table-name fields it uses. The 25 insert placeholders from getParams(25) must line up with
   * createOrStore: the ID first, then 24 data columns in the listed order. The update uses the
   * same 24 columns in the same order, with the ID last.
   */
  public PDStandardDeliveryLine()
  {
      super("insert into STANDARDDELIVERYLINE (standarddeliveryline_id, standarddelivery_id  , productlistperdistribpoint_id, location " +
               "\t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id " +
               "\t, productlistpercustomer_id, systemuser_id, timestamp " +
               "\t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard " +
               ", renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id, webuser_id " +
               " , recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty) " +
               "values (" + getParams(25) + ")"

                ,
            "update STANDARDDELIVERYLINE " +

      " set standarddelivery_id = ?, productlistperdistribpoint_id = ?, location = ?, " +
           " \tremarkforpackinginstructions = ?, season_id = ?, fixedrentquantity = ?, dateactive = ?, dateinactive = ?, " +
           " \tdeliveryscheme_id = ?, productlistpercustomer_id = ?, systemuser_id = ?, timestamp = ?, " +
           " \tqtyfreeofcharge = ?, freeqtyfrequency = ?, averagebasedstandard = ? " +
           ",  renewal = ?, renewalstartdate = ? , renewalenddate = ?, renewalstddeliveryline_id = ?, webuser_id = ?, " +
           " recalculateminstockqty = ?, recalculatestddeliveryqty = ?, minstockqty = ?, maxstockqty = ? " +
           "  where standarddeliveryline_id = ? "

           ,
                "delete from STANDARDDELIVERYLINE where standarddeliveryline_id = ? "
                );

       // Single-row query read by load(). Columns 2 to 16 are read first and the renewal columns
       // afterwards. Column 21 is the computed renewal-done flag: 'Y' when some other line names
       // this one as its renewal source. Columns 22 to 25 are the recalculation flags and the min
       // and max stock.
       LOAD = "select standarddeliveryline_id, standarddelivery_id, productlistperdistribpoint_id, location " +
           "\t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id " +
           "\t, productlistpercustomer_id, systemuser_id, timestamp " +
           "\t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard, renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id " +
           " , (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id) then 'Y' else 'N' end) " +
           " , recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty " +
           "from STANDARDDELIVERYLINE " +
           "where standarddeliveryline_id = ? ";
        // The row lock used for the update check depends on the server: Oracle takes it with FOR
        // UPDATE, the other branch with the holdlock and rowlock table hints. Both return the user
        // and timestamp columns.
        if (isOracleServer())
        {
          LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERYLINE where standarddeliveryline_id = ? for update ";
        }
        else
        {
          LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STANDARDDELIVERYLINE with (holdlock,rowlock) where standarddeliveryline_id = ? ";
        }
        TABLENAME = "STANDARDDELIVERYLINE";
        TABLENAME_ID = "STANDARDDELIVERYLINE_ID";

        // nf0 is set up here because NumberFormat.getInstance needs the setters below. With
        // parse-integer-only, zero fraction digits and no grouping, a value such as 42 prints as
        // "42".
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
  }

  // Extra select columns: free-of-charge quantity and invoice frequency, or two zeros when not requested
  private String sqlAditionalInfo(String plpdpID, boolean loadAditional)
  {
      // plpdID is pasted into the SQL text. A column expression such as
      // SDL.PRODUCTLISTPERDISTRIBPOINT_ID adds one placeholder, the adjustment date. "?" adds
      // three: ID, date, ID. When loadAditional is false, two literal zeros keep the column count
      // the same, so callers read columns 62 and 63 either way. NVL turns a missing invoice
      // frequency into 0, and rownum = 1 keeps only the first match.
      return (!loadAditional) ? " 0, 0 " :
          " (select sum(QUANTITY) "
          + "       from FREEOFCHARGEADJUSTMENT "
          + "      where PRODUCTLISTPERDISTRIBPOINT_ID = " + plpdpID + " "
          + "        and ADJUSTMENTDATE <= ?), "
          + " NVL("
          + " (select invfreq.INVOICEFREQUENCYNUMBER "
          + "    from INVOICEFREQUENCY invfreq, CUSTOMERACTIVITIES ca, PRODUCT p, PRODUCTGROUP pg, "
          + "         PRODUCTLISTPERDISTRIBPOINT plpdp, DISTRIBUTIONPOINT dp, DEPARTMENT d "
          + "   where invfreq.INVOICEFREQUENCY_ID = ca.INVOICEFREQUENCY_ID "
          + "     and ca.CUSTOMER_ID = D.CUSTOMER_ID "
          + "     and ca.ACTIVITY_ID = pg.ACTIVITY_ID "
          + "     and plpdp.PRODUCT_ID = p.PRODUCT_ID "
          + "     and p.PRODUCTGROUP_ID = pg.PRODUCTGROUP_ID"
          + "     and plpdp.productlistperdistribpoint_id = " + plpdpID + " "
          + "     and plpdp.distributionpoint_id = dp.distributionpoint_id "
          + "     and dp.department_id = d.department_id "
          + "     and rownum = 1 ), 0) ";
  }

  /**
   * Plan-based loads pass line = true, so ID is matched against PRODUCTLISTPERCUSTOMER_ID, and
   * they request the additional free-of-charge and invoice-frequency columns. Without a date no
   * active-period filter is applied.
   */
  @Override
  public ArrayList loadAllForPLPC(Transaction trans, long plpcID)  throws ServerArchipelException {
      return loadAll(trans, plpcID, true, null, -1, -1, true, false);
  }

  /**
   * With a date, only lines that are active on it (DATEACTIVE <= date <= DATEINACTIVE) and have a
   * plan are kept. Seasonal lines whose season lacks the date's week are also skipped.
   */
  @Override
  public ArrayList loadAllForPLPC(Transaction trans, long plpcID, java.sql.Date date)  throws ServerArchipelException {
      return loadAll(trans, plpcID, true, date, -1, -1, true, false);
  }

  /**
   * Loads by standard delivery ID, with no date, in the session language; line = false selects the
   * STANDARDDELIVERY_ID filter.
   */
  @Override
  public ArrayList loadAll(Transaction trans, long standardDeliveryID)  throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, null);
  }

  /**
   * Active-on-date variant for one standard delivery; the customer is looked up through
   * findCustomerID because -1 is passed.
   */
  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date)  throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, date, -1, -1, false, false);
  }

  /**
   * custID, when known, saves the findCustomerID lookup; -1 means compute it.
   */
  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID) throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, false);
  }

  /**
   * loadPLPC = true loads each plan through pdProductListPerCustomer instead of reading the three
   * plan columns from the main query.
   */
  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID, boolean loadPLPC) throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, loadPLPC);
  }

  /**
   * onlyForProcBU keeps only lines whose product group activity is processed, for this customer,
   * by the session's current business unit.
   */
  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID, boolean loadPLPC, boolean onlyForProcBU) throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, loadPLPC, false, false, onlyForProcBU);
  }

  /**
   * Defaults: session language (-1), customer looked up, no additional columns, plan columns read
   * from the query.
   */
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, -1, -1, false, false);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, -1, false, false);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, boolean loadAditional)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, -1, loadAditional, false);
  }

  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, false, false);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, false);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, false, false);
  }
  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean endPLPC)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, false, endPLPC);
  }

  /**
   * fromWeb also keeps only products flagged active. endPLPC takes effect only together with
   * onlyForProcBU, where it also admits the invoicing business unit.
   */
  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC)  throws ServerArchipelException {
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, fromWeb, endPLPC, false);
  }



    /**
     * Load all StandardDeliveryLines for a StandardDelivery/ProductListPerCustomer
     *
     * @param trans             Transaction
     * @param ID                StandardDelivery/ProductListPerCustomer ID
     * @param line              defines the kind of StandardDeliveryLines
     * @param date              The date when loading the StandardDeliveryLines
     * @param webUserLanguageID The language to be used
     * @param custID            The Customer ID
     * @param loadAditional     whether the additional information is loaded
     * @param loadPLPC          whether the ProductListPerCustomer is loaded separately
     * @param fromWeb           only active products are loaded
     * @param endPLPC           also accept the invoice business unit
     * @param onlyForProcBU     restrict to the activities of the current business unit
     *
     * @return an ArrayList of StandardDeliveryLines
     */
    @Override
    public ArrayList loadAll(Transaction trans, long ID, boolean line, Date date, long webUserLanguageID, long custID
    		, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC
    		, boolean onlyForProcBU) throws ServerArchipelException {
        // The connection belongs to the caller's transaction and is not closed here. Only the
        // statements and result sets opened by this method and its fill helpers are closed.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        // Read once, so that the column list and the parameter binding below agree on whether the
        // date placeholder inside sqlAditionalInfo is present.
        boolean isFreeOfChargeInCplPerDate = isFreeOfChargeInCplPerDate();
        // The business unit ID is bound only when onlyForProcBU is set, but it is resolved from
        // the session up front.
        long currentBUId = getSession().getCurrentBusinessUnit().getID();

        // The optional modules decide which extra columns follow column 75. Each flag starts false
        // and is set only by a successful lookup. The read loop must test the same three flags in
        // the same order as the SQL builder does.
        boolean hasWebPlannedData = false ;
        try { hasWebPlannedData = AppServer.getInstance().hasModule("WEBPLANNEDDATA") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }
        boolean hasAverageBasedNormStock = false ;
        try { hasAverageBasedNormStock = AppServer.getInstance().hasModule("AVERAGEBASEDNORMSTOCK") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }
        boolean hasAverageBasedStandards = false ;
        try { hasAverageBasedStandards = AppServer.getInstance().hasModule("AVERAGEBASEDSTANDARDS") ; } catch (Exception e) { ExceptionHandlerServer.handle(e) ; }

        // The read loop addresses columns 1 to 75 by number. The literal 'N' and 0 columns keep
        // later positions stable. Inserting or removing a column before 76 means renumbering every
        // read after it. The description sub-selects and the ? arguments of the functions are
        // bound in text order further down.
        try {

            // customerID feeds the delivery-day lookups and the onlyForProcBU filter.
            // findCustomerID returns -1 when the ID leads to no customer.
            long customerID = (custID == -1 ? findCustomerID(trans, ID, line) : custID); // If the custID has been already calculated, that one will be used 
            // Load Standard Delivery Line information
            sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID"
                    + ", SDL.DATEACTIVE"
                    + ", SDL.DATEINACTIVE"
                    + ", SDL.SYSTEMUSER_ID"
                    + ", SDL.TIMESTAMP"
                    + ", SDL.DELIVERYSCHEME_ID, DS.CODE, " + getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME") + ", SDL.LOCATION, 'N', 'N', SDL.REMARKFORPACKINGINSTRUCTIONS, SDL.SEASON_ID, SEASON.CODE, SDL.FIXEDRENTQUANTITY, "
                    + "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.COUNTSEQUENCE, PLPDP.HOLIDAYUSAGEFACTOR, PLPDP.ORDERINGMETHOD, "
                    + "PLPDP.PRODUCT_ID, PROD.CODE, " + getCFsDescriptionSubSelect("PLPDP.PRODUCT_ID", "PRODUCT") + ", PROD.PACKINGSEQUENCE, PROD.PACKINGAMOUNT, PROD.OCCUPANCYRELATED, "
                    + "PLPDP.SIZEDEFINITION_ID, (select SDEF.CODE from SIZEDEFINITION SDEF where SDEF.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID), " + getCFsDescriptionSubSelect("PLPDP.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
                    + "PLPDP.FINISHINGMETHOD_ID, FINMET.CODE, " + getCFsDescriptionSubSelect("PLPDP.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
                    + (hasRelatedLoanBilling() ? "f_get_rqa_forRelLoanBill_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?), " : "f_get_rqa_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 0), ")
                    + "SDL.STANDARDDELIVERY_ID,SDL.PRODUCTLISTPERCUSTOMER_ID, PLPDP.DISTRIBUTIONPOINT_ID, DS.OFFSETWEEK, DS.FREQUENCY, "
                    + "PROD.PACK, PROD.UNIQUEPOOLITEM, PROD.PRODUCTGROUP_ID "
                    + ", coalesce((select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + "), (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where DEFAULTPLANTDEPARTMENT = 'Y' and PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + ")) PLANTDEP"
                    + ", SEASON.SEASONTYPE_ID, (SELECT CODE FROM SEASONTYPE where SEASONTYPE.SEASONTYPE_ID = SEASON.SEASONTYPE_ID)"
                    + ", 0, 0, PROD.PUTUPTYPE, 0, 0, 0, 0, "
                    + "f_get_osia_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?) ONSIQUANTITY" //On site Quantity
                    + ", PROD.maxcartqty, sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard"
                    + ", 0, PROD.TYPEOFMERCHANDISE, SDL.renewal, SDL.renewalstartdate, SDL.renewalenddate, SDL.renewalstddeliveryline_id "
                    + "," + sqlAditionalInfo("SDL.PRODUCTLISTPERDISTRIBPOINT_ID", loadAditional && isFreeOfChargeInCplPerDate)
                    + ", PLPDP.FREEQTYFREQUENCY, PLPDP.CONTRACTPERIOD, PLPDP.PROLONGATIONPERIOD "
                    + ", PLPDP.CANCELADVANCEPERIOD "
        			+ ", (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = sdl.standarddeliveryline_id) then 'Y' else 'N' end) "
                    + ", PROD.ACTIVE, FINMET.ACTIVE "
                    + ",(select sum(sdld.quantity) from standarddeliveryamntdetails sdld where sdld.standarddeliveryline_id = sdl.standarddeliveryline_id), "
                    + " PG.CODE, " + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
                    + " , PROD.PACKINGGROUP, PROD.PACKINGPRODUCTTYPE "
                    + (hasWebPlannedData ? ", plpdp.delqtyprevyear, plpdp.prevyear, plpdp.planneddelqtycurrentyear " : "")
                    + (hasAverageBasedStandards ? ", sdl.recalculatestddeliveryqty " : "")
                    + (hasAverageBasedNormStock ? ", sdl.recalculateminstockqty, sdl.minstockqty, sdl.maxstockqty " : "")
                    + ", SDL.WEBUSER_ID, (select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = SDL.WEBUSER_ID), "
                    + " f_get_rqa_plpd(SDL.PRODUCTLISTPERDISTRIBPOINT_ID, ?, 1)"
                    + " , (SELECT COUNT('A') FROM TEMPORARYDELIVERYSTOP TDS WHERE TDS.STANDARDDELIVERYLINE_ID=SDL.STANDARDDELIVERYLINE_ID) COUNT_TEM_DEL_STOP "
                    + (!loadPLPC ? ", plpc.bm4allowsales" : "")
                    + (!loadPLPC ? ", plpcsd.sizedefinition_id PLPCSIZEID" : "")
                    + (!loadPLPC ? ", plpcsd.code PLPCSIZECODE" : "")
                    + " from STANDARDDELIVERYLINE SDL "
                    + " left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID "
                    + " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
                    + (!loadPLPC?" left outer join productlistpercustomer plpc on plpc.productlistpercustomer_id = sdl.productlistpercustomer_id join sizedefinition plpcsd on plpcsd.sizedefinition_id = plpc.sizedefinition_id ":"")
                    + ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
                    + ", PRODUCT PROD "
                    + ", PRODUCTGROUP PG "
                    + ", FINISHINGMETHOD FINMET "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID AND "
                    + "PLPDP.PRODUCT_ID = PROD.PRODUCT_ID AND "
                    + "PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID AND "
                    + "PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID AND ";

            // line chooses which parent ID the single ID placeholder is matched against.
            if (!line) {
                sqlStatement += "SDL.STANDARDDELIVERY_ID = ? "; // StandardDelivery
            } else {
                sqlStatement += "SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";  // ProductListPerCustomer
            }

            // With a date, lines must be active on it, inclusive at both ends, and must belong to
            // a plan. The season check happens later, in Java.
            if (date != null) {
                sqlStatement += "AND SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? AND " + "   SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL ";
            }

            // Only active products when loading for the web
            if (fromWeb) {
            	sqlStatement += "   and PROD.ACTIVE = 'Y'  "
                        + " ";
            }
            
            // A line qualifies when one of the customer's activity rows for its product group has
            // the current business unit as processing unit, or also as invoicing unit when endPLPC
            // is set. This adds two or three placeholders, bound at the end.
            if (onlyForProcBU) {
            	sqlStatement += " AND exists (select 1 from customeractivities ca " +
            			"where ca.customer_id = ? " +
            			"and ca.activity_id = pg.activity_id " +
            			"and (ca.processbusinessunit_id = ?" +
            			(endPLPC ? " or ca.invoicebusinessunit_id = ?" : "") + ")) ";
            }

            // Order per PLPDP, number of temporary delivery stops DESC 
            sqlStatement += " ORDER BY SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
            + ", COUNT_TEM_DEL_STOP DESC ";

            // Ordering by plan entry keeps the rows of one ProductListPerDistributionPoint
            // together. The read loop relies on this to build that object once and share it among
            // consecutive lines. Within an entry, lines with more temporary delivery stops come
            // first.
            stmt = con.prepareStatement(sqlStatement);

            // The web user language is used if given, otherwise the current language of the session
            long languageID = (webUserLanguageID > 0 ? webUserLanguageID : getSession().getCurrentLanguage().getID());
            // languageID is bound into the description sub-selects, and lang labels the
            // descriptions read back. Both come from the web user language when it is above 0, so
            // they name the same language.
            Language lang = getSession().getCurrentLanguage();
            if (webUserLanguageID > 0) {
                lang = new Language(webUserLanguageID);
            }
            // Binding follows placeholder order in the SQL text: four language IDs for the scheme,
            // product, size and finishing-method descriptions; the date for the rental adjustment
            // function; the date for the on-site function; the optional sqlAditionalInfo date; the
            // product group language; the date for the first-delivery function; the parent ID;
            // then the optional active-date pair and the business unit filter. Without a date,
            // today's date goes to the functions.
            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, languageID);
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            // The date parameter is part of the sqlAditionalInfo method
            if (isFreeOfChargeInCplPerDate && loadAditional) {
                // The adjustment cut-off inside sqlAditionalInfo is today even when a date was
                // passed.
                stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            
            stmt.setLong(idx++, languageID);
            if (date != null) {
                stmt.setDate(idx++, date);
            }else{
            	stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            }
            stmt.setLong(idx++, ID);
            
            // These fill the DATEACTIVE <= ? AND DATEINACTIVE >= ? pair, which exists only when a
            // date is given.
            if (date != null) {
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
            }
            
            // Order matters: customer, processing unit, then the invoicing unit only when endPLPC
            // added that placeholder.
            if (onlyForProcBU) {
            	stmt.setLong(idx++, customerID);
            	stmt.setLong(idx++, currentBUId);
                if (endPLPC) {
              	  stmt.setLong(idx++, currentBUId);
                }
            }

            rs = stmt.executeQuery();
            // getFetchSize only sets the initial capacity; the list still grows as rows are added.
            resultArrayList = new ArrayList(rs.getFetchSize());

            // plpdp carries over between rows and is replaced only when the plan entry ID changes,
            // so consecutive lines of one entry share a single object. The HashMaps below exist
            // for this call only and are keyed by delivery scheme, season and department ID, so
            // repeated values are queried once.
            ProductListPerDistributionPoint plpdp = null;
            StandardDelivery sd = null;
            StandardDeliveryLine sdl = null;
            // keep matching the deliverySchemeID with his allDays
            HashMap sdlDeliveryDaysHM = new HashMap();
            // keep matching the deliverySchemeID with his Active/Inactive
            HashMap activeDeliverySchemeHM = new HashMap();
            // keep matching the seasonID with his allWeeks
            HashMap seasonHM = new HashMap();
            // keep matching the departmentID with his allDeliveryDays
            HashMap plpdDeliveryDaysHM = new HashMap();
            // in order to have all plpdpIds in one string
            String plpdIds = "(";
            // sdlPLPD records the first line of each distinct plan entry, and plpdIds collects the
            // same entry IDs as "(12,13," for the norm stock query after the loop. Because the
            // entry object is shared, amounts set through these first lines reach every line of
            // that entry.
            ArrayList sdlPLPD = new ArrayList();

            // Each row yields a new line and a new StandardDelivery shell. The season check may
            // still drop the row before it is added.
            while (rs.next()) {
                sd = new StandardDelivery(-1);
                sdl = new StandardDeliveryLine(rs.getLong(1));
                // for the Standard Delivery Line period
                sdl.setDateActive(rs.getDate(2));
                sdl.setDateInactive(rs.getDate(3));

                sdl.setSystemUserID(rs.getLong(4));
                sdl.setTimestamp(rs.getTimestamp(5));
                // For the CustomerDeliveryScheme
                long idds = rs.getLong(6);
                // wasNull is checked right after getLong because getLong returns 0 for SQL NULL. A
                // line without a scheme keeps a null delivery scheme and skips the day loading.
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
                    sdl.getDeliveryScheme().setCode(rs.getString(7));
                    sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', lang, rs.getString(8)));
                    // delivery days and active flag are only loaded without a date or for a web user language
                    if (date == null || webUserLanguageID > 0) {
                        // Loading all CustomerDeliveryDays that can be defined for the deliveryscheme also
                        Long key = sdl.getDeliveryScheme().getID();
                        // A scheme counts as active when at least one of its customer delivery
                        // days is active; with an empty or null day list it is marked inactive. A
                        // non-null day list is cached per scheme ID and reused by later rows with
                        // the same scheme.
                        ArrayList delDays = (ArrayList) sdlDeliveryDaysHM.get(key);
                        Boolean active = (Boolean) activeDeliverySchemeHM.get(key);
                        if (delDays == null) {
                            delDays = pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID, sdl.getDeliveryScheme().getID());
                            sdlDeliveryDaysHM.put(key, delDays);
                        }
                        // find whether this delivery scheme is inactive or not
                        active = false;
                        if (delDays != null && delDays.size() > 0) {
                            Iterator it = delDays.iterator();
                            while (it.hasNext()) {
                                Day d = (Day) it.next();
                                if (d.isActiveCustomerDeliveryDay()) {
                                    active = true;
                                    break;
                                }
                            }
                            activeDeliverySchemeHM.put(key, active);
                        }
                        sdl.getDeliveryScheme().setActive(active);
                        sdl.getDeliveryScheme().setAllDays(delDays);
                    }
                }
                sdl.setLocation(rs.getString(9));
                sdl.setRemarkForPackingInstructions(rs.getString(12));
                // Season weeks are cached per season ID. With a date, a line whose season lacks
                // the date's week is dropped here, before the plan entry handling, so plpdp still
                // refers to the previous row's entry afterwards.
                long idSeason = rs.getLong(13);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setCode(rs.getString(14));
                    Long key = idSeason;
                    ArrayList seasons = (ArrayList) seasonHM.get(key);
                    if (seasons == null) {
                        seasons = pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID());
                        seasonHM.put(key, seasons);
                    }
                    sdl.getSeason().setAllWeeks(seasons);
                    if (date != null) {
                        // skip the line if the season does not contain the week of the date
                        if (!sdl.getSeason().containsWeek(ABSUtil.getWeekNumber(date))) {
                            continue;
                        }
                    }
                }
                sdl.setFixedRentQuantity(rs.getInt(15));
                // Plan entry columns 17 to 32 and 38 to 41 are read only for the first row of each
                // entry. Later rows of the same entry reuse the object already built.
                long newPLPDpID = rs.getLong(16);
                // Load all related-to-plpd objects only if the plpd differs from the previous one
                if (plpdp == null || (plpdp.getID() != newPLPDpID)) {
                    plpdp = new ProductListPerDistributionPoint(newPLPDpID);
                    plpdp.setCountSequence(rs.getShort(17));
                    plpdp.setHolydayUsageFactor(rs.getInt(18));
                    plpdp.setOrderingMethod(rs.getByte(19));

                    plpdp.setProduct(new Product(rs.getLong(20)));
                    plpdp.getProduct().setCode(rs.getString(21));
                    plpdp.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(22)));
                    plpdp.getProduct().setPackingSequence(rs.getInt(23));
                    plpdp.getProduct().setPackingAmount(rs.getShort(24));
                    plpdp.getProduct().setOccupancyRelated(rs.getString(25).equals("Y"));
                    plpdp.getProduct().setPack(rs.getString(38).equals("Y"));
                    plpdp.getProduct().setUniquePoolItem(rs.getString(39).equals("Y"));
                    plpdp.getProduct().setProductGroup(new ProductGroup(rs.getLong(40)));
                    // Column 41 is the packing plant department: the department defined for the
                    // product group at the session's plant, otherwise the plant's default
                    // department. It is NULL when neither exists.
                    long pdID = rs.getLong(41);
                    if (rs.wasNull()) {
                        plpdp.getProduct().getProductGroup().setPlantDepartment(null);
                    } else {
                        plpdp.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(pdID));
                    }
                    plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(26)));
                    plpdp.getSizeDefinition().setCode(rs.getString(27));
                    plpdp.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(28)));

                    plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(29)));
                    plpdp.getFinishingMethod().setCode(rs.getString(30));
                    plpdp.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(31)));
                    // Column 32 is the rental quantity from the rental adjustment function. Which
                    // function is called depends on the related loan billing module and was fixed
                    // when the SQL was built.
                    plpdp.setRentalQuantity(rs.getInt(32));
                    // in order to have all plpdpIds in one string
                    plpdIds += String.valueOf(plpdp.getID()) + ",";
                    // In order to have mapped the plpd with the sdl
                    sdlPLPD.add(sdl);

                    // In plan mode (line = true) the lines can sit under different standard
                    // deliveries. Each entry's distribution point is therefore loaded with its
                    // department, and that department's delivery days are cached per department
                    // ID.
                    if (line) {
                        plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(35)));
                        pdDistributionPoint.loadRelatedInfo(trans, plpdp.getDistributionPoint());
                        Long key = plpdp.getDistributionPoint().getDepartment().getID();
                        ArrayList delDaysPLPD = (ArrayList) plpdDeliveryDaysHM.get(key);
                        // Loading all delivery days as defined for this department also,
                        // keep matching the DepartmentID with his allDeliveryDays
                        if (delDaysPLPD == null) {
                            delDaysPLPD = pdDepartment.loadDeliveryDays(trans, plpdp.getDistributionPoint().getDepartment().getID());
                            plpdDeliveryDaysHM.put(key, delDaysPLPD);
                        }
                        plpdp.getDistributionPoint().getDepartment().setAllDeliveryDays(delDaysPLPD);
                        // For the DistributionPoint Composite Object of Standard Delivery
                        sd.setDistributionPoint(plpdp.getDistributionPoint());
                    }
                } else {
                    // only for the ProductListPerCustomer, we need here the DistributionPoint Composite Object of Standard Delivery
                    // Because: many standard Delivery lines and one and only Standard Delivery
                    if (line) {
                        // Rows that reuse the entry still attach its distribution point to the
                        // fresh StandardDelivery built for this row.
                        sd.setDistributionPoint(plpdp.getDistributionPoint());
                    }
                }

                sdl.setProductListPerDistrPoint(plpdp);
                // Every line gets its own StandardDelivery, holding only the ID and, in plan mode,
                // the distribution point.
                sd.setID(rs.getLong(33));
                sdl.setStandardDelivery(sd); // only the super object
                long plpcID = rs.getLong(34);
                // A NULL plan ID becomes -1. Later code tests getProductListPerCustomerID() > 0 to
                // decide whether the plan columns are read.
                sdl.setProductListPerCustomerID((rs.wasNull() ? -1 : plpcID));
                // get offsetWeek and frequency of deliveryScheme
                if (sdl.getDeliveryScheme() != null) {
                    // Offset week and frequency are columns 36 and 37, apart from the scheme code,
                    // so they are copied only once the scheme object exists.
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(36));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(37));
                }
                // get SeasonType
                if (sdl.getSeason() != null) {
                    // Columns 42 and 43 hold the season type, available through the left join on
                    // SEASON; they are set only when the line has a season.
                    sdl.getSeason().setSeasonType(new SeasonType(rs.getLong(42)));
                    sdl.getSeason().getSeasonType().setCode(rs.getString(43));
                }

                plpdp.getProduct().setPutUpType(rs.getInt(46));
                // Set the ONSITEQUANTITY
                sdl.getProductListPerDistrPoint().setOnSiteQuantity(rs.getInt(51));
                // Get the maxCartQty
                sdl.getProductListPerDistrPoint().getProduct().setMaxCartQty(rs.getInt(52));
                sdl.setQtyFreeOfCharge(rs.getInt(53));
                sdl.setFreeQtyFrequency(rs.getInt(54));
                // Average Based Standard
                sdl.setAverageBasedStandard(rs.getString(55).equals("Y"));
                sdl.getProductListPerDistrPoint().getProduct().setTypeOfMerchandise(rs.getInt(57));
                sdl.setRenewal(rs.getString(58).equals("Y"));
                sdl.setRenewalStartDate(rs.getDate(59));
                sdl.setRenewalEndDate(rs.getDate(60));
                // A NULL renewal source ID reads as 0, and createOrStore writes 0 back as NULL.
                // Columns 62 and 63 that follow are zeros unless loadAditional and
                // FREEOFCHARGEINCPLPERDATE are both on; a zero frequency maps to 10 through
                // getPriceInvoiceFreqFromInvFreq.
                sdl.setRenewalStandardDeliveryLineID(rs.getLong(61));
                
                // Get additional data
                sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs.getInt(62));
                // Get the Invoicing Frequency
                sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs.getInt(63)));
                // Get the FreeQtyFrequency of the plpdp
                sdl.getProductListPerDistrPoint().setFreeQtyFrequency(rs.getInt(64));
                // Contract, prolongation and cancel-advance periods come from the plan entry. They
                // are written to the shared entry object on every row, with the same values each
                // time.
                sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(65));
                sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(66));
                sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(67));
                // Find if RenewalDone situation or not
                sdl.setRenewalDone(rs.getString(68).equalsIgnoreCase("Y"));
                // Set the product active info
                sdl.getProductListPerDistrPoint().getProduct().setActive(rs.getString(69).equalsIgnoreCase("Y"));
                // Set the finishingmethod active info
                sdl.getProductListPerDistrPoint().getFinishingMethod().setActive(rs.getString(70).equalsIgnoreCase("Y"));
                // Set the SUM Qty of details
                sdl.setSdlDetailsQty(rs.getInt(71));
                // Set the ProductGroup code and description
                sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(72));
                // Product group descriptions carry the same language label as the other
                // descriptions of this load.
                sdl.getProductListPerDistrPoint().getProduct().getProductGroup().addDescription(new DescriptionObject('X', lang, rs.getString(73)));
                // Set the packing group
                sdl.getProductListPerDistrPoint().getProduct().setPackingGroup(rs.getInt(74));
                // Set the PackingProductType 
                sdl.getProductListPerDistrPoint().getProduct().setPackingProductType(rs.getInt(75));
                // From column 76 on, positions depend on the module flags: web planned data adds
                // three columns, average-based standards one, and average-based norm stock three.
                // With all three modules on, the web user ID is column 83; with none, it is column
                // 76.
                int index = 76;
                if (hasWebPlannedData) {
                	sdl.getProductListPerDistrPoint().setDelQtyPrevYear(rs.getInt(index++));
                	sdl.getProductListPerDistrPoint().setPrevYear(rs.getInt(index++));
                	sdl.getProductListPerDistrPoint().setPlannedDelQtyCurrentYear(rs.getInt(index++));
	            }
	            if (hasAverageBasedStandards) {
	            	sdl.setRecalculateStdDeliveryQty("Y".equals(rs.getString(index++)));
	            }
	            if (hasAverageBasedNormStock) {
	            	// Min and max stock keep SQL NULL as a null Integer rather than 0, matching
	            	// how createOrStore writes them.
	            	sdl.setRecalculateMinStockQty("Y".equals(rs.getString(index++)));
	            	int minAmt = rs.getInt(index++);
	            	sdl.setMinStockQty(rs.wasNull() ? null : Integer.valueOf(minAmt));
	            	int maxAmt = rs.getInt(index++);
	            	sdl.setMaxStockQty(rs.wasNull() ? null : Integer.valueOf(maxAmt));
	            }
	            // Set the PLPC & Web user when the sdl has a PLPC
                if (sdl.getProductListPerCustomerID() > 0) {
                	// The web user, login name and first-delivery quantity are read only for lines
                	// with a plan; lines without a plan read nothing further from the row.
                	sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
                	WEBUser webUser = new WEBUser(rs.getLong(index++));
                	webUser.setLoginName(rs.getString(index++));
                	sdl.setWebUser(webUser);
                	sdl.setQtyFirstDelivery(rs.getInt(index++));
                	// Set the PLPC info from the query when it is not loaded separately
                	if (!loadPLPC && sdl.getProductListPerCustomer() != null) {
                		// Skips the temporary-stop count column, then reads the three plan columns
                		// that exist only when loadPLPC is false.
                		index++;
                		sdl.getProductListPerCustomer().setAllowSales(rs.getInt(index++));
                		// Set SizeDefinition
                		sdl.getProductListPerCustomer().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                		sdl.getProductListPerCustomer().getSizeDefinition().setCode(rs.getString(index++));
                	}
                	if (loadPLPC) {
                		// With loadPLPC the plan is loaded through its own mediator. The three
                		// index steps are not followed by any read.
                		pdProductListPerCustomer.loadInfo(trans, sdl.getProductListPerCustomer());
                		index++;
                		index++;
                		index++;
                	}
                }

                // For the Temporary Delivery and Rent Stops
                sdl.setTemporaryDeliveryStops(new ArrayList());
                // The stop lists start empty so that the fill helpers below can append to them
                // directly.
                sdl.setTemporaryRentStops(new ArrayList());

                resultArrayList.add(sdl);
            }

            // Remove the last comma
            if (plpdIds.length() > 1) {
            	// Turns "(12,13," into "(12,13)". With no rows the string stays "(" and the norm
            	// stock query is skipped.
            	plpdIds = plpdIds.substring(0, (plpdIds.lastIndexOf(',')))+")";
            }
            
            // Sub-select loading only the sdl keys needed by the queries below.
            // Simple selectIn since the sqlAditionalInfo() is not used for this query
            String selectIn = " select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL "
                + ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
                + ", PRODUCT PROD"
                + ", SIZEDEFINITION SDEF"
                + ", FINISHINGMETHOD FINMET"
                + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID AND "
                + "PLPDP.PRODUCT_ID = PROD.PRODUCT_ID AND "
                + "PLPDP.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID AND "
                + "PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID AND ";
            // selectIn repeats only the parent filter and the optional date pair, not the season,
            // web or business-unit filters, so it can name lines that are missing from
            // resultArrayList. Every fill helper therefore looks each row's line up in the list
            // and ignores unknown ones. Its placeholders are the ID and, with a date, the date
            // twice, which is what each helper binds.
            if (!line) {
                // With the StandardDeliveryID, many StandardDelivery lines can be loaded
                selectIn += "SDL.STANDARDDELIVERY_ID = ? ";
            } else {
                // With the ProductListPerCustomerID, many StandardDelivery lines can be loaded
                selectIn += "SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";
            }
            if (date != null) {
            	selectIn +="AND SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
            			+ " ";
            }
            
            
            // Load all TemporaryDeliveryStops for the registered Standard Delivery Lines from the above query of StandardDeliveryLine
            String sqlTmpDeliveryStop = "select " + pdTemporaryDeliveryStop.getTableFields()
                    + "from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID in  (" + selectIn + ")";
            // The fill helpers run in sequence on the same connection. Each closes the previous
            // statement and result set before preparing its own.
            fillTmpDeliveryStop(resultArrayList, con, rs, stmt, sqlTmpDeliveryStop, ID, date);
            // Load all TemporaryRentStops for the registered Standard Delivery Lines from the above query of StandardDeliveryLine
            String sqlTmpRentStop = "select  " + pdTemporaryRentStop.getTableFields() + "from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID in (" + selectIn + ")";
            fillTmpRentStop(resultArrayList, con, rs, stmt, sqlTmpRentStop, ID, date);
            // Load all Amount details per weekday
            String sqlDelAmount = getSqlDelAmount(selectIn);
            fillAllAmounts(resultArrayList, con, rs, stmt, sqlDelAmount, ID, date);
            // Load all amountdetails
            String sqlAllAmountsDetails = "select STANDARDDELIVERYAMNTDETAILS_ID"
            				+ ",STANDARDDELIVERYLINE_ID"
        					+ ",  ITEMNUMBER, QUANTITY, INSTRUCTIONS, DAY_ID, SYSTEMUSER_ID, TIMESTAMP "
            				+ "   from STANDARDDELIVERYAMNTDETAILS where STANDARDDELIVERYLINE_ID in ("+ selectIn +")";
            fillStandardDeliveryAmntDetails(resultArrayList, con, rs, stmt, sqlAllAmountsDetails, ID, date);
            // Load all ProductListPerDistributionPoint amounts Details
            // if plpdIds is empty then no query will be executed
            if (plpdIds.length() > 1) {
                // NORMSTOCKAMOUNT is keyed by plan entry, so it is queried with the literal ID
                // list built above instead of selectIn.
                String sqlPLPDAmounts = "select NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID"
                        + ", NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT"
                        + ", NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP "
                        + "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID in "
                        + plpdIds + " and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ";
                fillPlpdAmounts(sdlPLPD, con, rs, stmt, sqlPLPDAmounts);
            }
            
            // Get phase in out information
            String sqlPhaseInOut = "SELECT (SELECT P.CODE\n" + 
            		"          FROM PRODUCT P\n" + 
            		"         WHERE P.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID),\n" + 
            		"       PC.STARTDATE,\n" + 
            		"       (SELECT P.CODE\n" + 
            		"          FROM PRODUCT P\n" + 
            		"         WHERE P.PRODUCT_ID = PC.SOURCEPRODUCT_ID)\n" + 
            		"  FROM PRODUCTCONVERSION PC, PRODUCTCONVERSIONCPL PCCPL\n" + 
            		" WHERE PC.PRODUCTCONVERSION_ID = PCCPL.PRODUCTCONVERSION_ID\n" + 
            		"   AND PC.STATUS = ?\n" + 
            		"   AND PCCPL.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
            // fillPhaseInOutInfo binds status 1 and runs this query once per line, with that
            // line's plan entry ID.
            fillPhaseInOutInfo(resultArrayList, con, rs, stmt, sqlPhaseInOut);

        } catch (SQLException e) {
            // If the handler returns, the list built so far is returned; it is null when the
            // failure came before the main query ran.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * The rs and stmt parameters are only closed here, and reassigning them below does not change
     * the caller's variables. Rows are matched to lines through contains and indexOf with a new
     * StandardDeliveryLine of the row's ID, which works only if line equality compares IDs. Each
     * lookup scans the list, so the cost grows with lines times stops.
     */
    private void fillTmpDeliveryStop(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // column 2 holds the STANDARDDELIVERYLINE_ID the stop belongs to
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                // Stops of lines filtered out in Java (season, web, business unit) still come back
                // through selectIn and are skipped here.
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
                    if (sdl != null) {
                        TemporaryDeliveryStop temporarydeliverystop = new TemporaryDeliveryStop();
                        pdTemporaryDeliveryStop.readDataIntoObject(rs,temporarydeliverystop,1);
                        sdl.getTemporaryDeliveryStops().add(temporarydeliverystop);
                    }
                }

            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same pattern as fillTmpDeliveryStop for TEMPORARYRENTSTOP rows: each stop is read from
     * column 1 and matched to its line by column 2.
     */
    private void fillTmpRentStop(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // column 2 holds the STANDARDDELIVERYLINE_ID the stop belongs to
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
                    if (sdl != null) {
                        TemporaryRentStop temporaryRentStop = new TemporaryRentStop();
                        pdTemporaryRentStop.readDataIntoObject(rs,temporaryRentStop,1);
                        sdl.getTemporaryRentStops().add(temporaryRentStop);
                    }
                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * With selectIn "?", the amount query selects the rows of the single line whose ID is bound.
     * The statement and result set opened here are handed to the private overload, which closes
     * them and prepares and runs the same SQL again with date null.
     */
    @Override
    public void fillAllAmounts(Transaction trans, ArrayList resultArrayList, long ID) throws SQLException {
        Connection con = trans.getConnection();
        String sqlStatement = getSqlDelAmount("?");
        PreparedStatement stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, ID);

        ResultSet rs = stmt.executeQuery();
        fillAllAmounts(resultArrayList, con, rs, stmt, sqlStatement, ID, null);

    }

    /**
     * Amount rows carry the line ID in column 1, unlike the stop queries. A NULL previous amount
     * becomes 0. The list is created on first use, so a line without amount rows keeps whatever
     * list it had, possibly null.
     */
    private void fillAllAmounts(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt, String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // STANDARDDELIVERYLINE_ID, DAY_ID, DAYNUMBER, AMOUNT, PREVIOUSAMOUNT
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(1)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(1))));
                    if (sdl != null) {
                        AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), rs.getInt(4));
                        amountPerDay.setDayNumber(rs.getByte(3));
                        int prevAmount = rs.getInt(5);
                        amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);
                        if (sdl.getAllAmounts() == null) {
                            sdl.setAllAmounts(new ArrayList<AmountPerDay>());
                        }
                        sdl.getAllAmounts().add(amountPerDay);
                    }
                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Details are read from column 1 by their mediator and appended per line. contains has already
     * confirmed the line is present, so indexOf finds it.
     */
    private void fillStandardDeliveryAmntDetails(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql, long ID, Date date) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, ID);
            if (date != null) {
                stmt.setDate(2, date);
                stmt.setDate(3, date);
            }
            // STANDARDDELIVERYAMNTDETAILS_ID, STANDARDDELIVERYLINE_ID, ...
            rs = stmt.executeQuery();
            while (rs.next()) {
                StandardDeliveryLine sdl;
                if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
                    sdl = (StandardDeliveryLine) resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));

                    StandardDeliveryAmntDetails standardDeliveryAmntDetails = new StandardDeliveryAmntDetails(rs.getLong(1));
                    pdStandardDeliveryAmntDetails.readDataIntoObject(rs,standardDeliveryAmntDetails,1);
                    if (sdl.getAllAmountsDetails() == null) {
                        sdl.setAllAmountsDetails(new ArrayList<StandardDeliveryAmntDetails>());
                    }
                    sdl.getAllAmountsDetails().add(standardDeliveryAmntDetails);

                }
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Runs one query per line, binding status 1 and the line's plan entry ID. Only the first
     * matching conversion row sets the phase-in code, start date and phase-out code; lines without
     * a conversion keep those fields unset.
     */
    private void fillPhaseInOutInfo(ArrayList resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt,
            String sql) throws SQLException {
        // close the preparedStatement and resultSet, reinitialize them
        DbUtils.close(rs, stmt);
        try {
            Iterator it = resultArrayList.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                stmt = con.prepareStatement(sql);
                // 1, ProductListPerDistributionPoint_ID
                stmt.setInt(1, 1);
                stmt.setLong(2, sdl.getProductListPerDistrPoint().getID());
                rs = stmt.executeQuery();
                // phase-in product code, conversion start date, phase-out product code
                if (rs.next()) {
                    sdl.setPhaseInProductCode(rs.getString(1));
                    sdl.setProdConversionStartDate(rs.getDate(2));
                    sdl.setPhaseOutProductCode(rs.getString(3));
                }
                // close the preparedStatement and resultSet
                DbUtils.close(rs, stmt);
            }
        } finally {
            // close the preparedStatement and resultSet
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Finds the lines of one plan entry under one standard delivery. A dsID or sID of -1 drops
     * that filter, so optional placeholders start at 3 and shift. Each hit carries only its ID and
     * its delivery and rent stops. Returns null after a handled error.
     */
    @Override
    public ArrayList getAllOverlapSDL(Transaction trans, long plpdID, long sdID, long dsID, long sID)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID \n"
                    + "        from STANDARDDELIVERYLINE SDL \n"
                    + "        where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and \n"
                    + "             SDL.STANDARDDELIVERY_ID = ? \n";

            if (dsID != -1) {
                sqlStatement += "  and SDL.DELIVERYSCHEME_ID = ? ";

            }
            if (sID != -1) {
                sqlStatement += " and SDL.SEASON_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpdID);
            stmt.setLong(2, sdID);
            int idx = 3;
            if (dsID != -1) {
                stmt.setLong(idx++, dsID);
            }

            if (sID != -1) {
                stmt.setLong(idx++, sID);
            }

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
                result.add(sdl);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Same-scheme variant.
     */
    @Override
    public ArrayList getMatchingSDL(Transaction trans, long plpcID, long delSchemeID, long distrPointID, Date date)
            throws ServerArchipelException {
        return getMatchingSDL(trans, plpcID, delSchemeID, distrPointID, date, false);
    }

    /**
     * Lines of a plan active on date at one distribution point, with the given scheme or, when
     * isDifferentDelScheme is set, any other scheme. The column order is the layout
     * getStandardDeliveryLinesFromRS expects; the trailing literal 0 becomes the
     * allow-return-to-stock value.
     */
    @Override
    public ArrayList getMatchingSDL(Transaction trans, long plpcID, long delSchemeID, long distrPointID, Date date,
            boolean isDifferentDelScheme)
            throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.DISTRIBUTIONPOINT_ID,"
                    + " DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID,"
                    + " SDL.FIXEDRENTQUANTITY, SDL.DELIVERYSCHEME_ID, DS.FREQUENCY,"
                    + " DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE,"
                    + " SDL.FREEQTYFREQUENCY, "
                    + " (select plpc.invoicefreqrelatedrentprice\n"
                    + " from productlistpercustomer plpc\n"
                    + "                             where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id), 0 \n"
                    + "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP"
                    + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
                    + " and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
                    + " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and"
                    + " SDL.PRODUCTLISTPERCUSTOMER_ID = ? and"
                    + " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and"
                    + " DIP.DISTRIBUTIONPOINT_ID = ? and ";

            if (!isDifferentDelScheme) {
                sqlStatement += "DS.DELIVERYSCHEME_ID = ? ";
            } else {
                sqlStatement += "DS.DELIVERYSCHEME_ID != ? ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            stmt.setDate(2, date);
            stmt.setDate(3, date);
            stmt.setLong(4, distrPointID);
            stmt.setLong(5, delSchemeID);

            rs = stmt.executeQuery();

            return getStandardDeliveryLinesFromRS(trans, rs, null);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads the shared layout with no free-of-charge statement and invoice frequency -1.
     */
    protected ArrayList getStandardDeliveryLinesFromRS(Transaction trans, ResultSet rs,
            PreparedStatement stmtLoadAllSeasonWeeks) throws SQLException, ServerArchipelException {
        return getStandardDeliveryLinesFromRS(trans, rs, stmtLoadAllSeasonWeeks, null, null, null, -1);
    }

    /**
     * Shared reader. Expected columns: line ID, plan entry, distribution point, cost center,
     * product, size, finishing method, fixed rent, scheme ID, frequency, offset week, scheme code,
     * active and inactive dates, season, free quantity, free frequency, invoice-frequency-related
     * price flag, and an integer for allow-return-to-stock. Every caller must select columns in
     * exactly this order.
     */
    protected ArrayList getStandardDeliveryLinesFromRS(Transaction trans, ResultSet rs,
            PreparedStatement stmtLoadAllSeasonWeeks, PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine,
            Date startDate, Date endDate, int invoiceFrequencyID) throws SQLException, ServerArchipelException {
        ArrayList result = new ArrayList();
        int index = 1;
        while (rs.next()) {

            index = 1;
            StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
            sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
            sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
            sdl.setFixedRentQuantity(rs.getInt(index++));

            // A NULL scheme skips its three detail columns, so the active date is read from column
            // 13 in both cases.
            long dsID = rs.getLong(index++);
            if (rs.wasNull()) {
                sdl.setDeliveryScheme(null);
                // skip the frequency, offset week and code columns
                index = index + 3;
            } else {
                sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                sdl.getDeliveryScheme().setCode(rs.getString(index++));
            }

            sdl.setDateActive(rs.getDate(index++));
            sdl.setDateInactive(rs.getDate(index++));

            long idSeason = rs.getLong(index++);
            if (rs.wasNull()) {
                sdl.setSeason(null);
            } else {
                sdl.setSeason(new Season(idSeason));

                // With a prepared week statement the weeks are loaded as plain integers through
                // it, so no new statement is needed per line; otherwise the season mediator loads
                // them.
                if (stmtLoadAllSeasonWeeks == null) {
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                } else {
                    // load weeks only as ints, using the given statement
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeksAsInts(stmtLoadAllSeasonWeeks, sdl.getSeason().getID()));
                }

            }

            sdl.setQtyFreeOfCharge(rs.getInt(index++));
            sdl.setFreeQtyFrequency(rs.getInt(index++));

            // invoiceFrequencyID is the caller's value (-1 through the short overload) and is set
            // on every line regardless of the row.
            sdl.getProductListPerDistrPoint().setFreeQtyFrequencyFromCustomerActivities(invoiceFrequencyID);

            sdl.setProductListPerCustomer(new ProductListPerCustomer());
            // A new plan object, built with the no-argument constructor, carries only these two
            // values: the price flag, true on 'Y', and the last column, which is 0 or, in
            // getSDLToInvoice, 1 from the no-budget department check.
            sdl.getProductListPerCustomer().setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
            sdl.getProductListPerCustomer().setAllowReturnToStock(rs.getInt(index++));

            // Stops are loaded line by line, two further queries per row.
            sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
            sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));

            // Free-of-charge adjustments per week are loaded only when the caller prepared the
            // adjustment statement, for the period between startDate and endDate.
            if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
                sdl.getProductListPerDistrPoint().setAllFreeOfChargeAdjustmentsPerWeeks(
                        pdFreeOfChargeAdjustment.loadAllFreeOfChargeAdjustmentsPerWeeks(
                        stmtLoadAllFreeOfChargeAdjustmentLine, sdl.getProductListPerDistrPoint().getID(),
                        startDate, endDate));
            }

            result.add(sdl);
        }


        return result;
    }

    /**
     * Plain invoicing variant: no season statement and no inactive-product extension.
     */
    @Override
    public ArrayList getSDLToInvoice(Transaction trans, long plpcID, Date startDate, Date endDate)
            throws ServerArchipelException {
        return getSDLToInvoice(trans, plpcID, startDate, endDate, false, 0);
    }

	/**
	 * @param plpcID the ID of the ProductListPerCustomer (offering)
	 */
	public ArrayList getSDLToInvoice(Transaction trans, long plpcID, Date startDate,
			Date endDate, boolean forInAdvanceBDE, int invoiceInactiveCPLProducts)
			throws ServerArchipelException {
		// A line qualifies when it is active on startDate or starts on or after it. Mode 1 of
		// invoiceInactiveCPLProducts also admits lines whose non-sample rental adjustments up to
		// the end of endDate's week sum above zero; mode 2 admits those with positive on-site
		// adjustments. The line must also start inside the plan's own period, from its active date
		// up to but not including its inactive date.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtLoadAllSeasonWeeks = null;
		try {
			// In-advance runs read season weeks through one shared statement, closed in finally.
			// They also require an active distribution point and sort by scheme code instead of
			// frequency.
			if(forInAdvanceBDE) {
				stmtLoadAllSeasonWeeks = con.prepareStatement("select WEEKNUMBER from SEASONWEEK " +
						"where SEASON_ID = ? order by WEEKNUMBER");
			}
			// The last column is 1 when the plan's budget definition lists the line's department
			// as a no-budget department; otherwise it is NULL, which getInt reads as 0. Without
			// textile controlling or budget invoicing it is the literal 0.
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIB" +
					"POINT_ID, PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID," +
					" PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, " +
					"SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE," +
					" SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY," +
					"(select plpc.invoicefreqrelatedrentprice\n" + 
					"                             from productlistpercustomer plpc\n" + 
					"                             where sdl.productlistpercustomer_id = plpc." +
					"productlistpercustomer_id) \n" +
					(hasTextileControlling()? ",(select 1 from nobudgetdepartment nb, produ" +
					"ctlistpercustomer plpc \n" + 
					"                             where nb.customerbudgetdefinition_id = " +
					"plpc.customerbudgetdefinition_id\n" +
					"                             and plpc.productlistpercustomer_id = SDL.PROD" +
					"UCTLISTPERCUSTOMER_ID\n" +
					"                             and nb.department_id = dip.department_id) " :
					", 0 ") + 
					"from STANDARDDELIVERYLINE SDL " + 
					" left outer join DELIVERYSCHEME DS " +
			 		" on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " + 
			 		", PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, department dep, " +
			 		"productlistpercustomer plpc " + 
			 		"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID" +
			 		" and " +
			 		"PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID  " +
			 		"and plpdp.product_id = plpc.product_id \n" + 
					"   and (plpdp.sizedefinition_id = plpc.sizedefinition_id) \n" + 
					"   and dip.department_id = dep.department_id \n" + 
					"   and dep.customer_id = plpc.customer_id \n" + 
					"   and plpdp.finishingmethod_id = plpc.finishingmethod_id \n" + 
					"   and plpc.productlistpercustomer_id = ? " +
			 		" and ((SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ?) or (SDL.DATEACTIVE >= ? ) " +
				 	(invoiceInactiveCPLProducts==1?//Rental qty adjustments up to the end of the period, non-sample items
				 	" or " +
				 	"(select SUM(RQA.QUANTITY) from RENTALQTYADJUSTMENT RQA where " +
				 	"RQA.ADJUSTMENTDATE <= ? and RQA.PRODUCTLISTPERDISTRIB" +
				 	"POINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID and RQA" +
				 	".SAMPLEITEM = ?) > 0 ":"") +
				 	(invoiceInactiveCPLProducts==2?//On-site inventory adjustments up to the end of the period
				 	" or " +
				 	"(select SUM(OSIA.QUANTITY) from ONSITEINVENTORYADJUSTMENT OSIA where " +
				 	"OSIA.INVENTORYDATE <= ? " +
				 	"and OSIA.PRODUCTLISTPERDISTRIB" +
				 	"POINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID) > 0 ":"") +
				 	") " +
				 	"and sdl.dateactive >= plpc.dateactive and sdl.dateactive < plpc.dateinactive " +
				 	(forInAdvanceBDE ? "and DIP.ACTIVE = 'Y' " : "") +
				 	" order by " + (forInAdvanceBDE ? "DS.CODE" : "DS.FREQUENCY");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			stmt.setDate(2, startDate);
			stmt.setDate(3, startDate);
			stmt.setDate(4, startDate);
			// Optional placeholders start at 5: mode 1 binds the week-end date and 'N' for the
			// sample flag at 5 and 6, mode 2 only the date at 5.
			int index = 5;
			if(invoiceInactiveCPLProducts == 1) {
				stmt.setDate(index++, ABSUtil.getDateLastDayOfWeek(endDate));
				stmt.setString(index++, "N");
			} else if(invoiceInactiveCPLProducts == 2) {
				stmt.setDate(index++, ABSUtil.getDateLastDayOfWeek(endDate));
			}
			rs = stmt.executeQuery();

			return getStandardDeliveryLinesFromRS(trans, rs, stmtLoadAllSeasonWeeks);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if(stmtLoadAllSeasonWeeks != null) {
					stmtLoadAllSeasonWeeks.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	

	/**
	 * @param ID Can be standardDeliveryID or productListPerCustomerID
	 * @param line true if ID is a productListPerCustomerID
	 */
	public long findCustomerID(Transaction trans, long ID, boolean line)
		throws ServerArchipelException{
		// line = false resolves through standard delivery, distribution point and department; line
		// = true reads the plan directly. Returns -1 when no row matches or after a handled error.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			if(!line) {
				sqlStatement = "select DEPARTMENT.CUSTOMER_ID from STANDARDDELIVERY, DISTRIBUTION" +
						"POINT, DEPARTMENT where STANDARDDELIVERY.STANDARDDELIVERY_ID = ? and " +
						"STANDARDDELIVERY.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIO" +
						"NPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT" +
						"_ID ";
			} else {
				sqlStatement = "select CUSTOMER_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLIS" +
						"TPERCUSTOMER_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, ID);
			rs = stmt.executeQuery();
			if(!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Queries by selection criteria are not offered for this mediator.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		throw new UnsupportedOperationException("Method PDStandardDeliveryLine.getCollection() not implemented");
	}

	/**
	 * Binds the 24 data columns in the constructor's column order. On create, the table's next ID
	 * is fetched, bound first and written into the object, and the amount details are pointed at
	 * this line with ID -1 before being written later. On store the ID is bound last. Returns the
	 * new ID, or 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, 
			long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;

		if (createOperation) {
			try {
				id = getTableNextID(stmt.getConnection(), "STANDARDDELIVERYLINE");
				/* When creating a new StandardDeliveryLine, all StandardDeliveryAmount details have to be inserted new,
					therefore their IDs are set to -1
				*/
				if (sdl.getAllAmountsDetails() != null) {
			        Iterator it3 = sdl.getAllAmountsDetails().iterator();
					while(it3.hasNext()){
						StandardDeliveryAmntDetails sdld = (StandardDeliveryAmntDetails)it3.next();
						sdld.setStandardDeliveryLine(sdl);
						sdld.setID(-1);
					}
				}
			} catch (Exception ex) {
				// Any failure while getting the ID or resetting the details becomes an
				// SQLException with the localized next-ID message; the original cause is not
				// attached.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			
			stmt.setLong(index++, id);
			po.setID(id);// set the new id on the po
		}
		
		// Nullable references are written as NUMERIC NULL: a missing season or scheme, plan ID -1,
		// renewal source 0, no web user, and null min or max stock.
		stmt.setLong(index++, sdl.getStandardDelivery().getID());
		stmt.setLong(index++, sdl.getProductListPerDistrPoint().getID());
		stmt.setString(index++, sdl.getLocation());
		stmt.setString(index++, sdl.getRemarkForPackingInstructions());
		if(sdl.getSeason() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getSeason().getID());
		}
		stmt.setInt(index++, sdl.getFixedRentQuantity());
		stmt.setDate(index++, sdl.getDateActive());
		stmt.setDate(index++, sdl.getDateInactive());
		if(sdl.getDeliveryScheme() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getDeliveryScheme().getID());
		}
		if(sdl.getProductListPerCustomerID() == -1) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getProductListPerCustomerID());
		}
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current time, not the object's; the user ID comes
		// from the caller.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(index++, sdl.getQtyFreeOfCharge());
		stmt.setInt(index++, sdl.getFreeQtyFrequency());
		stmt.setString(index++, sdl.isAverageBasedStandard() ? "Y" : "N");
		stmt.setString(index++, sdl.isRenewal() ? "Y" : "N");
		stmt.setDate(index++, sdl.getRenewalStartDate());
		stmt.setDate(index++, sdl.getRenewalEndDate());
		if(sdl.getRenewalStandardDeliveryLineID() == 0) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getRenewalStandardDeliveryLineID());
		}
		if(sdl.getWebUser() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setLong(index++, sdl.getWebUser().getID());
		}
		stmt.setString(index++, sdl.isRecalculateMinStockQty() ? "Y" : "N");
		stmt.setString(index++, sdl.isRecalculateStdDeliveryQty() ? "Y" : "N");
		if(sdl.getMinStockQty() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMinStockQty());
		}
		if(sdl.getMaxStockQty() == null) {
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		} else {
			stmt.setInt(index++, sdl.getMaxStockQty());
		}

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws an SQLException carrying the NO_DATA_FOUND code.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
			
		return id;
	}

	/**
	 * Create path of createOrStore.
	 */
	public long create(PreparedStatement stmt, long parentID, StandardDeliveryLine po, 
			long sysUserID) throws SQLException {
		return createOrStore(stmt, parentID, po, sysUserID, true);
	}

	
	/**
	 * Update path; the ID goes into the last placeholder of the update SQL.
	 */
	public void store(PreparedStatement stmt, long parentID, StandardDeliveryLine po, 
			long sysUserID) throws SQLException {
		createOrStore(stmt, parentID, po, sysUserID, false);
	}

	/**
	 * Error text: a localized prefix followed by the line ID.
	 */
	protected String getErrorMessage(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;
		return getResourceBundle().getString("StandardDeliveryHist")+ sdl.getID();
	}

	/**
	 * A line's parent is its standard delivery.
	 */
	protected long getParentID(PersistentObject po) {
		StandardDeliveryLine sdl = (StandardDeliveryLine) po;
		return sdl.getStandardDelivery().getID();
	}

	/**
	 * Fills one line by ID. The LOAD row is read in two passes around the child loads: columns 2
	 * to 16 first; then amounts, details, plan entry, scheme with the customer's delivery days,
	 * season with related lines, and stops; then columns 17 to 25. The result set stays open
	 * across those nested loads on the same connection.
	 */
	public void load(Transaction trans, StandardDeliveryLine obj) throws ServerArchipelException {
		StandardDeliveryLine sdl = obj;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The helper is set up with insert, delete and select SQL for STANDARDDELIVERYAMOUNT; load
		// uses only its select, which returns amounts ordered by day number.
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
			"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID," +
					"DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) " +
					"values ("+ getParams(6) +")",
					"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
					"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT" +
							".AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMO" +
							"UNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDE" +
							"LIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_I" +
							"D = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
							" order by DAY.DAYNUMBER ", getSession());

		
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, sdl.getID());
			rs = stmt.executeQuery();
			// When the first fetch finds nothing, reload(stmt, obj) supplies the result set that
			// is then read from column 2 on.
			if (!rs.next()) {
				rs = reload(stmt, obj);
			}
			int idx = 2;
			sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(idx++)));
			sdl.setLocation(rs.getString(idx++));
			sdl.setRemarkForPackingInstructions(rs.getString(idx++));
			long seasonID = rs.getLong(idx++);
			if(rs.wasNull()) {
				sdl.setSeason(null);
			} else {
				sdl.setSeason(new Season(seasonID));
			}
			sdl.setFixedRentQuantity(rs.getInt(idx++));
			sdl.setDateActive(rs.getDate(idx++));
			sdl.setDateInactive(rs.getDate(idx++));
			long dsID = rs.getLong(idx++);
			if(rs.wasNull()) {
				sdl.setDeliveryScheme(null);
			} else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
			}
			long plpcID = rs.getLong(idx++);
			sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
			sdl.setSystemUserID(rs.getLong(idx++)); 
			sdl.setTimestamp(rs.getTimestamp(idx++));
			sdl.setQtyFreeOfCharge(rs.getInt(idx++));
			sdl.setFreeQtyFrequency(rs.getInt(idx++));
			sdl.setAverageBasedStandard(rs.getString(idx++).equals("Y" ));
			
			sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
			sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAll(con, sdl.getID()));
			pdProductListPerDistributionPoint.load(trans, sdl.getProductListPerDistrPoint());
			// customerID stays -1 for lines without a scheme and is then passed to
			// loadRelatedLines as -1.
			long customerID = -1;
			if(sdl.getDeliveryScheme() != null) {
				customerID = findCustomerID(trans, sdl.getStandardDelivery().getID(), false);
				pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
				sdl.getDeliveryScheme().setAllDays(
					pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID, sdl.getDeliveryScheme().getID()));
			}
			// Related lines are looked up only for seasonal lines, since loadRelatedLines copies
			// this line's season type onto them.
			if(sdl.getSeason() != null) {
				pdSeason.loadInfo(trans, sdl.getSeason());
				pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
				
				loadRelatedLines(trans, sdl, customerID);
			}
			sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
			sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
			sdl.setRenewal(rs.getString(idx++).equals("Y"));
			sdl.setRenewalStartDate(rs.getDate(idx++));
			sdl.setRenewalEndDate(rs.getDate(idx++));
			sdl.setRenewalStandardDeliveryLineID(rs.getLong(idx++));
			sdl.setRenewalDone(rs.getString(idx++).equals("Y"));
			sdl.setRecalculateMinStockQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			sdl.setRecalculateStdDeliveryQty("Y".equalsIgnoreCase(rs.getString(idx++)));
			int minAmt = rs.getInt(idx++);
			sdl.setMinStockQty(rs.wasNull() ?  null : minAmt);
			int maxAmt = rs.getInt(idx++);
			sdl.setMaxStockQty(rs.wasNull() ?  null : maxAmt);
			
			// quantity adjustments
			String sqlFirstDelivery =  " select " +
							   "coalesce(sum(quantityfirstdelivery), 0 ) " +
							   "from RENTALQTYADJUSTMENT where 1 = 1 " ;

			// First-delivery quantity: the sum of quantityfirstdelivery over the entry's rental
			// adjustments, with the adjustment date compared against today; coalesce turns "no
			// rows" into 0.
			int qtyFirstDelivery = 0;
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCTLISTPERDISTRIBPOINT_ID", 1, Long.valueOf(sdl.getProductListPerDistrPoint().getID()), 9);
			sc.addCondition("ADJUSTMENTDATE", 5, new Date(System.currentTimeMillis()), 9);
			
			qtyFirstDelivery = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlFirstDelivery, sc), -1);
			sdl.setQtyFirstDelivery(qtyFirstDelivery);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// Runs only with FREEOFCHARGEINCPLPERDATE on. sqlAditionalInfo("?") places three
		// placeholders before the line ID: entry ID, today's date as adjustment cut-off, entry ID
		// again. Selecting from STANDARDDELIVERYLINE by the line ID makes the query return one
		// row; when none comes back, NO_DATA_FOUND is raised and passed to the handler.
		if(isFreeOfChargeInCplPerDate()) {
			ResultSet rs1 = null;
			try {
				stmt = con.prepareStatement("select " + sqlAditionalInfo("?", true) + 
						"from STANDARDDELIVERYLINE where standarddeliveryline_id = ? ");
				int idx = 1;
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
				stmt.setLong(idx++, sdl.getProductListPerDistrPoint().getID());
				stmt.setLong(idx++, sdl.getID());
				rs1 = stmt.executeQuery();
				if (rs1.next()) {
					idx = 1;
					sdl.getProductListPerDistrPoint().setFreeOfChargeQuantity(rs1.getInt(idx++));
					sdl.setInvFreqNo(getPriceInvoiceFreqFromInvFreq(rs1.getInt(idx++)));
				} else {
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				try {
					DbUtils.close(stmt);
					if (rs1 != null) {
						rs1.close();
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	
	/**
	 * Maps an invoice frequency number to the price invoice frequency
	 */
	private int getPriceInvoiceFreqFromInvFreq(int invFreq) {
		// Exact-value mapping: 40 stays 40; the fourteen listed values (105, 110, 111, 115, 120,
		// 121, 130, 131, 140, 141, 160, 161, 170, 171) all give 110; anything else, including 0
		// from an empty lookup, gives 10. Example: 131 gives 110, and 150 gives 10.
		if (invFreq == 40) {
			return 40;
		} else if (invFreq == 105 || invFreq == 110 || invFreq == 120 || invFreq == 130 || invFreq == 140 || invFreq == 160) {
			return 110;
		} else if (invFreq == 115 || invFreq == 111 || invFreq == 121 || invFreq == 131 || invFreq == 141 || invFreq == 161) {
			return 110;
		} else if (invFreq == 171 || invFreq == 170) {
			return 110;
		}
		return 10;
	}

    // endregion

    // region HELPER METHODS

    /**
     * Load all related standard delivery lines for the given standard delivery line
     *
     * @param trans
     * @param stdDelLine
     * @param customerID    ID of the customer
     * @throws ServerArchipelException
     */
    private void loadRelatedLines(Transaction trans, StandardDeliveryLine stdDelLine, long customerID) throws ServerArchipelException {

        // Related lines are other lines of the same plan entry and standard delivery with exactly
        // the same active and inactive dates. Because DELIVERYSCHEME is joined in the WHERE
        // clause, only lines with a scheme are returned.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( " +
                        "STANDARDDELIVERYLINE_ID," +
                        "DAY_ID," +
                        "AMOUNT," +
                        "PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where " +
                        "STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                        "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try {
            sqlStatement = "select " +
                    "SDL.STANDARDDELIVERYLINE_ID, " + // 1
                    "SDL.LOCATION, " + // 2
                    "SDL.REMARKFORPACKINGINSTRUCTIONS, " +
                    "SDL.SEASON_ID, " +
                    "SEASON.CODE, " +
                    "SDL.FIXEDRENTQUANTITY, " + // 6
                    "SDL.DELIVERYSCHEME_ID, " +
                    "DS.CODE, " + // 8
                    getCFsDescriptionSubSelect("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME") + ", " + // 9
                    "SDL.SYSTEMUSER_ID, " + // 10
                    "SDL.TIMESTAMP, " + // 11
                    "SDL.renewal, " + // 12
                    "SDL.renewalstartdate, " + // 13
                    "SDL.renewalenddate, " + // 14
                    "SDL.renewalstddeliveryline_id " + // 15
                    "from " +
                    "STANDARDDELIVERYLINE SDL " +
                    "left outer join  SEASON on SDL.SEASON_ID = SEASON.SEASON_ID " +
                    ", DELIVERYSCHEME DS " +
                    "where " +
                    "SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and " +
                    "SDL.STANDARDDELIVERY_ID = ? and " +
                    "SDL.DATEACTIVE = ? and " +
                    "SDL.DATEINACTIVE = ? and " +
                    "SDL.STANDARDDELIVERYLINE_ID != ? and " +
                    "SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID ";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholder 1 belongs to the scheme description sub-select at column 9, so the
            // language is bound before the filter values.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, stdDelLine.getProductListPerDistrPoint().getID());
            stmt.setLong(3, stdDelLine.getStandardDelivery().getID());
            stmt.setDate(4, stdDelLine.getDateActive());
            stmt.setDate(5, stdDelLine.getDateInactive());
            stmt.setLong(6, stdDelLine.getID());
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl;
            while (rs.next()) {

                // load the simple properties
                sdl = new StandardDeliveryLine(rs.getLong(1));
                sdl.setLocation(rs.getString(2)); // 2
                sdl.setRemarkForPackingInstructions(rs.getString(3));

                // load the Season
                long seasonID = rs.getLong(4);
                sdl.setSeason((rs.wasNull()) ? null : new Season(seasonID));
                if (sdl.getSeason() != null) {
                    sdl.getSeason().setCode(rs.getString(5));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                    // Related lines take the original's season type rather than loading their own;
                    // every caller in this class calls this method only for lines whose season is
                    // set.
                    sdl.getSeason().setSeasonType(stdDelLine.getSeason().getSeasonType());
                }

                sdl.setFixedRentQuantity(rs.getInt(6));
                long delSchemeID = rs.getLong(7);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    // load the properties of the CustomerDeliveryScheme
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(delSchemeID));
                    sdl.getDeliveryScheme().setCode(rs.getString(8)); // 8
                    sdl.getDeliveryScheme().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9))); // 9

                    // load all delivery days
                    sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(
                            trans, customerID, sdl.getDeliveryScheme().getID()));
                }

                sdl.setSystemUserID(rs.getLong(10)); //10
                sdl.setTimestamp(rs.getTimestamp(11)); // 11
                sdl.setRenewal(rs.getString(12).equals("Y")); // 12
                sdl.setRenewalStartDate(rs.getDate(13)); // 13
                sdl.setRenewalEndDate(rs.getDate(14)); // 14
                sdl.setRenewalStandardDeliveryLineID(rs.getLong(15)); // 15


                // save some values from the current standard line
                sdl.setProductListPerDistrPoint(stdDelLine.getProductListPerDistrPoint());
                // Plan entry, standard delivery and dates are shared from the original, which the
                // query guarantees to match. The plan ID is copied without being part of the
                // query.
                sdl.setStandardDelivery(stdDelLine.getStandardDelivery());
                sdl.setDateActive(stdDelLine.getDateActive());
                sdl.setDateInactive(stdDelLine.getDateInactive());
                // keep the ID of the original product list per customer
                sdl.setProductListPerCustomerID(stdDelLine.getProductListPerCustomerID());

                // create the amounts per day
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

                // Each related line costs further queries: amounts, both stop kinds, season weeks
                // and scheme days.
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));

                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));

                // Attached to the original so that storeAll can later write the related lines that
                // are not in its own list.
                stdDelLine.addRelatedLine(sdl);


            }
        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            DbUtils.close(rs, stmt);
        }
    }

    // endregion

    // region PUBLIC METHODS

    @Override
    protected void actionsAfterCreate(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Creating a line triggers the same child writes as storing it.
        actionsAfterStore(trans, po);
    }

    /**
     * Additional actions after store
     */
    @Override
    protected void actionsAfterStore(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Writes the children after the line row: per-day amounts, amount details, the entry's
        // rental quantity adjustments when it has an ID above 0, then delivery and rent stops. An
        // SQL failure on amounts or details goes to the handler and the remaining writes still
        // run.
        StandardDeliveryLine sdl = po;

        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( " +
                        "STANDARDDELIVERYLINE_ID," +
                        "DAY_ID," +
                        "AMOUNT," +
                        "PREVIOUSAMOUNT," +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where " +
                        "STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
                        "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
                        "from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
                        "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
                        " order by DAY.DAYNUMBER ",
                getSession());
        try {
            pdDeliverAmount.storeAll(trans.getConnection(), sdl.getID(), sdl.getAllAmounts());
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        }

        try {
            pdStandardDeliveryAmntDetails.createAll(trans.getConnection(), sdl.getID(), sdl.getAllAmountsDetails());
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        // save the rental quantity adjustments
        if (sdl.getProductListPerDistrPoint() != null && sdl.getProductListPerDistrPoint().getID() > 0) {
            try {
                // Adjustment failures go to the handler with the current session, and the stop
                // writes follow.
                pdRentalQuantityAdjustment.storeAllForProductListPerDistribPoint(trans, sdl.getProductListPerDistrPoint().getAllRentalQuantitiesAdjustment(), sdl.getProductListPerDistrPoint().getID());
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handle(ex, null, null, false, false, AppServer.getCurrentSession(), null);
            }
        }

        pdTemporaryDeliveryStop.storeAll(trans, sdl.getID(), sdl.getTemporaryDeliveryStops());

        pdTemporaryRentStop.storeAll(trans, sdl.getID(), sdl.getTemporaryRentStops());
    }

    /**
     * Looks for another line with the same plan entry and standard delivery, plus the same scheme
     * and season when set, whose active period overlaps this one. Column names and bind values are
     * added in the same order, so both lists stay the same length: a line with a scheme but no
     * season gives three of each.
     */
    @Override
    public void checkLifespan(Transaction trans, StandardDeliveryLine sdl) throws ServerArchipelException {

        ArrayList addWhere = new ArrayList();
        addWhere.add("PRODUCTLISTPERDISTRIBPOINT_ID");
        addWhere.add("STANDARDDELIVERY_ID");
        if (sdl.getDeliveryScheme() != null) {
            addWhere.add("DELIVERYSCHEME_ID");
        }
        if (sdl.getSeason() != null) {
            addWhere.add("SEASON_ID");
        }

        ArrayList addWhereBind = new ArrayList();
        addWhereBind.add(Long.valueOf(sdl.getProductListPerDistrPoint().getID()));
        addWhereBind.add(Long.valueOf(sdl.getStandardDelivery().getID()));
        if (sdl.getDeliveryScheme() != null) {
            addWhereBind.add(Long.valueOf(sdl.getDeliveryScheme().getID()));
        }
        if (sdl.getSeason() != null) {
            addWhereBind.add(Long.valueOf(sdl.getSeason().getID()));
        }

        // A false result raises LifeSpanException, whose message ends with the line's start and
        // end dates.
        if (!checkLifeSpan(trans,
                sdl.getID(),
                sdl.getDateActive(),
                sdl.getDateInactive(),
                addWhere,
                addWhereBind)) {
            throw new LifeSpanException(
                    getResourceBundle().getString("There_is_another1") + "(SD = " +
                            sdl.getDateActive() + ", ED = " +
                            sdl.getDateInactive() + ")!",
                    "");
        }
    }

    /**
     * The setting is read on each call; a failure is logged and counts as false.
     */
    private boolean isFreeOfChargeInCplPerDate() {
        boolean freeOfChargeInCplPerDate = false;

        try {
            freeOfChargeInCplPerDate = AppServer.getBooleanSettingValue("FREEOFCHARGEINCPLPERDATE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return freeOfChargeInCplPerDate;
    }

    /**
     * A failure is logged and counts as false, which keeps the lifespan checks on.
     */
    private boolean allowDuplCPL() {
        boolean allowDuplCPL = false;

        try {
            allowDuplCPL = AppServer.getBooleanSettingValue("ALLOWDUPLICATECPL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ALLOWDUPLICATECPL System setting");
        }

        return allowDuplCPL;
    }

    /**
     * Additional actions before create
     */

    @Override
    protected void actionsBeforeCreate(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Overlapping lines are allowed only when ALLOWDUPLICATECPL is on; otherwise the check
        // runs before the insert.
        StandardDeliveryLine sdh = po;

        // Lifespan check
        if (!allowDuplCPL()) {
            checkLifespan(trans, sdh);
        }
    }

    /**
     * Additional actions before store
     */
    @Override
    protected void actionsBeforeStore(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Same rule before an update.
        StandardDeliveryLine sdh = po;

        // Lifespan check
        if (!allowDuplCPL()) {
            checkLifespan(trans, sdh);
        }

    }

    /**
     * Store all changed objects of the list, with their norm stock amounts and related lines.
     */
    @Override
    public void storeAll(Transaction trans, long parentID, ArrayList<StandardDeliveryLine> objectList) throws ServerArchipelException {

        // Bit 1 of a line's change flags writes its plan entry's norm stock amounts and planned
        // current-year quantity. Bit 2 stores the line and its related lines that are missing from
        // the list. The bits are tested independently: flags 3 does both, flags 0 nothing.
        if (objectList == null || objectList.size() < 1) {
            return;
        }

        // helper for the norm stock amounts per day
        AmountPerDayPDHelper pdCountAmount = new AmountPerDayPDHelper(
                "insert into NORMSTOCKAMOUNT( " +
                        "PRODUCTLISTPERDISTRIBPOINT_ID, " +
                        "DAY_ID, " +
                        "AMOUNT, " +
                        "PREVIOUSAMOUNT, " +
                        "SYSTEMUSER_ID," +
                        "TIMESTAMP) " +
                        "values " +
                        "(" + getParams(6) + ") ",
                "delete from NORMSTOCKAMOUNT where " +
                        "PRODUCTLISTPERDISTRIBPOINT_ID = ? ",
                "select NORMSTOCKAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
                        "NORMSTOCKAMOUNT.AMOUNT, NORMSTOCKAMOUNT.PREVIOUSAMOUNT, " +
                        "NORMSTOCKAMOUNT.SYSTEMUSER_ID, NORMSTOCKAMOUNT.TIMESTAMP " +
                        "from NORMSTOCKAMOUNT, DAY where NORMSTOCKAMOUNT.PRODUCTLISTPERDISTRIBPOINT_ID = ? " +
                        "and NORMSTOCKAMOUNT.DAY_ID = DAY.DAY_ID ",
                getSession());
        for (StandardDeliveryLine sdh : objectList) {
            if ((sdh.getChangeFlags() & 1) != 0) {
                // create the amounts per day
                try {
                    pdCountAmount.storeAll(trans.getConnection(), sdh.getProductListPerDistrPoint().getID(),
                            sdh.getProductListPerDistrPoint().getAllAmounts());

                } catch (Exception ex) {

                    ExceptionHandlerServer.handle(ex);
                }

                // The norm stock write and the planned-quantity update are handled separately, so
                // a failure in one does not stop the other.
                try {
                    updateColumn(trans,
                            "PRODUCTLISTPERDISTRIBPOINT",
                            "PLANNEDDELQTYCURRENTYEAR",
                            sdh.getProductListPerDistrPoint().getID(),
                            sdh.getProductListPerDistrPoint().getPlannedDelQtyCurrentYear());

                } catch (Exception ex) {

                    ExceptionHandlerServer.handle(ex);
                }
            }
            if ((sdh.getChangeFlags() & 2) != 0) {
                // store(trans, sdh) goes through the dated overload with today and no lifespan
                // check, so keep-history mode can split the line here.
                store(trans, sdh);

                // store the related lines that are not in the list
                if (sdh.getAllRelatedLines() != null) {
                    Iterator it1 = sdh.getAllRelatedLines().iterator();
                    while (it1.hasNext()) {
                        StandardDeliveryLine sdl = (StandardDeliveryLine) it1.next();
                        // Related lines already in the list are handled in their own iteration.
                        // The others inherit the parent's change flags, so store treats them as
                        // changed, including the keep-history test on bit 2.
                        if (!objectList.contains(sdl)) {
                            sdl.setChangeFlags(sdh.getChangeFlags());
                            store(trans, sdl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Load all lines active on the given date for the standard delivery line.
     *
     * @param trans                  transaction object
     * @param standardDeliveryLineID ID of the standard delivery line
     * @param date                   the date the lines are active on
     * @return all active lines
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList loadAllActiveForStandardDeliveryLine(Transaction trans, long standardDeliveryLineID, Date date) throws ServerArchipelException {
        // The ID is passed to loadAll with line = true, where it is matched against
        // PRODUCTLISTPERCUSTOMER_ID.
        return this.loadAll(trans, standardDeliveryLineID, true, date);
    }

    /**
     * Check whether lines exist for the product list per customer.
     *
     * @param trans       transaction object
     * @param plpcID      ProductListPerCustomer id
     * @param checkAmount true to check with amounts
     * @return true if at least one line exists
     * @throws ServerArchipelException
     */
    @Override
    public boolean existsLinesForPLPC(Transaction trans, long plpcID, boolean checkAmount) throws ServerArchipelException {

        // count(*) yields one row. With checkAmount, only lines having at least one
        // STANDARDDELIVERYAMOUNT row are counted. A handled SQL error returns false.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select count(*) from " +
                    "STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID = ? ";

            if (checkAmount) {
                sqlStatement += "and exists (select * from STANDARDDELIVERYAMOUNT SDA " +
                        "where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) != 0;
            }
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Store the line as of today, without lifespan check
     */
    @Override
    public void store(Transaction trans, StandardDeliveryLine po) throws ServerArchipelException {

        // Today comes from the server clock.
        store(trans, po, new java.sql.Date(System.currentTimeMillis()), false);
    }

    /**
     * Store the current StandardDeliveryLine.
     * <p>
     * If setting DELIVERYSTDHISTORY is in mode 2 (KEEP HISTORY), the line is changed and 'today' lies
     * after its active date and before its inactive date, the existing line is ended on the day before
     * 'today' and the values are stored as a new line starting 'today'. The temporary delivery and rent
     * stops of the line are copied to the new line.
     */
    @Override
    public void store(Transaction trans, StandardDeliveryLine sdl, Date today, boolean checkLifeSpan) throws ServerArchipelException {

        // Keep-history example: a changed line active from day 1 to day 100, with today day 40.
        // The old row is rewritten to end on day 39 with its renewal data cleared, and the same
        // object becomes a new line active from day 40 to day 100, with renewal start 1 and end
        // 100. If today equals either boundary, the plain store runs instead, since both
        // comparisons are strict.
        boolean deliveryStdHistory = AppServer.getIntSettingValue("DELIVERYSTDHISTORY") == 2;
        // check if we are on keep history mode
        if (deliveryStdHistory && ABSUtil.compareSQLDates(today, sdl.getDateInactive()) < 0
                && ABSUtil.compareSQLDates(today, sdl.getDateActive()) > 0
                && (sdl.getChangeFlags() & 2) != 0) {

            Date yesterday = ABSUtil.getDatePlusDays(today, -1);

            // The old row is ended first and its stops are read while sdl still has the old ID;
            // after setID(-1) they can no longer be found by that ID.
            updateDateInactive(trans, sdl.getID(), sdl.getDateActive(), yesterday);

            // We have to also store all the temporary delivery stop assignments
            ArrayList list = pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()); // First load all

            // We have to also store all the temporary rent stop assignments
            ArrayList list2 = pdTemporaryRentStop.loadAll(trans, sdl.getID()); // First load all

            // turn the line into a new one starting today
            long oldID = sdl.getID();
            // From here on the caller's object is the new line: after create it carries the new
            // ID, and the old ID survives only in oldID, for the transition record.
            sdl.setID(-1);
            sdl.setRenewal(true);
            sdl.setRenewalStartDate(sdl.getDateActive());
            sdl.setRenewalEndDate(sdl.getDateInactive());
            sdl.setDateActive(today);

            // check the lifespan of the new line
            if (checkLifeSpan && !allowDuplCPL()) {
                checkLifespan(trans, sdl);
            }

            // create returns the new ID and createOrStore has already written it into sdl, so the
            // stops copied below point at the new line.
            long newID = create(trans, sdl);

            TemporaryDeliveryStop tStop;
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                tStop = (TemporaryDeliveryStop) it.next();
                // copy the stop to the new line
                tStop.setStandardDeliveryLine(sdl);
                // Each stop gets ID -1 and the new line before create, so copies are made while
                // the old line keeps its own stops.
                tStop.setID(-1);
                pdTemporaryDeliveryStop.create(trans, tStop);
            }

            // TEMPORARY RENT STOPS
            TemporaryRentStop tStop2;
            for (Iterator it = list2.iterator(); it.hasNext(); ) {
                tStop2 = (TemporaryRentStop) it.next();
                // copy the stop to the new line
                tStop2.setStandardDeliveryLine(sdl);
                tStop2.setID(-1);
                pdTemporaryRentStop.create(trans, tStop2);
            }

            // record the transition from the old line to the new one
            if (AppServer.getInstance().hasModule("ROUTEOPTTCS")) {
                // With the ROUTEOPTTCS module, a transition row links the old ID to the new one,
                // stamped with the transaction user and the current time.
                CPLTransition cplt = new CPLTransition();
                cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(oldID));
                cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
                cplt.setSystemUserID(trans.getSysUserID());
                cplt.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

                pdCPLTransition.create(trans, cplt);
            }
        } else {
            // Not keep History store as usual
            super.store(trans, sdl);
        }
    }

    /**
     * Rewrites both dates of an existing line and resets its renewal data: renewal dates NULL and
     * flag 'N'. In the keep-history split, dateActive is the unchanged start and dateInactive is
     * the day before today.
     */
    private void updateDateInactive(Transaction trans, long ID, Date dateActive, Date dateInactive) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        try {

            String sqlStatement = "update " +
                    "STANDARDDELIVERYLINE set " +
                    "DATEACTIVE = ?, " +
                    "DATEINACTIVE = ?, " +
                    "RENEWALSTARTDATE = ?, " +
                    "RENEWALENDDATE = ?, " +
                    "RENEWAL = ?, " +
                    "SYSTEMUSER_ID = ?, " +
                    "TIMESTAMP = ? " +
                    "where " +
                    "STANDARDDELIVERYLINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // A byte counter is enough for the eight placeholders.
            byte index = 1;
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateInactive);
            stmt.setNull(index++, Types.DATE);
            stmt.setNull(index++, Types.DATE);
            stmt.setString(index++, "N");
            stmt.setLong(index++, trans.getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, ID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sub-select of the IDs of a customer's lines that start after the given date, with plans
     * optionally narrowed to the products of one activity. Placeholders: date, customer, then
     * activity when given; every caller binds them in that order.
     */
    private String getSqlForFutureSDLofCustomer(Activity activity) {
        StringBuffer result = new StringBuffer(
                "select sdl.standarddeliveryline_id   from standarddeliveryline sdl  where sdl.dateactive > ?    "
                        + "and sdl.productlistpercustomer_id in        (select productlistpercustomer_id           from productlistpercustomer          where customer_id = ? ");

        if (activity != null) {
            result.append(
                    " and product_id in (select p.product_id from product p, productgroup pg where  p.productgroup_id = pg.productgroup_id and  pg.activity_id = ?)");
        }

        result.append(")");
        return result.toString();
    }
// endregion


    @Override
    public void deleteFutureSDLofCustomer(Transaction trans, long customerID, Date selectedDate) throws ServerArchipelException {
        // No activity filter.
        deleteFutureSDLofCustomer(trans, customerID, selectedDate, null);
    }

    @Override
    public void deleteFutureSDLofCustomer(Transaction trans, long customerID, Date selectedDate,
            Activity activity) throws ServerArchipelException {
        // Deletes in three statements: stops, then amounts, then lines. The sub-select finds lines
        // through their own rows, so once the lines are gone their stops and amounts could no
        // longer be matched. Each statement rebuilds the same sub-select and rebinds the same two
        // or three values.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";

        try {
            //    0. delete Temporary Delivery Stops for future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from temporarydeliverystop tds " +
                    "  where tds.standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
            stmt.close();

            // 1. delete Standard Delivery Amounts for future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from standarddeliveryamount sda " +
                    "  where sda.standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
            stmt.close();

            // 2. delete future Standard Delivery Lines
            sqlStatement = " delete " +
                    "   from standarddeliveryline " +
                    "  where standarddeliveryline_id in ( " + getSqlForFutureSDLofCustomer(activity) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, selectedDate);
            stmt.setLong(2, customerID);
            if (activity != null) {
                stmt.setLong(3, activity.getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateStandardDeliveryLineEndDate(Transaction trans, long customerID,
            Date selectedDate) throws ServerArchipelException {
        // No activity filter.
        updateStandardDeliveryLineEndDate(trans, customerID, selectedDate, null);
    }

    @Override
    public void updateStandardDeliveryLineEndDate(Transaction trans, long customerID,
            Date selectedDate, Activity activity) throws ServerArchipelException {
        // Ends every line of the customer's plans that is active on selectedDate (started on or
        // before it, ending after it) by setting DATEINACTIVE to selectedDate. Lines already
        // ending on or before that date are left alone. The user ID comes from the session
        // profile.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            //  Update Standard Delivery Line end date
            String sqlStatement = "update STANDARDDELIVERYLINE sdl set DATEINACTIVE = ?, " +
                    "    SYSTEMUSER_ID = ?,     TIMESTAMP = ? " +
                    "where sdl.dateactive <= ? and sdl.dateinactive > ? and sdl.productlistpercustomer_id in ( " +
                    "     select productlistpercustomer_id " +
                    "     from productlistpercustomer " +
                    "     where customer_id = ?";

            if (activity != null) {
                sqlStatement = sqlStatement + " and product_id in (select p.product_id from product p, productgroup pg where " +
                        " p.productgroup_id = pg.productgroup_id and " +
                        " pg.activity_id = ?)";
            }
            sqlStatement = sqlStatement + ")";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, selectedDate);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //sysUserID
            stmt.setTimestamp(idx++, timestamp);
            stmt.setDate(idx++, selectedDate);
            stmt.setDate(idx++, selectedDate);
            stmt.setLong(idx++, customerID);
            if (activity != null) {
                stmt.setLong(idx++, activity.getID());
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateSDLLifespan(Transaction trans, long plpcID, Date startDate, Date endDate) throws ServerArchipelException {
        // Pulls the plan's lines inside a new period. Example with start day 10 and end day 50: a
        // line from day 5 to 60 becomes 10 to 50, while a line from day 55 to 70 becomes 55 to 50,
        // inverted. When both dates are given, inverted lines are locked and, if any exist,
        // deleted. Either date may be null to leave that side as it is.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String sqlStatement = "";

        try {
            if (startDate != null) {
                sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, " +
                        "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE < ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, startDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, plpcID);
                stmt.setDate(5, startDate);

                stmt.executeUpdate();
                stmt.close();
            }

            if (endDate != null) {
                sqlStatement = "update STANDARDDELIVERYLINE set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, " +
                        "TIMESTAMP = ? " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEINACTIVE > ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, endDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, plpcID);
                stmt.setDate(5, endDate);

                stmt.executeUpdate();
                stmt.close();
            }

            if ((startDate != null) && (endDate != null)) {
                sqlStatement = "select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE " +
                        "where PRODUCTLISTPERCUSTOMER_ID = ? " +
                        "  and  DATEACTIVE > DATEINACTIVE  for update OF STANDARDDELIVERYLINE_ID NOWAIT";
                // NOWAIT makes the lock attempt fail at once instead of waiting when another
                // session holds the rows; the resulting error goes to the handler.
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, plpcID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    // close previous statement
                    DbUtils.close(stmt);
                    sqlStatement = "delete from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? " +
                            "and DATEACTIVE > DATEINACTIVE ";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, plpcID);
                    stmt.executeUpdate();
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateStandardDeliveryLineLocation(Transaction trans, long plpcID,
            String location, String oldLocation) throws ServerArchipelException {
        // Renames a location on all lines of a plan, matching the old value exactly. The session
        // profile ID is stored as the user.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            //  Update Standard Delivery Line Location: old one with new one
            String sqlStatement = "update STANDARDDELIVERYLINE sdl set LOCATION = ?, " +
                    "    SYSTEMUSER_ID = ?,     TIMESTAMP = ? " +
                    "where sdl.productlistpercustomer_id = ? and sdl.location = ?";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setString(idx++, location);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //sysUserID
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, plpcID);
            stmt.setString(idx++, oldLocation);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getAllDeliverySchemes(Transaction trans, long plpcID) throws ServerArchipelException {
        // No date filter.
        return getAllDeliverySchemes(trans, plpcID, null);
    }

    @Override
    public ArrayList getAllDeliverySchemes(Transaction trans, long plpcID, Date drivingDate)
            throws ServerArchipelException {
        // Lines of a plan that have a scheme, ordered by scheme frequency; with drivingDate, only
        // lines not ended before it. Each row loads its scheme info separately. The list is
        // created on the first row, so no match returns null.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList all = null;
        try {
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID,SDL.DELIVERYSCHEME_ID,SDL.DATEACTIVE, SDL.DATEINACTIVE " +
                    "from STANDARDDELIVERYLINE SDL,DELIVERYSCHEME " +
                    "where SDL.PRODUCTLISTPERCUSTOMER_ID = ? " +
                    "AND DELIVERYSCHEME.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID " +
                    (drivingDate != null ? "AND SDL.DATEINACTIVE >= ? " : "") +
                    "ORDER BY DELIVERYSCHEME.FREQUENCY ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpcID);
            if (drivingDate != null) {
                stmt.setDate(2, drivingDate);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long id = rs.getLong(1);
                StandardDeliveryLine sdl = new StandardDeliveryLine(id);

                CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
                pdDeliveryScheme.loadInfo(trans, ds);

                sdl.setDateActive(rs.getDate(3));

                sdl.setDeliveryScheme(ds);

                if (all == null) {
                    all = new ArrayList<StandardDeliveryLine>();
                }
                all.add(sdl);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }

    @Override
    public boolean existsStandardDeliveryForDeliveryScheme(Transaction trans, long customerID,
            long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        // Counts the customer's lines on the scheme that have not ended before today;
        // deliveryPointID -1 drops the delivery point test. A handled error, including the
        // exception thrown when the count row is missing, returns false.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a, productlistpercustomer b " +
                    "where a.deliveryscheme_id = ? and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDay(Transaction trans,
            long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        // Same as above, but the line must also have a positive amount on the given day.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and c.day_id = ? and c.amount > 0 and " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean existsStandardDeliveryForStandardDeliveryLine(Transaction trans,
            long dayID, long sdLineID) throws ServerArchipelException {
        // Any amount row for the day counts, zero amounts included.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryamount c " +
                    "where c.day_id = ? and c.standarddeliveryline_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dayID);
            stmt.setLong(2, sdLineID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(Transaction trans,
            long customerID, long deliverySchemeID, long dayID, long productID, long sizeID, long fmID)
            throws ServerArchipelException {
        // Adds the plan's product, size and finishing method; any amount row for the day counts,
        // with no positive test.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and c.day_id = ? and  " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? and " +
                    "b.product_id = ? and b.sizedefinition_id = ? and " +
                    "b.finishingmethod_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setLong(5, productID);
            stmt.setLong(6, sizeID);
            stmt.setLong(7, fmID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getLong(1) > 0;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliveryScheme(Transaction trans, long customerID,
            long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
        // Locks and returns the customer's lines on the scheme that have not ended before today,
        // each filled by loadInfo. Non-Oracle servers lock through the holdlock and rowlock hints
        // on the line table, Oracle through FOR UPDATE NOWAIT on the ordered result. Ordering by
        // line ID puts repeated IDs next to each other, so comparing with the previous ID is
        // enough to keep one.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // row locking: table hint on non-Oracle servers, FOR UPDATE on Oracle
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") + ", productlistpercustomer b " +
                    "where a.deliveryscheme_id = ? and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id and " +
                    "b.customer_id = ? and " +
                    "a.dateinactive >= ? ";

            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }

            sqlStatement += " order by a.standarddeliveryline_id " + (isOracleServer() ? " for update of a.standarddeliveryline_id NOWAIT " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, customerID);
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(4, deliveryPointID);
            }
            rs = stmt.executeQuery();

            ArrayList al = new ArrayList();
            long newSdlID;
            long previousSdlID = -1;

            while (rs.next()) {
                newSdlID = rs.getLong(1);
                //do not return the same StandardDeliveryLine more than once
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(trans, sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only after a handled error.
        return null;
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction trans, long customerID,
            long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
        // Zero amounts do not qualify in this variant.
        return getStandardDeliveriesForDeliverySchemeAndDay(trans, customerID, deliverySchemeID, dayID, deliveryPointID, false);
    }

    @Override
    public ArrayList getStandardDeliveriesForDeliverySchemeAndDay(Transaction trans, long customerID,
            long deliverySchemeID, long dayID, long deliveryPointID, boolean considerZeroAmount) throws ServerArchipelException {
        // Same locking and de-duplication as getStandardDeliveriesForDeliveryScheme. The amount
        // join can repeat a line only if it has several amount rows for the day.
        // considerZeroAmount switches the amount test from > 0 to >= 0.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // row locking: table hint on non-Oracle servers, FOR UPDATE on Oracle
            sqlStatement = "select a.standarddeliveryline_id from standarddeliveryline a " + (isOracleServer() ? "" : " with (holdlock,rowlock) ") +
                    ",productlistpercustomer b,standarddeliveryamount c " +
                    "where a.deliveryscheme_id = ? and " +
                    "c.day_id = ? and c.amount " + (considerZeroAmount ? ">=" : ">") + " 0 and " +
                    "c.standarddeliveryline_id = a.standarddeliveryline_id and " +
                    "a.productlistpercustomer_id = b.productlistpercustomer_id " +
                    "and b.customer_id = ? and " +
                    "a.dateinactive >= ? ";
            if (deliveryPointID != -1) {
                sqlStatement += "and exists (select * from standarddelivery s, distributionpoint d " +
                        "where s.standarddelivery_id = a.standarddelivery_id and " +
                        "s.distributionpoint_id = d.distributionpoint_id and " +
                        "d.deliverypoint_id = ?)";
            }
            sqlStatement += " order by a.standarddeliveryline_id" + (isOracleServer() ? " for update of a.standarddeliveryline_id NOWAIT " : "");

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, deliverySchemeID);
            stmt.setLong(2, dayID);
            stmt.setLong(3, customerID);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            if (deliveryPointID != -1) {
                stmt.setLong(5, deliveryPointID);
            }
            rs = stmt.executeQuery();

            ArrayList al = new ArrayList();
            long newSdlID;
            long previousSdlID = -1;

            while (rs.next()) {
                newSdlID = rs.getLong(1);
                //do not return the same StandardDeliveryLine more than once
                if (previousSdlID != newSdlID) {
                    StandardDeliveryLine sdl = new StandardDeliveryLine(newSdlID);
                    loadInfo(trans, sdl);
                    al.add(sdl);
                }
                previousSdlID = newSdlID;
            }

            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    
    /**
     * Retrieves from DB the number of standard delivery lines where the given
     * ProductListPerDistribPoint is used.
     *
     * @param trans the <code>Transaction</code> object
     * @param plpdpID the id of the ProductListPerDistribPoint.
     * @throws ServerArchipelException if no data is found in DB
     */
    @Override
    public int getLineCountPerPLPDP(final Transaction trans, final long plpdpID)
            throws ServerArchipelException {

        // count(*) returns one row; a handled error returns 0.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select COUNT(*) "
                    + "from STANDARDDELIVERYLINE SDL "
                    + "where PRODUCTLISTPERDISTRIBPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpdpID);

            // execute query
            rs = stmt.executeQuery();

            // if data in DB found
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new ExhaustedResultSetException(
                        getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves from DB all active for storage PO objects for the given input
     * parameters
     *
     * @param trans the <code>Transaction</code> object
     * @param customerId the id of the customer
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the size definition
     * @return <code>ArrayList</code> a list of all the found objects. If no
     * objects found, null is returned.
     * @exception ServerArchipelException if a database error occurs
     */
    @Override
    public ArrayList getAllActiveForStorageScan(Transaction trans,
            long customerId, long productId, long sizeDefinitionId)
            throws ServerArchipelException {

        // The customer's lines for a product and size that are active today, ordered by scheme
        // frequency. Lines without a scheme stay in through the outer join and keep a null scheme.
        // Each line gets its amounts ordered by day number. Returns null when nothing matched.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        ArrayList al = null;

        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into " + "STANDARDDELIVERYAMOUNT("
                + " STANDARDDELIVERYLINE_ID,"
                + "DAY_ID,"
                + "AMOUNT,"
                + "PREVIOUSAMOUNT,"
                + "SYSTEMUSER_ID,"
                + "TIMESTAMP) "
                + "values (" + getParams(6) + ")",
                "delete " + "from " + "STANDARDDELIVERYAMOUNT "
                + "where " + "STANDARDDELIVERYLINE_ID = ? ",
                "select " + "STANDARDDELIVERYAMOUNT.DAY_ID, "
                + "DAY.DAYNUMBER, "
                + "STANDARDDELIVERYAMOUNT.AMOUNT, "
                + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "
                + "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
                + "STANDARDDELIVERYAMOUNT.TIMESTAMP "
                + "from STANDARDDELIVERYAMOUNT, DAY "
                + "where " + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? "
                + "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  "
                + "order by DAY.DAYNUMBER ", getSession());
        try {
            sqlStatement =
                    "select b.standarddeliveryline_id, ds.deliveryscheme_id " +
                    "from standarddeliveryline b " +
                    "left outer join deliveryscheme ds on b.deliveryscheme_id = ds.deliveryscheme_id, " +
                    "productlistperdistribpoint c, " +
                    "department e, " +
                    "distributionpoint d " +
                    "where b.productlistperdistribpoint_id = c.productlistperdistribpoint_id " +
                    "and c.distributionpoint_id = d.distributionpoint_id " +
                    "and d.department_id = e.department_id " +
                    "and e.customer_id = ? " +
                    "and c.product_id = ? " +
                    "and c.sizedefinition_id = ? " +
                    "and b.dateactive <= ? " +
                    "and b.dateinactive >= ? " +
                    "order by ds.frequency ";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, customerId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            stmt.setDate(5, new Date(System.currentTimeMillis()));

            // execute query
            rs = stmt.executeQuery();

            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(
                        rs.getLong(1));

                long id_delivery_scheme = rs.getLong(2);
                if (!rs.wasNull()) {
                    sdl.setDeliveryScheme(
                            new CustomerDeliverySchemePerWeek(id_delivery_scheme));
                    pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
                }

                // set all daily amounts
                sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));
                if (al == null) {
                    al = new ArrayList();
                }

                al.add(sdl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a handled error the lines read so far are returned.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Calculates the standard amount to be delivered for the given input
     * parameters on the given date.
     *
     * @param trans the <code>Transaction</code> object
     * @param distributionPointId the id of the distributionPoint
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the sizeDefinition
     * @param finishingMethod the id of the finishingMethod
     * @param date the date for which you want to get the standard amount
     */
    @Override
    public int getStandardAmount(Transaction trans, long distributionPointId,
            long productId, long sizeDefinitionId, long finishingMethodId,
            Date date, boolean applyHolidayFactor)
            throws ServerArchipelException {

        // Sums the day's standard amounts over the lines of one distribution point and product,
        // size and finishing method that are active on date, whose scheme is one of the customer's
        // schemes for that day, and that have no temporary delivery stop covering the date's week.
        // Java then keeps the lines whose scheme delivers in that week and whose season contains
        // it, optionally scaled by the holiday usage factor.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliverySchemeProcedures delSchemeProcedures = null;

        try {
            // If DeliverySchemeProcedures cannot be built, the delivery-week test is skipped and
            // every fetched line counts.
            delSchemeProcedures = new DeliverySchemeProcedures();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(
                    ex, "Cannot create DeliverySchemeProcedures");
        }

        try {
            // Week stops: when the start week is <= the end week, the date's week must lie between
            // them; otherwise the stop wraps the year end, so weeks 50 to 3 cover week 52 and week
            // 2 but not week 10. Year stops compare (year, week) pairs: a stop from year Y week 50
            // to year Y+1 week 4 covers Y week 51 and Y+1 week 3, but not Y+1 week 5.
            String sqlStatement
                    = "select "
                    + "SDL.STANDARDDELIVERYLINE_ID, "
                    + "SDL.DELIVERYSCHEME_ID, "
                    + "DS.CODE, "
                    + "DS.OFFSETWEEK, "
                    + "DS.FREQUENCY, "
                    + "SDL.SEASON_ID, "
                    + "SEASON.CODE, "
                    + "PLPDP.HOLIDAYUSAGEFACTOR, "
                    + "SDA.AMOUNT "
                    + "from STANDARDDELIVERYLINE SDL "
                    + " left outer join SEASON "
                    + " on SDL.SEASON_ID = SEASON.SEASON_ID "
                    + " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
                    + ", PRODUCTLISTPERDISTRIBPOINT PLPDP, "
                    + "DISTRIBUTIONPOINT DIP, "
                    + "DEPARTMENT DEP, "
                    + "STANDARDDELIVERYAMOUNT SDA, "
                    + "CUSTOMERDELIVERYSCHEME CDS "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? "
                    + "AND PLPDP.PRODUCT_ID = ? "
                    + "AND PLPDP.SIZEDEFINITION_ID = ? "
                    + "AND PLPDP.FINISHINGMETHOD_ID = ? "
                    + "AND SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
                    + "AND SDA.DAY_ID = ? "
                    + "AND SDL.DATEACTIVE <= ? "
                    + "AND SDL.DATEINACTIVE >= ? "
                    + "AND SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                    + "AND DEP.CUSTOMER_ID = CDS.CUSTOMER_ID "
                    + "AND CDS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID "
                    + "AND CDS.DAY_ID = SDA.DAY_ID "
                    + "AND not exists (select 1 from temporarydeliverystop ws "
                    + "            where ws.standarddeliveryline_id = SDL.standarddeliveryline_id and "
                    + "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and "
                    + "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or "
                    + "                  (ws.temporarystopstartweek > ws.temporarystopendweek and "
                    + "                   (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)))) "
                    // temporary stops spanning year boundaries
                    + "and not exists (select 1 from temporarydeliverystop yws "
                    + "            where yws.standarddeliveryline_id = SDL.standarddeliveryline_id and "
                    + "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and "
                    + "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, distributionPointId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            stmt.setLong(4, finishingMethodId);
            // The day ID is bound as the ABS day of week of date, so DAY_ID values must follow
            // that numbering. Placeholders 8 to 10 take the week number for the week-stop test; 11
            // to 16 bind year, week and year for the start bound and again for the end bound.
            stmt.setInt(5, ABSUtil.getABSDayOfWeek(date));
            stmt.setDate(6, date);
            stmt.setDate(7, date);
            stmt.setInt(8, ABSUtil.getWeekNumber(date));
            stmt.setInt(9, ABSUtil.getWeekNumber(date));
            stmt.setInt(10, ABSUtil.getWeekNumber(date));

            stmt.setInt(11, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(12, ABSUtil.getWeekNumber(date));
            stmt.setInt(13, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(14, ABSUtil.getYearNumberOfWeek(date));
            stmt.setInt(15, ABSUtil.getWeekNumber(date));
            stmt.setInt(16, ABSUtil.getYearNumberOfWeek(date));

            // execute query
            rs = stmt.executeQuery();

            int amount = 0;

            while (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));

                long deliverySchemeId = rs.getLong(2);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                } else {
                    sdl.setDeliveryScheme(
                            new CustomerDeliverySchemePerWeek(deliverySchemeId));
                    sdl.getDeliveryScheme().setCode(rs.getString(3));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(4));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(5));
                }
                // The join with CUSTOMERDELIVERYSCHEME on the line's scheme ID means every row has
                // a scheme, so getDeliveryScheme() is set when the week test reads it.
                if ((delSchemeProcedures == null) ||
                    (DeliverySchemeProcedures.isWeekDeliveryWeek(
                        ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(
                        date), sdl.getDeliveryScheme().getFrequency(),
                        sdl.getDeliveryScheme().getOffsetWeek()) == true)) {
                    long idSeason = rs.getLong(6);
                    if (rs.wasNull()) {
                        sdl.setSeason(null);
                    } else {
                        sdl.setSeason(new Season(idSeason));
                        sdl.getSeason().setCode(rs.getString(7));
                        sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(
                                trans, sdl.getSeason().getID()));
                        if (date != null) {
                            if (!sdl.getSeason().containsWeek(
                                    ABSUtil.getWeekNumber(date))) {
                                continue;
                            }
                        }
                    }

                    sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
                    sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(8));

                    int cAmount = rs.getInt(9);

                    // Example: amount 7 with holiday factor 85 gives 7 × 85 / 100 = 5.95 before
                    // ABSUtil.roundUp is applied.
                    if (applyHolidayFactor) {
                        cAmount = (int)ABSUtil.roundUp(((double)cAmount *
                                sdl.getProductListPerDistrPoint().
                                getHolydayUsageFactor()) / (double)100);
                    }

                    amount += cAmount;
                }
            }
            return amount;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves from DB the total amount of all standard delivery amounts for
     * all standard delivery lines, connected to the given Product list per
     * Distribution point for the next week and day
     *
     * @param trans the <code>Transaction</code> object
     * @param productListPerDistribPointID the id of the
     * ProductListPerDistribPoint
     * @return the total amount of deliveries
     * @throws ServerArchipelException if no data is found in DB
     */
    @Override
    public int getQtyToBeDeliveredForInscan(
            Transaction trans, long productListPerDistribPointID)
            throws ServerArchipelException {

        // Sums every amount row of the entry's lines that are active today and end more than seven
        // days ahead; a line ending within the next week is left out. With no amounts, SUM is NULL
        // and getInt reads 0.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date today = new Date(System.currentTimeMillis());

        try {
            String sqlStatement
                    = "select sum(b.amount) "
                    + "from standarddeliveryline a, standarddeliveryamount b "
                    + "where a.productlistperdistribpoint_id = ? "
                    + "and a.standarddeliveryline_id = b.standarddeliveryline_id "
                    + "and a.dateactive <= ? "
                    + "and a.dateinactive > ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, productListPerDistribPointID);
            stmt.setDate(2, today);
            stmt.setDate(3, ABSUtil.getDatePlusDays(today, 7));
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Fetches the object from the DB.
     *
     * @param trans the <code>Transaction</code> object
     * @param distributionPointId the id of the distributionPoint
     * @param productId the id of the product
     * @param sizeDefinitionId the id of the sizeDefinition
     * @param finishingMethod the id of the finishingMethod
     * @param date the date on which the line has to be active
     */
    @Override
    public StandardDeliveryLine getStandardDeliveryLine(Transaction trans,
            long distributionPointId,
            long productId,
            long sizeDefinitionId,
            long finishingMethodId,
            Date date) throws ServerArchipelException {
        // Returns the first line active on date for the combination, filled by loadInfo. Returns
        // null when there is none or after a handled error.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement
                    = "select "
                    + "SDL.STANDARDDELIVERYLINE_ID "
                    + "from STANDARDDELIVERYLINE SDL, "
                    + "PRODUCTLISTPERDISTRIBPOINT PLPDP "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
                    + "AND PLPDP.DISTRIBUTIONPOINT_ID = ? "
                    + "AND PLPDP.PRODUCT_ID = ? "
                    + "AND PLPDP.SIZEDEFINITION_ID = ? "
                    + "AND PLPDP.FINISHINGMETHOD_ID = ? "
                    + "AND SDL.DATEACTIVE <= ? "
                    + "AND SDL.DATEINACTIVE >= ? ";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            stmt.setLong(1, distributionPointId);
            stmt.setLong(2, productId);
            stmt.setLong(3, sizeDefinitionId);
            stmt.setLong(4, finishingMethodId);
            stmt.setDate(5, date);
            stmt.setDate(6, date);

            // execute query
            rs = stmt.executeQuery();

            int amount = 0;

            if (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                loadInfo(trans, sdl);
                return sdl;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public StandardDeliveryLine getStandardDeliveryLine(Transaction trans,
            long productListPerDistributionPointID,
            Date date,
            boolean checkAlsoDateActive) throws ServerArchipelException {
        // Picks the latest-starting line of the entry that ends after date and, when
        // checkAlsoDateActive is set, has started by then; the full load() fills it.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select sdl.standarddeliveryline_id\n"
                    + "  from standarddeliveryline sdl\n"
                    + getSQLWhereForProductConversionProcessing(checkAlsoDateActive)
                    + " order by sdl.dateactive desc";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters
            int idx = 1;
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, date);

            if (checkAlsoDateActive) {
                stmt.setDate(idx++, date);
            }

            // execute query
            rs = stmt.executeQuery();

            if (rs.next()) {
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
                load(trans, sdl);
                return sdl;
            } else {
                return null;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Shared by the select above and the update below, so both address the same lines.
     * Placeholders: entry ID, date, and the date again when checkAlsoDateActive is set.
     */
    private String getSQLWhereForProductConversionProcessing(boolean checkAlsoDateActive) {
        return " where sdl.productlistperdistribpoint_id = ?\n" +
               "   and sdl.dateinactive > ?\n" +
               (checkAlsoDateActive ? "   and sdl.dateactive <= ?\n" : "");
    }

    /**
     * Used for updating the Date Inactive field when performing conversion for
     * all affected Standard Delivery Lines
     *
     * @param trans the <code>Transaction</code> object
     * @param dateInactiveForUpdate The update value for all records which have
     * Date Inactive after dateForCheck.
     * @param productListPerDistributionPointID the id of the
     * ProductListPerDistribPoint
     * @param dateForCheck check the date for optimizing that only needed
     * records to be updated
     * @throws ServerArchipelException if problem occurs
     */
    @Override
    public void updateDateInactiveOnStandardDeliveryLines(
            Transaction trans, long productListPerDistributionPointID,
            Date dateForCheck, boolean checkAlsoDateActive,
            Date dateInactiveForUpdate)
            throws ServerArchipelException {
        // Sets a new end date on the entry's lines chosen by the shared WHERE clause. Bind order:
        // new end date, transaction user, current timestamp, then the WHERE values.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        try {
            String sqlStatement
                    = "update standarddeliveryline sdl\n"
                    + "   set sdl.dateinactive = ?,\n"
                    + "       sdl.systemuser_id = ?,\n"
                    + "       sdl.timestamp = ?\n"
                    + getSQLWhereForProductConversionProcessing(checkAlsoDateActive);

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters StandardDeliveryLine
            int idx = 1;
            stmt.setDate(idx++, dateInactiveForUpdate);
            stmt.setLong(idx++, trans.getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, productListPerDistributionPointID);
            stmt.setDate(idx++, dateForCheck);

            if (checkAlsoDateActive) {
                stmt.setDate(idx++, dateForCheck);
            }

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Find StandardDeliveryLines by FreeOfCharge > 0
     *
     * @param trans the transaction object
     * @param productID the ID of the product that will be used for reading
     * carrying out the search
     * @param sizeDefID the ID of the size definition
     * @param finishingMethodID the ID of the finishing method
     * @param costCenterID the ID of the cost center
     * @param distributionPointID the ID of the used Distibution point
     * @return a list of the found standard delivery lines
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getSDLinesWithFreeOfCharge(Transaction trans,
                                                long productID,
                                                long sizeDefID,
                                                long finishingMethodID,
                                                long costCenterID,
                                                long distributionPointID,
                                                Date endDate,
                                                int invoiceFrequencyID) throws
            ServerArchipelException {
        // Lines of one cost center and distribution point for the combination, active on endDate,
        // with a positive free quantity, ordered by free-quantity frequency. invoiceFrequencyID
        // reaches every line through the shared reader.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {
            // get object from database
            String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, " +
                                  "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                                  "PLPDP.DISTRIBUTIONPOINT_ID, " +
                                  "DIP.COSTCENTER_ID, " +
                                  "PLPDP.PRODUCT_ID, " +
                                  "PLPDP.SIZEDEFINITION_ID, " +
                                  "PLPDP.FINISHINGMETHOD_ID, " +
                                  "SDL.FIXEDRENTQUANTITY, " +
                                  "SDL.DELIVERYSCHEME_ID, " +
                                  "DS.FREQUENCY, " +
                                  "DS.OFFSETWEEK, " +
                                  "DS.CODE, " +
                                  "SDL.DATEACTIVE, " +
                                  "SDL.DATEINACTIVE, " +
                                  "SDL.SEASON_ID, " +
                                  "SDL.QTYFREEOFCHARGE, " +
                                  "SDL.FREEQTYFREQUENCY, " +
                                  "(select plpc.invoicefreqrelatedrentprice\n" +
                                  "  from productlistpercustomer plpc\n" +
                                  "       where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , " +
                                  "0\n" +
                    "from STANDARDDELIVERYLINE SDL, " +
                    "DELIVERYSCHEME DS , " +
                    "PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
                    "DISTRIBUTIONPOINT DIP " +
                    "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
                    "and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                    "and PLPDP.PRODUCT_ID = ? " +
                    "and PLPDP.SIZEDEFINITION_ID = ? " +
                    "and PLPDP.FINISHINGMETHOD_ID = ? " +
                    "and SDL.DATEACTIVE <= ? " +
                    "and SDL.DATEINACTIVE >= ? " +
                    "and DIP.COSTCENTER_ID = ? " +
                    "and DIP.DISTRIBUTIONPOINT_ID = ? " +
                    "and SDL.QTYFREEOFCHARGE > 0 " +
                    "order by SDL.FREEQTYFREQUENCY";

            // prepare
            stmt = con.prepareStatement(sqlStatement);

            // set parameters StandardDeliveryLine
            stmt.setLong(1, productID);
            stmt.setLong(2, sizeDefID);
            stmt.setLong(3, finishingMethodID);
            stmt.setDate(4, endDate);
            stmt.setDate(5, endDate);
            stmt.setLong(6, costCenterID);
            stmt.setLong(7, distributionPointID);

            // execute query
            rs = stmt.executeQuery();

            return getStandardDeliveryLinesFromRS(trans,
                            rs,
                            null,
                            null,
                            null,
                            null,
                            invoiceFrequencyID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

  /**
   * Returns the summed fixed rent quantities per product and size of the
   * customer's delivery lines that are active on the lost date.
   */
  @Override
  public ArrayList getLinesToRecordLostCustomer(Transaction trans, long customerID, Date lostDate) throws ServerArchipelException
  {
    // One row per product, code and size, with the fixed rent quantities summed over the
    // customer's lines that are active on the lost date (started on or before it, ending after it)
    // and have non-zero rent. Each result is a line built with the no-argument constructor,
    // carrying only product, code, size and the sum.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList lines = new ArrayList();
    try {
      String sqlStatement = "select PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID, SUM(SDL.FIXEDRENTQUANTITY)"
                            + " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP,"
                            + " DEPARTMENT, PRODUCT"
                            + " where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID"
                            + " and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
                            + " and SDL.DATEACTIVE <= ?"
                            + " and SDL.DATEINACTIVE > ?"
                            + " and DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID"
                            + " and DEPARTMENT.CUSTOMER_ID = ?"
                            + " and PRODUCT.PRODUCT_ID = PLPDP.PRODUCT_ID"
                            + " and SDL.FIXEDRENTQUANTITY != 0"
                            + " group by PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID"
                            + " order by PRODUCT.CODE";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, lostDate);
      stmt.setDate(2, lostDate);
      stmt.setLong(3, customerID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
        standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
        standardDeliveryLine.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(1)));
        standardDeliveryLine.getProductListPerDistrPoint().getProduct().setCode(rs.getString(2));
        standardDeliveryLine.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(3)));
        standardDeliveryLine.setFixedRentQuantity(rs.getInt(4));
        lines.add(standardDeliveryLine);
      }
      return lines;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Returns the amount stored for the standard delivery line on the given day,
   * or 0 when there is none.
   */
  @Override
  public int getAmountForStdDeliveryLine(Transaction trans, long stdDeliveryLine_id, long day_id) throws ServerArchipelException
  {
    // A missing row and a NULL amount both give 0.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select b.amount from standarddeliveryamount b where b.standarddeliveryline_id = ? and b.day_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stdDeliveryLine_id);
      stmt.setLong(2, day_id);
      rs = stmt.executeQuery();
      if (!rs.next()) return 0;
      return rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Updates standard delivery amounts for average calculation.
   * A dayID of -1 updates the amounts of all days.
   */
  @Override
  public int updateStdDelAmntForAvgCalculation(Transaction trans, long dipID, long prodID, long sizeID, long fmID, int dayID, int amnt, Date date) throws ServerArchipelException
  {
    // Overwrites the amount of every amount row whose line is active on date for the distribution
    // point and product, size and finishing method. dayID -1 drops the day test, so the date moves
    // from placeholder 5 to placeholder 4. Returns the number of updated rows, or 0 after a
    // handled error.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    try {
      String sqlStatement = new StringBuilder()
                            .append("update standarddeliveryamount set ")
                            .append("standarddeliveryamount.amount        = ?, ")
                            .append("standarddeliveryamount.systemuser_id = ?, ")
                            .append("standarddeliveryamount.timestamp     = ? ")
                            .append("where ").append(dayID != -1 ? " standarddeliveryamount.day_id = ? and " : " ").append(" exists ")
                            .append("(select standarddeliveryline.standarddeliveryline_id ")
                            .append("from standarddeliveryline, productlistperdistribpoint ")
                            .append("where standarddeliveryline.standarddeliveryline_id = ")
                            .append("standarddeliveryamount.standarddeliveryline_id ")
                            .append("and standarddeliveryline.productlistperdistribpoint_id = ")
                            .append("productlistperdistribpoint.productlistperdistribpoint_id ")
                            .append("and standarddeliveryline.dateinactive >= ? ")
                            .append("and standarddeliveryline.dateactive <= ? ")
                            .append("and productlistperdistribpoint.distributionpoint_id = ? ")
                            .append("and productlistperdistribpoint.product_id = ? ")
                            .append("and productlistperdistribpoint.sizedefinition_id = ? ")
                            .append("and productlistperdistribpoint.finishingmethod_id = ?) ").toString();
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setInt(index++, amnt);
      stmt.setLong(index++, trans.getSysUserID());
      stmt.setTimestamp(index++, timestamp);
      if (dayID != -1) {
        stmt.setInt(index++, dayID);
      }
      stmt.setDate(index++, date);
      stmt.setDate(index++, date);
      stmt.setLong(index++, dipID);
      stmt.setLong(index++, prodID);
      stmt.setLong(index++, sizeID);
      stmt.setLong(index++, fmID);
      return stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /*
   * Prepares the statement so all route stops of the delivery lines
   * related to the selected legacy product groups can be retrieved
   */
  @Override
  public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(
    Transaction trans, boolean isMer, boolean isSte, String[] legacyCodes) throws Exception
  {
    // Builds one placeholder per code: three codes give " (?, ?, ? ) ". The caller binds the codes
    // first, then the customer, then minDate three times and maxDate once, for the date test:
    // active on minDate, or starting between minDate and maxDate. isMer and isSte add fixed
    // filters on product group and finishing-method codes. A null code array yields null.
    if (legacyCodes == null) return null;
    String strIn = " (";
    StringBuffer sbIN = new StringBuffer(strIn);
    for (int i = 1; i <= legacyCodes.length; i++)
      sbIN.append("?" + (i < legacyCodes.length ? ", " : " "));
    sbIN.append(") ");
    strIn = sbIN.toString();
    String sqlStatement = new StringBuilder()
                          .append("select pg.legacyproductgroupcode, SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, \n ")
                          .append("       SDL.SEASON_ID, SEASON.CODE, \n ")
                          .append("       PLPD.HOLIDAYUSAGEFACTOR \n ")
                          .append("       , plpd.product_id, p.code, p.productgroup_id, pg.code \n ")
                          .append("       , SDL.DATEACTIVE, SDL.DATEINACTIVE \n ")
                          .append("from standarddeliveryline sdl \n ")
                          .append("       left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID \n ")
                          .append("       left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID \n ")
                          .append("     , productlistperdistribpoint plpd, product p, productgroup pg, finishingmethod fm \n ")
                          .append("     , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n ")
                          .append("where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n ")
                          .append("      and plpd.product_id = p.product_id \n ")
                          .append("      and p.productgroup_id = pg.productgroup_id \n ")
                          .append("      and pg.legacyproductgroupcode IN ").append(strIn).append(" \n ")
                          .append("      and plpd.finishingmethod_id = fm.finishingmethod_id \n ")
                          .append("      and plpd.distributionpoint_id = dip.distributionpoint_id \n ")
                          .append("      and dip.department_id = dep.department_id \n ")
                          .append("      and dep.customer_id = ? \n ")
                          .append(isMer ? " and (pg.active = 'Y' and pg.code = '30') " : " ").append(" \n ")
                          .append(isSte ? " and fm.code not in ('2', '4', '5', 'DEPOT') " : " ").append(" \n ")
                          .append("      and ((sdl.dateactive <= ? and sdl.dateinactive >= ?) \n ")
                          .append("          or \n ")
                          .append("           (sdl.dateactive >= ? and sdl.dateactive <= ?) \n ")
                          .append("          ) ")
                          .append(" order by pg.legacyproductgroupcode, sdl.standarddeliveryline_id ").toString();
    // The returned statement belongs to the caller, who must close it.
    return trans.getConnection().prepareStatement(sqlStatement);
  }

  /*
   * Returns the route stops of the customer, one list per given legacy
   * product group code, in the order of the codes
   */
  @Override
  public ArrayList[] getLinesForRouteInfoExport(Transaction trans, long customerID, Date minDate, Date maxDate, boolean isMer, boolean isSte, String[] legacyCodes) throws ServerArchipelException
  {
    // Returns one list per requested code, in the order of legacyCodes; a slot stays null when no
    // row had that code. Rows arrive ordered by code and line ID.
    if (legacyCodes == null) return null;
    Connection con = trans.getConnection();
    ResultSet rs = null;
    int noOfCodes = legacyCodes.length;
    ArrayList[] pgList = new ArrayList[noOfCodes];
    AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
        "insert into STANDARDDELIVERYAMOUNT( "
      + "STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
      + getParams(6) + ")",
        "delete from STANDARDDELIVERYAMOUNT " +
        "where STANDARDDELIVERYLINE_ID = ? ",
        "select STANDARDDELIVERYAMOUNT.DAY_ID, "
      + "DAY.DAYNUMBER, "
      + "STANDARDDELIVERYAMOUNT.AMOUNT, "
      + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, "
      + "STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
      + "STANDARDDELIVERYAMOUNT.TIMESTAMP "
      + "from STANDARDDELIVERYAMOUNT, DAY "
      + "where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? "
      + "and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID "
      + " order by DAY.DAYNUMBER ", getSession());

    PreparedStatement stmtRouteStopsForRouteInfoExport = null;
    try {
      stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(trans, isMer, isSte, legacyCodes);
      int idx = 1;
      // The codes fill placeholders 1 to n, so the customer is n+1 and the dates n+2 to n+5.
      for (int i = 1; i <= noOfCodes; i++)
        stmtRouteStopsForRouteInfoExport.setString(idx++, legacyCodes[i - 1]);
      stmtRouteStopsForRouteInfoExport.setLong(idx++, customerID);
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);  //either the line is active on minDate
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
      stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);    //OR isActive must be between minDate and maxDate
      stmtRouteStopsForRouteInfoExport.setDate(idx++, maxDate);
      rs = stmtRouteStopsForRouteInfoExport.executeQuery();
      StandardDeliveryLine sdl = null;
      long idds = -1;
      long idSeason = -1;
      String legacyProductGroup = "";
      int counter = 1;
      boolean added = false;
      while (rs.next()) {
        idx = 1;
        legacyProductGroup = rs.getString(idx++);     //1
        sdl = new StandardDeliveryLine(rs.getLong(idx++));  //2
        idds = rs.getLong(idx++);  //3
        // A NULL scheme skips columns 4 to 6 and a NULL season skips column 8, keeping the counter
        // on the right column.
        if (rs.wasNull()) {
          sdl.setDeliveryScheme(null);
          idx++;      //4
          idx++;      //5
          idx++;      //6
        }
        else {
          sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
          sdl.getDeliveryScheme().setCode(rs.getString(idx++)); //4
          sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++)); //5
          sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));  //6
        }
        idSeason = rs.getLong(idx++);  //7
        if (rs.wasNull()) {
          sdl.setSeason(null);
          idx++;      //8
        }
        else {
          sdl.setSeason(new Season(idSeason));
          sdl.getSeason().setCode(rs.getString(idx++));  //8
          sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans,sdl.getSeason().getID()));
        }
        sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1L));
        sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(idx++));  //9
        sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
        sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(idx++))); //10
        sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(idx++)); //11
        sdl.getProductListPerDistrPoint().getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));  //12
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));  //13
        sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setLegacyProductGroupCode(legacyProductGroup);  //1
        sdl.setDateActive(rs.getDate(idx++)); //14
        sdl.setDateInactive(rs.getDate(idx++));  //15
        // A NULL end date is replaced by ABSUtil.getABSMaxDate().
        if (sdl.getDateInactive() == null)
          sdl.setDateInactive(ABSUtil.getABSMaxDate());
        // Amounts are loaded per line, ordered by day number.
        sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

        added = false;
        counter = 1;
        String lpgc = "";
        // A row goes to the first code equal to its legacy group. The condition treats two nulls
        // as equal and a null against a non-null as different, and calls equals only once both are
        // non-null. A row matching no code is dropped.
        while (!added && counter <= noOfCodes) {
          lpgc = legacyCodes[counter - 1];
          if ((legacyProductGroup != null || lpgc == null)
              && (legacyProductGroup == null || lpgc != null)
              && ((lpgc == null && legacyProductGroup == null)
                  || lpgc.equals(legacyProductGroup))
             ) {
            if (pgList[counter - 1] == null)
              pgList[counter - 1] = new ArrayList();
            pgList[counter - 1].add(sdl);
            added = true;
          }
          counter++;
        }
      }
      return pgList;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // After a handled error the lists filled so far are returned.
      return pgList;
    }
    finally {
      try {
        if (stmtRouteStopsForRouteInfoExport != null)
          stmtRouteStopsForRouteInfoExport.close();
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
      try {
        DbUtils.close(rs);
      }
      catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Returns the earliest and latest date active of the delivery lines of the
   * distribution point for the transport article, or null when none is found.
   */
  @Override
  public ArrayList getMinMaxDateActiveForExternalRouteOptimizationForGarments(Transaction trans, long distributionPointID, long transportArticleID) throws ServerArchipelException
  {
    // Aggregates without GROUP BY return one row, so the two-entry list is created whenever the
    // query runs, and holds nulls when no line matches. Null comes back only after a handled
    // error.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      String sqlStatement = "select MIN(sdl.dateactive), MAX(sdl.dateactive) \n " +
                            "from standarddeliveryline sdl, productlistperdistribpoint plpd, standarddelivery sd \n " +
                            "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n " +
                            "      and plpd.distributionpoint_id = ? " +
                            "      and sdl.standarddelivery_id = sd.standarddelivery_id       and sd.transportarticle_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, transportArticleID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        result = new ArrayList(2);
        result.add(0, rs.getDate(1));
        result.add(1, rs.getDate(2));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /**
   * Returns the date active, date inactive and delivery frequency of the
   * currently active delivery line of the distribution point for the product,
   * or null when none is found.
   */
  @Override
  public ArrayList getDateActiveAndInactiveForExternalRouteOptimizationForNonGarments(Transaction trans, long distributionPointID, long productID) throws ServerArchipelException
  {
    // The sysdate bounds are strict, so a line starting or ending exactly now is excluded. Only
    // the first row is used when several lines match; the frequency sits at index 2 as an Integer.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = null;
    try {
      String sqlStatement = "select sdl.dateactive, sdl.dateinactive, ds.frequency\n" +
                            "  from standarddeliveryline       sdl,\n" +
                            "       productlistperdistribpoint plpd,\n" +
                            "       standarddelivery           sd,\n" +
                            "       deliveryscheme ds\n" +
                            " where sdl.productlistperdistribpoint_id =\n" +
                            "       plpd.productlistperdistribpoint_id\n" +
                            "   and plpd.distributionpoint_id = ?\n" +
                            "   and sdl.standarddelivery_id = sd.standarddelivery_id\n" +
                            "   and sdl.dateactive < sysdate\n" +
                            "   and sdl.dateinactive > sysdate\n" +
                            "   and plpd.product_id = ?\n" +
                            "   and sdl.deliveryscheme_id = ds.deliveryscheme_id ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, distributionPointID);
      stmt.setLong(2, productID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        result = new ArrayList(3);
        result.add(0, rs.getDate(1));
        result.add(1, rs.getDate(2));
        result.add(2, Integer.valueOf(rs.getInt(3)));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      result = null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

    /**
     * Renewal run: reads the candidate lines, writes renewed copies with shifted
     * dates (unless it is a test run) and logs each result to the progress
     * listener and the file writer. Returns the number of lines created.
     */
    @Override
    public long processRenewal(Transaction trans, long custMin, long custMax, Date fromDate, Date toDate, String prodMin, String prodMax, String clusterMin, 
    		String clusterMax, long freqID, boolean testRun, FileWriter fw, String statusOK, String statusAlreadyExists, ProxyCallbackProgressListener proxy)
            throws ServerArchipelException {
        /* the connection */
        Connection con = trans.getConnection();
        /* the statement */
        PreparedStatement stmt = null;
        // For each line flagged for renewal whose end falls between fromDate and toDate and that
        // matches the customer, product and cluster ranges, checks whether a renewal already
        // exists. If none exists and this is not a test run, it creates a copy active from the old
        // renewal start date, with the renewal window moved one year ahead. Every line, created or
        // not, gets a log row in the progress listener and the file.
        PreparedStatement stmtSDL = null;
        /* the SQLStatement */
        String sqlStatement;
        String sqlStatementCount;
        String sqlFrom;
        String sqlGroupBy;
        /* the result set */
        ResultSet rs = null;
        ResultSet rsSDL = null;
        Date newStartDate;
        Date customerDateInactive;
        Date renewalenddate;
        Date newEndDate;
        int year;
        int yearEnd;
        long record = 0L;

        StandardDeliveryLine sdl;

        /* the deliver amount PD */
        AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
                "insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) "
                        + "values (" + getParams(6) + ")",
                "delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
                "select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, "
                        + "STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, "
                        + "STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY where "
                        + "STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  "
                        + "order by DAY.DAYNUMBER ",
                getSession());

        try {
            /* build the SQL */
            sqlStatementCount = "select count(standarddeliveryline_id) ";

            // The count query and the row query share sqlFrom and its 11 or 13 placeholders, so
            // both bind the same values in the same order.
            sqlStatement = " select sdl.renewalstartdate, sdl.standarddeliveryline_id, sdl.dateactive, c.customernumber, dp.distributionpointnumber, "
                    + " p.code,  sd.code, fm.code,  sdl.standarddelivery_id, sdl.productlistperdistribpoint_id, sdl.location, \n"
                    + " sdl.remarkforpackinginstructions, sdl.season_id, sdl.fixedrentquantity,    \n"
                    + " sdl.deliveryscheme_id, \n"
                    + " sdl.productlistpercustomer_id,  \n"
                    + " sdl.qtyfreeofcharge, sdl.freeqtyfrequency, sdl.averagebasedstandard ,\n"
                    + " sdl.renewalenddate, sdl.renewal, sdl.systemuser_id, min(cpc.cluster_id),  c.dateinactive";

            // Customers are left-joined to clusters, so a customer in several clusters yields
            // several rows per line; the row query groups by all line columns and takes
            // min(cluster_id), leaving one row per line. Business unit: the customer's default
            // unit, or a product group activity processed by the current unit. The renewal start
            // must lie before the customer's end date.
            sqlFrom = " from customer c  left outer join(customerspercluster cpc\n                  left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id "
                    + ",\n  standarddeliveryline sdl, productlistperdistribpoint plpd , department d, \n"
                    + "  distributionpoint dp , product p, productgroup pg , sizedefinition sd, finishingmethod fm, "
                    + "  productlistpercustomer plpc  \n" + " where \n"
                    + "  sdl.renewal = ? and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and \n"
                    + "  plpd.distributionpoint_id = dp.distributionpoint_id and \n"
                    + "  dp.department_id = d.department_id and d.customer_id = c.customer_id and \n"
                    + "  p.productgroup_id = pg.productgroup_id and \n"
                    + " ( c.defaultbusinessunit_id = ? or\n"
                    + "   exists (select ca.processbusinessunit_id from customeractivities ca where \n"
                    + "     ca.customer_id = c.customer_id and ca.processbusinessunit_id = ? and pg.activity_id = ca.activity_id)) \n"
                    + "   and sdl.dateinactive >= ? and sdl.dateinactive <= ?    and sdl.renewalstartdate < c.dateinactive    "
                    + "and c.customernumber >= ? and c.customernumber <= ? and \n" 
                    + "   p.code >= ? and p.code <= ? and \n"
                    + "   sd.sizedefinition_id = plpd.sizedefinition_id and \n"
                    + "   plpd.finishingmethod_id = fm.finishingmethod_id and "
                    + "   sdl.productlistpercustomer_id  = plpc.productlistpercustomer_id and \n"
                    + "   plpc.product_id = p.product_id and plpc.customer_id = c.customer_id and "
                    + "  ((cpc.cluster_id is not null and cc.code >= ? and cc.code <= ? "
                    + (freqID != -1 ? " and cc.invoicefrequency_id = ? and c.invoicefrequency_id = ? ) " : " )");
            
            /* the full cluster range also takes customers without a cluster */
            if(clusterMin.equals(" ") && clusterMax.equals("ZZZZZZ")) {
            	// Only the full range " " to "ZZZZZZ" also admits customers without any cluster; a
            	// narrower range requires a cluster whose code lies inside it. The closing
            	// parenthesis here ends the cluster condition opened in sqlFrom.
            	sqlFrom += "  or (nvl(cpc.cluster_id, 0) = 0)) ";
            } else {
            	sqlFrom += " ) ";
            }
            		
            sqlGroupBy = " group by sdl.renewalstartdate, " + "sdl.standarddeliveryline_id, "
                    + "sdl.dateactive,\n" + "       c.customernumber, "
                    + "dp.distributionpointnumber,\n" + "       p.code, "
                    + "sd.code, fm.code,\n" + "       sdl.standarddelivery_id, "
                    + "sdl.productlistperdistribpoint_id, sdl.location,\n"
                    + "       sdl.remarkforpackinginstructions, "
                    + "sdl.season_id, sdl.fixedrentquantity, sdl.deliveryscheme_id,\n"
                    + "       sdl.productlistpercustomer_id, "
                    + "sdl.qtyfreeofcharge, sdl.freeqtyfrequency,\n"
                    + "       sdl.averagebasedstandard, "
                    + "sdl.renewalenddate, sdl.renewal,\n"
                    + "       sdl.systemuser_id, c.dateinactive ";

            /* create statement */
            stmt = con.prepareStatement(sqlStatementCount + sqlFrom);
            /* set values */
            stmt.setString(1, "Y");
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            stmt.setLong(6, custMin);
            stmt.setLong(7, custMax);
            stmt.setString(8, prodMin);
            stmt.setString(9, prodMax);
            stmt.setString(10, clusterMin);
            stmt.setString(11, clusterMax);
            if (freqID != -1) {
                stmt.setLong(12, freqID);
                stmt.setLong(13, freqID);
            }
            /* execute */
            rs = stmt.executeQuery();

            if (rs.next()) {
                // A zero count still gets one progress unit, so the bar completes with the
                // no-lines message; otherwise the bar gets one unit per counted row.
                if (rs.getInt(1) == 0) {
                    /* set message */
                    proxy.setNoOfUnitsBar(1);
                    proxy.incrementBar();
                    proxy.setMessage(getResourceBundle().getString("lblNoProductLine"));
                } else {
                    /* number of lines */
                    proxy.setNoOfUnitsBar(rs.getInt(1));
                }
            }
            DbUtils.close(stmt);

            /* create statement */
            stmt = con.prepareStatement(sqlStatement + sqlFrom + sqlGroupBy);
            /* set values */
            stmt.setString(1, "Y");
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
            stmt.setLong(6, custMin);
            stmt.setLong(7, custMax);
            stmt.setString(8, prodMin);
            stmt.setString(9, prodMax);
            stmt.setString(10, clusterMin);
            stmt.setString(11, clusterMax);
            if (freqID != -1) {
                stmt.setLong(12, freqID);
                stmt.setLong(13, freqID);
            }
            
            String statusStr = "";
            record = 0L;
            int idx = 1;
            /* execute */
            rs = stmt.executeQuery();
            
            // One prepared statement answers, for each line, whether another line already names it
            // as renewal source. Its previous result set is closed before each new run.
            stmtSDL = con.prepareStatement(" select standarddeliveryline_id from standarddeliveryline where "
                    + " renewalstddeliveryline_id = ? ");
            
            while (rs.next()) {
            	idx = 1;
            	
            	/* shift by 53 weeks in a 53-week year, else by 52 weeks */
            	year = ABSUtil.getYearNumber(rs.getDate(1));
            	
            	// Renewal dates move by whole weeks, so weekdays stay the same: 371 days (53 × 7)
            	// when the date's year has 53 weeks, 364 (52 × 7) otherwise. Example: a renewal
            	// start in a 52-week year moves 364 days. Start and end dates are shifted
            	// independently, each by its own year's week count.
            	if(ABSUtil.getWeeksInYear(year) == 53) {
            		newStartDate = ABSUtil.getDatePlusDays(rs.getDate(1), 371);
            	} else {
            		newStartDate = ABSUtil.getDatePlusDays(rs.getDate(1), 364);
            	}
            	
            	yearEnd = ABSUtil.getYearNumber(rs.getDate(20));
            	if(ABSUtil.getWeeksInYear(yearEnd) == 53) {
            		newEndDate = ABSUtil.getDatePlusDays(rs.getDate(20), 371);
            	} else {
            		newEndDate = ABSUtil.getDatePlusDays(rs.getDate(20), 364);
            	}
            	
            	renewalenddate = rs.getDate(20);
            	customerDateInactive = rs.getDate(24);
            	
                long id = rs.getLong(2);
                stmtSDL.setLong(1, id);
                
                statusStr = statusOK;
                
                if(rsSDL != null) {
                	rsSDL.close();
                }
                
                /* a renewal of this line already exists */
                rsSDL = stmtSDL.executeQuery(); 
                
                if(rsSDL.next()) {
                	statusStr = statusAlreadyExists;
                }
                
                // Test runs and lines already renewed only produce log rows; record counts only
                // successful creates.
                if(statusStr.equals(statusOK)) {
	                if (!testRun) {
	                    /* sdl */
	                    sdl = new StandardDeliveryLine();
	                    /* standard delivery and plpd */
	                    sdl.setStandardDelivery(new StandardDelivery(rs.getLong(9)));
	                    sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(10)));
	                    /* other fields */
	                    sdl.setLocation(rs.getString(11));
	                    sdl.setRemarkForPackingInstructions(rs.getString(12));
	                    /* season */
	                    long seasonID = rs.getLong(13);
	                    if (rs.wasNull()) {
	                        sdl.setSeason(null);
	                    } else {
	                        sdl.setSeason(new Season(seasonID));
	                    }
	                    /* other fields */
	                    sdl.setFixedRentQuantity(rs.getInt(14));
	                    /* delivery scheme */
	                    long dsID = rs.getLong(15);
	                    if (rs.wasNull()) {
	                        sdl.setDeliveryScheme(null);
	                    } else {
	                        sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
	                    }
	                    /* other fields */
	                    long plpcID = rs.getLong(16);
	                    sdl.setProductListPerCustomerID(rs.wasNull() ? -1 : plpcID);
	                    sdl.setQtyFreeOfCharge(rs.getInt(17));
	                    sdl.setFreeQtyFrequency(rs.getInt(18));
	                    sdl.setAverageBasedStandard(rs.getString(19).equals("Y"));
	                    /* the amounts per day and their details */
	                    sdl.setAllAmounts(pdDeliverAmount.loadAll(con, id));
	                    // Amounts and details are read from the old line and written under the new
	                    // ID by the after-create step; createOrStore first resets the detail IDs
	                    // to -1.
	                    sdl.setAllAmountsDetails(pdStandardDeliveryAmntDetails.loadAll(con, id));
	                    /* the product list per distribution point */
	                    pdProductListPerDistributionPoint.load(trans, sdl.getProductListPerDistrPoint());
	                    /* the delivery scheme as well */
	                    long customerID = -1;
	                    if (sdl.getDeliveryScheme() != null) {
	                        customerID = findCustomerID(trans, sdl.getStandardDelivery().getID(), false);
	                        pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
	                        sdl.getDeliveryScheme().setAllDays(pdCustomerDeliveryScheme.loadAllDeliveryDays(trans, customerID,
	                                sdl.getDeliveryScheme().getID()));
	                    }
	                    /* load the season and the related lines if the season is set */
	                    if (sdl.getSeason() != null) {
	                        pdSeason.loadInfo(trans, sdl.getSeason());
	                        pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
	                        loadRelatedLines(trans, sdl, customerID);
	                    }
	                    /* load the tds's */
	                    ArrayList tdsList = pdTemporaryDeliveryStop.loadAll(trans, id);
	                    if (tdsList != null && tdsList.size() > 0) {
	                        Iterator it = tdsList.iterator();
	                        while (it.hasNext()) {
	                            TemporaryDeliveryStop ts = (TemporaryDeliveryStop) it.next();
	                            // Copied delivery stops are marked with db flag 'I' before being
	                            // attached to the new line; rent stops are not copied here.
	                            ts.setDbFlag('I');
	                        }
	                        sdl.setTemporaryDeliveryStops(tdsList);
	                    }
	                    /* other fields */
	                    sdl.setDateActive(rs.getDate(1));
	                    // The new line starts on the old renewal start date and ends on the
	                    // earlier of the old renewal end and the customer's end date. Its renewal
	                    // window takes the shifted dates and points back at the old line.
	                    if (ABSUtil.compareSQLDates(renewalenddate, customerDateInactive) > 0) {
	                    	sdl.setDateInactive(customerDateInactive);
	                    } else {
	                    	sdl.setDateInactive(renewalenddate);
	                    }
	                    sdl.setRenewalStartDate(newStartDate);
	                    sdl.setRenewalEndDate(newEndDate);
	                    sdl.setRenewalStandardDeliveryLineID(id);
	                    sdl.setRenewal(rs.getString(21).equals("Y"));
	                    sdl.setTimestamp(new Timestamp(System.currentTimeMillis()));
	                    sdl.setSystemUserID(rs.getLong(22));
	                    /* create */
	                    long newID = -1;
	                    try {
	                        newID = create(trans, sdl);
	                        record++;
	                    } catch (Exception e) {
	                    	// A failed create puts the exception message in the log row in place
	                    	// of the OK status, and the run continues with the next row.
	                    	statusStr = e.getMessage();
	                    }
	                    
	                    // The transition is written only when create succeeded, so newID is never
	                    // -1 here.
	                    if (AppServer.getInstance().hasModule("ROUTEOPTTCS") && newID != -1) {
	                        CPLTransition cplt = new CPLTransition();
	                        cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(id));
	                        cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
	                        cplt.setSystemUserID(trans.getSysUserID());
	                        cplt.setTimestamp(new Timestamp(System.currentTimeMillis()));
	                        pdCPLTransition.create(trans, cplt);
	                    }
	                }
                }
                
                proxy.incrementBar();
                // Log row layout: customer number 15 wide, distribution point number 7, then
                // product, size and finishing-method codes 15 each, old active date and new
                // renewal start 12 each, then the status. The file copy ends with CRLF.
                proxy.setMessage(ABSUtil.rightPad(nf0.format(rs.getLong(4)), 15, ' ') + 
                		ABSUtil.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                		ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
                		ABSUtil.rightPad(rs.getString(7), 15, ' ') +
                		ABSUtil.rightPad(rs.getString(8), 15, ' ') + 
                		ABSUtil.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                		ABSUtil.rightPad(dateFormatLog.format(newStartDate), 12, ' ') + statusStr);
                
                fw.write(ABSUtil.rightPad(nf0.format(rs.getLong(4)), 15, ' ') + 
                		ABSUtil.rightPad(nf0.format(rs.getLong(5)), 7, ' ') +
                		ABSUtil.rightPad(rs.getString(6), 15, ' ') + 
                		ABSUtil.rightPad(rs.getString(7), 15, ' ') +
                		ABSUtil.rightPad(rs.getString(8), 15, ' ') + 
                		ABSUtil.rightPad(dateFormatLog.format(rs.getDate(3)), 12, ' ') +
                		ABSUtil.rightPad(dateFormatLog.format(newStartDate), 12, ' ') + statusStr + "\r\n");
            }
        } catch (SQLException | IOException e) {
            // The file is written inside the loop, so an IOException ends the loop and the
            // remaining rows are not processed.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if(rsSDL != null) {
                	rsSDL.close();
                }
                if(stmtSDL != null) {
                	stmtSDL.close();
                }                
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return record;
    }

	@Override
	public ArrayList getStandardDeliveriesLines(Transaction trans,
			long customerID, long deptID, String prodCode,
			String sizeCode, long distribPointID) throws ServerArchipelException {
		// Lines of a customer's active department and active distribution point for given product
		// and size codes, with no date filter. Each line gets its amounts, its scheme with the
		// customer's delivery days, its season with related lines, and both stop lists, so every
		// row costs several further queries.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID,DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values ("
						+ getParams(6) + ")",
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP from STANDARDDELIVERYAMOUNT, DAY where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID  order by DAY.DAYNUMBER ",
				getSession());
		try {

			sqlStatement = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, \n"
					+ "       SDL.DELIVERYSCHEME_ID, SDL.SEASON_ID, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.PRODUCTLISTPERDISTRIB"
					+ "POINT_ID    \n"
					+ " from  STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD,      \n "
					+ "      DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD,  "
					+ "     \n       PRODUCT P, SIZEDEFINITION SZ    \n"
					+ " where \n"
					+ "       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"
					+ "       DIP.ACTIVE = 'Y' AND  \n "
					+ "      DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND  \n "
					+ "      DEP.ACTIVE = 'Y' AND        \n "
					+ "      DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND \n "
					+ "      SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n "
					+ "      PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND  \n "
					+ "      P.CODE = ? AND SZ.CODE = ? AND       \n "
					+ "      DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ?  AND\n "
					+ "      PLPD.PRODUCT_ID = P.PRODUCT_ID AND\n "
					+ "      PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, prodCode);
			stmt.setString(3, sizeCode);
			stmt.setLong(4, distribPointID);
			stmt.setLong(5, deptID);

			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			int idx = 1;
			StandardDeliveryLine sdl = null;
			while (rs.next()) {
				idx = 1;
				sdl = new StandardDeliveryLine(rs.getLong(idx++));
				sdl.setStandardDelivery(new StandardDelivery(rs.getLong(idx++)));
				long dsID = rs.getLong(idx++);
				if (rs.wasNull())
					sdl.setDeliveryScheme(null);
				else
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
				long seasonID = rs.getLong(idx++);
				if (rs.wasNull())
					sdl.setSeason(null);
				else
					sdl.setSeason(new Season(seasonID));
				sdl.setDateActive(rs.getDate(idx++));
				sdl.setDateInactive(rs.getDate(idx++));
				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(
						rs.getLong(idx++)));

				sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

				if (sdl.getDeliveryScheme() != null) {
					pdDeliveryScheme.loadInfo(trans, sdl.getDeliveryScheme());
					sdl.getDeliveryScheme().setAllDays(
							pdCustomerDeliveryScheme.loadAllDeliveryDays(trans,
									customerID, sdl.getDeliveryScheme().getID()));
				}
				if (sdl.getSeason() != null) {
					pdSeason.loadInfo(trans, sdl.getSeason());
					pdSeasonType.loadInfo(trans, sdl.getSeason().getSeasonType());
					this.loadRelatedLines(trans, sdl, customerID);

				}

				sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(
						trans, sdl.getID()));
				sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl
						.getID()));

				// add the row to the collection
				resultArrayList.add(sdl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;

	}

	@Override
	public void updateStartDateForConfirmMountingOrder(Transaction trans,
			long productListPerDistributionPointID, Date date)
			throws ServerArchipelException {
		// Lines of the entry whose start equals ABSUtil.getABSMaxDate() get the given date as
		// their start, with user and timestamp updated.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE STANDARDDELIVERYLINE \n"
					+ "SET DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
					+ "WHERE PRODUCTLISTPERDISTRIBPOINT_ID = ? AND DATEACTIVE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, ABSUtil.getABSMaxDate());
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close( stmt);
		}
	}

	@Override
	public StandardDelivery getStartDeliveryForConfirmMountingOrder(
			Transaction trans, long workOrderID) throws ServerArchipelException {
		// Finds the standard delivery for a mounting order in up to three steps. First: any
		// standard delivery of lines whose entry appears in the order's rental adjustments. If
		// that one has no plant department, the same query restricted to deliveries with one. If
		// there is still no hit or no plant department: the standard delivery of the work order's
		// linked distribution point. Returns null when all steps fail.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StandardDelivery sd = null;
		try {
			String sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n"
					+ "from STANDARDDELIVERYLINE sdl, standardDelivery sd \n"
					+ "WHERE sdl.PRODUCTLISTPERDISTRIBPOINT_ID in \n"
					+ "        (select distinct r.productlistperdistribpoint_id from rentalqtyadjustment r where r.mountingorder_id = ?) \n"
					+ "      and sdl.standarddelivery_id = sd.standarddelivery_id ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long id = -1;
			stmt.setLong(idx++, workOrderID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				// A NULL plant department is kept as null so the next step can detect it.
				sd = new StandardDelivery(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull())
					sd.setPlantDepartment(new PlantDepartment(id));
				else
					sd.setPlantDepartment(null);
				sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
				sd.setSequenceNumber(rs.getByte(idx++));
			}

			// second try
			if ((sd != null) && (sd.getPlantDepartment() == null)) {
				DbUtils.close(rs, stmt);
				sqlStatement = sqlStatement
						+ " and sd.plantdepartment_id is not null ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					sd = new StandardDelivery(rs.getLong(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull())
						sd.setPlantDepartment(new PlantDepartment(id));
					else
						sd.setPlantDepartment(null);
					sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
					sd.setSequenceNumber(rs.getByte(idx++));
				}
			}
			// third try
			if ((sd == null) || (sd.getPlantDepartment() == null)) {
				DbUtils.close(rs, stmt);
				sqlStatement = "select sd.standarddelivery_id, sd.plantdepartment_id, sd.transportarticle_id, sd.sequencenumber \n"
						+ "from standarddelivery sd \n"
						+ "where sd.distributionpoint_id = (select w.distributionpoint_link_id from workorder w where w.workorder_id = ?) ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setLong(idx++, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					sd = new StandardDelivery(rs.getLong(idx++));
					id = rs.getLong(idx++);
					if (!rs.wasNull())
						sd.setPlantDepartment(new PlantDepartment(id));
					else
						sd.setPlantDepartment(null);
					sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
					sd.setSequenceNumber(rs.getByte(idx++));
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sd;
	}

	/**
	 * This method select all standard delivery lines which are active on the
	 * deliveryDate for the customer
	 */
	@Override
	public ArrayList getStandardDeliveriesLines(Transaction trans,
			long customerID, long deptID,
			long distribPointID, int dayNo, Timestamp deliveryDate)
			throws ServerArchipelException {

		// Lines of a customer's active department and distribution point that are active on
		// deliveryDate (start on or before it, end after it), with amounts summed for day number
		// dayNo. The rows are then filtered in Java by season week, temporary stops and the
		// scheme's delivery weeks.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			
			// The delivery week number drives the season and scheme-week checks below.
			int week = ABSUtil.getWeekNumber(deliveryDate);

			sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
			+ "\t\t\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE, "
			+ "            SZ.SIZEDEFINITION_ID, SZ.CODE, "
			+ "            FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, \n"
			+ "            sum(SDA.AMOUNT)\n"
			+ "\t\t\t from  STANDARDDELIVERYLINE SDL\t\n"
			+ "             left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n"
			+ "             STANDARDDELIVERY SD, \n"
			+ "             standarddeliveryamount sda, \n"
			+ "\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n"
			+ "             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n"
			+ "\t\t\t where \n"
			+ "\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n"
			+ "\t\t\t       DIP.ACTIVE = 'Y' AND  \n"
			+ "\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n"
			+ "\t\t\t       DEP.ACTIVE = 'Y' AND       \n"
			+ "\t\t\t       DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"
			+ "\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n"
			+ "\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND   \t\t\n"
			+ "\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? AND DIP.DEPARTMENT_ID = ? and\n"
			+ "            SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND\n"
			+ "            PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n"
			+ "            PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n"
			+ "            PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n"
			+ "            sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n"
			+ "            sda.day_id = D.DAY_ID AND D.DAYNUMBER = ? \n"
			+ "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n"
			+ "\t\t \t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n"
			+ "\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n"
			+ "\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n" ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, distribPointID);
			stmt.setLong(3, deptID);
			stmt.setDate(4, new Date(deliveryDate.getTime()));
			stmt.setDate(5, new Date(deliveryDate.getTime()));
			stmt.setInt(6, dayNo);
			
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());

			// evaluate if distribution point has a stockcounting on that date
			// at that time
			ArrayList dayCount = pdStockCountScheduleDist
					.getCountingDaysForDistribuionPoint(trans, distribPointID);
			// Counting days are loaded once for the distribution point; isCountDay is true when
			// one of them has number dayNo.
			boolean isCountDay = false;
			if ((dayCount != null) && (dayCount.size() > 0)) {
				Iterator it = dayCount.iterator();
				while (it.hasNext() && (!isCountDay)) {
					Day day = (Day) it.next();
					if (day.getDayNumber() == dayNo)
						isCountDay = true;
				}
			}

			while (rs.next()) {
				boolean sdlValid = false;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
				// The summed day amount from column 15 is carried in the line's change-flags
				// field.
				sdl.setChangeFlags(rs.getInt(15));

				// check if season valid
				long seasonID = rs.getLong(4);
				// A line without a season passes; a seasonal line needs the delivery week in its
				// season.
				if (rs.wasNull()) {
					sdlValid = true;
				} else {
					Season s = new Season(seasonID);
					s.setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, seasonID));
					sdlValid = s.containsWeek(week);
					if (!sdlValid)
						continue;
				}
				// build product object
				ProductListPerCustomer plpc = new ProductListPerCustomer();

				Product p = new Product();
				SizeDefinition sd = new SizeDefinition();
				FinishingMethod fm = new FinishingMethod();

				sdl.setProductListPerCustomer(plpc);
				sdl.getProductListPerCustomer().setProduct(p);
				sdl.getProductListPerCustomer().getProduct().setCode(rs.getString(6));
				sdl.getProductListPerCustomer().setSizeDefinition(sd);
				sdl.getProductListPerCustomer().getSizeDefinition().setCode(
						rs.getString(8));
				sdl.getProductListPerCustomer().setFinishingMethod(fm);
				sdl.getProductListPerCustomer().getFinishingMethod().setCode(
						rs.getString(10));

				// load Temporary Stops for the StandardDeliveryLine
				if (sdlValid) {
					// Year-week, week and date stops are all checked against the delivery date;
					// any one of them drops the line.
					sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(
							trans, sdl.getID()));
					// Check if there is a delivery stop for the sdl
					sdlValid = !sdl.hasYearWeekStop(new Date(deliveryDate.getTime()))
							&& !sdl.hasWeekStop(new Date(deliveryDate.getTime()))
							&& !sdl.hasDateStop(new Date(deliveryDate.getTime()));
					if (!sdlValid)
						continue;

				}
				// load deliveryScheme for StandardDeliveryLine
				long dsID = rs.getLong(11);
				if (!rs.wasNull()) {
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
					sdl.getDeliveryScheme().setCode(rs.getString(12));
					sdl.getDeliveryScheme().setFrequency(rs.getInt(13));
					sdl.getDeliveryScheme().setOffsetWeek(rs.getInt((14)));

					// The scheme's delivery weeks for the delivery year are listed, and the line
					// is kept only if the delivery week is among them. Lines without a scheme skip
					// this test.
					ArrayList al = DeliverySchemeProceduresUtil
							.getDeliveryWeeksForYear(AppServer.getInstance(),
									ABSUtil.getYearNumber(deliveryDate), sdl
											.getDeliveryScheme().getFrequency(), sdl
											.getDeliveryScheme().getOffsetWeek());
					// check if deliverScheme isValid
					Iterator it = al.iterator();
					boolean weekFound = false;
					if (sdlValid) {
						while (it.hasNext() && !weekFound) {
							int deliveryWeek = ((Integer) it.next()).intValue();
							weekFound = (deliveryWeek == week);
						}
						sdlValid = weekFound;
					}
				}
				if (!sdlValid)
					continue;

				// The norm stock amount for distribution point, product, size, finishing method
				// and weekday is carried in the date-active-week field. Location holds "Y" only on
				// a counting day with a non-zero norm amount, and "N" otherwise.
				sdl.setDateActiveWeek(pdProductListPerDistributionPoint
						.getNormStockAmount(trans, rs.getLong(3), rs.getLong(5), rs
								.getLong(7), rs.getLong(9), ABSUtil
								.getABSDayOfWeek(deliveryDate)));
				sdl.setLocation((sdl.getDateActiveWeek() == 0) || !isCountDay ? "N"
						: "Y");
				if (sdlValid)
					resultArrayList.add(sdl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

  @Override
  public ArrayList getSDLinesWithFreeOfChargeInCplPerDate(Transaction trans, long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, java.sql.Date startDate, java.sql.Date endDate, int invoiceFrequencyID) throws ServerArchipelException {
    // Lines active on endDate for the combination that have a positive free-of-charge adjustment;
    // the adjustment join can repeat a line, hence distinct. Column 16 is the literal 0 for the
    // line's free quantity and column 17 the entry's frequency. A second statement, closed in
    // finally, sums one entry's adjustments per date up to a cut-off; the shared reader uses it
    // with startDate and endDate.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select distinct SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, \n"
              + "                           PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,\n"
              + "                           PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, \n"
              + "                           SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE,  \n"
              + "                           SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID,\n"
              + "                           0 ,  PLPDP.FREEQTYFREQUENCY ,\n"
              + "                            (select plpc.invoicefreqrelatedrentprice\n"
              + "                             from productlistpercustomer plpc\n"
              + "                             where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , 0\n"
              + "                    from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS \n"
              + "                         , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP , FREEOFCHARGEADJUSTMENT FC                         \n"
              + "                    where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and  \n"
              + "                          SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and  \n"
              + "                          PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and  \n"
              + "                          PLPDP.PRODUCT_ID = ? and \n"
              + "                          PLPDP.SIZEDEFINITION_ID = ? and \n"
              + "                          PLPDP.FINISHINGMETHOD_ID = ? and \n"
              + "                          SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and  \n"
              + "                          DIP.COSTCENTER_ID = ? and DIP.DISTRIBUTIONPOINT_ID = ? and \n"
              + "                          PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = fc.productlistperdistribpoint_id and\n"
              + "                          fc.quantity > 0 \n"
              + "                    order by PLPDP.FREEQTYFREQUENCY";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, productID);
      stmt.setLong(2, sizeDefID);
      stmt.setLong(3, finishingMethodID);
      stmt.setDate(4, endDate);
      stmt.setDate(5, endDate);
      stmt.setLong(6, costCenterID);
      stmt.setLong(7, distributionPointID);
      rs = stmt.executeQuery();

      String sqlLoadAllFreeOfChargeAdjustmentLine
              = "select  sum(FC.QUANTITY), FC.ADJUSTMENTDATE \n"
              + "from PRODUCTLISTPERDISTRIBPOINT PLPD, FREEOFCHARGEADJUSTMENT FC\n"
              + "     where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = FC.PRODUCTLISTPERDISTRIBPOINT_ID\n"
              + "     and FC.ADJUSTMENTDATE <= ? \n"
              + "     and PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ? \n"
              + "group by plpd.productlistperdistribpoint_id , FC.ADJUSTMENTDATE";

      stmtLoadAllFreeOfChargeAdjustmentLine = con.prepareStatement(sqlLoadAllFreeOfChargeAdjustmentLine);

      return getStandardDeliveryLinesFromRS(trans, rs, null, stmtLoadAllFreeOfChargeAdjustmentLine, startDate, endDate,
              invoiceFrequencyID);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {

      try {
        DbUtils.close(rs);
        if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
          stmtLoadAllFreeOfChargeAdjustmentLine.close();
        }
        DbUtils.close(stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }

    // Reached only after a handled error.
    return null;
  }

  @Override
  public ArrayList getStandardDeliveriesLinesForCancellation(Transaction trans, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPointCode, long maxDistPointCode, String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
    // Lines of active departments and distribution points whose end equals
    // ABSUtil.getABSMaxDate(), with a contract period above 0 and a product group calculation type
    // other than 0. Each range filter applies only when its minimum is set: not null and not a
    // single space for codes, above 0 for numbers. The maximum is then bound as given.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;

    try {
      Language crtLanguage = getSession().getCurrentLanguage();
      long languageID = crtLanguage.getID();
      String crtLanguageID = String.valueOf(languageID);

      sqlStatement
              = "SELECT SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SDL.DATEACTIVE, SDL.PRODUCTLISTPERDISTRIBPOINT_ID,"
              + "SDL.FIXEDRENTQUANTITY, SDL.PRODUCTLISTPERCUSTOMER_ID, PLPD.CONTRACTPERIOD, PLPD.PROLONGATIONPERIOD, PLPD.CANCELADVANCEPERIOD, "
              + "PLPD.DISTRIBUTIONPOINT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, PLPD.FINISHINGMETHOD_ID, DEP.DEPARTMENT_ID, "
              + "DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, P.CODE, SZ.CODE, FM.CODE ,  DEP.DESCRIPTION, DiP.DESCRIPTION, "
              + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", crtLanguageID)
              + " , D.DELIVERYSCHEME_ID, D.CODE "
              + "FROM STANDARDDELIVERYLINE SDL LEFT OUTER JOIN DELIVERYSCHEME D ON SDL.DELIVERYSCHEME_ID = D.DELIVERYSCHEME_ID, "
              + "STANDARDDELIVERY SD, "
              + "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD, "
              + "PRODUCT P, SIZEDEFINITION SZ, FINISHINGMETHOD FM, PRODUCTGROUP PG  "
              + "WHERE "
              + "SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND "
              + "DIP.ACTIVE = 'Y' AND "
              + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND "
              + "DEP.ACTIVE = 'Y' AND  "
              + "DEP.CUSTOMER_ID = ? AND "
              + "SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND "
              + "SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND "
              + "PLPD.CONTRACTPERIOD > 0  AND "
              + "PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID AND "
              + "PG.CALCULATIONTYPE <> 0 AND "
              + "PLPD.PRODUCT_ID = P.PRODUCT_ID AND "
              + "PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND "
              + "PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID  AND "
              + "SDL.DATEINACTIVE = ? ";

      if (minProdCode != null && !" ".equals(minProdCode)) {
        sqlStatement += "AND P.CODE >= ? AND P.CODE <= ? ";
      }

      if (minSizeCode != null && !" ".equals(minSizeCode)) {
        sqlStatement += "AND SZ.CODE >= ? AND SZ.CODE <= ? ";
      }

      if (minDepartmentCode > 0) {
        sqlStatement += "AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
      }

      if (minDistPointCode > 0) {
        sqlStatement += "AND DIP.DISTRIBUTIONPOINTNUMBER >= ? AND DIP.DISTRIBUTIONPOINTNUMBER <= ? ";
      }

      if (minFMCode != null && !" ".equals(minFMCode)) {
        sqlStatement += "AND FM.CODE >= ? AND FM.CODE <= ? ";
      }

      sqlStatement += " ORDER BY DEP.DEPARTMENTNUMBER,DIP.DISTRIBUTIONPOINTNUMBER,P.CODE";

      int i = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(i++, custID);
      stmt.setDate(i++, ABSUtil.getABSMaxDate());

      if (minProdCode != null && !" ".equals(minProdCode)) {
        stmt.setString(i++, minProdCode);
        stmt.setString(i++, maxProdCode);
      }

      if (minSizeCode != null && !" ".equals(minSizeCode)) {
        stmt.setString(i++, minSizeCode);
        stmt.setString(i++, maxSizeCode);
      }

      if (minDepartmentCode > 0) {
        stmt.setLong(i++, minDepartmentCode);
        stmt.setLong(i++, maxDepartmentCode);
      }

      if (minDistPointCode > 0) {
        stmt.setLong(i++, minDistPointCode);
        stmt.setLong(i++, maxDistPointCode);
      }

      if (minFMCode != null && !" ".equals(minFMCode)) {
        stmt.setString(i++, minFMCode);
        stmt.setString(i++, maxFMCode);
      }

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      StandardDeliveryLine sdl = null;

      while (rs.next()) {
        int j = 1;
        sdl = new StandardDeliveryLine(rs.getLong(j++));
        sdl.setStandardDelivery(new StandardDelivery(rs.getLong(j++)));
        sdl.setDateActive(rs.getDate(j++));
        sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(j++)));
        sdl.setFixedRentQuantity(rs.getInt(j++));
        long plpcID = rs.getLong(j++);
        if (!rs.wasNull()) {
          sdl.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
        }
        sdl.getProductListPerDistrPoint().setContractPeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setProlongationPeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setCancelAdvancePeriod(rs.getInt(j++));
        sdl.getProductListPerDistrPoint().setDistributionPoint(new obvatia.bl.customer.DistributionPoint(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setProduct(new obvatia.bl.product.Product(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setSizeDefinition(new obvatia.bl.product.SizeDefinition(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().setFinishingMethod(new obvatia.bl.product.FinishingMethod(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(new obvatia.bl.customer.Department(rs.getLong(j++)));
        sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setNumber(rs.getLong(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDistributionPointNumber(rs.getLong(j++));
        sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getSizeDefinition().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getFinishingMethod().setCode(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().getDepartment().setDescription(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getDistributionPoint().setDescription(rs.getString(j++));
        sdl.getProductListPerDistrPoint().getProduct().addDescription(new obvatia.bl.DescriptionObject('X', crtLanguage, rs.getString(j++)));
        sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
        sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
        // The scheme code is read only when the scheme ID is present; these are the last columns,
        // so no later read shifts.
        long delSchemeID = rs.getLong(j++);
        if (!rs.wasNull()) {
          sdl.setDeliveryScheme(new obvatia.bl.customer.CustomerDeliverySchemePerWeek(delSchemeID));
          sdl.getDeliveryScheme().setCode(rs.getString(j++));
        }
        resultArrayList.add(sdl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

  /**
   * This method gets from the system the standard delivery line that has to
   * provide the delivery/rent scheme for the given mounting order line
   *
   * @param trans the current transaction
   * @param mountingOrderLineID the mounting order line id
   * @return the standard delivery line, with its delivery scheme, that has to
   * provide the delivery/rent scheme
   * @throws ServerArchipelException if any error occurs
   */
  @Override
  public StandardDeliveryLine getDeliverySchemeForMountingOrder(Transaction trans, long mountingOrderLineID) throws ServerArchipelException {
    // Matching rows overwrite each other, so the last row's line and scheme are returned. A NULL
    // scheme ID becomes a scheme with ID 0.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StandardDeliveryLine sdl = null;

    try {
      String sqlStatement
              = "SELECT SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID "
              + "FROM RENTALQTYADJUSTMENT RQA, PRODUCTLISTPERDISTRIBPOINT PLPD, STANDARDDELIVERYLINE SDL, WORKORDERLINE WOL "
              + "WHERE RQA.PRODUCTLISTPERDISTRIBPOINT_ID=PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "PLPD.PRODUCTLISTPERDISTRIBPOINT_ID=SDL.PRODUCTLISTPERDISTRIBPOINT_ID AND "
              + "RQA.MOUNTINGORDER_ID = WOL.WORKORDER_ID AND "
              + "PLPD.PRODUCT_ID = WOL.PRODUCT_LINK_ID AND "
              + "PLPD.SIZEDEFINITION_ID =WOL.SIZEDEFINITION_LINK_ID AND "
              + "PLPD.FINISHINGMETHOD_ID =WOL.FINISHINGMETHOD_ID AND "
              + "WOL.WORKORDERLINE_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, mountingOrderLineID);

      rs = stmt.executeQuery();
      while (rs.next()) {
        long id = rs.getLong(1);
        sdl = new StandardDeliveryLine(id);
        CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
        sdl.setDeliveryScheme(ds);
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return sdl;
  }

  /*
   * Find the SDL's for the given customer, the product, the size, the fmID from the TempDelStop
   * dates overlapping the overlappingTempDelStop date range
   *
   * Return a list of sdls
   */
  @Override
  public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date tempDelStopStartDate, Date tempDelStopEndDate, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException {
    // Lines of the customer's active departments and points for the combination whose active
    // period overlaps the stop period (start on or before the stop end, end on or after the stop
    // start). The IDs in overlappingTempDelStop_ids must be Long values; they form a NOT IN list
    // inside the join condition.
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList resultArrayList = null;
    String sqlStatement = null;
    try {
      sqlStatement
              = " select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID,  \n"
              + "        SDL.DATEACTIVE, SDL.DATEINACTIVE     \n"
              + "         from  STANDARDDELIVERYLINE SDL  ";

      if (overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0) {
        sqlStatement += " left outer join temporarydeliverystop tds on tds.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                + "                                           and tds.temporarydeliverystop_id not in (? ";
        // One placeholder per ID: the first is already in the text, and each further ID appends
        // ",? ", so three IDs give "(? ,? ,? )". The IDs are bound first because the join text
        // comes before the WHERE clause.
        Iterator itVar = overlappingTempDelStop_ids.iterator();
        itVar.next();
        StringBuffer sbSQL = new StringBuffer(sqlStatement);
        while (itVar.hasNext()) {
          itVar.next();
          sbSQL.append(",? ");
        }
        sbSQL.append(" )");
        sqlStatement = sbSQL.toString();
      }

      sqlStatement += "               , STANDARDDELIVERY SD,       \n"
              + "               DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD \n"
              + "         where  \n"
              + "               SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND   \n"
              + "               DIP.ACTIVE = 'Y' AND   \n"
              + "               DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND   \n"
              + "               DEP.ACTIVE = 'Y' AND         \n"
              + "               DEP.CUSTOMER_ID = ? AND SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n"
              + "               SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND  \n"
              + "               PLPD.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID AND         \n"
              + "               PLPD.PRODUCT_ID = ? AND PLPD.SIZEDEFINITION_ID = ? AND PLPD.FINISHINGMETHOD_ID = ? AND\n"
              + "               SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ? \n ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;

      if (overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.size() > 0) {
        long tempDelStopID;
        Iterator itValue = overlappingTempDelStop_ids.iterator();
        while (itValue.hasNext()) {
          tempDelStopID = ((Long) itValue.next()).longValue();
          stmt.setLong(idx, tempDelStopID);
          idx = idx + 1;
        }
      }

      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, productID);
      stmt.setLong(idx++, sizeID);
      stmt.setLong(idx++, fmID);
      stmt.setDate(idx++, tempDelStopEndDate);
      stmt.setDate(idx++, tempDelStopStartDate);

      rs = stmt.executeQuery();
      resultArrayList = new ArrayList(rs.getFetchSize());
      StandardDeliveryLine sdl;

      while (rs.next()) {
        sdl = new StandardDeliveryLine(rs.getLong(1));
        sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
        sdl.setDateActive(rs.getDate(3));
        sdl.setDateInactive(rs.getDate(4));
        resultArrayList.add(sdl);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return resultArrayList;
  }

    /**
	 * Loads the amounts per day for the product list entries of the given
	 * lines, grouped by product list per distribution point ID.
	 */
	private void fillPlpdAmounts(ArrayList sdlPLPD, Connection con,
			ResultSet rs, PreparedStatement stmt, String sqlStatement)
			throws SQLException {
		// Groups the norm stock rows by entry ID into per-entry lists, then gives each recorded
		// line's entry the list for its ID; an entry with no rows gets null. A NULL previous
		// amount becomes 0.
		ArrayList result;
		HashMap hm;
		AmountPerDay amountPerDay;
		int prevAmount;
		Long key;
		DbUtils.close(rs, stmt);
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			hm = new HashMap();
			while (rs.next()) {
				key = Long.valueOf(rs.getLong(1));
				result = (ArrayList) hm.get(key);
				if (result == null) {
					result = new ArrayList();
					hm.put(key, result);
				}
				amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), 0);
				amountPerDay.setDayNumber(rs.getByte(3));
				amountPerDay.setAmount(rs.getInt(4));
				prevAmount = rs.getInt(5);
				if (rs.wasNull()) {
					prevAmount = 0;
				}
				amountPerDay.setPreviousAmount(prevAmount);
				result.add(amountPerDay);
			}
			for (int j = 0; j < sdlPLPD.size(); j++) {
				key = Long.valueOf( (
						(StandardDeliveryLine) sdlPLPD
								.get(j)).getProductListPerDistrPoint()
						.getID());
				((StandardDeliveryLine) sdlPLPD.get(j)).getProductListPerDistrPoint()
						.setAllAmounts( (ArrayList) hm.get(key));
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    
    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     * existsActiveSDLForDepartmentDistributionPoint(obvatia.dal.Transaction, long, long)
     */
    @Override
    public boolean existsActiveSDLForDepartmentDistributionPoint(
            Transaction trans, long departmentID, long distributionPointID)
            throws ServerArchipelException {

        // Exactly one ID is expected to be positive and the other negative. A department counts
        // the lines under all its distribution points; a distribution point counts the lines under
        // it. Only lines ending after today are counted.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
        	if(departmentID > 0 && distributionPointID < 0)
        	sqlStatement = "SELECT COUNT(*) "
                + "FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                + "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID "
                + "AND SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                + "AND DIP.DEPARTMENT_ID = ? "
                + "AND SDL.DATEINACTIVE > ? ";
        	if(departmentID < 0 && distributionPointID > 0)
            	sqlStatement = "SELECT COUNT(*) "
                    + "FROM STANDARDDELIVERYLINE SDL, STANDARDDELIVERY SD "
                    + "WHERE SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID "
                    + "AND SD.DISTRIBUTIONPOINT_ID = ? "
                    + "AND SDL.DATEINACTIVE > ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID > 0 ? departmentID 
            		                           : distributionPointID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));

            rs = stmt.executeQuery();

            rs.next();

            return (rs.getInt(1) > 0 ? true : false);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

	/*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     * inactivateSDLForDepartmentDistributionPoint(obvatia.dal.Transaction, long, long)
     */
    @Override
    public void inactivateSDLForDepartmentDistributionPoint(Transaction trans, 
    		long departmentID, long distributionPointID)
            throws ServerArchipelException {

        // Ends the matching lines that still run after now. DECODE(GREATEST(active, sysdate), ...)
        // yields the later of the two: a line that started yesterday ends now, while one starting
        // next week ends on that start date.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {    

        	if(departmentID > 0 && distributionPointID < 0)
            sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL "
                    + "SET SDL.DATEINACTIVE = "
                    + "DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                    + "WHERE SDL.STANDARDDELIVERY_ID IN "
                    + "  ( SELECT SD.STANDARDDELIVERY_ID "
                    + "FROM  STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP "
                    + " WHERE  SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
                    + "   AND DIP.DEPARTMENT_ID = ?) " + "   AND SDL.DATEINACTIVE > SYSDATE ";
        	if(departmentID < 0 && distributionPointID > 0)
                sqlStatement = "UPDATE STANDARDDELIVERYLINE SDL "
                        + "SET SDL.DATEINACTIVE = "
                        + "DECODE(GREATEST(SDL.DATEACTIVE, SYSDATE), SYSDATE, SYSDATE, SDL.DATEACTIVE) "
                        + "WHERE SDL.STANDARDDELIVERY_ID IN "
                        + "  ( SELECT SD.STANDARDDELIVERY_ID "
                        + "FROM  STANDARDDELIVERY SD "
                        + " WHERE  SD.DISTRIBUTIONPOINT_ID = ?) "
                        + "   AND SDL.DATEINACTIVE > SYSDATE";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, departmentID > 0 ? departmentID 
                                           : distributionPointID);
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * @see obvatia.dal.customer.IPDStandardDeliveryLine#
     *       existsLinesForProductListDistributionPoint
     *       (obvatia.dal.Transaction, long)
     */
    @Override
    public boolean existsLinesForProductListDistributionPoint(
            Transaction trans, long pldpID) throws ServerArchipelException {
        // True when any line uses the entry; a handled SQL error returns false.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            sqlStatement = "select count(*) "
                    + "from STANDARDDELIVERYLINE SDL "
                    + "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, pldpID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) == 0 ? false : true;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle()
                        .getString("No_data_found"));
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#countSDLOnlyNotActive
     * (obvatia.dal.Transaction, long, java.sql.Date, long)
     */
    @Override
    public long countSDLOnlyNotActive(Transaction trans, long stdDeliveryID,
            Date deliveryDate, long plpcID) throws ServerArchipelException {
        // Returns the number of lines for the standard delivery and plan only when none of them is
        // active on deliveryDate; if any is active, the inner count is non-zero and the result is
        // 0. Example: three lines, none covering the date, give 3.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            sqlStatement = "SELECT COUNT(1) FROM STANDARDDELIVERYLINE SDL "
                    + "WHERE  SDL.STANDARDDELIVERY_ID = ? "
                    + " AND SDL.PRODUCTLISTPERCUSTOMER_ID = ? "
                    + " AND  (SELECT COUNT(1) FROM STANDARDDELIVERYLINE SDL_ACTIVE "
                    + "WHERE SDL_ACTIVE.STANDARDDELIVERY_ID = ? "
                    + "AND SDL_ACTIVE.PRODUCTLISTPERCUSTOMER_ID = ? "
                    + " AND SDL_ACTIVE.DATEACTIVE <= ? "
                    + "AND SDL_ACTIVE.DATEINACTIVE >= ? ) = 0 ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, plpcID);
            stmt.setLong(idx++, stdDeliveryID);
            stmt.setLong(idx++, plpcID);

            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getLinesForAddAverageOrders
     * (obvatia.dal.Transaction, java.sql.Date, long)
     */
    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(
            Transaction trans, Date destinationDate, long distributionPointID)
            throws ServerArchipelException {
        // The default 0 keeps plans whose bm4allowsales differs from 1.
        return getLinesForAddAverageOrders(trans, destinationDate,
                distributionPointID, 0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getLinesForAddAverageOrders
     * (obvatia.dal.Transaction, java.sql.Date, long, int)
     */
    @Override
    public ArrayList<StandardDeliveryLine> getLinesForAddAverageOrders(
            Transaction trans, Date destinationDate, long distributionPointID,
            int plpcToBeSkipped) throws ServerArchipelException {
        // Lines of a distribution point active on destinationDate (start on or before it, end
        // after it) that have an amount row for that date's ABS day number and a plan for the same
        // customer, product and finishing method, active on the date, with the same size or the
        // size from getSizeStarID. plpcToBeSkipped 0 keeps plans whose bm4allowsales is not 1; any
        // other value keeps only those equal to 1.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<StandardDeliveryLine> result = new ArrayList<StandardDeliveryLine>();
        String sqlStatement;

        try {
            sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       sdl.deliveryscheme_id,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek,\n" + "       sdl.season_id,\n"
                    + "       plpd.product_id,\n" + "       p.code,\n"
                    + "       pd.description,\n"
                    + "       plpd.sizedefinition_id,\n" + "       sz.code,\n"
                    + "       plpd.finishingmethod_id,\n" + "       f.code\n"
                    + "  from standarddeliveryline sdl\n"
                    + "  left outer join deliveryscheme ds\n"
                    + "    on sdl.deliveryscheme_id = ds.deliveryscheme_id\n"
                    + "  left outer join season s\n"
                    + "    on sdl.season_id = s.season_id,\n"
                    + " productlistperdistribpoint plpd,\n"
                    + " product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?,\n"
                    + " sizedefinition sz,\n"
                    + " finishingmethod f, productlistpercustomer plpc, distributionpoint dp, department d";

            sqlStatement += " where sdl.productlistperdistribpoint_id =\n"
                    + "       plpd.productlistperdistribpoint_id\n"
                    + "   and plpd.distributionpoint_id = ?\n"
                    + "   and sdl.dateactive <= ?\n"
                    + "   and ? < sdl.dateinactive\n"
                    + "   and plpd.product_id = p.product_id\n"
                    + "   and plpd.sizedefinition_id = sz.sizedefinition_id\n"
                    + "   and plpd.finishingmethod_id = f.finishingmethod_id\n"
                    + "   and exists\n" + " (select 1\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = getabsdaynumber(?))";

            sqlStatement += ("   and plpd.product_id = plpc.product_id ")
                    + "   and (plpd.sizedefinition_id = plpc.sizedefinition_id OR plpc.sizedefinition_id = ?) "
                    + "   and plpd.finishingmethod_id = plpc.finishingmethod_id "
                    + "   and plpc.dateactive <= ? "
                    + "   and plpc.dateinactive > ? "
                    + "   and dp.distributionpoint_id = plpd.distributionpoint_id "
                    + "   and dp.department_id = d.department_id "
                    + "   and d.customer_id = plpc.customer_id ";

            if (plpcToBeSkipped == 0) {
                sqlStatement += "   and plpc.bm4allowsales <> ?";
            } else {
                sqlStatement += "   and plpc.bm4allowsales = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Bind order follows the text: language for the product description join, distribution
            // point, the date three times (start, end, day number), the star size ID, the date
            // twice for the plan period, then the allow-sales value 1.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, distributionPointID);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setLong(idx++,  pdSizeDefinition.getSizeStarID(trans));
            stmt.setDate(idx++, destinationDate);
            stmt.setDate(idx++, destinationDate);
            stmt.setInt(idx++, 1);         


            rs = stmt.executeQuery();

            StandardDeliveryLine line = null;
            ProductListPerDistributionPoint plpd = null;
            CustomerDeliverySchemePerWeek delScheme = null;
            Season season = null;

            long ID = -1;

            while (rs.next()) {
                idx = 1;
                line = new StandardDeliveryLine(rs.getLong(idx++));
                line.setTemporaryDeliveryStops(pdTemporaryDeliveryStop
                        .loadAll(trans, line.getID()));
                // Lines with any kind of temporary stop on the date are dropped before their other
                // columns are read.
                if (line.getWeekStop(destinationDate) != null
                        || line.getYearWeekStop(destinationDate) != null
                        || line.getDateStop(destinationDate) != null) {
                    continue;
                }

                ID = rs.getLong(idx++);
                // A scheme that is not active on the date drops the line; without a scheme, the
                // two scheme columns are skipped.
                if (!rs.wasNull()) {
                    delScheme = new CustomerDeliverySchemePerWeek(ID);
                    delScheme.setFrequency(rs.getInt(idx++));
                    delScheme.setOffsetWeek(rs.getInt(idx++));
                    if (!DeliverySchemeProcedures.isDeliverySchemeActive(
                            delScheme, destinationDate)) {
                        continue;
                    }
                    line.setDeliveryScheme(delScheme);
                } else {
                    idx++;
                    idx++;
                }

                ID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    season = new Season(ID);
                    season.setAllWeeks(pdSeason.loadAllSeasonWeeks(trans,
                            season.getID()));
                    if (destinationDate != null
                            && !season.containsWeek(ABSUtil
                                    .getWeekNumber(destinationDate))) {
                        continue;
                    }
                    line.setSeason(season);
                }

                plpd = new ProductListPerDistributionPoint();
                plpd.setProduct(new Product(rs.getLong(idx++)));
                plpd.getProduct().setCode(rs.getString(idx++));
                plpd.getProduct().addDescription(
                        new DescriptionObject('X', getSession()
                                .getCurrentLanguage(), rs.getString(idx++)));
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.getSizeDefinition().setCode(rs.getString(idx++));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
                plpd.getFinishingMethod().setCode(rs.getString(idx++));

                // set the ProductListPerDistributionPoint
                line.setProductListPerDistrPoint(plpd);

                result.add(line);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    private boolean hasTextileControlling() {
        // True when either the textile controlling or the budget management invoicing module is
        // present; a failed lookup is logged and counts as absent.
        boolean hasTextileControlling = false;
        boolean hasBudgetMgmInvoicing = false;

        try {
            hasTextileControlling = AppServer.getInstance().hasModule(
                    "TEXTILECONTROLLING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try {
            hasBudgetMgmInvoicing = AppServer.getInstance().hasModule(
                    "BUDGETMGMTINVOICING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return hasTextileControlling || hasBudgetMgmInvoicing;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * obvatia.dal.customer.IPDStandardDeliveryLine#getDataForPDAExchangeCartAssistant
     * (obvatia.dal.Transaction, long, java.sql.Date)
     */
    @Override
    public StandardDeliveryLine getDataForPDAExchangeCartAssistant(
            Transaction trans, long plpdId, Date deliveryDate)
            throws ServerArchipelException {
        // Loads the line of a plan entry that is active on deliveryDate and has an amount row for
        // its ABS weekday, together with the cart assistant data: standard delivery, plant
        // department, plan custom codes and product packing values. Only the first row is used;
        // returns null when there is none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        StandardDeliveryLine sdl = null;

        try {
            // The plant department falls back from the standard delivery's own, to the packing
            // department defined for the product group at the session's plant, to that plant's
            // default; its code repeats the same chain. Packing sequence prefers the plant's
            // product setting; put-up type prefers the plan's specific value, then the plant
            // setting, then the product.
            sqlStatement = "select sdl.standarddeliveryline_id, "
                    + "       sdl.location, "
                    + "       sda.amount, "
                    + "       sd.standarddelivery_id, "
                    + "       sd.sequencenumber, "
                    + "       sd.transportarticle_id, "
                    + "       sd.cleanreturn, "
                    + "       coalesce(sd.plantdepartment_id, "
                    + "                (select pdd.plantdepartment_id "
                    + "                   from packingdepartmentdefinition pdd "
                    + "                  where pdd.productgroup_id = p.productgroup_id "
                    + "                    and pdd.plant_id = ?), "
                    + "                (select pd.plantdepartment_id "
                    + "                   from plantdepartment pd "
                    + "                  where pd.defaultplantdepartment = 'Y' "
                    + "                    and pd.plant_id = ?)) plantdep, "
                    + "       (select pd.code "
                    + "          from plantdepartment pd "
                    + "         where pd.plantdepartment_id = coalesce(sd.plantdepartment_id, "
                    + "                (select pdd.plantdepartment_id "
                    + "                   from packingdepartmentdefinition pdd "
                    + "                  where pdd.productgroup_id = p.productgroup_id "
                    + "                    and pdd.plant_id = ?), "
                    + "                (select pd.plantdepartment_id "
                    + "                   from plantdepartment pd "
                    + "                  where pd.defaultplantdepartment = 'Y' "
                    + "                    and pd.plant_id = ?))) plantdep_code, "
                    + "       plpc.productlistpercustomer_id, "
                    + "       plpc.codeuniquely, "
                    + "       plpc.customcode, "
                    + "       plpc.customdescription, "
                    + "       plpd.productlistperdistribpoint_id, "
                    + "       plpd.sizedefinition_id, "
                    + "       plpd.finishingmethod_id, "
                    + "       plpd.product_id, "
                    + "       coalesce((select pps.packingsequence "
                    + "                  from plantproductsettings pps "
                    + "                 where pps.plant_id = ? "
                    + "                   and pps.product_id = p.product_id), "
                    + "                p.packingsequence) packingsequence, "
                    + "       p.typeofmerchandise, " + "       p.recordpassivestock, "
                    + "       p.uniquepoolitem, " + "       p.pack, " + "       p.packingamount, "
                    + "       coalesce(plpc.specificputuptype, "
                    + "                (select pps.putuptype "
                    + "                   from plantproductsettings pps "
                    + "                  where pps.plant_id = ? "
                    + "                    and pps.product_id = p.product_id), "

            + "                p.putuptype) putuptype "
                    + "  from standarddelivery           sd, "
                    + "       standarddeliveryline       sdl, "
                    + "       standarddeliveryamount     sda, "
                    + "       productlistpercustomer     plpc, "
                    + "       product                    p, "
                    + "       productlistperdistribpoint plpd "
                    + " where sd.standarddelivery_id = sdl.standarddelivery_id "
                    + "   and sdl.productlistperdistribpoint_id = "
                    + "       plpd.productlistperdistribpoint_id "
                    + "   and sdl.dateactive <= ? " + "   and sdl.dateinactive >= ? "
                    + "   and sda.standarddeliveryline_id = sdl.standarddeliveryline_id "
                    + "   and sda.day_id = ? "
                    + "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id "
                    + "   and plpd.product_id = p.product_id "
                    + "   and plpd.productlistperdistribpoint_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            long plantId = getSession().getCurrentBusinessUnit().getPlant()
                    .getID();
            // Six plant IDs fill the six plant placeholders in text order, before the date pair,
            // the weekday and the entry ID.
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantId);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setInt(idx++, ABSUtil.getABSDayOfWeek(deliveryDate));
            stmt.setLong(idx++, plpdId);

            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                sdl = new StandardDeliveryLine(id);
                sdl.setLocation(rs.getString(idx++));
                sdl.setAllAmounts(new ArrayList<AmountPerDay>());
                sdl.getAllAmounts().add(
                        new AmountPerDay(new Day(ABSUtil
                                .getABSDayOfWeek(deliveryDate)), rs
                                .getInt(idx++)));

                StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
                sd.setSequenceNumber(rs.getByte(idx++));
                sd.setTransportArticle(new TransportArticle(rs.getLong(idx++)));
                sd.setCleanReturn(rs.getString(idx++).equalsIgnoreCase("Y"));

                PlantDepartment pl = new PlantDepartment(rs.getLong(idx++));
                pl.setCode(rs.getString(idx++));
                sd.setPlantDepartment(pl);

                sdl.setStandardDelivery(sd);

                long plpcId = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ProductListPerCustomer plpc = new ProductListPerCustomer(
                            plpcId);
                    plpc.setCodeUniquely(rs.getString(idx++).equalsIgnoreCase(
                            "Y"));
                    plpc.setCustomCode(rs.getString(idx++));
                    plpc.setCustomDescription(rs.getString(idx++));
                    sdl.setProductListPerCustomer(plpc);
                } else {
                    idx += 3;
                }
                ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(
                        rs.getLong(idx++));
                plpd.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                plpd.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));

                Product prod = new Product(rs.getLong(idx++));
                prod.setPackingSequence(rs.getInt(idx++));
                prod.setTypeOfMerchandise(rs.getInt(idx++));
                prod.setRecordPassiveStock(rs.getString(idx++).equalsIgnoreCase(
                        "Y"));
                prod.setUniquePoolItem(rs.getString(idx++).equalsIgnoreCase(
                        "Y"));
                //set prod.pack field
                prod.setPack(rs.getString(idx++).equalsIgnoreCase("Y"));
                //set prod.packingamount field
                prod.setPackingAmount(rs.getShort(idx++));
                //set prod.putuptype field
                prod.setPutUpType(rs.getInt(idx++));                

                plpd.setProduct(prod);

                sdl.setProductListPerDistrPoint(plpd);

            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return sdl;
    }

    
	/**
	 * Counts the lines of the customer's distribution point for the combination, and how many of
	 * them end on or after deliveryDate. Example: two lines that both ended before the date give
	 * (0, 2) and false; no lines at all give (0, 0) and true.
	 */
	@Override
    public boolean checkActiveSDLForPNGeneration(final Transaction trans,
    											 final long customerId,
    											 final long productId,
                                                 final long sizeId,
                                                 final long finishingmId,
                                                 final long distributionpointId,
                                                 final Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    try {
	    	final String sqlStatement = "select nvl(sum(case "
	    								+ "                when sdl.dateinactive >= ? then 1 "
	    								+ "                else 0 "
	    								+ "                end), 0) sdl_active, "
	    								+ "        count(sdl.standarddeliveryline_id) sdl_total "
	    								+ "from standarddeliveryline sdl, "
	    								+ "productlistperdistribpoint plpd, "
	    								+ "distributionpoint dp, "
	    								+ "department d "
	    								+ "where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id "
	    								+ "and plpd.distributionpoint_id = ? "
	    								+ "and plpd.distributionpoint_id = dp.distributionpoint_id "
	    								+ "and dp.department_id = d.department_id "
	    								+ "and d.customer_id = ? "
	    								+ "and plpd.product_id = ? "
	    								+ "and plpd.sizedefinition_id = ? "
	    								+ "and plpd.finishingmethod_id = ? ";
	    	stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setDate(idx++, deliveryDate);
	        stmt.setLong(idx++, distributionpointId);
	        stmt.setLong(idx++, customerId);
	        stmt.setLong(idx++, productId);
	        stmt.setLong(idx++, sizeId);
	        stmt.setLong(idx++, finishingmId);
	        rs = stmt.executeQuery();
	        if(rs.next()){
	        	// true when a line is still active on the date, or when there is no line at all
	        	return rs.getLong(1)>0 || rs.getLong(2) == 0 ;
	        }else{
	        	return false;
	        }
	    }catch (SQLException sqle) {
	            ExceptionHandlerServer.handle(sqle);
	    }finally {
	        DbUtils.close(rs, stmt);
	    }
	    return false;
	}

	@Override
    public boolean existsDeliveryStandardLinesStartDate(final Transaction trans,
            final long customerID, final long routeStopID,
            final long drivingDayID, final Date newActiveDate,
            final Date prevDateActive) throws ServerArchipelException {
        // Checks whether any of the customer's lines at a route stop, under a scheme assigned to
        // that stop for the customer, is touched by moving a start date from prevDateActive to
        // newActiveDate. A route stop without a delivery point admits every distribution point;
        // otherwise the point's delivery point must match.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                final String sqlStatement = "select sdl.standarddeliveryline_id"+
                        "\n  from standarddelivery       sd,"+
                        "\n       standarddeliveryline   sdl,"+
                        "\n       productlistpercustomer plpc,"+
                        "\n       routestop              rs "+
                        "\n where sdl.standarddelivery_id = sd.standarddelivery_id"+
                        "\n   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"+                        
                        "\n   and (nvl(rs.deliverypoint_id, 0) = 0"+
                        "\n        or (select dp.deliverypoint_id"+
                        "\n                from distributionpoint dp"+
                        "\n               where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                        "\n        rs.deliverypoint_id) "+
                        "\n   and rs.routestop_id = ?"+
                        "\n   and plpc.customer_id = ?"+
                        "\n   and sdl.deliveryscheme_id in"+
                        "\n       (select dss.deliveryscheme_id"+
                        "\n          from deliveryschemesperstop dss"+
                        "\n         where dss.routestop_id = rs.routestop_id"+
                        "\n           and dss.customer_id = ?)"+                        
                        "\n   and ( sdl.dateactive = ? "+ 
                        "\n         or (sdl.dateactive <= ? and sdl.dateactive>= ?)"+
                        "\n         and (sdl.dateinactive <=? and sdl.dateinactive>=?)"+
                        "\n       )";
  
                // AND binds tighter than OR, so the date test reads: starts exactly on
                // prevDateActive, or both starts and ends between newActiveDate and
                // prevDateActive. Binding: prev, prev, new for the start, then prev, new for the
                // end.
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                stmt.setLong(idx++, routeStopID);
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, customerID);                
                stmt.setDate(idx++, prevDateActive); 
                stmt.setDate(idx++, prevDateActive);
                stmt.setDate(idx++, newActiveDate);
                
                stmt.setDate(idx++, prevDateActive);
                stmt.setDate(idx++, newActiveDate);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return false;
                } else {
                    return true;
                }
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

	
    @Override
    public void updateAllDeliveryStandardLinesStartDate(final Transaction trans, final long customerID,
            final long routeStopID, final long drivingDayID, final Date newActiveDate, final Date prevDateActive)
            throws ServerArchipelException {
        // Moves a route stop's lines for the customer to a new start date in five steps. Example
        // with prev day 20 and new day 10: a line starting on day 20 now starts on day 10 (never
        // after its own end); a line ending on day 19 now ends on day 9 (never before its own
        // start); a line that then starts and ends on the same day is deleted together with its
        // delivery and rent stops.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update standarddeliveryline sdll"
                    +"\n   set sdll.timestamp     = ?,"
                    +"\n       sdll.systemuser_id = ?,"
                    +"\n       sdll.dateactive    = LEAST(?, sdll.dateinactive)"
                    +"\n where sdll.standarddeliveryline_id in"
                    +"\n       (select sdl.standarddeliveryline_id"
                    +"\n          from standarddelivery       sd,"
                    +"\n               standarddeliveryline   sdl,"
                    +"\n               productlistpercustomer plpc,"
                    +"\n               routestop rs"
                    +"\n         where sdl.standarddelivery_id = sd.standarddelivery_id"
                    +"\n           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"
                    
                    +"\n           and ( nvl(rs.deliverypoint_id,0)=0 "
                    +"\n                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id"
                    +"\n               )"

                    +"\n           and rs.routestop_id = ?"
                    +"\n           and plpc.customer_id = ?"
                    
                    +"\n           and sdl.deliveryscheme_id in"
                    +"\n               (select dss.deliveryscheme_id"
                    +"\n                  from deliveryschemesperstop dss"
                    +"\n                 where dss.routestop_id = rs.routestop_id"
                    +"\n                   and dss.customer_id = ?)"
                    +"\n           and (sdl.dateactive = ?" 
                    +"            or (sdl.dateactive <= ? and sdl.dateactive>= ?)))"; 
                    
            // First update: lines starting on prev, or between new and prev, take LEAST(new, end)
            // as their start.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis())); 
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setDate(idx++, newActiveDate);
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, prevDateActive); 
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
        
            stmt.close();
        	        	
        	sqlStatement = "update standarddeliveryline sdll"
                  +"\n   set sdll.timestamp     = ?,"
                  +"\n       sdll.systemuser_id = ?,"
                  +"\n       sdll.dateinactive    = GREATEST(?, sdll.dateactive)"
                  +"\n where sdll.standarddeliveryline_id in"
                  +"\n       (select sdl.standarddeliveryline_id"
                  +"\n          from standarddelivery       sd ,"
                  +"\n               standarddeliveryline   sdl,"
                  +"\n               productlistpercustomer plpc, "
                  +"\n               routestop rs"
                  +"\n         where sdl.standarddelivery_id = sd.standarddelivery_id"
                  +"\n           and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id"
                  
                  +"\n           and ( nvl(rs.deliverypoint_id,0)=0 "
                  +"\n                 or (select dp.deliverypoint_id from distributionpoint dp where dp.distributionpoint_id = sd.distributionpoint_id) = rs.deliverypoint_id"
                  +"\n               )"
                  
             
                  +"\n           and rs.routestop_id = ?"
                  +"\n           and plpc.customer_id = ?"
                  
                  +"\n           and sdl.deliveryscheme_id in"
                  +"\n               (select dss.deliveryscheme_id"
                  +"\n                  from deliveryschemesperstop dss"
                  +"\n                 where dss.routestop_id = rs.routestop_id"
                  +"\n                   and dss.customer_id = ?)"
                  
                  +"\n           and (sdl.dateinactive = ?"
                  +"           or (sdl.dateinactive <=? and sdl.dateinactive>=?)))";
            
			// Second update: lines ending on the day before prev, or between new and prev, take
			// GREATEST(new - 1, start) as their end.
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;

            stmt.setTimestamp(idx++,new Timestamp(System.currentTimeMillis())); 
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setDate(idx++, ABSUtil.getDatePlusDays(newActiveDate, -1));
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            stmt.setDate(idx++, ABSUtil.getDatePlusDays(prevDateActive,-1)); 
            stmt.setDate(idx++, prevDateActive);
            stmt.setDate(idx++, newActiveDate);
            stmt.executeUpdate();
            
            stmt.close();        	        	

            // The last three statements remove stops, rent stops and then lines in the same scope
            // whose start and end fall on the same calendar day, whether or not the updates above
            // touched them. trunc ignores the time of day. The children go first because the
            // sub-selects find lines through the line rows.
            sqlStatement = "delete from temporarydeliverystop tds"+
                    "\n where tds.standarddeliveryline_id in"+
                    "\n       (select sdl.standarddeliveryline_id"+
                    "\n          from standarddelivery       sd,"+
                    "\n               standarddeliveryline   sdl,"+
                    "\n               productlistpercustomer plpc,"+
                    "\n               routestop              rs"+
                    "\n         where sdl.standarddelivery_id = sd.standarddelivery_id"+
                    "\n           and sdl.productlistpercustomer_id =" +
                    "\n               plpc.productlistpercustomer_id"+
                    "\n           and (nvl(rs.deliverypoint_id, 0) = 0 or"+
                    "\n               (select dp.deliverypoint_id"+
                    "\n                   from distributionpoint dp"+
                    "\n                  where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                    "\n               rs.deliverypoint_id)" +
                    "\n           and rs.routestop_id = ?" +
                    "\n           and plpc.customer_id = ?" +
                    "\n           and sdl.deliveryscheme_id in"+
                    "\n               (select dss.deliveryscheme_id"+
                    "\n                  from deliveryschemesperstop dss"+
                    "\n                 where dss.routestop_id = rs.routestop_id"+
                    "\n                   and dss.customer_id = ?)"+
                    "\n           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";
			
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            stmt.executeUpdate();
            
            sqlStatement = "delete from temporaryrentstop trs"+
                    "\n where trs.standarddeliveryline_id in"+
                    "\n       (select sdl.standarddeliveryline_id"+
                    "\n          from standarddelivery       sd,"+
                    "\n               standarddeliveryline   sdl,"+
                    "\n               productlistpercustomer plpc,"+
                    "\n               routestop              rs"+
                    "\n         where sdl.standarddelivery_id = sd.standarddelivery_id"+
                    "\n           and sdl.productlistpercustomer_id =" +
                    "\n               plpc.productlistpercustomer_id"+
                    "\n           and (nvl(rs.deliverypoint_id, 0) = 0 or"+
                    "\n               (select dp.deliverypoint_id"+
                    "\n                   from distributionpoint dp"+
                    "\n                  where dp.distributionpoint_id = sd.distributionpoint_id) =" +
                    "\n               rs.deliverypoint_id)" +
                    "\n           and rs.routestop_id = ?" +
                    "\n           and plpc.customer_id = ?" +
                    "\n           and sdl.deliveryscheme_id in"+
                    "\n               (select dss.deliveryscheme_id"+
                    "\n                  from deliveryschemesperstop dss"+
                    "\n                 where dss.routestop_id = rs.routestop_id"+
                    "\n                   and dss.customer_id = ?)"+
                    "\n           and trunc(sdl.dateactive) = trunc(sdl.dateinactive))";

			DbUtils.close(stmt); 
			stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, routeStopID);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);
            
            stmt.executeUpdate();

		sqlStatement = "delete from standarddeliveryline sdl2 where \n"
				+ "sdl2.standarddeliveryline_id in (                     \n"
				+ "        select sdl.standarddeliveryline_id\n"
				+ "  from standarddelivery       sd,\n"
				+ "       standarddeliveryline   sdl,\n"
				+ "       productlistpercustomer plpc,\n"
				+ "       routestop              rs\n"
				+ " where sdl.standarddelivery_id = sd.standarddelivery_id\n"
				+ "   and sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n"
				+ "   and (nvl(rs.deliverypoint_id, 0) = 0 or\n"
				+ "       (select dp.deliverypoint_id\n"
				+ "           from distributionpoint dp\n"
				+ "          where dp.distributionpoint_id = sd.distributionpoint_id) =\n"
				+ "       rs.deliverypoint_id)\n"
				+ "   and rs.routestop_id = ?\n"
				+ "   and plpc.customer_id = ?\n"
				+ "   and sdl.deliveryscheme_id in\n"
				+ "       (select dss.deliveryscheme_id\n"
				+ "          from deliveryschemesperstop dss\n"
				+ "         where dss.routestop_id = rs.routestop_id\n"
				+ "           and dss.customer_id = ?)    \n"
				+ "   and trunc(sdl.dateactive) = trunc(sdl.dateinactive)\n"
				+ ")";

		DbUtils.close(stmt);
		stmt = con.prepareStatement(sqlStatement);
		idx = 1;
		stmt.setLong(idx++, routeStopID);
		stmt.setLong(idx++, customerID);
		stmt.setLong(idx++, customerID);

		stmt.executeUpdate();
	    } catch (SQLException e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(stmt);
	    }
	}

    private boolean hasRelatedLoanBilling() {

        // Any failure counts as the module being absent, without logging.
        boolean hasRelatedLoanBilling = false;

        try {
            hasRelatedLoanBilling = AppServer.getInstance().hasModule("RELATEDLOANBILLING");
        } catch (Exception e) {
            hasRelatedLoanBilling = false;
        }
        return hasRelatedLoanBilling;
    }

    
    @Override
    public String getPackingInstructionsForProduct(final Transaction trans,
												   final long distributionPointID,
												   final long productID,
												   final long sizeDefinitionID,
												   final long customerID) 
    	throws ServerArchipelException {
    	// Today must lie between start and end, inclusive. With a positive distribution point only
    	// that point is searched; otherwise all points of the customer's departments. The first
    	// non-empty remark fetched is returned, with no ORDER BY deciding which; returns null when
    	// there is none.
    	Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = new Date(System.currentTimeMillis());
        try {
            try {
                String sqlStatement = "select sdl.remarkforpackinginstructions"
                                    + "\n  from standarddeliveryline sdl, productlistperdistribpoint plpd"
                                    + "\n where sdl.productlistperdistribpoint_id ="
                                    + "\n       plpd.productlistperdistribpoint_id"
                                    + "\n   and plpd.product_id = ?"
                                    + "\n   and plpd.sizedefinition_id = ?"
                                    + "\n   and (? between sdl.dateactive and sdl.dateinactive)";
                
                if (distributionPointID > 0) {
                    sqlStatement += " and plpd.distributionpoint_id =? ";
                }
                else {
                	sqlStatement += " and plpd.distributionpoint_id in"
                                  + "\n       (select dp.distributionpoint_id"
                                  + "\n           from distributionpoint dp"
                                  + "\n          where dp.distributionpoint_id = plpd.distributionpoint_id"
                                  + "\n          and dp.department_id in"
                                  + "\n                (select dep.department_id"
                                  + "\n                   from department dep"
                                  + "\n                  where dep.customer_id = ?)) ";
                };
                
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, productID);
                stmt.setLong(2, sizeDefinitionID);
                stmt.setDate(3, today);
                
                if (distributionPointID > 0) {
                    stmt.setLong(4, distributionPointID);
                }
                else {
                    stmt.setLong(4, customerID);
                };
                
                rs = stmt.executeQuery();
                String instructions = null;
                // first non-empty remark wins
                while (rs.next()) {
                	instructions = rs.getString(1);
                	if (instructions != null && instructions.length() > 0) {
                		return instructions;
                	};
                };
            }
            catch (Exception e) {
            	ExceptionHandlerServer.handle(e);
            }
    	} 
		finally {
			DbUtils.close(rs, stmt);
    	};
    	return null;
    }

;
    
    private String getSqlDelAmount(String selectIn) {
    	// selectIn becomes the body of the IN list: loadAll passes its line sub-select, the public
    	// fillAllAmounts a single "?". Columns: line ID, day ID, day number, amount, previous
    	// amount, then user and timestamp; fillAllAmounts reads up to column 5.
    	return
    		"select STANDARDDELIVERYLINE_ID, STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
    		" STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
    		" from STANDARDDELIVERYAMOUNT , DAY where " +
    		"  STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID AND " +
    		" STANDARDDELIVERYLINE_ID in (" + selectIn + ")"
    	;
    }

;
    
    @Override
    public boolean isSDLOnlyNotActive(final Transaction trans, long stdDeliveryID, 
    										  DeliveryVariations dv, Date deliveryDate) throws ServerArchipelException {
		// Two counts for the standard delivery and the variation's point, product, size and
		// finishing method: branch 1 counts lines active on deliveryDate, branch 2 the rest,
		// sorted so branch 1 comes first. The result is true only when branch 1 is 0 and branch 2
		// is above 0. Example: counts (0, 2) give true; (1, 3) and (0, 0) give false.
		Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    boolean res = false;
	    try {
	    	String sqlStatement = "SELECT 1, COUNT(1) "
	    			+ "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "
	    			+ " WHERE SDL.STANDARDDELIVERY_ID = ? "
	    			+ "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
	    			+ "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "
	    			+ "   AND PLPD.PRODUCT_ID = ? "
	    			+ "   AND PLPD.SIZEDEFINITION_ID = ? "
	    			+ "   AND PLPD.FINISHINGMETHOD_ID = ? "
	    			+ "   AND SDL.DATEACTIVE <= ? "
	    			+ "   AND SDL.DATEINACTIVE >= ? "
	    			+ " UNION ALL SELECT 2, COUNT(1) "
	    			+ "  FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD "
	    			+ " WHERE SDL.STANDARDDELIVERY_ID = ? "
	    			+ "   AND SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID "
	    			+ "   AND PLPD.DISTRIBUTIONPOINT_ID = ? "
	    			+ "   AND PLPD.PRODUCT_ID = ? "
	    			+ "   AND PLPD.SIZEDEFINITION_ID = ? "
	    			+ "   AND PLPD.FINISHINGMETHOD_ID = ? "
	    			+ "   AND NOT(SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE >= ?) "
	    			+ " ORDER BY 1 ASC ";
	    	stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				stmt.setLong(idx++, stdDeliveryID);
				stmt.setLong(idx++, dv.getDistributionPoint().getID());
				stmt.setLong(idx++, dv.getProduct().getID());
				stmt.setLong(idx++, dv.getSizeDefinition().getID());
				stmt.setLong(idx++, dv.getFinishingMethod().getID());
				stmt.setDate(idx++, deliveryDate);
				stmt.setDate(idx++, deliveryDate);
				stmt.setLong(idx++, stdDeliveryID);
				stmt.setLong(idx++, dv.getDistributionPoint().getID());
				stmt.setLong(idx++, dv.getProduct().getID());
				stmt.setLong(idx++, dv.getSizeDefinition().getID());
				stmt.setLong(idx++, dv.getFinishingMethod().getID());
				stmt.setDate(idx++, deliveryDate);
				stmt.setDate(idx++, deliveryDate);
				rs = stmt.executeQuery();
				while(rs.next()){
					if(rs.getInt(1) == 1){
						res = rs.getInt(2) == 0;
					} else if(res){
						res = rs.getInt(2) > 0;
					}
				}
				
	    }catch (SQLException sqle) {
	            ExceptionHandlerServer.handle(sqle);
	      
	    }finally {
	        DbUtils.close(rs, stmt);
	    }
	    return res;
	}

    
	@Override
	public ArrayList getMatchingSDLForDeliverypoint(Transaction trans,
			long deliveryPointID, Date date, long languageID)
			throws ServerArchipelException {
        // Lines active on date at the distribution points of one delivery point, with the product
        // group code and description. The first 17 columns follow the shared reader's order, but
        // this method reads them itself and adds department and product group.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                " select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID,  " +
                " PLPDP.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID,  PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, " +
                " PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY,  SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, " +
                " DS.OFFSETWEEK, DS.CODE,  SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID,  SDL.QTYFREEOFCHARGE, " +
                " SDL.FREEQTYFREQUENCY,  DIP.Department_ID,   PG.PRODUCTGROUP_ID, pg.code,   " +
                getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") +
                "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS " +
                ", PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DEVP,  product p, productgroup pg " +
                "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                " SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and " +
                " PLPDP.product_id = p.product_id and " +
                " p.productgroup_id = pg.productgroup_id and " +
                " PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                
                " SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? and " +
                " DEVP.DELIVERYPOINT_ID = ? and " +
                " devp.deliverypoint_id=dip.deliverypoint_id";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // language of the product group description sub-select
            stmt.setLong(idx++, languageID); 
            
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, deliveryPointID);

            rs = stmt.executeQuery();
            ArrayList result = new ArrayList();
            int index = 1;
            while (rs.next()) {
                index = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
                sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(
                    new CostCenter(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                sdl.setFixedRentQuantity(rs.getInt(index++));
                // A NULL scheme skips the frequency, offset week and code columns.
                long dsID = rs.getLong(index++);
                if (rs.wasNull()) {
                    sdl.setDeliveryScheme(null);
                    index += 3;
                } else {
                    sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
                    sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
                    sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
                    sdl.getDeliveryScheme().setCode(rs.getString(index++));
                }
                sdl.setDateActive(rs.getDate(index++));
                sdl.setDateInactive(rs.getDate(index++));
                long idSeason = rs.getLong(index++);
                if (rs.wasNull()) {
                    sdl.setSeason(null);
                } else {
                    sdl.setSeason(new Season(idSeason));
                    sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(trans, sdl.getSeason().getID()));
                }                
                sdl.setQtyFreeOfCharge(rs.getInt(index++));
                sdl.setFreeQtyFrequency(rs.getInt(index++));
                sdl.getProductListPerDistrPoint().getDistributionPoint().setDepartment(
                    new Department(rs.getLong(index++)));

                
				ProductGroup pg = new ProductGroup(rs.getLong(index++));
				pg.setCode(rs.getString(index++));
				String desc = rs.getString(index++);
				pg.addDescription(new DescriptionObject('X', new Language(languageID), desc));
				sdl.getProductListPerDistrPoint().getProduct().setProductGroup(pg);
                
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(trans, sdl.getID()));
                sdl.setTemporaryRentStops(pdTemporaryRentStop.loadAll(trans, sdl.getID()));
                
                
                result.add(sdl);
            }            
            return result;
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
			return null;
		} finally {
            DbUtils.close(rs, stmt);
        }
    }

	
	
    @Override
    public int getSumOfStandardDelAmountForAutoSoil(Transaction trans, long customerID, 
    		long productID, 
    		long sizeID, 
    		long finishingMethodID, 
    		long dayID
    		) throws ServerArchipelException {
        // Plain sum, without percentage.
        return getSumOfStandardDelAmountForAutoSoil(trans, 
				customerID, 
				productID, 
				sizeID, 
				finishingMethodID, 
				dayID, 
				false, 
				0);
    }

    
    @Override
    public int getSumOfStandardDelAmountForAutoSoil(Transaction trans, long customerID, 
            		long productID, 
            		long sizeID, 
            		long finishingMethodID, 
            		long dayID, 
            		boolean isPercentageOption, 
            		double percentage
            		) throws ServerArchipelException 
    {
        // Sums the day's amounts over the customer's active distribution points for the
        // combination, for lines running at sysdate. With isPercentageOption the percentage is
        // pasted into the SQL as a Java double, so 25 becomes "sum(sda.amount)*25.0 /100", and a
        // sum of 40 then gives 10. No matching rows give NULL, which getInt reads as 0.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
                    "select " 
                    + (isPercentageOption ? "sum(sda.amount)*" + percentage + " /100" :
                    	    "sum(sda.amount)\n") + 
					"  from standarddeliveryamount     sda,\n" + 
					"       standarddeliveryline       sdl,\n" + 
					"       productlistperdistribpoint plpd,\n" + 
					"       distributionpoint          dp,\n" + 
					"       department                 d\n" + 
					" where sda.day_id = ? \n" + 
					"   and sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" + 
					"   and sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" + 
					"   and plpd.product_id = ? \n" + 
					"   and plpd.sizedefinition_id = ? \n" + 
					"   and plpd.finishingmethod_id = ? \n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = d.department_id\n" + 
					"   and dp.active='Y' \n" + 
					"   and d.customer_id = ? \n" + 
					"   and sdl.dateactive <= sysdate \n" + 
					"   and sdl.dateinactive > sysdate ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dayID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);
            stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            int idxr = 1;

            if (!rs.next()) { 
                return 0;// no active standard delivery line for this combination.
            } else {
                return rs.getInt(idxr++);// active standard delivery line that has active deliveryamount.               
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void createNotExistingSDL(Transaction trans, long plpdID, 
            		long productID, 
            		long sizeDefinitionID, 
            		long finishingMethodID
            		) throws ServerArchipelException 
    {
        // Creates one line for a plan entry that has none yet, provided a plan of the same
        // customer matches its product and finishing method (same size or the '*' size) and the
        // entry's distribution point has a standard delivery. The line starts at the entry's
        // earliest rental adjustment or today, ends with the plan, and gets fixed rent 0, empty
        // amounts and the customer's lowest-frequency scheme. Only the first row is used; errors
        // are logged.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = 
					"select plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					" nvl((select  min(r.adjustmentdate) \n" + 
					"from rentalqtyadjustment r\n" + 
					"where r.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id), sysdate), plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id,\n" + 
					"(select cds.deliveryscheme_id\n" + 
					"      from customerdeliveryscheme cds, deliveryscheme d\n" + 
					"      where cds.deliveryscheme_id = d.deliveryscheme_id\n" + 
					"      and cds.customer_id = dep.customer_id\n" + 
					"      and d.frequency =(select min( d1.frequency)\n" + 
					"                        from customerdeliveryscheme cds1, deliveryscheme d1\n" + 
					"                        where cds1.deliveryscheme_id = d1.deliveryscheme_id\n" + 
					"                        and cds1.customer_id = cds.customer_id\n" + 
					"                        )\n" + 
					"                        and rownum = 1) \n" + 
					"  from productlistperdistribpoint plpd\n" + 
					"  left outer join standarddeliveryline sdl\n" + 
					"    on plpd.productlistperdistribpoint_id =  sdl.productlistperdistribpoint_id, \n" + 
					" productlistpercustomer plpc, distributionpoint dp, department dep,\n" + 
					" customer cu, product pr, sizedefinition sz, standarddelivery std\n" + 
					" where sdl.standarddeliveryline_id is null\n" + 
					"   and plpd.product_id = plpc.product_id\n" + 
					"   and (plpd.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = (select sz.sizedefinition_id from sizedefinition sz where sz.code = '*'))\n" + 
					"   and plpd.finishingmethod_id = plpc.finishingmethod_id\n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = dep.department_id\n" + 
					"   and dep.customer_id = cu.customer_id\n" + 
					"   and plpc.customer_id = cu.customer_id\n" + 
					"   and plpc.product_id = pr.product_id\n" + 
					"   and plpd.sizedefinition_id = sz.sizedefinition_id\n" + 
					"   and dp.distributionpoint_id = std.distributionpoint_id\n" + 
					"   and plpd.productlistperdistribpoint_id = ?\n" + 
					"   and pr.product_id = ?\n" + 
					"   and sz.sizedefinition_id = ?\n" + 
					"   and plpd.finishingmethod_id = ?\n" + 
					"   group by plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					"         plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id , dep.customer_id ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, plpdID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // found plpd with no sdl, so create sdl
            	
            	StandardDeliveryLine sdl = new StandardDeliveryLine(-1);
            	sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
            	
            	sdl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(4)));
            	sdl.setProductListPerCustomerID(rs.getLong(4));
            	sdl.setFixedRentQuantity(0);
            	sdl.setDateActive(rs.getDate(3));
            	sdl.setDateInactive(rs.getDate(5));
            	sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(rs.getLong(7)));
            	sdl.setAllAmounts(new ArrayList());
            	sdl.setAllAmountsDetails(new ArrayList());
            	sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdID));
                
                create(trans, sdl);

            }
	        
        }catch (Exception sqle) {
            // add error message to message log
        	ExceptionHandlerServer.addToLog(sqle.getMessage());
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * gets the delivery scheme used by any standarddeliveryline, using the given context:
     * productID, sizeDefinitionID, finishingMethodID AND distributionPointID.
     * The returned deliveryscheme is loaded.
     */
    @Override
    public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(Transaction trans,
        long productID, 
        long sizeDefinitionID, 
        long finishingMethodID, 
        long distributionPointID) throws ServerArchipelException 
     {
            
        // The scheme of the first matching line, with plan and line both active today (start on or
        // before, end after), fully loaded; null when there is none.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryScheme deliveryScheme = null;
        
        try {
            String sqlStatement = "select sdl.deliveryscheme_id\n" + 
            				"  from standarddeliveryline sdl\n" + 
            				"  join productlistpercustomer plpc\n" + 
            				"    on sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
            				"  join product p\n" + 
            				"    on plpc.product_id = p.product_id\n" + 
            				"  join sizedefinition sd\n" + 
            				"    on plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
            				"  join finishingmethod fm\n" + 
            				"    on plpc.finishingmethod_id = fm.finishingmethod_id\n" + 
            				"  join customer c\n" + 
            				"    on plpc.customer_id = c.customer_id\n" + 
            				"  join department d\n" + 
            				"    on d.customer_id = c.customer_id\n" + 
            				"  join distributionpoint dp\n" + 
            				"    on dp.department_id = d.department_id\n" + 
            				" where p.product_id = ?\n" + 
            				"   and sd.sizedefinition_id = ?\n" + 
            				"   and fm.finishingmethod_id = ?\n" + 
            				"   and dp.distributionpoint_id = ?\n" + 
            				"   and plpc.dateactive <= ?\n" + 
            				"   and plpc.dateinactive > ?\n" + 
            				"   and sdl.dateactive <= ?\n" + 
            				"   and sdl.dateinactive > ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeDefinitionID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, distributionPointID);
            Date currentDate = new java.sql.Date(System.currentTimeMillis());
            stmt.setDate(idx++, currentDate);
            
            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            stmt.setDate(idx++, currentDate);
            rs = stmt.executeQuery();

            if (rs.next()) { deliveryScheme = new DeliveryScheme(rs.getLong(1));
                pdDeliveryScheme.load(trans, deliveryScheme);
            }
                    
           }catch (Exception e) {
         	  ExceptionHandlerServer.handle(e);
  		} finally {
              try {
                  DbUtils.close(stmt);
                  if (rs != null) {
                      rs.close();
                  }
              } catch (Exception e) {
            	  ExceptionHandlerServer.handle(e);
              }
          }
          return deliveryScheme;
      }

    @Override
    public long getAllSDLAmountInInterval(Transaction trans, 
            		long distributionPointID, 
                    long productID, 
                    long sizeDefinitionID, 
                    long finishingMethodID, 
                    Date fromDate, 
                    Date toDate) throws ServerArchipelException {
        // For each amount row of the lines overlapping fromDate to toDate, multiplies the quantity
        // by how often its weekday occurs from fromDate to the day before toDate. Example: amount
        // 5 on one weekday over a 14-day interval gives 5 × 2 = 10. The details object only
        // carries the row values here; its ID holds the line ID.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long amount = 0;
        
        try {
            String sqlStatement = 
            		"select SDL.STANDARDDELIVERYLINE_ID, SDA.DAY_ID, SDA.AMOUNT \n" + 
            		"  from STANDARDDELIVERYLINE SDL, STANDARDDELIVERYAMOUNT SDA, PRODUCTLISTPERDISTRIBPOINT PLPDP \n" + 
            		" where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" + 
            		"   and SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID \n" + 
            		"   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" + 
            		"   and PLPDP.PRODUCT_ID = ? \n" + 
            		"   and PLPDP.SIZEDEFINITION_ID = ? \n" + 
            		"   and PLPDP.FINISHINGMETHOD_ID = ? \n" + 
            		"   and SDL.DATEACTIVE <= ? \n" + 
            		"   and SDL.DATEINACTIVE >= ? \n";
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            stmt.setLong(index++, distributionPointID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setDate(index++, toDate);
            stmt.setDate(index++, fromDate);
            
            rs = stmt.executeQuery();
            StandardDeliveryAmntDetails sda = null;
            while (rs.next()) {
                index = 1;
                sda = new StandardDeliveryAmntDetails(rs.getLong(index++));
                sda.setDayID(rs.getLong(index++));
                sda.setQuantity(rs.getInt(index++));
                // quantity per weekday times the number of such weekdays in [fromDate, toDate)
                amount += sda.getQuantity() * ABSUtil.getWeekDayOccurrencesInInterval(fromDate, ABSUtil.getDatePlusDays(toDate, -1), ABSUtil.fromABSToJavaDayOfWeek((int)sda.getDayID())).size();
            }            
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
  		} finally {
          DbUtils.close(rs, stmt);
      }
        return amount;
    }

    
    /**
     * This method only sets standardDeliveryLineID, standardDeliveryID with its distribution point
     * and the temporary delivery stops of each line.
     */
    @Override
    public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(Transaction trans, long plpc_id, Date date) throws ServerArchipelException {
        // Lines of a plan active on date, inclusive at both ends, each with its standard delivery
        // and distribution point IDs. The stop loader overload called here takes no transaction.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<StandardDeliveryLine> sdls = new ArrayList<StandardDeliveryLine>();
            
        try {
            String sqlStatement = 
                    "SELECT sdl.standarddeliveryline_id,\n" + 
                    "       sdl.standarddelivery_id,\n" + 
                    "       (select distributionpoint_id\n" + 
                    "          from standarddelivery sd\n" + 
                    "         where standarddelivery_id = sdl.standarddelivery_id) as DistrPoint\n" + 
                    "  FROM standarddeliveryline sdl\n" + 
                    " WHERE sdl.productlistpercustomer_id = ? \n" + 
                    "   AND SDL.DATEACTIVE <= ? \n" + 
                    "   AND SDL.DATEINACTIVE >= ? \n";
                        
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, plpc_id);
            
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            rs = stmt.executeQuery();
                        
            while (rs.next()) {
                idx = 1;
                StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
                StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
                sd.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
                
                sdl.setStandardDelivery(sd);
                
              //load all temporary delivery stops for specific sdl
                sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID())); 
                
                sdls.add(sdl);
            }
        }catch (SQLException e) {
        	ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
        }
        return sdls;
    }

  public boolean existsPlpcOrCplLocation(Transaction trans, long plpcID, long customerID, long productID, String location,
      boolean checkUnique, Date fromDate, Date toDate) throws ServerArchipelException {
    // Checks, case-insensitively, whether the location is already used by another plan of the
    // customer for a different product, or by a line of such a plan. %1$s in the period template
    // becomes the alias P or S. Both branches bind customer, plan, product and the trimmed
    // location, plus toDate then fromDate with checkUnique: 8 parameters without the period test,
    // 12 with it. Null dates count as open-ended.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String period = checkUnique
        ? " and (%1$s.DATEACTIVE is null or %1$s.DATEACTIVE <= ?) and (%1$s.DATEINACTIVE is null or %1$s.DATEINACTIVE >= ?)" : "";
    try {
      stmt = trans.getConnection().prepareStatement("select count(*) from PRODUCTLISTPERCUSTOMER P"
          + " where P.CUSTOMER_ID = ? and P.PRODUCTLISTPERCUSTOMER_ID <> ? and P.PRODUCT_ID <> ? and upper(P.LOCATION) = upper(?)"
          + String.format(period, "P")
          + " union all select count(*) from STANDARDDELIVERYLINE S, PRODUCTLISTPERCUSTOMER P"
          + " where P.CUSTOMER_ID = ? and P.PRODUCTLISTPERCUSTOMER_ID = S.PRODUCTLISTPERCUSTOMER_ID"
          + " and S.PRODUCTLISTPERCUSTOMER_ID <> ? and P.PRODUCT_ID <> ? and upper(S.LOCATION) = upper(?)"
          + String.format(period, "S"));
      int idx = 1;
      for (int branch = 0; branch < 2; branch++) {
        stmt.setLong(idx++, customerID);
        stmt.setLong(idx++, plpcID);
        stmt.setLong(idx++, productID);
        stmt.setString(idx++, location.trim());
        if (checkUnique) {
          stmt.setDate(idx++, toDate);
          stmt.setDate(idx++, fromDate);
        }
      }
      rs = stmt.executeQuery();
      // union all yields one count per branch; either one above 0 means the location is taken.
      while (rs.next()) {
        if (rs.getInt(1) > 0) {
          return true;
        }
      }
      return false;
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
}
