/*
 * A fixed set of company codes compared by identity; getCode gives each constant's name, so the
 * text always matches the identifier exactly.
 */
package obvatia.bl.customer;

/**
 * The short codes of the companies (database codes) for which the code has special rules.
 */
public enum CustomerCode
{
	AMM,
	ANG,
	AUJ,
	AUS,
	BDE,
	BNL,
	BOH,
	BUB,
	CBD,
	CLO,
	CSW,
	DFD,
	EDE,
	ELI,
	EUT,
	HPL,
	HUE,
	JWR,
	LAV,
	LBS,
	LEE,
	LLG,
	LST,
	LTS,
	MAL,
	MER,
	NAF,
	PCO,
	PHS,
	POS,
	RAS,
	RRA,
	RUS,
	SHL,
	SKR,
	SMG,
	SNG,
	SWE,
	SWL,
	UND,
	UNI,
	VEN,
	VOS,
	WMU,
	ZEM;

	public String getCode()
	{
		return name();
	}
}
