/*
 * A command-line tool that generates a factory class for the proxy interfaces in one source
 * directory. The constructor does all the work in a fixed order. It parses -proxySrcDir, then
 * derives the Java package from the directory path, starting at its "com" segment. Next it
 * collects the base names of I*Proxy.java files through the accept filter. Finally it writes
 * <TOKEN>ProxyFactory.java into the same directory. The generate methods share m_writer,
 * m_clientPackage, m_packageTokens and m_proxyNames, so those fields must be set before
 * generateFactory runs. main maps success to exit code 0 and any exception to exit code 1.
 */
package com.bradetec.mf.runtime.tools;

import com.bradetec.mx.util.ICollationKeyProvider;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.StringTokenizer;

public final class GenerateProxyFactory implements ICollationKeyProvider, FilenameFilter
{
    /**
     * Stays null unless parseArgs sees -proxySrcDir; parseArgs relies on that null to reject a
     * missing argument.
     */
    private String          m_proxySrcDir             = null;
    
    private String[]        m_packageTokens;
    /**
     * Starts empty so the constructor loop can build the dotted package name by concatenation.
     */
    private String          m_clientPackage           = "";
    /**
     * Proxy base names with the leading "I" and trailing "Proxy.java" removed, for example
     * "Agent".
     */
    private String[]        m_proxyNames;
    
    /**
     * Set by the constructor just before generateFactory; every generate and println call writes
     * through it.
     */
    private PrintWriter     m_writer;
    
    
    public GenerateProxyFactory(String[] args) throws Exception
    {
        // -------------------------------------------------------
        // Parse command line args.
        // -------------------------------------------------------
        try
        {
            parseArgs(args);
        }
        catch (Exception e)
        {
            // Usage is printed and the exception rethrown, so main still reports the failure and
            // exits with 1.
            printUsage();
            throw e;
        }

        
        System.out.println("Generate Runtime Proxy Factory for....");
        System.out.println("    Proxy Src Dir    = " + m_proxySrcDir);
        
        System.out.println("Generating...");


        File proxySrcDir = new File(m_proxySrcDir);
        if (!proxySrcDir.isDirectory())
        {
            throw new IllegalArgumentException("Not a directory: " + m_proxySrcDir);
        }
        
        // Extract package info - we start at the 'com' token

        StringTokenizer stok = new StringTokenizer(proxySrcDir.getAbsolutePath(), "/\\");
        ArrayList list = new ArrayList();
        // The package is taken from the first "com" path segment onward, e.g.
        // /src/com/bradetec/mf/mgmt gives com.bradetec.mf.mgmt. With no "com" segment the list stays
        // empty.
        while (stok.hasMoreTokens())
        {
            String token = stok.nextToken();
            if (token.equals("com"))
            {
                list.add(token);
                break;
            }
        }
        while (stok.hasMoreTokens())
        {
            list.add(stok.nextToken());
        }
        // m_packageTokens[2] names the factory, e.g. com.bradetec.mf gives MFProxyFactory.java;
        // fewer than three package segments throws ArrayIndexOutOfBoundsException.
        m_packageTokens = (String[])list.toArray(IEmptyArray.EMPTY_STRING_ARRAY);
        // Joins the tokens with dots, for example [com, bradetec, mf] gives "com.bradetec.mf".
        for (int i = 0; i < m_packageTokens.length; i++)
        {
            m_clientPackage = m_clientPackage + (i == 0 ? "" : ".") + m_packageTokens[i];
        }
        
        // Passing this applies accept, so only matching files in this one directory are listed,
        // with no subdirectories.
        m_proxyNames = proxySrcDir.list(this);
        for (int i = 0; i < m_proxyNames.length; i++)
        {
            // For "IAgentProxy.java" (16 chars) this takes substring(1, 16 - 10 = 6), which is
            // "Agent".
            m_proxyNames[i] = m_proxyNames[i].substring(1, m_proxyNames[i].length() - "Proxy.java".length());
        }

        // ***************
        // * PROXY FACTORY
        // ***************
        
        // -------------------------------------------------------
        // Generate the factory source file.
        // -------------------------------------------------------
        
        String factoryPath = m_proxySrcDir + File.separator + m_packageTokens[2].toUpperCase() + "ProxyFactory.java";

        System.out.println(" - " + factoryPath + " ...");
        
        // PrintWriter wraps fw without its own buffer, so closing fw in the finally block flushes
        // and closes the generated file even if generation fails.
        Writer fw = new FileWriter(factoryPath);
        m_writer = new PrintWriter(fw);
        try
        {
            generateFactory();
        }
        finally
        {
            fw.close();
        }
        
        System.out.println("... Done");

    }

    /**
     * Rejects every object by throwing; the message names the object's class.
     */
    public CollationKey getCollationKey(Object obj)
    {
        throw new IllegalArgumentException("Unexpected type: " + obj.getClass().getName());
    }

    /**
     * Only the file name is checked and dir is ignored; "IAgentProxy.java" is accepted, while
     * "AgentProxy.java" and "IAgent.java" are not.
     */
    public boolean accept(File dir, String name)
    {
        if (!name.startsWith("I"))
        {
            return false;
        }
        if (!name.endsWith("Proxy.java"))
        {
            return false;
        }
        return true;
    }

    /**
     * Writes the file header, the package and a final class whose private constructor prevents
     * instantiation, then the create methods and the closing brace.
     */
    private void generateFactory() throws Exception
    {
        println(m_writer, "// This file has been generated for proxy interfaces found in the " + m_clientPackage + " package.");
        println(m_writer, "// Copyright (c) 2002 Acme Inc. All Rights Reserved.");
        println(m_writer);
        println(m_writer, "package " + m_clientPackage + ";");
        println(m_writer);
        println(m_writer, "/**");
        println(m_writer, " * Provides factory methods to create a runtime proxies that remotely interact with the management API of Acme MBeans.");
        println(m_writer, " */");
        println(m_writer, "public final class " + m_packageTokens[2].toUpperCase() + "ProxyFactory");
        println(m_writer, "{");

        println(m_writer, 1, "private " + m_packageTokens[2].toUpperCase() + "ProxyFactory() { }");
        generateFactoryCreates();
        
        println(m_writer, "}");
    }
    
    private void generateFactoryCreates()
    {
        println(m_writer, 1, "//");
        println(m_writer, 1, "// Proxy factory methods");
        println(m_writer, 1, "//");
        
        for (int j = 0; j < m_proxyNames.length; j++)
        {
            generateFactoryCreateProxy(m_proxyNames[j]);
        }
    }
    
    /**
     * Emits one documented static method, for example createAgentProxy returning IAgentProxy,
     * whose body constructs <package>.impl.<Name>Proxy with the given connector and object name.
     * For Agent and AgentManager only, the generated method first checks the component name of the
     * ObjectName's canonical form and throws IllegalArgumentException on a mismatch.
     */
    private void generateFactoryCreateProxy(String proxyName)
    {
        println(m_writer);
        println(m_writer, 1, "/**");
        println(m_writer, 1, " * Creates a runtime proxy to remotely interact with the management API of " + (startsWithVowel(proxyName) ? "an " : "a ") + proxyName + " MBean.");
        println(m_writer, 1, " *");
        println(m_writer, 1, " * @param connector The JMS/JMX connector to be used for communications.");
        println(m_writer, 1, " * @param objectName The JMX ObjectName of the " + proxyName + " MBean.");
        println(m_writer, 1, " *");
        println(m_writer, 1, " * @return " + (startsWithVowel(proxyName) ? "An " : "A ") + proxyName + " proxy.");
        println(m_writer, 1, " */");
        println(m_writer, 1, "public static I" + proxyName + "Proxy create" + proxyName + "Proxy(com.bradetec.mf.jmx.client.JMSConnectorClient connector, javax.management.ObjectName objectName)");
        println(m_writer, 1, "{");
        if (proxyName.equals("Agent") || proxyName.equals("AgentManager"))
        {
            println(m_writer, 2, "com.bradetec.mf.common.runtime.impl.CanonicalName canonicalName = new com.bradetec.mf.common.runtime.impl.CanonicalName(objectName.getCanonicalName());");
            if (proxyName.equals("Agent"))
            {
                println(m_writer, 2, "if (!canonicalName.getComponentName().equals(\"AGENT\"))");
                // The escaped literal writes \" into the generated source, so the runtime message
                // reads ID must equal "AGENT".
                println(m_writer, 3, "throw new IllegalArgumentException(\"ID must equal \\\"AGENT\\\"\");");
            }
            if (proxyName.equals("AgentManager"))
            {
                println(m_writer, 2, "if (!canonicalName.getComponentName().equals(\"AGENT MANAGER\"))");
                println(m_writer, 3, "throw new IllegalArgumentException(\"ID must equal \\\"AGENT MANAGER\\\"\");");
            }
            
        }
        println(m_writer, 2, "return new " + m_clientPackage + ".impl." + proxyName + "Proxy(connector, objectName);");
        println(m_writer, 1, "}");
    }
    
    private void println(PrintWriter writer)
    {
        writer.println();
    }
    private void println(PrintWriter writer, String s)
    {
        writer.println(s);
    }    
    /**
     * Indents with four spaces per level, so tabDepth 2 gives eight spaces before s.
     */
    private void println(PrintWriter writer, int tabDepth, String s)
    {
        for (int j = 0; j < tabDepth; j++)
        {
            writer.print("    ");
        }
        writer.println(s);
    }
    
    /**
     * Checks only the first character against upper- and lower-case vowels, choosing "an Agent"
     * over "a Agent"; the string must not be empty.
     */
    private boolean startsWithVowel(String str)
    {
        String firstLetter = str.substring(0, 1);
        return ("AEIOUaeiou".indexOf(firstLetter) > -1);
    }

    /**
     * Accepts only -proxySrcDir followed by its value; a repeated flag keeps the last value. A
     * trailing flag with no value makes args[j] throw ArrayIndexOutOfBoundsException, which the
     * constructor handles like any other parse failure.
     */
    private void parseArgs(String[] args) throws Exception
    {
        for (int j = 0; j < args.length; j++)
        {
            if (args[j].equals("-proxySrcDir"))
            {
                j++;
                m_proxySrcDir = args[j];
            }
            else
            {
                throw new Exception("Unsupported argument " + args[j]);
            }
        }

        if (m_proxySrcDir == null)
        {
            throw new Exception("Arg: -proxySrcDir is not specified");
        }
    }

    private static void printUsage()
    {
        System.out.println(GenerateProxyFactory.class.getName());
        System.out.println("    [-proxySrcDir <proxy src dir>]        (Default = None)");
    }

    /**
     * Exits with 0 after successful generation, or prints the stack trace and exits with 1.
     */
    public static void main(String[] args)
    {
        try
        {
            new GenerateProxyFactory(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
