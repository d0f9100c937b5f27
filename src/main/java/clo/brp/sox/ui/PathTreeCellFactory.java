/*
 * Makes TreeView cells that show a Path by its last name element, with a khaki folder icon for
 * directories and a blue music icon for anything else.
 */
package clo.brp.sox.ui;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

public class PathTreeCellFactory implements Callback<TreeView<Path>, TreeCell<Path>> {
	
	@Override
	public TreeCell<Path> call(TreeView<Path> view) {
		
		TreeCell<Path> cell = new TreeCell<Path>() {
			@Override
			public void updateItem(Path filePath, boolean empty) {
				// Cells are reused for different items, so the empty branch must clear text and
				// graphic left by an earlier item.
				super.updateItem(filePath, empty);
				if(empty) {
					setText(null);
					setGraphic(null);
				} else {
					try {
						FontIcon fi = null;	
						if(Files.isDirectory(filePath)) {
							// A root path such as / has no file name, so the whole path is shown.
							if(filePath.getFileName() != null) { 
								setText(filePath.getFileName().toString() );
							} else {
								setText(filePath.toString());
							}
							fi = new FontIcon(MaterialDesign.MDI_FOLDER);
							fi.setFill(Color.KHAKI);
						} else {
							setText(filePath.getFileName().toString());
							fi = new FontIcon(MaterialDesign.MDI_MUSIC_CIRCLE);
							fi.setFill(Color.DODGERBLUE);
						}
						
						fi.setIconSize(18);
						setGraphic(fi);
					} catch (Exception e) {
						setText(null);
						setGraphic(null);
					}
				}
			}
		};
		return cell;
	}
	
	
}
