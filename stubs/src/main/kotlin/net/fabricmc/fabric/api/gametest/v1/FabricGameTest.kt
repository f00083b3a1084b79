// Stand-in for Fabric API's game-test marker interface.
package net.fabricmc.fabric.api.gametest.v1

interface FabricGameTest
