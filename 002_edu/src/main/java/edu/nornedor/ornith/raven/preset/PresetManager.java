package edu.nornedor.ornith.raven.preset;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.annotation.AnnotationKeymapPresetType;
import edu.nornedor.raven.core.data.SpectrumCalibrationPresetType;
import edu.nornedor.raven.core.gram.GramParamsPresetType;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.FilenameComparator;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages accessing, creating, and modifying presets for use by Raven.
 *
 * @see Preset
 * @see PresetType
 *
 */
public class PresetManager {
    
    /**
     * Directory name under the program data root; each preset type gets its own subdirectory
     * beneath it.
     */
    public static final String PRESET_DIR_NAME = "Presets";
    
    public static final String PRESET_EXTENSTION = ".ravenpreset";
    
    public static final FileChooser.ExtensionFilter presetExtensionFilter = new FileChooser.ExtensionFilter("Preset Files", "*.ravenpreset");
    
    private static final Logger LOG = LoggerFactory.getLogger(PresetManager.class);
    
    /** The root path for the program data directory. */
    private final Path rootPath;
    
    /** Gson to handle reading file and parsing into an appropriate preset. */
    private final Gson gson;
    
    /** Instance of the PresetManager Singleton. */
    private static PresetManager instance = null;
    
    /** Map of all available preset types. */
    private final static HashMap<String, PresetType> typeMap = new HashMap<>();

    
    /**
     * The entry point for PresetManager.  Through this method, PresetManager 
     * initializes the preset types, and subsequently retrieves presets of those types.
     * @return an instance of the PresetManager if pre-initialized;
     *      otherwise initializes a PresetManager and returns it, or
     *      <code>null</code> if initialization failed.
     */
    public static PresetManager getInstance() {
        // If construction throws IOException, instance stays null and this returns null, so the
        // next call tries again.
        if( instance == null ) {
            try {
                instance = new PresetManager();
            } catch (IOException e) {
                LOG.error("Error creating NewPresetManager.", e);
            }
        }
        
        return instance;
    }
    
    /**
     * Performs a variety of initalization procedures.
     * <p>
     *  <ol>
     *      <li>Builds GSon instance</li>
     *      <li>Get data root + Presets relative location.</li>
     *      <li>If that directory does not exist, creates the directory.</li>
     *      <li>Registers built-in preset types and those provided by
     *          {@link PresetTypeProvider PresetTypeProviders}</li>
     *      <li>Deploys base presets for types without a preset directory.</li>
     *  </ol>
     * </p>
     */
    private PresetManager() throws IOException {
        LOG.info("Initializing PresetManager.");
        
        // build Gson instance
        gson = RavenGson.getBuilder()
                .registerTypeAdapter(PresetType.class, new PresetTypeAdapter())
                .create();
        
        // build root path
        rootPath = Application.getResourceManager()
                .getRelativeDataPath(PRESET_DIR_NAME);
        LOG.info("Preset root path: {}", rootPath.toAbsolutePath());
        // createDirectories also creates missing parents. Base presets are not written here but
        // per type in deployBasePresets.
        if( !rootPath.toFile().exists() ) {
            LOG.info("Preset folder {} does not exist. " +
                    "Creating folder and deploying base presets.",
                    rootPath.toAbsolutePath());
            Files.createDirectories(rootPath);
        }
        
        // register internally provided preset types
        registerPresetType(new GramParamsPresetType());
        registerPresetType(new SpectrumCalibrationPresetType());
        registerPresetType(new AnnotationKeymapPresetType());
        
        // get preset types from plugins
        @SuppressWarnings("unchecked") 
        ArrayList<Object> objs = 
                Application.getPluginLoader().getPluginsFor(PluginLoader.Plugin.PRESET_TYPE);
        // The loader may return null. Entries that are not PresetTypeProviders are skipped.
        if( objs != null ) {
            for( Object obj : objs ) {
                if( obj instanceof PresetTypeProvider ) {
                    PresetTypeProvider ptp = (PresetTypeProvider) obj;
                    for( PresetType type : ptp.getTypes() ) {
                        LOG.info("Found new preset type.  key: {}  class: {}", 
                                type.getKey(),
                                type.getClass().getName());
                        // A later type with an equal key overwrites an earlier one.
                        typeMap.put(type.getKey(), type);
                    }
                }
            }
        }
        
        // Must run after all types are registered because it iterates typeMap. Types registered
        // later through registerPresetType get no base presets from this call.
        deployBasePresets();
    }
    
    /**
     * Replaces any type already registered under the same key. It does not create a directory or
     * deploy defaults.
     */
    public void registerPresetType(PresetType type) {
        typeMap.put(type.getKey(), type);
    }
    
    /**
     * Retrieves defaults from {@link PresetDefaults} and stores them 
     * for every preset type whose directory does not exist yet.
     */
    private void deployBasePresets() throws IOException {
        // Defaults are written only when a type's directory is missing. Deleting individual
        // presets never brings them back; only removing the whole directory does.
        for( PresetType type : typeMap.values() ) {
            Path pathDir = pathForPreset(type);
            
            if( !pathDir.toFile().exists() ) {
                LOG.info("Creating directory for presets: {}",
                        type.toString());
                // The directory is created before defaults are fetched, so a type with no defaults
                // still gets a directory and is not retried at the next start.
                Files.createDirectories(pathDir);
                
                ArrayList<Preset> presets = 
                        PresetDefaults.getInstance().getDefaults(type);
                
                if( presets == null )
                    continue;
                
                for( Preset preset : presets ) {
                    LOG.info("Writing default {}", preset.getName());
                    // storePreset writes to the directory of preset.getType(), not necessarily the
                    // directory of the type being iterated.
                    storePreset(preset);
                }
            }
        }
    }
    

    /**
     * Retrieves all presets for a specified {@link PresetType}.
     * @param type the PresetType for which presets should be retrieved.
     * @return a list of Presets
     */
    public ArrayList<Preset> getPresets(PresetType type) {
        Path path = pathForPreset(type);
        
        ArrayList<Preset> presetList = new ArrayList<>();
        
        if( path.toFile().exists() ) {
            // Walks subdirectories up to 5 levels deep, so files with the same name in nested
            // folders are all loaded.
            try( Stream<Path> stream = Files.walk(path, 5) ) {
                stream
                    .filter( f -> f.toString().endsWith(PRESET_EXTENSTION) )
                    .distinct()
                    .sorted( new FilenameComparator() )
                    .forEach( f -> {
                        // A file that fails to read or parse, or that yields a null preset or
                        // type, is logged and skipped. The remaining files still load.
                        try( FileReader reader = new FileReader(f.toFile()) ) { 
                            Preset p = gson.fromJson(reader, 
                                    type.getImplementingClass() );
                            
                            //set name
                            String name = f.getFileName().toString();
                            // The name comes from the file, not the JSON, and is cut at the first
                            // occurrence of the extension, e.g. "Calls.ravenpreset" gives "Calls"
                            // and "a.ravenpreset.ravenpreset" gives "a".
                            name = name.substring(0, name.indexOf(PRESET_EXTENSTION));
                            p.setName(name);
                            
                            // verify correct type
                            if( p.getType().equals(type) )
                                presetList.add(p);
                        } catch( JsonIOException | 
                                JsonSyntaxException | 
                                NullPointerException | 
                                IOException e ) {
                            LOG.error("Error reading preset file {}: {}",
                                            f, e.getMessage());
                        }
                    });
            } catch (IOException e) {
                // If the walk fails, the presets collected so far are returned.
                LOG.error("Error loading presets for {}",
                        type.toString(),
                        e);
            }
        } 
        
        // Never null. The list is empty when the type's directory does not exist.
        return presetList;
    }
    
    /**
     * Returns the directory in which presets of a particular type are stored.
     * @param type the target preset type
     * @return the Path to the storage directory for that type, whether or 
     *      not it exists.
     */
    public Path pathForPreset(PresetType type) {
        // The directory is named after the type's label (toString), not its key, so labels with
        // spaces give directory names with spaces.
        return Application.getResourceManager()
                .getRelativeDataPath(PRESET_DIR_NAME, type.toString());
    }
    
    /**
     * Stores an individual Preset, overwriting any duplicate.
     * @param preset the Preset to be stored
     * @throws IOException 
     */
    public void storePreset(Preset preset) 
            throws IOException {
        // The file name is the preset name plus the extension. An existing file with that name is
        // overwritten.
        Path path = Paths.get(pathForPreset(preset.getType()).toString(), 
                preset.getName() + PRESET_EXTENSTION);
        
        // make sure path exists
        if(!Files.exists(path.getParent()))
            Files.createDirectories(path.getParent());
        
        // write to file
        FileWriter writer = new FileWriter(path.toString());
        gson.toJson(preset, writer);
        writer.flush();
        writer.close();
    }
    
    /**
     * Exports a Preset to the specified file, appending the preset extension
     * if it is missing.
     * @param p the Preset to export
     * @param f the target file
     * @throws IOException 
     */
    public void exportPreset(Preset p, File f) 
                throws IOException {
        
        // The extension is only added when missing, e.g. "calls" becomes "calls.ravenpreset" while
        // "calls.ravenpreset" is kept as is.
        if( ! f.getName().endsWith(PRESET_EXTENSTION) )
            f = new File(f.getAbsolutePath() + PRESET_EXTENSTION);
        
        LOG.info("Exporting preset {} to file {}", 
                p.getName(),
                f.getAbsolutePath());
        
        FileWriter writer = new FileWriter(f);
        gson.toJson(p, writer);
        writer.flush();
        writer.close();
    }
    
    /**
     * Deletes a preset.
     * @param preset the target Preset
     * @throws IOException 
     */
    public void deletePreset(Preset preset) 
            throws IOException {
        LOG.info("Deleting preset: {}", preset.getName());
        // determine path of preset
        Path filePath = Paths.get(pathForPreset(preset.getType()).toString(), 
                preset.getName() + PRESET_EXTENSTION);
        
        // Throws NoSuchFileException if no file exists for the preset's name and type.
        Files.delete(filePath);
    }
    
    /**
     * Imports a preset from a provided file and stores it.
     * @param f the target file.
     * @param type the type of the preset.
     * @throws IOException 
     */
    public void importPreset(File f, PresetType type) 
            throws IOException {
        // read file
        FileReader reader = new FileReader(f);
        // The type argument only selects the class to parse into. Unlike getPresets, the name is
        // not taken from the file name. The target directory follows the parsed preset's own type.
        Preset preset = gson.fromJson(reader, type.getImplementingClass());
        
        storePreset(preset);
    }
    
    /**
     * Returns a Preset instantiated by Gson directly for a provided string.
     * @param presetAsString a JSON-formated Preset
     * @param type the PresetType
     * @return the parsed Preset
     * @throws JsonSyntaxException if the String is not properly formated
     */
    public Preset getPresetFromString(String presetAsString, PresetType type) 
                throws JsonSyntaxException {
        return gson.fromJson(presetAsString, type.getImplementingClass());
    }
    
    /**
     * Returns the PresetType corresponding to the provided string.  
     * Returns <code>null</code> if lookup fails.
     * 
     * @param name the name of a preset type; it is lowercased and
     *      whitespace and '_' are replaced with '.' before lookup.
     * @return a PresetType
     */
    public PresetType getValueForName(String name) {
        PresetType value = null;
        
        // Normalizes to the key format, e.g. "Gram_Params" or "Gram  Params" becomes
        // "gram.params".
        String key = name
                .toLowerCase()
                .replaceAll("\\s+", ".")
                .replaceAll("_", ".");
        
        // Returns null when no key matches. Keys are unique map keys, so at most one type can
        // match.
        for( PresetType pt : typeMap.values() ) {
            if( pt.getKey().equals(key) ) {
                value = pt;
                break;
            }
        }
        
        return value;
    }
}
