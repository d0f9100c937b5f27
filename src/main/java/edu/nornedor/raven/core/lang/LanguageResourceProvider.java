package edu.nornedor.raven.core.lang;

import java.util.ResourceBundle;

/**
 * Holds the resource bundle of one prefix (e.g. "raven-core") for the active locale, as a
 * LanguageProviderFactory creates it for the LanguageManager.
 */
public class LanguageResourceProvider {

    /**
     * Both fields stay null until their setters are called, and the getters do no lookup of their
     * own.
     */
    private String prefix;
    private ResourceBundle resourceBundle;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public ResourceBundle GetResourceBundle() {
        return resourceBundle;
    }

    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
