/*
 * Hosts a GenerateLabelsPresentation inside a data-entry panel that has no persistent object or
 * parent object of its own. jbInit lays out the title label above the presentation, which
 * createPresentationObject creates and stores in the presentation field, and puts the whole panel
 * into the viewport. Most key-field, focus and enable hooks are empty. enableKeyFields and
 * closeComports forward to the presentation.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class GenerateLabelsForm extends JDataEntryPanel {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateLabels_Res");
  GenerateLabelsPresentation presentation;

  public GenerateLabelsForm(Frame f) {
    this(0, f);
  }

  public GenerateLabelsForm(int accessType, Frame f) {
    super(accessType, f,"",false);
    setTitle(res.getString("title_GenerateLabelsForm"));
  }

  public void firstModifiableFieldGetFocus() {}

  @Override
  public PersistentObject getParentObject() {
    return null;
  }

  public void firstKeyFieldGetFocus() {}

  protected void actionEnterPressed() {}

  /**
   * Hands the title label to the presentation. presentation is null until createPresentationObject
   * has run, and jbInit is what triggers that.
   */
  public void enableKeyFields() {
    presentation.prepareConfiguration(titleLabel);
  }

  /**
   * Always reports false and ignores its arguments.
   */
  public boolean actionOpen(int parm1, JABSTable parm2, PersistentObject parm3) {
    return false;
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
    presentation = new GenerateLabelsPresentation();
    presentation.setParentPresentationObject(this);
    return presentation;
  }

  protected PersistentObject getPersistentObject() {
    return null;
  }

  /**
   * Empty, so a call to enableAllFields changes no field on this form.
   */
  @Override
  public void enableAllFields() {}

  protected void jbInit() {
    panel = new JPanel();

    panel.setLayout(new BorderLayout());

    titleLabel.setFont(UIManager.getFont("ABSTitleLabel.font"));

    panel.add(titleLabel, BorderLayout.NORTH);

    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    centerPanel2.setLayout(new BorderLayout());

    // The presentation ends up in absPresentationObject and also, through
    // createPresentationObject, in the presentation field that enableKeyFields and closeComports
    // use.
    absPresentationObject = (JABSPresentationObjectGeneric) createPresentationObject();
    absPresentationObject.setParentPresentationObject(this);
    centerPanel2.add(absPresentationObject, BorderLayout.CENTER);
    centerPanel.add(centerPanel2);
    panel.add(centerPanel, BorderLayout.CENTER);

    // Preferred size in pixels, 690 wide by 500 high.
    panel.setPreferredSize(new Dimension(690, 500));

    getViewport().setView(panel);
  }

  @Override
  public void actionModify(){
      super.actionModify();
  }

  public void closeComports() {
    presentation.closeComPorts();
  }
}
