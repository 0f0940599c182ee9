package obvatia.bl.garment;

import obvatia.bl.HelperMgr;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class GarmentDispenserInterface extends MethodObject
{

  private GarmentService garmentService;

  private IPDCustomer pdCustomer;
  private IPDWearerEmployment pdWearerEmployment;

  private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
  private IPDGarmentDispenser pdGarmentDispenser;

  private IPDUniqueItem pdUniqueItem;
  private IPDUniqueItemFlag pdUniqueItemFlag;
  private IPDUniqueItemNonPool pdUniqueItemNonPool;
  private IPDWearer pdWearer;
  private IPDScan pdScan;
  private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDWearerFunction pdWearerFunction;
  private IPDWearerInventory pdWearerInventory;
  private IPDWorkOrder pdWorkOrder;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDDepartment pdDepartment;

  ABSResourceBundle res;
  private Stay stayClean;
  private Stay stayIssue;
  private Stay staySoil;
  private Stay stayOutOfGD;
  private TransactionType transactionTypeClean;
  private TransactionType transactionTypeIssue;
  private TransactionType transactionTypeSoil;
  private TransactionType transactionTypeOutOfGD;

  private ScanProcedures scanProcedures;


  private boolean hasProcessedErrors = false;

  /**
   * Imports one garment-dispenser file, line by line, in fixed-width format. Each successful line
   * is committed on its own, and a failing line is rolled back on its own. importType selects the
   * layout: 0 is clean in, 1 is desk-scan issue, 2 is soiled in, 3 is a KR file. A KR file carries
   * a transaction number per line and can also maintain wearers (400/401) and wearer inventories
   * (600/601). Returns [imported, failed, total], or null when the file cannot be opened or read.
   */
  private ArrayList importGDInformation(Transaction trans, ScheduledProcessLogFile log, String path, Customer customer,
      int importType, boolean isExportSecondary, Stay stay, TransactionType transactionType, boolean hasKuaAdvanced,
      boolean processTransAsOutscan, boolean processTransAsInscan, BusinessUnit custBU, Plant plant,
      boolean noRegularOutscan)
      throws ServerArchipelException
  {
     // type: 0-clean in; 1-desk scan issue to; 2-soiled in; 3-(only) KR
     
     boolean importClean = (importType == 0);
     boolean importIssue = (importType == 1);
     boolean importSoil = (importType == 2);
     boolean importKR = (importType == 3);      

    ArrayList pairSuccessError = null;

    String idCode = null;
    String flagCode = null;
    String dateTime = null;

    Object personalNumber = null;
    Long customerNumber = null;
    java.sql.Timestamp timeStamp = null;

    int crtLine = 0;
    int noOfImportedLines = 0;
    int noOfImportedFlags = 0;
    BufferedReader bufferedReader = null;
    String errorMsg = "";

    String transaction = "";  // transaction description, taken from the resource bundle
    boolean lastLineOK = false;
    try
    {
      bufferedReader = new BufferedReader(new FileReader(path));
      String importLine = null;

      // The company short name is compared without regard to case. For these three companies every
      // fixed-width offset in the non-KR layouts shifts by one position. For example, a clean line
      // grows from 31 to 32 characters, and the id code takes 16 characters instead of 15.
      final boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      final boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      final boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
      int positionsToAdd = (isLTS || isBOH || isVOS) ? 1 : 0;
      int defaultEmblemNameSS = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTEMBLEMNAME");

      hasProcessedErrors = false;
      try
      {
        // crtLine counts every physical line, including headers and the trailer. The totals in the
        // finally block are derived from it.
        while ((importLine = bufferedReader.readLine()) != null)
        {
          crtLine++;

          // The first line is always a header. Non-KR files have a second header line; KR files do
          // not.
          if (crtLine == 1)
          {
            continue;
          }
          if (!importKR && crtLine == 2)
          {
            continue;
          }
          
          // In KR files "999" marks the end of the file. It is counted as read but never imported.
          if (importKR && importLine.trim().equals("999"))
          {
        	lastLineOK = true;
            continue;
          }
        	  
          lastLineOK = false;

          // These are the only transaction numbers accepted in KR files. Non-KR files take their
          // type from importType, and their first three characters are ignored for that purpose.
          ArrayList posibleTrans = new ArrayList();
          posibleTrans.add("001");
          posibleTrans.add("002");
          posibleTrans.add("003");
          posibleTrans.add("004");
          posibleTrans.add("400");
          posibleTrans.add("401");
          posibleTrans.add("600");
          posibleTrans.add("601");

          // A line shorter than three characters throws here. That exception is caught by the
          // outer handler, which aborts the rest of the file.
          String transNr = importLine.substring(0, 3);
          if (importKR && !posibleTrans.contains(importLine.substring(0, 3)))
          {
            writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
            continue;
          }

          // transaction description, taken from the resource bundle
          transaction = transNr;
          // In a non-KR file the import type wins over whatever the first three characters happen
          // to be, so the description matches the file type.
          if (transNr.equals("001") || importClean)
          {
            transaction = res.getString("Clean_in_garment");
          }
          else if (transNr.equals("002") || importIssue)
          {
            transaction = res.getString("Desk_scan_issue_to");
          }
          else if (transNr.equals("003"))
          {
            transaction = res.getString("Out_of_garment");
          }
          else if (transNr.equals("004") || importSoil)
          {
            transaction = res.getString("Soiled_in_garment");
          }
          else if (transNr.equals("400"))
          {
            transaction = res.getString("Import_wearers");
          }
          else if (transNr.equals("401"))
          {
            transaction = res.getString("delete_wearers");
          }
          else if (transNr.equals("600"))
          {
            transaction = res.getString("create_update_wearer_inventories");
          }
          else if (transNr.equals("601"))
          {
            transaction = res.getString("delete_wearer_inventories");
          }

          // Every substring offset used below depends on this check, so any change to the field
          // layout must be matched here. KR lengths: 400 is 161, 001 is 77, 002/003/004 are 101,
          // and 401/600/601 are not length checked. Because 401/600/601 skip the check, their
          // substring calls can throw on short lines; that exception is caught by the outer catch.
          if (((importClean || importSoil) && (importLine.length() != (31 + positionsToAdd)))
              || (importIssue && (importLine.length() != (45 + positionsToAdd)))
              || (importKR && (transNr.equals("400") && (importLine.length() != 161)))
              || (importKR && (transNr.equals("001") && (importLine.length() != 77)))
              || (importKR && !(transNr.equals("001")) && !(transNr.equals("400")) && !(transNr.equals("600"))
              && !(transNr.equals("401")) && !(transNr.equals("601")) && importLine.length() != 101))
          {
            writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
            continue;
          }

          // The dispenser configuration is reloaded for every line, so each line's checks use the
          // current settings.
          CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
          pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
          // Wearer and inventory transactions need both the import-wearer setting and the enhanced
          // setting; otherwise the line is rejected.
          if ((!customerGarmentDispenser.isImportWearerTrans() || !customerGarmentDispenser.isEnhanced())
              && (transNr.equals("400") || transNr.equals("401") || transNr.equals("600") || transNr.equals("601")))
          {
            writeImportError(log, crtLine, importLine, transaction,
                res.getString("msgCustomerNotConfiguredForImportWearer"), true);
            continue;
          }

          try
          {

            if (transNr.equals("400") || transNr.equals("401") || transNr.equals("600") || transNr.equals("601"))
            {
              // wearer and wearer inventory transactions are handled below
            }
            else
            {
              if (importKR)
              {
                if (transNr.equals("001"))
                {
                  errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
                  // -1 marks a customer number that did not parse. The number is compared with the
                  // item's actual customer further down.
                  customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
                  if (customerNumber == -1)
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    continue; // invalid customer number;
                  }

                  idCode = importLine.substring(39, 63).trim();
                  dateTime = importLine.substring(63, 77);
                }
                else
                {
                  errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
                  customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
                  if (customerNumber == -1)
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);

                    continue; // invalid customer number;
                  }

                  errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(27, 39);

                  String line = importLine.substring(27, 39).trim();
                  personalNumber = readPersonalNumber(line, customerGarmentDispenser);
                  // An empty personal number is rejected only when the field held text, which
                  // means the configured wearer-number format did not parse. A blank field is
                  // logged but the line continues.
                  if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser))
                  {
                    if (line != null && !line.isEmpty())
                    {
                      errorMsg = res.getString("msgCustomerSetUseWearer") + " " + importLine.substring(27, 39);
                      writeImportError(log, crtLine, importLine, transaction, errorMsg);
                      continue;
                    }
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                  }

                  idCode = importLine.substring(63, 87).trim();
                  dateTime = importLine.substring(87, 101);
                }
              }
              else
              {
                // Non-KR layout: the id code is 15 characters (16 with the shifted layout).
                // Clean/soil lines are then followed by a 2-character flag and a 14-character
                // timestamp.
                idCode = importLine.substring(0, 15 + positionsToAdd).trim();

                if (importClean || importSoil)
                {
                  flagCode = importLine.substring(15 + positionsToAdd, 17 + positionsToAdd);
                  dateTime = importLine.substring(17 + positionsToAdd, 31 + positionsToAdd);
                }
                else
                {
                  // Issue layout: the wearer number is 14 characters at 17 when shifted, and 15
                  // characters at 15 otherwise. The timestamp follows in both cases.
                  if (isLTS || isBOH || isVOS)
                  {
                    errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(17, 31);
                    personalNumber = readPersonalNumber(importLine.substring(17, 31).trim(), customerGarmentDispenser);
                    dateTime = importLine.substring(31, 45);
                  }
                  else
                  {
                    errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(15, 30);
                    personalNumber = readPersonalNumber(importLine.substring(15, 30).trim(), customerGarmentDispenser);
                    dateTime = importLine.substring(30, 44);
                  }
                  if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser))
                  {
                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    continue; // invalid wearer number;
                  }
                }
              }

              long uniqueItemID = -1;
              // The id code is looked up as a secondary id when exporting secondary, and as a
              // primary id otherwise.
              uniqueItemID = pdUniqueItem.getUniqueItemID(trans, idCode, false, false, !isExportSecondary,
                  isExportSecondary);
              if (uniqueItemID <= 0)
              {
                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " " + res.getString("msgdoesnotexist");
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // scan for a non-existing UniqueItem
              }
              errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
              java.util.Date utilDate = null;
              try
              {
                // KR timestamps are parsed with a different format from the one used by the other
                // files.
                if (importKR)
                {
                  timeStamp = ABSUtil.getTimestampFromString2(dateTime);
                }
                else
                {
                  timeStamp = ABSUtil.getTimestampFromString(dateTime);
                }
                utilDate = new java.util.Date(timeStamp.getTime());
              }
              catch (Exception exx)
              {
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // invalid DateTimeStamp;
              }

              errorMsg = "";
              int poolItem = pdUniqueItem.getPoolItem(trans, uniqueItemID);
              // only items of pool type 2 are processed
              if (poolItem != 2)
              {

                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " ";
                switch (poolItem)
                {
                  case 0:
                    errorMsg += res.getString("msgIsStockItem");
                    break;
                  case 1:
                    errorMsg += res.getString("msgIsPoolItem");
                    break;
                  case 3:
                    errorMsg += res.getString("msgIsORPackItem");
                    break;
                }
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue;
              }

              UniqueItem uniqueItem = null;
              if (!pdUniqueItem.uniqueItemNonPoolExists(trans, uniqueItemID))
              {
                errorMsg = res.getString("msgUniqueitem") + " "
                    + (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " " + idCode
                    + " " + res.getString("msgNonPoolItem");
                writeImportError(log, crtLine, importLine, transaction, errorMsg);

                continue; // scan for a POOL-PACK-OE-ITEM
              }
              uniqueItem = new UniqueItemNonPool(uniqueItemID);

              ArrayList uiFlags = null;
              long flagID;
              // Soil flags are matched first by their export code and then by their plain code. A
              // flag that is already present on the item is not added again.
              if (importSoil) // add flag to unique items
              {
                if (flagCode != null && !flagCode.trim().equals(""))
                {
                  flagID = -1;
                  try
                  {
                    flagID = HelperService.getIDByCode(trans, "FLAG", "EXPORTGDCODE", "FLAG_ID", flagCode);
                  }
                  catch (ExhaustedResultSetException erse)
                  {
                    try
                    {
                      errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
                      flagID = HelperService.getIDByCode(trans, "FLAG", "CODE", "FLAG_ID", flagCode);
                    }
                    catch (ExhaustedResultSetException erse2)
                    {
                      // An unknown flag only logs an error; the line is still imported, just
                      // without the flag.
                      writeImportError(log, crtLine, importLine, transaction, errorMsg);
                    }
                  }
                  if (flagID != -1)
                  {
                    try
                    {
                      HelperService.getIDByCode(trans, "UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID,
                          "FLAG_ID", flagID);
                    }
                    catch (ExhaustedResultSetException erse)
                    {
                      UniqueItemFlag uif = new UniqueItemFlag(flagID);
                      uif.setStartDate(new Date(timeStamp.getTime()));
                      uif.setDbFlag('I');
                      uiFlags = new ArrayList();
                      uiFlags.add(uif);
                      uniqueItem.setAllUniqueItemFlags(uiFlags);
                    }
                  }
                }
              }

              pdUniqueItem.loadInfo(trans, uniqueItem);
              pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);

              if (importKR)
              {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                Customer cust = pdCustomer.getCustomerMinimalInfo(trans, uniqueItem.getCustomer().getID());
                // A KR line must name the customer the item actually belongs to.
                if (cust.getNumber() != customerNumber)
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));

                  continue;
                }
              }

              uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
              pdUniqueItemFixedInfo.load(trans, uniqueItem.getUniqueItemFixedInfo());

              pdUniqueItem.loadSecondaryIDInfo(trans, uniqueItem);

              // --- OUTSCAN UNIQUE FOR KUA ---
              UniqueItem uiOutScan = null;
              boolean hasOutScan = false;
              // The outscan item is prepared before the stay is changed, and the outscan itself is
              // only processed after the wearer checks have passed.
              if (hasKuaAdvanced && processTransAsOutscan && (importIssue || (importKR && transNr.equals("002"))))
              {
                try
                {
                  scanProcedures.getUniqueItemForOutScan(trans, uniqueItem, log);
                  hasOutScan = true;
                }
                catch (ScanException ex)
                {
                  hasOutScan = false;
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgOutScanNotProcessed")
                      + " " + ex.getMessage());
                  continue;
                }
                catch (Exception e)
                {
                  hasOutScan = false;
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  // Rethrowing here skips the per-line catch for any non-ScanException that is not
                  // an IOException or ServerArchipelException, and ends the whole import through
                  // the outer catch.
                  throw e;
                }
              }

              loadBusinessUnit(trans, uniqueItem);
              // --- INSCAN FOR SOILED ---
              UniqueItem uiInScan = null;
              boolean hasInScan = false;
              if (hasKuaAdvanced && processTransAsInscan && (importSoil || (importKR && transNr.equals("004"))))
              {
                try
                {
                  scanProcedures.getUniqueItemForInScan(trans, uniqueItem, log);
                  hasInScan = true;
                }
                catch (ScanException ex)
                {
                  hasInScan = false;
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgInScanNotProcessed") + " "
                      + ex.getMessage());
                  continue;
                }
                catch (Exception e)
                {
                  hasInScan = false;
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }
              }

              // --- LOAD THE WEARER EMPLOYMENT AND WEARER
              UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
              pdUniqueItemNonPool.loadInfo(trans, uniqueItemNonPool);

              if (uniqueItemNonPool.getWearerEmployment() != null)
              {
                try
                {
                  pdWearerEmployment.loadJustInfo(trans, uniqueItemNonPool.getWearerEmployment());
                  pdWearer.loadInfo(trans, uniqueItemNonPool.getWearerEmployment().getWearer());
                }
                catch (Exception e)
                {
                  errorMsg = res.getString("msgLoadWearerEmployment");
                  ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                }
              }
              Scan scan = new Scan();

              long newWearerID = -1;
              long newWearerEmploymentID = -1;
              String msg;

              // Issue lines and KR lines other than 001 must name a wearer. The item's current
              // wearer must either be that wearer, or be a pool dummy that is then reassigned.
              if ((importIssue || importKR) && (!importKR || (importKR && !(transNr.equals("001")))))
              {

                msg = res.getString("msgWearer");
                try
                {
                  if (customerGarmentDispenser.useWearerNumber())
                  {
                    newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID",
                        customer.getID(), "WEARERNUMBER", (Long) personalNumber);
                  }
                  else
                  {
                    msg += " " + res.getString("withAdminNumber");
                    newWearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID",
                        customer.getID(), "CUSTOMEREMPLOYEENUMBER", (String) personalNumber);
                  }
                }
                catch (Exception e)
                {
                  newWearerID = -1;
                  // A wearer that cannot be found is only accepted when the item currently belongs
                  // to a pool dummy wearer.
                  if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    writeImportError(
                        log,
                        crtLine,
                        importLine,
                        transaction,
                        msg + " " + personalNumber + " " + res.getString("msgForCust") + " " + customer.getNumber()
                            + " " + res.getString("msgdoesnotexist"));

                    continue; // try to issue to a nonexisting wearer
                  }
                }

                if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID())
                {
                  if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    writeImportError(
                        log,
                        crtLine,
                        importLine,
                        transaction,
                        res.getString("msgWearer") + " "
                            + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                            + res.getString("msgForCust") + " " + customer.getNumber() + " "
                            + res.getString("msgIsNotPool"));

                    continue; // trying to issue to an item not in the pool
                  }
                  else
                  // issuing to a pool item
                  {
                    // if true issue is done for uniqueitem known in KUA, though wearer does not belong
                    // to the same customer, but is a pool item
                    if (newWearerID == -1)
                    {
                      newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, uniqueItemNonPool
                          .getWearerEmployment().getWearer().getID());
                    }
                    else
                    {
                      newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(trans, newWearerID);
                    }
                    // When the reassignment fails, only a warning is written. The scan keeps the
                    // dummy wearer employment that is set further below.
                    if (newWearerEmploymentID != -1)
                    {
                      uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
                      scan.setWearerEmploymentLink((uniqueItemNonPool.getLastWearerEmploymentLink()));
                    }
                    else
                    {
                      writeImportError(
                          log,
                          crtLine,
                          importLine,
                          transaction,
                          msg + " " + personalNumber + " " + res.getString("msgIsNotUsingGD") + " "
                              + res.getString("msgScanLinkedToPool") + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true);
                    }

                    if (newWearerID == -1)
                    {
                      writeImportError(
                          log,
                          crtLine,
                          importLine,
                          transaction,
                          res.getString("msgWearerPoolForGD") + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
                              + uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(), true);
                    }
                  }
                }
              }

              // process outscan for KUA
              if (hasOutScan)
              {
                try
                {

                  if (!noRegularOutscan)
                  {
                    // The outscan is time-stamped two seconds after the line's own timestamp. This
                    // presumably orders it after the scan created below for the same item, and
                    // avoids clashing with it on the unique constraint of item plus timestamp.
                    scanProcedures.processGDOutScan(trans, uniqueItem, true, uniqueItem.getBusinessUnit(), new Timestamp(
                        timeStamp.getTime() + (2 * 1000)), newWearerEmploymentID);
                  }
                  else if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool())
                  {
                    // Just generate delivery scan, do not make other changes on uniqueitem!
                    scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(trans, uniqueItemNonPool);
                  }

                }
                catch (UniqueConstrainedException uex)
                {
                  errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
                      + res.getString("msgTimestamp") + " " + timeStamp;
                  ExceptionHandlerServer.handle(uex);
                  throw uex;

                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }

              }
              // The previous stay is saved before it is overwritten, so the scan can record the
              // transition between them.
              uniqueItem.setPrevStay(uniqueItem.getStay());
              if (!importKR)
              {
                uniqueItem.setStay(stay);
              }
              else
              {
                if (transNr.equals("001"))
                {
                  uniqueItem.setStay(stayClean);
                  transactionType = transactionTypeClean; // transaction type clean in KUA
                }
                else if (transNr.equals("002"))
                {
                  uniqueItem.setStay(stayIssue);
                  transactionType = transactionTypeIssue; // transaction type desk scan issue

                }
                else if (transNr.equals("003"))
                {
                  uniqueItem.setStay(stayOutOfGD);
                  transactionType = transactionTypeOutOfGD; // transaction type out of GD in KUA
                }
                else if (transNr.equals("004"))
                {
                  uniqueItem.setStay(staySoil);
                  transactionType = transactionTypeSoil; // transaction type soiled in KUA
                }
              }
              uniqueItem.setStayChangeDate(timeStamp);
              uniqueItem.setLastScanDate(timeStamp);

              try
              {
                pdUniqueItem.storeInfo(trans, uniqueItem);
              }
              catch (Exception e)
              {
                errorMsg = e.getMessage();
                ExceptionHandlerServer.handle(e);
                throw e;
              }

              if (uiFlags != null)
              {
                try
                {
                  pdUniqueItemFlag.storeAll(trans, uniqueItemID, uiFlags);
                  noOfImportedFlags++;
                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }
              }

              try
              {
                errorMsg = null;
                // The scan uses the customer's default business unit, not the business unit of the
                // item.
                scan.setBusinessUnit(customer.getDefaultBU()); // add Business unit
                scan.setScanStation(null);
                scan.setScanTimestamp(timeStamp);
                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                scan.setCustomerLink(new CustomerLink(customer.getID()));
                if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
                {
                  scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment()
                      .getDistributionPoint().getID()));
                }
                // update wearerEmployment ID, if necessary
                if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null)
                {
                  scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStatus(uniqueItem.getStatus());
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setIssueDate(null);
                scan.setReasonCode(null);
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
                scan.setWeek(ABSUtil.getWeekNumber(utilDate));
                scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
                if (uniqueItem.getUniqueItemFixedInfo() != null)
                {
                  scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                }
                scan.setTransactionType(transactionType);
                errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
                    + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                // errorMsg is set to "scan exists" only just before create, so a failure in create
                // reports a duplicate scan. A failure in any earlier setter reports the exception
                // message instead, because errorMsg is still null at that point. The exception is
                // swallowed, so the line is still committed without its scan.
                pdScan.create(trans, scan);
              }
              catch (Exception e)
              {
                errorMsg = (errorMsg == null) ? e.getMessage() : errorMsg;
                ExceptionHandlerServer.handle(e);
              }

              if (hasInScan)
              {
                try
                {
                  scanProcedures.processGDInScan(trans, uniqueItem, custBU, timeStamp);
                }
                catch (UniqueConstrainedException uex)
                {
                  errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
                      + res.getString("msgTimestamp") + " " + timeStamp;
                  ExceptionHandlerServer.handle(uex);
                  throw uex;

                }
                catch (Exception e)
                {
                  errorMsg = e.getMessage();
                  ExceptionHandlerServer.handle(e);
                  throw e;
                }

              }
            }

            String name;
            if (transNr.equals("400"))
            {
              // Layout 400: wearer number at 3-15, card at 15-39, name at 39-79, first name at
              // 79-99, customer at 99-111, department at 111-123. Then distribution point at
              // 123-135, start and end dates (yyyyMMdd) at 135-151, dispenser at 151-153, credit
              // at 153-155, function at 155-161.
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              // This uses the customer number from the line, not the customer passed in; a
              // non-numeric value throws and aborts the import.
              customerNumber = Long.valueOf(importLine.substring(99, 111).trim());
              String depNo = importLine.substring(111, 123).trim();

              Customer cu = pdCustomer.getCustomerInfoByNumber(trans, customerNumber);
              Department dep = pdDepartment.getDepartmentByNumberForGD(trans, cu.getID(), depNo);

              long depID = -1;
              DistributionPoint distributionPoint;

              // An unknown department falls back to the customer's first department, with a
              // warning.
              if (dep == null) // get the first customer department
              {
                writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgDepartmentNotFoundForCustomerUsingFirstDep"), true);
                try
                {
                  log.addMessageLinePlusNewLine(res.getString("msgGettingFirstDepartment"), 1);
                  depID = pdDepartment.getFirstDepartmentOfCustomer(trans, cu.getID(), true);
                }
                catch (ExhaustedResultSetException erse)
                {
                  depID = -1;
                  writeImportError(log, crtLine, importLine, transaction,
                      res.getString("msgNoDepartmentFoundForCustomer"));
                  continue;
                }
                if (depID > 0)
                {
                  dep = new Department(depID);
                  pdDepartment.loadInfo(trans, dep);
                }
              }
              if (customerGarmentDispenser.isEnhanced())
              {

                String distributionPointString = importLine.substring(123, 135).trim();
                long distributionPointNumber = ABSUtil.toLong(distributionPointString, -1);
                long distributionPointID = -1;

                // the distribution point is looked up by department, which already belongs to the customer
                if (distributionPointNumber > 0)
                {
                  try
                  {
                    distributionPointID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
                        "DEPARTMENT_ID", dep.getID(), "DISTRIBUTIONPOINTNUMBER", distributionPointNumber, "ACTIVE",
                        "Y");

                  }
                  catch (ExhaustedResultSetException e)
                  {
                    distributionPointID = -1;
                  }
                }
                if (distributionPointID > 0)
                {
                  distributionPoint = new DistributionPoint(distributionPointID);
                  distributionPoint.setDepartment(dep);
                }
                else
                // Use first distribution point of the department
                {
                  String msg = res.getString("msgDistributionPoint") + " " + distributionPointString + " "
                      + res.getString("msdDoesNotExistOrInactive");
                  writeImportError(log, crtLine, importLine, transaction, msg, true);
                  // The fallback takes the first distribution point of the department. An empty
                  // list would throw.
                  distributionPoint = (DistributionPoint) pdDistributionPoint.getAllLinkDistributionPointsForDepartment(
                      customerNumber, dep.getNumber()).get(0);
                  msg = res.getString("msgUsing") + " " + distributionPoint.getDistributionPointNumber() + " "
                      + res.getString("instead_");
                  writeImportError(log, crtLine, importLine, transaction, msg, true);
                }
              }
              else
              {
                distributionPoint = (DistributionPoint) pdDistributionPoint.getAllLinkDistributionPointsForDepartment(
                    customerNumber, dep.getNumber()).get(0);
              }

              String dispenserCode = importLine.substring(151, 153).trim();
              GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCode(trans, cu.getID(), dispenserCode);

              if (gd == null)
              {
                writeImportError(log, crtLine, importLine, transaction, res
                    .getString("msgGarmentDispenserDoNotExist")); // can't find garment dispenser
                continue; // try to import wearer to a nonexisting garment dispenser
              }

              String functionCode = importLine.substring(155, 161).trim();
              long idFunction = pdWearerFunction.getWearerFunctionIDForCode(trans, cu.getID(), functionCode);

              if (idFunction == -1)
              {
                // functionCode not needed, only a warning
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgFunctionDoesNotExists"),
                    true);
              }

              if (customerGarmentDispenser.isImportWearerTrans() && customerGarmentDispenser.isEnhanced())
              {
                long id = -1;
                if (customerGarmentDispenser.useWearerNumber())
                {
                  id = pdWearer.getWearerByNumber(trans, cu.getID(), (Long) personalNumber);
                }
                else
                {
                  try
                  {
                    id = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", cu.getID(),
                        "CUSTOMEREMPLOYEENUMBER", (String) personalNumber);
                  }
                  catch (ExhaustedResultSetException e)
                  {
                    id = -1;
                  }
                }
                Wearer wearer = new Wearer(id);
                if (id != -1)
                {
                  pdWearer.loadInfo(trans, wearer);
                  pdWearer.loadDetails(trans, wearer);
                }

                name = importLine.substring(39, 79).trim();
                wearer.setFullName(name);
                if (wearer.getFullName().equals(""))
                {
                  wearer.setFullName(String.valueOf(personalNumber));
                  writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoWearerFullName"), true);
                }
                // The search name is the last word of the name. A name with trailing whitespace
                // gives an empty last word, so the personal number is used instead, cut to 19
                // characters when it is longer than 20.
                String[] nameSplited = name.split("\\s");
                String searchName = nameSplited[nameSplited.length - 1];
                if (searchName.equals(""))
                {
                  searchName = String.valueOf(personalNumber);
                  if (searchName.length() > 20)
                  {
                    searchName = searchName.substring(0, 19);
                  }
                }
                wearer.setSearchName(searchName.toUpperCase());

                wearer.setCustomer(cu);
                // Setting 1 uses the first word as emblem name, setting 0 leaves the emblem name
                // unset, and any other value uses the full name.
                if (defaultEmblemNameSS == 1)
                {
                  wearer.setEmblemName(nameSplited[0]);
                }
                else if (defaultEmblemNameSS != 0)
                {
                  wearer.setEmblemName(name);
                }
                wearer.setFirstName(importLine.substring(79, 99).trim());

                try
                {
                  Date dateActive = ABSUtil.getDate(importLine.substring(135, 143).trim(), "yyyyMMdd");
                  if (dateActive == null)
                  {
                    wearer.setDateActive(new Date(System.currentTimeMillis()));
                  }
                  else
                  {
                    wearer.setDateActive(dateActive);
                  }
                }
                catch (Exception e)
                {
                  wearer.setDateActive(new Date(System.currentTimeMillis()));
                }

                try
                {
                  Date dateEnd = ABSUtil.getDate(importLine.substring(143, 151).trim(), "yyyyMMdd");
                  if (dateEnd == null)
                  {
                    wearer.setDateInactive(ABSUtil.getABSMaxDate());
                  }
                  else
                  {
                    wearer.setDateInactive(dateEnd);
                    if (id != -1)
                    {
                      wearer.setChangeDateInactive(true);
                      wearer.setRemoveResValueFromUI(true);

                      // An end date of today or earlier releases the wearer's lockers. The row is
                      // skipped if new or in-progress work orders exist.
                      if (ABSUtil.compareSQLDates(wearer.getDateInactive(), new Date(System.currentTimeMillis())) <= 0)
                      {
                        releaseLockers(trans, wearer.getWearerEmployments());

                        ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(trans, wearer.getID());
                        boolean inProgressWO = pdWorkOrder.existsInProgressWorkOrdersForWearer(trans, wearer.getID());
                        if (inProgressWO || (wolist != null && wolist.size() > 0))
                        {
                          writeImportError(log, crtLine, importLine, transaction, res
                              .getString("msgQuitNotPossibleSkipRow"));
                          continue;
                        }
                      }
                      garmentService.updateWearerAndLockerOnTrans(trans, wearer, false, true, false, true, false);
                    }
                  }
                }
                catch (IOException | ServerArchipelException e)
                {
                  wearer.setDateInactive(ABSUtil.getABSMaxDate());
                }

                WearerEmployment wemp = null;

                // create a new Wearer/WearerEmployment when the wearer does not exist yet
                if (id == -1) // not found
                {
                  if (customerGarmentDispenser.useWearerNumber())
                  {
                    wearer.setWearerNumber((Long) personalNumber);
                    wearer.setCustomerEmployeeNumber(null);
                  }
                  else
                  {
                    wearer.setCustomerEmployeeNumber((String) personalNumber);
                    wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(trans, cu.getID(), true));
                  }

                  wearer.setSex('M');
                  wearer.setDummyForPool(false);
                  wearer.setRemark(null);
                  wearer.setFlag(null);
                  wearer.setFlagStartDate(null);
                  wearer.setGarmentsBudgetChangeDate(null);

                  wemp = new WearerEmployment(-1);

                  wearer.setWearerEmployments(new ArrayList(1));
                  wearer.getWearerEmployments().add(wemp);
                }
                // Only the first employment is updated, and it is always given sequence number 1.
                if (wearer.getWearerEmployments() != null && wearer.getWearerEmployments().size() > 0)
                {
                  wemp = (WearerEmployment) wearer.getWearerEmployments().get(0);

                  wemp.setCardNumber(importLine.substring(15, 39).trim());

                  String dispenseCredit = importLine.substring(153, 155).trim();
                  if ("".equals(dispenseCredit))
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("msgDispenseCreditNotEntered"), true);
                  }
                  wemp.setDispenseCredit(ABSUtil.toInt(dispenseCredit, 0));
                  wemp.setDistributionPoint(distributionPoint);
                  if (idFunction != -1)
                  {
                    wemp.setWearerFunction(new WearerFunction(idFunction));
                  }
                  else
                  {
                    wemp.setWearerFunction(null);
                  }
                  wemp.setGarmentDispenser(gd);
                  releaseLockers(trans, wearer.getWearerEmployments());
                  if (id == -1)
                  {
                    wemp.setDbFlag('I');
                  }
                  else
                  {
                    wemp.setDbFlag('U');
                  }
                  wemp.setSequenceNumber((short) 1);
                  wemp.setWearer(wearer);
                }

                if (id == -1)
                {
                  pdWearer.create(trans, wearer);
                }
                else
                {
                  pdWearer.store(trans, wearer);
                }

              }

            }
            else if (transNr.equals("401"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);

              if (!deleteWearerForGD(trans, transaction, personalNumber, customer.getID(),
                  customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine,
                  customerGarmentDispenser.getUseWearerIDField()))
              {
                continue;
              }
            }
            else if (transNr.equals("600"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              String productCode = importLine.substring(15, 27).trim();
              String sizeCode = importLine.substring(27, 39).trim();
              // -999 marks a field that could not be parsed. A missing credit defaults to 0, and a
              // missing personal-fixed flag defaults to 1 (personalized).
              int dispenseCredit = ABSUtil.toInt(importLine.substring(39, 41).trim(), -999);
              if (dispenseCredit == -999)
              {
                writeImportError(log, crtLine, importLine, transaction,
                    res.getString("msgDispenseCreditNotEntered"), true);
                dispenseCredit = 0;
              }
              int personalFixed = ABSUtil.toInt(importLine.substring(43, 44).trim(), -999);
              if (personalFixed == -999)
              {
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgPersonalFixedNotEntered"),
                    true);
                personalFixed = 1;
              }

              long wearerEmploymentID = -1;
              ProductListPerCustomer plpc = null;
              WearerInventory wi = null;
              Wearer wearer = pdWearer.getWearerByNumberGD(trans, customer.getNumber(), personalNumber, customerGarmentDispenser
                  .getUseWearerIDField());
              if (wearer != null)
              {
                wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(trans,
                    wearer.getID());
                if (wearerEmploymentID > -1)
                {
                  plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(trans, customer.getNumber(),
                      productCode, sizeCode);
                  if (plpc != null)
                  {
                    wi = pdWearerInventory.getWearerInventoryForGD(trans, customer.getNumber(), personalNumber,
                        productCode, sizeCode, plpc.getFinishingMethod().getID(), customerGarmentDispenser
                            .getUseWearerIDField());
                    if (wi != null)
                    {
                      pdWearerInventory.updateWearerInventoryForGD(trans, wi.getID(), dispenseCredit,
                          personalFixed == 1 ? "Y" : "N");

                    }
                    else
                    {
                      wi = new WearerInventory();
                      wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
                      wi.setProduct(plpc.getProduct());
                      // A "*" size in the product list means any size, so the concrete size is
                      // taken from the line's size code.
                      if ("*".equals(plpc.getSizeDefinition().getCode()))
                      {
                        wi.setSizeDefinition(new SizeDefinition(HelperMgr.getIdByCode("SIZEDEFINITION", "CODE",
                            "SIZEDEFINITION_ID", sizeCode)));
                      }
                      else
                      {
                        wi.setSizeDefinition(plpc.getSizeDefinition());
                      }
                      wi.setFinishingMethod(plpc.getFinishingMethod());
                      wi.setDateActive(new Date(System.currentTimeMillis()));
                      wi.setDateInActive(wearer.getDateInactive());
                      wi.setMaxInventory(0);
                      wi.setCircInventory(0);
                      wi.setMaxFreeOfCharge(0);
                      wi.setFreeOfChargerQty(0);
                      wi.setDispenseCredit(dispenseCredit);
                      wi.setPersonalizedGarment(personalFixed == 1);
                      pdWearerInventory.create(trans, wi);
                    }

                  }
                  else
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("productListPerCustomerNotFound")
                        + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
                  }
                }
                else
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("wearerEmploymentNotFound"));
                }
              }
              else
              {
                String msgWearer = customerGarmentDispenser.useWearerNumber() ? res.getString("wearerNumber") : res
                    .getString("msgWearer")
                    + " " + res.getString("withAdminNumber");
                writeImportError(log, crtLine, importLine, transaction, msgWearer + " " + personalNumber + " "
                    + res.getString("txtNotFound"));
              }

            }
            else if (transNr.equals("601"))
            {
              personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
              String productCode = importLine.substring(15, 27).trim();
              String sizeCode = importLine.substring(27, 39).trim();

              long wearerEmploymentID = -1;
              ProductListPerCustomer plpc = null;
              WearerInventory wi = null;
              Wearer wearer = pdWearer.getWearerByNumberGD(trans, customer.getNumber(), personalNumber, customerGarmentDispenser
                  .getUseWearerIDField());
              if (wearer != null)
              {
                wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(trans,
                    wearer.getID());
                if (wearerEmploymentID > -1)
                {
                  plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(trans, customer.getNumber(),
                      productCode, sizeCode);
                  if (plpc != null)
                  {
                    wi = pdWearerInventory.getWearerInventoryForGD(trans, customer.getNumber(), personalNumber,
                        productCode, sizeCode, plpc.getFinishingMethod().getID(), customerGarmentDispenser
                            .getUseWearerIDField());
                    if (wi != null)
                    {
                      ArrayList<Long> inventories = new ArrayList<Long>();
                      inventories.add(wi.getID());
                      // Deleting an inventory only ends it as of today; the row itself is kept.
                      pdWearerInventory.updateWearerInventoriesDateInactive(trans, inventories, new Date(System
                          .currentTimeMillis()));
                    }
                    else
                    {
                      writeImportError(log, crtLine, importLine, transaction, res
                          .getString("wearerInventoryNotFound"));
                    }
                  }
                  else
                  {
                    writeImportError(log, crtLine, importLine, transaction, res
                        .getString("productListPerCustomerNotFound")
                        + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
                  }
                }
                else
                {
                  writeImportError(log, crtLine, importLine, transaction, res.getString("wearerEmploymentNotFound"));
                }
              }
              else
              {
                String msgWearer = customerGarmentDispenser.useWearerNumber() ? res.getString("wearerNumber") : res
                    .getString("msgWearer")
                    + " " + res.getString("withAdminNumber");
                writeImportError(log, crtLine, importLine, transaction, msgWearer + " " + personalNumber + " "
                    + res.getString("txtNotFound"));
              }
            }

            // Commit happens per line, so earlier lines persist even if a later line aborts the
            // import.
            trans.commit();
            noOfImportedLines++;
          }
          catch (IOException ioe)
          {
            writeImportError(log, crtLine, importLine, transaction, errorMsg);
            ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            trans.rollback();
          }
          catch (ServerArchipelException ex)
          {
            writeImportError(log, crtLine, importLine, transaction, errorMsg);
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            trans.rollback();
          }
        }
        if (importKR)
        {
          log.addMessageLineOnlyInASCIIfile("\r\n");
          if (lastLineOK)
          {
            errorMsg = res.getString("msgLastLineOK");
          	log.addMessageLinePlusNewLine(errorMsg);
          }
          else
          {
            errorMsg = res.getString("msgLastLineNotOK");
          	log.addMessageLinePlusNewLine(errorMsg);
          }
        }
      }
      catch (Exception e)
      {
        String msg = e.getMessage();
        if (msg != null)
        {
          msg = msg.replaceAll("\r\n", " ");
          msg = msg.replaceAll("\r", " ");
          msg = msg.replaceAll("\n", " ");
        }
        writeImportError(log, crtLine, importLine, transaction, msg);
        ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        trans.rollback();
      }
    }
    catch (FileNotFoundException e)
    {
      errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
      log.addMessageLinePlusNewLine(errorMsg, 3);
      return null;
    }
    catch (ServerArchipelException ex)
    {
      errorMsg = res.getString("msgFailReadImportFile") + " " + path;
      log.addMessageLinePlusNewLine(errorMsg, 3);
      return null;
    }
    catch (Exception exx)
    {
      ExceptionHandlerServer.handleWithLogOnly(exx, "");
      return null;
    }
    finally
    {
      try
      {
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
      }
      catch (IOException ioe)
      {
        ExceptionHandlerServer.handle(ioe);
      }

      // Two lines are deducted as header for every import type. For KR only one header line is
      // skipped, but the last line "999" also never commits, so it is deducted in its place. When
      // that trailer is absent, only the single header is deducted.
      int nrLinesHeader = 2;
      // lastLineOK only holds if the very last line read was "999"; any later line resets it. A
      // "999" followed by more data is therefore treated as a file without a trailer.
      if (importKR && !lastLineOK)
      {
    	  nrLinesHeader = 1;
      }
      // The finally block still builds the counts when the inner catch has swallowed an exception.
      // It does not override the null returned from the outer catches, because the return there
      // has already been evaluated and the value of pairSuccessError is not used.
      pairSuccessError = new ArrayList();
      pairSuccessError.add(Integer.valueOf(noOfImportedLines));
      // The failure count is derived, not tallied: every counted non-header line that did not
      // commit counts as failed. For example, 12 lines read with 2 header lines and 7 commits
      // gives 7 succeeded, 3 failed and 10 processed. The list order is always success, failure,
      // total.
      pairSuccessError.add(Integer.valueOf((crtLine - nrLinesHeader) - noOfImportedLines));
      pairSuccessError.add(Integer.valueOf(crtLine - nrLinesHeader));
    }

    return pairSuccessError;
  }
}
