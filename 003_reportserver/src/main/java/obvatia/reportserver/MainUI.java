package obvatia.reportserver;

import obvatia.reportserver.callback.CallbackThread;
import obvatia.util.ABSFolders;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;
import obvatia.util.StartScreen;

import java.awt.Cursor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 *   application Report server 		
 *   <br>start server GUI frame.
 *   Application can be started with command line with follow optional parameters:<br>
 *   -Install ( or -i) <folder>: folder to install ( where are config\ and resource\ folders) 
 *   For example:
 *   <pre>
 *   java obvatia.reportserver.Main -i /K:/abss/reportserver
 *   </pre>
 */
public class MainUI
{

	  /**
	   *  resource bundle to translate help messages
	   */
	  ResourceBundle res;

	  //property file name
	  private static String propertyFileName = "ReportServer.properties";

	  //seconds to wait between connect attempts
	  private static final int secsToWait = 10;

	  ABSFolders folders = new ABSFolders();

	  private static IReportServerMgr serverManager = null;

	  //panel with GUI logging information  
	  ProxyReportServerUI serverUI;

	  //pointer to the current instance
	  static MainUI thisObj;

	  //thread client flag to cancel current process
	  boolean cancelled = true;

	  //lookup string to reference to the objectReportServer
	  private static String strLookup;

	  //delay in seconds to retry to connect
	  int delaySeconds;

	  private static FrameReportServer frameServer = null;
	  private static CallbackThread callbackThreadReportServer = null;

	  Properties props = null;

	  /**
	   *  constructor of main class.
	   *	Initialize internal info
	   * 	create and show screen for initialize
	   * 	read properties to get Server manager
	   * 	make and show server GUI panel and connect to Server
	   *
	   *  @param  String[] args	command line arguments
	   */
	  public MainUI(String[] args)
	  {
	    thisObj = this;
	    String installFolder = null;
	    StartScreen splashScreen = null;
	    //initialize: read args for
	    FileInputStream fis = null;
	    try
	    {
	      //init property handler
	      ReportServerPropertiesImpl.getInstance();

	      //init variables
	      if (args != null)
	      {
	        for (int arg = 0; arg < args.length; arg++)
	        {
	            // The option is matched case-insensitively with either a "-" or "/" prefix; if it
	            // appears more than once, the last folder given wins.
	            if (args[arg].equalsIgnoreCase("-Install") || args[arg].equalsIgnoreCase("/Install") ||
	                args[arg].equalsIgnoreCase("-I") || args[arg].equalsIgnoreCase("/I"))
	            {
	              // When -Install is the last argument, no folder follows, so usage help is shown
	              // and the program exits.
	              if (args.length > arg + 1)
	              {
	                arg++;
	                installFolder = args[arg];
	              }
	              else
	                showHelpUsage();
	            }
	        }
	      }

	      //initialize folder info
	      initWorkingFolders(installFolder);

	      //initialize logging to file
	      ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerGUIErrorLog");

	      //initialize UI look and feel
	      initUI();

	      //initialize startscreen
	      splashScreen = new StartScreen();
	      splashScreen.show();
	      splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	      // Error dialogs are parented to the splash screen until the main frame exists, and to
	      // the frame after that.
	      ExceptionHandler.setParentFrame(splashScreen);

	      //read property file to get Server manager
	      fis = new FileInputStream(getPropertyFileName());
	      props = new Properties();
	      props.load(fis);
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	ExceptionHandler.handle(ex);
	    	// Any startup failure ends construction here, so the frame and connect steps never
	    	// run; the finally block still closes the stream.
	    	return;
	    }
	    finally{
	    	try
			{
				if(fis!=null)
	    			fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	    	
	    }
	    	//make Server instance and panel
		    try
		    {
					frameServer = new FrameReportServer(this, MainReportServer.getReportServerVersion());
		    		
		    		serverUI = new ProxyReportServerUI(frameServer);
		    		frameServer.setVisible(true);
					ExceptionHandler.setParentFrame(frameServer);
					
					splashScreen.hide();
		    }
		    catch (Exception ex)
		    {
		      ExceptionHandler.handle(ex);
		      // Exit status 0 is used even when the frame cannot be built.
		      System.exit(0);
		    }

		    //Finally Make connect to sever Manager and show state: connecting..
	  	try{    	
	      connect();
	  	}catch(Exception ex){
	      ExceptionHandler.handle(ex);
	  	}


	  }
	  
	  /**
	   * connect to server finished
	   *
	   */
	  public void connectFinished(boolean connected)
	  {
	        if (connected)
	        {
	          serverUI.showState(6);
	          try{
	            if(serverManager!=null && serverManager.getServerState() == 2)
	            {
		        	//get rmi info for title
		            String host = props.getProperty("NSReportServerHost", "localhost").trim();
		            // The default value keeps host non-null, so this branch runs only when the
		            // property is present but blank.
		            if (host == null || host.length() == 0)
		            {
		              host = InetAddress.getLocalHost().getHostName();
		            }
		            int portNumber = 2004;
		            try
		            {
		              // A non-numeric port is reported, and the title then falls back to port
		              // 2004.
		              portNumber = Integer.parseInt(props.getProperty("NSReportServerRMIPort", "2004"));
		            }
		            catch (NumberFormatException ex)
		            {
		            	ExceptionHandler.handle(ex);
		            }

		            //set tile Main UI with rmi info
		  	       	serverUI.setTitle(host, portNumber,serverManager.getDBSID(),serverManager.getDBUser());
	            }
	          }catch(Exception ex){
	        	  ExceptionHandler.handle(ex);
	          }
	        }
	        else
	        {
	          serverUI.addMessage("Report Server does not respond. Check for errors.");
	          serverUI.showState(5);
	        }
	  }

	  /** connect to Server manager
	   * show connected panel on success or failure panel
	   * on failure a thread is activated  to retry
	   *
	   */
	  public void connect()
	  {
	    //	read property file to get Server manager and ask between
	    try{
	    	try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
	    		// Clearing first makes keys removed from the file disappear, instead of keeping
	    		// values from the earlier load.
	    		props.clear();
	    		props.load(fis);
	    		//get delay in seconds to use on retrying to connect
	    		delaySeconds = Integer.valueOf(props.getProperty("Delay","0")).intValue();
	        }
	    }catch(Exception ex){
	    	ExceptionHandler.handle(ex);
	    	cancelled = true;
	    	serverUI.showState(5);
	    	return;
	    }
	      //get only once object lookup name
	      strLookup = getLookupReportServer(props);
	      // cancelled must be cleared before the thread starts, or the first wait loop in
	      // ThreadConnect would stop at once.
	      cancelled = false;
	      serverUI.showState(4);
	      ThreadConnect thread = new ThreadConnect();
	      thread.start();
	  }

	  /**
	   * cancel connect
	   *
	   */
	  public void cancel()
	  {
	    cancelled = true;		
	  }

	  /** main thread
	   *	connect to Server manager
	   *
	   */
	  class ThreadConnect extends Thread
	  {
	    /** number of attempts
	     *
	     */
	    int maxAttempts = 1;

	    boolean connected = false;

	    public ThreadConnect()
	    {
	        //calc the number of attempts to wait
	        if (delaySeconds == 0)
	        	maxAttempts = 1;
	        else
	        {
	        	// Worked number: with Delay=25 this gives 25/10+1 = 3 attempts, and with Delay=5
	        	// it gives 5/10+1 = 1, so a delay shorter than secsToWait never retries.
	        	maxAttempts = delaySeconds / secsToWait + 1;
	        }

	        System.out.println("attempts to connect to server " + maxAttempts + " delaySeconds=" +
	           delaySeconds);
	    }

	    public void run()
	    {
	        int seconds;
	        Date timeNow;
	        Date timeEnd;
	        Calendar cal;

	        //compute the time limit for retrying
		   cal = Calendar.getInstance();
	        cal.getTime();
	        cal.add(Calendar.SECOND,delaySeconds);
	        timeEnd = cal.getTime();
	        
	        System.out.println("");
	        //loop to all attempts to connect
	        int attempt = 0;
	        while (!connected && attempt < maxAttempts)
	        {
	            connected = false;

	            //stop when the delay has passed
	            timeNow = new Date();
	            // The attempt>0 check guarantees at least one connect attempt even when Delay is 0
	            // and timeEnd is already in the past.
	            if (timeNow.after(timeEnd)&&(attempt>0))
	            	break;

	            attempt++;

	            //get RMI instance of server manager
				try
	            {
	               	// getReportServerManager does a lookup only while serverManager is null; once
	               	// one attempt succeeds, later calls reuse the cached instance.
	               	getReportServerManager();
					frameServer.showServerState();
	                connected = true;
	            }
	            catch (NamingException ne)
				{
					ne.printStackTrace();
				}
	            catch (RemoteException re)
				{
					re.printStackTrace();
				}
	            catch (MalformedURLException murle)
				{
					murle.printStackTrace();
				}
	            catch (NotBoundException nbe)
				{
					nbe.printStackTrace();
				}
	            catch (java.lang.Exception ex)
	            {
	            	ex.printStackTrace();
	            	ExceptionHandler.handle(ex);
	            }
	            
	            if (!connected)
	            {
	              //cannot connect: give a message and wait before retrying
	              if (attempt < maxAttempts)
	              {
	                try
	                {
	                    serverUI.addMessage("Report Server does not(yet) respond, Automatic Retry");
	                    seconds = secsToWait;

	                    // The 10-second wait is split into 20 half-second sleeps so a cancel is
	                    // noticed within about half a second instead of after the full wait.
	                    for (int s = 0; s < 2 * seconds; s++)
	                    {
	                        //check if cancel by user
	                        if (cancelled)
	                        {
	                            serverUI.addMessage("Retry cancelled");
	                            serverUI.showState(5);
	                            return;
	                        }
	                        Thread.sleep(500);
	                        if (cancelled)
	                        {
	                            serverUI.addMessage("Retry cancelled");
	                            serverUI.showState(5);
	                            return;
	                        }
	                    }
	                }
	                catch (Exception ex)
	                {
						ex.printStackTrace();
	                }
	              }
	            }
	        }
	        // Reached after success, after all attempts are used, or when the time limit passes; a
	        // cancel during the wait returns earlier and never calls this.
	        connectFinished(connected);
	    }
	  }

	  /** initialize server manager instance via RMI or JNDI lookup
	   *
	   */
	  private static void initializeReportServerManager() throws NotBoundException,MalformedURLException,RemoteException,NamingException
			{
	    // With no JNDI initial context factory set, the RMI registry URL in strLookup is used;
	    // otherwise JNDI is looked up under the name "ReportServer".
	    if (System.getProperty("java.naming.factory.initial")== null)
	    {
	      System.out.println("attempt to connect to " + strLookup);
	        serverManager = (IReportServerMgr) Naming.lookup(strLookup);
	    }
	    else
	        {
	        	System.out.println("attempt to find ReportServer via JNDI");

	          Hashtable env = null;
	          InitialContext ctx = new InitialContext(env);

	          java.lang.Object remobj = ctx.lookup("ReportServer");

	          serverManager = (IReportServerMgr) IReportServer.class.cast(remobj);
	        }

	        System.out.println("serverManager=" + serverManager);
	        // frameServer must exist before this lookup; the constructor creates it before calling
	        // connect.
	        frameServer.setServerManager(serverManager);
	        
			//register callbackobject as a remote object
			String callBackObjectReportServerIdentifier = "" + System.currentTimeMillis();
			callbackThreadReportServer = new CallbackThread(callBackObjectReportServerIdentifier,frameServer);
			callbackThreadReportServer.start();
			
	  }
	  public static void setReportServerManager(IReportServerMgr aReportServerManager){
		  serverManager = aReportServerManager;
		  // This dereferences frameServer, so it must be called only after the MainUI constructor
		  // has created the frame.
		  frameServer.setServerManager(serverManager);
	  }

	  public static IReportServerMgr getReportServerManager() throws RemoteException,NamingException,NotBoundException,MalformedURLException
		{
	    if (serverManager == null)
	    {
	      	initializeReportServerManager();
	    }
	    return serverManager;
	  }

	  /** initialize system look and feel
	   *
	   *
	   */
	  private void initUI() throws Exception
	  {
	    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	  }

	  /**
	   *  initialize work-folders
	   *
	   *  @param String installFolder: working folder name(parent) given by command line
	   */
	  private void initWorkingFolders(String installFolder) throws Exception {
	    // The default folder settings are applied first, and an install folder from the command
	    // line overrides them afterwards.
	    folders.initFolderSettings();
	    if (installFolder!=null)
	      folders.initFolderSettings(installFolder);
	  }


	  /**
	   *
	   *  get property file name in configFolder
	   *
	   *  @return String file name
	   */
	  private String getPropertyFileName()
	  {
	    // The config folder value is concatenated directly with the file name, so it needs its own
	    // trailing separator.
	    return folders.getConfigFolder() + propertyFileName;
	  }
	  
	  /** give help info on command line parameters
	   *
	   */
	  private void showHelpUsage()
	  {
		    if (res == null)
		    {
		      res = ResourceBundle.getBundle("FrameReportServer_Res");
		    }
		    String usage ="";
	
		    usage =  res.getString("msgHelp0") +": java obvatia.reportserver.Main <" +res.getString("msgHelp1")+">\n" +
		            "-i or -Install."+res.getString("msgHelp2")+" -I /k:/abss/reportserver/lib -install "+res.getString("msgHelp3")+"\n"+
		            "-h or -Help" + " -"+res.getString("msgHelp4");
		    System.out.println(usage);
		    JOptionPane.showMessageDialog(null, usage);
		    System.exit(0);	
	  }
	  
	  
	  /** return this singleton instance
	   *
	   */	  
	  public static MainUI getInstance(){
		  // Holds the most recently constructed instance; it is null until the constructor has
		  // run.
		  return thisObj;
	  }


	  /**
	   *  return lookup string for ReportServerManager
	   *  @param Properties props
	   *  @return String lookup string
	   */
	  public String getLookupReportServer(Properties props)
	  {
	    //create connection info: get rmi rmiregistry parameters 
	    String host = props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");
	    String strLookup = "rmi://" + host + ":" +  props.getProperty("NSReportServerRMIPort", "2004") + "/ReportServerManager";

	    props = null;

	    return strLookup;
	  }


	  public String getReportServerName() throws Exception
	  {
	    Properties props = null;
	    String host = null;
	    try
	    {
	    	try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
	        props = new Properties();
	        props.load(fis);
		    host = props.getProperty("NSReportServerHost") == null ? "localhost" : props.getProperty("NSReportServerHost");
		    // Returns a "host:port" string, for example localhost:2004 when neither property is
		    // set.
		    host = host + ":" + props.getProperty("NSReportServerRMIPort", "2004");	    		
	    	}

	    }
	    finally
	    {
	        props = null;
	    }
	    return host;
	  }		 	  		

	  public static void main(String[] args)
	  {
	    // This makes java.util.Arrays sorting use the legacy merge sort, which does not reject
	    // comparators that break the sort contract.
	    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
	    MainUI thisMainUI = new MainUI(args);
	  }


}
