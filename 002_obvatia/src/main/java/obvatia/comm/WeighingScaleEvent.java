package obvatia.comm;

import java.util.EventObject;

/**
 * A message of a weighing scale: the weight in it (with the decimals of the scale when the message has no
 * decimal point) and the sequence number of the weighing, when the scale sends one after the weight.
 * Example: "ST,GS,+  12.50kg" gives 12.5; "001250 17" with 2 decimals gives 12.5 and sequence number 17.
 */
public class WeighingScaleEvent extends EventObject {

	private String message;
	private int decimals;

	public WeighingScaleEvent(Object source, String message, int decimals) {
		super(source);
		this.message = message;
		this.decimals = decimals;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return whether the message holds a weight
	 */
	public boolean hasWeight() {
		return numbers().length > 0;
	}

	public double getWeight() throws WeightFormatException {
		String[] numbers = numbers();
		if (numbers.length == 0) {
			throw new WeightFormatException(message);
		}
		String weight = numbers[0].replace(',', '.');
		try {
			double value = Double.parseDouble(weight);
			if (weight.indexOf('.') < 0 && decimals > 0) {
				value = value / Math.pow(10, decimals);
			}
			return value;
		} catch (NumberFormatException e) {
			throw new WeightFormatException(message);
		}
	}

	/**
	 * @return the number after the weight; null when the scale sent none
	 */
	public String getSequenceNumber() {
		String[] numbers = numbers();
		return numbers.length > 1 ? numbers[1] : null;
	}

	/**
	 * The numbers of the message (a sign and one decimal separator allowed), in their order.
	 */
	private String[] numbers() {
		if (message == null) {
			return new String[0];
		}
		java.util.ArrayList<String> list = new java.util.ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[-+]?\\s*\\d+([.,]\\d+)?").matcher(message);
		while (m.find()) {
			list.add(m.group().replaceAll("\\s", "").replace("+", ""));
		}
		return list.toArray(new String[list.size()]);
	}
}
