package obvatia.swing;

/**
 * A grid that keeps its last sort (and layout) per user under its name.
 */
public interface ISortGridLastView {

	/**
	 * The name the last view of the grid is kept under.
	 */
	String getName();
}
