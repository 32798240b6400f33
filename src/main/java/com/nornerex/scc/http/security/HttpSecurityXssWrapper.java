/*
 * Request wrapper that HTML-escapes parameter values read through getParameter, getParameterValues
 * and getParameterMap. Each value first has configured special characters replaced by numeric
 * character references, then "<" and ">" become "&lt;" and "&gt;". Escaping is skipped entirely
 * when the request URI matches one of the regexes in the xss.ignore.url init parameter. Both init
 * parameters are read lazily and cached on the instance, and HttpSecurityFilter creates a new
 * wrapper for each request.
 */
package com.nornerex.scc.http.security;

import com.nornerex.xframework.core.log.Log;
import com.nornerex.xframework.core.log.LogFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * 防Xss跨站脚本攻击拦截器.
 */
public class HttpSecurityXssWrapper extends HttpServletRequestWrapper {

    /**
     * 系统日志.
     */
    static Log log = LogFactory.getLog(HttpSecurityXssWrapper.class);
    
    
    /**  原始请求 */ 
    private HttpServletRequest request;

    /** 是否配置了不需要跨站脚本攻击拦截处理的站点URL信息. */
    private String xssIgnoreCheckUrl;

    /** 标识是否加载过过滤器配置属性值. */
    private boolean isLoadedFilterParams;
    
    /** 过滤器配置. */
    private FilterConfig filterConfig;
    
    /** 自定义Xss拦截字符转译map. */
    private Map<String, String> customXssMap = new HashMap<String, String>();

    /** 自定义XSS转译字符配置Map中的key. */
    private static final String XSS_ESCAPE_CHARS_KEY = "xss.escape.chars";
    
    /** 配置不进行XSS拦截的URL正则表达式key. */
    private static final String XSS_IGNORE_URL_KEY = "xss.ignore.url";
    
    /** 自定义需要转译的字符起始字符串，中间通过半角逗号分隔，如“char1,char2,...”. */
    private String customXssCfgStr;

    /**
     * 自定义http服务包装类.
     * 
     * @param request HttpServletRequest
     * @param response  HttpServletResponse
     * @param filterConfig 过滤器配置
     */
    public HttpSecurityXssWrapper(HttpServletRequest request, HttpServletResponse response, FilterConfig filterConfig) {
        // The wrapped request is also kept here because isExcludeUrl reads its URI.
        super(request);
        this.request = request;
        this.filterConfig = filterConfig;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String parameter) {
        // The result is a new array, so the values held by the wrapped request are left as they
        // were.
        String[] values = super.getParameterValues(parameter);
        if (values == null) {
            return null;
        }
        int count = values.length;
        String[] encodedValues = new String[count];
        for (int i = 0; i < count; i++) {
            encodedValues[i] = cleanXss(values[i]);
        }
        return encodedValues;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String parameter) {
        String value = super.getParameter(parameter);
        if (value == null) {
            return null;
        }
        return cleanXss(value);
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getParameterMap()
     */
    @Override
    @SuppressWarnings("unchecked")
	public Map<String, String[]> getParameterMap() {
        // Null value arrays become empty arrays via cleanXSS4StringArr. The result is a new
        // unmodifiable map, so callers cannot add entries to it.
        Map<String, String[]> paramMapResult = new HashMap<String, String[]>();
        Map<String, String[]> paramMap = super.getParameterMap();
        if (paramMap == null) {
            return null;
        }
        Set<String> keySets = paramMap.keySet();
        for (String key : keySets) {
            String[] xssParams = cleanXSS4StringArr(paramMap.get(key));
            paramMapResult.put(key, xssParams);
        }
        paramMapResult = Collections.unmodifiableMap(paramMapResult);
        return paramMapResult;
    }

    /**
     * 跨站脚本攻击过滤处理.
     * 
     * @param params 参数值数组
     * @return 跨站脚本攻击过滤处理后的参数值数组
     */
    private String[] cleanXSS4StringArr(String[] params) {
        if (params == null) {
            return new String[0];
        }
        String[] xssParams = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                xssParams[i] = null;
            } else {
                xssParams[i] = cleanXss(params[i]);
            }
        }
        return xssParams;
    }

    /**
     * 加载配置文件中HttpSecurityFilter过滤器配置.
     */
    private void loadFilterInitParamValue() {
        // Runs once per wrapper. A missing parameter is stored as null and still counts as loaded.
        if (isLoadedFilterParams) {
            return;
        }
        xssIgnoreCheckUrl = filterConfig.getInitParameter(XSS_IGNORE_URL_KEY);
        isLoadedFilterParams = true;
    }

    /**
     * 跨站脚本攻击的主要处理流程.
     * 
     * @param value 待处理的字符串
     * @return 进行跨站脚本攻击处理的字符串
     * 
     */
    private String cleanXss(String value) {
        // The exclusion test is repeated for every value, and a matching URI leaves all values of
        // the request unescaped.
        if (isExcludeUrl()) {
            return value;
        }
        // The custom pass must come before the angle-bracket pass; otherwise a configured "&"
        // would turn "&lt;" into "&#38;lt;".
        String result = cleanCustomXss(getCustomXssConfig(), value);
        return result.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 自定义配置的Xss跨站脚本攻击处理.
     * 
     * @param customStr 用户自定义的字符串集
     * @param value 待处理的字符串
     * @return 替换用户自定义的字符串集后的字符串
     */
    private String cleanCustomXss(String customStr, String value) {
        String result = value;
        // The configured string is scanned character by character, so commas are visited too and
        // ignored because they have no mapping. Moving "&" to the front makes it replaced first,
        // so references produced for later characters are not escaped again. For example, config
        // "',&" becomes "&',". The value "a'b&c" then becomes "a'b&#38;c" and finally
        // "a&#39;b&#38;c".
        if (customStr.indexOf("&") > 0) {
            customStr = customStr.replace("&", "");
            customStr = "&" + customStr;
        }
        String chr = null;
        for (int idx = 0; idx < customStr.length(); idx++) {
            chr = String.valueOf(customStr.charAt(idx));
            // Characters outside the fixed table map to "" and are skipped.
            if (getCustomXssMap(chr).length() != 0) {
                result = result.replace(chr, getCustomXssMap(chr));
            }
        }
        return result;
    }

    /**
     * 获取配置需要自定义转译的字符串信息.
     * 
     * @return 字符串
     */
    private String getCustomXssConfig() {
        // The value is cached after the first call. A missing parameter becomes "", which turns
        // the custom pass into a no-op.
        if (customXssCfgStr != null) {
            return customXssCfgStr;
        }
        customXssCfgStr = filterConfig.getInitParameter(XSS_ESCAPE_CHARS_KEY);
        if (customXssCfgStr == null) {
            customXssCfgStr = "";
        }
        return customXssCfgStr;
    }
    
    /**
     * 获取自定义的xss拦截字符转译map.
     * 
     * @param chr 字符串
     * @return 字符串
     */
    private String getCustomXssMap(String chr) {
        // The table is filled on the first lookup and covers only these eight characters, so
        // configuring any other character has no effect.
        if (customXssMap.isEmpty()) {
            customXssMap.put("|", "&#124;");
            customXssMap.put("&", "&#38;");
            customXssMap.put("$", "&#36;");
            customXssMap.put("%", "&#37;");
            customXssMap.put("@", "&#64;");
            customXssMap.put("'", "&#39;");
            customXssMap.put("\"", "&#34;");
            customXssMap.put("\\", "&#92;");
        }
        return customXssMap.get(chr) == null ? "" : customXssMap.get(chr);
    }

    /**
     * 判断当前请求地址是否在不需要Xss跨站脚本攻击的URL列表中.
     * 
     * @return  true 不需要进行跨站脚本攻击拦截；false 需要跨站脚本攻击拦截处理
     */
    private boolean isExcludeUrl() {
        this.loadFilterInitParamValue();
        if ((xssIgnoreCheckUrl == null) || (xssIgnoreCheckUrl.trim().length() == 0)) {
            return false;
        }
        // Entries are separated by semicolons and tested with find against getRequestURI, which
        // has no host or query string. So "/upload" excludes every path containing it.
        String[] xssExcludeUrls = xssIgnoreCheckUrl.split("[;]");
        String requestPath = request.getRequestURI();
        Pattern p = null;
        for (String urlRegex : xssExcludeUrls) {
            // 将排除的情况用正则来进行校验
            p = Pattern.compile(urlRegex);
            if (p.matcher(requestPath).find()) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
    }
}
