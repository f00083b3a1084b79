// Stand-in for Minecraft's command source, command manager, identifier argument and text (intermediary names).
package net.minecraft

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.Message
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.function.Supplier
import net.minecraft.server.MinecraftServer

/** Text. */
interface class_2561 : Message {
    companion object {
        @JvmStatic fun method_43470(s: String) = class_5250(s)
    }
}

/** MutableText. */
class class_5250(override val string: String) : class_2561 {
    override fun toString() = string
}

/** ServerCommandSource: feedback and errors print on standard output unless silent. */
class class_2168(
    val server: MinecraftServer,
    private val world: class_3218,
    private val entity: class_1297?,
    private val position: class_243,
    private val level: Int,
    private val silent: Boolean = false,
) {
    fun method_9259(required: Int) = level >= required
    fun method_9228() = entity
    fun method_9225() = world
    fun method_9222() = position
    /**
     * The player check uses a plain cast, so a class_746 client player also counts as a player
     * here.
     */
    fun method_9207(): class_3222 = entity as? class_3222
        ?: throw CommandSyntaxException(class_2561.method_43470("A player is required to run this command here"))
    /**
     * The broadcast flag is ignored here, while in Minecraft a true value also relays the feedback
     * to operators.
     */
    fun method_9226(feedback: Supplier<class_2561>, broadcast: Boolean) { if (!silent) println(feedback.get().string) }
    fun sendError(message: String) { if (!silent) println(message) }
    fun method_9217() = class_2168(server, world, entity, position, level, true)
}

/** CommandManager. */
class class_2170 {
    val dispatcher = CommandDispatcher<class_2168>()

    /** Runs a command line (leading `/` optional); errors go to the source. */
    fun method_44252(source: class_2168, command: String) {
        try {
            dispatcher.execute(command.removePrefix("/"), source)
        } catch (e: CommandSyntaxException) {
            source.sendError(e.message!!)
        } catch (e: Exception) {
            source.sendError("An unexpected error occurred trying to execute that command: $e")
        }
    }

    companion object {
        @JvmStatic fun method_9247(name: String) = LiteralArgumentBuilder.literal<class_2168>(name)
        @JvmStatic fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder.argument<class_2168, T>(name, type)
    }
}

/** IdentifierArgumentType. */
class class_2232 : ArgumentType<class_2960> {
    override fun parse(reader: StringReader): class_2960 {
        val start = reader.cursor
        // readUnquotedString stops at ':' and '/', so this stub parses only the text before them,
        // while Minecraft reads a whole `namespace:path` id.
        return class_2960.method_12829(reader.readUnquotedString()) ?: throw reader.syntax("Invalid ID", start)
    }

    companion object {
        @JvmStatic fun method_9441() = class_2232()
        @JvmStatic fun method_9443(context: CommandContext<class_2168>, name: String): class_2960 = context.getArgument(name, class_2960::class.java)
    }
}
