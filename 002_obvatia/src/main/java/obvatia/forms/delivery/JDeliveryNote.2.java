package obvatia.forms.delivery;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.IScanListener;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JPanel;

public class JDeliveryNote extends JABSPresentationObject implements
        ActionListener, IScanListener, ABSProcessListener {

	transient ABSResourceBundle res;

    private CardLayout cardLayout;

    private JPanel cardPanel;

    private ABSGridBagPanel firstScreen; 
    
    private JPanel secondScreen; 
    
    private JPanel toolBar;

    public long createdObjectID = -1;

    private boolean statusLoaded = false;

    private Status status = null;

    private Date currentDate = null;

    private boolean recordWeight;
    private boolean recordEmployee;
    private boolean tablePopulated;
    
    private PackingNoteLine pnl = null;

    boolean bulkForm = false;

    boolean containerRecording;

    public PackingNoteContainerTable weightsTable;

    private ReasonCode initialReasonCode;

    private String initialRemark;

    private boolean showDelVar;

    private boolean canUpdateRoute;

    private boolean hasInternalCalc;
	
	private long previousNoteID;

    @Override
    public PersistentObject load(long id) throws Exception {
        // Cleared on every load so an ID from an earlier create is not carried over to this note.
        createdObjectID = -1;
        // the previously shown note is dropped from the cache unless it is the one being loaded
        PersistentObject po = ProxyAppServer.getInstance().getDeliveryMgr().getPNWithCacheAndRemovePrevPNFromCache(id, (id == previousNoteID)? 0 : previousNoteID, true, false);
        initialReasonCode = ((PackingNote) po).getFreeOfChargeReason();
        return po;
    }

    public void remove() throws Exception {
    }

    @Override
    public void store() throws Exception {
        // The "PN"/"20" status is fetched only on the first store and reused afterwards.
        if (!statusLoaded) {
            status = (Status) ProxyAppServer.getInstance()
                    .getDeliveryMgr().getStatus("PN",
                            "20");
            statusLoaded = true;
        }
        populateDeliveryNoteLinesTable();
        PackingNote pn = (PackingNote) getCurrentObject();

        try {      		
    			// In mode 3 the timestamp is taken from a fresh server copy so the update below is
    			// checked against the stored version; a failed refresh is only logged and the
    			// store goes on.
    			if (getMode() == 3) {
    				PackingNote packNote = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());
    				pn.setTimestamp(packNote.getTimestamp());
    			} 
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex,
                    "Error refreshing packing note timestamp! ");
        }

        if (getSignedAction()) {
        	pn.setSigned(isSigned());
        } 
        initSignedField();
        
        // Container rows from the weights table replace the note's containers only on the non-bulk
        // form and when containers or weights are recorded.
        if (!bulkForm && (containerRecording || recordWeight) && weightsTable != null) {
            pn.setAllPNContainers(weightsTable.getTableModel().getDataArray());
        }
        
        if (!pn.isDeliveryRemark()) {
			// A remark counts as changed when exactly one of the initial and current remarks is
			// null, or both are set and differ; once the flag is true it is left as is.
			if (initialRemark == null && pn.getRemark() != null
					|| (initialRemark != null && pn.getRemark() == null)
					|| (initialRemark != null && pn.getRemark() != null && !initialRemark.equals(pn.getRemark()))) {

				pn.setDeliveryRemark(true);
			} else {
				pn.setDeliveryRemark(false);
			}
        }
        putFreeOfChargeReason(pn);
        updatePoInfo(pn);
        ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNote(pn, true);
        // The note is read back after the update so the form shows what the server saved, not the
        // edited copy.
        pn = ProxyAppServer.getInstance().getDeliveryMgr().getPackingNote(pn.getID());        
        setCurrentObject(pn);
        setPackingNote(pn);
    }
    
	/**
	 * Copies the current timestamp and user ID onto the note and only onto its first container,
	 * and only when that container has an ID of zero or more.
	 */
	private void updatePoInfo(PersistentObject po) throws Exception {
		POUpdateInfo poi = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTE", po.getID());
		po.setTimestamp(poi.getTimestamp());
		po.setSystemUserID(poi.getSystemUserID());
		ArrayList<PackingNoteContainer> pncList = ((PackingNote) po).getAllPNContainers();
		if (pncList != null && pncList.size() > 0) {
			Iterator<PackingNoteContainer> it = pncList.iterator();
			if (it.hasNext()) {
				PackingNoteContainer pnCont =  it.next();
				if (pnCont.getID() >= 0) {
					POUpdateInfo poiCont = ProxyAppServer.getInstance().getConfigurationMgr().getPOUpdateInfo("PACKINGNOTECONTAINER", pnCont.getID());
					pnCont.setTimestamp(poiCont.getTimestamp());
					pnCont.setSystemUserID(poiCont.getSystemUserID());				}
			}
		}
	}

    /**
     * Keeps line reasons in step with the note: a note reason fills lines that have none, and a
     * missing note reason clears line reasons. Lines flagged 'D' are never touched, and lines
     * flagged 'I' keep their flag instead of becoming 'U'.
     */
    public void putFreeOfChargeReason(PackingNote pn) {

        if (pn.getAllPackingNoteLines() != null) {
            Iterator<PackingNoteLine> it = pn.getAllPackingNoteLines().iterator();
            while(it.hasNext()) {
            	PackingNoteLine pnl = it.next();
            	if (pn.getFreeOfChargeReason() != null && pnl.getFreeOfChargeReason() == null && pnl.getDbFlag() != 'D') {
                    pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());
                    if (pnl.getDbFlag() != 'I') {
                        pnl.setDbFlag('U');
                    }
                }
                if (pn.getFreeOfChargeReason() == null && pnl.getFreeOfChargeReason() != null && pnl.getDbFlag() != 'D') {
                    pnl.setFreeOfChargeReason(null);
                    if (pnl.getDbFlag() != 'I') {
                        pnl.setDbFlag('U');
                    }
                }
            }
        }
    }

    public void setTablePopulated(boolean b) {
        tablePopulated = b;
    }

    protected void jbInit() {
        initializeSystemSettingsAndModules();
        res = ABSResourceBundle.getBundle("DeliveryNote_Res");
        // Note numbers are generated here only when internal calculation is off.
        setGenerateNoteNumber(!hasInternalCalc);
        recordWeight = ABSSettings.getWorkstationSettings().isDelNoteRecordWeight();
        recordEmployee = ABSSettings.getWorkstationSettings().isDelNoteReqEmployeeNumber();
        
        firstScreen = new ABSGridBagPanel();
        secondScreen = new JPanel();
        secondScreen.setLayout(new BorderLayout(0, 0));
        toolBar = new JPanel();
        initializeFirstScreen();
        jbInitFirstScreen();
        initializeSecondScreen();
        createToolBar();
        setFocusCycleRoot(true);
        cardPanel = new JPanel();
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);
        
        // Without the variance view or a visible weights table, the first screen is pinned to the
        // top of a wrapper so it keeps its own height instead of stretching over the card.
        if (showDelVar || (weightsTable != null && weightsTable.isVisible())) {
        	 cardPanel.add(firstScreen, "1");
        } else {
        	final JPanel dummyF = new JPanel();
        	dummyF.setLayout(new BorderLayout());
        	dummyF.add(firstScreen, BorderLayout.NORTH);
        	cardPanel.add(dummyF, "1");
        }
        cardPanel.add(secondScreen, "2");
        setLayout(new BorderLayout());
        add(cardPanel, BorderLayout.CENTER);
        add(toolBar, BorderLayout.SOUTH);
        cardLayout.show(cardPanel, "1");
        
    }
    
    public boolean isWorkstationNotAllowAddModifyWeigths(java.util.Date deliveryDate) {
    	int delHist = ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult();
    	// Only settings below 3 restrict anything; a null delivery date never blocks.
    	if(delHist < 3 && deliveryDate != null){
			// setting 1 blocks any earlier week, setting 2 blocks weeks more than one back in the same year
			Date tempNow = ABSUtil.getDateABSFirstDayOfWeek(currentDate);
			Date tempDel = ABSUtil.getDateABSFirstDayOfWeek(new java.sql.Date(deliveryDate.getTime()));
			int curWeek = ABSUtil.getWeekNumber(tempNow);
			int delWeek = ABSUtil.getWeekNumber(tempDel);
			int curYear = ABSUtil.getYearNumberOfWeek(tempNow);
			int delYear = ABSUtil.getYearNumberOfWeek(tempDel);
			// Example with setting 2: current week 10 and delivery week 8 of the same year gives
			// 2, so it is blocked, while week 9 gives 1 and is allowed. Under setting 2 a delivery
			// from an earlier year is never blocked.
			if((((delHist == 1) && ((delWeek < curWeek && curYear == delYear) || delYear < curYear)) || 
					(delHist == 2) && (curWeek-delWeek)>0 && (curWeek-delWeek)>1 && (curYear == delYear))) {
				return true;
			} 
    	}
    	return false;
    }

    private void setCanUpdateRoute(boolean canUpdateRoute) {
        this.canUpdateRoute = canUpdateRoute;
    }

    private boolean canUpdateRoute() {
        return canUpdateRoute;
    }

}
