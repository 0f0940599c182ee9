/*
 * Swing form for viewing and editing a purchase order header, made of a header grid above a tabbed
 * work panel. The tabs hold additional information, ordered lines, shipping, optional billing,
 * representatives with an optional approvals sub-tab, remarks and optional confirmations. jbInit
 * first calls initialize to create every widget and then lays them out. mapObjectToScreen fills
 * the widgets from a PurchaseOrderHeader, and mapScreenToObject copies edits back before
 * validateObject, store and create pass the header to the server's garment manager. Module flags
 * and the POAPPROVALRULE setting decide which tabs and fields exist; the status records, mode and
 * access level decide which are enabled, and supplier, currency, numberformat and totalamount are
 * shared between listeners and mapping methods.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.DTOPOLineConfimation;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSimpleDialog;
import obvatia.forms.customer.CountryComboBox;
import obvatia.forms.customer.DeliveryPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.product.SupplierComboBox;
import obvatia.models.garment.LegalEntityComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSScrollableToolBar;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTextArea;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSSaveAndExitButton;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JPurchaseOrder extends JABSPresentationObject
{
  protected ABSResourceBundle     res;
  protected JLabel                lblOrderingStockroom;
  protected StockRoomComboBox     cmbStockroom;
  JABSFaddingLabel                titleGeneralInformation;
  protected JLabel                lblSupplier;
  protected SupplierComboBox      cmbSupplier;
  protected JLabel                lblPurchaseOrderNumber;
  protected JABSRedisplayField    txtPurchaseOrderNumber;
  protected JLabel                lblStatus;
  protected JABSRedisplayField    txtStatus;
  protected JLabel                lblPriority;
  protected OrderPriorityComboBox cmbPriority;
  protected JLabel                lblPriorityCategory;
  protected JABSRedisplayField    txtPriorityCategory;
  protected ABSRBBtnGroup         rbSupplierType;
  protected JLabel                lblOrderingDate;
  protected JABSDateField         dfOrderingDate;
  protected JLabel                lblRequestedDeliveryDate;
  protected JABSDateField         dfRequestedDeliveryDate;
  protected JLabel                lblOrigin;
  protected JABSRedisplayField    txtOrigin;
  protected JLabel                lblTotalOrderAmount;
  protected JABSRealTextField     txtTotalOrderAmount;
  protected JABSRedisplayField    txtCurrency;
  protected JABSFaddingLabel      titleAdditionalOrderInformation;
  protected JLabel                lblBusinessUnit;
  protected JABSRedisplayField    txtBusinessUnit;
  protected JLabel                lblShipmentType;
  protected ShipmentTypeComboBox  cmbShipmentType;
  protected JLabel                lblPlantCompany;
  protected JABSRedisplayField    txtPlantCompany;
  protected JABSFaddingLabel      titleExportInformation;
  protected JLabel                lblExportedToERPSystem;
  protected JABSCheckBox          cbExportedToERPSystem;
  protected JLabel                lblExportDateToFinanceSystem;
  protected JABSDateField         dfExportDateToFinanceSystem;
  protected JLabel                lblExportBatchNumber;
  protected JABSRedisplayField    txtBatchNumber;
  protected JABSFaddingLabel      titleInternalPurchaseOrderInformation;
  protected JLabel                lblStockDeliveryOrderNumber;
  protected JABSRedisplayField    txtStockDeliveryOrderNumber;
  protected JLabel                lblSupplyingStockroom;
  protected JABSRedisplayField    txtSupplyingStockroom;
  protected JLabel                lblStockDeliveryOrderStatus;
  protected JABSRedisplayField    txtStockDeliveryOrderStatus;
  protected JLabel                lblStockDeliveryOrderExpectedDeliveryDate;
  protected JABSDateField         dfStockDeliveryOrderExpectedDeliveryDate;
  protected JABSFaddingLabel      titleStockType;
  protected JLabel                lblStockType;
  protected ABSRBBtnGroup         rbStockType;
  protected JLabel                lblCustomer;
  protected JABSCustomerSearchField srfCustomer;
  protected JABSFaddingLabel      titlePurchaseOrderConfirmation;
  protected JLabel                lblConfirmedDeliveryDate;
  protected JABSDateField         dfConfirmedDeliveryDate;
  protected JABSCheckBox          cbCompleteConfirmation;
  protected JABSFaddingLabel       titlePOSplitting;
  protected JABSButton             btnSplittingCriteria;
  /**
   * Holds the last splitting dialog opened. The dialog is modal and shows itself from its own
   * constructor, so the assignment in actionSplittingCriteria only completes after the user has
   * closed it.
   */
  private SplittingCriteriaDialog  splittingCriteriaDialog;  
  protected JABSFaddingLabel       titleOrderedItems;
  protected PurchaseOrderLinesTable linesTable;
  protected JABSFaddingLabel      titleShipppingInformation;
  protected ABSRBBtnGroup         rbShipTo;
  protected StockRoomComboBox     cmbShipToOtherStockRoom;
  protected JABSCustomerSearchField srfShipToCustomer;
  protected JLabel                lblDeliveryPoint;
  protected DeliveryPointComboBox cmbDeliveryPoint;
  protected JLabel                lblShipToName;
  protected JABSStringTextField   txtShipToName;
  protected JLabel                lblShipToExtraName1;
  protected JABSStringTextField   txtShipToExtraName1;
  protected JLabel                lblShipToExtraName2;
  protected JABSStringTextField   txtShipToExtraName2;
  protected JLabel                lblShipToStreet1;
  protected JABSStringTextField   txtShipToStreet1;
  protected JLabel                lblShipToStreet2;
  protected JABSStringTextField   txtShipToStreet2;
  protected JLabel                lblShipToZipCode;
  protected JABSTextField         txtShipToZipCode;
  protected JLabel                lblShipToCity;
  protected JABSStringTextField   txtShipToCity;
  protected JLabel                lblShipToCounty;
  protected JABSStringTextField   txtShipToCounty;
  protected JLabel                lblShipToState;
  protected JABSStringTextField   txtShipToState;
  protected JLabel                lblShipToCountry;
  protected CountryComboBox       cmbShipToCountry;
  protected JABSFaddingLabel      titleBillingInformation;
  protected JLabel                lblBillToParty;
  protected ABSRBBtnGroup         rbBillToCompany;
  protected JLabel                lblLegalEntity;
  protected LegalEntityComboBox   cmbLegalEntity;
  protected JLabel                lblLegalName;
  protected JABSRedisplayField    txtLegalName;
  protected JLabel                lblBillToExtraName1;
  protected JABSRedisplayField    txtBillToExtraName1;
  protected JLabel                lblBillToExtraName2;
  protected JABSRedisplayField    txtBillToExtraName2;
  protected JLabel                lblBillToStreet1;
  protected JABSRedisplayField    txtBillToStreet1;
  protected JLabel                lblBillToStreet2;
  protected JABSRedisplayField    txtBillToStreet2;
  protected JLabel                lblBillToZipCode;
  protected JABSRedisplayField    txtBillToZipCode;
  protected JLabel                lblBillToCity;
  protected JABSRedisplayField    txtBillToCity;
  protected JLabel                lblBillToCounty;
  protected JABSRedisplayField    txtBillToCounty;
  protected JLabel                lblBillToState;
  protected JABSRedisplayField    txtBillToState;
  protected JLabel                lblBillToCountry;
  protected JABSRedisplayField    txtBillToCountry;
  protected JABSFaddingLabel      titleRepresentatives;
  protected JLabel                lblRepresentativesOrderingDate;
  protected JABSDateField         dfRepresentativesOrderingDate;
  protected JABSRedisplayField    txtOrderedUser;
  protected JLabel                lblLastApprovalDate;
  protected JABSDateField         dfLastApprovalDate;
  protected JABSRedisplayField    txtLastApprovalUser;
  protected JLabel                lblDateSentToSupplier;
  protected JABSDateField         dfDateSentToSupplier;
  protected JABSRedisplayField    txtSentToSupplierUser;
  protected JLabel                lblRepresentativesConfirmedDeliveryDate;
  protected JABSDateField         dfRepresentativesConfirmedDeliveryDate;
  protected JABSRedisplayField    txtConfirmedDeliveryDateUser;
  protected JLabel                lblFirstSupplierConfirmation;
  protected JABSDateField         dfFirstSupplierConfirmation;
  protected JABSRedisplayField    txtFirstSupplierConfirmationUser;
  protected JLabel                lblLastSupplierConfirmation;
  protected JABSDateField         dfLastSupplierConfirmation;
  protected JABSRedisplayField    txtLastSupplierConfirmationUser;
  protected JLabel                lblFirstReceptionAt;
  protected JABSDateField         dfFirstReceptionAt;
  protected JABSRedisplayField    txtFirstReceptionUser;
  protected JLabel                lblLastReceptionAt;
  protected JABSDateField         dfLastReceptionAt;
  protected JABSRedisplayField    txtLastReceptionUser;
  protected JLabel                lblCancellationDate;
  protected JABSDateField         dfCancellationDate;
  protected JABSRedisplayField    txtCancellationDateUser;
  protected JLabel                lblBy1;
  protected JLabel                lblBy2;
  protected JLabel                lblBy3;
  protected JLabel                lblBy4;
  protected JLabel                lblBy5;
  protected JLabel                lblBy6;
  protected JLabel                lblBy7;
  protected JLabel                lblBy8;
  protected JLabel                lblBy9;
  protected JABSFaddingLabel      titleApprovals;
  protected PurchaseOrderApprovalsTable purchaseOrderApprovalsTable;
  protected JABSFaddingLabel      titleRemarks;
  protected JABSFaddingLabel      titleExternalRemark;
  protected JABSFaddingLabel      titleInternalRemark;
  protected JABSTextArea          txtExternalRemark;
  protected JABSTextArea          txtInternalRemark;
  protected JABSFaddingLabel      titlePurchaseOrderConfirmations;
  protected JLabel                lblTotalQtyPOLines;
  protected JABSRedisplayField    txtTotalQtyPOLines;
  protected JLabel                lblTotalQtyPOLinesFormula;
  protected JLabel                lblTotalQtyConfirmedBySupplier;
  protected JABSRedisplayField    txtTotalQtyConfirmedBySupplier;
  protected JLabel                lblTotalQtyConfirmedBySupplierFormula;
  protected JLabel                lblDifference;
  protected JABSRedisplayField    txtDifference;
  protected POLineConfirmationsTable confirmationsTable;
  ABSGridBagPanel                 gridBagPanel;
  ABSGridBagPanel                 panel;
  JTabbedPane                     workPanel;
  ABSGridBagPanel                 panelOrderingInformation;
  JPanel                          panel2;
  ABSGridBagPanel                 panelShippingInformation;
  JPanel                          panel3;
  ABSGridBagPanel                 panelBillingInformation;
  JPanel                          panel4;
  JTabbedPane                     tabbedPanelRepresentatives;
  ABSGridBagPanel                 panelRepresentativesInformation;
  JPanel                          panel5;
  JTabbedPane                     tabbedPanelRemarks;
  JPanel                          panelExternalRemark;
  JPanel                          panelInternalRemark;
  ABSGridBagPanel                 panelConfirmations;
  JPanel                          panel6;

  /**
   * Module flags for the current business unit's plant. hasKARDEXSHUTTLE and hasPOSPLIT are
   * fetched in the constructor, hasADVANCEDPURCHASING in jbInit and hasPOSHIPMENT on every mapping
   * of the additional information tab. A failed lookup is passed to ExceptionHandler and leaves
   * the flag false, which hides the widgets tied to that module.
   */
  private boolean hasKARDEXSHUTTLE;
  private boolean hasPOSPLIT;
  private boolean hasADVANCEDPURCHASING;
  private boolean hasPOSHIPMENT;
  /**
   * Value of the POAPPROVALRULE setting, read in jbInit and again in mapObjectToScreenHeader. Any
   * nonzero value adds the approvals sub-tab and hides the plant company field; only the value 1
   * shows the priority category.
   */
  private int settingPOAPPROVALRULE;
  /**
   * Formatter whose fraction digits are set to the currency's invoice amount decimals.
   * recalculateTotalAmount uses its maximum as the rounding precision, so until a currency is
   * known the locale default of NumberFormat.getInstance applies.
   */
  NumberFormat numberformat;
  /**
   * addMode is true when getMode() returned 1 at the last mapping. readOnly and waitForApprove are
   * recomputed by enableDisableFields from the status and access level, and they gate most
   * editable widgets.
   */
  boolean readOnly, addMode, waitForApprove;
  /**
   * Currency of the selected supplier, set only by actionSupplierSelected. mapScreenToObject
   * copies it onto the header only when the header has none, and the lines table loads it on
   * demand before the first line is added.
   */
  Currency currency;
  /**
   * Rounded sum of the open line amounts, computed by recalculateTotalAmount and compared with
   * totalInitialAmount in setSomethingChanged.
   */
  double totalamount;
  /**
   * When true, the complete-confirmation checkbox is enabled and the Kardex shuttle read-only rule
   * in mapObjectToScreen is skipped.
   */
  boolean confirmMode;
  /**
   * Order amount of the header as loaded, set by load and again by mapObjectToScreenHeader.
   */
  double initialAmount;
  /**
   * Supplier the form works with. load takes it from the stored header, and actionSupplierSelected
   * replaces it with a full copy reloaded from the product manager. The supplier-type buttons, the
   * default shipment type in add mode and the supplying stockroom written by mapScreenToObject all
   * come from this field, not from the combo item.
   */
  Supplier supplier;
  /**
   * Set by mapObjectToScreenHeader when an existing order's supplier is outside its active period
   * on the requested date. enableDisableFields then keeps the supplier combo editable so a
   * replacement can be chosen.
   */
  private boolean supplierInactive = false;

  /**
   * Amount read from the total field during header mapping; setSomethingChanged treats any
   * difference from totalamount as a change.
   */
  double totalInitialAmount;
  /**
   * Status records fetched once by their PO codes in the constructor. Every status test in this
   * class compares IDs with these objects rather than with codes.
   */
  Status statusWaitingForApproval, statusNew, statusCompleted, statusCancelled, statusPartlyReceived,
  statusConfirmed;

  /**
   * Fetches the six status records and the KARDEXSHUTTLE and POSPLIT module flags before any
   * widget exists. Each status lookup has its own try block, so one failing call is reported and
   * leaves only that field null while the others still load. The two module flags share one block,
   * so a failure on the first also skips the second.
   */
  public JPurchaseOrder()
  {
    super();
    numberformat=NumberFormat.getInstance();  
    try
    {
      statusWaitingForApproval = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","05");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      statusNew = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","10");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }

    try
    {
      statusCompleted = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","40");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      statusCancelled = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","50");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      statusPartlyReceived = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","30");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    try
    {
      statusConfirmed = (Status)(Object)ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PO","25");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }

    try
    {
      hasKARDEXSHUTTLE = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "KARDEXSHUTTLE");
      hasPOSPLIT = ProxyAppServer.getInstance().hasModule(
              ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
              "POSPLIT");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);

    }

    // Starts with an empty header, so the listeners that cast currentObject to PurchaseOrderHeader
    // have an object to work on before anything is loaded.
    setCurrentObject(new PurchaseOrderHeader());
  }
  
  public JPurchaseOrder(boolean confirmMode)
  {
    // Runs the default constructor first, so all server lookups happen before the flag is set. The
    // flag takes effect on the next mapping.
    this();

    this.confirmMode = confirmMode;
  }

  /**
   * Maps the purchase order header onto the header and all tabs of the form.
   *
   * @param obj the purchase order header to display
   */
  protected void mapObjectToScreen(PersistentObject obj)
  {
    // addMode is derived before the null check, so it tracks the current mode even when no header
    // is given.
    PurchaseOrderHeader po = (PurchaseOrderHeader)obj;
    addMode = (getMode()==1);
    if(po == null) return;

    // In mode 1 the defaults are written into the header itself before anything is shown; this
    // also gives the header a status, so the check below passes. Mode 4 only forces origin 2, the
    // same origin putDefaultValues gives a new order.
    if(getMode() == 1) putDefaultValues(po);
    if(getMode() == 4) po.setOrigin(2);
    // Without a status nothing further is mapped, and the widgets keep whatever the previous
    // header left in them.
    if(po.getStatus() == null) return;

    // The order of the tab mappers matters. Shipping runs before billing: for ship-to options
    // other than another stockroom, it clears the header's ship-to stockroom, which bill-to option
    // 1 reads. Ordered items runs before confirmations because the confirmation totals are summed
    // from the lines table.
    mapObjectToScreenHeader(po);

    mapObjectToScreenAdditionalInformationTab(po);

    mapObjectToScreenShippingInformationTab(po);

    mapObjectToScreenBillingInformationTab(po);
    
    mapObjectToScreenRepresentativesTab(po);

    mapObjectToScreenRemarksTab(po);

    mapObjectToScreenOrderedItemsTab(po);

    mapObjectToScreenApprovalsTab();

    mapObjectToScreenConfirmationsTab();

    // With the Kardex shuttle module, a confirmed order opened outside confirm mode is forced to
    // access level 1, which enableDisableFields treats as read-only; otherwise the parent form's
    // level is used. enableDisableFields comes last because it reads the access level and the
    // radio selections set by the mapping above.
    if(hasKARDEXSHUTTLE && po.getStatus().getID() == statusConfirmed.getID()
       && !confirmMode)
    {
      setAccessLevel(1);
    }
    else
    {
      setAccessLevel(getParentDataEntryForm().getAccessLevel());
    }
    enableDisableFields(po);
  }
  
  private void mapObjectToScreenApprovalsTab()
  {
    purchaseOrderApprovalsTable.populate();
  }

  private void mapObjectToScreenRemarksTab(PurchaseOrderHeader po)
  {
    txtExternalRemark.setText(po.getRemark());
    txtInternalRemark.setText(po.getInternalRemark());
  }

  /**
   * Fills the representatives tab. Each event date comes from the header, and each user
   * description comes from a separate stock room manager call keyed by the stored user ID. A
   * failing lookup is reported and leaves only its own field unchanged.
   */
  private void mapObjectToScreenRepresentativesTab(PurchaseOrderHeader po)
  {
    dfRepresentativesOrderingDate.setDate(po.getOrderDate());
    try
    {
      txtOrderedUser.setText(ProxyAppServer.getInstance().getStockRoomMgr().
                             getUserDescriptionForPurchaseOrderRepresentatives(
          po.getOrderUser_id()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }

    dfLastApprovalDate.setDate(po.getApprovalDate());
    try
    {
      txtLastApprovalUser.setText(ProxyAppServer.getInstance().getStockRoomMgr().
                                  getUserDescriptionForPurchaseOrderRepresentatives(po.
          getApprovalUser_id()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }

    dfDateSentToSupplier.setDate(po.getExportDate());
    try
    {
      txtSentToSupplierUser.setText(ProxyAppServer.getInstance().getStockRoomMgr().
                                    getUserDescriptionForPurchaseOrderRepresentatives(po.
          getExportUser_id()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }

    dfRepresentativesConfirmedDeliveryDate.setDate(po.getConfirmDate());
    try
    {
      txtConfirmedDeliveryDateUser.setText(ProxyAppServer.getInstance().
                                           getStockRoomMgr().
                                           getUserDescriptionForPurchaseOrderRepresentatives(
          po.getConfirmedUser_id()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }

    // Without the advanced purchasing module the supplier confirmation rows are hidden, but their
    // contents are not cleared.
    if(!hasADVANCEDPURCHASING)
    {
      lblFirstSupplierConfirmation.setVisible(false);
      dfFirstSupplierConfirmation.setVisible(false);
      lblBy5.setVisible(false);
      txtFirstSupplierConfirmationUser.setVisible(false);
      lblLastSupplierConfirmation.setVisible(false);
      dfLastSupplierConfirmation.setVisible(false);
      lblBy6.setVisible(false);
      txtLastSupplierConfirmationUser.setVisible(false);
    }
    else
    {
      // Both confirmation dates come from the server by header ID as timestamps and are converted
      // to dates. All four calls share one try block, so a failure on the first leaves the
      // last-confirmation fields as they were.
      Date firstConfirmationDate = null;
      Date lastConfirmationDate = null;

      try
      {
        firstConfirmationDate = ABSUtil.fromTimestampToDate(
            ProxyAppServer.getInstance().getStockRoomMgr().
            getFirstConfirmationDate(po.getID()));
        dfFirstSupplierConfirmation.setDate(firstConfirmationDate);
        txtFirstSupplierConfirmationUser.setText(ProxyAppServer.getInstance().
            getStockRoomMgr().
            getFirstConfirmationUserDescriptionForPurchaseOrderRepresentatives(
                po.getID()));

        lastConfirmationDate = ABSUtil.fromTimestampToDate(
            ProxyAppServer.getInstance().getStockRoomMgr().
            getLastConfirmationDate(po.getID()));
        dfLastSupplierConfirmation.setDate(lastConfirmationDate);
        txtLastSupplierConfirmationUser.setText(ProxyAppServer.getInstance().
            getStockRoomMgr().
            getLastConfirmationUserDescriptionForPurchaseOrderRepresentatives(
                po.getID()));
      }
      catch(ServerArchipelException e)
      {
        ExceptionHandler.handle(e);
      }
    }

    // The first reception user is looked up by the header ID, not by a stored user ID as in the
    // other rows.
    dfFirstReceptionAt.setDate(po.getFirstReceivingDate());
    try
    {
      txtFirstReceptionUser.setText(ProxyAppServer.getInstance().
                                    getStockRoomMgr().
                                    getFirstReceptionUserDescriptionForPurchaseOrderRepresentatives(
          po.getID()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }

    dfLastReceptionAt.setDate(po.getLastReceivingDate());

    dfCancellationDate.setDate(po.getCancelDate());
    try
    {
      txtCancellationDateUser.setText(ProxyAppServer.getInstance().
                                      getStockRoomMgr().
                                      getUserDescriptionForPurchaseOrderRepresentatives(
          po.getCancelUser_id()));
    }
    catch(ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }
  }

  /**
   * Copies the header's status onto the header object each line points to before filling the
   * table, so line-level logic sees the status being displayed. The table is populated even when
   * the list is null or empty.
   */
  private void mapObjectToScreenOrderedItemsTab(PurchaseOrderHeader po)
  {
    if(po.getAllPurchaseOrderLines() != null &&
       po.getAllPurchaseOrderLines().size() > 0)
    {
      Iterator it = po.getAllPurchaseOrderLines().iterator();
      while(it.hasNext())
      {
        PurchaseOrderLine pol = (PurchaseOrderLine)it.next();
        pol.getPurchaseOrderHeader().setStatus(po.getStatus());
      }
    }
    linesTable.populate(po.getAllPurchaseOrderLines());
  }

  /**
   * Fills the additional information tab and decides which of its sections show. hasPOSHIPMENT is
   * refreshed from the server on every call, so a change to the module is picked up the next time
   * a header is mapped.
   */
  private void mapObjectToScreenAdditionalInformationTab(PurchaseOrderHeader po)
  {
    try
    {
      hasPOSHIPMENT = ProxyAppServer.getInstance().hasModule(ABSSettings.
          getCurrentBusinessUnit().
          getPlant().getCode(),
          "POSHIPMENT");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }
    // In mode 1 the business unit shown is the one managing the ordering stockroom, and nothing is
    // written when the header has no stockroom. In other modes the header's own business unit is
    // shown.
    if(getMode() == 1)
    {
      if(po.getStockRoom() != null)
        txtBusinessUnit.setText(po.getStockRoom().getManagedByBU().getCode(),
                                po.getStockRoom().getManagedByBU().getDescription());
    }
    else
    {
      txtBusinessUnit.setText(po.getBusinessUnit().getCode(),
                              po.getBusinessUnit().getDescription());
    }

    boolean shipmentVisible = hasADVANCEDPURCHASING || hasPOSHIPMENT;

    lblShipmentType.setVisible(shipmentVisible);
    cmbShipmentType.setVisible(shipmentVisible);

    // When the current shipment type is inactive, the combo is reloaded with inactive entries so
    // that type can still be displayed; otherwise only active ones are listed. In mode 1 the
    // supplier's shipment type is preselected, or the selection is set to null while no supplier
    // is chosen.
    if(isShipmentTypeUsed())
    {
      if(po.getShipmentType() != null && !po.getShipmentType().isActive())
      {
        cmbShipmentType.refreshOnlyForActive(false);
      }
      else
      {
        cmbShipmentType.refreshOnlyForActive(true);
      }
      if(getMode() == 1)
      {
        cmbShipmentType.setSelectedItem(supplier != null ? supplier.getShipmentType() : null);
      }
      else
       if(po.getShipmentType() != null)
       {
         cmbShipmentType.setSelectedItem(po.getShipmentType());
       }
       else
       {
         cmbShipmentType.clearField();
       }
    }

    // Any nonzero approval rule hides the plant company field, though its text is still filled
    // below.
    if(settingPOAPPROVALRULE != 0)
    {
      lblPlantCompany.setVisible(false);
      txtPlantCompany.setVisible(false);
    }

    if(po.getPlantCompany() != null)
    {
      txtPlantCompany.setText(po.getPlantCompany().getCode(),
                              po.getPlantCompany().getName());
    }
    else
    {
      txtPlantCompany.setText("");
    }

    cbExportedToERPSystem.setSelected(po.isErpExport());

    dfExportDateToFinanceSystem.setDate(po.getFinExpDate());
    // A batch number of -999 is displayed as an empty field. Any other value, including the 0 from
    // putDefaultValues, is shown as a number.
    txtBatchNumber.setText(po.getExportBatchnumber()!=-999?String.valueOf(po.getExportBatchnumber()):"");

    // The internal order section only shows for purchase order type 1, the type mapScreenToObject
    // writes when the second supplier-type button is selected. A stock delivery order number of 0
    // is displayed as empty.
    if(po.getPurchaseorderType() != 1)
    {
      titleInternalPurchaseOrderInformation.setVisible(false);

      lblStockDeliveryOrderNumber.setVisible(false);
      txtStockDeliveryOrderNumber.setVisible(false);

      lblSupplyingStockroom.setVisible(false);
      txtSupplyingStockroom.setVisible(false);

      lblStockDeliveryOrderStatus.setVisible(false);
      txtStockDeliveryOrderStatus.setVisible(false);

      lblStockDeliveryOrderExpectedDeliveryDate.setVisible(false);
      dfStockDeliveryOrderExpectedDeliveryDate.setVisible(false);
    }
    else
    {
      txtStockDeliveryOrderNumber.setText(po.getSDONumber()!=0?String.valueOf(po.getSDONumber()):"");

      if(po.getSupplyingStockroom() != null)
      {
        txtSupplyingStockroom.setText(po.getSupplyingStockroom().getCode(),
                                      po.getSupplyingStockroom().getName());
      }
      else
      {
        txtSupplyingStockroom.setText("");
      }

      // The localized status text is used only when one exists for the current language; otherwise
      // the field is emptied.
      if(po.getSDOStatus() != null &&
         po.getSDOStatus().getDescription(ABSSettings.getCurrentLanguage()) != null)
      {
        txtStockDeliveryOrderStatus.setText(po.getSDOStatus().getDescription(
            ABSSettings.getCurrentLanguage()).
                                            getDescription());
      }
      else
      {
        txtStockDeliveryOrderStatus.setText("");
      }

      dfStockDeliveryOrderExpectedDeliveryDate.setDate(po.
          getSDOExpectedDeliveryDate());
    }

    // With advanced purchasing the stock-type section is hidden, and jbInit never lays it out.
    // Otherwise the customer fields pick a button: no customer and not customer-owned selects 1, a
    // customer that is not owned selects 2, and a customer that is owned selects 3. A header
    // marked customer-owned without a customer matches none of them, so the previous selection
    // stays in place.
    if(hasADVANCEDPURCHASING)
    {
      titleStockType.setVisible(false);
      lblStockType.setVisible(false);
      rbStockType.setVisible(false);
      lblCustomer.setVisible(false);
      srfCustomer.setVisible(false);
    }
    else
    {
      if(po.getCustomer() == null && !po.isCustomerOwned())
      {
        rbStockType.getRBButton(1)
            .setSelected(true);
      }
      else if(po.getCustomer() != null && !po.isCustomerOwned())
      {
        rbStockType.getRBButton(2)
            .setSelected(true);
      }
      else if(po.getCustomer() != null && po.isCustomerOwned())
      {
        rbStockType.getRBButton(3)
            .setSelected(true);
      }
      srfCustomer.setPersistentObject(po.getCustomer());
      // The customer becomes mandatory whenever any button other than 1 is selected.
      srfCustomer.setNotNull(!rbStockType.getRBButton(1).isSelected());
    }

    dfConfirmedDeliveryDate.setDate(po.getConfirmDate());
  }

  /**
   * Options 1 and 2, with their stockroom, customer and delivery point widgets, are only visible
   * with advanced purchasing. Options 0 and 3 always show.
   */
  private void mapObjectToScreenShippingInformationTab(PurchaseOrderHeader po)
  {
    rbShipTo.getRBButton(1).
        setVisible(hasADVANCEDPURCHASING);
    cmbShipToOtherStockRoom.setVisible(hasADVANCEDPURCHASING);
    rbShipTo.getRBButton(2).setVisible(
        hasADVANCEDPURCHASING);
    srfShipToCustomer.setVisible(hasADVANCEDPURCHASING);
    lblDeliveryPoint.setVisible(hasADVANCEDPURCHASING);
    cmbDeliveryPoint.setVisible(hasADVANCEDPURCHASING);

    // The stored ship-to value is used directly as the button number, matching the option values 0
    // to 3 of ShipToRBtnGroup. mapObjectToScreenShippingDetails then fills the address and clears
    // the header fields that belong to the other options.
    rbShipTo.getRBButton(po.getShipTo()).setSelected(true);
    mapObjectToScreenShippingDetails(po);
  }

  /**
   * Bill-to values 0, 1 and 2 show the legal entity of the ordering stockroom, of the ship-to
   * stockroom, or the one stored on the header. The combo is editable only for 2, and any other
   * value leaves the tab as it was.
   */
  private void mapObjectToScreenBillingInformationTab(PurchaseOrderHeader po)
  {
    if(po.getBillToCompany() == 0)
    {
      rbBillToCompany.getRBButton(0).setSelected(true);
      cmbLegalEntity.refresh(null);
      cmbLegalEntity.setEnabled(false);
      emptyBillingInformationFields();
      if (po.getStockRoom() != null)
        populateBillingInformationFields( po.getStockRoom().getLegalEntity() );
    }
    else if(po.getBillToCompany() == 1)
    {
      rbBillToCompany.getRBButton(1).setSelected(true);
      cmbLegalEntity.refresh(null);
      cmbLegalEntity.setEnabled(false);
      emptyBillingInformationFields();
      if( po.getShipToStockroom() != null )
        populateBillingInformationFields( po.getShipToStockroom().getLegalEntity() );
    }
    else if(po.getBillToCompany() == 2)
    {
      rbBillToCompany.getRBButton(2).setSelected(true);
      cmbLegalEntity.refresh(null);
      // This selection is cleared again by emptyBillingInformationFields. It is restored by
      // populateBillingInformationFields only when the entity has an address.
      cmbLegalEntity.setSelectedItem( po.getLegalEntity() );
      cmbLegalEntity.setEnabled(true);
      emptyBillingInformationFields();
      populateBillingInformationFields( po.getLegalEntity() );
    }
  }

  /**
   * Maps the header strip. The supplier counts as active when its active date is on or before the
   * requested date and its inactive date is after it. With active day 10, inactive day 100 and
   * requested day 50 it is active; a requested day of 100 is not.
   */
  private void mapObjectToScreenHeader(PurchaseOrderHeader po)
  {
    cmbStockroom.refreshExtraObjectAndSelect(po.getStockRoom());

    boolean supplierIsActive = po.getSupplier() != null &&
            ABSUtil.compareSQLDates(po.getSupplier().getDateactive(),po.getRequestedDate()) <= 0 &&
            ABSUtil.compareSQLDates(po.getSupplier().getDateinactive(),po.getRequestedDate()) > 0;


    if (po.getStockRoom() != null)
    {
        // In mode 2 an inactive supplier is kept visible: the stockroom's supplier list is
        // reloaded without a date, the supplier is marked as not defined and added as an extra
        // entry, and supplierInactive unlocks the combo. Otherwise the list is filtered by the
        // requested date, so only suppliers valid on that date can be chosen.
        if (getMode() == 2 && !supplierIsActive)
        {
            cmbSupplier.refresh(po.getStockRoom().getID());
            po.getSupplier().setSupplierDefined(false);
            cmbSupplier.refreshExtraObjectAndSelect(po.getSupplier());
            supplierInactive=true;
        }
        else
        {
            cmbSupplier.refresh(po.getStockRoom().getID(),po.getRequestedDate());
            cmbSupplier.setSelectedItem(po.getSupplier());
            supplierInactive=false;
        }
    }

    // The supplier-type buttons follow the supplier field set by load or actionSupplierSelected,
    // not the header's supplier. A new order without a supplier defaults to button 1, type 0
    // selects button 1 and type 1 selects button 2.
    if (supplier == null && getMode() == 1)
         rbSupplierType.getRBButton(1).setSelected(true);
    else if (supplier != null && supplier.getSupplierType() == 0)
      rbSupplierType.getRBButton(1).setSelected(true);
    else if (supplier != null && supplier.getSupplierType() == 1)
      rbSupplierType.getRBButton(2).setSelected(true);

    // A number not yet assigned, 0 or negative, is shown as 0.
    if (po.getPurchaseOrderNumber()>0)
        txtPurchaseOrderNumber.setText(String.valueOf(po.getPurchaseOrderNumber()));
    else
        txtPurchaseOrderNumber.setText("0");

    if (po.getStatus().getDescription(ABSSettings.getCurrentLanguage())!=null)
      txtStatus.setText(po.getStatus().getDescription(ABSSettings.getCurrentLanguage()).
                        getDescription());
    else
      txtStatus.setText(po.getStatus().getFactoryDescription());

    // The priority's colour is applied to both background properties of the combo. The combo's
    // action listener does the same when the user changes the priority.
    cmbPriority.setSelectedItem(po.getOrderPriority());
    
    if(cmbPriority != null && cmbPriority.getSelectedItem() != null)
    {
      cmbPriority.setBgColor(ABSUtil.getColorFromHexaValue(((OrderPriority)cmbPriority.getSelectedItem()).getPriorityColor()));
      cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(((OrderPriority)cmbPriority.getSelectedItem()).getPriorityColor()));
    }
    
    try
    {
      // The setting is reread here, so visibility follows the server value at mapping time. Only
      // the value 1 shows the priority category, and that branch expects the header to have a
      // priority.
      settingPOAPPROVALRULE = ProxyAppServer.getInstance().getIntegerSettingValue("POAPPROVALRULE");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }

    if(settingPOAPPROVALRULE != 1)
    {
      lblPriorityCategory.setVisible(false);
      txtPriorityCategory.setVisible(false);
    } else 
    txtPriorityCategory.setText(getCategoryDescription(po.getOrderPriority().getPurchaseCategory()));

    // The currency's invoice decimals set both the minimum and maximum fraction digits. With 2
    // decimals, every amount recalculateTotalAmount computes is rounded to 2 places. Without a
    // currency the formatter keeps its previous digits.
    if(po.getCurrency() != null)
    {
      numberformat.setMinimumFractionDigits(po.getCurrency().
                                            getInvoiceAmountDecimals());
      numberformat.setMaximumFractionDigits(po.getCurrency().
                                            getInvoiceAmountDecimals());
      txtCurrency.setText(po.getCurrency().getCode());
    }
    else
    {
      txtCurrency.setText("");
    }
    // totalInitialAmount is read from the amount field as it stands at this point, before the
    // ordered items tab is refilled later in mapObjectToScreen.
    initialAmount = po.getOrderAmount();
    try
    {
        totalInitialAmount = txtTotalOrderAmount.getValue();
    }
    catch(Exception e)
    {
        ExceptionHandler.handle(e);
    }
    
    dfOrderingDate.setDate(po.getOrderDate());
    dfRequestedDeliveryDate.setDate(po.getRequestedDate());

    // Origins 1 to 6 map to the six txtOrigin resource texts in order; any other value shows an
    // empty field.
    switch(po.getOrigin())
    {
      case 1:
        txtOrigin.setText(res.getString("txtOrigin_Text"));
        break;

      case 2:
        txtOrigin.setText(res.getString("txtOrigin_Text1"));
        break;

      case 3:
        txtOrigin.setText(res.getString("txtOrigin_Text2"));
        break;

      case 4:
        txtOrigin.setText(res.getString("txtOrigin_Text3"));
        break;

      case 5:
        txtOrigin.setText(res.getString("txtOrigin_Text4"));
        break;

      case 6:
        txtOrigin.setText(res.getString("txtOrigin_Text5"));
        break;

      default:
        txtOrigin.setText("");
    }
  }

  /**
   * Shows ordered versus confirmed totals, with the difference computed as ordered minus
   * confirmed. 100 ordered and 120 confirmed gives -20 on red, 100 and 80 gives 20 on orange, and
   * equal totals give 0 on green.
   */
  private void mapObjectToScreenConfirmationsTab()
  {
    confirmationsTable.populate();

    int totalOrderedQty = calculateTotalOrderedQty();
    int totalConfirmedQty = calculateTotalConfirmedQty();

    txtTotalQtyPOLines.setText(String.valueOf(totalOrderedQty));
    txtTotalQtyConfirmedBySupplier.setText(String.valueOf(totalConfirmedQty));
    int differenceQty = totalOrderedQty - totalConfirmedQty;
    txtDifference.setText(String.valueOf(differenceQty));
    if(differenceQty < 0)
    {
      txtDifference.setBackground(Color.RED);
    }
    else if(differenceQty > 0)
    {
      txtDifference.setBackground(Color.ORANGE);
    }
    else
    {
      txtDifference.setBackground(Color.GREEN);
    }

  }

  /**
   * Sums open quantities from the lines currently in the table, each line counting ordered minus
   * cancelled. A line with 10 ordered and 3 cancelled adds 7.
   */
  private int calculateTotalOrderedQty()
  {
    int qty = 0;
    ArrayList<PurchaseOrderLine> poLines = linesTable.getTableModel().getDataArray();
    for(PurchaseOrderLine pol: poLines)
    {
      qty += pol.getQuantityOrdered() - pol.getQuantityCancelled();
    }
    return qty;
  }

  /**
   * Sums the confirmed quantity of every confirmation row currently loaded in the confirmations
   * table.
   */
  private int calculateTotalConfirmedQty()
  {
    int qty = 0;
    ArrayList<DTOPOLineConfimation> polConfirmations = confirmationsTable.getTableModel().getDataArray();
    for(DTOPOLineConfimation polConfirmation: polConfirmations)
    {
      qty += polConfirmation.getQuantityConfirmed();
    }
    return qty;
  }

  /**
   * Copies the widgets back into the header; the stockroom, supplier, remarks, dates, lines,
   * shipping and billing are all taken from the screen.
   */
  protected void mapScreenToObject(PersistentObject obj)
  {
    PurchaseOrderHeader po = (PurchaseOrderHeader) obj;
    if (po == null) return;

    po.setStockRoom((StockRoom)cmbStockroom.getSelectedItem());
    // The header's Supplier object is replaced by the combo item. When the same supplier ID is
    // still selected, the buyer code held by the previous object is copied onto the new one; a
    // different supplier keeps its own.
    Supplier saveSupplier = null;
    if (po.getSupplier() != null)
        saveSupplier = po.getSupplier();
    po.setSupplier((Supplier)cmbSupplier.getSelectedItem());
    if (saveSupplier != null && po.getSupplier() != null && saveSupplier.getID() == po.getSupplier().getID())
        po.getSupplier().setBuyerCode(saveSupplier.getBuyerCode());
    // Button 2 writes purchase order type 1 and button 1 writes type 0. With neither selected, the
    // type is left unchanged.
    if (rbSupplierType.getRBButton(2).isSelected())
      po.setPurchaseorderType(1);
    else if (rbSupplierType.getRBButton(1).isSelected())
      po.setPurchaseorderType(0);
    // The supplying stockroom is taken from the supplier field only in modes 1 and 4; in other
    // modes the stored one stays.
    if (supplier != null && (getMode() == 1 || getMode() == 4))
      po.setSupplyingStockroom(supplier.getSupplyingStockroom());

    // Inverse of the stock-type mapping. Button 1 clears the customer, button 2 keeps it as not
    // owned, and button 3 keeps it as customer-owned.
    if (rbStockType.getRBButton(1).isSelected()) {
      po.setCustomer(null);
      po.setCustomerOwned(false);
    } else if (rbStockType.getRBButton(2).isSelected()) {
      po.setCustomer((Customer)srfCustomer.getPersistentObject());
      po.setCustomerOwned(false);
    } else if (rbStockType.getRBButton(3).isSelected()) {
      po.setCustomer((Customer)srfCustomer.getPersistentObject());
      po.setCustomerOwned(true);
    }
    po.setRemark(txtExternalRemark.getText());
    po.setInternalRemark(txtInternalRemark.getText());
    // The amount comes from the read-only total field, which recalculateTotalAmount keeps in step
    // with the lines.
    po.setOrderAmount(txtTotalOrderAmount.getValue());

    po.setOrderDate(dfOrderingDate.getSQLDate());
    po.setRequestedDate(dfRequestedDeliveryDate.getSQLDate());
    // An existing currency is never overwritten; the supplier's currency is only filled in when
    // the header has none.
    if (po.getCurrency() == null)
       po.setCurrency(currency);

    po.setAllPurchaseOrderLines(linesTable.getTableModel().getDataArray());
    // When no shipment type is in use, the header keeps its stored shipment type.
    if (isShipmentTypeUsed())
        po.setShipmentType((ShipmentType)cmbShipmentType.getSelectedItem());
    po.setOrderPriority((OrderPriority)cmbPriority.getSelectedItem());

    // The ship-to value and the stockroom and delivery point selections are written whichever
    // option is chosen. For options that do not use them, enableShipToOptions has already cleared
    // those widgets, so null is written. The delivery point gets the customer from the search
    // field attached.
    po.setShipTo(rbShipTo.getSelectedValue());
    po.setShipToStockroom((StockRoom)cmbShipToOtherStockRoom.getSelectedItem());
    po.setDeliveryPointLinkId((DeliveryPoint)cmbDeliveryPoint.getSelectedItem());
    if(po.getDeliveryPointLinkId() != null)
      po.getDeliveryPointLinkId().setCustomer((Customer)srfShipToCustomer.getPersistentObject());
    
    // Must follow the ship-to assignment above, because the address handling branches on the value
    // just written.
    mapScreenToObjectPOAddressInfo(po);
    
    mapScreenToObjectBillingInfo(po);
  }

  /**
   * Keeps the specific delivery address and its database flag. For option 3 a missing address
   * object is created and flagged 'I', and an existing one not flagged 'I' is marked 'U', so an
   * address created in this session stays an insert. For any other option an attached address is
   * flagged 'D' instead of being removed from the header.
   */
  private void mapScreenToObjectPOAddressInfo(PurchaseOrderHeader po)
  {
    if(po.getShipTo() == 3)
    {
      if(po.getPurchaseOrderAddressInfo() == null)
      {
        po.setPurchaseOrderAddressInfo(new PurchaseOrderAddressInfo(po.getID()));
        po.getPurchaseOrderAddressInfo().setDbFlag('I');
      }
      if(po.getPurchaseOrderAddressInfo().getDbFlag() != 'I')
      {
        po.getPurchaseOrderAddressInfo().setDbFlag('U');
      }
      po.getPurchaseOrderAddressInfo().setName(txtShipToName.getText());
      po.getPurchaseOrderAddressInfo().setExtraName1(txtShipToExtraName1.getText());
      po.getPurchaseOrderAddressInfo().setExtraName2(txtShipToExtraName2.getText());
      po.getPurchaseOrderAddressInfo().setStreet1(txtShipToStreet1.getText());
      po.getPurchaseOrderAddressInfo().setStreet2(txtShipToStreet2.getText());
      po.getPurchaseOrderAddressInfo().setZipCode(txtShipToZipCode.getText());
      po.getPurchaseOrderAddressInfo().setCity(txtShipToCity.getText());
      po.getPurchaseOrderAddressInfo().setCounty(txtShipToCounty.getText());
      po.getPurchaseOrderAddressInfo().setState(txtShipToState.getText());
      po.getPurchaseOrderAddressInfo().setCountry((Country)cmbShipToCountry.getSelectedItem());
    }
    else
    {
      if(po.getPurchaseOrderAddressInfo() != null)
      {
        po.getPurchaseOrderAddressInfo().setDbFlag('D');
      }
    }
  }

  /**
   * The legal entity is only kept when bill-to option 2 is chosen. Options 0 and 1 show an entity
   * taken from a stockroom, so the header's own is cleared.
   */
  private void mapScreenToObjectBillingInfo(PurchaseOrderHeader po)
  {
    po.setBillToCompany(rbBillToCompany.getSelectedValue());
    if( rbBillToCompany.getRBButton( 2 ).isSelected() )
    {
      po.setLegalEntity( (LegalEntity)cmbLegalEntity.getSelectedItem() );
    }
    else
    {
      po.setLegalEntity( null );
    }
  }

  /**
   * Fills a new header: status waiting for approval, the current business unit, the parent object
   * as ordering stockroom (so the parent must be a StockRoom), today as ordering date and the
   * current user as orderer. The requested date is tomorrow because validateObject, in add mode,
   * rejects a requested date that is not after today.
   */
  protected void putDefaultValues(PurchaseOrderHeader po)
  {
    po.setPurchaseOrderNumber(0);
    po.setStatus(statusWaitingForApproval);
    po.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
    po.setStockRoom((StockRoom)getParentObject());
    po.setOrderDate(new Date(System.currentTimeMillis()));
    po.setOrderUser_id(ProxyAppServer.getInstance().getSysUserProfile().getID());
    po.setRequestedDate(ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 1));
    po.setOrigin(2);
    // A failed lookup of the default purchase order priority is reported and leaves the priority
    // null.
    OrderPriority orderPriority = null;
    try {
        orderPriority = ProxyAppServer.getInstance().getGarmentMgr().getDefaultPriority(OrderPriority.OrderType.PURCHASEORDER, false);
    }
    catch(ServerArchipelException e)
    {
        ExceptionHandler.handle(e);
    }
    po.setOrderPriority(orderPriority);
    
    // Export and confirm dates start at the ABS maximum date and the batch number at 0. Type 0
    // hides the internal order section on the additional tab.
    po.setExportDate(ABSUtil.getABSMaxDate());
    po.setExportBatchnumber(0);
    po.setConfirmDate(ABSUtil.getABSMaxDate());
    po.setPurchaseorderType(0);
  }

  /**
   * Derives editability from the status and access level. readOnly holds for access level 1 or for
   * a completed or cancelled order, and waitForApprove needs the waiting status and access level
   * 0. At level 0, an order waiting for approval has editable dates and ship-to choices; for a
   * completed order, readOnly disables the external remark and the ship-to and bill-to choices.
   */
  protected void enableDisableFields(PurchaseOrderHeader po)
  {
    boolean isCompleted = po.getStatus().getID() == statusCompleted.getID();
    boolean isCancelled = po.getStatus().getID() == statusCancelled.getID();
    boolean isPartlyReceived = po.getStatus().getID() == statusPartlyReceived.getID();
    boolean isWaitingForApproval = po.getStatus().getID() == statusWaitingForApproval.getID();
    boolean isNew = po.getStatus().getID() == statusNew.getID();
    boolean enableBillingInfo = !isPartlyReceived && !isCompleted && !isCancelled;
    boolean hasOriginManual = po.getOrigin() == 2;

    readOnly = getAccessLevel() == 1 || isCompleted || isCancelled;
    waitForApprove = isWaitingForApproval && getAccessLevel() == 0;

    // The ordering stockroom is never editable on this form.
    cmbStockroom.setEnabled(false);
    // The supplier opens in add mode or for an inactive supplier. recalculateTotalAmount later
    // locks it once the table holds lines.
    cmbSupplier.setEnabled(addMode||supplierInactive);
    txtExternalRemark.setEnabled(!readOnly);
    dfOrderingDate.setEnabled(addMode || waitForApprove);
    dfRequestedDeliveryDate.setEnabled(addMode || waitForApprove);
    dfLastApprovalDate.setEnabled(false);
    dfDateSentToSupplier.setEnabled(false);

    dfConfirmedDeliveryDate.setEnabled(false);
    // The confirmed delivery date starts disabled. The checkbox, enabled only in confirm mode,
    // turns it on through its listener.
    cbCompleteConfirmation.setEnabled(confirmMode);

    dfFirstReceptionAt.setEnabled(false);
    dfLastReceptionAt.setEnabled(false);

    // The splitting section appears only with the POSPLIT module.
    titlePOSplitting.setVisible(hasPOSPLIT);
    btnSplittingCriteria.setVisible(hasPOSPLIT);

    txtTotalOrderAmount.setEnabled(false);
    txtTotalOrderAmount.setEditable(false);
    // The supplier type can be changed only for an order that is waiting for approval and has no
    // supplier yet; choosing a supplier locks it again.
    rbSupplierType.setEnabled(waitForApprove && po.getSupplier() == null);
    cmbPriority.setEnabled(getMode() == 1);
    srfCustomer.setEnabled(!rbStockType.getRBButton(1).isSelected());

    // The stock type stays editable only while the order waits for approval and has origin 2.
    if(isWaitingForApproval && hasOriginManual)
    {
      rbStockType.setEnabled(true);
    }
    else
    {
      rbStockType.setEnabled(false);
    }

    cbExportedToERPSystem.setEnabled(false);
    dfExportDateToFinanceSystem.setEnabled(false);

    dfStockDeliveryOrderExpectedDeliveryDate.setEnabled(false);

    dfRepresentativesOrderingDate.setEnabled(false);
    dfRepresentativesConfirmedDeliveryDate.setEnabled(false);
    dfFirstSupplierConfirmation.setEnabled(false);
    dfLastSupplierConfirmation.setEnabled(false);
    dfCancellationDate.setEnabled(false);

    // Ship-to choices open while the order waits for approval, or for a new order without advanced
    // purchasing, but never when readOnly. The stockroom, customer, delivery point and address
    // widgets also need the waiting status and their own option selected.
    rbShipTo.setEnabled( !readOnly && (isWaitingForApproval || (!hasADVANCEDPURCHASING && isNew)) );
    cmbShipToOtherStockRoom.setEnabled( isWaitingForApproval && rbShipTo.getRBButton(1).isSelected() );
    srfShipToCustomer.setEnabled( isWaitingForApproval && rbShipTo.getRBButton(2).isSelected() );
    cmbDeliveryPoint.setEnabled( isWaitingForApproval && rbShipTo.getRBButton(2).isSelected() );
    txtShipToName.setEnabled( isWaitingForApproval );
    enableDeliveryAddressFields( isWaitingForApproval && rbShipTo.getRBButton(3).isSelected() );

    // Billing choices stay open until the order is partly received, completed or cancelled; the
    // legal entity combo also requires option 2.
    rbBillToCompany.setEnabled( !readOnly && enableBillingInfo );
    cmbLegalEntity.setEnabled( enableBillingInfo && rbBillToCompany.getRBButton(2).isSelected() );
  }

  /**
   * Turns confirm mode on for the next mapping, as the boolean constructor does.
   */
  public void setConfirmMode()
  {
    this.confirmMode = true;
  }

  /**
   * Loads the header through the garment manager and remembers its amount and supplier before
   * mapping, because mapObjectToScreenHeader reads the supplier field to set the supplier-type
   * buttons.
   */
  public PersistentObject load(long id) throws Exception
  {
    PersistentObject po = ProxyAppServer.getInstance().getGarmentMgr().
                          genericLoad(id, PurchaseOrderHeader.class);
    initialAmount = ((PurchaseOrderHeader)po).getOrderAmount();
    supplier = ((PurchaseOrderHeader)po).getSupplier();
    return po;
  }

  /**
   * Saves the header, then sends any lines the table reports as changed in a second call that
   * updates their tax codes. A null or empty list skips that call.
   */
  public void store() throws Exception
  {
    ProxyAppServer.getInstance().getGarmentMgr().
        genericUpdate(getCurrentObject());
    ArrayList polList = linesTable.saveChangedLine();
    if (polList != null && polList.size()>0 )
       ProxyAppServer.getInstance().getGarmentMgr().updatePurchaseOrderLineTaxeCodes(polList);
                
  }

  /**
   * The server assigns the ID on creation. It is set on the header before the line details are
   * updated for the new order, because that update is keyed by it.
   */
  public void create() throws Exception
  {
    PersistentObject po = getCurrentObject();
    po.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(po));
    ProxyAppServer.getInstance().getGarmentMgr().updatePurchaseOrderLineDetailsForNewPO(po.getID());
  }

  public void remove() throws Exception
  {
  }

  //**************************GUI editor methods.

  protected void initialize()
  {
    // The resource bundle must be loaded first because every initializer reads its labels from it.
    // The initializers only create widgets; jbInit places them.
    res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

    initializeHeader();
    initializeAdditionalInformationTab();    
    initializeOrderedItemsTab();    
    initializeShipppingInformationTab();
    initializeBillingInformationTab();    
    initializeRepresentativesTab(); 
    initializeApprovalsTab();    
    initializeRemarksTab();    
    initializeConfirmationsTab();
  }

  private void initializeHeader()
  {
    //Header
    lblOrderingStockroom = new JLabel();
    lblOrderingStockroom.setText(res.getString("lblOrderingStockroom"));
    // The ordering stockroom combo lists the stockrooms of the current business unit.
    cmbStockroom = StockRoomComboBox.createComboBox();
    cmbStockroom.refreshCurrentBU();
    cmbStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblOrderingStockroom.setLabelFor(cmbStockroom);
    titleGeneralInformation  = new JABSFaddingLabel();
    titleGeneralInformation.setText(res.getString("titleGeneralInformation"));
    lblSupplier = new JLabel();
    lblSupplier.setText(res.getString("lblSupplier_Text"));
    // The listener reacts only to SELECTED events, so switching supplier runs
    // actionSupplierSelected once rather than again for the deselected item.
    cmbSupplier = SupplierComboBox.createComboBoxWithHightlightInactive();
    cmbSupplier.setNotNull(true);
    cmbSupplier.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbSupplier.addItemListener(new ItemListener()
    {
        @Override
      public void itemStateChanged(ItemEvent e)
      {
        if (e.getStateChange() == ItemEvent.SELECTED)
          actionSupplierSelected();
      }
    });
    lblSupplier.setLabelFor(cmbSupplier);
    lblPurchaseOrderNumber = new JLabel();
    lblPurchaseOrderNumber.setText(res.getString("lblPurchaseOrderNumber"));
    txtPurchaseOrderNumber = new JABSRedisplayField();
    txtPurchaseOrderNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblPurchaseOrderNumber.setLabelFor(txtPurchaseOrderNumber);
    lblStatus = new JLabel();
    lblStatus.setText(res.getString("lblStatus_Text"));
    txtStatus = new JABSRedisplayField();
    txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblPriority = new JLabel();
    lblPriority.setText(res.getString("lblPriority"));
    cmbPriority = OrderPriorityComboBox.createComboBoxEmptyCombobox();
    cmbPriority.refreshForOrderType(OrderPriority.OrderType.PURCHASEORDER, true);
    // A null selection leaves the previous colour and category text in place.
    cmbPriority.addActionListener(new ActionListener() 
    {
        public void actionPerformed(ActionEvent e)
        {
            if (cmbPriority.getSelectedItem() != null)
            {
                cmbPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(((OrderPriority)cmbPriority.getSelectedItem()).getPriorityColor()));
                txtPriorityCategory.setText(getCategoryDescription(((OrderPriority)cmbPriority.getSelectedItem()).getPurchaseCategory()));
            }
        }
    });
    lblPriorityCategory = new JLabel();
    lblPriorityCategory.setText(res.getString("lblPriorityCategory"));
    txtPriorityCategory = new JABSRedisplayField();
    // Buttons of this group are addressed by the numbers 1 and 2, which are the option values of
    // SupplierTypeRBBtnGroup.
    rbSupplierType = new SupplierTypeRBBtnGroup().createABSRBBtnGroup();
    lblOrderingDate = new JLabel();
    lblOrderingDate.setText(res.getString("lblOrderingDate"));
    dfOrderingDate = new JABSDateField();
    lblOrderingDate.setLabelFor(dfOrderingDate);
    lblRequestedDeliveryDate = new JLabel();
    lblRequestedDeliveryDate.setText(res.getString("lblRequestedDeliveryDate"));
    dfRequestedDeliveryDate = new JABSDateField();
    lblRequestedDeliveryDate.setLabelFor(dfRequestedDeliveryDate);
    lblOrigin = new JLabel();
    lblOrigin.setText(res.getString("lblOrigin_Text"));
    txtOrigin = new JABSRedisplayField();
    txtOrigin.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblTotalOrderAmount = new JLabel();
    lblTotalOrderAmount.setText(res.getString("lblTotalOrderAmount"));

    // Fourteen columns wide and right-aligned. It is disabled by enableDisableFields and shows the
    // amount recalculateTotalAmount computes.
    txtTotalOrderAmount = new JABSRealTextField(14);
    txtTotalOrderAmount.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtTotalOrderAmount.setHorizontalAlignment(JABSRealTextField.RIGHT);
    txtCurrency = new JABSRedisplayField();
    txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
  }

  private void initializeAdditionalInformationTab()
  {
    titleAdditionalOrderInformation =
          new JABSFaddingLabel();
    titleAdditionalOrderInformation.setText(res.getString("titleAdditionalOrderInformation"));
    lblBusinessUnit = new JLabel();
    lblBusinessUnit.setText(res.getString("lblBusinessUnit"));
    txtBusinessUnit = new JABSRedisplayField();
    txtBusinessUnit.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblShipmentType = new JLabel();
    lblShipmentType.setText(res.getString("shipmentType_Desc"));
    cmbShipmentType = ShipmentTypeComboBox.createComboBox(true, true);
    cmbShipmentType.setNotNull(false);
    cmbShipmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // An inactive shipment type is flagged with an orange background. An active one, or no
    // selection, restores the look-and-feel text field background.
    cmbShipmentType.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent evt)
      {
        if (cmbShipmentType != null && evt.getSource() == cmbShipmentType)
        {
          if (cmbShipmentType.getSelectedItem() != null)
          {
              if (!((ShipmentType)cmbShipmentType.getSelectedItem()).isActive())
              {
                  cmbShipmentType.setBgColor(Color.ORANGE);
              }
              else 
                  cmbShipmentType.setBgColor(UIManager.getColor("TextField.background"));
          }
          else
              cmbShipmentType.setBgColor(UIManager.getColor("TextField.background"));
        }
      }
    });

    lblPlantCompany = new JLabel();
    lblPlantCompany.setText(res.getString("lblPlantCompany"));
    txtPlantCompany = new JABSRedisplayField();
    txtPlantCompany.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    titleExportInformation =
          new JABSFaddingLabel();
    titleExportInformation.setText(res.getString("titleExportInformation"));
    lblExportedToERPSystem = new JLabel();
    lblExportedToERPSystem.setText(res.getString("lblExportedToERPSystem"));
    cbExportedToERPSystem = new JABSCheckBox();
    cbExportedToERPSystem.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblExportDateToFinanceSystem = new JLabel();
    lblExportDateToFinanceSystem.setText(res.getString("lblExportDateToFinanceSystem"));
    dfExportDateToFinanceSystem = new JABSDateField();
    dfExportDateToFinanceSystem.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblExportBatchNumber = new JLabel();
    lblExportBatchNumber.setText(res.getString("lblExportBatchNumber"));
    txtBatchNumber = new JABSRedisplayField();
    txtBatchNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    titleInternalPurchaseOrderInformation =
            new JABSFaddingLabel();
    titleInternalPurchaseOrderInformation.setText(res.getString("titleInternalPurchaseOrderInformation"));
    lblStockDeliveryOrderNumber = new JLabel();
    lblStockDeliveryOrderNumber.setText(res.getString("lblStockDeliveryOrderNumber"));
    txtStockDeliveryOrderNumber = new JABSRedisplayField();
    txtStockDeliveryOrderNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblSupplyingStockroom = new JLabel();
    lblSupplyingStockroom.setText(res.getString("lblSupplyingStockroom"));
    txtSupplyingStockroom = new JABSRedisplayField();
    txtSupplyingStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblStockDeliveryOrderStatus = new JLabel();
    lblStockDeliveryOrderStatus.setText(res.getString("lblStatus_Text"));
    txtStockDeliveryOrderStatus = new JABSRedisplayField();
    txtStockDeliveryOrderStatus.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblStockDeliveryOrderExpectedDeliveryDate = new JLabel();
    lblStockDeliveryOrderExpectedDeliveryDate.setText(res.getString("lblStockDeliveryOrderExpectedDeliveryDate"));
    dfStockDeliveryOrderExpectedDeliveryDate = new JABSDateField();
    dfStockDeliveryOrderExpectedDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    titleStockType  = new JABSFaddingLabel();
    titleStockType.setText(res.getString("titleStockType"));
    lblStockType = new JLabel();
    lblStockType.setText(res.getString("lblStockType"));
    rbStockType = new StockTypeRBBtnGroup().createABSRBBtnGroup();
    // Any stock type other than button 1 enables the customer field and makes it mandatory. Button
    // 1 clears and disables it, so mapScreenToObject then writes no customer.
    rbStockType.addActionListener(a -> 
    {
            if (!rbStockType.getRBButton(1).isSelected()) 
            {
                srfCustomer.setEnabled(true);
                srfCustomer.setNotNull(true);
            } 
        else 
        {
                srfCustomer.setPersistentObject(null);
                srfCustomer.setEnabled(false);
                srfCustomer.setNotNull(false);
        }
    });
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer"));
    srfCustomer = new JABSCustomerSearchField();
    srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    srfCustomer.setFilterForCustomerRelated(1);
    srfCustomer.getAccessibleContext().setAccessibleName(res.getString("lblCustomer"));
    titlePurchaseOrderConfirmation  = new JABSFaddingLabel();
    titlePurchaseOrderConfirmation.setText(res.getString("titlePurchaseOrderConfirmation"));
    lblConfirmedDeliveryDate = new JLabel();
    lblConfirmedDeliveryDate.setText(res.getString("lblConfirmedDeliveryDate"));
    dfConfirmedDeliveryDate = new JABSDateField();
    dfConfirmedDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // The confirmed delivery date is mandatory and is enabled only while the complete-confirmation
    // checkbox is ticked.
    dfConfirmedDeliveryDate.setEndDateField();
    dfConfirmedDeliveryDate.setNotNull(true);
    lblConfirmedDeliveryDate.setLabelFor(dfConfirmedDeliveryDate);
    cbCompleteConfirmation = new JABSCheckBox();
    cbCompleteConfirmation.setText(res.getString("cbCompleteConfirmation"));
    cbCompleteConfirmation.addActionListener(new ActionListener()
    {
            @Override
      public void actionPerformed(ActionEvent e)
      {
        dfConfirmedDeliveryDate.setEnabled(cbCompleteConfirmation.isSelected());
      }
    });
    titlePOSplitting  = new JABSFaddingLabel();
    titlePOSplitting.setText(res.getString("titlePOSplitting"));
    btnSplittingCriteria = new JABSButton();
    btnSplittingCriteria.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    btnSplittingCriteria.setText(res.getString("btnSplittingCriteria"));
    // Opens the splitting criteria dialog for the current header; enableDisableFields shows the
    // button only with the POSPLIT module.
    btnSplittingCriteria.addActionListener(new ActionSplittingCriteria());
  }
  
  /**
   * Adapter that lets the splitting button run actionSplittingCriteria; although it is an
   * AbstractAction, it is registered as a plain ActionListener.
   */
  private class ActionSplittingCriteria extends AbstractAction
  {
          @Override
    public void actionPerformed(ActionEvent e)
    {
      actionSplittingCriteria();
    }
  }
  
  private void actionSplittingCriteria()
  {
    // The dialog is modal and shows itself from its constructor, so this line returns only after
    // the dialog has been closed.
    splittingCriteriaDialog = new SplittingCriteriaDialog( getParentFrame(),(PurchaseOrderHeader)getObject());
  }

  /** Modal dialog showing the splitting criteria of a purchase order. */
  public class SplittingCriteriaDialog extends ABSSimpleDialog
  {
    private JABSPresentationObject parentDataEntryForm;
    private Frame                frame;
    /**
     * The embedded splitting criteria panel; actionsBeforeClosing destroys it and sets this field
     * to null.
     */
    private JSplittingCriteria         absPresentationObject;
    private PurchaseOrderHeader      po;
    private JABSSaveAndExitButton btnSave;

    /**
     * @param frame the owner frame
     * @param po the purchase order whose splitting criteria are shown
     */
    public SplittingCriteriaDialog(Frame frame,PurchaseOrderHeader po)
    {
      // Builds, sizes and centres the dialog, then shows it. A failing jbInit is only printed, and
      // the dialog is still displayed.
      super(frame);
      this.frame = frame;
      this.po = po;
      try
      {
        jbInit();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      pack();
      centerDialog();
      setLocationRelativeTo(frame);
      // setModal precedes setVisible, so setVisible blocks the caller until the dialog closes.
      setModal(true);
      setVisible(true);
    }

    /**
     * The embedded panel gets no parent presentation object, the outer form's mode and the header,
     * and fills the centre of the content pane.
     */
    public void jbInit() throws Exception
    {
      super.jbInit();
      setTitleDialog(JPurchaseOrder.this.res.getString("btnSplittingCriteria"));
      absPresentationObject = new JSplittingCriteria(this);
      absPresentationObject.setParentFrame(frame);
      absPresentationObject.setParentPresentationObject(null);
      absPresentationObject.setMode(JPurchaseOrder.this.getMode());
      absPresentationObject.setCurrentObject(po);
      JPanel centerPanel1 = new JPanel(new BorderLayout());
      centerPanel1.add(absPresentationObject,BorderLayout.CENTER);
      getContentPane().add(centerPanel1, BorderLayout.CENTER);
    }

    /**
     * @return true so that the dialog closes
     */
    protected boolean actionsBeforeClosing()
    {
      // The panel is destroyed before the dialog closes, and the reference is dropped so the
      // destroyed panel is not used again.
      absPresentationObject.actionDestroy();
      absPresentationObject =null;
      return true;
    }

    private void actionSave()
    {      
      absPresentationObject.getCurrentObject();
      actionClose();
    }

    protected JABSScrollableToolBar buildToolBar()
    {
      // Save is reachable by F10 anywhere in the focused window and by clicking the button; both
      // paths call actionSave and log the user action.
      AbstractAction saveAction = new AbstractAction("save")
      {
              @Override
        public void actionPerformed(ActionEvent e)
        {
          actionSave();
          debugUserAction("actionSave");
        }
      };
      btnSave = new JABSSaveAndExitButton(true);
      btnSave.setTABTraverseable(false);
      btnSave.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10,
                                                                                         0, true),
                                                                 "save");
      btnSave.getActionMap().put(saveAction.getValue(AbstractAction.NAME),
                                 saveAction);
      btnSave.addActionListener(new ActionListener()
      {
              @Override
        public void actionPerformed(ActionEvent e)
        {
          actionSave();
          debugUserAction("actionSave");
        }
      });
      // Save shows only when the outer form is in mode 1. The inherited exit button is hidden and
      // out of tab order, but it is still added to the toolbar.
      btnSave.setVisible(JPurchaseOrder.this.getMode() == 1);
      btnExit.setVisible(false);
      btnExit.setTABTraverseable(false);
      btnExit.addActionListener(new ActionListener()
      {
              @Override
        public void actionPerformed(ActionEvent e)
        {
          actionClose();
        }
      });
      ArrayList listToolBar = new ArrayList();
      listToolBar.add(btnSave);
      listToolBar.add(btnExit);
      return (new JABSScrollableToolBar(listToolBar));
    }
  }

  private void initializeOrderedItemsTab()
  {
    titleOrderedItems  = new JABSFaddingLabel();
    titleOrderedItems.setText(res.getString("titleOrderedItems"));
    // The lines table is subclassed to guard adding a line. Without a selected supplier a message
    // is shown and the add is refused. If no currency is known yet, actionSupplierSelected runs to
    // load it, and that method only acts in add mode.
    linesTable = new PurchaseOrderLinesTable( this )
    {
       protected boolean actionsBeforeAdd() throws Exception 
   {
        if(JPurchaseOrder.this.cmbSupplier.getSelectedItem() == null)
        {
          JOptionPane.showMessageDialog(this, res.getString(
              "msgAddSupplier"));
          return false;
        }
        if(JPurchaseOrder.this.currency == null)
        {
           JPurchaseOrder.this.actionSupplierSelected();
        }
        return true;
      }
    };
    linesTable.setPreferredSize(new Dimension(400, 200));
    // Every change to the lines model recalculates the order total.
    linesTable.getTableModel().addTableModelListener(new
        TableModelListener()
    {
            @Override
      public void tableChanged(TableModelEvent e)
      {
        recalculateTotalAmount();
      }
    });
  }

  protected void initializeShipppingInformationTab()
  {
    titleShipppingInformation  = new JABSFaddingLabel();
    titleShipppingInformation.setText(res.getString("titleShipppingInformation"));

    // Changing the ship-to option remaps the address section from the current header, which also
    // clears the header fields of the other options.
    rbShipTo = new ShipToRBtnGroup().createABSRBBtnGroup();
    rbShipTo.addActionListener(a -> 
    {
            PurchaseOrderHeader po = (PurchaseOrderHeader)currentObject;
            mapObjectToScreenShippingDetails(po);
    });

    cmbShipToOtherStockRoom = StockRoomComboBox.createComboBox();
    cmbShipToOtherStockRoom.refresh(null);
    cmbShipToOtherStockRoom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbShipToOtherStockRoom.addActionListener(a -> 
    {
        actionShipToOtherStockroomSelected();
    });
    cmbShipToOtherStockRoom.getAccessibleContext().setAccessibleName(res.getString("rbShipToOtherStockroom"));

    srfShipToCustomer = new JABSCustomerSearchField();
    srfShipToCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // The ship-to customer search is filtered by the ID of the current business unit.
    srfShipToCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(ABSSettings.getCurrentBusinessUnit().getID());
    srfShipToCustomer.addActionListener(a -> 
    {
        actionShipToCustomerSelected();
    });
    srfShipToCustomer.getAccessibleContext().setAccessibleName(res.getString("rbShipToCustomer"));

    lblDeliveryPoint = new JLabel();
    lblDeliveryPoint.setText(res.getString("lblDeliveryPoint"));
    cmbDeliveryPoint = DeliveryPointComboBox.createComboBox();
    cmbDeliveryPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbDeliveryPoint.addActionListener(a -> 
    {
        actionShipToDeliveryPointSelected();
    });
    lblDeliveryPoint.setLabelFor(cmbDeliveryPoint);

    lblShipToName = new JLabel();
    lblShipToName.setText(res.getString("lblName"));
    txtShipToName = new JABSStringTextField();
    txtShipToName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    // Name, extra names, streets and city accept 30 characters; county and state accept 20.
    txtShipToName.setNoOfChars(30);
    lblShipToName.setLabelFor(txtShipToName);

    lblShipToExtraName1 = new JLabel();
    lblShipToExtraName1.setText(res.getString("lblExtraName1"));
    txtShipToExtraName1 = new JABSStringTextField();
    txtShipToExtraName1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToExtraName1.setNoOfChars(30);
    lblShipToExtraName1.setLabelFor(txtShipToExtraName1);

    lblShipToExtraName2 = new JLabel();
    lblShipToExtraName2.setText(res.getString("lblExtraName2"));
    txtShipToExtraName2 = new JABSStringTextField();
    txtShipToExtraName2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToExtraName2.setNoOfChars(30);
    lblShipToExtraName2.setLabelFor(txtShipToExtraName2);

    lblShipToStreet1 = new JLabel();
    lblShipToStreet1.setText(res.getString("lblStreet1"));
    txtShipToStreet1 = new JABSStringTextField();
    txtShipToStreet1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToStreet1.setNoOfChars(30);
    lblShipToStreet1.setLabelFor(txtShipToStreet1);

    lblShipToStreet2 = new JLabel();
    lblShipToStreet2.setText(res.getString("lblStreet2"));
    txtShipToStreet2 = new JABSStringTextField();
    txtShipToStreet2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToStreet2.setNoOfChars(30);
    lblShipToStreet2.setLabelFor(txtShipToStreet2);

    lblShipToZipCode = new JLabel();
    lblShipToZipCode.setText(res.getString("lblZipCode"));
    txtShipToZipCode = new JABSTextField();
    txtShipToZipCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblShipToZipCode.setLabelFor(txtShipToZipCode);

    lblShipToCity = new JLabel();
    lblShipToCity.setText(res.getString("lblCity"));
    txtShipToCity = new JABSStringTextField();
    txtShipToCity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToCity.setNoOfChars(30);
    lblShipToCity.setLabelFor(txtShipToCity);

    lblShipToCounty = new JLabel();
    lblShipToCounty.setText(res.getString("lblCounty"));
    txtShipToCounty = new JABSStringTextField();
    txtShipToCounty.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToCounty.setNoOfChars(20);
    lblShipToCounty.setLabelFor(txtShipToCounty);

    lblShipToState = new JLabel();
    lblShipToState.setText(res.getString("lblState"));
    txtShipToState = new JABSStringTextField();
    txtShipToState.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    txtShipToState.setNoOfChars(20);
    lblShipToState.setLabelFor(txtShipToState);

    lblShipToCountry = new JLabel();
    lblShipToCountry.setText(res.getString("lblCountry"));
    cmbShipToCountry = CountryComboBox.createComboBox();
    cmbShipToCountry.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblShipToCountry.setLabelFor(cmbShipToCountry);
  }

  protected void initializeBillingInformationTab()
  {
    titleBillingInformation  = new JABSFaddingLabel();
    titleBillingInformation.setText(res.getString("titleBillingInformation"));
    lblBillToParty = new JLabel();
    lblBillToParty.setText(res.getString("lblBillToParty"));
    // Changing the bill-to option refills the billing fields for the current header.
    rbBillToCompany = new BillToRBtnGroup().createABSRBBtnGroup();
    rbBillToCompany.addActionListener(a -> 
    {
        PurchaseOrderHeader po = (PurchaseOrderHeader)currentObject;
        actionBillToCompanySelected(po);
    });

    lblLegalEntity = new JLabel();
    lblLegalEntity.setText(res.getString("lblLegalEntity"));
    cmbLegalEntity = LegalEntityComboBox.createComboBox();
    cmbLegalEntity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    cmbLegalEntity.addActionListener(a -> 
    {
        actionLegalEntitySelected();
    });

    lblLegalName = new JLabel();
    lblLegalName.setText(res.getString("lblLegalName"));
    txtLegalName = new JABSRedisplayField();
    txtLegalName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblBillToExtraName1 = new JLabel();
    lblBillToExtraName1.setText(res.getString("lblExtraName1"));
    txtBillToExtraName1 = new JABSRedisplayField();
    txtBillToExtraName1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblBillToExtraName2 = new JLabel();
    lblBillToExtraName2.setText(res.getString("lblExtraName2"));
    txtBillToExtraName2 = new JABSRedisplayField();
    txtBillToExtraName2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblBillToStreet1 = new JLabel();
    lblBillToStreet1.setText(res.getString("lblStreet1"));
    txtBillToStreet1 = new JABSRedisplayField();
    txtBillToStreet1.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToStreet1.setLabelFor(txtBillToStreet1);

    lblBillToStreet2 = new JLabel();
    lblBillToStreet2.setText(res.getString("lblStreet2"));
    txtBillToStreet2 = new JABSRedisplayField();
    txtBillToStreet2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToStreet2.setLabelFor(txtBillToStreet2);

    lblBillToZipCode = new JLabel();
    lblBillToZipCode.setText(res.getString("lblZipCode"));
    txtBillToZipCode = new JABSRedisplayField();
    txtBillToZipCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblBillToZipCode.setLabelFor(txtBillToZipCode);

    lblBillToCity = new JLabel();
    lblBillToCity.setText(res.getString("lblCity"));
    txtBillToCity = new JABSRedisplayField();
    txtBillToCity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToCity.setLabelFor(txtBillToCity);

    lblBillToCounty = new JLabel();
    lblBillToCounty.setText(res.getString("lblCounty"));
    txtBillToCounty = new JABSRedisplayField();
    txtBillToCounty.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToCounty.setLabelFor(txtBillToCounty);

    lblBillToState = new JLabel();
    lblBillToState.setText(res.getString("lblState"));
    txtBillToState = new JABSRedisplayField();
    txtBillToState.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToState.setLabelFor(txtBillToState);

    lblBillToCountry = new JLabel();
    lblBillToCountry.setText(res.getString("lblCountry"));
    txtBillToCountry = new JABSRedisplayField();
    txtBillToCountry.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblBillToCountry.setLabelFor(txtBillToCountry);

  }

  private void initializeRepresentativesTab()
  {
    titleRepresentatives  = new JABSFaddingLabel();
    titleRepresentatives.setText(res.getString("titleRepresentatives"));
    lblRepresentativesOrderingDate = new JLabel();
    lblRepresentativesOrderingDate.setText(res.getString("lblOrderingDate"));
    dfRepresentativesOrderingDate = new JABSDateField();
    dfRepresentativesOrderingDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblRepresentativesOrderingDate.setLabelFor(dfRepresentativesOrderingDate);
    // All nine "by" labels use the same resource text; each sits between an event date and the
    // user description that goes with it.
    lblBy1 = new JLabel();
    lblBy1.setText(res.getString("lblBy1_Text"));
    txtOrderedUser = new JABSRedisplayField();
    txtOrderedUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLastApprovalDate = new JLabel();
    lblLastApprovalDate.setText(res.getString("lblLastApprovalDate"));
    dfLastApprovalDate = new JABSDateField();
    dfLastApprovalDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblLastApprovalDate.setLabelFor(dfLastApprovalDate);
    lblBy2 = new JLabel();
    lblBy2.setText(res.getString("lblBy1_Text"));
    txtLastApprovalUser = new JABSRedisplayField();
    txtLastApprovalUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblDateSentToSupplier = new JLabel();
    lblDateSentToSupplier.setText(res.getString("lblDateSentToSupplier"));
    dfDateSentToSupplier = new JABSDateField();
    lblDateSentToSupplier.setLabelFor(dfDateSentToSupplier);
    lblBy3 = new JLabel();
    lblBy3.setText(res.getString("lblBy1_Text"));
    txtSentToSupplierUser = new JABSRedisplayField();
    txtSentToSupplierUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblRepresentativesConfirmedDeliveryDate = new JLabel();
    lblRepresentativesConfirmedDeliveryDate.setText(res.getString("lblConfirmedDeliveryDate"));
    dfRepresentativesConfirmedDeliveryDate = new JABSDateField();
    dfRepresentativesConfirmedDeliveryDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblRepresentativesConfirmedDeliveryDate.setLabelFor(dfRepresentativesConfirmedDeliveryDate);
    lblBy4 = new JLabel();
    lblBy4.setText(res.getString("lblBy1_Text"));
    txtConfirmedDeliveryDateUser = new JABSRedisplayField();
    txtConfirmedDeliveryDateUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblFirstSupplierConfirmation = new JLabel();
    lblFirstSupplierConfirmation.setText(res.getString("lblFirstSupplierConfirmation"));
    dfFirstSupplierConfirmation = new JABSDateField();
    dfFirstSupplierConfirmation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblFirstSupplierConfirmation.setLabelFor(dfFirstSupplierConfirmation);
    lblBy5 = new JLabel();
    lblBy5.setText(res.getString("lblBy1_Text"));
    txtFirstSupplierConfirmationUser = new JABSRedisplayField();
    txtFirstSupplierConfirmationUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLastSupplierConfirmation = new JLabel();
    lblLastSupplierConfirmation.setText(res.getString("lblLastSupplierConfirmation"));
    dfLastSupplierConfirmation = new JABSDateField();
    dfLastSupplierConfirmation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblLastSupplierConfirmation.setLabelFor(dfLastSupplierConfirmation);
    lblBy6 = new JLabel();
    lblBy6.setText(res.getString("lblBy1_Text"));
    txtLastSupplierConfirmationUser = new JABSRedisplayField();
    txtLastSupplierConfirmationUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblFirstReceptionAt = new JLabel();
    lblFirstReceptionAt.setText(res.getString("lblFirstReceptionAt"));
    dfFirstReceptionAt = new JABSDateField();

    dfFirstReceptionAt.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblFirstReceptionAt.setLabelFor(dfFirstReceptionAt);
    lblBy7 = new JLabel();
    lblBy7.setText(res.getString("lblBy1_Text"));
    txtFirstReceptionUser = new JABSRedisplayField();
    txtFirstReceptionUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLastReceptionAt = new JLabel();
    lblLastReceptionAt.setText(res.getString("lblLastReceptionAt"));
    dfLastReceptionAt = new JABSDateField();
    dfLastReceptionAt.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblLastReceptionAt.setLabelFor(dfLastReceptionAt);
    lblBy8 = new JLabel();
    lblBy8.setText(res.getString("lblBy1_Text"));
    txtLastReceptionUser = new JABSRedisplayField();
    txtLastReceptionUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblCancellationDate = new JLabel();
    lblCancellationDate.setText(res.getString("lblCancellationDate"));
    dfCancellationDate = new JABSDateField();
    dfCancellationDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblCancellationDate.setLabelFor(dfCancellationDate);
    lblBy9 = new JLabel();
    lblBy9.setText(res.getString("lblBy1_Text"));
    txtCancellationDateUser = new JABSRedisplayField();
    txtCancellationDateUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
  }
  
    private void initializeApprovalsTab()
  {
     titleApprovals = new JABSFaddingLabel();
     titleApprovals.setText(res.getString(""));
     // The approvals table is always created, because mapObjectToScreen populates it even when
     // jbInit adds no approvals tab.
     purchaseOrderApprovalsTable = new PurchaseOrderApprovalsTable(this);
  }

  private void initializeRemarksTab()
  {
    titleRemarks = new JABSFaddingLabel();
    titleRemarks.setText(res.getString("titleRemarks"));
    titleExternalRemark = new JABSFaddingLabel();
    titleExternalRemark.setText(res.getString("titleExternalRemark"));
    titleInternalRemark = new JABSFaddingLabel();
    titleInternalRemark.setText(res.getString("titleInternalRemark"));

    // Both remark areas are 10 rows by 30 columns and limited to 300 characters.
    txtExternalRemark = new JABSTextArea(10, 30);
    txtExternalRemark.setNoOfChars(300);
    txtInternalRemark = new JABSTextArea(10, 30);
    txtInternalRemark.setNoOfChars(300);
  }

  private void initializeConfirmationsTab()
  {
    titlePurchaseOrderConfirmations = new JABSFaddingLabel();
    titlePurchaseOrderConfirmations.setText(res.getString("titlePurchaseOrderConfirmations"));
    lblTotalQtyPOLines = new JLabel();
    lblTotalQtyPOLines.setText(res.getString("lblTotalQtyPOLines"));
    txtTotalQtyPOLines = new JABSRedisplayField();
    txtTotalQtyPOLines.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblTotalQtyPOLinesFormula = new JLabel();
    lblTotalQtyPOLinesFormula.setText(res.getString("lblTotalQtyPOLinesFormula"));
    lblTotalQtyConfirmedBySupplier = new JLabel();
    lblTotalQtyConfirmedBySupplier.setText(res.getString("lblTotalQtyConfirmedBySupplier"));
    txtTotalQtyConfirmedBySupplier = new JABSRedisplayField();
    txtTotalQtyConfirmedBySupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblTotalQtyConfirmedBySupplierFormula = new JLabel();
    lblTotalQtyConfirmedBySupplierFormula.setText(res.getString("lblTotalQtyConfirmedBySupplierFormula"));
    lblDifference = new JLabel();
    lblDifference.setText(res.getString("lblDifference"));
    txtDifference = new JABSRedisplayField();

    // The confirmations table is always created, because mapObjectToScreenConfirmationsTab fills
    // it whether or not its tab is shown.
    confirmationsTable = new POLineConfirmationsTable(this);
  }

  /**
   * Creates the widgets, reads the advanced purchasing flag and approval rule, then adds the tabs
   * in display order. The flags must be read before layout because they decide which tabs exist.
   * If the lookup fails, both stay at their defaults and the billing, approvals and confirmations
   * tabs are left out.
   */
  protected void jbInit()
  {
    initialize();
    gridBagPanel = new ABSGridBagPanel();
    workPanel = new JTabbedPane();

    try
    {
      hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(ABSSettings.
          getCurrentBusinessUnit().
          getPlant().getCode(),
          "ADVANCEDPURCHASING");

      settingPOAPPROVALRULE = ProxyAppServer.getInstance().getIntegerSettingValue("POAPPROVALRULE");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }

    jbInitHeader();

    jbInitAdditionalInformationTab();

    jbInitOrderedItemsTab();

    jbInitShippingInformationTab();

    if(hasADVANCEDPURCHASING)
    {
      jbInitBillingInformationTab();
    }

    // The representatives tab must be built before the approvals tab, because that tab is added
    // inside the representatives' nested tabbed pane.
    jbInitRepresentativesTab();

    if (settingPOAPPROVALRULE != 0)
    {
        jbInitApprovalsTab();
    }
  

    jbInitRemarksTab();

    if(hasADVANCEDPURCHASING)
    {
      jbInitConfirmationsTab();
    }

    //HEADER
    JPanel panel1 = new JPanel(new BorderLayout());
    // The header grid sits above the tabbed work panel, which takes the remaining space.
    panel1.add(gridBagPanel, BorderLayout.CENTER);

    this.setLayout(new BorderLayout());
    this.add(panel1, BorderLayout.NORTH);
    this.add(workPanel, BorderLayout.CENTER);
  }

  private void jbInitHeader()
  {
    // The row counter is post-incremented on the last component of each row, so the next call
    // starts a new grid row.
    int line = 1;
    gridBagPanel.addComponent(lblOrderingStockroom, line, 1);
    gridBagPanel.addFilledComponent(cmbStockroom, line++, 2, 2, 1, 2);
    gridBagPanel.addFilledComponent(titleGeneralInformation, line++, 1, 8, 1, 2);

    gridBagPanel.addComponent(lblSupplier, line, 1);
    gridBagPanel.addFilledComponent(cmbSupplier, line, 2, 2, 1, 2);
    gridBagPanel.addComponent(rbSupplierType.getRBButton(1), line, 4, 1, 1);
    gridBagPanel.addComponent(rbSupplierType.getRBButton(2), line++, 5, 1, 1);
    gridBagPanel.addComponent(lblPurchaseOrderNumber, line, 1);
    gridBagPanel.addFilledComponent(txtPurchaseOrderNumber, line, 2, 2, 1,
                                    2);
    gridBagPanel.addComponent(lblOrderingDate, line, 4);
    gridBagPanel.addFilledComponent(dfOrderingDate, line++, 5, 1, 1,
                                    2);
    gridBagPanel.addComponent(lblStatus, line, 1);
    gridBagPanel.addFilledComponent(txtStatus, line, 2, 2, 1, 2);
    gridBagPanel.addComponent(lblRequestedDeliveryDate, line, 4);
    gridBagPanel.addFilledComponent(dfRequestedDeliveryDate, line++, 5, 1, 1,
                                    2);
    gridBagPanel.addComponent(lblPriority, line, 1);
    gridBagPanel.addFilledComponent(cmbPriority, line, 2, 2, 1, 2);
    gridBagPanel.addComponent(lblOrigin, line, 4);
    gridBagPanel.addFilledComponent(txtOrigin, line++, 5, 2, 1,
                                    2);
    gridBagPanel.addComponent(lblPriorityCategory, line, 1);
    gridBagPanel.addFilledComponent(txtPriorityCategory, line, 2, 2, 1, 2);
    gridBagPanel.addComponent(lblTotalOrderAmount, line, 4);
    gridBagPanel.addFilledComponent(txtTotalOrderAmount, line, 5, 2, 1,
                                    2);
    gridBagPanel.addComponent(txtCurrency, line++, 7, 1, 1);
  }

  private void jbInitAdditionalInformationTab()
  {
    //ADDITIONAL INFORMATION TAB
    panelOrderingInformation = new ABSGridBagPanel();
    panel2 = new JPanel();


    int line = 1;
    panelOrderingInformation.addFilledComponent(titleAdditionalOrderInformation,
                                                line, 1, 2, 1,
                                                2);
    panelOrderingInformation.addFilledComponent(titleExportInformation, line++,
                                                3, 2, 1, 2);
    panelOrderingInformation.addComponent(lblBusinessUnit, line, 1);
    panelOrderingInformation.addFilledComponent(txtBusinessUnit, line, 2, 1, 1,
                                                2);
    panelOrderingInformation.addComponent(lblExportedToERPSystem, line, 3);
    panelOrderingInformation.addFilledComponent(cbExportedToERPSystem, line++, 4,
                                                1, 1, 2);
    panelOrderingInformation.addComponent(lblPlantCompany, line, 1);
    panelOrderingInformation.addFilledComponent(txtPlantCompany, line, 2,
                                                1, 1, 2);
    panelOrderingInformation.addComponent(lblExportDateToFinanceSystem, line, 3);
    panelOrderingInformation.addComponent(dfExportDateToFinanceSystem, line++, 4,
                                                1, 1);

    panelOrderingInformation.addComponent(lblShipmentType, line, 1);
    panelOrderingInformation.addFilledComponent(cmbShipmentType, line, 2,
                                                1, 1, 2);
    panelOrderingInformation.addComponent(lblExportBatchNumber, line, 3);
    panelOrderingInformation.addFilledComponent(txtBatchNumber, line++, 4, 1, 1, 2);

    panelOrderingInformation.addFilledComponent(titleInternalPurchaseOrderInformation,line++, 1, 4, 1,2);
    panelOrderingInformation.addComponent(lblStockDeliveryOrderNumber, line,          1);
    panelOrderingInformation.addFilledComponent(txtStockDeliveryOrderNumber, line,    2, 1, 1, 2);
    panelOrderingInformation.addComponent(lblStockDeliveryOrderStatus, line,          3);
    panelOrderingInformation.addFilledComponent(txtStockDeliveryOrderStatus, line++,  4, 1, 1, 2);

    panelOrderingInformation.addComponent(lblSupplyingStockroom, line, 1);
    panelOrderingInformation.addFilledComponent(txtSupplyingStockroom, line, 2, 1, 1, 2);
    panelOrderingInformation.addComponent(lblStockDeliveryOrderExpectedDeliveryDate, line, 3);
    panelOrderingInformation.addComponent(dfStockDeliveryOrderExpectedDeliveryDate, line++, 4, 1, 1);

    // The stock type section is laid out only without advanced purchasing, matching what is hidden
    // during mapping.
    if(!hasADVANCEDPURCHASING)
    {
      panelOrderingInformation.addFilledComponent(titleStockType, line++, 1, 4, 1, 2);
      panelOrderingInformation.addComponent(lblStockType, line, 1);
      JPanel dummyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      dummyPanel.add(rbStockType.getRBButton(1));
      dummyPanel.add(rbStockType.getRBButton(2));
      dummyPanel.add(rbStockType.getRBButton(3));
      panelOrderingInformation.addComponent(dummyPanel, line++, 2);
      panelOrderingInformation.addComponent(lblCustomer, line, 1);
      panelOrderingInformation.addFilledComponent(srfCustomer, line++, 2, 1, 1, 2);
    }

    panelOrderingInformation.addFilledComponent(titlePurchaseOrderConfirmation, line, 1, 2, 1, 2);
    panelOrderingInformation.addFilledComponent(titlePOSplitting, line++, 3, 2, 1,2);

    panelOrderingInformation.addComponent(lblConfirmedDeliveryDate, line, 1);
    panelOrderingInformation.addComponent(dfConfirmedDeliveryDate, line, 2, 1, 1);
    panelOrderingInformation.addComponent(btnSplittingCriteria, line++, 3, 2, 1);

    // The complete-confirmation checkbox is only laid out with advanced purchasing.
    if(hasADVANCEDPURCHASING)
    {
      panelOrderingInformation.addComponent(cbCompleteConfirmation, line, 1);
    }

    panel2.setLayout(new BorderLayout());
    panel2.add(panelOrderingInformation, BorderLayout.NORTH);
    workPanel.addTab(res.getString("titleAdditionalOrderInformation"), panel2);
  }

  private void jbInitOrderedItemsTab()
  {
    // The lines table itself is the tab content.
    workPanel.addTab(res.getString("titleOrderedItems"), linesTable);
  }

  private void jbInitShippingInformationTab()
  {

    panelShippingInformation = new ABSGridBagPanel();
    panel3 = new JPanel();


    int line = 1;
    panelShippingInformation.addFilledComponent(titleShipppingInformation, line++,
                                                1, 5, 1, 2);

    // Each ship-to option gets its own row, with the matching stockroom, customer or address
    // widgets beside it or beneath it.
    panelShippingInformation.addFilledComponent(rbShipTo.getRBButton(0), line++, 1, 1, 1, 2);

    panelShippingInformation.addFilledComponent(rbShipTo.getRBButton(1), line, 1, 1, 1, 2);
    panelShippingInformation.addFilledComponent(cmbShipToOtherStockRoom, line++, 3, 3, 1, 2);
     
    panelShippingInformation.addFilledComponent(rbShipTo.getRBButton(2), line, 1, 1, 1, 2);
    panelShippingInformation.addFilledComponent(srfShipToCustomer, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblDeliveryPoint, line, 1, 1, 1);
    panelShippingInformation.addFilledComponent(cmbDeliveryPoint, line++, 3, 3, 1, 2); 

    panelShippingInformation.addFilledComponent(rbShipTo.getRBButton(3), line, 1, 1, 1, 2);
    panelShippingInformation.addComponent(lblShipToName, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToName, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToExtraName1, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToExtraName1, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToExtraName2, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToExtraName2, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToStreet1, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToStreet1, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToStreet2, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToStreet2, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToZipCode, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToZipCode, line, 3, 1, 1, 2);

    panelShippingInformation.addComponent(lblShipToCity, line, 4, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToCity, line++, 5, 1, 1, 2);

    panelShippingInformation.addComponent(lblShipToCounty, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToCounty, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToState, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(txtShipToState, line++, 3, 3, 1, 2);

    panelShippingInformation.addComponent(lblShipToCountry, line, 2, 1, 1);
    panelShippingInformation.addFilledComponent(cmbShipToCountry, line++, 3, 3, 1, 2);

    panel3.setLayout(new BorderLayout());
    panel3.add(panelShippingInformation, BorderLayout.NORTH);
    workPanel.addTab(res.getString("titleShipppingInformation"), panel3);
  }

    /**
     * Lays out the three bill-to options in one row above the read-only legal entity address;
     * jbInit calls it only with advanced purchasing.
     */
    protected void jbInitBillingInformationTab()
    {
        panelBillingInformation = new ABSGridBagPanel();
        panel4 = new JPanel();

        int line = 1;
        panelBillingInformation.addFilledComponent(titleBillingInformation, line++, 1, 4, 1, 2);

        panelBillingInformation.addComponent(lblBillToParty, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(rbBillToCompany.getRBButton(0), line, 2, 1, 1, 2);
        panelBillingInformation.addFilledComponent(rbBillToCompany.getRBButton(1), line, 3, 1, 1, 2);
        panelBillingInformation.addFilledComponent(rbBillToCompany.getRBButton(2), line++, 4, 1, 1, 2);

        panelBillingInformation.addComponent(lblLegalEntity, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(cmbLegalEntity, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblLegalName, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtLegalName, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToExtraName1, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToExtraName1, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToExtraName2, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToExtraName2, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToStreet1, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToStreet1, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToStreet2, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToStreet2, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToZipCode, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToZipCode, line, 2, 1, 1, 2);

        panelBillingInformation.addComponent(lblBillToCity, line, 3, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToCity, line++, 4, 1, 1, 2);

        panelBillingInformation.addComponent(lblBillToCounty, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToCounty, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToState, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToState, line++, 2, 3, 1, 2);

        panelBillingInformation.addComponent(lblBillToCountry, line, 1, 1, 1);
        panelBillingInformation.addFilledComponent(txtBillToCountry, line++, 2, 3, 1, 2);

        panel4.setLayout(new BorderLayout());
        panel4.add(panelBillingInformation, BorderLayout.NORTH);
        workPanel.addTab(res.getString("titleBillingInformation"), panel4);
  }

  /**
   * The representatives grid goes into its own tabbed pane so that jbInitApprovalsTab can add a
   * second sub-tab beside it.
   */
  protected void jbInitRepresentativesTab()
  {
    tabbedPanelRepresentatives = new JTabbedPane();
    panelRepresentativesInformation = new ABSGridBagPanel();
    panel5 = new JPanel();

    //REPRESENTATIVES INFORMATION TAB

    int line = 1;
    panelRepresentativesInformation.addFilledComponent(titleRepresentatives, line++, 1, 4, 1,  2);
    panelRepresentativesInformation.addComponent(lblRepresentativesOrderingDate, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfRepresentativesOrderingDate, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy1, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtOrderedUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblLastApprovalDate, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfLastApprovalDate, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy2, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtLastApprovalUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblDateSentToSupplier, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfDateSentToSupplier, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy3, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtSentToSupplierUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblRepresentativesConfirmedDeliveryDate, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfRepresentativesConfirmedDeliveryDate, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy4, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtConfirmedDeliveryDateUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblFirstSupplierConfirmation, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfFirstSupplierConfirmation, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy5, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtFirstSupplierConfirmationUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblLastSupplierConfirmation, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfLastSupplierConfirmation, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy6, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtLastSupplierConfirmationUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblFirstReceptionAt, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfFirstReceptionAt, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy7, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtFirstReceptionUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblLastReceptionAt, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfLastReceptionAt, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy8, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtLastReceptionUser, line++, 4, 1, 1);

    panelRepresentativesInformation.addComponent(lblCancellationDate, line, 1, 1, 1);
    panelRepresentativesInformation.addComponent(dfCancellationDate, line, 2, 1, 1);
    panelRepresentativesInformation.addComponent(lblBy9, line, 3, 1, 1);
    panelRepresentativesInformation.addComponent(txtCancellationDateUser, line++, 4, 1, 1);

    panel5.setLayout(new BorderLayout());
    panel5.add(panelRepresentativesInformation, BorderLayout.NORTH);
    tabbedPanelRepresentatives.addTab(res.getString("titleRepresentatives"), panel5);
    workPanel.addTab(res.getString("titleRepresentatives"), tabbedPanelRepresentatives);
  }
  
    /**
     * Requires jbInitRepresentativesTab to have created tabbedPanelRepresentatives already.
     */
    protected void jbInitApprovalsTab()
    {      
      tabbedPanelRepresentatives.addTab(res.getString("titleApprovals"), purchaseOrderApprovalsTable); 
    }
  

  /**
   * External and internal remarks each get a sub-tab, with a title above the text area.
   */
  private void jbInitRemarksTab()
  {
    tabbedPanelRemarks = new JTabbedPane();
    panelExternalRemark = new JPanel();
    panelInternalRemark = new JPanel();

    //REMARKS TAB
    panelExternalRemark.setLayout(new BorderLayout());
    panelExternalRemark.add(titleExternalRemark, BorderLayout.NORTH);
    panelExternalRemark.add(txtExternalRemark, BorderLayout.CENTER);

    panelInternalRemark.setLayout(new BorderLayout());
    panelInternalRemark.add(titleInternalRemark, BorderLayout.NORTH);
    panelInternalRemark.add(txtInternalRemark, BorderLayout.CENTER);

    tabbedPanelRemarks.addTab(res.getString("titleExternalRemark"), panelExternalRemark);
    tabbedPanelRemarks.addTab(res.getString("titleInternalRemark"), panelInternalRemark);

    workPanel.addTab(res.getString("titleRemarks"), tabbedPanelRemarks);
  }

  /**
   * The totals grid sits above the confirmations table.
   */
  private void jbInitConfirmationsTab()
  {
    panelConfirmations = new ABSGridBagPanel();
    panel6 = new JPanel();

    //CONFIRMATIONS TAB

    int line = 1;
    panelConfirmations.addFilledComponent(titlePurchaseOrderConfirmations, line++, 1, 3, 1, 2);
    panelConfirmations.addComponent(lblTotalQtyPOLines, line, 1, 1, 1);
    panelConfirmations.addFilledComponent(txtTotalQtyPOLines, line, 2, 1, 1, 2);
    panelConfirmations.addComponent(lblTotalQtyPOLinesFormula, line++, 3, 1, 1);

    panelConfirmations.addComponent(lblTotalQtyConfirmedBySupplier, line, 1, 1, 1);
    panelConfirmations.addFilledComponent(txtTotalQtyConfirmedBySupplier, line, 2, 1, 1, 2);
    panelConfirmations.addComponent(lblTotalQtyConfirmedBySupplierFormula, line++, 3, 1, 1);

    panelConfirmations.addComponent(lblDifference, line, 1, 1, 1);
    panelConfirmations.addFilledComponent(txtDifference, line, 2, 1, 1, 2);

    panel6.setLayout(new BorderLayout());
    panel6.add(panelConfirmations, BorderLayout.NORTH);
    panel6.add(confirmationsTable, BorderLayout.CENTER);
    workPanel.addTab(res.getString("titlePurchaseOrderConfirmations"), panel6);
  }

  //************************
  //End GUI editor methods.

  protected void recalculateTotalAmount()
  {
    // Each open line adds its price times (ordered minus cancelled), rounded to the currency
    // decimals, and the sum is rounded again. With 2 decimals, a line at 3.5 with 10 ordered and 2
    // cancelled adds 28.00 and a line at 1.25 with 3 ordered adds 3.75, giving 31.75.
    ArrayList lines = linesTable.getTableModel().getDataArray();
    totalamount=0;
    if (lines != null)
     {
       Iterator it=lines.iterator();
       while(it.hasNext()){
        PurchaseOrderLine pol=(PurchaseOrderLine)it.next();
        totalamount+=ABSUtil.round(pol.getPurchasePrice()*(pol.getQuantityOrdered()-pol.getQuantityCancelled()),numberformat.getMaximumFractionDigits());
      }
      // Once the table holds lines the supplier can no longer be changed; an empty table in add
      // mode unlocks it again.
      cmbSupplier.setEnabled(lines.size() == 0 && addMode);
    } else
       cmbSupplier.setEnabled(addMode);
    totalamount=ABSUtil.round(totalamount,numberformat.getMaximumFractionDigits());
    txtTotalOrderAmount.setFractionDigits(numberformat.getMaximumFractionDigits());
    txtTotalOrderAmount.setValue(totalamount);
    // Re-sets the current change flag so that setSomethingChanged can apply its amount comparison.
    setSomethingChanged(isSomethingChanged());

  }

  protected void actionSupplierSelected()
  {
    // Only a new order reacts to supplier selection; for other orders the supplier field set by
    // load is kept.
    if(!addMode)return;

    supplier = (Supplier)cmbSupplier.getSelectedItem();
    if (supplier == null) {
    	return;
	}
    try{
      
      // The combo item is replaced by a full supplier loaded from the product manager. Its
      // currency sets the formatter digits, the currency code and the header's currency before the
      // total is recalculated with them. Any exception, including one from a supplier without a
      // currency, is reported and skips the remaining steps.
      supplier = (Supplier)ProxyAppServer.getInstance().getProductMgr().genericLoad(supplier.getID(), Supplier.class);
      currency=supplier.getCurrency();
      numberformat.setMaximumFractionDigits(currency.getInvoiceAmountDecimals());
      numberformat.setMinimumFractionDigits(currency.getInvoiceAmountDecimals());
      txtCurrency.setText(currency.getCode());
      ((PurchaseOrderHeader)currentObject).setCurrency(currency);
      recalculateTotalAmount();
      // A new order takes the supplier's shipment type as its default.
      if(getMode()==1 && cmbShipmentType != null)
      {
        cmbShipmentType.setSelectedItem(supplier.getShipmentType());
      }

      if(supplier.getSupplierType()==0)
      {
        rbSupplierType.getRBButton(1).setSelected(true);
      }
      else if(supplier.getSupplierType()==1)
      {
        rbSupplierType.getRBButton(2).setSelected(true);
      }

      // The supplier type follows the supplier and is then locked; only types 0 and 1 select a
      // button.
      rbSupplierType.setEnabled(false);
      if(supplier.getSupplyingStockroom() != null)
      {
        txtSupplyingStockroom.setText(supplier.getSupplyingStockroom().getCode(), supplier.getSupplyingStockroom().getName());
      }
    }catch (Exception e){
      ExceptionHandler.handle(e);
    }
  }

  protected boolean validateObject()
  {
    // Checks run in order, and the first failure shows a message and returns false.
    if(!super.validateObject())
      return false;

    PurchaseOrderHeader po = (PurchaseOrderHeader)getCurrentObject();
    // A new order needs a requested date after today; today itself is rejected, which is why
    // putDefaultValues proposes tomorrow.
    if(addMode&&ABSUtil.compareSQLDates(po.getRequestedDate(), new
                                        Date(System.currentTimeMillis())) <= 0)
    {
      JOptionPane.showMessageDialog(this, res.getString(
          "msgRequested_date_should"));
      return false;
    }
    // The supplier must be active on the requested date, using the same window as
    // mapObjectToScreenHeader: active date on or before it and inactive date after it.
    if(ABSUtil.compareSQLDates(po.getSupplier().getDateactive(), po.getRequestedDate()) > 0
    || ABSUtil.compareSQLDates(po.getSupplier().getDateinactive(), po.getRequestedDate()) <= 0)
    {
        JOptionPane.showMessageDialog(this, res.getString(
              "msgSupplierNotActive"));
        return false;
    }
    // The ordering date is only checked when editable; it may be today but not earlier.
    if(dfOrderingDate.isEnabled())
    {
      if(ABSUtil.compareSQLDates(dfOrderingDate.getSQLDate(),
                                 new Date(System.currentTimeMillis())) < 0)
      {
        JOptionPane.showMessageDialog(this, res.getString(
            "msgOrder_date_should_be"));
        return false;
      }
    }
    int automProcIntPO = 0;
    try
    {
      automProcIntPO = ProxyAppServer.getInstance().getIntegerSettingValue("AUTOMPROCINTPO");
    }
    catch(Exception e)
    {
      ExceptionHandler.handle(e);
    }

    // With AUTOMPROCINTPO set to 2, an internal order (type 1) waiting for approval goes through
    // the approval dialog instead of the ship-to check, and validation passes whatever the answer.
    // The parent frame must be a PurchaseOrderDialog, because answer 1 writes completion and the
    // confirmed delivery date into its approval data. If the dialog throws, the error is reported
    // and the ship-to check still runs.
    if (automProcIntPO == 2 &&
        po != null && po.getStatus() != null &&
        po.getPurchaseorderType() == 1 &&
        po.getStatus().getID() == statusWaitingForApproval.getID())
    {
      try
      {
        ApproveInternalOrderForm dlgApprove = new ApproveInternalOrderForm(
            getParentFrame(),
            res.getString("titleApprove_InternalPO"),
            dfRequestedDeliveryDate.getSQLDate());
        dlgApprove.setVisible(true);
        int selectedAnswer = dlgApprove.getSelectedAnswer();

        if (selectedAnswer == 1)
        {
          ( (PurchaseOrderDialog)(Object)getParentFrame()).dtoApproveInternalOrder.
              setCompletelyFinished(true);
          ( (PurchaseOrderDialog)(Object)getParentFrame()).dtoApproveInternalOrder.
              setConfirmedDeliveryDate(dlgApprove.getConfirmDeliveryDate());
        }
        return true;
      }
      catch(Exception e)
      {
         e.printStackTrace();
        ExceptionHandler.handle(e);
      }
    }

    // Without advanced purchasing, a waiting order passes directly; in every other case
    // validateShipTo decides, since && binds before ||.
    boolean isWaitingForApproval =  po != null && po.getStatus() != null &&
        po.getStatus().getID() == statusWaitingForApproval.getID();
    if (!hasADVANCEDPURCHASING && isWaitingForApproval || validateShipTo(po))
    {
        return true;
    }
    return false;
  }

  /**
   * Refuses ship-to options 2 and 3 for a waiting order when the server reports that it generates
   * replenishment work orders, or when it has origin 2 and a negative ID; every other combination
   * passes. If the server call throws, the flag stays false and the order passes.
   */
  private boolean validateShipTo(PurchaseOrderHeader po)
  {
    boolean isWaitingForApproval =  po.getStatus().getID() == statusWaitingForApproval.getID();
    boolean isShipToCustomer =  po.getShipTo() == 2
                             || po.getShipTo() == 3;
    boolean isManualNewlyAdded = po.getOrigin() == 2 && po.getID() < 0;

    // shipping to a customer or a specific address is refused when the PO generates
    // replenishment work orders or is a newly added manual PO
    if (isShipToCustomer && isWaitingForApproval)
    {
      boolean generatesReplenishmentWO = false;
      try
      {
        generatesReplenishmentWO = ProxyAppServer.getInstance()
                                                 .getGarmentMgr()
                                                 .generatesReplenishmentWO(po.getID())
                                   || isManualNewlyAdded;
      }
      catch(ServerArchipelException e)
      {
        ExceptionHandler.handle(e);
      }

      if(generatesReplenishmentWO)
      {
        JOptionPane.showMessageDialog(this,
                                      res.getString("msgCannotChangeShipTo"),
                                      res.getString("msgError"),
                                      JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }

    return true;
  }

  /**
   * In mode 2, with access level 0 and an enabled amount field, a total that differs from the one
   * read at mapping forces the change flag on, whatever value the caller passed.
   */
  @Override
  public void setSomethingChanged(boolean somethingChanged)
  {
      if(getMode() == 2 && totalInitialAmount != totalamount && txtTotalOrderAmount.isEnabled()&&getAccessLevel()==0)
      {
          somethingChanged=true;
      } 
      super.setSomethingChanged(somethingChanged);
  }

  /**
   * Returns the first shipment type in the combo model that is marked as default. It returns null
   * when the combo or its list is missing or empty, or when none is marked.
   */
  protected ShipmentType getDefaultShipmentType()
  {
    ArrayList array = null;
    if (cmbShipmentType != null)
      array = ((ABSCodeDescriptionTableModel)cmbShipmentType.getModel()).getDataArray();

    if(array != null && array.size() != 0)
    {
      Iterator it = array.iterator();
      while(it.hasNext())
      {
        ShipmentType shipmentType = (ShipmentType)it.next();
        if(shipmentType.isDefaultShipmentType())
        {
          return shipmentType;
        }
      }
    }
    else
    {
      return null;
    }

    return null;
  }

    /**
     * True when the shipment type combo exists and its model holds at least one entry.
     */
    protected boolean isAnyShipmentTypeDefined()
   {
     ArrayList array = null;
     if (cmbShipmentType != null)
       array = ((ABSCodeDescriptionTableModel)cmbShipmentType.getModel()).
           getDataArray();

     if(array != null && array.size() != 0)
     {
       return true;
     }

     return false;
   }

   /**
    * Both mapping and saving consult this, so without the module, or with no shipment types, the
    * header's stored type is neither shown nor changed.
    */
   protected boolean isShipmentTypeUsed()
   {
     return (hasADVANCEDPURCHASING || hasPOSHIPMENT) && isAnyShipmentTypeDefined();
   }

  /**
   * Values 1 and 2 back the rbExternalSupplier and rbInternalSupplier buttons; mapScreenToObject
   * turns them into purchase order types 0 and 1.
   */
  private class SupplierTypeRBBtnGroup
   extends ABSRBBtnGroupModel
 {
   SupplierTypeRBBtnGroup()
   {
     optionValues = new int[2];
     optionText = new String[2];

     optionValues[0] = 1;
     optionText[0] = JPurchaseOrder.this.res.getString("rbExternalSupplier");
     optionValues[1] = 2;
     optionText[1] = JPurchaseOrder.this.res.getString("rbInternalSupplier");
   }
 }

 /**
  * Values 1, 2 and 3 back the rbLaundryOwnedGoods, rbCustomerRelatedGoods and rbCustomerOwnedGoods
  * buttons, which mirror the header's customer and customer-owned fields.
  */
 private class StockTypeRBBtnGroup
   extends ABSRBBtnGroupModel
 {
   StockTypeRBBtnGroup()
   {
     optionValues = new int[3];
     optionText = new String[3];

     optionValues[0] = 1;
     optionText[0] = JPurchaseOrder.this.res.getString("rbLaundryOwnedGoods");
     optionValues[1] = 2;
     optionText[1] = JPurchaseOrder.this.res.getString("rbCustomerRelatedGoods");
     optionValues[2] = 3;
     optionText[2] = JPurchaseOrder.this.res.getString("rbCustomerOwnedGoods");
   }
 }

 /**
  * Static, so it loads its own resource bundle instead of using the form's. The values 0 to 3 are
  * stored as the header's ship-to, and option 3 is the one backed by a PurchaseOrderAddressInfo.
  */
 public static class ShipToRBtnGroup extends ABSRBBtnGroupModel
 {
   ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

   public ShipToRBtnGroup()
   {
     optionValues = new int[4];
     optionText = new String[4];

     optionValues[0] = 0;
     optionText[0] = res.getString("rbShipToOrderingStockroom");
     optionValues[1] = 1;
     optionText[1] = res.getString("rbShipToOtherStockroom");
     optionValues[2] = 2;
     optionText[2] = res.getString("rbShipToCustomer");
     optionValues[3] = 3;
     optionText[3] = res.getString("rbShipToSpecificDeliveryAddress");
   }
 }

   /**
    * Values 0 to 2 are stored as the header's bill-to company; only value 2 keeps a legal entity
    * of its own on the header.
    */
   public static class BillToRBtnGroup extends ABSRBBtnGroupModel
   {
      ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
      public BillToRBtnGroup()
     {
         optionValues = new int[3];
         optionText = new String[3];

         optionValues[0] = 0;
         optionText[0] = res.getString("rbBillToCurrentStockroom");
         optionValues[1] = 1;
         optionText[1] = res.getString("rbBillToShipToStockroom");
         optionValues[2] = 2;
         optionText[2] = res.getString("rbBillToOther");
     }
   }

  /**
   * Maps purchase category codes 0 to 5 to resource texts; any other code gives an empty string.
   */
  private String getCategoryDescription(int categoryCode)
  {
    switch (categoryCode)
    {
       case 0:
                return res.getString("categoryNotApplicable_text");
       case 1:
                return res.getString("categoryAll_text");
       case 2:
                return res.getString("categoryNewContract");
       case 3:
                return res.getString("categoryRenewal");
       case 4:
                return res.getString("categoryReplacement");
       case 5:
                return res.getString("categoryIncreaseStockLevel");
       default:
                return "";
     }
   }

    /**
     * Applies the selected ship-to option to both the widgets and the header, clearing the header
     * fields that belong to the other options. Because it also runs from the radio listener,
     * switching the option discards the previous option's stockroom, delivery point or address on
     * the header.
     */
    private void mapObjectToScreenShippingDetails(PurchaseOrderHeader po)
   {
       // Option 0 shows the ordering stockroom's delivery address as read-only.
       if (rbShipTo.getRBButton(0).isSelected())
    {
       makeVisibleShipToName(false);
       enableShipToOptions(false,false,false);

       po.setShipToStockroom(null);
       po.setDeliveryPointLinkId(null);
       po.setPurchaseOrderAddressInfo(null);

       emptyDeliveryAddressFields();
       populateDeliveryAddressFields( po.getStockRoom() );
       enableDeliveryAddressFields(false);
    }
      if (rbShipTo.getRBButton(1).isSelected())
      {
       makeVisibleShipToName(false);
       enableShipToOptions(true,false,false);

       po.setDeliveryPointLinkId(null);
       po.setPurchaseOrderAddressInfo(null);

       // enableShipToOptions has just cleared the combo, so the header's ship-to stockroom has to
       // be reselected afterwards.
       cmbShipToOtherStockRoom.setSelectedItem( po.getShipToStockroom() );
       emptyDeliveryAddressFields();
       populateDeliveryAddressFields( po.getShipToStockroom() );
       enableDeliveryAddressFields(false);
      }
      if (rbShipTo.getRBButton(2).isSelected())
      {
       makeVisibleShipToName(false);
       enableShipToOptions(false,true,true);

       po.setShipToStockroom(null);
       po.setPurchaseOrderAddressInfo(null);

       emptyDeliveryAddressFields();
       // The customer and delivery point are restored only when the stored delivery point carries
       // a customer. The delivery point list is reloaded for that customer before the selection is
       // made.
       if (po.getDeliveryPointLinkId() != null && po.getDeliveryPointLinkId().getCustomer() != null)
       {
         srfShipToCustomer.setPersistentObject( po.getDeliveryPointLinkId().getCustomer() );
         cmbDeliveryPoint.refresh(po.getDeliveryPointLinkId().getCustomer().getID());
         cmbDeliveryPoint.setSelectedItem(po.getDeliveryPointLinkId());
         populateDeliveryAddressFields( po.getDeliveryPointLinkId() );
       }
       enableDeliveryAddressFields(false);
      }
      // Option 3 shows the mandatory name field and makes the address editable, filling it from
      // the stored address when there is one.
      if (rbShipTo.getRBButton(3).isSelected())
      {
       makeVisibleShipToName(true);
       enableShipToOptions(false,false,false);

       po.setShipToStockroom(null);
       po.setDeliveryPointLinkId(null);

       emptyDeliveryAddressFields();
       if (po.getPurchaseOrderAddressInfo() != null)
            populateDeliveryAddressFields( po.getPurchaseOrderAddressInfo() );
       enableDeliveryAddressFields(true);
      }
   }

    private void makeVisibleShipToName(boolean enable)
   {
     // A hidden name is cleared and no longer required.
     if(!enable)
      txtShipToName.setText("");
     lblShipToName.setVisible(enable);
     txtShipToName.setVisible(enable);
     txtShipToName.setNotNull(enable);
   }

  private void enableShipToOptions(boolean enableOtherStockroom, boolean enableCustomer, boolean enableDelPoint)
  {
    // All three selections are cleared regardless of the flags. Each flag both enables its widget
    // and makes it mandatory.
    cmbShipToOtherStockRoom.setSelectedItem(null);
    cmbShipToOtherStockRoom.setEnabled( enableOtherStockroom );
    cmbShipToOtherStockRoom.setNotNull( enableOtherStockroom );
    srfShipToCustomer.setPersistentObject(null);
    srfShipToCustomer.setEnabled( enableCustomer );
    srfShipToCustomer.setNotNull( enableCustomer );
    cmbDeliveryPoint.removeAllItems();
    cmbDeliveryPoint.setEnabled( enableDelPoint );
    cmbDeliveryPoint.setNotNull( enableDelPoint );
  }

  private void populateDeliveryAddressFields(StockRoom stockroom)
  {
    // Does nothing without a stockroom or delivery address. The extra names do not come from a
    // stockroom, so they are blanked. The country is looked up by stockroom ID, and a failed
    // lookup leaves the country selection empty.
    if (stockroom == null || stockroom.getDeliveryAddress() == null)
        return;

    txtShipToExtraName1.setText("");
    txtShipToExtraName2.setText("");
    txtShipToStreet1.setText( stockroom.getDeliveryAddress().getStreet() );
    txtShipToStreet2.setText( stockroom.getDeliveryAddress().getStreet2() );
    txtShipToZipCode.setText( stockroom.getDeliveryAddress().getZipCode() );
    txtShipToCity.setText( stockroom.getDeliveryAddress().getCity() );
    txtShipToState.setText( stockroom.getDeliveryAddress().getState() );
    txtShipToCounty.setText( stockroom.getDeliveryAddress().getCounty() );

    Country country = null;
    try
    {
      country = ProxyAppServer.getInstance().getStockRoomMgr().getCountryForStockroom(
          stockroom.getID() );
    }
    catch (ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }
    cmbShipToCountry.setSelectedItem( country );
  }


  private void populateDeliveryAddressFields(DeliveryPoint deliveryPoint)
  {
    // The extra names are left as actionShipToCustomerSelected set them. The country comes from
    // the delivery point's customer, so the customer must be attached first, as
    // actionShipToDeliveryPointSelected does.
    if (deliveryPoint == null || deliveryPoint.getDeliveryAddress() == null)
        return;

    txtShipToStreet1.setText( deliveryPoint.getDeliveryAddress().getStreet() );
    txtShipToStreet2.setText( deliveryPoint.getDeliveryAddress().getStreet2() );
    txtShipToZipCode.setText( deliveryPoint.getDeliveryAddress().getZipCode() );
    txtShipToCity.setText( deliveryPoint.getDeliveryAddress().getCity() );
    txtShipToState.setText( deliveryPoint.getDeliveryAddress().getState() );
    txtShipToCounty.setText( deliveryPoint.getDeliveryAddress().getCounty() );

    Country country = null;
    try
    {
      country = ProxyAppServer.getInstance().getStockRoomMgr().getCountryOfCustomer(
          deliveryPoint.getCustomer().getID());
    }
    catch (ServerArchipelException e)
    {
      ExceptionHandler.handle(e);
    }
    cmbShipToCountry.setSelectedItem( country );
  }

  private void populateDeliveryAddressFields(PurchaseOrderAddressInfo poAddressInfo)
  {
    // Restores every field of a specific address from the stored address info, including the name.
    if(poAddressInfo == null) return;

    txtShipToName.setText( poAddressInfo.getName() );
    txtShipToExtraName1.setText( poAddressInfo.getExtraName1() );
    txtShipToExtraName2.setText( poAddressInfo.getExtraName2() );
    txtShipToStreet1.setText( poAddressInfo.getStreet1() );
    txtShipToStreet2.setText( poAddressInfo.getStreet2() );
    txtShipToZipCode.setText( poAddressInfo.getZipCode() );
    txtShipToCity.setText( poAddressInfo.getCity() );
    txtShipToState.setText( poAddressInfo.getState() );
    txtShipToCounty.setText( poAddressInfo.getCounty() );

    cmbShipToCountry.setSelectedItem( poAddressInfo.getCountry() );
  }

  /**
   * The name field is not cleared here; makeVisibleShipToName handles it.
   */
  private void emptyDeliveryAddressFields()
  {
    txtShipToExtraName1.setText("");
    txtShipToExtraName2.setText("");
    txtShipToStreet1.setText("");
    txtShipToStreet2.setText("");
    txtShipToZipCode.setText("");
    txtShipToCity.setText("");
    txtShipToState.setText("");
    txtShipToCounty.setText("");

    cmbShipToCountry.setSelectedItem(null);
  }

  private void enableDeliveryAddressFields(boolean enable)
  {
    // Disabled extra names are cleared. When the fields are enabled, street 1, zip code, city,
    // state and country become mandatory.
    if(!enable)
    {
      txtShipToExtraName1.setText("");
      txtShipToExtraName2.setText("");
    }
    txtShipToExtraName1.setEnabled( enable );
    txtShipToExtraName2.setEnabled( enable );
    txtShipToStreet1.setEnabled( enable );
    txtShipToStreet1.setNotNull( enable );
    txtShipToStreet2.setEnabled( enable );
    txtShipToZipCode.setEnabled( enable );
    txtShipToZipCode.setNotNull( enable );
    txtShipToCity.setEnabled( enable );
    txtShipToCity.setNotNull( enable );
    txtShipToCounty.setEnabled( enable );
    txtShipToState.setEnabled( enable );
    txtShipToState.setNotNull( enable );
    cmbShipToCountry.setEnabled( enable );
    cmbShipToCountry.setNotNull( enable );
  }

    private void actionShipToOtherStockroomSelected()
    {
    // Choosing another stockroom drops any specific address from the header and shows that
    // stockroom's delivery address.
    removePOAddressInfo();
    emptyDeliveryAddressFields();
    StockRoom stockroom = (StockRoom)cmbShipToOtherStockRoom.getSelectedItem();
    populateDeliveryAddressFields(stockroom);
  }

  private void actionShipToCustomerSelected()
  {
    // A cleared customer empties the delivery point list; a chosen one reloads the list and shows
    // the customer's extra names.
    removePOAddressInfo();
    emptyDeliveryAddressFields();
    Customer customer = (Customer)srfShipToCustomer.getPersistentObject();
    if(customer == null)
    {
      cmbDeliveryPoint.removeAllItems();
      return;
    }
    cmbDeliveryPoint.refresh( customer.getID() );
    txtShipToExtraName1.setText( customer.getExtraname1() );
    txtShipToExtraName2.setText( customer.getExtraname2() );
  }

    private void actionShipToDeliveryPointSelected()
   {
      removePOAddressInfo();
      emptyDeliveryAddressFields();
      DeliveryPoint deliveryPoint = (DeliveryPoint)cmbDeliveryPoint.getSelectedItem();
      if(deliveryPoint == null) return;

      // The customer from the search field is attached to the delivery point first, because the
      // country lookup reads that customer's ID.
      deliveryPoint.setCustomer((Customer)srfShipToCustomer.getPersistentObject());
       populateDeliveryAddressFields(deliveryPoint);
   }

    private void removePOAddressInfo()
   {
     // Drops the specific address from the current header, so if option 3 is chosen again,
     // mapScreenToObjectPOAddressInfo creates a new one flagged 'I'.
     PurchaseOrderHeader po = (PurchaseOrderHeader)currentObject;
     if( po.getPurchaseOrderAddressInfo() != null )
      po.setPurchaseOrderAddressInfo( null );
   }
    /**
     * Option 1 reads the stockroom selected in the ship-to combo, not the header's stored one.
     * Option 2 only unlocks the combo, and actionLegalEntitySelected fills the fields once an
     * entity is chosen.
     */
    private void actionBillToCompanySelected(PurchaseOrderHeader po)
    {
        if( rbBillToCompany.getRBButton(0).isSelected() )
        {
          cmbLegalEntity.setSelectedItem( null );
          cmbLegalEntity.setEnabled( false );
          emptyBillingInformationFields();
          if(po.getStockRoom() != null)
          populateBillingInformationFields( po.getStockRoom().getLegalEntity() );
        }
        else if( rbBillToCompany.getRBButton(1).isSelected() )
        {
          cmbLegalEntity.setSelectedItem( null );
          cmbLegalEntity.setEnabled( false );
          emptyBillingInformationFields();
          StockRoom shipToStockroom = (StockRoom)cmbShipToOtherStockRoom.getSelectedItem();
          if( shipToStockroom != null )
            populateBillingInformationFields( shipToStockroom.getLegalEntity() );
        }
        else if( rbBillToCompany.getRBButton(2).isSelected() )
        {
          cmbLegalEntity.setEnabled(true);
          emptyBillingInformationFields();
        }
    }
     private void actionLegalEntitySelected()
    {
        // Changing the legal entity refills the billing address fields from it.
        populateBillingInformationFields( (LegalEntity)cmbLegalEntity.getSelectedItem() );
    }

   private void emptyBillingInformationFields()
   {
     // Clears the legal entity selection as well as every address field.
     cmbLegalEntity.setSelectedNullItem();
     txtLegalName.setText("");
     txtBillToExtraName1.setText("");
     txtBillToExtraName2.setText("");
     txtBillToStreet1.setText("");
     txtBillToStreet2.setText("");
     txtBillToZipCode.setText("");
     txtBillToCity.setText("");
     txtBillToCounty.setText("");
     txtBillToState.setText("");
     txtBillToCountry.setText("");
   }

   private void populateBillingInformationFields(LegalEntity legalEntity)
   {
     // Only an entity with an address is shown; otherwise the fields keep whatever
     // emptyBillingInformationFields left. Showing an entity also selects it in the combo.
     if( legalEntity != null && legalEntity.getAddress() != null )
     {
       cmbLegalEntity.setSelectedItem( legalEntity );

       txtLegalName.setText( legalEntity.getLegalName() );
       txtBillToExtraName1.setText( legalEntity.getExtraName1() );
       txtBillToExtraName2.setText( legalEntity.getExtraName2() );
       txtBillToStreet1.setText( legalEntity.getAddress().getStreet() );
       txtBillToStreet2.setText( legalEntity.getAddress().getStreet2() );
       txtBillToZipCode.setText( legalEntity.getAddress().getZipCode() );
       txtBillToCity.setText( legalEntity.getAddress().getCity() );
       txtBillToCounty.setText( legalEntity.getAddress().getCounty() );
       txtBillToState.setText( legalEntity.getAddress().getState() );
       txtBillToCountry.setText( legalEntity.getAddress().getCounty() );
     }
   }
}
