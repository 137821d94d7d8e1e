// Stand-in for enigma's ConvertMappingsCommand (not served from any registry we reach).
// Arguments: input format, input path, output format, output path. Formats are "tiny" (v1) and
// "tinyv2"; the output format may name the namespaces to keep, source first, as in
// "tiny:official:named". mapping-io does the work.
package cuchaz.enigma.command

import cuchaz.enigma.translation.mapping.serde.MappingParseException
import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingVisitor
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.adapter.MappingDstNsReorder
import net.fabricmc.mappingio.adapter.MappingSourceNsSwitch
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree
import java.io.IOException
import java.nio.file.Paths

class ConvertMappingsCommand {
    private val formats = mapOf("tiny" to MappingFormat.TINY_FILE, "tinyv2" to MappingFormat.TINY_2_FILE)

    fun run(vararg args: String) {
        val tree = MemoryMappingTree()
        try {
            MappingReader.read(Paths.get(args[1]), formats.getValue(args[0]), tree)
        } catch (exception: IOException) {
            throw MappingParseException("${args[1]} is not a ${args[0]} mapping file", exception)
        }
        val output = args[2].split(':')
        MappingWriter.create(Paths.get(args[3]), formats.getValue(output[0]))!!.use {
            val visitor: MappingVisitor = if (output.size > 1) MappingSourceNsSwitch(MappingDstNsReorder(it, output.drop(2)), output[1]) else it
            tree.accept(visitor)
        }
    }
}
