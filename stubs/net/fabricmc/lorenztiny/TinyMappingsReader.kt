// Stand-in for lorenz-tiny's TinyMappingsReader (not served from any registry we reach).
// Reads a tiny v2 file into a lorenz MappingSet, from one namespace to another. It parses the
// text itself, because mapping-io refuses the fields with an empty descriptor that
// TinyMappingsWriter writes for fields with no type; such fields are read back with no type.
// Descriptors are taken as written, in the file's first namespace.
package net.fabricmc.lorenztiny

import org.cadixdev.bombe.type.FieldType
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.MappingsReader
import org.cadixdev.lorenz.model.ClassMapping
import java.nio.file.Files
import java.nio.file.Path

class TinyMappingsReader(private val path: Path, private val fromNamespace: String, private val toNamespace: String) : MappingsReader() {
    override fun read(mappings: MappingSet): MappingSet {
        val lines = Files.readAllLines(path)
        val namespaces = lines[0].split('\t').drop(3)
        val from = namespaces.indexOf(fromNamespace)
        val to = namespaces.indexOf(toNamespace)
        require(from >= 0 && to >= 0) { "$path has no $fromNamespace or $toNamespace namespace" }
        var classMapping: ClassMapping<*, *>? = null
        for (line in lines.drop(1)) {
            val columns = line.split('\t')
            if (columns[0] == "c") {
                classMapping = mappings.getOrCreateClassMapping(columns[1 + from]).setDeobfuscatedName(columns[1 + to])
            } else if (columns.size > 3 && columns[1] == "f") {
                val type = if (columns[2].isEmpty()) null else FieldType.of(columns[2])
                classMapping!!.getOrCreateFieldMapping(FieldSignature(columns[3 + from], type)).setDeobfuscatedName(columns[3 + to])
            } else if (columns.size > 3 && columns[1] == "m") {
                classMapping!!.getOrCreateMethodMapping(columns[3 + from], columns[2]).setDeobfuscatedName(columns[3 + to])
            }
        }
        return mappings
    }

    override fun close() {}
}
