/* Stand-in for Minecraft 1.7.10's AttributeModifier, not the real one. */
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    final UUID id;
    final double amount;
    final int operation;

    /**
     * The name is dropped here; the game keeps it.
     */
    public AttributeModifier(UUID id, String name, double amount, int operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, int operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    /** getAmount */
    public double func_111164_d() { return amount; }
}
