/*
 * Serves file downloads by fetching resources from a WebDAV-style server and relaying them to the
 * browser. A GET streams one named resource. A POST either streams one resource or packs several
 * resources and collections into a zip written straight to the response. Both handlers first fill
 * the server protocol, name and port fields once under syncLock, from Settings.properties or from
 * the request, then build each URL by joining those fields with the converted path. For zips,
 * addCollection lists a folder with PROPFIND and recurses, while addResource copies each body into
 * an entry named relative to the rootPath parameter.
 */
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Downloads a single resource, or multiple resources/collections as a zip file
 */
public class DownloadFile extends NetStorageServlet
{
   /**
    * Asks only for resourcetype; addCollection sends its char count as Content-Length, which
    * equals the byte count because the text is ASCII.
    */
   final static String PropfindRequest =
      "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
      "<D:propfind xmlns:D=\"DAV:\">" +
      "<D:prop>" +
      "<D:resourcetype/>" +
      "</D:propfind>";

   /**
    * One zip entry-name encoding for every archive; zipEncodings maps locale strings to encodings
    * and is consulted only while this stays null. Both are filled only by doPost, and only if
    * doPost is the first handler to load the settings.
    */
   String zipEncoding = null;
   Hashtable zipEncodings = new Hashtable();
   
   /**
    * Convert a specially encoded file name
    */

   public String convertEncodedFilename(String fn) 

   {
      StringWriter s = new StringWriter();

      int i=0;
      
      // Turns each '+' into a space and leaves %XX escapes as they are, undoing the plus-for-space
      // form of URLEncoder.encode; "my+file%C3%A9" becomes "my file%C3%A9".
      while (i<fn.length()) {
         if (fn.charAt(i)=='+') {
            i++;
            s.write(' ');
         } else  {
            s.write(fn.charAt(i++));
         }
      } 
      return ( s.toString() );
   }
      
 
   /**
    * Decode a percent-escaped UTF-8 file name
    */
   public String convertFilename(String fn) 
   {
      StringWriter s = new StringWriter();

      int i=0;
      int i1;
      int i2;
      int i3;
      
      // Decodes UTF-8 escapes by hand from the value escapedToByte returns for the two chars after
      // each '%': a lead byte below 128 is one char, below 224 joins one continuation byte,
      // otherwise two. "%C3%A9" gives ((0xC3&0x3f)<<6)+(0xA9&0x3f) = 0xE9, 'é'; "%E2%82%AC" gives
      // 0x2000+0x80+0x2C = 0x20AC, '€'.
      while (i<fn.length()) {
         if (fn.charAt(i)=='%') {
            i1 = escapedToByte(fn.substring(i+1, i+3));
            i+=3;
            
            if (i1 < 128) {
               s.write(i1);
            } else if (fn.charAt(i)=='%') {
               i2 = escapedToByte(fn.substring(i+1, i+3));
               i += 3;
               if (i1 < 224) {
                  s.write(((i1&0x3f)<<6)+(i2&0x3f));
               } else if (fn.charAt(i)=='%') {
                  i3 = escapedToByte(fn.substring(i+1, i+3));
                  i += 3;
                  s.write(((i1&0xf)<<12)+((i2&0x3f)<<6)+(i3&0x3f));
               }
            }
         } else {
            s.write(fn.charAt(i++));
         }
      } 
      
     
      return ( s.toString() );
   }


   /**
    * Initialize global variables
    */
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);
   }


   /**
    * A single file value not ending in '/' is streamed as-is; several values, or any collection
    * path, produce a zip.
    */
   public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException
   {
      Hashtable params = new Hashtable();
      ServletOutputStream resOut;
      String file[];
      byte data[] = new byte[8 * 1024];
      InputStream fileIn = null;
      int i;
      String dName;
   	  String userAgent = req.getHeader("User-Agent");

      getParameter(req, params, "debug");

      // The null test on serverProtocol, made under syncLock, means only the first request loads
      // settings, even when requests arrive together.
      synchronized (syncLock)
      {
         if (serverProtocol == null) {
            FileInputStream in = null;
            try {
               in = new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties")); 
               Properties p = new Properties();
               p.load(in);
               in.close();
               in = null;
               serverProtocol = p.getProperty("ServerProtocol");
               if (serverProtocol == null) {
                  isSecure = req.isSecure();
                  // With no ServerProtocol setting, the field only records that loading happened,
                  // and isSecure takes the request's flag; serverPort is handled the same way
                  // below.
                  serverProtocol = "set";
               } else {
                  isSecure = serverProtocol.equals("https://");
               }
               serverName = p.getProperty("ServerName", req.getServerName());
               serverPort = p.getProperty("ServerPort");
               if (serverPort == null) {
                  serverPort = "set";
                  port = req.getServerPort();
               } else {
                  // A non-numeric ServerPort throws here, and the outer catch then falls back to
                  // the request's values.
                  port = new Integer(serverPort);
               }
			   
      		   try {			
					// A separate try, so a bad ZipEncoding value cannot undo the server settings
					// already read.
					String zipEnc = p.getProperty("ZipEncoding");
					if (zipEnc != null) {
						if (zipEnc.indexOf(';') == -1) {
							zipEncoding = zipEnc;
						} else {
							String ts[];
							String vs[];
							// A value containing ';' is read as comma-separated locale;encoding
							// pairs, so "ja_JP;MS932,zh_CN;GBK" gives two map entries; pieces
							// without exactly one ';' are dropped.
							ts = zipEnc.split(",");
							for (i=0; i<ts.length; i++) {
								vs = ts[i].split(";");
								if (vs.length==2) {
									zipEncodings.put(vs[0], vs[1]);
								}
							}
						}
					}
				} catch (Exception ignore) {
				}
            } catch (Exception e) {
               // Any failure while loading discards the file and takes protocol security, name and
               // port from the request.
               if (in != null) {
                  try {in.close();} catch (Exception ignore){}
               }
               isSecure = req.isSecure();
               serverProtocol = "set";
               port = req.getServerPort();
               serverName = req.getServerName();
            }
         }
      }
		
      file = getParameterValues(req, params, "file");
      if ((file.length == 1) && (!file[0].endsWith("/"))) {
         HttpURLConnection urlCon;
         String relativePath;

         // Takes the text after the later of the last '/' or '\'; for /home/a\b.txt the slash
         // gives 6 and the backslash 8, so the name is b.txt.
         i = file[0].lastIndexOf("/") + 1;
         i = file[0].lastIndexOf("\\") + 1 > i ? 
                file[0].lastIndexOf("\\") + 1 
                : i;
         relativePath = file[0].substring(i);

         try {
            urlCon = getHttpConnection(req, res, params, 
                new URL(serverProtocol + serverName + ":" + serverPort +
                convertParam(file[0])), "GET", null, null);

            fileIn = urlCon.getInputStream();
            
            // MSIE and unknown agents get the decoded name re-escaped by URLEncoder with '+'
            // turned back to spaces. Firefox gets the raw UTF-8 bytes as chars 0–255, so a header
            // written byte per char carries UTF-8.
            if ( (userAgent!=null) && (userAgent.toLowerCase().indexOf("msie")!=-1) ) {
				res.setHeader("Content-Disposition", "attachment; filename=\"" + 
					   convertEncodedFilename(URLEncoder.encode(convertFilename(relativePath), "UTF-8")) + "\";");
			} else if ((userAgent!=null) && (userAgent.toLowerCase().indexOf("firefox")!=-1)) {
				String fileName = "";
				byte[] b = convertFilename(relativePath).getBytes("utf-8");
				for (i=0; i<b.length; i++){
					fileName += (char)(b[i] & 0xff);
				}
				// keep the header value on one line and inside its quotes
				fileName = fileName.replaceAll("[\r\n\"]", "");
				res.setHeader("Content-Disposition", "attachment; filename=\"" + 
					   fileName + "\";");
			} else {
				res.setHeader("Content-Disposition", "attachment; filename=\"" + 
					   convertEncodedFilename(URLEncoder.encode(convertFilename(relativePath), "UTF-8")) + "\";");
				
			}
			// The upstream length is passed on only when the server sent one.
			if (null  != (dName = urlCon.getHeaderField("Content-Length")))
            {
               res.addHeader("Content-Length", dName);
            }
            resOut = res.getOutputStream();
	    // Copies in 8 KB blocks until read returns -1.
	    while (-1 != (i = fileIn.read(data))) {
               resOut.write(data, 0, i);
            }
            fileIn.close();
         }
         catch (IOException e) 
         { 
			if (fileIn != null) fileIn.close();

            // HttpURLConnection signals a missing resource this way; the reply is a small page
            // that opens a notice window on load instead of a download. Other IOExceptions end the
            // response with nothing written.
            if (e instanceof FileNotFoundException) 
            {
				res.setContentType("text/html; charset=utf-8");
				resOut = res.getOutputStream();
				StringBuffer outStr = new StringBuffer();
				outStr.append("<html> <head>");
				outStr.append("     <script type='text/javascript'>");
				outStr.append("       function openLockedStatusInfo() {");
				outStr.append("         window.open(encodeURI('/NetStorage/downloadcanceled.html'),'_blank','width=700,height=365,resizable=yes,scrollbars=no');");
				outStr.append("         }");
				outStr.append("     </script>");
				outStr.append(" </head> <body onLoad=\"openLockedStatusInfo()\"> </body> </html>");           
				resOut.println(outStr.toString());
				resOut.flush();
				return;
            }
         }
         catch (Exception e) { }
         return;
      }
   
		// Names the zip after the folder: for one collection "/a/b/" the split drops trailing
		// empties, giving "b"; for several values, the second-to-last part of the first one, so
		// "/a/b/c.txt" gives "b".
		String parts[] = file[0].split("/");
		if (file.length == 1)
		{
			dName = parts[parts.length-1];
		}
		else
		{
			dName = parts[parts.length-2];
		}
	  
      res.setContentType("application/zip");
		if ( (userAgent!=null) && (userAgent.toLowerCase().indexOf("msie")!=-1) ) {
			res.setHeader("Content-Disposition", "attachment; filename=\"" + 
				   convertEncodedFilename(URLEncoder.encode(convertFilename(dName), "UTF-8")) + ".zip\";");
		}else if ((userAgent!=null) && (userAgent.toLowerCase().indexOf("firefox")!=-1)) {
				String fileName = "";
				byte[] b = convertFilename(dName).getBytes("utf-8");
				for (i=0; i<b.length; i++){
					fileName += (char)(b[i] & 0xff);
				}
				// keep the header value on one line and inside its quotes
				fileName = fileName.replaceAll("[\r\n\"]", "");
				res.setHeader("Content-Disposition", "attachment; filename=\"" + 
					   fileName + ".zip\";");
			} else {
			res.setHeader("Content-Disposition", "attachment; filename=\"" + 
				   convertEncodedFilename(URLEncoder.encode(convertFilename(dName), "UTF-8")) + ".zip\";");
		}
        
      // Entries go straight into the response stream, so headers must all be set before this
      // point.
      ZipOutputStream zOut = new ZipOutputStream(res.getOutputStream());
	  
      if (zipEncoding != null) {
		try {
			zOut.setEncoding(zipEncoding);
		} catch (Exception e) {
		}
      } else if (zipEncodings.size() != 0) {
		try {
			// The key is the request locale's string form, such as "en_US", which must match a map
			// key exactly.
			String localeKey = req.getLocale().toString().trim();
			String locale = (String) zipEncodings.get(localeKey);
			if (locale != null) {
				zOut.setEncoding(locale);
			}
		} catch (Exception e) {
		}
      }
	  
     try	{ zOut.setMethod(ZipOutputStream.DEFLATED); } catch (IllegalArgumentException ie) { }
      
     for (i=0; i<file.length; i++) {
        if (file[i].endsWith("/")) {
           // Trims all trailing slashes and re-adds one, so "/a/b//" becomes "/a/b/" before the
           // recursive listing.
           while (file[i].endsWith("/")) {file[i] = file[i].substring(0, file[i].length() - 1);}
           file[i] += "/";
           addCollection(req, res, params, zOut, file[i]);
        } else { 
           addResource(req, res, params, zOut, file[i]);
        }
     }
    // Writes the zip directory but leaves the response stream to the container.
    zOut.finish();
	
   }

   /**
    * Recursively visits all following siblings and descendants without reading or changing them;
    * each sibling adds one level of recursion.
    */
   public void dump(Node n) {
      Node next =  n.getNextSibling();
      if (next!=null) dump(next);
      Node child = n.getFirstChild();
      if (child!=null) dump(child);
   }


   private void addCollection(HttpServletRequest req, HttpServletResponse res,
                        Hashtable params, ZipOutputStream zOut, String file) 
      throws IOException {

      Document d;
      StringBuffer request;
      InputStream resIn = null;
      String line,basepath;
      int fileSize = -1;
      ZipEntry ze;
      
      // Entry names drop rootPath plus one separator, so root "/home/u" and "/home/u/docs/" give
      // "docs/"; the zero-size entry with a trailing slash stands for the folder.
      basepath = URLDecoder.decode(getParameter(req, params, "rootPath"),"UTF-8");
      try {
         ze = new ZipEntry(URLDecoder.decode(file,"UTF-8").substring(basepath.length() + 1));
         ze.setSize(0);
         zOut.putNextEntry(ze);
  
       	// Raw header lines and body for getDavSocket; Depth 1 limits the listing to the folder and
       	// its direct children.
       	request = new StringBuffer();
         request.append("Depth: 1\r\n");
         request.append("Content-Type: text/xml\r\n");
         request.append("Connection: close\r\n");
         request.append("Content-Length: " +
            PropfindRequest.length() + "\r\n");
         request.append("Host: " + serverName + "\r\n");
         request.append("\r\n");
         request.append(PropfindRequest);
        
		   try {
            resIn = getDavSocket(req, res, params,  convertParam(file), "PROPFIND", request, null, false);
         }
         catch (IOException e) {
	         // On an IOException the same PROPFIND is tried once more, with the last argument set
	         // to true.
	         resIn = getDavSocket(req, res, params,  convertParam(file), "PROPFIND", request, null, true);
         }		

	      int i;

	      if (request.toString().indexOf("20") == -1) {
	         while ((line = readLine(resIn)) != null);
	      } else {
		      // The Content-Length parse drops each line's last char, so lines are expected to
		      // keep their '\r'; that also makes the blank line ending the headers one char long
		      // and stops the loop.
		      while ((line = readLine(resIn)) != null && line.length() > 1) {
		         if (line.toLowerCase().startsWith("set-cookie:")) {
		            // Passes upstream cookies on to the browser, skipping "Set-Cookie:" and the
		            // one char after it.
		            res.addHeader("Set-Cookie", line.substring("Set-Cookie:".length() + 1));
		         }
		         if (line.toLowerCase().startsWith("content-length:")) {
		            // Skips spaces after the colon: "Content-Length: 512\r" leaves i at 16 and
		            // parses "512".
		            for (i = "Content-Length:".length(); (i < line.length()) && (line.charAt(i) == ' '); i++) { }
		            fileSize = Integer.parseInt(line.substring(i, line.length() - 1));
		         }
		        
		      }
	         // Piped streams are meant for two threads, so a PipedContent thread feeds the socket
	         // data into the pipe while the parser reads it on this thread.
	         XMLParser parser = XMLParserFactory.newParser();
	         PipedInputStream in;
	         PipedOutputStream out = new PipedOutputStream();
	      
	         in = new PipedInputStream(out);
	         PipedContent m = new PipedContent(out, resIn, fileSize);
	         new Thread(m).start();
	      
	         d = parser.parse(in);
	         if (parser.anyErrors()) {
	            parser.reportErrorMsgs(System.out);
	            parser.reportErrorMsgs(System.err);
	         }
	      
	         // Responses are walked from last to first; a failure on one is printed and the rest
	         // still run.
	         NodeList rList =d.getElementsByTagName("a:response");
	         i = rList.getLength();
	         while (i-- > 0) {
	            try {
		            NodeList collORres = ((Element)rList.item(i)).getElementsByTagName("a:resourcetype");
		            String href = ((Element)rList.item(i)).getElementsByTagName("a:href").item(0).getFirstChild().getNodeValue();
		            int hrefstart = href.indexOf('/',8);
		            href = href.substring(hrefstart);
		            String decodedHREF = convertFilename(href);
                                                  
		         // Skips the entry for the listed folder itself, compared in decoded, URL-decoded
		         // and raw forms, so the recursion does not loop on it.
		         if (!decodedHREF.equals(URLDecoder.decode(file,"UTF-8")) &&  !decodedHREF.equals(file)  && !href.equals(file)) {
		            dump(collORres.item(0));
		            // Children whose first resourcetype element is a:resource are copied as files;
		            // every other child is listed as a folder.
		            if (((Element)collORres.item(0).getFirstChild()).getTagName().equalsIgnoreCase("a:resource")) {
		               addResource(req, res, params, zOut, href);
		            } else {
		               addCollection(req, res, params, zOut, href);
		            }
		         }
	         }catch (Exception ignore) {
	        	 ignore.printStackTrace(System.out);
	         }
	      }
	      }
      } catch(IOException e) { if (resIn != null ) resIn.close(); e.printStackTrace(System.out);} catch (Exception e) { e.printStackTrace(System.out) ; }

   }
   /**
    * Fetches one resource and stores it as a deflated entry named relative to rootPath, with its
    * size taken from the Content-Length header.
    */
   private void addResource(HttpServletRequest req, HttpServletResponse res,
                           Hashtable params, ZipOutputStream zOut, String path) throws IOException {

      HttpURLConnection URLCon = null;
      ZipEntry ze;
      InputStream resIO=null;
      byte d[] = new byte[8*1024];
      int i                                      ;

      try {
         URLCon = getHttpConnection(req, res, params, 
                new URL(serverProtocol + serverName + ":" + serverPort +
                convertParam(path)), "GET", null, null);
         resIO = URLCon.getInputStream();
  	      String basepath = URLDecoder.decode(getParameter(req, params, "rootPath"), "UTF-8");    
         ze = new ZipEntry(URLDecoder.decode(path, "UTF-8").substring(basepath.length() + 1));
         // Without a Content-Length header this throws; the exception is printed and no entry is
         // written for that resource.
         ze.setSize(new Long (URLCon.getHeaderField("Content-Length")).longValue());
         zOut.putNextEntry(ze);

         while (-1 != (i = resIO.read(d))) {
            zOut.write(d, 0, i);
         }
         resIO.close();
      } catch (IOException e) {if (resIO != null ) resIO.close();
      	e.printStackTrace(System.out);
      } catch (Exception e) { e.printStackTrace(System.out);}

   }


   /**
    * Streams one resource named by the file value in the query string, using the last path segment
    * as the download name.
    */
   public void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException
   {
      Hashtable params = new Hashtable();
      ServletOutputStream resOut;
      byte data[] = new byte[8 * 1024];
      InputStream fileIn = null;
      String dName = null;

	  String isDebug = getParameter(req, params, "debug");
      ResourceBundle bundle = ResourceBundle.getBundle("DownloadFile", req.getLocale());

      try
      {

        
         int  i1=0;

         // The file value runs from after "file=" to the next '&' or the end, so
         // "a=1&file=/x/y.txt&b=2" gives "/x/y.txt"; with no file value dName stays null, the next
         // step throws, and the bad-request page is sent.
         String query = utf8Unescape(req.getQueryString());

         if (query != null && ( i1 = query.indexOf("file=") ) != -1 )  {
               int i2 = query.indexOf("&", i1);
               dName = query.substring(i1 + "file=".length(), i2 != -1 ? i2 : query.length());
         }

         if (isDebug != null)
         {
            System.out.println("path = " + dName);
         }

         i1 = dName.lastIndexOf("/") + 1;
         i1 = dName.lastIndexOf("\\") + 1 > i1 ? dName.lastIndexOf("\\") + 1 : i1;
         String fileName = dName.substring(i1);

         synchronized (syncLock)
         {
            if (serverProtocol == null)
            {
               FileInputStream in = null;
               try
               {
                  in = new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties"));
                  Properties p = new Properties();
                  p.load(in);
                  in.close();
                  in = null;
                  serverProtocol = p.getProperty("ServerProtocol");
                  if (serverProtocol == null)
                  {
                     // Unlike doPost, a missing setting here falls back to a real scheme and the
                     // request's port.
                     serverProtocol = req.isSecure() ? "https://" : "http://";
                  }
                  serverName = p.getProperty("ServerName", req.getServerName());
                  serverPort = p.getProperty("ServerPort", "" + req.getServerPort());
               }
               catch (Exception e)
               {
                  if (in != null)
                  {
                     in.close();
                  }
                  serverProtocol = req.isSecure() ? "https://" : "http://";
                  serverPort = "" + req.getServerPort();
                  serverName = req.getServerName();
               }
               // getDavSocket, used by doPost, connects to port
               port = new Integer(serverPort);
            }
         }

         HttpURLConnection URLCon = null;
         int i = 0;

         try
         {
            URLCon = getHttpConnection(req, res, params, 
                   new URL(serverProtocol + serverName + ":" + serverPort +
                   convertParam(dName)), "GET", null, null);
            fileIn = URLCon.getInputStream();
            res.setContentType("bad/type");
            // keep the header value on one line and inside its quotes
            res.addHeader("Content-Disposition", "attachment; filename=\"" + fileName.replaceAll("[\r\n\"]", "") + "\"");

            if (null  != (dName = URLCon.getHeaderField("Content-Length")))
            {
               res.addHeader("Content-Length", dName);
            }
            resOut = res.getOutputStream();
            while (-1 != (i = fileIn.read(data))) {
               resOut.write(data, 0, i);
            }
            fileIn.close();


         }
         catch (IOException e) { if (fileIn != null ) fileIn.close();}
         catch (Exception e) { }
         return;
      }
      catch (Exception e)
      {
         // The localized msgBadRequest text from the DownloadFile bundle serves as both title and
         // body.
         res.getWriter().println(
                "<html><head><title>" + bundle.getString(
			"msgBadRequest")+ "</title></HEAD><BODY>"
                + bundle.getString(
			"msgBadRequest") + "</Body></HTML>");
         return;
      }
   }

}
