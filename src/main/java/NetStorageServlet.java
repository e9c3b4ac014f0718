/*
 * Reads request parameters itself, decoding UTF-8 percent escapes, and checks them for markup-like
 * text. It also forwards requests with the client's credentials to a backend, over
 * HttpURLConnection or a raw socket, and transforms XML with an XSL stylesheet. Parameters are
 * cached per request in a caller-supplied Hashtable that getParameter and getParameterValues fill
 * on first use, and the forwarding methods read the session and debug parameters through it. Both
 * forwarding methods give the xtier-session1 header precedence over Authorization and cookies, and
 * turn a backend 401 into an IOException after relaying the 401 to the client, which getDavSocket
 * does only for external requests. getDavSocket uses the instance fields isSecure, serverName and
 * port, which must be set before it is called.
 */
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implements HostnameVerifier so that getHttpConnection can install this servlet as the verifier
 * for HTTPS backend connections.
 */
public class NetStorageServlet extends HttpServlet implements HostnameVerifier
{
    // Hex strings to allow conversion from hex to binary
    static String hexStr = "0123456789ABCDEF";
    /**
     * Lower-case digits sit at the same index as the upper-case ones in hexStr, so either case
     * maps to the same nibble value.
     */
    static String hexStr2 = "0123456789abcdef";

    // members to make all parameters available
    
    int port;
    /**
     * isSecure, serverName and port decide where getDavSocket connects; as instance fields of a
     * servlet they are shared by every request this instance serves.
     */
    boolean isSecure    = false;
    String serverName   = null;
    String serverPort   = null;
    String serverProtocol   = null;
    Object syncLock     = new Object();

    public NetStorageServlet ()
    {
        super();
    }


    /**
     * Turns the first two characters of hex into a value from 0 to 255, accepting either letter
     * case; for example "3F" gives 3*16+15 = 63. A character outside both digit strings makes the
     * whole result 0 rather than an error, and the string must hold at least two characters.
     */
    static int escapedToByte(String hex)
    {
        int byte1 = hexStr.indexOf(hex.charAt(0));
        if (byte1 == -1)
            byte1 = hexStr2.indexOf(hex.charAt(0));
        
        int byte2 = hexStr.indexOf(hex.charAt(1));
        if (byte2 == -1)
            byte2 = hexStr2.indexOf(hex.charAt(1));
        
        if ((byte1 == -1) || (byte2 == -1))
            return 0;
        
        return (byte1 << 4) + byte2;
    }
    
    /**
     * Decodes a form-encoded value: %XX escapes are read as UTF-8 bytes and combined into one char
     * from one, two or three bytes, chosen by the lead byte, '+' becomes a space, and other chars
     * below 0x7F are copied as they are.
     */
    static String utf8Unescape(String uri)
    {
        StringWriter buf = new StringWriter();
        int ind=0;
        int c,c1,c2;
        
        while(ind<uri.length()) {    
            if(uri.charAt(ind)=='%') { 
                c1=escapedToByte(uri.substring(ind+1,ind+3)); 
                ind+=3;
                // A lead byte below 0x80 is a whole ASCII character and needs no continuation
                // byte.
                if(c1<0x80) {
                    buf.write(c1);
                } else if(uri.charAt(ind)=='%') {
                    c2=escapedToByte(uri.substring(ind+1,ind+3)); 
                    ind+=3;
                    // Lead bytes below 0xE0 start a two-byte sequence: "%C3%A9" gives
                    // ((0xC3&0x3F)<<6)+(0xA9&0x3F) = 192+41 = 233, the char é.
                    if(c1<0xE0) {
                        buf.write(((c1&0x3F)<<6)+(c2&0x3F));
                    } else if(uri.charAt(ind)=='%') {                            
                        c=escapedToByte(uri.substring(ind+1,ind+3)); 
                        ind+=3;
                        // Three-byte sequence: four bits from the lead byte and six from each
                        // continuation byte make one 16-bit char.
                        buf.write(((c1&0xF)<<12)+((c2&0x3F)<<6)+(c&0x3F));
                    }
                }
            } 
            else if(uri.charAt(ind)=='+') {
                buf.write(" ");
                ind++;
            }
            else if( uri.charAt(ind)<0x7f ) {
                buf.write(uri.charAt(ind++));
            }
            else {
                // Unescaped chars at or above 0x7F are taken as raw UTF-8 byte values held one per
                // char, so two or three of them are combined into a single char just as in the
                // escaped form.
                c1=uri.charAt(ind++); c2=uri.charAt(ind++);
                if(c1<0xE0) {
                    buf.write( ((c1&0x3F)<<6)+(c2&0x3F));
                } else {
                    buf.write( ((c1&0xF)<<12)+((c2&0x3F)<<6)+(uri.charAt(ind++)&0x3F) );
                }
            }
        }
        return buf.toString();
    }

    /** Escapes a value for use as XML character data.
     */
    static String xmlText( String s ) {
        return String.valueOf( s ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    /**
     * Masking after the shift keeps a negative byte in range: (byte)0xE9 gives "e9", not a
     * sign-extended value.
     */
    public static String byteToHex(byte b)
    {
        // Returns hex String representation of byte b

        char hexDigit[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };


        char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };

        return new String(array);
    }


    /**
     * Percent-encodes s for a URL query: the string is first encoded as UTF-8, space, =, :, &, ?
     * and # get fixed escapes, and other bytes outside printable ASCII are escaped with lower-case
     * hex. Other printable characters, including / and %, are copied unchanged.
     */
    public static String convertParam(String s)
    {
        String result = null;
        try
        {
            byte[] utf8 = s.getBytes("UTF8");
            
            CharArrayWriter buf = new CharArrayWriter();
            if(s!=null)
            {
                for(int i=0;i<utf8.length;i++)
                {
                    byte b=utf8[i];
                    switch(b)
                    {
                        case ' ' : 
                            buf.write("%20");
                            continue;
                        case '=' :
                            buf.write("%3D");
                            continue;
                        case ':' :
                            buf.write("%3A");
                            continue;
                        case '&' :
                            buf.write("%26");
                            continue;
                        case '?' : 
                            buf.write("%3F");
                            continue;
                        case '#' :
                            buf.write("%23");
                            continue;
                        default:
                            // Bytes of multi-byte UTF-8 characters are negative as Java bytes, so
                            // they fall under b<0x20 here: é becomes "%c3%a9".
                            if( (b<0x20) || (b>0x7E) )
                                buf.write("%"+byteToHex(b));
                            else
                                buf.write(b);
                            continue;
                    }
                }
            }
            result = buf.toString();
            try {buf.flush();} catch(Exception ex) {}
            buf.close();
        }
        catch (IOException ex) 
        { }
        
        // result remains null only when an IOException is caught, such as an unsupported encoding
        // name.
        return result;
    }

    /**
     * Fills getParamsHash from the query string for GET, or from the first line of the body for
     * any other method, mapping each name to a Vector of its unescaped values in order of
     * appearance. Names are kept as sent, without unescaping, and pieces with no '=' are dropped.
     * Any exception, such as a missing query string, is swallowed and leaves whatever was stored
     * so far.
     */
    private void initGetParams(HttpServletRequest request, Hashtable getParamsHash)
    {
        // The marker is stored first so the hash is not empty after a read; getParameter and
        // getParameterValues test isEmpty to decide whether to read, and a request body can be
        // read only once.
        getParamsHash.put("paramsRead", "true");
        
        try 
        {
            String[] params;            
            if(request.getMethod().equalsIgnoreCase("GET"))
            {
                params = request.getQueryString().split("&");
            }
            else
            {
                // Only the first line of the body is parsed, which fits a URL-encoded form body;
                // the reader uses the platform default charset, while the escapes themselves are
                // plain ASCII.
                BufferedReader br = new BufferedReader( new InputStreamReader( request.getInputStream() ) );
                
                String body = br.readLine();
                
                params = body.split("&");
            }
            
            {
                for(int i=0; i<params.length; i++)
                {
                    int eqind = params[i].indexOf("=");
                    if(eqind!=-1)
                    {
                        String paramName = params[i].substring(0,eqind);
                        // Splitting at the first '=' keeps later '=' in the value: "a=b=c" gives
                        // name "a" and value "b=c".
                        String paramValue = utf8Unescape(params[i].substring(eqind+1));
                                
                        Vector vec;
                        // A repeated name appends to the same Vector: "x=1&x=2" stores the values
                        // 1 and 2 in that order.
                        if(getParamsHash.containsKey(paramName))
                                vec = (Vector) getParamsHash.get(paramName);
                        else
                        {
                                vec = new Vector();
                                getParamsHash.put(paramName, vec);
                        }        
                        vec.add(paramValue);
                    }
                }
            }
        }
        catch(Exception e) {}
    }
    
    
    // using this function guarantees correct character encoding
    public String getParameter(HttpServletRequest request, Hashtable getParamsHash, String paramName)
    {

        // The hash is filled lazily on the first lookup; callers must pass the same Hashtable for
        // the whole request so that later lookups reuse it.
        if(getParamsHash.isEmpty())
        {
            initGetParams(request, getParamsHash);
        }

        if(getParamsHash.containsKey(paramName))
        {
            Vector paramValues = (Vector) getParamsHash.get(paramName);
            // When a name repeats, only its first value is returned.
            return (String) paramValues.elementAt(0);
        }
        else
        {
            // Names not parsed from the query or body fall back to the container's own decoding.
            return request.getParameter(paramName);          
        }      
    }


    // using this function guarantees correct character encoding
    public String[] getParameterValues(HttpServletRequest request, Hashtable getParamsHash, String paramName)
    {
        // Starts as an empty array, which also tells toArray to produce a String[].
        String retVal[] = new String[0];

        if(getParamsHash.isEmpty())
        {
            initGetParams(request, getParamsHash);
        }
        
        try
        {  
            if(getParamsHash.containsKey(paramName))
            {   
                Vector paramValues = (Vector) getParamsHash.get(paramName);
                retVal = (String []) paramValues.toArray(retVal);
            }
        }
        catch (Exception e)
        {
            // Any exception, such as the cast of the String marker stored under paramsRead to
            // Vector, falls back to the container's values.
            retVal = request.getParameterValues(paramName);            
        }

        // The container returns null for an unknown name; this turns it into an empty array, so
        // callers get an array in every case.
        if(retVal == null)
            retVal = new String[0] ;

        return retVal;                
    }


    /**
     * Same as the five-argument form with no status node.
     */
    public void applyStyleSheet(InputStream inStream, OutputStream out, String baseURIStr, String ss)
        throws Exception
    {
        applyStyleSheet(inStream, out, baseURIStr, ss, null);
    }
    
    /**
     * Transforms the XML read from inStream with the stylesheet at servlet path ss and writes the
     * result to out.
     */
    public void applyStyleSheet(InputStream inStream, OutputStream out, String baseURIStr, String ss, Node statusNode)
    throws Exception
    {
        XMLParser p = XMLParserFactory.newParser();
        // ss is a path inside the web application, mapped to a file by the servlet context; the
        // same parser object is then reused for the input document.
        Document styleSheetDoc = p.parse(new File(getServletContext().getRealPath(ss)));
        Stylesheet s = new Stylesheet(styleSheetDoc);
        
        // Parse the document
        
        Document doc = p.parse(inStream);
        
        // Parse errors are reported to both the client stream and standard error, but processing
        // still continues with whatever the parser returned.
        if (p.anyErrors())
        {
            p.reportErrorMsgs(out);
            p.reportErrorMsgs(System.err);
        }
        
        if(statusNode != null)
        {
            // The status node is appended as the last child of the root element, so the stylesheet
            // sees it as part of the input.
            doc.getDocumentElement().appendChild(statusNode);
        }
       
        s.setSerializerStream(out);
        
        // baseURIStr must be an absolute URL, else the URL constructor throws
        // MalformedURLException; it is passed as the base URL for processing.
        s.process(doc, new java.net.URL(baseURIStr), false);
    }

    /**
     * StringTokenizer treats every character of delimiter as a separator and drops empty tokens:
     * split("a,,b", ",") gives ["a", "b"], and an empty string gives an empty array.
     */
    public static String[] split(String strToSplit, String delimiter)
    {
        StringTokenizer strTok = new StringTokenizer(strToSplit, delimiter);

        String[] splitString = new String[strTok.countTokens()];
        for (int i = 0; i< splitString.length; i++)
            splitString[i] = strTok.nextToken();
        return splitString;
    }

    /**
     * Opens a connection to url, copies the client's credentials onto it, sends docBody as UTF-8
     * if given, and returns the connection once the status is known. On 401 it may retry once with
     * the Authorization header. If that does not succeed, it relays the challenge, sends 401 and
     * throws IOException, so the caller must not write to response afterwards.
     */
    public HttpURLConnection getHttpConnection(HttpServletRequest request,
    HttpServletResponse response,
    Hashtable getParamsHash,
    URL url,
    String method,
    String docBody,
    OutputStreamWriter debugStream)
        throws Exception
     {
        HttpURLConnection conn = null;
        String authInfo = request.getHeader("Authorization");
        String origCookie = request.getHeader("Cookie");
        String sessionNum = getParameter(request, getParamsHash, "session");
        String debugNum = getParameter(request, getParamsHash,"debug");

        String customSession = request.getHeader("xtier-session1");

        // This sets the process-wide default verifier, which affects every later
        // HttpsURLConnection in the JVM, not only this one.
        HttpsURLConnection.setDefaultHostnameVerifier(this);

        conn = (HttpURLConnection) url.openConnection();
        
        // The cast fails for plain http URLs; the ClassCastException is caught and printed only in
        // debug mode.
        try {
            ((HttpsURLConnection)conn).setHostnameVerifier(this);
        }
        catch(Exception ex)
        {
            if (debugNum != null)
                ex.printStackTrace(System.out);
        }
        
        
        conn.setAllowUserInteraction(false);
        conn.setRequestMethod(method);
        // Credential order: the xtier-session1 header is used alone. Otherwise Authorization is
        // forwarded, and the session parameter, if present, replaces the client's own Cookie
        // header.
        if (customSession != null)
        {
            conn.setRequestProperty("Cookie","novellsession1=" + customSession);
            if (debugNum != null)
            {
                // Debug output masks credential values; debugStream receives HTML, hence the
                // escaped angle brackets.
                System.out.println("(from xtierSession)Cookie: novellsession1=<hidden>");
                if(debugStream != null)
                {
                    debugStream.write("(from xtierSession)Cookie: novellsession1=&lt;hidden&gt;<br>");
                }
            }
        }
        else
        {
            if (authInfo != null)
            {
                conn.setRequestProperty("Authorization", authInfo);
                if (debugNum != null)
                {
                    System.out.println("Authorization: <hidden>");
                    if(debugStream != null)
                    {
                        debugStream.write("Authorization: &lt;hidden&gt;<br>");
                    }
                }
            }

            if (sessionNum != null)
            {
                conn.setRequestProperty("Cookie","novellsession1=" + sessionNum);
                if (debugNum != null)
                {
                    System.out.println("Cookie: novellsession1=<hidden>");
                    
                    if(debugStream != null)
                    {
                        debugStream.write("Cookie: novellsession1=&lt;hidden&gt;<br>");
                    }
                }
            }
            else if (origCookie != null)
            {
                conn.setRequestProperty("Cookie", origCookie);
                if (debugNum != null)
                {
                    System.out.println("Cookie: <hidden>");
                    if(debugStream != null)
                    {
                        debugStream.write("Cookie: &lt;hidden&gt;<br>");
                    }
                }                    
            }
        }
        conn.setDoInput(true);

        // Send document body if there was one
        if (docBody != null)
        {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(docBody.getBytes("UTF-8"));
            out.close();
        }
        else
            conn.setDoOutput(false);


        // Auth fail so try requesting with authInfo instead of sessionNum if we got one
        if (HttpServletResponse.SC_UNAUTHORIZED == conn.getResponseCode())
        {                                
            // getResponseCode above sends the request and reads the status; a retry is tried only
            // when a session, not Authorization alone, was used for the first attempt.
            if ((customSession != null) || (sessionNum != null))
            {
                if (debugNum != null)
                {
                    System.out.println("Auth failed, trying again with authInfo: <hidden>");
                    if(debugStream != null)
                    {
                        debugStream.write("Auth failed, trying again with authInfo: &lt;hidden&gt;<br>");
                    }
                }

                if (authInfo != null)
                {                
                    // The Set-Cookie of the 401 reply is sent as the retry's Cookie, together with
                    // the client's Authorization.
                    String cookie = conn.getHeaderField("Set-Cookie");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setAllowUserInteraction(false);                
                    conn.setRequestMethod(method);
                    conn.setDoInput(true);
                    conn.setRequestProperty("Authorization", authInfo); 
                    conn.setRequestProperty("Cookie", cookie);

                    if (docBody != null)
                    {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(docBody.getBytes("UTF-8"));
                        out.close();
                    } else
                    {
                        conn.setDoOutput(false);
                    }

                    // Only a 2xx status on the retry is returned; any other status falls through
                    // to the 401 handling below, which then reads its headers from the retry
                    // connection.
                    if (2 == conn.getResponseCode() / 100)
                        return conn;
                }
            }

            // The backend's challenge and cookie are copied to the client before the 401 is sent.
            String wwwAuth = conn.getHeaderField("WWW-Authenticate");
            String cookie = conn.getHeaderField("Set-Cookie");

            if(wwwAuth != null)
            {
                response.addHeader("WWW-Authenticate", wwwAuth);
            }
            if ( cookie != null)
            {    
                response.addHeader("Set-Cookie", cookie);
            }
        
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            // The empty IOException tells callers that the response is already committed with 401.
            throw new IOException();
        }
        
        // On success any backend cookie is passed on to the client as well.
        String cookie = conn.getHeaderField("Set-Cookie");

        if ( cookie != null)
        {    
            response.addHeader("Set-Cookie", cookie);
        }
        
        return conn;
    }

    /**
     * Reads bytes up to a line feed, which is consumed but not returned; a carriage return stays
     * in the result, so "HTTP/1.1 200 OK\r\n" yields "HTTP/1.1 200 OK\r". A zero byte also ends
     * the line, and each byte becomes one char with no charset decoding. null comes back only at
     * end of stream with nothing read.
     */
    public String readLine(InputStream in) throws IOException
    {
        StringWriter sw = new StringWriter();
        int i = in.read();

        while((10 != i) && (i > 0))
        {
            sw.write(i);
            i = in.read();
        }

        String tmp = sw.toString();
        
        if (tmp.length() == 0 && i < 0)
            return null;
        return tmp;
    }
    
    /**
     * Sends a request over a raw socket to serverName and port, with TLS when isSecure, and
     * returns the socket's input stream positioned after the status line. input carries the rest
     * of the request after the method line and credentials, so it must hold any other headers, the
     * blank line and the body; on return it holds the status line instead.
     */
    public InputStream getDavSocket(HttpServletRequest request,
    HttpServletResponse response,
    Hashtable getParamsHash,
    String  path,
    String  method,
    StringBuffer  input,   // in & out vble. Request stream and reply stream are one in the same
    OutputStreamWriter debugStream,
    boolean isExternal)
        throws IOException
     {
        String  line;
        Socket  webDavSocket = null;
        InputStream   inStrm = null;
        OutputStream out = null;
    
        // Get some things we'll need
        String authInfo = request.getHeader("Authorization");
        String origCookie = request.getHeader("Cookie");
        String sessionNum = getParameter(request, getParamsHash,"session");
        String debugNum = getParameter(request, getParamsHash,"debug");
        String customSession = request.getHeader("xtier-session1");

        // the session value goes into a raw header line, so it must not end it early
        if (sessionNum != null)
            sessionNum = sessionNum.replaceAll("[\r\n]", "");

        // Make the connection, create Input and OutputStreams
        if(isSecure == true) // ssl support
        {
            SSLSocketFactory ssf = null;
            ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
            webDavSocket = ssf.createSocket(serverName, port); 
            // check that the server's certificate is issued for its host name
            SSLParameters sslParams = ((SSLSocket) webDavSocket).getSSLParameters();
            // Endpoint identification makes the TLS handshake check the certificate against
            // serverName; a raw SSLSocket does no host name check without it.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ((SSLSocket) webDavSocket).setSSLParameters(sslParams);

        }
        else
        {
            webDavSocket = new Socket(serverName,port);
        }

        out = webDavSocket.getOutputStream();
        inStrm = webDavSocket.getInputStream();
        
        // Send the Method and Path 
        out.write((method + " " + path + " HTTP/1.1\r\n").getBytes());
        if (debugNum != null)
        {
            System.out.println("getDavSocket Sending WebDAV request:");
            System.out.println(method + " " + path + " HTTP/1.1");
            if(debugStream != null)
            {
                debugStream.write("</CENTER>Sending WebDAV request:<br>");
                debugStream.write(method + " " + path + " HTTP/1.1<br>");
            }
        }
            
        // For isExternal requests no session cookie is sent: the xtier-session1 header and the
        // session parameter are ignored, and the client's own Cookie header, if any, is forwarded
        // along with Authorization.
        if (customSession != null && !isExternal)
        {
            out.write(("Cookie: novellsession1=" + customSession + "\r\n").getBytes());
            if (debugNum != null)
            {
                System.out.println("(from xtierSession)Cookie: novellsession1=<hidden>");
                if(debugStream != null)
                    debugStream.write("(from xtierSession)Cookie: novellsession1= &lt;hidden&gt;<br>");
            }
        }
        else
        {
            // Send any auth info
            if (authInfo != null)
            {
                StringBuffer authorization = new StringBuffer("Authorization: ");
                authorization.append(authInfo);
                authorization.append("\r\n");
                out.write(authorization.toString().getBytes());
                
                if (debugNum != null)
                {
                    System.out.println("Authorization: <hidden>");
                    if(debugStream != null)
                    {
                        debugStream.write("Authorization: &lt;hidden&gt;<br>");
                    }
                }
            }
            
            // Send a session # cookie if there is one
            if (sessionNum != null && !isExternal)
            {
                out.write(("Cookie: novellsession1=" + sessionNum + "\r\n").getBytes());
                
                if (debugNum != null)
                {
                    System.out.println("Cookie: novellsession1=<hidden>");
                    if(debugStream != null)
                        debugStream.write("Cookie: novellsession1=&lt;hidden&gt;<br>");
                }
            }
            else if (origCookie != null)
            {
                out.write(("Cookie: " + origCookie +  "\r\n").getBytes());
                if (debugNum != null)
                {
                    System.out.println("Cookie: <hidden>");
                    if(debugStream != null)
                        debugStream.write("Cookie: &lt;hidden&gt;<br>");
                }
            }
        }

        // Send the input stream
        out.write(input.toString().getBytes("UTF-8"));   
        if (debugNum != null)
        {
            System.out.println(input.toString());
            if(debugStream != null)
                debugStream.write(input.toString() + "<br>");
        }

        // If we don't get a good return code, something is wrong, 
        // so just return the input stream in the state it was passed in
        line = readLine(inStrm);
        if (debugNum != null)
        {
            System.out.println("Reply from request:");
            System.out.println(line);
            if(debugStream != null)
            {
                debugStream.write("Reply from request:<br>");
                debugStream.write(line);
            }
        }

        // A match anywhere in the status line counts as 401; the rest of the reply, headers and
        // body, is then read line by line until the server closes the stream.
        if (line.indexOf("401") != -1)
        {
            String replyLine;
            while ((replyLine = readLine(inStrm)) != null)
            {
                if (debugNum != null)
                {
                    // a session cookie of the reply stays hidden
                    String shownLine = replyLine.toLowerCase().startsWith("set-cookie:") ? "Set-Cookie: <hidden>" : replyLine;
                    System.out.println(shownLine);
                    if(debugStream != null)
                        debugStream.write(xmlText(shownLine));
                }
                
                // Header names are matched ignoring case, and substring(18) cuts the 17 characters
                // of "www-authenticate:" plus one space.
                if(isExternal && replyLine.toLowerCase().startsWith("www-authenticate:"))
                {
                    // NOTE delineator is www-authenticate: to pass this back correctly
                    // want to remove the "www-authenticate: " part
                    
                    response.addHeader("WWW-Authenticate", replyLine.substring(18));
                }
                
                // substring(12) cuts the 11 characters of "set-cookie:" plus one space.
                if(isExternal && replyLine.toLowerCase().startsWith("set-cookie:"))
                {
                    // NOTE delineator is set-cookie: to pass this back correctly
                    // want to remove the "set-cookie: " part
                    
                    response.addHeader("Set-Cookie", replyLine.substring(12));
                }
            }
            // Only external requests get the 401 response here; for the others the caller handles
            // the IOException alone.
            if(isExternal)
            {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            webDavSocket.close();
            throw new IOException();
        }
        else
        {
            // On success input is reused to hand the status line, with its trailing carriage
            // return, to the caller, which then reads headers and body from the returned stream
            // while the socket stays open.
            input.setLength(0);
            input.append(line);
            return inStrm;
        }
    }


    
    // asked only when the host name does not match the server's certificate: such a certificate is refused (SSL support)
    public boolean verify(String hostname, javax.net.ssl.SSLSession session) 
    {
        // Returning false makes the HTTPS connection fail with an SSL exception in that case.
        return false;    
    }

    /**
     * Parses the request's parameters into getParamsHash and returns false as soon as any value of
     * any parameter fails Validate, true otherwise. The hash should be empty on entry, because
     * initGetParams is called here without the isEmpty check and adds to whatever is already
     * stored.
     */
    public boolean ValidateInputParameters(HttpServletRequest request,
    Hashtable getParamsHash)
     {
        String value = null;
        
        initGetParams(request, getParamsHash);
        
        for ( Enumeration en = getParamsHash.keys();en.hasMoreElements();)
        {
            try
            {
                // every value of the parameter, not only its first
                String[] values = getParameterValues( request, getParamsHash, (String)en.nextElement());
                for (int i = 0; i < values.length; i++)
                {
                    value = values[i];
                    if (!Validate(value))
                    {
                        return false;
                    }
                }
            }
            catch (Exception e) { }
        }
        return true;
    }
    
    public boolean Validate( String input)
    {   
        if (input == null)
            return true;            // ok if null

        int len = input.length();
        if (len == 0)
            return true;               // zero length input ok!
        
        // check for bad characters
        char current = input.charAt(0);
        
        // The scan looks at each adjacent pair, so a '<' in the last position has no follower and
        // is not rejected by this loop.
        for(int i=1; i < len; i++)
        {
            char next = input.charAt(i);
            
            if(current == '<' || current == '\uff1c')
            {
                // Check for invalid combinations of < <! </ and <(white character)
                if ((next == '!') || 
                (next < 0x020) ||
               ((next >= 'a') && (next <= 'z')) || 
               ((next >= 'A') && (next <= 'Z')))
                    return false;
            }
            else if(current=='&' && next=='#')
                    return false;
            
            current=next; 
        }
        // Reject anything that looks like a tag
        if (!checkTags(input))
                return false;
        
        return true;        // validation passed
    }
    
    
    /**
     * Rejects any '<' followed later by '>', with any text in between, even none or across line
     * breaks: "<>" and "a < b > c" both fail, while "a > b < c" passes.
     */
    public boolean checkTags(String input)
    {
        // Look for anything enclosed in < and >
        Pattern p = Pattern.compile("<(.*?)>", Pattern.DOTALL);
        Matcher m = p.matcher(input);
        
        if(m.find())
        {
            return false;
        }
        
        return true;
    }

}
