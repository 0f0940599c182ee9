/*
 * A search field that finds a purchase order header by its number and offers a search dialog as
 * well. For a typed number, getPersistentObjectForCode starts from the field's extra criteria,
 * adds the business unit prefix when the workstation setting asks for it, and parses the result as
 * a long. It then filters on that number and, when set, on a ship-to stockroom, and returns the
 * first match unless that order belongs to another business unit and the plant lacks the
 * ADVANCEDPURCHASING module. setPersistentObject shows the chosen number and widens the field when
 * the number is long. The dialog path uses createDialog, installDefaultforDialog and
 * addRowsInTableModelForCondition, which loads rows through a server data container that
 * destroyDataRemoteContainer releases. Both paths apply the same stockroom filter.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.models.garment.PurchaseOrderTableModelForSearch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTextField;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class JABSPurchaseOrderSearchField extends JABSExclusiveSearchField {

    /**
     * A transient field is skipped by Java serialization, so it is null after deserialization.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

    boolean enableCheckBoxes = true;
    Customer customer;
    /**
     * Set only when automatic prefixing is on, and 0 otherwise.
     */
    int maxLength;

    /**
     * A value of 0 or less means there is no stockroom filter.
     */
    private long filterForStockroomID;

    public JABSPurchaseOrderSearchField() {
        setErrorMessageNotFound(res.getString("msgPurchase_Order_not_found"));
        setTitle(res.getString("msgFind_Purchase_Order"));
        setFaddingLabelText(getTitle());

        setDisplayOneColumn(true);

        if (ABSSettings.getWorkstationSettings().isAutomaticAddPrefix()) {
            maxLength = ABSSettings.getCurrentBusinessUnit().getPurchaseOrderNumberLength();
            setNoOfChars(maxLength);
        }

        setInnerFaddingLabelText(res.getString("msgFound"));
    }

    public PersistentObject getPersistentObjectForCode(String purchaseOrderNumber) {
        // A blank entry or "0", after trimming, means no order. It returns null without any
        // message.
        if (purchaseOrderNumber.trim().equals("") || purchaseOrderNumber.trim().equals("0")) {
            return null;
        }

        SelectionCriteria sc = null;

        // When the field has extra criteria, they are the starting point. Otherwise an empty
        // SelectionCriteria is used.
        if (searchField.getAdditionalSelectionCriteria() != null) {
            sc = (SelectionCriteria) searchField.getAdditionalSelectionCriteria().makeCopy();
        }

        if (sc == null) {
            sc = new SelectionCriteria();
        }

        if (ABSSettings.getWorkstationSettings().isAutomaticAddPrefix()) {
            try {
                purchaseOrderNumber = addPrefixToNoteNumber(purchaseOrderNumber, ABSSettings.getCurrentBusinessUnit().getPurchaseOrderNumberPrefix(), ABSSettings.getCurrentBusinessUnit().getPurchaseOrderNumberLength());
            } catch (Exception e) {
                // A prefixing failure shows the not-found message and returns null.
                ExceptionHandler.handleWithDialog(e, res.getString("msgPurchase_Order_not_found"));
                return null;
            }
        }
        Long purchaseOrderNo = null;
        try {
            // Long.valueOf does not trim, so input such as "A12" or " 12" throws. The dialog then
            // shows the wrong-format text along with the exception message.
            purchaseOrderNo = Long.valueOf(purchaseOrderNumber);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, res.getString("msgPurchase_Order_not_found") + "\n" + res.getString("msgWrongFormat") + "\n" + e.getMessage(), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        sc.addCondition("purchaseOrderNumber", 1, purchaseOrderNo, 9);

        // This is the same stockroom filter that the dialog search applies.
        if (filterForStockroomID > 0) {
            sc.addCondition("shipToStockRoom", 1, Long.valueOf(filterForStockroomID), 9);
        }

        ArrayList<PurchaseOrderHeader> collection = null;

        try {
            collection = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, PurchaseOrderHeader.class);
        } catch (WarningException e) {
            JOptionPane.showMessageDialog(this, res.getString("Purchase_Order") + " " + purchaseOrderNo + " " + res.getString("msgNotFoundReasons") + e.getMessage(), res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            ((JABSTextField) getEditor().getEditorComponent()).grabFocus();
            return null;
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("msgPurchase_Order_not_found"));
            return null;
        }

        if (collection == null || collection.isEmpty()) {
            // The message shows the number as it was searched, which includes the prefix when one
            // was added.
            JOptionPane.showMessageDialog(this, res.getString("Purchase_Order") + " " + purchaseOrderNumber + " " + res.getString("msgnotFound"));
            ((JABSTextField) getEditor().getEditorComponent()).grabFocus();
            return null;
        } else {
            // Only the first result is used.
            PurchaseOrderHeader poh = collection.get(0);
            // The check runs only when the order and its business unit are non-null and the unit
            // differs from the current one.
            if (poh != null && poh.getBusinessUnit() != null && poh.getBusinessUnit().getID() != ABSSettings.getCurrentBusinessUnit().getID()) {
                //bu not allowed
                boolean hasADVANCEDPURCHASING = false;
                try {
                    hasADVANCEDPURCHASING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
                } catch (Exception ex) {
                    // When the module check fails, the flag stays false and the order is rejected.
                    ExceptionHandler.handle(ex);
                }
                if (!hasADVANCEDPURCHASING) {
                    JOptionPane.showMessageDialog(this, res.getString("Purchase_Order") + " " + purchaseOrderNumber + " " + res.getString("msgNotFoundReasons") + " " + res.getString("msgBelongsToBU") + " "
                            + poh.getBusinessUnit().getCode() + " | " + poh.getBusinessUnit().getDescription());
                    return null;
                }
            }
            // Orders from the current business unit, or from any unit when the module is present,
            // are returned.
            return poh;
        }


    }


    public void setPersistentObject(PersistentObject po) {
        // The object is stored before it is shown. A null object clears the displayed code and
        // description and resets the width.
        this.po = po;

        PurchaseOrderHeader poh = (PurchaseOrderHeader) po;

        if (poh == null) {
            if (ABSSettings.getWorkstationSettings().isAutomaticAddPrefix()) {
                setNoOfChars(maxLength);
            }

            setDisplayedCode(null);
            setDisplayedDescription(null);

        } else {
            if (ABSSettings.getWorkstationSettings().isAutomaticAddPrefix()) {
                // With maxLength 6, order 1234567 (7 digits) widens the field to 7, while order 42
                // keeps 6.
                if (maxLength < Long.toString(poh.getPurchaseOrderNumber()).length()) {
                    setNoOfChars(Long.toString(poh.getPurchaseOrderNumber()).length());
                } else {
                    setNoOfChars(maxLength);
                }
            }

            setDisplayedCode(Long.toString(poh.getPurchaseOrderNumber()));
            // The description is always left empty for a found order.
            setDisplayedDescription("");
        }

        ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
    }

    public void initTableModel() {
        tblSearchResultsModel = new PurchaseOrderTableModelForSearch();
    }


    public void addRowsInListModel() {
    }

    public String getPropertyNameForListIndex(int selectionCriteriaRow) {
        // Maps criteria list row 0 to requestedDate and row 1 to orderDate. Any other row throws
        // IllegalArgumentException with the row number appended to the message.
        switch (selectionCriteriaRow) {
            case 0:
                return "requestedDate";
            case 1:
                return "orderDate";
            default:
                throw new IllegalArgumentException(res.getString("msgPurchase_order_search") + selectionCriteriaRow);
        }
    }


    public JABSSearchDialog createDialog() {
        // The field is disabled while the dialog is created.
        setEnabled(false);
        return new JABSPurchaseOrderSearchDialog(this, createDummyFrame());
    }

    /**
     * Nine fallback columns, model columns 0 to 8.
     */
    private javax.swing.table.TableColumnModel getDefaultColumns() {
        javax.swing.table.DefaultTableColumnModel tcmDefault = new javax.swing.table.DefaultTableColumnModel();
        tcmDefault.addColumn(new javax.swing.table.TableColumn(0, 100));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(1, 70));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(2, 100));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(3, 100));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(4, 70));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(5, 70));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(6, 60));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(7, 100));
        tcmDefault.addColumn(new javax.swing.table.TableColumn(8, 60));
        return tcmDefault;
    }

    public void installDefaultforDialog() {
        if (tblSearchResultsModel != null) {
            tblSearchResults.setModel(tblSearchResultsModel);

            tableSorter = (ABSTableSorter) tblSearchResults.getModel();
            // Without a saved layout the defaults are used.
            if (dialog.getGridInfo() == null) {
                tableColumnModel = getDefaultColumns();
                tblSearchResults.setColumnModel(tableColumnModel);
            } else {
                try {
                    tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
                    tblSearchResults.setColumnModel(tableColumnModel);
                } catch (Exception e) {
                    // A saved layout that fails to build falls back to the defaults and is
                    // deleted.
                    tableColumnModel = getDefaultColumns();
                    tblSearchResults.setColumnModel(tableColumnModel);
                    dialog.deleteSavedGridInfo();
                }
            }
        }
        // The table is rebuilt from the model and column model, and tableSorter is reread from the
        // new table so that it refers to the one kept.
        tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
        tableSorter = (ABSTableSorter) tblSearchResults.getModel();
    }

    public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
        // A null criteria object is replaced by an empty one so the stockroom filter can still be
        // added.
        if (sc == null) {
            sc = new SelectionCriteria();
        }

        if (filterForStockroomID > 0) {
            sc.addCondition("shipToStockRoom", 1, Long.valueOf(filterForStockroomID), 9);
        }

        // The server builds the result container from the callback and criteria, and
        // destroyDataRemoteContainer later releases it.
        setRemoteDataContainer(ProxyAppServer.getInstance().getGarmentMgr().getPurchaseOrderSRCDataContainer(pl, sc));
    }

    public void setEnableCheckBoxes(boolean enableCheckBoxes) {
        this.enableCheckBoxes = enableCheckBoxes;
    }

    public boolean isEnableCheckBoxes() {
        return enableCheckBoxes;
    }


    protected void destroyDataRemoteContainer() throws Exception {
        ProxyAppServer.getInstance().getGarmentMgr().destroyPurchaseOrderSRCDataContainer();
    }


    public void setFixedCustomer(Customer customer) {
        this.customer = customer;
    }


    public Customer getFixedCustomer() {
        return customer;
    }

    public long getFilterForStockroomID() {
        return filterForStockroomID;
    }

    public void setFilterForStockroomID(long filterForStockroomID) {
        this.filterForStockroomID = filterForStockroomID;
    }

}
