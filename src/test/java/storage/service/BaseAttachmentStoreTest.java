/*
 * Tests that an attachment bigger than one chunk is written by the base attachment store as
 * several named chunks in the in-memory store. It then checks that it reads back as a single
 * stream with the full length, content type and bytes.
 */
package storage.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talrovik.ag.storage.api.entity.NamedInputStream;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import app.resource.StreamResource;
import content.BytesContent;

public class BaseAttachmentStoreTest {

  @Test
  public void anAttachmentWrittenInChunksReadsBackWhole() throws Exception {
    // 20 MiB plus 5 bytes, which the store splits into the chunks "clip" and "clip.1". The fixed
    // seed 7 gives the same bytes on every run.
    byte[] data = new byte[20 * 1024 * 1024 + 5];
    new Random(7).nextBytes(data);
    MemoryStores.Attachments store = new MemoryStores.Attachments();

    store.saveAttachment("f1", "1-a", new StreamResource(new BytesContent(data), "clip", "video/mp4"));

    assertEquals(new HashSet<>(Arrays.asList("clip", "clip.1")), store.chunks.get("f1").keySet());
    NamedInputStream stream = store.getAttachmentStream(store.document("f1", new HashMap<>()), "clip");
    assertEquals(data.length, stream.getContentLength());
    assertEquals("video/mp4", stream.getContentType());
    assertArrayEquals(data, IOUtils.toByteArray(stream));
  }
}
