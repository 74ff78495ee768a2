package util;

import android.nfc.tech.MifareClassic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import errors.AuthenticationException;
import errors.ReadException;

/**
 * Reads a MIFARE Classic tag sector by sector with the keys given for each sector, decodes the
 * sectors' access conditions and reads the MIFARE application directory (MAD, sector 0).
 */
public class MifareClassicReader {

    /** Who may do something: no one, the holder of key A, of key B, or of either. */
    public enum Permission {
        NEVER, KEY_A, KEY_B, KEY_A_OR_B
    }

    public static class DataBlockAccess {
        public final Permission read;
        public final Permission write;
        public final Permission increment;
        public final Permission decrement;

        DataBlockAccess(Permission read, Permission write, Permission increment, Permission decrement) {
            this.read = read;
            this.write = write;
            this.increment = increment;
            this.decrement = decrement;
        }
    }

    public static class TrailerAccess {
        public final Permission keyARead;
        public final Permission keyAWrite;
        public final Permission accessBitsRead;
        public final Permission accessBitsWrite;
        public final Permission keyBRead;
        public final Permission keyBWrite;

        TrailerAccess(Permission keyARead, Permission keyAWrite, Permission accessBitsRead,
                      Permission accessBitsWrite, Permission keyBRead, Permission keyBWrite) {
            this.keyARead = keyARead;
            this.keyAWrite = keyAWrite;
            this.accessBitsRead = accessBitsRead;
            this.accessBitsWrite = accessBitsWrite;
            this.keyBRead = keyBRead;
            this.keyBWrite = keyBWrite;
        }
    }

    public static class AccessConditions {
        public final DataBlockAccess[] dataBlocks;
        public final TrailerAccess trailer;

        AccessConditions(DataBlockAccess[] dataBlocks, TrailerAccess trailer) {
            this.dataBlocks = dataBlocks;
            this.trailer = trailer;
        }
    }

    private static final Permission N = Permission.NEVER;
    private static final Permission A = Permission.KEY_A;
    private static final Permission B = Permission.KEY_B;
    private static final Permission AB = Permission.KEY_A_OR_B;

    /** Data block access by the condition bits C1C2C3 (index C1*4 + C2*2 + C3), per the MIFARE Classic datasheet. */
    private static final Permission[][] DATA_BLOCK = {
            {AB, AB, AB, AB}, // 000
            {AB, N, N, AB},   // 001
            {AB, N, N, N},    // 010
            {B, B, N, N},     // 011
            {AB, B, N, N},    // 100
            {B, N, N, N},     // 101
            {AB, B, B, AB},   // 110
            {N, N, N, N},     // 111
    };

    /** Sector trailer access by C1C2C3: key A read/write, access bits read/write, key B read/write. */
    private static final Permission[][] TRAILER = {
            {N, A, A, N, A, A},   // 000
            {N, A, A, A, A, A},   // 001
            {N, N, A, N, A, N},   // 010
            {N, B, AB, B, N, B},  // 011
            {N, B, AB, N, N, B},  // 100
            {N, N, AB, B, N, N},  // 101
            {N, N, AB, N, N, N},  // 110
            {N, N, AB, N, N, N},  // 111
    };

    private final MifareClassicConnection connection;
    private final List<Sector> sectors = new ArrayList<>();
    private int[] directory;

    public MifareClassicReader(MifareClassicConnection connection) {
        this.connection = connection;
    }

    public Sector getSector(int index) {
        while (sectors.size() <= index) {
            sectors.add(new Sector(sectors.size()));
        }
        return sectors.get(index);
    }

    /** The application of each sector 1..15 from the MAD: 0 for a free sector, else 0xffff0000 | aid. */
    private int[] directory() throws AuthenticationException, ReadException {
        if (directory == null) {
            Sector mad = getSector(0);
            if (mad.keyA == null && mad.keyB == null) {
                mad.setKeyA(MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
            }
            byte[] block1 = mad.readBlock(1);
            byte[] block2 = mad.readBlock(2);
            byte[] entries = new byte[32];
            System.arraycopy(block1, 0, entries, 0, 16);
            System.arraycopy(block2, 0, entries, 16, 16);
            int[] result = new int[15];
            for (int sector = 1; sector <= 15; sector++) {
                int aid = (entries[sector * 2] & 0xFF) | ((entries[sector * 2 + 1] & 0xFF) << 8);
                result[sector - 1] = aid == 0 ? 0 : (0xffff0000 | aid);
            }
            directory = result;
        }
        return directory;
    }

    /** The applications of the MAD, each once (0xffff0000 | aid). */
    public int[] readApplicationDirectory() throws AuthenticationException, ReadException {
        Set<Integer> applications = new LinkedHashSet<>();
        for (int entry : directory()) {
            if (entry != 0) {
                applications.add(entry);
            }
        }
        int[] result = new int[applications.size()];
        int i = 0;
        for (int application : applications) {
            result[i++] = application;
        }
        return result;
    }

    /** The sectors the MAD gives to application (as readApplicationDirectory returns it). */
    public int[] getApplicationSectors(int application) throws AuthenticationException, ReadException {
        int[] entries = directory();
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == application) {
                found.add(i + 1);
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = found.get(i);
        }
        return result;
    }

    /** One sector: the keys that open it, its blocks and its access conditions. */
    public class Sector {
        private final int index;
        private byte[] keyA;
        private byte[] keyB;

        Sector(int index) {
            this.index = index;
        }

        /** Checks key as the sector's key A and keeps it. */
        public void setKeyA(byte[] key) throws AuthenticationException, ReadException {
            connection.authenticate(index, key, true);
            keyA = key;
        }

        /** Checks key as the sector's key B and keeps it. */
        public void setKeyB(byte[] key) throws AuthenticationException, ReadException {
            connection.authenticate(index, key, false);
            keyB = key;
        }

        /** Reads block (its index within the sector) with key A, or key B when only that is known. */
        public byte[] readBlock(int block) throws AuthenticationException, ReadException {
            if (keyA != null) {
                connection.authenticate(index, keyA, true);
            } else if (keyB != null) {
                connection.authenticate(index, keyB, false);
            } else {
                throw new AuthenticationException("no key for sector " + index);
            }
            return connection.readBlock(index, block);
        }

        /** Decoded from the access bits in bytes 6 to 8 of the sector trailer. */
        public AccessConditions getAccessConditions() throws AuthenticationException, ReadException {
            byte[] trailer = readBlock(connection.getBlockCountInSector(index) - 1);
            int b7 = trailer[7] & 0xFF;
            int b8 = trailer[8] & 0xFF;
            int[] conditions = new int[4];
            for (int group = 0; group < 4; group++) {
                int c1 = (b7 >> (4 + group)) & 1;
                int c2 = (b8 >> group) & 1;
                int c3 = (b8 >> (4 + group)) & 1;
                conditions[group] = c1 * 4 + c2 * 2 + c3;
            }
            DataBlockAccess[] data = new DataBlockAccess[3];
            for (int group = 0; group < 3; group++) {
                Permission[] p = DATA_BLOCK[conditions[group]];
                data[group] = new DataBlockAccess(p[0], p[1], p[2], p[3]);
            }
            Permission[] t = TRAILER[conditions[3]];
            return new AccessConditions(data, new TrailerAccess(t[0], t[1], t[2], t[3], t[4], t[5]));
        }
    }
}
