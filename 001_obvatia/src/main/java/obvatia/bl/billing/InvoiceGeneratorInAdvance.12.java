package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic
{

	private ArrayList createInvoiceLineDetail(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, DistributionPoint distributionPoint, int noOfDaysInBetween, ArrayList actualPrice, ArrayList actualDiscount, ArrayList actualQuantity, ArrayList calcPrice,
			ArrayList rentStops, int lineType, Date startDate, Date endDate, int correctionType, Hashtable allInvoiceCorrectionTypesCodePerID, ArrayList oldPrice, ArrayList oldDiscount, ArrayList oldCalcPrice, ArrayList oldRentStop, ArrayList oldQuantity, Date standardStartDate) throws ServerArchipelException
	{
		// -999 marks "no previous line yet"; amounts are computed only once a real price has been
		// seen, and the first day always differs so the first non-stop day opens a line.
		double prevPrice = -999;
		double prevDiscount = -999;
		long prevQty = -999;
		int decimals = invoiceHeader.getCustomer().getCurrency().getInvoiceAmountDecimals();
		boolean inAdvancePriceDate = false;
		// The next period's dates are used for price-type lookups only when this detail run covers
		// exactly the header's next period; otherwise a derived standard start date is used.
		if (invoiceHeader.getNextPeriodStartDate() != null && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), startDate) == 0 && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodEndDate(), endDate) == 0)
		{
			inAdvancePriceDate = true;
		}
		// Outside the next period the standard start moves to the day after it, first shifting to
		// the month's last date for monthly invoicing.
		if (inAdvancePriceDate == false)
		{
			if (invoiceHeader.getInvoiceFrequency().isMonthly())
			{
				standardStartDate = ABSUtil.getLastMonthDate(standardStartDate);
			}
			standardStartDate = ABSUtil.getDatePlusDays(standardStartDate, 1);
		}
		InvoiceLineDetail ild = new InvoiceLineDetail();
		int rentStop = 0;

		ArrayList invoiceLineDetails = new ArrayList();
		// Credit lines are collected apart and appended after all debit lines at the end.
		ArrayList ildCreditLines = new ArrayList(); // put the credit lines at the bottom of all debit lines
		InvoiceLineDetail invoiceLineDetailCredit = ild;

		double prevOldPrice = -999;
		double prevOldDiscount = -999;
		long prevOldQty = -999;
		boolean openRent = true;
		int idInvoiceCorrectionType = -1;
		int idInvoiceCreditType = -1;
		// The lookup table is keyed by code string; a missing code fails on unboxing, so 104 needs
		// codes 104 and 103, 106 needs 106 and 105, and 109 needs 109.
		switch (correctionType)
		{
		case 104:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("104")).intValue();
			idInvoiceCreditType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("103")).intValue();
			break;
		case 106:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("106")).intValue();
			idInvoiceCreditType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("105")).intValue();
			break;
		case 109:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
			break;
		default:
			break;
		}

		// rentStops and the value lists must hold at least noOfDaysInBetween entries, one per day
		// from startDate; index i is day startDate + i.
		for (int i = 0; i < noOfDaysInBetween; i++)
		{
			rentStop = ((Integer) rentStops.get(i)).intValue();
			if (lineType == 1 && rentStop == 0)
			{
				if (invoiceLineDetails.size() > 0 && openRent == true)
				{
					ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
					// The open line ends the day before the current day; its amount is recomputed
					// over its actual day count, inclusive of both ends.
					ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
					setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
					int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
					// A closing rent stop credits the open line: the divisor -100 makes the amount
					// negative, e.g. calcPrice 2.0 * 5 days * qty 3 * (100 - 10) / -100 = -27.0.
					if (prevPrice != -999)
						ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100.0);
					invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
					// The closed line is removed and re-added at the same last position, so the
					// list order is unchanged.
					invoiceLineDetails.add(invoiceLineDetails.size(), ild);
					openRent = false;
				}
			}
			else
			{
				// Days whose price (104) or discount (106) equals the old value produce no lines,
				// so a correction bills only the changed days.
				if ((correctionType == 104 && ((Double) actualPrice.get(i)).doubleValue() == ((Double) oldPrice.get(i)).doubleValue()) || (correctionType == 106 && ((Double) actualDiscount.get(i)).doubleValue() == ((Double) oldDiscount.get(i)).doubleValue()))
				{
					// unchanged value for this correction: nothing to do
				}
				else if (correctionType == 110 && ((Integer) oldRentStop.get(i)).intValue() == 0)
				{
					if (invoiceLineDetails.size() > 0 && openRent == true)
					{
						ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
						ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
						setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
						// For correction 110 a rent stop in the old data closes the line with a
						// positive amount (divisor +100), the reverse of the rent-stop branches
						// for lineType 1 and correction 109.
						if (prevPrice != -999)
							ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / 100.0);
						invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
						invoiceLineDetails.add(invoiceLineDetails.size(), ild);
						openRent = false;
					}
				}
				else if (correctionType == 109 && ((Integer) rentStops.get(i)).intValue() == 0)
				{
					if (invoiceLineDetails.size() > 0 && openRent == true)
					{
						ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
						ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
						// In week 53, with invoice and price frequency both 40, the price type is
						// forced to 0 instead of being derived.
						if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
						{
							ild.setRentPeriodPriceType(0);
						}
						else
							setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
						if (prevPrice != -999)
							ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100.0);
						invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
						invoiceLineDetails.add(invoiceLineDetails.size(), ild);
						openRent = false;
					}
				}
				else
				{
					boolean test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue() || prevDiscount != ((Double) actualDiscount.get(i)).doubleValue() || prevQty != ((Integer) actualQuantity.get(i)).intValue());

					// when the rent restarts after a stop, a new line is opened
					// without modifying the previous one
					boolean modify = true;

					// when rentQty has been corrected the last invoice line must be created for the correction qty.
					if (correctionType == 102)
					{
						// Each correction type narrows the change test to the value it corrects,
						// so only that value splits lines; 110 compares against the old values
						// instead.
						test = (prevQty != ((Integer) actualQuantity.get(i)).intValue());
					}

					if (correctionType == 104)
					{
						test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue());
					}

					if (correctionType == 106)
					{
						test = (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue());
					}

					if (correctionType == 110)
					{
						test = (prevPrice != ((Double) oldPrice.get(i)).doubleValue() || prevDiscount != ((Double) oldDiscount.get(i)).doubleValue() || prevQty != ((Integer) oldQuantity.get(i)).intValue());
					}

					// A rent restart after a stop day must open a new line even when price,
					// discount and quantity are unchanged; modify is cleared so the line already
					// closed by the stop keeps its end date.
					if (test == false && lineType == 1 && rentStop == 1 && i > 0 && ((Integer) rentStops.get(i - 1)).intValue() == 0)
					{
						test = true;
						modify = false;
					}

					if (test)
					{ // values changed -> close prev
						// Close the previous line on the day before this one; with an empty list
						// there is nothing to close.
						if (invoiceLineDetails.size() > 0 && modify == true)
						{
							ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
							ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
							if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
							{
								ild.setRentPeriodPriceType(0);
							}
							else
								setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
							int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;

							// lineType 2 lines always carry a zero amount.
							if (lineType == 2)
								ild.setInvCalcAmount(0);
							else if (prevPrice != -999)
								ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100));

							invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
							invoiceLineDetails.add(invoiceLineDetails.size(), ild);

							// close the last open credit line as well
							if (correctionType == 104 || correctionType == 106)
							{
								// For 104 and 106 every debit line has a matching credit line, so
								// the last credit line exists whenever a debit line does.
								invoiceLineDetailCredit = (InvoiceLineDetail) ildCreditLines.get(ildCreditLines.size() - 1);
								invoiceLineDetailCredit.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
								invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							}

							switch (correctionType)
							{
							case 104:
							case 106:
								if (prevOldPrice != -999)
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								break;
							default:
								break;
							}
							if (correctionType == 104 || correctionType == 106)
							{
								ildCreditLines.remove(ildCreditLines.size() - 1);
								ildCreditLines.add(invoiceLineDetailCredit);
							}
						}

						// reopen the rent so that a later rent stop closes this line
						openRent = true;
						ild = new InvoiceLineDetail();

						ild.setInvoiceHeader(invoiceHeader);
						ild.setInvoiceLine(null);
						ild.setDistributionPoint(distributionPoint);
						ild.setProduct(plpc.getProduct());
						ild.setSizedefinition(plpc.getSizeDefinition());
						ild.setFinishingMethod(plpc.getFinishingMethod());
						ild.setDeliveryScheme(null);
						ild.setCostCenter(distributionPoint.getCostCenter());
						ild.setStartdate(ABSUtil.getDatePlusDays(startDate, i));
						// A new line runs to the period end until a later change or stop closes it
						// earlier.
						ild.setEnddate(endDate);
						if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
						{
							ild.setRentPeriodPriceType(0);
						}
						else
							setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						ild.setDetailLineType(lineType);
						// For 110, on days where the new stop flag does not exceed the old one,
						// the old price, discount and quantity are billed.
						if (correctionType == 110 && ((Integer) rentStops.get(i)).intValue() <= ((Integer) oldRentStop.get(i)).intValue())
						{
							prevPrice = ((Double) oldPrice.get(i)).doubleValue();
							prevDiscount = ((Double) oldDiscount.get(i)).doubleValue();
							prevQty = ((Integer) oldQuantity.get(i)).intValue();
						}
						else
						{
							prevPrice = ((Double) actualPrice.get(i)).doubleValue();
							prevDiscount = ((Double) actualDiscount.get(i)).doubleValue();
							prevQty = ((Integer) actualQuantity.get(i)).intValue();
						}
						ild.setInvPeriodPrice(prevPrice);
						ild.setInvPeriodDiscount(prevDiscount);
						ild.setInvQty(prevQty);

						if (correctionType == 110 && ((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue())
						{
							ild.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
						}
						else
						{
							ild.setInvCalcPrice(((Double) calcPrice.get(i)).doubleValue());
						}

						if (lineType == 2)
							ild.setInvCalcAmount(0);
						else if (prevPrice != -999)
						{
							// The first line, when its price type is 1, is billed as a whole
							// period: period price times the number of weeks or months, not
							// per-day calc price.
							if (invoiceLineDetails.size() == 0 && ild.getRentPeriodPriceType() == 1)
							{
								ild.setInvCalcAmount(ABSUtil.round(ild.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
							}
							else
							{
								ild.setInvCalcAmount(ABSUtil.round(ild.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
							}
						}

						// make an exact copy
						if (correctionType == 104 || correctionType == 106)
						{
							// The credit line starts as a copy of the debit line and then takes
							// the old values, so it reverses what was billed before.
							invoiceLineDetailCredit = (InvoiceLineDetail) ild.makeCopy();
						}
						switch (correctionType)
						{
						case 102:
							// A negative corrected quantity maps to code 101, otherwise 102.
							idInvoiceCorrectionType = prevQty < 0 ? ((Integer) allInvoiceCorrectionTypesCodePerID.get("101")).intValue() : ((Integer) allInvoiceCorrectionTypesCodePerID.get("102")).intValue();
							break;
						case 104:
						case 106:
							invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							// old price
							prevOldPrice = ((Double) oldPrice.get(i)).doubleValue();
							prevOldDiscount = ((Double) oldDiscount.get(i)).doubleValue();
							prevOldQty = ((Integer) oldQuantity.get(i)).intValue();

							invoiceLineDetailCredit.setInvPeriodPrice(prevOldPrice);
							invoiceLineDetailCredit.setInvPeriodDiscount(prevOldDiscount);
							invoiceLineDetailCredit.setInvQty(prevOldQty);

							if (prevOldPrice != -999)
							{
								invoiceLineDetailCredit.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
								// A credit spanning the full period as the first credit line is
								// billed per whole period, like the debit rule above.
								if (ildCreditLines.size() == 0 && invoiceLineDetailCredit.getEnddate().equals(endDate) && invoiceLineDetailCredit.getStartdate().equals(startDate))
								{
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								}
								else
								{
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								}
							}
							break;
						case 110:
							// For 110, a day whose stop flag dropped below the old one is tagged
							// 110, otherwise 109.
							idInvoiceCorrectionType = ((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue() ? ((Integer) allInvoiceCorrectionTypesCodePerID.get("110")).intValue() : ((Integer) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
							break;
						default:
							break;
						}
						// Only correction runs (type 101 and up) tag their lines with a correction
						// type.
						if (correctionType >= 101)
						{
							ild.setCorrectionType(new InvoiceCorrectionType(idInvoiceCorrectionType));
						}
						if (correctionType == 104 || correctionType == 106)
						{
							invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetailCredit with  price: " + invoiceLineDetailCredit.getInvPeriodPrice() + ", discount: " + invoiceLineDetailCredit.getInvPeriodDiscount() + ", calcPrice: " + invoiceLineDetailCredit.getInvCalcPrice() + ", amount: " + invoiceLineDetailCredit.getInvCalcAmount() + ", qty: " + invoiceLineDetailCredit.getInvQty() + ", for period: " + invoiceLineDetailCredit.getStartdate() + "  to : "
									+ invoiceLineDetailCredit.getEnddate());
							ildCreditLines.add(invoiceLineDetailCredit);
						}
						showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetail with  price: " + ild.getInvPeriodPrice() + ", discount: " + ild.getInvPeriodDiscount() + ", calcPrice: " + ild.getInvCalcPrice() + ", amount: " + ild.getInvCalcAmount() + ", qty: " + ild.getInvQty() + ", for period: " + ild.getStartdate() + "  to : " + ild.getEnddate());
						invoiceLineDetails.add(ild);
					}
				}
			}
		}
		if (ildCreditLines.size() > 0)
			invoiceLineDetails.addAll(ildCreditLines);
		return invoiceLineDetails;
	}

	protected void createInvoiceLines(Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException
	{
		createInvoiceLines(null, null, trans, invoiceHeader, plpc, invoiceLineDetails, correctedIH, inAdvance);
	}

}
