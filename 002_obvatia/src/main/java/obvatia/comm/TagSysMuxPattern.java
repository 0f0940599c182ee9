package obvatia.comm;

/**
 * One step of the antenna multiplexer of a TagSys STX NG reader: the antennas that emit and receive
 * (bit masks), the phase shift, the power, how long and how many rounds, for a tag type.
 */
public class TagSysMuxPattern {

	public enum TagType {
		ISO15693
	}

	private TagType tagype;
	private int emitMask;
	private int receiveMask;
	private int piShiftMask;
	private int power;
	private int time;
	private int rounds;

	public TagType getTagype() {
		return tagype;
	}

	public void setTagype(TagType tagype) {
		this.tagype = tagype;
	}

	public int getEmitMask() {
		return emitMask;
	}

	public void setEmitMask(int emitMask) {
		this.emitMask = emitMask;
	}

	public int getReceiveMask() {
		return receiveMask;
	}

	public void setReceiveMask(int receiveMask) {
		this.receiveMask = receiveMask;
	}

	public int getPiShiftMask() {
		return piShiftMask;
	}

	public void setPiShiftMask(int piShiftMask) {
		this.piShiftMask = piShiftMask;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getRounds() {
		return rounds;
	}

	public void setRounds(int rounds) {
		this.rounds = rounds;
	}
}
