/*
 * Listening starts once Spring has injected message.port. Each accepted connection gets its own
 * reader thread, and every reader feeds one static queue, so lines from all senders mix in arrival
 * order. They are read back through the static receiveMessageCycle. stop closes the server socket,
 * and that ends the accept loop. sendMessage uses neither the queue nor the socket; it only
 * appends to a file.
 */
package com.mitedor.self.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @description: 消息通道, 通道模型：生产者消费者模型。
 * 容器内测评服务以UTF-8文本行经TCP发送消息，监听线程按到达顺序放入队列（生产者），
 * receiveMessageCycle 非阻塞地取出下一条（消费者）。
 */
@Component
public class ReceiveMessageUtil {

    private static final Logger log = LoggerFactory.getLogger(ReceiveMessageUtil.class);

    /**
     * No capacity is given, so the bound is Integer.MAX_VALUE. Lines stay queued until they are
     * polled; no code here clears the queue.
     */
    private static final BlockingQueue<String> QUEUE = new LinkedBlockingQueue<>();

    //临时错误日志
    private static final Path TEMP_LOG = Paths.get("/workspace/temp.txt");

    @Value("${message.port}")
    private int port;

    private ServerSocket serverSocket;

    @PostConstruct
    public void start() throws IOException {
        // A backlog of 50 and the loopback address mean only processes on this host can connect.
        // If the port is already taken, this throws and the bean is not created.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread listener = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // One thread per connection keeps a slow sender from holding up accept. The
                    // thread is created inside the daemon listener, so it inherits daemon status.
                    new Thread(() -> read(socket), "message-reader").start();
                } catch (IOException e) {
                    // stop's close makes a blocked accept throw. This check keeps that normal
                    // shutdown out of the error log, and the loop condition then ends the loop.
                    if (!serverSocket.isClosed()) {
                        log.error("消息通道接收连接出错", e);
                    }
                }
            }
        }, "message-listener");
        listener.setDaemon(true);
        listener.start();
        log.info("消息通道监听端口 {}", port);
    }

    private void read(Socket socket) {
        // Both the reader and the socket are closed once the sender closes its end and readLine
        // returns null. readLine strips \n or \r\n, so the queued lines carry no terminator.
        try (socket; BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                QUEUE.add(line);
            }
        } catch (IOException e) {
            log.error("消息通道读取出错", e);
        }
    }

    @PreDestroy
    public void stop() throws IOException {
        serverSocket.close();
    }

    /**
     * 取出下一条消息，没有消息时返回null，不阻塞
     */
    public static String receiveMessageCycle() {
        // Never waits. An empty queue gives null, and the caller must poll again later.
        return QUEUE.poll();
    }

    /**
     * 将一条消息写入临时错误日志
     */
    public static void sendMessage(String msg) throws IOException {
        Files.createDirectories(TEMP_LOG.getParent());
        // Adds the platform line separator after msg and creates the file on first use; /workspace
        // is created first if it is missing.
        Files.write(TEMP_LOG, List.of(msg), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
