/*
 * Time span in epoch milliseconds with membership and before/after tests against a timestamp.
 * Equality, ordering and hashing use only begin, so two ids with different ends are treated as the
 * same key.
 */
package com.talrovik.inviu.ag.service.iiot;

import java.io.Serializable;
import java.util.Date;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class WindowId implements Serializable, Comparable<WindowId> {

  private static final long serialVersionUID = 1L;

  long begin;
  long end;

  public WindowId(long begin, long end) {
    this.begin = begin;
    this.end = end;
  }

  public static WindowId from(long begin, long end) {
    return new WindowId(begin, end);
  }

  public boolean contains(long ts) {
    // Inclusive at both ends.
    return begin <= ts && ts <= end;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof WindowId)) {
      return false;
    }

    return compareTo((WindowId) obj) == 0;
  }

  public long getBegin() {
    return begin;
  }

  public long getEnd() {
    return end;
  }

  public boolean hasEnded(long ts) {
    // True only once ts is strictly past end; a timestamp equal to end has not ended.
    return end < ts;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(begin);
  }

  public boolean precedes(long ts) {
    // True when the window starts strictly before ts.
    return begin < ts;
  }

  public void setBegin(long begin) {
    this.begin = begin;
  }

  public void setEnd(long end) {
    this.end = end;
  }

  @Override
  public String toString() {
    // Date.toString renders both instants in the JVM's default time zone.
    return new StringBuffer().append("start:").append(new Date(begin).toString()).append(" -> end:").append(new Date(end).toString()).toString();
  }

  @Override
  public int compareTo(WindowId eWindowId) {
    return Long.compare(getBegin(), eWindowId.getBegin());
  }
}
