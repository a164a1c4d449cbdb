/*
 * Keeps per-group flags and per-slot thresholds, marks and enabled states loaded from a definition
 * stream, and keeps the slot marks in a persistent record with backup copies. load() must run
 * first to size the arrays; it then reads the saved marks from "func", or from the first backup
 * that exists, and rewrites all copies when a backup was used. setSubFlag() marks a slot and
 * writes the record at once, while save() and loadEnabled() carry only the enabled states through
 * a caller's stream, in the same group order. findAvailable() combines all three arrays to pick a
 * slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagStore {
    private static int flagCount;
    private static boolean[] flags;
    private static boolean[][] subFlags;
    private static int[][] values;
    private static boolean[][] enabled;
    /**
     * Number of backup records, named "func_b0" and "func_b1".
     */
    private static int fallbackSlots = 2;

    public static int getValue(int group, int index) {
        return values[group][index];
    }

    /**
     * Returns the first slot of the group whose value does not exceed amount, is not yet marked
     * and is enabled, or -1; e.g. values {10, 20} and amount 15 give slot 0 if it qualifies, else
     * -1. A group whose flag is off always gives -1.
     */
    public static int findAvailable(int group, int index, int amount, int extra) {
        int found;
        if (!flags[group]) {
            found = -1;
        } else {
            found = -1;

            for (int slot = 0; slot < values[group].length && found == -1; ++slot) {
                if (amount >= values[group][slot] && !subFlags[group][slot] && enabled[group][slot]) {
                    found = slot;
                }
            }
        }

        return found;
    }

    public static void setEnabled(byte group, int index, boolean value) {
        enabled[group][index] = value;
    }

    /**
     * Each entry names a group below flagCount and gives its flag, the initial mark for every
     * slot, a slot count and one int per slot; groups with no entry keep null arrays and a false
     * flag.
     */
    public static void load(DataInputStream input) throws IOException {
        flagCount = input.readUnsignedByte();
        flags = new boolean[flagCount];
        subFlags = new boolean[flagCount][];
        values = new int[flagCount][];
        enabled = new boolean[flagCount][];

        for (int i = 0; i < flagCount; ++i) {
            flags[i] = false;
        }

        int entryCount = input.readUnsignedByte();

        for (int entry = 0; entry < entryCount; ++entry) {
            int group = input.readUnsignedByte();
            flags[group] = input.readBoolean();
            boolean initial = input.readBoolean();
            int size = input.readUnsignedByte();
            values[group] = new int[size];
            subFlags[group] = new boolean[size];
            enabled[group] = new boolean[size];

            for (int i = 0; i < size; ++i) {
                values[group][i] = input.readInt();
                subFlags[group][i] = initial;
                // Slots start enabled exactly when their group flag is on.
                enabled[group][i] = flags[group];
            }
        }

        // 主记录不存在时读取备份记录，之后重新写回
        byte[] record = GameStorage.readRecord("func");
        boolean fromBackup = false;
        if (record == null) {
            fromBackup = true;

            for (int slot = 0; slot < fallbackSlots; ++slot) {
                record = GameStorage.readRecord("func_b" + slot);
                if (record != null) {
                    break;
                }
            }

            if (record == null) {
                return;
            }
        }

        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream dataInput = new DataInputStream(byteInput);

            // The record holds one boolean per slot, group by group, skipping groups without
            // slots, so it only matches if the definitions are unchanged; a short record leaves
            // the remaining marks at their initial values.
            for (int group = 0; group < flagCount; ++group) {
                if (subFlags[group] != null) {
                    for (int i = 0; i < subFlags[group].length; ++i) {
                        boolean value = dataInput.readBoolean();
                        subFlags[group][i] = value;
                    }
                }
            }
        } catch (Exception e) {
        }

        // A record read from a backup is written back so the main record exists again.
        if (record != null && fromBackup) {
            writeToStore();
        }
    }

    /**
     * Writes flagCount and then the enabled state of each slot in group order; loadEnabled() reads
     * this back.
     */
    public static void save(DataOutputStream output) throws IOException {
        output.writeByte(flagCount);

        for (int group = 0; group < flagCount; ++group) {
            if (enabled[group] != null) {
                for (int i = 0; i < enabled[group].length; ++i) {
                    output.writeBoolean(enabled[group][i]);
                }
            }
        }

    }

    // 写入主记录和各备份记录
    private static boolean writeToStore() {
        // Serialises the marks in the same group order that load() reads them, then writes the
        // bytes to the main record and to each backup slot.
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(flagCount);
        DataOutputStream dataOutput = new DataOutputStream(byteOutput);

        boolean saved;
        try {
            for (int group = 0; group < flagCount; ++group) {
                if (subFlags[group] != null) {
                    for (int i = 0; i < subFlags[group].length; ++i) {
                        dataOutput.writeBoolean(subFlags[group][i]);
                    }
                }
            }

            byte[] data = byteOutput.toByteArray();
            saved = GameStorage.writeRecord(data, "func", true);
            boolean backupSaved = false;

            for (int slot = 0; slot < fallbackSlots; ++slot) {
                saved = GameStorage.writeRecord(data, "func_b" + slot, true);
                if (saved && !backupSaved) {
                    backupSaved = true;
                } else if (saved) {
                    return saved;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
            return saved;
        }

        return saved;
    }

    public static boolean isFlagSet(byte group) {
        return flags[group];
    }

    public static boolean isSubFlagSet(byte group, int index) {
        // A mark only counts while its group flag is on.
        return flags[group] && subFlags[group][index];
    }

    /**
     * Returns 1 when the mark was set and stored, 3 when storing failed although the mark is set
     * in memory, and 2 for a group outside 0 to flagCount - 1.
     */
    public static byte setSubFlag(byte group, int index) {
        int result;
        if (group < flagCount && group >= 0) {
            subFlags[group][index] = true;
            result = writeToStore() ? 1 : 3;
        } else {
            result = 2;
        }

        return (byte) result;
    }

    public static void loadEnabled(DataInputStream input) {
        try {
            // A count that differs from the loaded definitions would misalign every read, so it is
            // rejected before any state changes.
            if (input.readUnsignedByte() != flagCount) {
                throw new RuntimeException();
            }
            for (int group = 0; group < flagCount; ++group) {
                if (enabled[group] != null) {
                    for (int i = 0; i < enabled[group].length; ++i) {
                        enabled[group][i] = input.readBoolean();
                    }
                }
            }
        } catch (Throwable t) {
            // RuntimeException and read errors both leave through rethrow() unchanged.
            throw rethrow(t);
        }
    }

    public static boolean isEnabled(byte group, int index) {
        return enabled[group][index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
