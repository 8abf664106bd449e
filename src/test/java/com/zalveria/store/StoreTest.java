/*
 * Tests the on-disk cache store by writing archives through indexes, then reading back both the
 * decoded files and the raw bytes of the data and index files. newCache, which other tests share,
 * builds an empty cache. The tests then check sector layout, reference table contents, multi-file
 * archives, compression formats and archive ids above 65535.
 */
package com.zalveria.store;

import org.bouncycastle.crypto.digests.WhirlpoolDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

public class StoreTest {

    @TempDir
    Path dir;

    /** An empty cache of the given number of indexes, made the way a new cache is filled. */
    public static Store newCache(Path dir, int indexes) throws IOException {
        // The data file and index 255 must exist before Store opens, so both are created empty.
        Files.write(dir.resolve("main_file_cache.dat2"), new byte[0]);
        Files.write(dir.resolve("main_file_cache.idx255"), new byte[0]);
        Store store = new Store(dir.toString());
        for (int i = 0; i < indexes; i++) {
            store.resetIndex(i, false, false, 2);
        }
        return store;
    }

    @Test
    void namedTableWithDigestsIsWrittenInTheCacheFormat() throws IOException {
        Store store = newCache(dir, 0);
        store.resetIndex(0, true, true, 0);
        store.getIndexes()[0].putFile(0, 0, 0, new byte[]{1, 2, 3}, null, true, false, 77, 88);

        byte[] container = {0, 0, 0, 0, 3, 1, 2, 3};
        CRC32 crc = new CRC32();
        crc.update(container);
        byte[] digest = new byte[64];
        WhirlpoolDigest whirlpool = new WhirlpoolDigest();
        whirlpool.update(container, 0, container.length);
        whirlpool.doFinal(digest, 0);
        // The table opens with the same header as the container above: a zero byte and a 4-byte
        // length, here 94 = 99 - 5. The ints 77 and 88 are the values passed to putFile, stored
        // around the CRC32 and the 64-byte Whirlpool digest of the archive's container.
        ByteBuffer table = ByteBuffer.allocate(99).put(new byte[]{0, 0, 0, 0, 94, 6, 0, 0, 0, 0, 3, 0, 1, 0, 0})
                .putInt(77).putInt((int) crc.getValue()).put(digest).putInt(1).putShort((short) 1).putShort((short) 0).putInt(88);
        byte[] dat2 = Files.readAllBytes(dir.resolve("main_file_cache.dat2"));
        // sector 1: the empty table; sector 2: the archive with its revision trailer; sector 3: the table
        assertArrayEquals(new byte[]{0, 0, 10, 0, 0, 2}, Files.readAllBytes(dir.resolve("main_file_cache.idx0")));
        // Sectors are 520 bytes, so sector 2 starts at 1040; an 8-byte header, all zero here,
        // comes before the 10 stored bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 2, 3, 0, 1}, Arrays.copyOfRange(dat2, 1040, 1058));
        assertArrayEquals(new byte[]{0, 0, 99, 0, 0, 3}, Files.readAllBytes(dir.resolve("main_file_cache.idx255")));
        // Sector 3 starts at 1560, and its header's last byte is 255 where sector 2's was 0.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, (byte) 255}, Arrays.copyOfRange(dat2, 1560, 1568));
        assertArrayEquals(table.array(), Arrays.copyOfRange(dat2, 1568, 1667));
    }

    @Test
    void multiFileArchivesKeepTheirOtherFiles() throws IOException {
        Store store = newCache(dir, 1);
        Index index = store.getIndexes()[0];
        index.putFile(4, 0, new byte[]{1, 2});
        index.putFile(4, 1, new byte[]{3});
        // Writing file 1 again replaces it while file 0 stays. The store reopened through a path
        // ending in '/' must still read both.
        index.putFile(4, 1, new byte[]{4, 5, 6});
        Index reopened = new Store(dir + "/").getIndexes()[0];
        assertArrayEquals(new byte[]{1, 2}, reopened.getFile(4));
        assertArrayEquals(new byte[]{4, 5, 6}, reopened.getFile(4, 1));
        assertEquals(null, reopened.getFile(4, 2));

        // two stripes: file 0 is "ab" + "c", file 1 is "x" + "yz"
        byte[] striped = {'a', 'b', 'x', 'c', 'y', 'z', 0, 0, 0, 2, -1, -1, -1, -1, 0, 0, 0, 1, 0, 0, 0, 1, 2};
        // Writes the archive directly, without putFile, so the given stripe layout is what gets
        // read.
        store.write(0, 4, Container.compress(0, striped));
        assertArrayEquals("abc".getBytes(), index.getFile(4, 0));
        assertArrayEquals("xyz".getBytes(), index.getFile(4, 1));
    }

    @Test
    void eachCompressionIsStoredInItsOwnFormat() throws IOException {
        Store store = newCache(dir, 3);
        byte[] data = "a file that is long enough to be worth compressing, compressing".getBytes();
        for (int compression = 0; compression < 3; compression++) {
            store.getIndexes()[compression].putFile(0, 0, compression, data, null, true, false, -1, -1);
        }
        Store reopened = new Store(dir.toString());
        for (int compression = 0; compression < 3; compression++) {
            assertArrayEquals(data, reopened.getIndexes()[compression].getFile(0));
            // Byte 0 of each raw container equals the compression number passed to putFile.
            assertEquals(compression, reopened.read(compression, 0)[0]);
        }
        // bzip2 is stored without "BZh1": the block starts at once; gzip is a whole stream
        assertArrayEquals("1AY&SY".getBytes(), Arrays.copyOfRange(reopened.read(1, 0), 9, 15));
        assertArrayEquals(new byte[]{31, -117}, Arrays.copyOfRange(reopened.read(2, 0), 9, 11));
    }

    @Test
    void archiveIdsAbove65535SpanSectorsWithWideHeadersAndProtocol7() throws IOException {
        Store store = newCache(dir, 1);
        // 2000 bytes from a fixed seed cannot fit one 520-byte sector, so the archive spans
        // several.
        byte[] data = new byte[2000];
        new Random(1).nextBytes(data);
        store.getIndexes()[0].putFile(70000, 0, 0, data, null, true, false, -1, -1);
        Store reopened = new Store(dir.toString());
        assertArrayEquals(data, reopened.getIndexes()[0].getFile(70000));
        assertEquals(7, Container.decompress(reopened.read(255, 0))[0]);
        try (RandomAccessFile dat2 = new RandomAccessFile(dir.resolve("main_file_cache.dat2").toFile(), "r")) {
            // Sector 1 holds the table, so the archive starts at sector 2, whose header opens with
            // the full id 70000 as a 4-byte int.
            dat2.seek(2 * 520);
            assertEquals(70000, dat2.readInt());
        }
    }
}
