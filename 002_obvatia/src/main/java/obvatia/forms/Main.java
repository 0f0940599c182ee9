package obvatia.forms;

import obvatia.bl.VersionEnum;
import obvatia.exceptions.InvalidVersionException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.util.MissingResourceException;

import javax.swing.JOptionPane;

/**
 * <b>Purpose</b>:<br>
 * Class that run the form Login<br>
 * <p>
 */
public class Main {

    /**
     * Classes probed to detect the comm API; only the first entry is used.
     */
    public static final String[] classNameList = {"javax.comm.CommPortIdentifier"};

    public static void main(String[] args) {
        // check if server.jar is included in classpath (can't be included in classpath of the client)
        String classPath = System.getProperty("java.class.path", ".");
        // The lowercased class path is searched for a backslash-separated entry, so only
        // Windows-style paths are matched.
        if (classPath.toLowerCase().contains("\\server.jar")) {
            JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            // Exit code 1 is used here; the other startup checks exit with 0.
            System.exit(1);
        }
        // Use the legacy merge sort for sorting
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // A MissingResourceException from any step below is treated as resources.jar missing from
        // the class path.
        try {
            // check to see if required jbcl module exists and if not show an error
            checkVersionJbclModule();

            // run the Login loginForm
            MainFrame.mainFunction(args);

            // The library checks run only after the login flow returns and only when no manual
            // version is set.
            if (MainFrame.manualAbsVersion == null) {
                // check to see if required Server API jar exists and if not show an error
                checkServerJarIncludes();

                // check to see if comm jar exists and if not show an error
                checkCommAPIJarIncludes();
                // check to see if required log4j jar exists and if not show an error
                checkLog4JJarIncludes();
            }
        } catch (MissingResourceException mre) {
            JOptionPane.showMessageDialog(null,
                    "Resources.jar should be included in classpath!",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() + "\nCheck if resources.jar is included in classpath.");
            // The application stops after showing the dialog and logging the error.
            System.exit(0);
        }
    }

    /**
     * Check if a required version package exists
     *
     * @param packageName version package name
     * @param neededVersion required version
     * @throws obvatia.exceptions.InvalidVersionException
     */
    private static void checkVersionPackage(String packageName, String neededVersion, String showError, boolean specification) throws InvalidVersionException {
        // The version comes from the package metadata; specification chooses between the
        // specification version and the implementation version.
        String jarVersion = ABSUtil.getVersionPackage(packageName, specification);

        // A missing version counts as a mismatch; the match must be exact, so a newer version also
        // fails.
        if (jarVersion == null || !jarVersion.equals(neededVersion)) {
            throw new InvalidVersionException("", showError, jarVersion);
        }
    }

    /**
     * Check to see if required jbcl module exists
     */
    private static void checkVersionJbclModule() {
        // Throwable is caught because a missing class shows up as NoClassDefFoundError, which is
        // not an Exception.
        try {
            // check to see if the class com.borland.jbcl.layout.VerticalFlowLayout exists
            new VerticalFlowLayout();
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(null, "jbcl.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Check if required log4j-1.2.15.jar is included
     */
    private static void checkLog4JJarIncludes() {
        // check if the required version is installed
        boolean hasMissingJars = false;

        try {
            // Only the presence of the class is checked; no version check is made.
            Class.forName("org.apache.log4j.Logger");
        } catch (ClassNotFoundException cnfe) {
            hasMissingJars = true;
        }

        if (hasMissingJars) {
            JOptionPane.showMessageDialog(null, "log4j-1.2.15.jar should be installed !", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Check if required Server API jar is included
     */
    private static void checkServerJarIncludes() {
        // check if the required version is installed
        boolean hasMissingJars = false;

        try {
            // check to see if the class ServerAPI exists
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe) {
            hasMissingJars = true;
        }

        if (hasMissingJars) {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    /**
     * Check if required comm jar is installed
     */
    private static void checkCommAPIJarIncludes() {
        // check if the required version is installed
        boolean hasMissingJars = false;

        // os.name must equal "linux" exactly, ignoring case; any other value takes the non-Linux
        // branch.
        boolean isLinuxOS = System.getProperty("os.name").equalsIgnoreCase("linux");
        try {
            Class instance = null;
            // check to see if the comm API class exists
            if (isLinuxOS) {
                // Both branches look up the same class; only the error message depends on the
                // operating system.
                instance = Class.forName(classNameList[0]);
            } else {
                instance = Class.forName(classNameList[0]);
            }
        } catch (Exception ex) {
            hasMissingJars = true;
        }
        if (hasMissingJars) {
            String msg = "";
            if (isLinuxOS) {
                msg = "SerialIO Comm API package (jspComm.jar, serialIO.jar and jspWin.dll) \nshould be installed !";
            } else {
                msg = "Sun Comm API or SerialIO package (jre/lib/comm.jar, jre/lib/javax.comm.properties and jre/bin/win32com.dll)\nshould be installed !";
            }

            JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }
}
