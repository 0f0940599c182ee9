package obvatia.forms.product;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.garment.FinishingCodeComboBox;
import obvatia.forms.garment.ImageComboBox;
import obvatia.forms.garment.LabelLayoutComboBox;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.TreatmentCheckComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JLabel;

public class JProduct extends JABSPresentationObject {
	
	protected JABSDescriptionField txtDescription;
	public JABSDescriptionField txtLongDescription;
	private JABSOptionsComboBox cmbMerchandiseType;
	private ColorComboBox cmbColor;
	private FabricComboBox cmbFabric;
	private JABSOptionsComboBox cmbExchangeMethod;
	private JABSOptionsComboBox cmbSoilCountMethod;
	private FinishingCodeComboBox cmbFinishingCode;
	private JABSNumberTextField txtFulfillmentGroup;
	private JABSCheckBox cbUniquePoolAllowed;
	private JABSCheckBox cbAutoReplacement;
	private JABSRealTextField txtAutoReplacement;
	private JABSRealTextField txtMinTurnAround;
	private JABSCheckBox cbInvoiceAdjustment;
	private InvoiceColumnComboBox cmbInvoiceColumn;
	private JABSSpinField spPackAmount;
	private JABSRealTextField txtTheoreticalWeight;
	private JABSCheckBox cbOccupancyRelated;
	private JABSCheckBox cbRecordPassiveStock;
	private JABSCheckBox cbMaxWashes;
	private JABSSpinField spMaxWashes;
	private JABSOptionsComboBox cmbPutUpType;
	private JABSCheckBox cbAllowPreWash;
	private ABSRBBtnGroup btnGroupAllowPreWash;
	private SizeTypeComboBox cmbSizeType;
	private JABSCheckBox cbAllowSpecialSize;
	private JABSCheckBox cbAllowAlternativeSizeReservation;
	private ModificationGroupComboBox[] cmbModificationGroup;
	private ProductSizeTable sizeTable;
	private JABSCheckBox cbPack;
	private ABSRBBtnGroup rbPackType;
	private JABSCheckBox cbSterile;
	private JABSSpinField spMinimumActiveStock;
	private LabelLayoutComboBox cmbAssemblyLabelLayout;
	private PackContentsTable packTable;

	private ImageComboBox cmbImage;

	private JABSRedisplayField txtLongDescriptionR;
	
	private boolean isKeepLinnenStock; // decides if new products of merchandise type "Linnen"
	//start by default as "Product has stock records"
	private boolean isKeepGarmentStock; // decides if new products of merchandise type "Garment"
	//start by default as "Product has stock records"
	
	private Product product;
	
	private boolean useInvoiceColumn;
	private boolean settlementActive;
	boolean useApparelInterface;

	//variables and components for supporting quality grades
	private boolean hasPWBSort;
	private JLabel lblDefaultReturnGrade;
	QualityGradeComboBox cmbQualityGrade;
	//variables and components for supporting wash room
	protected boolean hasWashRoom;
	private JLabel lblDefaultSalesGrade;
	private JLabel lblDefaultMountingGrade;
	private QualityGradeComboBox cmbSalesGrade;
	private QualityGradeComboBox cmbMountingGrade;
	//variables and components for supporting ORS module 
	private boolean hasORS;
	//variables and components for supporting Treatment Plan Equipment
	private TreatmentCheckComboBox cmbTreatmentCheckScheme;
	private JABSCheckBox cbTreatmentCheckScheme;
	
	private boolean hasModuleBKLINTERNET;
	private JLabel lblMinApprovalQty;
	private JLabel lblMinApprovalQty1;
	private JABSSpinField spMinApprovalQty;
	
	private boolean hasSoilCountSizeSplit;
	private JABSCheckBox cbSizeSplit;

	/**
	 * Routes action events from the description fields, merchandise type, size type and image
	 * combos; the type, size type and image branches are separate ifs, so only the source match
	 * decides which runs.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() ==txtDescription ) {
				if (getMode() == 1 && txtDescription.isFilled())
					txtLongDescription.setText(txtDescription.getText());
			} else if (e.getSource() ==txtLongDescription ) {
				if (txtDescription.isFilled())
					txtLongDescriptionR.setText(txtLongDescription.getText());
			} else if (e.getSource() ==cmbMerchandiseType ) {
				
				// Runs before any type-specific reset so the size table already points at the
				// current object when its rows are read for the size split check further down.
				sizeTable.setParentObject(getCurrentObject());
				
				int merchType = cmbMerchandiseType.getSelectedOption();
				
				// Enabled states are recomputed first; the selections set below assume the new
				// type's fields are in place.
				setFieldsEnabled();
				
				//for merchandise type 3, hide exchange method option 1
				if (merchType == 3) {
					cmbExchangeMethod.setOptionVisible(1, false);
				} else {
					cmbExchangeMethod.setOptionVisible(1, true);
				}
				
				
				// Without settlement, every type except Garment (2) falls back to exchange method
				// 3; with settlement, or for Garment, method 1 is chosen.
				if (!settlementActive && merchType!= 2) {
					cmbExchangeMethod.setSelectedOption(3);
				}else {
					cmbExchangeMethod.setSelectedOption(1);			
				}
				
				// Only Linnen (1) uses the Linnen stock default here; non-Linnen types are
				// overwritten again in the block below, so that later assignment wins.
				cbRecordPassiveStock.setSelected(isKeepLinnenStock && merchType == 1);
				
				//if Merchandise Type Emblem, deselect occupancy related
				cbOccupancyRelated.setSelected(merchType != 4);	
				
				//if none of Merchandise Type Linnen or Garment, uncheck unique pool allowed and max washes
				if (merchType !=1 && merchType !=2) {
					cbUniquePoolAllowed.setSelected(false);
					cbMaxWashes.setSelected(false);
					spMaxWashes.setIntValue(0);
				}
				
				// Type 5 hides the return grade again below, so this only restores visibility when
				// switching away from 5.
				if (merchType != 5) {
					lblDefaultReturnGrade.setVisible(true);
					cmbQualityGrade.setVisible(true);
				}
				
				//for residential, set default soil count method
				if (merchType == 5) {
					cmbSoilCountMethod.setSelectedOption(1);
				}
				
				//for residential, set default put-up type
				if (merchType == 5) {
					cmbPutUpType.setSelectedOption(1);
				}
				
				//for residential, grade is not visible
				if (merchType == 5) {
					lblDefaultReturnGrade.setVisible(false);
					cmbQualityGrade.setVisible(false);
					
					// Passing false picks the non-default high-priority grade, so a hidden grade
					// still carries a value when the product is saved.
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				//for Merchandise Type Linnen or Garment, get non default quality grade
				if (merchType == 1 || merchType == 2) {
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				//for merchandise types 3 and 4, get default quality grade
				if (merchType == 3 || merchType == 4) {
					QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(true,false);
					cmbQualityGrade.setSelectedItem(qGrade);
				}
				
				if (hasWashRoom) {
					// This checks the type stored on the loaded product, not the newly chosen
					// merchType, so a new or still unsaved selection can show or hide the sales
					// and mounting grades differently from the combo.
					if (product!=null && product.getTypeOfMerchandise() != 5) {
						    
						lblDefaultSalesGrade.setVisible(true);
						lblDefaultMountingGrade.setVisible(true);
						cmbSalesGrade.setVisible(true);
						cmbMountingGrade.setVisible(true);
						
						if (merchType == 1 || merchType ==2) {
							//if merchandise type is a linnen or garment, get non default quality grade
							QualityGrade qGrade = cmbSalesGrade.getQualityGradeForHighPriority(false,false);
							cmbSalesGrade.setSelectedItem(qGrade);
							cmbMountingGrade.setSelectedItem(qGrade);
						} else {
							//if not, get default quality grade
							QualityGrade qGrade = cmbSalesGrade.getQualityGradeForHighPriority(true,false);
							cmbSalesGrade.setSelectedItem(qGrade);
							cmbMountingGrade.setSelectedItem(qGrade);					
						}
					} else {
						lblDefaultSalesGrade.setVisible(false);
						lblDefaultMountingGrade.setVisible(false);
						cmbSalesGrade.setVisible(false);
						// Hidden grade combos are cleared so no stale grade stays selected for
						// type 5.
						cmbSalesGrade.setSelectedItem(null);
						cmbMountingGrade.setVisible(false);
						cmbMountingGrade.setSelectedItem(null);
					}
				}
				
				// Any type other than Linnen loses invoice adjustment, occupancy and special-size
				// options; this also overrides the earlier occupancy default for types 2, 3 and 5.
				if (!(merchType == 1)) {
					cbInvoiceAdjustment.setSelected(false);
					cbOccupancyRelated.setSelected(false);
					cbAllowSpecialSize.setSelected(false);
					cbAllowAlternativeSizeReservation.setSelected(false);
					
					// Residential (5) never records passive stock; the other non-Linnen types
					// follow the Garment stock default.
					if(merchType != 5)
						cbRecordPassiveStock.setSelected(isKeepGarmentStock);
					else cbRecordPassiveStock.setSelected(false);
				}
				
				if (merchType == 2) {
					// Only Garment keeps modification groups, so only the first combo is
					// refreshed; other types clear all three, which relies on the array holding at
					// least three combos.
					cmbModificationGroup[0].refresh();
					
					cbPack.setSelected(false);
					// Pack contents are dropped together with the pack flag so no orphaned rows
					// remain for a type that cannot be a pack.
					packTable.getTableModel().removeAllRows();
					
					
				} else {
					
					for (int i = 0; i < 3; i++) {
						cmbModificationGroup[i].setSelectedItem(null);
					}
					
				}
				
				if (merchType ==4) {
					// Emblems get their own colour and fabric lists; the arguments 0 and -1L are
					// passed as they stand.
					cmbColor.refreshForEmblemTypeAndCustomer(0, -1L); 
					cmbFabric.refreshForEmblem();
					
					cbPack.setSelected(false);
					packTable.getTableModel().removeAllRows();
					
					cbAutoReplacement.setSelected(false);
					txtAutoReplacement.setValue(0.0);
					
					txtMinTurnAround.setValue(0.0);
					
					cbInvoiceAdjustment.setSelected(false);
					
					if (useInvoiceColumn)
						cmbInvoiceColumn.setSelectedIndex(0);
					
					cbOccupancyRelated.setSelected(false);
					
					// Not-null is dropped before the value is cleared, otherwise the spinner would
					// reject the null value.
					spPackAmount.setNotNull(false);
					spPackAmount.setValue(null);
					
					cbAllowSpecialSize.setSelected(false);
					cbAllowAlternativeSizeReservation.setSelected(false);
					
					spPackAmount.setNotNull(false);
					spPackAmount.setValue(null);
					
					txtTheoreticalWeight.setValue(0.0);
				} else if((merchType==5)) {
				   
					cmbColor.refreshForResidential(); 
					cmbFabric.refresh();
				} else {
					cmbColor.refresh();
					cmbFabric.refresh();
				}

					
				// The finishing code is mandatory only for Garment; the fulfillment group follows
				// it only when the apparel interface is in use.
				if (merchType == 2) {
					cmbFinishingCode.setNotNull(true);
						if (useApparelInterface) {
							txtFulfillmentGroup.setNotNull(true);	
						}
				} else {
					cmbFinishingCode.setNotNull(false);
					cmbFinishingCode.setSelectedItem(null);
					
						if (useApparelInterface) {
							txtFulfillmentGroup.setNotNull(false);
							txtFulfillmentGroup.setText("");
						}
				} 
							
				// Runs after the block above so that for Residential the finishing code
				// requirement depends on PWB sort instead of being forced off.
				if (merchType == 5) {
					cmbFinishingCode.setNotNull(hasPWBSort);
				}
				
				//ORS Module
				if(hasORS) {
					// Residential and Emblem cannot be packs; for the other types the pack-related
					// fields are only enabled for pack type 2 or 3.
					if(merchType==5 || merchType==4){
						
						rbPackType.getRBButton(2).setEnabled(false);
						rbPackType.getRBButton(1).setEnabled(false);
						cbSterile.setEnabled(false);
						cmbAssemblyLabelLayout.setEnabled(false);
						spMinimumActiveStock.setEnabled(false);
						
					}else if(hasORS && (merchType!=5 && merchType!=4)) {
						rbPackType.getRBButton(2).setEnabled(true);
						rbPackType.getRBButton(1).setEnabled(true);
						cbSterile.setEnabled(rbPackType.getSelectedValue()==2 || rbPackType.getSelectedValue()==3);
						cmbAssemblyLabelLayout.setEnabled(rbPackType.getSelectedValue()==2 || rbPackType.getSelectedValue()==3);
						spMinimumActiveStock.setEnabled(rbPackType.getSelectedValue()==2 ||rbPackType.getSelectedValue()==3);
						
					}
				}
					
				
				if (hasModuleBKLINTERNET) {
					// Like the wash-room check, visibility depends on the stored product type
					// being Garment, not on the current selection.
					lblMinApprovalQty.setVisible(product!=null && product.getTypeOfMerchandise() == 2);
					
	
					spMinApprovalQty.setVisible(product!=null && product.getTypeOfMerchandise() == 2);
					
					// Editable only at full access (0) in modes 1 or 4, and only while visible.
					spMinApprovalQty.setEnabled(getAccessLevel()== 0 && spMinApprovalQty.isVisible() && (getMode() == 1 || getMode() == 4));
				
					lblMinApprovalQty1.setVisible(product!=null && product.getTypeOfMerchandise() == 2);					
				}
				
				if(hasSoilCountSizeSplit) {
					
					// Size split needs Linnen with more than one size row; a null or single-row
					// table keeps it disabled.
					if(merchType == 1 && sizeTable.getTableModel().getDataArray()!=null && sizeTable.getTableModel().getDataArray().size()>1) {
						cbSizeSplit.setEnabled(true);
					}
					else cbSizeSplit.setEnabled(false);
					
				}
				
			} if ( e.getSource() == cmbSizeType) {
				
				// Without a size type the size table is forced read-only (access level 1) and
				// disabled.
				if (cmbSizeType.getSelectedItem()==null) {
					sizeTable.setAccessLevel(1);
					sizeTable.setEnabled(false);
					
				} else {
					// Mode 3 keeps the table read-only even at full access.
					boolean makeEnable = getMode() != 3 && getAccessLevel() == 0;
					sizeTable.setAccessLevel(getAccessLevel());
					sizeTable.setEnabled (makeEnable);					
				}
				
			} if (e.getSource() == cmbImage) {
				paintImage();
			}		
		}			
	}
	
	/**
	 * Enter and Tab both copy the short description into both long-description fields, but only in
	 * mode 1 and only when a description is filled.
	 */
	private class MyKeyAdapter extends KeyAdapter { 
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (getMode() == 1 && txtDescription.isFilled()) {
					txtLongDescription.setText(txtDescription.getText());
					txtLongDescriptionR.setText(txtDescription.getText());
				}
			}

			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				if (getMode() == 1 && txtDescription.isFilled()) {
					txtLongDescription.setText(txtDescription.getText());
					txtLongDescriptionR.setText(txtDescription.getText());
				}
			}
		
		}
		public void keyReleased(KeyEvent e) {
		}
		public void keyTyped(KeyEvent e) {
		}
	}
	
	
	private class MyItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ie) {
			// Unchecking resets the value to 0.0 so a disabled field never keeps a stale
			// percentage.
			if (ie.getSource() == cbAutoReplacement) {
				if (cbAutoReplacement.isSelected())
					txtAutoReplacement.setEnabled(getAccessLevel() != 1);
				else {
					txtAutoReplacement.setEnabled(false);
					txtAutoReplacement.setValue(0.0);
				}
			} if (ie.getSource() == cbMaxWashes) {
				if (cbMaxWashes.isSelected()) {
					spMaxWashes.setEnabled(getAccessLevel() != 1);
					// While checked, the lower bound becomes 1, and a 0 is raised to 1 so the
					// value stays inside the new range.
					spMaxWashes.setMinMaxValues(1, 999);
					
					if (spMaxWashes.getIntValue() == 0)
						spMaxWashes.setIntValue(1);
				} else {
					spMaxWashes.setEnabled(false);
					// The range is widened back to 0 before setting 0; the reverse order would put
					// the value outside the 1..999 range.
					spMaxWashes.setMinMaxValues(0, 999);
					spMaxWashes.setIntValue(0);
				}
			} if (ie.getSource() == cbTreatmentCheckScheme) {
				if (cbTreatmentCheckScheme.isSelected()) {
					cmbTreatmentCheckScheme.setEnabled(getAccessLevel() != 1);
				} else {
					cmbTreatmentCheckScheme.setEnabled(false);
					cmbTreatmentCheckScheme.setSelectedNullItem();
				}
			}else if (ie.getSource() == cbPack) {
				if (cbPack.isSelected()) {
					// In mode 3 the pack table keeps its current access level even when the pack
					// flag is checked.
					if (getMode() != 3 ){
						packTable.setAccessLevel(getAccessLevel());					}
				} else { 
					packTable.setAccessLevel(1);
				}
			}else if (ie.getSource() == cbAllowPreWash) {
				// The button group follows the checkbox's enabled state and, when the box is
				// checked, defaults to button 1; unchecking clears the selection and always
				// disables the group.
				btnGroupAllowPreWash.setEnabled(cbAllowPreWash.isEnabled());
				if (cbAllowPreWash.isSelected()) {
					btnGroupAllowPreWash.getRBButton(1).setSelected(true);
				} else {
					btnGroupAllowPreWash.deselectAll();
					btnGroupAllowPreWash.setEnabled(false);					
				}
			}
		}
	}
}
