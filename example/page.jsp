<%@ page extends="zaldenor.servlet.jsp.ZaldenorHttpJspPage" contentType="text/html; charset=UTF-8" %>
<html><body>
<!---BEGIN_ENC--->
<% for (java.util.Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
	String name = (String) e.nextElement();
	String[] values = request.getParameterValues(name);
	for (int i = 0; values != null && i < values.length; i++) { %><%= name %>=<%= values[i] %>;<% } } %>
<% zaldenor.servlet.ZaldenorHttpServletRequest zreq = (zaldenor.servlet.ZaldenorHttpServletRequest) request;
zaldenor.crypto.Certificate userCert = zreq.getZaldenorUserCert(); %>
user=<%= zreq.getZaldenorUserId() %>;auth=<%= zreq.getZaldenorAuthType() %>;cert=<%= userCert == null ? null : userCert.getSubject() %>;
<!---END_ENC--->
<% zaldenor.util.RawEnc raw = new zaldenor.util.RawEnc();
if (request.getParameter("raw") != null) { %>raw=<%= raw.encrypt(request.getParameter("raw"), null, request) %>;<% }
if (request.getParameter("rawenc") != null) { %>rawdec=<%= raw.decrypt(null, request.getParameter("rawenc"), request) %>;<% } %>
</body></html>
