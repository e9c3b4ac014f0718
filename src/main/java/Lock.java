/*
 * Handles a servlet GET that locks, refreshes or unlocks a WebDAV resource and turns the server's
 * reply into a page for the browser. doGet reads the request parameters first. Under syncLock it
 * then loads the server protocol, name and port from Settings.properties once, for all requests,
 * and branches on command. Each branch writes its DAV headers into headersBuffer, opens the socket
 * through getDavSocket with one retry, and searches the buffer text for status codes. It copies
 * Set-Cookie headers from the reply to the client, then either renders the body with lock.xsl or
 * streams it as XML with a stylesheet reference.
 */
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Lock extends NetStorageServlet {

    //set this flag to true to apply the style sheet before display
    boolean doTransform = true;

    // Body of a LOCK request, split around the owner
    static final String LockRequest = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><lockinfo xmlns=\"DAV:\"><locktype><write/></locktype><lockscope><exclusive/></lockscope><owner>";
    static final String LockRequest2 = "</owner></lockinfo>";


    /**
      * Locks, refreshes or unlocks a resource on the NetStorage server.
      * @param request  stores all of the information that the client made of the server regarding the servlet
      * @param response used to send a response back from the server to the client
      *                 This will be in the form of a html webpage.
      */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException{
      
	// getParameter fills this table and it is passed on to getDavSocket, so both work on the same
	// parameter table.
	Hashtable params = new Hashtable();
	// Holds the outgoing DAV header lines and body; after getDavSocket returns, its text is
	// searched for status codes such as 423, 403 or 20.
	StringBuffer headersBuffer = new StringBuffer();
	InputStream is = null;

	// file names the target resource and goes through convertParam before use; the same variable
	// is later reused to hold each line read from the reply.
	String file = getParameter(request, params, "file");
	String render = getParameter(request, params, "render");
	// render=off turns off the style sheet, for this request only
	boolean doTransform = this.doTransform;
	// render=off or render=OFF gives false, render=yes gives true, and with no render parameter
	// the field value stands.
	if (render != null) doTransform = !render.equalsIgnoreCase("off");
	// A null command is treated as lock by the first branch below.
	String command = getParameter(request, params, "command");

	String lockToken = getParameter(request, params, "token");
	// keep the token on a single header line
	if (lockToken != null) lockToken = lockToken.replaceAll("[\r\n]", "");
	String lockOwner = getParameter(request, params, "owner");

	ServletOutputStream os = response.getOutputStream();

	// Serialises the one-time load of the shared server settings; a non-null serverProtocol marks
	// the load as done, so later requests skip it.
	synchronized(syncLock)
	{
	    if (serverProtocol == null)
	    {
		FileInputStream propFis = null;
		try
		{
		    // The path is resolved through the servlet context, so the file must sit inside the
		    // deployed web application.
		    propFis = new FileInputStream(getServletContext().
			    getRealPath("WEB-INF/classes/Settings.properties"));
		    Properties serverProps = new Properties();
		    serverProps.load(propFis);
		    propFis.close();
		    // Cleared after closing so the catch block below does not close it a second time.
		    propFis = null;
		    serverProtocol = serverProps.getProperty("ServerProtocol");
		    if (serverProtocol==null)
		    {
			isSecure = request.isSecure();
			// 'set' is only a marker that keeps serverProtocol non-null so the load is not
			// repeated; the secure flag comes from the current request instead.
			serverProtocol = "set";
		    }
		    else
		    {
			isSecure =
			    serverProtocol.equals("https://");
		    }
		    serverName = serverProps.getProperty("ServerName", 
			request.getServerName());
		    serverPort = serverProps.getProperty("ServerPort");
		    if (serverPort==null)
		    {
			serverPort = "set";
			// Without ServerPort, the incoming request's port is used and serverPort holds the
			// marker 'set'.
			port = request.getServerPort();
		    }
		    else
		    {
			// For example ServerPort=8080 gives port 8080; a non-numeric value throws
			// NumberFormatException, which lands in the catch below and falls back to the
			// request's own values.
			port = new Integer(serverPort);
		    }
		}
		catch (Exception E)
		{
		    if (propFis!=null)
		    {
			try
			{
			    propFis.close();
			}
			catch (Exception E2)
			{
			}
			propFis=null;
		    }
		    // On any failure, including a missing file, every setting comes from the current
		    // request, and the 'set' marker stops later retries.
		    isSecure = request.isSecure();
		    serverProtocol = "set";
		    port = request.getServerPort();
		    serverName = request.getServerName();
		}
	    }
        
        
	}


	//command=lock
	if (command == null || command.equalsIgnoreCase("lock"))
	{
	    try
	    {
		// An absent owner becomes empty, so the owner element is still written.
		if (lockOwner == null) lockOwner="";

		// The owner text passes through xmlText before it is placed between the owner tags.
		String lockXML =
		        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
		      + "<lockinfo xmlns=\"DAV:\">"
		      +   "<locktype><write/></locktype>"
		      +   "<lockscope><exclusive/></lockscope>"
		      +   "<owner>"+xmlText(lockOwner)+"</owner>"
		      + "</lockinfo>";

		// Second-30 asks for a 30-second lock, so the client has to refresh within that time to
		// keep it.
		headersBuffer.append("Timeout: Second-30\r\n");
		headersBuffer.append("Translate: f\r\n");
		headersBuffer.append("Content-Type: text/xml\r\n");
		headersBuffer.append("Depth: 0\r\n");
		headersBuffer.append("Connection: close\r\n");
		// The length counts UTF-8 bytes, not characters: an owner of é adds two bytes, not one.
		headersBuffer.append("Content-Length: "+lockXML.getBytes("UTF-8").length+"\r\n");
		headersBuffer.append("Host: " + serverName + "\r\n");
		// The blank line ends the headers; the lock XML follows as the body.
		headersBuffer.append("\r\n");
		headersBuffer.append(lockXML);

		// The two calls differ only in their last argument; the second runs only if the first
		// throws IOException, and an IOException from it leaves the branch through the outer
		// catch.
		try
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"LOCK", headersBuffer, null, false);
		}
		catch (IOException E)
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"LOCK", headersBuffer, null, true);
		}

		String theHeaders = headersBuffer.toString();

		// A 423 anywhere in the buffer text selects the locked-resource page; the test is a plain
		// substring search.
		if (theHeaders.indexOf("423")!=-1)
		{
		    try
		    {
			org.w3c.dom.Document Vdoc = com.novell.xml.dom.DocumentFactory.newDocument();
			XMLParser p = XMLParserFactory.newParser();
			Element theRoot = Vdoc.createElement("isLocked");
			Vdoc.appendChild(theRoot);
			// Reads reply headers until end of stream or a line of at most one character, which is
			// taken as the blank line ending the headers; after that the stream is positioned at
			// the body.
			while (((file = readLine(is))!=null)
			    && (file.length()>1))
			{
			    // check for cookies and set them
			    if (file.toLowerCase().startsWith("set-cookie:"))
			    {
				// substring(12) drops the 11-character set-cookie: prefix and the character after
				// it, so Set-Cookie: a=b forwards a=b.
				response.addHeader("Set-Cookie", file.substring(12));
			    }
			}
			Element w3Owner = Vdoc.createElement("owner");
			theRoot.appendChild(w3Owner);
			// get the owner of the lock
			Document reply = p.parse(is);
			if (p.anyErrors()) {
			    p.reportErrorMsgs(os);
			    p.reportErrorMsgs(System.err);
			} else
			{
			    org.w3c.dom.NodeList owners = reply.getElementsByTagNameNS("DAV:", "owner");
			    // Only the first DAV:owner element is copied; if there is none, the owner element
			    // stays empty.
			    if (owners.getLength() > 0) w3Owner.appendChild(Vdoc.createTextNode(owners.item(0).getTextContent()));
			}
			XMLParser xslParser = XMLParserFactory.newParser();

			// Set the content type to html
			response.setContentType("text/html; charset=utf-8");
			Document suc = xslParser.parse(new File(getServletContext().getRealPath("lock.xsl")));
			Stylesheet xslParse = new Stylesheet(suc);
			if (xslParser.anyErrors())
			{
			    xslParser.reportErrorMsgs(os);
			    xslParser.reportErrorMsgs(System.err);
			}
			// Write the transformed output to the client
			xslParse.setSerializerStream(os);
			// The stylesheet content is the lock.xsl file from the web application, and the
			// localhost URL is passed as the location given to process.
			xslParse.process(Vdoc,new URL("http://localhost/NetStorage/lock.xsl"), false);


		    }
		    catch (Exception e)
		    {
			System.out.println(new File(getServletContext().getRealPath("props.xsl")));
			e.printStackTrace(new PrintStream(os, true));
		    }

		}
		// A 403 draws the same lock.xsl page, with an empty isLocked root and no owner.
		if (theHeaders.indexOf("403")!=-1)
		{
		    try
		    {
			org.w3c.dom.Document Vdoc = com.novell.xml.dom.DocumentFactory.newDocument();
			XMLParser p = XMLParserFactory.newParser();

			Element theRoot = Vdoc.createElement("isLocked");
			Vdoc.appendChild(theRoot);

			while (((file = readLine(is))!=null)
			    && (file.length()>1))
			{
			    // check for cookies and set them
			    if (file.toLowerCase().startsWith("set-cookie:"))
			    {
				response.addHeader("Set-Cookie", file.substring(12));
			    }
			}

			XMLParser xslParser = XMLParserFactory.newParser();

			// Set the content type to html
			response.setContentType("text/html; charset=utf-8");
			Document suc = xslParser.parse(new File(getServletContext().getRealPath("lock.xsl")));
			Stylesheet xslParse = new Stylesheet(suc);
			if (xslParser.anyErrors())
			{
			    xslParser.reportErrorMsgs(os);
			    xslParser.reportErrorMsgs(System.err);
			}
			// Write the transformed output to the client
			xslParse.setSerializerStream(os);
			xslParse.process(Vdoc,new URL("http://localhost/NetStorage/lock.xsl"), false);
		    }
		    catch (Exception e)
		    {
			System.out.println(new File(getServletContext().getRealPath("props.xsl")));
			e.printStackTrace(new PrintStream(os, true));
		    }
		}



		// There was another error
		if (theHeaders.indexOf("20")==-1)
		{
		    while ((file = readLine(is))!=null);
		}
		else
		{
		    // Reached when the buffer text contains the characters 20 anywhere, as a 200 status
		    // does; the headers are consumed here so the body can be streamed or transformed next.
		    while (((file = readLine(is))!=null)
			&& (file.length()>1))
		    {
			// check for cookies and set them
			if (file.toLowerCase().startsWith("set-cookie:"))
			{
			    response.addHeader("Set-Cookie", file.substring(12));
			}
		    }

		    // Apply a style sheet
		    if (!doTransform)
		    {
			// Raw mode writes the reply body to the client as XML, with a reference to lock.xsl
			// inserted after its first line so the browser can apply the stylesheet itself.
			response.setContentType("text/xml; charset=utf-8");
			// Copy the first line of the body
			os.write(readLine(is).getBytes("UTF-8"));
			// Insert the stylesheet reference
			os.write("<?xml-stylesheet type=\"text/xsl\" href=\"/NetStorage/lock.xsl\"?>".getBytes("UTF-8"));
			while ((file = readLine(is))!=null) os.write(file.getBytes("UTF-8"));
			is.close(); // Must close input stream
		    }
		    else
		    {
		       response.setContentType("text/html; charset=utf-8");
		       // applyStyleSheet is handed the reply stream, the response stream, the localhost
		       // URL and the lock.xsl file name.
		       applyStyleSheet(is, response.getOutputStream(), "http://localhost/NetStorage/lock.xsl", "lock.xsl");
		    }

		}
	    }
	    catch (Exception E)
	    {
		// Failures in the lock branch are only logged to standard output; the client gets whatever
		// was already written.
		E.printStackTrace(System.out);
	    }
	    finally
	    {
		// Closing here covers every exit path, including the earlier close in raw mode; an error
		// from this close is ignored.
		if (is!=null)
		{
		    try
		    {
			is.close();
		    }
		    catch (IOException Ex)
		    {
		    }
		    is = null;
		}
	    }
	}





	//command=refresh
	else if (command.equalsIgnoreCase("refresh"))
	{
	    try
	    {
		// A refresh reuses LOCK with an empty body; the If header carries the token, so the server
		// extends the existing lock instead of creating a new one.
		headersBuffer.append("Timeout: Second-30\r\n");
		headersBuffer.append("Translate: f\r\n");
		headersBuffer.append("Content-Type: text/xml\r\n");
		headersBuffer.append("Depth: 0\r\n");
		headersBuffer.append("Connection: close\r\n");
		headersBuffer.append("Content-Length: 0\r\n");
		headersBuffer.append("Host: " + serverName + "\r\n");
		// With no token parameter, the header becomes If: (<null>).
		headersBuffer.append("If: (<" + lockToken + ">)\r\n");
		headersBuffer.append("\r\n");

		try
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"LOCK", headersBuffer, null, false);
		}
		catch (IOException E)
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"LOCK", headersBuffer, null, true);
		}

		String theHeaders = headersBuffer.toString();

		// Unlike the lock branch, the owner shown here comes from the owner parameter, not from
		// the reply, and the reply is not read inside this block.
		if (theHeaders.indexOf("423")!=-1)
		{
			org.w3c.dom.Document Vdoc = com.novell.xml.dom.DocumentFactory.newDocument();
			Element theRoot = Vdoc.createElement("isLocked");
			Vdoc.appendChild(theRoot);
			Element w3Owner = Vdoc.createElement("owner");
			theRoot.appendChild(w3Owner);
			w3Owner.appendChild(Vdoc.createTextNode(lockOwner));

			XMLParser xslParser = XMLParserFactory.newParser();
			try
			{
			    Document suc = xslParser.parse(new File(getServletContext().getRealPath("lock.xsl")));
			    Stylesheet xslParse = new Stylesheet(suc);
			    if (xslParser.anyErrors()) {
				xslParser.reportErrorMsgs(os);
				xslParser.reportErrorMsgs(System.err);
			    }
			    xslParse.setSerializerStream(os);
			    xslParse.process(Vdoc,new URL("http://localhost/NetStorage/lock.xsl"), false);
			}
			catch (Exception e)
			{
			    System.out.println(new File(getServletContext().getRealPath("props.xsl")));
			    e.printStackTrace(new PrintStream(os, true));
			}
		}
		// There was another error
		if (theHeaders.indexOf("20")==-1)
		{
		    while ((file = readLine(is))!=null);
		}
		else
		{
		    // Consumes the reply headers and forwards cookies, leaving the stream at the body for
		    // the raw copy or the parse below.
		    while (((file = readLine(is))!=null)
			&& (file.length()>1))
		    {
			// check for cookies and set them
			if (file.toLowerCase().startsWith("set-cookie:"))
			{
			    response.addHeader("Set-Cookie", file.substring(12));
			}
		    }

		    // Check to see if we are working with transform or not
		    if (doTransform)  {
			response.setContentType("text/html; charset=utf-8");
		    }
		    else  response.setContentType("text/xml; charset=utf-8");

		    // Apply a style sheet
		    if (!doTransform)
		    {
			// Copy the first line of the body
			os.write(readLine(is).getBytes("UTF-8"));
			// Insert the stylesheet and root tag for
			// well-formed XML, which is required for style sheets
			os.write("<?xml-stylesheet type=\"text/xsl\" href=\"/NetStorage/lock.xsl\"?>".getBytes("UTF-8"));
			os.write("<refreshed>".getBytes("UTF-8"));
			while ((file = readLine(is))!=null) os.write(file.getBytes("UTF-8"));
			os.write("</refreshed>".getBytes("UTF-8"));
			is.close(); // Must close input stream
		    }
		    else
		    {
			// The reply's root element is deep-copied with importNode under a refreshed root,
			// because a node parsed into one DOM document cannot be appended to another directly.
			Document Vdoc = DocumentFactory.newDocument();
			Element theRoot = Vdoc.createElement("refreshed");
			Vdoc.appendChild(theRoot);
			XMLParser parser = XMLParserFactory.newParser();
			try
			{
			    // Transform the xml to html
			    Document suc = parser.parse(new File(getServletContext().getRealPath("lock.xsl")));
			    Stylesheet xslParse = new Stylesheet(suc);
			    // Parsing here reads the rest of the socket stream; any parser errors are reported
			    // after the import, to the client and to standard error.
			    theRoot.appendChild(Vdoc.importNode(parser.parse(is).getDocumentElement(), true));
			    if (parser.anyErrors())
			     {
				parser.reportErrorMsgs(os);
				parser.reportErrorMsgs(System.err);
			     }
			    xslParse.setSerializerStream(os);
			    xslParse.process(Vdoc,new URL("http://localhost/NetStorage/lock.xsl"), false);

			}
			catch (Exception e)
			{
			    System.out.println(new File(getServletContext().getRealPath("props.xsl")));
			    e.printStackTrace(new PrintStream(os, true));
			}

		    } // else !doTransform
		}
	    }
	    catch (Exception E)
	    {
		// errors are ignored
	    }
	    finally
	    {
		if (is!=null)
		{
		    try
		    {
			is.close();
		    }
		    catch (IOException Ex)
		    {
		    }
		    is = null;
		}
	    }
	}





	//command=unlock
	else if (command.equalsIgnoreCase("unlock"))
	{
	    try
	    {
		// UNLOCK sends no body; the token goes in the Lock-Token header inside angle brackets, so
		// token abc gives Lock-Token: <abc>.
		headersBuffer.append("Translate: f\r\n");
		headersBuffer.append("Content-Type: text/xml\r\n");
		headersBuffer.append("Connection: close\r\n");
		headersBuffer.append("Content-Length: 0\r\n");
		headersBuffer.append("Host: " + serverName + "\r\n");
		headersBuffer.append("Lock-Token: <" + lockToken + ">\r\n");
		headersBuffer.append("\r\n");

		try
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"UNLOCK", headersBuffer, null, false);
		}
		catch (IOException E)
		{
		    is = getDavSocket(request, response, params,
				convertParam(file),
				"UNLOCK", headersBuffer, null, true);
		}

		String theHeaders = headersBuffer.toString();

		// Unlock has no 423 or 403 page: a reply whose buffer lacks 20 is drained and nothing is
		// written to the client.
		if (theHeaders.indexOf("20")==-1)
		{
		    while ((file = readLine(is))!=null);
		}
		else
		{
		    while (((file = readLine(is))!=null)
			&& (file.length()>1))
		    {
			// check for cookies and set them
			if (file.toLowerCase().startsWith("set-cookie:"))
			{
			    response.addHeader("Set-Cookie", file.substring(12));
			}
		    }

		    // Check to see if we are working with transform or not
		    if (doTransform)  {
			response.setContentType("text/html; charset=utf-8");
		    }
		    else  response.setContentType("text/xml; charset=utf-8");

		    // Apply a style sheet
		    if (!doTransform)
		    {
			// Copy the first line of the body
			os.write(readLine(is).getBytes("UTF-8"));
			// Insert the stylesheet and root tag for
			// well-formed XML, which is required for style sheets
			os.write("<?xml-stylesheet type=\"text/xsl\" href=\"/NetStorage/lock.xsl\"?>".getBytes("UTF-8"));
			os.write("<unlocked>".getBytes("UTF-8"));
			while ((file = readLine(is))!=null) os.write(file.getBytes("UTF-8"));
			os.write("</unlocked>".getBytes("UTF-8"));
			is.close(); // Must close input stream
		    }
		    else
		    {
			// Same as refresh, except the server's root element is placed under an unlocked root
			// before lock.xsl is applied.
			Document Vdoc = DocumentFactory.newDocument();
			Element theRoot = Vdoc.createElement("unlocked");
			Vdoc.appendChild(theRoot);
			XMLParser parser = XMLParserFactory.newParser();
			try
			{
			    // Transform the xml to html
			    Document suc = parser.parse(new File(getServletContext().getRealPath("lock.xsl")));
			    Stylesheet xslParse = new Stylesheet(suc);
			    theRoot.appendChild(Vdoc.importNode(parser.parse(is).getDocumentElement(), true));
			    if (parser.anyErrors())
			     {
				parser.reportErrorMsgs(os);
				parser.reportErrorMsgs(System.err);
			     }
			    xslParse.setSerializerStream(os);
			    xslParse.process(Vdoc,new URL("http://localhost/NetStorage/lock.xsl"), false);

			}
			catch (Exception e)
			{
			    System.out.println(new File(getServletContext().getRealPath("props.xsl")));
			    e.printStackTrace(new PrintStream(os, true));
			}

		    } // else !doTransform
		}
	    }
	    catch (Exception E)
	    {
		// errors are ignored
	    }
	    finally
	    {
		if (is!=null)
		{
		    try
		    {
			is.close();
		    }
		    catch (IOException Ex)
		    {
		    }
		    is = null;
		}
	    }
	}
    }
}
