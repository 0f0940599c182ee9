package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Dashboard form for clients; it has no persistent object of its own and opens directly in mode 2.
 */
public class ClientSwitchBoardForm extends JDataEntryPanel{

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ClientDashBoard_Res");

  JClientDashBoard presentation;

  private boolean calledFromDashboard;

  public ClientSwitchBoardForm(Frame f) {
    this(0, f);
  }

  public ClientSwitchBoardForm(int accessType, Frame f) {
    super(accessType, f,"",false);
    setTitle(res.getString("formTitle"));
    setMode(2);
    // Called after setMode, but the override here does nothing.
    actionEnterPressed();
    // Forwards the flag to the presentation when it already exists at this point.
    setCalledFromDashboard(false);
  }

  public boolean isCalledFromDashboard() {return calledFromDashboard;}

  public void setCalledFromDashboard(boolean b) {
    // The flag is kept here too, so it can be read even before a presentation exists.
    this.calledFromDashboard = b;
    if (presentation != null)
       presentation.setCalledFromDashboard(b);
  }

  /**
   * In more advanced JDataEntryPanels overwrite this method
   * @return true if records can be created, modified and deleted
   * in this record
   */
  protected boolean canChangeRecords(){
      return true;
  }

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
    // Makes the presentation ask this form whether records may be changed, so subclasses can
    // override canChangeRecords.
    presentation = new JClientDashBoard(){
        @Override
        protected boolean canChangeRecords1(){
            return ClientSwitchBoardForm.this.canChangeRecords();
        }
    };
    presentation.setParentPresentationObject(this);
    return presentation;
  }   //createPresentationObject

  

  public void actionExit() {
    // The frame is disposed before the panel is destroyed.
    getParentFrame().dispose();
    actionDestroy();
  }   //actionExit

  @Override
  public PersistentObject getParentObject() {
    return null;
  }

  public void firstModifiableFieldGetFocus() {}   //firstModifiableFieldGetFocus

  public void firstKeyFieldGetFocus() {}   //firstKeyFieldGetFocus

  protected void actionEnterPressed() {}   //actionEnterPressed

  protected PersistentObject getPersistentObject() {
    return null;
  }   //getPersistentObject

  public void enableKeyFields() {}   //enableKeyFields

  @Override
  public void setAccessLevel(int accessLevel) {
    super.setAccessLevel(accessLevel);
  }
}
