package obvatia.bl.webservices.ra;

import obvatia.bl.garment.MobileDevice;

import java.io.Serializable;

public class RAMobileDelivery implements Serializable {

	private static final long serialVersionUID = 1L;

	private MobileDevice mobileDevice;

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

}
