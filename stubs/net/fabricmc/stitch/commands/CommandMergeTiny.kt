// Stand-in for stitch's CommandMergeTiny (not served from any registry we reach).
// Merges tiny v1 files that share their first namespace into the last argument, one tiny v1 file
// carrying the namespaces of all of them; mapping-io does the work.
package net.fabricmc.stitch.commands

import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree
import java.nio.file.Paths

class CommandMergeTiny {
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        for (input in args.dropLast(1)) MappingReader.read(Paths.get(input), MappingFormat.TINY_FILE, tree)
        MappingWriter.create(Paths.get(args.last()), MappingFormat.TINY_FILE)!!.use { tree.accept(it) }
    }
}
