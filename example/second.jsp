<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>second page
<!---BEGIN_ENC--->a=<%= request.getParameter("a") %>;<!---END_ENC--->
</body></html>
