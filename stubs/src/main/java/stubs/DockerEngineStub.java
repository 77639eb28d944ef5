package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Docker Engine: the HTTP calls that CepingDockerUtils makes through docker-java.
 * It keeps the containers it made in memory; it runs no image. Exec only marks that the command
 * which would start the evaluation service has run, for EvaluationServiceStub.
 */
public class DockerEngineStub {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Pattern CONTAINER = Pattern.compile("/containers/([^/]+)(?:/(start|stop|exec))?");
    private static final Pattern EXEC_START = Pattern.compile("/exec/([^/]+)/start");
    /** An image reference as Docker reads it: [registry[:port]/]lowercase path[:tag]. */
    private static final Pattern IMAGE = Pattern.compile(
            "([\\w.-]+(:\\d+)?/)?[a-z0-9]+([._-]+[a-z0-9]+)*(/[a-z0-9]+([._-]+[a-z0-9]+)*)*(:\\w[\\w.-]{0,127})?");

    /** A container of the stand-in. */
    static class Container {
        final String id = (UUID.randomUUID() + "" + UUID.randomUUID()).replace("-", "");
        String name;
        String image;
        List<String> env = new ArrayList<>();
        List<String> binds = new ArrayList<>();
        boolean running;
        long execStarted; // order of the exec that started since the last start, 0 for none

        String env(String key) {
            return env.stream().filter(e -> e.startsWith(key + "=")).map(e -> e.substring(key.length() + 1))
                    .findFirst().orElse("");
        }
    }

    private static class DockerError extends Exception {
        final int status;

        DockerError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, Container> containers = new LinkedHashMap<>();
    private final Map<String, Container> execs = new LinkedHashMap<>();
    private long execCount;

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The running container whose exec started last, the one the evaluation service serves. */
    synchronized Container serving() {
        return containers.values().stream().filter(c -> c.running && c.execStarted > 0)
                .max((a, b) -> Long.compare(a.execStarted, b.execStarted)).orElse(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
        String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
        String method = ex.getRequestMethod();
        JsonNode body = MAPPER.readTree(ex.getRequestBody().readAllBytes());
        Matcher m;
        try {
            synchronized (this) {
                // Docker's /info reports many more fields; this stub returns only the container
                // counts and a fixed ServerVersion.
                if (path.equals("/info")) {
                    long running = containers.values().stream().filter(c -> c.running).count();
                    reply(ex, 200, Map.of("Containers", containers.size(), "ContainersRunning", running,
                            "ContainersStopped", containers.size() - running, "ServerVersion", "stand-in"));
                } else if (path.equals("/containers/create") && method.equals("POST")) {
                    reply(ex, 201, create(param(query, "name"), body));
                } else if (path.equals("/containers/json") && method.equals("GET")) {
                    reply(ex, 200, list("true".equals(param(query, "all")) || "1".equals(param(query, "all"))));
                } else if ((m = EXEC_START.matcher(path)).matches() && method.equals("POST")) {
                    Container c = execs.remove(m.group(1));
                    if (c == null) {
                        throw new DockerError(404, "No such exec instance: " + m.group(1));
                    }
                    c.execStarted = ++execCount;
                    // The exec runs nothing and the reply has no body, whereas Docker runs the
                    // command and streams its output.
                    reply(ex, 200, null);
                } else if ((m = CONTAINER.matcher(path)).matches()) {
                    container(ex, method, find(m.group(1)), m.group(2));
                } else {
                    throw new DockerError(404, "page not found");
                }
            }
        } catch (DockerError e) {
            reply(ex, e.status, Map.of("message", e.getMessage()));
        }
    }

    private Map<String, Object> create(String name, JsonNode body) throws DockerError {
        if (name != null && containers.values().stream().anyMatch(c -> c.name.equals(name))) {
            throw new DockerError(409, "Conflict. The container name \"/" + name + "\" is already in use");
        }
        // Only the reference format is checked. Docker also answers 404 for an image it does not
        // have locally, which this stub never does.
        if (!IMAGE.matcher(body.path("Image").asText()).matches()) {
            throw new DockerError(400, "invalid reference format");
        }
        Container c = new Container();
        // Without a name, Docker picks a random adjective_noun name; this stub uses the first 12
        // characters of the id.
        c.name = name == null ? c.id.substring(0, 12) : name;
        c.image = body.path("Image").asText();
        body.path("Env").forEach(e -> c.env.add(e.asText()));
        body.path("HostConfig").path("Binds").forEach(b -> c.binds.add(b.asText()));
        containers.put(c.id, c);
        return Map.of("Id", c.id, "Warnings", List.of());
    }

    private List<Map<String, Object>> list(boolean all) {
        return containers.values().stream().filter(c -> all || c.running).map(c -> Map.<String, Object>of(
                "Id", c.id, "Names", List.of("/" + c.name), "Image", c.image,
                "State", c.running ? "running" : "exited", "Status", c.running ? "Up" : "Exited (0)")).toList();
    }

    private void container(HttpExchange ex, String method, Container c, String action)
            throws DockerError, IOException {
        // The force query parameter is ignored, so a running container is always refused; Docker
        // removes one when force=true.
        if (action == null && method.equals("DELETE")) {
            if (c.running) {
                throw new DockerError(409, "You cannot remove a running container " + c.id);
            }
            containers.remove(c.id);
            reply(ex, 204, null);
            return;
        }
        if ("exec".equals(action) && method.equals("POST")) {
            if (!c.running) {
                throw new DockerError(409, "Container " + c.id + " is not running");
            }
            String execId = UUID.randomUUID().toString().replace("-", "");
            execs.put(execId, c);
            reply(ex, 201, Map.of("Id", execId));
            return;
        }
        if (action != null && method.equals("POST")) {
            boolean start = action.equals("start");
            if (c.running == start) {
                reply(ex, 304, null);
                return;
            }
            // Stop takes effect at once, with no signal and no wait, and a stopped container
            // always lists as Exited (0).
            c.running = start;
            c.execStarted = 0;
            reply(ex, 204, null);
            return;
        }
        throw new DockerError(404, "page not found");
    }

    /**
     * Docker also accepts a unique id prefix; this stub matches only the full id or the exact
     * name.
     */
    private Container find(String idOrName) throws DockerError {
        return containers.values().stream().filter(c -> c.id.equals(idOrName) || c.name.equals(idOrName))
                .findFirst().orElseThrow(() -> new DockerError(404, "No such container: " + idOrName));
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    static void reply(HttpExchange ex, int status, Object json) throws IOException {
        // one connection a call: this server may drop an idle connection just as docker-java reuses it
        ex.getResponseHeaders().set("Connection", "close");
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = MAPPER.writeValueAsBytes(json);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
