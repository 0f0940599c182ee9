/*
 * Serializable pair of licence counts, the exceeded value and the maximum value, set through
 * setters and 0 until set.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

public class LicenseCheckerUHFConcentratorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int licenseExceededValue;
    private int licenseMaxValue;

    public void setLicenseExceededValue(int licenseExceededValue) {
        this.licenseExceededValue = licenseExceededValue;
    }

    public void setLicenseMaxValue(int licenseMaxValue) {
        this.licenseMaxValue = licenseMaxValue;
    }

}
