/*
 * Converts between Date values and the strings exchanged with a server, and builds display strings
 * for the device's user. formatDateForServer writes server strings in GMT with a literal Z.
 * parseFormattedDate reads them by trying a fixed list of patterns in order, and
 * parseDateFromServerAndForceTimezone reads one fixed pattern. The timezone helpers shift a date
 * by rewriting its wall-clock fields under a different zone, not by adding offsets. Display
 * methods compare a date against the current time and pick a relative phrase using sameDay, Joda
 * Period and Android string and plural resources, falling back to an absolute date and time. Every
 * formatter is created inside the call that uses it, so no SimpleDateFormat instance is shared.
 */
package io.quarafen.quarafen.utils;

import android.content.Context;

import io.quarafen.quarafen.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.Period;

public class DateUtils
{
    /**
     * The product is computed in int arithmetic; 86,400,000 fits in an int, so it does not
     * overflow before widening. This is a fixed 24 hours, not a calendar day.
     */
    public static final long DAY_IN_MILLI = 1000 * 60 * 60 * 24;

    /**
     * These are display patterns. Each method that uses one builds its formatter with Locale.US,
     * so month and weekday names come out in English whatever the device locale is.
     */
    private static final String DATE_FORMAT_DISPLAY = "MMM dd, yyyy";
    private static final String DATE_TIME_FORMAT_DISPLAY = "EEE, MMM dd, yyyy - h:mm a";
    /**
     * Renders the long zone name, a dash, then the short zone name, for the zone of the formatter
     * that uses it.
     */
    private static final String DATE_FORMAT_TIMEZONE = "zzzz - zzz";
    private static final String DATE_FORMAT_MINI = "MMM d";


    /**
     * Server patterns come in three families: no zone (read in the device zone), a numeric offset
     * Z (the offset comes from the text), and a quoted 'Z' literal (read as GMT by the parser
     * here). Each family has a seconds, a milliseconds and a six-digit-fraction variant.
     */
    public static final String DATE_FORMAT_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_FORMAT_WITHOUT_TIMEZONE_MILLI = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DATE_FORMAT_WITHOUT_TIMEZONE_MICRO = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";

    public static final String DATE_FORMAT_WITH_TIMEZONE_MILLI = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_WITH_TIMEZONE_MICRO = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ";
    public static final String DATE_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static final String DATE_FORMAT_GMT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_FORMAT_GMT_MILLI = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String DATE_FORMAT_GMT_MICRO = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'";

    /**
     * Reinterprets the wall-clock fields of the given date as belonging to the source timezone.
     */
    public static Date getDateFromAnotherTimezone(Date date, String sourceTimezone)
    {
        if(date == null) return null;

        // With no usable zone id, the same instance is returned unchanged.
        if (!TextUtils.safeNullCheck(sourceTimezone)) return date;

        try
        {
            // TimeZone.getTimeZone falls back to GMT for an id it cannot recognise, so an unknown
            // id shifts the date as if the id were GMT.
            final TimeZone sorceTimezoneObject = TimeZone.getTimeZone(sourceTimezone);

            // When the source zone equals the device zone, the wall-clock fields already mean the
            // same instant, so no shift is needed.
            if(sorceTimezoneObject == null || sorceTimezoneObject.equals(TimeZone.getDefault())) return date;

            SimpleDateFormat sourceFormat = new SimpleDateFormat(DATE_FORMAT_GMT_MILLI, Locale.US);
            // No zone has been set on the formatter yet, so this writes the date's wall-clock
            // fields in the device zone. The trailing 'Z' is only quoted text, not an offset.
            String dateString = sourceFormat.format(date);

            // Only change the timezone, don't change the date
            sourceFormat.setTimeZone(sorceTimezoneObject);

            // Parsing the same fields under the source zone gives a different instant. Example:
            // the device is at UTC+2, the date shows 10:00 and the source zone is UTC-5. Read in
            // UTC-5, the text 10:00 is 15:00 UTC, which the device then shows as 17:00.
            return sourceFormat.parse(dateString);
        }
        catch (ParseException ignore) {}

        // Reached only when the reparse fails; the unshifted date is returned.
        return date;
    }

    /**
     * First moves the date's wall-clock time into targetTimeZone, then writes that instant in GMT
     * with milliseconds and a literal Z. A null date gives an empty string.
     */
    public static String formatDateForServer(Date date, String targetTimeZone)
    {
        if(date == null) return "";

        SimpleDateFormat outGoingDateFormat = new SimpleDateFormat(DATE_FORMAT_GMT_MILLI, Locale.US);
        // This must come before formatting: the shift changes the instant, and the GMT formatter
        // then renders the changed instant.
        date = getDateFromAnotherTimezone(date, targetTimeZone);

        // Set this so that while parsing this date into string, it create the string in the gmt time zone
        outGoingDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return outGoingDateFormat.format(date);
    }

    /**
     * Writes the instant unchanged in GMT, so midnight UTC becomes yyyy-MM-ddT00:00:00.000Z. A
     * null date gives an empty string.
     */
    public static String formatDateForServer(Date date)
    {
        if(date == null) return "";
        SimpleDateFormat outGoingDateFormat = new SimpleDateFormat(DATE_FORMAT_GMT_MILLI, Locale.US);
        outGoingDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return outGoingDateFormat.format(date);
    }

    /**
     * This function always return the date in default timezone
     */
    public static Date parseDateFromServerAndForceTimezone (String str, String timezoneToForce)
    {
        if (!TextUtils.safeNullCheck(str))
        {
            return null;
        }

        // The input must match seconds, milliseconds and a numeric offset. Any other text throws
        // ParseException, and the method then returns null.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_WITH_TIMEZONE_MILLI, Locale.US);

        try
        {
            // The offset in the text is applied during parsing, so this Date is already the
            // instant the server meant.
            Date date = format.parse(str);

            // If the timezone passed is null, then return the date as it is
            TimeZone serverTimezone = timezoneToForce == null ? null : TimeZone.getTimeZone(timezoneToForce);
            if (serverTimezone == null)
            {
                serverTimezone = TimeZone.getDefault();
            }

            if(serverTimezone.equals(TimeZone.getDefault()))
            {
                // Return as   it is
                return date;
            }

            // Change the date to GMT and then to change into device timezone
            SimpleDateFormat gmtFormat = new SimpleDateFormat(DATE_FORMAT_GMT_MILLI, Locale.US);

            // Format it to GMT + server timezone data
            gmtFormat.setTimeZone(serverTimezone);
            // Renders the instant as wall-clock fields in the forced zone. For example, 20:00 UTC
            // with a zone of UTC-5 gives 15:00.
            String gmtformattedDate = gmtFormat.format(date);

            // Parse the date again to device timezoned string
            gmtFormat.setTimeZone(TimeZone.getDefault());
            // Reading those fields in the device zone keeps the forced zone's clock time. With the
            // device at UTC+1, 15:00 stays 15:00 local, which is 14:00 UTC.
            return gmtFormat.parse(gmtformattedDate);
        }
        catch (ParseException ignore) {}
        // Reached only after a parse failure.
        return null;
    }

    public static Date parseFormattedDate(String dateString)
    {
        // The offset-with-milliseconds pattern also sits in the fallback list, but the set keeps a
        // single copy of it, at the front.
        return parseFormattedDate(dateString, DATE_FORMAT_WITH_TIMEZONE_MILLI);
    }

    /**
     * Tries the caller's pattern first, then the fixed fallback list. Returns the first successful
     * parse, or null when the string is blank or every pattern fails.
     */
    public static Date parseFormattedDate(String dateString, String probableDateFormat)
    {
        if (!TextUtils.safeNullCheck(dateString))
        {
            return null;
        }
        Date date = null;

        // Store all the ambiguity in this list. Bottom one is the lowest preference one
        Set<String> probableFormats = new LinkedHashSet<>();

        if(TextUtils.safeNullCheck(probableDateFormat))
        {
            probableFormats.add(probableDateFormat);
        }

        // Start adding the values
        probableFormats.add(DATE_FORMAT_GMT_MILLI);
        probableFormats.add(DATE_FORMAT_WITH_TIMEZONE_MILLI);
        probableFormats.add(DATE_FORMAT_WITHOUT_TIMEZONE_MILLI);
        probableFormats.add(DATE_FORMAT_GMT_MICRO);
        probableFormats.add(DATE_FORMAT_WITH_TIMEZONE_MICRO);
        probableFormats.add(DATE_FORMAT_WITHOUT_TIMEZONE_MICRO);
        probableFormats.add(DATE_FORMAT_GMT);
        probableFormats.add(DATE_FORMAT_WITH_TIMEZONE);
        probableFormats.add(DATE_FORMAT_WITHOUT_TIMEZONE);

        for (String formatToUse : probableFormats)
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatToUse, Locale.US);
            // The quoted-'Z' patterns give the parser no offset to read, so they are pinned to
            // GMT. The rest use the device zone, which only matters for the patterns without an
            // offset.
            if (DATE_FORMAT_GMT_MILLI.equals(formatToUse) || DATE_FORMAT_GMT_MICRO.equals(formatToUse) || DATE_FORMAT_GMT.equals(formatToUse))
            {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            else
            {
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
            }

            try
            {
                // DateFormat.parse(String) reads from the start of the text and need not consume
                // all of it, so the order of the set decides which pattern wins.
                date = simpleDateFormat.parse(dateString);
                // Stops at the first match; later patterns are never tried.
                break;
            }
            catch (ParseException e)
            {
                // A mismatch only logs and moves on to the next pattern. date stays null if every
                // pattern fails.
                e.printStackTrace();
            }
        }

        return date;
    }

    /**
     * Renders the weekday, month, two-digit day and year, then the 12-hour time with AM or PM, in
     * the device zone. A null date gives an empty string.
     */
    public static String formatDateTimeForDisplay(Date date)
    {
        if(date == null) return "";
        SimpleDateFormat displayFormat = new SimpleDateFormat(DATE_TIME_FORMAT_DISPLAY, Locale.US);
        return displayFormat.format(date);
    }

    public static String formatDateForDisplay(Date date)
    {
        if(date == null) return "";
        SimpleDateFormat displayFormat = new SimpleDateFormat(DATE_FORMAT_DISPLAY, Locale.US);
        return displayFormat.format(date);
    }

    /**
     * Returns the today, yesterday or tomorrow string resource when the date falls on that
     * calendar day in the device zone. Otherwise it returns the short month name and the unpadded
     * day number.
     */
    public static String formatDateForMiniDisplay(Context context, Date date)
    {
        if(date == null) return "";

        Date currentDate = new Date();
        if(sameDay(date, currentDate))      return context.getString(R.string.today);
        // The neighbouring days are found by moving the current time a fixed 24 hours and then
        // comparing calendar days.
        if(sameDay(date, new Date(currentDate.getTime() - DAY_IN_MILLI)))   return context.getString(R.string.yesterday);
        if(sameDay(date, new Date(currentDate.getTime() + DAY_IN_MILLI)))   return context.getString(R.string.tomorrow);

        SimpleDateFormat displayFormat = new SimpleDateFormat(DATE_FORMAT_MINI, Locale.US);
        return displayFormat.format(date);
    }

    public static String formatDateForTimezoneDisplay(Date date)
    {
        if(date == null) return "";
        SimpleDateFormat displayFormat = new SimpleDateFormat(DATE_FORMAT_TIMEZONE, Locale.US);
        return displayFormat.format(date);
    }

    /**
     * Compares year and day-of-year in the default calendar and zone, ignoring time of day. Both
     * dates must be non-null, since Calendar.setTime reads them.
     */
    public static boolean sameDay(Date date1,Date date2)
    {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);

        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Calendar.add rolls over month and year boundaries and accepts negative counts. Adding 3 days
     * to the 30th of a 31-day month gives the 2nd of the next month.
     */
    public static Date addDays(Date date, int days)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    /**
     * Gives a relative phrase for today, and "yesterday at" plus the time for the previous
     * calendar day. Anything else gives month, day and time; that includes every future date on a
     * later day.
     */
    public static String formatDateFromNow(Context context, Date date)
    {
        if(date == null) return "";

        String postFix = "";
        String prefix = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        Date currentDate = new Date();

        if(sameDay(date, currentDate))
        {
            // If date is same, check if the difference is 0, if yes, return Now
            long difference = date.getTime() - currentDate.getTime();

            // If the difference is less than 1 minute, return as now
            if(Math.abs(difference) < 1000 * 60) return context.getString(R.string.now);

            // Positive Distance and negative distance handling
            if (difference > 0)
            {
                prefix = context.getString(R.string.in) + " ";
            }
            else
            {
                postFix = " " + context.getString(R.string.ago);
                // Made positive so the hour and minute arithmetic below works the same way for
                // past and future dates.
                difference = Math.abs(difference);
            }

            // If the difference is 5 hours or more, show the time of day instead
            if ((difference) >= 1000 * 60 * 60 * 5)
            {
                return context.getString(R.string.today) + " " + context.getString(R.string.at) + " " + timeFormat.format(date);
            }

            // Show the difference between hours and minutes
            long diffMinutes = difference % DAY_IN_MILLI % (60 * 60 * 1000) / (60 * 1000);
            // Example: 2.5 hours is 9,000,000 ms. hours = 9,000,000 / 3,600,000 = 2, and minutes =
            // (9,000,000 % 3,600,000) / 60,000 = 30. Once hours reach one only they are shown, so
            // this becomes prefix + 2 + the hours string + postfix.
            long diffHours = difference % DAY_IN_MILLI / (60 * 60 * 1000);

            String finalTimeString = null;
            // The difference is at least one minute here, so one of these branches always sets the
            // string.
            if (diffHours > 1)
            {
                finalTimeString = diffHours + " " + context.getString(R.string.hours);
            }
            else if (diffHours > 0)
            {
                finalTimeString = diffHours + " " + context.getString(R.string.hour);
            }
            else if (diffMinutes > 1)
            {
                finalTimeString = diffMinutes + " " + context.getString(R.string.minutes);
            }
            else if (diffMinutes > 0)
            {
                finalTimeString = diffMinutes + " " + context.getString(R.string.minute);
            }

            if (TextUtils.safeNullCheck(finalTimeString))
            {
                return prefix + finalTimeString + postFix;
            }
        }
        else if(sameDay(date, new Date(currentDate.getTime() - DAY_IN_MILLI)))
        {
            return context.getString(R.string.yesterday) + " " + context.getString(R.string.at) + " " + timeFormat.format(date);
        }

        // Used for dates two or more calendar days back, or on any later day: month, two-digit day
        // and 12-hour time.
        return dateFormat.format(date) + " " + context.getString(R.string.at) + " " + timeFormat.format(date);
    }

    /**
     * Names today, yesterday or tomorrow. Otherwise it shows the largest nonzero unit of the gap.
     * Future dates get a "coming up in" prefix when forDetail is true and an "in" prefix when it
     * is false; past dates get an "ago" suffix.
     */
    public static String formatDateFromNowSimple(Context context, Date date, boolean forDetail)
    {
        if(date == null) return "";

        String postFix = "";
        String prefix = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        Date currentDate = new Date();

        if(sameDay(date, currentDate))
        {
            return context.getString(R.string.today);
        }
        else if(sameDay(date, new Date(currentDate.getTime() - DAY_IN_MILLI)))
        {
            return context.getString(R.string.yesterday);
        }
        else if(sameDay(date, new Date(currentDate.getTime() + DAY_IN_MILLI)))
        {
            return context.getString(R.string.tomorrow);
        }
        else
        {


            // Positive Distance and negative distance handling
            if ((date.getTime() - currentDate.getTime()) > 0)
            {
                if (forDetail)
                {
                    prefix = context.getString(R.string.coming_up_in) + " ";
                }
                else
                {
                    prefix = context.getString(R.string.in) + " ";
                }
            }
            else
            {
                postFix = " " + context.getString(R.string.ago);
            }


            // Order the bounds so that future dates also get positive period fields
            Period period = new Period(Math.min(date.getTime(), currentDate.getTime()), Math.max(date.getTime(), currentDate.getTime()));

            // Period splits the span into fields rather than totals. Ten days gives weeks = 1 and
            // days = 3, so only the week count is shown.
            Integer days = period.getDays();
            Integer weeks = period.getWeeks();
            Integer months = period.getMonths();
            Integer years = period.getYears();

            String finalTimeString = null;
            if(years > 0)
            {
                // The count both selects the plural form and fills the format argument.
                finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfYears, years, years);
            }
            else if(months > 0)
            {
                finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfMonths, months, months);
            }
            else if(weeks > 0)
            {
                finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfWeeks, weeks, weeks);
            }
            else if(days > 0)
            {
                finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfDays, days, days);
            }

            // If no unit is positive, control falls through to the absolute date below.
            if(TextUtils.safeNullCheck(finalTimeString))
            {
                return prefix + finalTimeString + postFix;
            }
        }

        // Else now show the actual date
        return dateFormat.format(date) + " " + context.getString(R.string.at) + " " + timeFormat.format(date);
    }

    public static String formatDateForChat(Context context, long dateInMilli)
    {
        // Zero is the empty marker. Any time in the future, or within the last minute, reads as
        // just now.
        if(dateInMilli == 0) return "";

        // There is no space before AM/PM, so the output looks like 3:05PM. Dates on other days
        // also get the short month and day.
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma", Locale.US);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, h:mma", Locale.US);

        Date currentDate = new Date();

        long difference = dateInMilli - currentDate.getTime();

        // If positive distance, simply return as just now
        if (difference > 0)
        {
            return context.getString(R.string.just_now);
        }
        // If the difference is less than 1 minute, return as now
        else if (Math.abs(difference) < 1000 * 60)
        {
            return context.getString(R.string.just_now);
        }

        Date date = new Date(dateInMilli);
        if(sameDay(date, currentDate))
        {
            return timeFormat.format(date);
        }
        else
        {
            return dateTimeFormat.format(date);
        }
    }

    /**
     * Counts back from now: in minutes below an hour, in hours below a day, then in the largest
     * Period unit. Days use a compact "d" form instead of a plural resource.
     */
    public static String formatDateForFeed(Context context, long dateInMilli)
    {
        if(dateInMilli == 0) return "";

        String postFix = " " + context.getString(R.string.ago);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        Date currentDate = new Date();

        // A future time gives a negative difference, which the first check below turns into just
        // now.
        long difference = currentDate.getTime() - dateInMilli;

        // If the difference is less than 1 minute, return as now
        if (difference < 1000 * 60)
        {
            return context.getString(R.string.just_now);
        }
        // If the difference is less than 1 hour, return as xx minutes
        else if (difference < 1000 * 60 * 60)
        {
            // Integer division truncates, so 125,000 ms gives 2, shown as 2m followed by the ago
            // suffix.
            int minutes = (int) (difference / (1000 * 60));
            return minutes + "m" + postFix;
        }
        else if (difference < DAY_IN_MILLI)
        {
            // Below a day the value is at most 23, so the int cast cannot overflow.
            int hours = (int) (difference / (1000 * 60 * 60));
            return hours + "h" + postFix;
        }

        // The same field split as above: nine days becomes 1 week and 2 days, and the weeks plural
        // is shown.
        Period period = new Period(dateInMilli, currentDate.getTime());

        Integer days = period.getDays();
        Integer weeks = period.getWeeks();
        Integer months = period.getMonths();
        Integer years = period.getYears();

        String finalTimeString = null;
        if(years > 0)
        {
            finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfYears, years, years);
        }
        else if(months > 0)
        {
            finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfMonths, months, months);
        }
        else if(weeks > 0)
        {
            finalTimeString = context.getResources().getQuantityString(R.plurals.numberOfWeeks, weeks, weeks);
        }
        else if(days > 0)
        {
            finalTimeString = days + "d";
        }

        if(TextUtils.safeNullCheck(finalTimeString))
        {
            return finalTimeString + postFix;
        }

        Date date = new Date(dateInMilli);

        // Reached only if no Period field is positive.
        return dateFormat.format(date) + " " + context.getString(R.string.at) + " " + timeFormat.format(date);
    }

    /**
     * Helper method to format time without params
     * @param date : Date to format
     * @return : Formatted date string
     */
    public static String formatTime(Date date)
    {
        // Uses the defaults: no space, uppercase, AM/PM shown, and whole hours drop the minutes,
        // giving 7AM or 7:30PM.
        return formatTime(date, false, false);
    }

    /**
     * Helper method to format time without params
     * @param date : Date to format
     * @return : Formatted date string
     */
    public static String formatTimeWithoutAmPm(Date date)
    {
        // Passes showAmPm as false, so 7:00 gives 7 and 7:30 gives 7:30.
        return formatTime(date, false, false, false);
    }

    public static String formatTime(Date date, boolean spaceBeforeAmPm, boolean lowerCaseAmPm)
    {
        return formatTime(date, spaceBeforeAmPm, lowerCaseAmPm, true);
    }

    public static String formatTime(Date date, boolean spaceBeforeAmPm, boolean lowerCaseAmPm, boolean showAmPm)
    {
        return formatTime(date, spaceBeforeAmPm, lowerCaseAmPm, showAmPm, false);
    }

    /**
     * Method to Format the time as 7:00 or 7:00am
     * @param date date to format
     * @param spaceBeforeAmPm false for 7:00am, true for 7:00 am
     * @param lowerCaseAmPm whether to capitalize the AM or PM
     * @param showAmPm false will display just the time without showing the AM or PM text
     * @param neverShowStraightHour if true, then the minutes field is always shown
     * @return formatted string
     */
    public static String formatTime(Date date, boolean spaceBeforeAmPm, boolean lowerCaseAmPm, boolean showAmPm, boolean neverShowStraightHour)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Minutes are dropped only on an exact hour in the device zone, and only when the caller
        // allows it.
        boolean showStraightHours = calendar.get(Calendar.MINUTE) == 0 && !neverShowStraightHour;


        String timeFormat;
        if(showAmPm)
        {
            timeFormat = showStraightHours ? "h a" : "h:mm a";
            if(!spaceBeforeAmPm)
            {
                // Removes the pattern's single space, turning "h:mm a" into "h:mma".
                timeFormat = timeFormat.replace(" ", "");
            }
        }
        else
        {
            timeFormat = showStraightHours ? "h" : "h:mm";
        }


        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, Locale.US);

        if(showAmPm && lowerCaseAmPm)
        {
            // Copies the default locale's symbols and replaces only the AM/PM strings, so 19:30
            // becomes 7:30pm.
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            simpleDateFormat.setDateFormatSymbols(symbols);
        }

        return simpleDateFormat.format(date);
    }


    /**
     * Method to format time as eleven or eleven PM or eleven AM
     * @param date Date to format
     * @return formatted string
     */
    public static String formatTimeAsWords(Date date)
    {
        return formatTimeAsWords(date, false);
    }

    /**
     * Method to format time in words or in just numbers
     * @param date : Date to format
     * @param showAmPm : True to show in words else no words
     * @return Formatted string
     */
    public static String formatTimeAsWords(Date date, boolean showAmPm)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR is the 12-hour field, from 0 to 11, so noon and midnight both read as 0 here.
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int amPm = calendar.get(Calendar.AM_PM);

        if(showAmPm)
        {
            StringBuilder builder = new StringBuilder();

            // Maps hour 0 to 12 for the spoken form. The branch without AM/PM below passes 0
            // unchanged.
            builder.append(TextUtils.convertNumberLessThanHundred(hour == 0 ? 12 : hour, false));
            // Whole hours omit the minutes, so 14:00 gives the words for 2 followed by PM.
            if(minute > 0)
            {
                builder.append(" ").append(TextUtils.convertNumberLessThanHundred(minute, false));
            }

            builder.append(" ");
            if(amPm == Calendar.AM)
            {
                builder.append("AM");
            }
            else
            {
                builder.append("PM");
            }

            return builder.toString();
        }
        else
        {
            String hourInWords   = TextUtils.convertNumberLessThanHundred(hour, false);
            // Minutes are always appended in this branch, and with a second argument of true,
            // unlike in the AM/PM branch.
            String minuteInWords = TextUtils.convertNumberLessThanHundred(minute, true);

            StringBuilder builder = new StringBuilder();
            builder.append(hourInWords);
            builder.append(" ").append(minuteInWords);

            return builder.toString();
        }
    }

    /**
     * Method to format a date name by number and by day (eleventh)
     * @param date date to format
     * @return Formatted day name
     */
    public static String formatDayOfMonthAsWords(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // DAY_OF_MONTH runs from 1 to 31 in the device zone, within the helper's below-hundred
        // range.
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        return TextUtils.convertNumberLessThanHundredAndAddSuffix(day);
    }

    /**
     * Method to get the day of the month suffix
     * @param date : Date to get the suffix
     * @return Day of month suffix
     */
    public static String getDayOfMonthSuffix(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // 11, 12 and 13 take "th" despite their last digits.
        if(day >= 11 && day <= 13)
        {
            return "th";
        }

        // Otherwise the last digit decides: 21 gives st, 22 gives nd, 23 gives rd and 30 gives th.
        int mod = day % 10;

        switch (mod)
        {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
        }

        return "th";
    }
}
