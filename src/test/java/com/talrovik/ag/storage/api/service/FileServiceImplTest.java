/*
 * Saves one picture through FileServiceImpl, backed by in-memory stores and an image scaler that
 * records its calls. Then it checks four things: that the value map was rewritten, that a
 * thumbnail was scaled and stored as a chunk, that the original bytes read back, and that both
 * file containers carry the owner row. The order matters: saveFiles creates the containers, and
 * only the later addEntryIdToFilesSecurityFields call gives them the row id e42.
 */
package com.talrovik.ag.storage.api.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.Table;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import app.media.ImageScaler;
import content.BytesContent;
import storage.service.MemoryEntries;
import storage.service.MemoryStores;

public class FileServiceImplTest {

    private final MemoryStores.Attachments attachments = new MemoryStores.Attachments();
    /**
     * The file store is built on the attachment store, so the test can read thumbnail chunks
     * straight from attachments.chunks.
     */
    private final MemoryStores.Files files = new MemoryStores.Files(attachments);
    private final List<String> scaled = new ArrayList<>();
    /**
     * Each call is recorded as "encoding WxH", for example "png 80x50". The scaler returns the
     * fixed bytes "small", so the stored thumbnail can be compared byte for byte.
     */
    private final ImageScaler scaler = (image, encoding, width, height) -> {
        scaled.add(encoding + " " + width + "x" + height);
        return new ByteArrayInputStream("small".getBytes(StandardCharsets.UTF_8));
    };
    private final FileServiceImpl service = new FileServiceImpl(files, new MemoryStores.Tables(),
            new MemoryEntries(), scaler);

    @Test
    public void aPictureGetsItsThumbnailAndItsOwnerRow() throws Exception {
        Table table = new Table();
        table.setId("t1");
        table.setAppId("demo");
        // A single column, field photo, with data type pictures; its value is a list of file maps.
        table.setColumns(Collections.singletonList(new Column("Photo", "photo", "pictures", new HashMap<>())));
        byte[] picture = "picture bytes".getBytes(StandardCharsets.UTF_8);
        Map<String, Object> file = new HashMap<>();
        file.put("filename", "cat.png");
        file.put("file", new BytesContent(picture));
        Map<String, Object> values = new HashMap<>();
        values.put("photo", new ArrayList<>(Collections.singletonList(file)));

        // The values map is changed in place: the file map gains an "id" and loses its "file"
        // bytes, as the assertions below expect.
        List<FileContainer> saved = service.saveFiles(null, values, table);
        service.addEntryIdToFilesSecurityFields(saved, "e42");

        FileContainer main = saved.get(0);
        assertEquals(main.getId(), file.get("id"));
        assertNull(file.get("file"));
        // Exactly one scale call is expected: encoding png for cat.png, target size 80x50.
        assertEquals(Collections.singletonList("png 80x50"), scaled);
        assertArrayEquals("small".getBytes(StandardCharsets.UTF_8),
                attachments.chunks.get(main.getThumbnailId()).get("$thumbnail.png"));
        assertArrayEquals(picture, IOUtils.toByteArray(service.getFileById(null, main.getId())));
        // Both the thumbnail container and the main container get row e42 from the one
        // addEntryIdToFilesSecurityFields call.
        assertEquals("e42", files.getFileContainerById(main.getThumbnailId()).getFileOwner().getRowId());
        assertEquals("e42", files.getFileContainerById(main.getId()).getFileOwner().getRowId());
    }
}
