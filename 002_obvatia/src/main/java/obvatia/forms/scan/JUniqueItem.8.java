package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.IUniqueItem;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRedisplayFlag;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Swing panel that shows one scanned unique item: who it belongs to, its status, stay and buffer,
 * and its product details. It also holds a message area. All widgets are built in
 * initializeDetails.
 */
public class JUniqueItem extends JABSPresentationObject
		implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {

	transient ABSResourceBundle res;

	// User information
	private JABSFaddingLabel lblUserDetails;
	private JLabel lblCustomer;
	private JABSRedisplayCustomer txtCustomer;
	private JLabel lblDepartment;
	private JABSRedisplayField txtDepartment;
	private JLabel lblWearer;
	private JABSRedisplayField txtWearer;
	private JLabel lblWearerRemark;
	private JABSRedisplayField txtWearerRemark;
	private JLabel lblBankLocker;
	private JABSRedisplayField txtBank;
	private JABSRedisplayField txtLocker;
	private JLabel lblEmployment;
	private JABSRedisplayField txtEmployment;
	private JABSFaddingLabel lblStatusStay;
	private JLabel lblStatus;
	private JABSRedisplayField txtStatus;
	private JLabel lblStay;
	private JABSRedisplayField txtStay;
	private JLabel lblCurrentBuffer;
	private JABSRedisplayField txtCurrentBuffer;
	private JLabel lblStatusChangeDate;
	private JABSRedisplayDate dfStatusChangeDate;
	private JLabel lblStayChangeDate;
	private JABSRedisplayDate dfStayChangeDate;
	private JLabel lblBufferChangeDate;
	private JABSRedisplayDate dfBufferChangeDate;
	private JLabel lblLastReason;
	private JABSRedisplayField txtLastReason;
	private JABSCheckBox cbPoolItem;
	private JABSCheckBox cbExtraItem;
	private JABSCheckBox cbCustomerOwned;
	private JABSCheckBox cbCustomerRelated;
	private JLabel lblEndFullRent;
	private JABSRedisplayDate txtEndFullRent;

	// Item information
	private JABSFaddingLabel lblItemDetails;
	private JLabel lblProduct; // for ProductComboBox or
								// ProductSearchField
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private JLabel lblModification;
	private JABSRedisplayField txtModification;
	private JLabel lblSize;
	private SizeDefinitionComboBox cmbSize;
	private JLabel lblFinishingMethod;
	private JABSRedisplayField txtFinishingMethod;
	private JLabel lblSeq;
	private JABSRedisplayField txtSeq;
	private JLabel lblGrade;
	private QualityGradeComboBox cmbGrade;
	private JABSFaddingLabel lblFlags;
	private JABSFaddingLabel lblRemark;
	private JABSFaddingLabel lblStartDate;
	private JLabel[] lblFlag;
	private JABSRedisplayFlag[] txtFlag;
	private JABSRemarkExternalField[] txtRemark;
	private JABSRedisplayDate[] txtStartDate;

	// Message area
	private JTextPane txtMessageArea;
	private JABSFaddingLabel msgAreaPanel;

	// Save the color of the redisplay field
	private Color savColorRedisplayField;

	private transient IUniqueItem iUniqueItem;

	private boolean enableCustomerOwned;

	private boolean enableExtraItem;

	private JABSButton btnInfo;
	private Customer custToDisplay;

	private boolean hasInternalCalcAndOverallUniqueID;

	private JLabel lblProcessingBU;

	private JLabel lblInternalProcessingBU;

	private JABSRedisplayField txtProcessingBU;

	private JABSRedisplayField txtInternalProcessingBU;

	private int settingCustomerRelatedEditable;

	private boolean isOutOfService = false;

	private boolean isOverallUniqueID;

	protected void initializeDetails() {
		// Preferences
		try {
			// Each setting is read on its own. A failed lookup is only logged and falls back to
			// "not editable" (false or 0), so one missing setting does not stop the form from
			// opening.
			enableCustomerOwned = ProxyAppServer.getInstance()
					.getBooleanSettingValue("CUSTOMEROWNEDEDITABLE");
		} catch (Exception ex) {
			enableCustomerOwned = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "CUSTOMEROWNEDEDITABLE");
		}
		try {
			settingCustomerRelatedEditable = ProxyAppServer.getInstance()
					.getIntegerSettingValue("CUSTOMERRELATEDEDITABLE");
		} catch (Exception ex) {
			settingCustomerRelatedEditable = 0;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "CUSTOMERRELATEDEDITABLE");
		}
		try {
			enableExtraItem = ProxyAppServer.getInstance()
					.getBooleanSettingValue("ALLOWCHANGEFREEOFCHARGE");
		} catch (Exception ex) {
			enableExtraItem = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError") + " " + "ALLOWCHANGEFREEOFCHARGE");
		}
		// User information
		lblUserDetails = new JABSFaddingLabel();
		lblUserDetails.setText(res.getString("lblUserDetails_Text"));
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new JABSRedisplayCustomer();
		txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblCustomer.setLabelFor(txtCustomer);

		btnInfo = new JABSButton(true);
		btnInfo.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/info.gif"));
		btnInfo.setPreferredSize(ABSGridBagPanel.TOUCH_FIELD);
		btnInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// custToDisplay is read when the button is clicked, not when the listener is
				// created, so it always shows the customer currently stored in the field.
				txtCustomer.showManualInfo(custToDisplay);
			}
		});
		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblDepartment.setLabelFor(txtDepartment);
		lblWearer = new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		txtWearer = new JABSRedisplayField();
		txtWearer.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblWearer.setLabelFor(txtWearer);
		lblWearerRemark = new JLabel();
		lblWearerRemark.setText(res.getString("lblWearerRemark_Text"));
		txtWearerRemark = new JABSRedisplayField();
		txtWearerRemark.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblWearerRemark.setLabelFor(txtWearerRemark);
		lblBankLocker = new JLabel();
		lblBankLocker.setText(res.getString("lblBankLocker_Text"));
		txtBank = new JABSRedisplayField();
		txtBank.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblBankLocker.setLabelFor(txtBank);
		txtLocker = new JABSRedisplayField();
		txtLocker.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		lblEmployment = new JLabel();
		lblEmployment.setText(res.getString("lblEmployment_Text"));
		txtEmployment = new JABSRedisplayField();
		txtEmployment.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
		lblEmployment.setLabelFor(txtEmployment);
		lblStatusStay = new JABSFaddingLabel();
		lblStatusStay.setText(res.getString("lblStatusStay_Text"));
		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblStatus.setLabelFor(txtStatus);
		lblStatusChangeDate = new JLabel();
		lblStatusChangeDate.setText(res.getString("lblStatusChangeDate_Text"));
		dfStatusChangeDate = new JABSRedisplayDate(4);
		dfStatusChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblStatusChangeDate.setLabelFor(dfStatusChangeDate);
		lblStay = new JLabel();
		lblStay.setText(res.getString("lblStay_Text"));
		txtStay = new JABSRedisplayField();
		txtStay.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblStay.setLabelFor(txtStay);
		lblStayChangeDate = new JLabel();
		// The stay date reuses the status change-date label text.
		lblStayChangeDate.setText(res.getString("lblStatusChangeDate_Text"));
		dfStayChangeDate = new JABSRedisplayDate(4);
		dfStayChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblStayChangeDate.setLabelFor(dfStayChangeDate);
		lblCurrentBuffer = new JLabel();
		lblCurrentBuffer.setText(res.getString("lblCurrentBuffer_Text"));
		txtCurrentBuffer = new JABSRedisplayField();
		txtCurrentBuffer.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCurrentBuffer.setLabelFor(txtCurrentBuffer);
		lblBufferChangeDate = new JLabel();
		lblBufferChangeDate.setText(res.getString("lblCurrentBufferDate_Text"));
		dfBufferChangeDate = new JABSRedisplayDate(6);
		dfBufferChangeDate.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblBufferChangeDate.setLabelFor(dfBufferChangeDate);
		lblLastReason = new JLabel();
		lblLastReason.setText(res.getString("lblLastReason_Text"));
		txtLastReason = new JABSRedisplayField();
		txtLastReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		lblLastReason.setLabelFor(txtLastReason);
		cbPoolItem = new JABSCheckBox(res.getString("cbPool_Item")) {

			@Override
			public void setEnabled(boolean e) {
				// The argument is ignored, so the pool-item flag always stays read-only, even when
				// the whole form is enabled.
				super.setEnabled(false);
			}

		};

		cbCustomerOwned = new JABSCheckBox(res.getString("cbCustomer_Owned")) {

			private JLabel label = new JLabel(res.getString("cbCustomer_Owned"));

			@Override
			public boolean isOpaque() {
				// The box reports itself as non-opaque so the look and feel does not paint its own
				// background over the red fill drawn in paintComponent.
				return false;
			}

			@Override
			protected void paintComponent(Graphics g) {
				Rectangle r = g.getClipBounds();

				// A selected customer-owned item is highlighted by filling the clip area red and
				// switching the text to white. The foreground is set back to black on every paint
				// so a deselected box does not keep the white text.
				if (isSelected()) {
					g.setColor(ABSStyleProperties.NEW_RED_COLOR);
					g.fillRect(r.x, r.y, r.width, r.height);
					setForeground(Color.WHITE);
				} else {
					setForeground(Color.BLACK);
				}
				super.paintComponent(g);
				// When the box is disabled and selected, the red background and white text are
				// painted again over the look-and-feel output. They start at x = 20, after the
				// check mark, because the disabled rendering would otherwise grey out the warning.
				// For example, with a height of 20 and an ascent of 12, the text baseline is -1 +
				// 10 + 6 = 15.
				if (!getModel().isEnabled() && isSelected()) {
					g.setColor(ABSStyleProperties.NEW_RED_COLOR);
					Dimension d = this.getSize();
					g.fillRect(20, 0, d.width, d.height);
					g.setColor(Color.WHITE);
					FontMetrics fm = getFontMetrics(getFont());
					g.drawString(getText(), 21, -1 + d.height / 2 + fm.getAscent() / 2);
				}
			}
		};
		cbCustomerOwned.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// This runs only for items whose pool value is 2, while the customer-owned box is
				// enabled. A customer-owned item is always customer related, so related is forced
				// on and locked. On deselect, related becomes editable again only when the
				// customer allows customer-related items (value 1); otherwise it is cleared and
				// locked.
				if (iUniqueItem != null && iUniqueItem.getPoolItem() == 2 && cbCustomerOwned.isEnabled()) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						cbCustomerRelated.setEnabled(false);
						cbCustomerRelated.setSelected(true);
					} else {
						if (iUniqueItem.getCustomer().getCustomerRelated() == 1) {
							cbCustomerRelated.setEnabled(true);
						} else {
							cbCustomerRelated.setSelected(false);
							cbCustomerRelated.setEnabled(false);
						}
					}
				}
			}
		});

		cbExtraItem = new JABSCheckBox(res.getString("cbExtra_Item"));
		cbCustomerRelated = new JABSCheckBox(res.getString("cbCustomer_Related"));
		lblEndFullRent = new JLabel();
		lblEndFullRent.setText(res.getString("lblEndFullRent_Text"));
		txtEndFullRent = new JABSRedisplayDate(4);
		txtEndFullRent.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblEndFullRent.setLabelFor(txtEndFullRent);

		// Item information
		lblItemDetails = new JABSFaddingLabel();
		lblItemDetails.setText(res.getString("lblItemDetails_Text"));
		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		srfProduct = new JABSProductSearchField() {

			public void setDefaultColor(boolean b) {
				// While isOutOfService is set, the product editor stays red whatever enabled state
				// is asked for. Otherwise it uses the normal or disabled background.
				if (!isOutOfService) {
					if (!b) {
						setEditorBackgroundColor(bgColorDisabled);
					} else {
						setEditorBackgroundColor(bgColor);
					}
				} else {
					setEditorBackgroundColor(ABSStyleProperties.NEW_RED_COLOR);
				}
			}

			// Clearing the product also resets the out-of-service highlight, so the next item does
			// not start red.
			public void clearField() {
				isOutOfService = false;
				super.clearField();
			}
		};
		srfProduct.setType('B');
		srfProduct.getAccessibleContext().setAccessibleName(res.getString("lblProduct_Text"));
		srfProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		SelectionCriteria sc = new SelectionCriteria();
		// The search only offers products whose recordPassiveStock condition matches "Y". The 1
		// and 9 are passed through to SelectionCriteria unchanged.
		sc.addCondition("recordPassiveStock", 1, "Y", 9);
		srfProduct.setAdditionalSelectionCriteria(sc);
		cmbProduct = ProductComboBox.createComboBox();
		cmbProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblProduct.setLabelFor(cmbProduct);
		lblModification = new JLabel();
		lblModification.setText(res.getString("lblModification_Text"));
		txtModification = new JABSRedisplayField();
		txtModification.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		lblModification.setLabelFor(txtModification);
		lblSize = new JLabel();
		lblSize.setText(res.getString("lblSize_Text"));
		cmbSize = SizeDefinitionComboBox.createComboBox();
		cmbSize.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblSize.setLabelFor(cmbSize);
		lblFinishingMethod = new JLabel();
		lblFinishingMethod.setText(res.getString("lblFinishingMethod_Text"));
		txtFinishingMethod = new JABSRedisplayField();
		txtFinishingMethod.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblFinishingMethod.setLabelFor(txtFinishingMethod);
		lblSeq = new JLabel();
		lblSeq.setText(res.getString("lblSeq_Text") + "#");
		txtSeq = new JABSRedisplayField();
		txtSeq.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblSeq.setLabelFor(txtSeq);
		lblGrade = new JLabel();
		lblGrade.setText(res.getString("lblGrade_Text"));
		cmbGrade = QualityGradeComboBox.createComboBox();
		cmbGrade.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		lblGrade.setLabelFor(cmbGrade);
		lblFlags = new JABSFaddingLabel();
		lblFlags.setText(res.getString("lblFlags_Text") + " F5 " + res.getString("lblFlagsAll"));
		lblRemark = new JABSFaddingLabel();
		lblRemark.setText(res.getString("lblRemark_Text"));
		lblStartDate = new JABSFaddingLabel();
		lblStartDate.setText(res.getString("lblStartDate_Text"));
		// There are exactly four flag rows: wearer, employment, and two item rows. All four arrays
		// use the same index, and every row starts hidden until it is filled in.
		lblFlag = new JLabel[4];
		txtFlag = new JABSRedisplayFlag[4];
		txtRemark = new JABSRemarkExternalField[4];
		txtStartDate = new JABSRedisplayDate[4];
		for (int i = 0; i < 4; i++) {
			lblFlag[i] = new JLabel();
			txtFlag[i] = new JABSRedisplayFlag();
			lblFlag[i].setLabelFor(txtFlag[i]);
			txtFlag[i].setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			txtRemark[i] = new JABSRemarkExternalField(getParentFrame());
			txtStartDate[i] = new JABSRedisplayDate(4);
			txtRemark[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			txtStartDate[i].setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
			lblFlag[i].setVisible(false);
			txtFlag[i].setVisible(false);
			txtRemark[i].setVisible(false);
			// Remarks in the flag rows can only be viewed on this screen.
			txtRemark[i].setRemarkReadOnly(true);
			txtStartDate[i].setVisible(false);
		}
		lblFlag[0].setText(res.getString("lblWearerFlag"));
		lblFlag[1].setText(res.getString("lblEmplFlag"));
		lblFlag[2].setText(res.getString("lblItemFlag"));
		lblFlag[3].setText(res.getString("lblItemFlag"));
		// Message area
		txtMessageArea = new JTextPane();
		txtMessageArea.setEditable(false);
		txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
		// The paragraph attributes copy the character attributes and are set with replace = true.
		// This gives every message centred, bold text in the message font, with 10 points of space
		// above.
		SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
		StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set, true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setSpaceAbove(set, 10);
		txtMessageArea.setParagraphAttributes(set, true);
		msgAreaPanel = new JABSFaddingLabel();
		// Height is fixed at 100 by the minimum, maximum and preferred sizes, so long messages do
		// not resize the layout. Only the width can change.
		msgAreaPanel.setMinimumSize(new Dimension(10, 100));
		msgAreaPanel.setMaximumSize(new Dimension(5000, 100));
		msgAreaPanel.setPreferredSize(new Dimension(700, 100));
		msgAreaPanel.setLayout(new BorderLayout());
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
		msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);

		// This depends on isOverallUniqueID, so that field must be set before initializeDetails
		// runs. If the module lookup fails, the value stays false.
		hasInternalCalcAndOverallUniqueID = false;
		try {
			hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance().hasModule(
					(ABSSettings.getCurrentBusinessUnit().getPlant().getCode()), "INTERNALCALC")
					&& isOverallUniqueID;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}

		// The processing-BU widgets exist only when overall unique IDs are used. Otherwise these
		// fields stay null, so any code using them needs the same check.
		if (isOverallUniqueID) {
			lblProcessingBU = new JLabel();
			lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));
			txtProcessingBU = new JABSRedisplayField();
			txtProcessingBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
			lblProcessingBU.setLabelFor(txtProcessingBU);
		}

		// The internal-processing-BU field is built only when the plant has the INTERNALCALC
		// module and overall unique IDs are used. Otherwise it and savColorRedisplayField stay
		// null.
		if (hasInternalCalcAndOverallUniqueID) {
			lblInternalProcessingBU = new JLabel();
			lblInternalProcessingBU.setText(res.getString("lblInternalProcessingBU_Text"));
			txtInternalProcessingBU = new JABSRedisplayField();
			txtInternalProcessingBU.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);

			// The default background is stored here so the field can be restored after being
			// recoloured.
			savColorRedisplayField = txtInternalProcessingBU.getBackground();

			lblInternalProcessingBU.setLabelFor(txtInternalProcessingBU);
		}
	}
}
