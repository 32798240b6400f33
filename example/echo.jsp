<%-- 示例页面：通过三种方式取出请求参数q并原样输出 --%>
<%@ page contentType="text/plain;charset=UTF-8" import="java.util.Arrays" trimDirectiveWhitespaces="true" %>
getParameter: <%= request.getParameter("q") %>
getParameterValues: <%= Arrays.toString(request.getParameterValues("q")) %>
getParameterMap: <%= Arrays.toString(request.getParameterMap().get("q")) %>
