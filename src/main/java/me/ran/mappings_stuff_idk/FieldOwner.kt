/*
 * A small holder that keeps the top-level class mapping and, for an inner class, the inner mapping
 * too. isInner tells which one to read.
 */
package me.ran.mappings_stuff_idk

import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

// Records which class will own a field that MappingsGenerator holds back.
class FieldOwner {
    lateinit var topLevelClassMapping: TopLevelClassMapping
    /**
     * This stays unset unless the two-argument of is called, so reading it while isInner is false
     * throws.
     */
    lateinit var innerClassMapping: InnerClassMapping
    var isInner = false

    fun of(topLevelClassMapping: TopLevelClassMapping): FieldOwner {
        this.topLevelClassMapping = topLevelClassMapping
        return this
    }

    fun of(innerClassMapping: InnerClassMapping, topLevelClassMapping: TopLevelClassMapping): FieldOwner {
        this.innerClassMapping = innerClassMapping
        isInner = true
        // The inner mapping and the flag are set first, then this delegates so the top-level
        // mapping is stored as well and the same instance is returned.
        return of(topLevelClassMapping)
    }
}
