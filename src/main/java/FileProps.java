/*
 * Shows and changes the properties of files on storage servers. Every request is built as an XML
 * string from the fragment constants below and sent one of two ways: as an HTTP POST to a
 * management endpoint on the configured server, or, when a proppatch parameter is present, as a
 * WebDAV PROPPATCH over the socket that getDavSocket returns. The XML reply is then rendered
 * through an XSL stylesheet or written out raw. doGet reads properties and falls back to
 * doPropfind when the reply is unusable. doPost validates the input, builds one change request per
 * command and passes the commands it does not handle back to doGet. Both methods call getConfig
 * before they build URLs, so the shared server fields (protocol, name, port and secure flag) are
 * filled once under syncLock.
 */
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A servlet built on NetStorageServlet. The server fields and helpers used here (serverProtocol,
 * getParameter, getHttpConnection, getDavSocket, xmlText, readLine, convertParam) are declared
 * outside this class, since none is declared in it.
 */
public class FileProps extends NetStorageServlet
{
	/**
	 * Default rendering mode. doGet and doPost each copy it into a local variable and let the
	 * render parameter change only that copy, so one request never changes the mode of another.
	 */
	boolean doTransform = true;

	/**
	 * Starts every management POST body this class builds. The fileRequest XML is appended
	 * directly after it, inside the same XMLDoc value.
	 */
	static final String VirtualIO = "XMLDoc=<virtualIO><datastream name=\"command\"/></virtualIO>";
	static final String StartFileRequest = "<fileRequest>";
	static final String EndFileRequest = "</fileRequest>";
	/**
	 * The info-request fragments are split around the file name. The caller appends the escaped
	 * path after StartFileInfoRequest, again after StartEffectiveInfo, then EndFileInfoRequest.
	 * This gives one fileInfo element that asks for both the standard info blocks and the
	 * effective rights of the same file.
	 */
	static final String StartFileInfoRequest = "<fileInfo><getFileInfo><fileName>";
	static final String StartEffectiveInfo =
	"</fileName><typeOfInfo><rightsInfo/><directoryQuotaInfo/><standardInfo/><timeInfo/><idInfo/><nfsInfo/></typeOfInfo></getFileInfo><getAllEffectiveRights><fileName>";
	static final String EndFileInfoRequest = "</fileName></getAllEffectiveRights></fileInfo>";
	static final String StartTrustee = "<trustees>";
	static final String EndTrustee = "</trustees>";
	/**
	 * The add-trustee fragments must be used in this order: StartAddTrusteeRequest, a name
	 * element, a rights element, StartFileNameTag, the path, then EndAddTrusteeRequest, which
	 * closes both fileName and addTrustee.
	 */
	static final String StartAddTrusteeRequest = "<addTrustee>";
	static final String StartNameTag = "<name>";
	static final String EndNameTag = "</name>";
	static final String StartRightsTag = "<rights>";
	static final String EndRightsTag = "</rights>";
	static final String StartFileNameTag = "<fileName>";
	static final String EndAddTrusteeRequest = "</fileName></addTrustee>";
	/**
	 * Each removal is wrapped in its own trustees element, so several of these can follow one
	 * another inside a single fileRequest.
	 */
	static final String StartRemoveTrusteeRequest = "<trustees><removeTrustee>";
	static final String EndRemoveTrusteeRequest = "</fileName></removeTrustee></trustees>";

	/**
	 * A salvage request is assembled as StartSalvageRequest, volume, StartID, id, StartPath,
	 * parent path, StartFileName, name, EndSalvageRequest. Each fragment closes the previous
	 * element and opens the next, so the order cannot change.
	 */
	static final String StartSalvageRequest = "<fileRequest><salvage><salvageDeletedFile><volumeName>";
	static final String StartID = "</volumeName><id>";
	static final String StartPath = "</id><dstParentPath>";
	static final String StartFileName = "</dstParentPath><fileName>";
	static final String EndSalvageRequest = "</fileName><nameSpace>4</nameSpace></salvageDeletedFile></salvage></fileRequest>";
	/**
	 * A purge request uses only the volume and id: StartPurgeRequest, volume, StartID, id,
	 * EndPurgeRequest. It reuses StartID from the salvage fragments.
	 */
	static final String StartPurgeRequest = "<fileRequest><salvage><purgeDeletedFile><volumeName>";
	static final String EndPurgeRequest = "</id></purgeDeletedFile></salvage></fileRequest>";

	/**
	 * The rights given to a trustee that the AddTrustee command adds; that command offers no way
	 * to choose others.
	 */
	static final String DefaultRights = "<read/><fileScan/>";
	/**
	 * Each row pairs a request parameter name with the rights element it produces. In the Apply
	 * command, column 0 is used as is for trustee rights and with a "filter" prefix for the
	 * inherited rights filter. Adding a row adds both kinds of checkbox handling.
	 */
	static final String [][] TrusteeRights = {
		{"Read", "<read/>"},
		{"Write", "<write/>"},
		{"Create", "<create/>"},
		{"Erase", "<erase/>"},
		{"Access", "<accessControl/>"},
		{"FileScan", "<fileScan/>"},
		{"Modify", "<modify/>"},
		{"Supervisor", "<supervisor/>"}
	};

       /**
        * Fragments for setFileInfo. ApplyAttrs always writes one On or Off element for every
        * attribute, so each request sets the full attribute state rather than only the flags that
        * changed.
        */
       static final String StartSetInfo = "<fileInfo><setFileInfo>";
       static final String StartOwner = "<owner>";
       static final String EndOwner = "</owner>";
       static final String StartAttributes = "<attributes>";
       static final String AttributeReadOnlyOn = "<readOnly enabled=\"yes\"/>";
       static final String AttributeReadOnlyOff = "<readOnly enabled=\"no\"/>";
       static final String AttributeHiddenOn = "<hidden enabled=\"yes\"/>";
       static final String AttributeHiddenOff = "<hidden enabled=\"no\"/>";
       static final String AttributeSystemOn = "<system enabled=\"yes\"/>";
       static final String AttributeSystemOff = "<system enabled=\"no\"/>";
       static final String AttributeExecuteOn = "<execute enabled=\"yes\"/>";
       static final String AttributeExecuteOff = "<execute enabled=\"no\"/>";
       static final String AttributeSharableOn = "<shareable enabled=\"yes\"/>";
       static final String AttributeSharableOff = "<shareable enabled=\"no\"/>";
       static final String AttributeTransactionalOn = "<transaction enabled=\"yes\"/>";
       static final String AttributeTransactionalOff = "<transaction enabled=\"no\"/>";
       static final String AttributeImmediatePurgeOn = "<immediatePurge enabled=\"yes\"/>";
       static final String AttributeImmediatePurgeOff = "<immediatePurge enabled=\"no\"/>";
       static final String AttributeRenameInhibitOn = "<renameInhibit enabled=\"yes\"/>";
       static final String AttributeRenameInhibitOff = "<renameInhibit enabled=\"no\"/>";
       static final String AttributeDeleteInhibitOn = "<deleteInhibit enabled=\"yes\"/>";
       static final String AttributeDeleteInhibitOff = "<deleteInhibit enabled=\"no\"/>";
       static final String AttributeCopyInhibitOn = "<copyInhibit enabled=\"yes\"/>";
       static final String AttributeCopyInhibitOff = "<copyInhibit  enabled=\"no\"/>";

       static final String EndAttributes = "</attributes>";
	static final String EndSetInfo = "</setFileInfo></fileInfo>";

	static final String StartGetVersions = "<getVersions maxReturnEntries='100'>";
	/**
	 * The A and B halves wrap a caller-supplied entry count, as in StartGetVersionsA + count +
	 * StartGetVersionsB, as an alternative to the fixed count of 100 in StartGetVersions.
	 */
	static final String StartGetVersionsA = "<getVersions maxReturnEntries='";
	static final String StartGetVersionsB = "'>";
	static final String EndGetVersions = "</getVersions>";
	static final String StartDirName = "<dirName>";
	static final String EndDirName = "</dirName>";

	static final String StartGetFileVersions = "<getContentVersions maxReturnEntries='100'>";
	static final String StartGetFileVersionsA = "<getContentVersions maxReturnEntries='";
	static final String StartGetFileVersionsB = "'>";
	static final String EndGetFileVersions = "</getContentVersions>";

	static final String StartStartDate = "<startDate>";
	static final String EndStartDate = "</startDate>";
	static final String StartEndDate = "<endDate>";
	static final String EndEndDate = "</endDate>";

	static final String StartStartHere = "<startHere>";
	static final String EndStartHere = "</startHere>";

	static final String StartGetDirContents = "<getDirContents maxReturnEntries='100'>";
	static final String StartGetDirContentsA = "<getDirContents maxReturnEntries='";
	static final String StartGetDirContentsB = "'>";
	static final String EndGetDirContents = "</getDirContents>";

	static final String EndFileNameTag = "</fileName>";

	static final String StartVolume = "<volume>";
	static final String EndVolume = "</volume>";
	static final String StartServer = "<serverIPAddress>";
	static final String EndServer = "</serverIPAddress>";
	static final String StartRestoreFile = "<restoreFile>";
	static final String EndRestoreFile = "</restoreFile>";
	static final String StartSource = "<source>";
	static final String EndSource = "</source>";
	static final String StartNcp = "<actualName>";
	static final String EndNcp = "</actualName>";
	static final String StartDestination = "<destination>";
	static final String EndDestination = "</destination>";

	/**
	 * NFS fragments. Owner and group are each wrapped in a user or group element that holds either
	 * an id or a name element, chosen by whether the value parses as an int.
	 */
	static final String StartSetNFSInfo = "<nfsInfo>";
	static final String EndSetNFSInfo = "</nfsInfo>";
	static final String StartOwnerTag = "<user>";
	static final String EndOwnerTag = "</user>";
	static final String StartGroup = "<group>";
	static final String EndGroup = "</group>";
	static final String StartIDTag = "<id>";
	static final String EndIDTag = "</id>";

	/**
	 * The filter fragments are split so the caller can insert the rights elements, then the path,
	 * then EndInheritedRightsFilter2.
	 */
	static final String StartInheritedRightsFilter = "<modifyInheritedRightsFilter><inheritedRightsFilter>";
	static final String EndInheritedRightsFilter = "</inheritedRightsFilter><fileName>";
	static final String EndInheritedRightsFilter2 = "</fileName></modifyInheritedRightsFilter>";

	/**
	 * A complete HTML page. It loads the skin stylesheet and script files, and its heading and
	 * close-button text come from script variables rather than from this string.
	 */
	static final String noArk = "<HTML><HEAD><META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-16\"/><STYLE id=\"skin\" rel=\"stylesheet\" TYPE=\"text/css\">@import url(\"/NetStorage/NetStorageSkin.css\");</STYLE></HEAD><BODY><script language=\"JavaScript\" type=\"text/javascript\" src=\"/NetStorage/messages.js\"></script><script language=\"JavaScript\" type=\"text/javascript\" src=\"/NetStorage/common.js\"></script><h1><script language=\"JavaScript\" type=\"text/javascript\">document.write(msgNoArk);</script></h1><BR><BR><CENTER><BUTTON name=\"close\" onclick=\"window.close()\"><script language=\"JavaScript\" type=\"text/javascript\">document.write(S_CLOSE);</script></BUTTON></CENTER></BODY></HTML>";

	/**
	 * An add-quota request is addQuotaStart, path, addQuotaAmount, a byte count, addQuotaEnd.
	 */
	static final String addQuotaStart = "<directoryQuotas><addQuota><fileName>";
	static final String addQuotaAmount = "</fileName><quotaAmount>";
	static final String addQuotaEnd = "</quotaAmount></addQuota></directoryQuotas>";

	/**
	 * The PROPFIND body asks for all properties. doPropfind sends its String length as the
	 * Content-Length; this matches the byte count only because every character is ASCII.
	 */
	static final String PropfindRequest = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:prop><D:allprop/></D:prop></D:propfind>";

/**
 * The plain servlet entry point. It passes an empty connection table, so parameters come from the
 * request itself through getParameter and getParameterValues.
 */
public void doGet( HttpServletRequest req, HttpServletResponse response ) throws java.io.IOException, javax.servlet.ServletException
{
	doGet(req, response, new Hashtable());
}
/**
 * Loads the properties of one file and renders them. devicePath is expected to look like
 * host:volume followed by ':' or '/' and the rest of the path. For example, "srv1:VOL1:dir/f"
 * gives host "srv1" and path "VOL1", and "srv1:VOL1/dir" also gives "VOL1". Only the props command
 * (or no command) builds a request here.
 */
public void doGet( HttpServletRequest req, HttpServletResponse response, Hashtable connInfo) throws java.io.IOException, javax.servlet.ServletException
{
	URL url = null;
	StringBuffer sb = new StringBuffer();

	String devicePath = getParameter(req, connInfo, "devicePath");
	String render     = getParameter(req, connInfo, "render");
	String debug      = getParameter(req, connInfo, "debug");
	String command    = getParameter(req, connInfo, "command");
	String[] file     = getParameterValues(req, connInfo, "file");

	ServletOutputStream out = response.getOutputStream();

	String path = "";
	String host = null;
	getConfig(req);

	if (devicePath != null) {
		if (debug != null) System.out.println("path = " + devicePath);
		// The first ':' separates the host; i is reused below to split the host from the file path
		// for the URL and the request body.
		int i = devicePath.indexOf(':');
		host = devicePath.substring(0, i);
		// edc is an index into the text after the host, which is why i+1 is added back when
		// cutting path out of devicePath.
		int edc = devicePath.substring(i+1).indexOf(":");

		if (edc == -1)
		{
			edc = devicePath.substring(i+1).indexOf("/");
		}
		if (edc == -1) path = devicePath.substring(i+1);
		else	path = devicePath.substring(i+1,edc+i+1);
	}

	// render=off turns off the style sheet, for this request only
	boolean doTransform = this.doTransform;
	// Any render value other than "off", in any case, turns transformation on, even when the
	// default is off.
	if (render != null) doTransform = !render.equalsIgnoreCase("off");

if (doTransform)
	response.setContentType("text/html; charset=utf-8");
else
	response.setContentType("text/xml; charset=utf-8");

	try {
	   if (command == null || command.equalsIgnoreCase("props")) {
		   // When no devicePath value is sent, the management POST is skipped and the file
		   // parameter is fetched over WebDAV PROPFIND instead.
		   String[] devicePaths = getParameterValues(req, connInfo, "devicePath");
		   if (devicePaths.length < 1) {
			if (doTransform)
				response.setContentType("text/html; charset=utf-8");
			else
				response.setContentType("text/xml; charset=utf-8");
			doPropfind(req, response, connInfo, file[0], sb, doTransform);
			return;
		    }

			int i = devicePath.indexOf(':');
				// The management URL ends with the host part of devicePath, so the configured
				// server forwards the request for that host.
				url = new URL(serverProtocol+serverName+":"+serverPort+"/oneNet/NssMngr/"+devicePath.substring(0, i));
				sb.append(VirtualIO);
				sb.append(StartFileRequest);
				sb.append(StartFileInfoRequest);
				// The path after the first ':' is escaped with xmlText and appears twice, once for
				// getFileInfo and once for getAllEffectiveRights.
				sb.append(xmlText(devicePath.substring(i+1)));
				sb.append(StartEffectiveInfo);
				sb.append(xmlText(devicePath.substring(i+1)));
				sb.append(EndFileInfoRequest);
				sb.append(EndFileRequest);
	  }

	if (debug != null) {
		System.out.println(sb.toString());
	}

	// The full request body is sent in one POST, and the reply stream is read either raw or
	// through the stylesheet below.
	InputStream in = getHttpConnection(req, response, connInfo, url, "POST", sb.toString(), null).getInputStream();

	// Raw mode parses the reply and adds HostName, HostDNSName, VolumeName and DevicePath under
	// the first fileInfo element before writing the XML. If the reply has no fileInfo element, the
	// append throws, and the catch prints the stack trace to standard output.
	if ( doTransform == false ) {

		XMLParser parser = XMLParserFactory.newParser();
		try {
			Document d = parser.parse(in);
			// On a malformed reply, the errors go both to the client and to standard error, and
			// the same file is then tried through doPropfind.
			if (parser.anyErrors()) {
				parser.reportErrorMsgs(out);
				parser.reportErrorMsgs(System.err);
				doPropfind(req, response, connInfo, file[0], sb, doTransform);
				return;
			}
			if (host == null) {
						//Do nothing

			} else {
				Element ele = d.createElement("HostName");
				ele.appendChild(d.createTextNode(host));
				d.getDocumentElement().getElementsByTagName("fileInfo").item(0).appendChild(ele);
				String hostDNSName = host;
				try {
					// A reverse lookup for display. If it fails, HostDNSName falls back to the
					// host text as given.
					InetAddress Address= InetAddress.getByName(host);
  					hostDNSName = Address.getHostName();
				} catch (Exception x) {
				}
				Element ele1 = d.createElement("HostDNSName");
				ele1.appendChild(d.createTextNode(hostDNSName));
				d.getDocumentElement().getElementsByTagName("fileInfo").item(0).appendChild(ele1);
			}

			if (path == null) {
						//Do nothing

			} else {
				Element ele = d.createElement("VolumeName");
				ele.appendChild(d.createTextNode(path));
				d.getDocumentElement().getElementsByTagName("fileInfo").item(0).appendChild(ele);
			}

			if (devicePath == null) {
						//Do nothing

			} else {
				Element ele = d.createElement("DevicePath");
				ele.appendChild(d.createTextNode(devicePath));
				d.getDocumentElement().getElementsByTagName("fileInfo").item(0).appendChild(ele);
			}

			DOMWriter domWriter = new DOMWriter(d, out, "UTF-8");
			domWriter.write();


		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// Only this raw branch closes the input stream before returning.
		in.close();
		return;
	}

	if (debug != null) {
		System.out.println(in.available() + " bytes in reply");
	}


		try {
			XMLParser parser = XMLParserFactory.newParser();
			// props.xsl is read and parsed from the web application's real path on every request.
			Document ssdoc = parser.parse(new File(getServletContext().getRealPath("props.xsl")));

			Stylesheet ss = new Stylesheet(ssdoc);

			Document d = parser.parse(in);
			if (parser.anyErrors()) {
				// A malformed reply in transform mode also falls back to PROPFIND, but its parser
				// errors go only to standard error.
				doPropfind(req, response, connInfo, file[0], sb, doTransform);
				parser.reportErrorMsgs(System.err);
				return;
			}

			boolean ok = false;
			// A timeInfo element in the reply is taken as the sign that file info came back.
			// Without it, the else branch below re-fetches the file through doPropfind.
			NodeList subNode = d.getElementsByTagName("timeInfo");
			if (subNode.getLength() != 0)
				ok = true;

			if (ok) {
				if (host == null) {
						//Do nothing

				} else {
					Element ele = d.createElement("HostName");
					ele.appendChild(d.createTextNode(host));
					try {
					// The target is chosen by position: the second child of the second child of
					// the root. It therefore depends on the exact layout of the reply, including
					// any whitespace text nodes. If that node is missing, the exception is
					// swallowed and the element is left out.
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
					} catch (Exception x) {}
					String hostDNSName = host;
					try {
						// As in raw mode, a failed reverse lookup leaves the original host text in
						// place.
						InetAddress Address= InetAddress.getByName(host);
						hostDNSName = Address.getHostName();
					} catch (Exception e) {}
					Element ele1 = d.createElement("HostDNSName");
					ele1.appendChild(d.createTextNode(hostDNSName));
					try {
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele1);
					} catch (Exception x) {}
				}

				if (path == null) {
						//Do nothing

				} else {
					Element ele = d.createElement("VolumeName");
					ele.appendChild(d.createTextNode(path));
					try {
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
					} catch (Exception x) {}
				}

				if ( devicePath == null) {
						//Do nothing

				} else {
					Element ele = d.createElement("DevicePath");
					ele.appendChild(d.createTextNode(devicePath));
					try {
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
					} catch (Exception x) {}
				}

				try {
					// The enclosing try also absorbs the exception when no file parameter was
					// sent, so the page renders without a file element.
					if (file[0] == null) {
							//Do nothing

					} else {
						Element ele = d.createElement("file");
						ele.appendChild(d.createTextNode(file[0]));
						try {
							d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
						} catch (Exception x) {}
					}
				} catch (Exception x) {}

			// The stylesheet writes straight to the response stream, so the transformed HTML goes
			// out without being buffered here.
			ss.setSerializerStream(out);
			if (req.isSecure())
				ss.process(d, new URL("http://localhost/NetStorage/props.xsl"), false);
			else
				ss.process(d, new URL("http://localhost/NetStorage/props.xsl"), false);
			} else{
				doPropfind(req,response,connInfo,file[0],sb, doTransform); }
		} catch (Exception e) {
			e.printStackTrace(System.out);
			// The error page is built only when no reply bytes remain unread. It wraps the
			// exception's localized message in archiveReply/error and renders it through
			// props.xsl.
			if(in.available() == 0) {
				Document doc = DocumentFactory.newDocument();

				Element reply = doc.createElement("archiveReply");
				doc.appendChild(reply);

				Element error = doc.createElement("error");
				reply.appendChild(error);

				error.appendChild(doc.createTextNode(e.getLocalizedMessage()));

				XMLParser pr = XMLParserFactory.newParser();
				Document ssdoc = pr.parse(new File(getServletContext().getRealPath("props.xsl")));
				Stylesheet ss = new Stylesheet(ssdoc);
				ss.setSerializerStream(response.getOutputStream());
				if (req.isSecure())
					ss.process(doc, new URL("https://localhost/NetStorage/props.xsl"), false);
				else
					ss.process(doc, new URL("http://localhost/NetStorage/props.xsl"), false);
			}
		}
	} catch (Exception e) {
		// Any failure that the inner handlers do not catch, including one in building the error
		// page, is printed as a stack trace into the response body.
		e.printStackTrace(new PrintStream(response.getOutputStream(), true));
	}
}

/**
 * Fills the shared server fields once. The null check on serverProtocol runs inside syncLock, so
 * only the first request reads Settings.properties, and every later request reuses its values.
 * Each of ServerProtocol and ServerPort that is missing falls back to the current request, and
 * isSecure follows the protocol string.
 */
private void getConfig(HttpServletRequest req)
{
	synchronized(syncLock) {
	if (serverProtocol == null) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(getServletContext().getRealPath("WEB-INF/classes/Settings.properties"));
			Properties settings = new Properties();
			settings.load(fis);
			// fis is set to null after a successful close so that the catch block does not close
			// it a second time.
			fis.close();
			fis = null;
			serverProtocol = settings.getProperty("ServerProtocol");
			if (serverProtocol == null) {
				isSecure = req.isSecure();
				serverProtocol = (isSecure ? "https://" : "http://");
			} else {
				isSecure = serverProtocol.equals("https://");
			}
			serverName = settings.getProperty("ServerName", req.getServerName());
			serverPort = settings.getProperty("ServerPort");
			if (serverPort == null) {
				port = req.getServerPort();
				serverPort = Integer.toString(port);
			} else {
				// A ServerPort that is not a number throws here. The catch then replaces all five
				// fields with values from the request, including the protocol already read from
				// the file.
				port = new Integer(serverPort);
			}
		} catch (Exception e) {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception x) {
				}
			}
			// Any failure, such as a missing settings file, falls back to the request's own
			// scheme, host and port.
			isSecure = req.isSecure();
			serverProtocol = (isSecure ? "https://" : "http://");
			port = req.getServerPort();
			serverPort = Integer.toString(port);
			serverName = req.getServerName();
		}
	}
	}
}
/**
 * Handles property changes. The input is validated first. The proppatch parameter switches the
 * request from a management POST to a WebDAV PROPPATCH body, and that flag is kept in redirect.
 * Requests with no command, or with restore or props, go to doGet with the same connection table.
 */
public void doPost( HttpServletRequest request, HttpServletResponse response ) throws javax.servlet.ServletException, java.io.IOException
{
	String command = null;

	int i = 0;

	Hashtable connInfo = new Hashtable();
	if (!ValidateInputParameters(request, connInfo))
	{
		// The writer is created up front but used only when the stylesheet error page cannot be
		// produced.
		OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		ResourceBundle resources = ResourceBundle.getBundle("UploadFile", request.getLocale());

		response.setContentType("text/html");

		try {
			// Builds a small error document with the localized bad-request text and renders it
			// through propfind.xsl. If that fails, a plain HTML page with the same message is
			// written instead.
			String errorXML = "<error><code>0</code><description>"+resources.getString("msgBadRequest")+"</description><exception>"+resources.getString("msgBadRequest")+"</exception></error>";
			applyStyleSheet(new ByteArrayInputStream(errorXML.getBytes("UTF-8")), response.getOutputStream(), "http://localhost/NetStorage/propfind.xsl", "propfind.xsl");
		} catch (Exception e) {
			osw.write("<html><head><title>" + resources.getString("msgBadRequest") + "</title></HEAD><BODY>" + resources.getString("msgBadRequest") + "</Body></HTML>");
			osw.flush();
		}
		return;
	}

	command = getParameter(request, connInfo, "command");
	// Only the presence of proppatch matters; its value is ignored.
	boolean redirect = null != getParameter(request, connInfo, "proppatch");
	String render = getParameter(request, connInfo, "render");
	boolean doTransform = this.doTransform;
	if (render != null) doTransform = !render.equalsIgnoreCase("off");

	if (command != null  && !command.equalsIgnoreCase("restore") && !command.equalsIgnoreCase("props"))
	{
		String path = null;

		URL url = null;
		StringBuffer sb = new StringBuffer();

		ServletOutputStream out = response.getOutputStream();

		String debug = getParameter(request, connInfo, "debug");

		String file = getParameter(request, connInfo, "file");
		String addTrusteeName = getParameter(request, connInfo, "addTrusteeName");
		String zid = getParameter(request, connInfo, "zid");
		String name = getParameter(request, connInfo, "name");

		// In POST mode, file is split as in doGet: i keeps the position of the first ':', so
		// file.substring(0, i) is the host and file.substring(i+1) is the path used in every
		// command below. In PROPPATCH mode, i stays 0 and path stays null.
		if (!redirect) {
			i = file.indexOf(':');
			int edc = file.substring(i+1).indexOf(":");

			if (edc == -1)
			{
				edc = file.substring(i+1).indexOf("/");
			}
			if (edc == -1) path = file.substring(i+1);
			else	path = file.substring(i+1,edc+i+1);
		} else {

			// In PROPPATCH mode, each command appends its elements inside this
			// propertyupdate/set/prop wrapper and closes it itself.
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?><a:propertyupdate xmlns:a=\"DAV:\"><a:set><a:prop>");

		}

if (doTransform)
	response.setContentType("text/html; charset=utf-8");
else
	response.setContentType("text/xml; charset=utf-8");

	try {
		// Adds one trustee named by addTrusteeName with DefaultRights on the file.
		if (command.equalsIgnoreCase("AddTrustee")) {
			if (redirect) {
				sb.append("<addTrustee>");
			} else {
				sb.append(VirtualIO);
				sb.append(StartFileRequest);
				sb.append(StartTrustee);
				sb.append(StartAddTrusteeRequest);
			}
			sb.append(StartNameTag);
			sb.append(xmlText(addTrusteeName));
			sb.append(EndNameTag);
			sb.append(StartRightsTag);
			sb.append(DefaultRights);
			sb.append(EndRightsTag);
			if (redirect) {
				sb.append("</addTrustee></a:prop></a:set></a:propertyupdate>");
			} else {
				sb.append(StartFileNameTag);
				sb.append(xmlText(file.substring(i+1)));
				sb.append(EndAddTrusteeRequest);
				sb.append(EndTrustee);
				sb.append(EndFileRequest);
			}
		} else if (command.equalsIgnoreCase("Apply")) {
			// Rewrites the rights of every trustee listed in AllTrustees. Each right parameter,
			// such as Read, carries the names of the trustees that have it, and names are matched
			// without regard to case. For example, with AllTrustees=userA, Read=userA and
			// Write=userB, userA gets only the read element.
			String [] trusteeName = getParameterValues(request, connInfo, "AllTrustees");
			if (!redirect) {
				sb.append(VirtualIO);
				sb.append(StartFileRequest);
				sb.append(StartTrustee);
			}
			if (trusteeName != null) {
				for (int j = 0; j<trusteeName.length; j++) {
					// In PROPPATCH mode, each trustee closes its prop and opens a new one, so
					// every trustee becomes a separate prop element.
					if (redirect) {
						sb.append("<addTrustee>");
					} else {
						sb.append(StartAddTrusteeRequest);
					}
					sb.append(StartNameTag);
					sb.append(xmlText(trusteeName[j]));
					sb.append(EndNameTag);
					sb.append(StartRightsTag);

					for (int k=0; k<TrusteeRights.length; k++) {
						String [] temp = getParameterValues(request, connInfo, TrusteeRights[k][0]);
						if (temp == null)
							continue;

						for (int q = 0; q<temp.length; q++) {
							if (trusteeName[j].equalsIgnoreCase(temp[q]))
								sb.append(TrusteeRights[k][1]);
						}
					}
					sb.append(EndRightsTag);
					if (redirect) {
						sb.append("</addTrustee></a:prop><a:prop>");
					} else {
						sb.append(StartFileNameTag);
						sb.append(xmlText(file.substring(i+1)));
						sb.append(EndAddTrusteeRequest);
					}
				}
			}

			sb.append(StartInheritedRightsFilter);
			// A filter right is included when its filter-prefixed parameter is present with any
			// value, such as filterRead.
			for (int m=0; m<TrusteeRights.length; m++) {
				if (getParameter(request, connInfo, "filter" + TrusteeRights[m][0]) == null)
					continue;
				sb.append(TrusteeRights[m][1]);
			}
			if (!redirect) {
				sb.append(EndInheritedRightsFilter);
				sb.append(xmlText(file.substring(i+1)));
				sb.append(EndInheritedRightsFilter2);
				sb.append(EndTrustee);
				sb.append(EndFileRequest);
			} else {
				sb.append("</inheritedRightsFilter></modifyInheritedRightsFilter></a:prop></a:set></a:propertyupdate>");
			}
		} else if (command.equalsIgnoreCase("ApplyNFS")) {
			// Sets the NFS owner, group and permission bits. Each bit is read from a visible
			// parameter and, when that is absent, from the parameter with an H suffix.
			if (debug != null) System.out.println("ApplyNFS:");
			String cName = getParameter(request, connInfo, "cName");
			String cGroup = getParameter(request, connInfo, "cGroup");
			String cRights = getParameter(request, connInfo, "cRights");

			// Get the name of the owner
			String nfsOwner = getParameter(request, connInfo, "nfsOwner");

			// Get the name of the group
			String nfsGroup = getParameter(request, connInfo, "nfsGroup");

			// Get the posix rights
			String nfsURead = getParameter(request, connInfo, "nfsURead");
			String nfsUWrite = getParameter(request, connInfo, "nfsUWrite");
			String nfsUExecute = getParameter(request, connInfo, "nfsUExecute");

			String nfsGRead = getParameter(request, connInfo, "nfsGRead");
			String nfsGWrite = getParameter(request, connInfo, "nfsGWrite");
			String nfsGExecute = getParameter(request, connInfo, "nfsGExecute");

			String nfsORead = getParameter(request, connInfo, "nfsORead");
			String nfsOWrite = getParameter(request, connInfo, "nfsOWrite");
			String nfsOExecute = getParameter(request, connInfo, "nfsOExecute");

			int rights = 0;

		if (nfsURead == null) nfsURead = getParameter(request, connInfo, "nfsUReadH");
		if (nfsUWrite == null) nfsUWrite = getParameter(request, connInfo, "nfsUWriteH");
		if (nfsUExecute == null) nfsUExecute = getParameter(request, connInfo, "nfsUExecuteH");

		if (nfsGRead == null) nfsGRead = getParameter(request, connInfo, "nfsGReadH");
		if (nfsGWrite == null) nfsGWrite = getParameter(request, connInfo, "nfsGWriteH");
		if (nfsGExecute == null) nfsGExecute = getParameter(request, connInfo, "nfsGExecuteH");

		if (nfsORead == null) nfsORead = getParameter(request, connInfo, "nfsOReadH");
		if (nfsOWrite == null) nfsOWrite = getParameter(request, connInfo, "nfsOWriteH");
		if (nfsOExecute == null) nfsOExecute = getParameter(request, connInfo, "nfsOExecuteH");


			// Each class of user, group and other fills its own four-bit field, using only values
			// 0 to 7. Owner read and write, group read and other read give 0x400|0x200|0x40|0x4 =
			// 0x644.
			if (nfsURead != null) rights |= 0x400;
			if (nfsUWrite != null) rights |= 0x200;
			if (nfsUExecute != null) rights |= 0x100;

			if (nfsGRead != null) rights |= 0x40;
			if (nfsGWrite != null) rights |= 0x20;
			if (nfsGExecute != null) rights |= 0x10;

			if (nfsORead != null) rights |= 0x4;
			if (nfsOWrite != null) rights |= 0x2;
			if (nfsOExecute != null) rights |= 0x1;
			if (debug != null) System.out.println("rights = " + rights);

			// Make the string
			if (!redirect) {
				sb.append(VirtualIO);
				sb.append(StartFileRequest);
				sb.append(StartSetInfo);
				sb.append(StartFileNameTag);
				sb.append(xmlText(file.substring(i+1)));
				sb.append(EndFileNameTag);
				sb.append(StartSetNFSInfo);
			}
			// The owner is sent only when it is not empty and differs, ignoring case, from the
			// current owner in cName.
			if (!(nfsOwner == null || nfsOwner.length() == 0 || nfsOwner.equalsIgnoreCase(cName)))
			{
				if (!redirect) {
					sb.append(StartOwnerTag);
					try {
						// A value that parses as an int, such as "1000", is sent as an id. Any
						// other value, including a number too large for an int, is sent as a name.
						Integer.parseInt(nfsOwner);
						sb.append(StartIDTag);
						sb.append(xmlText(nfsOwner));
						sb.append(EndIDTag);
					} catch (Exception x) {
						sb.append(StartNameTag);
						sb.append(xmlText(nfsOwner));
						sb.append(EndNameTag);
					}
					sb.append(EndOwnerTag);
				} else {
					sb.append("<posixUser>");
					sb.append(xmlText(nfsOwner));
					sb.append("</posixUser></a:prop><a:prop>");
				}
			}

			// The group follows the same rule as the owner: it is sent only when it differs from
			// cGroup, as an id when it parses as an int and as a name otherwise.
			if (!(nfsGroup == null || nfsGroup.length() == 0 || nfsGroup.equalsIgnoreCase(cGroup)))
			{
				if (!redirect) {
					sb.append(StartGroup);
					try {
					Integer.parseInt(nfsGroup);
						sb.append(StartIDTag);
						sb.append(xmlText(nfsGroup));
						sb.append(EndIDTag);
					} catch (Exception x) {
						sb.append(StartNameTag);
						sb.append(xmlText(nfsGroup));
						sb.append(EndNameTag);
					}
					sb.append(EndGroup);
				} else {
					sb.append("<posixGroup>");
					sb.append(xmlText(nfsGroup));
					sb.append("</posixGroup></a:prop><a:prop>");
				}
			}

			// Turns each four-bit field into one character. Because each field is at most 7, only
			// the digits 0 to 7 occur, so 0x644 becomes "644".
			char [] num = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e', 'f'};
			char [] temp = {
				num[(rights>>8)&0xf],		// User
				num[(rights>>4)&0xf],		// Group
				num[rights&0xf],	// Other
			};
			String tempS = new String(temp);


			// PROPPATCH always sends the rights with a leading zero, so "644" becomes "0644". The
			// management request sends them only when they differ from cRights.
			if (redirect) {
				sb.append("<posixRights>0");
				sb.append(tempS);
				sb.append("</posixRights>");
				sb.append("</a:prop></a:set></a:propertyupdate>");
			} else {
				if (!tempS.equalsIgnoreCase(cRights)) {
					sb.append("<rights>");
					sb.append(tempS);
					sb.append("</rights>");
				}

				sb.append(EndSetNFSInfo);
				sb.append(EndSetInfo);
				sb.append(EndFileRequest);
			}
		} else if (command.equalsIgnoreCase("RemoveTrustee")) {
			// Removes every trustee named in SelectedName. When no names arrive, nothing is added
			// to the buffer for this command.
			String [] trusteeName = getParameterValues(request, connInfo, "SelectedName");
			if (trusteeName != null) {
				if (!redirect) {
					sb.append(VirtualIO);
					sb.append(StartFileRequest);
				}

				for (int j = 0; j<trusteeName.length; j++) {
					if (redirect) {
						sb.append("<removeTrustee>");
					} else {
						sb.append(StartRemoveTrusteeRequest);
					}
					sb.append(StartNameTag);
					sb.append(xmlText(trusteeName[j]));
					sb.append(EndNameTag);

					if (redirect) {
						sb.append("</removeTrustee>");
					} else {
						sb.append(StartFileNameTag);
						sb.append(xmlText(file.substring(i+1)));
						sb.append(EndRemoveTrusteeRequest);
					}
				}
				if (!redirect) {
					sb.append(EndFileRequest);
				} else {
					sb.append("</a:prop></a:set></a:propertyupdate>");
				}
			}
		} else if (command.equalsIgnoreCase("ApplyAttrs")) {
			// Sets the owner, all attribute flags and the directory quota. An unchecked attribute
			// is sent as disabled rather than omitted.
			if (redirect) {
				sb.append("<fileInfo>");
			} else {
				sb.append(VirtualIO);
				sb.append(StartFileRequest);
				sb.append(StartSetInfo);
				sb.append(StartFileNameTag);
				sb.append(xmlText(file.substring(i+1)));
				sb.append(EndFileNameTag);
			}
			if (getParameter(request, connInfo, "ownerName") != null)
			{
				sb.append(StartOwner);
				sb.append(xmlText(getParameter(request, connInfo, "ownerName")));
				sb.append(EndOwner);
			}

			sb.append(StartAttributes);
                       if (getParameter(request, connInfo, "readonly") != null)
                               sb.append(AttributeReadOnlyOn);
                       else
                               sb.append(AttributeReadOnlyOff);
                       if (getParameter(request, connInfo, "hiddenFile") != null)
                               sb.append(AttributeHiddenOn);
                       else
                               sb.append(AttributeHiddenOff);
                       if (getParameter(request, connInfo, "systemFile") != null)
                               sb.append(AttributeSystemOn);
                       else
                               sb.append(AttributeSystemOff);
                       if (getParameter(request, connInfo, "executeFile") != null)
                               sb.append(AttributeExecuteOn);
                       else
                               sb.append(AttributeExecuteOff);
                       if (getParameter(request, connInfo, "shareable") != null)
                               sb.append(AttributeSharableOn);
                       else
                               sb.append(AttributeSharableOff);
                       if (getParameter(request, connInfo, "transaction") != null)
                               sb.append(AttributeTransactionalOn);
                       else
                               sb.append(AttributeTransactionalOff);
                       if (getParameter(request, connInfo, "immediatePurge") != null)
                               sb.append(AttributeImmediatePurgeOn);
                       else
                               sb.append(AttributeImmediatePurgeOff);
                       if (getParameter(request, connInfo, "deleteInhibit") != null)
                               sb.append(AttributeDeleteInhibitOn);
                       else
                               sb.append(AttributeDeleteInhibitOff);
                       if (getParameter(request, connInfo, "renameInhibit") != null)
                               sb.append(AttributeRenameInhibitOn);
                       else
                               sb.append(AttributeRenameInhibitOff);
                       if (getParameter(request, connInfo, "copyInhibit") != null)
                               sb.append(AttributeCopyInhibitOn);
                       else
                               sb.append(AttributeCopyInhibitOff);
                       if (getParameter(request, connInfo, "compressImmediate") != null)
                               sb.append("<compressImmediate enabled=\"yes\"/>");
                       else
                               sb.append("<compressImmediate enabled=\"no\"/>");
                       if (getParameter(request, connInfo, "doNotCompress") != null)
                               sb.append("<doNotCompress enabled=\"yes\"/>");
                       else
                               sb.append("<doNotCompress enabled=\"no\"/>");
                       sb.append(EndAttributes);
			String restrictSize = null;
                       restrictSize = getParameter(request, connInfo, "restrictSize");

			if (redirect) {
			} else {
				sb.append(EndSetInfo);

				boolean enabled = false;
				// A quota is set only when both the enable box and a size are sent. The size is in
				// kilobytes, so 500 becomes 512000 bytes. Otherwise Long.MAX_VALUE is sent as the
				// amount.
				if (getParameter(request, connInfo, "restrictSizeEnable") != null) {
					if (restrictSize != null) enabled = true;
				}
				if (enabled && restrictSize != null) {
					sb.append(addQuotaStart);
					sb.append(xmlText(file.substring(i+1)));
					sb.append(addQuotaAmount);
					// A size that is not a number throws here. The outer catch then prints the
					// trace to the response, and no request is sent.
					sb.append(Long.toString(Long.parseLong(restrictSize)*1024));
					sb.append(addQuotaEnd);
				} else {
					sb.append(addQuotaStart);
					sb.append(xmlText(file.substring(i+1)));
					sb.append(addQuotaAmount);
					sb.append(Long.MAX_VALUE);
					sb.append(addQuotaEnd);
				}
				sb.append(EndFileRequest);
			}
			if (redirect) {
				// In PROPPATCH mode, the quota goes in its own prop, with -1 in place of
				// Long.MAX_VALUE when no quota is wanted.
				sb.append("</fileInfo></a:prop><a:prop><directoryQuotas><quotaAmount>");
				if (getParameter(request, connInfo, "restrictSizeEnable") != null) {
					if (restrictSize != null)
						sb.append(Long.toString(new Long(restrictSize).longValue()*1024));
					else
						sb.append("-1");
				} else {
					sb.append("-1");
				}
				sb.append("</quotaAmount></directoryQuotas>");

				sb.append("</a:prop></a:set></a:propertyupdate>");
			}
		} else if (command.equalsIgnoreCase("salvage")){
			// Recovers a deleted entry. The management request needs the volume, the deleted entry
			// id from zid, the destination parent path and the new name. PROPPATCH sends only the
			// id.
			if (redirect) {
				sb.append("<salvageDeletedFile><id>");
			} else {
				sb.append(VirtualIO);
				sb.append(StartSalvageRequest);
				sb.append(xmlText(path));
				sb.append(StartID);
			}
			sb.append(xmlText(zid));
			if (redirect) {
				sb.append("</id></salvageDeletedFile></a:prop></a:set></a:propertyupdate>");
			} else {
				sb.append(StartPath);
				sb.append(xmlText(file.substring(i+1)));
				sb.append(StartFileName);
				sb.append(xmlText(name));
				sb.append(EndSalvageRequest);
			}
		} else if (command.equalsIgnoreCase("purge")){
			// Purges a deleted entry by volume and id only. The volume element is opened by
			// StartPurgeRequest and closed by StartID.
			if (redirect) {
				sb.append("<purgeDeletedFile><id>");
			} else {
				sb.append(VirtualIO);
				sb.append(StartPurgeRequest);
				sb.append(xmlText(path));
				sb.append(StartID);
			}
			sb.append(xmlText(zid));
			if (redirect) {
				sb.append("</id></purgeDeletedFile></a:prop></a:set></a:propertyupdate>");
			} else {
				sb.append(EndPurgeRequest);
			}
		}

		getConfig(request);
		InputStream in = null;
		// The header lines are placed before the body. Content-Length is computed before the
		// insert, so it counts only the body's UTF-8 bytes; a body holding "é" counts that
		// character as two bytes.
		if (redirect) {
			// we're going to pre-pend some stuff on here, so let's add its length
			sb.insert(0, "Host: "+serverName+"\r\n" +
				"Content-Type: text/xml\r\n" +
				"Connection: close\r\n" +
				"Content-Length: " + sb.toString().getBytes("UTF-8").length + "\r\n\r\n");
			try {
				in = getDavSocket(request, response, connInfo, convertParam(file.substring(file.indexOf('/', 7))), "PROPPATCH", sb, null, false);
			}
			catch (IOException e) {
				in = getDavSocket(request, response, connInfo, convertParam(file.substring(file.indexOf('/', 7))), "PROPPATCH", sb, null, true);
			}

		} else {
			// Same URL form as in doGet: the configured server followed by the host part of file.
			url = new URL(serverProtocol+serverName+":"+serverPort+"/oneNet/NssMngr/"+file.substring(0, i));
			if (debug != null) {
				System.out.println(sb.toString());
			}
			in = getHttpConnection(request, response, connInfo, url, "POST", sb.toString(), null).getInputStream();
		}

		if (redirect) {

			String tstr = null;
// Read until first blank line in the header.

			while ((null != (tstr = readLine( in ))) && (tstr.length() != 1));

			XMLParser pr = XMLParserFactory.newParser();
			Document ssdoc = pr.parse(new File(getServletContext().getRealPath("propfind.xsl")));
			Stylesheet ss = new Stylesheet(ssdoc);



				Document dom = pr.parse(in);

				if (pr.anyErrors())
				{
					pr.reportErrorMsgs(out);
					pr.reportErrorMsgs(System.err);
				}
				// The DAV path and the debug parameter are appended under the first child of the
				// reply root as href and tab, for the stylesheet to use.
				Element ele = dom.createElement("href");
				ele.appendChild(dom.createTextNode(file.substring(file.indexOf('/', 7))));
				dom.getDocumentElement().getChildNodes().item(0).appendChild(ele);

				Element ele1 = dom.createElement("tab");
				ele1.appendChild(dom.createTextNode(getParameter(request, connInfo, "debug")));
				dom.getDocumentElement().getChildNodes().item(0).appendChild(ele1);

				if (doTransform) {
					response.setContentType("text/html; charset=utf-8");
					ss.setSerializerStream(out);
					ss.process(dom, new URL("http://localhost/NetStorage/propfind.xsl"), false);
				}
				else {
					response.setContentType("text/html; charset=utf-8");
					DOMWriter dw = new DOMWriter(dom, out, "UTF-8");
					dw.write();
				}



		} else {
			XMLParser pr = XMLParserFactory.newParser();
			Document ssdoc = pr.parse(new File(getServletContext().getRealPath("props.xsl")));
			Stylesheet ss = new Stylesheet(ssdoc);

			Document d = pr.parse(in);
			if (pr.anyErrors())
			{
				pr.reportErrorMsgs(out);
				pr.reportErrorMsgs(System.err);
			}



				// These appends have no local catch. A reply that does not match the expected
				// layout sends the exception to the outer handler, which prints it into the
				// response.
				if (path == null) {
							//Do nothing

				} else {
					Element ele = d.createElement("VolumeName");
					ele.appendChild(d.createTextNode(path));
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
				}

				if (file == null) {
							//Do nothing

				} else {
					Element ele = d.createElement("DevicePath");
					ele.appendChild(d.createTextNode(file));
					d.getDocumentElement().getChildNodes().item(1).getChildNodes().item(1).appendChild(ele);
				}

			if (doTransform) {
				response.setContentType("text/html; charset=utf-8");
				ss.setSerializerStream(out);
				ss.process(d, new URL("http://localhost/NetStorage/propfind.xsl"), false);
			}
			else {
				response.setContentType("text/html; charset=utf-8");
				DOMWriter dw = new DOMWriter(d, out, "UTF-8");
				dw.write();
			}

		} // else if(!redirect)

	} catch (Exception e) {
		e.printStackTrace(new PrintStream(response.getOutputStream(), true));
	  }
	}
	else
		doGet(request, response, connInfo);
}

/**
 * Fetches all properties of srcURL over WebDAV and renders them through propfind.xsl. It appends
 * the request header lines and the body to the caller's buffer, so the buffer's existing content
 * is sent ahead of them.
 */
private void doPropfind(HttpServletRequest req, HttpServletResponse response, Hashtable connInfo, String srcURL, StringBuffer sb, boolean doTransform) throws IOException
{
        InputStream in1 = null;
	int contentLength = -1;
	int loop = 0;

        ServletOutputStream out = response.getOutputStream();
	System.out.println("srcURL=" + srcURL);

        try {

                sb.append("Depth: 0\r\n");
                sb.append("Content-Type: text/xml\r\n");
                sb.append("Connection: close\r\n");
                // This length is taken from the string's characters. It equals the body's byte
                // count only because PropfindRequest is all ASCII.
                sb.append("Content-Length: " + PropfindRequest.length() + "\r\n");
                sb.append("Host: " + serverName + "\r\n");
                sb.append("\r\n");
                sb.append(PropfindRequest);

                try {
                        in1 = getDavSocket(req, response, connInfo, convertParam(srcURL), "PROPFIND", sb, null, false);
                } catch (IOException e) {
                        in1 = getDavSocket(req, response, connInfo, convertParam(srcURL), "PROPFIND", sb, null, true);
                }

                String tstr = null;
                if (sb.toString().indexOf("20")!= -1) {       // If it is a 200 level error
                        // Read until first blank line in the header
                        while ((null != (tstr = readLine( in1 ))) && (tstr.length() > 1))
                        {
                                // Cookies from the server are passed on to the client. Index 12
                                // skips "Set-Cookie:" and one space, so "Set-Cookie: a=b" becomes
                                // "a=b".
                                if(tstr.toLowerCase().startsWith("set-cookie:")) {
                                        response.addHeader("Set-Cookie", tstr.substring(12));
                                }
                                if (tstr.toLowerCase().startsWith("content-length:")) {
                                        // Skips the header name and any spaces, then drops the
                                        // last character. For example, "Content-Length: 512"
                                        // followed by a carriage return gives 512. If the header
                                        // is absent, contentLength stays -1.
                                        loop = "Content-Length:".length();
                                        while ((loop < tstr.length()) && (tstr.charAt(loop) == ' '))
                                                loop++;
                                        String contentLengthNumber = tstr.substring(loop, tstr.length() - 1);
                                        contentLength = Integer.parseInt(contentLengthNumber);
                                }
                        }


                        // The reply body is read through PipedContent with the length found in the
                        // headers, and the parser reads from that wrapper rather than from the raw
                        // socket stream.
                        PipedContent pc = new PipedContent(in1, contentLength);
                        XMLParser pr = XMLParserFactory.newParser();
                        Document ssdoc = pr.parse(new File(getServletContext().getRealPath("propfind.xsl")));
                        Stylesheet ss = new Stylesheet(ssdoc);

                        Document dom = pr.parse(pc);

                        if (pr.anyErrors())
                        {
                                pr.reportErrorMsgs(out);
                                pr.reportErrorMsgs(System.err);
                        }

                        Element root = dom.createElement("fileprops");

                        Element numUrlsNode = dom.createElement("numurls");
                        numUrlsNode.appendChild(dom.createTextNode("1"));

                        // replaceChild puts fileprops in the place of the old root and returns the
                        // old root, which is then appended under fileprops. The whole reply is
                        // thus wrapped in one new element.
                        root.appendChild(dom.replaceChild(root, dom.getDocumentElement()));

                        if (doTransform) {
				response.setContentType("text/html; charset=utf-8");
                                ss.setSerializerStream(out);
                                ss.process(dom, new URL("http://localhost/NetStorage/propfind.xsl"), false);
                        }
                        else {
				response.setContentType("text/html; charset=utf-8");
                                DOMWriter domWriter = new DOMWriter(dom, out, "UTF-8");
                                domWriter.write();
                        }
                }

	} catch (java.io.IOException e) {
		// An I/O failure closes the stream and logs the trace to standard output only, so the
		// client may receive an empty or partial page.
		if (in1 != null) in1.close();
		e.printStackTrace(System.out);
	} catch (Exception ex) {

		ex.printStackTrace(System.out);
	} finally {
		if (in1 != null) in1.close();
	}
}
}
