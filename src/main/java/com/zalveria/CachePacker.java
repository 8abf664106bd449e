/*
 * Copies selected indexes from a source cache store into a target store, driven by static flags
 * that callers set through the setters before calling processPacking. canPack turns an index
 * number into one of those flags, and processPacking asks it about every index. Most enabled
 * indexes are packed whole from the source. Indexes 3 and 8 instead receive only the archives the
 * target does not have yet. The watermark sprites are always copied, and the tables of indexes 32
 * and 34 are always rewritten. A failure in one index is logged and packing moves on, while an
 * IOException from opening either store ends the run with one log line.
 */
package com.zalveria;

import com.zalveria.store.Store;
import com.zalveria.utils.Logger;

import java.io.IOException;

public class CachePacker {

    /**
     * Display names used only in log lines, where indexName[i] labels index i, so an entry's
     * position must match the index number it names.
     */
    private static String[] indexName = new String[]{"Skeletons", "Skins", "Config", "Interfaces", "Sound Effects", "Maps", "Music", "Models", "Sprites", "Textures", "Huffman encoding", 
"Music (2)", "Clientscripts", "Fonts", "Sound Effects (2)", "Sound Effects (3)", "Objects", "Clientscript Settings", "NPC", "Items", "Animations", "Graphics", "Script Configs", 
"World Map", "Quick Chat Messages", "Quick Chat Menus", "Unknown", "Unknown", "Unknown", "Unknown", "Native Libraries", "Graphics Shaders", "P11 Fonts / Images", "Game Tips", "P11 Fonts / Images (2)", 
"Theora", "Vorbis", "Unknown"};

    /**
     * Target cache directory; processPacking appends "/" before opening it, so the stored value is
     * used without a trailing separator.
     */
    private static String packTo;
    /**
     * Source cache directory that archives are read from; "/" is appended in the same way as for
     * packTo.
     */
    private static String packFrom;
    /**
     * Each flag starts false, so no index is packed until its setter is called. canPack reads the
     * flags live, and several indexes share one flag, for example music covers 6 and 11 and sound
     * effects covers 4, 14 and 15.
     */
    private static boolean items;
    private static boolean npcs;
    private static boolean gfx;
    private static boolean animation;
    private static boolean models;
    private static boolean maps;
    private static boolean interfaces;
    private static boolean clientscripts;
    private static boolean worldmap;
    private static boolean objects;
    private static boolean skeletons;
    private static boolean skins;
    private static boolean config;
    private static boolean soundeffects;
    private static boolean music;
    private static boolean sprites;
    private static boolean textures;
    private static boolean huffman;
    private static boolean fonts;
    private static boolean clientscriptsettings;
    private static boolean scriptconfigs;
    private static boolean quickchat;
    private static boolean unknown;
    private static boolean nativelibs;
    private static boolean graphicsshaders;
    private static boolean p11fonts;
    private static boolean gametips;
    private static boolean theoravorbis;
    /**
     * Held only for its getter and setter; nothing in the packing path reads it.
     */
    private static String version;
    
    /**
     * Writes a start-up log line and nothing else; it sets no flag or path, so it is not needed
     * before processPacking.
     */
    public static void startPackerConfigs(){
        Logger.log("CachePacker", "Packer Started Up Successfully");
    }
    
    /**
     * Runs one full pass, reading from the store at packFrom and writing into the one at packTo,
     * with the order of steps fixed: model reset, bulk indexes, watermark, new interfaces, new
     * sprites, then the rewrite of two tables.
     */
    public static void processPacking() {
        try {
            // rscache is only read from and cache is only written to; swapping the two would pack
            // in the wrong direction.
            Store rscache = new Store(getPackFromPath() + "/");
            Store cache = new Store(getPackToPath() + "/");
            // Runs before any index is packed, and only when models are packed.
            if (canPack(7)) {
                cache.resetIndex(7, false, false, 2);
            }
            // The bound comes from the target's index count. Indexes 3 and 8 are skipped here
            // because the append-only steps below handle them, and 37 is skipped as well, although
            // canPack already returns false for it.
            for (int i = 0; i < cache.getIndexes().length; i++) {
                if (canPack(i) && i != 3 && i != 8 && i != 37) {
                    // The per-index try means an exception in one index is logged and the loop
                    // goes on to the next index instead of ending the run.
                    try {
                        cache.getIndexes()[i].packIndex(rscache, true);
                        Logger.log("CachePacker", "Packing Index: " + i + " [" + indexName[i] + "] ... Success");
                    } catch (Exception e) {
                        Logger.log("CachePacker", "Exception in packing index " + i + " [" + indexName[i] + "]");
                    }
                }
            }
            // Called whatever the sprites flag says, and it has its own catch, so a watermark
            // failure still lets the interface and sprite steps run.
            try {
                packWatermark(cache, rscache);
            } catch (IOException ex) {
                Logger.log("CachePacker", "Failed to pack Watermarks");
            }
            if (canPack(3)) {
                Logger.log("CachePacker", "Packing new Interfaces");
                // The range starts one past the target's last archive id, so only archives the
                // target lacks are copied. For example, with a target last id of 700 and a source
                // last id of 750, ids 701 through 750 are tried. Archives 548 and 746 are always
                // excluded, and ids with no archive in the source are skipped.
                for (int i = cache.getIndexes()[3].getLastArchiveId() + 1; i <= rscache.getIndexes()[3].getLastArchiveId(); i++) {
                    if (i != 548 && i != 746 && rscache.getIndexes()[3].archiveExists(i)) {
                        cache.getIndexes()[3].putArchive(i, rscache, false, false);
                    }
                }
                // The table is rewritten once, after all puts, so every appended archive is
                // recorded in a single write.
                cache.getIndexes()[3].rewriteTable();
            }
            if (canPack(8)) {
                Logger.log("CachePacker", "Packing new Sprites");
                // Same one-past-the-last rule as the interfaces, with no excluded ids, so existing
                // sprites in the target, including the watermark files just written, are left
                // untouched.
                for (int i = cache.getIndexes()[8].getLastArchiveId() + 1; i <= rscache
                        .getIndexes()[8].getLastArchiveId(); i++) {
                    if (rscache.getIndexes()[8].archiveExists(i)) {
                        cache.getIndexes()[8].putArchive(i, rscache, false, false);
                    }
                }
                cache.getIndexes()[8].rewriteTable();
            }
            // Both tables are rewritten on every run, even when the flag for 32 and 34 is off.
            cache.getIndexes()[32].rewriteTable();
            cache.getIndexes()[34].rewriteTable();
            Logger.log("CachePacker", "Cache Packing Is Finished." ); 
        } catch (IOException ex) {
            Logger.log("CachePacker", "Failed to pack cache: " + ex.getMessage());
        }
    }

    /**
     * Copies file 0 of sprite archive 2498 and of archives 4139 to 4146 from the source's index 8
     * into the target's index 8, then rewrites that table once. The caller must supply both stores
     * already open, and any IOException is passed back to it.
     */
    public static void packWatermark(Store cache, Store rscache) throws IOException {
        boolean result = cache.getIndexes()[8].putFile(2498, 0, 2, rscache.getIndexes()[8].getFile(2498), null, false, false, -1, -1);
        Logger.log("CachePacker", "Packed new logo " + result);
        // Eight archives, 4139 through 4146 inclusive, are copied; result is overwritten on each
        // pass, so the log after the loop reports only the last one.
        for (int i = 4139; i <= 4146; i++) {
            result = cache.getIndexes()[8].putFile(i, 0, 2, rscache.getIndexes()[8].getFile(i), null, false, false, -1, -1);
        }
        Logger.log("CachePacker", "Packed new background " + result);
        cache.getIndexes()[8].rewriteTable();
            }

    /**
     * Returns the flag for an index number. Index 37 and any number outside 0 to 36, negatives
     * included, give false. Because flags are shared, enabling one setter can turn on several
     * indexes at once, for example quick chat turns on both 24 and 25.
     */
    public static boolean canPack(int index) {
        switch (index) {
            case 0:
                return getSkeletonsPack();
            case 1:
                return getSkinsPack();
            case 2:
                return getConfigPack();
            case 3:
                return getInterfacesPack();
            case 4:
                return getSoundEffectsPack();
            case 5:
                return getMapsPack();
            case 6:
                return getMusicPack();
            case 7:
                return getModelsPack();
            case 8:
                return getSpritesPack();
            case 9:
                return getTexturesPack();
            case 10:
                return getHuffmanPack();
            case 11:
                return getMusicPack();
            case 12:
                return getClientScriptsPack();
            case 13:
                return getFontsPack();
            case 14:
                return getSoundEffectsPack();
            case 15:
                return getSoundEffectsPack();
            case 16:
                return getObjectsPack();
            case 17:
                return getClientScriptSettingsPack();
            case 18:
                return getNPCsPack();
            case 19:
                return getItemsPack();
            case 20:
                return getAnimPack();
            case 21:
                return getGFXPack();
            case 22:
                return getScriptConfigsPack();
            case 23:
                return getWorldMapPack();
            case 24:
                return getQuickChatPack();
            case 25:
                return getQuickChatPack();
            case 26:
                return getUnknownPack();
            case 27:
                return getUnknownPack();
            case 28:
                return getUnknownPack();
            case 29:
                return getUnknownPack();
            case 30:
                return getNativeLibsPack();
            case 31:
                return getGraphicsShadersPack();
            case 32:
                return getP11FontsImagesPack();
            case 33:
                return getGameTipsPack();
            case 34:
                return getP11FontsImagesPack();
            case 35:
                return getTheoraVorbisPack();
            case 36:
                return getTheoraVorbisPack();
            case 37:
                return false;
            default:
                return false;
        }
    }
    
        /**
         * Sets the target directory read by getPackToPath at the next processPacking.
         */
        public static void setPackToPath(String path) {
        CachePacker.packTo = path;
    }
    
        /**
         * Sets the source directory read by getPackFromPath at the next processPacking.
         */
        public static void setPackFromPath(String path) {
        CachePacker.packFrom = path;
    }
        
        public static void setVersion(String value) {
            CachePacker.version = value;
        }
        
        /**
         * These setters only store a flag; the change takes effect on the next processPacking,
         * since canPack reads the fields each time it is called.
         */
        public static void setItemsPack(boolean enabled) {
        CachePacker.items = enabled;
    }
        public static void setNPCsPack(boolean enabled) {
        CachePacker.npcs = enabled;
    }
        public static void setGFXPack(boolean enabled) {
        CachePacker.gfx = enabled;
    }
        public static void setObjectsPack(boolean enabled) {
        CachePacker.objects = enabled;
    }
        public static void setAnimPack(boolean enabled) {
        CachePacker.animation = enabled;
    }
        public static void setModelsPack(boolean enabled) {
        CachePacker.models = enabled;
    }
        public static void setMapsPack(boolean enabled) {
        CachePacker.maps = enabled;
    }
        public static void setInterfacesPack(boolean enabled) {
        CachePacker.interfaces = enabled;
    }
        public static void setClientScriptsPack(boolean enabled) {
        CachePacker.clientscripts = enabled;
    }
        public static void setWorldMapPack(boolean enabled) {
        CachePacker.worldmap = enabled;
    }
        public static void setSkeletonsPack(boolean enabled) {
        CachePacker.skeletons = enabled;
    }
        public static void setSkinsPack(boolean enabled) {
        CachePacker.skins = enabled;
    }
        public static void setConfigPack(boolean enabled) {
        CachePacker.config = enabled;
    }
        public static void setSoundEffectsPack(boolean enabled) {
        CachePacker.soundeffects = enabled;
    }
        public static void setMusicPack(boolean enabled) {
        CachePacker.music = enabled;
    }
        public static void setSpritesPack(boolean enabled) {
        CachePacker.sprites = enabled;
    }
        public static void setTexturesPack(boolean enabled) {
        CachePacker.textures = enabled;
    }
        public static void setHuffmanPack(boolean enabled) {
        CachePacker.huffman = enabled;
    }
        public static void setFontsPack(boolean enabled) {
        CachePacker.fonts = enabled;
    }
        public static void setClientScriptSettingsPack(boolean enabled) {
        CachePacker.clientscriptsettings = enabled;
    }
        public static void setScriptConfigsPack(boolean enabled) {
        CachePacker.scriptconfigs = enabled;
    }
        public static void setQuickChatPack(boolean enabled) {
        CachePacker.quickchat = enabled;
    }
        /**
         * One flag covers all four indexes 26 to 29.
         */
        public static void setUnknownPack(boolean enabled) {
        CachePacker.unknown = enabled;
    }
        public static void setNativeLibsPack(boolean enabled) {
        CachePacker.nativelibs = enabled;
    }
        public static void setGraphicsShadersPack(boolean enabled) {
        CachePacker.graphicsshaders = enabled;
    }
        /**
         * One flag covers both index 32 and index 34, the two whose tables processPacking rewrites
         * on every run.
         */
        public static void setP11FontsImagesPack(boolean enabled) {
        CachePacker.p11fonts = enabled;
    }
        public static void setGameTipsPack(boolean enabled) {
        CachePacker.gametips = enabled;
    }
        /**
         * One flag covers both index 35 and index 36.
         */
        public static void setTheoraVorbisPack(boolean enabled) {
        CachePacker.theoravorbis = enabled;
    }
        
        /**
         * Returns null until setPackToPath is called, which would make processPacking open the
         * path "null/".
         */
        public static String getPackToPath() {
        return CachePacker.packTo;
    }
    
        public static String getPackFromPath() {
        return CachePacker.packFrom;
    }
        
        public static String getVersion() {
            return CachePacker.version;
        }
        
        public static boolean getItemsPack() {
        return CachePacker.items;
    }
        public static boolean getNPCsPack() {
        return CachePacker.npcs;
    }
        public static boolean getGFXPack() {
        return CachePacker.gfx;
    }
        public static boolean getObjectsPack() {
        return CachePacker.objects;
    }
        public static boolean getAnimPack() {
        return CachePacker.animation;
    }
        public static boolean getModelsPack() {
        return CachePacker.models;
    }
        public static boolean getMapsPack() {
        return CachePacker.maps;
    }
        public static boolean getInterfacesPack() {
        return CachePacker.interfaces;
    }
        public static boolean getClientScriptsPack() {
        return CachePacker.clientscripts;
    }
        public static boolean getWorldMapPack() {
        return CachePacker.worldmap;
    }
        public static boolean getSkeletonsPack() {
        return CachePacker.skeletons;
    }
        public static boolean getSkinsPack() {
        return CachePacker.skins;
    }
        public static boolean getConfigPack() {
        return CachePacker.config;
    }
        public static boolean getSoundEffectsPack() {
        return CachePacker.soundeffects;
    }
        public static boolean getMusicPack() {
        return CachePacker.music;
    }
        public static boolean getSpritesPack() {
        return CachePacker.sprites;
    }
        public static boolean getTexturesPack() {
        return CachePacker.textures;
    }
        public static boolean getHuffmanPack() {
        return CachePacker.huffman;
    }
        public static boolean getFontsPack() {
        return CachePacker.fonts;
    }
        public static boolean getClientScriptSettingsPack() {
        return CachePacker.clientscriptsettings;
    }
        public static boolean getScriptConfigsPack() {
        return CachePacker.scriptconfigs;
    }
        public static boolean getQuickChatPack() {
        return CachePacker.quickchat;
    }
        public static boolean getUnknownPack() {
        return CachePacker.unknown;
    }
        public static boolean getNativeLibsPack() {
        return CachePacker.nativelibs;
    }
        public static boolean getGraphicsShadersPack() {
        return CachePacker.graphicsshaders;
    }
        public static boolean getP11FontsImagesPack() {
        return CachePacker.p11fonts;
    }
        public static boolean getGameTipsPack() {
        return CachePacker.gametips;
    }
        public static boolean getTheoraVorbisPack() {
        return CachePacker.theoravorbis;
    }
        
}
