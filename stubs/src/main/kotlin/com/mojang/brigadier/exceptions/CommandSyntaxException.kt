// Stand-in for Brigadier's syntax error: carries a readable message.
package com.mojang.brigadier.exceptions

import com.mojang.brigadier.Message

class CommandSyntaxException(val rawMessage: Message) : Exception(rawMessage.string)
