/*
 * Holder for one spectrogram frame's values as a float array.
 */
package edu.nornedor.raven.core.chart;

class GramFrame{
	float[] frame;
}
