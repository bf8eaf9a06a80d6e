/*
 * Only a plain name resolves here, never a selector as in the game, so at most one profile
 * returns.
 */
package net.minecraft;

import java.util.Collection;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ArgumentType;
import com.mojang.brigadier.CommandSyntaxException;
import com.mojang.brigadier.context.CommandContext;

/** Stand-in for the game's profile argument: a player name, resolved among the profiles the server has seen. */
public final class class_2191 implements ArgumentType<String> {
    public static class_2191 method_9329() {
        return new class_2191();
    }

    @Override
    public String parse(String word) {
        return word;
    }

    public static Collection<GameProfile> method_9330(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        String typed = context.getArgument(name, String.class);
        GameProfile profile = context.getSource().method_9211().method_3793().findByName(typed)
                .orElseThrow(() -> new CommandSyntaxException("Unknown player: " + typed));
        return List.of(profile);
    }
}
