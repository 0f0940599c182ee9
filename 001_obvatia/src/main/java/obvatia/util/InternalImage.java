/*
 * Serializable holder that pairs an image's byte array with a size that is set on its own, so both
 * travel as one object between server and client.
 */
package obvatia.util;

import java.io.Serializable;

/** An image sent between server and client (a logo, a signature): its bytes and their number. */
public class InternalImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] internalImageData;
	/**
	 * Set on its own through the setter; nothing in this class keeps it equal to the length of
	 * internalImageData.
	 */
	private int internalImageSize;

	public byte[] getInternalImageData() {
		return internalImageData;
	}

	public void setInternalImageData(byte[] internalImageData) {
		this.internalImageData = internalImageData;
	}

	public int getInternalImageSize() {
		return internalImageSize;
	}

	public void setInternalImageSize(int internalImageSize) {
		this.internalImageSize = internalImageSize;
	}
}
