package me.ran.mappings_stuff_idk

import java.io.File

// Example: makes the mappings for a version (default 1.17.1) under a folder (default "mappings").
fun main(args: Array<String>) {
    val result = MappingsGenerator.generateMojmapSpigotMappings(args.getOrElse(0) { "1.17.1" }, File(args.getOrElse(1) { "mappings" }))
    println("Mappings file: $result")
}
