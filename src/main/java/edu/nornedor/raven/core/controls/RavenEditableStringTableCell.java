package edu.nornedor.raven.core.controls;

/**
 * Editable table cell for text values, such as annotations.
 */
public class RavenEditableStringTableCell extends RavenEditableTableCell<String> {

    @Override
    public String itemToString(String item) {
        return item;
    }

    @Override
    public String stringToItem(String s) {
        return s;
    }
}
