// Stand-in for lorenz-tiny's TinyMappingFormat (not served from any registry we reach).
package net.fabricmc.lorenztiny

import org.cadixdev.lorenz.io.MappingsReader
import java.nio.file.Path

enum class TinyMappingFormat {
    DETECT;

    fun createReader(path: Path, fromNamespace: String, toNamespace: String): MappingsReader =
        TinyMappingsReader(path, fromNamespace, toNamespace)
}
