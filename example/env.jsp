<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPageEnv" contentType="text/html; charset=UTF-8" %>
<html><body>
<% for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
	String name = (String) e.nextElement();
	String[] values = request.getParameterValues(name);
	for (int i = 0; values != null && i < values.length; i++) { %><%= name %>=<%= values[i] %>;<% } } %>
</body></html>
