/*
 * Creates zip archives from a directory tree and extracts gzip-compressed tar and zip archives,
 * optionally restoring Unix permission bits. Zipping goes through an instance: zipDir records the
 * root in baseDir before the recursive addDirectory walk, which names each entry relative to that
 * root. Both extractors pass every entry name through resolveEntryTarget, which refuses paths that
 * normalize outside the destination, and both turn the last three octal digits of an entry's mode
 * into a permission set through octalPermissionStringMap. The extraction methods report an
 * IOException by printing its stack trace and then return normally.
 */
package edu.nornedor.ornith.raven.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep the root of the most recent zipDir call in baseDir, which the recursive helper
 * reads.
 */
@Deprecated
public class ZipUtil {

    private static final Logger sLog = LoggerFactory.getLogger(ZipUtil.class);
    /**
     * Root of the tree being zipped, set by zipDir before addDirectory runs; every entry name is a
     * path relative to it.
     */
    private File baseDir;
    /**
     * Maps one octal digit to its rwx triplet, for example '5' to "r-x"; three lookups
     * concatenated give the nine-character string PosixFilePermissions.fromString expects, so 755
     * becomes rwxr-xr-x.
     */
    static HashMap<Character, String> octalPermissionStringMap = new HashMap<>();
    static {
        octalPermissionStringMap.put('7', "rwx");
        octalPermissionStringMap.put('6', "rw-");
        octalPermissionStringMap.put('5', "r-x");
        octalPermissionStringMap.put('4', "r--");
        octalPermissionStringMap.put('3', "-wx");
        octalPermissionStringMap.put('2', "-w-");
        octalPermissionStringMap.put('1', "--x");
        octalPermissionStringMap.put('0', "---");
    }
	
	/**
	 * Uses a fresh instance; returns the archive file, or null if writing failed, and throws
	 * IllegalArgumentException when dirPath is not a directory.
	 */
	public static File compressZipfile(String zipPath, String dirPath) throws IllegalArgumentException {
		return new ZipUtil().zipDir(zipPath, dirPath);
	}

	/**
	 * The directory check runs before the output file is opened. On an IOException the error is
	 * logged and null is returned in place of the File.
	 */
	public File zipDir(String zipPath, String dirPath) throws IllegalArgumentException {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("ZipDir error: " + dirPath + " is not a directory");
        }
		
        File zipFile = new File(zipPath);
        try {
			ZipOutputStream zout = new ZipOutputStream(
				new FileOutputStream(zipPath));
            sLog.info("Creating zipfile : " + zipPath);
            // baseDir must be set before the walk because addDirectory relativizes each file
            // against it; the chosen directory itself gets no entry, and a file dir/a/b.txt is
            // stored as a/b.txt.
            baseDir = dir;
            addDirectory(dir, zout);
            zout.close();
        } catch (IOException e) {
            sLog.error("Exception while creating zipfile " + zipPath, e);
            zipFile = null;
        }
        return zipFile;
    }
	
	/* 
		Recursively add a folder to the zip file. Note that this will dereference symlinks.
	*/
	private void addDirectory(File dir, ZipOutputStream zout) throws IOException {
		// Only regular files become entries while subdirectories are recursed into, so an empty
		// directory leaves nothing in the archive.
		String[] dirlist = dir.list();

		// One 2048-byte buffer is reused for every file at this directory level.
		byte[] readBuffer = new byte[2048];
		int bytesIn = 0;

		for(int i = 0; i < dirlist.length; i++) {
			File f = new File(dir, dirlist[i]);
			if(f.isDirectory()) {
				addDirectory(f,zout);
			} else {
				// Entry names use forward slashes whatever the platform separator is, so the
				// stored layout matches across operating systems.
				ZipEntry anEntry = new ZipEntry(baseDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
				zout.putNextEntry(anEntry);
				FileInputStream fis = new FileInputStream(f);
				// read returns -1 at end of file, which ends the loop; a zero-length read writes
				// nothing and loops again.
				while(0 <= (bytesIn = fis.read(readBuffer))) {
					zout.write(readBuffer,0,bytesIn);
				}
				zout.closeEntry();
				fis.close();
			}
		}
	}

    /**
     * Extracts a .tgz archive into destDirPath, creating parent directories as needed and applying
     * each file's permission bits. Directory entries are skipped, so directories exist only as
     * parents of files and get default permissions. Any IOException, including an entry refused by
     * resolveEntryTarget, stops the whole extraction. Setting POSIX permissions throws
     * UnsupportedOperationException on file systems without POSIX attributes.
     */
    public static void unTgzFilePreservePermissions(Path archivePath, Path destDirPath) {
        TarArchiveInputStream tarInput = null;
        try{
            // Bytes pass through buffering, then gunzip, then tar parsing; closing tarInput in the
            // finally closes the whole chain.
            tarInput = new TarArchiveInputStream(new GzipCompressorInputStream (new BufferedInputStream(new FileInputStream(archivePath.toFile()))));

            TarArchiveEntry entry;
            while ((entry = tarInput.getNextTarEntry()) != null) {
                if (entry.isDirectory()) { continue; }
                File entryFile = resolveEntryTarget(destDirPath, entry.getName());
                File parentFile = entryFile.getParentFile();
                if (!parentFile.exists()) { parentFile.mkdirs(); }

                // The mode can carry file-type bits above the permission bits, so %03o may give
                // more than three digits, such as 100755 for 0100755; only the last three
                // characters are used below.
                int mode = entry.getMode();

                // 0644 -> 644
                String fileOctalString = String.format("%03o", mode);

                // 644 -> rw-r--r--
                System.out.println("mode: " + mode);
                System.out.println("octal: " + fileOctalString);

                // Owner, group and other digits are looked up one by one; setuid, setgid and
                // sticky bits sit in a fourth digit and are dropped.
                Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-3))
                    +octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-2))
                    +octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-1)));

                // IOUtils.copy stops at the end of the current entry because the tar stream
                // reports end of stream at each entry boundary; the file is closed before its
                // permissions are set.
                try (FileOutputStream out = new FileOutputStream(entryFile)) {
                    IOUtils.copy(tarInput, out);
                }
                Files.setPosixFilePermissions(entryFile.toPath(), permissions);

            }
        } catch(IOException e){
            e.printStackTrace();
        } finally{
            if (tarInput != null) {
                try {
                    tarInput.close();
                } catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Both paths are made absolute and normalized, and the target must stay under the destination.
     * With destination /out, a/../b.txt resolves to /out/b.txt and is accepted, while ../etc/x
     * resolves to /etc/x and raises IOException. Path.startsWith compares whole name elements, so
     * /outer does not count as inside /out.
     */
    private static File resolveEntryTarget(Path destDirPath, String entryName) throws IOException {
        Path base = destDirPath.toAbsolutePath().normalize();
        Path target = Paths.get(destDirPath.toString(), entryName).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("archive entry is outside of the target directory: " + entryName);
        }
        return target.toFile();
    }

    /**
     * Extracts the entries of a zip file into destDirPath; an entry whose data canReadEntryData
     * rejects is skipped without notice. Any IOException, including a refused entry path or a
     * failed mkdirs, stops the remaining extraction.
     */
    public static void unZipFile(Path zipArchivePath, Path destDirPath, boolean preservePermissions){
        ZipFile zipfile = null;
        InputStream is = null;
        
        try {
            zipfile = new ZipFile(zipArchivePath.toFile());
            Enumeration<ZipArchiveEntry> e = zipfile.getEntries();
            while (e.hasMoreElements()) {
                ZipArchiveEntry entry = e.nextElement();
                if (zipfile.canReadEntryData(entry)) {
                    // if the entry is a directory, make the directory
                    File entryTarget = resolveEntryTarget(destDirPath, entry.getName());
                    // A directory that already exists counts as success; only a failed mkdirs
                    // raises.
                    if (entry.isDirectory()) {
                        if (!entryTarget.isDirectory() && !entryTarget.mkdirs()) {
                            throw new IOException("failed to create directory " + entryTarget);
                        }
                    } else { // if the entry is a file, extract it
                        {
                            // Parents are created here as well because a zip need not list a
                            // directory entry before the files inside it.
                            File parent = entryTarget.getParentFile();
                            if (!parent.isDirectory() && !parent.mkdirs()) {
                                throw new IOException("failed to create directory " + parent);
                            }
                        }

                        is = zipfile.getInputStream(entry);

                        // With no options, Files.newOutputStream creates or truncates, so an
                        // existing file at the target is overwritten.
                        try (OutputStream o = Files.newOutputStream(entryTarget.toPath())) {
                            IOUtils.copy(is, o);
                        }

                        // An entry without a Unix mode reports 0 and keeps whatever permissions
                        // the file system gave it on creation.
                        if (preservePermissions && entry.getUnixMode() != 0) {

                            // 0644 -> 644
                            String fileOctalString = String.format("%03o", entry.getUnixMode());
                            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-3))
                                    +octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-2))
                                    +octalPermissionStringMap.get(fileOctalString.charAt(fileOctalString.length()-1)));
                            Files.setPosixFilePermissions(entryTarget.toPath(), permissions);
 
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (zipfile != null) { zipfile.close(); }
                if (is != null) { is.close(); }
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
	}
}
