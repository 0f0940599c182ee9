package obvatia.swing.table;

import java.util.ArrayList;

import javax.swing.table.TableModel;

/**
 * Table model whose rows are objects (persistent objects or value lists) held in one array.
 */
public interface IABSTableModel extends TableModel {

	public ArrayList getDataArray();

	public void setDataArray(ArrayList dataArray);

	public Object getObjectAt(int row);

	public long getRowID(int row);

	public void removeAllRows();

	public boolean isColumnSuposeToShow(int column);
}
