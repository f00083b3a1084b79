// Stand-in for Brigadier's command builders: literals and required arguments with then, requires and executes.
package com.mojang.brigadier.builder

import com.mojang.brigadier.ArgumentType
import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandNode
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>>(private val name: String, private val type: ArgumentType<*>?) {
    private val children = mutableListOf<CommandNode<S>>()
    private var command: Command<S>? = null
    private var requirement = Predicate<S> { true }

    @Suppress("UNCHECKED_CAST")
    private fun self() = this as T

    /**
     * Two children with the same name are both kept here, whereas Brigadier merges them into one
     * node.
     */
    fun then(argument: ArgumentBuilder<S, *>): T = self().also { children += argument.build() }
    fun executes(command: Command<S>): T = self().also { this.command = command }
    fun requires(requirement: Predicate<S>): T = self().also { this.requirement = requirement }

    fun build() = CommandNode(name, type, children.toList(), command, requirement)
}

class LiteralArgumentBuilder<S>(name: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>(name, null) {
    companion object {
        @JvmStatic fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class RequiredArgumentBuilder<S, T>(name: String, type: ArgumentType<T>) : ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>(name, type) {
    companion object {
        @JvmStatic fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}
