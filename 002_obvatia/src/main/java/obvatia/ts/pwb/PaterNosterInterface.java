/*
 * Drives a paternoster sorting cabinet through one shared instance. initializeCabinet finds the
 * device and sets its workstation box position. open then opens the port and sets communicationOk,
 * and every later call (deliverTrayPosition, unload, init, close) returns at once while that flag
 * is false. unload fetches a batch's delivery notes, lights each position, prints reports and asks
 * the operator through dialogs whether to go on, and unloadForCountScreen runs open, unload and
 * close in that order.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.comm.BarCodeReader;
import obvatia.comm.PaterNosterSortingCabinet;
import obvatia.comm.PortManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class PaterNosterInterface{
	private transient PaterNosterSortingCabinet devicePaterNosterSortingCabinet = null;	
	private boolean communicationOk;
	/**
	 * Item count per box number, raised on each delivery that is not a rescan and replaced by an
	 * empty map at the end of every unload that gets past the communication check.
	 */
	private HashMap<Integer,Integer> itemsPerBox = new HashMap<Integer,Integer>();
	private boolean  debug = false;
	private static PaterNosterInterface instance;
	
	private PaterNosterInterface (){
		
	}
	
	public synchronized static PaterNosterInterface getInstance() {
		if (instance == null) {
			instance = new PaterNosterInterface();
		}
		return instance;
	}
	
	public void initializeCabinet (){	
		try{
			PortManager portMgr = new PortManager();	
			// On any failure here the device stays null, which later makes open return without
			// setting communicationOk.
			devicePaterNosterSortingCabinet = portMgr.searchPaterNosterSortingCabinet(ABSSettings.getWorkstationSettings());
			devicePaterNosterSortingCabinet.setWorkstationBoxPosition(ABSSettings.getWorkstationSettings().getID());
		}
		catch(Exception e){
			devicePaterNosterSortingCabinet = null;
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}
		
	/**
	 * Returns the new count for the box: for box 5, a first call gives 1, a second gives 2 and a
	 * rescanned call keeps 2. Unload calls and box numbers of 0 or less return 0 and leave the map
	 * untouched.
	 */
	public int determineQuantity(int boxNumber, boolean forUnload, boolean rescanned){
		if (forUnload || boxNumber <=0 ) return 0;
		if (itemsPerBox == null) itemsPerBox = new HashMap<Integer,Integer>();
		Integer key = boxNumber;
		// Removing and then putting back stores the updated count, and a box seen for the first
		// time starts from 0.
		Integer value = itemsPerBox.remove(key);
		if(value == null) value = 0 ;
		if (!rescanned) value++;
		itemsPerBox.put(key, value);
		return value;		
	}
	
	public void deliverTrayPosition(int boxNumber, String sortingInfo){		
		deliverTrayPosition( boxNumber,  sortingInfo, false);
	}
	
	private void deliverTrayPosition(int boxNumber, String sortingInfo, boolean forUnload){
		deliverTrayPosition( boxNumber,  sortingInfo, forUnload,  false);	
	}
	
	/**
	 * Unload calls pass forUnload true, so the cabinet gets quantity 0 for the position, and
	 * device errors are only logged.
	 */
	public void deliverTrayPosition(int boxNumber, String sortingInfo, boolean forUnload, boolean rescanned){
		if (!communicationOk)
			return;
		
		if(debug)
			System.out.println("paterNosterDeliverTrayPosition");
		String answer = "";
		try{
			int quantity = determineQuantity(boxNumber,forUnload,rescanned);
			if (debug)
				System.out.println("Quantity "+quantity);
			answer = devicePaterNosterSortingCabinet.deliverTrayPosition(boxNumber, quantity, sortingInfo);
			if(answer != null)
				ExceptionHandler.addToLog("PNTechnico - deliverTrayPosition:  "+ answer);
		}
		catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}
	
	public void unload(IPaterNosterUnloader unloader, long batchId, boolean printDeliveryNotes,boolean printCustomerStickers, boolean bInscan){
		List<ClientDeliveryNote> notes = null;
		if (!communicationOk)
			return;
		if(debug)
			System.out.println("paterNosterUnload " + batchId);
		init();	

		if(bInscan){
			try {
				notes = ProxyAppServer.getInstance().getPWBMgr().getClientDelNotesInBatchForPrint(batchId, 1, -1, null, bInscan);			
			} catch (Exception e) {
				ExceptionHandler.handle( e );
			}
			Object[] options = {"Next Row","Skip"};
			
			if (notes != null && notes.size() > 0){
				HashMap cdnPerRow = new HashMap();
				Iterator it = notes.iterator();
				// Consecutive notes with the same tray number are gathered into one list, which is
				// stored under its tray when the tray number changes; the last list is stored
				// after the loop. Notes whose tray number is 0 are never stored, so they get no
				// tray call and no print.
				int prevTrayNumber = 0;
				ArrayList al = new ArrayList<ClientDeliveryNote>();
				while(it.hasNext()){
					ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
					int trayNumber = devicePaterNosterSortingCabinet.getTrayNumber(cdn.getBoxNumber());
					if (prevTrayNumber != trayNumber){				
						if (prevTrayNumber != 0){
							cdnPerRow.put(prevTrayNumber, al);								
						}
						al = new ArrayList<ClientDeliveryNote>();		
						prevTrayNumber = trayNumber;
					}
					al.add(cdn);
				}

				
				if (prevTrayNumber != 0 && al != null && al.size() > 0){
					cdnPerRow.put(prevTrayNumber, al);								
				}
	
				if (!cdnPerRow.isEmpty()){
					it = cdnPerRow.entrySet().iterator();
					while (it.hasNext()){
						
						Map.Entry pairs = (Map.Entry)it.next();
						ArrayList cdns = (ArrayList)pairs.getValue();
						ClientDeliveryNote firstCdn = null;
						int answer;
						answer = 0;
						
						if(cdns != null && cdns.size() >0)
							firstCdn = (ClientDeliveryNote)cdns.get(0);
						// Only the first note's box is sent, which positions the cabinet on that
						// note's tray for the whole row.
						if(firstCdn != null && communicationOk)
							deliverTrayPosition(firstCdn.getBoxNumber(),"" , true );
						if (printDeliveryNotes || printCustomerStickers ){
							unloader.printReport( cdns, printDeliveryNotes, printCustomerStickers );	
						}										
						// The last row gets no dialog. Option index 1 is "Skip": with printing on,
						// the notes of all remaining rows are printed as one report before the
						// loop stops.
						if (it.hasNext()){
							answer =   JOptionPane.showOptionDialog(  ( JComponent ) unloader,""
									,""
									, JOptionPane.YES_NO_OPTION
									, JOptionPane.PLAIN_MESSAGE
									, null
									, options, null );
							if (answer == 1){ // skip row
								if (printDeliveryNotes || printCustomerStickers){
									ArrayList remainingNotes = new ArrayList<ClientDeliveryNote>();
									while (it.hasNext()){
										pairs = (Map.Entry)it.next();
										remainingNotes.addAll((ArrayList)pairs.getValue());										
									}
									unloader.printReport( remainingNotes, printDeliveryNotes, printCustomerStickers );
									break;
								}
								else
									break;
							}								
						}								
					}
					
				}
				
			}
			
		} else{ // InScan off
			try {
				notes = ProxyAppServer.getInstance().getPWBMgr().getClientDelNotesInBatchForPrint(batchId, -1, -1, null, bInscan);			
			} catch (Exception e) {
				ExceptionHandler.handle( e );
			}
			
			Object[] options = {"Next Box","Skip"};
			
			int answer;
			answer = 0;
		
			if (notes != null && notes.size() > 0){
				Iterator itPrint = notes.iterator();
				ArrayList al = new ArrayList<ClientDeliveryNote>();
				while(itPrint.hasNext()){
					ClientDeliveryNote cdn = (ClientDeliveryNote) itPrint.next();
					al.add(cdn);
				}
				// With InScan off, every note is printed once up front, and then the operator is
				// walked through the boxes one at a time.
				unloader.printReport( al, printDeliveryNotes, printCustomerStickers );
				
				Iterator it = notes.iterator();
				while (it.hasNext()){	
					ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
					if(cdn != null && communicationOk)
						deliverTrayPosition(cdn.getBoxNumber(),"" , true );
					String msg = "Boxnumber: " + cdn.getBoxNumber();
					Object[] optionsFinish = {"Unloading Complete","Skip"};
					// The last box offers "Unloading Complete" instead of "Next Box", and choosing
					// "Skip" (index 1) on any box stops the walk.
					if (it.hasNext())
						answer =   JOptionPane.showOptionDialog(  ( JComponent ) unloader,msg
							,""
							, JOptionPane.YES_NO_OPTION
							, JOptionPane.PLAIN_MESSAGE
							, null
							, options, null );
					else
						answer =   JOptionPane.showOptionDialog(  ( JComponent ) unloader,msg
								,""
								, JOptionPane.YES_NO_OPTION
								, JOptionPane.PLAIN_MESSAGE
								, null
								, optionsFinish, null );
					if (answer == 1){ // skip
						break;									
					}
				}
			}
	
		}		
		itemsPerBox = new HashMap<Integer,Integer>();
	}

	public void close(){
		if (!communicationOk)
			return;
		if(debug)
			System.out.println("paterNosterClose");
		try{		
			devicePaterNosterSortingCabinet.close();			
		}
		catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}		
	}
	
	public void open(){
		// Without a device from initializeCabinet the flag stays false and every other call stays
		// a no-op.
		if(devicePaterNosterSortingCabinet == null) return;
		// The flag is set before the port is opened and is cleared again if openPort throws.
		communicationOk = true;
		if(debug)
			System.out.println("paterNosterOpen");
		try{		
			devicePaterNosterSortingCabinet.openPort();	
	
		}
		catch(Exception e){
			communicationOk = false;
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	}
	
	public void init( ){
		if (!communicationOk) return;
		if (debug)
			System.out.println("paterNosterInit");
		String answer = "";
		// Each clear runs in its own try, so a failing buffer clear still lets the display be
		// cleared.
		try{			
			answer = devicePaterNosterSortingCabinet.clearBuffers();			
			if(answer != null)
				ExceptionHandler.addToLog("PNTechnico - clearBuffers:  "+ answer);
		}
		catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		
	
		try{
			answer = devicePaterNosterSortingCabinet.clearDisplay();			
			if(answer != null)
				ExceptionHandler.addToLog("PNTechnico - clearDisplay:  "+answer);
		}
		catch(Exception e){
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	
	}
	protected boolean shouldAddScanListenerToReader(BarCodeReader reader) {
		// Calling equals on the literal gives false rather than an exception when the brand type
		// is null.
		return "PNTechnico".equals(reader.getSerialDevice().getBrandtype());
	}
	
	public void unloadForCountScreen(IPaterNosterUnloader unloader, long batchId, boolean printDeliveryNotes,boolean printCustomerStickers, boolean bWithInscan){
		try {
			this.open();
			this.unload(unloader, batchId, printDeliveryNotes, printCustomerStickers, bWithInscan);
		} finally {
			this.close();
		}
	}
}
