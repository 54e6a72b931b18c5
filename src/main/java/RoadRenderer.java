/*
 * Draws each frame of a pseudo-3D road into one off-screen image: two scrolling background layers
 * first, then the road one screen row at a time from the horizon down, then the player's car. Row
 * geometry is kept in 16.16 fixed point: xPos and the laneOffset values start at row margin and
 * grow by xStep and laneStep on each row, so widths grow linearly toward the bottom. Track tiles,
 * opponents and car values are read from RacerCanvas.data, and drawRoad writes back steering
 * through applySteer and the boosting flag. The constructor, applyTheme and the loadAsset cases
 * fill the geometry, palette and images that drawRoad reads, so they run before render. Barrier
 * tiles seen in one frame set curveRows and curveDir, which bend the rows of the next frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRenderer
{
    //screen dimension params

    public boolean rendering;
    private int height;
    private int width, halfWidth, roadY, roadHeight, margin, totalHeight;    
    
    /**
     * xPos and the lane arrays hold 16.16 fixed-point values; edgeX is filled in fixed point on
     * each row and then converted in place to pixel x, so its entries are pixels only after that
     * step.
     */
    private int xPos, edgeX[] = new int[8],
            xStep, depthScale, laneStep[] = new int [4], laneOffset[] = new int [4];

    /**
     * curveRows and curveDir carry over between frames: drawRoad reads them while drawing rows and
     * for steering, then recomputes them from this frame's barrier tiles at its end. sideCount and
     * sideRight are reloaded from each row's tile byte.
     */
    int tileData, curveRows = 0, curveDir = 0, curveShift, sideCount, sideRight,
            scrollPos = 0;

    // background images
    private int bgWidth[] = new int [2];
    /**
     * Filled by loadAsset cases 21 and 22; bgWidth is the modulus for background scrolling, so
     * those cases must have run before drawRoad.
     */
    private Image bgImage[] = new Image[2];  

    boolean loaded = false;
    int currentTile, curveIdx;
    private int roadCurve;
    /**
     * rowY is the screen row being filled; rowYBottom mirrors it above the horizon so that a
     * rectangle starting at rowYBottom with height 2*i ends exactly on rowY. The colours are
     * defaults that applyTheme overwrites.
     */
    int rowY, rowYBottom, skyColor = 0xB9DDFF, lineColor = 0x8F8C46,
                grassColorLight = 0xB0B0B0, grassColorDark = 0xA0A0A0,
                rumbleColorDark = 0x909090, rumbleColorLight = 0x808080,
                shoulderColor = 0x707070, white = 0xFFFFFF, redColor = 0xFF2222;

    /**
     * shade scales every colour setPaint applies while shading is on, from 0x50 at the horizon up
     * to a cap of 0xFF.
     */
    int shade, shadeStep = 0;

    //sprite gfx

    private ScaledSprite[] roadsideSprites = new ScaledSprite[9];
    /**
     * Indices 0..2 of both arrays are drawn on raised barrier tiles and indices 3..4 on pole
     * tiles.
     */
    private ScaledSprite[] leftSprites = new ScaledSprite[5], rightSprites = new ScaledSprite[5];
        private ScaledSprite carSprite;
        private Image carImage, carMoveImage;
        private Image[] dirtImages = new Image[3];
            private int carWidth, carFrameHeight, speedLimit = 15;
        /**
         * X offsets for the carMoveImage overlay: the first six are read for frames 0..5, the last
         * six as index 3+frame for frames 3..8.
         */
        private byte[] carFrameOffsets = { 31, 27, 22, 16, 12,  9,
                                           57, 53, 50, 44, 38, 35 };

    private Graphics graphics;
    /**
     * Flipped once per frame; while the car is off the road it lifts carY by one pixel on every
     * other frame.
     */
    private boolean toggle = true;
    private byte dirtFrame = 0;


    String resPath;
    /**
     * Set by loadAsset case 22; from then on loadAsset adds 17 to its index, so indices 0..5
     * reload the theme-dependent images.
     */
    public boolean assetsReady = false;
    private Image buffer;
    
    /**
     * Set by applyTheme to width + halfWidth and passed to ScaledSprite for roadside objects,
     * halved for cases 17..20.
     */
    private int spriteX;
    private int theme, themeIndex;
       
    /**
     * laneStep[s] is (halfWidth/8 << s) per row in 16.16, so laneStep[3] adds up to halfWidth over
     * totalHeight rows; e.g. width 176, height 208 and roadY 104 give totalHeight 106 and
     * laneStep[3] = 5767168/106 = 54407, about 0.83 px per row.
     */
    RoadRenderer(int w, int h, int roadY)
    {
        height = h; width = w;
        halfWidth = w >> 1;                        
        
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();

            // Assets are read from a folder named after RaceCanvas.screenWidth.
            resPath = "/"+RaceCanvas.screenWidth+"/";        
        this.roadY = roadY;
        // margin offsets the row counter: the loop runs i from margin to roadHeight+margin-1, so
        // the top road row already has margin steps of lane width instead of zero.
        margin = 2;
        roadHeight = height - roadY; totalHeight = roadHeight + margin;
        depthScale = halfWidth << 13;
        for (int i = 0; i < 4; i++)
        {
            laneStep[i] = (depthScale << i) / (totalHeight);
        }
    }

    /**
     * Sets shadeStep, spriteX, theme and themeIndex, which drawRoad and loadAsset cases 14..22
     * read, and initialises the track data, so it has to run before them.
     */
    public void applyTheme()
    {
        // 0xFF00/roadHeight makes (i*shadeStep)>>8 rise by about 255 across the road; e.g.
        // roadHeight 104 gives 627, so row 2 adds 4 and the shade hits the 0xFF cap at row 72.
        shadeStep = 0xFF00 / roadHeight;
        spriteX = width + halfWidth;
        RacerCanvas.data.selectTrack(roadHeight + margin);
        RacerCanvas.data.initTrack();

        theme = RacerCanvas.data.trackTheme;

            // Themes 3, 4 and 5 share the roadside sprite files of theme 1; the background files
            // still use theme itself.
            themeIndex = (theme > 2 && theme < 6) ? 1 : theme;

        // Only lineColor, rumbleColorLight and shoulderColor differ between cases; the other three
        // colours are reset to the same values every time.
        switch( theme )
        {
            case 2:
                    lineColor = 0xCC8A47;
                    grassColorLight = 0xB0B0B0;
                    grassColorDark = 0xA0A0A0;
                    rumbleColorDark = 0x909090;
                    rumbleColorLight = 0xB08050;
                    shoulderColor = 0xA07040;
                    break;
            case 3:
                    lineColor = 0x6F6C26;
                    grassColorLight = 0xB0B0B0;
                    grassColorDark = 0xA0A0A0;
                    rumbleColorDark = 0x909090;
                    rumbleColorLight = 0x606060;
                    shoulderColor = 0x505050;
                    break;
            case 6:
                    lineColor = 0xC9D9EA;
                    grassColorLight = 0xB0B0B0;
                    grassColorDark = 0xA0A0A0;
                    rumbleColorDark = 0x909090;
                    rumbleColorLight = 0x9A9AAE;
                    shoulderColor = 0x7C7C93;
                    break;
            default:
                lineColor = 0x8F8C46;
                grassColorLight = 0xB0B0B0;
                grassColorDark = 0xA0A0A0;
                rumbleColorDark = 0x909090;
                rumbleColorLight = 0x808080;
                shoulderColor = 0x707070;
                break;
        }
    }
    
    /**
     * Returns the same off-screen image on every call, redrawn in place.
     */
    public Image render()
    {   
        rendering = true;

        drawRoad();
            
        rendering = false;        
        
        //buffered frame
        return buffer;
    }    

    /**
     * Draws the whole frame into buffer; when playerIndex is -1 it also steers, sets the boosting
     * flag and draws the player's car.
     */
    private void drawRoad()
    {        
        graphics.setClip( 0, 0, width, height);
             
        // car sprite position on the screen

        int carX;
            // carX is taken before the rows are drawn and compared against the bottom row's road
            // edges after the loop.
            carX = halfWidth + (RacerCanvas.data.getValue((byte) 2) >> 4); // car position in tracking mode
        
        if (RacerCanvas.data.playerIndex == -1)
        {
            // Unary minus binds before >>, so this is (-value)>>2, which rounds toward negative
            // infinity.
            roadCurve = -RacerCanvas.data.getValue((byte) 2) >> 2; 
        }
        else
        {
            roadCurve = -RacerCanvas.data.getHeading(RacerCanvas.data.playerIndex) >> 2;
        }
        
        // Spreads roadCurve pixels over totalHeight rows in 16.16; e.g. roadCurve -20 with
        // totalHeight 106 gives -1310720/106 = -12365, so the bottom row sits about 20 px left of
        // the horizon centre.
        xStep = (roadCurve << 16) / totalHeight;
                
            // xPos and laneOffset start at row margin, matching the first loop index.
            xPos = (halfWidth << 16) + margin * xStep;

            //compute lane lines x offsets per individual row
        for (int s = 0; s < 4; s++)
        {
            laneOffset[s] = margin * laneStep[s];
        }

        toggle = !toggle;
            // parallax for sky
            scrollPos = RacerCanvas.data.distance >> 2;
            // The sky layer moves at scrollPos>>4 and the horizon layer at scrollPos>>3, twice as
            // fast; Java's % keeps the sign of a negative distance, hence the correction that
            // follows.
            int bgOffsetX = (scrollPos >> 4) % bgWidth[0];
        if ( bgOffsetX < 0 ) bgOffsetX += bgWidth[0];

            //sky + background
            graphics.drawImage(bgImage[0], bgOffsetX, 0, graphics.LEFT|graphics.TOP);
            // The left-anchored and right-anchored copies meet at bgOffsetX, so the strip stays
            // covered wherever the seam falls as long as the image is at least as wide as the
            // screen.
            graphics.drawImage(bgImage[0], bgOffsetX, 0, graphics.RIGHT|graphics.TOP);

            bgOffsetX = (scrollPos >> 3) % bgWidth[1];
        if ( bgOffsetX < 0 ) bgOffsetX += bgWidth[1];

            // horizon layer
            graphics.drawImage(bgImage[1], bgOffsetX, roadY, graphics.LEFT|graphics.BOTTOM);
            graphics.drawImage(bgImage[1], bgOffsetX, roadY, graphics.RIGHT|graphics.BOTTOM);

            // Unshaded, the road area gets one fill in lineColor; shaded, each row gets its own
            // line in the loop because the shade changes per row.
            if (!(RaceCanvas.shadingEnabled))
            {
                setPaint(lineColor);
                graphics.fillRect( 0, roadY, width, roadHeight );
            }        
  
    //------- MAIN LOOP ---------//
            int prevRowTileOffset = -1;
            // currentTile keeps the bottom row's tile after the loop, and drawCarSprite reads it.
            currentTile = -1;
            
            // barrierTiles counts raised tiles with barriers, barrierSide keeps the last one's side
            // and barrierCount its barrier count. After the loop these set the curvature for the
            // next frame.
            int barrierTiles=0, barrierSide=0, barrierCount = 0;
        
        // Rows run from the horizon down, so nearer rows and their sprites are drawn after, and
        // over, farther ones.
        for(int i = margin; i < roadHeight + margin; i++)
        {
            //current road side edges/ borders
            edgeX[0] = xPos - (laneOffset[3] * 3); edgeX[1] = xPos + (laneOffset[3] * 3);
            // With laneOffset[0] about an eighth and laneOffset[2] about half of laneOffset[3],
            // edges 0/1 sit 3, 2/3 about 3.125, 4/5 about 3.625 and 6/7 4 times laneOffset[3] from
            // the centre; e.g. width 176, height 208, roadY 104, no curve, row 20: laneOffset[3]
            // is 1088140 and edges 0 and 1 become x 38 and 137.
            edgeX[2] = edgeX[0] - laneOffset[0]; edgeX[3] = edgeX[1] + laneOffset[0];
            edgeX[4] = edgeX[2] - laneOffset[2]; edgeX[5] = edgeX[3] + laneOffset[2];
            edgeX[6] = xPos - (laneOffset[3] * 4); edgeX[7] = xPos + (laneOffset[3] * 4);
            

            // rowY runs from roadY down to height-1.
            rowY = roadY + i - margin; rowYBottom = roadY - i - margin;
            //get level tile offset
                        		
            if (RacerCanvas.data.playerIndex == -1)
            {
                // With playerIndex -1 the plain lookup is used, otherwise the one for that player.
                currentTile = RacerCanvas.data.getSectionDelta(i);
            }
            else
            {
                currentTile = RacerCanvas.data.getSectionDeltaAt(i, RacerCanvas.data.playerIndex);
            }
        
            // Barrier and roadside sprites are drawn only on tiles where this is 0, one tile in
            // every levelCount.
            int spritePhase = currentTile % ( RaceCanvas.levelCount );            
            // True on the first row of each new tile, so per-tile objects are drawn once instead
            // of on every row the tile covers.
            boolean defaultRow = prevRowTileOffset == currentTile ? false : true;
                        //retrieve information from tile
            tileData = RacerCanvas.data.getTrackCell(currentTile);
                        // Tile byte: bit 7 raised, bit 6 barrier side, bits 4-5 barrier count,
                        // bits 0-3 decoration; the flat value 0xC0 also has bit 7 set and a count
                        // of 0.
                        boolean tileIsFlat = (tileData == 0xC0) ? true : false;
                        boolean tileRaised = ((tileData & 0x80) >> 7 == 1) ? true : false;
                        sideCount = (tileData & 0x30) >> 4; // number of barriers on the one side of road
                        sideRight = (tileData & 0x40) >> 6; // barriers' side indicator
                // barrierCount is overwritten on every raised tile's first row, even with a count
                // of 0, while barrierSide and barrierTiles change only for nonzero counts.
                if (defaultRow && tileRaised)
                {
                    barrierCount = sideCount;
                    if(barrierCount > 0)
                    {
                        barrierSide = sideRight; barrierTiles++;
                    }
                }
            // From here on tileData holds only the decoration nibble.
            tileData &= 0xF;              

                        // Rows deeper than curveRows read shiftTable[0].
                        int targetIdx = curveRows - i;
                        // E.g. with curveRows 8, row 2 reads shiftTable[6] and row 8 onward reads
                        // shiftTable[0]; since curveRows is capped at 88 and i starts at 2, the
                        // index never exceeds 86.
                        curveIdx = (targetIdx < 0) ? 0 : targetIdx;
                        int curve = RacerCanvas.data.shiftTable[curveIdx];
                            // curveDir is -1, 0 or 1, so curveShift is the table value mirrored,
                            // kept or zeroed, in whole pixels.
                            curveShift = (curve * curveDir);
        
            //add horizontal displacement (+ sprite end pos)
            for (int k = 0; k < edgeX.length; k++)
            {
                // Converts each edge from 16.16 to pixels and adds the curve; later draws offset
                // from xPos repeat this as curveShift + (value>>16).
                edgeX[k] = curveShift + (edgeX[k] >> 16);                        
            }
                   
            
            //set base shading
            shade = 0x50 + ((i * shadeStep) >> 8);
            // Computed before any setPaint on this row, since setPaint scales by it.
            if (shade > 0xFF) shade = 0xFF;

            // shaded mode: background is painted row by row
                if (RaceCanvas.shadingEnabled)
            {
                // Repaints this row's background strip at the row's own shade.
                setPaint(lineColor);
                graphics.drawLine(0, rowY, width, rowY);
            }
            
            // draw ground
                if (currentTile % 2 == 0) setPaint(grassColorLight);
                else
                    setPaint(grassColorDark);                                                

            // start tile - mark position (START)
            if (currentTile == 0 && prevRowTileOffset != -1 && prevRowTileOffset != currentTile)
            {
                // Runs only on the first row where tile 0 begins; if tile 0 already covers the top
                // drawn row, prevRowTileOffset is -1 and nothing is marked. The posts go from rowY
                // up to rowYBottom, and white stays current, so the band below is white too unless
                // the border block changes the paint.
                setPaint(white); // white
                //first white line - left lane
                if (edgeX[1] > 0) graphics.drawLine(edgeX[0], rowY, edgeX[0], rowYBottom);
                //second white line - right lane
                if (edgeX[0] < width) graphics.drawLine(edgeX[1], rowY, edgeX[1], rowYBottom);
                //draw side sign
                roadsideSprites[8].draw( graphics, i, edgeX[0], rowYBottom );
                // Two copies of the sign sprite: one at the left road edge and one at the road
                // centre.
                roadsideSprites[8].draw( graphics, i, curveShift + (xPos>>16), rowYBottom );                
            }

            // draw borders
            if (tileData == 0x08)
            {
                    // A decoration nibble of exactly 8 draws a band of height i above rowYBottom,
                    // then side fills from rowYBottom to rowY outside edgeX[6] and edgeX[7],
                    // pushed out by one laneOffset[3].
                    if (currentTile % 2 == 0) setPaint(shoulderColor);
                    else
                        setPaint( rumbleColorLight );

                graphics.fillRect( 0, rowYBottom - i, width, i);
                //left brink
                if (edgeX[6] - (laneOffset[3] >> 16) > 0) graphics.fillRect(0, rowYBottom, edgeX[6] - (laneOffset[3] >> 16), i << 1);
                // right brink
                if (edgeX[7] + (laneOffset[3] >> 16) < width)
                {
                    graphics.fillRect( edgeX[7] + (laneOffset[3] >> 16), rowYBottom, width - edgeX[7] + (laneOffset[3] >> 16), i << 1);

                }

                // Sets the paint the asphalt band is drawn in on border rows.
                if (currentTile % 2 == 0) {
                        setPaint(rumbleColorDark);
                }
                else setPaint(grassColorDark);
            }
                                    
            // Clamped after the border fills so the band stays on screen; these clamped values are
            // what the car check after the loop reads. The band uses whatever paint is current:
            // the tile-parity grass shade, or what the start or border block set.
            if (edgeX[0] < 0) edgeX[0] = 0;
            if (edgeX[1] > width) edgeX[1] = width;

            // main road
            if (edgeX[0] < edgeX[1]) graphics.drawLine(edgeX[0], rowY, edgeX[1], rowY); // draw main (asphalt) lane
                        
            //draw white markers lane
            setPaint(white);

                // lane lines
                if (edgeX[0] > 0) graphics.drawLine(edgeX[2], rowY, edgeX[0], rowY);
                
                // Tile 0 and flat tiles get no centre dash or right stripe; even tiles get a
                // centre dash laneOffset[0] wide, so dashes alternate tile by tile.
                if (tileIsFlat == false && currentTile != 0) {
                    if (currentTile % 2 < 1)  graphics.drawLine(curveShift + ((xPos + (laneOffset[0] >> 1)) >> 16), rowY, curveShift + ((xPos - (laneOffset[0] >> 1)) >> 16), rowY);
                    if (edgeX[1] < width) graphics.drawLine(edgeX[1], rowY, edgeX[3], rowY);
                }                
                
                
            //draw markers (optional)
            if (tileIsFlat == false && tileRaised == true && tileData != 0x08)
            {
                // Raised, non-flat, non-border rows get a strip between edgeX[4] and edgeX[2] or
                // between edgeX[5] and edgeX[3], white and red alternating by tile.
                if (currentTile % 2 == 0) setPaint(white);
                else
                    setPaint(redColor);                                
                
                int png = 0;

                int modValue = (currentTile % sideCount);

                if (sideRight == 0) // draw left side
                {
                    graphics.drawLine(edgeX[4], rowY, edgeX[2], rowY);
                    // A count of 3 draws sprite 0 at the far outer edge and lowers sideCount to 2,
                    // so the second sprite index is at most 2; modValue was taken before that
                    // change.
                    if (defaultRow && spritePhase == 0)
                    {
                        // draw left crash barrier
                        if (sideCount == 3)
                        {
                            leftSprites[0].draw( graphics, i, edgeX[7], rowY);
                            sideCount -= 1;
                        }

                        png = sideCount;

                        // The sum is shifted as a whole because + binds before >>; with
                        // laneOffset[2] about half of laneOffset[3], the sprite lands about
                        // 6*laneOffset[3] right of centre.
                        if (modValue == 0 && spritePhase == 0)
                            leftSprites[png].draw( graphics, i, curveShift + (xPos + (laneOffset[3]<<2) + (laneOffset[2]<<2) >> 16), rowY );
                    }
                }
                else // right side
                {
                    graphics.drawLine(edgeX[5], rowY, edgeX[3], rowY);

                    if (defaultRow && spritePhase == 0)
                    {
                        if (sideCount == 3)
                        {
                            rightSprites[0].draw( graphics, i, edgeX[6], rowY);
                            sideCount -= 1;
                        }

                        png = sideCount;

                        // Mirror of the left branch, about 6*laneOffset[3] left of centre.
                        if (modValue == 0)
                            rightSprites[png].draw( graphics, i, curveShift + (xPos - (laneOffset[3]<<2) - (laneOffset[2]<<2) >> 16), rowY );
                    }

                }

            }

            // draw grass track
            if (tileIsFlat)
            {
                    // Flat tiles: a strip from the right road edge to the screen edge, then a
                    // block right of edgeX[7] from rowYBottom to rowY, darker on even tiles.
                    setPaint(grassColorLight); // long grass
                graphics.drawLine( edgeX[1] , rowY, width, rowY);
                
                if (currentTile % 2 == 0) setPaint(grassColorDark);

                graphics.fillRect(edgeX[7], rowYBottom, (width - edgeX[7]), i<<1);

                setPaint(white);
                
                // Tiles at 1 mod 4 get white ticks right of centre and tiles at 3 mod 4 mirrored
                // ticks on the left; the longer line joining them is drawn only on the tile's
                // first row.
                if (currentTile % 4 == 1 )
                {
                        if (defaultRow)
                        {
                            graphics.drawLine( curveShift +((xPos +laneOffset[2]) >> 16), rowY,
                        curveShift + ((xPos + laneOffset[3] + laneOffset[3]) >> 16), rowY);
                    }
                        // Two ticks laneOffset[0] long, at laneOffset[2] and at 2*laneOffset[3]
                        // from centre, repeated on every row of the tile.
                        graphics.drawLine( curveShift +((xPos +laneOffset[2]) >> 16), rowY,
                        curveShift + ((xPos + laneOffset[2] + laneOffset[0]) >> 16), rowY);

                        graphics.drawLine( curveShift +((xPos + laneOffset[3] + laneOffset[3]) >> 16), rowY,
                        curveShift + ((xPos + laneOffset[3] + laneOffset[3] - laneOffset[0]) >> 16), rowY);

                }
                else if (currentTile % 4 == 3 )
                {
                        if (defaultRow)
                        {
                            graphics.drawLine( curveShift +((xPos - laneOffset[2]) >> 16), rowY,
                        curveShift +((xPos - laneOffset[3] - laneOffset[3]) >> 16), rowY);
                    }

                        graphics.drawLine( curveShift +((xPos - laneOffset[2]) >> 16), rowY,
                        curveShift + ((xPos - laneOffset[2] + laneOffset[0]) >> 16), rowY);

                        graphics.drawLine( curveShift +((xPos - laneOffset[3] - laneOffset[3]) >> 16), rowY,
                        curveShift + ((xPos - laneOffset[3] - laneOffset[3] + + laneOffset[0]) >> 16), rowY );
                }

            }

            //draw roadside sprites (trees, poles)
            if (defaultRow && spritePhase == 0)
            {
                int png;
                int sideIndex;

                // draw trees
                if (!tileIsFlat && (tileData & 0xC) == 0)
                {
                    // Up to four columns per side, 4*laneOffset[2] (about 2*laneOffset[3]) apart
                    // and starting 5*laneOffset[3] out; with barriers present the two inner
                    // columns are skipped. base turns twice per column whether or not a side
                    // draws, so tile 4 uses sprites 1,3,1,3 on the left and 2,0,2,0 on the right.
                    int base = (currentTile % 4);
                    int step = (laneOffset[2] << 2);

                    for (int k = ((sideCount > 0) ? 2 : 0); k < 4; k++)
                    {

                        base += 1; base %= 4; // rotate

                        // Bit 0 enables the left columns and bit 1 the right ones.
                        sideIndex = (tileData & 0x1);
                        png = (tileData & 0x2);

                        if (sideIndex == 1)
                        roadsideSprites[base].draw( graphics, i, curveShift + (( xPos - (laneOffset[3] * 5) - (step * k) ) >> 16), rowY );

                        base += 1; base %= 4; // rotate

                        if (png == 2)
                            roadsideSprites[base].draw( graphics, i, curveShift + (( xPos + (laneOffset[3] * 5) + (step * k) ) >> 16), rowY );
                    }
                }

                // draw poles/markers
                    // 0x04 - single bit, marker exists
                    if (defaultRow && (tileData & 0x4) == 0x4)
                    {
                        // Poles need bit 2 and trees need bits 2 and 3 clear, so the two never
                        // share a row; bit 3 picks the left side and the low two bits pick the
                        // sprite.
                        int sprOffs = tileData & 0x3;
                        boolean gameStarted = true;
                            // While countdown is above 0, the sprOffs 0 pole is hidden.
                            if ( sprOffs == 0 && RacerCanvas.data.countdown > 0 ) gameStarted = false;

                        if ((tileData & 0x8) == 8) // left side
                        {
                                // sprOffs 0 and 1 draw leftSprites 3 and 4 at edgeX[4]; 2 and 3
                                // draw roadsideSprites 6 and 7 at edgeX[6]; the right branch
                                // mirrors this at edgeX[5] and edgeX[7].
                                if (sprOffs < 2)
                                {
                                    if (gameStarted) leftSprites[3 + sprOffs].draw(graphics, i, edgeX[4], rowY);
                                }
                                else
                                {
                                    roadsideSprites[4 + sprOffs].draw(graphics, i, edgeX[6], rowY);
                                }
                        }
                        else
                        {
                                if (sprOffs < 2)
                                {
                                    if (gameStarted) rightSprites[3 + sprOffs].draw(graphics, i, edgeX[5], rowY);
                                }
                                else
                                {
                                    roadsideSprites[4 + sprOffs].draw(graphics, i, edgeX[7], rowY);
                                }
                        }
                    }
            }

            //draw AI object [OPPONENTS]
                if ( !RacerCanvas.data.qualifying )                
                for (int k = 0; k < 5; k++)
                {
                    // Each of the five opponents is drawn on the row getCarValue reports. Its
                    // lateral offset is scaled by i/256, so it widens toward the bottom.
                    if (RacerCanvas.data.getCarValue(k, 6) == i)
                    {
                                // The frame is chosen per opponent index before each draw, so
                                // every opponent keeps its own look.
                                carSprite.showFrame(k);
                                carSprite.draw( graphics, i, curveShift + (xPos >> 16)  + ((RacerCanvas.data.getHeading(k) * i ) >> 8), rowY );
                    }
                }
            
            //apply changes, compute next iteration (row)
            
            for (int s = 0; s < 4; s++)
            {
                // Advances to the next row: lane widths grow by laneStep and the centre drifts by
                // xStep.
                laneOffset[s] += laneStep[s];
            }

            prevRowTileOffset = currentTile;
            
            xPos += xStep;            
         }
               
        if (RacerCanvas.data.playerIndex == -1)
        {
            // curveRows and curveDir still hold the values this frame was drawn with, since they
            // are recomputed only after this block; e.g. curveRows 12, curveDir -1 and value 1 of
            // 64 give (-768)>>7 = -6.
            int cur = curveRows * curveDir;
            int xThreshold = (cur * RacerCanvas.data.getValue((byte) 1)) >> 7;
            RacerCanvas.data.applySteer( xThreshold );
            
            //borders checking

                    if (!((carX - (carWidth >> 1)) >= edgeX[0] && (carX + (carWidth >> 1)) <= edgeX[1]))
            {
                    // Set when either half of the car's width passes the bottom row's clamped road
                    // edges; the flag drives the jiggle, dirt and sound below.
                    RacerCanvas.data.boosting = true;
            }
            else
                RacerCanvas.data.boosting = false;

            //draw car sprite      
                boolean dirt = false;
                // The car is drawn bottom-anchored, so placing carY 4 px below the screen hides
                // its lowest 4 px.
                int carY = height + 4;

                    // Dirt appears only while value 1 is positive; each of the two conditions
                    // advances dirtFrame, so it can step twice in one frame.
                    if (RacerCanvas.data.getValue((byte) 1) > 0) {
                        if (RacerCanvas.data.boosting)
                        {
                            if (this.toggle) carY -= 1;
                            dirt = true; // dirt off the road
                            dirtFrame++; dirtFrame %= 3;

                                RaceCanvas.playSound(7);
                        }
                    
                        if ( RacerCanvas.data.getValue((byte) 3) == 0)
                    {
                        dirt = true; dirtFrame++; dirtFrame %= 3;
                    }
                }                
                
                    // (value2 + 0x100) >> 9 divides by 512, rounding to nearest; e.g. value 5 of 4
                    // and value 2 of 700 give 4 - 1 = 3, and drawCarSprite clamps the result to
                    // 0..8.
                    int offs = RacerCanvas.data.getValue((byte) 5) - (RacerCanvas.data.getValue((byte) 2) + 0x100 >> 9);
                drawCarSprite( offs, carX, carY );
                
                if (dirt) {
                    graphics.drawImage(dirtImages[dirtFrame], carX, carY - 2, graphics.BOTTOM|graphics.HCENTER);
                }
        }        
        
        //set new road curvature

        curveRows = (barrierTiles << barrierCount);
        // curveRows is barrierTiles shifted by the last raised tile's barrierCount, e.g. 3 tiles
        // with count 2 give 12 rows; side 0 becomes direction -1, side 1 becomes 1, and zero rows
        // give 0. The 88 cap keeps shiftTable indexes at most 86.
        curveDir = barrierSide;

        if (curveRows != 0)
        {
            curveDir = (curveDir == 0) ? -1 : 1;
        }
        else
        {
            curveDir = 0;
        }

        if (curveRows > 88) curveRows = 88;
    }
      

    /**
     * Frames are stacked in carImage, each carFrameHeight tall; anchoring the image bottom at y +
     * frame*height inside a clip of rows y-height..y shows strip 8-frame from the top, so frame 0
     * shows the bottom strip and frame 8 the top.
     */
    private void drawCarSprite( int frame, int x, int y )
    {
        if(frame > 8) frame = 8;
        if(frame < 0) frame = 0;

        graphics.setClip( x - (carWidth >> 1), y - carFrameHeight, carWidth, carFrameHeight);
        
        graphics.drawImage(carImage, x, y + (frame * carFrameHeight), graphics.BOTTOM|graphics.HCENTER);

        // The clip is reset before the overlays so they can reach past the car frame.
        graphics.setClip(0, 0, width, height);
        // The overlay follows the parity of the bottom row's tile, so it shows and hides as tiles
        // scroll by; frames 3..5 draw both offsets, lower frames only the first, higher frames
        // only the second.
        if (currentTile % 2 == 0)
        {
            if(frame > 2)
            graphics.drawImage(carMoveImage, x - (carWidth >> 1) + carFrameOffsets[3+frame],
                                           y - carFrameHeight + 11, graphics.LEFT|graphics.TOP);

            if (frame < 6)
            graphics.drawImage(carMoveImage, x - (carWidth >> 1) + carFrameOffsets[frame],
                                           y - carFrameHeight + 11, graphics.LEFT|graphics.TOP);
        }
    }    
    
    /**
     * With shading on, each channel is scaled by shade/256; e.g. 0xB0 at shade 0x80 becomes 0x58,
     * and even shade 0xFF turns 176 into 175.
     */
    private void setPaint(int color)
    {
        graphics.setColor(color);

        if (RaceCanvas.shadingEnabled)
        {
            int r = (graphics.getRedComponent() * shade) >> 8;
            int g = (graphics.getGreenComponent() * shade) >> 8;
            int b = (graphics.getBlueComponent() * shade) >> 8;

            graphics.setColor(r, g, b);
        }
    }

    /**
     * Loads exactly one asset per index; exceptions are caught and printed and leave that field
     * unchanged. Case 13 reads carImage, so case 11 has to come first, and cases 14..22 use values
     * set by applyTheme.
     */
    public void loadAsset( int index )
    {
            // After case 22, indices 0..5 map to cases 17..22; larger indices then match no case
            // and do nothing.
            if (assetsReady) index += 17;

            try
        {
            switch(index)
            {
            //SPRITES:

                        case 0: // road side / crash-barrier objects
                                    leftSprites[0] = new ScaledSprite( resPath + "lobj0.png", margin, roadHeight, 0 );
                                    leftSprites[0].centeredX = true;
                                    break;
                    case 1:
                                     rightSprites[0] = new ScaledSprite( resPath + "robj0.png", margin, roadHeight, 0 );
                                     rightSprites[0].centeredX = true;                 
                                break;
                    case 2:
                                     leftSprites[1] = new ScaledSprite( resPath + "lobj1.png", margin, roadHeight, 0 );
                                     leftSprites[1].centeredX = true;
                                break;
                    case 3:
                                     rightSprites[1] = new ScaledSprite( resPath + "robj1.png", margin, roadHeight, 0 );
                                     rightSprites[1].centeredX = true;
                                break;
                    case 4:
                                     leftSprites[2] = new ScaledSprite( resPath + "lobj2.png", margin, roadHeight, 0 );
                                     leftSprites[2].centeredX = true;
                                 break;
                    case 5:
                                     rightSprites[2] = new ScaledSprite( resPath + "robj2.png", margin, roadHeight, 0 );
                                     rightSprites[2].centeredX = true;
                                break;
                    case 6:
                                     leftSprites[3] = new ScaledSprite( resPath + "lobj3.png", margin, roadHeight, 0 );
                                     leftSprites[3].centeredX = true;
                                break;
                    case 7:
                                     rightSprites[3] = new ScaledSprite( resPath + "robj3.png", margin, roadHeight, 0 );
                                     rightSprites[3].centeredX = true;
                                break;
                    case 8:
                                     leftSprites[4] = new ScaledSprite( resPath + "lobj4.png", margin, roadHeight, 0 );
                                     leftSprites[4].centeredX = true;
                                break;
                    case 9:
                                     rightSprites[4] = new ScaledSprite( resPath + "robj4.png", margin, roadHeight, 0 );
                                     rightSprites[4].centeredX = true;
                                break;


                case 10:
                                    carSprite = new ScaledSprite( resPath + "racer.png", margin, roadHeight, halfWidth+8);
                                    carSprite.centeredX = true;
                                     
                                    carSprite.loadFrames(resPath + "r", 5, 13, 0);
                                    break;
                    case 11:
                                    carImage = Image.createImage(resPath + "car0.png");
                                    break;
                    case 12:
                                    for (int k = 0; k < 3; k++)
                                        dirtImages[k] = Image.createImage( resPath + "dirt_" + (k+1) + ".png" );
                                    break;
                    case 13:
                                    carMoveImage = Image.createImage(resPath + "car_move.png");
                                    carWidth = carImage.getWidth();
                                    // carImage holds 9 frames stacked vertically, matching the
                                    // 0..8 clamp in drawCarSprite.
                                    carFrameHeight = carImage.getHeight() / 9;
                                    break;

                    // scaled roadside objects
                    case 14:
                                      // Cases 14..16 are sized with spriteX and cases 17..20 with
                                      // half of it; 17..22 depend on theme, which is why only they
                                      // are reloaded once assetsReady is set.
                                      roadsideSprites[6] = new ScaledSprite( resPath + "o06.png", margin, roadHeight, spriteX );
                                      roadsideSprites[6].rightAligned = true;
                                    break;
                    case 15:
                                    roadsideSprites[7] = new ScaledSprite( resPath + "o07.png", margin, roadHeight, spriteX );
                                    break;
                    case 16:
                                    roadsideSprites[8] = new ScaledSprite( resPath + "o08.png", margin, roadHeight, spriteX );
                                    break;

                case 17:
                                roadsideSprites[0] = new ScaledSprite( resPath+"o"+themeIndex+"0.png", margin, roadHeight, spriteX>>1 );
                                roadsideSprites[0].centeredX = true;
                                break;
                case 18:
                                roadsideSprites[1] = new ScaledSprite( resPath+"o"+themeIndex+"1.png", margin, roadHeight, spriteX>>1 );
                                roadsideSprites[1].centeredX = true;
                                break;
                case 19:
                                roadsideSprites[2] = new ScaledSprite( resPath+"o"+themeIndex+"2.png", margin, roadHeight, spriteX >> 1 );
                                roadsideSprites[2].centeredX = true;
                                break;
                case 20:
                                roadsideSprites[3] = new ScaledSprite( resPath+"o"+themeIndex+"3.png", margin, roadHeight, spriteX >> 1 );
                                roadsideSprites[3].centeredX = true;
                                break;

                case 21:
                                 // background

                                bgImage[0] = Image.createImage( resPath+"bg"+theme+"0.png" );
                                bgWidth[0] = bgImage[0].getWidth();
                                break;
                case 22:
                                bgImage[1] = Image.createImage( resPath+"bg"+theme+"1.png" );
                                bgWidth[1] = bgImage[1].getWidth();

                                assetsReady = true;
                                break;
                }
                
            }
            catch (Exception e) {
                System.out.println("Error (RacerRoad // Constructor) : "+e);
            }
    }             
    
}
