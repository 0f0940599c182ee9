package obvatia.forms;

import obvatia.InitLoggerClient;
import obvatia.api.ManifestApiDummy;
import obvatia.bl.IVersionCheckEnabled;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.rmi.log.ClientSocketLogger;
import obvatia.swing.ABSHelpKeysGenerator;
import obvatia.swing.ABSPrintGrid;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSSearchDialog;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.EnvironmentException;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;
import obvatia.util.ServerConfiguration;
import obvatia.util.StartScreen;
import obvatia.util.UniqueInstanceMonitor;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMISocketFactory;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.TimeZone;
import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.PopupFactory;
import javax.swing.UIManager;

import sun.rmi.transport.proxy.RMIHttpToCGISocketFactory;

@SuppressWarnings("serial")
public class MainFrame extends JFrame implements PullDownMenuIC,AWTEventListener 
{
	private static boolean debugForComPorts = false;
	private static boolean noRevision = false;

	static ABSResourceBundle res;

	private JABSMenuBar menuBar;

	private static MainFrame mainFrame;
	
	private static Frame splashScreen;
		
	private static PropertiesChecked prop;
	static boolean settingsByComputerName = false;
	static String stationNumber = null;
	static String hostName = null;
	static String autoLoginUserName = null;
	private static boolean isAutoLoginParameter = false;
	static boolean forQFTests = false;
	private static ABSFolders folders = ABSFolders.getInstance();
	static String portUniqueClient = null;
	static String installDirFromUserPath = null;
	static String absHomeDir = null;
	static String userDir = null;
	static String printDebug = null;
	static String parameters = "";

	public static boolean calledForImportProcess = false;
	public static boolean mainFrameIsHidden = false;
	public static boolean consoleRedirect = true;
	public static VersionDto manualAbsVersion = null;
	
	/**
	 * Starts the client: parses the command-line arguments, prepares folders,
	 * logging and settings, checks the client version, logs the user in and
	 * opens the main window.
	 *
	 * @param args command-line arguments
	 */
	public static void mainFunction(String[] args)
	{
		// take the GUI look and feel from OS
		boolean outside = false;
		debugForComPorts = false;
		try 
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			PopupFactory.setSharedInstance(new PopupFactory());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// res is still null at this point because the bundle is loaded later, so this line
			// itself throws a NullPointerException.
			JOptionPane.showMessageDialog(null, res.getString("msgUnsupportedLookAndFeel") + " !", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		try 
		{
			folders.initFolderSettings();

			int work = 1;
			settingsByComputerName = false;
			autoLoginUserName = null;
			isAutoLoginParameter = false;
			parameters = "";
			if(null != args && args.length > 0)
			{
				// Reading parameters
				for(int arg = 0; arg < args.length; ++arg) 
				{
					// The full argument line is collected before any switch is interpreted, so it
					// includes values consumed by -J, -I and -W.
					parameters += args[arg] + " ";
				}
				for(int arg = 0; arg < args.length; ++arg) 
				{
					if( args[arg].equalsIgnoreCase("-DEBUG") || 
						args[arg].equalsIgnoreCase("/DEBUG") || 
						args[arg].equalsIgnoreCase("-D") || 
						args[arg].equalsIgnoreCase("/D")) 
					{
						// work 0 selects the debug working mode; besides other effects, the
						// version check below is skipped in that mode.
						work = 0;
					}
					if( args[arg].equalsIgnoreCase("-SearchByComputerName") || 
						args[arg].equalsIgnoreCase("/SearchByComputerName") || 
						args[arg].equalsIgnoreCase("-C") || 
						args[arg].equalsIgnoreCase("/C")) 
					{
						settingsByComputerName = true;
					}
					if( args[arg].equalsIgnoreCase("-QFTEST") || 
						args[arg].equalsIgnoreCase("/QFTEST")) 
					{
						forQFTests = true;
					}
					if( args[arg].equalsIgnoreCase("-JInstall") || 
						args[arg].equalsIgnoreCase("/JInstall") || 
						args[arg].equalsIgnoreCase("-J") || 
						args[arg].equalsIgnoreCase("/J")) 
					{
						// -J and -I take the next argument as their value and advance the loop
						// past it; if it is missing, the usage help is shown instead.
						if(args.length > arg+1)
						{
							absHomeDir = args[++arg];
						}
						else
						{
							MainFrame.showHelpUsage();
						}
					}

					if (args[arg].toUpperCase().startsWith("-U:") ||
						args[arg].toUpperCase().startsWith("/U:"))
					{
						isAutoLoginParameter = true;
						// Drops the three-character "-U:" or "/U:" prefix; an empty or blank name
						// becomes null while isAutoLoginParameter still records that the switch
						// was given.
						autoLoginUserName = args[arg].substring(3,args[arg].length());
						if(autoLoginUserName != null)
						{
							autoLoginUserName = autoLoginUserName.trim();
							if (autoLoginUserName.equalsIgnoreCase(""))
							{
								autoLoginUserName = null;
							}
						}
					}
					if( args[arg].equalsIgnoreCase("-Install") || 
						args[arg].equalsIgnoreCase("/Install") || 
						args[arg].equalsIgnoreCase("-I") || 
						args[arg].equalsIgnoreCase("/I")) 
					{
						if(args.length > arg + 1)
						{
							userDir = args[++arg];
							installDirFromUserPath = folders.getInstallDirFromUserPath(userDir, "client");
						}
						else
						{
							MainFrame.showHelpUsage();
						}
					}

					// -OUTSIDE: connect through the RMI HTTP tunnel socket factory
					if( args[arg].equalsIgnoreCase("-OUTSIDE") || 
						args[arg].equalsIgnoreCase("/OUTSIDE") || 
						args[arg].equalsIgnoreCase("-O") || 
						args[arg].equalsIgnoreCase("/O")) 
					{
						outside = true;
					}

					if( args[arg].equalsIgnoreCase("-DEBUGCOMPORTS") || 
						args[arg].equalsIgnoreCase("/DEBUGCOMPORTS")) 
					{
						debugForComPorts = true;
					}
					if( args[arg].equalsIgnoreCase("-NOREVISION") || 
						args[arg].equalsIgnoreCase("/NOREVISION")) 
					{
						noRevision = true;
					}
					
					if( args[arg].equalsIgnoreCase("-IMPORTSHUTTLEPROCESS") || 
						args[arg].equalsIgnoreCase("/IMPORTSHUTTLEPROCESS")) 
					{
						calledForImportProcess = true;
						mainFrameIsHidden = true;
					}
					
					if( args[arg].equalsIgnoreCase("-NOCONSOLEREDIRECT") || 
						args[arg].equalsIgnoreCase("/NOCONSOLEREDIRECT")) 
					{
						consoleRedirect = false;
					}

					if( args[arg].equalsIgnoreCase("-Help") || 
						args[arg].equalsIgnoreCase("/Help") || 
						args[arg].equalsIgnoreCase("-H") || 
						args[arg].equalsIgnoreCase("/H")) 
					{
						MainFrame.showHelpUsage();
					}
					// -W reads the next argument without a bounds check; a following value that
					// starts with "-" is taken as another switch, so the host name is dropped and
					// the local host name is used instead.
					if( args[arg].equalsIgnoreCase("-W")) 
					{
						// the next argument is the host name
						hostName = args[++arg];
						if ((hostName != null) && (hostName.indexOf("-") == 0))
						{
							hostName = null;
						}
					}
					// The first test matches the switch anywhere in the argument, so
					// "/ABSVERSION:" is accepted as well as "-ABSVERSION:".
					if (args[arg].toLowerCase().contains("-ABSVERSION:".toLowerCase())  ||
							args[arg].toLowerCase().equalsIgnoreCase("/-ABSVERSION:".toLowerCase()) )
					{
						try
						{
							String tempAbs = args[arg].substring(args[arg].indexOf(":"),args[arg].length());
							
							int indexFirstDot = tempAbs.indexOf(".");
							manualAbsVersion = new VersionDto();
							manualAbsVersion.setMajor(tempAbs.substring(1,indexFirstDot));
							
							int indexSecondDot = tempAbs.indexOf(".", indexFirstDot+1);
							manualAbsVersion.setMinor(tempAbs.substring(indexFirstDot+1,indexSecondDot));
							
							int indexThirdDot = tempAbs.indexOf(".", indexSecondDot+1);
							manualAbsVersion.setMicro(tempAbs.substring(indexSecondDot+1,indexThirdDot));
							
							// This search starts at the third dot itself, so it finds that same
							// dot and the release is everything after it.
							int indexFourthDot = tempAbs.indexOf(".", indexThirdDot );
							manualAbsVersion.setRelease(tempAbs.substring(indexFourthDot+1,tempAbs.length()));

							Version.getInstance().setManualVersionArgument(manualAbsVersion);

						}
						catch (Exception e) 
						{
							ExceptionHandler.handleWithLogOnly(e, "ABSVersion argument was not used correctly");
						}
					}
				}
			}
			
			// Folder settings are initialised a second time only when -I or -J supplied a
			// location, overriding the defaults from the first call.
			if((null != installDirFromUserPath) || (null != absHomeDir))
			{
				folders.initFolderSettings(installDirFromUserPath, absHomeDir, userDir);
			}
			

			// Logging must be set up before the resource bundle and the splash screen, so that
			// failures from here on reach the error log.
			ExceptionHandler.setWorkingMode(work);
			ExceptionHandler.setLogFileName(folders.getUserLogFolder(),"ClientErrorLog");
			if(consoleRedirect)
			{
				ExceptionHandler.redirectConsoleOutput(folders.getUserLogFolder(),"ClientJavaConsoleLog");
			}

			// From here on res is available; before this point the JarNotFoundException handler
			// checks res for null, while the generic handler relies on it.
			res = ABSResourceBundle.getBundle("MainFrame_Res");
			
			InitLoggerClient.initLogger(folders.getUserConfigFolder() + "log4j.properties");
			LastUserProperties.setPath(folders.getUserConfigFolder());
			ABSPrintGrid.setPathReports(folders.getUserReportsFolder());
			JABSMenuBar.setPath(folders.getUserConfigFolder());
			JABSTablePanel.setPath(folders.getUserConfigFolder());
			JABSSearchDialog.setPath(folders.getUserConfigFolder());
			ABSPrintGrid.setPathTemplate(folders.getTemplateFolder());
			LastUserProperties  .isLastUsedVersionEnterprise();
			
			loadFontsFromSpecificLocation();

			splashScreen = new StartScreen(LastUserProperties.isLastUsedVersionEnterprise());
			splashScreen.setVisible(true); // show the startup splash screen
			splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			new ABSSettings();
			
			// Load the property file
			prop = new PropertiesChecked(splashScreen);
			prop.load(getPropertyFileName());
			ClientSocketLogger.getInstance().configure(prop, folders.getUserLogFolder());

			ArrayList<ServerConfiguration> availableServers=getAvailableServers(prop);
			
			
			ReportServer rptSrv=new ReportServer();

			rptSrv.setActive(false);
			// The report server host falls back to NSServer, the HTTP port to 9000, and the RMI
			// port to NSRMIreportport and then 2004.
			rptSrv.setHostName(prop.getProperty("NSReportServerHost",prop.getProperty("NSServer",false)));
			rptSrv.setDescription(rptSrv.getHostName());
			rptSrv.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort","9000")));
			rptSrv.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort",prop.getProperty("NSRMIreportport","2004"))));
			
			String healthCheckFileName = folders.getUserLogFolder() + File.separator + "ABSHealthCheckClient.log";
			ProxyAppServer.logApplicationServers(healthCheckFileName,availableServers,rptSrv);

			if (outside)
			{
				try 
				{
					 final int callbackPort = Integer.parseInt(prop.getProperty("FixedCallbackPort", true));
					 // With -OUTSIDE, RMI uses the HTTP-to-CGI tunnel factory. Callback server
					 // sockets requested with port 0 (any free port) are bound to
					 // FixedCallbackPort instead, so that a known port can be opened for
					 // callbacks.
					 RMISocketFactory factory = new RMIHttpToCGISocketFactory(){
					 @Override
					 public ServerSocket createServerSocket(int port) throws IOException
					 {
					 port = port == 0 ? callbackPort : port;
					 return super.createServerSocket(port);
					 }
					 
					 };
				
					RMISocketFactory.setSocketFactory(factory);
				}
				catch (NumberFormatException | IOException e) 
				{
					// A missing or non-numeric FixedCallbackPort only produces this message;
					// startup continues with the default socket factory.
					JOptionPane.showMessageDialog(splashScreen,
						"FixedCallbackPort should be defined in absclient.properties");
				}


				
			}

			// Only one client instance is allowed.
			portUniqueClient = prop.getProperty("PortUniqueClient", true);
			// Claims the PortUniqueClient port so that only one client instance runs per
			// workstation.
			UniqueInstanceMonitor.monitor( portUniqueClient, splashScreen );

			printDebug = prop.getProperty("PrintDebug", false);
			if(null != printDebug && printDebug.length() > 0)
			{
				ExceptionHandler.setDebugPrint(printDebug);
			}


			ProxyAppServer.startClientApplication(availableServers);

			
			// This object is registered with the proxy, so the same version check and error
			// handling can run again after a reconnect, with logOnly chosen by the caller.
			IVersionCheckEnabled ivce=new IVersionCheckEnabled() 
			{
				@Override
				public void fillAndCheckVersion() throws ABSUtil.WrongClassPathOrder,
						InvalidVersionException, ServerArchipelException 
				{
					ABSUtil.checkOrderOfPatch(VersionEnum.SERVER_API.getLibraryName());
					ABSUtil.checkOrderOfPatch(VersionEnum.CLIENT.getLibraryName());
					
					try 
					{
						new ManifestApiDummy();
						Version.getInstance().fillClientGeneralVersion(ProxyAppServer.getInstance().getAppServerMgr(), ExceptionHandler.getErrorLog(), null, VersionEnum.CLIENT);
					} 
					catch (JarNotFoundException jarE)
					{
						// A missing jar is tolerated only when a version was forced with
						// -ABSVERSION.
						if(manualAbsVersion == null)
						{
							throw new JarNotFoundException(jarE.getMessage());
						}
					}
					// The strict version comparison is skipped in debug mode and when a manual
					// version was given.
					if(!ExceptionHandler.isDebugWorkingMode() && manualAbsVersion == null)
					{
						Version.getInstance().checkVersion(0, noRevision);	
					}
				}
				
				public void handleWithLogOnly(Exception e, String message)
				{
					ExceptionHandler.handleWithLogOnly(e, "");
				}
				
				public void handleException(Exception e,boolean logOnly,boolean exitOnFinally) 
				{
					if (e instanceof InvalidVersionException)
					{
						String details = ((InvalidVersionException) e).getOriginalMessage();
						String jarVersion = ((InvalidVersionException) e).getJarVersion();
						ExceptionHandler.handleWithLogOnly(e, "");
						// The exception is rebuilt with an empty message, keeping only the details
						// and the jar version, so that the dialog shows the localised reconnect
						// text.
						InvalidVersionException ev = new InvalidVersionException("", details, jarVersion );
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(ev, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
						else
						{
							ExceptionHandler.handleWithDialog(ev, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
					}
					else if ((Object) e instanceof EnvironmentException )
					{
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(e, e.getMessage());
						}
						else
						{
							ExceptionHandler.handleWithDialog(e, e.getMessage());
						}		
					}
					else
					{
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(e, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
						else
						{
							ExceptionHandler.handleWithDialog(e, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
					}
					
				}
			};
			ivce.fillAndCheckVersion();
			ProxyAppServer.setClientApp(ivce);

			String userName = "SYSADM";

			// With -C the station is identified by the -W host name or the local host name;
			// otherwise the StationNumber property is used. The result is upper-cased.
			stationNumber = (searchSettingsByComputerName() ? (null == hostName ? InetAddress.getLocalHost().getHostName() : hostName) : prop.getProperty("StationNumber", false));

			if(null != stationNumber) 
			{
				stationNumber = stationNumber.toUpperCase();
			}

			// A missing or non-numeric DateValidationDelay falls back to 500.
			String dateValidationDelayStr = prop.getProperty("DateValidationDelay", String.valueOf(500), false);
			
			try
			{
				ABSSettings.getInstance().setDateValidationDelay(Integer.parseInt(dateValidationDelayStr));
			}
			catch (Exception e) 
			{
				// fall back to the default delay
				ABSSettings.getInstance().setDateValidationDelay(500);
				e.printStackTrace();
			}
			// The workstation settings and the time zone depend on the logged-in session, so they
			// are read only after login.
			userName = doLogin(portUniqueClient);


			retrieveWorkstationSettings();
			if(ABSSettings.getWorkstationSettings().isStartClientMaximized())
			{
				ABSSettings.ScreenWidth  = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
				// The 25 pixels are subtracted from the height when the client starts maximised.
				ABSSettings.ScreenHeight = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 25);
			}



			// set the workstation time zone
			TimeZone tz = TimeZone.getTimeZone(ABSSettings.getWorkstationSettings().getTimezone());
			// This changes the JVM default time zone for every later date operation in the client.
			TimeZone.setDefault(tz);
			
			if (manualAbsVersion == null)
			{
				writeInfoInLogFile();
			}
			MainFrame mainFrame = new MainFrame(userName);

			String reportPath = "";
			try 
			{
				reportPath = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
				if(!reportPath.endsWith("" + java.io.File.separatorChar))
				{
					reportPath += java.io.File.separatorChar;
				}
			}
			catch (Exception e) 
			{
				ExceptionHandler.handle(e);
			}


			// Add the ABS TOOL TIP Option
			if(null != args && args.length > 0 && args[0].toUpperCase().equals("/ABSTOOLTIP"))
			{
				JMenu tooltipGenMenu = new JMenu(res.getString("msgToolTipSpec"));			
				getInstance().menuBar.add(tooltipGenMenu);
				getInstance().menuBar.refresh();
				tooltipGenMenu.add(new AbstractAction("US Settings")
				{
					public void actionPerformed(ActionEvent e) 
					{
						try 
						{
							new ABSHelpKeysGenerator(true /*isUSKeyboard*/);								
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
				});
				tooltipGenMenu.add(new AbstractAction("EU Settings")
				{
					public void actionPerformed(ActionEvent e) 
					{
						try 
						{
							new ABSHelpKeysGenerator(false /*isUSKeyboard*/);								
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}

			// preload the server managers
			ProxyAppServer.getInstance().getBillingMgr();
			// These calls fetch each server manager once at startup, so that a connection problem
			// fails here and is handled below.
			ProxyAppServer.getInstance().getConfigurationMgr();
			ProxyAppServer.getInstance().getContractMgr();
			ProxyAppServer.getInstance().getCustomerMgr();
			ProxyAppServer.getInstance().getDeliveryMgr();
			ProxyAppServer.getInstance().getGarmentMgr();
			ProxyAppServer.getInstance().getHelperMgr();
			ProxyAppServer.getInstance().getPlantMgr();
			ProxyAppServer.getInstance().getProductMgr();
			ProxyAppServer.getInstance().getSelectionCriteriaMgr();
			ProxyAppServer.getInstance().getStockCountingMgr();
			ProxyAppServer.getInstance().getScanMgr();
			ProxyAppServer.getInstance().getApplicationAccessMgr();


			
			boolean enterpriseMode = ProxyAppServer.getInstance().getAppServerMgr().isEnterpriseModeEnabled();
			ABSSettings.setEnterpriseMode(enterpriseMode);

			getInstance().setTitle(getAppName());

			String version = Version.getInstance().getClientVersion();
			
			LastUserProperties.setLastUsedVersion(version, enterpriseMode);
			mainFrame.openLastUsedDialog();	
	    }
		catch (ABSUtil.WrongClassPathOrder e) 
		{
			ExceptionHandler.handleWithDialog(e, "");
			System.exit(0);
		}
	    catch (InvalidVersionException e)
	    {
			ExceptionHandler.handleWithDialog(e, "");
			System.exit(0);
		}
		catch (JarNotFoundException e) 
		{
			e.printStackTrace();
			String userFriendlyMessage = "";
			if(res != null)
			{
				userFriendlyMessage =  res.getString("Client_fail_to");
			}
			ExceptionHandler.handleWithDialog(e, userFriendlyMessage);
			System.exit(0);
		} 
	    catch (ChangePasswordException e) 
	    {	    	
		}
	    catch (MissingResourceException mre)
	    {
	    	JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
			ExceptionHandler.addToLogNoDialogMessage("ERROR: "+ mre.getMessage() +"\nCheck if resources.jar is included in classpath.");
	    	System.exit(0);
	    }
	    catch (Exception e) 
		{
			e.printStackTrace();
			// Any other failure logs out from the server when a proxy exists, then exits; errors
			// raised during logout are ignored.
			ExceptionHandler.handleWithDialog(e, res.getString("Client_fail_to"));
			try 
			{
				if(ProxyAppServer.getInstance() != null)
				{
					ProxyAppServer.getInstance().logout();
				}	
			} 
			catch (Exception e1) 
			{				
			}
			System.exit(0);	
		}
		finally 
		{
			// The cursor is reset on every path, although the splash screen itself is not closed
			// here.
			if(splashScreen != null)
			{
				splashScreen.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
}
