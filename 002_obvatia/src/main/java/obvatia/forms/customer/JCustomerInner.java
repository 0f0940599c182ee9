package obvatia.forms.customer;

import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSDataField;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Base of the customer screen: the option groups its combo boxes and radio buttons offer (the
 * values are those stored on the customer) and the grouping of the delivery day fields.
 */
public abstract class JCustomerInner extends JABSPresentationObject {

    /** Whether the screen was opened from the ERP side. */
    protected boolean calledFromErp;

    /** The contract usage chosen; -1 while none is chosen. */
    protected int contractUsage = -1;

    /**
     * The details of a customer not saved yet, kept by their dialogs until the customer is
     * created with them (ICustomerMgr.addCustomer).
     */
    protected ArrayList deliveryPoints;
    protected ArrayList contactPersons;
    protected ArrayList contracts;
    protected ArrayList surveyTypes;
    protected ArrayList clientDelNoteRemarks;
    protected ArrayList customerSpecialCharges;
    protected ArrayList customerDownPayments;

    /** The types of customer. */
    public static class CustomerTypeRBBtnGroup extends ABSRBBtnGroupModel {

        public CustomerTypeRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optCustomerType" + optionValues[i]);
            }
        }
    }

    /** The label options of the web portal. */
    public static class LabelsRBBtnGroup extends ABSRBBtnGroupModel {

        public LabelsRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optLabels" + optionValues[i]);
            }
        }
    }

    /** The ways linen is returned. */
    public static class ReturnLinenRBBtnGroup extends ABSRBBtnGroupModel {

        public ReturnLinenRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optReturnLinen" + optionValues[i]);
            }
        }
    }

    /** The ways standard quantities are defined. */
    public static class StandardQuantitiesRBBtnGroup extends ABSRBBtnGroupModel {

        public StandardQuantitiesRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optStandardQuantities" + optionValues[i]);
            }
        }
    }

    /** The bases of the standard quantities. */
    public static class StandardsBasedOnRBBtnGroup extends ABSRBBtnGroupModel {

        public StandardsBasedOnRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optStandardsBasedOn" + optionValues[i]);
            }
        }
    }

    /** The relations of the customer to other customers. */
    public static class CustomerRelatedComboModel extends ABSRBBtnGroupModel {

        public CustomerRelatedComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3, 4, 5};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optCustomerRelated" + optionValues[i]);
            }
        }
    }

    /** The linen reduce factors. */
    public static class LinenReduceFactorRBBtnGroup extends ABSRBBtnGroupModel {

        public LinenReduceFactorRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4, 5, 6};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optLinenReduceFactor" + optionValues[i]);
            }
        }
    }

    /** The levels a consignment note is made on. */
    public static class ConsignmentNoteLevelRBBtnGroup extends ABSRBBtnGroupModel {

        public ConsignmentNoteLevelRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optConsignmentNoteLevel" + optionValues[i]);
            }
        }
    }

    /**
     * The fields of one row (e.g. the seven delivery days) taken as one data field: a tooltip set
     * on the group is set on each field. Each field must be an ABSDataEntryField.
     */
    public static class GroupComponents implements ABSDataField {

        private Component[] vector;
        private String toolTip;

        public GroupComponents(JABSPresentationObject presentation, Component[] vector) {
            this.vector = vector;
        }

        public void setABSToolTipText(String toolTip) {
            this.toolTip = toolTip;
            for (int i = 0; i < vector.length; i++) {
                ((ABSDataEntryField) vector[i]).setABSToolTipText(toolTip);
            }
        }

        public String getABSToolTipText() {
            return toolTip;
        }
    }
}
