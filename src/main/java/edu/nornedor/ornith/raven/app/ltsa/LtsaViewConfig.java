/*
 * Mutable LTSA view settings with defaults; Lombok @Data generates getters, setters, equals,
 * hashCode and toString.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import lombok.Data;

@Data
public class LtsaViewConfig {

  private String startTime = "";
  private double plotLength_hr = 2;
  private double overlap_percent = 10;
  private int frequency_start_hz = 0;
  private int frequency_end_hz = 1000;
  private boolean normalization = false;
}
