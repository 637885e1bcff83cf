/*
 * Enumerates the effect kinds, each tied to a fixed integer id used on the wire.
 */
package com.ralrevel.effects;

public enum RNEffectType {
    SCREEN_SHAKE(0),
    SLOW_PROGRESSIVE(1),
    CHAKRA_DRAIN(2),
    LIFE_SHIELD(3),
    LIFE_STEAL(4);

    private final int id;

    RNEffectType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static RNEffectType byId(int id) {
        for (RNEffectType t : RNEffectType.values()) {
            if (t.id == id) return t;
        }
        // Unknown ids, such as 9, fall through to null.
        return null;
    }
}
