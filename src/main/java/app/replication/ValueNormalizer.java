/*
 * Deep-copies nested maps and lists into new HashMap and ArrayList instances, keeping keys and
 * non-numeric leaves as they are and rewriting numbers. Integer, Long, Short and Double pass
 * through unchanged, a BigInteger that fits a long becomes a long, and every other number, Byte 5
 * included, becomes a double such as 5.0.
 */
package app.replication;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replace big numeric types by doubles
 *
 */
public abstract class ValueNormalizer {

  @SuppressWarnings({"unchecked", "rawtypes"})
public static Map normalizeMap(Map map) {
    return (Map) normalize(map);
  }


  private static Number normalizeNumber(Number value) {
    // replace big numeric types by doubles

    if (value instanceof Integer || value instanceof Long || value instanceof Short) {
      return value;
    }

    if (value instanceof Double) {
      return value;
    }

    if (value instanceof Float) {
      // Going through the decimal text keeps the short form: 0.1f becomes 0.1, not
      // 0.10000000149011612.
      return Double.valueOf(value.toString());
    }

    if (value instanceof BigInteger) {
      BigInteger bigInteger = (BigInteger) value;
      // BigInteger.bitLength() excludes sign bit
      if (bigInteger.bitLength() < 64) {
        return bigInteger.longValue();
      }
    }

    return value.doubleValue();
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
private static Object normalize(Object value) {

    if (value instanceof Map) {
      Map map = new HashMap();
      Map<Object, Object> input = (Map<Object, Object>) value;
      for (Map.Entry<Object, Object> entry : input.entrySet()) {
        map.put(entry.getKey(), normalize(entry.getValue()));
      }
      return map;
    }

    if (value instanceof List) {
      List list = new ArrayList();
      List<Object> input = (List<Object>) value;
      for (Object o : input) {
        list.add(normalize(o));
      }
      return list;
    }

    if (value instanceof Number) {
      return normalizeNumber((Number) value);
    }

    return value;
  }
}
