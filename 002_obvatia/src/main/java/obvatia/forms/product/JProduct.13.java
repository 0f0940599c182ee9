package obvatia.forms.product;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductInfo;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.StockRoomComboBox;
import obvatia.forms.ors.ExpirationCodeComboBox;
import obvatia.swing.ABSFileChooserButton;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSOpenButton;
import obvatia.util.ABSResourceBundle;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class JProduct extends JABSPresentationObject {

  transient ABSResourceBundle res;

  private JABSOptionsComboBox cmbMerchandiseType;
  private WashingProcessComboBox cmbWashingProcess;
  private JABSCheckBox cbUniquePoolAllowed;
  private JABSCheckBox cbChargeLoss;
  private MRPCodeComboBox cmbMRPCode;
  private boolean cbPreWashWasChecked;
  private boolean rbPreWashFixedWasChecked;
  private ProductWashingProcessTable washingProcessTable;
  private ProductSizeTable sizeTable;
  private JABSCheckBox cbPack;
  private JABSCheckBox cbLotNo;
  private TreatmentTypeComboBox cmbSterilizationProcess;
  private ExpirationCodeComboBox cmbExpirationCode;
  private JLabel lblAssemblyLabelLayout;
  private JLabel lblTotalPackWeight;
  private JABSRealTextField txtTotalPackWeight;
  private JLabel lblPackVolumeUnits;
  private JABSRealTextField txtPackVolumeUnits;
  private PackContentsTable packTable;
  private ArrayList<PersistentObject> copyOfPackContents;
  private JABSDescriptionsGrid longDescriptionsGrid;
  private boolean productBelongsToAPack;
  private Product product;
  private JABSCheckBox cbShowOnDismountingOrder;
  private JABSCheckBox cbShowOnPicklistRsc;
  private JABSCheckBox cbUseGradeCategoryDefect;
  QualityGradeComboBox cmbQualityGrade;
  protected boolean hasWashRoom;
  private QualityGradeComboBox cmbSalesGrade;
  private QualityGradeComboBox cmbMountingGrade;
  private JABSOptionsComboBox cmbPackingNoteDeliverFrom;
  private JABSOptionsComboBox cmbMountingDeliverFrom;
  private JABSOptionsComboBox cmbSalesNoteDeliverFrom;
  private JABSCheckBox cbDocument;
  private JABSStringTextField txtDocumentName;
  private ProductInfo productInfo;
  private ABSFileChooserButton btnChooseDocument;
  private JABSOpenButton btnOpenDocument;
  private JABSCheckBox cbStockroom;
  private JABSCheckBox cbFixedStockroom;
  private StockRoomComboBox cmbStockroom;
  private boolean hasSoilCountSizeSplit;
  private JABSCheckBox cbSizeSplit;
  private int noOfWashesNoCheckpoint;
  private JABSSpinField spNoOfWashesNoCheckPoint;
  private JABSCheckBox cbBypassCheckpoint;
  private int erpProductIntegration;

  private class MyFocusAdapterChooserBtn extends FocusAdapter {


    public void focusGained(FocusEvent e) {
      // Focus reaching the chooser opens the document search; focus on the name field itself does
      // not, but both mark the form as changed.
      if (e.getSource() != txtDocumentName)
        findDocument(true);

      setSomethingChanged(true);
    }
  }

  /**
   * Option values are 1 and 2 here, not 0-based like the other groups.
   */
  private class RBAllowPreWash extends ABSRBBtnGroupModel {

    public RBAllowPreWash() {
      optionValues = new int[2];
      optionText = new String[2];
      optionValues[0] = 1;
      optionText[0] = res.getString("rbAllowPreWashDefault");
      optionValues[1] = 2;
      optionText[1] = res.getString("rbAllowPreWashFixed");
    }
  }

  /**
   * RBAllow and PackTypeAllowComboModel carry the same values 0 to 3 and the same texts.
   */
  private class RBAllow extends ABSRBBtnGroupModel {

    public RBAllow() {
      optionValues = new int[4];
      optionText = new String[4];
      optionValues[0] = 0;
      optionText[0] = res.getString("rb1Allow");
      optionValues[1] = 1;
      optionText[1] = res.getString("rb2Allow");
      optionValues[2] = 2;
      optionText[2] = res.getString("rb3Allow");
      optionValues[3] = 3;
      optionText[3] = res.getString("rb4Allow");
    }
  }

  private class PackTypeAllowComboModel extends ABSRBBtnGroupModel {

    public PackTypeAllowComboModel() {
      optionValues = new int[4];
      optionText = new String[4];
      optionValues[0] = 0;
      optionText[0] = res.getString("rb1Allow");
      optionValues[1] = 1;
      optionText[1] = res.getString("rb2Allow");
      optionValues[2] = 2;
      optionText[2] = res.getString("rb3Allow");
      optionValues[3] = 3;
      optionText[3] = res.getString("rb4Allow");
    }
  }

  private class RBPackType extends ABSRBBtnGroupModel {

    public RBPackType() {
      optionValues = new int[4];
      optionText = new String[4];
      optionValues[0] = 0;
      optionText[0] = res.getString("rb1Pack");
      optionValues[1] = 1;
      optionText[1] = res.getString("rb2Pack");
      optionValues[2] = 2;
      optionText[2] = res.getString("rb3Pack");
      optionValues[3] = 3;
      optionText[3] = res.getString("rb4Pack");
    }
  }

  /**
   * Value 0 is active stock and 1 is passive stock, matching the resets in the picklist listener.
   */
  private class DeliverFromGroupModel extends ABSRBBtnGroupModel {
    public DeliverFromGroupModel() {
      optionValues = new int[2];
      optionText = new String[2];
      optionValues[0] = 0;
      optionText[0] = res.getString("rbDeliverFrom_ActiveStock");
      optionValues[1] = 1;
      optionText[1] = res.getString("rbDeliverFrom_PassiveStock");
    }

  }

  private class MyCBListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      if (ie.getSource() == cbUseGradeCategoryDefect) {
        // The current selections are captured before the refresh, which rebuilds the lists and can
        // lose them.
        QualityGrade current = (QualityGrade)cmbQualityGrade.getSelectedItem();
        QualityGrade currentSalesGrd = null;
        QualityGrade currentMountGrd = null;
        // The sales and mounting grade boxes are touched only when a wash room exists.
        if (hasWashRoom) {
          currentSalesGrd = (QualityGrade)cmbSalesGrade.getSelectedItem();
          currentMountGrd = (QualityGrade)cmbMountingGrade.getSelectedItem();
        }
        // Checked loads every grade; unchecked keeps only the new and used grades.
        if (cbUseGradeCategoryDefect.isSelected()) {
          cmbQualityGrade.refresh();
          if (hasWashRoom) {
            cmbSalesGrade.refresh();
            cmbMountingGrade.refresh();
          }
        } else {
          cmbQualityGrade.refreshOnlyForNewAndUsed();
          if (hasWashRoom) {
            cmbSalesGrade.refreshOnlyForNewAndUsed();
            cmbMountingGrade.refreshOnlyForNewAndUsed();
          }
        }
        // This must come after the refresh, because the refresh replaces the grade list the
        // high-priority grade is chosen from.
        final int merchType = cmbMerchandiseType.getSelectedOption();
        if (merchType == 5) {
          QualityGrade qGrade = cmbQualityGrade.getQualityGradeForHighPriority(false, false);
          cmbQualityGrade.setSelectedItem(qGrade);
        }

        // restore the grades that were selected before the refresh
        if (current != null) {
          cmbQualityGrade.setSelectedItem(current);
          if (hasWashRoom) {
            cmbSalesGrade.setSelectedItem(currentSalesGrd);
            cmbMountingGrade.setSelectedItem(currentMountGrd);
          }
        }

      } else if (ie.getSource() == cbShowOnPicklistRsc) {
        // Each deliver-from box is editable only while the picklist option is checked and the mode
        // is not 3; unchecking resets packing note to option 0 and mounting and sales note to
        // option 1.
        cmbPackingNoteDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbPackingNoteDeliverFrom.setSelectedOption(0);
        }
        cmbMountingDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbMountingDeliverFrom.setSelectedOption(1);
        }
        cmbSalesNoteDeliverFrom.setEnabled((cbShowOnPicklistRsc.isSelected() &&  (getMode() != 3)));
        if (!cbShowOnPicklistRsc.isSelected()) {
          cmbSalesNoteDeliverFrom.setSelectedOption(1);
        }
      } else if (ie.getSource()== cbUniquePoolAllowed) {
       // Unique pool and lot number exclude each other: checking one clears and disables the
       // other.
       if (cbUniquePoolAllowed.isSelected()) {
         cbLotNo.setEnabled(false);
         cbLotNo.setSelected(false);
       }
        else {
        // The lot number box is re-enabled only outside inquiry mode.
        cbLotNo.setEnabled(!isInquiryMode());
       }
      } else if (ie.getSource()==cbLotNo) {
        if (cbLotNo.isSelected()) {
          cbUniquePoolAllowed.setEnabled(false);
          cbUniquePoolAllowed.setSelected(false);
        } else {
          // Unique pool is offered again only for merchandise types 1 and 2.
          cbUniquePoolAllowed.setEnabled((cmbMerchandiseType.getSelectedOption() == 2) ||
                                          (cmbMerchandiseType.getSelectedOption() == 1));
        }
      }
    }
  }

  private class MyPanel extends ABSGridBagPanel {
    public MyPanel() {
     super(new Insets(2, 1, 2, 0));
   }

   public void addComponent(JComponent component, int row, int col, int width, int height, int anchor,  int fill, double weightx, double weighty ) {
     // Column 5 gets a wider left inset of 8 instead of 1 and is placed through the overload
     // taking insets, so the weights passed for that column are not used.
     if (col==5) {
       super.addComponent(component, row, col, width, height, anchor, fill, new Insets(2, 8, 2, 0));
     } else
       super.addComponent(component, row, col, width, height, anchor, fill, weightx, weighty);
   }
  }

  private class MyTableModelListener implements TableModelListener {
    public void tableChanged(TableModelEvent e) {
      if (e.getSource()==packTable.getTableModel()) {
        final int packTableRowsNumber = packTable.getTableModel().getRowCount();

        // The pack box can be switched on only in non-inquiry mode, at access level 0, with an
        // empty contents table, when this product is not itself inside a pack, and for merchandise
        // types other than 2, 4 and 5.
        cbPack.setEnabled((getMode() != 3) && (getAccessLevel() == 0) && (packTableRowsNumber == 0) && (!productBelongsToAPack) && (cmbMerchandiseType.getSelectedOption() != 4) &&
                          (cmbMerchandiseType.getSelectedOption() != 2) && (cmbMerchandiseType.getSelectedOption() != 5));

        // The summed weight is written both to the product and to the field, and only while rows
        // exist and the ERP integration setting is 0; removing the last row leaves the previous
        // total in place.
        if ((packTableRowsNumber > 0) && (erpProductIntegration == 0)) {
          // total pack weight is the sum of the theoretical weights of all contents
          ArrayList packContents = packTable.getTableModel().getDataArray();
          double totPackWeight = 0;
          if ((packContents != null) && (packContents.size() > 0)) {
            Iterator it = packContents.iterator();
            while (it.hasNext()) {
              final PackContents pc = (PackContents)it.next();
              // Each line adds theoretical weight times amount, so contents of 0.5 and 2 units
              // with a weight of 1.2 and 3 pieces of the second give 0.5*2 + 1.2*3 = 4.6.
              totPackWeight = totPackWeight + pc.getMTheoreticalWeight() * pc.getAmount();
            }
          }
          product.setTotalPackWeight(totPackWeight);
          txtTotalPackWeight.setValue(totPackWeight);
        }
      }
      // The size split box applies only when soil count size split is on, and is enabled only for
      // merchandise type 1 outside mode 3 at access level 0 with at least two sizes; a null or
      // single-row size list disables it.
      if ((e.getSource() == sizeTable.getTableModel()) && (hasSoilCountSizeSplit)) {
        if ((getMode() != 3) && (getAccessLevel() == 0) &&
          (cmbMerchandiseType.getSelectedOption() == 1) &&
            (!(sizeTable.getTableModel().getDataArray() == null
               || sizeTable.getTableModel().getDataArray().size() <= 1))) {
          cbSizeSplit.setEnabled(true);
        } else {
          cbSizeSplit.setEnabled(false);
        }
      }
    }
  }

}
