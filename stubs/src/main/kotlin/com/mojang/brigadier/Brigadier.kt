// Stand-in for Brigadier: a small working command dispatcher, its builders, arguments and errors.
package com.mojang.brigadier

import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.function.Predicate

/** A text a player can read. */
interface Message {
    val string: String
}

class LiteralMessage(override val string: String) : Message

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

class CommandNode<S>(
    val name: String,
    val type: ArgumentType<*>?,
    val children: List<CommandNode<S>>,
    val command: Command<S>?,
    val requirement: Predicate<S>,
)

class StringReader(val string: String) {
    var cursor = 0

    fun canRead() = cursor < string.length
    fun peek() = string[cursor]

    /**
     * Reads up to the next space in this stub, whereas Brigadier's unquoted string stops at the
     * first character outside letters, digits and _ - . +.
     */
    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && peek() != ' ') cursor++
        return string.substring(start, cursor)
    }

    fun readFloat(): Float {
        val start = cursor
        val text = readUnquotedString()
        if (text.isEmpty()) throw syntax("Expected float", start)
        return text.toFloatOrNull() ?: run { cursor = start; throw syntax("Invalid float '$text'", start) }
    }

    fun syntax(message: String, at: Int = cursor) =
        CommandSyntaxException(LiteralMessage("$message at position $at: ${string.take(at)}<--[HERE]"))
}

/** Runs an input line by walking the registered command tree. */
class CommandDispatcher<S> {
    private val roots = mutableListOf<CommandNode<S>>()

    fun register(command: LiteralArgumentBuilder<S>): CommandNode<S> = command.build().also { roots += it }

    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = HashMap<String, Any>()
        var children: List<CommandNode<S>> = roots
        var node: CommandNode<S>? = null
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') throw reader.syntax("Expected whitespace to end one argument")
                reader.cursor++
            }
            val start = reader.cursor
            var error: CommandSyntaxException? = null
            // The first child that parses wins in this stub; Brigadier gives a matching literal
            // priority and otherwise tries each child before choosing among the parses.
            node = children.filter { it.requirement.test(source) }.firstOrNull { child ->
                reader.cursor = start
                if (child.type == null) return@firstOrNull reader.readUnquotedString() == child.name
                try {
                    arguments[child.name] = child.type.parse(reader)!!
                    true
                } catch (e: CommandSyntaxException) {
                    error = e
                    false
                }
            } ?: throw error ?: reader.syntax(if (children === roots) "Unknown command" else "Incorrect argument for command", start)
            children = node.children
        }
        val command = node?.command ?: throw reader.syntax("Unknown or incomplete command")
        return command.run(CommandContext(source, arguments))
    }
}
