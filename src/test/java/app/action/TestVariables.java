package app.action;

import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageHandler;

/** The app's variables as the action tests set and read them: StorageHandler's variable map. */
final class TestVariables {

    private TestVariables() {
    }

    static void variable(String name, DataType type, GnValue value) {
        Variable variable = new Variable();
        variable.setId(name);
        variable.setDataType(type);
        variable.setData(value);
        StorageHandler.getInstance().getVariables().put(name, variable);
    }

    static GnValue data(String name) {
        return StorageHandler.getInstance().getVariables().get(name).getData();
    }
}
