package obvatia.forms.delivery;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.comm.WeighingScale;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.DistributionPointComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.forms.product.WeighingCategoryComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSWeightTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Main form for registering a delivery note
 */

@SuppressWarnings("serial")
public class JDeliveryNote extends JABSPresentationObject implements ActionListener, IScanListener, ABSProcessListener
{
	transient ABSResourceBundle res;

	/**
	* The client screen
	*/
	private JPanel secondScreen;

	/**
	* The customer search field
	*/
	public JABSCustomerSearchField srfCustomer;

	/**
	 * The distributionpoint combobox
	 */
	public DistributionPointComboBox cmbDistributionPoint;

	/**
	* The weigh. category label
	*/
	private JLabel lblWeightCategory;

	/**
	* The weighing category combo box
	*/
	private WeighingCategoryComboBox cmbWeighingCategory;

	/**
	* The the container type label
	*/
	private JLabel lblContainerType;

	/**
	* The container type combobox
	*/
	public ContainerTypeComboBox cmbContainerType;

	private JLabel lblGross;
	private JLabel lblTare;
	private JLabel lblNeto;
	private JLabel lblWeightUnit;

	private JABSWeightTextField txtGross;
	private JABSRealTextField txtTare;
	private JABSRealTextField txtNeto;

	private JLabel lblCustomer;
	private MyJABSRedisplayField txtCustomer;
	private MyJABSRedisplayField txtToDo;

	/**
	* The delivery notelines table
	*/
	protected DeliveryNoteLinesTable deliveryNoteLinesTable;

	/**
	 * The default amount of decimals
	 */
	private int noOfDecimals;

	/**
	* Should we record the weight?
	*/
	private boolean recordWeight;

	/**
	 * The name of the report (for normal docs and invoices)
	 */
	private String reportName = null;

 	/**
	 * to differenciate reprint (no reserve for example)
	 */
	private boolean isReprint = false;

	/**
	 * to differenciate if the contact is made from client or from forwarder
	 */
	public boolean fromClient = true;

	/**
	* A description of the size (like Piece Large, piece small etc)
	*/
	private String sizeDescription = null;

	private Color savToDoColor;

	/**
	* The current packingnote line
	*/
	private PackingNoteLine pnl = null;

	/**
	* The invoice businessunit for the current product
	*/
	private BusinessUnit invBu = null;

	/**
	* The weighing scale
	*/
	private transient WeighingScale ws;

	/**
	 * Is weighing scale attached?
	 */
	private boolean weighingScaleAttached;

	/**
	 * The headerpanel
	 */
	private ABSGridBagPanel header;

	boolean bulkForm = false;

	private JIDCodeLabel lblContainer;
	protected JIDCodeField txtContainer;
	boolean containerRecording;
	private boolean processed;
	private String currentStatus;
	
	private SelectContainerStickerReportDlg dlgContainerSticker;

	boolean weighingCertification;
	int weighingRules;
	boolean usePointOfSale;
	boolean hasOrderBasedSorting;
	boolean printConsignmentNote;
	boolean isBDE;
	boolean isDFD;
	
	private boolean fromCopyDeliveryNote = false;
	
	private boolean hasInternalCalc;
	private BusinessUnitComboBox cmbBusinessUnitInternal;
	private BusinessUnitComboBox cmbBusinessUnit;
	private boolean signedAction;
	private boolean signed;
	private boolean donotInitializeFirstScreen;
	private boolean generateNoteNumber;

	private String containerTypeUniqueLabelSS = "0";
	long idPackingNoteContainer = -1;
	
 	public JABSRedisplayField getTxtToDo()
	{
		return txtToDo;
	}

	public Color getSavToDoColor()
	{
		return savToDoColor;
	}

	private void setSignedAction(boolean wasSelected)
	{
		this.signedAction = wasSelected;
	}

	public boolean getSignedAction()
	{
		return signedAction;
	}

	public boolean isSigned()
	{
		return signed;
	}

	public void setFromClient(boolean fromClient)
	{
		this.fromClient = fromClient;
	}

	public boolean getFromClient()
	{
		return fromClient;
	}

	public boolean isFromClient()
	{
		return fromClient;
	}

	public void setDonotInitializeFirstScreen(boolean donotInitializeFirstScreen)
	{
		this.donotInitializeFirstScreen = donotInitializeFirstScreen;
	}

	public boolean isDonotInitializeFirstScreen()
	{
		return donotInitializeFirstScreen;
	}

	public BusinessUnit getProcessBu()
	{
		return (BusinessUnit)cmbBusinessUnit.getSelectedItem();
	}

	public BusinessUnit getInternalBu()
	{
		return (BusinessUnit)cmbBusinessUnitInternal.getSelectedItem();
	}

	public void setGenerateNoteNumber(boolean generateNoteNumber)
	{
		this.generateNoteNumber = generateNoteNumber;
	}

	public boolean isGenerateNoteNumber()
	{
		return generateNoteNumber;
	}

	public PackingNoteLine getCurrentPackingNoteLine()
	{
		return pnl;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setCurrentStatus(String currentStatus)
	{
		this.currentStatus = currentStatus;
	}

	public String getCurrentStatus()
	{
		return currentStatus;
	}

	private boolean isNegativeDeliveryVariationLinkedToPN(long id)
	{
		Boolean result = false;
		try
		{
			result = ProxyAppServer.getInstance().getDeliveryMgr().isNegativeDeliveryVariationLinkedToPN(id);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	   return result;
	}

	private class PrevScreenAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
			actionGoToPreviousScreen(false);
		}
	}

	private void enableWeights(boolean b)
	{
		// The container field follows the processed state, not b, so it can stay enabled while the
		// weights are locked.
		if(containerRecording && txtContainer != null)
			txtContainer.setEnabled(!processed);
		cmbWeighingCategory.setEnabled(b);
		cmbContainerType.setEnabled(b && !containerRecording);
		if(b)
			txtGross.setEnabled(canEnableWeightButton());
		else
			txtGross.setEnabled(b);
		txtTare.setEnabled(false);
		// Fields are only cleared when weights are disabled and no category is chosen;
		// container-recording values for type and tare are kept.
		if(!b && cmbWeighingCategory.getSelectedItem() == null)
		{
			if(!containerRecording)
				cmbContainerType.setSelectedItem(null);
			txtGross.setText(null);
			if(!containerRecording)
				txtTare.setText(null);
			txtNeto.setText(null);
		}
	}

	public void refreshScreen()
	{
		// A copied note keeps its screen untouched after printing.
		if (!fromCopyDeliveryNote)
		{
			if (!bulkForm)
				enableControlsAfterSave();
			else
			{
				getParentDataEntryForm().actionCancel();
				((JDataEntryDialog)getParentDataEntryForm()).getTablePanel().actionRefreshGrid();
			}
		}
	}
	
	private int getNoOfColiForContainerStickerReport(int defaultValue)
	{
		dlgContainerSticker = new SelectContainerStickerReportDlg(
				getParentFrame() != null ? getParentFrame() : MainFrame.getInstance(), defaultValue);
		dlgContainerSticker.setVisible(true);
		int no = dlgContainerSticker.getSelectedNoOfColi();
		return no;
	}
	
	private int getNoOfContainers(long packingNoteID)
	{
		int noOfContainers = 0;
		try
		{
			noOfContainers = ProxyAppServer.getInstance().getDeliveryMgr().getNumberOfContainersPerDeliveryNote(packingNoteID);
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		return noOfContainers;
	}
	
	private int getNumberOfColli(int noOfContainers)
	{
		// -1 means no sticker count was asked: bulk form, sticker printing off, or BDE.
		int coli = -1;
		if(!bulkForm && ABSSettings.getWorkstationSettings().isPrintContainerSticker() && !isBDE)
			coli = getNoOfColiForContainerStickerReport(noOfContainers);
		return coli;
	}

	public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2)
	{
	   printReport(pn, languageCode, filterOnLanguage, consNotes, print2, null);
	}

	public void printReport(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2, String dialogName)
	{
	   if(dialogName == null)
			dialogName = "DeliveryNote";
	   int noOfContainers = getNoOfContainers(pn.getID());
	   int nrOfBagLabelsColi;
	   int coli = -1;
	   // The "0" code means no unique-label container type is configured: ask for a colli count
	   // and print directly, with no bag-label containers created.
	   if(containerTypeUniqueLabelSS.equals("0"))
	   {
		   coli = getNumberOfColli(noOfContainers);
		   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
	   }
	   else if(isReprint)  //retipariere doc iese un msg, restul la fel (la uniquebag - sunt unice)
	   {
		   // Reprint path: the bag labels already exist, so their stored colli count is offered
		   // instead of creating new containers.
		   nrOfBagLabelsColi = 0;
		   try
		   {
			   nrOfBagLabelsColi = ProxyAppServer.getInstance().getDeliveryMgr().getNrOfBaglabelsColiForPackingNote(pn.getID());
		   }
		   catch(Exception e)
		   {
			   ExceptionHandler.handle(e);
		   }
		   if(isDFD && nrOfBagLabelsColi > 0 && !bulkForm && ABSSettings.getWorkstationSettings().isPrintContainerSticker())
		   {
			   int response = JOptionPane.showConfirmDialog(this, res.getString("msgReprintBagLabelIDs"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
			   // Yes reuses the stored bag-label count; No passes coli still at -1, so no new
			   // sticker count is asked for on this branch.
			   if (response == JOptionPane.YES_OPTION)
				   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, nrOfBagLabelsColi);
			   else
				   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
		   else
		   {
			   coli = getNumberOfColli(noOfContainers);
			   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
	   }
	   else
	   {	
		   // First print with a unique-label container type: the colli count is asked before
		   // checking the configuration, so the dialog shows even when printing is then refused.
		   coli = getNumberOfColli(noOfContainers);
		   boolean canGenerateUniqueBagLabelIdCodes = canGenerateUniqueBagLabelIdCodes();
		   // When the check fails, nothing is printed at all, not even the delivery note; the
		   // check has already shown the reason to the user.
		   if(canGenerateUniqueBagLabelIdCodes)
		   {
			   // Containers are only created for DFD with a positive colli count; the note still
			   // prints when creation fails, since the exception is only reported.
			   if(isDFD && coli > 0)
			   try
			   {
				   ProxyAppServer.getInstance().getDeliveryMgr().createPackingNoteContainersBasedOnBagLabelID(coli, pn.getID(), idPackingNoteContainer);
			   }
			   catch(Exception e)
			   {
       			ExceptionHandler.handle(e);
			   }
			   printDnAndColi(pn, languageCode, filterOnLanguage, consNotes, print2, dialogName, noOfContainers, coli);
		   }
	   }
	   // Refreshing after print is best effort; any failure here is swallowed so it cannot undo or
	   // hide a print that has already started.
	   try
	   {
		   refreshScreen();
	   }
	   catch(Exception e)
	   {}
	}

    public void printDnAndColi(PackingNote pn, String languageCode, boolean filterOnLanguage, ArrayList consNotes, boolean print2, String dialogName, int noOfContainers, int coli)
    {
		PrintDeliveryNoteThread thread =
			new PrintDeliveryNoteThread(pn, languageCode, filterOnLanguage, consNotes, reportName,
			bulkForm, usePointOfSale, hasOrderBasedSorting, isReprint, printConsignmentNote, getParentFrame(), coli, noOfContainers, print2, dialogName);
		// Printing runs on its own thread, so this returns before the report is produced and
		// refreshScreen may run first.
		thread.start();
    }

	/**
	 * Checks that the unique-label container type code resolves to an ID above zero and that at
	 * least one ID-code configuration is set to generate codes for it. Side effect:
	 * idPackingNoteContainer is reset to -1 first and keeps the found ID, which printReport passes
	 * on when creating containers.
	 */
	public boolean canGenerateUniqueBagLabelIdCodes()
	{
		idPackingNoteContainer = -1;
 		boolean result = false;
		boolean isSS = false; 
		boolean hasContainerBarCodeConfiguration = true;
    	try
    	{
			try
			{
				idPackingNoteContainer = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CONTAINERTYPE", "CODE", "CONTAINERTYPE_ID", containerTypeUniqueLabelSS);
			}
			catch (Exception exc)
			{
				// A failed lookup is treated like an unknown code, so the user gets the missing
				// container type message rather than an exception.
				idPackingNoteContainer = -1;
			}
			isSS = idPackingNoteContainer > 0;
			if (!isSS)
			{
				JOptionPane.showMessageDialog(this, res.getString("msgContainerTypeUniqueCodeSS"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				// Returns before the configuration query, so only one error dialog is shown.
				return false;
			}

			//check if there is a configuration id code for container
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("packageType", 1, Integer.valueOf(3), 9);
			sc.addCondition("generateIDCodes", 1, Boolean.valueOf(true), 9);
			ArrayList configurationsBarCode = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
			hasContainerBarCodeConfiguration = configurationsBarCode != null && configurationsBarCode.size() > 0;
			if(hasContainerBarCodeConfiguration)
				result = true;
			else
				JOptionPane.showMessageDialog(this, res.getString("msgNoIdCodeRangeBagLabel"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
			// Any unexpected failure in the configuration query lets printing proceed instead of
			// blocking it; the exception is still reported.
			result = true;
		}
		return result;
	}

	//recalculate invoice businessunit
	public void refreshInvoiceBU()
	{
        try
        {
            // Only recalculated in mode 1; in any other mode invBu keeps its previous value.
            if (getMode() != 1)
            	return;
            if (srfCustomer.getSelectedCustomer() != null)
            {
               	long dipID = -1;
                if (cmbDistributionPoint.getSelectedItem() != null)
                    dipID = ((DistributionPoint)cmbDistributionPoint.getSelectedItem()).getID();
                // Fallback order: the product's invoice unit for this customer and distribution
                // point (-1 when none is selected), then the one for the weighing category, then
                // the customer's default invoice unit.
                invBu = (BusinessUnit)ProxyAppServer.getInstance().getProductMgr().getInvoiceBusinessUnitForProduct(
                                        srfCustomer.getSelectedCustomer().getID(), dipID, (byte) 1, Boolean.TRUE);
                if (invBu == null)
	                invBu = ProxyAppServer.getInstance().getCustomerMgr().getInvoiceBusinessUnitForWeighingCategory(srfCustomer.getSelectedCustomer().getID());
                if (invBu == null && srfCustomer.getSelectedCustomer() != null)
                {
                	long customerInvoiceBu = srfCustomer.getSelectedCustomer().getDefaultInvoiceBU().getID();
                	invBu =	ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitCodeAndDesc(customerInvoiceBu);
                }
            }
        }
        catch (Exception e)
        {
        	ExceptionHandler.handle(e);
        }		
	}

	public void refresWeighingCategories(long customer_id)
	{
		try
		{
			Object prevObject = cmbWeighingCategory.getSelectedItem();
			
			// The weighing category list is only refreshed when a process business unit is
			// selected; without an invoice unit it falls back to the process unit, and the
			// internal unit is -1 unless internal calculation is on.
			if (cmbBusinessUnit != null && cmbBusinessUnit.getSelectedItem() != null)
				cmbWeighingCategory.refreshClean(customer_id, 
												((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID(), 
												invBu == null ? ((BusinessUnit) cmbBusinessUnit.getSelectedItem()).getID() : invBu.getID(),
												hasInternalCalc && getInternalBu() != null ? getInternalBu().getID() : -1,
												hasInternalCalc, false);
			
				// Restores the previous choice after the refresh; this also runs when no refresh
				// happened.
				cmbWeighingCategory.setSelectedItem(prevObject);
		}
		catch(Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Rebuilds the second screen as a bin layout: the original header is replaced by a new one
	 * built from the container and weight settings, and bulkForm is set, so later saves cancel and
	 * refresh the grid.
	 */
	public void changeSecondScreenForBinDeliveryNote()
	{
		ABSGridBagPanel header2 = new ABSGridBagPanel();
		ABSGridBagPanel center = new ABSGridBagPanel();
		boolean addContainerType = false;

		//container recording
		if(containerRecording && txtContainer != null)
		{
			try
			{
				txtContainer.openComPorts();
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
			}
			header2.addComponent(lblContainer, 1, 1);
			header2.addFilledComponent(txtContainer, 1, 2, 3, 1, GridBagConstraints.HORIZONTAL);
			header2.addComponent(lblContainerType, 2, 1);
			header2.addFilledComponent(cmbContainerType, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
			addContainerType = true;
			addComponent(lblContainer);
			addComponent(txtContainer);
			addComponent(lblContainerType);
			addComponent(cmbContainerType);
		}

		//record weight
		if(recordWeight)
		{
			// Stays false unless a scale opens; on failure the gross field stays editable for
			// manual input.
			weighingScaleAttached = false;
			try
			{
				ws = ABSSettings.getInstance().openWeighingScale();
				if(ws != null)
				{
					txtGross.setWeighingScale(ws);
					weighingScaleAttached = true;
					// Gross decimals follow the scale, e.g. a scale reporting 2 decimals shows
					// 12.35.
					noOfDecimals = ws.getSerialDevice().getWeightdecimals();
					txtGross.setFractionDigits(noOfDecimals);
				}
			}
			catch(Exception ce)
			{
				ExceptionHandler.handleWithDialog(ce, res.getString("msgCannot_open_Weighing"));
			}

			weighingCertification = false;
			try
       		{
				weighingCertification = ProxyAppServer.getInstance().getBooleanSettingValue("WEIGHINGCERTIFICATION");
       	    }
       	    catch(Exception ex)
       	    {
  				ExceptionHandler.handle(ex, res.getString("msgError_getting2"));
       	    }
			// Default rule 1 when the setting can't be read, which keeps manual edit off whenever
			// a scale is attached.
			weighingRules = 1;
			try
			{
				weighingRules = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHINGRULES");
		   	}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex, res.getString("msgError_getting2"));
			}
			//allow manual edit when no weighing scale is attached, or without certification under weighing rule 2
			txtGross.setEditable(!weighingScaleAttached || (!weighingCertification && weighingRules == 2));

			// Container type was already placed in row 2 for container recording; adding it twice
			// would put the combo in two places.
			if(!addContainerType)
			{
				header2.addComponent(lblContainerType, 2, 1);
				header2.addFilledComponent(cmbContainerType, 2, 2, 1, 1, GridBagConstraints.HORIZONTAL);
				addComponent(lblContainerType);
				addComponent(cmbContainerType);
			}
			header2.addComponent(lblWeightCategory, 3, 1);
			header2.addComponent(cmbWeighingCategory, 3, 2);
			header2.addComponent(lblCustomer, 2, 3);
			header2.addComponent(txtCustomer, 2, 4, 5, 1);
			header2.addComponent(lblGross, 3, 3);
			header2.addComponent(txtGross, 3, 4);
			header2.addComponent(lblTare, 3, 5);
			header2.addComponent(txtTare, 3, 6);
			header2.addComponent(lblNeto, 3, 7);
			header2.addComponent(txtNeto, 3, 8);
			header2.addComponent(lblWeightUnit, 3, 9);
			addComponent(lblWeightCategory);
			addComponent(cmbWeighingCategory);
			addComponent(txtGross);
		}
		else if(containerRecording)
		{
			header2.addComponent(lblTare, 2,  3);
			header2.addFilledComponent(txtTare, 2, 4, 1, 1, GridBagConstraints.HORIZONTAL);
			header2.addComponent(lblCustomer, 3,  1);
			header2.addFilledComponent(txtCustomer, 3, 2, 3, 1, GridBagConstraints.HORIZONTAL);
		}

		//no record weight and container recording
		if(!containerRecording && !recordWeight)
		{
			header2.addComponent(lblCustomer, 1, 1);
			header2.addComponent(txtCustomer, 1, 2, 3, 1);
		}

		center.addFilledComponent(deliveryNoteLinesTable, 1, 1, 7, 12, GridBagConstraints.BOTH);

		// The original header must be removed before the new panel is added, or both headers would
		// show in the screen's layout.
		secondScreen.remove(header);
		JPanel panel = new JPanel(new BorderLayout());

		panel.add(header2, BorderLayout.NORTH);
		panel.add(center, BorderLayout.CENTER);
		secondScreen.add(panel, BorderLayout.CENTER);
		bulkForm = true;
	}
}
