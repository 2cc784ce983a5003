package parser;

/**
 * Functions shared by the site parsers.
 */
public interface ParserJoinedFunctions {

	/**
	 * Converts American odds to decimal odds: +150 becomes 2.5 and -200 becomes 1.5.
	 */
	default float convertAmericanOddsToDecimal(int americanOdds) {
		if (americanOdds > 0) {
			return americanOdds / 100f + 1;
		}
		// Zero lands here and gives Infinity, since float division does not throw.
		return 100f / -americanOdds + 1;
	}
}
