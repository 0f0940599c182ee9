/*
 * Fills a combo box with the machine compartments whose machine runs a given washing process,
 * showing code and description. refresh reads all compartments and asks the server once per
 * distinct machine for that machine's washing processes. It keeps the compartments of machines
 * whose list holds the process's key. Any failure is reported and empties the box.
 */
package obvatia.forms.product;

import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.WashingProcess;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Combo box of machine compartments: code and description.
 */
public class MachineCompartmentComboBox extends JABSComboBox {

	private MachineCompartmentComboModel cmbModel;

	private MachineCompartmentComboBox(MachineCompartmentComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** An empty box; refresh fills it with the compartments for a washing process. */
	public static MachineCompartmentComboBox createComboBox() {
		return new MachineCompartmentComboBox(new MachineCompartmentComboModel());
	}

	/** Loads the compartments of the machines that run the washing process. */
	public void refresh(long washingProcessID) {
		try {
			ArrayList all = ProxyAppServer.getInstance().getProductMgr().genericGetAll(null, MachineCompartment.class);
			// Caches per machine key whether the machine runs the process, so five compartments on
			// two machines cost two server calls, not five.
			HashMap<Long, Boolean> machineRunsProcess = new HashMap<Long, Boolean>();
			ArrayList compartments = new ArrayList();
			Iterator it = all.iterator();
			while (it.hasNext()) {
				MachineCompartment mc = (MachineCompartment) it.next();
				// A compartment without a machine can't be matched to a process, so it is left
				// out.
				if (mc.getMachine() == null) {
					continue;
				}
				Long machineID = Long.valueOf(mc.getMachine().getID());
				if (!machineRunsProcess.containsKey(machineID)) {
					boolean runs = false;
					ArrayList processes = ProxyAppServer.getInstance().getProductMgr().getWashingProcessesForMachine(machineID.longValue());
					// A null process list counts as not running the process.
					if (processes != null) {
						for (Object o : processes) {
							if (((WashingProcess) o).getID() == washingProcessID) {
								runs = true;
								break;
							}
						}
					}
					machineRunsProcess.put(machineID, Boolean.valueOf(runs));
				}
				if (machineRunsProcess.get(machineID).booleanValue()) {
					compartments.add(mc);
				}
			}
			cmbModel.setDataArray(compartments);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			cmbModel.removeAllRows();
		}
	}

	/** Rows of the box: code and description. */
	static class MachineCompartmentComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 2;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			MachineCompartment obj = (MachineCompartment) getObjectAt(row);
			if (obj == null) {
				return null;
			}
			// Column 0 is the code; any other column gives the description.
			return column == 0 ? obj.getCode() : obj.getDescription();
		}
	}
}
