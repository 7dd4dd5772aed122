<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:com.cj.eval" prefix="eval" %>
<html>
<head><title>eval tags</title></head>
<body>
<h1>eval tags</h1>

<p>evalCode evaluates the code 6 * 7:
<eval:evalCode code="&lt;%= 6 * 7 %&gt;"/></p>

<p>evalCode with cacheDir="cache" keeps the generated page in cache/ and prints the time:
<eval:evalCode code="&lt;%= new java.util.Date() %&gt;" cacheDir="cache"/></p>

<p>evalBody prints what its body evaluates to:
<eval:evalBody><%= "evaluated body".toUpperCase() %></eval:evalBody></p>

<eval:evalBody id="stored"><%= "stored body".toUpperCase() %></eval:evalBody>
<p>evalBody with id="stored" prints nothing; the variable stored holds: <%= stored %></p>

<p>evalPage prints part.jsp: <eval:evalPage src="part.jsp"/></p>

<eval:evalPage src="part.jsp" id="part"/>
<p>evalPage with id="part" prints nothing; the variable part holds: <%= part %></p>
</body>
</html>
