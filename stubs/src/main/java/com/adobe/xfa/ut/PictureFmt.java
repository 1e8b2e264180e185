// Stand-in for the picture formatter of the host's forms library (not part of this project).
// Formats canonical values with picture clauses and parses them back. Dates: date{...} with
// YYYY YY MM M DD D and time{...} with HH MM SS; numbers: 9 (a digit), z (a digit, nothing for a
// leading zero), ',' and '.'; text: 9 (digit), A (letter), X (any), O and 0 (letter or digit).
// Any other character stands for itself. The locale is not used.
package com.adobe.xfa.ut;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PictureFmt {
	private static final Pattern CANONICAL =
			Pattern.compile("(?:(\\d{4})-(\\d{2})-(\\d{2}))?T?(?:(\\d{2}):(\\d{2}):(\\d{2}))?");
	/** Symbol i of a date picture sets field i / 2: year, month, day. */
	private static final List<String> DATE_SYMBOLS = Arrays.asList("YYYY", "YY", "MM", "M", "DD", "D");
	/** Symbol i of a time picture sets field 3 + i: hour, minute, second. */
	private static final List<String> TIME_SYMBOLS = Arrays.asList("HH", "MM", "SS");

	public PictureFmt(String locale) {
	}

	/** Formats a canonical date, time or date-time; text that is not canonical gives nothing. */
	public void format(String canonical, String picture, StringBuilder result) {
		Matcher matcher = CANONICAL.matcher(canonical);
		if (matcher.matches()) {
			int[] fields = new int[6];
			for (int i = 0; i < 6; i++) {
				fields[i] = matcher.group(i + 1) == null ? 0 : Integer.parseInt(matcher.group(i + 1));
			}
			walkDate(null, picture, fields, result);
		}
	}

	/** Appends the canonical form of input, or nothing when input doesn't fit the picture. */
	public void parse(String input, String picture, StringBuilder result) {
		int[] fields = new int[6];
		int seen = walkDate(input, picture, fields, null);
		String date = String.format("%04d-%02d-%02d", fields[0], fields[1], fields[2]);
		String time = String.format("%02d:%02d:%02d", fields[3], fields[4], fields[5]);
		if (seen > 0) {
			result.append(seen == 1 ? date : seen == 2 ? time : date + "T" + time);
		}
	}

	/**
	 * Formats fields into output when input is null; otherwise reads input into fields. Returns
	 * 1 when a date was read, 2 for a time, 3 for both, and -1 when input doesn't fit.
	 */
	private static int walkDate(String input, String picture, int[] fields, StringBuilder output) {
		int seen = 0;
		int at = 0;
		List<String> symbols = null;
		for (int i = 0; i < picture.length();) {
			if (symbols == null && (picture.startsWith("date{", i) || picture.startsWith("time{", i))) {
				symbols = picture.startsWith("date{", i) ? DATE_SYMBOLS : TIME_SYMBOLS;
				i += 5;
				continue;
			} else if (symbols != null && picture.charAt(i) == '}') {
				symbols = null;
				i++;
				continue;
			}
			String symbol = null;
			for (int s = 0; symbols != null && symbol == null && s < symbols.size(); s++) {
				symbol = picture.startsWith(symbols.get(s), i) ? symbols.get(s) : null;
			}
			if (symbol == null) {
				char literal = picture.charAt(i++);
				if (input == null) {
					output.append(literal);
				} else if (at >= input.length() || input.charAt(at++) != literal) {
					return -1;
				}
				continue;
			}
			i += symbol.length();
			int field = symbols == DATE_SYMBOLS ? symbols.indexOf(symbol) / 2 : 3 + symbols.indexOf(symbol);
			if (input == null) {
				String value = String.valueOf("YY".equals(symbol) ? fields[field] % 100 : fields[field]);
				for (int pad = value.length(); pad < symbol.length(); pad++) {
					output.append('0');
				}
				output.append(value);
			} else {
				int end = at;
				while (end < input.length() && end - at < Math.max(symbol.length(), 2)
						&& Character.isDigit(input.charAt(end))) {
					end++;
				}
				if (end - at < symbol.length()) {
					return -1;
				}
				fields[field] = Integer.parseInt(input.substring(at, end)) + ("YY".equals(symbol) ? 2000 : 0);
				at = end;
				seen |= field < 3 ? 1 : 2;
			}
		}
		return input == null || at == input.length() ? seen : -1;
	}

	public static void formatNumeric(String canonical, String picture, String locale, StringBuilder result) {
		int point = picture.indexOf('.');
		String intPicture = point < 0 ? picture : picture.substring(0, point);
		String fracPicture = point < 0 ? "" : picture.substring(point + 1);
		BigDecimal value = new BigDecimal(canonical).setScale(digitCount(fracPicture), RoundingMode.HALF_UP);
		if (value.signum() < 0) {
			result.append('-');
		}
		String[] digits = value.abs().toPlainString().split("\\.");
		String intDigits = digits[0];
		while (intDigits.length() < digitCount(intPicture)) {
			intDigits = "0" + intDigits;
		}
		// Digits beyond the picture's positions are written in front rather than lost.
		int next = intDigits.length() - digitCount(intPicture);
		result.append(intDigits, 0, next);
		boolean started = next > 0;
		for (char c : intPicture.toCharArray()) {
			if (c == '9' || c == 'z') {
				char digit = intDigits.charAt(next++);
				started |= c == '9' || digit != '0';
				if (started) {
					result.append(digit);
				}
			} else if (c != ',' || started) {
				result.append(c);
			}
		}
		if (point >= 0) {
			result.append('.');
			int fracNext = 0;
			for (char c : fracPicture.toCharArray()) {
				result.append(c == '9' || c == 'z' ? digits[1].charAt(fracNext++) : c);
			}
		}
	}

	/** Appends the plain decimal text of input, without trailing fraction zeros. */
	public static boolean parseNumeric(String input, String picture, String locale, StringBuilder result) {
		StringBuilder regex = new StringBuilder("(?=.*\\d)-?");
		for (char c : picture.toCharArray()) {
			regex.append(c == '9' ? "\\d" : c == 'z' ? "\\d?" : c == ',' ? ",?" : Pattern.quote(String.valueOf(c)));
		}
		if (!input.matches(regex.toString())) {
			return false;
		}
		result.append(new BigDecimal(input.replaceAll("[^-0-9.]", "")).stripTrailingZeros().toPlainString());
		return true;
	}

	public static void formatText(String input, String picture, String locale, StringBuilder result) {
		walkText(input, picture, result, false);
	}

	public static boolean parseText(String input, String picture, String locale, StringBuilder result) {
		return walkText(input, picture, result, true);
	}

	/** Formatting writes the picture's own characters; parsing reads them from input and drops them. */
	private static boolean walkText(String input, String picture, StringBuilder result, boolean parse) {
		int start = result.length();
		int at = 0;
		for (char c : picture.toCharArray()) {
			boolean symbol = "9AXO0".indexOf(c) >= 0;
			if (!symbol && !parse) {
				result.append(c);
				continue;
			}
			if (at >= input.length() || !fits(input.charAt(at), c)) {
				result.setLength(start);
				return false;
			}
			if (symbol) {
				result.append(input.charAt(at));
			}
			at++;
		}
		if (at < input.length()) {
			result.setLength(start);
			return false;
		}
		return true;
	}

	private static boolean fits(char character, char symbol) {
		switch (symbol) {
		case '9':
			return Character.isDigit(character);
		case 'A':
			return Character.isLetter(character);
		case 'X':
			return true;
		case 'O':
		case '0':
			return Character.isLetterOrDigit(character);
		default:
			return character == symbol;
		}
	}

	private static int digitCount(String picture) {
		return picture.replaceAll("[^9z]", "").length();
	}
}
