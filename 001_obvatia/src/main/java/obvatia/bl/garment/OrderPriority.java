/*
 * Models one order priority as a set of flags, codes, a colour, a purchase category and a sequence
 * number, plus an OrderType that ties it to work orders or purchase orders. The nested enum maps
 * each type to the integer kept in storage: getValue gives that integer for writing, and
 * valueOf(int) turns a stored integer back into a type. All other members are plain accessors with
 * no checks.
 */
package obvatia.bl.garment;
import obvatia.bl.PersistentObjectDesc;


/**
 * Order Priority, a persistent object of the garment area.
 */
public class OrderPriority extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * What the priority applies to; the value is the one stored in ORDERPRIORITY.ORDERTYPE.
	 */
	public enum OrderType {
		WORKORDER(1), PURCHASEORDER(2);

		private final int value;

		OrderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans both constants in turn; an integer with no match, such as 0 or 3, returns null
		 * rather than throwing, so callers must handle null. This overload takes an int, so it
		 * does not clash with the enum's built-in valueOf(String).
		 */
		public static OrderType valueOf(int value) {
			for (OrderType t : values()) {
				if (t.value == value)
					return t;
			}
			return null;
		}
	}

	private boolean active;
	private boolean defaultForCategory;
	private boolean defaultForReplacement;
	/**
	 * Null until set, which is also the result valueOf(int) gives for an unknown stored value.
	 */
	private OrderType orderType;
	private String priorityColor;
	private int purchaseCategory;
	/**
	 * A short holds at most 32767, so a value cast down from a wider type wraps, for example 32768
	 * becomes -32768.
	 */
	private short sequenceNumber;
	private boolean standardPriority;
	private String code;
	private String factoryDescription;
	private String priorityCode;

	public OrderPriority() {
		super();
	}

	public OrderPriority(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultForCategory() {
		return defaultForCategory;
	}

	public void setDefaultForCategory(boolean defaultForCategory) {
		this.defaultForCategory = defaultForCategory;
	}

	public boolean isDefaultForReplacement() {
		return defaultForReplacement;
	}

	public void setDefaultForReplacement(boolean defaultForReplacement) {
		this.defaultForReplacement = defaultForReplacement;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public String getPriorityColor() {
		return priorityColor;
	}

	public void setPriorityColor(String priorityColor) {
		this.priorityColor = priorityColor;
	}

	public int getPurchaseCategory() {
		return purchaseCategory;
	}

	public void setPurchaseCategory(int purchaseCategory) {
		this.purchaseCategory = purchaseCategory;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isStandardPriority() {
		return standardPriority;
	}

	public void setStandardPriority(boolean standardPriority) {
		this.standardPriority = standardPriority;
	}

	public String getCode() {
		return code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}


}
