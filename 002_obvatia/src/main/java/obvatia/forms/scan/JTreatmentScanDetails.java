/*
 * Shows one treatment scan read-only. load fetches it by ID from the scan manager, and
 * mapObjectToScreen copies its scan fields into redisplay fields and passes the whole
 * TreatmentScan to RegisterTreatmentsPanel. The create, store, remove and mapScreenToObject
 * methods change nothing. jbInit calls initialize to build every component before placing them in
 * one grid.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.TreatmentScan;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Maintenance form for viewing scan details.
 */
public class JTreatmentScanDetails extends JABSPresentationObject {
  /**
   * Loaded in initialize from the MaintainTreatmentScanForm_Res bundle and used only for label
   * texts.
   */
  private ABSResourceBundle res;

  private JLabel lblIDCode;
  private JABSRedisplayField txtIDCode;

  private JABSFaddingLabel lblItemDetails;

  private JLabel lblCustomer;
  private JABSRedisplayField txtCustomer;

  private JLabel lblWearer;
  private JABSRedisplayField txtWearer;

  private JLabel lblRoute;
  private JABSRedisplayField txtRoute;

  private JLabel lblBatchNumber;
  private JABSRedisplayField txtBatchNumber;

  private JLabel lblProduct;
  private JABSRedisplayField txtProduct;

  private JLabel lblScanDateTime;
  private JABSRedisplayDate txtScanDateTime;

  private JLabel lblSize;
  private JABSRedisplayField txtSize;

  private JLabel lblSysUser;
  private JABSRedisplayField txtSysUser;

  private JLabel lblScanStation;
  private JABSRedisplayField txtScanStation;

  /**
   * Built with 0 and null, and it receives the full TreatmentScan on every mapObjectToScreen call.
   */
  private RegisterTreatmentsPanel registerTreatmentsPanel;

  public JTreatmentScanDetails() {
    // Gives the form an empty TreatmentScan as its current object before anything is loaded.
    setCurrentObject(new TreatmentScan());
  }

  @Override
  public void create() throws Exception {
    // Because of the read-only nature of this form this method does nothing
  }

  @Override
  public PersistentObject load(long id) throws Exception {
    // Returns whatever the scan manager yields for this ID. The method name is used as it stands.
    return ProxyAppServer.getInstance().getScanMgr().getTreatmentScanDeatils(id);
  }

  public void remove() throws Exception {
    // Because of the read-only nature of this form this method does nothing
  }

  @Override
  public void store() throws Exception {
    // Because of the read-only nature of this form this method does nothing
  }

  protected void mapScreenToObject(PersistentObject po) {
    // Because of the read-only nature of this form this method does nothing
    @SuppressWarnings("unused")
    TreatmentScan ts = (TreatmentScan) po;
  }

  /**
   * When the object or its scan is null, nothing is written and the fields keep their earlier
   * values. Product and size links are read without a null check, so a scan reaching this point is
   * expected to carry both.
   */
  protected void mapObjectToScreen(PersistentObject po) {
    TreatmentScan ts = (TreatmentScan) po;

    if (ts != null && ts.getScan() != null) {
      txtIDCode.setText(ts.getScan().getPrimaryID());

      if (ts.getScan().getCustomerLink() != null) {
        // The two-argument setText takes a number and a name. The number is turned into text by
        // concatenation, so customer number 42 becomes "42".
        txtCustomer.setText("" + ts.getScan().getCustomerLink().getCustomerNumber(),
            ts.getScan().getCustomerLink().getName());
      } else {
        txtCustomer.setText(null);
      }

      if (ts.getScan().getWearerEmploymentLink() != null) {
        txtWearer.setText("" + ts.getScan().getWearerEmploymentLink().getWearerNumber(),
            ts.getScan().getWearerEmploymentLink().getWearerName());
      } else {
        txtWearer.setText(null);
      }

      // Descriptions are taken in the session language. If a link has no description in that
      // language, strDesc stays null and only the code carries a value.
      Language lang = ABSSettings.getCurrentLanguage();
      String strDesc = null;

      if (ts.getScan().getProductLink().getDescription(lang) != null) {
        strDesc = ts.getScan().getProductLink().getDescription(lang).getDescription();
      }

      txtProduct.setText(ts.getScan().getProductLink().getCode(), strDesc);

      // Reset so that the product description cannot carry over to the size when the size has
      // none.
      strDesc = null;

      if (ts.getScan().getSizeDefinitionLink().getDescription(lang) != null) {
        strDesc = ts.getScan().getSizeDefinitionLink().getDescription(lang).getDescription();
      }

      txtSize.setText(ts.getScan().getSizeDefinitionLink().getCode(), strDesc);

      txtScanStation.setText(ts.getScan().getScanStation());

      if (ts.getScan().getRoute() != null) {
        txtRoute.setText("" + ts.getScan().getRoute().getRouteNumber());
      } else {
        txtRoute.setText(null);
      }

      txtBatchNumber.setText(ts.getScan().getBathcnumber());

      txtScanDateTime.setDate(ts.getScan().getScanTimestamp());

      // The user name is looked up by a server call from the stored system user ID each time a
      // scan is shown.
      txtSysUser.setText(ProxyAppServer.getInstance().getSysUserName(ts.getScan().getSystemUserID()));

      registerTreatmentsPanel.mapObjectToScreen(ts);
    }
  }

  /**
   * Only creates and sizes the components. jbInit places them, so this method must run first.
   */
  protected void initialize() {
    res = ABSResourceBundle.getBundle("MaintainTreatmentScanForm_Res");
    lblIDCode = new JLabel();
    lblIDCode.setText(res.getString("lblIDCode_Text"));
    txtIDCode = new JABSRedisplayField();
    txtIDCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    lblItemDetails = new JABSFaddingLabel();
    lblItemDetails.setText(res.getString("lblItemDetails_Text"));
    lblCustomer = new JLabel();
    lblCustomer.setText(res.getString("lblCustomer_Text"));
    txtCustomer = new JABSRedisplayField();
    txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblWearer = new JLabel();
    lblWearer.setText(res.getString("lblWearer_Text"));
    txtWearer = new JABSRedisplayField();
    txtWearer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblRoute = new JLabel();
    lblRoute.setText(res.getString("lblRoute_Text"));
    txtRoute = new JABSRedisplayField();
    txtRoute.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblBatchNumber = new JLabel();
    lblBatchNumber.setText(res.getString("lblBatchNumber_Text"));
    txtBatchNumber = new JABSRedisplayField();
    txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblProduct = new JLabel();
    lblProduct.setText(res.getString("lblProduct_Text"));
    txtProduct = new JABSRedisplayField();
    txtProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblScanDateTime = new JLabel();
    lblScanDateTime.setText(res.getString("lblScanDateTime_Text"));
    txtScanDateTime = new JABSRedisplayDate(3);
    txtScanDateTime.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblSize = new JLabel();
    lblSize.setText(res.getString("lblSize_Text"));
    txtSize = new JABSRedisplayField();
    txtSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblSysUser = new JLabel();
    lblSysUser.setText(res.getString("lblSysUser_Text"));
    txtSysUser = new JABSRedisplayField();
    txtSysUser.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

    lblScanStation = new JLabel();
    lblScanStation.setText(res.getString("lblScanStation_Text"));
    txtScanStation = new JABSRedisplayField();
    txtScanStation.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

    // Its preferred size uses the largest field constant here, HUGE_7_FIELD.
    registerTreatmentsPanel = new RegisterTreatmentsPanel(0, null);
    registerTreatmentsPanel.setPreferredSize(ABSGridBagPanel.HUGE_7_FIELD);
  }

  protected void jbInit() {
    initialize();
    ABSGridBagPanel mainPanel = new ABSGridBagPanel();
    // Row counter for the grid. Each row puts a label in column 1 and its field in column 2, with
    // an optional second pair in columns 5 and 6.
    int line = 1;

    mainPanel.addComponent(lblIDCode, line, 1, 1, 1);
    mainPanel.addComponent(txtIDCode, line, 2, 5, 1);
    line++;

    // The item details header spans 8 columns and uses the extra argument that addFilledComponent
    // takes.
    mainPanel.addFilledComponent(lblItemDetails, line, 1, 8, 1, 2);
    line++;

    mainPanel.addComponent(lblCustomer, line, 1, 1, 1);
    mainPanel.addComponent(txtCustomer, line, 2, 3, 1);
    mainPanel.addComponent(lblRoute, line, 5, 1, 1);
    mainPanel.addComponent(txtRoute, line, 6, 2, 1);
    line++;

    mainPanel.addComponent(lblWearer, line, 1, 1, 1);
    mainPanel.addComponent(txtWearer, line, 2, 3, 1);
    mainPanel.addComponent(lblBatchNumber, line, 5, 1, 1);
    mainPanel.addComponent(txtBatchNumber, line, 6, 2, 1);
    line++;

    mainPanel.addComponent(lblProduct, line, 1, 1, 1);
    mainPanel.addComponent(txtProduct, line, 2, 3, 1);
    mainPanel.addComponent(lblScanDateTime, line, 5, 1, 1);
    mainPanel.addComponent(txtScanDateTime, line, 6, 3, 1);
    line++;

    mainPanel.addComponent(lblSize, line, 1, 1, 1);
    mainPanel.addComponent(txtSize, line, 2, 3, 1);
    mainPanel.addComponent(lblSysUser, line, 5, 1, 1);
    mainPanel.addComponent(txtSysUser, line, 6, 3, 1);
    line++;

    mainPanel.addComponent(lblScanStation, line, 1, 1, 1);
    mainPanel.addComponent(txtScanStation, line, 2, 2, 1);
    line++;

    // noOfCols goes in the argument position where the other calls pass the height, and line then
    // advances by the same 20.
    int noOfCols = 20;
    mainPanel.addFilledComponent(registerTreatmentsPanel, line, 1, 8, noOfCols,
        1);
    line += noOfCols;

    setLayout(new BorderLayout());
    add(mainPanel, BorderLayout.CENTER);
  }
}
