/*
 * Starts the report server. It prints a start line, reads arguments and sets up logging, checks
 * the classpath and jar versions, then hands control to MainReportServer.mainFunction. The
 * classpath and version checks run only when no manual version argument was given. Any exception
 * during these steps becomes an error message, shown in a dialog under the GUI or logged
 * otherwise, and the process exits with status 0 before the server starts. The classpath checks
 * exit directly, while the version checks throw so that main's handler reports them.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.util.ABSUtil;
import obvatia.util.ABSVersions;
import obvatia.util.ExceptionHandler;
import obvatia.util.ReportServerPropertiesImpl;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JOptionPane;

public class Main {
    /**
     * Named separately because checkVersions uses it in its error message and it is also one of
     * the entries of jarList.
     */
    public static final String resourcesJar = "resources.jar";

    /**
     * Names that checkJarIncludes looks for as substrings of the lowercased class path.
     */
    public static final String jarList[] = {
            "jbcl.jar",
            VersionEnum.SERVER_COMMON.getLibraryName(),
            VersionEnum.SERVER_API.getLibraryName(),
            "clearreports.jar",
            resourcesJar
    };

    public static void main(String[] args) {
        try {
            String message = "Report server started at " + (new Date()).toString();
            // The start line is written to both streams so it appears in standard output and error
            // logs alike.
            System.out.println(message);
            System.err.println(message);
            // Makes Arrays and Collections sorts of objects use the legacy merge sort. That sort
            // does not throw on comparators that break the comparison contract. It is set before
            // any other startup work runs.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            MainReportServer.readArgsAndInitLog(args);
            // Arguments must be read first, because the manual version argument decides whether
            // the jar checks run.
            if (Version.getInstance().getVersionManualArgument() == null) {
                checkServerJarIncludes();
            }
            ReportServerPropertiesImpl.getInstance();
            if (Version.getInstance().getVersionManualArgument() == null) {
                new Main().checkJarVersions();
            }
        } catch (Exception ex) {
            String message = null;
            // A message ending in ".jar" is reported as a missing jar, as with the "Jbcl.jar"
            // exception below. A null message is reported as a general error.
            if (ex.getMessage() != null && ex.getMessage().toLowerCase().endsWith(".jar")) {
                message = "Error initializing Report Server!\n" +
                        "Jar " + ex.getMessage() + " not found!";
            } else {
                message = "Error initializing Report Server!\n" + ex.getMessage();
            }

            if (MainReportServer.isStartedWithGUI()) {
                JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
            } else ExceptionHandler.addToLogNoDialogMessage(message);
            System.exit(0);
        }

        // Reached only when every check passed, because each failure path above ends in
        // System.exit.
        MainReportServer.mainFunction(args, null);
    }

    private void checkJarVersions() throws Exception {
        checkJarIncludes();
        // A failed version comparison throws a RuntimeException, which main catches like any other
        // exception.
        checkVersions();

        // Check JBCL version
        try {
            // Loads a class from the JBCL package before its version is read. A failure here is
            // ignored, and only the version lookup below decides the outcome.
            Class.forName("com.borland.jbcl.layout.VerticalFlowLayout");
        } catch (Exception e) {
        }
        String versionRequested = ABSVersions.getJbclVersion();
        String jarJbclVersion = "";
        try {
            jarJbclVersion = ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
        } catch (Exception ex) {
            // This message ends in ".jar", so main reports it as the jar not being found.
            throw new Exception("Jbcl.jar");
        }
        // The version must match exactly. A missing version or any other string throws with both
        // values, for example "Existing: Version not found".
        if (jarJbclVersion == null || !jarJbclVersion.equals(versionRequested)) {
            throw new Exception("Invalid Jbcl.jar version\n Existing: " + (jarJbclVersion != null ? jarJbclVersion : " Version not found") + "\n" + "Required: " + versionRequested);
        }
    }

    public void checkJarIncludes() {
        String classPath = System.getProperty("java.class.path", ".");
        // Check Server.jar include
        if (classPath.toLowerCase().contains("\\server.jar")) {
            JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        StringBuilder jarFileList = new StringBuilder("");
        boolean hasMissingJars = false;
        for (int i = 0; i < jarList.length; i++) {
            // Every missing name is collected before reporting. For example, if two entries are
            // missing the message reads "a.jar, b.jar should be included in CLASSPATH !".
            if (classPath.toLowerCase().indexOf(jarList[i]) == -1) {
                if (hasMissingJars) {
                    jarFileList.append(", ");
                } else {
                    hasMissingJars = true;
                }
                jarFileList.append(jarList[i]);
            }
        }

        if (hasMissingJars) {
            if (MainReportServer.isStartedWithGUI()) {
                JOptionPane.showMessageDialog(null, jarFileList.toString() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            } else ExceptionHandler.addToLogNoDialogMessage(jarFileList.toString() + " should be included in CLASSPATH !");
            System.exit(0);
        }
    }

    private static void checkServerJarIncludes() {
        boolean hasMissingJars = false;
        try {
            // Each library is checked by loading its class. The first one missing shows a dialog
            // and exits before the next is tried.
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe) {
            hasMissingJars = true;
        }
        if (hasMissingJars) {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        try {
            Class.forName(VersionEnum.SERVER_COMMON.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe) {
            hasMissingJars = true;
        }
        if (hasMissingJars) {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_COMMON.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }


    private static void checkVersions() throws Exception {
        ArrayList<VersionDto> reportServerVersion = null;
        ArrayList<VersionDto> snmpAgentVersion = null;
        ArrayList<VersionDto> serverApiVersion = null;
        ArrayList<VersionDto> serverCommonVersion = null;
        VersionDto resourcesVersion = null;
        // Element 0 of each list is the base version and element 1 is the patch version, matching
        // the error messages below.
        reportServerVersion = Version.getInstance().fillVersion(ExceptionHandler.getErrorLog(), 6);
        resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandler.getErrorLog());
        snmpAgentVersion = Version.getInstance().fillVersion(ExceptionHandler.getErrorLog(), 13);
        serverApiVersion = Version.getInstance().fillServerVersion(ExceptionHandler.getErrorLog(), VersionEnum.SERVER_API);
        serverCommonVersion = Version.getInstance().fillServerVersion(ExceptionHandler.getErrorLog(), VersionEnum.SERVER_COMMON);

        //check main report server
        if (!Version.compareBaseAndPatchVersions(reportServerVersion)) {
            throw new RuntimeException("Invalid reportserver.jar version." + "\n" +
                    "ReportServer version: " + reportServerVersion.get(0).toString() + "\n" +
                    "ReportServer patch version:" + " " + reportServerVersion.get(1).toString());
        }

        // Resources must be compatible with the report server base version. The hashes must also
        // match unless isNoRevision is set or the resources hash is null.
        if (!resourcesVersion.isVersionCompatibleTo(reportServerVersion.get(0)) || (!MainReportServer.isNoRevision() && resourcesVersion.getHash() != null && !resourcesVersion.getHash().equals(reportServerVersion.get(0).getHash()))) {
            throw new RuntimeException("Invalid " + resourcesJar + " version." + "\n" +
                    "Resources version: " + resourcesVersion.toString() + "\n" +
                    "ReportServer version:" + " " + reportServerVersion.get(0).toString());

        }

        // check snmp agent
        if (snmpAgentVersion != null) {
            if (!Version.compareBaseAndPatchVersions(snmpAgentVersion)) {
                throw new RuntimeException("Invalid ABSSnmpAgent.jar version." + "\n" +
                        "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString() + "\n" +
                        "ABSSnmpAgent patch version:" + " " + snmpAgentVersion.get(1).toString());
            }
            if (!Version.compareVersions(reportServerVersion,
                    snmpAgentVersion, MainReportServer.isNoRevision())) {
                // Patch lines are added to the message only when both lists hold two entries.
                boolean displayPatchInfo = reportServerVersion.size() == 2 && snmpAgentVersion.size() == 2;
                throw new RuntimeException("Invalid ABSSnmpAgent.jar version." + "\n" +
                        "ABSSnmpAgent version: " + snmpAgentVersion.get(0).toString() + (displayPatchInfo ? "\nABSSnmpAgent patch version: " + snmpAgentVersion.get(1).toString() : "") + "\n" +
                        "ReportServer version:" + " " + reportServerVersion.get(0).toString() + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : ""));
            }
        }

        //check server-api.jar
        if (!Version.compareBaseAndPatchVersions(serverApiVersion)) {
            throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n" +
                    "Server version:" + " " + serverApiVersion.get(0).toString() + "\n" +
                    "Server patch version:" + " " + serverApiVersion.get(1).toString());
        }
        // server-api must also agree with the report server version, under the same revision rule
        // as the SNMP agent.
        if (!Version.compareVersions(reportServerVersion,
                serverApiVersion, MainReportServer.isNoRevision())) {
            boolean displayPatchInfo = reportServerVersion.size() == 2 && serverApiVersion.size() == 2;
            throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n" +
                    "Server version:" + " " + serverApiVersion.get(0).toString() + (displayPatchInfo ? "\nServer patch version: " + serverApiVersion.get(1).toString() : "") + "\n" +
                    "ReportServer version:" + " " + reportServerVersion.get(0).toString() + (displayPatchInfo ? "\nReportServer patch version: " + reportServerVersion.get(1).toString() : ""));
        }

        //check server-common.jar
        if (
                ((serverCommonVersion.get(0).getHashOfPatch() != null) && (!serverCommonVersion.get(0).getHashOfPatch().isEmpty())
                        && ((serverApiVersion.get(0).getHashOfPatch()==null) ||  (serverApiVersion.get(0).getHashOfPatch().isEmpty())))
                        || (((serverCommonVersion.get(0).getHashOfPatch()==null) || (serverCommonVersion.get(0).getHashOfPatch().isEmpty()))
                                && (serverApiVersion.get(0).getHashOfPatch() != null) && (!serverApiVersion.get(0).getHashOfPatch().isEmpty()))
                ) {
            throw new RuntimeException("Please add both patchserver-api and patchserver-common or remove both of them");
        }
    }

}
