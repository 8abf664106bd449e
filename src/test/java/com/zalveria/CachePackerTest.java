/*
 * Runs Main's pack command end to end on two temporary caches, then reopens the destination with a
 * fresh Store to check what landed. The source and the destination hold different bytes in the
 * same indexes: positive in the source, negative in the destination. Each assertion therefore
 * shows which side a file came from, or that it is absent.
 */
package com.zalveria;

import com.zalveria.store.Index;
import com.zalveria.store.Store;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.zalveria.store.StoreTest.newCache;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class CachePackerTest {

    @TempDir
    Path src;
    @TempDir
    Path dst;

    @BeforeEach
    void makeCaches() throws IOException {
        // The pack flags are set through static methods, so they are cleared before each test;
        // otherwise a flag turned on by one test's command would reach the next.
        CachePacker.setItemsPack(false);
        CachePacker.setModelsPack(false);
        CachePacker.setInterfacesPack(false);
        CachePacker.setSpritesPack(false);
        Index[] from = newCache(src, 37).getIndexes();
        from[19].putFile(0, 1, new byte[]{19});
        from[7].putFile(0, 0, new byte[]{7});
        from[2].putFile(0, 0, new byte[]{2});
        // The second byte of each archive is the low 8 bits of its id, so a copied archive shows
        // which source archive it was.
        for (int id : new int[]{1, 3, 548, 600}) {
            from[3].putFile(id, 0, new byte[]{3, (byte) id});
        }
        for (int id : new int[]{2498, 4139, 4146, 4200}) {
            from[8].putFile(id, 0, new byte[]{8, (byte) id});
        }
        Index[] to = newCache(dst, 37).getIndexes();
        to[19].putFile(5, 0, new byte[]{-19});
        to[7].putFile(3, 0, new byte[]{-7});
        to[2].putFile(0, 0, new byte[]{-2});
        to[3].putFile(1, 0, new byte[]{-3});
        to[8].putFile(0, 0, new byte[]{-8});
    }

    @Test
    void packMergesTheChosenIndexes() throws Exception {
        Main.main(new String[]{"pack", src.toString(), dst.toString(), "Items", "Models", "Interfaces", "Sprites"});
        Index[] to = new Store(dst.toString()).getIndexes();
        assertArrayEquals(new byte[]{19}, to[19].getFile(0, 1));
        // Items are replaced as a whole index: the destination's archive 5 is gone, not merged.
        assertFalse(to[19].archiveExists(5));
        assertArrayEquals(new byte[]{7}, to[7].getFile(0));
        assertFalse(to[7].archiveExists(3));
        // Index 2 has no flag on the command line, so the destination's copy stays.
        assertArrayEquals(new byte[]{-2}, to[2].getFile(0));
        // interfaces above the destination's last one are appended, but never 548
        assertArrayEquals(new byte[]{-3}, to[3].getFile(1));
        assertArrayEquals(new byte[]{3, 3}, to[3].getFile(3));
        assertNull(to[3].getFile(548));
        assertArrayEquals(new byte[]{3, (byte) 600}, to[3].getFile(600));
        assertArrayEquals(new byte[]{-8}, to[8].getFile(0));
        assertArrayEquals(new byte[]{8, (byte) 2498}, to[8].getFile(2498));
        // Models 2498, 4146 and 4200 arrive beside the destination's archive 0.
        assertArrayEquals(new byte[]{8, (byte) 4146}, to[8].getFile(4146));
        assertArrayEquals(new byte[]{8, (byte) 4200}, to[8].getFile(4200));
    }

    @Test
    void packWithoutFlagsStillCopiesWatermarksAndKeepsModels() throws Exception {
        Main.main(new String[]{"pack", src.toString(), dst.toString()});
        Index[] to = new Store(dst.toString()).getIndexes();
        assertArrayEquals(new byte[]{8, (byte) 2498}, to[8].getFile(2498));
        // Without Models, 2498 is still copied from the source's models while 4200 stays absent.
        assertNull(to[8].getFile(4200));
        assertArrayEquals(new byte[]{-7}, to[7].getFile(3));
        assertArrayEquals(new byte[]{-19}, to[19].getFile(5));
    }

    @Test
    void packChangesNothingOnAnUnknownFlagOrASourceWithoutCache(@TempDir Path empty) throws Exception {
        // The data file is compared byte for byte, so even one appended sector would fail the
        // test.
        byte[] before = Files.readAllBytes(dst.resolve("main_file_cache.dat2"));
        Main.main(new String[]{"pack", src.toString(), dst.toString(), "Items", "Weather"});
        Main.main(new String[]{"pack", empty.toString(), dst.toString(), "Items"});
        assertArrayEquals(before, Files.readAllBytes(dst.resolve("main_file_cache.dat2")));
    }
}
