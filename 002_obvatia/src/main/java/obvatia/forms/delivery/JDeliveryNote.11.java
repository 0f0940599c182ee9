package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSMoveOneButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class JDeliveryNote extends JABSPresentationObject
                           implements   ActionListener, IScanListener,
                                        ABSProcessListener
{

	transient ABSResourceBundle res;

	private CardLayout cardLayout;
        private JPanel cardPanel;
        private JABSRedisplayField txtStatus;
        protected JABSStringTextField txtRemark;
	private JABSExternalField efRemark;
        protected JABSStringTextField txtPNRemark;
	private JABSExternalField efPNRemark;

	public JABSMoveOneButton btnNextScreen;
	public JABSRemoveOneButton btnPrevScreen;
	public JABSPrintInvoiceButton btnPrint;

	public JABSButton btnAddOutScans;
	public JABSButton btnOutScanPool;
	public JABSButton btnPrintAddressStickers;
	private JABSButton btnPrintContainerStickers;
	private JABSButton btnCopyDeliveryNote;
	private JABSButton btnUndoOutScan;
	private JABSButton btnLinkedNotes;

	public JIDCodeField IDCodeField;

	private JPanel scanPanel;
	private JPanel scanPanel2;
	private JPanel headerPanel;
	protected JTextPane txtMessageArea;
	private ABSRBBtnGroup rbScan;

	private boolean useUniqueBundles;
	private boolean useORPacks;
        protected DeliveryNoteLinesTable deliveryNoteLinesTable;

	private boolean statusLoaded = false;
	private Status status = null;

	private boolean firstScreenVisible = true;
	boolean outscanPool;

	private String outScanText ;
	private String stopScanText ;
	private String outScanTextToolTip ;
	private String stopScanTextToolTip ;

	private JConfirmFlagPane confirmFlagPane;
	private Color savIDColor;
	private JMessageFlagPane  messageFlagPane;

	private PackingNoteLine pnl = null;
	private static boolean newLine = false;

	private ABSGridBagPanel header;

	boolean bulkForm = false;
	protected JIDCodeField txtContainer;

	boolean containerRecording;
	boolean printAddressSticker;
	JABSButton btnInvoices;
	private boolean showMessageFlagPane;

	protected JABSStringTextField txtRemark2;
	private JABSExternalField efRemark2;
	protected JABSStringTextField txtPNRemark2;
	private JABSExternalField efPNRemark2;
	private JABSButton btnDeliveryNoteBox;
	private int lastRBScan;

	public void actionGoToPreviousScreen(boolean actionCompleted){

		// If scan mode is still on, it is switched off first so the serial ports are released
		// before the first screen returns.
		if(scanPanel.isVisible()){
			actionOutScanPool();
		}


		cardLayout.show(cardPanel, "1");
		firstScreenVisible = true;

		btnNextScreen.setVisible(true);
		btnPrevScreen.setVisible(false);

		btnAddOutScans.setVisible(false);
		btnOutScanPool.setVisible(false);
		btnUndoOutScan.setVisible(false);
               
                if(btnPrintContainerStickers!=null) {
                    btnPrintContainerStickers.setVisible(false);
                }
                if (btnLinkedNotes != null) {
                    btnLinkedNotes.setVisible(false);
                }
		btnPrint.setVisible(false);
		if(printAddressSticker)btnPrintAddressStickers.setVisible(false);

		btnInvoices.setVisible(false);

		// Remarks typed on the second screen are copied back to their first-screen fields; a null
		// text leaves the first-screen value as it is.
		if (efRemark2 != null && efRemark2.getText() != null) {
        	efRemark.setText(efRemark2.getText());
        }
		if (txtRemark2 != null && txtRemark2.getText() != null) {
        	txtRemark.setText(txtRemark2.getText());
        }
		if (efPNRemark2 != null && efPNRemark2.getText() != null) {
        	efPNRemark.setText(efPNRemark2.getText());
        }
		if (txtPNRemark2 != null && txtPNRemark2.getText() != null) {
        	txtPNRemark.setText(txtPNRemark2.getText());
        }

		if(btnCopyDeliveryNote!=null){
			btnCopyDeliveryNote.setVisible(false);
		}

        // After a completed action the form returns to mode 3 with access level 1.
        if (actionCompleted) {
			setMode(3);
			setAccessLevel(1);
		}

        if(btnDeliveryNoteBox != null){
        	btnDeliveryNoteBox.setVisible(false);
        }

		btnNextScreen.grabFocus();

		repaintCancelButton();

		packDialog();
	}



	/**
	 * Toggles scan mode. Entering it locks the lines table and other controls, shows the scan
	 * panels and moves the serial ports from the container field to the ID code field; leaving it
	 * reverses each step in the opposite order, so only one field holds the ports at a time.
	 */
	public void actionOutScanPool(){


		if (!outscanPool) {
			btnOutScanPool.setText("F4 " + stopScanText);
			btnOutScanPool.setToolTipText(stopScanTextToolTip);
			outscanPool = true;
			enableControls(false);
			if ( useUniqueBundles || useORPacks) {
				scanPanel2.setVisible(true);
				 // -1 means no scan type was chosen yet in this session; unique bundles take
				 // precedence over OR packs as the default.
				 if(lastRBScan==-1){
					if(useUniqueBundles){
						rbScan.setSelectedValue(1);
						actionSelectRBScan(1, false);
					}else{
						rbScan.setSelectedValue(3);
						actionSelectRBScan(3, false);
					}
				}else{
					rbScan.setSelectedValue(lastRBScan);
				}
			}
			scanPanel.setVisible(true);
			this.validate();

			if (containerRecording && bulkForm) {
				if (txtContainer != null) {
					txtContainer.closeComPorts();
				}
			}

			try{

				IDCodeField.setEditable(true);
				headerPanel.setBackground(savIDColor);
				txtMessageArea.setBackground(savIDColor);
				IDCodeField.setText("");

				// A port failure is reported but scan mode stays on, so the user can still type
				// codes by hand.
				IDCodeField.openComPorts();


			}catch (Exception ex) {
				ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
			}
			IDCodeField.grabFocus();
			// Enter is kept from closing option panes while scanning, so a scanner's trailing
			// Enter does not confirm a dialog by accident; it is switched back on when scan mode
			// ends.
			ABSSettings.enableEnterOnOptionPane(false);
			packDialog();
		}
		else {
			btnOutScanPool.setText("F4 " + outScanText);
			btnOutScanPool.setToolTipText(outScanTextToolTip);
			outscanPool = false;
			enableControls(true);
			if (confirmFlagPane != null) confirmFlagPane.dispose();
			if (messageFlagPane != null) {
                                messageFlagPane.dispose();
                                showMessageFlagPane = false;
                        }
			if ( useUniqueBundles || useORPacks) {
				scanPanel2.setVisible(false);
			}
			scanPanel.setVisible(false);

			header.updateUI();
			this.validate();

			IDCodeField.closeComPorts();

			if (containerRecording  && bulkForm) {
				 if (txtContainer != null) {
					try {
						txtContainer.openComPorts();
					}catch (Exception ex) {
						ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports"));
					}
				}
			}
			ABSSettings.enableEnterOnOptionPane(true);

			// Leaving scan mode re-evaluates whether the last out-scan can be undone, since scans
			// may have changed the note.
			PackingNote po = (PackingNote)getCurrentObject();
			enableBtnUndoOutScan(po);
		}
	}

	/**
	 * Out-scanning is blocked while the box dialog is open and is afterwards allowed again only
	 * for notes that are not customer packing notes.
	 */
	public void actionBoxDeliveryNotes(){
		btnOutScanPool.setEnabled(false);

		DeliveryNoteBoxDialog boxDialog = new DeliveryNoteBoxDialog(getParentFrame(), (PackingNote)getCurrentObject(), this);
		boxDialog.setVisible(true);
		btnOutScanPool.setEnabled(!isCustomerPackingNote());

	}

	public void packDialog() {
		if (getParentDataEntryForm() instanceof JDataEntryDialog) {
			JDataEntryDialog parentDataEntryForm = (JDataEntryDialog) getParentDataEntryForm();

		}
	}

        public void enableControls(boolean enable){

			// Disabling always makes the table read-only; enabling makes it editable only when
			// this form or its parent has access level 0, otherwise the table keeps its current
			// level.
			if(!enable){
                                deliveryNoteLinesTable.setAccessLevel(1);
			}else if(getParentDataEntryForm()!=null &&
                getParentDataEntryForm().getAccessLevel() == 0
                || getAccessLevel() == 0){
                                deliveryNoteLinesTable.setAccessLevel(0);
			}

               btnPrevScreen.setEnabled(enable);

            PackingNote pn = (PackingNote)getCurrentObject();

			// Customer and linked notes can only be printed in certain statuses: a customer note
			// at "10" or "20", or at "40" once its linked notes are processed, and a linked note
			// at "30". Cleanroom notes can always be printed.
			boolean isPrintEnabledForCustomerPackingNote = pn!=null && pn.getStatus()!=null &&
							((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn.isCustomerPNWithProcessedLinkedNotes()) ||
							(isCustomerPackingNote() && (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20"))) ||
                                                        (pn.isLinkedNote() && pn.getStatus().getCode().equals("30")));

			if(pn!=null && (isCustomerPackingNote() || pn.isLinkedNote() || isCleanroomPN(pn))){
				if(!isPrintEnabledForCustomerPackingNote && !isCleanroomPN(pn)){
					btnPrint.setEnabled(false);
				}else{
					btnPrint.setEnabled(true);
				}
			} else {
				btnPrint.setEnabled(enable);
			}

			// Status "60" blocks printing whatever the rules above allowed.
			if(pn!=null && pn.getStatus()!=null &&
						("60".equals(pn.getStatus().getCode()))){
						btnPrint.setEnabled(false);
			}

			btnAddOutScans.setEnabled(enable);
			// Adding out-scans also needs delivery scans to be available and is never offered for
			// customer or cleanroom notes.
			if(enable)btnAddOutScans.setEnabled(!isCustomerPackingNote() && !isCleanroomPN(pn) && areDeliveryScansAvailable());

                }

        private boolean isCleanroomPN(PackingNote pn) {
    		return pn.isCleanroomBatch();
        }

		public boolean updatePackingNoteLineBeforeProcessing() throws Exception {
		// A scan cannot be booked without a current line, so this fails early with a message.
		if(pnl==null) throw new Exception(res.getString("msgPacking_Note_line"));
		pnl.setPackingNote((PackingNote)getCurrentObject());
		boolean statusChanged = false;

		// Only a note still at status "10" moves to "20" on its first scan; the "20" status is
		// fetched from the server once and reused for the life of this form.
		if (pnl.getPackingNote().getStatus().getCode().equals("10")) {
			if (!statusLoaded) {
				status = (Status) ProxyAppServer.getInstance().getDeliveryMgr().getStatus("PN", "20");
				statusLoaded = true;
			}
			statusChanged = true;
		}
		return statusChanged;

	}


        public void updateDeliveryNoteTableAfterProcessingScan(JConfirmFlagPane confirmFlagPane,
                                PackingNote currentPN,
                                boolean statusChanged,
                                long prevPnlID,
                                long currentPnlID) throws Exception {
            updateDeliveryNoteTableAfterProcessingScan(confirmFlagPane, currentPN, statusChanged, prevPnlID, currentPnlID, -1);
        }

	public void updateDeliveryNoteTableAfterProcessingScan(JConfirmFlagPane confirmFlagPane,
								PackingNote currentPN,
								boolean statusChanged,
								long prevPnlID,
								long currentPnlID,
                                long scannedBundle) throws Exception {
		// The status object is the one loaded in updatePackingNoteLineBeforeProcessing, so
		// statusChanged must only be true after that method ran and loaded it.
		if (statusChanged) {
			txtStatus.setText(status.getDescription(ABSSettings.getCurrentLanguage())==null?null:status.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
			//update PackingNote timestamp
			try{
				PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(currentPN.getID());
				currentObject.setTimestamp(packNote.getTimestamp());
			}catch(Exception ex){
				ExceptionHandler.handleWithLogOnly(ex,"Error refreshing packing note timestamp! ");
			}
		}

		// A scan counts as finished when no confirmation was asked or the user accepted it.
		if (confirmFlagPane == null || confirmFlagPane.isAccepted()) {
			scanEnd();
		}
		else {
			// When the confirmation was declined, an existing line has its scan reversed by one
			// and its row refreshed; a newly created line is left alone here.
			if (!newLine) {
				deliveryNoteLinesTable.reverseSelectedPackingNoteLine(1);
				int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
				if (vrow >= 0) {
					int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
					PackingNoteLine line = (PackingNoteLine)deliveryNoteLinesTable.getTableModel().getObjectAt(row);
					deliveryNoteLinesTable.getTableModel().updateObject(row, line);
				}
			}
		}
		// A line scanned onto the note for the first time has no database ID yet (prevPnlID zero
		// or negative); once the server assigns one, the selected row takes that ID and flag 'X'
		// so later edits address the stored line rather than insert it again.
		if (prevPnlID <= 0 && currentPnlID > 0) {
			int vrow = deliveryNoteLinesTable.getTable().getSelectedRow();
			if (vrow >= 0) {
				int row = deliveryNoteLinesTable.getTable().convertViewRowToModelRow(vrow);
				PackingNoteLine line = (PackingNoteLine)deliveryNoteLinesTable.getTableModel().getObjectAt(row);
				line.setID(currentPnlID);
				line.setDbFlag('X');
				// A bundle count is only written when the caller passed one; the shorter overload
				// passes -1, which skips it.
				if (scannedBundle > 0) {
					line.setScannedBundles(scannedBundle);
				}
				deliveryNoteLinesTable.getTableModel().updateObject(row, line);
			}
		}
	}

	
	
}
