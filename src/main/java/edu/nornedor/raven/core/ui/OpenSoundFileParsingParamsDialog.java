package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.view.WorkbenchFileInterface;

import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import lombok.Getter;

/**
 * Asks, before a sound file opens, for the start time of its signal (read from the file name or entered),
 * through the signal setup pane; on OK the controller holds the completed signal source.
 */
public class OpenSoundFileParsingParamsDialog extends Dialog<ButtonType> {

    @Getter
    private final SignalSetupController controller;
    private final WorkbenchFileInterface fileHandler;

    /**
     * The content is loaded from SignalSetup.fxml and bound to the given signal before the dialog
     * is shown.
     */
    public OpenSoundFileParsingParamsDialog(SignalSource signal, String title, WorkbenchFileInterface fileHandler) {
        this.fileHandler = fileHandler;
        final FXMLLoader loader = SignalSetupController.getFxmlLoader();
        try {
            getDialogPane().setContent(loader.<Parent>load());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // getController returns the controller only after load() has run, so this must follow the
        // try block.
        controller = loader.getController();
        // The signal is set after loading because setSignalSource writes into FXML-injected
        // fields, which exist only after load().
        controller.setSignalSource(signal);
        setTitle(title);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Only OK yields a result. Cancel or closing the window gives null, so showAndWait returns
        // an empty Optional.
        setResultConverter(button -> button == ButtonType.OK ? button : null);
    }
}
