/*
 * Keeps one index's reference table in memory and moves archives through the owning Store. decode
 * fills the table when the Store opens. packIndex and putArchive copy stored bytes and entries
 * from the index with the same id in another Store, and putFile rebuilds an archive's container
 * from its files. Each change reaches disk in two steps: Store.write for the archive bytes, then
 * rewriteTable for the table. A caller that passes rewriteTable false must call it later, or the
 * archive stays missing from the stored table.
 */
package com.zalveria.store;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * One index of a cache and its reference table: for each archive its name hash, CRC, whirlpool
 * digest, revision and files. The table is kept in memory and written by rewriteTable.
 */
public class Index {

    /**
     * A table entry. Entries are replaced, never changed, so one may be shared with another cache.
     */
    static class Archive {
        int nameHash;
        int crc;
        /**
         * 64 bytes, the size of a whirlpool digest; it stays zero unless whirlpool is set.
         */
        byte[] digest = new byte[64];
        int revision;
        /** File id to file name hash, in id order. */
        TreeMap<Integer, Integer> files = new TreeMap<>();
    }

    private final Store store;
    private final int id;
    /**
     * These are the defaults for an index with no stored table; decode and packIndex overwrite
     * them, and rewriteTable may raise protocol to 7.
     */
    int protocol = 6;
    int revision;
    boolean named;
    boolean whirlpool;
    /**
     * This is the compression of the stored table itself (2 is gzip); putFile takes the archives'
     * compression separately.
     */
    int compression = 2;
    private TreeMap<Integer, Archive> archives = new TreeMap<>();

    Index(Store store, int id) {
        this.store = store;
        this.id = id;
    }

    /**
     * Makes this index a copy of the same index in from. With checkCRC an archive whose CRC already
     * matches is not written again.
     */
    public boolean packIndex(Store from, boolean checkCRC) throws IOException {
        Index source = from.getIndexes()[id];
        protocol = source.protocol;
        revision = source.revision;
        named = source.named;
        whirlpool = source.whirlpool;
        compression = source.compression;
        // The previous entries serve only the CRC comparison. Archives missing from the source
        // drop out of the new table, though their stored bytes are not removed.
        TreeMap<Integer, Archive> old = archives;
        archives = new TreeMap<>();
        for (int archiveId : source.archives.keySet()) {
            copy(source, archiveId, old.get(archiveId), checkCRC);
        }
        return rewriteTable();
    }

    /**
     * Copies one archive, its stored bytes and its table entry, from the same index in from.
     */
    public boolean putArchive(int archiveId, Store from, boolean rewriteTable, boolean checkCRC) throws IOException {
        Index source = from.getIndexes()[id];
        if (!source.archiveExists(archiveId)) {
            return false;
        }
        copy(source, archiveId, archives.get(archiveId), checkCRC);
        // With rewriteTable false the result is true and no table is written.
        return !rewriteTable || rewriteTable();
    }

    private void copy(Index source, int archiveId, Archive old, boolean checkCRC) throws IOException {
        Archive archive = source.archives.get(archiveId);
        // With checkCRC, an existing entry whose CRC equals the source's skips the byte copy, yet
        // the source entry still replaces it, bringing its revision and name hashes.
        if (!checkCRC || old == null || old.crc != archive.crc) {
            byte[] stored = source.store.read(source.id, archiveId);
            // A source archive that is listed but has no stored bytes still gets its entry copied.
            if (stored != null) {
                store.write(id, archiveId, stored);
            }
        }
        archives.put(archiveId, archive);
    }

    public int getLastArchiveId() {
        return archives.isEmpty() ? -1 : archives.lastKey();
    }

    public boolean archiveExists(int archiveId) {
        return archives.containsKey(archiveId);
    }

    public byte[] getFile(int archiveId) throws IOException {
        return getFile(archiveId, 0);
    }

    /**
     * The decompressed file, or null when the archive or the file is absent.
     */
    public byte[] getFile(int archiveId, int fileId) throws IOException {
        Archive archive = archives.get(archiveId);
        // The whole archive is read and split even for one file; a fileId that is not in the
        // archive gives null.
        return archive == null ? null : files(archiveId, archive).get(fileId);
    }

    /**
     * Puts the file, gzip compressed, and writes the table. False when it could not.
     */
    public boolean putFile(int archiveId, int fileId, byte[] data) {
        try {
            // The defaults are gzip, no keys, the table written, the CRC checked and the name
            // hashes left as they are.
            return putFile(archiveId, fileId, 2, data, null, true, true, -1, -1);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts one file into a new or existing archive, keeping the archive's other files. A name hash
     * of -1 keeps the current one. The keys are not used: nothing is stored encrypted.
     */
    public boolean putFile(int archiveId, int fileId, int compression, byte[] data, int[] keys, boolean rewriteTable,
                           boolean checkCRC, int archiveNameHash, int fileNameHash) throws IOException {
        if (data == null) {
            return false;
        }
        Archive old = archives.get(archiveId);
        // Existing files are decoded first so they are packed again beside the new one; the same
        // fileId is overwritten.
        TreeMap<Integer, byte[]> contents = old == null ? new TreeMap<>() : files(archiveId, old);
        contents.put(fileId, data);
        Archive archive = new Archive();
        for (int file : contents.keySet()) {
            // Kept files carry over their name hashes; a new file gets 0 unless fileNameHash is
            // given below.
            archive.files.put(file, old == null ? 0 : old.files.getOrDefault(file, 0));
        }
        if (old != null) {
            archive.nameHash = old.nameHash;
            archive.revision = old.revision;
        }
        if (archiveNameHash != -1) {
            archive.nameHash = archiveNameHash;
        }
        if (fileNameHash != -1) {
            archive.files.put(fileId, fileNameHash);
        }
        byte[] container = Container.compress(compression, join(contents));
        CRC32 crc = new CRC32();
        crc.update(container);
        archive.crc = (int) crc.getValue();
        // With checkCRC and an unchanged CRC nothing is written and the old entry stays, so the
        // revision does not move. Otherwise the revision rises by 1 before it is stored.
        if (!checkCRC || old == null || old.crc != archive.crc) {
            archive.revision++;
            if (whirlpool) {
                WhirlpoolDigest digest = new WhirlpoolDigest();
                digest.update(container, 0, container.length);
                digest.doFinal(archive.digest, 0);
            }
            // Stored bytes are the container plus the revision's low 16 bits, big-endian; the CRC
            // and the digest cover only the container. Example: revision 258 appends 0x01 0x02.
            byte[] stored = Arrays.copyOf(container, container.length + 2);
            stored[container.length] = (byte) (archive.revision >> 8);
            stored[container.length + 1] = (byte) archive.revision;
            store.write(id, archiveId, stored);
            archives.put(archiveId, archive);
        }
        return !rewriteTable || rewriteTable();
    }

    /**
     * An archive with one file is that file. With several, the data of each file in one stripe,
     * then each file's size less the one before it, then the stripe count 1.
     */
    private static byte[] join(TreeMap<Integer, byte[]> contents) throws IOException {
        // A single file is stored with no size table and no stripe byte, which files recognises
        // because the table lists one file.
        if (contents.size() == 1) {
            return contents.firstEntry().getValue();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (byte[] file : contents.values()) {
            out.write(file);
        }
        int previous = 0;
        // Example: files of 3 and 5 bytes give 8 data bytes, then the ints 3 and 2, then the byte
        // 1, for 17 bytes in all.
        for (byte[] file : contents.values()) {
            out.writeInt(file.length - previous);
            previous = file.length;
        }
        out.writeByte(1);
        return bytes.toByteArray();
    }

    /**
     * The files of an archive by id, read from its stored bytes; none when they are absent.
     */
    private TreeMap<Integer, byte[]> files(int archiveId, Archive archive) throws IOException {
        TreeMap<Integer, byte[]> contents = new TreeMap<>();
        byte[] stored = store.read(id, archiveId);
        // An archive whose table lists no files gives an empty map without being decompressed.
        if (stored == null || archive.files.isEmpty()) {
            return contents;
        }
        byte[] data = Container.decompress(stored);
        int count = archive.files.size();
        if (count == 1) {
            contents.put(archive.files.firstKey(), data);
            return contents;
        }
        // The last byte is the stripe count, and before it lie stripes × count ints. In the
        // 17-byte example there is 1 stripe of 2 files, so the table starts at 17 - 1 - 8 = 8.
        int stripes = data[data.length - 1] & 0xff;
        ByteBuffer table = ByteBuffer.wrap(data, data.length - 1 - stripes * count * 4, stripes * count * 4);
        int[] sizes = new int[count];
        byte[][] parts = new byte[count][];
        Arrays.setAll(parts, file -> new byte[0]);
        for (int stripe = 0, offset = 0; stripe < stripes; stripe++) {
            int size = 0;
            for (int file = 0; file < count; file++) {
                // Each int is added to the previous file's size within the stripe, undoing join's
                // differences: 3 then 2 gives sizes 3 and 5.
                size += table.getInt();
                sizes[file] = size;
            }
            for (int file = 0; file < count; file++) {
                byte[] part = parts[file];
                // Each stripe's chunk is appended to what the file gathered from earlier stripes,
                // while the data offset runs on through all stripes in file order.
                parts[file] = Arrays.copyOf(part, part.length + sizes[file]);
                System.arraycopy(data, offset, parts[file], part.length, sizes[file]);
                offset += sizes[file];
            }
        }
        int file = 0;
        // Parts are matched to file ids in ascending id order, the order in which join wrote them.
        for (int fileId : archive.files.keySet()) {
            contents.put(fileId, parts[file++]);
        }
        return contents;
    }

    /**
     * Writes the reference table to main_file_cache.idx255. A table whose archive ids step by more
     * than two bytes hold is written as protocol 7.
     */
    public boolean rewriteTable() throws IOException {
        int previous = 0;
        for (int archiveId : archives.keySet()) {
            // Example: archive ids 0 and 70000 differ by more than 0xffff, so the table moves to
            // protocol 7 and that step is written as an int. The index keeps protocol 7 for later
            // writes.
            if (archiveId - previous > 0xffff) {
                protocol = 7;
            }
            previous = archiveId;
        }
        if (archives.size() > 0xffff) {
            protocol = 7;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(protocol);
        if (protocol >= 6) {
            out.writeInt(revision);
        }
        out.writeByte((named ? 1 : 0) | (whirlpool ? 2 : 0));
        writeCount(out, archives.size());
        previous = 0;
        for (int archiveId : archives.keySet()) {
            writeCount(out, archiveId - previous);
            previous = archiveId;
        }
        // Each column covers all archives in id order, and the columns come in a fixed order: name
        // hashes when named, CRCs, digests when whirlpool, revisions, file counts, file id steps,
        // then file name hashes. decode reads them in that same order.
        if (named) {
            for (Archive archive : archives.values()) {
                out.writeInt(archive.nameHash);
            }
        }
        for (Archive archive : archives.values()) {
            out.writeInt(archive.crc);
        }
        if (whirlpool) {
            for (Archive archive : archives.values()) {
                out.write(archive.digest);
            }
        }
        for (Archive archive : archives.values()) {
            out.writeInt(archive.revision);
        }
        for (Archive archive : archives.values()) {
            writeCount(out, archive.files.size());
        }
        for (Archive archive : archives.values()) {
            previous = 0;
            for (int fileId : archive.files.keySet()) {
                writeCount(out, fileId - previous);
                previous = fileId;
            }
        }
        if (named) {
            for (Archive archive : archives.values()) {
                for (int nameHash : archive.files.values()) {
                    out.writeInt(nameHash);
                }
            }
        }
        // The table is written to index 255 under this index's id, compressed with the table's own
        // compression.
        store.write(255, id, Container.compress(compression, bytes.toByteArray()));
        return true;
    }

    private void writeCount(DataOutputStream out, int value) throws IOException {
        // Values up to 0x7fff stay 2 bytes even under protocol 7. This keeps the first byte's high
        // bit clear so readCount can tell the two forms apart. Below protocol 7 only the low 16
        // bits are written.
        if (protocol >= 7 && value > 0x7fff) {
            out.writeInt(value | 0x80000000);
        } else {
            out.writeShort(value);
        }
    }

    private int readCount(ByteBuffer in) {
        // The first byte is peeked: if its high bit is set, the count takes 4 bytes and that bit
        // is masked off.
        if (protocol >= 7 && in.get(in.position()) < 0) {
            return in.getInt() & 0x7fffffff;
        }
        return in.getShort() & 0xffff;
    }

    /**
     * Reads the table from its stored bytes in main_file_cache.idx255.
     */
    void decode(byte[] stored) throws IOException {
        // The first stored byte is the container's compression, kept so that rewriteTable
        // compresses the table the same way.
        compression = stored[0];
        ByteBuffer in = ByteBuffer.wrap(Container.decompress(stored));
        protocol = in.get() & 0xff;
        revision = protocol >= 6 ? in.getInt() : 0;
        // Flag bit 1 means name hashes are present and bit 2 means whirlpool digests are present.
        int flags = in.get();
        named = (flags & 1) != 0;
        whirlpool = (flags & 2) != 0;
        Archive[] entries = new Archive[readCount(in)];
        // Archive ids are stored as steps from the previous id, and entries keeps the read order
        // for the columns that follow.
        for (int i = 0, archiveId = 0; i < entries.length; i++) {
            archiveId += readCount(in);
            entries[i] = new Archive();
            archives.put(archiveId, entries[i]);
        }
        if (named) {
            for (Archive archive : entries) {
                archive.nameHash = in.getInt();
            }
        }
        for (Archive archive : entries) {
            archive.crc = in.getInt();
        }
        if (whirlpool) {
            for (Archive archive : entries) {
                in.get(archive.digest);
            }
        }
        for (Archive archive : entries) {
            archive.revision = in.getInt();
        }
        int[] fileCounts = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            fileCounts[i] = readCount(in);
        }
        for (int i = 0; i < entries.length; i++) {
            // File ids are stepped the same way within each archive, and their name hashes stay 0
            // when the table is not named.
            for (int file = 0, fileId = 0; file < fileCounts[i]; file++) {
                fileId += readCount(in);
                entries[i].files.put(fileId, 0);
            }
        }
        if (named) {
            for (Archive archive : entries) {
                for (int fileId : archive.files.keySet()) {
                    archive.files.put(fileId, in.getInt());
                }
            }
        }
    }
}
