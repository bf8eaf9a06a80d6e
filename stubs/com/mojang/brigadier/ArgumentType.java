package com.mojang.brigadier;

/** Stand-in for brigadier's argument type: parses one word of the command line. */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
