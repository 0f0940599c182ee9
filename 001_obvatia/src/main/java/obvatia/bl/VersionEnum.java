package obvatia.bl;

/**
 * The parts of the product whose versions are compared at start and login.
 */
public enum VersionEnum
{
	SERVER_IMPL,
	SERVER_API,
	SERVER_COMMON,
	CLIENT,
	TS
}
