/*
 * Holds a start and end position; the constructor rejects an end below start, so a new extent's
 * span is zero or more.
 */
package edu.nornedor.raven.core.audio;

import java.io.Serializable;

import lombok.Data;

/**
 * A simple extent with a start and an end.
 */
@Data
public class SimpleExtent implements Serializable {
    private long start;
    private long end;

    public SimpleExtent(long start, long end) {
        if (end < start){
            throw new IllegalArgumentException("End must be greater than start.");
        }
        this.start = start;
        this.end = end;
    }

    public long getSpan(){
        return end - start;
    }

}
