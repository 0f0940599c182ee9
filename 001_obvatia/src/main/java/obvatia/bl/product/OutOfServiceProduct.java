/*
 * Persistent out-of-service record holding a date, a remark, a sequence number, a current and a
 * previous status, and a link to a StockReservationPerGrade. Every value starts at 0 or null.
 */
package obvatia.bl.product;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;

public class OutOfServiceProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * setStatus does not copy the old value into statusPrev, so keeping the previous status takes
	 * a separate setStatusPrev call.
	 */
	private int status;
	private Date outOfServiceDate;
	private String remark;
	private int sequencenumber;
	private int statusPrev;
	private StockReservationPerGrade stockReservationPerGrade;

	public OutOfServiceProduct()
	{
		super();
	}

	public OutOfServiceProduct(long id)
	{
		super(id);
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setOutOfServiceDate(Date outOfServiceDate)
	{
		this.outOfServiceDate = outOfServiceDate;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setSequencenumber(int sequencenumber)
	{
		this.sequencenumber = sequencenumber;
	}

	public void setStatusPrev(int statusPrev)
	{
		this.statusPrev = statusPrev;
	}

	public Date getOutOfServiceDate()
	{
		return outOfServiceDate;
	}

	public String getRemark()
	{
		return remark;
	}

	public int getSequencenumber()
	{
		return sequencenumber;
	}

	public int getStatusPrev()
	{
		return statusPrev;
	}

	public StockReservationPerGrade getStockReservationPerGrade()
	{
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade)
	{
		this.stockReservationPerGrade = stockReservationPerGrade;
	}
}
