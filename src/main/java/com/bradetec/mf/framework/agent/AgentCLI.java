/*
 * Console command layer for an agent. The static block registers each command word with two
 * reflected static methods, one that runs it and one that returns its help text from AgentStrings.
 * init must be called with the Agent before any command runs, because every command uses the
 * static m_agent, and it also sets the prompt from the container name. Commands that take an ID
 * return their help text on null or empty input; otherwise they delegate to the agent and return
 * null.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mx.util.CLI;
import com.bradetec.mx.util.Sorter;

import java.util.Hashtable;

public class AgentCLI extends CLI
{
    private static Hashtable m_commands;   
    private static Agent m_agent;
    
    static
    {
        // Set before any addCommand so every getDeclaredMethod lookup below resolves against this
        // class.
        m_cliClassObject = AgentCLI.class;

        try
        {
            // Each lookup must match a method's exact name and parameter types; changing a
            // signature below throws NoSuchMethodException here.
            addCommand("shutdown",
                       m_cliClassObject.getDeclaredMethod("shutdown"),
                       m_cliClassObject.getDeclaredMethod("shutdownHelp"));
            addCommand("reload",
                       m_cliClassObject.getDeclaredMethod("reloadComponent", String.class),
                       m_cliClassObject.getDeclaredMethod("reloadComponentHelp"));
            addCommand("start",
                       m_cliClassObject.getDeclaredMethod("startComponent", String.class),
                       m_cliClassObject.getDeclaredMethod("startComponentHelp"));
            addCommand("stop",
                       m_cliClassObject.getDeclaredMethod("stopComponent", String.class),
                       m_cliClassObject.getDeclaredMethod("stopComponentHelp"));
            addCommand("clearError",
                       m_cliClassObject.getDeclaredMethod("clearError", String.class),
                       m_cliClassObject.getDeclaredMethod("clearErrorHelp"));
            addCommand("resume logging",
                       m_cliClassObject.getDeclaredMethod("resumeLogging"),
                       m_cliClassObject.getDeclaredMethod("resumeLoggingHelp"));
            addCommand("pause logging",
                       m_cliClassObject.getDeclaredMethod("pauseLogging"),
                       m_cliClassObject.getDeclaredMethod("pauseLoggingHelp"));
            // ">" and "<" are short aliases that reuse the same methods and help text as the
            // resume and pause logging commands.
            addCommand(">",
                       m_cliClassObject.getDeclaredMethod("resumeLogging"),
                       m_cliClassObject.getDeclaredMethod("resumeLoggingHelp"));
            addCommand("<",
                       m_cliClassObject.getDeclaredMethod("pauseLogging"),
                       m_cliClassObject.getDeclaredMethod("pauseLoggingHelp"));
            addCommand("show status",
                       m_cliClassObject.getDeclaredMethod("showStatus"),
                       m_cliClassObject.getDeclaredMethod("showStatusHelp"));
            addCommand("ping",
                       m_cliClassObject.getDeclaredMethod("ping", String.class),
                       m_cliClassObject.getDeclaredMethod("pingHelp"));
        }
        catch(NoSuchMethodException e)
        {
            // An exception stops the try block, so every command after the failing lookup stays
            // unregistered.
            e.printStackTrace();
        }
    }

    public static void init(Agent agent)
        throws NoSuchMethodException
    {
        m_agent = agent;
        // With a container named "c1" the prompt becomes "c1> ".
        setPrompt(m_agent.getContainerName() + "> ");
    }

    public static String shutdown()
    {
        SHOW_PROMPT = false;
        m_agent.shutdown();
        return null;
    }
    public static String shutdownHelp()
    {
        return AgentStrings.m_shutdownHelp; 
    }
    public static String reloadComponent(String compID) throws Exception
    {           
        // A missing ID yields the usage text instead of a call to the agent.
        if ((compID == null) || (compID.length() == 0))
            return reloadComponentHelp();
        else
        {
            m_agent.reloadComponent(compID);
            return null;	
        }
    }
    public static String reloadComponentHelp()
    {
        return AgentStrings.m_reloadComponentHelp;
    }
    public static String resumeLogging()
    {
        m_agent.setLogToConsole(Boolean.TRUE);
        return null;
    }	
    public static String resumeLoggingHelp()
    {
        return AgentStrings.m_resumeLoggingHelp;
    }
    public static String pauseLogging()
    {
        m_agent.setLogToConsole(Boolean.FALSE);
        return null;
    }	
    public static String pauseLoggingHelp()
    {
        return AgentStrings.m_pauseLoggingHelp;
    }
    public static String showStatus() throws Exception
    {
        String ret = "";
        int maxLength = 0;
        // Maps each component's name to its bracketed summary.
        Hashtable statuses = new Hashtable(20);
        
        IComponentState[] states = m_agent.getContainerState().getComponentStates();
        
        for (int i = 0; i < states.length; ++i)
        {   
            IComponentIdentity identity = (IComponentIdentity)states[i].getRuntimeIdentity();
            try
            {
                // The four names are asked for in a fixed order, and the indices below depend on
                // it; Uptime must come back as a Long in milliseconds, or the cast throws and this
                // component is skipped by the catch below.
                Object[] newAttrs = m_agent.getAttributeValues(identity.getCanonicalName(), new String[]{"ConfigID","StateString","LastErrorLevelString", "Uptime"});

                String compName = identity.getComponentName();
                StringBuffer buf = new StringBuffer();
                buf.append('[');
                buf.append(newAttrs[0]); //configID
                buf.append(", ");
                buf.append(newAttrs[1]); //StateString
                buf.append(", ");
                buf.append(newAttrs[2]); //LastError
                buf.append(", ");
                buf.append(formatUptimeString(((Long)newAttrs[3]).longValue()));
                buf.append(']');

                statuses.put(compName, buf.toString());
                // The longest name seen sets the width used for padding each row.
                if (compName.length() > maxLength)
                    maxLength = compName.length();
            }
            catch (Exception e)
            {
                // should always be ok, but whatever.
                System.out.println("Problem with " + identity.getCanonicalName());
                e.printStackTrace();
            }
        }
        
        // only the components whose attributes were read are listed
        String[] names = (String[])statuses.keySet().toArray(new String[statuses.size()]);
        Object[] sortedNames = Sorter.sort(names);
        for (int i = 0; i < sortedNames.length; ++i)
        { 
            String compName = names[i];
            ret += compName;
            // pad names to a common column width
            for (int j = maxLength+1; j > compName.length(); --j)
                ret += " ";
            // With maxLength 5, the name "ab" gets spaces for j from 6 down to 3, four in all, and
            // a five-letter name gets one, so every summary starts after six characters.
            ret += statuses.get(names[i]);

            // Rows are separated by newlines, with none after the last.
            if (i < sortedNames.length - 1)
                ret += "\n";
        }
        // Returns an empty string when no component's attributes could be read.
        return ret;
    }	
    public static String showStatusHelp()
    {
        return AgentStrings.m_showStatusHelp;
    }
    /**
     * Unlike the other commands, this one returns the agent's reply text directly, so it is shown
     * to the user.
     */
    public static String ping(String name)
    {
        if ((name == null) || (name.length() == 0))
            return pingHelp();
        else
            return m_agent.remotePing(name);
    }	
    public static String pingHelp()
    {
        return AgentStrings.m_pingHelp;
    }
    public static String startComponent(String compID) throws Exception
    {

        if ((compID == null) || (compID.length() == 0))
            return startComponentHelp();
        else
        {
            m_agent.startComponent(compID);
            return null;
        }
    }
    public static String startComponentHelp()
    {
        return AgentStrings.m_startComponentHelp;
    }
    public static String stopComponent(String compID) throws Exception
    {
        if ((compID == null) || (compID.length() == 0))
            return stopComponentHelp();
        else
        {
            m_agent.stopComponent(compID);
            return null;	
        }
    }
    public static String stopComponentHelp()
    {
        return AgentStrings.m_stopComponentHelp;
    }
    public static String clearError(String compID) throws Exception
    {
        if ((compID == null) || (compID.length() == 0))
            return clearErrorHelp();
        else
        {
            m_agent.clearError(compID);
            return null;
        }
    }
    public static String clearErrorHelp()
    {
        return AgentStrings.m_clearErrorHelp;
    }
    /**
     * Formats a millisecond duration as hours:minutes:seconds, each padded to at least two digits;
     * for example, 3723000 gives hours 1, minutes 2, seconds 3, giving "01:02:03".
     */
    private static String formatUptimeString(long duration)
    {
        String dfString = "";

        // Hours are never folded into days, so durations of 100 hours or more print three or more
        // digits.
        int hours = (int) (duration / (1000*60*60));
        if (hours < 10)
            dfString += "0";
        dfString = dfString + hours + ":";

        int minutes = (int) ((duration % (1000*60*60)) / (1000*60));
        if (minutes < 10)
            dfString += "0";
        dfString = dfString + minutes + ":";

        // Seconds come from the remainder after whole hours and whole minutes; any leftover
        // milliseconds are dropped.
        int seconds = (int) ((duration % (1000*60*60)) % (1000*60) / 1000);
        if (seconds < 10)
            dfString += "0";
        dfString = dfString + seconds;

        return dfString;
    }



}
