/*
 * Supplies the usage text for the agent console commands as package-visible static strings, which
 * AgentCLI's help methods return directly. Each text has the same shape: a usage line, a blank
 * line, then a one-sentence description, with angle-bracketed words marking an argument the user
 * must supply.
 */
package com.bradetec.mf.framework.agent;

public class AgentStrings
{
    // Console command help strings
    static String m_pingHelp =           "Usage: ping <container name>\n\n Checks the accessibility of a remote container.";
    static String m_shutdownHelp =       "Usage: shutdown\n\n Performs an orderly shutdown of the container."; 
    /**
     * Both the word form and the single-character alias are listed because the console registers
     * both for the same command.
     */
    static String m_resumeLoggingHelp =  "Usage: [resume logging | >]\n\n Resumes display of logged messages to the console.";
    static String m_pauseLoggingHelp =   "Usage: [pause logging | <]\n\n Pauses display of logged messages to the console.";
    static String m_showHelpHelp =       "Usage: show help\n\n Displays the help for all the available console commands.";
    static String m_showStatusHelp =     "Usage: show status\n\n Displays the status of the container and its components.";
    static String m_reloadComponentHelp = "Usage: reload <compID>\n\n Reload the component with ID=<compID>.";
    static String m_startComponentHelp = "Usage: start <compID>\n\n Start the component with ID=<compID>.";
    static String m_stopComponentHelp =  "Usage: stop <compID>\n\n Stop the component with ID=<compID>.";
    static String m_clearErrorHelp =     "Usage: clearError <compID>\n\n Clear errors for the component with ID=<compID>.";
}
