package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {
	private IPDProduct pdProduct = null;

	private static class Old_MySequenceComparator implements Comparator<PackingNoteLine> {
		@Override
		public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
			int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
			if (val != 0) {
				return val;
			}
			// Ties in packing sequence are broken by how full the line would make a cart, highest
			// first. Example: 30 of max 40 is 75%.
			int perc1 = (int) Math.round((pnl1.getToBeDeliveredAmount() * 100)
					/ (double) pnl1.getProduct().getMaxCartQty());
			int perc2 = (int) Math.round((pnl2.getToBeDeliveredAmount() * 100)
					/ (double) pnl2.getProduct().getMaxCartQty());
			return -compareNumbers(perc1, perc2); // desc
		}
	}

	private static class MyPNSequenceComparator implements Comparator<PackingNote> {
		@Override
		public int compare(PackingNote pn1, PackingNote pn2) {
			// Assumes every note has at least one line; the first line's packing sequence decides
			// the order.
			PackingNoteLine pnl1 = (PackingNoteLine) pn1.getAllPackingNoteLines().get(0);
			PackingNoteLine pnl2 = (PackingNoteLine) pn2.getAllPackingNoteLines().get(0);
			return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
		}
	}

	public class MaxCartException extends RuntimeException {
		public MaxCartException(String message) {
			super(message);
		}
	}

	private static class MyLoadOptimizerComparator implements Comparator<PackingNoteLine> {
		@Override
		public int compare(PackingNoteLine o1, PackingNoteLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = compareNumbers(prod1.getPackingGroup(), prod2.getPackingGroup());
			if (val != 0) {
				return val;
			}
			val = compareNumbers(prod1.getPackingProductType(), prod2.getPackingProductType());
			if (val != 0) {
				return val;
			}
			val = compareNumbers(prod1.getPackingSequence(), prod2.getPackingSequence());
			if (val != 0) {
				return val;
			}
			// A larger max cart quantity sorts first.
			val = compareNumbers(prod1.getMaxCartQty(), prod2.getMaxCartQty());
			if (val != 0) {
				return val * -1;
			}
			return prod1.getCode().compareTo(prod2.getCode());
		}
	}

	private ArrayList old_splitPackingNotesToCarts(Transaction trans, PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		PackingNote pn0 = old_makePackingNote(trans, packNote, 0);
		// add billing lines with product max cart qty = 0 (void notes)
		pn0 = addProductsWithZeroMaxCartQty(trans, pn0, packNote);
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pdProduct.loadInfo(trans, pnl.getProduct());
				throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
			}
			// A max cart quantity of 0 is rejected by the exception above before this division.
			int noOfNotes = pnl.getToBeDeliveredAmount() / pnl.getProduct().getMaxCartQty(); // integer division!
			int stdQty = pnl.getStandardAmount();
			int updateRentQtyOrg = pnl.getUpdateRentQty();
			int restToBeDelivered = pnl.getToBeDeliveredAmount() - (pnl.getProduct().getMaxCartQty() * noOfNotes);
			for (int i = 0; i < noOfNotes; i++) {
				PackingNote pn = (PackingNote) packNote.makeCopy();
				pn.setAllPackingNoteLines(new ArrayList());
				pn.setAllPNContainers(packNote.getAllPNContainers());
				PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
				pnl1.setToBeDeliveredAmount(pnl.getProduct().getMaxCartQty());
				if (pnl1.getDeliveredAmount() > 0) {
					pnl1.setDeliveredAmount(pnl.getProduct().getMaxCartQty());
				}
				if (pnl1.getDeliveredCogQty() > 0) {
					pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
				}
				if (stdQty > 0) {
					// pnl1's to-be-delivered amount equals the max cart quantity here, so standard
					// is spread over the full carts first.
					if (pnl1.getToBeDeliveredAmount() <= stdQty) { // pnl1.toBeDeliveredAmount = pnl.product.max_cart_qty
						pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
						stdQty -= pnl1.getStandardAmount();
					} else {
						pnl1.setStandardAmount(stdQty);
						stdQty = 0;
					}
				} else {
					pnl1.setStandardAmount(0);
				}
				pnl1.setVariationAmount(pnl.getProduct().getMaxCartQty() - pnl1.getStandardAmount());
				// update rent qty
				if (i < noOfNotes - 1) {
					pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
				} else { // laatste pakbon
					if (restToBeDelivered > 0) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						pnl1.setUpdateRentQty(updateRentQtyOrg);
					}
				}
				if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
					updateRentQtyOrg -= pnl1.getUpdateRentQty();
				} else {
					updateRentQtyOrg = 0;
				}
				pnl1.setStockCountQty(0);
				pnl1.setNormStockLevel(0);
				pnl1.setPrevDeliveredQty(0);
				pnl1.setPrevStandardQty(0);
				// Only the first split line keeps the replacement quantity.
				if (i > 0) {
					pnl1.setReplacementQty(0);
				}
				pn.getAllPackingNoteLines().add(pnl1);
				packNotes.add(pn);
			}
			// The remaining standard amount goes back to the rest line only when some is left;
			// otherwise the line keeps its original value.
			pnl.setToBeDeliveredAmount(restToBeDelivered);
			if (stdQty > 0) {
				pnl.setStandardAmount(stdQty);
			}
			pnl.setUpdateRentQty(updateRentQtyOrg);
			if (pnl.getToBeDeliveredAmount() == 0) {
				it.remove();
			}
		}
		// rest
		Collections.sort(packNote.getAllPackingNoteLines(), new Old_MySequenceComparator());
		// The loop ends only when old_makePackingNote removes the lines it places from packNote.
		while (packNote.getAllPackingNoteLines().isEmpty() == false) {
			PackingNoteLine pnl = (PackingNoteLine) packNote.getAllPackingNoteLines().get(0);
			PackingNote pn = old_makePackingNote(trans, packNote, pnl.getPackingSequence());
			packNotes.add(pn);
		}
		if (packNotes.size() > 0) {
			Collections.sort(packNotes, new MyPNSequenceComparator());
		}
		// add void note with zero max cart qty
		if (pn0 != null) {
			packNotes.add(pn0);
		}
		return packNotes;
	}

	private ArrayList splitPackingNotesToCarts(Transaction trans, PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		int loadsSequenceNr = 1;
		// add billing lines with product max cart qty = 0 (void notes)
		PackingNote pn0 = makePackingNoteNotonCart(trans, packNote);
		// pb/pp op groep
		Iterator it;
		int noOfNotes = 0;
		int stdQty = 0;
		int restToBeDelivered = 0;
		int variationAmount = 0;
		int updateRentQtyOrg = 0;
		int maxFillQty = 0;
		PackingNoteLine pnl;
		PackingNote pn;
		PackingNoteLine pnl1;
		// The transport article's max fill percentage as a fraction, e.g. 80 becomes 0.8.
		double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
		int prevRejects;
		int prevShortages;
		// The order is packing group, product type, sequence, max cart quantity in descending
		// order, then code; the grouping loop and the base/supplement break rely on this order.
		Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());
		it = packNote.getAllPackingNoteLines().iterator();
		int packGroup = -1;
		PackingNote packNoteTemp = null;
		ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			// Lines are already sorted by packing group, so a change of group starts a new
			// per-group note; each group is split into carts on its own.
			if (pnl.getProduct().getPackingGroup() != packGroup) {
				packNoteTemp = (PackingNote) packNote.makeCopy();
				packGroup = pnl.getProduct().getPackingGroup();
				packingNotesPerGroup.add(packNoteTemp);
			}
			packNoteTemp.addPackingNoteLine(pnl);
		}
		for (int j = 0; j < packingNotesPerGroup.size(); j++) {
			ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
			PackingNote packNoteGroup = packingNotesPerGroup.get(j);
			it = packNoteGroup.getAllPackingNoteLines().iterator();
			boolean hasBaseProduct = false;
			while (it.hasNext()) {
				pnl = (PackingNoteLine) it.next();
				// Lines are sorted by packing product type within the group, so once a type 1
				// (base) line is seen, the first type 2 (supplement) line ends the full-cart pass;
				// supplements are only used to top up carts afterwards.
				if (hasBaseProduct == false && pnl.getProduct().getPackingProductType() == 1) {
					hasBaseProduct = true;
				}
				if (pnl.getProduct().getPackingProductType() == 2 && hasBaseProduct) {
					break;
				}
				// we eerst over de pb heen lopen en dan pas de pp
				double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
						.getTransportArticle().getVolumeFactor();
				// With a base product in the group the cart capacity is cut to the transport
				// article's max fill percentage. Example: max cart 40, volume factor 1.0, fill 80%
				// gives 32 per cart.
				double aux = (double) pnl.getProduct().getMaxCartQty() * volumeFactor
						* (hasBaseProduct ? maxFillPerc : 1);
				// Truncation rounds the fill quantity down so a cart never exceeds its fill limit;
				// a positive value below 1 is raised to 1 so the division below never divides by
				// zero for a non-zero capacity.
				maxFillQty = (int) aux; // truncatie
				if (maxFillQty == 0 && aux > 0) {
					maxFillQty = 1;
				}
				// Number of full carts = amount / (maxFillQty * bundleQty), truncated; the
				// remainder goes to restToBeDelivered. Example: 100 to deliver, maxFillQty 12,
				// bundleQty 2 gives 4 full carts of 24 and a rest of 4.
				noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty()); // integer division!
				restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());
				stdQty = pnl.getStandardAmount();
				updateRentQtyOrg = pnl.getUpdateRentQty();
				variationAmount = pnl.getVariationAmount();
				prevRejects = pnl.getNoChargePrevRejected();
				prevShortages = pnl.getNoChargePrevShortage();
				for (int i = 0; i < noOfNotes; i++) {
					pn = (PackingNote) packNoteGroup.makeCopy();
					pn.setAllPackingNoteLines(new ArrayList());
					pn.setAllPNContainers(packNote.getAllPNContainers());
					pnl1 = (PackingNoteLine) pnl.makeCopy();
					pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
					// The delivered-excluding-excess and sold quantities are moved from the source
					// line to the cart line, up to the cart amount, so the totals over all split
					// lines stay equal to the original.
					pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1
							.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
					pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount()
							: pnl.getQtySold());
					pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());
					// Heavy soil, replacement and replacement loss quantities go only to the first
					// cart line, because the source is cleared right after the first copy.
					pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
					pnl.setHeavySoilQty(0);
					pnl.setReplacementQty(0);
					pnl.setReplacementLossQty(0);
					if (pnl1.getDeliveredAmount() > 0) {
						pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
					}
					if (pnl1.getDeliveredCogQty() > 0) {
						pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
					}
					if (stdQty > 0) {
						if (pnl1.getToBeDeliveredAmount() <= stdQty) {
							pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
							stdQty -= pnl1.getStandardAmount();
						} else {
							pnl1.setStandardAmount(stdQty);
							stdQty = 0;
						}
					} else {
						pnl1.setStandardAmount(0);
					}
					// variation
					if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
						if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
							pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
							variationAmount -= pnl1.getVariationAmount();
						} else {
							pnl1.setVariationAmount(variationAmount);
							variationAmount = 0;
						}
					} else {
						pnl1.setVariationAmount(0);
					}
					// prevRejects
					if (prevRejects > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevRejects) {
							pnl1.setNoChargePrevRejected(pnl1.getToBeDeliveredAmount());
							prevRejects -= pnl1.getNoChargePrevRejected();
						} else {
							pnl1.setNoChargePrevRejected(prevRejects);
							prevRejects = 0;
						}
					} else {
						pnl1.setNoChargePrevRejected(0);
					}
					// prevShortages
					if (prevShortages > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevShortages) {
							pnl1.setNoChargePrevShortage(pnl1.getToBeDeliveredAmount());
							prevShortages -= pnl1.getNoChargePrevShortage();
						} else {
							pnl1.setNoChargePrevShortage(prevShortages);
							prevShortages = 0;
						}
					} else {
						pnl1.setNoChargePrevShortage(0);
					}
					// update rent qty
					if (i < noOfNotes - 1) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else { // laatste pakbon
						if (restToBeDelivered > 0) {
							pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
						} else {
							pnl1.setUpdateRentQty(updateRentQtyOrg);
						}
					}
					if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
						updateRentQtyOrg -= pnl1.getUpdateRentQty();
					} else {
						updateRentQtyOrg = 0;
					}
					pnl1.setStockCountQty(0);
					pnl1.setNormStockLevel(0);
					pnl1.setPrevDeliveredQty(0);
					pnl1.setPrevStandardQty(0);
					if (pnl1.getToBeDeliveredAmount() != 0) {
						pn.getAllPackingNoteLines().add(pnl1);
					}
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0)
						packNotesGroup.add(pn);
				}
				// The source line keeps only the undistributed remainder and counters; a line that
				// is fully distributed is removed so the rest pass skips it.
				pnl.setToBeDeliveredAmount(restToBeDelivered);
				pnl.setStandardAmount(stdQty);
				pnl.setVariationAmount(variationAmount);
				pnl.setUpdateRentQty(updateRentQtyOrg);
				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);
				if (pnl.getToBeDeliveredAmount() == 0) {
					it.remove();
				}
			}
			// rest
			Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));
			// zolang nog niet alles verdeeld is ...
			while (packNoteGroup.getAllPackingNoteLines().isEmpty() == false) {
				pnl = (PackingNoteLine) packNoteGroup.getAllPackingNoteLines().get(0);
				// Supplement rests are not given new carts here; the loop stops and they go to the
				// top-up pass below.
				if (pnl.getProduct().getPackingProductType() == 2) {
					break; // kijken of restanten bij bestaande pakbonnen passen die al over hun max vullingsgraad heen raken bij supplementen hoort 100%
				}
				pn = makePackingNote(trans, packNoteGroup, true);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					packNotesGroup.add(pn);
				}
			}
			Iterator itRest = packNoteGroup.getAllPackingNoteLines().iterator();
			int percBase = 0;
			int percSupp = 0;
			int newPerc = 0;
			// Reversed so the remaining lines are tried first against the most recently made
			// notes; reversed back after the top-up pass to restore load order.
			Collections.reverse(packNotesGroup);
			while (itRest.hasNext()) {
				pnl = (PackingNoteLine) itRest.next();
				Iterator itNotes = packNotesGroup.iterator();
				while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
					PackingNote pnn = (PackingNote) itNotes.next();
					// zoek naar de eerste pakbon waar restant pasbaar is
					Iterator itNoteLines = pnn.getAllPackingNoteLines().iterator();
					boolean toBeFilled = false;
					double toFillPerc = 100.0;
					newPerc = 0;
					percBase = 0;
					percSupp = 0;
					while (itNoteLines.hasNext()) {
						PackingNoteLine noteLine = (PackingNoteLine) itNoteLines.next();
						double volumeFactor = noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 : pnn
								.getTransportArticle().getVolumeFactor();
						double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100.0;
						if (noteLine.getProduct().getPackingProductType() == 1) {
							// Base fill percent is measured against the capacity reduced by the
							// max fill percentage. Example: 16 of 40 with volume 1.0 and fill 80%
							// is round(16*100/32) = 50.
							percBase += Math
									.round((noteLine.getToBeDeliveredAmount() / (double) noteLine.getBundleQty()) * 100.0
											/ ((double) noteLine.getProduct().getMaxCartQty() * fillPerc));
						} else {
							percSupp += Math.round((noteLine.getToBeDeliveredAmount() / (double) noteLine.getBundleQty())
									* 100.0 / ((double) noteLine.getProduct().getMaxCartQty() * volumeFactor));
						}
					}
					// A supplement may fill up to 100% of the cart: the base percent is scaled
					// back by the max fill percentage and the existing supplement percent is
					// subtracted. Example: fill 80, percBase 50, percSupp 10 gives 100 - 40 - 10 =
					// 50. A base line may only fill to 100% of its already reduced capacity.
					if (pnl.getProduct().getPackingProductType() == 2) {
						newPerc = 100 - (int) Math.round(((double) pnn.getTransportArticle().getMaxFillPercentage() * percBase)
								/ 100.0) - percSupp;
					} else {
						newPerc = 100 - percBase;
					}
					if (newPerc > 0) {
						toBeFilled = true;
						double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
								.getTransportArticle().getVolumeFactor();
						maxFillQty = (int) ((double) pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100.0);
						PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
						prevRejects = pnl2.getNoChargePrevRejected();
						prevShortages = pnl2.getNoChargePrevShortage();
						pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
						pnl.setHeavySoilQty(0);
						// The top-up is capped at what remains, rounded down to whole bundles.
						if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
							maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
						}
						pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2
								.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
						pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount()
								: pnl.getQtySold());
						pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
						if (pnl2.getDeliveredAmount() > 0) {
							pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
						}
						if (pnl2.getDeliveredCogQty() > 0) {
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						}
						// standard
						if (pnl2.getStandardAmount() > 0) {
							if (pnl2.getToBeDeliveredAmount() <= pnl2.getStandardAmount()) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							}
						} else {
							pnl2.setStandardAmount(0);
						}
						// prevRejects
						if (prevRejects > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
								pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
								prevRejects -= pnl2.getNoChargePrevRejected();
							} else {
								pnl2.setNoChargePrevRejected(prevRejects);
								prevRejects = 0;
							}
						} else {
							pnl2.setNoChargePrevRejected(0);
						}
						// prevShortages
						if (prevShortages > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
								pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
								prevShortages -= pnl2.getNoChargePrevShortage();
							} else {
								pnl2.setNoChargePrevShortage(prevShortages);
								prevShortages = 0;
							}
						} else {
							pnl2.setNoChargePrevShortage(0);
						}
						// variation: kijken of er nog wat over is geweest van die in de volgende pakbon (reeks)
						pnl2.setVariationAmount((pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount()) ? pnl2
								.getToBeDeliveredAmount() : pnl.getVariationAmount());
						// The variation is capped so standard + variation never exceeds the line's
						// delivered amount.
						if (pnl2.getStandardAmount() + pnl2.getVariationAmount() > pnl2.getToBeDeliveredAmount()) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						}
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);
						if (pnl2.getToBeDeliveredAmount() != 0) {
							pnn.addPackingNoteLine(pnl2);
						}
					} // newperc > 0
				} // while tobedelivered>0
				if (pnl.getToBeDeliveredAmount() == 0) {
					itRest.remove();
				}
			} // itRest
			Collections.reverse(packNotesGroup);
			// zolang nog niet alles verdeeld is ...
			while (packNoteGroup.getAllPackingNoteLines().isEmpty() == false) {
				pnl = (PackingNoteLine) packNoteGroup.getAllPackingNoteLines().get(0);
				pn = makePackingNote(trans, packNoteGroup, false);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					packNotesGroup.add(pn);
				}
			}
			packNotes.addAll(packNotesGroup);
		} // j
		if (pn0 != null) {
			pn0.setLoadSequenceNr(loadsSequenceNr++);
			packNotes.add(pn0);
		}
		return packNotes;
	}
}
