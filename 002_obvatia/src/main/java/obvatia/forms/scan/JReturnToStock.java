/*
 * Swing panel that returns garments to stock or records them as rags. It has one tab for a single
 * scanned unique item and one for a wearer's non-unique items picked in a table. jbInit loads
 * module and setting flags and builds both tabs. setCurrentObject, or the table listener, fills
 * the fields and derives a residual value percentage and a replacement price from the customer's
 * product list and its residual value scheme. propertyChange enables each OK button only once its
 * required fields are filled. On OK the panel validates and calls the scan manager to return or
 * rag; for action 3 it opens GenerateWorkOrderForm, and startReplace runs ReplaceThread, which
 * creates work orders and then does the return or rag.
 */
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.WorkOrdersStatusControlTable;
import obvatia.scan.JIDCodeField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.util.SelectionCriteria;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.product.ProductComboBox;
import java.awt.Cursor;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import obvatia.bl.customer.CustomerCode;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import obvatia.bl.scan.UniqueORPack;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import obvatia.bl.customer.Currency;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.ScanException;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.util.JModalGenerationProgress;
import java.awt.Frame;
import java.rmi.RemoteException;
import obvatia.bl.garment.StockroomOOSActions;
import javax.swing.UIManager;

/** Process for returning an item to stock. */
public class JReturnToStock extends JABSPresentationObject 
   implements ABSProcessListener{
  /**
   * Three read-only slots for the unique item's modifications. putModifications puts each
   * modification into the slot of its sequence number (1 to 3). The clearField override below also
   * disables a slot, so a cleared slot always looks inactive.
   */
  JABSRedisplayField txtModification1;
  JABSRedisplayField txtModification2;
  JABSRedisplayField txtModification3;
  /**
   * Reason for the unique return. A new choice clears the residual value cache and recomputes
   * value, calculated value and replacement price (listener in initializeUnique). propertyChange
   * keeps OK disabled while the reason is empty, for return and rag alike.
   */
  ReasonCodeComboBox cmbReason;
  /**
   * Action group built from ActionModel, with values 1, 2 and 3 (resource keys lblNo_action,
   * lblDecrease_max, lblGenerate_wo). Value 3 sends the OK button through actionReplace instead of
   * a direct return or rag. enableAction decides which values are editable and which is
   * preselected.
   */
  ABSRBBtnGroup btnAction;
  /**
   * Choice between return to stock (1) and record as rag (2), built from ActionReturnToStockModel.
   * Whenever it changes, ActionChangeListener reconfigures the grade, size, rag reason, location
   * and linear depreciation controls.
   */
  ABSRBBtnGroup btnReturnToStock;
  /**
   * Laid out only when isVEN is set. While it is ticked, determineResidualValue asks the server
   * for a linear depreciation value instead of using the product list's residual value scheme, and
   * the residual value field is locked.
   */
  JABSCheckBox cbLinearDepreciation;
  /**
   * Opens ClearModificationsForm. It is enabled while the item has modifications, or always when
   * iEditModifications is 1, except for items in status 25 or in status 10 with CONFIRMPICKNOSCAN
   * 1. Choosing rag disables it.
   */
  JABSButton btnClearModifications;
  /**
   * Age of the current unique item in whole weeks since its first issue, set by setCurrentObject;
   * it is 0 without fixed info or without a first issue date. It is the age used when the scheme's
   * calculation basis is 1, and it selects the theoretical grade.
   */
  int ageInWeeks;
  /**
   * The unique item on screen, or null. enableAction, displayReplacementPrice,
   * calculateAvailableStock and the listeners read it without a null check, so they must only run
   * while an item is shown.
   */
  UniqueItem uniqueitem;
  /**
   * True when the not-unique tab shows waist and length combos instead of one size combo.
   * actionSizeNUSelected sets it from whether the size has a width or length; location, stock and
   * OK checks then read the size from cmbLengthNU.
   */
  boolean pantsNU;// indicates changing apparel layout when not in use
  /**
   * Width of the residual value definition range that matched (range end minus start), sent to the
   * server with the return or rag. It is reset to 0 at every computation; for example a 0 to 52
   * week range gives 52.
   */
  int normLifeTime;
  // holds previous residual value and corresponding uniqueItem.
  DTONumberDouble prevResidualValueDTO; 
  /**
   * Action group of the not-unique tab, with the same three values as btnAction. enableActionNU
   * presets it, and actionReturnToStockOrRagReasonNU sends value 3 to actionReplace. It has no
   * listener, so it never touches prevPriority.
   */
  ABSRBBtnGroup btnActionNU;
  JLabel lblSizeNU;
  /**
   * Size choice for not-unique items whose size has neither width nor length. actionSizeNUSelected
   * and actionSelectNonUnique refill it with the sizes of the inventory's product.
   */
  SizeDefinitionComboBox cmbSizeNU;
  JLabel lblWaistNU;
  /**
   * Waist and length choices, used instead of cmbSizeNU when pantsNU is true. The waist model
   * keeps one size per width; the length model keeps only the sizes of the selected width.
   */
  JABSComboBox cmbWaistNU;
  JLabel lblLengthNU;
  JABSComboBox cmbLengthNU;
  /**
   * Wearer inventory line for the selected product and size on the not-unique tab, found by
   * actionWearerInventorySelected. It is null until a product and size match one of the
   * employment's inventories. Most not-unique methods read it without a null check.
   */
  WearerInventory wearerInventory;
  /**
   * True when putModifications found at least one modification on the unique item. It gates the
   * clear modifications button and is passed as addModif to the available-stock query.
   */
  boolean modifications;
  /**
   * Product list per customer, set on the scheme path of determineResidualValue.
   * determineReplacementPrice, actionReturnToStock and actionRag use it. The early returns of
   * determineResidualValue (cache hit, no customer, linear depreciation) leave the previous value
   * in place.
   */
  ProductListPerCustomer plpcU;
  /**
   * True when the company short name equals the CustomerCode.BNL code, ignoring case. A residual
   * value scheme tied to the chosen reason code is then tried before the product list's own
   * scheme, on both tabs.
   */
  boolean isBNLCustomer;
  /**
   * Value of the OUTOFCIRCACTION setting. Adding 1 turns it into a btnAction value, so setting 0
   * preselects action 1 and setting 2 preselects action 3.
   */
  int iOutOfCircAction;
  /**
   * True when OUTOFCIRCACTION is not used as default, that is, when it is set explicitly. The
   * branches of enableAction and enableActionNU that honour the setting then disable the action
   * buttons, so the user cannot change the preset action.
   */
  boolean isFixedOutOfCircAction;
	// holds current date
	Date currentDate = new Date(System.currentTimeMillis());  
  /**
   * True when the PHASEINOUTPLPC module is licensed. It enables the converted-product branch of
   * enableAction, the conversion check in validateUI, and the conversion lookup in checkPLPC.
   */
  private boolean hasCustomerProductConversion;
  /**
   * Set by checkPLPC when a product conversion exists for the item's product list. checkPLPC
   * updates it only when it finds a list and the module is on; otherwise it keeps its earlier
   * value.
   */
  private boolean isProductConverted;
  /** DTO to hold objects. */
  private static class DTONumberDouble extends DTONumber {
	  // != getNumber, to hold double as last parameter
	  double numberDouble; 
	  /**
	   * Cache entry keyed by the ID of the item the value was computed for. determineResidualValue
	   * always passes -1 as number and the percentage as numberDouble, so only the ID and the
	   * double are read back.
	   */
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
  /**
   * Action the user chose on the last item while prioPreserveAction was true, or -1. enableAction
   * reapplies it to the next garment, so a run of scans keeps the same action until an item forces
   * another.
   */
  int prevPriority = -1;
  /**
   * Set by enableAction only in the branch where the user may choose the action freely.
   * ActionChangeListener then copies each btnAction change into prevPriority; in every other case
   * it stores -1.
   */
  boolean prioPreserveAction;
  /**
   * True when the company short name equals BNL exactly, case-sensitive unlike isBNLCustomer. It
   * removes action 3 for items that may not be replaced in the active product list.
   */
  private boolean isBNL;
  /**
   * True when the company short name equals VEN. It lays out the linear depreciation check box and
   * enables its handling when rag is chosen.
   */
  private boolean isVEN;
  /**
   * Value of CONFIRMPICKNOSCAN, 0 when it cannot be read. With value 1, an item in status 10 is
   * treated like status 25: action locked to 1, grade and size locked, and its own fixed location
   * shown.
   */
  private int confirmPickNoScan;
  /**
   * True with the RESIDUALVALUEHISTORY module. Replacement prices then come from
   * determineReplacementPrice, and a price is shown for return to stock as well as for rag.
   */
  private boolean hasResidualValueHistory;
  // module INTERNALCALC
  private boolean hasINTERNALCALC;
  // system setting SCANBYROUTE: the route of the garment is shown
  private boolean bRedisplayRoute;
  // system setting ITEMVALUE: 1 every user sees the replacement price, 2 only administrators
  private int iItemValue;
  /**
   * True when the current user profile is sysadmin. With ITEMVALUE 2, only such users get the
   * replacement price fields laid out.
   */
  private boolean bcurrentUserAdmin;

  /**
   * Enable or disable options.
   */
  private void enableAction()  {
		 // determine whether we scanned a Rag item (consumable is possible)
		 boolean isRag = btnReturnToStock.getSelectedValue() == 2;
		 // A garment here is a non-pool item whose product has type of merchandise 2. The casts to
		 // UniqueItemNonPool in the garment branches below rely on this instanceof test.
		 boolean isGarment = 
		 	uniqueitem instanceof UniqueItemNonPool &&
		 		uniqueitem.getProduct().getTypeOfMerchandise() == 2;  
		 // Flags 16 and 7 are loaded as the automatic and manual decrease flags. If loading fails,
		 // both stay null and the flag scan below is skipped, so neither counts as set on the
		 // item.
		 Flag flgAutomaticDecrease = null;
		Flag flgManualDecrease = null;
		try {
			flgAutomaticDecrease = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(16);	 
			flgManualDecrease = ProxyAppServer.getInstance().getScanMgr().getAutoFlag(7);
        } catch (Exception e) {
        	ExceptionHandler.handle(e);
        } 
		// prioPreserveAction is cleared first, so only the free-choice branch below can turn it
		// back on for this item.
		boolean hasAutoFlag = false;
		boolean hasManualFlag = false;
		prioPreserveAction = false;
		 // Each flag of the item is compared by ID with both loaded flags. The manual flag is only
		 // looked for when the automatic one loaded, because the whole scan sits under that test.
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
		
		// The product list's ragged item action: 0 without a list, 1 to 3 keep the buttons
		// editable (manualPlpcAct), 4 and above fix them. The switch maps 2 and 5 to action 2, 3
		// and 6 to action 3, and anything else to 1. For example, 6 selects action 3 with the
		// buttons disabled.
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
			// The branches are tried in order and the first match decides. This one locks the
			// action to 1.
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
			
			// Without a product list action the setting decides (iOutOfCircAction + 1, editable
			// unless fixed). With one, the mapped actionPlpcAct is selected, and it is editable
			// only for list values below 4.
			btnAction.setSelectedValue(plpcAct == 0 ? iOutOfCircAction + 1 : actionPlpcAct); 
		} else if (!hasManualFlag && isGarment){  // no manual decrease flag, garment related item only
			// Automatic decrease flag without manual flag: action 2 is forced and cannot be
			// changed.
			if (hasAutoFlag){// Decrease when not used. 
				btnAction.setOptionEnabled(1, false);
				btnAction.setOptionEnabled(2, false);
				btnAction.setOptionEnabled(3, false);
				btnAction.setSelectedValue(2);
			} else if (isGarment) {  
				// An item that already has a replacement work order line is locked to action 1.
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
				
					// From here on, ActionChangeListener records the user's choice in prevPriority
					// for the next item.
					prioPreserveAction = true;
					// Without a substitute product or size, the carried action wins over the
					// setting's. An item with a substitute is locked to action 1, and the carried
					// action is dropped, so the next item starts from the setting again.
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
					// A rag whose product list sets an action: the mapped action is selected, and
					// it is editable only for list values 1 to 3.
					btnAction.setOptionEnabled(1, manualPlpcAct); 
					btnAction.setOptionEnabled(2, manualPlpcAct); 
					btnAction.setOptionEnabled(3, manualPlpcAct);  	
					btnAction.setSelectedValue(actionPlpcAct);
				}	
			}		
		} else {
			// Manual decrease flag set, or not a garment: action 1, locked.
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
		// The group is disabled as a whole when the setting is fixed, and the setting's action
		// (iOutOfCircAction + 1) is always preselected. Unlike enableAction, it considers no
		// flags, no item status and no product list action.
		btnActionNU.setEnabled(!isFixedOutOfCircAction);
		btnActionNU.setSelectedValue(iOutOfCircAction + 1);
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
		  // The size is reloaded by ID so that width and length are filled. If the load fails, the
		  // error is reported and the size as passed is used.
		  size = (SizeDefinition) ProxyAppServer.getInstance().getProductMgr().genericLoad(size.getID(),SizeDefinition.class);
      } catch (Exception e) {
		ExceptionHandler.handle(e);
      } 
	  // A size with neither width nor length uses the single size combo. Any other size switches
	  // the tab to the waist and length pair.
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
		// The waist model was just filled from the product's sizes, one entry per width. The
		// size's width is selected next, and the length list is narrowed to the sizes with that
		// width.
		cmbWaistNU.setEnabled(true);
		cmbWaistNU.setSelectedItem(size.getWidth());
		cmbLengthNU.setEnabled(true);
		// When no waist entry matches the size's width, the length list is emptied, leaving the
		// length combo without a choice.
		if (cmbWaistNU.getSelectedItem() != null) {
			((WaistLengthComboModel)cmbLengthNU.getModel()).refresh
			(((SizeDefinition)cmbWaistNU.getSelectedItem()).getWidth(),
			((ABSPOTableModel)cmbSizeNU.getModel()).getDataArray());
		} else {
			((WaistLengthComboModel)cmbLengthNU.getModel()).setDataArray(null);
		}
		// The size itself is picked in the length combo. While pantsNU is true, propertyChange,
		// reselectDefaultLocation and calculateAvailableStockNU read the size from cmbLengthNU.
		cmbLengthNU.setSelectedItem(size);
		pantsNU = true;
	}  
  }

  /**
   * Redraws the three modification slots of the unique tab from the current item. Only the first
   * three entries of the item's list are read, and each goes into the slot of its sequence number;
   * other numbers are ignored, and a later entry with the same number replaces an earlier one.
   * Example: a list [seq 3, seq 1] fills slot 3 from entry 0 and slot 1 from entry 1, and slot 2
   * stays empty and disabled.
   */
  private void putModifications(){
    UniqueItemModification um1 = null;
	UniqueItemModification um2 = null;
	UniqueItemModification um3 = null;
      
    // All slots, the modifications flag and the clear button are reset first. A null item or an
    // empty list therefore leaves everything blank and disabled.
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
        
      // An entry may be null; a null entry fills no slot.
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
      // A slot shows code and description in the current language, or the code alone when no
      // description exists in that language. Green marks a modification that is stocked with the
      // standard size, red any other.
      if (um1 != null){
        if (um1.getDescription(ABSSettings.getCurrentLanguage()) != null){
          txtModification1.setText(um1.getCode(), um1.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
        } else {
          txtModification1.setText(um1.getCode());
        }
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
      // Reached whenever the list had entries, even if none had a sequence number from 1 to 3.
      btnClearModifications.setEnabled(true);
      modifications = true;
    }
  }
 
  /**
   * Nothing is mapped back from the screen; actionReturnToStockOrRagReason writes reason, size,
   * grade and location into the item directly before the server call.
   */
  protected void mapScreenToObject(PersistentObject po) {
  }
  /**
   * Loads a unique item by ID through the scan manager; exceptions reach the caller.
   */
  @Override
  public PersistentObject load(long ID) throws Exception {
    PersistentObject uniqueItem = null;
      uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(ID);
    return uniqueItem;
  }
  /**
   * store, create and remove do nothing. Returns and rags are sent through the scan manager calls
   * in actionReturnToStock, actionRag and their not-unique counterparts.
   */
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
    // normLifeTime is reset before the cache check, so a cached result returns with normLifeTime
    // 0.
    normLifeTime = 0;
    int age = 0;
    // The result is cached per item ID in prevResidualValueDTO, and every exit below stores its
    // value there. Callers that need a fresh value (reason change, linear depreciation toggle, new
    // item) set the cache to null first.
    if (prevResidualValueDTO != null &&
        prevResidualValueDTO.getID() == ui.getID()){
        return  prevResidualValueDTO.getNumberDouble();
    }
    try {      
      ProductListPerCustomer plpc = null;
      long customerId = -1;
 	  // Without a customer, a pool item with no related customer is valued through its last
 	  // customer, or at 100% when it never had one. Every other customer-less item is worth 0%.
 	  // The pool tests read the field uniqueitem, which all callers pass as ui.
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
 	 // Linear depreciation replaces the scheme. The server's answer for today is read at index 1
 	 // as a Long percentage; an empty or missing answer gives 0.
 	 if (isVEN && cbLinearDepreciation.isSelected()) { 
 		// linear depreciation
 		  ArrayList resValue = null;
 		  try {
 			  resValue = ProxyAppServer.getInstance().getScanMgr().getResidualValueWithLinearDepreciation(uniqueitem, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
 		  } catch (Exception e) {
 			  ExceptionHandler.handle(e);			
 	  }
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
		  // When the item belongs to a wearer inventory, product, size and finishing method come
		  // from the inventory, so the product list lookup follows the inventory line rather than
		  // the item.
		  if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null){
			  WearerInventory wearerInv = ((UniqueItemNonPool) ui).getWearerInventory();
			  prod = wearerInv.getProduct();
			  size = wearerInv.getSizeDefinition();
			  finMethod = wearerInv.getFinishingMethod();
		  }
		  // customerId is still -1 here unless the pool branch above chose the last customer.
		  if (customerId == -1){
			  customerId = ui.getCustomer().getID();
		  }
		  // The product list valid today is looked up, with finishing method -1 when there is
		  // none.
		  plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerForResValue(customerId, prod.getID(), size.getID(), finMethod == null ? -1 : finMethod.getID(), ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));

		  // Stored for determineReplacementPrice and for the return and rag calls, even when null.
		  plpcU = plpc;
		 
		 // No product list: 0%.
		 if (plpc == null) {
			prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
		    return 0;
		 } else {

		  ResidualValueScheme rvs = null;
		  // BNL customers may have a scheme per reason code
		  if (isBNLCustomer && cmbReason.getSelectedItem() != null){		  
			 rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpc.getID(), ((ReasonCode)cmbReason.getSelectedItem()).getID());   
		  } 
		  // A scheme tied to the chosen reason (tried above for isBNLCustomer) takes precedence.
		  // Without a reason, or when no such scheme exists, the product list's own scheme is
		  // used.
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
		  // Basis 1 uses ageInWeeks and basis 2 the item's total washes. Basis 3 is computed
		  // entirely by the server and returns from inside the branch. Any other basis leaves age
		  // 0, which yields 100%.
		  if (calculationBasis == 1)		  
			  age = ageInWeeks;
		  else if (calculationBasis == 2)
			  age = ui.getWashesTotal();
		  else if (calculationBasis == 3){
			  // Replacement price for basis 3: the type 3 price of the product list on the current
			  // date. It is 0 when there is no price or the lookup fails.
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
		    // The server returns a list whose index 1 holds the residual value percentage for the
		    // weeks in use.
		    ArrayList result = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse
                    (rvs, ui, repl, null,true);
		    double resValue = (Double)result.get(1);
		    prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
		    return resValue;
		  }

		  // Age 0 means 100%. Otherwise the scheme's definition for the age gives the value, and
		  // no definition gives 0%. Example: a definition for weeks 0 to 52 sets normLifeTime to
		  // 52 and returns its calculated value at the item's age.
		  double resValue = 100.0;
		  if (age != 0) { // age != 0
		        // Find applicable residual value definition:
		      ResValSchemeDefinition def = rvs.getProperDefinition(age); 
		      if (def != null) {
		        normLifeTime =  def.getRangeEnd() - def.getRangeStart();
				resValue = def.getCalculatedValue(age);
				prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,resValue);
				return def.getCalculatedValue(age);
		      } else {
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
	// Reached only after an exception: 0% is cached and returned.
	prevResidualValueDTO = new DTONumberDouble(ui.getID(),-1,0);
	return 0;
  }

  /** Determines the replacement price depending on the unique item. */
  private double determineReplacementPrice() {
    // Needs plpcU from an earlier determineResidualValue. With plpcU null the dereference below
    // throws, the catch handles it, and 0 is returned.
    double replacementPrice = 0.0;
    ResidualValueScheme rvs = null;
	     // Determine the residual-value scheme of the product list per customer.
    try {
		// BNL customers may have a scheme per reason code
		  if (isBNLCustomer && cmbReason.getSelectedItem() != null){		  
			 rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpcU.getID(), ((ReasonCode)cmbReason.getSelectedItem()).getID());   
		  } 
		  // The scheme is chosen as in determineResidualValue: per reason code first for
		  // isBNLCustomer, otherwise the product list's own, and then reloaded by ID.
		  if (rvs == null){
			  rvs = plpcU.getResidualValueScheme();
		  }
		  rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(),ResidualValueScheme.class);
  	
		      // The scheme's replacement price type picks the source: 1 the current type 3 price
		      // on the product list; 2 and 3 the historic prices at first and last use, stored in
		      // the item's fixed info. Any other type leaves 0.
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
		      // With the history module and calculation basis 3, the server's figure at index 0
		      // replaces the price found above, which is passed in as its input.
		      if (hasResidualValueHistory && rvs.getCalculationBasis() == 3){
		          ArrayList result = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse
				          (rvs, uniqueitem, replacementPrice, null,true);
				    replacementPrice = (Double) result.get(0);
		      }
	    } catch (Exception e) {
			ExceptionHandler.handle(e);
		}
      return replacementPrice;
  }


	
	/**
	 * Resource bundle ReturnToStock_Res, loaded at the start of initializeUnique. It is transient,
	 * and every message and label of the panel comes from it.
	 */
	private transient ABSResourceBundle res;

	/**
	 * Scan field for the primary ID. setUniqueItemFromMaintainUnique makes it read-only;
	 * actionBtnCancel makes it editable again for a standalone form.
	 */
	public JIDCodeField txtPrimaryID;

	/**
	 * Residual value in percent (at most 100, three decimals). It is sent to the server as the
	 * entered percentage.
	 */
	JABSRealTextField txtResidualValue;

	
	/**
	 * Calculated value. Each recompute copies the residual value into it, and it is sent as the
	 * calculated percentage.
	 */
	JABSRealTextField txtCalculatedValue;

	QualityGradeComboBox cmbStockGrade;

	SizeDefinitionComboBox cmbSize;

	
	JABSComboBox cmbLength;

	
	/**
	 * OK button of the unique tab. Its setEnabled override keeps it disabled for an out-of-service
	 * item with restriction 2, whatever the caller asks.
	 */
	JABSOKButton btnReturn;

	
	/**
	 * Chooses the stockroom and location for a return to stock. Its property event rowLocation is
	 * handled in propertyChange, and its stockroom goes into the item's location on submit.
	 */
	RowLocationButton btnRowLocation;

	ClearModificationsForm clearForm;

	/**
	 * Selects on the unique tab between the waist and length combos (true) and cmbSize (false)
	 * when the size is read.
	 */
	boolean pants = false;

	/**
	 * Range width of the not-unique residual value definition that matched, sent with the
	 * not-unique return or rag.
	 */
	int normLifeTimeNU;

	/**
	 * Customer search of the not-unique tab. Its setEnabled override ignores requests to disable
	 * it.
	 */
	JABSCustomerSearchField srfCustomer;

	ReasonCodeComboBox cmbReasonNU;

	/**
	 * Weeks from the issue date of the first selected not-unique row to today, rounded; set by
	 * determineResidualValueNU.
	 */
	int ageInWeeksNU;

	/**
	 * Dialog the panel is shown in, if any. actionBtnCancel hides it, and actionClearModifications
	 * and actionReplace use it as owner when there is no parent frame.
	 */
	private JDialog parentDialog;

	/** The panel of a return to stock form: with its form known while it is built, it gets its not unique tab. */
	public JReturnToStock(obvatia.swing.DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	/**
	 * True with the MAG module. It lays out the stockroom location rows and available stock
	 * fields, and it makes a location required for a return to stock.
	 */
	boolean stockRoomModule = false;

	/**
	 * Locations for the current return, shared by both tabs. reselectDefaultLocation and the row
	 * location events set it, and choosing rag clears it. The unique return uses only the first
	 * entry.
	 */
	private ArrayList<StockRoomLocation> stockRoomLocations;

	private SizeDefinition previousSizeDefinition = null;

	private QualityGrade previousQualityGrade = null;

	/**
	 * Scan flags handed in by setAllScanFlags and passed unchanged to the return and rag server
	 * calls.
	 */
	ArrayList scanFlags = null;

	

	/**
	 * Reason of the last unique return, offered as default for the next item by
	 * setUniqueItemFromMaintainUnique. Switching tabs clears it.
	 */
	ReasonCode prevReasonCode;

	/**
	 * Size the item had before actionReturnToStockOrRagReason changed it; it is sent with the
	 * return or rag next to the item carrying the new size.
	 */
	SizeDefinition prevSize;

	QualityGrade prevQuality;

	/**
	 * Product list of the not-unique selection, found by determineResidualValueNU or
	 * hasNonUniqueItemEmblems. actionDetachEmblemsNU reads its emblem template.
	 */
	ProductListPerCustomer plpcNU;

	/**
	 * Last return or rag choice (1 or 2) on the unique tab, reapplied by setCurrentObject to the
	 * next item.
	 */
	int prevAction = 1;

	
	/**
	 * EDITMODIFICATIONS setting. With 1, the clear modifications form opens in edit mode, its
	 * button is labelled for editing and stays usable without modifications.
	 */
	int iEditModifications;

	
	/**
	 * True with the WEARERGARMENTSBUDGET module. Together with a customer that uses wearer garment
	 * budgets, it triggers the refund question on return or rag.
	 */
	boolean createWearerGarmBudgetTrans = false;

	
	//set while the clear modifications form is open
	boolean clearModificationFormOpened = false;

	/**
	 * IDs of the two flags whose presence among an item's active flags lets canEnableWorkOrder
	 * answer true.
	 */
	private long replReqFlagID = 0;

	private long replItemFlagID = 0;

	
	/**
	 * Issues existing work orders for actionWorkOrder.
	 */
	private transient WorkOrdersStatusControlTable.WorkOrderIssuer workOrderIssuer = new WorkOrdersStatusControlTable.WorkOrderIssuer(this, null);

	/**
	 * True when the company short name equals DFD. The refund question is then not asked; it is
	 * answered yes for items that are not customer owned.
	 */
	private boolean isDFD;

	/**
	 * INTERNALCALC module together with the database setting for an overall unique garment ID.
	 * With it, validateUI rejects items of another business unit.
	 */
	private boolean hasInternalCalcAndOverallUniqueID = false;

	/**
	 * True with the EASYCARE module; easy care labels and the easy care filtering of reason lists
	 * are then active.
	 */
	private boolean hasEasyCare = false;

	
	/**
	 * True with the PSPOOS module. Only then are out-of-service checks and restrictions applied.
	 */
	private boolean hasPSPOOS = false;

	private JLabel lblEasyCareResidualValueU ;

	/**
	 * Out-of-service restriction of the chosen stockroom for receiving items, shared by both tabs.
	 * ID 2 keeps the OK buttons disabled; IDs 3 and 4 limit the accepted location types on submit.
	 */
	private OOSRestriction oosRestriction;

	
	
	
	/**
	 * Residual value of the selected not-unique items. The age is the number of weeks from
	 * issueDate to today, rounded: 10 days gives 1.43, so 1. Age 0 returns 100% before any lookup.
	 * The product list is looked up with the inventory's finishing method, then with -1, and kept
	 * in plpcNU; finding none gives 0.
	 */
	private double determineResidualValueNU(java.sql.Date issueDate)
	{
		normLifeTimeNU = 0;
		ageInWeeksNU = (int)ABSUtil.round((double)ABSUtil.getDaysBetween(issueDate, new java.sql.Date(System.currentTimeMillis())) / 7.0, 0);
		int age = ageInWeeksNU;
		if (age == 0)
			return 100;
		try
		{
			//get plpc for not used --> if BNL we need choose between different NU residual value schemes
			ProductListPerCustomer plpc = null;
			if (wearerInventory.getFinishingMethod() != null)
				plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
			if (plpc == null)
				plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
			plpcNU = plpc;
			if (plpc == null)
				return 0;
			ResidualValueScheme rvs = null;
			//if BNL we need to choose the correct residual value scheme based on the reason code
			if (isBNLCustomer && cmbReasonNU.getSelectedItem() != null)
				rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpc.getID(), ((ReasonCode)cmbReasonNU.getSelectedItem()).getID());
			if (rvs == null)
				rvs = plpc.getResidualValueScheme();

			rvs = (ResidualValueScheme) ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
			// Calculation basis 2 yields 100% whatever the age; every other basis is treated as
			// time based.
			if (rvs.getCalculationBasis() == 2)
				return 100;
			//use time
			ArrayList definitions = rvs.getDefinitions();
			// The first definition whose range contains the age decides. A positive fixed
			// percentage is returned as it is; otherwise the value is interpolated linearly from
			// start to end percentage over the range and rounded to a whole number. Example: range
			// 10 to 50 weeks from 100% to 20% gives a = -2 and b = 120, so age 30 yields 60%.
			if ((definitions != null) && (definitions.size() > 0))
			{
				for (Iterator it = definitions.iterator(); it.hasNext(); )
				{
					ResValSchemeDefinition def = (ResValSchemeDefinition)it.next();
					if ((age <= def.getRangeEnd()) && (age >= def.getRangeStart()))
					{
						normLifeTimeNU = def.getRangeEnd() - def.getRangeStart();
						if (def.getFixedPercentage() > 0)
							return def.getFixedPercentage();
						else
						{
							int d = def.getRangeEnd() - def.getRangeStart();
							// A range with equal start and end would divide by zero, so d becomes
							// 1.
							if (d == 0)
								d = 1;
							double a = (def.getEndPercentage() - def.getStartPercentage()) / d;
							double b = (def.getStartPercentage() * def.getRangeEnd() - def.getEndPercentage() * def.getRangeStart()) / d;
							return (int)ABSUtil.round(a * age + b, 0);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		// No matching definition, or a failure: 0%.
		return 0;
	}

	
	/**
	 * Resets the screen after a return, rag or cancel. It redraws the modification slots from the
	 * current item and clears the easy care label. A standalone ReturnToStockForm is cancelled and
	 * the ID field reopened for the next scan; inside a dialog, the form is cancelled too and the
	 * dialog hidden.
	 */
	public void actionBtnCancel()
	{
		putModifications();
		if (hasEasyCare)
			lblEasyCareResidualValueU.setText("");
		if ((getParentDataEntryForm() != null) && (getParentDataEntryForm() instanceof ReturnToStockForm ) && (parentDialog==null))
		{
			((ReturnToStockForm)getParentDataEntryForm()).actionCancel();
			this.txtPrimaryID.setEditable(true);
		}
		else
		{
			if (parentDialog != null)
			{
				if (getParentDataEntryForm() instanceof ReturnToStockForm)
					((ReturnToStockForm)getParentDataEntryForm()).actionCancel();
				parentDialog.setVisible(false);
			}
		}
	}

	
	/**
	 * True only for an item with pool value 2 that has one of the flags replReqFlagID or
	 * replItemFlagID active and already has a replacement work order line. The cast relies on pool
	 * value 2 items being UniqueItemNonPool.
	 */
	private boolean canEnableWorkOrder()
	{
		if ((uniqueitem.getPoolItem() == 2) && (uniqueitem.getAllUniqueItemActiveFlags() != null))
		{
			Iterator it = uniqueitem.getAllUniqueItemActiveFlags().iterator();
			boolean found = false;
			while (it.hasNext())
			{
				Flag flag = (Flag)it.next();
				if (flag.getID() == replReqFlagID || flag.getID() == replItemFlagID)
				{
					found = true;
					break;
				}
			}			
			if (!found)
				return false;
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
			return (uinp.getReplacementWorkOrderLine() != null);
		}
		return false;
	}

	
	/**
	 * Issues the work order of the item's replacement work order line. It assumes the conditions
	 * canEnableWorkOrder checks: a non-pool item that has such a line.
	 */
	public void actionWorkOrder()
	{
		UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
		ArrayList wo = new ArrayList();
		wo.add(uinp.getReplacementWorkOrderLine().getWorkOrder());
		workOrderIssuer.issueAllWorkOrders(wo);
	}

	
	/**
	 * Opens ClearModificationsForm for the current item, owned by the parent frame or else the
	 * parent dialog, in edit mode when iEditModifications is 1. The button is disabled while the
	 * form is open, and the window listener restores it: on closing from modifications alone,
	 * after closing from modifications or edit mode, with the slots redrawn first.
	 */
	public void actionClearModifications()
	{
		try
		{
			btnClearModifications.setEnabled(false);
			if (uniqueitem != null)
			{
				// Makes only the first windowClosed after this opening re-enable the button; later
				// events from the same form leave it alone.
				clearModificationFormOpened = true;
				
				if (getParentFrame() != null)
					clearForm = new ClearModificationsForm(getParentFrame(), uniqueitem, this.iEditModifications == 1);
				else
					clearForm = new ClearModificationsForm(parentDialog, uniqueitem, this.iEditModifications == 1);
			}
			clearForm.addWindowListener(new WindowAdapter() {   
				public void windowClosing(WindowEvent e){
					//Called before window is actually closed.
					btnClearModifications.setEnabled(modifications);    
				}
			    
				public void windowClosed(WindowEvent e) {   
					//Called after window is closed.
					putModifications();
					if (clearModificationFormOpened){
						btnClearModifications.setEnabled(modifications || iEditModifications == 1);
						clearModificationFormOpened=false;
					}
				}
		    
			});

			clearForm.setVisible(true);
			clearForm.setVisible(true);
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}

	
	/**
	 * Checks before a unique return or rag. Each failure shows an error and returns false, and the
	 * caller then cancels the screen. The business unit is checked first; then, only for items
	 * with pool value 2 and action 3, the customer, wearer and inventory dates and the product
	 * list.
	 */
	public boolean validateUI()
	{
		// The item counts as local when its business unit, or with the module the internal
		// business unit for its customer and product, is the current one. A failed internal lookup
		// is ignored and leaves the item foreign.
		boolean isCurrentBU = uniqueitem.getBusinessUnit().getID() == ABSSettings.getCurrentBusinessUnit().getID();
		// If uniqueitem is not in the current BusinessUnit, check the internal BusinessUnit for its product
		if (hasInternalCalcAndOverallUniqueID && !isCurrentBU && uniqueitem.getCustomer() != null)
		{
			try
			{
				BusinessUnit bu = ProxyAppServer.getInstance().getScanMgr().getInternalBUForProduct(uniqueitem.getCustomer().getID(),
						uniqueitem.getProduct().getID(),uniqueitem.getBusinessUnit().getID());
				if (bu != null)
				{
					isCurrentBU = bu.getID() == ABSSettings.getCurrentBusinessUnit().getID();
				}
			}
			catch(Exception ex)
			{
			}
		}
		// A different Business Unit is always an error
		if (hasInternalCalcAndOverallUniqueID && !isCurrentBU)
		{
			JOptionPane.showMessageDialog(this, 
					res.getString("msgErrorBU") + " " + uniqueitem.getBusinessUnit().getCode() + " - " + uniqueitem.getBusinessUnit().getDescription(), 
					res.getString("Error"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//check customer, wearer and wearer inventory dates only for non-pool items that are to be replaced
		if (uniqueitem.getPoolItem() == 2 && btnAction.getSelectedValue() == 3)
		{
			try
			{
				// Each date check rejects when compareSQLDates reports the active date above today
				// or today above the inactive date; an inactive customer flag rejects too. The
				// message ends with the return or rag wording of btnReturnToStock.
				if (uniqueitem.getCustomer() != null)
				{
					Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(uniqueitem.getCustomer().getID());
					if (!cust.isActive() || (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0) || (ABSUtil.compareSQLDates(currentDate, cust.getDateInactive()) > 0))
					{
						String message = res.getString("lblCustomer_Text") + " " + res.getString("msgis_not_active") + " " + 
										 (btnReturnToStock.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") :
																									res.getString("msgragging_not_possible"));
						JOptionPane.showMessageDialog(this, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				// The cast is made only for items with pool value 2, to which this block is
				// limited.
				UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null)
				{
					Wearer wearer = ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(uinp.getWearerEmployment().getWearer().getID());
					if ((ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate) > 0) || (ABSUtil.compareSQLDates(currentDate, wearer.getDateInactive()) > 0))
					{
						String message = res.getString("lblWearer_Text") + " " + res.getString("msgis_not_active") + " " + 
										 (btnReturnToStock.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") :
																									res.getString("msgragging_not_possible"));
						JOptionPane.showMessageDialog(this, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				if (uinp.getWearerInventory() != null)
				{
					if ((ABSUtil.compareSQLDates(uinp.getWearerInventory().getDateActive(), currentDate) > 0) || (ABSUtil.compareSQLDates(currentDate, uinp.getWearerInventory().getDateInActive()) > 0))
					{
						String message = res.getString("lblWearerInventory_Text") + " " + res.getString("msgis_not_active") + " " + 
										 (btnReturnToStock.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") :
																									res.getString("msgragging_not_possible"));
						JOptionPane.showMessageDialog(this, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				
				//check if the PLPC is activated
				ProductListPerCustomer plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(uniqueitem.getCustomer().getID(), 
																															 uniqueitem.getProduct().getID(), 
																															 uniqueitem.getSizeDefinition().getID(), 
																															 uniqueitem.getFinishingMethod().getID(), 
																															 ABSUtil.fromDateToLong(null));
				// A product list without finishing method is tried when none exists for the item's
				// finishing method. isPlpcActive is false when neither exists or the list is not
				// active today.
				if (plpc == null)
					plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(uniqueitem.getCustomer().getID(), 
																											uniqueitem.getProduct().getID(), 
																											uniqueitem.getSizeDefinition().getID(), 
																											-1, 
																											ABSUtil.fromDateToLong(null));
				boolean isPlpcActive = (plpc != null && plpc.isActive(this.currentDate));
				
				// With customer product conversion enabled and action 2 or 3, a product that has a
				// conversion line is rejected with a message when the destination list reports
				// 1 or 3. The active check of the product list then
				// applies only when there is no conversion line.
				if (hasCustomerProductConversion && (btnAction.getSelectedValue() == 3 || btnAction.getSelectedValue() == 2))
				{
					ProductConversionLine conversionLine = ProxyAppServer.getInstance().getProductMgr().getProductLineToConvertTo(plpc.getID(), -1);
					int exists = -1;
					if (conversionLine != null)
					{
						// The existence check on the conversion's destination list is read at
						// index 0 only when the answer has more than one element. Otherwise exists
						// stays -1 and the item passes.
						ArrayList list = ProxyAppServer.getInstance().getContractMgr().existsProductListPerCustomer(conversionLine.getDestinationPLPC());
						if (list != null && list.size() > 1)
						{
							exists = (Integer)list.get(0);
						}
						if (exists == 1 || exists == 3)
						{
							JOptionPane.showMessageDialog(this, res.getString("convertedProductMsg"),
											 			  res.getString("Error"),
											 			  JOptionPane.ERROR_MESSAGE);
							return false;
						}
					} else //check the plpc if active
					{
						if(!isPlpcActive)
						{
							String msgPLPCNotActive = res.getString("msgPLPC") + " " + res.getString("msgis_not_active") + " " +
													   (btnReturnToStock.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") :
																												res.getString("msgragging_not_possible"));
							JOptionPane.showMessageDialog(this, msgPLPCNotActive, 
										 				  res.getString("Error"),
										 				  JOptionPane.ERROR_MESSAGE);
							return false;
						}						
					}
					// With the conversion module and action 2 or 3, the generic product list check
					// below is skipped.
					return true;
				} 
				
				// Without conversion handling, an inactive or missing product list rejects the
				// return with a fixed English message chosen by the return or rag choice.
				if(!isPlpcActive)
				{
					JOptionPane.showMessageDialog(this, 
										 	 "Product list per customer is not active. No " + (btnReturnToStock.getSelectedValue() == 1 ? "return to stock possible." :
																														"ragging possible." ), 
										 	 res.getString("Error"),
										 	 JOptionPane.ERROR_MESSAGE);
							return false;
				}
			}
			catch (Exception ex)
			{
				// A failure while checking is only logged; the method goes on to return true, so
				// the return is not blocked by it.
				ExceptionHandler.handleWithLogOnly(ex, res.getString("msgFailed_to_check_replacement"));
			}
		}
		return true;
	}

	
	/**
	 * OK handler of the unique tab, after emblems are dealt with. It validates, records the
	 * choices for the next item, writes reason, size, grade and location into the item, and then
	 * returns or rags. For action 3 it opens the work order dialog instead, and the return or rag
	 * happens once the work orders exist.
	 */
	public void actionReturnToStockOrRagReason()
	{
		if (!validateUI())
		{
			actionBtnCancel();
			return;
		}
		previousSizeDefinition = null;
		previousQualityGrade = null;
		
		prevReasonCode = (ReasonCode)cmbReason.getSelectedItem();
		//the reason code is set here so that it is used in the history line
		uniqueitem.getUniqueItemFixedInfo().setReasonCode((ReasonCode)cmbReason.getSelectedItem());
		// Size and grade are captured before the item is changed below, so the server receives the
		// old values next to the item with the new ones.
		prevSize = uniqueitem.getSizeDefinition();
		prevQuality = uniqueitem.getUniqueItemFixedInfo().getQualityGrade();
		prevAction = btnReturnToStock.getSelectedValue();
		
		if (btnReturnToStock.getSelectedValue() == 1)
		{
			//check for OOS restrictions
			if (hasPSPOOS)
			{
				// The first chosen location is reloaded to read its type; a load failure ends the
				// handler without returning and without cancelling the screen. Restriction 3
				// accepts only location type 11, and restriction 4 type 11 or a picking location;
				// otherwise a warning is shown and nothing is sent.
				StockRoomLocation srl = stockRoomLocations.get(0);
				try
				{
					srl = (StockRoomLocation)ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srl.getID(), StockRoomLocation.class);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handle(ex);
					ex.printStackTrace();
					return;
				}
				if (oosRestriction != null && oosRestriction.getID() == 3L && srl.getLocationType().getID() != 11)
				{
					JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlock"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (oosRestriction != null && oosRestriction.getID() == 4L && srl.getLocationType().getID() != 11 && !srl.getLocationType().isPickingLocation())
				{
					JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlockOrPicking"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
					return;
				}
			}

			
			if (pants)
			{
				// A changed size is written to the item together with an info update date of now;
				// an unchanged size leaves both alone.
				if (((SizeDefinition)cmbLength.getSelectedItem()).getID() != uniqueitem.getSizeDefinition().getID())
				{
					uniqueitem.setItemInfoUpdateDate(new java.sql.Date(System.currentTimeMillis()));
					uniqueitem.setSizeDefinition((SizeDefinition)cmbLength.getSelectedItem());
				}
			}
			else
			{
				if (((SizeDefinition)cmbSize.getSelectedItem()).getID() != uniqueitem.getSizeDefinition().getID())
				{
					uniqueitem.setItemInfoUpdateDate(new java.sql.Date(System.currentTimeMillis()));
					uniqueitem.setSizeDefinition((SizeDefinition)cmbSize.getSelectedItem());
				}
			}
			uniqueitem.getUniqueItemFixedInfo().setQualityGrade((QualityGrade)cmbStockGrade.getSelectedItem());
			//take the stock location from the button, only the first one is used
			if (stockRoomModule)
			{
				// Only the first location is used. It gets the stockroom chosen on the button
				// before it is set on the item's fixed info.
				StockRoomLocation srl = stockRoomLocations.get(0);
				srl.setStockRoom(btnRowLocation.getStockRoom());
				uniqueitem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
			}
			// Action 3 only opens the work order dialog; the return itself runs later from
			// ReplaceThread.processFinished with the new work order's ID.
			if (btnAction.getSelectedValue() == 3)
			{
				actionReplace(prevReasonCode);
			}
			else
			{
				//Simple return to stock
				this.actionReturnToStock(-1);
			}
		}
		else
		{
			//no need to check OOS restrictions
			if (btnAction.getSelectedValue() == 3)
			{
				// Rags skip the out-of-service, size and grade handling. Action 3 again defers the
				// rag to ReplaceThread.
				actionReplace(prevReasonCode);
			}
			else
			{
				//Simple ragging
				this.actionRag();
			}
		}
	}

	
	/**
	 * Sends the unique return to the server; replacementWorkOrderID is -1 when no work order was
	 * generated. The percentages are read first, then a refund answer is gathered, the server is
	 * called, and a stock reception sticker is printed when configured.
	 */
	public void actionReturnToStock(long replacementWorkOrderID)
	{
		double enteredPercentage = txtResidualValue.getValue();
		double calculatedPercentage = txtCalculatedValue.getValue();	
		try
		{
			boolean yes = false;
			// The customer is reloaded and attached to plpcU before the call. The refund answer is
			// asked only with the budget module and a customer using wearer garment budgets; isDFD
			// answers it without asking, yes when the item is not customer owned.
			if (uniqueitem.getCustomer() != null && plpcU != null)
			{
				Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(uniqueitem.getCustomer().getID());
				btnReturn.setEnabled(false);	
				plpcU.setCustomer(cust);
				if (createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget())
				{
					if(!this.isDFD)
					{
						yes = ((0 == JOptionPane.showConfirmDialog(this, res.getString("msgQuestionRefund"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)));
					}
					else
					{
						yes = !uniqueitem.isCustomerOwned();
					}
				}
			}
			// The argument order matters: entered (residual) then calculated percentage,
			// normLifeTime from the last determineResidualValue, the old grade, the flags, the
			// refund answer, the action value, the work order ID and the fixed trailing 2.
			ProxyAppServer.getInstance().getScanMgr().returnToStockUniqueItem(uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, prevQuality, scanFlags, yes, plpcU, btnAction.getSelectedValue(), replacementWorkOrderID, 2);
			
			//if module 'PRINTSTOCKRECEPTIONSTICKERS' is licensed, a check for auto print stock reception sticker is done  
			boolean hasPRINTSTOCKRECEPTIONSTICKERS= false;
    		// A failed module check counts as no module, so no sticker is printed.
    		try{
    			hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant()
    																					  .getCode(), "PRINTSTOCKRECEPTIONSTICKERS");
    		}
    		catch(Exception ex)
    		{
    			hasPRINTSTOCKRECEPTIONSTICKERS = false;
    		}
		    if (hasPRINTSTOCKRECEPTIONSTICKERS)
		    {
				// Whether to print automatically depends on the stockroom of the item's location,
				// the dialog code, the type of merchandise and whether the item's grade is a
				// new-garment grade.
				boolean isAutoPrint = ProxyAppServer.getInstance().getStockRoomMgr()
						.isAutoPrintStockReceptionSticker(
								uniqueitem.getUniqueItemFixedInfo()
								.getStockRoomLocation().getStockRoom().getID(),
								"ReturnToStock", 
								uniqueitem.getProduct().getTypeOfMerchandise(), 
								uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment());
				if (isAutoPrint){
					printStockReceptionSticker(true, uniqueitem, "ReturnToStock", null);
				}	
		    }
		}
		catch (Exception e)
		{
			// On failure an error dialog is shown; the finally block still resets the screen.
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_return_to"));
			return;
		}finally
		{
			// The reset is queued on the event thread, so it runs after this handler on success
			// and on failure alike.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					actionBtnCancel();
				}
			});
		}
	}

	
	/**
	 * Convenience overload that takes the item and prints through the ID-based version below.
	 */
	public static void printStockReceptionSticker(boolean printConfigured, UniqueItem uniqueItem, String dialogCode,
			Long stockRoomLocationID) throws Exception
	{
		printStockReceptionSticker(printConfigured, uniqueItem.getID(), dialogCode, stockRoomLocationID);
	}

    JABSCheckBox cbRelatedToCustomer;

    RagReasonComboBox cmbRagReason;

    NonUniqueItemsTable garmentsTable;

    JABSRealTextField txtResidualValueNU;

    JABSRealTextField txtCalculatedValueNU;

    ABSRBBtnGroup btnReturnToStockNU;

    JABSCheckBox cbRelatedToCustomerNU;

    QualityGradeComboBox cmbStockGradeNU;

    RagReasonComboBox cmbRagReasonNU;

    RowLocationButton btnRowLocationNU;

    Customer customer;

    WearerEmployment wearerEmployment;

    JABSOKButton btnReturnNU;

    private SizeDefinition previousSizeDefinitionNU = null;

    private QualityGrade previousQualityGradeNU = null;

    ReasonCode prevReasonCodeNU;

    RagReason prevRagReason;

    RagReason prevRagReasonNU;

    QualityGrade prevQualityGrade;

    ArrayList<NonUniqueItem> nonUniqueItems;

    ArrayList emblems;

    int prevActionNU = 1;

    /**
     * Report path read from REPORT_PATH on the first sticker print and kept for the life of the
     * class.
     */
    private static String stickerReportPath = null;

    /**
     * Prints StockReceptionSticker.rpt for one item in the current language. A report parameter
     * row carries the item ID and, when given, the stockroom location ID in its first number. The
     * run ID from createReportParams (-1 if that fails) is passed to the report. printConfigured
     * uses the workstation's printing setup for dialogCode; otherwise the report is printed
     * directly with mode 2.
     */
    public static void printStockReceptionSticker(boolean printConfigured, long uniqueItemId, String dialogCode,
            Long stockRoomLocationID) throws Exception {
        if (stickerReportPath == null) {
            stickerReportPath = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
        }
        ReportEngineNew ren = new ReportEngineNew("StockReceptionSticker.rpt");
        ren.setParameter("{?PARAM_UNIQUEITEM_ID}", String.valueOf(uniqueItemId));
        ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());

        ReportParam rp = new ReportParam(uniqueItemId);
        ArrayList parameters = new ArrayList();
        parameters.add(rp);
        if (stockRoomLocationID != null) {
            rp.setNumber1Value(stockRoomLocationID);
        }
        long reportRunID = -1;
        try {
            reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));

        if (printConfigured) {
            Workstation ws = ABSSettings.getWorkstationSettings();
            PrintingEngineManager.getInstance().doPrintConfigured(ren, null, 0, dialogCode, false, ren.getNoOfCopies(),
                    ws);
        } else {
            PrintingEngineManager.getInstance().print(ren, 2);
        }
    }

    /**
     * Rags the current unique item without a work order.
     */
    public void actionRag() {
        actionRag(this.uniqueitem);
    }

    public void actionRag(UniqueItem ui) {
        actionRag(ui, -1);
    }

    /**
     * Rags ui; a null item does nothing. Percentages, rag reason (also remembered for the next
     * item) and the refund answer are collected as in actionReturnToStock, but for isDFD the
     * ownership and the status come from the field uniqueitem. The last argument is 3 for an item
     * in status 20 and 4 otherwise.
     */
    public void actionRag(UniqueItem ui, long workOrderReplacementID) {
        if (ui == null) {
            return;
        }
        double enteredPercentage = this.txtResidualValue.getValue();
        double calculatedPercentage = this.txtCalculatedValue.getValue();
        this.prevRagReason = (RagReason) this.cmbRagReason.getSelectedItem();
        RagReason ragReason = (RagReason) this.cmbRagReason.getSelectedItem();

        try {
            boolean yes = false;
            if (ui.getCustomer() != null && plpcU != null) {
                Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(ui.getCustomer().getID());
                plpcU.setCustomer(cust);
                if (createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget()) {
                    if (!isDFD) {
                        yes = 0 == JOptionPane.showConfirmDialog(this, res.getString("msgQuestionRefund"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    } else {
                        yes = !uniqueitem.isCustomerOwned();
                    }
                }
            }
            btnReturn.setEnabled(false);
            ProxyAppServer.getInstance().getScanMgr().ragUniqueItem(ui, this.prevSize, enteredPercentage, calculatedPercentage,
                    this.normLifeTime, ragReason, this.prevQuality, scanFlags, yes, plpcU, this.btnAction.getSelectedValue(), workOrderReplacementID, uniqueitem.getStatus().getCode().equals("20") ? 3 : 4);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_rag_uniqueitem"));
            return;
        } finally {
            // The screen is reset on the event thread afterwards, also after a failure.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    actionBtnCancel();
                }
            });
        }
    }

    /**
     * Checks before a not-unique submit, applied only for action 3: customer, wearer and inventory
     * dates as in validateUI, then a product list for the inventory's product, size and finishing
     * method today. The product list is checked only when all of these are known. Failures show a
     * message and return false; an exception during checking is logged and returns true.
     */
    public boolean validateNU() {

        if (btnActionNU.getSelectedValue() != 3) {
            return true;
        }

        try {
            if (this.customer != null) {
                Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());
                if (!cust.isActive() || ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, cust.getDateInactive()) > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("lblCustomer_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            if (this.wearerEmployment != null && this.wearerEmployment.getWearer() != null) {
                Wearer wearer = ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(this.wearerEmployment.getWearer().getID());
                if (ABSUtil.compareSQLDates(wearer.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, wearer.getDateInactive()) > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("lblWearer_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (this.wearerInventory != null) {
                if (ABSUtil.compareSQLDates(this.wearerInventory.getDateActive(), currentDate) > 0 || ABSUtil.compareSQLDates(currentDate, this.wearerInventory.getDateInActive()) > 0) {
                    JOptionPane.showMessageDialog(this, res.getString("lblWearerInventory_Text") + " " + res.getString("msgis_not_active") + " " + (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible")), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (customer != null && wearerInventory != null && wearerInventory.getProduct() != null && wearerInventory.getSizeDefinition() != null && wearerInventory.getFinishingMethod() != null) {
                ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), ABSUtil.fromDateToLong(currentDate));
                if (plpc == null) {
                    String msgPLPCNotActive = res.getString("msgPLPC") + " " +
                            res.getString("msgis_not_active") + " " +
                            (btnReturnToStockNU.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") : res.getString("msgragging_not_possible"));
                    JOptionPane.showMessageDialog(this, msgPLPCNotActive, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("msgFailed_to_check_replacement"));
        }
        return true;
    }

    /**
     * OK handler of the not-unique tab; emblems is the detach result or null. Selected rows are
     * collected into nonUniqueItems before validation, because the return, rag and replace paths
     * read that field.
     */
    public void actionReturnToStockOrRagReasonNU(ArrayList emblems) {

        this.emblems = emblems;

        this.previousSizeDefinitionNU = null;
        this.previousQualityGradeNU = null;

        this.nonUniqueItems = new ArrayList<NonUniqueItem>();

        ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            Iterator it = dataArray.iterator();
            while (it.hasNext()) {
                NonUniqueItem obj = (NonUniqueItem) it.next();
                if (obj.isSelected()) {
                    this.nonUniqueItems.add(obj);
                }
            }
        }

        boolean valid = validateNU();
        if (!valid) {
            this.actionBtnCancel();
            return;
        }

        prevReasonCodeNU = (ReasonCode) cmbReasonNU.getSelectedItem();
        prevActionNU = btnReturnToStockNU.getSelectedValue();

        // With the PSPOOS module the first location is reloaded; a missing location list is
        // tolerated. Restrictions 3 and 4 in oosRestriction then limit the location type as on the
        // unique tab.
        if (btnReturnToStockNU.getSelectedValue() == 1) {

            if (hasPSPOOS) {
                StockRoomLocation srl = null;
                if (this.stockRoomLocations != null) {
                    srl = this.stockRoomLocations.get(0);
                }

                try {

                    if (srl != null) {
                        srl = (StockRoomLocation) ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(srl.getID(), StockRoomLocation.class);
                    }

                } catch (Exception ex) {
                    ExceptionHandler.handleWithDialog(ex, res.getString("msgError"));
                    return;
                }

                if (this.oosRestriction == null && btnRowLocationNU.getStockRoom() != null) {
                    this.getStockRoomOOSRestriction(btnRowLocationNU.getStockRoom().getID(), OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);
                }

                if (this.oosRestriction != null && this.oosRestriction.getID() == 3L && srl != null && srl.getLocationType().getID() != 11L) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlock"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }

                if (this.oosRestriction != null && this.oosRestriction.getID() == 4L && srl != null && srl.getLocationType().getID() != 11L && !srl.getLocationType().isPickingLocation()) {
                    JOptionPane.showMessageDialog(this, res.getString("msgOnlyBlockOrPicking"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            // Action 3 defers the return or rag to ReplaceThread; the other actions send it now,
            // through the server calls that do not wait.
            if (btnActionNU.getSelectedValue() == 3) {
                actionReplace(prevReasonCodeNU);
            } else {
                actionReturnToStockNU(false);
            }
        } else if (btnActionNU.getSelectedValue() == 3) {
            actionReplace(prevReasonCodeNU);
        } else {
            actionRagNU(emblems, false);
        }
        // After an immediate return or rag the table is reloaded; for action 3, ReplaceThread
        // reloads it once the work orders are done.
        if (btnActionNU.getSelectedValue() != 3) {
            this.garmentsTable.populate(this.wearerInventory);
        }

    }

    /**
     * Returns the selected not-unique items to stock. waitLock true uses the server call that
     * waits, as ReplaceThread does; false uses the no-wait variant. The size is the inventory's,
     * unless the length combo is shown with a different size, which is then sent instead.
     * Stockroom and locations are passed only with the MAG module.
     */
    public void actionReturnToStockNU(boolean waitLock) {
        QualityGrade quality = (QualityGrade) this.cmbStockGradeNU.getSelectedItem();
        prevQualityGrade = (QualityGrade) this.cmbStockGradeNU.getSelectedItem();
        ReasonCode reason = (ReasonCode) this.cmbReasonNU.getSelectedItem();
        double enteredPercentage = this.txtResidualValueNU.getValue();
        double calculatedPercentage = this.txtCalculatedValueNU.getValue();
        try {
            btnReturnNU.setEnabled(false);
            Customer cust = this.customer;
            // The customer is reloaded for its default business unit and its budget flag.
            cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());

            long sizeID = this.wearerInventory.getSizeDefinition().getID();
            if (this.cmbLengthNU.isVisible() && this.cmbLengthNU.getSelectedItem() != null &&
                    ((SizeDefinition) this.cmbLengthNU.getSelectedItem()).getID() != sizeID) {
                sizeID = ((SizeDefinition) this.cmbLengthNU.getSelectedItem()).getID();
            }

            if (waitLock) {
                ProxyAppServer.getInstance().getScanMgr().returnToStockNonUniqueItem(nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        sizeID,
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        quality.getID(), cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU,
                        this.stockRoomModule ? this.btnRowLocationNU.getStockRoom().getID() : 0,
                        this.stockRoomModule ? this.stockRoomLocations : null, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            } else {
                ProxyAppServer.getInstance().getScanMgr().returnToStockNonUniqueItemNoWait(nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        sizeID,
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        quality.getID(), cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU,
                        this.stockRoomModule ? this.btnRowLocationNU.getStockRoom().getID() : 0,
                        this.stockRoomModule ? this.stockRoomLocations : null, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_return_to"));
            return;
        } finally {
            // actionWearerInventorySelected finds the inventory again but returns before reloading
            // the table when it is the same inventory (prevWI), which is why the callers
            // repopulate the table themselves.
            this.actionWearerInventorySelected();
        }
    }

    /**
     * Rags the selected not-unique items; waitLock works as in actionReturnToStockNU. Unlike the
     * return, it always sends the inventory's own size. Before calling the server it checks for a
     * selection, a product, a size and a distribution point, and shows a message and returns on
     * the first one missing.
     */
    public void actionRagNU(ArrayList emblems, boolean waitLock) {
        RagReason ragReason = (RagReason) this.cmbRagReasonNU.getSelectedItem();
        prevRagReasonNU = (RagReason) this.cmbRagReasonNU.getSelectedItem();
        ReasonCode reason = (ReasonCode) this.cmbReasonNU.getSelectedItem();
        double enteredPercentage = this.txtResidualValueNU.getValue();
        double calculatedPercentage = this.txtCalculatedValueNU.getValue();

        try {
            this.btnReturnNU.setEnabled(false);

            Customer cust = this.customer;
            cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(this.customer.getID());

            if (this.nonUniqueItems == null || this.nonUniqueItems.isEmpty()) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoLineSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerInventory == null || this.wearerInventory.getProduct() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoProductSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerInventory.getSizeDefinition() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoSizeSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }
            if (this.wearerEmployment == null || this.wearerEmployment.getDistributionPoint() == null) {
                JOptionPane.showMessageDialog(this, res.getString("msgNoWearerEmploymentSelected") + " " + res.getString("msgRagNUNotPossible"));
                return;
            }

            if (waitLock) {
                ProxyAppServer.getInstance().getScanMgr().ragNonUniqueItem(this.nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        this.wearerInventory.getSizeDefinition().getID(),
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        ragReason, cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            } else {
                ProxyAppServer.getInstance().getScanMgr().ragNonUniqueItemNoWait(this.nonUniqueItems, this.wearerInventory.getProduct().getID(),
                        this.wearerInventory.getSizeDefinition().getID(),
                        cust.getID(),
                        cust.getDefaultBU().getID(),
                        wearerEmployment.getID(),
                        wearerEmployment.getDistributionPoint().getID(),
                        calculatedPercentage, enteredPercentage, reason,
                        ragReason, cbRelatedToCustomerNU.isSelected(),
                        normLifeTimeNU, emblems, createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget(), this.btnActionNU.getSelectedValue());
            }
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_rag"));
            return;
        } finally {
            this.actionWearerInventorySelected();
        }
    }

    /**
     * Sets the item's related customer from the box. When the box is ticked and enabled, the
     * related customer of the item's customer is loaded. If there is none the user confirms: No
     * cancels the whole screen, Yes unticks the box and leaves the related customer null. Unticked
     * or disabled clears it.
     */
    public void actionCheckRelatedToCustomer() {
        if (this.cbRelatedToCustomer.isSelected() && this.cbRelatedToCustomer.isEnabled()) {
            try {
                Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedInfo(uniqueitem.getCustomer().getID());
                if (cust == null) {
                    int op = JOptionPane.showConfirmDialog(this, res.getString("msgItem_cannot_be_sent"), res.getString("msgError"), JOptionPane.YES_NO_OPTION);
                    if (op != JOptionPane.YES_OPTION) {
                        getParentDataEntryForm().actionCancel();
                        return;
                    } else {
                        cbRelatedToCustomer.setSelected(false);
                    }
                }
                uniqueitem.setRelatedCustomer(cust);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        } else {
            uniqueitem.setRelatedCustomer(null);
        }
    }

    /**
     * Not-unique counterpart. It only checks that the selected customer has a related customer,
     * with the same confirmation, and stores nothing; the box's state is read later when
     * locations, stock and the return are computed.
     */
    public void actionCheckRelatedToCustomerNU() {
        if (this.cbRelatedToCustomerNU.isSelected() && this.cbRelatedToCustomerNU.isEnabled()) {
            try {
                Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedInfo(this.customer.getID());
                if (cust == null) {
                    int op = JOptionPane.showConfirmDialog(this, res.getString("msgItem_cannot_be_sent"), res.getString("msgError"), JOptionPane.YES_NO_OPTION);
                    if (op != JOptionPane.YES_OPTION) {
                        getParentDataEntryForm().actionCancel();
                        return;
                    } else {
                        cbRelatedToCustomerNU.setSelected(false);
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
                return;
            }
        }
    }

	JIDCodeLabel lblPrimaryID;

	JABSFaddingLabel titleItemDetails ;

	JABSFaddingLabel titleModifications;

	JLabel lblProductSize;

	JABSRedisplayField txtProduct ;

	JABSRedisplayField txtSize ;

	JLabel lblSupplier ;

	JABSRedisplayField txtSupplier;

	JLabel lblCustomerU;

	JABSRedisplayCustomer txtCustomerU;

	JLabel lblWearerU;

	JABSRedisplayField txtWearerU;

	JLabel lblLastScanDate;

	JABSDateField txtLastScanDate ;

	/**
	 * Shown when the item is customer owned. Its visibility is the customerOwned input of the
	 * unique location lookups.
	 */
	JTextField txtCustomerOwned;

	JLabel lblAgeInWeeks;

	JABSRedisplayField txtAgeInWeeks ;

	JLabel lblNoWashes;

	JABSRedisplayField txtNoWashes ;

	/**
	 * Both theoretical grade labels use the same text key.
	 */
	JLabel lblThereticalGrade1,lblThereticalGrade2 ;

	/**
	 * txtQualityGrade1 shows the theoretical grade for the item's age, set in setCurrentObject.
	 */
	JABSRedisplayField txtQualityGrade1,txtQualityGrade2 ;

	JABSFaddingLabel titleReason;

	JABSFaddingLabel titleValue;

	JLabel lblReason ;

	JABSButton btnReason;

	JLabel lblResidualValue;

	JLabel lblCalculatedValue ;

	JLabel lblAction ;

	JABSFaddingLabel titleReturn ;

	JABSFaddingLabel titleRag ;

	JLabel lblGrade ;

	JLabel lblStockGrade;

	JLabel lblSize ;

	JLabel lblWaist ;

	JABSComboBox cmbWaist;

	JLabel lblLength ;

	JLabel lblRagReason ;

	JABSButton btnRagReason ;

	JABSCancelButton btnCancel ;

	JABSButton btnWorkOrder;

	JLabel lblRowLocation ;

	JABSRedisplayField txtRow ;

	JABSRedisplayField txtLocation ;

	JABSRedisplayField txtArea ;

	/**
	 * Unique ID configurations of the current business unit, handed to the scan field.
	 */
	ArrayList<UniqueIdConfiguration> allConfigurations ;

	JLabel lblReplacePrice ;

	JABSRealTextField txtReplacePrice ;

	JABSRedisplayField txtCurrency ;

	JLabel lblActualStock;

	JABSRedisplayField txtActualStock ;

	JLabel lblRoute ;

	JABSRedisplayField txtRoute;

	
	private JABSRedisplayField txtCurrentGrade ;

	private JLabel lblCurrentGrade ;

	/**
	 * Scan screen that opened this panel. When it is a CheckPointScanForm, it is told about the
	 * item after each OK on the unique tab.
	 */
	private JGenericScanPanel scanParentPanel ;

	/**
	 * RECEIVESTOCKROOMSELECTION: 0 offers stockrooms managed or serviced by the current business
	 * unit, 1 only those it manages, and any other value adds no condition.
	 */
	private int settingRECEIVESTOCKROOMSELECTION;

	JLabel lblQtyOrdered ;

	JABSRedisplayField txtQtyOrdered;

	/**
	 * USESTOCKROOMLOCATIONAREA: 1 adds an area field before row and location; 0, also the default
	 * on failure, does not.
	 */
	private int useStockRoomLocationArea;

	/**
	 * True with the CUSTOMERRAGREASON module. Easy care rag reasons are then filtered for the
	 * item's customer.
	 */
	private boolean hasCustomerRagReason;

	/**
	 * Result of the last out-of-service check. With restriction 2 it keeps btnReturn disabled;
	 * choosing rag resets it.
	 */
	private boolean isOutOfService = false;

	/**
	 * Option model for btnReturnToStock and btnReturnToStockNU: value 1 returns to stock, value 2
	 * records as rag.
	 */
	public static class ActionReturnToStockModel extends ABSRBBtnGroupModel
	{
		private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		public ActionReturnToStockModel()
		{
			optionValues = new int[2] ;
			optionText = new String[2] ;
			optionValues[0] = 1 ;
			optionText[0] = res.getString("lblReturn_To_Stock") ;
			optionValues[1] = 2 ;
			optionText[1] = res.getString("lblRecord_as_Rag") ;
		}
	}

	
	/**
	 * Option model for both action groups, with values 1 to 3; the texts come from the same
	 * bundle.
	 */
	public static class ActionModel extends ABSRBBtnGroupModel
	{
		private ABSResourceBundle res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		public ActionModel()
		{
			optionValues = new int[3] ;
			optionText = new String[3] ;
			optionValues[0] = 1 ;
			optionText[0] = res.getString("lblNo_action") ;
			optionValues[1] = 2 ;
			optionText[1] = res.getString("lblDecrease_max") ;
			optionValues[2] = 3 ;
			optionText[2] = res.getString("lblGenerate_wo") ;
		}
	}

	
	/**
	 * Builds the unique tab's components and listeners. jbInit calls it after reading the settings
	 * and before initializeNonUnique, which relies on res and useStockRoomLocationArea set here.
	 */
	protected void initializeUnique()
	{
		res = ABSResourceBundle.getBundle("ReturnToStock_Res") ;
		try {
			 useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex,res.getString("Error")) ;
			useStockRoomLocationArea = 0; //In case of exception or not having the setting we choose 0 as the default value.
		} 
		hasEasyCare = false;
		try {
			// Module checks that fail are only logged and leave the flag false.
			hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
		}
		catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Cannot check module EASYCARE") ;
		}
		hasCustomerRagReason = false;
		try {
			hasCustomerRagReason = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERRAGREASON");
		}
		catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Cannot check module CUSTOMERRAGREASON") ;
		}
		lblEasyCareResidualValueU = new JLabel();
		lblEasyCareResidualValueU.setText("") ;
		lblPrimaryID = new JIDCodeLabel() ;
		lblPrimaryID.setText(res.getString("lblPrimaryID_Text")) ;
		
		// Single-read scan field, over TCP/IP when the ID field is configured for it. Its own
		// error messages are switched off.
		txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication()) ;
		txtPrimaryID.setShowErrorMsg(false) ;
		allConfigurations = getUniqueIdConfigurations() ;
		txtPrimaryID.setUniqueIdConfigurations(allConfigurations) ;
		lblPrimaryID.setLabelFor(txtPrimaryID) ;
		txtPrimaryID.setEditable(true) ;
		
		titleItemDetails =  new JABSFaddingLabel() ;
		titleItemDetails.setText(res.getString("titleItemDetails_Text")) ;
		
		titleModifications =  new JABSFaddingLabel() ;
		titleModifications.setText(res.getString("titleModifications_Text")) ;
		
		lblProductSize = new JLabel() ;
		lblProductSize.setText(res.getString("lblProductSize_Text")) ;
		txtProduct = new JABSRedisplayField() ;
		txtProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblProductSize.setLabelFor(txtProduct) ;
		txtSize = new JABSRedisplayField() ;
		txtSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		
		lblSupplier = new JLabel() ;
		lblSupplier.setText(res.getString("lblSupplier_Text")) ;
		txtSupplier = new JABSRedisplayField() ;
		txtSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblSupplier.setLabelFor(txtSupplier) ;
		
		lblCustomerU = new JLabel(res.getString("lblCustomer")) ;
		txtCustomerU = new JABSRedisplayCustomer(getParentFrame(),"ReturnToStock") ;
		txtCustomerU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblCustomerU.setLabelFor(txtCustomerU) ;
		
		lblWearerU = new JLabel(res.getString("lblWearer")) ;
		txtWearerU = new JABSRedisplayField() ;
		txtWearerU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblWearerU.setLabelFor(txtWearerU) ;
		
		lblLastScanDate = new JLabel() ;
		lblLastScanDate.setText(res.getString("lblLastScanDate_Text"))  ;
		txtLastScanDate = new JABSDateField() ;
		lblLastScanDate.setLabelFor(txtLastScanDate) ;
		
		txtCustomerOwned = new JTextField() ;
		txtCustomerOwned.setEditable(false) ;
		txtCustomerOwned.setBackground(ABSStyleProperties.NEW_RED_COLOR) ;
		txtCustomerOwned.setForeground(Color.white) ;
		lblRoute = new JLabel() ;
		lblRoute.setText(res.getString("lblRoute_Text"))  ;
		txtRoute = new JABSRedisplayField() ;
		txtRoute.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;
		lblRoute.setLabelFor(txtRoute) ;
		
		lblAgeInWeeks = new JLabel() ;
		lblAgeInWeeks .setText(res.getString("lblAgeInWeeks_Text"))  ;
		txtAgeInWeeks = new JABSRedisplayField() ;
		txtAgeInWeeks.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblAgeInWeeks.setLabelFor(txtAgeInWeeks) ;
		
		lblNoWashes = new JLabel() ;
		lblNoWashes.setText(res.getString("lblNoWashes_Text"))  ;
		txtNoWashes = new JABSRedisplayField() ;
		txtNoWashes.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblNoWashes.setLabelFor(txtNoWashes) ;
		
		// The clearField override disables the slot, so a cleared modification slot always looks
		// inactive.
		txtModification1 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		txtModification2 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		txtModification3 = new JABSRedisplayField()
		{
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtModification3.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		lblThereticalGrade1 = new JLabel() ;
		lblThereticalGrade1.setText(res.getString("lblThereticalGrade1_Text"))  ;
		txtQualityGrade1 = new JABSRedisplayField() ;
		txtQualityGrade1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblThereticalGrade1.setLabelFor(txtQualityGrade1) ;
		
		lblThereticalGrade2 = new JLabel() ;
		lblThereticalGrade2.setText(res.getString("lblThereticalGrade1_Text"))  ;
		txtQualityGrade2 = new JABSRedisplayField() ;
		txtQualityGrade2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblThereticalGrade2.setLabelFor(txtQualityGrade2) ;
		
		titleReason = new JABSFaddingLabel() ;
		titleReason.setText(res.getString("titleReason_Text")) ;
		
		titleValue = new JABSFaddingLabel() ;
		titleValue.setText(res.getString("titleValue_Text")) ;
		
		lblReason = new JLabel() ;
		lblReason.setText(res.getString("lblReason_Text"))  ;
		// Descriptions and sort addresses are not loaded for the initial reason list.
		SelectionCriteria scRC = new SelectionCriteria() ;
		scRC.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		scRC.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9) ;
		cmbReason = ReasonCodeComboBox.createComboBox(true, "ReturnToStock", false, scRC) ; 
		cmbReason.setNotNull(true) ;
		cmbReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		btnReason = new JABSButton(res.getString("lblReason_Text")) ;
		btnReason.setEnabled(false) ;
		btnReason.setPreferredSize(new Dimension(120,40)) ;
		btnReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openReasonPane(0) ;
			}
		}) ;
		// On a touch screen, a large button that opens JReasonCodePane replaces the label. Label
		// and button share a grid cell, and only one of them is visible.
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblReason.setVisible(false) ;
			btnReason.setVisible(true) ;
		}
		else
		{
			lblReason.setVisible(true) ;
			btnReason.setVisible(false) ;
		}
		
		// The reason list is refreshed with conditions on garmentReason, invoiceAdjustment and
		// inventoryTrigger, again without descriptions or sort addresses.
		SelectionCriteria sc = new SelectionCriteria() ;
		sc.addCondition("garmentReason", 1, "Y", 9) ;
		sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(7), 9) ;
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(8), 9) ;
		sc.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		sc.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9) ;
		cmbReason.refresh(sc) ;
		cmbReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A reason change clears the cached residual value, because with isBNLCustomer the
				// scheme depends on the reason, and refreshes value, calculated value and
				// replacement price.
				if (cmbReason.getSelectedItem() != null)
				{
					prevResidualValueDTO = null ;
					double resVal = determineResidualValue(uniqueitem) ;
					txtResidualValue.setValue(resVal) ;
					txtCalculatedValue.setValue(txtResidualValue.getValue()) ;
					displayReplacementPrice() ;
					}
				}
		}) ;
		
		lblResidualValue = new JLabel() ; 
		lblResidualValue.setText(res.getString("lblResidualValue_Text")) ;
		// Seven characters, three decimals, at most 100 and positive.
		txtResidualValue= new JABSRealTextField(7) ;
		txtResidualValue.setPreferredSize(new Dimension(40,19)) ;
		txtResidualValue.setFractionDigits(3) ;
		txtResidualValue.setMaxValue(100.0) ;
		txtResidualValue.setPositive(true) ;
		lblResidualValue.setLabelFor(txtResidualValue) ;
		
		lblCalculatedValue = new JLabel() ;
		lblCalculatedValue.setText(res.getString("lblCalculatedValue_Text")) ;
		txtCalculatedValue= new JABSRealTextField(7) ;
		txtCalculatedValue.setFractionDigits(3) ;
		txtCalculatedValue.setPreferredSize(new Dimension(40,19)) ;
		lblCalculatedValue.setLabelFor(txtCalculatedValue) ;
		
		lblAction = new JLabel() ;
		lblAction.setText(res.getString("lblAction_Text")) ;
		// btnAction and btnReturnToStock each get an ActionChangeListener, which tells them apart
		// by event source.
		btnAction = (new ActionModel()).createABSRBBtnGroup() ;
		btnAction.addPropertyChangeListener(new ActionChangeListener()) ;
		
		titleReturn = new JABSFaddingLabel() ;
		titleReturn.setText(res.getString("titleReturn_Text")) ;
		
		titleRag = new JABSFaddingLabel() ;
		titleRag.setText(res.getString("titleRag_Text")) ;
		
		btnReturnToStock = (new ActionReturnToStockModel()).createABSRBBtnGroup() ;
		btnReturnToStock.addPropertyChangeListener(new ActionChangeListener()) ;
		
		cbRelatedToCustomer = new JABSCheckBox() ;
		cbRelatedToCustomer.setText(res.getString("cbRelatedToCustomer_Text")) ;
		// Ticking related to customer sets the related customer, then recomputes the default
		// location and the available stock, which both depend on it.
		cbRelatedToCustomer.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionCheckRelatedToCustomer() ;
				reselectDefaultLocation(true) ;
				calculateAvailableStock() ;
			}
		}) ;
		
		lblGrade = new JLabel() ;
		lblGrade.setText(res.getString("lblReturnGrade")) ;
		lblCurrentGrade = new JLabel() ;
		lblCurrentGrade.setText(res.getString("lblCurrentGrade")) ;
		cmbStockGrade = QualityGradeComboBox.createComboBox() ;
		cmbStockGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		cmbStockGrade.setNotNull(true) ;
		lblGrade.setLabelFor(cmbStockGrade) ;
		
		txtCurrentGrade = new JABSRedisplayField(){
			public void clearField()
			{
				super.clearField() ;
				super.setEnabled(false) ;
			}
		} ;
		txtCurrentGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		lblCurrentGrade.setLabelFor(txtCurrentGrade) ;

		lblWaist = new JLabel() ;
		lblWaist.setText(res.getString("lblWaist_Text")) ;
		cmbWaist = new JABSComboBox(new WaistLengthComboModel(true)) ;
		cmbWaist.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		cmbWaist.setNotNull(true) ;
		// Choosing a waist narrows the length list to sizes with that width; no waist empties it.
		cmbWaist.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (cmbWaist.getSelectedItem() != null)
				{
					((WaistLengthComboModel)cmbLength.getModel()).refresh(((SizeDefinition)cmbWaist.getSelectedItem()).getWidth(), ((ABSPOTableModel)cmbSize.getModel()).getDataArray()) ;
				}
				else
				{
					((WaistLengthComboModel)cmbLength.getModel()).setDataArray(null) ;
				}
			}
		}) ;
		lblWaist.setLabelFor(cmbWaist) ;
		
		lblLength = new JLabel() ;
		lblLength.setText(res.getString("lblLength_Text")) ;
		cmbLength = new JABSComboBox(new WaistLengthComboModel(false)) ;
		cmbLength.setNotNull(true) ;
		cmbLength.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				reselectDefaultLocation(true) ;
			}
		}) ;
		cmbLength.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		lblLength.setLabelFor(cmbLength) ;
		
		lblSize = new JLabel() ;
		lblSize.setText(res.getString("lblSize_Text")) ;
		cmbSize = SizeDefinitionComboBox.createComboBox() ;
		cmbSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD) ;
		cmbSize.setNotNull(true) ;
		// Property events of cmbSize reach propertyChange, which re-evaluates locations and the OK
		// button. The action listener recomputes the location and rechecks out of service.
		cmbSize.addPropertyChangeListener(this) ;
		cmbSize.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				reselectDefaultLocation(true) ;
				checkOOS();
			}
		}) ;
		
		lblSize.setLabelFor(cmbSize) ;
		
		lblRagReason = new JLabel() ;
		lblRagReason.setText(res.getString("lblRagReason_Text")) ;
		// Rag reasons for dialog ReturnToStock, loaded without descriptions.
		cmbRagReason = RagReasonComboBox.createComboBox(true, "ReturnToStock", false) ;
		cmbRagReason.setPreferredSize(new Dimension(150, 19)) ;
		cmbRagReason.setNotNull(true) ;
		
		lblRagReason.setLabelFor(cmbRagReason) ;
		SelectionCriteria scRagReason = new SelectionCriteria() ;
		scRagReason.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9) ;
		cmbRagReason.refresh(true, "ReturnToStock", -1L, scRagReason) ;
		
		btnRagReason= new JABSButton(res.getString("lblRagReason_Text")) ;
		btnRagReason.setEnabled(false) ;
		btnRagReason.setPreferredSize(new Dimension(120,40)) ;
		btnRagReason.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				openReasonPane(1) ;
			}
		}) ;
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblRagReason.setVisible(false) ;
			btnRagReason.setVisible(true) ;
		}
		else
		{
			lblRagReason.setVisible(true) ;
			btnRagReason.setVisible(false) ;
		}
		
		cbLinearDepreciation = new JABSCheckBox() ;
		cbLinearDepreciation.setText(res.getString("cbLinearDepreciation")) ;
		cbLinearDepreciation.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionLinearDepreciation() ;
			}
		}) ;
		
		lblReplacePrice = new JLabel() ;
		lblReplacePrice.setText(res.getString("lblReplacePrice")) ;
		txtReplacePrice = new JABSRealTextField() ;
		txtReplacePrice.setNoOfChars(10) ;
		txtCurrency = new JABSRedisplayField() ;
		txtCurrency.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		lblStockGrade = new JLabel() ;
		Font font = lblStockGrade.getFont() ;
		lblStockGrade.setFont(font.deriveFont(Font.BOLD)) ;
		lblStockGrade.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD) ;
		
		// The override applies to every caller, including propertyChange, so a restriction 2
		// out-of-service result wins over filled-in fields.
		btnReturn = new JABSOKButton()
		{
			public void setEnabled(boolean b)
			{
				// Out-of-service items with restriction 2 can never be returned
				super.setEnabled(b && (!isOutOfService || oosRestriction == null || oosRestriction.getID() != 2L) );
			}
		};
		
		btnReturn.setText(res.getString("btnReturn_Text")) ;
		btnReturn.setFont(ABSScanSettings.IDCODE_FONT) ;
		btnReturn.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// When the item has emblems, the detach dialog is shown first; otherwise the
				// return or rag starts at once. A CheckPointScanForm parent is told about the item
				// afterwards in both cases.
				if (hasUniqueItemEmblems())
				{
					actionDetachEmblems();
				}
				else
				{
					actionReturnToStockOrRagReason();
				}
				if (scanParentPanel != null && scanParentPanel instanceof CheckPointScanForm)
				{
					((CheckPointScanForm)scanParentPanel).itemRagged(uniqueitem);
				}
			}
		}) ;
		
		btnCancel = new JABSCancelButton() ;
		btnCancel.setFont(ABSScanSettings.IDCODE_FONT) ;
		btnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionBtnCancel() ;
			}
		}) ;
		
		// Add key action to close
		AbstractAction closeAction = new AbstractAction("close") {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Will consume escape key
				actionBtnCancel() ;
			}
		} ;
		// Escape, on key release, anywhere in the focused window triggers the cancel action.
		btnCancel.setTABTraverseable(false) ;
		btnCancel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "close");
		btnCancel.getActionMap().put(closeAction.getValue(Action.NAME), closeAction);
		btnClearModifications = new JABSButton() ;
		// The text depends on iEditModifications, which jbInit reads before calling this method.
		btnClearModifications.setText(iEditModifications == 1? res.getString("titleClear_Edit_Modifications") : res.getString("btnClearModifications_Text")) ;
		btnClearModifications.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionClearModifications() ;
			}
		}) ;
		btnClearModifications.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		btnWorkOrder = new JABSButton() ;
		btnWorkOrder.setText(res.getString("titleWorkOrder")) ;
		btnWorkOrder.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				actionWorkOrder() ;
			}
		}) ;
		
		// The row location label mentions the area only when areas are used.
		if(useStockRoomLocationArea == 0) {
			lblRowLocation = new JLabel(res.getString("lblRow_Location")) ;
		}
		else {
			lblRowLocation = new JLabel(res.getString("lblArea_Row_Location"));
		}
		txtRow = new JABSRedisplayField() ;
		txtRow.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		txtLocation = new JABSRedisplayField() ;
		txtLocation.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		
		if(useStockRoomLocationArea == 1) {
			txtArea = new JABSRedisplayField();
			txtArea.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
		
		btnRowLocation = new RowLocationButton(this, MainFrame.getInstance())
		{
			// Limits the stockroom choice according to RECEIVESTOCKROOMSELECTION.
			public SelectionCriteria getSelectionCriteriaForStockRoomCombo()
			{
				SelectionCriteria sc = new SelectionCriteria() ;
				if (settingRECEIVESTOCKROOMSELECTION == 0)
				{
					sc.addCondition("MANAGEDBYBUorSERVICINGBU", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9) ;
				}
				else if (settingRECEIVESTOCKROOMSELECTION == 1)
				{
					sc.addCondition("managedByBU", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9) ;
				}
				return sc ;
			}
		} ;
		// Choices fire the property rowLocation, handled in propertyChange; only one location can
		// be chosen here.
		btnRowLocation.setFirePropertyName("rowLocation") ;
		btnRowLocation.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION) ;
		btnRowLocation.setPreferredSize(ABSGridBagPanel.TINY_FIELD) ;
		lblActualStock = new JLabel() ;
		lblActualStock.setText(res.getString("lblActualStock")) ;
		txtActualStock = new JABSRedisplayField() ;
		txtActualStock.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;
		
		lblQtyOrdered = new JLabel() ;
		lblQtyOrdered.setText(res.getString("lblQtyOrdered"));
		txtQtyOrdered = new JABSRedisplayField() ;
		txtQtyOrdered.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD) ;

	}

    // current row location fields, cast in this RowLocationFieldsDTO bean
    RowLocationFieldsDTO currentRowLocationFieldsDTO;

    JABSWearerEmploymentSearchField srfWearer;

    ProductComboBox cmbProduct;

    SizeDefinitionComboBox cmbSizeDefinition;

    JABSRedisplayField txtModificationNU1;

    JABSRedisplayField txtModificationNU2;

    JABSRedisplayField txtModificationNU3;

    JABSButton btnReasonNU;

    JABSButton btnRagReasonNU;

    JLabel lblStockGradeNU;

    // id of the last wearer inventory shown in the table
    long prevWI = -1;

    JABSDateField txtDateInactive;

    /**
     * Default reason derived from flags for the last not-unique selection. actionSelectNonUnique
     * clears the reason when a default existed before and none applies now.
     */
    private ReasonCode defaultReasonCodeNU = null;

    // 0: preselect the theoretical return grade, 1: preselect no grade
    private int SHOWDEFAULTRETURNGRADE;

    /**
     * True when the company short name equals LST. Ordered quantities by reservation are then
     * shown next to the available stock.
     */
    private boolean isLST;

    JABSRedisplayField txtQtyOrderedNU;

    /**
     * Available stock last computed for the unique tab, with negative values clamped to 0. Ordered
     * quantities above it are marked yellow.
     */
    long stockAvailable;

    long stockAvailableNU;

    private JLabel lblEasyCareResidualValueNU;

    public boolean warningsForHUE() {
        return true;
    }

    // ########### NON UNIQUE HANDLERS ##################
    // when a new customer is selected, reset everything and enable the wearer selection
    public void customerSelected() {
        // Handler of the customer search. A chosen customer resets the wearer, filters the wearer
        // search by it and empties the table; a customer with its own rag reasons gets the rag and
        // reason lists refreshed for it. No customer disables the wearer search.
        this.wearerEmployment = null;
        if (srfCustomer.getSelectedCustomer() != null) {
            this.customer = srfCustomer.getSelectedCustomer();
            srfWearer.setPersistentObject(null);
            srfWearer.setCustomerToFilterFor(srfCustomer.getSelectedCustomer());
            srfWearer.setEnabled(true);
            garmentsTable.getTableModel().removeAllRows();
            srfWearer.requestFocus();
            garmentsTable.setCurrentSelectionCriteria(null);
            if (customer.isHasRagReasons()) {
                cmbRagReasonNU.refresh(true, "ReturnToStock", customer.getID());
                cmbReasonNU.refreshForRagBatch(true, customer.getID());
            }
        } else {
            customer = null;
            srfWearer.setEnabled(false);
            garmentsTable.getTableModel().removeAllRows();
        }
    }

    // loads the selected wearer employment and the products that can be returned
    protected void wearerSelected() {
        // Handler of the wearer search. Choosing the same employment again only re-enables the
        // product combo. A new one is reloaded in full, since its inventories and modifications
        // are needed later; products available for non-pool work orders are offered, and the
        // wearer's inactive date is shown, red when already past.
        if (srfWearer.getPersistentObject() != null && customer != null) {
            cmbProduct.setEnabled(true);
            if (wearerEmployment != null && wearerEmployment.getID() == srfWearer.getPersistentObject().getID()) {
                return;
            }
            garmentsTable.setCurrentSelectionCriteria(null);
            wearerEmployment = (WearerEmployment) srfWearer.getPersistentObject();
            getRootPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
            try {
                // we need the full wearer employment later about inventory and modifications
                wearerEmployment = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(wearerEmployment.getID());
                cmbProduct.refreshForWorkOrderNonPool(customer.getID(), wearerEmployment);
                cmbProduct.setEnabled(true);
                Wearer wearer = ((WearerEmployment) srfWearer.getPersistentObject()).getWearer();
                wearer = ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(wearer.getID());
                txtDateInactive.setDate(wearer.getDateInactive());
                txtDateInactive.setEnabled(false);
                if (ABSUtil.compareSQLDates(new java.sql.Date(System.currentTimeMillis()), wearer.getDateInactive()) > 0) {
                    txtDateInactive.setBackground(ABSStyleProperties.NEW_RED_COLOR);
                }
                if (cmbProduct.getSelectedItem() == null) {
                    garmentsTable.getTableModel().removeAllRows();
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            getRootPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else {
            garmentsTable.getTableModel().removeAllRows();
            cmbProduct.setEnabled(false);
            lblEasyCareResidualValueNU.setText("");

        }
    }

    // select the first wearerInventory for that product and size
    private void actionWearerInventorySelected() {
        // Finds the first inventory of the employment with the selected product and size and loads
        // its items into the table; wearerEmployment must be set. With easy care, the label shows
        // whether the product list is easy care; that lookup reads the inventory's finishing
        // method, and a failure there is reported while the method continues.
        Product product = (Product) cmbProduct.getSelectedItem();
        SizeDefinition size = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
        if (size == null) {
            return;
        }
        wearerInventory = null;
        if (wearerEmployment.getWearerInventories() != null) {
            for (Iterator it = wearerEmployment.getWearerInventories().iterator(); it.hasNext();) {
                WearerInventory wi = (WearerInventory) it.next();
                if (product == null || wi.getProduct().getID() != product.getID() || wi.getSizeDefinition().getID() != size.getID()) {
                    continue;
                }
                wearerInventory = wi;
                break;
            }
        }
        if (hasEasyCare) {
            try {
                boolean b = ProxyAppServer.getInstance().getProductMgr().isEasyCareFromPLPC(product.getID(), size.getID(), wearerInventory.getFinishingMethod().getID(), srfCustomer.getSelectedCustomer().getID());
                lblEasyCareResidualValueNU.setText((b ? res.getString("lblEasyCareYes") : res.getString("lblEasyCareNo")));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        if (wearerInventory == null) {

            return;
        }
        // repopulate only for a different inventory
        if (wearerInventory.getID() == prevWI) {
            return;
        }
        // The table is emptied only when a different inventory was found; no match leaves the
        // previous rows and wearerInventory null.
        garmentsTable.getTableModel().removeAllRows();
        // first wearer inventory modification
        if (wearerInventory.getAllModifications() != null && wearerInventory.getAllModifications().size() > 0) {
            // Modifications go into the slots by list position, not by sequence number as on the
            // unique tab.
            WearerInventoryModification modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(0);
            if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                txtModificationNU1.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
            } else {
                txtModificationNU1.setText(modif.getCode());
            }
            // second wearer inventory modification
            if (wearerInventory.getAllModifications().size() > 1) {
                modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(1);
                if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtModificationNU2.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtModificationNU2.setText(modif.getCode());
                }
            }
            // third wearer inventory modification
            if (wearerInventory.getAllModifications().size() > 2) {
                modif = (WearerInventoryModification) wearerInventory.getAllModifications().get(2);
                if (modif.getDescription(ABSSettings.getCurrentLanguage()) != null) {
                    txtModificationNU3.setText(modif.getCode(), modif.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
                } else {
                    txtModificationNU3.setText(modif.getCode());
                }
            }
        } else {
            txtModificationNU1.setText("");
            txtModificationNU2.setText("");
            txtModificationNU3.setText("");
        }
        // fill the table with the items of the inventory
        garmentsTable.populate(wearerInventory);
        // Remembered so that selecting the same inventory again does not reload the table;
        // switching tabs resets it to -1.
        prevWI = wearerInventory.getID();
        garmentsTable.setAccessLevel(0);
    }

    // returns a data containing the existance of a selection (boolean) and the issueDate (of the first selected item)
    private ArrayList getIssueDateNU() {
        // Returns [Boolean somethingSelected, Date issueDate] from the first selected row in table
        // order; issueDate is null when nothing is selected.
        boolean somethingSelected = false;
        Date issueDate = null;
        ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            for (Iterator it = dataArray.iterator(); it.hasNext();) {
                NonUniqueItem obj = (NonUniqueItem) it.next();
                if (obj.isSelected()) {
                    somethingSelected = true;
                    issueDate = obj.getIssueDate();
                    break;
                }
            }
        }
        ArrayList retValues = new ArrayList(2);
        retValues.add(Boolean.valueOf(somethingSelected));
        retValues.add(issueDate);
        return retValues;
    }

    // updates the txtNrItemsSelected
    private void calculateNrItemsSelected() {
        // Counts the selected rows and shows the count when the table has that field.
        int nrItemsSelected = 0;
        ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
        if (dataArray != null) {
            Iterator<NonUniqueItem> it = dataArray.iterator();
            while (it.hasNext()) {
                NonUniqueItem obj = it.next();
                if (obj.isSelected()) {
                    nrItemsSelected++;
                }
            }
        }
        if (garmentsTable.getTxtNrItemsSelected() != null) {
            garmentsTable.getTxtNrItemsSelected().setText("" + nrItemsSelected);
        }
    }

    // updates the return fields for the current selection of non unique items
    private void actionSelectNonUnique() {
        // quantity of non unique items selected
        calculateNrItemsSelected();
        // Runs on every change of the table model, including ticking a row.
        ArrayList al = getIssueDateNU();
        boolean somethingSelected = (Boolean) al.get(0);
        Date issueDate = (Date) al.get(1);
        ReasonCode rc = getDefaultReasonCodeForNonUnique();
        boolean prevDefault = false;
        // prevDefault is true when the previous selection had a flag default reason and the new
        // one has none; the reason is then cleared rather than keeping the flag's reason.
        prevDefault = defaultReasonCodeNU != null && rc == null;
        if (somethingSelected) {
            // Sizes are refreshed for the inventory's product. The size layout is rebuilt only
            // when the size differs from the last one used, which a submit resets to null.
            cmbSizeNU.refresh(wearerInventory.getProduct().getID(), false);
            // only when the size differs from the previous one
            if (previousSizeDefinitionNU == null || previousSizeDefinitionNU.getID() != ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID()) {
                actionSizeNUSelected((SizeDefinition) cmbSizeDefinition.getSelectedItem());
            }
            txtResidualValueNU.setEnabled(true);
            // first set the residualValue then the calculatedValue,
            // the residual value will become the default for the new calculated value
            txtResidualValueNU.setValue(determineResidualValueNU(issueDate));
            txtCalculatedValueNU.setEnabled(false);
            txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
            // The return or rag choice goes back to the last one used on this tab.
            btnReturnToStockNU.setEnabled(true);
            btnReturnToStockNU.setSelectedValue(prevActionNU);
            // refresh the grades for the selected product
            Product product = (Product) cmbProduct.getSelectedItem();


            // Products that do not use the defect grade category get only the new and used grades.
            if (product != null && product.isUseGradeCategoryDefect() == false) {
                cmbStockGradeNU.refreshOnlyForNewAndUsed();
            } else {
                cmbStockGradeNU.refresh();
            }
            // On a touch screen the reason is chosen through the pane, so the combo stays
            // disabled.
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnReasonNU.setEnabled(true);
                cmbReasonNU.setEnabled(false);
            } else {
                cmbReasonNU.setEnabled(true);
            }
            if (hasEasyCare) {
                cmbReasonNU.refreshForEasyCare(product.getID(), ((SizeDefinition) cmbSizeDefinition.getSelectedItem()).getID(), wearerInventory.getFinishingMethod().getID(), srfCustomer.getSelectedCustomer().getID());
            }
            // A flag default reason wins. Otherwise the last reason is kept, unless it came from a
            // flag default that no longer applies.
            this.defaultReasonCodeNU = rc;
            if (rc != null) {
                cmbReasonNU.setSelectedItem(rc);
            } else {
                cmbReasonNU.setSelectedItem(prevReasonCodeNU);
                if (prevDefault) {
                    cmbReasonNU.clearField();
                }
            }
            // The value is recomputed once a reason is set, since with isBNLCustomer the scheme
            // can depend on it.
            if (cmbReasonNU.getSelectedItem() != null) {
                // calculate the new residual value
                double resVal = determineResidualValueNU(issueDate);
                txtResidualValueNU.setValue(resVal);
                txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
            }
            // set the default value for the stock grade from settings
            if (SHOWDEFAULTRETURNGRADE == 0) {
                // Setting 0 preselects the theoretical grade for the age, and the product's
                // default grade then overrides it; the last used grade fills in only when nothing
                // was selected. Setting 1 leaves the grade empty.
                cmbStockGradeNU.setSelectedItem(determineTheoreticalGradeForAgeInWeeksNU(this.ageInWeeksNU));

                if (product != null && product.getDefaultQualityGrade() != null) {
                    cmbStockGradeNU.setSelectedItem(product.getDefaultQualityGrade());
                }else if(cmbStockGradeNU.getSelectedItem() == null){
                    cmbStockGradeNU.setSelectedItem(prevQualityGrade);
                }
            } else if (SHOWDEFAULTRETURNGRADE == 1) {
                cmbStockGradeNU.setSelectedItem(null);
            }
            actionStockGradeNUSelected();
            // OK stays disabled here; propertyChange enables it once the required fields are
            // filled.
            btnReturnNU.setEnabled(false);
            displayReplacementPriceNU();
            reselectDefaultLocation(false);
            this.revalidate();
            enableActionNU();

        } else {
            // Nothing selected: every input below the table is disabled and the action choice is
            // cleared.
            cmbReasonNU.setEnabled(false);
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnReasonNU.setEnabled(false);
            }
            if (prevDefault) {
                cmbReasonNU.clearField();
            }

            txtResidualValueNU.setEnabled(false);
            txtCalculatedValueNU.setEnabled(false);
            btnReturnToStockNU.setEnabled(false);
            cbRelatedToCustomerNU.setEnabled(false);
            cmbStockGradeNU.setEnabled(false);
            cmbSizeNU.setEnabled(false);
            cmbWaistNU.setEnabled(false);
            cmbLengthNU.setEnabled(false);
            cmbRagReasonNU.setEnabled(false);
            if (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) {
                btnRagReasonNU.setEnabled(false);
            }
            btnReturnNU.setEnabled(false);
            displayReplacementPriceNU();
            btnActionNU.setSelectedValueNone();
            btnActionNU.setEnabled(false);
            if (isLST) {
                txtQtyOrderedNU.setText("");
            }
        }
    }

    /**
     * Reacts to a unique grade choice. The label tells whether the grade is a defect, new or used
     * grade; then the default location, available stock and, for isLST with a stockroom, the
     * ordered quantity are refreshed, the latter yellow when it exceeds the stock. Finally the
     * out-of-service check runs with the new grade.
     */
    public void actionStockGradeSelected() {
        lblStockGrade.setText("");
        if (cmbStockGrade.getSelectedItem() == null) {
            return;
        }
        QualityGrade qg = (QualityGrade) cmbStockGrade.getSelectedItem();
        if (qg.isDefectItem()) {
            lblStockGrade.setText(res.getString("lblStockGradeDefect_Text"));
        } else if (qg.isNewGarment()) {
            lblStockGrade.setText(res.getString("lblStockGrade_Text"));
        } else {
            lblStockGrade.setText(res.getString("lblStockGrade_Text1"));
        }
        reselectDefaultLocation(true);

        calculateAvailableStock();
        if (isLST && btnRowLocation.getStockRoom() != null) {
            long qtyOrdered = determineOrderedQtyByReservation(uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), btnRowLocation.getStockRoom().getID(), qg.getPriority(), uniqueitem.getID());
            txtQtyOrdered.setText(qtyOrdered + "");
            if (qtyOrdered > stockAvailable) {
                txtQtyOrdered.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
            }
        }

        checkOOS();
    }

    /**
     * Not-unique counterpart. The ordered quantity is asked with the current business unit's ID in
     * the stockroom position and no item (-1), and with the length combo's size when that is shown
     * with a different size.
     */
    public void actionStockGradeNUSelected() {
        lblStockGradeNU.setText("");
        long qtyOrdered = 0;
        if (cmbStockGradeNU.getSelectedItem() != null) {
            QualityGrade qg = (QualityGrade) cmbStockGradeNU.getSelectedItem();
            if (qg.isDefectItem()) {
                lblStockGradeNU.setText(res.getString("lblStockGradeDefect_Text"));
            } else if (qg.isNewGarment()) {
                lblStockGradeNU.setText(res.getString("lblStockGrade_Text"));
            } else {
                lblStockGradeNU.setText(res.getString("lblStockGrade_Text1"));
            }
            reselectDefaultLocation(false);
            calculateAvailableStockNU();
            if (isLST) {
                long sizeID = wearerInventory.getSizeDefinition().getID();
                if (cmbLengthNU.isVisible() && cmbLengthNU.getSelectedItem() != null && ((SizeDefinition) cmbLengthNU.getSelectedItem()).getID() != sizeID) {
                    sizeID = ((SizeDefinition) cmbLengthNU.getSelectedItem()).getID();
                }

                qtyOrdered = determineOrderedQtyByReservation(wearerInventory.getProduct().getID(), sizeID, ABSSettings.getCurrentBusinessUnit().getID(), qg.getPriority(), -1);
                txtQtyOrderedNU.setText(qtyOrdered + "");
                if (qtyOrdered > stockAvailableNU) {
                    txtQtyOrderedNU.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
                }
            }
            checkOOSForNU();
        }
    }

    // compares the given fields with the current row location fields; qtyRequired is not compared
    protected boolean isSameRowLocationFieldsDTO(Product product, SizeDefinition sizeDefinition, Customer customerRelated, boolean customerOwned, QualityGrade qualityGrade, int qtyRequired) {
        // Tells whether default locations were already computed for these inputs. Related
        // customers match when either side is null, so switching between no related customer and
        // one reuses the cache, and qtyRequired is ignored. Any exception, such as a null grade,
        // is logged and answers false.
        try {
            if (currentRowLocationFieldsDTO == null) {
                return false;
            }
            return (currentRowLocationFieldsDTO.getProduct().getID() == product.getID()
                    && currentRowLocationFieldsDTO.getSizeDefinition().getID() == sizeDefinition.getID()
                    && (currentRowLocationFieldsDTO.getCustomerRelated() == null || customerRelated == null
                    || currentRowLocationFieldsDTO.getCustomerRelated().getID() == customerRelated.getID())
                    && currentRowLocationFieldsDTO.isCustomerOwned() == customerOwned
                    && currentRowLocationFieldsDTO.getQualityGrade().getID() == qualityGrade.getID());
        } catch (Exception e) {
            ExceptionHandler.addToLog("Error on isSameRowLocationFieldsDTO:" + e.getMessage());
        }
        return false;
    }

	/**
	 * Recomputes the default stock locations and shows them. For the unique tab it acts only for a
	 * return to stock with an item. The cache key uses the item's stored product and size, not the
	 * size picked in the combo, so a changed size alone reuses the cached locations.
	 */
	protected void reselectDefaultLocation(boolean forUnique) {
		if (forUnique) {
			Customer custRelated = null;
			// Get Customer
			if ((uniqueitem != null) && (cbRelatedToCustomer.isSelected()))
				custRelated = uniqueitem.getRelatedCustomer();

			if (btnReturnToStock.getSelectedValue() == 1 && uniqueitem != null) {
				if (pants)
					previousSizeDefinition = (SizeDefinition) cmbLength.getSelectedItem();
				else
					previousSizeDefinition = (SizeDefinition) cmbSize.getSelectedItem();
				previousQualityGrade = (QualityGrade) cmbStockGrade.getSelectedItem();
				if (isSameRowLocationFieldsDTO(uniqueitem.getProduct(), uniqueitem.getSizeDefinition(), custRelated,
						txtCustomerOwned.isVisible(), previousQualityGrade, 1)) {
					stockRoomLocations = currentRowLocationFieldsDTO.getStockRoomLocationList();
				} else {
					btnRowLocation.setFields(uniqueitem.getProduct(), uniqueitem.getSizeDefinition(), custRelated,
							txtCustomerOwned.isVisible(), previousQualityGrade, 1);
					stockRoomLocations = btnRowLocation.getDefaultLocations();
					currentRowLocationFieldsDTO = new RowLocationFieldsDTO(uniqueitem.getProduct(),
							uniqueitem.getSizeDefinition(), custRelated, txtCustomerOwned.isVisible(),
							previousQualityGrade, 1);
					currentRowLocationFieldsDTO.setStockRoomLocationList(stockRoomLocations);
				}
			} else {
				return;
			}

			// Status "25", or status "10" with confirm-pick-no-scan on: show the item's own fixed location
			if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getStatus() != null
					&& ("25".equals(uniqueitem.getStatus().getCode()) ||
							("10".equals(uniqueitem.getStatus().getCode()) && 
									confirmPickNoScan == 1))) {
				// Such an item shows its own fixed location instead of the defaults; without one,
				// the fields keep their previous text.
				StockRoomLocation srl = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation();
				if (srl != null) {
					if (useStockRoomLocationArea == 1)
						txtArea.setText(srl.getAreaCode());

					txtRow.setText(srl.getRowCode());

					txtLocation.setText(srl.getLocationCode());
				}

			} else {
				displayRowLocationInfo(stockRoomLocations, true);
			}

		} else if (!forUnique) { // if not for unique item - non-unique item
			// The not-unique tab needs a wearer inventory and return to stock. It has no cache,
			// never counts items as customer owned, and asks for one item.
			if (btnRowLocationNU == null || wearerInventory == null)
				return;

			if (btnReturnToStockNU.getSelectedValue() != 1)
				return;

			Customer custRelated = null;
			// Get Customer.
			if (cbRelatedToCustomerNU.isSelected())
				custRelated = srfCustomer.getSelectedCustomer();

			if (pantsNU)
				previousSizeDefinitionNU = (SizeDefinition) cmbLengthNU.getSelectedItem();
			else
				previousSizeDefinitionNU = (SizeDefinition) cmbSizeNU.getSelectedItem();
			previousQualityGradeNU = (QualityGrade) cmbStockGradeNU.getSelectedItem();
			btnRowLocationNU.setFields(wearerInventory.getProduct(), previousSizeDefinitionNU, custRelated, false, previousQualityGradeNU, 1);
			stockRoomLocations = btnRowLocationNU.getDefaultLocations();
			displayRowLocationInfo(stockRoomLocations, false);
		}
	}

	JLabel lblCustomer;

	JLabel lblWearer;

	JLabel lblProduct;

	JLabel lblSizeDefinition;

	// actions panel (NU)
	JABSFaddingLabel titleActionsNU;

 // issued garments table

	// real time info display fields (NU)
	JABSFaddingLabel titleReasonNU;

	JABSFaddingLabel titleValueNU;

	JLabel lblReasonNU;

	JLabel lblResidualValueNU;

	JLabel lblCalculatedValueNU;

	// User interface action readout (NU)
	JLabel lblActionNU;

	// console buttons (NU):
	// Return to Stock or Record As Rag buttons and Return button:
	JABSFaddingLabel titleReturnNU;

	// title for the record as rag case:
	JABSFaddingLabel titleRagNU;

	JLabel lblGradeNU;

	JLabel lblRagReasonNU;

	JLabel lblRowLocationNU;

	JABSRedisplayField txtRowNU;

	JABSRedisplayField txtLocationNU;

	JABSRedisplayField txtAreaNU;

	JABSCancelButton btnCancelNU;

	JLabel lblReplacePriceNU;

	JABSRealTextField txtReplacePriceNU;

	JABSRedisplayField txtCurrencyNU;

	JLabel lblDateInactive;

	JLabel lblActualStockNU;

	JABSRedisplayField txtActualStockNU;

	JLabel lblQtyOrderedNU;

	
	/**
	 * initialize all components for the non unique product panel
	 */
	protected void initializeNonUnique()
	{
		// nothing to build without a parent form
		if (getParentDataEntryForm() == null)
			return;

		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		// The customer search filters for processed or default business unit via stockroom,
		// includes inactive customers, and covers customer rag reasons.
		srfCustomer = new JABSCustomerSearchField()
		{
			/**
			 * ignore requests to disable the field
			 */
			public void setEnabled(boolean b)
			{
				if (b)
				{
					super.setEnabled(b);
				}
			}
		};
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfCustomer.setFilterForProcessedOrDefaultBU(false);
		srfCustomer.setFilterForProcessedOrDefaultBUviaSR(true);
		srfCustomer.setFilterForActive(false);
		srfCustomer.setCustomerRagReason(true);
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				customerSelected();
			}
		});
		lblEasyCareResidualValueNU = new JLabel();
		lblEasyCareResidualValueNU.setText("");

		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		srfWearer = new JABSWearerEmploymentSearchField();
		srfWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfWearer.setNotNull(true);
		srfWearer.setFilterForActive(false);
		srfWearer.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				wearerSelected();
			}
		});
		lblWearer.setLabelFor(srfWearer);

		lblDateInactive = new JLabel();
		lblDateInactive.setText(res.getString("lblEndDate"));
		txtDateInactive = new JABSDateField();

		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbProduct.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				if (cmbProduct.getSelectedItem() != null)
				{
					// refresh size definition combo box
					cmbSizeDefinition.refreshForWearerEmployment(
							((Product) cmbProduct.getSelectedItem()).getID(),
							wearerEmployment);

					// The size combo is usable only when the wearer has more than one size for the
					// product. The first size is selected, then the inventory is looked up and out
					// of service checked.
					if (((ABSPOTableModel) cmbSizeDefinition.getModel())
									.getDataArray() != null && ((ABSPOTableModel) cmbSizeDefinition
									.getModel()).getDataArray().size() > 1)
						cmbSizeDefinition.setEnabled(true);
					else
						cmbSizeDefinition.setEnabled(false);
					cmbSizeDefinition.setSelectedIndex(0);
					// refresh table: products or size definitions have changed:
					actionWearerInventorySelected();
					checkOOSForNU();
				}
				else
				{
					((ABSPOTableModel) cmbSizeDefinition.getModel())
							.removeAllRows();
					cmbSizeDefinition.setSelectedItem(null);
					cmbSizeDefinition.setEnabled(false);
					// refresh table: products or size definitions have changed:
					garmentsTable.getTableModel().removeAllRows();
					lblEasyCareResidualValueNU.setText("");

				} // end if - else
			}
		});
		lblProduct.setLabelFor(cmbProduct);

		lblSizeDefinition = new JLabel();
		lblSizeDefinition.setText(res.getString("lblSize_Text"));
		cmbSizeDefinition = SizeDefinitionComboBox.createComboBox();
		cmbSizeDefinition.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSizeDefinition.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// refresh table: products or size definitions have changed:
				actionWearerInventorySelected();
			} // end actionPerformed
		}); // end ActionListener
		lblSizeDefinition.setLabelFor(cmbSizeDefinition);

		txtModificationNU1 = new JABSRedisplayField();
		txtModificationNU1.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtModificationNU2 = new JABSRedisplayField();
		txtModificationNU2.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		txtModificationNU3 = new JABSRedisplayField();
		txtModificationNU3.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		titleActionsNU = new JABSFaddingLabel();
		titleActionsNU.setText(res.getString("titleActions_Text"));
		garmentsTable = new NonUniqueItemsTable(this);

		garmentsTable.setPreferredSize(new Dimension(600, 200));

		// Any table change, ticking a row included, reruns actionSelectNonUnique, which rebuilds
		// the lower part of the tab.
		garmentsTable.getTableModel().addTableModelListener(
				new TableModelListener()
				{
					@Override
                    public void tableChanged(TableModelEvent e)
					{
						actionSelectNonUnique();
					}
				});

		// labels Reason and Value
		titleReasonNU = new JABSFaddingLabel();
		titleReasonNU.setText(res.getString("titleReason_Text"));
		titleValueNU = new JABSFaddingLabel();
		titleValueNU.setText(res.getString("titleValue_Text"));

		// dynamic reason selection components: for garment reason select:
		lblReasonNU = new JLabel();
		lblReasonNU.setText(res.getString("lblReason_Text"));
		SelectionCriteria scRCNU = new SelectionCriteria();
		scRCNU.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true),
				9);
		scRCNU.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9);

		cmbReasonNU = ReasonCodeComboBox.createComboBox(true, "ReturnToStock",
				false, scRCNU);
		cmbReasonNU.setNotNull(true);
		cmbReasonNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		
		btnReasonNU = new JABSButton(res.getString("lblReason_Text"));
		btnReasonNU.setEnabled(false);
		btnReasonNU.setPreferredSize(new Dimension(120, 40));
		btnReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				openReasonPane(2);
			}
		});
		
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblReasonNU.setVisible(false);
			btnReasonNU.setVisible(true);
		}
		else
		{
			lblReasonNU.setVisible(true);
			btnReasonNU.setVisible(false);
		}
		
		
		// create criteria so the reason list only contains garment reasons
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("garmentReason", 1, "Y", 9);
		// filter for customer bill entry not invoice adjust
		sc.addCondition("invoiceAdjustment", 2, Integer.valueOf(1), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(4), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(7), 9);
		sc.addCondition("inventoryTrigger", 2, Integer.valueOf(8), 9);
		sc.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9);
		sc.addCondition("doNotLoadSortAdress", 1, Boolean.valueOf(true), 9);
		cmbReasonNU.refresh(sc);

		// change the residual value and calc value based on the new selection
		cmbReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// recalculate residual value and calc value
				if (cmbReasonNU.getSelectedItem() != null)
				{
					// The issue date of the first selected row is the age basis; with no selection
					// it is null.
					ArrayList al = getIssueDateNU();
					double resVal = determineResidualValueNU((Date) al.get(1));
					txtResidualValueNU.setValue(resVal);
					txtCalculatedValueNU.setValue(txtResidualValueNU.getValue());
					displayReplacementPriceNU();
				} // end if
			} // end actionPerformed
		});

		lblResidualValueNU = new JLabel();
		lblResidualValueNU.setText(res.getString("lblResidualValue_Text"));
		// Seven characters with three decimals, at most 100.
		txtResidualValueNU = new JABSRealTextField(7, 3);
		txtResidualValueNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		txtResidualValueNU.setMaxValue(100.0);
		lblResidualValueNU.setLabelFor(txtResidualValueNU);

		lblCalculatedValueNU = new JLabel();
		lblCalculatedValueNU.setText(res.getString("lblCalculatedValue_Text"));
		txtCalculatedValueNU = new JABSRealTextField(7, 3);
		txtCalculatedValueNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblCalculatedValueNU.setLabelFor(txtCalculatedValueNU);

		lblActionNU = new JLabel();
		lblActionNU.setText(res.getString("lblAction_Text"));

		// create the button group panel and initialized it with the model
		btnActionNU = (new ActionModel()).createABSRBBtnGroup();

		// Return to stock or Rag buttons (NU)
		// title for return to stock case:
		titleReturnNU = new JABSFaddingLabel();
		titleReturnNU.setText(res.getString("titleReturn_Text"));

		// title for the record as rag case:
		titleRagNU = new JABSFaddingLabel();
		titleRagNU.setText(res.getString("titleRag_Text"));

		// Unlike btnActionNU, which has no listener, the return or rag choice reconfigures the tab
		// through ActionChangeListenerNU.
		btnReturnToStockNU = (new ActionReturnToStockModel())
				.createABSRBBtnGroup();
		btnReturnToStockNU
				.addPropertyChangeListener(new ActionChangeListenerNU());

		cbRelatedToCustomerNU = new JABSCheckBox();
		cbRelatedToCustomerNU.setText(res
				.getString("cbRelatedToCustomer_Text"));

		cbRelatedToCustomerNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionCheckRelatedToCustomerNU();
				// changes in related to customer can influence the
				// default stock room location:
				reselectDefaultLocation(false);
				calculateAvailableStockNU();
			}
		});

		lblGradeNU = new JLabel();
		lblGradeNU.setText(res.getString("lblReturnGrade"));
		cmbStockGradeNU = QualityGradeComboBox.createComboBox();
		cmbStockGradeNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.MEDIUM_FIELD);
		cmbStockGradeNU.setNotNull(true);
		cmbStockGradeNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionStockGradeNUSelected();
			}
		});
		lblGradeNU.setLabelFor(cmbStockGradeNU);

		lblWaistNU = new JLabel();
		lblWaistNU.setText(res.getString("lblWaist_Text"));
		cmbWaistNU = new JABSComboBox(new WaistLengthComboModel(true));
		cmbWaistNU.setPreferredSize(obvatia.swing.ABSGridBagPanel.TINY_FIELD);
		cmbWaistNU.setNotNull(true);
		// refresh the length choices for the selected waist
		cmbWaistNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// if this is a valid entry then propagate the length
				// setting for the waist
				if (cmbWaistNU.getSelectedItem() != null)
				{
					((WaistLengthComboModel) cmbLengthNU.getModel())
							.refresh(((SizeDefinition) cmbWaistNU
									.getSelectedItem()).getWidth(),
									((ABSPOTableModel) cmbSizeNU.getModel())
											.getDataArray());
				}
				else
				{
					((WaistLengthComboModel) cmbLengthNU.getModel())
							.setDataArray(null);
				}
			}
		});

		lblWaistNU.setLabelFor(cmbWaistNU);

		lblLengthNU = new JLabel();
		lblLengthNU.setText(res.getString("lblLength_Text"));
		cmbLengthNU = new JABSComboBox(new WaistLengthComboModel(false));
		cmbLengthNU.setNotNull(true);
		cmbLengthNU.setPreferredSize(obvatia.swing.ABSGridBagPanel.TINY_FIELD);
		cmbLengthNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				reselectDefaultLocation(false);
			} // end actionPerformed
		}); // end ActionListener
		lblLengthNU.setLabelFor(cmbLengthNU);

		lblSizeNU = new JLabel();
		lblSizeNU.setText(res.getString("lblSize_Text"));
		cmbSizeNU = SizeDefinitionComboBox.createComboBox();
		cmbSizeNU.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		cmbSizeNU.setNotNull(true);
		// Property events go to propertyChange, like those of cmbSize.
		cmbSizeNU.addPropertyChangeListener(this);
		cmbSizeNU.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
            public void actionPerformed(java.awt.event.ActionEvent e)
			{
				reselectDefaultLocation(false);
				checkOOSForNU();
			} // end actionPerformed
		}); // end ActionListener
		lblSize.setLabelFor(cmbSizeNU);

		lblRagReasonNU = new JLabel();
		lblRagReasonNU.setText(res.getString("lblRagReason_Text"));
		// Not-unique rag reasons are loaded without a dialog code.
		cmbRagReasonNU = RagReasonComboBox.createComboBox(true, null, false);
		cmbRagReasonNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		cmbRagReasonNU.setNotNull(true);
		lblRagReasonNU.setLabelFor(cmbRagReasonNU);
		SelectionCriteria scRagReasonNU = new SelectionCriteria();
		scRagReasonNU.addCondition("doNotLoadDescriptions", 1, Boolean.valueOf(true), 9);
		cmbRagReasonNU.refresh(true, null, -1L, scRagReasonNU);
		
		btnRagReasonNU = new JABSButton(res.getString("lblRagReason_Text"));
		btnRagReasonNU.setEnabled(false);
		btnRagReasonNU.setPreferredSize(new Dimension(120, 40));
		btnRagReasonNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				openReasonPane(3);
			}
		});
		
		if (ABSSettings.getWorkstationSettings().isTouchScreenConnected())
		{
			lblRagReasonNU.setVisible(false);
			btnRagReasonNU.setVisible(true);
		}
		else
		{
			lblRagReasonNU.setVisible(true);
			btnRagReasonNU.setVisible(false);
		}
		
		lblReplacePriceNU = new JLabel();
		lblReplacePriceNU.setText(res.getString("lblReplacePrice"));
		txtReplacePriceNU = new JABSRealTextField();
		txtReplacePriceNU.setNoOfChars(10);
		txtCurrencyNU = new JABSRedisplayField();
		txtCurrencyNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		lblStockGradeNU = new JLabel();
		Font font = lblStockGradeNU.getFont();
		lblStockGradeNU.setFont(font.deriveFont(Font.BOLD));
		lblStockGradeNU.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		// OK and Cancel buttons for NU case:
		btnReturnNU = new JABSOKButton()
		{
			/**
			 * keep the button disabled while the out of stock restriction with ID 2 applies
			 */
			public void setEnabled(boolean b)
			{
				// Unlike btnReturn, this ignores isOutOfService: any restriction with ID 2 blocks
				// the button.
				super.setEnabled(b && (oosRestriction == null || (oosRestriction != null && !(oosRestriction.getID() == 2))) )   ;
			}
		};

		btnReturnNU.setText(res.getString("btnReturn_Text"));
		btnReturnNU.setFont(ABSScanSettings.IDCODE_FONT);
		btnReturnNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				// check whether this issue holds emblems which have to
				// be detached:
				if (hasNonUniqueItemEmblems())
				{
					// there are emblems attached to the garment: detach them first
					actionDetachEmblemsNU();
				}
				else
				{
					// no emblems attached: process return at once
					actionReturnToStockOrRagReasonNU(null);
				}
			} // end actionPerformed
		}); // end ActionListener

		btnCancelNU = new JABSCancelButton();
		btnCancelNU.setFont(ABSScanSettings.IDCODE_FONT);
		btnCancelNU.addActionListener(new ActionListener()
		{
			@Override
            public void actionPerformed(ActionEvent e)
			{
				actionBtnCancel();
				
			}
		});

		// row & location:
		if (useStockRoomLocationArea == 1)
			lblRowLocationNU = new JLabel(res.getString("lblArea_Row_Location"));
		else
			lblRowLocationNU = new JLabel(res.getString("lblRow_Location"));
		if (useStockRoomLocationArea == 1)
		{
			// area
			txtAreaNU = new JABSRedisplayField();
			txtAreaNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
		// row
		txtRowNU = new JABSRedisplayField();
		txtRowNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		// location
		txtLocationNU = new JABSRedisplayField();
		txtLocationNU.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		// location plus button
		btnRowLocationNU = new RowLocationButton(this, MainFrame.getInstance())
		{
			public SelectionCriteria getSelectionCriteriaForStockRoomCombo()
			{
				SelectionCriteria sc = new SelectionCriteria();
				if (settingRECEIVESTOCKROOMSELECTION == 0)
					sc.addCondition("MANAGEDBYBUorSERVICINGBU",
							1, Long
									.valueOf(ABSSettings.getCurrentBusinessUnit()
											.getID()),
							9);
				else if (settingRECEIVESTOCKROOMSELECTION == 1)
					sc.addCondition("managedByBU", 1,
							Long.valueOf(ABSSettings
									.getCurrentBusinessUnit().getID()),
							9);
				return sc;
			}
		};
		// Choices fire rowLocationNU. Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, so
		// several locations can be chosen, which displayRowLocationInfo shows as a placeholder
		// text.
		btnRowLocationNU.setFirePropertyName("rowLocationNU");
		btnRowLocationNU
				.setTableSelectionMode(2);

		lblActualStockNU = new JLabel();
		lblActualStockNU.setText(res.getString("lblActualStock"));
		txtActualStockNU = new JABSRedisplayField();
		txtActualStockNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.SHORT_3_FIELD);
		lblQtyOrderedNU = new JLabel();
		lblQtyOrderedNU.setText(res.getString("lblQtyOrdered"));
		txtQtyOrderedNU = new JABSRedisplayField();
		txtQtyOrderedNU
				.setPreferredSize(obvatia.swing.ABSGridBagPanel.SHORT_3_FIELD);

	}

  public JPanel northPanel;





  
  ABSGridBagPanel uniquePanel;

  
  ABSGridBagPanel nonuniquePanel;

  
  /**
   * Reads licence modules and settings into fields, each in its own try block so that a failure
   * falls back to the value given there, then builds both tabs and lays them out. The settings
   * must be read first, because initializeUnique and the layout depend on them.
   */
  protected void jbInit()
  {    
    //checking if stockroom module implemented
    stockRoomModule = false;
    try {
      // MAG and WEARERGARMENTSBUDGET share one try block, so a failure on the first leaves the
      // budget flag false.
      stockRoomModule = ProxyAppServer.getInstance().hasModule(ABSSettings.
          getCurrentBusinessUnit().getPlant().getCode(), "MAG");
      
      createWearerGarmBudgetTrans = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "WEARERGARMENTSBUDGET");
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, res.getString("msgLicence_for_stockroom"));
    }
    
    //Determine whether the customer is BNL
    try { 
         isBNLCustomer = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
      } catch (Exception ex) { 
      	 isBNLCustomer = false;
      	 ExceptionHandler.handle(ex);
      }  
   
      //checking if PHASEINOUTPLPC module implemented
      hasCustomerProductConversion = false;
      try {
        hasCustomerProductConversion = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "PHASEINOUTPLPC");
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "Cannot check module PHASEINOUTPLPC");
      }
    
    //checking if module implemented
    hasINTERNALCALC = false;
    try
    {
      hasINTERNALCALC = ProxyAppServer.getInstance().hasModule(ABSSettings
        .getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INTERNALCALC");
    }
    
    bRedisplayRoute = false;
    try{
      bRedisplayRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
    } catch (Exception e){
      ExceptionHandler.handle(e); 
    }  
    hasInternalCalcAndOverallUniqueID = false;
    try {
      // Needs both the INTERNALCALC module and the database setting for an overall unique garment
      // ID.
      hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance()
          .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
      "INTERNALCALC") && ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    //checking for Residual Value History Module
    hasResidualValueHistory = false;
    try{
      hasResidualValueHistory = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"RESIDUALVALUEHISTORY");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    
    hasPSPOOS = false;
    try {
      hasPSPOOS = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    
    // ITEMVALUE falls back to 1, which shows replacement prices to everyone; the admin flag is
    // read in the same block.
    try {
      iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE");
      bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
    }
    catch (Exception e) {
      iItemValue = 1;
      ExceptionHandler.handle(e);
    }
    
  //get setting OUTOFCIRCACTION and check its default value
    try
    {
      // The fixed flag is the reverse of isSettingUsedAsDefault: an explicitly set value cannot be
      // changed on screen.
      iOutOfCircAction = ProxyAppServer.getInstance()
            .getIntegerSettingValue("OUTOFCIRCACTION");
      isFixedOutOfCircAction = !ProxyAppServer.getInstance().isSettingUsedAsDefault
                        ("OUTOFCIRCACTION");      
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      iEditModifications = ProxyAppServer.getInstance()
            .getIntegerSettingValue("EDITMODIFICATIONS");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      SHOWDEFAULTRETURNGRADE = ProxyAppServer.getInstance()
            .getIntegerSettingValue("SHOWDEFAULTRETURNGRADE");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      settingRECEIVESTOCKROOMSELECTION = ProxyAppServer.getInstance()
            .getIntegerSettingValue("RECEIVESTOCKROOMSELECTION");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try{
      isBNL = ProxyAppServer.getInstance().getCompanyShortName().equals("BNL");
    }catch (Exception ex){
      isBNL = false;
      ExceptionHandler.handle(ex);
    }
    
    try{
      // ALLOWFREEINVENTORY is read for the plant as a Boolean, false when it cannot be read.
      allowFreeInventorySetting = (Boolean)ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWFREEINVENTORY");
    }catch (Exception ex){
      allowFreeInventorySetting = false;
    }
    
    try{
      // ALLOWREPLACEFREEINVENTORY is read as an integer, together with whether it is the default.
      // On failure it becomes 0 and default, which turns free inventory off in actionReplace.
      allowReplaceFreeInventorySetting = (Integer)ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY");
      isDefaultAllowReplaceFreeInventorySetting = ProxyAppServer.getInstance().
              isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");
    }catch (Exception ex){
    	allowReplaceFreeInventorySetting = 0;
    	isDefaultAllowReplaceFreeInventorySetting = true;
    }
    
    try
    {
      confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");        
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
      confirmPickNoScan = 0;
    }
    
    try {
      isLST = ProxyAppServer.getInstance().getCompanyShortName().equals("LST");
    } catch (Exception ex) {
      isLST = false;
      ExceptionHandler.handle(ex);
    }
    
    try {
      isDFD = ProxyAppServer.getInstance().getCompanyShortName().equals("DFD");
    } catch (Exception ex) {
      isDFD = false;
      ExceptionHandler.handle(ex);
    } 
    
    try {
      isVEN = ProxyAppServer.getInstance().getCompanyShortName().equals("VEN");
    } catch (Exception ex) {
      isVEN = false;
      ExceptionHandler.handle(ex);
    }
    //------------------------------------------------------------------------------------
    initializeUnique();
    initializeNonUnique();
    
    // The ID field sits above the unique tab only.
    northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));    
    northPanel.add(lblPrimaryID);
    northPanel.add(txtPrimaryID);
    
    uniquePanel = new ABSGridBagPanel(); 
    ABSGridBagPanel pRoute = new ABSGridBagPanel();    
        
    uniquePanel.addFilledComponent(titleItemDetails, 1, 1, 7, 1, GridBagConstraints.HORIZONTAL);
    
    pRoute.addComponent(lblRoute, 4, 7, 1, 1);
    pRoute.addFilledComponent(txtRoute, 4, 8, 1, 1, GridBagConstraints.HORIZONTAL);    
    
    ABSGridBagPanel pCalcValue = new ABSGridBagPanel();
    pCalcValue.addComponent(lblResidualValue, 1, 1);
    pCalcValue.addComponent(txtResidualValue, 1, 2);
    pCalcValue.addComponent(new JLabel("%       "), 1, 3);
    pCalcValue.addComponent(lblCalculatedValue, 1, 4);
    pCalcValue.addFilledComponent(txtCalculatedValue, 1, 5, 1, 1, GridBagConstraints.HORIZONTAL);        
    pCalcValue.addComponent(new JLabel("%"), 1, 6);
        
    //items details
    uniquePanel.addComponent(lblProductSize, 2, 1);
    if (!hasEasyCare)
      uniquePanel.addFilledComponent(txtProduct, 2, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    else
    {
      uniquePanel.addFilledComponent(txtProduct, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      uniquePanel.addComponent(lblEasyCareResidualValueU, 2, 6);
    }
    uniquePanel.addFilledComponent(txtSize, 2, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblSupplier, 3, 1);
    uniquePanel.addFilledComponent(txtSupplier, 3, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblCustomerU, 4, 1);
    uniquePanel.addFilledComponent(txtCustomerU, 4, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblWearerU, 5, 1);
    uniquePanel.addFilledComponent(txtWearerU, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblLastScanDate, 6, 1);
    uniquePanel.addFilledComponent(txtLastScanDate, 6, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtCustomerOwned, 3, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    // The route fields are laid out only with SCANBYROUTE.
    if(bRedisplayRoute)
      uniquePanel.addFilledComponent(pRoute, 4, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblAgeInWeeks, 5, 5, 1, 1);
    uniquePanel.addFilledComponent(txtAgeInWeeks, 5, 6, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblNoWashes, 6, 5, 1, 1);
    uniquePanel.addFilledComponent(txtNoWashes, 6, 6, 1, 1, GridBagConstraints.HORIZONTAL);
    //modifications
    uniquePanel.addFilledComponent(titleModifications, 1, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification1, 2, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification2, 3, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification3, 4, 8, 3, 1, GridBagConstraints.HORIZONTAL);     
    //modifications grade
    uniquePanel.addComponent(lblThereticalGrade1, 5, 7, 1, 1);
    uniquePanel.addFilledComponent(txtQualityGrade1, 5, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblThereticalGrade2, 6, 7, 1, 1);
    uniquePanel.addFilledComponent(txtQualityGrade2, 6, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    //reason
    uniquePanel.addFilledComponent(titleReason, 18, 1, 6, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(titleValue, 18, 7, 4, 1, GridBagConstraints.HORIZONTAL);
    
    // Label and touch-screen button share a grid cell; their visibility, set in initializeUnique,
    // decides which one shows.
    uniquePanel.addComponent(lblReason, 19, 1);
    uniquePanel.addComponent(btnReason, 19, 1);
    uniquePanel.addFilledComponent(cmbReason, 19, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    
    uniquePanel.addComponent(pCalcValue, 19, 7, 6, 1);
    
    uniquePanel.addComponent(lblAction, 20, 1);
    ABSGridBagPanel actionPanel = new ABSGridBagPanel();
    actionPanel.addComponent(btnAction.getRBButton(1), 1, 1);    
    actionPanel.addComponent(btnAction.getRBButton(2), 1, 2);    
    actionPanel.addComponent(btnAction.getRBButton(3), 1, 3);     
    uniquePanel.addComponent(actionPanel, 20, 2, 10, 1);
    if(stockRoomModule)
    {
      uniquePanel.addComponent(lblActualStock, 21, 9);
      uniquePanel.addComponent(txtActualStock, 21, 10);
    }
    if(isLST) {
      uniquePanel.addComponent(lblQtyOrdered, 17, 7);
      uniquePanel.addComponent(txtQtyOrdered, 17, 8, 2, 1);
    }
    //return to stock
    uniquePanel.addFilledComponent(titleReturn, 10, 1, 6, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(titleRag, 10, 7, 4, 1, GridBagConstraints.HORIZONTAL);
    
    uniquePanel.addComponent(btnReturnToStock.getRBButton(1), 11, 2, 5, 1);     
    uniquePanel.addComponent(btnReturnToStock.getRBButton(2), 11, 8, 4, 1);
    
    uniquePanel.addComponent(lblCurrentGrade, 12, 1);     
    uniquePanel.addFilledComponent(txtCurrentGrade, 12, 2, 5, 1, GridBagConstraints.HORIZONTAL);     
    uniquePanel.addComponent(lblGrade, 13, 1);     
    uniquePanel.addFilledComponent(cmbStockGrade, 13, 2, 5, 1, GridBagConstraints.HORIZONTAL);     
    
    uniquePanel.addComponent(lblStockGrade, 14, 2, 5, 1);
    
    
    
    // Waist and length share row 15 with the size combo; they are hidden just below, so the unique
    // tab shows the single size combo.
    uniquePanel.addComponent(lblWaist, 15, 1);
    uniquePanel.addComponent(cmbWaist, 15, 2, 1, 1);
    uniquePanel.addComponent(lblLength, 15, 3, 1, 1);
    uniquePanel.addFilledComponent(cmbLength, 15, 4, 1, 1, GridBagConstraints.HORIZONTAL);
    
    uniquePanel.addComponent(lblSize, 15, 1);     
    uniquePanel.addFilledComponent(cmbSize, 15, 2, 3, 1, GridBagConstraints.HORIZONTAL);    
    // a unique item shows its size in the size box (pants stays false): waist and length are hidden
    lblWaist.setVisible(false);
    cmbWaist.setVisible(false);
    lblLength.setVisible(false);
    cmbLength.setVisible(false);
    
    uniquePanel.addFilledComponent(btnClearModifications, 15, 5, 2, 1, GridBagConstraints.HORIZONTAL);         
    uniquePanel.addComponent(cbRelatedToCustomer, 16, 2, 5, 1);     
    
    //stockroom location
    if (stockRoomModule)
    {
      if (useStockRoomLocationArea == 0)
      {
        uniquePanel.addComponent(lblRowLocation, 17, 1);     
        ABSGridBagPanel pRowLocation = new ABSGridBagPanel();
        pRowLocation.addComponent(txtRow, 1, 2, 1, 1);
        pRowLocation.addComponent(txtLocation, 1, 3, 1, 1);
        pRowLocation.addFilledComponent(btnRowLocation, 1, 5, 3, 1, GridBagConstraints.HORIZONTAL);
        uniquePanel.addFilledComponent(pRowLocation, 17, 2, 5, 1, GridBagConstraints.HORIZONTAL);
      }      
      else
      {
        uniquePanel.addComponent(lblRowLocation, 17, 1);     
        ABSGridBagPanel pRowLocation = new ABSGridBagPanel();
        pRowLocation.addComponent(txtArea, 1, 2, 1, 1);        
        pRowLocation.addComponent(txtRow, 1, 3, 1, 1);
        pRowLocation.addComponent(txtLocation, 1, 4, 1, 1);
        pRowLocation.addFilledComponent(btnRowLocation, 1, 6, 2, 1, GridBagConstraints.HORIZONTAL);
        uniquePanel.addFilledComponent(pRowLocation, 17, 2, 5, 1, GridBagConstraints.HORIZONTAL);
      }
    }   
           
    uniquePanel.addComponent(lblRagReason, 12 , 7);
    uniquePanel.addComponent(btnRagReason, 12 , 7);
    uniquePanel.addFilledComponent(cmbRagReason, 12, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    if(isVEN) {
      uniquePanel.addComponent(cbLinearDepreciation, 13, 8, 5, 1);
    }  
    
    // Replacement price fields are laid out when ITEMVALUE is 1, or when it is 2 and the user is a
    // sysadmin.
    if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin)))
    {
      uniquePanel.addComponent(lblReplacePrice, 14, 7);
      uniquePanel.addComponent(txtReplacePrice, 14, 8, 2, 1);
      uniquePanel.addComponent(txtCurrency, 14, 10);
    }    
    uniquePanel.addFilledComponent(btnWorkOrder, 20, 10, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(btnReturn, 22, 2, 5, 1, GridBagConstraints.EAST, 0);
    uniquePanel.addComponent(btnCancel, 22, 7, 2, 1);
    //NON UNIQUE PANEL------------------------------------------------------------------          
    nonuniquePanel = new ABSGridBagPanel();
    
    // The not-unique tab is filled only when a parent form exists; otherwise its components were
    // never built and the tab stays empty.
    if(getParentDataEntryForm() != null) {
      nonuniquePanel.addComponent(lblCustomer, 1, 1);
      nonuniquePanel.addComponent(srfCustomer, 1, 2, 4, 1);  
      nonuniquePanel.addComponent(lblWearer, 2, 1);                  
      nonuniquePanel.addComponent(srfWearer, 2, 2, 4, 1);
      nonuniquePanel.addComponent(lblDateInactive, 2, 6, 1, 1);
      nonuniquePanel.addComponent(txtDateInactive, 2, 7, 2, 1);
      
      nonuniquePanel.addComponent(lblProduct, 3, 1);
      nonuniquePanel.addComponent(cmbProduct, 3, 2, 2, 1);
      if (hasEasyCare)
        nonuniquePanel.addComponent(lblEasyCareResidualValueNU, 3, 4, 1, 1);
      nonuniquePanel.addComponent(lblSizeDefinition, 3, 6, 1, 1);
      nonuniquePanel.addComponent(cmbSizeDefinition, 3, 7, 2, 1);
      //modifications
      nonuniquePanel.addFilledComponent(txtModificationNU1, 1, 9, 4, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(txtModificationNU2, 2, 9, 4, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(txtModificationNU3, 3, 9, 4, 1, GridBagConstraints.HORIZONTAL);     
      //Table
      nonuniquePanel.addFilledComponent(garmentsTable, 4, 1, 12, 3, GridBagConstraints.BOTH);
      //reason
      nonuniquePanel.addFilledComponent(titleReasonNU, 18, 1, 5, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(titleValueNU, 18, 6, 7, 1, GridBagConstraints.HORIZONTAL);
  
      nonuniquePanel.addComponent(lblReasonNU, 19, 1);
      nonuniquePanel.addComponent(btnReasonNU, 19, 1);
      nonuniquePanel.addFilledComponent(cmbReasonNU, 19, 2, 4, 1, GridBagConstraints.HORIZONTAL);
      
      nonuniquePanel.addComponent(lblResidualValueNU, 19, 6);
      nonuniquePanel.addFilledComponent(txtResidualValueNU, 19, 7, 1, 1, GridBagConstraints.HORIZONTAL);        
      JLabel lblPercent3 = new JLabel("%");
      nonuniquePanel.addComponent(lblPercent3, 19, 8, 1, 1);
      nonuniquePanel.addComponent(lblCalculatedValueNU, 19, 9, 2, 1);
      nonuniquePanel.addFilledComponent(txtCalculatedValueNU, 19, 11, 1, 1, GridBagConstraints.HORIZONTAL);                  
      JLabel lblPercent4 = new JLabel("%");
      nonuniquePanel.addComponent(lblPercent4, 19, 12, 1, 1);
      
      nonuniquePanel.addComponent(lblActionNU, 20, 1);
      ABSGridBagPanel actionPanelNU = new ABSGridBagPanel();
      actionPanelNU.addComponent(btnActionNU.getRBButton(1), 1, 1);    
      actionPanelNU.addComponent(btnActionNU.getRBButton(2), 1, 2);    
      actionPanelNU.addComponent(btnActionNU.getRBButton(3), 1, 3);     
      nonuniquePanel.addComponent(actionPanelNU, 20, 2, 10, 1);
      if(stockRoomModule)
      {
        nonuniquePanel.addComponent(lblActualStockNU, 20, 10);
        nonuniquePanel.addComponent(txtActualStockNU, 20, 11, 2, 1);
      }
      if(isLST) {
        nonuniquePanel.addComponent(lblQtyOrderedNU, 17, 7);
        nonuniquePanel.addComponent(txtQtyOrderedNU, 17, 8, 1, 1);
      }
      //return to stock
      nonuniquePanel.addFilledComponent(titleReturnNU, 11, 1, 5, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(titleRagNU, 11, 6, 7, 1, GridBagConstraints.HORIZONTAL);
      
      nonuniquePanel.addComponent(btnReturnToStockNU.getRBButton(1), 12, 2, 4, 1);     
      nonuniquePanel.addComponent(btnReturnToStockNU.getRBButton(2), 12, 7, 4, 1);
      
      nonuniquePanel.addComponent(lblGradeNU, 13, 1);     
      nonuniquePanel.addFilledComponent(cmbStockGradeNU, 13, 2, 4, 1, GridBagConstraints.HORIZONTAL);     
             
      nonuniquePanel.addComponent(lblStockGradeNU, 14, 2, 4, 1); 
      
      nonuniquePanel.addComponent(lblWaistNU, 15, 1);
      nonuniquePanel.addComponent(cmbWaistNU, 15, 2, 1, 1);
      nonuniquePanel.addComponent(lblLengthNU, 15, 3, 1, 1);
      nonuniquePanel.addFilledComponent(cmbLengthNU, 15, 4, 1, 1, GridBagConstraints.HORIZONTAL);
      
      nonuniquePanel.addComponent(lblSizeNU, 15, 1);     
      nonuniquePanel.addFilledComponent(cmbSizeNU, 15, 2, 4, 1, GridBagConstraints.HORIZONTAL);                
               
      nonuniquePanel.addComponent(cbRelatedToCustomerNU, 16, 2, 4, 1);     
      
      if (stockRoomModule)
      {
        if (useStockRoomLocationArea == 0)
        {
          nonuniquePanel.addComponent(lblRowLocationNU, 17, 1);
          nonuniquePanel.addComponent(txtRowNU, 17, 2, 1, 1);
          nonuniquePanel.addFilledComponent(txtLocationNU, 17, 3, 1, 1, GridBagConstraints.HORIZONTAL);
          nonuniquePanel.addFilledComponent(btnRowLocationNU, 17, 4, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        else
        {
          nonuniquePanel.addComponent(lblRowLocationNU, 17, 1);
          nonuniquePanel.addComponent(txtAreaNU, 17, 2, 1, 1);
          nonuniquePanel.addComponent(txtRowNU, 17, 3, 1, 1);
          nonuniquePanel.addFilledComponent(txtLocationNU, 17, 4, 1, 1, GridBagConstraints.HORIZONTAL);
          nonuniquePanel.addFilledComponent(btnRowLocationNU, 17, 5, 2, 1, GridBagConstraints.HORIZONTAL);
        }
      }
      
      nonuniquePanel.addComponent(lblRagReasonNU, 13 , 6, 1, 1);
      nonuniquePanel.addComponent(btnRagReasonNU, 13 , 6, 1, 1);
      nonuniquePanel.addFilledComponent(cmbRagReasonNU, 13, 7, 6, 1, GridBagConstraints.HORIZONTAL);
      
      if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin)))
      {        
        nonuniquePanel.addComponent(lblReplacePriceNU, 14, 6);
        nonuniquePanel.addFilledComponent(txtReplacePriceNU, 14, 7, 2, 1, GridBagConstraints.HORIZONTAL);        
        nonuniquePanel.addComponent(txtCurrencyNU, 14, 9);
      }      
      
      nonuniquePanel.addComponent(btnReturnNU, 21, 4, 1, 1);
      nonuniquePanel.addComponent(btnCancelNU, 21, 6, 2, 1);
      //waist and length are hidden
            lblWaistNU.setVisible(false);
            cmbWaistNU.setVisible(false);
            lblLengthNU.setVisible(false);
            cmbLengthNU.setVisible(false);
    }    
    //----------------------------------------------------------------------    
        
    this.setLayout(new BorderLayout());
    tabbedPanel = new JTabbedPane();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(northPanel, BorderLayout.NORTH);
    panel.add(uniquePanel, BorderLayout.CENTER);
    
    // Switching tabs clears the remembered reason and prevWI, so the reason is asked anew and the
    // table reloads. Entering the not-unique tab shows the customer search instructions.
    tabbedPanel.addChangeListener(new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            if (tabbedPanel.getSelectedIndex()==1)
            {
                srfCustomer.setShowInstructions(true, "ReturnToStock");
            }
            
            //ask again for reason each time the tab is switched
            prevReasonCode = null;
            prevWI = -1;
        }
    });
    tabbedPanel.addTab(res.getString("tabUnique"), panel);      
    
    tabbedPanel.addTab(res.getString("tabNot_Unique"), nonuniquePanel);    
    this.add(tabbedPanel, BorderLayout.CENTER);    
  }

    
    private int returnToStockAvailable = 0;

    
    boolean isRelatedCustomer;

    private ReasonCode defaultReasonCode = null;

    private boolean prevLinearDepreciation;

    
    /**
     * Loads the unique ID configurations with package type 1 for the current business unit. On
     * failure an error dialog is shown and null is returned.
     */
    public ArrayList<UniqueIdConfiguration> getUniqueIdConfigurations(){
        // geting the UniqueIdConfiguration by BusinessUnit(current)
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition( "packageType", 1, Integer.valueOf(1), 9);
        sc.addCondition( "businessUnit", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
        
        try{
            
            return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
        }catch (Exception e){ ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));}
       
        return null;
        
    }

    
    /**
     * Listener of the work order progress dialog: the screen is reset when the process ends.
     */
    public void processFinished() {
        actionBtnCancel();
    }

    public void processStarted() {
       
    }

    public void setScanParentPanel(JGenericScanPanel scanParentPanel) {
        this.scanParentPanel = scanParentPanel;
    }

    public JGenericScanPanel getScanParentPanel() {
        return scanParentPanel;
    }

    public void setParentDialog(JDialog parentDialog) {
        this.parentDialog = parentDialog;
    }

    /**
     * Releases the readers of the ID code field (the screen that opened this one takes them back).
     */
    public void closeCOMPorts() {
        txtPrimaryID.closeComPorts();
    }

    
    private class ActionChangeListener implements PropertyChangeListener {
        
        /**
         * Return to stock (1) enables grade and size unless the item is in status 25 or in status
         * 10 with CONFIRMPICKNOSCAN 1, disables the rag reason, unticks linear depreciation for
         * isVEN and recomputes the location; checkActionAvailability may then switch to rag. Rag
         * (2) clears out-of-service state, refreshes rag reasons, restores the last rag reason and
         * depreciation choice, and drops the locations. Both then refresh stock, price and the
         * action.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if( evt.getSource() == btnReturnToStock ){
                switch( btnReturnToStock.getSelectedValue() ){
                    case 1: //Return To Stock
                        // Related to customer is offered for items with a customer, when
                        // isRelatedCustomer is false or the item has zero lease weeks.
                        cbRelatedToCustomer.setEnabled( (!isRelatedCustomer || (uniqueitem.getLeaseWeeks() != null && uniqueitem.getLeaseWeeks().intValue() == 0)) && uniqueitem.getCustomer() != null);
                        cmbStockGrade.setEnabled(!uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        cmbWaist.setEnabled(true);
                        cmbLength.setEnabled(true);
                        cmbSize.setEnabled(!uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        btnReturn.setText(res.getString("btnReturn_Text"));
                        cmbRagReason.setEnabled(false);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReason.setEnabled(false);
                        }
                        if( isVEN ){
                            cbLinearDepreciation.setEnabled( false );
                            if( cbLinearDepreciation.isSelected() ){
                                cbLinearDepreciation.setSelected(false);
                                actionLinearDepreciation();
                            }
                        }
                        btnClearModifications.setEnabled((modifications || iEditModifications == 1) && !uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") && confirmPickNoScan == 1 ));
                        reselectDefaultLocation(true);
                        checkActionAvailability(1);
                        checkOOS();
                        break;

                    case 2: //Add rag reason
                        isOutOfService = false;
                        oosRestriction = null;
                        cbRelatedToCustomer.setEnabled(false);
                        cmbStockGrade.setEnabled(false);
                        cmbWaist.setEnabled(false);
                        cmbLength.setEnabled(false);
                        cmbSize.setEnabled(false);
                        btnReturn.setText(res.getString("btnReturn_Text1"));
                        UniqueORPack uniqueOR = null;
                        try {
                            uniqueOR = ProxyAppServer.getInstance().getOrsMgr().isORPackContents(uniqueitem.getID(),true);
                        } catch (Exception ex) {
                            ExceptionHandler.handle(ex);
                        }
                        // OR pack contents get their own rag reasons, filtered by the item's
                        // customer when it has one. Otherwise easy care filtering applies when
                        // that module is on, else the list stays as loaded.
                        if((uniqueOR != null )){
                            cmbRagReason.refreshForORPackContent(true,"ReturnToStock",  uniqueitem.getCustomer()!= null ? uniqueitem.getCustomer().getID() : -1L);
                        }else if(hasEasyCare){
                            cmbRagReason.refreshForEasyCare(true, uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(),uniqueitem.getFinishingMethod().getID(), "ReturnToStock",hasCustomerRagReason && uniqueitem.getCustomer()!= null ? uniqueitem.getCustomer().getID() : -1L);
                        }                       
                        cmbRagReason.setEnabled(true);
                        cmbRagReason.setSelectedItem(prevRagReason);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReason.setEnabled(true);
                            cmbRagReason.setEnabled(false);
                        }
                        if( isVEN ){
                            // Linear depreciation is offered only for items without lease weeks
                            // that are not customer owned and not in the locked status cases; its
                            // last state is restored.
                            cbLinearDepreciation.setEnabled(uniqueitem.getLeaseWeeks() == null && !uniqueitem.isCustomerOwned() && !uniqueitem.getStatus().getCode().equals("25") && !(uniqueitem.getStatus().getCode().equals("10") &&  confirmPickNoScan == 1 ));
                            // restore last selected state.
                            if( cbLinearDepreciation.isEnabled() ){
                                cbLinearDepreciation.setSelected(prevLinearDepreciation);
                                actionLinearDepreciation();
                            }
                        }
                        
                        btnClearModifications.setEnabled(false);
                        
                        stockRoomLocations = null;
                        btnRowLocation.selectLocation(null);
                        checkActionAvailability(2);
                        colorFieldsForNotOOSAndAllowSaving();
                        
                        break;
                }
                calculateAvailableStock();
                displayReplacementPrice();
                // Without a default reason, the reason is cleared so the user picks one for the
                // new choice.
                if( defaultReasonCode == null && cmbReason.isEnabled())
                        cmbReason.clearField();
                enableAction();
            }
            else if( evt.getSource() == btnAction ){
                // prevPriority stores the choice only while enableAction allows free choice;
                // otherwise it stores -1.
                prevPriority = prioPreserveAction ? btnAction.getSelectedValue() : -1;
            }
        }
    }

    
    /**
     * For return to stock, returnToStockAvailable values -4, -3 and -2 each show their message and
     * switch the choice to rag. Any other value, and the rag choice, passes silently.
     */
    private void checkActionAvailability(int action) {
        String message = null;
        if (action == 1) { // Return to stock
            switch (returnToStockAvailable) {                
                case -4:
                    message = res.getString("msgNoReturnToStockNoRecordPassive"); break;
                case -3:
                    message = res.getString("msgNoReturnToStock"); break;
                case -2:
                    message = res.getString("allowReturnStockSizeMessage"); break;
                default: break;                        
            }
        }        
        
        if (message != null) {
            JOptionPane.showMessageDialog(this, message);
            btnReturnToStock.setSelectedValue(action == 1 ? 2 : 1);    
        }
    }

    
    private class ActionChangeListenerNU implements PropertyChangeListener {
        
        /**
         * Not-unique counterpart. Return to stock enables grade and size and rechecks out of
         * service; rag disables them, refreshes the rag reasons for easy care and restores the
         * last rag reason. Both refresh price and stock.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if( evt.getSource() == btnReturnToStockNU ){
                switch( btnReturnToStockNU.getSelectedValue() ){
                    case 1: //Return To Stock
                        cbRelatedToCustomerNU.setEnabled( !isRelatedCustomer );
                        cmbStockGradeNU.setEnabled(true);
                        cmbWaistNU.setEnabled(true);
                        cmbLengthNU.setEnabled(true);
                        cmbSizeNU.setEnabled(true);
                        btnReturnNU.setText(res.getString("btnReturn_Text"));
                        cmbRagReasonNU.setEnabled(false);
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReasonNU.setEnabled(false);
                        }
                        checkOOSForNU();
                        break;
                        
                    case 2: //Add rag reason
                        cbRelatedToCustomerNU.setEnabled(false);
                        cmbStockGradeNU.setEnabled(false);
                        cmbWaistNU.setEnabled(false);
                        cmbLengthNU.setEnabled(false);
                        cmbSizeNU.setEnabled(false);
                        btnReturnNU.setText(res.getString("btnReturn_Text1"));
                        if(hasEasyCare){
                            cmbRagReasonNU.refreshForEasyCare(true, srfCustomer.getSelectedCustomer().getID(), ((Product)cmbProduct.getSelectedItem()).getID(), ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID(),wearerInventory.getFinishingMethod().getID());
                        }
                        cmbRagReasonNU.setEnabled(true);
                        cmbRagReasonNU.setSelectedItem(prevRagReasonNU);
                        
                        if( ABSSettings.getWorkstationSettings().isTouchScreenConnected() ){
                            btnRagReasonNU.setEnabled(true);
                            cmbRagReasonNU.setEnabled(false);
                        }
                        colorFieldsForNotOOSAndAllowSavingNU();
                        break;
                }
                displayReplacementPriceNU();
                calculateAvailableStockNU();
            }
        }
        
    }

    /**
     * Single-column model of SizeDefinition rows for the waist and length combos. The waist
     * variant keeps one size per width and shows the width. The length variant shows the length,
     * prefixed with the size code when it holds more than one size.
     */
    public class WaistLengthComboModel extends ABSPOTableModel {

        boolean waist;

        public WaistLengthComboModel(boolean waist) {
            super();
            this.waist = waist;
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0: return "";
            }
            return null;
        }

        public Class getColumnClass(int col) {
            switch (col) {
                case 0: return Integer.class;
                default: return String.class;
            }
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int col) {
            SizeDefinition size = (SizeDefinition) getObjectAt(row);
            switch (col) {
                case 0:
                    if (this.waist) {
                        return size.getWidth();
                    } else {
                        // Example: sizes A with length 32 and B with length 34 show as "A | 32"
                        // and "B | 34"; a single size shows just its length.
                        return (this.getDataArray().size() > 1) ? size.getCode() + " | " + size.getLength() : size.getLength();
                    }
            }
            return null;
        }

        /**
         * For the waist model, sizes without width are dropped and the first size of each width is
         * kept: widths 32, 32, 34 give two rows, the first size with width 32 and the one with 34.
         */
        public void setDataArray(ArrayList dataArray) {
            if (dataArray != null && this.waist) {
                ArrayList<SizeDefinition> newData = new ArrayList();
                Iterator<SizeDefinition> it = dataArray.iterator();
                while (it.hasNext()) {
                    SizeDefinition size = it.next();
                    if (size.getWidth() != null && !containsWidth(size.getWidth(), newData))
                        newData.add(size);
                }
                super.setDataArray(newData);
            } else {
                super.setDataArray(dataArray);
            }
        }

        /**
         * Keeps the sizes whose width equals waist; on the waist model, setDataArray then reduces
         * them to one row.
         */
        public void refresh(String waist, ArrayList dataArray) {
            if (dataArray != null) {
                ArrayList<SizeDefinition> newData = new ArrayList();
                Iterator<SizeDefinition> it = dataArray.iterator();
                while (it.hasNext()) {
                    SizeDefinition size = it.next();
                    if (size.getWidth() != null && size.getWidth().equals(waist))
                        newData.add(size);
                }
                this.setDataArray(newData);
            } else {
                this.setDataArray(null);
            }  
        }

        /**
         * Compares by width string equality; every size in the list has a width, since
         * setDataArray adds only those.
         */
        private boolean containsWidth(String width, ArrayList dataArray) {
            if (dataArray == null || dataArray.size() == 0)
                return false;
            Iterator<SizeDefinition> it = dataArray.iterator();
            SizeDefinition size = null;
            while (it.hasNext()) {
                size = it.next();
                if (size.getWidth().equals(width))
                    return true;
            }
            return false;
        }
    }

    
    
    /**
     * Cancels an open clear modifications form when the superclass allows closing.
     */
    public boolean canCloseChildDialogs() {
        boolean retValue = super.canCloseChildDialogs();
        if (!retValue) {
            return false;
        }
        if (clearForm != null) {
            clearForm.actionCancel();
        }
        return true;
    }

    public void setSomethingChanged(boolean somethingChanged) {
        // intentionally ignored
    }

    
    public void setEnabled(boolean b) {
        // intentionally ignored
    }

  /**
   * Grades loaded into cmbStockGrade by setCurrentObject. determineNextGrade and the theoretical
   * grade lookup search this list, also for the not-unique tab.
   */
  ArrayList<QualityGrade> qualityGrades;

  /**
   * Key and result of the last unique available-stock query, reused while its inputs stay the
   * same.
   */
  StockAvailableDTO currentStockAvailableDTO;

  /**
   * Set once any scanned item's flags gave a default reason. From then on, an item without one
   * gets an empty default reason instead of the previous reason.
   */
  boolean isFlagPrevReasonCode = false;

  JTabbedPane tabbedPanel;

  /**
   * This Method is invoked when a GUI field is changed
   *
   * @param evt the event that is fired
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Central re-evaluation; it is also called with null to recompute state. It handles row
    // location choices, hands the current inputs to the row location buttons, refreshes prices and
    // grade reactions, and then decides whether each OK button may be enabled.
    if (evt != null) {
      super.propertyChange(evt);
    }
    // Both row location buttons are disabled on every call.
    if (btnRowLocation != null) {
      btnRowLocation.setEnabled(false);
    }
    if (btnRowLocationNU != null) {
      btnRowLocationNU.setEnabled(false);
    }
    // Nothing below runs before the unique tab is built.
    if (btnReturn == null) {
      return;
    }
    if (stockRoomModule) {
      // A location chosen on the unique button replaces the defaults; for isLST the ordered
      // quantity is refreshed as in actionStockGradeSelected.
      if (evt != null && evt.getPropertyName().equals("rowLocation")) {
        stockRoomLocations = btnRowLocation.getSelectedLocations();
        displayRowLocationInfo(stockRoomLocations, true);

        if (isLST && btnRowLocation.getStockRoom() != null && cmbStockGrade.getSelectedItem() != null) {
          long qtyOrdered = determineOrderedQtyByReservation(uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), btnRowLocation.getStockRoom().getID(), ((QualityGrade)cmbStockGrade.getSelectedItem()).getPriority(), uniqueitem.getID());
          txtQtyOrdered.setText(qtyOrdered + "");
          if (qtyOrdered > stockAvailable) {
            txtQtyOrdered.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
          }
        }
      }
      if (evt != null && evt.getPropertyName().equals("rowLocationNU")) {
        stockRoomLocations = btnRowLocationNU.getSelectedLocations();
        displayRowLocationInfo(stockRoomLocations, false);
      }


      // Once a return to stock has an item, a grade and a size, the button gets the inputs for its
      // location search, with the related customer only when the box is ticked.
      if (btnReturnToStock.getSelectedValue() == 1 &&  //to stock
          uniqueitem != null &&    // the item is valid
          cmbStockGrade.getSelectedItem() != null &&    // All non nullable fields have been filled
          ((pants && cmbLength.getSelectedItem() != null &&
          cmbWaist.getSelectedItem() != null) || (!pants && cmbSize.getSelectedItem() != null))) {

        Customer custRelated = null;
        if (cbRelatedToCustomer.isSelected()) {
          custRelated = uniqueitem.getRelatedCustomer();
        }
        btnRowLocation.setFields(uniqueitem.getProduct(), (SizeDefinition)
                                 (pants ? cmbLength.getSelectedItem() : cmbSize.getSelectedItem()), custRelated,
                                 txtCustomerOwned.isVisible(),
                                 (QualityGrade)cmbStockGrade.getSelectedItem(),
                                 1);

      }


    }
    if (evt != null && evt.getSource() == txtResidualValue &&
        evt.getPropertyName().equals("text")) {
      displayReplacementPrice();
    }
    if (evt != null && evt.getSource() == txtResidualValueNU &&
        evt.getPropertyName().equals("text")) {
      displayReplacementPriceNU();
    }

    if (evt != null && evt.getSource() == cmbStockGrade) {
      actionStockGradeSelected();
    }
    // OK is disabled, and enabled again only when everything required is set: always a reason; for
    // return to stock a grade, the size (waist and length when pants) and, with MAG, at least one
    // location; for rag a rag reason. Example: a return to stock with MAG and no location keeps OK
    // disabled.
    btnReturn.setEnabled(false);
    boolean allFilled = true;
    if (cmbReason.getSelectedItem() == null) {
      allFilled = false;
    }
    if (btnReturnToStock.getSelectedValue() == 1) {
      if (cmbStockGrade.getSelectedItem() == null) {
        allFilled = false;
      }
      if (pants && cmbWaist.getSelectedItem() == null) {
        allFilled = false;
      }
      if (pants && cmbLength.getSelectedItem() == null) {
        allFilled = false;
      }
      if (!pants && cmbSize.getSelectedItem() == null) {
        allFilled = false;
      }
      if (stockRoomModule && (stockRoomLocations == null ||
                              stockRoomLocations.size() == 0)) {
        allFilled = false;
      }
    }
    else {
      if (cmbRagReason.getSelectedItem() == null) {
        allFilled = false;
      }
    }
    if (allFilled) {
      btnReturn.setEnabled(true);
    }

    // Nothing below runs before the not-unique tab is built.
    if (btnReturnNU == null) {
      return;
    }
    // The not-unique location search asks for as many items as rows are ticked.
    if (stockRoomModule && garmentsTable != null) {
      int quantity = 0;
      ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
      if (dataArray != null) {
        Iterator it = dataArray.iterator();
        while (it.hasNext()) {
          NonUniqueItem obj = (NonUniqueItem) it.next();
          if (obj.isSelected()) {
            quantity++;
          }
        }
      }
      if (btnRowLocationNU != null && //component exists
          wearerInventory != null && //Wearer has been selected
          btnReturnToStockNU.getSelectedValue() == 1 && //to stock
          cmbStockGradeNU.getSelectedItem() != null && //All non nullable fields have been filled
          ((pantsNU && cmbLengthNU.getSelectedItem() != null && cmbWaistNU.getSelectedItem() != null) ||
          (!pantsNU && cmbSizeNU.getSelectedItem() != null))) {

        btnRowLocationNU.setFields(wearerInventory.getProduct(),
                                   (SizeDefinition)
                                   (pantsNU ? cmbLengthNU.getSelectedItem() : cmbSizeNU.getSelectedItem()),
                                   cbRelatedToCustomerNU.isSelected() ? srfCustomer.getSelectedCustomer() : null,
                                   false,
                                   (QualityGrade)cmbStockGradeNU.getSelectedItem(),
                                   quantity);


      }
    }
    // Same rules for the not-unique OK button, except that the location test only requires the
    // selection to be non-null.
    btnReturnNU.setEnabled(false);
    boolean allFilledNU = true;
    if (cmbReasonNU.getSelectedItem() == null) {
      allFilledNU = false;
    }
    if (btnReturnToStockNU.getSelectedValue() == 1) {
      if (cmbStockGradeNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (pantsNU && cmbWaistNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (pantsNU && cmbLengthNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (!pantsNU && cmbSizeNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (stockRoomModule && btnRowLocationNU.getSelectedLocations() == null) {
        allFilledNU = false;
      }
    }
    else {
      if (cmbRagReasonNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
    }
    if (allFilledNU) {
      btnReturnNU.setEnabled(true);
    }
  }

  /**
   * Shows row, location and, with areas, the area. Unique: the first location. Not-unique: the
   * codes of a single location, or the text of key " txtRowNU_Text" in every field when several
   * are chosen. The fields are cleared first, so an empty list shows blanks.
   */
  protected void displayRowLocationInfo(ArrayList<StockRoomLocation> stockRoomLocations, boolean unique) {
    if (unique) {
      txtRow.setText("");
      txtLocation.setText("");
      if (useStockRoomLocationArea == 1) txtArea.setText("");
      if (stockRoomLocations != null && stockRoomLocations.size() > 0) {
        StockRoomLocation srl = stockRoomLocations.get(0);
        txtRow.setText(srl.getRowCode());
        txtLocation.setText(srl.getLocationCode());
        if (useStockRoomLocationArea == 1) txtArea.setText(srl.getAreaCode());
      }
    }
    else {
      txtRowNU.setText("");
      txtLocationNU.setText("");
      if (useStockRoomLocationArea == 1) txtAreaNU.setText("");
      if (stockRoomLocations != null && stockRoomLocations.size() > 0) {
        if (stockRoomLocations.size() == 1) {
          StockRoomLocation srl = stockRoomLocations.get(0);
          txtRowNU.setText(srl.getRowCode());
          txtLocationNU.setText(srl.getLocationCode());
          if (useStockRoomLocationArea == 1) txtAreaNU.setText(srl.getAreaCode());
        }
        else { //more than 1
          txtRowNU.setText(res.getString(" txtRowNU_Text"));
          txtLocationNU.setText(res.getString(" txtRowNU_Text"));
          if (useStockRoomLocationArea == 1)
            txtAreaNU.setText(res.getString(" txtRowNU_Text"));
        }
      }
    }
  }

  /**
   * Keeps the unique item read for the return (null: none) and shows it: product and size,
   * customer, wearer, last scan, age and washes, current and theoretical grade, modifications.
   * The sizes of its product and the grades are offered with the item's size and the grade it
   * goes back in preselected, and the residual value and the actions are set for it.
   */
  @Override
  public void setCurrentObject(PersistentObject po) {
    super.setCurrentObject(po);
    uniqueitem = (UniqueItem) po;
    // A new item always recomputes its residual value.
    prevResidualValueDTO = null;
    // components not built yet
    if (btnReturn == null) {
      return;
    }
    // The slots are redrawn for the new item, or cleared for null.
    putModifications();
    if (uniqueitem == null) {
      txtProduct.setText("");
      txtSize.setText("");
      txtCustomerU.setText("");
      txtWearerU.setText("");
      txtLastScanDate.setDate((java.util.Date) null);
      txtAgeInWeeks.setText("");
      txtNoWashes.setText("");
      txtQualityGrade1.setText("");
      txtCurrentGrade.setText("");
      txtCustomerOwned.setVisible(false);
      // Recomputes the OK state before the button is disabled outright.
      propertyChange(null);
      // nothing to return
      btnReturn.setEnabled(false);
      return;
    }
    Product product = uniqueitem.getProduct();
    txtProduct.setText(product.getCode(), product.getDescription(ABSSettings.getCurrentLanguage()) != null
        ? product.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : "");
    txtCustomerU.setCustomer(uniqueitem.getCustomer());
    txtWearerU.setText("");
    if (uniqueitem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueitem).getWearerEmployment() != null
        && ((UniqueItemNonPool) uniqueitem).getWearerEmployment().getWearer() != null) {
      txtWearerU.setText(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getWearer().getFullName());
    }
    txtLastScanDate.setDate(uniqueitem.getLastScanDate());
    txtCustomerOwned.setVisible(uniqueitem.isCustomerOwned());
    UniqueItemFixedInfo fixedInfo = uniqueitem.getUniqueItemFixedInfo();
    // the age counts from the first issue
    ageInWeeks = (fixedInfo == null || fixedInfo.getFirstIssueDate() == null) ? 0
        : (int) ABSUtil.round((double) ABSUtil.getDaysBetween(fixedInfo.getFirstIssueDate(), new java.sql.Date(System.currentTimeMillis())) / 7.0, 0);
    // Example: a first issue 100 days ago gives 14.29, rounded to 14 weeks.
    txtAgeInWeeks.setText(String.valueOf(ageInWeeks));
    txtNoWashes.setText(String.valueOf(uniqueitem.getWashesTotal()));

    // the sizes of the product, the item's own chosen
    cmbSize.refresh(product.getID(), false);
    ArrayList sizes = ((ABSPOTableModel) cmbSize.getModel()).getDataArray();
    // The list's own instance equal to the item's size is selected, so the combo's choice is an
    // entry of its list; without a match, the item's size is set directly.
    cmbSize.setSelectedItem(sizes != null && sizes.contains(uniqueitem.getSizeDefinition())
        ? sizes.get(sizes.indexOf(uniqueitem.getSizeDefinition())) : uniqueitem.getSizeDefinition());
    SizeDefinition size = (SizeDefinition) cmbSize.getSelectedItem();
    txtSize.setText(size != null ? size.getCode() : "");

    // the grades: the current one, the theoretical one for the age, and the one it goes back in
    if (product.isUseGradeCategoryDefect() == false) {
      cmbStockGrade.refreshOnlyForNewAndUsed();
    } else {
      cmbStockGrade.refresh();
    }
    // The grade list is kept in qualityGrades, and the item's grade is replaced by the equal list
    // entry.
    qualityGrades = ((ABSPOTableModel) cmbStockGrade.getModel()).getDataArray();
    QualityGrade currentGrade = fixedInfo != null ? fixedInfo.getQualityGrade() : null;
    if (currentGrade != null && qualityGrades != null && qualityGrades.contains(currentGrade)) {
      currentGrade = qualityGrades.get(qualityGrades.indexOf(currentGrade));
    }
    txtCurrentGrade.setText(currentGrade != null ? currentGrade.getCode() : "");
    // The theoretical grade is the new-garment grade at age 0 and the next grade once the item is
    // older.
    QualityGrade theoreticalGrade = determineTheoreticalGradeForAgeInWeeksNU(ageInWeeks);
    txtQualityGrade1.setText(theoreticalGrade != null ? theoreticalGrade.getCode() : "");
    if (SHOWDEFAULTRETURNGRADE == 0) {
      // Setting 0 preselects the product's default grade or the grade after the current one; any
      // other value leaves the grade empty.
      cmbStockGrade.setSelectedItem(determineNextGrade(currentGrade));
    } else {
      cmbStockGrade.setSelectedItem(null);
    }

    btnReturnToStock.setEnabled(true);
    // the return choice is set anew, so that its listener sets grade, size and the rest up for this garment
    btnReturnToStock.setSelectedValueNone();
    btnReturnToStock.setSelectedValue(prevAction);
    // The last rag reason is offered again.
    cmbRagReason.setSelectedItem(prevRagReason);
    // first the residual value, which becomes the default of the calculated value
    txtResidualValue.setValue(determineResidualValue(uniqueitem));
    txtCalculatedValue.setValue(txtResidualValue.getValue());
    displayReplacementPrice();
    // a garment with no action carried over from the one before gets the actions as on a freshly opened screen:
    // from no choice, set twice (there the return choice's listener sets them first)
    if (prevPriority == -1) {
      btnAction.setSelectedValueNone();
      enableAction();
    }
    // The final enableAction applies the carried action, now that the return choice and residual
    // value are set.
    enableAction();
    propertyChange(null);
  }

  /**
   * Receives a unique item, requests the full item for return to stock from the server and displays it
   * @param ui UniqueItem - the item to display
   * @return true if the object can be displayed,false otherwise
   */
  public boolean setUniqueItemFromMaintainUnique(UniqueItem ui) {
    txtPrimaryID.setEditable(true);
    try {
      // The full item is fetched by primary ID. A ScanException shows its message, clears the
      // screen and returns false; any other failure falls back to the item passed in.
      UniqueItem uniqueItem = ProxyAppServer.getInstance().
          getScanMgr().getUniqueItemForReturnToStock(ui.getPrimaryID());
      setCurrentObject(uniqueItem);
      txtPrimaryID.setText(uniqueItem.getPrimaryID());
    }
    catch (Exception e) {
      if (e instanceof ScanException) {
        JOptionPane.showMessageDialog(this, e.getMessage(),
                                      res.getString("msgError"),
                                      JOptionPane.ERROR_MESSAGE);
        setCurrentObject(null);
        txtPrimaryID.setText("");
        ExceptionHandler.handle(e);
        return false;
      }
      setCurrentObject(ui);
      txtPrimaryID.setText(ui.getPrimaryID());
      ExceptionHandler.handle(e);
    }
    // The not-unique tab is disabled, the ID field locked, and the scanner ports released.
    tabbedPanel.setEnabledAt(1, false);
    txtPrimaryID.setEditable(false);
    try {
      txtPrimaryID.closeComPorts();
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Error");
    }

    // Default reason: a reason from the item's flags; once flags gave a reason, an item without
    // one gets null; otherwise the last reason, but only when the return choice is the same as
    // last time.
    if (getParentDataEntryForm() instanceof ReturnToStockForm) {
      ReasonCode rc = ( (ReturnToStockForm)getParentDataEntryForm()).
          getDefaultReasonCodeFromFlags(ui.getAllUniqueItemFlags());
      if (rc != null) {
        isFlagPrevReasonCode = true;
      }
      if ( (rc == null && isFlagPrevReasonCode) ||
          rc != null) {
        setDefaultReasonCode(rc);
      }
      else {
        if (prevAction == btnReturnToStock.getSelectedValue()) {
          setDefaultReasonCode(prevReasonCode);
        }
      }
    }
    return true;
  }

  /**
   * Forces rag: selects its radio button and disables return to stock.
   */
  public void selectRagAndDisableOptions() {
    btnReturnToStock.getRBButton(2).setSelected(true);
    btnReturnToStock.getRBButton(1).setEnabled(false);
    btnReturnToStock.getRBButton(2).setEnabled(true);
  }

  /**
   * @param scanFlags ArrayList
   */
  public void setAllScanFlags(ArrayList scanFlags) {
    this.scanFlags = scanFlags;
  }

  /**
   * For each item scanned checks the PLPC
   * @param ui UniqueItem
   * @return int, 0 = Ok; -1 = No Plpc or return to stock not allowed; -2 = special size, rag only; -3 = rag only
   */
  protected int checkPLPC(UniqueItem ui) {
    // Items without a customer always pass.
    if (ui.getCustomer() == null) {
      return 0;
    }
    ProductListPerCustomer plpc = null;
    long productID = ui.getProduct().getID();
    try {
      // For an OR pack content, the pack's product is used in the lookup.
      UniqueORPack uniqueORPack =
          ProxyAppServer.getInstance().getOrsMgr().isORPackContents(true, ui
          .getID(), true);
      if (uniqueORPack != null && uniqueORPack.getProduct() != null) {
        productID = uniqueORPack.getProduct().getID();
      }

      // The list is looked up with the item's finishing method, then without it (-1), for today.
      if (ui.getFinishingMethod() != null) {
        plpc = ProxyAppServer.getInstance().getContractMgr().
            getProductListPerCustomerAndProductSize(
            ui.getCustomer().getID(),
            productID,
            ui.getSizeDefinition().getID(),
            ui.getFinishingMethod().getID(),
            ABSUtil.fromDateToLong(null));
      }

      if (plpc == null) {
        plpc = ProxyAppServer.getInstance().getContractMgr().
            getProductListPerCustomerAndProductSize(
            ui.getCustomer().getID(),
            productID,
            ui.getSizeDefinition().getID(),
            -1L,
            ABSUtil.fromDateToLong(null));
      }
      // isProductConverted is updated only when a list is found and the module is on.
      if (plpc != null && hasCustomerProductConversion) {
        isProductConverted = ProxyAppServer.getInstance().getProductMgr().
            existsProductConversionForSourcePlpc(plpc.getID());
      }

      // Leased or customer-owned items on a list with billing method 5 that does not allow returns
      // get -1; this is checked before the missing-list case.
      if ((ui.getLeaseWeeks() != null || ui.isCustomerOwned()) &&
          plpc != null &&
          plpc.getBillingMethod() == 5 &&
          !plpc.isReturnStockAllowed()) {
        return -1;
      }

      // No list: -1, unless the item has a substitute product.
      if (plpc == null) {
        if (ui.getSubstituteProduct() != null) {
          return 0;
        }
        return -1;
      }
      // Allow return to stock 2 gives -3; 1 gives -2 for a special size. An exception is handled
      // and 0 returned.
      if (plpc.getAllowReturnToStock() == 2) {
        return -3;
      }
      if (plpc.getAllowReturnToStock() == 1) {
        ProductSize ps = (ProductSize) plpc.getSizeDefinition();
        if (ps.isSpecialSize()) {
          return -2;
        }
      }
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);

    }

    return 0;

  }

  /**
   * Displays the replacement price of the scanned unique item
   */
  public void displayReplacementPrice() {
    // Pool items with neither customer nor related customer are priced for their last customer,
    // whose currency is then loaded.
    Customer cust = uniqueitem.getCustomer();
    boolean loadCurrency = false;
    if (cust == null && uniqueitem.getPoolItem() == 1 &&
        uniqueitem.getRelatedCustomer() == null) {
      cust = uniqueitem.getLastCustomer();
      loadCurrency = true;
    }
    txtReplacePrice.setEnabled(false);
    switch (btnReturnToStock.getSelectedValue()) {
      case 1: {
        // Return to stock shows a price only with the history module.
        if (hasResidualValueHistory) {
          txtReplacePrice.setValue(determineReplacementPrice());
          if (cust != null && (loadCurrency || cust.getCurrency() == null)) {
            try {
              cust.setCurrency(ProxyAppServer.getInstance().getCustomerMgr().
                               getCustomerCurrency(cust.getID()));
            }
            catch (Exception e) {
              ExceptionHandler.handleWithLogOnly(e, "Error");
            }
          }
          txtCurrency.setText(cust != null && cust.getCurrency() != null ? cust.getCurrency().getCode() : "");
        }
        else {
          txtReplacePrice.setText("");
          txtCurrency.setText("");
        }
        break;
      }
      case 2: {
        // Rag: no price for a residual value of 0, a customer-owned item or no customer.
        if (txtResidualValue.getValue() == 0 ||
            uniqueitem.isCustomerOwned() ||
            cust == null) {
          txtReplacePrice.setText("");
          txtCurrency.setText("");
        }
        else {
          // the item's customer comes without its currency: it is loaded as well
          if (loadCurrency || cust.getCurrency() == null) {
            try {
              cust.setCurrency(ProxyAppServer.getInstance().getCustomerMgr().
                               getCustomerCurrency(cust.getID()));
            }
            catch (Exception e) {
              ExceptionHandler.handleWithLogOnly(e, "Error");
            }
          }
          txtCurrency.setText(cust.getCurrency().getCode());
          txtReplacePrice.setFractionDigits(cust.getCurrency().getDecimals());
          if (uniqueitem.getLeaseWeeks() != null) { //Product is billed by leasing
            txtReplacePrice.setValue(uniqueitem.getResidualValueAmount()); //take the value from the uniqueitem
          }
          else { //Not billed by leasing
            // A temporary product list with billing method 1 and the item's product, size and
            // finishing method is used to find the type 3 price. The shown value is that price
            // times the residual percentage, for example 40.00 at 25% gives 10.00, and 0 when no
            // price exists. With the history module, determineReplacementPrice overrides it.
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(1);
            plpc.setCustomer(cust);
            plpc.setProduct(uniqueitem.getProduct());
            plpc.setSizeDefinition(uniqueitem.getSizeDefinition());
            if (uniqueitem.getFinishingMethod() != null) {
              plpc.setFinishingMethod(uniqueitem.getFinishingMethod());
            }
            GenericPrice price = null;
            try {
              price = ProxyAppServer.getInstance().getContractMgr().
                  findPrice(3, plpc,
                            ABSUtil.fromDateToLong( (new Date(System.
                  currentTimeMillis()))));
            }
            catch (Exception e) {
              ExceptionHandler.handle(e);
            }
            if (price != null) {
              txtReplacePrice.setValue(price.getPrice() * txtResidualValue.getValue() / 100.0);
            }
            else {
              txtReplacePrice.setValue(0.0);
            }
            if (hasResidualValueHistory) {
              txtReplacePrice.setValue(determineReplacementPrice());
            }
          }
        }
        break;

      }
      default:
        break;
    }

  }

  /**
   * Displays the replacement price of the selected non unique items
   */
  public void displayReplacementPriceNU() {
    // Return to stock shows nothing on this tab. Rag shows the type 3 price of a temporary product
    // list for the selected customer, product and size, times the residual percentage. A failed
    // currency lookup leaves the previous currency text.
    switch (btnReturnToStockNU.getSelectedValue()) {
      case 1: {
        txtReplacePriceNU.setText("");
        txtCurrencyNU.setText("");
        break;
      }
      case 2: {
        if (txtResidualValueNU.getValue() == 0 ||
            srfCustomer.getSelectedCustomer() == null) {
          txtReplacePriceNU.setText("");
          txtCurrencyNU.setText("");
        }
        else {
          try {
            Currency currency = ProxyAppServer.getInstance().getCustomerMgr().
                getCustomerCurrency(srfCustomer.getSelectedCustomer().getID());
            txtCurrencyNU.setText(currency.getCode());
            txtReplacePriceNU.setFractionDigits(currency.getDecimals());
          }
          catch (Exception e) {
            ExceptionHandler.handle(e);
          }

          ProductListPerCustomer plpc = new ProductListPerCustomer();
          plpc.setBillingMethod(1);
          plpc.setCustomer(srfCustomer.getSelectedCustomer());
          plpc.setProduct( (Product) cmbProduct.getSelectedItem());
          plpc.setSizeDefinition( (SizeDefinition) cmbSizeDefinition.
                                 getSelectedItem());

          GenericPrice price = null;
          try {
            price = ProxyAppServer.getInstance().getContractMgr().findPrice(
                3,
                plpc,
                ABSUtil.fromDateToLong( (new Date(System.
                currentTimeMillis()))));

          }
          catch (Exception e) {
            ExceptionHandler.handle(e);
          }
          if (price != null) {
            txtReplacePriceNU.setValue(price.getPrice() * txtResidualValueNU.
                                       getValue() / 100.0);
          }
          else
            txtReplacePriceNU.setValue(0.0);
        }
        break;

      }
      default:
        break;
    }
  }

  /**
   * The grade not-used garments have in stock for their age: the grade of new garments at 0
   * weeks, the grade after it (priority one higher) once they are older. Null when no grade is
   * marked for new garments.
   */
  private QualityGrade determineTheoreticalGradeForAgeInWeeksNU(int ageInWeeks) {
    if (qualityGrades == null) {
      return null;
    }
    QualityGrade newGrade = null;
    // The loop stops at the first grade marked for new garments.
    for (Iterator<QualityGrade> it = qualityGrades.iterator(); it.hasNext() && newGrade == null; ) {
      QualityGrade qg = it.next();
      if (qg.isNewGarment()) {
        newGrade = qg;
      }
    }
    if (newGrade == null || ageInWeeks <= 0) {
      return newGrade;
    }
    // Example: a new grade with priority 1 and an age of 5 weeks returns the grade with priority
    // 2; without such a grade the new grade is returned.
    for (Iterator<QualityGrade> it = qualityGrades.iterator(); it.hasNext(); ) {
      QualityGrade qg = it.next();
      if (qg.getPriority() == newGrade.getPriority() + 1) {
        return qg;
      }
    }
    return newGrade;
  }

  /**
   * Default return grade for a unique item. The product's default grade wins when set. Otherwise
   * it is the grade whose priority is one above the current grade's, for example priority 3 for a
   * current priority 2, the last such entry if there are several. No such grade keeps the current
   * grade, and no current grade gives null.
   */
  private QualityGrade determineNextGrade(QualityGrade currentGrade) {
    if (uniqueitem != null &&
        uniqueitem.getProduct().getDefaultQualityGrade() != null) {
      return uniqueitem.getProduct().getDefaultQualityGrade();
    }
    if (currentGrade == null) {
      return null;
    }
    QualityGrade grade = null;
    for (Iterator<QualityGrade> it = qualityGrades.iterator(); it.hasNext(); ) {
      QualityGrade qg = it.next();
      if (qg.getPriority() == currentGrade.getPriority() + 1) {
        grade = qg;
      }
    }
    if (grade == null) {
      grade = currentGrade;
    }
    return grade;
  }

  /**
   * True only when a cached query exists and all ten inputs equal the cached ones.
   */
  protected boolean isSameStockAvailableDTO(long customerID, boolean customerOwned, long productID,
      long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer,
      long prefferedStockroomID, boolean woForWearers) {
    if (currentStockAvailableDTO == null) {
      return false;
    }
    return currentStockAvailableDTO.getCustomerID() == customerID
        && currentStockAvailableDTO.isCustomerOwned() == customerOwned
        && currentStockAvailableDTO.getProductID() == productID
        && currentStockAvailableDTO.getSizeDefinitionID() == sizeDefinitionID
        && currentStockAvailableDTO.getPriority() == priority
        && currentStockAvailableDTO.isOnlyNonUnique() == onlyNonUnique
        && currentStockAvailableDTO.isAddModif() == addModif
        && currentStockAvailableDTO.isBillToCustomer() == isBillToCustomer
        && currentStockAvailableDTO.getPrefferedStockroomID() == prefferedStockroomID
        && currentStockAvailableDTO.isWoForWearers() == woForWearers;
  }

	GenerateWorkOrderForm dialogGenerateWorkOrder;

	DetachEmblemDialog detachEmblemDlg;

	/**
	 * ALLOWFREEINVENTORY. With ALLOWREPLACEFREEINVENTORY 1 and a free extra garment, it makes free
	 * inventory available in actionReplace.
	 */
	private boolean allowFreeInventorySetting;

	private int allowReplaceFreeInventorySetting;

	/**
	 * Whether ALLOWREPLACEFREEINVENTORY is at its default; if so, free inventory is preselected.
	 */
	private boolean isDefaultAllowReplaceFreeInventorySetting;

	/**
	 * Shows the available stock for the unique item, only with MAG or isLST. The customer is
	 * ABSSettings' current customer (-1 without one); the priority is that of the chosen grade, or
	 * else the item's grade; modifications count in. The result is cached by its inputs, clamped
	 * to 0 and shown with MAG. A NullPointerException, for example without an item, blanks the
	 * field.
	 */
	protected void calculateAvailableStock() {

		if (!stockRoomModule && !isLST) {
			return;
		}
		try {

			long customerID = -1;
			if (ABSSettings.getCurrentCustomer() != null) {
				customerID = ABSSettings.getCurrentCustomer().getID();
			}
			boolean customerOwned = uniqueitem.isCustomerOwned();

			long productID = uniqueitem.getProduct().getID();
			long sizeID = uniqueitem.getSizeDefinition().getID();
			int priority;
			QualityGrade qg = (QualityGrade)cmbStockGrade.getSelectedItem();
			if (qg != null) {
				priority = qg.getPriority();
			} else {
				priority = uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getPriority();
			}
			boolean onlyNonUnique = false;
			boolean addModif = modifications;

			// Reuse the cached value when the query parameters have not changed
			if (isSameStockAvailableDTO(customerID, customerOwned, productID, sizeID, priority, onlyNonUnique,
					addModif, cbRelatedToCustomer.isSelected(), 0, true)) {
				stockAvailable = currentStockAvailableDTO.getStockAvailable();
			} else {
				stockAvailable = ProxyAppServer.getInstance().getStockRoomMgr().getAvailableStock(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomer.isSelected(), 0, true);

				currentStockAvailableDTO = new StockAvailableDTO(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomer.isSelected(), 0, true);
				currentStockAvailableDTO.setStockAvailable(stockAvailable);
			}

			onlyNonUnique = true;
			addModif = false;

			if (stockAvailable < 0) {
				stockAvailable = 0;
			}
			if (stockRoomModule) {
				txtActualStock.setText(stockAvailable + "");
			}
		} catch (NullPointerException e) {
			txtActualStock.setText("");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Not-unique counterpart, never cached. The priority comes from the chosen grade, else from
	 * the theoretical grade for the age, else from QualityGrade.determineDefaultGrade for a
	 * freshly loaded customer and employment; without a selected customer it returns without
	 * showing anything. The customer ID sent is the field customer set by customerSelected.
	 */
	protected void calculateAvailableStockNU() {

		if (!stockRoomModule && !isLST) {
			return;
		}
		try {
			long customerID = -1;
			long productID = wearerInventory.getProduct().getID();
			long sizeID = 0;
			if (pantsNU) {
				sizeID = ((SizeDefinition)cmbLengthNU.getSelectedItem()).getID();
			} else {
				sizeID = ((SizeDefinition)cmbSizeNU.getSelectedItem()).getID();
			}
			boolean customerOwned = false;
			int priority = 1;
			QualityGrade qg = (QualityGrade)cmbStockGradeNU.getSelectedItem();
			if (qg != null) {
				priority = qg.getPriority();
			} else {
				QualityGrade grade = determineTheoreticalGradeForAgeInWeeksNU(ageInWeeksNU);
				if (grade != null) {
					priority = grade.getPriority();
				} else {
					Customer customer = srfCustomer.getSelectedCustomer();
					WearerEmployment we = (WearerEmployment)srfWearer.getPersistentObject();
					if (customer == null) {
						return;
					}
					try {
						customer = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());
						we = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(we.getID());
					} catch (Exception e) {
						ExceptionHandler.handle(e);
					}
					grade = QualityGrade.determineDefaultGrade(productID, wearerInventory.getSizeDefinition().getID(), customer, we, (ReasonCode)cmbReasonNU.getSelectedItem());
					if (grade != null) {
						// The default grade is swapped for the equal entry of qualityGrades before
						// its priority is read.
						grade = qualityGrades.get(qualityGrades.indexOf(grade));
						priority = grade.getPriority();
					}
				}
			}
			boolean onlyNonUnique = true;
			boolean addModif = false;

			if (customer != null) {
				customerID = customer.getID();
			}
			stockAvailableNU = 	ProxyAppServer.getInstance().getStockRoomMgr().getAvailableStock(customerID,
						customerOwned, productID,
						sizeID, priority, onlyNonUnique, addModif, cbRelatedToCustomerNU.isSelected(), 0, true);
			if (stockAvailableNU < 0) {
				stockAvailableNU = 0;
			}
			if (stockRoomModule) {
				txtActualStockNU.setText(stockAvailableNU + "");
			}
		} catch (NullPointerException e) {
			txtActualStockNU.setText("");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Opens GenerateWorkOrderForm for a replacement. The unique tab uses the item's customer,
	 * wearer and its one inventory; the other tab uses the selected customer, wearer and all its
	 * inventories. Any earlier dialog is disposed first.
	 */
	public void actionReplace(ReasonCode reason) {

		try {
			Customer customer = null;
			Wearer wearer = null;
			ArrayList inventories = null;
			if (tabbedPanel.getSelectedIndex() == 0) {
				customer = uniqueitem.getCustomer();
				wearer = ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getWearer();
				if (((UniqueItemNonPool)uniqueitem).getWearerInventory() != null) {
					inventories = new ArrayList();
					inventories.add(((UniqueItemNonPool)uniqueitem).getWearerInventory());
				}
			} else {
				customer = srfCustomer.getSelectedCustomer();
				wearer = ((WearerEmployment)srfWearer.getPersistentObject()).getWearer();
				inventories = ((WearerEmployment)srfWearer.getPersistentObject()).getWearerInventories();
			}
			try {
				Customer cust = ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(customer.getID());

				if (dialogGenerateWorkOrder != null) {
					dialogGenerateWorkOrder.dispose();
				}

				//Free inventory radio button initialization
				boolean generateFreeInventory = false;
				boolean allowFreeInventory = false;
				// Free inventory is offered only when ALLOWFREEINVENTORY is on, the item is a free
				// extra garment and ALLOWREPLACEFREEINVENTORY is 1; it is preselected when that
				// setting is at its default.
				if (allowFreeInventorySetting && uniqueitem != null && uniqueitem instanceof UniqueItemNonPool &&
						((UniqueItemNonPool)uniqueitem).isFreeExtraGarment() && allowReplaceFreeInventorySetting == 1) {
					allowFreeInventory = true;
					if (isDefaultAllowReplaceFreeInventorySetting) {
						generateFreeInventory = true;
					} else {
						generateFreeInventory = false;
					}
				}

				// The current not-unique rag reason is remembered before the dialog opens.
				if (btnReturnToStockNU != null && btnReturnToStockNU.getSelectedValue() == 2) {
					prevRagReasonNU = (RagReason)cmbRagReasonNU.getSelectedItem();
				}

				// Without a parent frame, the dialog's owner is the parent dialog's parent, and
				// wearer and inventories are not passed.
				if (getParentFrame() != null) {
					dialogGenerateWorkOrder = new GenerateWorkOrderForm(
							getParentFrame(), wearer, null, true, generateFreeInventory,
							allowFreeInventory, false, false, cust, inventories, false,
							reason, true, this, true, false, true, true, allowFreeInventory);
				} else {
					dialogGenerateWorkOrder = new GenerateWorkOrderForm(
							(Frame)parentDialog.getParent(), null, null, true, generateFreeInventory,
							allowFreeInventory, false, false, cust, null, false,
							reason, true, this, true, false, true, true, allowFreeInventory);

				}
				// The panel is registered with the dialog as replacement target, together with
				// customer, wearer and reason.
				dialogGenerateWorkOrder.setReplacementRenewal(this, cust, wearer, reason);

				//Requested date attributes are taken from the item's wearer employment
				if (uniqueitem != null) {
					dialogGenerateWorkOrder.setAttributesForRequestedDate(((UniqueItemNonPool)uniqueitem).
							getWearerEmployment());
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Builds one ReplacementRenewal, from the unique item or from the ticked rows of the
	 * inventory, and runs it in ReplaceThread behind a modal progress dialog.
	 */
	public void startReplace(String customerReference, Date orderedDate, Date requestedDate,
            ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated,
			int activateFlag, boolean printWorkOrders,
			String remark, long stockroomID, boolean isExpressOrder, long priorityID, 
			long workOrderReferenceNumberID, ReasonCode reasonCodeFreeOfCharge, boolean allowPhasedDelivery

		) {

		try {
			ArrayList selections = new ArrayList();

			ReplacementRenewal rr = new ReplacementRenewal();
			long customerID = 0;
			if (tabbedPanel.getSelectedIndex() == 0) {
				if (uniqueitem != null) {
					if (uniqueitem.getCustomer() != null) {
						customerID = uniqueitem.getCustomer().getID();
					}
					rr.setWearerEmployment(((UniqueItemNonPool)uniqueitem).getWearerEmployment());
					rr.setEmploymentNr(((UniqueItemNonPool)uniqueitem).getWearerEmployment().getSequenceNumber());
					rr.setProduct(uniqueitem.getProduct());
					rr.setSize(uniqueitem.getSizeDefinition());
					rr.setFinishingMethod(uniqueitem.getFinishingMethod());
					rr.setWearerInventoryId(((UniqueItemNonPool)uniqueitem).getWearerInventory() != null ? 
							((UniqueItemNonPool)uniqueitem).getWearerInventory().getID() : -1);
					rr.addUniqueID(uniqueitem.getID());
				}
				// The ordered date becomes the renewal's start date only on the unique tab.
				rr.setStartDate(orderedDate);
			} else {
				customerID = srfCustomer.getSelectedCustomer().getID();
				rr.setWearerEmployment((WearerEmployment)srfWearer.getPersistentObject());
				rr.setEmploymentNr(((WearerEmployment)srfWearer.getPersistentObject()).getSequenceNumber());
				rr.setProduct(wearerInventory.getProduct());
				rr.setSize(wearerInventory.getSizeDefinition());
				rr.setFinishingMethod(wearerInventory.getFinishingMethod());
				rr.setWearerInventoryId(wearerInventory != null ? wearerInventory.getID() : -1);
				ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
				if (dataArray != null) {
					Iterator it = dataArray.iterator();
					while (it.hasNext()) {
						NonUniqueItem obj = (NonUniqueItem)it.next();
						if (obj.isSelected()) {
							rr.addNonUniqueID(obj.getID());
						}
					}
				}
			}
			selections.add(rr);
			ABSResourceBundle resReplacement = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
			JModalGenerationProgress progressDlg = new JModalGenerationProgress(resReplacement.getString("Replacement_Renewal1"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setModal(true);
			
			// The thread is started before the modal dialog is shown, since setVisible blocks
			// until the dialog closes. The business unit is the item's, or the current one on the
			// not-unique tab.
			new ReplaceThread(selections, customerID, false, customerReference, orderedDate,
            		requestedDate, reasonCode, deliverFrom, customerOwned, customerRelated,
					(tabbedPanel.getSelectedIndex() == 0), activateFlag, printWorkOrders,
					remark, stockroomID, uniqueitem, isExpressOrder, priorityID, workOrderReferenceNumberID, 
					uniqueitem != null ? uniqueitem.getBusinessUnit() : ABSSettings.getCurrentBusinessUnit(), 
					reasonCodeFreeOfCharge, allowPhasedDelivery, progressDlg).start();
			
			progressDlg.addABSProcessListener(this);
			progressDlg.setVisible(true);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Background thread that creates the replacement work orders and, when the progress dialog
	 * reports the end, does the deferred return or rag with them. It keeps every choice from
	 * startReplace; priority holds the priority ID.
	 */
	private class ReplaceThread extends Thread implements ABSProcessListener {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ReplacementRenewal_Res");
		ArrayList selections;
		long customerID;
		boolean test;
		String customerReference;
		String remark;
		Date orderedDate;
		Date requestedDate;
		ReasonCode reasonCode;
		int deliverFrom;
		boolean customerOwned;
		boolean customerRelated;
		JModalGenerationProgress progressDlg;
		boolean tabUnique;
		int activateFlag;
		boolean printWorkOrders;
		long stockroomID;
		boolean isExpressOrder;
		ArrayList workorders;
		UniqueItem ui;
		long priority;
		private long workOrderReferenceNumberID;
		BusinessUnit bu;
		ReasonCode reasonCodeFreeOfCharge;
		boolean allowPhasedDelivery;

		/**
		 * Daemon thread. It registers itself with the progress dialog and starts a CallbackThread
		 * that relays progress through a callback object named by this thread's hash code.
		 */
		ReplaceThread(ArrayList selections, long customerID, boolean test, String customerReference,
            Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, boolean tabUnique, int activateFlag, boolean printWorkOrders,
			String remark, long stockroomID, UniqueItem ui, boolean isExpressOrder, long priorityID, 
			long workOrderReferenceNumberID, BusinessUnit bu, ReasonCode reasonCodeFreeOfCharge, boolean allowPhasedDelivery, 
			JModalGenerationProgress progressDlg) throws RemoteException {
			setDaemon(true);
			this.selections = selections;
			this.customerID = customerID;
			this.test = test;
			this.customerReference = customerReference;
			this.remark = remark;
			this.orderedDate = orderedDate;
			this.requestedDate = requestedDate;
			this.reasonCode = reasonCode;
			this.deliverFrom = deliverFrom;
			this.customerOwned = customerOwned;
			this.customerRelated = customerRelated;
			this.tabUnique = tabUnique;
			this.activateFlag = activateFlag;
			this.printWorkOrders = printWorkOrders;
			this.stockroomID = stockroomID;
			this.ui = ui;
			this.isExpressOrder = isExpressOrder;
			this.priority = priorityID;
			this.workOrderReferenceNumberID = workOrderReferenceNumberID;
			this.bu = bu;
			this.reasonCodeFreeOfCharge = reasonCodeFreeOfCharge;
			this.allowPhasedDelivery = allowPhasedDelivery;

			this.progressDlg = progressDlg;
			progressDlg.addABSProcessListener(this);

			CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");

			progressDlg.setCallbackObject(callbackObj);
			CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
			callbackThread.start();
		}

		/**
		 * Calls replacementRenewalWithPhasedDelivery with dialog code ReturnToStock. On failure
		 * the progress dialog is disposed, an error shown, and workorders stays null.
		 */
		public void run() {
			try {
				workorders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(
                		progressDlg.getCallbackObject(),
						customerID, selections, test, 
						customerReference, ABSUtil.fromDateToLong(orderedDate), ABSUtil.fromDateToLong(requestedDate), 
						reasonCode, deliverFrom, customerOwned, customerRelated,  
						activateFlag, remark, false, "ReturnToStock", stockroomID, isExpressOrder, allowPhasedDelivery, priority,
						workOrderReferenceNumberID, bu, reasonCodeFreeOfCharge);
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handleWithDialog(ex, res.getString("Failed_to_make"));
			}
		}
		public void processFinished() {
			// the poll can learn of the process's end before the server has committed and answered: wait for the answer
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Unique tab: the first work order's ID, or -1 when there is none, goes to the return
			// or rag. For a return to stock, the item first takes over the work order's system
			// user ID and timestamp.
			if (tabUnique) {
				long replacementWorkOrderID = -1;
				WorkOrder wo = null;
				if (workorders != null && workorders.size() > 0) {
					wo = (WorkOrder)workorders.get(0);
					replacementWorkOrderID = wo.getID();
				}
				if (btnReturnToStock.getSelectedValue() == 1)
				{
					if (wo != null) {
						uniqueitem.setSystemUserID(wo.getSystemUserID());
						uniqueitem.setTimestamp(wo.getTimestamp());
					}
					actionReturnToStock(replacementWorkOrderID);
				}
				else
					actionRag(ui, replacementWorkOrderID);
			} else {
				// Not-unique tab: the waiting server calls are used and the table is reloaded.
				if (btnReturnToStockNU.getSelectedValue() == 1) {
					actionReturnToStockNU(true);
				} else {
					actionRagNU(emblems, true);
				}
				garmentsTable.populate(wearerInventory);
			}
			// Work orders are printed on a separate thread when printing was requested.
			if (printWorkOrders) {
				new Thread() {
					public void run() {
						GenerateWorkOrderForm.printWorkOrders(workorders);
					}
				}.start();
			}
		}
		public void processStarted() {};
	}

	public void rag() {
	}

	
	/**
	 * True when an emblem row is linked to the unique item; any failure answers false.
	 */
	public boolean hasUniqueItemEmblems() {
		try {
			
			long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("UNIQUEITEMEMBLEM", 
					"UNIQUEITEM_LINK_ID", "UNIQUEITEMEMBLEM_ID", Long.valueOf(uniqueitem.getID()));
			return id > 0;
		} catch (Exception e) {
			return false;
		}
	}

	
	/**
	 * The emblem template is the inventory's, else the product list's (plpcNU, looked up with
	 * finishing method and then without when not yet known). The answer is true when the template
	 * has at least one line, and false on any failure.
	 */
	public boolean hasNonUniqueItemEmblems() {
		EmblemTemplate et = wearerInventory.getEmblemTemplate();
		if (et == null) {
			try {
				if (plpcNU == null && wearerInventory.getFinishingMethod() != null) {
					plpcNU = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), 
							wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), 
							ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
				}
				if (plpcNU == null) {
					plpcNU = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), 
							wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1, 
							ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())));
				}
				if (plpcNU != null) {
					et = plpcNU.getEmblemTemplate();
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		if (et == null) {
			return false;
		} else {
			try {
				
				long id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("EMBLEMTEMPLATELINE", 
						"EMBLEMTEMPLATE_ID", "EMBLEMTEMPLATELINE_ID", Long.valueOf(et.getID()));
				return id > 0;
			} catch (Exception e) {
				return false;
			}
		}
	}

	
	/**
	 * Checks the ADVANCEDPICKING module; a failure shows a dialog and answers false.
	 */
	protected static boolean hasAdvancedPickingModule() {
		try {
			boolean hasAdvPicking = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
			return hasAdvPicking;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Cannot determine if ADVANCEDPICKING module is installed");
			return false;
		}
	}

	
	/**
	 * Replaces any open detach dialog with one for the unique item, mode 1 for return to stock and
	 * 3 for rag. If the dialog cannot be built, the return or rag proceeds without it.
	 */
	public void actionDetachEmblems() {
		if (detachEmblemDlg != null) {
			detachEmblemDlg.dispose();
		}
		try {
			detachEmblemDlg = new DetachEmblemDialog(MainFrame.getInstance(), false, 
					this, 
					uniqueitem, 
					null, 0, (btnReturnToStock.getSelectedValue() == 1 ? 1 : 3), 
					null);
		} catch (Exception e) {
			this.actionReturnToStockOrRagReason();
        }
	}

  /**
   * Last touch-screen reason pane opened.
   */
  private JReasonCodePane reasonPane;

  /**
   * Not assigned in this class, so reason panes are positioned relative to null, which Swing
   * centres on the screen.
   */
  private Frame parentFrame;

 /**
  * Opens the detach dialog with the inventory's or product list's template and the number of
  * ticked rows, mode 2 for return and 4 for rag. On failure the return or rag proceeds without
  * emblems.
  */
 public void actionDetachEmblemsNU() {
    if (detachEmblemDlg != null) {
      detachEmblemDlg.dispose();
    }
    try {
      EmblemTemplate et = wearerInventory.getEmblemTemplate();
      if (et == null) {
        et = plpcNU.getEmblemTemplate();
      }
      ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
      int qty = 0;
      if (dataArray != null) {
        Iterator<NonUniqueItem> it = dataArray.iterator();
        while (it.hasNext()) {
          NonUniqueItem obj = it.next();
          if (obj.isSelected()) {
            qty++;
          }
        }
      }
      // dialog mode depends on the return-to-stock selection
      detachEmblemDlg = new DetachEmblemDialog(MainFrame.getInstance(),
                                                this,
                                                null, et, qty,
                                                btnReturnToStockNU.
                                                getSelectedValue() == 1 ?
                                                2 : 4);
    }
    catch (Exception e) {
      actionReturnToStockOrRagReasonNU(null);
    }
  }

  public void setCustomerField(Customer customer) {
    txtCustomerU.setCustomer(customer);
  }

  /**
   * Stores the default reason and selects it; null clears the reason combo.
   */
  public void setDefaultReasonCode(ReasonCode rc) {
    defaultReasonCode = rc;
    if (rc == null) {
      cmbReason.clearField();
      return;
    }
    cmbReason.setSelectedItem(rc);
  }

  /**
   * Picks the default reason from the flags of the ticked rows. Each row's flag is its own, else
   * the wearer's, else the employment's. Among flags with a default reason the lowest priority
   * number wins, ties going to the later start date. Example: ticked rows with flags of priority 3
   * and 1 give the reason of the priority 1 flag.
   */
  private ReasonCode getDefaultReasonCodeForNonUnique() {
    ReasonCode rc = null;
    ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
    if (dataArray != null) {
      NonUniqueItem obj = null;
      short highestFlagPriority = 99;
      Date mostRecentFlagStartDate = ABSUtil.getABSMinDate();
      Iterator<NonUniqueItem> it = dataArray.iterator();
      while (it.hasNext()) {
        Flag flag = null;
        Date flagStartDate = null;
        obj = it.next();
        if (obj.getFlag() != null) {
          flag = obj.getFlag();
          flagStartDate = obj.getFlagStartDate();
        }
        else if (wearerEmployment != null && wearerEmployment.getWearer() != null && wearerEmployment.getWearer().getFlag() != null) {
          flag = wearerEmployment.getWearer().getFlag();
          flagStartDate = wearerEmployment.getWearer().getFlagStartDate();
        }
        else if (wearerEmployment != null && wearerEmployment.getFlag() != null) {
          flag = wearerEmployment.getFlag();
          flagStartDate = wearerEmployment.getFlagStartDate();
        }
        if (obj.isSelected() && flag != null && flag.getDefaultReasonCode() != null) {
          boolean thisIsTheOne =
                rc == null ||
                flag.getPriority() < highestFlagPriority ||
                flag.getPriority() == highestFlagPriority &&
                ABSUtil.compareSQLDates(flagStartDate, mostRecentFlagStartDate) >
                0;
          if (thisIsTheOne) {
            rc = flag.getDefaultReasonCode();
            highestFlagPriority = flag.getPriority();
            mostRecentFlagStartDate = flagStartDate;
          }
        }
      }
    }
    return rc;
  }

  // DTO class
  private static class StockAvailableDTO extends DTONumber {
    /**
     * Cache key of an available-stock query, with the result added by setStockAvailable.
     */
    private long customerID;
    private boolean customerOwned;
    private long productID;
    private long sizeDefinitionID;
    private int priority;
    private boolean onlyNonUnique;
    private boolean addModif;
    private boolean isBillToCustomer;
    private long prefferedStockroomID;
    private boolean woForWearers;
    private long stockAvailable;

    /**
     * The result is not part of the constructor; calculateAvailableStock sets it right after.
     */
    public StockAvailableDTO(long customerID, boolean customerOwned,
                             long productID, long sizeDefinitionID,
                             int priority, boolean onlyNonUnique,
                             boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, boolean woForWearers) {
      this.customerID = customerID;
      this.customerOwned = customerOwned;
      this.productID = productID;
      this.sizeDefinitionID = sizeDefinitionID;
      this.priority = priority;
      this.onlyNonUnique = onlyNonUnique;
      this.addModif = addModif;
      this.isBillToCustomer = isBillToCustomer;
      this.prefferedStockroomID = prefferedStockroomID;
      this.woForWearers = woForWearers;
    }

    private void setCustomerID(long customerID) {
      this.customerID = customerID;
    }

    private long getCustomerID() {
      return customerID;
    }

    private void setCustomerOwned(boolean customerOwned) {
      this.customerOwned = customerOwned;
    }

    private boolean isCustomerOwned() {
      return customerOwned;
    }

    private void setProductID(long productID) {
      this.productID = productID;
    }

    private long getProductID() {
      return productID;
    }

    private void setSizeDefinitionID(long sizeDefinitionID) {
      this.sizeDefinitionID = sizeDefinitionID;
    }

    private long getSizeDefinitionID() {
      return sizeDefinitionID;
    }

    private void setPriority(int priority) {
      this.priority = priority;
    }

    private int getPriority() {
      return priority;
    }

    private void setOnlyNonUnique(boolean onlyNonUnique) {
      this.onlyNonUnique = onlyNonUnique;
    }

    private boolean isOnlyNonUnique() {
      return onlyNonUnique;
    }

    private void setAddModif(boolean addModif) {
      this.addModif = addModif;
    }

    private boolean isAddModif() {
      return addModif;
    }

    private void setIsBillToCustomer(boolean isBillToCustomer) {
      this.isBillToCustomer = isBillToCustomer;
    }

    private boolean isBillToCustomer() {
      return isBillToCustomer;
    }
    private void setPrefferedStockroomID(long prefferedStockroomID)
    {
       this.prefferedStockroomID = prefferedStockroomID;
    }

    private long getPrefferedStockroomID()
    {
       return prefferedStockroomID;
    }
    private void setWoForWearers(boolean woForWearers)
    {
       this.woForWearers = woForWearers;
    }

    private boolean isWoForWearers()
    {
       return woForWearers;
    }

    private void setStockAvailable(long stockAvailable)
    {
       this.stockAvailable = stockAvailable;
    }

    private long getStockAvailable()
    {
       return stockAvailable;
    }

  }

  // END DTO class

  private long determineOrderedQty(long productId, long sizeDefinitionId,
                                   long srOrBuId, int qgPriority,
                                   long uiId) {
    // Ordered quantity from the garment manager, 0 when the call fails.
    long ret = 0;
    try {
      ret = ProxyAppServer.getInstance().getGarmentMgr().
          getOrderedQty(productId, sizeDefinitionId, srOrBuId, qgPriority, uiId);
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }

    return ret;
  }

  private long determineOrderedQtyByReservation(long productId,
                                                long sizeDefinitionId,
                                                long stockroomId,
                                                int qualityGradePriority,
                                                long uniqueItemId){

    // Ordered quantity by reservation, 0 when the call fails.
    long quantity = 0;
    try{
      quantity = ProxyAppServer.getInstance().getGarmentMgr()
          .getOrderedQtyByReservation(productId, sizeDefinitionId, stockroomId, qualityGradePriority, uniqueItemId);
    }
    catch (Exception exception){
      ExceptionHandler.handle(exception);
    }

    return quantity;
  }

  /**
   * Recomputes the residual value after the linear depreciation box changes. When the box is
   * enabled, the residual value field is locked while the box is ticked, for customer-owned items
   * and in the locked status cases; otherwise it is editable for items without lease weeks. The
   * box state is remembered for the next rag.
   */
  private void actionLinearDepreciation() {
    prevResidualValueDTO = null;
    double resVal = determineResidualValue(uniqueitem);
    if (cbLinearDepreciation.isEnabled()) {

      if (cbLinearDepreciation.isSelected() || uniqueitem.isCustomerOwned() ||
          uniqueitem.getStatus().getCode().equals("25") ||
          uniqueitem.getStatus().getCode().equals("10") &&
          confirmPickNoScan == 1) {
        txtResidualValue.setEnabled(false);
      }
      else {
        txtResidualValue.setEnabled(uniqueitem.getLeaseWeeks() == null &&
                                     !(isVEN && cbLinearDepreciation.isSelected()));
      }
      prevLinearDepreciation = cbLinearDepreciation.isSelected();

    }
    txtResidualValue.setValue(resVal);
    txtCalculatedValue.setValue(txtResidualValue.getValue());
    displayReplacementPrice();
  }

  /**
   * Opens the touch-screen reason pane for combo 0 (reason), 1 (rag reason), 2 (not-unique reason)
   * or 3 (not-unique rag reason). Any other index shows the previous pane again.
   */
  private void openReasonPane(int reasonCodeComboBox) {
    switch (reasonCodeComboBox) {
      case 0:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbReason,
                                          cmbReason.getDataArray());
        reasonPane.setTitle(res.getString("lblReason_Text"));
        break;
      case 1:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbRagReason,
                                          cmbRagReason.getDataArray());
        reasonPane.setTitle(res.getString("lblRagReason_Text"));
        break;
      case 2:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbReasonNU,
                                          cmbReasonNU.getDataArray());
        reasonPane.setTitle(res.getString("lblReason_Text"));
        break;
      case 3:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbRagReasonNU,
                                          cmbRagReasonNU.getDataArray());
        reasonPane.setTitle(res.getString("lblRagReason_Text"));
        break;
      default:
        break;
    }
    reasonPane.setLocationRelativeTo(parentFrame);
    reasonPane.setVisible(true);
  }

  /**
   * Marks product, size and grade red with an out-of-service tooltip. The OK button itself is
   * blocked by checkOOS and by btnReturn's override.
   */
  private void colorFieldsForOOSAndDenySaving() {
    txtProduct.setBackgroundNoRestrictions(ABSStyleProperties.NEW_RED_COLOR);
    txtSize.setBackgroundNoRestrictions(ABSStyleProperties.NEW_RED_COLOR);
    cmbSize.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
                                                   NEW_RED_COLOR);
    cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbStockGrade.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbStockGrade.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);

    txtProduct.setToolTipText(res.getString("toolTipOutOfService"));
    cmbSize.setToolTipText(res.getString("toolTipOutOfService"));
    cmbStockGrade.setToolTipText(res.getString("toolTipOutOfService"));
  }

  /**
   * Restores the look-and-feel colours and removes the tooltips.
   */
  private void colorFieldsForNotOOSAndAllowSaving() {
    txtProduct.setBackgroundNoRestrictions(UIManager.getColor(
        "TextField.backgroundG"));
    txtSize.setBackgroundNoRestrictions(UIManager.getColor(
        "TextField.backgroundG"));
    cmbSize.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor(
        "TextField.foreground"));
    cmbStockGrade.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbStockGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));

    txtProduct.setToolTipText(null);
    cmbSize.setToolTipText(null);
    cmbStockGrade.setToolTipText(null);
  }

  /**
   * Out-of-service check of the unique return. It is skipped for rag and without PSPOOS, product,
   * size, grade or stockroom. isOutOfService follows the answer, and a failed check counts as not
   * out of service. Unlike checkOOSForNU, a negative result leaves oosRestriction as it was.
   */
  private void checkOOS() {
    if (btnReturnToStock.getSelectedValue() == 2) {
      return;
    }
    if (!hasPSPOOS || uniqueitem.getProduct() == null ||
        cmbSize.getSelectedItem() == null ||
        cmbStockGrade.getSelectedItem() == null ||
        btnRowLocation.getStockRoom() == null) {
      return;
    }
    boolean isOOS = false;
    try {
      isOOS = ProxyAppServer.getInstance().getStockRoomMgr()
          .checkOutOfService(btnRowLocation.getStockRoom().getID(),
                             uniqueitem.getProduct().getID(),
                             ( (SizeDefinition) cmbSize.getSelectedItem()).getID(),
                             ( (QualityGrade) cmbStockGrade.getSelectedItem()).
                             getID(),
                             null, -1);
      isOutOfService = isOOS;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      ex.printStackTrace();
      isOOS = false;
    }
    if (isOOS) {
      colorFieldsForOOSAndDenySaving();

      // The restriction for receiving items decides: ID 2 disables OK, and the button learns the
      // restriction ID, -1 when there is none.
      oosRestriction = getStockRoomOOSRestriction(btnRowLocation.getStockRoom().
          getID(),
          OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);

      int restriction = oosRestriction != null ?
          (int) oosRestriction.getID() : -1;
      // restriction 2 blocks returning to this stockroom
      if (restriction == 2) {
        btnReturn.setEnabled(false);
      }
      btnRowLocation.setOosRestriction(restriction);

    }
    else {
      colorFieldsForNotOOSAndAllowSaving();
    }
  }

  /**
   * Restriction attached to the given action among the stockroom's out-of-service actions. The
   * first match wins; null means none, or a failed lookup.
   */
  public OOSRestriction getStockRoomOOSRestriction(long stockroomID,
      long oosActionID) {
    try {
      ArrayList<StockroomOOSActions> list = ProxyAppServer.getInstance().
                             getStockRoomMgr().
                             getAllStockroomOOSActions(stockroomID);
      for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
        StockroomOOSActions sooa = (StockroomOOSActions) iterator.next();
        if (sooa.getOOSAction().getID() == oosActionID) {
          return sooa.getOOSRestriction();
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  /**
   * Not-unique counterpart, on the tab's product, size and grade; a negative result clears
   * oosRestriction.
   */
  private void checkOOSForNU() {
    if (!hasPSPOOS ||
        (cmbProduct.getSelectedItem() == null ||
         cmbSizeNU.getSelectedItem() == null) ||
        cmbStockGradeNU.getSelectedItem() == null ||
        btnRowLocationNU.getStockRoom() == null) {
      return;
    }
    boolean isOOS = false;
    try {
      isOOS = ProxyAppServer.getInstance().getStockRoomMgr()
          .checkOutOfService(btnRowLocationNU.getStockRoom().getID(),
                             ( (Product) cmbProduct.getSelectedItem()).getID(),
                             ( (SizeDefinition) cmbSizeNU.getSelectedItem()).
                             getID(),
                             ( (QualityGrade) cmbStockGradeNU.getSelectedItem()).
                             getID(),
                             null, -1);
      isOutOfService = isOOS;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      ex.printStackTrace();
      isOOS = false;
    }
    if (isOOS) {
      colorFieldsForOOSAndDenySavingNU();
      oosRestriction = getStockRoomOOSRestriction(btnRowLocationNU.
          getStockRoom().getID(),
          OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);

      int restriction = oosRestriction != null ?
          (int) oosRestriction.getID() : -1;

      // restriction 2 blocks returning to this stockroom
      if (restriction == 2) {
        btnReturnNU.setEnabled(false);
      }
      btnRowLocationNU.setOosRestriction(restriction);

    }
    else {
      oosRestriction = null;
      colorFieldsForNotOOSAndAllowSavingNU();
    }
  }

  /**
   * Marks product, size and grade of the not-unique tab red with the out-of-service tooltip.
   */
  private void colorFieldsForOOSAndDenySavingNU() {
    cmbProduct.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbSizeNU.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
                                                     NEW_RED_COLOR);
    cmbSizeNU.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbStockGradeNU.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbStockGradeNU.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);

    cmbProduct.setToolTipText(res.getString("toolTipOutOfService"));
    cmbSizeNU.setToolTipText(res.getString("toolTipOutOfService"));
    cmbStockGradeNU.setToolTipText(res.getString("toolTipOutOfService"));
  }

  /**
   * Restores the look-and-feel colours of the not-unique fields and removes their tooltips.
   */
  private void colorFieldsForNotOOSAndAllowSavingNU() {
    cmbProduct.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));
    cmbSizeNU.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbSizeNU.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor(
        "TextField.foreground"));
    cmbStockGradeNU.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbStockGradeNU.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));

    cmbProduct.setToolTipText(null);
    cmbSizeNU.setToolTipText(null);
    cmbStockGradeNU.setToolTipText(null);
  }

  /**
   * Cache key of the last unique default location search, together with the locations found.
   * isSameRowLocationFieldsDTO compares every key except qtyRequired.
   */
  private static class RowLocationFieldsDTO extends DTONumber {
    private Product product;
    private SizeDefinition sizeDefinition;
    private Customer customerRelated;
    private boolean customerOwned;
    private QualityGrade qualityGrade;
    private int qtyRequired;
    private ArrayList<StockRoomLocation> stockRoomLocationList;

    /**
     * The location list is added afterwards with setStockRoomLocationList.
     */
    public RowLocationFieldsDTO(Product product,
                                SizeDefinition sizeDefinition,
                                Customer customerRelated, boolean customerOwned,
                                QualityGrade qualityGrade, int qtyRequired) {
      this.product = product;
      this.sizeDefinition = sizeDefinition;
      this.customerRelated = customerRelated;
      this.customerOwned = customerOwned;
      this.qualityGrade = qualityGrade;
      this.qtyRequired = qtyRequired;
    }

    public void setProduct(Product product) {
      this.product = product;
    }

    public Product getProduct() {
      return product;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
      this.sizeDefinition = sizeDefinition;
    }

    public SizeDefinition getSizeDefinition() {
      return sizeDefinition;
    }

    public void setCustomerRelated(Customer customerRelated) {
      this.customerRelated = customerRelated;
    }

    public Customer getCustomerRelated() {
      return customerRelated;
    }

    public void setCustomerOwned(boolean customerOwned) {
      this.customerOwned = customerOwned;
    }

    public boolean isCustomerOwned() {
      return customerOwned;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
      this.qualityGrade = qualityGrade;
    }

    public QualityGrade getQualityGrade() {
      return qualityGrade;
    }

    public void setQtyRequired(int qtyRequired) {
      this.qtyRequired = qtyRequired;
    }

    public int getQtyRequired() {
      return qtyRequired;
    }

    public void setStockRoomLocationList(ArrayList<StockRoomLocation> stockRoomLocationList) {
      this.stockRoomLocationList = stockRoomLocationList;
    }

    public ArrayList<StockRoomLocation> getStockRoomLocationList() {
      return stockRoomLocationList;
    }
  }
}
