/*
 * Records a command execution request, optionally with an uploaded file, through the inherited
 * request and attachment stores. The request is created first, marked ready only when there is no
 * content. When content is present, the attachment is saved under the new request's id and
 * revision, then the request is reloaded, marked ready and saved again. A request that has a file
 * is therefore flagged ready only after its attachment write succeeds.
 */
package app.query2;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.service.EntryService;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.api.service.RequestServiceImpl;

import app.diagnostics.ConnectivityUtil;
import app.resource.StreamResource;
import content.ContentSource;
import storage.service.AttachmentStore;
import storage.service.ModificationRequestStore;
import storage.service.TableStore;
import util.FileNameHelper;
import util.FileTypes;

import java.io.IOException;

public class CommandRequestService extends RequestServiceImpl {

    public CommandRequestService(ModificationRequestStore requestStore, TableStore tableStore,
                                 AttachmentStore attachmentStore,
                                 EntryService entryService, FileService fileService, String orgUrl) {
        super(requestStore, tableStore, attachmentStore, entryService, fileService, orgUrl);
    }

    @Override
    public CommandExecutionRequest addCommandExecution(final String tableType, final String commandName, final String recordId, final ContentSource content, final String fileName, AgUser user, String contentType) {

        // With no user passed, a fixed placeholder user is recorded, so every request carries an
        // author object.
        AgUser stub;
        if (user != null)
            stub = user;
        else
            stub = new AgUser("-1", "mainUser", "-");

        CommandExecutionRequest request = new CommandExecutionRequest(tableType, commandName, recordId, stub, getDevice(), isTimeCheating());
        request.setFileName(fileName);
        // Ready is set before the first save so a request without content is complete at once,
        // while one with content stays not ready until the attachment is stored.
        request.setReady(content == null);
        // The store assigns the request its id and revision here, and the attachment call below
        // depends on both.
        getRequestDao().createModificationRequest(request);
        if (content != null) {
            final String attachmentName = FileNameHelper.getFileNameWithoutExtension(fileName);
            // Base names over 200 characters are replaced by a generated name, e.g. a
            // 250-character name becomes a generated one, while the MIME type is still taken from
            // the full original file name with its extension.
            String name = attachmentName.length() > 200 ? FileNameHelper.generateFileName() : attachmentName;
            String mimeType = FileTypes.getMimeType(fileName);
            try {
                getAttachmentDao().saveAttachment(request.getId(), request.getRevision(), new StreamResource(content, name, mimeType));
            } catch (IOException e) {
                // A failed attachment is logged and reported. The request is left not ready.
                logger.error("Can't save attachment", e);
                // Because this rethrows, the caller never receives the request object, although
                // the request document already exists.
                throw new IllegalStateException("Can't save attachment", e);
            }
            // The request is read back after the attachment write, so the ready flag is set on the
            // stored state rather than on the object built above.
            request = (CommandExecutionRequest) getRequestDao().getModificationRequest(request.getId());
            request.setReady(true);
            getRequestDao().saveModificationRequest(request);
        }
        return request;
    }

    @Override
    public boolean isTimeCheating() {
        // Returns true exactly when the network is reported available and false otherwise; the
        // result is passed into each new request's constructor.
        return ConnectivityUtil.isNetworkAvailable() ? true : false ;
    }

}
