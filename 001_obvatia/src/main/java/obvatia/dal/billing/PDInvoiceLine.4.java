package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
	
	private final String CREATE_PRODUCT_LINE;
	
	private final String CREATE_VAR_LINE;
	
	private final String ADD_SPEC_CHARGE;
	
	private final String CREATE_EXCESS_AMOUNT_LINE;
	
	private IPDWearerEmploymentLink pdWearerEmploymentLink;
	
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {
		
		final boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
		final boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		
		long id = 0;

		InvoiceLine invoiceline = (InvoiceLine) po;
		// Blank or null code and description become "-" so the stored row always carries a
		// non-empty value.
		if (invoiceline.getCode() == null || invoiceline.getCode().trim().equals("")) {
			invoiceline.setCode("-");
		}
		if (invoiceline.getDescription() == null || invoiceline.getDescription().trim().equals("")) {
			invoiceline.setDescription("-");
		}
		// Line type 18 keeps whatever tax type it already has; every other type gets its tax type
		// recalculated here.
		if(invoiceline.getInvoiceLineType().getType() != 18) {
			// Without a tax group, or outside the US tax definition, the tax type is forced to 0.
			if((invoiceline.getTaxGroup() != null) && isTaxDefinitionUS) {
				// AMM: special tax type for invoice customers located in Alabama
				if(isAMM && (invoiceline.getInvoiceHeader().getCustomer().getStates() != null) && (invoiceline.getInvoiceHeader().getCustomer().getStates().getCode() != null) &&
						invoiceline.getInvoiceHeader().getCustomer().getStates().getCode().startsWith("AL")) { 
					if((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode().equals("05") || invoiceline.getTaxGroup().getCode().equals("09") || invoiceline.getTaxGroup().getCode().equals("11"))) {
						// Only line type ID 1 with subtype 0 to 5 gets tax type 3 for Alabama
						// customers with tax group 05, 09 or 11; every other case inherits the
						// line type's own tax type.
						if((invoiceline.getInvoiceLineType().getID() == 1L) && 
								((invoiceline.getInvoiceLineSubType() == 0L) || 
								( invoiceline.getInvoiceLineSubType() == 1L) || 
								( invoiceline.getInvoiceLineSubType() == 2L) || 
								( invoiceline.getInvoiceLineSubType() == 3L) || 
								( invoiceline.getInvoiceLineSubType() == 4L) ||
								( invoiceline.getInvoiceLineSubType() == 5L))) {
							invoiceline.setTaxType(3);
						}
						else {
							invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
						}
					}
					else {
						invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
					}
				}
				else {
					invoiceline.setTaxType(invoiceline.getInvoiceLineType().getTaxType());
				}
			}
			else {
				invoiceline.setTaxType(0);
			}
		}
		// Parameters are bound strictly in column order through idx, so adding, removing or
		// reordering a field here shifts every later placeholder and must match the SQL text
		// exactly.
		int idx = 1;
		if (createOperation) {
			// The ID is taken from the INVOICELINE sequence before any parameter is bound and
			// written back to po, so create() can pass the same value to the subtype row and to
			// every special charge row.
			id = getTableNextID(conn, "INVOICELINE");
			stmt.setLong(idx++, id);
			po.setID(id);
		} else {
			// When storing, the first parameter receives the existing ID again; the WHERE clause
			// ID is bound separately as the last parameter below.
			stmt.setLong(idx++, invoiceline.getID());
		}
		stmt.setLong(idx++, invoiceline.getInvoiceHeader().getID());
		stmt.setLong(idx++, invoiceline.getLineNumber());
		stmt.setLong(idx++, invoiceline.getInvoiceLineType().getID());
		// Text fields are cut to fixed lengths before binding, and the shortened value is written
		// back to the object, so the caller sees the stored text. A 20-character code, for
		// example, keeps only its first 16 characters.
		if (invoiceline.getCode() != null && invoiceline.getCode().length() > 16) {
			invoiceline.setCode(invoiceline.getCode().substring(0, 16) );
		}
		stmt.setString(idx++, invoiceline.getCode());
		if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 40) {
			invoiceline.setDescription(invoiceline.getDescription().substring(0, 40));
		}
		stmt.setString(idx++, invoiceline.getDescription());
		stmt.setDouble(idx++, invoiceline.getAdjustmentAmount());
		stmt.setDouble(idx++, invoiceline.getAdjustmentPrice());
		stmt.setDouble(idx++, invoiceline.getAdjustmentBilledQty());
		stmt.setString(idx++, invoiceline.isExtend() ? "Y" : "N");
		stmt.setDouble(idx++, invoiceline.getAmount());
		stmt.setDouble(idx++, invoiceline.getDiscountPercentage());
		// A price of -999 marks "no price" and is stored as NULL rather than as a number; the same
		// sentinel applies to the contract coefficient below.
		if (invoiceline.getPrice() == -999) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, invoiceline.getPrice());
		}
		stmt.setDouble(idx++, invoiceline.getBilledQty());
		if (invoiceline.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getAdjustmentReason().getID());
		}
		stmt.setString(idx++, invoiceline.isAdjustmentPermitted() ? "Y" : "N");
		// Cutting the tax group code changes the shared tax group object itself, not only the
		// value bound here.
		if((invoiceline.getTaxGroup() != null) && (invoiceline.getTaxGroup().getCode() != null) && invoiceline.getTaxGroup().getCode().length() > 6) {
			invoiceline.getTaxGroup().setCode(invoiceline.getTaxGroup().getCode().substring(0, 6));
		}
		stmt.setString(idx++, (invoiceline.getTaxGroup() == null) ? null : invoiceline.getTaxGroup().getCode());
		stmt.setInt(idx++, invoiceline.getTaxType());
		stmt.setString(idx++, invoiceline.isSubjectToMinimum() ? "Y" : "N");
		if (invoiceline.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getTurnoverGroup().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if(invoiceline.getRemark() != null && invoiceline.getRemark().length() > 300) {
			invoiceline.setRemark(invoiceline.getRemark().substring(0, 300));
		}
		stmt.setString(idx++, invoiceline.getRemark());
		stmt.setString(idx++, invoiceline.isGenerated() ? "Y" : "N");
		stmt.setLong(idx++, invoiceline.getInvoiceLineSubType());
		stmt.setInt(idx++, invoiceline.getLossWeeksToGo());
		stmt.setString(idx++, invoiceline.isCredit() ? "Y" : "N");
		// an ID of -1 means the current business unit of the session
		if(invoiceline.getProcessingBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else if(invoiceline.getProcessingBusinessUnit().getID() == -1) {
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
		} else {
			stmt.setLong(idx++, invoiceline.getProcessingBusinessUnit().getID());
		}
		if(invoiceline.getCreditedInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getCreditedInvoiceLine().getID());
		}
		stmt.setLong(idx++, invoiceline.getInventoryCategoryID());
		stmt.setString(idx++, invoiceline.getInventoryCategoryCode());
		if(invoiceline.getBudgetCode() == null) {
			stmt.setNull(idx++, Types.VARCHAR);
		} else {
			stmt.setString(idx++, invoiceline.getBudgetCode());
		}
		stmt.setDouble(idx++, invoiceline.getOriginalAmount());
		if(invoiceline.getContractPO() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getContractPO().getID());
		}
		if(invoiceline.getContractPOLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, invoiceline.getContractPOLine().getID());		
		}
		stmt.setInt(idx++, invoiceline.getRepairNumberOfMinutes());
		stmt.setDouble(idx++, invoiceline.getRepairPricePerMinute());
		if(invoiceline.getContractCoefficient() == -999) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, invoiceline.getContractCoefficient());
		}
		// On store, a zero row count means no line with this ID existed and is reported as
		// NoDataFoundException; on create, no row count is checked.
		if(!createOperation) {
			stmt.setLong(idx++, po.getID());
			int rows = stmt.executeUpdate();
			if (rows == 0) {
				throw new NoDataFoundException("Error", "");
			}
		}
		else
			stmt.execute();
		// Stays 0 on store, because id is only assigned in the create branch.
		return id;
	}
	
	/**
	 * Fills the product detail statement by fixed parameter positions rather than a running
	 * counter, so each index must match the column list of the SQL; on store, position 48 holds
	 * the WHERE ID.
	 */
	private long createOrStoreProductInfo(
			PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {

		long id = 0;
		
		InvoiceLineProduct invoicelineproduct = (InvoiceLineProduct) po;
		
		// The product row shares its ID with the invoice line, so createOrStore must have assigned
		// the ID first.
		stmt.setLong(1, invoicelineproduct.getID());

		if(invoicelineproduct.getProduct() == null) {
			stmt.setNull(2, Types.NUMERIC);
			stmt.setNull(6, Types.VARCHAR);		//PRODUCTSHORTDESCR
		} else {
			stmt.setLong(2, invoicelineproduct.getProduct().getID());
			String productShortDescr = invoicelineproduct.getProduct().getShortDescription();
			// Denormalised copies of codes and descriptions are cut to their column widths, for
			// example 6 characters for the product short description and 12 for the size code.
			if(productShortDescr != null && productShortDescr.length() > 6) {
				productShortDescr = productShortDescr.substring(0, 6);
			}
			stmt.setString(6, productShortDescr);		//PRODUCTSHORTDESCR
		}
		
		if(invoicelineproduct.getSizeDefinition() == null) {
			stmt.setNull(3, Types.NUMERIC);
			stmt.setNull(13, Types.VARCHAR);
			stmt.setNull(16, Types.VARCHAR);
		} else {
			stmt.setLong(3, invoicelineproduct.getSizeDefinition().getID());
			String sizeCode = invoicelineproduct.getSizeDefinition().getCode();
			if(sizeCode != null && sizeCode.length() > 12) {
				sizeCode = sizeCode.substring(0, 12);
			}
			String sizeDescription = invoicelineproduct.getSizeDefinition().getStrDescription();
			if(sizeDescription != null && sizeDescription.length() > 30) {
				sizeDescription= sizeDescription.substring(0, 30);
			}
			stmt.setString(13, sizeCode);
			stmt.setString(16, sizeDescription);
		}

		if(invoicelineproduct.getFinishingMethod() == null) {
			stmt.setNull(4, Types.NUMERIC);
			stmt.setNull(15, Types.VARCHAR);
			stmt.setNull(14, Types.VARCHAR);
		} else {
			stmt.setLong(4, invoicelineproduct.getFinishingMethod().getID());
			String fmCode = invoicelineproduct.getFinishingMethod().getCode(); 
			if(fmCode != null && fmCode.length() > 6) {
				fmCode = fmCode.substring(0, 6);
			}
			String fmDescription = invoicelineproduct.getFinishingMethod().getStrDescription();
			if(fmDescription != null && fmDescription.length() > 30) {
				fmDescription = fmDescription.substring(0, 30);
			}
			stmt.setString(15, fmCode);
			stmt.setString(14, fmDescription);
		}

		if(invoicelineproduct.getWeighingCategory() == null) {
			stmt.setNull(5, Types.NUMERIC);
		} else {
			stmt.setLong(5, invoicelineproduct.getWeighingCategory().getID());
		}

		if(invoicelineproduct.getWearerEmployment() == null) {
			stmt.setNull(7, Types.NUMERIC);		// WEAR_EMPLOYMENTID
			stmt.setNull(12, Types.NUMERIC);	// WEARERNR
			stmt.setNull(8, Types.VARCHAR);		// WEARERNAME
			stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
			stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
			stmt.setNull(11, Types.NUMERIC);		// ADMINISTRATIVNUMBER
		} else {
			stmt.setLong(7, invoicelineproduct.getWearerEmployment().getID());		// WEAR_EMPLOYMENTID
			// When the wearer is not loaded, the wearer number and name are read from the
			// employment link, and the locker and administrative number stay NULL.
			if(invoicelineproduct.getWearerEmployment().getWearer() == null) {
				
				// The wearer is not loaded: take wearer number and name from the wearer employment link instead.
				ExceptionHandlerServer.addToLogOnly("WearerEmplyment should not be null during this invoice generation." +
						" LineType = " + (invoicelineproduct.getInvoiceLineType() != null ? invoicelineproduct.getInvoiceLineType().getID() : -1L) +
						"weEmploymentID = " + invoicelineproduct.getWearerEmployment().getID());
				// This test repeats the enclosing one and is always true here, so the link lookup
				// is the branch that runs.
				if(invoicelineproduct.getWearerEmployment().getWearer() == null) {
					
					WearerEmploymentLink wlink = new WearerEmploymentLink(invoicelineproduct.getWearerEmployment().getID());
					pdWearerEmploymentLink.loadRelatedInfo(stmt.getConnection(), wlink);
					stmt.setLong(12, wlink.getWearerNumber());		// WEARERNR
					stmt.setString(8, wlink.getWearerName());								// WEARERNAME
					stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
					stmt.setNull(11, Types.NUMERIC);		// ADMINISTRATIVNUMBER
				} else {
					stmt.setNull(12, Types.NUMERIC);		// WEARERNR
					stmt.setNull(8, Types.VARCHAR);			// WEARERNAME
					stmt.setNull(9, Types.VARCHAR);			// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);			// LOCKERBANK
					stmt.setNull(11, Types.NUMERIC);			// ADMINISTRATIVNUMBER
				}
			} else {
				stmt.setLong(12, invoicelineproduct.getWearerEmployment().getWearer().getWearerNumber());	// WEARERNR
				String wFullName = invoicelineproduct.getWearerEmployment().getWearer().getFullName();
				if(wFullName != null && wFullName.length() > 40) {
					wFullName = wFullName.substring(0, 40);
				}
				stmt.setString(8, wFullName);							// WEARERNAME
				if(invoicelineproduct.getWearerEmployment().getLocker() != null) {
					String locker = invoicelineproduct.getWearerEmployment().getLocker().getLocker();
					if(locker != null && locker.length() > 6) {
						locker = locker.substring(0, 6);
					}
					String bank = invoicelineproduct.getWearerEmployment().getLocker().getBank();
					if(bank != null && bank.length() > 6) {
						bank = bank.substring(0, 6);
					}
					stmt.setString(9, locker);				// LOCKERLOCKER
					stmt.setString(10, bank);				// LOCKERBANK
				} else {
					stmt.setNull(9, Types.VARCHAR);		// LOCKERLOCKER
					stmt.setNull(10, Types.VARCHAR);		// LOCKERBANK
				}
				String adminNr = invoicelineproduct.getWearerEmployment().getWearer().getCustomerEmployeeNumber();
				if(adminNr != null && adminNr.length() > 10) {
					adminNr = adminNr.substring(0, 10);
				}
				stmt.setString(11, adminNr);				// ADMINISTRATIVNUMBER
			}
		}

		stmt.setLong(17, invoicelineproduct.getInvoiceQtyColumn());		// INVOICE_QTY_COLUMN
		stmt.setDouble(18, invoicelineproduct.getInventoryQty());			// INVENTORY_QTY

		// A delivered quantity of -999 is stored as 0, not NULL, and the object is updated to 0 as
		// well.
		if(invoicelineproduct.getDeliveredQty() == -999) {
			invoicelineproduct.setDeliveredQty(0);
		}
		stmt.setDouble(19, invoicelineproduct.getDeliveredQty());			// DELIVERED_QTY

		if(invoicelineproduct.getProductGroup() == null) {
			stmt.setNull(20, Types.VARCHAR);		// PRODUCTGROUPSHORTDESCR
			stmt.setNull(21, Types.VARCHAR);		// PRODUCTGROUPCODE
		} else {
			String pgDescr = invoicelineproduct.getProductGroup().getStrDescription();
			if(pgDescr != null && pgDescr.length() > 30) {
				pgDescr = pgDescr.substring(0, 30);
			}
			String pgCode = invoicelineproduct.getProductGroup().getCode();
			if(pgCode != null && pgCode.length() > 12) {
				pgCode = pgCode.substring(0, 12);
			}
			stmt.setString(20, pgDescr);			// PRODUCTGROUPSHORTDESCR
			stmt.setString(21, pgCode);			// PRODUCTGROUPCODE
		}
		
		stmt.setLong(22, invoicelineproduct.getAbusedQuantity());		// ABUSED_QUANTITY
		
		stmt.setLong(23, invoicelineproduct.getSoilQuantity());			// SOIL_QUANTITY
		stmt.setInt(24, invoicelineproduct.getSoilCountMethod());		// SOIL_COUNT_METHOD
		stmt.setInt(25, invoicelineproduct.getBillingMethod());			// BILLING_METHOD
		
		stmt.setLong(26, sysUserID);
		stmt.setTimestamp(27, new Timestamp(System.currentTimeMillis()));
		stmt.setInt(28, invoicelineproduct.getDelayedEvenExchange());

		// A -999 replacement price or base price means no value and is written as NULL.
		if(invoicelineproduct.getReplacementPrice() == -999) {
			stmt.setNull(29, Types.NUMERIC);
		} else {
			stmt.setDouble(29, invoicelineproduct.getReplacementPrice());
		}
		stmt.setInt(30, invoicelineproduct.getRelatedProduct());

		if(invoicelineproduct.getDeliverySchemeCode() != null  && invoicelineproduct.getDeliverySchemeCode().length() > 6) {
			invoicelineproduct.setDeliverySchemeCode(invoicelineproduct.getDeliverySchemeCode().substring(0, 6));
		}
		stmt.setString(31, invoicelineproduct.getDeliverySchemeCode());	// DELIVERY_SCHEME_CODE
		stmt.setLong(32, invoicelineproduct.getSoil1());			// SOIL1		
		stmt.setLong(33, invoicelineproduct.getSoil2());			// SOIL2		
		stmt.setDouble(34, invoicelineproduct.getSoilAverage());	// SOIL_AVERAGE		
		stmt.setLong(35, invoicelineproduct.getMinQuantity());		// MIN_QUANTITY
		stmt.setDouble(36, invoicelineproduct.getMinPercentage());	// MIN_PERCENTAGE
		// The over/under use quantity is a nullable wrapper; a null value becomes a database NULL.
		if(invoicelineproduct.getQtyOverUnderUse() != null) {
			stmt.setDouble(37, invoicelineproduct.getQtyOverUnderUse());	// QTY_OVER_UNDER_USE
		} else {
			stmt.setNull(37, Types.NUMERIC);
		}
		//AdjustmentDeliveredQty
		stmt.setDouble(38, invoicelineproduct.getAdjustmentDeliveredQty());
		//PriceFactor
		stmt.setInt(39, invoicelineproduct.getPriceFactor());
		if (invoicelineproduct.getStartdate() != null)
			stmt.setDate(40, invoicelineproduct.getStartdate());
		else
			stmt.setNull(40, Types.DATE);				// START_DATE
		if (invoicelineproduct.getEnddate() != null)
			stmt.setDate(41, invoicelineproduct.getEnddate());
		else
			stmt.setNull(41, Types.DATE);				// END_DATE
		if(invoicelineproduct.getBasePrice() == -999) {
			stmt.setNull(42, Types.NUMERIC);
		} else {
			stmt.setDouble(42, invoicelineproduct.getBasePrice());
		}
		
		//InvoiceCorrectionType
		if (invoicelineproduct.getInvoiceCorrectionType() != null)
			stmt.setLong(43, invoicelineproduct.getInvoiceCorrectionType().getID());
		else
			stmt.setNull(43, Types.NUMERIC);				// INVOICE_CORRECTION_TYPE
		
		//CorrectedInvoiceHeader
		if (invoicelineproduct.getCorrectedInvoiceHeader() != null)
			stmt.setLong(44, invoicelineproduct.getCorrectedInvoiceHeader().getID());
		else
			stmt.setNull(44, Types.NUMERIC);				// CORRECTED_INVOICE_HEADER
		
		stmt.setInt(45, invoicelineproduct.getNumberOfWeeks());
		
		if(invoicelineproduct.getProductListPerCustomer() != null) {
			stmt.setLong(46, invoicelineproduct.getProductListPerCustomer().getID());
		} else {
			stmt.setNull(46, Types.NUMERIC);
		}
		stmt.setLong(47, invoicelineproduct.getSwingSuitBilledQty());				
		// Parameter 48 is bound only for updates, so the create SQL must have 47 placeholders and
		// the update SQL 48.
		if (!createOperation) {
			stmt.setLong(48, invoicelineproduct.getID());
		}
		stmt.execute();
		
		return invoicelineproduct.getID();
	}

	/**
	 * Binds the detail row for various lines, keyed by the invoice line ID; on store, position 10
	 * holds the WHERE ID.
	 */
	private long createOrStoreVarInfo(
			PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
	throws Exception {

		long id = 0;
		
		InvoiceLineVarious invoicelinevarious = (InvoiceLineVarious) po;
		
		stmt.setLong(1, invoicelinevarious.getID());
		// -999 marks a missing transaction type or percentage and is stored as NULL.
		if (invoicelinevarious.getTransactionType() == -999) {
			stmt.setNull(2, Types.NUMERIC);
		} else {
			stmt.setInt(2, invoicelinevarious.getTransactionType());
		}
		stmt.setDate(3, invoicelinevarious.getTransactionDate());
		
		if (invoicelinevarious.getPercentage() == -999) {
			stmt.setNull(4, Types.NUMERIC);
		} else {
			stmt.setDouble(4, invoicelinevarious.getPercentage());
		}
		stmt.setDouble(5, invoicelinevarious.getOverAmount());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setDouble(8, invoicelinevarious.getMinimumAmount());			//MINIMUM_AMOUNT
		stmt.setDouble(9, invoicelinevarious.getMaximumAmount());			//MAXIMUM_AMOUNT
		// Parameter 10 is bound only for updates, matching the extra WHERE placeholder.
		if (!createOperation) {
			stmt.setLong(10, invoicelinevarious.getID());
		}

		stmt.execute();

		return invoicelinevarious.getID();
	}

	/**
	 * Inserts the base invoice line through the caller's statement, then the subtype row and any
	 * special charges, all on the same connection.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
		long id = createOrStore(conn, stmt, po, sysUserID, true);
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		// All special charge rows of this line get one shared timestamp.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			// The instanceof checks are separate, so an object matching more than one subtype
			// would prepare a second statement, and only the last one would be closed in finally.
			if (po instanceof InvoiceLineProduct) {
				stmt1 = conn.prepareStatement(CREATE_PRODUCT_LINE);
				createOrStoreProductInfo(stmt1, po, sysUserID, true);
			}
			if (po instanceof InvoiceLineVarious) {
				stmt1 = conn.prepareStatement(CREATE_VAR_LINE);
				createOrStoreVarInfo(stmt1, po, sysUserID, true);
			}
			if (po instanceof InvoiceLineExcessAmount) {
				stmt1 = conn.prepareStatement(CREATE_EXCESS_AMOUNT_LINE);
				createOrStoreExcessAmountInfo(stmt1, po, sysUserID, true);
			}
			InvoiceLine il = po;
			// A null or empty special charge list writes no charge rows and prepares no statement.
			if (il.getAllSpecialCharges() != null && il.getAllSpecialCharges().size() != 0) {
				stmt2 = conn.prepareStatement(ADD_SPEC_CHARGE);
				for (Iterator it = il.getAllSpecialCharges().iterator();it.hasNext();)  {
					SpecialCharge sc = (SpecialCharge)it.next();
					// Each charge is linked to the ID just generated for this line.
					stmt2.setLong(1, id);
					stmt2.setString(2, sc.getCode());
					stmt2.setLong(3, sysUserID);
					stmt2.setTimestamp(4, timestamp);
					stmt2.execute();
				}	
			}
		} catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Both statements are closed in finally, whether or not an exception occurred.
			if (stmt1 != null) {
				stmt1.close();
			}
			if (stmt2 != null) {
				stmt2.close();
			}
		}
		
		return id;
	}
}
