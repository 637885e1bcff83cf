/*
 * Reads and writes integer values in a player's entity data compound, looking both at its top
 * level and in a PlayerPersisted compound found at the top level or inside ForgeData.
 * getEntityDataSafe and getPlayerPersisted catch every Throwable and fall back to a new empty
 * compound. readIntCandidates searches both compounds for the first of several keys. writeIntSafe
 * writes one key into both places, then checks the write by reading it back through
 * readIntCandidates. keySetPreview builds the short key lists used in trace messages.
 */
package com.ralrevel.util;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

public final class NbtUtil {

    public static final boolean NBT_DEBUG = false;

    private NbtUtil() {}

    private static void dbg(String s) {}

    // Always get top-level entity data compound safely
    public static NBTTagCompound getEntityDataSafe(EntityPlayerMP player) {
        // A fresh compound is not attached to any player, so values written into it are not stored
        // on the player; callers get something to read from instead of null.
        if (player == null) return new NBTTagCompound();
        try {
            NBTTagCompound n = player.getEntityData();
            if (n != null) return n;
        } catch (Throwable t) {
            dbg("getEntityDataSafe: exception: " + t);
        }
        return new NBTTagCompound();
    }

    // Try top-level "PlayerPersisted", then ForgeData -> PlayerPersisted.
    public static NBTTagCompound getPlayerPersisted(EntityPlayerMP player) {
        // The top-level PlayerPersisted is checked before the one under ForgeData, so when both
        // exist the top-level one wins and the nested one is never returned.
        try {
            NBTTagCompound root = getEntityDataSafe(player);

            // Top-level
            if (root.func_74764_b("PlayerPersisted")) {
                try {
                    NBTTagCompound pp = root.func_74775_l("PlayerPersisted");
                    dbg("getPlayerPersisted: found top-level PlayerPersisted (keys=" + keySetPreview(pp) + ")");
                    return pp;
                } catch (Throwable t) {
                    dbg("getPlayerPersisted: error reading top-level PlayerPersisted: " + t);
                }
            }

            // Nested inside ForgeData
            if (root.func_74764_b("ForgeData")) {
                try {
                    NBTTagCompound fd = root.func_74775_l("ForgeData");
                    if (fd != null && fd.func_74764_b("PlayerPersisted")) {
                        NBTTagCompound pp = fd.func_74775_l("PlayerPersisted");
                        dbg("getPlayerPersisted: found ForgeData->PlayerPersisted (keys=" + keySetPreview(pp) + ")");
                        return pp;
                    } else {
                        dbg("getPlayerPersisted: ForgeData exists but no PlayerPersisted inside.");
                    }
                } catch (Throwable t) {
                    dbg("getPlayerPersisted: error reading ForgeData: " + t);
                }
            }

        } catch (Throwable t) {
            dbg("getPlayerPersisted: unexpected: " + t);
        }

        // The returned empty compound is detached; writeIntSafe relies on attaching it to the root
        // itself when it wants the value kept.
        dbg("getPlayerPersisted: not found, returning empty compound.");
        // fallback empty
        return new NBTTagCompound();
    }

    /**
     * Try to read an integer from a list of candidate keys.
     * Looks in top-level then in PlayerPersisted (on the player entity).
     * Returns Integer.MIN_VALUE when not found, 0 when the player is null.
     */
    public static int readIntCandidates(EntityPlayerMP player, String[] candidates) {
        // Keys are tried in array order, and for each key the root is checked before
        // PlayerPersisted. So with candidates {"a","b"}, root holding b=5 and PlayerPersisted
        // holding a=7, the result is 7, because an earlier key found anywhere beats a later key.
        if (player == null) return 0;
        NBTTagCompound root = getEntityDataSafe(player);
        NBTTagCompound pp = getPlayerPersisted(player);

        // A key found in neither place simply moves the loop on to the next candidate. An empty
        // array skips the loop and ends in the not-found result.
        for (String k : candidates) {
            try {
                // top-level
                if (root.func_74764_b(k)) {
                    // a number kept as a string reads as 0 through the int and double getters: parse it first
                    try { return Integer.parseInt(root.func_74779_i(k).trim()); } catch (NumberFormatException notAnIntString) {}
                    // try as int
                    try {
                        // The string parse above runs first. A stored " 12 " is trimmed and
                        // returns 12, while a non-numeric string throws NumberFormatException,
                        // which is swallowed so control reaches this getter.
                        int v = root.func_74762_e(k);
                        dbg("readIntCandidates: found key '" + k + "' at root -> " + v);
                        return v;
                    } catch (Throwable ignored) {
                        // try as double
                        try {
                            // Math.round rounds half up before the cast, so 2.5 becomes 3 and -2.5
                            // becomes -2.
                            int v = (int) Math.round(root.func_74769_h(k));
                            dbg("readIntCandidates: found key '" + k + "' (double->int) -> " + v);
                            return v;
                        } catch (Throwable t2) {
                            // maybe string
                            try {
                                // An empty string is skipped here rather than parsed, so the key
                                // counts as absent and the search continues.
                                String s = root.func_74779_i(k);
                                if (s != null && s.length() > 0) {
                                    int p = Integer.parseInt(s);
                                    dbg("readIntCandidates: found key '" + k + "' (string->int) -> " + p);
                                    return p;
                                }
                            } catch (Throwable ignored2) {}
                        }
                    }
                }
            } catch (Throwable t) {
                dbg("readIntCandidates: checking root key '" + k + "' failed: " + t);
            }

            try {
                // PlayerPersisted on entity
                if (pp != null && pp.func_74764_b(k)) {
                    // This branch mirrors the root lookup exactly: string parse, then int, then
                    // double rounded, then string again.
                    try { return Integer.parseInt(pp.func_74779_i(k).trim()); } catch (NumberFormatException notAnIntString) {}
                    try {
                        int v = pp.func_74762_e(k);
                        dbg("readIntCandidates: found key '" + k + "' in PlayerPersisted -> " + v);
                        return v;
                    } catch (Throwable ignored) {
                        try {
                            int v = (int) Math.round(pp.func_74769_h(k));
                            dbg("readIntCandidates: found key '" + k + "' in PlayerPersisted (double->int) -> " + v);
                            return v;
                        } catch (Throwable t2) {
                            try {
                                String s = pp.func_74779_i(k);
                                if (s != null && s.length() > 0) {
                                    int p = Integer.parseInt(s);
                                    dbg("readIntCandidates: found key '" + k + "' in PlayerPersisted (string->int) -> " + p);
                                    return p;
                                }
                            } catch (Throwable ignored3) {}
                        }
                    }
                }
            } catch (Throwable t) {
                dbg("readIntCandidates: checking PlayerPersisted key '" + k + "' failed: " + t);
            }
        }

        dbg("readIntCandidates: none of the keys found: " + Arrays.toString(candidates));
        // Integer.MIN_VALUE is the not-found marker; writeIntSafe compares against it to decide
        // whether the write succeeded.
        return Integer.MIN_VALUE;
    }

    /**
     * Writes an int under 'key' into both top-level entity root and PlayerPersisted (if possible).
     * Then verifies by reading candidates. Returns true on successful read-back.
     */
    public static boolean writeIntSafe(EntityPlayerMP player, String key, int value) {
        // A null player returns false before anything is written.
        if (player == null) return false;
        try {
            NBTTagCompound root = getEntityDataSafe(player);
            // write top-level
            root.func_74768_a(key, value);
            dbg("writeIntSafe: wrote root['" + key + "']=" + value);

            // write to PlayerPersisted on entity root too
            try {
                // This may be the detached empty fallback compound; the attach step below is what
                // places it on the root.
                NBTTagCompound pp = getPlayerPersisted(player);
                if (pp != null) {
                    pp.func_74768_a(key, value);
                    dbg("writeIntSafe: wrote PlayerPersisted['" + key + "']=" + value);
                    // ensure it's attached to entity root
                    if (!root.func_74764_b("PlayerPersisted")) {
                        // Attaching only happens when the root has no PlayerPersisted key. An
                        // existing top-level compound is the one getPlayerPersisted just returned,
                        // so the key was written into it directly.
                        root.func_74782_a("PlayerPersisted", pp);
                        dbg("writeIntSafe: attached PlayerPersisted to root");
                    }
                    // also update the ForgeData mapping when present
                    if (root.func_74764_b("ForgeData")) {
                        try {
                            // pp is stored under ForgeData as well and ForgeData is put back on
                            // the root, so either lookup path that getPlayerPersisted tries finds
                            // the new key.
                            NBTTagCompound fd = root.func_74775_l("ForgeData");
                            // ensure ForgeData -> PlayerPersisted reference exists
                            fd.func_74782_a("PlayerPersisted", pp);
                            root.func_74782_a("ForgeData", fd);
                            dbg("writeIntSafe: attached PlayerPersisted inside ForgeData");
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable t) {
                dbg("writeIntSafe: error writing PlayerPersisted: " + t);
            }

            // verify round-trip by reading candidate
            int got = readIntCandidates(player, new String[]{ key });
            if (got == Integer.MIN_VALUE) {
                dbg("writeIntSafe: verification FAILED for key '" + key + "' (readback absent).");
                return false;
            } else {
                dbg("writeIntSafe: verification OK for key '" + key + "' -> " + got);
                return true;
            }

        } catch (Throwable t) {
            dbg("writeIntSafe: exception: " + t);
            return false;
        }
    }

    /**
     * A null compound throws inside the try and yields "<unavailable>"; an empty key set yields
     * "".
     */
    public static String keySetPreview(NBTTagCompound nbt) {
        try {
            @SuppressWarnings("unchecked")
            Set<String> s = nbt.func_150296_c();
            if (s == null) return "<none>";
            StringBuilder sb = new StringBuilder();
            int c = 0;
            for (String k : s) {
                // The check uses c before incrementing, so the first 11 keys are written; at the
                // 12th, c is 11, and "..." is appended with no comma, as in "k1,...,k11...".
                if (c++ > 10) { sb.append("..."); break; }
                if (sb.length() > 0) sb.append(",");
                sb.append(k);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "<unavailable>";
        }
    }
}
