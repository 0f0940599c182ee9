/*
 * Combo box of rag reasons whose rows come from the scan manager's genericGetAll query and are
 * loaded into an ABSCodeMLDescriptionTableModel. The factory methods create the box with an empty
 * model and can load it at once. Each refresh variant builds a SelectionCriteria from flags such
 * as active-only, a dialog code or ids, runs the query and replaces the model's rows. The EasyCare
 * and OR pack variants first query by the customer filter alone and fall back to their full
 * criteria when that returns null or no rows. On a query exception the error goes to
 * ExceptionHandler and the list is emptied.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.RagReason;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeMLDescriptionTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public class RagReasonComboBox extends JABSComboBox {
	private ABSCodeMLDescriptionTableModel model;
	/**
	 * Customer filter used by the last four-argument refresh, kept so that a repeated call with
	 * the same positive id skips the query; -1 means none. Only that refresh reads or writes it.
	 */
	private long prevCustomerIDRagReason = -1;
	
	private RagReasonComboBox(ABSCodeMLDescriptionTableModel model) {
		super(model);
		this.model = model;
	}
	
	public static RagReasonComboBox createComboBox() {
		return createComboBox(false, null);
	}
	
	public static RagReasonComboBox createComboBox(boolean onlyActive) {
		return createComboBox(onlyActive, null);
	}
	
	public static RagReasonComboBox createComboBox(boolean onlyActive, String dialogCode) {
		return createComboBox(onlyActive, dialogCode, true);
	}
	
	/**
	 * With refreshNow false the model stays empty until a refresh call, so the caller can load it
	 * later with other criteria.
	 */
	public static RagReasonComboBox createComboBox(boolean onlyActive, String dialogCode, boolean refreshNow) {
		ABSCodeMLDescriptionTableModel ccTableModel = new ABSCodeMLDescriptionTableModel();
		RagReasonComboBox cmb = new RagReasonComboBox(ccTableModel);
		if (refreshNow)
			cmb.refresh(onlyActive, dialogCode);
		return cmb;
	}
	
	public void refresh(boolean onlyActive) {
		refresh(onlyActive, null);
	}	
	
	public void refresh(boolean onlyActive, String dialogCode) {
		refresh(onlyActive, dialogCode, -1);
	}
	
	public void refresh(boolean onlyActive, String dialogCode, long filterForCustomerIDRagReason) {
		SelectionCriteria sc = null;
		refresh(onlyActive, dialogCode, filterForCustomerIDRagReason, sc);
	}
	
	public void refresh(boolean onlyActive, String dialogCode, long filterForCustomerIDRagReason, SelectionCriteria sc) {
		// Example: refresh(true, null, 42) loads once, and a second call with 42 returns here
		// without querying, even if onlyActive or sc differ. Ids of zero or below never skip.
		if (filterForCustomerIDRagReason > 0 && prevCustomerIDRagReason == filterForCustomerIDRagReason)
			return;
		if (onlyActive) {
			if (sc == null)
				sc = new SelectionCriteria();
			sc.addCondition("active", 1, "Y", 9);
			// In this method the dialog filter is added only in the active-only branch.
			if (dialogCode != null)
				addFilterForDialog(sc, dialogCode);
		}
		
		if (filterForCustomerIDRagReason > 0) {	
			if (sc == null)
				sc = new SelectionCriteria();				
			sc.addCondition("filterForCustomerRagReason", 1, filterForCustomerIDRagReason, 9);
		}
		// With onlyActive false, no customer id and no sc given, sc is still null when it is
		// passed to the query.
		try {
			model.setDataArray(ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class));
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
		// This is set after the try, so a failed load still records the id, and a repeat call with
		// it is then skipped.
		prevCustomerIDRagReason = filterForCustomerIDRagReason;
	}
	
	public void refreshForEasyCare(boolean onlyActive, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id) {
		refreshForEasyCare(onlyActive, customer_id, product_id, sizedefinition_id, finishingmethod_id, null);
	}
	
	public void refreshForEasyCare(boolean onlyActive, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id, String dialogCode) {
		refreshForEasyCare(onlyActive, customer_id, product_id, sizedefinition_id, finishingmethod_id, dialogCode, -1);
	}
	
	public void refreshForEasyCare(boolean onlyActive, long customer_id, long product_id, long sizedefinition_id, long finishingmethod_id, String dialogCode, long filterForCustomerIDRagReason) {
		SelectionCriteria sc = null;		
		sc = new SelectionCriteria();
		if (onlyActive) 
			sc.addCondition("active", 1, "Y", 9);
		
		sc.addCondition("customer_id", 1, customer_id, 9);
		sc.addCondition("product_id", 1, product_id, 9);
		sc.addCondition("sizedefinition_id", 1, sizedefinition_id, 9);
		sc.addCondition("finishingmethod_id", 1, finishingmethod_id, 9);
		
		if (dialogCode != null)
			addFilterForDialog(sc, dialogCode);
		
		if (filterForCustomerIDRagReason > 0) {	
			// A positive customer id discards the criteria built above, so the first query uses
			// only the customer filter.
			sc = new SelectionCriteria();
			sc.addCondition("filterForCustomerRagReason", 1, filterForCustomerIDRagReason, 9);
		}
		
		try {
			ArrayList ragReasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class);

			// Falls back when the customer query returns null or no rows, as in
			// refreshForORPackContent.
			if (filterForCustomerIDRagReason > 0 && (ragReasons == null || ragReasons.size() == 0)) {
				sc = new SelectionCriteria(); 
				if (onlyActive) 
					sc.addCondition("active", 1, "Y", 9);
				
				sc.addCondition("customer_id", 1, customer_id, 9);
				sc.addCondition("product_id", 1, product_id, 9);
				sc.addCondition("sizedefinition_id", 1, sizedefinition_id, 9);
				sc.addCondition("finishingmethod_id", 1, finishingmethod_id, 9);
				
				if (dialogCode != null)
					addFilterForDialog(sc, dialogCode);
				ragReasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class);
			}
			model.setDataArray(ragReasons);
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}
	
	/**
	 * Restricted to active reasons plus the CHARGERESIDUALVALUE condition, with no customer
	 * filter, and it leaves the remembered customer id unchanged.
	 */
	public void refreshForGarmentDispenser(String dialogCode) {
		SelectionCriteria sc = null;		
		sc = new SelectionCriteria();
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("CHARGERESIDUALVALUE", 2, "Y", 9);
	        
		if (dialogCode != null)
			addFilterForDialog(sc, dialogCode);
		try {
			model.setDataArray(ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class));
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}		
	}	
	
	/**
	 * Shared by every refresh variant, and public so callers can add the dialog filter to their
	 * own criteria before passing them to the four-argument refresh.
	 */
	public static void addFilterForDialog(SelectionCriteria sc, String dialogCode) {
		sc.addCondition("filterForDialog", 1, dialogCode, 9);
	}
	
	public ArrayList getDataArray() {
		return model.getDataArray();
	}
	
	public void refreshForORPackContent(boolean onlyActive, String dialogCode) {
		refreshForORPackContent(onlyActive, dialogCode, -1);
	}
	
	/**
	 * Same two-step query as refreshForEasyCare, but the full criteria restrict to ORCONTENTSITEMS
	 * instead of customer, product, size and finishing ids.
	 */
	public void refreshForORPackContent(boolean onlyActive, String dialogCode, long filterForCustomerIDRagReason) {
		SelectionCriteria sc = null;	
		sc = new SelectionCriteria();
		if (onlyActive)
			sc.addCondition("active", 1, "Y", 9);
		
		sc.addCondition("ORCONTENTSITEMS", 1, "Y", 9);
		if (dialogCode != null)
			addFilterForDialog(sc, dialogCode);
		
		if (filterForCustomerIDRagReason > 0) {	
			sc = new SelectionCriteria();
			sc.addCondition("filterForCustomerRagReason", 1, filterForCustomerIDRagReason, 9);
		}
		
		try {
			ArrayList ragReasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class);

			if (filterForCustomerIDRagReason > 0 && (ragReasons == null || ragReasons.size() == 0)) {
				sc = new SelectionCriteria();
				if (onlyActive)
					sc.addCondition("active", 1, "Y", 9);
				
				sc.addCondition("ORCONTENTSITEMS", 1, "Y", 9);
				if (dialogCode != null)
					addFilterForDialog(sc, dialogCode);

				ragReasons = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, RagReason.class);
			}
			model.setDataArray(ragReasons);
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
			model.removeAllRows();
		}
	}
}
