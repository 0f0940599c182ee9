package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {

	private IPDPlantDepartment pdPlantDepartment;
	private Session session;
	
	PlantDepartment defPlantDepart=null;

	/**
	 * Either line list may be null and is then skipped.
	 */
	private ArrayList getAllPlantDepartments(Transaction trans, ArrayList stdDelLines, ArrayList delVarLines) throws Exception {
		ArrayList plantDepartments = new ArrayList();
		if (stdDelLines != null) {
			for (Iterator it=stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				// Each department is added once, in the order it is first met across standard
				// lines and then variation lines.
				if (pd != null && plantDepartments.contains(pd) == false) 
					plantDepartments.add(pd);
			}
		}
		if (delVarLines != null) {
			for (Iterator it=delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && plantDepartments.contains(pd) == false)
					plantDepartments.add(pd);
			}
		}
		// no department found on any line: fall back to the plant's default department
		if (plantDepartments == null || plantDepartments.size() == 0) {
			// The default department is looked up only once per generator and cached in
			// defPlantDepart for later calls.
			if(defPlantDepart==null)
				defPlantDepart=pdPlantDepartment.getDefaultPlantDepartment(trans, session.getCurrentBusinessUnit().getPlant().getID());
			// The returned list is never empty: it holds either the distinct departments found on
			// the lines or just the default.
			plantDepartments.add(defPlantDepart);
		}
		return plantDepartments;
	}
	
	/**
	 * Moves the lines that belong to pd out of stdDelLines and delVarLines into myStdDelLines and
	 * myDelVarLines.
	 */
	private void fillPlantDepartmentLines(PlantDepartment pd, ArrayList stdDelLines, ArrayList delVarLines, ArrayList myStdDelLines, ArrayList myDelVarLines) {
		if (stdDelLines != null) {
			for (Iterator it=stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd1 = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				// Lines match by ID rather than by object identity, and lines with no department
				// never match here.
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myStdDelLines.add(sdl);
					// Remove each matched line from the caller's list, so lines already claimed by
					// a department are not handed to the next one, and what is left after all
					// departments have been handled is the set with no matching department.
					it.remove();
				}
			}
		}
		if (delVarLines != null) {
			for (Iterator it=delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd1 = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myDelVarLines.add(dv);
					it.remove();
				}
			}
		}
	}
	
	private ArrayList createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, StandardDelivery stdDelivery, RouteControl routeControl, Route route, RouteStop rs, 
			Stop stop, BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, 
			PlantDepartment plantDepartment, ArrayList stdDelLines, ArrayList delVarLines, boolean packNoteFound, PackingNote bulkPackingNote, boolean includeHolidayUsageFactor, int deliveriesType, String pnRemark,String dnRemark) throws Exception {
		// delegates to the full overload, passing null for the two extra arguments
		return createPackingNote(proxyPL,trans, stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
				firstDeliveryOfWeek, lastDeliveryOfWeek, plantDepartment, stdDelLines, delVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, null, null, deliveriesType, pnRemark,dnRemark);
	}
	
	// returns -1 when the packing note has no line list
	private int getToBeDeliveredAmount(PackingNote packNote) {
		if(packNote.getAllPackingNoteLines()==null)
			return -1;
		int tobeDelSum=0;
		// With an empty line list the sum is 0, which differs from the -1 returned when there is
		// no list at all.
		for(Iterator it=packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
	      PackingNoteLine pnl=(PackingNoteLine) it.next();
	      tobeDelSum+=pnl.getToBeDeliveredAmount();
		} 
		return tobeDelSum;
	}
}
