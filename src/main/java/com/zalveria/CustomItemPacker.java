/*
 * Creates a new item definition by loading an existing one from a cache store, renaming it,
 * attaching models read from data files and applying optional overrides. It then writes the result
 * under a new item id. All inputs are static fields that must be set through the setters before
 * packCustomItem() runs. Models are appended to index 7 first so that their new archive ids are
 * known before the definition refers to them.
 */
package com.zalveria;

import com.zalveria.loaders.items.ItemDefinitions;
import com.zalveria.store.Store;
import com.zalveria.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomItemPacker {

    /**
     * Passed unchanged to Store, with no separator appended.
     */
    private static String cachePath;
    private static int newItemID;
    private static String newItemName;

    public static void packCustomItem() {
        try {
            Store cache = new Store(getCachePath());

            // Each call appends a separate archive, so the three calls that read the same file
            // produce three archives holding identical data, with consecutive ids when every put
            // succeeds.
            int maleEquipModel1 = packCustomModel(cache, getBytesFromFile(new File("data/models/guyfawkeswield.dat")));
            int maleEquipModel2 = packCustomModel(cache, getBytesFromFile(new File("data/models/guyfawkesinv.dat")));
            int femaleEquipModel1 = packCustomModel(cache, getBytesFromFile(new File("data/models/guyfawkesinv.dat")));
            int femaleEquipModel2 = packCustomModel(cache, getBytesFromFile(new File("data/models/guyfawkesinv.dat")));

            // The copied item's fields are the base, and everything not overridden below keeps its
            // copied value.
            ItemDefinitions def = ItemDefinitions.getItemDefinition(cache, getCopiedItemID());
            def.setName(getNewItemName());

            // A result of -1 means packCustomModel failed, so the copied item's model is kept.
            if (maleEquipModel1 != -1) {
                def.setMaleEquipModelId1(maleEquipModel1);
            }

            if (maleEquipModel2 != -1) {
                def.setMaleEquipModelId2(maleEquipModel2);
            }
            if (femaleEquipModel1 != -1) {
                def.setFemaleEquipModelId1(femaleEquipModel1);
            }

            if (femaleEquipModel2 != -1) {
                def.setFemaleEquipModelId2(femaleEquipModel2);
            }

            // -1 is the default of modelRotation1 and invModelZoom and means "keep the copied
            // value"; for itemValue the "keep" value is 0, so a value of 0 cannot be set.
            if (getModelRotation1() != -1) {
                def.setModelRotation1(getModelRotation1());
            }

            if (getInvModelZoom() != -1) {
                def.setInvModelZoom(getInvModelZoom());
            }

            if (getItemValue() != 0) {
                def.setValue(getItemValue());
            }

            // Applied after all overrides and just before encoding, so the encoded definition
            // reflects it.
            def.resetModelColors();
            packCustomItem(cache, getNewItemID(), def);
        } catch (IOException ex) {
            Logger.log("CustomItemPacker", "Failed to pack custom item: " + ex.getMessage());
        }
    }

    /**
     * The item id is split into an archive and a file: the archive is id >>> 8 and the file is the
     * low 8 bits. For example, id 20000 goes to archive 78 and file 32, because 78 × 256 = 19968
     * and the remainder is 32. The boolean returned by putFile is not checked.
     */
    public static void packCustomItem(Store cache, int id, ItemDefinitions def) {
        cache.getIndexes()[19].putFile(id >>> 8, 0xff & id, def.encode());
    }

    /**
     * Appends the model as file 0 of a new archive one past the last id in index 7, for example
     * after 50000 it uses 50001. Returns that id on success or -1 if the put fails.
     */
    public static int packCustomModel(Store cache, byte[] data) {
        int archiveId = cache.getIndexes()[7].getLastArchiveId() + 1;
        if (cache.getIndexes()[7].putFile(archiveId, 0, data)) {
            return archiveId;
        }
        Logger.log("CustomItemPacker", "Failing packing model " + archiveId);
        return -1;
    }

    /**
     * Reads the whole file into an array sized from file.length(), looping because one read may
     * return fewer bytes than asked. If the stream ends before the array is full, it throws
     * instead of returning a partly filled array.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        long length = file.length();
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + file.getName());
        }
        is.close();
        return bytes;
    }
    /**
     * Defaults: item 0 is copied, a value of 0 and the -1 sentinels leave the copied item's value,
     * rotation and zoom unchanged in packCustomItem().
     */
    private static int copiedItemID = 0;
    private static int itemValue = 0;
    private static int invModelZoom = -1;
    private static int modelRotation1 = -1;

    /**
     * @return the modelRotation1
     */
    public static int getModelRotation1() {
        return modelRotation1;
    }

    /**
     * @param aModelRotation1 the modelRotation1 to set
     */
    public static void setModelRotation1(int aModelRotation1) {
        modelRotation1 = aModelRotation1;
    }

    /**
     * @return the invModelZoom
     */
    public static int getInvModelZoom() {
        return invModelZoom;
    }

    /**
     * @param aInvModelZoom the invModelZoom to set
     */
    public static void setInvModelZoom(int aInvModelZoom) {
        invModelZoom = aInvModelZoom;
    }

    /**
     * @return the itemValue
     */
    public static int getItemValue() {
        return itemValue;
    }

    /**
     * @param aItemValue the itemValue to set
     */
    public static void setItemValue(int aItemValue) {
        itemValue = aItemValue;
    }

    /**
     * @return the copiedItemID
     */
    public static int getCopiedItemID() {
        return copiedItemID;
    }

    /**
     * @param id the copiedItemID to set
     */
    public static void setCopiedItemID(int id) {
        copiedItemID = id;
    }

    /**
     * @return the newItemName
     */
    public static String getNewItemName() {
        return newItemName;
    }

    /**
     * @param name the newItemName to set
     */
    public static void setNewItemName(String name) {
        newItemName = name;
    }
    /**
     * @return the newItemID
     */
    public static int getNewItemID() {
        return newItemID;
    }

    /**
     * @param id the newItemID to set
     */
    public static void setNewItemID(int id) {
        newItemID = id;
    }

    /**
     * @return the cachePath
     */
    public static String getCachePath() {
        return cachePath;
    }

    /**
     * @param path the cachePath to set
     */
    public static void setCachePath(String path) {
        cachePath = path;
    }
}
