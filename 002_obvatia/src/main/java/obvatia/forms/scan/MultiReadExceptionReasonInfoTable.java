/*
 * Builds a two-column summary of refused tags (reason text and count) from two sources. One is the
 * batch contents the server marked with an exception; the other is the rejections the screen
 * counted itself through increaseQuantityRejectionsBecauseOfLength. getCollection merges both into
 * one count per text, and getNoOfRejectedItems sums the count column of the rows shown. Nothing is
 * ever counted as approved.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.models.scan.MultiReadExceptionReasonInfoTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Why tags of the multi-read batch were refused, per reason the number of tags: the exceptions
 * the server gave the batch contents, and the reads the screen refused itself (a code of a wrong
 * length, ...).
 */
public class MultiReadExceptionReasonInfoTable extends MultiReadBatchContentsTable {

	/** The font of the title of the table. */
	protected Font titleFont = new Font("Arial", Font.BOLD, 17);

	/** The reads the screen refused itself, per message. */
	private HashMap<String, Long> rejectionsBecauseOfLength = new HashMap<String, Long>();

	public MultiReadExceptionReasonInfoTable(Frame f) {
		super(f);
		// This runs after the field initialisers, so titleFont is already set. A subclass override
		// of getTableTitleFont that returns its own field still sees that field as null here, and
		// then no font is applied.
		if (getTableTitleFont() != null) {
			setTitleFont(getTableTitleFont());
		}
	}

	/** The font of the title. */
	public Font getTableTitleFont() {
		return titleFont;
	}

	/**
	 * The reads refused by the screen, per message; null clears them.
	 */
	public void setRejectionsBecauseOfLength(HashMap<String, Long> rejections) {
		// The map is kept, not copied, so later increases also change the caller's map.
		rejectionsBecauseOfLength = rejections != null ? rejections : new HashMap<String, Long>();
	}

	/**
	 * One more read refused by the screen with the message.
	 */
	public void increaseQuantityRejectionsBecauseOfLength(String message) {
		// A null message is counted under the empty key; two calls with the same message leave a
		// count of 2 for it.
		String key = message != null ? message : "";
		Long count = rejectionsBecauseOfLength.get(key);
		rejectionsBecauseOfLength.put(key, Long.valueOf(count == null ? 1 : count.longValue() + 1));
	}

	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		// Insertion order fixes the row order: server reasons in the order their first tag comes,
		// then screen messages not seen before.
		Map<String, Long> counts = new LinkedHashMap<String, Long>();
		// Without a saved batch the server is not asked, and only the screen's own rejections are
		// listed.
		if (multiReadScanBatchID > 0) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("MULTIREADSCANBATCH_ID", 1, Long.valueOf(multiReadScanBatchID), 9);
			sc.addCondition("MULTIREADEXCEPTION_ID", 14, null, 9);
			ArrayList contents = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, MultiReadScanBatchContents.class);
			// Caches one description per reason ID, so each reason is looked up once per call
			// however many tags carry it.
			HashMap<Long, String> descriptions = new HashMap<Long, String>();
			for (Iterator it = contents.iterator(); it.hasNext();) {
				long reasonID = ((MultiReadScanBatchContents) it.next()).getMultiReadException().getID();
				String description = descriptions.get(Long.valueOf(reasonID));
				if (description == null) {
					Object text = ProxyAppServer.getInstance().getHelperMgr().getObjectByCode("MULTIREADEXCEPTIONREASON", "FACTORYDESCRIPTION", 1,
							new String[] {"MULTIREADEXCEPTIONREASON_ID"}, new Object[] {Long.valueOf(reasonID)});
					// Without a description, the reason ID itself, as text, becomes the key.
					description = text != null ? text.toString() : String.valueOf(reasonID);
					descriptions.put(Long.valueOf(reasonID), description);
				}
				Long count = counts.get(description);
				counts.put(description, Long.valueOf(count == null ? 1 : count.longValue() + 1));
			}
		}
		// Screen counts are added to a server reason with the same text. For example, server A=2,
		// B=1 and screen A=2, X=1 give rows A=4, B=1, X=1.
		for (Map.Entry<String, Long> e : rejectionsBecauseOfLength.entrySet()) {
			Long count = counts.get(e.getKey());
			counts.put(e.getKey(), Long.valueOf((count == null ? 0 : count.longValue()) + e.getValue().longValue()));
		}
		ArrayList rows = new ArrayList();
		for (Map.Entry<String, Long> e : counts.entrySet()) {
			// Each row is an Object array of text and Long count, the shape getNoOfRejectedItems
			// reads.
			rows.add(new Object[] {e.getKey(), e.getValue()});
		}
		return rows;
	}

	/**
	 * How many tags were refused.
	 */
	public long getNoOfRejectedItems() {
		long rejected = 0;
		if (getTableModel().getDataArray() != null) {
			for (Object row : getTableModel().getDataArray()) {
				// Sums index 1 of every row, so rows must keep the shape built in getCollection.
				rejected += ((Long) ((Object[]) row)[1]).longValue();
			}
		}
		return rejected;
	}

	/** Nothing is approved here: the table shows the refused tags. */
	public long getNoOfApprovedItems() {
		return 0;
	}

	protected IABSTableModel initTableModel() {
		return new MultiReadExceptionReasonInfoTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, getColumnSize(0, 250)));
		tcm.addColumn(new TableColumn(1, getColumnSize(1, 80)));
		return tcm;
	}
}
