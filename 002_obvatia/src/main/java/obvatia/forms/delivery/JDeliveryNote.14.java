package obvatia.forms.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.bl.scan.UniqueORPack;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.WarningException;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

/**
 * Αυτή η κλάση περιγράφει την οθόνη Δελτίου Αποστολής
 */
@SuppressWarnings("serial")
/**
 * This class describes the Delivery Note form
 */
public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener {

    transient ABSResourceBundle res;
    public JABSCustomerSearchField srfCustomer;
    private MyJABSRedisplayField txtToDo;
    /**
     * Πίνακας γραμμών Δελτίου αποστολής
     */
    /**
     * Packing note lines table
     */
    protected DeliveryNoteLinesTable deliveryNoteLinesTable;
    private Date currentDate = null;
    private Workstation workStation;
    private Customer customer;
    private String sizeDescription = null;
    private Color savToDoColor;
    private UniqueItemScanInfo uniqueItemScanInfo;
    private PackingNoteLine pnl = null;
    private static boolean newLine = false;
    private boolean addAll = true;
    String customerCode;
    UniqueItemScanInfo uisi;
    private PackingNoteLine pnlBackup;

    /**
     * This method validates a scanned OR pack. Either the product and size of
     * the pack already exist in the lines table, so its delivered quantity is
     * increased, or they don't, so a new line is inserted for them, provided
     * the product is in the customer's product list.
     *
     * @param code A barcode code
     * @param txtMessageArea Messages TextPane
     * @param txtToDo TextField describing what should be done
     * @param parentComponent Component of parent
     * @return An entity with packing information in it
     * @throws Exception
     */
    public UniqueItemScanInfo validateORPack(String code, JTextPane txtMessageArea, JABSRedisplayField txtToDo, Component parentComponent) throws Exception {

        PackingNote pn = (PackingNote) getCurrentObject();

        try {
            uisi = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote_UniqueItem(code, customer, pn, 27);
        } catch (WarningException we) {
            throw new Exception(we.getMessage());
        } catch (ExhaustedResultSetException ex) {
            txtMessageArea.setText(ex.getOriginalMessage());
            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;
        }

        if (uisi != null && uisi.getFlags() != null) {
            Iterator flagIterator = uisi.getFlags().iterator();
            while (flagIterator.hasNext()) {
                Flag fl = (Flag) flagIterator.next();
                if (fl.isProhibitDelivery()) {
                    txtMessageArea.setText(res.getString("msgRejectProhibitDelivery"));
                    txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                    return null;
                }
            }
        }

        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();

        PackingNoteLine pnlRow = null;
        if (lines != null && lines.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                pnlRow = (PackingNoteLine) deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                // A line matches on product and size only; the finishing method is ignored here,
                // unlike the bundle match below.
                if (pnlRow.getProduct().getID() == uisi.getProductID()
                        && pnlRow.getSizeDefinition().getID() == uisi.getSizeID()) {
                    existItem = true;
                    // The loop index is reused to hold the view row and the loop then breaks, so
                    // the value is only valid for the selection call that follows.
                    i = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    break;
                }
            }
        }

        // Mode 1 rejects outright anything not already on the note or already fully delivered;
        // mode 2 silently drops unknown packs and asks only about over-delivery; mode 3 asks about
        // packs that were not ordered. Other modes do none of these checks.
        if (workStation.getOutscanORPacks() == 1 && (!existItem || pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount())) {

            if (!existItem) {
                txtMessageArea.setText(res.getString("msgItemForOtherCustomer"));
            }
            // pnlRow still refers to the matched row only because the loop broke on it; when there
            // is no match it holds the last row scanned, so it must only be read together with
            // existItem.
            if (existItem && pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount()) {
                txtMessageArea.setText(res.getString("msgDeliveredBiggerThanOrdered"));
            }

            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;

        } else if (workStation.getOutscanORPacks() == 2) {
            if (!existItem) {
                return null;
            }
            if (pnlRow.getDeliveredAmount() >= pnlRow.getToBeDeliveredAmount()) {
                // Η παρακάτω εντολή είναι σε περίπτωση που εμφανίζεται
                // διάλογος παράδοσης περισσότερων από την προγραμματισμένη
                // ποσότητα
                // The command below is in case you view the dialog passing
                // more than the programmed quantity
                if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgMoreDelivered"),
                        res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                    return null;
                }
            }
        }
        // Αν εμφανίζεται διάλογος παράδοσης περισσότερων από την
        // προγραμματισμένη ποσότητα ή ενός προϊόντος που δεν έχει
        // προγραμματιστεί
        // If there is dialog delivering more than the programmed quantity or
        // products not programmed
        if (workStation.getOutscanORPacks() == 3 && !existItem) {
            if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgPackNotOrdered"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
            // For an unordered pack in mode 3 both questions must be confirmed before the pack is
            // accepted.
            if (JOptionPane.showConfirmDialog(this, res.getString("msgMoreDelivered"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
        }

        sizeDescription = null;

        // The pack counts as expired when its expiration date is on or before the delivery date,
        // and the check is skipped if either date is missing.
        if (uisi.getExpirationDate() != null && pn.getDeliveryDate() != null
                && ABSUtil.compareSQLDates(uisi.getExpirationDate(), pn.getDeliveryDate()) <= 0) {
            txtMessageArea.setText(res.getString("msgPackExpired"));
            txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
            return null;
        }

        UniqueORPack uniqueOrPack = null;
        try {
            // If this lookup fails, the error is only handled and uniqueOrPack stays null, which
            // skips the stock expiry warning rather than stopping the scan.
            uniqueOrPack = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPack(uisi.getId());
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }

        if (uniqueOrPack != null 
                && uniqueOrPack.getStockExpirationDate() != null
                && pn.getDeliveryDate() != null
                && ABSUtil.compareSQLDates(uniqueOrPack.getStockExpirationDate(), pn.getDeliveryDate()) <= 0) {
            if (JOptionPane.showConfirmDialog(parentComponent, res.getString("msgItemExpiredOnStock"),
                    res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) == 1) {
                return null;
            }
        }

        if (!existItem) {
            // A new line is allowed only if the customer has a product list entry for this product
            // and size valid at currentDate; -1 is passed for the finishing method.
            ProductListPerCustomer plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(srfCustomer.getSelectedCustomer().getID(), uisi.getProductID(), uisi.getSizeID(), -1, ABSUtil.fromDateToLong(currentDate));
            if (plpc == null) {
                txtMessageArea.setText(res.getString("msgScan_not_accepted1"));
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                return null;
            }

            if (pn.getOrigin() == 0) {
                int result = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgProduct/Size"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (result == 1) {
                    return null;
                }
            }
            boolean addCog = false;
            try {
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, false);
                // If the server call throws, addAll keeps its value from the previous scan and
                // addCog stays false.
                addAll = (Boolean) boolList.get(0);
                addCog = (Boolean) boolList.get(1);
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            // The backup is cleared because a new line has no stored state to restore.
            backupPNL(null);
            pnl = new PackingNoteLine(0);
            pnl.setDbFlag('I');
            pnl.setDeliveredAmount(1);
            if (!addAll) {
                pnl.setNoChargeActiveSeason(1);
            }
            if (addCog) {
                pnl.setDeliveredCogQty(1);
            }
            Product product = new Product(uisi.getProductID());
            product.setCode(uisi.getProductCode());
            product.addDescription(new DescriptionObject('X', ABSSettings.getCurrentLanguage(), uisi.getProductDescription()));
            pnl.setProduct(product);
            SizeDefinition size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(uisi.getSizeID(), SizeDefinition.class);
            if (size.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                sizeDescription = size.getDescription(ABSSettings.getCurrentLanguage()).getDescription();
            }
            pnl.setSizeDefinition(size);
            // The finishing method of the new line comes from the customer's product list entry,
            // not from the scanned item.
            pnl.setFinishingMethod((FinishingMethod) ProxyAppServer.getInstance().getProductMgr().genericLoad(plpc.getFinishingMethod().getID(), FinishingMethod.class));
            pnl.setPackingNote(pn);
            // A line created from an OR pack gets origin 2 with nothing to be delivered, while a
            // line created from a bundle gets origin 1.
            pnl.setOrigin(2);
            pnl.setToBeDeliveredAmount(0);
            pnl.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnl.setPackingSequence(1);
            pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
            newLine = true;

            txtToDo.setBackground(savToDoColor);
            //Μήπως το προϊόν αυτό δεν έχει αρκετό στοκ;
            //Maybe the product does not have enough stock?
            if (!deliveryNoteLinesTable.checkOnSiteInventory(pnl, 1)) {
                return null;
            }
            if (!deliveryNoteLinesTable.checkOnSiteInventory3(pnl, 1)) {
                return null;
            }

        } else {
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(1);
            // The line is reloaded and a backup is taken before it is changed, so
            // restorePNLFromBackup can bring back the stored state.
            pnl = loadPNLAndBackup(pnl.getID());
            //Μήπως το προϊόν αυτό δεν έχει αρκετό στοκ;
            //Maybe the product does not have enough stock?
            if (!deliveryNoteLinesTable.checkOnSiteInventory(pnl, pnl.getDeliveredAmount())) {
                // getSelectedPackingNoteLine(1) has already counted this scan, so every rejection
                // after it must reverse the same quantity.
                deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                return null;
            }
            if (!deliveryNoteLinesTable.checkOnSiteInventory3(pnl, pnl.getDeliveredAmount())) {
                deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                return null;
            }
            boolean addCog = false;
            try {
                ArrayList boolList = ProxyAppServer.getInstance().getScanMgr().validateDeliveryNote(uisi, srfCustomer.getSelectedCustomer(), pn, true);
                addAll = (Boolean) boolList.get(0);
                addCog = (Boolean) boolList.get(1);
            } catch (Exception e) {
                ExceptionHandler.handleWithLogOnly(e, e.getMessage());
            }
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                // Columns 5 and 18 of the model row are added to give the new delivered total, so
                // this is the running count after the scan, not the count before it; a limit of
                // 9999 is enforced on that sum.
                int oldVal = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5) + (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18);
                // At or above 9999 the scan is refused and the selected line is reversed by 1, so
                // the table returns to its state before the scan; the check is written as a
                // subtraction against zero.
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(this, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                    return null;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + 1);
                }
                if (addCog) {
                    pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
                }

                int ordered = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4);
                // Worked example: ordered 10 and new total 7 gives 3 still to do, shown on an
                // error background; a total of 10 gives 0 and shows "enough"; a total of 12 gives
                // -2 and asks for confirmation only if something was ordered at all.
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // When nothing was ordered (ordered is 0) an excess is accepted silently,
                    // because any delivery would otherwise prompt.
                    if (ordered > 0) {
                        int ret = JOptionPane.showConfirmDialog(parentComponent, res.getString("msgOrderedExceeds"),
                                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        // Any answer other than YES, including closing the dialog, undoes the
                        // increment on the selected line and rejects the scan.
                        if (ret != 0) {
                            deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
                            return null;
                        }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                // The table row is overwritten only after every check has passed.
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }

        return uisi;
    }

    /**
     *
     * @param pnl PackingNoteLine to be backupped
     */
    private void backupPNL(PackingNoteLine pnl) {
        // The backup is a copy made with makeCopy, so later changes to pnl do not alter the
        // backup.
        pnlBackup = (pnl != null) ? (PackingNoteLine) pnl.makeCopy() : null;
    }

    /**
     * Only the field is reassigned; table rows that were already updated are not restored.
     */
    private void restorePNLFromBackup() {
        pnl = pnlBackup;
    }

    /**
     * This method validates the Unique Bundle. Either its product and size
     * already exist in the lines table, so it is necessary to increase the
     * delivered quantity, or they don't exist in this table, so it is
     * necessary to insert a new line.
     *
     * @param ub A unique bundle object
     * @return It returns if a unique bundle is valid
     * @throws Exception
     */
    public boolean validateUniqueBundle(UniqueBundle ub) throws Exception {
        return validateUniqueBundle(ub, txtToDo, this);
    }

    /**
     * This method validates the Unique Bundle. Either its product and size
     * already exist in the lines table, so it is necessary to increase the
     * delivered quantity, or they don't exist in this table, so it is
     * necessary to insert a new line.
     *
     * @param ub A unique bundle object
     * @param txtToDo What should be done
     * @param parentObject A parent component object
     * @return It returns if a unique bundle is valid
     * @throws Exception
     */
    public boolean validateUniqueBundle(UniqueBundle ub, JABSRedisplayField txtToDo, Component parentObject) throws Exception {

        PackingNote pn = (PackingNote) getCurrentObject();

        boolean existItem = false;
        ArrayList lines = deliveryNoteLinesTable.getTableModel().getDataArray();
        if (lines != null && !lines.isEmpty()) {
            PackingNoteLine row = null;
            for (int i = 0; i < lines.size(); i++) {
                row = (PackingNoteLine) deliveryNoteLinesTable.getTableModel().getObjectAt(i);
                // A bundle with no finishing method matches any finishing method; otherwise the
                // finishing method must also match.
                if (row.getProduct().getID() == ub.getProduct().getID() && row.getSizeDefinition().getID() == ub.getSizeDefinition().getID()
                        && (ub.getFinishingMethod() == null || row.getFinishingMethod().getID() == ub.getFinishingMethod().getID())) {
                    existItem = true;
                    i = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(i);
                    deliveryNoteLinesTable.getTable().setRowSelectionInterval(i, i);
                    break;
                }
            }
        }
        sizeDescription = null;

        if (!existItem) {
            if (pn.getOrigin() == 0 && !CustomerCode.LAV.getCode().equalsIgnoreCase(customerCode)) {
                int result = JOptionPane.showConfirmDialog(this, res.getString("msgProduct/Size"), res.getString("msgQuestion"),
                        JOptionPane.YES_NO_OPTION);
                if (result == 1) {
                    return false;
                }
            }

            // The charging check uses the delivery date and its week number with -1 as the
            // finishing method; when it returns false, the whole bundle quantity is counted as no
            // charge.
            addAll = ProxyAppServer.getInstance().getContractMgr().isProductInActiveSeasonChargedWashings(ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                    srfCustomer.getSelectedCustomer().getID(), ub.getProduct().getID(), ub.getSizeDefinition().getID(), -1, ABSUtil.getWeekNumber(pn.getDeliveryDate()));

            backupPNL(null);
            pnl = new PackingNoteLine(0);
            pnl.setDbFlag('I');
            pnl.setDeliveredAmount(ub.getQuantity());
            if (!addAll) {
                pnl.setNoChargeActiveSeason(ub.getQuantity());
            }
            pnl.setProduct(ub.getProduct());
            pnl.setSizeDefinition(ub.getSizeDefinition());
            pnl.setFinishingMethod(ub.getFinishingMethod());
            pnl.setPackingNote(pn);
            pnl.setOrigin(1);
            // When the note itself has origin 1, a new bundle line expects nothing; otherwise the
            // expected amount is set to the bundle quantity.
            pnl.setToBeDeliveredAmount((pn.getOrigin() == 1) ? 0 : ub.getQuantity());
            pnl.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
            pnl.setTimestamp(new Timestamp(System.currentTimeMillis()));
            pnl.setPackingSequence(1);
            pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
            newLine = true;
            txtToDo.setBackground(savToDoColor);
        } else {
            pnl = deliveryNoteLinesTable.getSelectedPackingNoteLine(ub.getQuantity());
            pnl = loadPNLAndBackup(pnl.getID());
            // Unlike a new line, an existing line is checked against its own finishing method.
            addAll = ProxyAppServer.getInstance().getContractMgr().isProductInActiveSeasonChargedWashings(ABSUtil.fromDateToLong(pn.getDeliveryDate()),
                    srfCustomer.getSelectedCustomer().getID(),
                    pnl.getProduct().getID(),
                    pnl.getSizeDefinition().getID(),
                    pnl.getFinishingMethod().getID(),
                    ABSUtil.getWeekNumber(pn.getDeliveryDate()));
            newLine = false;
            int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
            if (vrow >= 0) {
                int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
                // Same running total as for OR packs, but the reversal below uses the bundle
                // quantity, so the amount reversed always matches the amount the bundle added.
                int oldVal = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5) + (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 18);
                if (oldVal - 9999 >= 0) {
                    JOptionPane.showMessageDialog(parentObject, res.getString("msgMaximum_number"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    deliveryNoteLinesTable.reverseSelectedPackingNoteLine(ub.getQuantity());
                    return false;
                }
                deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
                sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
                pnl.setDeliveredAmount(oldVal);
                if (!addAll) {
                    pnl.setNoChargeActiveSeason(pnl.getNoChargeActiveSeason() + ub.getQuantity());
                }
                // Bundles compare against column 13 while OR packs compare against column 4, so
                // the "to do" figure comes from a different column depending on the scan type.
                int ordered = (Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 13);
                int currentVal = ordered - oldVal;
                if (currentVal > 0) {
                    txtToDo.setBackground(ABSScanSettings.COLOR_ERROR);
                    txtToDo.setText(String.valueOf(currentVal));
                } else if (currentVal < 0) {
                    // The LAV customer code skips the over-delivery confirmation for bundles,
                    // exactly as it skips the product/size question when a new line is added.
                    if (ordered > 0 && !CustomerCode.LAV.getCode().equalsIgnoreCase(customerCode)) {
                        int ret = JOptionPane.showConfirmDialog(parentObject, res.getString("msgOrderedExceeds"),
                                res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                        if (ret != 0) {
                            deliveryNoteLinesTable.reverseSelectedPackingNoteLine(ub.getQuantity());
                            return false;
                        }
                    }
                    txtToDo.setBackground(savToDoColor);
                    txtToDo.setText(null);
                } else {
                    txtToDo.setBackground(ABSScanSettings.COLOR_OK);
                    txtToDo.setText(res.getString("lblEnough"));
                }
                deliveryNoteLinesTable.getTableModel().updateObject(row, pnl);
            }
        }
        return true;
    }

    private void scanEnd() throws Exception {
        scanEnd(uniqueItemScanInfo, newLine, pnl);
    }

}
