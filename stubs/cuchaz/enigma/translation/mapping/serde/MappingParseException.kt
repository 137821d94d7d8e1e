// Stand-in for enigma's MappingParseException (not served from any registry we reach).
package cuchaz.enigma.translation.mapping.serde

class MappingParseException(message: String, cause: Throwable) : Exception(message, cause)
