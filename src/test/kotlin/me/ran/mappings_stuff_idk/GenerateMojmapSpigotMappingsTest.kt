/*
 * End-to-end tests of MappingsGenerator.generateMojmapSpigotMappings, each run in a fresh
 * temporary directory. The first checks the joined tiny v2 output column by column. It then points
 * the servers at a path that does not exist, which shows that a second call returns the cached
 * file without downloading. The other tests cover a version with no yarn build, which returns null
 * but leaves the intermediate files, and an unknown version, which throws.
 */
package me.ran.mappings_stuff_idk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

// Runs against the download servers' stand-in in stubs/servers, read through file: URLs.
class GenerateMojmapSpigotMappingsTest {
    @TempDir
    lateinit var dir: File

    /**
     * System properties are JVM-wide, so each test sets them before its call, and the values stay
     * for later tests.
     */
    private fun pointAt(servers: String) {
        System.setProperty("spigot.hub", "file:$servers/spigot")
        System.setProperty("mojang.manifest", "file:$servers/mojang/mc/game/version_manifest_v2.json")
        System.setProperty("fabric.maven", "file:$servers/fabric")
    }

    @Test
    fun joinsAllFourMappingsAndCachesTheResult() {
        pointAt(File("stubs/servers").absolutePath)
        val result = MappingsGenerator.generateMojmapSpigotMappings("1.17.1", dir)!!
        assertEquals(File(dir, "1.17.1/1.17.1-mojmap-spigot.tiny"), result)
        val lines = result.readLines()
        // The columns run official, mojang, spigot, named, intermediary.
        assertEquals("tiny\t2\t0\tofficial\tmojang\tspigot\tnamed\tintermediary", lines[0])
        assertTrue("c\ta\tnet/minecraft/Block\tnet/minecraft/SpigotBlock\tnet/minecraft/block/YarnBlock\tnet/minecraft/class_1" in lines)
        assertTrue("\tf\tI\tb\thardness\tspigotHardness\tyarnHardness\tfield_1" in lines)
        assertTrue("\tm\t()V\tc\ttick\tspigotTick\tyarnTick\tmethod_1" in lines)
        // The inner class that keeps its obfuscated name: its field gets its type from ProGuard,
        // and its method's descriptor is turned from spigot names into official names.
        assertTrue("c\ta\$a\tnet/minecraft/Block\$Props\tnet/minecraft/SpigotBlock\$a\t\tnet/minecraft/class_1\$class_2" in lines)
        // The two trailing empty columns mean the member has no named or intermediary name.
        assertTrue("\tf\tZ\ta\tflag\tspigotFlag\t\t" in lines)
        assertTrue("\tm\t(La;)V\ta\tcopy\tspigotCopy\t\t" in lines)
        assertTrue("c\ta\$b\tnet/minecraft/Block\$Settings\tnet/minecraft/SpigotBlock\$Settings\t\t" in lines)

        // Any download from /nowhere would fail, so getting the same file back proves it came from
        // the cache.
        pointAt("/nowhere")
        assertEquals(result, MappingsGenerator.generateMojmapSpigotMappings("1.17.1", dir))
    }

    @Test
    fun returnsNullWithoutYarnAndKeepsObfuscatedMemberNamesFrom118() {
        pointAt(File("stubs/servers").absolutePath)
        assertNull(MappingsGenerator.generateMojmapSpigotMappings("1.18.1", dir))
        assertTrue(File(dir, "1.18.1/1.18.1-mojmap.tiny").exists())
        val spigot = File(dir, "1.18.1/1.18.1-spigot.tiny").readLines()
        // From 1.18 on, the spigot member names equal the official ones, so b maps to b and c to
        // c.
        assertTrue("\tf\tI\tb\tb" in spigot)
        assertTrue("\tm\t()V\tc\tc" in spigot)
    }

    @Test
    fun failsForAVersionTheServersDoNotKnow() {
        pointAt(File("stubs/servers").absolutePath)
        assertThrows(Exception::class.java) { MappingsGenerator.generateMojmapSpigotMappings("1.99", dir) }
    }
}
