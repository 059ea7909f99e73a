/*
 * Tests the command interpreter it extends by registering its own static methods as commands, each
 * with an answer method and a help method found by reflection. The static block runs when the
 * class loads, so every test sees the commands already registered. The first test checks how
 * execute picks a command, passes arguments, reports failures and gathers help. The second test
 * drives the console loop from an in-memory stream.
 */
package com.bradetec.mx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CLITest extends CLI
{
    static
    {
        try
        {
            addCommand("show", CLITest.class.getDeclaredMethod("show", String.class), CLITest.class.getDeclaredMethod("showHelp"));
            addCommand("show status", CLITest.class.getDeclaredMethod("status"), CLITest.class.getDeclaredMethod("statusHelp"));
            addCommand("<", CLITest.class.getDeclaredMethod("status"), CLITest.class.getDeclaredMethod("statusHelp"));
            addCommand("fail", CLITest.class.getDeclaredMethod("fail"), CLITest.class.getDeclaredMethod("statusHelp"));
        }
        catch (NoSuchMethodException e)
        {
            // A misspelled method name fails class loading here, so a command is never silently
            // left unregistered.
            throw new Error(e);
        }
    }

    public static String show(String arg) { return "show[" + arg + "]"; }
    public static String showHelp() { return "Usage: show <x>"; }
    public static String status() { return "all fine"; }
    public static String statusHelp() { return "Usage: show status"; }
    public static String fail() throws Exception { throw new Exception("broken"); }

    @Test
    public void runsTheLongestCommandWithTheRestOfTheLine()
    {
        assertEquals("all fine", execute("show status"));
        assertEquals("all fine", execute("<"));
        // The text after "show status" does not begin with a space, so "show status" does not
        // match; "show" matches instead and receives "statusx" as its argument.
        assertEquals("show[statusx]", execute("show statusx"));
        assertEquals("show[]", execute("show"));
        // status takes no argument, so the extra word "now" makes execute give that command's help
        // answer instead.
        assertEquals("Usage: show status", execute("show status now"));
        assertEquals("Command failed: broken", execute("fail"));
        assertTrue(execute("nothing").startsWith("Unknown command"));
        // The help answer includes the usage of every command under "show", including "show help"
        // itself.
        String help = execute("show help");
        assertTrue(help.contains("Usage: show <x>") && help.contains("Usage: show status") && help.contains("Usage: show help"));
    }

    @Test
    public void consoleLoopPrintsAnswersAndKeepsThePrompt()
    {
        setPrompt("C1> ");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run(new ByteArrayInputStream("show status\n\n".getBytes()), new PrintStream(out, true));
        // There are three prompts: one before each of the two lines and one more before the end of
        // input. The empty line prints no answer. Replacing the line separator keeps the expected
        // text the same on every platform.
        assertEquals("C1> all fine\nC1> C1> ", out.toString().replace(System.lineSeparator(), "\n"));
        assertFalse(SHOW_PROMPT);
        // SHOW_PROMPT is static and run leaves it false, so it is reset here for the tests that
        // run after this one.
        SHOW_PROMPT = true;
    }
}
