/*
 * Servlet filter that optionally wraps each request in HttpSecurityXssWrapper and then runs a
 * linked chain of SecurityInterceptorChain objects before the rest of the servlet chain. init
 * reads a comma-separated class list from the interceptor.action.class parameter. From that list
 * it decides whether the wrapper is used and builds the chain, which ends in LastInterceptorChain.
 * doFilter calls only the first element, each element forwards to its successor, and a BREAK
 * anywhere returns without calling filterChain. Interceptors receive the wrapped request, so their
 * parameter reads are escaped too.
 */
package com.nornerex.scc.http.security;

import com.nornerex.xframework.core.log.Log;
import com.nornerex.xframework.core.log.LogFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HttpSecurityFilter类包含:Web应用防护XSS基础过滤功能,安全防护拦截器过滤CsrfInterceptorChain类实现防跨站请求伪造功能、WhiteListInterceptorChain类实现IP白名单过滤功能.
 *  
 */
public class HttpSecurityFilter implements Filter {
    
	private static Log log = LogFactory.getLog(HttpSecurityFilter.class);
	
	/** 过滤器中的安全拦截器全类名参数key. */
	public static final String INTERCEPTOR_ACTION_KEY = "interceptor.action.class";
	
    /** 是否采用Xss过滤包装请求. */
    private int hasHttpSecurityXssWrapper;

    /** 具体安全拦截器列表. */
    private List<SecurityInterceptorChain> securityInterceptorChainList;

    /** 过滤器配置. */
    private FilterConfig filterConfig;

    /**
     * 销毁.
     */
    public void destroy() {
    }

    /**
     * 拦截过滤处理.
     * 
     * @param req   servlet Request
     * @param resp servlet response
     * @param filterChain FilterChain
     * @throws IOException IOException
     * @throws ServletException ServletException
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) 
            throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) resp;
        HttpServletRequest request;
        // The counter starts at 0, so the wrapper is used when the parameter is absent or names no
        // loadable interceptor. Each loaded non-wrapper class lowers it by one, and the wrapper
        // class sets it to 999. For example, "…CsrfInterceptorChain" alone gives -1 (no wrapper),
        // "…CsrfInterceptorChain,…HttpSecurityXssWrapper" gives 999, and the reverse order gives
        // 998.
        if (hasHttpSecurityXssWrapper >= 0) {
            request = new HttpSecurityXssWrapper((HttpServletRequest) req, response, filterConfig);
        } else {
            request = (HttpServletRequest) req;
        }
        // The list is null when no parameter was set; otherwise it holds at least
        // LastInterceptorChain.
        if (securityInterceptorChainList == null || securityInterceptorChainList.isEmpty()) {
            filterChain.doFilter(request, resp);
        } else {
            SecurityInterceptorChain firstSecurityInterceptorChain = securityInterceptorChainList.get(0);
            // The first element's return value is the result of the whole chain, since each
            // element returns what its successor returns.
            if (SignalEnum.BREAK.equals(firstSecurityInterceptorChain.doInterception(request, response))) {
                return;
            }
            filterChain.doFilter(request, resp);
        }
    }

    /**
     * 初始化方法.
     * 
     * @param filterConfig filterConfig 过滤器默认配置
     * @throws ServletException ServletException
     */
    @SuppressWarnings("unchecked")
	public void init(FilterConfig filterConfig) throws ServletException {
    	log.info( "开始启动HttpSecurityFilter过滤器。。。。");
        this.filterConfig = filterConfig;
        String interceptorActionParam = filterConfig.getInitParameter(INTERCEPTOR_ACTION_KEY);
        // Without the parameter the list stays null and no interceptor runs, but the XSS wrapper
        // is still applied because the counter stays 0.
        if (interceptorActionParam == null) {
            //当系统不配置拦截器配置参数时，默认不启用拦截器
            return;
        }
        List<Class<? extends SecurityInterceptorChain>> interceptorActionList = 
                new ArrayList<Class<? extends SecurityInterceptorChain>>();
        // These two built-in interceptors are the only classes that can enter the chain. Other
        // configured classes only lower the wrapper counter.
        interceptorActionList.add(CsrfInterceptorChain.class);
        interceptorActionList.add(WhiteListInterceptorChain.class);
        //配置的拦截器列表
        List<Class<? extends SecurityInterceptorChain>> interceptorActionListFromCfg = 
                new ArrayList<Class<? extends SecurityInterceptorChain>>();
        for (String clzStr : interceptorActionParam.split(",")) {
            try {
                // Whitespace is removed from each name. A name that fails to load is logged and
                // skipped without changing the wrapper counter.
                Class<?> clz = Class.forName(clzStr.replaceAll("\\s", ""));
                appendInterceptorAction(clz, interceptorActionListFromCfg, interceptorActionList);
            } catch (Exception e) {
                log.error("加载安全类出错!" + clzStr, e);
            }
        }
        securityInterceptorChainList = initInterceptorAction(interceptorActionListFromCfg, 
                interceptorActionList, filterConfig);
        log.info("开始启动XSS拦截功能！");
    }

    /**
     * 拦截器是否配置内，初始化配置拦截类.
     * 
     * @param interceptorActionClz  拦截器类
     * @param interceptorActionListFromCfg  配置的拦截器列表
     * @param interceptorActionList 默认的拦截器列表
     */
    private void appendInterceptorAction(Class<?> interceptorActionClz, List<Class<? extends SecurityInterceptorChain>>
            interceptorActionListFromCfg, List<Class<? extends SecurityInterceptorChain>> interceptorActionList) {
        if (interceptorActionClz.equals(HttpSecurityXssWrapper.class)) {
        	hasHttpSecurityXssWrapper = 999;
        } else {
        	hasHttpSecurityXssWrapper--;
            // Removing the class from the defaults makes a repeated name count only once, and the
            // configured list keeps the parameter's order.
            int idx = interceptorActionList.indexOf(interceptorActionClz);
            if (idx > -1) {
            	interceptorActionListFromCfg.add(interceptorActionList.remove(idx));
            }
        }
    }

    /**
     * 初始化具体拦截处理器.
     * 
     * @param interceptorActionListFromCfg  配置的拦截器列表
     * @param interceptorActionList 默认的拦截器列表
     * @param filterConfig  过滤器配置类
     * @return List<SecurityInterceptorChain>
     */
    private List<SecurityInterceptorChain> initInterceptorAction(
            List<Class<? extends SecurityInterceptorChain>> interceptorActionListFromCfg,
            List<Class<? extends SecurityInterceptorChain>> interceptorActionList,
            FilterConfig filterConfig) {
        List<SecurityInterceptorChain> resultList = new ArrayList<SecurityInterceptorChain>();
        // If the parameter named only the wrapper or unknown classes, both built-in interceptors
        // are used in default order, CSRF then white list.
        if (interceptorActionListFromCfg.isEmpty()) {
            interceptorActionListFromCfg.addAll(interceptorActionList);
        }
        for (Class<? extends SecurityInterceptorChain> clz : interceptorActionListFromCfg) {
            try {
                // Each interceptor needs a public constructor taking FilterConfig. One that fails
                // is logged and left out, and the linking below closes the gap.
                resultList.add(clz.getConstructor(FilterConfig.class).newInstance(filterConfig));
            } catch (Exception e) {
                log.error("实例化安全类出错!" + clz.getName(), e);
            }
        }
        // The terminal element returns CONTINUE, so a request accepted by every interceptor
        // reaches filterChain.doFilter.
        resultList.add(new LastInterceptorChain());
        // Links each element to the following one. The last has no successor, and
        // LastInterceptorChain never calls getNextChain.
        for (int i = 0; i < resultList.size(); i++) {
            if (i == (resultList.size() - 1)) {
                break;
            }
            resultList.get(i).setNextChain(resultList.get(i + 1));
        }
        return resultList;
    }
}
