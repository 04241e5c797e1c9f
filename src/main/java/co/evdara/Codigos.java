/*
 * Highlights source text in a Spannable by setting colour and bold or italic spans. m first clears
 * every character style and paints the whole text in the normal colour. It then makes one
 * left-to-right pass in which the character at the cursor decides the token kind: block comment,
 * line comment, '#' line, quoted string, single operator, or keyword or literal word. The
 * constants supply JavaScript operators, keywords and literal words for it. me adds background
 * spans over matches of a word; m removes those too, so me has to run after m.
 */
package co.evdara;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.util.Arrays;
import java.util.List;

public class Codigos {
    public static final String ls_js = "+-*/%=<>!|&()[]{}?,.:;";
    /**
     * Listed from longest to shortest; the scan uses the first entry that matches.
     */
    public static final List<String> lp_js = Arrays.asList("instanceof", "function", "continue", "debugger", "default", "finally", "return", "switch", "typeof", "delete", "break", "while", "throw", "catch", "this", "else", "case", "void", "with", "var", "new", "for", "try", "if", "do", "in");
    public static final List<String> lpv_js = Arrays.asList("false", "true", "null");

    public static void m(Spannable spannable, String operators, List<String> keywords, List<String> literals, int normalColor, int keywordColor, int literalsColor, int operatorsColor, int directivesColor, int commentsColor) {
        // quitar todos los estilos
        for (Object span : spannable.getSpans(0, spannable.length(), Object.class)) {
            // Only CharacterStyle spans go, and other span types stay; the background spans from
            // me are CharacterStyle and are removed as well.
            if (span instanceof CharacterStyle) {
                spannable.removeSpan(span);
            }
        }
        // INCLUSIVE_INCLUSIVE lets text typed at either end of the spannable take the normal
        // colour as well.
        spannable.setSpan(new ForegroundColorSpan(normalColor), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // buscar los estilos
        int i, k;
        char chr;
        // The scan reads a snapshot; setting spans never changes the text, so its indices stay
        // valid.
        String text = spannable.toString();
        for (i = 0; i < text.length(); i++) {
            chr = text.charAt(i);
            if (chr == '/' && text.startsWith("/*", i)) {
                int start = i;
                for (i = i + 2; i < text.length(); i++) {
                    if (text.startsWith("*/", i)) {
                        i++;
                        break;
                    }
                }
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, Math.min(i + 1, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(commentsColor), start, Math.min(i + 1, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (chr == '/' && text.startsWith("//", i)) {
                int start = i;
                // i stops on the '\n' or at the end; the span leaves out the newline, and the
                // outer i++ steps over it.
                for (i = i + 1; i < text.length(); i++) {
                    if (text.charAt(i) == '\n') break;
                }
                spannable.setSpan(new StyleSpan(Typeface.ITALIC), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(commentsColor), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (chr == '#') {
                int start = i;
                for (i = i + 1; i < text.length(); i++) {
                    if (text.charAt(i) == '\n') break;
                }
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(directivesColor), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (chr == '"' || chr == '\'') {
                char quote = chr;
                int start = i;
                for (i = i + 1; i < text.length(); i++) {
                    // A quote right after a backslash does not close the string, so in 'a\'b' the
                    // span covers all six characters; with no close it runs to the end.
                    if (text.charAt(i) == quote && text.charAt(i - 1) != '\\') break;
                }
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, Math.min(i + 1, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(literalsColor), start, Math.min(i + 1, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (operators.indexOf(chr) >= 0) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(operatorsColor), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                for (k = 0; k < keywords.size(); k++) {
                    String word = keywords.get(k);
                    int length = word.length();
                    // The word must start at i, and the characters on each side, if any, must fail
                    // Textos.an.
                    if (text.startsWith(word, i) && (i <= 0 || !Textos.an(text.charAt(i - 1))) && (i + length >= text.length() || !Textos.an(text.charAt(i + length)))) {
                        spannable.setSpan(new ForegroundColorSpan(keywordColor), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Subtracting 1 allows for the outer i++: "var" at 0 leaves i at 2, and
                        // the scan resumes at 3.
                        i += length - 1;
                        break;
                    }
                }
                for (k = 0; k < literals.size(); k++) {
                    String literal = literals.get(k);
                    int length = literal.length();
                    // Unlike keywords, literals get no check on neighbouring characters, so the
                    // first four letters of "nullable" are styled too.
                    if (text.startsWith(literal, i)) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new ForegroundColorSpan(literalsColor), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i += length - 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matching is case-sensitive and matches do not overlap: in "aaa", "aa" is marked once, at
     * index 0.
     */
    public static void me(String word, Spannable spannable, int color) {
        int length = word.length();
        // an empty word would match at the same index forever
        if (length == 0) {
            return;
        }
        String text = spannable.toString();
        int index = text.indexOf(word);
        while (index >= 0) {
            spannable.setSpan(new BackgroundColorSpan(color), index, index + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes past the end of the last match, so overlapping matches are
            // skipped.
            index = text.indexOf(word, index + length);
        }
    }
}
