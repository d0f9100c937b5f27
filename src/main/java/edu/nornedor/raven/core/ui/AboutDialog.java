/*
 * Builds an application-modal About dialog that stacks several sections in one vertical box: a
 * header crediting the developers, a license link, platform details, a citation with an RIS export
 * button, and an optional logo. The constructor reads the app name and URL from Application before
 * it calls the add* builders, because the header, the citation and the RIS export all use those
 * fields. Links open through HostServices only when one was supplied. One instance is created and
 * then returned for every later request.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.ornith.raven.util.RisData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;

public class AboutDialog extends RavenDialog<String> {

    /**
     * Root container that each add* method appends its section to; addCitationInfo declares a
     * local vBox that shadows it, so it writes this.vBox there.
     */
    private final VBox vBox;
    private final String appName;
    private final String appURLString;
    /**
     * Preferred width shared by the header, platform label and citation area, so the sections line
     * up.
     */
    private final int primaryWidth = 550;
    /**
     * May be null, in which case the hyperlink handlers do nothing when clicked.
     */
    private final HostServices hostServices;

    /**
     * Created on the first getInstance call; the owner and host services from that call stay in
     * effect for every later call.
     */
    private static AboutDialog instance;
    private final ResourceBundle rb = Application.getLanguageManager()
            .getResourceBundle("raven-core");

    /**
     * Builds the dialog only when none exists yet, so the arguments passed on later calls are
     * ignored.
     */
    public static AboutDialog getInstance(Window owner, HostServices hostServices) {
        if (instance == null) {
            instance = new AboutDialog(owner, hostServices);
        }
        return instance;
    }

    private AboutDialog(Window owner, HostServices hostServices) {
        this.hostServices = hostServices;
        initModality(Modality.APPLICATION_MODAL);
        // A null owner leaves the dialog without an owner window, but it stays application-modal.
        if (owner != null) initOwner(owner);
        // Must be set before the builders below run, because they read appName and appURLString.
        appName = Application.getProduct().getAppName();
        appURLString = Application.getURLString();
        setTitle(rb.getString("about") + " " + appName);

        vBox = new VBox();
        vBox.setSpacing(10);
        vBox.setPadding(new Insets(10));
        // The order of these calls sets the top-to-bottom order of the sections.
        addHeaderInfo();
        addLicenseInfo();
        addPlatformInfo();
        addCitationInfo();
        addCLOLogo();
        getDialogPane().setContent(vBox);
        var bt = ButtonType.OK;
        getDialogPane().getButtonTypes().addAll(bt);

    }

    private void addHeaderInfo() {
        final String centerName = "Maplewood Sound Research Institute";
        final String labName = "Maplewood Avian Studies Group";
        final String universityName = "Maplewood College";

        final var textFlow = new TextFlow();
        // The TextFlow lets the two labels and the hyperlink wrap together as one sentence within
        // primaryWidth.
        final var text1 = new Label(appName + " " + rb.getString("developed.by") + " ");
        final var hyperlink = new Hyperlink(centerName);
        hyperlink.setOnAction(e -> {
            if (hostServices != null) {
                hostServices.showDocument("https://sound-research.example/");
            }
        });
        final var text2 = new Label(rb.getString("at.the") + " " + labName + " " +
                                     rb.getString("at") + " "
                                     + universityName + ".");
        textFlow.getChildren().addAll(text1, hyperlink, text2);
        textFlow.setPrefWidth(primaryWidth);
        vBox.getChildren().add(textFlow);
        vBox.getChildren().add(new Separator());
    }

    private void addPlatformInfo() {
        final var label = new Label();
        // Each entry ends with a newline so the label shows one fact per line: version, OS,
        // architecture, Java version, then VM name and vendor.
        String text = rb.getString("software.version") + ": " + Application.getVersion() + "\n";
        text += rb.getString("operating.system") + ": " + SystemUtils.OS_NAME + "\n";
        text += rb.getString("architecture") + ": "
                 + (OsUtils.is64BitArchitecture() ? "64 bit" : "32 bit") + "\n";
        text += "Java " + System.getProperty("java.version") + "\n";
        text += System.getProperty("java.vm.name") + ", " + System.getProperty("java.vm.vendor") +
                "\n";
        label.setText(text);
        label.setPrefWidth(primaryWidth);
        label.setWrapText(true);
        vBox.getChildren().add(label);
        vBox.getChildren().add(new Separator());
    }

    private void addLicenseInfo() {
        final var label = new Label();
        label.setText(rb.getString("software.license") + ":");
        final var hyperlink = new Hyperlink("CC BY-NC-SA 4.0");
        hyperlink.setOnAction(e -> {
            if (hostServices != null) {
                hostServices.showDocument("https://creativecommons.org/licenses/by-nc-sa/4.0/");
            }
        });
        final var hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.getChildren().addAll(label, hyperlink);
        vBox.getChildren().add(hBox);
        vBox.getChildren().add(new Separator());
    }

    private void addCitationInfo() {
        final var anchorPane = new AnchorPane();
        anchorPane.setPrefWidth(primaryWidth);
        final var citationLabel = new Label(rb.getString("citation") + ":");
        final String softwareCitation =
                appName + " (Version " + Application.getVersion() + ") [Computer Software]";
        // The year comes from the clock when the dialog is built, and a null URL leaves the text
        // after "Available from" empty.
        final String citation =
                          "Maplewood Sound Research Institute " +
                          "at the Maplewood Avian Studies Group. (" + LocalDateTime.now().getYear() + ").\n"
                          + softwareCitation + " Maplewood: The Maplewood Avian Studies Group\n" +
                          "Available from  " + (appURLString == null ? "" : appURLString);
        final var textArea = new TextArea();
        // Read-only so the citation can be selected and copied but not edited.
        textArea.setPrefSize(primaryWidth, 80);
        textArea.setText(citation);
        textArea.setEditable(false);
        final var hBox = new HBox();
        hBox.setAlignment(Pos.TOP_RIGHT);
        hBox.setPrefSize(300, 20);
        final var saveRISButton = new Button(rb.getString("save.ris"));
        HBox.setMargin(saveRISButton, new Insets(5, 3, 5, 3));
        // Suggests the app name plus ".ris" in the user's home directory and returns if the
        // chooser is cancelled. It writes only the software citation and URL, not the full text
        // shown above, and rethrows write failures as unchecked exceptions.
        saveRISButton.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
            fileChooser.setInitialFileName(appName + ".ris");
            // getOwner is null when no owner was set, and then the chooser opens without a parent
            // window.
            File f = fileChooser.showSaveDialog(getOwner());
            if (f == null) {
                return; // Save dialog was cancelled.
            }
            final RisData risData = new RisData(softwareCitation, appURLString);
            try {
                risData.writeToFile(f);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
        hBox.getChildren().add(saveRISButton);
        final var vBox = new VBox();
        vBox.setPrefWidth(primaryWidth);
        vBox.getChildren().addAll(citationLabel, textArea, hBox);
        anchorPane.getChildren().addAll(vBox);
        // Adds the section to the dialog's root box rather than to the local box declared above.
        this.vBox.getChildren().add(anchorPane);
    }

    private void addCLOLogo() {
        // The name is resolved relative to this class's package; when the resource is absent, the
        // dialog has no logo section.
        InputStream inputStream = getClass().getResourceAsStream(
                "clo_yangcenterconservationbioacoustics_horizontal.png");
        if (inputStream == null) {
            return; // Just return if logo file was not found.
        }
        Image image = new Image(inputStream);
        ImageView imageView = new ImageView(image);
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        // With the ratio preserved, fixing the height at 50 scales the width in proportion.
        imageView.setFitHeight(50);
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER);
        hBox.getChildren().add(imageView);
        hBox.setPadding(new Insets(15));
        // No separator follows, because the logo is the last section.
        vBox.getChildren().add(hBox);
    }
}
