package obvatia.forms.delivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.scan.IScanListener;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Properties;
import javax.swing.JOptionPane;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener{

    transient ABSResourceBundle res;
    
	/** Undo Out-scan Dialog form */
    private UndoOutScanDialog dlgUndoOutScan;
    
    public JABSCustomerSearchField srfCustomer;
    private RouteComboBox cmbRoute;
    public JABSButton btnNextNote;
    public JABSButton btnAddOutScans;
    public JABSButton btnOutScanPool;
    private JABSButton btnUndoOutScan;
    protected DeliveryNoteLinesTable deliveryNoteLinesTable;
    private UniqueItemScanInfo uniqueItemScanInfo;

    private Status cancelStatus;
    private boolean fromCopyDeliveryNote = false;

    private boolean hasInternalCalc;
    private BusinessUnitComboBox cmbBusinessUnitInternal;
    private BusinessUnitComboBox cmbBusinessUnit;

    private boolean parcelChangedAction = false;

    private JABSRedisplayField txtRoute;
    
    private int finalizeDNwithoutLines;

	boolean hasCustomerPackingNote;
	
	private boolean calledFromOutscanMultiRead;
    /**
     * Restores the saved business-unit choices from the per-user properties file. Returns false
     * when the file is missing or cannot be read, leaving the combo boxes untouched. Returns true
     * even when hasInternalCalc is false and nothing is applied.
     */
    private boolean loadSelections(){
        File f = new File( getSaveSelFileName());
        boolean exists = (f.isFile() && f.exists());
        if (!exists){
            return false;
        }
        Properties props = new Properties();
        FileInputStream fio = null;
        try{
            fio = new FileInputStream( getSaveSelFileName());
            props.load(fio);
        } catch (Exception e  ) {
            return false;
        } finally{
            try {
                if (fio != null) {
                    fio.close();
                }
                fio = null;
            } catch (IOException e1) {}
        }
        // Each combo falls back to its current selection's ID (or -1 when nothing is selected)
        // when the key is absent or not a number, so a partial file only changes the units it
        // names.
        long id = -1;
        if(hasInternalCalc){
        	id = cmbBusinessUnit.getSelectedItem() != null ? ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID() : -1;
        	cmbBusinessUnit.setSelectedItem(new BusinessUnit(readLongProperty(props, "cmbBusinessUnitSavedValue", id)));
        	id = -1;
        	id = cmbBusinessUnitInternal.getSelectedItem() != null ? ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID() : -1;
        	cmbBusinessUnitInternal.setSelectedItem(new BusinessUnit(readLongProperty(props, "cmbBusinessUnitInternalSavedValue", id)));
        }
        return true;

    }
    private long readLongProperty(Properties props, String propertyName, long defaultValue){
        return ABSUtil.toLong(props.getProperty(propertyName), defaultValue);
    }
    /**
     * Writes the selections only when hasInternalCalc is set and at least one unit is chosen. An
     * unselected unit has its key omitted, so loading keeps whatever that combo already shows. The
     * file is overwritten, not merged.
     */
    public void saveDefaultSelections(){
        Properties props = new Properties();
        long idProc = -1;
        long idInternal = -1;
        if(hasInternalCalc){
	        idProc = cmbBusinessUnit.getSelectedItem() == null ? -1 : ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
	        idInternal = cmbBusinessUnitInternal.getSelectedItem() == null ? -1 : ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID();
            if(idProc == -1 && idInternal == -1){
                return;
            }
            if(idProc != -1) props.setProperty("cmbBusinessUnitSavedValue", String.valueOf(idProc));
            if(idInternal != -1) props.setProperty("cmbBusinessUnitInternalSavedValue", String.valueOf(idInternal));
            FileOutputStream fos = null;
            try{
                fos = new FileOutputStream( getSaveSelFileName());
                // The header comment holds the save time. The load step ignores it.
                props.store(fos, "" + new Timestamp(System.currentTimeMillis()));
            } catch(Exception e){
                e.printStackTrace();
            } finally{
                try {
					if (fos != null) {
						fos.close();
					}
                    fos = null;
                } catch (IOException e1) {}
            }
        }
    }

    private String getSaveSelFileName() {
        return MainFrame.getFolders().getUserConfigFolder() + "deliveryNotes.properties";
    }
    
    /**
     * With no selection the filter gets 0, not -1, unlike the saved-selection methods. Which
     * customer filter applies depends on hasInternalCalc.
     */
    private void processingBusinessUnitChanged(){
    	long id = 0;
    	if(cmbBusinessUnit != null && cmbBusinessUnit.getSelectedItem() != null)
    		id = ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID();
    	if(!hasInternalCalc)
    		srfCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(id);
    	else
    		srfCustomer.setFilterCustActivitiesProcessingBU(id);
    }
    private void internalBusinessUnitChanged(){
    	long id = 0;
    	if(cmbBusinessUnitInternal != null && cmbBusinessUnitInternal.getSelectedItem() != null)
    		id = ((BusinessUnit) cmbBusinessUnitInternal.getSelectedItem()).getID();
    	srfCustomer.setFilterCustActivitiesInternalProcessBU(id);
    }
    
    /**
     * The route is cleared first so that setSelectedItem has to select again. A negative index
     * afterwards means the route is not in the combo's list, so it is added as an extra entry and
     * selected.
     */
    private void displayRoute(Route route) {
        if(route != null){
        	cmbRoute.setSelectedNullItem();
        	cmbRoute.setSelectedItem(route);
        	if(cmbRoute.getSelectedIndex()<0){
        		cmbRoute.refreshExtraObjectAndSelect(route);
        	}        	
        	txtRoute.setText(String.valueOf(route.getRouteNumber()), route.getDescription());
        }else{        	
        	cmbRoute.setSelectedItem(null);
        	txtRoute.setText("");
        }
	}
    /**
     * True only when the note may be left as empty: full access, not reached by copying, no lines
     * and no weights, status neither "30" nor "40". With finalizeDNwithoutLines equal to 2, a note
     * linked to a negative delivery variation that has no to-be-delivered amount does not count as
     * empty.
     */
    public boolean checkNoteEmptyForExit(){    	
		PackingNote pn = (PackingNote) getObject();
    	return (hasFullAccess() && !fromCopyDeliveryNote && isPackingNoteEmpty() && !packingNoteHasWeigths() 
    			&& !pn.getStatus().getCode().equals("30") 
    			&& !pn.getStatus().getCode().equals("40") 
    			&& !(finalizeDNwithoutLines == 2 && isNegativeDeliveryVariationLinkedToPN(pn.getID()) && !packingNoteHasToBeDeliveredAmount())); 
    }
	public Status getCancelStatus() {
		return cancelStatus;
	}
	/**
	 * Refuses to open while table edits are unsaved or no packing-note line is selected. Any
	 * earlier dialog is destroyed and disposed before a new one replaces it. The dialog type
	 * follows the selected line's product pack type: 2 opens the OR/packs variant, every other
	 * value opens the pool/non-pool variant.
	 */
	protected void actionUndoOutScan() {
		try {
			Object line = deliveryNoteLinesTable.getSelectedObject();
			if (getDeliveryNoteLinesTable().getTableModel().isAnythingEdited()) {
				JOptionPane.showMessageDialog(this, res.getString("msgPleaseSaveFirst"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (line == null || !(line instanceof PackingNoteLine)) {
				JOptionPane.showMessageDialog(this, res.getString("msgNoLineSelected"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			PackingNoteLine selectedLine = (PackingNoteLine) line;

		
			if (dlgUndoOutScan != null) {
				dlgUndoOutScan.actionDestroy();
				dlgUndoOutScan.dispose();
			}
			if (selectedLine.getProduct().getPackType() == 2) {
                    dlgUndoOutScan = new UndoOutScanORPacksDialog(getParentFrame(), this, (PackingNote) getCurrentObject());
                }
             else { 
               	    dlgUndoOutScan = new UndoOutScanPoolAndNonPoolDialog(getParentFrame(), this, (PackingNote) getCurrentObject());
               }
          
			dlgUndoOutScan.setLocationRelativeTo(this);
			dlgUndoOutScan.setVisible(true);
			dlgUndoOutScan.requestFocusOnScanField();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailedToOpenMoveDialog"));
		}
	}
		
	/**
	 * The text turns white on the green and red highlight backgrounds and black on all others, for
	 * both enabled and disabled states, so it stays readable.
	 */
	class MyJABSRedisplayField extends JABSRedisplayField {
		@Override
		public void setBackground(Color color) {
			super.setBackground(color);
			if (ABSStyleProperties.NEW_GREEN_COLOR.equals(color) || ABSStyleProperties.NEW_RED_COLOR.equals(color)) {
				setForeground(Color.WHITE);
				setDisabledTextColor(Color.WHITE);
			} else {
				setForeground(Color.BLACK);
				setDisabledTextColor(Color.BLACK);
			}
		}

	}
	public boolean isParcelChangedAction() {
		return parcelChangedAction;
	}
	public void setParcelChangedAction(boolean parcelChangedAction) {
		this.parcelChangedAction = parcelChangedAction;
	}
	
	/**
	 * Only notes with origin 14 count, and only when hasCustomerPackingNote is set. Returns false
	 * when no note is loaded.
	 */
	public boolean isCustomerPackingNote() {
		PackingNote pn = (PackingNote) getObject();
		if (pn == null) {
			return false;
		}
		if (hasCustomerPackingNote && pn.getOrigin() == 14) {
			return true;
		}
		return false;
	}
	
	/**
	 * Notes with origin 6 or 13 are excluded. Returns false when no note is loaded.
	 */
	public boolean isRowSelectedForProcess() {
		PackingNote pn = (PackingNote) getObject();
		if (pn == null) {
			return false;
		}
		if (pn.getOrigin() != 6 && pn.getOrigin() != 13) {
			return true;
		}
		return false;
	}
	
	/**
	 * Passing true hides the navigation and out-scan buttons. Passing false does not show them
	 * again.
	 */
	public void setCalledFromOutscanMultiRead(boolean b) {
		this.calledFromOutscanMultiRead = b;
		if (calledFromOutscanMultiRead) {
			btnNextNote.setVisible(false);
			btnAddOutScans.setVisible(false);
			btnOutScanPool.setVisible(false);
			btnUndoOutScan.setVisible(false);
		}
		
	}
	public void setUniqueItemScanInfo(UniqueItemScanInfo uniqueItemScanInfo) {
		this.uniqueItemScanInfo = uniqueItemScanInfo;
	}
	
}
