/*
 * Handles browser requests for the person pages, with optional file upload and deletion. Each
 * request is first read into a parameter table, taken from a multipart body if possible and
 * otherwise from the query string or form body. A ProcessUserAction kept in the HTTP session turns
 * the requested action into XML. That XML is passed through an XSL stylesheet to the response.
 * Uploaded files are stored below a base directory, in a path derived from a numeric file id.
 */
package edu.jallanex.ooc.ui;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.MultipartParser;
import com.oreilly.servlet.multipart.ParamPart;
import com.oreilly.servlet.multipart.Part;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class UIServlet extends HttpServlet {
	/**
	 * A servlet field, so it is shared by every request and session. getProcessUserAction changes
	 * it whenever a request carries dataType.
	 */
	private String dataType = "CMP";  // default data type passed to ProcessUserAction.
	/**
 	 * Returns a short description of the servlet.
 	 */
	public String getServletInfo() {		
		return super.getServletInfo();
	}
	/**
 	 * Initializes the servlet.
 	 */
	public void init() {
		// The xslFile parameter is resolved against the web application through getRealPath, while
		// filePath is used as given. When a parameter is absent, the defaults below stay in place.
		if (getInitParameter("xslFile") != null)
			XSL_FILE = getServletContext().getRealPath(getInitParameter("xslFile"));
		if (getInitParameter("filePath") != null)
			FILE_PATH = getInitParameter("filePath");
	}
	
	public void performTask(HttpServletRequest request, HttpServletResponse response) {}
	
	private String XSL_FILE = "D:/MyServers/WebSphereApps/OOC/xsl/uiservlet.xsl";
	private String FILE_PATH = "D:/MyServers/WebSphereApps/OOC/data/ooc_files";

// Builds path + four directory levels from the bytes of the numeric id, ending with the suffix.
private String buildFileName(String path, String fileIDString, String suffix) {
	int fileIDInt = Integer.parseInt(fileIDString);
	int tempInt = fileIDInt;
	String[] names = new String[4];
	for (int i = 0; i < 4; i++) {
		names[i] = java.lang.Integer.toString(tempInt % 256);
		tempInt = tempInt / 256;
	}
	String dirName = (path.endsWith("/") ? path : path + "/")
				+ names[3] + "/"
				+ names[2] + "/"
				+ names[1];
	path = dirName + "/"
				+ names[0] + suffix;
	try {
		// Comparing canonical paths checks that the suffix has not moved the file out of the id's
		// own directory. A suffix containing "/../" gives a different parent and is rejected.
		File dir = new File(dirName).getCanonicalFile();
		File parent = new File(path).getCanonicalFile().getParentFile();
		if (parent == null || !parent.equals(dir)) {
			throw new IllegalArgumentException("Invalid file suffix: " + suffix);
		}
	}
	catch (IOException e) {
		throw new IllegalArgumentException("Invalid file name: " + path);
	}
	return path;
	}
/**
 * A multipart body is tried first. If uploadFile returns null, the values come from the query
 * string for GET or from the body for POST.
 */
private Hashtable buildUserParams(
	HttpServletRequest req, HttpServletResponse resp) {
	/*
	 * This method takes the query string and separates the query
	 * string into individual parameters.  It does this by using
	 * parseQueryString of the HttpUtils class.
	 */
	
	Hashtable up = uploadFile(req);
	if (up != null) {
	return up;
	}
	String queryString = "";
	up = new Hashtable();
	String method = req.getMethod();
	if ( method.equals("GET") ) {
		queryString = req.getQueryString();
		}
	if ( method.equals("POST") ) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(req.getInputStream()));
		    String s;
		    // Body lines are joined without separators, so any line breaks in the body are dropped
		    // before parsing.
		    while ( ( s = in.readLine() ) != null) {
			    queryString += s;
		}
	}
		catch (IOException e) { 
			System.out.println("IOException building queryString in buildUserParams");
		}
	}
	// A GET without a query string leaves this null. The current dataType is then stored in the
	// session, and an empty table is returned.
	if (queryString == null) {
		req.getSession().putValue("dataType", dataType);
		return up;
		}
	Hashtable tempTable = HttpUtils.parseQueryString(queryString);
	Enumeration keys = tempTable.keys();
	//Set up user parameters.
	while (keys.hasMoreElements()) {
		String tempKey = (String) keys.nextElement();
		String[] tempValue = (String[]) tempTable.get(tempKey);
		// parseQueryString decodes escapes as ISO-8859-1 characters. Turning them back into bytes
		// and decoding those as UTF-8 restores multi-byte text. Only the first value of a repeated
		// key is kept.
		up.put(tempKey, new String(tempValue[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	return up;
	}	
/**
 * Removing the ProcessUserAction makes the next request in this session create a new one, with a
 * new remote session and an empty Person.
 */
private boolean closeSession(HttpSession session) {
	if (session.getAttribute("processUserAction") != null) {
 	System.out.println("processUserAction removed");
 	session.removeAttribute("processUserAction");
 	return true;
 	}
 	System.out.println("processUserAction is null");
 	return false;
}
/*
 * Handles GET requests: without a userAction the initial contact form is returned,
 * otherwise an error report.
 */
public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		String xml;
	resp.setContentType("text/html");
	HttpSession session = req.getSession(true);
	ServletOutputStream out = resp.getOutputStream();
	Hashtable userParams = buildUserParams(req, resp);
	// Only a request without userAction gets the welcome form; any GET that carries userAction
	// gets the error report instead.
	if(userParams.get("userAction") == null) {
		ProcessUserAction processUserAction = getProcessUserAction(session, userParams);
		xml = processUserAction.initialContact();
	}
	else {
		xml = ProcessUserAction.errorAction();
	}
	System.out.println("xml = " + xml);
	XSLTransformer.transform(xml, XSL_FILE, out );
	out.close();
}
/*
 * Handles POST requests: dispatches on the userAction parameter.
 */
public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
 	String xml;
 	resp.setContentType("text/html");
 	HttpSession session = req.getSession(true);
 	ServletOutputStream out = resp.getOutputStream();
 	Hashtable userParams = buildUserParams(req, resp);
 	// The ProcessUserAction is fetched, or created, before dispatching, so even an unknown action
 	// gives this session its instance.
 	ProcessUserAction processUserAction = getProcessUserAction(session, userParams);
 	if (processUserAction == null) {
    		System.out.println("processUserAction is null in doPost");
 			xml = processUserAction.nullAction();
 	}
 	else if( userParams.get("userAction") == null)
 		xml = processUserAction.nullAction();
 	else if( userParams.get("userAction").equals("Get Form"))
 		xml = processUserAction.getForm(userParams);
 	else if( userParams.get("userAction").equals("Search"))
 		xml = processUserAction.search(userParams);
 	else if( userParams.get("userAction").equals("Add"))
 		xml = processUserAction.add(userParams);
 	else if( userParams.get("userAction").equals("Update"))
 		xml = processUserAction.update(userParams);
 	else if( userParams.get("userAction").equals("Delete"))
 		xml = processUserAction.delete(userParams);
 	else if( userParams.get("userAction").equals("Clear"))
 		xml = processUserAction.clear(userParams);
 	else if( userParams.get("userAction").equals("Get Report"))
 		xml = processUserAction.getReport(userParams);
 	else if( userParams.get("userAction").equals("Quit")) {
 		xml = processUserAction.quit(userParams);
 		closeSession(session);
 		}
 	else
 		xml = processUserAction.nullAction();
	System.out.println("xml = " + xml);
	XSLTransformer.transform(xml, XSL_FILE, out );
	out.close();
}
/**
 * A dataType in the request is stored both in the shared field and in the session. It only affects
 * an instance created later, because an existing one in the session is returned as it is.
 */
private ProcessUserAction getProcessUserAction(HttpSession session, Hashtable userParams) {
 	if (userParams.get("dataType") != null){
 		dataType = (String) userParams.get("dataType");
 		session.setAttribute("dataType", dataType);
 	}
 	ProcessUserAction pua = (ProcessUserAction) session.getAttribute("processUserAction");
 	if (pua == null) {
 		pua = new ProcessUserAction(dataType);
 		session.setAttribute("processUserAction", pua);
 	}
 	System.out.println("dataType = " + dataType);
	return pua;
}
/**
 * Returns null only when the parser fails before anything is stored, which is how a request that
 * is not multipart is recognised. The 1000000 passed to the parser is its maximum request size.
 */
private Hashtable uploadFile(HttpServletRequest req) {
    Hashtable up = new Hashtable();
    try {
    MultipartParser mp = new MultipartParser(req, 1000000);
    String name = "writeFileOK";
    String value;
    // Starts as false, so a request with no file part still reports writeFileOK as false.
    Boolean valueBoolean = new Boolean(false);
    up.put(name, valueBoolean);
    String fileName;
    boolean more = true;
    while (more) {
    	Part part = mp.readNextPart();
    	if (part == null)
			more = false;
    	else if (part.isParam()) {
    		name = part.getName();
    		value = ((ParamPart) part).getStringValue("UTF-8");
    		up.put(name, value);
    		}
    	else {
    		name = "originalFileName";
    		value = ((FilePart) part).getFileName();
    		if (value != null) {
    			fileName = value;
    			up.put(name, value);
    		name = "suffix";
    		// The suffix keeps its dot and is upper-cased, e.g. "scan.pdf" gives ".PDF"; a name
    		// without a dot gives "".
    		int suffixBegin = fileName.lastIndexOf(".");
    		value = suffixBegin < 0 ? "" : fileName.substring(suffixBegin);
    		value = value.toUpperCase();
    		String suffix = value;
    		up.put(name, value);
    		name = "contentType";
    		value = ((FilePart) part).getContentType();
    		up.put(name, value);
    		name = "fileID";
    		// The id comes from the parameter named "0", so it must appear before the file part in
    		// the body. Otherwise the id is null and buildFileName throws, and the partly filled
    		// table is returned from the catch block.
    		value = (String) up.get("0");
    		String fileID = value;
    		up.put(name, value);
    		name = "filePathAndName";
    		value = buildFileName(FILE_PATH, fileID, suffix);
    		fileName = value;
    		up.put(name, value);
    		long size = writeFile(part, fileName);
    		name = "size";
    		value = new Long(size).toString();
    		up.put(name, value);
    		name = "writeFileOK";
    		if (size > -1)
    			valueBoolean = new Boolean(true);
    		else valueBoolean = new Boolean(false);
    		up.put(name, valueBoolean);
    		name = "fileURL";
    		value = buildFileName(FILE_PATH, fileID, suffix);
    		up.put(name, value);
    		}
    	}
    }
    mp = null;
    // Parameters "0" and "2" give the id and suffix. They go through the same path check as
    // uploads, and deleteFileOK records whether File.delete succeeded.
    if ("Delete File".equals(up.get("userAction"))) {
    	// Delete the stored file named by the file id and suffix parameters.
		String fileID = (String) up.get("0");
    	String suffix = (String) up.get("2");
		String filePathAndName = buildFileName(FILE_PATH, fileID, suffix);
    	File deleteFile = new File(filePathAndName);
    	boolean deleted = deleteFile.delete();
    	name = "deleteFileOK";
		valueBoolean = new Boolean(deleted);
		up.put(name, valueBoolean);
    	}
    	return up;
    }
 	catch (Exception e) {
		// An empty table means the parser failed before anything was stored. A non-empty one is
		// returned with whatever was collected before the failure.
		if (up.isEmpty()) {
			System.out.println("uploadFile: not multipart form");
			return null;
		}
		System.out.println("uploadFile failed: " + e);
		return up;
	}
}
/**
 * Creates the parent directories taken from the text before the last "/", then writes the part.
 * Returns the stored file's length, or -1 if any step throws.
 */
private long writeFile(Part part, String fileName) {
	try {
		int lastSlash = fileName.lastIndexOf("/");
		String pathName = fileName.substring(0, lastSlash);
		File path = new File(pathName);
		path.mkdirs();
		File fName = new File(fileName);
		((FilePart) part).writeTo(fName);
		long size = fName.length();
		return size;
	}
	catch (Exception e) {
		System.out.println("writeFile failed");
		}
	return -1;
}
}
