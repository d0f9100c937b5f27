/*
 * Holds one key/column/value entry of an annotation key map as a DataModel. The entry can be
 * Java-serialized, except for the localized resource bundle, which is fetched from the language
 * manager whenever an instance is created. Getters and setters expose each part, and toString
 * prints the three parts in brackets.
 */
package edu.nornedor.raven.core.annotation;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.comp.DataModel;

import java.io.Serializable;
import java.util.ResourceBundle;

public class AnnotationKeymapData extends DataModel implements Serializable {
    private String key;
    private String column;
    private String value;
    /**
     * transient keeps the bundle out of the serialized form. Field initializers run after super()
     * and before the constructor body, so the bundle is ready inside both constructors.
     */
    private transient ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    public AnnotationKeymapData() {
        super(AnnotationKeymapData.class);
        AnnotationKeymapData exampleData = new AnnotationKeymapData("A", resourceBundle.getString("type"), resourceBundle.getString("low"));
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * Sets the three parts directly; they are stored as given, with no check for null or empty
     * values.
     */
    public AnnotationKeymapData(String key, String column, String value) {
        super(AnnotationKeymapData.class);
        this.key = key;
        this.column = column;
        this.value = value;
    }

    @Override
    public String toString() {
        // Key "A", column "type", value "low" prints as "[A,type,low]"; a null part prints as
        // "null".
        return "[" + key + "," + column + "," + value + "]";
    }

    public String getKey() {
        return key;
    }

    public String getColumn() {
        return column;
    }

    public String getValue() {
        return value;
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Lets a caller supply another bundle, for example when the initializer's bundle was not
     * restored.
     */
    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
