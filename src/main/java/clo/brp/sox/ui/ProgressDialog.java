/*
 * Builds a dialog owned by the application's primary stage with a spinning progress indicator
 * above a status label and a single Cancel button; callers reach both controls through the getters
 * to update them while work runs.
 */
package clo.brp.sox.ui;

import clo.brp.sox.RavenCompassApplication;

import edu.nornedor.ornith.raven.product.Application;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class ProgressDialog extends Dialog<ButtonType> {
	
	private final Label message = new Label("Status");
	private final ProgressIndicator progressBar = new ProgressIndicator();
	
	public Label getMessage() {
		return message;
	}
	
	public ProgressIndicator getProgressBar() {
		return progressBar;
	}

	public ProgressDialog(String stageTitle, String text, Modality modality) {

		// Owner and modality must be set here, before the dialog is shown, or JavaFX throws.
		initOwner(RavenCompassApplication.getPrimaryStage());
		initModality(modality);
		((Stage) getDialogPane().getScene().getWindow()).getIcons().add(Application.getIcon());
		FontIcon fi = new FontIcon(MaterialDesign.MDI_PLAYLIST_CHECK);
		fi.setIconSize(25);
		setGraphic(fi);

		setHeaderText(text);
		setTitle(stageTitle);

		VBox box = new VBox();
		box.setAlignment(Pos.CENTER);
		box.setSpacing(10);
		
		box.getChildren().addAll(new Node[]{progressBar, message});
		box.setPadding(new Insets(20));
		
		box.setMinWidth(400);

		getDialogPane().setContent(box);
		// Cancel is the only button, so closing the dialog yields ButtonType.CANCEL.
		getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
	}
}
