package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContractMgr extends GenericManager implements
		IContractMgr {

	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWorkOrder pdWorkOrder;

	/**
	 * The SimpleDateFormat instance is shared; it is only used inside code synchronized on
	 * ContractMgr.class.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd'_'HH'h'mm");

	/**
	 * Last mask handed out, shared by connectTemplateMethod and createLogFile to keep log names
	 * apart.
	 */
	private static String lastLogMask = "";

	/**
	 * Connects the emblem template of plpc to matching wearer inventories, or disconnects it when
	 * connectYN is false, writing a report to the progress listener and a process log; all updates
	 * run in one transaction that is committed only after every inventory is handled.
	 */
	public void connectTemplateMethod(CallbackObject pl, String dialogCode,
			ProductListPerCustomer plpc, WearerFunction wf,
			boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem,
			boolean bRemoveFlagForMisingEmblem, Department min_Dep,
			Department max_Dep, boolean connectYN) throws ServerArchipelException {

		Transaction trans = null;
		String folder = null;
		ScheduledProcessLogFile processingLog = null;
		ProxyCallbackProgressListener proxyPL = null;
		try {
			ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL = new ProxyCallbackProgressListener(pl);
			int settingLogDestination = ScheduledProcessLogFile
					.getSettingLogDestination(getSession()
							.getCurrentBusinessUnit().getPlant());
			long absLogProcessJobID = -1L;
			AbsLogProcessJob absLogProcessJob = null;
			// A process job row is created only for destination settings other than -1 and 1;
			// otherwise the log gets job id -1.
			if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
				absLogProcessJob = AppServer.getInstance()
						.createAbsLogProcessJobObject(dialogCode,
								getSession().getCurrentBusinessUnit()
										.getPlant().getID(),
								getSession().getWorkstation().getID(),
								getSession().getSysUserProfile().getID());

				absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob
						.getID() : -1L;
			}

			String logMask = "";
			// lock on the class: lastLogMask is reassigned below and shared with createLogFile
			synchronized (ContractMgr.class) {
				Calendar cal = Calendar.getInstance();
				// advance minute by minute until the mask differs from the last one used
				for (logMask = sdf.format(cal.getTime()); logMask
						.equals(lastLogMask); logMask = sdf.format(cal.getTime())) {
					cal.add(Calendar.MINUTE, 1);
				}
				lastLogMask = logMask;
				if (ABSFolders.getInstance().getLogFolder().length() > 0)
					folder = ABSFolders.getInstance().getLogFolder()
							+ File.separatorChar + "Processes";
				else
					folder = "Processes";
			}

			if (connectYN)
				processingLog = new ScheduledProcessLogFile(
						"ConnectTemplateToWearer", logMask, absLogProcessJobID,
						settingLogDestination, folder);
			else
				processingLog = new ScheduledProcessLogFile(
						"DisconnectTemplateFromWearer", logMask,
						absLogProcessJobID, settingLogDestination, folder);

			proxyPL.startProcess();

			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblCustomer_Text"), 35, ' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(plpc
									.getCustomer().getNumber()),
									12, ' ')
							+ " "
							+ plpc.getCustomer().getName());
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC
									.getString("lblProduct_Text2"),
							35, ' ')
							+ ": "
							+ ABSUtil.rightPad(plpc.getProduct()
									.getCode(), 12, ' ')
							+ " "
							+ plpc.getProduct().getDescription(
									getSession().getCurrentLanguage()));

			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblSizeDefinition_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(plpc
									.getSizeDefinition().getCode(),
									12, ' ')
							+ " "
							+ plpc.getSizeDefinition().getDescription(
									getSession().getCurrentLanguage()));
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblFinishingMethod_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(plpc
									.getFinishingMethod().getCode(), 12, ' ')
							+ " "
							+ plpc.getFinishingMethod().getDescription(
									getSession().getCurrentLanguage()));
			showMessage(proxyPL, processingLog, "");
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblFromDepartment_Text"), 35,
							' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(min_Dep
									.getNumber()), 12, ' ')
							+ " "
							+ min_Dep.getDescription());
			showMessage(
					proxyPL,
					processingLog,
					ABSUtil.rightPad(
							resPLPC.getString("lblToDepartment_Text"), 35, ' ')
							+ ": "
							+ ABSUtil.rightPad(String.valueOf(max_Dep
									.getNumber()), 12, ' ')
							+ " "
							+ max_Dep.getDescription());
			String swearerfunction = ABSUtil.rightPad(resPLPC
					.getString("msgWearerFunction"), 35, ' ')
					+ ": ";

			if (wf == null)
				swearerfunction = swearerfunction
						+ resPLPC
								.getString("rbAllWearerFunction");
			else {
				swearerfunction = swearerfunction
						+ " "
						+ ABSUtil.rightPad(wf.getCode(), 12, ' ')
						+ " " + wf.getDescription();
			}
			showMessage(proxyPL, processingLog, swearerfunction);

			if (connectYN) {
				if (bOverwriteExisting)
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbOverwriteExistingEmblem"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgYes"));
				else {
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbOverwriteExistingEmblem"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgNo"));
				}

				if (bAddFlagForMisingEmblem)
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbAddFlagforMissingEmblems"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgYes"));
				else
					showMessage(
							proxyPL,
							processingLog,
							ABSUtil.rightPad(
									resPLPC
											.getString("cbAddFlagforMissingEmblems"),
									35, ' ')
									+ ": "
									+ resPLPC.getString("msgNo"));
			} else if (bRemoveFlagForMisingEmblem) {
				showMessage(
						proxyPL,
						processingLog,
						ABSUtil.rightPad(resPLPC
								.getString("cbRemoveFlagforMissingEmblems"),
								35, ' ')
								+ ": "
								+ resPLPC.getString("msgYes"));
			} else
				showMessage(
						proxyPL,
						processingLog,
						ABSUtil.rightPad(resPLPC
								.getString("cbRemoveFlagforMissingEmblems"),
								35, ' ')
								+ ": "
								+ resPLPC.getString("msgNo"));

			showMessage(proxyPL, processingLog, "   ");
			showMessage(proxyPL, processingLog, "   ");

			Flag flagMissingEmblem = null;
			if ((bAddFlagForMisingEmblem) || (bRemoveFlagForMisingEmblem)) {
				// Auto flag 11 is looked up for the session plant, or for plant -1 when the
				// session, business unit or plant is missing; the run stops if no such flag
				// exists.
				flagMissingEmblem = AppServer
						.getInstance().getAutoFlag(
								trans,
								11,
								(getSession() != null)
										&& (getSession()
												.getCurrentBusinessUnit() != null)
										&& (getSession()
												.getCurrentBusinessUnit()
												.getPlant() != null) ? getSession()
										.getCurrentBusinessUnit().getPlant()
										.getID() : -1L);

				if (flagMissingEmblem == null) {
					showErrorMessage(
							null,
							processingLog,
							resPLPC.getString("msgMissingFlagEmblem"));
					throw new ServerArchipelException(
							resPLPC.getString("msgMissingFlagEmblem"));
				}

			}

			long wfID = -1L;
			if (wf != null) {
				wfID = wf.getID();
			}

			long sizeID = -1L;
			// Size code "*" means any size: the query gets size id -1 and each line reports the
			// inventory's own size.
			if (!plpc.getSizeDefinition().getCode().equals("*")) {
				sizeID = plpc.getSizeDefinition().getID();
			}
			ArrayList winvForEmblem = pdWearerInventory
					.getAllWearerInventoriesForUpdateEmblem(trans,
							plpc.getCustomer().getID(), plpc.getProduct()
									.getID(), sizeID, plpc
									.getFinishingMethod().getID(), wfID,
							bOverwriteExisting, min_Dep.getNumber(), max_Dep
									.getNumber(), connectYN);

			// An empty or null result is treated as an error and rolls back, even though nothing
			// was changed.
			if ((winvForEmblem == null) || (winvForEmblem.size() == 0)) {

				String msg = resPLPC.getString("msgNoWearerInvForEmployee")
						+ " " + plpc.getCustomer().getNumber();
				showErrorMessage(null, processingLog, msg);
				throw new ServerArchipelException(msg);
			}

			proxyPL.setNoOfUnitsBar(winvForEmblem.size());

			Iterator it = winvForEmblem.iterator();
			long lastWearerID = -1L;
			while (it.hasNext()) {
				proxyPL.incrementBar();
				WearerInventory winv = (WearerInventory) it.next();

				// The wearer header is printed only when the wearer changes, so it is printed once
				// per wearer only if the list is grouped by wearer.
				if (lastWearerID != winv.getWearerEmployment().getWearer()
						.getID()) {
					showMessage(
							proxyPL,
							processingLog,
							resPLPC.getString("msgWearer")
									+ " "
									+ winv.getWearerEmployment().getWearer()
											.getWearerNumber()
									+ " "
									+ winv.getWearerEmployment()
											.getWearer().getFullName());
					lastWearerID = winv.getWearerEmployment().getWearer()
							.getID();
				}
				long emblemTemplateID;
				if (connectYN)
					emblemTemplateID = plpc.getEmblemTemplate().getID();
				else {
					// -999 is the template id passed to updateEmblem when disconnecting.
					emblemTemplateID = -999L;
				}

				String sizeCode = plpc.getSizeDefinition().getCode();
				if (plpc.getSizeDefinition().getCode().equals("*")) {
					sizeCode = winv.getSizeDefinition().getCode();
				}
				String productSizeFm = resPLPC
						.getString("lblProduct_Text2")
						+ ": "
						+ plpc.getProduct().getCode()
						+ ", "
						+ resPLPC.getString("lblSizeDefinition_Text")
						+ ": "
						+ sizeCode
						+ ", "
						+ resPLPC.getString("lblFinishingMethod_Text")
						+ ": " + plpc.getFinishingMethod().getCode();
				// A failed update is only reported; the loop goes on and the transaction is still
				// committed.
				if (pdWearerInventory.updateEmblem(trans, winv.getID(),
						emblemTemplateID)) {
					showMessage(proxyPL, processingLog, "   "
							+ resPLPC.getString("msgWearerInvForEmployee")
							+ " "
							+ winv.getWearerEmployment().getSequenceNumber()
							+ " " + productSizeFm + " "
							+ resPLPC.getString("msgUpdated"));
				} else {
					showErrorMessage(proxyPL, processingLog,
							resPLPC.getString("msgWearerInvForEmployee")
									+ " "
									+ winv.getWearerEmployment()
											.getSequenceNumber() + " "
									+ productSizeFm + " "
									+ resPLPC.getString("msgErrorUpdate"));
				}

				// The work order query uses the plpc size id even when the size code is "*".
				ArrayList wolist = pdWorkOrder.existsNotCompletedWorkOrders(
						trans, winv.getWearerEmployment().getID(), plpc
								.getProduct().getID(), plpc
								.getSizeDefinition().getID(), plpc
								.getFinishingMethod().getID());
				String workorder = "";
				StringBuilder sb = new StringBuilder(workorder);
				if (wolist != null) {
					// The loop body is empty; all work is in the update clause, which appends each
					// entry followed by "; ".
					for (Iterator<?> it1 = wolist.iterator(); it1.hasNext(); sb = sb
							.append(it1.next() + "; "))
						;
					workorder = sb.toString();
					if (!workorder.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgWorkOrders") + " "
								+ workorder);
					}

				}

				if ((bAddFlagForMisingEmblem)
						|| (bRemoveFlagForMisingEmblem)) {
					// flagMissingEmblem is set here because it was loaded, or the run stopped,
					// under the same condition above.
					String uniqueitems = pdWearerInventory
							.getUniqueItemForUpdateEmblem(trans, winv.getID(),
									flagMissingEmblem.getID(), connectYN);
					if (!uniqueitems.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgUniqueItems") + " "
								+ uniqueitems);
					}
					String nonuniqueitems = pdWearerInventory
							.getNonUniqueItemForUpdateEmblem(trans, winv
									.getID(), flagMissingEmblem.getID(),
									connectYN);
					if (!nonuniqueitems.equals("")) {
						showMessage(proxyPL, processingLog, "   "
								+ resPLPC.getString("msgNonUniqueItems") + " "
								+ nonuniqueitems);
					}
				}
			}

			trans.commit();

			showMessage(proxyPL, processingLog, "  ");
			showMessage(proxyPL, processingLog, "  ");
		} catch (ServerArchipelException ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);

			return;
		} finally {
			try {
				if (proxyPL != null)
					proxyPL.endProcess(getSession());
			} catch (Exception ex) {
				ExceptionHandlerServer
						.handleWithLogOnly(ex, "");
			}

			try {
				if (processingLog != null)
					processingLog.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Error_closing_log"));
			}

			// Runs on every path, so the transaction is released after commit or rollback.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns true as soon as one wearer product has open work orders; null or empty input returns
	 * false, and any exception is logged and gives the value found so far.
	 */
	public boolean existsNotCompletedWorkOrders(ArrayList wearerInvetories) {

		if ((wearerInvetories != null) && (wearerInvetories.size() != 0)) {
			Transaction trans = null;
			boolean b = false;
			try {
				trans = TransactionManager.getInstance().getTransaction(
						getSession());

				DTOWearerProduct wi = null;

				ArrayList data = null;
				// The loop stops at the first hit because of the !b test.
				for (Iterator it = wearerInvetories.iterator(); (!b)
						&& (it.hasNext());) {
					wi = (DTOWearerProduct) it.next();

					data = pdWorkOrder.existsNotCompletedWorkOrders(trans, wi
							.getID(), wi.getProductId(), wi.getSizeId(),
							wi.getFinshingMethodId());

					b = (data != null) && (data.size() > 0);
				}

			} catch (Exception e) {
				ExceptionHandlerServer
						.handleWithLogOnly(e, "");
			} finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
			return b;
		}

		return false;
	}

	/**
	 * Builds a log file path named fileName_mask.log, for example "Job_20240101_10h05.log", and
	 * creates the folder if needed; synchronized on the class, the same lock connectTemplateMethod
	 * takes, so both keep lastLogMask unique.
	 */
	protected static synchronized File createLogFile(String fileName,
			String directoryName) {
		Calendar cal = Calendar.getInstance();
		String logMask = sdf.format(cal.getTime());
		// The mask has minute precision, so a second log within the same minute takes the next
		// minute; the mask then lies ahead of the clock and is not the real start time.
		while (logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
		lastLogMask = logMask;

		fileName = fileName + "_" + logMask + ".log";

		String folder = null;
		// With no log folder set, the directory name is used as a relative path.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar
					+ directoryName;
		} else {
			folder = directoryName;
		}

		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw, String message) {
		proxyPL.setMessage(message);

		if (fw != null)
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	/**
	 * Level 1 marks normal lines in the process log; showErrorMessage uses level 3.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logFile, String message) {
		proxyPL.setMessage(message);

		if (logFile != null)
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	/**
	 * Unlike the log file overload, this one does not check proxyPL for null.
	 */
	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL,
			FileWriter fw, String message) {
		proxyPL.setErrorMessage(message);

		if (fw != null)
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	/**
	 * proxyPL may be null here, so errors can be written only to the log before the listener is
	 * used.
	 */
	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logFile, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (logFile != null)
			try {
				logFile.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(
						ex, getResourceBundle()
								.getString("Cannot_write_to"));
			}
	}

	protected void addToLog(FileWriter fw, String message) throws IOException {
		// Lines end with CRLF whatever the platform.
		fw.write(message + "\r\n");
	}

	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek) throws ServerArchipelException {

		return getNextDeliveryDateForRouteStop(ldate, routeStopID, dayOfWeek,
				-1L);
	}

	public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID,
			int dayOfWeek, long customerId) throws ServerArchipelException {

		java.sql.Date date = ABSUtil.fromLongToDate(ldate);

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			// The created object is not kept; isWeekDeliveryWeek is called statically.
			new DeliverySchemeProcedures();
			ArrayList deliverySchemes = pdDeliveryScheme
					.getDeliverySchemesPerRouteStop(trans, routeStopID);

			java.sql.Date startDate = ABSUtil.getNextDayAfterDate(date,
					dayOfWeek);

			if ((deliverySchemes != null) && (deliverySchemes.size() > 0)) {
				long deliveryDate;

				java.sql.Date currentDate = new java.sql.Date(System
						.currentTimeMillis());

				// The loop ends only by returning; with a non-empty scheme list, if no week ever
				// matches, or the customer is never delivered on a matching date, it runs without
				// end.
				while (true) {
					for (Iterator it = deliverySchemes.iterator(); it
							.hasNext();) {
						DeliveryScheme ds = (DeliveryScheme) it.next();

						// Year and week are read per scheme but depend only on startDate, which
						// changes once per outer pass, so each pass tests every scheme against the
						// same week.
						int year = ABSUtil.getYearNumberOfWeek(startDate);
						int week = ABSUtil.getWeekNumber(startDate);

						if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week,
								ds.getFrequency(), ds.getOffsetWeek())) {

							// The calendar starts from now and only year, week and weekday are
							// set, so the time of day is kept; the comparison against currentDate
							// is made through compareSQLDates.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.WEEK_OF_YEAR, week);
							cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
							// Matching weeks whose chosen weekday lies before today are skipped,
							// so a start date in the past still yields a date no earlier than
							// today.
							if (ABSUtil.compareSQLDates(cal.getTime(),
									currentDate) >= 0) {
								deliveryDate = ABSUtil.fromDateToLong(new java.sql.Date(
										cal.getTime().getTime()));

								if (customerId == -1L) {
									return deliveryDate;
								}

								if ((customerId > 0L)
										&& (customerService
												.isCustomerDeliveredOnDate(trans,
														customerId, deliveryDate) == true)) {
									return deliveryDate;
								}
							}
						}
					}

					// Each pass with no accepted date moves one week forward and tests every
					// scheme again.
					startDate = ABSUtil.getDatePlusWeeks(startDate, 1);
				}
			}

			// Reached only when the route stop has no delivery schemes; the result is then the
			// first given weekday after the input date, with no scheme check.
			return ABSUtil.fromDateToLong(startDate);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getNextDeliveryDateWithRouteStop(long ldate, long customerID,
			long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return ABSUtil.fromDateToLong(contractService
					.getNextDeliveryDateWithRouteStop(trans, date, customerID,
							departmentID, typeOfMerchandise,
							checkNonBusinessDays, deliveryPointID));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getNextDeliveryDateAndRouteWithRouteStop(long ldate,
			long customerID, long departmentID, int typeOfMerchandise,
			boolean checkNonBusinessDays, long deliveryPointID)
			throws ServerArchipelException {
		java.sql.Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			return contractService.getNextDeliveryDateAndRouteWithRouteStop(
					trans, date, customerID, departmentID, typeOfMerchandise,
					checkNonBusinessDays, deliveryPointID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(
			long ldate, long customerID, long departmentID,
			int typeOfMerchandise, boolean checkNonBusinessDays,
			long wearerID, long plpcID) throws ServerArchipelException {
		return getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID,
				typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID,
				false);
	}

}
