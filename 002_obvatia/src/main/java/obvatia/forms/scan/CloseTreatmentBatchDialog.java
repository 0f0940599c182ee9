/*
 * Shows a modal dialog for a cleanroom treatment batch that lets the user close it, close it and
 * print its batch cards, leave it open, or cancel. The constructor reads two integer settings from
 * the application server and builds the form from the batch and a server-side item count. It then
 * wires the buttons and blocks in setVisible until the dialog is disposed. Closing sends a closing
 * timestamp to the scan manager. Both closing and leaving the batch open then open a
 * SelectTreatmentBatchJobDialog for the same parent, while card printing is handed to a background
 * thread.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.sql.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class creates a dialog which closes cleanroom treatment batch
 */
public class CloseTreatmentBatchDialog extends JDialog {

    /** Swing elements */
    private ABSResourceBundle res;
    private ABSGridBagPanel mainPanel;
    private JPanel buttonsPanel;
    private JLabel lblTreatmentType;
    private JLabel lblQuantity;
    private JLabel lblCreationDate;
    private JLabel lblClosingDate;
    private JABSRedisplayField txtTreatmentType;
    private JABSRedisplayField txtQuantity;
    private JABSDateField dfCreationDate;
    private JABSDateField dfClosingDate;
    private JABSButton btnCloseBatch;
    private JABSButton btnCloseBatchAndPrintCards;
    private JABSButton btnLeaveBatchOpen;
    private JABSButton btnCancel;
    /**
     * Kept so that the follow-up batch selection dialog is opened for the same parent this dialog
     * was centred on.
     */
    private Container parent;   

    /** Objects */
    private CleanroomBatch batch;


    /** Store define batch treatment setting (enables editing of the closing date) */
    private int systemSettingDefineBatchTreatment;

    /** Store setting of maximum items in batch */
    private int systemSettingInscanMaxBatchQuantity;

    /**
     * Constructor for setting batch
     */
    public CloseTreatmentBatchDialog(Container parent, CleanroomBatch batch) {
        this.parent = parent;
        this.batch = batch;

        // Settings must be read before initialize, which uses them to enable the closing date
        // field and the Leave open button; listeners are attached only after initialize has
        // created the buttons they are added to.
        initializeSystemSettings();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initialize();
        setEventsForComponents();
        pack();
        setLocationRelativeTo(parent);
        // Modality is set before setVisible(true), so that call blocks until the dialog is
        // disposed and the constructor returns only after the user has chosen an action.
        setModal(true);
        setVisible(true);
    }

    /** Retrieving system settings from the application server */
    private void initializeSystemSettings() {
        // Both values are read in one try, so if the first read throws the second is skipped; a
        // failed read only logs and leaves the setting at its default 0, which disables
        // closing-date editing and removes the quantity limit on leaving the batch open.
        try {
            systemSettingDefineBatchTreatment = ProxyAppServer.getInstance().getIntegerSettingValue("DEFINEBATCHTREATMENT");
            systemSettingInscanMaxBatchQuantity = ProxyAppServer.getInstance().getIntegerSettingValue("INSCANMAXBATCHQUANTITY");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error"); // $NON-NLS-1$
        }
    }

    /**
     * Sets events for all components
     */
    private void setEventsForComponents() {
        // Cancel only disposes: no server call is made and no follow-up dialog opens.
        btnCancel.addActionListener(ev -> dispose());
        // The dialog is hidden before closeBatch, which also opens the batch selection dialog;
        // dispose runs only once closeBatch has returned.
        btnCloseBatch.addActionListener(ev -> {
            setVisible(false); // Set dialog invisible
            closeBatch();
            dispose();
        });
        // printBatchCards only submits the printing to a background thread and returns at once, so
        // the cards print concurrently with closeBatch rather than strictly before it.
        btnCloseBatchAndPrintCards.addActionListener(ev -> {
            // first, print all batch cards
            printBatchCards();
            closeBatch();
            setVisible(false); // Set dialog invisible
            dispose();
        });
        // Nothing is sent to the server; the batch stays as it is and the user goes straight back
        // to batch selection.
        btnLeaveBatchOpen.addActionListener(ev -> {
            setVisible(false); // Set dialog invisible
            leaveBatchOpen(); // Call new batch dialog
            dispose();
        });
    }

    /**
     * Initialize components
     */
    private void initialize() {
        // Setting resources and icons
        res = ABSResourceBundle.getBundle("Inscan_Res"); // $NON-NLS-1$
        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
        setIconImage(iconlogo.getImage());

        mainPanel = new ABSGridBagPanel();
        buttonsPanel = new JPanel();

        lblTreatmentType = new JLabel(res.getString("lblTreatmentType"));
        lblQuantity = new JLabel(res.getString("lblQuantity"));
        lblCreationDate = new JLabel(res.getString("lblCreationDateTime"));
        lblClosingDate = new JLabel(res.getString("lblClosingDateTime"));

        // Setting field with batch's treatment type
        txtTreatmentType = new JABSRedisplayField();
        txtTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        txtQuantity = new JABSRedisplayField();
        txtQuantity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // Stays 0 if counting fails, so the quantity field is left empty and the limit check below
        // cannot disable Leave open for any positive limit.
        int batchQuantity = 0;
        // Setting field with batch's quantity
        try {
           batchQuantity = ProxyAppServer.getInstance().getScanMgr().countCleanroomBatchContentsForBatch(batch);
           txtQuantity.setText(String.valueOf(batchQuantity));
        } catch(ServerArchipelException e) {
           ExceptionHandler.handle(e);
        }

        dfCreationDate = new JABSDateField();
        dfCreationDate.setEnabled(false);
        dfClosingDate = new JABSDateField();

        // The closing date is editable only when DEFINEBATCHTREATMENT is non-zero; closeBatch uses
        // whatever date the field returns, or the current time when it returns null.
        if (systemSettingDefineBatchTreatment == 0) {
            dfClosingDate.setEnabled(false);
        }

        btnCloseBatch = new JABSButton(res.getString("btnCloseBatch"));
        btnCloseBatch.setMargin(new Insets(20, 20, 20, 20));
        btnCloseBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Yes.gif"));

        btnCloseBatchAndPrintCards = new JABSButton(res.getString("btnClosePrintBatch"));
        btnCloseBatchAndPrintCards.setMargin(new Insets(20, 20, 20, 20));
        btnCloseBatchAndPrintCards.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/ClosePrint.gif"));
        
        btnLeaveBatchOpen = new JABSButton(res.getString("btnLeaveBatchOpen"));
        btnLeaveBatchOpen.setMargin(new Insets(20, 20, 20, 20));
        btnLeaveBatchOpen.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Pause.gif"));

        // A limit of 0 means no limit; otherwise Leave open is disabled once the batch is full,
        // e.g. with a limit of 50 and 50 counted items 50 <= 50 disables it, while 49 items leave
        // it enabled.
        if ((systemSettingInscanMaxBatchQuantity != 0) && (systemSettingInscanMaxBatchQuantity <= batchQuantity )) {
           btnLeaveBatchOpen.setEnabled(false);
        }

        btnCancel = new JABSButton(res.getString("btnCancel"));
        btnCancel.setMargin(new Insets(20, 20, 20, 20));
        btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));

        setLayout(new BorderLayout());
        add(mainPanel);
        add(buttonsPanel, BorderLayout.SOUTH);

        // The title puts the batch number between two resource strings, separated by single
        // spaces.
        String batchMessage = res.getString("msgBatchSelect1") + " " + batch.getCleanRoomBatchNumber() + " " + res.getString("msgBatchSelect2"); // $NON-NLS-1$
        setTitle(batchMessage);
        
        // Stays null when the batch has no treatment type; the layout below then shows the
        // quantity row in place of the treatment type field.
        String description = null;
        TreatmentType tt = batch.getTreatmentType();
        if (tt != null) {
           DescriptionObject descriptionObject = tt.getDescription(ABSSettings.getCurrentLanguage());
           if (descriptionObject != null && descriptionObject.getDescription() != null) {
             description = descriptionObject.getDescription();
           }

           // if the description in the current language is not available, use default description
           if (description == null) {
             description = tt.getDescription();
           }
        }

        txtTreatmentType.setText(description);

        dfCreationDate.setDate(new Date(batch.getCreationDate().getTime()));

        // Build the dialog with components and layout
        int row = 1;
        // With a treatment type, row 1 holds type and creation date and row 2 quantity and closing
        // date; without one, quantity moves up to row 1 and row 2 holds only the closing date in
        // columns 3 and 4. row++ is a post-increment, so each date goes on the current row before
        // the row advances.
        if (batch.getTreatmentType() != null) {
         mainPanel.addComponent(lblTreatmentType, row, 1);
         mainPanel.addComponent(txtTreatmentType, row, 2);
        } else {
         mainPanel.addComponent(lblQuantity, row, 1);
         mainPanel.addComponent(txtQuantity, row, 2);
        }
        mainPanel.addComponent(lblCreationDate, row, 3);
        mainPanel.addComponent(dfCreationDate, row++, 4);

        if (batch.getTreatmentType() != null) {
           mainPanel.addComponent(lblQuantity, row, 1);
           mainPanel.addComponent(txtQuantity, row, 2);
        }
        mainPanel.addComponent(lblClosingDate, row, 3);
        mainPanel.addComponent(dfClosingDate, row++, 4);

        buttonsPanel.add(btnCloseBatch);
        buttonsPanel.add(btnCloseBatchAndPrintCards);
        buttonsPanel.add(btnLeaveBatchOpen);
        buttonsPanel.add(btnCancel);
    }

    /** Calls closeCleanroomBatch method */
    private void closeBatch() {
        try {
            // getDate is called twice; a null result, such as from an empty field, falls back to
            // the current time in milliseconds.
            long closingTimestamp = dfClosingDate.getDate() != null ? dfClosingDate.getDate().getTime() : System.currentTimeMillis();

            ProxyAppServer.getInstance().getScanMgr().closeCleanroomBatch(batch, 1, closingTimestamp);

        } catch(ServerArchipelException e) {
            // The error is reported here, and the batch selection dialog below still opens whether
            // or not the server call succeeded.
            ExceptionHandler.handle(e);
        }

        // Call new batch dialog
        new SelectTreatmentBatchJobDialog(parent, true);
    }

    /**
     * Runs PrintBatchCards for this batch on a new single-thread executor; shutdown accepts no
     * further tasks but lets the submitted one finish, so the method returns without waiting for
     * the print.
     */
    private void printBatchCards() {
       ExecutorService service = Executors.newSingleThreadExecutor();
       service.submit(new PrintBatchCards(this, batch));
       service.shutdown(); 
    }

    /** Leaves the batch open and shows the batch selection dialog */
    private void leaveBatchOpen() {
        // Call new batch dialog
        new SelectTreatmentBatchJobDialog(parent, true);
    }
}
