package com.bradetec.mf.framework.monitor;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The collections monitor's jobs with its history in H2 through JDBC_HISTORY_STORAGE
 * (examples/monitor/jdbc.xml); job 4 starts it a second time on the same database.
 */
public class JDBCCollectionsMonitorJobsTest extends CollectionsMonitorJobsTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        boot("monitor/components.xml", "monitor/jdbc.xml");
    }

    @Test
    public void job5HistoryIsInTheH2Database() throws Exception
    {
        assertTrue(new File(s_domain.m_host, "history/Domain1.Monitor1.mv.db").exists());
    }
}
