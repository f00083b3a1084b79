// Stand-in for Cobblemon's random battle AI: the stand-in engine chooses no moves.
package com.cobblemon.mod.common.battles.ai

class RandomBattleAI
