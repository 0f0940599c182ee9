/*
 * Lets the user move each of a set of purchase requisitions to another product-size offer from the
 * requisitions' supplier. The caller hands over the requisitions through
 * setPurchaseRequisitionsInfo, and the supplier is taken from the first one. The upper table lists
 * those requisitions. Selecting a row there refills the lower table with the supplier's offers for
 * that requisition's product and size, and selects the offer the requisition already uses. Saving
 * a different offer sends the choice to the stock-room manager, then drops the requisition from
 * the shared list and redisplays the upper table.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.Supplier;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.SupplierPerProductSizesTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSSaveAndExitButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

/**
 * Form with two stacked tables linked by selection. The requisition list and the supplier are
 * shared state read by both anonymous table subclasses.
 */
public class JAlternativeSupplierProduct extends JABSPresentationObject {    
    
    private transient ABSResourceBundle res;
    
    private JLabel lblSupplier;
    private JABSRedisplayField txtSupplier;
    
    private PurchaseRequisitionsTable purchaseRequisitionsTable; 
    private SupplierPerProductSizesTable aggSupplierProductSizesTable;      
    
    /**
     * Holds the caller's own list, not a copy. Removals after a save therefore shrink the caller's
     * list too.
     */
    private ArrayList<PurchaseRequisition> selectedPurchaseRequisitions;
    private Supplier supplier; 
    
    /**
     * Gives the form a non-null current object, because mapObjectToScreen does nothing when handed
     * null.
     */
    public JAlternativeSupplierProduct() {
        setCurrentObject(new Product());
    }
        
    @Override
    protected void jbInit() {
        // The components must exist before the panels below add them.
        initialize();
        
        JPanel supplierPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        supplierPanel.add(lblSupplier);
        supplierPanel.add(txtSupplier);
        
        // Two rows of equal height: requisitions on top, supplier offers below.
        JPanel tablesPanel = new JPanel(new GridLayout(2, 1));
        tablesPanel.add(purchaseRequisitionsTable);
        tablesPanel.add(aggSupplierProductSizesTable);

        setLayout(new BorderLayout());
        add(supplierPanel, BorderLayout.NORTH);
        add(tablesPanel, BorderLayout.CENTER);
    }
    
    protected void initialize() {
        res = ABSResourceBundle.getBundle("PurchaseRequisition_Res");
        lblSupplier = new JLabel();
        lblSupplier.setText(res.getString("lblSupplier"));
        lblSupplier.setName("lblSupplier");
        txtSupplier = new JABSRedisplayField();
        txtSupplier.setName("txtSupplier");
        txtSupplier.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        
        initializePurchaseRequisitionTable();
        initializeAggSupplierProductSizesTable();
    }
        
    /**
     * Builds a read-only requisition table. Its rows come from the shared list rather than from a
     * query, and its selection drives the lower table.
     */
    private void initializePurchaseRequisitionTable() {
        purchaseRequisitionsTable = new PurchaseRequisitionsTable(this,false) {
            
            @Override
            public Collection getCollection(SelectionCriteria conditions) throws Exception {
                // Ignores the criteria and returns the list set by setPurchaseRequisitionsInfo,
                // which is null if that was never called.
                return selectedPurchaseRequisitions;
            }            
            
            @Override
            protected void createHeaderPanel () {
                super.createHeaderPanel();
                super.adjustToolbarButtons(true);
            }    
            
            @Override
            protected void createAddToolPanel() {}
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Any selection change, including a cleared selection, reloads the offers table.
                populateSupplierProductSizesTable();
            }

            @Override
            protected void refreshToolbar() {
                super.refreshToolbar(); 
                // Runs after the parent's refresh so that deleting stays off whatever state the
                // parent set.
                btnDelete.setEnabled(false);
            } 
        };
        purchaseRequisitionsTable.setTitle(res.getString("titleLaundryProductInformation"));
        purchaseRequisitionsTable.hideBtnSuppliers();
        purchaseRequisitionsTable.hideBtnAlternativeSupplierProduct();
        purchaseRequisitionsTable.hideMarkButtons();
    }  
    
    private void initializeAggSupplierProductSizesTable() {
        aggSupplierProductSizesTable = new SupplierPerProductSizesTable(this) {
          
            @Override
            protected ArrayList<JABSButton> getButtonsToolBarStandard() {
                ArrayList<JABSButton> tbList = super.getButtonsToolBarStandard();
                // Index 0 places Save ahead of the standard toolbar buttons.
                tbList.add(0, this.btnSave);
                return tbList;
            }
            
            @Override
            protected void createActionsAndButtons() {
                super.createActionsAndButtons();
                
                btnSave = new JABSSaveAndExitButton(true);
                btnSave.setText(JAlternativeSupplierProduct.this.res.getString("btnSave"));    
                // Starts disabled. The selection listener added below enables it once an offer row
                // is selected.
                btnSave.setEnabled(false);
                btnSave.addActionListener(al -> {
                    actionSave();
                });
            }
            
            private void actionSave() {
                PurchaseRequisition selectedPREQ = (PurchaseRequisition)purchaseRequisitionsTable.getSelectedObject();
                DTOSupplierPerProductSizes selectedSupplierProductSize = (DTOSupplierPerProductSizes)aggSupplierProductSizesTable.getSelectedObject();
                
                // IDs are compared numerically. Picking the offer the requisition already uses
                // shows an error and sends nothing.
                if(selectedPREQ.getAggSupplierProductSize() != null && selectedPREQ.getAggSupplierProductSize().getID() == selectedSupplierProductSize.getId()) {
                    JOptionPane.showMessageDialog(this.getParentPresentationObject(), JAlternativeSupplierProduct.this.res.getString("msgSameSupplierProductSize"), JAlternativeSupplierProduct.this.res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                    return;
                } 
                
                try {
                    ProxyAppServer.getInstance().getStockRoomMgr().selectPurchaseRequisitionAlternativeSupplierProduct(selectedPREQ, selectedSupplierProductSize.getId());
                    // Runs only when the server call returns without throwing. On failure the
                    // requisition stays in the list.
                    actionAfterSave();
                } catch (ServerArchipelException e) {
                    ExceptionHandler.handle(e);
                }
            }
            
            private void actionAfterSave(){
                PurchaseRequisition selectedPREQ = (PurchaseRequisition)purchaseRequisitionsTable.getSelectedObject();
                // The handled requisition leaves the list, so repopulating shows only those still
                // to be done.
                selectedPurchaseRequisitions.remove(selectedPREQ);
                purchaseRequisitionsTable.populate();                
            }
            
        };
        aggSupplierProductSizesTable.setTitle(res.getString("titleSupplierProductInfo"));
        // Leaves the initial row choice to highlightUsedSupplierProductSize instead.
        aggSupplierProductSizesTable.setSelectFirstLineAfterPopulate(false);
        aggSupplierProductSizesTable.getTable().getSelectionModel().addListSelectionListener(l -> {aggSupplierProductSizesTable.enableBtnSave();});
    }
    
    @Override
    protected void mapObjectToScreen(PersistentObject po) {
        if (po == null) {
            return;
        }
        // The supplier is known only after setPurchaseRequisitionsInfo received a non-empty list.
        if(supplier != null) {
            txtSupplier.setText(String.valueOf(supplier.getSupplierNumber()), supplier.getName());
        }
        purchaseRequisitionsTable.populate();
    }

    @Override
    protected void mapScreenToObject(PersistentObject po) {
    }
    
    
    public void setPurchaseRequisitionsInfo(ArrayList<PurchaseRequisition> selectedPurchaseRequisitions) {
        this.selectedPurchaseRequisitions = selectedPurchaseRequisitions;
        // An empty or null list leaves any earlier supplier in place.
        if(selectedPurchaseRequisitions != null && !selectedPurchaseRequisitions.isEmpty()) {
            this.supplier = selectedPurchaseRequisitions.get(0).getSupplier();
        }
    }
    
    private void populateSupplierProductSizesTable() {
        aggSupplierProductSizesTable.setProductSize(getSelectedProductSize());
        aggSupplierProductSizesTable.setSupplier(supplier);
        aggSupplierProductSizesTable.populate();
        highlightUsedSupplierProductSize();
    }
    
    /**
     * Selects the offer row whose id equals the id of the selected requisition's current offer.
     * When there is no selected requisition, no current offer, or no match, it passes model index
     * -1.
     */
    private void highlightUsedSupplierProductSize() {
        PurchaseRequisition pr = (PurchaseRequisition)purchaseRequisitionsTable.getSelectedObject();
        List<DTOSupplierPerProductSizes> aggSupplierProductSizes = aggSupplierProductSizesTable.getTableModel().getDataArray();
        if(aggSupplierProductSizes == null || aggSupplierProductSizes.isEmpty()) {
            return;
        }
        
        int modelIndex = -1;
        for(int i=0; i<aggSupplierProductSizes.size(); i++) {
            if(pr != null && pr.getAggSupplierProductSize() != null && aggSupplierProductSizes.get(i).getId() == pr.getAggSupplierProductSize().getID()) {
                modelIndex = i;
                break;
            }
        }
        aggSupplierProductSizesTable.setSelectedModelIndex(modelIndex);
    }
    
    /**
     * Builds a new, unsaved ProductSize from the selected requisition's size definition and
     * product, to serve as the offers table's filter. Returns null when no requisition is
     * selected.
     */
    private ProductSize getSelectedProductSize() {
        PurchaseRequisition pr = (PurchaseRequisition)purchaseRequisitionsTable.getSelectedObject();
        if(pr == null) {
            return null;
        }        
        ProductSize productSize = new ProductSize();
        productSize.setID(pr.getSizeDefinition().getID());
        productSize.setCode(pr.getSizeDefinition().getCode());
        // Uses the description in the current language, or an empty string when that language has
        // none.
        productSize.setDescription(pr.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null ? pr.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
        productSize.setProduct(pr.getProduct());
        return productSize;
    }

}
