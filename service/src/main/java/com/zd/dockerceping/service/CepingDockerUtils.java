/*
 * Static helpers wrapping docker-java calls, with no state besides the logger. dockerClient builds
 * a client over an Apache HTTP transport and checks it with one daemon query, and every other
 * method takes that client as its first argument. createContainer returns the container id that
 * startContainer, execCmd, stopContainer and removeContainer then take.
 */
package com.zd.dockerceping.service;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.ExecCreateCmdResponse;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.DeviceRequest;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.core.command.ExecStartResultCallback;
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient;
import com.github.dockerjava.transport.DockerHttpClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CepingDockerUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CepingDockerUtils.class);

    public static DockerClient dockerClient(String dockerHost, Duration connectionTimeout,
            Duration responseTimeout) {
        // Starts from the library's default settings and overrides only the host, so the SSL
        // settings come from those defaults.
        DockerClientConfig config = DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withDockerHost(dockerHost).build();

        // The pool allows up to 100 connections, and the two timeouts come from the caller.
        DockerHttpClient httpClient = new ApacheDockerHttpClient.Builder()
                .dockerHost(config.getDockerHost()).sslConfig(config.getSSLConfig())
                .maxConnections(100).connectionTimeout(connectionTimeout)
                .responseTimeout(responseTimeout).build();
        DockerClient dockerClient = DockerClientImpl.getInstance(config, httpClient);
        // One round trip to the daemon, so an unreachable host shows up here rather than on the
        // first real command.
        Info info = dockerClient.infoCmd().exec();
        if (LOG.isDebugEnabled()) {
            LOG.debug("docker的环境信息\n{}", info);
        }
        return dockerClient;
    }

    public static List<Container> listContainers(DockerClient dockerClient, boolean showAll) {
        return dockerClient.listContainersCmd().withShowAll(showAll).exec();
    }

    public static String createContainer(DockerClient dockerClient, String imageName,
            String containerName, Map<Integer, Integer> portMap, String[] binds, String[] envs,
            String[] gpuIndex, String[] extraHosts) {
        Ports portBindings = new Ports();
        // Keys are passed to bindPort and values to ExposedPort.tcp, so an entry 8080→80 exposes
        // TCP 80 and binds it to host port 8080.
        portMap.forEach((innerPort, outerPort) -> {
            ExposedPort exposedPort = ExposedPort.tcp(outerPort);
            Ports.Binding binding = Ports.Binding.bindPort(innerPort);
            PortBinding portBinding = new PortBinding(binding, exposedPort);
            portBindings.add(portBinding);
        });

        // Requests only the GPUs named in gpuIndex, with capability "gpu", count 0 and an empty
        // driver; gpuIndex {"0","2"} asks for devices 0 and 2.
        List<String> capabilityGpu = Collections.singletonList("gpu");
        List<List<String>> capabilities = Collections.singletonList(capabilityGpu);
        // Arrays.asList and Arrays.stream throw NullPointerException on a null array, so gpuIndex
        // and binds must be non-null, though they may be empty.
        List<String> deviceIds = Arrays.asList(gpuIndex);
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.withDriver("").withCount(0).withDeviceIds(deviceIds)
                .withOptions(Collections.emptyMap()).withCapabilities(capabilities);
        List<DeviceRequest> deviceRequests = Collections.singletonList(deviceRequest);

        // Each bind string is parsed by Bind.parse, which throws on text it cannot parse.
        List<Bind> bindList = Arrays.stream(binds).map(Bind::parse).collect(Collectors.toList());
        // The container runs privileged, sharing the host's network and IPC namespaces. Its
        // exposed ports are taken from the binding keys, so each exposed port has a binding.
        CreateContainerCmd createContainerCmd = dockerClient.createContainerCmd(imageName)
                .withName(containerName).withHostConfig(
                        HostConfig.newHostConfig().withNetworkMode("host")
                                .withExtraHosts(extraHosts).withPortBindings(portBindings)
                                .withPrivileged(true).withIpcMode("host").withBinds(bindList)
                                .withDeviceRequests(deviceRequests))
                .withExposedPorts(new ArrayList<>(portBindings.getBindings().keySet()))
                .withEnv(envs);
        // The container is only created; it is not running until startContainer is called with
        // this id.
        return createContainerCmd.exec().getId();
    }

    /**
     * Single-port form that wraps the pair in a one-entry map with the same key and value order as
     * above.
     */
    public static String createContainer(DockerClient dockerClient, String imageName,
            String containerName, int outerPort, int innerPort, String[] binds, String[] envs,
            String[] gpuIndex, String[] extraHosts) {
        return createContainer(dockerClient, imageName, containerName,
                Collections.singletonMap(innerPort, outerPort), binds, envs, gpuIndex, extraHosts);
    }

    public static void startContainer(DockerClient dockerClient, String id) {
        dockerClient.startContainerCmd(id).exec();
    }

    /**
     * The exec attaches stdout and streams output to System.out and System.err, and
     * awaitCompletion blocks until the command ends.
     */
    public static void execCmd(DockerClient dockerClient, String id, String... cmd) {
        ExecCreateCmdResponse execCreateCmdResponse =
                dockerClient.execCreateCmd(id).withAttachStdout(true).withCmd(cmd).exec();
        try {
            dockerClient.execStartCmd(execCreateCmdResponse.getId()).withDetach(true)
                    .exec(new ExecStartResultCallback(System.out, System.err)).awaitCompletion();
        } catch (InterruptedException e) {
            // An interrupt is logged and the method returns normally, so callers cannot tell that
            // the command was cut short.
            LOG.error("执行docker中命令出错", e);
        }
    }

    /**
     * Thin wrapper over the library command with no extra options.
     */
    public static void removeContainer(DockerClient dockerClient, String containerId) {
        dockerClient.removeContainerCmd(containerId).exec();
    }

    public static void stopContainer(DockerClient dockerClient, String containerId) {
        dockerClient.stopContainerCmd(containerId).exec();
    }
}
