/*
 * Shows, in one Swing field, the price of one price type that is in force for a parent, with a
 * button that opens a modal history of all prices of that type. setParentPO shows the parent's
 * current price and allows refresh. openDialog builds the dialog and table on first use, and
 * refresh loads the prices: from the server when the parent has an ID other than -1, otherwise
 * from the parent itself. deletePrice and saveChanges write changes back the same two ways, and
 * saveChanges then picks the current price again with getRENTActivePriceList. closeDialog drops
 * the dialog and table, so the next openDialog builds them afresh for the current parent.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReissuePrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.IPriceParent;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.forms.MainFrame;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Window;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A field showing the price of one price type (wash, rent, replacement, sales, ...) that is in
 * force for its parent (a product list per customer line, ...). The button opens the history of
 * the prices of the type (GenericPriceTable), where prices are added, changed and deleted; the
 * prices of a saved parent are stored at once, those of a parent not saved yet are kept on the
 * parent and stored with it.
 */
public class JGenericPriceField extends JPanel implements ABSDataEntryField, IGenericPriceColors {

    /**
     * Marked transient, so it is left out when the panel is serialized and is not restored with
     * it.
     */
    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Prices_Res");

    /** The price type the field shows (1 wash, 2 rent, 3 replacement, 4 sales, 5 weight, ...). */
    protected int type;

    /** The object the prices belong to; null while none is shown. */
    protected IPriceParent parentPO;

    /** The container of price fields the field is part of; null when it stands alone. */
    protected PricesContainer parentPriceContainer;

    /**
     * Built together with priceTable by initDialogs and set back to null by closeDialog;
     * openDialog uses the null to decide whether to build them again.
     */
    protected JDialog dialog;
    protected GenericPriceTable priceTable;

    /** The prices of the type shown in the history (every start date). */
    protected ArrayList dataArray;
    /** The prices of the type of the customer, as read from the server. */
    protected ArrayList allCustomerPrices;

    /**
     * The price shown in the editor; setGenericPrice sets it, and setNotApplicable, clearField and
     * deletePrice (for the shown price) clear it.
     */
    protected GenericPrice genericPrice;
    /**
     * Starts as the default-locale number format; setNumberFormat replaces it and formats the
     * shown price again.
     */
    protected NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Both flags are read once in the constructor and passed on to createPriceObject; they stay
     * false when the server lookup throws.
     */
    protected boolean hasUnderUse;
    protected boolean cogEnabled;
    /** The priority of the customer specific price list; -1 when the customer has none. */
    protected int specificPriority = -1;
    /** Whether the prices of a general price list are copied to a parent not saved yet. */
    protected boolean copyPrices;
    /** Whether the message that the prices cannot be copied is still to be shown. */
    protected boolean showCopyMsg = true;
    /** Whether the field shows a price the parent has; refresh reads the prices again only then. */
    protected boolean shouldRefresh;

    /** The price shown; the button beside it opens the history (openDialog). */
    protected JABSRedisplayField editor = new JABSRedisplayField();
    /**
     * The small margin keeps the "..." button narrow beside the editor.
     */
    protected JButton btnOpen = new JButton("...");

    /**
     * These ABSDataEntryField properties are only stored and returned here; the field does not use
     * them itself.
     */
    private String fieldName;
    private boolean notNull;
    private Color notNullColor;
    private String notNullText;
    private String helpText;

    /**
     * Used for the dialog title, the table title and getPriceText.
     */
    private String title = "";
    private String parentTitle = "";
    /**
     * Passed to the table when it is built, but only while the field is enabled; a disabled field
     * passes 1 instead.
     */
    private int accessLevel;

    public JGenericPriceField(int type) {
        super(new BorderLayout());
        this.type = type;
        setNotNullColor(UIManager.getColor("ABSDataEntryField.notNullColor"));
        setNotNullText(UIManager.getString("ABSDataEntryField.notNullText"));
        btnOpen.setMargin(new java.awt.Insets(0, 2, 0, 2));
        btnOpen.addActionListener(e -> openDialog());
        editor.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        add(editor, BorderLayout.CENTER);
        add(btnOpen, BorderLayout.EAST);
        // cogEnabled needs both the boolean setting to be true and the integer setting to equal 2.
        // Any failure, such as no business unit, is only logged, so the field still gets built.
        try {
            String plantCode = obvatia.swing.ABSSettings.getCurrentBusinessUnit().getPlant().getCode();
            hasUnderUse = ProxyAppServer.getInstance().hasModule(plantCode, "UNDERUSE");
            cogEnabled = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK")
                    && ProxyAppServer.getInstance().getIntegerSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
    }

    public int getType() {
        return type;
    }

    public void setNumberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
        // Formats the current price again with the new format; a null price just empties the
        // field.
        setGenericPrice(genericPrice);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }

    /** The name of the price in messages. */
    public String getPriceText() {
        return title;
    }

    public void setSpecificPriority(int specificPriority) {
        this.specificPriority = specificPriority;
    }

    public void setCopyPrices(boolean copyPrices) {
        this.copyPrices = copyPrices;
    }

    public void setShowCopyMsg(boolean showCopyMsg) {
        this.showCopyMsg = showCopyMsg;
    }

    public void setParentPriceContainer(PricesContainer parentPriceContainer) {
        this.parentPriceContainer = parentPriceContainer;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public IPriceParent getParentPO() {
        return parentPO;
    }

    /** Shows the price of the type in force for the parent. */
    public void setParentPO(IPriceParent parentPO) throws Exception {
        // Drops any dialog built for the previous parent before the new parent is taken over.
        closeDialog();
        this.parentPO = parentPO;
        if (priceTable != null) {
            priceTable.setParentPO(parentPO);
        }
        // With no parent, the field is emptied and shouldRefresh is cleared, so a later refresh
        // only shows an empty history.
        if (parentPO == null) {
            setGenericPrice(null);
            shouldRefresh = false;
            return;
        }
        // The parent supplies the price in force; shouldRefresh lets refresh load the full history
        // later.
        setGenericPrice(parentPO.getCurrentPrice(type));
        shouldRefresh = true;
    }

    public GenericPrice getGenericPrice() {
        return genericPrice;
    }

    /**
     * Shows the price: a price of a general price list in its own colour with the list in the
     * tooltip; no price as an empty field.
     */
    public void setGenericPrice(GenericPrice genericPrice) {
        this.genericPrice = genericPrice;
        // Clears any earlier background; because setBackground is overridden, the editor is reset
        // too.
        setBackground(null);
        if (genericPrice == null) {
            setText("");
            setToolTipText(null);
            return;
        }
        setText(numberFormat.format(genericPrice.getPrice()));
        // A price that comes from a general price list is drawn in FG_PRICE_LIST, with the list's
        // code and description as the tooltip. A customer-specific price is drawn in black with a
        // fixed text.
        if (genericPrice.getGeneralPriceList() != null) {
            editor.setForeground(FG_PRICE_LIST);
            setToolTipText(genericPrice.getGeneralPriceList().getCode() + " " + genericPrice.getGeneralPriceList().getDescription());
        } else {
            editor.setForeground(Color.black);
            setToolTipText(res.getString("Customer_specific"));
        }
    }

    /** The price type does not apply to the parent. */
    public void setNotApplicable() {
        // Clears the price without calling setGenericPrice, so the colours from the last shown
        // price remain.
        genericPrice = null;
        setText("");
        setToolTipText(res.getString("Not_applicable"));
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The check is needed because the JPanel constructor runs before the editor field is
        // initialised and may already call this method.
        if (editor != null) {
            editor.setBackground(bg);
        }
    }

    public void setDataArray(ArrayList dataArray) {
        this.dataArray = dataArray;
        if (priceTable != null) {
            // The table model always gets a list; when the data is null it gets a new empty one.
            priceTable.getTableModel().setDataArray(dataArray == null ? new ArrayList() : dataArray);
        }
    }

    public ArrayList getDataArray() {
        return dataArray;
    }

    public void setText(String text) {
        editor.setText(text);
        // Moves the caret to the start so the beginning of a long text is visible.
        editor.setCaretPosition(0);
    }

    public String getText() {
        return editor.getText();
    }

    public void setHorizontalAlignment(int alignment) {
        editor.setHorizontalAlignment(alignment);
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (editor != null) {
            editor.setForeground(fg);
        }
    }

    public void selectAll() {
        editor.selectAll();
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);
        editor.setToolTipText(text);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        btnOpen.setEnabled(enabled);
    }

    /** The window the field is shown in (the dialog of a product list line, ...). */
    public Window getParentFrame() {
        Window w = SwingUtilities.getWindowAncestor(this);
        // Falls back to the main frame while the field is not yet inside a window.
        return w != null ? w : MainFrame.getInstance();
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public void setNotNullColor(Color notNullColor) {
        this.notNullColor = notNullColor;
    }

    public Color getNotNullColor() {
        return notNullColor;
    }

    public void setNotNullText(String notNullText) {
        this.notNullText = notNullText;
    }

    public String getNotNullText() {
        return notNullText;
    }

    public boolean isFilled() {
        // Filled means the editor's text is not blank after trimming.
        return getText() != null && getText().trim().length() > 0;
    }

    public void setABSToolTipText(String toolTip) {
        this.helpText = toolTip;
    }

    public String getABSToolTipText() {
        return helpText;
    }

    public void clearField() {
        setText("");
        genericPrice = null;
        // The parent, tooltip and colours are left as they are; only the shown text, the price and
        // the history list are cleared.
        dataArray = null;
    }

    public void actionDestroy() {
        closeDialog();
    }

    // ============ the history dialog ==============

    protected GenericPriceTable createPriceTable(JDialog dialog) {
        return new GenericPriceTable(dialog, this);
    }

    /** Makes the history dialog of the prices. */
    protected void initDialogs() {
        // The title is the parent title and the field title joined by " - ", for example "Line -
        // Wash", or the field title alone when the parent title is null or empty.
        dialog = new JDialog(getParentFrame(), parentTitle == null || parentTitle.equals("") ? title : parentTitle + " - " + title,
                java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        priceTable = createPriceTable(dialog);
        priceTable.setTitle(title);
        priceTable.setParentPO(parentPO);
        // A disabled field passes access level 1 to the table instead of its own level.
        priceTable.setAccessLevel(isEnabled() ? accessLevel : 1);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(priceTable, BorderLayout.CENTER);
        dialog.setSize(700, 300);
        dialog.setLocationRelativeTo(getParentFrame());
    }

    /** Shows the history of the prices of the type; nothing while no parent is shown. */
    public void openDialog() {
        if (parentPO == null) {
            return;
        }
        // The dialog is built once and reused until closeDialog discards it.
        if (dialog == null) {
            initDialogs();
        }
        // Loads the history before showing it, so the table shows the current data.
        refresh();
        // The dialog is application-modal, so this call blocks until the dialog is hidden.
        dialog.setVisible(true);
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.setVisible(false);
            // Disposing frees the window's resources; nulling both fields afterwards makes the
            // next openDialog build them again.
            dialog.dispose();
        }
        dialog = null;
        priceTable = null;
    }

    /**
     * Reads the prices of the type again: those of a saved parent from the server, those of a
     * parent not saved yet from the parent.
     */
    public void refresh() {
        // Without a parent, or before setParentPO has shown one, the history is set to empty.
        if (parentPO == null || !shouldRefresh) {
            setDataArray(null);
            return;
        }
        try {
            if (getRootPane() != null) {
                // Shows the wait cursor while loading; the finally block restores it even when the
                // load fails.
                getRootPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            // An ID of -1 marks a parent that is not saved yet, whose prices exist only on the
            // parent. The casts require every parent to be a PersistentObject.
            if (((PersistentObject) parentPO).getID() != -1) {
                allCustomerPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(type, (PersistentObject) parentPO);
            } else {
                allCustomerPrices = parentPO.getAllPrices(type);
            }
            // The same list object becomes dataArray and the table model's data, so later removals
            // from dataArray change it too.
            setDataArray(allCustomerPrices);
        } catch (Exception ex) {
            // On failure, an error dialog is shown and dataArray keeps its previous content.
            ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
        } finally {
            if (getRootPane() != null) {
                getRootPane().setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    // ============ prices ==============

    /** The prices in force on the day: the one with the latest start date not after it. */
    public ArrayList getRENTActivePriceList(ArrayList prices, Date today) {
        ArrayList active = new ArrayList();
        GenericPrice found = null;
        for (Iterator it = prices == null ? new ArrayList().iterator() : prices.iterator(); it.hasNext();) {
            GenericPrice gp = (GenericPrice) it.next();
            if (gp.getDbFlag() == 'D' || ABSUtil.compareSQLDates(gp.getStartDate(), today) > 0) {
                continue;
            }
            if (found == null || ABSUtil.compareSQLDates(found.getStartDate(), gp.getStartDate()) <= 0) {
                found = gp;
            }
        }
        if (found != null) {
            active.add(found);
        }
        return active;
    }

    /**
     * Whether two prices of the history may stand side by side: false when they start on the
     * same day.
     */
    public boolean checkOverlap(GenericPrice price1, GenericPrice price2) {
        // Only the start dates are compared: prices that start on different days return true,
        // whatever their other values.
        return ABSUtil.compareSQLDates(price1.getStartDate(), price2.getStartDate()) != 0;
    }

    /** A new price of the type for the parent, starting today. */
    public GenericPrice createPriceObject() {
        Date today = new Date(System.currentTimeMillis());
        Date start = today;
        // A new price starts today, or on the parent's active date if that date is still in the
        // future.
        if (parentPO != null && parentPO.getDateActive() != null && ABSUtil.compareSQLDates(parentPO.getDateActive(), today) > 0) {
            start = parentPO.getDateActive();
        }
        // The instance method always passes wash price kind 1.
        GenericPrice gp = createPriceObject(parentPO, type, start, hasUnderUse, cogEnabled, 1);
        // A customer without a specific price list gives the new price priority -1.
        gp.setPriority(specificPriority);
        return gp;
    }

    /**
     * A new price of the type for the parent: a customer price for a product list line, a price
     * of a general price list otherwise. washPriceType is the kind of a wash price (1: LOG, 2: COG).
     */
    public static GenericPrice createPriceObject(IPriceParent parent, int type, Date startDate, boolean hasUnderUse,
            boolean cogEnabled, int washPriceType) {
        // Only a ProductListPerCustomer parent gets customer price classes and has the new price
        // linked to it; every other parent gets the general class.
        boolean customerPrice = parent instanceof ProductListPerCustomer;
        ProductListPerCustomer plpc = customerPrice ? (ProductListPerCustomer) parent : null;
        GenericPrice gp;
        switch (type) {
        case 1:
            gp = customerPrice ? new CustomerWashPrice() : new GeneralWashPrice();
            if (plpc != null) {
                ((CustomerWashPrice) gp).setProductListPerCustomer(plpc);
            }
            ((GenericWashPrice) gp).setPriceType(washPriceType);
            break;
        case 2:
        // Type 104 also makes a rent price, but on a customer line it sets the rent type to 10
        // instead of asking the line.
        case 104:
            gp = customerPrice ? new CustomerRentPrice() : new GeneralRentPrice();
            if (plpc != null) {
                ((CustomerRentPrice) gp).setProductListPerCustomer(plpc);
                ((CustomerRentPrice) gp).setTypeOfRent(type == 104 ? 10 : plpc.getRentType(hasUnderUse));
            }
            break;
        case 3:
            gp = customerPrice ? new CustomerReplacementPrice() : new GeneralReplacementPrice();
            break;
        case 4:
            gp = customerPrice ? new CustomerSalesPrice() : new GeneralSalesPrice();
            break;
        case 5:
            gp = customerPrice ? new CustomerWeightPrice() : new GeneralWeightPrice();
            break;
        case 9:
            // Type 9 maps to different classes for a customer parent and for any other parent.
            gp = customerPrice ? new CustomerImageCarePrice() : new GeneralInsurancePrice();
            break;
        case 107:
            // Types 107 and 108 always make customer classes, whatever the parent is; unknown
            // types fall back to the base GenericPrice.
            gp = new CustomerReissuePrice();
            break;
        case 108:
            gp = new CustomerMinResValueAmount();
            if (plpc != null) {
                ((CustomerMinResValueAmount) gp).setProductListPerCustomer(plpc);
            }
            break;
        default:
            gp = new GenericPrice();
        }
        // ID -1 and flag 'I' mark a price not yet stored. saveChanges creates such prices on the
        // server, and deletePrice never asks the server to delete them.
        gp.setID(-1L);
        gp.setStartDate(startDate);
        gp.setDbFlag('I');
        // Each new price is stamped with the current system user and the creation time.
        gp.setSystemUserID(ProxyAppServer.getInstance().getCurrentSysUserID());
        gp.setTimestamp(new Timestamp(System.currentTimeMillis()));
        return gp;
    }

    public void deletePrice(GenericPrice price) throws Exception {
        // Uses the field's own price type.
        deletePrice(price, type);
    }

    /**
     * Deletes a price of the history: a stored one on the server (for a saved parent) or, for a
     * parent not saved yet, from the prices the parent keeps.
     */
    public void deletePrice(GenericPrice price, int priceType) throws Exception {
        // The server is called only for a stored price (not flagged 'I', ID above 0) whose parent
        // is saved.
        if (price.getDbFlag() != 'I' && price.getID() > 0 && parentPO != null && ((PersistentObject) parentPO).getID() != -1) {
            ProxyAppServer.getInstance().getContractMgr().genericDelete(price.getID(), price.getClass());
        }
        if (dataArray != null) {
            // This removes the price from the list the table model also shows, since both share
            // the same list object.
            dataArray.remove(price);
        }
        // For a parent not saved yet, the parent's list of this type is replaced by the updated
        // history.
        if (parentPO != null && ((PersistentObject) parentPO).getID() == -1) {
            parentPO.setAllPrices(priceType, dataArray);
        }
        // If the deleted price is the one shown (by equals), the field is emptied; no other price
        // is chosen in its place.
        if (price.equals(genericPrice)) {
            setGenericPrice(null);
        }
    }

    /**
     * Saves the prices of the history: those of a saved parent on the server at once, those of a
     * parent not saved yet on the parent. The price in force today is shown afterwards.
     */
    public void saveChanges(ArrayList pricesToSave) throws Exception {
        if (parentPO == null) {
            return;
        }
        // Only a saved parent sends prices to the server; otherwise the list is only handed to the
        // parent below.
        boolean stored = ((PersistentObject) parentPO).getID() != -1;
        if (stored && pricesToSave != null) {
            for (Iterator it = pricesToSave.iterator(); it.hasNext();) {
                GenericPrice gp = (GenericPrice) it.next();
                // A new price gets its ID from genericCreate, and a changed price is updated. Both
                // are then flagged ' ', so saving the same list again does not create or update
                // them a second time. Prices with any other flag are not sent.
                if (gp.getDbFlag() == 'I') {
                    gp.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(gp));
                    gp.setDbFlag(' ');
                } else if (gp.getDbFlag() == 'U') {
                    ProxyAppServer.getInstance().getContractMgr().genericUpdate(gp);
                    gp.setDbFlag(' ');
                }
            }
        }
        // The parent gets the list in both cases, so a parent not saved yet carries the prices
        // until it is stored.
        parentPO.setAllPrices(type, pricesToSave);
        ArrayList active = getRENTActivePriceList(pricesToSave, new Date(System.currentTimeMillis()));
        // The price in force today becomes the parent's current price and the one shown; when no
        // price qualifies, both become null.
        GenericPrice current = active.isEmpty() ? null : (GenericPrice) active.get(0);
        parentPO.setCurrentPrice(type, current);
        setGenericPrice(current);
    }
}
