/*
 * Frame that hosts a table panel and routes every close, whether from the window's close button or
 * a direct call, through actionClose. That method asks the table to destroy itself first, and only
 * when the table agrees does it dispose the frame and give focus back to the owning presentation.
 */
package obvatia.forms.customer;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSTablePanel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * A window of the customer screen that shows a table of the customer (e.g. its activities). Closing
 * it releases the table and gives the focus back to the customer screen; the table may refuse to
 * close (unsaved changes).
 */
class MyJFrame extends JFrame {

    private JABSTablePanel table;
    /** The screen that opened the window (its presentation), which gets the focus back. */
    private JABSPresentationObject owner;

    MyJFrame(JABSPresentationObject owner, String title, JABSTablePanel table, JABSPresentationObject presentation) {
        super(title);
        this.table = table;
        // A presentation passed in wins over the owner; the owner is used only when no
        // presentation is given.
        this.owner = presentation != null ? presentation : owner;
        // The frame must not close by itself, so that a refusal from the table in actionClose can
        // keep it open.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                actionClose();
            }
        });
    }

    /** Closes the window when its table lets go. */
    void actionClose() {
        if (table != null && !table.actionDestroy()) {
            return;
        }
        dispose();
        if (owner != null) {
            owner.requestFocus();
        }
    }
}
