package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine>
        implements IPDInvoiceLine {

    private final String LOAD_PRODUCT_LINE;
    private final String LOAD_VAR_LINE;
    private final String LOAD_EXCESS_AMOUNT_LINE;
    private IPDInvoiceLineType pdInvoiceLineType;
    private IPDInvoiceLineAdjust pdInvoiceLineAdjust;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;

    /**
     * Loads information about a persistent object
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object
     * @throws ServerArchipelException
     */
    @Override
    public void loadInfo(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;

        long sysUserID = 0;
        try {
            conn = trans.getConnection();
            // The base LOAD query runs for every line; subtype queries then add the fields of the
            // matching subclass.
            stmt = conn.prepareStatement(LOAD);

            loadInfo(conn, stmt, obj);

            // Each subtype reuses the one stmt variable, so the previous statement is closed
            // before a new one is prepared; the finally block closes only the last one.
            if (obj instanceof InvoiceLineProduct) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_PRODUCT_LINE);
                loadProductInfo(stmt, obj);
            }

            if (obj instanceof InvoiceLineVarious) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_VAR_LINE);
                loadVarInfo(stmt, obj);
            }

            if (obj instanceof InvoiceLineExcessAmount) {
                DbUtils.close(stmt);
                stmt = conn.prepareStatement(LOAD_EXCESS_AMOUNT_LINE);
                // Unlike the other subtype loaders, this one also gets the transaction.
                loadExcesssAmountInfo(trans, stmt, obj);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Loads information about a persistent object
     *
     * @param conn the Connection object representing the JDBC connection to be
     * used
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt,
            InvoiceLine po) throws Exception {
        ResultSet rs = null;

        try {
            InvoiceLine invoiceline = po;

            stmt.setLong(1, invoiceline.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                long invoiceHeaderID = rs.getLong(2);
                if (rs.wasNull()) {
                    invoiceline.setInvoiceHeader(null);
                } else {
                    invoiceline.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
                }

                invoiceline.setLineNumber(rs.getInt(3));

                long lineTypeID = rs.getLong(4);
                if (rs.wasNull()) {
                    invoiceline.setInvoiceLineType(null);
                } else {
                    invoiceline.setInvoiceLineType(new InvoiceLineType(lineTypeID));
                }

                invoiceline.setCode(rs.getString(5));
                invoiceline.setDescription(rs.getString(6));
                invoiceline.setAdjustmentAmount(rs.getDouble(7));
                invoiceline.setAdjustmentPrice(rs.getDouble(8));
                invoiceline.setAdjustmentBilledQty(rs.getDouble(9));

                invoiceline.setExtend(("Y".equals(rs.getString(10)) ? true
                        : false));
                invoiceline.setAmount(rs.getDouble(11));

                invoiceline.setDiscountPercentage(rs.getDouble(12));

                // A NULL price is stored as the sentinel -999.0 rather than 0, so a line with no
                // price can be told apart from a zero price.
                double price = rs.getDouble(13);
                if (rs.wasNull()) {
                    invoiceline.setPrice(-999.0d);
                } else {
                    invoiceline.setPrice(price);
                }

                invoiceline.setBilledQty(rs.getDouble(14));

                long reasonCodeID = rs.getLong(15);
                if (rs.wasNull()) {
                    invoiceline.setAdjustmentReason(null);
                } else {
                    invoiceline.setAdjustmentReason(new ReasonCode(reasonCodeID));
                }

                // Columns are read out of order (18 before 17); the column 16 slot is not read
                // here. The positions must match the LOAD query's select list, not the order of
                // setters.
                invoiceline.setTaxType(rs.getInt(18));

                // A NULL tax group code leaves the existing tax group untouched instead of
                // clearing it, unlike the other nullable references.
                String taxGroupCode = rs.getString(17);
                if (!rs.wasNull()) {
                    invoiceline.setTaxGroup(new TaxGroup());
                    invoiceline.getTaxGroup().setCode(taxGroupCode);
                }

                // Only the exact string "Y" sets the flag; null, lowercase or any other value
                // reads as false.
                invoiceline.setSubjectToMinimum("Y".equals(rs.getString(19)) ? true
                        : false);

                long turnoverGroupID = rs.getLong(20);
                if (rs.wasNull()) {
                    invoiceline.setTurnoverGroup(null);
                } else {
                    invoiceline.setTurnoverGroup(new TurnoverGroup(turnoverGroupID));
                }

                invoiceline.setSystemUserID(rs.getLong(21));
                invoiceline.setTimestamp(rs.getTimestamp(22));
                invoiceline.setRemark(rs.getString(23));
                // Unlike the ternaries above, this calls equals on the column value, so the column
                // must never be NULL or a NullPointerException is raised.
                invoiceline.setGenerated(rs.getString(24).equals("Y"));
                invoiceline.setInvoiceLineSubType(rs.getLong(25));
                invoiceline.setLossWeeksToGo(rs.getInt(26));
                invoiceline.setCredit(rs.getString(27).equals("Y"));

                // From column 28 on, positions come from a running index, so a column added to the
                // LOAD query in this range shifts every later read; the order of the reads below
                // must follow the select list exactly.
                int idx = 28;

                long processingBusinessUnitID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setProcessingBusinessUnit(null);
                } else {
                    invoiceline.setProcessingBusinessUnit(new BusinessUnit(processingBusinessUnitID));
                }

                long creditInvLineID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setCreditedInvoiceLine(null);
                } else {
                    // The credited line is always built as a product line, whatever the subtype of
                    // the row it points to; only its ID is set.
                    invoiceline.setCreditedInvoiceLine(new InvoiceLineProduct(creditInvLineID));
                }

                invoiceline.setInventoryCategoryID(rs.getLong(idx++));
                invoiceline.setInventoryCategoryCode(rs.getString(idx++));
                String budgetCode = rs.getString(idx++);
                if (rs.wasNull()) {
                    invoiceline.setBudgetCode(null);
                } else {
                    invoiceline.setBudgetCode(budgetCode);
                }

                invoiceline.setOriginalAmount(rs.getDouble(idx++));

                long contractPOID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractPO(null);
                } else {
                    invoiceline.setContractPO(new ContractPurchaseOrder(contractPOID));
                }

                // The variable is reused for the purchase-order line id; it holds the line's id
                // here, not the order's.
                contractPOID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractPOLine(null);
                } else {
                    invoiceline.setContractPOLine(new ContractPurchaseOrderLine(contractPOID));
                }

                invoiceline.setRepairNumberOfMinutes(rs.getInt(idx++));
                invoiceline.setRepairPricePerMinute(rs.getDouble(idx++));
                // As with price, a NULL coefficient becomes the sentinel -999.0 so that a missing
                // coefficient differs from zero.
                double contractCoefficient = rs.getDouble(idx++);
                if (rs.wasNull()) {
                    invoiceline.setContractCoefficient(-999.0d);
                } else {
                    invoiceline.setContractCoefficient(contractCoefficient);
                }

            } else {
                // No row for the ID is an error rather than an empty result; the object is left
                // partly unset.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }

    }

    /**
     * Loads additional information about product invoice lines
     *
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    private void loadProductInfo(PreparedStatement stmt, PersistentObject po)
            throws Exception {
        ResultSet rs = null;

        try {
            // The caller selects this method by instanceof, so the cast holds.
            InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;

            // Parameter 1 is the session language, so the names returned in this query are in the
            // current user's language.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, invoicelineproduct.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                long idProduct = rs.getLong(2);
                if (rs.wasNull()) {
                    invoicelineproduct.setProduct(null);
                } else {
                    invoicelineproduct.setProduct(new Product(idProduct));
                    // Column 6 is only read when a product exists; the product's code and
                    // current-language description are copied from the base line, so loadInfo must
                    // have run first.
                    invoicelineproduct.getProduct().setShortDescription(rs.getString(6));
                    invoicelineproduct.getProduct().setCode(invoicelineproduct.getCode());
                    invoicelineproduct.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), invoicelineproduct.getDescription()));
                }

                long idSizeDefinition = rs.getLong(3);
                if (rs.wasNull()) {
                    invoicelineproduct.setSizeDefinition(null);
                } else {
                    invoicelineproduct.setSizeDefinition(new SizeDefinition(idSizeDefinition));
                    invoicelineproduct.getSizeDefinition().setCode(rs.getString(13));
                    invoicelineproduct.getSizeDefinition().addDescription(new DescriptionObject('X', null, rs.getString(16)));
                }
                long idFinMeth = rs.getLong(4);
                if (rs.wasNull()) {
                    invoicelineproduct.setFinishingMethod(null);
                } else {
                    invoicelineproduct.setFinishingMethod(new FinishingMethod(idFinMeth));
                    invoicelineproduct.getFinishingMethod().setCode(rs.getString(15));
                    invoicelineproduct.getFinishingMethod().addDescription(new DescriptionObject('X', null, rs.getString(14)));
                }
                long idWeighCateg = rs.getLong(5);
                if (rs.wasNull()) {
                    invoicelineproduct.setWeighingCategory(null);
                } else {
                    invoicelineproduct.setWeighingCategory(new WeighingCategory(idWeighCateg));
                }

                long idWearerEmp = rs.getLong(7);
                if (rs.wasNull()) {
                    invoicelineproduct.setWearerEmployment(null);
                } else {
                    invoicelineproduct.setWearerEmployment(new WearerEmployment(idWearerEmp));
                    invoicelineproduct.getWearerEmployment().setWearer(new Wearer());
                    // A wearer and locker are built from the flat columns of this row; they carry
                    // only the fields set here, not fully loaded objects.
                    invoicelineproduct.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(12));
                    invoicelineproduct.getWearerEmployment().getWearer().setFullName(rs.getString(8));
                    invoicelineproduct.getWearerEmployment().setLocker(new Locker());
                    invoicelineproduct.getWearerEmployment().getLocker().setLocker(rs.getString(9));
                    invoicelineproduct.getWearerEmployment().getLocker().setBank(rs.getString(10));
                    invoicelineproduct.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(11));
                }
                invoicelineproduct.setInvoiceQtyColumn(rs.getLong(17));
                invoicelineproduct.setInventoryQty(rs.getDouble(18));
                invoicelineproduct.setDeliveredQty(rs.getDouble(19));
                // A product group is always created, even when both columns are NULL, so callers
                // never see a null group from this load.
                invoicelineproduct.setProductGroup(new ProductGroup());
                invoicelineproduct.getProductGroup().setCode(rs.getString(21));
                invoicelineproduct.getProductGroup().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(20)));

                invoicelineproduct.setAbusedQuantity(rs.getLong(22));
                invoicelineproduct.setSoilQuantity(rs.getLong(23));
                invoicelineproduct.setSoilCountMethod(rs.getInt(24));
                invoicelineproduct.setBillingMethod(rs.getInt(25));
                invoicelineproduct.setSystemUserID(rs.getLong(26));
                invoicelineproduct.setTimestamp(rs.getTimestamp(27));
                invoicelineproduct.setDelayedEvenExchange(rs.getInt(28));
                // getDouble returns 0 for a NULL column, so wasNull is checked right after and the
                // 0 is replaced by the sentinel -999.0.
                invoicelineproduct.setReplacementPrice(rs.getDouble(29));
                if (rs.wasNull()) {
                    invoicelineproduct.setReplacementPrice(-999.0d);
                }

                invoicelineproduct.setRelatedProduct(rs.getInt(30));
                invoicelineproduct.setDeliverySchemeCode(rs.getString(31));
                invoicelineproduct.setSoil1(rs.getLong(32));
                invoicelineproduct.setSoil2(rs.getLong(33));
                invoicelineproduct.setSoilAverage(rs.getDouble(34));
                invoicelineproduct.setMinQuantity(rs.getLong(35));
                invoicelineproduct.setMinPercentage(rs.getDouble(36));
                double qtyUnder = rs.getDouble(37);
                if (!rs.wasNull()) {
                    invoicelineproduct.setQtyOverUnderUse(qtyUnder);
                } else {
                    invoicelineproduct.setQtyOverUnderUse(null);
                }

                invoicelineproduct.setAdjustmentDeliveredQty(rs.getDouble(38));
                invoicelineproduct.setPriceFactor(rs.getInt(39));
                invoicelineproduct.setStartdate(rs.getDate(40));
                invoicelineproduct.setEnddate(rs.getDate(41));
                invoicelineproduct.setBasePrice(rs.getDouble(42));

                long invoiceCorrectionType = rs.getLong(43);
                if (rs.wasNull()) {
                    invoicelineproduct.setInvoiceCorrectionType(null);
                } else {
                    invoicelineproduct.setInvoiceCorrectionType(new InvoiceCorrectionType(invoiceCorrectionType));
                }

                long correctedInvoiceHeader = rs.getLong(44);
                if (rs.wasNull()) {
                    invoicelineproduct.setCorrectedInvoiceHeader(null);
                } else {
                    invoicelineproduct.setCorrectedInvoiceHeader(new InvoiceHeader(correctedInvoiceHeader));
                }
                // Column 46 is read before 45; each wasNull check must follow its own get call, so
                // the get and its check must stay adjacent when reordering.
                long plpcID = rs.getLong(46);
                if (rs.wasNull()) {
                    invoicelineproduct.setProductListPerCustomer(null);
                } else {
                    invoicelineproduct.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
                }

                invoicelineproduct.setNumberOfWeeks(rs.getInt(45));
                invoicelineproduct.setSwingSuitBilledQty(rs.getLong(47));

                // The laundry product code and description are only taken when a product is set,
                // so a line without a product keeps its previous values.
                if (invoicelineproduct.getProduct() != null) {
                    invoicelineproduct.setLaundryProductCode(rs.getString(48));
                    invoicelineproduct.setLaundryProductDescription(rs.getString(49));
                }
            } else {
                // A base line with no matching row in the product query is reported as not found.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads additional information about various invoice lines
     *
     * @param stmt the PreparedStatement object representing the database
     * connection established through the Connection object
     * @param po The persistent object
     * @throws Exception
     */
    private void loadVarInfo(PreparedStatement stmt, PersistentObject po)
            throws Exception {
        ResultSet rs = null;

        try {
            InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;

            stmt.setLong(1, invoicelinevarious.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {

                // A NULL transaction type becomes the sentinel -999, since getInt would otherwise
                // report 0.
                int transType = rs.getInt(2);
                if (rs.wasNull()) {
                    invoicelinevarious.setTransactionType(-999);
                } else {
                    invoicelinevarious.setTransactionType(transType);
                }
                invoicelinevarious.setTransactionDate(rs.getDate(3));
                invoicelinevarious.setPercentage(rs.getDouble(4));
                invoicelinevarious.setOverAmount(rs.getDouble(5));
                invoicelinevarious.setSystemUserID(rs.getLong(6));
                invoicelinevarious.setTimestamp(rs.getTimestamp(7));

                invoicelinevarious.setMinimumAmount(rs.getDouble(8));
                invoicelinevarious.setMaximumAmount(rs.getDouble(9));

            } else {
                // A base line with no matching row in the various-line query is reported as not
                // found.
                throw new NoDataFoundException("", "");
            }
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads all detail objects of a persistent object.
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param po The persistent object
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(Transaction trans, InvoiceLine po)
            throws ServerArchipelException {

        InvoiceLine invoiceLine = po;

        // The line type is loaded without a null check, so every line must have a type here; a
        // NULL type column from loadInfo would reach this call as null.
        pdInvoiceLineType.loadInfo(trans, invoiceLine.getInvoiceLineType());

        if (invoiceLine.getProcessingBusinessUnit() != null) {
            pdBusinessUnit.loadInfo(trans, invoiceLine.getProcessingBusinessUnit());
        }

        // Adjustments are always reloaded and replace whatever collection the line held before.
        invoiceLine.setAllAdjustments(pdInvoiceLineAdjust.loadAll(trans, po.getID()));

        // Contract purchase order and its line are only loaded when set with a positive ID;
        // loadInfo builds them from the ID alone.
        if (invoiceLine.getContractPO() != null && invoiceLine.getContractPO().getID() > 0) {
            pdContractPurchaseOrder.load(trans, invoiceLine.getContractPO());
        }

        if (invoiceLine.getContractPOLine() != null && invoiceLine.getContractPOLine().getID() > 0) {
            pdContractPurchaseOrderLine.load(trans, invoiceLine.getContractPOLine());
        }

        // Client rest amounts are looked up only for excess amount lines that have an invoice
        // customer with a positive ID.
        if ((invoiceLine instanceof InvoiceLineExcessAmount)
                && (((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer() != null)
                && (((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID() > 0)) {

            SelectionCriteria scr = new SelectionCriteria();
            // The meaning of the numeric arguments 1 and 9 is defined by SelectionCriteria.
            scr.addCondition("invoicecustomer_link_id", 1,
                    ((InvoiceLineExcessAmount) invoiceLine).getInvoiceCustomer().getID(), 9);

            ((InvoiceLineExcessAmount) invoiceLine).setAllClientRestAmounts(
                    getCollectionForClientRestExcessAmounts(trans, scr));
        }
    }

    /**
     * Creates information about a persistent object
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object
     * @return The assigned unique ID for the object
     * @throws ServerArchipelException
     */
    @Override
    public long createInfo(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {
        try {
            // Only integrity constraint failures are handled here; every other exception from the
            // base insert passes through unchanged.
            return super.createInfo(trans, obj);
        } catch (IntegrityConstraintException ice) {
            String addMessage = null;
            if (obj instanceof InvoiceLineProduct) {
                InvoiceLineProduct ilp = (InvoiceLineProduct) obj;

                // The message lists the key fields of a product line, writing the word null for
                // each one missing, so the clashing line can be identified. The wearer number is
                // read only when an employment exists, and that employment must then have a
                // wearer.
                addMessage = getServerResourceBundle().getString("msgProduct") + " "
                        + (ilp.getProduct() != null ? ilp.getProduct().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Size") + " "
                        + (ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Fin_Meth") + " "
                        + (ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Weighing_Category") + " "
                        + (ilp.getWeighingCategory() != null ? ilp.getWeighingCategory().getCode() : "null") + " "
                        + getServerResourceBundle().getString("msg_Wearer_Employment") + " "
                        + (ilp.getWearerEmployment() != null ? String.valueOf(ilp.getWearerEmployment().getWearer().getWearerNumber()) : "null");

            }
            // Product and various are separate subclasses here; for any other subtype addMessage
            // stays null and the string "null" is appended to the message.
            if (obj instanceof InvoiceLineVarious) {
                InvoiceLineVarious ilv = (InvoiceLineVarious) obj;
                addMessage = getServerResourceBundle().getString("msgVarious_invoice_line");
            }

            // The original database message is kept as the second argument while the visible
            // message gets the line details appended.
            throw new IntegrityConstraintException(ice.getMessage() + addMessage, ice.getOriginalMessage());
        }
    }

    /**
     * Method for persistence delegate specific operations, that must be
     * performed after a persistent object has been successfully stored to the
     * database
     *
     * @param trans The Transaction object representing the database transaction
     * to be used
     * @param obj The persistent object to be processed
     * @throws ServerArchipelException
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, InvoiceLine obj)
            throws ServerArchipelException {

        InvoiceLine invoiceLine = obj;

        // Adjustments are stored after the line itself, so the line's ID is known when they are
        // written.
        pdInvoiceLineAdjust.storeAll(trans, invoiceLine.getID(), invoiceLine.getAllAdjustments());

    }

}
