/*
 * Stateless string helpers built on precompiled patterns and a table of named references filled
 * once in the static block. removeTags runs a fixed chain of regex replacements and decodes
 * references only at the end, so a decoded &lt; can't be taken for a tag. The two expanding
 * methods share one scan loop: copy text up to each match, append the replacement or the match
 * itself, then append the rest.
 */
package se.pelrabex.mt.tools.text;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the program: dates as shown to the user, joining, expanding %name%
 * variables, turning HTML into plain text and constant names into words.
 */
public final class StringUtil {

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * The lazy .*? pairs each % with the next one, so "%a%b%c%" gives the tokens a and c, with b
     * left between them as plain text.
     */
    private static final Pattern VARIABLE = Pattern.compile("%(.*?)%");
    /**
     * Group 1 is the reference without & and ;, e.g. "#233", "#xE9" or "eacute". A name must start
     * with a letter.
     */
    private static final Pattern CHARACTER_REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");
    /**
     * Case-insensitive. It matches br in any spacing, and closing tags of blocks that end a line.
     */
    private static final Pattern LINE_BREAK_TAG = Pattern.compile("(?i)<\\s*br\\s*/?\\s*>|<\\s*/\\s*(p|div|li|h[1-6]|tr)\\s*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    /**
     * Named character references, HTML 4 Latin-1 and the commonest others.
     */
    private static final Map<String, Integer> ENTITIES = new HashMap<>();

    static {
        // Each name's character comes from its position: the 96 names take the code points 160 to
        // 255 in order, so nbsp is 160, iexcl 161 and yuml 255. Inserting or dropping a name
        // shifts every later one.
        String[] latin1 = {
            "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy",
            "ordf", "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute",
            "micro", "para", "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12",
            "frac34", "iquest", "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig",
            "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml",
            "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times", "Oslash",
            "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute",
            "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc",
            "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute",
            "ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml",
            "yacute", "thorn", "yuml"
        };
        for (int i = 0; i < latin1.length; i++) {
            ENTITIES.put(latin1[i], 160 + i);
        }
        ENTITIES.put("quot", 34);
        ENTITIES.put("amp", 38);
        ENTITIES.put("apos", 39);
        ENTITIES.put("lt", 60);
        ENTITIES.put("gt", 62);
        ENTITIES.put("OElig", 338);
        ENTITIES.put("oelig", 339);
        ENTITIES.put("Scaron", 352);
        ENTITIES.put("scaron", 353);
        ENTITIES.put("Yuml", 376);
        ENTITIES.put("ndash", 8211);
        ENTITIES.put("mdash", 8212);
        ENTITIES.put("lsquo", 8216);
        ENTITIES.put("rsquo", 8217);
        ENTITIES.put("sbquo", 8218);
        ENTITIES.put("ldquo", 8220);
        ENTITIES.put("rdquo", 8221);
        ENTITIES.put("bdquo", 8222);
        ENTITIES.put("bull", 8226);
        ENTITIES.put("hellip", 8230);
        ENTITIES.put("euro", 8364);
        ENTITIES.put("trade", 8482);
    }

    private StringUtil() {
    }

    /**
     * A date and time as the program shows them, e.g. "2026-03-01 14:05"; null gives "".
     */
    public static String dateTime(Date date) {
        if (date == null) {
            return "";
        }
        // A new formatter for each call, because SimpleDateFormat keeps state while formatting and
        // can't be shared between threads. It uses the default time zone.
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    /**
     * The values' texts in iteration order with the separator between them; an empty collection
     * gives "".
     */
    public static String join(Collection<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        // An explicit iterator writes the separator only when another value follows, so [a, b, c]
        // with ", " gives "a, b, c". Null values show as "null".
        Iterator<?> it = values.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Expands each %name% token with the environment variable of that name or, failing that, the
     * system property (so "%user.home%/x" gives the home folder followed by "/x"). A token that
     * names neither is kept as written. Null gives null.
     */
    public static String substituteEnviromentVariables(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        int previous = 0;
        while (matcher.find()) {
            sb.append(text, previous, matcher.start());
            String name = matcher.group(1);
            // An empty name, as in "%%", skips both lookups, so both percent signs stay.
            String value = name.isEmpty() ? null : System.getenv(name);
            if (value == null && !name.isEmpty()) {
                value = System.getProperty(name);
            }
            // group() is the whole token with its percent signs, so an unknown %x% is put back
            // unchanged.
            sb.append(value != null ? value : matcher.group());
            previous = matcher.end();
        }
        sb.append(text.substring(previous));
        return sb.toString();
    }

    /**
     * The plain text of an HTML or rich text: line breaks and the ends of paragraphs, list items
     * and rows become new lines, other tags go, runs of spaces shrink to one and character
     * references are decoded. Null gives "".
     */
    public static String removeTags(String html) {
        if (html == null) {
            return "";
        }
        // Comments go first, so tags inside them aren't turned into line breaks.
        String text = html.replaceAll("(?s)<!--.*?-->", "");
        // Drops head, style and script blocks with their content. The \1 makes the closing tag
        // name match the opening one.
        text = text.replaceAll("(?is)<\\s*(head|style|script)[^>]*>.*?<\\s*/\\s*\\1\\s*>", "");
        // Source line breaks become spaces, so only the tags matched next start new lines.
        text = text.replaceAll("[\r\n]+", " ");
        text = LINE_BREAK_TAG.matcher(text).replaceAll("\n");
        text = TAG.matcher(text).replaceAll("");
        // Runs of two or more spaces or tabs shrink to one space; a single tab stays.
        text = text.replaceAll("[ \t]{2,}", " ");
        // Spaces around new lines go, so "a <br> b" becomes "a\nb".
        text = text.replaceAll(" *\n *", "\n");
        text = decodeCharacterReferences(text);
        // trim drops only characters up to the space code, so a decoded nbsp (160) at either end
        // stays.
        return text.trim();
    }

    /**
     * Replaces numeric (&amp;#233; &amp;#xE9;) and named (&amp;eacute;) character references by
     * the characters they stand for. Unknown names are kept as written.
     */
    public static String decodeCharacterReferences(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        Matcher matcher = CHARACTER_REFERENCE.matcher(text);
        StringBuilder sb = new StringBuilder();
        int previous = 0;
        while (matcher.find()) {
            sb.append(text, previous, matcher.start());
            String ref = matcher.group(1);
            Integer codePoint = null;
            try {
                // Hex and decimal forms agree: #xE9 and #233 both give 233.
                if (ref.startsWith("#x") || ref.startsWith("#X")) {
                    codePoint = Integer.parseInt(ref.substring(2), 16);
                } else if (ref.startsWith("#")) {
                    codePoint = Integer.parseInt(ref.substring(1));
                } else {
                    codePoint = ENTITIES.get(ref);
                }
            } catch (NumberFormatException ex) {
                codePoint = null;
            }
            // Numbers beyond the Unicode range, such as &#1114112;, fail this test and stay as
            // text. Unknown names have no table entry and stay too.
            if (codePoint != null && Character.isValidCodePoint(codePoint)) {
                sb.appendCodePoint(codePoint);
            } else {
                sb.append(matcher.group());
            }
            previous = matcher.end();
        }
        sb.append(text.substring(previous));
        return sb.toString();
    }

    /**
     * A constant's name as words: "UNITED_KINGDOM" gives "United Kingdom".
     */
    public static String enumToString(String name) {
        StringBuilder sb = new StringBuilder();
        // The name is lower-cased before splitting. Empty words from doubled or outer underscores
        // are skipped, so "_A__B" gives "A B".
        for (String word : name.toLowerCase().split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
