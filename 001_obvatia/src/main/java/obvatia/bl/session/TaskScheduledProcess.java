/*
 * Runs one scheduled plant process on a worker thread. run opens a nested session from
 * createSessionForProcessExecution, then, for timer runs or runs under the new scheduling
 * mechanism with a load balancer, skips the run when the date, weekday or daylight-saving checks
 * fail. After the checks, a master load balancer receives the process instead of it running here;
 * otherwise runProcess executes it in a transaction that is committed or rolled back. Any failure
 * is logged and kept for getException, and the nested session is ended only if it was started.
 * setRescheduleProcess must be called before run to mark an immediate rather than timed run.
 */
package obvatia.bl.session;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.spring.DependencyInjector;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.Calendar;
import java.util.Date;

public class TaskScheduledProcess implements Runnable {
	
	private PlantProcess plantprocess = null;
	private ABSResourceBundle res = null;
	/**
	 * True marks a timer run: the schedule checks apply and the transaction gets the process's
	 * system user; false marks an immediate run.
	 */
	private boolean rescheduleProcess = true;
	private ISlaveAppServer loadBalancer;
	/**
	 * Filled by run's catch block because run cannot throw; stays null when the process ran or was
	 * skipped.
	 */
	private Exception generatedEx = null;
	/**
	 * Assigned by runProcess to the transaction it obtains and not reset in this class.
	 */
	protected Transaction transOfTheProcess = null;
	private String reference;
	private String comment;
	private ApplicationAccessService applicationAccessService;
	
	public TaskScheduledProcess(PlantProcess plantprocess, ISlaveAppServer loadBalancer, String reference, String comment) {
		// Must come first so applicationAccessService is set before runProcess uses it.
		DependencyInjector.injectDependencies(this);
		this.plantprocess = plantprocess;
		this.loadBalancer = loadBalancer;
		this.reference = reference;
		this.comment = comment;
		res = ABSResourceBundle.getBundle("ServerMessages_Res");
	}
	
	@Override
	public void run() {
		
		String processDescription = null;
		int debugLevel = 0;
		boolean isNewSchedulingMechanism = false;
		// Guards the finally block so endNestedSession is called only after startNestedSession
		// succeeded, not when session creation throws.
		boolean nestedSessionStarted = false;
		
		try {
		
			Session session = createSessionForProcessExecution();
			
			AppServer.startNestedSession(session);
			nestedSessionStarted = true;
			
			isNewSchedulingMechanism = AppServer.getInstance().isNewSchedulingMechanism();
			
			debugLevel = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "DEBUG_LEVEL");
			
			// A positive DEBUG_LEVEL logs the full process text; zero or less logs only the short
			// form.
			if (debugLevel > 0) {
				processDescription = " " + plantprocess.toString();
			} else {
				processDescription = " " + plantprocess.smallInfo();
			}
			// Check if the process really should be running at this time:
			if ((isNewSchedulingMechanism && loadBalancer != null) || rescheduleProcess) {
				
				Date scheduledDate = new Date(plantprocess.getScheduledDateTime().getTime());
				
				// Frequencies above 25 run only on the scheduled date or the day after:
				if (plantprocess.getFrequency() > 25) {
					// The process is accepted on its scheduled date or the next day; for example,
					// scheduled on the 10th, it runs on the 10th or 11th and is skipped on the
					// 12th.
					Date now = Calendar.getInstance().getTime();
					if ((ABSUtil.compareSQLDates(scheduledDate, now) != 0) && (ABSUtil.compareSQLDates(getDatePlusDays(scheduledDate, 1), now) != 0)) {
						ExceptionHandlerServer.addToLog("This is not the scheduled date of the process! scheduled/now " + scheduledDate + "  " + now + "  " + processDescription);
						return;
					}
				}
				
				// Day of week frequency:
				if (plantprocess.getFrequency() >= 21 && plantprocess.getFrequency() <= 25) {
					// Each of frequencies 21 to 25 excludes certain weekdays: 21 Monday, 22
					// Sunday, 23 Saturday, 24 Monday and Sunday, 25 Saturday and Sunday.
					boolean shouldNotRun = false;
					Calendar cal = Calendar.getInstance();
					int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
					switch (plantprocess.getFrequency()) {
					case 21:
						shouldNotRun = dayOfWeek == Calendar.MONDAY;
						break;
					case 22:
						shouldNotRun = dayOfWeek == Calendar.SUNDAY;
						break;
					case 23:
						shouldNotRun = dayOfWeek == Calendar.SATURDAY;
						break;
					case 24:
						shouldNotRun = dayOfWeek == Calendar.MONDAY || dayOfWeek == Calendar.SUNDAY;
						break;
					case 25:
						shouldNotRun = dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY;
						break;
					default:
						break;
					}
					if (shouldNotRun) {
						ExceptionHandlerServer.addToLog("In this day of week this process should not run! scheduled/now " + scheduledDate + "  " + cal.getTime() + "  frequency/dayOfWeek " + plantprocess.getFrequency() + "/" + dayOfWeek + "  " + processDescription);
						return;
					}
				}
				
				if (plantprocess.getFrequency() >= 20) {
					// Skip the run that falls in the hour repeated by a daylight savings "fall back":
					if (isDayLightTransition(scheduledDate)) {
						ExceptionHandlerServer.addToLog("Because the process started in Daylight savings transition it will run next hour (after time changes): " + scheduledDate + "  " + processDescription);
						return;
					}
				}
				
			}

			// A master server hands the process over to the load balancer:
			if (isNewSchedulingMechanism && loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
				// The master passes the current time and returns without running locally; the
				// end-of-process log in finally is also suppressed in this case.
				loadBalancer.startProcess(new Timestamp(System.currentTimeMillis()), plantprocess, false);
				return;
			}
			
			ExceptionHandlerServer.addToLog(new Date() + " start " + 
											(rescheduleProcess ? "on timer" : "now") + " schedule process " + processDescription);
			
			
			runProcess(session, plantprocess, rescheduleProcess, reference, comment);
			
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(new Date() + " " + ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			ExceptionHandlerServer.addToLog(res.getString("msgFail_to_execute_process") + " " + plantprocess.getProcess().getDescription() + "\n" + processDescription);
			generatedEx = ex;
			return;
		} finally {
			try {
				if (!isNewSchedulingMechanism || loadBalancer == null) {
					ExceptionHandlerServer.addToLog(new Date() + " end schedule process" + processDescription);
					ExceptionHandlerServer.addToLog("");
				}
				
			} finally {
				if(nestedSessionStarted) {
					AppServer.endNestedSession();
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Runs the process in one transaction: on success it commits; on any Throwable it rolls back,
	 * lets the service react, and rethrows the message as a ServerArchipelException.
	 * onProcessExecFinally always runs, receiving -1 when the service returned no log job id.
	 */
	public void runProcess(Session session, PersistentObject obj, boolean rescheduleProcess,
							String reference, String comment) throws ServerArchipelException {
		
		Transaction trans = null;
		long absLogProcessJob_id = -1;
		PlantProcess plantprocess=(PlantProcess)obj;
		
		try {
			
			trans = TransactionManager.getInstance().getTransaction(session);
			this.transOfTheProcess = trans;
			if (rescheduleProcess) {
				trans.setSysUserID(plantprocess.getSystemUserID());
			}
			// Call the applicationAccessService to run the process in the transaction:
			absLogProcessJob_id = applicationAccessService.runProcessWithinTrans(trans, plantprocess, rescheduleProcess, reference, comment);
			trans.commit();
			
		} catch(Throwable e) {
			// The transaction is null when getTransaction itself failed, so there is nothing to
			// roll back.
			if(trans!=null) {
				trans.rollback();
				applicationAccessService.onProcessException(e, trans, plantprocess);
			}
			throw new ServerArchipelException(e.getMessage());
		} finally {
			applicationAccessService.onProcessExecFinally(absLogProcessJob_id);
			if(trans!=null) {
				trans.stopCaching();
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}
	
	/**
	 * Builds a dummy session for the plant; if the first business unit cannot be fetched, the
	 * error is only logged and the session is returned without one.
	 */
	protected Session createSessionForProcessExecution() {
		
		Session dummySession = AppServer.getInstance().createDummySession(plantprocess.getPlant());
		
		if (plantprocess.requiresBusinessUnitInSession()) {
			try {
				dummySession.setBusinessUnit(AppServer.getInstance().getFirstBusinessUnitOfPlant(plantprocess));				
			}
			catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error getting FirstBusinessUnitOfPlant");
			}
		}
		return dummySession;
		
	}
	
	public Exception getException(){
		return generatedEx;
	}
	
	public PlantProcess getPlantProcess() {
		return plantprocess;
	}
	
	public void setRescheduleProcess(boolean rescheduleProcess) {
		this.rescheduleProcess = rescheduleProcess;
	}
	
	@Override
	public String toString(){
		return plantprocess.toString();
	}
	
	/**
	 * Calendar is lenient by default, so a day past the month's end rolls over: January 31 plus 1
	 * gives February 1.
	 */
	private static Date getDatePlusDays(Date dt, int noOfDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + noOfDays);
		return cal.getTime();
	}
	
	
	/**
	 * Looks up the next offset transition after now in the system zone and reports true only when
	 * it falls on the scheduled date, moves clocks back one hour, the scheduled time is in
	 * daylight time, and the scheduled hour equals the hour after the change. For example, a
	 * change from 03:00 back to 02:00 matches a run scheduled in the 02:00 hour of that day.
	 */
	public boolean isDayLightTransition(Date scheduledDate) {
		
		Calendar scheduled = Calendar.getInstance();
		scheduled.setTime(scheduledDate);
		
		int BACKWARD = -1;
		ZoneRules z = ZoneId.systemDefault().getRules();
		
		Instant timestamp = Instant.now();
		
		z.nextTransition(timestamp);
		
		ZoneOffsetTransition off = z.nextTransition(timestamp);
		
		// A zone with no future transitions yields null.
		if (off == null) {
			// No transition is scheduled
			return false;
		}
		LocalDateTime dateBefore = off.getDateTimeBefore();
		
		// Calendar months are zero-based, hence the plus one to match LocalDateTime months.
		if (dateBefore.getYear() == (scheduled.get(Calendar.YEAR)) &&
			dateBefore.getMonthValue() == (scheduled.get(Calendar.MONTH) + 1) &&
			dateBefore.getDayOfMonth() == (scheduled.get(Calendar.DAY_OF_MONTH)) &&
			z.isDaylightSavings(scheduled.toInstant()) &&
			(off.getDuration().toHours() == BACKWARD) &&
			(scheduled.get(Calendar.HOUR_OF_DAY) == off.getDateTimeAfter().getHour())) {
			return true;
		}
		
		return false;
		
	}
	
	
}
