/*
 * isEmailDocumentList is true only for a non-empty List whose first element is a HashMap with a
 * non-null "email" value. Later elements are not inspected, and other Map types count as false.
 */
package app.replication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ReplicatorJsonUtils {
    public static boolean isEmailDocumentList(Object o) {
        if (o instanceof List<?>) {
            List<?> list = (List<?>) o;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof HashMap<?, ?>)) {
                return false;
            }
            Map<?, ?> map = (Map<?, ?>) list.get(0);
            Object v = map.get("email");
            return v != null;
        }
        return false;
    }
}
