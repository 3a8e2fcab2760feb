/*
 * Runs the Image and Doc servlets through service, with Mockito requests and responses, over a
 * temporary web root holding a document folder with a three-page 900x1100 scan and a link map for
 * its second page. Doc is initialised for every test, but Image only inside start, which writes an
 * imageserver.xml from the given text and passes its path as the conf init parameter, so each test
 * chooses its own licence, cache and policy. One daemon server on port 8020 serves every test of
 * the class. restore puts back the servlet policy and Image.expire, which are static and would
 * otherwise carry over into the next test.
 */
package vti.servlet.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vti.Scans;
import vti.cgi.util.Query;
import vti.imageserver.ImageDaemon;
import vti.servlet.ProtectedServlet;
import vti.servlet.util.ServletPolicy;

/**
 * The Image and Doc servlets as the container runs them, after Image.init has read its conf file,
 * with the image daemon stand-in on its default port.
 */
public class ServletsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServletConfig config;
	/**
	 * This is read when the test object is made, before any conf sets a policy, so it holds the
	 * default that restore puts back.
	 */
	ServletPolicy allowAll = ProtectedServlet.getPolicy();
	Image image;
	Doc doc;
	HttpServletResponse resp;
	ByteArrayOutputStream body;

	@BeforeClass
	public static void startImageDaemon()
	{
		Scans.startImageDaemon(8020);
	}

	@AfterClass
	public static void stopImageDaemon() throws Exception
	{
		// The no-argument ImageDaemon talks to port 8020, the port the server was started on.
		new ImageDaemon().crash();
		Scans.closes(8020);
	}

	@Before
	public void makeWebApp() throws Exception
	{
		File docs = tmp.newFolder("docs");
		Scans.doc(docs, "Scan");
		Scans.tiff(new File(docs, "scan.tif"), 3, 900, 1100);
		Scans.write(new File(docs, "map/scan.2.txt"), "rect \"pg3.html\" 100,200 400,600\n");
		ServletContext context = mock(ServletContext.class);
		// Every request path resolves under the temporary root, whose real path ends in a
		// separator.
		when(context.getRealPath("/")).thenReturn(tmp.getRoot().getPath() + File.separator);
		config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		doc = new Doc();
		doc.init(config);
	}

	@After
	public void restore()
	{
		ProtectedServlet.setPolicy(allowAll);
		Image.expire = -1;
	}

	void start(String imageserver) throws Exception
	{
		// The bare <cache/> in each test's conf is replaced by a cache folder in the temporary
		// root, with size 50.
		File conf = Scans.write(tmp.newFile("imageserver.xml"), imageserver.replace("<cache/>",
			"<cache dir=\"" + new File(tmp.getRoot(), "cache") + "\" size=\"50\"/>"));
		when(config.getInitParameter("conf")).thenReturn(conf.getPath());
		image = new Image();
		image.init(config);
	}

	String get(HttpServlet servlet, String uri, String query, String referer) throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn("GET");
		when(req.getRequestURI()).thenReturn(uri);
		when(req.getServletPath()).thenReturn(uri);
		when(req.getQueryString()).thenReturn(query);
		when(req.getHeader("referer")).thenReturn(referer);
		Query q = new Query(query);
		// Parameters are looked up in the raw query and URL-decoded; a name that is not in the
		// query gives null.
		when(req.getParameter(anyString())).thenAnswer(i -> {
			String v = q.getProperty(i.getArgument(0));
			return v == null ? null : URLDecoder.decode(v, "UTF-8");
		});
		// Every parameter has at most one value here.
		when(req.getParameterValues(anyString())).thenAnswer(i -> {
			String v = req.getParameter(i.getArgument(0));
			return v == null ? null : new String[] {v};
		});
		body = new ByteArrayOutputStream();
		resp = mock(HttpServletResponse.class);
		// Bytes written to the response go to body, which is replaced before each request.
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b)
			{
				body.write(b);
			}
		});
		servlet.service(req, resp);
		// ISO-8859-1 maps each byte to one character, so the text is exact and the bytes can still
		// be read back from body.
		return body.toString("ISO-8859-1");
	}

	static String size(byte[] gif) throws Exception
	{
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif));
		return img.getWidth() + "x" + img.getHeight();
	}

	static String imageSrc(String page)
	{
		Matcher m = Pattern.compile("<IMG src=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	@Test
	public void viewerShowsFramesAndThePageWithItsMap() throws Exception
	{
		start("<imageserver serial=\"TRIAL\"><cache/></imageserver>");
		String page = get(doc, "/docs/doc.scn", "rp=_n", null);
		assertTrue(page.contains("<FRAMESET"));
		// With no fr, the page is the frameset; its frame URL keeps rp and escapes & as &amp;.
		assertTrue(page.contains("SRC=\"doc.scn?fr=2&amp;rp=_n\""));

		// 300 dpi and 900 pixels wide: ratio 4, less the adjustment 2 that the image is sent.
		page = get(doc, "/docs/doc.scn", "fr=2&pg=2&rp=_n", null);
		assertEquals("/docs/scan.tif?rs=2&br=0.0&rt=0&in=1", imageSrc(page));
		// The map rectangle 100,200 to 400,600 comes out at about half size: 49,99,199,299.
		assertTrue(page.contains("COORDS=\"49,99,199,299\" HREF = \"pg3.html\""));
	}

	@Test
	public void folderOfDocumentsIsListed() throws Exception
	{
		start("<imageserver serial=\"TRIAL\"><cache/></imageserver>");
		Scans.doc(new File(tmp.getRoot(), "docs/sub"), "Chapter");
		Scans.doc(tmp.getRoot(), "Library");
		String page = get(doc, "/doc.scn", "rp=_n", null);
		// The entry's rp is the listing's own request, /doc.scn?rp=_n, URL-encoded.
		assertTrue(page.contains("<A HREF=\"/docs/doc.scn?rp=%2Fdoc.scn%3Frp%3D_n\">Scan</A>"));
	}

	@Test
	public void requestWithoutReferringPageIsRedirected() throws Exception
	{
		get(doc, "/docs/doc.scn", "pg=2", "http://localhost/index.html");
		// Without rp, the servlet redirects to the same URI and query with rp added, taken from
		// the referer header.
		verify(resp).sendRedirect("/docs/doc.scn?pg=2&rp=" + URLEncoder.encode("http://localhost/index.html", "UTF-8"));
		get(doc, "/docs/doc.scn", null, null);
		// With no query and no referer, rp=_n becomes the whole query.
		verify(resp).sendRedirect("/docs/doc.scn?rp=_n");
	}

	@Test
	public void missingDocumentIsNotFound() throws Exception
	{
		get(doc, "/none/doc.scn", "rp=_n", null);
		// A missing document is answered with 404 rather than a page.
		verify(resp).sendError(eq(HttpServletResponse.SC_NOT_FOUND), anyString());
	}

	@Test
	public void pageImageIsConvertedThenCached() throws Exception
	{
		start("<imageserver serial=\"TRIAL\"><cache/></imageserver>");
		get(image, "/docs/scan.tif", "rs=2&br=0.0&rt=1&in=1", null);
		verify(resp).setContentType("image/gif");
		byte[] gif = body.toByteArray();
		// rt=1 turns the half-size 450x550 page into 550x450.
		assertEquals("550x450", size(gif));
		get(image, "/docs/scan.tif", "rs=2&br=0.0&rt=1&in=1", null);
		// The repeated request returns the same bytes.
		assertArrayEquals(gif, body.toByteArray());
	}

	@Test
	public void printMergesThePages() throws Exception
	{
		start("<imageserver serial=\"TRIAL\"><cache/></imageserver>");
		get(image, "/docs/scan.tif", "pr=y", null);
		verify(resp).setContentType("image/x-vmf");
		// pr=y stacks the three full-size 900x1100 pages, and 3 times 1100 is 3300.
		assertEquals("900x3300", size(body.toByteArray()));
	}

	@Test
	public void md5PolicyLetsInOnlyTheRightAuth() throws Exception
	{
		File key = Scans.write(tmp.newFile("key.txt"), "secret\n");
		start("<imageserver serial=\"TRIAL\"><cache/><key file=\"" + key
			+ "\"/><policy class=\"vti.servlet.util.MD5Policy\"/></imageserver>");
		// The auth value starts from the MD5 of the key file's text, without its line end,
		// followed by the document path.
		byte[] md5 = MessageDigest.getInstance("MD5").digest("secret/docs/doc.scn".getBytes());
		// Only the first 12 characters of its Base64 form are used, with / replaced by - so the
		// value carries no / into the query.
		String auth = Base64.getEncoder().encodeToString(md5).substring(0, 12).replace('/', '-');
		String src = imageSrc(get(doc, "/docs/doc.scn", "fr=2&rp=_n&auth=" + URLEncoder.encode(auth, "UTF-8"), null));
		// The frame page's image URL already carries auth; it is split into the path and the query
		// for the Image request.
		String[] parts = src.split("\\?");
		get(image, parts[0], parts[1], null);
		// With the right auth, the first page comes back at half size, 450x550.
		assertEquals("450x550", size(body.toByteArray()));

		String page = get(image, parts[0], parts[1].replaceAll("auth=.*", "auth=AAAAAAAAAAAA"), null);
		// Any other 12-character value gets the Authorization failure page instead of an image.
		assertTrue(page.contains("Authorization failure"));
	}

	@Test
	public void expiredLicenceShowsItsPage() throws Exception
	{
		// The expire attribute lies in the past.
		start("<imageserver serial=\"TRIAL\" expire=\"1/1/2000\"><cache/></imageserver>");
		String page = get(doc, "/docs/doc.scn", "rp=_n", null);
		assertTrue(page.contains("License Expired"));
		// The expiry page replaces the viewer, so no frameset is sent.
		assertTrue(!page.contains("FRAMESET"));
	}
}
