/*
 * Checks that bounded integer and double preferences accept values at both ends of their range and
 * that validatePreferences returns the first item that is out of range. Count is bounded 3..15 and
 * level 1..99; with both out of range the count, listed first, is reported, and once the count is
 * back inside, the level is.
 */
package edu.nornedor.ornith.raven.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.RavenTestApp;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.controlsfx.control.PropertySheet;
import org.junit.jupiter.api.Test;

class BoundedPreferenceTest {

    @Test
    void boundsAreInclusiveAndTheFirstOffenderIsReported() throws Exception {
        RavenTestApp.start();
        final PreferenceManager manager = Application.getPreferenceManager();
        final BoundedIntegerPreference count = manager.createBoundedIntegerPreference(
                "test.bounded.count", "Count", PreferenceCategory.OPTIONS, "A count", 5, 3, 15);
        final DoublePreference level = manager.createBoundedDoublePreference(
                "test.bounded.level", "Level", PreferenceCategory.OPTIONS, "A level", 50.0, 1, 99);
        final ObservableList<PropertySheet.Item> items = FXCollections.observableArrayList(count, level);

        // 3 and 15 are the bounds themselves, so accepting both shows the bounds are inclusive.
        for (int inside : new int[] {3, 15}) {
            count.setValue(inside);
            assertTrue(manager.validatePreferences(items).isEmpty(), "value " + inside);
        }
        // Both now lie out of range, 16 above the count's 15 and 0.5 below the level's 1, and the
        // count comes first in items.
        count.setValue(16);
        level.setValue(0.5);
        assertEquals(count, manager.validatePreferences(items).get());
        // 2 is one under the lower bound 3.
        count.setValue(2);
        assertFalse(count.checkBounds());
        count.setValue(10);
        assertEquals(level, manager.validatePreferences(items).get());
        level.setValue(99.0);
        assertTrue(manager.validatePreferences(items).isEmpty());
    }
}
