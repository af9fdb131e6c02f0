package com.elromex.live255.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.Locale;

/**
 * Pinyin keys of screen names, used for the contact list's index letters, its sort order and its
 * search.
 */
public class PinYin {

	private static final HanyuPinyinOutputFormat sFormat = new HanyuPinyinOutputFormat();

	static {
		sFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		sFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// ü is written as v, so keys hold only ASCII letters.
		sFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Every Chinese character becomes its (first) pinyin syllable without tone, and the syllables
	 * are joined without spaces; every other character is kept. The whole key is lower case, so
	 * "张三" gives "zhangsan" and "Bob Li" gives "bob li": the index groups 'a' and 'A' names under
	 * one letter. A null or empty name gives "".
	 */
	public static String getPinYin(String name) {
		if (name == null || name.length() == 0) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] syllables = null;
			// ASCII characters skip the lookup and are kept as they are.
			if (c > 0x7f) {
				try {
					syllables = PinyinHelper.toHanyuPinyinStringArray(c, sFormat);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					syllables = null;
				}
			}

			// Characters with no reading (punctuation, non-Chinese letters) give null and are
			// kept. A character with several readings uses only the first.
			if (syllables != null && syllables.length > 0 && syllables[0] != null) {
				sb.append(syllables[0]);
			} else {
				sb.append(c);
			}
		}
		// A fixed locale keeps lower-casing the same on every device, e.g. 'I' becomes 'i' even in
		// a Turkish locale.
		return sb.toString().toLowerCase(Locale.ENGLISH);
	}
}
