/*
 * Runs one active treatment type on a cleanroom batch, chosen by the user in a modal dialog. The
 * constructor builds the widgets, loads the treatment types from the scan manager and then shows
 * the dialog, which blocks until Cancel or OK hides it. Types are shown a page at a time on a
 * fixed set of buttons. navigateUpDown moves startIndex by one page and rewrites the buttons, and
 * refreshToolbar then enables Up and Down from that index. Clicking a type button stores it in
 * selectedObject and marks it red, and OK passes that selection to executeTreatment.
 */
package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSDownButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.button.JABSUpButton;
import obvatia.ts.TSSettings;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class ExecuteTreatmentBatchJobDialog extends JDialog {
    /**
     * Page size: the number of button slots, and the step by which every Up or Down press moves
     * startIndex.
     */
    private static final int NUMBER_OF_TREATMENT_TYPES_SHOWN = 5;
    private ABSResourceBundle res;
    private JPanel northPanel;
    private ABSGridBagPanel northPanelContent;
    private JLabel lblBatchNumber, lblRemark;
    private JABSRedisplayField txtBatchNumber;
    private JABSTextField txtRemark;
    private JABSUpButton btnUp;
    private JABSDownButton btnDown;
    private JABSCancelButton btnCancel;
    private JABSOKButton btnOK;
    /**
     * Fixed slots reused for every page; navigateUpDown rewrites their text, data object, colour
     * and visibility.
     */
    private ABSTreatmentButton[] btnDataObject;
    /**
     * Index into dataObjects of the type shown in the first slot.
     */
    private int startIndex;
    /**
     * The chosen type, or null when nothing is chosen; it is kept across page changes and cleared
     * by Cancel.
     */
    private TreatmentType selectedObject;
    /**
     * Null until setDataObjects loads it, and still null if that load fails, in which case
     * navigateUpDown hides every slot.
     */
    private List<TreatmentType> dataObjects;
    private JABSFaddingLabel titleTreatmentType;

    private CleanroomBatch cleanroomBatch;

    /**
     * setModal(true) runs in initialize before setVisible(true), so this constructor returns only
     * after Cancel or OK hides the dialog.
     */
    public ExecuteTreatmentBatchJobDialog(CleanroomBatch cleanroomBatch) {
        this.cleanroomBatch = cleanroomBatch;
        initialize();
        setDataObjects();
        setVisible(true);
    }

    private void initialize() {
        res = ABSResourceBundle.getBundle("Inscan_Res");
        setTitle(res.getString("titleExecuteTreatment"));
        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
        setIconImage(iconlogo.getImage());
        northPanel = new JPanel(new BorderLayout());
        northPanelContent = new ABSGridBagPanel();
        titleTreatmentType = new JABSFaddingLabel();
        titleTreatmentType.setText(res.getString("titleTreatmentTypes"));
        northPanel.add(northPanelContent, BorderLayout.WEST);
        northPanel.add(titleTreatmentType, BorderLayout.SOUTH);
        lblBatchNumber = new JLabel(res.getString("lblBatchNo"));
        lblRemark = new JLabel(res.getString("lblRemark"));
        txtBatchNumber = new JABSRedisplayField();
        txtBatchNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtBatchNumber.setHorizontalAlignment(SwingConstants.RIGHT);
        txtRemark = new JABSTextField();
        txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtBatchNumber.setEditable(false);
        txtRemark.setEditable(false);
        northPanelContent.addComponent(lblBatchNumber, 1, 1);
        northPanelContent.addComponent(txtBatchNumber, 1, 2);
        northPanelContent.addComponent(lblRemark, 2, 1);
        northPanelContent.addFilledComponent(txtRemark, 2, 2);
        txtBatchNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtBatchNumber.setText(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
        dataObjects = null;
        startIndex = 0;
        btnDataObject = new ABSTreatmentButton[NUMBER_OF_TREATMENT_TYPES_SHOWN];
        for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
            // Slots start with no data object; the first navigateUpDown call fills them.
            btnDataObject[i] = new ABSTreatmentButton(this, null);
            btnDataObject[i].setFont(TSSettings.BUTTON_BIG_FONT);
            btnDataObject[i].setFocusPainted(false);
            btnDataObject[i].setPreferredSize(new Dimension(300, 45));
            // The listener reads the TreatmentType held by the clicked button, so the selection
            // follows whatever that slot shows on the current page; all five slots are reset to
            // black first, so at most one is red.
            btnDataObject[i].addActionListener(ev -> {
                selectedObject = ((ABSTreatmentButton)ev.getSource()).getDataObject();
                for (int j = 0; j < NUMBER_OF_TREATMENT_TYPES_SHOWN; j++) {
                    btnDataObject[j].setForeground(Color.BLACK);
                }
                ((ABSTreatmentButton) ev.getSource()).setForeground(Color.RED);
            });
        }
        btnUp = new JABSUpButton();
        btnUp.setMargin(new Insets(30, 30, 30, 30));
        btnUp.addActionListener(ev -> navigateUpDown(true));
        btnDown = new JABSDownButton();
        btnDown.setMargin(new Insets(30, 30, 30, 30));
        btnDown.addActionListener(ev -> navigateUpDown(false));
        btnCancel = new JABSCancelButton();
        btnCancel.setMargin(new Insets(30, 30, 30, 30));
        // Cancel sends nothing to the server and drops the selection before hiding.
        btnCancel.addActionListener(ev -> {
            selectedObject = null;
            setVisible(false);
        });
        btnOK = new JABSOKButton();
        btnOK.setMargin(new Insets(30, 30, 30, 30));
        // The dialog hides after executeTreatment even when that method only showed the "please
        // select" message, so OK without a selection closes the dialog after the message.
        btnOK.addActionListener(ev -> {
            executeTreatment();
            setVisible(false);
        });
        JPanel panelData = new JPanel(new GridLayout(NUMBER_OF_TREATMENT_TYPES_SHOWN, 1));
        for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++)
            panelData.add(btnDataObject[i]);
        JPanel panelButtons = new JPanel(new GridLayout(1, 5));
        panelButtons.add(btnUp);
        panelButtons.add(btnDown);
        panelButtons.add(btnCancel);
        panelButtons.add(btnOK);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(northPanel, BorderLayout.NORTH);
        getContentPane().add(new JSeparator());
        getContentPane().add(panelData, BorderLayout.CENTER);
        getContentPane().add(panelButtons, BorderLayout.SOUTH);
        setModal(true);
        setSize(800, 600);
        setLocationRelativeTo(null);
    }

    /**
     * The treatment type is written on the local batch object before the server call, so it stays
     * set there even if the call throws; a server error goes to ExceptionHandler and the dialog
     * still closes.
     */
    private void executeTreatment() {
        if (selectedObject != null) {
            try {
                cleanroomBatch.setTreatmentType(selectedObject);
                ProxyAppServer.getInstance().getScanMgr().executeTreatmentOnCleanroomBatch(cleanroomBatch, selectedObject);
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
        } else
            JOptionPane.showMessageDialog(this, res.getString("msgPleaseSelectTreatmentTypeForExecution"),
                res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
    }

    private void setDataObjects() {
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("plant", 1,
                Long.valueOf(ABSSettings.getCurrentBusinessUnit().getPlant().getID()),
                9);
            sc.addCondition("status", 1, Integer.valueOf(1),
                9);
            try {
                // On failure dataObjects stays null and the button slots are hidden by the
                // navigateUpDown call below.
                dataObjects = ProxyAppServer.getInstance().getScanMgr().getActiveTreatmentTypesForBatch();
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
        // Starting one page ahead and stepping up lands on index 0 (5 - 5 = 0), so the first page
        // is filled and the toolbar refreshed by the same code an Up press runs.
        startIndex = NUMBER_OF_TREATMENT_TYPES_SHOWN;
        navigateUpDown(true);
    }

    /**
     * Moves startIndex one page up or down and redraws the slots; for example with 12 types the
     * pages start at 0, 5 and 10.
     */
    protected void navigateUpDown(boolean up) {
        if (dataObjects == null) {
            for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
                btnDataObject[i].setVisible(false);
            }
            return;
        }
        // The index is moved before the bounds check below, so it keeps the new value even when
        // that check returns.
        startIndex = up ? startIndex - NUMBER_OF_TREATMENT_TYPES_SHOWN : startIndex + NUMBER_OF_TREATMENT_TYPES_SHOWN;
        // When the new start lies at or past the end, the slots and toolbar are left unchanged;
        // with an empty list this happens on the first call, as 0 <= 0.
        if (dataObjects.size() <= startIndex)
            return;
        for (int i = 0; i < NUMBER_OF_TREATMENT_TYPES_SHOWN; i++) {
            if (dataObjects.size() > startIndex + i) {
                TreatmentType obj = dataObjects.get(startIndex + i);
                String description = null;
                // The description in the current language is preferred, and the type's own
                // description is the fallback when that is missing or null.
                DescriptionObject descriptionObject = obj.getDescription(ABSSettings.getCurrentLanguage());
                if (descriptionObject != null && descriptionObject.getDescription() != null)
                    description = descriptionObject.getDescription();
                if (description == null)
                    description = obj.getDescription();
                btnDataObject[i].setText(description);
                btnDataObject[i].setDataObject(obj);
                // Matching by ID rather than by slot makes the red mark come back when the user
                // pages back to the selected type.
                if (selectedObject != null && selectedObject.getID() == obj.getID()) {
                    btnDataObject[i].setForeground(Color.RED);
                } else {
                    btnDataObject[i].setForeground(Color.BLACK);
                }
                btnDataObject[i].setVisible(true);
            } else {
                // Slots past the end of the list are hidden; with 12 types the page at 10 shows
                // types 10 and 11 and hides three slots.
                btnDataObject[i].setVisible(false);
            }
        }
        refreshToolbar();
    }

    private void refreshToolbar() {
        // With 12 types and startIndex 10, Up is enabled (10 > 0) and Down is disabled because 10
        // + 5 < 12 is false.
        btnUp.setEnabled(startIndex > 0);
        btnDown.setEnabled(startIndex + NUMBER_OF_TREATMENT_TYPES_SHOWN < dataObjects.size());
    }

}
