/*
 * Restricts URLs that match a keyword regex to client IPs listed in an environment variable. The
 * constructor reads the regex from white.list.keyword and the IP list from white.list.ip or its
 * uppercase name. doInterception passes the request on when no IP is listed, when the URL does not
 * match, or when the client address from getIpAddr equals a listed entry. Otherwise it writes a
 * JSON refusal and returns BREAK.
 */
package com.nornerex.scc.http.security;

import com.nornerex.xframework.core.log.Log;
import com.nornerex.xframework.core.log.LogFactory;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * IP白名单安全拦截器.
 *  
 */
public class WhiteListInterceptorChain extends SecurityInterceptorChain {

    /** 系统日志. */
    private static Log log = LogFactory.getLog(WhiteListInterceptorChain.class);

    /** 允许访问的主机IP地址的访问链接环境变量key. */
    public static final String WHITE_LIST_IP_ENV_KEY = "white.list.ip";

    /** 需要进行IP白名单拦截的访问链接环境变量key. */
    public static final String WHITE_LIST_KEYWORD_ENV_KEY = "white.list.keyword";

    /** 需要进行IP白名单拦截的默认链接. */
    public static final String WHITE_LIST_KEYWORD_DEFAULT = ".*";

    /** 需要进行IP白名单拦截的链接. */
    private String keywordRegex = WHITE_LIST_KEYWORD_DEFAULT;

    /** 需要进行IP白名单拦截的链接表达式. */
    private Pattern keywordPattern;

    /** 允许访问的主机IP地址列表. */
    private String[] whiteListIPs;

    /**
     * 包括所有配置信息的构造方法.
     * 
     * @param filterConfig  安全过滤器类配置
     */
    public WhiteListInterceptorChain(FilterConfig filterConfig) {
        // Configuration is read only here, once per instance.
        init(filterConfig);
    }

    /* (non-Javadoc)
     * @see com.nornerex.scc.http.security.SecurityInterceptorChain#doInterception(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public SignalEnum doInterception(HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {
        // An unset or blank IP variable disables the check for every URL.
        if ((whiteListIPs == null) || (whiteListIPs.length == 0)){
            return this.getNextChain().doInterception(request, response);
        } else {
            String url = request.getRequestURL().toString();
            // find searches anywhere in the full URL, ignoring case. So the default ".*" applies
            // the white list to every request, and "admin" covers any URL containing it.
            boolean isExistKeyword = keywordPattern.matcher(url).find();
            if (!isExistKeyword) {
                return this.getNextChain().doInterception(request, response);
            }
            String remoteIp = getIpAddr(request);
            for (String whiteListIp : whiteListIPs) {
                if (whiteListIp.equals(remoteIp)) {
                    return this.getNextChain().doInterception(request, response);
                }
            }
            // Message code B1900 marks this refusal. The request reaches neither later
            // interceptors nor the servlet.
            response.setCharacterEncoding("UTF-8");
            response.getWriter().print("{\"message\":\"您的服务器ip不在访问清单内请确认！\",\"msgCode\":\"B1900\"}");
            return SignalEnum.BREAK;
        }
    }

    /**
     * 初始化方法.
     * 
     * @param filterConfig  安全过滤器类配置
     */
    private void init(FilterConfig filterConfig) {
        // The keyword variable has no uppercase fallback. An invalid regex makes Pattern.compile
        // throw, so HttpSecurityFilter logs the failure and leaves this interceptor out of the
        // chain.
        if (System.getenv(WHITE_LIST_KEYWORD_ENV_KEY) != null) {
            keywordRegex = System.getenv(WHITE_LIST_KEYWORD_ENV_KEY);
        }
        keywordPattern = Pattern.compile(keywordRegex, Pattern.CASE_INSENSITIVE);
        String whiteListIPStr = System.getenv(WHITE_LIST_IP_ENV_KEY);
        whiteListIPStr = whiteListIPStr == null ? System.getenv(WHITE_LIST_IP_ENV_KEY.toUpperCase()) : whiteListIPStr;
        whiteListIPStr = whiteListIPStr == null ? "" : whiteListIPStr;
        whiteListIPStr = whiteListIPStr.replaceAll("\\s", "");
        if (whiteListIPStr.length() > 0) {
            whiteListIPs = whiteListIPStr.split(",");
        }
        if (whiteListIPs != null) {
            log.info("开始启动IP白名单拦截功能：" + whiteListIPStr);
        }
    }
    
    /**
     * 获取客户端IP地址信息.
     * 
     * @param request HttpServletRequest
     * @return 客户端IP地址信息
     */
    private String getIpAddr(HttpServletRequest request) {   
          String ip = request.getHeader("x-forwarded-for");   
          if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
              ip = request.getHeader("Proxy-Client-IP");   
          }   
          if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
              ip = request.getHeader("WL-Proxy-Client-IP");   
          }   
          if(ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {   
              ip = request.getRemoteAddr();
          }
          if (ip.indexOf(",") > 0) {
              ip = ip.substring(0, ip.indexOf(",")).trim();
          }
          // The IPv6 loopback is reported as "localhost", so the list must contain "localhost"
          // rather than that address to admit it.
          if (ip.equals("0:0:0:0:0:0:0:1")) {   
            ip = "localhost";   
          }
          return ip;   
    }
}
