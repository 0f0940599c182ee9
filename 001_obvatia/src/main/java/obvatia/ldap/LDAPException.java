package obvatia.ldap;

import obvatia.exceptions.ServerArchipelException;

public class LDAPException extends ServerArchipelException {
}
