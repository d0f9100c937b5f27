/*
 * Builds a plain-text tagged citation record, one "TAG - value" line per field, and can write it
 * to a file. Only title and url vary per instance; type, author, publisher and place are
 * constants, and the year comes from the system clock when the object is created.
 */
package edu.nornedor.ornith.raven.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;

public class RisData {

    final String type = "COMP";
    final String author = "Sample Sound Research Group";
    final String year = String.valueOf(LocalDate.now().getYear());
    final String title;
    final String publisher = "Sample Research Press";
    final String pubPlace = "Springfield, XX";
    final String url;

    public RisData(String title, String url) {
        this.title = title;
        this.url = url;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TY - ").append(type).append("\n");
        sb.append("AU - ").append(author).append("\n");
        sb.append("PY - ").append(year).append("\n");
        sb.append("TI - ").append(title).append("\n");
        sb.append("PB - ").append(publisher).append("\n");
        sb.append("PP - ").append(pubPlace).append("\n");
        sb.append("UR - ").append(url).append("\n");
        return sb.toString();
    }

    /**
     * FileWriter creates or truncates the file and encodes with the platform default charset; the
     * catch rethrows the same exception unchanged.
     */
    public void writeToFile(File file) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(toString());
        } catch (IOException e) {
            throw e;
        }
    }   
}
