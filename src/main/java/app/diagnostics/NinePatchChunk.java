/*
 * Reads a serialized nine-patch chunk from a byte array, in the device's native byte order, into
 * stretch divisions, colors and padding.
 */
package app.diagnostics;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {
    public int[] xDivs;
    public int[] yDivs;
    public int[] colors;
    public Rect padding = new Rect();


    private static void checkPatchValue(int x) {
        // Rejects zero or odd counts: 4 passes, while 3 and 0 throw.
        if (x == 0 || (x & 0x01) != 0) {
            throw new RuntimeException("invalid nine-patch: " + x);

        }
    }

    public static NinePatchChunk parseChunk(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        
        // A zero first byte means there is no chunk, and null is returned.
        if (buffer.get() == 0) return null;
        
        NinePatchChunk chunk = new NinePatchChunk();
        chunk.xDivs = new int[buffer.get()];
        chunk.yDivs = new int[buffer.get()];
        chunk.colors = new int[buffer.get()];
        
        // Only the two division counts are validated; the color count may be any value.
        checkPatchValue(chunk.xDivs.length);
        checkPatchValue(chunk.yDivs.length);

        // The header is four count bytes, two skipped ints, four padding ints and one skipped int,
        // followed by the arrays. Counts of 2, 2 and 9 read 32 + 52 = 84 bytes.
        buffer.getInt(); // skip
        buffer.getInt(); // skip

        chunk.padding.left = buffer.getInt();
        chunk.padding.right = buffer.getInt();
        chunk.padding.top = buffer.getInt();
        chunk.padding.bottom = buffer.getInt();
        
        buffer.getInt(); // skip
        
        readInts(chunk.xDivs, buffer);
        readInts(chunk.yDivs, buffer);
        readInts(chunk.colors, buffer);

        return chunk;
    }
    
    private static void readInts(int[] array, ByteBuffer buffer) {
    	int count = array.length;
    	for (int i = 0; i < count; i++) {
    		array[i] = buffer.getInt();
		}
    }
}
