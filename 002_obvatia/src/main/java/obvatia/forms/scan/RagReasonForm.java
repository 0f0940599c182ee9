/*
 * Data-entry panel for rag reasons that creates a JRagReasons presentation and fills its rag
 * reason table, plus its customer rag reason table when there is one. It takes its title from the
 * RagReason_Res bundle and switches into modify mode.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

public class RagReasonForm extends JDataEntryPanel {
    
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("RagReason_Res");
    protected JRagReasons presentation;

    public RagReasonForm(Frame f) {
        this(0, f);
    }
    
    /**
     * presentation is assigned only in createPresentationObject, which must have run before these
     * lines use it. The customer table is optional.
     */
    public RagReasonForm(int accessType, Frame f) {
        super(accessType, f, "", false);
        presentation.setFocusOnFirstField();
        presentation.getTabRagReasonTable().populate();
        if (presentation.getTabCustomerRagReasonTable() != null)
            presentation.getTabCustomerRagReasonTable().populate();
        setTitle(res.getString("Title"));
        if (absPresentationObject != null) actionModify();
    }
    
    protected JABSPresentationObject createPresentationObject() {
        presentation = new JRagReasons();
    	presentation.setParentPresentationObject(this);
    	return presentation;
    }
    
	protected void actionEnterPressed() {
    }
	
	public void firstKeyFieldGetFocus() {
    }
    
    public void enableKeyFields() {
    }
    
    public void firstModifiableFieldGetFocus() {
    }
}
