/*
 * Fetches each mapping source for one Minecraft version, saves it in a per-version folder and
 * exposes its file through a public nullable property that callers read afterwards.
 * getSpigotVersion must run before generateSpigotMappings, because it stores the BuildData commit
 * that every buildData URL pins. generateSpigotMappings also leaves the -cl.csrg file that
 * getCsrgMappingsFile rereads, so those two must run in that order. Spigot's two csrg files are
 * joined into one official-to-spigot tiny v2 file, while the other sources are saved as they
 * arrive.
 */
package me.ran.mappings_stuff_idk.util

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.lorenztiny.TinyMappingsWriter
import org.cadixdev.lorenz.MappingSet
import org.cadixdev.lorenz.io.srg.csrg.CSrgReader
import org.cadixdev.lorenz.io.srg.csrg.CSrgWriter
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipInputStream

// Downloads the mappings that MappingsGenerator joins into mappingsDir/<version>/. The servers are
// the system properties spigot.hub, mojang.manifest and fabric.maven, read when used.
object Spigot {
    var tinyMappingsFile: File? = null
    var proguardMappingsFile: File? = null
    var intemediaryMappingsFile: File? = null
    var yarnMappingsFile: File? = null
    /**
     * Set by getSpigotVersion and appended to every BuildData URL as its ?at= revision.
     */
    private var buildDataRef: String? = null

    private fun hub() = System.getProperty("spigot.hub", "https://hub.spigotmc.org")

    private fun maven(path: String) = URL(System.getProperty("fabric.maven", "https://maven.fabricmc.net") + "/net/fabricmc/" + path)

    private fun buildData(path: String) = URL(hub() + "/stash/projects/SPIGOT/repos/builddata/raw/" + path + "?at=" + buildDataRef)

    private fun versionDir(mcVersion: String, mappingsDir: File) = File(mappingsDir, mcVersion).apply { mkdirs() }

    private fun readJson(url: URL): JsonObject = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }

    private fun download(url: URL, file: File): File {
        // REPLACE_EXISTING lets a later run overwrite a file left by an earlier one.
        url.openStream().use { Files.copy(it, file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        return file
    }

    // Copies mappings/mappings.tiny out of a jar on the maven; null when the maven has no such jar.
    private fun downloadTinyFromJar(jar: URL, file: File): File? {
        try {
            ZipInputStream(jar.openStream()).use { zip ->
                while (true) {
                    // Reaching the end of the jar without finding the entry yields null.
                    val entry = zip.nextEntry ?: return null
                    if (entry.name == "mappings/mappings.tiny") {
                        // The zip stream is positioned at this entry, so only that entry's bytes
                        // are copied.
                        Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        return file
                    }
                }
            }
        } catch (exception: FileNotFoundException) {
            return null
        }
    }

    fun getSpigotVersion(mcVersion: String): String {
        // Reads refs.BuildData from the version JSON and keeps it for the buildData URLs that
        // follow.
        buildDataRef = readJson(URL(hub() + "/versions/" + mcVersion + ".json")).getAsJsonObject("refs")["BuildData"].asString
        return buildDataRef!!
    }

    fun generateSpigotMappings(mcVersion: String, mappingsDir: File) {
        val dir = versionDir(mcVersion, mappingsDir)
        val info = readJson(buildData("info.json"))
        val mappings = MappingSet.create()
        // Both csrg files feed one MappingSet, class mappings first. Each file is also kept on
        // disk.
        for ((key, suffix) in listOf("classMappings" to "cl", "memberMappings" to "members")) {
            val csrg = download(buildData("mappings/" + info[key].asString), File(dir, "$mcVersion-$suffix.csrg"))
            CSrgReader(Files.newBufferedReader(csrg.toPath())).use { it.read(mappings) }
        }
        val tiny = File(dir, "$mcVersion-buildData.tiny")
        TinyMappingsWriter(Files.newBufferedWriter(tiny.toPath()), "official", "spigot").use { it.write(mappings) }
        tinyMappingsFile = tiny
    }

    // The class mappings reversed, spigot name to official name.
    fun getCsrgMappingsFile(mcVersion: String, mappingsDir: File): File? {
        val dir = versionDir(mcVersion, mappingsDir)
        // Reads the class file into a fresh set, so member mappings play no part in the reversed
        // output.
        val classes = CSrgReader(Files.newBufferedReader(File(dir, "$mcVersion-cl.csrg").toPath())).use { it.read() }
        val reversed = File(dir, "$mcVersion-cl-reversed.csrg")
        CSrgWriter(Files.newBufferedWriter(reversed.toPath())).use { it.write(classes.reverse()) }
        return reversed
    }

    fun downloadProguardMappings(mcVersion: String, mappingsDir: File) {
        val manifest = URL(System.getProperty("mojang.manifest", "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"))
        // first throws NoSuchElementException when the manifest lists no such id, so an unknown
        // version fails here.
        val version = readJson(manifest).getAsJsonArray("versions").map { it.asJsonObject }.first { it["id"].asString == mcVersion }
        // This is resolved against the manifest URL, so a relative link from a file: manifest
        // stays local, while an absolute link passes through unchanged.
        val versionUrl = URL(manifest, version["url"].asString)
        val mappingsUrl = URL(versionUrl, readJson(versionUrl).getAsJsonObject("downloads").getAsJsonObject("server_mappings")["url"].asString)
        proguardMappingsFile = download(mappingsUrl, File(versionDir(mcVersion, mappingsDir), "$mcVersion-server.txt"))
    }

    fun downloaadIntermediaryMappings(mcVersion: String, mappingsDir: File) {
        val jar = maven("intermediary/$mcVersion/intermediary-$mcVersion-v2.jar")
        intemediaryMappingsFile = downloadTinyFromJar(jar, File(versionDir(mcVersion, mappingsDir), "$mcVersion-intermediary.tiny"))
    }

    // Takes the newest <version>+build.N that the maven lists.
    fun downloaadYarnMappings(mcVersion: String, mappingsDir: File) {
        val metadata = maven("yarn/maven-metadata.xml").readText()
        // Regex.escape makes the dots in the version match literally. Builds compare as numbers,
        // so for build.9 and build.65 the result is 65. No match gives null.
        val build = Regex("<version>" + Regex.escape(mcVersion) + "\\+build\\.(\\d+)</version>").findAll(metadata).maxOfOrNull { it.groupValues[1].toInt() }
        val yarn = "$mcVersion+build.$build"
        // With no build found, no jar is requested and yarnMappingsFile becomes null.
        yarnMappingsFile = if (build == null) null else downloadTinyFromJar(maven("yarn/$yarn/yarn-$yarn-mergedv2.jar"), File(versionDir(mcVersion, mappingsDir), "$mcVersion-yarn-mergedv2.tiny"))
    }
}
