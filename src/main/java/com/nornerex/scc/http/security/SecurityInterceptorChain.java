package com.nornerex.scc.http.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 安全处理链父类.
 *  
 */
public abstract class SecurityInterceptorChain {

    /**
     * 下一个处理链.
     */
    private SecurityInterceptorChain securityInterceptorChain;

    /**
     * 执行安全拦截访问处理.
     * 
     * @param request HttpServletRequest  
     * @param response HttpServletResponse 
     * @return  SignalEnum 子类通过此逻辑值通知拦截处理器是否继续处理，需要子类实现此方法进行实际拦截处理
     * @throws IOException IO异常
     * @throws ServletException Servlet异常
     */
    public abstract SignalEnum doInterception(HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException;

    /**
     * 得到下一个处理链.
     * 
     * @return SecurityInterceptorChain 下一个安全处理链
     */
    SecurityInterceptorChain getNextChain() {
        return securityInterceptorChain;
    }

    /**
     * 设置下一个处理链.
     * 
     * @param securityInterceptorChain  下一个安全处理链
     */
    void setNextChain(SecurityInterceptorChain securityInterceptorChain) {
        this.securityInterceptorChain = securityInterceptorChain;
    }
}
