/*
 * Puts an epoch-millisecond timestamp into one of a number of equal windows dividing its hour,
 * counted from the epoch as Instant truncation does. The fromMinutes and fromSeconds factories
 * turn a window length into a windows-per-hour count for the private builder. A Window wraps a
 * WindowId, and ordering, equality and hashing all depend only on that id's begin time.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

/**
 * A class providing utility methods for creating and comparing window objects.
 *
 */
public class Window implements Serializable, Comparable<Window> {
  private static final long serialVersionUID = 1L;

  WindowId windowId;

  public Window(WindowId windowId) {
    this.windowId = windowId;
  }

  /**
   * windowSize is the number of windows per hour, not a length; windowSizeMillis is one hour
   * divided by it.
   */
  private static Window from(Integer windowSize, long time) {

    Instant hourTruncated = Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.HOURS);
    long fractionMillis = time - hourTruncated.toEpochMilli();
    long windowSizeMillis = TimeUnit.HOURS.toMillis(1) / windowSize.intValue();
    // integer division: index of the window within the hour
    float ceil = fractionMillis / windowSizeMillis;
    int ceiledWindowSize = Float.valueOf(ceil).intValue();
    // Example with 12 windows: windowSizeMillis is 300000; a time 7 min 30 s past the hour gives
    // fraction 450000, index 1, start 300000, so the window runs from 5 to 10 minutes past the
    // hour.
    long windowStartMillis = (long) (ceil * windowSizeMillis);
    // The end equals the next window's begin, and WindowId.contains is inclusive at both ends, so
    // a boundary instant is contained by both windows.
    WindowId wid = WindowId.from(hourTruncated.plusMillis(windowStartMillis).toEpochMilli(),
        hourTruncated.plusMillis(windowSizeMillis + windowStartMillis).toEpochMilli());
    return new Window(wid);
  }

  public static Window fromMinutes(long time, Integer windowSizeInMinutes) {
    // 60 divided by the minutes gives windows per hour: 5 minutes gives 12. Lengths over 60 give
    // 0, and the long division in from then throws ArithmeticException; 7 minutes gives 8 windows
    // of 7.5 minutes.
    return from((int) (TimeUnit.MINUTES.toSeconds(1) / windowSizeInMinutes.intValue()), time);
  }

  public static Window fromSeconds(long time, Integer windowSizeInSeconds) {
    // 3600 divided by the seconds gives windows per hour, so 300 seconds gives 12.
    return from((int) (TimeUnit.HOURS.toSeconds(1) / windowSizeInSeconds.intValue()), time);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Window)) {
      return false;
    }

    // Windows are equal when their ids begin at the same millisecond, whatever their ends.
    return compareTo((Window) obj) == 0;
  }

  public WindowId getWindowId() {
    return windowId;
  }

  @Override
  public int hashCode() {
    // Stays consistent with equals because WindowId hashes only its begin time.
    return windowId.hashCode();
  }

  public void setWindowId(WindowId windowId) {
    this.windowId = windowId;
  }

  @Override
  public String toString() {
    return windowId.toString();
  }

  public Window() {}

  @Override
  public int compareTo(Window window) {
    return getWindowId().compareTo(window.getWindowId());
  }
}
