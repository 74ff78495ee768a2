package app.actions;

import android.content.Context;

import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.storage.StorageHandler;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import com.obrolio.android.nfcservice.NfcService;

import java.util.AbstractMap;

import app.resources.ResourceUtils;

import app.service.ServiceHost;

/**
 * After an NFC read, writes the numeric result into the Variable named by the last NFC message.
 */
public class NfcVariableReader extends NfcService implements ServiceHost, NfcService.ResultListener {

    private int index = -1;
    private int sequence;
    private AbstractMap.SimpleEntry selectedEntry;
    private GnWidgetDataChanges changes;
    private AbstractMap.SimpleEntry pendingEntry;
    private AbstractMap.SimpleEntry fallbackEntry;

    public AbstractMap.SimpleEntry getSelectedEntry() {
        return selectedEntry;
    }

    public int getIndex() {
        return index;
    }

    public GnWidgetDataChanges getChanges() {
        return changes;
    }

    public void setSelectedEntry(AbstractMap.SimpleEntry selectedEntry) {
        this.selectedEntry = selectedEntry;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setChanges(GnWidgetDataChanges changes) {
        this.changes = changes;
    }

    /** The widget id this reader serves; -1 when it serves none of its own. */
    public int getWidgetId() {
        return index;
    }

    /** The widget whose value is written to the next tag (writeTag), or null. */
    public GnWidgetDataChanges getTargetWidget() {
        return changes;
    }

    /** Whether tag payloads are kept encrypted (the encryption parameter). */
    public boolean isEncrypted() {
        return isSilent();
    }

    /** The text written to the next tag. */
    public void setNfcValue(String value) {
        writeData = value;
    }

    /** Whether a value waits to be written to the next tag (setNfcValue). */
    public boolean isPending() {
        return writeData != null;
    }

    public NfcVariableReader(Context context) {
        super(context);

        this.selectedEntry = null;
        this.changes = null;
        this.pendingEntry = null;
        this.fallbackEntry = null;
    }

    /**
     * The success flag is ignored and only the message and read result decide. Stripping "@+id/"
     * and the prefixes turns "@+id/" + VARIABLE_PREFIX + "count" into "count". An unknown id or a
     * null read result writes nothing, and the value is always stored as DtNumber.
     */
    @Override
    public void onResult(boolean success) {
        if (getLastMessage() != null) {
            String variableId = getLastMessage().replace("@+id/", "");
            variableId = variableId.replace(ResourceUtils.VARIABLE_PREFIX, "").replace(ResourceUtils.STRING_PREFIX, "");
            Variable variable = StorageHandler.getInstance().getVariables().get(variableId);
            if (variable != null && getReadResult() != null) {
                variable.setData(new DtNumber(getReadResult().getValue()));
            }
        }
    }

    @Override
    public void onReset() {
    }
}
