// Stand-in for lorenz-tiny's TinyMappingsWriter (not served from any registry we reach).
// Writes a lorenz MappingSet as a tiny v2 file with two namespaces. A field with no type is
// written with an empty descriptor, which TinyMappingsReader reads back with no type.
package net.fabricmc.lorenztiny

import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.TextMappingsWriter
import org.cadixdev.lorenz.model.ClassMapping
import java.io.Writer

class TinyMappingsWriter(writer: Writer, private val fromNamespace: String, private val toNamespace: String) : TextMappingsWriter(writer) {
    override fun write(mappings: MappingSet?) {
        writer.print("tiny\t2\t0\t$fromNamespace\t$toNamespace\n")
        mappings!!.topLevelClassMappings.forEach { writeClass(it) }
    }

    private fun writeClass(classMapping: ClassMapping<*, *>) {
        writer.print("c\t${classMapping.fullObfuscatedName}\t${classMapping.fullDeobfuscatedName}\n")
        for (field in classMapping.fieldMappings) {
            writer.print("\tf\t${field.type.map { it.toString() }.orElse("")}\t${field.obfuscatedName}\t${field.deobfuscatedName}\n")
        }
        for (method in classMapping.methodMappings) {
            writer.print("\tm\t${method.obfuscatedDescriptor}\t${method.obfuscatedName}\t${method.deobfuscatedName}\n")
        }
        classMapping.innerClassMappings.forEach { writeClass(it) }
    }
}
