/*
 * Boots the Spring application for the self-test service with async methods and WebSocket support
 * enabled. It defines the "simpleAsync" executor that @Async("simpleAsync") methods run on, and
 * mounts the injected SendSocketUtil bean as the WebSocket handler at /websocket.
 */
package com.mitedor.self;

import com.mitedor.self.util.SendSocketUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * @description: 用户自测服务
 */
@SpringBootApplication
@EnableAsync
@EnableWebSocket
public class Application implements WebSocketConfigurer {

    @Autowired
    private SendSocketUtil sendSocketUtil;

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    @Bean
    public SimpleAsyncTaskExecutor simpleAsync() {
        // SimpleAsyncTaskExecutor starts a new thread for each task instead of pooling, so every
        // async call runs on its own thread named with this prefix.
        return new SimpleAsyncTaskExecutor("simpleAsync-");
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(sendSocketUtil, "/websocket");
    }

}
