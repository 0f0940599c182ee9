package obvatia.forms.scan;
import obvatia.forms.applicationaccess.PrintLabelButton;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRedisplayFlag;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.button.JABSButton;
import obvatia.ts.pwb.IParentOfImageViewerAndRecorderDialog;
import obvatia.util.ABSProcessListener;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

@SuppressWarnings("serial")
public class JUniqueItem extends JABSPresentationObject implements ABSProcessListener, IParentOfImageViewerAndRecorderDialog {
    private JIDCodeLabel lblPrimaryID;
    public JIDCodeField txtPrimaryID;
    private JLabel lblSecondaryID;
    private JABSRedisplayField txtSecondaryID;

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

    private JABSFaddingLabel lblItemDetails;
    private JLabel lblProduct;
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

    private JTextPane txtMessageArea;
    private JABSFaddingLabel msgAreaPanel;
    private Color savColor;

    private JABSButton btnReturnToStock; 
	private JABSButton btnModify;
    private JABSButton btnChangeIDCode;
    private JABSButton btnMaintainFlags;
    private JABSButton btnImage;
    private JABSButton btnMarkToReplace;
    private JABSButton btnRepairPointer;
    private PrintLabelButton btnPrintCodeLabel;
    private PrintLabelButton btnPrintNameLabel;
    private JABSButton btnAddSecondaryID;
    private JABSButton btnWearer;
    
    public ABSGridBagPanel topPanel;
	private ABSGridBagPanel detailsPanel;
    private JPanel bottomToolBar;

    private boolean isSecondaryConfigDefinedPerBU;
	private JABSButton btnInfo;

    private boolean saveInfo;
	private boolean hasModuleUHFBUFFER;
	private boolean calledFromORPackDetails;
	private boolean hasInternalCalcAndOverallUniqueID;
	private JLabel lblProcessingBU;
	private JLabel lblInternalProcessingBU;
	private JABSRedisplayField txtProcessingBU;
	private JABSRedisplayField txtInternalProcessingBU;
	private boolean hasImageViewer;
	private boolean isOverallUniqueID;
  
    protected void jbInitIDCodes() {
        try {
            // If the lookup throws, the single-ID layout is used, and the secondary label and
            // field are never added.
            isSecondaryConfigDefinedPerBU = ProxyAppServer.getInstance().getScanMgr().isSecondaryIdCodeConfigured(1, null);
		} catch (Exception ex) {
			isSecondaryConfigDefinedPerBU = false;
            ExceptionHandler.handle(ex);
		}

        // The background override ignores colour changes while calledFromORPackDetails is set. The
        // flag is read on every call, so it must be assigned before anyone recolours the panel.
        topPanel = new ABSGridBagPanel() {
            @Override
            public void setBackground(Color c) {
            	if (!calledFromORPackDetails) {
            		super.setBackground(c);
            	}
            }
        };
        
        topPanel.addComponent(lblPrimaryID, 1, 1);
        if (isSecondaryConfigDefinedPerBU) {
            // In the two-ID layout, the primary and secondary fields each get 0.5 horizontal
            // weight so they share the row; the single-ID layout fills vertically instead.
            topPanel.addComponent(txtPrimaryID, 1, 2, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            topPanel.addAnchoredComponent(lblSecondaryID, 1, 3, GridBagConstraints.EAST);
            topPanel.addComponent(txtSecondaryID, 1, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 0.0);
        } else {
            topPanel.addComponent(txtPrimaryID, 1, 2, 1, 1, GridBagConstraints.SOUTHWEST, GridBagConstraints.VERTICAL, 0.5, 1.0);
        }
        
        // Both processing-BU pairs go on row 3, in columns 1–2 and 3–4. The internal pair can
        // appear without the overall pair, which leaves columns 1–2 empty.
        int line = 3;
        if (isOverallUniqueID) {
            topPanel.addComponent(lblProcessingBU, line, 1, 1, 1);
            topPanel.addComponent(txtProcessingBU, line, 2, 1, 1);
        }
        if (hasInternalCalcAndOverallUniqueID) {
        	topPanel.addAnchoredComponent(lblInternalProcessingBU, line, 3, GridBagConstraints.EAST);
            topPanel.addComponent(txtInternalProcessingBU, line, 4, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 0.0);
        }
    }
    
	private void addInfoBtn(boolean addInfo) {
    	// The guard compares against the last applied state, so calling this twice with the same
    	// flag does not rebuild the row. Because saveInfo starts false, the first real call must
    	// pass a different value, or nothing gets placed.
    	if (addInfo == saveInfo) {
    		// no action needed, so get out of this method
    		return;
    	}
    	saveInfo = addInfo;
    	// Both components are removed before being re-added so txtCustomer picks up its new span;
    	// removing a component that is not a child is a no-op in Swing, so this is fine on the
    	// first call.
    	detailsPanel.remove(txtCustomer);
    	detailsPanel.remove(btnInfo);
    	if (addInfo) {
    		// With the button, the customer field spans columns 2–4 and the button takes column 5;
    		// without it, the field spans 2–5. Row 2 is hard-coded and must stay in step with the
    		// row of lblCustomer in jbInitDetails.
    		detailsPanel.addComponent(txtCustomer, 2, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
    		detailsPanel.addAnchoredComponent(btnInfo, 2, 5, GridBagConstraints.EAST);
    	} else {
    		detailsPanel.addComponent(txtCustomer, 2, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
    	}
    	this.repaint();
    }
    
    protected void jbInitDetails() {
        detailsPanel = new ABSGridBagPanel();
        
        // saveInfo is forced to true so that addInfoBtn(false) gets past its early return and
        // places txtCustomer for the first time. Without this line the customer field never
        // appears.
        saveInfo = true;
        addInfoBtn(false);
        
        int nextLine = 1;
        detailsPanel.addFilledComponent(lblUserDetails, nextLine, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        // The section headers share row 1: user details span columns 1–5 and status/stay spans
        // 6–9. The post-increment moves the next components to row 2.
        detailsPanel.addFilledComponent(lblStatusStay, nextLine++, 6, 4, 1, GridBagConstraints.HORIZONTAL);

        // start row1 details panel
        detailsPanel.addComponent(lblCustomer, nextLine, 1);
        detailsPanel.addComponent(lblStatus, nextLine, 6);
        detailsPanel.addComponent(txtStatus, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblStatusChangeDate, nextLine, 8);
        detailsPanel.addComponent(dfStatusChangeDate, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row2 details panel
        detailsPanel.addComponent(lblStay, nextLine, 6);
        detailsPanel.addComponent(txtStay, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblStayChangeDate, nextLine, 8);
        detailsPanel.addComponent(dfStayChangeDate, nextLine, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row3 details panel
        detailsPanel.addComponent(lblDepartment, nextLine, 1);
        detailsPanel.addComponent(txtDepartment, nextLine++, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row4 details panel
        if (hasModuleUHFBUFFER) {
        	detailsPanel.addComponent(lblCurrentBuffer, nextLine, 6);
	        detailsPanel.addComponent(txtCurrentBuffer, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
	        detailsPanel.addComponent(lblBufferChangeDate, nextLine, 8);
	        detailsPanel.addComponent(dfBufferChangeDate, nextLine, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        	// The last-reason pair is always added below in the same cells as the buffer pair,
        	// columns 6–9. Exactly one of the two pairs is hidden, so they never show on top of
        	// each other.
        	lblLastReason.setVisible(false);
        	txtLastReason.setVisible(false);
        } else {
	        lblCurrentBuffer.setVisible(false);
	        txtCurrentBuffer.setVisible(false);
	        lblBufferChangeDate.setVisible(false);
        	dfBufferChangeDate.setVisible(false);
        }
        // This row also holds the wearer, so it is added here before nextLine advances.
        detailsPanel.addComponent(lblLastReason, nextLine, 6);
        detailsPanel.addComponent(txtLastReason, nextLine, 7, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        
        detailsPanel.addComponent(lblWearer, nextLine, 1);
        detailsPanel.addComponent(txtWearer, nextLine++, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

        detailsPanel.addComponent(cbPoolItem, nextLine, 6);
        detailsPanel.addComponent(cbCustomerOwned, nextLine, 7, 2, 1);
        detailsPanel.addComponent(lblEndFullRent, nextLine, 9);

        // start row5 details panel
        detailsPanel.addComponent(lblWearerRemark, nextLine, 1);
        detailsPanel.addFilledComponent(txtWearerRemark, nextLine++, 2, 4, 1, GridBagConstraints.HORIZONTAL);

        detailsPanel.addComponent(cbExtraItem, nextLine, 6);
        detailsPanel.addComponent(cbCustomerRelated, nextLine, 7, 2, 1);
        detailsPanel.addComponent(txtEndFullRent, nextLine, 9);

        // start row6 details panel
        detailsPanel.addComponent(lblBankLocker, nextLine, 1);
        detailsPanel.addComponent(txtBank, nextLine, 2);
        detailsPanel.addComponent(txtLocker, nextLine, 3);

        detailsPanel.addAnchoredComponent(lblEmployment, nextLine, 4, GridBagConstraints.EAST);
        detailsPanel.addAnchoredComponent(txtEmployment, nextLine++, 5, GridBagConstraints.EAST);

        // start itemdetails row7 panel
        detailsPanel.addFilledComponent(lblItemDetails, nextLine++, 1, 9, 1, GridBagConstraints.HORIZONTAL);

        // start row8 details panel
        detailsPanel.addComponent(lblProduct, nextLine, 1);
        detailsPanel.addComponent(srfProduct, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        // The search field and the combo box occupy the same cell, columns 2–5, and overlap if
        // both are visible.
        detailsPanel.addComponent(cmbProduct, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblSize, nextLine, 6);
        detailsPanel.addComponent(cmbSize, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblSeq, nextLine, 8);
        detailsPanel.addComponent(txtSeq, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row9 details panel
        detailsPanel.addComponent(lblModification, nextLine, 1);
        detailsPanel.addComponent(txtModification, nextLine, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblFinishingMethod, nextLine, 6);
        detailsPanel.addComponent(txtFinishingMethod, nextLine, 7, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);
        detailsPanel.addComponent(lblGrade, nextLine, 8);
        detailsPanel.addComponent(cmbGrade, nextLine++, 9, 1, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.3, 1.0);

        // start row10 details panel
        detailsPanel.addComponent(lblFlags, nextLine, 1, 5, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        detailsPanel.addComponent(lblRemark, nextLine, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        detailsPanel.addFilledComponent(lblStartDate, nextLine++, 9, 1, 1, GridBagConstraints.HORIZONTAL);
		// Each of lblFlag, txtFlag, txtRemark and txtStartDate must hold at least 4 elements. Flag
		// row i goes on nextLine + i.
		for (int i = 0; i < 4; i++) {
            detailsPanel.addComponent(lblFlag[i], nextLine + i, 1);
            detailsPanel.addComponent(txtFlag[i], nextLine + i, 2, 4, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            detailsPanel.addComponent(txtRemark[i], nextLine + i, 6, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
            detailsPanel.addComponent(txtStartDate[i], nextLine + i, 9);
        }
        // This skips the four flag rows plus one empty row. For example, flags on rows 12–15 put
        // the message area on row 17.
        nextLine += 4 + 1;

        // message area panel
        savColor = detailsPanel.getBackground();
        detailsPanel.addComponent(msgAreaPanel, nextLine, 1, 9, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
    	// The message area stays hidden until setMessagePanelError makes it visible.
    	msgAreaPanel.setVisible(false);
    }

	/**
	 * The savColor parameter shadows the field of the same name. Only the text pane's background
	 * changes, not the panel's.
	 */
	public void setMessagePanelError(String message, boolean visible, Color savColor) {
    	// now display error message
		msgAreaPanel.setVisible(visible);
		txtMessageArea.setText(message);
    	txtMessageArea.setBackground(savColor);
    }
	
	public void setColorMessagePanelError(Color savColor) {
		txtMessageArea.setBackground(savColor);
    }

    private void jbInitBottomToolBar() {
		// With rows set, GridLayout ignores the column count and uses ceil(n/2) columns. Eleven
		// buttons give rows of 6 and 5; without the image button, ten buttons give two rows of 5.
		// Either way, the add order decides which row each button lands in.
		bottomToolBar = new JPanel(new GridLayout(2, 6, 5, 5));

		bottomToolBar.add(btnModify);
		bottomToolBar.add(btnMaintainFlags);
		if (hasImageViewer) bottomToolBar.add(btnImage);
		bottomToolBar.add(btnMarkToReplace);
		bottomToolBar.add(btnPrintCodeLabel);
		bottomToolBar.add(btnPrintNameLabel);

		bottomToolBar.add(btnChangeIDCode);
		bottomToolBar.add(btnAddSecondaryID);
		bottomToolBar.add(btnReturnToStock);
		bottomToolBar.add(btnRepairPointer);
		bottomToolBar.add(btnWearer);
    }
}
