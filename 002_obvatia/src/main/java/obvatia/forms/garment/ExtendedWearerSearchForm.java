/*
 * A search screen that holds a JExtendedWearerSearch presentation and stores no record of its own.
 * createPresentationObject builds the presentation as an anonymous subclass whose exit and
 * change-permission hooks call back into this form. The calledFromDashboard flag is kept here and
 * copied to the presentation whenever one exists. Saving first asks the presentation to save its
 * selections and then runs the inherited save. Exiting disposes the parent frame before
 * actionDestroy runs.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

public class ExtendedWearerSearchForm extends JDataEntryPanel {

    ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
    JExtendedWearerSearch presentation;

    private boolean calledFromDashboard;


    public ExtendedWearerSearchForm(Frame f) {
        // Uses access type 0.
        this(0, f);
    }

    public ExtendedWearerSearchForm(int accessType, Frame f) {
        super(accessType, f, "", false);

        setTitle(res.getString("formTitle"));

        setMode(2);
        // The call resolves to the empty override below, so nothing happens here.
        actionEnterPressed();

        setCalledFromDashboard(false);
    }

    protected void btnExitActionPerformed() {
    }


    public boolean isCalledFromDashboard() {
        return this.calledFromDashboard;
    }

    public void setCalledFromDashboard(boolean b) {
        this.calledFromDashboard = b;
        // Before the presentation exists, only the field is set.
        if (presentation != null) {
            presentation.setCalledFromDashboard(b);
        }
    }

    /** The fields are the search's filters (the screen stores nothing): leaving it loses no change. */
    public boolean isSomethingChanged() {
        return false;
    }

    protected boolean canChangeRecords() {
        return true;
    }

    protected JABSPresentationObject createPresentationObject() {
        presentation = new JExtendedWearerSearch() {
            protected void btnExit_actionPerformed() {
                ExtendedWearerSearchForm.this.btnExitActionPerformed();
            }

            protected boolean canChangeRecords1() {
                return ExtendedWearerSearchForm.this.canChangeRecords();
            }
        };
        // Links the presentation back to this form.
        presentation.setParentPresentationObject(this);
        return presentation;
    }

    public void actionExit() {
        // The frame is disposed first and the form is destroyed after.
        getParentFrame().dispose();
        actionDestroy();
    }

    public void firstModifiableFieldGetFocus() {
    }

    public void firstKeyFieldGetFocus() {
    }

    public PersistentObject getParentObject() {
        return null;
    }

    protected void actionEnterPressed() {
    }

    public void enableKeyFields() {
    }

    protected PersistentObject getPersistentObject() {
        return null;
    }

    public void setAccessLevel(int accessLevel) {
        super.setAccessLevel(accessLevel);
    }

    protected boolean saveCurrentRecord() {
        // The presentation must already exist. Its selections are saved before the inherited save
        // runs.
        presentation.saveSelections();

        return super.saveCurrentRecord();
    }
}
