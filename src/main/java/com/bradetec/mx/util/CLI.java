package com.bradetec.mx.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A console. Subclasses register their commands from a static initializer with addCommand: a
 * command is a static method that takes no argument or one String (the rest of the typed line,
 * empty when nothing follows), paired with a static method that returns its help text. A
 * non-null String a command returns is printed.
 * <p>
 * A typed line runs the longest registered command that it starts with, so "show status" wins
 * over "show", and "stop X" runs "stop" with "X". "show help" is built in and prints the help of
 * every command.
 */
public class CLI
{
    protected static Class      m_cliClassObject;
    public static boolean       SHOW_PROMPT = true;

    private static final String SHOW_HELP = "show help";
    private static final String SHOW_HELP_TEXT = "Usage: show help\n\n Displays the help for all the available console commands.";

    private static LinkedHashMap m_commands = new LinkedHashMap(); // in the order registered
    private static String       m_prompt = "> ";
    private static PrintStream  m_out = System.out;

    public static void addCommand(String command, Method cmd, Method help)
    {
        m_commands.put(command, new Method[] { cmd, help });
    }

    public static void setPrompt(String prompt)
    {
        m_prompt = prompt;
    }

    /**
     * Runs one typed line and returns the text to print, or null.
     */
    public static String execute(String line)
    {
        line = line.trim();
        if (line.length() == 0)
            return null;
        if (line.equals(SHOW_HELP))
            return getAllHelp();

        String match = null;
        for (Iterator iter = m_commands.keySet().iterator(); iter.hasNext();)
        {
            String command = (String)iter.next();
            if (!line.startsWith(command))
                continue;
            // a word must end where the command ends: "stopper" is not "stop"
            if (line.length() > command.length() && Character.isLetterOrDigit(command.charAt(command.length() - 1))
                && !Character.isWhitespace(line.charAt(command.length())))
                continue;
            if (match == null || command.length() > match.length())
                match = command;
        }
        if (match == null)
            return "Unknown command: " + line + "\nType \"show help\" for the available commands.";

        Method[] pair = (Method[])m_commands.get(match);
        String arg = line.substring(match.length()).trim();
        try
        {
            Object result;
            if (pair[0].getParameterTypes().length == 0)
            {
                if (arg.length() > 0)
                    return invokeHelp(pair[1]);
                result = pair[0].invoke(null, new Object[0]);
            }
            else
                result = pair[0].invoke(null, new Object[] { arg });
            return (String)result;
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException();
            return "Command failed: " + (t.getMessage() == null ? t.toString() : t.getMessage());
        }
        catch (Exception e)
        {
            return "Command failed: " + e.toString();
        }
    }

    private static String invokeHelp(Method help)
    {
        try
        {
            return (String)help.invoke(null, new Object[0]);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The help of every command, one block per method pair, in the order registered; aliases of
     * the same command show once.
     */
    private static String getAllHelp()
    {
        StringBuffer sb = new StringBuffer(SHOW_HELP_TEXT);
        ArrayList shown = new ArrayList();
        for (Iterator iter = m_commands.values().iterator(); iter.hasNext();)
        {
            Method help = ((Method[])iter.next())[1];
            if (shown.contains(help))
                continue;
            shown.add(help);
            String text = invokeHelp(help);
            if (text != null)
                sb.append("\n\n").append(text);
        }
        return sb.toString();
    }

    /**
     * Reads commands from the input until it ends, printing answers and the prompt to the output.
     * When the input ends the prompt is no longer shown.
     */
    public static void run(InputStream in, PrintStream out)
    {
        m_out = out;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try
        {
            redoPrompt();
            String line;
            while ((line = reader.readLine()) != null)
            {
                String answer = execute(line);
                if (answer != null && answer.length() > 0)
                {
                    out.println(answer);
                    out.flush();
                }
                redoPrompt();
            }
        }
        catch (IOException e)
        {
        }
        // no console any more: log lines need no prompt redrawn
        SHOW_PROMPT = false;
    }

    /**
     * Prints the prompt, again after other output.
     */
    public static void redoPrompt()
    {
        if (SHOW_PROMPT)
        {
            m_out.print(m_prompt);
            m_out.flush();
        }
    }

    /**
     * Wipes the prompt from the current line so that a line printed next starts at column 0.
     */
    public static void crAfterPrompt()
    {
        if (!SHOW_PROMPT)
            return;
        StringBuffer sb = new StringBuffer("\r");
        for (int i = 0; i < m_prompt.length(); i++)
            sb.append(' ');
        m_out.print(sb.append('\r').toString());
        m_out.flush();
    }
}
