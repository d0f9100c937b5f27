/*
 * Lets files be dropped onto the given node and opens them through the parent. On drag-over, the
 * drop is accepted when the first file is a signal file, a table file or a directory, or when any
 * file is probably audio. On drop, a lone signal file is opened directly, and a lone table file
 * opens its stored signal and then the table. Anything else is gathered as audio paths, including
 * those found by walking dropped folders, sorted by filename and handed to the parent as one
 * signal task.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.table.EventTableData;
import edu.nornedor.raven.core.utils.FilenameComparator;
import edu.nornedor.raven.core.utils.RavenFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveViewDragHandler {
	
	private static final Logger LOG =
			LoggerFactory.getLogger(WaveViewDragHandler.class);
	
	/**
	 * The constructor keeps no state of its own; both handlers capture the parent.
	 */
	public WaveViewDragHandler(final Node target, final WorkbenchFileInterface parent) {
		
		/*
		 * Allow drag of files onto this pane
		 */
		target.setOnDragOver((DragEvent event) -> {
			/* data is dragged over the target */
			/* accept it only if it holds a Raven signal or table,
			 * audio files or a directory */
			final Dragboard dragboard = event.getDragboard();
			if(dragboard.hasFiles()) {
				final List<File> files = dragboard.getFiles();
				// Only the first file is tested as signal, table or directory, while the audio
				// test spans every file; so a text file followed by an audio file is still
				// accepted.
				if (RavenFileUtils.isRavenSignal(files.get(0))
					|| RavenFileUtils.isRavenTable(files.get(0))
					|| !files.stream()
						.filter(AudioFileUtils::isProbablyAudioFile)
						.toList()
						.isEmpty()
					|| files.get(0).isDirectory()
				) {
					/* allow for both copying and moving, whatever user chooses */
					event.acceptTransferModes(TransferMode.ANY);
				}
			}
			// The event is consumed whether or not a transfer mode was accepted.
			event.consume();
		});

		/*
		 * When the drop happens, pass the dropped files to the parent.
		 */
		target.setOnDragDropped((DragEvent event) -> {
			/* data dropped */
			/* if there are files on the dragboard, open them */
			final Dragboard dragboard = event.getDragboard();
			if (dragboard.hasFiles()) {
				try {
					final List<File> files = dragboard.getFiles();
					if(files.size() == 1 && RavenFileUtils.isRavenSignal(files.get(0))) {
						final File f = files.get(0);
						LOG.debug("open signal {}", f.getName());
						// Raven files should take precedence.
						parent.openSignalFile(f);
						event.setDropCompleted(true);
						event.consume();
					} else if (files.size() == 1 && RavenFileUtils.isRavenTable(files.get(0))) {
						final File f = files.get(0);
						// The table's JSON is read to get its signal, which is opened before the
						// table file itself.
						parent.openSignal(EventTableData.loadFromJSon(f).signal);
						parent.openTableFile(f);
					} else {
						LOG.debug("opening {} files", files.size());
						final List<Path> allFiles = files.stream()
								.parallel()
								.filter(AudioFileUtils::isProbablyAudioFile)
								.map(File::toPath)
								.toList();
						final List<Path> allFolders = files.stream()
								.parallel()
								.map(File::toPath)
								.filter(p -> Files.isDirectory(p))
								.toList();
						final List<Path> audioFiles = new ArrayList<>(allFiles);
						for (final Path folder : allFolders) {
							// Files.walk descends into every subfolder, and the try block closes
							// the walk stream.
							try (final Stream<Path> filesOfFolder = Files.walk(folder)) {
								audioFiles.addAll(filesOfFolder.parallel()
										.map(Path::toFile)
										.filter(AudioFileUtils::isProbablyAudioFile)
										.map(File::toPath)
										.toList()
									);
							}
						}
						// Sorting by filename sets the order in which the task receives the files.
						audioFiles.sort(new FilenameComparator());
						parent.runSignalTask(SignalSourceBuilder.taskForList(audioFiles, null, true));
						event.setDropCompleted(true);
						event.consume();
					}
				} catch (Exception e) {
					// Any failure is only logged, and the drop is not marked completed.
					LOG.error("Error opening dropped files. {}", e.getLocalizedMessage());
				}
			} else {
				event.setDropCompleted(false);
				event.consume();				
			}
		});
	}
}
