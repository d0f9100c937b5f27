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
 * The class parses a date/time stamp provided as a string according to
 * a user-provided pattern.
 */
public class DateTimeParseTemplate {

    /**
     * Holds all six mandatory fields, so it passes isTemplateValid; the underscore is literal text
     * between date and time.
     */
    public static final String DEFAULT = "<YYYY><MM><DD>_<HH><mm><SS>";
    private static final Logger LOG = LoggerFactory.getLogger(DateTimeParseTemplate.class);

    /**
     * Supplies the texts of every ParseException thrown here, always in the US locale.
     */
    private transient ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core", Locale.US);

    /**
     * Maps each template field, e.g. "<DD>", to the reg.ex. that matches it, wrapped in a
     * named capture group, e.g. "(?<DAY>[0-3][0-9])" for "<DD>". The fields are easier to
     * read than raw reg.ex. for humans. The map is filled in the static initializer.
     */
    private static final HashMap<String, Pattern> patternMap = new HashMap<>();
    private static final String YEAR4 = "<YYYY>"; // 4 digit year
    private static final String MON = "<MM>"; // 2 digit month (leading 0 required if <10)
    private static final String DAY = "<DD>"; // 2 digit day (leading 0 required if <10)
    private static final String HOUR = "<HH>"; // 2 digit hour (in 24 hour format, leading 0 if <10)
    private static final String MIN = "<mm>"; // 2 digit minute
    private static final String SEC = "<SS>"; // 2 digit second
    private static final String MILLI = "<sss>"; //milliseconds
    private static final String NANO = "<n>"; //nanoseconds
    private static final String ZONE = "<Z>"; // time zone: "Z" or an offset; "p" and "m" stand for "+" and "-"
    static {
        // The digit classes only bound the shape of each field; values such as month 13 or minute
        // 65 still match and are rejected by the range checks in parse().
        patternMap.put(YEAR4, Pattern.compile("(?<YEAR4>[0-9]{4})"));
        patternMap.put(MON, Pattern.compile("(?<MON>[0-1][0-9])"));
        patternMap.put(DAY, Pattern.compile("(?<DAY>[0-3][0-9])"));
        patternMap.put(HOUR, Pattern.compile("(?<HOUR>[0-9]{2})"));
        patternMap.put(MIN, Pattern.compile("(?<MIN>[0-6][0-9])"));
        patternMap.put(SEC, Pattern.compile("(?<SEC>[0-9]{2})"));
        patternMap.put(MILLI, Pattern.compile("(?<MILLI>[0-9]{3})"));
        patternMap.put(NANO, Pattern.compile("(?<NANO>[0-9]{9})"));
        // Longer offsets are listed before shorter ones because alternation takes the first that
        // fits; with the two-digit form first, "+05:30" would match only "+05".
        patternMap.put(ZONE, Pattern.compile("(?<ZONE>[zZ]|[+-pm][0-9]{2}:[0-9]{2}:[0-9]{2}|[+-pm][0-9]{2}:[0-9]{2}|[+-pm][0-9]{6}|[+-pm][0-9]{4}|[+-pm][0-9]{2})"));
    }

    // we need a way to distinguish ambiguous constructions like MON and MIN and MILLI.
    // this is accomplished with this regular expression, which matches any field that starts with "<" must have only letters next, then ends with ">".
    private static final Pattern fieldPat = Pattern.compile("<[a-zA-Z]+>");
    /**
     * The pattern stays null until setTemplate or the first parse builds it.
     */
    private String template = DEFAULT;
    private Pattern pattern;

    /**
     * Is the template valid, i.e., are the angle brackets balanced and are all
     * mandatory fields present.
     * @return true if the template is valid
     * @throws ParseException if the template is somehow flawed.
     */
    public boolean isTemplateValid() throws ParseException {
        // Only the bracket counts are compared, so ">x<" counts as balanced.
        if(template == null || template.isEmpty()
                || StringUtils.countChars(template, '<') != StringUtils.countChars(template, '>')) {
            throw new ParseException(resourceBundle.getString("parse.unmatched"), 0);
        }
        if(!(template.contains(YEAR4) && template.contains(MON) && template.contains(DAY)
                && template.contains(HOUR) && template.contains(MIN) && template.contains(SEC))) {
            throw new ParseException(resourceBundle.getString("parse.must_contain")
                    + " " + YEAR4 + ", " + MON + ", " + DAY + ", " + HOUR + ", " + MIN + ", and " + SEC + ", ", 0);
        }
        // Unknown fields are only logged here; templateToPattern, which setTemplate runs first,
        // already throws on them.
        final Matcher matcher = fieldPat.matcher(template);
        // does the template contain fields that are not in the reg.ex. pattern map?
        // for example, a random "<rs>" in the template gets logged as an error
        while(matcher.find()) {
            String fieldFound = matcher.group();
            if(patternMap.get(fieldFound) == null) {
                LOG.error("No pattern for {}", fieldFound);
            }
        }
        // Never returns false; every failure is thrown.
        return true;
    }

    /**
     * The method sets and validates a template pattern.
     * @param template Input template.
     * @return true if template is valid, throws an exception otherwise
     * @throws ParseException if the format is somehow flawed.
     */
    public boolean setTemplate(String template) throws ParseException {
        this.template = template;
        // Duplicate, unknown or combined milli/nano fields throw here, before the bracket and
        // mandatory-field checks.
        pattern = templateToPattern(this.template);
        return isTemplateValid();
    }

    /**
     * Transform a template into Pattern that can be used to parse strings
     * to extract actual dates and times.
     * @param template The template.
     * @return Reg.ex. pattern.
     * @throws ParseException Throws if template not valid.
     */
    private Pattern templateToPattern(String template) throws ParseException {
        // Scans the original template, not the copy, so group names inserted into the copy such as
        // "<MON>" are never taken for fields.
        final Matcher matcher = fieldPat.matcher(template);
        final HashSet<String> set = new HashSet<>();
        String copy = template;
        while(matcher.find()) {
            String fieldFound = matcher.group();
            if (set.contains(fieldFound)) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.duplicate"), fieldFound), matcher.start());
            }
            set.add(fieldFound);
            // Milliseconds and nanoseconds both add to the same fraction, so a template may hold
            // only one of them.
            if((fieldFound.equals(NANO) && set.contains(MILLI)) || (fieldFound.equals(MILLI) && set.contains(NANO))) {
                throw new ParseException(resourceBundle.getString("parse.milli_nano"), matcher.start());
            }
            final Pattern pattern = patternMap.get(fieldFound);
            if(pattern == null) {
                throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.format"), fieldFound), matcher.start());
            }
            // Text outside fields is not quoted and acts as regex syntax, e.g. "." matches any
            // character; that is why compiling can fail below.
            copy = copy.replace(fieldFound, pattern.pattern());
        }
        try {
            return Pattern.compile(copy);
        } catch(PatternSyntaxException patternSyntaxException) {
            // The error index refers to the expanded regex, not to the template.
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.pattern"),
                    patternSyntaxException.getMessage()), patternSyntaxException.getIndex());
        }
    }

    /**
     * Getter.
     * @return template as String
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Fetches a matcher value but merely returns null if the capture group isn't found,
     * versus throwing an exception. Used for the optional fields of a template.
     * @param matcher the matcher passed by parse() function
     * @param field the name of the capture group, e.g. "MILLI"
     * @return the captured value, or null if the group is absent
     */
    private String tryGroup(Matcher matcher, String field) {
        // group(name) throws when the pattern has no such group; it returns null when the group
        // exists but took no part in the match.
        try {
            return(matcher.group(field));
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Parses the first match of the template found anywhere in the string; without a zone field
     * the result is in UTC.
     */
    public ZonedDateTime parse(String string) throws ParseException {
        // strategy: use the named capture groups that match fields like <MM>, <DD>, etc.
        // built from pre-generated reg.ex. that matches those exact digits

        if(pattern == null) {
            pattern = templateToPattern(template);
        }
        final Matcher matcher = pattern.matcher(string);
        // find() allows text before and after the stamp, such as a file-name prefix.
        if(!matcher.find()) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.no_match"), string), 0);
        }

        String readString = matcher.group("YEAR4");
        final String year = readString;
        String mon = null;
        String day = null;
        String hour = null;
        String min = null;
        String sec = null;
        String milli = null;
        String nano = null;
        String zone = null;

        mon = matcher.group("MON");
        day = matcher.group("DAY");
        hour = matcher.group("HOUR");
        min = matcher.group("MIN");
        sec = matcher.group("SEC");

        // milli, nano and zone are optional; tryGroup returns null when the group is not in the pattern
        milli = tryGroup(matcher, "MILLI"); // matcher.group("MILLI") throws if the pattern has no "MILLI" group
        nano = tryGroup(matcher, "NANO");
        zone = tryGroup(matcher, "ZONE");

        // Years before 1970 are refused.
        if(year == null || year.isEmpty() || Integer.parseInt(year) < 1970) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.year"), year), matcher.start("YEAR4"));
        }
        if(mon == null || mon.isEmpty() || Integer.parseInt(mon) > 12) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.mon"), mon), matcher.start("MON"));
        }
        if(day == null || day.isEmpty() || Integer.parseInt(day) > 31) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.day"), day), matcher.start("DAY"));
        }
        // Accepts 00 to 23; "24" is refused.
        if(hour == null || hour.isEmpty() || Integer.parseInt(hour) >= 24) {
            // hour is 24 hour format
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.hour"), hour), matcher.start("HOUR"));
        }
        if(min == null || min.isEmpty() || Integer.parseInt(min) >= 60) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.min"), min), matcher.start("MIN"));
        }
        if(sec == null || sec.isEmpty() || Integer.parseInt(sec) >= 60) {
            throw new ParseException(MessageFormat.format(resourceBundle.getString("parse.invalid.sec"), sec), matcher.start("SEC"));
        }
        // Month 00, day 00 or day 31 in a 30-day month pass the checks above and make
        // LocalDateTime.of throw DateTimeException instead of ParseException.
        LocalDateTime localDateTime = LocalDateTime.of(Integer.parseInt(year), Integer.parseInt(mon),
                            Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(min), Integer.parseInt(sec));
        if(milli != null && !milli.isEmpty()) {
            // Three digits scale to nanoseconds, e.g. "250" adds 250,000,000 ns.
            localDateTime = localDateTime.plusNanos(Integer.parseInt(milli) * 1_000_000L);
        }
        if(nano != null && !nano.isEmpty()) {
            // Nine digits, so at most 999,999,999 ns, always below one second.
            localDateTime = localDateTime.plusNanos(Long.parseLong(nano));
        }
        ZonedDateTime zonedDateTime;
        if(zone != null && !zone.isEmpty()) {
            // Maps the letter forms to offsets, e.g. "p0130" becomes "+0130" and "m05" becomes
            // "-05".
            zonedDateTime = localDateTime.atZone(ZoneId.of(zone.replace("p", "+").replace("m", "-")));
        } else {
            // A stamp without a zone is taken as UTC.
            zonedDateTime = localDateTime.atZone(ZoneId.of("Z"));
        }
        return zonedDateTime;
    }
}
