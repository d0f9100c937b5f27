/*
 * Stores presets as JSON files ending in .ravenpreset under a data folder, with one subfolder per
 * preset type named by the type's toString. The singleton constructor creates that folder, records
 * the types offered by preset-type plugins in a static key map, and writes defaults into each type
 * folder that does not exist yet. getPresets reads every matching file beneath a type folder,
 * names each preset after its file, and keeps only those whose stored type equals the requested
 * one. Store, delete and import work out the file path from the preset's type and name and refuse
 * any path outside the type folder, while export writes to any chosen file.
 */
package edu.nornedor.ornith.raven.preset;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.FilenameComparator;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class for managing presets.  It provides methods for loading and storing
 * preset files, and provides access to them via the getPresets function.  This class is a singleton
 * and is accessed by calling PresetManager.getInstance()
 */
public class PresetManager {

    public static final String PRESET_DIR_NAME = "Presets";
    /**
     * Added to preset names to form file names and cut off when reading; presetExtensionFilter
     * matches the same suffix.
     */
    public static final String PRESET_EXTENSTION = ".ravenpreset";
    public static final FileChooser.ExtensionFilter presetExtensionFilter = new FileChooser.ExtensionFilter("Preset Files", "*.ravenpreset");

    private static final Logger sLog= LoggerFactory.getLogger(PresetManager.class);
    private final Path rootPath;
    private final Gson gson;

    private static PresetManager instance = null;
    /**
     * Static and keyed by getKey, so a later type with the same key replaces the earlier one.
     */
    private final static HashMap<String, PresetType> typeMap = new HashMap<>();

    /**
     * Returns the singleton instance of the Preset Manager.
     *
     * @return the instance, or null if it could not be created
     */
    public static PresetManager getInstance(){

        // If construction throws IOException the error is logged, instance stays null and the next
        // call tries again.
        if(instance == null){

            try{

                instance = new PresetManager();

            } catch (IOException e) {

                sLog.error("Error creating NewPresetManager.", e);

            }

        }

        return instance;

    }

    private PresetManager() throws IOException{

        sLog.info("Initializing PresetManager.");

        // The registered adapter decides how PresetType values are written to and read from preset
        // JSON.
        gson = RavenGson.getBuilder().registerTypeAdapter(PresetType.class, new PresetTypeAdapter()).create();

        rootPath = Application.getResourceManager().getRelativeDataPath(PresetManager.PRESET_DIR_NAME);

        sLog.info("Preset root path: " + rootPath.toAbsolutePath());

        // Only the root folder is handled here; deployBasePresets still runs afterwards and checks
        // each type folder on its own.
        if (!rootPath.toFile().exists()) {

            sLog.info("Preset folder " + rootPath.toAbsolutePath() + " does not exist. Creating folder and deploying base presets.");

            Files.createDirectories(rootPath);

        }

        // Raw list; entries that are not PresetTypeProvider are skipped.
        ArrayList list = Application.getPluginLoader().getPluginsFor(PluginLoader.Plugin.PRESET_TYPE);

        if (list != null) {

            for(Object o : list){

                if(o instanceof PresetTypeProvider) {

                    PresetTypeProvider presetTypeProvider=(PresetTypeProvider) o;

                    for(PresetType type : presetTypeProvider.getTypes()) {

                        sLog.info("Found new preset type.  key: {}  class: {}", type.getKey(),type.getClass().getName());

                        typeMap.put(type.getKey(), type);

                    }

                }

            }

        }

        // Must come after type registration because it iterates typeMap; types added later through
        // registerPresetType get no defaults written.
        deployBasePresets();

    }

    /**
     * Only records the type; it creates no folder and writes no defaults.
     */
    public void registerPresetType(PresetType type){

        typeMap.put(type.getKey(), type);

    }

    private void deployBasePresets() throws IOException {

        for (PresetType type: typeMap.values()) {

            Path path = pathForPreset(type);

            // Defaults are written only when the type folder is first created, so a default
            // deleted later does not come back while the folder exists.
            if(!path.toFile().exists()) {

                sLog.info("Creating directory for presets: "+type.toString());

                Files.createDirectories(path);

                // Each default is stored in the folder of its own type under its own name.
                ArrayList<Preset> defaults =(ArrayList<Preset>) PresetDefaults.getInstance().getDefaults(type);

                if(defaults != null) {
                    for (Preset preset : defaults) {
                        sLog.info("Writing default " + preset.getName());
                        storePreset(preset);
                    }
                }
            }
        }
    }

    /**
     * Returns the list of presets for the given preset type.
     *
     * @param type
     * @return
     */
    public ArrayList<Preset> getPresets(PresetType type){

        Path p = pathForPreset(type);

        ArrayList<Preset> presets = new ArrayList<>();

        if(p.toFile().exists()){

            try {

                // Walks up to 5 levels below the type folder, so presets in subfolders are
                // included, and sorts the files with FilenameComparator before reading.
                Files.walk(p, 5)
                    .filter(path -> path.toString().endsWith(PRESET_EXTENSTION))
                    .distinct()
                        .sorted(new FilenameComparator())
                        .forEach((path) -> {
                            try (FileReader fr = new FileReader(path.toFile())) {
                                Preset preset = gson.fromJson(fr, type.getImplementingClass());
                                String fileName = path.getFileName().toString();
                                // The name comes from the file name up to the first extension
                                // occurrence, so "Night.ravenpreset" gives "Night"; any name
                                // inside the JSON is replaced.
                                preset.setName(fileName.substring(0, fileName.indexOf(PRESET_EXTENSTION)));

                                // Files whose stored type differs are skipped; a file that fails
                                // to read or parse is logged and skipped without stopping the
                                // walk.
                                if (preset.getType().equals(type)){

                                    presets.add(preset);

                                }

                            } catch (JsonIOException | JsonSyntaxException | NullPointerException | IOException e1) {
                                sLog.error("Error reading preset file " + path + ": " + e1.getMessage());
                            }
                        });

            } catch (IOException e) {

                // A failed walk returns whatever was collected so far, possibly nothing.
                sLog.error("Error loading presets for " + type.toString(), e);

            }

        }

        // Empty when the type folder does not exist.
        return presets;

    }

    /**
     * Returns the path to the preset directory for the given preset type
     *
     * @param type
     * @return
     */
    public Path pathForPreset(PresetType type){

        // The folder is named by the type's toString, not by getKey.
        return Application.getResourceManager().getRelativeDataPath(PresetManager.PRESET_DIR_NAME, type.toString());

    }

    /**
     * Stores the given preset to disk.  Will overwrite any existing presets with the same name.
     *
     * @param preset
     * @throws IOException
     */
    public void storePreset(Preset preset) throws IOException{

        Path p = presetFilePath(preset);

        // Creates the type folder when missing, so storing also works for types whose folder was
        // never deployed.
        if(!Files.exists(p.getParent())){

            Files.createDirectories(p.getParent());

        }

        FileWriter writer = new FileWriter(p.toString());
        gson.toJson(preset, writer);
        writer.flush();
        writer.close();

    }

    /**
     * Exports the passed preset to disk to the desired file location
     * @param preset
     * @throws IOException
     */
    public void exportPreset(Preset preset, File file) throws IOException {

        // For example "Night" becomes "Night.ravenpreset" while "Night.ravenpreset" stays as it
        // is; the file may be anywhere.
        if(!file.getName().endsWith(PRESET_EXTENSTION)){

            file = new File(file.getAbsolutePath() + PRESET_EXTENSTION);

        }

        sLog.info("Exporting preset "+preset.getName()+" to file "+file.getAbsolutePath());

        FileWriter writer = new FileWriter(file);
        gson.toJson(preset, writer);
        writer.flush();
        writer.close();

    }

    /**
     * Deletes the file of the given preset from disk.
     *
     * @param enhancementImageEnhancementPreset the preset to delete
     */
    public void deletePreset(Preset enhancementImageEnhancementPreset) throws IOException{

        sLog.info("Deleting preset: "+enhancementImageEnhancementPreset.getName());

        Path p = presetFilePath(enhancementImageEnhancementPreset);

        Files.delete(p);

    }

    private Path presetFilePath(Preset preset) throws IOException {

        // Base is absolute and normalized so startsWith compares like with like; the name "../x"
        // resolves to base's parent/x.ravenpreset, which is outside base and throws.
        Path base = pathForPreset(preset.getType()).toAbsolutePath().normalize();

        Path p = Paths.get(base.toString(), preset.getName()+ PRESET_EXTENSTION).normalize();

        if(!p.startsWith(base)){

            throw new IOException("Preset name resolves outside the preset folder: " + preset.getName());

        }

        return p;

    }

    public void importPreset(File file, PresetType type) throws IOException{

        try (FileReader fileReader=new FileReader(file)) {

            Preset preset=(Preset)gson.fromJson(fileReader, type.getImplementingClass());

            // replace removes every occurrence of the extension, so "Dusk.ravenpreset" gives
            // "Dusk"; the type read from the JSON, not the type argument, picks the destination
            // folder.
            preset.setName(file.getName().replace(PRESET_EXTENSTION, ""));

            storePreset(preset);

        }

    }

    /**
     * Parses JSON text into the type's class; no name is set.
     */
    public Preset getPresetFromString(String string, PresetType type) throws JsonSyntaxException{

        return gson.fromJson(string, type.getImplementingClass());

    }

    public  PresetType getValueForName(String name){

        PresetType value = null;

        // Lowercases and turns runs of whitespace and underscores into dots before comparing keys,
        // so "Image Enhancement" gives "image.enhancement"; returns null when no key matches.
        name = name.toLowerCase().replaceAll("\\s+", ".").replaceAll("_", ".");

        for (PresetType type : typeMap.values()){

            if(type.getKey().equals(name)){

                value = type;

                break;
            }

       }

       return value;
    }

}
