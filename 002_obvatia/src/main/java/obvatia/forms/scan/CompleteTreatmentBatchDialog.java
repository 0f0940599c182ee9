/*
 * Shows a modal dialog for completing a cleanroom treatment batch, with an optional wash cycle
 * number and, when a setting allows it, a reject path. Two integer settings read in the
 * constructor decide which fields and buttons appear. They also decide whether a wash cycle number
 * must be typed before the batch buttons are enabled. Completing stores the wash cycle number on
 * the batch and sends the batch ID, the completion timestamp and that number to the scan manager.
 * Rejecting stores the same number and hands the batch to a reason-code dialog.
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
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.sql.Date;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class creates a dialog which completes cleanroom treatment batch
 */
public class CompleteTreatmentBatchDialog extends JDialog {

    /** Swing elements */
    private ABSResourceBundle res;
    private ABSGridBagPanel mainPanel;
    private JPanel buttonsPanel;
    private JLabel lblTreatmentType;
    private JLabel lblQuantity;
    private JLabel lblCreationDate;
    private JLabel lblCompletionDate;
    private JLabel lblWashCycleNumber;
    private JABSRedisplayField txtTreatmentType;
    private JABSRedisplayField txtQuantity;
    private JABSStringTextField txtWashCycleNumber;
    private JABSDateField dfCreationDate;
    private JABSDateField dfCompletionDate;
    private JABSButton btnCompleteBatch;
    private JABSButton btnRejectBatch;
    private JABSButton btnCancel;
    private Container parent; 

    /** Objects */
    private CleanroomBatch batch;

    /** Store if batch rejection is allowed */
    private int systemSettingAllowBatchRejection;

    /** Store wash cycle number setting */
    private int systemSettingWashCycleNUmber;

    /**
     * Constructor for setting batch
     */
    public CompleteTreatmentBatchDialog(Container parent, CleanroomBatch batch) {
        this.parent = parent;
        this.batch = batch;

        // Settings are read first because initialize uses them to choose the layout and initial
        // button states; listeners are added after initialize so the buttons exist, and setVisible
        // blocks until the modal dialog is disposed.
        initializeSystemSettings();

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initialize();
        setEventsForComponents();
        pack();
        setLocationRelativeTo(parent);
        setModal(true);
        setVisible(true);
    }

    /** Retrieving system settings from the application server */
    private void initializeSystemSettings() {
        // A failed read only logs and leaves the values at 0: no Reject button, no wash cycle
        // field and no requirement to fill it; if the first read throws, the second is skipped.
        try {
            systemSettingAllowBatchRejection = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWBATCHREJECTION");
            systemSettingWashCycleNUmber = ProxyAppServer.getInstance().getIntegerSettingValue("WASHCYCLENUMBER");
        } catch(Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error"); // $NON-NLS-1$
        }
    }

    /**
     * Sets events for all components
     */
    private void setEventsForComponents() {
        btnCancel.addActionListener(ev -> dispose());
        // The dialog is hidden before the server call and disposed after it; no further dialog is
        // opened from this path.
        btnCompleteBatch.addActionListener(ev -> {
            setVisible(false); // Set dialog invisible
            completeBatch();
            dispose();
        });
        // The listener is attached even when the Reject button is never added to the button panel,
        // in which case it cannot be clicked.
        btnRejectBatch.addActionListener(ev -> rejectBatchAction());
    }

    /** Action for reject button  */
    private void rejectBatchAction() {
        // The typed number is stored on the batch first so the reason-code dialog receives it
        // together with the batch; this dialog is disposed only after that dialog's constructor
        // returns.
        String washCycleNumber = txtWashCycleNumber.getText();
        batch.setWashCycleNumber(washCycleNumber);
        
        new SelectReasonCodeForTreatmentBatchRejectionDialog(this, batch);        
        dispose();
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
        lblCompletionDate = new JLabel(res.getString("lblCompletionDateTime"));

        lblWashCycleNumber = new JLabel(res.getString("lblWashCycleNumber"));

        // Setting field with batch's treatment type
        txtTreatmentType = new JABSRedisplayField();
        txtTreatmentType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        txtQuantity = new JABSRedisplayField();
        txtQuantity.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // Setting field with batch's quantity
        try {
           // On failure the error is reported and the quantity field stays empty; nothing else in
           // this dialog depends on the count.
           txtQuantity.setText(String.valueOf(ProxyAppServer.getInstance().getScanMgr().countCleanroomBatchContentsForBatch(batch)));
        } catch(ServerArchipelException e) {
           ExceptionHandler.handle(e);
        }

        // Enables the batch buttons once a wash cycle number has been entered
        txtWashCycleNumber = new JABSStringTextField(15) {
            // The buttons referenced here are assigned further down in initialize; this method
            // runs only on key events, which reach the field after the dialog is shown, by which
            // point both buttons exist.
            @Override
            protected void processKeyEvent(KeyEvent e) {
                super.processKeyEvent(e);
                // The check runs after super has handled the key, so getText sees the edited text;
                // only a setting above 1 makes the number mandatory, and whitespace counts as
                // empty, e.g. "  " leaves both buttons disabled.
                if (systemSettingWashCycleNUmber > 1) {
                    boolean filled = getText() != null && !getText().trim().isEmpty();
                    btnCompleteBatch.setEnabled(filled);
                    btnRejectBatch.setEnabled(filled);
                }
            }
        };
        txtWashCycleNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        // Pre-filled from the number stored on the batch; with a setting above 1 the buttons still
        // start disabled below and are re-evaluated only on the next key event in this field.
        txtWashCycleNumber.setText(batch.getWashCycleNumber());

        dfCreationDate = new JABSDateField();
        dfCreationDate.setEnabled(false);
        // The completion field is disabled, so completeBatch sends the time set when the dialog
        // was built rather than when the button is clicked: a dialog confirmed five minutes after
        // opening still sends the earlier time.
        dfCompletionDate = new JABSDateField();
        dfCompletionDate.setEnabled(false);

        btnCompleteBatch = new JABSButton(res.getString("btnCompleteBatch"));
        btnCompleteBatch.setMargin(new Insets(20, 20, 20, 20));
        btnCompleteBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Yes.gif"));
        
        btnRejectBatch = new JABSButton(res.getString("btnRejectBatch"));
        btnRejectBatch.setMargin(new Insets(20, 20, 20, 20));
        btnRejectBatch.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));

        // A setting above 1 makes the number mandatory, so both buttons start disabled; a setting
        // of 1 shows the field but leaves it optional, and 0 hides it.
        if (systemSettingWashCycleNUmber > 1) {
           btnCompleteBatch.setEnabled(false);
           btnRejectBatch.setEnabled(false);
        }
        
        btnCancel = new JABSButton(res.getString("btnCancel"));
        btnCancel.setMargin(new Insets(20, 20, 20, 20));
        btnCancel.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/No.gif"));

        setLayout(new BorderLayout());
        add(mainPanel);
        add(buttonsPanel, BorderLayout.SOUTH);

        // Set dialog title
        String batchMessage = res.getString("msgBatchSelect1") + " " + batch.getCleanRoomBatchNumber() + " " + res.getString("msgBatchSelect2"); // $NON-NLS-1$
        setTitle(batchMessage);

        // Set the treatment type description for the current language
        String description = null;
        // Looks up the description in the current language first; with no treatment type the field
        // stays empty and is not placed on the form.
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
        // the batch is completed now (completeBatch takes the field's date)
        dfCompletionDate.setDate(new Date(System.currentTimeMillis()));

        // Build the dialog with components and layout
        int row = 1;
        // With a treatment type: row 1 type and creation date, row 2 quantity and completion date,
        // row 3 the wash cycle number if shown. Without one: row 1 quantity and creation date, row
        // 2 the wash cycle number if shown beside the completion date.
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
        } else {
          if (systemSettingWashCycleNUmber > 0) {
            mainPanel.addComponent(lblWashCycleNumber, row, 1);
            mainPanel.addComponent(txtWashCycleNumber, row, 2);
          }
        }
        mainPanel.addComponent(lblCompletionDate, row, 3);
        mainPanel.addComponent(dfCompletionDate, row++, 4);

        if (batch.getTreatmentType() != null) {
          if (systemSettingWashCycleNUmber > 0) {
            mainPanel.addComponent(lblWashCycleNumber, row, 1);
            mainPanel.addComponent(txtWashCycleNumber, row, 2);
          }
        }

        buttonsPanel.add(btnCompleteBatch);
        // Reject is offered only when ALLOWBATCHREJECTION is above 0.
        if (systemSettingAllowBatchRejection > 0) {
             buttonsPanel.add(btnRejectBatch);
        }
        buttonsPanel.add(btnCancel);
    }

    /** Calls completeCleanroomBatch method */
    private void completeBatch() {
        try {
            long closingTimestamp = dfCompletionDate.getDate().getTime();

            //***** Add new Wash number
            String washCycleNumber = txtWashCycleNumber.getText();
            // The number is written to the local batch object before the server call, so it stays
            // on that object even if the call fails.
            batch.setWashCycleNumber(washCycleNumber);

            // Only the batch ID is sent rather than the batch object, so the wash cycle number
            // reaches the server through the explicit argument.
            ProxyAppServer.getInstance().getScanMgr().completeCleanroomBatch(batch.getID(), 2, closingTimestamp, washCycleNumber);

        } catch(ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
    }
}
