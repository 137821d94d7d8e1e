/*
 * Builds one merged mappings file for a given game version from Spigot, Mojang (ProGuard) and
 * Intermediary/Yarn mappings. The main method reads the Spigot tiny and CSRG files and the
 * ProGuard file into Lorenz MappingSets. It then rebuilds the Spigot set class by class, holding
 * back fields and some inner-class methods until every class exists. It writes the Mojang and
 * rebuilt Spigot sets as tiny files, reorders the Yarn file, and merges all four with Stitch. The
 * other methods are thin wrappers that pass file paths as string arguments to Stitch and Enigma
 * commands.
 */
package me.ran.mappings_stuff_idk

import cuchaz.enigma.command.ConvertMappingsCommand
import cuchaz.enigma.translation.mapping.serde.MappingParseException
import me.ran.mappings_stuff_idk.stitch.tinyv2.CommandMergeTinyV2
import me.ran.mappings_stuff_idk.util.Spigot
import net.fabricmc.lorenztiny.TinyMappingFormat
import net.fabricmc.lorenztiny.TinyMappingsReader
import net.fabricmc.lorenztiny.TinyMappingsWriter
import net.fabricmc.stitch.commands.CommandMergeTiny
import net.fabricmc.stitch.commands.tinyv2.CommandReorderTinyV2
import org.cadixdev.bombe.type.FieldType
import org.cadixdev.bombe.type.signature.FieldSignature
import org.cadixdev.bombe.type.signature.MethodSignature
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.proguard.ProGuardReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.model.FieldMapping
import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.MethodMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping
import java.io.File
import java.io.IOException
import java.nio.file.Files

object MappingsGenerator {
    @JvmStatic
    @Throws(IOException::class)
    fun generateMojmapSpigotMappings(mcVersion: String, mappingsDir: File): File? {
        // Start time in milliseconds, used only for the elapsed-time message before the return.
        val time = System.currentTimeMillis()
        // The result is cached. If this file already exists, all downloading and generation is
        // skipped and the file is returned. Paths are joined with File.separatorChar as
        // mappingsDir/<version>/<version>-mojmap-spigot.tiny.
        val mojmapSpigotMappings = File(mappingsDir.toPath().toString() + File.separatorChar + mcVersion + File.separatorChar + mcVersion + "-mojmap-spigot" + ".tiny")
        if (mojmapSpigotMappings.exists()) return mojmapSpigotMappings
        println("This is going to take a while!")
        println("Downloading mappings...")
        // These calls come first because the files read just below are taken from the Spigot
        // object after they run.
        Spigot.getSpigotVersion(mcVersion)
        Spigot.generateSpigotMappings(mcVersion, mappingsDir)
        Spigot.downloadProguardMappings(mcVersion, mappingsDir)
        val spigotMappings = Spigot.tinyMappingsFile
        val csrgSpigotMappings = Spigot.getCsrgMappingsFile(mcVersion, mappingsDir)
        val proguardMappings = Spigot.proguardMappingsFile
        // If either file is missing, control falls through to the exception at the end of the
        // method; a null file reference throws here instead.
        if (spigotMappings!!.exists()) {
            if (proguardMappings!!.exists()) {
                println("Mappings successfully downloaded!")
                println("Generating mappings...")
                var csrgSpigotMappingsSet: MappingSet? = null
                var spigotMappingsSet: MappingSet? = null
                var proguardMappingsSet: MappingSet? = null
                try {
                    // The tiny file is read with "official" as the source namespace and "spigot"
                    // as the target, so class mappings are keyed by official names.
                    val reader: TinyMappingsReader = TinyMappingFormat.DETECT.createReader(spigotMappings.toPath(), "official", "spigot") as TinyMappingsReader
                    reader.use { reader -> spigotMappingsSet = reader.read() }
                    // The CSRG set is used only to name top-level classes whose tiny mapping
                    // leaves the name unchanged.
                    CSrgReader(Files.newBufferedReader(csrgSpigotMappings!!.toPath())).use { reader -> csrgSpigotMappingsSet = reader.read() }
                    println("Spigot mappings successfully generated!")
                } catch (exception: Exception) {
                    throw RuntimeException(exception)
                }

                try {
                    ProGuardReader(Files.newBufferedReader(proguardMappings.toPath())).use { reader -> proguardMappingsSet = reader.read() }
                    println("Proguard mappings successfully generated!")
                } catch (exception: Exception) {
                    throw RuntimeException(exception)
                }
                proguardMappingsSet = proguardMappingsSet!!.reverse()
                println("Fixing spigot mappings...")
                // The rebuilt set is filled in three passes: classes and plain methods now, then
                // held-back inner-class methods, then all fields.
                val fixedSpigotMappingsSet = MappingSet.create()
                val brokenInnerMethods: MutableMap<MethodMapping, InnerClassMapping> = HashMap()
                val fieldOwners: MutableMap<FieldMapping, FieldOwner> = HashMap()
                for (topLevelClassMapping in spigotMappingsSet!!.topLevelClassMappings) {
                    val fixedClassMapping: TopLevelClassMapping
                    // For an identity entry such as a -> a, with a CSRG entry a -> Foo, the new
                    // mapping is Foo -> a; get() throws if CSRG has no class for that name.
                    if (topLevelClassMapping.obfuscatedName == topLevelClassMapping.deobfuscatedName) {
                        fixedClassMapping = fixedSpigotMappingsSet.createTopLevelClassMapping(
                            csrgSpigotMappingsSet!!.getTopLevelClassMapping(topLevelClassMapping.obfuscatedName).get().deobfuscatedName,
                            topLevelClassMapping.deobfuscatedName
                        )
                    } else fixedClassMapping = fixedSpigotMappingsSet.createTopLevelClassMapping(
                        topLevelClassMapping.obfuscatedName,
                        topLevelClassMapping.deobfuscatedName
                    )
                    for (methodMapping in topLevelClassMapping.methodMappings) {
                        if (isBrokenVersions(mcVersion)) fixedClassMapping.createMethodMapping(methodMapping.signature, methodMapping.obfuscatedName) else fixedClassMapping.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
                    }
                    for (fieldMapping in topLevelClassMapping.fieldMappings) {
                        // Fields are also held back, because their types come from the ProGuard
                        // set. The owner only records which class the field goes in.
                        fieldOwners[fieldMapping] = FieldOwner().of(fixedClassMapping)
                    }
                    for (innerClassMapping in topLevelClassMapping.innerClassMappings) {
                        var fixedInnerClassMapping: InnerClassMapping
                        var broken = false
                        // An inner class whose names are identical is renamed to the text after
                        // the first '$', so "a$b" becomes "b"; with no '$', indexOf gives -1 and
                        // the whole name is kept.
                        if (innerClassMapping.obfuscatedName == innerClassMapping.deobfuscatedName) {
                            broken = true
                            val obfuscatedName = innerClassMapping.obfuscatedName
                            val innerClassName = obfuscatedName.substring(obfuscatedName.indexOf('$') + 1)
                            // When checkBroken is true the inner class is skipped entirely, along
                            // with its methods and fields.
                            if (checkBroken(fixedClassMapping, innerClassName)) continue
                            fixedInnerClassMapping = fixedClassMapping.createInnerClassMapping(innerClassName, innerClassName)
                        } else {
                            if (checkBroken(fixedClassMapping, innerClassMapping.obfuscatedName)) continue
                            fixedInnerClassMapping = fixedClassMapping.createInnerClassMapping(innerClassMapping.obfuscatedName, innerClassMapping.deobfuscatedName)
                        }
                        // Methods of renamed inner classes are held back because their descriptors
                        // are translated through the rebuilt set once all classes exist.
                        if (broken) {
                            for (methodMapping in innerClassMapping.methodMappings) {
                                brokenInnerMethods[methodMapping] = fixedInnerClassMapping
                            }
                        } else {
                            for (methodMapping in innerClassMapping.methodMappings) {
                                if (isBrokenVersions(mcVersion)) fixedInnerClassMapping.createMethodMapping(methodMapping.signature, methodMapping.obfuscatedName) else fixedInnerClassMapping.createMethodMapping(methodMapping.signature, methodMapping.deobfuscatedName)
                            }
                        }
                        for (fieldMapping in innerClassMapping.fieldMappings) {
                            // Inner-class fields record both owners, because the ProGuard lookup
                            // needs the top-level class name and then the inner class name.
                            fieldOwners[fieldMapping] = FieldOwner().of(fixedInnerClassMapping, fixedClassMapping)
                        }
                    }
                }
                for (methodMapping in brokenInnerMethods.keys) {
                    val fixer = fixedSpigotMappingsSet.reverse()
                    val fixed = fixer.deobfuscate(
                        methodMapping.descriptor
                    )
                    val fixedSignature = MethodSignature(
                        methodMapping.obfuscatedName, fixed
                    )
                    // Every key came from the same map, so the value is present for the non-null
                    // assertion below.
                    val innerClassMapping = brokenInnerMethods[methodMapping]
                    if (isBrokenVersions(mcVersion)) innerClassMapping!!.createMethodMapping(
                        fixedSignature,
                        methodMapping.obfuscatedName
                    ) else innerClassMapping!!.createMethodMapping(fixedSignature, methodMapping.deobfuscatedName)
                }
                for (fieldMapping in fieldOwners.keys) {
                    val fixer: MappingSet = proguardMappingsSet!!
                    val owner = fieldOwners[fieldMapping]
                    var type: FieldType? = null
                    var signature: FieldSignature? = null
                    if (owner!!.isInner) {
                        val classMapping = owner.innerClassMapping
                        val className = owner.topLevelClassMapping.obfuscatedName
                        val fixerClassMapping = fixer.getTopLevelClassMapping(className).get()
                        val innername = classMapping.obfuscatedName
                        val fixerInnerClassMapping = fixerClassMapping.getInnerClassMapping(innername).get()
                        for (proguardFieldMapping in fixerInnerClassMapping.fieldMappings) {
                            if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                                if (proguardFieldMapping.type.isPresent) type = proguardFieldMapping.type.get() else signature = proguardFieldMapping.signature
                            }
                        }
                    } else {
                        val classMapping = owner.topLevelClassMapping
                        val className = classMapping.obfuscatedName
                        val fixerClassMapping = fixer.getTopLevelClassMapping(className).get()
                        for (proguardFieldMapping in fixerClassMapping.fieldMappings) {
                            if (proguardFieldMapping.obfuscatedName == fieldMapping.obfuscatedName) {
                                if (proguardFieldMapping.type.isPresent) type = proguardFieldMapping.type.get() else signature = proguardFieldMapping.signature
                            }
                        }
                    }
                    // When no ProGuard field matched, type is still null at this point.
                    if (signature == null) signature = FieldSignature(fieldMapping.obfuscatedName, type)
                    if (owner.isInner) {
                        val classMapping = owner.innerClassMapping
                        if (isBrokenVersions(mcVersion)) classMapping.createFieldMapping(
                            signature,
                            fieldMapping.obfuscatedName
                        ) else classMapping.createFieldMapping(signature, fieldMapping.deobfuscatedName)
                    } else {
                        val classMapping = owner.topLevelClassMapping
                        if (isBrokenVersions(mcVersion)) classMapping.createFieldMapping(
                            signature,
                            fieldMapping.obfuscatedName
                        ) else classMapping.createFieldMapping(signature, fieldMapping.deobfuscatedName)
                    }
                }
                println("Spigot mappings fixed!")
                println("Generating mojmap -> spigot mappings...")
                // The Mojang and rebuilt Spigot sets are written beside the cached output, in the
                // version folder, as inputs to the merge.
                val mojmapMappings = File(mappingsDir.toPath().toString() + File.separatorChar + mcVersion + File.separatorChar + mcVersion + "-mojmap" + ".tiny")
                TinyMappingsWriter(Files.newBufferedWriter(mojmapMappings.toPath()), "official", "mojang").use { writer -> writer.write(proguardMappingsSet) }
                val fixedSpigotMappings = File(mappingsDir.toPath().toString() + File.separatorChar + mcVersion + File.separatorChar + mcVersion + "-spigot" + ".tiny")
                TinyMappingsWriter(Files.newBufferedWriter(fixedSpigotMappings.toPath()), "official", "spigot").use { writer -> writer.write(fixedSpigotMappingsSet) }
                Spigot.downloaadIntermediaryMappings(mcVersion, mappingsDir)
                Spigot.downloaadYarnMappings(mcVersion, mappingsDir)
                val yarnMappingsFile = Spigot.yarnMappingsFile
                if (yarnMappingsFile != null) {
                    // The reordered copy replaces the stored Yarn file, so the merge below reads
                    // the copy with namespaces in the order official, named, intermediary.
                    Spigot.yarnMappingsFile = reorder(yarnMappingsFile, File(mappingsDir.toPath().toString() + File.separatorChar + mcVersion + File.separatorChar + mcVersion + "-yarn" + ".tiny"))
                }
                val intemediaryMappingsFile = Spigot.intemediaryMappingsFile
                // The merge runs only when both the Intermediary and Yarn files are non-null;
                // otherwise null is returned and the cached file is not written here, so the next
                // call generates again.
                val mergedMappings: File? = intemediaryMappingsFile?.let { intermediary ->
                    Spigot.yarnMappingsFile?.let { yarn ->
                        mergeTinyV2(
                            mojmapMappings,
                            fixedSpigotMappings,
                            yarn,
                            intermediary,
                            mojmapSpigotMappings
                        )
                    }
                }
                // Seconds as a decimal; for example, 90000 ms gives "1.5m (90.0s)".
                val elapsed = (System.currentTimeMillis() - time) / 1000.0
                println("Mappings generated! Took " + elapsed / 60 + "m (" + elapsed + "s)")
                return mergedMappings
            }
        }
        // Reached when the Spigot tiny file or the ProGuard file does not exist.
        throw RuntimeException("Failed to download mappings! *dies")
    }

    /**
     * For example, outer "a" with inner "Foo" gives true, while outer "Foo" gives false whatever
     * the inner name; an empty name throws from codePointAt.
     */
    private fun checkBroken(classMapping: TopLevelClassMapping, innerClassName: String): Boolean {
        // Broken when the outer class name starts lowercase but the inner class name starts uppercase
        val obfuscatedName = classMapping.obfuscatedName
        if (Character.isLowerCase(obfuscatedName.codePointAt(0))) {
            return Character.isUpperCase(
                innerClassName.codePointAt(0)
            )
        }
        return false
    }


    /**
     * The five paths are passed to Stitch's merge command in this order, and the output file is
     * returned without any check; the main method passes Mojang, Spigot, Yarn and Intermediary, in
     * that order.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun mergeTinyV2(mergeA: File, mergeB: File, mergeC: File, mergeD: File, output: File): File {
        val args = arrayOf(mergeA.path, mergeB.path, mergeC.path, mergeD.path, output.path)
        CommandMergeTinyV2().run(args)
        return output
    }

    /**
     * Same wrapper as mergeTinyV2 but for two inputs with the older merge command; its exceptions
     * propagate to the caller.
     */
    @JvmStatic
    @Throws(IOException::class, Exception::class)
    fun mergeTiny(mergeA: File, mergeB: File, output: File): File {
        val args = arrayOf(mergeA.path, mergeB.path, output.path)
        CommandMergeTiny().run(args)
        return output
    }

    /**
     * Enigma's converter takes the source format, the source path, a target format naming the
     * "official" namespace and the given namespace, and the output path.
     */
    @JvmStatic
    @Throws(MappingParseException::class, IOException::class)
    fun v2Tov1(tiny: File, output: File, namespace: String): File {
        val args = arrayOf("tinyv2", tiny.path, "tiny:official:$namespace", output.path)
        ConvertMappingsCommand().run(*args)
        return output
    }

    /**
     * The reverse of v2Tov1: reads tiny v1 and writes tinyv2, with "official" plus the given
     * namespace.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun v1Tov2(tiny: File, output: File, namespace: String): File {
        val args = arrayOf("tiny", tiny.path, "tinyv2:official:$namespace", output.path)
        ConvertMappingsCommand().run(*args)
        return output
    }

    /**
     * Rewrites the file with namespaces in the order official, named, intermediary; this is the
     * order the main method wants for the Yarn file before merging.
     */
    fun reorder(tiny: File, output: File): File {
        val args = arrayOf(tiny.path, output.path, "official", "named", "intermediary")
        CommandReorderTinyV2().run(args)
        return output
    }

    /**
     * Dots are removed and the rest parsed as one integer, so a string with non-digit characters
     * throws NumberFormatException.
     */
    private fun isBrokenVersions(mcVersion: String): Boolean {
        val versions = mcVersion.replace(".", "").toInt()
        var count = 0
        // The dot count picks the threshold, so that two-part and three-part versions are compared
        // on a like scale.
        for (element in mcVersion) {
            if (element == '.') count++
        }
        // "1.18.1" gives 1181 with two dots, so true; "1.18" gives 118 with one dot, so true;
        // "1.17.1" gives 1171, so false.
        if (count >= 2) return versions >= 1181 else return versions >= 118
    }
}
