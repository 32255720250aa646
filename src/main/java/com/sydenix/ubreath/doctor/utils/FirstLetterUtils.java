package com.sydenix.ubreath.doctor.utils;

import java.nio.charset.Charset;

/**
 * 名字首字母(汉字取拼音首字母)，用于按A-Z排序。
 * Chinese characters are looked up by their GB2312 area/position code: the level-1 characters
 * (areas 16-55) are ordered by pinyin, so each initial letter covers one range of codes.
 */
public class FirstLetterUtils {
	/** The index of names that start with no letter: after Z. */
	private static final int OTHER_INDEX = 26;

	private static final Charset GB2312 = Charset.forName("GB2312");

	/**
	 * The first area/position code (area * 100 + position) of each initial letter, ending with
	 * the code just past the level-1 characters. No pinyin starts with i, u or v.
	 */
	private static final int[] LETTER_START_CODES = {
		1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
		3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590
	};
	private static final char[] LETTERS = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L',
		'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'W', 'X', 'Y', 'Z'
	};

	private FirstLetterUtils() {

	}

	/**
	 * 0 for A up to 25 for Z, from the first character of the name: a Latin letter in either
	 * case, or the pinyin initial of a common (GB2312 level-1) Chinese character. A null or empty
	 * name, or one starting with anything else, gives 26 and sorts last.
	 */
	public static int getFirstLetterIndex(String name) {
		if (name == null) {
			return OTHER_INDEX;
		}
		name = name.trim();
		if (name.length() == 0) {
			return OTHER_INDEX;
		}

		char letter = getFirstLetter(name.charAt(0));
		if (letter == 0) {
			return OTHER_INDEX;
		}
		return letter - 'A';
	}

	/**
	 * The upper-case initial of one character, or 0 when it has none.
	 */
	private static char getFirstLetter(char c) {
		if (c >= 'a' && c <= 'z') {
			return (char) (c - 'a' + 'A');
		}
		if (c >= 'A' && c <= 'Z') {
			return c;
		}
		if (c < 0x80) {
			return 0;
		}

		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		if (bytes.length != 2) {
			return 0;
		}
		int code = ((bytes[0] & 0xff) - 0xa0) * 100 + ((bytes[1] & 0xff) - 0xa0);
		for (int i = 0; i < LETTERS.length; i++) {
			if (code >= LETTER_START_CODES[i] && code < LETTER_START_CODES[i + 1]) {
				return LETTERS[i];
			}
		}
		return 0;
	}
}
