/*
 * Holds one item record as an ordered map from opcode to its raw value bytes. getItemDefinition
 * walks the stored bytes, measuring each opcode's values with skipValues and copying that slice.
 * The setters replace or add slices, and encode writes every opcode byte and slice back in map
 * order, followed by 0. The map keeps the order of first insertion, which lets untouched opcodes
 * come back out unchanged.
 */
package com.zalveria.loaders.items;

import com.zalveria.store.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item definition of index 19: a list of opcodes, each followed by its values, ended by opcode 0.
 * The values are kept as they were read, so every opcode that no setter touches is encoded again
 * byte for byte. A setter replaces its opcode in place, or adds it at the end.
 */
public class ItemDefinitions {

    private static final Charset CHARSET = Charset.forName("windows-1252");

    /**
     * put on an opcode that is already present keeps its position in a LinkedHashMap. If the
     * stored data repeats an opcode, only its last value is kept, at its first position.
     */
    private final Map<Integer, byte[]> opcodes = new LinkedHashMap<>();

    /**
     * Reads item id: file id & 0xff of archive id >>> 8 in index 19.
     */
    public static ItemDefinitions getItemDefinition(Store store, int id) throws IOException {
        // Example: item 300 is file 44 of archive 1, because 300 >>> 8 is 1 and 300 & 0xff is 44;
        // one archive thus holds up to 256 items.
        byte[] data = store.getIndexes()[19].getFile(id >>> 8, id & 0xff);
        if (data == null) {
            throw new IOException("Item " + id + " not found");
        }
        ItemDefinitions def = new ItemDefinitions();
        ByteBuffer in = ByteBuffer.wrap(data);
        // Opcode bytes are read unsigned, so 249 is not negative. Each values slice runs from just
        // after the opcode byte to wherever skipValues leaves the buffer; data with no closing 0
        // ends in a BufferUnderflowException.
        for (int opcode = in.get() & 0xff; opcode != 0; opcode = in.get() & 0xff) {
            int start = in.position();
            skipValues(opcode, in);
            def.opcodes.put(opcode, Arrays.copyOfRange(data, start, in.position()));
        }
        return def;
    }

    private static void skipValues(int opcode, ByteBuffer in) throws IOException {
        int skip;
        if (opcode == 1 || opcode >= 23 && opcode <= 26 || opcode == 78 || opcode == 79 || opcode >= 90 && opcode <= 93) {
            // The model id is peeked, not consumed: a first byte with its high bit set marks the
            // 4-byte form written by model, otherwise the id takes 2 bytes, and the whole width is
            // skipped at the end.
            skip = in.get(in.position()) < 0 ? 4 : 2;
        } else if (opcode == 2 || opcode >= 30 && opcode <= 39) {
            skipString(in);
            skip = 0;
        } else if (opcode == 11 || opcode == 16 || opcode == 65) {
            skip = 0;
        } else if (opcode == 27 || opcode >= 113 && opcode <= 115 || opcode == 96 || opcode == 134) {
            skip = 1;
        } else if (opcode >= 4 && opcode <= 8 || opcode == 18 || opcode == 95 || opcode == 97 || opcode == 98
                || opcode >= 110 && opcode <= 112 || opcode == 121 || opcode == 122 || opcode == 139 || opcode == 140
                || opcode >= 142 && opcode <= 146 || opcode >= 150 && opcode <= 154) {
            skip = 2;
        } else if (opcode >= 125 && opcode <= 130) {
            skip = 3;
        } else if (opcode == 12 || opcode >= 100 && opcode <= 109) {
            skip = 4;
        } else if (opcode == 40 || opcode == 41) {
            // A count byte, then 4 bytes per counted entry; opcode 132 below uses 2 bytes per
            // entry and opcode 42 one byte.
            skip = (in.get() & 0xff) * 4;
        } else if (opcode == 42) {
            skip = in.get() & 0xff;
        } else if (opcode == 132) {
            skip = (in.get() & 0xff) * 2;
        } else if (opcode == 249) {
            skip = 0;
            // Per entry: a flag byte (1 means a string), a 3-byte key that is skipped unread, then
            // either a null-terminated string or a 4-byte int.
            for (int count = in.get() & 0xff; count > 0; count--) {
                boolean string = in.get() == 1;
                in.position(in.position() + 3);
                if (string) {
                    skipString(in);
                } else {
                    in.getInt();
                }
            }
        } else {
            // An unlisted opcode stops the read, since its width is unknown and every opcode after
            // it would be misaligned.
            throw new IOException("Unknown item opcode " + opcode);
        }
        in.position(in.position() + skip);
    }

    private static void skipString(ByteBuffer in) {
        while (in.get() != 0) {
        }
    }

    public void setName(String name) {
        // The closing 0 is the terminator that skipString looks for when the item is read again.
        opcodes.put(2, (name + "\0").getBytes(CHARSET));
    }

    public void setInvModelZoom(int zoom) {
        // Only the low 16 bits are kept, so 70000 would be stored as 4464.
        opcodes.put(4, ByteBuffer.allocate(2).putShort((short) zoom).array());
    }

    public void setModelRotation1(int rotation) {
        opcodes.put(5, ByteBuffer.allocate(2).putShort((short) rotation).array());
    }

    public void setValue(int value) {
        opcodes.put(12, ByteBuffer.allocate(4).putInt(value).array());
    }

    public void setMaleEquipModelId1(int id) {
        opcodes.put(23, model(id));
    }

    public void setMaleEquipModelId2(int id) {
        opcodes.put(24, model(id));
    }

    public void setFemaleEquipModelId1(int id) {
        opcodes.put(25, model(id));
    }

    public void setFemaleEquipModelId2(int id) {
        opcodes.put(26, model(id));
    }

    /**
     * A model id up to 32766 takes 2 bytes; a larger one takes 4 bytes with the high bit set.
     */
    private static byte[] model(int id) {
        // Example: 40000 is stored as 0x80009C40, whose negative first byte makes skipValues take
        // 4 bytes; 500 is stored as 0x01F4.
        if (id >= 32767) {
            return ByteBuffer.allocate(4).putInt(id | 0x80000000).array();
        }
        return ByteBuffer.allocate(2).putShort((short) id).array();
    }

    /**
     * The item keeps no model colours (opcode 40).
     */
    public void resetModelColors() {
        // Only opcode 40 is dropped; opcode 41 and its entries stay.
        opcodes.remove(40);
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> opcode : opcodes.entrySet()) {
            // write(int) keeps only the low 8 bits of the key, which is enough because every key
            // came from one unsigned byte or is a setter constant below 256.
            out.write(opcode.getKey());
            out.writeBytes(opcode.getValue());
        }
        out.write(0);
        return out.toByteArray();
    }
}
