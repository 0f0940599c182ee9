package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.forms.ors.ORHistoryTable;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import javax.swing.JLabel;

public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
	 private JABSRedisplayField txtResidualValuePercentage;
	 private JABSRealRedisplayField txtResidualValue;
	 private JABSRedisplayField txtResidualValueCurrency;
	 private JABSButton btnDetails;
	 
	 private JABSRedisplayField txtPackID;
	 private JABSRedisplayField txtPackCodeDesc;
	 private JABSButton btnORDetails;
	 private JABSRedisplayField txtPackStayCodeDesc;
	 private JABSRedisplayField txtStatusCodeDesc;
	 
	 private ORHistoryTable ORHistoryTable;
	 private UniqueORPack uorp;
	
	 private boolean ORSTabPopulated = false;
	
	/** the IUniqueItem representation of the UniqueItem related to this screen */
	private transient IUniqueItem iUniqueItem;
	
	/** a shared instance of the Date object used by several methods of this screen */
	private Date today;
	
	double calculatedValue = 0.0;
	double replacementPrice = 0.0;
	double residualValue = 0.0;
	ProductListPerCustomer plpc = null;
	ResidualValueScheme rvs = null;
	Currency customerCurrency = null;
	
	private boolean hasResidualValueHistory;
	private int weeksInCirculationTotal;
	
	/**
	 * Displays the residual value of this article
	 */
	protected void displayResidualValue(IUniqueItem iUniqueItem) {
		if(iUniqueItem.isCustomerOwned()) { // don't display anything for customer-owned items
			return;
		}
		if(!iUniqueItem.getStatus().getCode().equals("20") && !iUniqueItem.getStatus().getCode().equals("30")
				&& !iUniqueItem.getStatus().getCode().equals("10")) { // don't display anything for other statuses
			return;
		}
		
		Customer cust = iUniqueItem.getCustomer();
		// A pooled item with no current or related customer is valued for the customer it was last
		// with.
		if(cust == null && iUniqueItem.getPoolItem() == 1 && iUniqueItem.getRelatedCustomer() == null) { // pooled item that has a lastCustomer, but no real relation yet
			cust = iUniqueItem.getLastCustomer(); // item is pooled, not yet related, take lastCustomer
		}
		
		// Only status 10 falls back further: the wearer employment's customer takes priority over
		// the distribution point's customer.
		if(cust == null && iUniqueItem.getStatus().getCode().equals("10")) { // take the Customer from the last wearer employment or the last distribution point
			if(iUniqueItem.getLastWearerEmploymentLink() != null && iUniqueItem.getLastWearerEmploymentLink().getWearerEmployment() != null) {
				try {
					WearerEmployment we = (WearerEmployment)ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentRelatedInfo(iUniqueItem.getLastWearerEmploymentLink().getWearerEmployment().getID());
					if(we != null && we.getWearer() != null) {
						cust = we.getWearer().getCustomer();
					}
				} catch(Exception e) {
					ExceptionHandler.handle(e);
				}
			} else if(iUniqueItem.getLastDistributionPoint() != null) {
				try {
					cust = ProxyAppServer
						.getInstance()
						.getCustomerMgr()
						.getCustomerOfDistributionPoint(iUniqueItem.getLastDistributionPoint().getID());
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
			}
		}
		
		if(cust != null) {
			try {
				customerCurrency = ProxyAppServer.getInstance().getCustomerMgr().getCustomerCurrency(cust.getID());
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
		
		btnDetails.setEnabled(true);
		boolean displayCommercialValue = true;
		
		// The status check repeats the early return above, so here only a missing customer turns
		// the commercial value off.
		if(cust == null ||  (!iUniqueItem.getStatus().getCode().equals("20") && !iUniqueItem.getStatus().getCode().equals("10") && !iUniqueItem.getStatus().getCode().equals("30"))) {
			displayCommercialValue = false;
		}
		
		// Reset the shared calculation fields so nothing from a previously displayed item leaks
		// into this one.
		calculatedValue = 0.0;
		replacementPrice = 0.0;
		residualValue = 0.0;
		plpc = null;
		rvs = null;
		if(displayCommercialValue) {
			determineAndDisplayCommercialValue(cust);
		} else {
			// A pooled item without any customer shows the full 100% but no amount or currency.
			if(cust == null && iUniqueItem.getPoolItem() == 1 && iUniqueItem.getRelatedCustomer() == null) { // pooled item that is totally not related!
				// display a calculationValue of 100%, but don't display a commercial value
				calculatedValue = 100.0;
				txtResidualValuePercentage.setText("100%");
			} else { // clear the values
				txtResidualValuePercentage.setText("");
				txtResidualValue.setText("");
				txtResidualValueCurrency.setText("");
			}
		}	
	}
	
	/**
	 * This method will be called from displayResidualValue to determine and display the residual value of an article
	 * for the given customer
	 *
	 */
	protected void determineAndDisplayCommercialValue(Customer cust) {
		// Display relevant information
		try {
			plpc = getPLPC(cust);
			// A stored residual value of exactly 0.0 counts as "not stored yet", so an item whose
			// stored percentage really is zero is still priced from scratch here.
			if((((UniqueItem)iUniqueItem).getResidualValue() == 0.0)){
				ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
				dummyPLPC.setBillingMethod(1);
				dummyPLPC.setCustomer(cust);
				dummyPLPC.setProduct(iUniqueItem.getProduct());
				dummyPLPC.setSizeDefinition(iUniqueItem.getSizeDefinition());
				if(iUniqueItem.getFinishingMethod() != null){ // Priority on item specific finishing method
					dummyPLPC.setFinishingMethod(iUniqueItem.getFinishingMethod());
				}
				// The item's own finishing method, when set, replaces the one on the template
				// price list line; billing method 1 and price kind 3 are fixed for this lookup.
				GenericPrice genPrice = ProxyAppServer.getInstance().getContractMgr().findPrice(3, dummyPLPC, ABSUtil.fromDateToLong(today));
				if(genPrice != null){
					replacementPrice = genPrice.getPrice();
				}
			} 

			// Without a price list line for this customer there is no scheme; the fields keep the
			// values they had before this call.
			if(plpc == null) {
				return;
			}
			rvs = plpc.getResidualValueScheme();
			// reload
			rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		// Same 0.0 test as above: a non-zero stored percentage wins, and replacement price and
		// amount are taken from the item together with it so the three stay consistent.
		if(((UniqueItem)iUniqueItem).getResidualValue() != 0.0){ // take the values already stored on the item
			calculatedValue = ((UniqueItem)iUniqueItem).getResidualValue();
			replacementPrice = ((UniqueItem)iUniqueItem).getReplacementPrice();
			residualValue = ((UniqueItem)iUniqueItem).getResidualValueAmount();
		} else {
			int ageInWeeks = weeksInCirculationTotal;
			int age = 0;
			if(rvs.getCalculationBasis() == 1) {
				age = ageInWeeks;
			} else {
				age = iUniqueItem.getWashesTotal();
			}
			// An unused item (age 0) is worth its full replacement price; if no scheme definition
			// covers the age, calculatedValue keeps whatever it held before.
			if(age == 0) {
				calculatedValue = 100.0;
			} else {
				ResValSchemeDefinition def = rvs.getProperDefinition(age);
				if(def != null) {
					calculatedValue = def.getCalculatedValue(age);
				}
			}
			// Example: replacement price 30.00 and 75% give 22.50, then rounded to the customer
			// currency's number of decimals.
			residualValue = (replacementPrice * calculatedValue) / 100.0;
			residualValue = ABSUtil.round(residualValue, customerCurrency.getDecimals());
		}
		// When history exists, the values just set above are overwritten by
		// recalculateResidualValue, so the stored-on-item branch only shows for items without
		// residual value history.
		if(hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, Long.valueOf(((UniqueItem)iUniqueItem).getID()), 9);
	    	ArrayList<ResidualValueHistory> list = null;
			try {
				list = ProxyAppServer.getInstance().getScanMgr().getAllResidualValueHistorys(sc);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			if(list != null && list.size() > 0) {
				ResidualValueHistory rvh = (ResidualValueHistory)list.get(0);
				// For status 20 or 30, a latest history entry of transaction type 2 or 3 is not
				// passed on, so the recalculation starts without a history entry; otherwise the
				// first entry of the list is used.
				if((iUniqueItem.getStatus().getCode().equals("20") || iUniqueItem.getStatus().getCode().equals("30")) &&
				   (rvh.getTransactionType() == 2 || rvh.getTransactionType() == 3)) {
					recalculateResidualValue(plpc, null);
				} else {
					recalculateResidualValue(plpc, rvh);
				}
			} else {
				recalculateResidualValue(plpc, null);
			}
		}
		// The percentage is always shown with three decimals, e.g. 62.5 becomes "62.500%".
		txtResidualValuePercentage.setText(String.format("%.3f", calculatedValue) + "%");
		txtResidualValue.setFractionDigits(customerCurrency.getDecimals());
		if(residualValue != -999.0) { // -999 marks a residual value that is not to be displayed
			txtResidualValue.setValue(residualValue);
		} else {
			txtResidualValue.setText("");
		}
		txtResidualValueCurrency.setText(customerCurrency.getCode());
	}
	
	/**
	 * Recalculates percentage, replacement price and amount from the current scheme and price list
	 * line, writing into the shared fields; a null price list line leaves them unchanged.
	 */
	private void recalculateResidualValue(ProductListPerCustomer plpc, ResidualValueHistory rvh) {
		if(plpc == null) {
			return;
		}
		try {
			rvs = plpc.getResidualValueScheme();
			// reload
			rvs = (ResidualValueScheme)ProxyAppServer.getInstance().getContractMgr().genericLoad(rvs.getID(), ResidualValueScheme.class);
			int ageInWeeks = weeksInCirculationTotal;
			int age = 0;
			if(rvs.getCalculationBasis() == 1) {
				age = ageInWeeks;
			} else if(rvs.getCalculationBasis() == 2) {
				age = iUniqueItem.getWashesTotal();
			}
			// Basis 1 uses weeks in circulation, basis 2 washes; any other basis leaves age at 0,
			// which for a basis other than 3 yields 100%.
			if(rvs.getCalculationBasis() != 3) {
				if(age == 0) {
					calculatedValue = 100.0;
				} else {
					ResValSchemeDefinition def = rvs.getProperDefinition(age);
					if(def != null) {
						calculatedValue = def.getCalculatedValue(age);
					}
				}
			}
			// recalculate
			replacementPrice =  ProxyAppServer.getInstance().getContractMgr().calculateActualReplacementPrice(plpc,((UniqueItem)iUniqueItem).getUniqueItemFixedInfo());

			// Basis 3 gets both the amount (index 0) and the percentage (index 1) from the scan
			// manager, replacing the percentage worked out above, which is skipped for this basis.
			if(rvs.getCalculationBasis() == 3) {
				ArrayList results = ProxyAppServer.getInstance().getScanMgr().calculateResidualValueActualWeeksInUse(rvs, (UniqueItem)iUniqueItem, replacementPrice, rvh, rvh != null);
				residualValue = (Double)results.get(0);
				calculatedValue = (Double)results.get(1);
			}
			// Amount is the replacement price times the percentage, e.g. a price of 40.00 at 62.5%
			// gives 25.00 before rounding to the currency's decimals.
			if(rvs.getCalculationBasis() != 3) {
				residualValue = (replacementPrice * calculatedValue) / 100.0;
			}
			residualValue = ABSUtil.round(residualValue, customerCurrency.getDecimals());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Clears all last-user fields first so stale values never remain; the wearer label and field
	 * are shown only when a last wearer employment link exists.
	 */
	protected void displayLastUserInfo(IUniqueItem iUniqueItem, JABSRedisplayField txtLastCustomer, JABSRedisplayField txtLastDepartment, JABSRedisplayField txtLastConsumptionPoint, JLabel lblLastWearer, JABSRedisplayField txtLastWearer) {
		txtLastCustomer.setText("");
		txtLastDepartment.setText("");
		txtLastConsumptionPoint.setText("");
		txtLastWearer.setText("");
		lblLastWearer.setVisible(false);
		txtLastWearer.setVisible(false);
		if(iUniqueItem.getLastWearerEmploymentLink() != null) {
			txtLastWearer.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getWearerNumber()), iUniqueItem.getLastWearerEmploymentLink().getWearerName());
			lblLastWearer.setVisible(true);
			txtLastWearer.setVisible(true);
		}
		// For non-pooled items the customer, department and consumption point are taken through
		// the last wearer's distribution point when there is one; otherwise, as for pooled items,
		// from the item's own last references.
		if(iUniqueItem.getPoolItem() == 0) {
			if(iUniqueItem.getLastWearerEmploymentLink() != null) {
				txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getCustomerNumber()),iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getCustomerLink().getName());
				txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getDepartmentNumber()),iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDepartmentLink().getDescription());
				txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDistributionPointNumber()), iUniqueItem.getLastWearerEmploymentLink().getDistributionPoint().getDescription());
			} else {
				if(iUniqueItem.getLastCustomer() != null) {
					txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastCustomer().getNumber()),iUniqueItem.getLastCustomer().getName());
				}
				if(iUniqueItem.getLastDepartment() != null) {
					txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastDepartment().getNumber()),iUniqueItem.getLastDepartment().getDescription());
				}
				if(iUniqueItem.getLastDistributionPoint() != null) {
					txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastDistributionPoint().getDistributionPointNumber()),iUniqueItem.getLastDistributionPoint().getDescription());
				}
			}
		} else {
			if(iUniqueItem.getLastCustomer() != null) {
				txtLastCustomer.setText(String.valueOf(iUniqueItem.getLastCustomer().getNumber()),iUniqueItem.getLastCustomer().getName());
			}
			if(iUniqueItem.getLastDepartment() != null) {
				txtLastDepartment.setText(String.valueOf(iUniqueItem.getLastDepartment().getNumber()),iUniqueItem.getLastDepartment().getDescription());
			}
			if(iUniqueItem.getLastDistributionPoint() != null) {
				txtLastConsumptionPoint.setText(String.valueOf(iUniqueItem.getLastDistributionPoint().getDistributionPointNumber()),iUniqueItem.getLastDistributionPoint().getDescription());
			}
		}
	}
	
	
	/**
	 * Fills the ORS tab once per screen; later calls return early until ORSTabPopulated is reset.
	 */
	protected void mapObjectToScreenORS(PersistentObject po){// set the text fields with the appropriate data
		
		if (!hasORSModule()) {
			return;
		}
		
		if (ORSTabPopulated || po == null ) {
			return;
		} else {
			long id = -1;
			
			try {
				// A ragged item and a unique item are looked up by their own ID, with the flag
				// telling the ORS manager which kind it is.
				if (po instanceof RaggedItem) {
					RaggedItem raggedItem = (RaggedItem) getObject();
					id = raggedItem.getID();
					uorp = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPackWithContents(id, true);
				} else {
					UniqueItem uniqueItem = (UniqueItem) getObject();
					id = uniqueItem.getID();
					uorp = ProxyAppServer.getInstance().getOrsMgr().getUniqueORPackWithContents(id, false);
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
				
			// With no pack found the fields are cleared and the history table gets -1 as pack ID.
			if (uorp != null) {
				txtPackID.setText(uorp.getPrimaryID());
				txtPackCodeDesc.setText(uorp.getProduct().getCode()+" | "+uorp.getProduct().getABCCode());
				txtPackStayCodeDesc.setText(uorp.getStay().getStayNr()+" | "+uorp.getStay().getFactoryDescription());
				txtStatusCodeDesc.setText(uorp.getStatus().getCode()+" | "+uorp.getStatus().getFactoryDescription());
				btnORDetails.setEnabled(true);
				ORHistoryTable.setORPackID(id);
			} else {
				txtPackID.setText("");
				txtPackCodeDesc.setText("");
				txtPackStayCodeDesc.setText("");
				txtStatusCodeDesc.setText("");
				btnORDetails.setEnabled(false);
				ORHistoryTable.setORPackID(-1);
			}
			
			ORHistoryTable.setIsRag(po instanceof RaggedItem);
			ORHistoryTable.populateLastSelectionCriteria();
			ORSTabPopulated = true;
			
		}
	}
}
