package obvatia.bl.scan;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains the actions performed at the Scan process.
 */

public class ScanProcedures extends ScanProcesses {

  private void printAssignedItems(final ArrayList assignedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (assignedItems != null) {
      msg = "    " + res.getString("msgNotRaggedAssigned");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = assignedItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printNotDeliveredItems(final ArrayList notDeliveredItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (notDeliveredItems != null) {
      msg = "    " + res.getString("msgNotRaggedNotDelivered");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgScanDate"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = notDeliveredItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getLastScanDate());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printInvalidStayItems(final ArrayList invalidStayItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing, final boolean nonPool) {
    String msg = "";
    if (invalidStayItems != null) {
      msg = "    " + res.getString("msgNotRaggedInvalidStay");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    ";
      if (nonPool) {
        msg += ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " ";
      }
      msg += ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgStay"), 30, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = invalidStayItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          String stayDesc = "";
          if (ui.getStay().getDescription(session.getCurrentLanguage()) != null) {
            stayDesc = ui.getStay().getDescription(session.getCurrentLanguage()).getDescription();
          }
          else {
            stayDesc = ui.getStay().getFactoryDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(stayDesc, 30, ' ');
          showWarningMessage(proxyPL, logProcessing, msg);
        }
        else {
          final UniqueItemPool ui = (UniqueItemPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(ui.getStay().getFactoryDescription() + "", 30, ' ');
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  private void printReturnedItems(final ArrayList returnedItems, final ProxyCallbackProgressListener proxyPL,
      final ScheduledProcessLogFile logProcessing) {
    String msg = "";
    if (returnedItems != null) {
      msg = "    " + res.getString("msgNotRaggedReturned");
      showWarningMessage(proxyPL, logProcessing, msg);
      msg = "    " + ABSUtil.rightPad(res.getString("msgSPWearer"), 10, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgIDCode"), 20, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("Product_Description"), 30, ' ') + " "
          + ABSUtil.rightPad(res.getString("msgSizeCode"), 8, ' ') + " "
          + ABSUtil.rightPad(res.getString("msg_repl_End_Date"), 10, ' ');
      showWarningMessage(proxyPL, logProcessing, msg);
      final Iterator it1 = returnedItems.iterator();
      while (it1.hasNext()) {
        final PersistentObject po = (PersistentObject) it1.next();
        if (po instanceof UniqueItemNonPool) {
          final UniqueItemNonPool ui = (UniqueItemNonPool) po;
          String productDesc = "";
          if (ui.getProduct().getDescription(session.getCurrentLanguage()) != null) {
            productDesc = ui.getProduct().getDescription(session.getCurrentLanguage()).getDescription();
          }
          msg = "    " + ABSUtil.rightPad(ui.getWearerEmployment().getWearer().getWearerNumber() + "", 10, ' ') + " "
              + ABSUtil.rightPad(ui.getPrimaryID(), 20, ' ') + " "
              + ABSUtil.rightPad(ui.getProduct().getCode(), 8, ' ') + " "
              + ABSUtil.rightPad(productDesc, 30, ' ') + " "
              + ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 8, ' ') + " "
              + ABSUtil.getDefaultDateFormat().format(ui.getUniqueItemFixedInfo().getEndDateFullRent());
          showWarningMessage(proxyPL, logProcessing, msg);
        }
      }
    }
  }

  public void assignChipCodeToUniqueItem(final Transaction trans, final long uniqueItemID, final String newChipCode,
      final int mode) throws ServerArchipelException, ScanException {
    final UniqueItem uniqueItem = getCurrentUniqueItem(uniqueItemID);
    if (uniqueItem == null && session.isReconnected()) {
      throw new ScanException(this.res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":"
          + AppServer.getInstance().getPortNumber() + "." + " " + this.res.getString("msgScanAgain"));
    }
    final Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    if (mode == 2) {
      try {
        pdUniqueItem.addSecondaryID(trans, uniqueItemID, newChipCode, null, session.getCurrentBusinessUnit().getID());
      }
      catch (final Exception e) {
        if (e instanceof UniqueConstrainedException) {
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XPKSECONDARYUNIQUEITEM")) {
            pdUniqueItem.changeUniqueItemIDCode(trans, uniqueItemID, newChipCode, false);
          }
          if (((UniqueConstrainedException) e).getOriginalMessage().contains("XAK1SECONDARYUNIQUEITEM")) {
            final ABSResourceBundle res = ABSResourceBundle.getBundle("AssignChipScanForm_Res");
            throw new ServerArchipelException(res.getString("msgChiIsStillInUse"));
          }
        }
      }
      uniqueItem.setSecondaryID(newChipCode);
    }
    if (mode == 1) {
      uniqueItem.setPrimaryID(newChipCode);
    }
    uniqueItem.setLastScanDate(timestamp);
    pdUniqueItem.storeInfo(trans, uniqueItem);
    final long transactionTypeID = AppServer.getInstance().getTransactionTypeID("91", session.getLocale());
    final Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
    scan.setDaysLate(0);
    scan.setReasonCode(null);
    scan.setRoute(null);
    scan.setBatchnumber(null);
    scan.setScanDateOffset(0);
    scan.setQualityTestType(null);
    pdScan.create(trans, scan);
    removeUI(uniqueItemID);
  }

  public boolean attachMaxXXWashesFlag(final long uiID, final int inscanOrUpdateFromMulti)
      throws ServerArchipelException, ScanException {
    Transaction trans = null;
    try {
      trans = TransactionManager.getInstance().getTransaction(session);
      final boolean b = attachMaxXXWashesFlagWithinTrans(trans, uiID, inscanOrUpdateFromMulti);
      trans.commit();
      return b;
    }
    finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }
  }

  public boolean attachMaxXXWashesFlagWithinTrans(final Transaction trans, final long uiID,
      final int inscanOrUpdateFromMulti) throws ServerArchipelException, ScanException {
    final UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
    if (currentUniqueItem == null) {
      throw new ScanException(
          "Reconnected to server " + AppServer.getInstance().getHostName() + ". Please scan again the item.");
    }
    final int inscanAllowHourInterval = getInscanAllowHourInterval();
    final int outscanAllowHourInterval = getOutscanAllowHourInterval();
    final Flag flagMaxXXWashes = getAutomaticFlag(trans, 6);
    if (flagMaxXXWashes == null) {
      return false;
    }
    UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, currentUniqueItem.getID(), flagMaxXXWashes.getID());
    // do nothing if the flag was already set
    if (uif != null) {
      return false;
    }
    if (currentUniqueItem.getCustomer() == null) {
      return false;
    }
    final ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans,
        new Date(System.currentTimeMillis()), currentUniqueItem, -1, false, true);
    if (plpc == null) {
      return false;
    }
    final int noOfWashesTotal = currentUniqueItem.getWashesTotal() + 1;
    final int plpcNoWashes = pdProductListPerCustomer.getNumberWashesSpecialTreatment(trans, plpc.getID());
    // do nothing if XX is 0 or less
    if (plpcNoWashes <= 0) {
      return false;
    }
    boolean createUIFlag = true;
    final char countWashesAt = getCountWashesAt();
    switch (inscanOrUpdateFromMulti) {
      case 1:
        if (countWashesAt == 'I' || countWashesAt == 'O' && inscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 30) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 11:
        if (getUseTreatmentCheck() == 0 && countWashesAt == 'O'
            || countWashesAt == 'I' && outscanAllowHourInterval > 0 && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 3:
      case 6:
        createUIFlag = false;
        break;
      case 22:
      case 2:
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 4:
        createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        break;
      case 7:
        createUIFlag = false;
        break;
      case 13:
        createUIFlag = false;
        break;
      case 14:
        createUIFlag = false;
        break;
      case 15:
        if (countWashesAt == 'O' || countWashesAt == 'I' && outscanAllowHourInterval > 0
            && currentUniqueItem.getStay().getStayNr() == 20) {
          createUIFlag = ((noOfWashesTotal % plpcNoWashes) == 0);
        }
        else {
          createUIFlag = false;
        }
        break;
      case 16:
        createUIFlag = false;
        break;
      default:
        createUIFlag = false;
    }
    if (!createUIFlag) {
      return false;
    }
    uif = new UniqueItemFlag(flagMaxXXWashes, new Date(System.currentTimeMillis()), "");
    uif.setDbFlag('I');
    final ArrayList flags = new ArrayList();
    flags.add(uif);
    pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), flags);
    return true;
  }

  public void disconnectLocker(final Transaction trans, final WearerEmployment we) throws ServerArchipelException {
    try {
      pdWearerEmployment.loadJustInfo(trans, we);
      if (we.getLocker() == null) {
        return;
      }
      // if wearer inactive & does not have any circ item, disconnect locker
      if (pdWearerInventory.countWearerInventoryWithCircInventory(trans, we.getID()) == 0
          && ABSUtil.compareSQLDates(ABSUtil.getABSMaxDate(),
              pdWearerEmployment.getWearerDateInactive(trans, we.getID())) > 0) {
        final Locker locker = we.getLocker();
        pdLocker.loadInfo(trans, locker);
        final int lockerUsersCount = pdLocker.getNoOfConnectedEmployments(trans, locker.getID());
        // nobody else uses this locker, make it free
        if (lockerUsersCount == 1) {
          locker.setLockerStatus((short) 1);
          locker.setConnectedWearerEmp(null);
          pdLocker.store(trans, locker);
        }
        we.setLocker(null);
        we.setDeliveryPoint(locker.getDeliveryPoint());
        pdWearer.loadInfo(trans, we.getWearer());
        pdWearerEmployment.storeInfo(trans, we);
      }
    }
    catch (final Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }
}
