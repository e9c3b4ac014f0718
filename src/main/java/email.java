/*
 * Servlet endpoint that emails a file held on this server as an attachment and reports the outcome
 * as an XML document passed through the email stylesheet. doPost validates the parameters and
 * reads server and SMTP settings under a lock. It then builds a two-part MIME message whose second
 * part streams the file back from this server over HTTP through XTierDataSource, and sends it.
 * Once the response writer is open, each outcome ends by rendering a success document, an auth
 * prompt or a numbered error document.
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves many requests, so the settings fields below are shared and doPost reads them
 * only inside synchronized (this).
 */
public class email extends NetStorageServlet {
    /**
     * Set by getSettings: the SMTP host, plus the protocol, name and port used to build the
     * attachment URL that points back at this server.
     */
    String host=null;
    String serverName=null;
    String serverPort=null;
    String serverProtocol=null;

    /**
     * True renders HTML on the server through applyStyleSheet; false sends raw XML carrying a
     * stylesheet instruction so the client does the transform.
     */
    boolean doTransform=true;

    /**
     * In the transform branch the XML text is re-encoded as UTF-8 bytes and written through the
     * response stream directly, not through osw. The other branch writes the processing
     * instruction and then the document to osw.
     */
    private void emailApplyStyleSheet(String response, OutputStreamWriter osw, HttpServletResponse resp) throws Exception
    {
        if (doTransform) {
            resp.setContentType ("text/html");
            applyStyleSheet(new ByteArrayInputStream(response.getBytes("UTF-8")),
                            resp.getOutputStream(),"http://localhost/NetStorage/email.xsl","email.xsl");

        }
        else {
            resp.setContentType ("text/xml");
            osw.write("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\"" +
                      " href=\"/NetStorage/email.xsl\"?>");
            osw.write(response);
            
        }
    }


    public String getProperty(ResourceBundle e,String name,String defaultValue) {
        String tempName = e.getString (name);

        if (tempName==null) return defaultValue;
        else return tempName;
    }

    /**
     * Each CR or LF becomes an escaped break tag and each tab becomes five escaped non-breaking
     * spaces. &, < and > are escaped twice, so once the surrounding XML is parsed they still read
     * as entity text, e.g. "a<b" becomes "a&amp;lt;b", which parses to "a&lt;b".
     */
    private String htmlize (String in) {
    	StringWriter html=new StringWriter();
    	for (int i=0; i<in.length(); i++) {
    		if (in.charAt(i)=='\r' || in.charAt(i)=='\n') html.write("&lt;br/&gt;");
    		else if (in.charAt(i)=='\t') html.write("&amp;nbsp;&amp;nbsp;&amp;nbsp;&amp;nbsp;&amp;nbsp;");
    		else if (in.charAt(i)=='&') html.write("&amp;amp;");
    		else if (in.charAt(i)=='<') html.write("&amp;lt;");
    		else if (in.charAt(i)=='>') html.write("&amp;gt;");
    		else html.write(in.charAt(i));
    	}
    	return html.toString();
    }

    /**
     * Reads Settings.properties from the web app's classes folder, and for each value it lacks,
     * falls back to what the current request shows.
     */
    public void getSettings (HttpServletRequest req, Hashtable args) {
        FileInputStream f=null;
        try {
            f=new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties"));
            Properties p = new Properties();
        
            p.load(f);
            f.close();
            // Cleared after closing so the catch block does not close the stream a second time.
            f=null;
            
            serverProtocol = p.getProperty("ServerProtocol");
            // The protocol value includes "://", because doPost puts the host name right after it.
            if (serverProtocol==null) serverProtocol = (req.isSecure() ? "https://" : "http://");
            serverName = p.getProperty("ServerName",req.getServerName());
            serverPort = p.getProperty("ServerPort",""+req.getServerPort());
            // With smtpServer set to "Default", the MailHost property wins and the smtpHost
            // parameter is only its fallback; any other choice uses smtpHost directly.
            if (getParameter (req,args,"smtpServer").equalsIgnoreCase("Default")) {
                host = p.getProperty ("MailHost",""+getParameter (req,args,"smtpHost"));
            } else host = getParameter (req,args,"smtpHost");
        } catch (Exception e) {
            try {
                if (f!=null) f.close();
            } catch (Exception ee) {}
            serverProtocol = (req.isSecure() ? "https://" : "http://");
            serverPort = ""+req.getServerPort();
            serverName = req.getServerName();
            host=getParameter (req,args,"smtpHost");
        }
    }
    
    public void doPost (HttpServletRequest req, HttpServletResponse resp)
    {
        // One table is passed to every getParameter call in this request.
        Hashtable args=new Hashtable();
        boolean debugWanted=false;
        ResourceBundle messages = ResourceBundle.getBundle("email",req.getLocale());
        // Any non-null value, even an empty one, turns on debug output.
        String DEBUG_FLAG = getParameter (req,args,"debug");
        if (DEBUG_FLAG!=null) {
            debugWanted=true;
        }
        OutputStreamWriter osw;
        // Without a response stream nothing can be reported, so the method returns silently.
        try {
            osw=new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
        }
        catch (Exception e) {
            if (debugWanted) e.printStackTrace (System.out);
            return;
        }

        // Failed validation gets a code 0 error without any of the message fields echoed.
        if (!ValidateInputParameters(req,args)) {
        	String xml;
        	try 
            {
                xml = "<error><code>0</code><description>" +
                            messages.getString("msgBadAddress") +
                            "</description><exception>" + htmlize(messages.getString("msgBadRequest")) + 
                            "</exception></error>";
        	}
        	catch (Exception e) {
        		// Used when the resource bundle lookup throws, for example on a missing key.
        		xml = "<error><code>0</code><description>" +
        					"Bad Address)" +
							"</description><exception>" + htmlize("Bad Request)") + 
							"</exception></error>";
        	}
        
        	try {  emailApplyStyleSheet (xml, osw, resp); }
        	catch(Exception e){}
        	return;
        }
        //perform rest of method if valid parameters passed.
        String from = getParameter (req,args,"from");
        String to = getParameter (req,args,"to");
        String cc = getParameter (req,args,"cc");
        String bcc = getParameter (req,args,"bcc");
        String file = getParameter (req,args,"file");
        String subject = getParameter (req,args,"subject");

        String username = getParameter (req,args,"username");
        String password = getParameter (req,args,"password");

        // this request's own settings, since other requests change the fields
        String host, serverName, serverPort, serverProtocol;
        // The lock covers both the write in getSettings and the copies, so all four local values
        // come from one getSettings call and not from a mix with another request.
        synchronized (this) {
            getSettings(req,args);
            host = this.host;
            serverName = this.serverName;
            serverPort = this.serverPort;
            serverProtocol = this.serverProtocol;
        }

        // this request's own mail properties, on top of the system's
        Properties props = new Properties(System.getProperties());

        // The per-request table keeps each request's host from leaking into the system properties.
        props.put("mail.smtp.host", host);

        NetStorageAuthenticator na = new NetStorageAuthenticator();

        // SMTP authentication is switched on only when both credentials arrive; the authenticator
        // is still passed to the session either way.
        if ((username!=null)&&(password!=null)) {
            props.put("mail.smtp.auth", "true");
            na.setPassword(password);
            na.setUsername(username);
        }

        // getInstance builds a new session each time, so these properties and credentials are not
        // cached as the shared default session.
        Session session = Session.getInstance(props,na);

        MimeMessage message = new MimeMessage(session);

        try {
            if (subject==null) subject="";
            message.setFrom(new InternetAddress(from));
            // "to" may hold a comma-separated list, parsed non-strictly, while cc and bcc are each
            // taken as one address.
            message.addRecipients(Message.RecipientType.TO,InternetAddress.parse(to, false));
            if (cc!=null && cc.length()>0) 
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(cc));
            if (bcc!=null && bcc.length()>0) 
                message.addRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
            message.setSubject(subject);
            // create the message part
            BodyPart messageBodyPart = new MimeBodyPart();

            // First part: the plain-text body from the "message" parameter.
            messageBodyPart.setText(getParameter(req,args,"message"));

            // Create a multi-part to combine the parts
            Multipart multipart = new MimeMultipart();

            multipart.addBodyPart(messageBodyPart);

            messageBodyPart = new MimeBodyPart();

            // the file is a path on the file server, so it can't name another host
            if (!file.startsWith("/")) throw new MalformedURLException(file);
            // The URL is built by plain concatenation, so for file "/docs/report.txt" it ends with
            // ":" plus the port followed by "/docs/report.txt".
            XTierDataSource source = 
              new XTierDataSource(this,req,resp,args,serverProtocol+serverName+":"+serverPort+file);
            messageBodyPart.setDataHandler(new DataHandler(source));
            // Attachment name is the segment after the last slash, e.g. "report.txt" from
            // "/docs/report.txt", passed through utf8Unescape.
            messageBodyPart.setFileName(utf8Unescape(file.substring(file.lastIndexOf('/')+1)));
            multipart.addBodyPart(messageBodyPart);

            message.setContent(multipart);
            
            // The file is read through XTierDataSource while the message is written out during
            // sending, so a failed fetch surfaces from this call.
            Transport.send(message);
            emailApplyStyleSheet ("<success><filename>" + xmlText(file) + "</filename><subject>" + 
                                  xmlText(subject) + "</subject><to>" + xmlText(to)  + "</to><cc>" +
                                  xmlText(cc) + "</cc><bcc>" + xmlText(bcc) + "</bcc></success>", osw,resp);
            
        } catch (AddressException mex) {
            // Code 0: a bad address, echoing the submitted fields so the page can show what was
            // sent.
            String xml = "<error><code>0</code><description>" +
                            messages.getString("msgBadAddress") +
                            "</description><exception>" + htmlize(mex.getLocalizedMessage()) + 
                            "</exception><filename>" + xmlText(file) +
                            "</filename><subject>" + xmlText(subject) +
                            "</subject><to>" + xmlText(to) +
                            "</to><cc>" + xmlText(cc) +
                            "</cc><bcc>" + xmlText(bcc) +
                            "</bcc></error>";
            try { emailApplyStyleSheet (xml, osw, resp); }
            catch(Exception e){}
            if (debugWanted) {
                mex.printStackTrace(System.out);
                System.out.println(messages.getString("msgBadAddress"));
            }
        } catch (MessagingException mex) {
            if(debugWanted)System.out.println("MessagingException: checking for auth");

            // Code 1 is the default reply; the loop below may replace it with an auth prompt.
            String xml = "<error><code>1</code><description>" +
                            messages.getString("msgBadMessage") +
                            "</description><exception>" + htmlize(mex.getLocalizedMessage()) +
                            "</exception><filename>" + xmlText(file) +
                            "</filename><subject>" + xmlText(subject) +
                            "</subject><to>" + xmlText(to) +
                            "</to><cc>" + xmlText(cc) +
                            "</cc><bcc>" + xmlText(bcc) +
                            "</bcc></error>";
            try
            {   //Check for type of exception
                MessagingException mex2 = mex;
                // Walks the chain of nested MessagingExceptions, since the SMTP rejection text may
                // sit in an inner exception rather than the outer one.
                while (mex2 != null)
                {
                    // String.valueOf turns a null message into "null", so the indexOf checks never
                    // throw.
                    String mxl = String.valueOf(mex2.getLocalizedMessage());
                    if(debugWanted)System.out.println("MessagingException: "+mex.getLocalizedMessage());
                    // A 571 or 5.7.1 reply code or an AuthenticationFailedException in the text is
                    // treated as a credentials problem.
                    if (mxl.indexOf("571")!=-1 || mxl.indexOf("5.7.1")!=-1 || mxl.indexOf("AuthenticationFailedException")!=-1) 
                    {   
                        String sessionParam = getParameter(req,args,"session");
                        String body = getParameter(req,args,"message");
                        // The auth document echoes the host, every message field, the session
                        // parameter and the body, so the exchange can be repeated once credentials
                        // are supplied.
                        xml = "<auth><host>"+xmlText(host)+"</host>" +
                                    "<filename>" + xmlText(file) + "</filename>" +
                                    "<subject>" + xmlText(subject) + "</subject>" +
                                    "<to>" + xmlText(to) + "</to>" +
                                    "<cc>" + xmlText(cc) + "</cc>" +
                                    "<from>" + xmlText(from) + "</from>" +
                                    "<bcc>" + xmlText(bcc) + "</bcc>" +
                                    "<session>" + xmlText(sessionParam) + "</session>" +
                                    "<body>" + xmlText(body) +
                                    "</body></auth>";
                        if (debugWanted)
                            System.out.println("MessagingException: prompting for username/password");
                        // Stop at the first matching exception in the chain.
                        break;
                    }    
                    // The chain ends at the first next exception that is missing or not a
                    // MessagingException.
                    mex2 = (mex2.getNextException() instanceof MessagingException) ? (MessagingException)mex2.getNextException() : null;
                }
                emailApplyStyleSheet (xml, osw, resp);
            }
            catch (Exception ex) 
            {
                // Code 2: rendering the code 1 or auth document itself failed, so that failure's
                // message is reported under the file access text.
                xml = "<error><code>2</code><description>" +
                            messages.getString("msgFileAccess") +
                            "</description><exception>" + htmlize(ex.getLocalizedMessage()) + 
                            "</exception><filename>" + xmlText(file) +
                            "</filename><subject>" + xmlText(subject) +
                            "</subject><to>" + xmlText(to) +
                            "</to><cc>" + xmlText(cc) +
                            "</cc><bcc>" + xmlText(bcc) +
                            "</bcc></error>";
                try { emailApplyStyleSheet (xml, osw,resp); }
                catch(Exception e){}
                if (debugWanted) ex.printStackTrace(System.out);
            }
            if (debugWanted) {
                System.out.println(messages.getString("msgBadMessage"));
                mex.printStackTrace(System.out);
            }
        } catch (MalformedURLException mue) {
            String xml = "<error><code>2</code><description>" +
                            messages.getString("msgFileAccess") +
                            "</description><exception>" + htmlize(mue.getLocalizedMessage()) + 
                            "</exception><filename>" + xmlText(file) +
                            "</filename><subject>" + xmlText(subject) +
                            "</subject><to>" + xmlText(to) +
                            "</to><cc>" + xmlText(cc) +
                            "</cc><bcc>" + xmlText(bcc) +
                            "</bcc></error>";
            try { emailApplyStyleSheet (xml, osw,resp); }
            catch(Exception e){}
            if (debugWanted) {
                mue.printStackTrace(System.out);
                System.out.println(messages.getString("msgFileAccess"));
            }
        } catch (Exception e) {
            String temp = e.getLocalizedMessage();
            // Some exceptions carry no message, so a fixed text keeps the exception element from
            // reading "null".
            if (temp==null) temp="unknown error";
            // Code 3: any other failure, including runtime errors while building or sending the
            // message.
            String xml = "<error><code>3</code><description>" +
                            messages.getString("msgUnknownError") +
                            "</description><exception>" + htmlize(temp) + 
                            "</exception><filename>" + xmlText(file) +
                            "</filename><subject>" + xmlText(subject) +
                            "</subject><to>" + xmlText(to) +
                            "</to><cc>" + xmlText(cc) +
                            "</cc><bcc>" + xmlText(bcc) +
                            "</bcc></error>";
            try { emailApplyStyleSheet (xml, osw,resp); }
            catch(Exception ex){}
            
            if (debugWanted) {
                System.out.println(messages.getString("msgUnknownError"));
                e.printStackTrace(System.out);
            }
        }
    }
}
