package obvatia.forms.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.plant.CostPriceListDetail;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.InternalValueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.forms.MainFrame;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.ors.JORPackStatusControlPackDetails;
import obvatia.forms.ors.ORHistoryTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

  transient ABSResourceBundle res;
  transient ABSResourceBundle res2;

  transient ABSResourceBundle res3;

  private JABSFaddingLabel lblGeneralStockInfo;//General Stock Info
  private JLabel lblPurchaseDate;
  private JABSRedisplayDate dfPurchaseDate;
  private JLabel lblOrderNo;
  private JABSRedisplayField txtOrderNo;
  private JLabel lblPurchasePrice;
  private JABSRealTextField txtPurchasePrice;
  private JABSRedisplayField txtPurchasePriceCurrency;
  private JLabel lblSupplier;
  private JABSRedisplayField txtSupplier;
  private JLabel lblTotalWeeksOnStock;
  private JABSRedisplayField txtTotalWeeksOnStock;
  private JLabel lblExtReference;
  private JABSRedisplayField txtExtReference;
  private JABSFaddingLabel lblPackInfo;
  private JLabel lblLastPack;
  private JABSRedisplayField txtPackID;
  private JABSRedisplayField txtPackCodeDesc;
  private JABSButton btnORDetails;
  private JLabel lblPackStay;
  private JABSRedisplayField txtPackStayCodeDesc;
  private JLabel lblORStatus;
  private JABSRedisplayField txtStatusCodeDesc;

  private ORHistoryTable ORHistoryTable;
  private JABSFaddingLabel lblLastUser2;
  private JLabel lblLastCustomer2;
  private JABSRedisplayField txtLastCustomer2;
  private JLabel lblLastDepartment2;
  private JABSRedisplayField txtLastDepartment2;
  private JLabel lblLastWearer2;
  private JABSRedisplayField txtLastWearer2;
  private JLabel lblLastConsumptionPoint2;
  private JABSRedisplayField txtLastConsumptionPoint2;
  private JABSFaddingLabel lblActualStockInfo;//Actual Stock Info
  private JLabel lblStockRoom;
  private StockRoomComboBox cmbStockRoom;
  private JLabel lblRow;
  private JABSRedisplayField txtRow;
  private JABSRedisplayField txtLocation;
  private JABSRedisplayField txtArea;
  private RowLocationButton  btnRowLocation;
  private JABSButton btnPrintStockReceptionSticker;
  private JLabel lblOnStockSince;
  private JABSRedisplayDate dfOnStockSince;
  private JLabel lblWeeksOnStock;
  private JABSRedisplayField txtWeeksOnStock;
  private JLabel lblDepositStockLocation;
  private JABSRedisplayField txtDepositStockLocation;
  private JLabel lblActiveStockUniqueID;
  private JABSRedisplayField txtActiveStockUniqueID;
  private JLabel lblSectionLocation;
  private JABSRedisplayField txtSection;
  private JABSRedisplayField txtActiveLocation;
  private ScanTable scanTable;
  private UniqueORPack uorp;
  private UniqueItemEmblemTable emblemTable;

  private AbstractAction actionPrintStockReceptionSticker = null;


  private transient IUniqueItem iUniqueItem;

  /** the dialogs are kept and reused between calls */
  private ResidualValueForUniqueItemDlg residualValueShowDlg;
  private LeaseValueForUniqueItemDlg leaseValueShowDlg;

  /**
   * calculatedValue, replacementPrice, residualValue, rvs and customerCurrency are passed to the
   * residual value dialog on each show, so they must hold the current item's values.
   */
  double calculatedValue = 0;
  double replacementPrice = 0;
  double residualValue = 0;

  ResidualValueScheme rvs = null;
  Currency customerCurrency = null;

  /**
   * Read from the USESTOCKROOMLOCATIONAREA setting; 0 means stock room areas are off.
   */
  private int useStockRoomLocationArea;

  /**
   * Read from the database settings in initialize; stays false when the lookup fails.
   */
  private boolean isOverallUniqueID;

  /**
   * Read-only popup showing one pack's status control details; closing disposes it instead of
   * hiding it.
   */
  private class PackDetailsDialog extends JDataEntryDialog {
    public PackDetailsDialog(DTOORPackStatusControlPacks dto) throws Exception {
      // Built with its own resource bundle, separate from the panel's bundles.
      super(1, null, false, false);
      ABSResourceBundle res =
        ABSResourceBundle.getBundle("ORPackStatusControl_Res");
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setTitleForm(res.getString("titlePackDetails"));
      setTextLabel(res.getString("titlePackDetails"));
      JORPackStatusControlPackDetails pnl =
        (JORPackStatusControlPackDetails) getPresentationObject();
      pnl.populate(dto);
    }

    /**
     * Closing always succeeds and releases the window.
     */
    public synchronized boolean actionClose() {
      dispose();
      return true;
    }

    @Override
    protected JABSPresentationObject createPresentationObject() {
      return (new JORPackStatusControlPackDetails());
    }
  }

  protected class PrintStockReceptionStickerAction extends AbstractAction {

    public void actionPerformed(ActionEvent e) {
      try {
      	// Printing happens only when an item is loaded; a null object makes the shortcut and the
      	// button do nothing.
      	if (((UniqueItem) getObject()) != null) {
      		JReturnToStock.printStockReceptionSticker( true , ((UniqueItem) getObject()) ,
                                                       "UniqueItem",
                                                       null);
      	}
      } catch (Exception ex) {
        ExceptionHandler.handle(ex);
      }
    }
  }

  /**
   * Shows the lease value dialog for items with lease weeks,
   * otherwise the residual value dialog.
   */
  protected void showResidualValue() {
    if(iUniqueItem == null) {
      return;
    }

    // item with lease weeks, compare with lease payment
    if( iUniqueItem instanceof UniqueItem && ((UniqueItem)iUniqueItem).getLeaseWeeks() != null ) {
      // The dialog is built once with the first item; later calls only hand it the current item
      // before showing it again.
      if( leaseValueShowDlg == null ) {
        leaseValueShowDlg = new LeaseValueForUniqueItemDlg( ((UniqueItem)iUniqueItem) );
      }
      else {
        leaseValueShowDlg.setUniqueItem(((UniqueItem)iUniqueItem));
      }
      leaseValueShowDlg.setVisible(true);        
    }
    else { // other info is already in JUniqueItem
      // Every value is set again on each call because the reused dialog still holds the previous
      // item's data.
      if( residualValueShowDlg == null ) {
        residualValueShowDlg = new ResidualValueForUniqueItemDlg();
      }
      residualValueShowDlg.setResidualValueScheme(rvs);
      residualValueShowDlg.setCurrency(customerCurrency);
      residualValueShowDlg.setReplacementPrice(replacementPrice);
      residualValueShowDlg.setCurrentValue(residualValue);
      residualValueShowDlg.setCurrentValuePerc(calculatedValue);
      // The cast fails with a ClassCastException if iUniqueItem is not a UniqueItem, since only
      // the lease branch checks the type.
      residualValueShowDlg.setUniqueItem((UniqueItem)iUniqueItem);
  
      // compare with book value
      CostPriceListDetail costPriceListDetail = getCostPriceListDetail((UniqueItem)iUniqueItem);
      // Without a cost price detail the currency and merchandise price are cleared to null and 0,
      // so no book value from an earlier item stays on screen.
      if( costPriceListDetail != null ) {
        residualValueShowDlg.setInternalValueCurrency(costPriceListDetail.getCostPriceList().getCurrency());
        residualValueShowDlg.setMerchandizePrice(costPriceListDetail.getPrice());
      }
      else {
        residualValueShowDlg.setInternalValueCurrency(null);
        residualValueShowDlg.setMerchandizePrice(0d);
      }
  
      InternalValueHistory lastInternalValueHistory = getLastInternalValueHistory((UniqueItem)iUniqueItem);
      residualValueShowDlg.setLastInternalValueHistory(lastInternalValueHistory);
  
      residualValueShowDlg.setVisible(true);
    }
  }

  protected void initializeStockRoom() {

    // Returns before any stock room field is created, so without the stock room module every stock
    // room widget, txtArea included, stays null.
    if( ! JUniqueItem.hasStockRoomModule() ) {
      return;
    }
    try {
		// A failed lookup is only logged and treated as 0, so the panel still builds with plain
		// row labels and no area field.
		useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
	} catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, res.getString("Error"));
      useStockRoomLocationArea = 0;
	}

    lblGeneralStockInfo = new JABSFaddingLabel();
    lblGeneralStockInfo.setText(res.getString("titleGeneralStockInfo"));
    lblPurchaseDate = new JLabel();
    lblPurchaseDate.setText(res.getString("lblPurchaseDate_Text"));
    dfPurchaseDate = new JABSRedisplayDate(4);
    dfPurchaseDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblPurchaseDate.setLabelFor(dfPurchaseDate);

    lblOrderNo = new JLabel();
    lblOrderNo.setText(res.getString("lblOrderNo_Text"));
    txtOrderNo = new JABSRedisplayField();
    txtOrderNo.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblOrderNo.setLabelFor(txtOrderNo);

    lblPurchasePrice = new JLabel();
    lblPurchasePrice.setText(res.getString("lblPurchasePrice_Text"));

    // read-only price field
    txtPurchasePrice =
        new JABSRealTextField(12, 5) {
      public void setEnabled(boolean enabled) {
        super.setEnabled(false);
      }
    };
    lblPurchasePrice.setLabelFor(txtPurchasePrice);

    txtPurchasePriceCurrency = new JABSRedisplayField();
    txtPurchasePriceCurrency.setPreferredSize(
      ABSGridBagPanel.TINY_2_FIELD);

    lblSupplier = new JLabel();
    lblSupplier.setText(res.getString("lblSupplier_Text"));
    txtSupplier = new JABSRedisplayField();
    txtSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblSupplier.setLabelFor(txtSupplier);

    lblTotalWeeksOnStock = new JLabel();
    lblTotalWeeksOnStock.setText(res.getString("lblTotalWeeksOnStock_Text"));
    txtTotalWeeksOnStock = new JABSRedisplayField();
    txtTotalWeeksOnStock.setPreferredSize(
        ABSGridBagPanel.SHORT_FIELD);
    lblTotalWeeksOnStock.setLabelFor(txtTotalWeeksOnStock);

    lblExtReference = new JLabel();
    lblExtReference.setText(res.getString("lblExtReference_Text"));
    txtExtReference = new JABSRedisplayField();
    txtExtReference.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
    lblExtReference.setLabelFor(txtExtReference);

    lblActualStockInfo = new JABSFaddingLabel();
    lblActualStockInfo.setText(res.getString("titleActualStockInfo"));
    lblStockRoom = new JLabel();
    lblStockRoom.setText(res.getString("cmbStockRoom"));

    cmbStockRoom = StockRoomComboBox.createComboBox();
    cmbStockRoom.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblStockRoom.setLabelFor(cmbStockRoom);

    lblRow = new JLabel();
    // 0 means stock room areas are not used; any other value switches the row label to the
    // row/area text.
    if( useStockRoomLocationArea == 0 ) {
      lblRow.setText(res.getString("lblRow"));
    }
    else {
      lblRow.setText(res.getString("lblRowArea"));
    }
    
    txtRow = new JABSRedisplayField();
    lblRow.setLabelFor(txtRow);
    txtRow.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    // the area field only exists when stock room areas are in use
    if( useStockRoomLocationArea > 0 ) {
      txtArea = new JABSRedisplayField();
      txtArea.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    }
    
    txtLocation = new JABSRedisplayField();
    txtLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);

    btnRowLocation = new RowLocationButton(this, MainFrame.getInstance() ){
      protected void actionsBeforeOpenDlg() {
      }
      
      @Override
      public void setEnabled(boolean b) {
        super.setEnabled(b);
      }
    };
    
    btnRowLocation.setText(res.getString("btnChangeLocation"));
    btnRowLocation.setABSText();

    btnPrintStockReceptionSticker = new JABSButton();
    btnPrintStockReceptionSticker.setText(
        res.getString("btnPrintStockReceptionSticker_Text"));
    btnPrintStockReceptionSticker.setToolTipText("Shift-F6");
    btnPrintStockReceptionSticker.setPreferredSize(new Dimension(30,30));

    actionPrintStockReceptionSticker = new PrintStockReceptionStickerAction();
    // The Shift-F6 key stroke fires on key release, matching the tooltip on the button.
    JABSTablePanel.linkActionToButton
      (actionPrintStockReceptionSticker,btnPrintStockReceptionSticker,
       KeyStroke.getKeyStroke(KeyEvent.VK_F6,KeyEvent.SHIFT_DOWN_MASK,true));
    lblOnStockSince = new JLabel();
    lblOnStockSince.setText(res.getString("dfOnStockSince"));
    dfOnStockSince = new JABSRedisplayDate(4);
    dfOnStockSince.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblOnStockSince.setLabelFor(dfOnStockSince);
    lblWeeksOnStock = new JLabel();
    lblWeeksOnStock.setText(res.getString("txtWeeksOnStock"));
    txtWeeksOnStock = new JABSRedisplayField();
    txtWeeksOnStock.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
    lblWeeksOnStock.setLabelFor(txtWeeksOnStock);

    lblLastUser2 = new JABSFaddingLabel();
    lblLastUser2.setText(res.getString("lblLastUser_Text"));
    lblLastCustomer2 = new JLabel();
    lblLastCustomer2.setText(res.getString("lblCustomer_Text"));
    txtLastCustomer2 = new JABSRedisplayField();
    txtLastCustomer2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastCustomer2.setLabelFor(txtLastCustomer2);

    lblLastDepartment2 = new JLabel();
    lblLastDepartment2.setText(res.getString("lblDepartment_Text"));
    txtLastDepartment2 = new JABSRedisplayField();
    txtLastDepartment2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastDepartment2.setLabelFor(txtLastDepartment2);

    lblLastWearer2 = new JLabel();
    lblLastWearer2.setText(res.getString("lblWearer_Text"));
    txtLastWearer2 = new JABSRedisplayField();
    txtLastWearer2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastWearer2.setLabelFor(txtLastWearer2);

    lblLastConsumptionPoint2 = new JLabel();
    lblLastConsumptionPoint2.setText(res.getString("lblWearer_Text1"));
    txtLastConsumptionPoint2 = new JABSRedisplayField();
    txtLastConsumptionPoint2.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblLastConsumptionPoint2.setLabelFor(txtLastConsumptionPoint2);

    lblDepositStockLocation = new JLabel();
    lblDepositStockLocation.setText(res.getString("lblDepositStockLocation"));
    txtDepositStockLocation = new JABSRedisplayField();
    txtDepositStockLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblActiveStockUniqueID = new JLabel();
    lblActiveStockUniqueID.setText(res.getString("lblActiveStockUniqueID"));
    txtActiveStockUniqueID = new JABSRedisplayField();
    txtActiveStockUniqueID.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblSectionLocation = new JLabel();
    lblSectionLocation.setText(res.getString("lblSection")+ "/" + res.getString("lblLocation"));
    txtSection = new JABSRedisplayField();
    txtSection.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtActiveLocation = new JABSRedisplayField();
    txtActiveLocation.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
  }

  protected void initializeORS() {
    // Without the ORS module none of the pack fields or the OR history table are created and they
    // stay null.
    if( ! JUniqueItem.hasORSModule() ) {
      return;
    }

    lblPackInfo = new JABSFaddingLabel();
    lblPackInfo.setText(res.getString("titlePackInfo"));
    lblLastPack = new JLabel();
    lblLastPack.setText(res.getString("lblPack"));
    txtPackID = new JABSRedisplayField();
    txtPackID.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    txtPackCodeDesc = new JABSRedisplayField();
    txtPackCodeDesc.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

    btnORDetails = new JABSButton();
    btnORDetails.setText(res.getString("btnDetails"));
    btnORDetails.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        try {
          // The pack is looked up by the primary ID of uorp, which must be set before the details
          // button is pressed or the call throws and the exception handler reports it.
          SelectionCriteria sc = new SelectionCriteria();
          sc.addCondition(
              "orPackPrimaryID",
              1,
              uorp.getPrimaryID(),
              9);
          ArrayList list = null;
          list = ProxyAppServer.getInstance().getOrsMgr().getORPacks(sc, -1L, -1L,
                      -1, -999L, -999L);
          // The details dialog opens only for exactly one match; no result or several results
          // leave the click without effect.
          if (list != null && list.size() == 1) {
            DTOORPackStatusControlPacks dto =
              (DTOORPackStatusControlPacks) list.get(0);
            // A new dialog is created on every click; it disposes itself on close, so none are
            // kept.
            PackDetailsDialog packDetailsDlg = new PackDetailsDialog(dto);
            packDetailsDlg.setVisible(true);
          }
        } catch (Exception ex) {
          ExceptionHandler.handle(ex);
        }
      }
    });

    lblPackStay = new JLabel();
    lblPackStay.setText(res.getString("lblPackStay"));
    txtPackStayCodeDesc = new JABSRedisplayField();
    txtPackStayCodeDesc.setPreferredSize(ABSGridBagPanel.LONG_3_FIELD);
    lblORStatus = new JLabel();
    lblORStatus.setText(res.getString("Status"));
    txtStatusCodeDesc = new JABSRedisplayField();
    txtStatusCodeDesc.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    ORHistoryTable = new ORHistoryTable(this, res.getString("titleORInfo"));
  }

  protected void initializeScanHistory() {
    scanTable = new ScanTable(this);
  }


  protected void initializeEmblems() {
    emblemTable = new UniqueItemEmblemTable(this);
  }

  /**
   * Resource bundles are loaded first because every initializer below reads its labels from res.
   */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("MaintainUnique_Res");
    res2 = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");
    res3 = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

    isOverallUniqueID = false;
    // If the setting cannot be read the error is reported and the flag stays false.
    try {
		isOverallUniqueID = ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
	} catch (Exception e) {
	  ExceptionHandler.handle(e);
	}
    
    initializeIDCodes();
    initializeDetails();

    initializeAdditionalInfo();

    // The stock room section is set up before the scan history, emblem and ORS sections.
    initializeStockRoom();
    initializeScanHistory();
    initializeEmblems();

    initializeORS();
    // The bottom toolbar is set up last, after every section has been created.
    initializeBottomToolBar();
  }


}
