/*
 * Presents a customer's product list as 21 columns: product, size and finishing method codes with
 * their descriptions, activity dates, custom code and description, system user and timestamp,
 * prices and discount, budget assignment and the self-payment choice. Module flags are read once
 * in the constructor for the current business unit's plant, and they decide whether the budget and
 * self-payment columns are shown. getColumnProperty gives bean property names for some columns
 * only; the rest return null. Column 19 declares the nested SelfPaymentRBBtnGroup as its class,
 * and that model pairs option values 1 and 2 with localized labels.
 */
package obvatia.models.customer;

import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * JTable model
 */

public class ProductListPerCustomerResidentialTableModel extends ABSPOTableModel {

	private transient ABSResourceBundle res;
	/**
	 * Module flags set by readModulesAndSystemSettings. Any flag not yet assigned when a lookup
	 * throws keeps its default value of false.
	 */
	private boolean hasTextileControlling;
	private boolean hasBUDGETMGMTINVOICING;
	private boolean hasSelfPayingClients;

	public ProductListPerCustomerResidentialTableModel(){
		res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
		// The flags are read only here, so a later change to the plant's modules is not seen by
		// this instance.
		readModulesAndSystemSettings();
	}

	public int getColumnCount() { 
		return 21;
	}

	public String getColumnName(int col) {
		switch (col) {
		case 0: return res.getString("lblCode");
		case 1: return res.getString("lblDescription");
		case 2: return res.getString("lblSize_Definition");
		case 3: return res.getString("lblSize_Definition1");
		case 4: return res.getString("lblFinishing_Method");
		case 5: return res.getString("lblFinishing_Method1");
		case 6: return res.getString("lblStart_Date");	
		case 7: return res.getString("lblEnd_Date");
		case 8: return res.getString("lblCode_Uniquely");
		case 9: return res.getString("lblCustom_Code");
		case 10: return res.getString("lblCustom_Description");
		case 11: return res.getString("lblSystem_User");
		case 12: return res.getString("lblTimestamp");
		case 13: return res.getString("Wash_Price");
		case 14: return res.getString("Wash_Discount");
		case 15: return res.getString("lblDelNotePrice_Text");
		case 16: return res.getString("lblBudgetUsage_Text");        	
		case 17: return res.getString("lblCustomerBudgetDef_Code_Text");
		case 18: return res.getString("lblCustomerBudgetDef_Desc_Text");
		case 19: return res.getString("lblSelfPayment_Text");
		case 20: return res.getString("lblBudgetRelevant");
		default:return "";
		}
	}

	public Class getColumnClass(int col) {
		switch (col) {
		case 0: return String.class;
		case 1: return String.class;
		case 2: return String.class;
		case 3: return String.class;
		case 4: return String.class;
		case 5: return String.class;
		case 6: return Date.class;
		case 7: return Date.class;
		case 8: return Boolean.class;
		case 9: return String.class;
		case 10: return String.class;
		case 11: return String.class;       
		case 12: return Timestamp.class;
		case 13: return GenericPrice.class;
		case 14: return GenericDiscount.class;
		case 15: return GenericPrice.class;
		case 16: return String.class;
		case 17: return String.class;
		case 18: return String.class;
		case 19: return SelfPaymentRBBtnGroup.class;
		case 20: return Boolean.class;
		default:return String.class; 
		}
	}

	/**
	 * Only columns backed directly by a field of the product list entry return a property name.
	 * Derived columns such as descriptions, user name, prices and budget texts return null.
	 */
	public String getColumnProperty(int col) {
		switch (col) {
		case 0: return "productCode";
		case 1: return null;
		case 2: return "sizeDefinitionCode";
		case 3: return null;
		case 4: return "finishingMethodCode";
		case 5: return null;
		case 6: return "dateActive";	
		case 7: return "dateInactive";
		case 8: return "codeUniquely";
		case 9: return "customCode";
		case 10: return null;
		case 11: return null;
		case 12: return null;
		case 13: return null;
		case 14: return null;
		case 15: return null;
		case 16: return null;
		case 17: return null;
		case 18: return null;
		case 19: return null;
		case 20: return null;
		default: return null;
		}
	}

	public Object getValueAt(int row, int col) {        
		ProductListPerCustomer productlistpercustomer = (ProductListPerCustomer) getObjectAt(row);
		switch(col){
		case 0:
			return productlistpercustomer.getProduct() == null ? null : productlistpercustomer.getProduct().getCode();
		case 1:
			return productlistpercustomer.getProduct() == null ? null : productlistpercustomer.getProduct().getDescription(ABSSettings.getCurrentLanguage());
		case 2:
			return productlistpercustomer.getSizeDefinition() == null ? null : productlistpercustomer.getSizeDefinition().getCode();
		case 3:
			return productlistpercustomer.getSizeDefinition() == null ? null : productlistpercustomer.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage());
		case 4: 
			// Joins the finishing method code and its colour with a comma, so code FM1 with colour
			// RED gives "FM1,RED". Without a colour, only the code is shown.
			return productlistpercustomer.getFinishingMethod() == null ? null : productlistpercustomer.getFinishingMethod().getCode() + (productlistpercustomer.getFinishingMethod().getColor() != null ? "," + productlistpercustomer.getFinishingMethod().getColor() : "");
		case 5: 
			return productlistpercustomer.getFinishingMethod() == null ? null : productlistpercustomer.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage());
		case 6:
			return productlistpercustomer.getDateActive();
		case 7:
			return productlistpercustomer.getDateInactive();
		case 8:
			return productlistpercustomer.isCodeUniquely();
		case 9:
			return productlistpercustomer.getCustomCode();
		case 10:
			return productlistpercustomer.getCustomDescription(); 
		case 11: 
			// The user ID is resolved to a name through the application server on each call for
			// column 11; nothing is cached here.
			return ProxyAppServer.getInstance().getSysUserName(productlistpercustomer.getSystemUserID());
		case 12:
			return productlistpercustomer.getTimestamp();
		case 13:
			return productlistpercustomer.getCurrentPrice(1);	
		case 14:
			return productlistpercustomer.getCurrentDiscount(1);	
		case 15:
			return productlistpercustomer.getCurrentPrice(1000);
		case 16:
			// Maps the numeric budget usage to a localized label: 0 gives Not_In_Budget, 1 gives
			// Self_Paid, and any other value, such as 2, gives In_Budget.
			return productlistpercustomer.getBudgetUsage() == 0 ? res.getString("Not_In_Budget"):(productlistpercustomer.getBudgetUsage() == 1 ? res.getString("Self_Paid"):res.getString("In_Budget"));
		case 17:	
			return productlistpercustomer.getCustomerBudegetDef() == null ? null : productlistpercustomer.getCustomerBudegetDef().getCode();	
		case 18:	
			return productlistpercustomer.getCustomerBudegetDef() == null ? null : productlistpercustomer.getCustomerBudegetDef().getDescription();
		case 19:
			return productlistpercustomer.getSelfPayment();
		case 20:
			return productlistpercustomer.isBudgetRelevant();
		default:return null;
		}
	}
	
	@Override
	public void setValueAt(Object value, int row, int col) {
		
	}

	public boolean isCellEditable(int row, int col) {
		// Every cell is read-only, whatever the row or column.
		return false;
	}   

	@Override
	public boolean isColumnSuposeToShow(int columnIndex){

		// Budget columns 16 to 18 are hidden only when neither textile controlling nor
		// budget-management invoicing is active. Either module on its own keeps them visible.
		if (!hasTextileControlling && !hasBUDGETMGMTINVOICING){
			if (columnIndex == 16 || columnIndex == 17 || columnIndex == 18) return false;
		}
		// The self-payment column depends only on the self-paying-clients module. All other
		// columns, including 20, are always shown.
		if (columnIndex == 19){
			return hasSelfPayingClients;
		}

		return true;
	}

	private void readModulesAndSystemSettings() {
		try{
			// All three checks use the plant code of the current business unit. A failure is
			// passed to ExceptionHandler, and any flag not yet reached stays false.
			hasTextileControlling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TEXTILECONTROLLING");
			hasSelfPayingClients = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SELFPAYINGCLIENTS");
			hasBUDGETMGMTINVOICING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETMGMTINVOICING");
		}
		catch (Exception e){
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Radio-button model for the self-payment column. The parallel arrays optionValues and
	 * optionText pair value 1 with the customer-pays label and value 2 with the client-pays label,
	 * so index i in one array belongs to index i in the other.
	 */
	public static class SelfPaymentRBBtnGroup extends ABSRBBtnGroupModel {

		private ABSResourceBundle res;

		public SelfPaymentRBBtnGroup(){
			res = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			optionValues = new int[2];  
			optionText = new String[2];
			optionValues[0] = 1; optionText[0] = res.getString("lblCustomer_Pays");
			optionValues[1] = 2; optionText[1] = res.getString("lblClient_Pays"); 
		}
	}

}
