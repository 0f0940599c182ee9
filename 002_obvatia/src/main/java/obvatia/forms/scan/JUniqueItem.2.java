package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.IUniqueItemNonPool;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeListener;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

  transient ABSResourceBundle res;

  public JIDCodeField txtPrimaryID;
  private JABSRedisplayField txtSecondaryID;
  private JABSRedisplayCustomer txtCustomer;
  private JABSCheckBox cbExtraItem;
  private JABSCheckBox cbCustomerOwned;
  private JABSCheckBox cbCustomerRelated;

  private JABSProductSearchField srfProduct;
  private ProductComboBox cmbProduct;
  private SizeDefinitionComboBox cmbSize;
  private QualityGradeComboBox cmbGrade;

  private JABSFaddingLabel lblFlags;
  private Color savColor;

  private JABSStringTextField txtFixedInfoRemark;

  private JABSRealRedisplayField txtResidualValue;
  private JABSRedisplayField txtResidualValueCurrency;
  private JABSButton btnDetails;

  private RowLocationButton btnRowLocation;
  private StockRoomComboBox cmbStockRoom;

  private JABSButton btnModify;
  
  private ModificationComboBox[] cmbModifications;

  private JTabbedPane tabbedPane;
  private transient ChangeListener tabChangeListener;
  private ArrayList allConfigurations;

  private boolean calledFromGarmentsPerWearer = false;
  private boolean calledFromUniqueItemsInquiry = false;
  private transient IUniqueItem iUniqueItem;
  private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
  private transient IUniqueItemNonPool iUniqueItemNonPool;
  private Date today;
  
  private boolean enableCustomerOwned;
  private boolean enableExtraItem;

  private ArrayList stockRoomLocations = new ArrayList();

  private ArrayList secondaryConfigurations;
  private ArrayList primaryConfigurations;

  private transient MyActionListener myActionListener;

  private int iItemValue;

  private boolean bcurrentUserAdmin;

  private boolean isAMM;

  private boolean hasVariableServices;
  private VariableServicesHistoryTable servHistoryTable;
  
  private boolean calledFromORPackDetails;

  private boolean hasInternalCalcAndOverallUniqueID;
  private BusinessUnit internalProcessingBU = null;
  
  private boolean refreshRowCodeLocation;
  private int settingCustomerRelatedEditable;

  public void reinitialize() {
    super.reinitialize();

    // reinitialize primaryCode Txt field
    if (txtPrimaryID == null)
      txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication());

    // Adding on every reinitialize assumes the listener was removed earlier; otherwise tab changes
    // are handled once per call.
    tabbedPane.addChangeListener(tabChangeListener);

    allConfigurations = getUniqueIdConfigurations();

    primaryConfigurations = getUniqueIdPrimaryConfigurations();
    secondaryConfigurations = getUniqueIdSecConfigurations();
    if (isAMM) {
      txtPrimaryID.set7AlphaNumeric(true);
    }
    txtPrimaryID.setUniqueIdConfigurations(allConfigurations);

    setEnableBottomToolBar(false);
    
    // Clearing the current object also resets the primary ID to editable via mapObjectToScreen.
    setCurrentObject(null);
    setMessagePanelError("", false, savColor);
    txtCustomer.resetPreviousCustomer();
    try {
      iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE");
      bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
    } catch (Exception e) {
      iItemValue = 1;
      ExceptionHandler.handle(e);
    }
    // Residual value and its currency and details button are shown when ITEMVALUE is 1, or when it
    // is 2 and the current user is a sysadmin; any other value hides all three. If the setting
    // lookup throws, iItemValue falls back to 1, so the fields stay visible.
    if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin == true))) {
      txtResidualValue.setVisible(true);
      txtResidualValueCurrency.setVisible(true);
      btnDetails.setVisible(true);
    } else {
      txtResidualValue.setVisible(false);
      txtResidualValueCurrency.setVisible(false);
      btnDetails.setVisible(false);
    }
    if (hasVariableServices)
      servHistoryTable.setUniqueItemID(-1L);
    if (btnRowLocation != null)
      btnRowLocation.reinitializeSelectLocationDialog();
  }

  protected void mapObjectToScreen(PersistentObject obj) {
    today = new Date(System.currentTimeMillis());
    // Nulled so the stock room locations are reloaded for the new object instead of reused from
    // the previous one.
    stockRoomLocations = null;
    refreshRowCodeLocation = true;
    clearAllFields();
    
    iUniqueItem = (IUniqueItem) obj;

    try {
      if (hasInternalCalcAndOverallUniqueID && (obj instanceof UniqueItem)) {
        internalProcessingBU = ((UniqueItem) obj).getInternalProcessingBusinessUnit();
      }
    } catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    
    actionsAfterGettingIDCode(obj);

    // actionsAfterGettingIDCode runs before this check, so it also receives null when the screen
    // is cleared.
    if (obj == null) {
      lblFlags.setText(res.getString("lblFlags_Text1"));
      refreshBottomToolBar(null);
      return;
    }

    iUniqueItemFixedInfo = null;
    iUniqueItemNonPool = null;

    if (obj instanceof UniqueItem) {
      iUniqueItemFixedInfo = ((UniqueItem) obj).getUniqueItemFixedInfo();
    }
    if (obj instanceof UniqueItemNonPool) {
      iUniqueItemNonPool = (IUniqueItemNonPool) obj;
      iUniqueItemFixedInfo = ((UniqueItemNonPool) obj).getUniqueItemFixedInfo();
    }
    // Checked after the UniqueItem and UniqueItemNonPool branches so a RaggedItem overrides both
    // references with itself, serving as fixed info and non-pool item at once.
    if ((Object) obj instanceof RaggedItem) {
      iUniqueItemFixedInfo = (IUniqueItemFixedInfo) obj;
      iUniqueItemNonPool = (IUniqueItemNonPool) obj;
      btnModify.setText("F2 " + res.getString("btnUndoRag"));
      btnModify.setEnabled(true);
    }

    txtPrimaryID.setEditable(true);
    txtPrimaryID.setEnabled(true);
    txtPrimaryID.setText(iUniqueItem.getPrimaryID());
    txtPrimaryID.select(0, 0);
    txtSecondaryID.setText(iUniqueItem.getSecondaryID());

    // Inquiry-style callers and mode 2 show the primary ID read-only; it was made editable just
    // above, so every other path leaves it editable.
    if ((calledFromGarmentsPerWearer == true) || (calledFromUniqueItemsInquiry == true) || (calledFromORPackDetails == true) || (getMode() == 2)) {
      txtPrimaryID.setEditable(false);
      txtPrimaryID.setEnabled(false);
    }

    mapObjectToSelectedTab(tabbedPane.getSelectedIndex(), obj); // map screen
    refreshBottomToolBar(obj);

    // A pool item type 2 that did not resolve to a non-pool object stops here, so the services
    // history table is left as reset in reinitialize (ID -1) and the ORPackDetails toolbar
    // disabling below is skipped for it.
    if ((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null))
      return;

    mapObjectToSelectedTab(tabbedPane.getSelectedIndex(), obj);
    if (hasVariableServices) {
      servHistoryTable.setUniqueItemID(obj.getID());
      // access to services history depends on the customer's variable services
      Customer customer = iUniqueItem.getCustomer();
      // A customer with variable services 0 restricts the history table to access level 1; a
      // missing customer falls through to the screen's own access level.
      if (customer != null && customer.getVariableServices() == 0) {
        servHistoryTable.setAccessLevel(1);
      } else servHistoryTable.setAccessLevel(getAccessLevel());
      servHistoryTable.populate();
    }
    // Runs after refreshBottomToolBar so the toolbar stays disabled when opened from OR pack
    // details.
    if (calledFromORPackDetails) {
      setEnableBottomToolBar(false);
    }
  }

  /**
   * All editability comes from the current item, so with no item loaded every field below is
   * disabled regardless of the enabled argument.
   */
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    boolean enableEditingForStock = enableEditing(/*justForStock=*/true);
    boolean enableEditing = enableEditing(/*justForStock=*/false);

    srfProduct.setEnabled(enableEditingForStock);
    cmbProduct.setEnabled(enableEditingForStock);
    cmbSize.setEnabled(enableEditingForStock);

    cmbGrade.setEnabled(enableEditing);
    
    // Exactly three modification combo boxes are assumed; the array must hold at least three
    // entries.
    for (int j = 0; j < 3; j++) {
      cmbModifications[j].setEnabled(enableEditing);
    }
    txtFixedInfoRemark.setEnabled(enableEditing);
    if (cmbStockRoom != null) {
      cmbStockRoom.setEnabled(enableEditingForStock);
      btnRowLocation.setEnabled(enableEditingForStock);
    }

    cbCustomerOwned.setEnabled(enableEditingCustomerOwned());
    cbCustomerRelated.setEnabled(enableEditingCustomerRelated());
    cbExtraItem.setEnabled(enableEditingExtraItem());
  }

  protected boolean enableEditingExtraItem() {
    if(iUniqueItem == null) return false; 
    boolean enable = getMode() == 2 &&
                  !(iUniqueItem instanceof RaggedItem) && 
                  enableExtraItem && 
                  iUniqueItem.getStatus().getCode().equals("20") &&
                  iUniqueItem.getPoolItem() == 2;
    return enable;
  }
  
  protected boolean enableEditingCustomerRelated() {
    if(iUniqueItem == null) 
      return false;
    // Editable either in mode 2 for a customer-owned pool type 2 item in status 20, or in any mode
    // for a status 10 item with a related customer when the CustomerRelated setting is 1; both
    // cases require the Customer Owned box to be unticked, so ticking it locks this box.
    boolean enable =
          (getMode() == 2 && 
           iUniqueItem.getPoolItem() == 2 &&
           iUniqueItem.getStatus().getCode().equals("20") &&
           iUniqueItem.isCustomerOwned() &&
           !cbCustomerOwned.isSelected()) ||
           (iUniqueItem.getStatus().getCode().equals("10") &&
            settingCustomerRelatedEditable == 1 &&
            iUniqueItem.getRelatedCustomer() != null &&
            !cbCustomerOwned.isSelected());
    return enable;
  }

  protected boolean enableEditingCustomerOwned() {
    if (iUniqueItem == null) return false; 
    // Only in mode 2, not for ragged items, with the option enabled, status 20 or 30, and either
    // pool type 2 or pool type 1 with a related customer.
    boolean enable = getMode() == 2 && 
                    !(iUniqueItem instanceof RaggedItem) && 
                    enableCustomerOwned && 
                  (iUniqueItem.getStatus().getCode().equals("20") ||
                   iUniqueItem.getStatus().getCode().equals("30")) &&
                  ((iUniqueItem.getPoolItem() == 2) || (iUniqueItem.getPoolItem() == 1 && 
                         iUniqueItem.getRelatedCustomer() != null));
    return enable;
  }

  /**
   * With justForStock true, status 10 is also required; product, size, stock room and row location
   * use that stricter rule, while grade, modifications and remark use the plain one.
   */
  protected boolean enableEditing(boolean justForStock) {
    if (iUniqueItem == null) return false; 
    boolean enable = getMode() == 2 && !(iUniqueItem instanceof RaggedItem);
    if (justForStock) {
      enable = enable && iUniqueItem.getStatus().getCode().equals("10");
    }
    return enable;
  }

  private void addActionListeners() {
    // Does nothing until myActionListener exists, so calls before it is created neither add nor
    // fail.
    if (myActionListener == null) return;
    srfProduct.addActionListener(myActionListener);
    cmbProduct.addActionListener(myActionListener);
    cmbSize.addActionListener(myActionListener);
    cmbGrade.addActionListener(myActionListener);
    if (cmbStockRoom != null)
      cmbStockRoom.addActionListener(myActionListener);
    for (int i = 0; i < 3; i++) {
      cmbModifications[i].addActionListener(myActionListener);
    }
  }

  /**
   * Must mirror addActionListeners field for field, otherwise a listener stays attached and fires
   * twice after the next add.
   */
  private void removeActionListeners() {
    if (myActionListener == null) return;
    srfProduct.removeActionListener(myActionListener);
    cmbProduct.removeActionListener(myActionListener);
    cmbSize.removeActionListener(myActionListener);
    cmbGrade.removeActionListener(myActionListener);
    if (cmbStockRoom != null)
      cmbStockRoom.removeActionListener(myActionListener);
    for (int i = 0; i < 3; i++) {
      cmbModifications[i].removeActionListener(myActionListener);
    }
  }
}
