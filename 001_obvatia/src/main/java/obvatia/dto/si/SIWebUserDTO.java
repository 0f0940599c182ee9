/*
 * Serializable holder of a web user's ID, login name and an error code, filled through setters and
 * read through getters. Fields read null or 0 until they are set.
 */
package obvatia.dto.si;

import java.io.Serializable;

public class SIWebUserDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private long webUserID;
    private String loginName;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
