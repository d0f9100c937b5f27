package edu.nornedor.raven.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods related to the running operating system.
 */
public class OsUtils {
    private final static Logger LOG = LoggerFactory.getLogger(OsUtils.class);

    /** Architecture identifier for a 32-bit Intel x86 CPU architecture. */
    private static final String ARCH_X86 = "x86";

    /** Architecture identifier for a 32-bit Apple x86 CPU architecture. */
    private static final String ARCH_MAC_X86 = "i386";

    /**
     * Architecture identifier for 32-bit or 64-bit PowerPC processor.
     */
    private static final String ARCH_PPC = "ppc";

    /** True if operating in a 64-bit context, as determined in a static context. */
    private static boolean realArch64Bits;

    static {
        LOG.info("Platform architecture from getProperty(\"os.arch\"): {}",
                SystemUtils.OS_ARCH);

        if (SystemUtils.IS_OS_WINDOWS) {
            // Do the Windows thing and check the ENV variable.
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            // A 32-bit process on 64-bit Windows sees PROCESSOR_ARCHITECTURE as x86. The real
            // architecture is then in PROCESSOR_ARCHITEW6432, so a "64" suffix in either variable
            // means a 64-bit OS.
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            realArch64Bits = (arch != null && arch.endsWith("64"))
                    || (wow64Arch != null && wow64Arch.endsWith("64"));
            LOG.info("arch: {}  wow64arch: {}  realArch: {}",
                    arch, wow64Arch, realArch64Bits);
        } else {
            // Unix-like system.
            final String arch = SystemUtils.OS_ARCH;
            // Only these three identifiers count as 32-bit. Any other name, including an unknown
            // one, is treated as 64-bit.
            realArch64Bits = !(arch.equals(ARCH_X86) || arch.equals(ARCH_PPC)
                    || arch.equals(ARCH_MAC_X86));
        }
        LOG.info("Real platform archtechture is {} bits.",
                (realArch64Bits ? "64" : "32"));
    }

    /**
     * Indicate if the operating system architecture is 64 bits.
     *
     * @return true if 64-bit, else false
     */
    public static boolean is64BitArchitecture() { return realArch64Bits; }

    /**
     * Return a string with system property names and values, sorted for legibility.
     *
     * @return the sorted system properties list
     */
    public static String getSortedSystemPropertiesString() {
        StringBuffer buf = new StringBuffer();
        Properties p = System.getProperties();
        // The TreeSet sorts keys alphabetically. Each entry becomes one "key=value" line.
        TreeSet<String> set = new TreeSet<>(p.stringPropertyNames());
        for (String k : set) {
            buf.append(k+"="+p.getProperty(k)+"\n");
        }
        return buf.toString();
    }

    /**
     * Find the subset of supported Linux terminals (the order is the precedence).
     * @return The list of terminals found, may be blank
     */
    public static ArrayList<String> findLinuxTerminals() {
        final String[] candidates = { "x-terminal-emulator", // Debian-ism for default terminal
                "gnome-terminal", "konsole",
                "xterm", "Eterm", "aterm" };
        ArrayList<String> found = new ArrayList<>();
        // The result keeps the candidate order, so the first entry is the preferred terminal.
        for (String terminal : candidates) {
            boolean hasTerminal = RavenFileUtils.executableExistsInPath(terminal);
            if (hasTerminal) {
                found.add(terminal);
            }
            System.out.println(hasTerminal ? "Found " + terminal + ".": terminal + " not found.");
        }
        return found;
    }

    /**
     * Apple does not provide an easy way to identify an ARM-based system; the CPU
     * brand string reported by sysctl is checked instead.
     * @return true if the macOS is arm-based.
     */
    public static boolean isAppleSilicon() {
        boolean isAppleSilicon = false;
        // Outside macOS no process is started and the result is false.
        if (System.getProperty("os.name").contains("Mac OS")) {
            String[] command = { "sysctl", "-n", "machdep.cpu.brand_string" };
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = null;
            try {
                process = processBuilder.start();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                StringBuilder outputBuilder = new StringBuilder();
                String line;
                // Output lines are joined without separators. Only a case-insensitive "apple"
                // substring is checked.
                while ((line = reader.readLine()) != null) {
                    outputBuilder.append(line);
                }

                String output = outputBuilder.toString();
                if (output.toLowerCase().contains("apple")) {
                   isAppleSilicon = true;
                }
            } catch (IOException e) {
                LOG.error("Could not determine MacOS architecture.");
            }
        }
        return isAppleSilicon;
    }

    /**
     * The platform (operating system and CPU) information is generated here.
     * @return the platform information object
     */
    public static Platform getPlatform() {
        // Lowercasing with Locale.US avoids locale-specific case mapping, so "mac" and "linux"
        // still match under locales such as Turkish.
        String os = System.getProperty("os.name").toLowerCase(Locale.US);
        if (os.contains("mac")) {
            if (OsUtils.isAppleSilicon()) {
                // mac_arm64 needs both an Apple CPU and a JVM reporting aarch64. An x86_64 JVM
                // running under translation on Apple silicon gets mac_x64.
                if (System.getProperty("os.arch").equals("aarch64")) {
                    return Platform.mac_arm64;
                }
                else return Platform.mac_x64;
            }
            else return Platform.mac_x64;
        }
        else if (os.contains("linux")) {
            return Platform.linux_x64;
        }
        else return Platform.win_x64;
    }

    /**
     * Logs heap and non-heap figures as a single INFO entry. Max is -1 when the pool has no
     * defined limit.
     */
    public static void logMemoryUsage() {

        StringBuffer sb = new StringBuffer();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        MemoryUsage nonheap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        sb.append("* Heap:\n*  init:      ").append(FileUtils.byteCountToDisplaySize(heap.getInit()));
        sb.append("\n*  used:      ").append(FileUtils.byteCountToDisplaySize(heap.getUsed()));
        sb.append("\n*  committed: ").append(FileUtils.byteCountToDisplaySize(heap.getCommitted()));
        sb.append("\n*  max:       ").append(FileUtils.byteCountToDisplaySize(heap.getMax()));
        sb.append("\n* Non-Heap:\n*  init:      ").append(FileUtils.byteCountToDisplaySize(nonheap.getInit()));
        sb.append("\n*  used:      ").append(FileUtils.byteCountToDisplaySize(nonheap.getUsed()));
        sb.append("\n*  committed: ").append(FileUtils.byteCountToDisplaySize(nonheap.getCommitted()));
        sb.append("\n*  max:       ").append(FileUtils.byteCountToDisplaySize(nonheap.getMax()));
        LOG.info("Memory Usage\n{}",sb);
    }

}
