package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The class represents Cleanroom Batch Packing form responsible for 
 * processing scanned id-codes in order to find batches and scanning such batches out.
 */
public class CleanroomBatchPackingForm extends JGenericScanPanel{

	/** The res. */
	ABSResourceBundle res =  
		ABSResourceBundle.getBundle("CleanRoomBatchPacking_Res");

	/** The lbl batch number. */
	JLabel   lblBatchNumber;
	
	/** The srf batch. */
	protected JABSCleanroomBatchSearchField srfBatch;
	
	/** The contents table. */
	private CleanroomBatchPackingTable contentsTable;

	/** The grid bag panel. */
	private ABSGridBagPanel gridBagPanel;
	
	private CleanroomBatchViewDetailsDialog cleanRoomBatchViewDetailsDialog;


	/**
	 * Instantiates a new cleanroom batch packing form.
	 *
	 * @param f the f
	 * @throws Exception the exception
	 */
	public CleanroomBatchPackingForm(Frame f) throws Exception {
		// The initialize step must run before jbInit, because jbInit lays out components that
		// initialize creates.
		super(f, 2);

		initialize();
		jbInit();

		IDCodeField.setSetRedColorWhenPortClosed(true);
		// Ports are opened last, so scans cannot arrive before the fields and table exist.
		openComports();
	}



	/**
	 * jbinit - laying components.
	 */
	private void jbInit() {

		gridBagPanel = new ABSGridBagPanel();

		int lineNo = 1;
		gridBagPanel.addAnchoredComponent(lblBatchNumber, lineNo, 1, 1, 1, GridBagConstraints.WEST);
		gridBagPanel.addFilledComponent(srfBatch, lineNo, 2, 1, 1, GridBagConstraints.HORIZONTAL);
		
		gridBagPanel.addFilledComponent(new JLabel(), lineNo, 3, 2, 1, GridBagConstraints.HORIZONTAL);
		
		contentPanel.setLayout(new BorderLayout());
		
		JPanel innerPanel = new JPanel(new BorderLayout());

		innerPanel.add(gridBagPanel, BorderLayout.NORTH);
		innerPanel.add(contentsTable, BorderLayout.CENTER);
		
		contentPanel.add(innerPanel, BorderLayout.CENTER);
		

	}

	/**
	 * Initialize components.
	 */
	private void initialize() {
		
		lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));
		
		srfBatch = new JABSCleanroomBatchSearchField();
		// The search field lists only batches with statuses 7 and 8.
		srfBatch.setStatuses(new int [] {7, 8});
		srfBatch.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		
		srfBatch.addActionListener(e -> batchSelected());

		lblBatchNumber.setLabelFor(srfBatch);
		
		contentsTable = new CleanroomBatchPackingTable();

	}
	
	/**
	 * Batch selected.
	 */
	private void batchSelected() {
		
		this.clearIDCode();
		
		CleanroomBatch cleanroomBatch = (CleanroomBatch)srfBatch.getPersistentObject();
		if(cleanroomBatch != null) {
			DTOCleanroomBatch dtoCleanroomBatch = new DTOCleanroomBatch();
			dtoCleanroomBatch.setBatchNumber(cleanroomBatch.getCleanRoomBatchNumber());
			dtoCleanroomBatch.setID(cleanroomBatch.getID());
			// Clears any error text from an earlier failed scan before the details dialog opens.
			txtMessageArea.setText(null);
			afterSelectingBatch(dtoCleanroomBatch);
		} else {
			actionsScanError(true, new ScanEvent(srfBatch.getText(), false, res.getString("msgBatchNotFound")));
		}
	}
	
	/**
	 * Scan performed.
	 *
	 * @param se the se
	 */
	public synchronized void scanPerformed(ScanEvent se) {
		try {
			String scannedID = "";
			txtMessageArea.setText("");
			// The processing flag is reset in finally, so an exception cannot leave the panel
			// stuck in processing.
			processing = true;
			scanStart();

			IDCodeField.setEditable(false);
			messageFlagPane.setVisible(false);

			boolean scanOk = se.isScanOk();

			if (scanOk) {
				scannedID = se.getIDCode();
				try {
					
					if(validateUniqueItem(scannedID)) {
						SoundPlayer.playSound(ABSSoundsProvider.
								getInstance().getGoodScanningSound());
						IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
						txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
					}					
				}
				catch ( Exception e) {
					ExceptionHandler.handle(e);
				}
			}

			timer.start();

		} finally {
			processing = false;
			// The ID code field is cleared at once only when the timer did not start; otherwise
			// clearing waits for the timer.
			if (!timer.isRunning())
				clearIDCode();
		}
	}

	/**
	 * After scanning unique item at the scan station.
	 *
	 * @param uniqueItemScanInfo the unique item scan info
	 * @throws Exception the exception
	 */
	protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo)throws Exception{


	}
	
	@Override
	/**
	 * This method is suppose to dialog flags with the User in case when 
	 * system wants to prevent it from scanning
	 */
	protected boolean confirmFlags(ArrayList flags) {
		return false;
	}

	/**
	 * The method is invoked from the scanPerformed method which in turn is 
	 * called by interrupt service handler at the presence of IO.
	 *
	 * @param newUniqueItemScanInfo the new unique item scan info
	 * @return true, if successful
	 */
	protected boolean validateUniqueItem(String newUniqueItemScanInfo)throws Exception{
		
		// reset reference
		srfBatch.setPersistentObject(null);

		SelectionCriteria sc = new SelectionCriteria();

		// get entity with given id-code and status
		sc.addCondition("idcode", 1, newUniqueItemScanInfo, 9);
		sc.addCondition("statusForOutscan", 1, true, 9);

		//to find statuses that are not suitable for outscan
		SelectionCriteria sc2 = new SelectionCriteria();

		sc2.addCondition("idcode", 1, newUniqueItemScanInfo, 9);
		sc2.addCondition("statusForOutscan", 2, true, 9);

		List <DTOCleanroomBatch> list = 
			ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchControl(sc);

		if(list != null) {

			if(list.isEmpty()) {				

				actionsScanError(true, new ScanEvent(IDCodeField.getText(), false, 
						res.getString("msgIdCodeNotFound")));
				
				//to find statuses that are not suitable for outscan
				List <DTOCleanroomBatch> listStatusNotForOutscan = 
					ProxyAppServer.getInstance().getOrsMgr().
					getCollectionForCleanroomBatchControl(sc2);

				// Newest first by creation date; only the ten newest batches that cannot be
				// scanned out are shown, so the operator can see why the code failed.
				Collections.sort(listStatusNotForOutscan, (a, b) -> b.getCreationDate().
						compareTo(a.getCreationDate()));

				// Table sorting is switched off so that the creation-date order is kept.
				contentsTable.getTable().setSortingAllowed(false);

				contentsTable.getTableModel().setDataArray(listStatusNotForOutscan
									.stream().limit(10)
									.collect(Collectors.toCollection(ArrayList::new)));
				
				// Returns false here, so no good-scan sound plays even though the table was
				// filled.
				return false;
			} else {
				// A single match opens that batch straight away with the scanned code; several
				// matches only fill the table, newest first, for the operator to choose from.
				if(list.size() == 1) {
					
					DTOCleanroomBatch cleanroomBatch = list.get(0);
					
					afterSelectingBatch(cleanroomBatch, IDCodeField.getText());
					
				} else {
					Collections.sort(list, (a, b) -> b.getCreationDate().
							compareTo(a.getCreationDate()));

					contentsTable.getTable().setSortingAllowed(false);

					// The cast assumes the server returns an ArrayList; any other List type causes
					// a ClassCastException here.
					contentsTable.getTableModel().setDataArray((ArrayList) list);
				}
			}
		}
		return true;
	}



	/**
	 * Scan start.
	 */
	protected void scanStart() {


	}

	/**
	 * Scan end.
	 */
	protected void scanEnd() {


	}
	
	/**
	 * After selecting batch.
	 *
	 * @param cleanroomBatch the cleanroom batch
	 */
	protected void afterSelectingBatch(DTOCleanroomBatch cleanroomBatch) {
		
		afterSelectingBatch(cleanroomBatch, null);

	}

	/**
	 * After selecting batch.
	 *
	 * @param cleanroomBatch the cleanroom batch
	 * @param idCode the id code
	 */
	protected void afterSelectingBatch(DTOCleanroomBatch cleanroomBatch, String idCode) {
		
		if (cleanroomBatch != null)
		{
			
			// Only one details dialog is kept open; the old one is disposed before the new one is
			// created.
			if(cleanRoomBatchViewDetailsDialog != null) {				
				cleanRoomBatchViewDetailsDialog.dispose();
			}
			

			try {
				cleanRoomBatchViewDetailsDialog = new CleanroomBatchViewDetailsDialog(
						parentFrame, contentsTable, cleanroomBatch);

				cleanRoomBatchViewDetailsDialog.setVisible(true);

				// A null or empty code opens the details only, without starting the outscan.
				if(idCode != null && !idCode.isEmpty()) {	
					cleanRoomBatchViewDetailsDialog.openOutscanAfterIdCodeScannedInPackingForm(idCode);  
				}

			} catch (Exception e) {

				ExceptionHandler.handle(e);
			}

		}

	}
	

	public boolean actionDestroy() {

		if(cleanRoomBatchViewDetailsDialog != null) {
			cleanRoomBatchViewDetailsDialog.dispose();	
		}

		return super.actionDestroy();
	}


	@Override
	protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo)
			throws Exception {
		// Scans arrive as strings and go through the String overload; this UniqueItemScanInfo
		// overload always rejects.
		return false;
	}

	
}
