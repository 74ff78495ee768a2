package checks;

import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

/**
 * Looks at a whole record before the entry service stores it; an answer of Boolean.FALSE rejects
 * the record.
 */
public interface RecordChecker {

  Object check(String typeId, Table type, Map columns);

}
