package obvatia.bl.billing;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorBasic extends AbstractInvoiceGenerator {


	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, int year, int week, int percentageAfterDepreciation) {
		// Deposit stock is passed as 0 with null tables, so this overload never writes deposit
		// lines.
		createCCLinesFromSQItemInCirculation(qtyRentedPerPiece, qtyBeyondLifeTimeCirc, 0, costCenter, costCenterReportLines, costCenterInvoiceLines, costCenterReportBeyondLines, costCenterInvoiceBeyondLines, null, null, year, week, percentageAfterDepreciation);
	}

	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, 
													 long qtyDepositStock, long qtyRentedPerPiecePool, long qtyFreeOfCharge, 
													 CostCenter costCenter, 
													 Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, 
													 Hashtable costCenterReportBeyondLinesPerPrice, Hashtable costCenterInvoiceBeyondLinesPerPrice, 
													 Hashtable costCenterReportDepositStockLinesPerPrice, Hashtable costCenterInvoiceDepositStockLinesPerPrice, 
													 Hashtable costCenterReportLinesPerPricePool, Hashtable costCenterInvoiceLinesPerPricePool, 
													 ArrayList costCenterReportLinesFreeOfCharge, ArrayList costCenterInvoiceLinesFreeOfCharge, 
													 int year, int week, int percentageAfterDepreciation, 
													 double price, double deliveredQty, boolean updateDelQty, 
													 boolean rentReturnPoolItems, String budgetCode, 
													 BusinessUnit processBU, 
													 Hashtable invoicelineActivitiesPerProcBU_PerPrice, Hashtable invoicelineActivitiesBeyondPerProcBU_PerPrice
													 , Hashtable invoicelineActivitiesDepositStockPerProcBU_PerPrice
													 , Hashtable invoicelineActivitiesFreeOfChargePerProcBU) {
		// Pool rent-return items are billed only through the pool tables, and everything else
		// (circulation, deposit stock, free of charge) is skipped for them.
		if (!rentReturnPoolItems) {
			if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
				// At 100 percent after depreciation, items beyond lifetime are billed at full
				// rate, so both quantities go on one normal line; at 0 percent the beyond quantity
				// is not billed at all; in between it gets its own beyond line.
				if (percentageAfterDepreciation == 100) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, budgetCode);
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, price, deliveredQty, updateDelQty, false, 0, budgetCode);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
				}
				else if (percentageAfterDepreciation == 0) {
					if (qtyRentedPerPiece != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
					}
				} else {
					if (qtyRentedPerPiece != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, qtyRentedPerPiece, price, budgetCode);
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, qtyRentedPerPiece, price, deliveredQty, updateDelQty, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesPerProcBU_PerPrice, processBU, year, week, qtyRentedPerPiece, 0, price, budgetCode, costCenter);
					}
					if (qtyBeyondLifeTimeCirc != 0) {
						insertOrUpdateCostCenterReportHTBudget(costCenterReportBeyondLinesPerPrice, costCenter, year, week, qtyBeyondLifeTimeCirc, price,  budgetCode);
						// Beyond, deposit stock and pool lines never update the delivered
						// quantity; only the regular rented line passes deliveredQty and
						// updateDelQty through.
						insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceBeyondLinesPerPrice, costCenter, qtyBeyondLifeTimeCirc, price, 0, false, false, 0, budgetCode);
						if (processBU!=null)
							insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesBeyondPerProcBU_PerPrice, processBU, year, week, qtyBeyondLifeTimeCirc, 0, price, budgetCode, costCenter);
					}
				}
			}
			
	
			if (qtyDepositStock != 0) {
				// Deposit stock is recorded only when the report table is given; the invoice table
				// is then used without a check and must be non-null too.
				if (costCenterReportDepositStockLinesPerPrice != null) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportDepositStockLinesPerPrice, costCenter, year, week, qtyDepositStock, price,  budgetCode);
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceDepositStockLinesPerPrice, costCenter, qtyDepositStock, price, 0, false, false, 0, budgetCode);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(invoicelineActivitiesDepositStockPerProcBU_PerPrice, processBU, year, week, qtyDepositStock, 0, price, budgetCode, costCenter);
				}
			}
			
			// Free of charge uses a strict positive test, unlike the other quantities, so a
			// negative correction here is dropped.
			if (qtyFreeOfCharge>0) {
				
				if (costCenterReportLinesFreeOfCharge != null) {
					insertOrUpdateCostCenterReport(costCenterReportLinesFreeOfCharge, costCenter, year, week, qtyFreeOfCharge);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesFreeOfCharge, costCenter, qtyFreeOfCharge);
					if (processBU!=null)
						insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoicelineActivitiesFreeOfChargePerProcBU, processBU, year, week, qtyFreeOfCharge, 0, 0, costCenter);
				}
			}		

		} else {
			if (qtyRentedPerPiecePool != 0) {
				// Pool lines need both tables; if either is null the pool quantity is silently
				// skipped, and no processing-unit activity is written for pool items.
				if (costCenterReportLinesPerPricePool != null && costCenterInvoiceLinesPerPricePool != null) {
					insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPricePool, costCenter, year, week, qtyRentedPerPiecePool, price,  budgetCode);
					insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPricePool, costCenter, qtyRentedPerPiecePool, price, 0, false, false, 0, budgetCode);
				}
			}			
		}
	}

	
	/**
	 * Same split as the hashtable version, but lines are not separated by price or budget code.
	 */
	public void createCCLinesFromSQItemInCirculation(long qtyRentedPerPiece, long qtyBeyondLifeTimeCirc, long qtyDepositStock, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList costCenterReportBeyondLines, ArrayList costCenterInvoiceBeyondLines, ArrayList costCenterReportDepositStockLines, ArrayList costCenterInvoiceDepositStockLines, int year, int week, int percentageAfterDepreciation) {
		if (qtyRentedPerPiece != 0 || qtyBeyondLifeTimeCirc != 0) {
			if (percentageAfterDepreciation == 100) {
				insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece + qtyBeyondLifeTimeCirc);
			}
			else if (percentageAfterDepreciation == 0) {
				if (qtyRentedPerPiece != 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
				}
			} else {
				if (qtyRentedPerPiece != 0) {
					insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, qtyRentedPerPiece);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qtyRentedPerPiece);
				}
				if (qtyBeyondLifeTimeCirc != 0) {
					insertOrUpdateCostCenterReport(costCenterReportBeyondLines, costCenter, year, week, qtyBeyondLifeTimeCirc);
					insertOrUpdateCostCenterInvoice(costCenterInvoiceBeyondLines, costCenter, qtyBeyondLifeTimeCirc);
				}
			}
		}

		if (qtyDepositStock != 0) {
			if (costCenterReportDepositStockLines != null && costCenterInvoiceDepositStockLines != null) {
				insertOrUpdateCostCenterReport(costCenterReportDepositStockLines, costCenter, year, week, qtyDepositStock);
				insertOrUpdateCostCenterInvoice(costCenterInvoiceDepositStockLines, costCenter, qtyDepositStock);
			}
		}

	}

	
	protected void createCCLinesHT(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price) {
		// A zero billed quantity creates no line at all; negative quantities still go through as
		// corrections.
		if(billedQty!=0) {
			insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price);
			insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price);
		}
	}
	
	
	protected void createCCLinesHTBudget(CostCenter costCenter, Hashtable costCenterReportLinesPerPrice, Hashtable costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {
		if(billedQty!=0) {
			insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty, price, budget);
			insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price, 0, false, false, 0, budget);
		}
	}

	
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty) {
		// Delivered quantity is set equal to billed but updateDelQty is false, so delivered counts
		// are left unchanged.
		createCCLines(costCenter, costCenterReportLines, costCenterInvoiceLines, year, week, billedQty, billedQty, false);
	}

	
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week, double billedQty, double deliveredQty, boolean updateDelQty) {
		if(billedQty!=0) {
			insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
		}
	}

	/**
	 * Each source line is re-inserted so lines for the same cost center and week are combined with
	 * existing target lines rather than appended; the source list is not changed.
	 */
	protected void mergeCostCenterReportLines(ArrayList costCenterReportLines_To, ArrayList costCenterReportLines_From) {
		Iterator it = costCenterReportLines_From.iterator();
		while(it.hasNext()) {
			CostCenterReport ccr=(CostCenterReport)it.next();
			insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
		}
	}
	
	protected void mergeCostCenterInvoiceLines(ArrayList costCenterInvoiceLines_To, ArrayList costCenterInvoiceLines_From) {
		Iterator it = costCenterInvoiceLines_From.iterator();
		while(it.hasNext()) {
			CostCenterInvoiceLine ccil=(CostCenterInvoiceLine)it.next();
			// Merging never touches delivered quantities in the target.
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, ccil.getCostCenter(), ccil.getQuantity(), ccil.getAmount(), 0, false);
		}
	}
	
	protected void mergeInvoiceLineAdditions(ArrayList invoiceLineAdditions_To, ArrayList invoiceLineAdditions_From) {
		Iterator it = invoiceLineAdditions_From.iterator();
		while(it.hasNext()) {
			InvoiceLineAddition ila=(InvoiceLineAddition)it.next();
			insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(), ila.getYear(), ila.getWeek(), ila.getQuantity(),ila.getSequenceNumber());
		}
	}

	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoicelineActivitiesPerProcBU_PerPrice, 
																	BusinessUnit procBU, 
																	int year, 
																	int week, 
																	double quantity, 
																	double amount, 
																	double price, 
																	CostCenter cc
																	) {
		// Keys are the autoboxed double price, so prices must be exactly equal to share a list;
		// 0.1+0.2 and 0.3 give two groups.
		ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(price);
		if (invoicelineActivitiesPerProcBU==null) {
			invoicelineActivitiesPerProcBU = new ArrayList();
		}
		// When costCenter is given and no line matches it, a new line is added even if a line for
		// the same unit and week exists with another or null cost center; a null costCenter adds
		// to the first line matching unit, year and week.
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		// The list is put back after the update so a newly created list is registered under its
		// price; for an existing list the put just replaces it with itself.
		invoicelineActivitiesPerProcBU_PerPrice.put(price,invoicelineActivitiesPerProcBU);
	}

	// Lines are grouped per combination of budget code and price
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoicelineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, 
																 int year, int week, double quantity, double amount, double price, String budgetCode, CostCenter cc) {
		// Lines with equal price but different budget codes go to separate lists, so the map keys
		// depend on KeyStructure's equality on both fields.
		KeyStructure key = new KeyStructure(budgetCode, price);
		ArrayList invoicelineActivitiesPerProcBU = (ArrayList)invoicelineActivitiesPerProcBU_PerPrice.get(key);
		if (invoicelineActivitiesPerProcBU==null)
			invoicelineActivitiesPerProcBU = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, procBU, cc, year, week, quantity, amount);
		invoicelineActivitiesPerProcBU_PerPrice.put(key,invoicelineActivitiesPerProcBU);
	}

	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, Date date, double quantity, double price) {
		// No cost center is given, so the quantity is added to any existing line of the same unit
		// and week.
		insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerProcBU_PerPrice, procBU, null, date, quantity, price);
	}
	
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity, double price) {

		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(price);
		if (invoiceLineActivitiesPerProcBU==null) {
			invoiceLineActivitiesPerProcBU = new ArrayList();
		}
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		
		invoiceLineActivitiesPerProcBU_PerPrice.put(price,invoiceLineActivitiesPerProcBU);
		
	}

	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_HTBudget(Hashtable invoiceLineActivitiesPerProcBU_PerPrice, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity, double price, String budget) {
		
		
		KeyStructure key = new KeyStructure(budget, price);
		ArrayList invoiceLineActivitiesPerProcBU = (ArrayList)invoiceLineActivitiesPerProcBU_PerPrice.get(key);
		if (invoiceLineActivitiesPerProcBU==null)
			invoiceLineActivitiesPerProcBU = new ArrayList();
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, procBU, costCenter, date, quantity);
		invoiceLineActivitiesPerProcBU_PerPrice.put(key,invoiceLineActivitiesPerProcBU);
	}
	
	
	// The billed quantity of a line is capped at minimumQty
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU_Excess(ArrayList invoiceLineActivitiesPerProcBU,BusinessUnit procBU, Date date, double quantity, double minimumQty) {
		// Year comes from the week-numbering year, so a date early in January can fall in week 52
		// or 53 of the previous year; both values must come from the same date.
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);
		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while(it.hasNext()) {
			InvoiceLineActivity ilA=(InvoiceLineActivity)it.next();
			if(ilA.getProcessingBusinessUnit()!=null && procBU!=null && ilA.getProcessingBusinessUnit().getID()== procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
				// The cap applies to the sum: with 3 billed, 4 added and minimumQty 5, the line
				// becomes 5, not 7; a negative quantity can still bring it below the cap.
				ilA.setBilledQty(ilA.getBilledQty()+quantity>minimumQty?minimumQty:ilA.getBilledQty()+quantity);
				return;
			}
		}
		
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setYear(year); ilA.setWeek(week);
		// A new line takes at most minimumQty, for example 8 with a cap of 5 stores 5; no cost
		// center is set on lines made here.
		ilA.setBilledQty(quantity>minimumQty?minimumQty:quantity);
		
		invoiceLineActivitiesPerProcBU.add(ilA);
		
	}
	
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, Date date, double quantity) {
		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,null,date,quantity);
	}
	
	
	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, Date date, double quantity) {
		int year = ABSUtil.getYearNumberOfWeek(date);
		int week = ABSUtil.getWeekNumber(date);

		insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,procBU,costCenter,year,week,quantity,false);
		
	}


	protected void insertOrUpdateInvoiceLineActivitiesPerProcBU(ArrayList invoiceLineActivitiesPerProcBU, BusinessUnit procBU, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
		Iterator it = invoiceLineActivitiesPerProcBU.iterator();
		while(it.hasNext()) {
			InvoiceLineActivity ilA=(InvoiceLineActivity)it.next();
			// Processing units are compared by ID, not by reference, and a null unit on either
			// side never matches, so each call with a null procBU appends a fresh line.
			if(ilA.getProcessingBusinessUnit()!=null && procBU!=null && ilA.getProcessingBusinessUnit().getID() == procBU.getID() && ilA.getYear() == year && ilA.getWeek() == week) {
				// A null costCenter matches any line of the unit and week, so the quantity lands
				// on the first such line found, whatever its cost center.
				if (costCenter==null || ilA.getCostCenter()!=null && ilA.getCostCenter().getID()==costCenter.getID()) {
					ilA.setBilledQty(ilA.getBilledQty()+quantity);
					// Removal is only possible on an existing line; a new line is added even with
					// zero quantity, and this overload with removeZeroQtyLine false never removes.
					if (removeZeroQtyLine && ilA.getBilledQty()==0)
						it.remove();
					return;
				}
			}
		}
		
		InvoiceLineActivity ilA = new InvoiceLineActivity();
		ilA.setProcessingBusinessUnit(procBU);
		ilA.setCostCenter(costCenter);
		ilA.setYear(year); ilA.setWeek(week);
	    ilA.setBilledQty(quantity);
		
		invoiceLineActivitiesPerProcBU.add(ilA);
		
	}
	
	
		
}
