/*
 * Holds user-facing progress messages as MessageFormat templates, which formatMessage fills in and
 * getMsg returns unfilled.
 */
package com.mitedor.self.enums;

import java.text.MessageFormat;

/**
 * @description: 消息提示信息枚举类
 */
public enum MsgEnum {

    IMAGE_MSG("您的镜像名称:{0}"),
    PATH_MSG("程序包路径:{0}"),
    MD5_CACLING("正在计算MD5..."),
    MD5_MSG("MD5码:{0}"),
    JAR_MSG("容器内jar包 {0}"),
    AUTH_UP_MSG("授权文件上传成功"),
    STOP_CONTAINER("正在关闭容器"),
    STOP_CONTAINER_SUCCESS("容器关闭成功"),
    CYCLE_START("第 {0} 轮正在执行"),
    CYCLE_END("功能测试结束"),
    INIT_SUCCESS("初始化完成")


    ;
    private final String messageTemplate;

    MsgEnum(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    /**
     * Replaces {0}-style placeholders with args; CYCLE_START.formatMessage(3) puts 3 in place of
     * {0}, and templates without placeholders ignore any args.
     */
    public String formatMessage(Object... args) {
        return MessageFormat.format(messageTemplate, args);
    }
    public String getMsg() {
        return messageTemplate;
    }
}
