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

/**
 * <p>Description: Data mediator for obvatia.bl.customer.StandardDeliveryLine </p>
 */

@Repository public final class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine
{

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

  private final NumberFormat nf0;

  /**
   * SimpleDateFormat is not thread-safe, and this repository instance may be shared, so concurrent
   * use of this formatter is not guarded here.
   */
  private final SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");

  public PDStandardDeliveryLine()
  {
      // The insert column list and the update set list must stay in the same order as the values
      // bound for them, and getParams(25) must match the 25 insert columns. The update binds 24
      // set values and then the id in the where clause.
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

       // The computed 'Y'/'N' column sits between renewalstddeliveryline_id and
       // recalculateminstockqty, so any reader of this select must account for the extra position.
       // It is 'Y' when another line names this one as its renewalstddeliveryline_id.
       LOAD = "select standarddeliveryline_id, standarddelivery_id, productlistperdistribpoint_id, location " +
           "\t, remarkforpackinginstructions, season_id, fixedrentquantity, dateactive, dateinactive, deliveryscheme_id " +
           "\t, productlistpercustomer_id, systemuser_id, timestamp " +
           "\t, qtyfreeofcharge, freeqtyfrequency, averagebasedstandard, renewal, renewalstartdate, renewalenddate, renewalstddeliveryline_id " +
           " , (case when exists (select 1 from standarddeliveryline sdl2 where sdl2.renewalstddeliveryline_id = STANDARDDELIVERYLINE.standarddeliveryline_id) then 'Y' else 'N' end) " +
           " , recalculateminstockqty, recalculatestddeliveryqty, minstockqty, maxstockqty " +
           "from STANDARDDELIVERYLINE " +
           "where standarddeliveryline_id = ? ";
        // The lock query differs per database: Oracle takes a row lock with "for update", while
        // the other server path uses the holdlock and rowlock table hints to hold the row until
        // the transaction ends.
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

        // Used to format whole numbers without fractions or grouping separators, so 1234.6 is
        // printed by the locale's rounding as "1235" and not "1,234.6".
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
  }

  // Extra select columns: free-of-charge quantity and invoice frequency, or two zeros when not requested
  private String sqlAditionalInfo(String plpdpID, boolean loadAditional)
  {
      // plpdpID is concatenated into the SQL text rather than bound, so callers must pass a
      // numeric id string; the only bind parameter added is the ADJUSTMENTDATE cut-off. When
      // loadAditional is false the two constant zeros keep the column count and positions the same
      // for the row reader.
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

  @Override
  public ArrayList loadAllForPLPC(Transaction trans, long plpcID)  throws ServerArchipelException {
      // Loads by product list per customer id (line flag true), with no date filter and the extra
      // free-of-charge columns included.
      return loadAll(trans, plpcID, true, null, -1, -1, true, false);
  }

  @Override
  public ArrayList loadAllForPLPC(Transaction trans, long plpcID, java.sql.Date date)  throws ServerArchipelException {
      // Same as the overload above, but the given date bounds the load.
      return loadAll(trans, plpcID, true, date, -1, -1, true, false);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long standardDeliveryID)  throws ServerArchipelException {
      // Here the id is a standard delivery id (line flag false), with no date, language or
      // customer filter.
      return loadAll(trans, standardDeliveryID, false, null);
  }

  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date)  throws ServerArchipelException {
      // Loads the lines of a standard delivery for the given date without the extra columns; -1
      // for language and customer means no filter is passed.
      return loadAll(trans, standardDeliveryID, false, date, -1, -1, false, false);
  }

  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID) throws ServerArchipelException {
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, false);
  }

  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID, boolean loadPLPC) throws ServerArchipelException {
      // loadPLPC is passed through to the full loader; language stays -1 and the extra columns are
      // not loaded.
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, loadPLPC);
  }

  @Override
  public ArrayList loadAllActive(Transaction trans, long standardDeliveryID, java.sql.Date date, long custID, boolean loadPLPC, boolean onlyForProcBU) throws ServerArchipelException {
      // The only overload that forwards onlyForProcBU; fromWeb and endPLPC are fixed to false.
      return loadAll(trans, standardDeliveryID, false, date, -1, custID, false, loadPLPC, false, false, onlyForProcBU);
  }

  /**
   * The line flag decides whether ID is read as a product list per customer id (true) or a
   * standard delivery id (false).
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
      // fromWeb and endPLPC both default to false on this path.
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, false, false);
  }
  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean endPLPC)  throws ServerArchipelException {
      // fromWeb is fixed to false here while endPLPC is passed through.
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, false, endPLPC);
  }

  @Override
  public ArrayList loadAll(Transaction trans, long ID, boolean line, java.sql.Date date, long webUserLanguageID, long custID, boolean loadAditional, boolean loadPLPC, boolean fromWeb, boolean endPLPC)  throws ServerArchipelException {
      // All remaining overloads end here, forwarding a final false to the full loader.
      return loadAll(trans, ID, line, date, webUserLanguageID, custID, loadAditional, loadPLPC, fromWeb, endPLPC, false);
  }


}
