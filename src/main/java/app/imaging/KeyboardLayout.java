/*
 * Loads a keyboard layout text from the classpath under /keymaps/locales/ and turns it into lookup
 * tables that say which scan-code presses and releases type a given character. The constructor
 * normalises the locale name, checks WebSocketHandler.localeCache, reads the layout file and
 * appends the shared keyname.jwt text, then runs parseLayout and caches the instance. parseLayout
 * reads the SHIFTSTATE, KEYNAME, layout-row, KEYNAME_EXT and DEADKEY sections in that order,
 * because each later step looks up key codes or sequences stored by an earlier one. Each sequence
 * entry is {actions1, actions2, mods1, mods2}, with negative values marking releases and mods
 * holding Shift, Ctrl, Alt and dead-key flags. compactSequences tidies the modifier runs that come
 * from joining a dead key to a base key.
 */
package app.imaging;

import com.Logger;
import com.selranex.socketjw.WebSocketHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class KeyboardLayout
{
    /**
     * description is replaced by parseLayout's character map and then prefixed by the constructor.
     * keyNames is seeded with the three leading row columns (scan code, VK name, Cap), and
     * parseLayout appends the SHIFTSTATE numbers to it and then reverses it. fileContent stays
     * null until the constructor reads the resource.
     */
    private String  description = "", shiftMappings = "", altGrMappings = "", keyNames = "SC,VK_,Cap,", localeName = null, fileContent = null;
    /**
     * Maps key names from the KEYNAME and KEYNAME_EXT sections, and VK names from layout rows, to
     * scan codes decoded from hex; getKeyCode reads it.
     */
    private HashMap<String, Integer> keyCodes = null;

    /**
     * Static, so keyname.jwt is read at most once for all instances after a non-empty value is
     * stored; it is appended to any layout file that lacks its own KEYNAME_EXT section.
     */
    private static String keyNameExt = "";

    /**
     * Keyboard layout identifier handed to the native-mode client (decimal; 1033 is en-US).
     */
    public static int code = 0x409;
    /**
     * Keyed by a character code as a decimal string, for example "97" for 'a'. Each value is
     * {primary sequence, alternative sequence or null, primary modifier flags, alternative flags
     * or null}.
     */
    private HashMap<String, int[][]> keyActions = null;

    /**
     * Holds only the entries built for dead-key cells ("@" suffix), so the DEADKEY pass can find a
     * dead key's own sequence even when a shorter plain sequence took its slot in keyActions; it
     * is set to null when parsing ends.
     */
    private HashMap<String, int[][]> uniqueActions = null;

    /**
     * Holds the normalised file name (for example "en_US"), not the name given to the constructor;
     * it is null when the constructor returned early from the cache.
     */
    public final String getLocaleName()
    {
        return this.localeName;
    }

    /**
     * Reads the whole resource as text in 1024-char chunks using the platform default charset; a
     * missing resource or any read error yields "" rather than null.
     */
    private static String readResource(String fileName)
    {
        String content = "";
        // The leading slash makes the path absolute from the classpath root, not relative to this
        // class's package.
        InputStream stream = KeyboardLayout.class.getResourceAsStream("/keymaps/locales/"+fileName);
        if(stream==null)
        {
            return "";
        }

        try
        {
            BufferedReader rd   = new BufferedReader(new InputStreamReader(stream));
            String         line;
            char[]         buffer = new char[1024];
            int            read;
            // Only the first read characters of the buffer are copied, so a short final chunk does
            // not bring in stale characters from the previous read.
            while ( (read=rd.read(buffer, 0, 1024)) != -1)
            {
                line = "";
                for(int i=0;i<read;i++)
                {
                    line += buffer[i];
                }
                content += line;
            }
            rd.close();
        }
        catch (Exception e)
        {
            // A partial read is discarded: callers get either the full text or an empty string.
            return "";
        }
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
        }

        // Callers split this text on "\r\n", so resources must use CRLF line endings for the
        // sections to be found.
        return content;
    }

    // Drops repeated adjacent Shift (42), Ctrl (29) and Alt (56) entries (negative = release)
    // and returns {modifier flags, actions}.
    private static int [][] compactSequences(int [] actions)
    {
    	// Works in two passes: the first zeroes each adjacent pair of Shift, Ctrl or Alt entries
    	// (press or release) and counts each modifier seen, the second copies the non-zero
    	// entries. Example: {42,30,-30,-42,42,20,-20,-42} loses the -42,42 pair and becomes
    	// {42,30,-30,20,-20,-42}, with flags {1,0,0,1}.
    	int shiftCount=0, ctrlCount=0, altCount=0, removeCount = 0;
    	for(int i=0;i<actions.length;i++)
    	{
    		if(actions[i]==42 || actions[i]==-42)
    		{
    			// The count check means a pair is only merged from the second occurrence of that
    			// modifier on, so index i-1 is never read at i=0.
    			if(shiftCount>0 && (actions[i-1]==42 || actions[i-1]==-42))
    			{
    				removeCount += 2;

    				actions[(i-1)] = 0x00;
    				actions[(i)]   = 0x00;
    			}
    			shiftCount++;
    		}
    		if(actions[i]==29 || actions[i]==-29)
    		{
    			if(ctrlCount>0 && (actions[i-1]==29 || actions[i-1]==-29))
    			{
    				removeCount += 2;

    				actions[(i-1)] = 0x00;
    				actions[(i)]   = 0x00;
    			}
    			ctrlCount++;
    		}
    		if(actions[i]==56 || actions[i]==-56)
    		{
    			if(altCount>0 && (actions[i-1]==56 || actions[i-1]==-56))
    			{
    				removeCount += 2;

    				actions[(i-1)] = 0x00;
    				actions[(i)]   = 0x00;
    			}
    			altCount++;
    		}
    	}
    	// Zero serves as the removal marker in the second pass, so the new length is the old
    	// length minus the zeroed slots.
    	if(removeCount>0)
    	{
    		int [] newActions = new int[(actions.length-removeCount)];
    		int    newPos     = 0;

    		for(int i=0;i<actions.length;i++)
    		{
    			if(actions[i]!=0x00)
    			{
    				newActions[(newPos++)] = actions[i];
    			}
    		}

    		// If every entry was removed, the zeroed input array is returned as is.
    		if(newActions.length>0)
    		{
    			actions = newActions;
    		}
    	}
    	// The flag array is {shift, ctrl, alt, 1}; a modifier counts as used even when all of its
    	// entries were merged away. The fourth flag is always 1 because every caller builds a
    	// dead-key sequence.
    	return new int[][]{new int[]{(shiftCount>0?1:0),(ctrlCount>0?1:0),(altCount>0?1:0),1},actions};
    }
    /**
     * The name may look like "de" or "en-US"; the original form is the cache key, while the
     * normalised form picks the resource file.
     */
    public KeyboardLayout(String name)
    {
    	String origName = name;
    	// A name shorter than four characters is doubled, so "de" becomes "de_de" and loads
    	// de_de.klc.
    	if(name.length()<4)
        {
            name = name + "_" + name;
        }
        // Hyphens become underscores, so "en-US" loads en_US.klc.
        while(name.indexOf("-")>=0)
        {
            name = name.replace('-','_');
        }

        // On a cache hit the constructor returns at once, so this new object keeps null maps and
        // an empty description; the populated instance is the one already in the cache.
        if(WebSocketHandler.localeCache.containsKey(origName)){
        	return;
        }

        // readResource never returns null, so the branch below runs even when the file is missing
        // and fileContent is "".
        fileContent = readResource(name + ".klc");

        if(fileContent!=null)
        {
            if(keyNameExt==null || keyNameExt.length()<=0)
            {
                // Because readResource never returns null, the CRLF prefix is always added; when
                // keyname.jwt is missing keyNameExt becomes just "\r\n", whose length stops later
                // reads.
                if ( (keyNameExt=readResource("keyname.jwt"))!=null)
                {
                    keyNameExt = "\r\n" + keyNameExt;
                }
            }
            // The CRLF prefix puts the appended KEYNAME_EXT header on its own line, so the section
            // scan in parseLayout can find it.
            if(keyNameExt!=null && keyNameExt.length()>0 && fileContent.indexOf("KEYNAME_EXT")<0)
            {
                fileContent += keyNameExt;
            }

            this.localeName = name;
            // A parse failure is only logged: the instance is still cached below and keeps
            // whatever maps and mappings were filled before the exception.
            try{
            	parseLayout();
            }catch(Exception ex){
            	Logger.log("Error by parsing: " + this.localeName);
            }
            // Caching under the original name lets later constructors with the same name return
            // early at the cache check.
            WebSocketHandler.localeCache.put(origName,this);
	        // Builds "locale;plain@shift:shifted@altgr:altgr", each part being
	        // "scancode=charcode," pairs in decimal, for example "de_DE;30=97,@shift:30=65,". The
	        // @shift and @altgr parts are left out when their maps are empty.
	        this.description = this.localeName + ";" + this.description;
	        if(shiftMappings.length()>0)
	        {
	            this.description += "@shift:" + shiftMappings;
	        }
	        if(altGrMappings.length()>0)
	        {
	            this.description += "@altgr:" + altGrMappings;
	        }
        }
    }

    public final String getDescription()
    {
        return this.description;
    }

    /**
     * The name must be present, otherwise unboxing the null lookup result throws
     * NullPointerException. parseLayout relies on this for "Shift", "Ctrl", "Alt" and "Space", so
     * the KEYNAME section has to define them.
     */
    public final int getKeyCode(String keyName)
    {
        return ((Integer)this.keyCodes.get(keyName)).intValue();
    }

    /**
     * Returns null for a character the layout cannot type; the returned arrays are the stored
     * ones, so changing them changes the layout.
     */
    public final int [][] getKeyActions(String keyId)
    {
        return (int[][])this.keyActions.get(keyId);
    }

    /**
     * Each call rebuilds the three maps, but keyNames, description and the mappings are added to
     * rather than reset, so it is meant to run once per instance.
     */
    private void parseLayout()
    {
        this.keyCodes   = new HashMap<>();
        this.keyActions = new HashMap<>();
        this.uniqueActions = new HashMap<>();

        String[] lines        = null;
        String[] splitted     = null;
        Integer  keyCode      = null;
        int      iPos         = 0,
                 iPos2        = 0;

        // Takes the text after the SHIFTSTATE header line and splits it into CRLF lines; this
        // array is reused below for the layout rows that follow.
        iPos  = fileContent.indexOf("SHIFTSTATE");
        iPos2 = fileContent.indexOf("\r\n",iPos);
        lines = fileContent.substring((iPos2+2)).split("\r\n");
        int line = 0;
        // Skips blank or near-blank lines (two characters or fewer) before the first shift-state
        // line.
        while(lines.length>line && lines[line].length()<=2)
        {
            line++;
        }

        // Collects the first tab-separated field of each shift-state line until a line shorter
        // than two characters, and leaves line pointing just past that terminator.
        for(int i=line;i<lines.length;i++)
        {
            if(lines[i].length()<2)
            {
                line = i + 1;
                break;
            }
            iPos = lines[i].indexOf("\t",0);
            if(iPos>=0)
            {
                keyNames +=
                    lines[i].substring((0),iPos) + ",";
            }
        }
        // Drops the trailing comma, then reverses the list so it runs from the last shift state
        // down to "SC". For example "SC,VK_,Cap,0,1,2,6" becomes {6,2,1,0,Cap,VK_,SC}, which
        // matches row columns read from right to left.
        keyNames = keyNames.substring((0),(keyNames.length()-1));
        splitted = keyNames.split(",");
        keyNames = "";
        for(int i=(splitted.length-1);i>=0;i--)
        {
            keyNames += splitted[i] + ",";
        }
        keyNames     = keyNames.substring((0),(keyNames.length()-1));
        String[] shiftStates = keyNames.split(",");

        // Finds the first "KEYNAME" in the file; the following lines are "hexcode<TAB>name" pairs.
        iPos = fileContent.indexOf("KEYNAME");
        iPos2 = fileContent.indexOf("\r\n",iPos);
        String[] keyNameLines = fileContent.substring((iPos2+2)).split("\r\n");
        int keyNameLine = 0;
        // Skips short lines after the header, then reads pairs until a line shorter than two
        // characters.
        while(keyNameLines.length>keyNameLine && keyNameLines[keyNameLine].length()<=2)
        {
            keyNameLine++;
        }
        while(keyNameLines.length>keyNameLine)
        {
            if(keyNameLines[keyNameLine].length()<2)
            {
                keyNameLine++;
                break;
            }
            splitted = keyNameLines[keyNameLine].split("\t");
            // Names containing a space have spaces replaced and quotes removed, so a line
            // "1c<TAB>\"Num Enter\"" stores "Num_Enter" with scan code 0x1c, which is 28.
            if(splitted.length==2)
            {
                if(splitted[1].indexOf(" ")>=0)
                {
                    splitted[1] = splitted[1].replace(' ','_');
                    splitted[1] = splitted[1].replaceAll("\"","");
                }
                this.keyCodes.put(splitted[1],Integer.decode("0x"+splitted[0]));
            }
            keyNameLine++;
        }

        String shiftMap = "";
        String altGrMap = "";
        String strMap   = "";

        // Moves from the end of the shift-state list past the column header line holding
        // "VK_<TAB>".
        int offset = line;
        while(lines.length>offset)
        {
            if(lines[offset].indexOf("VK_\t")>=0)
            {
                offset++;
                break;
            }
            offset++;
        }
        // Skips every line after the header up to and including the next short line; the key rows
        // start after it.
        while(lines.length>offset)
        {
            if(lines[offset].length()<2)
            {
                offset++;
                break;
            }
            offset++;
        }
        // Processes key rows until a short line ends the block; offset is reused later as a
        // character position in the DEADKEY scan.
        while(lines.length>offset && lines[offset].length()>=2)
        {
            // Each row is cut at its first double-tab comment marker, and the remaining fields
            // are: scan code (hex), VK name, Cap value, then one field per shift state.
            lines[offset] = lines[offset].substring((0),(lines[offset].indexOf("\t\t//")));
            splitted  = lines[offset].split("\t");
            if(splitted.length>2)
            {
                keyCode = Integer.decode("0x"+splitted[0]);
                // VK names marked "-1" are not stored, and names already in keyCodes from the
                // KEYNAME section keep their value.
                if(!splitted[1].equals("-1") && this.keyCodes.get(splitted[1])==null)
                {
                    this.keyCodes.put(splitted[1],keyCode);
                }
                // The Cap field chooses which alternative sequence is built: "1" means Shift also
                // toggles case, "4" or "5" means the AltGr states have a Shift-toggled variant;
                // when Cap is empty, the first state field is used instead.
                String n_prefix = splitted[2];
                int    shiftState = 0;
                if(n_prefix.length()==0 && splitted[3].length()>0)
                {
                    n_prefix = splitted[3];
                }

                if(n_prefix.length()>0)
                {
                    if(n_prefix.equals("1"))
                    {
                        shiftState = 1;
                    }
                    else if(n_prefix.equals("5") || n_prefix.equals("4"))
                    {
                        shiftState = 5;
                    }
                }

                // Walks the state fields from the rightmost column leftwards while z indexes the
                // reversed shift-state list; the loop runs once per shift state. For a row of 7
                // fields with states {6,2,1,0,Cap,VK_,SC}, y is 7-7+2=2, so i goes 6,5,4,3 for
                // states 6,2,1,0.
                for(int i=(splitted.length-1),z=0,y=(splitted.length-shiftStates.length-1+3);i>y;--i,++z)
                {
                    // "-1" and "%%" cells produce no character, so they get no entry.
                    if(splitted[i].equals("-1") || splitted[i].equals("%%"))
                    {
                        continue;
                    }

                    // Only states 0 (plain), 1 (Shift), 2 (Ctrl), 3 (Shift+Ctrl), 6 (Ctrl+Alt) and
                    // 7 (Shift+Ctrl+Alt) build sequences; any other state leaves actions1 null.
                    int modifiedLocale = Integer.parseInt(shiftStates[z]);
                    int[] actions1 = null;
                    int[] actions2 = null;
                    int[] mods1    = null;
                    int[] mods2    = null;
                    // A trailing "@" marks a dead key: it is stripped, a Space press and release
                    // is appended so the accent is typed on its own, and mods[3] is set to 1.
                    if(splitted[i].indexOf("@")>=0)
                    {
                        splitted[i] = splitted[i].substring((0),(splitted[i].length()-1));
                        if(modifiedLocale==0)
                        {
                            // Every sequence is press then release, with modifiers pressed before
                            // the key and released after it in reverse order.
                            actions1 = new int[]{keyCode.intValue(),(keyCode.intValue()*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)};
                            mods1    = new int[]{0,0,0,1};

                            // When Cap says Shift toggles this key, the alternative is the same
                            // key typed with Shift, for example for Caps Lock.
                            if(shiftState>0)
                            {
                                actions2 = new int[]{
                                    getKeyCode("Shift"),keyCode,(keyCode*-1),(getKeyCode("Shift")*-1),
                                                                                    getKeyCode("Space"),(getKeyCode("Space")*-1)
                                };
                                mods2 = new int[]{1,0,0,1};
                            }
                            // Records "scancode=charcode," for the description; a cell longer than
                            // one character is a hex code point and is turned into decimal, a
                            // single character is copied as written, and a decode failure just
                            // leaves the pair out.
                            try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	strMap+=keyCode+"="+val+",";
                            }else{
                            	strMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==1)
                        {
                            actions1 = new int[]{getKeyCode("Shift"),keyCode,(keyCode*-1),
                                                                 (getKeyCode("Shift")*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)
                            };
                            mods1 = new int[]{1,0,0,1};

                            if(shiftState>0)
                            {
                                actions2 = new int[]{keyCode.intValue(),(keyCode.intValue()*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)};
                                mods2    = new int[]{0,0,0,1};
                            }
                            try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	shiftMap+=keyCode+"="+val+",";
                            }else{
                            	shiftMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==2)
                        {
                            actions1 = new int[]{getKeyCode("Ctrl"),keyCode,(keyCode*-1),
                                                                 (getKeyCode("Ctrl")*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)
                            };
                            mods1 = new int[]{0,1,0,1};
                        }
                        else if(modifiedLocale==3)
                        {
                            actions1 = new int[]{getKeyCode("Shift"),
                                                                 getKeyCode("Ctrl"),keyCode,(keyCode*-1),(getKeyCode("Ctrl")*-1),
                                                                                       (getKeyCode("Shift")*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)
                            };
                            mods1 = new int[]{1,1,0,1};
                        }
                        else if(modifiedLocale==6)
                        {
                            actions1
                                = new int[]{getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                                   (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)
                            };
                            mods1 = new int[]{0,1,1,1};
                            if(shiftState==5)
                            {
                                actions2 =  new int[]{getKeyCode("Shift"),getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                      (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),(getKeyCode("Shift")*-1),
                                                                               getKeyCode("Space"),(getKeyCode("Space")*-1)
                                };
                                mods2 = new int[]{1,1,1,1};
                            }
		                    try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	altGrMap+=keyCode+"="+val+",";
                            }else{
                            	altGrMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==7)
                        {
                            actions1
                                = new int[]{getKeyCode("Shift"),getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                                   (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),(getKeyCode("Shift")*-1),
                                                                                          getKeyCode("Space"),(getKeyCode("Space")*-1)
                            };
                            mods1 = new int[]{1,1,1,1};

                            if(shiftState==5)
                            {
                                actions2 =  new int[]{getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                      (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),getKeyCode("Space"),(getKeyCode("Space")*-1)
                                };
                                mods2    = new int[]{0,1,1,1};
                            }
                        }

                        // The dead-key variant of the four-part entry; mods arrays are {shift,
                        // ctrl, alt, deadkey}.
                        int [][] actions = new int[][]{actions1, actions2, mods1, mods2};
                        // The map key is the decimal character code: a multi-character cell is hex
                        // ("00e9" gives "233"), a single character gives its char value, so both
                        // spellings of one character share one key.
                        if(splitted[i].length()>1)
                        {
                        	String key = Integer.decode("0x"+splitted[i]).toString();
                            int [][] dupActions = (this.keyActions.get(key));
                            int [] dupActions2 = null;
                            // When the character already has a sequence, the shorter primary
                            // sequence wins, so the character is typed with the fewest key events.
                            if(dupActions!=null)
                            {
                            	dupActions2 = dupActions[0];
                            }

                            if(dupActions2==null)
                            {

                                // New dead-key entries go into both maps, so the DEADKEY pass can
                                // find them in uniqueActions.
                                this.keyActions.put(key,actions);
                                uniqueActions.put(key,actions);
                            }
                            else if(actions1.length<dupActions2.length)
                            {
                                // When a shorter sequence replaces an existing one, uniqueActions
                                // is updated too.
                                this.keyActions.remove(key);
                                this.keyActions.put(key,actions);
                                uniqueActions.remove(key);
                                uniqueActions.put(key,actions);
                            }
                            else if(uniqueActions.get(key)==null)
                            {
                                uniqueActions.put(key,actions);
                            }
                        }
                        else
                        {
                        	// Same replacement rules as above, keyed by the single character's
                        	// char value.
                        	String key = Integer.toString((int)splitted[i].charAt(0));
                            int [][] dupActions = (this.keyActions.get(key));
                            int [] dupActions2 = null;
                            if(dupActions!=null)
                            {
                            	dupActions2 = dupActions[0];
                            }
                            if(dupActions2==null)
                            {
                                this.keyActions.put(key,actions);
                                this.uniqueActions.put(key,actions);
                            }
                            else if(actions1.length<dupActions2.length)
                            {
                                this.keyActions.remove(key);
                                this.keyActions.put(key,actions);
                                this.uniqueActions.remove(key);
                                this.uniqueActions.put(key,actions);
                            }
                            else if(this.uniqueActions.get(key)==null)
                            {
                            	this.uniqueActions.put(key,actions);
                            }
                        }

                    }
                    else
                    {
                        // Plain (non-dead) cells build the same sequences without the Space
                        // suffix, with mods[3] set to 0; they are never stored in uniqueActions.
                        if(modifiedLocale==0)
                        {
                            actions1 = new int[]{keyCode.intValue(),(keyCode.intValue()*-1)};
                            mods1    = new int[]{0,0,0,0};
                            if(shiftState>0)
                            {
                                actions2 = new int[]{getKeyCode("Shift"),keyCode,(keyCode*-1),
                                                                        (getKeyCode("Shift")*-1)};
                                mods2 = new int[]{1,0,0,0};
                            }
                            try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	strMap+=keyCode+"="+val+",";
                            }else{
                            	strMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==1)
                        {
                            actions1
                                = new int[]{getKeyCode("Shift"),keyCode,(keyCode*-1),
                                                              (getKeyCode("Shift")*-1)};
                            mods1 = new int[]{1,0,0,0};

                            if(shiftState>0)
                            {
                                actions2 = new int[]{keyCode.intValue(),(keyCode.intValue()*-1)};
                                mods2    = new int[]{0,0,0,0};
                            }
                            try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	shiftMap+=keyCode+"="+val+",";
                            }else{
                            	shiftMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==2)
                        {
                            actions1
                                = new int[]{getKeyCode("Ctrl"),keyCode,(keyCode*-1),
                                                                  (getKeyCode("Ctrl")*-1)};
                            mods1 = new int[]{0,1,0,0};
                        }
                        else if(modifiedLocale==3)
                        {
                            actions1 = new int[]{getKeyCode("Shift"),
                                                                 getKeyCode("Ctrl"),keyCode,(keyCode*-1),(getKeyCode("Ctrl")*-1),
                                                                                      (getKeyCode("Shift")*-1)};
                            mods1 = new int[]{1,1,0,0};
                        }
                        else if(modifiedLocale==6)
                        {
                            actions1
                                = new int[]{getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                                   (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1)};
                            mods1 = new int[]{0,1,1,0};
                            if(shiftState==5)
                            {
                                actions2 =  new int[]{getKeyCode("Shift"),getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                                          (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),(getKeyCode("Shift")*-1)};
                                mods2 = new int[]{1,1,1,0};
                            }
                            try{
                            if(splitted[i].length()>1){
                            	String val = Integer.decode("0x"+splitted[i]).toString();
                            	altGrMap+=keyCode+"="+val+",";
                            }else{
                            	altGrMap+=keyCode+"="+splitted[i]+",";
                            }
                            }catch(Exception ex){}
                        }
                        else if(modifiedLocale==7)
                        {
                            actions1
                                = new int[]{getKeyCode("Shift"),getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                                   (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1),(getKeyCode("Shift")*-1)};
                            mods1 = new int[]{1,1,1,0};

                            if(shiftState==5)
                            {
                                actions2 =  new int[]{getKeyCode("Ctrl"),getKeyCode("Alt"),keyCode,(keyCode*-1),
                                                      (getKeyCode("Alt")*-1),(getKeyCode("Ctrl")*-1)};
                                mods2    = new int[]{0,1,1,0};
                            }
                        }

                        int [][] actions = new int[][]{actions1, actions2, mods1, mods2};

                        // Here a shorter sequence only replaces an existing one when the row's VK
                        // name is not DECIMAL, so keypad decimal rows never displace a character
                        // already mapped.
                        if(splitted[i].length()>1)
                        {
                            int [] dupActions2 = null;
                            int [][] dupActions = (this.keyActions.get(Integer.decode("0x"+splitted[i]).toString()));
                            if(dupActions!=null)
                            {
                            	dupActions2 = dupActions[0];
                            }
                            if(dupActions2==null)
                            {

                                this.keyActions.put(Integer.decode("0x"+splitted[i]).toString(),actions);

                            }
                            else if(actions1.length<dupActions2.length && !splitted[1].equalsIgnoreCase("DECIMAL"))
                            {
                                // Only keyActions is touched; plain entries never enter
                                // uniqueActions.
                                this.keyActions.remove(Integer.decode("0x"+splitted[i]).toString());
                                this.keyActions.put(Integer.decode("0x"+splitted[i]).toString(),actions);

                            }
                        }
                        else
                        {
                            int [] dupActions2 = null;
                            int [][] dupActions = (this.keyActions.get(Integer.toString((int)splitted[i].charAt(0))));
                            if(dupActions!=null)
                            {
                            	dupActions2 = dupActions[0];
                            }

                            if(dupActions2==null)
                            {

                                this.keyActions.put(Integer.toString((int)splitted[i].charAt(0)),actions);

                            }
                            else if(actions1.length<dupActions2.length && !splitted[1].equalsIgnoreCase("DECIMAL"))
                            {
                                this.keyActions.remove(Integer.toString((int)splitted[i].charAt(0)));
                                this.keyActions.put(Integer.toString((int)splitted[i].charAt(0)),actions);

                            }
                        }
                    }
                }

            }

            offset++;
        }
        // The maps overwrite description and the mapping fields; the constructor then adds the
        // locale prefix and the @shift and @altgr parts.
        this.description = strMap;
        this.shiftMappings = shiftMap;
        this.altGrMappings = altGrMap;
        // Continues from where the KEYNAME scan stopped and moves past the "KEYNAME_EXT" header,
        // which may come from the file itself or from the keyname.jwt text appended in the
        // constructor.
        while(keyNameLines.length>keyNameLine)
        {
            if(keyNameLines[keyNameLine].indexOf("KEYNAME_EXT")>=0)
            {
                keyNameLine++;
                break;
            }
            keyNameLine++;
        }
        while(keyNameLines.length>keyNameLine && keyNameLines[keyNameLine].length()<=2)
        {
            keyNameLine++;
        }
        // Same pair format and name rules as the KEYNAME section; these names are added after the
        // layout rows and overwrite any earlier entry with the same name.
        while(keyNameLines.length>keyNameLine && keyNameLines[keyNameLine].length()>=2)
        {
            splitted = keyNameLines[keyNameLine].split("\t");
            if(splitted.length==2)
            {
                if(splitted[1].indexOf(" ")>=0)
                {
                    splitted[1] = splitted[1].replace(' ','_');
                    splitted[1] = splitted[1].replaceAll("\"","");;
                }
                this.keyCodes.put(splitted[1],Integer.decode("0x"+splitted[0]));
            }
            keyNameLine++;
        }

        // Each pass takes one "DEADKEY<TAB>hex" block, builds sequences that type the dead key and
        // then a base character, and stores them under the composed character.
        offset = 0;
        while((offset=fileContent.indexOf("DEADKEY\t",offset))>=0)
        {
        	// The split runs from the block to the end of the file; only the header and its
        	// following rows are used.
        	lines = fileContent.substring(offset).split("\r\n");
        	// The dead key's own sequence comes from uniqueActions, so a dead key defined only by
        	// a plain cell is skipped.
        	int [][] deadKeyDef = (int [][])this.uniqueActions.get(Integer.decode("0x"+lines[0].split("\t")[1]).toString());
        	if(deadKeyDef!=null && deadKeyDef[0]!=null)
            {
            	int [] deadKeyActions = deadKeyDef[0];
            	// The length of the dead key's primary sequence shows how many modifiers it needs:
            	// 4 is key plus Space, and 6, 8 and 10 add one, two or three modifier
            	// press/release pairs.
            	int    dkLen   = deadKeyActions.length;
        	    line    = 1;
                // Skips short lines after the DEADKEY header line.
                while(lines.length>line && lines[line].length()<=2)
                {
                    line++;
                }

                // Reads "base<TAB>composed<TAB>// comment" rows; the block ends at the first row
                // that is short or has no comment marker.
                while(lines[line].length()>2 && lines[line].indexOf("\t//")>=0)
                {
                	splitted     = lines[line].split("\t");
                	int[] actions1     = null;
                	int[] actions2     = null;
                	int[] mods1        = null;
                	int[] mods2        = null;
                	// Composed characters that already have a direct sequence from the layout rows
                	// keep it.
                	if(this.keyActions.get(Integer.decode("0x"+splitted[1]).toString())==null)
                    {
                    	// The base character must already be typeable, otherwise the row is
                    	// skipped.
                    	int [][] keyDef = (this.keyActions.get(Integer.decode("0x"+splitted[0]).toString()));
	                    if(keyDef==null)
	                    {
	                        line++;
	                        continue;
	                    }
                	    int [] actions = keyDef[0];
	                    if(actions==null)
	                    {
	                        line++;
	                        continue;
	                    }

                    	// For dkLen 4 the first two entries (key press and release) are used and
                    	// the trailing Space pair is dropped, so the base key follows the dead key
                    	// directly.
                    	if(dkLen==4)
                    	{
                    	// The dead key has no Shift alternative; when the base also has one, the
                    	// alternative uses the dead key as is, followed by the base typed the
                    	// other way.
                    	if(deadKeyDef[1]==null)
	                    {
	                      // A primary sequence longer than 2 is modifier, key, release, modifier
	                      // release; its first four entries are joined, and the alternative uses
	                      // entries 1 and 2, the base key without its modifier.
	                      if(actions.length>2)
	                    	{
	                    		// Example with Shift as 42: dead key 13 and Shift+30 give
	                    		// {13,-13,42,30,-30,-42}; there are no adjacent modifier pairs, so
	                    		// compactSequences only adds the flags {1,0,0,1}.
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],actions[0],actions[1],actions[2],actions[3]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    	else
	                    	{
	                    		// The base is a bare press and release, so its alternative wraps
	                    		// it in Shift.
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],actions[0],actions[1]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
	                    			actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],getKeyCode("Shift"),actions[0],actions[1],getKeyCode("Shift")*-1};
	                    			ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    }
	                    else
	                    {
	                    	// The dead key itself has a Shift alternative, so the alternatives
	                    	// here wrap the dead key in Shift as well.
	                    	if(actions.length>2)
	                    	{
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],actions[0],actions[1],actions[2],actions[3]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		// The dead key wrapped in Shift is followed by the base
		                    		// without its modifier.
		                    		actions3 = new int[]{getKeyCode("Shift"),deadKeyActions[0],deadKeyActions[1],(getKeyCode("Shift")*-1),actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    	else
	                    	{
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],actions[0],actions[1]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		// Both parts are wrapped in Shift; the adjacent Shift release
		                    		// and press in the middle are merged by compactSequences,
		                    		// giving one Shift held across both keys.
		                    		actions3 = new int[]{getKeyCode("Shift"),deadKeyActions[0],deadKeyActions[1],(getKeyCode("Shift")*-1),
		                    			getKeyCode("Shift"),actions[0],actions[1],getKeyCode("Shift")*-1};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
		                    }
                    	}
                    	}
                    	else if(dkLen==6)
                    	{
                    	// For dkLen 6 the first four entries (modifier, key, key release, modifier
                    	// release) are used, dropping the Space pair.
                    	if(deadKeyDef[1]==null)
	                    {
	                    	if(actions.length>2)
	                    	{
	                    		// When the dead key's modifier matches the base's,
	                    		// compactSequences merges the release and press that meet in the
	                    		// middle.
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],actions[0],actions[1],actions[2],actions[3]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		// The alternative keeps the dead key's full modified sequence
		                    		// and adds the base key without its modifier.
		                    		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    	else
	                    	{
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],actions[0],actions[1]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],getKeyCode("Shift"),actions[0],actions[1],getKeyCode("Shift")*-1};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    }
	                    else
	                    {
	                    	if(actions.length>2)
	                    	{
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],actions[0],actions[1],actions[2],actions[3]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		// With a dead-key alternative, this alternative uses only the
		                    		// middle two entries of the dead key sequence and the base key
		                    		// without its modifier.
		                    		actions3 = new int[]{deadKeyActions[1],deadKeyActions[2],actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    	else
	                    	{
	                    		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],actions[0],actions[1]};
	                    		int [][] ret = compactSequences(actions3);
	                    		mods1 = ret[0];
	                    		actions1 = ret[1];

	                    		if(keyDef[1]!=null)
	                        	{
		                    		actions3 = new int[]{deadKeyActions[1],deadKeyActions[2],getKeyCode("Shift"),actions[0],actions[1],getKeyCode("Shift")*-1};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
	                    	}
	                    }
                    	}
                    	else if(dkLen==8)
                    	{
                    		// For dkLen 8 the first six entries (two modifiers, key, their
                    		// releases) are used; there is no separate branch for a dead-key
                    		// alternative.
                    		if(actions.length>2)
                        	{
                        		// Same pattern as the shorter cases: the dead key without its
                        		// Space pair, then the base key's primary sequence.
                        		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],actions[0],actions[1],actions[2],actions[3]};
                        		int [][] ret = compactSequences(actions3);
                        		mods1 = ret[0];
                        		actions1 = ret[1];

                        		if(keyDef[1]!=null)
	                        	{
		                    		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
                        	}
                        	else
                        	{
                        		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],actions[0],actions[1]};
                        		int [][] ret = compactSequences(actions3);
                        		mods1 = ret[0];
                        		actions1 = ret[1];

                        	 	if(keyDef[1]!=null)
	                        	{
                        	 		// The alternative types the bare base key with Shift around
                        	 		// it, after the full dead-key sequence.
                        	 		int shift = getKeyCode("Shift");
                        	 		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],shift,actions[0],actions[1],shift*-1};
                        	 		ret = compactSequences(actions3);
                                   	mods2 = ret[0];
		                    		actions2 = ret[1];

	                        	}
                        	}
                    	}
                    	else if(dkLen==10)
                    	{
                    		// For dkLen 10 the first eight entries (three modifiers, key, their
                    		// releases) are used.
                    		if(actions.length>2)
                        	{
                        		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],deadKeyActions[6],deadKeyActions[7],actions[0],actions[1],actions[2],actions[3]};
                        		int [][] ret = compactSequences(actions3);
                        		mods1 = ret[0];
                        		actions1 = ret[1];

                        		if(keyDef[1]!=null)
	                        	{
		                    		actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],deadKeyActions[6],deadKeyActions[7],actions[1],actions[2]};
		                    		ret = compactSequences(actions3);
		                    		mods2 = ret[0];
		                    		actions2 = ret[1];
	                        	}
                        	}
                        	else
                        	{
                        		int [] actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],deadKeyActions[6],deadKeyActions[7],actions[0],actions[1]};
                        		int [][] ret = compactSequences(actions3);
                        		mods1 = ret[0];
                        		actions1 = ret[1];

                        		if(keyDef[1]!=null)
                        	 	{
                        		 	int shift = getKeyCode("Shift");
                        		 	actions3 = new int[]{deadKeyActions[0],deadKeyActions[1],deadKeyActions[2],deadKeyActions[3],deadKeyActions[4],deadKeyActions[5],deadKeyActions[6],deadKeyActions[7],shift,actions[0],actions[1],shift*-1};
                        		 	ret = compactSequences(actions3);
                        		 	mods2 = ret[0];
                        		 	actions2 = ret[1];
                        	 	}
                        	}
                    	}
                    	else
                    	{
                    	  // Any other length builds nothing, so the entry stored below has null
                    	  // sequences and flags.
                    	  Logger.log(this.localeName+" dklen unknown: "+dkLen);
                    	}

                    	// The composed character is stored under the decimal value of the hex code
                    	// in the row's second field.
                    	int [][] combined = new int[][]{actions1, actions2, mods1, mods2};
                    	this.keyActions.put(Integer.decode("0x"+splitted[1]).toString(),combined);

                    }
                	line++;
                }
            	// Adding 8, the length of "DEADKEY<TAB>", moves the search past this header so
            	// indexOf finds the next block.
            	offset = offset + 8;
            }
            else
            {
            	offset = offset + 8;
            }

        }
        // uniqueActions is only needed while parsing; after this only keyCodes and keyActions stay
        // filled.
        this.uniqueActions = null;
    }
}
