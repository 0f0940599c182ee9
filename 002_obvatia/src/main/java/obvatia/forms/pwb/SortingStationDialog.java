/*
 * A data entry dialog for one sorting station, bound to the table model of the station list. Its
 * presentation object is a JSortingStation made as an anonymous subclass, so the station's
 * business unit is always the dialog's parent object. The station is linked back to the dialog so
 * that it can reach getParentModel and see the other rows.
 */
package obvatia.forms.pwb;

import obvatia.bl.plant.BusinessUnit;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;

/**
 * Adds, changes and shows one sorting station (JSortingStation) of a table of sorting stations;
 * the station reads the other stations of that table through getParentModel.
 */
public class SortingStationDialog extends JDataEntryDialog {

    public SortingStationDialog(int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel, true);
        // Fixed size in pixels: 700 wide, 550 high.
        setSize(700, 550);
    }

    protected JABSPresentationObject createPresentationObject() {
        // the station belongs to the business unit of the table it is opened from (its parent object)
        JSortingStation station = new JSortingStation() {
            protected BusinessUnit getBusinessUnit() {
                return (BusinessUnit) SortingStationDialog.this.getParentObject();
            }
        };
        // Without this link the station could not reach the dialog or its getParentModel.
        station.setParentDataEntryForm(this);
        return station;
    }

    /** The model of the table the stations are listed in. */
    public IABSTableModel getParentModel() {
        return tableModel;
    }
}
