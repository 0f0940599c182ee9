package obvatia.forms.delivery;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.Sound;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dto.DTONumber;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener, 
 IScanListener, ABSProcessListener
{	
	transient ABSResourceBundle res;
	
    private DepartmentComboBox cmbDepartment;
    
	public JABSDateFieldDelivery dfDeliveryDate;
		
	private Date prevDeliveryDate;
    
    public JABSButton btnAddOutScans;
    
    private MyJABSRedisplayField txtNoteNumber;
    private MyJABSRedisplayField txtDeliveryDate2;
    
	// Related to scan
	private JIDCodeLabel IDCodeLabel;
	private JPanel headerPanel;
	protected JTextPane txtMessageArea;
	
	// For Delivery Scanning
	private MyJABSRedisplayField txtProduct, txtSize;
	
	protected DeliveryNoteLinesTable deliveryNoteLinesTable;
	
	private boolean firstScreenVisible = true;
	private boolean tablePopulated;

	/**
	 * The current Workstation.
	 */
	private Workstation workStation;
	
    private String sizeDescription = null;	
	
	/**
	 * Panel with confirmed flags to show.
	 */
	private JConfirmFlagPane confirmFlagPane;
	
	/**
	 * The list of the options for flags.
	 */
	private ArrayList<FlagOptions> showFlagsOptions;
	
	/**
	 * The list of sounds for flags.
	 */
	private ArrayList<Sound> flagSounds;
	
	/**
	 * Panel with Message flags.
	 */
	private JMessageFlagPane messageFlagPane;
	
	private PackingNoteLine pnl = null;
	
	private BusinessUnit invBu = null;
	public PackingNoteContainerTable weightsTable;
	
	/**
	 * Indicates whether the user can be allowed to change the route information linked to the Customer
	 */
	private boolean canUpdateRoute;
	
	private boolean hasInternalCalc;

	private boolean showMessageFlagPane;
	
	/**
	 * Finishes a scan. The scan lights are always switched off first, even when there is no scan
	 * info. A new line is added, priced and selected. Otherwise the selected row's amounts are
	 * updated.
	 */
	private void scanEnd(UniqueItemScanInfo uniqueItemScanInfoV, boolean newLineV, PackingNoteLine pnLine) 
		throws Exception
	{
		ABSSettings.sendEventSignalLightScanALLOff();
		if (uniqueItemScanInfoV == null)
		{
			return;
		}
		if (newLineV)
		{
			// A new line gets its rent amount from the distribution point, product, size,
			// finishing method and delivery date of the current note. The same value is used for
			// both parts of the DTONumber.
			long rqa =
				ProxyAppServer.getInstance().getDeliveryMgr().
				getRentAmountForProduct(
						((PackingNote) getCurrentObject()).getDistributionPoint().getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						ABSUtil.fromDateToLong(
								((PackingNote) getCurrentObject()).getDeliveryDate()));
			pnLine.setDtoRQA(new DTONumber(rqa, rqa));
			deliveryNoteLinesTable.getTableModel().addObject(pnLine);
			
			if(hasInternalCalc)
			{
				// Only the first line of an empty note, with no container weights yet, triggers
				// storing the note. The server returns the note number, which is set before the
				// note is shown again.
				if(deliveryNoteLinesTable.getTableModel().getRowCount() == 1
					&& weightsTable != null && weightsTable.getTableModel().getRowCount() == 0)
				{
					PackingNote pn = (PackingNote) getCurrentObject();
					pn.setNoteNumber(ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNote(pn, true));
					setPackingNote(pn);
				}	
			}
			
			//keep the new line 'picked'
	    	ListSelectionModel selectionModel =
	    		deliveryNoteLinesTable.getTable().getSelectionModel();
	    	selectionModel.clearSelection();
	    	deliveryNoteLinesTable.getTable().setRowSelectionInterval(0, 0);
	    	
	    	deliveryNoteLinesTable.sortTableForDnProductGridSorting();
	    	// Select the row of the new line after sorting
	    	int nrRows = deliveryNoteLinesTable.getTableModel().getRowCount();
	    	int row = 0;
	    	PackingNoteLine line = null;
	    	for(int i = 0; i < nrRows; i++)
	    	{
	    		line = (PackingNoteLine) 
	    		deliveryNoteLinesTable.getTableModel().getObjectAt(i);
	    		if(line.getID() == pnLine.getID())
	    		{
	    			row = i;
	    			break;
	    		}
	    	}
	    	
	    	row = deliveryNoteLinesTable.getTable().convertModelRowToViewRow(row);
	    	deliveryNoteLinesTable.getTable().setRowSelectionInterval(row, row);
	    	
			return;
		}
		
		int vrow = this.deliveryNoteLinesTable.getTable().getSelectedRow();
		if(vrow >= 0)
		{
			int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
			// Column 5 holds the delivered amount shown for the row. The new line amount is the
			// old value plus column 18, and column 5 is written back with the old value.
			int oldVal = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 5)).intValue();
			PackingNoteLine line = (PackingNoteLine) deliveryNoteLinesTable.
			        getTableModel().getObjectAt(row);
			line.setDeliveredAmount(oldVal + ((Integer) deliveryNoteLinesTable.getTableModel().
			        getValueAt(row, 18)).intValue());
			deliveryNoteLinesTable.getTableModel().setValueAt(oldVal, row, 5);			
			deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
			sizeDescription = (String) deliveryNoteLinesTable.getTableModel().getValueAt(row, 1);
			// Column 4 is the ordered amount and column 6 the remaining one. When more is
			// delivered than ordered, the negative difference is written only if something was
			// ordered. With ordered 0, column 6 keeps its previous value.
			int ordered = ((Integer) deliveryNoteLinesTable.getTableModel().getValueAt(row, 4)).intValue();
			if(ordered - oldVal > 0)
			{
				deliveryNoteLinesTable.getTableModel().setValueAt(ordered - oldVal, row, 6);
			}
			else if(ordered - oldVal < 0)
			{
				if(ordered > 0)
				{
					deliveryNoteLinesTable.getTableModel().setValueAt(ordered - oldVal, row, 6);
				}
			}
			else
			{
				deliveryNoteLinesTable.getTableModel().setValueAt(0, row, 6);
			}
			
			// A failed reload only gets logged. The line is still updated in the model with its
			// old timestamp.
			try
            {
                // Lines with an ID of zero or less are not reloaded, so their timestamp stays as
                // it is.
                if (line.getID() > 0)
                {
                	PackingNoteLine pli =
                	    (PackingNoteLine) ProxyAppServer.getInstance().getDeliveryMgr().genericLoad(line.getID(),
                	        PackingNoteLine.class);
                	line.setTimestamp(pli.getTimestamp());
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleWithLogOnly(e, "Error refreshing packing note line timestamp! ");
            }
			deliveryNoteLinesTable.getTableModel().updateObject(row, line);			
		}
		// This runs even when no row was selected (vrow is -1).
		deliveryNoteLinesTable.getTable().setRowSelectionInterval(vrow, vrow);
	}	
	
	private void actionIDCodeScanned(UniqueItemScanInfo uisi) throws Exception
	{
		txtProduct.setText(uisi.getProductDescription());
		txtSize.setText(sizeDescription);
	}
	
	private void actionBundleScanned(UniqueBundle ub) throws Exception
	{
		if(ub.getProduct().getDescription(ABSSettings.getCurrentLanguage()) != null)
		{
			txtProduct.setText(ub.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		}
		else
		{
			txtProduct.setText("");
		}
		if(ub.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) != null)
		{
			txtSize.setText(ub.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		}
		else
		{
			txtSize.setText("");
		}
	}
	
	private void errorScan()
	{
		SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
		headerPanel.setBackground(ABSScanSettings.COLOR_ERROR);
	}
	
	/**
	 * Shows the message of the given scan error and logs it.
	 */
	private void processException(Throwable thr)
	{
		String textToDisplay = null;
		// A NullPointerException is shown with the same "ID code not found" message as
		// NoDataFoundException.
		if(thr instanceof NoDataFoundException || thr instanceof NullPointerException)
		{
			textToDisplay = res.getString("msgID_Code_not_found");
		}
		else if(thr instanceof RemoteException)
		{
			textToDisplay = res.getString("msgServer_not_responding");
		}
		else if(thr instanceof ServerArchipelException)
		{
			textToDisplay = ((ServerArchipelException) thr).getMessage();
		}
		else if(thr.getMessage() != null)
		{
			textToDisplay = thr.getMessage();
		}
		else
		{
			textToDisplay = thr.toString();
		}
		
		// An empty text leaves the previous message in place, but the area is still coloured as an
		// error.
		if(!textToDisplay.equals(""))
		{
			txtMessageArea.setText(textToDisplay);
		}
		txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
		ExceptionHandler.handleWithLogOnly(thr, res.getString("msgScan_Dialog"));
	}
	
	private boolean showFlags(ArrayList<? extends Flag> flags)
	{
		return showFlags(flags, getParentFrame());
	}
	
	/**
	 * Shows the flags which do not need a confirmation in the message flag pane.
	 */
	private boolean showFlags(ArrayList<? extends Flag> flags, Frame parent)
	{
		ArrayList<Flag> flagsToShow = new ArrayList<Flag>();
		if(flags != null && flags.size() != 0)
		{
			Iterator<? extends Flag> it = flags.iterator();
			while(it.hasNext())
			{
				Flag flag = it.next();
				int index = showFlagsOptions.indexOf(flag);
				if(index != -1)
				{
					FlagOptions fo = showFlagsOptions.get(index);
					if(!fo.isConfirm())
					{
						flagsToShow.add(flag);
					}
				}
				else
				{
					flagsToShow.add(flag);
				}
			}
		}
		
		// The message pane is created once and reused. Its options and sounds are the ones present
		// at that first call.
		if(messageFlagPane == null)
		{
			messageFlagPane = new JMessageFlagPane(parent, showFlagsOptions, flagSounds);
		}
		setLocationAbove(messageFlagPane, IDCodeLabel);
		messageFlagPane.showFlags(flagsToShow);
		
		Iterator<Flag> it1 = flagsToShow.iterator();
		while(it1.hasNext())
		{
			Flag flag = it1.next();
			int foIndex = showFlagsOptions.indexOf(flag);
			if(foIndex == -1)
			{
				continue;
			}
			FlagOptions fo = showFlagsOptions.get(foIndex);
			if(fo.isShow())
			{
				showMessageFlagPane = true;
				break;
			}
		}
		return true;
	}
	
	private boolean confirmFlags(ArrayList flags)
	{
		// A new confirm pane is created on every call.
		confirmFlagPane = new JConfirmFlagPane(getParentFrame(), showFlagsOptions, flagSounds);
		setLocationAbove(confirmFlagPane, IDCodeLabel);
		confirmFlagPane.showFlags(flags);
		return true;
	}
	
	/**
	 * Places the dialog at the configured flag screen position or, when none is set,
	 * right above the given component.
	 */
	private void setLocationAbove(JDialog dialog, JComponent comp)
	{
		Point p = comp.getLocationOnScreen();
		int x = ABSSettings.getFlagScreenXCoordinate();
		int y = ABSSettings.getFlagScreenYCoordinate();
		// A configured position of 0,0 means none is set. The dialog then goes directly above the
		// component, its top at the component's y minus the dialog height.
		if(x == 0 && y == 0)
		{
			y = (int) p.getY() - dialog.getHeight();
			x = (int) p.getX();
		}
		dialog.setLocation(x, y);
	}
	
	public void actionDeliveryDateChanged()
	{
		if (dfDeliveryDate.getSQLDate() == null)
		{
			return;
		}
		txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
		
		
		if (canUpdateRoute())
		{
			setRoute();
		}
		
		try
		{
			// The question is only asked when the date really changed (or no previous date exists)
			// and a department is selected. Answering no restores the previous date.
			if ((prevDeliveryDate == null || 
					ABSUtil.compareSQLDates(prevDeliveryDate, dfDeliveryDate.getSQLDate()) != 0)
					&& cmbDepartment.getSelectedItem() != null)
			{
				if (!dfDeliveryDate.isDeliveryAndVisitDay(dfDeliveryDate.getSQLDate()) && 
				        !dfDeliveryDate.isDayWithMoveIn(dfDeliveryDate.getSQLDate()))
				{
					int response = JOptionPane.showConfirmDialog(this, res.getString("msgCustomerNotDelivered"), 
							res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.NO_OPTION)
					{
						dfDeliveryDate.setDate(prevDeliveryDate);
						txtDeliveryDate2.setText(dfDeliveryDate.getSQLDate().toString());
					}
				}
			}
			
			// This is reached after a "no" answer too, so the restored date becomes the previous
			// one again.
			prevDeliveryDate = dfDeliveryDate.getSQLDate();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Check_on_department"));
		}
	}
	
	public void actionAddDeliveryScans()
	{
		if (workStation == null)
		{
			return;
		}
    	// In mode 1 a plant department is required. Mode 2 sends -1 as the department instead.
    	if(workStation.getAddOutscans() == 1 && workStation.getPlantDepartment() == null)
        {
	        JOptionPane.showMessageDialog(this,
	        	res.getString("msgDefine_first"),
	        		res.getString("msgError"),
	        		JOptionPane.ERROR_MESSAGE);
	        return;
        }
		
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		PackingNote oldPN = (PackingNote) getCurrentObject();
		// Unsaved lines are stored and reloaded first, so the server adds scans to the current
		// amounts.
		if(isSomethingChanged())
		{
			try
			{
				ProxyAppServer.getInstance().getDeliveryMgr().storeAllPackingNotesLines(
	    			oldPN.getID(), deliveryNoteLinesTable.getTableModel().getDataArray());			
		        SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("packingnote_id", 1, Long.valueOf(oldPN.getID()), 9);
				sc.addCondition("loadPLPC", 1, null, 9);
				sc.addCondition("customerID", 1, Long.valueOf(oldPN.getCustomer().getID()), 9);
				sc.addCondition("pnDate", 1, oldPN.getDeliveryDate(), 9);
				deliveryNoteLinesTable.populate(sc);
			}
			catch(Exception e)
			{
				ExceptionHandler.handleWithDialog(e, "Error");
			}
		}	
		boolean scanAdded = false;
		if(oldPN.getRouteControl() != null)
		{
		}
			// Without internal calculation the internal BU is -1. Otherwise it is the note's
			// internal processing BU, or the current business unit when the note has none.
			long internalBUID = 
				hasInternalCalc ? 
					oldPN.getInternalProcessingBU() != null ? oldPN.getInternalProcessingBU().getID() : 
					ABSSettings.getCurrentBusinessUnit().getID() : -1L;
				
			try
			{
				ArrayList addedLines = 				
						ProxyAppServer.getInstance().getDeliveryMgr().addScansToDeliveryNote(
							oldPN.getID(),			
							oldPN.getProcessBU().getID(),
							oldPN.getDistributionPoint().getID(),
							oldPN.getDeliveryPoint().getID(),
							-1L,
							this.workStation.getAddOutscans() == 2 ? -1L :
							this.workStation.getPlantDepartment().getID(),
							internalBUID,
							invBu != null ? invBu.getID() : -1L);
				PackingNote pn = 
					ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(oldPN.getID(), true);
				
				if(hasInternalCalc)
				{
					setBusinessUnits(pn.getProcessBU(), pn.getInternalProcessingBU(), pn.getInvoiceBU());
				}
				
				if(addedLines != null && addedLines.size() > 0)
				{
					// The comparison must run before the table is filled with the added lines,
					// because it reads the old table contents.
					scanAdded = compareModels(
		    			deliveryNoteLinesTable.getTableModel().getDataArray(), addedLines);		    	
					
					deliveryNoteLinesTable.getTableModel().populate(addedLines);
					
					deliveryNoteLinesTable.sortTableForDnProductGridSorting();
				}
				
				if(!scanAdded)
				{
					JOptionPane.showMessageDialog(
			    			this,
							res.getString("msgNo_delivery_scans"),
							res.getString("msgWarning"),
							JOptionPane.ERROR_MESSAGE);
				}
				else
				{
					txtNoteNumber.setText(Long.toString(pn.getNoteNumber()));
				}
				btnAddOutScans.setEnabled(
						!isCustomerPackingNote() && !isCleanroomPN(pn) && areDeliveryScansAvailable());
				// setCurrentObject may change tablePopulated, so its value is kept and restored.
				boolean tablePopulatedTemp = tablePopulated;
				setCurrentObject(pn);
				setTablePopulated(tablePopulatedTemp);	    
				
				if(isSomethingChanged())
			   	{
					try
					{
						putFreeOfChargeReason(pn);
						ProxyAppServer.getInstance().getDeliveryMgr().storeAllPackingNotesLines(
							pn.getID(), deliveryNoteLinesTable.getTableModel().getDataArray());			
				        SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
						sc.addCondition("loadPLPC", 1, null, 9);
						sc.addCondition("customerID", 1, Long.valueOf(pn.getCustomer().getID()), 9);
						sc.addCondition("pnDate", 1, pn.getDeliveryDate(), 9);
						deliveryNoteLinesTable.populate(sc);
					}
					catch(Exception e)
					{
						ExceptionHandler.handleWithDialog(e, "Error");
					}		    		
			   	}	
			}
			catch(Exception e)
			{
				// Errors here are only printed. The cursor is still reset afterwards.
				e.printStackTrace();
			}			
		
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/** 
	 * Returns true if oldModel is empty, has fewer elements than newModel or if a line
	 * found by ID in both models has a different delivered amount.
	 */
	private boolean compareModels(ArrayList oldModel, ArrayList newModel) 
	{
		if(oldModel == null || oldModel.size() == 0)
		{
			return true;
		}
		if(oldModel.size() < newModel.size())
		{
			return true;
		}
		
		Iterator ito = oldModel.iterator();
		PackingNoteLine old = null;
		Iterator itn = newModel.iterator();

		boolean found = false;
		PackingNoteLine pnl = null;
		while(ito.hasNext())
		{
			old = (PackingNoteLine) ito.next();
			// Find in new
			itn = newModel.iterator();
			found = false;
			while(!found && itn.hasNext())
			{
				pnl = (PackingNoteLine) itn.next();
				if(pnl.getID() == old.getID())
				{
					found = true;
					if(pnl.getDeliveredAmount() != old.getDeliveredAmount())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public boolean isFirstScreenVisible()
	{
		return firstScreenVisible;
	}
	
	public boolean actionProcessAndPrintDeliveryNote(boolean cancelledNote, 
			PackingNote pn)
	{
		return this.actionProcessAndPrintDeliveryNote(cancelledNote, pn, false);
	}
}
