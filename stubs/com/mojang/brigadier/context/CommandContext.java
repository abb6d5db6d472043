// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext (Brigadier is not available here).
package com.mojang.brigadier.context;

/** What a running command sees: the source that ran it. */
public record CommandContext<S>(S source) { }
