/*
 * Pairs a frame index with a two-dimensional block of float values.
 */
package edu.nornedor.raven.core.gram;

public record GramResult(
    int index,
    float[][] frame
) {}
