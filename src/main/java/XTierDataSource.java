/*
 * Supplies an email attachment's bytes by fetching a URL over HTTP. The constructor only parses
 * the URL and stores the servlet request context. Each getInputStream call asks the servlet for a
 * fresh GET connection and returns its stream, and getOutputStream works on the connection that
 * the latest read opened.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.activation.DataSource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class XTierDataSource implements DataSource 
{
    int timeout=60;
    PrintWriter logWriter = new PrintWriter(System.out);
    URL url;
    String sessionID;
    HttpURLConnection conn;
    InputStream in;	
    HttpServletRequest req;
    HttpServletResponse resp;
    Hashtable args;

    NetStorageServlet netStorageServlet;
    
    public XTierDataSource(NetStorageServlet netStorageServlet, HttpServletRequest req, HttpServletResponse resp,
                           Hashtable args, String in)
    throws MalformedURLException, IOException {
        this.url = new URL (in);
        this.req = req;
        this.resp = resp;
        this.args = args;
        this.netStorageServlet=netStorageServlet;
    }

    /**
     * Any failure from the servlet is printed and rethrown as an IOException, so callers only ever
     * see the DataSource's declared exception type.
     */
    private void getConnection() throws IOException {
        try {
            conn=netStorageServlet.getHttpConnection(req,resp,args,url, "GET", null, null);
        }
        catch (Exception e) {
            e.printStackTrace(java.lang.System.out);
            // the cause goes on to the caller, which can't read the attachment
            throw new IOException(e);
        }
    }
    public InputStream getInputStream() throws IOException {
    	getConnection();
        return conn.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return conn.getOutputStream();
    }

    /**
     * Fixed type, so the attachment is always labelled as generic binary whatever the URL serves.
     */
    public java.lang.String getContentType() {
        return "application/octet-stream";
        
    }

    /**
     * The full URL string serves as the name.
     */
    public java.lang.String getName() {
        return url.toString();
    }

}
