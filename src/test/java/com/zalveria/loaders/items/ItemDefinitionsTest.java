/*
 * Tests item definitions on a cache built in a temporary directory. One test runs the program's
 * "item" command on a hand-made item and checks the models and the new item it writes. The other
 * checks that a decoded item encodes back to the same bytes.
 */
package com.zalveria.loaders.items;

import com.zalveria.Main;
import com.zalveria.store.Index;
import com.zalveria.store.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import static com.zalveria.store.StoreTest.newCache;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ItemDefinitionsTest {

    /**
     * JUnit gives each test a fresh empty directory, so every cache starts from nothing.
     */
    @TempDir
    Path dir;

    /** Numbers are single bytes, strings are followed by their 0 byte. */
    private static byte[] bytes(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value instanceof String) {
                out.writeBytes(((String) value).getBytes());
                out.write(0);
            } else {
                // out.write keeps only the low 8 bits, so 255 becomes a single 0xFF byte.
                out.write((Integer) value);
            }
        }
        return out.toByteArray();
    }

    @Test
    void itemMakesANewItemFromAnExistingOne() throws Exception {
        // Index 19 exists only because twenty indexes are made; archive 10 in index 7 sets the
        // last model id before the command runs.
        Index[] indexes = newCache(dir, 20).getIndexes();
        indexes[7].putFile(10, 0, new byte[]{1});
        byte[] item = bytes(1, 0, 5, 2, "Mask", 40, 1, 0, 1, 0, 2, 35, "Wear", 249, 1, 0, 0, 0, 7, 0, 0, 0, 9, 0);
        indexes[19].putFile(0, 0, bytes(2, "Other", 0));
        indexes[19].putFile(0, 1, item);
        indexes[19].putFile(0, 2, bytes(11, 0));

        // 20123 equals 78 * 256 + 155, the group and file where the new item is read back below.
        Main.main(new String[]{"item", dir.toString(), "1", "20123", "Guy Fawkes mask", "5000", "900", "300"});

        Index[] result = new Store(dir.toString()).getIndexes();
        // Four new models follow archive 10, as ids 11 to 14.
        assertEquals(14, result[7].getLastArchiveId());
        for (int model = 11; model <= 14; model++) {
            assertArrayEquals(new byte[18], result[7].getFile(model));
        }
        // The new item keeps item 1's opening bytes and its "Wear" part and takes the given name.
        // The bytes between the name and "Wear" are gone, and new bytes appear before the closing
        // 0, among them the model ids 11 to 14.
        assertArrayEquals(bytes(1, 0, 5, 2, "Guy Fawkes mask", 35, "Wear", 249, 1, 0, 0, 0, 7, 0, 0, 0, 9,
                23, 0, 11, 24, 0, 12, 25, 0, 13, 26, 0, 14, 5, 1, 44, 4, 3, 132, 12, 0, 0, 19, 136, 0), result[19].getFile(78, 155));
        assertArrayEquals(item, result[19].getFile(0, 1));
        assertArrayEquals(bytes(2, "Other", 0), result[19].getFile(0, 0));
        assertArrayEquals(bytes(11, 0), result[19].getFile(0, 2));
    }

    @Test
    void everyKindOfValueIsEncodedAsItWasRead() throws Exception {
        byte[] item = bytes(1, 0x80, 1, 0, 0, 2, "Name", 4, 3, 132, 11, 12, 0, 0, 19, 136, 23, 127, 255, 27, 3,
                30, "Take", 40, 2, 0, 1, 0, 2, 0, 3, 0, 4, 41, 1, 0, 5, 0, 6, 42, 2, 255, 1, 100, 0, 9, 0, 10,
                125, 1, 2, 3, 127, 1, 0, 2, 132, 2, 0, 1, 0, 2, 249, 2, 1, 0, 0, 1, "Text", 0, 0, 0, 2, 0, 0, 0, 3, 0);
        Store store = newCache(dir, 20);
        store.getIndexes()[19].putFile(0, 7, item);
        // Passes only if encode gives back every byte of the item in the same order.
        assertArrayEquals(item, ItemDefinitions.getItemDefinition(store, 7).encode());
    }
}
