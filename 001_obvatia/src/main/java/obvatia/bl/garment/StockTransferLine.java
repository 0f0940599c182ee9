/*
 * Holds one line of a stock transfer: its accepted, rejected and shipped counts and its quality
 * grade.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Transfer Line, a persistent object of the garment area.
 */
public class StockTransferLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The counts are long and unchecked. StockTransferHelper changes the STOCKTRANSFERLINE columns
	 * of the same names directly with SQL, not through this object, so an instance already in
	 * memory keeps its old values.
	 */
	private long qtyAccepted;
	private long qtyRejected;
	private long qtyShipped;
	private QualityGrade qualityGrade;

	public StockTransferLine() {
		super();
	}

	public StockTransferLine(long id) {
		super(id);
	}

	public long getQtyAccepted() {
		return qtyAccepted;
	}

	public void setQtyAccepted(long qtyAccepted) {
		this.qtyAccepted = qtyAccepted;
	}

	public long getQtyRejected() {
		return qtyRejected;
	}

	public void setQtyRejected(long qtyRejected) {
		this.qtyRejected = qtyRejected;
	}

	public long getQtyShipped() {
		return qtyShipped;
	}

	public void setQtyShipped(long qtyShipped) {
		this.qtyShipped = qtyShipped;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

}
