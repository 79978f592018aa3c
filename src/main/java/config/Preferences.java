/*
 * Writes a Java security policy file made of one grant block, with its permissions chosen by five
 * static boolean flags. writePolicyFile always grants read, write and delete on every file below
 * the current directory. It then adds property, runtime, reflection, network and file permissions
 * for each flag that is set, and closes the block. No code in this class assigns the flags after
 * their initializers, so with the current values every conditional grant is written except the
 * user.dir and user.home property grants.
 */
package config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

public class Preferences {

    //////////////
    // settings //
    //////////////

    /**
     * writes the policy file granting the required permissions
     */
    public static void writePolicyFile(File policyFile) {
	// PrintWriter swallows write errors rather than throwing, so the IOException handler runs only
	// when the file cannot be opened for writing. The resource block closes the writer on every
	// path, which also flushes the buffered text to disk.
	try (
	    PrintWriter w = new PrintWriter(new FileWriter(policyFile))) {
	    w.println("grant {");
	    w.println("        permission java.io.FilePermission \"-\", \"read,write,delete\";");
	    if (isSomethingObsolete) {
		w.println("        permission java.util.PropertyPermission \"user.dir\", \"read\";");
	    }
	    if (isSomethingObsolete) {
		w.println("        permission java.util.PropertyPermission \"user.home\", \"read\";");
	    }
	    // Some grants are shared by several flags; each one is still written at most once, because
	    // a single if with OR conditions guards it.
	    if (isKawa || isClojure || isFrege || isJGit) {
		w.println("        permission java.util.PropertyPermission \"*\", \"read,write\";");
	    }
	    if (isKawa || isClojure || isFrege) {
		w.println("        permission java.lang.RuntimePermission \"createClassLoader\";");
	    }
	    if (isKawa || isFrege || isJGit) {
		w.println("        permission java.lang.RuntimePermission \"accessDeclaredMembers\";");
	    }

	    // "${user.home}" and "${/}" are expanded by the policy parser
	    // (to the user's home directory and File.separator).
	    if (isKawa) {
		w.println("        permission java.io.FilePermission \"${user.home}${/}-\", \"read\";");
	    }

	    ////////////////
	    // for Clojure
	    ////////////////

	    if (isClojure) {
		w.println("        permission java.lang.RuntimePermission \"setContextClassLoader\";");
	    }

	    ////////////////
	    // for Frege
	    ////////////////

	    if (isFrege || isJGit) {
		w.println("        permission java.lang.reflect.ReflectPermission \"suppressAccessChecks\";");
	    }   
	    if (isFrege || isJGit) {
		w.println("        permission java.lang.RuntimePermission \"modifyThread\";");
	    }
	    if (isFrege) {
		w.println("        permission java.lang.RuntimePermission \"getenv.TERM\";");
	    }
	    if (isFrege) {
		w.println("        permission java.lang.RuntimePermission \"getenv.YYDEBUG\";");
	    }
	    if (isFrege) {
		w.println("        permission java.lang.RuntimePermission \"shutdownHooks\";");
	    }
	    if (isFrege) {
		w.println("        permission java.lang.RuntimePermission \"closeClassLoader\";");
	    }
	    if (isFrege) {
		w.println("        permission java.lang.RuntimePermission \"accessSystemModules\";");
	    }
	    if (isFrege) {
		w.println("        permission java.io.FilePermission \"${/}etc${/}-\", \"read\";");
	    }
	    if (isFrege) {
		// Covers the parent of the Java home directory and everything below it, read only.
		w.println("        permission java.io.FilePermission \"${java.home}${/}..${/}-\", \"read\";");
	    }

	    //////////////////////////
	    // for jgit
	    //////////////////////////
	    if (isJGit) {
		// read access around each native library directory
		String paths[] = System.getProperty("java.library.path").split(Pattern.quote(File.pathSeparator));
		// Each entry of java.library.path, split on the platform path separator, gets a read grant
		// on its parent directory tree; for example /usr/lib/jni yields "/usr/lib/jni${/}..${/}-".
		for(String d: paths) {
		    // Backslashes are doubled because the policy parser treats a backslash inside a quoted
		    // string as an escape, so C:\lib must appear as C:\\lib.
		    w.printf("        permission java.io.FilePermission \"%s${/}..${/}-\", \"read\";%n", d.replace("\\", "\\\\"));
		}
	    }

	    // grant read/write/delete around the temporary directory
	    if (isJGit) {
		w.println("        permission java.io.FilePermission \"${java.io.tmpdir}${/}..${/}-\", \"read,write,delete\";");
	    }

	    if (isJGit) {
		w.println("        permission java.net.NetPermission \"setDefaultAuthenticator\";");
	    }
	    if (isJGit) {
		w.println("        permission java.lang.RuntimePermission \"getenv.*\";");
	    }
  	    if (isJGit) {
		w.println("        permission java.lang.RuntimePermission \"readFileDescriptor\";");
	    }
	    if (isJGit) {
		w.println("        permission java.lang.RuntimePermission \"writeFileDescriptor\";");
	    }
 	    // The closing brace and semicolon end the grant entry, as policy file syntax requires.
 	    w.println("};");
	} catch (IOException e) {
	    System.err.println("could not write WappenLite default policy file.");
	}
    }

    // languages
    private static boolean isKawa = true;
    private static boolean isClojure = true;
    private static boolean isFrege = true;
    private static boolean isSomethingObsolete = false;
    private static boolean isJGit = true;
}
