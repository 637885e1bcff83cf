package com.ralrevel.server;

import com.ralrevel.effects.RNEffectType;
import com.ralrevel.network.NetworkHandler;
import com.ralrevel.network.PacketShieldUpdate;
import com.ralrevel.network.PacketSuppressTurbo;
import com.ralrevel.util.NbtUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.S39PacketPlayerAbilities;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Singleton holding all server-side per-player effect state, keyed by player UUID. byPlayer,
 * lifeShieldMap, lastBodyMap and the saved flight and sprint maps are plain HashMaps, so they must
 * only be touched from the server thread. The life-steal, pending and observed-max maps are
 * concurrent.
 */
public class ServerEffectManager {
    public static final ServerEffectManager INSTANCE = new ServerEffectManager();

    // ===== DEBUG toggle for effect debugging. Keep false for production.
    public static final boolean EFFECTS_DEBUG = false;

    // ===== internal per-effect instance
    private static class ServerEffectInstance {
        /**
         * One timed effect on one player. remainingTicks drops by one per tickForPlayer call, and
         * the instance is removed once it reaches 0.
         */
        public final RNEffectType type;
        public final int totalTicks;
        /**
         * Starts equal to totalTicks. computeSlowPercent treats the gap between the two as elapsed
         * time.
         */
        public int remainingTicks;
        /**
         * Read per type. It is a percent (1..100) for LIFE_SHIELD, LIFE_STEAL and CHAKRA_DRAIN,
         * and tens of percent of the maximum slow for SLOW_PROGRESSIVE.
         */
        public final int amplifier;

        public ServerEffectInstance(RNEffectType type, int totalTicks, int amplifier) {
            this.type = type;
            this.totalTicks = totalTicks;
            this.remainingTicks = totalTicks;
            this.amplifier = amplifier;
        }
    }

    // server-only state
    private final Map<UUID, List<ServerEffectInstance>> byPlayer = new HashMap<>();
    /**
     * Units are body points. One unit absorbs one point of damage after rounding up. A missing
     * entry means no shield.
     */
    private final Map<UUID, Integer> lifeShieldMap = new HashMap<>(); // remaining shield units per player
    // lastBodyMap: server-side authoritative snapshot of last-seen body for drain math
    private final Map<UUID, Integer> lastBodyMap = new HashMap<>();

    // pendingChakraDrainTs: timestamp when a damage was queued awaiting last-damage fetch
    private final Map<UUID, Long> pendingChakraDrainTs = new ConcurrentHashMap<>();
    // store a best-effort event damage numeric for early apply / fallback
    private final Map<UUID, Float> pendingChakraDrainEventDamage = new ConcurrentHashMap<>();
    /**
     * Before this age, a pending drain only waits for a body decrease. After it, the stored event
     * damage may be used instead.
     */
    private static final long PENDING_CHAKRADRAIN_TIMEOUT_MS = 2000L; // fallback after 2s

    /**
     * A body reading above the current observed maximum, held back until enough samples or enough
     * time confirm it. This keeps a single jittery reading from raising the maximum.
     */
    private static class ObservedCandidate {
        public final int value;
        public final long firstSeenTs;
        /**
         * Starts at 1 for the sample that created the candidate.
         */
        public volatile int consecutive; // how many times currentBody >= value observed
        public ObservedCandidate(int v, long ts) { this.value = v; this.firstSeenTs = ts; this.consecutive = 1; }
    }

    // pending candidates per player
    private final ConcurrentMap<UUID, ObservedCandidate> pendingObservedCandidates = new ConcurrentHashMap<>();
    // thresholds
    private static final int CONFIRM_CONSECUTIVE = 3;        // how many samples
    /**
     * With 3 required samples, a candidate first seen 3000 ms earlier is promoted even with fewer
     * samples. The age is only checked when a new sample at or above the candidate arrives.
     */
    private static final long CONFIRM_MS = 1000L;           // ms per required sample before a candidate is promoted by age
    /**
     * Example: observed 100, so anything above 500 is a spike. A candidate of 600 then needs 9
     * samples or 9000 ms.
     */
    private static final double SPIKE_RATIO = 5.0;          // if candidate > observed * SPIKE_RATIO treat as spike
    private static final int SPIKE_CONFIRM_MULTIPLIER = 3;  // multiply required consecutive for spikes

    // Life steal damage tracking
    private static class LifeStealState {
        // active is true while the player is within an active LIFE_STEAL effect.
        public volatile boolean active = false;
        /**
         * Wall-clock time of the latest startLifeStealState.
         */
        public volatile long startTs = 0L;
        public volatile long endTs = 0L; // 0 = still active / not ended
        // per-player generation counter (increments on each new start)
        public volatile long generation = 0L;
        // Track healed damage IDs to prevent duplicates
        public final Set<Integer> healedIds = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
        // Queue of individual damage hits awaiting healing
        public final java.util.concurrent.ConcurrentLinkedQueue<DamageRecord> damageQueue = new java.util.concurrent.ConcurrentLinkedQueue<>();
    }
    
    // Track individual damage hits for the Life Steal effect
    private static class DamageRecord {
        /**
         * Taken from the shared nextDamageId counter, so ids are unique across all players.
         */
        public final int id;
        public final float damage;
        public final long ts;
        /**
         * The owning state's generation when the hit was recorded.
         */
        public final long generation;
        /**
         * Never read by the code shown; healed ids are tracked in LifeStealState.healedIds
         * instead.
         */
        public volatile boolean healed = false;
        
        public DamageRecord(int id, float damage, long ts, long generation) {
            this.id = id;
            this.damage = damage;
            this.ts = ts;
            this.generation = generation;
        }
    }
    
    /**
     * Entries survive endLifeStealState and are removed only by clearPlayer, so the generation
     * count keeps rising across effect runs.
     */
    private final Map<UUID, LifeStealState> lifeStealStates = new ConcurrentHashMap<>();
    /**
     * One counter for all players. It changes only inside nextDamageId.
     */
    private int damageIdCounter = 1; // damage ids start at 1

    /**
     * synchronized so concurrent callers never receive the same id. The int wraps around after
     * Integer.MAX_VALUE ids.
     */
    private synchronized int nextDamageId() {
        return damageIdCounter++;
    }

    // Observed "max body" cache per player.
    // Also persisted under the rne_observedMaxBody NBT key so it survives restarts.
    private final ConcurrentMap<UUID, Integer> observedMaxBody = new ConcurrentHashMap<>();
    
    // Life Steal: queue pending damage when no record exists yet
    private final Map<UUID, Long> pendingLifeStealTs = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending value per player; a later enqueue overwrites it.
     */
    private final Map<UUID, Float> pendingLifeStealEventDamage = new ConcurrentHashMap<>();
    /**
     * Only after this age may the stored event damage stand in for a missing DBC value.
     */
    private static final long PENDING_LIFESTEAL_TIMEOUT_MS = 2000L; // 2 seconds fallback

    // dedupe cache so same DB damage number processed only once
    private final Map<UUID, Float> lastProcessedDbcDamage = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastProcessedDbcTime = new ConcurrentHashMap<>();
    /**
     * Two hits whose numbers agree within DBC_DAMAGE_EPS inside this window are handled once. Two
     * genuine equal hits 300 ms apart therefore heal once.
     */
    private static final long LIFESTEAL_DB_DAMAGE_DEDUP_MS = 600L; // same numeric within this window => ignore (dedupe)
    /**
     * Example: 12.3 and 12.7 count as the same hit; 12.0 and 12.6 do not.
     */
    private static final double DBC_DAMAGE_EPS = 0.5; // numeric tolerance

    // anti-duplicate guard: ignore consecutive LIFE_STEAL applications within this many ms
    private final Map<UUID, Long> lastLifeStealAppliedAt = new ConcurrentHashMap<>();
    /**
     * Measured from the last heal or no-room result.
     */
    private static final long LIFESTEAL_DEBOUNCE_MS = 50L; // 50ms safety, short enough to catch double-calls from overlapping listeners

    // last seen cumulative damage total per player (used to derive per-hit deltas)
    private final Map<UUID, Float> lastSeenTotalDamage = new ConcurrentHashMap<>();

    // store per-player prior flight allowance/fly and sprint state so we can restore when effect ends
    private final Map<UUID, Boolean> savedAllowFlying = new HashMap<>();
    /**
     * Written together with savedAllowFlying and removed together with it on restore.
     */
    private final Map<UUID, Boolean> savedIsFlying = new HashMap<>();
    /**
     * Holds the sprint flag from before the slow, so it can be restored when the slow ends.
     */
    private final Map<UUID, Boolean> savedSprinting = new HashMap<>();

    // Track whether we already tried to probe ExtendedPlayer class once (performance/reuse)
    private volatile boolean triedExtendedPlayerProbe = false;
    /**
     * False either because the probe found nothing or because a later invoke failed.
     */
    private volatile boolean extendedPlayerAvailable = false;
    private volatile Class<?> extendedPlayerClass = null;
    private volatile Method extendedGetMethod = null;

    // Locate ExtendedPlayer.get(EntityPlayer) once: first the packaged class, then an unpackaged fallback
    private void probeExtendedPlayerOnce() {
        // The probe runs at most once per manager. A class that only becomes loadable later is
        // never picked up.
        if (triedExtendedPlayerProbe) return;
        // The flag is set before probing, so a concurrent caller skips the probe and may see the
        // helper as unavailable during the first call.
        triedExtendedPlayerProbe = true;
        try {
            try {
                // The packaged name is tried first. The unpackaged name is tried only when the
                // packaged class or its get(EntityPlayer) method is missing.
                Class<?> cls = Class.forName("JinRyuu.JRMCore.ExtendedPlayer");
                Method m = null;
                try { m = cls.getMethod("get", EntityPlayer.class); } catch (Throwable t) { m = null; }
                if (m != null) {
                    extendedPlayerAvailable = true;
                    extendedPlayerClass = cls;
                    extendedGetMethod = m;
                    return;
                }
            } catch (Throwable ignored) {}
            try {
                Class<?> cls2 = Class.forName("ExtendedPlayer");
                Method m2 = null;
                try { m2 = cls2.getMethod("get", EntityPlayer.class); } catch (Throwable t) { m2 = null; }
                if (m2 == null) return;
                extendedPlayerAvailable = true;
                extendedPlayerClass = cls2;
                extendedGetMethod = m2;
            } catch (Throwable ignored) {}
        } finally {
            // Keeps the flag set even if something escapes the inner catches.
            triedExtendedPlayerProbe = true;
        }
    }

    // ===== probe + usage helper for ExtendedPlayer =====
    public Object tryGetExtendedPlayerInstance(EntityPlayerMP player) {
        // Returns the object from the static get(EntityPlayer), or null. A single failed invoke
        // disables every later call, because the probe is never repeated.
        if (player == null) return null;
        try {
            probeExtendedPlayerOnce();
            if (!extendedPlayerAvailable || extendedGetMethod == null) return null;
            try {
                // The null receiver requires get to be static. A non-static or throwing method
                // lands in the catch below.
                return extendedGetMethod.invoke(null, player);
            } catch (Throwable t) {
                // mark unavailable to avoid repeated attempts
                extendedPlayerAvailable = false;
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Appends without merging. A second instance of the same type runs alongside the first, and
     * the fraction getters use the highest amplifier among them.
     */
    public void addEffect(EntityPlayerMP player, RNEffectType type, int durationTicks, int amplifier) {
        if (player == null || type == null) return;
        UUID puid = player.func_110124_au();
        // A null type is rejected above, so every stored instance has a type.
        byPlayer.computeIfAbsent(puid, k -> new ArrayList<>()).add(new ServerEffectInstance(type, durationTicks, amplifier));

        // If life-shield, initialize server-side shield map using the effective observed max body
        if (type == RNEffectType.LIFE_SHIELD) {
            try {
                // Uses the observed maximum first, so the shield scales with the largest body seen
                // rather than the current one.
                int maxBody = getEffectiveMaxBody(player);
                // Last safe fallback: use player's vanilla max-health.
                if (maxBody <= 0) {
                    // Reached only when every other source gave nothing positive. It still
                    // guarantees at least 1.
                    maxBody = Math.max(1, Math.round(player.func_110138_aP()));
                }

                // Interpret amplifier as a 1..100 percentage where amplifier <= 0 => 0%.
                int ampVal = (amplifier <= 0) ? 0 : Math.max(1, Math.min(100, amplifier));
                if (ampVal <= 0) {
                    // 0% shield -> explicitly clear any shield
                    lifeShieldMap.remove(puid);
                    sendShieldUpdate(puid, player);
                } else {
                    float frac = ampVal / 100.0f;
                    // Example: maxBody 400 at 35 % gives 140 units. maxBody 1 at 10 % rounds to 0
                    // and is raised to 1 below.
                    int shieldUnits = Math.max(0, Math.round(maxBody * frac));
                    // Ensure at least 1 shield unit if frac > 0
                    if (shieldUnits <= 0 && frac > 0f) shieldUnits = 1;
                    // A new shield replaces any shield still left, it does not add to it.
                    lifeShieldMap.put(puid, shieldUnits);
                    sendShieldUpdate(puid, player);
                }
            } catch (Throwable ignored) {}
        }

        // If life-steal, start per-attacker state (record start timestamp)
        if (type == RNEffectType.LIFE_STEAL) {
            // Clears queued hits and bumps the generation, even when another LIFE_STEAL instance
            // is still running.
            startLifeStealState(player);
        }
    }

    /**
     * Stores the current body as the baseline for chakra-drain deltas. A failed read gives 0, and
     * that 0 is stored as well.
     */
    public void updateLastBodySnapshot(EntityPlayerMP player) {
        if (player == null) return;
        // read body only
        int body = readPlayerBody(player);
        lastBodyMap.put(player.func_110124_au(), body);

        // try to promote observed max if this snapshot shows a higher body
        try {
            // Each snapshot also feeds the observed-maximum promotion. Its errors must not block
            // the snapshot.
            maybePromoteObservedMax(player, body);
        } catch (Throwable ignored) {}
    }

    // =========================================================================
    // CHAKRA DRAIN
    // =========================================================================
    /** Queue a pending chakra-drain check for the player keyed by puid with a timestamp. */
    public void enqueuePendingChakraDrain(UUID puid, float eventDamage) {
        // Overwrites an earlier pending entry, so only the latest damage and timestamp are kept
        // per player.
        if (puid == null) return;
        pendingChakraDrainTs.put(puid, System.currentTimeMillis());
        pendingChakraDrainEventDamage.put(puid, eventDamage);
    }

    /** Try to apply chakra-drain immediately if we can compute a reliable delta right now; otherwise enqueue it. */
    public void tryApplyChakraDrainImmediate(EntityPlayerMP player, float eventDamage) {
        // Drains at once when the body has already dropped since the last snapshot. Otherwise the
        // drain is left pending for processPendingChakraDrainForPlayer.
        if (player == null) return;
        UUID puid = player.func_110124_au();
        try {
            float frac = getChakraDrainFraction(player);
            // With no active CHAKRA_DRAIN nothing is drained and nothing is queued.
            if (frac <= 0f) return;

            int currentBody = readPlayerBody(player);
            Integer lastBodyInt = lastBodyMap.get(puid);
            int lastBody = (lastBodyInt == null) ? -1 : lastBodyInt;

            if (lastBody >= 0) {
                // Example: last snapshot 500, current 460, so delta is 40.
                // applyChakraDrainFromDamage recomputes this same delta and uses the passed value
                // only if the delta is gone.
                int delta = lastBody - currentBody;
                if (delta > 0) {
                    // immediate apply
                    applyChakraDrainFromDamage(player, delta);
                    // no pending entry was created in this branch, nothing to clean
                    return;
                }
            }

            // If we couldn't compute delta, enqueue so processPendingChakraDrainForPlayer or timeout will handle it later
            enqueuePendingChakraDrain(puid, eventDamage);
        } catch (Throwable t) {
            // fallback: enqueue anyway
            try { enqueuePendingChakraDrain(player.func_110124_au(), eventDamage); } catch (Throwable ignored) {}
        }
    }

    /** Process a pending chakra-drain entry: apply the body delta if available, or the fallback numeric after timeout. */
    public void processPendingChakraDrainForPlayer(EntityPlayerMP player) {
        // Applies a pending drain once a body decrease shows, or uses the stored event damage
        // after the timeout. A pending entry with no decrease and no usable fallback stays until a
        // later call.
        if (player == null) return;
        UUID puid = player.func_110124_au();
        Long ts = pendingChakraDrainTs.get(puid);
        Float fallback = pendingChakraDrainEventDamage.get(puid);
        // Nothing pending means the body is not read at all.
        if (ts == null) return; // nothing pending

        // Based on wall-clock time, so a system clock change can shorten or stretch the wait.
        long age = System.currentTimeMillis() - ts;
        try {
            int currentBody = readPlayerBody(player);
            Integer lastBodyInt = lastBodyMap.get(puid);
            int lastBody = (lastBodyInt == null) ? -1 : lastBodyInt;

            // -1 stands for no snapshot, so a stored body of 0 still counts as known.
            if (lastBody >= 0) {
                int delta = lastBody - currentBody;
                if (delta > 0) {
                    applyChakraDrainFromDamage(player, delta);
                    pendingChakraDrainTs.remove(puid);
                    pendingChakraDrainEventDamage.remove(puid);
                    return;
                } else {
                    // no decrease: if enough time passed, we can try fallback numeric.
                    if (age >= PENDING_CHAKRADRAIN_TIMEOUT_MS && fallback != null && fallback > 0f) {
                        applyChakraDrainFromDamage(player, fallback);
                        pendingChakraDrainTs.remove(puid);
                        pendingChakraDrainEventDamage.remove(puid);
                        return;
                    }
                    // else keep pending and wait for next attempt or timeout
                    return;
                }
            } else {
                // no reliable lastBody: use fallback after timeout
                if (age >= PENDING_CHAKRADRAIN_TIMEOUT_MS && fallback != null && fallback > 0f) {
                    applyChakraDrainFromDamage(player, fallback);
                    pendingChakraDrainTs.remove(puid);
                    pendingChakraDrainEventDamage.remove(puid);
                    return;
                }
                // No snapshot and no timeout yet: the entry stays pending.
                return;
            }
        } catch (Throwable t) {
            // on unexpected error, clean up to avoid stuck state
            pendingChakraDrainTs.remove(puid);
            // Any error drops the entry, so a faulty read cannot keep it pending forever.
            pendingChakraDrainEventDamage.remove(puid);
        }
    }

    // Apply chakra drain where fraction derived from best active CHAKRA_DRAIN instance amplifier.
    // Prefers actual body delta (body-before - body-after) when available.
    public void applyChakraDrainFromDamage(EntityPlayerMP player, float eventDamage) {
        // Drains energy in proportion to damage. The body delta is preferred, and eventDamage is
        // only a fallback. Example: snapshot 500, body 460, fraction 0.25, so delta 40 drains 10
        // energy, 300 becomes 290.
        if (player == null) return;
        try {
            UUID puid = player.func_110124_au();
            float frac = getChakraDrainFraction(player);
            // Without an active CHAKRA_DRAIN the snapshot is left untouched.
            if (frac <= 0f) return;

            // Prefer body delta if we have a last-seen snapshot; otherwise use eventDamage as last-resort
            int currentBody = readPlayerBody(player); // server authoritative read (post-damage)
            Integer lastBodyInt = null;
            try { lastBodyInt = lastBodyMap.get(puid); } catch (Throwable ignored) {}
            // -1 means no snapshot; a delta is then never computed.
            int lastBody = (lastBodyInt == null) ? -1 : lastBodyInt;

            int actualDamageUnits = 0;
            if (lastBody >= 0) {
                int delta = lastBody - currentBody;
                if (delta > 0) actualDamageUnits = delta;
            }

            // If delta unavailable, fallback to eventDamage rounded (less accurate)
            if (actualDamageUnits <= 0) {
                // Math.round rounds halves up: 2.4 gives 2 and 2.5 gives 3.
                actualDamageUnits = Math.max(0, Math.round(eventDamage));
            }

            // The snapshot is still refreshed, so this damage is not counted again as a delta
            // later.
            if (actualDamageUnits <= 0) {
                // still update last-seen snapshot
                try { lastBodyMap.put(puid, currentBody); } catch (Throwable ignored) {}
                return;
            }

            // Example: 3 units at 0.1 rounds 0.3 down to 0, so nothing is drained.
            int toDrain = Math.max(0, Math.round(actualDamageUnits * frac));
            if (toDrain <= 0) {
                try { lastBodyMap.put(puid, currentBody); } catch (Throwable ignored) {}
                return;
            }

            // apply energy drain (authoritative)
            int curEn = readPlayerEnergy(player);
            // Energy never goes below 0. The draining stops at empty rather than carrying over.
            int newEn = Math.max(0, curEn - toDrain);
            writePlayerEnergy(player, newEn);

            // If energy reaches 0, set release state to 0 (server authoritative)
            if (newEn == 0) {
                // Reached only when the clamp left exactly 0 energy.
                try {
                    NbtUtil.writeIntSafe(player, "jrmcRelease", 0);
                } catch (Throwable ignored) {}
            }

            // update last-seen snapshot immediately (helps concurrent handlers)
            try { lastBodyMap.put(puid, currentBody); } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
    }

    // =========================================================================
    // LIFE SHIELD
    // =========================================================================
    public void applyLifeShieldFromEvent(LivingHurtEvent event, EntityPlayerMP player) {
        // Shrinks the event damage by the player's shield. Damage is read through getAmount, then
        // the "amount" field, then the "ammount" field. The shield is spent only when one of these
        // reads worked.
        if (player == null || event == null) return;
        UUID puid = player.func_110124_au();

        try {
            // Try to read damage from event using reflection in a safe order to avoid compile/invoke mismatches:
            float damage = 0f;
            // Without this flag, a failed read would look like zero damage.
            boolean gotDamage = false;

            // 1) try getter method (getAmount) if present
            try {
                Method gm = event.getClass().getMethod("getAmount");
                Object v = gm.invoke(event);
                if (v instanceof Number) {
                    damage = ((Number) v).floatValue();
                    gotDamage = true;
                }
            } catch (Throwable ignored) {}

            // 2) try public field 'amount'
            if (!gotDamage) {
                try {
                    java.lang.reflect.Field f = event.getClass().getField("amount");
                    f.setAccessible(true);
                    // getFloat throws on a field that is not a float, which moves on to the next
                    // name.
                    damage = f.getFloat(event);
                    gotDamage = true;
                } catch (Throwable ignored) {}
            }

            // 3) try variant spelled 'ammount'
            if (!gotDamage) {
                try {
                    java.lang.reflect.Field f2 = event.getClass().getField("ammount");
                    f2.setAccessible(true);
                    damage = f2.getFloat(event);
                    gotDamage = true;
                } catch (Throwable ignored) {}
            }

            // With no readable damage the shield is left untouched.
            if (!gotDamage) {
                // couldn't read damage from event - give up early to avoid accidental double-reduction
                return;
            }

            if (damage <= 0f) return;
            // Shield use rounds up: 2.1 damage costs 3 units.
            int dmgUnits = Math.max(0, (int) Math.ceil(damage));

            int shieldUnits = lifeShieldMap.getOrDefault(puid, 0);
            // An absent entry means no shield, and the event is left unchanged.
            if (shieldUnits <= 0) return;

            // Example: shield 10 against damage 7.2 costs 8 units and leaves 2, and the event
            // damage becomes 0. A shield of exactly 8 would be removed along with its effect.
            if (shieldUnits >= dmgUnits) {
                // absorbs fully
                int newShield = shieldUnits - dmgUnits;
                if (newShield <= 0) {
                    lifeShieldMap.remove(puid);
                    // Removes every LIFE_SHIELD instance, so the effect ends early once the shield
                    // is used up.
                    removeEffectInstancesOfType(player.func_110124_au(), RNEffectType.LIFE_SHIELD);
                } else {
                    lifeShieldMap.put(puid, newShield);
                }
                // prevent vanilla damage
                safeSetEventDamage(event, 0f);
                // Sent on every shield change so the client display follows the server value.
                sendShieldUpdate(puid, player);
                return;
            }

            // partial absorb: remove shield and reduce damage by shieldUnits
            float remainingDamage = damage - shieldUnits;
            // Example: shield 5 against damage 12.4 leaves 7.4 damage. The raw float is reduced,
            // not the rounded units.
            lifeShieldMap.remove(puid);
            removeEffectInstancesOfType(player.func_110124_au(), RNEffectType.LIFE_SHIELD);
            safeSetEventDamage(event, remainingDamage);
            sendShieldUpdate(puid, player);
        } catch (Throwable ignored) {
            // swallow to avoid crashing server listeners
        }
    }

    // safe setter for event damage supporting multiple possible setter/field names via reflection
    private void safeSetEventDamage(LivingHurtEvent event, float amount) {
        // Tries setAmount, then the "amount" field, then "ammount". The first that works wins. If
        // none works, the event keeps its damage while the shield has already been spent.
        try {
            // try setAmount(float) method
            Method sm = event.getClass().getMethod("setAmount", float.class);
            sm.invoke(event, amount);
            return;
        } catch (Throwable ignored) {}
        try {
            // try public field 'amount'
            java.lang.reflect.Field f = event.getClass().getField("amount");
            f.setAccessible(true);
            f.setFloat(event, amount);
            return;
        } catch (Throwable ignored) {}
        try {
            // try public field 'ammount'
            java.lang.reflect.Field f2 = event.getClass().getField("ammount");
            f2.setAccessible(true);
            f2.setFloat(event, amount);
            return;
        } catch (Throwable ignored) {}
        // If all fail - do nothing (we already set shieldMap server authoritative so event reduction is best-effort)
    }

    // =========================================================================
    // LIFE STEAL
    // =========================================================================
    public void enqueuePendingLifeSteal(UUID puid, float eventDamage) {
        // Overwrites any earlier entry for the player, so only the latest one is kept.
        if (puid == null) return;
        pendingLifeStealTs.put(puid, System.currentTimeMillis());
        pendingLifeStealEventDamage.put(puid, eventDamage);
    }

    /** Process a queued life-steal entry for the attacker once a damage value is available (or after timeout). */
    public void processPendingLifeStealForPlayer(EntityPlayerMP player) {
        // Resolves a queued life-steal entry, reading the DBC value as a running total. The stored
        // event damage stands in only after the timeout.
        if (player == null) return;
        UUID puid = player.func_110124_au();
        Long ts = pendingLifeStealTs.get(puid);
        Float fallback = pendingLifeStealEventDamage.get(puid);
        // Nothing queued means the DBC value is not read.
        if (ts == null) return; // nothing pending

        float raw = 0f;
        try { raw = readLastDamageDealtFromDBC(player); } catch (Throwable ignored) {}

        long age = System.currentTimeMillis() - ts;

        // The fallback is used only when the DBC read gave nothing and at least 2000 ms have
        // passed.
        if (raw <= 0f && age >= PENDING_LIFESTEAL_TIMEOUT_MS && fallback != null && fallback > 0f) {
            raw = fallback;
        }

        if (raw > 0f) {
            // compute hitDamage delta like in applyLifeStealFromDamage
            float hitDamage;
            Float lastTotalObj = lastSeenTotalDamage.get(puid);
            if (lastTotalObj != null) {
                float lastTotal = lastTotalObj.floatValue();
                // Example: last total 120, raw 150, so the hit is 30. A raw of 90, at or below the
                // last total, counts as a new 90 hit.
                if (raw > lastTotal) hitDamage = raw - lastTotal; else hitDamage = raw;
            } else {
                hitDamage = raw;
            }
            // Stored even when the fallback event damage was used, so later DBC totals are diffed
            // against it.
            lastSeenTotalDamage.put(puid, raw);
            registerHitForPlayer(player, hitDamage);
            pendingLifeStealTs.remove(puid);
            pendingLifeStealEventDamage.remove(puid);
        } else {
            // Entries that never got a value are dropped after 10 s.
            if (age > 10000L) {
                pendingLifeStealTs.remove(puid);
                pendingLifeStealEventDamage.remove(puid);
            }
        }
    }

    // Reads every value in PlayerPersisted (int, then double, then string); values are not reported anywhere
    public void dumpPlayerPersistedKeys(EntityPlayerMP player) {
        // Each value is tried as int, then double, then string. Only a throw moves to the next
        // type.
        if (player == null) return;
        try {
            NBTTagCompound top = player.getEntityData();
            if (top == null) return;
            if (!top.func_74764_b("PlayerPersisted")) return;
            NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
            if (pp == null) return;
            Set<String> keys = pp.func_150296_c();
            for (String k : keys) {
                try {
                    String out = "<unreadable>";
                    try { out = Integer.toString(pp.func_74762_e(k)); } catch (Throwable ignored) {}
                    try { if ("<unreadable>".equals(out)) out = Double.toString(pp.func_74769_h(k)); } catch (Throwable ignored) {}
                    try { if ("<unreadable>".equals(out)) out = pp.func_74779_i(k); } catch (Throwable ignored) {}
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // =========================================================================
    // Helper: read last damage dealt from DBC NBT or the ExtendedPlayer instance
    // =========================================================================
    public float readLastDamageDealtFromDBC(EntityPlayerMP player) {
        // Returns the first value found, or 0 when nothing is found. NbtUtil marks "not found"
        // with Integer.MIN_VALUE.
        if (player == null) return 0f;

        String[] candidateKeys = new String[] {
            "jrmcLastDamageDealt"
        };

        int got = NbtUtil.readIntCandidates(player, candidateKeys);
        // Any other result is returned as is, including 0 or a negative value. In that case the
        // ExtendedPlayer instance is never consulted.
        if (got != Integer.MIN_VALUE) return got;

        try {
            Object ext = tryGetExtendedPlayerInstance(player);
            if (ext == null) return 0f;

            try {
                Method mm = ext.getClass().getMethod("getLastDamageDealt");
                Object v = mm.invoke(ext);
                // The getter comes before the field. Only a Number result is accepted.
                if (v instanceof Number) return ((Number) v).floatValue();
            } catch (Throwable ignored) {}

            try {
                java.lang.reflect.Field f = ext.getClass().getDeclaredField("lastDamageDealt");
                f.setAccessible(true);
                Object vv = f.get(ext);
                if (vv instanceof Number) return ((Number) vv).floatValue();
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}

        return 0f;
    }

    /**
     * Try MANY fallback candidates (fields / methods / nbt keys) on the entity.
     * Returns float damage if found, else 0f.
     */
    public float readAnyLastDamageCandidates(Entity ent) {
        // Returns the first number found, or 0. The order is player DBC read, fields, getters, NBT
        // keys, then projectile fields. A stored 0 ends the search in the field, getter and NBT
        // steps.
        if (ent == null) return 0f;
        try {
            // If the entity is a player, prefer the definitive DBC/ExtendedPlayer read first
            if (ent instanceof EntityPlayerMP) {
                float f = readLastDamageDealtFromDBC((EntityPlayerMP) ent);
                // A zero or negative player value falls through to the generic probes below.
                if (f > 0f) return f;
            }

            // candidate names for fields, methods and NBT keys
            String[] fieldNames = {"lastDamageDealt","lastDamage","jrmcLastDamageDealt","lastDamageDealtInt","lastDmg","damage","dmg"};
            String[] methodNames = {"getLastDamageDealt","getLastDamage","getDamage","getDamageAmount","getDmg"};

            // 1) try fields (recursively search class hierarchy)
            for (String fn : fieldNames) {
                try {
                    // Searches superclasses as well, unlike the getDeclaredField lookups used in
                    // most other probes.
                    java.lang.reflect.Field fld = findFieldInHierarchy(ent.getClass(), fn);
                    if (fld == null) continue;
                    fld.setAccessible(true);
                    Object v = fld.get(ent);
                    if (v instanceof Number) return ((Number) v).floatValue();
                } catch (Throwable ignored) {}
            }

            // 2) try methods (no-arg)
            for (String mn : methodNames) {
                try {
                    Method m = ent.getClass().getMethod(mn);
                    if (m == null) continue;
                    Object ret = m.invoke(ent);
                    if (ret instanceof Number) return ((Number) ret).floatValue();
                } catch (Throwable ignored) {}
            }

            // 3) try NBT keys with the same names (int first, then double), also their lowercase variants
            try {
                NBTTagCompound nbt = ent.getEntityData();
                if (nbt != null) {
                    for (String k : fieldNames) {
                        try {
                            if (nbt.func_74764_b(k)) {
                                try {
                                    // The int read comes first. The double read runs only if the
                                    // int read throws.
                                    return nbt.func_74762_e(k);
                                } catch (Throwable e1) {
                                    try {
                                        return (float) nbt.func_74769_h(k);
                                    } catch (Throwable ignored) {}
                                }
                            }
                            String lower = k.toLowerCase();
                            // The lowercase key is checked only when it differs from the listed
                            // name.
                            if (!lower.equals(k) && nbt.func_74764_b(lower)) {
                                try {
                                    return nbt.func_74762_e(lower);
                                } catch (Throwable e1) {
                                    try {
                                        return (float) nbt.func_74769_h(lower);
                                    } catch (Throwable ignored) {}
                                }
                            }
                        } catch (Throwable ignored) {
                            // HasKey failed, continue to next key
                        }
                    }
                    // explicit "damage" key check
                    if (nbt.func_74764_b("damage")) {
                        try {
                            return nbt.func_74762_e("damage");
                        } catch (Throwable e) {
                            try {
                                return (float) nbt.func_74769_h("damage");
                            } catch (Throwable e2) {
                                // Not a number, ignore
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // NBT access completely failed, try fallback methods
            }

            // 4) for projectiles that hold 'damage' field, try common mod names
            try {
                // Projectile damage is the last resort, after every player and NBT source.
                float pd = readDamageFromProjectile(ent);
                if (pd > 0f) return pd;
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
        return 0f;
    }

    /**
     * Walks up to Object and returns the nearest declaration, so a subclass field hides one with
     * the same name in a superclass. Null when no class declares the name.
     */
    private java.lang.reflect.Field findFieldInHierarchy(Class<?> cls, String name) {
        Class<?> walker = cls;
        while (walker != null) {
            try {
                java.lang.reflect.Field f = walker.getDeclaredField(name);
                if (f != null) return f;
            } catch (Throwable ignored) {}
            walker = walker.getSuperclass();
        }
        return null;
    }

    /**
     * Looks only at the runtime class's own fields, "damage" before "dmg", then public getters.
     * Returns 0 when nothing numeric is found.
     */
    public float readDamageFromProjectile(Entity proj) {
        if (proj == null) return 0f;
        try {
            java.lang.reflect.Field f = null;
            try { f = proj.getClass().getDeclaredField("damage"); } catch (Throwable ignored) {}
            if (f == null) {
                try { f = proj.getClass().getDeclaredField("dmg"); } catch (Throwable ignored) {}
            }
            if (f != null) {
                f.setAccessible(true);
                Object v = f.get(proj);
                if (v instanceof Number) return ((Number)v).floatValue();
            }
        } catch (Throwable ignored) {}
        // try commonly used getter methods
        try {
            String[] meths = new String[]{"getDamage","getDamageAmount","getDmg"};
            for (String mn : meths) {
                try {
                    Method mm = proj.getClass().getMethod(mn);
                    Object o = mm.invoke(proj);
                    if (o instanceof Number) return ((Number)o).floatValue();
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return 0f;
    }

    // =========================================================================
    // Energy counter (reads PlayerPersisted then top-level then extendedPlayer)
    // NOTE: this is authoritative server-side energy reader for chakra drain.
    // =========================================================================
    private int readPlayerEnergy(EntityPlayerMP player) {
        // The order is PlayerPersisted, then top-level NBT, then the ExtendedPlayer instance. The
        // first listed key that exists wins. A 0 result cannot be told apart from "not found".
        if (player == null) return 0;
        String[] candidateKeys = new String[] {
            "jrmcEnrgy","jmcEngy","curEnergy",
            "jrmcEnergy","jrmcKi","curKi","energy",
            "enrgy","curEn","curEnrgy","jrmcE"
        };

        try {
            // Primary: PlayerPersisted
            try {
                NBTTagCompound pers = NbtUtil.getPlayerPersisted(player);
                if (pers != null) {
                    for (String k : candidateKeys) {
                        try {
                            if (pers.func_74764_b(k)) {
                                // try multiple numeric types
                                try { return pers.func_74762_e(k); } catch (Throwable ignored) {}
                                // A double of 12.6 becomes 13.
                                try { return (int)Math.round(pers.func_74769_h(k)); } catch (Throwable ignored) {}
                                try { return Math.round(pers.func_74760_g(k)); } catch (Throwable ignored) {}
                                try { return pers.func_74765_d(k); } catch (Throwable ignored) {}
                                try { return pers.func_74771_c(k); } catch (Throwable ignored) {}
                                // A string must be an integer literal. "12.5" throws and falls
                                // through to the next key.
                                try { String s = pers.func_74779_i(k); if (s != null && s.length() > 0) return Integer.parseInt(s); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // Secondary: top-level
            try {
                NBTTagCompound root = player.getEntityData();
                if (root != null) {
                    for (String k : candidateKeys) {
                        try {
                            if (root.func_74764_b(k)) {
                                try { return root.func_74762_e(k); } catch (Throwable ignored) {}
                                try { return (int)Math.round(root.func_74769_h(k)); } catch (Throwable ignored) {}
                                try { return Math.round(root.func_74760_g(k)); } catch (Throwable ignored) {}
                                try { return root.func_74765_d(k); } catch (Throwable ignored) {}
                                try { return root.func_74771_c(k); } catch (Throwable ignored) {}
                                try { String s = root.func_74779_i(k); if (s != null && s.length()>0) return Integer.parseInt(s); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // Tertiary: ExtendedPlayer instance (if present)
            try {
                Object ext = tryGetExtendedPlayerInstance(player);
                if (ext != null) {
                    try {
                        Method gm = null;
                        try { gm = ext.getClass().getMethod("getEnergy"); } catch (Throwable ignored) {}
                        if (gm != null) {
                            Object v = gm.invoke(ext);
                            if (v instanceof Number) {
                                // Fractions are dropped by intValue(): 12.9 becomes 12.
                                return ((Number) v).intValue();
                            }
                        }
                    } catch (Throwable ignored) {}

                    try {
                        java.lang.reflect.Field f = ext.getClass().getDeclaredField("energy");
                        f.setAccessible(true);
                        Object fv = f.get(ext);
                        if (fv instanceof Number) {
                            return ((Number) fv).intValue();
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    // Helper: probe energy-like keys in PlayerPersisted, top-level NBT and the ExtendedPlayer instance (nothing is reported)
    private void debugDumpEnergyCandidates(EntityPlayerMP player, String[] candidateKeys) {
        // The values read here are discarded. Its only effects are whatever the invoked getters
        // do.
        if (player == null) return;
        try {
            // check PlayerPersisted
            try {
                NBTTagCompound persisted = NbtUtil.getPlayerPersisted(player);
                if (persisted != null) {
                    for (String k : candidateKeys) {
                        try {
                            if (persisted.func_74764_b(k)) {
                                Object val = null;
                                try { val = persisted.func_74762_e(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74769_h(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74760_g(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74763_f(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74765_d(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74771_c(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = persisted.func_74779_i(k); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // check top-level entity data
            try {
                NBTTagCompound root = player.getEntityData();
                if (root != null) {
                    for (String k : candidateKeys) {
                        try {
                            if (root.func_74764_b(k)) {
                                Object val = null;
                                try { val = root.func_74762_e(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74769_h(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74760_g(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74763_f(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74765_d(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74771_c(k); } catch (Throwable ignored) {}
                                if (val == null) try { val = root.func_74779_i(k); } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // try extended player instance fields that may hold energy
            try {
                Object ext = tryGetExtendedPlayerInstance(player);
                if (ext != null) {
                    // read all declared fields
                    try {
                        java.lang.reflect.Field[] flds = ext.getClass().getDeclaredFields();
                        for (java.lang.reflect.Field f : flds) {
                            try {
                                f.setAccessible(true);
                                f.get(ext);
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}

                    // call no-arg getters with relevant-looking names
                    try {
                        Method[] methods = ext.getClass().getMethods();
                        for (Method m : methods) {
                            try {
                                String mn = m.getName().toLowerCase();
                                if (m.getParameterTypes().length == 0 && (mn.contains("get") || mn.contains("last")
                                        || mn.contains("max") || mn.contains("body") || mn.contains("bdy")
                                        || mn.contains("hp") || mn.contains("jrmc") || mn.contains("jmc"))) {
                                    try {
                                        m.invoke(ext);
                                    } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
    }


    /**
     * Read persisted observed-max value from player NBT.
     * Returns 0 if none.
     */
    private int readPersistedObservedMax(EntityPlayerMP player) {
        // An absent, zero or negative stored value all give 0.
        if (player == null) return 0;
        try {
            Integer v = readIntCandidateFromPlayerNBT(player, "rne_observedMaxBody");
            if (v == null || v <= 0) return 0;
            return v;
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Write observed-max persisted to NBT and update cache.
     * Returns true if write believed successful.
     */
    private boolean writePersistedObservedMax(EntityPlayerMP player, int value) {
        // The in-memory cache is updated whether or not the NBT write reported success. The cache
        // can therefore be ahead of the persisted value.
        if (player == null) return false;
        try {
            boolean ok = NbtUtil.writeIntSafe(player, "rne_observedMaxBody", value);
            if (ok) {
                // update in-memory immediately
                observedMaxBody.put(player.func_110124_au(), value);
            } else {
                // still update in-memory as best-effort
                observedMaxBody.put(player.func_110124_au(), value);
            }
            
            return ok;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Raises the observed maximum body, but never lowers it. An explicit reported maximum wins
     * outright. Otherwise a higher body has to repeat before it is accepted.
     */
    private void maybePromoteObservedMax(EntityPlayerMP player, int currentBody) {
        if (player == null) return;
        // Zero or negative readings never promote a value and never clear a candidate.
        if (currentBody <= 0) return;

        final UUID puid = player.func_110124_au();

        try {
            // 1) Prefer explicit reported max if present (authoritative)
            try {
                int explicitMax = readPlayerMaxBody(player); // reads jrmcMaxHp / persisted keys etc
                // An explicit maximum below the current body is ignored, and the candidate logic
                // decides instead.
                if (explicitMax > 0 && explicitMax >= currentBody) {
                    Integer prev = observedMaxBody.get(puid);
                    // The cache is only raised here. A lower explicit value leaves it as it is.
                    if (prev == null || explicitMax > prev) {
                        writePersistedObservedMax(player, explicitMax);
                        // clear any pending candidate
                        pendingObservedCandidates.remove(puid);
                    }
                    // Returns even when nothing was raised, so no candidates are built while a
                    // valid explicit maximum exists.
                    return;
                }
            } catch (Throwable ignored) {}

            // 2) If current body is not higher than observed, clear candidate (if any) and keep observed as-is
            Integer cached = observedMaxBody.get(puid);
            int observed = (cached == null) ? 0 : cached;
            if (currentBody <= observed) {
                // If we don't have an in-memory observed cached, check persisted fallback (helpful on restart)
                if (observed == 0) {
                    // The persisted value is loaded only on this non-promoting path;
                    // getEffectiveMaxBody loads it too.
                    int persisted = readPersistedObservedMax(player);
                    if (persisted > 0) observedMaxBody.put(puid, persisted);
                }
                // Invalidate a pending candidate if currentBody dropped below it
                ObservedCandidate cand = pendingObservedCandidates.get(puid);
                // A candidate the body has fallen below is discarded, so confirmation starts over
                // next time.
                if (cand != null && currentBody < cand.value) {
                    pendingObservedCandidates.remove(puid);
                }
                return;
            }

            // 3) currentBody > observed => candidate detection. Manage candidate confirmation.
            ObservedCandidate cand = pendingObservedCandidates.get(puid);
            long now = System.currentTimeMillis();

            if (cand == null) {
                // first time we saw a higher body - create candidate
                pendingObservedCandidates.put(puid, new ObservedCandidate(currentBody, now));
                // One sample never promotes; the next sample at or above the candidate counts
                // towards confirmation.
                return; // wait for more samples
            }

            // If currentBody is equal or greater than candidate, bump consecutive
            if (currentBody >= cand.value) {
                // Example: a candidate of 450 against observed 400 needs 3 samples, so the third
                // sample at or above 450 promotes it.
                cand.consecutive++;
                // decide how many consecutive samples required (spikes require more)
                int requiredConsecutive = CONFIRM_CONSECUTIVE;
                // Spike detection runs only once a maximum is known. With observed 0 every
                // candidate needs just 3 samples.
                if (observed > 0 && cand.value > observed * SPIKE_RATIO) {
                    requiredConsecutive = CONFIRM_CONSECUTIVE * SPIKE_CONFIRM_MULTIPLIER;
                }

                long age = now - cand.firstSeenTs;
                if (cand.consecutive >= requiredConsecutive || age >= CONFIRM_MS * requiredConsecutive) {
                    // confirmed -> persist (if larger than existing observed)
                    Integer prev = observedMaxBody.get(puid);
                    int prevVal = (prev == null) ? 0 : prev;
                    // Promotion never lowers the maximum below a value already cached.
                    int promoted = Math.max(prevVal, cand.value);
                    writePersistedObservedMax(player, promoted);
                    pendingObservedCandidates.remove(puid);
                } else {
                    // still waiting
                    pendingObservedCandidates.put(puid, cand); // keep
                }
            } else {
                // currentBody < candidate.value => noise/jitter: clear the candidate
                pendingObservedCandidates.remove(puid);
            }
        } catch (Throwable t) {
            // ignore errors to avoid disrupting gameplay
            try { pendingObservedCandidates.remove(puid); } catch (Throwable ignored) {}
        }
    }


    /**
     * Returns the maximum body used for shields and heal caps. The order is cache, persisted
     * value, then readPlayerMaxBody. readPlayerMaxBody always returns a positive value and caches
     * it, so later calls return from the cache.
     */
    private int getEffectiveMaxBody(EntityPlayerMP player) {
        if (player == null) return 0;
        final UUID puid = player.func_110124_au();

        // 1) in-memory observed cache (fastest)
        try {
            Integer obs = observedMaxBody.get(puid);
            if (obs != null && obs > 0) {
                // Only a positive cached value is trusted.
                return obs;
            }
        } catch (Throwable ignored) {}

        // 2) persisted observed-max (survives restarts) - fallback
        try {
            int persisted = readPersistedObservedMax(player);
            if (persisted > 0) {
                // cache in-memory and return
                observedMaxBody.put(puid, persisted);
                return persisted;
            }
        } catch (Throwable ignored) {}

        // 3) explicit reported max keys (jrmcMaxHp / PlayerPersisted/top-level etc.)
        try {
            int explicit = readPlayerMaxBody(player);
            if (explicit > 0) {
                // Not cached here; readPlayerMaxBody has already stored its choice.
                return explicit;
            }
        } catch (Throwable ignored) {}

        // 4) last-resort heuristics: use current body but never less than a safe minimum,
        //    so a jittered tiny body value does not become the max.
        int cur = 0;
        try { cur = readPlayerBody(player); } catch (Throwable ignored) {}
        int vanilla = 20;
        try {
            vanilla = Math.max(1, Math.round(player.func_110138_aP())); // vanilla return might be 20 normally
        } catch (Throwable ignored) {}

        // Example: body 30 and vanilla maximum 20 give max(30, 40) = 40.
        return Math.max(cur, Math.max(20, vanilla * 2)); // never smaller than 20 or 2x vanilla max health
    }




    /** Try to read jrmcBdy-like value from likely locations. */
    public int readPlayerBody(EntityPlayerMP player) {
        // The order is PlayerPersisted, top-level NBT, the ExtendedPlayer instance, then a
        // reflective scan of the player. The first key or member found wins. Returns 0 when
        // nothing is found.
        if (player == null) return 0;

        try {
            // 1) check PlayerPersisted
            try {
                NBTTagCompound top = player.getEntityData();
                if (top != null && top.func_74764_b("PlayerPersisted")) {
                    NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
                    if (pp != null) {
                        String[] bodyKeys = new String[] { "jrmcBdy","jmcBdy","jrmcBody","body","curBody","currentBody","bdy" };
                        for (String k : bodyKeys) {
                            try {
                                if (pp.func_74764_b(k)) {
                                    try { return pp.func_74762_e(k); } catch (Throwable ignored) {}
                                    try { return (int)Math.round(pp.func_74769_h(k)); } catch (Throwable ignored) {}
                                    // A string such as "12.7" rounds to 13.
                                    try { String sv = pp.func_74779_i(k); if (sv != null && sv.length() > 0) { return (int) Math.round(Double.parseDouble(sv)); } } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // 2) check top-level (some APIs copy values top-level)
            try {
                NBTTagCompound top2 = player.getEntityData();
                if (top2 != null) {
                    String[] bodyKeys = new String[] { "jrmcBdy","jmcBdy","jrmcBody","body","curBody","currentBody","bdy" };
                    for (String k : bodyKeys) {
                        try {
                            if (top2.func_74764_b(k)) {
                                try { return top2.func_74762_e(k); } catch (Throwable ignored) {}
                                try { return (int)Math.round(top2.func_74769_h(k)); } catch (Throwable ignored) {}
                                try { String sv = top2.func_74779_i(k); if (sv != null && sv.length()>0) { return (int) Math.round(Double.parseDouble(sv)); } } catch (Throwable ignored) {}
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}


            // 3) try ExtendedPlayer if present (preserve safe guard though)
            try {
                Object ext = tryGetExtendedPlayerInstance(player);
                if (ext != null) {
                    // try common getters
                    String[] getters = new String[] { "getBody", "getCurrentBody", "getBdy", "getJrmcBdy", "getJmcBdy" };
                    for (String g : getters) {
                        try {
                            Method mm = ext.getClass().getMethod(g);
                            Object v = mm.invoke(ext);
                            if (v instanceof Number) return ((Number)v).intValue();
                            if (v instanceof String) {
                                return (int)Math.round(Double.parseDouble((String)v));
                            }
                        } catch (Throwable ignored) {}
                    }
                    // try fields on ext
                    try {
                        for (java.lang.reflect.Field f : ext.getClass().getDeclaredFields()) {
                            try {
                                String nm = f.getName().toLowerCase();
                                // Any field whose name contains "jrmc" also matches, so some other
                                // numeric value can be returned as the body. Declared-field order
                                // is not specified by the JVM.
                                if (nm.contains("body") || nm.contains("bdy") || nm.contains("jrmc")) {
                                    f.setAccessible(true);
                                    Object val = f.get(ext);
                                    if (val instanceof Number) return ((Number)val).intValue();
                                    if (val instanceof String) { return (int)Math.round(Double.parseDouble((String)val)); }
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // 4) reflection scanning on player object (fields & getter methods) as last resort
            try {
                for (java.lang.reflect.Field f : player.getClass().getDeclaredFields()) {
                    try {
                        String nm = f.getName().toLowerCase();
                        if (nm.contains("body") || nm.contains("bdy") || nm.contains("jrmc")) {
                            f.setAccessible(true);
                            Object v = f.get(player);
                            if (v instanceof Number) return ((Number)v).intValue();
                            if (v instanceof String) { return (int)Math.round(Double.parseDouble((String)v)); }
                        }
                    } catch (Throwable ignored) {}
                }

                for (Method m : player.getClass().getMethods()) {
                    try {
                        String mn = m.getName().toLowerCase();
                        // Names containing "cur" also qualify, which widens the match well beyond
                        // body getters.
                        if ((mn.startsWith("get") || mn.contains("get")) && (mn.contains("body") || mn.contains("bdy") || mn.contains("jrmc") || mn.contains("cur"))) {
                            if (m.getParameterTypes().length != 0) continue;
                            try {
                                Object r = m.invoke(player);
                                if (r instanceof Number) return ((Number)r).intValue();
                                if (r instanceof String) { return (int)Math.round(Double.parseDouble((String)r)); }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            return 0;
        } catch (Throwable t) {
            return 0;
        }
    }


    /** Read player's max HP using many likely candidate places. */
    public int readPlayerMaxBody(EntityPlayerMP player) {
        // A null player gets the default 20.
        if (player == null) return 20;
        final UUID puid = player.func_110124_au();
        // Read up front but used only in the final fallback.
        int curBody = readPlayerBody(player);

        String[] candidateKeys = new String[] {
            "maxHp","maxHP","max_health","maxHealth","max_hp_value",
            "maxHealthValue","maxHpValue","maxHPValue","max_hp_total",
            "maxHealthTotal","maxHitPoints","maxHitpoints","max_hit_points",
            "max_hp_base","max_hp_bonus","max_hp_cap","maxHealthCap",
            "healthMax","health_max","healthCap","hpCap",
            "playerMaxHp","player_max_hp","playerMaxHealth","player_max_health",
            "totalMaxHp","baseMaxHp","effectiveMaxHp",
            "calculatedMaxHp","scaledMaxHp","configuredMaxHp","configured_max_hp",
            "attributeMaxHp","attrMaxHp","attr_max_hp",
            "constitutionMaxHp","maxFromStats","maxPossibleHp" ,
            "maxHPStored", "max_hp_stored", "maxHealthStored",
            "maxHealthOverride", "max_hp_override", "maxHPOverride",
            "maxHPConfig", "max_hp_config",
            "maxHPSetting", "max_hp_setting",
            "jrmcMaxHp", "jrmcMaxHP", "jrmcMaxHealth",
            "jmcMaxHp", "jmcMaxHealth",
            "jinryuuMaxHp", "jinryuu_max_hp", "jinryuuMaxHealth",
            "jinMaxHp", "jin_max_hp",
            "jrmcHPMax", "maxHPBoost",
            "maxHpBase", "maxHPBase", "maxHPBonus",
            "maxHealthBonus", "maxHealthBase",
            "maxHealthBuff", "maxHealthStat",
            "maxHPStat", "maxHPFromCon" , "maxHPFromConstitution",
            "maxHpCon", "maxHealthCon",
            "maxHpAttribute", "hp_attribute_max",
            "hp_attribute_total", "hp_attribute_base", "hp_attribute_bonus",
            "hp_total_cap", "hp_total_max", "hp_total_base", "hp_total_bonus",
            "health_points_max", "health_points_total", "health_points_base",
            "healthPointsMax", "healthPointsTotal",
            "player_hp_max", "player_hp_cap",
            "playerHealthCap", "playerHealthMaxValue",
            "playerMaxHitPoints", "playerMaxHP", "playerMaxHealthValue",
            "max_hp_effective", "max_hp_final", "max_hp_total_value","computedMaxHp",
            "calculatedMaxHealth", "computedMaxHealth", "maxHealthComputed","maxHealthCalculated",
            "maxHPCalculated", "maxHPComputed",
            "effectiveMaxHP", "effectiveMaxHealth",
            "max_hp_currentcap", "max_hp_upper", "max_hp_limit",
            "hp_limit", "hp_upper_limit", "health_limit", "max_health_limit",
            "jinryuuMaxHP", "jinMaxHealthValue",
            "jrmcMaxHpValue", "jrmcMaxHPValue", "jrmcMaxHealthValue",
            "dbcMaxHp"
        };

        Integer val = null;
        try {
            for (String k : candidateKeys) {
                Integer v = readIntCandidateFromPlayerNBT(player, k);
                // The first positive key in list order wins. For each key, top-level NBT is
                // checked before PlayerPersisted.
                if (v != null && v > 0) { val = v; break; }
            }
        } catch (Throwable ignored) {}

        if (val == null) {
            try {
                Object ext = null;
                try { ext = tryGetExtendedPlayerInstance(player); } catch (Throwable ignored) {}
                if (ext != null) {
                    String[] methodNames = new String[] { "getMaxBody", "getMaxBdy", "getMaxHp", "getMaxHealth", "getMax", "getMaxBodyValue", "getMaxBdyValue" };
                    for (String mname : methodNames) {
                        try {
                            Method m = ext.getClass().getMethod(mname);
                            Object r = m.invoke(ext);
                            if (r instanceof Number) {
                                int rr = ((Number)r).intValue();
                                if (rr > 0) { val = rr; break; }
                            }
                        } catch (Throwable ignored) {}
                    }
                    if (val == null) {
                        for (java.lang.reflect.Field f : ext.getClass().getDeclaredFields()) {
                            try {
                                String fn = f.getName().toLowerCase();
                                // Matches broad names, so the first positive field with "max",
                                // "hp", "bdy" or "body" in its name is taken.
                                if (fn.contains("max") || fn.contains("bdy") || fn.contains("body") || fn.contains("hp")) {
                                    f.setAccessible(true);
                                    Object fv = f.get(ext);
                                    if (fv instanceof Number) {
                                        int rr = ((Number)fv).intValue();
                                        if (rr > 0) { val = rr; break; }
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // ===== Reason for final selection:
        // 1) Prefer an explicit reported max (authoritative).
        // 2) If none found, return a persisted (in-memory) observed max if present.
        // 3) If none exists, return a best-effort value based on curBody but guard it
        //    against dropping to 1 (which could be a jitter/glitch). Prefer returning
        //    max(...) so percentages don't jump to 100% due to a momentary 1 value.
        // We also update the in-memory observedMaxBody to avoid repeatedly reflecting into NBT.
        int chosen;
        if (val != null && val > 0) {
            chosen = val;
        } else {
            // if we have an in-memory observed successfully return it
            Integer cached = observedMaxBody.get(puid);
            if (cached != null && cached > 0) {
                chosen = cached;
            } else {
                // best-effort fallback: curBody, but never below 20
                chosen = Math.max(curBody, 20);
            }
        }

        try {
            Integer prev = observedMaxBody.get(puid);
            // The cache is only raised here. A lower explicit value is returned but not cached.
            if (prev == null || chosen > prev) {
                observedMaxBody.put(puid, chosen);
            }
        } catch (Throwable ignored) {}

        
        return chosen;
    }

    /**
     * Checks the top-level key before PlayerPersisted. Returns null when neither holds a readable
     * value.
     */
    private Integer readIntCandidateFromPlayerNBT(EntityPlayerMP player, String key) {
        if (player == null || key == null) return null;
        try {
            NBTTagCompound top = player.getEntityData();
            if (top == null) return null;
            try {
                if (top.func_74764_b(key)) {
                    try { return top.func_74762_e(key); } catch (Throwable ignored) {}
                    // The cast drops fractions: 12.9 becomes 12, whereas readPlayerBody rounds.
                    try { return (int) top.func_74769_h(key); } catch (Throwable ignored) {}
                    try { String s = top.func_74779_i(key); if (s != null && s.length()>0) return Integer.parseInt(s); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
            try {
                if (top.func_74764_b("PlayerPersisted")) {
                    NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
                    if (pp != null && pp.func_74764_b(key)) {
                        try { return pp.func_74762_e(key); } catch (Throwable ignored) {}
                        try { return (int) pp.func_74769_h(key); } catch (Throwable ignored) {}
                        try { String s = pp.func_74779_i(key); if (s != null && s.length()>0) return Integer.parseInt(s); } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }
    
    private NBTTagCompound getPlayerPersistedCompound(EntityPlayerMP player) {
        if (player == null) return null;
        try {
            NBTTagCompound top = player.getEntityData();
            if (top == null) return null;
            // A missing compound gives null instead of an empty compound.
            if (!top.func_74764_b("PlayerPersisted")) return null;
            try {
                return top.func_74775_l("PlayerPersisted");
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Force-set the in-memory observed max body for a player.
     */
    public void setObservedMaxBodyForPlayer(EntityPlayerMP player, int maxValue) {
        // Overwrites even with a lower value. It changes memory only, not NBT, and a later
        // promotion can raise it again.
        if (player == null) return;
        if (maxValue <= 0) return; // ignore invalid values

        observedMaxBody.put(player.func_110124_au(), maxValue);
    }
    
    /** Try to write energy. */
    private boolean writePlayerEnergy(EntityPlayerMP player, int value) {
        // Writes the primary key plus every alias. Returns true only when readPlayerEnergy reads
        // back exactly the value written.
        if (player == null) return false;

        // 1) try write to obvious server-side keys (best-effort). Use several aliases because subtle mismatch
        // is a common failure mode.
        String[] aliases = new String[] { "jrmcEnrgy", "jmcEngy", "curEnergy", "curEn", "curEnrgy", "jrmcE" };
        boolean anyOk = false;

        try {
            // Primary write (most important)
            anyOk = NbtUtil.writeIntSafe(player, "jrmcEnrgy", value);
        } catch (Throwable t) {
            // writeIntSafe is defensive and should not throw, but guard anyway
        }

        // Best-effort also write to other aliases so whichever client/mods read will see a consistent value.
        for (String k : aliases) {
            try {
                NbtUtil.writeIntSafe(player, k, value);
            } catch (Throwable ignored) {}
        }

        // Verify read-back (immediate). If read-back matches requested value, treat as success.
        int after = readPlayerEnergy(player);
        // readPlayerEnergy reads PlayerPersisted first, so the read-back can come from a different
        // key than the one written.
        return after == value;
    }

    /**
     * Writes the body to both keys. lastBodyMap is updated even when the write fails, so the next
     * chakra-drain delta counts only damage after the heal.
     */
    private boolean writePlayerBodyToJinRyuu(EntityPlayerMP player, int newBody) {
        if (player == null) return false;
        try {
            // Try best-effort write to jrmcBdy (primary) and jmcBdy (alias)
            boolean ok = NbtUtil.writeIntSafe(player, "jrmcBdy", newBody);
            // write alias in case other mods read jmcBdy
            try { NbtUtil.writeIntSafe(player, "jmcBdy", newBody); } catch (Throwable ignored) {}
            // update internal cache so getters reflect change immediately
            lastBodyMap.put(player.func_110124_au(), newBody);
            
            return ok;
        } catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * The list also holds received-damage keys, so the number returned may be damage the player
     * took. The order is PlayerPersisted, top-level NBT, fields, getters, then the DBC read. Null
     * when nothing matched.
     */
    public Float probePlayerForDamageNumeric(EntityPlayerMP player) {
        if (player == null) return null;

        String[] candidates = new String[] {
            "jrmcLastDamageDealt",
            "jrmcLastDamageReceived",
            "jrmcLastDamage",
            "jrmcLastHitDamage",
            "lastDamageDealt",
            "lastDamage",
            "lastDmg",
            "lastDamageDealtInt",
            "damage",
            "dmg",
            "damageAmount",
            "lastHitDamage",
            "hitDamage"
        };

        try {
            // 1) PlayerPersisted
            try {
                NBTTagCompound top = player.getEntityData();
                if (top != null && top.func_74764_b("PlayerPersisted")) {
                    NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
                    if (pp != null) {
                        for (String k : candidates) {
                            try {
                                if (!pp.func_74764_b(k)) continue;
                                // The double read comes first here, unlike
                                // readAnyLastDamageCandidates, which tries int first. A NaN falls
                                // through to the int read.
                                try { double dv = pp.func_74769_h(k); if (!Double.isNaN(dv)) return (float) dv; } catch (Throwable ignored) {}
                                try { return (float) pp.func_74762_e(k); } catch (Throwable ignored) {}
                                try { String sv = pp.func_74779_i(k); if (sv != null && sv.length()>0) return Float.parseFloat(sv); } catch (Throwable ignored) {}
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            } catch (Throwable ignored) {}

            // 2) top-level
            try {
                NBTTagCompound top2 = player.getEntityData();
                if (top2 != null) {
                    for (String k : candidates) {
                        try {
                            if (!top2.func_74764_b(k)) continue;
                            try { double dv = top2.func_74769_h(k); if (!Double.isNaN(dv)) return (float) dv; } catch (Throwable ignored) {}
                            try { return (float) top2.func_74762_e(k); } catch (Throwable ignored) {}
                            try { String sv = top2.func_74779_i(k); if (sv != null && sv.length()>0) return Float.parseFloat(sv); } catch (Throwable ignored) {}
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable ignored) {}

            // 3) fields on EntityPlayer
            try {
                for (java.lang.reflect.Field f : player.getClass().getDeclaredFields()) {
                    try {
                        String nm = f.getName().toLowerCase();
                        if (nm.contains("damage") || nm.contains("dmg") || nm.contains("jrmc")) {
                            f.setAccessible(true);
                            Object v = f.get(player);
                            if (v instanceof Number) return ((Number)v).floatValue();
                            if (v instanceof String) {
                                try { return Float.parseFloat((String)v); } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // 4) methods on EntityPlayer (getters)
            try {
                for (Method m : player.getClass().getMethods()) {
                    try {
                        String mn = m.getName().toLowerCase();
                        if ((mn.startsWith("get") || mn.contains("get")) && (mn.contains("damage") || mn.contains("dmg") || mn.contains("jrmc"))) {
                            if (m.getParameterTypes().length != 0) continue;
                            try {
                                Object r = m.invoke(player);
                                if (r instanceof Number) return ((Number)r).floatValue();
                                if (r instanceof String) {
                                    try { return Float.parseFloat((String)r); } catch (Throwable ignored) {}
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // 5) DBC helper / extended
            try {
                // Only a positive DBC value is returned. Otherwise the result is null.
                float v = readLastDamageDealtFromDBC(player);
                if (v > 0f) return v;
            } catch (Throwable ignored) {}

        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Queues one hit and tries to heal at once. If the state is missing it is created inactive,
     * and such hits wait until startLifeStealState clears them.
     */
    public void registerHitForPlayer(EntityPlayerMP player, float hitDamage) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        // Zero or negative damage is never queued.
        if (hitDamage <= 0) return;

        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) {
            s = new LifeStealState();
            lifeStealStates.put(puid, s);
        }

        int id = nextDamageId();
        long now = System.currentTimeMillis();
        // Tagged with the current generation.
        DamageRecord rec = new DamageRecord(id, hitDamage, now, s.generation);
        s.damageQueue.add(rec);
        processLifeStealQueue(player);
    }

    /**
     * Handles records in arrival order. It stops, leaving the rest queued, when the state is
     * inactive or no LIFE_STEAL fraction is active.
     */
    public void processLifeStealQueue(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) return;
        // An inactive state keeps its queue untouched until the next start clears it.
        if (!s.active) return;

        while (true) {
            DamageRecord rec = s.damageQueue.peek();
            if (rec == null) break;

            // check recent processed duplicates (global by damage numeric)
            long now = System.currentTimeMillis();
            try {
                Float lastD = lastProcessedDbcDamage.get(puid);
                Long lastT = lastProcessedDbcTime.get(puid);
                if (lastD != null && lastT != null) {
                    // Example: a 12.3 hit within 600 ms of a handled 12.0 is dropped without
                    // healing.
                    if (Math.abs(lastD - rec.damage) <= DBC_DAMAGE_EPS && (now - lastT) < LIFESTEAL_DB_DAMAGE_DEDUP_MS) {
                        // already handled this numeric recently, drop it
                        s.damageQueue.poll();
                        s.healedIds.add(rec.id);
                        continue;
                    }
                }
            } catch (Throwable ignored) {}

            float frac = getLifeStealFraction(player);
            // Break rather than continue: the record stays at the head for a later call.
            if (frac <= 0f) break;

            // Example: 7.5 damage rounds to 8, and at 0.35 that heals round(2.8) = 3.
            int dmgUnits = Math.max(0, Math.round(rec.damage));
            if (dmgUnits <= 0) {
                s.damageQueue.poll();
                s.healedIds.add(rec.id);
                continue;
            }

            int toHeal = Math.max(0, Math.round(dmgUnits * frac));
            if (toHeal <= 0) {
                s.damageQueue.poll();
                s.healedIds.add(rec.id);
                continue;
            }

            int curBody = readPlayerBody(player);
            int maxBody = getEffectiveMaxBody(player);
            int healAmount = toHeal;
            if (maxBody > 0) {
                // Example: max 400, body 398, toHeal 5, so only 2 is healed.
                int space = Math.max(0, maxBody - curBody);
                healAmount = Math.min(toHeal, space);
            }

            // At full body the hit is used up without healing, and it still counts for the dedupe
            // and debounce checks.
            if (healAmount <= 0) {
                s.damageQueue.poll();
                s.healedIds.add(rec.id);

                // update dedupe/dbc caches so repeated numeric won't re-trigger
                lastProcessedDbcDamage.put(puid, rec.damage);
                lastProcessedDbcTime.put(puid, now);
                // ALSO update the lastLifeStealAppliedAt so very-short repeats are debounced
                lastLifeStealAppliedAt.put(puid, now);
                continue;
            }

            int newBody = curBody + healAmount;
            // Makes sure the new body never exceeds the maximum.
            if (maxBody > 0 && newBody > maxBody) newBody = maxBody;
            writePlayerBodyToJinRyuu(player, newBody);

            s.damageQueue.poll();
            s.healedIds.add(rec.id);

            // update dedupe/dbc caches so repeated numeric won't re-trigger
            lastProcessedDbcDamage.put(puid, rec.damage);
            lastProcessedDbcTime.put(puid, now);
            // ALSO update the lastLifeStealAppliedAt so very-short repeats are debounced
            lastLifeStealAppliedAt.put(puid, now);
        }
    }

    /**
     * Begins a new LIFE_STEAL run. It resets the damage-total baseline, bumps the generation and
     * drops queued and healed records from any earlier run.
     */
    private void startLifeStealState(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();

        // reset last seen total so delta math starts fresh for this player
        lastSeenTotalDamage.remove(puid);

        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) {
            s = new LifeStealState();
            lifeStealStates.put(puid, s);
        }
        // The generation only rises, because the state object is kept between runs.
        s.generation = s.generation + 1;
        s.active = true;
        s.startTs = System.currentTimeMillis();
        s.endTs = 0L;
        // Clearing is safe because ids come from the shared counter and are never reused.
        s.healedIds.clear();
        // Clear old damage queue to prevent stale damage carryover
        s.damageQueue.clear();
    }

    /**
     * Marks the state inactive but keeps its queue and generation. Queued records stay until the
     * next start clears them.
     */
    private void endLifeStealState(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) return;
        // Ending twice keeps the first end time.
        if (!s.active) return;
        s.active = false;
        s.endTs = System.currentTimeMillis();
        // The state stays in lifeStealStates so its generation counter is preserved.
    }

    /**
     * Also drops the generation count, so a later start begins again from 1.
     */
    private void removeLifeStealStateFully(UUID puid) {
        if (puid == null) return;
        // removal of the per-player state (called from clearPlayer)
        lifeStealStates.remove(puid);
    }

    
    // Mark damage ID as healed to prevent duplicates
    private void markDamageHealed(UUID puid, int damageId, float dmg, EntityPlayerMP player) {
        // Creates an inactive state if none exists, so the id is recorded either way.
        if (puid == null) return;
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) {
            s = new LifeStealState();
            lifeStealStates.put(puid, s);
        }
        s.healedIds.add(damageId);
    }
    
    // Check if damage ID was already healed
    private boolean wasDamageHealed(UUID puid, int damageId) {
        // False when there is no state or no id.
        if (puid == null) return false;
        LifeStealState s = lifeStealStates.get(puid);
        if (s == null) return false;
        return s.healedIds.contains(damageId);
    }

    /**
     * Heals from a DBC damage number that is read as a running total, using only the increase
     * since the last call. Without an active state the raw total is queued instead.
     */
    public void applyLifeStealFromDamage(EntityPlayerMP player, float dbcDamage) {
        if (player == null) return;
        if (dbcDamage <= 0f) return;

        UUID puid = player.func_110124_au();
        long now = System.currentTimeMillis();

        try {
            // Determine per-hit delta. If we have a previous total, compute only the increase.
            float rawTotal = dbcDamage; // the DB numeric as returned by the hook (typically cumulative)
            Float lastTotalObj = lastSeenTotalDamage.get(puid);
            float hitDamage;
            if (lastTotalObj != null) {
                float lastTotal = lastTotalObj.floatValue();
                // Example: last total 150 and now 180 give a 30 hit. A number of 40, at or below
                // the last, counts as a 40 hit.
                if (rawTotal > lastTotal) {
                    hitDamage = rawTotal - lastTotal;
                } else {
                    // either reset, equal, or new smaller number => treat the raw as new per-hit
                    hitDamage = rawTotal;
                }
            } else {
                // first time we've seen this player — treat as single hit
                hitDamage = rawTotal;
            }

            // update last-seen total early so next calls use it
            lastSeenTotalDamage.put(puid, rawTotal);

            // A hit equal to the last total gives no heal, but the baseline was already updated.
            if (hitDamage <= 0f) {
                // nothing to heal for this sample
                return;
            }

            // dedupe: same hit numeric seen very recently -> ignore (compares per-hit values)
            try {
                Float lastD = lastProcessedDbcDamage.get(puid);
                Long lastT = lastProcessedDbcTime.get(puid);
                if (lastD != null && lastT != null) {
                    if (Math.abs(lastD - hitDamage) <= DBC_DAMAGE_EPS
                        && (now - lastT) < LIFESTEAL_DB_DAMAGE_DEDUP_MS) {
                        // same per-hit value already handled recently => ignore
                        return;
                    }
                }
            } catch (Throwable ignored) {}

            // global per-player short-window debounce (catches different-numeric double-calls)
            Long lastApplied = lastLifeStealAppliedAt.get(puid);
            // A second call within 50 ms of the last heal is dropped, even with a different
            // number. It is still recorded, so a repeat of the same number is deduped as well.
            if (lastApplied != null && (now - lastApplied) < LIFESTEAL_DEBOUNCE_MS) {
                // update dbc caches (so repeats of the same numeric get deduped) and return
                lastProcessedDbcDamage.put(puid, hitDamage);
                lastProcessedDbcTime.put(puid, now);
                return;
            }

            LifeStealState s = lifeStealStates.get(puid);
            // A heal happens only while a LIFE_STEAL run is active.
            if (s != null && s.active) {
                // proceed to heal
                float frac = getLifeStealFraction(player);
                // Recorded even with no heal, so repeats of the same number do not keep reaching
                // this point.
                if (frac <= 0f) {
                    // update dedupe caches even if no heal (avoids repeated spam)
                    lastProcessedDbcDamage.put(puid, hitDamage);
                    lastProcessedDbcTime.put(puid, now);
                    return;
                }

                int dmgUnits = Math.max(0, Math.round(hitDamage));
                if (dmgUnits <= 0) {
                    lastProcessedDbcDamage.put(puid, hitDamage);
                    lastProcessedDbcTime.put(puid, now);
                    return;
                }

                int toHeal = Math.max(0, Math.round(dmgUnits * frac));
                if (toHeal <= 0) {
                    lastProcessedDbcDamage.put(puid, hitDamage);
                    lastProcessedDbcTime.put(puid, now);
                    return;
                }

                int damageId = nextDamageId();
                if (wasDamageHealed(puid, damageId)) {
                    lastProcessedDbcDamage.put(puid, hitDamage);
                    lastProcessedDbcTime.put(puid, now);
                    return;
                }

                int curBody = readPlayerBody(player);
                int maxBody = getEffectiveMaxBody(player);
                // The heal is capped to the room left below the maximum.
                int healAmount = toHeal;
                if (maxBody > 0) {
                    int space = Math.max(0, maxBody - curBody);
                    healAmount = Math.min(toHeal, space);
                }

                // With no room to heal, the hit is still marked handled so it is not retried.
                if (healAmount <= 0) {
                    lastProcessedDbcDamage.put(puid, hitDamage);
                    lastProcessedDbcTime.put(puid, now);
                    lastLifeStealAppliedAt.put(puid, now);
                    markDamageHealed(puid, damageId, hitDamage, player);
                    return;
                }

                int newBody = curBody + healAmount;
                if (maxBody > 0 && newBody > maxBody) newBody = maxBody;
                // Writing the body also resets the chakra-drain snapshot to the healed value.
                writePlayerBodyToJinRyuu(player, newBody);

                // update dedupe/dbc caches AFTER write
                lastProcessedDbcDamage.put(puid, hitDamage);
                lastProcessedDbcTime.put(puid, now);
                lastLifeStealAppliedAt.put(puid, now);
                markDamageHealed(puid, damageId, hitDamage, player);

                
                return;
            } else {
                // no active lifesteal state: queue the raw damage numeric so it can be processed later.
                enqueuePendingLifeSteal(puid, rawTotal);
                
                return;
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Runs once per player tick. It counts effects down, removes expired ones, ends life steal
     * when the last LIFE_STEAL expires, and keeps the slow modifier, flight and sprint in step
     * with the strongest slow.
     */
    public void tickForPlayer(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);

        // If no effects or empty list -> cleanup modifier and restore attributes (including sprint)
        if (list == null || list.isEmpty()) {
            // This also drops pending life-steal and chakra-drain entries, so the pending call
            // below finds nothing for a player with no effects.
            cleanupModifierIfNoEffects(player, puid);
            // clear turbo suppression when no effects remain
            try { setJinRyuuTurboSuppressed(player, false); } catch (Throwable ignored) {}
            processPendingLifeStealForPlayer(player);
            return;
        }

        Iterator<ServerEffectInstance> it = list.iterator();
        float highestSlowPercent = 0f;
        boolean removedLifeStealInstance = false;

        // inspect effects for slow percent, tick them down and remove expired ones
        while (it.hasNext()) {
            ServerEffectInstance inst = it.next();
            // The decrement comes before the check, so totalTicks 1 expires on the first tick and
            // never adds a slow.
            inst.remainingTicks--;
            if (inst.remainingTicks <= 0) {
                // An expiring shield also clears any units left and updates the client.
                if (inst.type == RNEffectType.LIFE_SHIELD) {
                    lifeShieldMap.remove(puid);
                    sendShieldUpdate(puid, player);
                }
                // Only flagged here; the state is ended after the loop, once all expiries are
                // known.
                if (inst.type == RNEffectType.LIFE_STEAL) {
                    // mark that this particular instance just expired
                    removedLifeStealInstance = true;
                }
                // Remove instance; we will check later if any other LIFE_STEAL instances remain for this player.
                it.remove();
                continue;
            }

            // compute slow contribution for active instances
            if (inst.type == RNEffectType.SLOW_PROGRESSIVE) {
                // The strongest slow wins; slows from several instances are not added together.
                double curPercent = computeSlowPercent(inst);
                if ((float) curPercent > highestSlowPercent) {
                    highestSlowPercent = (float) curPercent;
                }
            }
        }

        // If we removed a LIFE_STEAL instance, only end the per-player life-steal state if NO other active LIFE_STEAL remain.
        if (removedLifeStealInstance) {
            // Expired instances were already removed above, so any LIFE_STEAL still listed keeps
            // the run going.
            boolean stillHasLifeSteal = false;
            List<ServerEffectInstance> after = byPlayer.get(puid); // re-fetch (defensive)
            if (after != null) {
                for (ServerEffectInstance si : after) {
                    if (si != null && si.type == RNEffectType.LIFE_STEAL && si.remainingTicks > 0) {
                        stillHasLifeSteal = true;
                        break;
                    }
                }
            }
            if (!stillHasLifeSteal) {
                // no more LIFE_STEAL instances -> end the state
                endLifeStealState(player);
            }
        }

        // Without the attribute no modifier can be managed. Flight and sprint are then left as
        // they are.
        IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
        if (attr == null) {
            // if no attr instance and no effects left we can remove the list (safe)
            if (list.isEmpty()) byPlayer.remove(puid);
            // still attempt to process pending lifesteal for this player (age may have passed)
            processPendingLifeStealForPlayer(player);
            return;
        }

        // The same UUID every tick, so last tick's modifier can be found and replaced.
        UUID modUUID = getPlayerSlowUUID(puid);
        // If no slow applied this tick => remove modifier if present and restore flight/sprint
        if (highestSlowPercent <= 1e-5f) {
            // The modifier is removed as soon as no slow remains, including while other effects
            // are still active.
            AttributeModifier existing = attr.func_111127_a(modUUID);
            if (existing != null) {
                try { attr.func_111124_b(existing); } catch (Throwable ignored) {}
            }

            // restore flying permission (if we changed it)
            try {
                if (savedAllowFlying.containsKey(puid)) {
                    // savedIsFlying is filled and cleared together with savedAllowFlying. A
                    // missing value would throw on unboxing and skip the restore.
                    boolean prevAllow = savedAllowFlying.remove(puid);
                    boolean prevIsFlying = savedIsFlying.remove(puid);

                    player.field_71075_bZ.field_75101_c = prevAllow;
                    player.field_71075_bZ.field_75100_b = prevIsFlying;

                    // The packet tells the client about the restored flight state.
                    try { player.field_71135_a.func_147359_a(new S39PacketPlayerAbilities(player.field_71075_bZ)); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}

            // restore sprinting flag if we previously saved it
            try {
                if (savedSprinting.containsKey(puid)) {
                    boolean prevSprint = savedSprinting.remove(puid);
                    player.func_70031_b(prevSprint);
                }
            } catch (Throwable ignored) {}

            // also remove entire effect list if empty
            if (list.isEmpty()) byPlayer.remove(puid);

            // ensure turbo suppression is cleared for the client (no slow)
            try { setJinRyuuTurboSuppressed(player, false); } catch (Throwable ignored) {}

            // process any pending life-steal entry for the attacker
            processPendingLifeStealForPlayer(player);
            return;
        }

        // Slow effect present => ensure modifier reflects desired amount
        // amount is negative percentage (e.g. -0.15 for 15%)
        double amount = -highestSlowPercent;

        // Sent again on every slowed tick, not only when the slow begins.
        try { setJinRyuuTurboSuppressed(player, true); } catch (Throwable ignored) {}
        
        // Ensure the player can't fly / change flying state while slowed (save original once)
        try {
            // The original flight state is captured only on the first slowed tick, so later ticks
            // do not save the values that were forced off.
            if (!savedAllowFlying.containsKey(puid)) {
                savedAllowFlying.put(puid, player.field_71075_bZ.field_75101_c);
                savedIsFlying.put(puid, player.field_71075_bZ.field_75100_b);
                // Force flying off while slow is active
                player.field_71075_bZ.field_75100_b = false;
                player.field_71075_bZ.field_75101_c = false;
                try { player.field_71135_a.func_147359_a(new S39PacketPlayerAbilities(player.field_71075_bZ)); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // Save original sprinting state, try to send stop-sprinting packet and ensure server state is non-sprinting
        try {
            // Sprinting is saved once and forced off on every slowed tick.
            if (!savedSprinting.containsKey(puid)) {
                savedSprinting.put(puid, player.func_70051_ag());
            }
            // try to politely tell client to stop sprinting and also force player server-side field
            trySendStopSprintingPacket(player);
            if (player.func_70051_ag()) {
                player.func_70031_b(false);
            }
        } catch (Throwable ignored) {}

        // find existing modifier
        AttributeModifier existing = attr.func_111127_a(modUUID);
        // An unchanged modifier is kept, so the attribute is not rebuilt every tick.
        if (existing != null) {
            if (Math.abs(existing.func_111164_d() - amount) < 1e-6) {
                // up-to-date: nothing to change
                processPendingLifeStealForPlayer(player);
                return;
            }
            // remove old modifier before adding new one
            try { attr.func_111124_b(existing); } catch (Throwable ignored) {}
        }

        // Build new modifier with fallbacks for multiple MC APIs
        AttributeModifier mod = null;
        // 1) Preferred: UUID + name + double value + operation 2 (1.7 API)
        try {
            // Operation 2 multiplies the final value by (1 + amount). A 30 % slow gives -0.3 and a
            // speed factor of 0.7.
            mod = new AttributeModifier(modUUID, "RalreVel:Slow", amount, 2);
        } catch (NoSuchMethodError ns) {
            // 2) Fallback: string-name based constructor (some older APIs)
            try {
                // The fallback constructors use operation 1.
                mod = new AttributeModifier(modUUID.toString(), amount, 1);
            } catch (Throwable t2) {
                // 3) Last resort: name-only constructor
                try {
                    mod = new AttributeModifier("RalreVel:Slow", amount, 1);
                } catch (Throwable t3) {
                    // give up gracefully (do not apply)
                    return;
                }
            }
        } catch (Throwable t) {
            return;
        }

        try {
            // Apply new modifier
            attr.func_111121_a(mod);
        } catch (Throwable ignored) {}
        processPendingLifeStealForPlayer(player);
    }

    /** Get multiplicative movement factor (0..1). Picks the worst active slow (lowest multiplier). */
    public float getMovementMultiplier(EntityPlayerMP player) {
        // Returns 1 minus the strongest slow. A slow of 0.25 gives 0.75. Returns 1 with no slow
        // active.
        if (player == null) return 1f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 1f;
        float worst = 1f;
        for (ServerEffectInstance inst : list) {
            if (inst.type != RNEffectType.SLOW_PROGRESSIVE) continue;
            float pct = (float) computeSlowPercent(inst);
            float mul = 1f - pct;
            if (mul < worst) worst = mul;
        }
        return worst;
    }

    /** Return the highest active CHAKRA_DRAIN amplifier fraction (0..1). amplifier 1..100 => frac 0.01..1.0 */
    public float getChakraDrainFraction(EntityPlayerMP player) {
        // The best active amplifier wins. Amplifiers are not added together.
        if (player == null) return 0f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 0f;

        int bestAmp = 0;
        for (ServerEffectInstance inst : list) {
            if (inst.type != RNEffectType.CHAKRA_DRAIN) continue;
            if (inst.remainingTicks <= 0) continue;
            if (inst.amplifier > bestAmp) bestAmp = inst.amplifier;
        }
        if (bestAmp <= 0) return 0f;
        // clamp
        int amp = Math.max(1, Math.min(100, bestAmp)); // guarantee at least 1 for active effect
        float frac = amp / 100.0f;
        if (frac > 1f) frac = 1f;
        return frac;
    }

    /**
     * Same rule as chakra drain. The best active LIFE_STEAL amplifier is clamped to 1..100 and
     * divided by 100.
     */
    public float getLifeStealFraction(EntityPlayerMP player) {
        if (player == null) return 0f;
        UUID puid = player.func_110124_au();
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null || list.isEmpty()) return 0f;

        int bestLifeAmp = 0;
        for (ServerEffectInstance inst : list) {
            if (inst == null) continue;
            if (inst.type != RNEffectType.LIFE_STEAL) continue;
            if (inst.remainingTicks <= 0) continue;
            if (inst.amplifier > bestLifeAmp) bestLifeAmp = inst.amplifier;
        }
        if (bestLifeAmp <= 0) return 0f;

        // Accept amplifiers 1..100 as percent. If an amplifier of 0 was ever created, treat as 0 (no effect).
        int amp = Math.max(1, Math.min(100, bestLifeAmp));
        float frac = amp / 100.0f; // 1 => 0.01, 35 => 0.35, 100 => 1.0
        if (frac > 1.0f) frac = 1.0f;
        return frac;
    }

    /** Compute current percent reduction (0..1) for an instance using discrete steps: 0,25,50,75,100% of its max. */
    private double computeSlowPercent(ServerEffectInstance inst) {
        // Steps the slow in quarters of its maximum as the effect ages. Math.max(1, ...) keeps a
        // zero total from dividing by zero. Example: amplifier 5 is a 50 % maximum; at 40 of 100
        // ticks that is step 2, giving 0.25.
        int total = Math.max(1, inst.totalTicks);
        int elapsed = total - inst.remainingTicks;
        double frac = Math.min(1.0, Math.max(0.0, elapsed / (double) total));
        // map to steps: e.g. at 0.00..0.149 => 0, 0.150..0.299 => 1/4 of amplifier max, etc.
        // step = floor(frac / 0.15), capped at 4 (the full slow, from 60% of the duration on)
        int amp = Math.max(0, inst.amplifier);
        // each amplifier level adds 10% to the max slow, capped at 100%
        double maxPercent = amp * 0.10;
        final double MAX_SLOW_FRACTION = 1.0;
        if (maxPercent > MAX_SLOW_FRACTION) maxPercent = MAX_SLOW_FRACTION;

        // floor(frac / 0.15) reaches 4 at 60 % of the duration, so the full slow holds for the
        // last 40 %.
        int step = (frac >= 1.0) ? 4 : (int) Math.floor(frac / 0.15);
        if (frac < 1.0) {
            if (step < 0) step = 0;
            if (step > 4) step = 4;
        }
        double curPercent = (step / 4.0) * maxPercent;
        if (curPercent < 0.0) curPercent = 0.0;
        if (curPercent > 1.0) curPercent = 1.0;
        return curPercent;
    }

    /**
     * Undoes everything for a player with no effects: modifier, flight, sprint, shield, pending
     * entries and the life-steal run. observedMaxBody and lastBodyMap are kept.
     */
    private void cleanupModifierIfNoEffects(EntityPlayerMP player, UUID puid) {
        // Remove attribute modifier (if any)
        try {
            IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
            if (attr != null) {
                UUID modUUID = getPlayerSlowUUID(puid);
                AttributeModifier existing = attr.func_111127_a(modUUID);
                if (existing != null) {
                    try { attr.func_111124_b(existing); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}

        // restore flying permission / capabilities (if we changed them)
        try {
            if (savedAllowFlying.containsKey(puid)) {
                boolean prevAllow = savedAllowFlying.remove(puid);
                boolean prevIsFlying = savedIsFlying.remove(puid);

                player.field_71075_bZ.field_75101_c = prevAllow;
                player.field_71075_bZ.field_75100_b = prevIsFlying;

                try { player.field_71135_a.func_147359_a(new S39PacketPlayerAbilities(player.field_71075_bZ)); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        // restore sprinting state
        try {
            if (savedSprinting.containsKey(puid)) {
                boolean prevSprint = savedSprinting.remove(puid);
                player.func_70031_b(prevSprint);
            }
        } catch (Throwable ignored) {}

        // remove shield if none left
        try { lifeShieldMap.remove(puid); sendShieldUpdate(puid, player); } catch (Throwable ignored) {}
        // Pending drains are dropped, not applied, once no effects remain.
        try { pendingChakraDrainTs.remove(puid); pendingChakraDrainEventDamage.remove(puid); } catch (Throwable ignored) {}

        // --- LIFE STEAL cleanup: remove timers, caches and end per-player state ---
        try { pendingLifeStealTs.remove(puid); pendingLifeStealEventDamage.remove(puid); } catch (Throwable ignored) {}
        try { lastLifeStealAppliedAt.remove(puid); } catch (Throwable ignored) {}
        // The life-steal state stays in the map, so its generation survives.
        try { endLifeStealState(player); } catch (Throwable ignored) {}

        byPlayer.remove(puid);
    }

    /**
     * Full reset for a player. Unlike the no-effects cleanup, it also drops the body snapshot, the
     * dedupe caches and the life-steal state. observedMaxBody and lastSeenTotalDamage are kept.
     */
    public void clearPlayer(EntityPlayerMP player) {
        if (player == null) return;
        UUID puid = player.func_110124_au();
        // The effect list goes first, so the effect getters see none while the rest is restored.
        byPlayer.remove(puid);

        // same cleanup as above (restore flags etc)
        try {
            IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111263_d);
            if (attr != null) {
                UUID modUUID = getPlayerSlowUUID(puid);
                AttributeModifier existing = attr.func_111127_a(modUUID);
                if (existing != null) try { attr.func_111124_b(existing); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            if (savedAllowFlying.containsKey(puid)) {
                boolean prevAllow = savedAllowFlying.remove(puid);
                boolean prevIsFlying = savedIsFlying.remove(puid);
                player.field_71075_bZ.field_75101_c = prevAllow;
                player.field_71075_bZ.field_75100_b = prevIsFlying;
                try { player.field_71135_a.func_147359_a(new S39PacketPlayerAbilities(player.field_71075_bZ)); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}

        try {
            if (savedSprinting.containsKey(puid)) {
                boolean prevSprint = savedSprinting.remove(puid);
                player.func_70031_b(prevSprint);
            }
        } catch (Throwable ignored) {}

        try { lastBodyMap.remove(puid); } catch (Throwable ignored) {}
        try { pendingChakraDrainTs.remove(puid); pendingChakraDrainEventDamage.remove(puid); } catch (Throwable ignored) {}
        try { lifeShieldMap.remove(puid); sendShieldUpdate(puid, player); } catch (Throwable ignored) {}
        
        // --- LIFE STEAL cleanup on full clear ---
        try { pendingLifeStealTs.remove(puid); pendingLifeStealEventDamage.remove(puid); lastLifeStealAppliedAt.remove(puid); lastProcessedDbcDamage.remove(puid); lastProcessedDbcTime.remove(puid); } catch (Throwable ignored) {}
        try { removeLifeStealStateFully(puid); } catch (Throwable ignored) {}
        // --- end Life Steal cleanup ---
    }

    /**
     * Removes every instance of the type. The whole list is dropped once it becomes empty.
     */
    private void removeEffectInstancesOfType(UUID puid, RNEffectType type) {
        List<ServerEffectInstance> list = byPlayer.get(puid);
        if (list == null) return;
        Iterator<ServerEffectInstance> it = list.iterator();
        while (it.hasNext()) {
            ServerEffectInstance si = it.next();
            if (si != null && si.type == type) it.remove();
        }
        if (list.isEmpty()) byPlayer.remove(puid);
    }

    /**
     * Always sends the current units, 0 included, together with the maximum. Reading the maximum
     * can also raise the observed-max cache.
     */
    private void sendShieldUpdate(UUID puid, EntityPlayerMP player) {
        if (player == null) return;
        try {
            int now = 0;
            try {
                Integer n = lifeShieldMap.get(puid);
                if (n != null) now = n;
            } catch (Throwable ignored) {}

            int max = 0;
            try { max = readPlayerMaxBody(player); } catch (Throwable ignored) {}

            // Send shield packet even when 'now' == 0 so client can hide shield immediately.
            if (NetworkHandler.INSTANCE != null) {
                try {
                    NetworkHandler.INSTANCE.sendTo(new PacketShieldUpdate(now, max), player);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // deterministic UUID for the per-player slow modifier
    private UUID getPlayerSlowUUID(UUID playerUuid) {
        // create deterministic UUID based on player UUID + fixed string (MD5-based, version 3)
        return UUID.nameUUIDFromBytes((playerUuid.toString() + ":ralrevel:slow").getBytes());
    }


    // === helper: try to politely tell the client to stop sprinting ===
    private boolean trySendStopSprintingPacket(EntityPlayerMP player) {
        // Best-effort: reflectively send net.minecraft.network.play.server.S0BPacketEntityAction
        try {
            String pktClassName = "net.minecraft.network.play.server.S0BPacketEntityAction";
            Class<?> pktClass = null;
            try { pktClass = Class.forName(pktClassName); } catch (Throwable ignored) {}
            // Without the packet class nothing is sent and false is returned.
            if (pktClass == null) return false;

            // find the inner enum class $Action
            Class<?> actionEnum = null;
            try {
                actionEnum = Class.forName(pktClassName + "$Action");
            } catch (Throwable ignored) {
                // some mappings may differ - try to find inner enum by scanning declared classes
                for (Class<?> inner : pktClass.getDeclaredClasses()) {
                    // The first enum declared inside the packet class is taken as the action type.
                    if (inner.isEnum()) { actionEnum = inner; break; }
                }
            }

            Object stopAction = null;
            if (actionEnum != null) {
                try {
                    // try common enum names
                    java.lang.reflect.Field stopField = actionEnum.getDeclaredField("STOP_SPRINTING");
                    stopField.setAccessible(true);
                    stopAction = stopField.get(null);
                } catch (Throwable ignored2) {
                    try {
                        // fallback: find enum constant whose name contains "STOP" and "SPRINT"
                        Object[] constants = actionEnum.getEnumConstants();
                        if (constants != null) {
                            for (Object c : constants) {
                                String nm = c.toString().toLowerCase();
                                if (nm.contains("stop") && nm.contains("sprint")) { stopAction = c; break; }
                            }
                        }
                    } catch (Throwable ignored3) {}
                }
            }

            // try several constructor signatures
            java.lang.reflect.Constructor<?>[] ctors = pktClass.getDeclaredConstructors();
            for (java.lang.reflect.Constructor<?> ctor : ctors) {
                try {
                    ctor.setAccessible(true);
                    Class<?>[] params = ctor.getParameterTypes();
                    Object pkt = null;

                    // signatures: (EntityPlayer, Action), (int entityId, Action) or (Action)
                    if (params.length == 2 && actionEnum != null && params[0].isAssignableFrom(player.getClass()) && params[1].isAssignableFrom(actionEnum) && stopAction != null) {
                        // Only a constructor matching one of the three shapes is used. The first
                        // one that builds a packet ends the search.
                        pkt = ctor.newInstance(player, stopAction);
                    } else if (params.length == 2 && params[0] == int.class && params[1].isAssignableFrom(actionEnum) && stopAction != null) {
                        pkt = ctor.newInstance(player.func_145782_y(), stopAction);
                    } else if (params.length == 1 && params[0].isAssignableFrom(actionEnum) && stopAction != null) {
                        pkt = ctor.newInstance(stopAction);
                    } else {
                        // can't match this ctor; try next
                        continue;
                    }

                    if (pkt != null) {
                        // once a packet is built, report success whether or not sending worked
                        try {
                            // Looks up a sendPacket method taking the Packet type. Failing that,
                            // any one-argument sendPacket is used.
                            Method sendPacket = player.field_71135_a.getClass().getMethod("sendPacket", Class.forName("net.minecraft.network.Packet"));
                            sendPacket.invoke(player.field_71135_a, pkt);
                            return true;
                        } catch (NoSuchMethodException nsf) {
                            // fallback: try any single-param sendPacket method
                            try {
                                Method[] methods = player.field_71135_a.getClass().getMethods();
                                for (Method mm : methods) {
                                    if (mm.getName().equals("sendPacket") && mm.getParameterTypes().length == 1) {
                                        mm.invoke(player.field_71135_a, pkt);
                                        return true;
                                    }
                                }
                                // Returns true once a packet is built, even when no send method
                                // was found or the send threw.
                                return true;
                            } catch (Throwable ignored4) {
                                return true;
                            }
                        } catch (Throwable ignored5) {
                            return true;
                        }
                    }
                } catch (Throwable ignored) {
                    // try next ctor
                }
            }
        } catch (Throwable ignored) {}

        return false;
    }

    // send PacketSuppressTurbo to the client to toggle turbo suppression
    public void setJinRyuuTurboSuppressed(EntityPlayerMP player, boolean suppress) {
        // Sends on every call without remembering the last state, so the client receives repeats.
        if (player == null) return;
        try {
            if (NetworkHandler.INSTANCE != null) {
                try {
                    NetworkHandler.INSTANCE.sendTo(new PacketSuppressTurbo(suppress), player);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Collects the player's NBT, PlayerPersisted and ExtendedPlayer data as text lines and sends
     * them to that same player in chat.
     */
    public static void sendAllJinryuuKeysToPlayerAggressive(EntityPlayerMP player) {
        if (player == null) return;
        List<String> lines = new ArrayList<>();
        // One timestamp is used for every line of the dump.
        long ts = System.currentTimeMillis();
        Consumer<String> push = (String msg) -> {
            if (msg == null) msg = "<null>";
            lines.add(String.format("[%s][RalreVel:KEYS] %s", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(ts)), msg));
            
        };

        push.accept("=== AGGRESSIVE JINRYUU NBT DUMP START ===");
        push.accept("PLAYER: " + player.func_70005_c_() + " uuid=" + player.func_110124_au());

        // Nesting deeper than 8 compounds is cut off with a marker line.
        final int MAX_DEPTH = 8; // prevent infinite recursion
        // An anonymous class instead of a lambda, so accept can call itself with a depth argument.
        BiConsumer<NBTTagCompound, String> recurse = new BiConsumer<NBTTagCompound, String>() {
            // recursive method
            @Override
            public void accept(NBTTagCompound comp, String path) {
                accept(comp, path, 0);
            }

            public void accept(NBTTagCompound comp, String path, int depth) {
                if (comp == null) return;
                if (depth > MAX_DEPTH) {
                    push.accept(path + " -> MAX_DEPTH reached");
                    return;
                }
                try {
                    Set<String> keys = null;
                    try { keys = comp.func_150296_c(); } catch (Throwable t) { push.accept(path + " -> (could not list keys: " + t + ")"); }
                    if (keys == null) { push.accept(path + " -> (no keys)"); return; }
                    push.accept(path + " : total keys=" + keys.size());
                    for (String k : keys) {
                        if (k == null) continue;
                        String keyPath = path + "." + k;
                        try {
                            // Try compound
                            try {
                                NBTTagCompound sub = comp.func_74775_l(k);
                                if (sub != null) {
                                    push.accept(keyPath + " -> compound (size=" + sub.func_150296_c().size() + ")");
                                    accept(sub, keyPath, depth+1);
                                    continue;
                                }
                            } catch (Throwable ignored) {}

                            // Try list (NBTTagList) via reflection (method naming may vary)
                            try {
                                Object maybeList = null;
                                try {
                                    // comp.getTag(k) returns the raw tag for the key
                                    Method mGetTag = comp.getClass().getMethod("getTag", String.class);
                                    maybeList = mGetTag.invoke(comp, k);
                                } catch (Throwable ignored2) {}
                                if (maybeList == null) {
                                    // fall back to getTagList
                                    try {
                                        Method m = comp.getClass().getMethod("getTagList", String.class, int.class);
                                        maybeList = m.invoke(comp, k, 10); // 10 = compound tag type
                                    } catch (Throwable ignored3) {}
                                }
                                if (maybeList != null && maybeList.getClass().getName().toLowerCase().contains("nbttaglist")) {
                                    try {
                                        push.accept(keyPath + " -> list (class=" + maybeList.getClass().getName() + ")");
                                        // access size via 'tagCount', then elements via func_150305_b
                                        Method sizeM = maybeList.getClass().getMethod("tagCount");
                                        Method getM = maybeList.getClass().getMethod("func_150305_b", int.class);
                                        int cnt = (Integer) sizeM.invoke(maybeList);
                                        push.accept(keyPath + " -> list count=" + cnt);
                                        // At most 200 list elements are printed per list.
                                        for (int i = 0; i < Math.min(cnt, 200); i++) {
                                            try {
                                                Object elem = getM.invoke(maybeList, i);
                                                String et = (elem == null) ? "<null>" : (elem.getClass().getSimpleName() + ":" + elem.toString());
                                                push.accept(keyPath + "[" + i + "] -> " + et);
                                                // if element is compound, recurse
                                                if (elem != null && elem.getClass().getName().toLowerCase().contains("nbttagcompound")) {
                                                    try {
                                                        NBTTagCompound subc = (NBTTagCompound) elem;
                                                        accept(subc, keyPath + "[" + i + "]", depth+1);
                                                    } catch (Throwable ignored) {}
                                                }
                                            } catch (Throwable eElem) {
                                                push.accept(keyPath + "[" + i + "] -> <error reading elem: " + eElem + ">");
                                            }
                                        }
                                        continue;
                                    } catch (Throwable listErr) {
                                        push.accept(keyPath + " -> list (error inspecting): " + listErr);
                                        continue;
                                    }
                                }
                            } catch (Throwable ignored) {}

                            // Try primitive getters with safe fallbacks (these will throw runtime exceptions -> catch)
                            boolean printed = false;
                            try {
                                int iv = comp.func_74762_e(k);
                                push.accept(keyPath + " -> int:" + iv);
                                printed = true;
                            } catch (Throwable ignore) { }

                            try { if (!printed) { double dv = comp.func_74769_h(k); push.accept(keyPath + " -> double:" + dv); printed = true; } } catch (Throwable ignore) {}

                            try { if (!printed) { String sv = comp.func_74779_i(k); if (sv != null && sv.length()>0) push.accept(keyPath + " -> string:\"" + sv + "\""); else push.accept(keyPath + " -> string:\"\""); printed = true; } } catch (Throwable ignore) {}

                            // byte arrays
                            try { if (!printed) { byte[] bb = comp.func_74770_j(k); if (bb != null) push.accept(keyPath + " -> bytearray(len=" + bb.length + ")"); printed = true; } } catch (Throwable ignore) {}

                            // fallback: attempt reflective read of tag object
                            try {
                                if (!printed) {
                                    Method mGetTag = null;
                                    try { mGetTag = comp.getClass().getMethod("getTag", String.class); } catch (Throwable ignored) {}
                                    if (mGetTag != null) {
                                        Object tag = mGetTag.invoke(comp, k);
                                        if (tag != null) {
                                            String repr = tag.toString();
                                            if (repr == null) repr = "<null toString>";
                                            push.accept(keyPath + " -> tag(" + tag.getClass().getSimpleName() + "): " + repr);
                                        } else {
                                            push.accept(keyPath + " -> tag:null");
                                        }
                                        printed = true;
                                    }
                                }
                            } catch (Throwable ignore) {}

                            if (!printed) {
                                push.accept(keyPath + " -> <unknown/unreadable type>");
                            }
                        } catch (Throwable tKey) {
                            push.accept(keyPath + " -> <error reading key: " + tKey + ">");
                        }
                    }
                } catch (Throwable outer) {
                    push.accept(path + " -> <error enumerating compound: " + outer + ">");
                }
            }
        };

        // 1) top-level entity data
        try {
            NBTTagCompound top = player.getEntityData();
            if (top == null) {
                push.accept("entity.getEntityData() == null");
            } else {
                recurse.accept(top, "ENTITY_DATA");
            }
        } catch (Throwable t) {
            push.accept("ERROR reading top-level entity.getEntityData(): " + t);
        }

        // 2) PlayerPersisted compound (if present)
        try {
            NBTTagCompound top = player.getEntityData();
            if (top != null && top.func_74764_b("PlayerPersisted")) {
                try {
                    NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
                    if (pp != null) {
                        recurse.accept(pp, "PlayerPersisted");
                    } else {
                        push.accept("PlayerPersisted present but getCompoundTag returned null");
                    }
                } catch (Throwable tPP) {
                    push.accept("ERROR reading PlayerPersisted compound: " + tPP);
                }
            } else {
                push.accept("PlayerPersisted: NOT PRESENT in top-level entity data");
            }
        } catch (Throwable t) {
            push.accept("ERROR checking PlayerPersisted: " + t);
        }

        // 3) top-level keys scan for suspect keys (explicit)
        try {
            NBTTagCompound top = player.getEntityData();
            if (top != null) {
                Set<String> keys = top.func_150296_c();
                for (String k : keys) {
                    try {
                        String kl = k.toLowerCase();
                        if (kl.contains("jrmc") || kl.contains("jinryuu") || kl.contains("dragon") || kl.contains("db") || kl.contains("jmc") || kl.contains("bdy") || kl.contains("max") || kl.contains("hp")) {
                            String val = "<unreadable>";
                            try { val = "int:" + top.func_74762_e(k); } catch (Throwable ignore) {}
                            try { if ("<unreadable>".equals(val)) val = "double:" + top.func_74769_h(k); } catch (Throwable ignore) {}
                            try { if ("<unreadable>".equals(val)) { String s = top.func_74779_i(k); val = "string:\"" + s + "\""; } } catch (Throwable ignore) {}
                            push.accept("SUSPECT TOP KEY -> '" + k + "' -> " + val);
                        }
                    } catch (Throwable ignore) {}
                }

                // also inspect PlayerPersisted keys if present
                if (top.func_74764_b("PlayerPersisted")) {
                    try {
                        NBTTagCompound pp = top.func_74775_l("PlayerPersisted");
                        Set<String> pkeys = pp.func_150296_c();
                        for (String k : pkeys) {
                            try {
                                String kl = k.toLowerCase();
                                if (kl.contains("jrmc") || kl.contains("jinryuu") || kl.contains("dragon") || kl.contains("db") || kl.contains("jmc") || kl.contains("bdy") || kl.contains("max") || kl.contains("hp")) {
                                    String val = "<unreadable>";
                                    try { val = "int:" + pp.func_74762_e(k); } catch (Throwable ignore) {}
                                    try { if ("<unreadable>".equals(val)) val = "double:" + pp.func_74769_h(k); } catch (Throwable ignore) {}
                                    try { if ("<unreadable>".equals(val)) { String s = pp.func_74779_i(k); val = "string:\"" + s + "\""; } } catch (Throwable ignore) {}
                                    push.accept("SUSPECT PP KEY -> '" + k + "' -> " + val);
                                }
                            } catch (Throwable ignore) {}
                        }
                    } catch (Throwable ignore) {}
                }
            }
        } catch (Throwable t) {
            push.accept("ERROR scanning suspects: " + t);
        }

        // 4) ExtendedPlayer reflective inspection (defensive) -- uses the ServerEffectManager helper if available
        try {
            Object ext = null;
            try {
                if (INSTANCE != null) {
                    ext = INSTANCE.tryGetExtendedPlayerInstance(player);
                } else {
                    // fallback: try static-ish attempt
                    try {
                        Class<?> extCls = null;
                        try { extCls = Class.forName("corrections.jinryuu.ExtendedPlayer"); } catch (Throwable ignored) {}
                        if (extCls == null) {
                            try { extCls = Class.forName("ExtendedPlayer"); } catch (Throwable ignored) {}
                        }
                        if (extCls != null) {
                            try {
                                Method gm = extCls.getMethod("get", Entity.class);
                                ext = gm.invoke(null, player);
                            } catch (Throwable ign) {}
                        }
                    } catch (Throwable ign) {}
                }
            } catch (Throwable ignore) {}

            if (ext == null) {
                push.accept("ExtendedPlayer instance NOT FOUND (tryGetExtendedPlayerInstance returned null).");
            } else {
                push.accept("ExtendedPlayer class detected: " + ext.getClass().getName());
                try {
                    java.lang.reflect.Field[] flds = ext.getClass().getDeclaredFields();
                    push.accept("ExtendedPlayer: total fields=" + flds.length);
                    for (java.lang.reflect.Field f : flds) {
                        try {
                            f.setAccessible(true);
                            Object v = f.get(ext);
                            String sval = (v == null) ? "<null>" : v.toString();
                            push.accept("EXT FIELD -> " + f.getName() + " -> " + sval);
                        } catch (Throwable fErr) {
                            push.accept("EXT FIELD -> " + f.getName() + " -> <error reading>");
                        }
                    }
                } catch (Throwable tF) {
                    push.accept("ERROR reading ExtendedPlayer fields: " + tF);
                }

                // scan methods quickly for numeric getters (no-arg)
                try {
                    Method[] mths = ext.getClass().getMethods();
                    for (Method m : mths) {
                        try {
                            String mn = m.getName().toLowerCase();
                            if (m.getParameterTypes().length == 0 && (mn.contains("get") || mn.contains("last") || mn.contains("max") || mn.contains("body") || mn.contains("bdy") || mn.contains("hp") || mn.contains("jrmc") || mn.contains("jmc"))) {
                                try {
                                    Object r = m.invoke(ext);
                                    String sval = (r == null) ? "<null>" : r.toString();
                                    push.accept("EXT METHOD -> " + m.getName() + "() -> " + sval);
                                } catch (Throwable re) {
                                    push.accept("EXT METHOD -> " + m.getName() + "() -> <error invoking>");
                                }
                            }
                        } catch (Throwable ignore) {}
                    }
                } catch (Throwable tM) {
                    push.accept("ERROR reading ExtendedPlayer methods: " + tM);
                }
            }
        } catch (Throwable tExt) {
            push.accept("ERROR probing ExtendedPlayer: " + tExt);
        }

        push.accept("=== AGGRESSIVE DUMP END ===");

        // Send the collected lines in chunks as chat messages
        final int CHUNK = 20; // lines per chat message
        try {
            // Example: 45 lines are sent as 3 messages of 20, 20 and 5 lines.
            for (int i = 0; i < lines.size(); i += CHUNK) {
                // Build a single chat message out of up to CHUNK lines
                StringBuilder sb = new StringBuilder();
                int end = Math.min(lines.size(), i + CHUNK);
                for (int j = i; j < end; j++) {
                    sb.append(lines.get(j));
                    if (j < end - 1) sb.append("\n");
                }
                try {
                    player.func_145747_a(new ChatComponentText(sb.toString()));
                } catch (Throwable chatErr) {
                    // If the chunk fails, send the lines one by one
                    for (int j = i; j < end; j++) {
                        try { player.func_145747_a(new ChatComponentText(lines.get(j))); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}
