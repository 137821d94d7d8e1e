package me.ran.mappings_stuff_idk.stitch.tinyv2

import net.fabricmc.mappingio.MappingReader
import net.fabricmc.mappingio.MappingWriter
import net.fabricmc.mappingio.format.MappingFormat
import net.fabricmc.mappingio.tree.MemoryMappingTree
import java.nio.file.Paths

class CommandMergeTinyV2 {
    // Every argument but the last is a tiny v2 input; they share their first namespace. The last
    // argument gets one tiny v2 file with each namespace of the inputs once, in the order they
    // first appear. A namespace found in several inputs is filled from all of them.
    fun run(args: Array<String>) {
        val tree = MemoryMappingTree()
        for (input in args.dropLast(1)) MappingReader.read(Paths.get(input), MappingFormat.TINY_2_FILE, tree)
        MappingWriter.create(Paths.get(args.last()), MappingFormat.TINY_2_FILE)!!.use { tree.accept(it) }
    }
}
