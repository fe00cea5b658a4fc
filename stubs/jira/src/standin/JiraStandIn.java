// Stand-in for the JIRA server's XML-RPC interface (stubs/jira), for the deployment plug-in's JiraExecuter:
// an XML-RPC server on a loopback port with jira1.login(user, password) giving a session token (a wrong
// password is a fault), jira1.logout(token), and jira1.getIssue(token, key) giving the fields of an issue it
// holds (an unknown issue or token is a fault).
// Usage: java -jar stubs/jira/target/jira-standin.jar PORT USER PASSWORD [KEY=SUMMARY ...]
package standin;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

public class JiraStandIn {
    private static final Map<String, Map<String, Object>> ISSUES = new ConcurrentHashMap<>();
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static String user;
    private static String password;

    public static void main(String[] args) throws Exception {
        user = args[1];
        password = args[2];
        for (int i = 3; i < args.length; i++) {
            String[] keySummary = args[i].split("=", 2);
            // Issues hold only key and summary, unlike JIRA, whose getIssue map also carries
            // status, type, reporter and more.
            ISSUES.put(keySummary[0], Map.of("key", keySummary[0], "summary", keySummary[1]));
        }
        WebServer server = new WebServer(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress());
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.addHandler("jira1", Jira.class);
        server.getXmlRpcServer().setHandlerMapping(mapping);
        server.start();
        System.out.println("JIRA stand-in on http://127.0.0.1:" + args[0] + "/rpc/xmlrpc with the issues " + ISSUES.keySet());
    }

    /** The jira1.* methods. */
    public static class Jira {
        public String login(String name, String pw) throws XmlRpcException {
            if (!user.equals(name) || !password.equals(pw)) {
                throw new XmlRpcException("Invalid username or password.");
            }
            String token = UUID.randomUUID().toString();
            SESSIONS.add(token);
            return token;
        }

        public boolean logout(String token) {
            return SESSIONS.remove(token);
        }

        public Map<String, Object> getIssue(String token, String key) throws XmlRpcException {
            if (!SESSIONS.contains(token)) {
                throw new XmlRpcException("User not authenticated.");
            }
            if (!ISSUES.containsKey(key)) {
                throw new XmlRpcException("Issue does not exist: " + key);
            }
            return ISSUES.get(key);
        }
    }
}
