/*
 * Static text helpers for an Android app: phone number cleanup, validation and display formatting,
 * name initials, splitting text over several lines, number-to-word conversion, SHA-256 hashing and
 * chat message rendering. Chat text travels in a tag format where mentions are written
 * <type:id|name> and links <link:url>. parseMentions and then parseLinks turn tags into display
 * text with clickable and styled spans, after which unescapeForChat restores escaped angle
 * brackets and ampersands. The reverse path, parseTextAndGenerateMentionsForServer, escapes an
 * EditText's content and rewrites each MentionSpan back into a tag, so mention spans carry the
 * type and id needed for the round trip. TouchTextView dispatches taps to ClickableSpans when a
 * text view is set up by the setTextAndLinkify overload that takes a Linkify mask.
 */
package io.quarafen.quarafen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.quarafen.quarafen.R;
import io.quarafen.quarafen.view.activity.ProfileActivity;
import io.quarafen.quarafen.view.activity.WebviewActivity;
import io.quarafen.quarafen.view.customview.MentionSpan;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {
    /**
     * Treats the literal text "null" in any letter case like a missing value, so "NULL" and ""
     * both give false while " " gives true.
     */
    public static boolean safeNullCheck(String text) {
        return text != null && !"null".equalsIgnoreCase(text) && !text.isEmpty();
    }

    /**
     * Removes any of the given characters from both ends of a String.
     *
     * <p>A <code>null</code> or empty input String is returned unchanged.
     * If stripChars is <code>null</code> or empty, the input is returned unchanged.</p>
     *
     * @param str the String to remove characters from, may be null
     * @param stripChars the characters to remove, may be null
     * @return the stripped String, <code>null</code> if null String input
     */
    public static String strip(String str, String stripChars) {
        if (str == null) {
            return null;
        }
        int stripChars_length, stripStart, stripEnd;
        if (str.length() == 0 || (stripChars_length = stripChars == null ? 0 : stripChars.length()) == 0) {
            return str;
        }
        stripStart = 0;
        final int strLen = str.length();
        stripEnd = strLen;
        // Scans inward from each end while the character is listed in stripChars; for "xxabcx"
        // with "x", stripStart stops at 2 and stripEnd at 5, giving "abc".
        while (stripStart != strLen && stripChars.indexOf(str.charAt(stripStart)) != INDEX_NOT_FOUND) {
            stripStart++;
        }

        while (stripEnd != 0 && stripChars.indexOf(str.charAt(stripEnd - 1)) != INDEX_NOT_FOUND) {
            stripEnd--;
        }
        return str.substring(stripStart, stripEnd);
    }

    /**
     * Value String.indexOf returns when the character is absent; strip uses it to decide when a
     * scan stops.
     */
    public static final int INDEX_NOT_FOUND = -1;

    /**
     * Keeps only the ASCII digits 0-9, so "+1 (555) 123-4567" becomes "15551234567"; null stays
     * null.
     */
    public static String sanitizePhoneNumber(String phoneNumber) {
        if (phoneNumber != null)
            return phoneNumber.replaceAll("[^0-9]", "");
        else
            return null;
    }

    /**
     * Formats progressively as digits are entered: up to 3 digits unchanged, 4 to 6 digits get a
     * separator after the first three, more get a second one. With simple set, "5551234567"
     * becomes "555-123-4567"; otherwise it becomes "(555) 123-4567". Digits past the tenth are not
     * cut, they simply follow the last group.
     */
    public static String formatUsPhoneNumber(String phoneNumber, boolean simple) {
        String sanitizedPhoneNumber = sanitizePhoneNumber(phoneNumber);

        if (sanitizedPhoneNumber == null)
            return "";

        // Handle invalid phone number
        if (sanitizedPhoneNumber.length() <= 3) {
            // Three digits or fewer are returned bare, e.g. "555", or an empty string when the
            // input holds no digits.
            return sanitizedPhoneNumber;
        } else if (sanitizedPhoneNumber.length() <= 6) {
            // Insert offsets count the characters already inserted: after "(" at 0 the three
            // digits occupy 1 to 3, so ") " goes at 4, and "55512" becomes "(555) 12" or, with
            // simple, "555-12".
            if (simple)
                return (new StringBuilder(sanitizedPhoneNumber).insert(3, "-")).toString();
            else
                return (new StringBuilder(sanitizedPhoneNumber)).insert(0, "(").insert(4, ") ").toString();
        } else {
            // In the bracketed form "(" and ") " add three characters, so the dash after the next
            // three digits lands at 9 rather than 7.
            if (simple)
                return (new StringBuilder(sanitizedPhoneNumber)).insert(3, "-").insert(7, "-").toString();
            else
                return (new StringBuilder(sanitizedPhoneNumber)).insert(0, "(").insert(4, ") ").insert(9, "-").toString();
        }
    }

    /**
     * Expects an 11-digit string as produced by formatPhoneNumberForServer and does no sanitizing;
     * any other length is returned as is.
     */
    public static String formatServerPhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return "";

        if (phoneNumber.length() == 11) {
            // Each insert offset counts the text already inserted: "15551234567" goes to
            // "+15551234567", then "+1 (5551234567", then "+1 (555) 1234567", and finally "+1
            // (555) 123-4567".
            return new StringBuilder(phoneNumber)
                .insert(0, "+")
                .insert(2, " (")
                .insert(7, ") ")
                .insert(12, "-")
                .toString();
        } else {
            return phoneNumber;
        }
    }

    /**
     * Accepts 10 digits, or 11 digits starting with 1, after removing every non-digit; the
     * raw-length check fails anything under 10 characters before any parsing.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() < 10) {
            return false;
        }
        else {
            // Only the character right after a leading '+' is checked, so "+1 555 123 4567" passes
            // here and then counts as 11 digits starting with 1, while "+44" followed by digits is
            // rejected.
            if (phoneNumber.charAt(0) == '+' && phoneNumber.charAt(1) != '1') {
                // Only numbers with the +1 country code are accepted
                return false;
            }
            String sanitizedPhoneNumber = sanitizePhoneNumber(phoneNumber);
            int phoneNumberLength = sanitizedPhoneNumber.length();

            // A leading 0 rejects the number whatever its length, e.g. "0555123456" fails even
            // though it has 10 digits.
            if (phoneNumberLength > 1 && sanitizedPhoneNumber.charAt(0) == '0') {
                return false;
            } else if (phoneNumberLength == 11 && sanitizedPhoneNumber.charAt(0) == '1') {
                return true;
            } else if (phoneNumberLength == 10) {
                return true;
            }
        }
        // Reached for digit counts other than 10 or 11, or 11 digits not starting with 1, such as
        // "5551234567890".
        return false;
    }

    /**
     * Android's Patterns.EMAIL_ADDRESS must match the whole string; null, empty or "null" fail
     * before the pattern runs.
     */
    public static boolean isValidEmail(String email){
        return safeNullCheck(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     *
     * @param phoneNumberInternationalFormatted phone number in any format
     * @return the digits of the phone number, prefixed with 1 unless there are already 11 digits
     */
    public static String formatPhoneNumberForServer(String phoneNumberInternationalFormatted) {
        String sanitizedPhoneNumber = sanitizePhoneNumber(phoneNumberInternationalFormatted);
        if (sanitizedPhoneNumber == null)
            return "";
        // Any count other than 11 gets a leading 1, so "(555) 123-4567" gives "15551234567", while
        // a 9-digit input becomes 10 digits.
        if (sanitizedPhoneNumber.length() != 11) {
            sanitizedPhoneNumber = "1" + sanitizedPhoneNumber;
        }
        return sanitizedPhoneNumber;
    }

    /**
     * Appends each entry as "&key=value" after a "?", in the map's iteration order and with no
     * encoding of keys or values, so ("base", {a=1}) yields "base?&a=1" and an empty map yields
     * "base?". A null url or null map returns url unchanged.
     */
    public static String createFullUrl(String url, Map<String, String> params) {
        if (url != null && params != null) {
            String urlWithGet = url + "?";
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlWithGet += "&" + entry.getKey() + "=" + entry.getValue();
            }
            url = urlWithGet;
        }
        return url;
    }

    public static String splitTextOn2LinesOneThirdTwoThird(String text) {
        return splitTextOn2LinesOneThirdTwoThird(text, false);
    }

    /**
     * Breaks text into two lines at a word boundary so the first holds about a third of the
     * trimmed length, or two thirds when inverted. The first word always stays on line one, and
     * text whose words all fit gets no line break.
     */
    public static String splitTextOn2LinesOneThirdTwoThird(String text, boolean inverted) {
        if (text == null) {
            return "";
        }
        // Integer division: for "John Ronald Smith" (17 characters) the limit is 5, or 10 when
        // inverted.
        int firstLineLimit = text.trim().length();
        firstLineLimit /= 3;
        if (inverted) {
            firstLineLimit *= 2;
        }
        String[] names = text.trim().split(" ");
        int lastIndex;
        StringBuilder output = new StringBuilder();
        if (names.length > 0) {
            output.append(names[0]);
            lastIndex = 1;
            for (; lastIndex < names.length; lastIndex++) {
                String name = names[lastIndex];
                // The length check ignores the joining space: with limit 5, "John" plus "Ronald"
                // is 10 and breaks, giving "John\nRonald Smith"; with limit 10 the sum is equal,
                // not greater, so "Ronald" joins and the result is "John Ronald\nSmith".
                if (name.length() + output.length() > firstLineLimit) {
                    break;
                } else {
                    output.append(" ");
                    output.append(name);
                }
            }

            // Remaining words go on the second line, each followed by a space that the final trim
            // removes.
            if (lastIndex < names.length) {
                output.append("\n");
                for (; lastIndex < names.length; lastIndex++) {
                    String name = names[lastIndex];
                    output.append(name);
                    output.append(" ");
                }
            }
        }
        return output.toString().trim();
    }

    /**
     * Same one-third split as the string version, but writes the two parts into separate text
     * views and hides the bottom one when it is empty. A null text leaves both views untouched.
     */
    public static void splitTextOn2LinesOneThirdTwoThird(String text, TextView topTextView, TextView botTextView, boolean startAndEndWithSpace) {
        if (text == null) {
            return;
        }
        int textLength = text.trim().length();
        String[] names = text.trim().split(" ");
        int lastIndex;
        StringBuilder output = new StringBuilder();
        if (names.length > 0) {
            if (startAndEndWithSpace) {
                output.append(" ");
            }
            output.append(names[0]);
            lastIndex = 1;
            for (; lastIndex < names.length; lastIndex++) {
                String name = names[lastIndex];
                // When startAndEndWithSpace is set, the leading space already in output counts
                // toward the length, so it can push a word to the bottom view.
                if (name.length() + output.length() > (float) textLength / 3) {
                    break;
                } else {
                    output.append(" ");
                    output.append(name);
                }
            }
            if (startAndEndWithSpace) {
                output.append(" ");
            }
            topTextView.setText(output);
            // Fresh builder for the bottom view; lastIndex still points at the first word not
            // placed on top.
            output = new StringBuilder();
            if (startAndEndWithSpace) {
                output.append(" ");
            }
            if (lastIndex < names.length) {
                for (; lastIndex < names.length; lastIndex++) {
                    String name = names[lastIndex];
                    output.append(name);
                    output.append(" ");
                }
            }
            if (startAndEndWithSpace) {
                output.append(" ");
            }
            // Without startAndEndWithSpace, output is empty only when every word fit on the top
            // line, which hides the bottom view.
            if (output.length() > 0) {
                botTextView.setText(output);
                botTextView.setVisibility(View.VISIBLE);
            } else {
                botTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads an HTTP Link header such as <p2>; rel="next", <p9>; rel="last" and returns the URI of
     * the entry whose rel is next, here "p2". Entries are split on commas and parameters on
     * semicolons; quotes around the rel value are optional. Returns null for a null header or when
     * no entry has rel next.
     */
    public static String extractNextFromLinkHeader(final String headerLink) {
        String result = null;
        if (headerLink != null) {
            for (final String chunk : headerLink.split(",")) {
                final String[] section = chunk.split(";");
                // Entries without at least one parameter, or whose first part is not wrapped in
                // angle brackets, are skipped.
                if (section.length < 2) {
                    continue;
                }
                final String uri = section[0].trim();
                if (!uri.startsWith("<") || !uri.endsWith(">")) {
                    continue;
                }
                // The URI is taken before the parameters are checked; it is returned only if one
                // of this entry's own parameters is rel=next.
                result = uri.substring(1, uri.length() - 1);
                for (int x = 1; x < section.length; x++) {
                    // A parameter such as rel="next" splits into the key rel and the quoted value,
                    // whose quotes are stripped below; keys other than rel are ignored.
                    final String[] params = section[x].trim().split("=");
                    if ((params.length >= 2) && "rel".equals(params[0])) {
                        String rel = params[1];
                        if (rel.startsWith("\"") && rel.endsWith("\"")) {
                            rel = rel.substring(1, rel.length() - 1);
                        }
                        if ("next".equals(rel)) {
                            return result;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds up to two initials, one from each name. A first character that is not a letter or
     * digit takes the first two chars instead, which keeps a character stored as a UTF-16
     * surrogate pair, such as an emoji, whole. ("Ada", "Lovelace") gives "AL"; a null or empty
     * name adds nothing.
     */
    public static String getInitials(String firstname, String lastname) {
        StringBuilder name = new StringBuilder();

        if (firstname != null && firstname.length() > 0) {
            char firstLetter = firstname.charAt(0);

            if (Character.isLetterOrDigit(firstLetter)) {
                name.append(firstLetter);
            }
            else {
                try {
                    if (firstname.length() >= 2)
                        name.append(firstname.substring(0, 2));
                    else
                        name.append(firstname.substring(0, 1));
                } catch (Exception ex) {
                    name.append("?");
                }
            }
        }
        if (lastname != null && lastname.length() > 0) {
            char lastLetter = lastname.charAt(0);
            if (Character.isLetterOrDigit(lastLetter)) {
                name.append(lastLetter);
            }
            else {
                try {
                    if (lastname.length() >= 2)
                        name.append(lastname.substring(0, 2));
                    else
                        name.append(lastname.substring(0, 1));
                } catch (Exception ex) {
                    name.append("?");
                }
            }
        }
        return name.toString();
    }

    /**
     * Removes the listed punctuation, splits on single spaces and uses the first and last words,
     * so "Mary-Jane van Dyke" becomes "MaryJane van Dyke" and yields "MD". A one-word name yields
     * one initial; null yields an empty string.
     */
    public static String getInitials(String fullname) {
        if (fullname == null)
            return "";
        fullname = fullname.replaceAll("[\\-\\+\\.\\^\\:\\,\\(\\)\\{\\}\\$\\&\\@\\#\\*\\!\\?\\<\\>\\_\\=]", "");
        final String[] names = fullname.split(" ");

        return getInitials(names.length > 0 ? names[0] : null, names.length > 1 ? names[names.length - 1] : null);
    }

    /**
     * Names that are null, empty or the text "null" are skipped; the last name is added with a
     * space in front of it.
     */
    public static String getFullname(String first, String last) {
        StringBuilder name = new StringBuilder();
        if (TextUtils.safeNullCheck(first) && first.length() > 0) {
            name.append(first);
        }
        if (TextUtils.safeNullCheck(last) && last.length() > 0) {
            name.append(" ").append(last);
        }
        return name.toString();
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as Base64 without line breaks, 44 characters
     * for the 32-byte digest. Any exception, including the one thrown for a null data argument, is
     * printed and yields null.
     */
    public static String hash(String data) {
        String hash;
        try {
            // Create SHA-256 Hash
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = data.getBytes("UTF-8");
            digest.update(bytes);
            byte[] resultBytes = digest.digest();

            hash = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            hash = null;
        }

        return hash;
    }

    /**
     * Indexed by the tens digit; each entry begins with a space so pieces can be concatenated and
     * the result trimmed once. Index 0 is empty because 1 to 9 come from numNames.
     */
    private static final String[] tensNames = {
            "",
            " ten",
            " twenty",
            " thirty",
            " forty",
            " fifty",
            " sixty",
            " seventy",
            " eighty",
            " ninety"
    };

    /**
     * Indexed directly for 1 to 19 and by the units digit above that; index 0 is empty so
     * multiples of ten add nothing.
     */
    private static final String[] numNames = {
            "",
            " one",
            " two",
            " three",
            " four",
            " five",
            " six",
            " seven",
            " eight",
            " nine",
            " ten",
            " eleven",
            " twelve",
            " thirteen",
            " fourteen",
            " fifteen",
            " sixteen",
            " seventeen",
            " eighteen",
            " nineteen"
    };

    /**
     * Convert number to the associated word. TODO: Does not convert negative numbers
     * @param num a number less than 100
     * @param convertZeroToOclock true if you want 0 to be converted to o'clock, false for Twelve
     * @return A word associated to the input number
     */
    public static String convertNumberLessThanHundred(int num, boolean convertZeroToOclock) {
        String soFar;
        // Zero is special-cased to "o'clock" or "twelve" according to the flag, since numNames[0]
        // is empty.
        if (num == 0) {
            soFar = convertZeroToOclock ? "o'clock" : "twelve";
        } else if (num < 100) {
            if (num < 20) {
                soFar = numNames[num];
            } else {
                // For 20 to 99 the units word comes first and the tens word is prefixed: 45 gives
                // " five", then " forty five", trimmed to "forty five"; 40 gives " forty" plus an
                // empty units word.
                soFar = numNames[num % 10];
                num /= 10;

                soFar = tensNames[num % 10] + soFar;
            }
        } else {
            // 100 and above produce an empty string.
            soFar = "";
        }
        return soFar.trim();
    }

    /**
     * Ordinal tens words, used only when the units digit is 0.
     */
    private static final String[] tensNamesWithSuffix = {
            "",
            " tenth",
            " twentieth",
            " thirtieth",
            " fortieth",
            " fiftieth",
            " sixtieth",
            " seventieth",
            " eightieth",
            " ninetieth"
    };

    /**
     * Ordinal words indexed like numNames; index 0 is empty, so 0 converts to an empty string.
     */
    private static final String[] numNamesWithSuffix = {
            "",
            " first",
            " second",
            " third",
            " fourth",
            " fifth",
            " sixth",
            " seventh",
            " eighth",
            " ninth",
            " tenth",
            " eleventh",
            " twelfth",
            " thirteenth",
            " fourteenth",
            " fifteenth",
            " sixteenth",
            " seventeenth",
            " eighteenth",
            " nineteenth"
    };

    /**
     * Convert number to the associated word. TODO: Does not convert negative numbers
     * @param num a number less than 100
     * @return A word associated to the input number
     */
    public static String convertNumberLessThanHundredAndAddSuffix(int num) {
        String soFar;
        if (num < 100) {
            if (num < 20) {
                soFar = numNamesWithSuffix[num];
            } else {
                int remainder = num % 10;
                String lastPart = numNamesWithSuffix[remainder];
                num /= 10;

                // A nonzero units digit keeps the cardinal tens word and makes only the last word
                // ordinal, so 21 gives "twenty first"; a zero units digit leaves lastPart empty
                // and selects the ordinal tens word, so 30 gives "thirtieth".
                soFar = (lastPart.length() > 0) ?
                        tensNames[num % 10] + lastPart :
                        tensNamesWithSuffix[num % 10];
            }
        }  else {
            soFar = "";
        }

        return soFar.trim();
    }

    /**
     * Upper-cases the first character and lower-cases the rest with the default locale, so
     * "mcDONALD" becomes "Mcdonald"; a one-character string is simply upper-cased. Null, empty and
     * "null" are returned unchanged.
     */
    public static String capitalizeFirstLetter(String input) {
        if (safeNullCheck(input) && input.length() > 1)
            return input.substring(0, 1).toUpperCase() + input.substring(1).toLowerCase();
        else if (safeNullCheck(input) && input.length() > 0)
            return input.toUpperCase();
        else
            return input;
    }

    /**
     * Color 0 means the matched text keeps its own color and is only made bold.
     */
    public static Spannable boldifyMatchedText(String input, String text) {
        return boldifyMatchedText(input, text, 0);
    }

    /**
     * It boldifies the first two occurrences of the text.
     */
    public static Spannable boldifyMatchedText(String input, String text, int color) {
        Spannable result = new SpannableString(input);
        if (input == null || text == null)
            return result;
        // Both strings are lower-cased with Locale.US so the search ignores case, while the spans
        // are set on the original input.
        final String inputLowerCase = input.toLowerCase(Locale.US);
        final String textLowerCase = text.toLowerCase(Locale.US);
        {
            int start = inputLowerCase.indexOf(textLowerCase);
            int end = start + text.length();
            if (start >= 0) {
                // A single empty state set matches every view state, so the color applies in all
                // states; size -1 in the span leaves the text size unchanged.
                ColorStateList textcolor = color == 0 ? null :
                        new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
                TextAppearanceSpan boldSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textcolor, null);
                result.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        {
            // The second search starts one character after the first match, so matches may
            // overlap: in "aaa", searching "aa" bolds 0 to 2 and 1 to 3. Without a first match
            // this search starts at 0 and also finds nothing.
            int start = inputLowerCase.indexOf(textLowerCase, inputLowerCase.indexOf(textLowerCase) + 1);
            int end = start + text.length();
            if (start >= 0) {
                ColorStateList textcolor = color == 0 ? null :
                        new ColorStateList(new int[][]{new int[]{}}, new int[]{color});
                TextAppearanceSpan boldSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, textcolor, null);
                result.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * This would split the sentence based on spaces into at most maxLines lines.
     * Words of a single character are kept together with the next word.
     * @param sentence text that needs to be split
     * @param maxLines maximum number of lines
     * @return string array containing lines. the index represent the index of the line (so the 0 is the first one)
     */
    public static String[] splitOnLines(String sentence, int maxLines) {
        sentence = sentence == null ? "" : sentence;
        // Sanitize the input
        int length = sentence.trim().length();

        // split by spaces
        final String[] splittedWords = sentence.trim().split(" ");
        // group words of length 1 with next word
        List<String> lines = new ArrayList<>(splittedWords.length);
        // Holds a one-character word waiting to be joined with the following word.
        String singleWord = null;
        for (String word : splittedWords) {
            if (safeNullCheck(singleWord)) {
                // combine single word and current word as one
                lines.add(singleWord + " " + word);
                // clear singleWord
                singleWord = null;
            } else {
                if (word.length() == 1) {
                    // don't add it yet and try to combine with next word
                    singleWord = word;
                } else {
                    lines.add(word);
                }
            }
        }
        // A trailing one-character word joins the previous line, so "fox a" gives the single line
        // "fox a".
        if (safeNullCheck(singleWord)) {
            // i.e. if the last is a word of length = 1
            if (lines.size() > 0) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " " + singleWord);
            } else {
                lines.add(singleWord);
            }
        }
        // let's fill the output from the end of lines
        int outputSize = Math.min(lines.size(), maxLines);
        // length becomes the target characters per output line. Trace for "a big red fox jumps"
        // with maxLines 2: lines are [a big, red, fox, jumps], outputSize is 2 and length is 19 /
        // 2 = 9.
        length /= outputSize;
        String[] output = new String[outputSize];
        StringBuilder sb = null;
        // Walks lines from the end, joining trailing words into one builder until it exceeds the
        // target, then stores it in the last free slot. In the trace "jumps" starts the builder
        // for slot 1, "fox jumps" is 9 and not longer, and "red fox jumps" is 13, so it goes into
        // slot 1. When there are no more lines than maxLines, the first step goes straight to the
        // one-to-one branch.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (i >= outputSize) {
                if (sb == null) {
                    sb = new StringBuilder();
                    // Creating a builder claims the last unused slot, which reduces the number of
                    // slots left for the leading lines.
                    outputSize--;
                }
                if (sb.length() > 0) {
                    sb.insert(0, " ");
                }
                sb.insert(0, lines.get(i));
                if (sb.length() > length) {
                    output[outputSize] = sb.toString();
                    sb = null;
                }
            } else {
                // append any remaining line to the output
                if (sb != null && sb.length() > 0) {
                    output[outputSize] = sb.toString();
                }
                // Once i is below the slots left, the first outputSize lines map one to one; in
                // the trace slot 0 gets "a big", giving [a big, red fox jumps].
                for (int j = 0; j < outputSize; j++) {
                    output[j] = lines.get(j);
                }
                break;
            }
        }
        // Stores a builder still open when the loop ends without reaching the one-to-one branch.
        if (sb != null && sb.length() > 0) {
            output[outputSize] = sb.toString();
        }
        return output;
    }

    /**
     * This will linkify the text and replace the mentions and links with clickable spans.
     * <p>
     * <p>mentions are in the format &lt;type:id|name&gt;
     * It follows the server format</p>
     *
     * @param text           string containing text to be linkified
     * @param textView       textview to linkify
     * @param linkifyMask    linkify mask cf. {@link android.text.util.Linkify#ALL}
     * @param activity       where the text is located at
     */
    public static void setTextAndLinkify(CharSequence text, TextView textView, int linkifyMask, final Activity activity) {
        // Mention tags become names first, then link tags become URLs; the SpannableStringBuilder
        // in parseLinks copies the spans it is given, so the mention styling is carried along.
        Editable escapedText = parseMentions(text, activity);
        escapedText = parseLinks(escapedText, activity);
        // Unescaping runs only after mentions and links are parsed, so an escaped "&lt;" typed by
        // a user is never read as a tag delimiter.
        unescapeForChat(escapedText);
        final SpannableString s = new SpannableString(escapedText);
        // Linkify adds URLSpans for matches of the mask kinds; the loop then swaps each one for a
        // LinkSpan over the same range, built from its URL and the activity.
        Linkify.addLinks(s, linkifyMask);
        URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan url : urlSpans) {
            LinkSpan link = new LinkSpan(url.getURL(), activity);
            s.setSpan(link, s.getSpanStart(url), s.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.removeSpan(url);
        }
        // Taps are dispatched by TouchTextView against s rather than by a movement method, so the
        // listener is given the same spannable that is set on the view.
        textView.setOnTouchListener(new TouchTextView(s));
        textView.setText(s);
    }

    /**
     * This will replace the mentions and links with clickable spans.
     * <p>
     * <p>mentions are in the format &lt;type:id|name&gt;
     * It follows the server format</p>
     *
     * @param inputText text to be linkified
     * @param textView  textview to linkify
     */
    public static void setTextAndLinkify(CharSequence inputText, TextView textView, final Activity activity) {
        // Parsing runs even when textView is null; LinkMovementMethod makes the ClickableSpans
        // from parseMentions and parseLinks respond to taps.
        Editable escapedText = parseMentionsAndLinks(inputText, activity);
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(escapedText, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Prepares the field's text for sending: escapes &, < and > in what the user typed, then
     * rewrites each MentionSpan as <type:id|name>, so only the delimiters added here stay raw. The
     * field's own Editable is modified. A span over "Ann" with type user and id 42 becomes
     * "<user:42|Ann>".
     */
    public static String parseTextAndGenerateMentionsForServer(EditText editText) {
        Editable editable = editText.getText();
        escapeForChat(editable);
        final MentionSpan[] commentTokenSpans = editable.getSpans(0, editable.length(), MentionSpan.class);
        for (MentionSpan commentTokenSpan : commentTokenSpans) {
            // Start and end are read again for every span because each replacement lengthens the
            // text and shifts the spans after it.
            int start = editable.getSpanStart(commentTokenSpan);
            int end = editable.getSpanEnd(commentTokenSpan);
            String replacement = "<" + commentTokenSpan.getType() + ":" + commentTokenSpan.getMentionedId() + "|" + editable.toString().substring(start, end) + ">";
            editable.replace(start, end, replacement);
        }
        return editable.toString();
    }

    /**
     * Null input returns null rather than an empty text.
     */
    public static Editable parseMentionsAndLinks(CharSequence inputText, final Activity activity) {
        if (inputText == null) return null;
        Editable text = parseMentions(inputText, activity);
        text = parseLinks(text, activity);
        unescapeForChat(text);
        return text;
    }

    /**
     * Scans the raw tag format and compares each mention id with the signed-in user id from
     * AuthUtils; "hi <user:42|Ann>" is true when that id is "42". Without a usable user id the
     * result is false.
     */
    public static boolean isCurrentUserMentioned(String input, Context context) {
        final String authUserId = AuthUtils.get(context).getAuthUserId();
        if (!safeNullCheck(authUserId)) {
            return false;
        }
        // Reluctant groups stop at the first ':' and the first '|', so group 2 is the id.
        Pattern mentionPattern = Pattern.compile("\\<(.+?)\\:(.+?)\\|(.+?)\\>");
        Matcher mentionMatcher = mentionPattern.matcher(input);
        while (mentionMatcher.find()) {
            String mentionId = mentionMatcher.group(2);
            if (authUserId.equals(mentionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This will replace the mentions with their names and styled spans.
     * <p>
     * <p>mentions are in the format &lt;type:id|name&gt;
     * It follows the server format</p>
     *
     * @param inputText       string containing text to be linkified
     * @param activity where the text is located at
     */
    private static Editable parseMentions(CharSequence inputText, final Activity activity) {
        // Null input becomes empty text.
        inputText = inputText == null ? "" : inputText;
        Pattern mentionPattern = Pattern.compile("\\<(.+?)\\:(.+?)\\|(.+?)\\>");
        SpannableStringBuilder spannableInputText = new SpannableStringBuilder(inputText);
        Matcher mentionMatcher = mentionPattern.matcher(spannableInputText);
        while (mentionMatcher.find()) {
            final String mention = mentionMatcher.group(0);
            final String type = mentionMatcher.group(1);
            final String mentionId = mentionMatcher.group(2);
            final String justName = mentionMatcher.group(3);
            // The position is found by searching the current text for the first copy of the tag,
            // since earlier replacements have already shortened the builder; identical tags are
            // therefore handled one per pass, leftmost first.
            final int start = spannableInputText.toString().indexOf(mention);
            final int end = start + mention.length();
            // The whole tag is replaced by its name, e.g. "Hi <user:7|Bo>!" becomes "Hi Bo!" with
            // the name at 3 to 5.
            spannableInputText.replace(start, end, justName);
            // Without an activity the tag is still reduced to its name but gets no styling or
            // click handling.
            if (type != null && activity != null) {
                final int starttag = start;
                final int endtag = start + justName.length();
                // User mentions open the profile for the id when tapped and are drawn without
                // underline in the accent color; other types are bold in the primary color and not
                // clickable. Both carry a MentionSpan holding type and id, which
                // parseTextAndGenerateMentionsForServer turns back into a tag.
                if (type.equals("user")) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            ProfileActivity.startUsing(activity, mentionId);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            ds.setUnderlineText(false); // set to false to remove underline
                        }
                    };
                    spannableInputText.setSpan(clickableSpan, starttag, endtag, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableInputText.setSpan(new MentionSpan(ContextCompat.getColor(activity, R.color.textColorAccent), type, mentionId), starttag, endtag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableInputText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(activity, R.color.alabaster)), starttag, endtag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannableInputText.setSpan(new MentionSpan(ContextCompat.getColor(activity, R.color.textColorPrimary), type, mentionId), starttag, endtag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableInputText.setSpan(new StyleSpan(Typeface.BOLD),
                            starttag, endtag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableInputText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(activity, R.color.alabaster)), starttag, endtag, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The matcher is rebuilt because the builder it was reading has changed length; the
            // new one starts from the beginning and finds the next remaining tag.
            mentionMatcher = mentionPattern.matcher(spannableInputText);
        }
        return spannableInputText;
    }

    /**
     * This follows the server format
     */
    private static Editable parseLinks(CharSequence inputText, final Activity activity) {
        // Tags have the form <link:url>; the url becomes the visible text.
        Pattern linkPattern = Pattern.compile("\\<link\\:(.+?)\\>");
        SpannableStringBuilder spannableInputText = new SpannableStringBuilder(inputText);
        Matcher linkMatcher = linkPattern.matcher(spannableInputText);
        while (linkMatcher.find()) {
            String link = linkMatcher.group(0);
            final String justLink = linkMatcher.group(1);
            int start = spannableInputText.toString().indexOf(link);
            int end = start + link.length();
            // For "see <link:abc>" the tag shrinks to "abc" at 4 to 7, which opens in
            // WebviewActivity when tapped.
            spannableInputText.replace(start, end, justLink);

            final int starttag = start;
            final int endtag = start + justLink.length();
            if (activity != null) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        WebviewActivity.startUsing(activity, justLink);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                };
                spannableInputText.setSpan(clickableSpan, starttag, endtag, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableInputText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.textColorAccent)),
                        starttag, endtag, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Rebuilt for the same reason as in parseMentions: the builder changed under the old
            // matcher.
            linkMatcher = linkPattern.matcher(spannableInputText);
        }
        return spannableInputText;
    }

    /**
     * '&' must be escaped first. Otherwise the '&' inside the "&lt;" and "&gt;" just produced
     * would be escaped again.
     */
    public static void escapeForChat(Editable editable) {
        replaceAll("&", "&amp;", editable);
        replaceAll("<", "&lt;", editable);
        replaceAll(">", "&gt;", editable);
    }

    /**
     * Decodes &lt; and &gt; before &amp;, so a user's literal "&lt;", escaped to "&amp;lt;", comes
     * back as "&lt;" and not as "<".
     */
    public static void unescapeForChat(Editable editable) {
        replaceAll("&lt;", "<", editable);
        replaceAll("&gt;", ">", editable);
        replaceAll("&amp;", "&", editable);
    }

    /**
     * Each search resumes after the inserted replacement, so a replacement that contains the
     * searched text cannot be matched again. For example, "&" becomes "&amp;" once rather than
     * looping forever.
     */
    public static void replaceAll(String toReplace, String replace, Editable input) {
        // Null input is ignored.
        if (input == null) return;
        int i = input.toString().indexOf(toReplace);
        while (i >= 0) {
            input.replace(i, i + toReplace.length(), replace);
            int offset = i + replace.length();
            // The search reruns on a fresh copy of the text from offset; for "a<b<" with "<" to
            // "&lt;", the hit at 1 gives "a&lt;b<" and offset 5, and the next hit at 6 gives
            // "a&lt;b&lt;".
            i = input.toString().substring(offset).indexOf(toReplace);
            if (i >= 0) i += offset;
        }
    }

    /**
     * Longer text keeps max - 1 characters plus a single ellipsis character, so the result is
     * exactly max long: ("abcdef", 4) gives "abc…".
     */
    public static String ellipsize(String text, int max) {
        if (text.length() > max)
            return text.substring(0, max - 1) + "\u2026";

        return text;
    }

    /**
     * Reads the asset with a single read into a buffer sized by available() and decodes it as
     * UTF-8; an IOException is printed and null is returned.
     */
    public static String loadTextFromAsset(String filename, Context activity) {
        String json = null;
        try {
            InputStream is = activity.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Makes ClickableSpans in a given spannable respond to taps without a movement method,
     * highlighting the span on press and clicking it on release.
     */
    static class TouchTextView implements View.OnTouchListener {
        /**
         * Should hold the same text the view displays, because touch positions are turned into
         * offsets in the view's layout and then looked up here.
         */
        Spannable spannable;

        public TouchTextView(Spannable spannable) {
            this.spannable = spannable;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (!(v instanceof TextView))
                return false;

            TextView widget = (TextView) v;

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll, so a tap 40 px from the left edge with 16 px padding and no scroll lands
                // at x 24.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-length range returns the spans covering that offset; when several overlap
                // only the first is used.
                ClickableSpan[] links = spannable.getSpans(off, off, ClickableSpan.class);

                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(spannable, spannable.getSpanStart(links[0]),
                                spannable.getSpanEnd(links[0]));
                    }
                    // Consuming the event only when over a span lets every other touch reach the
                    // view's usual handling.
                    return true;
                } else {
                    // A touch outside any span clears a highlight left by an earlier press.
                    Selection.removeSelection(spannable);
                }
            }

            return false;
        }
    }

    /**
     * Maps the cursor after an edit of a phone field. When adding, old positions 1 or 10 step
     * forward if there are more than 3 digits and otherwise jump to 7, positions 5 or 6 jump to 7,
     * and with 4 digits positions 1 to 3 step forward. When deleting with 3 digits, positions 1 to
     * 3 step back. Every other case keeps the position, e.g. (false, 5, 8) returns 8.
     */
    public static int getNewPhoneCursorPosition(boolean added, int digits, int oldPosition) {
        int newPosition = -1;
        if (added) {
            if (oldPosition == 1 || oldPosition == 10) {
                if (digits > 3) {
                    return oldPosition + 1;
                } else {
                    return 7;
                }
            }
            else if (oldPosition == 5 || oldPosition == 6) {
                return 7;
            }
            else if (digits == 4 && oldPosition > 0 && oldPosition < 4) {
                return oldPosition + 1;
            }
            newPosition = oldPosition;
        }
        else {
            if (digits == 3 && oldPosition > 0 && oldPosition < 4) {
                newPosition = oldPosition - 1;
            }
            else {
                // deleted
                newPosition = oldPosition;
            }
        }
        return newPosition;
    }
}
