/*
 * Pure static arithmetic on long values with no state; calculateEANNumber builds a twelve-digit
 * body and appends the digit from calculateCheckDigit.
 */
package obvatia.bl.customer;

/**
 * EAN/ILN numbers of EDIFACT messages: GS1 check digit and the EAN of an invoice line.
 */
public class EDIFactNumber
{
	/**
	 * The GS1 (modulo 10) check digit of the number: the digits from the right weigh 3, 1, 3, ...
	 */
	public static int calculateCheckDigit(long number)
	{
		long n = Math.abs(number);
		int sum = 0;
		int weight = 3;
		while (n > 0)
		{
			sum += (int) (n % 10) * weight;
			weight = (weight == 3) ? 1 : 3;
			n /= 10;
		}
		// Example: 123 gives 3 times 3 plus 2 times 1 plus 1 times 3, which is 14, so (10 - 4) %
		// 10 = 6; the outer modulo turns a sum ending in 0 into check digit 0, and the number 0
		// itself gives 0.
		return (10 - sum % 10) % 10;
	}

	/**
	 * The EAN-13 of an article: the company prefix (first seven digits of the 13 digit ILN),
	 * the five digit article number and the check digit. Residual value lines use the article
	 * numbers from 90000 on, so that they differ from the article itself.
	 */
	public static long calculateEANNumber(long ilnNumber, long eanNumber, boolean isForResidValueLines)
	{
		long prefix = ilnNumber / 1000000L;
		long article = eanNumber % 100000L;
		if (isForResidValueLines)
			article = 90000L + article % 10000L;
		long body = prefix * 100000L + article;
		return body * 10 + calculateCheckDigit(body);
	}
}
