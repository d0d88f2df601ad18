/*
 * Exposes RenderType's `create` factory as a static method that mod code can call, with Mixin
 * supplying the real body.
 */
package com.example.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invoker for the {@code create} factory of {@link RenderType}. */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {
    @Invoker("create")
    static RenderType minigamesarcade$create(String name, RenderSetup state) {
        // Once the invoker is applied, this body is replaced and never runs.
        throw new AssertionError();
    }
}
