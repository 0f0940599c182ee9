package obvatia.ldap;

public class DomainUsersFactory {
}
