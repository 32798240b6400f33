/*
 * 替代实现：代替厂商日志框架 com.nornerex.xframework.core.log（任何仓库均不提供），
 * 仅包含本项目调用的成员，日志交由 java.util.logging 输出到控制台。
 */
package com.nornerex.xframework.core.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 日志对象，将日志以调用类的名称转交 java.util.logging 处理.
 */
public class Log {

    /** 实际输出日志的 java.util.logging 日志对象. */
    private final Logger logger;

    /**
     * 构造方法.
     * 
     * @param name 日志名称，一般为调用类全类名
     */
    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /**
     * 输出提示信息.
     * 
     * @param message 日志信息
     */
    public void info(String message) {
        logger.logp(Level.INFO, logger.getName(), null, message);
    }

    /**
     * 输出警告信息.
     * 
     * @param message 日志信息
     */
    public void warn(String message) {
        logger.logp(Level.WARNING, logger.getName(), null, message);
    }

    /**
     * 输出错误信息.
     * 
     * @param message 日志信息
     */
    public void error(String message) {
        logger.logp(Level.SEVERE, logger.getName(), null, message);
    }

    /**
     * 输出错误信息及异常堆栈.
     * 
     * @param message 日志信息
     * @param throwable 异常
     */
    public void error(String message, Throwable throwable) {
        logger.logp(Level.SEVERE, logger.getName(), null, message, throwable);
    }
}
