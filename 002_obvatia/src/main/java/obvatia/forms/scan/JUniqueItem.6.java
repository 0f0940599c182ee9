package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.IUniqueItemFixedInfo;
import obvatia.bl.scan.IUniqueItemNonPool;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener,
        IParentOfImageViewerAndRecorderDialog {

    transient ABSResourceBundle res;

    //Details tab
    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSize;
    //Quality Grade
    private QualityGradeComboBox cmbGrade;
    private Color savColorRedisplayField;
    // end Quality Grade
    private JABSStringTextField txtFixedInfoRemark;
    private ModificationComboBox cmbModifications[];

    //Additional Info tab
    private JABSRedisplayDate dfPurchaseDate;
    private JABSRedisplayField txtOrderNo;
    private JABSRealTextField txtPurchasePrice;
    private JABSRedisplayField txtPurchasePriceCurrency;
    private JABSRedisplayField txtSupplier;
    private JABSRedisplayField txtTotalWeeksOnStock;
    private JABSRedisplayField txtExtReference;
    private JABSRedisplayField txtLastCustomer2;
    private JABSRedisplayField txtLastDepartment2;
    private JLabel lblLastWearer2;
    private JABSRedisplayField txtLastWearer2;
    private JABSRedisplayField txtLastConsumptionPoint2;

    //Stock room tab
    private StockRoomComboBox cmbStockRoom;
    private RowLocationButton btnRowLocation;
    private JABSButton btnPrintStockReceptionSticker;
    private JABSRedisplayDate dfOnStockSince;
    private JABSRedisplayField txtWeeksOnStock;
    private JABSRedisplayField txtDepositStockLocation;

    private JABSRedisplayField txtActiveStockUniqueID;
    private JABSRedisplayField txtSection;
    private JABSRedisplayField txtActiveLocation;

    //Scan tab
    private ScanTable scanTable;

    //Emblem tab
    private UniqueItemEmblemTable emblemTable;

    private JABSButton btnReturnToStock;
    private JABSButton btnModify;
    private JABSButton btnChangeIDCode;
    private JABSButton btnMaintainFlags;
    private JABSButton btnImage;
    private JABSButton btnMarkToReplace;
    private JABSButton btnRepairPointer;
    private PrintLabelButton btnPrintCodeLabel;
    private PrintLabelButton btnPrintNameLabel;
    private JABSButton btnAddSecondaryID;
    private JABSButton btnWearer;

    private JTabbedPane tabbedPane;

    private boolean detailsTabPopulated;
    private boolean addInfoTabPopulated;
    private boolean stockRoomTabPopulated;
    private boolean ORSTabPopulated;
    private boolean scanTabPopulated;
    private boolean emblemTabPopulated;

    private ArrayList allConfigurations;

    private boolean calledFromGarmentsPerWearer = false;
    
    private boolean calledFromUniqueItemsInquiry= false;

    private transient IUniqueItem iUniqueItem;
    private transient IUniqueItemFixedInfo iUniqueItemFixedInfo;
    private transient IUniqueItemNonPool iUniqueItemNonPool;

    private Date today;
    private Product crtProduct;
    private QualityGrade previousQualityGrade;
    
    private Product innitialProduct;
    private SizeDefinition innitialSizeDefinition;
    private QualityGrade innitialQualityGrade;
    private StockRoom innitialStockRoom;
    private Modification[] innitialModification;
    private boolean innitialStoreWithStandardSize;

    private boolean reservationIsDone = false;
    private boolean lostReservationAlreadyAccepted = false;
    private boolean reservationChecked = false;
    private ArrayList stockRoomLocations = new ArrayList();

    private ArrayList secondaryConfigurations;
    private ArrayList primaryConfigurations;
    
    private boolean hasMATSTORAGE;
    private boolean bProductModified;
    private boolean hasInternalCalcAndOverallUniqueID;
    private JABSRedisplayField txtProcessingBU;
    private JABSRedisplayField txtInternalProcessingBU;
    private BusinessUnit processingBU = null;
    private BusinessUnit internalProcessingBU = null;
    private boolean refreshRowCodeLocation;

    private boolean hasImageViewer;
    
    private Color SAV_FG_DISABLED;
    private Color SAV_FG;

    private boolean isOverallUniqueID;

    protected void mapObjectToScreenStockRoom(PersistentObject po) {
        // Does nothing without the stock room module. The tab is filled only once per retrieved
        // item.
        if (!hasStockRoomModule())
            return;
        //init tab
        if (!stockRoomTabPopulated && po != null) {
            IUniqueItem iUniqueItem = (IUniqueItem) po;
            // non-pool item without its non-pool info: nothing to show
            if ((iUniqueItem.getPoolItem() == 2) && (iUniqueItemNonPool == null))
                return;
        	
            // The stock room combo and the row location button follow the editing rights.
            if (enableEditing(true)) {
                cmbStockRoom.setEnabled(true);
                btnRowLocation.setEnabled(true);
            } else {
                cmbStockRoom.setEnabled(false);
                btnRowLocation.setEnabled(false);

            }

            // A ragged item shows no purchase date.
            if ((Object) po instanceof RaggedItem) {
                dfPurchaseDate.setDate(null);
            } else {
                dfPurchaseDate.setDate(iUniqueItemFixedInfo.getPurchaseDate());
            }

            txtOrderNo.setText(iUniqueItemFixedInfo.getPurchaseOrderLine() != null && iUniqueItemFixedInfo.getPurchaseOrderLine().getPurchaseOrderHeader() != null? iUniqueItemFixedInfo.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber() + "" : null);
            double purchasePrice = iUniqueItemFixedInfo.getPurchasePrice();
            txtPurchasePrice.setFractionDigits(iUniqueItemFixedInfo.getCurrency().getDecimals());
            txtPurchasePrice.setValue(purchasePrice);
            txtPurchasePriceCurrency.setText(iUniqueItemFixedInfo.getCurrency().getCode());
            txtSupplier.setText(String.valueOf(iUniqueItemFixedInfo.getSupplier().getSupplierNumber()),iUniqueItemFixedInfo.getSupplier().getName());

            int daysOnStock = 0;
            if ((Object) po instanceof RaggedItem) {
                daysOnStock = ((RaggedItem) (Object) po).getDaysInStock();
            } else {
                // Status "20" counts only days from earlier stock periods. Statuses "10" and "30"
                // also add the days since the last on-stock date. Any other status leaves the
                // total at 0.
                if (iUniqueItem.getStatus().getCode().equals("20")) { //available on customer
                    daysOnStock = iUniqueItemFixedInfo.getDaysInStockPrevious();
                } else if (iUniqueItem.getStatus().getCode().equals("10") ||
                           iUniqueItem.getStatus().getCode().equals("30")) { //awaiting return or on our stock
                    daysOnStock = iUniqueItemFixedInfo.getDaysInStockPrevious() +
                                  ABSUtil.getNoDaysInBetween(today, iUniqueItemFixedInfo.getLastOnStockDate());
                }
            }

            // Rounds up to whole weeks, so any part week counts as a full one. For example 8 days
            // gives 2 weeks, 7 days gives 1 and 0 days gives 0.
            int totalWeeksOnStock = (int) Math.ceil((double)daysOnStock / 7.0);
            txtTotalWeeksOnStock.setText(String.valueOf(totalWeeksOnStock));

            txtExtReference.setText(iUniqueItemFixedInfo.getSupplierDelNoteNumber());

            if (iUniqueItem instanceof UniqueItemNonPool) {
                txtDepositStockLocation.setText(((UniqueItemNonPool)iUniqueItem).getDepositStockLocation());
            }

            //From here ATS (assign to storage)
            if (hasMATSTORAGE) {
                // Clear the active-storage fields first, so an item without an active stock
                // location shows blanks instead of the previous item's values.
                txtActiveStockUniqueID.setText("");
                txtSection.setText("");
                txtActiveLocation.setText("");
                if (iUniqueItem instanceof UniqueItem) {
                    ActiveStockLocation activeStockLocation = ((UniqueItem)iUniqueItem).getActiveStockLocation();
                    if (activeStockLocation != null) {
                        txtActiveStockUniqueID.setText(activeStockLocation.getUniqueID());
                        txtSection.setText(activeStockLocation.getSection());
                        txtActiveLocation.setText(activeStockLocation.getLocation());
                    }
                }
            }
            //To here

            txtLastCustomer2.setText("");
            txtLastDepartment2.setText("");
            txtLastConsumptionPoint2.setText("");
            txtLastWearer2.setText("");
            if (iUniqueItem.getStatus().getCode().equals("10")) {
                displayLastUserInfo(iUniqueItem, txtLastCustomer2, txtLastDepartment2, txtLastConsumptionPoint2, lblLastWearer2, txtLastWearer2);
            }

            StockRoomLocation srl=null;
            if (po instanceof UniqueItem) {
            	srl = ((UniqueItem) po).getUniqueItemFixedInfo().
                                             getStockRoomLocation();
            }
            // The stock room and row location are shown only when a location exists and the status
            // is "10". Otherwise the combo is cleared and the row location button is disabled.
            if (srl != null && iUniqueItem.getStatus().getCode().equals("10")) {
                cmbStockRoom.setSelectedItem( ((StockRoomLocation) srl).
                                             getStockRoom());
                stockRoomLocations = new ArrayList();
                stockRoomLocations.add( (StockRoomLocation) srl);
                // The flag is false on the first pass after construction and is set true at the
                // end of this method. Later passes therefore redisplay the row location info.
                if (refreshRowCodeLocation) {
                  displayRowLocationInfo();
                }
                
                // Row location fields are loaded and the button can be enabled only in mode 2. In
                // any other mode the button stays disabled.
                if (getMode() == 2) {
                    btnRowLocation.setFields( (StockRoom) cmbStockRoom.
                                             getSelectedItem(),
                                             crtProduct,
                                             (SizeDefinition)cmbSize.getSelectedItem(),
                                             iUniqueItem.getRelatedCustomer(),
                                             iUniqueItem.isCustomerOwned(),
                                             (QualityGrade) cmbGrade.getSelectedItem(),
                                             1);
                    btnRowLocation.selectLocation( (StockRoomLocation) srl);
                    btnRowLocation.setEnabled(enableEditing(true));
                }else{
                	btnRowLocation.setEnabled(false);
                }

            } else {
                cmbStockRoom.setSelectedNullItem();
                btnRowLocation.setEnabled(false);
            }

            btnPrintStockReceptionSticker.setEnabled(true);
            // No location, or a ragged item, means there is no stock reception to print a sticker
            // for.
            if ( (iUniqueItem instanceof RaggedItem) || (srl == null)) {
                btnPrintStockReceptionSticker.setEnabled(false);
            }

            dfOnStockSince.setDate(null);
            txtWeeksOnStock.setText("");
            // On-stock date and weeks are shown only for status "10". For other statuses they stay
            // blank.
            if (iUniqueItem.getStatus().getCode().equals("10")) {
                dfOnStockSince.setDate(iUniqueItemFixedInfo.getLastOnStockDate());

                // Weeks since the last on-stock date, rounded up the same way as the total. For
                // example 15 days gives 3 weeks.
                int weeksOnStock = (int) Math.ceil(ABSUtil.getNoDaysInBetween(today, iUniqueItemFixedInfo.getLastOnStockDate()) / 7.0);
                txtWeeksOnStock.setText(String.valueOf(weeksOnStock));
            }
            stockRoomTabPopulated = true;
            refreshRowCodeLocation = true;
        }

    }

    protected void mapObjectToScreenScan(PersistentObject po) {
        //scan tab
        if (!scanTabPopulated && po != null) {
            // The customer-owned flag is read before the scan table is filled and written back
            // afterwards, so the item keeps the value it had before populate ran.
            boolean b = false;
            if (po instanceof UniqueItem) {
                b = ( (UniqueItem) po).isCustomerOwned();
            }

            if ((Object) po instanceof RaggedItem) {
                b = ( (RaggedItem) (Object) po).isCustomerOwned();
            }

            scanTable.populate(calledFromGarmentsPerWearer || calledFromUniqueItemsInquiry);
            scanTabPopulated = true;

            if (po instanceof UniqueItem) {
                ( (UniqueItem) po).setCustomerOwned(b);
            }

            if ((Object) po instanceof RaggedItem) {
                ( (RaggedItem) (Object) po).setCustomerOwned(b);
            }
        }
    }

    protected void mapObjectToScreenEmblem(PersistentObject po) {
        if (!emblemTabPopulated && po != null) {
            if (po instanceof UniqueItem) {
                // The customer-owned flag is kept around populate, as on the scan tab, so filling
                // the emblem table leaves it unchanged.
                boolean b = ( (UniqueItem) po).isCustomerOwned();
                emblemTable.populate();
                emblemTabPopulated = true;
                ( (UniqueItem) po).setCustomerOwned(b);
            }
        }
    }

    /* actions taken after retrieve, before populating the secondary presentations */
    public void actionsAfterGettingIDCode(PersistentObject po) {

        // Clear every lazy tab flag first, even when po is null, so each tab fills again for the
        // newly retrieved item and never shows data left from the previous one.
        detailsTabPopulated = false;
        addInfoTabPopulated = false;
        stockRoomTabPopulated = false;
        ORSTabPopulated = false;
        scanTabPopulated = false;
        emblemTabPopulated = false;
        bProductModified = false;

        if (po == null) {
            return;
        }
        if (po instanceof UniqueItem) {
            //update all the unique garment fields with the content of the current object
            innitialProduct = ( (UniqueItem) po).getProduct();
            processingBU = ( (UniqueItem) po).getBusinessUnit();
            innitialSizeDefinition = ( (UniqueItem) po).getSizeDefinition();
            innitialQualityGrade = ( (UniqueItem) po).getUniqueItemFixedInfo().
                    getQualityGrade();
            cmbGrade.setSelectedItem(innitialQualityGrade);

            crtProduct = innitialProduct;
            srfProduct.setPersistentObject(innitialProduct);
            cmbProduct.refreshExtraObject(innitialProduct);
            cmbProduct.setSelectedItem(innitialProduct);
            if (innitialProduct != null) {
                cmbSize.refreshWithoutStar(innitialProduct.getID());
            }
            cmbSize.refreshExtraObject(innitialSizeDefinition);
            cmbSize.setSelectedItem(innitialSizeDefinition);
            txtFixedInfoRemark.setText( ( (UniqueItem) po).getUniqueItemFixedInfo().getRemark());

            previousQualityGrade = innitialQualityGrade;

            innitialStockRoom = null;
            innitialStoreWithStandardSize = true;
            // There are always three modification slots. Each slot and its combo box start empty,
            // so an item with fewer modifications does not keep the earlier item's selections.
            innitialModification = new Modification[3];
            for (int i = 0; i <= 3 - 1; i++) {
                innitialModification[i] = null;
                cmbModifications[i].setSelectedItem(null);
            }
            if (innitialProduct != null) {
                for (int i = 0; i < 3; i++) {
                    // A product ID of -1 refreshes the combo from the product alone. Otherwise the
                    // item's own ID is passed as well.
                    if (innitialProduct.getID() == -1L) {
                        cmbModifications[i].refreshFromProduct(innitialProduct.getID(),
                                i + 1);
                    } else {
                        cmbModifications[i].refreshFromProduct(po.getID(),
                                innitialProduct.getID(), i + 1);
                    }
                }
            }
            if ( ( (UniqueItem) po).getAllUniqueItemModifications() != null) {
                for (Iterator it1 = ( (UniqueItem) po).getAllUniqueItemModifications().
                     iterator(); it1.hasNext(); ) {
                    UniqueItemModification uim = (UniqueItemModification) it1.next();
                    if (uim == null) {
                        continue;
                    }
                    // Only sequence numbers 1 to 3 have a slot. Number n goes to index n - 1, and
                    // any other number is skipped.
                    if ( (uim.getSequenceNumber() > 0) &&
                        (uim.getSequenceNumber() <= 3)) {
                        ((Object[]) innitialModification)[uim.getSequenceNumber() - 1] = uim;
                        cmbModifications[uim.getSequenceNumber() - 1].
                                refreshExtraObject(uim);
                        cmbModifications[uim.getSequenceNumber() - 1].
                                setSelectedItem(uim);
                        populateModificationsForProduct(innitialProduct.getID(),
                                po);
                    }
                }
            }

            if (hasStockRoomModule()) {
                cmbStockRoom.refreshForManagedBU( ( (UniqueItem) po).
                                                 getBusinessUnit().getID());
                StockRoomLocation stockRoomLocation = ((UniqueItem) po).getUniqueItemFixedInfo().
                        getStockRoomLocation();
                if (stockRoomLocation != null) {
                    innitialStockRoom = stockRoomLocation.getStockRoom();
                    stockRoomLocations = new ArrayList();
                    stockRoomLocations.add(stockRoomLocation);
                    if (((UniqueItem) po).getStatus().getCode().equals("10")) {
                        cmbStockRoom.setSelectedItem(innitialStockRoom);
                        btnRowLocation.setFields(innitialStockRoom, innitialProduct,
                                                 innitialSizeDefinition,
                                                 ( (UniqueItem) po).
                                                 getRelatedCustomer(),
                                                 ( (UniqueItem) po).
                                                 isCustomerOwned(),
                                                 innitialQualityGrade,
                                                 1);
                        btnRowLocation.selectLocation(stockRoomLocation);

                    }
                }
                displayRowLocationInfo();
            }
            // Overwrites the default of true set above with the item's own setting.
            innitialStoreWithStandardSize = ( (UniqueItem) po).isStockWithStandardSize();
        }
        else if ((Object) po instanceof RaggedItem) {
            //update all the unique garment fields with the content of the current object
            innitialProduct = ( (RaggedItem) (Object) po).getProduct();
            innitialSizeDefinition = ( (RaggedItem) (Object) po).getSizeDefinition();
            innitialQualityGrade = ( (RaggedItem) (Object) po).getQualityGrade();
            processingBU = ( (RaggedItem) (Object) po).getBusinessUnit();

            crtProduct = innitialProduct;
            srfProduct.setPersistentObject(innitialProduct);
            cmbSize.refreshExtraObject(innitialSizeDefinition);
            cmbSize.setSelectedItem(innitialSizeDefinition);
            cmbGrade.setSelectedItem(innitialQualityGrade);

            previousQualityGrade = innitialQualityGrade;

            innitialStockRoom = null;
            innitialStoreWithStandardSize = true;
        }
        // Reservation state belongs to one item, so it is reset for each retrieved item.
        if (reservationIsDone) {
            reservationIsDone = false;
        }
        if (lostReservationAlreadyAccepted) {
            lostReservationAlreadyAccepted = false;
        }
        if (reservationChecked) {
            reservationChecked = false;
        }

        if (isOverallUniqueID)
            txtProcessingBU.setText(processingBU.getCode() + " / " + processingBU.getDescription());
        if (hasInternalCalcAndOverallUniqueID) {
            // Reset the background on every retrieve, so a red marking from the previous item does
            // not carry over.
            txtInternalProcessingBU.setBackground(savColorRedisplayField);
            // The internal processing BU is shown only for a unique item with a known status other
            // than "10" and a positive BU ID. It is marked red when it differs from the current
            // business unit.
            if (internalProcessingBU != null && internalProcessingBU.getID() > 0 &&
                po instanceof UniqueItem &&
                ((UniqueItem)po).getStatus() != null &&
                !"10".equals(((UniqueItem)po).getStatus().getCode())) {
                txtInternalProcessingBU.setText(internalProcessingBU.getCode() + " / " + internalProcessingBU.getDescription());
                if (internalProcessingBU.getID() != ABSSettings.getCurrentBusinessUnit().getID())
                    txtInternalProcessingBU.setBackground(ABSStyleProperties.NEW_RED_COLOR);
            } else {
                txtInternalProcessingBU.setText("");
            }
            allConfigurations = getUniqueIdConfigurations();
            primaryConfigurations = getUniqueIdPrimaryConfigurations();
            secondaryConfigurations = getUniqueIdSecConfigurations();
        }

        if (hasORSModule()) {
        	// The ORS tab is disabled when the product allows no pack contents, that is when the
        	// value is 0, and enabled for any other value.
        	if (innitialProduct.getOrPackContentsAllowed() == 0) {
                tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("tabORS")), false);
            }
            else {
            	tabbedPane.setEnabledAt(tabbedPane.indexOfTab(res.getString("tabORS")), true);
            }
        }
    }



    /**
     * Returns false as soon as any selected modification must not be stocked with the standard
     * size. When no modification is selected, the result is true.
     */
    private boolean storeWithStandardSize() {
        for (int i = 0; i < 3; i++) {
            Modification m = (Modification) cmbModifications[i].getSelectedItem();
            if (m != null) {
                if (!m.isStockWithStandardSize()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Enables or disables the bottom toolbar together and then returns focus to the ID code field.
     */
    private void setEnableBottomToolBar(boolean enable) {
        btnAddSecondaryID.setEnabled(enable);
        btnChangeIDCode.setEnabled(enable);
        btnMaintainFlags.setEnabled(enable);
        if (hasImageViewer) {
            btnImage.setEnabled(enable);
            // The foreground is set explicitly to match the enabled state, using the saved
            // colours.
            btnImage.setForeground(btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED);
        }
        btnPrintCodeLabel.setEnabled(enable);
        btnPrintNameLabel.setEnabled(enable);
        btnReturnToStock.setEnabled(enable);
        // While the modify button shows the undo-rag caption its state is left alone. Otherwise it
        // is enabled only outside mode 2.
        if (!btnModify.getText().equals("F2 " + res.getString("btnUndoRag")))
          btnModify.setEnabled(enable && getMode() != 2);
        btnMarkToReplace.setEnabled(enable);
        btnRepairPointer.setEnabled(enable);
        btnWearer.setEnabled(enable);
        grabFocusOnIDCodeField();
    }

}
