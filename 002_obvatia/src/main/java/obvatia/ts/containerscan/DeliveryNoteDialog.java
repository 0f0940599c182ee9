/*
 * Shows one packing note in a resizable dialog, edited through an embedded JDeliveryNote, with
 * Save and Cancel buttons above it. actionOpen loads the note by ID, moves past the note's first
 * screen and shows the dialog. Edits reach the Save button through the overridden
 * setSomethingChanged. Saving stores the note and, when the parent panel is a PakingNoteTable,
 * reloads that table's calculated weight. Closing runs the note's pre-destroy actions, then
 * actionDestroy, then dispose.
 */
package obvatia.ts.containerscan;

import obvatia.ABSTSApplication;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.forms.delivery.DeliveryNoteLinesTable;
import obvatia.forms.delivery.JDeliveryNote;
import obvatia.swing.table.IABSTableModel;
import obvatia.ts.ActionTS;
import obvatia.ts.ButtonTS;
import obvatia.ts.TableTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeliveryNoteDialog extends JDialog {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");

    private JDeliveryNote jDeliveryNote;

    private JPanel parentPanel;
    private TableTS table;
    private IABSTableModel tableModel;

    private ButtonTS saveButton;
    private ButtonTS cancelButton;

    /**
     * Reset to false at the start of every actionSave and set true only when the store throws;
     * ActionSave reads it straight after saving to decide whether to close.
     */
    private boolean saveFailed;

    public DeliveryNoteDialog(Frame f, JPanel parentPanel, IABSTableModel myModel, TableTS table) throws Exception {
        super(f);

        this.parentPanel = parentPanel;
        this.setTitle(res.getString("deliveryNote"));
        this.table = table;
        this.tableModel = myModel;

        // A failure while building the UI is handed to ExceptionHandler instead of being thrown,
        // so construction still goes on to pack, size and center the dialog.
        try {
            initialize();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        pack();
        // Called after pack, so the fixed 700x640 size replaces the packed size.
        setSize(700, 640);
        ABSTSApplication.centerApplication(this);
    }

    private void initialize() {

        // The Action is toggled only when its enabled state differs from the requested one, which
        // keeps the button and its action in step. If no action is attached yet, prepareAction is
        // called first to get one.
        saveButton = new ButtonTS() {
            public void setEnabled(boolean enabled) {
                Action a = saveButton.getAction();
                if (a == null) {
                    prepareAction();
                    a = saveButton.getAction();
                }
                boolean pvEnabled = a.isEnabled();
                super.setEnabled(enabled);
                if (a != null && pvEnabled != enabled)
                    a.setEnabled(enabled);
            }
        };

        cancelButton = new ButtonTS() {
            public void setEnabled(boolean enabled) {
                Action a = cancelButton.getAction();

                if (a == null) {
                    prepareAction();
                    a = cancelButton.getAction();
                }

                boolean pvEnabled = a.isEnabled();
                super.setEnabled(enabled);
                if (a != null && pvEnabled != enabled) {
                    a.setEnabled(enabled);
                }
            }
        };

        // Done after both anonymous buttons exist, so their setEnabled overrides find these
        // actions rather than falling back to prepareAction.
        saveButton.setAction(new ActionSave(res.getString("btnSave")));
        cancelButton.setAction(new ActionCancel(res.getString("btnCancel")));

        saveButton.setPreferredSize(new Dimension(80,45));
        cancelButton.setPreferredSize(new Dimension(80,45));

        Box box = Box.createHorizontalBox();
        box.add(saveButton);
        box.add(Box.createHorizontalStrut(1));
        box.add(cancelButton);
        box.add(Box.createHorizontalGlue());

        JPanel contentPane = (JPanel) getContentPane();
        contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
        contentPane.setLayout(new BorderLayout());
        this.setResizable(true);

        jDeliveryNote = createDeliveryNotePresentation();

        contentPane.add(box, BorderLayout.NORTH);
        contentPane.add(jDeliveryNote, BorderLayout.CENTER);

        this.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                //Enter pressed - move focus to the parent panel
                char keyChar = e.getKeyChar();
                if (keyChar == KeyEvent.VK_ENTER) {
                    parentPanel.requestFocus();
                }
            }
        });
    }

    /**
     * The close question comes before super handles the event. If nothing changed, no question is
     * asked and actionClose is not called, so only the default close handling applies.
     */
    protected void processWindowEvent(java.awt.event.WindowEvent e) {

        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            actionCloseWithQuestion();
        }

        super.processWindowEvent(e);
    }

    public void actionCloseWithQuestion() {
        if (!jDeliveryNote.isSomethingChanged())
            return;

        // Yes saves without an explicit close and No closes without saving. Dismissing the
        // question matches neither branch, so nothing is saved or destroyed.
        int option = JOptionPane.showConfirmDialog(this, res.getString("saveQuestion"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);

        if (option == JOptionPane.YES_OPTION) {
            actionSave();
        } else if (option == JOptionPane.NO_OPTION) {
            actionClose();
        }
    }

    public void actionClose() {
        if (jDeliveryNote != null)
            jDeliveryNote.actionsBeforeDestroyDN();

        destroy();
    }

    /**
     * Steps run in this order: load and display the note, set button states from the loaded
     * PackingNote, step past the first screen if it is showing, switch to the lines table with the
     * form disabled, then show the dialog.
     */
    public void actionOpen(long noteID) {

        DeliveryNoteDialog.this.actionOpenScreen(noteID);
        if (jDeliveryNote != null) {
            jDeliveryNote.enableDisableButtons((PackingNote) jDeliveryNote.getObject());

            if (this.jDeliveryNote.isFirstScreenVisible())
                this.jDeliveryNote.actionGoToNextScreen();

            jDeliveryNote.enableDeliveryLinesTableDisableForm();

            this.setVisible(true);
        }
    }

    /**
     * The anonymous subclass uses a lines table that moves to the next row when editing stops. It
     * reports isFromClient as false, mirrors the changed flag onto the Save button, and turns off
     * first-screen initialization. The result is also assigned to the jDeliveryNote field.
     */
    protected JDeliveryNote createDeliveryNotePresentation() {
        jDeliveryNote = new JDeliveryNote() {
            public void createGrid()  {
                deliveryNoteLinesTable = new DeliveryNoteLinesTable(this, false) {
                    protected void refreshToolbar() {
                        super.refreshToolbar();
                    }
                };

                deliveryNoteLinesTable.getTable().setNextRowWhenStopEdit(true);
            }

            public boolean isFromClient() {
                return false;
            }

            public void setSomethingChanged(boolean somethingChanged) {
                super.setSomethingChanged(somethingChanged);

                // The Save button is enabled exactly while there are unsaved changes. Through the
                // button's override, its Action follows as well.
                DeliveryNoteDialog.this.saveButton.setEnabled(somethingChanged);
            }

            protected void jbInit() {
                // Set before super.jbInit runs, so the flag is already in place during the base
                // initialization.
                this.setDonotInitializeFirstScreen(true);
                super.jbInit();
            }
        };

        jDeliveryNote.setCalledFromGrid(true);

        return jDeliveryNote;
    }

    /**
     * Returns true after the note is loaded and displayed. Any exception is shown in an error
     * dialog, and the method then returns false.
     */
    public boolean actionOpenScreen(long noteID) {
        try {
            PersistentObject po = jDeliveryNote.load(noteID);
            // the note in the fields (number, customer, department, delivery point, lines)
            jDeliveryNote.displayObject(po);
            // Clears the changed flag after displaying, so a freshly loaded note counts as
            // unchanged and Save starts disabled.
            jDeliveryNote.setSomethingChanged(false);
            return true;
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("error"));
        }
        return false;
    }

    public void destroy() {
        jDeliveryNote.actionDestroy();
        this.dispose();
    }

    /**
     * Store failures are shown in a dialog and not rethrown; a failed save is recorded so ActionSave
     * keeps the dialog open.
     */
    public void actionSave() {
        saveFailed = false;
        try {
            jDeliveryNote.store();
            // Reached only if store did not throw, so the parent's weight is reloaded only after a
            // successful save.
            if (parentPanel instanceof PakingNoteTable) {
                ((PakingNoteTable)parentPanel).reloadCalculatedWeightFromDB();
            }

        } catch (Throwable th) {
            saveFailed = true;
            ExceptionHandler.handleWithDialog(th, res.getString("error"));
        }

    }

    private class ActionSave extends ActionTS {

        ActionSave(String description) {
            super(description, 0, "/obvatia/ts/icons/Ok.gif");
        }

        public void actionPerformed(ActionEvent e) {
            actionSave();
            if (!saveFailed)
                actionClose();
        }
    }

    private class ActionCancel extends ActionTS {

        ActionCancel(String description) {
            super(description, Event.ESCAPE, "/obvatia/ts/icons/Cancel.gif");
        }

        public void actionPerformed(ActionEvent e) {
            actionClose();
        }
    }
}
