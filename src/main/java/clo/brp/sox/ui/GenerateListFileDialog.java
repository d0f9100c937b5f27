/*
 * Shows a resizable modal dialog listing the absolute paths, one per line, of the files under a
 * directory that RegularFileWithExtensionMatcher accepts for the given extension. The dialog also
 * offers to save that list as a text file.
 */
package clo.brp.sox.ui;

import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.file.RegularFileWithExtensionMatcher;
import edu.nornedor.raven.core.utils.FilenameComparator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateListFileDialog extends Alert {

  private static final Logger sLog = LoggerFactory.getLogger(GenerateListFileDialog.class);

  /**
   * A single static chooser is shared by every instance of this dialog.
   */
  static FileChooser fc = new FileChooser();

  public GenerateListFileDialog(Path path, String extension) {
    super(AlertType.INFORMATION);

    ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("compass");
    ((Stage) getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
    this.setResizable(true);
    initModality(Modality.APPLICATION_MODAL);
    initOwner(RavenCompassApplication.getPrimaryStage());

    setHeaderText(resourceBundle.getString("list.file.for") + path.toAbsolutePath());

    setTitle(resourceBundle.getString("list.file"));

    StringBuilder builder = new StringBuilder();
    // The listing is built once here, and the save button writes this same captured text, so
    // saving never rescans the directory.
    List<Path> list = getListFile(path, extension);
    System.out.println("found " + list.size());
    for (Path p : list) {
      builder.append(p.toAbsolutePath()).append("\n");
    }
    String text = builder.toString();

    Button button = new Button(resourceBundle.getString("save")
        + "...");
    // If the user cancels the chooser, the result is null and nothing is written. FileWriter
    // replaces any existing file using the platform default charset. A write failure is logged and
    // rethrown unchecked from inside the event handler.
    button.setOnAction(event -> {
      fc.setInitialFileName("listfile.txt");
      File file = fc.showSaveDialog(RavenCompassApplication.getPrimaryStage());
      if (file != null) {
        try (FileWriter writer = new FileWriter(file)) {
          writer.write(text);
        } catch (IOException e) {
          sLog.error("Error saving list file:{} ", e.getMessage());
          throw new RuntimeException(e);
        }
      }
    });
    final HBox bottomButtons = new HBox();
    bottomButtons.getChildren().add(button);
    bottomButtons.setPadding(new Insets(5));
    bottomButtons.setAlignment(Pos.CENTER_RIGHT);

    TextArea textArea = new TextArea(text);
    textArea.setEditable(false);
    textArea.setWrapText(false); //don't want to wrap text if this is a file list.
    textArea.setPrefWidth(600);
    textArea.setPrefHeight(400);

    BorderPane content = new BorderPane();
    // The save bar is placed at the top of the pane, above the text area.
    content.setTop(bottomButtons);
    content.setCenter(textArea);
    getDialogPane().setContent(content);
  }

  /**
   * Files.find searches every subdirectory depth. If anything throws, the stack trace is printed
   * and an empty list is returned, so the dialog shows empty text instead of failing to open.
   */
  private List<Path> getListFile(Path path, String extension) {
    List<Path> list = new ArrayList<>();
    try (Stream<Path> stream = Files.find(path, Integer.MAX_VALUE,
        new RegularFileWithExtensionMatcher(extension))) {

      System.out.println("sorting files");

      list = stream.sorted(new FilenameComparator()).collect(Collectors.toList());

    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }
}
