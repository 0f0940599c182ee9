/*
 * Holds an image of the garment area as a code and raw image bytes; the constructors either take a
 * persistent ID or leave it to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Image, a persistent object of the garment area.
 */
public class Image extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private byte[] imageData;

	public Image() {
		super();
	}

	public Image(long id) {
		super(id);
	}

	public byte[] getImageData() {
		return imageData;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
