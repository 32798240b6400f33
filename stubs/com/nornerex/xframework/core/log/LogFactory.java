/*
 * 替代实现：代替厂商日志框架 com.nornerex.xframework.core.log（任何仓库均不提供），
 * 仅包含本项目调用的成员。
 */
package com.nornerex.xframework.core.log;

/**
 * 日志工厂，按调用类创建日志对象.
 */
public final class LogFactory {

    /**
     * 工具类不允许实例化.
     */
    private LogFactory() {
    }

    /**
     * 获取调用类的日志对象.
     * 
     * @param clz 调用类
     * @return 以调用类全类名命名的日志对象
     */
    public static Log getLog(Class<?> clz) {
        return new Log(clz.getName());
    }
}
