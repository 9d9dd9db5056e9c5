/*
 * Detects Cyrillic text and transliterates it into Latin letters. containsCyrillic looks for a run
 * of characters in the range U+0410 to U+044F. transliterate maps the text char by char through a
 * fixed table.
 */
package com.dorsaren.a.util;

import java.util.regex.Pattern;

public class CyrillicTransliterator {

    private static final Pattern cyrillicPattern = Pattern.compile(
            "["+"\u0410-\u044f"+"]+");

    /**
     * The table covers only uppercase letters, each mapped to one to three Latin capitals, and
     * every other char is appended unchanged, so "ЖУК" becomes "ZHUK" while "жук" stays as it is.
     */
    private static String transliterateChar(char ch) {
        switch (ch) {
            case 'А':  return "A";
            case 'Б':  return "B";
            case 'В':  return "V";
            case 'Г':  return "G";
            case 'Д':  return "D";
            case 'Е':  return "E";
            case 'Ё':  return "JE";
            case 'Ж':  return "ZH";
            case 'З':  return "Z";
            case 'И':  return "I";
            case 'Й':  return "Y";
            case 'К':  return "K";
            case 'Л':  return "L";
            case 'М':  return "M";
            case 'Н':  return "N";
            case 'О':  return "O";
            case 'П':  return "P";
            case 'Р':  return "R";
            case 'С':  return "S";
            case 'Т':  return "T";
            case 'У':  return "U";
            case 'Ф':  return "F";
            case 'Х':  return "KH";
            case 'Ц':  return "C";
            case 'Ч':  return "CH";
            case 'Ш':  return "SH";
            case 'Щ':  return "JSH";
            case 'Ъ':  return "HH";
            case 'Ы':  return "IH";
            case 'Ь':  return "JH";
            case 'Э':  return "EH";
            case 'Ю':  return "JU";
            case 'Я':  return "JA";
            default:      return String.valueOf(ch);
        }
    }

    public static boolean containsCyrillic(String text) {
        // find succeeds on the first such char anywhere in the text, so a single letter is enough.
        return cyrillicPattern.matcher(text).find();
    }

    public static String transliterate(String text) {
        return transliterateString(text);
    }

    private static String transliterateString(String text) {
        // Twice the input length is only an initial capacity, and the builder grows when
        // three-letter results such as "JSH" need more room.
        StringBuilder stringBuilder = new StringBuilder(text.length() * 2);
        for (char ch: text.toCharArray()) {
            stringBuilder.append(transliterateChar(ch));
        }
        return stringBuilder.toString();
    }
}
