/*
 * Extends the JIDCodeField scan field so it also takes tags from a UHF RFID reader through a
 * second, inner JIDCodeField. The inner field exists only when the plant has the UHFREADER module
 * and reader configuration 0 exists. Opening and closing the COM ports also opens and closes the
 * RFID port. RFID reads pass through MyScanRFIDListener, which drops a repeat of the previous
 * code, writes the code into this field on the Swing event thread and then calls actionPerformed.
 * Before scan listeners fire, fireScanListeners can mark a chip code as failed when it belongs to
 * another business unit. Configuration setters forward to the inner field when it exists.
 */
package obvatia.scan;

import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Scan field that additionally reads tags from a UHF RFID reader, when one
 * is configured for the workstation.
 */
public class JIDCodeFieldSingleRead extends JIDCodeField {
	/**
	 * Null when no RFID connection is available, and every method that uses it checks for this.
	 */
	private JIDCodeField idCodeFieldRFID;
	/**
	 * Always taken from reader configuration index 0.
	 */
	private WorkstationUHFReader readerUHF;
	private MyScanRFIDListener myRfidScanListener;
	/**
	 * Makes openRFIDPort and closeRFIDPort act only once per open and close cycle.
	 */
	private boolean rfidOpen;
	private Semaphore previousTagAccessSemaphore = new Semaphore(1);
	/**
	 * Last RFID code accepted. It is cleared in closeComPorts so the same tag is accepted again
	 * after the ports reopen.
	 */
	private String localIDCodeString;
	private boolean checkChipCodeUnicity;
	private boolean hasRfidConnection = false;
	private static final String SPACE = " ";

	public JIDCodeFieldSingleRead(boolean communicationTCPIP) {
		this(communicationTCPIP, new String[] { "BAR", "CHP",
												"MAT", "SRT", "PRN" });
	}
	
	public JIDCodeFieldSingleRead(boolean communicationTCPIP, boolean assigneChipScan) {
		this(communicationTCPIP, new String[] { "BAR", "CHP",
												"MAT", "SRT", "PRN" }, assigneChipScan);
	}

	public JIDCodeFieldSingleRead(boolean communicationTCPIP, String[] serialDeviceTypes) {
		this(communicationTCPIP, serialDeviceTypes, false);
	}
	
	/**
	 * Constructor for <code>JIDCodeFieldSingleRead</code>
	 * 
	 * @param communicationTCPIP
	 * @param serialDeviceTypes
	 * @param assignChipScan - if true chipcode will be present in barcode field
	 */
	public JIDCodeFieldSingleRead(boolean communicationTCPIP, String[] serialDeviceTypes, boolean assignChipScan) {
		// by default Multiscanner option set to false to avoid reading scans
		// from scanner
		super(communicationTCPIP, serialDeviceTypes, false, assignChipScan);
		// Read before hasUHFReader, which checks the same configuration again together with the
		// module.
		readerUHF = ABSSettings.getUhfReaderConfiguration(0);
		hasRfidConnection = hasUHFReader();
		rfidOpen = false;
		if(hasRfidConnection){
			// The inner field starts reading as soon as it is opened, because its
			// autoStartReadingAfterOpen returns true.
			idCodeFieldRFID = new JIDCodeField(false, true) {
				@Override
				protected boolean autoStartReadingAfterOpen() {
					return true;
				}
			};
			myRfidScanListener = new MyScanRFIDListener();
			idCodeFieldRFID.addScanRFIDListener(myRfidScanListener);
		}
	}
	
	/**
	 * Needs both the UHFREADER module and a configuration. Any exception is handled and counts as
	 * no reader.
	 */
	private boolean hasUHFReader() {
		try {
			boolean hasUHFREADER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
																		  "UHFREADER");
			return hasUHFREADER && ABSSettings.getUhfReaderConfiguration(0) != null;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	@Override
	public void closeComPorts() {
		super.closeComPorts();
		localIDCodeString = null;
		closeRFIDPort();
	}

	public boolean hasUHFDefined() {
		return hasRfidConnection;
	}

	/**
	 * Closes the RFID port.
	 */
	private void closeRFIDPort() {
		if (idCodeFieldRFID != null && rfidOpen) {
			idCodeFieldRFID.closeRFID();
			rfidOpen = false;
		}
	}

	private void openRFIDPort() throws Exception {
		// rfidOpen becomes true only after openRFID returns, so a failed open can be retried.
		if (idCodeFieldRFID != null && !rfidOpen) {
			idCodeFieldRFID.openRFID(readerUHF);
			rfidOpen = true;
		}
	}

	@Override
	public void openComPorts() throws Exception {
		// we don't want Multiscanner Option to be turned on
		if(ABSSettings.getWorkstationSettings().getSocketProtocol() != 4){
			openComPorts(false);
		}
	}

	@Override
	public void openComPorts(boolean multiscanner) throws Exception {
		// The base ports open first, so if they throw, the RFID port is not opened.
		super.openComPorts(multiscanner);
		openRFIDPort();
	}

	@Override
	public void setUniqueIdConfigurations(ArrayList uniqueIDConfigurations) {
		super.setUniqueIdConfigurations(uniqueIDConfigurations);
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.setUniqueIdConfigurations(uniqueIDConfigurations);
		}
	}

	/**
	 * Returns COM connections panel, including the RFID panel if present.
	 * 
	 * @return com panel.
	 */
	@Override
	public JPanel getCOMDevicesPanel() {
		JPanel panel = super.getCOMDevicesPanel();
		// The base panel can be null. A new panel then holds the RFID panel, and when there is no
		// RFID field an empty panel is returned.
		if (panel == null) {
			panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		}
		if (idCodeFieldRFID != null) {
			panel.add(idCodeFieldRFID.getCOMDevicesPanel());
		}
		return panel;
	}

	@Override
	public void resetRFIDBarcodeScanned() {
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.resetRFIDBarcodeScanned();
		}
	}

	public void setShouldValidateContainerRFID(boolean shouldValidateContainer) {
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.setShouldValidateContainer(shouldValidateContainer);
		}
	}

	public boolean isShouldValidateContainerRFID() {
		if (idCodeFieldRFID != null) {
			return idCodeFieldRFID.isShouldValidateContainer();
		}
		return false;
	}

	public boolean isShouldValidateOnlyContainersRFID() {
		if (idCodeFieldRFID != null) {
			return idCodeFieldRFID.isShouldValidateOnlyContainers();
		}
		return false;
	}

	public void setShouldValidateOnlyContainersRFID(boolean shouldValidateOnlyContainers) {
		if (idCodeFieldRFID != null) {
			idCodeFieldRFID.setShouldValidateOnlyContainers(shouldValidateOnlyContainers);
		}
	}

	/**
	 * Sets the text to the RFID which has been scanned.
	 * 
	 */

	private void actionScanPerformed(final ScanEvent event) {
		// From a reader thread, invokeAndWait blocks until the text is set. On interruption or
		// failure the error is only logged and actionPerformed is skipped.
		if (!SwingUtilities.isEventDispatchThread()) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					setText(event.getIDCode());
				}
			};
			try {
				SwingUtilities.invokeAndWait(task);
			} catch (InterruptedException iex) {
				ExceptionHandler.handleWithLogOnly(iex, "Interrupted");
				return;
			} catch (InvocationTargetException itx) {
				ExceptionHandler.handleWithLogOnly(itx, "");
				return;
			}
		} else {
			setText(event.getIDCode());
		}
		// Runs on the calling thread after the text is in place.
		actionPerformed(null);
	}


	@Override
	public synchronized void removeScanListener(IScanListener l) {
		super.removeScanListener(l);
	}

	@Override
	public synchronized void addActionListener(ActionListener l) {
		super.addActionListener(l);
	}

	public void setCheckChipCodeUnicity(boolean checkChipCodeUnicity) {
	  this.checkChipCodeUnicity = checkChipCodeUnicity;
	}

	public boolean isCheckChipCodeUnicity() {
	  return checkChipCodeUnicity;
	}

	@Override
	protected void fireScanListeners(ScanEvent se) {
      try{
        // Checks only when the flag is set and the code is a chip code. A failed server lookup is
        // only logged and leaves the scan accepted.
        if(isCheckChipCodeUnicity() && isChipCode(se.getIDCode())){
          //check if the chipcode belongs to another business unit
          String businessUnitCodeAndDescription = null;
          try{
            businessUnitCodeAndDescription = ProxyAppServer.getInstance().getScanMgr().getBusinessUnitInformationForUniqueItem(se.getIDCode());
          }catch (Exception e) {
            ExceptionHandler.addToLog("An exception has occurred: "+e.getMessage());
          }
          if(businessUnitCodeAndDescription != null){
            // Marks the scan as failed with a message that names the owning business unit.
            se.setScanOk(Boolean.FALSE);
            se.setErrorMessage(res.getString("ID_Code")+ SPACE+se.getIDCode()+SPACE+res.getString("msgBelongsToBusinessUnit")+SPACE+businessUnitCodeAndDescription);
          }
        }
      }catch (Exception e) {
        ExceptionHandler.handle(e);
      }
      // Listeners are always fired, whether the scan was marked failed or the check threw.
      super.fireScanListeners(se);
    }

	/***** local inner classes *************************************************/
	private class MyScanRFIDListener implements IScanRFIDListener {
		@Override
		public void scanRFIDPerformed(final ScanEvent event) {
				// ignore repeated reads of the same tag
				if ((localIDCodeString != null) && (!localIDCodeString.equalsIgnoreCase(""))
						&& localIDCodeString.equalsIgnoreCase(event.getIDCode())) {
					return;
				}
				// Stored before processing, so a repeat arriving during processing is dropped.
				localIDCodeString = event.getIDCode();
				actionScanPerformed(event);
		}
	}

}
