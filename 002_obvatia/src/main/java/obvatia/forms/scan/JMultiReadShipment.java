/*
 * Builds a Swing screen on which delivery notes (packing notes) for one customer are gathered into
 * a shipment and then out-scanned, processed or printed. The scanned notes, the bulk note made
 * from them and an optional scanned container are all kept in the shared instance returned by
 * PackingNotesInBulkForMultiReadScanContainer.getInstance(). Each action changes that state and
 * then calls refreshPackingNotes, which rebuilds the list and the button states from it. jbInit
 * must read the module flags and the ID configurations before it builds the container field and
 * the layout, because useContainer depends on both. The F4 action closes the container field's com
 * ports while the multi-read scan dialog runs and reopens them afterwards. F8 processes and/or
 * prints according to a workstation setting and then empties the shared state, as actionDestroy
 * also does.
 */
package obvatia.forms.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.ContainerScanInfo;
import obvatia.bl.scan.ScanException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.delivery.JABSDeliveryNoteSearchField;
import obvatia.forms.delivery.MultiReadScanForDeliveryNoteDialog;
import obvatia.forms.delivery.PrintMultipleDeliveryNotesRunnable;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class JMultiReadShipment extends JABSPresentationObject
{
   /**
    * Reloaded in jbInit; all user texts and messages on this screen come from this bundle.
    */
   private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadShipment_Res");
   private JPanel mainPanelMulti;
   private ABSGridBagPanel northPanelMulti;
   private JPanel centerPanelMulti;
   private JPanel centerLeftPanel;
   private JScrollPane scrollPanePackingNotes;
   private ABSGridBagPanel scannedPackingNotesPanel;
   /**
    * Unique-ID configurations loaded in jbInit, or null when loading failed. Their lengths drive
    * the zero padding in scanContainer, and a null or empty list hides the container field (see
    * useContainer).
    */
   private ArrayList<UniqueIdConfiguration> allConfigurations;
   private JABSDeliveryNoteSearchField srfDeliveryNoteMultiPackingNote;
   /**
    * Module flags are set once by initSystemSettingsAndModules; each one is false whenever its
    * server check throws.
    */
   private boolean hasInternalCalcAndOverallUniqueID;
   private boolean hasTradeModule;
   private boolean hasContainerRecordingKnt;
   /**
    * This is a field rather than a local because refreshPackingNotes updates it inside a lambda.
    * After a refresh it is true only when no scanned note has delivery scans.
    */
   private boolean removeAllButtonActive;
   private JPanel errorMessagePanelMulti;
   private JPanel errorMessagePanelMainMulti;
   private JPanel errorMessagePanelSouthMulti;
   private JLabel errorMessageLabelMulti;
   private JLabel lblCustomer;
   private JLabel lblRedisplayCustomer;
   private JLabel lblRedisplayCustomerDescription;
   private JIDCodeLabel lblPrimaryIDMultiplePackingNote;
   private JIDCodeLabel lblContainerID;
   private JABSFaddingLabel titleDeliverTo;
   private JABSFaddingLabel titlePackingNote;
   private JABSFaddingLabel titleDepartment;
   private JABSFaddingLabel titleConsumptinPoint;
   private JABSFaddingLabel titleDeliveryDate;
   private MultiReadScanForDeliveryNoteDialog multiReadScanDialog;
   private JScanButton btnStartOutscan;
   private JScanButton btnPrintNotes;
   private JScanButton btnRemoveAll;
   private JScanButton btnSkipScanContainer;
   private JPanel fieldsPanel1;
   private JPanel fieldsPanel2;
   private JPanel fieldsPanel3;
   private JPanel fieldsGeneral;
   private JPanel customerPanel;
   private JPanel customerLabelPanel;
   private JPanel customerLabelAndNumberPanel;
   private JIDCodeField txtContainerField;
   /**
    * Set by the container field's focus listener, by focusFields and by the F2 action; it tracks
    * whether scanning currently targets the container field.
    */
   private boolean containerFieldHasFocus;
   private boolean skipScanButtonPressed;
   /**
    * Row counter for refreshPackingNotes. It is a field so the forEach lambda can increment it,
    * and afterwards it equals the number of rows shown.
    */
   private int scannedPackingNotes;
   
   public static final Insets BTN_MARGIN = new Insets(2, 30, 2, 30);
   
   public static final Font LABELS_FONT = new Font(ABSSettings.getABSFontName(), Font.PLAIN, 18);
   
   /**
    * Pixel height given to one packing-note row when the scroll pane is sized.
    */
   public static final int PN_ROW_HEIGHT = 44;
   
   /**
    * Row count at which the list stops growing and scrolls instead: 7 rows of 44 px give a cap of
    * 308 px.
    */
   public static final int MAX_VISIBLE_PNS = 7;

   
   public JMultiReadShipment()
   {
      super();
      setAccessLevel(1);
   }

   /**
    * Builds every component and lays out the screen, and the order matters.
    * initSystemSettingsAndModules sets the flags read by the search-field setup and by
    * useContainer. allConfigurations must be loaded before initContainerField hands it to the
    * field, and before assambleMainPanelMultiplePackingNotes decides whether to show the container
    * row.
    */
   protected void jbInit()
   {
      res = ABSResourceBundle.getBundle("MultiReadShipment_Res");
      this.setLayout(new BorderLayout());
      initSystemSettingsAndModules();
      
      mainPanelMulti = new JPanel(new BorderLayout());
      northPanelMulti = new ABSGridBagPanel();
      centerPanelMulti = new JPanel(new BorderLayout());
      centerLeftPanel = new JPanel(new BorderLayout());
      scannedPackingNotesPanel = new ABSGridBagPanel();
      scrollPanePackingNotes = new JScrollPane(centerLeftPanel);
      scrollPanePackingNotes.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      
      
      lblPrimaryIDMultiplePackingNote = new JIDCodeLabel();
      lblPrimaryIDMultiplePackingNote.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      lblPrimaryIDMultiplePackingNote.setText(res.getString("lblSearchPackingNote"));
      lblPrimaryIDMultiplePackingNote.setLabelFor(srfDeliveryNoteMultiPackingNote);
      lblPrimaryIDMultiplePackingNote.setPreferredSize(new java.awt.Dimension(180, 30));
      lblPrimaryIDMultiplePackingNote.setMinimumSize(new java.awt.Dimension(180, 30));
      lblPrimaryIDMultiplePackingNote.setMaximumSize(new java.awt.Dimension(180, 30));
      lblContainerID = new JIDCodeLabel();
      lblContainerID.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      lblContainerID.setText(res.getString("lblContainerID"));
      lblContainerID.setLabelFor(txtContainerField);
      lblContainerID.setPreferredSize(new java.awt.Dimension(180, 30));
      lblContainerID.setMinimumSize(new java.awt.Dimension(180, 30));
      lblContainerID.setMaximumSize(new java.awt.Dimension(180, 30));

      errorMessagePanelMulti = new JPanel(new BorderLayout());
      errorMessagePanelMainMulti = new ABSGridBagPanel();
      errorMessagePanelSouthMulti = new JPanel();
      
      titleDeliverTo = new JABSFaddingLabel();
      titleDeliverTo.setText(res.getString("titleDeliverTo"));
      titleDeliverTo.setFont(LABELS_FONT);
      titleDeliverTo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      titleDeliverTo.setPreferredSize(new java.awt.Dimension(180, 30));
      titleDeliverTo.setMinimumSize(new java.awt.Dimension(180, 30));
      titleDeliverTo.setMaximumSize(new java.awt.Dimension(180, 30));
      lblCustomer = new JLabel(res.getString("lblCustomer"));
      lblCustomer.setFont(LABELS_FONT);
      lblCustomer.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
      lblCustomer.setPreferredSize(new java.awt.Dimension(110, 30));
      lblCustomer.setMinimumSize(new java.awt.Dimension(110, 30));
      lblCustomer.setMaximumSize(new java.awt.Dimension(110, 30));
      lblRedisplayCustomer = new JLabel();
      lblRedisplayCustomer.setFont(LABELS_FONT);
      lblRedisplayCustomer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      lblRedisplayCustomer.setPreferredSize(new java.awt.Dimension(200,50));
      lblRedisplayCustomerDescription = new JLabel(" ");
      lblRedisplayCustomerDescription.setFont(LABELS_FONT);
      lblRedisplayCustomerDescription.setHorizontalAlignment(SwingConstants.LEFT);
      lblRedisplayCustomerDescription.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
      
      fieldsPanel1 = new JPanel(new BorderLayout());
      fieldsPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      fieldsPanel3 = new JPanel(new BorderLayout());
      fieldsGeneral = new JPanel(new FlowLayout(FlowLayout.LEFT));
      
      customerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      customerLabelPanel = new JPanel(new BorderLayout());
      customerLabelAndNumberPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      
      // The outscan, print and remove-all buttons start disabled; refreshPackingNotes enables them
      // once the shared state holds notes. Because they are not focusable, clicking them does not
      // take focus away from the scan fields.
      btnStartOutscan = new JScanButton(KeyEvent.VK_F4, res.getString("btnStartOutscan"), new StartOutscanAction());
      btnStartOutscan.setFocusable(false);
      btnStartOutscan.setMargin(BTN_MARGIN);
      btnStartOutscan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/outscan.gif"));
      btnStartOutscan.setEnabled(false);
      
      btnPrintNotes = new JScanButton(KeyEvent.VK_F8, res.getString("btnPrintNotes"), new PrintNotesAction());
      btnPrintNotes.setFocusable(false);
      btnPrintNotes.setMargin(BTN_MARGIN);
      btnPrintNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliverynote.gif"));
      btnPrintNotes.setEnabled(false);
      //check delivery note final operation when enter on this form to change text
      if (ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1 ||
          ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3)
      {
         btnPrintNotes.setText("F8 " + res.getString("btnPrintNotes"));
         btnPrintNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/deliverynote.gif"));
      }
      // In actionPrintProcess mode 2 only processes, so the button is relabelled with the
      // processing text and icon. Modes 1 and 3 print, which is why they get the print text above.
      if(ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 2)
      {
         btnPrintNotes.setText("F8 " + res.getString("btnProcessNotes"));
         btnPrintNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Process.gif"));
      }
      
      // Mode 4 neither processes nor prints in actionPrintProcess, so the button is hidden.
      if(ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 4)
      {
         btnPrintNotes.setVisible(false);
      }
      
      btnRemoveAll = new JScanButton(KeyEvent.VK_F10, res.getString("btnRemoveAll"), new RemoveAllAction());
      btnRemoveAll.setFocusable(false);
      btnRemoveAll.setMargin(BTN_MARGIN);
      btnRemoveAll.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/DeleteAll.gif"));
      btnRemoveAll.setEnabled(false);
      
      // F2 runs MoveFocusAction, which moves focus to the delivery note field; the extra listener
      // only records that the button was pressed.
      btnSkipScanContainer = new JScanButton(KeyEvent.VK_F2, res.getString("btnSkipContainer"), new MoveFocusAction());
      btnSkipScanContainer.setMargin(BTN_MARGIN);
      btnSkipScanContainer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveRight.gif"));
      btnSkipScanContainer.setEnabled(true);
      btnSkipScanContainer.addActionListener((ev)->skipScanContainerPressed());
      
      titlePackingNote = new JABSFaddingLabel();
      titlePackingNote.setText(res.getString("titlePackingNote"));
      titlePackingNote.setFont(LABELS_FONT);
      titlePackingNote.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      titlePackingNote.setPreferredSize(new java.awt.Dimension(150, 30));
      titlePackingNote.setMinimumSize(new java.awt.Dimension(150, 30));
      titlePackingNote.setMaximumSize(new java.awt.Dimension(150, 30));
      titleDepartment = new JABSFaddingLabel();
      titleDepartment.setText(res.getString("lblDepartment"));
      titleDepartment.setFont(LABELS_FONT);
      titleDepartment.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      titleDepartment.setPreferredSize(new java.awt.Dimension(200, 30));
      titleConsumptinPoint = new JABSFaddingLabel();
      titleConsumptinPoint.setText(res.getString("titleConsumptinPoint"));
      titleConsumptinPoint.setFont(LABELS_FONT);
      titleConsumptinPoint.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      titleConsumptinPoint.setPreferredSize(new java.awt.Dimension(200, 30));
      titleDeliveryDate = new JABSFaddingLabel();
      titleDeliveryDate.setText(res.getString("titleDeliveryDate"));
      titleDeliveryDate.setFont(LABELS_FONT);
      titleDeliveryDate.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
      titleDeliveryDate.setPreferredSize(new java.awt.Dimension(300, 30));
      
      errorMessageLabelMulti = new JLabel();
      errorMessageLabelMulti.setFont(new Font("Arial", Font.BOLD, 20));
      errorMessageLabelMulti.setForeground(Color.WHITE);
      
      // Loaded here, before initContainerField and the layout, because both of them use the list.
      allConfigurations = getUniqueIdConfigurations();
      
      initSrfDeliveryNoteOrContainerMultiplePackingNotes();
      initContainerField();
      
      assambleMainPanelMultiplePackingNotes();
      
      add(mainPanelMulti);
   }
      
   private void skipScanContainerPressed()
   {
      skipScanButtonPressed = true;
   }

   /**
    * Asks the configuration manager for the unique-ID configurations that match a packageType
    * condition with value 3 and a businessUnit condition. On any failure the error is shown in a
    * dialog and null is returned, which useContainer treats like an empty list.
    */
   private ArrayList<UniqueIdConfiguration> getUniqueIdConfigurations()
   {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("packageType", 1, Integer.valueOf(3), 9);
      sc.addCondition("businessUnit", 13, null, 9);

      try
      {
         return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
      }
      catch(Exception e)
      {
         ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieve"));
         return null;
      }
 
   }
   
   /**
    * Marks the notes as in progress, then processes and/or prints them according to the
    * workstation's note mode: 1 does both, 2 only processes, 3 only prints, and any other value
    * does neither. A note of origin 14 is handled as a bulk, so every note in the shared state is
    * updated; otherwise only the given note is. On success the shared state is emptied and the
    * container field cleared. If a server call throws, the exception is handled and the state is
    * kept, so the notes stay listed.
    */
   private void actionPrintProcess(PackingNote packingNote)
   {
      try
      {
         if(packingNote.getOrigin() == 14)
         {
            List<PackingNote> childPackingNotes = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();
            ProxyAppServer.getInstance().getDeliveryMgr().updateStatusInProgressForPackingNotesMultiReadShipment(childPackingNotes);
         }
         else
         {
            List<PackingNote> childPackingNotes = new ArrayList<PackingNote>();
            childPackingNotes.add(packingNote);
            ProxyAppServer.getInstance().getDeliveryMgr().updateStatusInProgressForPackingNotesMultiReadShipment(childPackingNotes);
         }
         if (ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1
            || ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 2)
         {
            processDeliveryNotes(packingNote);
         }
         if (ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 1
            || ABSSettings.getWorkstationSettings().getDelNotePrintAndProcessing() == 3)
         {
            // This runs before clearPackingNotes below, so the notes list handed to the print task
            // is fetched while the shared state still holds the notes.
            printDeliveryNote();
         }
         PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
         if(useContainer())
         {
            txtContainerField.setText("");
         }
      }
      catch (ServerArchipelException e)
      {
         ExceptionHandler.handle(e);
      }
   }

   /**
    * If a container was scanned, it is first linked on the server to the bulk note and the scanned
    * notes; a failure there is handled and processing still goes on. The note is then processed as
    * a bulk with its linked notes (origin 14) or as a single note. Errors from those calls go to
    * the caller, which skips printing and keeps the state.
    */
   private void processDeliveryNotes(PackingNote packingNote) throws ServerArchipelException
   {
      //if there is container scanned go and link containers with the packings
      ContainerScanInfo containerScanInfo = PackingNotesInBulkForMultiReadScanContainer.getInstance().getContainerScanInfo(); 
      if(containerScanInfo != null)
      {
         try
         {
            //get the bulk packing note
            PackingNote bulkPackingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
            List<PackingNote> scannedNotes = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();
            ProxyAppServer.getInstance().getDeliveryMgr().updateContainersForMultiReadPackingNotes(containerScanInfo.getContainerID(), bulkPackingNote, scannedNotes);
         }
         catch (ServerArchipelException e)
         {
            ExceptionHandler.handle(e);
         }
      }
      if(packingNote.getOrigin() == 14)
      {
         ProxyAppServer.getInstance().getDeliveryMgr().processPackingNotesLinkedToBulkDeliveryNote(packingNote, false);
      }
      else
      {
         ProxyAppServer.getInstance().getDeliveryMgr().processSinglePackingNoteFromMultiReadOutscan(packingNote);
      }
   }

   /**
    * Prints on a new single-thread executor so the screen is not blocked. shutdown lets the one
    * submitted task finish and then ends the thread, and the executor accepts no further tasks.
    */
   private void printDeliveryNote()
   {
      ExecutorService service = Executors.newSingleThreadExecutor();
      //print notes
      service.submit(new PrintMultipleDeliveryNotesRunnable(PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes(), "MultireadShipment"));
      service.shutdown();
   }
   
   /**
    * Has the server create a bulk note from all notes in the shared state and stores it there, so
    * later F4 presses only refresh its lines. After handling a server error it returns null, which
    * makes the F4 action stop.
    */
   private PackingNote createNewBulkPackingNote()
   {
      try
      {
         List<PackingNote> childPackingNotes = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();
         PackingNote packingNote = ProxyAppServer.getInstance().getDeliveryMgr().createBulkPakingNoteForOutscanMultiRead(childPackingNotes);
         PackingNotesInBulkForMultiReadScanContainer.getInstance().setBulkPackingNote(packingNote);
         return packingNote;
      }
      catch (ServerArchipelException e)
      {
         ExceptionHandler.handle(e);
         return null;
      }
   }
   
   /**
    * Brings the lines of an existing bulk note in line with the current notes on the server.
    * Errors are handled here and not passed on, so the F4 action continues.
    */
   private void refreshPackingNoteLinesForBulk(PackingNote bulkPackingNote, List<PackingNote> packingNotes)
   {
      try
      {
         ProxyAppServer.getInstance().getDeliveryMgr().refreshLinesOnBulkPackingNote(bulkPackingNote, packingNotes);
      }
      catch (ServerArchipelException e)
      {
         ExceptionHandler.handle(e);
      }
   }

   /**
    * Puts the input row, the customer row with its buttons and the column header in the north
    * panel, the note list in the center, and the message area in the south. The container label,
    * field and F2 button are added only when useContainer is true, so without container scanning
    * only the delivery note field is shown.
    */
   private void assambleMainPanelMultiplePackingNotes()
   {
      int row = 1;
      mainPanelMulti.add(northPanelMulti, BorderLayout.NORTH);
      mainPanelMulti.add(centerPanelMulti, BorderLayout.CENTER);
      mainPanelMulti.add(errorMessagePanelMulti, BorderLayout.SOUTH);
      centerPanelMulti.add(scrollPanePackingNotes, BorderLayout.NORTH);
      centerLeftPanel.add(scannedPackingNotesPanel, BorderLayout.WEST);
      if(useContainer())
      {
         fieldsPanel1.add(lblContainerID, BorderLayout.NORTH);
         fieldsPanel1.add(txtContainerField, BorderLayout.SOUTH);
         fieldsPanel2.add(btnSkipScanContainer);
         fieldsGeneral.add(fieldsPanel1);
         fieldsGeneral.add(fieldsPanel2);
      }
      fieldsPanel3.add(lblPrimaryIDMultiplePackingNote, BorderLayout.NORTH);
      fieldsPanel3.add(srfDeliveryNoteMultiPackingNote, BorderLayout.SOUTH);
      fieldsGeneral.add(fieldsPanel3);
      
      
      
      // row goes 1, 2, 3: the input fields, then the deliver-to title, then the customer panel.
      // addHeader places the column titles in row 7, below them.
      northPanelMulti.addComponent(fieldsGeneral, row++, 1, 4, 1);
      northPanelMulti.addFilledComponent(titleDeliverTo, row++, 1, 4, 1, GridBagConstraints.HORIZONTAL);
      customerLabelAndNumberPanel.add(lblCustomer);
      customerLabelAndNumberPanel.add(lblRedisplayCustomer);
      customerLabelPanel.add(customerLabelAndNumberPanel, BorderLayout.NORTH);
      customerLabelPanel.add(lblRedisplayCustomerDescription, BorderLayout.SOUTH);
      customerPanel.add(customerLabelPanel);
      customerPanel.add(btnStartOutscan);
      customerPanel.add(btnPrintNotes);
      customerPanel.add(btnRemoveAll);
      northPanelMulti.addComponent(customerPanel, row, 1, 4, 3);
      addHeader();

      errorMessagePanelMulti.add(errorMessagePanelMainMulti);
      errorMessagePanelMulti.add(errorMessagePanelSouthMulti, BorderLayout.SOUTH);
      errorMessagePanelMainMulti.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
      errorMessagePanelSouthMulti.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
      errorMessagePanelMainMulti.add(errorMessageLabelMulti);
   }

   /**
    * The search field is created with this screen as its argument. It is filtered by packing
    * department, special-order origin and business unit, with the printed-notes filter switched
    * off. The internal-processing and sales-order filters depend on the module flags, so
    * initSystemSettingsAndModules must have run first. Entering a note calls
    * actionScanPackingNote.
    */
   private void initSrfDeliveryNoteOrContainerMultiplePackingNotes()
   {
      srfDeliveryNoteMultiPackingNote = new JABSDeliveryNoteSearchFieldOutscanMultiReadMultiplePackingNote(this);
      srfDeliveryNoteMultiPackingNote.setPreferredSize(new Dimension(300, 30));
      srfDeliveryNoteMultiPackingNote.setFont(new Font(ABSSettings.getABSFontName(), Font.PLAIN, 20));
      srfDeliveryNoteMultiPackingNote.setFilterForPackingDepartment(true, true); 
      srfDeliveryNoteMultiPackingNote.setFilterForOriginSpecialOrder(true); 
      srfDeliveryNoteMultiPackingNote.setFilterForBusinessUnit(true);
      srfDeliveryNoteMultiPackingNote.setFilterForPrintedNotes(false);
      if (hasInternalCalcAndOverallUniqueID)
      {
         srfDeliveryNoteMultiPackingNote.setFilterForInternalProcessingBU(true);
      }
      if (hasTradeModule)
      {
         srfDeliveryNoteMultiPackingNote.setFilterForOriginSalesOrder(true);
      }
      SelectionCriteria sc = createSelectionCriteriaForDeliveryNoteField();
      srfDeliveryNoteMultiPackingNote.setAdditionalSelectionCriteria(sc); 
      srfDeliveryNoteMultiPackingNote.addActionListener(new DeliveryNoteMultiPackingNoteActionListener() );

   }

   /**
    * A scan on the field triggers scanContainer. When the field gains focus, the F2 button goes
    * back to its skip text and right arrow, undoing the scan-container text that scanContainer
    * sets after a successful scan.
    */
   private void initContainerField()
   {
      txtContainerField = new JIDCodeField();
      txtContainerField.setPreferredSize(new Dimension(300, 30));
      txtContainerField.setFont(new Font(ABSSettings.getABSFontName(), Font.PLAIN, 20));
      txtContainerField.setUniqueIdConfigurations(allConfigurations);
      txtContainerField.addScanListener((ev)-> scanContainer());
      txtContainerField.addFocusListener(new FocusListener()
      {
         @Override
         public void focusGained(FocusEvent e)
         {
            containerFieldHasFocus = true;
            btnSkipScanContainer.setText("F2 " + res.getString("btnSkipContainer"));
            btnSkipScanContainer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveRight.gif"));
         }
         
         @Override
         public void focusLost(FocusEvent e)
         {
            containerFieldHasFocus = false;
         }
      });
   }

   /**
    * Each module check has its own try block, so a failure in one only sets that flag to false and
    * the others are still read. The internal-calc flag needs both the module and the overall
    * unique garment ID database setting.
    */
   private void initSystemSettingsAndModules()
   {
      hasInternalCalcAndOverallUniqueID = false;
      try 
      {
         hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") && 
            ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();  
      }
      catch (Exception ex) 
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
      
      hasContainerRecordingKnt = false;
      try 
      {
         hasContainerRecordingKnt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
      }
      catch (Exception e) 
      {
         hasContainerRecordingKnt = false; 
      }
   }
   
   /**
    * Runs UI updates on the event dispatch thread. If the caller is already on it, the update runs
    * directly, since invokeAndWait throws when called from that thread. Otherwise the caller
    * blocks until the update is done. A failure while waiting is only logged.
    */
   private void showMessage(Runnable doRun)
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
    * true shows the message in white on a red panel. false clears the text and background, which
    * is how earlier errors are removed after a good scan.
    */
   private void showErrorMessageMultiPackingNote(final boolean error, final String message)
   {
      showMessage( () ->
      {
         if(error)
         {
            errorMessagePanelMainMulti.setBackground(ABSStyleProperties.NEW_RED_COLOR);
            errorMessagePanelMainMulti.revalidate();
            errorMessageLabelMulti.setText(message);
         }
         else
         {
            errorMessagePanelMainMulti.setBackground(null);
            errorMessageLabelMulti.setText(null);
         }
      });
   }

   /**
    * Adds ten origin conditions (values 6, 7, 2, 4 and 8 to 13) as extra criteria for the delivery
    * note search field.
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
   
   /**
    * Shows the customer number on one label and the customer name, centered as HTML text, below
    * it.
    */
   private void redisplayDeliverTo(Customer customer)
   {
      lblRedisplayCustomer.setText(String.valueOf(customer.getNumber()));
      lblRedisplayCustomerDescription.setText("<html><center>" + customer.getName() + "</center></html>");
      lblRedisplayCustomer.setFont(new Font(ABSSettings.getABSFontName(), Font.PLAIN, 18));
   }
   
   /**
    * Handles a delivery note entered in the search field. The note is reloaded from the server and
    * checked in turn: it must still exist and meet the workstation's delivery-date limit. When
    * notes are already collected, it must also not carry a bulk ID, and the current bulk must
    * still accept notes. If the server finds a bulk for the note, that bulk replaces the shared
    * state; otherwise the note is added when it is new. Each rejection shows an inline message and
    * leaves the shared state as it was.
    */
   private void actionScanPackingNote()
   {
      PackingNote pn = srfDeliveryNoteMultiPackingNote.getSelectedNote();
      // Selecting the text lets the next scan overwrite it when the note is rejected;
      // refreshPackingNotes empties the field on success.
      srfDeliveryNoteMultiPackingNote.getEditor().selectAll();
      if(pn != null)
      {
         try
         {
            //reload this packing note by id
            pn = (PackingNote)ProxyAppServer.getInstance().getHelperMgr().genericLoad(pn.getID(), PackingNote.class);
            if( pn == null) //the packing note no longer exists
            {
               showErrorMessageMultiPackingNote(true, res.getString("msgPackingNote") + " " + srfDeliveryNoteMultiPackingNote.getText() + " "  + res.getString("msgPackingNoteDoesNotExist"));
               return;
            }
            
            // History mode 1 rejects any note dated before today. Mode 2 allows a week back: on
            // day 10, today minus 7 is day 3, so a note dated day 2 compares below it and is
            // rejected, while one dated day 3 is accepted. Other modes have no date limit.
            if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() == 1
               && ABSUtil.compareSQLDates(pn.getDeliveryDate(), new Date()) < 0)
            {
               showErrorMessageMultiPackingNote(true, res.getString("msgDeliveryDateInPast"));
               return;
            }
            if(ABSSettings.getWorkstationSettings().getDelNoteHistoryConsult() == 2
                && ABSUtil.compareSQLDates(pn.getDeliveryDate(),ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), -7)) < 0)
            {
               showErrorMessageMultiPackingNote(true, res.getString("msgDeliveryDateInPast"));
               return;
            }
            // This check applies only while notes are already collected: a note with a bulk ID
            // cannot join them. With an empty collection such a note falls through to the bulk
            // lookup below.
            if(!PackingNotesInBulkForMultiReadScanContainer.getInstance().isEmpty() &&  pn.getBulkPackingNoteID() > 0)
            {
               showErrorMessageMultiPackingNote(true, res.getString("msgPackingNoteAlreadyAttachedToABulk"));
               return;
            }
            
            if(!PackingNotesInBulkForMultiReadScanContainer.getInstance().isEmpty()) //empty means there are no packing notes added to the 'bulk'
            {
               final PackingNote bulkPackingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
               // A saved bulk (ID above 0) whose note number already has delivery scans accepts no
               // more notes; see shouldAllowChangesOnPackingNotes.
               if(bulkPackingNote != null && bulkPackingNote.getID() > 0 && !shouldAllowChangesOnPackingNotes(PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote().getNoteNumber()))
               {
                  showErrorMessageMultiPackingNote(true, res.getString("msgCannotAttachANewPackingNoteToAAlreadyScannedBulk"));
                  return;
               }
            }

            /*
             * if the scanned packing note already belongs to a bulk, load that bulk with all its child packing notes
             */
            List<PackingNote> childPackingNotes = ProxyAppServer.getInstance().getScanMgr().findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(pn.getNoteNumber());
            // When the server returns child notes, the collection is replaced by them together
            // with their bulk note, which is loaded by the first child's bulk ID. The customer
            // shown is then the bulk's.
            if(childPackingNotes != null && !childPackingNotes.isEmpty())
            {
               PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();

               PackingNote bulkPackingNote = (PackingNote) ProxyAppServer.getInstance().getHelperMgr().genericLoad(childPackingNotes.get(0).getBulkPackingNoteID(), PackingNote.class); 
               PackingNotesInBulkForMultiReadScanContainer.getInstance().setAllPackingNotes(childPackingNotes, bulkPackingNote);
               this.redisplayDeliverTo(bulkPackingNote.getCustomer()); 
               refreshPackingNotes();
               return;
            }
            else //clear possible error messages
            {
               showErrorMessageMultiPackingNote(false, null);
            }
            if( !PackingNotesInBulkForMultiReadScanContainer.getInstance().contains(pn)) //check if the packing note is already added to the bulk
            {
                try
                {
                   // addPackingNote signals a note of another customer, or one that fails
                   // validation, through the exceptions caught below. The customer is shown only
                   // after a successful add.
                   PackingNotesInBulkForMultiReadScanContainer.getInstance().addPackingNote(pn);
                   this.redisplayDeliverTo(pn.getCustomer()); 
                   // Both paths end in refreshPackingNotes. The lines of a saved bulk are synced
                   // by the F4 action through refreshPackingNoteLinesForBulk.
                   if(PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes().size() > 1)
                   {
                      final PackingNote bulkPackingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
                      if(bulkPackingNote != null && bulkPackingNote.getID() > 0)
                      {
                         refreshPackingNotes();
                         return;
                      }
                   }
                   refreshPackingNotes();
                }
                catch(PackingNotesInBulkForMultiReadScanContainer.NotSameCustomerException nse)
                {
                   showErrorMessageMultiPackingNote(true, res.getString("msgPackingNoteDoesNotHaveTheSameCustomer"));
                }
                catch(PackingNotesInBulkForMultiReadScanContainer.AddPackingNoteValidationException ave)
                {
                   showErrorMessageMultiPackingNote(true, res.getString("msgNotValid"));
                }
            }
            else
            {
               //a packing note already in the bulk is only accepted again if it was the last one scanned
               int size = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes().size();
               // The note number is compared with the last element, so rescanning the note just
               // added is silently ignored, while any other duplicate shows the message. The list
               // is not refreshed in either case.
               long lastScannedPnNumber = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes().get(size-1).getNoteNumber();
               if(lastScannedPnNumber != pn.getNoteNumber())
               {
                  showErrorMessageMultiPackingNote(true, res.getString("msgPackingNoteAlreadyAttachedToABulk"));
               }
               return;
            }
            
         }
         catch(Exception e)
         {
            ExceptionHandler.handle(e, e.getMessage());
         }
      }
      
   }

   /**
    * Looks up a scanned container and stores it in the shared state for processDeliveryNotes. A
    * code the field did not accept as a scan is zero-padded to the first configuration, in list
    * order, that is longer than the code: with lengths 10 then 12, "123" becomes "0000000123". A
    * code at least as long as every configuration is rejected as invalid.
    */
   private void scanContainer()
   {
      String IDCode = txtContainerField.getText();
      ContainerScanInfo containerScanInfo = null;
      boolean validID = false;
      if(!txtContainerField.isScanOk())
      {
         //pad the code with leading zeros to the first configuration that is longer than the code
         for(UniqueIdConfiguration uic : allConfigurations)
         {          
            if(IDCode.length() < uic.getLength())
            {
               IDCode = ABSUtil.LeftPad(IDCode, uic.getLength(), '0');
               txtContainerField.setText(IDCode);
               validID = true;
               break;
            }
         }
      }
      else
      {
         validID = true;
      }
      if(!validID)
      {
         showErrorMessageMultiPackingNote(true, res.getString("msgInvalidID"));
         return;
      }
      
      try
      {
         containerScanInfo = ProxyAppServer.getInstance().getScanMgr().getContainerInfoForScan(IDCode);
         if(containerScanInfo == null)
         {
            showErrorMessageMultiPackingNote(true, res.getString("msgSuchContainerDoesNotExist"));
            return;
         }
         // A container owned by a business unit (owner ID above -1) other than the current one is
         // refused unless it is flagged for use by other units. An owner ID of -1 or below always
         // passes.
         if(containerScanInfo.getOwnerBU_ID() > -1 && containerScanInfo.getOwnerBU_ID() != ABSSettings.getCurrentBusinessUnit().getID() && !containerScanInfo.isUsedByOtherBU())
         {
            showErrorMessageMultiPackingNote(true, res.getString("msgContainerCannotBeUsedByThisBU"));
            return;
         }
         // On success the F2 button switches to the scan-container text with a left arrow, and
         // focus moves on to the delivery note field.
         PackingNotesInBulkForMultiReadScanContainer.getInstance().setContainerScanInfo(containerScanInfo);
         showErrorMessageMultiPackingNote(false, null);
         btnSkipScanContainer.setText("F2 " + res.getString("btnScanContainer"));
         btnSkipScanContainer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/MoveLeft.gif"));
         srfDeliveryNoteMultiPackingNote.requestFocus();
      }
      catch (ScanException e)
      {
         // Scan errors are shown in the inline message area, while server errors go through the
         // exception handler.
         showErrorMessageMultiPackingNote(true, e.getMessage());
      }
      catch(ServerArchipelException se)
      {
         ExceptionHandler.handle(se);
      }
   }


   /**
    * Clears the customer display and disables the outscan, remove-all and print buttons, which is
    * the state for an empty collection.
    */
   private void refreshDeliverToComponents()
   {
      lblRedisplayCustomer.setText(null);
      lblRedisplayCustomerDescription.setText(null);
      btnStartOutscan.setEnabled(false);
      btnRemoveAll.setEnabled(false);
      btnPrintNotes.setEnabled(false);
   }
   
   /**
    * Rebuilds the note list from the shared state and sets the buttons from it. Each row receives
    * a listener that calls this method again, so an action from a row redraws the whole list.
    * Remove-all is enabled only when every note still allows changes, which costs one server check
    * per note. A row is flagged when its delivery date differs from the first note's.
    */
   private void refreshPackingNotes()
   {
      scannedPackingNotesPanel.removeAll();
      // Empties the search field so the next scan starts fresh; scannedPackingNotes restarts at 0
      // and ends as the row count.
      srfDeliveryNoteMultiPackingNote.setText("");
      scannedPackingNotes = 0;
      List<PackingNote> PNs = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();
      final PackingNote firstPackingNote = PNs.isEmpty() ? null : PNs.get(0);
      // Starts as true and is ANDed for each note, so a single note with delivery scans disables
      // remove-all.
      removeAllButtonActive = true;
      PNs.forEach((pn)->
      {
         boolean shouldAllowChangesOnPackingNote = shouldAllowChangesOnPackingNotes(pn.getNoteNumber());
         removeAllButtonActive = removeAllButtonActive && shouldAllowChangesOnPackingNote;
         scannedPackingNotesPanel.addFilledComponent(new PackingNoteShipmentPanel(pn, (ev) -> refreshPackingNotes(), shouldAllowChangesOnPackingNote, 
            firstPackingNote != null ? ABSUtil.compareSQLDates(pn.getDeliveryDate(),firstPackingNote.getDeliveryDate()) != 0 : false), 
            ++scannedPackingNotes, 1, 5, 1, GridBagConstraints.HORIZONTAL);
      });
      
      // With an empty collection the buttons are turned off and the customer is cleared. Otherwise
      // outscan and print are turned on, and remove-all follows the flag.
      if(PackingNotesInBulkForMultiReadScanContainer.getInstance().isEmpty())
      {
         refreshDeliverToComponents();
      }
      else
      {
         btnStartOutscan.setEnabled(true);
         if(removeAllButtonActive)
         {
            btnRemoveAll.setEnabled(true);
         }
         else
         {
            btnRemoveAll.setEnabled(false);
         }
         btnPrintNotes.setEnabled(true);
      }
      
      // The scroll pane is sized to rows × 44 px: 3 notes give 132 px and no notes give 0. From 7
      // notes on it stays at 7 × 44 = 308 px, and the remaining rows scroll.
      if(scannedPackingNotes < MAX_VISIBLE_PNS)
      {
         scrollPanePackingNotes.setMaximumSize(new Dimension(1200,scannedPackingNotes * PN_ROW_HEIGHT));
         scrollPanePackingNotes.setMinimumSize(new Dimension(1200,scannedPackingNotes * PN_ROW_HEIGHT));
         scrollPanePackingNotes.setPreferredSize(new Dimension(1200,scannedPackingNotes * PN_ROW_HEIGHT));
      }
      else
      {
         scrollPanePackingNotes.setMaximumSize(new Dimension(1200,MAX_VISIBLE_PNS * PN_ROW_HEIGHT));
         scrollPanePackingNotes.setMinimumSize(new Dimension(1200,MAX_VISIBLE_PNS * PN_ROW_HEIGHT));
         scrollPanePackingNotes.setPreferredSize(new Dimension(1200,MAX_VISIBLE_PNS * PN_ROW_HEIGHT));
      }
      updateUI();
   }
   
   /**
    * The column titles go in row 7, columns 1 to 4 of the north panel, under the rows placed by
    * assambleMainPanelMultiplePackingNotes.
    */
   private void addHeader()
   {
         northPanelMulti.addFilledComponent(titlePackingNote, 7, 1, 1, 1, GridBagConstraints.HORIZONTAL);
         northPanelMulti.addFilledComponent(titleDepartment, 7, 2, 1, 1, GridBagConstraints.HORIZONTAL);
         northPanelMulti.addFilledComponent(titleConsumptinPoint, 7, 3, 1, 1, GridBagConstraints.HORIZONTAL);
         northPanelMulti.addFilledComponent(titleDeliveryDate, 7, 4, 1, 1, GridBagConstraints.HORIZONTAL);
   }

   /**
    * Container scanning needs the KNT module, the workstation's container setting, and at least
    * one unique-ID configuration; a null list from a failed load counts as none.
    */
   private boolean useContainer()
   {
      if(hasContainerRecordingKnt && ABSSettings.getWorkstationSettings().isAllowScanContainers())
      {
         return !(allConfigurations == null || allConfigurations.isEmpty());
      }
      else
         return false;
   }
   
   /**
    * Opens the container field's com ports and makes the field editable again. The F4 action calls
    * this in a finally block after the scan dialog.
    */
   public void openComports() throws Exception
   {
      txtContainerField.openComPorts();
      txtContainerField.setEditable(true);
      txtContainerField.setEnabled(true);
   }
   
   /**
    * Closes the container field's com ports and locks the field. The F4 action does this before it
    * opens the scan dialog.
    */
   public void closeComports()
   {
      txtContainerField.closeComPorts();
      txtContainerField.setEditable(false);
      txtContainerField.setEnabled(false);
   }
   
   /**
    * A note may still be changed only while it has no delivery scans. A server error is handled
    * and returns false, so the note is treated as locked.
    */
   private boolean shouldAllowChangesOnPackingNotes(long packingNoteNumber)
   {
      try
      {
         return !ProxyAppServer.getInstance().getScanMgr().hasDeliveryScansForPackingNote(packingNoteNumber);
      }
      catch (ServerArchipelException e)
      {
         ExceptionHandler.handle(e);
         return false;
      }
   }

   
   @Override
   public void actionDestroy()
   {
      // After the normal teardown, the shared collection is emptied so that a later screen using
      // the same instance starts with no notes.
      super.actionDestroy();
      if(multiReadScanDialog != null)
      {
         multiReadScanDialog.dispose();
      }
      PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
   }
   
   /**
    * Puts the cursor on the container field when container scanning is on, and on the delivery
    * note field otherwise. The null checks cover calls made before jbInit has built the fields.
    */
   public void focusFields()
   {  
      if(useContainer())
      {  
         if(txtContainerField != null)
         {
            txtContainerField.requestFocus();
            containerFieldHasFocus = true;
         }
      }
      else
      {
         if(srfDeliveryNoteMultiPackingNote != null)
         {
            containerFieldHasFocus = false;
            srfDeliveryNoteMultiPackingNote.requestFocus();
         }
      }
   }


   /** A delivery note was entered in the field: it is added to the bulk. */
   private class DeliveryNoteMultiPackingNoteActionListener implements java.awt.event.ActionListener
   {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
         actionScanPackingNote();
      }
   }

   /**
    * F8: the delivery notes of the bulk are processed and printed (the bulk note when there is
    * one, else the first note).
    */
   private class PrintNotesAction extends javax.swing.AbstractAction
   {
      /**
       * Uses the bulk note when one exists, otherwise the first collected note; with neither there
       * is nothing to do.
       */
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
         PackingNote packingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
         if (packingNote == null && !PackingNotesInBulkForMultiReadScanContainer.getInstance().isEmpty())
         {
            packingNote = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes().get(0);
         }
         if (packingNote == null)
         {
            return;
         }
         // actionPrintProcess empties the collection on success, so the refresh then shows an
         // empty list; on failure the notes stay listed.
         actionPrintProcess(packingNote);
         refreshPackingNotes();
         refreshDeliverToComponents();
         focusFields();
      }
   }

   /**
    * F4: the tags of the delivery notes scanned are read by the multi-read scanner (screen 15).
    * With more than one delivery note they are out-scanned on a bulk delivery note, made on the
    * server the first time and brought up to date with the notes afterwards. When the scanner
    * window is closed with print/process, the notes are processed and printed; when adjustments
    * were saved, the screen starts again empty.
    */
   private class StartOutscanAction extends javax.swing.AbstractAction
   {
      /**
       * Guards against the F4 key when the button is disabled or nothing has been collected.
       */
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
         if (!btnStartOutscan.isEnabled() || PackingNotesInBulkForMultiReadScanContainer.getInstance().isEmpty())
         {
            return;
         }
         List<PackingNote> notes = PackingNotesInBulkForMultiReadScanContainer.getInstance().getAllPackingNotes();
         PackingNote noteToScan;
         // Several notes go through a bulk note, which is created on the first F4 and has its
         // lines refreshed on later ones. A single note is used as it is.
         if (notes.size() > 1)
         {
            noteToScan = PackingNotesInBulkForMultiReadScanContainer.getInstance().getBulkPackingNote();
            if (noteToScan == null || noteToScan.getID() <= 0)
            {
               noteToScan = createNewBulkPackingNote();
            }
            else
            {
               refreshPackingNoteLinesForBulk(noteToScan, notes);
            }
         }
         else
         {
            noteToScan = notes.get(0);
         }
         // Bulk creation failed, and the error has already been handled.
         if (noteToScan == null)
         {
            return;
         }
         closeComports();
         try
         {
            java.awt.Frame frame = (java.awt.Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, JMultiReadShipment.this);
            obvatia.bl.applicationaccess.CountInfo countInfo = new obvatia.bl.applicationaccess.CountInfo();
            if (ABSSettings.getWorkstationSettings() != null)
            {
               countInfo.setWorkstationID(ABSSettings.getWorkstationSettings().getID());
            }
            countInfo.setDialogType(15);
            countInfo.setCountDate(new java.sql.Date(System.currentTimeMillis()));
            // A one-element array so the anonymous dialog subclass can set the flag. It records
            // that print/process was chosen in the dialog and is read after showDialog returns.
            final boolean[] printRequested = {false};
            MultiReadScanDialog dialog = new MultiReadScanDialog(frame, JMultiReadShipment.this, countInfo, 15)
            {
               protected void actionPrintProcess()
               {
                  super.actionPrintProcess();
                  printRequested[0] = true;
               }
            };
            dialog.showDialog(frame);
            // Print/process takes priority; otherwise the collection is emptied when the dialog
            // asks for clean-up.
            if (printRequested[0])
            {
               actionPrintProcess(noteToScan);
            }
            else if (dialog.shouldCleanUpParentDialog())
            {
               PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
            }
         }
         catch (Exception ex)
         {
            ExceptionHandler.handle(ex);
         }
         finally
         {
            // The ports are reopened even if the dialog threw, so the container field works again.
            try
            {
               openComports();
            }
            catch (Exception ex)
            {
               ExceptionHandler.handle(ex);
            }
         }
         // Redraws from the shared state whichever branch ran, including after an early failure
         // inside the dialog.
         refreshPackingNotes();
         focusFields();
      }
   }

   /** F10: all delivery notes are taken out of the bulk. */
   private class RemoveAllAction extends javax.swing.AbstractAction
   {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
         // Empties the shared collection; the refresh then shows an empty list, and
         // refreshDeliverToComponents resets the customer and the buttons.
         PackingNotesInBulkForMultiReadScanContainer.getInstance().clearPackingNotes();
         refreshPackingNotes();
         refreshDeliverToComponents();
         focusFields();
      }
   }

   /** F2: the container is skipped, the delivery notes are scanned next. */
   private class MoveFocusAction extends javax.swing.AbstractAction
   {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
         // Only moves focus; a container already scanned stays in the shared state.
         containerFieldHasFocus = false;
         srfDeliveryNoteMultiPackingNote.requestFocus();
      }
   }
}
