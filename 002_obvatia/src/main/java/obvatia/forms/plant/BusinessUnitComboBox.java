/*
 * A Swing combo box of business units, each row showing code and description, whose content is
 * replaced wholesale by whichever load method is called last. Every loader asks the plant manager
 * of the shared ProxyAppServer for a list and hands it to setModelData, which stores it in the
 * private BusinessUnitComboModel. A failed call is reported through ExceptionHandler and leaves
 * the box empty rather than keeping the previous list. The no-argument refresh goes through the
 * overridable populateCombobox, so subclasses change what a plain refresh loads without touching
 * its callers. A selection should be set only after a load, since the rows come from the last list
 * given.
 */
package obvatia.forms.plant;

import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of business units: code and description. refresh() fills it through
 * populateCombobox, which subclasses may override; the other refresh and populate methods load
 * the business units of one purpose (per system user, per customer activities, per activity, ...).
 */
public class BusinessUnitComboBox extends JABSComboBox {

  /**
   * Same instance as the model handed to the superclass; kept here so setModelData and
   * getDataArray reach the ABSPOTableModel methods without a cast.
   */
  private BusinessUnitComboModel cmbModel;

  public BusinessUnitComboBox() {
    this(new BusinessUnitComboModel());
  }

  /**
   * Private so that one model object is both passed to super and stored in cmbModel; the public
   * constructor always supplies a new one.
   */
  private BusinessUnitComboBox(BusinessUnitComboModel cmbModel) {
    super(cmbModel);
    this.cmbModel = cmbModel;
  }

  public void refresh() {
    populateCombobox();
  }

  /** Fills the box on refresh(): by default with every business unit. */
  protected void populateCombobox() {
    refresh(null);
  }

  /**
   * Loads the business units for a combo box; sc may narrow them ("plantID", "ORServicingBU").
   * The "combo" condition put first makes the server use its combo query.
   */
  public void refresh(SelectionCriteria sc) {
    // Built fresh on each call, with the "combo" condition ahead of any condition of sc;
    // refresh(null), the default populateCombobox path, sends that condition alone.
    SelectionCriteria comboSC = new SelectionCriteria();
    comboSC.addCondition("combo", 1, Boolean.TRUE, 9);
    if (sc != null) {
      comboSC.concatWithSC(sc);
    }
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(comboSC, BusinessUnit.class));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      // On failure the box is emptied rather than left with its earlier rows, so nothing from a
      // previous load stays selectable.
      setModelData(new ArrayList());
    }
  }

  /** The business units the current user has access to. */
  public void refreshForCurrentUserGroup(long userGroupID) {
    populateWithBusinessUnitsPerSystemUser();
  }

  public void populateWithBusinessUnitsPerSystemUser() {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser());
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /** As populateWithBusinessUnitsPerSystemUser, only the business units servicing OR. */
  public void populateWithBusinessUnitsPerSystemUserCheckOR() {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser(true));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /** The processing business units of the customer's activities; every customer when null. */
  public void populateWithCustActivitiesProcessingBU(Customer customer) {
    // The customer id becomes -1 when no customer is given, and internalBUID is always -1;
    // checkDefaultBU false skips the narrowing to the current business unit that
    // populateWithDefaultBUOrCustActivitiesProcessingBU asks for.
    refreshProcessingBUsFromCustomerActivities(customer == null ? -1 : customer.getID(), -1, false);
  }

  /** As populateWithCustActivitiesProcessingBU, narrowed to the rows of the current business unit. */
  public void populateWithDefaultBUOrCustActivitiesProcessingBU(Customer customer) {
    refreshProcessingBUsFromCustomerActivities(customer == null ? -1 : customer.getID(), -1, true);
  }

  /** The business units that rent the product to the customer. */
  public void refreshForResidentialRentBU(long customerID, long productID) {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().getBUsForResidentialRent(customerID, productID));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /** The processing business units of the customer's activities. */
  public void refreshForRentBU(long customerID) {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().getBUsFromCustomerActivities(customerID));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /** Billing method 4 rents from the current business unit only. */
  public void refreshBURentForBillingMethod4() {
    // No server call is made: the box gets a one-element list holding the current business unit
    // from ABSSettings.
    ArrayList list = new ArrayList();
    list.add(ABSSettings.getCurrentBusinessUnit());
    setModelData(list);
  }

  /**
   * Shared by the two customer-activity populate methods; customerID and internalBUID, -1
   * included, reach the plant manager unchanged.
   */
  public void refreshProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr()
          .getProcessingBUsFromCustomerActivities(customerID, internalBUID, checkDefaultBU));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /**
   * Mirror of refreshProcessingBUsFromCustomerActivities with the roles swapped: the processing
   * unit is given and the internal units are loaded.
   */
  public void refreshInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) {
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr()
          .getInternalBUsFromCustomerActivities(customerID, processingBUID, checkDefaultBU));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  /** The business units defined for the activity; a single "activity_id" condition selects them. */
  public void refreshBUForActivity(long activityID) {
    SelectionCriteria sc = new SelectionCriteria();
    // Unlike refresh(sc), no "combo" condition is added here, so only the activity id narrows the
    // query.
    sc.addCondition("activity_id", 1, Long.valueOf(activityID), 9);
    try {
      setModelData(ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, BusinessUnit.class));
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      setModelData(new ArrayList());
    }
  }

  public void setModelData(ArrayList data) {
    // A null list from the server is turned into an empty one, so the model is never given null.
    cmbModel.setDataArray(data == null ? new ArrayList() : data);
  }

  public ArrayList getDataArray() {
    return cmbModel.getDataArray();
  }

  /** Rows of the box: code and description of a business unit. */
  static class BusinessUnitComboModel extends ABSPOTableModel {

    public int getColumnCount() {
      return 2;
    }

    public Class getColumnClass(int column) {
      return String.class;
    }

    public Object getValueAt(int row, int column) {
      BusinessUnit bu = (BusinessUnit) getObjectAt(row);
      if (bu == null) {
        return null;
      }
      // Column 0 shows the code and any other column the description; an empty row position gives
      // null in both.
      return column == 0 ? bu.getCode() : bu.getDescription();
    }
  }
}
