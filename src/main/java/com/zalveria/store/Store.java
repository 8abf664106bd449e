/*
 * Gives Index access to archives by number in a cache folder. read follows an archive's pointer in
 * its idx file through a chain of sectors in main_file_cache.dat2. write lays a new chain at the
 * end of that file and points the archive at it. The constructor opens the data file and idx255,
 * then builds one Index per 6-byte entry of idx255 and decodes its reference table; other idx
 * files are opened on first use and kept open in idxFiles.
 */
package com.zalveria.store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache folder: main_file_cache.dat2 holds the data in sectors of 520 bytes, main_file_cache.idxN
 * points each archive of index N at its first sector, and main_file_cache.idx255 does the same for
 * the reference tables.
 */
public class Store {

    private static final int SECTOR = 520;

    private final File folder;
    private final RandomAccessFile data;
    private final Map<Integer, RandomAccessFile> idxFiles = new HashMap<>();
    private Index[] indexes;

    /**
     * The path may end with "/" or not. A folder without main_file_cache.dat2 or
     * main_file_cache.idx255 is not a cache.
     */
    public Store(String path) throws IOException {
        folder = new File(path);
        File dat2 = new File(folder, "main_file_cache.dat2");
        File idx255 = new File(folder, "main_file_cache.idx255");
        if (!dat2.isFile() || !idx255.isFile()) {
            throw new FileNotFoundException("No cache in " + path);
        }
        data = new RandomAccessFile(dat2, "rw");
        idxFiles.put(255, new RandomAccessFile(idx255, "rw"));
        // Each idx255 entry is 6 bytes, so a 222-byte idx255 gives 37 indexes, whether or not each
        // has a table.
        indexes = new Index[(int) (idx255.length() / 6)];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = new Index(this, i);
            byte[] table = read(255, i);
            if (table != null) {
                indexes[i].decode(table);
            }
        }
    }

    public Index[] getIndexes() {
        return indexes;
    }

    /**
     * Gives index id an empty reference table and no archives. An id past the last index adds it.
     */
    public void resetIndex(int id, boolean named, boolean whirlpool, int tableCompression) throws IOException {
        int count = indexes.length;
        if (id >= count) {
            indexes = Arrays.copyOf(indexes, id + 1);
            // The indexes skipped over to reach id get empty entries in memory only; id alone gets
            // an idx file and a stored table.
            for (int i = count; i < id; i++) {
                indexes[i] = new Index(this, i);
            }
        }
        Index index = new Index(this, id);
        index.named = named;
        index.whirlpool = whirlpool;
        index.compression = tableCompression;
        indexes[id] = index;
        // Truncating the idx file removes every archive pointer, while the archives' sectors stay
        // in the data file.
        idx(id, true).setLength(0);
        index.rewriteTable();
    }

    private RandomAccessFile idx(int index, boolean create) throws IOException {
        RandomAccessFile file = idxFiles.get(index);
        if (file == null) {
            File path = new File(folder, "main_file_cache.idx" + index);
            if (create || path.isFile()) {
                file = new RandomAccessFile(path, "rw");
                idxFiles.put(index, file);
            }
        }
        return file;
    }

    /**
     * The stored bytes of an archive (index 255: a reference table), or null when it is absent.
     */
    byte[] read(int index, int archive) throws IOException {
        RandomAccessFile idx = idx(index, false);
        // An archive past the end of the idx file, or an idx file that does not exist, reads as
        // absent.
        if (idx == null || archive * 6L + 6 > idx.length()) {
            return null;
        }
        byte[] entry = new byte[6];
        idx.seek(archive * 6L);
        idx.readFully(entry);
        int size = u24(entry, 0);
        int sector = u24(entry, 3);
        // write never uses sector 0, so a 0 in either field marks an archive with no data.
        if (size == 0 || sector == 0) {
            return null;
        }
        byte[] out = new byte[size];
        // The sector header holds the archive id (4 bytes above 65535, else 2), the part number
        // (2), the next sector (3) and the index (1), and the rest of the 520 bytes is data.
        // Example: 1000 bytes of archive 5 take 512 and then 488 bytes in two sectors.
        int header = archive > 65535 ? 10 : 8;
        byte[] buffer = new byte[SECTOR];
        for (int part = 0, position = 0; position < size; part++) {
            int length = Math.min(size - position, SECTOR - header);
            data.seek((long) sector * SECTOR);
            // The last sector is read only as far as its data goes.
            data.readFully(buffer, 0, header + length);
            ByteBuffer in = ByteBuffer.wrap(buffer);
            int sectorArchive = header == 10 ? in.getInt() : in.getShort() & 0xffff;
            int sectorPart = in.getShort() & 0xffff;
            int next = u24(buffer, header - 4);
            // Each sector must name this archive, this part modulo 65536 and this index, or the
            // chain is rejected.
            if (sectorArchive != archive || sectorPart != (part & 0xffff) || (buffer[header - 1] & 0xff) != index) {
                throw new IOException("Bad sector " + sector + " for archive " + archive + " of index " + index);
            }
            System.arraycopy(buffer, header, out, position, length);
            position += length;
            sector = next;
        }
        return out;
    }

    /**
     * Appends the bytes as a new chain of sectors at the end of main_file_cache.dat2.
     */
    void write(int index, int archive, byte[] bytes) throws IOException {
        // The first sector is the first one at or past the end of the data, rounded up to a whole
        // sector and never 0: a 1040-byte file gives 2 and an empty one gives 1.
        int sector = (int) Math.max(1, (data.length() + SECTOR - 1) / SECTOR);
        RandomAccessFile idx = idx(index, true);
        int header = archive > 65535 ? 10 : 8;
        for (int part = 0, position = 0, current = sector; position < bytes.length; part++) {
            int length = Math.min(bytes.length - position, SECTOR - header);
            // The sectors of a chain are contiguous, and the last one points to 0.
            int next = position + length < bytes.length ? current + 1 : 0;
            ByteBuffer out = ByteBuffer.allocate(header + length);
            if (header == 10) {
                out.putInt(archive);
            } else {
                out.putShort((short) archive);
            }
            out.putShort((short) part).put((byte) (next >> 16)).putShort((short) next).put((byte) index);
            out.put(bytes, position, length);
            data.seek((long) current * SECTOR);
            data.write(out.array());
            position += length;
            current = next;
        }
        // The idx entry is written after the data; the archive's earlier chain stays in the data
        // file.
        idx.seek(archive * 6L);
        idx.write(new byte[]{(byte) (bytes.length >> 16), (byte) (bytes.length >> 8), (byte) bytes.length,
                (byte) (sector >> 16), (byte) (sector >> 8), (byte) sector});
    }

    private static int u24(byte[] b, int offset) {
        return (b[offset] & 0xff) << 16 | (b[offset + 1] & 0xff) << 8 | b[offset + 2] & 0xff;
    }
}
