/*
 * Tests that JiraExecuter logs in when constructed, runs an XML-RPC command and logs out. It uses
 * the port that Fixture.standIn returns for the named service, user, password and issue.
 */
package com.lorvidor.development.deploy.tests;

import static org.junit.Assert.*;

import com.lorvidor.development.jira.support.JiraExecuter;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

public class JiraExecuterTest {
    @Test
    public void logsInRunsACommandAndLogsOut() throws Exception {
        String url = "http://127.0.0.1:" + Fixture.standIn("jira", "deployer", "secret", "DEP-14=Deploy the static resources") + "/rpc/xmlrpc";
        JiraExecuter jira = new JiraExecuter(url, "deployer", "secret");
        // userExecute returns the raw XML-RPC value, so the issue comes back as a Map and is read
        // by its "summary" key.
        assertEquals("Deploy the static resources", ((Map<?, ?>) jira.userExecute("jira1.getIssue", "DEP-14")).get("summary"));
        assertTrue(jira.logout());
        // After logout the session token no longer works, so the same call must fail with
        // XmlRpcException.
        assertThrows(XmlRpcException.class, () -> jira.userExecute("jira1.getIssue", "DEP-14"));
        // Logging in happens inside the constructor, so a wrong password fails before any command
        // is run.
        assertThrows(XmlRpcException.class, () -> new JiraExecuter(url, "deployer", "wrong"));
    }
}
