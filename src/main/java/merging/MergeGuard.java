package merging;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guards the merge of an app's string resources.
 */
public final class MergeGuard {

    private static final Logger logger = LoggerFactory.getLogger(MergeGuard.class);

    private MergeGuard() {
    }

    /**
     * Refuses resources without a name; an absent (null) set is empty.
     */
    public static void verifyResources(Map<String, String> original, Map<String, String> old, Map<String, String> added) {
        for (Map<String, String> set : Arrays.asList(original, old, added)) {
            if (set != null && set.keySet().stream().anyMatch(StringUtils::isBlank)) {
                throw new IllegalArgumentException("a resource has no name");
            }
        }
    }

    /**
     * Notes that a resource of the original set is replaced by a different new value.
     */
    public static void reportConflict() {
        logger.warn("A string resource of the original set is replaced by a different value");
    }
}
