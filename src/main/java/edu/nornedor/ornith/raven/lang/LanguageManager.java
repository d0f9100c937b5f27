package edu.nornedor.ornith.raven.lang;

import com.google.inject.Inject;

import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When a language is added to Raven, developers should add an entry to languageList.properties.
 * Each entry should be numbered and have the form:
 *      n = NativeName, ISOName, ISOAbbreviation
 * A full example for German:
 *      0 = Deutsch, German, de
 * When this LanguageManager is created, it is passed a set of language provider factories,
 * which it uses to create a resource provider for the active locale.
  */
public class LanguageManager {
    private static final Logger LOG = LoggerFactory.getLogger(LanguageManager.class);
    private static final String LANG_PROP_FILE_KEY = "languageList.properties";
    private static final String DEFAULT_LANG_PROP_FILE_KEY = "languageDefault.properties";
    private static final String DEFAULT_LANGUAGE_KEY = "default";
    private static final String PREVIOUS_LANGUAGE_KEY = "previousLanguage";

    private final LinkedHashMap<Locale, Language> languageMap = new LinkedHashMap<>();
    private final LinkedHashMap<String, LanguageResourceProvider> resourceMap = new LinkedHashMap<>();
    private final Set<Locale> enabledLocales = new LinkedHashSet<>();

    // Implement the active locale as a real JavaFX property so it can be bound to, etc.
    public Locale getActiveLocale() { return activeLocale.get(); }
    public void setActiveLocale(Locale locale) { activeLocale.set(locale); }
    public ResourceBundle getResourceBundle(String prefix) {
        // The prefix must already be registered. If it is not, get returns null and this line
        // throws NullPointerException.
        ResourceBundle rb = resourceMap.get(prefix).GetResourceBundle();
        if (rb == null) {
            LOG.error("ResourceBundle is null for prefix {}" + "with locale {}", prefix, activeLocale);
        }
        return rb;
    }

    private final ObjectProperty<Locale> activeLocale = new ObjectPropertyBase<>() {
        @Override protected void invalidated() { LOG.debug("** invalidated active locale"); }
        @Override
        public Object getBean() {
            return LanguageManager.this;
        }

        @Override
        public String getName() {
            return "activeLocale";
        }
    };

    public ObjectProperty<Locale> activeLocaleProperty() { return activeLocale; }
    public Set<Locale> getInstalledLocales() {
        return languageMap.keySet(); }
    public Set<Locale> getEnabledLocales() {
        return enabledLocales; }
    /**
     * Locales that are not in the language list are logged and ignored.
     */
    public void enableLocale(Locale locale) {
        if (getInstalledLocales().contains(locale)) {
            enabledLocales.add(locale);
        }
        else {
            LOG.error("Cannot enable locale {}, not in list of installed locales.", locale.toString());
        }
    }

    @Inject
    public LanguageManager(Set<LanguageProviderFactory> providerSet) {

        // Read the default language setting from the default language properties file if it exists,
        // otherwise fall back to English.
        LOG.info("Initializing LanguageManager");
        // "en" stays in effect when the file is missing or unreadable, or when it lacks the
        // "default" key.
        String defaultLang = "en";
        java.util.Properties defaultProperties = new java.util.Properties();
        try (final InputStream stream = LanguageManager.class
                .getResourceAsStream(LanguageManager.DEFAULT_LANG_PROP_FILE_KEY)) {
            LOG.info("Reading default language from properties...");
            defaultProperties.load(stream);
            String readDefault = defaultProperties.getProperty(LanguageManager.DEFAULT_LANGUAGE_KEY);
            LOG.info("Read: {}", readDefault);
            if (readDefault != null) {
                defaultLang = readDefault;
            }

        } catch (Exception e) {
            LOG.error("Error reading default language: {}", e.getMessage());
        }

        // If a language was chosen previously, use it as the active language.
        Preferences preferences = Preferences.userNodeForPackage(LanguageManager.class );
        // A stored choice overrides the file default.
        String previousLanguage = preferences.get(PREVIOUS_LANGUAGE_KEY, defaultLang);
        // Only a language subtag is accepted here. A value that is not one makes the builder
        // throw.
        Locale defaultLocale = new Locale.Builder().setLanguage(previousLanguage).build();
        LOG.info("setting active locale to {}", defaultLocale);
        setActiveLocale(defaultLocale);

        // Create resource providers (that are building the resource bundles) for any language
        // providers passed to the constructor by Guice.
        for (LanguageProviderFactory f : providerSet) {
            // Providers are built only for the startup locale. Later changes to the active locale
            // do not rebuild them.
            registerLanguageProvider(f.create(getActiveLocale()));
        }


        Properties languageProperties = new java.util.Properties();
        // If the list file is missing, requireNonNull throws and the error is logged. No locale is
        // then installed or enabled.
        try (final Reader r = new InputStreamReader(Objects.requireNonNull(
                LanguageManager.class.getResourceAsStream(LANG_PROP_FILE_KEY)),
                StandardCharsets.UTF_8)) {
            languageProperties.load(r);
        } catch (Exception e) {
            LOG.error("Error loading language list. {}", e.getMessage());
        }

        // Fill languageMap with every entry in languageList.properties.
        List<String> keys = asSortedList(languageProperties.stringPropertyNames());
        for (String key : keys) {
            String line = languageProperties.getProperty(key);
            // "Deutsch, German, de" splits into three parts. A name that contains a comma yields
            // more parts, and the line is skipped.
            String[] names = line.split(",");
            if (names.length != 3) {
                LOG.error("invalid language property: {}", languageProperties.getProperty(key));
                continue;
            }

            String NameNative = names[0].trim();
            String NameISO = names[1].trim();
            String Tag = names[2].trim();

            LOG.info("adding {} language '{}' with tag '{}'", NameNative, NameISO, Tag);

            // A malformed tag makes the builder throw IllformedLocaleException. That is not caught
            // here, so it ends construction.
            Locale l = new Locale.Builder().setLanguageTag(Tag).build();
            Language e = new Language(NameNative, NameISO, Tag);
            LOG.info("creating locale {} for language tag {}", l, Tag);

            LOG.debug("created locale with tag: {}", l.getLanguage());
            // If a tag appears twice, the later names replace the earlier ones, but the entry
            // keeps its first position.
            languageMap.put(l, e);

            // Every listed language is enabled.
            enableLocale(l);
        }

        activeLocaleProperty().addListener((obs, oldLocale, newLocale) -> {
            LOG.debug("Active Locale changed from {} to {}", oldLocale, newLocale);
        });
      }

    private <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> collection) {
        List<T> list = new ArrayList<>(collection);
        Collections.sort(list);
        return list;
    }

    /**
     * The locale must be installed, or this throws NullPointerException.
     */
    public String getLanguageNameISOForLocale(Locale locale) {
        return languageMap.get(locale).getNameISO();
    }

    public String getLanguageNameNativeForLocale(Locale locale) {
        return languageMap.get(locale).getNameNative();
    }

    /**
     * Returns true only when Apply was chosen. Only the language subtag is persisted, so "pt-BR"
     * would be stored as "pt".
     */
    public boolean doSelectionDialog() {
        LOG.info("showing language selection dialog");
        Optional<Locale> done = LanguageDialog.getInstance().showAndWait();
        done.ifPresent(locale -> {
            LOG.info("new locale selected: {}", locale);
            LanguageManager.this.activeLocale.set(locale);
            System.out.println("Setting preference previousLanguage to " + locale.getLanguage());
            Preferences preferences = Preferences.userNodeForPackage(LanguageManager.class);
            // This is the same key as PREVIOUS_LANGUAGE_KEY, which the constructor reads.
            preferences.put("previousLanguage", locale.getLanguage());
        });
        return done.isPresent();
    }

    // Make this accessible so that value providers outside this package can register as well.
    public void registerLanguageProvider(LanguageResourceProvider provider) {
        // A provider with an already registered prefix replaces the earlier one.
        resourceMap.put(provider.getPrefix(), provider);
    }
}
