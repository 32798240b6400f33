/*
 * Runs HttpSecurityFilter the way a servlet container would. Each test builds a mock request, and
 * the filter helper sets up a new filter from name/value init-params, calls init and then
 * doFilter, and keeps the chain and response in fields for the assertions to read. A request that
 * got through shows as a non-null chain.getRequest(); a rejected one shows as the JSON body
 * written to the response. Referer and IP whitelist settings come from environment variables that
 * junit-pioneer sets for each test. Each filter call overwrites chain and response, so assertions
 * must come straight after the call they check.
 */
package com.nornerex.scc.http.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetEnvironmentVariable;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * HttpSecurityFilter过滤器测试，按Servlet容器的方式调用init与doFilter.
 */
public class HttpSecurityFilterTest {

    /** 配置全部拦截器的interceptor.action.class参数值. */
    private static final String ALL_ACTIONS = "com.nornerex.scc.http.security.HttpSecurityXssWrapper,"
            + "com.nornerex.scc.http.security.CsrfInterceptorChain,"
            + "com.nornerex.scc.http.security.WhiteListInterceptorChain";

    /** 最后一次doFilter的过滤器链. */
    private MockFilterChain chain;

    /** 最后一次doFilter的响应. */
    private MockHttpServletResponse response;

    /**
     * 按给定的init-param初始化过滤器并处理一个请求.
     * 
     * @param request 请求
     * @param initParams init-param名称与值交替排列
     * @throws Exception 异常
     */
    private void filter(MockHttpServletRequest request, String... initParams) throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // initParams is read as name/value pairs, so an odd count makes initParams[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < initParams.length; i += 2) {
            config.addInitParameter(initParams[i], initParams[i + 1]);
        }
        // A new filter is built on every call, so each run is initialised only from the
        // init-params passed to that call.
        HttpSecurityFilter filter = new HttpSecurityFilter();
        filter.init(config);
        // A new MockFilterChain returns null from getRequest until doFilter forwards a request,
        // and the rejection assertions depend on that.
        chain = new MockFilterChain();
        response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
    }

    /**
     * 创建请求.
     * 
     * @param uri 请求URI
     * @param referer referer header，为null时不设置
     * @return 请求
     */
    private static MockHttpServletRequest request(String uri, String referer) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setServerPort(8080);
        if (referer != null) {
            request.addHeader("Referer", referer);
        }
        return request;
    }

    /**
     * 过滤器链收到的请求.
     * 
     * @return 请求
     */
    private HttpServletRequest passed() {
        // The cast is needed because the chain holds a ServletRequest. After a rejection this
        // returns null, so use it only in cases that pass.
        return (HttpServletRequest) chain.getRequest();
    }

    /**
     * 启动：未配置环境变量时全部拦截器放行请求.
     * 
     * @throws Exception 异常
     */
    @Test
    public void startPassesRequestThroughAllInterceptors() throws Exception {
        // No environment variables are set here, so all three interceptors let the request
        // through: the chain receives the XSS wrapper class instead of the mock, and the response
        // stays empty.
        filter(request("/app/page", null), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertEquals(HttpSecurityXssWrapper.class, passed().getClass());
        assertEquals("", response.getContentAsString());
    }

    /**
     * XSS：三种取参数方式都转译尖括号与自定义字符，xss.ignore.url匹配的URL不转译.
     * 
     * @throws Exception 异常
     */
    @Test
    public void xssEscapesParametersExceptIgnoredUrls() throws Exception {
        String raw = "<a href='x'>&";
        // Worked example: with xss.escape.chars set to quote and ampersand, '<' becomes &lt;, '>'
        // becomes &gt;, each quote becomes &#39; and the trailing '&' becomes &#38;.
        String escaped = "&lt;a href=&#39;x&#39;&gt;&#38;";
        MockHttpServletRequest request = request("/app/page", null);
        request.addParameter("q", raw);
        // xss.ignore.url takes semicolon-separated patterns, and /app/page matches neither /raw/
        // nor /plain$, so escaping applies.
        filter(request, "xss.escape.chars", "'&", "xss.ignore.url", "/raw/;/plain$");
        assertEquals(escaped, passed().getParameter("q"));
        assertArrayEquals(new String[] {escaped}, passed().getParameterValues("q"));
        assertArrayEquals(new String[] {escaped}, passed().getParameterMap().get("q"));
        // A parameter that was never sent stays null through the wrapper.
        assertNull(passed().getParameter("none"));

        // /app/plain ends in plain and matches /plain$, so the raw value reaches the chain
        // unchanged.
        request = request("/app/plain", null);
        request.addParameter("q", raw);
        filter(request, "xss.escape.chars", "'&", "xss.ignore.url", "/raw/;/plain$");
        assertEquals(raw, passed().getParameter("q"));
    }

    /**
     * CSRF：referer不符合或缺失时返回B1910并中断，符合时放行.
     * 
     * @throws Exception 异常
     */
    @Test
    @SetEnvironmentVariable(key = "csrf_safe_referer", value = "localhost:8080, trusted\\.example")
    public void csrfRejectsForeignOrMissingReferer() throws Exception {
        // The referer list holds localhost:8080 and the pattern trusted\.example. A foreign host
        // is rejected with the B1910 JSON body, and the chain is never called.
        filter(request("/app/page", "http://evil.example/page"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY,
                ALL_ACTIONS);
        assertNull(chain.getRequest());
        assertEquals("application/json;charset=utf-8", response.getContentType());
        assertEquals("{\"message\":\"不符合CSRF拦截器规则拒绝访问!\",\"msgCode\":\"B1910\"}",
                response.getContentAsString());

        // A request with no Referer header is rejected as well.
        filter(request("/app/page", null), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertNull(chain.getRequest());
        // The allowed host:port counts only in the host part. Seen in the path, it does not make a
        // foreign referer acceptable.
        filter(request("/app/page", "http://other.example/localhost:8080/"),
                HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertNull(chain.getRequest());
        // trusted.example as the start of a longer host name is rejected.
        filter(request("/app/page", "https://trusted.example.other/"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY,
                ALL_ACTIONS);
        assertNull(chain.getRequest());

        // A foreign name in the query string does not cause rejection when the host is allowed.
        filter(request("/app/page", "http://localhost:8080/app/form?x=evil.example"),
                HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertEquals("", response.getContentAsString());
        // The trusted.example entry has no port, so a referer on port 8443 is still accepted.
        filter(request("/app/page", "https://trusted.example:8443/"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY,
                ALL_ACTIONS);
        assertEquals("", response.getContentAsString());
    }

    /**
     * CSRF：csrf.ignore.url匹配的URL不校验referer.
     * 
     * @throws Exception 异常
     */
    @Test
    @SetEnvironmentVariable(key = "CSRF_SAFE_REFERER", value = "localhost:8080")
    public void csrfIgnoreUrlSkipsRefererCheck() throws Exception {
        // csrf.ignore.url is split on commas, unlike xss.ignore.url. /app/callback/pay matches
        // /callback/.*$, so even a foreign referer passes.
        filter(request("/app/callback/pay", "http://evil.example/"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY,
                ALL_ACTIONS, CsrfInterceptorChain.IGNORE_URL_XML_KEY, "/open/,/callback/.*$");
        assertEquals("", response.getContentAsString());

        filter(request("/app/page", "http://evil.example/"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY,
                ALL_ACTIONS, CsrfInterceptorChain.IGNORE_URL_XML_KEY, "/open/,/callback/.*$");
        assertNull(chain.getRequest());
    }

    /**
     * IP白名单：代理头或远程地址不在白名单内时返回B1900，在白名单内放行.
     * 
     * @throws Exception 异常
     */
    @Test
    @SetEnvironmentVariable(key = "white.list.ip", value = "127.0.0.1, 192.0.2.7")
    public void whiteListRejectsUnlistedIp() throws Exception {
        MockHttpServletRequest request = request("/app/page", null);
        request.setRemoteAddr("192.0.2.99");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertNull(chain.getRequest());
        assertEquals("{\"message\":\"您的服务器ip不在访问清单内请确认！\",\"msgCode\":\"B1900\"}",
                response.getContentAsString());

        request = request("/app/page", null);
        // An "unknown" x-forwarded-for value is passed over, and the WL-Proxy-Client-IP address,
        // which is listed, is used instead of the unlisted remote address.
        request.addHeader("x-forwarded-for", "unknown");
        request.addHeader("WL-Proxy-Client-IP", "192.0.2.7");
        request.setRemoteAddr("192.0.2.99");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertEquals("", response.getContentAsString());

        request = request("/app/page", null);
        // A listed address first in a comma-separated x-forwarded-for header is accepted.
        request.addHeader("x-forwarded-for", "192.0.2.7, 10.0.0.2");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertEquals("", response.getContentAsString());

        request = request("/app/page", null);
        request.addHeader("Proxy-Client-IP", "192.0.2.99");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertNull(chain.getRequest());
    }

    /**
     * IP白名单：white.list.keyword只拦截匹配的URL，其余URL不校验IP.
     * 
     * @throws Exception 异常
     */
    @Test
    @SetEnvironmentVariable(key = "WHITE.LIST.IP", value = "127.0.0.1")
    @SetEnvironmentVariable(key = "white.list.keyword", value = "/ADMIN/")
    public void whiteListKeywordLeavesOtherUrlsAlone() throws Exception {
        // The keyword /ADMIN/ does not occur in /app/page, so an unlisted IP is not checked and
        // passes.
        MockHttpServletRequest request = request("/app/page", null);
        request.setRemoteAddr("192.0.2.99");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertEquals("", response.getContentAsString());

        // /app/admin/users matches /ADMIN/ despite the case difference, so the IP check runs and
        // rejects the request.
        request = request("/app/admin/users", null);
        request.setRemoteAddr("192.0.2.99");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, ALL_ACTIONS);
        assertNull(chain.getRequest());
    }

    /**
     * 拦截器选择：只运行配置的拦截器，未配置HttpSecurityXssWrapper时不转译，未知类跳过.
     * 
     * @throws Exception 异常
     */
    @Test
    @SetEnvironmentVariable(key = "csrf_safe_referer", value = "localhost:8080")
    @SetEnvironmentVariable(key = "white.list.ip", value = "127.0.0.1")
    public void interceptorActionClassChoosesChain() throws Exception {
        // The unknown class name is skipped. Only CSRF runs, so the unlisted remote address set
        // below is never checked against the white.list.ip value.
        String actions = "com.example.NoSuchInterceptor, com.nornerex.scc.http.security.CsrfInterceptorChain";
        MockHttpServletRequest request = request("/app/page", "http://localhost:8080/");
        request.setRemoteAddr("192.0.2.99");
        request.addParameter("q", "<b>");
        filter(request, HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, actions);
        // No XSS wrapper is configured, so the angle brackets reach the chain unescaped.
        assertEquals("<b>", passed().getParameter("q"));

        // The CSRF check is still enforced when it is the only interceptor configured.
        filter(request("/app/page", "http://evil.example/"), HttpSecurityFilter.INTERCEPTOR_ACTION_KEY, actions);
        assertNull(chain.getRequest());
    }
}
