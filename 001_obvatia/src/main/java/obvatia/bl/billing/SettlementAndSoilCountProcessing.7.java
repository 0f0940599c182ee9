package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWashingProcessAlternative;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class SettlementAndSoilCountProcessing extends MethodObject
{
	private Session session;

	IPDDistributionPoint pdDistributionPoint;

	IPDUnrelatedLoan pdUnrelatedLoan;
	IPDStop pdStop;
	IPDProductListPerCustomer pdProductListPerCustomer;
	IPDBusinessUnit pdBusinessUnit;
	IPDSoilCount pdSoilCount;
	IPDSoilCountLine pdSoilCountLine;
	IPDProductFinishingMethod pdProductFinishingMethod;
	IPDCustomerActivities pdCustomerActivities;
	IPDWashingProcessAlternative pdWashingProcessAlternative;

	//Soil Count
	private int soilCountCheckDelScheme;
	/**
	 * Gibt eine ArrayList mit allen SoilCount Objekten wieder
	 * @return ArrayList mit SoilCount Objekten
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(Transaction trans, RouteControl routeControl, boolean loadDeliveryScheme, boolean loadCircInv, long stop_id, boolean isForRouteAssistant) throws ServerArchipelException
	{
		try
		{
			boolean onlyExisting = false;
			// A real stop_id means only lines already stored are read. No lines are built from the
			// product list, and nothing is stored or committed.
			if (stop_id != -1)
				onlyExisting = true;

			boolean hasInternalCalc = false;

			try
			{
				// If the module lookup fails, the error is handled here and processing continues
				// without internal calculation.
				hasInternalCalc = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			ArrayList soilCounts = new ArrayList();
			/*
			 * für jede DistributionPoint
			 */
			ArrayList dipPerRouteControl = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(trans, routeControl.getID(), stop_id);

			// An empty route control gives an empty list, not null.
			if (dipPerRouteControl == null || dipPerRouteControl.size() <= 0)
				return soilCounts;

			// The customer's first stop is remembered across distribution points. The stops query
			// runs again only when the customer ID changes. Distribution points of one customer
			// therefore share a stop only while they come one after another in the list.
			long previousCustomerID = -1;
			Stop firstStopPerCustomer = null;

			Iterator itDip = dipPerRouteControl.iterator();
			while (itDip.hasNext())
			{
				DistributionPoint dip = (DistributionPoint) itDip.next();
				// This may create and store missing soil counts, one per processing BU, before the
				// loop below reads them.
				ArrayList soilCountsPerDP = getAllSoilCount(trans, dip.getID(), routeControl.getDrivingDate(), hasInternalCalc, null, dip.getDepartment().getCustomer().getID());
				/*
				 * Für jede Zeile im DB
				 */
				Iterator itSCL = soilCountsPerDP.iterator();
				while (itSCL.hasNext())
				{
					SoilCount soilCount = (SoilCount) itSCL.next();
					// The soil count from the list is passed in, so the overload only reloads it,
					// unless isForRouteAssistant, which makes it fetch and pick again.
					soilCount = getSoilCount(trans, dip.getID(), dip.getDepartment().getCustomer().getID(), routeControl.getDrivingDate(), loadDeliveryScheme, loadCircInv, onlyExisting, false, soilCount, hasInternalCalc, null, isForRouteAssistant);
					// A stop found for the delivery point itself takes priority over the
					// customer's first stop.
					Stop stop = pdStop.getFirstStopForDeliveryPoint (trans, dip.getDepartment().getCustomer().getID(), routeControl.getID(), dip.getDeliveryPoint().getID());
					// Set distribution point to soil count so later it can be used in settlement
					soilCount.setDistributionPoint(dip);

					// In an case when several DPs are related to the same customer then the same stop is assigned to each DP even if
					// this DP is not filled into current soil count (and not actually related to current stop)
					// now new stop loaded only if customer is changed, otherwise first stop of the customer is assigned
					if (previousCustomerID != dip.getDepartment().getCustomer().getID()) {
						ArrayList stops = pdStop.getStopsForCustomerInRouteControl (trans, dip.getDepartment().getCustomer().getID(), routeControl.getID(), true);
						// The first stop in the returned list stands for the whole customer.
						firstStopPerCustomer = (Stop) stops.get(0);
					}
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					// This must be updated after the comparison above, or every change of customer
					// would be missed.
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;

		}
		catch (Exception e)
		{
			// After a handled error the caller gets null, not a partial list.
			ExceptionHandlerServer.handle(e);
		}
		// Callers must cope with null here, unlike the empty list for a route with no distribution
		// points.
		return null;
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, false, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, false, null);
	}

	protected ArrayList getAllSoilCount(Transaction trans, long dipID, Date date, boolean forInternalCalc, BusinessUnit processingBU) throws ServerArchipelException
	{
		// Customer ID 0 is passed on to the business unit lookups as given.
		return getAllSoilCount(trans, dipID, date, forInternalCalc, processingBU, 0);
	}

	/**
	 * Returns every soil count for the distribution point and date, and first creates a stored one
	 * for each processing BU that has none yet.
	 */
	protected ArrayList getAllSoilCount(Transaction trans, long dipID, Date date, boolean forInternalCalc, BusinessUnit processingBU, long customerID) throws ServerArchipelException
	{
		ArrayList soilCountList = new ArrayList();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
		sc.addCondition("countDate", 1, date, 9);
		if (forInternalCalc)
			sc.addCondition("forInternalCalc", 1, Long.valueOf(-1), 9);
		soilCountList = pdSoilCount.getCollection(trans,sc);

		if (forInternalCalc)
		{
			// The internal BU list depends on the current session BU as well as the customer.
			ArrayList<BusinessUnit> buList = pdCustomerActivities.getAllInternalRelatedBU(trans, session.getCurrentBusinessUnit().getID(), customerID);

			// Each BU gets at most one soil count. A BU repeated in the list is not created twice,
			// because new counts are appended to the list being searched.
			for (int i = 0; i < buList.size(); i++)
			{
				boolean create = true;
				/**
				 * check wether a corresponding SoilCount already exists. In case it exists the loop is jumpt over
				 */
				if (soilCountList != null && soilCountList.size() > 0)
				{
					for (int j = 0; j < soilCountList.size(); j++)
					{
						SoilCount slc = (SoilCount) soilCountList.get(j);
						if (slc.getProcessBusinessUnit().getID() == (buList.get(i)).getID())
						{
							create = false;
							break;
						}
					}
				}
				if (create)
				{
					SoilCount soilCount = null;
					soilCount = new SoilCount();
					soilCount.setDistributionPoint(new DistributionPoint(dipID));
					soilCount.setCountDate(date);
					soilCount.setProcessBusinessUnit(buList.get(i));
					// The new row is created first, then reloaded, so the returned object carries
					// its database ID and stored details.
					soilCount.setID(pdSoilCount.create(trans, soilCount));
					pdSoilCount.loadInfo(trans,soilCount);
					soilCountList.add(soilCount);
				}
			}
		}
		else
		{
			// Outside internal calculation, the BUs come from the customer's soiled product list
			// for the given date.
			ArrayList<BusinessUnit> buList = pdCustomerActivities.getAllProcessingBUForCustomerSoiledPLPC(trans, date, customerID);

			for (int i = 0; i < buList.size(); i++)
			{
				boolean create = true;
				/**
				 * check wether a corresponding SoilCount already exists. In case it exists the loop is jumpt over
				 */
				if (soilCountList != null && soilCountList.size() > 0)
				{
					for (int j = 0; j < soilCountList.size(); j++)
					{
						SoilCount slc = (SoilCount) soilCountList.get(j);
						if (slc.getProcessBusinessUnit().getID() == (buList.get(i)).getID())
						{
							create = false;
							break;
						}
					}
				}
				if (create)
				{
					SoilCount soilCount = null;
					soilCount = new SoilCount();
					soilCount.setDistributionPoint(new DistributionPoint(dipID));
					soilCount.setCountDate(date);
					soilCount.setProcessBusinessUnit(buList.get(i));
					soilCount.setID(pdSoilCount.create(trans, soilCount));
					pdSoilCount.loadInfo(trans,soilCount);
					soilCountList.add(soilCount);
				}
			}
		}

		return soilCountList;
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false, null);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, forInternalCalc, processingBU, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU, boolean isForRouteAssistant) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, forInternalCalc, processingBU, isForRouteAssistant, false, false, -1);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU, boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException
	{
		// This stays null when a soil count is passed in without isForRouteAssistant. The internal
		// calculation merge below then does nothing.
		ArrayList soilCountList = null;
		SelectionCriteria sc = new SelectionCriteria();
		if (fromSoilCountEntryPerCons)
			sc.addCondition("fromSoilCountEntryPerCons", -1, Long.valueOf(dipID), -1);

		// A soil count passed in is discarded and chosen afresh when called for the route
		// assistant.
		if (soilCount == null || isForRouteAssistant)
		{
			soilCountList = getAllSoilCount(trans, dipID, date, forInternalCalc, processingBU, customerID);

			if (soilCountList == null || soilCountList.size() < 1)
				return null;
			/**
			 * If more than one SoilCount is available, the soilCount of the current BU is selected
			 */
			boolean foundCurrentBU = false;
			// This is always true here, because an empty list has already returned null.
			if (soilCountList.size() != 0)
			{
				for (int i = 0; i < soilCountList.size(); i++)
				{
					soilCount = (SoilCount) soilCountList.get(i);
					// The soil count of the session's current BU is preferred. Otherwise the first
					// one is used.
					if (soilCount.getProcessBusinessUnit().getID() == session.getCurrentBusinessUnit().getID())
					{
						foundCurrentBU = true;
						break;
					}
				}
				// if the current BU cant be found yet the first soilCount is selected
				if (!foundCurrentBU)
					soilCount = (SoilCount) soilCountList.get(0);
			}
			else
				soilCount = new SoilCount();
		}

		ArrayList initialLines = null;
		// In internal calculation the lines of all BU soil counts are merged into the chosen one.
		if (forInternalCalc && soilCountList != null)
		{
			for (int i = 0; i < soilCountList.size(); i++)
			{
				SoilCount soilCountTemp = (SoilCount) soilCountList.get(i);
				soilCount.getAllSoilLines().addAll(pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), false, customerID, -1, calledFromCleanroomBatch ? date : null, true, calledFromCleanroomBatch, washingProcessID));
			}
		}
		else
			pdSoilCountLine.loadAll(trans, sc, soilCount.getID());

		initialLines = soilCount.getAllSoilLines();
		int delayevenexchange = 0;

		if (initialLines != null)
		{
			for (int i = 0; i < initialLines.size(); i++)
			{
				SoilCountLine soilCountLine = (SoilCountLine) initialLines.get(i);
				// Each existing line is synced with the product list's delayed even exchange. It
				// is written back only when the value differs.
				delayevenexchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(trans, customerID, soilCountLine.getProduct().getID(), soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
				if (soilCountLine.getDelayedEvenExchange() != delayevenexchange)
				{
					soilCountLine.setDelayedEvenExchange(delayevenexchange);
					pdSoilCountLine.store(trans,soilCountLine);
				}
			}
		}

		ArrayList allLines = new ArrayList();
		// New lines are built only when onlyExisting is false.
		if (!onlyExisting)
		{
			ArrayList allPLPC = null;
			if (!forInternalCalc)
			{
				allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(trans, dipID, customerID, date, soilCount.getID(), alsoLoanProd, soilCount.getProcessBusinessUnit().getID(), calledFromCleanroomBatch, washingProcessID);
			}
			else
			{
				allPLPC = pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(trans, dipID, customerID, date, soilCount, alsoLoanProd, calledFromCleanroomBatch, washingProcessID);
			}
			/**
			 * Only active delivery scheme articles are shown in the soil count if set in the setting.
			 */
			try
			{
				// The setting is read on every call. Any failure falls back to 0, so no filtering
				// on the delivery scheme takes place.
				soilCountCheckDelScheme = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTCHECKDELSCHEME");
			}
			catch (Exception exception)
			{
				ExceptionHandlerServer.handleWithLogOnly(exception, "Error getting system setting SOILCOUNTCHECKDELSCHEME");
				soilCountCheckDelScheme = 0;
			}

			if (soilCountCheckDelScheme == 1)
			{
				// Only setting value 1 turns on filtering by the active delivery scheme.
				allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(trans, allPLPC, dipID, date);
			}

			if (allPLPC != null)
			{
				Iterator it = allPLPC.iterator();
				while (it.hasNext())
				{
					ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
					// One new line is built for each product list entry. The same line counts and
					// flag are also set for unrelated loans further down.
					SoilCountLine scl = new SoilCountLine();
					scl.setSoilCount(soilCount);
					scl.setProduct(plpc.getProduct());
					scl.setSizeDefinition(plpc.getSizeDefinition());
					scl.setFinishingMethod(plpc.getFinishingMethod());
					scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					scl.setUnrelatedLoan(false);
					scl.setCountConverted(-999);
					scl.setCountKeyPad(-999);
					scl.setCountLightFrame(-999);
					scl.setCountAbused(0);
					scl.setPlpc(plpc);

					scl.setDbFlag('I');

					allLines.add(scl);
				}
			}

			// Get the Not related loans
			ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(trans, customerID, date, calledFromCleanroomBatch);

			// Unrelated loans, storing and redistribution all run only when a product list was
			// returned. A null product list skips all of them.
			if (allPLPC != null)
			{
				Iterator it = allUnrelatedLoans.iterator();
				while (it.hasNext())
				{
					UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
					SoilCountLine scl = new SoilCountLine();
					scl.setSoilCount(soilCount);
					scl.setProduct(unrelatedLoan.getProduct());
					scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());
					ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, unrelatedLoan.getProduct().getID(), true, false);
					// A loan product without a finishing method gets no line. Otherwise its first
					// finishing method is used.
					if (prodFinMeths == null || prodFinMeths.size() == 0)
						continue;
					scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
					scl.setUnrelatedLoan(true);
					// A line that already exists for this loan is not added a second time.
					if (pdSoilCountLine.getUnique(trans,scl) > -1)
					{
						continue;
					}
					scl.setCountConverted(-999);
					scl.setCountKeyPad(-999);
					scl.setCountLightFrame(-999);
					scl.setCountAbused(0);
					// try to get PLPC
					try
					{
						// A missing product list entry is handled and logged, and the line is kept
						// with no product list.
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,date, customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
						scl.setPlpc(plpc);
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
					if (calledFromCleanroomBatch)
					{
						if (scl.getPlpc() == null)
							scl.setPlpc(new ProductListPerCustomer());
						scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0.0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
					}

					scl.setDbFlag('I');

					long washingProcessToCheck = -1;
					// The washing process is compared only in cleanroom batches. The line's own
					// process wins over the product's, and -1 keeps the line without checking.
					if (calledFromCleanroomBatch && scl.getPlpc() != null)
						washingProcessToCheck = (scl.getPlpc().getWashProcess() != null) ? scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
					/*
					 * For choosen alternative
					 */
					if (washingProcessToCheck == -1 || pdWashingProcessAlternative.washingProcessMatchesAlternative(trans,washingProcessToCheck, washingProcessID))
						allLines.add(scl);
				}
				soilCount.setAllSoilLines(allLines);
				if (!forInternalCalc)
				{
					// The soil count is stored with its new lines, then reloaded to pick up its
					// stored details.
					pdSoilCount.store(trans,soilCount);
					pdSoilCount.loadInfo(trans,soilCount);
				}
				else
				{
					// In internal calculation the new lines are split across all BU soil counts by
					// the process BU of their product list entry. Lines without a product list
					// entry are dropped here.
					ArrayList allLinesTemp = new ArrayList();
					if (soilCountList != null && soilCountList.size() > 0)
					{
						for (int i = 0; i < soilCountList.size(); i++)
						{
							SoilCount soilCountTemp = (SoilCount) soilCountList.get(i);
							ArrayList soilLinesTemp = new ArrayList();
							for (int j = 0; j < allLines.size(); j++)
							{
								SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
								if (sclTemp.getPlpc() != null && sclTemp.getPlpc().getProcessBU_ID() == soilCountTemp.getProcessBusinessUnit().getID())
								{
									soilLinesTemp.add(sclTemp);
								}
							}
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							// Each BU soil count is stored with only its own lines, and those
							// lines are then reloaded from the database.
							pdSoilCount.store(trans,soilCountTemp);
							pdSoilCount.loadInfo(trans,soilCountTemp);

							if (loadCircInv)
								soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), true, customerID, dipID, date, true, calledFromCleanroomBatch, washingProcessID);
							else
								soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), false, customerID, -1, calledFromCleanroomBatch ? date : null, true, calledFromCleanroomBatch, washingProcessID);
							/**
							 * If set to load delivery scheme, the delivery scheme (BU) of the corresponding line is set. ONLY if a delivery scheme is in the soilcountline it will be used, also if it doesn't exist in the
							 * delivery scheme. If no DeliverySchemeArticle is set in the SoilCountLine than the one from the delivery Scheme is set.
							 */
							if (loadDeliveryScheme && soilLinesTemp != null && soilLinesTemp.size() > 0)
							{
								SoilCountLine soilcountline = null;
								Iterator itTemp = soilLinesTemp.iterator();
								while (itTemp.hasNext())
								{
									soilcountline = (SoilCountLine) itTemp.next();
									// the delivery scheme of the soil count is always the most important, even if it is null
									soilcountline.setDeliverySchemeToDisplay(soilcountline.getDeliveryScheme());
									// only if the soil count article is empty, the one of the delivery scheme is loaded.
									if (soilcountline.getDeliveryScheme() == null)
										soilcountline.setDeliverySchemeToDisplay(pdSoilCountLine.getDeliverySchemeForSoilCountLine(trans,date, dipID, soilcountline.getProduct().getID(), soilcountline.getSizeDefinition().getID(), soilcountline.getFinishingMethod().getID()));
								}
							}

							allLinesTemp.addAll(soilLinesTemp);
						}
					}
					// The result becomes the reloaded lines of all BU soil counts, not the lines
					// built above.
					allLines = allLinesTemp;
					if (soilCount.getProcessBusinessUnit() != null)
						soilCount.setProcessBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans,soilCount.getProcessBusinessUnit().getID()));
				}
			}


			// This commits the caller's transaction, which includes the lines, counts and delayed
			// exchange values stored above.
			trans.commit();
		}
		// Outside internal calculation the lines are always reloaded from the database, so the
		// result shows stored state rather than the objects built above.
		if (!forInternalCalc)
		{
			if (loadCircInv)
				allLines = pdSoilCountLine.loadAll(trans, sc, soilCount.getID(), true, customerID, dipID, date, false, calledFromCleanroomBatch, washingProcessID);
			else
				allLines = pdSoilCountLine.loadAll(trans, sc, soilCount.getID(), false, -1, -1, calledFromCleanroomBatch ? date : null, false, calledFromCleanroomBatch, washingProcessID);
			/**
			 * If set to load delivery scheme, the delivery scheme (BU) of the corresponding line is set. ONLY if a delivery scheme is in the soilcountline it will be used, also if it doesn't exist in the delivery
			 * Scheme. If no DeliverySchemeArticle is set in the SoilCountLine than the one from the delivery Scheme is set.
			 */
			if (loadDeliveryScheme && allLines != null && allLines.size() > 0)
			{
				SoilCountLine soilcountline = null;
				Iterator it = allLines.iterator();
				while (it.hasNext())
				{
					soilcountline = (SoilCountLine) it.next();

					// the delivery scheme of the soil count is always the most important, even if it is null
					soilcountline.setDeliverySchemeToDisplay(soilcountline.getDeliveryScheme());
					// only if the soil count article is empty, the one of the delivery scheme is loaded.
					if (soilcountline.getDeliveryScheme() == null)
						soilcountline.setDeliverySchemeToDisplay(pdSoilCountLine.getDeliverySchemeForSoilCountLine(trans,date, dipID, soilcountline.getProduct().getID(), soilcountline.getSizeDefinition().getID(), soilcountline.getFinishingMethod().getID()));
				}
			}

		}
		// The returned soil count always carries the final line list, which in internal
		// calculation covers every BU.
		soilCount.setAllSoilLines(allLines);
		return soilCount;
	}




}
