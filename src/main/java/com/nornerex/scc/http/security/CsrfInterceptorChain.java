/*
 * Rejects requests whose Referer header host is not on an allow-list read from the environment,
 * unless the request URL matches a configured skip pattern. The constructor reads both lists once.
 * doInterception then checks, in order, whether any allow-list exists, whether the URL is skipped,
 * and whether the referer host matches. Any of these passes the request to the next chain element.
 * A request that fails all three gets a JSON error body and BREAK, which makes HttpSecurityFilter
 * return before the servlet chain runs.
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
 * 防跨站请求伪造拦截器.
 */
public class CsrfInterceptorChain extends SecurityInterceptorChain {

    /** 系统日志. */
    private static Log log = LogFactory.getLog(CsrfInterceptorChain.class);

    /** 安全认可的referer地址环境变量key. */
    public static final String SAFE_REFERER_ENV_KEY = "csrf_safe_referer";

    /** 跳过CSRF拦截的URL正则表达式xml配置key. */
    public static final String IGNORE_URL_XML_KEY = "csrf.ignore.url";

    /** HTTP请求referer header允许访问的主机（域名或域名:端口）白名单正则表达式. */
    private String[] safeRefererPatterns;

    /** 跳过CSRF拦截的URL正则表达式. */
    private String[] ignoreUrlPatterns;
    
    /** 是否校验用户自定义的ignoreUrlPatterns拦截控制配置 */
    private boolean isMustValidIgnoreUrl;

    /**
     * 构造方法.
     * 
     * @param filterConfig  自定义拦截器配置类
     */
    public CsrfInterceptorChain(FilterConfig filterConfig) {
        // Configuration is read only here, so later environment changes take effect only when a
        // new instance is built.
        init(filterConfig);
    }
    
    /**
     * 初始化方法.
     * 
     * @param filterConfig  自定义拦截器配置类
     */
    private void init(FilterConfig filterConfig) {
        // The lowercase variable name is tried first and the uppercase one only if it is absent.
        // All whitespace is stripped before splitting on commas, so "a.example.com,
        // b.example.com:8080" yields two entries. An unset or blank value leaves
        // safeRefererPatterns null, which disables the whole check.
        String safeRefererPatternStr = System.getenv(SAFE_REFERER_ENV_KEY);
        safeRefererPatternStr = safeRefererPatternStr == null ? System.getenv(SAFE_REFERER_ENV_KEY.toUpperCase())
                : safeRefererPatternStr;
        safeRefererPatternStr = safeRefererPatternStr == null ? "" : safeRefererPatternStr;
        safeRefererPatternStr = safeRefererPatternStr.replaceAll("\\s", "");
        if (safeRefererPatternStr.length() > 0) {
            safeRefererPatterns = safeRefererPatternStr.split(",");
        }
        // The init parameter is parsed the same way, and a missing or blank value leaves
        // ignoreUrlPatterns null.
        String ignoreUrlPatternStr = filterConfig.getInitParameter(IGNORE_URL_XML_KEY) != null 
                ? filterConfig.getInitParameter(IGNORE_URL_XML_KEY) : "";
        ignoreUrlPatternStr = ignoreUrlPatternStr.replaceAll("\\s", "");
        if (ignoreUrlPatternStr.length() > 0) {
            ignoreUrlPatterns = ignoreUrlPatternStr.split(",");
        }
        if (safeRefererPatterns != null) {
            log.info("开始启动CSRF拦截功能！");
        }
    }

    /**
     * 判断请求的URL是否符合正则表达式来跳过CSRF拦截器拦截处理.
     * 
     * @param request HttpServletRequest
     * @return true 跳过拦截器；false 执行拦截器处理
     */
    private boolean isMatchIgnoreUrl(HttpServletRequest request) {
        //如果用户没有自定义ignoreUrlPatterns拦截控制配置，则处理流程为：
        //1.当配置了safeRefererPatterns信息时，需要拦截都有referer的请求链接，但用户自定义的ignoreUrlPatterns拦截控制配置为例外，此处是用户配置
        //2.当没有配置safeRefererPatterns信息时，表示系统不会进入到此方法处理，除非用户自定义了ignoreUrlPatterns拦截控制配置，此处是用户配置
        if (isMustValidIgnoreUrl) {
            // When reached from doInterception, isNoConfigedSafeRefererPatterns has already set
            // the flag to true. An empty skip list then means no URL is skipped and the referer is
            // always checked.
            if (this.ignoreUrlPatterns == null || this.ignoreUrlPatterns.length == 0) {
                return false;
            }
        } else {
            if (this.ignoreUrlPatterns == null || this.ignoreUrlPatterns.length == 0) {
                return true;
            }
        }
        // getRequestURL gives scheme, host and path but no query string. Each entry is first tried
        // as a plain substring, then compiled as a regex and searched anywhere in the URL, so an
        // entry "/api/callback" skips any URL containing it. An entry that is neither a substring
        // nor a valid regex throws PatternSyntaxException out of this method.
        String url = request.getRequestURL().toString();
        Pattern p = null;
        for (String ignoreUrlPattern : ignoreUrlPatterns) {
            if (url.indexOf(ignoreUrlPattern) >-1){
                log.warn(url + "配置为跳过CSRF拦截器拦截处理。");
                return true;
            }
            p = Pattern.compile(ignoreUrlPattern);
            if (p.matcher(url).find()) {
                log.warn(url + "配置为跳过CSRF拦截器拦截处理。");
                return true;
            }
        }
        return false;
    }

    /**
     * 判断HTTP请求的referer header是否符合允许列表内.
     * 
     * @param request HttpServletRequest
     * @return  true 符合配置的访问主机列表；false 不符合配置的访问主机列表，不允许访问
     */
    private boolean isMatchIncludeReferer(HttpServletRequest request) {
        String refererUrl = request.getHeader("referer");
        // A missing or blank header is refused outright, before any pattern is consulted.
        if (refererUrl == null || refererUrl.trim().length() == 0) {
            log.error(request.getRequestURL().toString() + "的referer url为null，不符合CSRF配置规则拒绝访问。");
            return false;
        }
        refererUrl = refererUrl.substring(0, (refererUrl.indexOf("?") > 0 ? refererUrl.indexOf("?")
                : refererUrl.length()));
        String refererHost = refererUrl.replaceFirst("^[^:/?#]+://(?:[^/?#@]*@)?([^/?#]*).*$", "$1");
        String refererHostName = refererHost.replaceFirst(":\\d*$", "");
        Pattern p = null;
        // Each entry matches either host form by exact equality or as a regex that must cover the
        // whole string. So "app.example.com" accepts "app.example.com:8443" through the port-less
        // form, and ".*\\.example\\.com" accepts any subdomain.
        for (String safeRefererPattern : safeRefererPatterns) {
            if (refererHost.equals(safeRefererPattern) || refererHostName.equals(safeRefererPattern)){
                return true;
            }
            p = Pattern.compile(safeRefererPattern);
            if (p.matcher(refererHost).matches() || p.matcher(refererHostName).matches()) {
                return true;
            }
        }
        log.error("不符合CSRF配置规则拒绝访问。请检查配置的环境变量" + SAFE_REFERER_ENV_KEY + "与" + refererUrl + "的主机是否相同！");
        return false;
    }

    /**
     * 是否没有配置安全认可的系统地址信息拦截配置说明文档.
     * 
     * @return true 没有配置安全认可的系统地址信息；false 已经形成安全认可的系统地址信息
     */
    private boolean isNoConfigedSafeRefererPatterns() {
        // Besides answering, this sets isMustValidIgnoreUrl once patterns exist. doInterception
        // calls it first on every request, so the flag is set before isMatchIgnoreUrl runs.
        boolean result =  safeRefererPatterns == null || safeRefererPatterns.length == 0;
        if (result) {
            log.warn("CSRF拦截功能没有启用会有安全威胁，若有配置需要重启操作系统才生效！创建系统环境变量："
                    + SAFE_REFERER_ENV_KEY
                    + "=安全认可的系统域名1,安全认可的系统域名2,...(一般为我们部署系统自身域名)");
        } else {
            isMustValidIgnoreUrl = true;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.nornerex.scc.http.security.SecurityInterceptorChain#doInterception(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public SignalEnum doInterception(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The order matters: with no allow-list every request passes without the skip patterns or
        // the referer being looked at.
        if (isNoConfigedSafeRefererPatterns()) {
            return this.getNextChain().doInterception(request, response);
        } else if (isMatchIgnoreUrl(request)) {
            return this.getNextChain().doInterception(request, response);
        } else if (isMatchIncludeReferer(request)) {
            return this.getNextChain().doInterception(request, response);
        } else {
            // Message code B1910 differs from the B1900 written by WhiteListInterceptorChain,
            // which tells the two refusals apart.
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=utf-8");
            response.getWriter().print("{\"message\":\"不符合CSRF拦截器规则拒绝访问!\",\"msgCode\":\"B1910\"}");
            return SignalEnum.BREAK;
        }
    }
}
