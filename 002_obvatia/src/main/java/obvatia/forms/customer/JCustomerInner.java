/*
 * Serves as the abstract base of the customer screen: it holds the details of an unsaved customer,
 * the option models behind its radio button groups and combo boxes, two small dialogs and fields,
 * and helpers for the row of delivery day fields. Every option model pairs a fixed array of stored
 * codes with captions read from the Customer_Res bundle under a key made of a prefix plus the
 * code, so both arrays always have the same length and order. The detail lists stay null until a
 * dialog fills them and are all set back to null by prepareLazyLoading before another customer is
 * shown. MyStringTextField masks its number for users who may not see it, MyRecordLostBusinessForm
 * writes a lost date and revenue onto a customer, and GroupComponents spreads one tooltip over a
 * row of fields.
 */
package obvatia.forms.customer;

import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSDataField;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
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
    /**
     * Like deliveryPoints, each of these lists stays null until its dialog hands one over, and
     * prepareLazyLoading resets all seven to null together, so a null list here means nothing has
     * been loaded or entered for the current customer.
     */
    protected ArrayList contactPersons;
    protected ArrayList contracts;
    protected ArrayList surveyTypes;
    protected ArrayList clientDelNoteRemarks;
    protected ArrayList customerSpecialCharges;
    protected ArrayList customerDownPayments;

    /** The client delivery note remarks kept for a customer not saved yet (set by their dialog). */
    public void setClientDelNoteRemarks(ArrayList clientDelNoteRemarks) {
        // The reference is stored as given, not copied, so later changes the dialog makes to the
        // same list object are what the screen holds.
        this.clientDelNoteRemarks = clientDelNoteRemarks;
    }

    /** The types of customer. */
    public static class CustomerTypeRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Each option model follows this pattern: optionValues holds the stored codes, and
         * optionText gets one caption per code at the same index, looked up under the prefix plus
         * the code, here optCustomerType1 and optCustomerType2.
         */
        public CustomerTypeRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            // Sized from optionValues so that the caption at index i always belongs to the code at
            // index i; adding a code needs a matching resource key with that code as suffix.
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                // The code, not the index, forms the key, so codes that start at 1 or skip numbers
                // still find their caption, e.g. i = 0 reads optCustomerType1.
                optionText[i] = res.getString("optCustomerType" + optionValues[i]);
            }
        }
    }

    /**
     * The garment insurance options of a customer: what the insurance covers, added up from
     * repairs (1), lost garments (2) and the residual value of garments taken out (4).
     */
    public static class GarmentInsuranceComboModel extends ABSRBBtnGroupModel {

        /**
         * The eight codes 0 .. 7 cover every sum of 1, 2 and 4, e.g. 3 is repairs plus lost
         * garments, 6 is lost garments plus residual value, 7 is all three and 0 is none; captions
         * come from optGarmentInsurance0 .. optGarmentInsurance7.
         */
        public GarmentInsuranceComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3, 4, 5, 6, 7};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optGarmentInsurance" + optionValues[i]);
            }
        }
    }

    /** The label options of the web portal. */
    public static class LabelsRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Three codes 1 .. 3 with captions under optLabels1 .. optLabels3.
         */
        public LabelsRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optLabels" + optionValues[i]);
            }
        }
    }

    /** The ways linen is returned. */
    public static class ReturnLinenRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Two codes starting at 0, with captions under optReturnLinen0 and optReturnLinen1.
         */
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

        /**
         * Codes 1 and 2 with captions under optStandardQuantities1 and optStandardQuantities2.
         */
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

        /**
         * Codes 0 and 1 with captions under optStandardsBasedOn0 and optStandardsBasedOn1.
         */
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

        /**
         * Six codes 0 .. 5, captions under optCustomerRelated0 .. optCustomerRelated5.
         */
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

        /**
         * Seven codes 0 .. 6, captions under optLinenReduceFactor0 .. optLinenReduceFactor6; the
         * codes are what gets stored, not factor values.
         */
        public LinenReduceFactorRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3, 4, 5, 6};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optLinenReduceFactor" + optionValues[i]);
            }
        }
    }

    /** The levels a consignment note is made on. */
    public static class ConsignmentNoteLevelRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Four codes 0 .. 3, captions under optConsignmentNoteLevel0 .. optConsignmentNoteLevel3.
         */
        public ConsignmentNoteLevelRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optConsignmentNoteLevel" + optionValues[i]);
            }
        }
    }

    /** The phased delivery of sales notes. */
    public static class PhasedDeliverySNComboBoxModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2 read from optPhasedDeliverySN0 .. optPhasedDeliverySN2, a key set
         * separate from the work order model below although the codes are the same.
         */
        public PhasedDeliverySNComboBoxModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPhasedDeliverySN" + optionValues[i]);
            }
        }
    }

    /** The phased delivery of work orders. */
    public static class PhasedDeliveryWOComboBoxModel extends ABSRBBtnGroupModel {

        /**
         * Same codes 0 .. 2 as the sales note model, but captions come from optPhasedDeliveryWO0
         * .. optPhasedDeliveryWO2, so the two combos can word their options differently.
         */
        public PhasedDeliveryWOComboBoxModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPhasedDeliveryWO" + optionValues[i]);
            }
        }
    }

    /** The sort orders of the out-scan. */
    public static class OutScanSortComboModel extends ABSRBBtnGroupModel {

        /**
         * The longest list, ten codes 0 .. 9, with captions under optOutScanSort0 ..
         * optOutScanSort9.
         */
        public OutScanSortComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optOutScanSort" + optionValues[i]);
            }
        }
    }

    /** What the quantities on the delivery note are shown per. */
    public static class ShowQuantitiesOnDeliveryNoteRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 0 and 1 with captions under optShowQuantitiesOnDeliveryNote0 and
         * optShowQuantitiesOnDeliveryNote1.
         */
        public ShowQuantitiesOnDeliveryNoteRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optShowQuantitiesOnDeliveryNote" + optionValues[i]);
            }
        }
    }

    /** The specifications of the emblem charges on the invoice. */
    public static class EmblemSpecificationComboModel extends ABSRBBtnGroupModel {

        /**
         * Four codes starting at 1, so there is no code 0 and no key optEmblemSpecification0;
         * captions come from optEmblemSpecification1 .. optEmblemSpecification4.
         */
        public EmblemSpecificationComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optEmblemSpecification" + optionValues[i]);
            }
        }
    }

    /** The specifications of the rent on the invoice. */
    public static class RentSpecificationComboModel extends ABSRBBtnGroupModel {

        /**
         * Seven codes 1 .. 7, captions under optRentSpecification1 .. optRentSpecification7.
         */
        public RentSpecificationComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4, 5, 6, 7};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optRentSpecification" + optionValues[i]);
            }
        }
    }

    /** Whether rent is charged. */
    public static class ChargeRentRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2 with captions under optChargeRent1 and optChargeRent2.
         */
        public ChargeRentRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optChargeRent" + optionValues[i]);
            }
        }
    }

    /** Whether service is charged. */
    public static class ChargeServiceRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2, captions under optChargeService1 and optChargeService2; same shape as the
         * rent group but its own keys.
         */
        public ChargeServiceRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optChargeService" + optionValues[i]);
            }
        }
    }

    /** The sort orders of the garment batches. */
    public static class GarmentBatchSortingComboModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2, captions under optGarmentBatchSorting0 .. optGarmentBatchSorting2.
         */
        public GarmentBatchSortingComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optGarmentBatchSorting" + optionValues[i]);
            }
        }
    }

    /** The invoice frequencies: direct or periodic. */
    public static class FrequencyRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Two codes, 1 and 2, for the two frequencies named above, with captions under
         * optFrequency1 and optFrequency2.
         */
        public FrequencyRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optFrequency" + optionValues[i]);
            }
        }
    }

    /** The ways tax is charged. */
    public static class TaxRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2, captions under optTax1 and optTax2.
         */
        public TaxRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optTax" + optionValues[i]);
            }
        }
    }

    /** The ways the statement is sent. */
    public static class SendStatementRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Three codes 1 .. 3, captions under optSendStatement1 .. optSendStatement3.
         */
        public SendStatementRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optSendStatement" + optionValues[i]);
            }
        }
    }

    /** The payment methods. */
    public static class PaymentMethodRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2, captions under optPaymentMethod1 and optPaymentMethod2.
         */
        public PaymentMethodRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPaymentMethod" + optionValues[i]);
            }
        }
    }

    /** The payment types. */
    public static class PaymentTypeComboModel extends ABSRBBtnGroupModel {

        /**
         * Seven codes 1 .. 7, captions under optPaymentType1 .. optPaymentType7.
         */
        public PaymentTypeComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4, 5, 6, 7};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPaymentType" + optionValues[i]);
            }
        }
    }

    /** The payment types of the European billing tab. */
    public static class PaymentTypeEUComboModel extends ABSRBBtnGroupModel {

        /**
         * Uses the same codes 1 .. 7 as PaymentTypeComboModel, so both combos store the same
         * values; only the captions differ, read from optPaymentTypeEU1 .. optPaymentTypeEU7.
         */
        public PaymentTypeEUComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4, 5, 6, 7};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPaymentTypeEU" + optionValues[i]);
            }
        }
    }

    /** What the finance charge is put on. */
    public static class PutOnRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2, captions under optPutOn1 and optPutOn2.
         */
        public PutOnRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPutOn" + optionValues[i]);
            }
        }
    }

    /** The rent periods: in arrear or in advance. */
    public static class RentPeriodComboModel extends ABSRBBtnGroupModel {

        /**
         * Codes 0 and 1 for the two periods, with captions under optRentPeriod0 and
         * optRentPeriod1.
         */
        public RentPeriodComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optRentPeriod" + optionValues[i]);
            }
        }
    }

    /** The kinds of pay-by customer. */
    public static class PayByCustomerTypeRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Three codes 1 .. 3, captions under optPayByCustomerType1 .. optPayByCustomerType3.
         */
        public PayByCustomerTypeRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPayByCustomerType" + optionValues[i]);
            }
        }
    }

    /** The EDI invoice methods. */
    public static class EdiFaktMethodComboModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2, captions under optEdiFaktMethod0 .. optEdiFaktMethod2.
         */
        public EdiFaktMethodComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optEdiFaktMethod" + optionValues[i]);
            }
        }
    }

    /** The ways an invoice is printed. */
    public static class PrintInvoiceTypeComboModel extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2, captions under optPrintInvoiceType1 and optPrintInvoiceType2.
         */
        public PrintInvoiceTypeComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optPrintInvoiceType" + optionValues[i]);
            }
        }
    }

    /** The ways an invoice is sent. */
    public static class SendInvoiceByComboModel extends ABSRBBtnGroupModel {

        /**
         * Four codes 0 .. 3, captions under optSendInvoiceBy0 .. optSendInvoiceBy3.
         */
        public SendInvoiceByComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2, 3};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optSendInvoiceBy" + optionValues[i]);
            }
        }
    }

    /** The flag codes of the statement. */
    public static class StatementFlagCodeComboModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2, captions under optStatementFlagCode0 .. optStatementFlagCode2.
         */
        public StatementFlagCodeComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optStatementFlagCode" + optionValues[i]);
            }
        }
    }

    /** The separators of the CSV export file. */
    public static class CSVFileSeparatorRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 1 and 2 stand for the separators; the characters themselves are not held here,
         * only the captions under optCSVFileSeparator1 and optCSVFileSeparator2.
         */
        public CSVFileSeparatorRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optCSVFileSeparator" + optionValues[i]);
            }
        }
    }

    /** The sort definitions of the CGP station. */
    public static class CGPSortingDefinitionComboModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2, captions under optCGPSortingDefinition0 .. optCGPSortingDefinition2.
         */
        public CGPSortingDefinitionComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optCGPSortingDefinition" + optionValues[i]);
            }
        }
    }

    /** To whom the customer bonus is paid. */
    public static class BonusPaidToRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Four codes 1 .. 4, captions under optBonusPaidTo1 .. optBonusPaidTo4.
         */
        public BonusPaidToRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {1, 2, 3, 4};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optBonusPaidTo" + optionValues[i]);
            }
        }
    }

    /** The ways the invoices are split. */
    public static class SplitInvoicesComboModel extends ABSRBBtnGroupModel {

        /**
         * Three codes 0 .. 2, captions under optSplitInvoices0 .. optSplitInvoices2.
         */
        public SplitInvoicesComboModel() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1, 2};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optSplitInvoices" + optionValues[i]);
            }
        }
    }

    /** To whom the invoice is sent. */
    public static class SendInvoiceToRBBtnGroup extends ABSRBBtnGroupModel {

        /**
         * Codes 0 and 1, captions under optSendInvoiceTo0 and optSendInvoiceTo1.
         */
        public SendInvoiceToRBBtnGroup() {
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            optionValues = new int[] {0, 1};
            optionText = new String[optionValues.length];
            for (int i = 0; i < optionValues.length; i++) {
                optionText[i] = res.getString("optSendInvoiceTo" + optionValues[i]);
            }
        }
    }

    /** The text field of the credit card profile number: its text without surrounding spaces. */
    public static class MyStringTextField extends JABSStringTextField {

        /** Whether the user may see the number; otherwise it is shown masked and cannot be changed. */
        private boolean userAuthorized = true;

        /**
         * Editing is switched off together with the mask, and repaint makes the change show at
         * once instead of on the next paint.
         */
        public void setUserAuthorized(boolean userAuthorized) {
            this.userAuthorized = userAuthorized;
            setEditable(userAuthorized);
            repaint();
        }

        protected void paintComponent(java.awt.Graphics g) {
            // super.getText is used because this class's getText trims; painting works on the text
            // as typed, and an empty or null text needs no mask, so normal painting handles it.
            if (userAuthorized || super.getText() == null || super.getText().length() == 0) {
                super.paintComponent(g);
                return;
            }
            // an unauthorized user sees the number masked
            String real = super.getText();
            // Every character but the last four becomes '*', e.g. "123456789" (9 characters) gives
            // "*****6789", since only i = 5 .. 8 satisfy i >= 9 - 4.
            StringBuilder masked = new StringBuilder();
            for (int i = 0; i < real.length(); i++) {
                masked.append(i < real.length() - 4 ? '*' : real.charAt(i));
            }
            // Drawing on a copy of the Graphics and disposing it keeps the colour and font set
            // here from leaking to whoever painted before or after.
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
            g2.setColor(getBackground());
            // The whole area is cleared with the background colour because the normal painting,
            // which would draw the real text, is skipped on this path.
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(getForeground());
            g2.setFont(getFont());
            java.awt.FontMetrics fm = g2.getFontMetrics();
            java.awt.Insets in = getInsets();
            // The text starts at the left inset and its baseline is centred vertically, e.g.
            // height 20, ascent 12 and descent 4 give y = (20 + 12 - 4) / 2 = 14.
            g2.drawString(masked.toString(), in.left, (getHeight() + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }

        public String getText() {
            String text = super.getText();
            // Leading and trailing spaces are dropped, e.g. "  4711 " comes back as "4711"; a null
            // text passes through as null.
            return text == null ? null : text.trim();
        }
    }

    /**
     * Records the business lost with a customer made inactive: the date the business was lost
     * (the inactive date by default) and the yearly revenue lost. OK puts them on the customer.
     */
    public static class MyRecordLostBusinessForm extends javax.swing.JDialog {

        /**
         * The customer object is the caller's own; OK writes onto it directly, so no copy or
         * return value carries the result.
         */
        private final obvatia.bl.customer.Customer customer;
        private final obvatia.swing.JABSDateField dfLostDate = new obvatia.swing.JABSDateField();
        private final obvatia.swing.JABSRealTextField txtLostRevenue = new obvatia.swing.JABSRealTextField(12, 2);
        /**
         * Stays false unless actionOk gets past its date check, so Cancel and closing the window
         * both leave it false.
         */
        private boolean accepted;

        public MyRecordLostBusinessForm(java.awt.Frame owner, obvatia.bl.customer.Customer customer, java.sql.Date dateInactive) {
            // The dialog is modal, so a caller that shows it gets control back only after OK or
            // Cancel disposes it, and can then read isAccepted.
            super(owner, true);
            this.customer = customer;
            ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
            setTitle(res.getString("titleRecordLostBusiness"));
            // An earlier recorded lost date wins; only when the customer has none is the inactive
            // date offered.
            dfLostDate.setDate(customer.getLostDate() != null ? customer.getLostDate() : dateInactive);
            dfLostDate.setNotNull(true);
            txtLostRevenue.setValue(customer.getLostRevenueAmount());
            obvatia.swing.ABSGridBagPanel panel = new obvatia.swing.ABSGridBagPanel();
            panel.addComponent(new javax.swing.JLabel(res.getString("lblLostDate")), 1, 1);
            panel.addComponent(dfLostDate, 1, 2);
            panel.addComponent(new javax.swing.JLabel(res.getString("lblLostRevenueAmount")), 2, 1);
            panel.addComponent(txtLostRevenue, 2, 2);
            javax.swing.JButton btnOk = new javax.swing.JButton(res.getString("btnOK"));
            // OK runs the check in actionOk, which may keep the dialog open; Cancel disposes at
            // once without touching the customer.
            btnOk.addActionListener(e -> actionOk());
            javax.swing.JButton btnCancel = new javax.swing.JButton(res.getString("btnCancel"));
            btnCancel.addActionListener(e -> dispose());
            javax.swing.JPanel buttons = new javax.swing.JPanel();
            buttons.add(btnOk);
            buttons.add(btnCancel);
            getContentPane().add(panel, java.awt.BorderLayout.CENTER);
            getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
            // pack sizes the dialog to the two label and field pairs and the buttons before it is
            // centred on its owner.
            pack();
            setLocationRelativeTo(owner);
        }

        private void actionOk() {
            // An empty date keeps the dialog open and puts focus on the date, so neither value
            // reaches the customer and accepted stays false.
            if (!dfLostDate.isFilled()) {
                dfLostDate.requestFocus();
                return;
            }
            // The date is written before the revenue, and both only after the date check, so the
            // customer never gets one without the other from this dialog.
            customer.setLostDate(dfLostDate.getSQLDate());
            customer.setLostRevenueAmount(txtLostRevenue.getValue());
            accepted = true;
            dispose();
        }

        /** Whether the lost business was recorded (OK), not cancelled. */
        public boolean isAccepted() {
            return accepted;
        }
    }

    /**
     * The fields of one row (e.g. the seven delivery days) taken as one data field: a tooltip set
     * on the group is set on each field. Each field must be an ABSDataEntryField.
     */
    public static class GroupComponents implements ABSDataField {

        /**
         * The fields the tooltip is spread over, in the order given by the caller.
         */
        private Component[] vector;
        private String toolTip;

        public GroupComponents(JABSPresentationObject presentation, Component[] vector) {
            this.vector = vector;
        }

        public void setABSToolTipText(String toolTip) {
            // The text is kept so getABSToolTipText can return it; the fields hold their own
            // copies once this loop has set them.
            this.toolTip = toolTip;
            // Each element is cast to ABSDataEntryField; one that is not throws
            // ClassCastException, after the fields before it have already got the new tooltip.
            for (int i = 0; i < vector.length; i++) {
                ((ABSDataEntryField) vector[i]).setABSToolTipText(toolTip);
            }
        }

        public String getABSToolTipText() {
            return toolTip;
        }
    }

    /** The field of the delivery type of a delivery day (delivery days in USE/NAVY mode). */
    protected CustomerDeliveryTextField initDeliveryTextField() {
        return new CustomerDeliveryTextField();
    }

    /**
     * The delivery day of the list for the weekday index dayNo (0 Monday .. 6 Sunday, the order of
     * the seven day fields; the day numbers themselves run 1 .. 7); null when the list has none.
     */
    protected obvatia.bl.customer.DeliveryDay findDeliveryDay(ArrayList<obvatia.bl.customer.DeliveryDay> dDays, int dayNo) {
        // A null list is treated like a list with no matching day.
        if (dDays == null) {
            return null;
        }
        for (obvatia.bl.customer.DeliveryDay dd : dDays) {
            // Day numbers are one above the index, e.g. dayNo 0 (Monday) matches day number 1;
            // null entries are skipped and, if two entries share a number, the first one in the
            // list is returned.
            if (dd != null && dd.getDayNumber() - 1 == dayNo) {
                return dd;
            }
        }
        return null;
    }

    /** Puts the screen in modify mode (mode 2), as the form does when the user chooses Modify. */
    public void setFormInModifyMode() {
        setMode(2);
    }

    /**
     * Forgets the details the dialogs of the screen loaded for the previous customer (delivery
     * points, contact persons, contracts, survey types, remarks, special charges, down payments),
     * so they are loaded again for the customer about to be shown.
     */
    public void prepareLazyLoading() {
        // Each list is replaced by null rather than cleared, so a list object a dialog still holds
        // is not emptied under it.
        deliveryPoints = null;
        contactPersons = null;
        contracts = null;
        surveyTypes = null;
        clientDelNoteRemarks = null;
        customerSpecialCharges = null;
        customerDownPayments = null;
    }
}
