package exceptions;

import java.util.Map;

import com.talrovik.ag.storage.api.entity.Column;

/** An attachment that a column does not take, with its size and the column's limit where the reason is one of size. */
public class AttachmentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        ATTACHMENT_DISABLED
    }

    public AttachmentException(Map<String, Object> values, Column column, Reason reason, long size, long limit) {
        super(reason + " for column " + column.getField() + " (size " + size + ", limit " + limit + ") of entry " + values);
    }
}
