/*
 * Touch-screen panel that confirms bag-tag transfers. Each scanned bag tag is looked up on the
 * application server, checked against the selected delivery date, added to a short list of recent
 * scans and then confirmed on the server, which returns consignment notes. Control runs from
 * scanPerformed through getBagTagURI, validateURI and actionIDCodeScanned to processBagTag, which
 * calls printConsignmentNoteReport and, unless the tag was already confirmed, processFinished to
 * drive the conveyor belt output. The date being checked is held in currentDate, which navigate
 * moves one day at a time up to six days either side of today. A timer started after each scan
 * clears the ID code through actionPerformed, and the processing flag keeps that from happening
 * mid-scan.
 */
package obvatia.ts.bagtags;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.table.IABSTableModel;
import obvatia.ts.ActionTS;
import obvatia.ts.ButtonEarlier;
import obvatia.ts.ButtonLater;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.ScreenTableTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.ts.fields.DateRedisplayTS;
import obvatia.ts.pwb.PWBGenericScanPanel;
import obvatia.ts.pwb.PWBSettings;
import obvatia.ts.pwb.SpecialScansTableModel;
import obvatia.util.ABSConveyerBelt;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class ScreenConfirmBagTransfer extends PWBGenericScanPanel {
    // - Internal state
    private boolean scanOk;

    // - GUI
    private ABSResourceBundle res;
    private JLabel lblDate;
    private ButtonEarlier btnEarlier;
    private ButtonLater btnLater;
    private DateRedisplayTS tsDateSelection;
    private JIDCodeLabel lblTotalBagTags;
    private TextFieldTS txtTotalBagTags;
    private JABSFaddingLabel titleBagTag;
    private JABSFaddingLabel titleLastScans;
    private JABSFaddingLabel label1;
    ScreenTableTS tableScans;
    IABSTableModel tableModelScans;
    TableColumnModel tableColumnModelScans;

    private Frame parentFrame;

    private AbstractAction actionQuit;

    private ButtonTS btnQuit;

    /**
     * Delivery date that scanned bag tags must carry. It is set to today in initControls and
     * shifted by navigate.
     */
    private Date currentDate;
    /**
     * Customer of the last accepted scan, kept so that a following scan with the same customer
     * number does not build a new Customer.
     */
    private Customer currentCustomer;

    /**
     * Most recent accepted scans, newest first, capped at five entries by actionIDCodeScanned and
     * shown in tableScans.
     */
    ArrayList scannedBagTags;

    /**
     * Count shown in txtTotalBagTags. The constructor seeds it from the server's count of bags
     * this workstation scanned today, and it rises by one per accepted scan.
     */
    int totalBags = 0;
    
    /**
     * Plant language code, passed to the consignment note report.
     */
    String languageCode;
    /**
     * Consignment notes returned by the last confirmation. processBagTag resets it to null first,
     * so an earlier result is never printed again.
     */
    ArrayList consNotes;
    /**
     * Email flag of the first returned note; when it is set, the "document printed" dialog is not
     * shown.
     */
    boolean isConsignmentNoteToEmail;
    ABSResourceBundle resc;
    /**
     * Conveyor belt driver, created only when the workstation has a digital output card number
     * above zero, the same test processFinished uses.
     */
    ABSConveyerBelt absConveyerBelt;
    Workstation workstation;
    
    /**
     * True when the scanned tag's stay number equals 20; processBagTag then skips processFinished,
     * so the belt output is not set again.
     */
    boolean alreadyConfirmed;
    
    /**
     * Constructor
     *
     * @param parentTS
     */
    public ScreenConfirmBagTransfer(MainApplicationTS1 parentTS) throws Exception {
        super(38, parentTS, true);
        this.parentFrame = parentFrame;

        PWBSettings.initialize(38);
        
        // Unique-ID configurations for the current business unit, requested with type argument 8,
        // must exist. A null or empty list makes the constructor throw, so the screen cannot be
        // built without code ranges for bags.
        ArrayList configurations = ProxyAppServer.getInstance().getConfigurationMgrHelper().getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 8);
        if (configurations!=null && configurations.size()>0) {
            IDCodeField.setUniqueIdConfigurations(configurations);
            // Today's date is converted to the server's long form so the count covers only bags
            // this workstation scanned today.
            totalBags = ProxyAppServer.getInstance().getScanMgr().getNumberOfScannedBags(ABSSettings.getWorkstationSettings().getID(), ABSUtil.fromDateToLong(new java.sql.Date(System.currentTimeMillis())));
            txtTotalBagTags.setText(String.valueOf(totalBags));
            workstation = ABSSettings.getWorkstationSettings();
            // The belt driver is loaded from the bin folder only for workstations wired to an
            // output card; processFinished relies on this same condition before touching it.
            if (workstation.getDigitalOutputCardNumber()>0)
                absConveyerBelt = ABSConveyerBelt.getInstance(ABSFolders.getInstance().getBinFolder());
        }else
            throw new Exception(res.getString("msgDefineCodeRangesForBags"));
    }

    /**
     * Called after scan
     * @param se ScanEvent
     */
    public void scanPerformed(ScanEvent se) {
        
        // Stays null if the server lookup throws. processBagTag is reached only on the success
        // branch, after lookup and validation have both passed.
        BagTagScanInfo bagTagInfo = null;
        boolean display = false;

        try {
            // reset relevant items
            txtMessageArea.setText("");
            // Set before any work so that a timer tick arriving meanwhile does not clear the ID
            // code. Both this method's finally block and processBagTag's reset it.
            processing = true;
            scanStart();
            // The field is locked while the scan is handled. processBagTag's finally block clears
            // it and reopens the COM ports afterwards.
            IDCodeField.setEditable(false);
            if (PWBSettings.messageFlagPane!=null)
                PWBSettings.messageFlagPane.setVisible(false);

            scanOk = se.isScanOk();
            long ctime = 0;
            long diffTime = 0;
            
            if (scanOk) {
                ctime = System.currentTimeMillis();
                try {
                    // The result is also published through the static field of TSAppBagTransfer,
                    // so other parts of the bag transfer screen see the last scanned tag.
                    bagTagInfo = getBagTagURI(se.getIDCode());
                    TSAppBagTransfer.bagTagScanInfo = bagTagInfo;
                    prevIDCode = se.getIDCode();
                    // Must be evaluated before processBagTag, whose finally block reads it to
                    // decide whether to call processFinished.
                    alreadyConfirmed = bagTagInfo.getStayNr()==20;
                    // On a date mismatch, validateURI writes its own message into txtMessageArea.
                    // The error branch below keeps that text because se.isScanOk() is still true.
                    if (validateURI(bagTagInfo))
                        actionIDCodeScanned(bagTagInfo);
                    else
                        scanOk = false;
                }
                catch (Exception ex) {
                    // When processException returns false the method ends at once. The finally
                    // block still resets processing, and since the timer was not started on this
                    // path, it also clears the field.
                    if (!processException(ex, se))
                        return;
                    scanOk = false;
                }

                diffTime = System.currentTimeMillis() - ctime;
            }
            
            // display results
            if (scanOk) {
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_OK);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_OK);
                
                // Display previous ID code
                prevIDCode = se.getIDCode();
                titlePreviousScan.setText(res.getString("titlePreviousScan")+ " " +prevIDCode);
                PWBSettings.lastIDCode = prevIDCode;
                // Runs after the previous-scan title and recent list are updated, so the operator
                // already sees the tag while the server confirmation and printing take place.
                processBagTag(bagTagInfo);
                
            } else {
                // Failure branch: the bottom toolbar is disabled, the error sound plays and the ID
                // panel and message area take the error colour.
                disableBottomToolBar();
                SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound(false));
                IDCodePanel.setBackground(ABSScanSettings.COLOR_ERROR);
                txtMessageArea.setBackground(ABSScanSettings.COLOR_ERROR);
                // Only a failed read carries its own error message. A lookup or validation failure
                // leaves in place the text already written to the message area.
                if (!se.isScanOk()) {
                    txtMessageArea.setText(se.getErrorMessage());
                }
            }

          	// Started on both branches. Its tick in actionPerformed stops it and clears the ID
          	// code unless another scan is being processed.
          	timer.start();
        }
        catch (Exception ex) {
            // Any unexpected error in the display steps is shown in a dialog and the scan counts
            // as failed.
            ExceptionHandler.handleWithDialog(ex, "Error "+ex.getMessage());
            scanOk = false;
        } finally {
            processing = false;
            // clear only if the timer is not running
            if (!timer.isRunning())
                clearIDCode();
        }
    }

	/**
	 * Displays the customer of the scanned bag tag and updates the list of last scans.
	 */
	protected void actionIDCodeScanned(BagTagScanInfo uri) {
	    // A null scan info leaves the customer display, the list and the count unchanged.
	    if (uri==null)
	        return;
		// Check for same customer next scan (performance enhancement)
		if (currentCustomer == null || currentCustomer.getNumber() != uri.getCustomerNumber()) {
			// A new Customer is built only when none is cached or the customer number differs. For
			// example, two scans for customer 1234 in a row reuse the same object.
			currentCustomer = new Customer(uri.getCustomerID());
            currentCustomer.setName(uri.getCustomerName());
			currentCustomer.setNumber(uri.getCustomerNumber());
		}
		// Reretrieve the customer instruction just in case there is a new one
    	txtCustomer2.setCustomer(currentCustomer, true);
        // The instructions button follows the background that setCustomer gave the customer field:
        // it is enabled only for ABSSettings.COLOR_USERINFO.
        if (txtCustomer2.getBackground() == ABSSettings.COLOR_USERINFO && currentCustomer != null)
            btnInstructions.setEnabled(true);
        else
            btnInstructions.setEnabled(false);

        // Display
    	txtCustomer2.setText(String.valueOf(uri.getCustomerNumber()), uri.getCustomerName());
    	
        // Update the tableModel content
        if (scannedBagTags==null)
           scannedBagTags = new ArrayList(5);
        // Keeps at most five entries, newest first. For example, [A,B,C,D,E] plus a scan F gives
        // [F,A,B,C,D]: the oldest is removed at index 4, then F is inserted at index 0.
        if (scannedBagTags.size()==5)
           scannedBagTags.remove(4);
        scannedBagTags.add(0, uri);
        tableModelScans.populate(scannedBagTags);

    	// Counted here, before the server confirmation in processBagTag, so the total also rises
    	// when that confirmation later fails.
    	totalBags++;
        txtTotalBagTags.setText(String.valueOf(totalBags));
	}


    /**
     * Start scanning state, usable to disable GUI components
     * during scan handling
     */
    protected void scanStart() {
    }

    /**
     * End scanning state, usable to enable GUI components
     * after scan handling
     */
    protected void scanEnd() {
    }


    // ********************************************************************************************
    // ActionListener implementation
    // ********************************************************************************************
    /**
     * Process GUI actions
     * @param e ActionEvent
     */
    public synchronized void actionPerformed(ActionEvent e) {
        // A timer tick stops the one-shot clearing timer and clears the ID code, but only while no
        // scan is being processed.
        if (e.getSource() == timer) {
            if (timer.isRunning())
                timer.stop();
            if (!processing) {
                clearIDCode();
            }
        }
        // Both date buttons register this panel as their listener, so the source type decides the
        // direction.
        if (e.getSource() instanceof ButtonEarlier) {
        	navigate(false); 
        } else if (e.getSource() instanceof ButtonLater) {
        	navigate(true); 
        }

    }

    // ********************************************************************************************
    // Abstract members
    // ********************************************************************************************

    /**
     * Returns the uriscaninfo corresponding to the provided id code
     * @param IDCode
     * @return
     * @throws Exception
     */
    protected URIScanInfo getURI(String IDCode) throws Exception {
        // scanPerformed goes through getBagTagURI instead; this override returns null.
        return null;
    }

    /**
     * Check wether the uri is correct or not
     * @param uri
     * @return
     * @throws Exception
     */
    protected boolean validateURI(URIScanInfo uri) throws Exception {
        // The bag-tag overload below is the one scanPerformed calls; this URIScanInfo overload
        // returns false.
        return false;
    }

    /**
     * Returns the bagtag scaninfo corresponding to the provided id code
     * @param IDCode
     * @return
     * @throws Exception
     */
    protected BagTagScanInfo getBagTagURI(String IDCode) throws Exception {
        // Any server error propagates to scanPerformed, where processException decides whether
        // handling continues.
        return ProxyAppServer.getInstance().getScanMgr().getBagTagScanInfo(IDCode);
    }

    /**
     * Check wether the bag tag is correct or not
     * @param uri
     * @return
     * @throws Exception
     */
    protected boolean validateURI(BagTagScanInfo uri) throws Exception {
    	// Only exact date equality passes. For example, after navigate moves currentDate to
    	// tomorrow, a tag for today fails and the message shows the tag's own delivery date.
    	if (ABSUtil.compareSQLDates(uri.getDeliveryDate(), currentDate)!=0) {
    	    txtMessageArea.setText(res.getString("txtBagTagHasDeliveryDate") + " "+ uri.getDeliveryDate().toString());
    	    return false;
    	}
    	else
    	    return true;
    }


    /**
     * Process specified URI
     * @param uri
     * @param isScanOk
     * @param scanFlags
     * @param update
     * @throws Exception
     */
    protected void processURI(URIScanInfo uri, boolean isScanOk, ArrayList scanFlags, boolean update) throws Exception {

     }


    /**
     * Process bag tag, perform update in database.
     * @param uri
     * @throws Exception
     */
    protected void processBagTag(BagTagScanInfo uri) throws Exception {
	// Cleared first so that, if the confirmation throws, the finally block finds null and prints
	// nothing from a previous scan.
	consNotes = null;

       try {
            ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step00 : start processBagTag ");
            IDCodeField.setEditable(false);

            Language language = null;
            // A failed customer language lookup falls back to null instead of stopping the
            // confirmation.
            try{
            	language = ProxyAppServer.getInstance().getCustomerMgr().getLanguageForCustomer(uri.getCustomerID());
            }catch(Exception ex){
            	language = null;
            }

          // language code of the plant
            languageCode = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getCode();
            
            // The server confirms the transfer of this bag tag and returns its consignment notes,
            // which may be null or empty.
            consNotes = ProxyAppServer.getInstance().getDeliveryMgr().confirmBagTagTransfer(uri);
	        ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step01 : got "+(consNotes==null?0:consNotes.size())+" CNs ");

      } catch(Exception ex) {
    	  // A failed confirmation shows a dialog and marks the scan failed. The finally block
    	  // still runs, with consNotes left null.
    	  ExceptionHandler.handleWithDialog(ex, "Error "+ex.getMessage());
    	  scanOk = false;
      } finally {
    	try {
          // Printing sits in finally, so processFinished below also runs after a failed
          // confirmation when the tag was not already confirmed; with null or empty notes only the
          // printing is skipped.
          if (consNotes!=null && consNotes.size()>0){
              ConsignmentNote cn = (ConsignmentNote)consNotes.get(0);
              // Only the first note decides the dialog. The flag is true if the customer, the
              // note's department or its delivery point asks for consignment notes by email.
              isConsignmentNoteToEmail = cn.getCustomer().isConsignmentnoteToEmail() || (cn.getDepartment()!=null && cn.getDepartment().isConsignmentnoteToEmail()) || (cn.getDeliveryPoint()!=null && cn.getDeliveryPoint().isConsignmentnoteToEmail());
              ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step02 : print starts ");
    	      printConsignmentNoteReport(languageCode, consNotes);
	      ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step03 : print finished ");
    	      
              // The "document printed" message is shown only when the first note went to the
              // printer rather than to email.
              if (!isConsignmentNoteToEmail)
                  OptionPaneTS.showMessageDialog(MainApplicationTS.getInstance(), res.getString("msgDocPrinted"), null, 1);
          }           

          if (!alreadyConfirmed)
        	  processFinished();
	      ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step04 : finished processBagTag ");
    	} catch(Exception ex) {
    	    // Errors while printing or driving the belt are only written to the stack trace; no
    	    // dialog is shown.
    	    ex.printStackTrace();
    	} finally {
	      // Always runs last: it ends processing, clears the ID code and reopens the scanner COM
	      // ports that were locked during the scan.
	      processing = false;
	      clearIDCode();
	      IDCodeField.openComPorts();
    	}
      }
    }

    // ********************************************************************************************
    // Initialization helper methods
    // ********************************************************************************************

    protected void initControls() {
        // The superclass sets up its shared controls first; this method then builds the controls
        // specific to this screen.
        super.initControls();

        // Screen texts come from the bag transfer bundle; the error texts used while printing come
        // from the consignment note bundle in resc.
        res = ABSResourceBundle.getBundle("TSAppBagTransfer_Res");
        
        resc = ABSResourceBundle.getBundle("ConsignmentNote_Res");
        lblDate = new JLabel();
        lblDate.setText(res.getString("lblDate"));
        lblDate.setFont(TSSettings.TEXT_FIELD_FONT);
        lblDate.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);

        tsDateSelection = new DateRedisplayTS();
        tsDateSelection.setPreferredSize(TSSettings.MIN_TEXT_FIELD_SIZE);
        tsDateSelection.setFont(TSSettings.BUTTON_DIGIT_FONT);
        tsDateSelection.setEnabled(true);
        // Not editable, so the date changes only through the Earlier and Later buttons.
        tsDateSelection.setEditable(false);
        // Starts at today; navigate later keeps this field and the displayed date in step.
        currentDate = new java.sql.Date(System.currentTimeMillis());
        tsDateSelection.setDate(currentDate);

        btnEarlier = new ButtonEarlier();
        btnEarlier.addActionListener(this);
        btnEarlier.setPreferredSize(new Dimension(100, 88));
   		btnEarlier.setFont(TSSettings.BUTTON_BIG_FONT);

   		btnLater = new ButtonLater();
        btnLater.addActionListener(this);
        btnLater.setPreferredSize(new Dimension(100, 88));
		btnLater.setFont(TSSettings.BUTTON_BIG_FONT);
		
        titleBagTag = new JABSFaddingLabel();
        titleBagTag.setText(res.getString("titleBagTag"));
        titleBagTag.setFont(TSSettings.TEXT_FIELD_FONT);

        IDCodeLabel = new JIDCodeLabel();
        IDCodeLabel.setFont(TSSettings.TEXT_FIELD_FONT);
        IDCodeLabel.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);
        // The scan field is constructed with four code type names. It is editable here, locked
        // during each scan and cleared by clearIDCode.
        IDCodeField = new JIDCodeField(false, new String[] {"BAR", "CHP", "MAT", "PRN"});
        IDCodeField.setEditable(true);
        IDCodePanel = new JPanel();
        IDCodePanel.add(IDCodeLabel);
        IDCodePanel.add(IDCodeField);

        // label instruction by customer
        lblCustomer.setFont(TSSettings.TEXT_FIELD_FONT);
        txtCustomer2.setPreferredSize(new Dimension(400,35));
        // Shows the manual information for whichever customer is cached at click time.
        btnInstructions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                 txtCustomer2.showManualInfo(currentCustomer);
            }
        });

        titlePreviousScan.setFont(TSSettings.TEXT_FIELD_FONT);
        
	    titleLastScans = new JABSFaddingLabel();
    	titleLastScans.setText(res.getString("titleLastScans"));
	    titleLastScans.setFont(TSSettings.TEXT_FIELD_FONT);
	    
	    // Read-only table of recent scans, backed by an anonymous model and column model.
	    tableScans = new ScreenTableTS(false) {
            protected IABSTableModel createTableModel() {
            	tableModelScans = new SpecialScansTableModel() {
                    // Each BagTagScanInfo becomes nine cells. Cells 2 to 6 are blank strings so
                    // that customer name and scan time land at model indexes 7 and 8.
                    protected ArrayList mapObjectToRow(Object obj) {
                        ArrayList row = new ArrayList();
                        row.add(0, ((BagTagScanInfo)obj).getBagTagIDCode());
                        row.add(1, Long.valueOf(((BagTagScanInfo)obj).getCustomerNumber()));
                        row.add(2, "");
                        row.add(3, "");
                        row.add(4, "");
                        row.add(5, "");
                        row.add(6, "");
                        row.add(7, ((BagTagScanInfo)obj).getCustomerName());
                        row.add(8, ((BagTagScanInfo)obj).getScanTime());
                        return row;
                    }
                };
                return tableModelScans;
            }
            protected TableColumnModel createTableColumnModel() {
            	// Only model columns 0, 1, 7 and 8 are shown (tag code, customer number, name,
            	// scan time), with widths 200, 200, 400 and 50.
            	tableColumnModelScans = new DefaultTableColumnModel ();
            	tableColumnModelScans.addColumn(new TableColumn(0,200));
            	tableColumnModelScans.addColumn(new TableColumn(1,200));
            	tableColumnModelScans.addColumn(new TableColumn(7,400));
            	tableColumnModelScans.addColumn(new TableColumn(8,50));
                return tableColumnModelScans;
            }
            // Rows are never edited here: delete and save do nothing, and no new line can be
            // created.
            protected void deleteRecord(long ID) throws Exception {
            }
            protected void saveCurrentRecord() throws Exception {
            }
            protected Object createNewLine() {
                return null;
            }
        };

        
        tableScans.setPreferredSize(new Dimension(300,200));
        
        label1 = new JABSFaddingLabel();
        label1.setText(" ");
        
        lblTotalBagTags = new JIDCodeLabel();
        lblTotalBagTags.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);
        lblTotalBagTags.setText(res.getString("lblTotalBagTags"));
        txtTotalBagTags = new TextFieldTS();
        txtTotalBagTags.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);
        // Display only; the count is written by the constructor and by actionIDCodeScanned.
        txtTotalBagTags.setEnabled(false);

        txtMessageArea = new JTextPane();
        txtMessageArea.setEditable(false);
        txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);

        // The message area gets a paragraph style built from its current character attributes:
        // centred, bold, in the message font's family and size, with 10 points of space above.
        // setParagraphAttributes with true replaces the existing style.
        SimpleAttributeSet center = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
        txtMessageArea.getStyledDocument();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        StyleConstants.setBold(center, true);
        StyleConstants.setFontFamily(center, ABSScanSettings.MESSAGE_FONT.getFamily());
        StyleConstants.setFontSize(center, ABSScanSettings.MESSAGE_FONT.getSize());
        StyleConstants.setSpaceAbove(center, 10f);

        txtMessageArea.setParagraphAttributes(center, true);

    }


    /**
     * Header on top with the date row, the ID panel to the west and an optional component to the
     * east; the message area in the footer; the content grid in the middle.
     */
    protected void layoutControls() {

        // North
        // -----------------------------------------------------------------------
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());

        ABSGridBagPanel gridDate = new ABSGridBagPanel();
        gridDate.addComponent(lblDate, 1, 1);
        gridDate.addComponent(btnEarlier, 1, 2);
        gridDate.addComponent(tsDateSelection, 1, 3);
        gridDate.addComponent(btnLater, 1, 4);
        gridDate.addFilledComponent(titleBagTag, 2, 1, 6, 1, GridBagConstraints.HORIZONTAL);
       
        headerPanel.add(gridDate, java.awt.BorderLayout.NORTH);
        headerPanel.add(IDCodePanel, java.awt.BorderLayout.WEST);
        // The component to the right of the ID code comes from the superclass and is added only
        // when it is not null.
        Component rigthComponent = getComponentNextToIdCode();
        if (rigthComponent != null)
            headerPanel.add(rigthComponent, java.awt.BorderLayout.EAST);

        // The message panel is fixed at 65 pixels high, with 7-pixel struts above and below the
        // text.
        msgAreaPanel = new JABSFaddingLabel();
        msgAreaPanel.setMinimumSize(new Dimension(10, 65));
        msgAreaPanel.setMaximumSize(new Dimension(5000, 65));
        msgAreaPanel.setPreferredSize(new Dimension(700, 65));
        msgAreaPanel.setLayout(new java.awt.BorderLayout());
        msgAreaPanel.add(Box.createVerticalStrut(7), java.awt.BorderLayout.NORTH);
        msgAreaPanel.add(txtMessageArea, java.awt.BorderLayout.CENTER);
        msgAreaPanel.add(Box.createVerticalStrut(7), java.awt.BorderLayout.SOUTH);

        JPanel footerPanel = new JPanel();
        footerPanel.setLayout(new BorderLayout());
        footerPanel.add(msgAreaPanel, java.awt.BorderLayout.CENTER);

        // Initialize container panel
        // -----------------------------------------------------------------------
        setLayout(new java.awt.BorderLayout());
        add(headerPanel, java.awt.BorderLayout.NORTH);
        add(contentPanel, java.awt.BorderLayout.CENTER);
        add(footerPanel, java.awt.BorderLayout.SOUTH);


        // Content
        // -----------------------------------------------------------------------
        contentPanel.setLayout(new java.awt.BorderLayout());
        // Content rows, top to bottom: the previous scan title, the customer field with its
        // instructions button, the recent scans title and table, a spacer label, and the bag
        // total.
        ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
        gridBagPanel.addFilledComponent(titlePreviousScan, 1, 1, 9, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addComponent(lblCustomer, 2, 1);
        gridBagPanel.addComponent(txtCustomer2, 2, 2, 3, 1);
        gridBagPanel.addComponent(btnInstructions, 2, 5, 1, 1);
        gridBagPanel.addFilledComponent(titleLastScans, 3, 1, 9, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addFilledComponent(tableScans, 4, 1, 9, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addFilledComponent(label1, 5, 1, 9, 1, GridBagConstraints.HORIZONTAL);
        gridBagPanel.addComponent(lblTotalBagTags, 6, 1);
        gridBagPanel.addComponent(txtTotalBagTags, 6, 2);
        contentPanel.add(gridBagPanel, java.awt.BorderLayout.NORTH);
    }

    /**
     * Creates the tool bar and returns it.
     * @return the newly created tool bar
     */
    protected Box createToolBar() {

        // The quit action carries the F10 shortcut and is placed at the right edge of the toolbar
        // through BorderLayout.EAST.
        actionQuit = new ActionQuit(res.getString("btnQuit"));

        Box toolBarPanel = Box.createHorizontalBox();

        btnQuit = new ButtonTS();
        btnQuit.setAction(actionQuit);
        btnQuit.setMargin(new Insets(5, 2, 6, 3));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(btnQuit, BorderLayout.EAST);
        toolBarPanel.add(panel);

        return toolBarPanel;
    }

    //----------------------------------------------------------------------------------------------------------
    // ChangeListener
    // ---------------------------------------------------------
    public void stateChanged(ChangeEvent e) {
        // A state change moves focus to the next field; any error shows in a dialog with an empty
        // message.
        try {
            selectNextField();
        }
        catch (Exception ex) {
        	ExceptionHandler.handleWithDialog(ex, "");
        }
    }

    /**
     * Sets the customer in the scan settings.
     *
     * @param customer
     */
    public void setCustomer(Customer customer) {
        // Stores the customer in the shared PWBSettings, not in this panel's currentCustomer.
        PWBSettings.customer = customer;
    }

    /**
     * Used to parent find and warning dialogs.
     * @return the parent frame associated to this panel
     */
    protected Frame getParentFrameForTSFindDialogs() {
        return parentFrame;
    }

    public void setInitialMode() {}

    public void close() {}



  // ---------------- Actions ------------------------------------------------------------------------
  private class ActionQuit extends ActionTS {
    ActionQuit(String description) {
        // The label is prefixed with "F10 " to match the key binding passed with it.
        super("F10 " + description, KeyEvent.VK_F10, "/obvatia/ts/icons/Cancel.gif");
    }
    public void actionPerformed(ActionEvent e) {
        // Quitting calls close, which is empty here, and then shuts down the parent application.
        ScreenConfirmBagTransfer.this.close();
        ScreenConfirmBagTransfer.this.getTSParent().shoutDown();
    }
}

    /**
     * Moves currentDate one day forward or back and limits it to six days either side of today.
     * For example, after six presses of Later from today the date equals today plus 6 and Later is
     * disabled. Any press in the other direction enables the opposite button again.
     */
    private void navigate(boolean later) {
    	if (later) {
    		currentDate = ABSUtil.getDatePlusDays(currentDate, 1);
    		if (ABSUtil.compareSQLDates(currentDate, ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), 6))==0)
    			btnLater.setEnabled(false);
    		else
    			btnLater.setEnabled(true);
    		btnEarlier.setEnabled(true);
    	} else {
    		currentDate = ABSUtil.getDatePlusDays(currentDate, -1);
    		if (ABSUtil.compareSQLDates(currentDate, ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -6))==0)
    			btnEarlier.setEnabled(false);
    		else
    			btnEarlier.setEnabled(true);
    		btnLater.setEnabled(true);
    	}
        tsDateSelection.setDate(currentDate);
    }

	 /**
	  * Sends each consignment note either to a single batch printout or to a PDF export. It
	  * returns the email flag of the last note in the loop, while processBagTag computes its own
	  * flag from the first note.
	  */
	 public boolean printConsignmentNoteReport(String languageCode, ArrayList consNotes){
	 boolean isConsignmentNoteToEmail = false;
	     try{
	    	    
	        	// get the correction tickets on consignment note setting
    		     boolean corrections = false;
    		     
    		     try{
    		     	// If the correction-ticket setting cannot be read, the error is only logged
    		     	// and the report shows no corrections.
    		     	corrections = ProxyAppServer.getInstance().getBooleanSettingValue("CORRTICKETONCONSNOTE");
    		     }catch(Exception ex){
    		     	ExceptionHandler.handleWithLogOnly(ex, "Error");
    		     }
    	        	// The plant is reloaded from the server for the language and address used on
    	        	// the order form.
    	        	Plant plant = (Plant)ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), Plant.class);
    	        	Language language = plant.getLanguage();
    			    ArrayList parameters = new ArrayList();
    			    Iterator it = consNotes.iterator();
    			    String pdfExportPath = null;
    			    try{
    			    	// If the export path cannot be read it stays null, and every emailed note
    			    	// is then skipped below.
    			    	pdfExportPath = ProxyAppServer.getInstance().getStringSettingValue("PDFEXPORTPATH");
    			    }catch(Exception ex){
    			    	ExceptionHandler.handle(ex);
    			    }
    				// cn ends up holding the last note of the loop, which the batch printout after
    				// the loop uses for its customer and EMAILSTATUS update.
    				ConsignmentNote cn = new ConsignmentNote();
    				ReportEngineNew ren = null;
    					while (it.hasNext()){
    		     
    	                    cn = (ConsignmentNote)it.next();
    			    	ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step1 : get CN");
    			    	isConsignmentNoteToEmail = cn.getCustomer().isConsignmentnoteToEmail() || (cn.getDepartment()!=null && cn.getDepartment().isConsignmentnoteToEmail()) || (cn.getDeliveryPoint()!=null && cn.getDeliveryPoint().isConsignmentnoteToEmail());
    	                    // Each note gets a fresh engine with the same fixed range parameters.
    	                    // The batch printout after the loop uses the engine from the last
    	                    // iteration.
    	                    ren = new ReportEngineNew("ConsignmentNote.rpt");
    	            		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
    	            		ren.setParameter("{?PARAM_CORRECTIONTICKETS}", String.valueOf(corrections));
    	            		ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
    	            		ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
    	            		ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
    	            		ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
    	            		ren.setParameter("{?PARAM_MIN_DELIVERYPOINT}", String.valueOf(" "));
    	            		ren.setParameter("{?PARAM_MAX_DELIVERYPOINT}", String.valueOf("ZZZZZZZZZZZZ"));
                                ren.setParameter("{?PARAM_EXTERNAL_ORDER_NUMBER}", String.valueOf(""));
    		    
    		        	    // A printed note only adds its ID to the shared parameters; all such
    		        	    // IDs are printed together after the loop.
    		        	    if (!isConsignmentNoteToEmail){
    	                    	parameters.add(new ReportParam(cn.getID()));
    		        	    }else{
    	                    	   // Emailed notes need an export path; without one the note is
    	                    	   // skipped and its EMAILSTATUS is left unchanged.
    	                    	   if (pdfExportPath==null||pdfExportPath.equals("")){
    	                    		   continue;
    	                    	   }
    	                        	ArrayList parametersCN = new ArrayList();
    	                        	// Each emailed note gets its own report run holding only that
    	                        	// note, with the plant language code.
    	                        	ReportParam rp = new ReportParam(cn.getID(), 1, languageCode);
    	                        	parametersCN.add(rp);
    			        	    	long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersCN);
    		            		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    		                        ren.setPdfExportPath(pdfExportPath);
    		                        ren.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(cn.getNoteNumber(), 4, cn.getCustomer().getNumber()));
    	                    	   PrintingEngineManager.getInstance().connectReportServer();
    	                    	   Workstation ws =ABSSettings.getWorkstationSettings();
    	                    	   final ReportEngineNew expRen = ren;
    	                    	   final String wsDesc=ws!=null?ws.getDescription():null;
    	                    	   // The PDF export runs on a new thread, so the loop does not
    	                    	   // wait for it. Export errors are reported with the Cannot_Print
    	                    	   // text.
    	                    	   new Thread(){
    	                    		   public void run(){
    	                    			   try {
    											PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(
    													expRen, wsDesc,
    													Locale.getDefault(), "PDF" ,
    													null, 0);
    										} catch (Exception e) {
    											ExceptionHandler.handle(e,resc.getString("Cannot_Print"));
    										}
    	                    		   }
    	                    	   }.start();
    		        	    	ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step12 : reportCNPDF done ");
    	                    	// An order form is also exported when the customer's communication
    	                    	// method code is "ORDER" and the email flag is set at the level
    	                    	// chosen by the consignment note level: 1 customer, 2 department,
    	                    	// 3 delivery point. For example, at level 2 a set department flag
    	                    	// is enough even if the customer flag is off.
    	                    	if (cn.getCustomer().getCommunicationMethod().getCode().equals("ORDER") && (cn.getCustomer().getConsignmentNoteLevel()==1 && cn.getCustomer().isConsignmentnoteToEmail() || cn.getCustomer().getConsignmentNoteLevel()==2 && cn.getDepartment()!=null && cn.getDepartment().isConsignmentnoteToEmail() || cn.getCustomer().getConsignmentNoteLevel()==3 && cn.getDeliveryPoint()!=null && cn.getDeliveryPoint().isConsignmentnoteToEmail())){
    	                    		ReportEngineNew ren2 = prepareOrderFormReport(language, plant);
    			    	    		ReportParam rp2 = new ReportParam(cn.getCustomer().getID());
    			    	    		rp2.setDateValue1(cn.getDeliveryDate());
    			    	    		if (cn.getRoute()!=null) rp2.setNumber2Value(cn.getRoute().getID());
    			    	    		// The customer parameter, carrying delivery date and route, is
    			    	    		// appended to the note's parameter list, and the combined list
    			    	    		// forms a new report run for the order form.
    			    	    		parametersCN.add(rp2);
    		    			    	long reportRunID2 = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parametersCN);
    		    		    		ren2.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID2));
    				                    ren2.setPdfExportPath(pdfExportPath);
    				                    ren2.setInvoiceInfo(new ReportEngineNew.InvoiceInfo(cn.getNoteNumber(), 4, cn.getCustomer().getNumber()));
    			    		    	PrintingEngineManager.getInstance().connectReportServer();
    			    		    	final ReportEngineNew expRen2 = ren2;
    	                    		   new Thread(){
    	                        		   public void run(){
    	                        			   try {
    													PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(
    															expRen2, wsDesc,
    															Locale.getDefault(), "PDF" ,
    															null, 0);
    												} catch (Exception e) {
    													ExceptionHandler.handle(e,resc.getString("Cannot_Print"));
    												}
    	                        		   }
    	                        	   }.start();
    				        	    	ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step13 : report OFPDF done");
    	                    	}
    	                    	// EMAILSTATUS is set to 1 right after the export threads start,
    	                    	// not after they finish.
    	                    	ProxyAppServer.getInstance().getBillingMgr().updateColumn("CONSIGNMENTNOTE", "EMAILSTATUS", cn.getID(), 1, 4);

    		        	    }//else
    					}//while
    					// All printed notes go out as one report run and one print job; nothing is
    					// printed when every note was emailed or skipped.
    					if (parameters.size()>0){
    						long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    			    		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    			    		ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step2 : printing CN");
    			            PrintingEngineManager.getInstance().print(ren);
    			            // The order form printout uses the customer of the last note in the
    			            // loop, with its parameter appended to the batch list.
    			            if (cn.getCustomer().getCommunicationMethod().getCode().equals("ORDER")){
    			            	ren = prepareOrderFormReport(language, plant);
    		    	    		ReportParam rp2 = new ReportParam(cn.getCustomer().getID());
    		    	    		rp2.setDateValue1(cn.getDeliveryDate());
    		    	    		if (cn.getRoute()!=null) rp2.setNumber2Value(cn.getRoute().getID());
    		    	    		parameters.add(rp2);
    		    	    		long reportRunID2 = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
    			    	    	ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID2));
    		    	    		PrintingEngineManager.getInstance().print(ren);
    			    	    	ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step21 : OF printed");
    			            }
    		                // EMAILSTATUS 0 is written only for cn, the last note of the loop.
    		                ProxyAppServer.getInstance().getBillingMgr().updateColumn("CONSIGNMENTNOTE", "EMAILSTATUS", cn.getID(), 0, 4);
    		    	 }		    	 
             }catch(Exception ex){
             	// Any exception stops the remaining notes and is reported with the Cannot_Print
             	// text; the method then still returns the flag reached so far.
             	ExceptionHandler.handle(ex, resc.getString("Cannot_Print"));
             }    		 
	     ExceptionHandler.addToLog(Calendar.getInstance().getTime()+"  Step3 : printing finished ");
             return isConsignmentNoteToEmail;
     }
	 
	 
	    public void processFinished() {
	        // The belt output is set only for workstations with an output card; the card, port and
	        // channel values come from the workstation settings, followed by the fixed argument
	        // 100.
	        if (workstation.getDigitalOutputCardNumber()>0){
                absConveyerBelt.setParameter(workstation.getDigitalOutputNumberOfCards(), 
                	    workstation.getDigitalOutputCardNumber(), 
                	    workstation.getDigitalOutputPortNumber(), 
                	    workstation.getDigitalOutputChannelNumber(), 
                	    100);
	            absConveyerBelt.setBoardOutput(); 
	        }
	    }
	 
    /**
     * Builds the order form engine with the given language and the plant's name and address. On an
     * error it is still returned with the parameters set so far.
     */
    private ReportEngineNew prepareOrderFormReport(Language language, Plant plant) {
        ReportEngineNew ren = new ReportEngineNew("OrderForm.rpt");
        try {
            ren.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
            ren.setParameter("{?PARAM_MIN_BUSINESSUNIT}", String.valueOf(" "));
            ren.setParameter("{?PARAM_MAX_BUSINESSUNIT}", String.valueOf("ZZZZZZZZZZZZ"));
            ren.setParameter("{?PARAM_MIN_DEPARTMENT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DEPARTMENT}", String.valueOf(999999));
            ren.setParameter("{?PARAM_MIN_DISTRIBUTIONPOINT}", String.valueOf(0));
            ren.setParameter("{?PARAM_MAX_DISTRIBUTIONPOINT}", String.valueOf(999999));
            // Missing street, phone and fax values are written back into the plant as blanks, so
            // the null checks further down always find a value.
            if (plant.getAddress().getStreet()==null) plant.getAddress().setStreet("");
            if (plant.getPhoneNo()==null) plant.setPhoneNo("");
            if (plant.getFaxNo()==null) plant.setFaxNo("");
            ren.setParameter("{?PARAM_PLANT}", plant.getName());
            ren.setParameter("{?PARAM_PLANT_CITY}", plant.getAddress().getCity());
            ren.setParameter("{?PARAM_PLANT_ZIPCODE}", plant.getAddress().getZipCode());
            ren.setParameter("{?PARAM_PLANT_STATE}", plant.getAddress().getState());
            String hlpStr = "";
            if (plant.getAddress().getStreet()!=null) hlpStr = plant.getAddress().getStreet();
            ren.setParameter("{?PARAM_PLANT_ADDRESS}", hlpStr);
            hlpStr = "";
            if (plant.getPhoneNo()!=null) hlpStr = plant.getPhoneNo();
            ren.setParameter("{?PARAM_PLANT_PHONE}", hlpStr);
            hlpStr = "";
            if (plant.getFaxNo()!=null) hlpStr = plant.getFaxNo();
            ren.setParameter("{?PARAM_PLANT_FAX}", hlpStr);
            // The order form is always requested without a page break per department.
            ren.setParameter("{?PARAM_PAGE_PER_DEPARTMENT}", String.valueOf(false));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex,resc.getString("Cannot_Print_OrderForm"));
        }
        return ren;
    }


	 
}
