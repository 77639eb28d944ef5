/*
 * The WebSocket callbacks keep the set of open page sessions. sendSocketMsg wraps each message as
 * JSON with the fields type and msg, sends it to every session, and then appends the raw text to
 * the .st log of the current run. sendEncryptLog writes only to that log. The log file is named
 * after DataManager.getData(), and nothing is written while that is null.
 */
package com.mitedor.self.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mitedor.self.domain.request.DataManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * @description: 将消息推送到页面(WebSocket /websocket)，并写入本次运行的.st日志
 */
@Component
public class SendSocketUtil extends TextWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(SendSocketUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A concurrent set lets sessions join and leave on WebSocket threads while sendSocketMsg
     * iterates. The iteration sees a weakly consistent view and never throws
     * ConcurrentModificationException.
     */
    private final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();

    @Value("${ceping.logs}")
    private String cepingLogs;

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        sessions.add(session);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        sessions.remove(session);
    }

    /**
     * @param msg  消息内容
     * @param type data：步骤状态，msg：日志
     */
    public void sendSocketMsg(String msg, String type) {
        TextMessage message;
        try {
            // Map.of rejects nulls, so a null msg or type throws NullPointerException here, before
            // any session or the log is touched.
            message = new TextMessage(MAPPER.writeValueAsString(Map.of("type", type, "msg", msg)));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        for (WebSocketSession session : sessions) {
            // A WebSocket session must not be sent on by two threads at once, so sends are
            // serialized per session. A failed send is only logged, and the remaining sessions
            // still receive the message.
            synchronized (session) {
                try {
                    if (session.isOpen()) {
                        session.sendMessage(message);
                    }
                } catch (IOException e) {
                    log.error("推送消息失败", e);
                }
            }
        }
        // The log line is written even when no page is connected.
        appendLog(msg);
    }

    /**
     * 将加密后的测试结果写入日志
     */
    public void sendEncryptLog(String encrypted) {
        appendLog(encrypted);
    }

    /**
     * Being synchronized keeps concurrent lines whole and in call order within a file.
     */
    private synchronized void appendLog(String line) {
        if (DataManager.getData() == null) {
            return;
        }
        try {
            // The path is built by plain concatenation, so ceping.logs needs its trailing
            // separator: with /tmp/logs/ and data pkg.tar, the file is /tmp/logs/pkg.tar.st.
            Path path = Paths.get(cepingLogs + DataManager.getData() + ".st");
            Files.createDirectories(path.getParent());
            Files.write(path, List.of(line), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            log.error("写入日志失败", e);
        }
    }
}
