/*
 * Keeps the state of one race and the stored game settings. The player car lives in carValues and
 * five AI cars in carData, eight ints per car. tick advances the player, then updateCars moves
 * each AI car, times its finish and counts the cars ahead to set raceRank, then resolveCollisions
 * pushes overlapping cars apart. Positions use units where one trackGrid cell spans 128, and the
 * grid comes from loadTrack, so selectTrack must run before reset. The static settings, best times
 * and names round-trip through one record of a record store via saveSettings and loadSettings.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameData{

  /*************************
    Constructor
  **************************/

  public GameData(){
 
    // A third of the screen width times 16, e.g. width 240 gives 80 << 4 = 1280. The field is
    // static, so the most recently constructed instance sets it for all of them.
    steerLimit = ((RaceCanvas.screenWidth / 3) << 4);
  }

  /*************************
    Class Variables
  **************************/
 

  //car data
  private int[] carData = new int[200];
  //[0]=position
  //[1]=speed
  //[2]=heading (side-offset)
  //[3]=timer from race start
  //[6]=section the car is in
  //[7]=ai mode


  private int angleDelta = 0;
  /**
   * Scratch values for the section search at the end of updateCars, together with angleDelta: the
   * offsets from angleCurrent to the start and end of the section being tested.
   */
  private int angleDeltaEnd = 0;

  //used to mark the offset from the beginning of data for a car
  private int carBase = 0;  

  /**
   * Start time in ms for each AI car; later negative deltas push it forward, and it is reset on
   * every tick while the car is still behind zero.
   */
  private long carStartTimes[] = new long[5];

  /**
   * Finish time per AI car in hundredths of a second (ms / 10); 0 means it has not finished yet.
   */
  public int[] lapTimes = new int[5];
  /**
   * Finishing order per AI car, counted from 0 through lapCount.
   */
  public int[] lapOrder = new int[5];
  private int lapCount = 0;
  /**
   * These settings and the two track bytes are stored as bytes 0 to 4 of the save record.
   */
  public static byte soundSetting = 0;
  public static byte difficulty = 1;
  public static byte musicSetting = 2;
  private static int steerLimit;
  /**
   * Player car: [0] position, [1] speed, [2] side offset, [3] ms since crossing zero, [4] last
   * applySteer input, [5] gear, held in 2..6 by the steer methods and pulled toward 4 by
   * relaxGear.
   */
  private int carValues[] = new int[8];
  /**
   * After each tick this is 1 plus the number of AI cars ahead of the player.
   */
  public int raceRank = 6;
  /**
   * -1 measures sections from the player; an AI index makes that car the reference for sections
   * and for the distance shifts in updateCars.
   */
  public int playerIndex = -1;

  private long startTimeMillis;
  /**
   * While set, the player's speed is held near half the speed limit.
   */
  public boolean boosting = false;
  /**
   * Qualifying starts the player at rank 1 and skips collisions.
   */
  public boolean qualifying = false; 

  private int[] physicsParams = new int[4]; //holds physics values
  
  //the gradients for the positioning of the sectionlines
  short[] angleTable = {0,338,536,676,785,874,949
    ,1014,1072,1123,1170,1212,1251,1288,1321,1353,1382
    ,1410,1437,1462,1485,1508,1530,1550,1570,1590,1608
    ,1626,1643,1659,1675,1691,1706,1720,1735,1748,1762
    ,1775,1787,1800,1812,1824,1835,1846,1857,1868,1878
    ,1889,1899,1909,1918,1928,1937,1946,1955,1964,1972
    ,1981,1989,1998,2006,2014,2021,2029,2036,2044,2051
    ,2058,2065,2072,2079,2086,2093,2099,2106,2112,2119
    ,2125,2131,2137,2143,2149,2155,2161,2167,2173,2178
    ,2184,2189,2195,2200,2206,2211,2216,2221,2226,2231
    ,2236,2241,2246,2251,2256,2261,2265,2270,2275,2279
    ,2284,2288,2293,2297,2302,2306,2310,2314,2319,2323
    ,2327,2331,2335,2339,2343,2347,2351,2355,2359,2363  
    ,2367
  };//the list of all positions

  /**
   * One cell per 128 position units; updateCars reads speed-limit and side bits from the high bits
   * of each cell.
   */
  private short trackGrid[];
  
  byte[] shiftTable =
  {0,0,0,0,0,0,0,0,0
      ,1,1,1,1,1,1,1
      ,2,2,2,2
      ,3,3,3,3
      ,4,4,4
      ,5,5,5
      ,6,6,6
      ,7,7
      ,8,8
      ,9,9
      ,10,10
      ,11,11
      ,12,12
      ,13
      ,14,14
      ,15
      ,16,16
      ,17
      ,18
      ,19,19
      ,20
      ,21
      ,22 
      ,23 
      ,24 
      ,25 
      ,26 
      ,27 
      ,28 
      ,29 
      ,30 
      ,31 
      ,32 
      ,33 
      ,35 
      ,36 
      ,37 
      ,39 
      ,40 
      ,42 
      ,44 
      ,45 
      ,47 
      ,49 
      ,51 
      ,54 
      ,56 
      ,59 
      ,62 
      ,65 
      ,69 
      ,75 
      ,88 
  };
  /**
   * Set by selectTrack: angleCurrent is the angleTable entry for the track's section count, and
   * angleIndex is that value in cells (>> 7).
   */
  int angleIndex;
  int angleCurrent;
  /**
   * Highest section index searched in updateCars; angleTable[maxSection + 1] is also read, so it
   * must be in range.
   */
  int maxSection;
  /**
   * Grid cells times 128, so a position wraps once per lap.
   */
  int trackLength;
  /**
   * Running sum changed by steering and by the reference car's drift or heading.
   */
  int distance=0;
  int trackTheme;

  /*************************
    Start Menu Parameters
  **************************/
  
  //menu
  public static byte qualifyingLaps = 1;
  /**
   * updateCars records a finish once a car's position reaches laps * trackLength.
   */
  public static byte laps = 3;
  public static byte unlockedTracks = 1;
  /**
   * Chooses the .trk resource in selectTrack and the theme in initTrack.
   */
  public static byte currentTrack = 1;
  public static byte championshipTrack = 1;


  /**
   * Starting rank used by reset for races that are not qualifying.
   */
  public static byte position = 1;  

  //This data is meant to be saved
  public static int[] bestTimes = new int[72];
  /**
   * Each name gets a 6-byte slot in the save record; saveSettings needs every entry non-null,
   * which loadSettings or resetDefaults ensure.
   */
  public static String[] bestNames = new String[72];
  /**
   * Stored after all names, so its length sets the record size.
   */
  public static String playerName="";
  public static String firstDefaultName = "Ace";
  public static String secondDefaultName = "Dash";
  public static String unlockName = "Bolt";

  /**
   * Gates throttle, brake and gear changes; heading still changes without it.
   */
  boolean hasInput=false;
  
  /**
   * While false, AI cars only coast down to zero speed.
   */
  boolean aiEnabled=false;
  
  private static Random random = new Random();

  /*************************
    Sine Table
  **************************/
  private static final byte[] sinTable =
  {0,2,4,6,8,11,13,15,17,19,22,24,26,28,30,32,35,37,39,41,43,45,47,49,51,53,55,57,59,61,63,65,67,69,
   71,72,74,76,78,79,81,83,84,86,88,89,91,92,94,95,97,98,100,101,102,104,105,106,107,108,109,111,112,
   113,114,115,116,116,117,118,119,120,120,121,122,122,123,123,124,124,125,125,125,126,126,126,126,126,
   126,126,127,126,126,126,126,126,126,126,125,125,125,124,124,123,123,122,122,121,120,120,119,118,117,
   116,116,115,114,113,112,111,109,108,107,106,105,104,102,101,100,98,97,95,94,92,91,89,88,86,84,83,81,
   79,78,76,74,72,71,69,67,65,63,61,59,57,55,53,51,49,47,45,43,41,39,37,35,32,30,28,26,24,22,19,17,15,13,
   11,8,6,4,2,0,-2,-4,-6,-8,-11,-13,-15,-17,-19,-22,-24,-26,-28,-30,-32,-35,-37,-39,-41,-43,-45,
   -47,-49,-51,-53,-55,-57,-59,-61,-63,-65,-67,-69,-71,-72,-74,-76,-78,-79,-81,-83,-84,-86,-88,
   -89,-91,-92,-94,-95,-97,-98,-100,-101,-102,-104,-105,-106,-107,-108,-109,-111,-112,-113,-114,-115,
   -116,-116,-117,-118,-119,-120,-120,-121,-122,-122,-123,-123,-124,-124,-125,-125,-125,-126,-126,-126,
   -126,-126,-126,-126,-127,-126,-126,-126,-126,-126,-126,-126,-125,-125,-125,-124,-124,-123,-123,-122,
   -122,-121,-120,-120,-119,-118,-117,-116,-116,-115,-114,-113,-112,-111,-109,-108,-107,-106,-105,-104,
   -102,-101,-100,-98,-97,-95,-94,-92,-91,-89,-88,-86,-84,-83,-81,-79,-78,-76,-74,-72,-71,-69,-67,-65,-63,
   -61,-59,-57,-55,-53,-51,-49,-47,-45,-43,-41,-39,-37,-35,-32,-30,-28,-26,-24,-22,-19,-17,-15,-13,-11,-8,-6,
   -4,-2
  };
  
  int countdown = 1;

  /*************************
    advances the simulation
  **************************/
  public void tick(int delta)
  {
    // Boosting brakes while speed exceeds half the limit (124 >> 1 = 62) before the car moves.
    if(boosting)
    {
      if(carValues[1] > (physicsParams[3] >> 1))      
        applyBrake();
    }
    // The position moves first so the check below sees the new position.
    carValues[0] += carValues[1];
    // A negative delta moves the start time later by its size, so the timer leaves that span out.
    if(delta < 0)
    {
      startTimeMillis += Math.abs(delta);
    }
    // While the car is still behind the start line, the start time restarts each tick, so the
    // timer counts from crossing zero.
    if(carValues[0]< 0)
    {
      startTimeMillis = System.currentTimeMillis();    
    }
    carValues[3]=(int)(System.currentTimeMillis() - startTimeMillis);
    // Starts at 1; updateCars adds one for each AI car ahead, e.g. two cars ahead gives rank 3.
    raceRank=1;
    updateCars(delta);
    if(!qualifying)
      resolveCollisions();
  }

  /*************************
    moves the gear back towards the middle
  **************************/
  public void relaxGear()
  {
    // One step toward 4 per call; from gear 6 it takes two calls.
    if(carValues[5] < 4)
      carValues[5]++;
    if(carValues[5] > 4)
      carValues[5]--;
  }

  public void reset()
  {
    for(int i=0;i < carValues.length;i++)
    {
      carValues[i]=0; //player
    }
    // Qualifying always starts from rank 1, whatever the menu position.
    raceRank = position;
    if(qualifying)
      raceRank = 1;
    
    //init values from physics
     physicsParams[0] = 3; //acceleration
     physicsParams[3] = 124; //speed limit
    physicsParams[1] = 6; //brake value
    physicsParams[2] = 70; //steering value

    
    //put the car (and the players position)
    int posDir = raceRank % 2 == 1 ? -1 : 1;
    carValues[5] = 4;
    // The player starts 256 units per rank behind zero, e.g. rank 3 starts at -768; odd ranks sit
    // on the negative side (-250), even ranks on the positive side.
    carValues[0] = -raceRank * 256;
    carValues[2] = 250 * posDir;
    
    startTimeMillis = System.currentTimeMillis();
    
    //init the AI cars
    for(int i=0;i < 5;i++)
    {
      // AI car i starts at -(i + 1) * 256, and the car in the player's rank slot moves back 256
      // more; with rank 2, car 0 is at -256, the player at -512 and car 1 at -768.
      int pos = -(i << 8) - 256;
      if(i+1 == raceRank)
        pos -= 256;
      carData[i * 8 + 0]=pos; 
      carData[i * 8 + 1]=0; 
      carData[i * 8 + 3]=0; 
      carData[i * 8 + 7]=0; //ai mode
      lapTimes[i] = 0;
      lapOrder[i]=0;
      carStartTimes[i]=System.currentTimeMillis();
      // The finish counter goes back to 0 so lapOrder restarts from 0.
      lapCount=0;
      int heading = -300;
      // Even-indexed cars start at -300, odd-indexed ones at +300.
      if((i&1)==1)
        heading=300;
      carData[i * 8 + 2]=heading; 
    }
    // Needs trackGrid, so loadTrack (via selectTrack) must have run first.
    trackLength=trackGrid.length << 7;
    playerIndex = -1;
    hasInput = false;
    // The opponents and the start marker wait for the lights, which end the countdown.
    aiEnabled = false;
    countdown = 1;
  }

  /*************************
    load track number from menu
  **************************/

  public void selectTrack(int sections)
  {
    maxSection = sections;
    // sections indexes angleTable, and the search in updateCars also reads the next entry, so
    // sections + 1 must be a valid index.
    angleCurrent = angleTable[sections];
    angleIndex = angleCurrent >> 7;
    // Loads currentTrack, not the sections argument.
    loadTrack(currentTrack);  
  }

  // Each track has its own theme: track n is raced with theme n.
  public void initTrack()
  {
    trackTheme = currentTrack;
  }

  /*************************
    Getters
  **************************/
  public int getValue(byte index)
  {
		   // index is one of the eight carValues slots listed at that field.
		   return carValues[index];
  }

  public int getTrackCell(int index)
  {
    return trackGrid[index];
   }

  public int getTrackPos()
  {
    // Wraps the player position into one lap; with trackLength 12800, a position of -300 gives
    // -300 % 12800 = -300, plus 12800 = 12500.
    int carValue = carValues[0];
    int normPosition = carValue % trackLength;
    if(normPosition<0)
      normPosition += trackLength;
    return normPosition;
  }

  public int getRelPos(int i) //works for player too
  {
    // Same wrap as getTrackPos, for AI car i.
    int carValue = getCarValue(i,0);
    int normPosition = carValue % trackLength;
    if(normPosition < 0)
      normPosition = normPosition + trackLength;
    return normPosition;
  }

  public int getSectionDelta(int i)
  {
    // Converts the gap between section i's angleTable entry and the player position to cells,
    // subtracts it from angleIndex and reduces it by the grid length; Java's % keeps the sign, so
    // the result can be negative.
    return (angleIndex - ((angleTable[i] - getTrackPos()) >> 7)) % trackGrid.length;
  }

  public int getSectionDeltaAt(int i,int o)
  {
    // As getSectionDelta, but measured from AI car o.
    return (angleIndex - ((angleTable[i] - getRelPos(o)) >> 7)) % trackGrid.length;
  }

  public int getLocalDelta(int i)
  {
    // Distance by which car i is ahead of the player; adding trackLength turns a small negative
    // gap into almost a lap ahead, e.g. car at 100 and player at 12700 on a 12800 track gives
    // -12600 + 12800 = 200.
    int delta = getCarValue(i,0) % trackLength - getTrackPos();
    if(delta<0)
      delta = delta + trackLength;
    return delta;
  }

  public int getLocalDeltaFromPlayer(int i)
  {
    // Only called when playerIndex is an AI index, so the reference car replaces the player.
    int delta = getCarValue(i,0) % trackLength - getRelPos(playerIndex);
    if(delta<0)
      delta = delta + trackLength;
    return delta;
  }

  public int getHeading(int i)
  {
    return getCarValue(i,2);
  }

  public int getCarValue(int i,int o)
  {
    // Each car has eight ints, so slot o of car i is at i * 8 + o.
    return carData[i * 8 + o];
  }

  /*************************
    controll functions (break,acceleration,steer)
  **************************/

  public void applyThrottle()
  {
    // The input flag is read from RaceCanvas.game's data object, not from this instance's field.
    RacerCanvas g = RaceCanvas.game;
    if(g.data.hasInput)
    {
      // Boosting adds half the acceleration (3 >> 1 = 1) until speed passes 62, then brakes
      // instead.
      if(boosting)
      {
        if(carValues[1] > (physicsParams[3] >> 1)) //apply break instead
          applyBrake();
        else
          carValues[1]+= physicsParams[0] >> 1;
      }
      else
      {
        relaxGear();
        // Adds acceleration while below the limit, so speed 122 becomes 125 and the next call sets
        // it to 124.
        carValues[1]=carValues[1] < physicsParams[3] ? (carValues[1] + physicsParams[0]) : physicsParams[3];
      }
    }
  }

  public void applyBrake()
  {
    // Subtracts the brake value while speed is positive; at zero or below, speed is set to 0.
    if(hasInput)
      carValues[1]=carValues[1] > 0 ? (carValues[1] - physicsParams[1]) : 0;
  }

  public void steerLeft()
  {
    // Gear only moves with input, but the heading below moves whenever the car is moving.
    if(hasInput)
      carValues[5]--;
    if(carValues[5] < 2)
      carValues[5] = 2;
    // A stopped car does not turn; each call moves the side offset by half the speed limit (62) up
    // to -steerLimit and adds speed plus the last steer input to distance.
    if(carValues[2] > -steerLimit && carValues[1] != 0)
    {
      distance += carValues[1] + carValues[4];
      carValues[2] -= physicsParams[3] >> 1;
      if(carValues[2] < -steerLimit)
        carValues[2] = -steerLimit;
    }
  }

  public void steerRight()
  {
    // Mirror of steerLeft: gear rises to at most 6 and the side offset rises toward +steerLimit.
    if(hasInput)
      carValues[5]++;
    if(carValues[5] > 6)
      carValues[5] = 6;
    if(carValues[2] < steerLimit && carValues[1] != 0)
    {
      distance -= carValues[1] + carValues[4];
      carValues[2] += physicsParams[3] >> 1;
      if(carValues[2] > steerLimit)
        carValues[2] = steerLimit;
    }
  }
  
  /*************************
    temporary steering change, fixes position
  **************************/

  public void applySteer(int i)
  {
    // Keeps the input for the distance updates in steerLeft and steerRight.
    carValues[4] = i;
    if(Math.abs(carValues[2]) <= steerLimit)
    {
      // The offset moves by steering * i / 64, e.g. i = 10 gives 70 * 10 >> 6 = 10; beyond the
      // limit, i is added to distance instead.
      carValues[2] -= (physicsParams[2] * i) >> 6;
    }
    else
      distance += i;
    // Both branches end clamped to plus or minus steerLimit.
    if(carValues[2] > steerLimit)
      carValues[2] = steerLimit;
    else if(carValues[2] < -steerLimit)
      carValues[2] = -steerLimit;

  }

  /*************************
    misc
  **************************/
  public static int randomRange(int min, int max) {
    // nextInt % span falls in -(span-1)..span-1, and abs folds it into 0..max-min; e.g.
    // randomRange(0,1) yields 0 or 1.
    return Math.abs(random.nextInt() % (1 + max - min)) + min;
  }

  public int sinScaled(int index,int scale)
  {
    // The table value times scale is divided by 128 with >> 7.
    return (sinLookup(index) * scale) >> 7;
  }

  public int cosScaled(int index,int scale)
  {
    // Cosine reads the sine table 90 degrees ahead.
    return (sinLookup(index+90) * scale) >> 7;
  }

  public int sinLookup(int index)
  {
    // The index is in degrees and wraps at 360; it must not be negative, since Java's % keeps the
    // sign and a negative remainder falls outside the array.
    index = (index)%360;
    return sinTable[index];
  }

  /*************************
    binary resource access
  **************************/

  public byte[] readResource(String resource)throws Exception{
    // The path starts with "/", so it is resolved from the classpath root; a missing resource
    // returns null and the read below throws, which loadTrack catches.
    InputStream is = resource.getClass().getResourceAsStream(resource);

    // The whole resource must fit in this 2500-byte buffer.
    byte buffer[] = new byte[2500];
    int offset = 0,actualReadSize;

  do {
  actualReadSize = is.read(buffer, offset, buffer.length-offset);
  offset += actualReadSize;
  } while (actualReadSize != -1);

    // The final read returns -1 and lowers offset by one, so adding 1 restores the count: 100
    // bytes read, then -1, leaves offset 99 and length 100.
    int length=offset+1;
    is.read(buffer, 0,buffer.length);
    is.close();

    byte[] bytes=new byte[length];
    System.arraycopy(buffer,0,bytes,0,length); 

    return bytes; 
  }


  /*************************
    load track
  **************************/


  //loads the track from a resource; every entry is a cell count line followed by a cell value line
  public void loadTrack( int idx)
  { 
    try{ 

    // Track files are grouped by screen width, e.g. "/240/3.trk".
    byte[] trackData = readResource("/"+ 
      RaceCanvas.screenWidth+"/" + idx + ".trk");

    int dataLength = trackData.length;

    //set length and setup arrays
    int lines = 0;
    int offset = 0;

    //seperate the data, every line gets its length as prefix
    for(int i = 0; i < dataLength; i++) // dynamic convert
    {																      
      // Each line ending in CR is moved two bytes right over its CR and the next byte, and its
      // first byte becomes text length + 2; e.g. "12" then CR LF at offset 0 becomes 4 at [0] and
      // the text at [2] and [3].
      if(trackData[i] == 0x0D){
        System.arraycopy(trackData,offset,trackData,offset+2,i-offset);
        trackData[offset]=(byte)(i-offset+2);
        lines++;
        // The byte after the CR is skipped, and the next line starts two bytes after the CR; a
        // last line without CR is not counted.
        offset = ++i + 1;  
      }
      
    }

    int index = 0, length = 0, sum=0,col=0,row=0, data=0, gridOffset=0;
    
    boolean raceStrip=false;

    //first pass: sum up the cell counts to size the grid
    offset = 0;
    // Lines come in pairs, a cell count then a value, so the step is 2 and only the counts are
    // added here.
    for(int line =0 ;line < lines;line+=2)
    {
      offset += length;
      length=trackData[offset];
      sum=sum+Integer.parseInt(new String(trackData,offset+2,length-2));
      offset += length;
      length=trackData[offset];
    }
    // One short for every cell counted in the first pass.
    trackGrid = new short[sum];

    //second pass: fill the grid
    offset = 0;
    length = 0;
    for(int line =0 ;line < lines;line+=2)
    {
      raceStrip=false;
      offset += length;
      length=trackData[offset];
      // Number of cells this pair fills, starting at gridOffset.
      index=Integer.parseInt(new String(trackData,offset+2,length-2));

      offset += length;
      length=trackData[offset];
      // A leading ASCII digit (bytes 48 to 57) means one value for every cell.
      if(trackData[offset+2] >47 && trackData[offset+2]<58)
      {
        data=Integer.parseInt(new String(trackData,offset+2,length-2));
      }
      else
      {
        // Marker 82 means a random strip written as marker, first value, '|', second value; for
        // the four-byte text X5|9, bar is 2, col parses "5" and row parses "9".
        if(trackData[offset+2] == 82)
        {
          //random strip, every cell is one of two values
          raceStrip=true;
          int bar=new String(trackData,offset+2,length-2).indexOf("|");
          col = Integer.parseInt(new String(trackData,offset+3,bar-1));  
          row = Integer.parseInt(new String(trackData,offset+3+bar,length-3-bar));
        }
        // A non-digit value line fills cells with 0 unless it is a random strip.
        data = 0;
      }

      if(raceStrip)
      { 
        // Each cell picks col or row at random, so the strip changes every time the track loads.
        for(int elements=0;elements<index;elements++)
        {
          if(randomRange(0,1)==0)
            trackGrid[gridOffset+elements]=(short)col;
          else
            trackGrid[gridOffset+elements]=(short)row;
        }
      }
      else
      { 
        for(int elements=0;elements<index;elements++)
        {
          trackGrid[gridOffset+elements]=(short)data;
        }
      }
      gridOffset+=index;
    }

    } catch(Exception e) {
    // Any failure, such as a missing resource or a bad number, leaves this built-in grid so the
    // race still has cells.
    trackGrid = new short[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,248,248,248,248,248,248,248,248,
      240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,240,
      240,240,240,240,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
      0,0,0,0,0,160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,
      160,160,160,160,160,160,160,160,160,160,160,160,160,160,160,2,0,0,2,0,2,0,2,
      2,0,2,0,0,0,0,2,2,0,0,2,0,2,2,0,0,0,2,0,2,0,2,0,2,0,0,2,0,2,0,2,2,
      0,2,0,0,0,0,2,2,0,0,2,0,2,2,0,0,0,2,0,2,0,2,0,2,0,0,2,0,2,0,2,2,0,
      2,0,0,0,0,2,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,
      8,8,8,8,8,216,208,208,216,208,208,216,208,208,216,208,208,216,208,208,2,2,0,
      0,2,0,2,0,2,2,0,2,0,0,0,0,2,2,0,0,2,0,2,2,0,0,0,2,0,2,0,2,0,2,0,0,
      2,0,2,0,2,2,0,2,0,0,0,0,2,176,176,176,176,176,176,176,176,176,176,176,176,
      176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,
      176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,176,
      176,176,176,176,176,176,176,176,176,176,176,176,2,0,0,2,0,2,2,0,0,0,2,0,2,
      0,2,0,2,0,0,2,0,2,0,2,2,0,2,0,0,0,0,2,144,144,144,144,144,144,144,144,
      144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,144,
      144,144,144,144,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,2,
      2,2,2,2,2,192,192,192,192,192,192,192,192,192,192,192,192,192,192,192,192,192,
      192,192,192,192,192,192,192,192,192,192,192,192,192,192,192};
    }   
  }
  
  //quicksort on the first column, the second column moves along
  public static void sortByFirst(int[][] collection, int start, int end) {
        int iA = start;
        int iB = end;
        // Hoare partition around the middle row's key; start and end must be valid indices, and
        // each row needs at least two ints.
        int oA = collection[(iA + iB) / 2][0];
        int tempA = 0;
        int tempB = 0;
    for(;;) {
      while (collection[iA][0] < oA) {
        iA++;
      }
      while (collection[iB][0] > oA) {
        iB--;
      }
      // Both columns are swapped so each key keeps its paired value.
      if (iA <= iB) {
        tempA = collection[iA][0];
        collection[iA][0] = collection[iB][0];
        collection[iB][0] = tempA;
        tempB = collection[iA][1];
        collection[iA++][1] = collection[iB][1];
        collection[iB--][1] = tempB;
      }
      // Once the scans cross, each side that still has more than one row is sorted recursively.
      if (iA > iB) {
        if (start < iB) {
          // Repeat using the lower half
          sortByFirst(collection, start, iB);
        }
        if (iA < end) {
          // Repeat using the upper half
          sortByFirst(collection, iA, end);
        }
        return;
      }
    }
    
    }


  /*************************
    settings load and store
  **************************/

  public static void saveSettings()
  {  
    // Layout: 5 setting bytes, then 72 big-endian times of 4 bytes from offset 5, then 72 names of
    // 6 bytes from 293, then playerName from 725.
    byte[] saveData = new byte[5 + playerName.length() + bestTimes.length * 10];
    // The record is 5 + 720 + name length bytes, e.g. 725 for an empty name.
    saveData[0] = championshipTrack;
    saveData[1] = unlockedTracks;
    saveData[2] = soundSetting;
    saveData[3] = difficulty;
    saveData[4] = musicSetting;

    for(int i=0;i<bestTimes.length;i++)
    {
      // Time i starts at 5 + 4i, e.g. time 1 at 9, with its high byte first.
      int o = 5 + (i << 2);
      saveData[o++] = (byte) ((bestTimes[i] >> 24) & 0xFF);
      saveData[o++] = (byte) ((bestTimes[i] >> 16) & 0xFF);
      saveData[o++] = (byte) ((bestTimes[i] >> 8) & 0xFF);
      saveData[o++] = (byte) (bestTimes[i] & 0xFF);
    }

    for(int i=0;i<bestNames.length;i++)
    {
      // Name i starts at 293 + 6i, e.g. name 2 at 305; names must be six chars or fewer to stay in
      // their slot, and unused bytes stay 0 for loadSettings to stop on.
      int g = 5 + (bestTimes.length << 2) + (i * 6);
      for(int o=0;o<bestNames[i].length();o++)
      {
        // Only the low 8 bits of each char are stored.
        saveData[g+o] = (byte) (bestNames[i].charAt(o) & 0xFF);
      }
    }

    int o = (bestTimes.length * 10) + 5;

    for(int i=0;i<playerName.length();i++)
    {
      saveData[o+i]=(byte) (playerName.charAt(i) & 0xFF);
    }

    // Everything goes into record ID 1.
    writeRecord(1,saveData);
  }
  
  public static void loadSettings()
  {  
    byte[] readData = readRecord(1);
    int minSize = (bestTimes.length * 10) + 5;  
    // A missing record or one shorter than 725 bytes makes all settings fall back to defaults.
    if(readData == null || readData.length < minSize)
    {
      resetDefaults();
      return;
    }
    
    championshipTrack = readData[0];
    unlockedTracks = readData[1];
    soundSetting = readData[2];
    difficulty = readData[3];
    musicSetting = readData[4];

    for(int i=0;i<bestTimes.length;i++)
    {
      int o = 5 + (i << 2);
      // Masking with 0xFF stops sign extension of each byte before shifting.
      bestTimes[i] = (readData[o] & 0xFF) << 24;
      bestTimes[i] |= (readData[o + 1] & 0xFF) << 16;
      bestTimes[i] |= (readData[o + 2] & 0xFF) << 8;
      bestTimes[i] |= (readData[o + 3] & 0xFF);
    }

    for(int i=0;i<bestNames.length;i++)
    {
      int g = 5 + (bestTimes.length << 2) + (i * 6);
      bestNames[i] = "";
      for(int o = 0;o < 6; o++)
      {
        // A zero byte ends the name early; otherwise all six bytes are read.
        if(readData[g+o] == 0)
          break;
        bestNames[i] = bestNames[i] + (char)(readData[g+o] & 0xFF);
      }
    }

    int offsetOnRead = (bestTimes.length * 10) + 5;
    playerName="";
    // Every byte after the names belongs to the player name.
    for(int i=offsetOnRead;i<readData.length;i++)
    {
      playerName = playerName + (char)(readData[i] & 0xFF);
    }

  }

  public static void resetDefaults()
  {
    String[] rabbits = {"Ace","Dash","Zoom","Turbo","Blaze",
      "Nitro","Drift","Rally","Apex","Spark","Volt","Gear","Flash"};
    for(int i=0;i<bestTimes.length;i++)
    {
      // The first half of the slots gets 19500..27000 and the second half 57000..72000, cycling
      // every six slots.
      if(i < bestTimes.length >>> 1)
        bestTimes[i] = (i%6+1) * 1500 + 18000;
      else
        bestTimes[i] = (i%6+1) * 3000 + 54000;
      // randomRange(0,12) picks any of the 13 names.
      bestNames[i] = rabbits[randomRange(0,12)];
    }
    playerName="";
  }
  
  /*************************
    Record Handling
  **************************/

  public static byte[] readRecord(int recordIndex)
  {
    try{
      // false means a missing store throws instead of being created, and the catch below returns
      // null.
      RecordStore rs = RecordStore.openRecordStore("r2k5a",false);
      try {
        return rs.getRecord(recordIndex);
      } finally {
        // The store is closed whether or not getRecord succeeds.
        rs.closeRecordStore();
      }
    }catch (RecordStoreNotFoundException rsnfe)
    {
      // The subclasses are caught before RecordStoreException, as Java requires.
      System.out.println("RecordStoreNotFoundException "+rsnfe);
      return null;
    }
    catch (RecordStoreFullException rsfe)
    {
      System.out.println("RecordStoreFullException "+rsfe);
      return null;
    }
    catch (InvalidRecordIDException ridiex)
    {
      System.out.println("InvalidRecordIDException "+ridiex);
      return null;
    }
    catch (RecordStoreException rse)
    {
      return null;
    }
  }

  
  public static boolean writeRecord(int recordID,byte[] data)
  {
    // Each delete below uses one of three tries.
    int retries = 3;
    while(retries!=0)
    {
    try {
      
      RecordStore rs = RecordStore.openRecordStore("r2k5a",true);
      
      // For recordID 1, any existing record counts as unexpected, so every save deletes the store
      // and then writes to a new empty one.
      if(rs.getNumRecords() != 0 && rs.getNumRecords() != recordID-1)
      {
        //unexpected record layout, start over with a fresh store
        rs.closeRecordStore();
        RecordStore.deleteRecordStore("r2k5a");
        retries--;
        continue;
      }
      try {
        // In a new empty store, the first record added gets ID 1, which readRecord(1) reads.
        rs.addRecord(data, 0, data.length);
      } finally {
        rs.closeRecordStore();
      }
      retries=0;
    }
    catch (RecordStoreException rse)
    {
      // Any record store failure stops the retries and reports false.
      return false;
    }
  } 
    return true;
  }

  /*************************
    simulation update
  **************************/


  private void updateCars(int delta)
  {
    int aiPlayer = 0;
    
    // Once car 0 passes position 2000, the pacing rules below come into play.
    if(carData[0] > 2000)
      aiPlayer = 1;
    for(int i=0;i<5;i++)
    {
      carBase= i<<3;
      // 0..100, used for the rest of this car's update.
      int r = randomRange(0,100);
      if(delta < 0)
        carStartTimes[i] += Math.abs(delta);
      // As for the player, a car's timer starts when it crosses zero.
      if(carData[carBase + 0]<0)
        carStartTimes[i]= System.currentTimeMillis();
      carData[carBase + 3] = (int)(System.currentTimeMillis() - carStartTimes[i]); //set timer
      if(aiEnabled){
      
      //use sections data to define speedlimit
      int sectionIndex = getRelPos(i)>>7;
      
      // The cell under the car; bit 0x80 marks a limit cell, bits 4-5 give limit 0..3 and bit 6
      // the side, e.g. 0xE0 gives limit 2 and side 1.
      int gridCell = getTrackCell(sectionIndex);
      
      int limit=0, side=0;
      int pos = carData[carBase + 0];
      
      if((gridCell & 0x80) != 0)
      {
        limit = (gridCell & 48) >> 4;
        side = (gridCell & 64) >> 6;
      }

      int acc = 0;
      
      if(limit > 0)
      {
        int speedLim = 0;
        // A limit cell sets a target speed, e.g. difficulty 1 and limit 2 give 130 - 20 = 110 with
        // acceleration 2; above it, speed drops by 1 per tick.
        acc = 1+difficulty;
        switch(difficulty){
          case 0: speedLim = 120 - (limit * 10); break; 
          case 1: speedLim = 130 - (limit * 10); break; 
          case 2: speedLim = 125 - (limit * 5); acc = 3; break; 
        }
        if(carData[carBase+1] > speedLim) 
          carData[carBase+1]--;  // friction
        else
          carData[carBase+1]+= acc;
        
        // Side 0 moves the car toward -400 and side 1 toward +400 by 8 per tick; if the car is the
        // reference, distance moves by one screen width.
        if(side==0)
        {    
          if(carData[carBase + 2] > -400)
            carData[carBase + 2]-=8;
          if(playerIndex == i){
            distance += RaceCanvas.screenWidth;
            }
        }
        else if(side==1)
        {          
          if(carData[carBase + 2] < 400)
            carData[carBase + 2]+=8;
          if(playerIndex == i){
            distance -= RaceCanvas.screenWidth;
            }
        }
      }
      else
      {
        int speedChange = 2;
        // Before car 0 passes 2000, every car speeds up by 3.
        if(aiPlayer==0)
        {
          speedChange=3;
          acc=0;
        }
        else if(i==0){
          // Car 0 paces the player: more than 5000 ahead at speed above 80 it slows by 1,
          // otherwise it speeds up by 3.
          if((pos - carValues[0]) > 5000 && carData[carBase+1] > 80){
            speedChange = -1;
          }else{
            speedChange = 3;
          }
        }
        else
        {
          // Other cars follow car i - 1: mode 0 speeds up by 2 or 3 while more than 1000 behind
          // it, then mode 1 brakes (-5 under 500, -3 under 1500) until the gap passes 1500, which
          // moves the car back to mode 0.
          switch(carData[carBase + 7])  //ai state
          {
            case 0:     
              if(carData[carBase + 0 - 8] - pos > 1000)
              {
                acc=0;
                speedChange=2+(r&1);
              }
              else
              {
                acc=0;
                speedChange=-1;
                carData[carBase + 7]=1;
              }
              break;
            case 1:            
              if(carData[carBase + 0 - 8] - pos < 1500)
              {
                if(carData[carBase + 0 - 8] - pos < 500)
                  speedChange=-5;
                else
                  speedChange=-3;
                acc=0;
              }
              else
              {
                acc=0;
                speedChange=3;
                carData[carBase + 7]=0;
              }
              break;
          }
        }
        // Speed increases are capped at 124; decreases apply only above 60, so braking never takes
        // a car below that.
        if(r>=acc){
          if(speedChange>0){
            carData[carBase + 1]+=speedChange;
            if(carData[carBase + 1] > 124){
              carData[carBase + 1] = 124;
            }
          }else if(speedChange<0&carData[carBase + 1]>60){
            carData[carBase + 1]+=speedChange;
          }
        }
        // About 70% of ticks steer the car toward its target lane.
        if(r>30)
        {
          int heading = carData[carBase + 2];
          int targetHeading;
          int step;
          // Car 0 steers to the centre in steps of 12; others step 14 toward plus or minus 250, on
          // the opposite side from the car ahead.
          if(i ==0){
            step=12;
            targetHeading=0;
          }
          else{
            step=14;
            targetHeading=-250;
            if(carData[carBase + 2 - 8] < 0){
              targetHeading=250;
            }
          }
          // The side offset moves toward the target without passing it, and stays within plus or
          // minus 550.
          if(heading < targetHeading){
            heading+=step;
          if(heading > targetHeading)
            heading = targetHeading;
          else if(heading > 550)
            heading=550;
        }
        else
        {
          heading-=step;
          if(heading < targetHeading)
            heading = targetHeading;
          if(heading < -550)
            heading = -550;
        }
        carData[carBase + 2] = heading;
      }
      // If this car is the reference, distance moves by one screen width toward its side whenever
      // its offset is off centre by more than 4.
      if(playerIndex == i){
        if(carData[carBase + 2] < -4)
              distance -= RaceCanvas.screenWidth;
        else if(carData[carBase + 2] > 4){
              distance += RaceCanvas.screenWidth;
              
        }

              
      }
    }
  }else{
    // With AI disabled, speed falls by 1 per tick and stops at 0.
    carData[carBase + 1]--;
    if(carData[carBase + 1] < 0)
      carData[carBase + 1] = 0;
  }
  carData[carBase + 0]+=carData[carBase + 1]; 
  // True once the position reaches laps * trackLength. The time (ms / 10) and finishing
  // order are stored only on the first such tick.
  if((carData[carBase + 0] / trackLength) + 1 > laps)
  {
    // Only the first tick past the finish stores the time and order.
    if(lapTimes[i] == 0){
      lapTimes[i] = carData[carBase + 3] / 10;
      lapOrder[i] = lapCount;
      lapCount++;
    }
  }
  
  // Each AI car ahead of the player raises the player's rank by one.
  if(carData[carBase + 0] > carValues[0])
    raceRank++;
  
  // -1 stays if no section contains the car.
  carData[carBase + 6] = -1;

  //check the position of the line segments
  for(int j=0;j<=maxSection;j++)
  {
    // The section is j when the car's gap from the reference falls between the angleTable entries
    // for j and j + 1 measured back from angleCurrent.
    if(playerIndex == -1){
    angleDelta = angleCurrent - (angleTable[j] + getLocalDelta(i));
    angleDeltaEnd = angleCurrent - (angleTable[(j+1)] + getLocalDelta(i));
  }
  else
  {
    angleDelta = angleCurrent - (angleTable[j] + getLocalDeltaFromPlayer(i));
    angleDeltaEnd = angleCurrent - (angleTable[(j+1)] + getLocalDeltaFromPlayer(i));
  }
  if(angleDelta>=0 && angleDeltaEnd < 0){
    carData[carBase + 6]=j;
    break;
  }
  }
  }
  }

    //checks against the player, O(n) n small
    //uses rects and not circles

  private boolean resolveCollisions()
  {    
    boolean ret = false;
    int pHeading,oHeading,oPosition,shift;
    int pPosition = carValues[0];

    //rectangle intersection
    int pLeft = (pHeading = carValues[2]) - 96, pRight = pHeading + 96;
    // Each car is a 192-by-192 box centred on its side offset and position.
    int pTop = (pPosition + 96), pBottom = pPosition - 96;
    int oLeft,oRight,oTop,oBottom;

    for(int i=0,oOffs=0;i < 5;i++,oOffs+=8)
    {
      // The boxes overlap when they cross on both axes; the assignments inside also set the
      // opponent's box edges.
      if((pLeft < ((oRight = (oHeading = carData[oOffs + 2]) + 96))
        && pRight > (oLeft = oHeading - 96)) && (pTop > (oBottom = (oPosition =
        carData[oOffs + 0]) - 96) && (pBottom < (oTop = oPosition + 96))))

      {//if intersect
        // 9999 marks an axis whose overlap was not measured; if both boxes share a top, the side
        // branch runs.
        int overlapSide = 9999, posSign = 1, sideSign = 1, overlapPos = 9999;
        // posSign stays 1 when the player's front is behind the opponent's, meaning the player hit
        // it from behind.
        if(pTop < oTop)
          overlapPos = pTop - oBottom;
        if(pBottom > oBottom)
        {
          overlapPos = oTop - pBottom;
          posSign = 0;
        }
        if(pRight < oRight)
          overlapSide = pRight - oLeft;
        if(pLeft > oLeft)
        {
          overlapSide = oRight - pLeft;
          sideSign = 0;
        }
        // The car is pushed along the axis with less overlap.
        if(overlapPos < overlapSide)
        {//check which overlap is smaller
          //player is behind
          pHeading = carValues[1];
          oHeading = carData[oOffs + 1];
          if(posSign != 0)
          {
            // The player takes 90% of the opponent's speed and the opponent gets 110% of the
            // player's plus 3, capped at 124; e.g. player 100 and opponent 80 become 72 and 113,
            // and the player moves back by the overlap.
            carValues[1] = 9* (oHeading)/ 10;
            carData[oOffs + 1] = 11* pHeading / 10 + 3;
            if(carData[oOffs + 1]>124)
              carData[oOffs + 1] = 124;
            carValues[0] = pPosition - overlapPos;
          }//collision from the front
          else
          {
            // A hit from the front swaps the roles: the opponent slows and moves back, and the
            // player gains speed.
            carData[oOffs + 1] =  9 * (pHeading)/ 10;
            carValues[1] = 11 * (oHeading) / 10 + 3;
            if(carValues[1]>124)
              carValues[1] = 124;
            carData[oOffs + 0] = oPosition - overlapPos;
          }
        } // side collision
        else if(sideSign != 0)
        {
          // The opponent moves toward the positive side by the overlap plus 16.
          shift = overlapSide + 16;
          carData[oOffs + 2] += shift;
          // The opponent stops at 740, and the excess moves the player the other way; e.g. 760
          // becomes 740 and the player moves by -20.
          if(carData[oOffs + 2] > 740)
          {//cant drive off track, stops at sides
            int delta = carData[oOffs + 2] - 740;
            carData[oOffs + 2] = 740;
            carValues[2] = carValues[2] - delta;
          }
        }
        else
        {
          oHeading = carData[oOffs + 2];
          // Mirror case: the opponent moves toward the negative side and stops at -740, and the
          // excess moves the player.
          carData[oOffs + 2] -= overlapSide + 16;
          if(carData[oOffs + 2] < -740)
          {
            int delta = carData[oOffs + 2] - (-740);
            carData[oOffs + 2] = -740;
            carValues[2] = carValues[2] - delta;
          }
        }

      }

    }
    return ret;
  }
}
