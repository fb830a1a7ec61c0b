package com.obnomex.util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses store price strings such as "4,99 €", "€4.99", "CHF 5.00" or "1.234,50 Kč" into value,
 * currency sign and ISO currency code.
 */
public class CurrencyUtil {

	/** Code given when the sign is not known. */
	public static final String UNKNOWN_CODE = "---";

	public static class Price {
		public double value;
		public String currencySign;
		public String currencyCode;
	}

	private static final Pattern NUMBER = Pattern.compile("\\d[\\d.,\\s\u00a0']*");

	private static final HashMap<String, String> SIGN_TO_CODE = new HashMap<>();

	static {
		SIGN_TO_CODE.put("€", "EUR");
		SIGN_TO_CODE.put("EUR", "EUR");
		SIGN_TO_CODE.put("$", "USD");
		SIGN_TO_CODE.put("US$", "USD");
		SIGN_TO_CODE.put("£", "GBP");
		SIGN_TO_CODE.put("CHF", "CHF");
		SIGN_TO_CODE.put("Fr.", "CHF");
		SIGN_TO_CODE.put("Kč", "CZK");
		SIGN_TO_CODE.put("zł", "PLN");
		SIGN_TO_CODE.put("¥", "JPY");
		SIGN_TO_CODE.put("₺", "TRY");
		SIGN_TO_CODE.put("TL", "TRY");
		SIGN_TO_CODE.put("Ft", "HUF");
		SIGN_TO_CODE.put("kr", "SEK");
	}

	/**
	 * Returns null when the text holds no number. A sign that is neither known nor a three-letter
	 * code gives the code "---".
	 */
	public static Price parsePriceWithSymbol(String formatted) {
		if (formatted == null) return null;
		Matcher m = NUMBER.matcher(formatted);
		if (!m.find()) return null;

		String num = m.group().replaceAll("[\\s\u00a0']", "");
		// strip a trailing separator, e.g. "5." in "Fr. 5."
		while (num.endsWith(".") || num.endsWith(",")) num = num.substring(0, num.length() - 1);

		int lastDot = num.lastIndexOf('.');
		int lastComma = num.lastIndexOf(',');
		int decimalSep = Math.max(lastDot, lastComma);
		String intPart = num;
		String fracPart = "";
		// the last separator is the decimal one when 1 or 2 digits follow it
		if (decimalSep >= 0 && num.length() - decimalSep - 1 <= 2) {
			intPart = num.substring(0, decimalSep);
			fracPart = num.substring(decimalSep + 1);
		}
		intPart = intPart.replace(".", "").replace(",", "");
		if (intPart.length() == 0) intPart = "0";

		Price p = new Price();
		try {
			p.value = Double.parseDouble(intPart + (fracPart.length() > 0 ? "." + fracPart : ""));
		} catch (NumberFormatException e) {
			return null;
		}

		String sign = (formatted.substring(0, m.start()) + " " + formatted.substring(m.end())).trim();
		p.currencySign = sign;
		String code = SIGN_TO_CODE.get(sign);
		if (code == null && sign.matches("[A-Z]{3}")) code = sign;
		p.currencyCode = code != null ? code : UNKNOWN_CODE;
		return p;
	}
}
