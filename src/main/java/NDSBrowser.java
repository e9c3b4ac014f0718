/*
 * Fetches a directory listing over HTTP from the eDir path on the request's own host name and
 * returns it either raw or rendered with nds.xsl. getHttpConnection opens the connection and
 * forwards the caller's credentials. An xtier-session1 header is sent as the novellsession1
 * cookie; otherwise Authorization is copied, and either the session parameter or the incoming
 * Cookie header becomes the cookie. doGet builds the URL from the c parameter, gets the connection
 * through that override, and then streams or transforms its body.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NDSBrowser extends NetStorageServlet
{
    String serverName = null;
    String serverPort = null;
    String serverProtocol = null;
    Object syncLock = new Object();
    boolean doTransform = true;

    /**
     * Returns a connection whose reply status is already known; a 401 is passed to the client
     * along with its challenge and cookie, and an IOException then stops the caller.
     */
    @Override
    public HttpURLConnection getHttpConnection(HttpServletRequest request,
	    HttpServletResponse response, Hashtable htParam, URL url, String command,
	    String xml, OutputStreamWriter writer)
	throws Exception
    {
	String xtierSession = request.getHeader("xtier-session1");
	String authorization = request.getHeader("Authorization");
	String cookie = request.getHeader("Cookie");
	String session = getParameter(request, htParam, "session");
	String debug = getParameter(request, htParam, "debug");

	HttpURLConnection connect = (HttpURLConnection)url.openConnection();
	connect.setAllowUserInteraction(false);
	connect.setRequestMethod(command);

	connect.setRequestProperty("Accept", "text/xml");

	// The xtier session takes precedence; when it is present, Authorization and Cookie from the
	// request are not forwarded.
	if (xtierSession != null)
	{
	    // use the xtier session header if it was passed in
	    connect.setRequestProperty("Cookie", "novellsession1="+
						   xtierSession);
	    // Debug output masks credential values, both on standard output and in the optional HTML
	    // writer.
	    if (debug != null)
	    {
		System.out.println("(from xtierSession)Cookie: "+
		    "novellsession1=<hidden>");
		if (writer!=null) writer.write("(from xtierSession)Cookie: "+
			"novellsession1=&lt;hidden&gt;<br>");
	    }
	}
	else
	{
	    if (authorization != null)
	    {
		connect.setRequestProperty("Authorization", authorization);
		if (debug != null)
		{
		    System.out.println("Authorization: <hidden>");
		    if (writer!=null) writer.write("Authorization: &lt;hidden&gt;<br>");
		}
	    }

	    // The session parameter wins over the browser's Cookie header, so at most one of them is
	    // sent.
	    if (session!=null)
	    {
		connect.setRequestProperty("Cookie", "novellsession1="+
						session);
		if (debug != null)
		{
		    System.out.println("Cookie: "+ "novellsession1=<hidden>");
		    if (writer!=null) writer.write("Cookie: "+ "novellsession1=&lt;hidden&gt;<br>");
		}
	    }
	    else if (cookie != null)
	    {
		connect.setRequestProperty("Cookie", cookie);
		if (debug != null)
		{
		    System.out.println("Cookie: <hidden>");
		    if (writer!=null) writer.write("Cookie: &lt;hidden&gt;<br>");

		}
	    }
	}

	connect.setDoInput(true);
	// The body must be written before getResponseCode, which sends the request; after that point
	// no body can be written.
	if (xml!=null)
	{
	    connect.setDoOutput(true);
	    OutputStream out = connect.getOutputStream();
	    out.write(xml.getBytes("UTF-8"));
	    out.close();
	}
	else
	{
	    connect.setDoOutput(false);

	}

	if (HttpURLConnection.HTTP_UNAUTHORIZED ==
	    connect.getResponseCode())
	{
	    String wwwAuth =
		connect.getHeaderField("WWW-Authenticate");
	    String tmpCookie = connect.getHeaderField("Set-Cookie");
	    if (wwwAuth!=null) response.addHeader("WWW-Authenticate", wwwAuth);
	    if (tmpCookie!=null) response.addHeader("Set-Cookie", tmpCookie);
	    response.sendError(HttpURLConnection.HTTP_UNAUTHORIZED);
	    // sendError has already set a 401 on the client response, so the exception only tells the
	    // caller not to use this connection.
	    throw new IOException();
	}


	// Cookies from a successful reply are also copied onto the client response.
	String tmpCookie = connect.getHeaderField("Set-Cookie");
	if (tmpCookie != null) response.addHeader("Set-Cookie",tmpCookie);

	return connect;
    }



    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
    {
	Hashtable htParam = new Hashtable();
	URL url = null;

	// c is the directory path appended to the eDir base; when it is absent it becomes empty and
	// the base itself is fetched.
	String path = getParameter(request, htParam, "c");
	String debug;
	String render = getParameter(request, htParam, "render");
	debug= getParameter(request, htParam, "debug");

	HttpURLConnection connect = null;
	InputStream iStream = null;

	byte[] data = new byte[8192];

	ServletOutputStream output = response.getOutputStream();


	if (path != null)
	{
	    if (debug != null) System.out.println("path = " + path);
	}
	else
	{
	    path = "";
	}

	// render=off turns off the style sheet, for this request only
	boolean doTransform = this.doTransform;
	if (render != null) doTransform = !render.equalsIgnoreCase("off");

	// Check to see if we are working with transform or not
	if (doTransform)  {
	    response.setContentType("text/html; charset=utf-8");
	}
	else  response.setContentType("text/xml; charset=utf-8");


	try
	{
	    url = new URL("http://" + request.getServerName() +
		"/oneNet/NetStorage/eDir" + path);
	    if (debug != null)
	    {
		System.out.println("doing get on http://" + request.getServerName() +
		    "/oneNet/NetStorage/eDir" + path);
	    }

	    try
	    {
		connect = getHttpConnection(request, response,
		    htParam, url, "GET", null, null);

	    }
	    catch (Exception E)
	    {
		// If opening fails, the exception is only printed and connect stays null, so the
		// getInputStream call below throws and the outer catch prints that trace to the client.
		E.printStackTrace(System.out);
	    }
	    if (debug != null)
	    {
		System.out.println("connetion established");
	    }


	    // Send the file
	    iStream = connect.getInputStream();
	    if (!doTransform)
	    {
		int read;
		// Copies in chunks of up to 8192 bytes until read returns -1; with debug set, each chunk
		// is also printed as text.
		while (-1!=(read = iStream.read(data)))
		{
		    if (debug != null) System.out.println(new String(data, 0, read));
		    output.write(data, 0, read);
		}

		iStream.close();
	    }
	    else
	    {
		// nds.xsl renders the listing; the localhost URL is passed alongside the file name.
		applyStyleSheet(iStream, response.getOutputStream(), "http://localhost/NetStorage/nds.xsl","nds.xsl");
	    }
	}
	catch (Exception E)
	{
	    // Any error here is printed as a stack trace into the response body.
	    E.printStackTrace(new PrintStream(response.getOutputStream(), true));
	}

    }

}
