package edu.nornedor.raven.core.utils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The template is used to parse and create date/time strings given
 * a template string that contains specific tokens.
 * The date and time are assumed to map to the Gregorian calendar.
 * For example, 2018 is after 2017.
 */
public class DateTimeParseTemplate {

    /**
     * With this template, 15 March 2018 at 14:25:30 formats as "20180315_142530".
     */
    public static final String DEFAULT = "<YYYY><MM><DD>_<HH><mm><SS>";
    private final static Logger LOG = LoggerFactory.getLogger(DateTimeParseTemplate.class);
    /**
     * Messages come from the raven-core bundle fixed to Locale.US, whatever the default locale is.
     */
    private final transient ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core",
            Locale.US);
    /**
     * This map is shared by every instance. It is filled once in the static block and only read
     * after that.
     */
    private final static HashMap<String, Pattern> patternMap = new HashMap<>();

    private final static String YEAR4 = "<YYYY>";    // 4 digit year
    private final static String YEAR2 = "<YY>";      // 2 digit year
    private final static String MON = "<MM>";        // 01-12
    private final static String DAY = "<DD>";        // 01-31
    private final static String HOUR = "<HH>";       // 00-23
    private final static String MIN = "<mm>";        // 00-59
    private final static String SEC = "<SS>";        // 00-59
    private final static String MILLI = "<sss>";     // 000-999
    private final static String NANO = "<n>";      // 0-999999999
    private final static String ZONE = "<Z>";

    /**
     * The pattern matches any bracketed run of letters, including unknown tokens, which
     * templateToPattern rejects.
     */
    private final static Pattern fieldPat = Pattern.compile("<[a-zA-Z]+>");

    static {
        patternMap.put(YEAR4, Pattern.compile("(?<YEAR4>[0-9]{4})"));   // 4 digit year
        patternMap.put(YEAR2, Pattern.compile("(?<YEAR2>[0-9]{2})"));   // 2 digit year
        // The digit patterns are loose, for example month "19". parse range-checks the values
        // afterwards.
        patternMap.put(MON, Pattern.compile("(?<MON>[0-1][0-9])"));
        patternMap.put(DAY, Pattern.compile("(?<DAY>[0-3][0-9])"));
        patternMap.put(HOUR, Pattern.compile("(?<HOUR>[0-9]{2})"));
        patternMap.put(MIN, Pattern.compile("(?<MIN>[0-6][0-9])"));
        patternMap.put(SEC, Pattern.compile("(?<SEC>[0-9]{2})"));
        patternMap.put(MILLI, Pattern.compile("(?<MILLI>[0-9]{3})"));
        patternMap.put(NANO, Pattern.compile("(?<NANO>[0-9]{9})"));
        // Accepts Z, or an offset as format writes it, with p and m in place of + and -. The
        // offset can take the forms hh, hhmm, hhmmss, hh:mm or hh:mm:ss.
        patternMap.put(ZONE, Pattern.compile("(?<ZONE>[zZ]|[+-pm][0-9]{2}:[0-9]{2}:[0-9]{2}|[+-pm][0-9]{2}:[0-9]{2}|[+-pm][0-9]{6}|[+-pm][0-9]{4}|[+-pm][0-9]{2})"));
    }

    private String template = DEFAULT;
    /**
     * Stays null until setTemplate is called or the first parse runs.
     */
    private Pattern pattern;

    /**
     * Requires a non-empty template with equal counts of '<' and '>'. It must contain exactly one
     * year token plus month, day, hour, minute and second. Unknown tokens are only logged here.
     * The method returns true or throws.
     */
    public boolean isTemplateValid() throws ParseException {
        if (template == null || template.isEmpty()) {
            throw new ParseException(resourceBundle.getString("parse.unmatched"), 0);
        }
        if (StringUtils.countChars(template, '<') != StringUtils.countChars(template, '>')) {
            throw new ParseException(resourceBundle.getString("parse.unmatched"), 0);
        }
        // "<YY>" is not a substring of "<YYYY>", so this equality rejects templates with both year
        // tokens or with neither.
        if (template.contains(YEAR4) == template.contains(YEAR2)
                || !template.contains(MON) || !template.contains(DAY) || !template.contains(HOUR)
                || !template.contains(MIN) || !template.contains(SEC)) {
            throw new ParseException(resourceBundle.getString("parse.must_contain")
                    + " [" + YEAR4 + " or " + YEAR2 + "], "
                    + MON + ", "
                    + DAY + ", "
                    + HOUR + ", "
                    + MIN + ", and "
                    + SEC + ", ", 0);
        }
        Matcher matcher = fieldPat.matcher(template);
        while (matcher.find()) {
            String field = matcher.group();
            if (patternMap.get(field) == null) {
                LOG.error("No pattern for {}", field);
            }
        }
        return true;
    }

    /**
     * Set the template and build the matching pattern.
     *
     * @param template The template
     * @return true if the template is valid
     * @throws ParseException if the template is invalid
     */
    public boolean setTemplate(String template) throws ParseException {
        // The template is assigned before the pattern is built. If building throws, the new
        // template stays with the previous pattern. If validation then throws, the new pattern is
        // kept anyway.
        this.template = template;
        this.pattern = templateToPattern(this.template);
        return  isTemplateValid();
    }

    /**
     * Creates a regular expression Pattern from the template, first checking for
     * errors by allowing one of each token to occur. Illegal tokens result in a
     * ParseException, which is not otherwise caught.
     *
     * @param str the template
     * @return the equivalent regular expression
     * @throws ParseException for an illegal string value.
     */
    private Pattern templateToPattern(String str) throws ParseException {
        Pattern pattern;
        Matcher matcher = fieldPat.matcher(str);
        HashSet<String> set = new HashSet<>();
        while (matcher.find()) {
            String field = matcher.group();
            // Each token may appear only once. A duplicate throws with its own position as the
            // error offset.
            if (set.contains(field)) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.duplicate"),field), matcher.start());
            }
            set.add(field);
            // Milliseconds and nanoseconds both fill the fraction of a second, so only one of them
            // may be used.
            if ((field.equals(NANO) && set.contains(MILLI))
                    || (field.equals(MILLI) && set.contains(NANO))) {
                throw new ParseException(resourceBundle.getString("parse.milli_nano"), matcher.start());
            }
            Pattern tokPattern = patternMap.get(field);
            if (tokPattern == null) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.format"),field), matcher.start());
            }
            // The token becomes a named group, for example "<YYYY>" becomes "(?<YEAR4>[0-9]{4})".
            // Text around the tokens keeps its regex meaning, so "." matches any character.
            str = str.replace(field, tokPattern.pattern());
        }
        try {
            pattern = Pattern.compile(str);
            return pattern;
        } catch (PatternSyntaxException e) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.pattern"),e.getMessage()), e.getIndex());
        }
    }

    /**
     * Parses the string and returns the corresponding {@link ZonedDateTime} value.
     * The input string should match the template; each field is range-checked.
     *
     * @param str The input string
     * @return the {@link ZonedDateTime}
     * @throws ParseException for any parsing error, e.g., unmatched or wrong value.
     */
    public ZonedDateTime parse(String str) throws ParseException {
        // If setTemplate was never called, the pattern is built here from the current template.
        if (pattern == null) {
            pattern = templateToPattern(template);
        }
        Matcher m = pattern.matcher(str);
        // find() is used, so the date may sit anywhere in the string, for example between a
        // file-name prefix and an extension.
        if (m.find()) {
            String sYear, sMonth, sDay, sHr, sMin, sSec, sMillisec, sNanoSec, sZone;

            // The following try/catch is compatible with either a two or four digit year
            try {
                // Asking for a group name absent from the pattern throws. That is how a
                // two-digit-year template is detected. "18" becomes 2018.
                sYear = m.group("YEAR4");
            } catch(Exception e) {
                sYear = "20"+m.group("YEAR2");
            }
            sMonth = m.group("MON");
            sDay = m.group("DAY");
            sHr = m.group("HOUR");
            sMin = m.group("MIN");
            sSec = m.group("SEC");

            // See if there is milliseconds and the zone, nano should not coexist
            sMillisec = tryGroup(m,"MILLI");
            sNanoSec = tryGroup(m,"NANO");
            sZone = tryGroup(m,"ZONE");

            // Simple minded testing of valid strings
            if (sYear == null || sYear.isEmpty() || Integer.parseInt(sYear) < 1970) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.year"),sYear), m.start("YEAR4"));
            }
            if (sMonth == null || sMonth.isEmpty() || Integer.parseInt(sMonth) > 12) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.mon"),sMonth), m.start("MON"));
            }
            // The day is checked only against 31. LocalDateTime.of throws a DateTimeException, not
            // a ParseException, for a day the month lacks, such as 02/30, or for a month or day of
            // 00.
            if (sDay == null || sDay.isEmpty() || Integer.parseInt(sDay) > 31) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.day"),sDay), m.start("DAY"));
            }
            if (sHr == null || sHr.isEmpty() || Integer.parseInt(sHr) >= 24) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.hour"),sHr), m.start("HOUR"));
            }
            if (sMin == null || sMin.isEmpty() || Integer.parseInt(sMin) >= 60) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.min"),sMin), m.start("MIN"));
            }
            if (sSec == null || sSec.isEmpty() || Integer.parseInt(sSec) >= 60) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.sec"),sSec), m.start("SEC"));
            }
            LocalDateTime ldt = LocalDateTime.of(
                    Integer.parseInt(sYear),
                    Integer.parseInt(sMonth),
                    Integer.parseInt(sDay),
                    Integer.parseInt(sHr),
                    Integer.parseInt(sMin),
                    Integer.parseInt(sSec)
            );
            if (sMillisec != null && !sMillisec.isEmpty()) {
                // For example, "250" adds 250,000,000 ns.
                ldt = ldt.plusNanos(1_000_000L * Integer.parseInt(sMillisec));
            }
            if (sNanoSec != null && !sNanoSec.isEmpty()) {
                ldt = ldt.plusNanos(Long.parseLong(sNanoSec));  // Long might be unnecessary
            }

            if (sZone != null && !sZone.isEmpty()) {
              // p and m are turned back into signs, so "p0530" becomes the offset "+0530".
              return ldt.atZone(ZoneId.of(sZone.replace("p", "+").replace("m", "-")));
            } else{
                // GMT if the string is blank
                return ldt.atZone(ZoneId.of("Z"));
            }
        } else {
            throw new ParseException(MessageFormat.format(
                    resourceBundle.getString("parse.no_match"),str), 0);
        }
    }

    /**
     * See if a group exists or not.
     * @param m The matcher
     * @param group The group
     * @return the string or else null
     */
    private String tryGroup(Matcher m, String group) {
        String s = null;
        try {
            s = m.group(group);
        } catch(Exception e) {
            // group absent from the pattern
        }
        return s;
    }

    /**
     * Creates a string by interpolating the instant value with the template.
     * In the zone offset, + and - are replaced by lower case p and m.
     * @param dt The instance
     * @return the corresponding string
     */
    public String format(ZonedDateTime dt) {
        // Milliseconds are rounded to the nearest value. A nano of 999,600,000 gives 1000, which
        // prints as four digits. The UTC offset id is "Z", and "+05:30" becomes "p05:30".
        return template.replace(YEAR4, String.format("%04d", dt.getYear()))
                .replace(YEAR2, String.format("%02d", dt.getYear() % 100))
                .replace(MON,String.format("%02d", dt.getMonthValue()))
                .replace(DAY,String.format("%02d", dt.getDayOfMonth()))
                .replace(HOUR,String.format("%02d", dt.getHour()))
                .replace(MIN,String.format("%02d", dt.getMinute()))
                .replace(SEC,String.format("%02d", dt.getSecond()))
                .replace(MILLI, String.format("%03d",(dt.getNano()+500000)/1_000_000))
                .replace(NANO,String.format("%09d",dt.getNano()))
                .replace(ZONE,dt.getOffset().getId().replace("+", "p").replace("-","m"));
    }

    public String getTemplate() { return template; }
}
