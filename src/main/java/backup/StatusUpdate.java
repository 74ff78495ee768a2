package backup;

/**
 * What a network status event records: why the status was checked and what it found. Each value
 * names the app string that shows it.
 */
public final class StatusUpdate {

    private StatusUpdate() {
    }

    public enum Trigger {
        TIME("@string/$networkStatusTriggerTime"),
        USER("@string/$networkStatusTriggerUser"),
        CONNECTIVITY_CHANGE("@string/$networkStatusTriggerConnectivityChange");

        private final String labelKey;

        Trigger(String labelKey) {
            this.labelKey = labelKey;
        }

        public String getLabelKey() {
            return labelKey;
        }
    }

    public enum ConnectionState {
        CONNECTED("@string/$networkStatusActive"),
        DISCONNECTED("@string/$networkStatusInActive");

        private final String labelKey;

        ConnectionState(String labelKey) {
            this.labelKey = labelKey;
        }

        public String getLabelKey() {
            return labelKey;
        }
    }
}
