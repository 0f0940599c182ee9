package obvatia.bl.session;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDDialogs;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.ISlaveAppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.swing.JOptionPane;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		
	private static transient Session serverSession = null;
		
	private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;

	private transient ISlaveAppServer loadBalancer;
	
	private final transient Object flagSynchronizedScheduledProcesses = new Object();
	
	private transient IPDDialogs pdDlg;
	private transient IPDLanguage pdLanguage;
	private transient IPDPlantProcess pdPlantProcess;
	private transient IPDPlant pdPlant;
	
	private static class ScheduledProcess {
		private TaskScheduledProcess process;
		private ScheduledExecutorService executor;
		
		public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor) {
			this.process = process;
			this.executor = executor;
		}
		
		public ScheduledExecutorService getScheduledExecutorService() {
			return executor;
		}
		
		public TaskScheduledProcess getTaskScheduledProcess() {
			return process;
		}

	}

	public void refreshServerProcess(PlantProcess plantprocess, char op) throws ServerArchipelException {
		// On the new scheduling mechanism a member that is not the master only tells the master to
		// refresh and keeps no local executors, so schedules are held by the master alone.
		if(isNewSchedulingMechanism() && loadBalancer != null && !(loadBalancer instanceof IMasterAppServer)) {
			loadBalancer.informMasterForRefresh(true, false);
			return;
		}
		
		// All reads and writes of scheduledProcesses happen under this lock, which also covers
		// createAndScheduleProcess, since it is only called from inside this block.
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses==null) scheduledProcesses = new HashMap<Long, ScheduledProcess>();
			// Update and delete both stop the running executor for this process ID first, waiting
			// up to 30 000 ms, so an update never leaves the old schedule running beside the new
			// one.
			if (((op=='U')||(op=='D'))&&(scheduledProcesses!=null)&&(scheduledProcesses.size()>0)) {
				ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
				ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
				if (oldExecutor!=null) {
					ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30*1000);
					scheduledProcesses.remove(plantprocess.getID());
				}
			}
			// Insert and update reschedule the process only when it is active and bound to this
			// server: by host name and port on the old mechanism, by cluster ID on the new one.
			if ((op=='I')||(op=='U')) {
				//check if one application server (not a cluster) is involved
				if(!isNewSchedulingMechanism()) {
					if ( plantprocess.isActive() && plantprocess.getApplicationServer().getServerName().equals(getHostName())
						&& (plantprocess.getApplicationServer().getServerPort() == getPortNumber())) {
						createAndScheduleProcess(plantprocess);
					}
				}
				else {
					if (plantprocess.isActive() && plantprocess.getAppServerCluster().getID() == getAppServerClusterId()) {
						createAndScheduleProcess(plantprocess);
					}
				}
			}
		}		
	}
	
	/**
	 * Builds one single-thread scheduled executor per plant process and stores it under the
	 * process ID, replacing and shutting down any executor already stored there.
	 */
	private void createAndScheduleProcess(PlantProcess plantprocess) throws ServerArchipelException {
		TaskScheduledProcess process = new TaskScheduledProcess(plantprocess, loadBalancer, null, null);
		ScheduledExecutorService scheduledProcessExecutorService = Executors.newScheduledThreadPool(1);
		
		if (scheduledProcesses==null) throw new RuntimeException("Internal error. createTimerScheduledProcess(scheduledProcesses==null,...).");				

		ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
		ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
		if (oldExecutor!=null) {
			ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30*1000);
			scheduledProcesses.remove(plantprocess.getID());
		}

		Timestamp firstRun = null; 
		// A scheduled time still in the future is used as is; a past one means the run was missed,
		// so the next time is computed, stored in the database and logged as rescheduled.
		if (plantprocess.getScheduledDateTime().after(new Timestamp(System.currentTimeMillis()))) {					
			firstRun = plantprocess.getScheduledDateTime();					
			ExceptionHandlerServer.addToLogOnly(
					"\n\t"+ 
					new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " " + plantprocess.getProcess().getDescription() + " " 
					+ plantprocess.toString() + " " + " " + "is scheduled on" + " " + firstRun + ".", 5);																		
		}
		else {
			Timestamp ts;
			Transaction trans = null;
			try {					
				trans = TransactionManager.getInstance().getTransaction(serverSession); 
				ts = plantprocess.getScheduledDateTime();
				firstRun = plantprocess.computeScheduledDateTime();
				pdPlantProcess.storeInfo(trans, plantprocess);
				trans.commit();

				ExceptionHandlerServer.addToLogOnly(
						"\n\t" +
						new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " " + plantprocess.getProcess().getDescription() + " " 
						+ plantprocess.toString() + " " + " " + "was not run on" + " " + ts + ". "
						+ "It will be rescheduled on" + " " + firstRun, 5);					
			
			} 
			catch (Exception ex) {
				// A failed store is rolled back and reported, and the method still goes on to
				// schedule with whatever firstRun was computed.
				trans.rollback();
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			} 
			finally {
				TransactionManager.getInstance().releaseTransaction(trans);
			}			
		}

		// The initial delay is the gap between now and firstRun, so a future scheduled time waits
		// until then and a recomputed time starts the fixed-rate cycle from that point; the period
		// comes from the process frequency in milliseconds.
		scheduledProcessExecutorService.scheduleAtFixedRate(process, firstRun.getTime() - System.currentTimeMillis(), plantprocess.getMillisecondsScheduledProcessFrequency(), TimeUnit.MILLISECONDS);

		scheduledProcesses.put(plantprocess.getID(), new ScheduledProcess(process, scheduledProcessExecutorService));
	}
	
	/**
	 * Syncs languages, plants and dialogs from the license into the database and logs what was
	 * added. Returns at once when there is no license or no database code.
	 */
	public void storeAllFromLicFile(LicInfo licInfo) throws Exception {
		if( (licInfo == null) || (licInfo.getDatabaseCode() == null) )
		{
			return;
		}

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getServerTransaction();
			// Outside debug mode the language, plant activation and plant inserts are written; in
			// debug mode only dialogs are written, and plant IDs are taken from the plants already
			// loaded.
			boolean release = !ExceptionHandlerBase.isDebugWorkingMode();
			boolean newPlantExist = false;
			String fileSystemSettings = null;
		
			int i, j, k, p;
			ArrayList addedObjectList = new ArrayList();
			SysUserProfile firstUserProfile = null;
			long firstUserID = 0;
			try
			{
				firstUserProfile = getFirstSysUserID(trans);
				firstUserID = firstUserProfile.getID();

				// Insert language from license
				Language langLic = new Language(0L);

				langLic.fillDefaultValues();
				if(licInfo.getLanguageCode() == null) {
					langLic.setCode("");
				}
				else {
					if(licInfo.getLanguageCode().equals("EN")) {
						// "EN" becomes "EN_US"; any other code is doubled, so "DE" becomes
						// "DE_DE".
						langLic.setCode(licInfo.getLanguageCode() + "_US");
					} else {
						langLic.setCode(licInfo.getLanguageCode() + "_" +licInfo.getLanguageCode());
					}
				}
				if (release) {
					langLic.setDescription(licInfo.getLanguageCode());
					langLic.setTranslateDescription(true);
					try {
						// The server transaction is swapped for one bound to the first system user
						// before the language is read or created, so the new row belongs to that
						// user.
						TransactionManager.getInstance().releaseTransaction(trans);	
						trans = TransactionManager.getInstance().getServerTransactionForSysUserID(firstUserID);
						Language lang = null;
						lang = getLanguage(trans, langLic.getCode());
						if (lang!=null) {
							langLic.setID(lang.getID());
						}
						else {
							langLic.setID( pdLanguage.createInfo(trans, langLic));
							trans.commit();
							addedObjectList.add(langLic);
						
						}
					}
					catch(Exception exc) {
						// If looking up or creating the license language fails, the language with
						// a null code is read instead.
						langLic = getLanguage(trans, null);
					}
				}
				if (release) {
					setInactivePlants(trans, licInfo);
					trans.commit();
				}
				if (release) {
					setInactiveDialogs(trans, licInfo);
					trans.commit();
				}
				
				ArrayList<Dialogs> allDlgs = getAllDialogs(trans, pdDlg);
				ArrayList<String> allDlgsSaved = new ArrayList<String>(allDlgs.size());
				
				ArrayList<Plant> plants = pdPlant.getCollection(null);				
				
				// Insert plants and dialogs from license
				for(i = 0; i < licInfo.getPlants().size(); ++i)
				{
					PlantInfo plantInfo = (PlantInfo)licInfo.getPlants().get(i);

					Plant blPlant = new Plant(0L);
					blPlant.fillDefaultValues();
					blPlant.setCode(plantInfo.getCode());
					blPlant.setName(plantInfo.getName());

					// Any failure here, including the forced one in debug mode, falls through to
					// the catch below, which finds the plant's ID in the list loaded before the
					// loop.
					try {
						if (!release)
							throw new Exception("exc disable insert/update Plant");
						Plant plant = getPlant(trans, blPlant.getCode());
						// A positive ID means the plant already exists; otherwise the operator is
						// asked on screen whether to create it.
						if (plant.getID()>0) {						
							blPlant.setID(plant.getID());
							plantInfo.setID(blPlant.getID());
						}
						else {
							int val = JOptionPane.showConfirmDialog(null, res.getString("msgAddPlant1")+" "+blPlant.getCode()+" "+res.getString("msgAddPlant2")+",\n"+res.getString("msgAddPlant3")+"?",
									res.getString("titleAddPlant4"),JOptionPane.YES_NO_OPTION);
							if(val == JOptionPane.YES_OPTION) {
								// The System_Settings script is looked up once, on the first plant
								// accepted: first in the create-database folder, then in the SQL
								// scripts folder.
								if (!newPlantExist) {
									File dirSqlScripts = getDirectoryName(false);								
									File dirCreateDatabase = getDirectoryName(true);
									String filename =  "System_Settings";
									try {
										fileSystemSettings = getFileName(dirCreateDatabase, filename);
										newPlantExist = true;
									}
									catch(Exception ex) {
										try {
											fileSystemSettings = getFileName(dirSqlScripts, filename);
											newPlantExist = true;
										}
										catch(Exception e) {
											JOptionPane.showMessageDialog( null, 
													"System_Settings.sql script not found in emptydatabase folder.\n"+
													"Plant can not be added in database.",
													"", JOptionPane.ERROR_MESSAGE);										
										}
									}
								}
								if (newPlantExist) {
									blPlant.setID(pdPlant.createPlantFromLicense(trans, blPlant, firstUserProfile));
									plantInfo.setID(blPlant.getID());
									trans.commit();
									addedObjectList.add(blPlant);
								}
							}
						}							
					}
					catch(Exception ex) {
						if (release)
							trans.rollback();

						for (p=0; p<plants.size(); ++p) {
							Plant plant = plants.get(p);												
							if ( plant.getCode().equals(blPlant.getCode()))	{
								// Plant already inserted
								plantInfo.setID(plant.getID());
								break;
							}
						}

						// With no existing ID the plant is skipped, together with all its modules
						// and dialogs.
						if ( plantInfo.getID() == 0 ) {
							ExceptionHandlerServer.addToLogOnly("License module internal error or you run in DEBUG mode! Plant Code " + plantInfo.getCode() + " cannot be inserted. Retrieving existing ID failed." );
							continue;
						}
						{
							// An existing plant named in the license is made active again and
							// takes the license name.
							if (release) {
								Plant oldPlant = new Plant(plantInfo.getID());
								pdPlant.loadInfo(trans, oldPlant);
								oldPlant.setActive(true);
								oldPlant.setName(plantInfo.getName());
								pdPlant.storeInfo(trans, oldPlant);
								trans.commit();
							}
						}
					}

					for(j = 0; j < plantInfo.getModuleList().size(); ++j)
					{
						Module module = plantInfo.getModule(j);

						for(k = 0; k < module.getDialogList().size(); ++k)
						{
							Dialogs dlg = module.getDialog(k);										
							// allDlgs grows as dialogs are created and allDlgsSaved records each
							// code written, so a dialog listed under several modules or plants is
							// created or stored only once.
							Dialogs oldDlg = findDialogByCode(allDlgs,dlg.getCode());

							if (oldDlg==null)
							{
								dlg.setID(pdDlg.createInfo(trans, dlg));
								trans.commit();
								addedObjectList.add(dlg);
								allDlgsSaved.add(dlg.getCode());
								allDlgs.add(dlg);
							}
							else { 															
								dlg.setID(oldDlg.getID());
								// The report server cluster of the stored dialog is kept, so the
								// license data does not overwrite it.
								dlg.setReportServerCluster(oldDlg.getReportServerCluster());
								if (!allDlgsSaved.contains(dlg.getCode())) {									
									pdDlg.storeInfo(trans, dlg);
									trans.commit();
									allDlgsSaved.add(dlg.getCode());
								}
							}
						}
					}						
				}
			}
			catch ( Exception ex) {
				ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
			}
			
			ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") +": "+ Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
			
			// When nothing was added there is nothing to log and no settings script to run.
			if(addedObjectList.size() == 0)
			{
				addedObjectList = null;
				return;
			}

			StringBuilder msgLanguage = new StringBuilder();
			StringBuilder msgPlants = new StringBuilder();
			StringBuilder msgDialogs = new StringBuilder();
			
			for(i = 0; i < addedObjectList.size(); ++i)
			{
				final Object obj = addedObjectList.get(i);

				if(obj instanceof Language)
				{
					if(msgLanguage.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgLanguage, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgLanguage, new String[] { " " + ((Language)obj).getCode() });
				}
				else if(obj instanceof Plant)
				{
					if(msgPlants.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgPlants, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgPlants, new String[] { " " + ((Plant)obj).getCode() });
				}				
				else if(obj instanceof Dialogs)
				{
					if(msgDialogs.length() > 0) {
						ABSUtil.concatenateStringsToStringBuilder(msgDialogs, new String[] { "," });
					}
					ABSUtil.concatenateStringsToStringBuilder(msgDialogs, new String[] { " " + ((Dialogs)obj).getCode() });
				}
			}

			if(msgLanguage.length()>0) { 
				ExceptionHandlerServer.addToLog("Added Language: "+msgLanguage.toString());
			}
			if(msgPlants.length()>0) {
				ExceptionHandlerServer.addToLog("Added Plants: "+msgPlants.toString());
			}
			if(msgDialogs.length()>0) {
				ExceptionHandlerServer.addToLog("Added Dialogs: "+msgDialogs.toString());
			}			

			addedObjectList.clear();
			addedObjectList = null;
			
			// The System_Settings script is run once, after all plants are in, and only if it was
			// found.
			if (newPlantExist) {
				updateSystemSettingsForNewPlants(getDirectoryName(true).getAbsolutePath(), fileSystemSettings);
			}
		}
		finally {
			if (trans!=null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	
	/**
	 * Writes a command file for sqlplus that spools to a log in the same folder, runs the settings
	 * script and exits, then runs sqlplus with the database connection settings. Any failure is
	 * shown in a dialog and not thrown.
	 */
	private void updateSystemSettingsForNewPlants(String dirCreateDatabase, String fileSystemSettings) {
		File f = null;
		OutputStreamWriter fileOutput=null;
		try {
			
			// The array holds exactly the 11 lines written below; adding a line means raising this
			// size.
			String line[] = new String[11];
			String logName = dirCreateDatabase+(File.separatorChar)+"insertnewplantsfromlicense.log";
			int i = 0;
			// With this setting sqlplus exits on the first SQL error instead of running the rest
			// of the script.
			line[i++] = "whenever sqlerror exit sql.sqlcode\r\n";
			line[i++] = "set echo on\r\n";
			line[i++] = "set define off\r\n";
			line[i++] = "spool \""+logName+"\"\r\n"; // logLocationLine
			line[i++] = "clear sql;\r\n";
			line[i++] = "@\""+fileSystemSettings+"\"\r\n"; 
			line[i++] = "clear sql;\r\n";
			line[i++] = "set define on\r\n";
			line[i++] = "set echo off\r\n";
			line[i++] = "spool off\r\n";
			line[i++] = "exit\r\n";
			
			String commandFileName = "command.file";
			f = new File(dirCreateDatabase+File.separator+commandFileName);
			// Deleting first means the command file holds only the lines written now, whatever was
			// there before.
			boolean b = f.delete();
			b = f.createNewFile(); //recreate the command file
			fileOutput = new OutputStreamWriter(new FileOutputStream(f));  
			for (i=0; i<line.length ; ++i) {
				fileOutput.write(line[i]);
			}
			fileOutput.flush();
			fileOutput.close();

			String dbUrl = ServerMgr.getInstance().getDBConnectionURL(); 
			String selectedUserName = ServerMgr.getInstance().getDBUser();
			String selectedUserPassword = ServerMgr.getInstance().getDBPassword();			
			String command =  
				ServerMgr.getInstance().getDatabaseHomeDir()+File.separator+"bin"+File.separator+"sqlplus "+selectedUserName+"/"+selectedUserPassword+"@"+dbUrl+" "+
				"\""+"@"+dirCreateDatabase+File.separator+commandFileName+"\"";
			ABSUtil.executeCommand(ExceptionHandlerServer.getErrorLog(), command);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithDialog((Dialog) null, ex, "Failed to run System Settings script on new plants!");
		}
		finally {
			try {
				if (fileOutput!=null) {
					fileOutput.close();
				}
				fileOutput = null;
				f = null;
			} catch (IOException e) {				
			}
		}
	}
	
	/**
	 * Returns the create-database folder when the flag is true, otherwise the SQL scripts folder.
	 * A missing folder is reported through the handler, and the File for that path is still
	 * returned.
	 */
	private File getDirectoryName(boolean forCreateDatabase) throws ServerArchipelException {
		File dir = new File("");
		try {			
			String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
			if ( forCreateDatabase == true ) { 
				dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
			}
			dir = new File(dirName);			
			if (!dir.isDirectory())  throw new ServerArchipelException("Directory "+dirName+" "+"not found.", "");				
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		}		
		return dir;
	}
	
	/**
	 * Returns the path of the last .sql file, in listing order, whose name starts with the
	 * template, ignoring case. When none is found the error is reported and null is returned.
	 */
	private String getFileName(File dir, final String templateFileName) throws ServerArchipelException {
		String fileName=null;
		final String template = templateFileName;
		try {
			FilenameFilter ff = new FilenameFilter() {                              
				public boolean accept(File dir, String name) { 
					return ( name.toLowerCase().startsWith(template.toLowerCase()) && name.toLowerCase().endsWith(".sql"));
				}
			};
			String files[] = dir.list(ff);
			if ((files==null)||(files.length<=0)) throw new ServerArchipelException("No file starting with "+templateFileName+" "+"found.", "");
			// The order of File.list is not defined, so "last" means last in the array as
			// returned.
			fileName = dir+String.valueOf(File.separatorChar)+files[files.length-1];
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ", null, Locale.getDefault());
		}
		return fileName;
	}

}
