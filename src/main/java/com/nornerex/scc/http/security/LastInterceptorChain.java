/*
 * Terminal link that HttpSecurityFilter appends after every configured interceptor; it accepts
 * every request and never calls a successor, so the chain ends here with CONTINUE.
 */
package com.nornerex.scc.http.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 拦截链最后一个处理类.
 *  
 */
public class LastInterceptorChain extends SecurityInterceptorChain {

    /* (non-Javadoc)
     * @see com.nornerex.scc.http.security.SecurityInterceptorChain#doInterception(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public SignalEnum doInterception(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        return SignalEnum.CONTINUE;
    }
}
