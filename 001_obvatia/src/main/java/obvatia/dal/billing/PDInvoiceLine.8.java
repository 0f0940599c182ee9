package obvatia.dal.billing;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.States;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine {
    private IPDWeighingCategory pdWeighingCategory;
    private IPDProduct pdProduct;
    private IPDTaxGroup pdTaxGroup;
    private IPDTurnoverGroup pdTurnoverGroup;

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
            Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair) throws ServerArchipelException {
        // Overloads supply null for each optional per-subtype table in turn; a null table makes
        // that line type use its entry in turnoverGroups.
        updateTurnoverGroupForInvoiceLine(trans,invoiceline,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, null);
    }
    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair
                                                , TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(trans,invoiceline ,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesServiceCosts, null);
    }
    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair
            , TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts,HashMap turnoverGroupsPerSubtypesLoss) throws ServerArchipelException {
        updateTurnoverGroupForInvoiceLine(trans,invoiceline ,taxes,isTaxDefinitionUS,turnoverGroups,customer,currency,turnoverGroupObligated,getTurnoverGroupOnCustomerLevel
                ,updateInvoiceLine, taxAuthoritiesUS, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesServiceCosts,turnoverGroupsPerSubtypesLoss, null);
    }

    @Override
    public void updateTurnoverGroupForInvoiceLine(Transaction trans, InvoiceLine invoiceline,ArrayList taxes, boolean isTaxDefinitionUS, TurnoverGroup[] turnoverGroups,
                                                  Customer customer,Currency currency,boolean turnoverGroupObligated,boolean getTurnoverGroupOnCustomerLevel,boolean updateInvoiceLine,
                                                  ArrayList taxAuthoritiesUS,TurnoverGroup[] turnoverGroupsPerSubtypesRepair,TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts, 
                                                  HashMap turnoverGroupsPerSubtypesLoss,TurnoverGroup[] turnoverGroupsPerSubtypesBudget) throws ServerArchipelException {

        boolean skip = false;
        Product product = null;
        WeighingCategory weighingCategory = null;
        TurnoverGroup tgSC = null;
        
        boolean hasEasyCare = false;
        try {
            // A failing module lookup is treated as "no EASYCARE", which only changes the overuse
            // label for type 11.
            hasEasyCare = AppServer.getInstance().hasModule("EASYCARE");
        }
        catch (Exception e) {
        	// module check failed: treat as not available
        }
        
        
        try {
	        // The first pass only loads what the second switch reads: the product (with its info
	        // loaded) for product-based types, the weighing category for types 3 and 4, and the
	        // special-charge turnover group for type 16. A line type whose object is not an
	        // InvoiceLineProduct surfaces here as a ClassCastException.
	        switch ((int)invoiceline.getInvoiceLineType().getID()) {
	        case 1 :
	            case 2 :
	            case 5 :
	            case 7 :
	            case 8 :
	            case 9 :
	            case 26 :
	            case 30 :
	            	// With trade enabled, a sale line (type 5) of subtype 5 takes its turnover
	            	// group from the subtype table in the second switch, so no product is loaded.
	            	// For those lines the product stays null, and the product code is then never
	            	// read.
	            	if(hasTrade() && invoiceline.getInvoiceLineType().getID() == 5L 
	            			&& invoiceline.getInvoiceLineSubType() == 5L) {
	            		break;
	            	}
	                product = ((InvoiceLineProduct)invoiceline).getProduct();
	                if (product != null) {
	                    pdProduct.loadInfo(trans, product);
	                    // A model product is replaced by its parent, so all turnover groups below
	                    // come from the parent product rather than the model.
	                    if (product.isModel()) {
	                        product = product.getParentProduct();
	                        pdProduct.loadInfo(trans, product);
	                    }
	                }
	                break;
	            case 3 :
	            case 4 :
	                weighingCategory = ((InvoiceLineProduct)invoiceline).getWeighingCategory();
	                pdWeighingCategory.loadInfo(trans, weighingCategory);
	                break;
	            case 16 :
	            	// With trade enabled, special charges of subtype 2 use the subtype-specific
	            	// turnover group, or the type-16 default when none is defined. The line is set
	            	// here already, and tgSC then carries the same value into case 16 of the
	            	// second switch.
	            	if(hasTrade() && invoiceline.getInvoiceLineSubType() == 2) {
	            		tgSC = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 16L, 2);
	            		if (tgSC != null) {
	                        invoiceline.setTurnoverGroup(tgSC);
	                    } else {
	                        // turnoverGroups is indexed by line-type ID, so it must be long enough
	                        // for every type ID used.
	                        invoiceline.setTurnoverGroup(turnoverGroups[16]);
	                    }
	            		break;
	            	}
	                // For all other special charges the turnover group is looked up by the line's
	                // code; the second switch assigns it to the line.
	                tgSC = getTGOfSpecialCharge(trans, invoiceline.getCode());
	                break;
	            default:
	                break;
	        }
        }
        catch (ClassCastException cce) {
            // Raised when a product or weighing-category line type is paired with an invoice line
            // that is not an InvoiceLineProduct.
            throw new ServerArchipelException(getSettlementResourceBundle().getString("msgCompleteSettlement_20"),
                "");

        }

        // lineType and message only build the error text thrown below when a turnover group is
        // obligatory but none was found.
        String lineType = "";
        String message = "";
        switch ((int)invoiceline.getInvoiceLineType().getID()) {
        case 1 :
            if (product != null) {
                lineType = product.getCode();
                message = getServerResourceBundle().getString("msqTg_notdef_for_product");
                // Subtype 7 is an advance invoice (see the inline note). Subtype 8, or subtype 4
                // or 0 on a header with a next-period start date, uses the corrections turnover
                // group. Subtypes 41 and 42 use the loan group, and subtype 44 the
                // rent-not-returned group. Everything else uses the plain rent group.
                if (invoiceline.getInvoiceLineSubType() == 7) { //advance invoice
                    invoiceline.setTurnoverGroup(product.getAdvanceTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 8 || ((invoiceline.getInvoiceLineSubType() == 4 || invoiceline.getInvoiceLineSubType() == 0) && invoiceline.getInvoiceHeader() != null && invoiceline.getInvoiceHeader().getNextPeriodStartDate() != null) ) {
                    invoiceline.setTurnoverGroup(product.getCorrectionsTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 41 || invoiceline.getInvoiceLineSubType() == 42) {
                	invoiceline.setTurnoverGroup(product.getLoanTurnoverGroup());
                } else if (invoiceline.getInvoiceLineSubType() == 44) {
                	invoiceline.setTurnoverGroup(product.getRentNotRetTurnoverGroup());
                } else {
                    invoiceline.setTurnoverGroup(product.getRentTurnoverGroup());
                }
            }
            else {
                lineType = getServerResourceBundle().getString("msgRENT");
                message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
                invoiceline.setTurnoverGroup(turnoverGroups[1]);
            }
            break;
        case 2 :
        	if(invoiceline.getInvoiceLineSubType() == 15) {
	        	lineType = product.getCode();
	            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
	            invoiceline.setTurnoverGroup(product.getWashCOGTurnoverGroup());
	        	break;
        	}
        // Type 2 lines whose subtype is not 15 fall through from case 2 and get the wash turnover
        // group here, just like type 26 lines.
        case 26 :
            lineType = product.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
            invoiceline.setTurnoverGroup(product.getWashTurnoverGroup());
            break;
        case 3 :
            lineType = weighingCategory.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_weighing_category");
            invoiceline.setTurnoverGroup(weighingCategory.getTurnoverGroup());
            break;
        case 4 :
            lineType = weighingCategory.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_weighing_category");
            invoiceline.setTurnoverGroup(weighingCategory.getTurnoverGroup());
            break;
        case 5 :
        	
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
        	if(hasTrade() && invoiceline.getInvoiceLineSubType() == 5L) {
        		TurnoverGroup tg = pdTurnoverGroup.getTurnoverGroupForInvoiceLineSubType(trans, 5L, 5);
        		if (tg != null) {
        			invoiceline.setTurnoverGroup(tg);
        		}
        		else {
        			if (product != null) {
                        lineType = product.getCode();
                    }
                    invoiceline.setTurnoverGroup(turnoverGroups[5]);
        		}
        	}
        	else {
	            lineType = product.getCode();
	            invoiceline.setTurnoverGroup(product.getSalesTurnoverGroup());
        	}
            break;
        case 6 :
            lineType = getServerResourceBundle().getString("msgREPAIR");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // The repair subtype is used directly as an array index, so the subtype must lie
            // within the array bounds whenever the array is passed. A null entry falls back to the
            // type-6 default.
            if (turnoverGroupsPerSubtypesRepair != null && turnoverGroupsPerSubtypesRepair[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesRepair[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[6]);
            }
            break;
        case 7 :
            lineType = product.getCode();
            message = getServerResourceBundle().getString("msqTg_notdef_for_product");
            invoiceline.setTurnoverGroup(product.getReplacementTurnoverGroup());
            // A replacement line with subtype 1 does not stop here: it falls through into case 9,
            // so the loss turnover group of the product overwrites the replacement turnover group
            // set just above.
            if (invoiceline.getInvoiceLineSubType() != 1L) {
                break;
            }
        case 9:
        	if(product!=null){
        		lineType = product.getCode();
        		invoiceline.setTurnoverGroup(product.getLossTurnoverGroup());
        		message = getServerResourceBundle().getString("msqTg_notdef_for_product");
        	}
        	else{
	            lineType = getServerResourceBundle().getString("msgLOSS");
	            // Loss lines without a product are looked up by subtype in the map, with the
	            // subtype boxed as a Long key. A missing entry falls back to the type-9 default.
	            if (turnoverGroupsPerSubtypesLoss != null && turnoverGroupsPerSubtypesLoss.get(((Long)invoiceline.getInvoiceLineSubType())) != null) {
	            	invoiceline.setTurnoverGroup((TurnoverGroup)turnoverGroupsPerSubtypesLoss.get(((Long)invoiceline.getInvoiceLineSubType())));
	            }
	            else {
	            	invoiceline.setTurnoverGroup(turnoverGroups[9]);
	            }
        	}
            
            break;
        case 8 :
            if (product != null) {
                lineType = product.getCode();
                message = getServerResourceBundle().getString("msqTg_notdef_for_product");
                invoiceline.setTurnoverGroup(product.getReplacementTurnoverGroup());
            }
            else {
                lineType = getServerResourceBundle().getString("msgAUTOREPLACEMENT");
                message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
                invoiceline.setTurnoverGroup(turnoverGroups[8]);
            }
            break;
        case 10 :
            lineType = getServerResourceBundle().getString("msgRESIDUALVALUE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[10]);
            break;
        case 11 :
            lineType = hasEasyCare ? getServerResourceBundle().getString("msgOVERUSEEasyCare") : getServerResourceBundle().getString("msgOVERUSE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[11]);
            break;
        case 12 :
            lineType = getServerResourceBundle().getString("msgPREPEMBLEM");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[12]);
            break;
        case 13 :
            lineType = getServerResourceBundle().getString("msgFINANCE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[13]);
            break;
        case 14 : // no turnover group needed
            skip = true;
            break;
        case 15 :
            lineType = getServerResourceBundle().getString("msgMISCELLANEOUS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // A miscellaneous line keeps a turnover group it already has. Without one, it gets the
            // default only when its amount is non-zero; a zero-amount line without one is skipped,
            // so it is neither checked nor written.
            if (invoiceline.getTurnoverGroup() == null &&
                invoiceline.getAmount() != 0) {
                invoiceline.setTurnoverGroup(turnoverGroups[15]);
            }
            if (invoiceline.getTurnoverGroup() == null &&
                invoiceline.getAmount() == 0) {
                skip = true;
            }
            break;
        case 16 :
            lineType = getServerResourceBundle().getString("msgSPECIALCHARGE") + " " +
                invoiceline.getCode();
            if(invoiceline.getInvoiceLineSubType() == 2){
            	lineType = getServerResourceBundle().getString("msgSPECIALCHARGE") + " " +
            			"SUBTYPE POSTAGE TRANSPORT COSTS";
            }
            message = getServerResourceBundle().getString("msqTg_notdef_for");
            invoiceline.setTurnoverGroup(tgSC);
            break;
        case 17 :
            lineType = getServerResourceBundle().getString("msgMINIMUMINVOICEAMOUNT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[17]);
            break;
        case 18 :
            message = getServerResourceBundle().getString("msqTg_notdef_for");
            // Outside the US tax definition, the tax code is first resolved with the flag false
            // and, if that yields nothing, again with the flag true.
            if (! isTaxDefinitionUS) {
                lineType = getServerResourceBundle().getString("msgTAX") + " " +
                    invoiceline.getCode();
                invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getCode(),
                     false));

                if (invoiceline.getTurnoverGroup() == null) {
                    invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getCode(), true));
                }
            }
            else {
                lineType = getServerResourceBundle().getString("msgSTATE") + "/" +
                    getServerResourceBundle().getString("msgCITY") + "/" +
                    getServerResourceBundle().getString("msgCOUNTY");
                // Under the US tax definition the group is cleared first, so a code that matches
                // none of state, city or county leaves the line without a group. taxAuthoritiesUS
                // is read by position: index 0 is the state, 1 the city and 2 the county, and they
                // are tested in that order.
                invoiceline.setTurnoverGroup(null);
                if (taxAuthoritiesUS != null) {
                    States state = (States)taxAuthoritiesUS.get(0);
                    CityCounty city = (CityCounty)taxAuthoritiesUS.get(1);
                    CityCounty county = (CityCounty)taxAuthoritiesUS.get(2);

                    if (state != null &&
                        state.getCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgSTATE") + " " +
                            state.getCode();
                        invoiceline.setTurnoverGroup(state.getTurnoverGroup());
                    }
                    else if (city != null &&
                             city.getTaxAuthorityCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgCITY") + " " +
                            city.getName();
                        invoiceline.setTurnoverGroup(city.getTurnoverGroup());
                    }
                    else if (county != null &&
                             county.getTaxAuthorityCode().equals(invoiceline.getCode())) {
                        lineType = getServerResourceBundle().getString("msgCOUNTY") + " " +
                            county.getName();
                        invoiceline.setTurnoverGroup(county.getTurnoverGroup());
                    }
                }
            }
            break;
        case 19 :
            lineType = getServerResourceBundle().getString("msgEMBLEMRENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[19]);
            break;
        case 20 :
            lineType = getServerResourceBundle().getString("msgLOCKERRENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[20]);
            break;
        case 21 :
            lineType = getServerResourceBundle().getString("msgLOCKERSERVICE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[21]);
            break;
        case 22 :
            lineType = getServerResourceBundle().getString("msgLEASE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[22]);
            break;
        case 23 :
            lineType = getServerResourceBundle().getString("msgSTOCKCHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[23]);
            break;
        case 24 :
            lineType = getServerResourceBundle().getString("msgLOST_CUST_RESVAL_CHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[24]);
            break;
        case 25 :
            lineType = getServerResourceBundle().getString("msgLOST_REVENUE_CHARGE");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[25]);
            break;

        case 27 :
            lineType = getServerResourceBundle().getString("msgRESIDENTIAL_LABELS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[27]);
            break;
        case 28 :
            lineType = getServerResourceBundle().getString("msgSERVICECOSTS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // Same subtype-indexed lookup as for repair: the subtype must be a valid index, and a
            // null entry falls back to the type-28 default.
            if (turnoverGroupsPerSubtypesServiceCosts != null && turnoverGroupsPerSubtypesServiceCosts[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesServiceCosts[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[28]);
            }
            break;
        case 29 :
            lineType = getServerResourceBundle().getString("msgCAPPED_EXCESS_AMOUNTS");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[29]);
            break;
        case 30 :
            lineType = getServerResourceBundle().getString("msgCLIENT_RENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(product.getRentTurnoverGroup());
            break;
        case 31:
            lineType = getServerResourceBundle().getString("msgBUDGET");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            // Same subtype-indexed lookup as for repair: the subtype must be a valid index, and a
            // null entry falls back to the type-31 default.
            if (turnoverGroupsPerSubtypesBudget != null && turnoverGroupsPerSubtypesBudget[(int)invoiceline.getInvoiceLineSubType()] != null) {
            	invoiceline.setTurnoverGroup(turnoverGroupsPerSubtypesBudget[(int)invoiceline.getInvoiceLineSubType()]);
            }
            else {
            	invoiceline.setTurnoverGroup(turnoverGroups[31]);
            }
            break;
        case 32:
            lineType = getServerResourceBundle().getString("msgDOWN_PAYMENT");
            message = getServerResourceBundle().getString("msqTg_notdef_for_invlinetype");
            invoiceline.setTurnoverGroup(turnoverGroups[32]);
            break;
            
        // Unhandled line types end up without a turnover group. The message then reports that
        // finalization is not implemented if a group is obligatory.
        default :
            message = getServerResourceBundle().getString("msgInvoice_not_finalized_not_implemented");
            invoiceline.setTurnoverGroup(null);
        }

        // As a last resort, lines other than special charges and taxes take the turnover group of
        // their tax group. Types 16 and 18 are excluded because their group comes from the code
        // lookup only.
        if (invoiceline.getInvoiceLineType().getID() != 16L && invoiceline.getInvoiceLineType().getID() != 18L &&
            skip == false &&
            invoiceline.getTurnoverGroup() == null && invoiceline.getTaxGroup() != null) {
            invoiceline.setTurnoverGroup(pdTaxGroup.getTurnoverForTax(taxes, invoiceline.getTaxGroup().getCode(), true));
        }

        // Skipped lines (type 14, and zero-amount miscellaneous lines without a group) are neither
        // validated, adjusted to the customer, nor written to the database.
        if (skip == false) {
            if (turnoverGroupObligated == true && invoiceline.getTurnoverGroup() == null) {
                throw new ServerArchipelException(message + " " + lineType + ".",
                                                  message + " " + lineType +
                                                  ".");
            } else {
            	// Traded sale lines keep the subtype group chosen above instead of taking the
            	// customer-level turnover group.
            	if(hasTrade() && invoiceline.getInvoiceLineType().getID() == 5L 
            			&& invoiceline.getInvoiceLineSubType() == 5L ) {
            		//do not overwrite traded turnovergroups
            	}
            	else {
            		fillCustomerTurnoverGroupForInvoiceLine(trans, invoiceline, customer, currency,isTaxDefinitionUS, getTurnoverGroupOnCustomerLevel);
        		}
            }

            // Only the turnover group is persisted, stamped with the transaction's system user and
            // the current time. A failure goes to the exception handler instead of being thrown to
            // the caller.
            if (updateInvoiceLine) {
                Connection conn = trans.getConnection();
                PreparedStatement stmt = null;
                try {
                    stmt =
                            conn.prepareStatement("update invoiceline " +
                                                  " set turnovergroup_id = ?, systemuser_id = ?, " +
                                                  "timestamp = ? " +
                                                  " where invoiceline_id = ?");
                    // This dereference needs a turnover group on the line. When
                    // turnoverGroupObligated is false, a line may reach this point with none.
                    stmt.setLong(1, invoiceline.getTurnoverGroup().getID());
                    stmt.setLong(2, trans.getSysUserID());
                    stmt.setTimestamp(3,
                                      new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, invoiceline.getID());
                    stmt.executeUpdate();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                } finally {
                    DbUtils.close(stmt);
                }
            }
		}

    }

}
