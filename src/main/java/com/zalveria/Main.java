/*
 * Parses the command line and drives one of two packers through their static setters. "pack"
 * copies from one cache folder into another, turning each extra argument Flag into a call to
 * CachePacker.set[Flag]Pack(true). "item" configures CustomItemPacker from five to eight arguments
 * and then packs. Any other argument shape, an unknown flag or a non-numeric number falls through
 * to the usage lines.
 */
package com.zalveria;

import com.zalveria.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts CachePacker (pack) or CustomItemPacker (item); a pack Flag names the setter set[Flag]Pack.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        try {
            if (args.length >= 3 && args[0].equals("pack")) {
                // Every flag setter is looked up before the packer is configured, so an unknown
                // flag such as Weather throws NoSuchMethodException while nothing has yet been set
                // or written.
                List<Method> flags = new ArrayList<>();
                for (int i = 3; i < args.length; i++) {
                    flags.add(CachePacker.class.getMethod("set" + args[i] + "Pack", boolean.class));
                }
                CachePacker.startPackerConfigs();
                CachePacker.setPackFromPath(args[1]);
                CachePacker.setPackToPath(args[2]);
                for (Method flag : flags) {
                    flag.invoke(null, true);
                }
                CachePacker.processPacking();
                return;
            }
            if (args.length >= 5 && args.length <= 8 && args[0].equals("item")) {
                CustomItemPacker.setCachePath(args[1]);
                CustomItemPacker.setCopiedItemID(Integer.parseInt(args[2]));
                CustomItemPacker.setNewItemID(Integer.parseInt(args[3]));
                CustomItemPacker.setNewItemName(args[4]);
                // The optional numbers are positional: a zoom needs a value before it and a
                // rotation needs both, so seven arguments set only value and zoom.
                if (args.length > 5) {
                    CustomItemPacker.setItemValue(Integer.parseInt(args[5]));
                }
                if (args.length > 6) {
                    CustomItemPacker.setInvModelZoom(Integer.parseInt(args[6]));
                }
                if (args.length > 7) {
                    CustomItemPacker.setModelRotation1(Integer.parseInt(args[7]));
                }
                CustomItemPacker.packCustomItem();
                return;
            }
        } catch (NoSuchMethodException | NumberFormatException e) {
            // Only these two failures are caught here and they end in the usage text; any other
            // exception leaves main.
            Logger.log("Main", "Not understood: " + e.getMessage());
        }
        Logger.log("Main", "Usage: pack <fromDir> <toDir> [Flag ...]   (Flag: Items, NPCs, Models, Interfaces, Sprites, ...)");
        Logger.log("Main", "       item <cacheDir> <copiedItemId> <newItemId> <name> [value [invModelZoom [modelRotation1]]]");
    }
}
