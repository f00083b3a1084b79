/*
 * Starts the game in child JVMs through Fabric's Launcher, with this JVM's classpath. One run uses
 * Fabric's game tests and debug logging; the other uses the mod's client self-test with three
 * moves and an 8-second battle. Each run is a lazy value in the companion, so it launches at most
 * once and every test that reads it shares the same output. The first test to touch a run pays for
 * its launch.
 */
package com.renreren

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs that need the mixins woven, started as the README starts the game: Mixin's state is global, so each run is its own JVM. */
class LauncherTest {
    /**
     * The child's exit code, plus its stdout and stderr merged into one string.
     */
    private class Run(val code: Int, val out: String)

    companion object {
        private fun launch(vararg options: String): Run {
            val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
            // The child uses the same java binary and classpath, so it loads the same classes. A
            // fresh temporary working directory keeps anything it writes out of the project.
            val process = ProcessBuilder(java, *options, "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Launcher")
                .directory(Files.createTempDirectory("renreren-run").toFile())
                .redirectErrorStream(true)
                .start()
            // The output is read to the end before waitFor, so a child that fills the pipe cannot
            // block while nobody reads it.
            val out = process.inputStream.bufferedReader().readText()
            return Run(process.waitFor(), out)
        }

        private val gameTests by lazy { launch("-Dfabric-api.gametest", "-Drenreren.debug=true") }
        private val selfTest by lazy {
            launch("-Drenreren.clientSelfTest=true", "-Drenreren.selfTestMoves=flamethrower,tackle,ability_intimidate", "-Drenreren.selfTestBattleSeconds=8")
        }
        /**
         * A missing marker gives an empty string, so the battle checks fail on their assertion
         * instead of throwing.
         */
        private val battle get() = selfTest.out.after("battle started")

        /** What follows [marker]; nothing when it is missing. */
        private fun String.after(marker: String) = substringAfter(marker, "")
    }

    @Test
    fun `the game tests pass`() {
        assertTrue("[gametest] 2 passed, 0 failed" in gameTests.out, gameTests.out)
        assertEquals(0, gameTests.code)
    }

    @Test
    fun `the debug log prints the fx lines`() {
        assertTrue("[fx] renreren:flame x1 -> 0 players" in gameTests.out, gameTests.out)
    }

    @Test
    fun `the client self-test passes its checks, plays each case, runs the battle and leaves`() {
        // The self-test must report exactly ten passing checks.
        assertEquals(10, Regex("check PASS").findAll(selfTest.out).count(), selfTest.out)
        assertFalse("FAIL" in selfTest.out)
        listOf("flame", "impact", "roar").forEach { assertTrue("[effek] renreren:$it starts" in selfTest.out, it) }
        assertTrue("[screenshot] Screenshot renreren_tackle_0.png not saved" in selfTest.out)
        // The 3 cases are the three moves listed in selfTestMoves.
        assertTrue("done, 3 cases + battle" in selfTest.out)
        assertEquals(0, selfTest.code)
    }

    @Test
    fun `the camera mixin turns the camera while a shake runs`() {
        // Only output printed after the tackle starts counts, so a camera turn from an earlier
        // case cannot satisfy the check.
        assertTrue("[camera] turned by" in selfTest.out.after("playing cobblemon:tackle"))
    }

    @Test
    fun `the render mixin draws the dash and hides the shadow`() {
        assertTrue(Regex("""Charizard#\d+ drawn 1x: offset \(5\.\d\d, 0\.00, 0\.00\), no shadow""").containsMatchIn(selfTest.out))
    }

    @Test
    fun `abilities play in battle once the Pokemon are out`() {
        assertTrue("[battle] Gyarados's intimidate!" in battle)
        // Roar must start after the screenshot line, which places the intimidate effect after that
        // point of the run.
        assertTrue("[effek] renreren:roar starts" in battle.after("[screenshot]"), battle)
        assertTrue("[effek] renreren:rain starts at (4.00, 64.00, 0.50)" in battle)
    }

    @Test
    fun `the weather plays on each upkeep`() {
        // The rain check only looks past the upkeep line, so the start effect printed earlier does
        // not count.
        assertTrue("[effek] renreren:rain starts" in battle.after("weather raindance continues"), battle)
    }
}
