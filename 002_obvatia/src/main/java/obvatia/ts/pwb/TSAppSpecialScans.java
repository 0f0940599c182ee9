/*
 * Starts the special-scan workstation application: main sets up the environment, builds the frame
 * and shows screen 0. The constructor loads the workstation's special scans from the application
 * server and shuts the application down when there are none. It then clears a stored last-used
 * scan that is no longer in that list and preselects the scan when only one exists. Finally it
 * registers the special-scan screen at index 0 and the client-selection screen at index 2.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.SpecialScan;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.MainApplicationTS1;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class TSAppSpecialScans extends MainApplicationTS1 {

	static ABSResourceBundle res;

	Workstation workStation;
	int noSpecialScans;
	ArrayList specialScans;

	public static void main( String[] args ){
		try {
			initialize(args);

			//setting global reference
			if (res == null)
				res = ABSResourceBundle.getBundle("TSPWB_Res");

			TSAppSpecialScans tsApp = new TSAppSpecialScans();
			tsApp.complete();          

			tsApp.showScreen(0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Any startup failure is shown in a dialog and then ends the process.
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started.");
			System.exit(0);
		}
	} // main
	
	public TSAppSpecialScans() throws Exception {
		res = ABSResourceBundle.getBundle("TSPWB_Res");
		setTitle(res.getString("TitleSpecialScans"));

		PWBSettings.initialize(37);

		specialScans = ProxyAppServer.getInstance().getScanMgr().getAllTransactionsForWorkstation(ABSSettings.getWorkstationSettings().getID());
		// Nothing can be done on a workstation without special scans, so the frame is disposed and
		// the process exits before any screen is added.
		if (specialScans == null || specialScans.size() == 0){
			JOptionPane.showMessageDialog ( this, res.getString("NoSpecialScanOnWorkstation"), res.getString("Error"), JOptionPane.ERROR_MESSAGE ); 
			dispose ();
			ABSTSApplication.shoutDown();
			System.exit(0);			
		}
		noSpecialScans = specialScans.size();
		workStation = ProxyAppServer.getInstance().getApplicationAccessMgr().getWorkstationForSpecialScan (ABSSettings.getWorkstationSettings().getID());
		ABSSettings.getWorkstationSettings().setWeightSoil(false);

		//check of laatst gebruikte specialscan nog in de lijst voorkomt.
		if (workStation.getLastUsedSpecialScan() != null && !specialScans.contains(workStation.getLastUsedSpecialScan())){
			try {
				// Sends -1L to the server in place of the stale scan; a failure is handled but
				// does not stop startup.
				ProxyAppServer.getInstance().getApplicationAccessMgr().updateLastSpecialScan (ABSSettings.getWorkstationSettings().getID(), -1L);
			}
			catch (Exception ex){
				ExceptionHandler.handle(ex);
			}
		}

		//indien 1 specialscan, dan default deze specialscan selecteren
		if (noSpecialScans == 1)
			workStation.setLastUsedSpecialScan((SpecialScan)specialScans.get(0));

		addScreen(new ScreenSpecialScans (workStation,noSpecialScans,this),0);
		addScreen (new ScreenSelectClient (),2);
	}
}
