<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://cj.com/ufeed" prefix="ufeed" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<html>
<body>
<p>Feed: <span id="written"><ufeed:userDataFeed name="${param.name}" service="${param.service}"/></span></p>
<ufeed:userDataFeed id="feed" name="${param.name}" service="${param.service}"/>
<p>Variable: <span id="variable"><c:out value="<%= feed %>"/></span></p>
</body>
</html>
