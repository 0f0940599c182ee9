package obvatia.forms.delivery;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.Sound;
import obvatia.forms.scan.MultiReadScanPanel;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.JConfirmFlagPane;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.JMessageFlagPane;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExternalField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSPrintInvoiceButton;
import obvatia.swing.button.JABSRemoveOneButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class JDeliveryNote extends JABSPresentationObject implements ActionListener,
		IScanListener, ABSProcessListener {
	transient ABSResourceBundle res;
	
//	 Form constraints
	private static final Dimension GRID_BIG = new Dimension(613,400);
	private static Dimension SECONDTAB_LONG_4 = new Dimension(320, 19);
	// Variables used for screen display and data gathering
	private JPanel secondScreen;
	protected JABSStringTextField txtRemark;
	private JABSExternalField efRemark;
	protected JABSStringTextField txtPNRemark;
	private JABSExternalField efPNRemark;
	public JABSRemoveOneButton btnPrevScreen;
	public JABSPrintInvoiceButton btnPrint;
	public JABSButton btnAddOutScans;
	public JABSButton btnOutScanPool;
	public JABSButton btnPrintAddressStickers;
	private JABSButton btnPrintContainerStickers;
	private JABSButton btnCopyDeliveryNote;
	private JABSButton btnUndoOutScan;
	private JABSButton btnLinkedNotes;
	private MyJABSRedisplayField txtNoteNumber;
	private MyJABSRedisplayField txtDeliveryDate2;
	private JLabel lblCustomer;
	private MyJABSRedisplayField txtCustomer;
	private MyJABSRedisplayField txtDepartment;
	private MyJABSRedisplayField txtDisPoint;
	private MyJABSRedisplayField txtDeliveryPoint2;
	private MyJABSRedisplayField txtWeight;
	private JLabel lblParcelNumberSecondTab;
	private JABSRedisplayField txtRedisplayParcelNumber;
	private JIDCodeLabel IDCodeLabel;
	public JIDCodeField IDCodeField;
	private JPanel scanPanel;
	private JPanel scanPanel2;
	private JPanel headerPanel;
	protected JTextPane txtMessageArea;
	protected JABSFaddingLabel msgAreaPanel;
	private MyJABSRedisplayField txtProduct;
	private MyJABSRedisplayField txtSize;
	/** Quantity to be scanned. */
	private MyJABSRedisplayField txtToDo;
	private ABSRBBtnGroup rbScan;
	private boolean useUniqueBundles;
	private boolean useORPacks;
	private boolean hasBundleSort;
	
	protected DeliveryNoteLinesTable deliveryNoteLinesTable;
	private boolean recordWeight;
	private Workstation workStation;
	boolean outscanPool;
	
	private class PrevScreenAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent e) {
			actionGoToPreviousScreen(false);
		}
	}

	private String outScanText;
	private String stopScanText;
	private String outScanTextToolTip;
	private String stopScanTextToolTip;
	private JPanel panel;
	private JConfirmFlagPane confirmFlagPane;
	private ArrayList<FlagOptions> showFlagsOptions;
	private ArrayList<Sound> flagSounds;
	private int scanMessageTime;
	private Timer timer;
	private Color savIDColor;
	private Color savToDoColor;
	private JMessageFlagPane messageFlagPane;
	private ABSGridBagPanel header;
	boolean printAddressSticker;
	JABSButton btnInvoices;
	int isExtendedRemark;
	private int allowOverDeliveryMultiRead;
	private boolean hasInternalCalc;
	private JLabel lblCurrentBU2;
	private JLabel lblProcessingBU2;
	private JABSRedisplayField txtCurrentBU2;
	private JABSRedisplayField txtProcessingBU2;
	private boolean hasTradeModule;
	protected JABSStringTextField txtRemark2;
	private JABSExternalField efRemark2;
	protected JABSStringTextField txtPNRemark2;
	private JABSExternalField efPNRemark2;
	private JABSRedisplayField txtRoute;
	private JABSButton btnDeliveryNoteBox;
	boolean hasBoxLabelsModule = false;

	/**
	 * Description: Define the options of the radio button group used for selecting
	 * the method of scanning items.
	 */
	private class ScanRBBtnGroup extends ABSRBBtnGroupModel {
		ScanRBBtnGroup() {
			optionValues = new int[3];
			optionText = new String[3];
			optionValues[0] = 1;
			optionText[0] = res.getString("rbBundles") + "(F5)";
			optionValues[1] = 2;
			optionText[1] = res.getString("rbPoolItems") + "(F6)";
			optionValues[2] = 3;
			optionText[2] = res.getString("rbORPacks") + "(F9)";
		}
	}

	private class ScanChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			actionSelectRBScan(rbScan.getSelectedValue(), false);
		}
	}

	/**
	 * Description: Define all the text used and the fields that have to be put
	 * on the screen, and create the buttons of the screen. Event: None to return.
	 */
	private void initializeSecondScreen() {
		
		// idxSec is the grid row counter. Every block bumps it after filling a row, so rows keep
		// their places even when optional fields are left out.
		int idxSec = 1; 
		
		header = new ABSGridBagPanel();
		JABSFaddingLabel lblBU2 = new JABSFaddingLabel();
		lblBU2.setText(res.getString("lblBU"));
		/** Processing Business Unit. */
		lblProcessingBU2 = new JLabel();
		lblProcessingBU2.setText(res.getString("lblProcessingBU_Text"));
		txtProcessingBU2 = new JABSRedisplayField();
		txtProcessingBU2.setSplitSeparatorWidth(12);
		txtProcessingBU2.setPreferredSize(SECONDTAB_LONG_4);
		lblProcessingBU2.setLabelFor(txtProcessingBU2);
		
		lblCurrentBU2 = new JLabel();
		lblCurrentBU2.setText(res.getString("lblCurrentBU_Text"));
		txtCurrentBU2 = new JABSRedisplayField();
		txtCurrentBU2.setSplitSeparatorWidth(12);
		txtCurrentBU2.setPreferredSize(SECONDTAB_LONG_4);
		lblCurrentBU2.setLabelFor(txtCurrentBU2);
		// The business-unit fields are always created, even when they are not placed. Later code
		// can then use them without a null check.
		if (hasInternalCalc) {
			header.addFilledComponent( lblBU2,idxSec++,1, 5,1,2);
			header.addComponent( lblProcessingBU2,idxSec,1);
			header.addComponent( txtProcessingBU2,idxSec,2);
			header.addComponent( lblCurrentBU2,idxSec,3);
			header.addComponent( txtCurrentBU2,idxSec,4);
		}
		// This bump runs even when the business-unit row is not shown, so the note section always
		// starts on row 3. Without internal calculation, rows 1 and 2 stay empty.
		idxSec++;

		JABSFaddingLabel lblNote2 = new JABSFaddingLabel();
		lblNote2.setText(res.getString("lblNote"));
		header.addFilledComponent( lblNote2,idxSec++,1, 5,1,2);
		
		JLabel lblNoteNumber = new JLabel();
		lblNoteNumber.setText(res.getString("lblNoteNumber_Text"));
		txtNoteNumber = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtNoteNumber.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
		txtNoteNumber.setRequestFocusEnabled(false);
		lblNoteNumber.setLabelFor(txtNoteNumber);
		header.addComponent( lblNoteNumber,idxSec,1);
		header.addComponent( txtNoteNumber,idxSec,2);
		JLabel lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));
		txtDeliveryDate2 = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDeliveryDate2.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		txtDeliveryDate2.setRequestFocusEnabled(false);
		lblDeliveryDate.setLabelFor(txtDeliveryDate2);
		header.addComponent( lblDeliveryDate,idxSec,3);
		header.addComponent( txtDeliveryDate2,idxSec++,4);	
		
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		txtCustomer = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtCustomer.setSplitSeparatorWidth(12);
		txtCustomer.setPreferredSize(SECONDTAB_LONG_4);
		txtCustomer.setRequestFocusEnabled(false);
		lblCustomer.setLabelFor(txtCustomer);
		header.addComponent( lblCustomer,idxSec,1);
		header.addComponent( txtCustomer,idxSec,2);
		
		JLabel lblRoute2 = new JLabel();
		lblRoute2.setText(res.getString("lblRoute_Text"));
		txtRoute = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtRoute.setSplitSeparatorWidth(12);
		txtRoute.setPreferredSize(SECONDTAB_LONG_4);
		txtRoute.setRequestFocusEnabled(false);
		lblRoute2.setLabelFor(txtRoute);
		header.addComponent(lblRoute2,idxSec,3);
		header.addComponent(txtRoute,idxSec,4);
		
		idxSec++;
		
		lblParcelNumberSecondTab = new JLabel();
		lblParcelNumberSecondTab.setText(res.getString("lblParcelNumber"));
		txtRedisplayParcelNumber = new JABSRedisplayField();
		txtRedisplayParcelNumber.setPreferredSize(SECONDTAB_LONG_4);
		lblParcelNumberSecondTab.setLabelFor(txtRedisplayParcelNumber);
		// The parcel number shares this row with the department, in columns 3 and 4. It is placed
		// only with the trade module, although the field itself always exists.
		if(hasTradeModule) {
			header.addComponent(lblParcelNumberSecondTab,idxSec,3);
			header.addComponent(txtRedisplayParcelNumber,idxSec,4);
		}
		
		JLabel lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		txtDepartment = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDepartment.setRequestFocusEnabled(false);
		txtDepartment.setSplitSeparatorWidth(12);
		txtDepartment.setPreferredSize(SECONDTAB_LONG_4);
		lblDepartment.setLabelFor(txtDepartment);
		header.addComponent( lblDepartment,idxSec,1);
		header.addComponent( txtDepartment, idxSec,2);
		idxSec++;
		
		JLabel lblDistributionPoint = new JLabel();
		lblDistributionPoint.setText(res.getString("lblDistributionPoint_Text1"));
		txtDisPoint = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDisPoint.setSplitSeparatorWidth(12);
		txtDisPoint.setPreferredSize(SECONDTAB_LONG_4);
		txtDisPoint.setRequestFocusEnabled(false);
		lblDistributionPoint.setLabelFor(txtDisPoint);
		header.addComponent( lblDistributionPoint,idxSec,1);
		header.addComponent( txtDisPoint,idxSec++,2);
		JLabel lblDeliveryPoint2 = new JLabel();
		lblDeliveryPoint2.setText(res.getString("lblDeliveryPoint_Text"));
		txtDeliveryPoint2 = new MyJABSRedisplayField(){
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			}
		};
		txtDeliveryPoint2.setSplitSeparatorWidth(12);
		txtDeliveryPoint2.setPreferredSize(SECONDTAB_LONG_4);
		txtDeliveryPoint2.setRequestFocusEnabled(false);
		lblDeliveryPoint2.setLabelFor(txtDeliveryPoint2);
		header.addComponent( lblDeliveryPoint2,idxSec,1);
		header.addComponent( txtDeliveryPoint2,idxSec,2);
		JLabel lblWeight = new JLabel();
		lblWeight.setText(res.getString(" lblWeight_Text"));
		// txtWeight is created only when weight is recorded, so it stays null otherwise. Any code
		// that reads it must first check recordWeight.
		if(recordWeight){
			txtWeight = new MyJABSRedisplayField(){
				@Override
				public void setEnabled(boolean enabled) {
					super.setEnabled(enabled);
				}
			};
			txtWeight.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			txtWeight.setRequestFocusEnabled(false);
			txtWeight.setHorizontalAlignment(JTextField.LEFT);
			lblWeight.setLabelFor(txtWeight);
			header.addComponent( lblWeight, idxSec,3);
			header.addComponent(txtWeight,idxSec,4);
		}
		idxSec++;
		JLabel lblRemark2 = new JLabel();
		lblRemark2.setText(res.getString("lblRemark_Text"));
		header.addComponent( lblRemark2,idxSec,1);
		// With isExtendedRemark at 0 the plain text fields are built, and efRemark2 and
		// efPNRemark2 stay null. With any other value the external fields are built, and
		// txtRemark2 and txtPNRemark2 stay null instead.
		if (isExtendedRemark == 0) {
			txtRemark2 = new JABSStringTextField();
			txtRemark2.setNoOfChars(1000);
			txtRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtRemark2.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if(txtRemark2 != null && txtRemark2.getText() != null)
						txtRemark.setText(txtRemark2.getText());

				}
			});
			lblRemark2.setLabelFor(txtRemark2);
			header.addFilledComponent( txtRemark2,idxSec,2, 3,1,2);
		} else {
			efRemark2 = new JABSRemarkExternalField(this) {
				@Override
				public void actionOk() {
					super.actionOk();
					JDeliveryNote.this.setSomethingChanged(true);
					if(efRemark2 != null && efRemark2.getText() != null)
						efRemark.setText(efRemark2.getText());
				}
			};
			efRemark2.setNotNull(false);
			efRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			AbstractAction remark = new AbstractAction(
					"remark") {
				@Override
				public void actionPerformed(ActionEvent e) {
					efRemark2.openDialog();
				}
			};
			// Ctrl+R fires on key release. The PN remark field binds the same keystroke with
			// WHEN_IN_FOCUSED_WINDOW, so both bindings compete in the same window.
			efRemark2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_R,
					KeyEvent.CTRL_DOWN_MASK, true), remark.getValue(Action.NAME));
			efRemark2.getActionMap().put(remark.getValue(Action.NAME), remark);
			lblRemark2.setLabelFor(efRemark2);
			header.addFilledComponent( efRemark2,idxSec,2, 3,1,2);
		}
		
		idxSec++;
		JLabel lblPNRemark2 = new JLabel();
		lblPNRemark2.setText(res.getString("lblPNRemark_Text"));
		header.addComponent( lblPNRemark2,idxSec,1);
		if (isExtendedRemark == 0) {
			txtPNRemark2 = new JABSStringTextField();
			txtPNRemark2.setNoOfChars(1000);
			txtPNRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			txtPNRemark2.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					if(txtPNRemark2 != null && txtPNRemark2.getText() != null)
						txtPNRemark.setText(txtPNRemark2.getText());

				}
			});
			lblPNRemark2.setLabelFor(txtPNRemark2);
			header.addFilledComponent( txtPNRemark2,idxSec,2, 3,1,2);
		} else {
			efPNRemark2 = new JABSRemarkExternalField(this) {
				@Override
				public void actionOk() {
					super.actionOk();
					JDeliveryNote.this.setSomethingChanged(true);
					if(efPNRemark2 != null && efPNRemark2.getText() != null)
						efPNRemark.setText(efPNRemark2.getText());
					
				}
			};
			efPNRemark2.setNotNull(false);
			efPNRemark2.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			AbstractAction pnremark = new AbstractAction(
					"pnremark") {
				@Override
				public void actionPerformed(ActionEvent e) {
					efPNRemark2.openDialog();
				}
			};
			efPNRemark2.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_R,
					KeyEvent.CTRL_DOWN_MASK, true),
					pnremark.getValue(Action.NAME));
			efPNRemark2.getActionMap().put(pnremark.getValue(Action.NAME),
					pnremark);
			lblPNRemark2.setLabelFor(efPNRemark2);
			header.addFilledComponent( efPNRemark2,idxSec,2, 3,1,2);
		}
		idxSec++;
		createGrid();
		deliveryNoteLinesTable.setPreferredSize(GRID_BIG);
		deliveryNoteLinesTable.getTableModel().addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				deliveryNoteTableChanged();
			}});
		// The lines table is placed after the remark rows and spans 8 columns by 4 rows. Any edit
		// to its model calls deliveryNoteTableChanged.
		header.addFilledComponent(deliveryNoteLinesTable, idxSec++, 1, 8, 4, 1);
		secondScreen.add(header,BorderLayout.CENTER);
		headerPanel = new JPanel();
		headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT,4,2));
		headerPanel.setBorder(BorderFactory.createEmptyBorder());
		scanPanel = new JPanel();
		scanPanel.setLayout(new BorderLayout(4,6));
		scanPanel.setBorder(BorderFactory.createEmptyBorder());
		useUniqueBundles = false;
		try {
			useUniqueBundles = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"UNIQUEBUNDLES");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		try {
			hasBundleSort = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"BUNDLESORT");
		} catch (Exception e) {
			hasBundleSort = false;
		}
		// The bundle-sort module implies unique-bundle scanning, so either module turns on the
		// bundles option. A failed bundle-sort lookup is swallowed and counts as absent, while a
		// failed unique-bundles lookup is reported but also leaves the flag false.
		useUniqueBundles = useUniqueBundles || hasBundleSort;
		workStation = ABSSettings.getWorkstationSettings();
		useORPacks = false;
		ArrayList ORConfigurations = null;
		boolean isDeliverToBU = false;
		try {
			ORConfigurations = ProxyAppServer.getInstance()
					.getConfigurationMgrHelper()
					.getAllUniqueIdConfigurations(
							ABSSettings.getCurrentBusinessUnit().getID(),
							6);
			isDeliverToBU = ProxyAppServer.getInstance().getOrsMgr().isDeliverToBU(ABSSettings.getCurrentBusinessUnit().getID());
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// OR packs are offered only when all three hold: the workstation enables them, the
		// business unit has at least one unique-ID configuration of type 6, and the business unit
		// delivers to a business unit. If the server call fails, the list stays null or the flag
		// stays false, so the option stays off.
		useORPacks = workStation.getOutscanORPacks() != 0
				&& ORConfigurations != null && ORConfigurations.size() != 0 && isDeliverToBU;
		if (useUniqueBundles || useORPacks) {
			JLabel lblScan = new JLabel(res.getString("lblScan"));
			// Option values 1, 2 and 3 map to bundles, pool items and OR packs, and F5, F6 and F9
			// below select them by those values. F6 and F9 are also bound to the container-sticker
			// and box-delivery-note buttons in the same window.
			rbScan = new ScanRBBtnGroup().createABSRBBtnGroup();
			AbstractAction selectAction = new AbstractAction(
					"select") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(1, true);
				}
			};
			rbScan.getRBButton(1).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true),
					selectAction.getValue(Action.NAME));
			rbScan.getRBButton(1).getActionMap().put(
					selectAction.getValue(Action.NAME), selectAction);
			AbstractAction selectAction2 = new AbstractAction(
					"select2") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(2, true);
				}
			};
			rbScan.getRBButton(2).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true),
					selectAction2.getValue(Action.NAME));
			rbScan.getRBButton(2).getActionMap().put(
					selectAction2.getValue(Action.NAME), selectAction2);
			AbstractAction selectAction3 = new AbstractAction(
					"select3") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionSelectRBScan(3, true);
				}
			};
			rbScan.getRBButton(3).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true),
					selectAction3.getValue(Action.NAME));
			rbScan.getRBButton(3).getActionMap().put(
					selectAction3.getValue(Action.NAME), selectAction3);
			// A selection made by mouse reaches actionSelectRBScan with false as its second
			// argument. Selections made by function key pass true instead.
			rbScan.addPropertyChangeListener(new ScanChangeListener());
			scanPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			scanPanel2.add(lblScan);
			scanPanel2.add(rbScan.getRBButton(1));
			scanPanel2.add(rbScan.getRBButton(2));
			scanPanel2.add(rbScan.getRBButton(3));
			// The scan-method row starts hidden, and scanPanel2 exists only when bundles or OR
			// packs are in use. The panel assembly further down adds it under that same condition,
			// so the two checks must stay in step.
			scanPanel2.setVisible(false);
			// Only one option is hidden, never both: without unique bundles the bundles button is
			// hidden, and otherwise, without OR packs, the OR packs button is hidden. The
			// pool-items button stays visible in every case.
			if (!useUniqueBundles) {
				rbScan.getRBButton(1).setVisible(false);
			} else if (!useORPacks) {
				rbScan.getRBButton(3).setVisible(false);
			}
		}
		IDCodeLabel = new JIDCodeLabel();
		IDCodeField = new JIDCodeField();
		IDCodeField.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION_1);
		headerPanel.add(IDCodeLabel);
		headerPanel.add(IDCodeField);
		txtProduct = new MyJABSRedisplayField();
		txtProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		txtSize = new MyJABSRedisplayField();
		txtSize.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
		ABSGridBagPanel productInfoPanel = new ABSGridBagPanel();
		productInfoPanel.addComponent(txtProduct, 1, 1);
		productInfoPanel.addComponent(txtSize, 2, 1);
		productInfoPanel.setBorder(BorderFactory.createEmptyBorder());
		headerPanel.add(productInfoPanel);
		JIDCodeLabel toDoLabel = new JIDCodeLabel();
		toDoLabel.setText(res.getString("lblTo_Do"));
		txtToDo = new MyJABSRedisplayField();
		txtToDo.setPreferredSize(ABSScanSettings.TODO_DIMENSION);
		txtToDo.setFont(ABSScanSettings.IDCODE_FONT);
		savToDoColor = txtToDo.getBackground();
		txtToDo.setForeground(ABSScanSettings.COLOR_FOREGROUND);
		txtToDo.setHorizontalAlignment(JTextField.RIGHT);
		headerPanel.add(toDoLabel);
		headerPanel.add(txtToDo);
		txtMessageArea = new JTextPane();
		txtMessageArea.setEditable(false);
		txtMessageArea.setFont(ABSScanSettings.MESSAGE_FONT);
		SimpleAttributeSet set = new SimpleAttributeSet(
				txtMessageArea.getCharacterAttributes());
		StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set, true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT
				.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setSpaceAbove(set, 10f);
		txtMessageArea.setParagraphAttributes(set, true);
		msgAreaPanel = new JABSFaddingLabel();
		msgAreaPanel.setMinimumSize(new Dimension(10, 100));
		msgAreaPanel.setMaximumSize(new Dimension(5000, 100));
		msgAreaPanel.setPreferredSize(new Dimension(700, 100));
		msgAreaPanel.setLayout(new BorderLayout());
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.NORTH);
		msgAreaPanel.add(txtMessageArea, BorderLayout.CENTER);
		msgAreaPanel.add(Box.createVerticalStrut(7), BorderLayout.SOUTH);
		scanPanel.add(headerPanel, BorderLayout.NORTH);
		scanPanel.add(msgAreaPanel, BorderLayout.SOUTH);
		scanPanel.setVisible(false);
		
		btnPrevScreen = new JABSRemoveOneButton();
		btnPrevScreen.setText("PgUp " + res.getString("btnPrevScreen_Text"));
		btnPrevScreen.setToolTipText(res.getString("btnPrevScreen_ToolTipText"));
		btnPrevScreen.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrevScreen.setVerticalTextPosition(SwingConstants.BOTTOM);
		PrevScreenAction prevScreenAction = new PrevScreenAction();
		btnPrevScreen.addActionListener(prevScreenAction);
		btnPrevScreen.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, true), prevScreenAction.getClass().getName());
		btnPrevScreen.getActionMap().put(prevScreenAction.getClass().getName(), prevScreenAction);
		btnPrevScreen.setMargin(new Insets(2,2,2,2));
		
		btnAddOutScans = new JABSButton();
		btnAddOutScans.setText("F3 " + res.getString("btnAddOutScans_Text1"));
		btnAddOutScans.setToolTipText(res
				.getString("btnAddOutScans_ToolTipText"));
		btnAddOutScans.setHorizontalTextPosition(SwingConstants.CENTER);
		btnAddOutScans.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnAddOutScans.addActionListener(this);
		btnAddOutScans.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/AddOutscan.gif"));
		AbstractAction addOutScansAction = new AbstractAction(
				"addOutScans") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionAddDeliveryScans();
			}
		};
		btnAddOutScans.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true),
				addOutScansAction.getValue(Action.NAME));
		btnAddOutScans.getActionMap().put(
				addOutScansAction.getValue(Action.NAME), addOutScansAction);
		btnAddOutScans.setMargin(new Insets(2,2,2,2));
		// Adding outscans is hidden when there is no workstation or when the workstation setting
		// is 0.
		if (workStation == null || workStation.getAddOutscans() == 0) {
			btnAddOutScans.setVisible(false);
		}
		
		// When getOutscanPoolItems is neither 1 nor 2, outScanText stays null, and the F4 button
		// would then be labelled "F4 null". A value of 0 hides the button further down.
		if (ABSSettings.getWorkstationSettings().getOutscanPoolItems() == 1) {
			outScanText = res.getString("btnOutScanPool");
		} else if (ABSSettings.getWorkstationSettings().getOutscanPoolItems() == 2) {
			outScanText = res.getString("btnOutScan");
		}
		stopScanText = res.getString("btnStopScan");
		outScanTextToolTip = res.getString("btnOutScanPool_ToolTipText");
		stopScanTextToolTip = res.getString("btnStopScan_ToolTipText");
		btnOutScanPool = new JABSButton();
		btnOutScanPool.setText("F4 " + outScanText);
		btnOutScanPool.setToolTipText(outScanTextToolTip);
		btnOutScanPool.setHorizontalTextPosition(SwingConstants.CENTER);
		btnOutScanPool.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnOutScanPool.addActionListener(this);
		btnOutScanPool.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/OutscanPool.gif"));
		AbstractAction outScanPoolAction = new AbstractAction(
				"outScanPool") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The box-delivery-note button exists only with the box labels module. Its enabled
				// state follows outscanPool as read at the moment F4 is pressed.
				if(btnDeliveryNoteBox != null)
					btnDeliveryNoteBox.setEnabled(outscanPool);
				// The multi-read scan runs when over-delivery with multi-read is allowed and a
				// multi-read scanner is attached, or when a UHF multi-reader exists. In all other
				// cases the normal pool outscan runs.
				if ((allowOverDeliveryMultiRead > 0 && ABSSettings
						.getWorkstationSettings().isMultiReadScannerAttached())
						|| MultiReadScanPanel.existsUHFMultiReader()) {
					actionMultiReadScan();
				} else {
					actionOutScanPool();
				}
				revalidate();
				repaint();
				headerPanel.revalidate();
				headerPanel.repaint();
			}
		};
		btnOutScanPool.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true),
				outScanPoolAction.getValue(Action.NAME));
		btnOutScanPool.getActionMap().put(
				outScanPoolAction.getValue(Action.NAME), outScanPoolAction);
		btnOutScanPool.setMargin(new Insets(2,2,2,2));
		
		if(hasBoxLabelsModule){
			btnDeliveryNoteBox = new JABSButton();
			btnDeliveryNoteBox.setText("F9 " + res.getString("btnDeliveryNoteBox"));
			btnDeliveryNoteBox.setHorizontalTextPosition(SwingConstants.CENTER);
			btnDeliveryNoteBox.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnDeliveryNoteBox.addActionListener(this);
			btnDeliveryNoteBox.setIcon(ABSIconProvider.getInstance().getImageIcon(
					"/obvatia/icons/deliverynote.gif"));
			AbstractAction bodDeliveryNoteAction = new AbstractAction(
					"boxDeliveryNote") {
				@Override
				public void actionPerformed(ActionEvent e) {
					actionBoxDeliveryNotes();
				}
			};
			btnDeliveryNoteBox.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0, true),
					bodDeliveryNoteAction.getValue(Action.NAME));
			btnDeliveryNoteBox.getActionMap().put(
					bodDeliveryNoteAction.getValue(Action.NAME), bodDeliveryNoteAction);
			btnDeliveryNoteBox.setMargin(new Insets(2, 2, 2, 2));
		}
		
		// The scan machinery below is set up only when pool outscans are allowed. Otherwise
		// confirmFlagPane, messageFlagPane and timer stay null.
		if (workStation == null
				|| workStation.getOutscanPoolItems() == 0) {
			btnOutScanPool.setVisible(false);
		} else {
			try {
				// The F4 button is hidden when the screen was opened from the outscan multi-read.
				btnOutScanPool.setVisible(!calledFromOutscanMultiRead);
				IDCodeField.setUniqueIdConfigurations(ProxyAppServer
						.getInstance()
						.getConfigurationMgrHelper()
						.getAllUniqueIdConfigurations(
								ABSSettings.getCurrentBusinessUnit().getID(),
								1));
				IDCodeField.addScanListener(this);
				try {
					showFlagsOptions = ProxyAppServer
							.getInstance()
							.getScanMgr()
							.getShowFlagsPerDialog(
									2);
				} catch (Exception e2) {
					ExceptionHandler.handleWithLogOnly(e2, res
							.getString("msgError"));
				}
				try {
					flagSounds = ProxyAppServer
							.getInstance()
							.getScanMgr()
							.getFlagSoundsForDialog(
									2);
				} catch (Exception e2) {
					ExceptionHandler.handleWithLogOnly(e2, res
							.getString("msgError"));
				}
				// Both flag panes share the same flag options and sounds for dialog 2. If either
				// lookup failed, the panes get null for that list.
				confirmFlagPane = new JConfirmFlagPane(getParentFrame(),
						showFlagsOptions, flagSounds);
				messageFlagPane = new JMessageFlagPane(getParentFrame(),
						showFlagsOptions, flagSounds);
				try {
					scanMessageTime = ProxyAppServer.getInstance()
							.getIntegerSettingValue("SCANMESSAGETIME");
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, res
							.getString("msgError"));
					// If the setting cannot be read, messages stay for 800 ms. Because the timer's
					// listener is this form, each tick arrives in actionPerformed.
					scanMessageTime = 800;
				}
				IDCodeField.setEditable(true);
				IDCodeField.closeComPorts();
				savIDColor = scanPanel.getBackground();
				txtMessageArea.setBackground(savIDColor);
				timer = new Timer(scanMessageTime, this);
			} catch (Exception e) {
				ExceptionHandler.handleWithLogOnly(e, res.getString("msgError"));
			}
		}
		btnPrint = new JABSPrintInvoiceButton();
		btnPrint.setEnabled(false);
		btnPrint.setIcon(ABSIconProvider.getInstance().getImageIcon(
				"/obvatia/icons/Print.gif"));
		btnPrint.setToolTipText(res.getString("btnPrint_ToolTipText"));
		btnPrint.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrint.setVerticalTextPosition(SwingConstants.BOTTOM);
		AbstractAction printAction = new AbstractAction("printare") {
			@Override
			public void actionPerformed(ActionEvent e) {
				PackingNote pn = (PackingNote) getCurrentObject();
				// Nothing happens when no packing note is loaded.
				if (pn == null)
					return;
				// A status code of 30 always prints with the extended call. A code of 40 uses it
				// only on a customer packing note with processed linked notes. A linked note with
				// a code of 30 is already covered by the plain 30 check. Every other status uses
				// the default print.
				boolean isPrintEnabledForCustomerPackingNote = pn.getStatus() != null
						&& ((isCustomerPackingNote() && pn.getStatus().getCode().equals("40") && pn
								.isCustomerPNWithProcessedLinkedNotes()) || (pn
								.isLinkedNote() && pn.getStatus().getCode().equals("30")));
				if (pn.getStatus() != null
						&& (pn.getStatus().getCode().equals("30") || isPrintEnabledForCustomerPackingNote)) {
					actionPrintPressed(false, null, true);
				} else
					actionPrintPressed();
			}
		};
		btnPrint.addActionListener(printAction);
		btnPrint.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, true),
				printAction.getValue(Action.NAME));
		btnPrint.getActionMap().put(printAction.getValue(Action.NAME),
				printAction);
		
		btnPrint.setMargin(new Insets(2,2,2,2));
		printAddressSticker = false;
		try {
			printAddressSticker = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"PRINTADDRESSSTICKER");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (printAddressSticker) {
			btnPrintAddressStickers = new JABSButton();
			btnPrintAddressStickers.setEnabled(false);
			btnPrintAddressStickers.setText("F12 "
					+ res.getString("btnPrintAddressStickers_Text1"));
			btnPrintAddressStickers.setIcon(ABSIconProvider.getInstance()
					.getImageIcon("/obvatia/icons/Print.gif"));
			btnPrintAddressStickers.setHorizontalTextPosition(SwingConstants.CENTER);
			btnPrintAddressStickers.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnPrintAddressStickers.setMargin(new Insets(2,2,2,2));
			AbstractAction printActionStickersAction = new AbstractAction(
					"printActionStickers") {
				@Override
				public void actionPerformed(ActionEvent e) {
					makePrintAdressStickerAction();
				}
			};
			btnPrintAddressStickers.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0, true),
					printActionStickersAction.getValue(Action.NAME));
			btnPrintAddressStickers.getActionMap().put(
					printActionStickersAction.getValue(Action.NAME),
					printActionStickersAction);
			// The button click and F12 both run the same sticker action. Without the module,
			// btnPrintAddressStickers stays null.
			btnPrintAddressStickers.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					makePrintAdressStickerAction();
				}
			});
		}
		
		btnPrintContainerStickers = new JABSButton();
		btnPrintContainerStickers.setEnabled(false);
		btnPrintContainerStickers.setText("F6 " + res.getString("btnPrintContainerStickers_Text"));
		btnPrintContainerStickers.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printcontainerlabel.gif"));
		btnPrintContainerStickers.setHorizontalTextPosition(SwingConstants.CENTER);
		btnPrintContainerStickers.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnPrintContainerStickers.setMargin(new Insets(2, 2, 2, 2));
		AbstractAction printContainerStickers = new AbstractAction(
				"printContainerStickers") {
			@Override
			public void actionPerformed(ActionEvent e) {
				printContainerStickers();
			}
		};
		btnPrintContainerStickers.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, true),
				printContainerStickers.getValue(Action.NAME));
		btnPrintContainerStickers.getActionMap().put(
				printContainerStickers.getValue(Action.NAME),
				printContainerStickers);
		btnPrintContainerStickers.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				printContainerStickers();
			}
		});
		
		btnLinkedNotes = new JABSButton();
		btnLinkedNotes.setEnabled(false);
		btnLinkedNotes.setText(res.getString("btnLinkedNotes_Text"));
		btnLinkedNotes.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/batchdeliverynote.gif"));
		btnLinkedNotes.setHorizontalTextPosition(SwingConstants.CENTER);
		btnLinkedNotes.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnLinkedNotes.setMargin(new Insets(2, 2, 2, 2));
		AbstractAction linkedNotes = new AbstractAction(
				"linkedNotes") {
			@Override
			public void actionPerformed(ActionEvent e) {
				linkedNotes();
			}
		};
		// No keystroke is bound to this action, so linked notes open only through the button.
		btnLinkedNotes.getActionMap().put(
				linkedNotes.getValue(Action.NAME), linkedNotes);
		btnLinkedNotes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				linkedNotes();
			}
		});
		
		btnInvoices = new JABSButton();
		btnInvoices.setText("F7 " + res.getString("btnPrintDirectInvoice"));
		btnInvoices.setToolTipText(res.getString("btnPrintDirectInvoiceToolTip"));
		btnInvoices.setHorizontalTextPosition(SwingConstants.CENTER);
		btnInvoices.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnInvoices.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));
		btnInvoices.setMargin(new Insets(2,2,2,2));
		
		// btnCopyDeliveryNote stays null unless the workstation allows copying.
		if(ABSSettings.getWorkstationSettings().isAllowCopyDeliveryNote())
		{
			btnCopyDeliveryNote = new JABSButton();
			btnCopyDeliveryNote.setText(res.getString("btnCopyDeliveryNote"));
			btnCopyDeliveryNote.setToolTipText(res.getString("btnCopyDeliveryNote"));
			btnCopyDeliveryNote.setHorizontalTextPosition(SwingConstants.CENTER);
			btnCopyDeliveryNote.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnCopyDeliveryNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));
			btnCopyDeliveryNote.setMargin(new Insets(2,2,2,2));
			btnCopyDeliveryNote.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					actionCopyDeliveryNote();
				}
			}); 
		}
		
		btnUndoOutScan = new JABSButton();
		btnUndoOutScan.setText("F2 " + res.getString("btnUndoOutScan"));
		btnUndoOutScan.setToolTipText(res.getString("btnUndoOutScan"));
		btnUndoOutScan.setHorizontalTextPosition(SwingConstants.CENTER);
		btnUndoOutScan.setVerticalTextPosition(SwingConstants.BOTTOM);
		btnUndoOutScan.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/UndoOutscan.gif"));
		btnUndoOutScan.setMargin(new Insets(2,2,2,2));
		btnUndoOutScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionUndoOutScan();
		}});
		
		AbstractAction undoOutScanAction = new AbstractAction("undoOutScanAction") {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionUndoOutScan();
			}
		};
		btnUndoOutScan.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true),
				undoOutScanAction.getValue(Action.NAME));
		btnUndoOutScan.getActionMap().put(
				undoOutScanAction.getValue(Action.NAME), undoOutScanAction);
		
		AbstractAction generateAndPrintInvoicesAction = new AbstractAction(
				"generateAndPrintInvoices") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				actionGenerateAndPrintInvoices();
			}
		};
		btnInvoices.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0, true),
				generateAndPrintInvoicesAction.getValue(Action.NAME));
		btnInvoices.getActionMap().put(
				generateAndPrintInvoicesAction.getValue(Action.NAME),
				generateAndPrintInvoicesAction);
		btnInvoices.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				actionGenerateAndPrintInvoices();
			}
		});
		
		panel = new JPanel();
		outscanPool = false;
		panel.setLayout(new BorderLayout());
		if (useUniqueBundles || useORPacks) {
			panel.add(scanPanel2, BorderLayout.NORTH);
		}
		panel.add(scanPanel, BorderLayout.CENTER);
		secondScreen.add(panel, BorderLayout.SOUTH);
		// A value of -1 means no scan method has been chosen yet.
		lastRBScan = -1;
	}

	private int lastRBScan;

	private boolean calledFromOutscanMultiRead;

}
