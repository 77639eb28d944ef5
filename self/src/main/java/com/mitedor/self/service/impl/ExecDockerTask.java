/*
 * Runs the functional test of a submitted package over a requested number of rounds. Each round
 * starts the stored container, runs two configured commands in it, asks an HTTP service to restart
 * the environment and then to evaluate the round, and stops the container again. restartEnv and
 * execPy each send a GET, then poll ReceiveMessageUtil every 100 ms and relay log lines to the
 * browser through SendSocketUtil until a SHUTDOWN message arrives. When the loop ends, addRes
 * sends a pass or fail verdict with an encrypted hash, and the stored container id is cleared.
 */
package com.mitedor.self.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.mitedor.self.aspect.DockerClientSingleton;
import com.mitedor.self.domain.request.DataManager;
import com.mitedor.self.enums.MsgEnum;
import com.mitedor.self.util.EncryptUtil;
import com.mitedor.self.util.OkHttpUtil;
import com.mitedor.self.util.ReceiveMessageUtil;
import com.mitedor.self.util.SendSocketUtil;
import com.zd.dockerceping.service.CepingDockerUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ExecDockerTask {

    private static final Logger log = LoggerFactory.getLogger(ExecDockerTask.class);

    @Value("${http.other}")
    private String httpUrl;

    @Value("${container.execCmd[0]}")
    private String execCmd0;

    @Value("${container.execCmd[1]}")
    private String execCmd1;

    @Autowired
    private SendSocketUtil sendSocketUtil;

    /**
     * Kind tags for sendSocketMsg: DATA carries milestones such as start, round and verdict, and
     * MSG carries progress and log lines.
     */
    private final static String DATA = "data";
    private final static String MSG = "msg";
    private final static String FLAG = "flag";

    /**
     * Fetched when Spring constructs this bean, so the shared Docker client is created at that
     * point.
     */
    private final DockerClient dockerClient = DockerClientSingleton.getDockerClient();

    @Async("simpleAsync")
    public void stopContainerAsync(DockerClient dockerClient, String containerId){

        try {
            long startTime = System.currentTimeMillis();
            CepingDockerUtils.stopContainer(dockerClient,containerId);
            long endTime = System.currentTimeMillis();
            log.info("stopContainerAsync cost time: {} ms",(endTime-startTime));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The HTTP caller returns at once while the rounds run on a separate thread. For example, "60"
     * runs rounds 0 to 59, while "49", "76" or "abc" are rejected with a message and nothing runs.
     */
    @Async("simpleAsync")
    public void cycleTest(String cycle){

        String containerId = DataManager.getContainerId();
        if (StringUtils.isEmpty(containerId)){
            sendSocketUtil.sendSocketMsg("功能测试已结束，请重新初始化", MSG);
            return;
        }
        boolean exceptionThrown = false;

        if (!cycle.matches("\\d+") || Integer.parseInt(cycle) < 50 || Integer.parseInt(cycle) > 75){
            sendSocketUtil.sendSocketMsg("请重新输入50到75间正整数", MSG);
            return;
        }

        sendSocketUtil.sendSocketMsg("开始执行功能测试",DATA);

        for (int i=0; i<Integer.parseInt(cycle); i++){
            try {

                sendSocketUtil.sendSocketMsg("容器正在启动中，请稍后...", MSG);
                CepingDockerUtils.startContainer(dockerClient, containerId);
                CepingDockerUtils.execCmd(dockerClient, containerId,new String[]{execCmd0,execCmd1});
                Thread.sleep(10000);
                sendSocketUtil.sendSocketMsg(MsgEnum.CYCLE_START.formatMessage(i), MSG);

                restartEnv();

                execPy(i);


            }catch (Exception e){
                e.printStackTrace();
                exceptionThrown = true;
                break;
            }finally {

                // Runs after every round, including a failed one, so the next round always finds
                // the container stopped; an interrupted wait is rethrown as a RuntimeException.
                sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER.formatMessage(i), MSG);
                try {
                    CepingDockerUtils.stopContainer(dockerClient, containerId);
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                sendSocketUtil.sendSocketMsg(MsgEnum.STOP_CONTAINER_SUCCESS.formatMessage(i), MSG);
            }

        }

        // The verdict and the reset run once after the loop, so a later cycleTest call is rejected
        // until a container id is stored again.
        addRes(exceptionThrown);
        DataManager.setContainerId("");
        DataManager.setExistCon(false);
        sendSocketUtil.sendSocketMsg(MsgEnum.CYCLE_END.getMsg(),DATA);
    }

    /**
     * Sends the restart request, then blocks until a message whose text before the first colon is
     * SHUTDOWN arrives; "INFO_LOG%!%loading" is relayed as "loading".
     */
    public void restartEnv() throws Exception {
        OkHttpUtil.get(httpUrl+"extra/envRestart");
        while (true) {
            // 接收消息, 通道模型：生产者消费者模型
            String response = ReceiveMessageUtil.receiveMessageCycle();
            if (!StringUtils.isEmpty(response)) {
                // 转发日志消息
                if (StringUtils.startsWith(response, "INFO_LOG%!%")) {
                    sendSocketUtil.sendSocketMsg(response.split("%!%")[1], MSG);
                }
                // 收到SHUTDOWN表示重启完成
                if (response.split(":")[0].equals("SHUTDOWN")) {
                    break;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * Starts the evaluation of round i and reads messages until SHUTDOWN, matching on the text
     * before the first colon. DONE_FULL_ and DONE_SIMPLE_ also announce the round as DATA, and
     * these and EVAL_START relay the text after the colon, so "EVAL_START:ready" sends "ready".
     */
    public void execPy(int i) throws Exception {
        OkHttpUtil.get(httpUrl+"self/eval?cycle="+i);
        while (true) {
            // 接收消息, 通道模型：生产者消费者模型
            String res = ReceiveMessageUtil.receiveMessageCycle();
            if (!StringUtils.isEmpty(res)) {
                // 执行结果是:DONE_FULL_或DONE_SIMPLE_
                if (res.split(":")[0].equals("DONE_FULL_") || res.split(":")[0].equals("DONE_SIMPLE_")){
                    sendSocketUtil.sendSocketMsg("第"+i+"轮执行",DATA);
                }

                if(res.split(":")[0].equals("DONE_FULL_") || res.split(":")[0].equals("DONE_SIMPLE_") || res.split(":")[0].equals("EVAL_START")){
                    sendSocketUtil.sendSocketMsg( res.split(":")[1],MSG);
                }
                if (StringUtils.startsWith(res, "INFO_LOG%!%")) {
                    if (StringUtils.startsWith(res, "INFO_LOG%!%标准错误")) {
                        // Standard-error log lines go to ReceiveMessageUtil.sendMessage instead of
                        // the socket.
                        ReceiveMessageUtil.sendMessage(res);
                    } else {
                        sendSocketUtil.sendSocketMsg(res.split("%!%")[1],MSG);
                    }
                }
                // 执行出错：转发临时错误日志后停止
                if (res.split(":")[0].equals("ERROR")) {

                    // Each line of this file is relayed as its text after %!%, and the file is
                    // deleted. The exception thrown next makes cycleTest stop the container and
                    // record a failure.
                    Path path = Paths.get("/workspace/temp.txt");
                    if(Files.exists(path)){
                        try (Stream<String> lines = Files.lines(path)){
                            List<String> lineList = lines.collect(Collectors.toList());
                            for (String line:lineList){
                                sendSocketUtil.sendSocketMsg(line.split("%!%")[1], MSG);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        Files.delete(path);
                    }

                    sendSocketUtil.sendSocketMsg("第"+i+"轮执行失败，已停止", MSG);
                    throw new RuntimeException("运行中存在异常，已停止");
                }
                // 收到SHUTDOWN表示本轮执行完成
                if (res.split(":")[0].equals("SHUTDOWN")) {
                    break;
                }
            }
            Thread.sleep(100);
        }
    }

    /**
     * The hash is the MD5 of the stored file MD5 plus a fixed success or failure suffix, so a pass
     * and a fail give different values for the same package. The text "<verdict>MD5:<hash>" is
     * encrypted with the public key in encrypt/publicKey.pem and sent through sendEncryptLog, and
     * any error is only printed.
     */
    public void addRes(boolean exceptionThrown){
        try {
            String str = "";
            String msg = "";
            if (exceptionThrown){
                String failStr = DataManager.getFileMd5() + "LIANDUNFAIL";
                str = EncryptUtil.md5Encry(failStr);
                msg = "功能测试失败";
                sendSocketUtil.sendSocketMsg(msg, DATA);
            } else {
                String successStr = DataManager.getFileMd5() + "LIANDUNSUCCESS";
                str = EncryptUtil.md5Encry(successStr);
                msg = "功能测试通过";
                sendSocketUtil.sendSocketMsg(msg, DATA);
            }

            String logMsg = msg + "MD5:" + str;
            sendSocketUtil.sendEncryptLog(EncryptUtil.encrypt(logMsg,EncryptUtil.getPublicKeyFromFile("encrypt/publicKey.pem")));

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
