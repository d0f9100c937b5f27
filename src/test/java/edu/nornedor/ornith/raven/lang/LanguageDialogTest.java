/*
 * Checks that the language selection dialog writes the chosen language to the Java preferences
 * only when it is applied. The dialog is cancelled first, which must give false and store nothing.
 * It is then opened again, English is picked and applied, which must give true, the stored code
 * "en" and the English locale as the active one.
 */
package edu.nornedor.ornith.raven.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.RavenTestApp;

import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class LanguageDialogTest {

    @BeforeAll
    static void startApp() throws Exception {
        RavenTestApp.start();
    }

    @Start
    void start(Stage stage) {
        // nothing to show: the dialog under test opens its own window
    }

    @Test
    void storesTheChosenLanguageOnlyWhenApplied(FxRobot robot) throws Exception {
        final LanguageManager languages = Application.getLanguageManager();
        final Preferences store = Preferences.userNodeForPackage(LanguageManager.class);
        // Removing the key first means that any value found later comes from this test, not from
        // an earlier run.
        store.remove("previousLanguage");

        // doSelectionDialog blocks until the dialog closes, so it runs on the FX thread while this
        // thread clicks; waitForFxEvents lets the window appear before the click.
        final Future<Boolean> cancelled = WaitForAsyncUtils.asyncFx(languages::doSelectionDialog);
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn("Cancel");
        assertFalse(cancelled.get(5, TimeUnit.SECONDS));
        assertNull(store.get("previousLanguage", null));

        final Future<Boolean> applied = WaitForAsyncUtils.asyncFx(languages::doSelectionDialog);
        WaitForAsyncUtils.waitForFxEvents();
        robot.clickOn("English   (English)");
        robot.clickOn("Apply");
        assertTrue(applied.get(5, TimeUnit.SECONDS));
        assertEquals("en", store.get("previousLanguage", null));
        assertEquals(Locale.ENGLISH, languages.getActiveLocale());
    }
}
