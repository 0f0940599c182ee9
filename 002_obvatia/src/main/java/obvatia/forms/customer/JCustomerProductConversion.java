/*
 * Provides the Swing form for creating, editing and deleting a customer's product conversion: a
 * source product that is replaced by a destination product from a start date, with tabs for size
 * mappings, finishing-method mappings, wearer inventory lines and CPL rows. load, create, store
 * and remove go through the customer manager of ProxyAppServer. mapObjectToScreen fills the
 * widgets and grids from the loaded object, mapScreenToObject copies them back with per-row
 * database flags, and validateObject checks everything before a save. Listeners on the category
 * buttons, source combo, start date, destination search field and emblem checkbox re-query the
 * server and rebuild the grids. The customer set by setCustomerSelection and the cached product
 * IDs are shared by all of these paths.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.exceptions.DeleteProductConversionException;
import obvatia.forms.garment.EmblemTemplateComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.models.customer.ProductConversionCPLTableModel;
import obvatia.models.customer.ProductConversionTableModel;
import obvatia.models.garment.EmblemTemplateComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Form state is split between the widgets, the four grid tables and a few cached fields. The
 * cached fields decide whether a selection change must reload grid data or can reuse what is
 * already shown.
 */
public class JCustomerProductConversion extends JABSPresentationObject {

    /**
     * Loaded in initialize. Every label, tab title and dialog text is looked up here, so nothing
     * that shows text may run before initialize.
     */
    private transient ABSResourceBundle res;

	/**
	 * Separator between the parts of each line in the outstanding work orders message.
	 */
	private static final String SPACE = " ";
    
     private JABSFaddingLabel lblConvert;
     private javax.swing.JLabel lblProductCategory;
     private ABSRBBtnGroup rbProductCategory;
     
     private javax.swing.JLabel lblCustomer;
	 private JABSRedisplayField txtCustomer;
	

	 private javax.swing.JLabel lblFromProduct;
	 private ProductComboBox cmbFromProduct;
	
	 private javax.swing.JLabel lblStartDate;
	 private JABSDateField dfStartDate;
	
	 private javax.swing.JLabel lblSourceEmblemTemplate;
	 private JABSRedisplayField txtSourceEmblemTemplate;

	 private JABSFaddingLabel lblConvertTo;

	 private javax.swing.JLabel lblToProduct;
	 private JABSProductSearchField srfToProduct;
	
	 private javax.swing.JLabel lblDestinationEmblemTemplate;
	 private JABSRedisplayField txtDestinationEmblemTemplate;
	
	 private javax.swing.JLabel lblSizeType;
	 private JABSRedisplayField txtSizeType;
          
     /**
      * While this checkbox is unticked, mapScreenToObject stores no destination emblem template,
      * whatever the combo shows.
      */
     private JABSCheckBox cbDestEmplemTemplate;
     private EmblemTemplateComboBox cmbDestEmplemTemplate;     
     
    /**
     * Tabs are added in the order sizes, finishing methods, wearer inventories, CPLs. Indices 2
     * and 3 are switched on and off by product category, and the populate methods test them, so
     * this order must not change.
     */
    private JTabbedPane tabPanel;
    private ProductConversionSizeTable productConversionSizeTable;
    private ProductConversionFMTable productConversionFMTable;
    private ProductConversionWearerInventoriesTable productConversionWearerInventoriesTable;
    private ProductConversionCPLTable productConversionCPLTable;
    
    /**
     * Set only through setCustomerSelection. The customer ID and selection 0 to 4 are passed to
     * almost every server query; selection 0 alone allows destination emblem templates.
     */
    private Customer cust;
    private int customerSelection;
    
    /**
     * ID of the source product whose sizes and finishing methods are in the grids, or -1 for none.
     * A differing ID makes productSelected reload both grids.
     */
    private long lastProdID = -1;
    /**
     * ID of the destination product last applied to the grids, or -1. It is compared against the
     * current selection before being updated, so setting it to -1 forces the next
     * actionDestProductSelected to remap every row.
     */
    private long lastDestProdID = -1;
    /**
     * Size definitions of the current destination product. They are used only for the check that a
     * source with a "*" size needs a destination with one too.
     */
    private java.util.ArrayList lastSizeCmbData = null;
    
    /**
     * Built from the first emblem template row of whichever of the source or destination product
     * was refreshed last. It is preselected when the destination emblem checkbox is ticked.
     */
    private EmblemTemplate defaultEmblemTemplate = null; 
    
    /**
     * Start date as loaded. validateObject compares it with the field and shows a warning when the
     * date of a conversion whose status is not 0 was changed.
     */
    private java.sql.Date oldStartDate;
        
    /**
     * Source ID to destination ID, filled by load only in mode 2 with status 1 and null otherwise.
     * While null, validateObject detects no mapping changes.
     */
    private HashMap<Long, Long> originalProductConversionSizes;
    private HashMap<Long, Long> originalProductConversionFinishingMethods;

    /**
     * Module flags read in initialize. They decide which category buttons are laid out and which
     * category mode 1 preselects.
     */
    private boolean hasBKLBASIS;
    private boolean hasORS;
    private boolean hasWISBASIS;
    
    /**
     * Constructor flags gating category buttons 0, 1 and 2 respectively. They never enable a
     * button outside mode 1 with access level 0.
     */
    private boolean ssALLOWGARMENTPRODUCTCONV;
    private boolean ssALLOWORPACKPRODUCTCONV;
    private boolean ssALLOWLINENPRODUCTCONV;

    /**
     * Default constructor that calls the Constructor that needs 3 parameters.
     */
    public JCustomerProductConversion() {
		// All three categories are allowed by default.
		this(true, true, true);
    }

    public JCustomerProductConversion(boolean ssALLOWGARMENTPRODUCTCONV, boolean ssALLOWORPACKPRODUCTCONV,
    		boolean ssALLOWLINENPRODUCTCONV) {
    	this.ssALLOWGARMENTPRODUCTCONV = ssALLOWGARMENTPRODUCTCONV;
    	this.ssALLOWORPACKPRODUCTCONV = ssALLOWORPACKPRODUCTCONV;
    	this.ssALLOWLINENPRODUCTCONV = ssALLOWLINENPRODUCTCONV;
    	
    	// The form starts with an empty conversion, so the mapping methods have an object before
    	// anything is loaded.
    	setCurrentObject(new ProductConversion());
    }
    
    @Override
    public PersistentObject load(long id) throws Exception{
    	ProductConversion pc = (ProductConversion)ProxyAppServer.getInstance().getCustomerMgr().
    		genericLoad(id,ProductConversion.class);
    	oldStartDate = pc.getStartDate();
    	    	
    	// Remember the original size and finishing method mappings of a conversion in circulation
    	originalProductConversionSizes = null;
    	originalProductConversionFinishingMethods = null;
    	// Only mode 2 with status 1 records the mappings, keyed by source ID. For example, a size
    	// row mapping source 10 to destination 20 gives {10→20}; if the grid later maps 10 to 21,
    	// validateObject reports a size change. A repeated source ID keeps the last row's
    	// destination.
    	if (getMode() == 2 && pc.getStatus() == 1) {
    		originalProductConversionSizes = new HashMap<Long, Long>();
    		if (null != pc.getAllProductConversionSizes()) {
    			ProductConversionSize pcs = null;
    			Iterator it = pc.getAllProductConversionSizes().iterator();
    			while (it.hasNext()) {
    				pcs = (ProductConversionSize)it.next();
    				originalProductConversionSizes.put(pcs.getSourceSizeDefinition().getID(), 
    						pcs.getDestinationSizeDefinition().getID());
    			}
    		}
    		originalProductConversionFinishingMethods = new HashMap<Long, Long>();
    		if (null != pc.getAllProductConversionFMs()) {
    			ProductConversionFM pcfm = null;
    			Iterator it = pc.getAllProductConversionFMs().iterator();
    			while (it.hasNext()) {
    				pcfm = (ProductConversionFM)it.next();
    				originalProductConversionFinishingMethods.put(pcfm.getSourceFM().getID(), 
    						pcfm.getDestinationFM().getID());
    			}
    		}
    	}
    	
    	return pc;
    }
    /**
     * Deletes the current object by its ID through the generic delete of the customer manager.
     */
    public void remove() throws Exception{
    	ProxyAppServer.getInstance().getCustomerMgr().genericDelete(getCurrentObject().getID(),ProductConversion.class);
    }
    
    @Override
    public void create() throws Exception{
    	ProductConversion po = (ProductConversion)getCurrentObject();
    	// Delete Wearer Inventories that has no Destination Size and Destination EmblemTemplate defined. 
        removeEmptyWearerInventories(po.getAllProductConversionWearerInventories());
        
    	// Remove duplicate Product List Per Distribution Points from ProductConversionCPL in order to save only one occurence.
    	removeDuplicateProductListPerDistributionPoints(po.getAllProductConversionCPLs());
    	
    	po.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(po));
    }
    
    @Override
    public void store() throws Exception{
    	ProductConversion po = (ProductConversion)getCurrentObject();
    	// Delete Wearer Inventories that has no Destination Size and Destination EmblemTemplate defined.
        removeEmptyWearerInventories(po.getAllProductConversionWearerInventories());
        
        // Remove duplicate Product List Per Distribution Points from ProductConversionCPL in order to save only one occurence.
    	removeDuplicateProductListPerDistributionPoints(po.getAllProductConversionCPLs());
    	
    	ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(po);
    }
    
    /**
     * Removes, in place, every line that has neither a destination size nor a destination emblem
     * template; a line with either one is kept. A null list is left alone.
     */
    private void removeEmptyWearerInventories(ArrayList<ProductConvWrInventory> all){
        if (all != null) {
            Iterator<ProductConvWrInventory> it = all.iterator();
            ProductConvWrInventory p = null;
            while (it.hasNext()){
                p = it.next();
                if (p.getDestinationWiSizeDefinition() == null && p.getDestinationWiEmblemTemplate() == null){
                    it.remove();
                }
            }
        }
    }
    
    /**
     * Drops a row when its distribution point list ID equals that of the last row kept. Only
     * neighbouring repeats are merged: IDs 5,5,7,5 become 5,7,5. The -1 start value lets the first
     * row through.
     */
    private void removeDuplicateProductListPerDistributionPoints(
    		ArrayList<ProductConversionCPL> productConversionCPLs) {
    	if (productConversionCPLs != null && productConversionCPLs.size() != 0) {
    		Iterator<ProductConversionCPL> it = productConversionCPLs.iterator();
    		long prevPLDPid = -1;
    		while (it.hasNext()) {
    			ProductConversionCPL pccpl = it.next();
    			if (pccpl.getProductListPerDistributionPoint().getID() == prevPLDPid) {
    				it.remove();
    			} else {
    				prevPLDPid = pccpl.getProductListPerDistributionPoint().getID();
    			}
    		}
    	}
    	
    }
    
    /**
     * Copies the header fields from the widgets. It then points every grid row back to the
     * conversion and sets its database flag before the grid lists become the object's lists.
     */
    protected void mapScreenToObject(PersistentObject po){
        ProductConversion pc = (ProductConversion)po;
        pc.setProductCategory(rbProductCategory.getSelectedValue());
        pc.setCustomer(cust);
        pc.setCustomerSelection(customerSelection);
        pc.setSourceProduct((Product)cmbFromProduct.getSelectedItem());
        pc.setStartDate(dfStartDate.getSQLDate());
        pc.setDestinationProduct(srfToProduct.getSelectedProduct());
        if (cbDestEmplemTemplate.isSelected()){
            pc.setDestinationEmblemTemplate((EmblemTemplate)cmbDestEmplemTemplate.getSelectedItem());
        }else{
            pc.setDestinationEmblemTemplate(null);
        }
        
        // Size rows are flagged 'I' in modes 1 and 4 and 'U' in every other mode.
        ArrayList data = productConversionSizeTable.getTableModel().getDataArray();
        if (data != null){
            Iterator it = data.iterator();
            while (it.hasNext()) {
                ProductConversionSize pcs = (ProductConversionSize)it.next();
                if (getMode() == 1 || getMode() == 4){
                    pcs.setDbFlag('I');
                }else{
                    pcs.setDbFlag('U');
                }
                pcs.setProductConversion(pc);
            }
        	
        }
        pc.setAllProductConversionSizes(data);

        data = productConversionFMTable.getTableModel().getDataArray();
        if (data != null){
            Iterator it = data.iterator();
            while (it.hasNext()) {
                ProductConversionFM pcfm = (ProductConversionFM)it.next();
                if (getMode() == 1 || getMode() == 4 
                		|| isExistingProductConversionWithStatusNewButNoPCFM(pc)	// Do not 'U'pdate PCFMs if we have existing Product Conversion with status NEW, but which does not have any existing PCFM-s 
                ){
                    pcfm.setDbFlag('I');
                }else{
                    pcfm.setDbFlag('U');
                }
                pcfm.setProductConversion(pc);
            }
        	
        }
        pc.setAllProductConversionFMs(data);

        ArrayList<ProductConvWrInventory> wdata = productConversionWearerInventoriesTable.getTableModel().getDataArray();
        if (wdata != null){
            Iterator it = wdata.iterator();
            while (it.hasNext()) {
                ProductConvWrInventory pcs = (ProductConvWrInventory)it.next();
                // Wearer inventory lines are always flagged 'I', whatever the mode.
                pcs.setDbFlag('I');
                pcs.setProductConversion(pc);
            }
        	
        }
        pc.setAllProductConversionWearerInventories(wdata);

        // Save Product Conversion CPL-s 
        data = productConversionCPLTable.getTableModel().getDataArray();
        if (data != null) {
            Iterator it = data.iterator();
            while (it.hasNext()) {
                ProductConversionCPL pccpl = (ProductConversionCPL)it.next();
                // Rows whose convert box is ticked get 'I'; the rest get 'X'.
                if (pccpl.isConvertProducts()) {
	                pccpl.setDbFlag('I');
                } else {
	                pccpl.setDbFlag('X');
                }
                pccpl.setProductConversion(pc);
            }
        	
        }
        pc.setAllProductConversionCPLs(data);
    }
    
    /**
     * True only in mode 2 at access level 0 for a status-0 conversion whose FM list is null or
     * empty. mapObjectToScreen, mapScreenToObject and checkAndEnableSaveAndExit use it.
     */
    private boolean isExistingProductConversionWithStatusNewButNoPCFM(ProductConversion pc) {
    	return (pc.getAllProductConversionFMs() == null || pc.getAllProductConversionFMs().size() == 0) && 
    			this.getMode() == 2 &&
    			pc.getStatus() == 0 && 
    			getAccessLevel() == 0;
    }
    
/**
 * True in mode 2 at access level 0 for a status-0 conversion holding at least one CPL row with an
 * ID of zero or below. It returns at the first such row.
 */
private boolean isExistingProductConversionWithStatusNewAndNewPCCPL(ProductConversion pc) {
    	
		if ((pc.getAllProductConversionCPLs() != null && pc.getAllProductConversionCPLs().size() > 0) && this.getMode() == 2
				&& pc.getStatus() == 0 && getAccessLevel() == 0) {

			for(ProductConversionCPL pccpl : pc.getAllProductConversionCPLs()) {

				if (pccpl.getID() <= 0) {
					return true;
				}
			}
		}

		return false;
    }

    /**
     * Order matters here: category and date are set first, then the source combo is filled and
     * selected, then the destination is applied. Enablement and grid data come last, because each
     * step reads the widgets set before it.
     */
    protected void mapObjectToScreen(PersistentObject po){
        ProductConversion pc = (ProductConversion)po;
        // Modes 1 and 4 force status 0 before anything reads it, so all later enable checks treat
        // the object as a status-0 conversion.
        if (pc != null && (getMode() == 1 || getMode() == 4)){
            pc.setStatus(0);
        }
        rbProductCategory.setSelectedValue(pc.getProductCategory());
        
        // Category buttons are editable only in mode 1 at access level 0, and each is further
        // gated by its constructor flag.
        boolean enableRbProductCategory = getMode() == 1 && getAccessLevel() == 0;
        rbProductCategory.getRBButton(0).setEnabled(enableRbProductCategory && this.ssALLOWGARMENTPRODUCTCONV);
        rbProductCategory.getRBButton(1).setEnabled(enableRbProductCategory && this.ssALLOWORPACKPRODUCTCONV);
        rbProductCategory.getRBButton(2).setEnabled(enableRbProductCategory && this.ssALLOWLINENPRODUCTCONV);
        // In mode 1 category 0 is preselected when BKLBASIS exists and button 0 is enabled,
        // otherwise category 2 when WISBASIS exists and button 2 is enabled. If neither holds, the
        // object's own category stays.
        if (getMode() == 1) {
            if (hasBKLBASIS && rbProductCategory.getRBButton(0).isEnabled()) {
            	rbProductCategory.setSelectedValue(0);
            } else if (hasWISBASIS && rbProductCategory.getRBButton(2).isEnabled()) {
            	rbProductCategory.setSelectedValue(2);
            }
        }        
                
        // -1 stands for no customer in the refresh calls below.
        long customerId = cust != null ? cust.getID() : -1;        
        
        if (cust == null){
            txtCustomer.clearField();
        }else{
            txtCustomer.setText("" + cust.getNumber(), cust.getName());
        }
        
        dfStartDate.setDate(pc.getStartDate());
        if (getMode() == 1 && pc.getStartDate() == null) {
        	dfStartDate.focusLost(null);
        }
        
        // The start date stays editable unless the status is 1 and the category is not 0.
        dfStartDate.setEnabled(pc.getStatus() != 1 || 
        		pc.getProductCategory() == 0);
        
        // Fills the source combo for the customer, customer selection, start date and the category
        // chosen above.
        cmbFromProduct.refreshForCustomerSelection(customerId, customerSelection, pc.getStartDate(), 
        		rbProductCategory.getSelectedValue());
        
        try {
	        if (getMode() == 2 && pc != null){
				if (pc.getSourceProduct() != null){
					String customerField = "";
					// Maps customerSelection 0 to 4 to the column name the product manager filters
					// on. Any other value leaves the name empty.
					switch (customerSelection){
					case 0:
						customerField = "customer_id";
						break;
					case 1:
						customerField = "debtor_id";
						break;
					case 2:
						customerField = "masteraccount_id";
						break;
					case 3:
						customerField = "commoncustomer_id";
						break;
					case 4:
						customerField = "othercustomer_id";
						break;
					default:
						break;
					}

					java.util.ArrayList productSizes = ProxyAppServer.getInstance().getProductMgr().
							getAllSizesForConversion(customerId, customerField, pc.getSourceProduct().getID());
					pc.getSourceProduct().setAllProductSizes(productSizes);
	
					java.util.ArrayList productFinishingMethods = ProxyAppServer.getInstance().getProductMgr().
							getAllFinishingMethodsForConversion(customerId, customerField, pc.getSourceProduct().getID());
					pc.getSourceProduct().setAllProductFinishingMethods(productFinishingMethods);
					
					cmbFromProduct.insertItem(pc.getSourceProduct());
				}
	        }
        } catch(Exception e) {
        	ExceptionHandler.addToLog(this.getClass().getName() + "." + e.getMessage());
        }
        cmbFromProduct.setSelectedItem(pc.getSourceProduct());
        
        // Applies the source product: fills the size and FM grids from it and refreshes the source
        // emblem, wearer and CPL grids.
        actionProductChanged();
        
        srfToProduct.setExcludeConversionOfCustomerID(customerId);
        // The search filter must follow the category before the stored destination product is set.
        refreshToProductBasedOnProductCategory();
        srfToProduct.setPersistentObject(pc.getDestinationProduct());
        
        // False reuses the size type already on the product instead of loading it again from the
        // server.
        actionDestProductSelected(false);
        refreshDestinationEmblemTemplate();
        
        // Editing is allowed only at access level 0 outside mode 3.
        boolean accessOk = getAccessLevel() == 0 && getMode() != 3;
        
        // The destination emblem checkbox is ticked only when the object has a template,
        // customerSelection is 0, the combo has entries and category 0 is selected.
        if (pc.getDestinationEmblemTemplate() != null && customerSelection == 0 
        		&& cmbDestEmplemTemplate.getModel().getSize() > 0 && rbProductCategory.getSelectedValue() == 0){
            cbDestEmplemTemplate.setSelected(true);

            cmbDestEmplemTemplate.refreshExtraObjectAndSelect(pc.getDestinationEmblemTemplate());
            cmbDestEmplemTemplate.setEnabled(accessOk);
        }else{
            cbDestEmplemTemplate.setSelected(false);

            cmbDestEmplemTemplate.clearField();
            cmbDestEmplemTemplate.setEnabled(false);
        }
        
        
        // Once the status is no longer 0, the products and destination emblem can no longer be
        // changed.
        if (pc.getStatus() != 0){
            cmbFromProduct.setEnabled(false);
            srfToProduct.setEnabled(false);
            
            cbDestEmplemTemplate.setEnabled(false);
            cmbDestEmplemTemplate.setEnabled(false);
        }else{
            cmbFromProduct.setEnabled(accessOk);
            srfToProduct.setEnabled(accessOk);
            
            cbDestEmplemTemplate.setEnabled(accessOk && customerSelection == 0 
            		&& cmbDestEmplemTemplate.getModel().getSize() > 0 && rbProductCategory.getSelectedValue() == 0);
            cmbDestEmplemTemplate.setEnabled(accessOk && cbDestEmplemTemplate.isSelected());
        }

        productConversionWearerInventoriesTable.refreshForCustomer(customerId);

        // Grid data is taken from the object unless this is mode 1 with exactly one source combo
        // entry. In that case the grids keep what actionProductChanged loaded.
        if (getMode() != 1 || cmbFromProduct.getModel().getSize() != 1) {
            productConversionSizeTable.getTableModel().setDataArray(pc.getAllProductConversionSizes());
            productConversionWearerInventoriesTable.getTableModel().setDataArray(sortWearerInventories(pc.getAllProductConversionWearerInventories()));
            
            productConversionCPLTable.getTableModel().setDataArray(pc.getAllProductConversionCPLs());
            
            // If we handle an existing Product Conversion with status NEW, but which does not have any 
            // existing PCFM-s, we do not add new PCFM-s automatically
            if (!isExistingProductConversionWithStatusNewButNoPCFM(pc)) {
            	productConversionFMTable.getTableModel().setDataArray(pc.getAllProductConversionFMs());
            }
        }
        // The wearer and CPL grids are editable only outside mode 3, at an access level other than
        // 1, and for status 0.
        boolean cellsEditableInGrids = getMode() != 3 && getAccessLevel() != 1 && pc.getStatus() == 0;
        productConversionWearerInventoriesTable.setCellsEditable(cellsEditableInGrids);
        productConversionWearerInventoriesTable.setEmblemTemplateEditable(customerSelection == 0);
        productConversionCPLTable.setCellsEditable(cellsEditableInGrids);
        
        enableTabsBasedOnProductCategory();
    }
    
    /**
     * Sets which merchandise types and pack type the destination search offers per category. For
     * example, category 1 allows types 1, 2 and 3 with pack filter 3. Any other category leaves
     * the filters unchanged.
     */
    private void refreshToProductBasedOnProductCategory(){
        switch (rbProductCategory.getSelectedValue()) {
			case 0:
				srfToProduct.setAllowedTypesOfMerchandize(2);
		        srfToProduct.setFilterForPackType(-1);
				break;
			case 1:
				srfToProduct.setAllowedTypesOfMerchandize(1, 2, 3);
		        srfToProduct.setFilterForPackType(3);
				break;
			case 2:
				srfToProduct.setAllowedTypesOfMerchandize(1);
		        srfToProduct.setFilterForPackType(5);
				break;
			default:
				break;
		}        
    }
    
    /**
     * Sorts the list in place by old wearer number and returns the same list; null is passed
     * straight through.
     */
    private ArrayList<ProductConvWrInventory> sortWearerInventories(ArrayList<ProductConvWrInventory> data) { 
    	if(data == null) {
    		return null;	
    	}
    	
    	// The comparator field is transient, so it is created on first use, and again after
    	// deserialization.
    	if(myComparator == null) {
    		myComparator = new MyComparator();
    	}
    	
    	Collections.sort(data, myComparator);
    	
    	return data;
    }
    
    
    private transient MyComparator myComparator;
    /**
     * Orders wearer inventory lines by old wearer number only. Lines of the same wearer keep their
     * relative order, since Collections.sort is stable.
     */
    private class MyComparator implements Comparator<ProductConvWrInventory>, Serializable {
        public int compare(ProductConvWrInventory pcwi1, ProductConvWrInventory pcwi2) {
        	return Long.compare(pcwi1.getOldWearerNumber(), pcwi2.getOldWearerNumber());
        }
    }
    
    /**
     * Wearer inventory lines and CPL rows both depend on the start date, so both grids are
     * rebuilt.
     */
    private void startDateChanged() {
    	populateWearerInventories();
		populateCPLGrid();
    }
    /**
     * productSelected must run first so the grids and destination mapping fit the new source. The
     * source emblem refresh gives the wearer grid its allowed templates before
     * populateWearerInventories fills it.
     */
    private void actionProductChanged(){
    	productSelected();
    	refreshSourceEmblemTemplate();
		populateWearerInventories();
		populateCPLGrid();
    }
    

    /**
     * The destination emblem field exists only when initialize created it, so this returns early
     * otherwise. It shows one template, the "multiple" text, or nothing, and also replaces
     * defaultEmblemTemplate.
     */
    private void refreshDestinationEmblemTemplate(){
        if (txtDestinationEmblemTemplate == null){
            return;
        }
        
        Product prod = srfToProduct.getSelectedProduct();
        if (prod != null && cust != null && rbProductCategory.getSelectedValue() == 0){
			List<DTOPlpcEmblemTemplateInfo> emblTempls = getAllEmblemTemplatesFromPlpc(cust.getID(), prod.getID(), customerSelection);
			filterEmblemTemplates(emblTempls);
            // After filtering, the first remaining row becomes the default template. A single row
            // is shown only when its ID is above 0, so a lone ID 0 clears the field.
            if (emblTempls != null && emblTempls.size() != 0){
				DTOPlpcEmblemTemplateInfo et = emblTempls.get(0);
            	defaultEmblemTemplate = new EmblemTemplate(et.getEmblemTemaplateId());
                if (emblTempls.size() == 1){
                    if (emblTempls.get(0).getEmblemTemaplateId() > 0){
	            		txtDestinationEmblemTemplate.setText(et.getEmblemTemplateCode(), et.getEmblemTemplateDescription());
                    }else{
                        txtDestinationEmblemTemplate.clearField();
                    }
                }else{
                    txtDestinationEmblemTemplate.setText(res.getString("txtMultiple"));
                }
            }else{
                txtDestinationEmblemTemplate.clearField();
            }
        }else{
            txtDestinationEmblemTemplate.clearField();
        }
    }
    
    /**
     * Called with true from the search field, which reloads the size type from the server. For a
     * newly chosen destination it reloads the grids' choices, checks the "*" size rule and maps
     * each source row onto the new product.
     */
    private void actionDestProductSelected(boolean loadSizeType){
        Product prod = srfToProduct.getSelectedProduct();
        if (prod != null && prod.getSizeType() != null){
            try{
                // Grid choices and lastSizeCmbData are reloaded only for a destination other than
                // the last one applied.
                if (lastDestProdID != prod.getID()){
                    productConversionSizeTable.refreshForProduct(prod.getID());
                    productConversionFMTable.refreshForProduct(prod.getID());
                    productConversionWearerInventoriesTable.refreshForProduct(prod.getID());
                    
					lastSizeCmbData = null;
					try {
						lastSizeCmbData = ProxyAppServer.getInstance().getProductMgr().getAllSizeDefinitionsForProduct(prod.getID());
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
                }
                
				if (cmbFromProduct.getSelectedItem() != null) {
					boolean sourceHasStar = isSizeStarFound(((Product) cmbFromProduct.getSelectedItem()).getAllProductSizes());
					boolean lastSizeHasStar = isSizeStarFound(lastSizeCmbData);

					// A source with a "*" size needs a destination with one too. If not, the
					// destination is cleared and the method returns before lastDestProdID is
					// updated.
					if (sourceHasStar && !lastSizeHasStar) {
						JOptionPane.showMessageDialog(this, res.getString("msgNoSizeStar"), res.getString("Error"),
								JOptionPane.ERROR_MESSAGE);
						srfToProduct.clearField();
						return;
					}
				}
				               
                SizeType sType = loadSizeType 
                	? (SizeType)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(prod.getSizeType().getID(), SizeType.class)
                	: prod.getSizeType();
                prod.setSizeType(sType);
                
                DescriptionObject dObj = sType.getDescription(ABSSettings.getCurrentLanguage());
                txtSizeType.setText(sType.getCode(), dObj != null ? dObj.getDescription() : "");
                
                // Modify sizes and finishing methods grid //
				Product fromProd = (Product) cmbFromProduct.getSelectedItem();
                // Rows are remapped only when the destination changed and a source exists. A size
                // keeps its own definition when both products share the size type and the size is
                // among the table's allowed values; otherwise it is cleared for the user to
                // choose. "*" always maps to itself.
                if (lastDestProdID != prod.getID() && fromProd != null){
                	// Modify sizes grid //
                	ArrayList posSizeDefValues = productConversionSizeTable.getProductConversions();
                	ArrayList data = productConversionSizeTable.getTableModel().getDataArray();
                	if (data != null){
                		Iterator it = data.iterator();
                		ProductConversionSize pcs;
                        while (it.hasNext()){
                            pcs = (ProductConversionSize)it.next();
                            if(sType.equals(fromProd.getSizeType()) && posSizeDefValues.contains(pcs.getSourceSizeDefinition()))
                            	pcs.setDestinationSizeDefinition(pcs.getSourceSizeDefinition());
                            else
                            	pcs.setDestinationSizeDefinition(null);
                            
                            if ("*".equals(pcs.getSourceSizeDefinition().getCode()))
                            	pcs.setDestinationSizeDefinition(pcs.getSourceSizeDefinition());
                        }
                	}
                	productConversionSizeTable.repaint();
                	
                	// Modify finishing methods grid //
                	ArrayList posFMValues = productConversionFMTable.getProductConversions();
                	ArrayList dataFM = productConversionFMTable.getTableModel().getDataArray();
                	if (dataFM != null){
                		Iterator it = dataFM.iterator();
                		ProductConversionFM pcfm;
                        while (it.hasNext()){
                        	pcfm = (ProductConversionFM)it.next();
                        	if(posFMValues.contains(pcfm.getSourceFM()))
                            	pcfm.setDestinationFM(pcfm.getSourceFM());
                            else
                            	pcfm.setDestinationFM(null);
                        }
                	}
                    productConversionFMTable.repaint();
                }
            	
            }catch (Exception ex){
                // Errors are reported, and lastDestProdID is still updated, so the same product is
                // not reprocessed.
                ExceptionHandler.handle(ex, "");
            }
            lastDestProdID = prod.getID();
        }else{
            txtSizeType.setText("");
            productConversionSizeTable.refreshForProduct(0);
            productConversionFMTable.refreshForProduct(0);
            productConversionWearerInventoriesTable.refreshForProduct(0);
            
            lastDestProdID = -1;
			lastSizeCmbData = null;
        }
    }
    
	/**
	 * Accepts a list of conversion size rows, checking their source code, or of size definitions.
	 * Any other element type is cast to SizeDefinition. Null or empty input gives false.
	 */
	private boolean isSizeStarFound(ArrayList allSizes) {
		if (allSizes == null || allSizes.size() == 0) {
			return false;
		}
		
		Iterator it = allSizes.iterator();
		while (it.hasNext()) {
			Object obj =  it.next(); 
			if (obj instanceof ProductConversionSize) {
				if ("*".equals(((ProductConversionSize) obj).getSourceSizeDefinition().getCode())) {
					return true;
				}
			} else if ("*".equals(((SizeDefinition) obj).getCode())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns null after handling a server failure. Callers treat null like an empty result.
	 */
	private List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpc(long customerId, long productId, int customerSelection){
		List<DTOPlpcEmblemTemplateInfo> data = null;
		try {
			data = ProxyAppServer.getInstance().getProductMgr().getAllEmblemTemplatesFromPlpcForProductConversion(customerId,
					productId,
					customerSelection);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}	
		return data;			
	}
	
	/**
	 * Clears the default template first, so when no template is found it stays null. The wearer
	 * grid receives the list before the list is filtered here.
	 */
	private void refreshSourceEmblemTemplate(){
        defaultEmblemTemplate = null;
        Product prod = (Product)cmbFromProduct.getSelectedItem();
        if (prod != null && cust != null && rbProductCategory.getSelectedValue() == 0){
			List<DTOPlpcEmblemTemplateInfo> emblTempls = getAllEmblemTemplatesFromPlpc(cust.getID(), prod.getID(), customerSelection);		
			productConversionWearerInventoriesTable.setAllowedEmblemTemplates(emblTempls);
			
			filterEmblemTemplates(emblTempls);
			
            if (emblTempls != null && emblTempls.size() != 0){
				DTOPlpcEmblemTemplateInfo et = emblTempls.get(0);
				defaultEmblemTemplate = new EmblemTemplate(et.getEmblemTemaplateId());
                if (emblTempls.size() == 1){
                    if (emblTempls.get(0).getEmblemTemaplateId() > 0){
            		txtSourceEmblemTemplate.setText(et.getEmblemTemplateCode(), et.getEmblemTemplateDescription());
                    } else{
                        txtSourceEmblemTemplate.clearField();
                    }
                }else{
                    txtSourceEmblemTemplate.setText(res.getString("txtMultiple"));
                }
            }else{
                txtSourceEmblemTemplate.clearField();
            }
        }else{
            txtSourceEmblemTemplate.clearField();
        }
	}
	
    /**
     * Filters in place: first it drops rows with an ID below 0, then it keeps only the first row
     * of each ID. For example, IDs 3,-1,3,5,0 become 3,5,0.
     */
    private void filterEmblemTemplates(List<DTOPlpcEmblemTemplateInfo> emblTempls) {
    	if (emblTempls == null) {
    		return;
    	}
    	
    	// exclude rows without a valid emblem template 
    	emblTempls.removeIf(p -> p.getEmblemTemaplateId() < 0);
    	
    	HashSet<Long> distinctElmblems = new HashSet<>();
    	//eliminate duplicates
    	emblTempls.removeIf(e -> !distinctElmblems.add(e.getEmblemTemaplateId()));
	}    
    
    /**
     * Runs only while the wearer tab is enabled, which is category 0, and only when an object, a
     * customer and a start date are present. A source product ID of 0 or below empties the grid.
     */
    private void populateWearerInventories() {
		if ( !tabPanel.isEnabledAt(2)) {
			return;
		}
    	
		ProductConversion pc = (ProductConversion) getObject();
		if (pc == null){
			return;
		}
	
		long productConversionId = pc.getID();
		java.sql.Date startDate = dfStartDate.getSQLDate();
	
		if(cust == null || startDate == null) {
			return;
		}
	
		 long customerId = cust.getID();
	     Product prod = (Product)cmbFromProduct.getSelectedItem();
	     long productId = prod == null ? -1 : prod.getID();
	     
	     if (productId > 0) {
	    	 ArrayList<ProductConvWrInventory> data = null;
		     
	    	 
		     try {
		    	 // A server failure is only logged. data then stays null, and the grid is set to
		    	 // null.
		    	 data = ProxyAppServer.getInstance().getProductMgr().getAllProductConvWrInventories(productConversionId, customerSelection,
		    			 customerId, productId, ABSUtil.fromDateToLong(startDate));
		    } catch (Exception e) {
		        ExceptionHandler.handleWithLogOnly(e, "");
		    }
			 
			// Keep the destination size and emblem template already chosen in the grid
		    ArrayList<ProductConvWrInventory> oldData = productConversionWearerInventoriesTable.getTableModel().getDataArray();	    	
		    
		    // Server rows take the destination size and emblem template already picked in the grid
		    // for the same wearer inventory, but only where the server row has none.
		    if(data != null) {
		    	
		    	ProductConvWrInventory p = null;
		    	ProductConvWrInventory old = null;
            	Iterator<ProductConvWrInventory> it = data.iterator();
                while (it.hasNext()) {
                    p = it.next();
                    old = (ProductConvWrInventory) findObject(oldData, p
                    		.getWearerInventory().getID());
                    if (old != null) {
                    	if (p.getDestinationWiSizeDefinition() == null){
                    		p.setDestinationWiSizeDefinition(old.getDestinationWiSizeDefinition());
                    	}
                    	if (p.getDestinationWiEmblemTemplate() == null){
                    		p.setDestinationWiEmblemTemplate(old.getDestinationWiEmblemTemplate());
                    	}
                    }
                }	 
		    }
		    
		    productConversionWearerInventoriesTable.getTableModel().setDataArray(sortWearerInventories(data));
	     } else {
	    	 // reset
	    	 productConversionWearerInventoriesTable.getTableModel().setDataArray(new ArrayList<>());
	     }
	     
			  
	}
	
	/**
	 * Linear search in which the ID is compared with the wearer inventory ID for wearer lines and
	 * with the distribution point list ID for CPL rows. It stops with null at the first element
	 * that is null or of another type.
	 */
	private Object findObject(ArrayList data, long wearerInventoryId) {
		if (null == data) {
			return null;
		}
		
		boolean found = false;
		Object obj = null;
		Iterator it = data.iterator();
		while (!found && it.hasNext()) {
			obj = it.next();
			if (null != obj && obj instanceof ProductConvWrInventory) {
				if (((ProductConvWrInventory)obj).getWearerInventory() != null && wearerInventoryId == ((ProductConvWrInventory)obj)
						.getWearerInventory().getID()) {
					return obj;
				}
			} else if(null != obj && obj instanceof ProductConversionCPL) {
				if (((ProductConversionCPL)obj).getProductListPerDistributionPoint() != null && wearerInventoryId == ((ProductConversionCPL)obj)
						.getProductListPerDistributionPoint().getID()) {
					return obj;
				}
			} else {
				return null;
			}
		}
		
		return null;
	}

	/**
	 * Refresh the Product Conversion CPL grid for the selected customer, source product and start date.
	 */
	private void populateCPLGrid() {
		if ( !tabPanel.isEnabledAt(3)) {
			return;
		}
    	
		ProductConversion pc = (ProductConversion) getObject();
		if (pc == null){
			return;
		}
	
		long productConversionId = pc.getID();
		java.sql.Date startDate = dfStartDate.getSQLDate();
	
		if(cust == null || startDate == null) {
			return;
		}
	
		long customerId = cust.getID();
	    Product prod = (Product)cmbFromProduct.getSelectedItem();
	    long productId = prod == null ? -1 : prod.getID();
	     
	    if (productId > 0) {
	    	ArrayList<ProductConversionCPL> dataFromDB = null;
		     
	    	try {
		    	dataFromDB = ProxyAppServer.getInstance().getGarmentMgr().loadAllForPCCPLGrid(productConversionId, 
		            customerSelection,	customerId, productId, ABSUtil.fromDateToLong(startDate), pc.getStatus());
		    } catch (Exception e) {
		        ExceptionHandler.handleWithLogOnly(e, "");
		    }
			 
			// Preserve the values the user already changed in the grid
		    ArrayList<ProductConversionCPL> dataFromGrid = productConversionCPLTable.getTableModel().getDataArray();	    	
		    
		    // Unlike the wearer merge, grid values always override the server's. The convert flag,
		    // new rental quantity and remark are copied from the grid row with the same
		    // distribution point list ID.
		    if(dataFromDB != null) {
		    	ProductConversionCPL objFromGrid;
            	for (ProductConversionCPL p : dataFromDB) {
            		objFromGrid = (ProductConversionCPL) findObject(dataFromGrid, 
            				p.getProductListPerDistributionPoint().getID());
                    if (objFromGrid != null) {
                    	p.setConvertProducts(objFromGrid.isConvertProducts());
                    	p.setNewRentalQuantity(objFromGrid.getNewRentalQuantity());
                    	p.setRemark(objFromGrid.getRemark());
                    }
                }	 
		    }
		    
		    productConversionCPLTable.getTableModel().setDataArray(dataFromDB);
	    } else {
	    	// reset table model
	    	productConversionCPLTable.getTableModel().setDataArray(new ArrayList<>());
	    }
	}

	/**
	 * Reloads only when the source ID differs from lastProdID. The source's sizes and finishing
	 * methods become the grid rows.
	 */
	private void productSelected(){
        Product prod = (Product) cmbFromProduct.getSelectedItem();
        if (prod != null){
            if (prod.getID() != lastProdID){
                lastProdID = prod.getID();
                productConversionSizeTable.getTableModel().setDataArray(prod.getAllProductSizes());
                productConversionFMTable.getTableModel().setDataArray(prod.getAllProductFinishingMethods());
                
                Product selectedDestProd = srfToProduct.getSelectedProduct();
                if (selectedDestProd != null){
                	// update size type and sizes for destination product
					boolean sourceHasStar = isSizeStarFound(((Product) cmbFromProduct.getSelectedItem()).getAllProductSizes());
					boolean lastSizeHasStar = isSizeStarFound(lastSizeCmbData);

					if (sourceHasStar && !lastSizeHasStar) {
						JOptionPane.showMessageDialog(this, res.getString("msgNoSizeStar"), res.getString("Error"),
								JOptionPane.ERROR_MESSAGE);
						srfToProduct.clearField();
						return;
					}
					// Resetting the destination cache makes the call below remap the fresh source
					// rows onto the destination already chosen.
					lastDestProdID = -1;
                    actionDestProductSelected(false);
                }
            }
        }else{
            // With no source, both caches are reset and the size and FM grids are emptied.
            lastProdID = -1;
            productConversionSizeTable.getTableModel().setDataArray(new ArrayList<ProductConversionSize>());
            productConversionFMTable.getTableModel().setDataArray(new ArrayList<ProductConversionFM>());
            lastDestProdID = -1;
        }
    }
    
    /**
     * Reads each module flag in its own try, so one failure leaves only that flag false. It then
     * builds the widgets and their listeners. The destination emblem text field is created only
     * when the company short name matches the SMG customer code, ignoring case.
     */
    protected void initialize() {        
        res = ABSResourceBundle.getBundle("CustomerProductConversion_Res");
                
        boolean isSMG = false;
        try {
        	isSMG =  CustomerCode.SMG.getCode().equalsIgnoreCase(
        			ProxyAppServer.getInstance().getCompanyShortName());
        } catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        hasBKLBASIS = false;
        try {
        	hasBKLBASIS = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLBASIS");
        } catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        hasORS = false;
        try {
        	hasORS = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
        } catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e, "");
        }
        hasWISBASIS = false;
        try {
        	hasWISBASIS = ProxyAppServer.getInstance().hasModule(
        			ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WISBASIS");
        } catch (Exception e) {
        	ExceptionHandler.handleWithLogOnly(e, "");
        }

        lblConvert = new obvatia.swing.JABSFaddingLabel();
        lblConvert.setText(res.getString("lblConvert"));

        lblProductCategory = new javax.swing.JLabel();
        lblProductCategory.setText(res.getString("ProductCategory"));
        // Buttons 0, 1 and 2 of this group are the categories referred to throughout by their
        // index.
        rbProductCategory = new ProductConversionTableModel.ProductCategoryRBTnGroup().createABSRBBtnGroup();
        rbProductCategory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionProductCategoryChanged();
            }
        });
        lblProductCategory.setLabelFor(rbProductCategory);

        lblCustomer = new javax.swing.JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new obvatia.swing.JABSRedisplayField();
        txtCustomer.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        lblCustomer.setLabelFor(txtCustomer);

        lblFromProduct = new javax.swing.JLabel();
        lblFromProduct.setText(res.getString("lblFromProduct_Text"));
        cmbFromProduct = obvatia.forms.product.ProductComboBox.createComboBox();
        cmbFromProduct.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbFromProduct.setToolTipText("Start date must be filled in order to show products");
        cmbFromProduct.setABSToolTipText("Start date must be filled in order to show products");        
        cmbFromProduct.setNotNull(true);
        cmbFromProduct.setSelectedIndex(-1);
        cmbFromProduct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionProductChanged();
            }
        });
        lblFromProduct.setLabelFor(cmbFromProduct);

        lblStartDate = new javax.swing.JLabel();
        lblStartDate.setText(res.getString("StartDate_Text"));
        dfStartDate = new obvatia.swing.JABSDateField();
        dfStartDate.setNotNull(true);
        dfStartDate.addDateChangeListener(new JABSDateField.DateChangeListener() {
            public void dateChanged() {
            	startDateChanged();
            }
        });
        lblStartDate.setLabelFor(dfStartDate);

        lblSourceEmblemTemplate = new javax.swing.JLabel();
        lblSourceEmblemTemplate.setText(res.getString("lblSourceEmblemTemplate_Text"));
        txtSourceEmblemTemplate = new obvatia.swing.JABSRedisplayField();
        txtSourceEmblemTemplate.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        lblSourceEmblemTemplate.setLabelFor(txtSourceEmblemTemplate);

        lblConvertTo = new obvatia.swing.JABSFaddingLabel();
        lblConvertTo.setText(res.getString("lblConvertTo"));

        lblToProduct = new javax.swing.JLabel();
        lblToProduct.setText(res.getString("lblFromProduct_Text"));
        srfToProduct = new obvatia.forms.product.JABSProductSearchField();
        srfToProduct.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        lblToProduct.setLabelFor(srfToProduct);
        srfToProduct.setNotNull(true);
        srfToProduct.setFilterForMultiPlantSetting();
        srfToProduct.setType('B');
        srfToProduct.setDisplayOneColumn(false);
        srfToProduct.setFilterForBusinessUnit(false);
        srfToProduct.setFilterForActive(true);
        srfToProduct.getAccessibleContext().setAccessibleName(res.getString("lblFromProduct_Text"));
        // The search field's selection reloads the size type from the server, then refreshes the
        // destination emblem text.
        srfToProduct.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionDestProductSelected(true);
                refreshDestinationEmblemTemplate();
            }
        });

        if (isSMG) {
	        lblDestinationEmblemTemplate = new javax.swing.JLabel();
	        lblDestinationEmblemTemplate.setText(res.getString("lblDestinationEmblemTemplate_Text"));
	        txtDestinationEmblemTemplate = new obvatia.swing.JABSRedisplayField();
	        txtDestinationEmblemTemplate.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
	        lblDestinationEmblemTemplate.setLabelFor(txtDestinationEmblemTemplate);
        }
        
        lblSizeType = new javax.swing.JLabel();
        lblSizeType.setText(res.getString("lblSizeType"));
		txtSizeType = new obvatia.swing.JABSRedisplayField();
        txtSizeType.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        
        cbDestEmplemTemplate = new obvatia.swing.JABSCheckBox();
        cbDestEmplemTemplate.setText(res.getString("cbDestEmplemTemplate_Text"));
        cbDestEmplemTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                actionCbDestEmplemTemplateChanged();
            }
        });
               
        cmbDestEmplemTemplate = EmblemTemplateComboBox.createComboBox();
        cmbDestEmplemTemplate.setPreferredSize(obvatia.swing.ABSGridBagPanel.LONG_FIELD);
        cmbDestEmplemTemplate.getAccessibleContext().setAccessibleName(res.getString("cbDestEmplemTemplate_Text"));
        
        
        productConversionSizeTable = new ProductConversionSizeTable();
        productConversionFMTable = new ProductConversionFMTable();
        productConversionWearerInventoriesTable = new ProductConversionWearerInventoriesTable();
        // The CPL table is the only grid given a reference to this form.
        productConversionCPLTable = new ProductConversionCPLTable(this);
       
    }
    /**
     * Components must exist before layout, so initialize runs first. line counts grid rows, and
     * each post-increment moves on to the next row.
     */
    protected void jbInit() {
    	initialize();
    	
        obvatia.swing.ABSGridBagPanel gridBagPanel = new obvatia.swing.ABSGridBagPanel();
        
        int line = 1;
        gridBagPanel.addFilledComponent(lblConvert, line++, 1, 6, 1, 2);
                
        gridBagPanel.addComponent(lblProductCategory, line, 1);
        int col = 2;
        
        // Only buttons whose module is present are laid out, packed from column 2 onward without
        // gaps.
        if (hasBKLBASIS) {
        	gridBagPanel.addComponent(rbProductCategory.getRBButton(0), line, col++);        		
        }
        if (hasORS) {
        	gridBagPanel.addComponent(rbProductCategory.getRBButton(1), line, col++);        		
        }
        if (hasWISBASIS) {
        	gridBagPanel.addComponent(rbProductCategory.getRBButton(2), line, col++);        		
        }
        // the category's own line, whichever buttons it holds
        line++;

        gridBagPanel.addComponent(lblCustomer, line, 1);
        gridBagPanel.addComponent(txtCustomer, line, 2, 3, 1);
        
        gridBagPanel.addComponent(lblStartDate, line, 5);
        gridBagPanel.addComponent(dfStartDate, line++, 6);
        
        gridBagPanel.addComponent(lblFromProduct, line, 1);
        gridBagPanel.addComponent(cmbFromProduct, line++, 2, 3, 1);
        
        gridBagPanel.addComponent(lblSourceEmblemTemplate, line, 1);
        gridBagPanel.addComponent(txtSourceEmblemTemplate, line++, 2, 3, 1);

        gridBagPanel.addFilledComponent(lblConvertTo, line++, 1, 6, 1, 2);
        
        gridBagPanel.addComponent(lblToProduct, line, 1);
        gridBagPanel.addComponent(srfToProduct, line++, 2, 3, 1);
        
        gridBagPanel.addComponent(lblSizeType, line, 1);
        gridBagPanel.addComponent(txtSizeType, line++, 2, 3, 1);
		
		// The destination emblem row is added only when initialize created the field.
		if (txtDestinationEmblemTemplate != null) {
			gridBagPanel.addComponent(lblDestinationEmblemTemplate, line, 1);
			gridBagPanel.addComponent(txtDestinationEmblemTemplate, line++, 2, 3, 1);
		}

		gridBagPanel.addComponent(cbDestEmplemTemplate, line, 1);
		gridBagPanel.addComponent(cmbDestEmplemTemplate, line++, 2, 3, 1);
		
		this.setLayout(new java.awt.BorderLayout());
		this.add(gridBagPanel, java.awt.BorderLayout.NORTH);
		
        // The tab order fixes indices 2 and 3 used by enableTabsBasedOnProductCategory and the
        // populate methods.
        tabPanel = new javax.swing.JTabbedPane();
        tabPanel.addTab(res.getString("tabSizes"), productConversionSizeTable);
        tabPanel.addTab(res.getString("tabFinishingMethods"), productConversionFMTable);
        tabPanel.addTab(res.getString("tabWearerInventories"), productConversionWearerInventoriesTable);
        tabPanel.addTab(res.getString("tabCPLs"), productConversionCPLTable);

        this.add(tabPanel, BorderLayout.CENTER);
    }
    
    /**
     * The emblem combo is loaded only for a real customer with selection 0. Otherwise it is
     * emptied, and its size of 0 keeps the destination emblem checkbox disabled.
     */
    public void setCustomerSelection(Customer cust, int customerSelection){
        this.cust = cust;
        this.customerSelection = customerSelection;
        
        long customerId = cust == null ? -1 : cust.getID();
        
        if (customerId > 0 && customerSelection == 0){
            cmbDestEmplemTemplate.refresh(customerId);
        }else{
            ((EmblemTemplateComboModel)cmbDestEmplemTemplate.getModel()).removeAllRows();
        }
        
    }
    
    /**
     * Checks run in order, and the first failure shows an error and returns false. Outstanding
     * work orders and a changed start date only inform the user.
     */
    @Override
    protected boolean validateObject() {
        if (!super.validateObject()) {
            return false;
        }
        
        ProductConversion pc = (ProductConversion)getObject();
        
        Product sourceProduct = (Product) cmbFromProduct.getSelectedItem();
        if (sourceProduct.equals(srfToProduct.getSelectedProduct())){
            JOptionPane.showMessageDialog(this, res.getString("msgSameProduct"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        
        ArrayList allProductConversionSizes = productConversionSizeTable.getTableModel().getDataArray();
        boolean hasSizeStar = false;
        boolean sizesChanged = false;
        // Every size row needs a destination. Change detection stops at the first difference, and
        // a source missing from the original map counts as -1, so it always counts as changed.
        if (allProductConversionSizes != null) {
            Iterator it = allProductConversionSizes.iterator();
            while (it.hasNext()) {
                ProductConversionSize pcs = (ProductConversionSize)it.next();
                if (pcs.getDestinationSizeDefinition() == null){
                    JOptionPane.showMessageDialog(this, res.getString("msgAllFilled"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                hasSizeStar = hasSizeStar || "*".equals(pcs.getSourceSizeDefinition().getCode());

                // Check for Size Change
                if (!sizesChanged && originalProductConversionSizes != null) {
                	Long key = pcs.getSourceSizeDefinition().getID();
                	Long value = originalProductConversionSizes.get(key);
                	long oldDestinationSizeId = null == value ? -1 : value.longValue();
                	long newDestinationSizeId = pcs.getDestinationSizeDefinition().getID();
                	sizesChanged = oldDestinationSizeId != newDestinationSizeId;
                }
            }
        }
        
        // Finishing methods follow the same rule. For example, original {4→9} with the grid
        // showing 4→9 is unchanged, while 4→8 counts as changed.
        ArrayList allProductConversionFinishingMethods = productConversionFMTable.getTableModel().getDataArray();
        boolean finishingMethodsChanged = false;
        if (allProductConversionFinishingMethods != null) {
            Iterator it = allProductConversionFinishingMethods.iterator();
            while (it.hasNext()) {
            	ProductConversionFM pcfm = (ProductConversionFM)it.next();
            	if (pcfm.getDestinationFM() == null){
                    JOptionPane.showMessageDialog(this, res.getString("msgAllFMsMustBeFilled"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                
                // Check for Finishing Method Change
                if (!finishingMethodsChanged && originalProductConversionFinishingMethods != null) {
                	Long key = pcfm.getSourceFM().getID();
                	Long value = originalProductConversionFinishingMethods.get(key);
                	long oldDestinationFMId = null == value ? -1 : value.longValue();
                	long newDestinationFMId = pcfm.getDestinationFM().getID();
                	finishingMethodsChanged = oldDestinationFMId != newDestinationFMId;                	
                }
            }
        }
        
        // Changed mappings on a status-1 conversion are checked against the server. For categories
        // other than 0, the conversion exception is resolved by CustomerProductConversionTable and
        // its answer is returned. Category 0 is refused when wearer inventory changes exist.
        if (pc.getStatus() == 1 && (sizesChanged || finishingMethodsChanged)) {
        	String additionalMessage = sizesChanged ? res.getString("msgPhasedInProductsInCirc3") :
        		res.getString("msgPhasedInProductsInCirc4");
	        try {
	        	if (rbProductCategory.getSelectedValue() != 0) {
	        		try {
			        	// check for phased-in products that are not garments
	        			ProxyAppServer.getInstance().getGarmentMgr().checksForPhaseInProductsThatAreNotGarments(pc.getID());
	        		} catch(DeleteProductConversionException dpce) {
	        			return CustomerProductConversionTable.
	        	        		handleDeleteProductConversionException(pc, dpce, this, additionalMessage);
	        		}
		        } else {
		        	boolean hasInCirc = ProxyAppServer.getInstance().getCustomerMgr().
		        			existsWearerInventoryChanesForPhaseInProductsForProductConversion(pc.getID());
		        	if (hasInCirc) {
		                JOptionPane.showMessageDialog(this, res.getString("msgPhasedInProductsInCirc1") + "\n" 
		                		+ res.getString("msgPhasedInProductsInCirc11") + "\n"
		                		+ additionalMessage,
		                		res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		        		return false;
		            }
	        	}
	        } catch (Exception e) {
	        	ExceptionHandler.handle(e);
	            return false;
	        }
        }
               
        // Only a warning; the save continues.
        if (pc.getStatus() != 0 && ABSUtil.compareSQLDates(dfStartDate.getSQLDate(), oldStartDate) != 0){
            JOptionPane.showMessageDialog(this, res.getString("msgProductConvertedStartDate1") + "\n" 
            		+ res.getString("msgProductConvertedStartDate2"),
            		res.getString("msgWarning"), 
            		JOptionPane.WARNING_MESSAGE);
        }
        
        // Check wearer inventories if we execute Garment Product Conversion
        if (rbProductCategory.getSelectedValue() == 0 &&
        		!validateProductConversionWearerInventories(allProductConversionSizes, hasSizeStar, pc)) {
        	return false;
        }
        
        // Check Outstanding Work Orders if we execute Garment Product Conversion
        if (rbProductCategory.getSelectedValue() == 0) {
        	showOutstandingWorkOrders(sourceProduct);
        }
        
        // Check Product Conversion CPLs if we execute OR/PACK or Linen Product Conversion
        if (rbProductCategory.getSelectedValue() != 0 &&
        		!((ProductConversionCPLTableModel)productConversionCPLTable.getTableModel()).existsProductConversionCPLToBeConverted()) {
        	JOptionPane.showMessageDialog(this, res.getString("msgNoProductConversionCPLToBeConverted"),
            		res.getString("Error"), JOptionPane.ERROR_MESSAGE);
        	return false;
        }

        return true;
    }
    
    /**
     * Lists one line per outstanding work order of the source product and shows the message only
     * if at least one exists. A server failure is handled, and nothing is shown then.
     */
    private void showOutstandingWorkOrders(Product sourceProduct) {
		String msg = res.getString("msgOutstanding") + " " + sourceProduct.getCode() + ":\n";
    	boolean anyOutstanding = false;
    	ArrayList workOrders = null;
		try {
	    	workOrders = ProxyAppServer.getInstance().getGarmentMgr().
	    			getOutstandingWorkOrders(cust.getID(), sourceProduct.getID(), -1, customerSelection);
		} catch (Exception e) {
			ExceptionHandler.handle(e, "");
		}
	    if (workOrders != null){
			Iterator woIterator = workOrders.iterator();
			StringBuilder result = new StringBuilder(msg);
			while (woIterator.hasNext()) {
				WorkOrder wo = (WorkOrder) woIterator.next();
				ABSUtil.concatenateStringsToStringBuilder(result, new String[] { 
						res.getString("lblWorkorder"), SPACE, String.valueOf(wo.getWorkOrderNumber()), SPACE, 
						res.getString("lblWearer"), SPACE, String.valueOf(wo.getDeliverFrom()), SPACE, 
						res.getString("lblCustomer"), SPACE, String.valueOf(wo.getCustomer().getNumber()), "\n" });
				anyOutstanding = true;
			}
			msg = result.toString();
		}
		if (anyOutstanding) {
			JOptionPane.showMessageDialog(this, msg, res.getString("msgWarning"), JOptionPane.INFORMATION_MESSAGE);
		}    	
    }
    
    /**
     * Forces the next source and destination selections to reload and remap the grids.
     */
    public void resetCachedVariables(){
        lastDestProdID = -1;
        lastProdID = -1;
    }

    /**
     * Ticking enables the combo when editing is allowed and preselects defaultEmblemTemplate.
     * Unticking clears and disables it.
     */
    private void actionCbDestEmplemTemplateChanged(){
        if (cbDestEmplemTemplate.isSelected()) {
            cmbDestEmplemTemplate.setEnabled(getAccessLevel() == 0 && getMode() != 3);
            cmbDestEmplemTemplate.setSelectedItem(defaultEmblemTemplate);
        }else{
            cmbDestEmplemTemplate.clearField();
            cmbDestEmplemTemplate.setEnabled(false);
        }
    }
    
    /**
     * Rebuilds the source combo, emblem texts and destination filter for the new category. It then
     * re-derives the checkbox state, and unticks it if the checkbox becomes disabled.
     */
    private void actionProductCategoryChanged(){
    	// refresh source products according to customer selection and product category selection
    	cmbFromProduct.refreshForCustomerSelection(cust != null ? cust.getID() : -1, customerSelection, 
    			dfStartDate.getSQLDate(), rbProductCategory.getSelectedValue());
    	refreshSourceEmblemTemplate();
    	refreshToProductBasedOnProductCategory();
    	refreshDestinationEmblemTemplate();

        boolean accessOk = getAccessLevel() == 0 && getMode() != 3;
        
		boolean enableCbDestEmblemTemplate = accessOk && 
				customerSelection == 0 &&
				cmbDestEmplemTemplate.getModel().getSize() > 0 && 
				rbProductCategory.getSelectedValue() == 0;
		cbDestEmplemTemplate.setEnabled(enableCbDestEmblemTemplate);
		if (!enableCbDestEmblemTemplate) {
			cbDestEmplemTemplate.setSelected(false);
		}
		// Keeps the combo consistent with the checkbox state just set.
		actionCbDestEmplemTemplateChanged();
		enableTabsBasedOnProductCategory();
    }
    
    /**
     * The wearer tab is enabled only for category 0 and the CPL tab only for other categories. A
     * disabled current tab is replaced by the sizes tab.
     */
    private void enableTabsBasedOnProductCategory() {
    	tabPanel.setEnabledAt(2, rbProductCategory.getSelectedValue() == 0);
    	tabPanel.setEnabledAt(3, rbProductCategory.getSelectedValue() != 0);
    	if (!tabPanel.isEnabledAt(tabPanel.getSelectedIndex())) {
    		tabPanel.setSelectedIndex(0);
    	}
    }

	/**
	 * Sorts the grid data in place, then checks per line: duplicate lines without a destination
	 * size, missing emblem templates, destination sizes outside the size mappings, and lines of
	 * one wearer that end in the same destination size.
	 */
	private boolean validateProductConversionWearerInventories(ArrayList allProductConversionSizes,
			boolean hasSizeStar, ProductConversion pc) {
		ProductConvWrInventory p = null;
		ProductConvWrInventory p2 = null;
		ArrayList data = productConversionWearerInventoriesTable.getTableModel().getDataArray();
		
		if (data != null){
			// Rows without wearer info go last. The others are ordered by old wearer number, then
			// by old wearer inventory number, then by destination size ID with rows without a
			// destination size last. This puts the lines of one wearer next to each other for the
			// previous-row comparisons below.
			Collections.sort(data, new Comparator<ProductConvWrInventory>() {
				// Lines without wearer info sort last, so every line with wearer info is preceded
				// only by lines that also have it. The previous-line dereferences below rely on
				// this.
				public int compare(ProductConvWrInventory pcwi1, ProductConvWrInventory pcwi2) {
					if (pcwi1.getDtoWearerInfo() == null || pcwi2.getDtoWearerInfo() == null) {
						return Boolean.compare(pcwi1.getDtoWearerInfo() == null, pcwi2.getDtoWearerInfo() == null);
					}
					int compare = pcwi1.getOldWearerNumber().compareTo(pcwi2.getOldWearerNumber());
					compare = compare != 0 ? compare : pcwi1.getOldWearerInventoryNumber().
							compareTo(pcwi2.getOldWearerInventoryNumber());
					if (compare != 0) {
						return compare;
					}
					SizeDefinition s1 = pcwi1.getDestinationWiSizeDefinition();
					SizeDefinition s2 = pcwi2.getDestinationWiSizeDefinition();
					if (s1 == null || s2 == null) {
						return Boolean.compare(s1 == null, s2 == null);
					}
					return Long.compare(s1.getID(), s2.getID());
				}
			});
			
			ArrayList<ProductConvWrInventory> wearersWithSameDestinationSize = new ArrayList<ProductConvWrInventory>();
			ArrayList<Long> wearersMultipleSizes = new ArrayList<Long>();
			ArrayList<Long> wearersMultipleSizesEmbl = new ArrayList<Long>();
			int MAX_WEARERS = 50;
		
			Iterator it = data.iterator();
			HashMap<Long, Integer> noOfSizesDefinedPerEmployment = new HashMap<Long, Integer>(); 
			ProductConvWrInventory previousWearer = null;
			Long key = null;
			while (it.hasNext()){
				if (p != null){
					previousWearer = p;
				}
				p = (ProductConvWrInventory) it.next();
				
				// collect wearers having more than one inventory line of the same employment
				// without a destination size
				if (p.getDtoWearerInfo() != null) {
					// Counts lines without a destination size per wearer info ID. A second such
					// line, or a neighbour with the same wearer number and employment sequence,
					// adds the wearer number once.
					if (p.getDestinationWiSizeDefinition() == null) {
						key =  p.getDtoWearerInfo().getID();
						Integer value = noOfSizesDefinedPerEmployment.get(key);
						
						int noOfSizes = 1;
						if (value != null) {
							noOfSizes = value + 1;
							noOfSizesDefinedPerEmployment.remove(key);
						} 
						if(noOfSizes > 1 || ((previousWearer != null) && p.getDtoWearerInfo().getWearerNumber() == previousWearer.getDtoWearerInfo().getWearerNumber() && p.getDtoWearerInfo().getWearerEmploymentSequenceNumber()==previousWearer.getDtoWearerInfo().getWearerEmploymentSequenceNumber())) {
							Long wnr = p.getDtoWearerInfo().getWearerNumber();
							if (!wearersMultipleSizes.contains(wnr)){
								wearersMultipleSizes.add(wnr);
							}
						}
						noOfSizesDefinedPerEmployment.put(key, noOfSizes);
					} else if (previousWearer != null && p.getDtoWearerInfo().getWearerNumber() == previousWearer.getDtoWearerInfo().getWearerNumber() 
							&& (previousWearer.getDestinationWiSizeDefinition() == null || p.getDestinationWiSizeDefinition() == null) ) {
						
						if (!wearersMultipleSizes.contains(p.getDtoWearerInfo().getWearerNumber())) {
							wearersMultipleSizes.add(p.getDtoWearerInfo().getWearerNumber());
						}
					}
				}
				
				
				// validate Destination Emblem Template
				if (p.getDestinationWiEmblemTemplate() == null){
					// A line lacking a destination emblem template is collected only when the
					// wearer grid would highlight it.
					if (productConversionWearerInventoriesTable.shouldYellow(p)){
						Long wnr = p.getDtoWearerInfo().getWearerNumber();
						if (!wearersMultipleSizesEmbl.contains(wnr)){
							wearersMultipleSizesEmbl.add(wnr);
						}
					}
				}
				
				// check if size matches with the allowed destination sizes
				if (p.getDestinationWiSizeDefinition() != null && !hasSizeStar && pc.getStatus() == 0) {
					boolean found = false;
					Iterator pcsIterator = allProductConversionSizes.iterator();
					ProductConversionSize pcs = null;
					while (!found && pcsIterator.hasNext()) {
						pcs = (ProductConversionSize) pcsIterator.next();
						found = pcs.getDestinationSizeDefinition().getID() == p.getDestinationWiSizeDefinition().getID();
					}
					
					if (!found) {
						String sizeMsg = res.getString("msgMatchingSize1") + " " + 
								p.getDestinationWiSizeDefinition().getCode() + " " + 
								res.getString("msgMatchingSize2");
						JOptionPane.showMessageDialog(this, sizeMsg, res.getString("Error"),
								JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				
				
				// validate multiple source sizes to one destination size for the same wearer
				SizeDefinition destSize1 = p.getDestinationWiSizeDefinition();
				// The effective destination is the line's own size, else the mapping of its
				// current source size. It is compared with every other line of the same wearer
				// that has a different source size.
				if (destSize1 == null) {
					Iterator it3 = allProductConversionSizes.iterator();
					while (it3.hasNext()) {
						ProductConversionSize pcs2 = (ProductConversionSize) it3.next();
						if (pcs2.getSourceSizeDefinition().getID() == p.getWearerInventory().
								getSizeDefinition().getID()) {
							destSize1 = pcs2.getDestinationSizeDefinition();
							break;
						}
					}
				}
				if (destSize1 != null){
				    Iterator it2 = data.iterator();
				    while (it2.hasNext()){
		                p2 = (ProductConvWrInventory) it2.next();
		                if (p2.getDtoWearerInfo().getID() == p.getDtoWearerInfo().getID() && 
		                		p2.getWearerInventory().getSizeDefinition().getID() != p.getWearerInventory().
		                		getSizeDefinition().getID()){
		                    SizeDefinition destSize2 = p2.getDestinationWiSizeDefinition();
		                    if (destSize2 == null){
								Iterator it3 = allProductConversionSizes.iterator();
								while (it3.hasNext()) {
									ProductConversionSize pcs2 = (ProductConversionSize) it3.next();
									if (pcs2.getSourceSizeDefinition().getID() == p2.getWearerInventory().
											getSizeDefinition().getID()) {
										destSize2 = pcs2.getDestinationSizeDefinition();
										break;
									}
								}
		                    }
                            // Both lines go into the list when their effective destinations match.
                            // A line may be added more than once, which the check below tolerates.
                            if (destSize2 != null && destSize2.getID() == destSize1.getID()){
                            	if (!wearersWithSameDestinationSize.contains(p) || 
                            			p.getDestinationWiEmblemTemplate() != null){
                            		wearersWithSameDestinationSize.add(p);
                            	}
                            	if (!(wearersWithSameDestinationSize.contains(p2) && 
                            			p2.getDestinationWiEmblemTemplate()==null)){
                            		wearersWithSameDestinationSize.add(p2);
                                }
                            }	
				    	}
				    }
				 }
			}
			
			// The multiple-sizes error is skipped for status 1. Wearer numbers are joined into
			// lines of at most 120 characters: an entry that would overflow starts a new line.
			if (wearersMultipleSizes.size() > 0 && pc.getStatus() != 1) {
                ArrayList<String> msgLines = new ArrayList<String>();
                String wearersLine = (wearersMultipleSizes.size() > 1 ? 
						res.getString("msgErrorWearers") : res.getString("msgErrorWearer")) + " ";
                String wearerEntry = "";
				int size = wearersMultipleSizes.size();
				int MAX_LINE_LEN = 120;
				for (int i = 0; i < size; i++) {
					wearerEntry = wearersMultipleSizes.get(i) + ((i < size - 1) ? ", " : "");
					if ((wearersLine + wearerEntry).length() > MAX_LINE_LEN) {
						msgLines.add(wearersLine);
						wearersLine = wearerEntry;
					} else {
						wearersLine = wearersLine + wearerEntry;
					}
				}
				String strMsg = wearersMultipleSizes.size() > 1 ? res.getString("msgMultipleSizes22") : res.getString("msgMultipleSizes21");
				if (wearersLine == null || "".equals(wearersLine.trim())) {
					msgLines.add(strMsg);
				} else {
					wearerEntry = wearersLine + " " + strMsg;
					if (wearerEntry.length() > MAX_LINE_LEN) {
						msgLines.add(wearersLine);
						msgLines.add(strMsg);
					} else {
						msgLines.add(wearerEntry);
					}
				}
				msgLines.add(res.getString("msgMultipleSizes3"));
				StringBuffer msgBuffer = new StringBuffer(); 
				for (String line : msgLines) {
					msgBuffer.append(line + "\n");
				}
                JOptionPane.showMessageDialog(this, msgBuffer.toString(), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                wearersMultipleSizes.clear();
				wearersMultipleSizesEmbl.clear();
                return false;
            } else if (wearersMultipleSizesEmbl.size() > 0){
                ArrayList<String> msgLines = new ArrayList<String>();
                String wearersLine = (wearersMultipleSizesEmbl.size() > 1 ? res.getString("msgErrorWearers") : res.getString("msgErrorWearer")) + " ";
                String wearerEntry = "";
				int size = wearersMultipleSizesEmbl.size();
				int MAX_LINE_LEN = 120;
				for (int i = 0; i < size; i++) {
					wearerEntry = wearersMultipleSizesEmbl.get(i) + ((i < size - 1) ? ", " : "");
					if ((wearersLine + wearerEntry).length() > MAX_LINE_LEN) {
						msgLines.add(wearersLine);
						wearersLine = wearerEntry;
					} else {
						wearersLine = wearersLine + wearerEntry;
					}
				}
				String strMsg = wearersMultipleSizesEmbl.size() > 1 ? res.getString("msgEmblemTemplate22") : res.getString("msgEmblemTemplate21");
				if (wearersLine == null || "".equals(wearersLine.trim())) {
					msgLines.add(strMsg);
				} else {
					wearerEntry = wearersLine + " " + strMsg;
					if (wearerEntry.length() > MAX_LINE_LEN) {
						msgLines.add(wearersLine);
						msgLines.add(strMsg);
					} else {
						msgLines.add(wearerEntry);
					}
				}
				msgLines.add(res.getString("msgEmblemTemplate3"));
				StringBuffer msgBuffer = new StringBuffer(); 
				for (String line : msgLines) {
					msgBuffer.append(line + "\n");
				}
                int answer = JOptionPane.showConfirmDialog(this, msgBuffer.toString(),
						res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION) {
                    return false;
                }
                wearersMultipleSizesEmbl.clear();
            }
			// All lines of one wearer that share a destination size must resolve to the same
			// template ID. That is the line's own template, else the ticked default, else -1.
			if (wearersWithSameDestinationSize != null && wearersWithSameDestinationSize.size() > 0){
			
			    EmblemTemplate defaultEmblTemplate = cbDestEmplemTemplate.isSelected() ? (EmblemTemplate)cmbDestEmplemTemplate.getSelectedItem() : null;
                Iterator<ProductConvWrInventory> it3 = wearersWithSameDestinationSize.iterator();
                ProductConvWrInventory firstWearer = null;
                ProductConvWrInventory otherWearer = null;
                long firstEtId = -1;
                long otherEtId = -1;
                while (it3.hasNext()){
                    firstWearer = it3.next();
                    firstEtId = -1;
                    if (firstWearer.getDestinationWiEmblemTemplate() != null){
                        firstEtId = firstWearer.getDestinationWiEmblemTemplate().getID();
                    }else if (defaultEmblTemplate != null){
                        firstEtId = defaultEmblTemplate.getID();
                    }
                    
                    Iterator<ProductConvWrInventory> otherIt = wearersWithSameDestinationSize.iterator();
                    while (otherIt.hasNext()){
                        otherWearer = otherIt.next();
                        if (otherWearer.getDtoWearerInfo().getID() == firstWearer.getDtoWearerInfo().getID()){
                            otherEtId = -1;
                            if (otherWearer.getDestinationWiEmblemTemplate() != null){
                                otherEtId = otherWearer.getDestinationWiEmblemTemplate().getID();
                            }else if (defaultEmblTemplate != null){
                                otherEtId = defaultEmblTemplate.getID();
                            }
                            if (firstEtId != otherEtId){
                                JOptionPane.showMessageDialog(this, 
                                	res.getString("msgMultipleSourceToOneDestination1") + " " + 
                                	firstWearer.getDtoWearerInfo().getWearerNumber() + " " + 
                                	res.getString("msgMultipleSourceToOneDestination2") + "\n" +
                                	res.getString("msgMultipleSourceToOneDestination3"), 
                                    res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                                return false;
                            } 
                        }
                    }                
                }
                wearersWithSameDestinationSize.clear();
			}
			
			noOfSizesDefinedPerEmployment.clear(); 
		}
		return true;
	}
       
    /**
     * Marks the form as changed for a status-0 conversion without FMs or with unsaved CPL rows, so
     * these states count as pending changes.
     */
    public void checkAndEnableSaveAndExit(){
        ProductConversion pc = (ProductConversion)this.getObject();

		if (pc != null && isExistingProductConversionWithStatusNewButNoPCFM(pc)) {
				this.setSomethingChanged(true);
		}
		
       if (pc != null && isExistingProductConversionWithStatusNewAndNewPCCPL(pc)) {
				this.setSomethingChanged(true);
		} 
    }


}
