package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Attaches customer special charges to invoice lines. It leaves invLinesCharged and
 * spChargeAppliedToSpecialCharge set as side results for later use.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	protected Hashtable invLinesCharged;
	protected SpecialCharge spChargeAppliedToSpecialCharge;

	/**
	 * Returns the customer's special charges, filtered by the direct flag. Returns null when the
	 * customer has none, or when there are no lines and databasecodeURM is false.
	 */
	protected ArrayList attachSpecialChargesToInvoiceLines(Transaction trans,
			InvoiceHeader invoiceHeader, boolean direct)
			throws ServerArchipelException
	{
		// The empty-lines early return only applies when databasecodeURM is false. Otherwise
		// processing goes on even if the header has no lines.
		if (!databasecodeURM
				&& (invoiceHeader.getInvoiceLines() == null || invoiceHeader
						.getInvoiceLines().size() == 0))
			return null;
		// attach a copy of applicable special charges for the customer to each
		// of the lines of the invoiceHeader
		ArrayList custSpecialCharges = pdCustomerSpecialCharge.loadAll(trans,
				invoiceHeader.getCustomer().getID(), false, false, true);
		if (custSpecialCharges == null || custSpecialCharges.size() == 0)
			return null;

		// create an array list of special charges for each of the invoice line
		// types for easier access (types subordinate to invoice line type)
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];

		// run through each of the defined invoiceLine types and create special
		// charges array for them
		for (int i = 0; i < invoiceLineTypes.length; i++)
		{
			if (invoiceLineTypes[i] == null
					|| !invoiceLineTypes[i].isDefineSpecialCharge())
				invLineTypeCustSpecCharges[i] = null;
			else
				invLineTypeCustSpecCharges[i] = getApplicableCharges(
						custSpecialCharges,
						invoiceLineTypes[i].getSpecialCharges());
		}

		// spChargeAppliedToSpecialCharge holds the first customer special
		// charge applied to invoice line type 16
		spChargeAppliedToSpecialCharge = null;
		// Index 16 is read directly, so the array must be at least 17 long. Its first applicable
		// charge is the only one kept.
		if (invLineTypeCustSpecCharges[16] != null
				&& invLineTypeCustSpecCharges[16]
						.size() >= 1)
		{
			spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16]
					.get(0);
			// now the spChargeAppliedToSpecialCharge might not be a valid
			// special charge for this customer
			// so we need to check it against the list to see if it is valid
			if (custSpecialCharges.contains(spChargeAppliedToSpecialCharge))
			{
				// it is found so change spChargeAppliedToSpecialCharge to
				// something we can use (by getting it out of the list)
				int index = custSpecialCharges
						.indexOf(spChargeAppliedToSpecialCharge);
				// Swaps in the instance held in the customer list, found through equals. This is
				// the instance used as the invLinesCharged key and returned to the caller.
				spChargeAppliedToSpecialCharge = (CustomerSpecialCharge) custSpecialCharges
						.get(index);
			}
			else
				// not a special charge of this customer
				spChargeAppliedToSpecialCharge = null;
		}

		// invoice lines charged, keyed by special charge
		invLinesCharged = new Hashtable(custSpecialCharges.size());

		// Removing through the iterator changes custSpecialCharges itself. The returned list and
		// the per-line candidates below see only the charges that survive this loop.
		Iterator it = custSpecialCharges.iterator();
		while (it.hasNext())
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			// keep only the charges that belong to the kind of processing
			// being done (delivery fee or not)
			if (direct)// process the delivery fee charges
			{
				// In direct mode, frequency 4 always gets an entry, and frequency 5 only when it
				// is a fixed amount. Entries are created up front, so these charges appear in
				// invLinesCharged even if no line receives them.
				if (specialCharge.getFrequency() == 4||
						(specialCharge.isFixedAmount()&&specialCharge.getFrequency() == 5))
					invLinesCharged.put(specialCharge, new ArrayList());

				// In direct mode only frequencies 4 to 8 are kept. Every other frequency is
				// removed from the customer list.
				if (specialCharge.getFrequency() != 4
						&& specialCharge.getFrequency() != 5
						&& specialCharge.getFrequency() != 6
						&& specialCharge.getFrequency() != 7
						&& specialCharge.getFrequency() != 8)
					// not a delivery fee charge, so remove it
					it.remove();

			} else
			{
				// Outside direct mode, frequency 4 gets an entry only when it is not a fixed
				// amount, and frequency 5 only when it is. The frequency 4 charge is then removed,
				// so its entry stays empty unless another path fills it.
				if((!specialCharge.isFixedAmount()&&specialCharge.getFrequency()==4)||
						(specialCharge.isFixedAmount()&&specialCharge.getFrequency()==5))
					invLinesCharged.put(specialCharge,new ArrayList());
					
				if (specialCharge.getFrequency() == 4)
					it.remove();
			} // end else (if direct)

		}

		// now run through all the invoice lines and attach copied special
		// charges to the lines
		it = invoiceHeader.getInvoiceLines().iterator();
		while (it.hasNext())
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			ArrayList specialCharges = null;

			// skip lines without a type, lines that are not extended,
			// type 9 with subtype 16, type 31 and lines with a budget code
			if (invoiceLine.getInvoiceLineType() == null
					|| !invoiceLine.isExtend()
					|| (invoiceLine.getInvoiceLineType().getID() == 9 && invoiceLine
							.getInvoiceLineSubType() == 16)
					|| invoiceLine.getInvoiceLineType().getID() == 31
					|| (!"".equals(invoiceLine.getBudgetCode())
					&& invoiceLine.getBudgetCode()!=null))
				continue;

			// These types are cast to InvoiceLineProduct, so lines of these types must be product
			// lines.
			if (invoiceLine.getInvoiceLineType().getID() == 1
					|| invoiceLine.getInvoiceLineType().getID() == 2
					|| (invoiceLine.getInvoiceLineType().getID() == 5 && invoiceLine
							.getInvoiceLineSubType() != 5))
			{
				InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
				// if the line's product or finishing method is null, just
				// process the other special charges
				if (invoiceLineProduct.getProduct() != null)
					if (invoiceLineProduct.getFinishingMethod() != null)
					{
						// iterate and keep only the applicable custom charges
						ArrayList filteredCustSpecialCharges = new ArrayList();
						// The line type ID indexes invLineTypeCustSpecCharges, so it must be below
						// 33.
						int lineType = (int) invoiceLine.getInvoiceLineType()
								.getID();

						for (int i = 0; i < custSpecialCharges.size(); i++)
						{
							SpecialCharge spCharge = (SpecialCharge) custSpecialCharges
									.get(i);

							// a charge applies when it has no invoice line
							// types or is one of the charges of this line type
							if (spCharge.getInvoiceLineTypes() == null
									|| ((spCharge.getInvoiceLineTypes() != null && spCharge
											.getInvoiceLineTypes().size() == 0))
									|| spCharge.getInvoiceLineTypes() != null
									&& (invLineTypeCustSpecCharges[lineType] != null && invLineTypeCustSpecCharges[lineType]
											.contains(spCharge)))
							{
								filteredCustSpecialCharges.add(spCharge);
							}
						}
						// get the special charges related to the product and
						// finishing method that apply to this customer
						specialCharges = getApplicableCharges(
								filteredCustSpecialCharges,
								pdProductFinishingMethod
										.loadRelatedSpecialCharges(trans,
												invoiceLineProduct.getProduct()
														.getID(),
												invoiceLineProduct.getFinishingMethod()
														.getID(),
												0,
												specialChargeDelPerPieceRent));
					}

				// When specialChargeDelPerPieceRent is false, charges loaded with code 2 are added
				// for types 2 and 5. Subtype 5 of type 5 is excluded.
				if (!specialChargeDelPerPieceRent
						&& (invoiceLine.getInvoiceLineType().getID() == 2
						|| (invoiceLine.getInvoiceLineType().getID() == 5 && invoiceLine
								.getInvoiceLineSubType() != 5) )
						&& invoiceLineProduct.getProduct() != null
						&& invoiceLineProduct.getFinishingMethod() != null)
					specialCharges = PersistentObject
							.union(specialCharges,
									pdProductFinishingMethod
											.loadRelatedSpecialCharges(trans,
													invoiceLineProduct
															.getProduct()
															.getID(),
													invoiceLineProduct.getFinishingMethod()
															.getID(),
													2));
			}
			else if (invoiceLine.getInvoiceLineType().getType() == 4
					|| invoiceLine.getInvoiceLineType().getType() == 3)
			{
				// charges of the line's weighing category, plus the ones
				// defined for this customer and weighing category
				InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
				// The cast and the weighing category must both be non-null for these types, or
				// this throws. The query drops charges with frequency 10.
				specialCharges = getApplicableCharges(
						custSpecialCharges,
						pdSpecialCharge.loadRelatedChildren(trans,
								"select W.WEIGHINGCATEGORY_ID, W.SPECIALCHARGE_ID, W.SYSTEMUSER_ID, W.TIMESTAMP  from WEIGHINGCATEGORYCHARGE W, SPECIALCHARGE SC where W.SPECIALCHARGE_ID = SC.SPECIALCHARGE_ID and SC.FREQUENCY <> 10 and W.WEIGHINGCATEGORY_ID = ?",
								invoiceLineProduct.getWeighingCategory().getID(),
								"obvatia.bl.billing.SpecialCharge"));
				ArrayList customerCategoryCharges = pdWCPCSpecialCharge
						.loadSpecialChargesPerCsutomerWeghingCategory(trans,
								invoiceLineProduct.getWeighingCategory().getID(),
								invoiceHeader.getCustomer().getID());
				if (specialCharges != null)
					specialCharges = PersistentObject.union(specialCharges,
							customerCategoryCharges);
				else
					specialCharges = customerCategoryCharges;
			}

			// add the special charges of the line's invoice line type
			if (specialCharges == null)
				specialCharges = invLineTypeCustSpecCharges[invoiceLine
						.getInvoiceLineType().getType()];
			else
				specialCharges = PersistentObject.union(
						specialCharges,
						invLineTypeCustSpecCharges[invoiceLine
								.getInvoiceLineType().getType()]);

			// Lines whose merged charge list is null or empty are left without any charges.
			if (specialCharges != null && specialCharges.size() != 0)
			{

				// attach the applicable special charges to the line

				Iterator itSpecialCharges = specialCharges.iterator();
				while (itSpecialCharges.hasNext())
				{
					SpecialCharge specialCharge = (SpecialCharge) itSpecialCharges
							.next();
					// The line's charge list is created on first use, so it stays null on lines
					// that receive nothing.
					if (invoiceLine.getAllSpecialCharges() == null)
						invoiceLine.setAllSpecialCharges(new ArrayList());

					if(direct) // When doing the delivery fee special charges
					{
					// For frequencies 7 and 8, the stop's delivery fee setting (1 or 2) must
					// match, and a null stop fails those two checks.
					if ((invoiceHeader.getStop() != null
							&& invoiceHeader.getStop().getDeliveryFee() == 1
							&& specialCharge.getFrequency() == 7) ||
							( invoiceHeader.getStop() != null
									&& invoiceHeader.getStop().getDeliveryFee() == 2
									&& specialCharge.getFrequency() == 8)||
									(specialCharge.getFrequency() ==4)||
									(specialCharge.isFixedAmount()&&(specialCharge.getFrequency() == 5
											||specialCharge.getFrequency() ==4
											||specialCharge.getFrequency() ==6))||
									(!specialCharge.isFixedAmount()&&(
										   specialCharge.getFrequency() != 5
										|| specialCharge.getFrequency() !=6))
									)
						{
							// add the special charge to the line and record
							// the line against the charge
							invoiceLine.getAllSpecialCharges().add(
									specialCharge);

							ArrayList invLines = (ArrayList) invLinesCharged
									.get(specialCharge);
							// An existing entry with no lines is replaced by a fresh list; the old
							// empty list is dropped. Lines after the first go into the stored
							// list.
							if (invLines == null || invLines.size() == 0)
							{
								invLines = new ArrayList();
								invLinesCharged.put(specialCharge, invLines);
							}
							invLines.add(invoiceLine);
						}
                    }
					else if(!direct && specialCharge.getFrequency() !=4)//when doing other than delivery fee special charges
					{
						invoiceLine.getAllSpecialCharges().add(
								specialCharge);

						ArrayList invLines = (ArrayList) invLinesCharged
								.get(specialCharge);
						if (invLines == null || invLines.size() == 0)
						{
							invLines = new ArrayList();
							invLinesCharged.put(specialCharge, invLines);
						}
						invLines.add(invoiceLine);
					}
				}
			}

		} // end while - through all the lines

		invLineTypeCustSpecCharges = null;

		return custSpecialCharges;
	}


	/**
	 * Delivery-fee variant that attaches nothing to lines. It sets spChargeAppliedToSpecialCharge
	 * and registers invLinesCharged entries, then returns the customer charges with frequency 4
	 * removed. Returns null when the customer has no charges.
	 */
	protected ArrayList attachSpecialChargesToInvoiceLinesJustDelFee(
			Transaction trans, InvoiceHeader invoiceHeader)
			throws ServerArchipelException
	{

		// attach a copy of applicable special charges for the customer to each
		// of the lines of the invoiceHeader
		ArrayList custSpecialCharges = pdCustomerSpecialCharge.loadAll(trans,
				invoiceHeader.getCustomer().getID());
		if (custSpecialCharges == null || custSpecialCharges.size() == 0)
			return null;

		// create an array list of special charges for each of the invoice line
		// types for easier access (types subordinate to invoice line type)
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];

		// run through each of the defined invoiceLine types and create special
		// charges array for them
		for (int i = 0; i < invoiceLineTypes.length; i++)
		{
			if (invoiceLineTypes[i] == null
					|| !invoiceLineTypes[i].isDefineSpecialCharge())
				invLineTypeCustSpecCharges[i] = null;
			else
				invLineTypeCustSpecCharges[i] = getApplicableCharges(
						custSpecialCharges,
						invoiceLineTypes[i].getSpecialCharges());
		}

		// spChargeAppliedToSpecialCharge holds the first customer special
		// charge applied to invoice line type 16
		spChargeAppliedToSpecialCharge = null;
		if (invLineTypeCustSpecCharges[16] != null
				&& invLineTypeCustSpecCharges[16]
						.size() >= 1)
		{
			spChargeAppliedToSpecialCharge = (SpecialCharge) invLineTypeCustSpecCharges[16]
					.get(0);
			// now the spChargeAppliedToSpecialCharge might not be a valid
			// special charge for this customer
			// so we need to check it against the list to see if it is valid
			if (custSpecialCharges.contains(spChargeAppliedToSpecialCharge))
			{
				// it is found so change spChargeAppliedToSpecialCharge to
				// something we can use (by getting it out of the list)
				int index = custSpecialCharges
						.indexOf(spChargeAppliedToSpecialCharge);
				spChargeAppliedToSpecialCharge = (CustomerSpecialCharge) custSpecialCharges
						.get(index);
			}
			else
				// not a special charge of this customer
				spChargeAppliedToSpecialCharge = null;
		}

		// invoice lines charged, keyed by special charge
		invLinesCharged = new Hashtable(custSpecialCharges.size());

		Iterator it = custSpecialCharges.iterator();
		while (it.hasNext())
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();

			// Same entry rule as the non-direct branch above: frequency 4 only if not fixed,
			// frequency 5 only if fixed. These entries always start empty because no line is
			// processed here.
			if((!specialCharge.isFixedAmount()&&specialCharge.getFrequency()==4)
					||(specialCharge.isFixedAmount() &&specialCharge.getFrequency() == 5))
				invLinesCharged.put(specialCharge,new ArrayList());

			if (specialCharge.getFrequency() == 4)
                it.remove();

		}

		invLineTypeCustSpecCharges = null;

		return custSpecialCharges;
	}


}
