/*
 * Text utilities: a small wiki-style markup to HTML converter, lenient number parsing with
 * defaults, and shared string constants. wikiformat makes one pass over the input, keeping
 * counters for pending marker characters and flags for open tags. The parse helpers catch any
 * exception and return the caller's default.
 */
package es.valridor.lib.lang;

import android.text.TextUtils;

import java.util.Date;

public class TString {
    private static final String HTML_P_BEGIN = "<p>";
    private static final String HTML_P_END = "</p>";
    private static final String HTML_B_BEGIN = "<b>";
    private static final String HTML_B_END = "</b>";
    private static final String HTML_I_BEGIN = "<i>";
    private static final String HTML_I_END = "</i>";
    private static final String HTML_TITLE_BEGIN = "<h1>";
    private static final String HTML_TITLE_END = "</h1>";
    public static final String EMPTY = "";
    public static final String TAB = "\t";
    public static final String RET = "\n";
    public static final String[] EMPTY_ARRAY = {};

    public static final String SLASH = "/";
    public static final String EQUAL = "=";
    public static final String ASTERISK = "*";

    /**
     * Doubled markers toggle tags, "//" for italic, "**" for bold and "==" for h1, and the result
     * is wrapped in paragraph tags. For example "**hi**" becomes "<p><b>hi</b></p>", while "a*b"
     * becomes "<p>a*b</p>" because a single marker followed by another character is written back
     * as plain text. Null or empty input returns EMPTY.
     */
    public static String wikiformat(String value) {
        if (!TextUtils.isEmpty(value)) {
            boolean wasSpace = false;
            boolean wasRet = false;
            boolean wasBoldMark = false;
            // Each counter holds 0 or 1, the number of marker characters of that kind seen but not
            // yet emitted; the matching was*Mark flag records whether that tag is currently open.
            int BoldMarks = 0;
            boolean wasItalicMark = false;
            int italicMarks = 0;
            boolean wasTitleMark = false;
            int titleMarks = 0;

            StringBuffer sb = new StringBuffer();
            sb.append(HTML_P_BEGIN);
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // Pending single markers are flushed as plain text first. Because wasRet stays set
                // until a visible character arrives, "\r\n" or several blank lines give one
                // paragraph break, not several.
                if (c == '\r' || c == '\n') {
                    wasSpace = false;
                    if (BoldMarks>0) {
                        sb.append(ASTERISK);
                        BoldMarks = 0;
                    }
                    if (italicMarks > 0) {
                        sb.append(SLASH);
                        italicMarks = 0;
                    }
                    if (titleMarks > 0) {
                        sb.append(EQUAL);
                        titleMarks = 0;
                    }
                    if (!wasRet) {
                        wasRet = true;
                        sb.append(HTML_P_END);
                        sb.append(RET);
                        sb.append(HTML_P_BEGIN);
                    }
                } else if (c == ' ' || c == '\t') {
                    if (BoldMarks>0) {
                        sb.append(ASTERISK);
                        BoldMarks = 0;
                    }
                    if (italicMarks > 0) {
                        sb.append(SLASH);
                        italicMarks = 0;
                    }
                    if (titleMarks > 0) {
                        sb.append(EQUAL);
                        titleMarks = 0;
                    }
                    // Runs of spaces and tabs collapse to the first one, and whitespace right
                    // after a line break is dropped, so "a   b" keeps a single space.
                    if (!wasSpace && !wasRet) {
                        wasSpace = true;
                        sb.append(c);
                    }
                } else if (c == SLASH.charAt(0)) {
                    wasSpace = false;
                    wasRet = false;
                    if (BoldMarks>0) {
                        sb.append(ASTERISK);
                        BoldMarks = 0;
                    }
                    if (titleMarks > 0) {
                        sb.append(EQUAL);
                        titleMarks = 0;
                    }
                    // A second consecutive slash closes italic if it is open and otherwise opens
                    // it; a third slash starts a new pending count, so "///" opens italic and
                    // leaves one slash pending.
                    if (italicMarks==1) {
                        italicMarks = 0;
                        sb.append(wasItalicMark ? HTML_I_END : HTML_I_BEGIN);
                        if (wasItalicMark) wasItalicMark = false;
                        else wasItalicMark = true;
                    } else {
                        italicMarks++;
                    }
                } else if (c == ASTERISK.charAt(0)) {
                    wasSpace = false;
                    wasRet = false;
                    if (italicMarks>0) {
                        sb.append(SLASH);
                        italicMarks = 0;
                    }
                    if (titleMarks > 0) {
                        sb.append(EQUAL);
                        titleMarks = 0;
                    }
                    if (BoldMarks==1) {
                        BoldMarks = 0;
                        sb.append(wasBoldMark ? HTML_B_END : HTML_B_BEGIN);
                        if (wasBoldMark) wasBoldMark = false;
                        else wasBoldMark = true;
                    } else {
                        BoldMarks++;
                    }
                } else if (c == EQUAL.charAt(0)) {
                    wasSpace = false;
                    wasRet = false;
                    if (italicMarks>0) {
                        sb.append(SLASH);
                        italicMarks = 0;
                    }
                    if (BoldMarks>0) {
                        sb.append(ASTERISK);
                        BoldMarks = 0;
                    }
                    if (titleMarks==1) {
                        titleMarks = 0;
                        sb.append(wasTitleMark ? HTML_TITLE_END : HTML_TITLE_BEGIN);
                        if (wasTitleMark) wasTitleMark = false;
                        else wasTitleMark = true;
                    } else {
                        titleMarks++;
                    }
                } else {
                    wasSpace = false;
                    wasRet = false;
                    if (italicMarks>0) {
                        sb.append(SLASH);
                        italicMarks = 0;
                    }
                    if (BoldMarks>0) {
                        sb.append(ASTERISK);
                        BoldMarks = 0;
                    }
                    if (titleMarks > 0) {
                        sb.append(EQUAL);
                        titleMarks = 0;
                    }
                    sb.append(c);
                }
            }
            // Tags still open at the end are closed in bold, italic, title order, before the
            // closing paragraph tag.
            if (wasBoldMark) sb.append(HTML_B_END);
            if (wasItalicMark) sb.append(HTML_I_END);
            if (wasTitleMark) sb.append(HTML_TITLE_END);
            sb.append(HTML_P_END);
            return sb.toString();
        }
        return EMPTY;
    }

    public boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Any exception, from null or non-numeric text alike, returns def; for example
     * toInteger("12a", 5) returns 5.
     */
    public static Integer toInteger(String str, int def){
        try{
            return Integer.parseInt(str);
        }catch(Exception e){
            return def;
        }
    }

    public static Long toLong(String str, long def){
        try{
            return Long.parseLong(str);
        }catch(Exception e){
            return def;
        }
    }

    public static Double toDouble(String str, double def){
        try{
            return Double.parseDouble(str);
        }catch(Exception e){
            return def;
        }
    }

    public static Date toDateFromSeconds(String strSeconds){
        // The text is read as whole seconds and scaled to milliseconds, so "60" gives one minute
        // after the epoch; text that does not parse falls back to 0, the epoch itself.
        return new Date(toLong(strSeconds,0).longValue()*1000);
    }

}
