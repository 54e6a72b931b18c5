/*
 * Draws text with bitmap fonts by clipping to one glyph's rectangle and drawing the whole font
 * sheet shifted so that glyph lands at the pen position. The constructor loads two font sheets and
 * a per-platform text resource, then encodes each CR LF line into charset indices for drawLabel;
 * drawText and measureText instead look characters up at call time. setMode picks the charset,
 * line height and glyph table, and calls prepareGlyphs to fill glyphOffsets, which measureText and
 * measureLine read. drawLabel with index -1 draws a character-picker grid with a pulsing cursor
 * instead of a text line.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
	private byte        mode            = 0;
	/**
	 * Raw text resource, needed only while the constructor splits it into lineCodes, then dropped.
	 */
	private byte[]      textData        = null;
	/**
	 * One encoded line per entry; each byte is a charset index, or -1 for a character not in the
	 * charset.
	 */
	private byte[][]    lineCodes       = null;
	private	int 		lineCount		= 0;
  	private int         textWidth       = 0;
	private Image       fontImage       = null;
	private int 		imageWidth,imageHeight,cellWidth,lineHeight,charCount;
	/**
	 * Added before every drawn glyph, so with -1 neighbouring glyphs overlap by one pixel.
	 */
	private int			letterSpacing	= -1;
    /**
     * Picker cursor cell; callers may step it one cell out of range, and drawLabel(-1) wraps it
     * back into the grid.
     */
    public int 			cursorCol,cursorRow;
    
    /**
     * Indexed by charset position. In modes 1 and 2 it holds each glyph's width; in mode 3 it
     * holds the number of blank columns at the left of the glyph's cell.
     */
    private int			glyphOffsets[];
    
    private Image	    imageSheet;
    private int         wrappedLineCount;
    private String      charset;
    private String      imageCharset;
    /**
     * A character's position in this string is its code and its entry number in both glyph tables.
     */
    private String 		defaultCharset = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dcabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc.!?:<>,=";

	// glyph table: x in the font sheet (unsigned byte), y, width per character
	private Image		    fontImage1;
	/**
	 * Three bytes per character in charset order: source x in fontImage1, source y and width. A
	 * source x above 127 is stored as a negative byte and converted back when read.
	 */
	private final static byte[] glyphTable1=
	{
		(byte)0x82,(byte)0x20,(byte)0x9,(byte)0x34,(byte)0x20,(byte)0x7,(byte)0x3b,(byte)0x20,(byte)0x9,(byte)0x44,(byte)0x20,(byte)0x9,(byte)0x4d,(byte)0x20,(byte)0x9,(byte)0x56,(byte)0x20,(byte)0x9,(byte)0x5f,(byte)0x20,(byte)0x9,(byte)0x68,(byte)0x20,(byte)0x8,(byte)0x70,(byte)0x20,(byte)0x9,(byte)0x79,(byte)0x20,(byte)0x9,
		0x0,(byte)0x10,(byte)0xa,(byte)0xa,(byte)0x10,(byte)0xb,(byte)0x15,(byte)0x10,(byte)0xb,(byte)0x20,(byte)0x10,(byte)0xb,(byte)0x2b,(byte)0x10,(byte)0xa,(byte)0x35,(byte)0x10,(byte)0xa,(byte)0x3f,(byte)0x10,(byte)0xb,(byte)0x4a,(byte)0x10,(byte)0xb,(byte)0x55,(byte)0x10,(byte)0x6,(byte)0x5b,(byte)0x10,
		(byte)0x9,(byte)0x64,(byte)0x10,(byte)0xb,(byte)0x6f,(byte)0x10,(byte)0x9,(byte)0x78,(byte)0x10,(byte)0xd,(byte)0x85,(byte)0x10,(byte)0xb,(byte)0x90,(byte)0x10,(byte)0xb,(byte)0x9b,(byte)0x10,(byte)0xb,(byte)0xa6,(byte)0x10,(byte)0xc,(byte)0xb2,(byte)0x10,(byte)0xb,(byte)0xbd,(byte)0x10,(byte)0xa,(byte)0xc7,(byte)0x10,
		(byte)0x9,(byte)0xd0,(byte)0x10,(byte)0xb,(byte)0xdb,(byte)0x10,(byte)0xa,(byte)0xe5,(byte)0x10,(byte)0xd,(byte)0xf2,(byte)0x10,(byte)0xb,0x0,(byte)0x20,(byte)0xa,(byte)0xa,(byte)0x20,(byte)0xa,(byte)0x14,(byte)0x20,(byte)0xa,(byte)0x1e,(byte)0x20,(byte)0xb,(byte)0x29,(byte)0x20,(byte)0xb,
		0x0,0x0,(byte)0x8,(byte)0x8,0x0,(byte)0x9,(byte)0x11,0x0,(byte)0x9,(byte)0x1a,0x0,(byte)0xa,(byte)0x24,0x0,(byte)0x9,(byte)0x2d,0x0,(byte)0x7,(byte)0x34,0x0,(byte)0xa,(byte)0x3e,0x0,(byte)0x9,(byte)0x47,0x0,(byte)0x6,(byte)0x4d,0x0,
		(byte)0x9,(byte)0x56,0x0,(byte)0x9,(byte)0x5f,0x0,(byte)0x6,(byte)0x65,0x0,(byte)0xd,(byte)0x72,0x0,(byte)0x9,(byte)0x7b,0x0,(byte)0x9,(byte)0x84,0x0,(byte)0xa,(byte)0x8e,0x0,(byte)0x9,(byte)0x97,0x0,(byte)0x7,(byte)0x9e,
		0x0,(byte)0x8,(byte)0xa6,0x0,(byte)0x7,(byte)0xad,0x0,(byte)0x9,(byte)0xb6,0x0,(byte)0x9,(byte)0xbf,0x0,(byte)0xc,(byte)0xcb,0x0,(byte)0xa,(byte)0xd5,0x0,(byte)0xa,(byte)0xdf,0x0,(byte)0x9,(byte)0xe8,
		0x0,(byte)0x9,(byte)0xf1,0x0,(byte)0x9,(byte)0xb5,0x20,(byte)0x9,(byte)0x8b,0x20,(byte)0x5,(byte)0x90,0x20,(byte)0x6,(byte)0x96,0x20,(byte)0x8,(byte)0x9e,0x20,(byte)0x5,(byte)0xa3,0x20,(byte)0x9,(byte)0xac,0x20,(byte)0x9,(byte)0xc0,
		0x20,(byte)0xa,(byte)0xce,0x20,(byte)0x9,(byte)0xdb,0x20,(byte)0x8,(byte)0xe6,0x20,(byte)0x8,(byte)0xef,0x20,(byte)0xd,(byte)0xef,0x20,(byte)0xd
	};

	// glyph table for the second font, same layout
	private Image		    fontImage2;
	/**
	 * Same three-byte layout for fontImage2; values that do not fit a signed byte are written as
	 * negative literals.
	 */
	private final static byte[] glyphTable2=
	{
	// 0...9
		106,26,9,31,26,7,38,26,9,47,26,8,55,26,9,64,26,8,72,26,9,81,26,8,89,26,9,98,26,8,
	// A..Z
	    0,13,11,11,13,8,19,13,10,29,13,10,39,13,8,47,13,9,56,13,10,66,13,11,77,13,5,82,13,7,89,13,10,99,13,7,106,13,11,117,13,10,127,13,
		11,-118,13,9,-109,13,12,-97,13,9,-88,13,8,-80,13,8,-72,13,9,-63,13,9,-54,13,11,-43,13,10,-33,13,9,-24,13,10,
	    0,26,11,11,26,11,22,26,9,
	    0,0,9,9,0,9,18,0,8,26,0,9,35,0,9,44,0,7,51,0,9,60,0,8,68,0,5,73,0,7,80,0,9,89,0,6,95,0,11,106,0,9,115,0,9,124,0,9,-123,0,10,-113,0,7,-106,0,7,-99,0,6,-93,0,9,-84,0,
	    8,-76,0,12,-64,0,8,-56,0,9,-47,0,8,-39,0,8,-31,0,9,-22,0,
	    8,115,26,4,119,26,6,125,26,7,-124,26,5,-118,26,13,-118,26,13,-104,26,4,-99,26,9
	};

	/**
	 * Folder named after the screen width, so each resolution loads its own font sheets and text.
	 */
	private String 		resourcePath;

	// character picker state
	private int			pulseValue=0;
	/**
	 * Added to pulseValue on each picker frame and negated at either end of the range.
	 */
	private int			pulseStep=64;
	public	int			marginX=8;
	public	int			columns=10;
	public	int			charIndexBase=10;
	/**
	 * Picker letter cells show charset indices from charIndexBase up to, but not including,
	 * charLimit.
	 */
	public	int			charLimit=39;

	public BitmapFont() throws Exception
    {
        resourcePath=new StringBuffer().append("/").append(RaceCanvas.screenWidth).append("/").toString();
        // A failing font image load is swallowed here, leaving that image null.
        try
        {
            fontImage1	= Image.createImage(new StringBuffer().append(resourcePath).append("font1.png").toString());
            fontImage2	= Image.createImage(new StringBuffer().append(resourcePath).append("font2.png").toString());
        }
        catch(Exception e){}
        
        // RaceCanvas.platformId picks the text file: 1, 2 and 0 each have their own, and any other
        // value gets the last one.
        if ( RaceCanvas.platformId == 1 )
        {
        	textData = RacerCanvas.data.readResource(new StringBuffer().append(resourcePath).append("text_3650").toString());
        }
        else if ( RaceCanvas.platformId == 2 )
        {
        	textData = RacerCanvas.data.readResource(new StringBuffer().append(resourcePath).append("text_SX1").toString());
        }
        else if (RaceCanvas.platformId == 0)
        {
        	textData = RacerCanvas.data.readResource(new StringBuffer().append(resourcePath).append("text_Ngage").toString());
        }
        else
        {
        	textData = RacerCanvas.data.readResource(new StringBuffer().append(resourcePath).append("text_7650").toString());
        }
        int tlen=textData.length;
        
        // Mode 1 sets charset and charCount, which encode needs below; mode starts at 0, so this
        // call always takes effect.
        setMode((byte)1);

        // scan the buffer for line count (lines end with CR LF)
        int linecount=0;
        // Counts CR bytes and skips the byte after each one, taken to be its LF. Text after the
        // last CR is neither counted nor stored below.
        for(int i=0;i<tlen;i++)
        {
            if(textData[i]==0xD)
            {
                i++;
                linecount++;
            }
        }
        // Lines are stored from index 1, so slot 0 stays null. drawLabel only draws indices above
        // 0.
        lineCodes=new byte[linecount+1][];
        lineCount=0;
        for(int i=0,start=0;i<tlen;i++)
        {
            if(textData[i]==0xD)
            {
                int len=i-start;
                lineCount++;
                lineCodes[lineCount]=encode(new String(textData,start,len));
                start=++i+1;
            }
        }
		textData=null;
    }

    public void prepareGlyphs(boolean init)
    {
    	// calculate glyph widths for the current mode
    	switch(mode)
    	{
			// Copies each character's width byte; measureText and measureLine read these, while
			// drawing reads the tables directly.
			case	1:
				glyphOffsets=new int[charCount];
				cellWidth=8;
				for(int i=0;i<charCount;i++)
				{
					glyphOffsets[i]=glyphTable1[3*i+2];
				}
				break;
			case	2:
				glyphOffsets=new int[charCount];
				for(int i=0;i<charCount;i++)
				{
					glyphOffsets[i]=glyphTable2[3*i+2];
				}
				cellWidth=8;
				break;
        	case	3:
        		// Mode 3 measures the sheet's pixels; with init false or no sheet, glyphOffsets is
        		// cleared and every cell is treated as full width.
        		if(init && imageSheet!=null)
        		{
        			Image			  imageBuf=Image.createImage(imageWidth,imageHeight);
        			Graphics		  gl=imageBuf.getGraphics();
        			DirectGraphics	  dg=DirectUtils.getDirectGraphics(gl);
        			short			  tempBuf[];
        			int				  idx;
        			int				  glyphAdvance;
        			int				  glyphPos;
					gl.drawImage(imageSheet,0,0,Graphics.TOP|Graphics.LEFT);
        			tempBuf=new short[imageWidth*imageHeight];
        			// Reads the whole sheet as 16-bit ARGB pixels; a value of 0xffff counts as
        			// empty, anything else as ink.
        			dg.getPixels(tempBuf,0,imageWidth,0,0,imageWidth,imageHeight,DirectGraphics.TYPE_USHORT_4444_ARGB);
					glyphOffsets=new int[charCount];
					// Each cell starts at cellWidth blank columns, which stays if the cell holds
					// no ink.
					for(int i=0;i<charCount;i++)
					{
						glyphOffsets[i]=cellWidth;
					}
        			// Walks the pixels row by row and keeps, per cell, the smallest in-cell x of
        			// any ink pixel across all rows. Example with cellWidth 8: ink at sheet x 10
        			// in one row and x 9 in another gives cell 1 an offset of 1. Each cell number,
        			// up to imageWidth/cellWidth, must be below charCount.
        			for(int i=0;i<tempBuf.length;i++)
        			{
        				glyphPos=i%imageWidth;
        				idx=glyphPos/cellWidth;
        				glyphAdvance=glyphPos%cellWidth;
        				if(  (tempBuf[i] &0xffff) !=0xffff && glyphOffsets[idx]>glyphAdvance)
        				{
        					glyphOffsets[idx]=glyphAdvance;
        					i+=(cellWidth-glyphAdvance-1);  // skip the rest of the cell once an opaque pixel has been found; the loop steps onto the next cell
        				}
        			}
        			tempBuf=null;
        		}
        		else
        		{
        			glyphOffsets=null;
        		}
        		break;
    	}
    }
    
    public void setMode(byte m)
    {
    	// Selecting the current mode again does nothing, so glyphOffsets are not rebuilt.
    	if(mode!=m)
    	{
	    	mode=m;
	    	switch(mode)
	    	{
	    		case	1:
	    				charset=defaultCharset;
	    				lineHeight=16;
	    				charCount=charset.length();
	    				break;
	    		case	2:
	    				charset=defaultCharset;
	    				lineHeight=13;
	    				charCount=charset.length();
	    				break;
	    		case	3:
	    				charset=imageCharset;
	    				// Mode 3 uses the sheet's full height as the line height.
	    				lineHeight=imageHeight;
	    				charCount=charset.length();
	    				break;
	    		default:
	    				charset=null;
	    				break;
	    	}
    		// Rebuilds glyphOffsets to match the new charset and charCount, which measuring relies
    		// on.
    		prepareGlyphs(true);
    	}
    }

    private byte[] encode(String text)
    {
        int slen=text.length();
        byte[] out=new byte[slen];
        for(int i=0;i<slen;i++)
        {
            // Linear search from index 0; idx ends at charCount when ch is absent, and that case
            // is stored as -1. Codes fit in a byte only while the charset has at most 128
            // characters.
            int idx=-1;
            char ch=text.charAt(i);
            do
            {
                idx++;
            }
            while(idx<charCount && ch!=charset.charAt(idx));
            if(idx<charCount)
            {
            	out[i]=(byte)idx;
        	}
        	else
        	{
        		out[i]=-1;
        	}
        }
        return out;
    }

    /**
     * A non-zero width wraps the text and ignores align. Otherwise Graphics.HCENTER in align
     * centres and Graphics.RIGHT right-aligns. The clip is left set to the last glyph.
     */
    public void drawText(Graphics gl,String txt,int x,int y,int width,int align)
    {
		int		allowance;
    	// adjustment for text-alignment (horizontal)
    	textWidth=0;
    	// Wrapping inserts '\n' breaks and skips alignment, leaving textWidth at 0.
    	if(width!=0)
    	{
    		txt=wrapText(txt,width);
    	}
    	else if(align!=0)
    	{
    		// Example: with HCENTER and text 60 pixels wide, drawing starts at x-30.
    		textWidth=measureText(txt);
    		if((align&Graphics.HCENTER)==Graphics.HCENTER)
    		{
    			x-=(textWidth>>1);
    		}
    		if((align&Graphics.RIGHT)==Graphics.RIGHT)
    		{
    			x-=textWidth;
    		}
    	}
        int slen=txt.length();
        int displace=x;
        for(int i=0,idx;i<slen;i++)
        {
            idx=-1;
            switch(txt.charAt(i))
            {
                // A newline moves down one lineHeight and returns the pen to the starting x.
                case    '\n':
                        y+=lineHeight;
                        displace=x;
                        continue;
                default:
	            	// look up the character in the charset
    	        	char ch=txt.charAt(i);
        	        do
            	    {
                	    idx++;
	                }
    	            while(idx<charCount && ch!=charset.charAt(idx));
                }
            if(idx<charCount)
            {
                // Spacing comes before the glyph, so with -1 even the first glyph starts one pixel
                // left of x.
                displace+=letterSpacing;
            	switch(mode)
            	{
            		case	1:
							// source x in the font sheet (stored as unsigned byte)
            				allowance=glyphTable1[idx*3+0];
            				// Converts the stored signed byte back to 0..255: a stored -100 gives
            				// 28+128 = 156.
            				if(allowance<0)
            				{
            					allowance=(glyphTable1[idx*3+0]&0x7f)+128;
            				}
            				// Glyphs starting more than one cell left of the screen, or at or past
            				// its right edge, are not drawn but still advance the pen.
            				if(displace>=-cellWidth && displace<RaceCanvas.screenWidth)
            				{
            					// The clip is the glyph's rectangle at the pen; drawing the whole
            					// sheet shifted by the glyph's source x and y shows only that
            					// glyph.
            					gl.setClip(displace,y,glyphTable1[idx*3+2],lineHeight);
            					gl.drawImage(fontImage1,displace-allowance,y-glyphTable1[idx*3+1],Graphics.LEFT|Graphics.TOP);
            				}
            				displace+=glyphTable1[idx*3+2];
            				break;
            		case	2:
            				// source x in the font sheet (stored as unsigned byte)
            				allowance=glyphTable2[idx*3+0];
            				if(allowance<0)
            				{
            					allowance=(glyphTable2[idx*3+0]&0x7f)+128;
            				}
            				if(displace>=-cellWidth && displace<RaceCanvas.screenWidth)
            				{
            					gl.setClip(displace,y,glyphTable2[idx*3+2],lineHeight);
            					gl.drawImage(fontImage2,displace-allowance,y-glyphTable2[idx*3+1],Graphics.LEFT|Graphics.TOP);
            				}
            				displace+=glyphTable2[idx*3+2];
            				break;
            		case	3:
							allowance=0;
							// Without measured offsets, every cell is drawn at full width.
							if(glyphOffsets!=null)
							{
								allowance=glyphOffsets[idx];
							}
							if(displace>=0 && displace<RaceCanvas.screenWidth)
							{
								gl.setClip(displace,y,cellWidth-allowance,lineHeight);
								// Cells sit side by side in the sheet, so the glyph's source x is
								// idx*cellWidth plus its blank left columns, which are left out of
								// the clip.
								gl.drawImage(imageSheet,displace-allowance-(idx*cellWidth),y,Graphics.LEFT|Graphics.TOP);
							}
            				displace+=cellWidth-allowance;
            				break;
            		default:            				
            				break;
            	}
            }
            else
            {
                // Characters missing from the charset leave a gap of half a cell, or 6 pixels when
                // cellWidth is not positive.
                if(cellWidth<=0)
                {
                    displace+=6;
                }
                else
                {
                    displace+=cellWidth>>1;
                }
            }
        } // for i
    }

    public char currentChar()
    {
    	// Maps the cursor cell to a character. Example: cursorCol 2 and cursorRow 1 give cell 12,
    	// which is the character at position 22.
    	return defaultCharset.charAt(charIndexBase+cursorIndex());
	}

    public int cursorIndex()
    {
    	// Row-major cell number, with columns cells in each row.
    	return cursorCol+(cursorRow*columns);
	}

    /**
     * This is the width from the last aligned drawText or drawLabel call. It is 0 after wrapped or
     * unaligned drawText.
     */
    public int lastWidth()
    {
    	return textWidth;
    }

	// draws a prepared text line by index, or the character picker for index -1
    public void drawLabel(Graphics gl,int index,int x,int y,int width,int align)
    {
    	int	glyphPos;
    	int allowance;
    	// Index 0, and any negative index other than -1, draws nothing.
    	if(index>0)
	    {
	    	if(align!=0)
	    	{
	    		// measureLine sums the same advances as the loop below, so the line is centred or
	    		// right-aligned by its drawn width.
	    		textWidth=measureLine(index);
	    		if((align&Graphics.HCENTER)==Graphics.HCENTER)
	    		{
	    			x-=(textWidth>>1);
	    		}
	    		if((align&Graphics.RIGHT)==Graphics.RIGHT)
	    		{
	    			x-=textWidth;
	    		}
	    	}
        	int slen=lineCodes[index].length;
	        // Pen offset from x; the loop returns as soon as the pen passes the right edge of the
	        // screen.
	        int displace=0;
	        for(int i=0;i<slen;i++)
	        {
	        	byte code=lineCodes[index][i];
	        	if(code!=(byte)-1)
	        	{
                	displace+=letterSpacing;
            		switch(mode)
            		{
		            	case	1:
        		    			// source x in the font sheet (stored as unsigned byte)
        		    			allowance=glyphTable1[code*3+0];
								if(allowance<0)
								{
        		    				allowance=(glyphTable1[code*3+0]&0x7f)+128;
        			    		}
        		    			// Only the left edge is tested here; passing the right edge ends
        		    			// the whole line after the advance.
        		    			if(x+displace>=-cellWidth)
        		    			{
        			    			gl.setClip(x+displace,y,glyphTable1[code*3+2],lineHeight);
                					gl.drawImage(fontImage1,x+displace-allowance,y-glyphTable1[code*3+1],Graphics.LEFT|Graphics.TOP);
                				}
                				displace+=glyphTable1[code*3+2];
        		    			break;
            		case	2:
            					// source x in the font sheet (stored as unsigned byte)
        		    			allowance=glyphTable2[code*3+0];
        		    			if(allowance<0)
        		    			{
        		    				allowance=(glyphTable2[code*3+0]&0x7f)+128;
        			    		}
        		    			if(x+displace>=-cellWidth)
        		    			{
        			    			gl.setClip(x+displace,y,glyphTable2[code*3+2],lineHeight);
                					gl.drawImage(fontImage2,x+displace-allowance,y-glyphTable2[code*3+1],Graphics.LEFT|Graphics.TOP);
                				}
                				displace+=glyphTable2[code*3+2];
        		    			break;
	            	case	3:
							allowance=0;
							if(glyphOffsets!=null)
								allowance=glyphOffsets[code];
        			        if(x+displace>=0)
        			        {
        			        	gl.setClip(x+displace,y,cellWidth-allowance,lineHeight);
                			    gl.drawImage(imageSheet,x+displace-allowance-(code*cellWidth),y,Graphics.LEFT|Graphics.TOP);
                			}
                				displace+=cellWidth-allowance;
        		    			break;
        		    default:        		    			
        		    			break;
        			}
        		}
        		else
        		{
		            if(cellWidth<=0)
		            {
		                displace+=6;
		            }
        		    else
        		    {
        		        displace+=cellWidth>>1;
        		    }
        		}
                if(x+displace>RaceCanvas.screenWidth)
	            {
	            	return;
        	    }
	        }
	    }
	    else
	    {
	    	switch(index)
	    	{
		        // hardcoded character picker grid
		        case	-1:
			    		int chunkWidth;
			    		int chunkX;
			    		int dispX;
			    		    // Example: screen width 176, marginX 8 and 10 columns give 16-pixel
			    		    // cells, with the first cell centre at x 16.
			    		    chunkWidth=(RaceCanvas.screenWidth-(marginX<<1))/columns;
			    		    int base=charIndexBase;
			    		    chunkX=marginX+(chunkWidth>>1);
			    		    // Three rows of letters, each centred in its cell, drawn from
			    		    // charIndexBase until charLimit. With 10 and 39 that is 29 glyphs, so
			    		    // the last cell of row 2 stays empty.
			    		    for(int row=0;row<3;row++)
			    		    {
			    			    for(int col=0;col<columns;col++)
			    			    {
			    			        if(base<charLimit)
			    			        {
			    			        	glyphPos=glyphTable1[base*3+2];
										allowance=glyphTable1[base*3+0];
										if(allowance<0)
										{
											allowance=(glyphTable1[base*3+0]&0x7f)+128;
										}
										// Centres the glyph using its width from the table.
										dispX=chunkX+(col*chunkWidth)-(glyphPos>>1);					
										gl.setClip(dispX,y+(row*lineHeight),glyphPos,lineHeight);
										gl.drawImage(fontImage1,dispX-allowance,y+(row*lineHeight)-glyphTable1[(base*3)+1],Graphics.TOP|Graphics.LEFT);
										base++;
									}
								}
							}
			    			// button rows
							{
								int	row=3;
								int j=0;
								// Entry numbers used directly in glyphTable1, not looked up
								// through a charset.
								int sortTable[]={75,76,74,77};
								// With 10 columns this draws row 3 at columns 7, 8 and 9, then
								// jumps to row 2 column 9, the cell the letters leave empty, for
								// the fourth entry.
								for(int col=7;col<columns;col++)
						    	{
			        				glyphPos=glyphTable1[sortTable[j]*3+2];
									allowance=glyphTable1[sortTable[j]*3+0];
									if(allowance<0)
									{
										allowance=(glyphTable1[sortTable[j]*3+0]&0x7f)+128;
									}
									dispX=chunkX+(col*chunkWidth)-(glyphPos>>1);					
									gl.setClip(dispX,y+(row*lineHeight),glyphPos,lineHeight);
									gl.drawImage(fontImage1,dispX-allowance,y+(row*lineHeight)-glyphTable1[sortTable[j]*3+1],Graphics.TOP|Graphics.LEFT);
									if(row==3 && col==9)
									{
										row=2;
										col=8;
									}
									j++;
								}
							}

								// Wraps a cursor moved one step out of range, so -1 becomes the
								// last column. Columns 7 and above have a fourth row for the
								// button cells; the others have three rows.
								if(cursorCol<0){ cursorCol+=columns; } cursorCol%=columns;
								if(cursorCol<7)
								{
									if(cursorRow<0){ cursorRow+=3; } cursorRow%=3;
								}
								else
								{
									if(cursorRow<0){ cursorRow+=4; } cursorRow%=4;
								}
								gl.setClip(0,0,RaceCanvas.screenWidth,RaceCanvas.screenHeight);
								{
									// Pulses a grey level: with step 64 it goes 64, 128, 192, then
									// back through 128 and 64 to 0, and up again.
									pulseValue+=pulseStep;
									if (pulseValue>=0x100-pulseStep || pulseValue<=0)
									{
										pulseStep*=-1;
									}
									// Equal red, green and blue bytes give a grey.
									gl.setColor((pulseValue<<0x10)+(pulseValue<<8)+pulseValue);
								}
			        			// cursor marker
								gl.drawRect(chunkX-marginX+(cursorCol*chunkWidth),y-2+(cursorRow*lineHeight),chunkWidth,lineHeight);
								// A second frame inset by one pixel makes the marker two pixels
								// thick; in the 176-pixel example the outer frame starts at x
								// 8+16*cursorCol.
								gl.drawRect(		(chunkX+1)-marginX+(cursorCol*chunkWidth),y-1+(cursorRow*lineHeight),chunkWidth-2,lineHeight-2);
			    		break;
			}
		}
	}

	// width of a string in pixels
	private int measureText(String txt)
    {
    	int scanPos=0;
    	int glyphPos;
        int slen=txt.length();
        for(int i=0,idx;i<slen;i++)
        {
            idx=-1;
            // look up the character in the charset
            char ch=txt.charAt(i);
            do
            {
                idx++;
            }
            while(idx<charCount && ch!=charset.charAt(idx));
            if(idx<charCount)
            {
            	switch(mode)
            	{
                	case	1:
                	case	2:
                			// Modes 1 and 2 read widths from glyphOffsets, so setMode must have
                			// run first. Unknown characters add half a cell, with no 6-pixel
                			// fallback as in drawText.
                			scanPos+=letterSpacing+(glyphOffsets[idx]);
                			break;
                	case	3:
                			glyphPos=0;
                			if(glyphOffsets!=null)
                			{
                				glyphPos=glyphOffsets[idx];
                			}
                			scanPos+=letterSpacing+(cellWidth-glyphPos);
                			break;
                	default:                			
                			break;
                }
            }
            else
            {
            	scanPos+=cellWidth>>1;
            }
        } // for i
        return scanPos;
	}

	// width of a prepared text line in pixels
	public int measureLine(int index)
    {
    	int glyphPos;
        int slen=lineCodes[index].length;
        int scanPos=0;
        for(int i=0;i<slen;i++)
        {
            byte code=lineCodes[index][i];
            // Same sums as measureText, but over the codes stored by the constructor, so there is
            // no charset search.
            if(code!=(byte)-1)
            {
            	switch(mode)
            	{
                	case	1:
                	case	2:
                			scanPos+=letterSpacing+glyphOffsets[code];
                			break;
                	case	3:
                			glyphPos=0;
                			if(glyphOffsets!=null)
                			{
                				glyphPos=glyphOffsets[code];
                			}
                			scanPos+=letterSpacing+(cellWidth-glyphPos);
							break;
            		default:            			
            				break;
                }
            }
            else
            {
            	scanPos+=cellWidth>>1;
            }
        } // for i
        return scanPos;
	}

	public String wrapText(String input,int limit)
    {
        String 	str=new String("");
        int		len;
        int		measured;
        int     temp;
        // Counts output lines: 1, plus one for each inserted break.
        wrappedLineCount=1;
        do
        {
            measured=measureText(input);
            if(measured<=limit)
            {
                // continue jumps to the loop test, which ends the loop because the rest fits.
                continue;
            }
            len=0;
            // move one char, until line gets too long
            do
            {
	        	// Grows the prefix until its width reaches limit; temp keeps that length for the
	        	// case with no blank.
	        	len++;
	        	temp=len;
            }    // do
            
            while(measureText(input.substring(0,len))<limit);
            // look back for '\n' or a blank
            while ((--len)!=0 && input.charAt(len)!=' ' && input.charAt(len)!='\n');
            
	        // With no blank or newline before the break point, the line is cut mid-word at the
	        // length that first reached limit; otherwise it ends just before the blank.
	        if(len==0)
	        {
	           len=temp;
	        }
	        str=new StringBuffer().append(str).append(input.substring(0,len)).append('\n').toString();
	        wrappedLineCount++;
	        // trim drops the blank or newline left at the start of the rest, along with any
	        // trailing spaces.
	        input=input.substring(len).trim();
	    }    // while(measured>limit)
	    while(measured>limit);
	    
	    // The last piece, which fits, is appended without a trailing newline.
	    return new StringBuffer().append(str).append(input).toString();
	}

}
