package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stand-in for the evaluation service that runs inside the container (setting http.other,
 * 127.0.0.1:8081). It serves the container of DockerEngineStub that is running and whose exec has
 * started, reads that container's env and binds, does each step on this machine, and sends the
 * step's messages as lines over TCP to the self-test service's message port. Its authorization
 * stands for the licence check of the program under test, and always refuses.
 */
public class EvaluationServiceStub {

    private static final Pattern FILE_PART = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"");

    private final DockerEngineStub docker;
    private final int messagePort;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Map<String, Path> workDirs = new ConcurrentHashMap<>();
    private final Map<String, Path> fingerprints = new ConcurrentHashMap<>();

    private interface Step {
        void run(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception;
    }

    /** A step that failed: sent as ERROR:reason. */
    private static class Failure extends Exception {
        Failure(String reason) {
            super(reason);
        }
    }

    public EvaluationServiceStub(DockerEngineStub docker, int messagePort) {
        this.docker = docker;
        this.messagePort = messagePort;
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/self/decompress", ex -> step(ex, this::decompress));
        server.createContext("/self/checkDir", ex -> step(ex, this::checkDir));
        server.createContext("/self/envConfig", ex -> step(ex, this::envConfig));
        server.createContext("/self/genFingerprint", ex -> step(ex, this::genFingerprint));
        server.createContext("/self/authorize", ex -> step(ex, this::authorize));
        server.createContext("/extra/envRestart", ex -> step(ex, this::envRestart));
        server.createContext("/self/eval", ex -> step(ex, this::eval));
        server.createContext("/self/fingerprint-file", this::fingerprintFile);
        server.start();
    }

    /** Answers 200 at once, then runs the step and sends its messages, one step after another. */
    private void step(HttpExchange ex, Step step) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        DockerEngineStub.Container c = docker.serving();
        if (c == null) {
            text(ex, 503, "no running container whose evaluation service has started");
            return;
        }
        text(ex, 200, "ok");
        URI uri = ex.getRequestURI();
        sender.submit(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), messagePort);
                 PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),
                         StandardCharsets.UTF_8), true)) {
                try {
                    step.run(c, uri, body, out);
                } catch (Failure e) {
                    out.println("ERROR:" + e.getMessage());
                } catch (Exception e) {
                    out.println("ERROR:" + e.toString().replaceAll("\\s+", " "));
                }
            } catch (IOException e) {
                System.err.println("message port " + messagePort + ": " + e);
            }
        });
    }

    private void decompress(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception {
        String program = c.env("PROGRAM");
        Path pkg = c.binds.stream().map(b -> Paths.get(b.split(":")[0], program)).filter(Files::isRegularFile)
                .findFirst().orElseThrow(() -> new Failure("找不到程序包 " + program));
        Path dir = Files.createTempDirectory("evaluation-");
        out.println("INFO_LOG%!%正在解压 " + pkg.getFileName());
        Process tar = new ProcessBuilder("tar", "-xf", pkg.toString(), "-C", dir.toString())
                .redirectErrorStream(true).start();
        String tarOutput = new String(tar.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (tar.waitFor() != 0) {
            throw new Failure("解压失败 " + tarOutput.replaceAll("\\s+", " "));
        }
        workDirs.put(c.id, dir);
        List<Path> files = files(dir);
        files.forEach(f -> out.println("INFO_LOG%!%" + dir.relativize(f)));
        out.println("PROGRESSNUM:" + files.size());
        out.println("SHUTDOWN:解压完成");
    }

    private void checkDir(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception {
        Path runSh = runSh(c);
        Path dir = workDir(c);
        out.println("INFO_LOG%!%程序入口 " + dir.relativize(runSh));
        out.println("PROGRESSNUM:" + files(dir).size());
        out.println("SHUTDOWN:文件检查完成");
    }

    private void envConfig(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Failure {
        String envFile = c.env("ENV_FILE");
        if (envFile.isEmpty()) {
            throw new Failure("没有指定环境配置文件 ENV_FILE");
        }
        out.println("AUTH_OK:已按 " + envFile + " 配置环境");
        out.println("SHUTDOWN:环境配置完成");
    }

    private void genFingerprint(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception {
        Path dir = workDir(c);
        String program = c.env("PROGRAM");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((c.id + program).getBytes(StandardCharsets.UTF_8));
        Path file = Files.createTempDirectory("fingerprint-").resolve(c.name + ".fingerprint");
        Files.writeString(file, HexFormat.of().formatHex(md5));
        fingerprints.put(c.id, file);
        if (files(dir).stream().anyMatch(f -> f.getFileName().toString().equals("license"))) {
            out.println("NEED_AUTH:" + program + " 需要授权，请下载指纹文件");
        } else {
            out.println("AUTH_OK:" + program + " 不需要授权");
        }
        out.println("SHUTDOWN:指纹文件已生成");
    }

    private void authorize(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Failure {
        Matcher m = FILE_PART.matcher(new String(body, StandardCharsets.UTF_8));
        if (!m.find()) {
            throw new Failure("没有收到授权文件");
        }
        out.println("AUTH_START:正在校验授权文件 " + m.group(1));
        throw new Failure("授权文件校验未通过");
    }

    private void envRestart(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception {
        Path output = workDirs.containsKey(c.id) ? runSh(c).resolveSibling("output") : null;
        if (output != null && Files.exists(output)) {
            try (Stream<Path> walk = Files.walk(output)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
            out.println("INFO_LOG%!%已清理上一轮输出");
        } else {
            out.println("INFO_LOG%!%没有上一轮输出");
        }
        out.println("SHUTDOWN:环境已重启");
    }

    private void eval(DockerEngineStub.Container c, URI uri, byte[] body, PrintWriter out) throws Exception {
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        String cycle = query.startsWith("cycle=") ? query.substring("cycle=".length()) : "";
        out.println("EVAL_START:第" + cycle + "轮开始执行");
        Path runSh = runSh(c);
        Process p = new ProcessBuilder("sh", "run.sh", cycle).directory(runSh.getParent().toFile()).start();
        Thread stderr = new Thread(() -> forward(p.getErrorStream(), "INFO_LOG%!%标准错误 ", out));
        stderr.start();
        forward(p.getInputStream(), "INFO_LOG%!%", out);
        stderr.join();
        int code = p.waitFor();
        if (code != 0) {
            throw new Failure(String.valueOf(code));
        }
        out.println("DONE_SIMPLE_:第" + cycle + "轮执行完成");
        out.println("SHUTDOWN:评测结束");
    }

    private void fingerprintFile(HttpExchange ex) throws IOException {
        DockerEngineStub.Container c = docker.serving();
        Path file = c == null ? null : fingerprints.get(c.id);
        if (file == null) {
            text(ex, 404, "no fingerprint file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file.getFileName());
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Path workDir(DockerEngineStub.Container c) throws Failure {
        Path dir = workDirs.get(c.id);
        if (dir == null) {
            throw new Failure("程序包尚未解压");
        }
        return dir;
    }

    private Path runSh(DockerEngineStub.Container c) throws Exception {
        return files(workDir(c)).stream().filter(f -> f.getFileName().toString().equals("run.sh")).findFirst()
                .orElseThrow(() -> new Failure("程序包中没有 run.sh"));
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static void forward(InputStream in, String prefix, PrintWriter out) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.println(prefix + line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
