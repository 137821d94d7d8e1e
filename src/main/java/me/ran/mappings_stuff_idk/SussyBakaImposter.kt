package me.ran.mappings_stuff_idk

import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

// Records which class will own a field that MappingsGenerator holds back.
class SussyBakaImposter {
    lateinit var topLevelClassMapping: TopLevelClassMapping
    lateinit var innerClassMapping: InnerClassMapping
    var isInner = false

    fun beImposter(topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        this.topLevelClassMapping = topLevelClassMapping
        return this
    }

    fun beImposter(innerClassMapping: InnerClassMapping, topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        this.innerClassMapping = innerClassMapping
        isInner = true
        return beImposter(topLevelClassMapping)
    }
}
