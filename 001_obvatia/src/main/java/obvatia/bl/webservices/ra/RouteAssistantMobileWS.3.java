package obvatia.bl.webservices.ra;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{		
	/**
	 * Builds the safety checks that are due for the route's truck and plant. It returns null when
	 * nothing is due or when the lookup fails, never an empty list.
	 */
	private List<SafetyDTO> exportSafetyChecksPerRoute(Transaction trans, RouteControl rc)
	{
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
			try
			{
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
				sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
				ArrayList checks = pdSafetyCheckPerTruck.getCollection(trans, sc);
				if (checks == null)
					return null;

				SafetyCheckPerTruck sct;
				Iterator it = checks.iterator();
				while (it.hasNext())
				{
					sct = (SafetyCheckPerTruck)it.next();
					boolean addCheck = false;
					// A last check date equal to the maximum date marks a check that has never
					// been done, so it is always due.
					if ((ABSUtil.compareSQLDates(sct.getLastCheckDate(), ABSUtil.getABSMaxDate())) == 0)
					{
						addCheck = true;
					}
					else
					{
						Date date = sct.getLastCheckDate();
						// frequency: 0 = daily, 1 = weekly, 2 = monthly
						switch (sct.getSafetyCheck().getFrequency())
						{
						case 0: date = ABSUtil.getDatePlusDays(date, 1); break;
						case 1: date = ABSUtil.getDatePlusDays(date, 7); break;
						case 2: date = ABSUtil.getDatePlusDays(date, 30); break;	// 30 nooit exact
						}
						if ((ABSUtil.compareSQLDates(rc.getDrivingDate(), date)) >= 0)
							addCheck = true;
					}
					if (addCheck)
					{
						safetyDTO = new SafetyDTO(); 
						safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());					
						safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
						safetyDTO.setOk(false);
						safetyDTO.setMaintenance(false);
				
						if (safetyDTOList == null)
							safetyDTOList = new ArrayList<>();
					
						safetyDTOList.add(safetyDTO);
					}
				}
			}
			catch (Exception ex)
			{
				writeError("Error while exporting safetychecks!  " + ex.getMessage(), ex);
			}
		return safetyDTOList;
	}
	
    /**
     * Converts every line of the invoice to a DTO. It returns null when there are no lines or they
     * cannot be loaded. A failure in one line's lookup is logged and the line is still exported
     * with defaults.
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(Transaction trans, InvoiceDTO invoiceDTO, ArrayList invoiceSpecialCharges)
	{
		// Ophalen lijnen
		ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
		InvoiceLineDTO invoiceLineDTO = null;
		SelectionCriteria sc1 = new SelectionCriteria();
		sc1.addCondition("invoiceHeader", 1, invoiceDTO.getOriginal_id(), 9);	
		ArrayList<InvoiceLine> invoiceLines = null;
		try
		{
		writeMessage("Start getCollection invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
		// A failed load is only logged; invoiceLines stays null and the method returns null.
		invoiceLines = pdInvoiceLine.getCollection(trans, sc1, false, false, false, false, false, true);
		writeMessage("End getCollection invoice lines for invoice# " + invoiceDTO.getInvoiceNumber(), 6);
		}
		catch(ServerArchipelException ex){writeError(ex.getMessage(),ex);}
		
		Language plantLanguage = plant.getLanguage();		
		
		InvoiceLine invoiceLine = null;
		InvoiceLineProduct invoiceLineProduct = null;
		InvoiceLineVarious invoiceLineVarious = null;
		if (invoiceLines != null && invoiceLines.size() > 0)
		{
			Iterator<InvoiceLine> it = invoiceLines.iterator();
			while (it.hasNext())
			{
				invoiceLine = (InvoiceLine)it.next();			
				invoiceLineDTO = new InvoiceLineDTO();
				// invoiceLineProduct and invoiceLineVarious stay null unless the line is of that
				// subtype; every later branch uses that null as its type test.
				if (invoiceLine instanceof InvoiceLineProduct)
				{
					invoiceLineProduct = (InvoiceLineProduct)invoiceLine;
				}
				if (invoiceLine instanceof InvoiceLineVarious)
				{
					invoiceLineVarious = (InvoiceLineVarious)invoiceLine;
				}
				ArrayList lineSpecialCharges = null;
				try {
					lineSpecialCharges = pdInvoiceLine.getSpecChargeCodes(trans, invoiceLine.getID());
				} catch (ServerArchipelException ex) {
					writeError(ex.getMessage(),ex);
				}
				invoiceLineDTO.setOriginal_id(invoiceLine.getID());
				invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
				
 				// The description in the plant's language is used when it exists, and the factory
 				// description otherwise.
 				invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) == null ||
					invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() == null?
					invoiceLine.getInvoiceLineType().getFactoryDescription():
					invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription());
					
				invoiceLineDTO.setCode(invoiceLine.getCode());
				invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());
				
				// Product lines of type 1 with subtype 1 or 2 and a known wearer show the product
				// short description followed by the wearer's name. A missing short description
				// yields an empty text.
				if (invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null &&
					invoiceLineProduct.getWearerEmployment() != null &&
					invoiceLineProduct.getWearerEmployment().getWearer() != null && 
					(invoiceLine.getInvoiceLineType().getID() == 1L) &&
					(invoiceLineProduct.getInvoiceLineSubType() == 1L ||
					 invoiceLineProduct.getInvoiceLineSubType() == 2L)
					 )
				{
					String str = null;
					
						str = invoiceLineProduct.getProduct().getShortDescription();

					invoiceLineDTO.setDescription(
						str == null? "" : str + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName()
					);
				}
				else
				{
					invoiceLineDTO.setDescription(invoiceLine.getDescription());
				}
				if (invoiceLineProduct != null)
				{
					  invoiceLineDTO.setSizeCode(invoiceLineProduct.getSizeDefinition()==null?"":
						invoiceLineProduct.getSizeDefinition().getCode());
					
					invoiceLineDTO.setFinMethodCode(invoiceLineProduct.getFinishingMethod()==null?"":
						invoiceLineProduct.getFinishingMethod().getCode());
				
                    if (invoiceLineProduct.getWearerEmployment() != null)
                    {						
						invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());

						invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber();
                      	
						invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
						String bankLocker = "";
						// The locker is shown as "bank-locker", for example "B-12". It is just the
						// bank when the locker number is missing, and empty when there is no bank.
						if (invoiceLineProduct.getWearerEmployment().getLocker() != null)
						{
							bankLocker = invoiceLineProduct.getWearerEmployment().getLocker().getBank();
							bankLocker = (bankLocker == null ? "" : bankLocker);
							if (!"".equals(bankLocker))
							{
								if (invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null)
								{
									bankLocker += "-";
									bankLocker += invoiceLineProduct.getWearerEmployment().getLocker().getLocker();
								}								
							}
						}						
						invoiceLineDTO.setWearerLocker(bankLocker);
                    }
                    else
                    {
                        invoiceLineDTO.setWearerName("");
                        invoiceLineDTO.setWearerLocker("");
                    }
				}
				else
				{
                    invoiceLineDTO.setSizeCode("");
					invoiceLineDTO.setFinMethodCode("");
                    invoiceLineDTO.setWearerName("");
                    invoiceLineDTO.setWearerLocker("");
				}
				invoiceLineDTO.setTaxType(invoiceLine.getTaxType());
				long billingmethod = 0;
				if (invoiceLineProduct != null)
				{
					invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
					billingmethod = invoiceLineProduct.getBillingMethod();
				}
				else
				{
					invoiceLineDTO.setBillingMethod(0);
				}
				if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null)
				{
					invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
				}
				else
				{
					invoiceLineDTO.setFrequencyCode("");
				}
				
				if (invoiceLineProduct != null)
				{
				if(((invoiceLine.getInvoiceLineType().getID() == 4L) ||
					(invoiceLine.getInvoiceLineType().getID() == 3L)))
				{
					invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
					invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
				}
				else
				{
					// -999 is the stored "no quantity" marker and is sent as 0. Line types 3 and 4
					// skip this check and pass the raw value through, -999 included.
					if (invoiceLineProduct.getDeliveredQty() == -999)
					{
						invoiceLineDTO.setDelQty(0);
					}
					else
					{
						// Line types 7 and 8 never report a delivered quantity, even when one is
						// stored.
						if(((invoiceLine.getInvoiceLineType().getID() == 7L) ||
							(invoiceLine.getInvoiceLineType().getID() == 8L))) 
						{
							invoiceLineDTO.setDelQty(0);
						} else
						{
							invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
						}
					}
					if (invoiceLineProduct.getInventoryQty() == -999)
					{
						invoiceLineDTO.setInvQty(0);
					}
					else
					{
						invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
					}
				}
				}
				else
				{
					invoiceLineDTO.setDelQty(0);
					invoiceLineDTO.setInvQty(0);
				}
				if(((invoiceLine.getInvoiceLineType().getID() == 4L) ||
					(invoiceLine.getInvoiceLineType().getID() == 3L)))
				{
					invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
					invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				}
				else
				{
					invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
					invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());
				}
				if (invoiceLineProduct != null)
				{
					invoiceLineDTO.setAdjDelQty((int)invoiceLineProduct.getAdjustmentDeliveredQty());
				}
				else
				{
					invoiceLineDTO.setAdjDelQty(0);
				}
				// Net price is the unit price less the discount percentage, e.g. price 12.50 with
				// 20% discount gives 12.50 * 80 / 100 = 10.00.
				double netPrice = (invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage())) / 100;
				invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
				// With an adjustment reason set, the adjusted amount is sent as a difference from
				// the billed amount, e.g. adjusted 90 on an amount of 100 gives -10. Without a
				// reason the adjustment amount goes out unchanged.
				invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() != null ? invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount() : invoiceLine.getAdjustmentAmount());
				
				invoiceLineDTO.setPrice(netPrice);
				
				if (invoiceLineVarious != null)
				{
					invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
					invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
					invoiceLineDTO.setTransactionDate(ABSUtil.fromDateToLong(invoiceLineVarious.getTransactionDate()));
				}
				else
				{
					invoiceLineDTO.setPercentage(0.0);
					invoiceLineDTO.setOverAmt(0.0);
					invoiceLineDTO.setTransactionDate(0);
				}
				invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());	
				invoiceLineDTO.setExtend(invoiceLine.isExtend());

				invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

				// line type 16: special charge
				if(invoiceLine.getInvoiceLineType().getID()==16L)
				{
					CustomerSpecialCharge csc=null;
					try
					{
						csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(trans, invoiceDTO.getCustomerID(),invoiceLine.getCode());
					}
					catch (Exception ex)
					{
						writeError(ex.getMessage(),ex);
					}

					if (csc != null && csc.isFixedAmount())
					{
						invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
					}

					if (csc !=  null && !csc.isFixedAmount())
					{
					// For a variable special charge, -999 is passed through as "no minimum" or "no
					// maximum" when the customer charge has no limit flag set. A fixed amount
					// charge sends no limits.
					invoiceLineDTO.setMinAmount(csc.isHasMinim() == false && csc.getMinimumAmount() == -999 ? -999 : csc.getMinimumAmount());
					invoiceLineDTO.setMaxAmount(csc.isHasMaxim() == false && csc.getMaximumAmount() == -999 ? -999 : csc.getMaximumAmount());
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
					}
				}
				else
				{
					invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
				}
				
				// Only the first five invoice special charges map to a code slot. Each slot is
				// filled with the code when this line carries it and with an empty string
				// otherwise; any extra charges are ignored.
				int size = invoiceSpecialCharges.size();
				for(int i = 0; i < invoiceSpecialCharges.size(); i++)
				{
					size = invoiceSpecialCharges.size();
					invoiceLineDTO.setSpecialChargeCodes(new String[size]);	
						
					switch(i)
					{
						case 0:
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode1("");
							}
							
							break;
						case 1: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode2("");
							}
							
							break;
						case 2: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode3("");
							}
							
							break;
						case 3: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode4("");
							}
							
							break;
						case 4: 
							if(lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
							{						
								invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
							} 
							else
							{
								invoiceLineDTO.setSpecialChargeCode5("");
							}
							
							break;
					}		
				}
				
				double minQty = 0;
				int minFreq = 0;
				double minPerc = 0;
				// Minimums apply only to type 1 product lines with billing method 2; all other
				// lines send zeros.
				if (invoiceLine.getInvoiceLineType().getID() == 1L &&
					billingmethod == 2L &&
					invoiceLineProduct != null)
						{
					if (invoiceLineProduct.getMinPercentage() == 0)
							minQty = invoiceLineProduct.getMinQuantity();
						else
							minQty = ABSUtil.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty()) / 100, 0);
					minPerc = invoiceLineProduct.getMinPercentage();
					
					try
					{
						if (invoiceLineProduct.getProductListPerCustomer() != null)
						minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
					}
					catch (Exception ex)
					{writeError(ex.getMessage(),ex);}
						}
				invoiceLineDTO.setMinQty(minQty);
				invoiceLineDTO.setMinFreq(minFreq);
				invoiceLineDTO.setMinPerc(minPerc);
				
				int ser=0;
				long qtyToPick = 0;
				if(((invoiceLine.getInvoiceLineType().getID() == 1L) || 
					(invoiceLine.getInvoiceLineType().getID() == 2L)) 
					&&
					invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null &&
					invoiceLineProduct.getSizeDefinition() != null &&
					invoiceLineProduct.getFinishingMethod() != null &&
					invoiceLineProduct.getProductListPerCustomer() != null)
				{					
					// The soil count method is only carried as "ser" for straight even exchange
					// lines whose method is not 3. Otherwise ser stays 0 and no pick quantity is
					// looked up.
					if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3 && 
						invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())
					{
						ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();	
					}
					if (ser != 0)
					{
						try
						{
							writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
							qtyToPick = pdStraightEvenReturn.getQtyToPick(trans, invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(), invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(), ABSUtil.fromLongToDate(invoiceDTO.getInvoiceDate()));
							writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
						}
						catch (Exception ex)
						{writeError(ex.getMessage(),ex);}
					}
				}
				invoiceLineDTO.setSer(ser);
				invoiceLineDTO.setQtyToPick(qtyToPick);
				
				// With ser 0 or 1 the pickup quantity is 0, even though qtyToPick is still sent.
				// Only other methods copy it into the pickup quantity.
				if ((ser == 1 || ser == 0))
				{
					invoiceLineDTO.setPickUpQty(0);
				}
				else
				{
					invoiceLineDTO.setPickUpQty(qtyToPick);
				}
				
				if (invoiceLineProduct != null &&
					invoiceLineProduct.getProduct() != null)
				{
					// A product line without a product list entry gets one looked up for its
					// invoice date, customer, product, size and finishing method, with -1 when
					// size or finishing method is absent. Both setters are filled so the line
					// keeps the same entry under either property.
					if (invoiceLineProduct.getProductListPerCustomer() == null)
					{
						try
					{
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
								invoiceLineProduct.getInvoiceHeader().getInvoiceDate(),
								invoiceLineProduct.getInvoiceHeader().getCustomer().getID(),
								invoiceLineProduct.getProduct().getID(),
								invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1, 
								invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
						// huidige vervangen door deze
						invoiceLineProduct.setProductListPerCustomer(plpc);

						// stoken ook in hulpperty!!
						invoiceLineProduct.setPLPC(plpc);
					}
					catch (Exception ex)
					{writeError(ex.getMessage(),ex);}
				}
				if (invoiceLineProduct.getProductListPerCustomer() != null)
				{
						invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
						// The SRC percentage is taken from the field that matches the method: 1
						// soil count, 2 inventory, 4 billed quantity. Any other method sends 0.
						switch(invoiceLineProduct.getProductListPerCustomer().getSrcMethod())
						{
							case 2:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());						
							break;
							case 1:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());
							break;
							case 4:
							invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());
							break;
							default:
							invoiceLineDTO.setSrcPercentage(0.0);
							break;
						}
				}
				else
				{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				}
				else
				{
					invoiceLineDTO.setSrcMethod(0);
					invoiceLineDTO.setSrcPercentage(0.0);
				}
				
				fillInvoiceLineDTOLossInfo(trans, invoiceLineDTO, invoiceLine);
				
				if (invoiceLineDTOList == null)
					invoiceLineDTOList = new ArrayList<InvoiceLineDTO>();
				
					invoiceLineDTOList.add(invoiceLineDTO);
				
				// Both casts are kept across iterations, so they must be cleared here; otherwise a
				// later plain line would be treated as the previous product or various line.
				invoiceLineProduct = null;
				invoiceLineVarious = null;
			}
		}			
		return invoiceLineDTOList;		
	}
}
