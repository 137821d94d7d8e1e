/*
 * Unit tests for MappingsGenerator's file conversions. Each test writes small tab-separated tiny
 * files into a temporary directory and checks the lines produced. They cover merging two v1 files
 * on their shared official namespace, a v2 to v1 to v2 round trip that keeps one target namespace,
 * the error raised for input that is not tiny, reordering yarn's namespaces, and merging four v2
 * files. In that last case, a class found in only one input gets empty columns for the others.
 */
package me.ran.mappings_stuff_idk

import cuchaz.enigma.translation.mapping.serde.MappingParseException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TinyFilesTest {
    @TempDir
    lateinit var dir: File

    /**
     * Lines are joined with a newline and the text ends with one, so the last line is terminated
     * like in a real file.
     */
    private fun tiny(name: String, vararg lines: String) = File(dir, name).apply { writeText(lines.joinToString("\n", postfix = "\n")) }

    @Test
    fun mergeTinyJoinsTheNamespacesOfBothFiles() {
        val a = tiny("a.tiny", "v1\tofficial\tintermediary", "CLASS\ta\tclass_1", "METHOD\ta\t()V\tb\tmethod_2")
        val b = tiny("b.tiny", "v1\tofficial\tnamed", "CLASS\ta\tBlock", "METHOD\ta\t()V\tb\ttick")
        val lines = MappingsGenerator.mergeTiny(a, b, File(dir, "out.tiny")).readLines()
        // The v1 header is v1 followed by the namespaces, with no version numbers.
        assertEquals("v1\tofficial\tintermediary\tnamed", lines[0])
        assertTrue("CLASS\ta\tclass_1\tBlock" in lines)
        assertTrue("METHOD\ta\t()V\tb\tmethod_2\ttick" in lines)
    }

    @Test
    fun v2Tov1ThenV1Tov2KeepsTheNamesOfTheNamespaceKept() {
        val v2 = tiny("v2.tiny", "tiny\t2\t0\tofficial\tintermediary\tnamed", "c\ta\tclass_1\tBlock", "\tf\tI\tb\tfield_1\thardness")
        val v1 = MappingsGenerator.v2Tov1(v2, File(dir, "v1.tiny"), "named")
        assertEquals("v1\tofficial\tnamed", v1.readLines()[0])
        val back = MappingsGenerator.v1Tov2(v1, File(dir, "back.tiny"), "named").readLines()
        // intermediary is gone entirely, and the round trip gives back exactly these three lines.
        assertEquals(listOf("tiny\t2\t0\tofficial\tnamed", "c\ta\tBlock", "\tf\tI\tb\thardness"), back)
    }

    @Test
    fun v2Tov1ThrowsOnAFileThatIsNoTinyFile() {
        val notTiny = tiny("not.tiny", "hello")
        // A one-word file has no tiny header, so the conversion fails with MappingParseException.
        assertThrows(MappingParseException::class.java) { MappingsGenerator.v2Tov1(notTiny, File(dir, "v1.tiny"), "named") }
    }

    @Test
    fun reorderPutsOfficialNamedIntermediary() {
        val yarn = tiny("yarn.tiny", "tiny\t2\t0\tofficial\tintermediary\tnamed", "c\ta\tclass_1\tBlock")
        val lines = MappingsGenerator.reorder(yarn, File(dir, "out.tiny")).readLines()
        // intermediary moves from second to last, so the class row becomes a, Block, class_1.
        assertEquals(listOf("tiny\t2\t0\tofficial\tnamed\tintermediary", "c\ta\tBlock\tclass_1"), lines)
    }

    @Test
    fun mergeTinyV2JoinsFourFiles() {
        val mojmap = tiny("1.tiny", "tiny\t2\t0\tofficial\tmojang", "c\ta\tBlock")
        val spigot = tiny("2.tiny", "tiny\t2\t0\tofficial\tspigot", "c\ta\tSpigotBlock")
        val yarn = tiny("3.tiny", "tiny\t2\t0\tofficial\tnamed\tintermediary", "c\ta\tYarnBlock\tclass_1")
        val intermediary = tiny("4.tiny", "tiny\t2\t0\tofficial\tintermediary", "c\ta\tclass_1", "c\tb\tclass_2")
        val lines = MappingsGenerator.mergeTinyV2(mojmap, spigot, yarn, intermediary, File(dir, "out.tiny")).readLines()
        assertEquals("tiny\t2\t0\tofficial\tmojang\tspigot\tnamed\tintermediary", lines[0])
        assertTrue("c\ta\tBlock\tSpigotBlock\tYarnBlock\tclass_1" in lines)
        // Class b appears only in the intermediary file, so its mojang, spigot and named columns
        // are empty.
        assertTrue("c\tb\t\t\t\tclass_2" in lines)
    }
}
