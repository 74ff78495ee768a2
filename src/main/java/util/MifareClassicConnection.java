package util;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import java.io.IOException;

import errors.AuthenticationException;
import errors.ReadException;

/**
 * A connection to a MIFARE Classic tag: authenticating sectors and reading blocks, with failures as
 * AuthenticationException and ReadException.
 */
public class MifareClassicConnection {

    private final MifareClassic tag;

    public MifareClassicConnection(Tag tag) {
        this.tag = MifareClassic.get(tag);
    }

    public void connect() throws IOException {
        tag.connect();
    }

    public void close() throws IOException {
        tag.close();
    }

    public int getSectorCount() {
        return tag.getSectorCount();
    }

    public int getBlockCountInSector(int sector) {
        return tag.getBlockCountInSector(sector);
    }

    /** Authenticates sector with key, as key A or key B. */
    public void authenticate(int sector, byte[] key, boolean keyA) throws AuthenticationException, ReadException {
        boolean ok;
        try {
            ok = keyA ? tag.authenticateSectorWithKeyA(sector, key) : tag.authenticateSectorWithKeyB(sector, key);
        } catch (IOException e) {
            throw new ReadException("sector " + sector + ": " + e.getMessage(), e);
        }
        if (!ok) {
            throw new AuthenticationException("sector " + sector + " refused key " + (keyA ? "A" : "B"));
        }
    }

    /** Reads block of sector (its index within the sector); the sector must be authenticated. */
    public byte[] readBlock(int sector, int block) throws ReadException {
        try {
            return tag.readBlock(tag.sectorToBlock(sector) + block);
        } catch (IOException e) {
            throw new ReadException("sector " + sector + " block " + block + ": " + e.getMessage(), e);
        }
    }
}
