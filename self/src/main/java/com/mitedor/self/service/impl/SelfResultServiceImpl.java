/*
 * Runs a self-test of an uploaded image archive inside a Docker container and reports each step to
 * the client through SendSocketUtil. createContainer allows one run at a time through
 * DataManager's existCon flag, hashes the archive, picks the env script and GPUs from the file
 * name, then creates and starts the container. startContainer chains testDecompress, testCheckDir,
 * testEnvConfig and testGenFingerprint; each one calls an endpoint under httpUrl and polls
 * ReceiveMessageUtil until a SHUTDOWN reply. upload runs the authorization step in the same way,
 * and getLogFile and callFingerprintFile serve files to the client. DataManager holds the state
 * shared between calls: existCon, containerId and lastName.
 */
package com.mitedor.self.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.mitedor.self.aspect.DockerClientSingleton;
import com.mitedor.self.domain.request.DataManager;
import com.mitedor.self.domain.request.SelfRequestVO;
import com.mitedor.self.enums.MsgEnum;
import com.mitedor.self.service.SelfResultService;
import com.mitedor.self.util.EncryptUtil;
import com.mitedor.self.util.OkHttpUtil;
import com.mitedor.self.util.ReceiveMessageUtil;
import com.mitedor.self.util.SendSocketUtil;
import com.zd.dockerceping.service.CepingDockerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SelfResultServiceImpl implements SelfResultService {

    private static final Logger log = LoggerFactory.getLogger(SelfResultServiceImpl.class);

    /**
     * Passed as the second argument of sendSocketMsg: DATA is used for stage results such as
     * success or failure, MSG for progress and log text.
     */
    private static final String DATA = "data";
    private static final String MSG = "msg";
    private static final String FLAG = "flag";

    /**
     * Base URL that endpoint paths such as "self/decompress" are appended to directly, so it must
     * end with a slash.
     */
    @Value("${http.other}")
    private String httpUrl;

    /**
     * Comma-separated bind list, split into one entry per element before container creation.
     */
    @Value("${container.binds}")
    private String containerBinds;

    /**
     * Comma-separated env prefixes; createContainer appends values to entries 0, 2, 3 and 4, so at
     * least five entries are required or indexing fails.
     */
    @Value("${container.envs}")
    private String containerEnvs;

    @Autowired
    private ExecDockerTask execDockerTask;

    @Autowired
    private SendSocketUtil sendSocketUtil;

    /**
     * Prefix joined directly with name + ".st" to build log paths, so a directory value needs its
     * trailing separator.
     */
    @Value("${ceping.logs}")
    private String cepingLogs;

    /**
     * Together with execCmd1, sent as a single command array to the container right after it
     * starts.
     */
    @Value("${container.execCmd[0]}")
    private String execCmd0;

    @Value("${container.execCmd[1]}")
    private String execCmd1;

    /**
     * Fetched once per bean from the singleton and reused for every Docker call in this class.
     */
    private final DockerClient dockerClient = DockerClientSingleton.getDockerClient();


    /**
     * Shared by every instance; only callFingerprintFile uses it, while the other HTTP calls go
     * through OkHttpUtil.
     */
    private static final OkHttpClient client = new OkHttpClient();

    @Override
    public void createContainer(SelfRequestVO requestVO) throws Exception {
        // existCon allows one container at a time; it is set before any work, and the failure
        // paths reset it so a later request can start.
        log.info("existCon ======= " + DataManager.isExistCon());
        if (DataManager.isExistCon()) {
            sendSocketUtil.sendSocketMsg("当前已有存在的容器，请关闭后再进行测试", MSG);
            throw new RuntimeException("当前已有存在的容器，请关闭后再进行测试");
        }
        DataManager.setExistCon(true);

        String imageName = requestVO.getImageName();
        String imagePath = requestVO.getImagePath();
        String[] imgStrs = imagePath.split("/");

        // The last path segment, e.g. "/up/vehicle_a_v2.tar" gives "vehicle_a_v2.tar"; it names
        // the log file and drives the env and GPU choice below.
        String lastName = imgStrs[imgStrs.length - 1];
        //初始化容器名称
        String containerName = "selftest" + "-" + System.currentTimeMillis();
        DataManager.setData(lastName);
        DataManager.setLastName(lastName);
        //重建本次运行的.st日志文件
        recreateLogFile(lastName);

        sendSocketUtil.sendSocketMsg(MsgEnum.IMAGE_MSG.formatMessage(imageName), MSG);

        sendSocketUtil.sendSocketMsg(MsgEnum.PATH_MSG.formatMessage(imagePath), MSG);
        sendSocketUtil.sendSocketMsg(MsgEnum.MD5_CACLING.getMsg(), MSG);
        //计算上传文件的MD5值
        String md5 = EncryptUtil.calculateMD5(imagePath);
        sendSocketUtil.sendSocketMsg(MsgEnum.MD5_MSG.formatMessage(md5), MSG);
        DataManager.setFileMd5(md5);

        //根据文件名选择环境配置文件和GPU
        String envFileName = "";
        String[] gpus;
        // Example: "vehicle_x.tar" gives vehicle.py on GPU 0, "1n1_x.tar" gives face1n1.py on GPUs
        // 0 and 1, and any other name gives cluster.py on GPUs 0 and 1.
        if (StringUtils.startsWith(lastName, "vehicle_")) {
            envFileName = "vehicle.py";
            gpus = new String[]{"0"};
        } else {
            if (StringUtils.startsWith(lastName, "1n1_")) {
                envFileName = "face1n1.py";
            } else {
                envFileName = "cluster.py";
            }
            gpus = new String[]{"0", "1"};
        }
        String[] extraHosts = new String[]{};
        // The greedy ".*" backs up to the last underscore, so "/up/vehicle_a_v2.tar.gz" yields
        // version "v2"; a path without an underscore or a matching extension leaves version empty.
        Pattern pattern = Pattern.compile(".*_(.*?)\\.(tar|tar\\.gz|tgz)$");
        Matcher matcher = pattern.matcher(imagePath);
        String version = "";
        if (matcher.find()) {
            version = matcher.group(1);
        }

        String[] binds = containerBinds.split(",");
        String[] envs = containerEnvs.split(",");
        // Values are appended to the configured prefixes; entry 1 is passed through unchanged.
        envs[0] = envs[0] + envFileName;
        envs[2] = envs[2] + version;
        envs[3] = envs[3] + lastName;
        envs[4] = envs[4] + "video,compute,utility";
        String containerId = "";
        try {
            //创建容器
            containerId = CepingDockerUtils.createContainer(dockerClient, imageName, containerName, 8081, 8081, binds, envs, gpus, extraHosts);
            log.info("containerId：{}", containerId);
            DataManager.setContainerId(containerId);
        } catch (Exception e) {
            e.printStackTrace();
            DataManager.setExistCon(false);
            throw e;
        }
        //启动容器
        startContainer(containerId);

    }

    /**
     * Deletes any old log for this archive and creates an empty one; every failure is only logged,
     * so createContainer continues either way.
     */
    public void recreateLogFile(String lastName) {
        try {
            // 创建文件对象
            File file = logFile(lastName);

            // 检查文件是否存在，并尝试删除
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    log.info("文件删除成功：" + lastName + ".st");
                } else {
                    log.info("无法删除文件：" + lastName + ".st");
                }
            }

            // 创建新文件
            boolean created = file.createNewFile();
            if (created) {
                log.info("新文件创建成功：" + lastName + ".st");
            } else {
                log.info("无法创建新文件：" + lastName + ".st");
            }

        } catch (IOException e) {
            log.info("创建新文件时出现异常：" + e.getMessage());
        }
    }

    /**
     * Rejects names that resolve outside the log directory: with cepingLogs "/logs/", name "a"
     * gives "/logs/a.st", whose parent "/logs" matches, while "../b" gives "/b.st", whose parent
     * "/" does not, so it throws IOException.
     */
    private File logFile(String name) throws IOException {
        File file = new File(cepingLogs + name + ".st");
        File logDir = new File(cepingLogs + "_.st").getCanonicalFile().getParentFile();
        if (!Objects.equals(file.getCanonicalFile().getParentFile(), logDir)) {
            throw new IOException("invalid log file name: " + name);
        }
        return file;
    }

    /**
     * 启动容器，请同步运行
     *
     * @param containerId 容器ID
     */
    public void startContainer(String containerId) throws IOException {
        // Every exception, including the RuntimeExceptions thrown by the chained test steps, is
        // caught here, clears existCon and is not rethrown.
        try {
            //启动容器
            CepingDockerUtils.startContainer(dockerClient, containerId);
            //在容器中执行配置命令
            CepingDockerUtils.execCmd(dockerClient, containerId, new String[]{execCmd0, execCmd1});

            sendSocketUtil.sendSocketMsg("开始初始化,请稍等", DATA);
            //等待10s
            Thread.sleep(10000L);

            // Starts the chain decompress, checkDir, envConfig, genFingerprint; each step calls
            // the next one when its own loop ends.
            testDecompress();
        } catch (Exception e) {
            DataManager.setExistCon(false);
            e.printStackTrace();
        }

    }

    /**
     * 函数描述: 授权文件上传
     */
    @Async("simpleAsync")
    @Override
    public void upload(File file) throws IOException {
        // Runs on the "simpleAsync" executor, so the caller returns at once while this loop polls
        // every 100 ms; replies are read as "TYPE:payload".
        try {
            OkHttpUtil.postFile(httpUrl + "self/authorize", file);
            while (true) {
                String response = ReceiveMessageUtil.receiveMessageCycle();
                if (!StringUtils.isEmpty(response)) {
                    log.info(response);
                    // Example: "AUTH_OK:done" sends AUTH_UP_MSG as DATA, and the check below also
                    // sends "done" as MSG.
                    if (response.split(":")[0].equals("AUTH_OK")) {
                        sendSocketUtil.sendSocketMsg(MsgEnum.AUTH_UP_MSG.getMsg(), DATA);
                    }
                    // "INFO_LOG%!%text" forwards only "text" to the client.
                    if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                        sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                    }
                    if (response.split(":")[0].equals("AUTH_OK") || response.split(":")[0].equals("AUTH_START")) {
                        sendSocketUtil.sendSocketMsg(response.split(":")[1], MSG);
                    }
                    // This RuntimeException is not caught by the IOException branch below, so it
                    // leaves the method, though finally still clears existCon.
                    if (response.split(":")[0].equals("ERROR")) {
                        sendSocketUtil.sendSocketMsg("授权失败", DATA);
                        throw new RuntimeException("运行中存在异常，已停止");
                    }
                    // On SHUTDOWN the stop is requested asynchronously, followed by a fixed 10 s
                    // wait before success is reported and the loop exits.
                    if (response.split(":")[0].equals("SHUTDOWN")) {
                        String containerId = DataManager.getContainerId();
                        sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER.getMsg(), MSG);
                        execDockerTask.stopContainerAsync(dockerClient, containerId);
                        //等待10s
                        Thread.sleep(10000L);
                        sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER_SUCCESS.getMsg(), MSG);
                        sendSocketUtil.sendSocketMsg(MsgEnum.INIT_SUCCESS.getMsg(), DATA);
                        sendSocketUtil.sendSocketMsg("初始化完成，请点击功能测试按钮开始测试", MSG);
                        break;
                    }
                }
                Thread.sleep(100L);
            }

        } catch (IOException e) {
            sendSocketUtil.sendSocketMsg("授权文件上传失败", DATA);
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // Clears existCon after every way of leaving, so a new container can be created once
            // authorization ends.
            DataManager.setExistCon(false);
        }

    }

    /**
     * 函数描述: 解压测试
     */
    @Override
    public void testDecompress() {
        try {
            // The GET only triggers the step; its outcome arrives as polled messages, and the loop
            // exits only on SHUTDOWN or an exception.
            OkHttpUtil.get(httpUrl + "self/decompress");
            //TODO 校验文件数量
            while (true) {
                String response = ReceiveMessageUtil.receiveMessageCycle();
                if (!StringUtils.isEmpty(response)) {
                    //PROGRESSNUM :进度
                    if (response.split(":")[0].equals("PROGRESSNUM")) {
                        sendSocketUtil.sendSocketMsg("解压缩完成", DATA);
                        sendSocketUtil.sendSocketMsg(response.split(":")[1], MSG);
                    }
                    //打印log日志
                    if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                        sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                    }
                    if (response.split(":")[0].equals("ERROR")) {
                        sendSocketUtil.sendSocketMsg("解压缩失败，已停止", DATA);
                        throw new RuntimeException("运行中存在异常，已停止");
                    }
                    if (response.split(":")[0].equals("SHUTDOWN")) {
                        log.info("解压结束");
                        break;
                    }
                }
                Thread.sleep(100L);
            }

        } catch (IOException e) {

            DataManager.setExistCon(false);
            e.printStackTrace();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Reached after the loop breaks on SHUTDOWN, passing control to the directory check.
        testCheckDir();

    }

    public void testCheckDir() {
        try {
            // Same polling protocol as testDecompress; PROGRESSNUM sends the success DATA message
            // and then the payload as MSG.
            OkHttpUtil.get(httpUrl + "self/checkDir");
            //TODO 校验文件数量
            while (true) {
                String response = ReceiveMessageUtil.receiveMessageCycle();
                if (!StringUtils.isEmpty(response)) {
                    //PROGRESSNUM :进度
                    if (response.split(":")[0].equals("PROGRESSNUM")) {
                        sendSocketUtil.sendSocketMsg("文件检查成功", DATA);
                    }
                    //打印log日志
                    if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                        sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                    }
                    if (response.split(":")[0].equals("PROGRESSNUM")) {
                        sendSocketUtil.sendSocketMsg(response.split(":")[1], MSG);
                    }
                    if (response.split(":")[0].equals("ERROR")) {
                        sendSocketUtil.sendSocketMsg("文件检查失败，已停止", DATA);
                        throw new RuntimeException("文件检查失败，已停止");
                    }
                    if (response.split(":")[0].equals("SHUTDOWN")) {
                        log.info("文件检查结束");
                        break;
                    }
                }
                Thread.sleep(100L);
            }

        } catch (IOException e) {
            // Here an HTTP failure clears existCon and rethrows, which ends the chain at
            // startContainer's catch.
            DataManager.setExistCon(false);
            throw new RuntimeException("http请求失败");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        testEnvConfig();
    }

    public void testEnvConfig() {

        try {
            OkHttpUtil.get(httpUrl + "self/envConfig");
            //发送运行环境配置请求
            while (true) {
                String response = ReceiveMessageUtil.receiveMessageCycle();
                if (!StringUtils.isEmpty(response)) {
                    log.info(response);
                    //AUTH_OK ：环境配置成功
                    if (response.split(":")[0].equals("AUTH_OK")) {
                        sendSocketUtil.sendSocketMsg("执行envConf成功", DATA);
                    }
                    //打印log日志
                    if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                        sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                    }
                    if (response.split(":")[0].equals("AUTH_OK")) {
                        sendSocketUtil.sendSocketMsg(response.split(":")[1], MSG);
                    }
                    if (response.split(":")[0].equals("ERROR")) {
                        sendSocketUtil.sendSocketMsg("执行环境脚本失败，已停止", DATA);
                        throw new RuntimeException("执行环境脚本失败，已停止");
                    }
                    if (response.split(":")[0].equals("SHUTDOWN")) {
                        log.info("环境配置结束");
                        break;
                    }
                }
                Thread.sleep(100L);
            }

        } catch (IOException e) {
            DataManager.setExistCon(false);
            throw new RuntimeException("http请求失败");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Fingerprint generation is the last step of the chain started by startContainer.
        testGenFingerprint();


    }

    public void testGenFingerprint() {
        try {
            OkHttpUtil.get(httpUrl + "self/genFingerprint");
            //创建指纹文件
            while (true) {
                String response = ReceiveMessageUtil.receiveMessageCycle();
                if (!StringUtils.isEmpty(response)) {
                    //NEED_AUTH :指纹文件已生成，需要授权
                    if (response.split(":")[0].equals("NEED_AUTH")) {
                        sendSocketUtil.sendSocketMsg("指纹文件生成成功", DATA);
                    }
                    //打印log日志
                    if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                        sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                    }
                    if (response.split(":")[0].equals("NEED_AUTH")) {
                        sendSocketUtil.sendSocketMsg(response.split(":")[1], MSG);
                    }
                    // AUTH_OK means no authorization is needed, so initialization is reported
                    // complete and the container is stopped synchronously here, followed by a 10 s
                    // wait.
                    if (response.split(":")[0].equals("AUTH_OK")) {
                        sendSocketUtil.sendSocketMsg("不需要授权", DATA);
                        sendSocketUtil.sendSocketMsg(MsgEnum.INIT_SUCCESS.getMsg(), DATA);

                        sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER.getMsg(), MSG);
                        //停止容器
                        CepingDockerUtils.stopContainer(dockerClient, DataManager.getContainerId());
                        //等待10s
                        Thread.sleep(10000L);
                        sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER_SUCCESS.getMsg(), MSG);
                        sendSocketUtil.sendSocketMsg("初始化完成，请点击功能测试按钮开始测试", MSG);
                    }
                    if (response.split(":")[0].equals("SHUTDOWN")) {
                        log.info("指纹文件结束");
                        break;
                    }
                }
                Thread.sleep(100L);
            }

        } catch (IOException e) {
            DataManager.setExistCon(false);
            throw new RuntimeException("http请求失败");
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 函数描述: 获取处理后的日志文件
     */
    @Override
    public ResponseEntity<FileSystemResource> getLogFile() {
        Path path;
        try {
            // The file is found through the lastName set by createContainer; a name rejected by
            // logFile gives 404 just like a missing file.
            path = logFile(DataManager.getLastName()).toPath();
        } catch (IOException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // 检查文件是否存在
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            // 文件不存在，返回404 Not Found响应
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // 创建一个FileSystemResource对象，表示文件系统资源
        FileSystemResource resource = new FileSystemResource(path.toFile());

        // The file is streamed as a download, and its name is also copied into a plain "filename"
        // header for the client to read.
        try {
            // 构建HTTP响应
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_OCTET_STREAM) // 设置响应内容类型为二进制流
                    .contentLength(resource.contentLength()) // 设置响应内容长度
                    .header("Content-Disposition", "attachment; filename=\"" + path.getFileName() + "\"") // 设置Content-Disposition头部
                    .header("filename", path.getFileName().toString())
                    .body(resource); // 设置响应体
        } catch (IOException e) {
            // 捕获IOException，表示文件读取出错，抛出运行时异常
            throw new RuntimeException(e);
        }
    }

    /**
     * 函数描述: 获取指纹文件
     */
    @Override
    public ResponseEntity<byte[]> callFingerprintFile() throws IOException {
        // The client is told to wait for an authorization upload before the fingerprint is fetched
        // from the container service.
        sendSocketUtil.sendSocketMsg("等待上传授权文件", DATA);
        // 设置目标URL
        String apiUrl = httpUrl + "self/fingerprint-file";

        // 构建Okhttp请求
        Request request = new Request.Builder()
                .url(apiUrl)
                .build();

        // 发送HTTP请求并获取响应
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status becomes an IOException; try-with-resources closes the response on
            // every path.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            // 获取响应中的文件名
            String filename = response.header("Content-Disposition").replaceFirst("attachment; filename=", "");

            // 去除文件名中的"attachment;filename="
            filename = filename.replaceAll("attachment;filename=", "");

            // 提取文件字节
            byte[] fileBytes = response.body().bytes();
            // 返回文件和文件名给前端
            return ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                    .header("filename", filename)
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .body(fileBytes);
        }
    }

    /**
     * 函数描述: 获取容器列表
     */
    public List<String> listContainers() {

        // 调用listContainers方法来获取容器列表
        List<Container> containers = CepingDockerUtils.listContainers(dockerClient, false);

        // Each Container is turned into its toString text.
        return containers.stream().map(Objects::toString).collect(Collectors.toList());
    }


}
