package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {

	private IPDProduct pdProduct;

	public class MaxCartException extends RuntimeException {
		public MaxCartException(String message) {
			super(message);
		}
	}

	/**
	 * Muta din packNote intr-un packing note nou liniile cu secventa data, pana
	 * cand CRT-ul este umplut. Intoarce null daca nu a fost mutata nicio linie.
	 */
	private PackingNote old_makePackingNote(Transaction trans, PackingNote packNote, int sequence)
			throws ServerArchipelException {

		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		pn.setAllPNContainers(packNote.getAllPNContainers());

		int currentPercentage = 0;

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine pnl;
		while (it.hasNext()) {

			pnl = (PackingNoteLine) it.next();

			if (pnl.getPackingSequence() == sequence) {

				// Sequence 0 means no sequence, so the whole line moves and no capacity limit
				// applies.
				if (sequence != 0) {
					if (pnl.getProduct().getMaxCartQty() == 0) {
						// produsul nu are o cantitate maxima per CRT
						pdProduct.loadInfo(trans, pnl.getProduct());
						// A sequenced line whose product has a max cart quantity of 0 cannot be
						// sized, so generation stops with this exception.
						throw new MaxCartException(
								"Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
					} else {
						// The quantity as a rounded whole percentage of one CRT. Example: 7 of 20
						// gives 35. Lines are taken only while the running sum stays at or under
						// 100.
						int newPerc = (int) Math
								.round((pnl.getToBeDeliveredAmount() * 100) / (double) pnl.getProduct().getMaxCartQty());

						// sunt spatiu de mai mult produs ?
						if (newPerc + currentPercentage <= 100) {
							if (pnl.getDeliveredAmount() > 0) {
								// Only a nonzero delivered amount is replaced by the planned
								// amount, so 0 stays 0.
								pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
							}
							if (pnl.getDeliveredCogQty() > 0) {
								pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
							}
							pnl.setVariationAmount(pnl.getToBeDeliveredAmount() - pnl.getStandardAmount());

							// copie produsul in packing
							pn.getAllPackingNoteLines().add(pnl);
							// il sterg din desfasurator
							it.remove();

							// actualizez procent
							currentPercentage += newPerc;

							// CRT a fost umplut
							if (currentPercentage == 100) {
								return pn;
							}
						} else {
							// continua lucrul in CRT-ul urmator
							return pn;
						}
					}
				} else {
					// fara secventa: linia se muta fara calcul de procent
					pn.getAllPackingNoteLines().add(pnl);
					// il sterg din desfasurator
					it.remove();
				}
			}
		}
		// nu mai sunt produse
		if (pn.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn;
		}
	}

	/**
	 * Muta (sau imparte) liniile din packNote intr-un packing note nou, pana cand
	 * articolul de transport este umplut. Intoarce null daca nu a fost mutata nicio
	 * linie.
	 */
	private PackingNote makePackingNote(Transaction trans, PackingNote packNote, boolean onlyBase)
			throws ServerArchipelException {

		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		pn.setAllPNContainers(packNote.getAllPNContainers());

		double currentPercentage = 0;

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine prevPnl = null;
		PackingNoteLine pnl = null;
		PackingNoteLine pnl2 = null;
		boolean isBase = false;
		boolean overfill;

		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();

			if (pnl.getProduct().getPackingProductType() == 1) {
				isBase = true;
			} else if (onlyBase) {
				// With onlyBase, a non-base line is swapped for the line held back earlier, so
				// only that postponed line is retried. If nothing was held back, the note is
				// returned as it stands.
				pnl = prevPnl;
				prevPnl = null;
				if (pnl == null) {
					return pn;
				}
			}
			// Work is done on a copy. The source line pnl is only trimmed or removed once the copy
			// is accepted, so a line that is skipped stays whole for the next note.
			pnl2 = (PackingNoteLine) pnl.makeCopy();
			pnl2.setVariationAmount(pnl.getVariationAmount());

			int prevRejects = pnl2.getNoChargePrevRejected();
			int prevShortages = pnl2.getNoChargePrevShortage();

			// Heavy soil quantity is cleared on the source line for every line visited, whether or
			// not it is moved.
			pnl.setHeavySoilQty(0);

			double newPerc = 0;

			double aux;
			double volumeFactor;
			double fillPerc;
			int maxFillPerc;
			int maxFillQty;
			int noOfNotes;

			// factorul de volum al articolului de transport (1 daca linia il ignora)
			volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1.0
					: packNote.getTransportArticle().getVolumeFactor();
			// aflam procentual cat de mult articolul de transport este umplut de
			// procentual produs
			fillPerc = volumeFactor * packNote.getTransportArticle().getMaxFillPercentage() / 100d;

			// procentul ocupat de cantitatea asta din acest produs
			newPerc = ((double) pnl.getToBeDeliveredAmount() / pnl.getBundleQty() * 100)
					/ (pnl.getProduct().getMaxCartQty()
							* ((pnl.getProduct().getPackingProductType() == 1) ? fillPerc
									: volumeFactor));
			maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage();
			aux = pnl.getProduct().getMaxCartQty() * volumeFactor * maxFillPerc;
			maxFillQty = (int) aux;

			// The int cast truncates a fraction such as 0.4 to 0. Forcing it to 1 keeps noOfNotes
			// from dividing by zero when there is some capacity.
			if (maxFillQty == 0 && aux > 0) {
				maxFillQty = 1;
			}
			// Integer division gives how many full loads the line fills; 0 means it fits in less
			// than one load. Example: 250 to deliver, maxFillQty 20, bundle 10 gives 250 / 200 =
			// 1. A zero maxCartQty or bundleQty makes the divisor 0 and throws
			// ArithmeticException.
			noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
			if (isBase && pnl.getProduct().getPackingProductType() == 2) {
				// procentul curent se raporteaza la procentul maxim de umplere
				// al articolului de transport
				currentPercentage = (packNote.getTransportArticle().getMaxFillPercentage() * currentPercentage) / 100;
				isBase = false;
			}
			overfill = false;
			if (newPerc > 100) {

				// procentual in CRT
				newPerc = 100 - currentPercentage;

				// Whole units that fit in the space left, truncated toward zero. Only full bundles
				// are moved.
				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor
						/ 100);
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				if (noOfBundles <= 0) {
					// continua lucrul in CRT-ul urmator
					continue;
				} else {
					int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

					pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
					// Overfill means the remaining space was taken exactly in full bundles.
					// Otherwise newPerc is scaled down to the quantity really moved.
					overfill = (qtyToFit == qtyToBeDelivered);
					// actualizez procentul
					if (!overfill) {
						if (qtyToFit != 0) {
							newPerc = newPerc * qtyToBeDelivered / qtyToFit;
						}
					}
				}
			}

			// sunt spatiu de mai mult produs ?
			if (newPerc > 0 && newPerc + currentPercentage <= 100) {
				if (pnl2.getDeliveredAmount() > 0) {
					pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
				}
				if (pnl.getDeliveredCogQty() > 0) {
					pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
				}

				// copie produsul in packing
				pn.getAllPackingNoteLines().add(pnl2);

				// The copy takes the whole remaining quantity, so the source line is removed.
				// Otherwise the source keeps the remainder.
				if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
					if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					} else {
						pnl2.setVariationAmount(pnl.getVariationAmount());
					}

					// il sterg din desfasurator
					it.remove();
				} else {

					// The standard amount is split first. The copy takes up to its delivered
					// quantity and the source keeps the rest in stdQty.
					int stdQty = pnl.getStandardAmount();

					if (stdQty > 0) {

						if (pnl2.getToBeDeliveredAmount() <= stdQty) {
							pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							stdQty -= pnl2.getStandardAmount();
						} else {
							pnl2.setStandardAmount(stdQty);
							pnl.setStandardAmount(0);
							stdQty = 0;
						}
					} else {
						pnl2.setStandardAmount(0);
					}
					// The copy's variation is the part of its quantity above its standard share,
					// capped at the source's variation. The source keeps the difference.
					if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					} else {
						pnl2.setVariationAmount(pnl.getVariationAmount());
					}

					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
					pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
					pnl.setStandardAmount(stdQty);
				}

				// Free-of-charge previous rejects are handed to the copy up to its quantity, and
				// the leftover stays on the source below.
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

				// actualizez procent
				currentPercentage += newPerc;

				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);

				// CRT a fost umplut
				if (currentPercentage == 100) {
					return pn;
				}
			} else if ((newPerc > 0) && (newPerc + currentPercentage) > 100) {

				// procentual in CRT
				newPerc = 100 - currentPercentage;

				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor
						/ 100);
				// A line that only partly fits and would not fill even one full load is held back
				// in prevPnl while more lines follow, so that a smaller line can take the space
				// instead of splitting this one.
				if ((qtyToFit < pnl.getToBeDeliveredAmount()) && (noOfNotes == 0 && it.hasNext()) ) {
					// amanam linia si incercam urmatoarea comanda
					prevPnl = pnl;
					continue;
				}
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				if (noOfBundles <= 0) {
					// continua lucrul in CRT-ul urmator
					continue;
				} else {
					int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

					pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
					overfill = (qtyToFit == qtyToBeDelivered);

					if (pnl2.getDeliveredAmount() > 0) {
						pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
					}
					if (pnl.getDeliveredCogQty() > 0) {
						pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
					}

					// copie produsul in packing
					pn.getAllPackingNoteLines().add(pnl2);

					if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
						if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						} else {
							pnl2.setVariationAmount(pnl.getVariationAmount());
						}

						// il sterg din desfasurator
						it.remove();
					} else {

						int stdQty = pnl.getStandardAmount();

						if (stdQty > 0) {

							if (pnl2.getToBeDeliveredAmount() <= stdQty) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
								stdQty -= pnl2.getStandardAmount();
							} else {
								pnl2.setStandardAmount(stdQty);
								pnl.setStandardAmount(0);
								stdQty = 0;
							}
						} else {
							pnl2.setStandardAmount(0);
						}
						if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						} else {
							pnl2.setVariationAmount(pnl.getVariationAmount());
						}

						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setStandardAmount(stdQty);
					}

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

					pnl.setNoChargePrevRejected(prevRejects);
					pnl.setNoChargePrevShortage(prevShortages);
					// Delivered-excluding-excess is split the same way: the copy gets at most its
					// quantity and the source keeps the rest. Only this branch does this split.
					pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount()
							? pnl2.getToBeDeliveredAmount()
							: pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());

					// actualizez procent
					if (!overfill && qtyToFit != 0) {
						// Without overfill, the added percentage is scaled by moved/fitted. With
						// an exact fit the load is treated as full, so the note is closed.
						currentPercentage += newPerc * qtyToBeDelivered / qtyToFit;
					} else {
						currentPercentage = 100;
					}

					// CRT a fost umplut
					if (currentPercentage == 100) {
						return pn;
					}
				}
			}
		}
		// nu mai sunt produse
		if (pn.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn;
		}
	}

	/**
	 * Moves every line whose product has a max cart quantity of 0 into pn0, creating pn0 from
	 * packNote when it is null. Those lines cannot be sized by percentage. Returns null if nothing
	 * was collected.
	 */
	private PackingNote addProductsWithZeroMaxCartQty(Transaction trans, PackingNote pn0, PackingNote packNote) {

		if (pn0 == null) {
			pn0 = (PackingNote) packNote.makeCopy();
			pn0.setAllPackingNoteLines(new ArrayList<>());
			pn0.setAllPNContainers(packNote.getAllPNContainers());
		}

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			if (pnl.getProduct().getMaxCartQty() == 0) {
				// copie produsul in packing
				pn0.getAllPackingNoteLines().add(pnl);
				// il sterg din desfasurator
				it.remove();
			}
		}
		if (pn0.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn0;
		}
	}

	/**
	 * Cerceteaza in arrayList si intoarce packing note-ul cu acelasi
	 * FinishingMethod,SizeDefinition si Product (daca exista altfel intoarce
	 * primul)
	 */
	private PackingNote getMatchingPackingNote(DeliveryVariations delVars, ArrayList notes) {

		// An empty list gives null. Any non-empty list always yields a note.
		if (notes.size() == 0) {
			return null;
		}

		// caut dupa acelasi produs
		Iterator it = notes.iterator();
		Iterator itLines;
		PackingNote pn;
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			itLines = pn.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()) {
				pnl = (PackingNoteLine) itLines.next();
				// A match needs product, size definition and finishing method IDs to be equal. The
				// first matching note wins, and when nothing matches the first note is returned.
				if (delVars.getProduct().getID() == pnl.getProduct().getID()
						&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
						&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
					return pn;
				}

			}
		}
		return (PackingNote) notes.get(0);
	}

	/**
	 * Cerceteaza in arrayList si intoarce linia de packing note cu acelasi
	 * FinishingMethod,SizeDefinition si Product da null in caz ca nu o gaseste.
	 */
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations delVars, ArrayList notes) {

		// Returns the first line matching on product, size and finishing IDs. A null or empty
		// list, or no match, gives null.
		if (notes == null || notes.size() == 0) {
			return null;
		}

		// caut dupa acelasi produs
		Iterator it = notes.iterator();
		Iterator itLines;
		PackingNoteLine pnl;
		PackingNote pn;
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
				itLines = pn.getAllPackingNoteLines().iterator();
				while (itLines.hasNext()) {
					pnl = (PackingNoteLine) itLines.next();
					if (delVars.getProduct().getID() == pnl.getProduct().getID()
							&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
							&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
						return pnl;
					}

				}
			}
		}
		return null;
	}

	private ArrayList addLinesToPackingNote(ProxyCallbackProgressListener pl, Transaction trans,
			PackingNote packingNote, PackingNote packingNoteStr, ArrayList stdDelLines, ArrayList delVarLines,
			boolean generateZeroLines, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
			boolean includeHolidayUsageFactor, int deliveriesType)
			throws ServerArchipelException {
		// Passes null and -1L for the two extra arguments of the fuller overload.
		return addLinesToPackingNote(pl, trans, packingNote, packingNoteStr, stdDelLines, delVarLines,
				generateZeroLines, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
				null, -1L, deliveriesType);
	}

}
