/*
 * Shows one cleanroom batch, loaded by ID from the application server, with its piece count,
 * weight, creation date and today's date, and offers to close it, close and print it, reject it or
 * cancel. The constructor loads the batch first and builds and shows the window only when loading
 * succeeds. It reads the weight unit setting before building the components, because that setting
 * becomes the weight label. Closing and printing go straight to the server when the system user
 * has an employee; otherwise a PrintCleanroomBatchDialog takes over, and rejecting opens a
 * CleanroomBatchRejectionDialog. Direct closing, the cancel button and the window's close box each
 * call back into the parent presentation object so it can clear or re-enable its fields.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.Employee;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Diese Klasse bietet Anzeige fuer den Benutzer an, wo er Schliessen der Charge bekommt.
 *
 */
public class CloseCleanroomBatchDialog extends JDialog
{

    /**
     * Loaded again at the start of initialize, so the texts read there come from the same bundle
     * name.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle ("CleanroomBatch_Res");

    // Main Panels
    ABSGridBagPanel mainPanel;

    // Label
    private JLabel lblCreationDate;
    private JLabel lblClosingDate;
    private JLabel lblPieces;
    private JLabel lblKilograms;

    /**
     * Display fields filled once by setFieldsValues; nothing in this class reads their text back.
     */
    private JABSRedisplayField txtPieces;
    private JABSRedisplayField txtKilograms;
    private JABSRedisplayField txtCreationDate;
    private JABSRedisplayField txtClosingDate;

    // Buttons
    private JABSButton btnCloseBatch;
    private JABSButton btnCloseAndPrint;
    private JABSButton btnReject;
    private JABSCancelButton btnCancel;

    /**
     * Batch data fetched by load in the constructor; all actions below build their server requests
     * from its ID and internal batch card ID.
     */
    private DTOCleanroomBatch cleanroomBatchDto;

    private Frame frame;

    private JPanel containerPanelStatus;

    /**
     * Text of the weight label; it stays null when reading the setting fails, which leaves the
     * label empty.
     */
    private String weightUnitSystemSettingValue;

    /**
     * Parent that is told to clear its fields after a direct close, or to re-enable them after
     * cancelling.
     */
    public JCleanroomBatch parentPresentationObject;

    /**
     * Child dialogs are held so that opening the same action again first disposes the previous
     * instance instead of stacking windows.
     */
    private PrintCleanroomBatchDialog printCleanroomBatchDialog;
    private CleanroomBatchRejectionDialog cleanroomBatchRejectionDialog;
    private PrintCleanroomBatchDialog closeCleanroomBatchDialog;

    /**
     * Konstruktor der Klasse CloseCleanroomBatchDialog.
     * @param parent Das Elternteil des Dialogs.
     */
    public CloseCleanroomBatchDialog(Frame parent, long cleanroomBatchID,JCleanroomBatch parent1)
    {
        frame = parent;
        parentPresentationObject = parent1;
        try
        {
            // If loading fails, the error is reported and the dialog is not shown.
            this.cleanroomBatchDto = this.load(cleanroomBatchID);
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
            return;
        }
        // The order matters: the weight unit must be read before initialize builds its label, the
        // fields must exist before setFieldsValues fills them, and pack must size the window
        // before setLocationRelativeTo centres it on the parent.
        this.setTitle(res.getString("titleCloseBatch"));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.initializeSystemSettings();
        this.initialize();
        this.setFieldsValues();
        this.setEventsForComponents();
        this.pack();
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }

    /**
     * Diese Methode fuehrt die Aktion des Ablehnens der Charge durch.
     */
    public void rejectBatchAction() {
        // Any rejection dialog left over from an earlier click is disposed before a new one is
        // created for the same batch.
        if (this.cleanroomBatchRejectionDialog != null)
        {
            this.cleanroomBatchRejectionDialog.dispose();
        }
        this.cleanroomBatchRejectionDialog = new CleanroomBatchRejectionDialog(frame, cleanroomBatchDto, "CleanroomBatch", true,this,parentPresentationObject,false);
    }

    /**
     * Diese Methode fuehrt die Aktion des Schliessens der Charge durch.
     */
    public void closeBatchAction() {
        // Direktes Schliessen nur, wenn der Systembenutzer ein Mitarbeiter ist
        if (this.getSystemUserEmployee() != null) {
            // Closing requires an employee; each getSystemUserEmployee call asks the server again,
            // so this second call can differ from the check above.
            try {
                CleanroomBatch cleanroombatch = new CleanroomBatch(this.cleanroomBatchDto.getID());
                cleanroombatch.setClosingEmployee(this.getSystemUserEmployee());
                cleanroombatch.setInternalCart(new Cart(this.cleanroomBatchDto.getInternalBatchCardID()));
                cleanroombatch.setRepairBatch(this.cleanroomBatchDto.isRepairBatch());
                ProxyAppServer.getInstance().getOrsMgr().closeCleanroomBatch(cleanroombatch,1);
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
            // Reached after the close request whether it succeeded or was reported through
            // ExceptionHandler, so the dialog and the parent's fields are reset in both cases.
            this.dispose();
            parentPresentationObject.clearFieldsAfterClosingChildDialog();
        } else {
            // Without an employee, closing is handed to the print dialog with a final flag of
            // false, while printBatchCard opens the same class with true; the two are kept in
            // separate fields.
            if (this.closeCleanroomBatchDialog != null) {
                this.closeCleanroomBatchDialog.dispose();
            }
            this.closeCleanroomBatchDialog = new PrintCleanroomBatchDialog(frame,cleanroomBatchDto,true,this,parentPresentationObject,false);
        }
    }

    /**
     * Das Initialisieren der Systemeinstellungen.
     */
    private void initializeSystemSettings() {
        try {
            // A failure here is only logged, so the dialog still opens without a weight unit.
            this.weightUnitSystemSettingValue = ProxyAppServer.getInstance().getStringSettingValue(
                    "WEIGHTUNIT");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error");
        }
    }

    /**
     * Diese Methode initialisiert die Grafikelementen des Dialogs.
     */
    private void initialize()
    {
        // Ressource laden
        res = ABSResourceBundle.getBundle("CleanroomBatch_Res");

        // Uses the product logo from the classpath as the window icon.
        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
        setIconImage(iconlogo.getImage());

        mainPanel = new ABSGridBagPanel();
        containerPanelStatus = new JPanel();

        // Titel
        String isBatchReady = this.res.getString("lblBatch") + " " + cleanroomBatchDto.getBatchNumber() + " " + this.res.getString("lblIsReady");
        // Replaces the title set in the constructor with the batch number framed by the two bundle
        // texts.
        setTitle(isBatchReady);

        // Label Pieces
        lblPieces = new JLabel(this.res.getString("lblPieces"));
        txtPieces = new JABSRedisplayField();
        txtPieces.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
        txtPieces.setHorizontalAlignment(SwingConstants.RIGHT);

        Font font = lblPieces.getFont();

        // Style 0 is Font.PLAIN; every label and field below shares this 14-point font derived
        // from the label's default family.
        Font newFont = new Font(font.getFontName(), 0, 14);

        txtPieces.setFont(newFont);
        txtPieces.setName("txtPieces");
        this.lblPieces.setLabelFor(txtPieces);
        this.lblPieces.setFont(newFont);

        // Label Kilograms
        lblKilograms = new JLabel(this.weightUnitSystemSettingValue);
        lblKilograms.setFont(newFont);
        txtKilograms = new JABSRedisplayField();
        txtKilograms.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
        txtKilograms.setName("txtKilograms");
        txtKilograms.setFont(newFont);
        txtKilograms.setHorizontalAlignment(SwingConstants.RIGHT);
        lblKilograms.setLabelFor(txtKilograms);


        // Label Creation Date
        lblCreationDate =  new JLabel();
        lblCreationDate.setText(this.res.getString("srfLblCreationDate"));
        txtCreationDate = new JABSRedisplayField();
        txtCreationDate.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        txtCreationDate.setFont(newFont);
        lblCreationDate.setLabelFor(txtCreationDate);
        lblCreationDate.setFont(newFont);

        // Label Closing Date
        lblClosingDate = new JLabel();
        lblClosingDate.setText(this.res.getString("lblClosingDate"));
        txtClosingDate = new JABSRedisplayField();
        txtClosingDate.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        txtClosingDate.setFont(newFont);
        lblClosingDate.setLabelFor(txtClosingDate);
        lblClosingDate.setFont(newFont);

        // Buttons
        btnCloseBatch = new JABSButton(this.res.getString("btnClose"));
        btnCloseBatch.setMargin(new Insets(10, 10, 10, 10));
        btnCloseBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Yes.gif"));

        btnCloseAndPrint = new JABSButton(this.res.getString("btnCloseAndPrint"));
        btnCloseAndPrint.setMargin(new Insets(10, 10, 10, 10));
        btnCloseAndPrint.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printreport.gif"));

        btnReject = new JABSButton(this.res.getString("btnReject"));
        btnReject.setMargin(new Insets(10, 10, 10, 10));
        btnReject.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));

        btnCancel = new JABSCancelButton(false);
        btnCancel.setMargin(new Insets(10, 10, 10, 10));

        //Initialisieren der Dialog Elemente
        setLayout(new BorderLayout());
        add(mainPanel);
        add(containerPanelStatus, BorderLayout.SOUTH);

        // Each addComponent call with line++ places its component on the current row and then
        // moves down, so pieces sit on row 1 and weight on row 2 in columns 1 and 2.
        int line = 1;
        mainPanel.addComponent(lblPieces, line, 1);
        mainPanel.addComponent(txtPieces, line++, 2);
        mainPanel.addComponent(lblKilograms, line, 1);
        mainPanel.addComponent(txtKilograms, line++, 2);

        // Reset so the two date rows start again at row 1, forming a second pair of columns (4 and
        // 5) beside the quantities.
        line = 1;

        // The left inset of 20 separates the date column from the quantity column.
        mainPanel.addComponent(lblCreationDate, line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 10));
        mainPanel.addComponent(txtCreationDate, line++, 5);

        //gridy, gridx
        mainPanel.addComponent(lblClosingDate, line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 20, 5, 10));
        mainPanel.addComponent(txtClosingDate, line++, 5);

        // The status panel sits in the SOUTH region, so the buttons form one row below the grid.
        containerPanelStatus.add(this.btnCloseBatch);
        containerPanelStatus.add(this.btnCloseAndPrint);
        containerPanelStatus.add(this.btnReject);
        containerPanelStatus.add(this.btnCancel);
    }

    /**
     * Diese Methode setzt die Werte der Dialog-Felder.
     */
    private void setFieldsValues() {
        this.txtPieces.setText(String.valueOf(cleanroomBatchDto.getBatchQuantity()));
        this.txtKilograms.setText(String.valueOf(cleanroomBatchDto.getBatchWeight()));

        java.text.DateFormat df = SimpleDateFormat.getDateInstance();
        // The closing date shown is always today's date in the default locale's date format, not a
        // value from the batch.
        this.txtClosingDate.setText(df.format(Calendar.getInstance().getTime()));

        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

        // The creation date also shows the time; a batch without one shows an empty field instead
        // of failing in format.
        this.txtCreationDate.setText(cleanroomBatchDto.getCreationDate() == null ? "" :
                dateFormat.format(cleanroomBatchDto.getCreationDate()));
    }

    /**
     * Diese Methode beinhaltet Listener fuer die Buttons.
     */
    private void setEventsForComponents() {
        // Cancel re-enables the parent itself, because calling dispose does not raise the
        // WINDOW_CLOSING event handled in processWindowEvent.
        btnCancel.addActionListener(ev -> {
            dispose();
            parentPresentationObject.enableFieldsAfterClosingChildDialog();
        });
        btnCloseBatch.addActionListener(ev -> closeBatchAction());
        btnCloseAndPrint.addActionListener(ev -> printBatchCard());
        btnReject.addActionListener(ev -> rejectBatchAction());
    }

    /**
     * Direct printing needs both a positive internal batch card ID and an employee; an ID of 0 or
     * a missing employee opens the print dialog instead.
     */
    private void printBatchCard() {
        // Mit interner Chargenkarte und Systembenutzer-Mitarbeiter direkt drucken und schliessen, sonst Druckdialog oeffnen
        if ((cleanroomBatchDto.getInternalBatchCardID() > 0) && (this.getSystemUserEmployee() != null)) {
            // Printing is submitted in the background first, then the batch is closed, and only
            // then is the printed state recorded on the server; closeBatchAction disposes this
            // dialog, but the batch data field stays usable for the update.
            this.printCleanroomBatch();
            this.closeBatchAction();
            this.updateDataForPrintedBatch();
        } else {
            if (this.printCleanroomBatchDialog != null) {
                this.printCleanroomBatchDialog.dispose();
            }
            this.printCleanroomBatchDialog = new PrintCleanroomBatchDialog(frame, cleanroomBatchDto, true, this,parentPresentationObject,true);
        }
    }

    private void printCleanroomBatch() {
        ExecutorService executorService = null;
        try {
            // A new single-thread executor runs one PrintCleanroomBatch task; shutdown lets that
            // submitted task finish while this method returns at once.
            executorService = Executors.newSingleThreadExecutor();
            executorService.submit(new PrintCleanroomBatch(cleanroomBatchDto));
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "");
        } finally {
            if (executorService != null) {
                executorService.shutdown();
            }
        }
    }

    /**
     * Diese Methode ruft die Daten von der Server ab.
     *
     * @param oID ID of CleanroomBatch, uber den EInzel Control Presentation Object erzeugt wird
     * @throws Exception
     */
    public DTOCleanroomBatch load(long oID) throws Exception {
        SelectionCriteria sc = new SelectionCriteria();
        // Filters the server query to the requested batch ID.
        sc.addCondition("CLEANROOMBATCH_ID", 1, oID,
                9);

        List<DTOCleanroomBatch> collectionForCloseBatch = ProxyAppServer.getInstance().getOrsMgr().getCollectionForCleanroomBatchControl
                (sc);
        // An empty result makes get(0) throw, which the constructor catches and reports, so the
        // dialog is never shown.
        return collectionForCloseBatch.get(0);
    }

    /**
     * Diese Methode ruft den Benutzer-Mitarbeiter ab.
     *
     * @return: Der Mitarbeiter
     */
    private Employee getSystemUserEmployee()
    {
        Employee employee = null;
        try
        {
            // Any failure is reported and turns into a null employee, which callers treat like a
            // user without an employee.
            employee = ProxyAppServer.getInstance().getSysUserProfile().getEmployee();
        }
        catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
        return employee;
    }

    private void updateDataForPrintedBatch() {
        try {
            // Records the current employee as having printed the batch card for this batch and its
            // internal cart.
            CleanroomBatch cleanroomBatch = new CleanroomBatch(cleanroomBatchDto.getID());
            cleanroomBatch.setBatchCardPrintedEmployee(this.getSystemUserEmployee());
            cleanroomBatch.setInternalCart(new Cart(cleanroomBatchDto.getInternalBatchCardID()));
            ProxyAppServer.getInstance().getOrsMgr().updatePrintedCleanroomBatch(cleanroomBatch);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }

    /*
        Schliesst einen offenen Druckdialog zusammen mit diesem Dialog.
    */
    @Override
    public void dispose() {
        // Takes an open print dialog down together with this one, whether it came from
        // printBatchCard or not.
        if (this.printCleanroomBatchDialog != null) {
            this.printCleanroomBatchDialog.dispose();
        }
        super.dispose();
    }

    /*
        Beim Schliessen ueber das Fenster werden die Felder des Elternobjekts wieder aktiviert.
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // With DISPOSE_ON_CLOSE the window disposes itself after this event, so re-enabling the
        // parent here covers closing through the close box.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            parentPresentationObject.enableFieldsAfterClosingChildDialog();
        }
        super.processWindowEvent(e);
    }
}
