/*
 * Lists the washing processes of the machine shown in the machine screen. They are read from the
 * plant manager by the machine's key and shown through MachineWashingProcessTableModel. Adding
 * opens AvailableMachineWashingProcess, which is handed this table.
 */
package obvatia.forms.product;

import obvatia.bl.product.Machine;
import obvatia.models.product.MachineWashingProcessTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The washing processes a machine runs (tab of the machine screen). They are chosen in the
 * available / selected dialog and saved with the machine.
 */
public class MachineWashingProcessTable extends JABSTablePanel {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("Machine_Res");

	public MachineWashingProcessTable(JABSPresentationObject parent) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("Machine_Res");
		}
		setTitle(res.getString("Wash_Processes"));
		// The machine screen is the parent; getCollection reads its current object as the Machine.
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		// The rows are saved with the machine, not one by one.
		setDelFromDatabase(false);
	}

	/** The washing processes stored for the machine shown; none for a new machine. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		Machine machine = (Machine) getParentObject();
		// Without a machine, or with a key of 0 or less, no server call is made.
		if (machine == null || machine.getID() <= 0) {
			return new java.util.ArrayList();
		}
		return ProxyAppServer.getInstance().getPlantMgr().getAllMachineWashingProcesses(machine.getID());
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// The dialog gets this table panel itself rather than the table model.
		return new AvailableMachineWashingProcess(getAccessLevel(), this);
	}

	protected IABSTableModel initTableModel() {
		return new MachineWashingProcessTableModel();
	}

	/**
	 * Two columns, 100 and 250 pixels wide, over model columns 0 and 1.
	 */
	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 100));
		tcm.addColumn(new TableColumn(1, 250));
		return tcm;
	}
}
