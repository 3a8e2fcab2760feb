/*
 * Renders one page of a scanned-document viewer as HTML. run parses the request path and query
 * string, loads the XML document for the page's directory, picks a page, derives zoom and
 * brightness settings, and builds the page's link map. It then writes a frameset, a button column
 * or an image with its client-side map, depending on the frame number. When the document has no
 * pages, it lists the subdirectories that hold documents instead. A single Query object is shared
 * by all output methods: each button writer changes one key, emits a link built from the whole
 * query, then restores the key, so every link carries the current settings with one change. run
 * must be called first, since it sets every field the output methods read.
 */
package vti.cgi;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Vector;

import org.xml.sax.SAXException;

import vti.cgi.util.Query;
import vti.cgi.util.URLDecoder;
import vti.imageserver.ImageDaemon;
import vti.imageserver.file.Document;
import vti.imageserver.file.ImageFile;
import vti.imageserver.file.LinkMap;
import vti.imageserver.file.XMLDocument;
import vti.servlet.ProtectedServlet;
import vti.servlet.util.MD5Policy;
import vti.servlet.util.ServletPolicy;
import vti.util.Env;
import vti.util.StringUtils;

public class Doc{

    /**
     * Writer that every output method prints to; assigned at the start of run.
     */
    PrintWriter out;

 /*	Info passed to this servlet for one page */

    File docPath;			// XML document
    File docDir;  			// XML directory
    File imageDir;			// XML image directory
    String URL;			// URL of this page
    String docFile;		// file name: doc.scn or index.html
    String untranslated;	// path without script name

 /*	Top level info returned by the Document class */

    Document document;		// Document object
    Query query;			// Parsed query string
    /**
     * Default target for every link and the form; a tg key in the query replaces it.
     */
    String target = "_top";
    LinkMap linkMap;		// Link map for current image.

 /*	Specific info for current page */

    ImageFile imageFile;
    String scanName;		// Current scan file name.
    String title;			// Document title
    File scanFile;			// Current scan file
    String relativeDir;		// Relative URL for document directory
    String referPage;		// URL of page referring to this page
    int pageNum, numPages;
    /**
     * Clamped to 1..32 in run; in edit mode the applet's width and height are the image size
     * divided by this ratio.
     */
    int ratio;				// pixelsPerBlock for the editing applet
    /**
     * rsize comes from the rs query key, else the document's zoom property; the image URL sends
     * rsize+adjust, while the applet URL sends rsize alone.
     */
    int rsize, adjust;		// rsize and adjust values to pass to GIFImage
    /**
     * Quarter turns; the rotation buttons keep the value in 0..3 with mod 4 arithmetic.
     */
    int rotation;			// Rotation 0-3.
    double brightness;		// Brightness adjustment
    /**
     * With frame 0, outputHTML writes a frameset whose two frames request this same page again
     * with fr=1 and fr=2.
     */
    int frame;				// Simple frames 0=home, 1= button frame, 2= image frame.
    boolean allowEdit = false;
    boolean editing = false;

    ImageDaemon imageDaemon; // to communicate with image daemon

    /**
     * pth is the request path, path its file-system translation, args the raw query string and
     * referrer the HTTP referrer, which may be null.
     */
    public void run (String pth, String path, String args, String referrer, PrintWriter out)
    throws SAXException, IOException
    {
	// Cleared on every call, because a reused instance would otherwise keep the flags from the
	// previous request.
	allowEdit = false;
	editing = false;
	this.out = out;
	untranslated = pth;
	URL = pth;
	// The full URL, query included, is what listDirectory passes as rp, so sub-document pages can
	// link back here.
	if(args != null) URL = URL + '?' + args;

    // Process the arguments
	relativeDir = pth.substring(0, pth.lastIndexOf('/'));
	docFile = pth.substring(1+ pth.lastIndexOf('/'));
	docPath = new File(path);
	docDir = new File(docPath.getParent());
	document = XMLDocument.getXMLDocument(docDir);
	query = new Query(args);
	// pg defaults to 1 and fr to 0; a non-numeric value throws NumberFormatException out of run.
	pageNum = Integer.parseInt(query.getProperty("pg", "1"));
	frame = Integer.parseInt(query.getProperty("fr", "0"));
	editing = allowEdit && query.containsKey("ed");
	if(query.containsKey("tg")) target = query.getProperty("tg");
	rsize = Integer.parseInt(document.getProperty("zoom", "0"));
	// An rs key in the query takes precedence over the document's zoom property.
	if (query.containsKey("rs"))
	    rsize = Integer.parseInt(query.getProperty("rs"));
	else
	    rsize = Integer.parseInt(document.getProperty("zoom", "0"));
	if(query.containsKey("br"))
	    brightness = Double.valueOf(query.getProperty("br")).doubleValue();
	else
	    brightness = Double.valueOf(document.getProperty("brightness", "0.0")).doubleValue();
	// Rotation is not stored in the document, so it falls back to 0 when rt is absent.
	if (query.containsKey("rt"))
	    rotation = Integer.parseInt(query.getProperty("rt"));
	else
	    rotation = 0;
	// An explicit rp parameter wins over the HTTP referrer; it arrives URL-encoded, so it is
	// decoded first.
	referPage = query.getProperty("rp");
	if(referPage != null)
	    referPage = URLDecoder.decode(referPage);
	else
	    referPage = referrer;
	// Anything that is neither relative nor http/https, for example a "mailto:" link, is dropped
	// to an empty string, which hides the up button.
	if (referPage == null || !isWebLink(referPage)) referPage = "";
	// Stored back encoded, so every link built from the query carries the referring page forward.
	query.put("rp", URLEncoder.encode(referPage));
	title = document.getProperty("title", "Untitled Scan");
	numPages = document.numPages ();
	// Set by the image scan that numPages runs.
	imageDir = document.directory();

	// A document with no pages is treated as a folder of documents.
	if (numPages == 0) { listDirectory (); return; }

	// Only the upper bound is clamped; a pg of 0 or below is passed to scanName unchanged.
	if (pageNum > numPages) pageNum = numPages;
	scanName = document.scanName (pageNum);
	scanFile = new File (imageDir, scanName);

	imageFile = ImageFile.getImageFile (scanFile);
	// Example: xResolution 300 gives (int)(3.75+0.5)=4; width 2550 gives adjust 4-5=-1, raised to
	// 0; with rsize 0 the ratio stays 4, and with rsize 2 it becomes 2.
	ratio = (int) (imageFile.xResolution() / 80.0 + .5);
	adjust = ratio - imageFile.width() / 450;
	if (adjust < 0) adjust = 0;
	ratio -= rsize + adjust;
	if (ratio < 1) ratio = 1;
	if (ratio > 32) ratio = 32;
	int pageIndex = 0;
	// For a multi-file document the link map is read for entry pageNum-1 of the scan file;
	// otherwise entry 0 is used.
	if (document.isMultiFile()) pageIndex = pageNum -1;
	linkMap = new LinkMap(scanFile, pageIndex);
	linkMap.setRatio(ratio);
	outputHTML();
    }

    //=================================================================
    //	isWebLink - True for relative links and http/https URLs.
    //=================================================================

    private static boolean isWebLink(String s) {
	int colon = s.indexOf(':');
	if (colon < 0) return true;
	for (int i = 0; i < colon; i++) {
	    char c = s.charAt(i);
	    if (c == '/' || c == '?' || c == '#') return true;
	}
	String scheme = s.substring(0, colon).trim().toLowerCase();
	return scheme.equals("http") || scheme.equals("https");
    }

    //=================================================================
    //	escapeHtml - Escape text for use in HTML attributes and content.
    //=================================================================

    static String escapeHtml(String s) {
	if (s == null) return null;
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    //=================================================================
    //	outputHTML - Generate the body of the html page.
    //=================================================================

    void outputHTML() throws IOException {
	out.println();
 	out.println ("<HEAD><TITLE>" + title + " pg " + pageNum + "</TITLE></HEAD>");
	if(frame == 0){
	    // Each frame URL is built from the current query with only fr changed: fr=1 gives the
	    // 60-pixel button column and fr=2 the image.
	    query.put("fr", "1");
	    out.println("<FRAMESET BORDER=\"0\" COLS=\"60,*\">");
	    out.println("<FRAME MARGINWIDTH=\"1\" NORESIZE SCROLLING=\"no\" SRC=\""
		+ escapeHtml(docFile + '?' + query) + "\">");
	    query.put("fr", "2");
	    out.println("<FRAME MARGINWIDTH=\"1\" SRC=\""
		+ escapeHtml(docFile + '?' + query) + "\">");	    
	    out.println("<NOFRAMES>");
	}
	String backColor;
	if(frame == 2) backColor = "#FFFFFF"; else backColor = "#6699CC"; 
	out.println("<BODY BGCOLOR=\"" + backColor + "\">");
 	if(frame == 0 || frame == 1)
	    outputButtons();
	if(frame == 0 || frame == 2)
	    OutputImageTag();
	out.println("</BODY>");
	if(frame == 0){
	    out.println("</NOFRAMES>");
	    out.println("</FRAMESET>");
	}
    }

    //=================================================================
    //	outputButtons - Output the button block.
    //=================================================================

    void outputButtons () throws IOException {
	// Button links reload the whole frameset (fr=0), normally into the "_top" target.
	query.put("fr", "0");
	out.println ("<FONT SIZE=\"3\">");
	out.println ("<FORM  TARGET=\"" + escapeHtml(target) + "\" ACTION = \"" + escapeHtml(untranslated) + "\">");
	//============================================================================
	//	Up Button
	// Put out a link to the referring page.
	//============================================================================
	if (referPage.length() > 0 && !referPage.equals("_n")) {
 	    out.println ("<DIV ALIGN=\"center\">");
	    out.print ("<A HREF=\"" + escapeHtml(referPage) + "\" TARGET=\"" + escapeHtml(target) + "\">");
	    out.println ("<IMG ALIGN=\"middle\" BORDER=0  VSPACE=\"3\" "
		 + "SRC=\"/imgsrv/icons/up.gif\"></A>");
	    out.println ("</DIV>");
 	}

	//============================================================================
	//	Prev Page/Next Page buttons
	//============================================================================
 	out.println ("<DIV ALIGN=\"center\">");
 	if (pageNum > 1) {
 	    // pg is set before each outputButton call because the link is built from whatever the
 	    // query holds at that moment.
 	    query.put("pg", Integer.toString(pageNum -1));
    	    outputButton("prev", "Previous Page");
 	} else {
 	    outputDisabledButton ("prev");
	}
 	if (pageNum < numPages) {
 	    query.put("pg", Integer.toString(pageNum +1));
    	    outputButton("next", "Next Page");
 	} else {
 	    outputDisabledButton ("next");
	}
	out.println ("</DIV>");
 	//============================================================================
	// goto page number.
	//============================================================================
 	query.put("pg", Integer.toString(pageNum));
 	out.println ("<DIV ALIGN=\"center\">");
	// imbed rsize and brightness in a hidden fields
	out.println ("<INPUT TYPE=\"hidden\" NAME=\"rs\" VALUE = " + rsize + ">");
	out.println ("<INPUT TYPE=\"hidden\" NAME=\"br\" VALUE = " + brightness + ">");
	out.println ("<INPUT TYPE=\"hidden\" NAME=\"rt\" VALUE = " + rotation + ">");
	out.println ("<INPUT TYPE=\"hidden\" NAME=\"rp\" VALUE = \"" + escapeHtml(referPage) + "\">");
	out.print ("<INPUT TYPE=\"text\" NAME=\"pg\" SIZE=\"3\" VALUE=\"" + pageNum + "\">");
	// An auth token received in the query is echoed back into the form, so the goto submission
	// keeps its access token.
	String auth = java.net.URLDecoder.decode(query.getProperty("auth", ""));
	if (auth.length() > 0) {
	    out.println ("<INPUT TYPE=\"hidden\" NAME=\"auth\" VALUE = \"" + escapeHtml(auth) + "\">");
	}
	out.println ("<INPUT ALIGN=\"middle\" BORDER=0 TYPE=\"image\" "+
	    "SRC=\"/imgsrv/icons/goto.gif\">");
 	out.println ("</DIV>");
 	//============================================================================
	//	Zoom buttons.
 	//============================================================================
 	out.println ("<DIV ALIGN=\"center\">");
  	// The zoom buttons allow rsize from -8 to 5; rs values outside that range are accepted from
  	// the query but disable the button in that direction.
  	if (rsize > -8) {
 	    query.put("rs", Integer.toString(rsize -1));
    	    outputButton("smaller", "Zoom Out");
 	} else {
 	    outputDisabledButton ("smaller");
	}
 	if (rsize < 5) {
 	    query.put("rs", Integer.toString(rsize +1));
    	    outputButton("larger", "Zoom In");
 	} else {
 	    outputDisabledButton ("larger");
	}
	out.println ("</DIV>");

 	//============================================================================
	//	Brightness buttons.
 	//============================================================================
	query.put("rs", Integer.toString(rsize));
 	out.println ("<DIV ALIGN=\"center\">");
 	// Steps of 3 from 0 reach -12: at -9 the value is still above -9.5, so one more step is
 	// offered, and at -12 the button is disabled. Lighter works the same way up to 12.
 	if (brightness > -9.5) {
 	    query.put("br", Double.toString(brightness - 3.));
    	    outputButton("darker", "Darker");
 	} else {
 	    outputDisabledButton ("darker");
	}
 	// Without br, run falls back to the document's brightness property, which is what "original"
 	// means here.
 	query.remove("br");
	outputButton("normal", "Original Brightness");
 	if (brightness < 9.5) {
 	    query.put("br", Double.toString(brightness + 3.));
    	    outputButton("brighter", "Lighter");
 	} else {
 	    outputDisabledButton ("brighter");
	}
	query.put("br", Double.toString(brightness));
	out.println ("</DIV>");

 	//============================================================================
	//	Rotation buttons.
 	//============================================================================
 	out.println ("<DIV ALIGN=\"center\">");
	// Adding 3 mod 4 turns counter-clockwise without a negative result: rotation 0 gives 3,
	// rotation 1 gives 0.
	query.put("rt", Integer.toString((rotation+3)%4));
    	outputButton("ccw", "Rotate CCW");
	query.put("rt", Integer.toString((rotation+2)%4));
    	outputButton("180", "Rotate 180");
	query.put("rt", Integer.toString((rotation+1)%4));
    	outputButton("cw", "Rotate CW");
	out.println ("</DIV>");
	query.put("rt", Integer.toString(rotation));

 	//============================================================================
	//	Edit / Browse Button.
 	//============================================================================
 	if (allowEdit) {
 	    // The edit state is signalled by the mere presence of the ed key with an empty value; it
 	    // is removed afterwards so no later link inherits it.
 	    if(editing) {
		query.remove("ed");
    		outputButton("browse", "Browse");
 	    } else {
 		query.put("ed","");
    		outputButton("edit", "Edit");
		query.remove("ed");
	    }
 	}
	out.println ("</FORM>");
	out.println ("</FONT>");
    }

    //=================================================================
    //	OutputButton - Output a single button with path and args.
    //=================================================================

    void outputButton(String name, String alt) throws IOException {
	out.print ("<A HREF=\"" + escapeHtml(docFile + '?' + query) + "\" TARGET=\""
	    + escapeHtml(target) +"\">");
	out.println ("<IMG ALIGN=\"middle\" BORDER=0 VSPACE=\"7\" HSPACE=\"0\""
	    + " SRC=\"/imgsrv/icons/" + name + ".gif\" ALT=\"" + alt 
	    + "\"></A>");
    }

    //=================================================================
    //	OutputDisabledButton - Output disabled button image.
    //=================================================================

    void outputDisabledButton(String name) throws IOException {
	out.println ("<IMG ALIGN=\"middle\" BORDER=0 VSPACE=\"7\" HSPACE=\"0\""
	    + " SRC=\"/imgsrv/icons/" + name + "_d.gif\">");
    }

    //=================================================================
    //	OutputPrintButton - link to print preview.
    //=================================================================

    void outputPrintButton() throws IOException {
	out.print ("<A HREF=\"" + document.scanName (pageNum) + "?pr=y\">");
	out.println (
	    "<IMG ALIGN=\"middle\" BORDER=0  VSPACE=\"3\" HSPACE=\"3\" SRC=\"/imgsrv/icons/print.gif\"></A>");
    }

    //=================================================================
    //	OutputImageTag -- generate image tag with map tag if necessary
    //=================================================================

    void OutputImageTag() throws IOException {

	if (editing) {
 	    // A margin of two blocks is removed before dividing: width 2550 with ratio 4 gives
 	    // (2550-8)/4 = 635.
 	    int width = (imageFile.width() - 2*ratio) / ratio;
 	    int height = (imageFile.height() - 2*ratio) / ratio;
	    out.println ("<APPLET CODEBASE = \"/java/linkedit\""
 	    + " CODE=\"MapEdit.class\" WIDTH=\"" + width + "\" HEIGHT=\"" +height + "\">");
	    out.println ("<PARAM NAME=\"img\" value=\""
     	     + relativeDir + "/" + scanName + "?rs=" + rsize + "\">");
	    // The map file sits in a .map subdirectory under the scan's base name with a .txt
	    // extension; a scan name without a dot makes substring throw.
	    out.println ("<PARAM NAME=\"map\" value=\""
     	     + relativeDir + "/.map/"
     	     + scanName.substring(0, scanName.lastIndexOf('.')) + ".txt\">");
	    out.println ("<PARAM NAME=\"ratio\" value=\"" + ratio + "\">");
	    out.println ("<H2>This function requires Java</H2></APPLET>");

	} else {
	    String usemap = " USEMAP=\"#scanmap\" BORDER=0";
	    // USEMAP is added only when the link map has entries, matching the map written after the
	    // image.
	    if(linkMap.size() == 0) usemap = "";
	    String images = document.getProperty("images");
	    String imagesPath = "";
	    if(images != null) imagesPath = images + "/";
	    String name = document.scanName(pageNum);
	    String src = relativeDir+'/' + imagesPath + name;
	    // The auth token below is computed over this canonicalized string, the same one placed in
	    // the tag.
	    src = StringUtils.canonicalPath(src);

	// args to pass to GIFImage
	    String in = "";
	    // Multi-file documents need the page index passed to the image server as well.
	    if (document.isMultiFile()) {
		in = "&in=" + (pageNum -1);
	    }
	    String auth = "";
	    ServletPolicy sp = ProtectedServlet.getPolicy();
	    // An auth token is added only under the MD5 policy; other policies leave the URL
	    // unchanged.
	    if (sp instanceof MD5Policy) {
		auth = "&auth=" +
		    ((MD5Policy)sp).getAuth(src);
	    }
	    out.println (
		"<IMG src=\"" + src
		+ "?rs=" + (rsize+adjust) + "&br=" + brightness + "&rt=" + rotation + in + auth + "\" " + usemap +">");
	    if (linkMap.size() > 0)
		linkMap.outputHTML (out, "scanmap");
	}
    }

    //=================================================================
    //	ListDirectory - output a list of directories (elements)
    //=================================================================

    void listDirectory() throws IOException, SAXException {
 	out.println ("<HEAD><TITLE>" + title + "</TITLE></HEAD>");
 	out.println ("<BODY>");
	out.print ("<H2>");
	if (referPage.length() > 0 && !referPage.equals("_n")) {
	    out.print ("<A HREF=\"" + escapeHtml(referPage) + "\" TARGET=\"" + escapeHtml(target) + "\">");
	    out.print ("<IMG SRC=\"/imgsrv/icons/up.gif\"></A>");
	    out.println ("&nbsp;&nbsp;&nbsp;");
	}
    	out.print (title);
    	out.println ("</H2>");

	String[] names = docDir.list (new SubDirFilter());
	Vector subDirs = new Vector();
	for (int i = 0, n = names.length; i < n; i++) {
	    String dirName = names[i];
	    File f = new File (docDir, dirName);
	    // The filter guarantees doc.scn sits either directly in the subdirectory or in its xml
	    // folder, so this picks the one that exists.
	    if (!new File (f, "doc.scn").exists())
		f = new File (f, "xml");
	    // This local title shadows the page title field, which stays as the heading already
	    // printed.
	    String title =
		XMLDocument.getXMLDocument (f).getProperty("title", "Untitled Scan");
	    SubDoc e = new SubDoc (dirName, title);
	    subDirs.addElement (e);
	}
	// Sort needs a Compare instance; any element will do, because less compares only its two
	// arguments.
	if (subDirs.size() > 0)
	    vti.util.Sort.sort (subDirs
		, (vti.util.Compare) subDirs.elementAt (0));

	int i, n = subDirs.size();

	ServletPolicy sp = ProtectedServlet.getPolicy();
	MD5Policy md5Policy = null;
	if (sp instanceof MD5Policy) {
	    md5Policy = (MD5Policy) sp;
	}
	for (i = 0; i < n; i++) {
	    SubDoc e = (SubDoc) subDirs.elementAt (i);
	    String name = e.name();
	    String xml = "";
	    // The xml/ step is chosen by checking for this page's own file name, not doc.scn.
	    if (!new File (new File (docDir, name), docFile).exists())
		xml = "xml/";
	    String entry =
		    relativeDir + "/" + name + "/" + xml + docFile;
	    String auth = "";
	    if (md5Policy != null) {
		auth = "&auth=" + md5Policy.getAuth (entry);
	    }
	    out.println
		("<A HREF=\"" + escapeHtml(entry) + "?rp="
		    + URLEncoder.encode(URL)
		    + auth + "\">"
		    + e.title() + "</A><BR>"
		);
	}
	out.println ("</BODY>");
    }

    /** Test harness */

    public static void main (String[] argv)
    {
	try {
	    PrintWriter out = new PrintWriter (System.out);
	    out.println ("Content-type: text/html\n");
	    Doc doc = new Doc();
	    doc.run (Env.getenv ("PATH_INFO")
		    , Env.getenv ("PATH_TRANSLATED")
		    , Env.getenv ("QUERY_STRING")
		    , Env.getenv ("HTTP_REFERER")
		    , out
		);
	    out.flush();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /** FilenameFilter for directories possessing doc.scn or xml/doc.scn. */
    static class SubDirFilter implements FilenameFilter {
	public boolean accept (File dir, String name) {
	    if (name.charAt(0) == '.') return false;
	    return  new File (new File (dir, name), "doc.scn").exists()
		|| new File (new File (new File (dir, name), "xml"), "doc.scn").exists()
	    ;
	}
    }
    /** Compare subordinate documents by title. */
    static class SubDoc extends vti.util.Compare {
	String name, title;

	public SubDoc (String name, String title) {
	    this.name = name;
	    this.title = title;
	}

	public String name() { return name; }
	public String title() { return title; }

	public boolean less (Object a, Object b) {
	    return ((SubDoc)a).title.toLowerCase().
		compareTo(((SubDoc)b).title.toLowerCase()) < 0;
	}
    }


}
