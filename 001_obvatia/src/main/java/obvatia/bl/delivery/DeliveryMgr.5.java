package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	
	
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDCustomer pdCustomer;
	private transient IPDUnrelatedLoan pdUnrelatedLoan;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDProductConversion pdProductConversion;

	/**
	 * Persists a delivery variation. When checkLoan is set and the customer has no product-list
	 * entry for that product, size and finishing method on the delivery date, an unrelated loan
	 * for the delivered amount is created first, within the same transaction. Both writes commit
	 * together or are rolled back together.
	 */
	@Override
	public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (checkLoan) {
				DeliveryVariations dv = (DeliveryVariations) obj;
				ProductListPerCustomer plpc = (ProductListPerCustomer) pdProductListPerCustomer
						.getProductListPerCustomer(trans, dv.getDeliveryDate(), customer_id, dv.getProduct().getID(),
								dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
				// No product-list entry means the goods are outside the customer's agreed list, so
				// they are recorded as a loan with nothing returned yet.
				if (plpc == null) {
					UnrelatedLoan ul = new UnrelatedLoan();
					ul.setCustomer(new Customer(customer_id));
					ul.setProduct(dv.getProduct());
					ul.setSizeDefinition(dv.getSizeDefinition());
					ul.setStartDate(dv.getDeliveryDate());
					ul.setReferenceNumber(dv.getReference());
					ul.setDeliveredQty(dv.getAmount());
					ul.setExpectedReturnDate(dv.getEndDate());
					ul.setReturnedQty(0);
					ul.setCorrectedReturnedQty(0);
					ul.setBilledForLossQty(0);
					ul.setPackingNoteLineID(null);
					this.pdUnrelatedLoan.create(trans, ul);
				}
			}
			long id = this.pdDeliveryVariations.create(trans, obj);
			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, 0);

	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, plpcToBeSkipped, null);
	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, plpcToBeSkipped, reasonCode, false);
	}

	/**
	 * Builds, but does not save, zero-amount delivery variations for a distribution point on one
	 * date, sourced either from delivery standards or from the customer's active product list.
	 * Products under a temporary delivery stop are left out.
	 */
	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA)
			throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		ArrayList deliveryVariations = null;
		ArrayList standardDeliveries = null;
		ArrayList plpc = null;
		boolean calculateAvgQty = false;
		Customer customer = null;
		int billingMethod = -1;

		// A failure reading the average-quantity setting is only logged; average quantities are
		// then left unset.
		try {
			calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		try {

			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customer_id > 0) {
				customer = new Customer(customer_id);
				pdCustomer.loadInfo(trans, customer);
			}

			if (from_delivery_standard) {
				standardDeliveries = pdStandardDelivery.retrieveAllDeliveryStandards(trans, distributionpoint_id, date,
						businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			} else {
				plpc = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(trans, customer_id, date,
						businessunit_id, distributionpoint_id, excludeTM3, plpcToBeSkipped, addRQA);
			}

			// A null result from the lookup ends the method with null rather than an empty list.
			// The finally block still releases the transaction and ends the progress bar.
			if (from_delivery_standard == true && standardDeliveries == null) {
				return null;
			}

			if (from_delivery_standard == false && plpc == null) {
				return null;
			}

			if (from_delivery_standard) {

				// The bar is sized from the count of standard deliveries, not lines, and it
				// advances once per delivery, even when that delivery's lines are null.
				proxyPL.setNoOfUnitsBar(standardDeliveries.size());

				Iterator it = standardDeliveries.iterator();
				while (it.hasNext()) {

					StandardDelivery sd = (StandardDelivery) it.next();
					ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();

					if (standardDeliveryLines == null)
						continue;

					Iterator itLines = standardDeliveryLines.iterator();
					while (itLines.hasNext()) {
						StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
						// Only lines whose active window contains the date take part. Both bounds
						// are inclusive, so a line that starts or ends on that date still counts.
						if ((ABSUtil.compareSQLDates(sdh.getDateActive(), date) <= 0)
								&& (ABSUtil.compareSQLDates(sdh.getDateInactive(), date) >= 0)) {
							// A standard line with product-list-per-customer ID -1 has no customer
							// product list, so it is skipped before any prices are looked up.
							if (sdh.getProductListPerCustomerID() == -1)
								continue;

							boolean exists = existsTemporaryDeliveryStop(date, customer_id, distributionpoint_id,
									sdh.getProductListPerDistrPoint().getProduct().getID(),
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID(),
									sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
							if (exists) {
								continue;
							}

							DeliveryVariations dv = new DeliveryVariations();
							dv.setID(0);
							dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
							dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());

							ProductSize ps = new ProductSize(
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
							ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
							ps.setAllDescriptions(
									sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
							// The size's sequence number is reused to carry the standard line's
							// active week, narrowed to short. In the product-list branch it
							// carries the custom bundle size instead.
							ps.setSequenceNumber((short) sdh.getDateActiveWeek());
							dv.setSizeDefinition(ps);

							dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
							dv.setDeliveryDate(date);
							dv.setOrigin(3);
							dv.setAmount(0);

							dv.setFixedAmount(fixedAmount);
							dv.setReference(reference);

							long deliveryDate = ABSUtil.fromDateToLong(date);
							if (sdh.getProductListPerDistrPoint() != null
									&& sdh.getProductListPerDistrPoint().getProduct() != null
									&& sdh.getProductListPerDistrPoint().getSizeDefinition() != null
									&& sdh.getProductListPerDistrPoint().getFinishingMethod() != null) {
								// billingMethod is declared outside the loops and only reassigned
								// when product, size and finishing method are all non-null, so a
								// line with a missing part inherits the billing method of the
								// previous line (or -1 if none came before).
								billingMethod = deliveryService.calculateBillingMethodForDelVar(trans, customer_id,
										sdh.getProductListPerDistrPoint().getProduct(),
										sdh.getProductListPerDistrPoint().getSizeDefinition(),
										sdh.getProductListPerDistrPoint().getFinishingMethod(), deliveryDate);
							}
							dv.setBillingMethod(billingMethod);

							if (deliveryVariations == null) {
								deliveryVariations = new ArrayList();
							}

							Iterator it1 = deliveryVariations.iterator();
							boolean found = false;
							while (it1.hasNext()) {
								DeliveryVariations dv1 = (DeliveryVariations) it1.next();
								if ((dv1.getProduct().getID() == dv.getProduct().getID())
										&& (dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID()) && (dv1
												.getFinishingMethod().getID() == dv.getFinishingMethod().getID())) {
									found = true;
									break;
								}
							}

							if (found == false) {
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));

								if (calculateAvgQty == true) {
									dv.setAvgDeliveredQty(sdh.getNoShifts());
								}

								ArrayList prices = pdProductListPerCustomer.getPrices(trans,
										sdh.getProductListPerCustomerID(), dv.getProduct().getID(),
										dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), date);

								int chargeWashes = pdProductListPerCustomer
										.getPLPCChargeWashOnlyForCog(trans, sdh.getProductListPerCustomerID());
								// getPrices is read as two Doubles where -1.0 means that price
								// category is not set. Index 0 is price category 1 and index 1 is
								// price category 2. If both are -1.0, no price is stored at all
								// (null), which differs from storing -1.0.
								if (((Double) prices.get(0)).doubleValue() == -1.0
										&& ((Double) prices.get(1)).doubleValue() == -1.0) {
									dv.setPrice(null);
								} else if (chargeWashes == 1) {
									if (((Double) prices.get(0)).doubleValue() != -1.0
											&& ((Double) prices.get(1)).doubleValue() != -1.0) {
										dv.setPrice(-1.0); // -1.0: not set // Both price categories are set
									} else if (((Double) prices.get(0)).doubleValue() != -1.0)
										dv.setPrice(((Double) prices.get(0))); // Only price category 1 is set
									else
										dv.setPrice((Double) prices.get(1)); // Only price category 2 is set
								} else if (chargeWashes == 3) {
									dv.setPrice(((Double) prices.get(0)));
								} else if (chargeWashes == 2) {
									dv.setPrice(((Double) prices.get(1)));
								} else if (chargeWashes == 0) {
									dv.setPrice(((Double) prices.get(1)));
								}

								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// Scrutiny status is 0 when the scrutiny module is absent.
								// Otherwise it is 10 when the reason code or the customer opts out
								// of the check, and 11 in all other cases. The product-list branch
								// never sets this field.
								if (!hasScrutiny()) {
									dv.setScrutinyStatus(0);
								} else {
									if (reasonCode != null && reasonCode.isExcludeScrutinyCheck() || (customer != null
											&& customer.getScrutinyExcludeCheckDV() == 1)) {
										dv.setScrutinyStatus(10);
									} else {
										dv.setScrutinyStatus(11);
									}
								}

								if (addRQA) {
									dv.setRqaDTO(sdh.getRqaDTO());
								}

								deliveryVariations.add(dv);
							}

						}
					}

					progressBar.incrementBar();

				}
			} else { // NOT from delivery standards but from product list per customer

				progressBar.setNoOfUnitsBar(plpc.size());

				Iterator it = plpc.iterator();
				while (it.hasNext()) {

					ProductListPerCustomer pl = (ProductListPerCustomer) it.next();

					// This overload of the delivery-stop check has no distribution point argument,
					// unlike the one in the standard-delivery branch.
					boolean exists = existsTemporaryDeliveryStop(date, customer_id, pl.getProduct().getID(),
							pl.getSizeDefinition().getID(), pl.getFinishingMethod().getID());
					if (exists) {
						continue;
					}
					// A product with a conversion entry for this customer and distribution point
					// gets no zero line. customer is only loaded when customer_id > 0, so this
					// branch needs a positive customer_id.
					DTOProductConversion dtopc = pdProductConversion.getProductConversionDTO(trans, customer.getID(),
							pl.getProduct().getID(), false, distributionpoint_id);
					if (dtopc != null) {
						continue;
					}

					DeliveryVariations dv = new DeliveryVariations();
					dv.setID(0);
					dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
					dv.setProduct(pl.getProduct());

					ProductSize ps = new ProductSize(pl.getSizeDefinition().getID());
					ps.setCode(pl.getSizeDefinition().getCode());
					ps.setAllDescriptions(pl.getSizeDefinition().getAllDescriptions());
					ps.setSequenceNumber((short) pl.getCustomBundleSize());
					dv.setSizeDefinition(ps);

					dv.setFinishingMethod(pl.getFinishingMethod());
					dv.setDeliveryDate(date);
					dv.setOrigin(3);
					dv.setAmount(0);

					dv.setFixedAmount(fixedAmount);
					dv.setReference(reference);
					long deliveryDate = ABSUtil.fromDateToLong(date);
					if (pl.getProduct() != null && pl.getSizeDefinition() != null
							&& pl.getFinishingMethod() != null) {
						// As in the standard-delivery branch, billingMethod carries over from the
						// previous product when any of the three parts is null, and stays -1 if no
						// product has set it yet.
						billingMethod = deliveryService.calculateBillingMethodForDelVar(trans, customer_id,
								pl.getProduct(), pl.getSizeDefinition(), pl.getFinishingMethod(), deliveryDate);
					}
					dv.setBillingMethod(billingMethod);

					if (deliveryVariations == null) {
						deliveryVariations = new ArrayList();
					}

					Iterator it1 = deliveryVariations.iterator();
					boolean found = false;
					while (it1.hasNext()) {
						DeliveryVariations dv1 = (DeliveryVariations) it1.next();
						if ((dv1.getProduct().getID() == dv.getProduct().getID())
								&& (dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID())
								&& (dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID())) {
							found = true;
							break;
						}
					}

					if (found == false) {
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						if (calculateAvgQty == true) {
							dv.setAvgDeliveredQty(pl.getWearerGarmentsBudgetValue());
						}

						ArrayList prices = pdProductListPerCustomer.getPrices(trans, pl.getID(),
								dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
								date);

						int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, pl.getID());
						if (((Double) prices.get(0)).doubleValue() == -1.0
								&& ((Double) prices.get(1)).doubleValue() == -1.0) { // if price is -1.0: not set
							dv.setPrice(null);
						} else if (chargeWashes == 1) {
							if (((Double) prices.get(0)).doubleValue() != -1.0
									&& ((Double) prices.get(1)).doubleValue() != -1.0) {
								dv.setPrice(-1.0); // -1.0: not set // Both price categories are set
							} else if (((Double) prices.get(0)).doubleValue() != -1.0) {
								dv.setPrice(((Double) prices.get(0))); // Only price category 1 is set
							} else {
								dv.setPrice((Double) prices.get(1)); // Only price category 2 is set
							}

						} else if (chargeWashes == 3) {
							dv.setPrice(((Double) prices.get(0)));
						} else if (chargeWashes == 2) {
							dv.setPrice(((Double) prices.get(1)));
						} else if (chargeWashes == 0) {
							dv.setPrice(((Double) prices.get(1)));
						}

						dv.setCountSequence(pl.getLastPLPDP().getCountSequence());
						if (addRQA) {
							dv.setRqaDTO(pl.getTotalInCirculation());
						}
						deliveryVariations.add(dv);
					}

					progressBar.incrementBar();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			progressBar.endProcess();
		}

		// The result is null when no line qualified, because the list is only created when the
		// first candidate is built.
		return deliveryVariations;
	}

	/**
	 * A failed module lookup is logged and treated as no scrutiny.
	 */
	private Boolean hasScrutiny() {

		Boolean hasScrutiny = false;
		try {

			hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");

		} catch (Exception e) {

			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

		}
		return hasScrutiny;
	}

	@Override
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3) throws ServerArchipelException {
		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, 0);
	}

	@Override
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException {

		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, plpcToBeSkipped, null);
	}

	@Override 
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode)
			throws ServerArchipelException {
		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, false);
	}

}
