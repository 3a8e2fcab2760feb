/*
 * Serves pages of image files as GIFs through ImageDaemon, with a print mode that merges every
 * same-extension file in a folder. init parses an XML configuration with SAX, and Handler writes
 * the cache, key-file, policy and serial fields and the static expiry. init then builds the daemon
 * and sets its cache. When both a key file and a policy class are named, it installs that policy
 * for every ProtectedServlet. doGet finds the file that sorts after the requested one and passes
 * it, or "n" while pages remain in the same file, as the related image.
 */
package vti.servlet.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

import vti.cgi.util.Query;
import vti.imageserver.ImageDaemon;
import vti.imageserver.file.ImageFile;
import vti.imageserver.file.ImageFilenameFilter;
import vti.servlet.ProtectedServlet;
import vti.servlet.util.ServletError;
import vti.servlet.util.ServletPolicy;
import vti.util.Sort;
import vti.util.StringCompare;
import vti.util.TimeStamp;

public
class Image
	extends ProtectedServlet
{
	ImageDaemon imageDaemon;

	ImageFilenameFilter imageFilenameFilter=new ImageFilenameFilter();
	StringCompare stringCompare=new StringCompare();
	boolean ignoreCase=false;
	String cacheDir;
	int cacheSize=50;
	String keyFileName;
	String policyName;
	String serial;
	/**
	 * -1 means no expiry. Otherwise it holds the start of the configured day in the JVM's default
	 * time zone, so that whole day already counts as expired.
	 */
	static long expire=-1;

	public void
	init(ServletConfig config)
		throws ServletException
	{
		try
		{
			super.init(config);
			System.out.println("PaperSight(R) Version 1.2.7");

			String osName=System.getProperty("os.name");

			// On Windows, paths and directory entries are compared in lower case.
			if (osName.length()>=7 && osName.substring(0,7).equals("Windows"))
				ignoreCase=true;

			String conf=getInitParameter("conf");
			Parser parser=new com.sun.xml.parser.Parser();
			DocumentHandler handler=new Handler(this);

			parser.setDocumentHandler(handler);
			parser.parse("file:"+conf);

			imageDaemon=new ImageDaemon();
			ImageDaemon.setCache(cacheDir,cacheSize);

			// A configuration without a serial attribute leaves serial null, so this throws, and
			// init reports it as a ServletException.
			if (serial.equals("TRIAL"))
				ImageDaemon.setCacheVersion(serial);

			if (keyFileName!=null)
			{
				// Only the first line of the key file is used. An empty file gives null, and
				// setKey is then skipped.
				BufferedReader br=new BufferedReader(new FileReader(keyFileName));
				String key=br.readLine();

				br.close();

				if (policyName!=null)
				{
					// The class needs a public no-argument constructor. The policy is installed
					// statically, so it also governs Doc and every other ProtectedServlet.
					ServletPolicy policy=(ServletPolicy)Class.forName(policyName).newInstance();

					if (key!=null)
						policy.setKey(key);

					ProtectedServlet.setPolicy(policy);
				}
			}
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}
	}

	public static
	boolean isExpired()
	{
		// The expire>0 test keeps the unset value -1 from ever counting as expired.
		return (expire>0 && System.currentTimeMillis()>expire);
	}

	public void
	doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		try
		{

			String[] images=req.getParameterValues("pr");

			// Only the first pr value is checked, case-insensitively, for y.
			if (images!=null && images[0].toLowerCase().equals("y"))
			{
				doPrint(req,resp);
				return;
			}

			resp.setContentType("image/gif");

			ServletOutputStream out=resp.getOutputStream();
			ServletContext context=getServletContext();
			String file=req.getServletPath();
			String realFile=context.getRealPath("/")+file.substring(1);
			Query query=new Query(req.getQueryString());

			if (ignoreCase)
				realFile=realFile.toLowerCase();

			File imageFile=new File(realFile);
			File imageDir=new File(imageFile.getParent());
			String filename=imageFile.getName();
			String[] list=imageDir.list(imageFilenameFilter);

			// The sort fixes what "next file" means for the related-image lookup below.
			Sort.sort(list,stringCompare);

			int listLength=list.length;
			String relatedImage=null;

			// The loop stops one short of the end, so the last file has no successor. For example,
			// with [a.tif, b.tif, c.tif], b.tif gets c.tif and c.tif keeps null.
			for (int i=0; i<listLength-1; i++)
			{
				if (filename.equals(list[i]) || (ignoreCase && filename.equals(list[i].toLowerCase())))
				{
					relatedImage=new File(imageDir,list[i+1]).toString();

					if (ignoreCase)
						relatedImage=relatedImage.toLowerCase();

					break;
				}
			}

			String page=req.getParameter("in");

			// The in parameter is a page index. With 3 pages, in=0 or 1 gives "n", while in=2
			// keeps the next file. A non-numeric value throws and reaches ServletError.
			if (page!=null && page.length()>0 && Integer.parseInt(page)<ImageFile.getImageFile(realFile).numImages()-1)
				relatedImage="n";

			imageDaemon.convert(realFile,relatedImage,query,out,TimeStamp.getTime());
		}
		catch (Exception e)
		{
			ServletError.throwError(e);
		}
	}

	void
	doPrint(HttpServletRequest req, HttpServletResponse resp)
		throws IOException
	{
		resp.setContentType("image/x-vmf");

		ServletOutputStream out=resp.getOutputStream();
		File file=new File(getServletContext().getRealPath("/")+req.getServletPath().substring(1));
		String parentPath=file.getParent();
		String fileName=file.getName();
		int lastIndexOfDot=fileName.lastIndexOf('.');
		String ext=fileName.substring(lastIndexOfDot);
		File pattern=new File(parentPath,"*"+ext);

		imageDaemon.mergePages(pattern.toString(),out);
	}

	public String
	getServletInfo()
	{
		return "VTI Image Servlet";
	}

	static
	class Handler
		extends HandlerBase
	{
		/**
		 * True between <imageserver> and its end tag, so cache, key and policy elements count only
		 * inside it.
		 */
		private boolean inImageServer;
		private final Image image;

		Handler(Image image)
		{
			this.image=image;
			inImageServer=false;
		}

		/**
		 * Attribute names match case-insensitively. The first match wins, and null means the
		 * attribute is absent.
		 */
		private String get(AttributeList attrs, String key)
		{
			int len=attrs.getLength();
			String lowerKey=key.toLowerCase();

			for (int i=0; i<len; i++)
			{
				String name=attrs.getName(i).toLowerCase();
				if (name.equals(lowerKey))
					return attrs.getValue(i);
			}

			return null;
		}

		public void
		startElement(String tagName, AttributeList attrs)
			throws SAXException
		{
			tagName=tagName.toLowerCase();

			if (tagName.equals("imageserver"))
			{
				inImageServer=true;
				image.serial=get(attrs,"serial");

				String e=get(attrs,"expire");

				if (e!=null)
				{
					try
					{
						// A date that fails to parse is only printed, and expire keeps its earlier
						// value.
						Image.expire=new SimpleDateFormat("M/d/yyyy").parse(e).getTime();
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}

			if (inImageServer)
			{
				if (tagName.equals("cache"))
				{
					image.cacheDir=get(attrs,"dir");

					String size=get(attrs,"size");

					// A non-numeric size throws out of the parse, and init then fails.
					if (size!=null)
						image.cacheSize=Integer.parseInt(size);
				}
				else if (tagName.equals("key"))
				{
					image.keyFileName=get(attrs,"file");
				}
				else if (tagName.equals("policy"))
				{
					image.policyName=get(attrs,"class");
				}
			}
		}

		public void
		endElement(String tagName)
			throws SAXException
		{
			if (tagName.toLowerCase().equals("imageserver"))
				inImageServer=false;
		}
	}
}
