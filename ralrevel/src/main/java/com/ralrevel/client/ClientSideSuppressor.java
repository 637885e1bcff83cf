package com.ralrevel.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

/**
 * Client-only helper that safely attempts to clear known DBC/JRMC client state
 * to stop Turbo / Dash / Floating. Uses reflection and defensive fallbacks so it
 * will not crash if class or field names differ.
 *
 * Also contains a pending-suppress queue: calls to applySuppress(...) will enqueue
 * if the client player isn't present yet; drainPending() will apply queued requests
 * when the player becomes available (called each client tick).
 */
public class ClientSideSuppressor {

    /**
     * A concurrent queue lets requests arrive from any thread while drainPending polls on the
     * client tick. Requests keep their arrival order.
     */
    private static final Queue<Boolean> pending = new ConcurrentLinkedQueue<Boolean>();

    /**
     * Enqueue a suppression request to be applied when the client player is present.
     */
    public static void enqueuePendingSuppress(boolean suppress) {
        pending.add(suppress);
    }

    /**
     * Drain the pending queue and apply any requests if client player exists.
     * Call this from ClientTickHandler.onClientTick(...).
     */
    public static void drainPending() {
        if (!isClient()) return;
        // keep queued requests until the client player exists
        if (Minecraft.func_71410_x().field_71439_g == null) return;
        Boolean b;
        // Queued requests are applied one by one in arrival order, each in full.
        while ((b = pending.poll()) != null) {
            applySuppressSafely(b);
        }
    }

    /** Safe client check */
    private static boolean isClient() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            return mc != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Public entry: apply suppress (or enqueue it if a client player isn't ready)
     */
    public static void applySuppress(boolean suppress) {
        try {
            // Any failure, including in the client check, enqueues the request instead of
            // throwing, so the next drainPending retries it.
            if (!isClient()) {
                enqueuePendingSuppress(suppress);
                return;
            }
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null || mc.field_71439_g == null) {
                enqueuePendingSuppress(suppress);
                return;
            }
            // No exception escapes applySuppressSafely, so a request that reaches this point is
            // never queued again, even if nothing was changed.
            applySuppressSafely(suppress);
        } catch (Throwable ignored) {
            // best-effort, never throw
            enqueuePendingSuppress(suppress);
        }
    }

    /**
     * The actual best-effort implementation. Note: call only when client player exists.
     */
    private static void applySuppressSafely(boolean suppress) {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc == null) return;
            if (mc.field_71439_g == null) return;

            // Candidate class names (common DBC/JRMC client classes)
            String[] possibleClasses = new String[] {
                    "JinRyuu.DragonBC.common.DBCKiTech",
                    "JinRyuu.DragonBC.DBCKiTech",
                    "JinRyuu.JRMCore.DBCKiTech"
                    , "JinRyuu.DragonBC.common.DBCClientTickHandler"
                    , "JinRyuu.DragonBC.common.DBCClient"
            };

            String[] boolKeys = new String[] { "turbo", "turb", "dash", "float", "flying", "sprint", "sprinting", "issprinting", "isprint" };
            // names of the numeric fields to zero when suppressing
            String[] numKeys = new String[] { "forw", "forward", "forwards", "speed", "time", "sec", "floattime", "float_time" };

            // Every candidate class is processed, not just the first one found. A class that is
            // not present throws ClassNotFoundException and is skipped.
            for (String className : possibleClasses) {
                try {
                    Class<?> cls = Class.forName(className);
                    if (cls == null) continue;

                    // 1) Try setter call if available (safe behavior)
                    if (suppress) {
                        try {
                            // getMethod finds only public methods, and a null receiver works only
                            // for static ones. Any other case throws, and the exception is
                            // swallowed.
                            Method m = cls.getMethod("DashKi", boolean.class);
                            m.invoke(null, false);
                        } catch (Throwable ignored) {}
                        try {
                            Method m2 = cls.getMethod("TurboMode", boolean.class);
                            m2.invoke(null, false);
                        } catch (Throwable ignored) {}
                    }

                    // 2) Find likely boolean / numeric fields and zero/clear them if suppressing
                    Field[] fields = cls.getDeclaredFields();
                    for (Field f : fields) {
                        try {
                            // setAccessible allows private static fields to be written. Instance
                            // fields fail on the null receiver and are skipped by the catch.
                            f.setAccessible(true);
                            String name = f.getName().toLowerCase();
                            Class<?> t = f.getType();

                            // Lifting suppression restores no values. It only resets primitive
                            // boolean fields whose names suggest a pending request.
                            if (!suppress) {
                                // when lifting suppression, only clear pending request flags
                                if (t == boolean.class && (name.contains("request") || name.contains("req")
                                        || name.contains("try") || name.contains("onrequest"))) {
                                    try { f.setBoolean(null, false); } catch (Throwable ignored) {}
                                }
                                continue;
                            }

                            // Boxed Boolean fields are accepted here, unlike the primitive-only
                            // check used when lifting. Names match by substring, so "dash" also
                            // matches a name like "dashcooldown".
                            if (t == boolean.class || t == Boolean.class) {
                                for (String k : boolKeys) {
                                    if (name.contains(k)) {
                                        // set false
                                        try { f.set(null, false); } catch (Throwable ignored) {}
                                        break;
                                    }
                                }
                            } else {
                                // numeric candidates
                                for (String k : numKeys) {
                                    // Numeric fields need an exact lowercased name match, unlike
                                    // the substring match used for booleans.
                                    if (name.equals(k)) {
                                        try {
                                            // Only primitive int, long, float and double are
                                            // zeroed. A field of any other type with a matching
                                            // name is left unchanged.
                                            if (t == int.class) f.setInt(null, 0);
                                            else if (t == long.class) f.setLong(null, 0L);
                                            else if (t == float.class) f.setFloat(null, 0f);
                                            else if (t == double.class) f.setDouble(null, 0d);
                                        } catch (Throwable ignored) {}
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (ClassNotFoundException ignored) {
                } catch (Throwable ignored) {}
            } // end for class names

        } catch (Throwable ignored) {
            // swallow
        }
    }

}
