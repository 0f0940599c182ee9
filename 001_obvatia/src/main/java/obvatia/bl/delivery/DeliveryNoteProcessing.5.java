package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeliveryNoteProcessing extends MethodObject {

	private boolean fromBatchDeliveryNote;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Builds the sorted list of distribution points for one customer. With a delivery point map,
	 * the points come from lookups. Without one, they are taken from the departments and
	 * distributionPoints lists, and matched entries are removed from those caller-owned lists.
	 */
	public ArrayList<DistributionPoint> getDistinctDistributionPoints(Transaction trans, long customerId, Date deliveryDate,
			long routeControlID, HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			ArrayList departments, ArrayList distributionPoints, long processingBusinessUnitId)
			throws ServerArchipelException {
		ArrayList<DistributionPoint> distributionPointsList = new ArrayList<DistributionPoint>();
		DistributionPointLink dip = null;
		DistributionPoint distribPoint = null;

		if (customerDeliverypointsToBeProcessed != null) {
			Long key = customerId;
			ArrayList<DeliveryPoint> list = customerDeliverypointsToBeProcessed.get(key);

			boolean allDeliveryPoints = false;
			// && binds tighter than ||, so this means "no entry for the customer, or exactly one
			// entry whose ID is 0 or negative". Either case stands for all of the customer's
			// delivery points.
			if (list == null || list.size() == 1 && list.get(0).getID() <= 0L) {
				allDeliveryPoints = true;
			}

			ArrayList distribPointsPerDelPoint = null;
			if (allDeliveryPoints) {
				// -1L is passed as the delivery point ID because every delivery point is wanted
				// here.
				distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(trans, customerId,
						-1L, true, false);
				if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
					DistributionPoint dip5;
					for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
						dip5 = (DistributionPoint) it5.next();
						distribPoint = new DistributionPoint(dip5.getID());
						distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
						distribPoint.setDepartment(dip5.getDepartment());
						// In the all-points case the delivery point comes from the lookup result.
						// In the other branch it is the requested one.
						distribPoint.setDeliveryPoint(dip5.getDeliveryPoint());
						if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
							distributionPointsList.add(distribPoint);
						}
					}
				}
			} else {
				// Each requested delivery point is looked up twice: once for its configured
				// points, then for points found in scans.
				for (Iterator<DeliveryPoint> itDeliverypoint = list.iterator(); itDeliverypoint.hasNext();) {
					DeliveryPoint deliveryPoint = itDeliverypoint.next();
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForCustomerDelivPoint(trans, customerId,
							deliveryPoint.getID(), true, false);
					if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
						DistributionPoint dip5;
						for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
							dip5 = (DistributionPoint) it5.next();
							distribPoint = new DistributionPoint(dip5.getID());
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
								distributionPointsList.add(distribPoint);
							}
						}
					}

					// Adds points seen in delivery scans for this date, route and business unit.
					// Duplicates of the first lookup are skipped by the comparison below.
					distribPointsPerDelPoint = pdDistributionPoint.getDistributionPointForDeliveryScan(trans, customerId,
							deliveryPoint.getID(), deliveryDate, routeControlID, processingBusinessUnitId);
					if (distribPointsPerDelPoint != null && distribPointsPerDelPoint.size() > 0) {
						DistributionPoint dip5;
						for (Iterator it5 = distribPointsPerDelPoint.iterator(); it5.hasNext();) {
							dip5 = (DistributionPoint) it5.next();
							distribPoint = new DistributionPoint(dip5.getID());
							distribPoint.setDistributionPointNumber(dip5.getDistributionPointNumber());
							distribPoint.setDepartment(dip5.getDepartment());
							distribPoint.setDeliveryPoint(deliveryPoint);
							if (!distribPoint.compareDistributionPointAndDeliveryPoint(distributionPointsList)) {
								distributionPointsList.add(distribPoint);
							}
						}
					}
				}
			}
		} else {
			// This branch requires departments and distributionPoints to be non-null. Both lists
			// are changed in place.
			DepartmentLink dep = null;
			boolean excludeCurrentDep;
			long newDepId;
			long departmentID = -1L;

			Iterator itDip = null;
			for (Iterator itDep = departments.iterator(); itDep.hasNext();) {
				dep = (DepartmentLink) itDep.next();
				departmentID = dep.getID();

				for (itDip = distributionPoints.iterator(); itDip.hasNext();) {
					dip = (DistributionPointLink) itDip.next();
					// A point without a department link gets -1, so it only matches a department
					// whose ID is -1.
					newDepId = -1L;
					if (dip.getDepartmentLink() != null) {
						newDepId = dip.getDepartmentLink().getID();
					}
					if (newDepId != departmentID) {
						continue;
					}

					distribPoint = new DistributionPoint(dip.getID());
					// Uses contains, so duplicates are decided by DistributionPoint equality, not
					// by the point-and-delivery-point comparison used above.
					if (!distributionPointsList.contains(distribPoint)) {
						pdDistributionPoint.loadDepartmentInfo(trans, distribPoint);
						distribPoint.setDeliveryPoint(dip.getDeliveryPoint());

						distributionPointsList.add(distribPoint);
					}
					// A matched point is removed so later departments do not pick it up again. The
					// -1 placeholder stays for every department.
					if (dip.getID() != -1L) {
						itDip.remove();
					}
				}

				excludeCurrentDep = false;
				// A department is consumed when it has no customer link or belongs to this
				// customer.
				if (dep.getCustomerLink() == null || dep.getCustomerLink() != null && dep.getCustomerLink().getID() == customerId) {
					excludeCurrentDep = true;
				}

				// In batch mode the -1 placeholder department is kept in the caller's list.
				if (excludeCurrentDep && (!fromBatchDeliveryNote || dep.getID() != -1L)) {
					itDep.remove();
				}
			}

		}
		// Both branches return the list in the order MyDistributionPointComparator defines.
		Collections.sort(distributionPointsList, new MyDistributionPointComparator());
		return distributionPointsList;
	}

	/**
	 * Merges addedList into parentlist, skipping scans with an equal product, then re-sorts the
	 * whole parent list. parentlist is modified in place.
	 */
	private void addListDeliveryScans(List<DeliveryScan> parentlist, List<DeliveryScan> addedList) {
		for (DeliveryScan addDs : addedList) {
			if (!(containsDeliveryScan(parentlist, addDs))) {
				parentlist.add(addDs);
			}
		}
		Collections.sort(parentlist, new DeliveryScanComparator());
	}

	/**
	 * Orders scans by distribution point, delivery point, product, size, finishing method and
	 * unique item. A level is treated as equal when either scan's link is null. The later links
	 * must be non-null.
	 */
	private final static class DeliveryScanComparator implements Comparator {
		@Override
		public int compare(Object ds1, Object ds2) {
			if (ds1 instanceof DeliveryScan && ds2 instanceof DeliveryScan) {
				DeliveryScan del1 = (DeliveryScan) ds1;
				DeliveryScan del2 = (DeliveryScan) ds2;
				int comp1 = 0;
				if (del1.getDistributionPointLink() != null && del2.getDistributionPointLink() != null) {
					comp1 = ABSUtil.compareLongs(del1.getDistributionPointLink().getID(), del2.getDistributionPointLink()
							.getID());
				}
				if (comp1 != 0) {
					return comp1;
				}
				int comp2 = 0;
				if (del1.getDeliveryPointLink() != null && del2.getDeliveryPointLink() != null) {
					comp2 = ABSUtil.compareLongs(del1.getDeliveryPointLink().getID(), del2.getDeliveryPointLink().getID());
				}
				if (comp2 != 0) {
					return comp2;
				}
				int comp3 = ABSUtil.compareLongs(del1.getProductLink().getID(), del2.getProductLink().getID());
				if (comp3 != 0) {
					return comp3;
				}
				int comp4 = ABSUtil.compareLongs(del1.getSizeDefinitionLink().getID(), del2.getSizeDefinitionLink().getID());
				if (comp4 != 0) {
					return comp4;
				}
				int comp5 = ABSUtil.compareLongs(del1.getFinishingMethod().getID(), del2.getFinishingMethod().getID());
				if (comp5 != 0) {
					return comp5;
				}
				return ABSUtil.compareLongs(del1.getUniqueItemLink().getID(), del2.getUniqueItemLink().getID());
			} else {
				// Any object that is not a DeliveryScan sorts as smaller.
				return -1;
			}
		}
	}

	/**
	 * Linear scan, so merging n scans into m costs about n*m equalProductTo calls.
	 */
	private boolean containsDeliveryScan(List<DeliveryScan> scans2, DeliveryScan scan) {
		for (int i = 0; i < scans2.size(); i++) {
			DeliveryScan initialScan = scans2.get(i);
			if (initialScan.equalProductTo(scan)) {
				return true;
			}
		}
		return false;
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors) throws Exception {
		// The default here is decrementScanTimestamp = true.
		return processDeliveryScans(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc, plantDepartmentID,
				bjc, errors, true);
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors, boolean decrementScanTimestamp) throws Exception {
		// Defaults: no full outscan sort, no process or internal business unit, packing notes
		// finalized, no internal plant department, one colli.
		return processDeliveryScans(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc, plantDepartmentID,
				bjc, errors, decrementScanTimestamp, false, -1L, -1L, true, -1L, 1);
	}

	// Check if the PutUpType should be defaulted from the PLPC
	private void testAndSetPutUpType(Transaction trans, PackingNote pn, PackingNoteLine pnl) throws ServerArchipelException {
		// The put-up type is only overridden for batch delivery notes. A missing customer is
		// passed as -1L.
		if (fromBatchDeliveryNote) {
			pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans,
					pn.getDeliveryDate(),
					pn.getCustomer() != null ? pn.getCustomer().getID() : -1L,
					pnl.getProduct().getID(),
					pnl.getSizeDefinition().getID(),
					pnl.getFinishingMethod().getID()));
		}
	}

	private boolean processDeliveryScans(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
			Date deliveryDate, PlantDepartment plantDepartment, RouteControl rc, long plantDepartmentID, BatchJobContent bjc,
			ArrayList errors, boolean decrementScanTimestamp, boolean showallOutscanSort, long processBU,
			long internalBusinessUnitId, boolean finalizePackingNotes, long internalPlantDepartmentId, int noOfColli)
			throws Exception {
		// Reports only whether at least one packing note was produced. The notes themselves are
		// not returned.
		ArrayList packingNotes = processDeliveryScansToPN(trans, scans, proxyPL, employeeID, deliveryDate, plantDepartment, rc,
				plantDepartmentID, bjc, errors, decrementScanTimestamp, showallOutscanSort, processBU, internalBusinessUnitId,
				finalizePackingNotes, internalPlantDepartmentId, true, noOfColli, -1L);
		if (packingNotes != null && packingNotes.size() > 0) {
			return true;
		}
		return false;
	}

}
