/*
 * Instant column cell that formats and parses through the owning column's parse template, showing
 * times in the UTC zone.
 */
package edu.nornedor.raven.core.controls;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;

public class RavenInstantTableCell extends RavenEditableTableCell<Instant> {

    private final RavenInstantColumn column;

    public RavenInstantTableCell(RavenInstantColumn column) {
        this.column = column;
    }

    @Override
    public String itemToString(Instant item) {
        // Zone "Z" is UTC, so the text never depends on the local zone.
        return column.getParseTemplate().format(item.atZone(ZoneId.of("Z")));
    }

    @Override
    public Instant stringToItem(String s) {
        Instant newInstant;
        try {
            newInstant = column.getParseTemplate().parse(s).toInstant();
        } catch (ParseException e) {
            // A null result makes commitEdit cancel the edit instead of storing it.
            newInstant = null;
        }
        return newInstant;
    }
}
