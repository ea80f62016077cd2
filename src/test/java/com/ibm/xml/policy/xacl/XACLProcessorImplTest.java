/*
 * Runs XACLProcessorImpl's main in a child JVM on files from samples, with a temporary folder as
 * the working directory. The tests then read the decision list, target result and status result
 * files the program writes there. One helper builds the command line and waits for the child to
 * exit, and another reads a file from the folder.
 */
package com.ibm.xml.policy.xacl;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line processor run as a program on the shipped samples.
 */
public class XACLProcessorImplTest {

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /** Runs the processor on the named samples; a "-D" argument goes to the JVM. */
    private Process run(String... args) throws Exception {
        // The child uses the same JVM and class path as the test, with the processor class as its
        // main class.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), XACLProcessorImpl.class.getName()));
        for (String arg : args) {
            // Inserted right after the java executable, so each -D option lands ahead of -cp and
            // the class name and reaches the JVM, not main.
            if (arg.startsWith("-D")) cmd.add(1, arg);
            else cmd.add(new File("samples", arg).getAbsolutePath());
        }
        Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so a full pipe cannot block the child.
        p.getInputStream().readAllBytes();
        p.waitFor();
        return p;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), "UTF-8");
    }

    @Test public void basicRequestWritesDecisionList() throws Exception {
        assertEquals(0, run("req1.xml", "target.xml", "policy.xml", "status.xml").exitValue());
        assertTrue(read("decision_list.xml").contains(
            "<decision href=\"/hospital/patient/name\" permission=\"grant\"><provisional_action name=\"log\" timing=\"after\"/></decision>"));
        // A basic request only decides, so no target_result.xml appears.
        assertFalse(new File(dir.getRoot(), "target_result.xml").exists());
    }

    @Test public void roleHierarchyGrantsTheEmployeesAclToADoctor() throws Exception {
        String id = "<decision href=\"/hospital/patient/@id\" permission=";
        run("query.xml", "target.xml", "policy.xml", "status.xml");
        assertTrue(read("decision_list.xml").contains(id + "\"deny\"/>"));
        // The role hierarchy file is passed to the child as a system property, and it turns the id
        // attribute's deny into a grant.
        run("-Dcom.ibm.xml.policy.xacl.rh=" + new File("samples/roles.xml").getAbsolutePath(),
            "query.xml", "target.xml", "policy.xml", "status.xml");
        assertTrue(read("decision_list.xml").contains(id + "\"grant\"/>"));
    }

    @Test public void executeWriteWritesTargetAndStatus() throws Exception {
        assertEquals(0, run("write.xml", "target.xml", "policy.xml", "status.xml").exitValue());
        assertTrue(read("target_result.xml").contains("<diagnosis>cold</diagnosis>"));
        assertTrue(read("status_result.xml").contains("<reason>diagnosis changed</reason>"));
    }

    @Test public void executeReadLogsAndPrunes() throws Exception {
        assertEquals(0, run("read.xml", "target.xml", "policy.xml", "status.xml").exitValue());
        assertTrue(read("target_result.xml").contains("<hospital><patient><name>Alice</name></patient></hospital>"));
        // The log element records the time of the read in a month/day/year hour:minute AM/PM form.
        assertTrue(read("status_result.xml").matches("(?s).*<log time=\"\\d+/\\d+/\\d\\d \\d+:\\d\\d [AP]M\">.*"));
    }

    @Test public void wrongArgumentCountAndMissingFileExitWithOne() throws Exception {
        // A single argument and a missing input file both exit with 1, and no decision list is
        // written.
        assertEquals(1, run("req1.xml").exitValue());
        assertEquals(1, run("missing.xml", "target.xml", "policy.xml", "status.xml").exitValue());
        assertFalse(new File(dir.getRoot(), "decision_list.xml").exists());
    }
}
