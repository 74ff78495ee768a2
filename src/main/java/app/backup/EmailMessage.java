package app.backup;

import java.util.Map;

/**
 * A mail of the emails table: recipients (comma-separated), subject, body, the attached files (name to
 * path), the user who queued it and its status.
 */
public class EmailMessage {

    /** The status of a queued mail that is still to be sent. */
    public static final String defaultStatus = "pending";

    private final long id;
    private final String subject;
    private final String body;
    private final String to;
    private final String cc;
    private final String bcc;
    private final Map<String, String> files;
    private final String user;
    private final String status;

    public EmailMessage(long id, String subject, String body, String to, String cc, String bcc,
                        Map<String, String> files, String user, String status) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.files = files;
        this.user = user;
        this.status = status;
    }

    public long getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public Map<String, String> getFiles() {
        return files;
    }

    public String getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EmailMessage && ((EmailMessage) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
