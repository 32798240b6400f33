package com.nornerex.scc.http.security;

/**
 * 安全拦截器处理流程控制标识. 其中：<br>
 * CONTINUE 表示继续进行下一步处理，<br>
 * BREAK 表示中断处理操作，<br>
 *  
 */
public enum SignalEnum {
    /** CONTINUE 表示继续进行下一步处理. */
    CONTINUE,
    /** BREAK 表示中断处理操作，直接返回. */
    BREAK
}
