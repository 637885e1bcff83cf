/* Stand-in for Minecraft 1.7.10's attribute instance, not the real one (the game's is an interface; here
   the one class): a base value with modifiers, op 0 adds, op 1 adds base x amount, op 2 multiplies by
   1 + amount. */
package net.minecraft.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IAttributeInstance {
    private final double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<UUID, AttributeModifier>();

    public IAttributeInstance(double baseValue) { this.baseValue = baseValue; }

    /** getModifier */
    public AttributeModifier func_111127_a(UUID id) { return modifiers.get(id); }

    /** applyModifier */
    public void func_111121_a(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id)) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.id, modifier);
    }

    /** removeModifier */
    public void func_111124_b(AttributeModifier modifier) { modifiers.remove(modifier.id); }

    /** getAttributeValue */
    public double func_111126_e() {
        double added = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation == 0) added += m.amount;
        double value = added;
        for (AttributeModifier m : modifiers.values()) if (m.operation == 1) value += added * m.amount;
        for (AttributeModifier m : modifiers.values()) if (m.operation == 2) value *= 1.0 + m.amount;
        return value;
    }
}
