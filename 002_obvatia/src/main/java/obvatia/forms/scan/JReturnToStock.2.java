package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.garment.WorkOrdersStatusControlTable;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JReturnToStock extends JABSPresentationObject 
	implements ABSProcessListener
{
	
	private transient ABSResourceBundle res;

	public JIDCodeField txtPrimaryID;

	ReasonCodeComboBox cmbReason;

	JABSRealTextField txtResidualValue;
	
	JABSRealTextField txtCalculatedValue;

	ABSRBBtnGroup btnAction;
	ABSRBBtnGroup btnReturnToStock;

	QualityGradeComboBox cmbStockGrade;

	SizeDefinitionComboBox cmbSize;
	
	JABSComboBox cmbLength;
	
	JABSOKButton btnReturn;
	
	JABSButton btnClearModifications;
	
	RowLocationButton btnRowLocation;
	
	UniqueItem uniqueitem;	

	ClearModificationsForm clearForm;

	boolean pants = false;
	int normLifeTime;
	int normLifeTimeNU;

	JABSCustomerSearchField srfCustomer;
	ReasonCodeComboBox cmbReasonNU;
	WearerInventory wearerInventory;
	int ageInWeeksNU;

	boolean modifications;

	private JDialog parentDialog;

	boolean stockRoomModule = false;
	private ArrayList<StockRoomLocation> stockRoomLocations; 
	private SizeDefinition previousSizeDefinition = null;
	private QualityGrade previousQualityGrade = null;
	ArrayList scanFlags = null;
	

	ReasonCode prevReasonCode;
	SizeDefinition prevSize;
	QualityGrade prevQuality;
	
	ProductListPerCustomer plpcU;
	ProductListPerCustomer plpcNU;
	
	boolean isBNLCustomer;
	int prevAction = 1;
	
	int iEditModifications;
	
	boolean createWearerGarmBudgetTrans = false;
	
	//set while the clear modifications form is open
	boolean clearModificationFormOpened = false;

	java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
	
	private boolean hasCustomerProductConversion = false;
	private long replReqFlagID = 0;
	private long replItemFlagID = 0;
	
	private transient WorkOrdersStatusControlTable.WorkOrderIssuer workOrderIssuer = new WorkOrdersStatusControlTable.WorkOrderIssuer(this, null);
	private boolean isDFD;
	private boolean hasInternalCalcAndOverallUniqueID = false;

	private boolean hasEasyCare = false;
	
	private boolean hasPSPOOS = false;
	private JLabel lblEasyCareResidualValueU ;
	private OOSRestriction oosRestriction;
	
	
	
	/**
	 * Returns the residual value, as a whole percentage, of a not-used item from its age in weeks
	 * since the issue date. An age of 0 weeks always gives 100. A missing product list per
	 * customer, a lookup failure or an age outside every scheme range gives 0.
	 */
	private double determineResidualValueNU(java.sql.Date issueDate)
	{
		// Reset so that a call that finds no matching range leaves the norm lifetime at 0 rather
		// than a value from an earlier call.
		normLifeTimeNU = 0;
		// Age is days since issue divided by 7 and rounded, so 10 days gives 1.43, which rounds to
		// 1 week. This also sets the ageInWeeksNU field as a side effect.
		ageInWeeksNU = (int)ABSUtil.round((double)ABSUtil.getDaysBetween(issueDate, new java.sql.Date(System.currentTimeMillis())) / 7.0, 0);
		int age = ageInWeeksNU;
		if (age == 0)
			return 100;
		try
		{
			//get plpc for not used --> if BNL we need choose between different NU residual value schemes
			ProductListPerCustomer plpc = null;
			// The lookup with the finishing method is tried first; -1 is the fallback lookup
			// without a finishing method.
			if (wearerInventory.getFinishingMethod() != null)
				plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
			if (plpc == null)
				plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomer.getPersistentObject().getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), -1, ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
			// Stored even when null, so plpcNU always reflects the latest lookup.
			plpcNU = plpc;
			if (plpc == null)
				return 0;
			ResidualValueScheme rvs = null;
			//if BNL we need to choose the correct residual value scheme based on the reason code
			if (isBNLCustomer && cmbReasonNU.getSelectedItem() != null)
				rvs = ProxyAppServer.getInstance().getContractMgr().getResidualValSchemeForPLPCReasonCode(plpc.getID(), ((ReasonCode)cmbReasonNU.getSelectedItem()).getID());
			if (rvs == null)
				rvs = plpc.getResidualValueScheme();

			// The scheme is reloaded by ID so that its calculation basis and definitions are
			// available.
			rvs = (ResidualValueScheme) ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
			// Calculation basis 2 is not time based, so the full 100 is returned without looking
			// at the ranges.
			if (rvs.getCalculationBasis() == 2)
				return 100;
			//use time
			ArrayList definitions = rvs.getDefinitions();
			if ((definitions != null) && (definitions.size() > 0))
			{
				for (Iterator it = definitions.iterator(); it.hasNext(); )
				{
					ResValSchemeDefinition def = (ResValSchemeDefinition)it.next();
					// Both range ends are inclusive, so when ranges share a boundary the first
					// listed definition wins.
					if ((age <= def.getRangeEnd()) && (age >= def.getRangeStart()))
					{
						normLifeTimeNU = def.getRangeEnd() - def.getRangeStart();
						// A positive fixed percentage overrides the interpolation between the
						// start and end percentages.
						if (def.getFixedPercentage() > 0)
							return def.getFixedPercentage();
						else
						{
							int d = def.getRangeEnd() - def.getRangeStart();
							// A range of zero width would divide by zero, so the width is treated
							// as 1.
							if (d == 0)
								d = 1;
							// Straight line through (rangeStart, startPercentage) and (rangeEnd,
							// endPercentage). For example, range 0..52 from 100 to 48 gives a = -1
							// and b = 100, so age 26 yields 74.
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
		return 0;
	}

	
	/**
	 * Restores the modifications state and then closes the panel. When shown inside a dialog, the
	 * dialog is hidden; otherwise the parent return-to-stock form cancels and ID entry is
	 * re-enabled.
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
	 * A work order can be issued only for a non-pool item (pool item value 2) that carries the
	 * replacement-request or replacement-item flag and already has a replacement work order line.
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
			// The cast relies on pool item value 2 meaning the item is a UniqueItemNonPool.
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
			return (uinp.getReplacementWorkOrderLine() != null);
		}
		return false;
	}
	
	public void actionWorkOrder()
	{
		// Assumes canEnableWorkOrder held, so the replacement work order line is not null.
		UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
		ArrayList wo = new ArrayList();
		wo.add(uinp.getReplacementWorkOrderLine().getWorkOrder());
		workOrderIssuer.issueAllWorkOrders(wo);
	}
	
	public void actionClearModifications()
	{
		try
		{
			btnClearModifications.setEnabled(false);
			if (uniqueitem != null)
			{
				// This flag tells windowClosed that the close comes from this opening, so the
				// button state is restored only once.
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
						// Once the form has closed, the button is also enabled in
						// edit-modifications mode, even with no modifications.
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
	 * Returns false and shows an error when the item may not be processed here. Errors raised
	 * during the replacement checks are only logged, and the method then returns true.
	 */
	public boolean validateUI()
	{
		boolean isCurrentBU = uniqueitem.getBusinessUnit().getID() == ABSSettings.getCurrentBusinessUnit().getID();
		// If uniqueitem is not in the current BusinessUnit, check the internal BusinessUnit for its product
		if (hasInternalCalcAndOverallUniqueID && !isCurrentBU && uniqueitem.getCustomer() != null)
		{
			try
			{
				// An item from another business unit is still accepted when the internal business
				// unit for its product is the current one. A failed lookup keeps the original
				// comparison result.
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
				if (uniqueitem.getCustomer() != null)
				{
					Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(uniqueitem.getCustomer().getID());
					if (!cust.isActive() || (ABSUtil.compareSQLDates(cust.getDateActive(), currentDate) > 0) || (ABSUtil.compareSQLDates(currentDate, cust.getDateInactive()) > 0))
					{
						String message = res.getString("lblCustomer_Text") + " " + res.getString("msgis_not_active") + " " + 
										 (btnReturnToStock.getSelectedValue() == 1 ? res.getString("msgreturn_to_stock_not_possible") :
																									res.getString("msgragging_not_possible"));
						JOptionPane.showMessageDialog(this, message, res.getString("Error"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
				UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueitem;
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null)
				{
					Wearer wearer = (Wearer) ProxyAppServer.getInstance().getGarmentMgr().getWearerInfo(uinp.getWearerEmployment().getWearer().getID());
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
				if (plpc == null)
					plpc = ProxyAppServer.getInstance().getContractMgr().getProductListPerCustomerSmallInfo(uniqueitem.getCustomer().getID(), 
																											uniqueitem.getProduct().getID(), 
																											uniqueitem.getSizeDefinition().getID(), 
																											-1, 
																											ABSUtil.fromDateToLong(null));
				boolean isPlpcActive = (plpc != null && plpc.isActive(this.currentDate));
				
				// With customer product conversion enabled and action 2 or 3, a product that has a
				// conversion line is always rejected. The message is shown only when the
				// destination list reports 1 or 3. The active check of the product list then
				// applies only when there is no conversion line.
				if (hasCustomerProductConversion && (btnAction.getSelectedValue() == 3 || btnAction.getSelectedValue() == 2))
				{
					ProductConversionLine conversionLine = ProxyAppServer.getInstance().getProductMgr().getProductLineToConvertTo(plpc.getID(), -1);
					int exists = -1;
					if (conversionLine != null)
					{
						ArrayList list = ProxyAppServer.getInstance().getContractMgr().existsProductListPerCustomer(conversionLine.getDestinationPLPC());
						if (list != null && list.size() > 1)
						{
							// The first element is read only when the list holds more than one
							// entry.
							exists = (Integer)list.get(0);
						}
						if (exists == 1 || exists == 3)
						{
							JOptionPane.showMessageDialog(this, res.getString("convertedProductMsg"),
											 			  res.getString("Error"),
											 			  JOptionPane.ERROR_MESSAGE);
							return false;
						}
						return false;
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
					return true;
				} 
				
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
				ExceptionHandler.handleWithLogOnly(ex, res.getString("msgFailed_to_check_replacement"));
			}
		}
		return true;
	}
	
	/**
	 * Entry point for both return to stock (value 1) and ragging. A failed validation cancels the
	 * whole panel.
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
		
		// The previous size and quality are captured before the item is changed, so that the
		// server call receives the values as they were before the edit.
		prevReasonCode = (ReasonCode)cmbReason.getSelectedItem();
		//the reason code is set here so that it is used in the history line
		uniqueitem.getUniqueItemFixedInfo().setReasonCode((ReasonCode)cmbReason.getSelectedItem());
		prevSize = uniqueitem.getSizeDefinition();
		prevQuality = uniqueitem.getUniqueItemFixedInfo().getQualityGrade();
		prevAction = btnReturnToStock.getSelectedValue();
		
		if (btnReturnToStock.getSelectedValue() == 1)
		{
			//check for OOS restrictions
			if (hasPSPOOS)
			{
				// Only the first stock room location is used, both here and for the location
				// assignment below.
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
				// Restriction 3 allows only location type 11. Restriction 4 allows location type
				// 11 or a picking location. Either one aborts without cancelling the panel.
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

			
			// For pants the length combo carries the size definition. The update date changes only
			// when the size really changes.
			if (pants)
			{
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
				StockRoomLocation srl = stockRoomLocations.get(0);
				srl.setStockRoom(btnRowLocation.getStockRoom());
				uniqueitem.getUniqueItemFixedInfo().setStockRoomLocation(srl);
			}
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
	 * The cancel step is queued on the Swing thread in the finally block, so the panel closes
	 * after success and after failure alike. A value of -1 means no replacement work order.
	 */
	public void actionReturnToStock(long replacementWorkOrderID)
	{
		double enteredPercentage = txtResidualValue.getValue();
		double calculatedPercentage = txtCalculatedValue.getValue();	
		try
		{
			boolean yes = false;
			if (uniqueitem.getCustomer() != null && plpcU != null)
			{
				Customer cust = (Customer) ProxyAppServer.getInstance().getCustomerMgr().getCustomerInfo(uniqueitem.getCustomer().getID());
				// Disabled before the server call so that the return cannot be started twice.
				btnReturn.setEnabled(false);	
				plpcU.setCustomer(cust);
				if (createWearerGarmBudgetTrans && cust.isWearerGarmentsBudget())
				{
					if(!this.isDFD)
					{
						// A confirm answer of 0 is YES. In DFD mode no question is asked, and a
						// refund applies only to items that are not customer owned.
						yes = ((0 == JOptionPane.showConfirmDialog(this, res.getString("msgQuestionRefund"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)));
					}
					else
					{
						yes = !uniqueitem.isCustomerOwned();
					}
				}
			}
			ProxyAppServer.getInstance().getScanMgr().returnToStockUniqueItem(uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, prevQuality, scanFlags, yes, plpcU, btnAction.getSelectedValue(), replacementWorkOrderID, 2);
			
			//if module 'PRINTSTOCKRECEPTIONSTICKERS' is licensed, a check for auto print stock reception sticker is done  
			boolean hasPRINTSTOCKRECEPTIONSTICKERS= false;
    		// If the module check fails, it is treated as not licensed, so sticker printing is
    		// skipped rather than aborting the return.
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
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_return_to"));
			return;
		}finally
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					actionBtnCancel();
				}
			});
		}
	}
	
	public static void printStockReceptionSticker(boolean printConfigured, UniqueItem uniqueItem, String dialogCode,
			Long stockRoomLocationID) throws Exception
	{
		printStockReceptionSticker(printConfigured, uniqueItem.getID(), dialogCode, stockRoomLocationID);
	}
	
}
