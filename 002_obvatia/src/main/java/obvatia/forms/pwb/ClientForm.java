package obvatia.forms.pwb;

import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Data entry panel for clients, showing a JClients presentation.
 */
public class ClientForm extends JDataEntryPanel{

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Client_Res");

  JClients presentation;

  public ClientForm(Frame f) {
    this(0, f);
  }

  public ClientForm(int accessType, Frame f) {
    super(accessType, f,"",false);
    setTitle(res.getString("Clients"));
  }

  protected void actionEnterPressed() {}

  /**
   * In the subclasses it has to be instantiated the correct "graphical" presentation (which extends
   * JABSPresentationObject) Example: protected JABSPresentationObject createPresentationObject() {
   * JMyObject form = new JMyObject(); form.setParentPresentationObject(this); push.add(form); form.setID(-1);
   * return form; }
   *
   * @return an instance of the correct "graphical" presentation
   */
  @Override
  protected JABSPresentationObject createPresentationObject() {
    // The field is kept so disableAllFields can reach the presentation later.
    presentation = new JClients();
    presentation.setParentPresentationObject(this);
    return presentation;
  }

  public void firstKeyFieldGetFocus() {}

  public void enableKeyFields() {} // nothing to enable

  public void firstModifiableFieldGetFocus() {}

  @Override
  public void disableAllFields(){
      super.disableAllFields();
      // Even in read-only mode the customer field stays usable.
      presentation.enableCustomerFieldForReadOnly();
  }
}
