/*
 * Stand-in for the text utility library that PublishCrawler imports and no package registry
 * serves: the three calls it makes, with real behaviour.
 */
package se.conciliate.mt.tools.text;

import org.apache.commons.text.StringEscapeUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Drops every tag, that is every run from "<" to the next ">".
     */
    public static String removeTags(String str) {
        return str.replaceAll("<[^>]*>", "");
    }

    /**
     * Turns named and numeric character references, such as "&amp;amp;", "&amp;#229;" and
     * "&amp;#xE5;", into the characters they stand for.
     */
    public static String decodeCharacterReferences(String str) {
        return StringEscapeUtils.unescapeHtml4(str);
    }

    /**
     * Drops the characters that XML 1.0 does not allow.
     */
    public static String stripInvalidXMLCharacters(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        str.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(sb::appendCodePoint);
        return sb.toString();
    }
}
