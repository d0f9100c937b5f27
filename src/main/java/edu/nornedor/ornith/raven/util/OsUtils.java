package edu.nornedor.ornith.raven.util;

import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for figure out general OS information
 *
 */
public class OsUtils {
    
    /**
     * Loading this class reads a preference from the application's preference manager and probes
     * the architecture. That manager must therefore exist before OsUtils is first used.
     */
    final private static Logger sLog = LoggerFactory.getLogger(OsUtils.class);
    
    /** the architecture string for x86 based */
    private final static String ARCH_X86 = "x86";
    
    /** the architecture string for Mac x86 based */
    private final static String ARCH_MAC_X86 = "i386";
    
    /** the architecture string for PPC based */
    private final static String ARCH_PPC = "ppc";
    
    /** preference to check if we should close the sound window on apple command W */
    private final static BooleanPreference sCommandWSetToCloseSoundWindow =
            (BooleanPreference) Application.getPreferenceManager().getPreference("ui.mac.commandW.action.closeSoundWindow");
    
    /** true if we are sure we are running a 64-bit app on a 64-bit system */
    private static boolean realArch64Bits = false;
    
    static {
        // check architecture:
        String arch = SystemUtils.OS_ARCH;
        sLog.info("Platform architecture from getProperty(\"os.arch\"): " + arch);
        if (SystemUtils.IS_OS_WINDOWS) {
            String arch1 = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64arch = System.getenv("PROCESSOR_ARCHITEW6432");

            // In a 32-bit process on 64-bit Windows, PROCESSOR_ARCHITECTURE reports x86 and
            // PROCESSOR_ARCHITEW6432 reports the real CPU. Checking both makes the result reflect
            // the OS rather than the JVM.
            realArch64Bits = (arch1 != null && arch1.endsWith("64")) || (wow64arch != null && wow64arch.endsWith("64"));
            sLog.info("arch: " + arch1 + "  wow64arch: " + wow64arch + "  realArch: " + realArch64Bits);

        } else {
            // Any os.arch other than the three 32-bit names counts as 64-bit, e.g. "amd64" or
            // "aarch64" give true.
            realArch64Bits = !(arch.equals(ARCH_X86) || arch.equals(ARCH_PPC) || arch.equals(ARCH_MAC_X86));
        }
        sLog.info("Real platform archtechture is " + (realArch64Bits ? "64" : "32") + " bits.");
    }
    
    /**
     * @return true if mac os command W prefence is set to close sound window
     */
    public static boolean isMacCommandWSetToCloseSoundWindow() {
    	// Always false off macOS, whatever the preference holds.
    	if (SystemUtils.IS_OS_MAC_OSX && sCommandWSetToCloseSoundWindow.getValue())
    		return true;
    	else
    		return false;
    }
    
    /**
     * @return true if we are running on a 64-bit architecture. If we cannot determine
     * that it is a 64-bit architecture with complete confidence, we return false.
     */
    public static boolean is64BitArchitecture() {
        return realArch64Bits;
    }
    
    /**
     * @return a string listing all the system properties sorted alphabetically
     */
    public static String getSortedSystemPropertiesString() {
        final StringBuffer properties = new StringBuffer();
        final Properties sysProperties = System.getProperties();
        // The TreeSet sorts the names, e.g. "file.encoding" comes before "java.version".
        final TreeSet<Object> keys = new TreeSet<Object>(sysProperties.stringPropertyNames());

        for (final Object key : keys) {
            properties.append(key + "=" + sysProperties.getProperty((String) key)
                    + "\n");
        }
        return properties.toString();
    }
    
    public static ArrayList<String> findLinuxTerminals() {
    	// Order matters: the update installer launches the first terminal found, so earlier names
    	// are preferred.
    	String exeFileNames[] = {
    			"x-terminal-emulator",
    			"gnome-terminal",
    			"konsole",
    			"xterm",
    			"Eterm",
    			"aterm"};
    	ArrayList<String> list = new ArrayList<>();
    	for (String exeFileName : exeFileNames) {
    		boolean flag = FileUtils.executableExistsInPath(exeFileName);
    		if (flag) {
    			list.add(exeFileName);
    		}
    		System.out.println(flag ? "Found " + exeFileName + "." : exeFileName + " not found.");
    	}
    	return list;
    }

    public static boolean isAppleSilicon() {
    	boolean isAppleSilicon = false;
    	// os.name on macOS starts with "Mac OS", e.g. "Mac OS X".
    	if(System.getProperty("os.name").contains("Mac OS") ) {
            // On Apple chips the brand string names Apple; on Intel Macs it names the Intel CPU.
            String[] cmd = { "sysctl", "-n", "machdep.cpu.brand_string" };
            ProcessBuilder procBuilder = new ProcessBuilder(cmd);
            Process process = null;
            BufferedReader reader = null;
			try {
                process = procBuilder.start();
                reader  = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                StringBuilder string = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    string.append(line);
                }
                String s = string.toString();
                // Matched case-insensitively. A failure to run sysctl leaves the result false.
                if (s.toLowerCase().contains("apple")) {
                	isAppleSilicon = true; 
                }
            } catch (IOException e) {
            	sLog.error("Could not determine MacOS architecture.");
            }
        }
    	return isAppleSilicon;
    }
    
    public static Platform getPlatform() {
    	String os = System.getProperty("os.name").toLowerCase(Locale.US);
    	Platform platform = null;
    	// Linux always maps to linux_x64. Any OS name that is neither mac nor linux maps to
    	// win_x64.
    	if (os.contains("mac")) {
			// Both checks must hold, so an x64 JVM running on Apple silicon still gets mac_x64.
			if (isAppleSilicon() && System.getProperty("os.arch").equals("aarch64"))
				platform = Platform.mac_arm64;
			else
				platform = Platform.mac_x64;
		}
		else if (os.contains("linux"))
			platform = Platform.linux_x64;
		else
			platform = Platform.win_x64;
    	
    	return platform;
    }

}
