// Stand-in for stitch's CommandReorderTinyV2 (not served from any registry we reach).
// Arguments: input, output, then the namespaces in their new order; mapping-io does the work.
package net.fabricmc.stitch.commands.tinyv2

import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.adapter.MappingDstNsReorder
import net.fabricmc.mappingio.adapter.MappingSourceNsSwitch
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree
import java.nio.file.Paths

class CommandReorderTinyV2 {
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        MappingReader.read(Paths.get(args[0]), MappingFormat.TINY_2_FILE, tree)
        MappingWriter.create(Paths.get(args[1]), MappingFormat.TINY_2_FILE)!!.use {
            tree.accept(MappingSourceNsSwitch(MappingDstNsReorder(it, args.drop(3)), args[2]))
        }
    }
}
