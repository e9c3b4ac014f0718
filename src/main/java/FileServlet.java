/*
 * A servlet that turns copy, move, rename, delete and mkdir requests into WebDAV requests and
 * answers with an XML page. doGet gathers the method, the source paths and the new name from the
 * raw query string and the request parameters, then normalises them. It then either returns a
 * prompt asking for missing input or an overwrite choice, or calls doMethod once per path.
 * doMethod sends the WebDAV request through getDavSocket and turns a non-success reply into a
 * DavException, which doGet records as error code 3. Each page is passed through
 * fileServletApplyStyleSheet, which transforms it on the server or sends raw XML, depending on
 * doTransform.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** file functions: copy, ren, move, delete, mkdir
 */
public class FileServlet extends NetStorageServlet {
  /**
   * Thrown by doMethod for a rejected path, a non-success reply or an IO failure; its message
   * becomes the description in error XML.
   */
  private class DavException extends Exception {
    DavException(String str) {
      super(str);
    }
  }

  static String hexStr =  "0123456789ABCDEF";
  static String hexStr2 =  "0123456789abcdef";
  /**
   * This is an instance field, so a value set from one request's render parameter stays in effect
   * for later requests that send no render parameter.
   */
  boolean doTransform = true;
    

  /** Post Handler:
   * Just calls the get method
   *
   * @param req The request from the client made of query terms.
   * @param rsp Where we send our XML back to the client.
   */
  public void doPost( HttpServletRequest req, HttpServletResponse rsp ) throws IOException, ServletException {
    doGet( req, rsp );
  }

  /** Tells whether a value contains a line break.
   */
  private static boolean hasLineBreak( String s ) {
    // Each header in the hand-built request ends with CRLF, so doMethod uses this check to refuse
    // paths that would split or add header lines.
    return s != null && ( s.indexOf( '\r' ) != -1 || s.indexOf( '\n' ) != -1 );
  }

  /** Method to convert xml to display 
   */
  private void fileServletApplyStyleSheet( String xml, OutputStreamWriter out, HttpServletResponse rsp )  throws Exception
  {

    if( doTransform ) {
      // This branch writes straight to the response stream and never uses out, so nothing written
      // to out is mixed into transformed output.
      applyStyleSheet( new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ), rsp.getOutputStream(), "http://localhost/NetStorage/FileServlet.xsl", "FileServlet.xsl" ) ;
    }
    else {
      out.write( "<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"/NetStorage/FileServlet.xsl\"?>" );
      out.write( xml );
    }
  }


  /** GET Handler:
   */
  public void doGet( HttpServletRequest req, HttpServletResponse rsp ) throws IOException, ServletException { 

    String srcDir[] = null, destDir=null;
    String destDisp = null;

    java.util.Hashtable query = new java.util.Hashtable();
    // Only render=off, in any case, turns the transform off; any other value turns it on.
    String render = getParameter( req, query, "render" ); 
    if( render != null ) {
      doTransform = ! render.equalsIgnoreCase("off");
    }

    rsp.addHeader("Connection","close");
    OutputStreamWriter out = new OutputStreamWriter( rsp.getOutputStream(), "UTF-8" );

    // method tells us which function we are doing
    String method = getParameter( req , query, "method" );

    ResourceBundle bundle = null;
    String debug = getParameter( req , query, "debug" ); 

    rsp.setContentType( "text/html; charset=utf-8" );
      
    try {
      // The bundle stays null if no FileServlet resources exist; only the delete confirmation path
      // reads it.
      bundle = ResourceBundle.getBundle( "FileServlet", req.getLocale() );
    }
    catch( MissingResourceException mre ) {
    }

    try {

      if (null == method) {
        if (debug != null) System.out.println("No method was specified, can not continue.");
        // Error code 0 means no method was given.
        fileServletApplyStyleSheet( "<error><code>0</code></error>", out, rsp );
        return;
      }

      String query2 = req.getQueryString();
      int pos;
            
      // Names are first cut from the raw, undecoded query text, running to the next '&' or the
      // end. oldName is checked after filename and replaces it. For example,
      // "method=rename&oldName=/a/b%20c&newName=d" gives srcDir[0]="/a/b%20c" and destDir="d".
      if( query2 != null ) { 
        if((pos=query2.indexOf("filename="))!=-1) {
          int ampPos = query2.indexOf("&",pos);
          srcDir = new String[1];
          srcDir[0]= query2.substring(pos + "filename=".length(), (ampPos != -1 ? ampPos : query2.length()) );
        }

        if((pos=query2.indexOf("oldName="))!=-1) {
          int ampPos = query2.indexOf("&",pos);
          srcDir = new String[1];
          srcDir[0]= query2.substring(pos + "oldName=".length(), (ampPos != -1 ? ampPos : query2.length()) );
        }

        if((pos=query2.indexOf("newName="))!=-1) {
          int ampPos = query2.indexOf("&",pos);
          destDir = query2.substring(pos+"newName=".length(), (ampPos!=-1?ampPos:query2.length()));
          destDisp = destDir;
        }
      }


      // for mkdir
      if (method.compareToIgnoreCase("mkdir") == 0 ) {

        if( srcDir == null ) {
          srcDir = new String[1];
        }
        // For mkdir the decoded filename parameter always replaces any raw value; a missing
        // filename leaves null, which later triggers the mkdir prompt.
        srcDir[0] = getParameter( req, query, "filename" );

      } else { // not mkdir

        if (srcDir == null) {
          // Used when the raw query held neither name. It can return several filename values, for
          // example from a POST body, and falls back to oldName only when none are found.
          srcDir = getParameterValues( req , query, "filename" );
          if( srcDir.length == 0 ) { // attempt to get "oldName"
            srcDir = getParameterValues( req, query, "oldName" );
          }
        }

        if (srcDir == null) {
          if (debug != null) System.out.println("No source file was specified.");
          // Error code 1 means no source path was found.
          fileServletApplyStyleSheet( "<error><code>1</code><method>" + xmlText( method ) + "</method></error>", out, rsp );
          return;
        }


        // If the variable destDir (the newName param) has not been set up, 
        // get its value from the parameters.
        if ( destDir == null ) destDir = getParameter( req, query, "newName" );
      }

      // names are URL-decoded only when overwrite is given
      String overwrite = getParameter( req, query, "overwrite" );
      // URLDecoder is applied only when overwrite is present. Each path then has "%20" replaced by
      // spaces before convertParam; for example, "my%20doc" without overwrite becomes "my doc"
      // before conversion.
      if( srcDir != null ) {
        int ii;
        for ( ii = 0; ii < srcDir.length; ii++ ) {
          if ( overwrite != null ) srcDir[ii] = URLDecoder.decode( srcDir[ii], "UTF-8" );
          if ( srcDir[ii] != null ) {
            // turn %20 into spaces
            while( -1 != ( pos = srcDir[ii].indexOf( "%20" ) ) ) {
              srcDir[ii] = srcDir[ii].substring( 0,pos ) + " " + srcDir[ii].substring( pos+3 );
            }

            srcDir[ii] = convertParam( srcDir[ii] );
          }
        }
      }
      // source keeps the first normalised path, which the rename and delete prompts show.
      String  source  = srcDir[0];

      if (destDir != null) {

        if ( overwrite != null ) {

          destDir = java.net.URLDecoder.decode( destDir, "UTF-8" );
        }

        // turn %20 into spaces
        String newName = destDir;
        while( -1 != (pos = newName.indexOf( "%20" )) ) {
          newName = newName.substring( 0, pos ) + " " + newName.substring( pos+3 );
        }

        // destDisp keeps the spaced form for display, while destDir takes the convertParam form
        // that is sent to the server.
        destDisp = newName;
        newName =convertParam( newName);
        destDir = newName;
      }

      // copy and move methods
      if (method.compareToIgnoreCase("Copy") == 0 
          || method.compareToIgnoreCase("Move") == 0) {

        if (destDir == null) {
          destDir = getParameter( req, query, "newName" );
          destDisp = destDir;
        }


        // With no destination, a prompt asks the user for one instead of copying or moving.
        if( destDir == null ) {
          fileServletApplyStyleSheet( "<prompt><method>" + xmlText( method.toLowerCase() ) + "</method><srcDisp>" + xmlText( srcDir[0] ) + "</srcDisp><debug>" + ( debug != null  )+ "</debug></prompt>", out, rsp );
          return;
        }

        // make sure there is a trailing slash...
        if( !destDir.endsWith( "/" ) ) {
          // The target is built as destDir + last path segment, so "/docs" plus "a.txt" becomes
          // "/docs/a.txt" rather than "/docsa.txt".
          destDir += "/";
        }

        // without overwrite, ask before replacing targets that already exist
        if (getParameter( req, query, "overwrite" ) == null) {
          boolean anySrcFilesExist =false;

          String xml="<overwrite><method>" + xmlText( method.toLowerCase() ) + "</method><destDisp>"+xmlText( destDisp ) + "</destDisp><debug>"+ (debug != null) + "</debug>";
          for (int ii = 0; ii< srcDir.length; ii++) {

            // One trailing slash is removed so that split gives the folder name last; for example,
            // "/a/b/" becomes "/a/b", giving pathLast "b".
            if (srcDir[ii].charAt(srcDir[ii].length()-1) =='/'){
              srcDir[ii] = srcDir[ii].substring(0, srcDir[ii].length()-1);
            }

            String[] temp = srcDir[ii].split("/");
            String pathLast = temp[temp.length-1];

            try {
              doMethod( query, req, rsp, "HEAD", destDir + pathLast, null );
              anySrcFilesExist = true;
              xml += "<resource><srcDisp>" + xmlText( utf8Unescape( pathLast ) ) + "</srcDisp><src>" + xmlText( srcDir[ii] ) + "</src><prompt/></resource>";
            }
            catch (DavException e) {
              xml += "<resource><srcDisp>" + xmlText( pathLast ) + "</srcDisp><src>" + xmlText( srcDir[ii] ) + "</src><noprompt/></resource>";
            }        	
          }
          if (anySrcFilesExist){
            fileServletApplyStyleSheet( xml + "</overwrite>", out, rsp );

            return;
          }
        }

        // Each source is handled on its own, so a failure is recorded for that file with code 3
        // and the loop continues with the rest.
        String xml = "<completed><method>" + xmlText( method.toLowerCase() )+ "</method><debug>"+ (debug != null) + "</debug><destDisp>" + xmlText( destDisp ) + "</destDisp>";

        for ( int ii = 0; ii < srcDir.length; ii++ ) {
          if (srcDir[ii].charAt(srcDir[ii].length()-1) =='/'){
            srcDir[ii] = srcDir[ii].substring(0, srcDir[ii].length()-1);
          }

          String[] temp = srcDir[ii].split("/");
          String pathLast = temp[temp.length-1];

          try {
            // The method name, uppercased, is used as the WebDAV verb: COPY or MOVE.
            doMethod( query, req, rsp, method.toUpperCase(), srcDir[ii], destDir + pathLast );
            // A successful entry carries its name URL-encoded, while a failed entry carries the
            // XML-escaped raw segment.
            xml += "<file><success/><src>" + java.net.URLEncoder.encode(utf8Unescape(pathLast),"UTF-8") + "</src></file>";
          }
          catch (DavException e) {
            if (debug != null) System.out.println("Dav Exception: " + e.getMessage());
            xml += 
              ( "<file><src>" +
                xmlText( pathLast ) +
                "</src>" +
                "<error><code>3</code>" +
                "<method>" + xmlText( method ) + "</method>" +
                "<description>" + xmlText( e.getMessage() ) + "</description></error>" +
                "</file>" );
          }
        }
        fileServletApplyStyleSheet( xml + "</completed>", out, rsp );
        return;
      }

      // rename method
      else if (method.compareToIgnoreCase("Rename") == 0) {
        if (debug != null) System.out.println("rename: ");
        if (debug != null) System.out.println("  src= " + srcDir[0]);

        if (destDir == null) {
          destDir = getParameter( req, query, "newName" );
          destDisp = destDir;
        }

        if (debug != null) System.out.println("  dest= " + destDir);

        // With no new name, the prompt offers the current last path segment as the default.
        if (destDir == null) {
          String old = source.substring(source.lastIndexOf('/')+1, source.length());
          fileServletApplyStyleSheet( "<prompt><method>rename</method><srcDisp>" + xmlText( source ) + "</srcDisp><destDisp>" + xmlText( old ) + "</destDisp><debug>" + ( debug != null  )+ "</debug></prompt>", out, rsp );
          return;
        }
        // The new name keeps the source's parent folder, so "/a/b.txt" renamed to "c.txt" is moved
        // to "/a/c.txt".
        String newPath = srcDir[0].substring(0,srcDir[0].lastIndexOf('/')+1) + destDir;
        try {
          doMethod( query, req, rsp, "MOVE", srcDir[0], newPath );
          fileServletApplyStyleSheet( "<completed><method>rename</method><src>" + xmlText( source ) + "</src><destDisp>" + xmlText( newPath ) + "</destDisp><debug>" + ( debug != null  )+ "</debug></completed>", out, rsp );
        }
        catch (DavException e) {
          fileServletApplyStyleSheet( "<error><code>3</code><method>" + xmlText( method ) + "</method><description>" + xmlText( e.getMessage() ) + "</description></error>", out, rsp );
          return;
        }
        return;
      }

      // delete method
      else if (method.compareToIgnoreCase( "Delete" ) == 0) {

        // With confirm present, only the confirmation prompt is returned and nothing is deleted.
        // The source must contain a '/', or the bundle's no-selection message is written instead.
        if ( null != getParameter( req, query, "confirm" ) ) {

          if (srcDir == null || srcDir[0].lastIndexOf('/') == -1) {
            out.write(bundle.getString("msgNoSelection"));
            return;
          }

          String old = source.substring(source.lastIndexOf('/')+1, source.length());
          fileServletApplyStyleSheet( "<prompt><method>delete</method><srcDisp>" + xmlText( source ) + "</srcDisp><destDisp>" + xmlText( old ) + "</destDisp><debug>" + ( debug != null  )+ "</debug></prompt>", out, rsp );

        }
        else {

          // Without confirm, every listed path is deleted, and each one gets its own success or
          // error entry.
          String xml = "<completed><method>delete</method><debug>"+ (debug != null) + "</debug>";
          for (int ii = 0; ii< srcDir.length; ii++) {
            try {
              if (debug != null) System.out.println("deleting " + ii + " of " + srcDir.length + " : " + srcDir[ii]);
              doMethod( query, req, rsp, "DELETE", srcDir[ii], null );
              xml += 
                ( "<file><success/><src>" +
                  xmlText( srcDir[ii] ) +
                  "</src></file>" );
            }
            catch (DavException e) {
              xml += 
                ( "<file><error><code>3</code><method>" + xmlText( method ) + "</method><description>" +
                  xmlText( e.getMessage() ) + "</description></error><name>" + xmlText( srcDir[ii] ) +
                  "</name>" +
                  "</file>" );
            }
          }
          fileServletApplyStyleSheet( xml + "</completed>", out, rsp );
          return;
        }
        return;
      }

      // mkdir method
      else if (method.compareToIgnoreCase("mkdir") == 0) {

        // we will add the parent dir if it exists...
        String parent = getParameter( req, query, "parent" );
                
        // A parent is prefixed with a slash between, so parent "/docs" and filename "new" give
        // "/docs/new", which then goes through convertParam again.
        if (srcDir[0] != null && parent != null) {
          if (! parent.endsWith("/")) {
            parent += "/";
          }
          srcDir[0] = parent + srcDir[0];

          // convert to url-friendly ' ' -> '%20'
          srcDir[0] = convertParam(srcDir[0]);
          if (debug != null) System.out.println(srcDir[0]);
        }

        if (srcDir[0] == null) {
          // A missing folder name brings back the mkdir prompt, showing the parent.
          fileServletApplyStyleSheet( "<prompt><method>mkdir</method><srcDisp>" + xmlText( parent ) + "</srcDisp><destDisp>" + xmlText( destDisp ) + "</destDisp><debug>" + ( debug != null  )+ "</debug></prompt>", out, rsp );
          return;
        }
        try {
          // MKCOL is the WebDAV verb that creates a collection.
          doMethod( query, req, rsp, "MKCOL", srcDir[0], null );
          fileServletApplyStyleSheet( "<completed><method>mkdir</method><src>" + xmlText( srcDir[0] ) + "</src><destDisp>" + xmlText( destDisp ) + "</destDisp><debug>" + ( debug != null  )+ "</debug></completed>", out, rsp );
        }
        catch (DavException e) {
          fileServletApplyStyleSheet( "<error><code>3</code><method>" + xmlText( method ) + "</method><description>" + xmlText( e.getMessage() ) + "</description></error>", out, rsp );
          return;

        }
        return;
      }		
    }
    catch( Exception e ) {
      // Any other exception is reported as error code 2. With debug set, the stack trace also goes
      // to the console and into the response body.
      String c="<error><code>2</code><method>" + xmlText( method ) + "</method></error>";
      try {
        fileServletApplyStyleSheet( c, out, rsp );

      } catch( Exception e2 ) {
      }
      if( getParameter( req, query, "debug" ) != null ) {
        e.printStackTrace( System.out );
        e.printStackTrace( new java.io.PrintStream( rsp.getOutputStream(), true ) );
      }
    } finally {

      try {
        // Flushing in finally makes sure raw XML written through out reaches the client on every
        // return path. A method other than the five handled here writes nothing.
        out.flush();
      }
      catch( Exception e ) {
      }
    }
  }

  /** Sends a WebDAV request of the given type for urlPath and throws a
   * DavException when the status line does not report success.
   */
  private void doMethod( java.util.Hashtable query, HttpServletRequest req, 
                         HttpServletResponse rsp, String type, String urlPath,
                         String newPath ) throws DavException {

    java.io.BufferedReader br=null;
    StringBuffer buf = new StringBuffer();

    // The check comes before any settings are loaded or anything is sent, so a path with CR or LF
    // fails fast with a DavException.
    if( hasLineBreak( urlPath ) || hasLineBreak( newPath ) ) {
      throw new DavException( "Invalid path" );
    }
    String debug = getParameter( req , query, "debug" );
    rsp.setContentType( "text/html; charset=utf-8" );


    // Connection settings are shared servlet fields, loaded once under syncLock. A null
    // serverProtocol means they are not yet loaded, and "set" marks them loaded when the property
    // is absent.
    synchronized( syncLock ) {
      if (serverProtocol == null) {
        java.io.FileInputStream fis = null;

        try {

          fis = new java.io.FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties") );
          java.util.Properties p = new java.util.Properties();
          p.load( fis );
          fis.close();
          fis = null;

          // serverProtocol is a protocol followed by "://"
          // e.g. "http://" or "https://"
          serverProtocol  = p.getProperty( "ServerProtocol" );
          if( serverProtocol == null ) {
            isSecure = req.isSecure();
            serverProtocol = "set";
          }
          else {
            isSecure = serverProtocol.equals( "https://" );

          }

          serverName    = p.getProperty( "ServerName", req.getServerName() );
          serverPort = p.getProperty( "ServerPort" );
          // A missing ServerPort makes the current request's port the one used; otherwise the
          // property is parsed as an integer.
          if (serverPort == null) {
            serverPort ="set";
            port = req.getServerPort();
          }
          else port = new Integer( serverPort ).intValue();

          if (debug != null) System.out.println( "read from settings: \r\n" + "serverProtocol = "+serverProtocol+"\r\n" +
                                                     "serverName= "+serverName + " \r\n" +
                                                     "serverPort= "+serverPort);
        }
        catch( Exception e ) {

          // On any failure while loading, including a missing file or a bad port number, all
          // settings fall back to the current request's values.
          if( fis != null ) {
            try {
              fis.close();
            }
            catch( Exception e2 ) {
            }
          }

          if( debug != null ) {
            e.printStackTrace( System.out );
          }

          isSecure = req.isSecure();
          serverProtocol = "set";
          port = req.getServerPort();
          serverName       = req.getServerName();
          if (debug != null) System.out.println( "read from settings: \r\n" + "serverProtocol = "+serverProtocol+"\r\n" +
                                                     "serverName= "+serverName + " \r\n" +
                                                     "serverPort= "+serverPort);
        }
      }
    }

    try {

      if( null != newPath ) {

        buf.append( "Destination: http://" + serverName + newPath+ "\r\n"); 
        if (debug != null) System.out.println("Destination: http://" + serverName + newPath );
      }


      // Overwrite is T only when the client sent an overwrite parameter, so the first copy or
      // move, sent without it, asks the server not to replace existing targets.
      if( getParameter( req, query, "overwrite" ) != null ) {
        buf.append( "Overwrite: T\r\n" );
        if (debug != null) System.out.println("Overwrite: T");
      }
      else {
        buf.append( "Overwrite: F\r\n" );
        if (debug != null) System.out.println("Overwrite: F");
      }

      // Content-Length 0 says there is no body, and the blank line appended after Host ends the
      // header block.
      buf.append( "Depth: infinity\r\n" );
      buf.append( "Translate: f\r\n" );
      buf.append( "Connection: close\r\n" );
      buf.append( "Content-Length: 0\r\n" );
      buf.append( "Host: " + serverName + "\r\n" );

      buf.append( "\r\n" );

      try {
        // If the first attempt throws IOException, the request is retried once with the last
        // argument set to true; an IOException from the retry goes to the outer handler.
        br = new java.io.BufferedReader( new java.io.InputStreamReader( getDavSocket( req, rsp, query, convertParam( urlPath ), type, buf, null, false ) ) );
      } catch (IOException e) {
        br = new java.io.BufferedReader( new java.io.InputStreamReader( getDavSocket( req, rsp, query, convertParam( urlPath ), type, buf, null, true ) ) );

      }
      String line ;
      String firstLine = buf.toString();

      // Success is judged only by whether buf's text contains "20" anywhere. For example,
      // "HTTP/1.1 201 Created" passes, while "HTTP/1.1 404 Not Found" fails. On failure the header
      // and body lines are read to the end, and the exception message is that text minus its last
      // character.
      if( firstLine.indexOf("20") == -1 ) {

        while ((line = br.readLine()) != null) {
          if (debug != null) System.out.println(line);
          if (line.length() == 0) break;
        }

        // flush error msg
        while( (line = br.readLine()) != null ) {
          if (debug != null) System.out.println(line);
        }
        if (debug != null) System.out.println( "First Line = " + firstLine.substring(0, firstLine.length()-1) );
        throw new DavException(firstLine.substring(0, firstLine.length()-1));
      } 
      else {
        if (debug != null) System.out.println("\r\nNo Error: "+ firstLine);

        // handle cookies...
        while (((line = br.readLine()) != null) && (line.length() != 0)) {
          if (line.toLowerCase().startsWith( "set-cookie:" )) {
            rsp.addHeader( "Set-Cookie", line.substring(12) );
          }
        }
        // success: read the rest of the response
        while( (line = br.readLine()) != null ) {
          if (debug != null) System.out.println(line);
        }
      }

    }
    catch (java.io.IOException e) {
      // IO failures are logged and rethrown as DavException, so callers record them like any other
      // failed request.
      System.out.println( serverName + ":" + port + "<br>" );
      System.out.println( type + " " + urlPath + " HTTP/1.1<br>" );
      if( null != newPath ) {
        System.out.println( "Destination: http://" + serverName + newPath + "<br>" );
        System.out.println( "IO error<br>");
      }
      throw new DavException("IO error: " + e.getLocalizedMessage());
    }
    finally {
      // Closing the reader also closes the stream it wraps, whether the request succeeded or
      // failed.
      if (br != null) {
        if (debug != null) System.out.println("<br>closing socket");
        try {
          br.close();
        }
        catch( IOException e ) {
          System.out.println( "\r\nerror closing socket" );
        }
      }
    }
  }
}
