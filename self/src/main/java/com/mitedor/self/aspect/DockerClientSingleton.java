/*
 * Lazily creates one DockerClient shared across the process, using double-checked locking on a
 * volatile static field. The first getDockerClient call builds the client through
 * CepingDockerUtils.dockerClient with 50 s and 501 s durations and registers a shutdown hook that
 * closes it. close() clears the field, so a later getDockerClient call builds a new client.
 */
package com.mitedor.self.aspect;

import com.github.dockerjava.api.DockerClient;
import com.zd.dockerceping.service.CepingDockerUtils;

import java.io.IOException;
import java.time.Duration;

public class DockerClientSingleton {

    private String host = "tcp://127.0.0.1:2345";

    private static volatile DockerClient dockerClient;

    public DockerClientSingleton(){
        // The constructor writes the static field itself; getDockerClient drops the new instance
        // and relies only on this assignment.
        dockerClient = CepingDockerUtils.dockerClient(host,
                Duration.ofSeconds(50),
                Duration.ofSeconds(501));
    }

    public static DockerClient getDockerClient(){
        if (dockerClient == null){
            synchronized (DockerClientSingleton.class){
                if (dockerClient == null){
                    new DockerClientSingleton();
                    registerShutdownHook();
                }
            }
        }
        return dockerClient;
    }

    // 添加关闭资源的方法
    public static synchronized void close() throws IOException {
        if (dockerClient != null){
            dockerClient.close();
            dockerClient = null;
        }
    }

    private static void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }));
    }
}
