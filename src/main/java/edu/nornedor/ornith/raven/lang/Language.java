package edu.nornedor.ornith.raven.lang;

/**
 * A language that Raven is translated to, as listed in languageList.properties
 * (native name, English name, language tag).
 */
public class Language {

    private final String nameNative;
    private final String nameISO;
    private final String tag;

    /**
     * Stores the three values exactly as given, without checks or normalization.
     */
    public Language(String nameNative, String nameISO, String tag) {
        this.nameNative = nameNative;
        this.nameISO = nameISO;
        this.tag = tag;
    }

    public String getNameNative() {
        return nameNative;
    }

    public String getNameISO() {
        return nameISO;
    }
}
