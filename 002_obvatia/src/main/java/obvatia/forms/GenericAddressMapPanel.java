package obvatia.forms;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

public class GenericAddressMapPanel extends GenericAddressPanel {

  private JABSButton btnLocateOnMap;
  private String latitude;
  private String longitude;

  public GenericAddressMapPanel(Country country) {
    super(country);
  }

  public GenericAddressMapPanel(Country country, boolean billingAddress) {
    super(country, billingAddress);
  }

  // getters & setters

  public String getLatitude() {
    return latitude;
  }

  /**
   * Setting coordinates does not refresh the button; callers must call enableBtnLocateOnMap
   * afterwards for the change to show.
   */
  public void setLatitude(String latitude) {
    this.latitude = latitude;
  }

  public String getLongitude() {
    return longitude;
  }

  public void setLongitude(String longitude) {
    this.longitude = longitude;
  }

  // overrides from GenericAddressPanel

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // Enables the map button regardless of content until enableBtnLocateOnMap next runs; it relies
    // on jbInit having created the button.
    btnLocateOnMap.setEnabled(b);
  }

  protected void jbInit() throws Exception {
    super.jbInit();
    btnLocateOnMap = new JABSButton(true);
    btnLocateOnMap.setPreferredSize(new Dimension(19, 19));
    btnLocateOnMap.setIcon(ABSIconProvider.getInstance().getImageIcon(
        "/obvatia/icons/mapmarker.gif"));
    btnLocateOnMap.setToolTipText(res.getString("btnLocateOnMap"));
    btnLocateOnMap.addActionListener(al -> actionLocateOnMap());
    // Starts disabled; mapObjectToPanel or an explicit enableBtnLocateOnMap call decides when it
    // becomes usable.
    btnLocateOnMap.setEnabled(false);
  }

  protected void setAddressLineOnPanel(ABSGridBagPanel p, int indx,
                                       int colStart, int colEnd,
                                       int height, int fill) {
    ABSGridBagPanel panel = new ABSGridBagPanel();
    panel.addFilledComponent(txtAddress1, 1, 1, 2, 1, GridBagConstraints.HORIZONTAL);
    panel.addComponent(btnLocateOnMap, 1, 3);
    // The sub-panel holds the field over columns 1-2 and the button in column 3. It is placed one
    // column right of colStart, spanning colEnd-colStart, so colStart 1 and colEnd 3 put it at
    // column 2 with width 2.
    p.addFilledComponent(panel, indx, colStart + 1, colEnd - colStart, height, fill);
  }

  public void mapObjectToPanel(Address obj) {
    super.mapObjectToPanel(obj);
    enableBtnLocateOnMap();
  }

  // logic -------------------------------------------------------------------

  public void enableBtnLocateOnMap() {
    boolean adressLine1Filled = txtAddress1.getText() != null &&
        !txtAddress1.getText().isEmpty() && !"?".equals(txtAddress1.getText());
    boolean gpsCoordinatesFilled = latitude != null && !latitude.isEmpty() &&
        longitude != null && !longitude.isEmpty();
    btnLocateOnMap.setEnabled(adressLine1Filled || gpsCoordinatesFilled);
  }

  private void actionLocateOnMap() {
    StringBuilder address = new StringBuilder("");
    // prefer GPS coordinates, fall back to address line 1 and city
    if (latitude != null && !latitude.isEmpty() &&
        longitude != null && !longitude.isEmpty()) {
      // Coordinates are sent as "lat,lon" with no space, e.g. "1.5,2.5"; otherwise the address
      // line and city are joined by one space.
      address.append(latitude).append(",").append(longitude);
    } else {
      address.append(txtAddress1.getText()).append(" ").append(txtCity.getText());
    }
    LocationHelper.locateByAddress(address.toString());
  }

}
