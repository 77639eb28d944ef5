/*
 * Boots the whole service on a random port after starting stubs.Stubs on 8082, then drives the
 * page endpoints the way a user would and checks the .st logs the service writes. The tests share
 * state: the workspace, the containers listed through docker, and DataManager. They depend on
 * running in their @Order sequence. Order 1 covers the form and the refusals, order 2 a package
 * that needs no licence and passes its rounds, and order 3 a licensed package that is refused
 * authorization and fails its first round.
 */
package com.mitedor.self;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.mitedor.self.aspect.DockerClientSingleton;
import com.mitedor.self.domain.request.DataManager;
import com.zd.dockerceping.service.CepingDockerUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The jobs of the page, through the service on a random port, against the stand-ins of stubs/.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 150, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SelfTestJobsTest {

    /**
     * One temporary directory for the test JVM. It holds both archives, their sources under src/
     * and the run logs under logs/.
     */
    private static final Path WORKSPACE;

    static {
        try {
            WORKSPACE = Files.createTempDirectory("selftest-workspace");
            // The .tar package's run.sh echoes its round number and exits 0. The .tgz one echoes
            // too, writes one line to stderr, exits 3 and carries an empty license file.
            pack("vehicle_demo_v1.0.tar", "echo \"round $1 ok\"\n", false);
            pack("1n1_demo_v2.tgz", "echo \"round $1\"\necho \"model missing\" >&2\nexit 3\n", true);
            stubs.Stubs.start(8082);
        } catch (Exception e) {
            // A static block cannot throw checked exceptions. This error fails initialization of
            // the class, and with it every test.
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // A host:container bind that puts the workspace at /workspace.
        registry.add("container.binds", () -> WORKSPACE + ":/workspace");
        // The trailing slash is needed because SendSocketUtil appends the file name directly,
        // giving WORKSPACE/logs/<package>.st, which log() reads.
        registry.add("ceping.logs", () -> WORKSPACE + "/logs/");
    }

    @Autowired
    private TestRestTemplate rest;

    private final DockerClient docker = DockerClientSingleton.getDockerClient();

    @Test
    @Order(1)
    void pageFormAndRefusals() {
        // The page must offer both form fields and reference the /websocket endpoint.
        assertThat(rest.getForObject("/self/test", String.class))
                .contains("name=\"imageName\"", "name=\"imagePath\"", "/websocket");
        // Before any run there is no log to download, so this must answer 404.
        assertThat(rest.getForEntity("/self/getLogFile", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // A blank imagePath must give 400.
        assertThat(start("evaluation:latest", "").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // Evaluation with a capital E does not match the lowercase image-reference pattern, so
        // only an error status of some kind is required.
        assertThat(start("Evaluation:latest", WORKSPACE + "/vehicle_demo_v1.0.tar").getStatusCode().isError()).isTrue();
    }

    /**
     * Raises the class limit from 150 s to 1500 s, since this test waits for 50 rounds.
     */
    @Test
    @Order(2)
    @Timeout(value = 1500, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void packageWithoutLicenseInitializesAndPassesItsRounds() throws Exception {
        assertThat(start("evaluation:latest", WORKSPACE + "/vehicle_demo_v1.0.tar").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(log("vehicle_demo_v1.0.tar")).contains("解压缩完成", "文件检查成功", "执行envConf成功",
                "不需要授权", "初始化完成");
        // A package that needs no licence must leave its container exited once initialization
        // completes.
        assertThat(state(DataManager.getContainerId())).isEqualTo("exited");

        // A second start while that container exists must be refused, and the refusal must land in
        // the same log.
        assertThat(start("evaluation:latest", WORKSPACE + "/vehicle_demo_v1.0.tar").getStatusCode().isError()).isTrue();
        assertThat(log("vehicle_demo_v1.0.tar")).contains("当前已有存在的容器，请关闭后再进行测试");

        // Both cycle=0 and cycle=one must be refused with the same message, which is why exactly
        // two such lines are counted below. Only cycle=50 starts rounds.
        rest.getForEntity("/self/cycleTest?cycle=0", String.class);
        awaitLog("vehicle_demo_v1.0.tar", "请重新输入50到75间正整数");
        rest.getForEntity("/self/cycleTest?cycle=one", String.class);
        rest.getForEntity("/self/cycleTest?cycle=50", String.class);
        // Checked right after cycle=50 returns, so the rounds must still be running when the
        // request answers.
        assertThat(log("vehicle_demo_v1.0.tar")).doesNotContain("功能测试结束");
        List<String> lines = awaitLog("vehicle_demo_v1.0.tar", "功能测试结束");
        // Rounds count from 0, so cycle=50 runs rounds 0 to 49, and no round 50 may appear.
        assertThat(lines).contains("round 0 ok", "round 49 ok", "功能测试通过").doesNotContain("round 50 ok", "功能测试失败");
        assertThat(lines).filteredOn("请重新输入50到75间正整数"::equals).hasSize(2);
        // The line before the last is the encrypted result: Base64 of 256 bytes, the block size of
        // a 2048-bit RSA key.
        assertThat(Base64.getDecoder().decode(lines.get(lines.size() - 2))).hasSize(256);

        ResponseEntity<String> logFile = rest.getForEntity("/self/getLogFile", String.class);
        // The download names the file in a filename header. The body must equal the log exactly,
        // each line ending in \n.
        assertThat(logFile.getHeaders().getFirst("filename")).isEqualTo("vehicle_demo_v1.0.tar.st");
        assertThat(logFile.getBody()).isEqualTo(String.join("\n", lines) + "\n");
    }

    @Test
    @Order(3)
    void packageWithLicenseAsksForAuthorizationAndFailsItsRound() throws Exception {
        assertThat(start("evaluation:latest", WORKSPACE + "/1n1_demo_v2.tgz").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        String containerId = DataManager.getContainerId();
        assertThat(log("1n1_demo_v2.tgz")).contains("执行envConf成功", "指纹文件生成成功").doesNotContain("初始化完成");
        // Unlike the first package, one that needs authorization keeps its container running.
        assertThat(state(containerId)).isEqualTo("running");

        rest.getForEntity("/self/testDecompress", String.class);
        // Repeating the decompress step must log the fingerprint success a second time.
        assertThat(log("1n1_demo_v2.tgz")).filteredOn("指纹文件生成成功"::equals).hasSize(2);

        ResponseEntity<String> fingerprint = rest.getForEntity("/self/callFingerprintFile", String.class);
        assertThat(fingerprint.getHeaders().getFirst("filename")).endsWith(".fingerprint");
        // 32 lowercase hex digits, the length of an MD5 in hex.
        assertThat(fingerprint.getBody()).matches("[0-9a-f]{32}");

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Overriding getFilename makes the form converter send this part as a file named auth.lic;
        // a plain ByteArrayResource has no file name.
        form.add("file", new ByteArrayResource("licence".getBytes()) {
            @Override
            public String getFilename() {
                return "auth.lic";
            }
        });
        rest.postForEntity("/self/upload", form, String.class);
        // The upload is taken and its name is logged, but the licence check must end in failure.
        assertThat(awaitLog("1n1_demo_v2.tgz", "授权失败")).contains("正在校验授权文件 auth.lic");

        CepingDockerUtils.stopContainer(docker, containerId);
        rest.getForEntity("/self/cycleTest?cycle=50", String.class);
        // With the container stopped beforehand, the run must still log round 0 and its stderr
        // line, then stop after round 0 and report failure.
        assertThat(awaitLog("1n1_demo_v2.tgz", "功能测试结束"))
                .contains("round 0", "标准错误 model missing", "第0轮执行失败，已停止", "功能测试失败");

        CepingDockerUtils.removeContainer(docker, containerId);
        // The removed container must be gone while the first package's container remains, so the
        // list is not empty.
        assertThat(CepingDockerUtils.listContainers(docker, true)).extracting(Container::getId)
                .doesNotContain(containerId).isNotEmpty();
    }

    private ResponseEntity<String> start(String imageName, String imagePath) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("imageName", imageName);
        form.add("imagePath", imagePath);
        return rest.postForEntity("/self/startSelfTest", form, String.class);
    }

    private String state(String containerId) {
        return CepingDockerUtils.listContainers(docker, true).stream().filter(c -> c.getId().equals(containerId))
                .findFirst().orElseThrow().getState();
    }

    /**
     * Reads the whole log again on every call, and throws NoSuchFileException until the log
     * exists.
     */
    private static List<String> log(String packageName) throws Exception {
        return Files.readAllLines(WORKSPACE.resolve("logs/" + packageName + ".st"), StandardCharsets.UTF_8);
    }

    private static List<String> awaitLog(String packageName, String line) throws Exception {
        // Polls every 100 ms with no limit of its own; only the test's @Timeout ends a wait that
        // never succeeds.
        while (!log(packageName).contains(line)) {
            Thread.sleep(100);
        }
        return log(packageName);
    }

    private static void pack(String name, String runSh, boolean license) throws Exception {
        Path dir = Files.createDirectories(WORKSPACE.resolve("src/" + name + "/program"));
        Files.writeString(dir.resolve("run.sh"), runSh);
        if (license) {
            Files.writeString(dir.resolve("license"), "");
        }
        // Archives the program folder so it unpacks as program/run.sh. Names ending in .tgz are
        // gzipped and others are plain tar, and inheritIO shows tar's output in the test output.
        new ProcessBuilder("tar", name.endsWith(".tgz") ? "-czf" : "-cf", WORKSPACE.resolve(name).toString(),
                "-C", dir.getParent().toString(), "program").inheritIO().start().waitFor();
    }
}
