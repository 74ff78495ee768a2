package app.replication2;

import java.util.Collection;
import java.util.List;

/**
 * The data channels a user's data pulls read.
 */
public class ChannelSet {

    private final List<String> channels;

    public ChannelSet(List<String> channels) {
        this.channels = channels;
    }

    public Collection<String> getChannels() {
        return channels;
    }
}
