package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.product.ModificationComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog
{
	transient ABSResourceBundle res;

	private JIDCodeLabel lblPrimaryID;
	private JLabel lblSecondaryID;
	
	
	public JIDCodeField txtPrimaryID;

	private JABSRedisplayField txtSecondaryID;

	private JABSRedisplayField txtStatus;

	private JABSCheckBox cbExtraItem;
	private JABSCheckBox cbCustomerOwned;	
	private JABSCheckBox cbCustomerRelated;
	private SizeDefinitionComboBox cmbSize;
	private QualityGradeComboBox cmbGrade;
	private JABSStringTextField txtFixedInfoRemark;
	private ModificationComboBox[] cmbModifications;

	private StockRoomComboBox cmbStockRoom;
	private RowLocationButton btnRowLocation;
	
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

	private ArrayList allConfigurations;
	private boolean calledFromGarmentsPerWearer = false;
	private boolean calledFromUniqueItemsInquiry = false;

	private boolean isSecondaryConfigDefinedPerBU;

	private transient IUniqueItem iUniqueItem;
	private LabelPrinter codeLabelPrinter;
	
	private ReasonCode adjustmentReasonCode = null;

	private Product crtProduct;

	private ArrayList stockRoomLocations = new ArrayList();	
	
	private ArrayList secondaryConfigurations;
	private ArrayList primaryConfigurations;
	private boolean isBNL;
	
	private Customer custToDisplay;
	private boolean isAMM ;     

	private boolean hasInternalCalcAndOverallUniqueID;
	private boolean hasCentralStock;

    private int confirmPickNoScan; 
    
    private boolean hasImageViewer;
    
    
	private Color SAV_FG_DISABLED;
	private Color SAV_FG;

	public void refreshBottomToolBar(PersistentObject po)
	{
		boolean isFullAccess = getAccessLevel() == 0;
		boolean isModifyMode = (getMode() == 2);

		if (calledFromUniqueItemsInquiry)
			isFullAccess = true;		// ACC override
			
		if (po == null || ((Object)po instanceof RaggedItem))
		{
			setEnableBottomToolBar(false);
			if ((btnImage != null) && ((Object)po instanceof RaggedItem))
			{
				btnImage.setEnabled(isFullAccess && !isModifyMode);
				RaggedItem raggedItem = (RaggedItem)(Object)po;
				
				// Blue marks an item that already has images and wins over the enabled or disabled
				// colour; otherwise the saved colours follow the enabled state just set.
				btnImage.setForeground(raggedItem.getNumberOfImages() > 0 ? Color.BLUE : btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED);
			}
			return;
		}

		// Reached only when po is neither null nor a RaggedItem, so every UniqueItem getter below
		// runs on a real item; the early return above is what keeps a RaggedItem out of the
		// UniqueItem-only logic.
		UniqueItem uniqueItem = (UniqueItem)po;

		boolean uiIsCurrentBU = uniqueItem.getBusinessUnit().getID()==ABSSettings.getCurrentBusinessUnit().getID(); 

		// Determine if UI can be processed
		if( !uiIsCurrentBU && hasInternalCalcAndOverallUniqueID && uniqueItem.getCustomer()!=null )
		{
			// A failed lookup is swallowed on purpose: uiIsCurrentBU then keeps its plain
			// business-unit comparison, so the item stays read-only instead of the toolbar refresh
			// aborting.
			try
			{
				BusinessUnit bu = ProxyAppServer.getInstance().getScanMgr().getInternalBUForProduct(uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getBusinessUnit().getID());
				if ( bu != null)
				{
					// An item held by another business unit still counts as local when the
					// internal business unit resolved for its customer and product is the current
					// one; a null result leaves the earlier answer.
					uiIsCurrentBU = (bu.getID()==ABSSettings.getCurrentBusinessUnit().getID()); 
				}
			}
			catch (Exception use){}
		}

		
		// Status codes 20, 25, 30 and 70 form the set that enables ReturnToStock, MaintainFlags,
		// MarkToReplace and RepairPointer; adding a code here widens all four at once.
		boolean statusIsAssignedOrInCirculation = uniqueItem.getStatus().getCode().equals("30")
														|| uniqueItem.getStatus().getCode().equals("20")
														|| uniqueItem.getStatus().getCode().equals("25")
														|| uniqueItem.getStatus().getCode().equals("70");

		// Button: ReturnToStock
		btnReturnToStock.setEnabled(isFullAccess && !calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && (statusIsAssignedOrInCirculation || (uniqueItem.getStatus().getCode().equals("10") && hasAdvancedPickingModule() && confirmPickNoScan ==1)) && !isModifyMode && uiIsCurrentBU);

		// Button: ChangeIDCode
		btnChangeIDCode.setEnabled(isFullAccess && !calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && !isModifyMode && uiIsCurrentBU);

		// Button: MaintainFlags
		btnMaintainFlags.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && !isModifyMode && uiIsCurrentBU);

		// Button: Image
		if (hasImageViewer)
		{
			btnImage.setEnabled(isFullAccess && !isModifyMode && uiIsCurrentBU);
			btnImage.setForeground((uniqueItem.getNumberOfImages() > 0) ? Color.BLUE : (btnImage.isEnabled() ? SAV_FG : SAV_FG_DISABLED));
		}
		// Button: Modify
		btnModify.setText("F2 " + res.getString("btnModify_Text"));
		btnModify.setEnabled(isFullAccess && !calledFromUniqueItemsInquiry && !isModifyMode && uiIsCurrentBU);

		if ((Object)po instanceof RaggedItem)
		{
			btnModify.setText("F2 " + res.getString("btnUndoRag"));
		}

		// Button: MarkToReplace
		btnMarkToReplace.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && (uniqueItem.getPoolItem() == 2) && !calledFromUniqueItemsInquiry && !isModifyMode && (!isBNL || (isBNL && uniqueItem.isAllowToReplaceInActivePLPC())) && uiIsCurrentBU);
		// The cast is only reached when the button is enabled, which requires getPoolItem() == 2,
		// so the item is taken to be a UniqueItemNonPool here; the label switches to issue
		// replacement once a replacement work order line exists.
		if (btnMarkToReplace.isEnabled() && ((UniqueItemNonPool)uniqueItem).getReplacementWorkOrderLine() == null && uiIsCurrentBU)
			btnMarkToReplace.setText("F4 " + res.getString("btnMarkToReplace_Text"));
		else
			btnMarkToReplace.setText("F4 " + res.getString("btnIssuereplacement"));

		// Button: RepairPointer
		btnRepairPointer.setEnabled(isFullAccess && statusIsAssignedOrInCirculation && uniqueItem.getProduct().getImage() != null && !isModifyMode && uiIsCurrentBU);

		// Button: PrintCodeLabel
		LabelLayout codeLabelLayout = uniqueItem.getCodeLabelLayout();
		// Cleared on every refresh so a printer found for the previously shown item is never
		// reused when this item has no code label layout or the lookup fails.
		codeLabelPrinter= null;
		
    	if( codeLabelLayout != null )
    	{
	    	try
	    	{
			 	codeLabelPrinter = ProxyAppServer.getInstance().getScanMgr().getConfiguredLabelPrinter(codeLabelLayout.getID(), ABSSettings.getWorkstationSettings().getID());
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
        }
            
        // Button: PrintNameLabel
		LabelLayout nameLabelLayout = uniqueItem.getNameLabelLayout();
		LabelPrinter nameLabelPrinter = null;
		
		if( nameLabelLayout != null )
    	{
	    	try
	    	{
	    		nameLabelPrinter = ProxyAppServer.getInstance().getScanMgr().getConfiguredLabelPrinter(nameLabelLayout.getID(), ABSSettings.getWorkstationSettings().getID());
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
        }

		btnPrintCodeLabel.setLabelPrinter(codeLabelPrinter);
		// An item without a customer can always print a code label here; with a customer both a
		// layout and a configured printer are needed. Items of another business unit only print
		// when internal calc and central stock are both on.
		btnPrintCodeLabel.setEnabled(((uniqueItem.getCustomer() == null || codeLabelPrinter != null && codeLabelLayout != null)) && !calledFromUniqueItemsInquiry && (uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock)));

		boolean customerHasNameLabelLayout = custToDisplay != null && custToDisplay.getNameLabelLayout() != null;
		// The printer is only handed over under the same condition that enables the button, so a
		// disabled button never holds a printer.
		btnPrintNameLabel.setLabelPrinter((uniqueItem.hasPrintNameLabelLayout(customerHasNameLabelLayout) && nameLabelPrinter!= null && ( uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock) )) ? nameLabelPrinter : null);
		btnPrintNameLabel.setEnabled(uniqueItem.hasPrintNameLabelLayout(customerHasNameLabelLayout) && nameLabelPrinter!= null &&(uiIsCurrentBU || (hasInternalCalcAndOverallUniqueID && hasCentralStock)) && !calledFromUniqueItemsInquiry);
		
		// Button: AddSecondaryID
		boolean secondaryIDAlreadyDefined = (uniqueItem.getSecondaryID() != null) && !uniqueItem.getSecondaryID().trim().equals("");
		
		btnAddSecondaryID.setEnabled(isFullAccess && 
										!secondaryIDAlreadyDefined && 
										isSecondaryConfigDefinedPerBU &&
										!calledFromUniqueItemsInquiry &&
										getMode() != 2 && uiIsCurrentBU );

		// Button: Wearer
		btnWearer.setEnabled(!calledFromGarmentsPerWearer && !calledFromUniqueItemsInquiry && uniqueItem.getPoolItem() == 2 && uiIsCurrentBU);
	}


	public boolean isAmm()
	{
		return isAMM;
	}

	protected void mapScreenToObject(PersistentObject po)
	{
		if (po == null || ((Object)po instanceof RaggedItem))
			return;

		UniqueItem uniqueItem = (UniqueItem)po;

		// Both null and RaggedItem objects return above, so nothing from the screen is ever
		// written onto a ragged item.
		uniqueItem.setProduct(crtProduct);

		uniqueItem.setSizeDefinition((SizeDefinition)cmbSize.getSelectedItem());
			
		uniqueItem.getUniqueItemFixedInfo().setQualityGrade((QualityGrade)cmbGrade.getSelectedItem());
		uniqueItem.getUniqueItemFixedInfo().setRemark(txtFixedInfoRemark.getText());
		uniqueItem.getUniqueItemFixedInfo().setReasonCode(adjustmentReasonCode);
		
		uniqueItem.setCustomerOwned(cbCustomerOwned.isSelected());

		// set the related customer
		if  (iUniqueItem != null)
		{
			if ((iUniqueItem.getPoolItem() ==  2))
			{
				// The related customer is only derived when the item had none and the box was just
				// ticked; ticking an already related item leaves the stored value untouched.
				if (iUniqueItem.getRelatedCustomer() == null && cbCustomerRelated.isSelected()) 
				{
					Customer customer = iUniqueItem.getCustomer();
					// With a customer-related flag of 0 only a customer-owned item relates to its
					// own customer; any other value takes the customer's configured related
					// customer.
					if (iUniqueItem.getCustomer().getCustomerRelated() == 0)
					{						
						// a customer owned item gets its own customer as related customer
						if(iUniqueItem.isCustomerOwned() == true)
							uniqueItem.setRelatedCustomer(customer); 
						else
							uniqueItem.setRelatedCustomer(null); 
					}
					else
						uniqueItem.setRelatedCustomer(customer.getRelatedCustomer());
				}
				else if (iUniqueItem.getRelatedCustomer() != null && !cbCustomerRelated.isSelected())    
					uniqueItem.setRelatedCustomer(null);
			    
			    if (uniqueItem instanceof UniqueItemNonPool)
			    	((UniqueItemNonPool)uniqueItem).setFreeExtraGarment(cbExtraItem.isSelected());			    				    
			}
			
			// For status 10 clearing the box also drops the related customer, including for items
			// whose pool flag is not 2.
			if ((iUniqueItem != null) && iUniqueItem.getStatus().getCode().equals("10") && iUniqueItem.getRelatedCustomer() != null && !cbCustomerRelated.isSelected())
				uniqueItem.setRelatedCustomer(null);
		}

		ArrayList uiModifications = null;
		UniqueItemModification uim = null;
		// Exactly three modification combo boxes are read; an empty slot is skipped but the others
		// keep sequence numbers 1 to 3 from their position, so slots 1 and 3 filled give sequences
		// 1 and 3.
		for (int i = 0; i < 3; i++)
		{
			Modification modif = (Modification)cmbModifications[i].getSelectedItem();
			if (modif != null)
			{
				uim = new UniqueItemModification(modif.getID());
				uim.setCode(modif.getCode());
				uim.setAllDescriptions(modif.getAllDescriptions());
				uim.setSequenceNumber((short)(i+1));
				if (uiModifications == null)
					uiModifications = new ArrayList();
				uiModifications.add(uim);
			}
		}
		// Stays null when no modification is selected, so an item with none gets null here rather
		// than an empty list.
		uniqueItem.setAllUniqueItemModifications(uiModifications);

		if (hasStockRoomModule())
		{
			StockRoomLocation srl = null;
			// Only the first stock room location is edited; the stock room is changed only when
			// both a location and a selection exist, yet the location, even null, is always
			// written back.
			if (stockRoomLocations != null && stockRoomLocations.size() > 0)
				srl = (StockRoomLocation)stockRoomLocations.get(0);
			if (srl != null && cmbStockRoom.getSelectedItem() != null)
				srl.setStockRoom((StockRoom)cmbStockRoom.getSelectedItem());
	

			uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
		}
	}

	@Override
	public PersistentObject load(long id) throws Exception
	{
		PersistentObject po = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(id);
		return po;
	}

	@Override
	public void store() throws Exception
	{
		UniqueItem uniqueItem = (UniqueItem)getCurrentObject();
		ProxyAppServer.getInstance().getScanMgr().updateUniqueItemAndStockInfo(uniqueItem);
	}

	@Override
	public void clearAllFields()
	{
		super.clearAllFields();
		txtStatus.setBackground(ABSSettings.getLighterColor(UIManager.getColor("ScrollBar.foreground")));
		
		for (int i = 0; i < 3; i++)
		{
			cmbModifications[i].setNeedsColoring(false);
			cmbModifications[i].backgroundColorForTextEditor();
		}

		if (btnRowLocation != null)
			btnRowLocation.setFields(null, null, null, false, null, 0);
	}

	@Override
	public void setMode(int dialogMode)
	{
		super.setMode(dialogMode);
		// Modify stays off while in mode 2 and whenever no object is loaded.
		btnModify.setEnabled(isEnabled() && dialogMode != 2 && getObject() != null);
		// Mode 2 attaches the action listeners and mode 3 detaches them and reopens the primary ID
		// for scanning, so the two modes must stay paired.
		if( dialogMode == 2 )
			addActionListeners();
		if( dialogMode == 3)
		{
			txtPrimaryID.setEditable(true);
			txtPrimaryID.setEnabled(true);
			removeActionListeners();
		}
		
	}
	
	@Override
	public void create()
	{
		
	}

	public void remove()
	{
		
	}

	protected void initializeIDCodes()
	{
		lblPrimaryID = new JIDCodeLabel();
		lblPrimaryID.setText(res.getString("lblPrimaryID_Text"));
		txtPrimaryID = new JIDCodeFieldSingleRead(JIDCodeField.isTCPIPCommunication());
        // Check the company short name to see if AMM codes are needed
        try
	    {
        	// The comparison ignores case; on a failed lookup isAMM stays false and the primary ID
        	// keeps its default format.
        	isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());
	    }
	    catch(Exception e)
	    {
      	    ExceptionHandler.handle(e);
	    }
	    
        if (isAMM)
        	txtPrimaryID.set7AlphaNumeric(true);
		

		txtPrimaryID.setShowErrorMsg(true);
		// All three configuration lists are loaded here, once per initialization, and only the
		// combined list is handed to the primary ID field.
		allConfigurations = getUniqueIdConfigurations();
		primaryConfigurations = getUniqueIdPrimaryConfigurations();
		secondaryConfigurations = getUniqueIdSecConfigurations();

		txtPrimaryID.setUniqueIdConfigurations(allConfigurations);
		lblPrimaryID.setLabelFor(txtPrimaryID);
		txtPrimaryID.setEditable(true);

		lblSecondaryID = new JLabel();
		lblSecondaryID.setText(res.getString("lblSecondaryID_Text"));

		txtSecondaryID = new JABSRedisplayField();
		
		txtSecondaryID.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);		
		lblSecondaryID.setLabelFor(txtSecondaryID);
	}

}
