// Stand-in for the Hudson build server (stubs/hudson), which publishes the deployment plug-in's minified
// css/js: a small HTTP server on a loopback port. A POST to .../job/<name>/build with the form fields name=res
// and value=<hash path> (beside Submit and json) queues a build of that job, prints it and answers 201; a job
// it does not have answers 404. A GET on .../job/<name>/ shows that job's queued builds, one res per line.
// Usage: java -jar stubs/hudson/target/hudson-standin.jar PORT [JOB ...]   (default job: STAGE_Static_deploy)
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HudsonStandIn {
    private static final Pattern JOB = Pattern.compile("/job/([^/]+)(/build)?/?$");

    public static void main(String[] args) throws IOException {
        Map<String, List<String>> queues = new ConcurrentHashMap<>();
        List<String> jobs = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : List.of("STAGE_Static_deploy");
        jobs.forEach(job -> queues.put(job, new CopyOnWriteArrayList<>()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher matcher = JOB.matcher(exchange.getRequestURI().getPath());
            List<String> queue = matcher.find() ? queues.get(matcher.group(1)) : null;
            int status = 200;
            // A GET gets a plain list of queued res values, unlike Hudson, which answers with the
            // job's HTML page.
            String body = queue == null ? "" : String.join("\n", queue);
            if (queue == null) {
                status = 404;
                body = "No such job: " + exchange.getRequestURI().getPath();
            } else if ("POST".equals(exchange.getRequestMethod()) && matcher.group(2) != null) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    form.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
                }
                if ("res".equals(form.get("name")) && form.get("value") != null) {
                    queue.add(form.get("value"));
                    System.out.println("Queued build #" + queue.size() + " of " + matcher.group(1) + ": res=" + form.get("value"));
                    status = 201;
                    body = "";
                } else {
                    status = 400;
                    body = "No res parameter";
                }
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Hudson stand-in on http://127.0.0.1:" + args[0] + "/ with the jobs " + jobs);
    }
}
