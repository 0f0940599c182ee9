/*
 * Lists wearer functions in a table: the constructor checks two plant modules and declares
 * eighteen columns, and mapObjectToRow turns each WearerFunction into a row whose cells follow the
 * same column order. The two module flags are shared state read by both row mapping and column
 * visibility. When both modules are present, the last two cells get localized ordering labels.
 * Otherwise those cells are empty strings and isColumnSuposeToShow reports columns 16 and 17 as
 * not shown. Missing referenced objects become empty strings, so every row keeps its full width.
 */
package obvatia.models.garment;

import obvatia.bl.garment.WearerFunction;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSDefaultTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.StringAsNumber;

import java.sql.Timestamp;
import java.util.ArrayList;

public class WearerFunctionTableModel extends ABSDefaultTableModel {
    
    /**
     * Supplies both the column headers and the ordering labels written into rows.
     */
    transient ABSResourceBundle res = ABSResourceBundle.getBundle("WearerFunction_Res");
    /**
     * Both flags start false and stay false if the module lookup throws, so the web ordering
     * columns then stay blank and hidden.
     */
    boolean hasBKLINTERNET = false; 
    boolean hasWEARERWEB=false;
    
    public WearerFunctionTableModel() {
	try {
	    // Both lookups use the plant of the current business unit. If only the second call throws,
	    // hasBKLINTERNET can be true while hasWEARERWEB is false, and the columns still stay off
	    // because both flags are required.
	    hasBKLINTERNET = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
	    hasWEARERWEB = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERWEB");
	} catch (Exception e) {
	    ExceptionHandler.handle(e);
	}
	    
	// The order of these addColumn calls mirrors the order in which mapObjectToRow adds cell
	// values, so inserting a column here needs a matching row.add at the same position.
	addColumn("COLUMN_0", "ID", Long.class, false, "id");
	addColumn("COLUMN_1", res.getString("lblCode"), String.class, true, null);
	addColumn("COLUMN_2", res.getString("lblDescription"), String.class, true, null);
	// Declared as Number because mapObjectToRow puts an Integer here.
	addColumn("COLUMN_3", res.getString("lblMax_Dispense_Credit"), Number.class, true, null);
	addColumn("COLUMN_4", res.getString("lblSpecial_Min_Grade"), String.class, true, null);
	addColumn("COLUMN_5", res.getString("lblSpecial_Max_Grade"), String.class, true, null);
	addColumn("COLUMN_6", res.getString("lblCodeLabelLayout_Code"), String.class, true, null);
	addColumn("COLUMN_7", res.getString("lblCodeLabelLayout_Descr"), String.class, true, null);
	addColumn("COLUMN_8", res.getString("lblNameLabelLayout_Code"), String.class, true, null);
	addColumn("COLUMN_9", res.getString("lblNameLabelLayout_Descr"), String.class, true, null);
	addColumn("COLUMN_10", res.getString("lblSystem_user"), String.class, true, null);
	addColumn("COLUMN_11", res.getString("lblTimestamp"), Timestamp.class, true, null);
	addColumn("COLUMN_12", res.getString("lblExportGDCode"), String.class, true, null);
	addColumn("COLUMN_13", res.getString("lblEANNumber"), Long.class, true, null);
	addColumn("COLUMN_14", res.getString("lblUnimat"), String.class, true, null);
	// A wearer function without an actual price shows 0.0 in this column instead of an empty cell.
	addColumn("COLUMN_15", res.getString("lblFixedWearerPrice_Text"), Double.class, true, null);
    addColumn("COLUMN_16", res.getString("lblAllowOrderingViaWeb"), String.class, true, null);   
    addColumn("COLUMN_17", res.getString("lblAllowOrderingViaWebMode"), String.class, true, null);   
	
    }
    
  protected ArrayList mapObjectToRow(Object obj) {
    WearerFunction wf = (WearerFunction) obj;
    ArrayList row = new ArrayList();
    row.add(Long.valueOf(wf.getID()));
    row.add(new StringAsNumber(wf.getCode()));
    row.add(wf.getDescription());
    row.add(Integer.valueOf(wf.getDefaultDispenseCredit()));
    // Each optional reference adds a placeholder when null, so later cells never shift left.
    if (wf.getSpecialMinimumGrade() != null) {
      row.add(wf.getSpecialMinimumGrade().getDescription(ABSSettings.getCurrentLanguage()));
    } else {
      row.add("");
    }
    if (wf.getSpecialMaximumGrade() != null) {
      row.add(wf.getSpecialMaximumGrade().getDescription(ABSSettings.getCurrentLanguage()));
    } else {
      row.add("");
    }
    // A layout fills two cells, code and description, so the null branch must add two placeholders
    // as well.
    if (wf.getCodeLabelLayout() != null) {
      row.add(wf.getCodeLabelLayout().getCode());
      row.add(wf.getCodeLabelLayout().getDescription());
    } else {
      row.add("");
      row.add("");
    }
    if (wf.getNameLabelLayout() != null) {
      row.add(wf.getNameLabelLayout().getCode());
      row.add(wf.getNameLabelLayout().getDescription());
    } else {
      row.add("");
      row.add("");
    }
    // Resolves the user name through the server once for every mapped row.
    row.add(ProxyAppServer.getInstance().getSysUserName(wf.getSystemUserID()));
    row.add(wf.getTimestamp());
    row.add(wf.getExportGDCode());
    // An EAN number of -999 becomes a null cell rather than a number.
    if (wf.getEANNumber() == -999) {
      row.add(null);
    } else {
      row.add(wf.getEANNumber());
    }
    // Column 14 gets the full name of the pool-wearer dummy, or an empty string when there is
    // none.
    if (wf.getDummyForPoolWearer() != null) {
      row.add(wf.getDummyForPoolWearer().getFullName());
    } else {
      row.add("");
    }
    
    if (wf.getActualPrice() != null) {
      row.add(wf.getActualPrice().getPrice());
    } else {
      row.add(Double.valueOf(0.0));
    }
    if (hasWEARERWEB && hasBKLINTERNET){  
        // Maps 0 to not allowed, 1 to allowed and 2 to allowed with approval. Any other value also
        // shows as not allowed.
        switch (wf.getAllowOrderingViaWeb()) {
    	case 0:
    	    row.add(res.getString("lblNotAllowed"));
    	    break;
    	case 1:
    	    row.add(res.getString("lblAllowed"));
    	    break;
    	case 2:
    	    row.add(res.getString("lblAllowedButApproval"));
    	    break;	    
    	default:
    	    row.add(res.getString("lblNotAllowed"));
    	}
        
        // Only 1 shows as fixed. 0 and every other value show as default.
        switch (wf.getAllowOrderingViaWebMode()) {
    	case 0:
    	    row.add(res.getString("lblDefault"));
    	    break;
    	case 1:
    	    row.add(res.getString("lblFixed"));
    	    break;
    	default:
    	    row.add(res.getString("lblDefault"));
    	}
        
    
    } else {
    	row.add("");
    	row.add("");
    }
    return row;
  }
  
  /**
   * Reads the same two flags as mapObjectToRow, so columns 16 and 17 are reported as not shown
   * exactly when their cells hold empty strings.
   */
  @Override
  public boolean isColumnSuposeToShow(int column) {
	  // Indexes 16 and 17 are hidden unless both modules are present; the rest always show.
	  if(column==16 || column==17) return hasWEARERWEB && hasBKLINTERNET;
	  return true;
  }
  
  
}
