package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTONumber;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JLabel;

/** Process for returning an item to stock. */
public class JReturnToStock extends JABSPresentationObject 
   implements ABSProcessListener{
  JABSRedisplayField txtModification1;
  JABSRedisplayField txtModification2;
  JABSRedisplayField txtModification3;
  ReasonCodeComboBox cmbReason;
  ABSRBBtnGroup btnAction;
  ABSRBBtnGroup btnReturnToStock;
  JABSCheckBox cbLinearDepreciation;
  JABSButton btnClearModifications;
  int ageInWeeks;
  UniqueItem uniqueitem;
  boolean pantsNU;// indicates changing apparel layout when not in use
  int normLifeTime;
  // holds previous residual value and corresponding uniqueItem.
  DTONumberDouble prevResidualValueDTO; 
  ABSRBBtnGroup btnActionNU;
  JLabel lblSizeNU;
  SizeDefinitionComboBox cmbSizeNU;
  JLabel lblWaistNU;
  JABSComboBox cmbWaistNU;
  JLabel lblLengthNU;
  JABSComboBox cmbLengthNU;
  WearerInventory wearerInventory;
  boolean modifications;
  ProductListPerCustomer plpcU;
  boolean isBNLCustomer;
  int iOutOfCircAction;
  boolean isFixedOutOfCircAction;
	// holds current date
	Date currentDate = new Date(System.currentTimeMillis());  
  private boolean hasCustomerProductConversion;
  private boolean isProductConverted;
  /** DTO to hold objects. */
  private static class DTONumberDouble extends DTONumber {
	  // != getNumber, to hold double as last parameter
	  double numberDouble; 
	  public DTONumberDouble(long ID,long number,double numberDouble){
		super.setID(ID);
		super.setNumber(number);
		this.numberDouble = numberDouble;		
	}
	  @SuppressWarnings("unused")
	private void setNumberDouble(double numberDouble){
		  this.numberDouble = numberDouble;
	  }
	  private double getNumberDouble(){
		  return numberDouble;
	  }
  }
  int prevPriority = -1;
  boolean prioPreserveAction;
  private boolean isBNL;
  private boolean isVEN;
  private int confirmPickNoScan;
  private boolean hasResidualValueHistory;

  /**
   * Enable or disable options.
   */
  private void enableAction()  {
		 // determine whether we scanned a Rag item (consumable is possible)
		 boolean isRag = btnReturnToStock.getSelectedValue() == 2;
		 // Only non-pool items whose product has merchandise type 2 count as garments.
		 boolean isGarment = 
		 	uniqueitem instanceof UniqueItemNonPool &&
		 		uniqueitem.getProduct().getTypeOfMerchandise() == 2;  
		 Flag flgAutomaticDecrease = null;
		Flag flgManualDecrease = null;
		try {
			flgAutomaticDecrease = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(16);	 
			flgManualDecrease = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(7);
        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        } 
		boolean hasAutoFlag = false;
		boolean hasManualFlag = false;
		prioPreserveAction = false;
		 // Scans the item's flags for the automatic-decrease flag (auto flag 16) and the
		 // manual-decrease flag (auto flag 7); either stays unset if its flag could not be loaded.
		 if (flgAutomaticDecrease != null && uniqueitem != null && uniqueitem.getAllUniqueItemFlags().size() > 0) {
			Iterator it = uniqueitem.getAllUniqueItemFlags().iterator();
			while (it.hasNext())  {
				Flag uif = (Flag) it.next();
				if (flgAutomaticDecrease.getID() == uif.getID()){
					hasAutoFlag = true;	
				}
				if (flgManualDecrease != null) {
					if (flgManualDecrease.getID() == uif.getID()){
						hasManualFlag = true;	
					}
				}
			}
		}
		
		// Ragged-item actions below 4 leave the choice to the user; 2 or 5 map to option 2, 3 or 6
		// to option 3, and anything else to option 1 (to stock).
		int plpcAct = plpcU != null ? plpcU.getRaggedItemAction() : 0;
		boolean manualPlpcAct = plpcAct < 4;
		int actionPlpcAct = 1; // to stock
		switch(plpcAct){
			case 2:
			case 5: 
				actionPlpcAct = 2; break; 	
			case 3: 
			case 6: 
				actionPlpcAct = 3; break; 
			default: actionPlpcAct = 1; // to stock
		}
		// Items in status 25 or 70, or in status 10 with pick confirmation without scan: to stock only.
		if ((uniqueitem.getStatus().getCode().equals("25")) || 
			((uniqueitem.getStatus().getCode().equals("10")) && confirmPickNoScan == 1)||
			(uniqueitem.getStatus().getCode().equals("70"))) {
			btnAction.setOptionEnabled(1, true);
			btnAction.setOptionEnabled(2, false);
			btnAction.setOptionEnabled(3, false);
			btnAction.setSelectedValue(1);		
		} else if (isRag && hasCustomerProductConversion && isProductConverted &&
				uniqueitem instanceof UniqueItemNonPool && 
				((UniqueItemNonPool) uniqueitem).getReplacementWorkOrderLine() == null){
			// converted product without replacement work order line
			btnAction.setOptionEnabled(1, plpcAct == 0 ? !isFixedOutOfCircAction : manualPlpcAct); 
			btnAction.setOptionEnabled(2, plpcAct == 0 ? !isFixedOutOfCircAction  : manualPlpcAct); 
			btnAction.setOptionEnabled(3, plpcAct == 0 ? !isFixedOutOfCircAction : manualPlpcAct);  	
			
			// With no customer-specific action, the default out-of-circulation action is
			// preselected, shifted by one because the options are numbered from 1.
			btnAction.setSelectedValue(plpcAct == 0 ? iOutOfCircAction + 1 : actionPlpcAct); 
		} else if (!hasManualFlag && isGarment){  // no manual decrease flag, garment related item only
			// An automatic-decrease flag forces option 2 and locks all options.
			if (hasAutoFlag){// Decrease when not used. 
				btnAction.setOptionEnabled(1, false);
				btnAction.setOptionEnabled(2, false);
				btnAction.setOptionEnabled(3, false);
				btnAction.setSelectedValue(2);
			} else if (isGarment) {  
				if (((UniqueItemNonPool) uniqueitem).getReplacementWorkOrderLine() != null){
					btnAction.setOptionEnabled(1, false);
					btnAction.setOptionEnabled(2, false);
					btnAction.setOptionEnabled(3, false);
					btnAction.setSelectedValue(1);
				}  else if (!isRag || plpcAct == 0) {  
					// Not a rag, or a rag without customer-specific action
					btnAction.setOptionEnabled(1, prevPriority != -1 ? !isFixedOutOfCircAction : false);
					btnAction.setOptionEnabled(2, prevPriority != -1 ? !isFixedOutOfCircAction : false);
					btnAction.setOptionEnabled(3, prevPriority != -1 ? !isFixedOutOfCircAction : false);
				
					// Marks that the user's previous choice should be carried over to the next
					// item.
					prioPreserveAction = true;
					// An item with a substitute product or size may only go to stock, and the
					// remembered choice is dropped.
					if(uniqueitem.getSubstituteProduct() == null && uniqueitem.getSubstituteSizeDefinition() == null){
						btnAction.setSelectedValue(prevPriority != -1 ? prevPriority : iOutOfCircAction + 1);
					}else{
						btnAction.setOptionEnabled(1, false);
						btnAction.setOptionEnabled(2, false);
						btnAction.setOptionEnabled(3, false);
						btnAction.setSelectedValue(1);	
						prevPriority = -1;
					}
				} else if (isRag ){
					btnAction.setOptionEnabled(1, manualPlpcAct); 
					btnAction.setOptionEnabled(2, manualPlpcAct); 
					btnAction.setOptionEnabled(3, manualPlpcAct);  	
					btnAction.setSelectedValue(actionPlpcAct);
				}	
			}		
		} else {
			btnAction.setOptionEnabled(1, false);
			btnAction.setOptionEnabled(2, false);
			btnAction.setOptionEnabled(3, false);
			btnAction.setSelectedValue(1);			
		}
		 
		// BNL: option 3 is not available when the item may not be replaced in the active PLPC
		if (isBNL && !(uniqueitem.isAllowToReplaceInActivePLPC())){
			btnAction.setOptionEnabled(3, false);
			if (btnAction.getSelectedValue() == 3){
				btnAction.setSelectedValue(1);
			}
		} 
 }
   
  /**
   * Enable or disable options.
   */
  private void enableActionNU()  {
		btnActionNU.setEnabled(!isFixedOutOfCircAction);
		btnActionNU.setSelectedValue(iOutOfCircAction + 1);
		// Reselects the value just set, leaving the selection unchanged.
		btnActionNU.setSelectedValue(btnActionNU.getSelectedValue() == 1 ? 1 : btnActionNU.getSelectedValue());
  }
  
  /** 
   * Set depending on the selected size the appropriate fields
   * in the third tab (in use) either enabled or disabled.
   */
  private void actionSizeNUSelected(SizeDefinition size) {
	  // refresh list so that only sizes for product of current item included
	  cmbSizeNU.refresh(wearerInventory.getProduct().getID(), false);
	  // reload size from db
	  try {
		  // When reloading fails, the size that was passed in is used as it stands.
		  size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(size.getID(),SizeDefinition.class);
      } catch (Exception e) {
		ExceptionHandler.handle(e);
      } 
	  // A size without width and length shows the single size box; otherwise the waist and length
	  // boxes are shown, and pantsNU records which layout is active.
	  if (size.getWidth() == null && size.getLength() == null){
		lblWaistNU.setVisible(false);
		cmbWaistNU.setVisible(false);
		lblLengthNU.setVisible(false);
		cmbLengthNU.setVisible(false);
		lblSizeNU.setVisible(true);
		cmbSizeNU.setVisible(true);
		cmbSizeNU.setSelectedItem(size);
		pantsNU = false;
	  }else{
		lblSizeNU.setVisible(false);
		cmbSizeNU.setVisible(false);
		lblWaistNU.setVisible(true);
		cmbWaistNU.setVisible(true);
		lblLengthNU.setVisible(true);
		cmbLengthNU.setVisible(true);
		((WaistLengthComboModel)cmbWaistNU.getModel()).setDataArray(((ABSPOTableModel)cmbSizeNU.getModel()).getDataArray());
		cmbWaistNU.setEnabled(true);
		cmbWaistNU.setSelectedItem(size.getWidth());
		cmbLengthNU.setEnabled(true);
		// Lengths are limited to those of the selected waist; without a waist the length list is
		// emptied.
		if (cmbWaistNU.getSelectedItem() != null) {
			((WaistLengthComboModel)cmbLengthNU.getModel()).refresh
			(((SizeDefinition)cmbWaistNU.getSelectedItem()).getWidth(),
			((ABSPOTableModel)cmbSizeNU.getModel()).getDataArray());
		} else {
			((WaistLengthComboModel)cmbLengthNU.getModel()).setDataArray(null);
		}
		cmbLengthNU.setSelectedItem(size);
		pantsNU = true;
	}  
  }

  /**
   * Shows up to three modifications in the slots given by their sequence number. Only the first
   * three list entries are read, and a later entry with the same sequence number overwrites an
   * earlier one.
   */
  private void putModifications(){
    UniqueItemModification um1 = null;
	UniqueItemModification um2 = null;
	UniqueItemModification um3 = null;
      
    // All slots are cleared first so that nothing from a previously scanned item stays visible.
    txtModification1.setText("");
    txtModification1.setEnabled(false);
    txtModification2.setText("");
    txtModification2.setEnabled(false);
    txtModification3.setText("");
    txtModification3.setEnabled(false);
    modifications = false;
    btnClearModifications.setEnabled(false);
    if (uniqueitem != null &&
      uniqueitem.getAllUniqueItemModifications() != null &&
      uniqueitem.getAllUniqueItemModifications().size() > 0){
        
      UniqueItemModification temp = (UniqueItemModification)uniqueitem.getAllUniqueItemModifications().get(0);
      if (temp != null){
        if (temp.getSequenceNumber() == 1){
          um1 = temp;
        }
        if (temp.getSequenceNumber() == 2){
          um2 = temp;
        }
        if (temp.getSequenceNumber() == 3){
          um3 = temp;
        }
      }
      if (uniqueitem.getAllUniqueItemModifications().size() > 1){
        temp = (UniqueItemModification)uniqueitem.getAllUniqueItemModifications().get(1);
        if (temp != null){
          if (temp.getSequenceNumber() == 1){
            um1 = temp;
          }
          if (temp.getSequenceNumber() == 2){
            um2 = temp;
          }
          if (temp.getSequenceNumber() == 3){
            um3 = temp;
          }
        }
      }
      if (uniqueitem.getAllUniqueItemModifications().size() > 2){
        temp = (UniqueItemModification)uniqueitem.getAllUniqueItemModifications().get(2);
        if (temp != null){
          if (temp.getSequenceNumber() == 1){
            um1 = temp;
          }
          if (temp.getSequenceNumber() == 2){
            um2 = temp;
          }
          if (temp.getSequenceNumber() == 3){
            um3 = temp;
          }
        }
      }
      if (um1 != null){
        if (um1.getDescription(ABSSettings.getCurrentLanguage()) != null){
          txtModification1.setText(um1.getCode(), um1.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
          txtModification1.setText(um1.getCode());
        }
        // Green marks a modification that can be stocked with the standard size, red one that
        // cannot.
        if (um1.isStockWithStandardSize()) {
            txtModification1.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
          } else {
            txtModification1.setBackground(ABSStyleProperties.NEW_RED_COLOR);          
          }
      }
      if (um2 != null){
        if (um2.getDescription(ABSSettings.getCurrentLanguage()) != null){
          txtModification2.setText(um2.getCode(), um2.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
          txtModification2.setText(um2.getCode());
        }
        if (um2.isStockWithStandardSize()) {
            txtModification2.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
          } else {
            txtModification2.setBackground(ABSStyleProperties.NEW_RED_COLOR);          
          }
      }
      if (um3 != null){
        if (um3.getDescription(ABSSettings.getCurrentLanguage()) != null){
          txtModification3.setText(um3.getCode(), um3.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
          txtModification3.setText(um3.getCode());
        }
        if (um3.isStockWithStandardSize()) {
            txtModification3.setBackground(ABSStyleProperties.NEW_GREEN_COLOR);
          } else {
            txtModification3.setBackground(ABSStyleProperties.NEW_RED_COLOR);          
          }
      }
      // Clearing is offered, and modifications set, whenever the list is non-empty, even when no
      // entry has sequence number 1 to 3.
      btnClearModifications.setEnabled(true);
      modifications = true;
    }
  }
 
  protected void mapScreenToObject(PersistentObject po) {
  }
  @Override
  public PersistentObject load(long ID) throws Exception {
    PersistentObject uniqueItem = null;
      uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(ID);
    return uniqueItem;
  }
  @Override
  public void store() {
  }
  @Override
  public void create() {
  }
  public void remove() {
  }

  /** Determines the residual value depending on the unique item. */
  private double determineResidualValue(UniqueItem ui) {
    normLifeTime = 0;
    int age = 0;
    // A cached result is reused only when it belongs to the same unique item; every exit below
    // refreshes this cache, so a later call for a different item recomputes.
    if (prevResidualValueDTO != null &&
        prevResidualValueDTO.getID() == ui.getID()){
        return  prevResidualValueDTO.getNumberDouble();
    }
    try {      
      ProductListPerCustomer plpc = null;
      long customerId = -1;
 	  // Without a current customer, only a pool item with no related customer is valued: it falls
 	  // back to its last customer, or to 100 when it never had one. Any other item without a
 	  // customer is worth 0.
 	  if (ui.getCustomer() == null){
 		  if (uniqueitem.getPoolItem() == 1 && 
 				  uniqueitem.getRelatedCustomer() == null){
 			 if (ui.getLastCustomer() == null){
 				 prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,100);
 				return 100;
 			}
 			 customerId = ui.getLastCustomer().getID();
 		  }else{
 			prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
            return 0; 
 		  }
 	  }
 	 if (isVEN && cbLinearDepreciation.isSelected()) { 
 		// linear depreciation
 		  ArrayList resValue = null;
 		  try {
 			  resValue = ProxyAppServer.getInstance().getScanMgr().getResidualValueWithLinearDepreciation(uniqueitem, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
 		  } catch (Exception e) {
 			  ExceptionHandler.handle(e);			
 	  }
 		  // The value is read from index 1 of the result list.
 		  if (resValue!=null && resValue.size() >= 1){
 			  prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,(Long)resValue.get(1));
 			  return (Long)resValue.get(1);
 		  } else {
 			prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
            return 0;
 		  }
 	  } else { 
		  // determine product, size and finishing method
		  Product prod = ui.getProduct();
		  SizeDefinition size = ui.getSizeDefinition();
		  FinishingMethod finMethod = ui.getFinishingMethod();
		  // When the item is linked to a wearer inventory, the price list is looked up with the
		  // wearer inventory's product, size and finishing method instead of the item's own.
		  if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null){
			  WearerInventory wearerInv = ((UniqueItemNonPool) ui).getWearerInventory();
			  prod = wearerInv.getProduct();
			  size = wearerInv.getSizeDefinition();
			  finMethod = wearerInv.getFinishingMethod();
		  }
		  if (customerId == -1){
			  customerId = ui.getCustomer().getID();
		  }
		  // A missing finishing method is passed as -1 to the lookup.
		  plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerForResValue(customerId, prod.getID(), size.getID(), finMethod == null ? -1 : finMethod.getID(), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

		  // The price list found here is kept in plpcU; enableAction and determineReplacementPrice
		  // read it, so this method must run before them for the current item.
		  plpcU = plpc;
		 
		 if (plpc == null) {
			prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
		    return 0;
		 } else {

		  ResidualValueScheme rvs = null;
		  // BNL customers may have a scheme per reason code
		  if (isBNLCustomer && cmbReason.getSelectedItem() != null){		  
			 rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpc.getID(), ((ReasonCode)cmbReason.getSelectedItem()).getID());   
		  } 
		  if (rvs == null){
			  rvs = plpc.getResidualValueScheme();
		  }
			 // The scheme is reloaded by ID before its calculation basis and definitions are read.
			 rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(),ResidualValueScheme.class);
		// determine the age of unique item
		  
			  int calculationBasis = 0;	
			 /*
			  * 1	Chronological basis	Age of the article in weeks.
				2	Wash cycle basis	Basis of finished wash cycles.
				3	Actual weeks in use	Residual value calculated from the weeks in use.
			  */
			 calculationBasis =	rvs.getCalculationBasis();
		  // Basis 1 uses ageInWeeks and basis 2 the total washes. Basis 3 returns directly with
		  // the server-calculated value, using the replacement price of price type 3 from the
		  // price list, or 0 when none is found.
		  if (calculationBasis == 1)		  
			  age = ageInWeeks;
		  else if (calculationBasis == 2)
			  age = ui.getWashesTotal();
		  else if (calculationBasis == 3){
			  double repl = 0;
              try {
                GenericPrice price = ProxyAppServer.getInstance().getContractMgr().findPrice(3,
                plpc,ABSUtil.fromDateToLong(currentDate));
                  if (price != null){
                  repl = price.getPrice();
                }
              } catch (Exception e) {
                ExceptionHandler.handle(e);
              }
		    ArrayList result = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse
                    (rvs, ui, repl, null,true);
		    // The residual value is taken from index 1 of the server result.
		    double resValue = (Double)result.get(1);
		    prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
		    return resValue;
		  }

		  double resValue = 100.0;
		  // Age 0 means the item is new and gets the full value of 100 without consulting the
		  // scheme.
		  if (age != 0) { // age != 0
		        // Find applicable residual value definition:
		      ResValSchemeDefinition def = rvs.getProperDefinition(age); 
		      if (def != null) {
		        // The norm lifetime is the width of the matching age range, e.g. a definition
		        // covering weeks 52 to 156 gives 104.
		        normLifeTime =  def.getRangeEnd() - def.getRangeStart();
				resValue = def.getCalculatedValue(age);
				prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
				return def.getCalculatedValue(age);
		      } else {
		    	  // An age outside every definition of the scheme yields a residual value of 0.
		    	  resValue = 0;
		    	  prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
			      return 0;
		      }
		    } else {
		      prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
		      return 100;
		    }
		  }
    }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
	// Reached only after an exception; the failure is cached as 0 for this item.
	prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
	return 0;
  }

  /** Determines the replacement price depending on the unique item. */
  private double determineReplacementPrice() {
    double replacementPrice = 0.0;
    ResidualValueScheme rvs = null;
	     // Determine the residual-value scheme of the product list per customer.
    try {
		// BNL customers may have a scheme per reason code
		  if (isBNLCustomer && cmbReason.getSelectedItem() != null){		  
			 rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpcU.getID(), ((ReasonCode)cmbReason.getSelectedItem()).getID());   
		  } 
		  if (rvs == null){
			  rvs = plpcU.getResidualValueScheme();
		  }
		  rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(),ResidualValueScheme.class);
  	
		      // Price type 1 uses price type 3 from the customer's price list, 2 the price at
		      // first use, and 3 the price at last use; every other type, or missing item info,
		      // leaves the price at 0.
		      if (rvs.getReplacementPriceType() == 1) {
		        // Find the replacement price on the
		        //  per customer price list
		        GenericPrice price = null;
		        try {
					price = ProxyAppServer.getInstance().getContractMgr().findPrice(3,
					  plpcU,ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
		        } catch (Exception e) {  
		        	//not found
		        	ExceptionHandler.handle(e);
		        }
		        if (price != null) { // found
		          replacementPrice = price.getPrice();
		        }
		      } // 2.REPLACEMENT PRICE = Price at first use
		      else if (rvs.getReplacementPriceType() == 2) {
		        UniqueItemFixedInfo uif = uniqueitem.getUniqueItemFixedInfo();
		        if(uif != null){
		          replacementPrice = uif.getHistReplacementPriceFirstUse();
		        }
		      } // 3.REPLACEMENT PRICE = Price at last use
		      else if (rvs.getReplacementPriceType() == 3) {
		        UniqueItemFixedInfo uif = uniqueitem.getUniqueItemFixedInfo();
		        if(uif != null){
		          replacementPrice = uif.getHistReplacementPriceLastUse();
		        }
              }
		      // With residual-value history and the weeks-in-use basis, the server's recalculated
		      // replacement price at index 0 replaces the value found above.
		      if (hasResidualValueHistory && rvs.getCalculationBasis() == 3){
		          ArrayList result = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse
				          (rvs, uniqueitem, replacementPrice, null,true);
				    replacementPrice = (Double) result.get(0);
		      }
	    } catch (Exception e) {
			ExceptionHandler.handle(e);
		}
      // Returns 0 when the price could not be determined.
      return replacementPrice;
  }

}
