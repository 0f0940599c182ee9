package obvatia.ldap;

public class LDAPConnectionFactory {
}
