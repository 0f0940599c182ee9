/*
 * Shows the purchase requisitions of one stock room in a multi-select Swing table and offers
 * supplier, alternative-product and mark/unmark actions on the selected rows. Rows come from the
 * garment manager, filtered by criteria built from the stock room, an optional
 * supplier-ordering-terms ID and two current-user checkboxes; toggling a checkbox reloads the
 * table. Each selection change re-enables the toolbar buttons, which getButtonsToolBarSpecial must
 * create first, and the checkboxes from createAddToolPanel must exist before criteria are built.
 * Deleting and choosing an alternative product first check that the current user created each
 * selected requisition or holds the override right.
 */
package obvatia.forms.garment;

import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.ProductSize;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.JSupplierPerProductSizes;
import obvatia.forms.product.SupplierPerProductSizesDialog;
import obvatia.models.garment.PurchaseRequisitionsReplenishmentTableModel;
import obvatia.models.garment.PurchaseRequisitionsTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PurchaseRequisitionsTable extends JABSTablePanel implements ListSelectionListener {

    /**
     * Transient, so it can be null after deserialization; getButtonsToolBarSpecial reloads it in
     * that case before reading button texts.
     */
    protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
    /**
     * The stock room whose requisitions are listed; while null, getCollection returns null without
     * a server call.
     */
    protected StockRoom stockRoom;
    /**
     * A value above zero adds a supplierOrderingTerms condition in getSelectionCriteria; zero or
     * less adds no such filter.
     */
    protected long aggSupplierOrderingTermsID;

    /**
     * Every selection change, including one made by mark all or unmark all, re-evaluates which
     * buttons are enabled.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        enableSomeButtons();
    }

    /**
     * Parent screen given to the constructor; actionsAfterDelete and the alternative-product
     * dialog cast it to concrete screen types.
     */
    protected JABSPresentationObject presOb;

    protected JABSButton btnMarkAll;
    protected JABSButton btnUnMarkAll;
    protected JABSButton btnSuppliers;
    protected JABSButton btnAlternativeSupplierProduct;
    protected JCheckBox cbCreatedByCurrentUser;
    protected JCheckBox cbUpdatedByCurrentUsers;
    protected JLabel lblTotalOrderAmount;
    protected JABSRedisplayField txtTotalOrderAmount;
    protected JABSRedisplayField txtCurrency;
    /**
     * Assigned in actionSuppliers before updateProductSizeForSuppliersScreen reads its
     * presentation object.
     */
    protected SupplierPerProductSizesDialog dataEntryDialogSuppliers;
    /**
     * Kept so that the previous dialog can be disposed before a new one replaces it.
     */
    protected AlternativeSupplierProductDialog dataEntryDialogAlternativeSupplierProduct;

    /**
     * Registered for Color columns in configureTable; the cell value must be a Color, since it is
     * cast and used as the background, and an empty string is passed as text so only the colour
     * shows.
     */
    private class MyColorCellRenderer extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            this.setBackground((Color) value);
            return super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col);
        }
    }

    /**
     * Read-only detail view of one requisition, 700 by 470 pixels, whose content is a
     * JPurchaseRequistionDetails.
     */
    private class PurchaseRequistionDetailDialog extends JDataEntryDialog {

        ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");

        public PurchaseRequistionDetailDialog(int accessLevel, IABSTableModel myModel) throws Exception {
            super(accessLevel, myModel, false);
            setTitleForm(res.getString("titlePurchaseRequistionDetailDialog"));
            titleLabel.setText(res.getString("titlePurchaseRequistionDetailDialog"));
            setSize(700, 470);
        }

        protected JABSPresentationObject createPresentationObject() {
            return new JPurchaseRequistionDetails();
        }
    }

    /**
     * optionModify only selects which of two access-level values the base panel receives.
     * Multiple-interval selection lets mark all and the multi-row actions work, and the rows are
     * sorted on model columns 0, 2 and 3.
     */
    public PurchaseRequisitionsTable(JABSPresentationObject presObj, boolean optionModify) {
        super(true, optionModify ? 111 : 102, true, true, false);
        this.presOb = presObj;
        setTitle(res.getString("titlePurchaseRequisitions"));
        table.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.getSelectionModel().addListSelectionListener(this);
        table.addSortCriteria(0, true, true);
        table.addSortCriteria(2, true, true);
        table.addSortCriteria(3, true, true);
        this.addFooter();
        footer.setDefaultRenderer(new MyTableFooterRenderer());
    }

    /**
     * Relies on getButtonsToolBarSpecial having run, because that is the only place the four extra
     * buttons are assigned. With no row selected, every listed button is disabled.
     */
    protected void enableSomeButtons() {
        boolean anyRowSelected = table.getSelectedRowCount() != 0;
        btnModify.setEnabled(anyRowSelected);
        btnDelete.setEnabled(anyRowSelected);
        btnMarkAll.setEnabled(anyRowSelected);
        btnUnMarkAll.setEnabled(anyRowSelected);
        btnSuppliers.setEnabled(anyRowSelected);
        btnAlternativeSupplierProduct.setEnabled(anyRowSelected);
    }

    /**
     * The dialog in which the rows are edited, for screens that edit them (null: the rows are
     * shown read-only in the detail dialog).
     */
    protected JDataEntryDialog createEntityDialog() {
        return null;
    }

    /**
     * A dialog supplied by a subclass is returned as it is, without being opened here. Otherwise
     * the detail dialog is built and opened, and its save button is hidden again on each
     * navigation update, so browsing to another record never brings saving back.
     */
    protected DataEntryFormIC createDataEntryDialog() throws Exception {
        JDataEntryDialog entityDialog = createEntityDialog();
        if (entityDialog != null) {
            return entityDialog;
        }
        DataEntryFormIC dataEntryDialog = (DataEntryFormIC) (new PurchaseRequistionDetailDialog(1, getTableModel()) {
            protected void updateNavigationButtons() {
                super.updateNavigationButtons();
                btnSave.setVisible(false);
            }
        });
        dataEntryDialog.actionOpen(1, this);
        return dataEntryDialog;
    }

    protected IABSTableModel initTableModel() {
        return new PurchaseRequisitionsTableModel();
    }

    /**
     * Eighteen columns mapped to model indices 0 to 17; the first is 200 pixels wide and the rest
     * 100.
     */
    protected javax.swing.table.TableColumnModel initTableColumnModel() {
        TableColumnModel tcm = new DefaultTableColumnModel();
        tcm.addColumn(new TableColumn(0, 200));
        tcm.addColumn(new TableColumn(1, 100));
        tcm.addColumn(new TableColumn(2, 100));
        tcm.addColumn(new TableColumn(3, 100));
        tcm.addColumn(new TableColumn(4, 100));
        tcm.addColumn(new TableColumn(5, 100));
        tcm.addColumn(new TableColumn(6, 100));
        tcm.addColumn(new TableColumn(7, 100));
        tcm.addColumn(new TableColumn(8, 100));
        tcm.addColumn(new TableColumn(9, 100));
        tcm.addColumn(new TableColumn(10, 100));
        tcm.addColumn(new TableColumn(11, 100));
        tcm.addColumn(new TableColumn(12, 100));
        tcm.addColumn(new TableColumn(13, 100));
        tcm.addColumn(new TableColumn(14, 100));
        tcm.addColumn(new TableColumn(15, 100));
        tcm.addColumn(new TableColumn(16, 100));
        tcm.addColumn(new TableColumn(17, 100));
        return tcm;
    }

    /**
     * The base Modify button is turned into a View button with a find icon and view texts,
     * matching the read-only detail dialog.
     */
    protected void createHeaderPanel() {
        ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");
        if (resButtons == null) {
            resButtons = ABSResourceBundle.getBundle("Buttons_Res");
        }
        btnModify.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/find.gif"));
        btnModify.setText(resButtons.getString("btnView"));
        btnModify.setToolTipText(resButtons.getString("btnView_ToolTipText"));
        if (ABSSettings.isShowToolbarText()) {
            btnModify.setABSText();
        }
    }

    /**
     * The dialog opens only while the view button is enabled, that is, while at least one row is
     * selected.
     */
    protected void openDialogFromExistingRow(int mode) throws Exception {
        if(btnModify.isEnabled()) {
            super.openDialogFromExistingRow(mode);
        }
    }

    /**
     * Creates the four extra buttons in toolbar order: suppliers, alternative supplier product,
     * mark all and unmark all. The alternative-product button starts disabled until a selection
     * change enables it.
     */
    protected ArrayList getButtonsToolBarSpecial() {
        if (this.res == null) {
            this.res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
        }
        ArrayList list = new ArrayList();
        btnSuppliers = new JABSButton(true);
        btnSuppliers.setText(res.getString("btnSuppliers"));
        btnSuppliers.setABSText();
        btnSuppliers.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/supplier.gif"));
        btnSuppliers.addActionListener((ActionEvent ae) -> {
            actionSuppliers();
        });
        list.add(btnSuppliers);
        btnAlternativeSupplierProduct = new JABSButton(true);
        btnAlternativeSupplierProduct.setText(res.getString("btnAlternativeSupplierProduct"));
        btnAlternativeSupplierProduct.setABSText();
        btnAlternativeSupplierProduct.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/replaceitem.gif"));
        btnAlternativeSupplierProduct.addActionListener((ActionEvent ae) -> {
            actionAlternativeSupplierProduct();
        });
        btnAlternativeSupplierProduct.setEnabled(false);
        list.add(btnAlternativeSupplierProduct);
        btnMarkAll = new JABSButton(true);
        btnMarkAll.setText(this.res.getString("btnMarkAll_Text"));
        btnMarkAll.setToolTipText(this.res.getString("btnMarkAll_ToolTipText"));
        btnMarkAll.setTABTraverseable(false);
        btnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/selectall.gif"));
        Action markAllAction = new AbstractAction("markall") {
            public void actionPerformed(ActionEvent e) {
                actionMarkAll();
            }
        };
        // Binds Ctrl+A, fired on key release, in the input map used when the window has focus, so
        // the shortcut works without the button having focus; the next line maps the same action
        // name to markAllAction.
        btnMarkAll.getInputMap(2).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, 2, true), "markall");
        btnMarkAll.getActionMap().put(markAllAction.getValue(Action.NAME), markAllAction);
        btnMarkAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionMarkAll();
            }
        });
        list.add(btnMarkAll);
        btnUnMarkAll = new JABSButton(true);
        btnUnMarkAll.setText(this.res.getString("btnUnMarkAll_Text"));
        btnUnMarkAll.setToolTipText(this.res.getString("btnUnMarkAll_ToolTipText"));
        btnUnMarkAll.setTABTraverseable(false);
        btnUnMarkAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deselectall.gif"));
        Action unmarkAllAction = new AbstractAction("unmarkall") {
            public void actionPerformed(ActionEvent e) {
                actionUnMarkAll();
            }
        };
        // Same binding for Ctrl+U, mapped to unmarkAllAction.
        btnUnMarkAll.getInputMap(2).put(KeyStroke.getKeyStroke(KeyEvent.VK_U, 2, true), "unmarkall");
        btnUnMarkAll.getActionMap().put(unmarkAllAction.getValue(Action.NAME), unmarkAllAction);
        btnUnMarkAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                actionUnMarkAll();
            }
        });
        list.add(btnUnMarkAll);
        return list;
    }

    /**
     * Each checkbox gets its own MyItemListener, so checking or unchecking either one reloads the
     * table with the new criteria.
     */
    protected void createAddToolPanel() {
        addToolPanel = new JPanel();
        cbCreatedByCurrentUser = new JCheckBox(res.getString("cbCreatedByCurrentUser"));
        cbCreatedByCurrentUser.addItemListener(new MyItemListener());
        addToolPanel.add(cbCreatedByCurrentUser);
        cbUpdatedByCurrentUsers = new JCheckBox(res.getString("cbUpdatedByCurrentUsers"));
        cbUpdatedByCurrentUsers.addItemListener(new MyItemListener());
        addToolPanel.add(cbUpdatedByCurrentUsers);
    }

    /**
     * Selects from the first to the last row; with five rows the interval is 0 to 4. An empty
     * table keeps its empty selection, because an interval on zero rows is skipped.
     */
    public void actionMarkAll() {
        if (getTableModel().getRowCount() > 0) {
            table.setRowSelectionInterval(0, getTableModel().getRowCount() - 1);
        }
        this.refreshToolbar();
    }

    public void actionUnMarkAll() {
        // Keeps only the first row selected
        if (getTableModel().getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        }
        this.refreshToolbar();

    }

    /**
     * Returns every requisition matching the conditions from the garment manager once a stock room
     * is set.
     */
    public Collection getCollection(SelectionCriteria conditions) throws Exception {
        if (stockRoom == null) {
            return null;
        }
        return ProxyAppServer.getInstance().getGarmentMgr().getAllPurchaseRequisitions(conditions);
    }

    /**
     * A null stock room clears the rows instead of querying; otherwise the criteria are built here
     * and loading is left to populate(SelectionCriteria).
     */
    public void populate(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
        setParentObject(stockRoom);
        if (stockRoom == null) {
            tableModel.removeAllRows();
        } else {
            SelectionCriteria sc = getSelectionCriteria(stockRoom);
            populate(sc);
        }
    }

    /**
     * The stock room must not be null, since its ID is read. For example, with terms ID 7 and only
     * the created checkbox ticked, three conditions result: stockRoom, supplierOrderingTerms equal
     * to 7, and creationtimestamp with the current user's ID.
     */
    protected SelectionCriteria getSelectionCriteria(StockRoom stockRoom) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("stockRoom", 1, stockRoom.getID(), 9);
        if (getAggSupplierOrderingTermsID() > 0) {
            sc.addCondition("supplierOrderingTerms", 1, getAggSupplierOrderingTermsID(), 9);
        }
        if (cbCreatedByCurrentUser.isSelected()) {
            sc.addCondition("creationtimestamp", 1, currentUser.getID(), 9);
        }
        if (cbUpdatedByCurrentUsers.isSelected()) {
            sc.addCondition("systemuser", 1, currentUser.getID(), 9);
        }
        return sc;
    }

    /**
     * @return the aggSupplierOrderingTermsID
     */
    public long getAggSupplierOrderingTermsID() {
        return aggSupplierOrderingTermsID;
    }

    /**
     * @param aggSupplierOrderingTermsID the aggSupplierOrderingTermsID to set
     */
    public void setAggSupplierOrderingTermsID(long aggSupplierOrderingTermsID) {
        this.aggSupplierOrderingTermsID = aggSupplierOrderingTermsID;
    }

    /**
     * Deletes one requisition by ID through the stock room manager's generic delete for the
     * PurchaseRequisition class.
     */
    public void deleteRecord(long id) throws Exception {
        ProxyAppServer.getInstance().getStockRoomMgr().genericDelete(id, PurchaseRequisition.class);
    }

    /**
     * The ownership check runs before the confirmation, so a user without rights over every
     * selected row never sees the question. Only an explicit Yes allows the delete; No or closing
     * the dialog returns false.
     */
    protected boolean actionsBeforeDeleteMultiple() {
        if(!isUserAllowedToModifyPREQ()) {
            JOptionPane.showMessageDialog(this,
                    res.getString("msgDifferentUser"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        int selectedOption = JOptionPane.showConfirmDialog(this,
                res.getString("msgErasePurchaseRequsitions"),
                res.getString("msgWarning1"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (JOptionPane.YES_OPTION != selectedOption) {
            return false;
        }
        return true;
    }

    /**
     * When this table sits inside a JMakeUpPurchaseRequisition, the JPurchaseRequisition above it
     * is flagged to refresh its requisition table; any other parent gets no notice.
     */
    protected void actionsAfterDelete() {
        if (getParentPresObj() instanceof JMakeUpPurchaseRequisition) {
            ((JPurchaseRequisition) ((JMakeUpPurchaseRequisition) getParentPresObj()).getParentPresObj()).
                    shouldRefreshPREQTable = true;
        }
    }

    /**
     * Model column 1 is the default sort column.
     */
    public int getDefaultSortColumn() {
        return 1;
    }

    public JABSPresentationObject getParentPresObj() {
        return this.presOb;
    }

    protected void configureTable() {
        table.setDefaultRenderer(Color.class, new MyColorCellRenderer());
    }

    /**
     * Takes the footer value from the table model, cast to PurchaseRequisitionsTableModel, without
     * looking at which rows are selected.
     */
    public Object getColumnFooterValueFromSelectedRows(int columnIndex) {
        return ((PurchaseRequisitionsTableModel) getTableModel()).getColumnFooterValue(columnIndex);
    }

    /**
     * Builds a new label for every footer cell. The view column is converted to the model column
     * so the right total shows after columns are moved; the replenishment model is checked first,
     * and any other model gets an empty label. An exception is passed to ExceptionHandler and the
     * label is still returned.
     */
    protected class MyTableFooterRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
            JLabel lbl = new JLabel();
            String lblText = "";
            try {
                if (getTableModel() instanceof PurchaseRequisitionsReplenishmentTableModel) {
                    lblText = String.valueOf(((PurchaseRequisitionsReplenishmentTableModel) getTableModel()).getColumnFooterValue(table.convertColumnIndexToModel(vColIndex)));
                } else if (getTableModel() instanceof PurchaseRequisitionsTableModel) {
                    lblText = String.valueOf(((PurchaseRequisitionsTableModel) getTableModel()).getColumnFooterValue(table.convertColumnIndexToModel(vColIndex)));

                }
                lbl.setText(lblText);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            return lbl;
        }
    }

    /**
     * Reloads with the stored stock room; when that is null the table is only cleared.
     */
    protected class MyItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent ie) {
            try {
                populate(getStockRoom());
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * @return the stockRoom
     */
    public StockRoom getStockRoom() {
        return stockRoom;
    }

    /**
     * @param stockRoom the stockRoom to set
     */
    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    /**
     * Sums qtyToOrder over every row in the model, selected or not; rows ordering 3, 5 and 2 give
     * 10.
     */
    public int getTotalOrderedQuantity() {
        int qty = 0;
        ArrayList<PurchaseRequisition> list = tableModel.getDataArray();
        for (PurchaseRequisition preq : list) {
            qty += preq.getQtyToOrder();
        }
        return qty;
    }

    /**
     * Installs this class's footer renderer again after the base refresh of the grid view.
     */
    @Override
    public void refreshGridView(GridView gv) {
        super.refreshGridView(gv);
        this.footer.setDefaultRenderer(new MyTableFooterRenderer());
    }

    /**
     * Needs exactly one selected row, and warns on none or on several. The dialog subclass updates
     * the product size before the base update whenever navigation lands on a PurchaseRequisition,
     * and the first product size is set from the selected view row, converted to its model row,
     * before the dialog opens.
     */
    private void actionSuppliers() {
        int[] selected = getTable().getSelectedRows();
        if (selected == null || selected.length <= 0) {
            JOptionPane.showMessageDialog(getParentPresentationObject(), res.getString("msgThereNoRowSelected"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        } else if (selected.length > 1) {
            JOptionPane.showMessageDialog(getParentPresentationObject(), res.getString("msgMultipleRowsSelected"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        } else {
            try {
                dataEntryDialogSuppliers = new SupplierPerProductSizesDialog(1, getTableModel()) {
                    
                    protected void updatePresentationObject(int modelIndex) throws Exception {
                        if (tableModel.getObjectAt(modelIndex) instanceof PurchaseRequisition) {
                            updateProductSizeForSuppliersScreen(modelIndex);
                        }
                        super.updatePresentationObject(modelIndex);
                    }
                };
                updateProductSizeForSuppliersScreen(getTable().convertViewRowToModelRow(selected[0]));
                dataEntryDialogSuppliers.actionOpen(3, this);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Sets the table's parent object and the suppliers screen to the same product size;
     * dataEntryDialogSuppliers must already be assigned.
     */
    private void updateProductSizeForSuppliersScreen(int modelIndex) {
        ProductSize productSize = getSelectedProductSize(modelIndex);
        setParentObject(productSize);
        JSupplierPerProductSizes presObject = (JSupplierPerProductSizes) dataEntryDialogSuppliers.getPresentationObject();
        presObject.setProductSize(productSize);
    }

    /**
     * Returns null for a missing row. Otherwise it builds a new ProductSize from the requisition's
     * size definition ID and code and the requisition's product; the description is in the current
     * language, or empty when no description exists for it.
     */
    public ProductSize getSelectedProductSize(int modelIndex) {
        PurchaseRequisition pr = (PurchaseRequisition) getTableModel().getObjectAt(modelIndex);
        if (pr == null) {
            return null;
        }
        ProductSize productSize = new ProductSize();
        productSize.setID(pr.getSizeDefinition().getID());
        productSize.setCode(pr.getSizeDefinition().getCode());
        productSize.setDescription(pr.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null ? pr.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
        productSize.setProduct(pr.getProduct());
        return productSize;
    }

    /**
     * Checks run in order: a selection exists, the user may modify every selected requisition, and
     * all rows share one product; failing the second or third ends the action. The price check
     * only warns and the dialog still opens. Closing the dialog repopulates the tabs of the
     * parent, which must be a JPurchaseRequisition.
     */
    private void actionAlternativeSupplierProduct() {
        int[] selected = getTable().getSelectedRows();
        if (selected == null || selected.length <= 0) {
            JOptionPane.showMessageDialog(getParentPresentationObject(), res.getString("msgThereNoRowSelected"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
        } else {
            if(!isUserAllowedToModifyPREQ()) {
                JOptionPane.showMessageDialog(this,
                    res.getString("msgDifferentUserCannotChangePREQ"),
                    res.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (!arePREQsForSameLaundryProduct()) {
                JOptionPane.showMessageDialog(getParentPresentationObject(), res.getString("msgThereDifferentLaundryProductsSelected"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if(! isUserAllowedToModifyOtherPREQsPrice()) {
                JOptionPane.showMessageDialog(getParentPresentationObject(),
                    res.getString("msgDifferentUserCannotChangeOtherPREQsPrice"), res.getString("msgWarning"), 
                    JOptionPane.WARNING_MESSAGE);
            }
            try {
                if (dataEntryDialogAlternativeSupplierProduct != null) {
                    dataEntryDialogAlternativeSupplierProduct.dispose();
                }
                dataEntryDialogAlternativeSupplierProduct = new AlternativeSupplierProductDialog(getAccessLevel(), getTableModel()) {
                    public synchronized boolean actionClose() {
                        boolean result = super.actionClose();
                        ((JPurchaseRequisition) PurchaseRequisitionsTable.this.getParentPresObj()).populateTabs();
                        return result;
                    }
                };
                JAlternativeSupplierProduct presObject = (JAlternativeSupplierProduct) dataEntryDialogAlternativeSupplierProduct.getPresentationObject();
                presObject.setPurchaseRequisitionsInfo(getSelectedPurchaseRequisitions());
                dataEntryDialogAlternativeSupplierProduct.actionOpen(getMode(), this);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Converts each selected view row to its model row, keeping the order of the view's selection.
     */
    private ArrayList<PurchaseRequisition> getSelectedPurchaseRequisitions() {
        ArrayList<PurchaseRequisition> purchaseRequisitions = new ArrayList();
        int[] selected = getTable().getSelectedRows();
        for (int i = 0; i < selected.length; i++) {
            PurchaseRequisition pr = (PurchaseRequisition) getTableModel().getObjectAt(getTable().convertViewRowToModelRow(selected[i]));
            purchaseRequisitions.add(pr);
        }
        return purchaseRequisitions;
    }

    /**
     * At least one row must be selected, since the first row's product ID is the reference;
     * product IDs 4, 4 and 9 return false.
     */
    private boolean arePREQsForSameLaundryProduct() {
        ArrayList<PurchaseRequisition> selectedPurchaseRequisitions = getSelectedPurchaseRequisitions();
        long laundryProductID = selectedPurchaseRequisitions.get(0).getProduct().getID();
        for (PurchaseRequisition preq : selectedPurchaseRequisitions) {
            if (preq.getProduct().getID() != laundryProductID) {
                return false;
            }
        }
        return true;
    }

    /**
     * The button must already exist, since getButtonsToolBarSpecial is the only place it is
     * created.
     */
    public void hideBtnSuppliers() {
        btnSuppliers.setVisible(false);
    }

    public void hideBtnAlternativeSupplierProduct() {
        btnAlternativeSupplierProduct.setVisible(false);
    }    

    /**
     * Hides both selection buttons; their Ctrl+A and Ctrl+U bindings stay registered.
     */
    public void hideMarkButtons() {
        btnMarkAll.setVisible(false);
        btnUnMarkAll.setVisible(false);
    }

    /**
     * A row passes when the current user created it or has a non-zero override value; one failing
     * row gives false, and an empty selection gives true.
     */
    private boolean isUserAllowedToModifyPREQ() {
        int selected[] = table.getSelectedRows();
        for(int i=0; i<selected.length;i++) {
            PurchaseRequisition pr = (PurchaseRequisition) tableModel.getObjectAt(table.convertViewRowToModelRow(selected[i]));
            SysUserProfile currentUser = getCurrentUser();
            if(pr.getCreationUser() != currentUser.getID() && currentUser.getOverridePreqOtherUsers() == 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the first selected row's supplier ordering terms, stock room and supplier, plus a
     * recalcNeeded condition, to fetch the related requisitions from the server. If that call
     * throws ServerArchipelException, the error is handled, the list stays empty and the result is
     * true. Any fetched requisition created by another user gives false unless the current user
     * has the override right.
     */
    private boolean isUserAllowedToModifyOtherPREQsPrice() {
        PurchaseRequisition selectedPREQ = (PurchaseRequisition) tableModel.getObjectAt(table.convertViewRowToModelRow(table.getSelectedRows()[0]));
        SelectionCriteria conditions = new SelectionCriteria();
        conditions.addCondition("supplierOrderingTerms", 1,
            selectedPREQ.getSupplierOrderingTerms().getID(), 9);
        conditions.addCondition("stockRoom", 1,
            selectedPREQ.getStockRoom().getID(), 9);
        conditions.addCondition("supplier", 1,
            selectedPREQ.getSupplier().getID(), 9);
        conditions.addCondition("recalcNeeded", 1,
            2, 9);
        List<PurchaseRequisition> purchaseRequisitions = new ArrayList();

        try {
            purchaseRequisitions = ProxyAppServer.getInstance().getGarmentMgr().getAllPurchaseRequisitions(conditions);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }

        for(PurchaseRequisition pr : purchaseRequisitions){
            SysUserProfile currentUser = getCurrentUser();
            if(pr.getCreationUser() != currentUser.getID() && currentUser.getOverridePreqOtherUsers() == 0){
                return false;
            }
        }

        return true;
    }
}
