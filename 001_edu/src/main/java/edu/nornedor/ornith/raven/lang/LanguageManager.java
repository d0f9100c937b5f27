/*
 * Holds the application's languages: the installed locales with their display names, the subset
 * enabled for selection, resource providers keyed by prefix, and an observable active locale. The
 * constructor sets these up in a fixed order. It picks the start language from a bundled default
 * and lets a stored user preference override it. It then builds each injected provider for that
 * locale and installs the languages listed in a bundled UTF-8 properties file. doSelectionDialog
 * later lets the user switch language through LanguageDialog and saves the choice under the same
 * preference key the constructor reads.
 */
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
import java.util.Iterator;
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

public class LanguageManager {

  private static final Logger sLog = LoggerFactory.getLogger(LanguageManager.class);
  private static final String LANG_PROP_FILE_KEY = "languageList.properties";
  private static final String DEFAULT_LANG_PROP_FILE_KEY = "languageDefault.properties";
  private static final String DEFAULT_LANGUAGE_KEY = "default";
  private static final String PREVIOUS_LANGUAGE_KEY = "previousLanguage";

  /**
   * Insertion-ordered, so installed locales come back in the sorted key order of the language list
   * file.
   */
  private final LinkedHashMap<Locale, Language> languageMap;
  /**
   * Keyed by each provider's prefix; registering a second provider with the same prefix replaces
   * the first.
   */
  private final LinkedHashMap<String, LanguageResourceProvider> resourceMap;
  private final Set<Locale> enabledLocales;
  private final ObjectProperty<Locale> activeLocale;

  public Locale getActiveLocale(){
    return activeLocale.get();
  }

  public void setActiveLocale(Locale locale){
    activeLocale.set(locale);
  }

  /**
   * The key must be the prefix of a registered provider; for an unknown key the map returns null
   * and this throws NullPointerException before the null-bundle check is reached.
   */
  public ResourceBundle getResourceBundle(String key){
    ResourceBundle r = resourceMap.get(key).GetResourceBundle();
    if (r == null) {
      sLog.error("ResourceBundle is null for prefix " + key + "with locale " + activeLocale);
    }
    return r;
  }

  public ObjectProperty<Locale> activeLocaleProperty() {
    return activeLocale;
  }

  /**
   * Returns the language map's key set view, so it reflects later additions rather than a
   * snapshot.
   */
  public Set<Locale> getInstalledLocales() {
    return languageMap.keySet();
  }

  /**
   * Returns the set itself, not a copy.
   */
  public Set<Locale> getEnabledLocales() {
    return enabledLocales;
  }

  /**
   * Only locales already in the language map can be enabled; enabling one twice has no effect
   * because the set ignores duplicates.
   */
  public void enableLocale(Locale l) {
    if (getInstalledLocales().contains(l)) {
      enabledLocales.add(l);
    } else {
      sLog.error("Cannot enable locale " + l.toString() + ", not in list of installed locales.");
    }
  }

  @Inject
  public LanguageManager(Set<LanguageProviderFactory> languageProviderFactories) {
    sLog.info("Initializing LanguageManager");

    languageMap = new LinkedHashMap<>();
    resourceMap = new LinkedHashMap<>();
    enabledLocales = new LinkedHashSet<>();

    // The anonymous property reports this manager as its bean and "activeLocale" as its name,
    // which listeners can read from the observable they receive.
    activeLocale = new ObjectPropertyBase<Locale>() {
      @Override protected void invalidated() {
        sLog.debug("** invalidated active locale");
      }

    public Object getBean(){
        return LanguageManager.this;
      }

      public String getName(){
        return "activeLocale";
      }
    };

    // Fallback kept when the default file is missing, unreadable or has no "default" key.
    String languageTag = "en";

    Properties languageDefault = new Properties();
     // A missing resource yields a null stream, so load throws NullPointerException, which the
     // catch logs while the "en" fallback stays. Properties.load(InputStream) reads this file as
     // ISO-8859-1, unlike the UTF-8 reader used for the language list.
     try (InputStream is = LanguageManager.class
         .getResourceAsStream(DEFAULT_LANG_PROP_FILE_KEY)) {
      sLog.info("Reading default language from properties...");
       languageDefault.load(is);
       String lt = languageDefault.getProperty(DEFAULT_LANGUAGE_KEY);
       sLog.info("Read: " + lt);
       if (lt != null) {
         languageTag = lt;
       }
     } catch(Exception e) {
       sLog.error("Error reading default language: " + e.getMessage());
     }

    // See if a different value is specified in preferences.
    Preferences prefs = Preferences.userNodeForPackage(LanguageManager.class);
    // A value saved by doSelectionDialog wins over the bundled default; with none saved, the tag
    // read above is kept.
    languageTag = prefs.get(PREVIOUS_LANGUAGE_KEY, languageTag);

    // setLanguage accepts only a language subtag, so the value must be a bare code such as "fr"; a
    // full tag like "pt-BR" would throw IllformedLocaleException.
    Locale l = new Locale.Builder().setLanguage(languageTag).build();
    sLog.info("setting active locale to " + l);
    setActiveLocale(l);

    // Providers are created after the active locale is set because each factory receives the
    // current locale.
    Iterator i = languageProviderFactories.iterator();
    while (i.hasNext()) {
      LanguageProviderFactory f = (LanguageProviderFactory) i.next();
      registerLanguageProvider(f.create(getActiveLocale()));
    }

    Properties languageList = new Properties();
    try (Reader r = new InputStreamReader(
        Objects.requireNonNull(LanguageManager.class.getResourceAsStream(LANG_PROP_FILE_KEY)),
        StandardCharsets.UTF_8)) {
      languageList.load(r);
    } catch (Exception e) {
      sLog.error("Error loading language list. {}", e.getMessage());
    }

    // Keys sort as strings, so keys "1", "10", "2" are installed in that order.
    List<String> langPropSorted = asSortedList(languageList.stringPropertyNames());
    for (String key: langPropSorted) {
      // Each value must have exactly three comma-separated fields; for example "en, English,
      // en-US" gives code "en", ISO name "English" and a locale built from tag "en-US". Any other
      // field count is logged and skipped.
      String [] langString = languageList.getProperty(key).split(",");
      if (langString.length != 3) {
        sLog.error("invalid language property: " + languageList.getProperty(key));
      } else {
        String langCode = langString[0].trim();
        String langNameISO = langString[1].trim();
        String langTag = langString[2].trim();
        sLog.info("adding " + langCode + " language '" + langNameISO +
            "' with tag '"+ langTag + "'");

        Locale newLocale = new Locale.Builder().setLanguageTag(langTag).build();
        Language language = new Language(langCode, langNameISO, langTag);
        sLog.info("creating locale " + newLocale + " for language tag " + langTag);
        sLog.debug("created locale with tag: " + newLocale.getLanguage());
        languageMap.put(newLocale, language);
        enableLocale(newLocale);
      }
    }

    // Added last, so the locale set during construction is not logged by this listener.
    activeLocaleProperty().addListener((o, oldValue, newValue) ->
                                           sLog.debug("Active Locale changed from "
                                                + oldValue + " to " + newValue));
  }

  private <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
    List<T> list = new ArrayList<>(c);
    Collections.sort(list);
    return list;
  }

  /**
   * The locale must be installed; otherwise the lookup returns null and this throws
   * NullPointerException.
   */
  public String getLanguageNameISOForLocale(Locale l) {
    return languageMap.get(l).getNameISO();
  }

  /**
   * Same installed-locale precondition as the ISO name lookup.
   */
  public String getLanguageNameNativeForLocale(Locale l) {
    return languageMap.get(l).getNameNative();
  }

  /**
   * Show a dialog box with a list of possible languages,
   * and allow the user to select one.
   */
  public boolean doSelectionDialog() {
    sLog.info("showing language selection dialog");
    // The dialog instance is shared across calls; its result converter yields a locale only for
    // Apply, so Cancel or closing gives an empty Optional and nothing is saved.
    Optional<Locale> result = LanguageDialog.getInstance().showAndWait();
    result.ifPresent(locale -> {
      sLog.info("new locale selected: " + locale);

      // Change and save language
      activeLocale.set(locale);
      Preferences prefs = Preferences.userNodeForPackage(LanguageManager.class);
      System.out.println("Setting preference " + PREVIOUS_LANGUAGE_KEY
                             + " to " + locale.getLanguage());
      // Only the language subtag is stored, matching what the constructor passes to setLanguage on
      // the next start.
      prefs.put(PREVIOUS_LANGUAGE_KEY, locale.getLanguage());
    });

    // True only when the user applied a choice.
    return result.isPresent();
  }

  public void registerLanguageProvider(LanguageResourceProvider provider) {
    resourceMap.put(provider.getPrefix(), provider);
  }
}
