package com.bradetec.mf;

import com.bradetec.mf.framework.container.ContainerUtil;

/**
 * Starts a manageable container:
 * <pre>
 * java [-Dbradetec.mf.password=&lt;password&gt;] com.bradetec.mf.Agent [&lt;bootfile1&gt; [&lt;bootfile2&gt;]]
 * </pre>
 * The container is created in its own class loader chain (ContainerUtil.createContainer). A boot
 * that fails by throwing ends the process with 1; the container itself ends the process with its
 * own exit codes otherwise.
 */
public final class Agent
{
    public static void main(String[] args)
    {
        try
        {
            ContainerUtil.createContainer(args);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
