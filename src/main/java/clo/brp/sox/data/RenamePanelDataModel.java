/*
 * Holds the rename panel's settings as JavaFX properties and turns them into output file names and
 * folder paths. Every method reads the properties at call time, so a UI bound to them changes the
 * results immediately. getFilename returns the input unchanged unless rename is on; otherwise it
 * builds a name around the timestamp from getDateTime. getDateTime picks a regex according to
 * timeFormat1 or timeFormat2, parses the match, and, when adjustTime is set, shifts the time back
 * by timeZone. The three folder methods nest into the relative path returned by
 * getRelativeOutputPath.
 */
package clo.brp.sox.data;

import clo.brp.sox.Extension;
import clo.brp.sox.ui.RenameController;

import edu.nornedor.raven.core.comp.DataModel;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RenamePanelDataModel extends DataModel {

  private final BooleanProperty timeFormat1 = new SimpleBooleanProperty();
  private final BooleanProperty timeFormat2 = new SimpleBooleanProperty();
  private final BooleanProperty rename = new SimpleBooleanProperty();
  private final BooleanProperty userDefinedFormat = new SimpleBooleanProperty();
  private final BooleanProperty brpFormat = new SimpleBooleanProperty();
  /**
   * Prefix and suffix start as empty strings rather than null, so an untouched field adds nothing
   * to a user-defined name instead of the text "null" that StringBuilder.append would write.
   */
  private final StringProperty prefix = new SimpleStringProperty("");
  private final StringProperty suffix = new SimpleStringProperty("");
  /**
   * These identifiers start as null; the BRP branch of getFilename skips any that are null or
   * blank by way of isPresent.
   */
  private final StringProperty projectId = new SimpleStringProperty();
  private final StringProperty deploymentId = new SimpleStringProperty();
  private final StringProperty deploymentSite = new SimpleStringProperty();
  private final BooleanProperty createFolders = new SimpleBooleanProperty();
  private final BooleanProperty adjustTime = new SimpleBooleanProperty();
  private final StringProperty recorderId = new SimpleStringProperty();
  /**
   * May stay null while adjustTime is off; getDateTime throws IllegalArgumentException if
   * adjustTime is on and this is still null.
   */
  private final ObjectProperty<ZoneOffset> timeZone = new SimpleObjectProperty<>();
  private final DoubleProperty sampleRate = new SimpleDoubleProperty();
  /**
   * Four-digit year followed by two-digit month with no separator, so the result is always six
   * digits.
   */
  public static DateTimeFormatter MONTH_FOLDER_FORMATTER = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .appendValue(ChronoField.YEAR, 4).appendValue(ChronoField.MONTH_OF_YEAR, 2).toFormatter();

  public RenamePanelDataModel() {
    super(RenamePanelDataModel.class);
  }

  public final Boolean isTimeFormat1() {
    return timeFormat1.getValue();
  }

  public final BooleanProperty timeFormat1Property() {
    return timeFormat1;
  }

  public final Boolean isTimeFormat2() {
    return timeFormat2.getValue();
  }

  public final BooleanProperty timeFormat2Property() {
    return timeFormat2;
  }

  public final Boolean isRename() {
    return rename.getValue();
  }

  public final BooleanProperty renameProperty() {
    return rename;
  }

  public final Boolean isUserDefinedFormat() {
    return userDefinedFormat.getValue();
  }

  public final BooleanProperty userDefinedFormatProperty() {
    return userDefinedFormat;
  }

  public final Boolean isBrpFormat() {
    return brpFormat.getValue();
  }

  public final BooleanProperty brpFormatProperty() {
    return brpFormat;
  }

  public final String getPrefix() {
    return prefix.getValue();
  }

  public final StringProperty prefixProperty() {
    return prefix;
  }

  public final String getSuffix() {
    return suffix.getValue();
  }

  public final StringProperty suffixProperty() {
    return suffix;
  }

  public final String getProjectId() {
    return projectId.getValue();
  }

  public final StringProperty projectIdProperty() {
    return projectId;
  }

  public final String getDeploymentId() {
    return deploymentId.getValue();
  }

  public final StringProperty deploymentIdProperty() {
    return deploymentId;
  }

  public final String getDeploymentSite() {
    return deploymentSite.getValue();
  }

  public final StringProperty deploymentSiteProperty() {
    return deploymentSite;
  }

  public final Boolean isCreateFolders() {
    return createFolders.getValue();
  }

  public final BooleanProperty createFoldersProperty() {
    return createFolders;
  }

  public final Boolean isAdjustTime() {
    return adjustTime.getValue();
  }

  public final BooleanProperty adjustTimeProperty() {
    return adjustTime;
  }

  public final String getRecorderId() {
    return recorderId.get();
  }

  public final StringProperty recorderIdProperty() {
    return recorderId;
  }

  public final ZoneOffset getTimeZone() {
    return timeZone.getValue();
  }

  public final ObjectProperty<ZoneOffset> timeZoneProperty() {
    return timeZone;
  }

  public final Double getSampleRate() {
    return sampleRate.getValue();
  }

  public final DoubleProperty sampleRateProperty() {
    return sampleRate;
  }

  /**
   * For projectId "P1", deploymentId "D2" and an extension whose string is "flac", this gives
   * "P1_D2_flac".
   */
  public String getProjectFolder(Extension extension) {
    return getProjectId() + '_' + getDeploymentId() + '_' + extension.getExtension();
  }

  /**
   * With site "S3" and recorder "R4" added to the values above, this gives "P1_D2_S3_R4".
   */
  public String getSiteFolder() {
    return getProjectId() + '_' + getDeploymentId() + '_' + getDeploymentSite() + '_'
        + getRecorderId();
  }

  /**
   * Unlike the other two folders, project and deployment are joined with no underscore:
   * "P1D2_S3_R4_" followed by the SIMPLE_DATE text of the temporal.
   */
  public String getDayFolder(Temporal temporal) {
    return getProjectId() + getDeploymentId() + '_' + getDeploymentSite() + '_' + getRecorderId()
        + '_' + RenamePattern.SIMPLE_DATE.format(temporal);
  }

  /**
   * Generate the relative output day folder. The structure follows the
   * convention {@code ${projectId}_${deploymentId}_${extension}/
   * ${projectId}_${deploymentId}_${siteId}_${recorderId}/
   * ${projectId}${deploymentId}_${siteId}_${recorderId}_${yyyyMMdd}}.
   *
   * @param extension The extension
   * @param temporal {@link Temporal} storing the date
   * @return The relative output day folder.
   */
  public Path getRelativeOutputPath(Extension extension, Temporal temporal) {
    // The three names become nested directory levels of a relative path, so the caller must
    // resolve it against an output root.
    return Paths.get(getProjectFolder(extension), getSiteFolder(), getDayFolder(temporal));
  }

  /**
   * When rename is on, the user-defined format wins if both format flags are set, and the name is
   * returned unchanged if neither is set. Both renaming branches call getDateTime, so a name that
   * does not match the selected pattern makes this throw IllegalArgumentException.
   */
  public String getFilename(String filename) {
    if (!isRename()) {
      return filename;
    }

    if (isRename() && isUserDefinedFormat()) {
      StringBuilder builder = new StringBuilder();
      builder.append(getPrefix());
      Temporal dateTime = getDateTime(filename);
      String dateString;
      if (isAdjustTime()) {
        // getDateTime has already moved the time to UTC, so any offset parsed from the name is
        // dropped and the wall time is pinned to UTC for the offset-aware formatter.
        OffsetDateTime time = OffsetDateTime.of(LocalDateTime.from(dateTime), ZoneOffset.UTC);
        dateString = RenamePattern.DATE_TIME_FORMATTER.format(time);
      } else {
        dateString = RenamePattern.DATE_TIME_FORMATTER_NO_Z.format(dateTime);
      }
      builder.append(dateString);
      builder.append(getSuffix());
      return builder.toString();
    } else if (isRename() && isBrpFormat()) {
      // With projectId "P", deploymentId "D", site "S" and recorder "R", the name is "PD_" +
      // sample-rate string + "_S_R_" + timestamp.
      StringBuilder builder = new StringBuilder();
      if (isPresent(getProjectId())) {
        builder.append(getProjectId());
      }
      if (isPresent(getDeploymentId())) {
        builder.append(getDeploymentId());
      }
      // The underscore after the project and deployment block is added only when at least one of
      // them is present, so the name never starts with an underscore.
      if (isPresent(getProjectId()) || isPresent(getDeploymentId())) {
        builder.append('_');
      }
      builder.append(RenameController.getSampleRateString(getSampleRate()));
      builder.append('_');
      if (isPresent(getDeploymentSite())) {
        builder.append(getDeploymentSite());
        builder.append('_');
      }
      if (isPresent(getRecorderId())) {
        builder.append(getRecorderId());
        builder.append('_');
      }
      Temporal dateTime = getDateTime(filename);
      String dateString;
      if (isAdjustTime()) {
        OffsetDateTime time = OffsetDateTime.of(LocalDateTime.from(dateTime), ZoneOffset.UTC);
        dateString = RenamePattern.DATE_TIME_FORMATTER.format(time);
      } else {
        dateString = RenamePattern.DATE_TIME_FORMATTER_NO_Z.format(dateTime);
      }
      builder.append(dateString);
      return builder.toString();
    }
    return filename;
  }

  /**
   * Null, empty and whitespace-only strings all count as absent.
   */
  private static boolean isPresent(String value) {
    return value != null && !value.isBlank();
  }

  /**
   * timeFormat1 takes precedence over timeFormat2. The whole upper-cased filename must match the
   * pattern, not just a part of it.
   */
  public Temporal getDateTime(String filename) {
    Pattern pattern = RenamePattern.DATE_TIME_PATTERN;
    if (isTimeFormat1()) {
      pattern = RenamePattern.DATE_TIME_PATTERN;
    } else if (isTimeFormat2()) {
      pattern = RenamePattern.SOUND_TRAP_PATTERN;
    }
    Matcher matcher = pattern.matcher(filename.toUpperCase());
    if (!matcher.matches()) {
      throw new IllegalArgumentException(
          "Could not parse date and time stamp from filename: " + filename.toUpperCase());
    }
    String timeZone = "";
    Temporal temporal = LocalDateTime.now();
    if (isTimeFormat1()) {
      // Group 3 is the optional offset. When present, the result is an OffsetDateTime built from
      // "group1_group2group3"; otherwise it is a LocalDateTime built from "group1_group2".
      if (matcher.group(3) != null) {
        temporal = OffsetDateTime.parse(
            matcher.group(1) + "_" + matcher.group(2) + matcher.group(3),
            RenamePattern.DATE_TIME_FORMATTER);
      } else {
        temporal = LocalDateTime.parse(matcher.group(1) + "_" + matcher.group(2),
            RenamePattern.DATE_TIME_FORMATTER);
      }
    } else if (isTimeFormat2()) {
      // The SOUNDTRAP parse result is moved forward 2000 years, so a parsed year of 21 ends up as
      // 2021.
      temporal = LocalDateTime.parse(matcher.group(1), RenamePattern.SOUNDTRAP)
          .plus(2000L, ChronoUnit.YEARS);
    }

    if (isAdjustTime()) {
      if (getTimeZone() == null) {
        throw new IllegalArgumentException(
            "Adjust time is set to true, but the zone offset is null.");
      }
      // Subtracting the offset turns local time into UTC: for +02:00 the offset is 7200 seconds
      // and 14:00 becomes 12:00, while a negative offset such as -05:00 moves the time forward.
      temporal = temporal.minus(getTimeZone().getTotalSeconds(), ChronoUnit.SECONDS);
    }
    return temporal;
  }

}
