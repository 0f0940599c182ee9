package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * handles customer prices
 */
public class PricesPDHelper
    extends MethodObject
    implements IPricesPDHelper {

  ABSResourceBundle resPrice = null;

  private IPDContractsPerCustomer pdContractsPerCustomer;

  private ArrayList findGeneralInsurancePrice(Transaction trans,
                                              GeneralPriceList generalPriceList,
                                              CustomerProdSizeFM prodSizeFM,
                                              Date date, Date endDate) throws ServerArchipelException {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    GenericPrice po = null;
    GeneralInsurancePrice gip = null;
    try {
      stmt = selectGeneralInsurancePrice(trans, generalPriceList, prodSizeFM, endDate);

      rs = stmt.executeQuery();

      ArrayList result = new ArrayList();
      boolean found = false;
      // The loop stops once it has added the first row whose start date is before the given date,
      // so the result holds every later-starting price plus the one that was in force on that
      // date; if no row qualifies, all rows are returned.
      while (rs.next() && !found) {
        gip = new GeneralInsurancePrice();
        gip.setGeneralPriceList(generalPriceList);
        gip.setProduct(prodSizeFM.getProduct());
        gip.setSizeDefinition(prodSizeFM.getSizeDefinition());
        gip.setFinishingMethod(prodSizeFM.getFinishingMethod());
        gip.setID(rs.getLong(1));
        gip.setPrice(rs.getDouble(2));
        gip.setStartDate(rs.getDate(3));
        // This overwrites the size and finishing method set from prodSizeFM above with the ids
        // read from the row, so the row values are the ones that end up on the price.
        gip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
        gip.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
        po = gip;
        po.setSystemUserID(rs.getLong(4));
        po.setTimestamp(rs.getTimestamp(5));
        result.add(po);

        // stop after the first price that started before the given date
        if (ABSUtil.compareSQLDates(gip.getStartDate(), date) < 0) {
          found = true;
        }
      }
      return result;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // Any failure is passed to the exception handler and the caller receives null instead of a
      // list, so callers must handle both null and an empty list.
      return null;
    }
    finally {
      DbUtils.close(rs, stmt);
    }

  }

  /**
   * Runs the anniversary price update for one plant: customers whose result row has return code 2
   * get all their price lists raised and the contract's next anniversary date moved forward one
   * year; other customers within the signal window are only listed in the signal log. Each
   * customer is committed on its own, so a failure for one customer does not undo the ones
   * committed before it.
   */
  public void priceUpdateAtAnniversaryDate(Transaction trans, PersistentObject obj) throws ServerArchipelException {
    PlantProcess plantprocess = (PlantProcess) obj;
    Connection conn = null;
    PreparedStatement stmtCust = null;
    PreparedStatement stmtWash = null;
    PreparedStatement stmtRent = null;
    PreparedStatement stmtImageCare = null;
    PreparedStatement stmtRepl = null;
    PreparedStatement stmtSales = null;
    PreparedStatement stmtWeight = null;
    PreparedStatement stmtWearerEmp = null;
    PreparedStatement stmtWearerInv = null;
    PreparedStatement stmtRoute = null;
    PreparedStatement stmtEasyCare = null;
    ResultSet rsCust = null;
    ResultSet rsRoute = null;

    ScheduledProcessLogFile logUpd = null;
    ScheduledProcessLogFile logSign = null;

    long plantID = 0;
    double cpiPerc = 0;
    boolean isWearerInvPrice = false;
    boolean groupByRoute = false;
    int daysInAdvance = 0;
    Date checkDate = null;
    long routeNumber = -1;
    long routeNumberOld = -1;
    long routeNumberOldAutomaticUpdate = -1;
    long routeNumberOldSignalOnly = -1;
    String routeDescription = null;
    String routeNumberStr = null;
    boolean hasImageCare = false;
    boolean hasEasyCare = false;
    int settingLogDestination = -1;
    long absLogProcessJobID = -1;

    try {
      boolean success = true;
      conn = trans.getConnection();
      if (plantprocess.getAbsLogProcessJob() != null) {
        absLogProcessJobID = plantprocess.getAbsLogProcessJob().getID();
      }
      plantID = plantprocess.getPlant().getID();
      cpiPerc = AppServer.getInstance().getFloatSettingValue(plantprocess.getPlant(), "CPI_INCREASEPERCENTAGE").floatValue();
      //round to 6 places after comma
      cpiPerc = ABSUtil.round(cpiPerc, 6);
      isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "WEARERINVENTPRICE");
      //find out for how many more days in advance the job should run
      daysInAdvance = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DAYSINADVANCEANNIVUPD");

      // checkDate is today plus the number of days from the setting DAYSINADVANCEANNIVUPD, e.g. a
      // run on 1 March with 14 days gives 15 March, so anniversaries up to that date are picked up
      // in this run.
      checkDate = ABSUtil.getDatePlusDays(new Date(Calendar.getInstance().getTime().getTime()), daysInAdvance);
      hasImageCare = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "IMAGECARE");
      hasEasyCare = AppServer.getInstance().hasModule(plantprocess.getPlant().getCode(), "EASYCARE");
      groupByRoute = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "GROUPBYROUTEANNIVUPD");

      settingLogDestination = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
      logUpd = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "s", ABSUtil.getTimestampToString(plantprocess.getLastRun()),
                                           absLogProcessJobID, settingLogDestination);
      logUpd.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " " +
                                       checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
      logUpd.addMessageLine("");
      logSign = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "SignalList", ABSUtil.getTimestampToString(plantprocess.getLastRun()),
                                            absLogProcessJobID, settingLogDestination);
      logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_13") + " " +
                                        checkDate + " (" + resPrice.getString("msgUpdPriceAnniversaryDate_today") + " + " + daysInAdvance + " " + resPrice.getString("msgUpdPriceAnniversaryDate_days") + ")");
      logSign.addMessageLine("");
      logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_2"));
      logSign.addMessageLine("");
      // With route grouping the signal-log column header is written under each route heading
      // instead of once at the top.
      if (!groupByRoute) {
        writeHeaderLogSign(logSign);
      }

      ContractsPerCustomer cpc = new ContractsPerCustomer();
      ProductListPerCustomer plpc = new ProductListPerCustomer();
      Product product = new Product();
      SizeDefinition size = new SizeDefinition();
      WeighingCategoryPerCustomer wcpc = new WeighingCategoryPerCustomer();
      WearerEmployment wearerEmp = new WearerEmployment();
      WearerInventory wearerInv = new WearerInventory();

      CustomerWashPrice cwp = new CustomerWashPrice();
      CustomerRentPrice crp = new CustomerRentPrice();
      CustomerReplacementPrice crep = new CustomerReplacementPrice();
      CustomerSalesPrice csp = new CustomerSalesPrice();
      CustomerWeightPrice cwep = new CustomerWeightPrice();
      CustomerImageCarePrice cicp = new CustomerImageCarePrice();
      CustomerEasyCarePrice cecp = new CustomerEasyCarePrice();
      WearerEmpPrice wep = new WearerEmpPrice();
      WearerInvPrice wip = new WearerInvPrice();
      DefaultWearerPrice dwp = new DefaultWearerPrice();

      WearerFunction wearerFunction = new WearerFunction();
      PreparedStatement stmtDefaultWearer = null;

      stmtCust = this.preparePriceUpdateAtAnniversaryDateCustomer(conn, groupByRoute);
      stmtWash = this.preparePriceUpdateAtAnniversaryDateWash(conn);
      stmtRent = this.preparePriceUpdateAtAnniversaryDateRent(conn);
      stmtSales = this.preparePriceUpdateAtAnniversaryDateSales(conn);
      stmtRepl = this.preparePriceUpdateAtAnniversaryDateRepl(conn);
      stmtWeight = this.preparePriceUpdateAtAnniversaryDateWeight(conn);
      stmtWearerEmp = this.preparePriceUpdateAtAnniversaryWearerEmp(conn);
      stmtWearerInv = this.preparePriceUpdateAtAnniversaryWearerInv(conn);
      stmtDefaultWearer = this.preparePriceUpdateAtAnniversaryDateWearerFunction(conn);
      if (groupByRoute) {
        stmtRoute = this.preparePriceUpdateAtAnniversaryDateRoute(conn);
      }
      if (hasImageCare) {
        stmtImageCare = this.preparePriceUpdateAtAnniversaryDateImageCare(conn);
      }
      if (hasEasyCare) {
        stmtEasyCare = this.preparePriceUpdateAtAnniversaryDateEasyCare(conn);
      }
      long customerID;
      int returnCode;
      String customerNumber;
      String customerName;
      long contractID;

      stmtCust.setLong(1, plantID);
      stmtCust.setDate(2, checkDate);
      stmtCust.setDate(3, checkDate);
      stmtCust.setDate(4, checkDate);
      stmtCust.setDate(5, checkDate);
      rsCust = stmtCust.executeQuery();

      int rsCustIdx;
      while (rsCust.next()) {
        rsCustIdx = 1;
        customerID = rsCust.getLong(rsCustIdx++);
        returnCode = rsCust.getInt(rsCustIdx++);
        Date nextDate = rsCust.getDate(rsCustIdx++);
        // New prices start no earlier than today: a next date already in the past is replaced by
        // the current date.
        Date startDateMax = ABSUtil.getMaxDate(new Date(Calendar.getInstance().getTime().getTime()), nextDate);
        int signWeeks = rsCust.getInt(rsCustIdx++);
        // When the contract is CPI based, every percentage below is replaced by the plant-wide CPI
        // percentage and the per-contract column is skipped. The index is still advanced either
        // way, so the column positions stay aligned.
        boolean cpiBased = (rsCust.getString(rsCustIdx++).equals("Y"));
        int decimals = rsCust.getInt(rsCustIdx++);
        double rentPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double washPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double weightPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double replPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double salesPerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        double imageCarePerc = ((cpiBased) ? cpiPerc : rsCust.getDouble(rsCustIdx));
        rsCustIdx++;
        // EasyCare has no column of its own and reuses the ImageCare percentage.
        double easyCarePerc = imageCarePerc;
        customerNumber = String.valueOf(rsCust.getLong(rsCustIdx++));
        customerName = rsCust.getString(rsCustIdx++);
        contractID = rsCust.getLong(rsCustIdx++);
        // invoice type of the contract
        boolean allowWearerTotalPrice = (rsCust.getInt(rsCustIdx) == 3 ||
                                         rsCust.getInt(rsCustIdx) == 5);
        boolean allowDefaultWearerPrice = (rsCust.getInt(rsCustIdx) == 7);
        rsCustIdx++;
        if (groupByRoute) {
          // The route column is read only when the customer query was prepared with grouping,
          // because only then does the query return it.
          routeNumber = rsCust.getLong(rsCustIdx++);
          routeDescription = null;
          if (rsCust.wasNull()) {
            // A null route is mapped to -999, which skips the route description lookup, and the
            // heading is printed with a null route number.
            routeNumber = -999;
            routeNumberStr = null;
          }
          else {
            routeNumberStr = String.valueOf(routeNumber);
          }
          if (routeNumber != -999) {
            // The description is looked up whenever the route differs from the last route written
            // in either log, which is true for almost every row, since the two logs track
            // different customers.
            if (routeNumber != routeNumberOldAutomaticUpdate ||
                routeNumber != routeNumberOldSignalOnly) {
              stmtRoute.setLong(1, routeNumber);
              stmtRoute.setLong(2, plantID);
              rsRoute = stmtRoute.executeQuery();
              // The description is read without checking that a row was found, so a route number
              // missing from the route table makes getString fail and ends the whole run.
              rsRoute.next();
              routeDescription = rsRoute.getString(1);
            }
          }

        }
        // automatic price increase
        if (returnCode == 2) {
          try {
            //write route heading in log
            if (groupByRoute) {
              if (routeNumber != routeNumberOldAutomaticUpdate) {
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLine("");
                logUpd.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + routeNumberStr + " " + routeDescription);
              }
            }
            // The route is recorded even when grouping is off, where it stays -1, so the heading
            // check stays consistent.
            routeNumberOldAutomaticUpdate = routeNumber;
            logUpd.addLinePrice(customerNumber, customerName, "", "");
            //wash
            createPriceUpdateAtAnniversaryDate(trans, stmtWash, cwp, plpc, wcpc, product, size, customerID, washPerc, decimals, startDateMax, logUpd);
            // rent
            createPriceUpdateAtAnniversaryDate(trans, stmtRent, crp, plpc, wcpc, product, size, customerID, rentPerc, decimals, startDateMax, logUpd);
            //sales
            createPriceUpdateAtAnniversaryDate(trans, stmtSales, csp, plpc, wcpc, product, size, customerID, salesPerc, decimals, startDateMax, logUpd);
            // replacement
            createPriceUpdateAtAnniversaryDate(trans, stmtRepl, crep, plpc, wcpc, product, size, customerID, replPerc, decimals, startDateMax, logUpd);
            //weight
            createPriceUpdateAtAnniversaryDate(trans, stmtWeight, cwep, plpc, wcpc, product, size, customerID, weightPerc, decimals, startDateMax, logUpd);
            //DefaultWearerPrice
            if (allowDefaultWearerPrice) {
              createWearerFunctionPriceUpdateAtAnniversaryDate(trans, stmtDefaultWearer, dwp, wearerFunction, customerID, rentPerc, decimals, startDateMax, logUpd);
            }
            //if the configuration has ImageCare, update the pricelist for ImageCare
            if (hasImageCare) {
              createPriceUpdateAtAnniversaryDate(trans, stmtImageCare, cicp, plpc, wcpc, product, size, customerID, imageCarePerc, decimals, startDateMax, logUpd);
            }
            //if the configuration has EasyCare, update the pricelist for EasyCare
            if (hasEasyCare) {
              createPriceUpdateAtAnniversaryDate(trans, stmtEasyCare, cecp, plpc, wcpc, product, size, customerID, easyCarePerc, decimals, startDateMax, logUpd);
            }
            // wearer employments with total price
            if (allowWearerTotalPrice) {
              createWearerEmpPriceUpdateAtAnniversaryDate(trans, stmtWearerEmp, wep, wearerEmp, customerID, rentPerc, decimals, startDateMax, logUpd);
            }
            // wearer employments with inventory price
            else {
              if (isWearerInvPrice) {
                createWearerInvPriceUpdateAtAnniversaryDate(trans, stmtWearerInv, wip, wearerInv, customerID, rentPerc, decimals, startDateMax, logUpd);
              }
            }
            cpc.setID(contractID);
            pdContractsPerCustomer.loadInfo(trans, cpc);
            logUpd.addMessageLinePlusNewLine(resPrice.getString("msgIncreasedNextAnniversaryDate") + " " +
                                             cpc.getNextAnniversaryDate().toString() + " " +
                                             resPrice.getString("msgwithOneYear")
                );

            // The next anniversary is moved forward 12 months from the stored date, not from
            // today, so a contract that is several years behind advances by only one year per run.
            cpc.setNextAnniversaryDate(ABSUtil.getDatePlusMonths(cpc.getNextAnniversaryDate(), 12));

            pdContractsPerCustomer.store(trans, cpc);
          }
          catch (ServerArchipelException ae) {
            // Only the current customer is rolled back, because earlier customers were already
            // committed. The run then carries on with the next customer and is reported as failed
            // at the end.
            trans.rollback();
            logUpd.addMessageLinePlusNewLine(resPrice.getString("msgRollbackForCustomer") + " " + customerNumber + " " + customerName);
            success = false;
            // continue skips the commit at the bottom of the loop, so nothing is committed for the
            // failed customer.
            continue;
          }
        }
        else //  adjustment information as signal
          if (ABSUtil.getDatePlusWeeks(nextDate, -signWeeks).compareTo(checkDate) <= 0 &&
              ABSUtil.getDatePlusWeeks(nextDate, signWeeks).compareTo(checkDate) >= 0) {
            //write route heading in log
            if (groupByRoute) {
              if (routeNumber != routeNumberOldSignalOnly) {
                logSign.addMessageLine("");
                logSign.addMessageLine("");
                logSign.addMessageLine("");
                logSign.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_14") + ": " + routeNumberStr + " " + routeDescription);
                writeHeaderLogSign(logSign);
              }
            }
            routeNumberOldSignalOnly = routeNumber;
            // The signal line always carries every percentage, which with CPI-based contracts are
            // all equal to the CPI percentage.
            writeLineLogSign(logSign, customerNumber, customerName, nextDate, getAverageTurnoverOverLast26Weeks(trans, customerID),
                             cpiBased, rentPerc, washPerc, replPerc, salesPerc, weightPerc);

          }
        routeNumberOld = routeNumber;
        // Committing per customer keeps each completed customer's changes even if a later one
        // fails.
        trans.commit();
      }

      if (!success) {
        // This exception is caught by the outer handler below, which rolls back only uncommitted
        // work; customers already committed stay updated.
        throw new ServerArchipelException("Process Anniversary price update failed.");
      }
    }
    catch (Exception e) {
      trans.rollback();
      ExceptionHandlerServer.handle(e);
    }
    finally {
      // Statements are closed in one try, so an exception while closing one leaves the ones after
      // it open. The default wearer statement is not in this list.
      try {
        if (rsCust != null) {
          rsCust.close();
        }
        if (stmtCust != null) {
          stmtCust.close();
        }
        if (stmtWash != null) {
          stmtWash.close();
        }
        if (stmtRent != null) {
          stmtRent.close();
        }
        if (stmtRepl != null) {
          stmtRepl.close();
        }
        if (stmtSales != null) {
          stmtSales.close();
        }
        if (stmtWeight != null) {
          stmtWeight.close();
        }
        if (stmtWearerEmp != null) {
          stmtWearerEmp.close();
        }
        if (stmtWearerInv != null) {
          stmtWearerInv.close();
        }
        if (rsRoute != null) {
          rsRoute.close();
        }
        if (stmtRoute != null) {
          stmtRoute.close();
        }
        if (stmtImageCare != null) {
          stmtImageCare.close();
        }
        if (stmtEasyCare != null) {
          stmtEasyCare.close();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
      // The logs are closed in their own try so that a failure closing statements still lets the
      // logs be written out.
      try {
        if (logUpd != null) {
          logUpd.end();
        }
        if (logSign != null) {
          logSign.end();
        }
      }
      catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

}
