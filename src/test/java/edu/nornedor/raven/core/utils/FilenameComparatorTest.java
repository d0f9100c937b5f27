/*
 * Sorts path strings with FilenameComparator to check natural ordering of digit runs, case,
 * leading zeroes and the order across folders. It then builds a small TreeItem tree out of order
 * and checks that SoxUtils.sortAll orders children at every level.
 */
package edu.nornedor.raven.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import clo.brp.sox.utils.SoxUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;

class FilenameComparatorTest {

    private static List<String> sorted(String... names) {
        // Each name becomes a Path for the comparator and is turned back into a string to compare
        // with the expected list.
        return Stream.of(names).map(Path::of).sorted(new FilenameComparator())
                .map(Path::toString).collect(Collectors.toList());
    }

    @Test
    void numbersCompareByValueAndCaseIsIgnored() {
        // Digit runs compare as numbers, 2 < 10 < 11 < 100, and Rec11 falls among the lowercase
        // names.
        assertEquals(List.of("rec2.wav", "rec10.wav", "Rec11.wav", "rec100.wav"),
                sorted("rec100.wav", "Rec11.wav", "rec10.wav", "rec2.wav"));
        // With case ignored, B comes before c.
        assertEquals(List.of("a_B.wav", "A_c.wav"), sorted("A_c.wav", "a_B.wav"));
    }

    @Test
    void equalNumbersWithMoreLeadingZeroesComeFirst() {
        // f007, f07 and f7 have the same value, so the one with more zeroes comes first; 8 is
        // larger and goes last.
        assertEquals(List.of("f007.wav", "f07.wav", "f7.wav", "f8.wav"),
                sorted("f7.wav", "f8.wav", "f07.wav", "f007.wav"));
    }

    @Test
    void filesOfSeveralFoldersSortByNameThenFolder() {
        // File names decide first, a1 < a2 < b; for the two b.wav files the folder decides, with
        // day2 before day10 by value.
        assertEquals(List.of("day10/a1.wav", "day2/a2.wav", "day2/b.wav", "day10/b.wav"),
                sorted("day10/b.wav", "day2/b.wav", "day2/a2.wav", "day10/a1.wav"));
    }

    @Test
    void compassSortsTheFolderTreeAtEveryLevel() {
        TreeItem<Path> root = new TreeItem<>(Path.of("in"));
        TreeItem<Path> folder = new TreeItem<>(Path.of("in", "site10"));
        folder.getChildren().addAll(List.of(new TreeItem<>(Path.of("in", "site10", "x12.wav")),
                new TreeItem<>(Path.of("in", "site10", "x9.wav"))));
        // Both levels are added out of order: site10 before site9, x12 before x9.
        root.getChildren().addAll(List.of(folder, new TreeItem<>(Path.of("in", "site9"))));

        SoxUtils.sortAll(root);

        assertEquals(List.of("site9", "site10"), names(root));
        assertEquals(List.of("x9.wav", "x12.wav"), names(folder));
    }

    private static List<String> names(TreeItem<Path> parent) {
        List<String> names = new ArrayList<>();
        // Only the last path element is kept.
        parent.getChildren().forEach(item -> names.add(item.getValue().getFileName().toString()));
        return names;
    }
}
