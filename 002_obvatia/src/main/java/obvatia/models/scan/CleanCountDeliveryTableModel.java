/*
 * Shows clean-count deliveries as a twelve-column table and lets the user edit one of two
 * delivered columns per row. getValueAt reads or derives each cell from a CleanCountDelivery.
 * isCellEditable asks the server for a charge code for the row's product, size and finishing
 * method, using the customer of the distribution point set through setDistributionPoint. That code
 * decides whether column 5 or column 10 is editable, and setValueAt writes the edit back and marks
 * the model as edited. Columns 7 to 9 are shown only when the constructor flag is true.
 */
package obvatia.models.scan;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;

public class CleanCountDeliveryTableModel extends ABSPOTableModel {

    ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanSortBatchForm_Res");
    /**
     * Controls visibility of columns 7, 8 and 9 only.
     */
    private boolean showAditionalColumnsForOutscanSortBatch = false;
    /**
     * Stays null until setDistributionPoint is called. While it is null no lookup happens, so
     * every row is treated as code 0 and only column 5 is editable.
     */
    private DistributionPoint distributionPoint;

    public CleanCountDeliveryTableModel(boolean show) {
      showAditionalColumnsForOutscanSortBatch = show;
    }

    @Override
    public Object getValueAt(int row, int col) {
	CleanCountDelivery ccd = (CleanCountDelivery) getObjectAt(row);
	switch (col) {
	case 0:
	    return ccd.getProduct().getCode();
	case 1:
	    return ccd.getProduct().getDescription(ABSSettings.getCurrentLanguage());
	case 2:
	    return ccd.getSizeDefinition().getCode();
	case 3:
	    return ccd.getFinishingMethod().getCode();
	case 4:
	    return ccd.getSoilCount();
	case 5:
	    return ccd.getDelivered();
	case 6:
	    return ccd.getQuantity();
	case 7: 
	    return ccd.getNotSoilCount();
	case 8: 
	    return ccd.getStandardCount();
	  case 9:
	    // Derived total, for example standard 10 plus not-soil 2 plus soil 5 gives 17.
	    return ccd.getStandardCount() + ccd.getNotSoilCount() + ccd.getSoilCount();
	  case 10:
	    return ccd.getDeliveredCOG();
	  case 11:
	    return ccd.getQuantityCOG();	
	default:
	    return null;
	}

    }

    @Override
    public void setValueAt(Object value, int row, int col) {
	CleanCountDelivery ccd = (CleanCountDelivery) getObjectAt(row);
	// A null value or a missing row object is ignored, and isAnythingEdited is left unchanged.
	if (value == null || ccd == null)
	    return;
	switch (col) {
	// Both delivered columns share one branch. The value must be an Integer, matching
	// getColumnClass, and the updated object is written back with updateObject before the edit
	// flag is set.
	case 5:
	case 10:
	    if (col == 5)
	      ccd.setDelivered((Integer) value);
	    if (col == 10)
	      ccd.setDeliveredCOG((Integer) value);
	    updateObject(row, ccd);
	    isAnythingEdited = true;
	    break;
	default:
	    break;
	}
    }

    @Override
    public boolean isCellEditable(int row, int col) {
	CleanCountDelivery ccd = (CleanCountDelivery) getObjectAt(row);
	
    // Stays 0 when a lookup precondition is missing or the server call fails.
    int plpcCOG = 0;
      try{
        // Called on every editability check, so each check costs one server round trip, priced for
        // the current date.
        if (ccd != null && distributionPoint != null && distributionPoint.getDepartment() != null && distributionPoint.getDepartment().getCustomer() != null )
            plpcCOG = ProxyAppServer.getInstance().getDeliveryMgr().getPLPCChargeWashOnlyForCog(ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())), distributionPoint.getDepartment().getCustomer().getID(), ccd.getProduct().getID(), ccd.getSizeDefinition().getID(), ccd.getFinishingMethod().getID());
       
      }catch (ServerArchipelException e) {
          ExceptionHandler.handle(e);
      }
	
	// Columns 5 and 10 are mutually exclusive: code 3 makes only column 10 editable, and any other
	// code makes only column 5 editable.
	if (col == 5)
	  return plpcCOG != 3;
    if (col == 10)
      return plpcCOG == 3;

	return false;
	
    }

    @Override
    public int getColumnCount() {
	// Must stay in step with the cases 0 to 11 in getValueAt, getColumnName and getColumnClass.
	return 12;
    }

    @Override
    public String getColumnName(int col) {
	// Reloads the bundle if it is null before reading headers.
	if (res == null) {
	    res = ABSResourceBundle.getBundle("OutscanSortBatchForm_Res");
	}
	switch (col) {
	case 0:
	    return res.getString("Product");
	case 1:
	    return res.getString("Description1");
	case 2:
	    return res.getString("Size");
	case 3:
	    return res.getString("Fin_Method");
	case 4:
	    return res.getString("Soil_Count");
	case 5:
	    return res.getString("Delivered");
	case 6:
	    return res.getString("Total_Delivered");
	case 7:
	    return res.getString("Delivery_variations");
	case 8:
	    return res.getString("Standard_delivery");
	case 9:
	    return res.getString("ToBeDelivered");
	case 10:
	    return res.getString("DeliveredCOG");
	case 11:
	    return res.getString("Total_DeliveredCOG");
	default:
	    return "";
	}
    }

    @Override
    public Class getColumnClass(int col) {
	// Count columns 4 to 11 report Integer, and the code and description columns report String.
	switch (col) {
	case 4:
	case 5:
	case 6:
	case 7:
	case 8:
	case 9:
	case 10:
	case 11:
	    return Integer.class;

	default:
	    return String.class;
	}

    }

    /* (non-Javadoc)
     * @see obvatia.swing.table.ABSPOTableModel#isColumnSuposeToShow(int)
     */
    @Override
    public boolean isColumnSuposeToShow(int columnIndex) {
	// Only indexes 7, 8 and 9 depend on the constructor flag.
	if (columnIndex > 6 && columnIndex < 10) {
	    return showAditionalColumnsForOutscanSortBatch;
	} else {
	    return true;
	}
    }

    @Override
    public String getColumnProperty(int col) {
	// Returns null for every column.
	return null;
    }
    
    

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

}
