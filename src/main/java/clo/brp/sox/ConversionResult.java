package clo.brp.sox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The outcome of converting one input file: the files written and, when it failed, why.
 * An empty message means the conversion went well.
 */
public class ConversionResult {
    private final StringProperty inputPath;
    /**
     * Empty means success. SoxTask writes the error text or "Cancelled" here and counts any
     * non-empty value as a failure.
     */
    private final StringProperty message = new SimpleStringProperty("");
    /**
     * SoxTask reads the last entry right after each getSoxForFile call, so that call must leave at
     * least one path here.
     */
    private final List<Path> outputFiles = new ArrayList<>();

    public ConversionResult(Path inputFile) {
        // Kept absolute so the shown path does not depend on the working directory.
        this.inputPath = new SimpleStringProperty(inputFile.toAbsolutePath().toString());
    }

    public StringProperty inputPathProperty() {
        return inputPath;
    }

    public StringProperty messageProperty() {
        return message;
    }

    public List<Path> getOutputFiles() {
        return outputFiles;
    }
}
