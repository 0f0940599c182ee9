/*
 * Runs an out-scan screen in two steps: the operator scans or types a container ID, then picks a
 * delivery note in a search field. The container scan listener checks the container and stores it
 * in the shared PackingNotesInBulkForMultiReadScanContainer singleton. The delivery note listener
 * reads that container back, adds the note and opens a multi-read scan dialog. jbInit reads module
 * flags and server settings first, because the search field filters and the opening dialog depend
 * on them. With a socket protocol other than 4, the serial ports are closed while the multi-read
 * dialog runs and are reopened afterwards. Errors appear in a red banner that is always updated
 * through showMessage on the event thread.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.forms.delivery.MultiReadScanForDeliveryNoteDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JOutscanMultiReadDeliveryNote extends JABSPresentationObject
{
	
	private ABSResourceBundle res = ABSResourceBundle.getBundle("Container_Res");
	
	private JPanel errorMessagePanel;
	private JPanel errorMessagePanelMain;
	private JPanel errorMessagePanelSouth;
	private JPanel centerPanel;
	private JPanel mainPanel;
	private JLabel errorMessageLabel;
	
	private JIDCodeLabel lblPrimaryID;
	private JIDCodeField txtPrimaryID;
	
	private JABSDeliveryNoteSearchField srfDeliveryNoteOrContainerSinglePackingNote;
	/**
	 * Loaded once in jbInit and handed to the ID field. It stays null when loading fails, and the
	 * scan listener then skips zero-padding.
	 */
	private ArrayList<?> allConfigurations;
	private boolean hasTradeModule;
	/**
	 * The three module flags are set in initSystemSettingsAndModules. Each one is false when its
	 * server call throws.
	 */
	private boolean hasInternalCalcAndOverallUniqueID;
	private boolean hasKNT;
	/**
	 * Keeps the int default 0 if reading the setting throws, and 0 is a value that shows the note
	 * dialog at startup.
	 */
	private int settingOutscanMultiReadDelNote;
	private boolean settingContainerRecordingActive;
	
	private Workstation workstation;
	
	/**
	 * Holds the dialog returned by the latest show call. It is reassigned each time a note is
	 * asked for.
	 */
	private MultiReadScanForDeliveryNoteDialog multiReadScanDialog;
	
	public JOutscanMultiReadDeliveryNote() 
	{
		super();
	}

	public JOutscanMultiReadDeliveryNote(DataEntryFormIC dataEntryFormIC) 
	{
		super(dataEntryFormIC);
	}

	/**
	 * Order matters here: the flags must be set before the search field is built, because its
	 * filters read them. allConfigurations must be loaded before the ID field receives it.
	 * workstation must be set before assambleMainPanel tests isAllowScanContainers.
	 */
	protected void jbInit() 
	{
		res = ABSResourceBundle.getBundle("Container_Res");
		setLayout(new BorderLayout());
		initSystemSettingsAndModules();
		
		workstation = ABSSettings.getWorkstationSettings();
		
		errorMessagePanel = new JPanel(new BorderLayout());
		errorMessagePanelMain = new ABSGridBagPanel();
		errorMessagePanelSouth = new JPanel();
		
		errorMessageLabel = new JLabel();
		errorMessageLabel.setFont(new Font("Arial", Font.BOLD, 20));
		errorMessageLabel.setForeground(Color.WHITE);
		
		mainPanel = new JPanel(new BorderLayout());
		centerPanel = new ABSGridBagPanel();
		
		allConfigurations = getUniqueIdConfigurations();
		
		initSrfDeliveryNoteOrContainerSinglePackingNote();
		lblPrimaryID = new JIDCodeLabel();
		lblPrimaryID.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		txtPrimaryID = new JIDCodeField(JIDCodeField.isTCPIPCommunication()) 
		{
		};
		// The field does not report errors itself. The scan listener writes invalid-code messages
		// into the red banner instead.
		txtPrimaryID.setShowErrorMsg(false);
		txtPrimaryID.setPerformOnFocusLost(true);
		txtPrimaryID.setUniqueIdConfigurations(allConfigurations);
		// With socket protocol 4 the field keeps its default editability and no ports are opened
		// here. Any other value makes it typeable and opens the ports below.
		if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) 
		{
			txtPrimaryID.setEditable(true);
		}
		
		txtPrimaryID.addScanListener(new PrimaryIDScanListener());
		
		// mainPanel is attached before assembly, so centerPanel, which is passed to the note
		// dialog, is already in this form's hierarchy when that dialog opens.
		add(mainPanel);
		assambleMainPanel();
		
		if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4) 
		{
			try 
			{
				// A failure is only logged. The field was already made editable above, so typed
				// input still works.
				openComports();
			} 
			catch (Exception e) 
			{
				ExceptionHandler.addToLog("Could not open com ports " + e.getMessage());
			}
		}
	}
	
	private void initSrfDeliveryNoteOrContainerSinglePackingNote()
	{
		srfDeliveryNoteOrContainerSinglePackingNote = new JABSDeliveryNoteSearchFieldOutscanMultiRead(this);
		srfDeliveryNoteOrContainerSinglePackingNote.setPreferredSize(new Dimension(400, 30)); 
		srfDeliveryNoteOrContainerSinglePackingNote.setFont(new Font(ABSSettings.getABSFontName(), Font.PLAIN, 20));				
		srfDeliveryNoteOrContainerSinglePackingNote.setFilterForPackingDepartment(true, true);
		srfDeliveryNoteOrContainerSinglePackingNote.setFilterForOriginSpecialOrder(true);	 
		srfDeliveryNoteOrContainerSinglePackingNote.setFilterForBusinessUnit(true);
		
		// The extra filters depend on the module flags, which is why initSystemSettingsAndModules
		// must run first.
		if(this.hasInternalCalcAndOverallUniqueID)
			srfDeliveryNoteOrContainerSinglePackingNote.setFilterForInternalProcessingBU(true);
		
		if(this.hasTradeModule)
			srfDeliveryNoteOrContainerSinglePackingNote.setFilterForOriginSalesOrder(true);
		
		SelectionCriteria sc = createSelectionCriteriaForDeliveryNoteField();
		srfDeliveryNoteOrContainerSinglePackingNote.setAdditionalSelectionCriteria(sc);
		srfDeliveryNoteOrContainerSinglePackingNote.addActionListener(new DeliveryNoteOrContainerSinglePackingNoteActionListener());
	}
	
	/**
	 * Builds ten conditions on "origin", one each for the values 6, 7, 2, 4 and 8 through 13.
	 * Every condition passes the same codes 2 and 9. How the conditions combine is decided by
	 * SelectionCriteria.
	 */
	private SelectionCriteria createSelectionCriteriaForDeliveryNoteField()
	{
		SelectionCriteria sc = new SelectionCriteria();
		
		sc.addCondition("origin", 2, Integer.valueOf(6), 9);
		sc.addCondition("origin", 2, Integer.valueOf(7), 9);
		
		sc.addCondition("origin", 2, Integer.valueOf(2), 9);
		sc.addCondition("origin", 2, Integer.valueOf(4), 9);
		sc.addCondition("origin", 2, Integer.valueOf(8), 9);
		sc.addCondition("origin", 2, Integer.valueOf(9), 9);
		sc.addCondition("origin", 2, Integer.valueOf(10), 9);
		sc.addCondition("origin", 2, Integer.valueOf(11), 9);
		sc.addCondition("origin", 2, Integer.valueOf(12), 9);
		sc.addCondition("origin", 2, Integer.valueOf(13), 9);
		
		return sc;
	}
	
	private void assambleMainPanel()
	{
		mainPanel.add(centerPanel, BorderLayout.CENTER);
		mainPanel.add(errorMessagePanel, BorderLayout.SOUTH);
		
		errorMessagePanel.add(errorMessagePanelMain);
		errorMessagePanel.add(errorMessagePanelSouth, BorderLayout.SOUTH);
		
		centerPanel.add(lblPrimaryID);
		centerPanel.add(txtPrimaryID);
		
		errorMessagePanelMain.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
		errorMessagePanelSouth.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		
		errorMessagePanelMain.add(errorMessageLabel);
		
		// Worked case: with KNT, setting 1, container recording active and the workstation
		// allowing containers, this test is false and the next one is true. With KNT and a setting
		// of 2, both tests are false and no dialog opens here.
		if(settingOutscanMultiReadDelNote == 0 || !hasKNT || (hasKNT && (settingOutscanMultiReadDelNote == 1 && (!settingContainerRecordingActive || !workstation.isAllowScanContainers())))) // Display dialog to enter the delivery note or container packing number
		{	
			showMessage(new Runnable()
			{
				@Override
				public void run() 
				{
					multiReadScanDialog = MultiReadScanForDeliveryNoteDialog.show(centerPanel, srfDeliveryNoteOrContainerSinglePackingNote);
				}
			});
		}
		
		if(hasKNT && settingOutscanMultiReadDelNote == 1 && (settingContainerRecordingActive && workstation.isAllowScanContainers())) // Display dialog to enter the delivery note
		{	
			showMessage(new Runnable()
			{
				@Override
				public void run() 
				{
					multiReadScanDialog = MultiReadScanForDeliveryNoteDialog.show(centerPanel, srfDeliveryNoteOrContainerSinglePackingNote);
				}
			});
		}
	}
	
	/**
	 * Each module flag is cleared first and cleared again on failure. Failures reading the two
	 * settings go to ExceptionHandler.handle and leave the previous field values.
	 */
	private void initSystemSettingsAndModules()
	{		
		hasInternalCalcAndOverallUniqueID = false;
		try
		{
			// True only when the plant of the current business unit has INTERNALCALC and the
			// database setting for overall unique garment IDs is on.
			hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC")
													&& ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
		}
		catch(Exception e)
		{
			hasInternalCalcAndOverallUniqueID = false;
		}
		
		hasTradeModule = false;
		try
		{
			hasTradeModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
		}
		catch(Exception ex)
		{
			hasTradeModule = false;
		}
		
		hasKNT = false;
		try
		{
			hasKNT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
		}
		catch(Exception ex)
		{
			hasKNT = false;
		}
		
		try 
		{
			settingOutscanMultiReadDelNote = ProxyAppServer.getInstance().getIntegerSettingValue("OUTSCANMULTIREADDELNOTE");
		}
		catch (Exception e) 
		{
			ExceptionHandler.handle(e);
		}
		
		try 
		{
			settingContainerRecordingActive = ProxyAppServer.getInstance().getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
		}
		catch (Exception e) 
		{
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Asks for configurations with packageType code 3 and a businessUnit condition of code 13 with
	 * a null value. On failure it shows a dialog and returns null.
	 */
	private ArrayList<?> getUniqueIdConfigurations() 
	{
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, Integer.valueOf(3), 9);
		sc.addCondition("businessUnit", 13, null, 9);
		try 
		{
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		} 
		catch (Exception e) 
		{
			ExceptionHandler.handleWithDialog(e, this.res.getString("msgFailed_to_retrieve"));
		}
		return null;
	}
	
	/**
	 * After the ports open, the field is enabled, focused and its text selected, so the next typed
	 * entry replaces the old code.
	 */
	public void openComports() throws Exception {
		txtPrimaryID.openComPorts();
		txtPrimaryID.setEditable(true);
		txtPrimaryID.setEnabled(true);
		txtPrimaryID.grabFocus();
		txtPrimaryID.selectAll();
	}

	/**
	 * Counterpart of openComports. The note listener calls it before opening the multi-read
	 * dialog.
	 */
	public void closeComports()
	{
		txtPrimaryID.closeComPorts();
		txtPrimaryID.setEditable(false);
		txtPrimaryID.setEnabled(false);
	}
	
	public JPanel getCOMDevicesPanel() 
	{
		return txtPrimaryID.getCOMDevicesPanel();
	}
	
	/**
	 * Runs the task directly on the event thread. From any other thread, invokeAndWait blocks the
	 * caller until the task finishes, and an interruption or a failure inside the task is only
	 * logged.
	 */
	private void showMessage(final Runnable doRun) 
	{
		if (SwingUtilities.isEventDispatchThread()) 
		{
			doRun.run();
		} 
		else 
		{
			try 
			{
				SwingUtilities.invokeAndWait(doRun);
			} 
			catch (Exception ex) 
			{
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
	    	}
		}
	}
	
	/**
	 * With error false, the banner background is set to null and the label text is cleared. Only
	 * the error branch calls revalidate.
	 */
	private void showErrorMessageSinglePackingNote(boolean error, String message)
	{
		showMessage(() ->
		{
			if(error)
			{
				errorMessagePanelMain.setBackground(ABSStyleProperties.NEW_RED_COLOR);
				errorMessagePanelMain.revalidate();
				errorMessageLabel.setText(message);
			}
			else
			{
				errorMessagePanelMain.setBackground(null);
				errorMessageLabel.setText(null);
			}
		});
	}
	
	@Override
	public void actionDestroy() 
	{
		super.actionDestroy();
	}

	/**
	 * The ID of a container was scanned: a container this business unit may use is taken for the
	 * out-scan, and the delivery note is asked next.
	 */
	private class PrimaryIDScanListener implements obvatia.scan.IScanListener
	{
		public void scanPerformed(obvatia.scan.ScanEvent se)
		{
			String idCode = se.getIDCode();
			boolean validID = se.isScanOk();
			if (!validID && idCode != null && allConfigurations != null)
			{
				// a typed code is padded with leading zeros to the first configuration longer than it
				for (Object o : allConfigurations)
				{
					obvatia.bl.applicationaccess.UniqueIdConfiguration uic = (obvatia.bl.applicationaccess.UniqueIdConfiguration) o;
					// Example: with configuration lengths 8 then 12, "12345" becomes "00012345"
					// and counts as valid. A 12-character code matches neither configuration and
					// stays invalid.
					if (idCode.length() < uic.getLength())
					{
						idCode = obvatia.util.ABSUtil.LeftPad(idCode, uic.getLength(), '0');
						txtPrimaryID.setText(idCode);
						validID = true;
						break;
					}
				}
			}
			if (!validID)
			{
				showErrorMessageSinglePackingNote(true, res.getString("msgInvalidID"));
				return;
			}
			try
			{
				// A null result means the server knows no such container. An owner ID of -1 or
				// below skips the business unit check that follows.
				obvatia.bl.scan.ContainerScanInfo containerScanInfo = ProxyAppServer.getInstance().getScanMgr().getContainerInfoForScan(idCode);
				if (containerScanInfo == null)
				{
					showErrorMessageSinglePackingNote(true, res.getString("msgSuchContainerDoesNotExist"));
					return;
				}
				// a container owned by another business unit only when it may be used by others
				if (containerScanInfo.getOwnerBU_ID() > -1 && containerScanInfo.getOwnerBU_ID() != ABSSettings.getCurrentBusinessUnit().getID()
						&& !containerScanInfo.isUsedByOtherBU())
				{
					showErrorMessageSinglePackingNote(true, res.getString("msgContainerCannotBeUsedByThisBU"));
					return;
				}
				// The note listener reads the container back from the shared singleton, so it must
				// be stored before a note is chosen. Focus then moves to the note search field.
				PackingNotesInBulkForMultiReadScanContainer.getInstance().setContainerScanInfo(containerScanInfo);
				showErrorMessageSinglePackingNote(false, null);
				srfDeliveryNoteOrContainerSinglePackingNote.requestFocus();
			}
			catch (obvatia.bl.scan.ScanException e)
			{
				// A ScanException message goes to the banner. Any other exception goes to the
				// general handler and leaves the banner unchanged.
				showErrorMessageSinglePackingNote(true, e.getMessage());
			}
			catch (Exception e)
			{
				ExceptionHandler.handle(e);
			}
		}
	}

	/**
	 * A delivery note was entered: when it still exists and its delivery date lies in the history
	 * window of the workstation, the multi-read scanner out-scans the tags read on it (screen 15).
	 */
	private class DeliveryNoteOrContainerSinglePackingNoteActionListener implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent e)
		{
			obvatia.bl.delivery.PackingNote pn = srfDeliveryNoteOrContainerSinglePackingNote.getSelectedNote();
			if (pn == null)
			{
				return;
			}
			try
			{
				// The note is reloaded by ID to get its current server state. A null result means
				// it no longer exists.
				pn = (obvatia.bl.delivery.PackingNote) ProxyAppServer.getInstance().getHelperMgr().genericLoad(pn.getID(), obvatia.bl.delivery.PackingNote.class);
				if (pn == null)
				{
					showErrorMessageSinglePackingNote(true, res.getString("msgPackingNote") + " " + srfDeliveryNoteOrContainerSinglePackingNote.getText() + " " + res.getString("msgPackingNoteDoesNotExist"));
					return;
				}
				// history setting 1: no delivery date before today; 2: not before a week ago
				java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
				// Example for setting 2 with today as day 10: a delivery on day 2 falls before day
				// 3 and is rejected, while day 3 passes. Any setting value other than 1 or 2 skips
				// the check.
				if ((workstation.getDelNoteHistoryConsult() == 1 && obvatia.util.ABSUtil.compareSQLDates(pn.getDeliveryDate(), today) < 0)
						|| (workstation.getDelNoteHistoryConsult() == 2 && obvatia.util.ABSUtil.compareSQLDates(pn.getDeliveryDate(), obvatia.util.ABSUtil.getDatePlusDays(today, -7)) < 0))
				{
					showErrorMessageSinglePackingNote(true, res.getString("msgDeliveryDateInPast"));
					return;
				}
				// The singleton is cleared, then the earlier container is put back. This leaves
				// exactly that container and this one note for the dialog.
				obvatia.bl.scan.ContainerScanInfo containerScanInfo = PackingNotesInBulkForMultiReadScanContainer.getInstance().getContainerScanInfo();
				PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
				PackingNotesInBulkForMultiReadScanContainer.getInstance().setContainerScanInfo(containerScanInfo);
				PackingNotesInBulkForMultiReadScanContainer.getInstance().addPackingNote(pn);
				showErrorMessageSinglePackingNote(false, null);
			}
			catch (Exception ex)
			{
				// Any failure while loading or checking the note is reported and returns before
				// the ports are closed.
				showErrorMessageSinglePackingNote(true, ex.getMessage());
				return;
			}
			if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4)
			{
				// The ports stay closed while the multi-read dialog runs and are reopened in the
				// finally block.
				closeComports();
			}
			try
			{
				// getAncestorOfClass returns null when this form has no Frame ancestor, and that
				// null is passed on to the dialog.
				java.awt.Frame frame = (java.awt.Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, JOutscanMultiReadDeliveryNote.this);
				obvatia.bl.applicationaccess.CountInfo countInfo = new obvatia.bl.applicationaccess.CountInfo();
				if (workstation != null)
				{
					countInfo.setWorkstationID(workstation.getID());
				}
				// The same value 15 is stored as the dialog type and also passed to the
				// MultiReadScanDialog constructor.
				countInfo.setDialogType(15);
				countInfo.setCountDate(new java.sql.Date(System.currentTimeMillis()));
				MultiReadScanDialog dialog = new MultiReadScanDialog(frame, JOutscanMultiReadDeliveryNote.this, countInfo, 15);
				dialog.showDialog(frame);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
			finally
			{
				// the note is done with: the next one is asked
				PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
				// Both inputs are emptied so the next cycle starts again from a container scan.
				srfDeliveryNoteOrContainerSinglePackingNote.setText("");
				txtPrimaryID.setText("");
				if (ABSSettings.getWorkstationSettings().getSocketProtocol() != 4)
				{
					try
					{
						openComports();
					}
					catch (Exception ex)
					{
						ExceptionHandler.addToLog("Could not open com ports " + ex.getMessage());
					}
				}
				// asked once this listener has returned
				SwingUtilities.invokeLater(() -> multiReadScanDialog = MultiReadScanForDeliveryNoteDialog.show(centerPanel, srfDeliveryNoteOrContainerSinglePackingNote));
			}
		}
	}
}
