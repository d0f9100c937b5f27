/*
 * Shows a dialog describing a signal source: a SignalInfoPanel with the source's values sits above
 * a list of its files, each marked as existing or missing on disk, with a label summarizing the
 * counts. updateSignalValues refreshes both parts and can be called again after construction to
 * show another source. The counts from the last refresh are readable through getters.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.ui.SignalInfoPanel;

import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class SignalInfoDialog extends Alert {

    // [[ ATTRIBUTES ]] =======================================================
    private final SignalSource signal;
    private TextArea txtArFileList;

    private Label lblFilesFound;

    /**
     * These hold the counts from the most recent refresh with a non-null source; a null source
     * leaves them unchanged.
     */
    private int existFilesCount = 0;
    private int nonExistFilesCount = 0;
    private Node btnOK;
    private VBox filesVBox;
    private SignalInfoPanel signalInfoPane;
    private final ResourceBundle resourceBundle;

    /**
     * When sig is null, initUI skips filling in values, so the summary label and the file list
     * start empty.
     */
    public SignalInfoDialog(final SignalSource sig) {
        super(AlertType.INFORMATION);
        // The bundle is loaded before initUI because the title and the cancel button text come
        // from it.
        resourceBundle = Application.getLanguageManager().getResourceBundle("LTSA");
        signal = sig;
        setGraphic(null);
        setHeaderText(null);
        setTitle(resourceBundle.getString("signal.information"));
        initUI();
        setResizable(true);

    }

    private void initUI() {
        // Find the OK button of the information alert
        btnOK = getDialogPane().lookupButton(ButtonType.OK);

        getDialogPane().getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        lblFilesFound = new Label();
        txtArFileList = new TextArea();
        filesVBox = new VBox(lblFilesFound, txtArFileList);

        // The panel must exist before the update call below, because updateSignalValues calls its
        // updateValues.
        signalInfoPane = new SignalInfoPanel(signal);


        if (signal != null) {
            updateSignalValues(signal);
        }

        BorderPane pane = new BorderPane();
        pane.setCenter(signalInfoPane);
        pane.setBottom(filesVBox);
        getDialogPane().setContent(pane);

        ButtonType btnCancel = new ButtonType(resourceBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().add(btnCancel);

    }

    public void updateSignalValues(final SignalSource source) {
        updateSignalFileList(source);
        signalInfoPane.updateValues(source);
    }

    /**
     * Walks the source's files in order, checking each path with Files.exists at call time, and
     * writes one line per file: status text, a colon, two spaces, the path and a newline. For
     * example, with two files where one is present, the summary receives counts 1 and 1 and the
     * text area gets two lines.
     */
    public void updateSignalFileList(final SignalSource source) {


        // A null source clears only the text area; the summary label and the counters keep their
        // previous values.
        if (source == null) {
            txtArFileList.setText("");
            return;
        }

        // Refresh the signal file list
        existFilesCount = 0;
        nonExistFilesCount = 0;
        StringBuffer listValue = new StringBuffer();
        for (final SignalFile signalFile : source.getFileList()) {

            String aliveIndicator = " ";
            final String existString;

            if (Files.exists(signalFile.getFilePath())) {
                existString = resourceBundle.getString("file.exists") + ":";
                existFilesCount += 1;
            } else {
                existString = resourceBundle.getString("file.doesn.t.exist") + ":";
                nonExistFilesCount += 1;
            }

            listValue.append(existString);
            listValue.append("  ");
            listValue.append(signalFile.getFilePath());
            listValue.append("\n");
        }

        // The "file.summary" pattern receives the existing count as argument 0 and the missing
        // count as argument 1.
        lblFilesFound.setText(MessageFormat.format(resourceBundle.getString("file.summary"),
                existFilesCount, nonExistFilesCount));
        txtArFileList.setText(listValue.toString());

    }

    /**
     * Returns 0 until a refresh with a non-null source has run.
     */
    public int getExistFilesCount() {
        return existFilesCount;
    }


    public int getNonExistFilesCount() {
        return nonExistFilesCount;
    }


}
