package vti.html;

/**	Library to work with tables, forms and frame layouts
	via an html stream
*/

public class HTMLStream
{
	//Stream to output html code to
	java.io.PrintStream out;
	
	//Create an html stream from an output stream
	public HTMLStream(java.io.OutputStream out)
	{	this.out = new java.io.PrintStream(new java.io.BufferedOutputStream(out));
	}
	
	//Output mime info
	public void OutputMIMEInfo(String mimetype)
	{	out.println("Content-type: "+mimetype);
		out.println();
		out.flush();
	}
	
	//Output html mime info
	public void OutputHTMLMIMEInfo()
	{	OutputMIMEInfo("text/html");
	}
	
	//Ouput a header with options
	public void Header(String title, String body_text, String body_bgcolor, String bodyXtra)
	{	out.print("<html><head><title>"+title+"</title></head>");
		out.print("<body");
		if (body_text != null) out.print(" text="+body_text);
		if (body_bgcolor != null) out.print(" bgcolor="+body_bgcolor);
		if (bodyXtra != null) out.print(" "+bodyXtra);
		out.println(">");
	}
	
	//Ouput a header with title only
	public void Header(String title)
	{	Header(title, null, null, null);
	}
	
	//Output an empty header
	public void Header()
	{	Header("", null, null, null);
	}
	
	//Output a footer
	public void Footer()
	{	out.println("</html>");
		out.close();
	}
	
	//Print a new paragraph to the stream
	public void NewParagraph()
	{	out.println("<P>");
	}
	
	//Print a new paragraph to the stream
	public void BeginParagraph()
	{	out.println("<P>");
	}
	
	//end Print a new paragraph to the stream
	public void EndParagraph()
	{	out.println("</P>");
	}
	
	//Print new blank line to the stream
	public void blankLine()
	{	out.println("<br>");
		out.flush();
	}
	
	//Print line break (<BR>) to the stream
	public void LineBreak()
	{	out.println("<BR>");
	}
	
	//Put horizontal line in stream
	public void horizLine()
	{	out.println("<hr>");
	}
	
	//Insert horizontal line tag (<HR>) to the stream
	public void HorizLine()
	{	out.println("<HR>");
		out.flush();
	}
	
	//Put base reference to stream
	public void InsertBase(String href, String target)
	{	out.print("<BASE");
		if (href != null) out.print(" HREF=\""+href+"\"");
		if (target != null) out.print(" TARGET=\""+target+"\"");
		out.println(">");
		out.flush();
	}
	
	//Insert generic tag
	public void InsertGenericTag(String tagName)
	{	out.println("<"+tagName+">");
	}
	
	/* Print text lines to the stream
		Header levels by number: Print plain text if 0, else print text with <h[level]> tag
		true for bold if you wish text bold
		true for italic if you wish text italic
		String is the text to print
	*/
	public void PrintText(int level, boolean bold, boolean emphasis, String text)
	{	if (level != 0) out.println("<H"+level+">");
		if (bold) out.println("<B>");
		if (emphasis) out.println("<I>");
		out.println(text);
		if (emphasis) out.println("</I>");
		if (bold) out.println("</B>");
		if (level != 0) out.println("</H"+level+">");
		out.flush();
	}
	
	//Print the text supplied to the stream, which will be printed as is
	public void PrintText(String text)
	{	PrintText(0, false, false, text);
	}
	
	//Print a link to another resource to the stream
	public void PrintLink(String href, String text)
	{	out.println("<A HREF=\""+href+"\">"+text+"</A>");
	}
	
	//Print a link to another resource to the stream
	public void PrintLink(String href, String text, String Xtra)
	{	out.print("<A HREF=\""+href+"\"");
		if (Xtra != null) 
		out.print(" "+Xtra);
		out.println(">"+text+"</A>");
	}
	
	//Print image
	public void InsertImage(String image, String Xtra)
	{	out.print("<IMAGE SRC=\""+image+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//startfont tag
	public void StartFont(String name, String size, String face, String color)
	{	out.print("<FONT");
		if (name != null) out.print(" NAME=\""+name+"\"");
		if (size != null) out.print(" SIZE="+size);
		if (face != null) out.print(" FACE=\""+face+"\"");
		if (color != null) out.print(" COLOR=\""+color+"\"");
		out.println(">");
	}
	
	public void StartFont(String name, String size)
	{	StartFont(name, size, null, null);
	}
	
	//endfont tag
	public void EndFont()
	{	out.println("</FONT>");
	}
	
	//Start frame tag
	public void StartFrameSet(String cols, String rows)
	{	out.print("<FRAMESET");
		if (cols != null) out.print(" COLS=\""+cols+"\"");
		if (rows != null) out.print(" ROWS=\""+rows+"\"");
		out.println(">");
	}
	
	//End frame tag
	public void EndFrameSet()
	{	out.println("</FRAMESET>");
	}
	
	//Insert frame to stream
	public void InsertFrame(String name, String src, boolean noresize, String scrolling, String Xtra)
	{	out.print("<FRAME");
		if (name != null) out.print(" NAME=\""+name+"\"");
		if (noresize) out.print(" NORESIZE");
		if (scrolling != null) out.print(" SCROLLING=\""+scrolling+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		if (src != null) out.print(" SRC=\""+src+"\"");
		out.println(">");
	}
	
	//Start no-frames tag
	public void StartNoFrames()
	{	out.println("<NOFRAMES>");
	}
	
	//End no-frames tag
	public void EndNoFrames()
	{	out.println("</NOFRAMES>");
	}
	
	//Start table tag
	public void StartTable(String label, String cellspacing, String cellpadding, String border, String width, String Xtra)
	{	out.print("<TABLE");
		if (cellspacing != null) out.print(" CELLSPACING=\""+cellspacing+"\"");
		if (cellpadding != null) out.print(" CELLPADDING=\""+cellpadding+"\"");
		if (border != null) out.print(" BORDER=\""+border+"\"");
		if (width != null) out.print(" WIDTH=\""+width+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
		if (label != null) out.println("<CAPTION>"+label+"</CAPTION>");
	}
	
	//Start table tag
	public void StartTable(String label, String cellspacing, String cellpadding, String border, String width)
	{	StartTable(label, cellspacing, cellpadding, border, width, null);
	}
	
	//start table tag
	public void StartTable()
	{	StartTable(null, null, null, null, null);
	}
	
	//end table tag
	public void EndTable()
	{	out.println("</TABLE>");
	}
	
	//Start table header tag
	public void StartTableHeader(String align, String valign, String Xtra)
	{	out.print("<TH");
		if (align != null) out.print(" ALIGN="+align);
		if (valign != null) out.print(" VALIGN="+valign);
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Start table header tag
	public void StartTableHeader(String align, String valign)
	{	StartTableHeader(align, valign, null);
	}
	
	//Start table header tag
	public void StartTableHeader(String align)
	{	StartTableHeader(align, null, null);
	}
	
	//Start table header tag
	public void StartTableHeader()
	{	StartTableHeader(null, null, null);
	}
	
	//end table header
	public void EndTableHeader()
	{	out.println("</TH>");
	}
	
	//Start table row tag
	public void StartTableRow(String align, String valign, String Xtra)
	{	out.print("<TR");
		if (align != null) out.print(" ALIGN="+align);
		if (valign != null) out.print(" VALIGN="+valign);
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Start table row tag
	public void StartTableRow(String align, String valign)
	{	StartTableRow(align, valign, null);
	}
	
	//Start table row tag
	public void StartTableRow(String align)
	{	StartTableRow(align, null, null);
	}
	
	//Start table row tag
	public void StartTableRow()
	{	StartTableRow(null, null, null);
	}
	
	//end of table row tag
	public void EndTableRow()
	{	out.println("</TR>");
	}
	
	//start of table columns
	public void StartTableColumn(String align, String valign, String Xtra)
	{	out.print("<TD");
		if (align != null) out.print(" ALIGN="+align);
		if (valign != null) out.print(" VALIGN="+valign);
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Start of table columns
	public void StartTableColumn(String align, String valign)
	{	StartTableColumn(align, valign, null);
	}
	
	//Start of table columns
	public void StartTableColumn(String align)
	{	StartTableColumn(align, null, null);
	}
	
	//Start of table columns
	public void StartTableColumn()
	{	StartTableColumn(null, null, null);
	}
	
	//end of columns
	public void EndTableColumn()
	{	out.println("</TD>");
	}
	
	//Insert form start tag
	public void StartForm(String action, String enctype, String Xtra)
	{	out.print("<FORM");
		if (action != null) out.print(" ACTION=\""+action+"\"");
		if (enctype != null) out.print(" ENCTYPE=\""+enctype+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Insert form start tag
	public void StartForm(String action)
	{	StartForm(action, null, null);
	}
	
	//Insert form start tag
	public void StartForm(String action, String enctype)
	{	StartForm(action, enctype, null);
	}
	
	//Insert form start tag with post method
	public void StartPostForm(String action, String enctype, String Xtra)
	{	out.print("<FORM METHOD=POST");
		if (action != null) out.print(" ACTION=\""+action+"\"");
		if (enctype != null) out.print(" ENCTYPE=\""+enctype+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Insert form start tag with post method
	public void StartPostForm(String action, String enctype)
	{	StartPostForm(action, enctype, null);
	}
	
	//Insert form start tag with post method
	public void StartPostForm(String action)
	{	StartPostForm(action, null, null);
	}
	
	//Insert form end tag
	public void EndForm()
	{	out.println("</FORM>");
	}
	
	//Insert unordered list start tag
	public void StartUnorderedList()
	{	out.println("<UL>");
	}
	
	//Insert list item with text
	public void PrintListItemText(String text)
	{	out.println("<LI>"+text);
	}
	
	//Insert unordered list end tag
	public void EndUnorderedList()
	{	out.println("</UL>");
	}
	
	//Insert a hidden field with a name and value
	public void InsertHiddenField(String name, String value)
	{	out.println("<INPUT TYPE=\"hidden\" NAME=\""+name+"\" VALUE=\""+value+"\">");
	}
	
	public void InsertPopUp(java.lang.String name, java.lang.String size, java.lang.String[] options)
	{	out.println("<SELECT NAME=\""+name+"\" SIZE=\""+size+"\">");
		int l = options.length;
		for (int i = 0; i < l; i++)
		out.println("<OPTION VALUE=\""+options[i]+"\">"+options[i]);
		out.println("</SELECT>");
	}
	
	//Insert popup menu with values and descriptions
	public void InsertPopUp(String name, String size, java.util.Vector values, java.util.Vector descriptions, String XtraMenu, String Xtra)
	{	if (values.size() != descriptions.size())
		return;
		out.print("<SELECT NAME=\""+name+"\" ");
		if (size != null) out.print(" SIZE=\""+size+"\"");
		if (XtraMenu != null) out.print(" "+XtraMenu);
		out.println(">");
		int l = values.size();
		for (int i = 0; i < l; i ++)
		{	out.print("<OPTION VALUE=\""+values.elementAt(i)+"\"");
			if (Xtra != null) out.print(" "+Xtra);
			out.println(">"+descriptions.elementAt(i));
		}
		out.println("</SELECT>");
	}
	
	//Insert popup menu with values and descriptions
	public void InsertPopUp(String name, String size, java.util.Vector values, java.util.Vector descriptions)
	{	InsertPopUp(name, size, values, descriptions, null, null);
	}
	
	//Insert a text entry field with name and default value
	public void InsertTextEntry(String name, String size, String maxlength, String value)
	{	out.print("<INPUT TYPE=\"text\"");
		if (name != null) out.print(" NAME=\""+name+"\"");
		if (size != null) out.print(" SIZE=\""+size+"\"");
		if (maxlength != null) out.print(" MAXLENGTH=\""+maxlength+"\"");
		if (value != null) out.print(" VALUE=\""+value+"\"");
		out.println(">");
	}
	
	//Insert a password entry field with name and default value
	public void InsertPasswordEntry(String name, String size, String maxlength, String value)
	{	out.print("<INPUT TYPE=\"password\"");
		if (name != null) out.print(" NAME=\""+name+"\"");
		if (size != null) out.print(" SIZE=\""+size+"\"");
		if (maxlength != null) out.print(" MAXLENGTH=\""+maxlength+"\"");
		if (value != null) out.print(" VALUE=\""+value+"\"");
		out.println(">");
	}
	
	//Insert a Check box with name, value, and whether or not it is checked
	public void InsertCheckbox(String name, String value, boolean checked)
	{	out.print("<INPUT NAME=\""+name+"\" TYPE=checkbox VALUE=\""+value+"\"");
		if (checked) out.print(" checked");
		out.println(">");
	}
	
	//Insert a radio button with name, value and whether or not it is selected
	public void InsertRadio(String name, String value, boolean selected)
	{	out.print("<INPUT NAME=\""+name+"\" TYPE=radio VALUE=\""+value+"\"");
		if (selected) out.print(" checked");
		out.println(">");
	}
	
	//Insert a radio button group with name, a Vector of values an a default index for selection
	public void InsertRadioList(String name, java.util.Vector value, int selected)
	{	int l = value.size();
		for (int i = 0; i < l; i ++)
		{	out.print("<INPUT NAME=\""+name+"\" TYPE=radio VALUE=\""+value.elementAt(i)+"\"");
			if (i == selected) out.print(" checked");
			out.println(">");
		}
	}
	
	//Insert a Text area box with name, size and text to be displayed within
	public void InsertTextArea(String name, int rows, int cols, int max, String wrap, String text)
	{	out.print("<TEXTAREA NAME=\""+name+"\" ROWS="+rows+" COLS="+cols+" MAX="+max);
		if (wrap != null) out.print(" WRAP=\""+wrap+"\"");
		out.println(">");
		if (text != null) out.println(text);
		out.println("</TEXTAREA>");
	}
	
	//Insert an empty Text area box with name and size
	public void InsertTextArea(String name, int rows, int cols, int max, String wrap)
	{	InsertTextArea(name, rows, cols, max, wrap, null);
	}
	
	//Begin a Text area box with name and size
	public void BeginTextArea(String name, int rows, int cols, int max, String wrap)
	{	out.print("<TEXTAREA NAME=\""+name+"\" ROWS="+rows+" COLS="+cols+" MAX="+max);
		if (wrap != null) out.print(" WRAP=\""+wrap+"\"");
		out.println(">");
	}
	
	//End a Text area box
	public void EndTextArea()
	{	out.println("</TEXTAREA>");
	}
	
	//Insert a button of a given type (optional) with name, value and xtra
	public void InsertButton(String name, String value, String type, String Xtra)
	{	out.print("<INPUT NAME=\""+name+"\" VALUE=\""+value+"\"");
		if (type != null) out.print(" TYPE=\""+type+"\"");
		if (Xtra != null) out.print(" "+Xtra);
		out.println(">");
	}
	
	//Insert a button of a given type (optional) with name, value
	public void InsertButton(String name, String value, String type)
	{	InsertButton(name, value, type, null);
	}
	
	//Insert a button without a type with name, value
	public void InsertButton(String name, String value)
	{	InsertButton(name, value, null, null);
	}
	
	//Insert a submit button with a value
	public void InsertSubmitButton(String value)
	{	InsertButton("", value, "submit");
	}
	
	//Insert a submit button with a value and name
	public void InsertSubmitButton(String value, String name)
	{	InsertButton(name, value, "submit");
	}
	
	//Insert a submit button with a value, name and Xtra string
	public void InsertSubmitButton(String value, String name, String Xtra)
	{	InsertButton(name, value, "submit", Xtra);
	}
	
	//Insert a reset button with a value
	public void InsertResetButton(String value)
	{	InsertButton("", value, "reset");
	}
	
	//Insert a reset button with a value and name
	public void InsertResetButton(String value, String name)
	{	InsertButton(name, value, "reset");
	}
	
	//Insert a reset button with a value, name and Xtra string
	public void InsertResetButton(String value, String name, String Xtra)
	{	InsertButton(name, value, "reset", Xtra);
	}
	
	public void close()
	{	out.close();
	}
}
