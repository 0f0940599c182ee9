package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.IUniqueItemNonPool;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRedisplayFlag;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import java.awt.Color;
import java.sql.Date;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class JUniqueItem extends JABSPresentationObject
  implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

  transient ABSResourceBundle res;

  private JABSRedisplayCustomer txtCustomer;
  private JABSRedisplayField txtDepartment;
  private JLabel lblWearer;
  private JABSRedisplayField txtWearer;

  private JLabel lblWearerRemark;
  private JABSRedisplayField txtWearerRemark;

  private JLabel lblBankLocker;
  private JABSRedisplayField txtBank;
  private JABSRedisplayField txtLocker;
  private JLabel lblEmployment;
  private JABSRedisplayField txtEmployment;
  private JABSRedisplayField txtStatus;
  private JABSRedisplayField txtStay;

  private JLabel lblCurrentBuffer;
  private JABSRedisplayField txtCurrentBuffer;
  private JABSRedisplayDate dfStatusChangeDate;
  private JABSRedisplayDate dfStayChangeDate;
  private JLabel lblBufferChangeDate;
  private JABSRedisplayDate dfBufferChangeDate;
  private JLabel lblLastReason;
  private JABSRedisplayField txtLastReason;

  private JABSCheckBox cbPoolItem;
  private JABSCheckBox cbExtraItem;
  private JABSCheckBox cbCustomerOwned;
  private JABSCheckBox cbCustomerRelated;
  private JABSRedisplayDate txtEndFullRent;
  private JABSProductSearchField srfProduct;
  private ProductComboBox cmbProduct;
  private JABSRedisplayField txtModification;
  private SizeDefinitionComboBox cmbSize;
  private JABSRedisplayField txtFinishingMethod;
  private JABSRedisplayField txtSeq;
  private QualityGradeComboBox cmbGrade;

  private JABSFaddingLabel lblFlags;
  private JLabel[] lblFlag;
  private JABSRedisplayFlag[] txtFlag;
  private JABSRemarkExternalField[] txtRemark;
  private JABSRedisplayDate[] txtStartDate;

  private boolean detailsTabPopulated;

  private transient IUniqueItem iUniqueItem;
  private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
  private transient IUniqueItemNonPool iUniqueItemNonPool;
  private Date today;

  private Product crtProduct;
  private Product previousProduct;
  private Product innitialProduct;

  ProductListPerCustomer plpc = null;
  private Customer custToDisplay;

  private boolean hasModuleUHFBUFFER;

  private long lastCustomerID = -1;

  /**
   * Fills the details tab only once per loaded object; detailsTabPopulated blocks repeat runs, so
   * it has to be reset before the tab can show another item.
   */
  protected void mapObjectToScreenDetails(PersistentObject po) {

    if (!detailsTabPopulated && po != null) {

      if (enableEditing(true)) {

        if (iUniqueItem.getRelatedCustomer() != null) {

          srfProduct.setVisible(false);
          cmbProduct.setVisible(true);
          cmbProduct.refreshForStock(iUniqueItem.getRelatedCustomer().getID());
          cmbProduct.refreshExtraObject(innitialProduct);
          cmbProduct.setSelectedItem(innitialProduct);

          srfProduct.setEnabled(false);
          cmbProduct.setEnabled(true);

        }
        else {
          srfProduct.setVisible(true);
          cmbProduct.setVisible(false);

          srfProduct.setEnabled(true);
          cmbProduct.setEnabled(false);
        }

        // Repeats the enabled state chosen just above, so whichever branch ran, the search field
        // is active only without a related customer and the combo only with one.
        srfProduct.setEnabled(iUniqueItem.getRelatedCustomer() == null);
        cmbProduct.setEnabled(iUniqueItem.getRelatedCustomer() != null);

        cmbSize.setEnabled(true);

      }
      else {
        srfProduct.setVisible(true);
        cmbProduct.setVisible(false);
        srfProduct.setEnabled(false);
        cmbProduct.setEnabled(false);
        cmbSize.setEnabled(false);
      }

      if (enableEditing(false)) {
        cmbGrade.setEnabled(true);
      }
      else {
        cmbGrade.setEnabled(false);
      }

      if (enableEditingCustomerOwned()) {
        cbCustomerOwned.setEnabled(true);

        plpc = getPLPC(iUniqueItem.getCustomer());
      }
      else {
        cbCustomerOwned.setEnabled(false);
      }

      cbCustomerRelated.setEnabled(false);

      cbExtraItem.setEnabled(enableEditingExtraItem());

      Department deptToDisplay = iUniqueItem.getDepartment();
      custToDisplay = iUniqueItem.getCustomer();
      // Reloads the customer so the search field shows its current data; if the reload fails, the
      // customer taken from the item stays.
      try {
        if (custToDisplay!=null)
          custToDisplay = ProxyAppServer.getInstance().getCustomerMgr().loadCustForSearchField(
                custToDisplay.getNumber(), false);
      }
      catch (Exception ex) {
        // keep the customer of the item if it cannot be reloaded
      }

      // The same customer as last time is shown through the four-argument overload, while a new
      // customer takes the one-argument call. lastCustomerID records which case applies for the
      // next item, and -1 means no customer.
      if (custToDisplay != null && lastCustomerID == custToDisplay.getID()) {
        txtCustomer.setCustomer(custToDisplay, null, false, false);
        lastCustomerID = custToDisplay.getID();
      }
      else if (custToDisplay != null) {
        txtCustomer.setCustomer(custToDisplay);
        lastCustomerID = custToDisplay.getID();
      }
      else {
        txtCustomer.setCustomer((Customer)custToDisplay);
        lastCustomerID = -1;
      }

      if (deptToDisplay != null) {
        txtDepartment.setText(String.valueOf(deptToDisplay.getNumber()), deptToDisplay.
                              getDescription());
      }
      else {
        txtDepartment.setText("");
      }

      txtWearer.setText("");
      txtWearerRemark.setText("");
      txtEmployment.setText("");

      // Pool value 2 marks a non-pool item with wearer, locker and employment fields; 0 and 1 take
      // the pool layout, where the wearer field shows the distribution point instead.
      if (iUniqueItem.getPoolItem() == 2) {
        lblWearer.setText(res.getString("lblWearer_Text"));
        txtWearer.setVisible(true);
        lblWearerRemark.setVisible(true);
        txtWearerRemark.setVisible(true);
        lblBankLocker.setVisible(true);
        txtBank.setVisible(true);
        txtLocker.setVisible(true);
        lblEmployment.setVisible(true);
        txtEmployment.setVisible(true);

        // Without an employment, the wearer, remark and employment fields stay empty because of
        // the reset above, and the bank and locker fields keep whatever was in them.
        if (iUniqueItemNonPool.getWearerEmployment() != null) {

          if (iUniqueItemNonPool.getWearerEmployment().getWearer() != null) {
            Wearer wearer = iUniqueItemNonPool.getWearerEmployment().getWearer();
            txtWearer.setText(String.valueOf(wearer.getWearerNumber()), wearer.getFullName());
            txtWearerRemark.setText(wearer.getRemark());
          }

          txtEmployment.setText(String.valueOf(iUniqueItemNonPool.getWearerEmployment().
              getSequenceNumber()));

          // A locker takes precedence over a garment dispenser, which takes precedence over a
          // delivery point. Only the locker case uses both the bank and locker fields; the other
          // two reuse the bank field at a wider size.
          if (iUniqueItemNonPool.getWearerEmployment().getLocker() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text"));
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getLocker().getBank());
            txtLocker.setText(iUniqueItemNonPool.getWearerEmployment().getLocker().getLocker());
            txtBank.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtLocker.setVisible(true);
          }
          else if (iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text1"));
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser().getCode(),
                            iUniqueItemNonPool.getWearerEmployment().getGarmentDispenser().
                            getDescription());
            txtBank.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtLocker.setVisible(false);
          }
          else if (iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint() != null) {
            lblBankLocker.setText(res.getString("lblBankLocker_Text2"));
            txtBank.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtLocker.setVisible(false);
            txtBank.setText(iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint().getCode(),
                            iUniqueItemNonPool.getWearerEmployment().getDeliveryPoint().
                            getDescription());
          }
          else {
            lblBankLocker.setText(res.getString("lblBankLocker_Text"));
            txtBank.setText("");
            txtLocker.setText("");
            txtBank.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
            txtLocker.setVisible(true);
          }
        }
      }
      else {
        lblWearer.setText(res.getString("lblWearer_Text1"));
        lblWearerRemark.setVisible(false);
        txtWearerRemark.setVisible(false);
        lblBankLocker.setVisible(false);
        txtBank.setVisible(false);
        txtLocker.setVisible(false);
        lblEmployment.setVisible(false);
        txtEmployment.setVisible(false);

        if (iUniqueItem instanceof UniqueItemPool) {
          DistributionPoint dp = ( (UniqueItemPool) iUniqueItem).getDistributionPoint();
          if (dp != null) {
            txtWearer.setText(String.valueOf(dp.getDistributionPointNumber()),
                              dp.getDescription());
          }
        }
      }

      // getStatus() is assumed non-null; only a missing description for the current language is
      // handled.
      if (iUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStatus.setText(iUniqueItem.getStatus().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
      }
      else {
        txtStatus.setText("");
      }

      if (iUniqueItem instanceof RaggedItem) {
        txtStatus.setBackground(ABSStyleProperties.NEW_RED_COLOR);
      }
      else {
        // Only non-ragged items reset the foreground and disabled text colors; a ragged item
        // changes just the background.
        txtStatus.setBackground(ABSSettings.
                                getLighterColor(UIManager.getColor("ScrollBar.foreground")));
        txtStatus.setForeground(Color.BLACK);
        txtStatus.setDisabledTextColor(Color.BLACK);
      }

      // With no status change date, the field is cleared and then set to null.
      java.util.Date d = null;
      if (iUniqueItem.getStatusChangeDate() != null)
        d = new Date(iUniqueItem.getStatusChangeDate().getTime());
      else
        dfStatusChangeDate.clearField();
      dfStatusChangeDate.setDate(d);

      if (iUniqueItem.getStay() != null &&
          iUniqueItem.getStay().getDescription(ABSSettings.getCurrentLanguage()) != null) {
        txtStay.setText(iUniqueItem.getStay().getDescription(ABSSettings.
            getCurrentLanguage()).getDescription());
      }
      else {
        txtStay.setText("");
      }

      if (iUniqueItem.getUniqueItemBufferInfo() != null) {
        UniqueItemBufferInfo uniqueItemBufferInfo = iUniqueItem.getUniqueItemBufferInfo();
        // A buffer with no production process leaves the buffer field and its date unchanged.
        if (uniqueItemBufferInfo.getProductionProcessBuffer()!=null) {
          txtCurrentBuffer.setText(uniqueItemBufferInfo.getProductionProcessBuffer().getDescription());
          dfBufferChangeDate.setDate(iUniqueItem.getUniqueItemBufferInfo().getLastScanTimestamp());
        }
      }

      // The buffer and last-reason fields are shown or hidden only with the UHF buffer module;
      // ragged items show the last reason instead of the buffer.
      if (hasModuleUHFBUFFER) {
        if (iUniqueItem instanceof RaggedItem) {
          lblCurrentBuffer.setVisible(false);
          txtCurrentBuffer.setVisible(false);
          lblBufferChangeDate.setVisible(false);
          dfBufferChangeDate.setVisible(false);
          lblLastReason.setVisible(true);
          txtLastReason.setVisible(true);
        }
        else {
          lblCurrentBuffer.setVisible(true);
          txtCurrentBuffer.setVisible(true);
          lblBufferChangeDate.setVisible(true);
          dfBufferChangeDate.setVisible(true);
          lblLastReason.setVisible(false);
          txtLastReason.setVisible(false);
        }
      }

      if (iUniqueItem.getStayChangeDate() != null) {
        dfStayChangeDate.setDate(new Date(iUniqueItem.getStayChangeDate().getTime()));
      }
      else {
        dfStayChangeDate.clearField();
        dfStayChangeDate.setDate(null);
      }

      if (iUniqueItemFixedInfo.getReasonCode() == null) {
        txtLastReason.setText("");
      }
      else if (iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.
                                                                                getCurrentLanguage()) !=
                                                                    null) {
        txtLastReason.setText(iUniqueItemFixedInfo.getReasonCode().getCode(),
                              iUniqueItemFixedInfo.getReasonCode().getDescription(ABSSettings.
            getCurrentLanguage()).getDescription());
      }
      else {
        txtLastReason.setText(iUniqueItemFixedInfo.getReasonCode().getCode());
      }

      cbPoolItem.setSelected(iUniqueItem.getPoolItem() == 1);
      cbCustomerOwned.setSelected(iUniqueItem.isCustomerOwned());
      // Pool values 0 and 1 never show the extra-item box or a sequence number; these come only
      // from the non-pool part.
      if (iUniqueItem.getPoolItem() == 1 || iUniqueItem.getPoolItem() == 0) {
        cbExtraItem.setSelected(false);
      }
      else {
        cbExtraItem.setSelected(iUniqueItemNonPool != null && iUniqueItemNonPool.isFreeExtraGarment());
      }

      cbCustomerRelated.setSelected(iUniqueItem.getRelatedCustomer() != null);

      txtEndFullRent.setDate(iUniqueItemFixedInfo.getEndDateFullRent());

      // Both fields start out as the item's stored product, so a later product change can be
      // compared against the original.
      previousProduct = iUniqueItem.getProduct();
      crtProduct = iUniqueItem.getProduct();

      // The first modification found shows its code and description; a second or later one
      // replaces that text with a generic multiple-modifications marker.
      boolean oneModifFound = false;
      txtModification.setText("");
      if (iUniqueItem.getAllUniqueItemModifications() != null &&
          iUniqueItem.getAllUniqueItemModifications().size() > 0) {
        UniqueItemModification uim;
        Iterator it = iUniqueItem.getAllUniqueItemModifications().iterator();
        while (it.hasNext()) {
          uim = (UniqueItemModification) it.next();
          if (uim != null) {

            if (!oneModifFound) {
              if (uim.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtModification.setText(uim.getCode(), uim.getDescription(ABSSettings.
                    getCurrentLanguage()).getDescription());
              }
              else {
                txtModification.setText(uim.getCode());
              }
            }
            else {
              txtModification.setText("<" + res.getString("txtModification_Text") + ">");
            }

            oneModifFound = true;
          }
        }
      }

      if (iUniqueItem.getFinishingMethod() != null) {
        if (iUniqueItem.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage()) != null)
          txtFinishingMethod.
              setText(iUniqueItem.getFinishingMethod().getCode(), iUniqueItem.getFinishingMethod().
                      getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        else
          txtFinishingMethod.setText(iUniqueItem.getFinishingMethod().getCode(), "");
      }
      else {
        txtFinishingMethod.setText("");
      }

      if (iUniqueItem.getPoolItem() == 1 || iUniqueItem.getPoolItem() == 0 ||
          iUniqueItemNonPool == null) {
        txtSeq.setText("");
      }
      else {
        txtSeq.setText(String.valueOf(iUniqueItemNonPool.getGarmentSequenceNumber()));
      }

      mapObjectToScreenFlags(po);

      detailsTabPopulated = true;

      // The info button follows the customer field's background: the user-info color shows that
      // the customer carries extra information.
      if (txtCustomer.getBackground() == ABSSettings.COLOR_USERINFO) {
        addInfoBtn(true);
      }
      else {
        addInfoBtn(false);
      }

      // Out-of-service items get highlighted fields and saving is blocked; every other item allows
      // saving.
      if ( (iUniqueItemFixedInfo != null) &&
          (iUniqueItemFixedInfo instanceof UniqueItemFixedInfo) &&
          ( (UniqueItemFixedInfo)iUniqueItemFixedInfo).isOutOfService()) {
        colorFieldsForOOSAndDenySaving();
      }
      else {
        colorFieldsForNotOOSAndAllowSaving(false);
      }

    }
  }

  /**
   * Fills the four flag rows in a fixed order: wearer flag, employment flag, then item flags. A
   * ragged item shows no flags at all.
   */
  protected void mapObjectToScreenFlags(PersistentObject po)

  {
    int i = 0;
    boolean isActiveFlag = true;

    if (! (po instanceof RaggedItem)) {
      Iterator it = null;
      if (po instanceof UniqueItemNonPool) {
        // A non-pool item is assumed to have a wearer employment with a wearer here; a null at
        // either point throws before any flag row is filled.
        WearerEmployment wearerEmployment = ( (UniqueItemNonPool) po).getWearerEmployment();
        Wearer wearer = wearerEmployment.getWearer();

        Flag wearerFlag = wearer.getFlag();

        if (wearerFlag != null) {
          lblFlag[i].setText(res.getString("lblWearerFlag"));
          // A flag counts as active only when it has a start date that is today or earlier; a
          // missing start date makes it inactive, and it then keeps its current background instead
          // of the flag color.
          isActiveFlag = (wearer.getFlagStartDate() != null && !wearer.getFlagStartDate().after(today));
          txtFlag[i].setFlag(wearerFlag, isActiveFlag);
          if (isActiveFlag)
            txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(wearerFlag.getColor()));
          txtRemark[i].setText("");
          txtStartDate[i].setDate(wearer.getFlagStartDate());

          lblFlag[i].setVisible(true);
          txtFlag[i].setVisible(true);
          txtRemark[i].setVisible(true);
          txtStartDate[i].setVisible(true);

          i++;
        }

        Flag employmentFlag = wearerEmployment.getFlag();

        if (employmentFlag != null) {
          lblFlag[i].setText(res.getString("lblEmplFlag"));
          isActiveFlag = (wearerEmployment.getFlagStartDate() != null && !wearerEmployment.
                          getFlagStartDate().after(today));
          txtFlag[i].setFlag(employmentFlag, isActiveFlag);
          if (isActiveFlag)
            txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(employmentFlag.getColor()));
          txtRemark[i].setText("");
          txtStartDate[i].setDate(wearerEmployment.getFlagStartDate());

          lblFlag[i].setVisible(true);
          txtFlag[i].setVisible(true);
          txtRemark[i].setVisible(true);
          txtStartDate[i].setVisible(true);

          i++;
        }
      }

      // Every non-ragged item reaching this point is cast to UniqueItem, so items of any other
      // type fail here.
      if ( ( (UniqueItem) po).getAllUniqueItemFlags() != null) {
        UniqueItemFlag uif;
        it = ( (UniqueItem) po).getAllUniqueItemFlags().iterator();
        // Only four flag rows exist, so item flags stop at index 3 once wearer and employment
        // flags have taken the first slots. With both of those shown, at most two item flags fit.
        while (it.hasNext() && i < 4) {
          uif = (UniqueItemFlag)it.next();
          if (uif != null) {
            lblFlag[i].setText(res.getString("lblItemFlag"));
            isActiveFlag = (uif.getStartDate() != null && !uif.getStartDate().after(today));
            txtFlag[i].setFlag(uif, isActiveFlag);
            if (isActiveFlag)
              txtFlag[i].setBackground(ABSUtil.getColorFromHexaValue(uif.getColor()));
            txtRemark[i].setText(uif.getFreeText());
            txtRemark[i].setToolTipText(uif.getFreeText());
            txtStartDate[i].setDate(uif.getStartDate());

            lblFlag[i].setVisible(true);
            txtFlag[i].setVisible(true);
            txtRemark[i].setVisible(true);
            txtStartDate[i].setVisible(true);

            i++;
          }
        }
      }

      // The iterator still having elements means some item flags did not fit in the four rows, so
      // the header tells the user to press F3 to see all of them. When only wearer or employment
      // flags were shown, it stays null and the plain header is used.
      if (it != null && it.hasNext())
        lblFlags.setText(res.getString("lblFlags_Text") + " F3 " + res.getString("lblFlagsAll"));
      else
        lblFlags.setText(res.getString("lblFlags_Text1"));
    }

    // Hides every flag row from index i up to 3, so rows filled for a previous item never stay on
    // screen; for a ragged item i is 0 and all four rows are cleared.
    for (int k = i; k <= 3; k++) {
      lblFlag[k].setText("");
      txtFlag[k].setFlag(null);
      txtRemark[k].setText("");
      txtStartDate[k].setDate(null);

      lblFlag[k].setVisible(false);
      txtFlag[k].setVisible(false);
      txtRemark[k].setVisible(false);
      txtStartDate[k].setVisible(false);
    }
  }

}
