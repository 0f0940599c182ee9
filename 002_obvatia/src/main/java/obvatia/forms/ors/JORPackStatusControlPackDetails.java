/*
 * Shows ten labelled fields of one OR pack, one pair per row, and fills them from a DTO. The
 * constructor puts each label in column 1 and its field in column 2. populate writes text only, so
 * it can be called again for each pack, and given null it empties every field.
 */
package obvatia.forms.ors;

import java.awt.BorderLayout;
import java.text.DateFormat;

import javax.swing.JLabel;

import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSResourceBundle;

/**
 * The details of an OR pack (read only): its ID, product, status, customer, charge and dates.
 */
public class JORPackStatusControlPackDetails extends JABSPresentationObject {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ORPackStatusControl_Res");

	private JABSRedisplayField txtPrimaryID;
	private JABSRedisplayField txtProductCode;
	private JABSRedisplayField txtProductDescription;
	private JABSRedisplayField txtStatus;
	private JABSRedisplayField txtCustomerName;
	private JABSRedisplayField txtDeliveryPoint;
	private JABSRedisplayField txtChargeNumber;
	private JABSRedisplayField txtPackingDate;
	private JABSRedisplayField txtSterilizationDate;
	private JABSRedisplayField txtExpirationDate;

	public JORPackStatusControlPackDetails() {
		super();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		// Row counter: each field's addComponent uses it and then increments it, so the ten pairs
		// fill rows 1 to 10 in the order they are built.
		int line = 1;
		txtPrimaryID = new JABSRedisplayField();
		// Every field gets the LONG_FIELD size, so all values share one column width.
		txtPrimaryID.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackID")), line, 1);
		panel.addComponent(txtPrimaryID, line++, 2);
		txtProductCode = new JABSRedisplayField();
		txtProductCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackProduct")), line, 1);
		panel.addComponent(txtProductCode, line++, 2);
		txtProductDescription = new JABSRedisplayField();
		txtProductDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackDescription")), line, 1);
		panel.addComponent(txtProductDescription, line++, 2);
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackStatus")), line, 1);
		panel.addComponent(txtStatus, line++, 2);
		txtCustomerName = new JABSRedisplayField();
		txtCustomerName.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackCustomer")), line, 1);
		panel.addComponent(txtCustomerName, line++, 2);
		txtDeliveryPoint = new JABSRedisplayField();
		txtDeliveryPoint.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackDeliveryPoint")), line, 1);
		panel.addComponent(txtDeliveryPoint, line++, 2);
		txtChargeNumber = new JABSRedisplayField();
		txtChargeNumber.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackChargeNumber")), line, 1);
		panel.addComponent(txtChargeNumber, line++, 2);
		txtPackingDate = new JABSRedisplayField();
		txtPackingDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackPackingDate")), line, 1);
		panel.addComponent(txtPackingDate, line++, 2);
		txtSterilizationDate = new JABSRedisplayField();
		txtSterilizationDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackSterilizationDate")), line, 1);
		panel.addComponent(txtSterilizationDate, line++, 2);
		txtExpirationDate = new JABSRedisplayField();
		txtExpirationDate.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		panel.addComponent(new JLabel(res.getString("lblPackExpirationDate")), line, 1);
		panel.addComponent(txtExpirationDate, line++, 2);
		setLayout(new BorderLayout());
		// The grid sits in the centre of a BorderLayout so that it takes the whole panel.
		add(panel, BorderLayout.CENTER);
	}

	/** Shows the pack. */
	public void populate(DTOORPackStatusControlPacks dto) {
		// Dates use the default locale's short date and time format, and a new format is made on
		// each call.
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		txtPrimaryID.setText(dto == null ? "" : dto.getPrimaryID());
		txtProductCode.setText(dto == null ? "" : dto.getProductCode());
		txtProductDescription.setText(dto == null ? "" : dto.getProductDescription());
		txtStatus.setText(dto == null ? "" : dto.getStatus());
		txtCustomerName.setText(dto == null ? "" : dto.getCustomerName());
		txtDeliveryPoint.setText(dto == null ? "" : dto.getDeliveryPoint());
		txtChargeNumber.setText(dto == null ? "" : dto.getChargeNumber());
		// A missing date shows as empty text instead of being formatted.
		txtPackingDate.setText(dto == null || dto.getPackingDate() == null ? "" : format.format(dto.getPackingDate()));
		txtSterilizationDate.setText(dto == null || dto.getSterilizationDate() == null ? "" : format.format(dto.getSterilizationDate()));
		txtExpirationDate.setText(dto == null || dto.getExpirationDate() == null ? "" : format.format(dto.getExpirationDate()));
	}
}
